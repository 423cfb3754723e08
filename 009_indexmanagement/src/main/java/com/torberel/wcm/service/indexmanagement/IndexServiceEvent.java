package com.torberel.wcm.service.indexmanagement;

import com.sap.tc.logging.Location;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.repository.manager.IResourceEvent;
import com.torberel.wcm.repository.manager.ResourceEvent;
import com.torberel.wcm.util.logging.LoggingFormatter;
import com.torberel.wcm.util.uri.RID;

/**
 * The class <code>IndexServiceEvent</code> is the basis for all events triggered by the IndexService.
 * It extends ResourceEvent so that it can be processed by an Index via its IndexService by putting it in an 
 * event queue for processing by a scheduler.
 * @see EventQueue  
 */
public class IndexServiceEvent extends ResourceEvent implements IIndexServiceEvent {

	private static Location log=Location.getLocation(IndexServiceEvent.class.getName());
	
	/**
	 * Kept so that handlers can reach the event that caused this one.
	 */
	private IResourceEvent m_originalEvent=null;
	private IResource m_resource=null;
	private RID m_eventRid=null;

	/**
	 * Create new IndexServiceEvent.
	 */
	public IndexServiceEvent(int type, IResource rsrc, Object msg, IResourceEvent originalEvent){
		super(type, rsrc, msg);
		m_originalEvent = originalEvent;
		// For type 311, msg must be an IResource; otherwise a ClassCastException is thrown, which
		// the catch below does not handle.
		try {
			// for this event type the parameter carries the resource of the event
			if(type==ResourceEvent.CREATE_CHILD) {
				// The RID is read before the resource is stored, so if getRID throws, both fields
				// stay null.
				m_eventRid = ((IResource) msg).getRID();
				m_resource=(IResource) msg;
			} else { 
				// A null resource leaves the event RID null.
				if(rsrc!=null) 
					m_eventRid = rsrc.getRID();
				m_resource=rsrc;
			}
		} catch (ResourceException e) { 
			// A failed RID lookup is only logged. The event is still built, with a null RID and
			// resource, and setEventRID and setResource can fill them later.
			log.errorT(e.getMessage()+" - "+LoggingFormatter.extractCallstack(e));
		} 
	}

	/**
	 * Get the original event that triggered this IndexServiceEvent.
	 * @return original event, triggering this IndexServiceEvent
	 */	
	public IResourceEvent getOriginalEvent(){
		return m_originalEvent;
	}
	
	/**
	 * Get the RID of the event.
	 * @return RID of the resource which is object of the original event
	 */	
	public RID getEventRID(){
		return m_eventRid;
	}

	/**
	 * Set the RID of the event.
	 * @param RID of the resource which is object of the original event
	 */	
	public void setEventRID(RID eventRID){
		m_eventRid = eventRID;
	}

	/**
	 * Get the resource which is object of the original event.
	 * @return resource which is object of the original event
	 */	
	public IResource getResource(){
		return m_resource;
	}

	/**
	 * Set the resource which is object of the original event. 
	 * @param resource which is object of the original event
	 */	
	public void setResource(IResource resource){
		m_resource = resource;
	}

}
