/*
 * Holds no state or behaviour; both the static initializer and staticClinitSuperClone pass one tag
 * to MultiME.classLoaded.
 */
package unnamed;

import multime.MultiME;

public final class ClassLoadStub {
    static {
        MultiME.classLoaded("ey");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ey");
    }

    public static void staticSuperCleaningRoutine() {
    }


}
