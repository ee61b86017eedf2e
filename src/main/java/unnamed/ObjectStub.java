/*
 * Stateless class whose equals returns false for every argument, including itself, plus the usual
 * MultiME load hooks.
 */
package unnamed;

import multime.MultiME;

public final class ObjectStub {
    static {
        MultiME.classLoaded("fx");
    }

    public final boolean equals(Object other) {
        return false;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("fx");
    }

    public static void staticSuperCleaningRoutine() {
    }


}
