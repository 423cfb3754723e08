package com.torberel.wcm.repository;

import com.torberel.wcm.util.uri.RID;

/**
 * This exception must be thrown if an operation is not allowed because the version is checked out
 */
public class VersionIsCheckedOutException extends ResourceException {

    /**
     * @param msg message
     * @param resourceID resourceID where the operation failed
     */
    public VersionIsCheckedOutException(String msg, RID resourceID) {
        // Needs the RID of the checked-out version.
        super(msg, resourceID,false);
    }

	/**
	 * The fully qualified name is used because the wrapped exception has the same simple name.
	 */
	public VersionIsCheckedOutException(com.sap.netweaver.bc.rf.common.version.VersionIsCheckedOutException newEx) {
		super(newEx);
	}

}
