/*
 * Int-keyed chained hash table, synchronized, whose entries carry a last-use tick stamp. get
 * refreshes that stamp from the caller's tick, while put stamps with AppMain.tick. The eviction
 * methods drop entries stamped more than five ticks before a given tick. put grows the table
 * through rehash at 75% load.
 */
package unnamed;

import multime.MultiME;

public final class LruHashMap {
	private transient LinkNode[] table;
	public transient int count;
	private int threshold;

	private LruHashMap(int size) {
		if (size < 0) {
			throw new IllegalArgumentException();
		}
		if (size == 0) {
			size = 1;
		}
		table = new LinkNode[size];
		// Load limit is 75% of capacity, truncated: the default 11 buckets give 8, so inserting a
		// ninth key rehashes first.
		threshold = (size * 75) / 100;
	}

	public LruHashMap() {
		this(11);
	}

	public final synchronized Object get(int key, int tick) {
		LinkNode[] tab = table;
		int reference = key;
		// Masking the sign bit keeps negative keys in range: -1 becomes 2147483647, bucket 1 of
		// 11.
		int index = (reference & 0x7FFFFFFF) % tab.length;
		for (LinkNode e = tab[index]; e != null; e = e.next) {
			if ((e.index == reference) && (e.level == key)) {
				// A read refreshes the stamp, so lookups protect an entry from eviction.
				e.count = tick;
				return e.data;
			}
		}
		return null;
	}

	private void rehash() {
		int oldCapacity = table.length;
		LinkNode[] oldMap = table;
		// Capacity goes 11, 23, 47; nodes are relinked at bucket heads without allocating.
		int newCapacity = (oldCapacity * 2) + 1;
		LinkNode[] newMap = new LinkNode[newCapacity];
		threshold = (newCapacity * 75) / 100;
		table = newMap;
		for (int i = oldCapacity; i-- > 0; ) {
			for (LinkNode old = oldMap[i]; old != null;) {
				LinkNode e = old;
				old = old.next;
				int index = (e.index & 0x7FFFFFFF) % newCapacity;
				e.next = newMap[index];
				newMap[index] = e;
			}
		}
	}

	public final synchronized Object put(int key, Object value) {
		if (value == null) {
			throw new NullPointerException();
		}
		LinkNode[] tab = table;
		int reference = key;
		int index = (reference & 0x7FFFFFFF) % tab.length;
		for (LinkNode e = tab[index]; e != null; e = e.next) {
			if ((e.index == reference) && (e.level == key)) {
				Object old = e.data;
				e.data = value;
				e.count = AppMain.tick;
				return old;
			}
		}

		// After rehash, the recursive call recomputes the bucket, since tab and index still point
		// at the old array.
		if (count >= threshold) {
			rehash();
			return put(key, value);
		}
		LinkNode e = new LinkNode();
		e.index = reference;
		e.level = key;
		e.count = AppMain.tick;
		e.data = value;
		e.next = tab[index];
		tab[index] = e;
		count += 1;

		return null;
	}

	private synchronized Object removeEntry(int key) {
		LinkNode[] tab = table;
		int reference = key;
		int index = (reference & 0x7FFFFFFF) % tab.length;
		LinkNode e = tab[index];
		for (LinkNode prev = null; e != null; prev = e, e = e.next) {
			if ((e.index == reference) && (e.level == key)) {
				if (prev != null) {
					prev.next = e.next;
				} else {
					tab[index] = e.next;
				}
				count -= 1;
				return e.data;
			}
		}
		return null;
	}

	public final synchronized void clear() {
		LinkNode[] tab = table;
		for (int index = tab.length; --index >= 0; ) {
			tab[index] = null;
		}
		count = 0;
	}

	public final synchronized String toString() {
		return "not support";
	}

	public final synchronized boolean evictLeastRecent(int tick) {
		LinkNode e = null;
		int size = 0;
		for (int i = table.length; i-- > 0; ) {
			for (LinkNode ex = table[i]; ex != null; ex = ex.next) {
				// size counts the entries, so with one entry eviction never happens.
				size++;
				if ((e == null) || (ex.count < e.count)) {
					e = ex;
				}
			}
		}

		// The oldest entry goes only if more than five ticks stale: at tick 20 a stamp of 14 is
		// removed, 15 kept.
		if (size > 1 && e.count < tick - 5) {
			removeEntry(e.level);

			return true;
		}
		return false;
	}

	public final synchronized void evictStale(int tick) {
		for (int i = table.length; i-- > 0; ) {
			for (LinkNode e = table[i]; e != null; e = e.next) {
				if (e.count < tick - 5) {
					removeEntry(e.level);
				}
			}
		}
	}

	static {
		MultiME.classLoaded("O000O0O");
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("O000O0O");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
