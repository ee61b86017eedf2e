/*
 * Plain linked-list node with a next link, two int fields and two object payloads; loading the
 * class reports itself to MultiME.
 */
package unnamed;

import multime.MultiME;

public final class ListNode2 {

    public ListNode2 next;
    public int slot;
    public int count;
    public Object value;
    public Object extra;

    static {
        MultiME.classLoaded("ft");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ft");
    }

    public static void staticSuperCleaningRoutine() {}
}
