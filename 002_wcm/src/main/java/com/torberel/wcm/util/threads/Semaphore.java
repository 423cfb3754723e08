package com.torberel.wcm.util.threads;

import com.sap.tc.logging.Location;

/**
 * Synchronization structure to allow only one thread at a time access to a resource.
 */
public class Semaphore implements ISemaphore {
  private boolean acquired = false;

  public synchronized void acquire() {
    while (acquired) {
      try {
        wait();
      } catch (InterruptedException ex) {
        Location.getLocation(getClass()).debugT(ex.getMessage());
      }
    }

    acquired = true;
  }

  public synchronized boolean acquire(int timeout) {
    long startTime = System.currentTimeMillis();
    long remaining = timeout;

    while (acquired) {
      // Checked after acquired, so a semaphore freed as the timeout ends is still taken; and before
      // the wait, since wait(0) would wait forever.
      if (remaining <= 0) {
        return false;
      }

      try {
        wait(remaining);
      } catch (InterruptedException ex) {
      }

      // Measured from the start, so early wake-ups never extend the total wait past timeout.
      remaining = timeout - (System.currentTimeMillis() - startTime);
    }

    acquired = true;
    return true;
  }

  public synchronized void release() {
    acquired = false;
    // Waking one waiter suffices, since only one thread can hold the semaphore.
    notify();
  }
}
