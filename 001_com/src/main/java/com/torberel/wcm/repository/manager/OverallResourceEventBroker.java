package com.torberel.wcm.repository.manager;

import com.sap.tc.logging.Location;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.crt.CrtSystem;
import com.torberel.wcm.crt.component.ComponentEvent;
import com.torberel.wcm.crt.component.IComponentListener;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.ResourceFactory;
import com.torberel.wcm.util.events.EventList;
import com.torberel.wcm.util.events.IEvent;
import com.torberel.wcm.util.events.IEventList;
import com.torberel.wcm.util.events.IEventMapper;
import com.torberel.wcm.util.events.IEventReceiver;
import com.torberel.wcm.util.events.IEventSender;
import com.torberel.wcm.util.events.SenderMode;
import com.torberel.wcm.util.logging.LoggingFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Resource event broker spanning the event brokers of all repository
 * managers.
 * 
 */
public class OverallResourceEventBroker implements IResourceEventBroker, // implements
																			// all
																			// the
																			// resource
																			// events
		IComponentListener { // implements notification to contain all kind of
								// broker

	private static Location logger = Location
			.getLocation(OverallResourceEventBroker.class);

	/**
	 * Created lazily by getInstance. If the constructor throws, this stays null, so every later
	 * getInstance call tries to create the instance again.
	 */
	private static OverallResourceEventBroker inst = null; // Singleton

	/**
	 * The per-repository brokers that every operation is forwarded to. It is filled at
	 * construction and extended by notify, and is only touched inside synchronized methods.
	 */
	private List resourceEventBrokers;

	/**
	 * Each receiver registration ORs in whether its template matches one of these event types. No
	 * method in this class sets them back to false. mustSendResourceEventType reads them.
	 */
	private volatile boolean sendGet, sendGetChildren, sendGetProperty, sendSetProperty,
			sendDeleteProperty; // flags for event types to be sent

	/**
	 * Constructs the broker list from the event brokers of all repository
	 * managers
	 * 
	 */
	private OverallResourceEventBroker() {
		resourceEventBrokers = new ArrayList();
		sendGet = false;
		sendGetChildren = false;
		sendGetProperty = false;
		sendSetProperty = false;
		sendDeleteProperty = false;
		// If the repository managers cannot be fetched, the failure is logged and the broker
		// starts with an empty list instead of failing. Brokers can still be added later through
		// notify.
		Collection repositoryManagers = null;
		try {
			repositoryManagers = ResourceFactory.getInstance().getManagerFactory().getAllRepositoryManagers();
		} catch (Exception exception) {
			logger.errorT("OverallResourceEventBroker(62)","Caught exception while retrieving all repository managers: " + LoggingFormatter.extractCallstack(exception));
		}
		if (repositoryManagers != null) {
			Iterator iter = repositoryManagers.iterator();
			while (iter.hasNext()) {
				IRepositoryManager repositoryManager = (IRepositoryManager) iter.next();
				// A manager without a broker adds nothing to the list. getEventBroker is called
				// twice here, once to test it and once to add it.
				if (repositoryManager != null && repositoryManager.getEventBroker() != null) {
					resourceEventBrokers.add(repositoryManager.getEventBroker());
				}
			}
		}
	}

	/**
	 * Only one instance of this class
	 * 
	 * @return the singleton instance, null if it could not be created
	 */
	public synchronized static OverallResourceEventBroker getInstance() {
		// The whole method is synchronized, so two threads cannot both construct the instance. Any
		// Throwable from the constructor is logged and null is returned, so callers must handle
		// null.
		if (inst == null) {
			try {
				inst = new OverallResourceEventBroker();
			} catch (Throwable throwable) {
				logger.errorT("getInstance(100)","Caught exception while creating singleton instance of overall resource event broker: " + LoggingFormatter.extractCallstack(throwable));
			}
		}
		return inst;
	}

	/**
	 * Method called be CRT registrator if component has been added (initialized
	 * in CRT)
	 */
	public synchronized void notify(ComponentEvent event) {
		// Only COMPONENT_ADDED events for classes that implement IRepositoryManager are handled.
		// All other event types, including removals, are ignored here.
		if (event.getType().equals(ComponentEvent.Type.COMPONENT_ADDED) && IRepositoryManager.class.isAssignableFrom(event.getComponentClass())) {
			try {
				// A failed lookup, a failed cast or a failed broker fetch is logged and swallowed,
				// so the CRT notification itself never fails.
				IRepositoryManager repositoryManager = (IRepositoryManager) CrtSystem.getInstance().lookupComponentByUri(event.getComponentUri());
				if (repositoryManager.getEventBroker() != null) {
					resourceEventBrokers.add(repositoryManager.getEventBroker()); // register for
															// the repository
				}
			} catch (Throwable throwable) {
				logger.errorT("notify(138)","Caught exception while looking up repository manager or resource event broker for repository " + event.getComponentUri().toString() + ": " + LoggingFormatter.extractCallstack(throwable));
			}
		}
	}

	/**
	 * Send the given IEvent from the IEventSender
	 * 
	 * @param event
	 *            is a IResourceEvent
	 * @param sender
	 *            the sender for the event
	 */
	public synchronized void send(IEvent event, IEventSender sender)
			throws WcmException {
		// Brokers are called in list order. An Exception from one broker is logged and the
		// remaining brokers still get the event, so a single broker's failure never reaches the
		// caller.
		Iterator iter = this.resourceEventBrokers.iterator();
		while (iter.hasNext()) {
			IResourceEventBroker resourceEventBroker = (IResourceEventBroker) iter.next();
			try {
				resourceEventBroker.send(event, sender);
			} catch (Exception exception) {
				logger.errorT("send(168)","Failed to call operation on resource event broker " + resourceEventBroker + ": " + LoggingFormatter.extractCallstack(exception));
			}
		}
	}

	/*
	 * all the payload forwarded to the involved resource event brokers
	 */

	/**
	 * Registers the given IEventSender
	 * 
	 * @param sender
	 *            the IEventSender to register
	 */
	public synchronized void register(IEventSender sender) throws WcmException {
		// Same fan-out as send: each broker is tried, and failures are logged without stopping the
		// loop.
		Iterator iter = this.resourceEventBrokers.iterator();
		while (iter.hasNext()) {
			IResourceEventBroker resourceEventBroker = (IResourceEventBroker) iter.next();
			try {
				resourceEventBroker.register(sender);
			} catch (Exception exception) {
				logger.errorT("register(193)","Failed to call operation on resource event broker " + resourceEventBroker + ": " + LoggingFormatter.extractCallstack(exception));
			}
		}
	}

	/**
	 * Registers the given IEventReceiver with the given IEvent as template
	 * 
	 * @param receiver
	 *            the IEventReceiver, will receive events that are like the
	 *            given template
	 * @param template
	 *            an IEvent
	 */
	public synchronized void register(IEventReceiver receiver, IEvent template) throws WcmException {
		// The flags are updated before forwarding, so they record the interest even if every
		// broker then fails to register the receiver. The non-short-circuit | evaluates every
		// isLike call.
		this.sendGet = this.sendGet | ResourceEvent.GET_TEMPLATE.isLike(template);
		this.sendGetChildren = this.sendGetChildren | ResourceEvent.GET_CHILDREN_TEMPLATE.isLike(template);
		this.sendGetProperty = this.sendGetProperty | ResourceEvent.PROPERTY_GET_TEMPLATE.isLike(template);
		this.sendSetProperty = this.sendSetProperty | ResourceEvent.PROPERTY_SET_TEMPLATE.isLike(template);
		this.sendDeleteProperty = this.sendDeleteProperty | ResourceEvent.PROPERTY_DELETE_TEMPLATE.isLike(template);
		Iterator iter = this.resourceEventBrokers.iterator();
		while (iter.hasNext()) {
			IResourceEventBroker resourceEventBroker = (IResourceEventBroker) iter.next();
			try {
				resourceEventBroker.register(receiver, template);
			} catch (Exception exception) {
				logger.errorT("register(224)","Failed to call operation on resource event broker " + resourceEventBroker + ": " + LoggingFormatter.extractCallstack(exception));
			}
		}
	}

	/**
	 * Registers the given IEventReceiver with the given IEvent as template. The
	 * given IEventMapper will be used add some information into the event
	 * before notifing the IEventReceiver
	 * 
	 * @param receiver
	 *            the IEventReceiver, will receive events that are like the
	 *            given template
	 * @param template
	 *            an IEvent
	 * @param mapper
	 *            the IEventMapper to use
	 */
	public synchronized void register(IEventReceiver receiver, IEvent template, IEventMapper mapper) throws WcmException {
		// Same flag update as in register(receiver, template).
		this.sendGet = this.sendGet | ResourceEvent.GET_TEMPLATE.isLike(template);
		this.sendGetChildren = this.sendGetChildren | ResourceEvent.GET_CHILDREN_TEMPLATE.isLike(template);
		this.sendGetProperty = this.sendGetProperty | ResourceEvent.PROPERTY_GET_TEMPLATE.isLike(template);
		this.sendSetProperty = this.sendSetProperty | ResourceEvent.PROPERTY_SET_TEMPLATE.isLike(template);
		this.sendDeleteProperty = this.sendDeleteProperty | ResourceEvent.PROPERTY_DELETE_TEMPLATE.isLike(template);
		Iterator iter = this.resourceEventBrokers.iterator();
		while (iter.hasNext()) {
			IResourceEventBroker resourceEventBroker = (IResourceEventBroker) iter.next();
			try {
				resourceEventBroker.register(receiver, template, mapper);
			} catch (Exception exception) {
				logger.errorT("register(260)","Failed to call operation on resource event broker " + resourceEventBroker + ": " + LoggingFormatter.extractCallstack(exception));
			}
		}
	}

	/**
	 * Registers the given IEventReceiver with the given IEvent as template and
	 * priority. The priority is an int ... the lower the value the higher the
	 * priority
	 * 
	 * @param receiver
	 *            the IEventReceiver, will receive events that are like the
	 *            given template
	 * @param template
	 *            an IEvent
	 * @param priority
	 *            the priority to be used
	 * @param async
	 *            whether the receiver is notified asynchronously
	 */
	public synchronized void register(IEventReceiver receiver, IEvent template, int priority, boolean async) throws WcmException {
		// Same flag update as in register(receiver, template).
		this.sendGet = this.sendGet | ResourceEvent.GET_TEMPLATE.isLike(template);
		this.sendGetChildren = this.sendGetChildren | ResourceEvent.GET_CHILDREN_TEMPLATE.isLike(template);
		this.sendGetProperty = this.sendGetProperty | ResourceEvent.PROPERTY_GET_TEMPLATE.isLike(template);
		this.sendSetProperty = this.sendSetProperty | ResourceEvent.PROPERTY_SET_TEMPLATE.isLike(template);
		this.sendDeleteProperty = this.sendDeleteProperty | ResourceEvent.PROPERTY_DELETE_TEMPLATE.isLike(template);
		Iterator iter = this.resourceEventBrokers.iterator();
		while (iter.hasNext()) {
			IResourceEventBroker resourceEventBroker = (IResourceEventBroker) iter.next();
			try {
				resourceEventBroker.register(receiver, template, priority, async);
			} catch (Exception exception) {
				logger.errorT("register(305)","Failed to call operation on resource event broker " + resourceEventBroker + ": " + LoggingFormatter.extractCallstack(exception));
			}
		}
	}

	/**
	 * Registers the given IEventReceiver with the given IEvent as template and
	 * priority. The given IEventMapper will be used add some information into
	 * the event before notifing the IEventReceiver. The priority is an int ...
	 * the lower the value the higher the priority
	 * 
	 * @param receiver
	 *            the IEventReceiver, will receive events that are like the
	 *            given template
	 * @param template
	 *            an IEvent
	 * @param mapper
	 *            the IEventMapper to use
	 * @param priority
	 *            the priority to be used
	 * @param async
	 *            whether the receiver is notified asynchronously
	 */
	public synchronized void register(IEventReceiver receiver, IEvent template, IEventMapper mapper, int priority, boolean async) throws WcmException {
		// Same flag update as in register(receiver, template).
		this.sendGet = this.sendGet | ResourceEvent.GET_TEMPLATE.isLike(template);
		this.sendGetChildren = this.sendGetChildren | ResourceEvent.GET_CHILDREN_TEMPLATE.isLike(template);
		this.sendGetProperty = this.sendGetProperty | ResourceEvent.PROPERTY_GET_TEMPLATE.isLike(template);
		this.sendSetProperty = this.sendSetProperty | ResourceEvent.PROPERTY_SET_TEMPLATE.isLike(template);
		this.sendDeleteProperty = this.sendDeleteProperty | ResourceEvent.PROPERTY_DELETE_TEMPLATE.isLike(template);
		Iterator iter = this.resourceEventBrokers.iterator();
		while (iter.hasNext()) {
			IResourceEventBroker resourceEventBroker = (IResourceEventBroker) iter.next();
			try {
				resourceEventBroker.register(receiver, template, mapper, priority, async);
			} catch (Exception exception) {
				logger.errorT("register(345)","Failed to call operation on resource event broker " + resourceEventBroker + ": " + LoggingFormatter.extractCallstack(exception));
			}
		}
	}

	/**
	 * Unregisters the given IEventSender
	 * 
	 * @param sender
	 *            the IEventSender to unregister
	 */
	public synchronized void unregister(IEventSender sender) throws WcmException {
		// Unregistering is forwarded to every broker. A broker that throws is logged and skipped.
		Iterator iter = this.resourceEventBrokers.iterator();
		while (iter.hasNext()) {
			IResourceEventBroker resourceEventBroker = (IResourceEventBroker) iter.next();
			try {
				resourceEventBroker.unregister(sender);
			} catch (Exception exception) {
				logger.errorT("unregister(370)","Failed to call operation on resource event broker " + resourceEventBroker + ": " + LoggingFormatter.extractCallstack(exception));
			}
		}
	}

	/**
	 * Unregisters the given IEventReceiver registered with the given IEvent
	 * template
	 * 
	 * @param receiver
	 *            the IEventReceiver
	 * @param template
	 *            an IEvent
	 */
	public synchronized void unregister(IEventReceiver receiver, IEvent template) throws WcmException {
		// Unregistering a receiver does not change the send flags set when it registered.
		Iterator iter = this.resourceEventBrokers.iterator();
		while (iter.hasNext()) {
			IResourceEventBroker resourceEventBroker = (IResourceEventBroker) iter.next();
			try {
				resourceEventBroker.unregister(receiver, template);
			} catch (Exception exception) {
				logger.errorT("unregister(397)","Failed to call operation on resource event broker " + resourceEventBroker + ": " + LoggingFormatter.extractCallstack(exception));
			}
		}
	}

	/**
	 * Suspends the registration of the given IEventReceiver.
	 * 
	 * @param receiver
	 *            the IEventReceiver
	 */
	public synchronized void suspend(IEventReceiver receiver) {
		// Suspend is forwarded to every broker. A broker that throws keeps its previous state for
		// this receiver.
		Iterator iter = this.resourceEventBrokers.iterator();
		while (iter.hasNext()) {
			IResourceEventBroker resourceEventBroker = (IResourceEventBroker) iter.next();
			try {
				resourceEventBroker.suspend(receiver);
			} catch (Exception exception) {
				logger.errorT("suspend(421)","Failed to call operation on resource event broker " + resourceEventBroker + ": " + LoggingFormatter.extractCallstack(exception));
			}
		}
	}

	/**
	 * Resumes the registration of the given IEventReceiver.
	 * 
	 * @param receiver
	 *            the IEventReceiver
	 */
	public synchronized void resume(IEventReceiver receiver) {
		// Resume is forwarded to every broker. A broker that throws keeps its previous state for
		// this receiver.
		Iterator iter = this.resourceEventBrokers.iterator();
		while (iter.hasNext()) {
			IResourceEventBroker resourceEventBroker = (IResourceEventBroker) iter.next();
			try {
				resourceEventBroker.resume(receiver);
			} catch (Exception exception) {
				logger.errorT("resume(445)","Failed to call operation on resource event broker " + resourceEventBroker + ": " + LoggingFormatter.extractCallstack(exception));
			}
		}
	}

	/**
	 * Sets the given IEventReceiver on hold at all brokers.
	 * 
	 * @param receiver
	 *            to hold
	 * @param collect
	 *            whether the events should be collected for the receiver
	 */
	public synchronized void hold(IEventReceiver receiver, boolean collect) {
		// Hold is forwarded to every broker. A broker that throws is logged and keeps its previous
		// state for this receiver.
		Iterator iter = this.resourceEventBrokers.iterator();
		while (iter.hasNext()) {
			IResourceEventBroker resourceEventBroker = (IResourceEventBroker) iter.next();
			try {
				resourceEventBroker.hold(receiver, collect);
			} catch (Exception exception) {
				logger.errorT("hold(469)","Failed to call operation on resource event broker " + resourceEventBroker + ": " + LoggingFormatter.extractCallstack(exception));
			}
		}
	}

	/**
	 * Not supported, the brokers may have different modes for the receiver
	 * 
	 * @param receiver
	 *            the IEventReceiver which mode should be returned
	 * @throws UnsupportedOperationException
	 *             always
	 */
	public synchronized SenderMode getMode(IEventReceiver receiver) {
		// Each broker may hold a different mode for the same receiver, so there is no single
		// answer. This method always throws.
		throw new UnsupportedOperationException("Operation can't be supported for all resource event brokers identically!");
	}

	/**
	 * Returns all hold events for the given IEventReceiver
	 * 
	 * @param receiver
	 *            the IEventReceiver to return the hold events
	 * @return the suspended (hold) events
	 */
	public synchronized IEventList getHoldEvents(IEventReceiver receiver) {
		// Held events are concatenated in broker order. A broker that throws adds nothing, so the
		// caller may get a partial list instead of an error. With no brokers the result is an
		// empty list.
		IEventList resultList = new EventList();
		Iterator iter = this.resourceEventBrokers.iterator();
		while (iter.hasNext()) {
			IResourceEventBroker resourceEventBroker = (IResourceEventBroker) iter.next();
			try {
				resultList.addAll(resourceEventBroker.getHoldEvents(receiver));
			} catch (Exception exception) {
				logger.errorT("getHoldEvents(509)","Failed to call operation on resource event broker " + resourceEventBroker + ": " + LoggingFormatter.extractCallstack(exception));
			}
		}
		return resultList;
	}

	/**
	 * Returns all hold events for the given IEventReceiver and clear them
	 * 
	 * @param receiver
	 *            the IEventReceiver to return the hold events
	 * @return the suspended (hold) events<br>
	 */
	public synchronized IEventList clearHoldEvents(IEventReceiver receiver) {
		// Each broker clears its own held events. If one broker throws, its events stay held while
		// the events already cleared from other brokers are still returned.
		IEventList resultList = new EventList();
		Iterator iter = this.resourceEventBrokers.iterator();
		while (iter.hasNext()) {
			IResourceEventBroker resourceEventBroker = (IResourceEventBroker) iter.next();
			try {
				resultList.addAll(resourceEventBroker.clearHoldEvents(receiver));
			} catch (Exception exception) {
				logger.errorT("clearHoldEvents(539)","Failed to call operation on resource event broker " + resourceEventBroker + ": " + LoggingFormatter.extractCallstack(exception));
			}
		}
		return resultList;
	}

	/**
	 * Returns all events in the brokers
	 * 
	 * @return a list of all events
	 */
	public synchronized IEventList getEvents() {
		// Events from all brokers are concatenated in broker order. A failing broker contributes
		// nothing to the result.
		IEventList resultList = new EventList();
		Iterator iter = this.resourceEventBrokers.iterator();
		while (iter.hasNext()) {
			IResourceEventBroker resourceEventBroker = (IResourceEventBroker) iter.next();
			try {
				resultList.addAll(resourceEventBroker.getEvents());
			} catch (Exception exception) {
				logger.errorT("getEvents(572)","Failed to call operation on resource event broker " + resourceEventBroker + ": " + LoggingFormatter.extractCallstack(exception));
			}
		}
		return resultList;
	}

	/**
	 * Returns all the events for the given resource
	 * 
	 * @return a list of all events for the given resource
	 */
	public synchronized IEventList getEvents(IResource resource) {
		// The resource is passed unchanged to every broker. A failing broker contributes nothing
		// to the result.
		IEventList resultList = new EventList();
		Iterator iter = this.resourceEventBrokers.iterator();
		while (iter.hasNext()) {
			IResourceEventBroker resourceEventBroker = (IResourceEventBroker) iter.next();
			try {
				resultList.addAll(resourceEventBroker.getEvents(resource));
			} catch (Exception exception) {
				logger.errorT("getEvents(606)","Failed to call operation on resource event broker " + resourceEventBroker + ": " + LoggingFormatter.extractCallstack(exception));
			}
		}
		return resultList;
	}

	/**
	 * Returns true if a receiver has been registered for this resource event
	 * type. Need to know if any component wants to receive this event.
	 * 
	 * @param type
	 *            the resource event type
	 * @return true if events of this type must be sent
	 */
	public boolean mustSendResourceEventType(int type) {
		/*
		 * NOTE: Don't extend method, without enlarging the instance variables
		 */
		switch (type) {
		// Only these five types can be suppressed, each through its own flag. Adding a case needs
		// a new flag that the register methods also set.
		case ResourceEvent.GET:
			return sendGet;
		case ResourceEvent.GET_CHILDREN:
			return sendGetChildren;
		case ResourceEvent.PROPERTY_GET:
			return sendGetProperty;
		case ResourceEvent.PROPERTY_SET:
			return sendSetProperty;
		case ResourceEvent.PROPERTY_DELETE:
			return sendDeleteProperty;
		default:
			return true; // if we don't know, better send it
		}
	}

	/**
	 * Registering for serialized events is not offered by this aggregate broker. This method
	 * always throws.
	 */
	public void registerForSerializedResourceEvents(IEventReceiver receiver, SerializedResourceEventTemplate template, IEventMapper mapping) throws WcmException {
		throw new UnsupportedOperationException();
	}

}
