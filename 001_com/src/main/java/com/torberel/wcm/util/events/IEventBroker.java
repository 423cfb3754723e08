package com.torberel.wcm.util.events;

import com.torberel.wcm.WcmException;

/**
 * The Interface defines the EventBroker for the WCM resources.
 */
public interface IEventBroker {
    /**
     * Highest priority
     */
    public static final int PRIO_MAX = 1;

    /**
     * lowest priority
     */
    public final static int PRIO_MIN = 99;

    /**
     * <p> Sends one event to the EventBroker.
     * All receivers who have a similar event in their receive list will get this event.
     */
    public void send(IEvent event, IEventSender sender) throws WcmException;

    /**
     * <p> register the sender and store a reference for later use.
     *
     * @param sender      The sender want to register with this operation.
     * @see #getEvents()
     */
    public void register(IEventSender sender) throws WcmException;

    /**
     * <p> register the event receiver in the specified receive list.
     * Registers an eventreceiver IEventReceiver in the broker.
     * If the receiver <> null and the events <> null then the receiver is put in the receive list
     *
     * @param receiver   The receiver to put in the receive list
     * @param event      The event to put in the receive list
     */
    public void register(IEventReceiver receiver, IEvent event) throws WcmException;

    /**
     * <p>
     * Registers an eventreceiver IEventReceiver in the broker.
     *
     * @param receiver   The receiver to put in the receive list
     * @param event      The event to put in the receive list
     * @param mapper                  higher order filter
     */
    public void register(IEventReceiver receiver, IEvent event, IEventMapper mapper) throws WcmException;

    /**
     * <p>Registers an eventreceiver IEventReceiver in the Queue.
     *
     * @param receiver   The receiver to put in the receive list
     * @param event      The event to put in the receive list
     * @param priority   we need a receiver in case we have two registered receivers, if
     *                   events are sent of both
     * @param hold       gather events?
     */
    public void register(IEventReceiver receiver, IEvent event, int priority, boolean hold) throws WcmException;

    /**
     * <p> Registers an eventreceiver IEventReceiver in the broker.
     */
    public void register(IEventReceiver receiver, IEvent event, IEventMapper mapper, int priority, boolean hold)
            throws WcmException;

    /**
     * <p> Removes the sender from the broker and all dependencies
     * are removed.
     */
    public void unregister(IEventSender sender) throws WcmException;

    /**
     * <p> deletes an event from the receive list.
     *
     * @param receiver     The receiver whose registration is removed.
     * @param event        The event to remove
     */
    public void unregister(IEventReceiver receiver, IEvent event) throws WcmException;

    /**
     * <p> suspends the processing of events.
     * Sets the receiver in the "cease" mode. Nothing happens to the event list<br>
     * If the receiver does not exist nothing happens.
     */
    public void suspend(IEventReceiver receiver);

    /**
     * <p> continues the processing of events.
     * The broker tries to deliver all the events again<br>
     * If the receiver does not exist nothing happens.
     */
    public void resume(IEventReceiver receiver);

    /**
     * <p> sets the event distribution to hold or deliver mode.
     *
     * @param receiver   reference to the receiver to switch the mode in the mode list
     * @param hold       sets hold or release mode
     * @see #suspend(IEventReceiver)
     */
    public void hold(IEventReceiver receiver, boolean hold);

    /**
     * <p>gets the current mode of a receiver.
     */
    public SenderMode getMode(IEventReceiver receiver);

    /**
     * <p> returns a list of the events which arrived on hold.
     */
    public IEventList getHoldEvents(IEventReceiver receiver);

    /**
     * <p> gets the events for this receiver and deletes the list of stored events/
     * If no events are available <code>null<code>is returned.
     */
    public IEventList clearHoldEvents(IEventReceiver receiver);

    /**
     * <p> gets the list of all events available in the system.
     */
    public IEventList getEvents();
}
