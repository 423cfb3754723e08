/*
 * Sends ACL-changed, create-child and create-collection resource events through the event broker
 * of the resource's repository manager. Callers go through one lazily created shared instance, and
 * that instance is also passed to the broker as the sender. An event given a RID first loads its
 * resource under a resource context, which is either the current user's or a cached service
 * context. Every send method returns true only when the broker call returned without a
 * WcmException.
 */
package com.torberel.wcm.repository.util;

import com.sap.netweaver.bc.rf.common.context.AccessContextFactory;
import com.sap.netweaver.bc.rf.common.context.IAccessContext;
import com.sap.security.api.IUser;
import com.sap.tc.logging.Location;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.repository.ICollection;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.ResourceContext;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.repository.ResourceFactory;
import com.torberel.wcm.repository.manager.IResourceEvent;
import com.torberel.wcm.repository.manager.ResourceEvent;
import com.torberel.wcm.util.events.EventList;
import com.torberel.wcm.util.events.IEventList;
import com.torberel.wcm.util.events.IEventSender;
import com.torberel.wcm.util.uri.RID;

public class SimpleEventSender implements IEventSender
{
	/**
	 * User name for the service context, used when no user is bound to the current access context.
	 */
	private final static String mServiceUser 		= "index_service";
	
	/**
	 * Service context created on first need and then reused for all later sends that have no user.
	 */
	private static IResourceContext mContext		= null;
	private static EventList mSupportedEvents		= new EventList();
		
	private static Location log = Location.getLocation(SimpleEventSender.class);
	
	private static SimpleEventSender mInstance		= null;
	
	// Static ctor. to populate the list with supported events
	static
	{
		// The static block puts only the ACL-changed template in this list, and getEvents returns
		// it.
		mSupportedEvents.add ( ResourceEvent.ACL_CHANGED_TEMPLATE );
	}
	
	
	/**
	 * Synchronized so concurrent first calls create just one instance.
	 */
	public static synchronized SimpleEventSender getInstance()
	{
		if ( mInstance == null )
		{
			mInstance = new SimpleEventSender();
		}
			
		return mInstance;
	}
	
	
	private SimpleEventSender()
	{
		// Just an empty constructor for the singleton to work
	}
	
	
	public IEventList getEvents()
	{
		return mSupportedEvents;
	}
	
	
	/**
	 * A null RID gives false. The resource is loaded under getResourceContext, and a load failure
	 * is logged and gives false; a null resource also ends as false inside sendEvent.
	 */
	public boolean sendAclChangedEvent ( RID rid )
	{
		boolean sent = false;
		IResource resource = null;
		
		if ( rid != null )
		{
			try
			{
				resource = ResourceFactory.getInstance().getResource ( rid, getResourceContext() );
				sent =  sendEvent ( ResourceEvent.ACL_CHANGED , resource );
			}
			catch ( ResourceException e )
			{
				if ( log.beError () )
				{
					String msg = "Failed to send ACL_CHANGED event for resource " + rid.toString();
					log.errorT ( "SimpleEventSender.sendAclChangedEvent(RID)", msg );
				}
			}
		}
		
		return sent;
	}
	
	
	public boolean sendCreateChildEvent ( IResource res )
	{
		boolean sent	= false;
		
		if ( res != null )
		{
			sent = sendEvent ( ResourceEvent.CREATE_CHILD, res );
		}
		
		return sent;
	}
	
	
	public boolean sendCreateCollectionEvent ( ICollection coll )
	{
		boolean sent	= false;
		
		if ( coll != null )
		{
			sent = sendEvent ( ResourceEvent.CREATE_COLLECTION, coll );
		}
		
		return sent;
	}

    /**
     * This has no null check of its own, but sendEvent returns false for a null resource.
     */
    public boolean sendAclChangedEvent ( IResource resource )
    {
        return sendEvent ( ResourceEvent.ACL_CHANGED, resource );
    }

	
	/**
	 * Builds a ResourceEvent with the two trailing arguments null and hands it to the broker. A
	 * WcmException from the lookup or the send is logged and turns into false.
	 */
	private boolean sendEvent ( int type, IResource resource )
	{
		String subLoc			= "SimpleEventSender.sendEvent()";
		boolean sent			= false;
		
		if ( log.beDebug () )
		{
			log.debugT ( subLoc, "Sending " + type + " event for resource " + resource );
		}
		
		if ( resource != null )
		{
			try
			{
				IResourceEvent event = new ResourceEvent ( resource, type, null, null );
				
				resource.getRepositoryManager().getEventBroker().send ( event, getInstance() );
				sent = true;
			}
			catch ( WcmException e )
			{
				if ( log.beError () )
				{
					log.errorT ( subLoc, "Failed to send " + type + " event for resource " + resource.toString() + ". Error details: " + e.getMessage() );
				}
			}
		}
		
		return sent;
	}
	
	
	/**
	 * Prefers a context for the user of the current access context. When there is no access
	 * context or it has no user, the service user's context is made once and kept in mContext.
	 */
	private synchronized IResourceContext getResourceContext () throws ResourceException
	{
		IAccessContext accCtx 				= AccessContextFactory.getInstance().getContextOrNullIfUnavailable();
		IUser user							= null;
		
		if ( ( accCtx != null) && ( ( user = accCtx.getUser() ) != null)  )
		{
			return ResourceContext.getInstance ( user );
		}
		else
		{
			if ( mContext == null )
			{
				mContext = ResourceFactory.getInstance().getServiceContextUME(mServiceUser);
			}
			
			return mContext;
		}
	}
}
