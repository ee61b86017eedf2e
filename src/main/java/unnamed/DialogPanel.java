/*
 * Turns a message string into wrapped rows of rich text and numbered editable bubbles, draws them
 * as a scrolling form, and lets the user edit each bubble in a TextBox. parseContent must run
 * first: it fills rows and itemCount and then drops its build buffers. handleKey moves cursorIndex
 * among bubbles 1..itemCount and sets scrollPending, which paint settles 16 pixels per frame
 * through adjustScroll. The left soft key sends the title plus all field texts and removes the
 * panel from the layer list. commandAction takes the TextBox commands, and sets editMode so paint
 * shows the emoticon keypad, whose digit keys append to the TextBox.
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

public final class DialogPanel implements Renderable, CommandListener {

    // Title of the emoticon keypad: "press a number key to choose".
    private static String hintNumberKeys;

    // Footer of the emoticon keypad: "left/right key turns the page".
    private static String hintPageKeys;

    private FakeDisplay display;
    private TextRow[] rows;
    private TextBox textBox;
    private String title;
    /**
     * Command list split from the header or the default spec; paint draws elements 1 and 3 as the
     * soft-key labels.
     */
    private String[] softKeys;
    /**
     * Vertical shift of the rows in pixels; starts at 0 and moves in steps of 16, negative when
     * the content is scrolled up.
     */
    private int scrollOffset;
    /**
     * Recomputed on each paint as scrollOffset plus every row's height, i.e. the on-screen y just
     * below the last row.
     */
    private int contentHeight;
    private boolean showLines;
    /**
     * Formatting state carried from one wrapped text segment to the next; updated from
     * RichText.formatChar after each wrapText call.
     */
    private char formatChar = 0x39;
    /**
     * Finished rows collected during parseContent; set to null once they are copied into rows.
     */
    private Vector rowBuffer;
    /**
     * Row being filled while parsing; null means the next part starts a new row.
     */
    private TextRow currentRow;
    /**
     * 1-based number of the selected bubble, matched against bubble layer values by
     * findItemByIndex.
     */
    private int cursorIndex = 1;
    private TextBubble currentItem;
    /**
     * Set by findItemByIndex so commandAction can grow the height of the row that holds the edited
     * bubble.
     */
    private int currentRowIndex;
    /**
     * Set when the cursor moves; paint keeps calling adjustScroll until the selected row is inside
     * the form area.
     */
    private boolean scrollPending;
    private int itemCount;
    /**
     * True while the 3x3 emoticon keypad replaces the form on the canvas.
     */
    private boolean editMode;
    /**
     * Keypad page, flipped between 0 and 1; each page offsets item names and icons by 9.
     */
    private int keypadPage;

    static {
        // Registers the class with MultiME as "dl"; staticClinitSuperClone repeats this set-up and
        // staticSuperCleaningRoutine clears the two strings.
        MultiME.classLoaded("dl");
        hintNumberKeys = "\u6309\u6570\u5b57\u952e\u9009\u62e9";
        hintPageKeys = "\u5de6\u53f3\u952e\u7ffb\u9875";
    }

/**
 * Create a panel that shows its input boxes on the given display.
 */
    public DialogPanel(FakeDisplay f) {
        this.rowBuffer = new Vector();
        this.display = f;
    }

