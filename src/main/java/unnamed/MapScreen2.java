/*
 * Parses a map description into six-byte node records, node names, info texts and edge endpoints,
 * then fits them to a grid scaled to the screen and installs itself as the UI's map layer. Keys
 * and pointer taps move currentIndex among the nodes. Select, or a second tap on the selected
 * node, opens a popup menu. Strings handed to runCommands go to handleCommand, which passes them
 * to Engine.sendCommand with mapId and the selected node's 16-bit id. paint and every input
 * handler index nodeData at currentIndex * 6 without checks, so loadMap must have succeeded before
 * they run.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class MapScreen2 implements InputListener2 {

    public String title;
    public String mapId;
    /**
     * Stays -1 until loadMap finds a node whose id equals the exit parameter; paint then marks
     * that node with marker frame 0.
     */
    public int exitIndex = -1;
    /**
     * Node matching the entry parameter, marked with frame 2 and preferred as the starting
     * selection.
     */
    public int targetIndex = -1;
    /**
     * Selected node index; its record starts at nodeData[currentIndex * 6].
     */
    public int currentIndex;
    public byte[] nodeData; // 每个地点6字节 x(1),y(1),颜色(1),状态(1),地点id(2)
    /**
     * Parsed as hex from the first token of the node list; the arrays below are sized from it.
     */
    public int nodeCount;
    public String[] nodeNames;
    public byte[] edgeData; // 每个连接线4字节（地点和地点的坐标x(1),y(1),x(1),y(1)）
    /**
     * Shared strip of 16-pixel marker frames, loaded on first use and released by
     * staticSuperCleaningRoutine.
     */
    public static Image mapImage;
    public UiPanel popupMenu;
    /**
     * Pixel size of one grid step, capped at 32; node squares take three quarters of it.
     */
    public int cellSize;

    /**
     * Pixel position of grid cell (minX, minY); every node, edge and hit box is offset from it.
     */
    public int originX;
    public int originY;
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
    /**
     * Screen height minus one text line and 12 pixels, the vertical space the grid must fit in.
     */
    public int availableHeight;
    public int minCellSize;
    /**
     * Indexed by the low four bits of a node's colour byte.
     */
    public int[] colorPalette = new int[]{0xffffff, 0x06d3a8, 0xa9e714, 0xef3d2a, 0xf3f30d, 0xc0c0c0, 0xf78102};
    public String nodeMarks = null;
    public String[] nodeInfos;
    public UiPanel infoBubble;
    /**
     * Node the current infoBubble was built for, so paint rebuilds the bubble only when the
     * selection changes.
     */
    public int lastInfoIndex = -1;
    public boolean iconMode;
    /**
     * Icon index per node, or -1 for a blank entry; null when no icon list was given.
     */
    public int[] nodeIcons;
    public boolean showInfo = true;

    public Image cityIconImage;
    public Image cursorImage;

    static {
        MultiME.classLoaded("fq");
    }


    /**
     * Input is a body, then '\026', then a parameter string, optionally led by '\025'. Returns
     * true once the map is parsed and on screen, and false when the cached body is missing (a
     * request is sent instead) or when any parse step throws.
     */
    public final boolean loadMap(String data) {
        // Example: screenHeight 320 and fontHeight 12 give 296.
        availableHeight = Engine.screenHeight - Engine.fontHeight - 12;
        // Fallback cell size for layouts that would shrink below 5 pixels; with fontHeight 12 it
        // is 32.
        minCellSize = Engine.fontHeight * 8 / 3;
        try {
            // 以'\025'开头的数据直接使用，不读写缓存
            boolean useCache = false;
            if (data.charAt(0) == '\025') {
                data = data.substring(1);
                useCache = true;
            }

            // Without a '\026', indexOf gives -1 and substring(0, -1) throws, so the catch returns
            // false.
            int i = data.indexOf("\026");
            String params = data.substring(i + 1);
            data = data.substring(0, i);

            i = data.indexOf("\027");
            if (!useCache) {
                // A '\027' splits a cache key from the map body; the body is stored under that key
                // and then used.
                if (i >= 0) {
                    Engine.mapCache.storeEntry(data.substring(0, i), data = data.substring(i + 1));
                } else {
                    String key = data;
                    // The value is fetched before hasEntry is checked. On a miss, the key is sent
                    // in the request.
                    data = (String) Engine.mapCache.fetchEntry(key, Engine.tick);
                    if (!Engine.mapCache.hasEntry(key)) {
                        Engine.sendCommand("mps e " + key);
                        return false;
                    }
                }
            }

            // The body holds title, node list, edge list and icon list, separated by '|'.
            UiUtil.startTokens(data, 0, "|");
            String mapTitle = UiUtil.nextToken();    // 标题
            String nodeList = UiUtil.nextToken();    // 地点列表
            String edgeList = UiUtil.nextToken();    // 连接线
            String iconList = UiUtil.nextToken();    // 底板图标

            // Parameters are exit id, entry id, map id, icon-mode flag, node marks and an optional
            // icon list that replaces the body's.
            UiUtil.startTokens(params, 0, "|");
            int exit = Integer.parseInt(UiUtil.nextToken());
            int entry = Integer.parseInt(UiUtil.nextToken());
            mapId = UiUtil.nextToken(); // 地图id
            String iconModeStr = UiUtil.nextToken();
            // Only the exact string "s" turns on iconMode, which makes paint skip node squares,
            // node icons and the corner marker.
            if (iconModeStr != null && iconModeStr.equals("s")) {
                iconMode = true;
            } else {
                iconMode = false;
            }
            nodeMarks = UiUtil.nextToken(); // 每个地点2个字符的标记
            String icons = UiUtil.nextToken();

            if (icons != null && !"".equals(icons)) { // 如果出现这个字段，就覆盖第四个
                iconList = icons;
            }


            title = mapTitle;

            UiUtil.startTokens(nodeList, 0, ",");
            String token = UiUtil.nextToken();
            nodeCount = Integer.parseInt(token, 16); // 地点数量
            // Records use six bytes: x, y, colour, status, then the id's high and low bytes.
            nodeData = new byte[nodeCount * 6];
            nodeNames = new String[nodeCount];
            // One byte per hex digit, so every four characters of the edge list make one edge.
            edgeData = new byte[edgeList.length()];
            nodeInfos = new String[nodeCount];

            int j = 0;
            int offset = 0;
            // Example token "3A05012Fname$text" gives x 3, y 10, colour 0, status 5, id
            // 0x01*256+0x2F = 303, name "name" and info "text". The loop trusts the declared
            // count; an extra token overruns the arrays and the catch returns false.
            while ((token = UiUtil.nextToken()) != null) {
                for (int k = 0; k < 4; k++) {
                    nodeData[offset + k] = (byte) Integer.parseInt(String.valueOf(token.charAt(k)), 16);
                }
                nodeData[offset + 4] = (byte) Integer.parseInt(token.substring(4, 6), 16);
                nodeData[offset + 5] = (byte) Integer.parseInt(token.substring(6, 8), 16);

                // The bytes are stored signed, so the mask keeps ids above 127 correct.
                j = (nodeData[offset + 5] & 0xFF) + (nodeData[offset + 4] & 0xFF) * 256;
                // An exit or entry value of 65535 never selects a node.
                if (j == exit && exit != 65535) exitIndex = offset / 6;
                if (j == entry && entry != 65535) {
                    targetIndex = offset / 6;
                }

                String info;
                int pos = token.indexOf("$");
                if (pos != -1) {
                    nodeNames[offset / 6] = token.substring(8, pos);
                    info = token.substring(pos + 1);
                } else {
                    nodeNames[offset / 6] = token.substring(8);
                    // Nodes without '$' get a fixed placeholder text, so the info bubble always
                    // has something to show.
                    info = "没有相关信息";
                }
                nodeInfos[offset / 6] = info;
                offset += 6;
            }

            // Each edge coordinate is one hex digit, so it ranges 0 to 15, in the same grid units
            // as the nodes.
            for (int k = 0; k < edgeList.length(); k++) {
                edgeData[k] = (byte) Integer.parseInt(String.valueOf(edgeList.charAt(k)), 16);
            }


            // With neither index found, currentIndex keeps its previous value, which is 0 for a
            // fresh instance.
            if (targetIndex != -1) currentIndex = targetIndex;
            else if (exitIndex != -1) currentIndex = exitIndex;
            // A false result is ignored; cellSize then holds minCellSize and the origin keeps its
            // old value.
            computeLayout();
            if (mapImage == null) {
                mapImage = Engine.loadImage("mp");
            }
            // Removing the previous map layer keeps only one map screen in the layer list.
            if (Engine.ui.mapScreen != null) {
                Engine.ui.layers.removeElement(Engine.ui.mapScreen);
            }
            if (iconList != null && !"".equals(iconList)) {
                // Icon entries are separated by '&'. A non-blank entry's index is everything after
                // its first two characters, so "ab12" gives 12. Nodes past the end of the list
                // keep 0.
                UiUtil.startTokens(iconList, 0, "&"); // 底板解析
                nodeIcons = new int[nodeCount];
                int index = 0;
                while ((icons = UiUtil.nextToken()) != null) {
                    nodeIcons[index] = -1;
                    icons = icons.trim();
                    if (icons.length() > 0) {
                        nodeIcons[index] = Integer.parseInt(icons.substring(2));
                    }
                    index++;
                }
            }


            Engine.ui.mapScreen = this;
            Engine.ui.layers.addElement(this);
            Engine.activeIndex = -1;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Does nothing for code -1000 or while popupMenu is open, and always returns -1000. Left and
     * right wrap through the nodes in list order, for example from 0 to nodeCount - 1. Up and down
     * use moveSelection.
     */
    public final int handleKey(int i) {
        if (i != -1000 && popupMenu == null) {
            int k;
            k = Engine.toGameAction(i);
            if (k == 2) { // 左
                currentIndex--;
                if (currentIndex < 0) currentIndex = nodeCount - 1;
            } else if (k == 5) { // 右
                currentIndex++;
                if (currentIndex > nodeCount - 1) currentIndex = 0;
            } else if (k == 1) { // 上
                moveSelection(true);
            } else if (k == 6) { // 下
                moveSelection(false);
            } else if (i == 42) { // *号
                showInfo = !showInfo;
            } else if (k == 8 || i == -6) {
                if (popupMenu != null) {
                    Engine.ui.layers.removeElement(popupMenu);
                }
                popupMenu = Engine.ui.createMenu(Engine.ui.menuItems, true);
            } else if (i == -7) {
                if (popupMenu != null) {
                    Engine.ui.layers.removeElement(popupMenu);
                }
                // Clearing Engine.ui.mapScreen as well as removing the layer means the map has to
                // be loaded again to reappear.
                Engine.ui.layers.removeElement(this);
                Engine.ui.mapScreen = null;
            }
        }
        return -1000;
    }

    /**
     * Walks the vector, passing String entries to handleCommand and leaving array entries in
     * place. A nonzero result removes the entry and rechecks the same index, so the next element
     * is not skipped. A negative result stops the walk and is returned. Example: ["map move",
     * array, "x"] ends as [array] with result 0.
     */
    public final byte runCommands(Vector v) {
        int k = 0;
        byte b;
        Object obj = null;
        while (k < v.size()) {
            Object cmd = v.elementAt(k);
            b = 0;
            if (!cmd.getClass().isArray()) {
                b = handleCommand((String) cmd);
            }
            if (b != 0) {
                if (v.size() > k) {
                    v.removeElementAt(k);
                }
                if (b < 0) {
                    return b;
                }
                continue;
            }
            k++;
        }
        return 0;
    }

    /**
     * "map move" is refused with a message when the selected node's status byte is 5. Any other
     * "map ..." command not ending in " ?" is sent without the status change. Example: "map move"
     * with mapId "m1" and node id 303 sends "~map move m1 303". Always clears popupMenu and
     * returns 1, so runCommands consumes every string.
     */
    public final byte handleCommand(String s) {
        if (s.startsWith("map move")) {
            if (nodeData[(currentIndex * 6) + 3] == 5) {
                Engine.messages.addElement("<pmg>那个地方您尚未探索，请探索过再试。");
            } else {
                // Rebuilds the same big-endian id that loadMap compared against exit and entry.
                int i = ((nodeData[(currentIndex * 6) + 4] & 0xff) << 8) + (nodeData[(currentIndex * 6) + 5] & 0xff);
                Engine.sendCommand("~" + s + " " + mapId + " " + i);
                Engine.painter.status.setState(1, false);
            }
        } else if (s.startsWith("map ") && !s.endsWith(" ?")) {
            int j = ((nodeData[(currentIndex * 6) + 4] & 0xff) << 8) + (nodeData[(currentIndex * 6) + 5] & 0xff);
            Engine.sendCommand("~" + s + " " + mapId + " " + j);
        }
        popupMenu = null;
        return 1;
    }

    /**
     * Fits the node bounding box to the screen. Example: screen 240 by 320, font 12, x range 2-9
     * and y range 0-5 give 8 columns and 6 rows. cellSize is min(240/8, 296/6) = 30, originX is
     * 120 - 120 = 0 and originY is 154 - 90 = 64. Returns false and uses minCellSize when the fit
     * is under 5 pixels; with no nodes, cols is -99 and that fallback applies.
     */
    private boolean computeLayout() {
        int lowX = 100;
        maxX = 0;
        int lowY = 100;
        maxY = 0;
        for (int n = 0; n < nodeCount; n++) {
            if (lowX > nodeData[n * 6]) lowX = nodeData[n * 6];
            if (maxX < nodeData[n * 6]) maxX = nodeData[n * 6];
            if (lowY > nodeData[(n * 6) + 1]) lowY = nodeData[(n * 6) + 1];
            if (maxY < nodeData[(n * 6) + 1]) maxY = nodeData[(n * 6) + 1];
        }

        int cols = maxX - lowX + 1;
        int rows = maxY - lowY + 1;
        minX = lowX;
        minY = lowY;
        cellSize = Engine.screenWidth / cols;

        if (cellSize > availableHeight / rows) {
            cellSize = availableHeight / rows;
        }
        cellSize = cellSize <= 32 ? cellSize : 32;
        if (cellSize < 5) {
            cellSize = minCellSize;
            return false;
        }

        // Centres the grid horizontally, and vertically within the screen minus one text line.
        originX = (Engine.screenWidth / 2) - ((cols * cellSize) / 2);
        originY = (-Engine.fontHeight + Engine.screenHeight) / 2 - ((rows * cellSize) / 2);
        return true;
    }


    /**
     * At the top row, moving up wraps to the last node; at the bottom row, moving down wraps to
     * node 0. Otherwise it scans list positions from the current one toward lower indices (up) or
     * higher ones (down). It picks the smallest squared distance among nodes on a different row,
     * keeping the first found on ties, and falls to node 0 if none qualifies. Example: from (3,4)
     * going up past (3,2) at distance 4 and (2,3) at distance 2, it picks (2,3).
     */
    private void moveSelection(boolean up) {
        int best = 10000;
        if ((nodeData[1 + currentIndex * 6] == this.minY) && (up)) {
            this.currentIndex = (this.nodeCount - 1);
            return;
        }

        if ((nodeData[1 + currentIndex * 6] == this.maxY) && (!up)) {
            this.currentIndex = 0;
            return;
        }
        int[] distances = new int[this.nodeCount];

        // 与当前地点距离的平方
        for (int j = 0; j < this.nodeCount; j++) {
            // Squared distance is enough for comparison, so no square root is taken.
            distances[j] = ((nodeData[j * 6] - nodeData[currentIndex * 6]) * (nodeData[j * 6] - nodeData[currentIndex * 6]) + (nodeData[1 + j * 6] - nodeData[(1 + currentIndex * 6)]) * (nodeData[(1 + j * 6)] - nodeData[(1 + currentIndex * 6)]));
        }

        int nearest = 0;
        int n = currentIndex;
        while ((n += (up ? -1 : 1)) >= 0 && n < nodeCount) {
            if ((best > distances[n]) && (nodeData[(1 + n * 6)] != nodeData[(1 + currentIndex * 6)])) {
                nearest = n;
                best = distances[n];
            }
        }
        currentIndex = nearest;
    }

    /**
     * Clipping to 16x16 and shifting the strip left by index*16 shows only frame index; callers
     * reset the clip afterwards.
     */
    private static void drawMarker(Graphics g, int x, int y, int index) {
        g.setClip(x, y, 16, 16);
        g.drawImage(mapImage, x - index * 16, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void paint(Graphics g) {
        Engine.drawBackground(g, "tou5", 0, 0, Engine.screenWidth, Engine.screenHeight);
        g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
        g.setColor(0xffffff);

        // Each edge is four grid coordinates; adding cellSize/3 puts both ends inside the
        // three-quarter-size node squares.
        for (int l = 0; l < edgeData.length / 4; l++) {
            int x1 = cellSize * (edgeData[l * 4] - minX) + cellSize / 3;
            int y1 = cellSize * (edgeData[l * 4 + 1] - minY) + cellSize / 3;
            int x2 = cellSize * (edgeData[l * 4 + 2] - minX) + cellSize / 3;
            int y2 = cellSize * (edgeData[l * 4 + 3] - minY) + cellSize / 3;
            g.drawLine(originX + x1, originY + y1, originX + x2, originY + y2);
        }

        for (int n = 0; n < nodeCount; n++) {
            int x = cellSize * (nodeData[n * 6] - minX) + originX;
            int y = cellSize * (nodeData[n * 6 + 1] - minY) + originY;
            if (!iconMode) {
                // nodeIcons is only filled when an icon list was supplied; without it every node
                // is drawn as a coloured square.
                if (nodeIcons == null || nodeIcons[n] == -1) {
                    // Status value 4 greys the node whatever its colour byte says.
                    if ((nodeData[n * 6 + 3] & 4) > 0) {
                        g.setColor(0xc0c0c0);
                    } else {
                        g.setColor(colorPalette[nodeData[n * 6 + 2] & 0xf]);
                    }
                    g.fillRect(x, y, cellSize * 3 / 4, cellSize * 3 / 4);
                    g.setColor(0);
                    g.drawRect(x, y, cellSize * 3 / 4, cellSize * 3 / 4);
                } else {
                    drawCityIcon(g, x, y, nodeIcons[n]);
                    g.setClip(0, 0, 240, 320);
                }
            }
            // Status bit 1 adds marker frame 1 at the cell centre.
            if ((nodeData[n * 6 + 3] & 0x1) > 0) {
                drawMarker(g, x + cellSize / 2, y + cellSize / 2, 1);
                g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
            }
            if (nodeMarks != null && !"".equals(nodeMarks)) {
                // Two characters per node: 'n' ends the marks, '?' leaves a gap, and any other
                // character must be a digit. Digits are placed 7 pixels apart, ending near x+18;
                // marks "3?" put the 3 at x+4.
                String marks = nodeMarks.substring(n * 2, n * 2 + 2);
                for (int m = 0; m < marks.length(); m++) {
                    if (marks.charAt(m) == 'n') break;
                    if (marks.charAt(m) != '?') {
                        Engine.painter.drawDigit(g, (x + 18) - marks.length() * 7 + m * 7, y + 8, Integer.parseInt("" + marks.charAt(m)));
                    }
                }
            }
        }

        drawCursor(g, cellSize * (nodeData[currentIndex * 6] - minX) + originX,
                cellSize * (nodeData[currentIndex * 6 + 1] - minY) + originY);
        if (exitIndex >= 0) {
            int dx = cellSize * (nodeData[exitIndex * 6] - minX) + originX;
            int dy = cellSize * (nodeData[exitIndex * 6 + 1] - minY) + originY;
            drawMarker(g, dx + cellSize / 4 + 4, dy + cellSize / 2 - 8, 0);
        }

        if (targetIndex >= 0) {
            int ix = cellSize * (nodeData[targetIndex * 6] - minX) + originX;
            int iy = cellSize * (nodeData[targetIndex * 6 + 1] - minY) + originY;
            drawMarker(g, ix + cellSize / 2 - 12, iy + cellSize / 2 - 8, 2);
        }

        g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);

        // Black text one pixel down and right, then white on top, gives a shadow; anchor 20 is
        // TOP|LEFT and 17 is TOP|HCENTER.
        g.setColor(0);
        g.drawString(title, 1, 1, 20);
        g.setColor(0xffffff);
        g.drawString(title, 0, 0, 20);

        int textY = Engine.screenHeight - Engine.fontHeight - 2;
        g.setColor(0);
        g.drawString(nodeNames[currentIndex], Engine.screenWidth / 2 + 1, textY + 1, 17);
        g.setColor(0xffffff);
        g.drawString(nodeNames[currentIndex], Engine.screenWidth / 2, textY, 17);

        if (popupMenu == null) {
            Engine.painter.drawSoftKeys(g, "选择", "退出", false);
        }
        if (!iconMode) {
            drawMarker(g, Engine.screenWidth - 24, 8, 4);
        }

        // The bubble is built once per selection change and then reused on every frame.
        if (lastInfoIndex != currentIndex && nodeInfos[currentIndex] != null && nodeInfos[currentIndex].length() > 0) {
            infoBubble = new UiPanel(40);
            infoBubble.textWidth = Engine.screenWidth - 14;
            infoBubble.textHeight += infoBubble.addText(nodeInfos[currentIndex], '0', infoBubble.textWidth);
            infoBubble.scrollY = 0;
            infoBubble.mode = 7;
            lastInfoIndex = currentIndex;
        }
        if (infoBubble != null && showInfo) {
            // 当前地点在上半部分时提示框放在下面，否则放在上面
            if (nodeData[currentIndex * 6 + 1] <= (minY + maxY) / 2) {
                // In the lower placement, the bubble's bottom sits 40 pixels above the screen edge
                // and it grows upward with its text.
                infoBubble.top = Engine.screenHeight - 45 - infoBubble.textHeight;
                infoBubble.bottom = Engine.screenHeight - 40;
            } else {
                infoBubble.top = 20;
                infoBubble.bottom = infoBubble.top + infoBubble.textHeight;
            }
            infoBubble.paint(g);
        }
    }

    /**
     * A null points array means no new tap, only a possible long press through Engine.heldPoint.
     * Taps on the soft-key areas replay keys -6 and -7. A tap inside the 18x18 box at a node's
     * top-left selects it, and a tap on the already selected node opens the menu and forwards -6
     * to it. Returns null when the input was used here.
     */
    public final int[] handlePointer(int[] points) {
        int[] xy = points;
        if (xy != null && Engine.isLeftSoftKey(xy)) {
            handleKey(-6);
            return null;
        }
        if (xy != null && Engine.isRightSoftKey(xy)) {
            handleKey(-7);
            return null;
        }
        for (int k = 0; k < nodeCount; k++) {
            int x = cellSize * (nodeData[k * 6] - minX) + originX;
            int y = cellSize * (nodeData[k * 6 + 1] - minY) + originY;
            if (xy != null) {
                if (Engine.hitTest(xy, x, y, 18, 18)) {
                    if (currentIndex != k) {
                        currentIndex = k;
                    } else {
                        if (popupMenu != null) {
                            Engine.ui.layers.removeElement(popupMenu);
                        }
                        popupMenu = Engine.ui.createMenu(Engine.ui.menuItems, true);
                        popupMenu.handleKey(-6);
                    }
                    return null;
                }
            } else if (Engine.heldPoint != null && Engine.hitTest(Engine.heldPoint, x, y, 18, 18) && Engine.holdTicks > 7) {
                if (popupMenu != null) {
                    Engine.ui.layers.removeElement(popupMenu);
                }
                popupMenu = Engine.ui.createMenu(Engine.ui.menuItems, true);
                popupMenu.handleKey(-6);
                Engine.heldPoint = null;
                return null;
            }
        }

        // Unused taps go to Engine.dispatchPointer, and the points are returned only if that does
        // not take them.
        if (xy == null || !Engine.dispatchPointer(this)) {
            return xy;
        } else {
            return null;
        }
    }

    /**
     * Icons are 22-pixel squares in two rows: indices 0-9 use the top row and 10 and up the
     * second. Index 13 is drawn at x-66, y-22, so column 3 of the second row falls inside the
     * clip.
     */
    private void drawCityIcon(Graphics g, int x, int y, int index) {
        g.setClip(x, y, 22, 22);
        if (cityIconImage == null) {
            cityIconImage = Engine.loadImage("cityIcon");
        }
        if (index < 10) {
            g.drawImage(cityIconImage, x - index * 22, y, 0);
        } else {
            g.drawImage(cityIconImage, x - (index - 10) * 22, y - 22, 0);
        }
    }

    /**
     * Draws a 24x14 base, then a 24x16 piece from the image's second column above it. That piece
     * alternates between 14 and 16 pixels up every two ticks, so ticks 0-1 use y-14 and ticks 2-3
     * use y-16.
     */
    private void drawCursor(Graphics g, int x, int y) {
        if (cursorImage == null) {
            cursorImage = Engine.loadImage("curson");
        }
        g.setClip(x, y, 24, 14);
        g.drawImage(cursorImage, x, y, 0);
        if ((Engine.tick / 2) % 2 == 0) {
            g.setClip(x, y - 14, 24, 16);
            g.drawImage(cursorImage, x - 24, y - 14, 0);
        } else {
            g.setClip(x, y - 16, 24, 16);
            g.drawImage(cursorImage, x - 24, y - 16, 0);
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("fq");
    }

    /**
     * loadMap reloads the shared image when it finds it null.
     */
    public static void staticSuperCleaningRoutine() {
        mapImage = null;
    }
}
