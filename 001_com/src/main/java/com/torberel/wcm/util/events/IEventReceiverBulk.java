package com.torberel.wcm.util.events;

/**
 * The bulk receiver get fast delivery of a read list of events. This list may<br>
 * contain several or only one event.<br>
 * The receiver defines the number of events in the bulk in the <code>getMaxNumberOfEvents()</code> method.<br>
 * The number of receivable events must be max&gt;=1. The default is defined in the receive-table.<b>
 *
 */

public interface IEventReceiverBulk extends IEventReceiver {
    /**
     * Specifices the maximum number of Events bundled into one package.
     */
    public int getMaxNumberOfEvents();

    /**
     * Specifices the waiting time between sending of consecutive packages.
     */
    public int getWaitTime();

    /**
     * Bulk delivery: the array holds at least one and at most getMaxNumberOfEvents() events.
     */
    public void received(IEvent[] eventBulk);
}
