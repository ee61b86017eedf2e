/*
 * Shows a grid of text cells built from a config string and turns keys or taps into one command.
 * parseConfig must run first: it reads options from index 6 up to '>', sizes the rows and columns,
 * then fills cells from the body, where an entry written [cmd]text carries a command. handleKey
 * moves the flat selected index with wrap-around. On confirm or cancel it sends prefix plus the
 * command, or plus "?", through AccessStamp and removes the menu from the main screen's overlays.
 * paint scrolls toward the selection each frame and records titleHeight, which handlePointer reads
 * to map taps onto cells and keys.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class SelectionMenu implements InputListener {
	/**
	 * Indexed [row][column]. A cell stays null when its entry is empty or its row is missing, and
	 * every reader skips nulls.
	 */
	private MenuItem[][] cells;
	private int columnCount;
	private int rowCount;
	private int[] colWidths;
	private int totalWidth;
	public String[] softKeys;
	private MenuItem title;
	private char align;
	
	private int scrollY, scrollX;
	/**
	 * Flat cell index, row * columnCount + column; in a 3-column grid, index 7 is row 2, column 1.
	 */
	private int selected;
	private boolean rowMode, noFocus, noFirst;
	/**
	 * Put in front of every command that handleKey sends.
	 */
	private String prefix = "";
	/**
	 * Set by paint and read by handlePointer, so taps are hit-tested against the layout of the
	 * last painted frame.
	 */
	public int titleHeight;
	private int bgIndex = -1;
	/**
	 * Starts at the line height and only grows, in parseConfig, to the tallest cell, so all rows
	 * share one height.
	 */
	private int rowHeight = AccessStamp.lineHeight;
	private boolean drawLines;
	
	static{
		MultiME.classLoaded("bv");
	}
	
	public SelectionMenu() {
		align = 'l';
		drawLines = true;
	}
	
	/**
	 * Ignores pendingOps and returns 0 on every call.
	 */
	public final byte getMode(Vector pendingOps) {
		return 0;
	}
	
	/**
	 * Returns false and builds no rows unless the header sets both counts through (cells:R*C).
	 * Options are read in order, so (sel:), (spl:) and (noFirst) rely on (cells:) appearing before
	 * them.
	 */
	public final boolean parseConfig(final String config) {
		boolean parsed = false;
		int headerEnd = config.indexOf('>');
		int pos = 6;
		// Each pass handles the option starting at pos and then jumps past its ')'. With no
		// further ')', indexOf gives -1, pos becomes 0 and the loop stops.
		while(pos > 0 && pos < headerEnd) {
			
			if(config.startsWith("(c:", pos)) {
				String keys = config.substring(pos + 3, config.indexOf(')', pos));
				int startIdx = keys.indexOf('|');
				softKeys = StringUtil.makeSoftKeys(keys.substring(0, startIdx), keys.substring(startIdx + 1));
			}
			else if(config.startsWith("(cells:", pos)) {
				String cellsInfo = config.substring(pos + 7, config.indexOf(")", pos));
				int startIdx = cellsInfo.indexOf('*');
				// (cells:2*3) gives 2 rows and 3 columns, each column first charWidth * 2 pixels
				// wide.
				rowCount = Integer.parseInt(cellsInfo.substring(0, startIdx));
				columnCount = Integer.parseInt(cellsInfo.substring(startIdx + 1));
				cells = new MenuItem[rowCount][columnCount];
				colWidths = new int[columnCount];
				for(int i = 0; i < colWidths.length; i++) {
					colWidths[i] = AccessStamp.charWidth * 2;
				}
			}
			else if(config.startsWith("(x:", pos)) {
				prefix = config.substring(pos + 3, config.indexOf(')', pos));
			}
			else if(config.startsWith("(sel:", pos)) {
				selected = Integer.parseInt(config.substring(pos + 5, config.indexOf(")", pos)));
				// Clamped to the last cell, which needs the grid size from an earlier (cells:).
				if(selected > rowCount * columnCount - 1) selected = rowCount * columnCount - 1;
			}
			else if(config.startsWith("(align:", pos)) {
				align = config.charAt(pos + 7);
			}
			else if(config.startsWith("(spl:", pos)) {
				String info = config.substring(pos + 5, config.indexOf(")", pos));
				int idx = info.indexOf('*');
				int colId = Integer.parseInt(info.substring(0, idx));
				int width = Integer.parseInt(info.substring(idx + 1));
				// The width is given in half characters: (spl:1*10) sets column 1 to charWidth *
				// 10 / 2, five characters wide.
				colWidths[colId] = AccessStamp.charWidth * width / 2;
			}
			else if(config.startsWith("(row)", pos)) {
				rowMode = true;
			}
			else if(config.startsWith("(noFocus)", pos)) {
				noFocus = true;
			}
			else if(config.startsWith("(noFirst)", pos)) {
				noFirst = true;
				if(selected == 0) {
					// With noFirst, row 0 cannot be selected, so a default first cell moves one
					// row down.
					selected += columnCount;
				}
			}
			else if(config.startsWith("(noline)", pos)) {
				drawLines = false;
			}
			else if(config.startsWith("(bg)", pos)) {
				bgIndex = -1;
			}
			pos =  config.indexOf(")", pos) + 1;
		}
		if(columnCount != 0 && rowCount != 0) {
			parsed = true;
			totalWidth = 0;
			for(int i = 0; i < colWidths.length; i++) {
				totalWidth += colWidths[i];
			}
			// A narrower grid is centred: a screen of 240 and a total of 120 give scrollX = 120 -
			// 60 = 60. A wider grid is shrunk in proportion, so widths 200 and 100 on a 240 screen
			// become 160 and 80.
			if(totalWidth < AccessStamp.screenWidth) {
				scrollX = AccessStamp.screenWidth / 2 - totalWidth / 2;
			} else {
				for(int i = 0; i < colWidths.length; i++) {
					colWidths[i] = colWidths[i] * AccessStamp.screenWidth / totalWidth;
				}
				totalWidth = AccessStamp.screenWidth;
			}
			int start = headerEnd + 1;
			// The text between '>' and the next '|' becomes the title, unless the body starts
			// straight away with "|[".
			if(!config.startsWith("|[", start)) {
				int end = config.indexOf("|", start);
				title = new MenuItem();
				String titleText = config.substring(headerEnd + 1, end);
				title.setText(titleText, 0, 1000, '9', '9');
				start = end;
			}
			UiUtil2.setSource(config, start, "/");
			String nextLine;
			Vector rows = new Vector();
			while((nextLine = UiUtil2.nextToken()) != null) {
				rows.addElement(nextLine);
			}
			String str = null;
			int colId = 0;
			// Rows past rowCount are dropped. Each row is split from its second character, entries
			// fill columns in order, and an empty entry still uses up a column.
			for(int i = 0; i < rowCount && i < rows.size(); i++) {
				str = (String)rows.elementAt(i);
				if(str.length() > 0) {
					colId = 0;
					UiUtil2.setSource(str, 1, "|");
					while((nextLine = UiUtil2.nextToken()) != null) {
						if(nextLine.length() > 0) {
							MenuItem item = new MenuItem();
							// A leading [cmd] becomes the cell's command and is cut from the shown
							// text. Cells without one keep a null command, and confirming on them
							// does nothing.
							if(nextLine.charAt(0) == '[') {
								int startIdx = nextLine.indexOf(']');
								item.command = nextLine.substring(1, startIdx);
								nextLine = nextLine.substring(startIdx + 1);
							}
							item.setText(nextLine, 0, 1000, '9', '9');
							item.maxWidth = colWidths[colId];
							cells[i][colId] = item;
							if(rowHeight < item.height) {
								rowHeight = item.height;
							}
						}
						// Entries beyond columnCount in a row are ignored.
						if(++colId >= columnCount) break;
					}
				}	
			}
			
			// Used when no (c:) option was given.
			if(softKeys == null)
				softKeys = StringUtil.makeSoftKeys("[]{ok}\u786e\u5b9a", "[]{del}\u8fd4\u56de");
		}
		return parsed;
	}
	
	/**
	 * Maps one tap to key handling and returns null on every path. The soft keys act as confirm
	 * (-6) and cancel (-7). Boxes of 20 pixels at the top right and near the bottom right send the
	 * up and down game keys; paint draws its scroll arrows at those spots.
	 */
	public final int[] handlePointer(int[] point) {
		if(point != null) {
			if(AccessStamp.isLeftSoftKey(point)) {
				AccessStamp.pendingPointer = null;
				handleKey(-6);
				return null;
			}
			if(AccessStamp.isRightSoftKey(point)) {
				AccessStamp.pendingPointer = null;
				handleKey(-7);
				return null;
			}
			if(AccessStamp.isInRect(point, AccessStamp.screenWidth - 20, 0, 20, 20)) {
				handleKey(AccessStamp.canvas.getKeyCode(1));
				AccessStamp.pendingPointer = null;
				return null;
			}
			if(AccessStamp.isInRect(point, AccessStamp.screenWidth - 20, AccessStamp.screenHeight - 30, 20, 20)) {
				handleKey(AccessStamp.canvas.getKeyCode(6));
				AccessStamp.pendingPointer = null;
				return null;
			}
			// Cells are hit-tested with the same alignment shift paint uses, over the cell's own
			// width and the shared row height. A first tap selects a cell and a second tap on it
			// confirms.
			int r = 0, h = titleHeight;
			for(int i = 0; i < cells.length; i++) {
				for(int j = 0; j < cells[i].length; j++) {
					if(cells[i][j] == null) continue;
					r = scrollX + columnOffset(j);
					if(align == 'r') {
						r += colWidths[j] - cells[i][j].width;
					} else if(align == 'c') {
						r += colWidths[j] / 2 - cells[i][j].width / 2;
					}
					if(AccessStamp.isInRect(point, r, scrollY + h, cells[i][j].width, rowHeight)) {
						if(selected != i * columnCount + j) {
							selected = i * columnCount + j;
						} else {
							handleKey(-6);
						}
						return null;
					}
				}
				h += rowHeight;
			}
		}
		return null;
	}

	/**
	 * Moves the selection with wrap-around or sends a command, and returns -1000 on every path.
	 */
	public final int handleKey(int keyCode) {
		int xx = -1000;
		//游戏动作：1上 6下 2左 5右 8确认
		int action = AccessStamp.toGameAction(keyCode);
		// Up from row 0 wraps to the same column of the last row, and with noFirst a landing in
		// row 0 also jumps there. Example with 3 rows of 4: selected 5 goes to 1, then to 9.
		if(action == 1) {
			if(selected >= columnCount) {
				selected -= columnCount;
			} else {
				selected += columnCount * (rowCount - 1);
			}
			if(noFirst && selected < columnCount) {
				selected += columnCount * (rowCount - 1);
			}
		} else if(action == 6) {
			// Down from the last row wraps to row 0, or to row 1 when noFirst is set.
			if(selected < columnCount * (rowCount - 1)) {
				selected += columnCount;
			} else {
				selected %= columnCount;
			}
			if(noFirst && selected < columnCount) {
				selected += columnCount;
			}
		} else if(action == 2) {
			// Left and right step through cells in reading order, wrapping between the first and
			// last cell. With noFirst, a step into row 0 is pushed to the last row or to row 1.
			selected--;
			if(selected < 0) {
				selected = columnCount * rowCount - 1;
			}
			if(noFirst && selected < columnCount) {
				selected += columnCount * (rowCount - 1);
			}
		} else if(action == 5) {
			selected++;
			if(selected > columnCount * rowCount - 1) {
				selected = 0;
			}
			if(noFirst && selected < columnCount) {
				selected += columnCount;
			}
		} else if(action == 8 || keyCode == -6) {
			// In row mode, the first cell of the selected row that has a command is sent. If no
			// cell in that row has one, the menu stays open.
			if(rowMode) {
				int row = selected / columnCount;
				for(int j = 0; j < cells[row].length; j++) {
					if(cells[row][j] != null && cells[row][j].command != null) {
						AccessStamp.sendCommand(prefix + cells[row][j].command);
						AccessStamp.mainScreen.overlays.removeElement(this);
						return -1000;
					}
				}
			}
			else if(cells[selected / columnCount][selected % columnCount] != null && cells[selected / columnCount][selected % columnCount].command != null) {
				AccessStamp.sendCommand(prefix + cells[selected / columnCount][selected % columnCount].command);
				AccessStamp.mainScreen.overlays.removeElement(this);
			}
		} else if(keyCode == -7) {
			// Cancel sends the prefix followed by "?" and closes the menu.
			AccessStamp.sendCommand(prefix+"?");
			AccessStamp.mainScreen.overlays.removeElement(this);
		}
		return xx;
	}
	
	/**
	 * 把选中的项滚到视野中
	 */
	private void adjustScroll(int selX, int selY) {
		// Moves at most 16 pixels per axis on each call. paint calls it every frame, so a distant
		// selection scrolls into view over several frames. Scrolling left or up stops at 0, and 22
		// pixels stay free at the bottom, the same limit paint uses.
		if(selX < 0) {
			scrollX+=16;
			if(scrollX > 0) 
				scrollX = 0;
		} else if(selX + colWidths[selected % columnCount] > AccessStamp.screenWidth)
			scrollX-=16;
		// The top threshold also covers the title and, with noFirst, one more row, so selecting
		// row 1 pulls row 0 back into view.
		if(selY <= (noFirst?rowHeight:0) + (title == null?0:title.height)) {
			scrollY+=16;
			if(scrollY > 0) 
				scrollY = 0;
		}
		if(selY + rowHeight > AccessStamp.screenHeight - 22)
			scrollY-=16;
	}
	
	/**
	 * Sums the widths of the columns to the left of number: widths 20, 30 and 40 give 50 for
	 * column 2, and columnCount gives the grid's right edge.
	 */
	private int columnOffset(int number) {
		int offset = 0;
		for(int i = 0; i < number; i++) {
			offset += colWidths[i];
		}
		return offset;
	}
	
	/**
	 * Each frame first refreshes titleHeight and nudges the scroll toward the selection. It then
	 * draws the highlight, grid lines, cells, arrows and soft keys in that order, so the text sits
	 * on top of the highlight and the lines.
	 */
	public final void paint(Graphics g) {
		if(bgIndex == -1) AccessStamp.drawBackground(g, "tou7", 0, 0, AccessStamp.screenWidth, AccessStamp.screenHeight);
		int r, x = 0;
		titleHeight = title == null?0:title.height;
		adjustScroll(scrollX + columnOffset(selected % columnCount), scrollY + rowHeight * (selected / columnCount) + titleHeight);
		if(title != null && scrollY >= -titleHeight)
			title.paint(g, 57, (AccessStamp.screenWidth - title.width) / 2, scrollY, false);
			
		// Finds r, the number of rows from row 0 whose bottom stays above screenHeight - 22. With
		// scrollY 0, a title of 20, rows of 20 and a screen of 200, the check first fails at r =
		// 8, since 180 > 178, which leaves r = 7.
		for(r = 0; r <= rowCount; r++) {
			if(scrollY + titleHeight + rowHeight * r > AccessStamp.screenHeight - 22) {
				r--;
				break;
			}
		}
		//如果显示的行数超过rowCount，则设为rowCount
		int lastRow = 0;
		if(r > rowCount) {
			r = rowCount;
		}
		if(!noFocus) {
			int curX = scrollX + columnOffset(selected % columnCount);
			int curY = scrollY + titleHeight + rowHeight * (selected / columnCount);
			// The highlight is drawn only when the selected row is among the r rows that fit. Row
			// mode fills the whole row plus 7 pixels; otherwise only the selected column is
			// filled.
			if(curY < scrollY + titleHeight + rowHeight * r) {
				g.setClip(0, 0, AccessStamp.screenWidth, AccessStamp.screenHeight);
				g.setColor(0x21849c);
				if(rowMode) {
					g.fillRect(scrollX, curY, totalWidth + 7, rowHeight);
				} else {
					g.fillRect(curX, curY, colWidths[selected % columnCount], rowHeight);
				}
			}
		}
		if(drawLines) {
			g.setClip(0, 0, AccessStamp.screenWidth, AccessStamp.screenHeight);
			g.setColor(0xffffff);
			int y1 = scrollY + titleHeight;
			// Lines are drawn for every row and column, including those scrolled off screen.
			for(int ln = 0; ln <= rowCount; ln++) {
				g.drawLine(scrollX, y1 + rowHeight * ln, scrollX + totalWidth, y1 + rowHeight * ln);
			}
			for(int c = 0; c <= columnCount; c++) {
				g.drawLine(scrollX + columnOffset(c), y1, scrollX + columnOffset(c), y1 + rowHeight * rowCount);
			}
		}
		int h1 = titleHeight;
		for(lastRow = 0; lastRow < cells.length; lastRow++) {
			for(int c = 0; c < cells[lastRow].length; c++) {
				if(cells[lastRow][c] == null) continue;
				x = scrollX + columnOffset(c);
				// Alignment applies only to cells narrower than their column. The last paint
				// argument is true exactly when the cell is wider than its column.
				if(cells[lastRow][c].width < colWidths[c]) {
					if(align == 'r') {
						x += colWidths[c] - cells[lastRow][c].width;
					} else if(align == 'c') {
						x += colWidths[c] / 2 - cells[lastRow][c].width / 2;
					}
				}
				cells[lastRow][c].paint(g, 57, x, scrollY + h1, cells[lastRow][c].width > colWidths[c]);
			}
			h1 += rowHeight;
			// Stops after r rows have been drawn, leaving lastRow at r - 1. If it never stops,
			// lastRow ends at cells.length.
			if(title == null?h1 >= rowHeight * r:h1 >= rowHeight * r + title.height)
				break;
		}
		
		// The frame counter modulo 4 shifts each arrow by 0 to 3 pixels. The top arrow shows while
		// the grid is scrolled down, and the bottom one while rows remain below lastRow.
		if(scrollY < 0) {
			AccessStamp.canvas.drawArrow(g, AccessStamp.screenWidth - 10, AccessStamp.frameCount % 4, 2);
		}
		if(lastRow < cells.length - 1) {
			AccessStamp.canvas.drawArrow(g, AccessStamp.screenWidth - 10, AccessStamp.screenHeight - 30 - AccessStamp.frameCount % 4, 3);
		}
		
		//画按钮
		if(softKeys != null)
			AccessStamp.canvas.drawSoftKeys(g, softKeys[1], softKeys[3], false);
		
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bv");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
