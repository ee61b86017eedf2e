/*
 * A help layer that lists the keys: constructing it adds it to the screen manager's layers, where
 * it takes input first and swallows it, and the first real key or tap removes it again.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The help page of the login menu: a layer that lists the keys. Any key or tap closes it.
 */
public final class HelpScreen implements Renderable {
    private static final String[] LINES = {
        "\u6309\u952e\u8bf4\u660e",
        "2 4 6 8\uff1a\u79fb\u52a8\u3001\u9009\u62e9",
        "5\uff1a\u786e\u5b9a\u3001\u5bf9\u8bdd",
        "1 3 7 9 0\uff1a\u5feb\u6377\u952e",
        "\u5de6\u8f6f\u952e\uff1a\u83dc\u5355",
        "\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de"
    };

    public HelpScreen() {
        Game.screenManager.layers.addElement(this);
    }

    public final int handleKey(int key) {
        // -1000 is the per-tick poll, so it must not close the box; every key is consumed so lower
        // layers see none.
        if (key != -1000) {
            Game.screenManager.layers.removeElement(this);
        }
        return -1000;
    }

    public final int[] handlePointer(int[] point) {
        // A null point is the held-press poll, not a tap; returning null marks the tap as taken.
        if (point != null) {
            Game.screenManager.layers.removeElement(this);
        }
        return null;
    }

    public final void paint(Graphics g) {
        // The box is one font row per line plus 5 pixels above and below, centred vertically; with
        // 6 lines, a 12-pixel font and a 320-pixel screen that is 82 high from top 119.
        int height = LINES.length * Game.fontHeight + 10;
        int top = (Game.screenHeight - height) / 2;
        Game.canvas.drawFrame(g, 10, top, Game.screenWidth - 20, height);
        for (int i = 0; i < LINES.length; i++) {
            Game.drawText(g, LINES[i], 20, top + 5 + i * Game.fontHeight, Graphics.TOP | Graphics.LEFT);
        }
        Game.canvas.drawSoftKeys(g, null, "\u8fd4\u56de", false);
    }

    /**
     * It takes no messages, so the queue passes through untouched.
     */
    public final byte runCommands(Vector messages) {
        return 0;
    }
}
