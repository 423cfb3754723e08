/*
 * Signals missing content for a resource given by URI or RID, or wraps the framework's
 * ContentUnavailableException. All three constructors only delegate to ResourceException.
 */
package com.torberel.wcm.repository;

import com.sap.netweaver.bc.rf.common.content.ContentUnavailableException;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.URI;

public class NoContentException extends ResourceException
{

    public NoContentException(String msg, URI resourceID)
    {
        super(msg, resourceID, false);
    }

    public NoContentException(String msg, RID resourceID)
    {
        super(msg, resourceID, false);
    }

    public NoContentException(ContentUnavailableException newEx)
    {
        super(newEx);
    }
}
