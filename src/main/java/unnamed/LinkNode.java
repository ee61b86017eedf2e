/*
 * A linked-list node holding an index, count, level and arbitrary data, chained through next, with
 * no behaviour of its own.
 */
package unnamed;

import multime.MultiME;

public final class LinkNode
{
  static
  {
    MultiME.classLoaded("OOO00");
  }
  public int index;
  public int count;
  public int level;
  public Object data;
  public LinkNode next;

  public static void staticSuperCleaningRoutine()
  {
  }

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("OOO00");
  }
}
