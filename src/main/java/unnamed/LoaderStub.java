/*
 * Only passes its tag to MultiME.classLoaded, both on class load and from staticClinitSuperClone.
 */
package unnamed;

import multime.MultiME;

public final class LoaderStub {
  static {
    MultiME.classLoaded("u");
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("u");
  }

  public static void staticSuperCleaningRoutine() {}
}
