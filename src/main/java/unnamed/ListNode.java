/*
 * Mutable linked-list node carrying two tile coordinates, two untyped payload slots and a next
 * link; static hooks call MultiME.classLoaded.
 */
package unnamed;

import multime.MultiME;

public final class ListNode
{
	public int tileX;
	public int tileY;
	public Object data;
	public Object extra;
	public ListNode next;
	static
	{
		MultiME.classLoaded("bp");
	}

	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("bp");
	}

	public static void staticSuperCleaningRoutine()
	{
	}
}
