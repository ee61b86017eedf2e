/*
 * Holds a row, column, cost and Object payload, with a next reference that chains entries into a
 * singly linked list.
 */
package unnamed;

import multime.MultiME;

public final class HashEntry {
	public int row;
	public int col;
	public int cost;
	public Object payload;
	public HashEntry next;
	
	static{
		MultiME.classLoaded("bw");
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bw");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
