/*
 * Shows a scrollable table of text cells parsed from a spec string and lets the user pick one cell
 * by key or pointer. On a pick it sends the cell's hidden text to GameScreen.showMessage and
 * removes itself from the active screen list. parseSpec must run first: it reads the bracketed
 * options before '>', sizes the grid and the column widths, lays out an optional header, and fills
 * the cells from '/'-separated rows of '|'-separated cells. handleKey and handlePointer move one
 * flat selected index (row * cols + col). Each paint first scrolls that cell toward view, then
 * draws the background, highlight, lines, cells, arrows and soft keys.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class SelectList implements InputListener2 {
    private int rows;
    private int cols;
    /**
     * Grid indexed [rows][cols]; empty slots stay null and every loop skips them.
     */
    private RichText2[][] cells;
    /**
     * Pixel width of each column. Each starts at 2 * GameScreen.unit, can be overridden by (spl:),
     * and is scaled down in parseSpec when the total exceeds the screen width.
     */
    private int[] colWidths;
    /**
     * Only 'r' and 'c' shift cells; any other value draws them left-aligned.
     */
    private char align;
    /**
     * One shared row height: it starts at GameScreen.defaultItemHeight and only grows, to the
     * tallest laid-out cell.
     */
    private int maxItemHeight;
    /**
     * Set by (row): confirming picks the first cell in the selected row that has hidden text, and
     * the highlight spans the whole row.
     */
    private boolean rowMode;
    private boolean drawLines;
    private RichText2 header;
    /**
     * Left edge of the table: parseSpec centres it and scrollIntoView moves it in 16-pixel steps.
     */
    private int scrollX;
    /**
     * Vertical offset, 0 or negative; scrolling back up clamps it at 0.
     */
    private int scrollY;
    public String[] softKeys;
    /**
     * Put in front of the chosen cell's hidden text, or in front of '?' on back, in the message
     * sent to GameScreen.
     */
    private String prefix = "";
    private int selected;
    /**
     * -1 makes paint draw the background, and (bg) sets the same -1.
     */
    private int bgIndex = -1;
    private int totalWidth;
    private boolean noFocus;
    /**
     * Set by (noFirst): key navigation keeps the selection out of row 0.
     */
    private boolean noFirst;
    /**
     * Recomputed on each paint, so handlePointer uses the value from the last paint, which is 0
     * before the first paint.
     */
    public int headerHeight;

    static {
        MultiME.classLoaded("fz");
    }

    public SelectList() {
        maxItemHeight = GameScreen.defaultItemHeight;
        align = 'l';
        noFocus = false;
        noFirst = false;
        drawLines = true;
    }

    /**
     * Returns false when the options give no non-zero row and column counts; the grid is then
     * unusable and cells may be null.
     */
    public final boolean parseSpec(String s) {
        String value;
        int end = s.indexOf('>');
        // The first six characters are skipped, and options lie before the first '>'. Each pass
        // jumps past the next ')', so "(row)" starting at 6 leads to pos 11. The loop ends when
        // indexOf returns -1 (pos becomes 0) or pos reaches '>'.
        for (int pos = 6; pos > 0 && pos < end; pos = s.indexOf(")", pos) + 1) {
            if (s.startsWith("(c:", pos)) {
                value = s.substring(pos + 3, s.indexOf(')', pos));
                int sep = value.indexOf('|');
                // (c:a|b) gives the soft-key labels, split at the first '|'.
                softKeys = StringUtil3.makeSoftKeys(value.substring(0, sep), value.substring(sep + 1));
            } else if (s.startsWith("(cells:", pos)) {
                // (cells:R*C) allocates the grid and resets every column width. It must come
                // before (sel:) and (spl:), which read rows, cols and colWidths.
                value = s.substring(pos + 7, s.indexOf(")", pos));
                int sep = value.indexOf('*');
                rows = Integer.parseInt(value.substring(0, sep));
                cols = Integer.parseInt(value.substring(sep + 1));
                cells = new RichText2[rows][cols];
                colWidths = new int[cols];
                for (int k = 0; k < colWidths.length; k++) {
                    colWidths[k] = GameScreen.unit * 2;
                }
            } else if (s.startsWith("(x:", pos)) {
                prefix = s.substring(pos + 3, s.indexOf(')', pos));
            } else if (s.startsWith("(sel:", pos)) {
                selected = Integer.parseInt(s.substring(pos + 5, s.indexOf(")", pos)));
                // Clamps to the last cell: a 3*2 grid with (sel:9) gives 5.
                if (selected > rows * cols - 1) {
                    selected = rows * cols - 1;
                }
            } else if (s.startsWith("(align:", pos)) {
                align = s.charAt(pos + 7);
            } else if (s.startsWith("(spl:", pos)) {
                value = s.substring(pos + 5, s.indexOf(")", pos));
                int sep = value.indexOf('*');
                int col = Integer.parseInt(value.substring(0, sep));
                int unit = Integer.parseInt(value.substring(sep + 1));
                // (spl:C*N) sets column C to N half-units: N = 3 with GameScreen.unit 16 gives 24
                // pixels.
                colWidths[col] = unit * GameScreen.unit / 2;
            } else if (s.startsWith("(row)", pos)) {
                rowMode = true;
            } else if (s.startsWith("(noFocus)", pos)) {
                noFocus = true;
            } else if (s.startsWith("(noFirst)", pos)) {
                noFirst = true;
                // Only a selection of 0 moves to the first cell of row 1. A later (sel:) overrides
                // this, so the order of options matters.
                if (selected == 0) {
                    selected += cols;
                }
            } else if (s.startsWith("(noline)", pos)) {
                drawLines = false;
            } else if (s.startsWith("(bg)", pos)) {
                bgIndex = -1;
            }
        }
        if (cols == 0 || rows == 0) {
            return false;
        }
        totalWidth = 0;
        for (int k = 0; k < colWidths.length; k++) {
            totalWidth += colWidths[k];
        }
        // A narrow table is centred: width 100 on a 240-pixel screen gives scrollX 70. A wide one
        // is scaled down: widths 200 and 200 on 240 become 120 each, and scrollX stays 0.
        if (totalWidth < GameScreen.screenWidth) {
            scrollX = GameScreen.screenWidth / 2 - totalWidth / 2;
        } else {
            for (int k = 0; k < colWidths.length; k++) {
                colWidths[k] = colWidths[k] * GameScreen.screenWidth / totalWidth;
            }
            totalWidth = GameScreen.screenWidth;
        }
        // Text after '>' up to the next '|' becomes the header, unless "|[" follows '>' directly.
        // Cell rows start at that '|', or at end + 1 when there is no header.
        int start = end + 1;
        if (!s.startsWith("|[", end + 1)) {
            start = s.indexOf("|", start);
            header = new RichText2();
            value = s.substring(end + 1, start);
            header.layoutText(value, 0, 1000, '9', '9');
        }
        // UiUtil's tokenizer is static, so all '/'-separated row strings are collected into
        // rowList before it is restarted on each row.
        UiUtil.startTokens(s, start, "/");
        Vector rowList = new Vector();
        String token;
        while ((token = UiUtil.nextToken()) != null) {
            rowList.addElement(token);
        }
        Object unused = null;
        int count = 0;
        int index = 0;
        for (int r = 0; r < rows && r < rowList.size(); r++) {
            String rowSpec;
            if ((rowSpec = (String) rowList.elementAt(r)).length() > 0) {
                int c = 0;
                // Tokenising from offset 1 skips each row string's first character.
                UiUtil.startTokens(rowSpec, 1, "|");
                while ((token = UiUtil.nextToken()) != null) {
                    if (token.length() > 0) {
                        RichText2 cellNode = new RichText2();
                        // A leading [text] becomes the cell's hidden rawText, which is the value
                        // reported on selection; the rest is shown. A cell without it is shown but
                        // cannot be chosen.
                        if (token.charAt(0) == '[') {
                            int close = token.indexOf(']');
                            cellNode.rawText = token.substring(1, close);
                            token = token.substring(close + 1);
                        }
                        cellNode.layoutText(token, 0, 1000, '9', '9');
                        cellNode.maxWidth = colWidths[c];
                        cells[r][c] = cellNode;
                        if (maxItemHeight < cellNode.lineHeight) {
                            maxItemHeight = cellNode.lineHeight;
                        }
                    }
                    // c advances even on empty tokens, so "||" leaves a null cell and later cells
                    // stay in their columns. Tokens past cols are dropped, and rows past rows are
                    // dropped by the outer loop.
                    if ((++c) >= cols) {
                        break;
                    }
                }
            }
        }
        if (softKeys == null) {
            softKeys = StringUtil3.makeSoftKeys("[]{ok}确定", "[]{del}返回");
        }
        return true;
    }

    /**
     * Always returns -1000. Actions 1, 6, 2 and 5 move one row up, one row down, one cell back and
     * one cell forward, all wrapping. Action 8 or key -6 confirms, key -7 cancels, and any other
     * key does nothing.
     */
    public final int handleKey(int key) {
        int action;
        if ((action = GameScreen.getKeyAction(key)) == 1) {
            if (selected >= cols) {
                selected -= cols;
            } else {
                // Moving up from row 0 wraps to the same column of the last row: with 3 rows and 4
                // cols, selected 2 becomes 4 * 2 + 2 = 10.
                selected = cols * (rows - 1) + selected;
            }
            // With noFirst, landing in row 0 jumps to the same column of the last row.
            if (noFirst && selected < cols) {
                selected = cols * (rows - 1) + selected;
            }
        } else if (action == 6) {
            if (selected < cols * (rows - 1)) {
                selected += cols;
            } else {
                // Moving down from the last row wraps to the same column of row 0; with noFirst it
                // is then pushed on to row 1.
                selected %= cols;
            }
            if (noFirst && selected < cols) {
                selected += cols;
            }
        } else if (action == 2) {
            selected--;
            if (selected < 0) {
                // Moving back from cell 0 wraps to the last cell, and moving forward past the last
                // cell wraps to 0.
                selected = cols * rows - 1;
            }
            if (noFirst && selected < cols) {
                selected = cols * (rows - 1) + selected;
            }
        } else if (action == 5) {
            selected++;
            if (selected > cols * rows - 1) {
                selected = 0;
            }
            if (noFirst && selected < cols) {
                selected += cols;
            }
        } else if (action != 8 && key != -6) {
            if (key == -7) {
                // Back sends prefix + "?" and closes the list without a choice.
                GameScreen.showMessage(new StringBuffer().append(prefix).append("?").toString());
                GameScreen.activeState.screens.removeElement(this);
            }
        } else {
            int r;
            if (rowMode) {
                // Scans the selected row left to right and reports the first cell with rawText; if
                // none has one, the list stays open.
                r = selected / cols;
                for (int c = 0; c < cells[r].length; c++) {
                    if (cells[r][c] != null && cells[r][c].rawText != null) {
                        GameScreen.showMessage(new StringBuffer().append(prefix).append(cells[r][c].rawText).toString());
                        GameScreen.activeState.screens.removeElement(this);
                        return -1000;
                    }
                }
                return -1000;
            }
            // Closes only when the selected cell exists and has rawText.
            if (cells[r = selected / cols][selected % cols] != null && cells[r][selected % cols].rawText != null) {
                GameScreen.showMessage(new StringBuffer().append(prefix).append(cells[r][selected % cols].rawText).toString());
                GameScreen.activeState.screens.removeElement(this);
            }
        }
        return -1000;
    }

    /**
     * Always returns null. It tests the OK area, then the back area, then 20x20 corner hot spots
     * that act as the row-up and row-down keys, and finally the cells.
     */
    public final int[] handlePointer(int[] pointer) {
        if (pointer == null) {
            return null;
        }
        if (GameScreen.isOkArea(pointer)) {
            GameScreen.pendingPointer = null;
            handleKey(-6);
            return null;
        }
        if (GameScreen.isBackArea(pointer)) {
            GameScreen.pendingPointer = null;
            handleKey(-7);
            return null;
        }
        if (GameScreen.isInside(pointer, GameScreen.screenWidth - 20, 0, 20, 20)) {
            handleKey(GameScreen.uiUtil.getKeyCode(1));
            GameScreen.pendingPointer = null;
            return null;
        }
        if (GameScreen.isInside(pointer, GameScreen.screenWidth - 20, GameScreen.screenHeight - 30, 20, 20)) {
            handleKey(GameScreen.uiUtil.getKeyCode(6));
            GameScreen.pendingPointer = null;
            return null;
        }
        // Hit-testing repeats paint's layout: the same column offsets and alignment shifts, with
        // rows maxItemHeight apart below headerHeight, all offset by scrollY.
        int y = headerHeight;
        int unused = 0;
        for (int r = 0; r < cells.length; r++) {
            for (int c = 0; c < cells[r].length; c++) {
                if (cells[r][c] != null) {
                    int x = scrollX + columnOffset(c);
                    if (align == 'r') {
                        x += colWidths[c] - cells[r][c].lineWidth;
                    } else if (align == 'c') {
                        x += colWidths[c] / 2 - cells[r][c].lineWidth / 2;
                    }
                    // Only the text's own width is hit, not the whole column. A first tap selects
                    // the cell, and a tap on the already selected cell confirms it through
                    // handleKey(-6).
                    if (GameScreen.isInside(pointer, x, scrollY + y, cells[r][c].lineWidth, maxItemHeight)) {
                        if (selected == r * cols + c) {
                            handleKey(-6);
                        } else {
                            selected = r * cols + c;
                        }
                        return null;
                    }
                }
            }
            y += maxItemHeight;
        }
        return null;
    }

    public final byte getFlags(Vector vector) {
        return 0;
    }

    /**
     * Gets the selected cell's screen position and shifts scrollX and scrollY 16 pixels toward
     * showing it. paint calls it once per frame, so a distant selection scrolls in over several
     * frames.
     */
    private void scrollIntoView(int x, int y) {
        if (x < 0) {
            scrollX += 16;
            if (scrollX > 0) {
                scrollX = 0;
            }
        } else if (x + colWidths[selected % cols] > GameScreen.screenWidth) {
            scrollX -= 16;
        }
        // The top limit is the header height plus one row when noFirst is set; the bottom uses the
        // same 22-pixel margin as paint.
        if (y <= (header == null ? 0 : header.lineHeight) + (noFirst ? maxItemHeight : 0)) {
            scrollY += 16;
            if (scrollY > 0) {
                scrollY = 0;
            }
        }
        if (y + maxItemHeight > GameScreen.screenHeight - 22) {
            scrollY -= 16;
        }
    }

    /**
     * Sums the widths of the columns before col, so col == cols gives the full table width, which
     * paint uses for the rightmost line.
     */
    private int columnOffset(int col) {
        int offset = 0;
        for (int k = 0; k < col; k++) {
            offset += colWidths[k];
        }
        return offset;
    }

    /**
     * scrollIntoView runs before any drawing so this frame uses the updated offsets. Highlight and
     * lines are drawn before the text, so the text stays on top.
     */
    public final void paint(Graphics graphics) {
        if (bgIndex == -1) {
            GameScreen.drawBackground(graphics, "tou7", 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        }
        int unusedA = 0;
        int unusedB = 0;
        headerHeight = header == null ? 0 : header.lineHeight;
        scrollIntoView(scrollX + columnOffset(selected % cols), scrollY + maxItemHeight * (selected / cols) + headerHeight);
        if (header != null && scrollY >= -headerHeight) {
            header.drawText(graphics, 57, (GameScreen.screenWidth - header.lineWidth) / 2, scrollY, false);
        }
        int k = 0;
        int visibleRows;
        // Finds the first row whose top passes screenHeight - 22, then steps back one. With height
        // 320, header 20, rows 30 high and scrollY 0, 20 + 300 > 298 at 10, so visibleRows is 9.
        for (visibleRows = 0; visibleRows <= rows; visibleRows++) {
            if (scrollY + headerHeight + maxItemHeight * visibleRows > GameScreen.screenHeight - 22) {
                visibleRows--;
                break;
            }
        }
        // When every row fits, the loop finishes at rows + 1, so the count is capped.
        if (visibleRows > rows) {
            visibleRows = rows;
        }
        if (!noFocus) {
            int selX = scrollX + columnOffset(selected % cols);
            int selY;
            // The highlight is drawn only when the selected row starts inside the visible rows; in
            // rowMode it covers the table width plus 7 pixels.
            if ((selY = scrollY + maxItemHeight * (selected / cols) + headerHeight) < scrollY + headerHeight + maxItemHeight * visibleRows) {
                graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                graphics.setColor(2196636);
                if (rowMode) {
                    graphics.fillRect(scrollX, selY, totalWidth + 7, maxItemHeight);
                } else {
                    graphics.fillRect(selX, selY, colWidths[selected % cols], maxItemHeight);
                }
            }
        }
        if (drawLines) {
            graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            graphics.setColor(16777215);
            int lineY = scrollY + headerHeight;
            // One line above each row and one below the last; the column lines span every row.
            for (int line = 0; line <= rows; line++) {
                graphics.drawLine(scrollX, lineY + maxItemHeight * line, scrollX + totalWidth, lineY + maxItemHeight * line);
            }
            for (int c = 0; c <= cols; c++) {
                graphics.drawLine(scrollX + columnOffset(c), lineY, scrollX + columnOffset(c), lineY + maxItemHeight * rows);
            }
        }
        int rowY = headerHeight;
        int r;
        for (r = 0; r < cells.length; r++) {
            for (int c = 0; c < cells[r].length; c++) {
                if (cells[r][c] != null) {
                    int cellX = scrollX + columnOffset(c);
                    // Alignment shifts only cells narrower than their column. Wider ones start at
                    // the column edge and pass true as drawText's last argument.
                    if (cells[r][c].lineWidth < colWidths[c]) {
                        if (align == 'r') {
                            cellX += colWidths[c] - cells[r][c].lineWidth;
                        } else if (align == 'c') {
                            cellX += colWidths[c] / 2 - cells[r][c].lineWidth / 2;
                        }
                    }
                    cells[r][c].drawText(graphics, 57, cellX, scrollY + rowY, cells[r][c].lineWidth > colWidths[c]);
                }
            }
            rowY += maxItemHeight;
            if (header == null) {
                // rowY starts at headerHeight, so both stop tests break once visibleRows rows are
                // drawn: with 9 visible rows, rows 0 to 8 are drawn.
                if (rowY >= maxItemHeight * visibleRows) {
                    break;
                }
                continue;
            }
            if (rowY >= maxItemHeight * visibleRows + header.lineHeight) {
                break;
            }
        }
        // The up arrow shows while scrolled down. The down arrow shows when the loop broke before
        // the last row, and both arrows shift by animTick % 4 pixels.
        if (scrollY < 0) {
            GameScreen.uiUtil.drawArrow(graphics, GameScreen.screenWidth - 10, GameScreen.animTick % 4, 2);
        }
        if (r < cells.length - 1) {
            GameScreen.uiUtil.drawArrow(graphics, GameScreen.screenWidth - 10, GameScreen.screenHeight - 30 - GameScreen.animTick % 4, 3);
        }
        if (softKeys != null) {
            // Passes entries 1 and 3 of the array that makeSoftKeys built.
            GameScreen.uiUtil.drawSoftKeys(graphics, softKeys[1], softKeys[3], false);
        }
    }

    /**
     * Repeats the static initializer's MultiME.classLoaded call with the same tag.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("fz");
    }

    public static void staticSuperCleaningRoutine() {
    }


}
