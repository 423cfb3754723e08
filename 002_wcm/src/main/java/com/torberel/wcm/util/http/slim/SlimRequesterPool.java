/*
 * Keeps idle requesters for reuse in a list ordered by when they were put back, oldest first. get
 * takes from the newest end, preferring a requester whose context equals the caller's, and put
 * appends, discarding the oldest when the pool is full. While entries exist, a task on a shared
 * daemon timer runs every timeout milliseconds and discards entries idle longer than that. The
 * task cancels itself once it finds the pool empty, and the next put into an empty pool schedules
 * a new one.
 */
package com.torberel.wcm.util.http.slim;

import com.sap.tc.logging.Location;
import com.torberel.wcm.util.http.IContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

final class SlimRequesterPool
{
  private static final Location log = Location.getLocation(SlimRequesterPool.class);
  private final List pool;
  private int maxPoolSize;
  private final long timeout;
  /**
   * The scheduled cleanup task, or null when none runs; set and cleared only under the pool lock.
   */
  private TimerTask client;
  
  /**
   * Holds one daemon Timer shared by every pool, created when T is first used.
   */
  private static class T
  {
    static final Timer timer = new Timer(true);
  }
  
  private static class RequesterEntry
  {
    public final SlimRequester requester;
    
    /**
     * Time the requester was put back, which tick compares against timeout.
     */
    public final long returned;
    
    public RequesterEntry(SlimRequester requester)
    {
      this.requester = requester;
      this.returned = System.currentTimeMillis();
    }
    
    public String toString()
    {
      return "SRENtry[" + this.requester + "]";
    }
    
    /**
     * Equal when wrapping equal requesters, which is how put notices a requester already pooled.
     */
    public boolean equals(Object o)
    {
      if ((o instanceof RequesterEntry)) {
        return this.requester.equals(((RequesterEntry)o).requester);
      }
      return false;
    }
    
    public int hashCode()
    {
      return this.requester.hashCode();
    }
  }
  
  /**
   * maxSize also serves as the list's initial capacity; timeout is both the idle limit and the
   * timer period, in milliseconds.
   */
  public SlimRequesterPool(int maxSize, long timeout) {
    this.maxPoolSize = maxSize;
    this.timeout = timeout;
    this.pool = new ArrayList(this.maxPoolSize);
  }
  
  public synchronized SlimRequester get(IContext context) {
    return getLatest(context);
  }
  
  public synchronized void put(SlimRequester requester) {
    log.debugT("put(92)", "POOL: put requester");
    RequesterEntry entry = new RequesterEntry(requester);
    // A requester already pooled is only logged and keeps its earlier timestamp.
    if (!contains(entry)) {
      int oldSize = this.pool.size();
      // Index 0 holds the entry put back longest ago, so it is the one discarded.
      if (oldSize >= this.maxPoolSize) {
        SlimRequester oldest = getOldest();
        oldest.discard();
      }
      this.pool.add(entry);
      boolean schedule = false;
      // Only the first entry into an empty pool without a task starts cleanup; its first run comes
      // after one timeout.
      if ((oldSize == 0) && (this.client == null)) {
        this.client = new TimerTask() {
          public void run() {
            synchronized (SlimRequesterPool.this) {
              if (!SlimRequesterPool.this.tick()) {
                SlimRequesterPool.this.client = null;
                cancel();
              }
            }
          }
        };
        schedule = true;
      }
      if (schedule) {
        T.timer.schedule(this.client, this.timeout, this.timeout);
      }
    } else {
      log.infoT("put(121)", "putting requester which is already in pool");
    }
  }
  
  public synchronized int getMaxSize() {
    return this.maxPoolSize;
  }
  
  /**
   * Values below 1 are rejected; shrinking discards the oldest entries until the pool fits.
   */
  public synchronized void setMaxSize(int max) {
    if (max < 1) {
      throw new IllegalArgumentException("max must be > 0");
    }
    while (max < this.pool.size()) {
      RequesterEntry entry = (RequesterEntry)this.pool.remove(0);
      entry.requester.discard();
    }
    this.maxPoolSize = max;
  }
  
  public synchronized int size() {
    return this.pool.size();
  }
  
  /**
   * Empties the pool oldest first, discarding each requester; the cleanup task then stops at its
   * next run.
   */
  public synchronized void discard() {
    SlimRequester old;
    while ((old = getOldest()) != null) {
      old.discard();
    }
  }
  
  public synchronized String toString() {
    return "SlimRequesterPool[" + this.pool + "]";
  }
  
  public synchronized void shutdown() {
    discard();
  }
  

  private boolean contains(RequesterEntry entry)
  {
    return this.pool.contains(entry);
  }
  
  /**
   * Searches from the newest entry back for one with an equal context. Without a match, or for a
   * null context, it takes the newest entry regardless of context. Returns null when the pool is
   * empty.
   */
  private SlimRequester getLatest(IContext context) {
    int size = this.pool.size();
    if (size > 0) {
      if (log.beDebug()) {
        log.debugT("getLatest(187)", "" + this + " getLatest: start");
      }
      RequesterEntry entry = null;
      if (context != null) {
        for (int i = size - 1; i >= 0; i--) {
          RequesterEntry e = (RequesterEntry)this.pool.get(i);
          if (context.equals(e.requester.getContext())) {
            entry = (RequesterEntry)this.pool.remove(i);
            break;
          }
        }
      }
      if (entry == null) {
        entry = (RequesterEntry)this.pool.remove(size - 1);
      }
      if (log.beDebug()) {
        log.debugT("getLatest(204)", "" + this + " getLatest: got " + entry);
      }
      return entry.requester;
    }
    if (log.beDebug()) {
      log.debugT("getLatest(210)", "" + this + " getLatest: pool is empty");
    }
    return null;
  }
  
  private SlimRequester getOldest()
  {
    if (this.pool.size() > 0) {
      log.debugT("getOldest(222)", "POOL: get requester");
      RequesterEntry entry = (RequesterEntry)this.pool.remove(0);
      return entry.requester;
    }
    log.debugT("getOldest(227)", "POOL: get requester == null");
    return null;
  }
  
  /**
   * Returns false only for an empty pool, which makes the task cancel itself. Entries sit in put
   * order, so the scan stops at the first one still within the timeout; with timeout 60000, an
   * entry returned 61000 ms ago is discarded and one returned 30000 ms ago ends the scan.
   */
  private synchronized boolean tick() {
    if (this.pool.isEmpty()) {
      return false;
    }
    if (log.beDebug()) {
      log.debugT("tick(243)", "checking for pool cleanup of: " + this.pool);
    }
    
    long now = System.currentTimeMillis();
    while (!this.pool.isEmpty()) {
      RequesterEntry entry = (RequesterEntry)this.pool.get(0);
      if (now - entry.returned <= this.timeout) break;
      this.pool.remove(0);
      entry.requester.discard();
    }
    

    return true;
  }
}