/**
 * Parse a [ ] message string into text rows and interactive bubbles.
 */
    public final void parseContent(String s) {
        // The header runs up to the first '>'; options are scanned from index 5. With no '>', i1
        // is -1, the header loop is skipped and the body starts at index 0.
        int i1 = s.indexOf(62);
        int i = 5;
        while (i >= 0 && i < i1) {
            // "(x:" option: text up to the next ')' becomes the title, which prefixes both the
            // submitted reply and the cancel message.
            if (s.startsWith("(x:", i)) {
                this.title = s.substring(i + 3, s.indexOf(41, i));
            } else if (s.startsWith("(c:", i)) {
                this.softKeys = StringUtil2.splitCommands(s.substring(i + 3, s.indexOf(41, i)));
            } else if (s.startsWith("(line", i)) {
                this.showLines = true;
            }
            // If no ')' follows, indexOf gives -1 and the header scan ends.
            int k = s.indexOf(41, i);
            i = k < 0 ? -1 : k + 1;
        }
        if (this.softKeys == null) {
            // Default soft keys, used only when the header has no "(c:" option.
            this.softKeys = StringUtil2.splitCommands("[]{ok}\u786e\u5b9a|[]{del}\u8fd4\u56de");
        }
        // Body scan: each [ ... ] pair becomes a TextBubble and the text between pairs becomes
        // RichText segments.
        int i3 = i1 + 1;
        while (true) {
            int open = s.indexOf(91, i3);
            int j = s.indexOf(93, open + 1);
            // Stops when no '[' remains or no ']' follows it; what is left is appended as plain
            // text below.
            if (open < 0 || j <= open) {
                break;
            }
            if (open > 0) {
                this.appendText(s.substring(i3, open));
                // A 0x1A character just before '[' closes the current row, so the bubble starts a
                // new row.
                if (s.charAt(open - 1) == 0x1A && this.currentRow != null) {
                    this.rowBuffer.addElement(this.currentRow);
                    this.currentRow = null;
                }
            }
            TextBubble tp = new TextBubble();
            // Bubbles are numbered 1, 2, 3 in order of appearance; this number goes to
            // parseMarkup, and the cursor later finds bubbles by comparing their layer with such a
            // number.
            this.itemCount++;
            tp.parseMarkup(s, open, j, this.itemCount);
            this.appendPart(tp);
            // A 0x1A right after ']' closes the row and is skipped by advancing j, so it is not
            // appended as text; checked only when more than three characters follow.
            if (j < s.length() - 3 && s.charAt(j + 1) == 0x1A && this.currentRow != null) {
                this.rowBuffer.addElement(this.currentRow);
                this.currentRow = null;
                j++;
            }
            i3 = j + 1;
        }
        this.appendText(s.substring(i3));
        if (this.currentRow != null) {
            this.rowBuffer.addElement(this.currentRow);
            this.currentRow = null;
        }
        // From here rows is the fixed list used by paint, handleKey, adjustScroll and
        // findItemByIndex.
        this.rows = new TextRow[this.rowBuffer.size()];
        this.rowBuffer.copyInto(this.rows);
        this.rowBuffer = null;
        this.currentRow = null;
    }

