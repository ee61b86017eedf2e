package unnamed;

import multime.MultiME;

public final class IntList {

    private int[] items;
    public int size;
    private int growStep;

    static {
        MultiME.classLoaded("dm");
    }

/**
 * Create an empty list with the default growth step.
 */
    public IntList() {
        this(16);
    }

/**
 * Create an empty list that grows by the given step.
 */
    private IntList(int size) {
        this.growStep = size;
        // The backing array starts at the growth step, which here is always 16.
        this.items = new int[size];
    }

/**
 * Append an integer, growing the array when it is full.
 */
    public final synchronized void add(int val) {
        if (this.size >= this.items.length) {
            // Growth is linear: each full array gets growStep more slots, for example 16, then 32,
            // then 48.
            int[] newArr = new int[this.size + this.growStep];
            System.arraycopy(this.items, 0, newArr, 0, this.size);
            this.items = newArr;
        }
        this.items[this.size] = val;
        this.size++;
    }

/**
 * Remove the integer at the given index.
 */
    private synchronized int removeAt(int index) {
        int val = this.items[index];
        int i = index;
        // The shift runs to the end of the array, not just to size, so stale values past size move
        // down too.
        while (i < this.items.length - 1) {
            this.items[i] = this.items[i + 1];
            i++;
        }
        this.size--;
        return val;
    }

/**
 * Remove a matching integer and return its index.
 */
    public final synchronized int remove(int val) {
		int index;
        // Only the first match is removed; the return value is its former index, or -1 if the
        // value is absent.
        if ((index = this.indexOf(val, 0)) >= 0) {
            this.removeAt(index);
            return index;
        }
        return -1;
    }

/**
 * Find the first index of an integer value.
 */
    private synchronized int indexOf(int val, int from) {
        int i = from;
        while (i < this.size) {
            if (val == this.items[i]) {
                return i;
            }
            i++;
        }
        return -1;
    }

/**
 * Check whether an integer value exists in the list.
 */
    public final boolean contains(int val) {
        if (this.indexOf(val, 0) >= 0) {
            return true;
        }
        return false;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("dm");
    }

    public static void staticSuperCleaningRoutine() {}
}
