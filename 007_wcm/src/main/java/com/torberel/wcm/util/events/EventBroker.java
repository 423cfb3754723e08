package com.torberel.wcm.util.events;

import com.sap.tc.logging.Location;
import com.torberel.wcm.WcmException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Distributes events from registered senders to registered receivers.
 */
public class EventBroker implements IEventBroker {

  /**
   * One logger shared by every broker instance.
   */
  private static Location log =
      Location.getLocation(EventBroker.class);

  /**
       * Holds all registered event receivers.
       */
  protected static Map receiverMap = new HashMap();
  /**
   * Holds all registered event senders, keyed by their string representation.
   */
  protected final HashMap senderMap = new HashMap();

  /**
   * Contains references to all receiver entries.
   */
  protected List receiverEntries = new ArrayList();

  /**
   * Receivers registered on any broker land in the static receiverMap, so their wrappers are
   * shared across instances.
   */
  public EventBroker() {
  }

  /**
   * Use this method to send an event.
   @param event
   @param sender ereignis s.
   */
  public void send(IEvent event, IEventSender sender) throws WcmException {
    if (log.beDebug()) log.debugT("entering send(): event=" + event + " ("
          + String.valueOf(event) + "), sender="
          + sender.getClass().getName());

    // An event send to another event receiver from its event handler
    // is stated an event send multiple times. It is up
    // to the application (i.e. the event handler) to prevent such
    // an situation.
    if (event != null) {
    	// Takes the current list once and loops without a lock. Writers never change a published
    	// list; they publish a new copy instead. So a registration made during delivery, for
    	// example from inside a handler, takes effect from the next send.
    	List rl = getReceiverEntries();
      // Loop through all receiver entries, search for matches
      int n = rl.size();
      // The list is sorted: synchronous entries come first, then asynchronous ones, each group in
      // ascending priority value. Synchronous handlers therefore run on the caller's thread before
      // anything is queued.
      for (int i = 0; i < n; i++) {
        ReceiverEntry entry = (ReceiverEntry) rl.get(i);

        // Check if receiver is interested in this event
        if (!event.isLike(entry.getTemplate())) {
          continue;
        }

        // Check if receiver is active
        if (entry.getState().equals(SenderMode.SENDING)) {
          // Entries in SUSPEND, or any other state but SENDING and HOLD, drop the event silently.
          entry.doSend(event);
        }
        else if (entry.getState().equals(SenderMode.HOLD)) {
          // Held events are stored even if the entry was put on hold with collect set to false.
          entry.holdEvent(event);
        }
      }
    }
  }

  /**
   * Use this method to register an ereignis sender object.
   @param sender Observer object (i.e. ereignis sender)
   */
  public void register(IEventSender sender) throws WcmException{
    synchronized (senderMap) {
      // Senders are keyed by toString(), so two distinct senders with equal strings count as one,
      // and the second registration throws.
      if (senderMap.containsKey(sender.toString()) == true) {
           throw new WcmException("Sender is already registered: " +
                                  sender.toString());

      }
      senderMap.put(sender.toString(), sender);
    }
  }
  /**
   * Use this method to register an ereignis receiver object with the ereignis broker.
   @param receiver Observer object (i.e. ereignis reciver)
   @param template filter (id or wildcard)
   */
  public void register(IEventReceiver receiver, IEvent template) throws
      WcmException {
    // Defaults: no mapper, priority 99, synchronous delivery.
    register(receiver, template, null, 99, false);

  }

  /**
   * Use this method to register a ereignis reciver object with the ereignis broker.
   @param receiver Observer object (i.e. ereignis reciver)
   @param template filter (id or wildcard)
   @param mapping Mapping definition between outbound and inbound events
   */
  public void register(IEventReceiver receiver, IEvent template,
                       IEventMapper mapping) throws WcmException {
    register(receiver, template, mapping, 99, false);
  }

  /**
   * Use this method to register an ereignis receiver object with the ereignis broker.
   @param receiver Observer object (i.e. ereignis reciver)
   @param template filter (id or wildcard)
   @param priority Priority of the receiver entry
   @param async Deliver events asynchronously
   */
  public void register(IEventReceiver receiver, IEvent template, int priority,
                       boolean async) throws WcmException {
    register(receiver, template, null, priority, async);
  }

