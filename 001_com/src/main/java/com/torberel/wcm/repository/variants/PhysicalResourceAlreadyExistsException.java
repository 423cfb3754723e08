package com.torberel.wcm.repository.variants;

import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.util.uri.RID;

/**
 * A wrapper class for <code>CorePhysicalResourceAlreadyExistsException</code>.
 * 
 */
public class PhysicalResourceAlreadyExistsException
	extends ResourceException {

	/**
	 * Creates the exception for the resource identified by the given RID.
	 */
	public PhysicalResourceAlreadyExistsException(RID rid) {
		
		super(rid);
	}
	
	/**
	 * Creates a new <code>PhysicalResourceAlreadyExistsException</code> based on
	 * an existing <code>CorePhysicalResourceAlreadyExistsException</code>.
	 * 
	 * @param newEx the original
	 *  <code>CorePhysicalResourceAlreadyExistsException</code> (NetWeaver)
	 */
	public PhysicalResourceAlreadyExistsException(
		com.sap.netweaver.bc.rf.common.variant.
			PhysicalResourceAlreadyExistsException newEx) {
		
		// Wraps the NetWeaver exception of the same simple name, which is why the parameter type
		// must be fully qualified.
		super(newEx);
	}

}
