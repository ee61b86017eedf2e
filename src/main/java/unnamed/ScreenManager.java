package unnamed;

import java.util.Vector;

/**
 * The UI manager: the layers on top of the main screen (popups, panels, the world map), the
 * popup tags that open them, and the field HUD's shared state.
 */
public final class ScreenManager {
    /** The layers, bottom first; the last one gets keys and taps first. */
    public Vector layers = new Vector();
    public int focusIndex;
    /** 2 while the private-message list is up, else 0. */
    public int mode;
    public boolean popupOpen;
    public boolean dialogOpen;
    public PopupBox mainPopup;
    public boolean autoPlay;
    /** The private-message handler; its unread count blinks the mail icon. */
    public em notice;
    public String[] partyNames;
    public int[][] partyStats;
    public Object selection;
    public String title;
    public MapView mapView;
    public String menuItems;
    /** The chat lines shown on the field. */
    public Vector lines = new Vector();
    public String emptyLine = "";
    public boolean chatVisible;

    /** Opens a menu layer from its markup and returns it. */
    public PopupBox openMenu(String markup, boolean onTop) {
        PopupBox box = new PopupBox(3);
        showContent(box, markup, onTop);
        return box;
    }

    /** Fills a popup with markup and puts it on top. */
    public void showContent(PopupBox box, String markup, boolean onTop) {
        box.lines.removeAllElements();
        box.appendText(markup == null ? "" : markup, 'l', Game.screenWidth - 20);
        if (!this.layers.contains(box)) {
            this.layers.addElement(box);
        }
        this.popupOpen = true;
    }

    /** Shows a popup line (a tag and its body); a line with no tag is a message box. */
    public void show(String markup) {
        if (!handle(markup)) {
            handle("<pmg>" + markup);
        }
    }

    /** Takes the popup tags; false for any other message. */
    public boolean handle(String message) {
        if (message.startsWith("<menu") || message.startsWith("<pmg") || message.startsWith("<qmsg")
                || message.startsWith("<smg")) {
            openMenu(message, true);
            return true;
        }
        return false;
    }
}
