/*
 * Reports its class as loaded to MultiME, from static initialization and on request.
 */
package unnamed;

import multime.MultiME;

public final class ModuleInitHelper {
   static {
      MultiME.classLoaded("bn");
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("bn");
   }

   public static void staticSuperCleaningRoutine() {
   }
}
