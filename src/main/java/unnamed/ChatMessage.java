package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One message of ChannelMenu's chat list: its wrapped lines, drawn one under the other. tag holds
 * the goods id, the sender and the goods name, separated by ESC.
 */
public final class ChatMessage {
    public String tag;
    /** The sum of the line heights. */
    public int height;
    private int pen;
    private int bottom;
    private Vector lines = new Vector();

    /**
     * color is the colour code the lines are drawn in until their own codes change it ('9' is
     * white); no line is drawn that would reach below bottom.
     */
    public ChatMessage(int color, int bottom) {
        // color is a digit character; subtracting '0' gives the index into RichText.colors, so '9'
        // picks entry 9.
        this.pen = RichText.colors[color - '0'];
        this.bottom = bottom;
    }

    public final void addLine(RichText line) {
        this.lines.addElement(line);
        // height only grows, because lines are only ever added, so it always equals the sum of
        // every added line.
        this.height += line.lineHeight;
    }

    public final void paint(Graphics g, int x, int y) {
        for (int i = 0; i < this.lines.size(); i++) {
            RichText line = (RichText) this.lines.elementAt(i);
            // Lines are drawn top down, so the first line that would cross bottom ends the paint.
            // Later lines are never drawn, even shorter ones that would fit.
            if (y + line.lineHeight > this.bottom) {
                return;
            }
            line.paint(g, this.pen, x, y, false);
            y += line.lineHeight;
        }
    }
}
