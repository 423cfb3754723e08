package com.torberel.wcm.repository;

import com.torberel.wcm.util.uri.RID;

/**
 * This exception must be thrown if a while a VCR should be created the underlying versioning system
 * reports that this is not allowed for the given RID because at least one descendant of the given RID is versioned.
 */
public class VersionHasDescendantsException extends ResourceException {

    /**
     * @param msg message
     * @param resourceID resourceID where the operation failed
     */
    public VersionHasDescendantsException(String msg, RID resourceID) {
        // The message-only form needs the RID whose descendants are versioned.
        super(msg, resourceID,false);
    }

	/**
	 * The fully qualified name is used because this class has the same simple name as the wrapped
	 * exception.
	 */
	public VersionHasDescendantsException(com.sap.netweaver.bc.rf.common.version.VersionHasDescendantsException newEx) {
		super(newEx);
	}

}
