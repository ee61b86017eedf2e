/*
 * Reports this class's load to MultiME when initialised and again on request; its cleanup routine
 * does nothing.
 */
package unnamed;

import multime.MultiME;

public final class ClassLoadStub {
    static { MultiME.classLoaded("fr"); }
    public static void staticClinitSuperClone() { MultiME.classLoaded("fr"); }
    public static void staticSuperCleaningRoutine() {}
}
