/*
 * Builds a focusable text box from a slice of markup. parseMarkup reads "(t:", "(n:", "(a:" and
 * "(w:" directives until the first other segment, which becomes the text, then layout wraps that
 * text into TextLine rows and sums their heights into the box height. paint highlights the box
 * when its tag matches the focused index, draws the rows, then outlines or underlines the box.
 * toString returns the text with every char below 32 removed, including the leading one it starts
 * with, so a null text gives an empty string.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/** 块文本控件 */
public final class RichTextLabel {

    static {
        MultiME.classLoaded("hd");
    }

    public int maxLength = 32;
    public int tag;
    public int fontStyle;
    public char alignChar;
    private TextLine[] lines;
    public int width;
    public String text;
    public int height;
    public boolean special;

    public RichTextLabel() {
        width = Game2.screenWidth;
        // The 2 taken off here matches the 2 that layout subtracts from the summed line height.
        height = Game2.lineHeight - 2;
        text = "";
        fontStyle = 0;
    }

    // 构造文本块
    public void parseMarkup(String markupTemplate, int begin, int end, int index) {
        // paint compares this tag with the focused index to decide whether to highlight.
        tag = index;
        // Scanning starts one past begin, and each pass jumps to the char after the next ')'; if
        // none is found indexOf gives -1, i becomes 0 and the loop stops, as it does on reaching
        // end.
        for (int i = begin + 1; i > 0 && i < end; i = markupTemplate.indexOf(')', i) + 1) { // 找到下一个 ')'
            // The char after "(t:" picks the style: 's' sets special with style 0, 'n' gives 2,
            // 'p' gives 3, anything else 0.
            if (markupTemplate.startsWith("(t:", i)) { // 修改文本字体
                switch (markupTemplate.charAt(i + 3)) {
                    case 's':
                        special = true;
                        fontStyle = 0;
                        break;
                    case 'n':
                        fontStyle = 2;
                        break;
                    case 'p':
                        fontStyle = 3;
                        break;
                    default:
                        fontStyle = 0;
                        break;
                }
            } else if (markupTemplate.startsWith("(n:", i)) { // 修改最大显示文本长度
                int j = markupTemplate.indexOf(')', i);
                if (j > 0 && j < end) {
                    // Only digits closed by a ')' before end are read; non-numeric content makes
                    // parseInt throw NumberFormatException.
                    maxLength = Integer.parseInt(markupTemplate.substring(i + 3, j));
                }
                // Width only shrinks here, to half a char width per allowed char plus 2; e.g.
                // charWidth 12 and maxLength 10 cap it at 62.
                if (width > (Game2.charWidth * maxLength) / 2) {
                    width = ((Game2.charWidth * maxLength) / 2 + 2);
                }
            } else if (markupTemplate.startsWith("(a:", i)) { // 对齐方式
                alignChar = markupTemplate.charAt(i + 3);
            } else if (markupTemplate.startsWith("(w:", i)) { // 修改宽度
                int j = 0;
                int k = markupTemplate.indexOf(')', i);
                if (k > 0 && k < end) {
                    j = Integer.parseInt(markupTemplate.substring(i + 3, k));
                }
                // Width is clamped to the screen; without a ')' before end it becomes 0.
                width = j > Game2.screenWidth ? Game2.screenWidth : j;
            } else { // 文本字符串
                // The text runs from this segment to end and ends the scan, so directives must
                // come before it.
                text = markupTemplate.substring(i, end);
                break;
            }
        }

        // 解析文本后续处理
        if (text != null) {
            if (text.length() > maxLength) { // 根据最大文本长度, 裁剪可显示出来的文本
                text = text.substring(0, maxLength);
            }

            // 布局文本
            layout(text);
        }
    }

    // 布局文本
    public void layout(String source) {
        // text keeps the full source, while the rows are built from the copy, which may be cut.
        text = source;
        if (source.length() >= 200) { // 文本字符串过长时  裁剪字符串
            // Sources of 200 chars or more keep their first 196 chars plus "...", so at most 199
            // chars are laid out.
            source = source.substring(0, 196) + "...";
        }

        int j = 0;
        TextLine l;
        Vector vt = new Vector();
        for (height = 0; j < source.length(); height += l.height) {
            l = new TextLine();
            // 对 source 按照字体大小进行布局
            j = l.wrap(source, j, width - 2, '9', '9');
            vt.addElement(l);
        }

        // 设置块的高度
        if (height == 0) {
            // Empty text gives no rows, so the box still gets one line of height.
            height = Game2.lineHeight;
        }
        height -= 2;

        lines = new TextLine[vt.size()];
        vt.copyInto(lines);
    }

    // 绘画
    public void paint(Graphics g, int x, int y, int index, boolean drawPlaceholder) {
        if (tag == index) {
            // The clip is set first so the focus fill covers only the box.
            g.setClip(x, y, width, height);
            g.setColor(0x30D0FF); // 焦点颜色
            g.fillRect(x, y, width, height);
        }

        if (lines != null) {
            int i = y;
            for (int j = 0; j < lines.length; j++) { // 逐行绘制
                // Rows are drawn in white, 2 pixels in from the left, each below the previous by
                // its own height.
                lines[j].draw(g, 0xFFFFFF, x + 2, i, false);
                i += lines[j].height;
            }
        }

        // The clip is reset to the box before the border, because the rows may have changed the
        // clip.
        g.setClip(x, y, width, height);
        g.setColor(0xFFFFFF);
        // A placeholder box gets only a bottom underline; otherwise the outline is drawn one pixel
        // smaller so it stays inside the clip.
        if (drawPlaceholder) { // 绘制文本框占位
            g.drawLine(x, y + height - 1, x + width, y + height - 1);
        } else {
            g.drawRect(x, y, width - 1, height - 1);
        }
    }

    // 对文本进行格式化
    public String toString() {
        StringBuffer sb = new StringBuffer("\u001d");

        if (text != null) {
            sb.append(text);
        }
        for (int i = 0; i < sb.length(); i++) { // 删除所有小于 32 的 char
            if (sb.charAt(i) < 32) {
                sb.deleteCharAt(i);
                i--;
            }
        }
        return sb.toString();
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("hd");
    }

    public static void staticSuperCleaningRoutine() {}
}
