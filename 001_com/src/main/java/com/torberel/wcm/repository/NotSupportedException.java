/*
 * Signals an unsupported operation, optionally with an id string and a URI or RID, or wraps the
 * framework's OperationNotSupportedException; every constructor delegates to ResourceException.
 */
package com.torberel.wcm.repository;

import com.sap.netweaver.bc.rf.common.exception.OperationNotSupportedException;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.URI;

public class NotSupportedException extends ResourceException
{

    /**
     * Carries neither an id nor a resource.
     */
    public NotSupportedException()
    {
        super(false);
    }

    public NotSupportedException(String id)
    {
        super(id, false);
    }

    public NotSupportedException(String id, URI rid)
    {
        super(id, rid, false);
    }

    public NotSupportedException(OperationNotSupportedException newEx)
    {
        super(newEx);
    }

    public NotSupportedException(String id, RID rid)
    {
        super(id, rid, false);
    }

}
