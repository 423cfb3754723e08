package com.torberel.wcm.repository;

import com.sap.netweaver.bc.rf.common.namespace.ResourceNameUnassignableException;

/**
 * This exception must be thrown if a VCR should be assigned to a RID, but the RID is not available.
 */
public class UnassignableNameException extends ResourceException {

    /**
     * @param msg message
     */
    public UnassignableNameException(String msg) {
        // The message-only form carries no resource id.
        super(msg,false);
    }

	/**
	 * Wraps the namespace exception so callers see this repository exception type.
	 */
	public UnassignableNameException(ResourceNameUnassignableException newEx) {
		super(newEx);
	}

}
