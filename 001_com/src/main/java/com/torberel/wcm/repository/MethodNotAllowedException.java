package com.torberel.wcm.repository;

import com.sap.netweaver.bc.rf.common.exception.OperationNotAllowedException;
import com.torberel.wcm.util.uri.RID;

/**
 * The MethodNotAllowedException class extends the ResourceException class and is
 * thrown when the method is not allowed or not possible for the specific URI.
 */
public class MethodNotAllowedException extends ResourceException
{
    /* ********** constructors ********** */

    /**
    * Constructs a MethodNotAllowedException with a default message.
    *
    */
    public MethodNotAllowedException() {
        super(false);
    }

    /**
    * Constructs a MethodNotAllowedException with a user-defined message.
    *
    * @param msg the error message
    */
    public MethodNotAllowedException(String msg) {
        super(msg, false);
    }

    /**
    * Constructs a MethodNotAllowedException with a user-defined error message and
    * the resourceID of the resource the error occured for.
    *
    * @param msg the error message
    * @param resourceID the RID of the resource that caused the exception
    */
    public MethodNotAllowedException(String msg, RID resourceID) {
        super(msg, resourceID, false);
    }

	/**
	 * Wraps the bc OperationNotAllowedException. No resource RID is given separately, unlike the
	 * message-and-RID constructor.
	 */
	public MethodNotAllowedException(OperationNotAllowedException bcException) 
	{    
		super(bcException);
	}
}
