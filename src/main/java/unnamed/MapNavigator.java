/*
 * Parses a text map description into grid entries with coordinates, colours, flags, 16-bit ids,
 * names and hints, and shows them as a navigable grid screen. loadMap splits the text into a
 * layout part, which may be stored in or looked up from Game.cache, and a state part. It fills the
 * entry arrays, sizes the grid with computeLayout, and pushes itself onto the screen stack as
 * Game.screens.mapScreen. handleKey and handlePointer move cursorIndex or open the map menu popup,
 * and handleCommand sends "map ..." commands carrying mapName and the cursor entry's id. paint
 * reads the same fields every frame, so it relies on a successful loadMap.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class MapNavigator implements Screen
{
  public String mapName;
  public String title;
  /**
   * Index of the entry whose id equals the first state number, or -1; painted with marker frame 0.
   */
  public int ownIconIndex = -1;
  /**
   * Index of the entry whose id equals the second state number, or -1; painted with marker frame
   * 2, and preferred over ownIconIndex as the starting cursor position.
   */
  public int otherIconIndex = -1;
  /**
   * Index of the selected entry; stepping wraps so it stays in 0..entryCount-1.
   */
  public int cursorIndex;
  public int entryCount;
  // six bytes per entry: x, y, colour index, flags, id high byte, id low byte
  public byte[] entryData;
  public String[] entryNames;
  /**
   * One value per hex digit of the edge string; each group of four is x1, y1, x2, y2 in grid units
   * for one line.
   */
  public byte[] edgeData;
  /**
   * Shared strip of 16-pixel-wide frames used by drawMarker; loaded once and cleared by
   * staticSuperCleaningRoutine.
   */
  public static Image mapImage;
  public MenuPanel2 popup;
  /**
   * Cell size used when computeLayout finds the fitted size below 5 pixels.
   */
  public int fallbackCellSize;
  public int cellSize;
  /**
   * Pixel position of grid cell (minX, minY); the cell of an entry at x is cellSize * (x - minX) +
   * originX.
   */
  public int originX;
  public int originY;
  /**
   * Bounding box of entry coordinates in grid units, filled by computeLayout.
   */
  public int minX;
  public int minY;
  public int maxX;
  public int maxY;
  public int viewHeight;
  /**
   * Fill colours chosen by the low four bits of an entry's colour byte; 16777215 is white.
   */
  public int[] cellColors = { 16777215, 447400, 11134740, 15678762, 15987469, 12632256, 16220418 };
  /**
   * Two characters per entry, in entry order: digits are drawn, '?' is skipped and 'n' ends the
   * pair.
   */
  public String markers = null;
  public String[] entryHints;
  public MenuPanel2 tooltip;
  /**
   * Cursor index the current tooltip was built for, so paint rebuilds it only after the cursor
   * moves.
   */
  public int tooltipIndex = -1;

  /**
   * Set by an "s" mode token; hides the squares, icons and the corner marker.
   */
  public boolean compactMode;

  /**
   * Per-entry icon index from the '&' list; -1 means draw a coloured square instead.
   */
  public int[] entryIds;
  public boolean hintsVisible = true;
  public Image cityIconImage;
  public Image cursorImage;

  public final boolean loadMap(String data)
  {
    // Leaves one text line plus 12 pixels below the grid for the name line.
    this.viewHeight = (Game.screenHeight - Game.fontHeight - 12);
    this.fallbackCellSize = (Game.fontHeight * 8 / 3);
    try
    {
      int i = 0;
      // a leading 0x15 means the layout is given inline and the cache is not used
      if (data.charAt(0) == 21)
      {
        data = data.substring(1);
        i = 1;
      }
      int j = data.indexOf("\u0016");
      String layout = data.substring(0, j);
      String state = data.substring(j + 1);
      int k = layout.indexOf("\u0017");
      if (i == 0)
      {
        if (k >= 0)
          Game.cache.putEntry(layout.substring(0, k), layout = layout.substring(k + 1));
        else
        {
          String key = layout;
          // The layout is only a key, so it is read from the cache; if nothing is stored, the
          // server is asked for it and no screen change happens.
          layout = (String)Game.cache.getEntry(key, Game.tick);
          if (!Game.cache.hasEntry(key))
          {
            Game.sendCommand("mps e " + key);
            return false;
          }
        }
      }
      // Layout fields, '|' separated: title, entry list, edge digits, default icon list.
      Tokenizer3.start(layout, 0, "|");
      String titleText = Tokenizer3.nextToken();
      layout = Tokenizer3.nextToken();
      String edges = Tokenizer3.nextToken();
      String ids = Tokenizer3.nextToken();
      // State fields: own id, other id, map name, mode flag, markers, and an optional icon list
      // that overrides the layout's one.
      Tokenizer3.start(state, 0, "|");
      // 65535 in either id disables its matching in the loop below.
      int m = Integer.parseInt(Tokenizer3.nextToken());
      int n = Integer.parseInt(Tokenizer3.nextToken());
      this.mapName = Tokenizer3.nextToken();
      String token = Tokenizer3.nextToken();
      if ((token != null) && (token.equals("s")))
        this.compactMode = true;
      else
        this.compactMode = false;
      this.markers = Tokenizer3.nextToken();
      token = Tokenizer3.nextToken();
      if ((token != null) && (!"".equals(token)))
        ids = token;
      this.title = titleText;
      Tokenizer3.start(layout, 0, ",");
      // The first comma token is the entry count in hex. Each later token holds four single hex
      // digits (x, y, colour, flags), two 2-digit hex id bytes, then the name, optionally followed
      // by "$hint".
      this.entryCount = Integer.parseInt(Tokenizer3.nextToken(), 16);
      this.entryData = new byte[this.entryCount * 6];
      this.entryNames = new String[this.entryCount];
      this.edgeData = new byte[edges.length()];
      this.entryHints = new String[this.entryCount];
      int i1 = 0;
      String entry;
      while ((entry = Tokenizer3.nextToken()) != null)
      {
        for (int i2 = 0; i2 < 4; i2++)
          this.entryData[(i1 + i2)] = ((byte)Integer.parseInt(String.valueOf(entry.charAt(i2)), 16));
        this.entryData[(i1 + 4)] = ((byte)Integer.parseInt(entry.substring(4, 6), 16));
        this.entryData[(i1 + 5)] = ((byte)Integer.parseInt(entry.substring(6, 8), 16));
        // Example: "35a10102Town" gives x=3, y=5, colour 10, flags 1, id 1*256+2 = 258 and name
        // "Town".
        int i3 = (this.entryData[(i1 + 5)] & 0xFF) + ((this.entryData[(i1 + 4)] & 0xFF) << 8);
        if ((i3 == m) && (m != 65535))
          this.ownIconIndex = (i1 / 6);
        if ((i3 == n) && (n != 65535))
          this.otherIconIndex = (i1 / 6);
        String hint;
        int dollar;
        if ((dollar = entry.indexOf("$")) != -1)
        {
          this.entryNames[(i1 / 6)] = entry.substring(8, dollar);
          hint = entry.substring(dollar + 1);
        }
        else
        {
          this.entryNames[(i1 / 6)] = entry.substring(8);
          // Entries without '$' get a fixed default hint, so the tooltip always has text for them.
          hint = "没有相关信息";
        }
        this.entryHints[(i1 / 6)] = hint;
        i1 += 6;
      }
      for (int i4 = 0; i4 < edges.length(); i4++)
        this.edgeData[i4] = ((byte)Integer.parseInt(String.valueOf(edges.charAt(i4)), 16));
      // With neither icon matched, cursorIndex keeps its previous value, 0 for a new instance.
      if (this.otherIconIndex != -1)
        this.cursorIndex = this.otherIconIndex;
      else if (this.ownIconIndex != -1)
        this.cursorIndex = this.ownIconIndex;
      computeLayout();
      if (mapImage == null)
        mapImage = Game.loadImage("mp");
      // Removes any earlier map screen from the stack so only this one stays.
      if (Game.screens.mapScreen != null)
        Game.screens.screenStack.removeElement(Game.screens.mapScreen);
      if ((ids != null) && (!"".equals(ids)))
      {
        // Each non-blank '&' token has its first two characters skipped and the rest parsed as
        // decimal; blank tokens give -1.
        Tokenizer3.start(ids, 0, "&");
        this.entryIds = new int[this.entryCount];
        int i5 = 0;
        String idToken;
        while ((idToken = Tokenizer3.nextToken()) != null)
        {
          this.entryIds[i5] = -1;
          String trimmed;
          if ((trimmed = idToken.trim()).length() > 0)
            this.entryIds[i5] = Integer.parseInt(trimmed.substring(2));
          i5++;
        }
      }
      Game.screens.mapScreen = this;
      Game.screens.screenStack.addElement(this);
      Game.focusIndex = -1;
      return true;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Returns -1000 for every key and does nothing while a popup is open. Actions 2 and 5 step
   * through entries in their list order with wrap-around; actions 1 and 6 jump to the nearest
   * entry on another row.
   */
  public final int handleKey(int key)
  {
    if ((key == -1000) || (this.popup != null))
      return -1000;
    int i = Game.keyToAction(key);
    if (i == 2)
    {
      this.cursorIndex -= 1;
      if (this.cursorIndex < 0)
        this.cursorIndex = (this.entryCount - 1);
    }
    else if (i == 5)
    {
      this.cursorIndex += 1;
      if (this.cursorIndex > this.entryCount - 1)
        this.cursorIndex = 0;
    }
    else if (i == 1)
    {
      moveToNeighbor(true);
    }
    else if (i == 6)
    {
      moveToNeighbor(false);
    }
    else if (key == 42)
    {
      // '*' toggles the hint panel
      this.hintsVisible = (!this.hintsVisible);
    }
    else if ((i == 8) || (key == -6))
    {
      if (this.popup != null)
        Game.screens.screenStack.removeElement(this.popup);
      // Action 8 or key -6 opens the map menu, removing an earlier popup first.
      this.popup = Game.screens.openMenu(Game.screens.mapMenu, true);
    }
    else if (key == -7)
    {
      // Key -7 closes the map: the popup and this screen leave the stack and mapScreen is cleared.
      if (this.popup != null)
        Game.screens.screenStack.removeElement(this.popup);
      Game.screens.screenStack.removeElement(this);
      Game.screens.mapScreen = null;
    }
    return -1000;
  }

  /**
   * Handles each non-array element; a handled one is removed and i is not advanced, so the next
   * element shifts into place. A negative result stops the walk with that code. handleCommand
   * always returns 1, so every String element is removed and array elements stay.
   */
  public final byte processCommands(Vector commands)
  {
    int i = 0;
    while (i < commands.size())
    {
      Object command = commands.elementAt(i);
      byte b = 0;
      if (!command.getClass().isArray())
        b = handleCommand((String)command);
      if (b != 0)
      {
        if (commands.size() > i)
          commands.removeElementAt(i);
        if (b < 0)
          return b;
      }
      else
      {
        i++;
      }
    }
    return 0;
  }

  /**
   * Always clears popup and returns 1, even for commands that send nothing, such as ones ending in
   * " ?".
   */
  public final byte handleCommand(String command)
  {
    if (command.startsWith("map move"))
    {
      // A flags byte of exactly 5 blocks the move and queues a message instead of sending.
      if (this.entryData[(this.cursorIndex * 6 + 3)] == 5)
      {
        Game.messageQueue.addElement("<pmg>那个地方您尚未探索，请探索过再试。");
      }
      else
      {
        // The id is rebuilt from bytes 4 and 5; for command "map move", map "m1" and id 258, the
        // sent text is "~map move m1 258", after which a wait panel opens.
        int i = ((this.entryData[(this.cursorIndex * 6 + 4)] & 0xFF) << 8) + (this.entryData[(this.cursorIndex * 6 + 5)] & 0xFF);
        Game.sendCommand("~" + command + " " + this.mapName + " " + i);
        Game.ui.waitPanel.open(1, false);
      }
    }
    else if ((command.startsWith("map ")) && (!command.endsWith(" ?")))
    {
      int j = ((this.entryData[(this.cursorIndex * 6 + 4)] & 0xFF) << 8) + (this.entryData[(this.cursorIndex * 6 + 5)] & 0xFF);
      Game.sendCommand("~" + command + " " + this.mapName + " " + j);
    }
    this.popup = null;
    return (byte)1;
  }

  /**
   * Picks the largest square cell that lets the bounding box fit both the screen width and
   * viewHeight, capped at 32. Example: width 240, box 10x6, viewHeight 280: 240/10=24 and
   * 280/6=46, so 24, with originX = 120 - 10*24/2 = 0. Below 5 it uses fallbackCellSize, returns
   * false and leaves the origin unchanged.
   */
  private boolean computeLayout()
  {
    // Start values of 100 and 0 lie outside the 0..15 range a single hex digit can give.
    this.minX = 100;
    this.maxX = 0;
    this.minY = 100;
    this.maxY = 0;
    for (int i = 0; i < this.entryCount; i++)
    {
      if (this.minX > this.entryData[(i * 6 + 0)])
        this.minX = this.entryData[(i * 6 + 0)];
      if (this.maxX < this.entryData[(i * 6 + 0)])
        this.maxX = this.entryData[(i * 6 + 0)];
      if (this.minY > this.entryData[(i * 6 + 1)])
        this.minY = this.entryData[(i * 6 + 1)];
      if (this.maxY < this.entryData[(i * 6 + 1)])
        this.maxY = this.entryData[(i * 6 + 1)];
    }
    int j = this.maxX - this.minX + 1;
    int k = this.maxY - this.minY + 1;
    this.cellSize = (Game.screenWidth / j);
    if (this.cellSize > this.viewHeight / k)
      this.cellSize = (this.viewHeight / k);
    this.cellSize = (this.cellSize > 32 ? 32 : this.cellSize);
    if (this.cellSize < 5)
    {
      this.cellSize = this.fallbackCellSize;
      return false;
    }
    this.originX = (Game.screenWidth / 2 - j * this.cellSize / 2);
    this.originY = ((Game.screenHeight - Game.fontHeight) / 2 - k * this.cellSize / 2);
    return true;
  }

  /**
   * On the top row, moving up goes to the last entry; on the bottom row, moving down goes to the
   * first. Otherwise it scans entry indices from the cursor toward the start (up) or the end
   * (down) and picks the nearest entry whose y differs. Equal distances keep the one found first,
   * and if nothing qualifies the cursor becomes 0.
   */
  private void moveToNeighbor(boolean up)
  {
    if ((this.entryData[(this.cursorIndex * 6 + 1)] == this.minY) && (up))
    {
      this.cursorIndex = (this.entryCount - 1);
      return;
    }
    if ((this.entryData[(this.cursorIndex * 6 + 1)] == this.maxY) && (!up))
    {
      this.cursorIndex = 0;
      return;
    }
    int[] distances = new int[this.entryCount];
    for (int i = 0; i < this.entryCount; i++)
      distances[i] = ((this.entryData[(i * 6)] - this.entryData[(this.cursorIndex * 6)]) * (this.entryData[(i * 6)] - this.entryData[(this.cursorIndex * 6)]) + (this.entryData[(i * 6 + 1)] - this.entryData[(this.cursorIndex * 6 + 1)]) * (this.entryData[(i * 6 + 1)] - this.entryData[(this.cursorIndex * 6 + 1)]));
    // Larger than any squared distance between 0..15 coordinates, whose maximum is 450.
    int j = 10000;
    int k = this.cursorIndex;
    int m = 0;
    // nearest entry on another row, searched in the direction of movement
    while (true)
    {
      k += (up ? -1 : 1);
      if ((k < 0) || (k >= this.entryCount))
        break;
      if ((j > distances[k]) && (this.entryData[(k * 6 + 1)] != this.entryData[(this.cursorIndex * 6 + 1)]))
      {
        m = k;
        j = distances[k];
      }
    }
    this.cursorIndex = m;
  }

  /**
   * The clip shows one 16x16 frame and the strip is shifted left by frame*16 to bring it into
   * view; callers reset the clip afterwards. Anchor 20 is TOP|LEFT.
   */
  private static void drawMarker(Graphics g, int x, int y, int frame)
  {
    g.setClip(x, y, 16, 16);
    g.drawImage(mapImage, x - frame * 16, y, 20);
  }

  /**
   * Layers are drawn from back to front: background, edges, entries, cursor, own and other
   * markers, title, name, soft keys, corner marker, tooltip.
   */
  public final void paint(Graphics g)
  {
    Game.drawBackground(g, "tou5", 0, 0, Game.screenWidth, Game.screenHeight);
    g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    g.setColor(16777215);
    for (int i = 0; i < this.edgeData.length / 4; i++)
    {
      // Line ends sit a third of a cell in from the cell corner; with cellSize 24, x=3 and minX=0
      // this gives 72+8 = 80.
      int j = this.cellSize * (this.edgeData[(i * 4)] - this.minX) + this.cellSize / 3;
      int k = this.cellSize * (this.edgeData[(i * 4 + 1)] - this.minY) + this.cellSize / 3;
      int m = this.cellSize * (this.edgeData[(i * 4 + 2)] - this.minX) + this.cellSize / 3;
      int n = this.cellSize * (this.edgeData[(i * 4 + 3)] - this.minY) + this.cellSize / 3;
      g.drawLine(this.originX + j, this.originY + k, this.originX + m, this.originY + n);
    }
    for (int i = 0; i < this.entryCount; i++)
    {
      // Top-left pixel of the entry's cell; the square covers three quarters of it.
      int i1 = this.cellSize * (this.entryData[(i * 6)] - this.minX) + this.originX;
      int i2 = this.cellSize * (this.entryData[(i * 6 + 1)] - this.minY) + this.originY;
      if (!this.compactMode)
      {
        // entryIds is only filled when an icon list was given; without it every entry is a square.
        if (this.entryIds == null || this.entryIds[i] == -1)
        {
          // Flag bit 4 overrides the colour with grey.
          if ((this.entryData[(i * 6 + 3)] & 0x4) > 0)
            g.setColor(12632256);
          else
            g.setColor(this.cellColors[(this.entryData[(i * 6 + 2)] & 0xF)]);
          g.fillRect(i1, i2, this.cellSize * 3 / 4, this.cellSize * 3 / 4);
          g.setColor(0);
          g.drawRect(i1, i2, this.cellSize * 3 / 4, this.cellSize * 3 / 4);
        }
        else
        {
          drawCityIcon(g, i1, i2, this.entryIds[i]);
          g.setClip(0, 0, 240, 320);
        }
      }
      // Flag bit 1 adds marker frame 1 at the cell centre.
      if ((this.entryData[(i * 6 + 3)] & 0x1) > 0)
      {
        drawMarker(g, i1 + this.cellSize / 2, i2 + this.cellSize / 2, 1);
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
      }
      if ((this.markers != null) && (!"".equals(this.markers)))
      {
        // Two digits start at i1+4 and i1+11, 7 pixels apart.
        String digits = this.markers.substring(i * 2, i * 2 + 2);
        for (int n = 0; (n < digits.length()) && (digits.charAt(n) != 'n'); n++)
          if (digits.charAt(n) != '?')
            Game.ui.drawDigit(g, i1 + 18 - digits.length() * 7 + n * 7, i2 + 8, Integer.parseInt("" + digits.charAt(n)));
      }
    }
    drawCursor(g, this.cellSize * (this.entryData[(this.cursorIndex * 6)] - this.minX) + this.originX, this.cellSize * (this.entryData[(this.cursorIndex * 6 + 1)] - this.minY) + this.originY);
    if (this.ownIconIndex >= 0)
    {
      int i = this.cellSize * (this.entryData[(this.ownIconIndex * 6)] - this.minX) + this.originX;
      int j = this.cellSize * (this.entryData[(this.ownIconIndex * 6 + 1)] - this.minY) + this.originY;
      drawMarker(g, i + this.cellSize / 4 + 4, j + this.cellSize / 2 - 8, 0);
    }
    if (this.otherIconIndex >= 0)
    {
      int i = this.cellSize * (this.entryData[(this.otherIconIndex * 6)] - this.minX) + this.originX;
      int k = this.cellSize * (this.entryData[(this.otherIconIndex * 6 + 1)] - this.minY) + this.originY;
      drawMarker(g, i + this.cellSize / 2 - 12, k + this.cellSize / 2 - 8, 2);
    }
    g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    g.setColor(0);
    // Each text is drawn in black one pixel down-right, then in white, to give a shadow.
    g.drawString(this.title, 1, 1, 20);
    g.setColor(16777215);
    g.drawString(this.title, 0, 0, 20);
    int m = Game.screenHeight - Game.fontHeight - 2;
    g.setColor(0);
    // Anchor 17 is TOP|HCENTER, which centres the entry name on the screen.
    g.drawString(this.entryNames[this.cursorIndex], Game.screenWidth / 2 + 1, m + 1, 17);
    g.setColor(16777215);
    g.drawString(this.entryNames[this.cursorIndex], Game.screenWidth / 2, m, 17);
    if (this.popup == null)
      Game.ui.drawSoftKeys(g, "选择", "退出", false);
    if (!this.compactMode)
      drawMarker(g, Game.screenWidth - 24, 8, 4);
    // Builds a new tooltip only when the cursor has moved to an entry with a non-empty hint.
    if ((this.tooltipIndex != this.cursorIndex) && (this.entryHints[this.cursorIndex] != null) && (this.entryHints[this.cursorIndex].length() > 0))
    {
      this.tooltip = new MenuPanel2(40);
      this.tooltip.panelWidth = (Game.screenWidth - 14);
      this.tooltip.totalHeight += this.tooltip.appendItems(this.entryHints[this.cursorIndex], '0', this.tooltip.panelWidth);
      this.tooltip.actionCode = 0;
      this.tooltip.panelX = 7;
      this.tooltipIndex = this.cursorIndex;
    }
    if ((this.tooltip != null) && (this.hintsVisible))
    {
      // keep the hint on the half of the screen away from the cursor
      if (this.entryData[(this.cursorIndex * 6 + 1)] <= (this.minY + this.maxY) / 2)
      {
        this.tooltip.drawY = (Game.screenHeight - 45 - this.tooltip.totalHeight);
        this.tooltip.bottomY = (Game.screenHeight - 40);
      }
      else
      {
        this.tooltip.drawY = 20;
        this.tooltip.bottomY = (this.tooltip.drawY + this.tooltip.totalHeight);
      }
      this.tooltip.paint(g);
    }
  }

  /**
   * Soft-key hits are turned into keys -6 and -7. A tap in the fixed 18x18 area at an entry's cell
   * selects it; tapping the selected entry opens the map menu and passes -6 to it. With a null
   * point, a press held over an entry for more than 7 pressDuration units does the same and clears
   * pressPoint. It returns null when it consumes the input, otherwise the point.
   */
  public final int[] handlePointer(int[] point)
  {
    if ((point != null) && (Game.isLeftSoftKeyHit(point)))
    {
      handleKey(-6);
      return null;
    }
    if ((point != null) && (Game.isRightSoftKeyHit(point)))
    {
      handleKey(-7);
      return null;
    }
    for (int i = 0; i < this.entryCount; i++)
    {
      int j = this.cellSize * (this.entryData[(i * 6)] - this.minX) + this.originX;
      int k = this.cellSize * (this.entryData[(i * 6 + 1)] - this.minY) + this.originY;
      if (point != null)
      {
        if (Game.hitTest(point, j, k, 18, 18))
        {
          if (this.cursorIndex != i)
          {
            this.cursorIndex = i;
          }
          else
          {
            if (this.popup != null)
              Game.screens.screenStack.removeElement(this.popup);
            this.popup = Game.screens.openMenu(Game.screens.mapMenu, true);
            this.popup.handleKey(-6);
          }
          return null;
        }
      }
      else if ((Game.pressPoint != null) && (Game.hitTest(Game.pressPoint, j, k, 18, 18)) && (Game.pressDuration > 7))
      {
        if (this.popup != null)
          Game.screens.screenStack.removeElement(this.popup);
        this.popup = Game.screens.openMenu(Game.screens.mapMenu, true);
        this.popup.handleKey(-6);
        Game.pressPoint = null;
        return null;
      }
    }
    if ((point != null) && (Game.isPointerConsumed(this)))
      return null;
    return point;
  }

  /**
   * Icons are 22x22 frames in two rows: indices 0..9 use the first row, and 10 and above use the
   * second, shifted up 22 so that row falls inside the clip. The image is loaded on first use.
   */
  private void drawCityIcon(Graphics g, int x, int y, int iconIndex)
  {
    g.setClip(x, y, 22, 22);
    if (this.cityIconImage == null)
      this.cityIconImage = Game.loadImage("cityIcon");
    if (iconIndex < 10)
      g.drawImage(this.cityIconImage, x - iconIndex * 22, y, 0);
    else
      g.drawImage(this.cityIconImage, x - (iconIndex - 10) * 22, y - 22, 0);
  }

  /**
   * Draws the 24x14 top-left part of the image at the point, then a 24x16 frame from the second
   * column above it. That frame is shifted up by 14 or 16 pixels, switching every two ticks.
   */
  private void drawCursor(Graphics g, int x, int y)
  {
    if (this.cursorImage == null)
      this.cursorImage = Game.loadImage("curson");
    g.setClip(x, y, 24, 14);
    g.drawImage(this.cursorImage, x, y, 0);
    if (Game.tick / 2 % 2 == 0)
    {
      g.setClip(x, y - 14, 24, 16);
      g.drawImage(this.cursorImage, x - 24, y - 14, 0);
    }
    else
    {
      g.setClip(x, y - 16, 24, 16);
      g.drawImage(this.cursorImage, x - 24, y - 16, 0);
    }
  }

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("hs");
  }

  /**
   * Drops the shared marker image; the next loadMap loads it again.
   */
  public static void staticSuperCleaningRoutine()
  {
    mapImage = null;
  }

  static
  {
    MultiME.classLoaded("hs");
  }
}
