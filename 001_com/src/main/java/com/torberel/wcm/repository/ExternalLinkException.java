package com.torberel.wcm.repository;

/**
 * The ExternalLinkException is thrown by a external resolver if the resolver encounters 
 * an external link, when it tries to find a internal resource.
 */
public class ExternalLinkException extends ResourceException {

  /**
   * Creates a new ExternalLinkException.
   * 
   * @param  knownURIPart    the resolved part of the link (will be part of the RID)
   * @param  unknownURIPart  the part of the uri that the resolve process could not calculate
   */
  public ExternalLinkException(String knownURIPart, String unknownURIPart) {
  	// Not logged. Both parts are stored as given, including null.
  	super(false);
    this.knownRIDPart = knownURIPart;
    this.unknownRIDPart = unknownURIPart;
  }
  
  /**
   * Creates a new ExternalLinkException with message.
   * @param message         exception message.
   * @param knownURIPart    the resolved part of the link (will be part of the RID)
   * @param unknownURIPart  the part of the uri that the resolve process could not calculate
   */
  public ExternalLinkException(String message, String knownURIPart, String unknownURIPart ) {
  	super(message, false);
    this.knownRIDPart = knownURIPart;
    this.unknownRIDPart = unknownURIPart;
  }
  
  /**
   * @return the known RID part of the link.
   */
  public String getKnownURIPart()  {
    // The URI-named and RID-named getters return the same two fields and act as aliases.
    return knownRIDPart;
  }

  /**
   * @return  the not known RID part of the link.
   */
  public String getUnknownURIPart()  {
    return unknownRIDPart;
  }
  
  
  /**
   * @return the known RID part of the link.
   */
  public String getKnownRIDPart()  {
    return knownRIDPart;
  }
  
  /**
   * @return  the not known RID part of the link.
   */
  public String getUnknownRIDPart()  {
    return unknownRIDPart;
  }

  /**
   * Assigned only in the constructors; no setters exist.
   */
  private String knownRIDPart; 
  private String unknownRIDPart;
}
