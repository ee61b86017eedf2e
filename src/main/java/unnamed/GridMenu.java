/*
 * Builds a grid of text cells from a markup string, draws it with scrolling and a highlighted
 * selection, and turns key or touch input into a message carrying the chosen cell's label. parse
 * must run first: it reads options in parentheses, sizes the columns to the screen, and fills the
 * cells, header and soft keys. paint recomputes headerHeight and nudges the scroll toward the
 * selection on each frame, and handlePointer hit-tests cells using that headerHeight and the
 * column offsets. handleKey moves the selection index, stored as row*colCount+column; on confirm
 * or cancel it sends the message and removes the grid from the display's window list.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class GridMenu implements BattleCallback
{
  /**
   * Passes this class's name to MultiME.classLoaded when the class is initialised.
   */
  static
  {
    MultiME.classLoaded("OOO0");
  }
  private int rowCount;
  private int colCount;
  /**
   * Indexed as cells[row][column]; a null entry is an empty cell, which paint and hit-testing
   * skip.
   */
  private TextMarkup[][] cells;
  /**
   * Pixel width of each column: unitSize*2 by default, overridden by (spl:), and scaled down in
   * parse when the total exceeds the screen.
   */
  private int[] colWidths;
  private char align;
  private int rowHeight;
  private boolean rowMode;
  private boolean drawLines;
  private TextMarkup header;
  /**
   * Left edge of the grid on screen; parse centres a narrow grid, and adjustScroll shifts it in
   * 16-pixel steps.
   */
  private int scrollX;
  private int scrollY;
  public String[] softKeys;
  private String prefix="";
  /**
   * Flat cell index: the row is selected / colCount and the column is selected % colCount.
   */
  private int selected;
  private int bgIndex=-1;
  private int totalWidth;
  private boolean noFocus;
  /**
   * When set, navigation keeps the selection out of row 0.
   */
  private boolean noFirst;
  /**
   * Written by paint and read by handlePointer, so hit-testing uses the header height from the
   * last painted frame.
   */
  public int headerHeight;

  public GridMenu()
  {
    this.rowHeight=GameContext.defaultRowHeight;
    this.align='l';
    this.noFocus=false;
    this.noFirst=false;
    this.drawLines=true;
  }

  public final boolean parse(String str)
  {
    // Options lie between offset 6 and the first '>' (code 62). Each pass jumps past the next ')';
    // if none is left, indexOf yields -1, i becomes 0 and the loop ends.
    int npos=str.indexOf(62);
    for (int i=6;(i>0)&&(i<npos);i=str.indexOf(")",i)+1)
    {
      String key;
      int pos;
      if (str.startsWith("(c:",i))
      {
        key=str.substring(i+3,str.indexOf(41,i));
        pos=key.indexOf('|');
        // (c:left|right) supplies both soft-key labels, split at the first '|'.
        this.softKeys=StringUtil.makeSoftKeys(
          key.substring(0,pos),key.substring(pos+1));
      }
      else if (str.startsWith("(cells:",i))
      {
        // (cells:R*C) allocates the grid. It must come before (sel:), (spl:) and (noFirst), which
        // read rowCount, colCount or colWidths.
        key=str.substring(i+7,str.indexOf(")",i));
        pos=key.indexOf('*');
        this.rowCount=Integer.parseInt(key.substring(0,pos));
        this.colCount=Integer.parseInt(key.substring(pos+1));
        this.cells=new TextMarkup[this.rowCount][this.colCount];
        this.colWidths=new int[this.colCount];
        for (int j=0;j<this.colWidths.length;j++)
          this.colWidths[j]=GameContext.unitSize*2;
      }
      else if (str.startsWith("(x:",i))
      {
        this.prefix=str.substring(i+3,str.indexOf(41,i));
      }
      else if (str.startsWith("(sel:",i))
      {
        this.selected=Integer.parseInt(str.substring(i+5,str.indexOf(")",i)));
        // Clamps the selection to the last cell; for example, a 3*4 grid with (sel:20) gives 11.
        if (this.selected>this.rowCount*this.colCount-1)
          this.selected=(this.rowCount*this.colCount-1);
      }
      else if (str.startsWith("(align:",i))
      {
        this.align=str.charAt(i+7);
      }
      else if (str.startsWith("(spl:",i))
      {
        key=str.substring(i+5,str.indexOf(")",i));
        pos=key.indexOf('*');
        int x=Integer.parseInt(key.substring(0,pos));
        int y=Integer.parseInt(key.substring(pos+1));
        // (spl:X*Y) sets column X to unitSize*Y/2, so Y=4 matches the default width of unitSize*2.
        this.colWidths[x]=(GameContext.unitSize*y/2);
      }
      else if (str.startsWith("(row)",i))
      {
        this.rowMode=true;
      }
      else if (str.startsWith("(noFocus)",i))
      {
        this.noFocus=true;
      }
      else if (str.startsWith("(noFirst)",i))
      {
        this.noFirst=true;
        // Moves an initial selection at cell 0 into row 1.
        if (this.selected==0)
          this.selected+=this.colCount;
      }
      else if (str.startsWith("(noline)",i))
      {
        this.drawLines=false;
      }
      else if (str.startsWith("(bg)",i))
      {
        this.bgIndex=-1;
      }
    }
    // Without a (cells:) option there is nothing to lay out, so parsing fails.
    if ((this.colCount==0)||(this.rowCount==0))
      return false;
    this.totalWidth=0;
    for (int i=0;i<this.colWidths.length;i++)
      this.totalWidth+=this.colWidths[i];
    // A narrow grid is centred: with a screen width of 240 and a total of 160, scrollX is 40.
    if (this.totalWidth<GameContext.screenWidth)
    {
      this.scrollX=(GameContext.screenWidth/2-this.totalWidth/2);
    }
    else
    {
      // A grid that is too wide is scaled in proportion: widths 200 and 100 on a 240-pixel screen
      // become 160 and 80.
      for (int i=0;i<this.colWidths.length;i++)
        this.colWidths[i]=(this.colWidths[i]*GameContext.screenWidth/this.totalWidth);
      this.totalWidth=GameContext.screenWidth;
    }
    String line;
    int i=npos+1;
    // The text between '>' and the next '|' is a header, unless the cells begin at once with '|['.
    if (!str.startsWith("|[",npos+1))
    {
      i=str.indexOf("|",i);
      this.header=new TextMarkup();
      line=str.substring(npos+1,i);
      this.header.wrapText(line,0,1000,'9','9');
    }
    // Rows are separated by '/'; in each row the first character is skipped and cells are split on
    // '|'.
    Tokenizer.reset(str,i,"/");
    Vector rows=new Vector();
    while ((line=Tokenizer.nextToken())!=null)
      rows.addElement(line);
    for (int p=0;(p<this.rowCount)&&(p<rows.size());p++)
    {
      String row;
      if ((row=(String)rows.elementAt(p)).length()>0)
      {
        int x1=0;
        Tokenizer.reset(row,1,"|");
        while ((line=Tokenizer.nextToken())!=null)
        {
          // An empty token still advances the column and leaves that cell null. Tokens beyond
          // colCount and rows beyond rowCount are ignored.
          if (line.length()>0)
          {
            TextMarkup cell=new TextMarkup();
            // A leading [label] is removed from the shown text and kept as the value reported when
            // the cell is chosen.
            if (line.charAt(0)=='[')
            {
              int x=line.indexOf(']');
              cell.label=line.substring(1,x);
              line=line.substring(x+1);
            }
            cell.wrapText(line,0,1000,'9','9');
            cell.totalWidth=this.colWidths[x1];
            this.cells[p][x1]=cell;
            // rowHeight grows to fit the tallest cell, so every row shares one height.
            if (this.rowHeight<cell.lineHeight)
              this.rowHeight=cell.lineHeight;
          }
          x1++;
          if (x1>=this.colCount)
            break;
        }
      }
    }
    // Default soft keys, used when no (c:) option was given.
    if (this.softKeys==null)
      this.softKeys=StringUtil.makeSoftKeys("[]{ok}\u786e\u5b9a","[]{del}\u8fd4\u56de");
    return true;
  }

  /**
   * Moves the selection or reports a choice; every path returns -1000.
   */
  public final int handleKey(int keyCode)
  {
    int action;
    // Action 1 moves back one row, wrapping from row 0 to the same column in the last row: in a
    // 3*4 grid, 2 becomes 10. Under noFirst, landing in row 0 also jumps to the last row.
    if ((action=GameContext.getGameAction(keyCode))==1)
    {
      if (this.selected>=this.colCount)
      {
        this.selected-=this.colCount;
      }
      else
      {
        this.selected+=(this.colCount*(this.rowCount-1));
      }
      if (this.noFirst)
        if (this.selected<this.colCount)
          this.selected+=(this.colCount*(this.rowCount-1));
    }
    else if (action==6)
    {
      // Action 6 moves forward one row. From the last row, % colCount returns to the same column
      // in row 0, or in row 1 under noFirst.
      if (this.selected<this.colCount*(this.rowCount-1))
      {
        this.selected+=this.colCount;
      }
      else
      {
        this.selected%=this.colCount;
      }
      if (this.noFirst)
        if (this.selected<this.colCount)
          this.selected+=this.colCount;
    }
    else if (action==2)
    {
      // Action 2 steps back one cell and wraps from 0 to the last cell; under noFirst in a 3*4
      // grid, 4 becomes 3 and then 11.
      this.selected-=1;
      if (this.selected<0)
      {
        this.selected=(this.colCount*this.rowCount-1);
      }
      if (this.noFirst)
        if (this.selected<this.colCount)
          this.selected+=(this.colCount*(this.rowCount-1));
    }
    else if (action==5)
    {
      // Action 5 steps forward one cell and wraps past the last cell to 0, which noFirst turns
      // into colCount.
      this.selected+=1;
      if (this.selected>this.colCount*this.rowCount-1)
      {
        this.selected=0;
      }
      if (this.noFirst)
        if (this.selected<this.colCount)
          this.selected+=this.colCount;
    }
    else if ((action==8)||(keyCode==-6))
    {
      // Confirm (action 8 or key -6): in row mode the first labelled cell of the selected row is
      // reported. Otherwise only the selected cell is reported, and an unlabelled selection leaves
      // the grid open.
      if (this.rowMode)
      {
        int pos=this.selected/this.colCount;
        for (int i=0;i<this.cells[pos].length;i++)
          if ((this.cells[pos][i]!=null)&&(this.cells[pos][i].label!=null))
          {
            GameContext.showMessage(prefix+this.cells[pos][i].label);
            // Removing this object from the window list closes the grid once the message has been
            // sent.
            GameContext.display.windows.removeElement(this);
            return -1000;
          }
      }
      else if ((this.cells[(this.selected/this.colCount)][(this.selected%this.colCount)]!=null)&&(this.cells[(this.selected/this.colCount)][(this.selected%this.colCount)].label!=null))
      {
        GameContext.showMessage(this.prefix+this.cells[(this.selected/this.colCount)][(this.selected%this.colCount)].label);
        GameContext.display.windows.removeElement(this);
      }
    }
    else if (keyCode==-7)
    {
      // Key -7 cancels, reporting the prefix followed by '?'.
      GameContext.showMessage(this.prefix+"?");
      GameContext.display.windows.removeElement(this);
    }
    return -1000;
  }

  /**
   * Turns a touch into key presses or a selection; it returns null for every touch.
   */
  public final int[] handlePointer(int[] pos)
  {
    if (pos==null)
      return null;
    // Soft-key taps reuse key codes -6 and -7 and clear the pending touch.
    if (GameContext.isLeftSoftTap(pos))
    {
      GameContext.pendingTouch=null;
      handleKey(-6);
      return null;
    }
    if (GameContext.isRightSoftTap(pos))
    {
      GameContext.pendingTouch=null;
      handleKey(-7);
      return null;
    }
    // A 20-pixel square at the top-right and another near the bottom-right act as the key codes
    // ui.getKeyCode returns for 1 and 6.
    if (GameContext.pointInRect(pos,GameContext.screenWidth-20,0, 20, 20))
    {
      handleKey(GameContext.ui.getKeyCode(1));
      GameContext.pendingTouch=null;
      return null;
    }
    if (GameContext.pointInRect(pos,GameContext.screenWidth-20,GameContext.screenHeight-30, 20, 20))
    {
      handleKey(GameContext.ui.getKeyCode(6));
      GameContext.pendingTouch=null;
      return null;
    }
    // Cells are hit-tested row by row at their column offset plus alignment, and only across the
    // text's lineWidth, not the whole column.
    int ry=this.headerHeight;
    for (int y=0;y<this.cells.length;y++)
    {
      for (int x=0;x<this.cells[y].length;x++)
        if (this.cells[y][x]!=null)
        {
          int rx=this.scrollX+columnOffset(x);
          if (this.align=='r') {
            rx+=this.colWidths[x]-this.cells[y][x].lineWidth;
          }
          else if (this.align=='c') {
            rx+=this.colWidths[x]/2-this.cells[y][x].lineWidth/2;
          }
          if (GameContext.pointInRect(pos,rx,this.scrollY+ry,this.cells[y][x].lineWidth,this.rowHeight))
          {
            // A first tap selects a cell; tapping the cell that is already selected confirms it,
            // as key -6 would.
            if (this.selected!=y*this.colCount+x)
              this.selected=(y*this.colCount+x);
            else
              handleKey(-6);
            return null;
          }
        }
      ry+=this.rowHeight;
    }
    return null;
  }

  public final byte priority(Vector layer)
  {
    return 0;
  }

  /**
   * Moves the grid 16 pixels per call toward the selected cell, whose screen position x,y is
   * passed in by paint; since paint calls it on every frame, a long scroll spans several frames.
   */
  private void adjustScroll(int x,int y)
  {
    if (x<0)
    {
      this.scrollX+=16;
      // Scrolling back stops at the grid's origin, so scrollX and scrollY stay at or below 0.
      if (this.scrollX>0)
        this.scrollX=0;
    }
    else if (x+this.colWidths[(this.selected%this.colCount)]>GameContext.screenWidth)
    {
      this.scrollX-=16;
    }
    // Scrolls down while the selection's top is at or above the header's bottom, a line set one
    // row lower under noFirst.
    if (y<=(this.header==null?0:this.header.lineHeight)+(this.noFirst?this.rowHeight:0))
    {
      this.scrollY+=16;
      if (this.scrollY>0)
        this.scrollY=0;
    }
    // The bottom 22 pixels are kept clear; a row that reaches into them scrolls the grid up.
    if (y+this.rowHeight>GameContext.screenHeight-22)
      this.scrollY-=16;
  }

  /**
   * Sums the widths of the columns before pos; pos equal to colCount gives the grid's right edge.
   */
  private int columnOffset(int pos)
  {
    int x=0;
    for (int i=0;i<pos;i++)
      x+=this.colWidths[i];
    return x;
  }

  /**
   * Draws the background, header, highlight, lines, cells, scroll arrows and soft keys in that
   * order, so later layers cover earlier ones.
   */
  public final void paint(Graphics g)
  {
    if (this.bgIndex==-1)
      GameContext.drawBackground(g,"tou7",0,0,GameContext.screenWidth,GameContext.screenHeight);
    this.headerHeight=this.header==null?0:this.header.lineHeight;
    // The scroll is adjusted before anything is drawn, so this frame already uses the new offsets.
    adjustScroll(this.scrollX+columnOffset(this.selected%this.colCount),this.scrollY+this.rowHeight*(this.selected/this.colCount)+this.headerHeight);
    // The header scrolls with the grid and is skipped once it lies fully above the top.
    if ((this.header!=null)&&(this.scrollY>=-this.headerHeight))
      this.header.drawText(g,57,(GameContext.screenWidth-this.header.lineWidth)/2,this.scrollY,false);
    int visible;
    // visible counts the rows, from row 0, whose bottom stays within screenHeight-22. With scrollY
    // 0, a header of 20, rows of 20 and a screen of 200, it stops at 7, because row 7 would end at
    // 180. If no row overflows, it is clamped to rowCount.
    for (visible=0;visible<=this.rowCount;visible++)
      if (this.scrollY+this.headerHeight+this.rowHeight*visible>GameContext.screenHeight-22)
      {
        visible--;
        break;
      }
    if (visible>this.rowCount)
      visible=this.rowCount;
    if (!this.noFocus)
    {
      int x=this.scrollX+columnOffset(this.selected%this.colCount);
      int y;
      // The highlight is drawn only when the selected row lies within the visible rows.
      if ((y=this.scrollY+this.rowHeight*(this.selected/this.colCount)+this.headerHeight)<this.scrollY+this.headerHeight+this.rowHeight*visible)
      {
        g.setClip(0,0, GameContext.screenWidth,GameContext.screenHeight);
        g.setColor(2196636);
        // Row mode highlights the full grid width plus 7 pixels.
        if (this.rowMode)
          g.fillRect(this.scrollX,y,this.totalWidth+7,this.rowHeight);
        else
          g.fillRect(x,y,this.colWidths[(this.selected%this.colCount)],this.rowHeight);
      }
    }
    if (this.drawLines)
    {
      g.setClip(0,0, GameContext.screenWidth,GameContext.screenHeight);
      g.setColor(16777215);
      int sy=this.scrollY+this.headerHeight;
      // one line above each row and one below the last
      for (int line=0;line<=this.rowCount;line++)
        g.drawLine(this.scrollX,sy+this.rowHeight*line,this.scrollX+this.totalWidth,sy+this.rowHeight*line);
      // Draws colCount+1 vertical lines, using columnOffset(colCount) for the right edge.
      for (int x=0;x<=this.colCount;x++)
        g.drawLine(this.scrollX+columnOffset(x),sy,this.scrollX+columnOffset(x),sy+this.rowHeight*this.rowCount);
    }
    int y=this.headerHeight;
    int i;
    for (i=0;i<this.cells.length;i++)
    {
      for (int x1=0;x1<this.cells[i].length;x1++)
      {
        if (this.cells[i][x1]!=null)
        {
          int x=this.scrollX+columnOffset(x1);
          // Alignment applies only to text narrower than its column; the last drawText argument is
          // true when the text is wider.
          if (this.cells[i][x1].lineWidth<this.colWidths[x1])
          {
            if (this.align=='r')
            {
              x+=this.colWidths[x1]-this.cells[i][x1].lineWidth;
            }
            else if (this.align=='c')
            {
              x+=this.colWidths[x1]/2-this.cells[i][x1].lineWidth/2;
            }
          }
          this.cells[i][x1].drawText(g,57,x,this.scrollY+y,this.cells[i][x1].lineWidth>this.colWidths[x1]);
        }
      }
      y+=this.rowHeight;
      // Drawing stops after visible rows, measured from y's starting value of the header height.
      if (this.header==null)
      {
        if (y>=this.rowHeight*visible)
          break;
      }
      else if (y>=this.rowHeight*visible+this.header.lineHeight)
        break;
    }
    // Shows an up arrow when the grid is scrolled down and a down arrow when rows were cut off;
    // animTick%4 moves both by up to 3 pixels.
    if (this.scrollY<0)
      GameContext.ui.drawArrow(g,GameContext.screenWidth-10,GameContext.animTick%4,2);
    if (i<this.cells.length-1)
      GameContext.ui.drawArrow(g,GameContext.screenWidth-10,GameContext.screenHeight-30-GameContext.animTick%4,3);
    // Only entries 1 and 3 of the soft-key array are shown.
    if (this.softKeys!=null)
      GameContext.ui.drawSoftKeyLabel(g,this.softKeys[1],this.softKeys[3],false);
  }

  public static void staticSuperCleaningRoutine()
  {
  }

  /**
   * Repeats the static initializer's classLoaded call with the same name;
   * staticSuperCleaningRoutine above does nothing.
   */
  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("OOO0");
  }
}
