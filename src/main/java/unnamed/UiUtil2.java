/*
 * Holds a shared tokenizer and some box-drawing helpers. setSource stores the string, the read
 * position and the delimiter in static fields that nextToken and nextInt then advance, so
 * setSource must come first and only one tokenization can run at a time. split is a standalone
 * splitter that uses none of that state. drawRoundedBox and drawInsetBox stroke four edges, and
 * drawCornerImages stamps one corner image, mirrored, into the four corners through Nokia's
 * DirectGraphics.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/** 字符串解析与绘制工具 */
public final class UiUtil2 {

    static {
        MultiME.classLoaded("h");
    }

    public static String source;
    public static int position;
    public static String delimiter;

    public static void setSource(String source, int position, String delimiters) {
        UiUtil2.source = source;
        UiUtil2.position = position;
        UiUtil2.delimiter = delimiters;
    }

    /**
     * Any parse failure, including a null token at the end of input, gives 0, so a stored 0 cannot
     * be told apart from a missing value.
     */
    public static int nextInt() {
        try {
            return Integer.parseInt(nextToken());
        } catch (Exception e) {
            return 0;
        }
    }

    public static String nextToken() {
        // With source "3,,7" and delimiter ",", calls return "3", "", "7" and then null; a
        // trailing delimiter adds no final empty token.
        int index = source.indexOf(delimiter, position);
        String result = null;
        if (index == position) {
            result = "";
            position = index + 1;
        } else if (index > position) {
            result = source.substring(position, index);
            position = index + 1;
        } else if (position < source.length()) {
            result = source.substring(position);
            // Moving past the length makes later calls return null.
            position = source.length() + 1;
        }
        return result;
    }

    public static String[] split(String source, String delimiters) {
        String[] result;
        Vector tokens = new Vector();
        int len = 0;
        int off = 0;
        // Splits on the whole delimiter string and keeps empty pieces; e.g. "a::b::" on "::" gives
        // "a", "b" and "".
        for (int i = 0; (i = source.indexOf(delimiters, off)) != -1; off = i + delimiters.length()) {
            tokens.addElement(source.substring(off, i));
        }
        tokens.addElement(source.substring(off));
        len = tokens.size();

        if (len > 0) {
            result = new String[len];
            tokens.copyInto(result);
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Draws only the four straight edges, leaving r pixels open at each end of the top and bottom
     * edges and b pixels at each end of the sides.
     */
    public static void drawRoundedBox(Graphics g, int x, int y, int w, int h, int r, int b) {
        g.drawLine(x + r, y, x + w - r, y);
        g.drawLine(x + r, y + h, x + w - r, y + h);
        g.drawLine(x, y + b, x, y + h - b);
        g.drawLine(x + w, y + b, x + w, y + h - b);

    }

    public static void drawInsetBox(Graphics g, int x, int y, int w, int h, int r, int b) {
        g.drawLine(x + r, y, x + w - r, y);
        g.drawLine(x + r, y + h, x + w - r, y + h);
        // Same top and bottom edges as drawRoundedBox, but the sides are set 4 pixels inside the
        // box.
        g.drawLine(x + 4, y + b, x + 4, y + h - b);
        g.drawLine(x + w - 4, y + b, x + w - 4, y + h - b);
    }

    public static void drawCornerImages(Graphics g, Image src, int x, int y, int w, int h) {
        // Anchor 0 means top-left in MIDP; each other copy is anchored at its own corner, so all
        // four copies lie inside the w by h box.
        g.drawImage(src, x, y, 0);
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.drawImage(src, x + w, y, Graphics.TOP | Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL);
        dg.drawImage(src, x, y + h, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
        dg.drawImage(src, x + w, y + h, Graphics.BOTTOM | Graphics.RIGHT,
            DirectGraphics.ROTATE_180);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("h");
    }

    /**
     * Clears the shared tokenizer state, so setSource must be called again before nextToken.
     */
    public static void staticSuperCleaningRoutine() {
        source = null;
        delimiter = null;
        position = 0;
    }
}
