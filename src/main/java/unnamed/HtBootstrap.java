/*
 * Reports class "ht" as loaded to MultiME at class initialization and again on each
 * staticClinitSuperClone call.
 */
package unnamed;

import multime.MultiME;

public final class HtBootstrap {

    static {
        MultiME.classLoaded("ht");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ht");
    }

    public static void staticSuperCleaningRoutine() {}
}