  /**
   * Use this method to register an ereignis receiver object with the ereignis broker.
   @param receiver Observer object (i.e. ereignis reciver)
   @param template filter (id or wildcard)
   @param mapping Mapping definition between outbound and inbound events
   @param priority Priority of the receiver entry
   @param async Deliver events asynchronously
   */
  public void register(IEventReceiver receiver, IEvent template,
                       IEventMapper mapping, int priority, boolean async) throws
      WcmException {

       boolean newReceiver = false;
    synchronized (receiverMap) {
    // Check wirth Receiver thread map and create new entry if not available
    Receiver rec = (Receiver) receiverMap.get(receiver);
    // One Receiver wrapper per receiver object. All its entries share that wrapper's single queue
    // and thread.
    if (rec == null) {
      rec = new Receiver(receiver);
      newReceiver = true;
    }

    // A second registration for the same receiver is a duplicate if the new template is null or
    // isLike an existing entry's template.
    ReceiverEntry entry = new ReceiverEntry(rec, template, mapping, priority,
                                            async);

    // Try to add new entry to receiver map
    if (addReceiverEntry(entry)) {
      log.debugT("Receiver registered: " + receiver.toString() +
                    ", template=" + template +
                    ", mapping=" + mapping +
                    ", prio=" + priority +
                    ", async=" + async);

      // Create new asynchronous event queue
      if (async) {
        // Only creates the queue and thread the first time. Entries registered earlier as
        // synchronous stay synchronous.
        rec.setAsync();
      }
      if (newReceiver) {
        // The wrapper is stored only after its entry was accepted. For a rejected duplicate, the
        // new wrapper is discarded.
        receiverMap.put(receiver, rec);
      }
    }
    else {
      log.debugT("Receiver is already registered for event(s): " +
                    receiver.toString() +
                    ", template=" + template +
                    ", mapping=" + mapping +
                    ", prio=" + priority +
                    ", async=" + async);
    }
    }
  }

  /**
   * Use this method to unregister a ereignis sender objekt
   @param sender Observer object
   */
  public void unregister(IEventSender sender) throws WcmException {
    synchronized (senderMap) {
      // Removing an unknown sender does nothing.
      senderMap.remove(sender.toString());
    }
  }

  /**
   * Use this method to unregister a ereignis receiver object
   @param receiver Observer object
   @param template filter (id or wildcard)
   */
  public void unregister(IEventReceiver receiver, IEvent template) throws
      WcmException {
    // Try to remove receiver from receiver list
    removeReceiverEntry(receiver);

  }

  /**
   * Use this method to suspend a receiver.
   @param receiver Observer object
   */
  public void suspend(IEventReceiver receiver) {
    // searchEntry returns only the first entry in sort order. A receiver with several
    // registrations has only that one entry suspended, held, resumed or queried.
    ReceiverEntry entry = searchEntry(receiver);
    if (entry != null) {
      entry.setState(SenderMode.SUSPEND);
    }
  }

  /**
   * Use this method to set a receiver to hold mode.
   @param receiver Observer object
   @param collect  Collect Ereignisse (i.e. true|false)
   */
  public void hold(IEventReceiver receiver, boolean collect) {
    ReceiverEntry entry = searchEntry(receiver);
    if (entry != null) {
      // On resume, held events are replayed only if collect is true. Otherwise they stay until
      // clearHoldEvents.
      entry.setSendHoldEvents(collect);
      entry.setState(SenderMode.HOLD);
    }
  }

  /**
   * Use this method to resume a receiver.
   @param receiver Observer object
   */
  public void resume(IEventReceiver receiver) {
    ReceiverEntry entry = searchEntry(receiver);
    if (entry != null) {
      entry.setState(SenderMode.SENDING);
    }
  }

  /**
   * Use this method to query the mode of a receiver.
   @param receiver Observer object
   @return Ereignis mode
   */
  public SenderMode getMode(IEventReceiver receiver) {
    ReceiverEntry entry = searchEntry(receiver);
    if (entry != null) {
      return entry.getState();
    }
    else {
      // An unregistered receiver reports OFF rather than null.
      return SenderMode.OFF;
    }
  }

  /**
   * Use this method to query the hold ereignis objects of a receiver.
   @param receiver Observer object
   @return Listoblicht of hold ereignis objects
   */
  public IEventList getHoldEvents(IEventReceiver receiver) {
    ReceiverEntry entry = searchEntry(receiver);
    if (entry != null) {
      return entry.getHoldEvents();
    }
    // Null means not registered, as opposed to an empty hold list.
    return null;
  }

  /**
   * Use this method to clear the hold ereignis objekt list of a receiver.
   @param receiver Observer object
   @return Ereignis-Objekt Liste
   */
  public IEventList clearHoldEvents(IEventReceiver receiver) {
    ReceiverEntry entry = searchEntry(receiver);
    if (entry != null) {
      // Returns the list that was held; the entry continues with a fresh empty one.
      return entry.clearHoldEvents();
    }
    return null;
  }

