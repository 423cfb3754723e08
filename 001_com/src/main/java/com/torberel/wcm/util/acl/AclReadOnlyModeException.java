package com.torberel.wcm.util.acl;

import com.sap.nw.kmc.readonly.api.IReadOnlyException;

/**
 * A read-only failure that is both an AclPersistenceException, so existing persistence handlers
 * catch it, and an IReadOnlyException for callers that test for that type.
 */
public class AclReadOnlyModeException
	extends AclPersistenceException
	implements IReadOnlyException {
	
    /**
	 * Generated serial version UID.
	 */
	private static final long serialVersionUID = -3429771553084624352L;

	/**
     * Constructor.
     */
    public AclReadOnlyModeException() {
    }

    /**
     * Constructor.
     *
     * @param msg      message of this exception
     */
    public AclReadOnlyModeException(String msg) {
        super(msg);
    }

    /**
     * Constructor.
     *
     * @param exc      wrapped exception
     */
    public AclReadOnlyModeException(Exception exc) {
        super(exc);
    }

    /**
     * Constructor.
     *
     * @param msg   message of this exception
     * @param exc   wrapped exception
     */
    public AclReadOnlyModeException(String msg, Exception exc) {
        super(msg, exc);
    }
}
