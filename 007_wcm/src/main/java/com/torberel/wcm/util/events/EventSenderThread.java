/*
 * Runs a background thread, started as soon as it is constructed, that takes events from an
 * EventQueue and hands them to one receiver until terminate is called. Receivers that also
 * implement IEventReceiverBulk get arrays of events gathered within a wait time. Other receivers
 * get one event per blocking dequeue. A Throwable from a receiver is logged and the loop carries
 * on.
 */
package com.torberel.wcm.util.events;

import com.sap.tc.logging.Location;
import com.torberel.wcm.util.logging.LoggingFormatter;

/**
 * Delivers queued events to an asynchronous receiver.
 */
public class EventSenderThread extends Thread {

  private final static Location log =
      Location.getLocation(EventSenderThread.class);

  private boolean stop;
  private EventQueue queue;
  private IEventReceiver receiver;

  EventSenderThread(EventQueue queue, IEventReceiver receiver) {

    this.queue = queue;
    this.receiver = receiver;
    this.setName (
        "KM RF Event Sender - receiver: " + receiver.getClass().getName());
    start();
  }

  public void run() {

    while(terminated() == false) {

      // Bulk receivers get the events in batches
      if(receiver instanceof IEventReceiverBulk) {

        IEventReceiverBulk rec = (IEventReceiverBulk)receiver;

        int waitTime = rec.getWaitTime();
        int maxSize =  rec.getMaxNumberOfEvents();
        // Raises a maximum of 1 or less to 2, so getMaxNumberOfEvents() returning 1 still yields
        // batches of up to two events.
        if(maxSize <= 1) {
          maxSize = 2;
        }
        // Enforces at least one second per batch wait: a wait time of 200 becomes 1000, while 5000
        // stays 5000.
        if(waitTime < 1000)
          waitTime = 1000;

        // Returns once maxSize events are queued or the wait time has passed; an empty array means
        // nothing arrived, and the loop tries again.
        IEvent[] events = queue.dequeue(maxSize,waitTime);

        if(events.length > 0) {

          if (log.beDebug()) log.debugT("Calling received() method of receiver=" +
                        rec.getClass().getName() + ", events=" + events.toString());
          try {
            rec.received(events);
          }
          catch(Throwable t) {

            log.errorT("Caught Throwable calling received() method of "
                                           + "receiver: " + receiver.getClass().getName() 
                                           + ": " + LoggingFormatter.extractCallstack(t));   
          }
        }
      }
      else {

        IEvent event = queue.dequeue();
        // The single-event dequeue returns null when the thread is interrupted, as
        // Receiver.terminateThread does, so delivery is skipped and the stop flag is rechecked.
        if(event != null) {
          if (log.beDebug()) log.debugT("calling received() method of async. receiver="
                        + receiver.getClass().getName() + ", event=" + event);
          long t0 = System.currentTimeMillis();
          try {
            receiver.received(event);
          }
          catch(Throwable t) {
            log.errorT("Caught Exception in event receiver: " 
                                           + LoggingFormatter.extractCallstack(t));              
          }
        }
      }
    }

    log.debugT("Terminated");
  }

  /**
   * Only sets the flag, which the loop sees after its current dequeue returns; interrupting the
   * thread as well wakes a blocked wait.
   */
  void terminate() {
    stop = true;
    log.debugT("terminate() was called");
  }

  private boolean terminated() {
    return stop;
  }
}