  /**
   * Use this method to query the events of all registered senders.
   @return Liste of ereignis objects
   */
  public IEventList getEvents() {
    IEventList list = new EventList();
    // Lists returned as null by a sender are skipped.
    synchronized (senderMap) {
      Iterator it = senderMap.values().iterator();
      while (it.hasNext()) {
        IEventSender sender = (IEventSender) it.next();
        IEventList l = sender.getEvents();
        if (l != null) {
        	list.addAll(l);
        }
      }
      
      return list;
    }
  }

  /**
   * Use this method to stop the event broker.
   */
  public void stop() {
    synchronized (receiverMap) {
    // Terminates every receiver thread in the static map, including those registered through other
    // broker instances.
    Iterator it = receiverMap.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry e = (Map.Entry) it.next();
      Receiver rec = (Receiver) e.getValue();
      rec.terminateThread();
    }
    receiverMap.clear();
    }
    synchronized (this) {
      receiverEntries = new ArrayList();
    }
  }

  /**
    * Gets a list with receiver entries.
    * <b>IMPORTANT:</b> <i>The returned list must not be modified! Must be
    * immutable!</i>
    * @return A list containing all receiver entries.
    */
   private synchronized List getReceiverEntries() {
     // Callers get the live published list and must only read it. The synchronized getter makes
     // the latest swapped reference visible to the calling thread.
     return receiverEntries;
   }

   /**
    * Inserts a new receiver entry into the receiver list and sorts the list.
    * Since the <code>List</code> is immutable all changes are worked on a copy
    * of the list. After that the <code>receiverEntries</code> member
    * is changed to point to the modified list.
    *
    * @param entry The receiver entry.
    *
    * @return <code>true</code> if receiver entry was added, <code>false</code>
    * otherwise.
    */
   private synchronized boolean addReceiverEntry(ReceiverEntry entry) {
     // contains() calls the new entry's equals, so a null template matches any existing entry of
     // the same receiver.
     if (receiverEntries.contains(entry) == false) {

       // Create new receiver list
       List nrec = new ArrayList(receiverEntries.size() + 1);
       nrec.addAll(receiverEntries);
       // Collections.sort is stable, so entries with equal mode and priority keep their
       // registration order.
       nrec.add(entry);

       // Sort list for new entries
       Collections.sort(nrec, new PrioComparator());

       // Set new receiver list (pointer swap)
       receiverEntries = nrec;

       return true;
     }
     return false;
   }

  /**
   * Removes all receiver entries of the given receiver and sorts the list.
   * Since the <code>List</code> is immutable all changes are worked on a copy
   * of the list. After that the <code>receiverEntries</code> member
   * is changed to point to the modified list.
   *
   * @param receiver The receiver whose entries are removed.
   */
  private synchronized void removeReceiverEntry(IEventReceiver receiver) {
    // The template is not consulted: every entry of the receiver is removed. Its wrapper and
    // thread remain in receiverMap and are reused on re-registration.
    List rl = new ArrayList(receiverEntries);
    // Walks backwards so that removing an element does not shift the ones still to be visited.
    for (int i = rl.size() - 1; i >= 0; i--) {
      ReceiverEntry entry = (ReceiverEntry) rl.get(i);
      // Matches receivers by identity, not equals.
      if (entry.getReceiver() == receiver) {
        rl.remove(i);
      }
    }

    // Sort list of new receivers
    Collections.sort(rl, new PrioComparator());

    // Set new receiver list (pointer swap)
    receiverEntries = rl;

  }

  /**
   * Searches the receiver entries linearly for the first entry of the receiver.
   *
   * @param receiver
   *
   * @return The entry, or <code>null</code> if none was found.
   */
  private ReceiverEntry searchEntry(IEventReceiver receiver) {

  	List rl = getReceiverEntries();
    int n = rl.size();
    for (int i = 0; i < n; i++) {
      ReceiverEntry entry = (ReceiverEntry) rl.get(i);
      if (entry.getReceiver() == receiver) {
        return entry;
      }
    }
    return null;
  }

  /**
   * Compares two <code>ReceiverEntry</code> objects.
   */
  private class PrioComparator implements Comparator {

    /**
     * Compares two <code>ReceiverEntry</code> objects.
     *
     * @param o1 A related receiver entry object.
     * @param o2 A related receiver entry object.
     *
     * @return Priority difference.
     */
    public int compare(Object o1, Object o2) {

      ReceiverEntry e1 = (ReceiverEntry)o1;
      ReceiverEntry e2 = (ReceiverEntry)o2;
      /**
       * Ensure that asynchronous entries are sent after the synchronous ones.
       */
      if((e1.isAsync() && e2.isAsync())
          || (!e1.isAsync() && !e2.isAsync())) {
        // Lower values sort first, e.g. priority 10 is delivered before the default 99.
        return e1.getPriority() - e2.getPriority();
      }

      // Mixed pairs always put the asynchronous entry last.
      if(e1.isAsync()) {
        return 1;
      }
      return -1;
    }

  }

}
