/*
 * Pairs an event receiver with a queue of at most 10000 events and a sender thread, both created
 * on the first call to setAsync.
 */
package com.torberel.wcm.util.events;

import com.sap.tc.logging.Location;

/**
 * Wraps an event receiver together with its optional asynchronous queue and sender thread.
 */
public class Receiver {

  private final static Location log =
      Location.getLocation(Receiver.class);

  private final static int QUEUE_MAX_SIZE = 10000;

  private EventQueue queue;
  private EventSenderThread thread;
  private IEventReceiver rec;

  Receiver(IEventReceiver rec) {
    this.rec = rec;
  }


  /**
   * Later calls keep the first queue and thread, so a receiver has at most one delivery thread.
   */
  void setAsync() {
    if (queue == null) {
      queue = new EventQueue(QUEUE_MAX_SIZE);
      thread = new EventSenderThread(queue, rec);
    }
  }

  IEventReceiver getReceiver() {
    return rec;
  }

  EventQueue getQueue() {
    return queue;
  }

  /**
   * Nulling the field makes later calls do nothing.
   */
  void terminateThread() {
    if (thread != null) {
      thread.terminate();
      thread.interrupt();
      thread = null;
    }
  }

  public boolean equals(Object other) {
    if(other instanceof Receiver) {
      return rec == ((Receiver)other).rec;
    } else {
      return false;
    }
  }
}
