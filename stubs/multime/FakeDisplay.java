/*
 * Stand-in for the MultiME runtime's per-MIDlet display, which no registry serves.
 * It hands on to MIDP's Display of the MIDlet it was made for.
 */
package multime;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class FakeDisplay {
    private final Display display;

    public FakeDisplay(MIDlet midlet) {
        this.display = Display.getDisplay(midlet);
    }

    public void setCurrent(Displayable d) {
        display.setCurrent(d);
    }
}
