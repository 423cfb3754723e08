package com.torberel.wcm.util.threads;

import com.sap.tc.logging.Location;

/**
 * Synchronization structure that permits multiple readers to access the locked structure or resource at the same time
 * or a single writer to access it without any readers or any other writer.
 */
public class ReaderWriterLock implements IReaderWriterLock {

  private int numOfReaders;
  private boolean writing;
  private int numOfWaitingWriters;

  public ReaderWriterLock() {
    numOfReaders = 0;
    writing = false;
    numOfWaitingWriters = 0;
  }

  public synchronized void acquireRead() {
    // Readers also wait while a writer is queued, so a stream of new readers cannot keep a waiting
    // writer out indefinitely.
    while (writing || (numOfWaitingWriters > 0)) {
      try {
        // An interrupt is only logged and the wait resumes.
        wait();
      } catch (InterruptedException ex) {
        Location.getLocation(getClass()).debugT(ex.getMessage());
      }
    }
    ++numOfReaders;
  }

  public synchronized void acquireWrite() {
    ++numOfWaitingWriters;
    while ((numOfReaders > 0) || writing) {
      try {
        wait();
      } catch (InterruptedException ex) {
        Location.getLocation(getClass()).debugT(ex.getMessage());
      }
    }
    --numOfWaitingWriters;
    writing = true;
  }

  public synchronized void releaseRead() {
    --numOfReaders;

    if (numOfReaders == 0) {
      // Only writers wait for the reader count to reach zero, so earlier releases need no wake-up.
      notifyAll();
    }
  }

  public synchronized void releaseWrite() {
    writing = false;
    notifyAll();
  }
}
