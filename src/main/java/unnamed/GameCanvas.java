/*
 * Runs the game loop on its own thread: each pass takes the keys and the tap that the event
 * callbacks collected under the canvas lock, hands them to Game.step, then repaints and sleeps for
 * the rest of an 80 ms tick. Painting draws the main screen, shaken while a quake is set, then
 * each layer from bottom to top, then the transition over everything. The drawing helpers give
 * screens framed panels, soft-key labels, arrows, icon-sheet cells and shadowed digits. Nothing
 * steps until start is called, and stop ends the loop at its next check.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The Canvas: the game loop thread, the keys and taps it collects for Game.step, the paint of
 * the main screen and its layers, and the drawing kit the screens share.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Target length of one pass in milliseconds; a pass that runs over still sleeps 5 ms.
     */
    public static final int TICK_MILLIS = 80;

    public final Transition transition = new Transition();
    /**
     * Key codes queued by keyPressed and drained by run once per tick; both sides lock this
     * canvas.
     */
    private final Vector keys = new Vector();
    /**
     * The latest tap not yet taken; a newer press replaces it.
     */
    private int[] tap;
    /**
     * Volatile, so a stop from another thread is seen by the loop.
     */
    private volatile boolean running;

    public GameCanvas() {
        setFullScreenMode(true);
    }

    public void start() {
        this.running = true;
        new Thread(this).start();
    }

    public void stop() {
        this.running = false;
    }

    public void run() {
        while (this.running) {
            long began = System.currentTimeMillis();
            int[] pressed;
            int[] tapped;
            // Copies and clears keys and tap under the callbacks' lock, so input arriving mid-tick
            // is neither lost nor handled twice.
            synchronized (this) {
                pressed = new int[this.keys.size()];
                for (int i = 0; i < pressed.length; i++) {
                    pressed[i] = ((Integer) this.keys.elementAt(i)).intValue();
                }
                this.keys.removeAllElements();
                tapped = this.tap;
                this.tap = null;
            }
            try {
                Game.step(pressed, tapped);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            repaint();
            // serviceRepaints blocks until paint has run, so the next step never overlaps the
            // frame being drawn.
            serviceRepaints();
            // Example: a 30 ms pass sleeps 50 ms; a 78 ms pass sleeps 5 ms rather than 2.
            long rest = TICK_MILLIS - (System.currentTimeMillis() - began);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected synchronized void keyPressed(int key) {
        this.keys.addElement(new Integer(key));
    }

    /** A held key repeats: the field keeps walking while it is held. */
    protected void keyRepeated(int key) {
        // keyRepeat stays true until keyReleased; each repeat is also queued like a fresh press.
        Game.keyRepeat = true;
        keyPressed(key);
    }

    protected void keyReleased(int key) {
        Game.keyRepeat = false;
    }

    protected synchronized void pointerPressed(int x, int y) {
        this.tap = new int[] {x, y};
        // Shared with Game: while the press is held, ticks with no new tap raise pressDuration and
        // send a null point to the top layer.
        Game.pendingPointer = this.tap;
        Game.pressDuration = 0;
    }

    protected synchronized void pointerReleased(int x, int y) {
        Game.pendingPointer = null;
        Game.pressDuration = 0;
    }

    protected void paint(Graphics g) {
        Game.screenGraphics = g;
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        g.setFont(Game.font);
        try {
            // Example: quakeX 3 offsets alternate frames by +3 and -3; shakeCount passes 12 on the
            // thirteenth shaken frame and ends the quake.
            if (Game.quakeX >= 0) {
                // a quake shakes the main screen back and forth for a few frames
                int sign = Game.shakeStep++ % 2 == 0 ? 1 : -1;
                g.translate(sign * Game.quakeX, sign * Game.quakeY);
                if (++Game.shakeCount > 12) {
                    Game.quakeX = -1;
                    Game.quakeY = -1;
                    Game.shakeCount = 0;
                }
            }
            if (Game.mainScreen != null) {
                Game.mainScreen.paint(g);
            } else {
                g.setColor(0);
                g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
            }
            Vector layers = Game.screenManager.layers;
            for (int i = 0; i < layers.size(); i++) {
                // Every layer starts from the full clip and no translation, so the quake offset
                // and a lower layer's clip do not carry over.
                g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                g.translate(-g.getTranslateX(), -g.getTranslateY());
                ((Renderable) layers.elementAt(i)).paint(g);
            }
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            this.transition.paint(g);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    // ---------------------------------------------------------------- drawing kit

    /** A framed panel. */
    public void drawFrame(Graphics g, int x, int y, int w, int h) {
        if (g == null) {
            return;
        }
        g.setColor(0x102040);
        g.fillRect(x, y, w, h);
        g.setColor(0xC0A060);
        // drawRect covers w+1 pixels, hence w-1; the inner border sits one pixel in.
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(0x605030);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    /** The soft-key labels in the bottom corners; the left one highlighted when pressed. */
    public void drawSoftKeys(Graphics g, String left, String right, boolean pressed) {
        g.setFont(Game.font);
        // Labels are anchored by their bottom edge 2 pixels above the screen's.
        int y = Game.screenHeight - 2;
        if (left != null) {
            drawSoftKey(g, 3, y, left, pressed ? 0xFFFF00 : 0xFFFFFF, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (right != null) {
            drawSoftKey(g, Game.screenWidth - 3, y, right, 0xFFFFFF, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /** A soft-key label; one with inline markup ({ok}, {del}) is drawn as a RichText line. */
    private static void drawSoftKey(Graphics g, int x, int y, String label, int color, int anchor) {
        if (label.indexOf('{') < 0) {
            Game.drawText(g, x, y, label, color, anchor);
            return;
        }
        RichText line = new RichText();
        // A width of 1000 keeps the label on one line.
        line.wrapText(label, 0, 1000, '0', '0');
        // RichText paints from its top-left corner, so a right-anchored label moves left by its
        // width and every label moves up by its height.
        line.paint(g, color, (anchor & Graphics.RIGHT) != 0 ? x - line.lineWidth : x, y - line.lineHeight, false);
        // Restores the full-screen clip once the line is painted.
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    }

    /** A small arrow: 0 left, 1 right, 2 up, 3 down. */
    public void drawArrow(Graphics g, int x, int y, int direction) {
        g.setColor(0xFFFFFF);
        switch (direction) {
        case 0:
            g.fillTriangle(x, y + 5, x + 6, y, x + 6, y + 10);
            break;
        case 1:
            g.fillTriangle(x + 6, y + 5, x, y, x, y + 10);
            break;
        case 2:
            g.fillTriangle(x - 5, y + 6, x + 5, y + 6, x, y);
            break;
        default:
            g.fillTriangle(x - 5, y, x + 5, y, x, y + 6);
            break;
        }
    }

    /** Icon n of the icon sheet ("icons", 16x16 cells), or a marker when the sheet is blank. */
    public void drawIcon(Graphics g, int x, int y, int n) {
        drawCell(g, "icons", x, y, n, 16);
    }

    public void drawItem(Graphics g, int x, int y, int n) {
        drawCell(g, "items", x, y, n, 16);
    }

    public void drawStatusIcon(Graphics g, int x, int y, int n) {
        drawCell(g, "status", x, y, n, 16);
    }

    private void drawCell(Graphics g, String sheet, int x, int y, int n, int size) {
        javax.microedition.lcdui.Image img = Game.loadImage(sheet);
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        // Only one cell shows through. Example: a 64-wide sheet gives 4 cells a row; n 6 is column
        // 2, row 1, so the sheet is drawn at x-32, y-16.
        g.setClip(x, y, size, size);
        // A sheet narrower than a cell would give 0 cells a row, so it gets the marker too.
        if (img == null || img.getWidth() < size) {
            g.setColor(0xFFD040);
            g.fillRect(x + 4, y + 4, size - 8, size - 8);
        } else {
            int perRow = img.getWidth() / size;
            g.drawImage(img, x - (n % perRow) * size, y - (n / perRow) * size, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(cx, cy, cw, ch);
    }

    public void drawDigit(Graphics g, int x, int y, int digit) {
        Game.drawText(g, x, y, String.valueOf(digit), 0xFFFFFF, Graphics.TOP | Graphics.LEFT);
    }

    /** A digit string centred on x; style 0 countdown, 1 heal, 2 damage; color -1 is the style's. */
    public void drawDigits(Graphics g, int x, int y, String text, int style, int color) {
        if (color == -1) {
            // Heal green, damage red, any other style white.
            color = style == 1 ? 0x40FF40 : style == 2 ? 0xFF4040 : 0xFFFFFF;
        }
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        Game.drawText(g, x + 1, y + 1, text, 0, Graphics.TOP | Graphics.HCENTER);
        Game.drawText(g, x, y, text, color, Graphics.TOP | Graphics.HCENTER);
    }
}
