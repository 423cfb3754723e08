/*
 * Reports a read-only resource as a ResourceException, built from a URI or RID with an optional
 * message, each of these constructors passing false to the superclass constructor.
 */
package com.torberel.wcm.repository;

import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.URI;

public class ResourceReadOnlyException extends ResourceException {
  public ResourceReadOnlyException(String msg, URI resourceID)
  {
    super(msg, resourceID, false);
  }


  public ResourceReadOnlyException(URI resourceID)
  {
    super(resourceID, false);
  }


  public ResourceReadOnlyException(String msg, RID resourceID)
  {
    super(msg, resourceID, false);
  }


  public ResourceReadOnlyException(RID resourceID)
  {
    super(resourceID, false);
  }

	/**
	 * Method ResourceReadOnlyException.
	 * @param newEx
	 */
	public ResourceReadOnlyException(com.sap.netweaver.bc.rf.common.exception.ResourceReadOnlyException newEx) {
		// Wraps the framework exception of the same simple name by handing it to the superclass.
		super(newEx);
	}  
  
}