/**
 * Draw this renderable component and its selected input state.
 */
    public final void paint(Graphics g) {
        Game.canvas.drawFrame(g, 0, 0, Game.screenWidth, Game.screenHeight);
        if (this.editMode) {
            int i = 0;
            // The keypad is a centred 100x100 box; ySpace shares the height left after the title
            // and footer bars among three grid rows, e.g. fontHeight 16 gives (100 - 32) / 3 = 22.
            int ySpace = (100 - 2 * Game.fontHeight) / 3;
            int xOff = (Game.screenWidth - 100) / 2 + 0;
            int yOff = (Game.screenHeight - 100) / 2;
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            g.setColor(0xffffff);
            g.fillRect(xOff, yOff, 100, 100);
            g.setColor(0);
            g.drawRect(xOff, yOff, 99, 99);
            g.fillRect(xOff + 2, yOff + 2, 96, Game.fontHeight);
            g.setColor(0xffffff);
            g.drawString(DialogPanel.hintNumberKeys, Game.screenWidth / 2, yOff + 2, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0);
            g.fillRect(xOff + 2, yOff + (100 - Game.fontHeight), 96, Game.fontHeight);
            g.setColor(0xffffff);
            g.drawString(DialogPanel.hintPageKeys, Game.screenWidth / 2 - 6, yOff + (100 - Game.fontHeight), Graphics.TOP | Graphics.HCENTER);
            int y = yOff + 4 + Game.fontHeight;
            g.setColor(0);
            int row = 0;
            // 3x3 grid: key number followed by its emoticon
            while (row < 3) {
                int x = xOff + 2;
                int col = 0;
                while (col < 3) {
                    // Each cell is 33 pixels wide: 10 for the key digit and 23 for the icon.
                    g.setClip(x, y, 33, ySpace);
                    g.drawString(String.valueOf(row * 3 + col + 1), x, y, Graphics.TOP | Graphics.LEFT);
                    x = x + 10;
                    // FrameSet index = (2 + page) * 9 + cell, so page 0 shows icons 18..26 and page 1
                    // shows 27..35.
                    Game.canvas.drawIcon(g, x, y, (2 + this.keypadPage) * 9 + row * 3 + col);
                    x = x + 23;
                    col++;
                }
                y = y + ySpace;
                row++;
            }
            // Arrows in the bottom corners mark that left and right keys flip the page.
            Game.canvas.drawArrow(g, xOff + 2, yOff + 100 - 11, 0);
            Game.canvas.drawArrow(g, xOff + 87, yOff + 100 - 11, 1);
        } else {
            if (this.rows != null) {
                // Rows are laid out top to bottom from scrollOffset; a row is painted only if part
                // of it is below the top edge and it starts above the bottom 22 pixels, which stay
                // outside the form area.
                int prevHeight = this.scrollOffset;
                int i1 = 0;
                while (i1 < this.rows.length) {
                    if (prevHeight + this.rows[i1].maxHeight > 0 && prevHeight < Game.screenHeight - 22) {
                        this.rows[i1].paint(g, 0, prevHeight, this.cursorIndex, this.showLines);
                    }
                    prevHeight = prevHeight + this.rows[i1].maxHeight;
                    i1++;
                }
                this.contentHeight = prevHeight;
            }
            if (this.scrollPending) {
                // Runs after the row positions are measured, moving at most one 16-pixel step per
                // frame.
                this.adjustScroll();
            }
            // The rows leave the clip on their last field.
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            if (this.scrollOffset < 0) {
                // Up arrow shown while scrolled; Game.tick % 6 makes it bob over 6 pixels.
                Game.canvas.drawArrow(g, Game.screenWidth - 20, Game.tick % 6, 2);
            }
            // Down arrow shown while the content reaches past the form area.
            if (this.contentHeight > Game.screenHeight - 22) {
                Game.canvas.drawArrow(g, Game.screenWidth - 20, Game.screenHeight - 22 - 20 + Game.tick % 6, 3);
            }
            if (this.softKeys != null) {
                Game.canvas.drawSoftKeys(g, this.softKeys[1], this.softKeys[3], false);
            }
        }
    }

/**
 * Process device key input for the active panel.
 */
    public final int handleKey(int key) {
        // -1000 is returned unchanged; every other path in this method also returns -1000.
        if (key == -1000) {
            return key;
        }
        int ga = Game.canvas.getGameAction(key);
        if (this.editMode) {
            // Digit keys '1'..'9' pick an item name: key minus '1' gives 0..8, plus 9 per page;
            // e.g. '3' on page 1 gives index 11. The name is appended in braces only if the result
            // fits the TextBox size limit, then the TextBox is shown again.
            if (key >= 0x31 && key <= 0x39) {
                String button = this.textBox.getString() + "{" + Game.itemNames[(key - 0x31) + this.keypadPage*9] + "}";
                if (button.length() <= this.textBox.getMaxSize()) {
                    this.textBox.setString(button);
                }
                this.display.setCurrent(this.textBox);
            }
            // -6 / -7: left and right soft keys
            else if (key == -6 || key == -7) {
                this.display.setCurrent(this.textBox);
            }
            else if (ga == 2 || ga == 5) {
                // Game actions 2 and 5 flip the keypad page between 0 and 1.
                this.keypadPage = 1 - this.keypadPage;
            }
            return -1000;
        }
        // Up: scroll back 16 pixels if scrolled, and move the cursor to the previous bubble.
        if (ga == 1) {
            if (this.scrollOffset < 0) {
                this.scrollOffset = this.scrollOffset + 16;
            }
            if (this.cursorIndex > 1) {
                this.cursorIndex--;
                this.scrollPending = true;
            }
        }
        else if (ga == 6) {
            // Down: scroll only while the content reaches past the form area; the cursor stops at
            // the last bubble.
            if (this.contentHeight > Game.screenHeight - 22) {
                this.scrollOffset = this.scrollOffset - 16;
            }
            if (this.cursorIndex < this.itemCount) {
                this.cursorIndex++;
                this.scrollPending = true;
            }
        }
        else if (key == -6) {
            StringBuffer sb = new StringBuffer();
            if (this.title != null) {
                sb.append(this.title);
            }
            // The reply is the title followed by every field's text in order, the fields apart
            // by 0x1E; the panel then closes.
            for (int i = 1; i <= this.itemCount; i++) {
                if (i > 1) {
                    sb.append('\u001e');
                }
                sb.append(this.findItemByIndex(i).toString());
            }
            Game.sendCommand(sb.toString());
            Game.screenManager.layers.removeElement(this);
        }
        else if (key == -7) {
            // Right soft key sends the title followed by "cancel" and closes the panel without the
            // field texts.
            Game.sendCommand(this.title + "cancel");
            Game.screenManager.layers.removeElement(this);
        }
        else {
            // Any other key opens a TextBox for the selected bubble, prefilled with its text and
            // limited to its maxChars and textType; sticky bubbles get a third command that opens
            // the emoticon keypad.
            this.currentItem = this.findItemByIndex(this.cursorIndex);
            if (this.currentItem != null) {
                String title;
                title = "\u8f93\u5165\u6700\u591a" + this.currentItem.maxChars + "\u5b57";
                this.textBox = new TextBox(title, this.currentItem.text, this.currentItem.maxChars, this.currentItem.textType);
                Command ok = new Command("\u786e\u5b9a", 1, 1);
                Command cancel = new Command("\u8fd4\u56de", 2, 1);
                this.textBox.addCommand(ok);
                this.textBox.addCommand(cancel);
                if (this.currentItem.sticky) {
                    Command expr = new Command("\u8868\u60c5", 1, 1);
                    this.textBox.addCommand(expr);
                }
                this.textBox.setCommandListener(this);
                this.display.setCurrent(this.textBox);
            }
        }
        return -1000;
    }

