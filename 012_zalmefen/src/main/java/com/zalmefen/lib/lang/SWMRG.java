package com.zalmefen.lib.lang;

/**
 * Single-writer, multiple-reader gate. Callers pair startRead with endRead and startWrite with
 * endWrite. The start and end methods change the counters only under this object's monitor.
 */
public class SWMRG {

    //contract:
    // (activeReaders > 0) => (activeWriters = 0)
    // (activeWriters > 0) => (activeWriters < 2) and (activeReaders = 0)
    // activeReaders is the number of threads doing reads, i.e., startRead completed but not endRead
    // activeWriters is the number of threads doing writes, i.e., startWrite completed but not endWrite
    // waitingReaders is the number of threads waiting in startRead
    // waitingWriters is the number of threads waiting in startWrite
    // consecutiveWrites is the number of consecutive writes
    // consecutiveReads is the number of consecutive reads
    // maxConsecutiveWrites is the maximum number of writes that will be allowed in a row if there are pending reads
    // maxConsecutiveReads is the maximum number of reads that will be allowed in a row if there are pending writes

    protected int activeReaders = 0;
    public int getActiveReaders() {
        return activeReaders;
    }
    public void setActiveReaders(int activeReaders) {
        this.activeReaders = activeReaders;
    }

    protected int activeWriters = 0;
    public int getActiveWriters() {
        return activeWriters;
    }
    public void setActiveWriters(int activeWriters) {
        this.activeWriters = activeWriters;
    }

    protected int waitingReaders = 0;
    public int getWaitingReaders() {
        return waitingReaders;
    }
    public void setWaitingReaders(int waitingReaders) {
        this.waitingReaders = waitingReaders;
    }

    protected int waitingWriters = 0;
    public int getWaitingWriters() {
        return waitingWriters;
    }
    public void setWaitingWriters(int waitingWriters) {
        this.waitingWriters = waitingWriters;
    }

    protected int consecutiveWrites = 0;
    public int getConsecutiveWrites() {
        return consecutiveWrites;
    }
    public void setConsecutiveWrites(int consecutiveWrites) {
        this.consecutiveWrites = consecutiveWrites;
    }

    protected int consecutiveReads = 0;
    public int getConsecutiveReads() {
        return consecutiveReads;
    }
    public void setConsecutiveReads(int consecutiveReads) {
        this.consecutiveReads = consecutiveReads;
    }

    public int maxConsecutiveWrites = 4;

    public int getMaxConsecutiveWrites() {
        return maxConsecutiveWrites;
    }
    public void setMaxConsecutiveWrites(int maxConsecutiveWrites) {
        this.maxConsecutiveWrites = maxConsecutiveWrites;
    }

    public int maxConsecutiveReads = 32;
    public int getMaxConsecutiveReads() {
        return maxConsecutiveReads;
    }
    public void setMaxConsecutiveReads(int maxConsecutiveReads) {
        this.maxConsecutiveReads = maxConsecutiveReads;
    }

    /**
     * A reader waits while a writer is active. While writers are waiting, readers keep entering
     * only up to maxConsecutiveReads in a row: with the default of 32, the 33rd waits until a
     * writer gets in and resets the count.
     */
    protected boolean allowReader() {
        if (activeWriters == 0) {
            if (waitingWriters == 0) {
                return true;
            } else {
                return consecutiveReads < maxConsecutiveReads;
            }
        } else {
            return false;
        }
    }

    /**
     * A writer needs no active readers or writers. While readers are waiting, at most
     * maxConsecutiveWrites writers (default 4) go in a row.
     */
    protected boolean allowWriter() {
        if (activeReaders == 0 && activeWriters == 0) {
            if (waitingReaders == 0) {
                return true;
            } else {
                return consecutiveWrites < maxConsecutiveWrites;
            }
        } else {
            return false;
        }
    }

    public synchronized void startRead() {
        // The reader counts as waiting before the check, so allowWriter sees it and starts capping
        // consecutive writes.
        ++waitingReaders;
        while (!allowReader()) {
            try {
                // wait releases the monitor. The loop rechecks because every end call wakes all
                // waiters, and the condition may still fail.
                wait();
            } catch (InterruptedException e) {
                --waitingReaders;
                notifyAll();
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
        }
        --waitingReaders;
        ++activeReaders;

        // Any read breaks a run of writes.
        consecutiveWrites = 0;

        // Reads count toward the cap only while a writer waits, so a read-only load never builds
        // up a count that later blocks readers.
        if (waitingWriters > 0) {
            ++consecutiveReads;
        }
    }

    public synchronized void endRead() {
        --activeReaders;
        // notifyAll is used because readers and writers wait on the same monitor, and a single
        // notify could wake a thread that still cannot proceed.
        notifyAll();
    }

    public synchronized void startWrite() {
        ++waitingWriters;
        while (!allowWriter()) {
            try {
                wait();
            } catch (InterruptedException e) {
                --waitingWriters;
                notifyAll();
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
        }
        --waitingWriters;
        ++activeWriters;

        consecutiveReads = 0;
        if (waitingReaders > 0)  ++consecutiveWrites;
    }

    public synchronized void endWrite() {
        --activeWriters;
        notifyAll();
    }

}
