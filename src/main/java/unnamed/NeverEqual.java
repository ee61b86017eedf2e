/*
 * equals returns false even for the same instance, so no instance ever compares equal.
 */
package unnamed;

import multime.MultiME;

public final class NeverEqual{
	static {
		MultiME.classLoaded("dv");
	}
	public final boolean equals(Object other) {
		return false;
	}
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("dv");
	}
	public static void staticSuperCleaningRoutine() {
	}
}
