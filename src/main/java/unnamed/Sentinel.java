/*
 * Passes its tag to MultiME.classLoaded on load, and its equals returns false for every argument,
 * even the same instance.
 */
package unnamed;

import multime.MultiME;

public final class Sentinel {
  static {
    MultiME.classLoaded("bt");
  }

  public final boolean equals(Object o) {
    return false;
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("bt");
  }

  public static void staticSuperCleaningRoutine() {}
}
