package com.torberel.wcm.util.logging;

/**
 * A simple counter, used by the {@link CatchBlockHandler} statistics.
 */
public class Counter
{
    private long count = 0;

    /**
     * Increments the counter by one.
     */
    public void inc()
    {
        count++;
    }

    /**
     * Returns the current count.
     * @return the current count
     */
    public long getCount()
    {
        return count;
    }

    public String toString()
    {
        return String.valueOf(count);
    }
}
