/*
 * Builds a table of TextLine cells from one option string, lets the player move a highlighted cell
 * with keys or taps, and on confirm sends the chosen cell's command. parseOptions has to run
 * first: it sizes cells and colWidths, fits the columns to the screen and fills the rows.
 * handleKey and handlePointer both work on selected, a cell index equal to row * colCount + col.
 * On confirm or cancel they send a command through Game2 and remove the grid from
 * Game2.instance.screens. paint nudges scrollX and scrollY toward the selection before drawing,
 * and stores headerHeight, which handlePointer's hit test reads.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class SelectionGrid
  implements Screen
{
  private int rowCount;
  private int colCount;
  private TextLine[][] cells;
  private int[] colWidths;
  private char align;
  private int rowHeight;
  private boolean rowMode;
  private boolean drawLines;
  private TextLine header;
  private int scrollX;
  private int scrollY;
  public String[] softKeys;
  private String prefix = "";
  private int selected;
  private int backgroundId = -1;
  private int totalWidth;
  private boolean noFocus;
  private boolean noFirst;
  public int headerHeight;

  public SelectionGrid() {
    this.rowHeight = Game2.lineHeight;
    this.align = 'l';

    this.noFocus = false;
    this.noFirst = false;

    this.drawLines = true;
  }

  public final boolean parseOptions(String options)
  {
    // end marks where the option groups stop; scanning starts at index 6, so the first six
    // characters are never read as an option.
    int end = options.indexOf('>');
    int pos = 6;
    int i;
    // options are "(name:value)" groups up to '>', followed by the header and the rows
    while ((pos > 0) && (pos < end)) {
      if (options.startsWith("(c:", pos)) {
        // (c:left|right) is split at the first '|' into the left and right soft key specs handed
        // to OptionParser.parseSoftKeys.
        String v = options.substring(pos + 3, options.indexOf(41, pos));
        i = v.indexOf('|');
        this.softKeys = OptionParser.parseSoftKeys(v.substring(0, i), v.substring(i + 1));
      }
      else if (options.startsWith("(cells:", pos)) {
        String v = options.substring(pos + 7, options.indexOf(")", pos));
        i = v.indexOf('*');
        // For example (cells:3*2) gives 3 rows and 2 columns, each column starting at two
        // character widths; (sel:), (spl:) and (noFirst) read these sizes, so this group has to
        // come before them.
        this.rowCount = Integer.parseInt(v.substring(0, i));
        this.colCount = Integer.parseInt(v.substring(i + 1));
        this.cells = new TextLine[this.rowCount][this.colCount];
        this.colWidths = new int[this.colCount];
        for (int j = 0; j < this.colWidths.length; j++)
          this.colWidths[j] = (Game2.charWidth * 2);
      }
      else
      {
        String v;
        if (options.startsWith("(x:", pos)) {
          this.prefix = options.substring(pos + 3, options.indexOf(41, pos));
        }
        else if (options.startsWith("(sel:", pos)) {
          this.selected = Integer.parseInt(options.substring(pos + 5, options.indexOf(")", pos)));
          // Clamps to the last cell: with 3*2 cells, (sel:9) becomes 5. Before (cells:) has been
          // read the limit is -1.
          if (this.selected > this.rowCount * this.colCount - 1)
            this.selected = (this.rowCount * this.colCount - 1);
        }
        else if (options.startsWith("(align:", pos)) {
          this.align = options.charAt(pos + 7);
        }
        else if (options.startsWith("(spl:", pos)) {
          v = options.substring(pos + 5, options.indexOf(")", pos));
          i = v.indexOf('*');
          int j = Integer.parseInt(v.substring(0, i));
          int k = Integer.parseInt(v.substring(i + 1));

          // (spl:j*k) sets column j to k half-character widths, so (spl:1*6) makes column 1 three
          // characters wide; j must be below colCount.
          this.colWidths[j] = (Game2.charWidth * k / 2);
        } else if (options.startsWith("(row)", pos)) {
          this.rowMode = true;
        } else if (options.startsWith("(noFocus)", pos)) {
          this.noFocus = true;
        } else if (options.startsWith("(noFirst)", pos)) {
          this.noFirst = true;
          // Only a selection still on cell 0 is moved, to the first cell of the second row; any
          // other index is kept.
          if (this.selected == 0)
            this.selected += this.colCount;
        } else if (options.startsWith("(noline)", pos)) {
          this.drawLines = false;
        } else if (options.startsWith("(bg)", pos)) {
          this.backgroundId = -1;
        }
      }
      // Moves past the closing ')'; when none is left, indexOf gives -1, pos becomes 0 and the
      // loop ends.
      pos = options.indexOf(")", pos) + 1;
    }

    // Without a (cells:) group, or with a zero size, no grid is built and the caller gets false.
    if ((this.colCount == 0) || (this.rowCount == 0)) return false;

    this.totalWidth = 0;
    for (int col = 0; col < this.colWidths.length; col++) {
      this.totalWidth += this.colWidths[col];
    }
    // A narrower grid is centered: 100 pixels on a 240-pixel screen gives scrollX 70. A wider one
    // is scaled instead, so widths 200 and 100 on 240 become 160 and 80, and totalWidth is then
    // taken as the screen width.
    if (this.totalWidth < Game2.screenWidth)
      this.scrollX = (Game2.screenWidth / 2 - this.totalWidth / 2);
    else
    {
      for (int col = 0; col < this.colWidths.length; col++) {
        this.colWidths[col] = (this.colWidths[col] * Game2.screenWidth / this.totalWidth);
      }
      this.totalWidth = Game2.screenWidth;
    }
    i = end + 1;

    // Text between '>' and the next '|' is a header unless "|[" follows '>' directly; in both
    // cases i ends on the '|' where row parsing starts.
    if (!options.startsWith("|[", end + 1)) {
      i = options.indexOf("|", i);
      this.header = new TextLine();

      String v = options.substring(end + 1, i);
      this.header.setText(v, 0, 1000, '9', '9');
    }

    // The rest is split on '/' into row strings; all of them are gathered first because each row
    // restarts the same static Tokenizer3.
    Tokenizer3.start(options, i, "/");

    Vector vct = new Vector();
    String rStr;
    while ((rStr = Tokenizer3.nextToken()) != null) vct.addElement(rStr);

    String token = null;
    // Row strings past rowCount are ignored, and rows that are not given stay all null.
    for (int j = 0; (j < this.rowCount) && (j < vct.size()); j++) {
      rStr = (String)vct.elementAt(j);
      TextLine col;
      if (rStr.length() > 0) {
        // Cells are split on '|' from index 1, skipping the row string's first character; k counts
        // columns, and parsing stops at colCount or when tokens run out.
        int k = 0; Tokenizer3.start(rStr, 1, "|");
        do {
          if ((token = Tokenizer3.nextToken()) != null)
          {
            // An empty token leaves its cell null but still uses up a column.
            if (token.length() > 0) {
              col = new TextLine();
              // A leading "[cmd]" becomes the command sent on confirm; only the text after ']' is
              // shown.
              if (token.charAt(0) == '[') {
                int kk = token.indexOf(']');
                col.command = token.substring(1, kk);
                token = token.substring(kk + 1);
              }
              col.setText(token, 0, 1000, '9', '9');

              col.maxWidth = this.colWidths[k];
              this.cells[j][k] = col;
              // rowHeight grows to the tallest cell, so every row gets that same height.
              if (this.rowHeight < col.height) this.rowHeight = col.height ;
            }
            k++; continue;
          }
          break; } while (k < this.colCount);
      }
    }

    // Default soft keys, used when no (c:) group was given.
    if (this.softKeys == null) this.softKeys = OptionParser.parseSoftKeys("[]{ok}确定", "[]{del}返回");
    return true;
  }

  /**
   * Maps the key to a game action and moves selected with wrap-around; confirm or cancel closes
   * the grid. Every path returns -1000.
   */
  public final int handleKey(int key)
  {
    int i = Game2.toGameAction(key);
    if (i==1) {
      // Up one row; from the first row it wraps to the same column of the last row, e.g. with 3
      // rows by 2 columns, 1 becomes 1 + 2 * 2 = 5.
      if (this.selected >= this.colCount) this.selected -= this.colCount; 
      else {
        this.selected += this.colCount * (this.rowCount - 1);
      }
      // With noFirst the first row is skipped, so landing there jumps on to the last row.
      if ((this.noFirst) && (this.selected < this.colCount)) {
        this.selected += this.colCount * (this.rowCount - 1);
      }
    }
    else if (i==6) {
      if (this.selected < this.colCount * (this.rowCount - 1)) this.selected += this.colCount; 
      else {
        // Down from the last row wraps to the first row in the same column; noFirst then pushes it
        // one row further.
        this.selected %= this.colCount;
      }
      if ((this.noFirst) && (this.selected < this.colCount)) {
        this.selected += this.colCount;
      }
    }
    else if (i==2) {
      this.selected -= 1;
      // Left steps back one cell, wrapping from cell 0 to the last cell; under noFirst a landing
      // in the first row moves to the same column of the last row, so with 3 by 2 cells, 2 goes to
      // 1 and then to 5.
      if (this.selected < 0) this.selected = (this.colCount * this.rowCount - 1);
      if ((this.noFirst) && (this.selected < this.colCount)) {
        this.selected += this.colCount * (this.rowCount - 1);
      }
    }
    else if (i==5) {
      this.selected += 1;
      // Right steps forward and wraps to 0; noFirst then moves it on to colCount.
      if (this.selected > this.colCount * this.rowCount - 1) {
        this.selected = 0;
      }
      if ((this.noFirst) && (this.selected < this.colCount)) {
        this.selected += this.colCount;
      }
    }
    else if (i==8 || key==-6) {
      // In row mode the first cell of the selected row that has a command is sent; a row with no
      // command does nothing.
      if (this.rowMode) {
        int row = this.selected / this.colCount;
        for (int col = 0; col < this.cells[row].length; col++) {
          if ((this.cells[row][col] == null) || (this.cells[row][col].command == null))
            continue;
          Game2.sendCommand(this.prefix + this.cells[row][col].command);
          Game2.instance.screens.removeElement(this);
          return -1000;
        }
      }
      else if ((this.cells[(this.selected / this.colCount)][(this.selected % this.colCount)] != null) && (this.cells[(this.selected / this.colCount)][(this.selected % this.colCount)].command != null))
      {
        // Otherwise only the selected cell's own command is sent; a cell without one leaves the
        // grid open.
        Game2.sendCommand(this.prefix + this.cells[(this.selected / this.colCount)][(this.selected % this.colCount)].command);
        Game2.instance.screens.removeElement(this);
      }
    } else if (key==-7) {
      // Key -7 sends the prefix followed by "?" and closes the grid without a selection.
      Game2.sendCommand(this.prefix + "?");
      Game2.instance.screens.removeElement(this);
    }

    return -1000;
  }

  /**
   * Turns a pointer state into key presses or selection changes and always returns null;
   * Game2.pointerEvent is cleared when a soft key or one of the arrow squares is hit.
   */
  public final int[] handlePointer(int[] state)
  {
    if (state != null) {
      if (Game2.isLeftSoftKeyHit(state)) {
        Game2.pointerEvent = null;
        handleKey(-6);
        return null;
      }if (Game2.isRightSoftKeyHit(state)) {
        Game2.pointerEvent = null;
        handleKey(-7);
        return null;
      }if (Game2.isPointerIn(state, Game2.screenWidth - 20, 0, 20, 20)) {
        handleKey(Game2.canvas.getKeyCode(1));
        Game2.pointerEvent = null;
        return null;
      }if (Game2.isPointerIn(state, Game2.screenWidth - 20, Game2.screenHeight - 30, 20, 20)) {
        handleKey(Game2.canvas.getKeyCode(6));
        Game2.pointerEvent = null;
        return null;
      }

      // Rows are walked from headerHeight, which paint stores, so hits follow the header and
      // scroll of the last painted frame.
      int yInc = this.headerHeight;
      search: for (int row = 0; row < this.cells.length; row++) {
        for (int col = 0; col < this.cells[row].length; col++)
          if (this.cells[row][col] != null)
          {
            // x is worked out as in paint, though here the alignment shift is applied even when a
            // cell is wider than its column.
            int x = this.scrollX + columnOffset(col);
            if (this.align=='r')
              x += this.colWidths[col] - this.cells[row][col].width;
            else if (this.align=='c') {
              x += this.colWidths[col] / 2 - this.cells[row][col].width / 2;
            }
            // Only the cell's own width is hit-tested, not the whole column; a first tap selects
            // the cell and a tap on the already selected cell confirms it.
            if (Game2.isPointerIn(state, x, this.scrollY + yInc, this.cells[row][col].width, this.rowHeight)) {
              if (this.selected != row * this.colCount + col)
              {
                this.selected = (row * this.colCount + col);
              }
              else handleKey(-6);

              break search;
            }
          }
        yInc += this.rowHeight;
      }
    }return null;
  }

  public final byte measureItems(Vector devs)
  {
    return 0;
  }

  /**
   * v is the on-screen x of the selected column and yMax the on-screen top of the selected row;
   * each call moves at most 16 pixels per axis, so a far selection is reached over several paints.
   */
  private void scrollIntoView(int v, int yMax) {
    if (v < 0) { this.scrollX += 16;
      if (this.scrollX > 0) this.scrollX = 0; } else {
      // Scrolls left once the selected column's right edge passes the screen width; scrollX has no
      // lower bound here.
      if (v + this.colWidths[(this.selected % this.colCount)] > Game2.screenWidth)
        this.scrollX -= 16;
    }
    // A row at or above the header, plus one more row under noFirst, scrolls the content down,
    // never past scrollY 0; a row ending below screenHeight - 22 scrolls it up.
    if (yMax <= (this.header == null ? 0 : this.header.height) + (this.noFirst ? this.rowHeight : 0)) { this.scrollY += 16;
      if (this.scrollY > 0) this.scrollY = 0; }
    if (yMax + this.rowHeight > Game2.screenHeight - 22)
      this.scrollY -= 16;
  }

  /**
   * Sum of the widths of the columns before j: widths 40, 60, 50 give 100 for j = 2, and j =
   * colCount gives the full grid width.
   */
  private int columnOffset(int j)
  {
    int v = 0;
    for (int i = 0; i < j; i++) v += this.colWidths[i];
    return v;
  }

  /**
   * Paints in this order: background, scroll adjustment, header, focus highlight, grid lines,
   * cells, scroll arrows and soft keys, each drawing over the earlier ones.
   */
  public final void paint(Graphics g) {
    if (this.backgroundId == -1) Game2.drawBackground(g, "tou7", 0, 0, Game2.screenWidth, Game2.screenHeight);

    int endY;
    int y = 0;
    // Refreshed every frame, since handlePointer reads it too.
    this.headerHeight = (this.header == null ? 0 : this.header.height);

    scrollIntoView(this.scrollX + columnOffset(this.selected % this.colCount), this.scrollY + this.rowHeight * (this.selected / this.colCount) + this.headerHeight);

    // The header is drawn at scrollY, and only while less than its own height has scrolled off the
    // top.
    if ((this.header != null) && (this.scrollY >= -this.headerHeight))
      this.header.draw(g, 57, (Game2.screenWidth - this.header.width) / 2, this.scrollY, false);
    // endY ends as the number of rows lying fully above screenHeight - 22: with a 320 screen,
    // scrollY 0, header 20 and rowHeight 30, k = 10 is the first with 20 + 300 > 298, so endY = 9.
    // If all rows fit, the loop leaves rowCount + 1, which the next step cuts back.
    for (endY = 0; endY <= this.rowCount; endY++) {
      if (this.scrollY + this.headerHeight + this.rowHeight * endY > Game2.screenHeight - 22) {
        endY--;
        break;
      }
    }
    if (endY > this.rowCount) endY = this.rowCount;

    if (!this.noFocus) {
      int x = this.scrollX + columnOffset(this.selected % this.colCount);
      y = this.scrollY + this.rowHeight * (this.selected / this.colCount) + this.headerHeight;

      // The highlight is drawn only when the selected row is among those endY fully visible rows.
      if (y < this.scrollY + this.headerHeight + this.rowHeight * endY) {
        g.setClip(0, 0, Game2.screenWidth, Game2.screenHeight);
        g.setColor(2196636);
        // Row mode highlights the full grid width plus 7 pixels; otherwise only the selected
        // column is filled.
        if (this.rowMode) g.fillRect(this.scrollX, y, this.totalWidth + 7, this.rowHeight); else
          g.fillRect(x, y, this.colWidths[(this.selected % this.colCount)], this.rowHeight);
      }
    }
    if (this.drawLines) {
      g.setClip(0, 0, Game2.screenWidth, Game2.screenHeight);
      g.setColor(16777215);
      y = this.scrollY + this.headerHeight;
      // one horizontal line above each row and one below the last row
      for (int line = 0; line <= this.rowCount; line++)
        g.drawLine(this.scrollX, y + this.rowHeight * line, this.scrollX + this.totalWidth, y + this.rowHeight * line);
      for (int col = 0; col <= this.colCount; col++) {
        // Vertical lines run to the bottom of the last row.
        g.drawLine(this.scrollX + columnOffset(col), y, this.scrollX + columnOffset(col), y + this.rowHeight * this.rowCount);
      }
    }
    int iy = this.headerHeight;
    int row;
    for (row = 0; row < this.cells.length; row++) {
      for (int col = 0; col < this.cells[row].length; col++)
        if (this.cells[row][col] != null)
        {
          int x = this.scrollX + columnOffset(col);

          // Alignment shifts only cells narrower than their column; a wider cell starts at the
          // column edge and draw gets true as its last argument.
          if (this.cells[row][col].width < this.colWidths[col]) {
            if (this.align=='r')
              x += this.colWidths[col] - this.cells[row][col].width;
            else if (this.align=='c') {
              x += this.colWidths[col] / 2 - this.cells[row][col].width / 2;
            }
          }
          this.cells[row][col].draw(g, 57, x, this.scrollY + iy, this.cells[row][col].width > this.colWidths[col]);
        }
      iy += this.rowHeight;
      // Stops after the last visible row; row is then that row's index (rowCount - 1 if all rows
      // fit).
      if ((this.header == null ? iy < this.rowHeight * endY : iy < this.rowHeight * endY + this.header.height)) continue; break;
    }

    // The up arrow shows while the grid is scrolled down; frameCount % 4 shifts the arrows by up
    // to 3 pixels from frame to frame.
    if (this.scrollY < 0) Game2.canvas.drawScrollArrow(g, Game2.screenWidth - 10, Game2.frameCount % 4, 2);
    // The down arrow shows when drawing stopped before the last row.
    if (row < this.cells.length - 1)
      Game2.canvas.drawScrollArrow(g, Game2.screenWidth - 10, Game2.screenHeight - 30 - Game2.frameCount % 4, 3);
    // Only entries 1 and 3 of softKeys are passed to drawSoftKeys.
    if (this.softKeys != null)
      Game2.canvas.drawSoftKeys(g, this.softKeys[1], this.softKeys[3], false);
  }

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("ib");
  }

  public static void staticSuperCleaningRoutine() {}

  /**
   * Both this block and staticClinitSuperClone report "ib" to MultiME.classLoaded.
   */
  static
  {
    MultiME.classLoaded("ib");
  }
}
