/*
 * Chainable entry holding two size hints, a depth and a payload, linked through next; class
 * loading reports "ic" to MultiME.classLoaded.
 */
package unnamed;

import multime.MultiME;

public final class HashEntry2
{
  public int widthHint;
  public int heightHint;
  public int depth;
  public Object payload;
  public HashEntry2 next;

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("ic");
  }

  public static void staticSuperCleaningRoutine() {}

  static
  {
    MultiME.classLoaded("ic");
  }
}
