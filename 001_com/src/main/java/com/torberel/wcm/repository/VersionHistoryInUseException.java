package com.torberel.wcm.repository;

import com.torberel.wcm.util.uri.RID;

/**
 * This exception must be thrown if an operation is not allowed because the version history is in use.
 */
public class VersionHistoryInUseException extends ResourceException {

  /**
   * The VCR in conflict. It is kept separately because the resource id passed to super is the
   * version.
   */
  private RID conflict;

  /**
   * @param msg message
   * @param version version that creates the conflict
   * @param conflictVcr resource id of the VCR conflicting with the version
   */
  public VersionHistoryInUseException(String msg, RID version, RID conflictVcr) {
    super(msg, version ,false);
    conflict = conflictVcr;
  }

  /**
   * The wrapped exception supplies the message, and the conflicting VCR is still passed in
   * separately.
   */
  public VersionHistoryInUseException(com.sap.netweaver.bc.rf.common.version.VersionHistoryInUseException newEx, RID conflictVcr) {
    super(newEx);
    conflict = conflictVcr;
  }

  /**
   * Returns the conflicting VCR
   * @return id of the VCR conflicting with the version
   */
  public RID getConflictingRID() {
    return conflict;
  }

}
