/*
 * Stand-in for the MultiME runtime (the host that ran several MIDlets in one phone and that
 * these classes were patched for), which no registry serves. Only the members the game calls;
 * record stores hand on to MIDP's RecordStore.
 */
package multime;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class MultiME {
    /** The runtime was told when a class loaded; a single MIDlet has nothing to do with it. */
    public static void classLoaded(String key) {
    }

    public static RecordStore openRecordStore(String name, boolean create, String owner) throws RecordStoreException {
        return RecordStore.openRecordStore(name, create);
    }

    public static void deleteRecordStore(String name, String owner) throws RecordStoreException {
        RecordStore.deleteRecordStore(name);
    }

    /** The runtime never takes a command for itself here, so the listener handles it. */
    public static boolean previewCommandAction(CommandListener l, Command c, Displayable d) {
        return false;
    }
}
