/*
 * Signals that a collection is not ordered, for a given RID or by wrapping the framework's
 * CollectionNotOrderedException.
 */
package com.torberel.wcm.repository;

import com.sap.netweaver.bc.rf.common.namespace.CollectionNotOrderedException;
import com.torberel.wcm.util.uri.RID;

public class NotOrderedException extends ResourceException
{

    public NotOrderedException(RID resourceID)
    {
        super(resourceID, false);
    }

    public NotOrderedException(CollectionNotOrderedException newEx)
    {
        super(newEx);
    }
}
