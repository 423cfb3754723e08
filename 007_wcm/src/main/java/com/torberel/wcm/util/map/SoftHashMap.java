package com.torberel.wcm.util.map;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * A <code>Map</code> implementation with <i>soft</i> values.
 * <p/>
 * <p>An entry in a <tt>SoftHashMap</tt> will always be collected
 * if it is not in ordinary use.  That is, a value object will be
 * collected in response to a garbage collection <i>only</i> if no
 * strong references to that object remain.
 */
public class SoftHashMap extends AbstractMap {

    /**
     * The internal HashMap that will hold the SoftReference.
     */
    private final Map hash = new HashMap();
    /**
     * The number of "hard" references to hold internally.
     */
    private final int HARD_SIZE;
    /**
     * The FIFO list of hard references, order of last access.
     */
    private final LinkedList hardList = new LinkedList();
    /**
     * Reference queue for cleared SoftReference objects.
     */
    private final ReferenceQueue queue = new ReferenceQueue();

    /**
     * hardSize caps how many values get() keeps strongly reachable. With zero or a negative size,
     * each added value is dropped again at once, so nothing is pinned.
     */
    public SoftHashMap(int hardSize) {
        this.HARD_SIZE = hardSize;
    }

    public Object get(Object key) {
        Object result = null;
        // We get the SoftReference represented by that key
        SoftReference softRef = (SoftReference) hash.get(key);
        if (softRef != null) {
            // From the SoftReference we get the value, which can be
            // null if it was not in the map, or it was removed in
            // the processReferenceQueue() method defined below
            result = softRef.get();
            if (result == null) {
                // If the value has been garbage collected, remove the
                // entry from the HashMap.
                hash.remove(key);
            } else {
                // We now add this object to the beginning of the hard
                // reference queue.  One reference can occur more than
                // once, because lookups of the FIFO queue are slow, so
                // we don't want to search through it each time to remove
                // duplicates.
                hardList.addFirst(result);
                // The list may hold one value several times, so fewer than HARD_SIZE distinct
                // values can be pinned. With HARD_SIZE 2, reading the same key twice pins just
                // that one value.
                if (hardList.size() > HARD_SIZE) {
                    // Remove the last entry if list longer than HARD_SIZE
                    hardList.removeLast();
                }
            }
        }
        return result;
    }


    /**
     * put does not touch the hard list. A value that is only put and never read has no strong
     * reference from this map and can be collected at the next collection.
     */
    public Object put(Object key, Object value) {
        // We need get rid of cleared SoftReference objects as soon as
        // possible to remove the pointer to the key Object from the queue.
        // This way, if the value Object has been garbage collected, the
        // key Object will be made elligible for garbage collection too.
        processReferenceQueue();
        return hash.put(key, new SoftValue(value, key, queue));
    }

    public Object remove(Object key) {
        processReferenceQueue();
        return hash.remove(key);
    }

    /**
     * The hard references are dropped first, so the values of cleared entries are no longer pinned
     * by this map.
     */
    public void clear() {
        hardList.clear();
        processReferenceQueue();
        hash.clear();
    }

    /**
     * Entries whose references are already queued are removed before counting. Values cleared but
     * not yet enqueued are still counted.
     */
    public int size() {
        processReferenceQueue();
        return hash.size();
    }

    /**
     * AbstractMap builds containsKey, containsValue, keySet, values, equals, hashCode and toString
     * on entrySet(), so these throw UnsupportedOperationException too. isEmpty uses size() and
     * works.
     */
    public Set entrySet() {
        throw new UnsupportedOperationException();
    }

    /**
     * Keeps the key, because a reference taken from the queue must be mapped back to its entry in
     * hash.
     */
    private static class SoftValue extends SoftReference {

        /**
         * Store the key to the value to remove the entry from
         * the HashMap when the original value ceases to exist.
         */
        private final Object key;

        private SoftValue(Object value, Object key, ReferenceQueue q) {
            super(value, q);
            this.key = key;
        }
    }

    /**
     * Here we go through the SoftReference and remove the
     * key Object from the map.
     * This has to be done as soon as possible, otherwise the
     * SoftHashMap would be full of entries that have been
     * discarded by the GC and thus is useless.
     */
    private void processReferenceQueue() {
        SoftValue value;
        // poll() does not block. The loop drains every reference enqueued so far and stops when
        // the queue is empty.
        while ((value = (SoftValue) queue.poll()) != null) {
            hash.remove(value.key);
        }
    }
}
