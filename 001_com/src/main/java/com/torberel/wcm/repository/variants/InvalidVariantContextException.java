package com.torberel.wcm.repository.variants;

import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.util.uri.RID;

/**
 * A wrapper class for <code>CoreInvalidVariantContextException</code>.
 * 
 */
public class InvalidVariantContextException
	extends ResourceException {
	
	/**
	 * Creates the exception for the resource identified by the given RID.
	 */
	public InvalidVariantContextException(RID rid) {
		
		super(rid);
	}
	
	/**
	 * Creates a new <code>InvalidVariantContextException</code> based on
	 * an existing <code>CoreInvalidVariantContextException</code>.
	 * 
	 * @param newEx the original
	 *  <code>CoreInvalidVariantContextException</code> (NetWeaver)
	 */
	public InvalidVariantContextException(
		com.sap.netweaver.bc.rf.common.variant.InvalidVariantContextException
			newEx) {
		
		// Wraps the NetWeaver exception of the same simple name, which is why that type must be
		// fully qualified here.
		super(newEx);
	}
	
}
