/*
 * Plain singly linked node holding integer index, level and count, an Object payload and a next
 * link, with no methods beyond the load hooks.
 */
package unnamed;

import multime.MultiME;

public final class LinkedNode {
    public int index;
    public int level;
    public int count;
    public Object data;
    public LinkedNode next;

    static {
        MultiME.classLoaded("ga");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ga");
    }

    public static void staticSuperCleaningRoutine() {
    }


}
