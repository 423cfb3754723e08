package com.torberel.wcm.util.events;

import java.util.LinkedList;

/**
 * Synchronized FIFO queue of events, optionally bounded in size.
 */
public class EventQueue {
  private LinkedList list = null;
  /**
   * Zero means unbounded; the bounded constructor only accepts positive sizes.
   */
  private int size = 0;
  /**
   * Creates a queue holding at most <code>size</code> events.
   */
  EventQueue(int size) {
    this();
    if (size <= 0) {
      throw new RuntimeException("size parameter is invalid: " + size);
    }
    this.size = size;
  }

  /**
   * Creates an unbounded queue.
   */
  EventQueue() {
    list= new LinkedList();
  }
  /**
   * Method which enqueue an event.
   * @param event Event
   * @return boolean true if successfull enqueue, otherwise false
   */
  public synchronized boolean enqueue(IEvent event) {
    // A full queue rejects the event at once instead of blocking the sender.
    if (size > 0 && list.size() == size) {
      return false;
    }

    list.addLast(event);
    // Wakes single and batch dequeuers alike. Each re-checks its own condition.
    notifyAll();
    return true;
  }

  /**
   * Dequeues an event from the buffer. Blocks if none available.
   * @return Event, or null if interrupted.
   */
  public synchronized IEvent dequeue() {
    // Loops so that a wakeup with the queue still empty waits again.
    while (list.size() == 0) {
      try {
        wait();
      } catch (InterruptedException e) {
        // Null signals interruption. The thread's interrupt flag is cleared by then.
        return null;
      }
    }
    return (IEvent) list.removeFirst();
  }

  /**
   * Dequeues an array of events from the buffer. Blocks until <code>size</code> events are available or
   * <code>waitTime</code> has elapsed.
   * @param size Maximum size of the array
   * @param waitTime Time to wait in order to return an array (if less than size are available then dequeue all)
   * @return Array of events, possibly empty.
   */
  public synchronized IEvent[] dequeue(int size, int waitTime) {
    if (size <= 0) {
      throw new RuntimeException("Parameter size must be >= 1");
    }

    if (waitTime < 0) {
      // A waitTime of 0 passes: wait(0) blocks until the next enqueue, and the loop then ends
      // because remaining is no longer positive.
      throw new RuntimeException("Parameter waitTime musst be > 0");
    }

    long startTime = System.currentTimeMillis();
    long remaining = waitTime;

    while (list.size() < size) {
      try {
        wait(remaining);
      } catch (InterruptedException e) {
        // Stop waiting when interrupted
        Thread.currentThread().interrupt();
        break;
      }

      // Proof waittime
      remaining = waitTime - (System.currentTimeMillis() - startTime);
      if (remaining <= 0) {
        break;
      }
    }


    // May return fewer than size events, or an empty array on timeout or interrupt.
    int n = Math.min(size,list.size());
    IEvent[] frame = new IEvent[n];
    for(int i = 0;i<n;i++) {
      frame[i] = (IEvent) list.removeFirst();
    }

    return frame;
  }
}
