/*
 * A mutable record of three ints, an Object and a next link; its only behaviour is reporting its
 * class load.
 */
package unnamed;

import multime.MultiME;

public final class LruEntry {
	public int x;
	public LruEntry next;
	public Object data;
	public int y;
	public int code;
	static {
		MultiME.classLoaded("dy");
	}
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("dy");
	}
	public static void staticSuperCleaningRoutine() {
	}
}
