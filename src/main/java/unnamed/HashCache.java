package unnamed;

import multime.MultiME;

/**
 * Chained hash map from int keys to non-null values; each entry carries a stamp recording its last
 * put or lookup, which the eviction methods compare against a caller-supplied current stamp.
 */
final public class HashCache {
    private transient HashEntry2[] buckets;

    public transient int size;

    private int threshold;

    static {
        MultiME.classLoaded("gr");
    }

    /**
     * Constructs a new, empty hashtable with the specified initial
     * capacity.
     *
     * @param      initialCapacity   the initial capacity of the hashtable.
     * @throws     IllegalArgumentException if the initial capacity is less
     *             than zero.
     */
    private HashCache(int initialCapacity) {
        if (initialCapacity < 0)
            throw new IllegalArgumentException();
        // A zero capacity would make the modulus in every lookup divide by zero, so the smallest
        // table holds one bucket.
        if (initialCapacity==0) initialCapacity = 1;
        buckets = new HashEntry2[initialCapacity];
        // load factor of 0.75
        threshold = (initialCapacity * 75) / 100;
    }

    public HashCache() {
        this(11);
    }

    /**
     * Returns the value mapped to the key and records the given time stamp
     * on its entry.
     *
     * @param key
     * @param timeStamp
     * @return the mapped value, or <code>null</code> if there is none
     */
    public synchronized final Object getAndTouch(int key, int timeStamp) {
        HashEntry2[] tab = buckets;
        int hash =  key;
        HashEntry2 e;
        // Masking the sign bit keeps the index non-negative for negative keys before taking the
        // modulus.
        for (e = tab[(hash & 0x7FFFFFFF) % tab.length]; e != null; e = e.next) {
            if ((e.hash == hash) && (e.key == key)) {
                e.stamp = timeStamp;
                return e.value;
            }
        }
        return null;	
    }

    private void rehash() {
        int oldCapacity = buckets.length;
        HashEntry2[] oldMap = buckets;

        // Doubling plus one keeps odd capacities, e.g. 11 becomes 23 and the threshold goes from 8
        // to 17.
        int newCapacity = oldCapacity * 2 + 1;
        HashEntry2[] newMap = new HashEntry2[newCapacity];

        threshold = (newCapacity * 75) / 100;
        buckets = newMap;
        HashEntry2 e0;
        HashEntry2 e2;
        int index;
        for (int i = oldCapacity ; i-- > 0 ;) {
            for (e0 = oldMap[i] ; e0 != null ; ) {
                e2 = e0;
                e0 = e0.next;
                int hash = e2.hash;
                // Indices depend on capacity, so every entry is moved to its new bucket; chain
                // order within a bucket may reverse, which lookups do not depend on.
                index = (hash & 0x7FFFFFFF) % newCapacity;
                e2.next = newMap[index];
                newMap[index] = e2;
            }
        }
    }

    /**
     * Maps the specified <code>key</code> to the specified
     * <code>value</code> in this hashtable. The value cannot be
     * <code>null</code>. <p>
     *
     * The value can be retrieved by calling the <code>getAndTouch</code>
     * method with the same key.
     *
     * @param      key     the hashtable key.
     * @param      value   the value.
     * @return     the previous value of the specified key in this hashtable,
     *             or <code>null</code> if it did not have one.
     * @throws     NullPointerException  if the value is
     *               <code>null</code>.
     */

    public synchronized final Object put(int key, Object value) {
        // Make sure the value is not null
        if (value == null) {
            throw new NullPointerException();
        }

        // Makes sure the key is not already in the hashtable.
        HashEntry2[] tab = buckets;
        int hash = key;
        int index = (hash & 0x7FFFFFFF) % tab.length;
        HashEntry2 e;
        for (e = tab[index] ; e != null ; e = e.next) {
            if ((e.hash == hash) && (e.key == key)) {
                Object old = e.value;
                e.value = value;
                // A replaced value also counts as fresh for eviction.
                e.stamp = Game2.tick;
                return old;
            }
        }

        // Checked only after the key is known to be new, so replacing a value never grows the
        // table.
        if (size >= threshold) {
            // Rehash the table if the threshold is exceeded
            rehash();

            // The old array was replaced, so the index is recomputed against the larger table by
            // calling again; the new threshold is always above the current size, so this recursion
            // runs once.
            return put(key, value);
        } else {
            // Creates the new entry.
            e = new HashEntry2();
            e.hash = hash;
            e.key = key;
            e.stamp =Game2.tick;
            e.value = value;
            e.next = tab[index];
            tab[index] = e;
            size++;
            return null;
        }
    }

    /**
     * Removes the key (and its corresponding value) from this
     * hashtable. This method does nothing if the key is not in the hashtable.
     *
     * @param   key   the key that needs to be removed.
     * @return  the value to which the key had been mapped in this hashtable,
     *          or <code>null</code> if the key did not have a mapping.
     */
    private synchronized Object removeEntry(int key) {
        HashEntry2[] tab = buckets;
        int hash =   key;
        int index = (hash & 0x7FFFFFFF) % tab.length;
        HashEntry2 e = tab[index];
        for (HashEntry2 prev = null ; e != null ; prev = e, e = e.next) {
            if ((e.hash == hash) && (e.key == key)) {
                if (prev != null) {
                    prev.next = e.next;
                } else {
                    tab[index] = e.next;
                }

                size--;
                return e.value;
            }
        }
        return null;
    }

    /**
     * Clears this hashtable so that it contains no keys.
     */
    public synchronized final void clear() {
        HashEntry2 tab[] = buckets;
        // The bucket array keeps its current capacity after clearing.
        for (int index = tab.length; --index >= 0; )
            tab[index] = null;
        size = 0;
    }

    public synchronized final String toString() {
        return "not support";
    }

    //////////////
    // EVICTION
    // Entries whose stamp is more than five below the current time stamp are stale.
    public final synchronized boolean evictLeastRecent(int currentTimeStamp) {
        HashEntry2 leastRecentEntry = null;
        int size = 0;
        int i = buckets.length;
        while (--i >= 0) {
            HashEntry2 e = buckets[i];
            while (e!=null) {
                size ++;
                if (leastRecentEntry==null || e.stamp<leastRecentEntry.stamp) {
                    leastRecentEntry = e;
                }
                e = e.next;
            }
        }
        // The local count is the entry count; eviction needs at least two entries. A stamp more
        // than five below the current one, say 4 against 10, is stale.
        if (size>1 && leastRecentEntry.stamp < (currentTimeStamp-5)) {
            // remove the entry
            removeEntry(leastRecentEntry.key);
            return true;
        }
        return false;
    }

    public final synchronized void evictStale(int currentTimeStamp) {
        int i = buckets.length;
        while (--i >= 0) {
            HashEntry2 e = buckets[i];
            while (e!=null) {
                // Removing the current entry relinks its predecessor but leaves its own next link
                // intact, so advancing from it still reaches the rest of the chain.
                if (e.stamp < (currentTimeStamp-5)) {
                    // remove the entry
                    removeEntry(e.key);
                }
                e = e.next;
            }
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("gr");
    }

    public static void staticSuperCleaningRoutine() {}
}
