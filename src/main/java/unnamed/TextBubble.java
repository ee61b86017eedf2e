/*
 * Lays out a box of wrapped white text whose size and type come from inline options such as (t:),
 * (n:), (a:) and (w:). parseMarkup reads the options, trims the text to maxChars, and calls
 * wrapText. wrapText splits the text into RichText lines and sets height from them. paint fills
 * the box only on its own layer, then draws the lines and either an underline or an outline.
 * toString returns the text with control characters removed.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class TextBubble {
    public int width;
    public int height;
    private RichText[] lines;
    public char align;
    public boolean sticky;
    public int textType;
    public int maxChars;
    public String text;
    public int layer;

    public TextBubble() {
        maxChars = 32;
        width = Game.screenWidth;
        height = Game.fontHeight - 2;
        text = "";
        textType = 0;
    }

    public final void parseMarkup(String src, int start, int noutes_len, int layer) {
        this.layer = layer;
        // start++ skips one leading character. Each pass jumps past the next ')'. A missing ')'
        // makes start 0, which ends the loop.
        for (start++; start > 0 && start < noutes_len; start = src.indexOf(')', start) + 1) {
            if (src.startsWith("(t:", start)) {
                switch (src.charAt(start + 3)) {
                    case 'n':
                        textType = 2;
                        break;
                    case 'p':
                        textType = 3;
                        break;
                    case 's':
                        textType = 0;
                        sticky = true;
                        break;
                    default:
                        textType = 0;
                }
            } else if (src.startsWith("(n:", start)) {
                int end = 0;
                if ((end = src.indexOf(')', start)) > 0 && end < noutes_len) {
                    // maxChars also limits width. With fontWidth 12 and (n:10), a wider box
                    // shrinks to 62.
                    maxChars = Integer.parseInt(src.substring(start + 3, end));
                }

                if (width > Game.fontWidth * this.maxChars / 2) {
                    width = Game.fontWidth * this.maxChars / 2 + 2;
                }
            } else if (src.startsWith("(a:", start)) {
                align = src.charAt(start + 3);
            } else {
                // The first part that is not an option becomes the text, up to noutes_len, and
                // parsing stops there.
                if (!src.startsWith("(w:", start)) {
                    text = src.substring(start, noutes_len);
                    break;
                }

                int value = 0;
                int end = 0;
                String s = null;
                // If the ')' is missing or lies past noutes_len, value stays 0 and the width
                // becomes 0.
                if ((end = src.indexOf(')', start)) > 0 && end < noutes_len) {
                    s = src.substring(start + 3, end);
                    value = Integer.parseInt(s);
                }

                // Options apply in order, so a (w:) after (n:) overrides the width that (n:) set.
                width = value > Game.screenWidth ? Game.screenWidth : value;
            }
        }

        // The text starts as "" and not null, so wrapText runs even when no text part was found.
        if (this.text != null) {
            if (this.text.length() > this.maxChars) {
                this.text = this.text.substring(0, this.maxChars);
            }

            this.wrapText(this.text);
        }

    }

    public final void wrapText(String noutes) {
        text = noutes;
        // Only the wrapped copy is shortened, to 196 characters plus "...". The text field keeps
        // the full string.
        if (noutes.length() >= 200) {
            noutes = noutes.substring(0, 196) + "...";
        }
        int offset = 0;
        height = 0;
        Vector vector = new Vector();
        while (offset < noutes.length()) {
            RichText richText;
            // RichText.wrapText returns the offset where the next line starts. Lines wrap at
            // width-2 to match the 2-pixel inset in paint.
            offset = (richText = new RichText()).wrapText(noutes, offset, width - 2, '9', '9');
            height += richText.lineHeight;
            vector.addElement(richText);
        }

        // Empty text gives height fontHeight-2, the same as a new bubble. Two 16-pixel lines give
        // 30.
        if (height == 0) {
            height = Game.fontHeight;
        }
        height -= 2;

        lines = new RichText[vector.size()];
        vector.copyInto(lines);
    }

    public final void paint(Graphics g, int x, int y, int layer, boolean drawFrame) {
        // The box is filled only when drawn on its own layer. The lines and border are drawn on
        // every layer.
        if (this.layer == layer) {
            g.setClip(x, y, width, height);
            g.setColor(3199231);
            g.fillRect(x, y, width, height);
        }
        if (lines != null) {
            int ny = y;
            for (int i = 0; i < lines.length; i++) {
                lines[i].paint(g, 16777215, x + 2, ny, false);
                ny += lines[i].lineHeight;
            }
        }
        // The clip is set again here because the fill above may have been skipped.
        g.setClip(x, y, width, height);
        g.setColor(16777215);
        if (drawFrame) {
            g.drawLine(x, (y + height) - 1, x + width, (y + height) - 1);
        } else {
            g.drawRect(x, y, width - 1, height - 1);
        }
    }

    public final String toString() {
        StringBuffer stringbuffer = new StringBuffer("\35");
        if (this.text != null) {
            stringbuffer.append(this.text);
        }
        // The leading character is itself below a space, so it is removed along with the rest. i--
        // keeps the scan on the character that moved into the freed slot.
        for (int i = 0; i < stringbuffer.length(); i++) {
            if (stringbuffer.charAt(i) < ' ') {
                stringbuffer.deleteCharAt(i);
                i--;
            }
        }
        return stringbuffer.toString();
    }
    static {
        MultiME.classLoaded("cz");
    }
    public static void staticClinitSuperClone(){
        MultiME.classLoaded("cz");
    }
    public static void staticSuperCleaningRoutine(){
    }
}
