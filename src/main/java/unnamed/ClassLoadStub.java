/*
 * Reports its own loading to MultiME, both from the static initializer and from
 * staticClinitSuperClone, and holds no state.
 */
package unnamed;

import multime.MultiME;

public final class ClassLoadStub {
   static {
      MultiME.classLoaded("OO0000O");
   }

   public static void staticSuperCleaningRoutine() {
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("OO0000O");
   }
}
