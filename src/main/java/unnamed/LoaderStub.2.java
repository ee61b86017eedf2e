/*
 * Only reports itself through MultiME.classLoaded, when the class initializes and on each
 * staticClinitSuperClone call.
 */
package unnamed;

import multime.MultiME;

public final class LoaderStub {
    static {
        MultiME.classLoaded("dp");
    }
    public static void staticClinitSuperClone(){
        MultiME.classLoaded("dp");
    }
    public static void staticSuperCleaningRoutine(){
    }
}
