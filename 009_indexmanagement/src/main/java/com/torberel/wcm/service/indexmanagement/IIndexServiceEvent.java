/*
 * Resource event for the index service that carries its original event, plus a RID and a resource
 * that callers can set and read back later.
 */
package com.torberel.wcm.service.indexmanagement;

import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.manager.IResourceEvent;
import com.torberel.wcm.util.uri.RID;

/**
 * This interface defines the api for the IIndexServiceEvent.
 */
public interface IIndexServiceEvent extends IResourceEvent
{
    public IResourceEvent getOriginalEvent();

    public RID getEventRID();

    public void setEventRID(RID rid);

    public IResource getResource();

    public void setResource(IResource value);
}
