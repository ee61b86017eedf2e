/*
 * Holds a text box that is set up from a parenthesised tag string, wrapped into RichText2 lines,
 * and drawn with a border. parseMarkup reads style, length, alignment and width tags, then passes
 * the remaining text to setText. setText splits the text into lines at the width minus 2 and sums
 * their heights. paint draws those lines, with a filled highlight behind them when the owner id
 * matches. toString yields the text with control characters removed.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class RichText3 {
    /**
     * Lines from the last setText; while this is null, paint draws only the frame.
     */
    private RichText2[] lines;
    public String text;
    public int ownerId;
    public int width;
    public int height;
    public boolean scrollable;
    public char align;
    public int style;
    /**
     * Maximum number of characters kept from the markup text; it also narrows width in an (n:..)
     * tag.
     */
    public int fontSize;

    static { MultiME.classLoaded("fb"); }

    public RichText3() {
        this.fontSize = 32;
        this.width = Game.screenWidth;
        this.height = Game.fontHeight - 2;
        this.text = "";
        this.style = 0;
    }

    // Parses "(t:..)", "(n:..)", "(a:..)" and "(w:..)" tags; anything else is taken as the text
    public final void parseMarkup(String str, int start, int end, int owner) {
        this.ownerId = owner;
        // Skips the character at start, which is expected to be an opening delimiter; each pass
        // then jumps past the next ')'. If no ')' is found, indexOf gives -1, start becomes 0, and
        // the loop ends.
        start++;
        for (; start > 0 && start < end; start = str.indexOf(')', start) + 1) {
            if (str.startsWith("(t:", start)) {
                // 'n' sets style 2, 'p' sets style 3, 's' sets style 0 and turns on scrolling, and
                // any other letter sets style 0.
                switch (str.charAt(start + 3)) {
                    case 'n':
                        this.style = 2;
                        break;
                    case 'p':
                        this.style = 3;
                        break;
                    case 's':
                        this.style = 0;
                        this.scrollable = true;
                        break;
                    default:
                        this.style = 0;
                        break;
                }
            } else if (str.startsWith("(n:", start)) {
                int close;
                if ((close = str.indexOf(')', start)) > 0 && close < end) {
                    this.fontSize = Integer.parseInt(str.substring(start + 3, close));
                }
                // Example: with charWidth 6 and (n:10), the limit is 30, so a wider box becomes 32
                // pixels.
                if (this.width > Game.charWidth * this.fontSize / 2) {
                    this.width = (Game.charWidth * this.fontSize / 2) + 2;
                }
            } else if (str.startsWith("(a:", start)) {
                this.align = str.charAt(start + 3);
            } else if (str.startsWith("(w:", start)) {
                int newWidth = 0;
                int close;
                // If no ')' is found before end, the width becomes 0.
                if ((close = str.indexOf(')', start)) > 0 && close < end) {
                    newWidth = Integer.parseInt(str.substring(start + 3, close));
                }
                this.width = newWidth > Game.screenWidth ? Game.screenWidth : newWidth;
            } else {
                // The first untagged segment runs to end and stops parsing, so any tags after it
                // are kept as text.
                this.text = str.substring(start, end);
                break;
            }
        }
        if (this.text != null) {
            // The text is cut to fontSize characters, which is 32 by default.
            if (this.text.length() > this.fontSize) {
                this.text = this.text.substring(0, this.fontSize);
            }
            this.setText(this.text);
        }
    }

    public final void setText(String str) {
        this.text = str;
        // Strings of 200 or more characters are cut to 196 characters plus an ellipsis, 199 in
        // all, while the text field keeps the full string.
        if (str.length() >= 200) {
            str = new StringBuffer().append(str.substring(0, 196)).append("...").toString();
        }
        int i = 0;
        this.height = 0;
        Vector rt2s = new Vector();
        while (i < str.length()) {
            RichText2 elem = new RichText2();
            // layoutText returns the index after the line it placed; wrapping at width minus 2
            // matches the 2-pixel inset used in paint.
            i = elem.layoutText(str, i, this.width - 2, '9', '9');
            this.height += elem.lineHeight;
            rt2s.addElement(elem);
        }
        // Empty text still gets one font height; 2 pixels are then trimmed, as in the
        // constructor's default.
        if (this.height == 0) {
            this.height = Game.fontHeight;
        }
        this.height -= 2;
        this.lines = new RichText2[rt2s.size()];
        rt2s.copyInto(this.lines);
    }

    public final void paint(Graphics g, int x, int y, int owner, boolean bottomSplit) {
        // The highlight and clip are applied only for the matching owner; other boxes draw their
        // lines under the caller's clip.
        if (this.ownerId == owner) {
            g.setClip(x, y, this.width, this.height);
            g.setColor(3199231);
            g.fillRect(x, y, this.width, this.height);
        }
        if (this.lines != null) {
            int cy = y;
            for (int i = 0; i < this.lines.length; i++) {
                this.lines[i].drawText(g, 16777215, x + 2, cy, false);
                cy += this.lines[i].lineHeight;
            }
        }
        // With bottomSplit, only the bottom edge is drawn as a divider; otherwise a full rectangle
        // is drawn.
        g.setClip(x, y, this.width, this.height);
        g.setColor(16777215);
        if (bottomSplit) {
            g.drawLine(x, (y + this.height) - 1, x + this.width, (y + this.height) - 1);
        } else {
            g.drawRect(x, y, this.width - 1, this.height - 1);
        }
    }

    public final String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append('\u001d');
        if (this.text != null) {
            sb.append(this.text);
        }
        // Removes every character below a space, stepping back after each delete so that
        // neighbouring characters are also checked.
        for (int i = 0; i < sb.length(); i++) {
            if (sb.charAt(i) < ' ') {
                sb.deleteCharAt(i);
                i--;
            }
        }
        return sb.toString();
    }

    public static void staticClinitSuperClone() { MultiME.classLoaded("fb"); }
    public static void staticSuperCleaningRoutine() {}
}
