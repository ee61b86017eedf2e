/*
 * Parses a text map description into packed node and link tables, lays the nodes out on a grid
 * that fits the screen, and draws and drives the result as a window in AccessStamp.screenManager.
 * loadMap fills every table and must succeed before paint, handleKey, handlePointer or runCommand
 * run, since they all index nodeData through cursorIndex. Keys and taps move cursorIndex or open
 * the shared map menu. Text commands passed to processCommands or runCommand go out through
 * AccessStamp.sendCommand with the map name and the selected node's id. computeLayout sets
 * cellSize, the origin and the grid bounds, which paint and handlePointer use the same way to turn
 * grid coordinates into pixels.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class MapScreen implements InputListener
{
	/**
	 * Map name from the tail section, appended to every command runCommand sends.
	 */
	public String mapName;
	public String title;
	/**
	 * Index of the node whose id matched fromId, or -1 when none matched; paint marks it with
	 * sprite frame 0.
	 */
	public int fromIndex = -1;
	/**
	 * Same for toId, marked with frame 2; loadMap prefers it as the starting cursor.
	 */
	public int toIndex = -1;
	/**
	 * Selected node; nodeData, nodeNames and nodeInfos are all indexed with it, so it must stay in
	 * 0..nodeCount-1.
	 */
	public int cursorIndex;
	public int nodeCount;
	// 6 bytes per node: x, y, color, flags, id high byte, id low byte
	public byte[] nodeData;
	public String[] nodeNames;
	// 4 bytes per link: x1, y1, x2, y2
	public byte[] linkData;
	/**
	 * Strip of 16-pixel sprite frames shared by all instances, loaded once by loadMap and released
	 * by staticSuperCleaningRoutine.
	 */
	public static Image iconImage;
	/**
	 * Map menu opened by handleKey or handlePointer; handleKey ignores all keys while it is set,
	 * and runCommand clears it.
	 */
	public MenuScreen popup;
	/**
	 * Fallback cell size, fontHeight*8/3 (42 for a 16-pixel font), used when computeLayout's
	 * fitted size is below 5 pixels.
	 */
	public int defaultCellSize;
	public int cellSize;
	/**
	 * Pixel position of grid cell (minX, minY); set only when computeLayout succeeds.
	 */
	public int originX;
	public int originY;
	/**
	 * Grid bounds over all nodes, in the single hex-digit units of nodeData, so each lies in
	 * 0..15.
	 */
	public int minX;
	public int minY;
	public int maxX;
	public int maxY;
	/**
	 * Height left for the grid: screen height minus one text line and 12 pixels.
	 */
	public int viewHeight;
	/**
	 * Fill colors indexed by a node's color byte; seven entries, so color digits must be 0..6.
	 */
	public int[] colorPalette = new int[]
	{
		0xFFFFFF, 0x06D3A8, 0xA9E714,
		0xEF3D2A, 0xF3F30D, 0xC0C0C0, 0xF78102
	};
	/**
	 * Two characters per node in node order; paint draws each as a digit, skipping '?' and
	 * stopping at 'n'.
	 */
	public String nodeStatus = null;
	/**
	 * Per-node tooltip text, with a fixed default for rows that have no '$' part.
	 */
	public String[] nodeInfos;
	public MenuScreen tooltip;
	/**
	 * Cursor index the current tooltip was built for, so paint rebuilds the tooltip only after the
	 * cursor moves.
	 */
	public int lastTooltipIndex = -1;
	/**
	 * Set when the mode token is "s"; hides node squares, city icons and the corner sprite.
	 */
	public boolean compactMode;
	/**
	 * City icon number per node, -1 for a plain colored square; null when no icon list was given.
	 */
	public int[] nodeIcons;
	/**
	 * Toggled by key code 42; hides the tooltip without stopping it from being rebuilt.
	 */
	public boolean showTooltips = true;
	public Image cityIconImage;
	public Image cursorImage;
	static
	{
		MultiME.classLoaded("bm");
	}

	/**
	 * Parses data, computes the layout and installs this screen as the active map window,
	 * returning true on success. The text is split at the first 0x16 into a head and a tail, each
	 * a '|' list. Any exception, such as more rows than the declared count or a malformed hex
	 * field, is caught and gives false.
	 */
	public final boolean loadMap(String data)
	{
		this.viewHeight = AccessStamp.screenHeight - AccessStamp.fontHeight - 12;
		this.defaultCellSize = AccessStamp.fontHeight * 8 / 3;
		boolean remote = false;
		try
		{
			// A leading 0x15 marks text that is parsed as given, bypassing the resource cache.
			if (data.charAt(0) == 0x15)
			{
				data = data.substring(1);
				remote = true;
			}
			// A missing separator makes indexOf return -1 and substring throw, which the catch
			// turns into false.
			int sep = data.indexOf("\u0016");
			String head = data.substring(0, sep);
			String tail = data.substring(sep + 1);
			int cutIndex = head.indexOf("\u0017");
			if (!remote)
			{
				// Head of the form name, 0x17, body: the body is cached under the name and then
				// parsed.
				if (cutIndex >= 0)
				{
					AccessStamp.resourceCache.put(head
						.substring(0, cutIndex), head = head
						.substring(cutIndex + 1));
				}
				else
				{
					// Head is only a name: the cached body is used; when nothing is cached, an
					// "mps e" request with the name is sent and loading stops with false.
					String rawName = head;
					head = (String)AccessStamp.resourceCache.get(rawName,
						AccessStamp.frameCounter);
					if (!AccessStamp.resourceCache.contains(rawName))
					{
						AccessStamp.sendCommand(new StringBuffer().append("mps e ")
							.append(rawName).toString());
						return false;
					}
				}
			}
			// UiUtil2 keeps one shared tokenizer and each setSource replaces its source, so all
			// head fields are read before the tail is set.
			UiUtil2.setSource(head, 0, "|");
			String titleName = UiUtil2.nextToken();
			String countSpec = UiUtil2.nextToken();
			String linkSpec = UiUtil2.nextToken();
			String iconSpec = UiUtil2.nextToken();
			// Tail fields in order: from id, to id, map name, mode, node status, alternative icon
			// list; absent trailing fields come back as null.
			UiUtil2.setSource(tail, 0, "|");
			// Ids are decimal; 65535 means no node and is never matched below.
			int fromId = Integer.parseInt(UiUtil2.nextToken());
			int toId = Integer.parseInt(UiUtil2.nextToken());
			this.mapName = UiUtil2.nextToken();
			String modeToken;
			if ((modeToken = UiUtil2.nextToken()) != null
				&& modeToken.equals("s"))
			{
				this.compactMode = true;
			}
			else
			{
				this.compactMode = false;
			}
			this.nodeStatus = UiUtil2.nextToken();
			String altIconSpec;
			// A non-empty icon list in the tail overrides the one in the head.
			if ((altIconSpec = UiUtil2.nextToken()) != null
				&& !"".equals(altIconSpec))
			{
				iconSpec = altIconSpec;
			}
			this.title = titleName;
			// countSpec is a comma list: a hex node count, then one row per node.
			UiUtil2.setSource(countSpec, 0, ",");
			this.nodeCount = Integer.parseInt(UiUtil2.nextToken(), 16);
			// Tables are sized from the declared count; a row beyond it throws and loadMap returns
			// false.
			this.nodeData = new byte[this.nodeCount * 6];
			this.nodeNames = new String[this.nodeCount];
			this.linkData = new byte[linkSpec.length()];
			this.nodeInfos = new String[this.nodeCount];
			int offset = 0;
			String row;
			// Row example "3A2105F3Inn$text": digits 3, A, 2, 1 give x=3, y=10, color 2, flags 1;
			// "05" and "F3" give id 5*256+243=1523; the name is "Inn" and the info "text".
			while ((row = UiUtil2.nextToken()) != null)
			{
				for (int c = 0; c < 4; ++c)
				{
					this.nodeData[offset + c] = (byte)Integer
						.parseInt(String.valueOf(row.charAt(c)), 16);
				}
				this.nodeData[offset + 4] = (byte)Integer.parseInt(row
					.substring(4, 6), 16);
				this.nodeData[offset + 5] = (byte)Integer.parseInt(row
					.substring(6, 8), 16);
				int nodeId;
				// If several rows carry the matching id, the last one sets the index.
				if ((nodeId =
					(this.nodeData[offset + 5] & 0xFF)
						+ ((this.nodeData[offset + 4] & 0xFF) << 8)) == fromId
					&& fromId != 65535)
				{
					this.fromIndex = offset / 6;
				}
				if (nodeId == toId && toId != 65535)
				{
					this.toIndex = offset / 6;
				}
				int dollar;
				String infoText;
				if ((dollar = row.indexOf("$")) != -1)
				{
					this.nodeNames[offset / 6] = row.substring(8, dollar);
					infoText = row.substring(dollar + 1);
				}
				else
				{
					this.nodeNames[offset / 6] = row.substring(8);
					infoText = "没有相关信息";
				}
				this.nodeInfos[offset / 6] = infoText;
				offset += 6;
			}
			// Each link digit is stored separately; paint reads them four at a time as one line
			// and ignores leftover digits.
			for (int c = 0; c < linkSpec.length(); ++c)
			{
				this.linkData[c] = (byte)Integer.parseInt(String
					.valueOf(linkSpec.charAt(c)), 16);
			}
			// The cursor starts on the destination, else the origin, else keeps its current value.
			if (this.toIndex != -1)
			{
				this.cursorIndex = this.toIndex;
			}
			else if (this.fromIndex != -1)
			{
				this.cursorIndex = this.fromIndex;
			}
			// Runs only after every row is parsed, since it needs the bounds of all nodes.
			this.computeLayout();
			if (iconImage == null)
			{
				iconImage = AccessStamp.loadImage("mp");
			}
			// The previous active map is taken out of the window list before this one is added.
			if (AccessStamp.screenManager.activeMap != null)
			{
				AccessStamp.screenManager.windows
					.removeElement(AccessStamp.screenManager.activeMap);
			}
			// One '&'-separated token per node in order; a blank token leaves -1, otherwise the
			// text after its first two characters is read as a decimal icon number, so "ab12"
			// gives 12.
			if (iconSpec != null && !"".equals(iconSpec))
			{
				UiUtil2.setSource(iconSpec, 0, "&");
				this.nodeIcons = new int[this.nodeCount];
				int idx = 0;
				String iconToken;
				while ((iconToken = UiUtil2.nextToken()) != null)
				{
					this.nodeIcons[idx] = -1;
					String trimmed;
					if ((trimmed = iconToken.trim()).length() > 0)
					{
						this.nodeIcons[idx] = Integer.parseInt(trimmed
							.substring(2));
					}
					++idx;
				}
			}
			// Registered last, so an exception above never makes this map the active one.
			AccessStamp.screenManager.activeMap = this;
			AccessStamp.screenManager.windows.addElement(this);
			AccessStamp.focusIndex = -1;
			return true;
		}
		catch (Exception ex)
		{
			Exception failure = ex;
			ex.printStackTrace();
			return false;
		}

	}

	/**
	 * Moves the cursor, opens the menu or closes the map for a key code, returning -1000 in every
	 * case; an input of -1000 passes straight through.
	 */
	public final int handleKey(int key)
	{
		int action;
		if (key == -1000)
		{
			return -1000;
		}
		if (this.popup == null)
		{
			// Actions 2 and 5 step through node order, wrapping at both ends; with 4 nodes,
			// stepping back from 0 gives 3.
			if ((action = AccessStamp.toGameAction(key)) == 2)
			{
				--this.cursorIndex;
				if (this.cursorIndex < 0)
				{
					this.cursorIndex = this.nodeCount - 1;
				}
			}
			else if (action == 5)
			{
				++this.cursorIndex;
				if (this.cursorIndex > this.nodeCount - 1)
				{
					this.cursorIndex = 0;
				}
			}
			else if (action == 1)
			{
				// Actions 1 and 6 jump to the nearest node on another row; see moveCursor.
				this.moveCursor(true);
			}
			else if (action == 6)
			{
				this.moveCursor(false);
			}
			else if (key == 42)
			{
				this.showTooltips = !this.showTooltips;
			}
			else if (action == 8 || key == -6)
			{
				if (this.popup != null)
				{
					AccessStamp.screenManager.windows.removeElement(this.popup);
				}
				// Action 8, or key -6, which handlePointer sends for a left soft-key hit, opens
				// the map menu as this screen's popup.
				this.popup = AccessStamp.screenManager.openMenu(
					AccessStamp.screenManager.mapMenu, true);
				return -1000;
			}
			else if (key == -7)
			{
				if (this.popup != null)
				{
					AccessStamp.screenManager.windows.removeElement(this.popup);
				}
				// Key -7, sent by handlePointer for a right soft-key hit, closes the map: it
				// leaves the window list and stops being the active map.
				AccessStamp.screenManager.windows.removeElement(this);
				AccessStamp.screenManager.activeMap = null;
			}
		}
		return -1000;
	}

	/**
	 * Runs each String element through runCommand and removes it when the result is non-zero;
	 * array elements are skipped and stay. Because runCommand always returns 1, every String is
	 * consumed, so ["map move", an int[], "map x"] ends as [the int[]]. A negative result would
	 * stop the scan and be returned.
	 */
	public final byte processCommands(Vector commands)
	{
		int index = 0;
		Object last = null;
		while (index < commands.size())
		{
			Object item = commands.elementAt(index);
			byte result = 0;
			if (!item.getClass().isArray())
			{
				result = this.runCommand((String)item);
			}
			if (result != 0)
			{
				if (commands.size() > index)
				{
					commands.removeElementAt(index);
				}
				if (result < 0)
				{
					return result;
				}
				// The index is not advanced after a removal, because the next element has shifted
				// into this slot.
				continue;
			}
			++index;
		}
		return 0;
	}

	/**
	 * Forwards a map command for the node under the cursor and always returns 1. Example: "map
	 * move" on node id 1523 in map "m1" sends "~map move m1 1523".
	 */
	public final byte runCommand(String command)
	{
		if (command.startsWith("map move"))
		{
			// A flags value of exactly 5 blocks moving: a fixed message is queued and nothing is
			// sent.
			if (this.nodeData[this.cursorIndex * 6 + 3] == 5)
			{
				AccessStamp.messageQueue
					.addElement("<pmg>那个地方您尚未探索，请探索过再试。");
			}
			else
			{
				int nodeId =
					((this.nodeData[this.cursorIndex * 6 + 4] & 0xFF) << 8)
						+ (this.nodeData[this.cursorIndex * 6 + 5] & 0xFF);
				AccessStamp.sendCommand(new StringBuffer().append("~")
					.append(command).append(" ").append(this.mapName)
					.append(" ").append(nodeId).toString());
				AccessStamp.gameUi.statusBar.setState(1, false);
			}
		}
		else if (command.startsWith("map ") && !command.endsWith(" ?"))
		{
			// Other "map " commands not ending in " ?" are sent the same way; "map move" is caught
			// by the branch above, and non-map commands or ones ending in " ?" send nothing.
			int nodeId =
				((this.nodeData[this.cursorIndex * 6 + 4] & 0xFF) << 8)
					+ (this.nodeData[this.cursorIndex * 6 + 5] & 0xFF);
			AccessStamp.sendCommand(new StringBuffer().append("~").append(command)
				.append(" ").append(this.mapName).append(" ").append(nodeId)
				.toString());
		}
		// The popup is dropped whatever was sent, which lets handleKey act on keys again.
		this.popup = null;
		return 1;
	}

	/**
	 * Finds the grid bounds of all nodes and picks the largest square cell, at most 32 pixels,
	 * that fits the span in both screenWidth and viewHeight, then centers the grid. Example: a
	 * 240x320 screen with a 16-pixel font gives viewHeight 292; x in 2..9 and y in 1..12 give
	 * spans 8 and 12, cell min(30, 24)=24, originX 120-96=24 and originY 152-144=8. A fit below 5
	 * pixels falls back to defaultCellSize and returns false with the origin unchanged.
	 */
	private boolean computeLayout()
	{
		// Start values 100 and 0 lie outside the 0..15 coordinate range, so the first node sets
		// every bound.
		this.minX = 100;
		this.maxX = 0;
		this.minY = 100;
		this.maxY = 0;
		int idx = 0;
		while (idx < this.nodeCount)
		{
			if (this.minX > this.nodeData[idx * 6])
			{
				this.minX = this.nodeData[idx * 6];
			}
			if (this.maxX < this.nodeData[idx * 6])
			{
				this.maxX = this.nodeData[idx * 6];
			}
			if (this.minY > this.nodeData[idx * 6 + 1])
			{
				this.minY = this.nodeData[idx * 6 + 1];
			}
			if (this.maxY < this.nodeData[idx * 6 + 1])
			{
				this.maxY = this.nodeData[idx * 6 + 1];
			}
			++idx;
		}
		// Spans count cells inclusively, so with at least one node a single column still has span
		// 1.
		int spanX = this.maxX - this.minX + 1;
		int spanY = this.maxY - this.minY + 1;
		this.cellSize = AccessStamp.screenWidth / spanX;
		if (this.cellSize > this.viewHeight / spanY)
		{
			this.cellSize = this.viewHeight / spanY;
		}
		this.cellSize = this.cellSize > 32 ? 32 : this.cellSize;
		if (this.cellSize < 5)
		{
			this.cellSize = this.defaultCellSize;
			return false;
		}
		this.originX =
			AccessStamp.screenWidth / 2 - spanX * this.cellSize / 2;
		this.originY =
			(AccessStamp.screenHeight - AccessStamp.fontHeight) / 2 - spanY
				* this.cellSize / 2;
		return true;
	}

	/**
	 * Moves the cursor to a node on a different row, scanning lower indices when forward is true
	 * and higher ones otherwise, and keeping the closest by squared grid distance; ties go to the
	 * first found. From the minY row with forward, it wraps to the last node; from the maxY row
	 * without forward, to node 0.
	 */
	private void moveCursor(boolean forward)
	{
		if (this.nodeData[this.cursorIndex * 6 + 1] == this.minY && forward)
		{
			this.cursorIndex = this.nodeCount - 1;
			return;
		}
		if (this.nodeData[this.cursorIndex * 6 + 1] == this.maxY
			&& !forward)
		{
			this.cursorIndex = 0;
			return;
		}
		int[] dist = new int[this.nodeCount];
		for (int k = 0; k < this.nodeCount; ++k)
		{
			dist[k] =
				(this.nodeData[k * 6] - this.nodeData[this.cursorIndex * 6])
					* (this.nodeData[k * 6] - this.nodeData[this.cursorIndex * 6])
					+ (this.nodeData[k * 6 + 1]
						- this.nodeData[this.cursorIndex * 6 + 1])
						* (this.nodeData[k * 6 + 1]
							- this.nodeData[this.cursorIndex * 6 + 1]);
		}
		// Distances are at most 15*15+15*15=450, so any qualifying node beats this start value; if
		// none qualifies, bestIndex stays 0.
		int best = 10000;
		int cand = this.cursorIndex;
		int bestIndex = 0;
		while ((cand += forward ? -1 : 1) >= 0 && cand < this.nodeCount)
		{
			if (best > dist[cand]
				&& this.nodeData[cand * 6 + 1] != this.nodeData[this.cursorIndex * 6 + 1])
			{
				bestIndex = cand;
				best = dist[cand];
			}
		}
		this.cursorIndex = bestIndex;
	}

	/**
	 * Draws one frame of the 16-pixel-wide iconImage strip by clipping to 16x16 at (x, y) and
	 * shifting the image left by frame*16, so frame 2 is drawn from x-32.
	 */
	private static void drawSprite(Graphics graphics, int x, int y,
		int frame)
	{
		graphics.setClip(x, y, 16, 16);
		graphics.drawImage(iconImage, x - frame * 16, y, 20);
	}

	/**
	 * Draws, in order, the background panel, link lines, nodes, status digits, cursor, origin and
	 * destination markers, title, selected node name, soft keys, corner sprite and tooltip; later
	 * items cover earlier ones.
	 */
	public final void paint(Graphics graphics)
	{
		AccessStamp.drawPanel(graphics, "tou5", 0, 0,
			AccessStamp.screenWidth, AccessStamp.screenHeight);
		graphics.setClip(0, 0, AccessStamp.screenWidth,
			AccessStamp.screenHeight);
		graphics.setColor(0xFFFFFF);
		// Each group of four link digits is one white line between two cells, each end a third of
		// a cell into its cell.
		for (int idx = 0; idx < this.linkData.length / 4; ++idx)
		{
			int x1 =
				this.cellSize * (this.linkData[idx * 4] - this.minX)
					+ this.cellSize / 3;
			int y1 =
				this.cellSize * (this.linkData[idx * 4 + 1] - this.minY)
					+ this.cellSize / 3;
			int x2 =
				this.cellSize * (this.linkData[idx * 4 + 2] - this.minX)
					+ this.cellSize / 3;
			int y2 =
				this.cellSize * (this.linkData[idx * 4 + 3] - this.minY)
					+ this.cellSize / 3;
			graphics.drawLine(this.originX + x1, this.originY + y1,
				this.originX + x2, this.originY + y2);
		}
		for (int idx = 0; idx < this.nodeCount; ++idx)
		{
			int x =
				this.cellSize * (this.nodeData[idx * 6] - this.minX)
					+ this.originX;
			int y =
				this.cellSize * (this.nodeData[idx * 6 + 1] - this.minY)
					+ this.originY;
			if (!this.compactMode)
			{
				if (this.nodeIcons == null || this.nodeIcons[idx] == -1)
				{
					// Flag bit 4 makes the square gray; otherwise the color byte picks the palette
					// entry.
					if ((this.nodeData[idx * 6 + 3] & 4) > 0)
					{
						graphics.setColor(0xC0C0C0);
					}
					else
					{
						graphics
							.setColor(this.colorPalette[this.nodeData[idx * 6 + 2] & 0xF]);
					}
					// The square fills three quarters of a cell and gets a black outline.
					graphics.fillRect(x, y, this.cellSize * 3 / 4,
						this.cellSize * 3 / 4);
					graphics.setColor(0);
					graphics.drawRect(x, y, this.cellSize * 3 / 4,
						this.cellSize * 3 / 4);
				}
				else
				{
					this.drawCityIcon(graphics, x, y, this.nodeIcons[idx]);
					graphics.setClip(0, 0, 240, 320);
				}
			}
			// Flag bit 1 adds sprite frame 1 at the cell center.
			if ((this.nodeData[idx * 6 + 3] & 1) > 0)
			{
				drawSprite(graphics, x + this.cellSize / 2,
					y + this.cellSize / 2, 1);
				graphics.setClip(0, 0, AccessStamp.screenWidth,
					AccessStamp.screenHeight);
			}
			// nodeStatus needs two characters per node. Digits are right-aligned 7 pixels apart:
			// for "35", 3 is drawn at x+4 and 5 at x+11.
			if (this.nodeStatus != null && !"".equals(this.nodeStatus))
			{
				String code = this.nodeStatus.substring(idx * 2, idx * 2 + 2);
				for (int ci = 0; ci < code.length(); ++ci)
				{
					if (code.charAt(ci) == 'n')
					{
						break;
					}
					if (code.charAt(ci) != '?')
					{
						AccessStamp.gameUi.drawDigit(graphics, x + 18
							- code.length() * 7 + ci * 7, y + 8, Integer
							.parseInt(new StringBuffer().append("")
								.append(code.charAt(ci)).toString()));
					}
				}
			}
		}
		// The cursor is drawn after all nodes, and the origin and destination markers then draw
		// over it.
		this
			.drawCursor(
				graphics,
				this.cellSize
					* (this.nodeData[this.cursorIndex * 6] - this.minX)
					+ this.originX,
				this.cellSize
					* (this.nodeData[this.cursorIndex * 6 + 1] - this.minY)
					+ this.originY);
		if (this.fromIndex >= 0)
		{
			int x =
				this.cellSize * (this.nodeData[this.fromIndex * 6] - this.minX)
					+ this.originX;
			int y =
				this.cellSize
					* (this.nodeData[this.fromIndex * 6 + 1] - this.minY)
					+ this.originY;
			drawSprite(graphics, x + this.cellSize / 4 + 4, y
				+ this.cellSize / 2 - 8, 0);
		}
		if (this.toIndex >= 0)
		{
			int x =
				this.cellSize * (this.nodeData[this.toIndex * 6] - this.minX)
					+ this.originX;
			int y =
				this.cellSize
					* (this.nodeData[this.toIndex * 6 + 1] - this.minY)
					+ this.originY;
			drawSprite(graphics, x + this.cellSize / 2 - 12, y
				+ this.cellSize / 2 - 8, 2);
		}
		graphics.setClip(0, 0, AccessStamp.screenWidth,
			AccessStamp.screenHeight);
		// A black copy one pixel down and right under the white text gives a shadow; anchor 20 is
		// top-left.
		graphics.setColor(0);
		graphics.drawString(this.title, 1, 1, 20);
		graphics.setColor(0xFFFFFF);
		graphics.drawString(this.title, 0, 0, 20);
		// The selected node's name is centered near the bottom edge; anchor 17 is top with
		// horizontal center.
		int textY = AccessStamp.screenHeight - AccessStamp.fontHeight - 2;
		graphics.setColor(0);
		graphics.drawString(this.nodeNames[this.cursorIndex],
			AccessStamp.screenWidth / 2 + 1, textY + 1, 17);
		graphics.setColor(0xFFFFFF);
		graphics.drawString(this.nodeNames[this.cursorIndex],
			AccessStamp.screenWidth / 2, textY, 17);
		if (this.popup == null)
		{
			AccessStamp.gameUi.drawSoftKeys(graphics, "选择", "退出", false);
		}
		if (!this.compactMode)
		{
			drawSprite(graphics, AccessStamp.screenWidth - 24, 8, 4);
		}
		// A new tooltip is built only when the cursor has moved since the last build and the node
		// has info text; otherwise the previous one is reused.
		if (this.lastTooltipIndex != this.cursorIndex
			&& this.nodeInfos[this.cursorIndex] != null
			&& this.nodeInfos[this.cursorIndex].length() > 0)
		{
			this.tooltip = new MenuScreen(40);
			this.tooltip.menuWidth = AccessStamp.screenWidth - 14;
			this.tooltip.totalHeight +=
				this.tooltip.parseItems(
					this.nodeInfos[this.cursorIndex], '0',
					this.tooltip.menuWidth);
			this.tooltip.menuState = 0;
			this.tooltip.menuX = 7;
			this.lastTooltipIndex = this.cursorIndex;
		}
		if (this.tooltip != null && this.showTooltips)
		{
			// Nodes in the upper half of the grid put the tooltip just above the bottom of the
			// screen; others put it at y 20.
			if (this.nodeData[this.cursorIndex * 6 + 1] <= (this.minY + this.maxY) / 2)
			{
				this.tooltip.itemTop =
					AccessStamp.screenHeight - 45
						- this.tooltip.totalHeight;
				this.tooltip.clipBottom = AccessStamp.screenHeight - 40;
			}
			else
			{
				this.tooltip.itemTop = 20;
				this.tooltip.clipBottom =
					this.tooltip.itemTop + this.tooltip.totalHeight;
			}
			this.tooltip.paint(graphics);
		}
	}

	/**
	 * Handles a tap (pointer non-null) or a long hold (pointer null), returning null when consumed
	 * and pointer otherwise. Taps check the soft keys first, then an 18x18 box at each node's
	 * top-left: a tap on another node selects it, and a tap on the selected node opens the map
	 * menu and sends it -6. A hold of more than 7 ticks on a node opens the menu the same way
	 * without moving the cursor, and clears heldPointer so it acts once.
	 */
	public final int[] handlePointer(int[] pointer)
	{
		if (pointer != null && AccessStamp.leftSoftKeyHit(pointer))
		{
			this.handleKey(-6);
			return null;
		}
		if (pointer != null && AccessStamp.rightSoftKeyHit(pointer))
		{
			this.handleKey(-7);
			return null;
		}
		for (int idx = 0; idx < this.nodeCount; ++idx)
		{
			int x =
				this.cellSize * (this.nodeData[idx * 6] - this.minX)
					+ this.originX;
			int y =
				this.cellSize * (this.nodeData[idx * 6 + 1] - this.minY)
					+ this.originY;
			if (pointer != null)
			{
				if (AccessStamp
					.hitTest(pointer, x, y, 18, 18))
				{
					if (this.cursorIndex != idx)
					{
						this.cursorIndex = idx;
					}
					else
					{
						if (this.popup != null)
						{
							AccessStamp.screenManager.windows
								.removeElement(this.popup);
						}
						this.popup = AccessStamp.screenManager.openMenu(
							AccessStamp.screenManager.mapMenu, true);
						this.popup.handleKey(-6);
					}
					return null;
				}
			}
			else if (AccessStamp.heldPointer != null
				&& AccessStamp.hitTest(
					AccessStamp.heldPointer, x, y, 18, 18)
				&& AccessStamp.pointerHoldTicks > 7)
			{
				if (this.popup != null)
				{
					AccessStamp.screenManager.windows
						.removeElement(this.popup);
				}
				this.popup = AccessStamp.screenManager.openMenu(
					AccessStamp.screenManager.mapMenu, true);
				this.popup.handleKey(-6);
				AccessStamp.heldPointer = null;
				return null;
			}
		}
		// Taps that hit no node go to AccessStamp.dispatchPointer; a null pointer is returned as
		// is.
		if (pointer != null && AccessStamp.dispatchPointer(this))
		{
			return null;
		}
		return pointer;
	}

	/**
	 * Draws one icon from the 22-pixel cityIcon sheet: 0..9 come from the first row and 10 and up
	 * from the second, so icon 12 places the image at (x-44, y-22). The clip is left set to the
	 * 22x22 cell.
	 */
	private void drawCityIcon(Graphics graphics, int x, int y, int icon)
	{
		graphics.setClip(x, y, 22, 22);
		if (this.cityIconImage == null)
		{
			this.cityIconImage = AccessStamp.loadImage("cityIcon");
		}
		if (icon < 10)
		{
			graphics.drawImage(this.cityIconImage, x - icon * 22, y, 0);
		}
		else
		{
			graphics.drawImage(this.cityIconImage, x - (icon - 10) * 22, y
				- 22, 0);
		}
	}

	/**
	 * Draws the 24x14 base from the sheet's top-left at (x, y), then the 24x16 region to its right
	 * just above it, alternating between 14 and 16 pixels up every two frames so that part moves
	 * by 2 pixels.
	 */
	private void drawCursor(Graphics graphics, int x, int y)
	{
		if (this.cursorImage == null)
		{
			this.cursorImage = AccessStamp.loadImage("curson");
		}
		graphics.setClip(x, y, 24, 14);
		graphics.drawImage(this.cursorImage, x, y, 0);
		if (AccessStamp.frameCounter / 2 % 2 == 0)
		{
			graphics.setClip(x, y - 14, 24, 16);
			graphics.drawImage(this.cursorImage, x - 24, y - 14, 0);
		}
		else
		{
			graphics.setClip(x, y - 16, 24, 16);
			graphics.drawImage(this.cursorImage, x - 24, y - 16, 0);
		}
	}

	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("bm");
	}

	public static void staticSuperCleaningRoutine()
	{
		// Drops the shared sprite strip; the next loadMap loads it again.
		iconImage = null;
	}
}
