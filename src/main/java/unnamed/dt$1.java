/*
 * An empty class whose only effect is reporting its load under the tag cw.
 */
package unnamed;

import multime.MultiME;

public final class dt$1 { static { MultiME.classLoaded("cw"); } public static void staticClinitSuperClone() { MultiME.classLoaded("cw"); } public static void staticSuperCleaningRoutine() { } }