/**
 * Adjust the panel scroll offset to keep the selected row visible.
 */
    private void adjustScroll() {
        // Walks the rows summing their bubble counts until the running sum reaches cursorIndex,
        // then takes that row's on-screen top and bottom. Example: counts 0, 2, 1 with cursorIndex
        // 3 stop at the third row, since 2 + 1 >= 3.
        int weightSum = 0;
        int startY = 0;
        int endY = 0;
        int heightSum = 0;
        int i = 0;
        while (i < this.rows.length) {
            if (weightSum + this.rows[i].itemCount >= this.cursorIndex) {
                startY = this.scrollOffset + heightSum;
                endY = this.scrollOffset + heightSum + this.rows[i].maxHeight;
                break;
            }
            heightSum = heightSum + this.rows[i].maxHeight;
            weightSum = weightSum + this.rows[i].itemCount;
            i++;
        }
        // Moves 16 pixels toward the row per call; the later check uses <= so a row ending exactly
        // at the limit also clears the pending flag.
        if (startY >= 0 && endY < Game.screenHeight - 22) {
            this.scrollPending = false;
        }
        else if (startY < 0) {
            this.scrollOffset = this.scrollOffset + 16;
        }
        else if (endY > Game.screenHeight - 22) {
            this.scrollOffset = this.scrollOffset - 16;
        }
        if (startY >= 0 && endY <= Game.screenHeight - 22) {
            this.scrollPending = false;
        }
    }

/**
 * Find the bubble with the given item number and remember the row holding it.
 */
    private TextBubble findItemByIndex(int idx) {
        // Scans every row, skipping parts that are not bubbles; returns null when no layer
        // matches, and then handleKey opens no TextBox.
        int i = 0;
        while (i < this.rows.length) {
            int j = 0;
            while (j < this.rows[i].items.length) {
                if (!(this.rows[i].items[j] instanceof TextBubble)) {
                    j++;
                } else {
                    TextBubble tp = (TextBubble) this.rows[i].items[j];
					int layer;
                    if ((layer = tp.layer) == idx) {
                        this.currentRowIndex = i;
                        return tp;
                    }
                    j++;
                }
            }
            i++;
        }
        return null;
    }

