/*
 * Draws a three-row list that scrolls itself one entry per frame, slows down, stops on the last
 * rows, and then waits for a key or 100 idle frames before removing itself from the overlay list.
 * The scrolling state in topIndex, itemOffset and maxOffset is advanced inside paint, so the speed
 * follows the frame rate. Items must be RichText2 objects, and title must be set before the first
 * paint.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class ContinueScreen implements InputListener2 {
    public RichText2 title;
    public Vector items;
    public String imagePath;
    /**
     * Grows by one after each slow step, so each step waits one frame longer than the step before.
     */
    public int maxOffset;
    /**
     * Index of the middle visible row; rows topIndex-1 to topIndex+1 are drawn, so items needs at
     * least three entries.
     */
    public int topIndex;
    public int itemOffset;
    public short keyCode;
    public Animation keyHint;
    public int idleTicks;

    static { MultiME.classLoaded("fc"); }

    public ContinueScreen() {
        this.items = new Vector();
        this.itemOffset = 0;
        this.maxOffset = 1;
        this.topIndex = 1;
        this.keyCode = -1;
        this.idleTicks = 0;
    }

    public final int handleKey(int key) {
        // Dismisses only once scrolling has stopped on the last rows; -1000 counts as no key, and
        // -1000 is returned in every case.
        if (this.topIndex >= this.items.size() - 2 && key != -1000) {
            Game.overlayHost.overlays.removeElement(this);
            Game.notifyEvent("lucky over");
        }
        return -1000;
    }

    public final int[] getKeys(int[] keys) { return null; }

    public final byte getState(Vector arr) { return (byte) 0; }

    public final void paint(Graphics g) {
        if (this.topIndex >= this.items.size() - 2) {
            this.idleTicks++;
            // After 100 frames at rest, the screen dismisses itself as if a key had been pressed.
            if (this.idleTicks >= 100) {
                this.handleKey(100);
            }
        }
        if (this.imagePath != null) {
            Game.drawImage(g, this.imagePath, 0, 0, Game.screenWidth, Game.screenHeight);
        }
        // Centres a block about 150 pixels tall: a 29-pixel title, a 1-pixel gap, the 100-pixel
        // body, then the button.
        int baseY = (Game.screenHeight - 150) / 2;
        int boxH = 29;
        Game.painter.drawPanel(g, 5, baseY, Game.screenWidth - 10, boxH);
        this.title.maxWidth = Game.screenWidth - 10;
        this.title.drawText(g, 16777215, (Game.screenWidth / 2) - (this.title.lineWidth / 2),
                baseY + ((boxH - this.title.lineHeight) / 2), true);
        baseY += boxH + 1;
        int bodyH = 100;
        Game.painter.drawPanel(g, 5, baseY, Game.screenWidth - 10, bodyH);
        g.setColor(11112142);
        int rowH = 30;
        // Highlights the middle row of the three 30-pixel rows.
        g.fillRect(10, baseY + rowH, Game.screenWidth - 21, rowH);

        for (int i = 0; i < 3; i++) {
            RichText2 item = (RichText2) this.items.elementAt((this.topIndex - 1) + i);
            item.drawText(g, 0, (Game.screenWidth / 2) - (item.lineWidth / 2), baseY + (i * rowH), false);
        }

        boolean canPage = this.topIndex < this.items.size() - 2;
        if (canPage) {
            // Fast phase: one step per frame until four entries before the stop. Slow phase,
            // starting with itemOffset 0 and maxOffset 1: frame 1 sets itemOffset to 1, frame 2
            // steps and sets maxOffset to 2, and later steps come every 3, 4, ... frames.
            if (this.topIndex < this.items.size() - 6) {
                this.topIndex++;
            } else if (this.itemOffset < this.maxOffset) {
                this.itemOffset++;
            } else {
                this.maxOffset++;
                this.itemOffset = 0;
                this.topIndex++;
            }
        } else {
            int btnY = baseY + bodyH;
            Game.painter.drawPanel(g, 5, btnY, Game.screenWidth - 10, Game.fontHeight + 6);
            g.setColor(9979957);
            g.fillRect(10, btnY + 3, Game.screenWidth - 20, Game.fontHeight);
            g.setColor(16777215);
            g.drawString("\u63095\u952e\u7ee7\u7eed", Game.screenWidth / 2, btnY + 3, 17);
            // The hint key is read from the "button" setting at the current itemOffset; a missing
            // entry or -1 falls back to 13.
            if (Game.settings.lookup("button", this.itemOffset) == null) {
                this.keyCode = 13;
            } else {
                this.keyCode = Short.parseShort((String) Game.settings.lookup("button", this.itemOffset));
            }
            if (this.keyCode == -1) {
                this.keyCode = 13;
            }
            // The hint is loaded on the first stopped frame and is drawn only from the next frame
            // on.
            if (this.keyHint == null) {
                this.keyHint = AnimationLoader.load(this.keyCode);
            } else {
                this.keyHint.drawAt(g, null, Game.screenWidth - 33, btnY + 23, 0, Game.frameCounter);
            }
        }
    }

    public static void staticClinitSuperClone() { MultiME.classLoaded("fc"); }
    public static void staticSuperCleaningRoutine() {}
}
