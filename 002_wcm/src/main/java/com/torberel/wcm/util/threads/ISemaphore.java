package com.torberel.wcm.util.threads;

/**
 * Synchronization structure to allow only one thread at a time access to a resource.
 */
public interface ISemaphore {

  /**
   * Acquire the semaphore, blocking until it is available
   */
  public void acquire();

  /**
   * Attempt to acquire the semaphore, waiting for a maximum of
   * timeout milliseconds.
   *
   * @return true if the semaphore was successfully acquired;
   *  false if it was not
   *
   */
  public boolean acquire(int timeout);

  /**
   * Release the semaphore.
   * 
   */
  public void release();

}
