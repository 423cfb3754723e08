/*
 * Holds idle requesters for reuse, ordered by the time they were put back, oldest first. get hands
 * out the most recently returned requester, preferring one bound to the caller's context, and put
 * returns one, evicting the oldest when full. A shared timer task, started when the first
 * requester enters an empty pool, repeatedly removes requesters idle longer than timeout and stops
 * itself once the pool is empty. All list access, including the timer's, is synchronized on the
 * pool.
 */
package com.torberel.wcm.util.http.slim;

import com.sap.tc.logging.Location;
import com.torberel.wcm.util.http.IContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

final class SlimRequesterPool {

   private static final Location log = Location.getLocation(SlimRequesterPool.class);

   private final List pool;
   private int maxPoolSize;
   private final long timeout;
   TimerTask client;

   public SlimRequesterPool(int maxSize, long timeout) {
      this.maxPoolSize = maxSize;
      this.timeout = timeout;
      this.pool = new ArrayList(this.maxPoolSize);
   }

   public synchronized SlimRequester get(IContext context) {
      return getLatest(context);
   }

   /**
    * A requester already present, by equals, is only logged. At capacity the oldest entry is
    * removed and discarded before adding, and the new entry records its return time for the idle
    * check.
    */
   public synchronized void put(SlimRequester requester) {
      log.debugT("put(92)", "POOL: put requester");
      final RequesterEntry entry = new RequesterEntry(requester);
      if (!contains(entry)) {
         int oldSize = this.pool.size();
         if (oldSize >= this.maxPoolSize) {
            final SlimRequester oldest = getOldest();
            oldest.discard();
         }
         this.pool.add(entry);
         boolean schedule = false;
         // A task is created only when the pool was empty and none is running. The task clears
         // client when it cancels itself, so the next put into an empty pool starts a new one.
         if (oldSize == 0 && this.client == null) {
            this.client = new TimerTask() {
               public void run() {
                  synchronized (SlimRequesterPool.this) {
                     if (!tick()) {
                        SlimRequesterPool.this.client = null;
                        cancel();    // this task will not be rescheduled
                     }
                  }
               }
            };
            schedule = true;
         }
         if (schedule) {
            // First run after timeout ms, then every timeout ms.
            TimerHolder.timer.schedule(this.client, timeout, timeout);
         }
      } else {
         log.infoT("put(121)", "putting requester which is already in pool");
      }
   }

   public synchronized int getMaxSize() {
      return this.maxPoolSize;
   }

   /**
    * Shrinking discards the oldest entries until the pool fits; values below 1 are refused.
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
    * Empties the pool, discarding each requester oldest first.
    */
   public synchronized void discard() {
      SlimRequester oldest;
      while ((oldest = getOldest()) != null) {
         oldest.discard();
      }
   }

   public synchronized String toString() {
      return new StringBuffer()
         .append("SlimRequesterPool[")
         .append(this.pool)
         .append("]")
         .toString();
   }

   private boolean contains(RequesterEntry entry) {
      return this.pool.contains(entry);
   }

   /**
    * Searches from the newest end for an entry whose requester's context equals context, or else
    * takes the newest entry; returns null when the pool is empty. A null context skips the search.
    */
   private SlimRequester getLatest(IContext context) {
      int size = this.pool.size();
      if (size > 0) {
         if (log.beDebug()) {
            log.debugT("getLatest(187)",
               new StringBuffer()
                  .append("")
                  .append(this)
                  .append(" getLatest: start")
                  .toString()
            );
         }
         RequesterEntry entry = null;
         if (context != null) {
            for (int i=size-1; i>=0; --i) {
               RequesterEntry e = (RequesterEntry)this.pool.get(i);
               if (context.equals(e.requester.getContext())) {
                  entry = (RequesterEntry)this.pool.remove(i);
                  break;
               }
            }
         }
         if (entry == null) {
            entry = (RequesterEntry)this.pool.remove(size-1);
         }
         if (log.beDebug()) {
            log.debugT("getLatest(204)",
               new StringBuffer()
                  .append("")
                  .append(this)
                  .append(" getLatest: got ")
                  .append(entry)
                  .toString()
            );
         }
         return entry.requester;
      } else {
         if (log.beDebug()) {
            log.debugT("getLatest(210)",
               new StringBuffer()
                  .append("")
                  .append(this)
                  .append(" getLatest: pool is empty")
                  .toString()
            );
         }
         return null;
      }
   }

   private SlimRequester getOldest() {
      if(pool.size()>0){
         log.debugT("getOldest(222)", "POOL: get requester");
         final RequesterEntry entry = (RequesterEntry)this.pool.remove(0);
         return entry.requester;
      } else {
         log.debugT("getOldest(227)", "POOL: get requester == null");
         return null;
      }
   }

   /* package */ final synchronized boolean tick() {
      // Entries are appended in return order, so the scan starts at the oldest end and stops at
      // the first entry idle no more than timeout. With a 60000 ms timeout, an entry idle exactly
      // 60000 ms survives until a later run. An empty pool returns false, which makes the timer
      // task cancel itself.
      if (this.pool.isEmpty()) {
         return false;
      }
      if (log.beDebug()) {
         log.debugT("tick(243)",
            new StringBuffer()
               .append("checking for pool cleanup of: ")
               .append(this.pool)
               .toString()
         );
      }
      long now = System.currentTimeMillis();
      while (!this.pool.isEmpty()) {
         final RequesterEntry entry = (RequesterEntry)this.pool.get(0);
         if (now - entry.returned > this.timeout) {
            this.pool.remove(0);
            entry.requester.discard(); // release connection
         } else {
            break; // all fine
         }
      }
      return true;
   }

   /**
    * Equality and hash follow the wrapped requester, so contains finds a requester whatever its
    * return time.
    */
   private static class RequesterEntry {

      public final SlimRequester requester;
      public final long returned;

      public RequesterEntry(SlimRequester requester) {
         this.requester = requester;
         this.returned = System.currentTimeMillis();
      }

      public String toString() {
         return new StringBuffer()
            .append("SRENtry[")
            .append(this.requester)
            .append("]")
            .toString();
      }

      public boolean equals(Object o) {
         if (o instanceof RequesterEntry) {
            return this.requester.equals(((RequesterEntry)o).requester);
         } else {
            return false;
         }
      }

      public int hashCode() {
         return requester.hashCode();
      }
   }

   /**
    * One daemon Timer shared by all pools, created on first use of this holder class; as a daemon
    * thread it does not keep the JVM running.
    */
   private static class TimerHolder {
      static final Timer timer = new Timer(true);
   }
}
