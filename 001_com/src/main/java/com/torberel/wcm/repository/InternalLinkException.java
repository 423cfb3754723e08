package com.torberel.wcm.repository;

/**
 * Exception to indicate that a link is internal but one or more parts of
 * a target RID are missing in the target system.
 */
public class InternalLinkException extends ResourceException {

  private String knownRIDPart;
  private String unknownRIDPart;

  /**
   * Neither constructor takes a RID. The two parts are kept as plain strings.
   */
  public InternalLinkException(String msg, String knownRIDPart, String unknownRIDPart) {
    super(msg, false);
    this.knownRIDPart = knownRIDPart;
    this.unknownRIDPart = unknownRIDPart;
  }

  public InternalLinkException(String knownRIDPart, String unknownRIDPart) {
    super(false);
    this.knownRIDPart = knownRIDPart;
    this.unknownRIDPart = unknownRIDPart;
  }

  /** Returns the known part of the target RID */
  public String getKnownRIDPart() {
    return knownRIDPart;
  }

  /** Returns the unknown part of the target RID */
  public String getUnknownRIDPart() {
    return unknownRIDPart;
  }
}
