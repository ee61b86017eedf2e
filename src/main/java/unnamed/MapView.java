/*
 * Builds and shows a grid map of places from a server text payload. load splits the payload, keeps
 * or fetches its core part through Game.cache, and fills the 6-byte entries, names, infos, links
 * and city icon ids. layout then fits the coordinate range to the screen, and the view registers
 * itself as Game.screenManager.mapView and as a layer. paint relies on the bounds, cell size and
 * origin set by layout, so load must finish first. Keys and taps move the cursor, open the places
 * menu or close the view, and runCommands sends picked "map ..." commands with the map name and
 * the id of the place under the cursor.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class MapView implements Renderable {
   /**
    * Appended to every command sent by runCommand, after the command text.
    */
   public String mapName;
   public String title;
   // 起点的编号
   public int startIndex = -1;
   // 终点的编号
   public int endIndex = -1;
   //当前指向的地点
   public int cursor;
   // 地图中的地点数
   public int entryCount;
   // 地点数据
   public byte[] entries; // 每个地点 6 字节: [x, y, 类型, 标志, 编号高位, 编号低位]
   // 地点名称
   public String[] entryNames;
   // 地点连接数据
   public byte[] links;// 每四个值 (x1, y1, x2, y2) 为一条连线
   // 地图上各种标记的图片
   public static Image mapBackground;
   // 地点的操作菜单
   public PopupBox menu;
   // 格子大小
   public int fallbackCell;// 格子过小时使用的大小
   /**
    * Pixel size of one grid step, taken from the tighter of the width and height fits and capped
    * at 32.
    */
   public int cellSize;// 每个位置的实际大小
   // 地图在屏幕上的起点
   public int originX;// 地图在屏幕上的 X 偏移量
   public int originY;// 地图在屏幕上的 Y 偏移量
   // 地点坐标的边界
   public int minX;
   /**
    * The bounds come only from entry coordinates; link endpoints are drawn against them without
    * being counted.
    */
   public int minY;
   public int maxX;
   public int maxY;
   // 地图可绘制区域的高度
   public int areaHeight;
   // 地点类型对应的颜色
   public int[] colors = new int[]{16777215, 447400, 11134740, 15678762, 15987469, 12632256, 16220418};
   // 每个地点两位的数字标记
   public String labels = null;
   // 提示信息的文字
   public String[] entryInfos;
   // 提示信息框
   public PopupBox infoBox;
   /**
    * Index of the place whose info the current infoBox holds; -1 makes the first paint build a
    * box.
    */
   public int lastInfoIndex = -1;
   // 为 true 时不绘制地点
   public boolean hideDetails = false;
   // 城市图标编号，-1 表示不是城市
   public int[] ids;
   /**
    * Flipped by the star key (code 42); hides the info box without discarding it.
    */
   public boolean showInfo = true;
   /**
    * Loaded on first use in drawCityIcon and kept per instance.
    */
   public Image cityIcon;
   public Image cursorImage;

   static {
      MultiME.classLoaded("do");
   }

   // Region 公有方法
   public final boolean load(String mapDataStr) {
      // The 12 pixels and one font line are kept free below the grid for the place name and soft
      // keys.
      this.areaHeight = Game.screenHeight - Game.fontHeight - 12;
      this.fallbackCell = Game.fontHeight * 8 / 3;
      boolean useCache; // 为 true 时跳过缓存处理
      try {
         useCache = false;
         char firstChar = mapDataStr.charAt(0);
         if (firstChar == '\u0015') {
            mapDataStr = mapDataStr.substring(1);
            useCache = true;
         }

         int separatorIndex = mapDataStr.indexOf("\u0016"); // 核心数据与初始数据之间的分隔符
         String mapDataCore = mapDataStr.substring(0, separatorIndex); // 地图数据核心部分
         String mapInitData = mapDataStr.substring(separatorIndex + 1); // 地图初始位置和修饰数据
         int partsIndex = mapDataCore.indexOf("\u0017");
         String mapPreData;
         String info;
         if (!useCache) {
            // 存入缓存
            if (partsIndex >= 0) {
               Game.cache.put(mapDataCore.substring(0, partsIndex), mapDataCore = mapDataCore.substring(partsIndex + 1));
            }
            // 从缓存读取
            else {
               mapPreData = mapDataCore;
               mapDataCore = (String)Game.cache.get(mapPreData, Game.tick);
               if (!Game.cache.contains(mapPreData)) {
                  Game.sendCommand("mps e " + mapPreData);
                  return false;
               }
            }
         }
         // 解析地图核心数据
         UiUtil2.setSource(mapDataCore, 0, "|");
         // mapPreData is reused here to hold the title.
         mapPreData = UiUtil2.nextToken();// 标题
         String entryData = UiUtil2.nextToken();// 地点数和地点列表
         String linkData = UiUtil2.nextToken();// 连接数据
         String cityData = UiUtil2.nextToken();// city数据
         // 解析初始位置数据
         UiUtil2.setSource(mapInitData, 0, "|");
         int startId = Integer.parseInt(UiUtil2.nextToken());// 起点
         int endId = Integer.parseInt(UiUtil2.nextToken());// 终点
         this.mapName = UiUtil2.nextToken();
         String mode;
         if ((mode = UiUtil2.nextToken()) != null && mode.equals("s")) {
            this.hideDetails = true;
         } else {
            this.hideDetails = false;
         }
         this.labels = UiUtil2.nextToken();// 地点数字标记
         String cityOverride;
         // A non-empty sixth field replaces the city icon data from the core part.
         if ((cityOverride = UiUtil2.nextToken()) != null && !"".equals(cityOverride)) {
            cityData = cityOverride;
         }

         this.title = mapPreData;
         // 解析地点数据
         UiUtil2.setSource(entryData, 0, ",");
         // The first comma token is the place count in hex; any exception while parsing is caught
         // below and load returns false.
         this.entryCount = Integer.parseInt(UiUtil2.nextToken(), 16);
         this.entries = new byte[this.entryCount * 6];
         this.entryNames = new String[this.entryCount];
         this.links = new byte[linkData.length()];
         this.entryInfos = new String[this.entryCount];
         String pointName;
         int digit;
         int offset;
         // Each token holds one place: four single hex digits for x, y, type and flag, two hex
         // pairs for the id, then the name and an optional "$" plus info. "12300105Gate" gives
         // x=1, y=2, type 3, flag 0, id 0x0105 = 261 and name "Gate".
         for(offset = 0; (pointName = UiUtil2.nextToken()) != null; offset += 6) {
            for(digit = 0; digit < 4; ++digit) {// 解析 x, y, 类型, 标志
               this.entries[offset + digit] = (byte)Integer.parseInt(String.valueOf(pointName.charAt(digit)), 16);
            }
            this.entries[offset + 4] = (byte)Integer.parseInt(pointName.substring(4, 6), 16);// 编号高位
            this.entries[offset + 5] = (byte)Integer.parseInt(pointName.substring(6, 8), 16);// 编号低位
            int currentId;
            // The id is rebuilt as high*256 + low, so it can never exceed 65535; the sentinel
            // check keeps a "none" start from matching a place.
            if ((currentId = (this.entries[offset + 5] & 255) + ((this.entries[offset + 4] & 255) << 8)) == startId && startId != '\uffff') {
               this.startIndex = offset / 6;
            }

            if (currentId == endId && endId != '\uffff') {
               this.endIndex = offset / 6;
            }
            // 解析地点名称和描述信息
            int descStartIndex;
            if ((descStartIndex = pointName.indexOf("$")) != -1) {
               this.entryNames[offset / 6] = pointName.substring(8, descStartIndex);
               info = pointName.substring(descStartIndex + 1);
            } else {
               this.entryNames[offset / 6] = pointName.substring(8);
               // Places without "$" get a fixed default text, so every entryInfos slot is
               // non-null.
               info = "\u6ca1\u6709\u76f8\u5173\u4fe1\u606f";
            }
            this.entryInfos[offset / 6] = info;
         }

         // Each character is one hex digit, so link coordinates range 0 to 15, the same as the
         // single-digit entry coordinates.
         for(offset = 0; offset < linkData.length(); ++offset) {
            this.links[offset] = (byte)Integer.parseInt(String.valueOf(linkData.charAt(offset)), 16);
         }
         // 设置光标初始位置
         if (this.endIndex != -1) {
            // The end place wins over the start; with neither, the cursor keeps its default 0.
            this.cursor = this.endIndex;
         } else if (this.startIndex != -1) {
            this.cursor = this.startIndex;
         }

         // The return value is ignored; a grid too large for the screen still opens using
         // fallbackCell and the zero origin.
         this.layout();
         if (mapBackground == null) {
            // The marker sheet is static and shared by all map views until
            // staticSuperCleaningRoutine clears it.
            mapBackground = Game.loadImage("mp");
         }

         if (Game.screenManager.mapView != null) {
            // An older map view is taken off the layer stack before this one is added, so only one
            // map is on screen.
            Game.screenManager.layers.removeElement(Game.screenManager.mapView);
         }

         if (cityData != null && !"".equals(cityData)) {
            UiUtil2.setSource(cityData, 0, "&");
            this.ids = new int[this.entryCount];
            offset = 0;

            while((pointName = UiUtil2.nextToken()) != null) {
               this.ids[offset] = -1;
               if ((pointName = pointName.trim()).length() > 0) {
                  // The first two characters of each non-empty "&" token are skipped and the rest
                  // is the icon number; empty tokens stay -1, meaning a plain square.
                  this.ids[offset] = Integer.parseInt(pointName.substring(2));
               }
               ++offset;
            }
         }

         Game.screenManager.mapView = this;
         Game.screenManager.layers.addElement(this);
         // Marks the wait for the map as over.
         Game.busyTimer = -1;
         return true;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   public final int handleKey(int keyCode) {
      int operation;
      // -1000 is the value this method itself returns; keys are ignored while the menu is open.
      if (keyCode != -1000 && this.menu == null) {
         if ((operation = Game.mapKey(keyCode)) != 2) {
            if (operation != 5) {
               if (operation != 1) {
                  if (operation == 6) {
                     this.jumpToNearest(false);
                  } else if (keyCode == 42) {
                     this.showInfo = !this.showInfo;
                  } else if (operation != 8 && keyCode != -6) {
                     // -7 is the code used for a right soft key tap; it removes the view and
                     // clears mapView, which closes the map.
                     if (keyCode == -7) {
                        if (this.menu != null) {
                           Game.screenManager.layers.removeElement(this.menu);
                        }

                        Game.screenManager.layers.removeElement(this);
                        Game.screenManager.mapView = null;
                     }
                  } else {
                     if (this.menu != null) {
                        Game.screenManager.layers.removeElement(this.menu);
                     }

                     this.menu = Game.screenManager.openMenu(Game.screenManager.menuItems, true);
                  }
               } else {
                  this.jumpToNearest(true);
               }
            } else {
               // Cursor steps follow entry order and wrap around at both ends.
               ++this.cursor;
               if (this.cursor > this.entryCount - 1) {
                  this.cursor = 0;
               }
            }
         } else {
            --this.cursor;
            if (this.cursor < 0) {
               this.cursor = this.entryCount - 1;
            }
         }
      }

      // Always returns -1000, the value this method treats as no key.
      return -1000;
   }

   public final byte runCommands(Vector commandsVector) {
      for(int i = 0; i < commandsVector.size();) {
         byte result;
         // Only the map menu's own "map ..." commands are taken; server traffic is left alone.
         if (commandsVector.elementAt(i).getClass().isArray() || !((String)commandsVector.elementAt(i)).startsWith("map ")) {
            result = 0;
         } else {
            // runCommand returns 1 on every path, so each command taken here is removed; i does
            // not advance, and the next element slides into slot i.
            result = this.runCommand((String)commandsVector.elementAt(i));
         }

         if (result == 0) {
            ++i;
         } else {
            if (commandsVector.size() > i) {
               commandsVector.removeElementAt(i);
            }

            if (result < 0) {
               return result;
            }
         }
      }

      return 0;
   }

   public final byte runCommand(String commandStr) {
      if (commandStr.startsWith("map move")) {
         // 尚未探索的地点
         if (this.entries[this.cursor * 6 + 3] == 5) {
            Game.messages.addElement("<pmg>那个地方您尚未探索，请探索过再试。");
            this.menu = null;
            return 1;
         }

         int cityID = (this.entries[this.cursor * 6 + 4] & 255) << 8;
         cityID += this.entries[this.cursor * 6 + 5] & 255;
         // The "~" prefix goes in front of the command, followed by the map name and the decimal
         // place id, e.g. "~map move world 261".
         Game.sendCommand("~" + commandStr + " " + this.mapName + " " + String.valueOf(cityID));
         Game.canvas.transition.start(1, false);
      } else if (commandStr.startsWith("map ") && !commandStr.endsWith(" ?")) {
         int cityID = (this.entries[this.cursor * 6 + 4] & 255) << 8;
         cityID += this.entries[this.cursor * 6 + 5] & 255;
         // Commands ending in " ?" send nothing and only close the menu.
         Game.sendCommand("~" + commandStr + " " + this.mapName + " " + String.valueOf(cityID));
      }

      this.menu = null;
      return 1;
   }

   /**
    * "<mapmenu>" + markup is the action menu of the places (ScreenManager.menuItems); "<map>" +
    * payload opens the world map (see load).
    */
   public static boolean handleTag(String message) {
      // The 9- and 5-character prefixes are cut off before the rest is stored or parsed.
      if (message.startsWith("<mapmenu>")) {
         Game.screenManager.menuItems = message.substring(9);
         return true;
      }
      if (message.startsWith("<map>")) {
         // A failed load leaves any existing map view in place, since it is only replaced at the
         // end of a successful load.
         new MapView().load(message.substring(5));
         return true;
      }
      return false;
   }
   // EndRegion

   // Region 私有方法
   private boolean layout() {
      // 100 and 0 are start values beyond any single hex digit coordinate, so the first entry sets
      // all four bounds.
      this.minX = 100;
      this.maxX = 0;
      this.minY = 100;
      this.maxY = 0;

      int i;
      for(i = 0; i < this.entryCount; ++i) {
         if (this.minX > this.entries[i * 6]) {
            this.minX = this.entries[i * 6];
         }

         if (this.maxX < this.entries[i * 6]) {
            this.maxX = this.entries[i * 6];
         }

         if (this.minY > this.entries[i * 6 + 1]) {
            this.minY = this.entries[i * 6 + 1];
         }

         if (this.maxY < this.entries[i * 6 + 1]) {
            this.maxY = this.entries[i * 6 + 1];
         }
      }

      // Columns and rows span the bounds inclusively: x from 2 to 9 gives 8 columns.
      i = this.maxX - this.minX + 1;
      int j = this.maxY - this.minY + 1;
      // 取宽度和高度方向上较小的格子大小
      this.cellSize = Game.screenWidth / i;
      // With width 240, 8 columns, areaHeight 280 and 16 rows, the fits are 30 and 17, so cellSize
      // is 17.
      if (this.cellSize > this.areaHeight / j) {
         this.cellSize = this.areaHeight / j;
      }
      // 最大32
      this.cellSize = this.cellSize > 32 ? 32 : this.cellSize;
      if (this.cellSize < 5) {
         this.cellSize = this.fallbackCell;
         return false;
      } else {
         // The grid is centred: with width 240, 8 columns and cell 17, originX = 120 - 136/2 = 52.
         this.originX = Game.screenWidth / 2 - i * this.cellSize / 2;
         this.originY = (Game.screenHeight - Game.fontHeight) / 2 - j * this.cellSize / 2;
         return true;
      }
   }

   private void jumpToNearest(boolean directionUp) {
      // Moving up from the top row wraps to the last entry, and moving down from the bottom row
      // wraps to the first.
      if (this.entries[this.cursor * 6 + 1] == this.minY && directionUp) {
         this.cursor = this.entryCount - 1;
      } else if (this.entries[this.cursor * 6 + 1] != this.maxY || directionUp) {
         int[] nearestDistance = new int[this.entryCount];

         int i;
         for(i = 0; i < this.entryCount; ++i) {
            // Squared distances avoid square roots; with coordinates 0 to 15 they stay under 450,
            // so the 10000 start value is always beaten.
            nearestDistance[i] = (this.entries[i * 6] - this.entries[this.cursor * 6]) * (this.entries[i * 6] - this.entries[this.cursor * 6]) + (this.entries[i * 6 + 1] - this.entries[this.cursor * 6 + 1]) * (this.entries[i * 6 + 1] - this.entries[this.cursor * 6 + 1]);
         }

         i = 10000;
         int index = this.cursor;
         int bestIndex = 0;

         // 沿方向查找不在同一行的最近地点
         while((index += directionUp ? -1 : 1) >= 0 && index < this.entryCount) {
            if (i > nearestDistance[index] && this.entries[index * 6 + 1] != this.entries[this.cursor * 6 + 1]) {
               bestIndex = index;
               i = nearestDistance[index];
            }
         }

         // If no entry on another row lies in that direction, bestIndex stays 0.
         this.cursor = bestIndex;
      } else {
         this.cursor = 0;
      }
   }

   private static void drawMarker(Graphics gc, int x, int y, int type) {
      // The sheet holds 16-pixel icons side by side; the clip shows one, and type picks the
      // column: type 2 draws the sheet 32 pixels left.
      gc.setClip(x, y, 16, 16);
      gc.drawImage(mapBackground, x - type * 16, y, 20);
   }

   public final void paint(Graphics gc) {
      // Each frame repaints the whole screen, starting from the background.
      Game.drawBackground(gc, "tou5", 0, 0, Game.screenWidth, Game.screenHeight);
      gc.setClip(0, 0, Game.screenWidth, Game.screenHeight);
      // 绘制连接
      gc.setColor(16777215);

      int i;
      int startX;
      int startY;
      int endX;
      int endY;
      for(i = 0; i < this.links.length / 4; ++i) {
         // The cellSize/3 shift puts line ends inside the 3/4-cell squares drawn below.
         startX = this.cellSize * (this.links[i * 4] - this.minX) + this.cellSize / 3;
         startY = this.cellSize * (this.links[i * 4 + 1] - this.minY) + this.cellSize / 3;
         endX = this.cellSize * (this.links[i * 4 + 2] - this.minX) + this.cellSize / 3;
         endY = this.cellSize * (this.links[i * 4 + 3] - this.minY) + this.cellSize / 3;
         gc.drawLine(this.originX + startX, this.originY + startY, this.originX + endX, this.originY + endY);
      }
      // 绘制地点
      for(i = 0; i < this.entryCount; ++i) {
         startX = this.cellSize * (this.entries[i * 6] - this.minX) + this.originX;// 节点x
         startY = this.cellSize * (this.entries[i * 6 + 1] - this.minY) + this.originY;// 节点y
         int linkCount;
         // 隐藏模式下不绘制地点
         if (!this.hideDetails) {
            if (this.ids == null || this.ids[i] == -1) {
               // 带标志 4 的地点显示灰色块
               if ((this.entries[i * 6 + 3] & 4) > 0) {
                  gc.setColor(12632256);
               // 其余地点按类型着色
               } else {
                  // The low four bits of the type pick the fill colour from the colors table.
                  gc.setColor(this.colors[this.entries[i * 6 + 2] & 15]);
               }

               gc.fillRect(startX, startY, this.cellSize * 3 / 4, this.cellSize * 3 / 4);
               gc.setColor(0);
               gc.drawRect(startX, startY, this.cellSize * 3 / 4, this.cellSize * 3 / 4);
            } else {
               // 绘制城市图标
               this.drawCityIcon(gc, startX, startY, this.ids[i]);
               // The clip is reset after each icon because drawCityIcon and drawMarker narrow it.
               gc.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            }
         }
         // 带标志 1 的地点绘制标记
         if ((this.entries[i * 6 + 3] & 1) > 0) {
            drawMarker(gc, startX + this.cellSize / 2, startY + this.cellSize / 2, 1);
            gc.setClip(0, 0, Game.screenWidth, Game.screenHeight);
         }
         // 绘制地点标签
         if (this.labels != null && !"".equals(this.labels)) {
            // labels holds two characters per place, in entry order.
            String label = this.labels.substring(i * 2, i * 2 + 2);
            // 'n' ends a label early, while '?' leaves a blank digit slot; a two-character label's
            // digits sit 4 and 11 pixels right of the square.
            for(linkCount = 0; linkCount < label.length() && label.charAt(linkCount) != 'n'; ++linkCount) {
               if (label.charAt(linkCount) != '?') {
                  Game.canvas.drawDigit(gc, startX + 18 - label.length() * 7 + linkCount * 7, startY + 8, (int)Integer.parseInt(String.valueOf("") + label.charAt(linkCount)));
               }
            }
         }

      }

      // The cursor is drawn after all places so it stays on top.
      this.drawCursor(gc, this.cellSize * (this.entries[this.cursor * 6] - this.minX) + this.originX , this.cellSize * (this.entries[this.cursor * 6 + 1] - this.minY) + this.originY);
      if (this.startIndex >= 0) {
         startX = this.cellSize * (this.entries[this.startIndex * 6] - this.minX) + this.originX;
         startY = this.cellSize * (this.entries[this.startIndex * 6 + 1] - this.minY) + this.originY;
         drawMarker(gc, startX + this.cellSize / 4 + 4, startY + this.cellSize / 2 - 8, 0);
      }

      if (this.endIndex >= 0) {
         startX = this.cellSize * (this.entries[this.endIndex * 6] - this.minX) + this.originX;
         startY = this.cellSize * (this.entries[this.endIndex * 6 + 1] - this.minY) + this.originY;
         drawMarker(gc, startX + this.cellSize / 2 - 12, startY + this.cellSize / 2 - 8, 2);
      }

      gc.setClip(0, 0, Game.screenWidth, Game.screenHeight);
      gc.setColor(0);
      gc.drawString(this.title, 1, 1, 20);
      gc.setColor(16777215);
      gc.drawString(this.title, 0, 0, 20);
      // startX is reused here as the y of the bottom line that shows the place name.
      startX = Game.screenHeight - Game.fontHeight - 2;
      gc.setColor(0);
      // The offset copy is drawn first as a shadow; anchor 17 is TOP|HCENTER, which centres the
      // name.
      gc.drawString(this.entryNames[this.cursor], Game.screenWidth / 2 + 1, startX + 1, 17);
      gc.setColor(16777215);
      gc.drawString(this.entryNames[this.cursor], Game.screenWidth / 2, startX, 17);
      if (this.menu == null) {
         Game.canvas.drawSoftKeys(gc, "选择", "退出", false);
      }
      // 绘制右上角标记
      if (!this.hideDetails) {
         drawMarker(gc, Game.screenWidth - 24, 8, 4);
      }
      // 绘制信息框
      if (this.lastInfoIndex != this.cursor && this.entryInfos[this.cursor] != null && this.entryInfos[this.cursor].length() > 0) {
         this.infoBox = new PopupBox(40);
         this.infoBox.width = Game.screenWidth - 14;
         this.infoBox.totalHeight += this.infoBox.appendText(this.entryInfos[this.cursor], '0', this.infoBox.width);
         this.infoBox.frameStyle = 0;
         this.infoBox.left = 7;
         this.lastInfoIndex = this.cursor;
      }

      if (this.infoBox != null && this.showInfo) {
         // A cursor in the upper half of the grid puts the box at the bottom of the screen,
         // otherwise it sits at the top.
         if (this.entries[this.cursor * 6 + 1] <= (this.minY + this.maxY) / 2) {
            this.infoBox.top = Game.screenHeight - 45 - this.infoBox.totalHeight;
            this.infoBox.bottom = Game.screenHeight - 40;
         } else {
            this.infoBox.top = 20;
            this.infoBox.bottom = this.infoBox.top + this.infoBox.totalHeight;
         }

         this.infoBox.paint(gc);
      }

   }

   public final int[] handlePointer(int[] touchXY) {
      int buttonX;
      // 触屏 左右软键
      if (touchXY != null && Game.hitLeftSoftKey(touchXY)) {
         this.handleKey(-6);
         return null;
      } else if (touchXY != null && Game.hitRightSoftKey(touchXY)) {
         this.handleKey(-7);
         return null;
      } else {
         for(int i = 0; i < this.entryCount; ++i) {
            buttonX = this.cellSize * (this.entries[i * 6] - this.minX) + this.originX;
            int buttonY = this.cellSize * (this.entries[i * 6 + 1] - this.minY) + this.originY;
            if (touchXY != null) {
               // The hit area is 18 by 18 pixels from the cell's top-left corner, whatever
               // cellSize is.
               if (Game.hitTest(touchXY, buttonX, buttonY, 18, 18)) {
                  // A first tap moves the cursor; a second tap on the same place opens the menu
                  // and sends it -6 at once.
                  if (this.cursor != i) {
                     this.cursor = i;
                  } else {
                     if (this.menu != null) {
                        Game.screenManager.layers.removeElement(this.menu);
                     }

                     this.menu = Game.screenManager.openMenu(Game.screenManager.menuItems, true);
                     this.menu.handleKey(-6);
                  }

                  return null;
               }
            } else if (Game.pendingPointer != null && Game.hitTest(Game.pendingPointer, buttonX, buttonY, 18, 18) && Game.pressDuration > 7) {
               if (this.menu != null) {
                  Game.screenManager.layers.removeElement(this.menu);
               }

               this.menu = Game.screenManager.openMenu(Game.screenManager.menuItems, true);
               this.menu.handleKey(-6);
               Game.pendingPointer = null;
               return null;
            }
         }

         if (touchXY != null && Game.isObscured(this)) {
            return null;
         } else {
            // Unhandled taps pass through unless another layer covers this view.
            return touchXY;
         }
      }
   }
   // EndRegion

   // Region 绘制图标、光标位置

   private void drawCityIcon(Graphics icon, int id, int type, int length) {
      // The city sheet has 22-pixel icons in two rows: numbers 0 to 9 are in the top row and 10 up
      // in the second, so icon 12 is drawn 44 pixels left and 22 up.
      icon.setClip(id, type, 22, 22);
      if (this.cityIcon == null) {
         this.cityIcon = Game.loadImage("cityIcon");
      }

      if (length < 10) {
         // Anchor 0 is treated as TOP|LEFT by MIDP.
         icon.drawImage(this.cityIcon, id - length * 22, type, 0);
      } else {
         icon.drawImage(this.cityIcon, id - (length - 10) * 22, type - 22, 0);
      }

   }

   private void drawCursor(Graphics cursor, int width, int height) {
      if (this.cursorImage == null) {
         this.cursorImage = Game.loadImage("curson");
      }

      // The sheet's left 24-pixel column holds the base image, drawn at the place's corner.
      cursor.setClip(width, height, 24, 14);
      cursor.drawImage(this.cursorImage, width, height, 0);
      // Every two ticks the upper image switches between 14 and 16 pixels above the base, making
      // it bob.
      if (Game.tick / 2 % 2 == 0) {
         cursor.setClip(width, height - 14, 24, 16);
         cursor.drawImage(this.cursorImage, width - 24, height - 14, 0);
      } else {
         cursor.setClip(width, height - 16, 24, 16);
         cursor.drawImage(this.cursorImage, width - 24, height - 16, 0);
      }

   }
   // EndRegion

   public static void staticSuperCleaningRoutine() {
      mapBackground = null;
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("do");
   }
}
