/*
 * Builds a table of RichText cells from one spec string. The user moves a row-major selection with
 * keys or taps; choosing a cell sends its label, with the configured prefix, as a command and
 * removes the menu from the screen layers. load must succeed first, because it sets the grid,
 * column widths and row height that every other method reads. paint refreshes headerHeight and
 * moves scrollX and scrollY toward the selection on each frame, and handlePointer hit-tests cells
 * with those values.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class GridMenu2 implements Renderable {
	/**
	 * Copied from the header's line height on each paint, so taps before the first paint ignore
	 * any header.
	 */
	public int headerHeight;
	private int rowCount;
	private int columnCount;
	private RichText[][] cells;
	private int[] columnWidths;
	private char alignment;
	private int rowHeight;
	private boolean rowSelect;
	private boolean drawGrid;
	private RichText header;
	private int scrollX;
	private int scrollY;
	public String[] labels;
	private String prefix;
	/**
	 * Row-major index, row * columnCount + column: with 3 columns, index 7 is row 2, column 1.
	 */
	private int selectedIndex;
	private int backgroundMode;
	private int tableWidth;
	private boolean noFocus;
	private boolean noFirst;
	static {
		MultiME.classLoaded("dx");
	}
	public GridMenu2() {
		this.prefix = "";
		this.backgroundMode = -1;
		this.rowHeight = Game.fontHeight;
		this.alignment = 'l';
		this.noFocus = false;
		this.noFirst = false;
		this.drawGrid = true;
	}
	public final boolean load(String spec) {
		// Char 62 is '>': options come before it, and the header and rows come after it.
		int headerEnd = spec.indexOf(62);
		// options in parentheses come before the '>' that ends the header
		for(int pos = 6; pos > 0 && pos < headerEnd; pos = spec.indexOf(")", pos) + 1) {
			if(spec.startsWith("(c:", pos)) {
				String value = spec.substring(pos + 3, spec.indexOf(41, pos));
				int separator = value.indexOf(124);
				this.labels = StringUtil2.splitLabels(value.substring(0, separator), value.substring(separator + 1));
			} else if(spec.startsWith("(cells:", pos)) {
				// (cells:R*C) gives each column two cell units of width; (sel:), (spl:) and
				// (noFirst) read these sizes, so this option must come first.
				String value = spec.substring(pos + 7, spec.indexOf(")", pos));
				int separator = value.indexOf(42);
				this.rowCount = Integer.parseInt(value.substring(0, separator));
				this.columnCount = Integer.parseInt(value.substring(separator + 1));
				this.cells = new RichText[this.rowCount][this.columnCount];
				this.columnWidths = new int[this.columnCount];

				for(int i = 0; i < this.columnWidths.length; ++i) {
					this.columnWidths[i] = Game.cellUnit * 2;
				}
			} else if(spec.startsWith("(x:", pos)) {
				this.prefix = spec.substring(pos + 3, spec.indexOf(41, pos));
			} else if(spec.startsWith("(sel:", pos)) {
				this.selectedIndex = Integer.parseInt(spec.substring(pos + 5, spec.indexOf(")", pos)));
				// Clamped to the last cell, for example 11 in a 4*3 grid.
				if(this.selectedIndex > this.rowCount * this.columnCount - 1) {
					this.selectedIndex = this.rowCount * this.columnCount - 1;
				}
			} else if(spec.startsWith("(align:", pos)) {
				this.alignment = spec.charAt(pos + 7);
			} else if(spec.startsWith("(spl:", pos)) {
				String value = spec.substring(pos + 5, spec.indexOf(")", pos));
				int separator = value.indexOf(42);
				int column = Integer.parseInt(value.substring(0, separator));
				int units = Integer.parseInt(value.substring(separator + 1));
				// Width is given in half cell units: 3 gives 1.5 units, while the default equals
				// 4.
				this.columnWidths[column] = Game.cellUnit * units / 2;
			} else if(spec.startsWith("(row)", pos)) {
				this.rowSelect = true;
			} else if(spec.startsWith("(noFocus)", pos)) {
				this.noFocus = true;
			} else if(spec.startsWith("(noFirst)", pos)) {
				this.noFirst = true;
				// Moves a default selection of 0 to the first cell of row 1, because row 0 is
				// skipped.
				if(this.selectedIndex == 0) {
					this.selectedIndex += this.columnCount;
				}
			} else if(spec.startsWith("(noline)", pos)) {
				this.drawGrid = false;
			} else if(spec.startsWith("(bg)", pos)) {
				this.backgroundMode = -1;
			}
		}

		// Without a nonzero row and column count, nothing else is parsed and load returns false.
		if(this.columnCount != 0 && this.rowCount != 0) {
			this.tableWidth = 0;

			for(int i = 0; i < this.columnWidths.length; ++i) {
				this.tableWidth += this.columnWidths[i];
			}

			// Narrow tables are centred; wider ones have each column scaled by screenWidth /
			// tableWidth, so widths 200 and 100 on a 240-pixel screen become 160 and 80.
			if(this.tableWidth < Game.screenWidth) {
				this.scrollX = Game.screenWidth / 2 - this.tableWidth / 2;
			} else {
				for(int i = 0; i < this.columnWidths.length; ++i) {
					this.columnWidths[i] = this.columnWidths[i] * Game.screenWidth / this.tableWidth;
				}

				this.tableWidth = Game.screenWidth;
			}

			int bodyStart = headerEnd + 1;
			// The text between '>' and the next '|' is the header, unless the body starts at once
			// with "|[".
			if(!spec.startsWith("|[", headerEnd + 1)) {
				bodyStart = spec.indexOf("|", bodyStart);
				this.header = new RichText();
				String headerText = spec.substring(headerEnd + 1, bodyStart);
				this.header.wrapText(headerText, 0, 1000, '9', '9');
			}

			// Each token that UiUtil2 yields with separator "/" becomes one row string; rows
			// beyond rowCount are ignored.
			UiUtil2.setSource(spec, bodyStart, "/");
			Vector rows = new Vector();

			String token;
			while((token = UiUtil2.nextToken()) != null) {
				rows.addElement(token);
			}

			for(int row = 0; row < this.rowCount && row < rows.size(); ++row) {
				String rowText;
				if((rowText = (String)rows.elementAt(row)).length() > 0) {
					int column = 0;
					// Tokenizing starts at index 1, skipping the row's first character.
					UiUtil2.setSource(rowText, 1, "|");

					while(true) {
						String cellText;
						if((cellText = UiUtil2.nextToken()) == null) {
							break;
						}

						// An empty token leaves its cell null but still uses up a column.
						if(cellText.length() > 0) {
							RichText cell = new RichText();
							// A leading [label] becomes the command sent when the cell is chosen;
							// a cell without one does nothing when activated.
							if(cellText.charAt(0) == '[') {
								int labelEnd = cellText.indexOf(93);
								cell.label = cellText.substring(1, labelEnd);
								cellText = cellText.substring(labelEnd + 1);
							}

							cell.wrapText(cellText, 0, 1000, '9', '9');
							cell.clipWidth = this.columnWidths[column];
							this.cells[row][column] = cell;
							// rowHeight grows to the tallest cell, starting from the font height.
							if(this.rowHeight < cell.lineHeight) {
								this.rowHeight = cell.lineHeight;
							}
						}

						++column;
						if(column >= this.columnCount) {
							break;
						}
					}
				}
			}

			if(this.labels == null) {
				this.labels = StringUtil2.splitLabels("[]{ok}确定", "[]{del}返回");
			}

			return true;
		} else {
			return false;
		}
	}
	/**
	 * Action codes 1, 2, 5, 6 and 8 match Canvas UP, LEFT, RIGHT, DOWN and FIRE; each move wraps
	 * at the grid edges, and every path returns -1000.
	 */
	public final int handleKey(int keyCode) {
		int action;
		if((action = Game.mapKey(keyCode)) == 1) {
			if(this.selectedIndex >= this.columnCount) {
				this.selectedIndex -= this.columnCount;
			} else {
				this.selectedIndex = this.columnCount * (this.rowCount - 1) + this.selectedIndex;
			}

			// With noFirst, landing in row 0 jumps to the last row: with 3 columns and 4 rows,
			// going up from index 4 gives 1 and then 10.
			if(this.noFirst && this.selectedIndex < this.columnCount) {
				this.selectedIndex = this.columnCount * (this.rowCount - 1) + this.selectedIndex;
			}
		} else if(action == 6) {
			if(this.selectedIndex < this.columnCount * (this.rowCount - 1)) {
				this.selectedIndex += this.columnCount;
			} else {
				this.selectedIndex %= this.columnCount;
			}

			// With noFirst, row 0 is skipped by moving on into row 1.
			if(this.noFirst && this.selectedIndex < this.columnCount) {
				this.selectedIndex = this.columnCount + this.selectedIndex;
			}
		} else if(action == 2) {
			--this.selectedIndex;
			if(this.selectedIndex < 0) {
				this.selectedIndex = this.columnCount * this.rowCount - 1;
			}

			if(this.noFirst && this.selectedIndex < this.columnCount) {
				this.selectedIndex = this.columnCount * (this.rowCount - 1) + this.selectedIndex;
			}
		} else if(action == 5) {
			++this.selectedIndex;
			if(this.selectedIndex > this.columnCount * this.rowCount - 1) {
				this.selectedIndex = 0;
			}

			if(this.noFirst && this.selectedIndex < this.columnCount) {
				this.selectedIndex = this.columnCount + this.selectedIndex;
			}
		} else if(action != 8 && keyCode != -6) {
			if(keyCode == -7) {
				Game.sendCommand(this.prefix + "?");
				Game.screenManager.layers.removeElement(this);
			}
		} else {
			// In row mode, the first labelled cell of the selected row is sent; if no cell has a
			// label, the menu stays open.
			if(this.rowSelect) {
				int row = this.selectedIndex / this.columnCount;

				for(int column = 0; column < this.cells[row].length; ++column) {
					if(this.cells[row][column] != null && this.cells[row][column].label != null) {
						Game.sendCommand(this.prefix + this.cells[row][column].label);
						Game.screenManager.layers.removeElement(this);
						return -1000;
					}
				}

				return -1000;
			}

			if(this.cells[this.selectedIndex / this.columnCount][this.selectedIndex % this.columnCount] != null && this.cells[this.selectedIndex / this.columnCount][this.selectedIndex % this.columnCount].label != null) {
				Game.sendCommand(this.prefix + this.cells[this.selectedIndex / this.columnCount][this.selectedIndex % this.columnCount].label);
				Game.screenManager.layers.removeElement(this);
			}
		}

		return -1000;
	}
	/**
	 * Soft-key taps map to codes -6 and -7, and the two 20-pixel corner boxes map to the Canvas UP
	 * and DOWN keys. A tap on a cell selects it, and a second tap activates it through
	 * handleKey(-6).
	 */
	public final int[] handlePointer(int[] touch) {
		if(touch != null) {
			if(Game.hitLeftSoftKey(touch)) {
				Game.pendingPointer = null;
				this.handleKey(-6);
				return null;
			}

			if(Game.hitRightSoftKey(touch)) {
				Game.pendingPointer = null;
				this.handleKey(-7);
				return null;
			}

			if(Game.hitTest(touch, Game.screenWidth - 20, 0, 20, 20)) {
				this.handleKey(Game.canvas.getKeyCode(1));
				Game.pendingPointer = null;
				return null;
			}

			if(Game.hitTest(touch, Game.screenWidth - 20, Game.screenHeight - 30, 20, 20)) {
				this.handleKey(Game.canvas.getKeyCode(6));
				Game.pendingPointer = null;
				return null;
			}

			int rowY = this.headerHeight;

			for(int row = 0; row < this.cells.length; ++row) {
				for(int column = 0; column < this.cells[row].length; ++column) {
					if(this.cells[row][column] != null) {
						int cellX = this.scrollX + this.columnOffset(column);
						if(this.alignment == 'r') {
							cellX += this.columnWidths[column] - this.cells[row][column].lineWidth;
						} else if(this.alignment == 'c') {
							cellX += this.columnWidths[column] / 2 - this.cells[row][column].lineWidth / 2;
						}

						// The hit box is only as wide as the text, not the whole column, and is
						// one row high.
						if(Game.hitTest(touch, cellX, this.scrollY + rowY, this.cells[row][column].lineWidth, this.rowHeight)) {
							if(this.selectedIndex != row * this.columnCount + column) {
								this.selectedIndex = row * this.columnCount + column;
							} else {
								this.handleKey(-6);
							}

							return null;
						}
					}
				}

				rowY += this.rowHeight;
			}
		}

		return null;
	}
	/**
	 * Ignores its argument and returns 0.
	 */
	public final byte runCommands(Vector entries) {
		return 0;
	}
	/**
	 * Moves the view 16 pixels per call toward the focused cell at (x, y), so a distant selection
	 * scrolls in over several frames; the offsets are capped at 0 when scrolling back.
	 */
	private void scrollIntoView(int x, int y) {
		if(x < 0) {
			this.scrollX += 16;
			if(this.scrollX > 0) {
				this.scrollX = 0;
			}
		} else if(x + this.columnWidths[this.selectedIndex % this.columnCount] > Game.screenWidth) {
			this.scrollX -= 16;
		}

		// With noFirst, the top limit adds one row, so row 0 stays visible while row 1 is
		// selected.
		if(y <= (this.header == null?0:this.header.lineHeight) + (this.noFirst?this.rowHeight:0)) {
			this.scrollY += 16;
			if(this.scrollY > 0) {
				this.scrollY = 0;
			}
		}

		if(y + this.rowHeight > Game.screenHeight - 22) {
			this.scrollY -= 16;
		}

	}
	/**
	 * Passing columnCount gives the whole table width, which the last vertical grid line uses.
	 */
	private int columnOffset(int column) {
		int offset = 0;

		for(int i = 0; i < column; ++i) {
			offset += this.columnWidths[i];
		}

		return offset;
	}
	public final void paint(Graphics g) {
		if(this.backgroundMode == -1) {
			Game.drawBackground(g, "tou7", 0, 0, Game.screenWidth, Game.screenHeight);
		}

		this.headerHeight = this.header == null?0:this.header.lineHeight;
		// The focus is found before scrolling so scrollIntoView can step toward it, then found
		// again below with the new offsets.
		int focusX = this.scrollX + this.columnOffset(this.selectedIndex % this.columnCount);
		int focusY = this.scrollY + this.rowHeight * (this.selectedIndex / this.columnCount) + this.headerHeight;
		this.scrollIntoView(focusX, focusY);
		if(this.header != null && this.scrollY >= -this.headerHeight) {
			this.header.paint(g, 57, (Game.screenWidth - this.header.lineWidth) / 2, this.scrollY, false);
		}

		int visibleRows;
		// Counts the rows that fit above screenHeight - 22: with scrollY 0, no header, rowHeight
		// 20 and screenHeight 200, nine rows end at 180 > 178, so visibleRows is 8.
		for(visibleRows = 0; visibleRows <= this.rowCount; ++visibleRows) {
			if(this.scrollY + this.headerHeight + this.rowHeight * visibleRows > Game.screenHeight - 22) {
				--visibleRows;
				break;
			}
		}

		if(visibleRows > this.rowCount) {
			visibleRows = this.rowCount;
		}

		if(!this.noFocus) {
			focusX = this.scrollX + this.columnOffset(this.selectedIndex % this.columnCount);
			focusY = this.scrollY + this.rowHeight * (this.selectedIndex / this.columnCount) + this.headerHeight;
			// The highlight is drawn only when the focused row's top lies within the visible rows.
			if(focusY < this.scrollY + this.headerHeight + this.rowHeight * visibleRows) {
				g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
				g.setColor(2196636);
				if(this.rowSelect) {
					g.fillRect(this.scrollX, focusY, this.tableWidth + 7, this.rowHeight);
				} else {
					g.fillRect(focusX, focusY, this.columnWidths[this.selectedIndex % this.columnCount], this.rowHeight);
				}
			}
		}

		if(this.drawGrid) {
			g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
			g.setColor(16777215);
			int gridTop = this.scrollY + this.headerHeight;

			// one horizontal line for each row boundary
			for(int line = 0; line <= this.rowCount; ++line) {
				g.drawLine(this.scrollX, gridTop + this.rowHeight * line, this.scrollX + this.tableWidth, gridTop + this.rowHeight * line);
			}

			for(int column = 0; column <= this.columnCount; ++column) {
				// Vertical lines span every row.
				g.drawLine(this.scrollX + this.columnOffset(column), gridTop, this.scrollX + this.columnOffset(column), gridTop + this.rowHeight * this.rowCount);
			}
		}

		int rowY = this.headerHeight;

		int row;
		for(row = 0; row < this.cells.length; ++row) {
			for(int column = 0; column < this.cells[row].length; ++column) {
				if(this.cells[row][column] != null) {
					int cellX = this.scrollX + this.columnOffset(column);
					// Alignment applies only to text narrower than its column; wider text is
					// painted with the last argument true.
					if(this.cells[row][column].lineWidth < this.columnWidths[column]) {
						if(this.alignment == 'r') {
							cellX += this.columnWidths[column] - this.cells[row][column].lineWidth;
						} else if(this.alignment == 'c') {
							cellX += this.columnWidths[column] / 2 - this.cells[row][column].lineWidth / 2;
						}
					}

					this.cells[row][column].paint(g, 57, cellX, this.scrollY + rowY, this.cells[row][column].lineWidth > this.columnWidths[column]);
				}
			}

			rowY += this.rowHeight;
			// Painting stops once visibleRows rows have been drawn below the header.
			if(this.header == null) {
				if(rowY >= this.rowHeight * visibleRows) {
					break;
				}
			} else if(rowY >= this.rowHeight * visibleRows + this.header.lineHeight) {
				break;
			}
		}

		if(this.scrollY < 0) {
			Game.canvas.drawArrow(g, Game.screenWidth - 10, Game.tick % 4, 2);
		}

		// The down arrow shows when painting stopped before the last row.
		if(row < this.cells.length - 1) {
			Game.canvas.drawArrow(g, Game.screenWidth - 10, Game.screenHeight - 30 - Game.tick % 4, 3);
		}

		if(this.labels != null) {
			Game.canvas.drawSoftKeys(g, this.labels[1], this.labels[3], false);
		}

	}
	/**
	 * Repeats the class-load report made by the static initializer.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("dx");
	}
	public static void staticSuperCleaningRoutine() {
	}
}
