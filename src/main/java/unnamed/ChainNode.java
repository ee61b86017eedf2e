/*
 * A mutable record of two ints, two Object slots and a next link. It has no behaviour beyond
 * reporting its class load.
 */
package unnamed;

import multime.MultiME;

public final class ChainNode { public int depth; public int count; public ChainNode next; public Object tag; public Object payload; static { MultiME.classLoaded("dr"); } public static void staticClinitSuperClone() { MultiME.classLoaded("dr"); } public static void staticSuperCleaningRoutine() { } }
