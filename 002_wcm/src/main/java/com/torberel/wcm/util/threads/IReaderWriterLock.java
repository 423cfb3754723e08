package com.torberel.wcm.util.threads;

/**
 * Synchronization structure that permits multiple readers to access the locked structure or resource at the same time
 * or a single writer to access it without any readers or any other writer.
 */
public interface IReaderWriterLock {

  /**
   * Acquire the read lock for the object.
   * 
   */
  public void acquireRead();

  /**
   * Acquire the write lock for the object.
   * 
   */
  public void acquireWrite();

  /**
   * Release the read lock for the object.
   * 
   */
  public void releaseRead();

  /**
   * Release the write lock for the object.
   * 
   */
  public void releaseWrite();

}
