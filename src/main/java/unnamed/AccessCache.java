/*
 * An int-keyed hash table with chained buckets, where each entry records an access stamp so that
 * old entries can be evicted. put sets the stamp from AccessStamp.current, and getAndTouch sets it
 * to the caller's value. evictLeastRecent and evictStale drop entries whose stamp is below the
 * caller's now minus STAMP_TICKS_GC, through the private remove. When size reaches 75% of
 * capacity, the table grows to twice its length plus one.
 */
package unnamed;

import multime.MultiME;

public final class AccessCache {

	/**
	 * An entry is stale once its stamp is lower than now minus this value.
	 */
	private static final int STAMP_TICKS_GC = 5;

	static {
		MultiME.classLoaded("l");
	}

	private transient HashEntry[] buckets;
	public transient int size;
	private int threshold;

	private AccessCache(int capacity) {
		if (capacity < 0) {
			throw new IllegalArgumentException();
		}
		if (capacity == 0) {
			capacity = 1;
		}
		buckets = new HashEntry[capacity];
		// With the default capacity of 11 this gives 8, so adding a ninth distinct key triggers a
		// rehash.
		threshold = (capacity * 75) / 100;
	}

	public AccessCache() {
		this(11);
	}

	public final synchronized Object getAndTouch(int key, int stamp) {
		HashEntry[] table = buckets;
		int hash = key;
		// Masking the sign bit keeps the index non-negative for negative keys.
		int index = (hash & 0x7FFFFFFF) % table.length;
		for (HashEntry e = table[index]; e != null; e = e.next) {
			if ((e.hash == hash) && (e.key == key)) {
				// The stamp becomes whatever the caller passes, so a lower value can make an entry
				// look older.
				e.stamp = stamp;
				return e.value;
			}
		}
		return null;
	}

	private void rehash() {
		int oldCapacity = buckets.length;
		HashEntry[] oldMap = buckets;
		// For example 11 grows to 23, and the threshold becomes 17.
		int newCapacity = (oldCapacity * 2) + 1;
		HashEntry[] newMap = new HashEntry[newCapacity];
		threshold = (newCapacity * 75) / 100;
		buckets = newMap;
		// The same entry objects are relinked at the head of their new chains, so chain order can
		// change.
		for (int i = oldCapacity; i-- > 0;) {
			for (HashEntry old = oldMap[i]; old != null;) {
				HashEntry e = old;
				old = old.next;
				int index = (e.hash & 0x7FFFFFFF) % newCapacity;
				e.next = newMap[index];
				newMap[index] = e;
			}
		}
	}

	public final synchronized Object put(int key, Object value) {
		if (value == null) {
			throw new NullPointerException();
		}
		HashEntry[] table = buckets;
		int hash = key;
		int index = (hash & 0x7FFFFFFF) % table.length;
		for (HashEntry e = table[index]; e != null; e = e.next) {
			if ((e.hash == hash) && (e.key == key)) {
				Object old = e.value;
				e.value = value;
				e.stamp = AccessStamp.current;
				return old;
			}
		}
		if (size >= threshold) {
			rehash();
			// The recursive call picks up the new buckets array, because the local table still
			// points at the old one.
			return put(key, value);
		} else {
			HashEntry e = new HashEntry();
			e.hash = hash;
			e.key = key;
			e.stamp = AccessStamp.current;
			e.value = value;
			e.next = table[index];
			table[index] = e;
			size++;
			return null;
		}
	}

	private synchronized Object remove(int key) {
		HashEntry[] tab = buckets;
		int hash = key;
		int index = (hash & 0x7FFFFFFF) % tab.length;
		HashEntry e = tab[index];
		for (HashEntry prev = null; e != null; prev = e, e = e.next) {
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

	public final synchronized void clear() {
		HashEntry tab[] = buckets;
		for (int index = tab.length; --index >= 0;) {
			tab[index] = null;
		}
		size = 0;
	}

	public final synchronized String toString() {
		return "not support";
	}

	/**
	 * Makes scans over the stamps and evicts the least recent entry if it is
	 * more than STAMP_TICKS_GC stamps old.
	 * 
	 * @param theNow
	 *            stamp limit when the entry should be removed from the access
	 *            cache
	 * @return whether an object was evicted from the cache or not
	 */
	public final synchronized boolean evictLeastRecent(int theNow) {
		HashEntry oe = null;
		int foundStampsCount = 0;
		HashEntry[] tab = buckets;
		for (int i = tab.length; i-- > 0;) {
			for (HashEntry e = tab[i]; e != null; e = e.next) {
				foundStampsCount++;
				// The strict comparison keeps the first entry met among equal stamps, scanning
				// from the last bucket down.
				if ((oe == null) || (e.stamp < oe.stamp)) {
					oe = e;
				}
			}
		}
		// The counter holds the entry total, so the only entry is never evicted.
		if ((foundStampsCount > 1)
				&& (oe.stamp < (theNow - STAMP_TICKS_GC))) {
			// For example, with theNow 10 only stamps below 5 qualify.
			remove(oe.key);
			return true;
		}
		return false;
	}

	public final synchronized void evictStale(int theNow) {
		HashEntry[] tab = buckets;
		for (int i = tab.length; i-- > 0;) {
			for (HashEntry e = tab[i]; e != null; e = e.next) {
				if ((e.stamp < (theNow - STAMP_TICKS_GC))) {
					// remove leaves e.next unchanged, so the loop continues down the rest of the
					// chain.
					remove(e.key);
				}
			}
		}
	}

	/**
	 * Repeats the class-loaded notification that the static initializer makes.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("l");
	}

	public static void staticSuperCleaningRoutine() {}
}
