/*
 * Records a target that is not legal for an operation and always keeps it as a RID. URI inputs are
 * converted with RID.getRID on their string form, and getInvalidTarget converts back to a URI the
 * same way.
 */
package com.torberel.wcm.repository;

import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.URI;

/**
 * Exception thrown to indicate that a target is not a legal target for a
 * given operation
 */
public class InvalidTargetException extends ResourceException {
 
  private RID invalidTarget = null;

  public InvalidTargetException(URI injuriousTarget) {
    super(false);
    // The URI constructors give the superclass no resource ID; only the RID constructors pass the
    // target along.
    invalidTarget = RID.getRID(injuriousTarget.toString());
  }
  
  public InvalidTargetException(String reason, URI injuriousTarget) {
    super(reason, false);
    invalidTarget = RID.getRID(injuriousTarget.toString());
  }
  
  public InvalidTargetException(com.torberel.wcm.util.uri.RID injuriousTarget) {
    super(injuriousTarget, false);
    this.invalidTarget = injuriousTarget;
  }
  
  public InvalidTargetException(String reason, com.torberel.wcm.util.uri.RID injuriousTarget) {
    super(reason, injuriousTarget, false);
    this.invalidTarget = injuriousTarget;
  }  
  
  public InvalidTargetException(com.sap.netweaver.bc.rf.common.namespace.InvalidTargetException newEx, com.torberel.wcm.util.uri.RID injuriousTarget) {
    super(newEx);
    // The wrapping constructor takes the RID separately, since the wrapped exception does not
    // supply it here.
    this.invalidTarget = injuriousTarget;
  }
  
  public URI getInvalidTarget() {
    // Builds a new URI from the stored RID's string on every call.
    return new URI(invalidTarget.toString());
  }
  
  public com.torberel.wcm.util.uri.RID getInvalidTargetRID() {
    return invalidTarget;
  }
}
