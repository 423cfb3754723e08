/*
 * Holds one registration: the receiver wrapper, its template, an optional mapper, a priority, sync
 * or async delivery, and a state that starts as SENDING. doSend maps an event and either calls the
 * receiver directly or enqueues it for the sender thread. holdEvent maps it and stores it in a
 * list instead. setState replays that list when a held entry with collect set is resumed.
 */
package com.torberel.wcm.util.events;

import com.sap.tc.logging.Location;
import com.torberel.wcm.util.logging.LoggingFormatter;

/**
 * Registration of a receiver for events matching a template.
 */
public class ReceiverEntry {

  private final static Location log =
      Location.getLocation(ReceiverEntry.class);

  private Receiver receiver;
  private IEvent template;
  private IEventMapper mapping;
  private IEventList events;
  private SenderMode state;
  private boolean collect;
  private boolean async;
  private int priority;

  ReceiverEntry(Receiver receiver, IEvent template, IEventMapper mapping,
                int priority, boolean async) {

    this.receiver = receiver;
    this.template = template;
    this.mapping = mapping;
    events = new EventList();
    state = SenderMode.SENDING;
    collect = false;
    this.async = async;
    this.priority = priority;
  }

  public boolean isAsync() {
    return async;
  }

  int getPriority() {
    return priority;
  }

  IEventReceiver getReceiver() {
    return receiver.getReceiver();
  }

  IEvent getTemplate() {
    return template;
  }

  public String toString() {
    if(template == null) {
      return receiver.toString() + ":null";
    }
    return receiver.toString() + ":" + template.getDescription();
  }

  public boolean equals(Object other) {
    if (other instanceof ReceiverEntry) {
      // Entries match when they wrap the same Receiver instance and this entry's template is null
      // or the other template is like it, which is how addReceiverEntry rejects a repeated
      // registration.
      return receiver == ((ReceiverEntry)other).receiver
          && (template == null || template.isLike(((ReceiverEntry) other).template));
    } else {
      return false;
    }

  }

  void doSend(IEvent event) {
    // Map to target event if necessary
    IEvent sendEvent = null;
    if (mapping == null) {
      sendEvent = event;
    }
    else {
      try {
        // A Throwable from the mapper is logged and leaves sendEvent null, so the event is dropped
        // instead of reaching send().
        sendEvent = mapping.map(event);
      } catch(Throwable t) {

        log.errorT("Caught Exception in event mapper: " 
                                       + LoggingFormatter.extractCallstack(t));              
      }
    }
    // A mapper that returns null also filters the event out.
    if (sendEvent == null) {
      return;
    }
    doSendMapped(sendEvent);
  }

  private void doSendMapped(IEvent sendEvent) {
    if (async == false) {
      try {
        if (log.beDebug()) log.debugT("calling received(): receiver="
                      + receiver.getReceiver().getClass().getName() + ", event=" + sendEvent + " ("+ sendEvent.toString() + ")");
        receiver.getReceiver().received(sendEvent);
      }
      catch(Throwable t) {
        
        log.errorT("Caught Exception in event handler: " 
                                       + LoggingFormatter.extractCallstack(t));   
      }
    }
    else {
      // Async delivery uses the queue that setAsync created; when that queue already holds 10000
      // events, enqueue returns false and the event is dropped and logged.
      if(receiver.getQueue().enqueue(sendEvent) == false) {
        log.errorT("Failed to enqueue event: "
                                       + "receiver=" + receiver.getReceiver().getClass().getName()
                                       + ", event=" + sendEvent);              
      }
    }
  }

  void sendHoldEvents() {
    IEventListIterator iterator = events.listIterator();
    while (iterator.hasNext()) {
      // Replays held events in arrival order; they were mapped when held.
      doSendMapped(iterator.next());
    }
    // Resetting collect means a later hold must ask for collection again.
    events = new EventList();
    collect = false;
  }

  void setSendHoldEvents(boolean collect) {
    this.collect = collect;
  }

  void holdEvent(IEvent event) {
    // Map to target event if necessary
    IEvent sendEvent = null;
    if (mapping == null) {
      sendEvent = event;
    }
    else {
      // Unlike in doSend, a mapper exception here is not caught and reaches the caller of send().
      sendEvent = mapping.map(event);
    }
    if (sendEvent == null) {
      return;
    }

    events.addLast(sendEvent);
  }

  IEventList getHoldEvents() {
    return events;
  }

  IEventList clearHoldEvents() {
    IEventList events = this.events;
    this.events = new EventList();
    return events;
  }

  void setState(SenderMode state) {
    // Replay happens only on a HOLD to SENDING change with collect set; after hold(r, false) and
    // resume(r), the held events stay in the list and getHoldEvents still returns them.
    boolean sendhold =
        this.state.equals(SenderMode.HOLD)
        && state.equals(SenderMode.SENDING)
        && collect == true;

    this.state = state;

    if (sendhold == true) {
      sendHoldEvents();
    }
  }

  SenderMode getState() {
    return state;
  }
}
