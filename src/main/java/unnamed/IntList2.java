/*
 * Growable int list backed by an array. Each method that reads or changes the array is
 * synchronized on the instance, so one call finishes before another starts. The array grows by a
 * fixed step equal to the starting capacity (16) instead of doubling. remove and contains find
 * values by a linear scan from the front, and the class reports its loading to MultiME.
 */
package unnamed;

import multime.MultiME;

public final class IntList2 {
    private int[] elements;
    public int size;
    private int growStep;

    public IntList2() {
        this(16);
    }

    private IntList2(int initialCapacity) {
        this.growStep = initialCapacity;
        this.elements = new int[initialCapacity];
    }

    public final synchronized void add(int value) {
        if (this.size >= this.elements.length) {
            int newCapacity;
            // Capacity grows by growStep each time it fills, e.g. 16, then 32, then 48.
            int[] newArray = new int[newCapacity = this.size + this.growStep];
            System.arraycopy(this.elements, 0, newArray, 0, this.size);
            this.elements = newArray;
        }
        this.elements[this.size] = value;
        ++this.size;
    }

    private synchronized int removeAt(int index) {
        int removed = this.elements[index];
        // Moves every later slot left by one to close the gap.
        for (int i = index; i < this.elements.length - 1; ++i) {
            this.elements[i] = this.elements[i + 1];
        }
        --this.size;
        return removed;
    }

    public final synchronized int remove(int value) {
        int index;
        if ((index = this.indexOfFrom(value, 0)) >= 0) {
            this.removeAt(index);
            // Removes only the first match and returns the index it had, or -1 if the value is
            // absent.
            return index;
        }
        return -1;
    }

    private synchronized int indexOfFrom(int target, int startIndex) {
        for (int i = startIndex; i < this.size; ++i) {
            if (target != this.elements[i]) continue;
            return i;
        }
        return -1;
    }

    public final boolean contains(int target) {
        return this.indexOfFrom(target, 0) >= 0;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("hq");
    }

    public static void staticSuperCleaningRoutine() {}

    static {
        MultiME.classLoaded("hq");
    }
}
