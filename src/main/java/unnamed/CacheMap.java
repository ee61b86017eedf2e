/*
 * A synchronized hash table keyed by int, made of chained CacheEntry2 nodes that each carry a
 * last-access stamp, so callers can evict the entries touched least recently. put takes its stamp
 * from the shared UiResources.accessStamp, and getAndTouch takes it from its argument. evictOne
 * and evictStale compare stored stamps against a caller-given time minus 5 and unlink entries
 * through removeEntry. The bucket array starts at 11 slots and grows to 2n+1 once size reaches 75%
 * of the bucket count.
 */
package unnamed;

import multime.MultiME;

public final class CacheMap {
    private transient CacheEntry2[] buckets;
    public transient int size;
    private int threshold;

    static {
        MultiME.classLoaded("ep");
    }

    private CacheMap(int initialCapacity) {
        if (initialCapacity < 0) throw new IllegalArgumentException();
        if (initialCapacity == 0) initialCapacity = 1;
        this.buckets = new CacheEntry2[initialCapacity];
        // The threshold is 75% of capacity, truncated: 11 buckets give 8, so adding a ninth
        // distinct key triggers a rehash.
        this.threshold = (initialCapacity * 75) / 100;
    }

    public CacheMap() {
        this(11);
    }

    public final synchronized Object getAndTouch(int key, int accessTime) {
        CacheEntry2[] currentBuckets = this.buckets;
        int hash = key;
        // Masking the sign bit keeps the bucket index non-negative for negative keys; key -1
        // becomes 2147483647, which mod 11 lands in bucket 1.
        for (CacheEntry2 entry = currentBuckets[(key & 0x7FFFFFFF) % currentBuckets.length]; entry != null; entry = entry.next) {
            if (entry.hash == hash && entry.key == key) {
                entry.lastAccess = accessTime;
                return entry.value;
            }
        }
        return null;
    }

    private void rehash() {
        int oldCapacity = this.buckets.length;
        CacheEntry2[] oldBuckets = this.buckets;
        // Capacity grows from n to 2n+1, so 11 becomes 23 with a threshold of 17.
        int newCapacity = (oldCapacity * 2) + 1;
        CacheEntry2[] newBuckets = new CacheEntry2[newCapacity];
        this.threshold = (newCapacity * 75) / 100;
        this.buckets = newBuckets;
        // Old buckets are walked from last to first, and each node is pushed onto the head of its
        // new chain, so the order within a chain is not preserved.
        int i = oldCapacity;
        while (true) {
            int i2 = i - 1;
            if (i <= 0) {
                return;
            }
            CacheEntry2 old = oldBuckets[i2];
            while (old != null) {
                CacheEntry2 moved = old;
                old = old.next;
                int index = (moved.hash & 0x7FFFFFFF) % newCapacity;
                moved.next = newBuckets[index];
                newBuckets[index] = moved;
            }
            i = i2;
        }
    }

    public final synchronized Object put(int key, Object value) {
        // Null values are refused because a null return means "absent" for both getAndTouch and
        // put.
        if (value == null) throw new NullPointerException();
        CacheEntry2[] currentBuckets = this.buckets;
        int hash = key, index = (key & 0x7FFFFFFF) % currentBuckets.length;
        for (CacheEntry2 entry = currentBuckets[index]; entry != null; entry = entry.next) {
            if (entry.hash == hash && entry.key == key) {
                Object oldValue = entry.value;
                entry.value = value;
                // Replacing the value of an existing key also refreshes its stamp, using the
                // shared accessStamp rather than a parameter.
                entry.lastAccess = UiResources.accessStamp;
                return oldValue;
            }
        }
        // Growth is checked only when a new key is about to be added; after the rehash the call
        // repeats so the bucket index is computed against the new array.
        if (this.size >= this.threshold) {
            rehash();
            return this.put(key, value);
        }
        CacheEntry2 ce = new CacheEntry2();
        ce.hash = hash;
        ce.key = key;
        ce.lastAccess = UiResources.accessStamp;
        ce.value = value;
        ce.next = currentBuckets[index];
        currentBuckets[index] = ce;
        this.size++;
        return null;
    }

    private synchronized Object removeEntry(int key) {
        CacheEntry2[] currentBuckets = this.buckets;
        int hash = key, index = (key & 0x7FFFFFFF) % currentBuckets.length;
        CacheEntry2 entry = currentBuckets[index];
        // prev tracks the node before the match so it can be unlinked; a match at the head of a
        // chain updates the bucket slot instead.
        for (CacheEntry2 prev = null; entry != null; prev = entry, entry = entry.next) {
            if (entry.hash == hash && entry.key == key) {
                if (prev != null) {
                    prev.next = entry.next;
                } else {
                    currentBuckets[index] = entry.next;
                }
                this.size--;
                return entry.value;
            }
        }
        return null;
    }

    /**
     * Every slot is set to null, but the capacity and threshold stay at their grown values.
     */
    public final synchronized void clear() {
        CacheEntry2[] currentBuckets = this.buckets;
        int i = currentBuckets.length;
        while (true) {
            int i2 = i - 1;
            if (i <= 0) {
                this.size = 0;
                return;
            }
            currentBuckets[i2] = null;
            i = i2;
        }
    }

    public final synchronized String toString() {
        return "not support";
    }

    /**
     * Removes the single entry with the smallest stamp, and only when the table holds more than
     * one entry and that stamp is below threshold-5. With threshold 100, a stamp of 94 is removed
     * but 95 is not. An empty table gives a count of 0, so victim is never read while null.
     */
    public final synchronized boolean evictOne(int threshold) {
        int count = 0;
        CacheEntry2 victim = null;
        int i = this.buckets.length;
        while (true) {
            int i2 = i - 1;
            if (i <= 0) {
                break;
            }
            CacheEntry2 entry = this.buckets[i2];
            while (entry != null) {
                count++;
                if (victim == null || entry.lastAccess < victim.lastAccess) {
                    victim = entry;
                }
                entry = entry.next;
            }
            i = i2;
        }
        if (count > 1 && victim.lastAccess < threshold - 5) {
            this.removeEntry(victim.key);
            return true;
        }
        return false;
    }

    public final synchronized void evictStale(int threshold) {
        int i = this.buckets.length;
        while (true) {
            int i2 = i - 1;
            if (i <= 0) {
                return;
            }
            CacheEntry2 entry = this.buckets[i2];
            // removeEntry leaves the removed node's next link intact, so the walk can continue
            // past an entry it has just removed.
            while (entry != null) {
                if (entry.lastAccess < threshold - 5) {
                    this.removeEntry(entry.key);
                }
                entry = entry.next;
            }
            i = i2;
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ep");
    }

    public static void staticSuperCleaningRoutine() {}
}
