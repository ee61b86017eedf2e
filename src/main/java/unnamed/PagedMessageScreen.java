/*
 * Form screen built from a markup string. parseContent reads header options in parentheses before
 * '>', then lays body text and bracketed input fields into lines that fit the screen width.
 * parseContent must run before paint or handleKey, since both read the lines it builds. The up and
 * down keys move a 1-based field selection that paint highlights and scrolls into view. Any other
 * key opens a TextBox for the selected field, and commandAction writes the edited text back. One
 * soft key submits the prefix plus every line's text, the other submits a cancel string. Some
 * fields add a command that shows a 3x3 emoticon picker over the canvas; its digit keys append
 * emoticon codes to the open TextBox.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

import multime.FakeDisplay;
import multime.MultiME;

public final class PagedMessageScreen implements Screen, CommandListener {
    /**
     * Picker captions, set by the static block and staticClinitSuperClone and set to null by
     * staticSuperCleaningRoutine.
     */
    private static String hintTop;
    private static String hintBottom;
    private FakeDisplay display;
    private TextLine2[] lines;
    private TextBox inputBox;
    private String prefix;
    private String[] options;
    private int scrollY;
    private int contentHeight;
    private boolean showLines;
    private char prevChar;
    /**
     * Finished lines collected while parsing; set to null once they are copied into lines.
     */
    private Vector lineBuffer;
    private TextLine2 currentLine;
    /**
     * Id of the selected field: field ids run 1..fieldCount in the order fields appear.
     */
    private int selectedIndex;
    private RichTextLabel currentField;
    private int selectedLine;
    private boolean scrollPending;
    private int fieldCount;
    private boolean editing;
    private int keyboardPage;

    public PagedMessageScreen(FakeDisplay display) {
        this.display = display;
        this.prevChar = '9';
        this.lineBuffer = new Vector();
        this.selectedIndex = 1;
    }

    @Override
    public final void parseContent(String content) {
        String prefixStr;
        int tagEnd = content.indexOf('>');
        // The header scan starts at index 5, so options in the first five characters are never
        // read. If there is no '>', tagEnd is -1 and the loop is skipped.
        int pos = 5;
        // header options such as (x:...), (c:...) and (line) come before '>'
        while (pos >= 0 && pos < tagEnd) {
            if (content.startsWith("(x:", pos)) {
                // Takes the text between "(x:" and the next ')', e.g. "(x:abc)" gives "abc".
                prefixStr = content.substring(pos + 3, content.indexOf(')', pos));
                this.prefix = prefixStr;
            } else if (content.startsWith("(c:", pos)) {
                prefixStr = content.substring(pos + 3, content.indexOf(')', pos));
                this.options = OptionParser.split(prefixStr);
            } else if (content.startsWith("(line", pos)) {
                this.showLines = true;
            }
            // Steps past the next ')'; if none remains the header scan ends.
            int close = content.indexOf(')', pos);
            pos = close < 0 ? -1 : close + 1;
        }
        // Used when no (c:...) header was given; paint reads options[1] and options[3] as the
        // soft-key labels.
        if (this.options == null) {
            this.options = OptionParser.split("[]{ok}确定|[]{del}返回");
        }
        // The body starts after '>'. With no '>' it starts at index 0.
        pos = tagEnd + 1;
        while (true) {
            int leftBracket = content.indexOf('[', pos);
            int rightBracket = content.indexOf(']', leftBracket + 1);
            // Stops when no '[' remains or no ']' follows it; the rest is laid out as plain text
            // after the loop.
            if (leftBracket < 0 || rightBracket <= leftBracket) {
                break;
            }
            if (leftBracket > 0) {
                this.layoutText(content.substring(pos, leftBracket));
                // '\u001a' marks a forced line break
                if (content.charAt(leftBracket - 1) == '\u001a' && this.currentLine != null) {
                    this.lineBuffer.addElement(this.currentLine);
                    this.currentLine = null;
                }
            }
            RichTextLabel field = new RichTextLabel();
            // The pre-increment numbers fields 1, 2, 3 in order, which is the range selectedIndex
            // moves through.
            field.parseMarkup(content, leftBracket, rightBracket, ++this.fieldCount);
            this.addToLine(field);
            if (rightBracket < content.length() - 3 && content.charAt(rightBracket + 1) == '\u001a' && this.currentLine != null) {
                this.lineBuffer.addElement(this.currentLine);
                this.currentLine = null;
                ++rightBracket;
            }
            pos = rightBracket + 1;
        }
        this.layoutText(content.substring(pos));
        if (this.currentLine != null) {
            this.lineBuffer.addElement(this.currentLine);
            this.currentLine = null;
        }
        // From here on, lines is the only layout state that painting and key handling use.
        this.lines = new TextLine2[this.lineBuffer.size()];
        this.lineBuffer.copyInto(this.lines);
        this.lineBuffer = null;
        this.currentLine = null;
    }

    @Override
    public final void paint(Graphics g) {
        Game2.canvas.fillBackground(g, 0, 0, Game2.screenWidth, Game2.screenHeight);
        if (this.editing) {
            int padX = 0;
            // Row height for the picker: the 100-pixel panel minus the two caption bars, split
            // three ways. For example, fontHeight 16 gives (100-32)/3 = 22.
            int gap = (100 - 2 * Game2.fontHeight) / 3;
            int panelX = (Game2.screenWidth - 100) / 2;
            int panelY = (Game2.screenHeight - 100) / 2;
            g.setClip(0, 0, Game2.screenWidth, Game2.screenHeight);
            g.setColor(0xFFFFFF);
            g.fillRect(panelX, panelY, 100, 100);
            g.setColor(0);
            g.drawRect(panelX, panelY, 99, 99);
            g.fillRect(panelX + 2, panelY + 2, 100 - 4, Game2.fontHeight);
            g.setColor(0xFFFFFF);
            // Anchor 17 is Graphics.HCENTER|TOP; 20 below is TOP|LEFT.
            g.drawString(hintTop, Game2.screenWidth / 2, panelY + 2, 17);
            g.setColor(0);
            g.fillRect(panelX + 2, panelY + (100 - Game2.fontHeight), 100 - 4, Game2.fontHeight);
            g.setColor(0xFFFFFF);
            g.drawString(hintBottom, Game2.screenWidth / 2 - 6, panelY + (100 - Game2.fontHeight), 17);
            int y = panelY + 4 + Game2.fontHeight;
            g.setColor(0);
            // 3x3 grid of emoticons selectable with keys 1-9
            for (int row = 0; row < 3; ++row) {
                int x = panelX + 2;
                for (int col = 0; col < 3; ++col) {
                    g.setClip(x, y, 33, gap);
                    g.drawString(String.valueOf(row * 3 + col + 1), x, y, 20);
                    x += 10;
                    Game2.canvas.drawEmoticon(g, x, y, (2 + this.keyboardPage) * 9 + row * 3 + col);
                    x += 23;
                }
                y += gap;
            }
            Game2.canvas.drawArrow(g, panelX + 2, panelY + 100 - 11, 0);
            Game2.canvas.drawArrow(g, panelX + 87, panelY + 100 - 11, 1);
            return;
        }
        if (this.lines != null) {
            int y = this.scrollY;
            for (int i = 0; i < this.lines.length; ++i) {
                // Draws only lines that overlap the screen above its bottom 22 pixels.
                if (y + this.lines[i].height > 0 && y < Game2.screenHeight - 22) {
                    this.lines[i].paint(g, 0, y, this.selectedIndex, this.showLines);
                }
                y += this.lines[i].height;
            }
            // After the loop, y is scrollY plus the total height, which is where the content ends
            // on screen. Down-scrolling checks this value, and it is only updated here.
            this.contentHeight = y;
        }
        if (this.scrollPending) {
            // Moves at most one 16-pixel step per frame, so the selected line slides into view
            // over several paints.
            this.adjustScroll();
        }
        if (this.scrollY < 0) {
            // frameCount % 6 moves the arrow up and down by 0..5 pixels.
            Game2.canvas.drawArrow(g, Game2.screenWidth - 20, Game2.frameCount % 6, 2);
        }
        if (this.contentHeight > Game2.screenHeight - 22) {
            Game2.canvas.drawArrow(g, Game2.screenWidth - 20, Game2.screenHeight - 22 - 20 + Game2.frameCount % 6, 3);
        }
        if (this.options != null) {
            Game2.canvas.drawSoftKeys(g, this.options[1], this.options[3], false);
        }
    }

    @Override
    public final int handleKey(int keyCode) {
        int action;
        // -1000 is returned unchanged, and every other path also returns -1000.
        if (keyCode == -1000) {
            return keyCode;
        }
        action = Game2.canvas.getGameAction(keyCode);
        if (this.editing) {
            // Keys '1'..'9' (codes 49..57) pick emoticonCodes[digit-1 + page*9]. For example, '3'
            // on page 1 gives index 11. The code is appended in braces only if the result fits the
            // box's max size. Either way the TextBox is shown again.
            if (keyCode >= 49 && keyCode <= 57) {
                String newText;
                if ((newText = this.inputBox.getString() + "{" + Game2.emoticonCodes[keyCode - 49 + this.keyboardPage * 9] + "}").length() <= this.inputBox.getMaxSize()) {
                    this.inputBox.setString(newText);
                }
                this.display.setCurrent(this.inputBox);
            } else if (keyCode != -6 && keyCode != -7) {
                // Canvas LEFT (2) or RIGHT (5) switches keyboardPage between 0 and 1.
                if (action == 2 || action == 5) {
                    this.keyboardPage = 1 - this.keyboardPage;
                }
            } else {
                this.display.setCurrent(this.inputBox);
            }
        } else if (action == 1) {
            if (this.scrollY < 0) {
                this.scrollY += 0x10;
            }
            if (this.selectedIndex > 1) {
                --this.selectedIndex;
                this.scrollPending = true;
            }
        } else if (action == 6) {
            if (this.contentHeight > Game2.screenHeight - 22) {
                this.scrollY -= 0x10;
            }
            if (this.selectedIndex < this.fieldCount) {
                ++this.selectedIndex;
                this.scrollPending = true;
            }
        } else if (keyCode == -6) {
            StringBuffer result = new StringBuffer();
            if (this.prefix != null) {
                result.append(this.prefix);
            }
            for (int i = 0; i < this.lines.length; ++i) {
                result.append(this.lines[i].toString());
            }
            Game2.submitResult(result.toString());
        } else if (keyCode == -7) {
            // StringBuffer.append(null) appends "null", so without a prefix the result is
            // "nullcancel".
            Game2.submitResult(new StringBuffer().append(this.prefix).append("cancel").toString());
        } else if ((this.currentField = this.findFieldById(this.selectedIndex)) != null) {
            String str = new StringBuffer().append("\u8f93\u5165\u6700\u591a").append(this.currentField.maxLength).append("\u5b57").toString();
            // The field's fontStyle value is passed as the TextBox input constraints.
            this.inputBox = new TextBox(str, this.currentField.text, this.currentField.maxLength, this.currentField.fontStyle);
            Command okCmd = new Command("\u786e\u5b9a", 1, 1);
            Command cancelCmd = new Command("\u8fd4\u56de", 2, 1);
            this.inputBox.addCommand(okCmd);
            this.inputBox.addCommand(cancelCmd);
            // Only special fields get the extra command that opens the emoticon picker.
            if (this.currentField.special) {
                Command emoticonCmd = new Command("\u8868\u60c5", 1, 1);
                this.inputBox.addCommand(emoticonCmd);
            }
            this.inputBox.setCommandListener(this);
            this.display.setCurrent(this.inputBox);
        }
        return -1000;
    }

    private void adjustScroll() {
        int i;
        int top = 0;
        int bottom = 0;
        int accum = 0;
        int controlIndex = 0;
        for (i = 0; i < this.lines.length; ++i) {
            if (controlIndex + this.lines[i].fieldCount >= this.selectedIndex) {
                top = this.scrollY + accum;
                bottom = this.scrollY + accum + this.lines[i].height;
                break;
            }
            accum += this.lines[i].height;
            controlIndex += this.lines[i].fieldCount;
        }
        // If no line matched, top and bottom stay 0 and the pending flag is cleared.
        if (top >= 0 && bottom < Game2.screenHeight - 22) {
            this.scrollPending = false;
        } else if (top < 0) {
            this.scrollY += 0x10;
        } else if (bottom > Game2.screenHeight - 22) {
            this.scrollY -= 0x10;
        }
        // Also clears the flag when bottom lands exactly on the limit, a case the first test
        // leaves out.
        if (top >= 0 && bottom <= Game2.screenHeight - 22) {
            this.scrollPending = false;
        }
    }

    private RichTextLabel findFieldById(int id) {
        for (int i = 0; i < this.lines.length; ++i) {
            for (int j = 0; j < this.lines[i].items.length; ++j) {
                RichTextLabel fieldObj;
                if (!(this.lines[i].items[j] instanceof RichTextLabel) || (fieldObj = (RichTextLabel)this.lines[i].items[j]).fieldId != id) continue;
                this.selectedLine = i;
                return fieldObj;
            }
        }
        return null;
    }

    private void layoutText(String text) {
        int start = 0;
        while (start < text.length()) {
            TextLine line = new TextLine();
            int currentWidth = this.currentLine == null ? 0 : this.currentLine.width;
            // too little room left on the current line: start a new one
            if (Game2.screenWidth - currentWidth < Game2.charWidth / 2 && this.currentLine != null) {
                this.lineBuffer.addElement(this.currentLine);
                this.currentLine = null;
                continue;
            }
            // layout returns the index where the next piece starts. TextLine.lastChar, read right
            // after, carries the last character into the next call.
            start = line.layout(text, start, Game2.screenWidth - currentWidth, this.prevChar, this.prevChar);
            this.prevChar = TextLine.lastChar;
            this.addToLine(line);
            if (start < text.length() - 1 && start > 0 && text.charAt(start - 1) == '\u001a') {
                this.lineBuffer.addElement(this.currentLine);
                this.currentLine = null;
            }
        }
    }

    /**
     * When there is no current line, the item goes onto a fresh line whatever its width. Each
     * recursive call below therefore finishes after one step.
     */
    private void addToLine(Object item) {
        int itemWidth;
        if (this.currentLine == null) {
            this.currentLine = new TextLine2();
            if (item instanceof RichTextLabel) {
                this.currentLine.addField((RichTextLabel)item);
            } else {
                this.currentLine.addText((TextLine)item);
            }
            return;
        }
        if (item instanceof RichTextLabel) {
            RichTextLabel labelObj = (RichTextLabel)item;
            // A field that would go past the screen width flushes the line and starts the next
            // one. Text below uses the same limit, written as <=.
            if (this.currentLine.width + labelObj.width > Game2.screenWidth) {
                this.lineBuffer.addElement(this.currentLine);
                this.currentLine = null;
                this.addToLine(item);
            } else {
                this.currentLine.addField(labelObj);
            }
        } else if (this.currentLine.width + (itemWidth = ((TextLine)item).width) <= Game2.screenWidth) {
            this.currentLine.addText((TextLine)item);
        } else {
            this.lineBuffer.addElement(this.currentLine);
            this.currentLine = null;
            this.addToLine(item);
        }
    }

    @Override
    public final byte getFlag(Vector selected) {
        return 0;
    }

    @Override
    public final int[] mapIndices(int[] selectedIndices) {
        return null;
    }

    @Override
    public final void commandAction(Command cmd, Displayable displayable) {
        // MultiME may handle the command first, in which case nothing else runs.
        if (MultiME.previewCommandAction(this, cmd, displayable)) {
            return;
        }
        if (displayable == this.inputBox) {
            if (cmd.getLabel().equals("\u786e\u5b9a")) {
                this.currentField.setText(this.inputBox.getString());
                // The line only grows to fit a taller edited field; it never shrinks.
                if (this.lines[this.selectedLine].height < this.currentField.height) {
                    this.lines[this.selectedLine].height = this.currentField.height;
                }
                this.inputBox = null;
                this.editing = false;
                this.display.setCurrent(Game2.canvas);
            } else if (cmd.getLabel().equals("\u8fd4\u56de")) {
                this.inputBox = null;
                this.editing = false;
                this.display.setCurrent(Game2.canvas);
            } else if (cmd.getLabel().equals("\u8868\u60c5")) {
                // inputBox is kept, so picker keys can append to it before returning to it.
                this.editing = true;
                this.display.setCurrent(Game2.canvas);
            }
        }
    }

    /**
     * Does the same work as the static block, restoring the captions that
     * staticSuperCleaningRoutine sets to null.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("hp");
        hintTop = "按数字键选择";
        hintBottom = "左右键翻页";
    }

    public static void staticSuperCleaningRoutine() {
        hintTop = null;
        hintBottom = null;
    }

    static {
        MultiME.classLoaded("hp");
        hintTop = "按数字键选择";
        hintBottom = "左右键翻页";
    }
}