/**
 * Append rich text to paragraph wrapping buffers.
 */
    private void appendText(String s) {
        // Wraps s into segments that fit the width left in the current row; wrapText returns the
        // index where the next segment starts.
        int i = 0;
        while (i < s.length()) {
            RichText part = new RichText();
            int rw = this.currentRow == null ? 0 : this.currentRow.totalWidth;
            // If less than half of minLineWidth is left, the row is closed without consuming text
            // and the next pass wraps at full width. Example: width 176, minLineWidth 40, row
            // width 160 gives 16 < 20, so a new row starts.
            if (Game.screenWidth - rw < Game.minLineWidth / 2 && this.currentRow != null) {
                this.rowBuffer.addElement(this.currentRow);
                this.currentRow = null;
            } else {
                i = part.wrapText(s, i, Game.screenWidth - rw, this.formatChar, this.formatChar);
                this.formatChar = RichText.formatChar;
                this.appendPart(part);
                // A 0x1A just consumed ends the row, unless it is at the end of s.
                if (i < s.length() - 1 && i > 0 && s.charAt(i - 1) == 0x1A) {
                    this.rowBuffer.addElement(this.currentRow);
                    this.currentRow = null;
                }
            }
        }
    }

/**
 * Append a text or bubble segment to the current row.
 */
    private void appendPart(Object o) {
        // With no open row the part always starts one; otherwise it joins the row if the total
        // stays within screenWidth, else the row is closed and the call repeats once with a fresh
        // row.
        if (this.currentRow == null) {
            this.currentRow = new TextRow();
            if (o instanceof TextBubble) {
                this.currentRow.addIcon((TextBubble) o);
            } else {
                this.currentRow.addText((RichText) o);
            }
        } else if (o instanceof TextBubble) {
            TextBubble tp = (TextBubble) o;
            if (this.currentRow.totalWidth + tp.width > Game.screenWidth) {
                this.rowBuffer.addElement(this.currentRow);
                this.currentRow = null;
                this.appendPart(o);
            } else {
                this.currentRow.addIcon(tp);
            }
        } else {
            RichText text = (RichText) o;
            if (this.currentRow.totalWidth + text.lineWidth <= Game.screenWidth) {
                this.currentRow.addText(text);
            } else {
                this.rowBuffer.addElement(this.currentRow);
                this.currentRow = null;
                this.appendPart(o);
            }
        }
    }

/**
 * Always returns 0 for this panel.
 */
    public final byte runCommands(Vector v) {
        // Ignores the vector.
        return 0;
    }

/**
 * Handle Command events delivered to this panel.
 */
    public final void commandAction(Command c, Displayable d) {
        // MultiME gets the event first; if it consumes it, the panel does nothing.
        if (MultiME.previewCommandAction(this, c, d)) {
            return;
        }
        if (d == this.textBox) {
            if (c.getLabel().equals("\u786e\u5b9a")) {
                // First command: the edited text goes into the bubble, and the row grows to the
                // bubble's new height; rows never shrink here.
                this.currentItem.wrapText(this.textBox.getString());
                if (this.rows[this.currentRowIndex].maxHeight < this.currentItem.height) {
                    this.rows[this.currentRowIndex].maxHeight = this.currentItem.height;
                }
                this.textBox = null;
                this.editMode = false;
                this.display.setCurrent(Game.canvas);
            } else if (c.getLabel().equals("\u8fd4\u56de")) {
                this.textBox = null;
                this.editMode = false;
                this.display.setCurrent(Game.canvas);
            } else if (c.getLabel().equals("\u8868\u60c5")) {
                // Third command: textBox is kept so the keypad's digit and soft keys can append to
                // it and show it again.
                this.editMode = true;
                this.display.setCurrent(Game.canvas);
            }
        }
    }

/**
 * A tap on a soft key works as that key; any other tap edits the selected field.
 */
    public final int[] handlePointer(int[] ids) {
        // Returns null on every path; any tap outside the soft keys passes -5 to handleKey.
        if (Game.hitLeftSoftKey(ids)) {
            this.handleKey(-6);
        } else if (Game.hitRightSoftKey(ids)) {
            this.handleKey(-7);
        } else if (ids != null) {
            this.handleKey(-5);
        }
        return null;
    }

    /**
     * Repeats the static set-up: MultiME registration and the two keypad hint strings.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("dl");
        hintNumberKeys = "\u6309\u6570\u5b57\u952e\u9009\u62e9";
        hintPageKeys = "\u5de6\u53f3\u952e\u7ffb\u9875";
    }

    /**
     * Drops the two hint strings; staticClinitSuperClone sets them again.
     */
    public static void staticSuperCleaningRoutine() {
        hintNumberKeys = null;
        hintPageKeys = null;
    }
}
