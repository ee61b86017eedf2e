/*
 * Renders and drives a tile-based field map. parseMapData decodes a binary map into cell, tile,
 * overlay and hotspot tables, and handleCommand(Vector) consumes queued server items, sending
 * binary blocks to parseBlock and text tags to the String overload; these change the map, its
 * entities, waits and story scripts. tick runs each frame for entity movement and key input, while
 * paint draws the frame in layers and also advances path walking, the wait countdown and overlay
 * motion. Positions are kept in half-tile units (pixelX, pixelY) with 16 screen pixels per tile,
 * so screen x is pixelX * 8 - cameraX. Static buffers, tile sheets and the player reference
 * outlive instances until staticSuperCleaningRoutine resets them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class BattleMap implements InputListener2 {

	/**
	 * drawDigits reads this image as a strip of glyphs spaced 4 pixels apart, with '0' at the left
	 * edge.
	 */
	public Image digitFont; // 等级数字图形

	public byte mapCols; // 地图列数

	public byte mapRows; // 地图行数

	/**
	 * The cell at column c, row r starts at (r * mapCols + c) * 4. In byte 0, the low nibble picks
	 * a TileSprite, with 15 meaning draw tile byte 1 through tileRefs instead, and the high nibble
	 * shifts entities vertically. Byte 1 is a sprite frame or tile index. Byte 2 is the top tile,
	 * 255 for none. In byte 3, bit 7 moves the top tile above entities, and a nonzero low nibble
	 * marks the cell walkable.
	 */
	public byte[] cellData; // 每格地图数据，每格4字节

	/**
	 * The data value is little-endian and read as a signed short. findEventAt uses it as an event
	 * code, getSpeechAt divides it by 100 to key nameTable, and checkTeleportHit sends it when it
	 * is not a multiple of 10.
	 */
	public byte[] hotspots; // 地图热点/传送点 event = byte x,byte y,short data

	/**
	 * 0 means a still tile. A count n above 0 cycles through references base to base + n, one step
	 * every 2 frames (see drawTopTile).
	 */
	public byte[] tileFrames; // 各图素的动画帧数

	/**
	 * readVarInt and readString move this cursor as a side effect, which is why parseBlock passes
	 * parsePos back in on every read.
	 */
	public int parsePos; // 解析位置

	public int lastTickStamp; // 载入地图时的帧数

	public String floatingText; // 通用提示信息

	public Image shortMenuImage;

	public static Image[] tileImages; // 图素图形

	/**
	 * References below 512 point into the 8 tileImages sheets, 64 tiles per sheet; 512 and above
	 * point into largeImages, 16 tiles per image.
	 */
	public short[] tileRefs; // 图素引用

	public TileSprite[] tileSprites; // 图块集

	public Image[] largeImages; // 大图素

	public int[] effectParams; // <r>anim 覆盖物移动参数

	/**
	 * After parseMapData, byte 0 holds the index of the Image in overlayImages. x and y are 16-bit
	 * little-endian map pixels in bytes 4-7, width and height are bytes 8 and 9, byte 10 is
	 * visibility (0 hides), and byte 11 is the id matched by <r>hide, <r>show and <r>anim.
	 */
	public byte[] overlayRecords; // 地图覆盖物记录，每条12字节: 图形,长度,x,y,宽,高,显示状态,id

	/**
	 * Stored as pairs: an Integer source offset, then the Image built from it, so overlays that
	 * share an offset share one decoded image.
	 */
	public Vector overlayImages; // 地图覆盖物图形

	/**
	 * Each element is a 2-byte {column, row}. parseMapData fills it with cells whose sprite or
	 * tile animates, and drawPendingTiles redraws them on every paint over the cached buffer.
	 */
	public Vector pendingRefresh; // 需要每帧重绘的动画地图格

	/**
	 * Alternating Integer key and String name. Each <r>tns command replaces it, and a type 1 map
	 * block clears it.
	 */
	public Vector nameTable = new Vector(); // 地点名称表

	public Vector entities; // 所有地图实体

	public int textScroll; // 提示信息卷动相关数据

	public static Actor2 playerEntity; // 玩家

	/**
	 * applyMapData resets it to 0 on a new map unless it is -4. tick and followPath move the
	 * player only while it is 0.
	 */
	public byte walkState; // 走路状态，0-正常移动, -3-跟随模式, -4-停止(切换地图时不变)

	/**
	 * -1 means no held walk. tick stores the frame of the last key move here and keeps stepping
	 * while it stays positive.
	 */
	public volatile int eventTimer; // 持续行走的起始帧

	public int viewWidth; // 游戏画面宽度

	public int viewHeight; // 游戏画面高度

	public int offsetX; // 游戏画面X坐标偏移量，用于居中

	public int offsetY; // 游戏画面Y坐标偏移量，用于居中

	/**
	 * Set by <r>walk and <r>follow. Outside story playback, tick keeps the camera on the entity
	 * with this id.
	 */
	public short targetId; // 控制的实体ID

	public Vector storyQueue; // 剧情命令队列

	/**
	 * Index 0 is the active step type: 1 screen shake, 2 camera pan, 3 dialog wait, 4 timed wait,
	 * 5 set by the a command. Index 1 is a remaining frame count, and for pans indexes 2 and 3
	 * hold the target camera position. While it is non-null, advanceStory does not take the next
	 * queued line.
	 */
	public int[] scriptState; // 剧情脚本相关参数

	public String storyEnd; // 剧情结果

	public Image storyImage; // 剧情相关图形

	public String overlayImageName_; // 上屏幕图形名

	/**
	 * Counted in paint frames, 10 per unit given by <r>wait. While it is above 0,
	 * handleCommand(String) leaves every text command except <r>walk queued.
	 */
	public static int initialWaitTicks; // 剩余等待时间

	public static int maxWaitTicks; // 需要等待的时间

	public int monsterId; // 最近战斗怪物ID

	public String initialWaitText; // 等待结束后发送的命令

	public String title; // 等待标题

	public int shakeX; // 画面晃动相关参数

	public int shakeY; // 画面晃动相关参数

	/**
	 * 0 tells the constructor to set killCycle to 200. The constructor then stores -200, so later
	 * constructions keep the current killCycle until staticSuperCleaningRoutine sets this back to
	 * 0.
	 */
	public static int startDelay;

	public static int killCycle; // <r>killcycle 设置的周期，按帧计

	public boolean showDialog = true; // 是否显示剧情提示图形

	public Image titleImage;

	/**
	 * Background of drawPlayerPanel; panelRight below is the background of drawPartyCard.
	 */
	public Image panelLeft;

	public Image panelRight;

	public int cameraX; // 游戏画面X坐标

	public int cameraY; // 游戏画面Y坐标

	public int lastCameraX; // 上次地图缓冲X坐标

	public int lastCameraY; // 上次地图缓冲Y坐标

	public static boolean mapDirty; // 地图缓冲尚未绘制

	public static Image scrollBuffer; // 地图缓冲图片

	public static Image frameBuffer; // 地图缓冲图片

	/**
	 * Graphics of frameBuffer, while drawGraphics belongs to scrollBuffer. scrollMapBuffer swaps
	 * the two pairs together so each Graphics stays with its image.
	 */
	public Graphics bufferGraphics;

	public Graphics drawGraphics;

	public boolean tileChanged = true;

	/**
	 * Indexed [row][column]: 1 where cell byte 3 has a nonzero low nibble, else 0. Rebuilt for
	 * each map and shared with pathFinder.
	 */
	private int[][] walkGrid; // 可通行网格

	private PathFinder3 pathFinder; // 寻路

	/**
	 * True while more than one path step remains. hasEntityAt reports no entity during that time.
	 */
	public static boolean isMoving; // 是否正在按路径行走

	/**
	 * WalkPoint steps returned by pathFinder, consumed from the front by followPath.
	 */
	private Vector pathSteps = new Vector(); // 行走路径

	/**
	 * Position (column * 16, row * 16) of the last step taken. followPath compares the next step
	 * with it to pick a direction.
	 */
	private WalkPoint walkTarget = new WalkPoint(); // 当前行走位置

	/**
	 * Frame array passed to Animation.draw by the panel drawers: index 0 gets the sprite id and
	 * index 1 the second value, while the other slots stay 0.
	 */
	public int[] iconArgs = new int[ 7 ];

	static {
		MultiME.classLoaded("fu");
		initialWaitTicks = -1;
		isMoving = false;
	}

	/**
	 * Fixes the screen size at 240 by 320 and loads the HUD images. The two map buffers are static
	 * and created only when null, so later instances reuse them. mapDirty makes scrollMapBuffer
	 * draw nothing until renderMapBuffer first fills scrollBuffer.
	 */
	public BattleMap() {
		int[] colors = { 16751913, 16767744, 16345600 };
		GameScreen.screenWidth = 240;
		GameScreen.screenHeight = 320;
		entities = new Vector();
		pendingRefresh = new Vector();
		// startDelay is 0 on the first construction and after staticSuperCleaningRoutine; in that
		// case killCycle defaults to 200.
		if (startDelay == 0) {
			killCycle = 200;
			startDelay = -200;
		}
		titleImage = GameScreen.loadImage("title");
		panelRight = GameScreen.loadImage("b2");
		panelLeft = GameScreen.loadImage("b1");
		GameScreen.loadImage("chat");
		digitFont = GameScreen.loadImage("snum");
		shortMenuImage = GameScreen.loadImage("shortmenu");
		if (scrollBuffer == null)
			scrollBuffer = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
		if (frameBuffer == null)
			frameBuffer = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
		mapDirty = true;
	}

	/**
	 * Turns a touch point into an action and always returns null. Soft-key zones become tick(-6)
	 * or tick(-7). Otherwise a tap on a nearby hotspot or NPC interacts with it, and a tap on a
	 * walkable tile starts a path for followPath to walk.
	 */
	public int[] onTouch( int[] paramArrayOfInt ) {
		if (paramArrayOfInt != null) {
			// Screen to tile: a touch at x 100 with cameraX 32 and offsetX 0 gives column (100 +
			// 32 - 0) / 16 = 8.
			int k = (paramArrayOfInt[0] + cameraX - offsetX) / 16;
			int m = (paramArrayOfInt[1] + cameraY - offsetY) / 16;
			// When GameScreen.consumesTouch claims the touch, the map ignores it.
			if (GameScreen.consumesTouch(this))
				return null;
			if (GameScreen.inLeftZone(paramArrayOfInt)) {
				tick(-6);
				return null;
			}
			if (GameScreen.inRightZone(paramArrayOfInt)) {
				tick(-7);
				return null;
			}
			// no player yet: only the soft keys act
			if (playerEntity == null)
				return null;
			// Player tile from half-tile units: pixelX 14 gives column 7.
			int i = playerEntity.pixelX / 2;
			int j = playerEntity.pixelY / 2;
			// Hotspots are tested before NPCs, so a tap that hits both uses the hotspot.
			if (checkTeleportHit(paramArrayOfInt))
				return null;
			if (checkNpcTap(paramArrayOfInt))
				return null;
			// Taps outside the map return before walkGrid is indexed; blocked cells only post a
			// chat message.
			if (m < 0 || m >= walkGrid.length)
				return null;

			if (k < 0 || k >= walkGrid[ m ].length)
				return null;

			if (walkGrid[ m ][ k ] == 0) {
				GameScreen.chatLog.addElement("<pmg>此区域不能通过");
				return null;
			}
			// findPath takes start row, start column, goal row and goal column. On success the old
			// path is replaced and walkTarget is set to the player's tile, so followPath measures
			// the first step from there. A null result keeps any current path.
			Vector vector = pathFinder.findPath(j, i, m, k);
			if (vector != null) {
				pathSteps.removeAllElements();
				pathSteps = vector;
				walkTarget.x = i * 16;
				walkTarget.y = j * 16;
			}
			if ( ( ( playerEntity.pixelY * 8 - cameraY < GameScreen.screenHeight - 60 ) ) && GameScreen.inRect(paramArrayOfInt, 0,
					viewHeight - GameScreen.lineHeight - 5, GameScreen.screenWidth, 30))
				return null;
		}

		return null;
	}

	/**
	 * Repeats the static initializer's steps: registers the class name with MultiME, sets the wait
	 * countdown to -1 and stops path walking.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("fu");
		initialWaitTicks = -1;
		isMoving = false;
	}

	/**
	 * Resets static state: releases both map buffers and the tile sheets and forgets the player.
	 * startDelay 0 makes the next constructor apply killCycle 200 again.
	 */
	public static void staticSuperCleaningRoutine() {
		startDelay = 0;
		killCycle = 0;
		scrollBuffer = null;
		frameBuffer = null;
		mapDirty = false;
		tileImages = null;
		playerEntity = null;
		initialWaitTicks = 0;
		maxWaitTicks = 0;
		isMoving = false;
	}

	/**
	 * Called at the start of each paint. On even frames it removes one path step and turns the
	 * move from walkTarget into a direction code: larger y gives 6, smaller y 1, larger x 5,
	 * smaller x 2, and no change gives none. The player moves only when active, in walkState 0 and
	 * done with its last move; the step is removed either way.
	 */
	private void followPath() {
		int i = -1000;

		// More than one remaining step counts as moving; with one left, that last step is still
		// taken but isMoving is already false.
		if (pathSteps.size() > 1)
			isMoving = true;
		else
			isMoving = false;

		if (GameScreen.frameCount % 2 == 0)
			if (pathSteps.size() > 0) {
				WalkPoint localWalkPoint = ( WalkPoint ) pathSteps
						.elementAt(0);
				if (walkTarget.y < localWalkPoint.y)
					i = 6;
				else if (walkTarget.y > localWalkPoint.y)
					i = 1;
				else if (walkTarget.x < localWalkPoint.x)
					i = 5;
				else if (walkTarget.x > localWalkPoint.x)
					i = 2;
				else
					i = -1000;
				// walkTarget advances to the step even when no move is issued.
				walkTarget.x = localWalkPoint.x;
				walkTarget.y = localWalkPoint.y;
				pathSteps.removeElementAt(0);
			}
		if (i != -1000) {
			if (playerEntity == null)
				playerEntity = findEntity(targetId);
			if (playerEntity.active
					&& walkState == 0
					&& playerEntity.pixelX == playerEntity.targetX
					&& playerEntity.pixelY == playerEntity.targetY)
				playerEntity.moveTo(i, this, true, true, false);
		}
	}

	/**
	 * Returns true only when the tap hits a hotspot's 16-pixel cell, the player is less than 3
	 * tiles away on both axes, GameScreen.hasAccount holds and the hotspot data is not a multiple
	 * of 10. Input is then locked and "t l" plus the data is sent. Data 1234 is sent, while 1230
	 * returns false and lets the NPC check run. The first hotspot whose cell is hit decides the
	 * result.
	 */
	private boolean checkTeleportHit(int[] paramArrayOfInt) {
		for (int i = 0; i < hotspots.length / 4; i++)
			if (GameScreen.inRect(paramArrayOfInt, 
			         											   offsetX + hotspots[ i * 4 ] * 16 - cameraX
			                                                   , offsetY + hotspots[ i * 4 + 1 ] * 16 - cameraY
			                                                   , 16
			                                                   , 16)) {
				if (Math.abs(playerEntity.pixelX / 2 - hotspots[ i * 4 ]) < 3
						&& Math
								.abs(playerEntity.pixelY / 2 - hotspots[ i * 4 + 1 ]) < 3
						&& GameScreen.hasAccount) {
					// Little-endian 16-bit value cast to short, so values above 32767 read as
					// negative.
					int k = ( short ) ( ( hotspots[ i * 4 + 2 ] & 0xFF )
							+ ( ( hotspots[ i * 4 + 3 ] & 0xFF ) << 8 ) );
					if (k % 10 != 0) {
						GameScreen.inputLocked = true;
						GameScreen.sendLine("t l " + k);
						return true;
					}
					return false;
				}

				return false;
			}

		return false;
	}

	/**
	 * Scans entities from the last added, so the later one wins where hit boxes overlap. Each box
	 * is 16 by 32 pixels, starting one tile above the entity's tile. Entities with id below 1000,
	 * and those 4 or more tiles from the player on either axis, are skipped.
	 */
	private boolean checkNpcTap(int[] paramArrayOfInt) {
		for (int i = entities.size() - 1; i >= 0; i--) {
			Actor2 localActor2 = ( Actor2 ) entities.elementAt(i);
			if (GameScreen.inRect(paramArrayOfInt, offsetX + localActor2.tileX * 16 - cameraX, offsetY
					+ localActor2.tileY * 16 - cameraY - 16, 16, 32))
				if (localActor2.id < 1000)
					continue;
				else if (Math.abs(playerEntity.pixelX / 2 - localActor2.tileX) >= 4
						|| Math
								.abs(playerEntity.pixelY / 2 - localActor2.tileY) >= 4)
					continue;
				else {
					// A local interaction text goes to the chat log when no HUD message is
					// showing. Without one, input is locked and the server is sent "o 1" with the
					// id. Either way the tap counts as handled.
					String str = localActor2.getInteraction();
					GameScreen.pendingOption = null;
					eventTimer = -1;
					if (str != null) {
						if (GameScreen.hud.messages.size() == 0)
							GameScreen.chatLog.addElement(str);
					} else {
						GameScreen.inputLocked = true;
						GameScreen.sendLine("o 1 " + localActor2.id);
						GameScreen.popupTimer = 60;
					}
					return true;
				}
		}
		return false;
	}

	/**
	 * Runs once per frame with a key code or EVENT_NONE. While a story is queued it advances the
	 * script and drops the key. It then steps entities, handles the key and continues held
	 * walking. Returns EVENT_NONE once the key is used, or the key itself when input is locked.
	 */
	public final int tick(int paramInt) {
		if (storyQueue != null) {
			if (advanceStory() < 0) {
				storyQueue = null;
				storyImage = null;
			}
			paramInt = EVENT_NONE;
		}
		// Outside story mode only entities with id below 1000 update; in story mode every id
		// outside 800 to 849 updates. Skipped entities marked turned face a random even direction
		// (0, 2, 4 or 6) every 40 frames.
		for (int i = 0; i < entities.size(); i++) {
			Actor2 localActor2 = ( Actor2 ) entities.elementAt(i);
			if ( ( !GameScreen.storyMode && localActor2.id < 1000 )
					|| ( GameScreen.storyMode && ( localActor2.id >= 850 || localActor2.id < 800 ) ) ) {
				// An updateState result of 2 means the entity still has a half-tile step to take.
				if ( localActor2.updateState(this) == 2 )
					moveEntityStep(localActor2);
				if ( ( localActor2.id == this.targetId ) && ( this.storyQueue == null ) )
					setCamera( localActor2.pixelX * 8 - this.viewWidth / 2, localActor2.pixelY * 8 - this.viewHeight / 2 );
			} else if ( localActor2.turned && GameScreen.frameCount % 40 == 0 ) {
				localActor2.animState = ( byte ) ( Math.abs( GameScreen.random.nextInt() % 4 ) * 2 );
			}
		}
		if (paramInt != EVENT_NONE) {
			int j = GameScreen.keyToAction(paramInt);
			if (!GameScreen.inputLocked) {
				int k;
				// paramInt - 48 is the digit for number keys. Digits 0, 1, 3, 7 and 9 are sent
				// with the \034 prefix and 5 with ~. Soft keys -6 and -7 send their own codes, and
				// direction actions 1, 6, 2 and 5 move the player.
				if ((k = paramInt - 48) != 0 && k != 1 && k != 3 && k != 7 && k != 9) {
					if (k == 5)
						GameScreen.sendLine("~" + k);
					else if (paramInt == -6)
						GameScreen.sendLine("\0341");
					else if (paramInt == -7)
						GameScreen.sendLine("\0340");
					else if (j == 1 || j == 6 || j == 2 || j == 5) {
						if (playerEntity == null)
							playerEntity = findEntity(this.targetId);
						// A move starts only when the player is active, in normal walk state and
						// standing on its target.
						if ( playerEntity != null && (playerEntity.active ) && (this.walkState == 0) && (playerEntity.pixelX == playerEntity.targetX ) && (playerEntity.pixelY == playerEntity.targetY ) ) {
							playerEntity.moveTo(j, this, true, GameScreen.busy, false);

							// Records the frame of the key move so the held-walk checks below can
							// continue it.
							this.eventTimer = GameScreen.frameCount;
						}
					}
				} else {
					GameScreen.sendLine("\034" + String.valueOf(k));
				}
				paramInt = EVENT_NONE;
			} else if (GameScreen.hud.messages.size() == 0) {
				GameScreen.chatLog.addElement("<pmg>你现在还不能走动");
			}
		}

		// When GameScreen.busy is false, the held walk ends one frame after the key move and the
		// player's state is refreshed. The repeat below can therefore run only while busy is set.
		if ((!GameScreen.busy) && (this.eventTimer > 0) && (GameScreen.frameCount > this.eventTimer)) {
			this.eventTimer = -1;
			if (playerEntity != null)
				playerEntity.updateState(this);
			paramInt = EVENT_NONE;
		}

		if ((this.eventTimer > 0) && (this.walkState == 0)) {
			// Locked input cancels a held walk at once and returns the key.
			if (GameScreen.inputLocked) {
				this.eventTimer = -1;
				return paramInt;
			}
			if (GameScreen.frameCount > this.eventTimer + 1) {
				if (playerEntity == null) {
					playerEntity = findEntity(this.targetId);
				}
				// Steps again in lastDirection from two frames after the key move, and only at
				// whole-tile positions (even half-tile units).
				if ((playerEntity != null) && (playerEntity.pixelX % 2 == 0) && (playerEntity.pixelY % 2 == 0)) {
					playerEntity.moveTo(playerEntity.lastDirection, this, true, false, false);
				}
			}
		}
		return paramInt;
	}

	/**
	 * Draws one frame in layers: cached map, animated cells, overlays, entities sorted by y,
	 * top-layer tiles, name labels, status icons, story and banner images, place name, wait bar,
	 * speech bubbles and finally the HUD. It also advances path walking, overlay motion and the
	 * wait countdown, so these run at the paint rate.
	 */
	public final void paint( Graphics paramGraphics ) {
		followPath();

		paramGraphics.setColor(0);
		paramGraphics.fillRect(0, 0, GameScreen.screenWidth,
				GameScreen.screenHeight);
		// Visible tile range with a one-tile margin: cameraX 100 with viewWidth 240 gives columns
		// 5 to 22.
		int i = cameraX / 16 - 1;
		int j = (cameraX + viewWidth) / 16 + 1;
		int k = cameraY / 16 - 1;
		int m = (cameraY + viewHeight) / 16 + 1;
		scrollMapBuffer(paramGraphics, i, j, k, m);

		drawPendingTiles(paramGraphics);

		if (overlayRecords != null)
			drawOverlays(paramGraphics);
		// Sorting by pixelY first puts entities lower on the map in front.
		sortByY(entities);
		for (int n = 0; n < entities.size(); n++) {
			Actor2 localActor2 = ( Actor2 ) entities.elementAt(n);
			int i1 = localActor2.pixelX * 8 - cameraX;
			int i2 = localActor2.pixelY * 8 - cameraY;
			// Entities outside the view are skipped. The left bound allows drawWidth, so sprites
			// partly off the left edge still draw.
			if (i1 < -localActor2.drawWidth || i1 > viewWidth || i2 < 0
					|| i2 > viewHeight)
				continue;
			int i3 = i1 + offsetX + 8;
			int i4 = i2 + offsetY - 3;
			drawEntity(paramGraphics, localActor2, i3, i4);
		}
		// Cells with bit 7 set in byte 3 get their top tile drawn here, after entities, so those
		// tiles cover them.
		drawTopLayer(paramGraphics, i, j, k, m);
		for (int i1 = 0; i1 < entities.size(); i1++) {
			Actor2 localActor3 = ( Actor2 ) entities.elementAt(i1);
			int i5 = localActor3.pixelX * 8 - cameraX;
			int i6 = localActor3.pixelY * 8 - cameraY;
			if (i5 < -localActor3.drawWidth || i5 > viewWidth || i6 < 0
					|| i6 > viewHeight)
				continue;
			if (localActor3.active) {
				if (localActor3.nameLabel != null)
					drawEntityLabel(paramGraphics, localActor3, i5 + offsetX, i6
							+ offsetY);
			}
		}

		for (int i1 = 0; i1 < entities.size(); i1++) {
			Actor2 localActor4 = ( Actor2 ) entities.elementAt(i1);
			int i5 = localActor4.pixelX * 8 - cameraX;
			int i6 = localActor4.pixelY * 8 - cameraY;
			if (i5 < -localActor4.drawWidth || i5 > viewWidth || i6 < 0
					|| i6 > viewHeight)
				continue;
			int i3 = i6 + (-localActor4.nameOffset - GameScreen.lineHeight + 30);
			Animation localAnimation;
			if ( localActor4.iconId != -1 && (localAnimation = Actor2.findAnimation(localActor4.iconId)) != null ) {
				// An iconFrame of 127 makes the icon follow the entity's animState.
				int i4 = localActor4.iconFrame == 127 ? localActor4.animState
						: localActor4.iconFrame;
				int i7 = i5 + localActor4.iconOffset + offsetX + 5;
				int i8;
				// layoutMode 2 puts the icon 10 pixels below the computed line; other modes adjust
				// by lineHeight.
				if ( GameScreen.layoutMode == 2 ) {
					i8 = i3 + 10 + offsetY;
				} else {
					i8 = i3 + 16 - GameScreen.lineHeight + offsetY;
				}
				localAnimation.draw(paramGraphics, localActor4.extraFrames, i7, i8, i4,
						GameScreen.frameCount);
			}
		}

		// Takes one step of the <r>anim overlay move per frame. effectParams stays set, so this
		// repeats every frame.
		if (effectParams != null)
			moveOverlay(effectParams, false);
		// Blinks the story image at the top center, 3 frames on and 3 off, unless the h story
		// command turned showDialog off.
		if ((showDialog) && (storyQueue != null) && (GameScreen.frameCount / 3 % 2 == 0)) {
			paramGraphics.setClip( ( GameScreen.screenWidth / 2 - 20 ), 5, 41, 20);

			paramGraphics.drawImage( this.storyImage, (GameScreen.screenWidth / 2 - 20), 5, 20);
		}

		if (overlayImageName_ != null) {
			GameScreen
					.drawBanner(paramGraphics, overlayImageName_, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

			paramGraphics.setClip(0, 0, GameScreen.screenWidth,
					GameScreen.screenHeight);
		}
		// The place name is looked up only at whole-tile positions, so it keeps its last value
		// while the player is between tiles.
		if (playerEntity != null && playerEntity.pixelX % 2 == 0
				&& playerEntity.pixelY % 2 == 0) {
			floatingText = getSpeechAt(playerEntity.pixelX, playerEntity.pixelY);
			if (floatingText == null) {
				textScroll = 0;
			}
		}
		if (floatingText != null) {
			int i2 = GameScreen.font.stringWidth(floatingText);
			// Text wider than the screen minus 30 pixels scrolls left one pixel per frame inside a
			// clipped band, wrapping every width pixels. Shorter text sits centered on a panel
			// sized to it.
			if (i2 > GameScreen.screenWidth - 30) {
				textScroll += 1;
				GameScreen.ui.drawPanel(paramGraphics, 0,
						GameScreen.screenHeight / 3 - GameScreen.lineHeight - 3,
						GameScreen.screenWidth,
						GameScreen.lineHeight + 6);

				paramGraphics.setColor(16777215);
				paramGraphics.setClip(5,
						GameScreen.screenHeight / 3 - GameScreen.lineHeight - 3,
						GameScreen.screenWidth - 10,
						GameScreen.lineHeight + 6);

				paramGraphics.drawString(floatingText,
						15 - textScroll % i2,
						GameScreen.screenHeight / 3,
						36);

			} else {
				GameScreen.ui.drawPanel(paramGraphics,
						GameScreen.screenWidth / 2 - i2 / 2 - 13,
						GameScreen.screenHeight / 3
								- GameScreen.lineHeight - 3,
						i2 + 26,
						GameScreen.lineHeight + 6);
				paramGraphics.setColor(16777215);
				paramGraphics.drawString(floatingText,
						GameScreen.screenWidth >> 1,
						GameScreen.screenHeight / 3,
						33);
			}
		}
		// Shows the <r>wait countdown. A * in the title becomes the seconds left, initialWaitTicks
		// / 10 + 1, so 25 ticks shows 3. The progress image is clipped to 87 * elapsed / total
		// pixels, which is 43 with 25 of 50 ticks left.
		if (initialWaitTicks > 0) {
			StringBuffer localStringBuffer = new StringBuffer(title);
			int i3;
			if (( i3 = title.indexOf("*") ) != -1) {
				localStringBuffer.deleteCharAt(i3);
				localStringBuffer.insert(i3, initialWaitTicks / 10 + 1);
			}

			GameScreen.drawBanner(paramGraphics, "tou7", 0,
					GameScreen.screenHeight * 3 / 4 - 20, GameScreen.screenWidth,
					25);
			paramGraphics.setColor(0);
			paramGraphics.drawString(localStringBuffer.toString(), GameScreen.screenWidth / 2 + 1, GameScreen.screenHeight * 3 / 4 - 2, 33);
			paramGraphics.setColor(16777215);
			paramGraphics.drawString(localStringBuffer.toString(), GameScreen.screenWidth / 2, GameScreen.screenHeight * 3 / 4 - 3, 33);
			paramGraphics.drawImage( GameScreen.loadIcon( "jd0" ), GameScreen.screenWidth / 2, GameScreen.screenHeight * 3 / 4, 33 );
			paramGraphics.setClip(
					GameScreen.screenWidth / 2 - 43,
					0,
					87
							* (maxWaitTicks - initialWaitTicks)
							/ maxWaitTicks,
					GameScreen.screenHeight);
			paramGraphics.drawImage( GameScreen.loadIcon( "jd1" ), GameScreen.screenWidth / 2, GameScreen.screenHeight * 3 / 4, 33 );
			initialWaitTicks--;
		} else if (initialWaitText != null) {
			initialWaitTicks = -1;
			GameScreen.sendLine(initialWaitText);
			GameScreen.inputLocked = false;
			title = null;
			initialWaitText = null;
		}
		for ( int n = 0; n < this.entities.size(); n++ ) {
			Actor2 localActor5 = (Actor2)this.entities.elementAt( n );
			int i5 = localActor5.pixelY * 8 - this.cameraY + this.offsetY - localActor5.nameOffset;
			int i6 = localActor5.pixelX * 8 - this.cameraX + this.offsetX;
			if ( ( i6 < -localActor5.drawWidth ) || ( i6 > this.viewWidth ) || ( i5 < 0 ) || ( i5 > this.viewHeight ) )
				continue;
			// Entities without bubbles have nothing to draw.
			if ( localActor5.bubbles == null ) {
				localActor5.bubbles = null;
				continue;
			}
			// Centers the bubble over the entity, then clamps it to at least 5 pixels from the
			// left edge and width + 9 from the right.
			int i9 = i6 - localActor5.bubbles[ 0 ].width / 2 + 8;
			if ( i9 < 5 )
				i9 = 5;
			if ( i9 > GameScreen.screenWidth - localActor5.bubbles[ 0 ].width - 9 )
				i9 = GameScreen.screenWidth - localActor5.bubbles[ 0 ].width - 9;

			// Raises the bubble above the entity's status icon when that icon's animation exists.
			int i7 = 0;
			if ( localActor5.iconId != -1 )
				if (Actor2.findAnimation( localActor5.iconId ) != null) {
					i7 += Actor2.findAnimation(localActor5.iconId).height + 2;
				}
			paramGraphics.setClip( 0, 0, GameScreen.screenWidth, GameScreen.screenHeight );

			int i10 = 40;
			// Two lines use a fixed 40-pixel box; a single line uses its own lineHeight.
			if ( localActor5.bubbles[ 1 ] == null )
				i10 = localActor5.bubbles[ 0 ].lineHeight;

			paramGraphics.setColor(0xFFFFFF);
			paramGraphics.fillRoundRect(i9 - 4, i5 - i7 - i10 - 4, localActor5.bubbles[0].width + 8, i10 + 4, 8, 8);
			paramGraphics.setColor(0);
			paramGraphics.drawRoundRect(i9 - 4, i5 - i7 - i10 - 4, localActor5.bubbles[0].width + 8, i10 + 4, 8, 8);
			int i11 = 0;
			for ( int i12 = 0; i12 < 2; i12++ ) {
				if (localActor5.bubbles[i12] == null) break;
				localActor5.bubbles[i12].drawLabel(paramGraphics, 16777215, i9, i5 - i7 - i10 + i11, false);
				i11 += localActor5.bubbles[i12].lineHeight;
			}
			// Draws the pointer image just under the bubble at the entity's center.
			paramGraphics.drawImage( GameScreen.loadIcon( "sa" ), localActor5.pixelX * 8 - this.cameraX + 8 + this.offsetX, i5 - i7, Graphics.TOP | Graphics.HCENTER );
		}


		drawHud(paramGraphics);
	}


	/**
	 * Draws the HUD over the map: popup title, clock, idle marker, blinking cursor icon, player
	 * and party panels, experience bar, and otherwise the menu title. An open MenuList among the
	 * HUD messages suppresses both the experience bar and the menu title.
	 */
	private void drawHud( Graphics paramGraphics )
	{
	    paramGraphics.setClip( 0, 0, GameScreen.screenWidth, GameScreen.screenHeight );
	    int i;
	    if ( GameScreen.hud.popup != null )
	    {
	      i = GameScreen.font.stringWidth( GameScreen.hud.popup );
	      GameScreen.drawBanner( paramGraphics, "tou7", GameScreen.screenWidth - i - 6, 0, i + 6, GameScreen.lineHeight );
	      paramGraphics.drawImage( titleImage, GameScreen.screenWidth - 11 - i, GameScreen.lineHeight - 6, 0 );
	      paramGraphics.setColor( 0 );
	      paramGraphics.drawString( GameScreen.hud.popup, GameScreen.screenWidth - 1, 1, 24 );
	      paramGraphics.setColor( 16777215 );
	      paramGraphics.drawString( GameScreen.hud.popup, GameScreen.screenWidth - 2, 0, 24 );
	    }

	    String str1 = "";
	    // Zero-pads both parts: hour 9 and minute 5 give "09:05".
	    if ( GameScreen.hour < 10 )
	      str1 = "0";
	    str1 = str1 + GameScreen.hour + ":";
	    if ( GameScreen.minute < 10 )
	      str1 = str1 + "0";
	    str1 = str1 + GameScreen.minute;
	    GameScreen.ui.drawText( paramGraphics, GameScreen.screenWidth - 37, GameScreen.lineHeight + 5, str1, 0, -1 );

	    if ( GameScreen.hud.waiting )
	    {
	      paramGraphics.setFont( GameScreen.font );
	      paramGraphics.drawString( "挂机", GameScreen.screenWidth - 36, 2 * GameScreen.lineHeight + 5, 20 );
	    }

	    // Alternates between two icons every 4 frames while the cursor has frames.
	    if ( GameScreen.hud.cursor.frames > 0 )
	      if ( GameScreen.frameCount % 8 > 3 )
	        GameScreen.ui.drawIcon( paramGraphics, GameScreen.screenWidth - 27, GameScreen.lineHeight + 10, 23 );
	      else {
	        GameScreen.ui.drawIcon( paramGraphics, GameScreen.screenWidth - 27, GameScreen.lineHeight + 10, 42 );
	      }

	    boolean bool = false;
	    for (int k = 0; k < GameScreen.hud.messages.size(); k++) {
	      if ( GameScreen.hud.messages.elementAt( k ) instanceof MenuList ) {
	        bool = true;
	        break;
	      }
	    }
	    // Row 0 of menuCells feeds the player panel, row 1 a second panel at x 80, and each later
	    // row a party card, stacked 35 pixels apart from y 50.
	    if ( GameScreen.hud.menuTexts != null )
	    {
	      paramGraphics.setClip( 0, 0, GameScreen.screenWidth, GameScreen.screenHeight );
	      if ( GameScreen.hud.menuTexts[ 0 ].length() > 0 ) {
	        drawPlayerPanel( paramGraphics, 0, 0, GameScreen.hud.menuCells[ 0 ][ 0 ], GameScreen.hud.menuCells[ 0 ][ 1 ], "" + GameScreen.hud.menuCells[ 0 ][ 2 ], GameScreen.hud.menuCells[ 0 ][ 3 ], GameScreen.hud.menuCells[ 0 ][ 4 ] );
	      }

	      if ( ( GameScreen.hud.menuTexts.length > 1 ) && ( GameScreen.hud.menuTexts[ 1 ] != null ) ) {
	        drawPlayerPanel( paramGraphics, 80, 0, GameScreen.hud.menuCells[ 1 ][ 0 ], -1, "" + GameScreen.hud.menuCells[ 1 ][ 1 ], GameScreen.hud.menuCells[ 1 ][ 2 ], GameScreen.hud.menuCells[ 1 ][ 3 ] );
	      }

	      int m = 0;
	      for (int n = 2; n < GameScreen.hud.menuCells.length; n++) {
	        drawPartyCard( paramGraphics, 0, 50 + m, GameScreen.hud.menuCells[ n ][ 0 ], GameScreen.hud.menuCells[ n ][ 1 ], "" + GameScreen.hud.menuCells[ n ][ 2 ], GameScreen.hud.menuCells[ n ][ 3 ], GameScreen.hud.menuCells[ n ][ 4 ] );

	        m += 35;
	      }

	      if (bool)
	      {
	        return;
	      }int i1;
	      // menuCells[0][5] is a percentage, with -1 meaning no bar. The bar is drawn only while
	      // the player is above the bottom 60 pixels of the screen.
	      if ( ( i1 = GameScreen.hud.menuCells[ 0 ][ 5 ] ) != -1)
	      {
	        if ( ( playerEntity != null ) && ( playerEntity.pixelY * 8 - cameraY < GameScreen.screenHeight - 60 ) )
	        {
	          paramGraphics.drawImage( shortMenuImage, ( GameScreen.screenWidth - shortMenuImage.getWidth() ) / 2, GameScreen.screenHeight - shortMenuImage.getHeight(), 20 );
	          int i2;
	          int i3;
	          // Bar length depends on the width of the shortMenuImage skin: on the 320-pixel skin,
	          // 50 percent gives 50 * 210 / 100 = 105 pixels. The divider lines below are drawn
	          // under the clip set for the bar.
	          if ( shortMenuImage.getWidth() == 320 )
	          {
	            i2 = i1 * 210 / 100;
	            paramGraphics.setClip( ( GameScreen.screenWidth - shortMenuImage.getWidth() ) / 2 + 63, GameScreen.screenHeight - shortMenuImage.getHeight() + 2, i2, 3 );

	            paramGraphics.drawImage( GameScreen.loadImage( "expbar" ), ( GameScreen.screenWidth - shortMenuImage.getWidth() ) / 2 + 63, GameScreen.screenHeight - shortMenuImage.getHeight() + 2, 20 );

	            i3 = 0;
	            for (int i5 = 0; i3 < i2; i5 += 21) {
	              paramGraphics.setColor( 12087308 );

	              paramGraphics.drawLine( 63 + i5, GameScreen.screenHeight - 33, 63 + i5, GameScreen.screenHeight - 33 + 6 );

	              i3++;
	            }
	          }
	          else if ( shortMenuImage.getWidth() == 176 )
	          {
	            i2 = i1 * 86 / 100;
	            paramGraphics.setClip( ( GameScreen.screenWidth - shortMenuImage.getWidth() ) / 2 + 45, GameScreen.screenHeight - shortMenuImage.getHeight() + 4, i2, 3 );

	            paramGraphics.drawImage( GameScreen.loadImage( "expbar" ), ( GameScreen.screenWidth - shortMenuImage.getWidth() ) / 2 + 45, GameScreen.screenHeight - shortMenuImage.getHeight() + 4, 20 );

	            i3 = 0;
	            for (int i6 = 0; i3 < i2; i6 += 9) {
	              paramGraphics.setColor( 12087308 );

	              paramGraphics.drawLine( 45 + i6, GameScreen.screenHeight - 28, 45 + i6, GameScreen.screenHeight - 28 + 6 );

	              i3++;
	            }
	          }
	          else if ( shortMenuImage.getWidth() == 208 )
	          {
	            i2 = i1 * 110 / 100;
	            paramGraphics.setClip( ( GameScreen.screenWidth - shortMenuImage.getWidth() ) / 2 + 52, GameScreen.screenHeight - shortMenuImage.getHeight() + 3, i2, 3 );

	            paramGraphics.drawImage( GameScreen.loadImage( "expbar" ), ( GameScreen.screenWidth - shortMenuImage.getWidth() ) / 2 + 52, GameScreen.screenHeight - shortMenuImage.getHeight() + 3, 20 );

	            i3 = 0;
	            for (int i7 = 0; i3 < i2; i7 += 11) {
	              paramGraphics.setColor( 12087308 );

	              paramGraphics.drawLine( 53 + i7, GameScreen.screenHeight - 29, 53 + i7, GameScreen.screenHeight - 29 + 6 );

	              i3++;
	            }
	          }
	          else
	          {
	            i2 = i1 * 130 / 100;
	            paramGraphics.setClip( ( GameScreen.screenWidth - shortMenuImage.getWidth() ) / 2 + 59, GameScreen.screenHeight - shortMenuImage.getHeight() + 3, i2, 3 );

	            paramGraphics.drawImage( GameScreen.loadImage( "expbar" ), ( GameScreen.screenWidth - shortMenuImage.getWidth() ) / 2 + 59, GameScreen.screenHeight - shortMenuImage.getHeight() + 3, 20 );

	            i3 = 0;
	            for (int i8 = 0; i3 < i2; i8 += 13) {
	              paramGraphics.setColor( 12087308 );

	              paramGraphics.drawLine( 59 + i8, GameScreen.screenHeight - 30, 59 + i8, GameScreen.screenHeight - 30 + 6 );

	              i3++;
	            }

	          }

	        }

	      }

	    }
	    if ( ( !bool ) && ( GameScreen.hud != null ) && ( GameScreen.hud.menuCells == null ) ) {
	      GameScreen.ui.drawTitle( paramGraphics, "菜单", "系统", false );
	    }
	  }

	/**
	 * Draws the player panel: background, sprite, a 3-digit level and two bars. Each bar is drawn
	 * by covering its missing part in black from the right: 60 percent on the first bar covers
	 * (100 - 60) * 29 / 100 = 11 pixels ending at x + 63. A fourth argument of -1 draws the sprite
	 * without a frame array.
	 */
	private void drawPlayerPanel( Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, String paramString, int paramInt5, int paramInt6 )
	{
	    // Left-pads the level to 3 digits, so "7" becomes "007".
	    while ( paramString.length() < 3 )
	      paramString = "0" + paramString;
	    paramGraphics.drawImage( panelLeft, paramInt1, paramInt2, 0 );

	    Animation localAnimation;
	    if ( ( localAnimation = Actor2.findAnimation( paramInt3 ) ) != null )
	      if ( paramInt4 != -1 )
	      {
	        iconArgs[ 0 ] = paramInt3;
	        iconArgs[ 1 ] = paramInt4;
	        localAnimation.draw( paramGraphics, iconArgs, paramInt1 + 20, paramInt2 + 35, 0, 0 );
	      }
	      else
	      {
	        localAnimation.draw( paramGraphics, null, paramInt1 + 20, paramInt2 + 35, 0, 0 );
	      }

	    drawDigits( paramGraphics, paramInt1 + 30, paramInt2 + 35, paramString );

	    paramGraphics.setClip( 0, 0, GameScreen.screenWidth, GameScreen.screenHeight );
	    paramGraphics.setColor( 0 );
	    int i = ( 100 - paramInt5 ) * 29 / 100;
	    paramGraphics.fillRect( paramInt1 + 63 - i, paramInt2 + 20, i, 3 );

	    int j = ( 100 - paramInt6 ) * 26 / 100;
	    paramGraphics.fillRect( paramInt1 + 60 - j, paramInt2 + 28, j, 3 );
	  }

	  /**
	   * Same scheme as drawPlayerPanel at a smaller scale for party members, using panelRight and
	   * thinner bars with their own lengths and offsets.
	   */
	  private void drawPartyCard( Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, String paramString, int paramInt5, int paramInt6 )
	  {
	    while ( paramString.length() < 3 )
	      paramString = "0" + paramString;
	    paramGraphics.drawImage( panelRight, paramInt1, paramInt2, 0 );

	    Animation localAnimation;
	    if ( ( localAnimation = Actor2.findAnimation( paramInt3 ) ) != null )
	      if ( paramInt4 != -1 )
	      {
	        iconArgs[ 0 ] = paramInt3;
	        iconArgs[ 1 ] = paramInt4;
	        localAnimation.draw( paramGraphics, iconArgs, paramInt1 + 12, paramInt2 + 27, 0, 0 );
	      }
	      else
	      {
	        localAnimation.draw( paramGraphics, null, paramInt1 + 12, paramInt2 + 27, 0, 0 );
	      }

	    drawDigits( paramGraphics, paramInt1 + 26, paramInt2 + 4, paramString );

	    paramGraphics.setClip( 0, 0, GameScreen.screenWidth, GameScreen.screenHeight );
	    paramGraphics.setColor( 0 );
	    int i = ( 100 - paramInt5 ) * 26 / 100;
	    paramGraphics.fillRect( paramInt1 + 53 - i, paramInt2 + 14, i, 2 );

	    int j = ( 100 - paramInt6 ) * 22 / 100;
	    paramGraphics.fillRect( paramInt1 + 49 - j, paramInt2 + 21, j, 2 );
	  }

	/**
	 * Draws each digit by clipping a 4 by 5 box and shifting the font strip left 4 pixels per
	 * digit value, then advances 5 pixels. Only characters '0' to '9' land on glyphs.
	 */
	private void drawDigits( Graphics paramGraphics, int paramInt1, int paramInt2, String paramString )
	{
	    for (int i = 0; i < paramString.length(); i++) {
	      paramGraphics.setClip( paramInt1, paramInt2, 4, 5 );
	      paramGraphics.drawImage( digitFont, paramInt1 - 4 * (paramString.charAt( i )
	        - '0' ), paramInt2, 0 );

	      paramInt1 += 5;
	    }
	  }

	/**
	 * Processes the command queue in order. An item that returns nonzero is removed; a negative
	 * result stops processing and is returned; 0 leaves the item queued for a later call. Returns
	 * -1 without touching the queue while a requested map download has not arrived.
	 */
	public final byte handleCommand(Vector paramVector) {
		// When parseBlock has started a map fetch, the downloaded map is applied first so later
		// items act on the new map.
		if (GameScreen.pendingMapReady) {
			if ((GameScreen.pendingMapName == null)
					|| (GameScreen.pendingMapData == null))
				return -1;
			applyMapData(GameScreen.pendingMapData);
			GameScreen.clearPending();
			GameScreen.pendingMapReady = false;
		}
		for (int i = 0; i < paramVector.size();) {
			byte j;
			Object localObject;
			if ((localObject = paramVector.elementAt(i)).getClass()
					.isArray())
				j = parseBlock(( byte[] ) ( byte[] ) localObject);

			else
				j = handleCommand(( String ) localObject);
			// Removing a handled item moves the next item to index i, so i advances only past
			// items kept for later.
			if (j != 0) {
				if (paramVector.size() > i)
					paramVector.removeElementAt(i);
				if (j < 0)
					return j;
			} else
				i++;
		}
		return 0;
	}

	/**
	 * Handles one text command. Returns 1 when the command is used, 0 to keep it queued, or -2
	 * when a battle starts. Text with no recognised tag returns 0, while any unrecognised <r> tag
	 * is consumed at the end.
	 */
	private byte handleCommand(String paramString) {
		// During a <r>wait countdown every command except <r>walk returns 0 and waits in the
		// queue.
		if ((initialWaitTicks > 0) && (!paramString.startsWith("<r>walk")))
			return 0;
		int i;
		String str;
		Actor2 localActor2;
		// Story lines are queued whole. The first one switches to story mode, loads the indicator
		// image and hides the popup; tick then plays the lines through advanceStory.
		if (paramString.startsWith("<a>")) {
			if (storyQueue == null) {
				GameScreen.storyMode = true;
				storyQueue = new Vector();
				storyImage = GameScreen.loadImage("dh");
				GameScreen.popupTimer = -1;
			}
			storyQueue.addElement(paramString);
			return 1;
		}
		// chatCode is the sum of the id's character codes: "ab" gives 97 + 98 = 195.
		if (paramString.startsWith("<cid")) {
			GameScreen.chatId = paramString.substring(5);
			GameScreen.chatCode = 0;
			for (int j = 0; j < GameScreen.chatId.length(); j++)
				GameScreen.chatCode += GameScreen.chatId.charAt(j);
			return 1;
		}
		if (paramString.startsWith("<r>bird"))
			return 1;
		// Tokens start after the tag and one separator character, and each is key|name: "12|Town"
		// adds 12 and "Town".
		if (paramString.startsWith("<r>tns")) {
			nameTable = new Vector();
			i = "<r>tns\036".length();
			UiUtil.startTokens(paramString, i, ",");
			while ((str = UiUtil.nextToken()) != null) {
				int j = str.indexOf("|");
				nameTable.addElement(new Integer(Integer.parseInt(str
						.substring(0, j))));
				nameTable.addElement(str.substring(j + 1));
			}
			return 1;
		}
		// Arguments are the seconds, the command to send when done and the title. Seconds become
		// paint ticks at 10 per unit, and input stays locked until the countdown ends.
		if (paramString.startsWith("<r>wait")) {
			i = "<r>wait\036".length();
			UiUtil.startTokens(paramString, i, ",");
			initialWaitTicks = (UiUtil.nextInt() * 10);
			maxWaitTicks = initialWaitTicks;
			initialWaitText = UiUtil.nextToken();

			title = UiUtil.nextToken();
			GameScreen.popupTimer = -1;
			GameScreen.inputLocked = true;
			return 1;
		}
		// walkState -4 survives map changes in applyMapData and stops key and path movement until
		// <r>walk or <r>follow sets it again.
		if (paramString.equals("<r>stop")) {
			walkState = -4;
			return 1;
		}
		// Both this and <r>cnt unlock input and hide the popup; <r>noenter also resets the turn
		// phase to 0, while <r>cnt turns automatic turns off.
		if (paramString.equals("<r>noenter")) {
			GameScreen.inputLocked = false;
			GameScreen.popupTimer = -1;
			GameScreen.ui.turnState.setPhase(0, false);
			return 1;
		}

		if (paramString.equals("<r>cnt")) {
			GameScreen.inputLocked = false;
			GameScreen.popupTimer = -1;
			GameScreen.ui.turnState.autoEnabled = false;
			return 1;
		}
		if (paramString.startsWith("<r>intros")) {
			Actor2.handleIntro(paramString);
			return 1;
		}
		// Format is "<r>npc id:text". An empty text after the colon clears the entity's npcText;
		// unknown ids are ignored.
		if (paramString.startsWith("<r>npc")) {
			i = paramString.indexOf(":");
			if ((localActor2 = findEntity(Integer.parseInt(paramString
					.substring(7, i)))) != null) {
				if (i == paramString.length() - 1)
					localActor2.npcText = null;
				else
					localActor2.npcText = paramString.substring(i + 1);
			}
			return 1;
		}
		// Character 8 is the first one after the tag and its separator. '1' turns auto battle on;
		// anything else turns it off.
		if (paramString.startsWith("<r>auto")) {
			if (paramString.charAt(8) == 49)
				GameScreen.autoBattle = true;
			else
				GameScreen.autoBattle = false;
			return 1;
		}
		if (paramString.startsWith("<r>turn")) {
			i = "<r>turn\036".length();
			UiUtil.startTokens(paramString, i, ",");
			while ((str = UiUtil.nextToken()) != null) {
				if ((localActor2 = findEntity(Integer.parseInt(str))) != null)
					localActor2.turned = true;
			}
			return 1;
		}
		// Selects the controlled entity, recenters on it and resumes normal walking. <r>follow
		// below does the same with walkState -3.
		if (paramString.startsWith("<r>walk")) {
			targetId = ( short ) Integer.parseInt(paramString
					.substring(8));
			playerEntity = findEntity(targetId);
			if (playerEntity != null)
				centerCameraOn(playerEntity);
			walkState = 0;
			return 1;
		}
		if (paramString.startsWith("<r>follow")) {
			targetId = ( short ) Integer.parseInt(paramString
					.substring(10));
			playerEntity = findEntity(targetId);
			if (playerEntity != null)
				centerCameraOn(playerEntity);
			walkState = -3;
			return 1;
		}
		if (paramString.startsWith("<r>monster")) {
			monsterId = Integer.parseInt(paramString
					.substring(11));
			return 1;
		}

		// The argument is scaled by 1000 / 150 with integer division: 3 gives 20, and 1 gives 6.
		if (paramString.startsWith("<r>killcycle ")) {
			killCycle = Integer.parseInt(paramString
					.substring("<r>killcycle ".length()))
					* 1000 / 150;
			return 1;
		}
		// Starts a battle. Sets the turn phase (random 2 to 4 unless auto is on), builds
		// BattleScreen2 with the given player id, renders the map centered on its middle into
		// scrollBuffer as the battle background, and queues the battle as the next screen. HUD
		// messages other than keepItem are cleared, and -2 stops handleCommand(Vector).
		if (paramString.startsWith("<r>combat")) {
			if (!GameScreen.ui.turnState.autoEnabled)
				GameScreen.ui.turnState.setPhase(
						Math.abs(GameScreen.random.nextInt() % 3) + 2, false);
			else {
				GameScreen.popupTimer = -1;
				GameScreen.ui.turnState.startTurn(GameScreen.ui.turnState.phase, 6);
			}
			BattleScreen2 localBattle = new BattleScreen2();
			GameScreen.hud.popup = null;

			localBattle.playerId = ( short ) Integer
					.parseInt(paramString.substring(10));

			Graphics localGraphics = null;

			// The background is rendered only once a map has given the view a size.
			if ((viewWidth > 0) && (viewHeight > 0) ) {
				setCamera( ( mapCols / 2 * 16 - viewWidth / 2 ), (mapRows / 2 * 16 - viewHeight / 2 ) );
				renderMapBuffer(cameraX, cameraY);
				localBattle.background = scrollBuffer;
				localGraphics = localBattle.background
						.getGraphics();
				drawTopLayer(localGraphics, cameraX / 16 - 1,
						(cameraX + viewWidth) / 16 + 1, cameraY / 16 - 1,
						(cameraY + viewHeight) / 16 + 1);
			}
			GameScreen
					.drawBanner(localGraphics, "tou5", offsetX, offsetY, viewWidth, viewHeight);
			GameScreen.nextScreen = localBattle;

			for (i = GameScreen.hud.messages.size() - 1; i >= 0; i--) {
				if (!GameScreen.hud.messages.elementAt(i).equals(GameScreen.hud.keepItem))
					GameScreen.hud.messages.removeElementAt(i);
			}
			return -2;
		}
		if (paramString.startsWith("<r>hide")) {
			setOverlayVisibility(paramString, ( byte ) 0);
			return 1;
		}
		if (paramString.startsWith("<r>show")) {
			setOverlayVisibility(paramString, ( byte ) 1);
			return 1;
		}
		if (paramString.startsWith("<r>anim")) {
			parseAnim(paramString);
			return 1;
		}
		// Parses two numbers and keeps neither. Bad numbers are printed and ignored.
		if (paramString.startsWith("<r>exp")) {
			i = "<r>exp\036".length();
			UiUtil.startTokens(paramString, i, ",");
			try {
				i = Integer.parseInt(UiUtil.nextToken());
				i = Integer.parseInt(UiUtil.nextToken());
			} catch (NumberFormatException localNumberFormatException) {
				localNumberFormatException.printStackTrace();
			}
			return 1;
		}
		// Format is "<r>path column,row". Walks the player there like a tap on that tile, and
		// ignores coordinates outside the grid.
		if (paramString.startsWith("<r>path ")) {
			i = Integer.parseInt(paramString.substring(paramString
					.indexOf(" ") + 1, paramString.indexOf(",")));
			int k = Integer.parseInt(paramString.substring(paramString
					.indexOf(",") + 1, paramString.length()));
			int m = playerEntity.pixelX / 2;
			int n = playerEntity.pixelY / 2;
			if (walkGrid == null || k < 0 || k >= walkGrid.length
					|| i < 0 || i >= walkGrid[ k ].length)
				return 1;
			if (walkGrid[ k ][ i ] == 0) {
				GameScreen.chatLog.addElement("<pmg>此区域不能通过");
			} else {
				Vector localVector = pathFinder.findPath(n, m, k, i);
				if (localVector != null) {
					pathSteps.removeAllElements();
					pathSteps = localVector;
					walkTarget.x = (m * 16);
					walkTarget.y = (n * 16);
				}
			}
			return 1;
		}
		// Any other <r> tag is consumed with no effect.
		if (paramString.startsWith("<r>")) {
			return 1;
		}
		return 0;
	}

	/**
	 * Decodes one binary block. Bytes 0-1 give the body length, byte 2 the block type, and data
	 * starts at byte 3 with parsePos as the cursor. Short or truncated blocks are dropped by
	 * returning 1. Returns -1 only when a type 1 map must be downloaded first.
	 */
	private byte parseBlock(byte[] paramArrayOfByte) {
		if (paramArrayOfByte.length < 3)
			return 1;
		// The block must hold at least length + 2 bytes: with bytes 0 and 1 of 0 and 10, it needs
		// 12.
		if (paramArrayOfByte.length < paramArrayOfByte[ 0 ] * 256
				+ ( paramArrayOfByte[ 1 ] & 0xFF ) + 2)
			return 1;
		parsePos = 3;
		Actor2 localActor2;
		// Type 1 changes the map. The name at byte 4 has length byte 3 minus 128, and its last two
		// characters are replaced with "sj" to form the map name, so "town01" becomes "townsj".
		if (paramArrayOfByte[ 2 ] == 1) {
			if (paramArrayOfByte[ parsePos ] == 0
					|| paramArrayOfByte.length < 7)
				return 1;
			String str1 = new String(paramArrayOfByte, 4,
					( paramArrayOfByte[ 3 ] & 0xFF ) - 128).trim();
			if ("".equals(str1))
				return 1;
			tileChanged = true;
			nameTable = new Vector();
			String str = str1.substring(0, str1.length() - 2) + "sj";

			byte[] arrayOfByte1 = null;
			// A download already held is used only if its name matches, and it is dropped either
			// way. Otherwise the map comes from GameScreen.loader.
			if ((GameScreen.pendingMapName != null)
					&& (GameScreen.pendingMapData != null)) {
				if (str.equals(GameScreen.pendingMapName))
					arrayOfByte1 = GameScreen.pendingMapData;
				// a downloaded map of another name is stale: drop it
				GameScreen.clearPending();
			} else {
				arrayOfByte1 = ( byte[] ) GameScreen.loader.loadMapBytes(
						str, GameScreen.frameCount);
			}
			// Missing data is requested with "#map 60" and the name. pendingMapReady makes
			// handleCommand(Vector) apply the map once it arrives.
			if (arrayOfByte1 == null) {
				GameScreen.sendLine("#map 60 " + str);
				GameScreen.pendingMapReady = true;
				GameScreen.popupTimer = 60;
				return -1;
			}
			applyMapData(arrayOfByte1);
		} else if (paramArrayOfByte[ 2 ] == 4) {
			// Type 4 adds entities until fewer than 7 bytes remain. Each record is name, sprite,
			// direction, id, x and y. A sprite value above 65500 is instead the count of frame
			// values that follow (65503 means 3), and the first frame becomes the sprite.
			// mapDirection remaps the direction, and a result of 0 becomes 1.
			while ( this.parsePos < paramArrayOfByte.length - 6 )
			{
				int[] arrayOfInt = null;
				String str8 = readString( paramArrayOfByte, this.parsePos );
				int i11;
				if ( ( i11 = readVarInt( paramArrayOfByte, this.parsePos ) ) > 65500 ) {
					arrayOfInt = new int[ i11 - 65500 ];
					for (int i8 = 0; i8 < arrayOfInt.length; i8++) {
						arrayOfInt[ i8 ] = ( ( short ) readVarInt(paramArrayOfByte, this.parsePos) );
					}
					i11 = arrayOfInt[0];
				}
				byte b10;
				if ( ( b10 = mapDirection( readVarInt( paramArrayOfByte, this.parsePos ) ) ) == 0 ) {
					b10 = 1;
				}
				short s1 = (short)readVarInt( paramArrayOfByte, this.parsePos );
				int i10 = readVarInt(paramArrayOfByte, this.parsePos);
				int i12 = readVarInt(paramArrayOfByte, this.parsePos);
				if (arrayOfInt != null)
					addEntity(str8, i11, b10, s1, i10, i12, arrayOfInt);
				else
					addEntity(str8, i11, b10, s1, i10, i12, null);
			}
		} else if (paramArrayOfByte[ 2 ] == 5) {
			// Type 5 skips one value, then appends each byte value as decimal text to the chat
			// text of the entity with the given id.
			readVarInt(paramArrayOfByte, parsePos);
			while (parsePos < paramArrayOfByte.length) {
				short s2 = ( short ) readVarInt(paramArrayOfByte, parsePos);
				byte b3 = ( byte ) readVarInt(paramArrayOfByte, parsePos);
				if ((localActor2 = findEntity(s2)) != null) {
					if (localActor2.chatText == null)
						localActor2.chatText = "";
					localActor2.chatText = localActor2.chatText + b3;
				}
			}
		} else if (paramArrayOfByte[ 2 ] == 6) {
			// Type 6 removes each listed entity id.
			while (parsePos < paramArrayOfByte.length)
				removeEntity(readVarInt(paramArrayOfByte, parsePos));
		} else if (paramArrayOfByte[ 2 ] == 7) {
			// Type 7 moves an entity. The fields are id, column, row, two skipped values and a
			// direction. Column and row both -1 keep the position, and a move of the player
			// recenters the camera.
			int i = readVarInt(paramArrayOfByte, parsePos);
			byte j = ( byte ) readVarInt(paramArrayOfByte, parsePos);
			byte k = ( byte ) readVarInt(paramArrayOfByte, parsePos);
			readVarInt(paramArrayOfByte, parsePos);
			readVarInt(paramArrayOfByte, parsePos);
			byte m = ( byte ) readVarInt(paramArrayOfByte, parsePos);
			byte n = mapDirection(m);
			if ((localActor2 = findEntity(i)) != null) {
				if ((j != -1) || (k != -1))
					setEntityPosition(localActor2, j, k);
				localActor2.animState = n;
				if (localActor2 == playerEntity)
					centerCameraOn(localActor2);
			}
		} else if (paramArrayOfByte[ 2 ] == 13) {
			// Type 13 replaces an entity's label.
			int i = readVarInt(paramArrayOfByte, parsePos);
			if ((localActor2 = findEntity(i)) != null)
				localActor2.setLabel(
						readString(paramArrayOfByte, parsePos));
		} else if (paramArrayOfByte[ 2 ] == 15) {
			// Type 15 places the first entity on the second one's tile and sets its direction
			// without mapDirection.
			Actor2 localActor21 = findEntity(readVarInt(paramArrayOfByte, parsePos));
			Actor2 localActor22 = findEntity(readVarInt(paramArrayOfByte, parsePos));
			readVarInt(paramArrayOfByte, parsePos);
			readVarInt(paramArrayOfByte, parsePos);
			byte b3 = ( byte ) readVarInt(paramArrayOfByte, parsePos);
			if ((localActor21 != null) && (localActor22 != null)) {
				setEntityPosition(localActor21, localActor22.tileX,
						localActor22.tileY);

				localActor21.animState = b3;
			}
		} else if (paramArrayOfByte[ 2 ] == 19) {
			// Type 19 updates an entity's frame values, where a count above 65500 tells how many
			// follow. An existing array is updated slot by slot, and values whose low 16 bits are
			// 65535 keep the old frame. The sprite is then taken from slot 0.
			localActor2 = findEntity(readVarInt(paramArrayOfByte, parsePos));
			int i = readVarInt(paramArrayOfByte, parsePos);
			if ((localActor2 != null) && (i > 65500)) {
				int[] arrayOfInt1 = new int[ i - 65500 ];
				for (int i4 = 0; i4 < arrayOfInt1.length; i4++)
					arrayOfInt1[ i4 ] = readVarInt(paramArrayOfByte,
							parsePos);
				if (localActor2.extraFrames == null)
					localActor2.extraFrames = arrayOfInt1;
				else
					for (int i5 = 0; (i5 < localActor2.extraFrames.length)
							&& (i5 < arrayOfInt1.length); i5++)
						if ((arrayOfInt1[ i5 ] & 0xFFFF) != 65535)
							localActor2.extraFrames[i5] = arrayOfInt1[i5];
				localActor2.spriteId = localActor2.extraFrames[0];
			}
		} else if (paramArrayOfByte[ 2 ] == 23) {
			// Types 23, 25 and 27 patch cells in place: 23 sets bytes 0 and 1, 25 bytes 2 and 3,
			// and 27 byte 3 only. Cells outside the map are skipped.
			while (parsePos < paramArrayOfByte.length) {
				byte i = ( byte ) readVarInt(paramArrayOfByte,
						parsePos);
				byte j = ( byte ) readVarInt(paramArrayOfByte,
						parsePos);
				byte k = ( byte ) readVarInt(paramArrayOfByte,
						parsePos);
				byte m = ( byte ) readVarInt(paramArrayOfByte,
						parsePos);
				if (!isInMap(i, j))
					continue;
				cellData[ (j * mapCols + i) * 4 ] = k;
				cellData[ (j * mapCols + i) * 4 + 1 ] = m;
			}
		} else if (paramArrayOfByte[ 2 ] == 25) {
			while (parsePos < paramArrayOfByte.length) {
				byte i = ( byte ) readVarInt(paramArrayOfByte,
						parsePos);
				byte j = ( byte ) readVarInt(paramArrayOfByte,
						parsePos);
				byte k = ( byte ) readVarInt(paramArrayOfByte,
						parsePos);
				byte m = ( byte ) readVarInt(paramArrayOfByte,
						parsePos);
				if (!isInMap(i, j))
					continue;
				cellData[ (j * mapCols + i) * 4 + 2 ] = k;
				cellData[ (j * mapCols + i) * 4 + 3 ] = m;
			}
		} else if (paramArrayOfByte[ 2 ] == 27) {
			while (parsePos < paramArrayOfByte.length) {
				byte i = ( byte ) readVarInt(paramArrayOfByte,
						parsePos);
				byte j = ( byte ) readVarInt(paramArrayOfByte,
						parsePos);
				byte k = ( byte ) readVarInt(paramArrayOfByte,
						parsePos);
				if (!isInMap(i, j))
					continue;
				cellData[ (j * mapCols + i) * 4 + 3 ] = k;
			}
		} else if (paramArrayOfByte[ 2 ] == 29) {
			// Type 29 replaces the data of the hotspot at the given cell, or appends a new 4-byte
			// hotspot when none is there.
			while (parsePos < paramArrayOfByte.length) {
				byte i = ( byte ) readVarInt(paramArrayOfByte,
						parsePos);
				byte j = ( byte ) readVarInt(paramArrayOfByte,
						parsePos);
				short k = ( short ) readVarInt(paramArrayOfByte,
						parsePos);
				boolean found = false;
				for (int n = 0; n < hotspots.length / 4; n++)
					if ((hotspots[ n * 4 ] == i)
							&& (hotspots[ n * 4 + 1 ] == j)) {
						hotspots[ n * 4 + 2 ] = (( byte ) (k & 0xFF));

						hotspots[ n * 4 + 3 ] = (( byte ) (k >> 8 & 0xFF));

						found = true;
						break;
					}
				if (!found) {
					byte[] arrayOfByte2 = new byte[ hotspots.length + 4 ];
					System.arraycopy(hotspots, 0, arrayOfByte2, 0,
							hotspots.length);
					arrayOfByte2[ hotspots.length ] = i;

					arrayOfByte2[ hotspots.length + 1 ] = j;

					arrayOfByte2[ hotspots.length + 2 ] = (( byte ) (k & 0xFF));

					arrayOfByte2[ hotspots.length + 3 ] = (( byte ) (k >> 8 & 0xFF));

					hotspots = arrayOfByte2;
				}
			}
		} else if ((paramArrayOfByte[ 2 ] == 31)
				&& ((localActor2 = findEntity(readVarInt(paramArrayOfByte, parsePos))) != null))
			if (parsePos < paramArrayOfByte.length) {
				// Type 31 sets an entity's status icon id, frame and offset. A block holding only
				// the id sets the icon to -1.
				localActor2.iconId = ( short ) readVarInt(paramArrayOfByte, parsePos);

				localActor2.iconFrame = ( byte ) readVarInt(paramArrayOfByte, parsePos);

				localActor2.iconOffset = ( byte ) readVarInt(paramArrayOfByte, parsePos);
			} else {
				localActor2.iconId = (-1);
			}
		return 1;
	}

	/**
	 * Runs once per tick while a story is queued. It first advances the active step in
	 * scriptState. Once that step has ended, it takes queued lines until one starts a new step.
	 * When the queue is empty it reports the end to the server, leaves story mode, recenters on
	 * the player and returns -1 so tick drops the queue.
	 */
	private byte advanceStory() {
		if (scriptState != null) {
			if (scriptState[0] == 1) {
				scriptState[1] -= 1;
				// Undoes the previous shake offset before applying a new random one from -3 to 3
				// on each axis. The last frame leaves the offset at 0.
				GameScreen.screenGraphics.translate(-shakeX, -shakeY);

				shakeX = (GameScreen.random.nextInt() % 4);
				shakeY = (GameScreen.random.nextInt() % 4);
				if (scriptState[1] != 0) {
					GameScreen.screenGraphics.translate(shakeX, shakeY);
				} else {
					scriptState = null;
					shakeX = 0;
					shakeY = 0;
				}
			} else if (scriptState[0] == 2) {
				// Each frame moves 1/remaining of the distance left: 40 pixels over 4 frames moves
				// 10, then 30 / 3 = 10, and so on, ending exactly on the target.
				if (scriptState[1] <= 0) {
					setCamera(scriptState[2], scriptState[3]);
					scriptState = null;
				} else {
					setCamera((cameraX + (scriptState[2] - cameraX)
							/ scriptState[1]), (cameraY + (scriptState[3] - cameraY)
							/ scriptState[1]));
					scriptState[1] -= 1;
				}
			} else if (scriptState[0] == 3) {
				// A positive count runs down to 0 and then clears every HUD message except
				// keepItem. A count of -1 waits until the HUD messages are gone. Either way the
				// step ends when no messages remain.
				if (scriptState[1] > 0)
					scriptState[1] -= 1;
				if (scriptState[1] == 0) {
					for ( int i = GameScreen.hud.messages.size() - 1; i >= 0; i-- ) {
						if ( GameScreen.hud.messages.elementAt( i ).equals( GameScreen.hud.keepItem ) ) continue;
						GameScreen.hud.messages.removeElementAt(i);
					}
					GameScreen.hud.dialogActive = false;
					scriptState = null;
				}
				if (GameScreen.hud.messages.size() == 0)
					scriptState = null;
			} else if (scriptState[0] == 4) {
				scriptState[1] -= 1;
				if (scriptState[1] <= 0)
					scriptState = null;
			}
		}
		// A type 5 step has no branch above, so it holds the queue until renderMapBuffer clears
		// scriptState.
		if (scriptState != null)
			return 0;

		// Lines that start no step, such as n, m or p, run in the same tick; the loop stops at the
		// first line that starts one.
		if (storyQueue.size() > 0) {
			do {
				String str = ( String ) storyQueue.firstElement();
				scriptState = parseStoryCommand(str);
				storyQueue.removeElement(str);
			} while ((scriptState == null) && (storyQueue.size() > 0));
			return 0;
		}

		showDialog = true;
		if (storyEnd == null)
			GameScreen.sendLine("storyend");
		else {
			GameScreen.sendLine("storyend " + storyEnd);
			storyEnd = null;
		}
		GameScreen.storyMode = false;
		setCamera( playerEntity.pixelX * 8 - viewWidth / 2, playerEntity.pixelY * 8 - viewHeight / 2 );

		return -1;
	}

	/**
	 * Parses one story line. The letter at index 3 picks the command, and arguments start at index
	 * 5. Commands that take time return a new scriptState; the others act at once and return
	 * scriptState unchanged.
	 */
	private int[] parseStoryCommand(String paramString) {
		char c;
		// s: "<a>s N text" adds a HUD line, as a picture line when the text starts with <pmg. It
		// then waits N frames, or until the messages clear when N is 0 or less.
		if ((c = paramString.charAt(3)) == 's') {
			int i = paramString.indexOf(" ", 5);

			int j = Integer.parseInt(paramString.substring(5, i));
			scriptState = new int[2];
			scriptState[0] = 3;
			scriptState[1] = (j > 0 ? j : -1);
			paramString = paramString.substring(i + 1);
			if (paramString.startsWith("<pmg")) {
				GameScreen.hud.addPictureLine(paramString);
			} else {
				GameScreen.hud.addTextLine(paramString);
			}
			GameScreen.inputLocked = false;
		} else if (c == 'k') {
			// k: shakes for N frames, using 4 when N is below 1.
			scriptState = new int[4];
			scriptState[0] = 1;
			scriptState[1] = Integer.parseInt(paramString
					.substring(5));
			if (scriptState[1] < 1)
				scriptState[1] = 4;
			shakeX = 0;
			shakeY = 0;
			scriptState[2] = shakeX;
			GameScreen.inputLocked = true;
		} else if ((c == 'f') || (c == 'z')) {
			// f pans so that tile (x, y) is centered; z pans by x and y tiles from the current
			// camera. A frame count below 1 becomes 4.
			int i = paramString.indexOf(" ", 5);
			scriptState = new int[4];
			scriptState[0] = 2;
			scriptState[1] = Integer.parseInt(paramString
					.substring(5, i));
			if (scriptState[1] < 1)
				scriptState[1] = 4;
			int j = paramString.indexOf(" ", i + 1);
			scriptState[2] = Integer.parseInt(paramString
					.substring(i + 1, j));
			scriptState[3] = Integer.parseInt(paramString
					.substring(j + 1));
			if (c == 'z') {
				scriptState[2] = (scriptState[2] * 16 + cameraX);

				scriptState[3] = (scriptState[3] * 16 + cameraY);
			} else {
				scriptState[2] = (scriptState[2] * 16 - viewWidth / 2);

				scriptState[3] = (scriptState[3] * 16 - viewHeight / 2);
			}
			// When the target x differs from cameraX, the target y is replaced by cameraY, so such
			// a pan moves horizontally only.
			if (scriptState[2] != cameraX)
				scriptState[3] = cameraY;
			GameScreen.inputLocked = true;
		} else if (c == 'c') {
			// c: "name sprite direction id x y" adds an entity, and sprite 0 borrows the player's
			// sprite.
			int i = paramString.indexOf(" ", 5);
			String str1 = paramString.substring(5, i);

			int j = paramString.indexOf(" ", i + 1);
			int k = Integer.parseInt(paramString.substring(i + 1, j));
			if (k == 0)
				k = playerEntity.spriteId;
			int m = paramString.indexOf(" ", j + 1);
			int n = Integer
					.parseInt(paramString.substring(j + 1, m));
			int i1 = paramString.indexOf(" ", m + 1);
			int i2 = Integer
					.parseInt(paramString.substring(m + 1, i1));
			int i3 = paramString.indexOf(" ", i1 + 1);
			addEntity(str1, k, n, i2, Integer.parseInt(paramString.substring(i1 + 1, i3)),
					Integer.parseInt(paramString.substring(i3 + 1)), null);
		} else if (c == 'n') {
			// n stores the result sent with storyend.
			storyEnd = paramString.substring(5);
		} else if (c == 'd') {
			removeEntity(Integer.parseInt(paramString
					.substring(5)));
		} else if (c == 'm') {
			// m appends the text after the last space to the chat text of the entity whose id
			// comes first.
			int i = paramString.lastIndexOf(32);
			Actor2 localActor2;
			if ((localActor2 = findEntity(Integer
					.parseInt(paramString.substring(5, i)))) != null) {
				if (localActor2.chatText == null) {
					localActor2.chatText = "";
				}
				localActor2.chatText += paramString.substring(i + 1);
			}
			GameScreen.inputLocked = true;
		} else if (c == 'a') {
			// a sends "~t l" with the argument and starts a type 5 step.
			GameScreen.sendLine("~t l " + paramString.substring(5));
			GameScreen.inputLocked = true;
			scriptState = new int[2];
			scriptState[0] = 5;
			GameScreen.popupTimer = 60;
			GameScreen.ui.turnState.setPhase(1, false);
		} else if (c == 'w') {
			// w waits the given number of frames.
			scriptState = new int[2];
			scriptState[0] = 4;
			scriptState[1] = Integer.parseInt(paramString
					.substring(5));
			GameScreen.inputLocked = true;
		} else if (c == 'p') {
			if (playerEntity == null)
				playerEntity = findEntity(targetId);
			if (playerEntity != null) {
				if (playerEntity.chatText == null) {
					playerEntity.chatText = "";
				}
				playerEntity.chatText += paramString.substring(5);
			}
			GameScreen.inputLocked = true;
		} else if (c == 'l') {
			GameScreen.inputLocked = false;
		} else if (c == 't') {
			// "t0" removes the full-screen banner and releases its images; any other character c
			// shows banner "tou" + c.
			if ((c = paramString.charAt(5)) == '0') {
				overlayImageName_ = null;
				GameScreen.imageCache.releaseImage("tou3");
				GameScreen.imageCache.releaseImage("tou7");
				GameScreen.imageCache.releaseImage("toua");
			} else {
				overlayImageName_ = ("tou" + c);
			}
		} else if (c == 'r') {
			// r sends its arguments as a raw line.
			GameScreen.sendLine(paramString.substring(5));
		} else if (c == 'h') {
			// h hides the story indicator until advanceStory sets showDialog back to true at the
			// end of the story.
			showDialog = false;
		}
		return scriptState;
	}

	/**
	 * Creates an active entity at tile (x, y), with position and target in half-tile units set
	 * equal so it starts at rest. nameOffset is the sprite animation's height, or 32 when the
	 * animation is not found.
	 */
	private void addEntity(String name, int spriteId, int direction, int entityId, int x, int y, int[] extraFrames) {
		Actor2 actor = new Actor2();
		actor.active = true;
		actor.setLabel(name);
		actor.spriteId = (short) spriteId;
		if ( Actor2.findAnimation(actor.spriteId) != null ) {
			actor.nameOffset = Actor2.findAnimation(actor.spriteId).height;
		} else {
			actor.nameOffset = 32;
		}
		actor.drawWidth = 32;
		if (extraFrames != null) {
			actor.extraFrames = extraFrames;
		}
		actor.animState = (byte) direction;
		actor.id = (short) entityId;
		actor.tileX = x;
		actor.tileY = y;

		actor.pixelX = actor.tileX * 2;

		actor.pixelY = actor.tileY * 2;

		actor.targetX = actor.pixelX;
		actor.targetY = actor.pixelY;
		// 高4位为名字颜色
		if ((actor.id < 0) || (actor.id > 4096)) {
			// Ids below 0 or above 4096 carry a name color in bits 12-15: id 0x2005 picks color 2
			// and keeps id 5.
			actor.colorValue = pickColor((actor.id >> 12) & 0xF);
			actor.id &= 0xFFF;
		}

		entities.addElement(actor);
	}

	/**
	 * Sets byte 10 of each listed overlay: <r>show passes 1 and <r>hide 0. Both tags have the same
	 * length, so one token start serves both. Only the first overlay with a given id changes.
	 */
	private void setOverlayVisibility(String paramString, byte paramByte) {
		int i = "<r>hide\036".length();
		UiUtil.startTokens(paramString, i, ",");
		while ((paramString = UiUtil.nextToken()) != null)
			for (int j = Integer.parseInt(paramString), k = 0; k < overlayRecords.length / 12; k++)
				if ((overlayRecords[ 12 * k + 11 ] & 0xFF) == j) {
					overlayRecords[ 12 * k + 10 ] = paramByte;

					break;
				}
	}

	/**
	 * Reads four numbers: overlay id, mode, and target x and y in map pixels. paint then passes
	 * them to moveOverlay every frame.
	 */
	private void parseAnim(String paramString) {
		effectParams = new int[ 4 ];
		int i = "<r>anim\036".length();
		UiUtil.startTokens(paramString, i, ",");
		for (int j = 0; j < effectParams.length; j++)
			effectParams[ j ] = Integer.parseInt(UiUtil.nextToken());
	}

	/**
	 * Finds the overlay whose id matches p[0], and does nothing for unknown ids. In mode 0 with
	 * paramBoolean false, each call moves x and y 8 pixels toward the target and stops within 8,
	 * so x goes 100, 108, 116, 124 toward 130 and then stays. Other modes jump straight to the
	 * target. The new position is written back little-endian.
	 */
	private void moveOverlay(int[] paramArrayOfInt, boolean paramBoolean) {
		int i = -1;
		for (int n = 0; n < overlayRecords.length / 12; n++)
			if ((overlayRecords[ n * 12 + 11 ] & 0xFF) == paramArrayOfInt[ 0 ]) {
				i = n * 12;
				break;
			}
		if (i == -1)
			return;
		int j = (overlayRecords[ i + 4 ] & 0xFF)
				+ ((overlayRecords[ i + 5 ] & 0xFF) << 8);

		int k = (overlayRecords[ i + 6 ] & 0xFF)
				+ ((overlayRecords[ i + 7 ] & 0xFF) << 8);

		if ((paramArrayOfInt[ 1 ] == 0) && (!paramBoolean)) {
			if (Math.abs(j - paramArrayOfInt[ 2 ]) >= 8)
				j += (j > paramArrayOfInt[ 2 ] ? -8 : 8);
			if (Math.abs(k - paramArrayOfInt[ 3 ]) >= 8)
				k += (k > paramArrayOfInt[ 3 ] ? -8 : 8);
		} else {
			j = paramArrayOfInt[ 2 ];
			k = paramArrayOfInt[ 3 ];
		}
		overlayRecords[ i + 4 ] = (( byte ) (j & 0xFF));

		overlayRecords[ i + 5 ] = (( byte ) (j >> 8 & 0xFF));

		overlayRecords[ i + 6 ] = (( byte ) (k & 0xFF));

		overlayRecords[ i + 7 ] = (( byte ) (k >> 8 & 0xFF));

		if (Math.abs(j - paramArrayOfInt[ 2 ]) <= 8)
			Math.abs(k - paramArrayOfInt[ 3 ]);
	}

	/**
	 * Redraws the visible map into scrollBuffer from scratch for camera (x, y) and clears
	 * mapDirty, so scrollMapBuffer starts using it. Also cancels a positive popup timer and clears
	 * scriptState.
	 */
	private void renderMapBuffer(int paramInt1, int paramInt2) {
		mapDirty = false;
		drawGraphics = scrollBuffer.getGraphics();
		drawGraphics.setFont(GameScreen.font);
		drawGraphics.setClip(0, 0, GameScreen.screenWidth,
				GameScreen.screenHeight);
		drawGraphics.setColor(0);
		drawGraphics.fillRect(0, 0, GameScreen.screenWidth,
				GameScreen.screenHeight);
		// Same visible range and one-tile margin as paint.
		int k = paramInt1 / 16 - 1;
		int m = (paramInt1 + viewWidth) / 16 + 1;
		int n = paramInt2 / 16 - 1;
		int i1 = (paramInt2 + viewHeight) / 16 + 1;
		for (int i2 = n; i2 < i1; i2++) {
			if ((i2 < 0) || (i2 >= mapRows))
				continue;
			int i5 = i2 * 16 - paramInt2;
			for (int n1 = k; n1 < m; n1++) {
				int i6;
				if ((n1 < 0) || (n1 >= mapCols)
						|| ((i6 = n1 * 16 - paramInt1) < -16)
						|| (i6 > viewWidth) || (i5 < -16)
						|| (i5 > viewHeight))
					continue;
				if (tileChanged)
					tileChanged = false;
				drawTile(drawGraphics, n1, i2, i6 + offsetX, i5
						+ offsetY);
			}
		}
		if (GameScreen.popupTimer > 0)
			GameScreen.popupTimer = -1;
		scriptState = null;
	}

	/**
	 * Shows the cached map. When the camera has moved, the old image is copied into frameBuffer
	 * shifted by the camera change, only the newly exposed strip is redrawn, and the images and
	 * their Graphics swap so scrollBuffer holds the current view. Moving cameraX from 92 to 100
	 * with viewWidth 240 redraws columns 20 to 22.
	 */
	private void scrollMapBuffer(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
		if (mapDirty)
			return;
		if ((cameraX != lastCameraX) || (cameraY != lastCameraY)) {
			bufferGraphics = frameBuffer.getGraphics();
			bufferGraphics.setFont(GameScreen.font);
			bufferGraphics = frameBuffer.getGraphics();
			// The first copy fills the whole image, margins included; the shifted copy after it is
			// clipped to the view.
			bufferGraphics.drawImage(scrollBuffer, 0, 0, 20);

			bufferGraphics.setClip(offsetX, offsetY, viewWidth, viewHeight);

			bufferGraphics.drawImage(scrollBuffer, lastCameraX
					- cameraX, lastCameraY - cameraY, 20);

			// 只重绘新露出的行列；两个方向都移动时重绘整个视图
			boolean bothAxes = (cameraX != lastCameraX) && (cameraY != lastCameraY);
			// A move on both axes keeps the full ranges passed from paint, so the whole view is
			// redrawn.
			if ((cameraX != lastCameraX) && !bothAxes) {
				if (lastCameraX - cameraX > 0)
					paramInt2 = ((lastCameraX) / 16);

				else
					paramInt1 = ((lastCameraX + viewWidth) / 16);
			}
			lastCameraX = (cameraX);
			if ((cameraY != lastCameraY) && !bothAxes) {
				if (lastCameraY - cameraY > 0)
					paramInt4 = ((lastCameraY) / 16);

				else
					paramInt3 = ((lastCameraY + viewHeight) / 16);
			}
			lastCameraY = (cameraY);
			for (int k = paramInt3; k <= paramInt4; k++) {
				if ((k < 0) || (k >= mapRows))
					continue;
				int i3 = k * 16 - cameraY;
				for (int m = paramInt1; m <= paramInt2; m++) {
					int i4;
					if ((m < 0) || (m >= mapCols)
							|| ((i4 = m * 16 - cameraX) <= -16)
							|| (i4 >= viewWidth) || (i3 <= -16)
							|| (i3 >= viewHeight))
						continue;
					drawTile(bufferGraphics, m, k, i4 + offsetX, i3
							+ offsetY);
				}
			}
			// After the swap scrollBuffer is the updated image, and frameBuffer is free for the
			// next move.
			Image localImage = scrollBuffer;

			scrollBuffer = frameBuffer;
			frameBuffer = localImage;
			Graphics localGraphics = drawGraphics;

			drawGraphics = bufferGraphics;
			bufferGraphics = localGraphics;
		}
		paramGraphics.setClip(0, 0, GameScreen.screenWidth,
				GameScreen.screenHeight);
		paramGraphics.drawImage(scrollBuffer, 0, 0, 20);
	}

	/**
	 * Draws one cell at screen (x, y). When byte 0's low nibble is below 15 it draws that
	 * TileSprite; otherwise it draws tile byte 1 through tileRefs. The top tile is drawn here only
	 * when bit 7 of byte 3 is clear; otherwise drawTopLayer draws it after the entities.
	 */
	private void drawTile(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
		int i = (paramInt2 * mapCols + paramInt1) * 4;
		int j;
	
		if ((j = cellData[ i ] & 0xF) < 15) {
			tileSprites[ j ].draw(paramGraphics, paramInt3, paramInt4,
					cellData[ i + 1 ], GameScreen.frameCount);
		} else {
			paramGraphics.setClip(paramInt3, paramInt4, 16, 16);
			if ((j = cellData[ i + 1 ] & 0xFF) < 255) {
				j = tileRefs[ j ];
				// Large images are strips of 16 tiles: ref 530 gives 18, so image 1 shifted left
				// 32 pixels. Sheets are 8-wide grids: ref 75 is sheet 1, index 11, column 3 and
				// row 1, so the sheet is drawn 48 pixels left and 16 up.
				if (j >= 512) {
					j -= 512;
					paramGraphics.drawImage(largeImages[ (j / 16) ],
							paramInt3 - 16 * (j % 16), paramInt4, 20);

				} else

					paramGraphics.drawImage(tileImages[ (j >> 6) ],
							paramInt3 - 16 * (j & 0x3F & 0x7),
							paramInt4 - 16 * ((j & 0x3F) >> 3), 20);
			}

		}
		if ((cellData[ i + 3 ] & 0x80) == 0) {
			drawTopTile(paramGraphics, paramInt1, paramInt2, paramInt3,
					paramInt4, GameScreen.frameCount);
		}
	}

	/**
	 * Redraws the animated cells listed in pendingRefresh directly on the screen each frame,
	 * skipping those outside the view.
	 */
	private void drawPendingTiles(Graphics paramGraphics) {
		int i = pendingRefresh.size();
		for (int j = 0; j < i; j++) {
			byte[] arrayOfByte = ( byte[] ) ( byte[] ) pendingRefresh
					.elementAt(j);

			int k = arrayOfByte[ 1 ] * 16 - cameraY;
			int m;
			if (((m = arrayOfByte[ 0 ] * 16 - cameraX) <= -16)
					|| (m >= viewWidth) || (k <= -16)
					|| (k >= viewHeight))
				continue;
			drawTile(paramGraphics, arrayOfByte[ 0 ], arrayOfByte[ 1 ],
					m + offsetX, k + offsetY);
		}
	}

	/**
	 * Draws the visible overlays at their map-pixel positions, skipping hidden ones (byte 10 of 0)
	 * and those fully outside the view. Byte 0 indexes the Image in overlayImages.
	 */
	private void drawOverlays(Graphics paramGraphics) {
		for (int i = 0; i < overlayRecords.length / 12; i++) {
			int j = i * 12;
			if (overlayRecords[ j + 10 ] == 0)
				continue;
			int k = (overlayRecords[ j + 4 ] & 0xFF)
					+ ((overlayRecords[ j + 5 ] & 0xFF) << 8) - cameraX;

			int m = (overlayRecords[ j + 6 ] & 0xFF)
					+ ((overlayRecords[ j + 7 ] & 0xFF) << 8) - cameraY;

			if ((k <= -(overlayRecords[ j + 8 ] & 0xFF))
					|| (k >= viewWidth)
					|| (m <= -(overlayRecords[ j + 9 ] & 0xFF))
					|| (m >= viewHeight))
				continue;
			paramGraphics.setClip(k, m, overlayRecords[ j + 8 ] & 0xFF,
					overlayRecords[ j + 9 ] & 0xFF);

			Image localImage = ( Image ) overlayImages
					.elementAt(overlayRecords[ j ]);

			paramGraphics.setClip(0, 0, GameScreen.screenWidth,
					GameScreen.screenHeight);
			paramGraphics.drawImage(localImage, k + offsetX,
					m + offsetY, 20);
		}
	}

	/**
	 * Draws the top tiles of cells with bit 7 set in byte 3, with the given last row and column
	 * included.
	 */
	private void drawTopLayer(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
		for (int i = paramInt3; i < paramInt4 + 1; i++) {
			if ((i < 0) || (i >= mapRows))
				continue;
			int i1 = i * 16 - cameraY;
			for (int m = paramInt1; m < paramInt2 + 1; m++) {
				if ((m < 0) || (m >= mapCols))
					continue;
				int i2;
				if (( ( i2 = m * 16 - cameraX ) > -16 ) && (i2 < viewWidth) && (i1 > -16) && (i1 < viewHeight)
						&& (( cellData[ (i * mapCols + m) * 4 + 3] & 0x80 ) > 0)) {
					drawTopTile(paramGraphics, m, i, i2 + offsetX, i1
							+ offsetY, GameScreen.frameCount);
				}
			}
		}
	}

	/**
	 * Draws a cell's top tile (byte 2), and nothing when it is 255. Animated tiles add (frame / 2)
	 * % (frames + 1) to the reference: with 3 frames at frame 10 that is 5 % 4 = 1.
	 */
	private void drawTopTile(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4,
			int paramInt5) {
		int i = (paramInt2 * mapCols + paramInt1) * 4;
		int j;
		if ((j = cellData[ i + 2 ] & 0xFF) == 255)
			return;
		paramGraphics.setClip(paramInt3, paramInt4, 16, 16);
		int k;
		if (tileRefs[ j ] >= 512)
			if (tileFrames[ j ] > 0) {
				k = tileRefs[ j ] - 512 + paramInt5 / 2
						% (tileFrames[ j ] + 1);
				paramGraphics.drawImage(largeImages[ (k / 16) ], paramInt3
						- 16 * (k % 16), paramInt4, 20);
			} else {
				k = tileRefs[ j ] - 512;
				paramGraphics.drawImage(largeImages[ (k / 16) ], paramInt3
						- 16 * (k % 16), paramInt4, 20);
			}
		else if (tileFrames[ j ] > 0) {
			k = tileRefs[ j ] + paramInt5 / 2
					% (tileFrames[ j ] + 1);
			paramGraphics.drawImage(tileImages[ (k >> 6) ], paramInt3
					- 16 * (k & 0x3F & 0x7), paramInt4
					- 16 * ((k & 0x3F) >> 3), 20);
		} else {
			k = tileRefs[ j ];
			paramGraphics.drawImage(tileImages[ (k >> 6) ], paramInt3
					- 16 * (k & 0x3F & 0x7), paramInt4
					- 16 * ((k & 0x3F) >> 3), 20);
		}

	}

	/**
	 * Draws an entity's sprite shifted by the height nibble of its cell. Values above 11 become
	 * negative (13 gives -2), and the sprite moves down by 16 minus the value, so 13 lowers it 18
	 * pixels and 4 lowers it 12. A missing animation falls back to animation 20 with a fixed frame
	 * set once 50 frames have passed since the map loaded. Both paths store the animation height
	 * as nameOffset for the labels.
	 */
	private void drawEntity(Graphics paramGraphics, Actor2 paramActor2, int paramInt1, int paramInt2) {
		if ((paramActor2.active) && (paramActor2.spriteId != -1)) {
			int i;
			if ((i = cellData[ (paramActor2.tileX + paramActor2.tileY
					* mapCols)
					* 4 ]
					>> 4 & 0xF) > 11)
				i -= 15;
			paramInt2 += (16 - i);
			Animation localAnimation;
			if ((localAnimation = Actor2.findAnimation(paramActor2.spriteId)) != null) {
				localAnimation.draw(paramGraphics, paramActor2.extraFrames,
						paramInt1, paramInt2, paramActor2.animState,
						GameScreen.frameCount);

				paramActor2.nameOffset = (localAnimation.height);
			} else if (GameScreen.frameCount > lastTickStamp + 50) {
				localAnimation = Actor2.findAnimation(20);
				localAnimation.draw(paramGraphics, new int[] { 11, 201, 301,
						0, 0, 0, 101 }, paramInt1, paramInt2, 0,
						GameScreen.frameCount);

				paramActor2.nameOffset = (localAnimation.height);
			}
		}
	}

	/**
	 * Places the label above the sprite using the same height nibble and nameOffset. layoutMode 0
	 * shows the name and speech image for the player and only the speech image for ids 1000 and
	 * up; layoutMode 1 shows both for ids below 1000 and the speech image for the rest. The speech
	 * image is drawn first in color 0, one pixel lower and to the right, as a shadow.
	 */
	private void drawEntityLabel(Graphics paramGraphics, Actor2 paramActor2, int paramInt1, int paramInt2) {
		if (cellData == null)
			return;
		int i;

		if ((i = cellData[ (paramActor2.tileX + paramActor2.tileY
				* mapCols)
				* 4 ]
				>> 4 & 0xF) > 11) {
			i -= 15;
		}
		paramInt2 += (12 - i);
		paramInt2 = paramInt2 - paramActor2.nameOffset - GameScreen.lineHeight + 5;
		if (GameScreen.layoutMode == 0) {
			if (paramActor2 == playerEntity) {
				if (paramActor2.speechImage != null) {
					GameScreen.drawTextImage(paramGraphics,
							paramInt1 + 9, paramInt2 + 1, paramActor2.speechImage, 0,
							Graphics.HCENTER | Graphics.TOP);

					GameScreen.drawTextImage(paramGraphics, paramInt1 + 8, paramInt2,
							paramActor2.speechImage, paramActor2.colorValue,
							Graphics.HCENTER | Graphics.TOP);

				}

				if (paramActor2.nameLabel.text != null)
					paramActor2.nameLabel.drawLabel(paramGraphics, 16777215,
							paramInt1 + 8 - paramActor2.nameLabel.width / 2,
							paramInt2 - GameScreen.lineHeight, false);
			} else if (paramActor2.id >= 1000 && paramActor2.speechImage != null) {
				GameScreen.drawTextImage(paramGraphics,
						paramInt1 + 9, paramInt2 + 1, paramActor2.speechImage, 0,
						Graphics.HCENTER | Graphics.TOP);

				GameScreen.drawTextImage(paramGraphics, paramInt1 + 8, paramInt2,
						paramActor2.speechImage, paramActor2.colorValue,
						Graphics.HCENTER | Graphics.TOP);
			}
		} else if (GameScreen.layoutMode == 1)
			if (paramActor2.id < 1000) {
				if (paramActor2.speechImage != null) {
					GameScreen.drawTextImage(paramGraphics,
							paramInt1 + 9, paramInt2 + 1, paramActor2.speechImage, 0,
							Graphics.HCENTER | Graphics.TOP);
					GameScreen.drawTextImage(paramGraphics, paramInt1 + 8, paramInt2,
							paramActor2.speechImage, paramActor2.colorValue,
							Graphics.HCENTER | Graphics.TOP);

				}

				if (paramActor2.nameLabel.text != null)
					paramActor2.nameLabel.drawLabel(paramGraphics, 16777215,
							paramInt1 + 8 - paramActor2.nameLabel.width / 2,
							paramInt2 - GameScreen.lineHeight, false);
			} else if (paramActor2.speechImage != null) {
				GameScreen.drawTextImage(paramGraphics,
						paramInt1 + 9, paramInt2 + 1, paramActor2.speechImage, 0,
						Graphics.HCENTER | Graphics.TOP);

				GameScreen.drawTextImage(paramGraphics, paramInt1 + 8, paramInt2,
						paramActor2.speechImage, paramActor2.colorValue,
						Graphics.HCENTER | Graphics.TOP);

			}
	}

	/**
	 * Loads a map, then resets walking (keeping -4), the held walk, the active target and the
	 * monster id, and unlocks input. The turn phase becomes 0 when it was 1 with auto on, and 5
	 * otherwise.
	 */
	private void applyMapData(byte[] paramArrayOfByte) {
		parseMapData(paramArrayOfByte);
		if (walkState != -4)
			walkState = 0;
		eventTimer = -1;
		GameScreen.hud.activeTarget = null;
		monsterId = 0;
		GameScreen.inputLocked = false;
		if (GameScreen.ui.turnState.phase == 1 && GameScreen.ui.turnState.autoEnabled) {
			GameScreen.ui.turnState.setPhase(0, false);
			return;
		}
		GameScreen.ui.turnState.setPhase(5, false);
	}

	/**
	 * Parses the binary map, little-endian throughout. Header: byte 2 low nibble is the tileset
	 * count, with its table at bytes 4-5; byte 6 is the tile count, with its table at bytes 8-9
	 * and large-image entries right after it; byte 10 is the overlay count, table at 12-13; byte
	 * 14 is the hotspot count, table at 16-17; bytes 18 and 19 are columns and rows; cells start
	 * at byte 20. Then derives walkGrid, pathFinder, pendingRefresh, the view size and the
	 * centering offsets.
	 */
	private void parseMapData(byte[] paramArrayOfByte) {
		lastTickStamp = GameScreen.frameCount;
		loadTileImages();
		entities.removeAllElements();
		pendingRefresh.removeAllElements();
		overlayRecords = new byte[ 0 ];
		overlayImages = null;
		int i1 = paramArrayOfByte[ 2 ] & 0xF;
		int n = (paramArrayOfByte[ 4 ] & 0xFF)
				+ ((paramArrayOfByte[ 5 ] & 0xFF) << 8);
		tileSprites = new TileSprite[ i1 ];
		// Each tileset entry is an offset and a length in this data. Offset 0 instead loads
		// "/d/<length>.tij" and skips its first 2 bytes.
		for (int i4 = 0; i4 < i1; i4++) {
			int j = (paramArrayOfByte[ n + 4 * i4 ] & 0xFF)
					+ ((paramArrayOfByte[ n + 4 * i4 + 1 ] & 0xFF) << 8);

			int k = (paramArrayOfByte[ n + 4 * i4 + 2 ] & 0xFF)
					+ ((paramArrayOfByte[ n + 4 * i4 + 3 ] & 0xFF) << 8);
			if (j == 0) {
				byte[] arrayOfByte1 = GameScreen.readResource("/d/" + k + ".tij");

				tileSprites[ i4 ] = new TileSprite( arrayOfByte1, 2,
						arrayOfByte1.length - 2);
			} else
				tileSprites[ i4 ] = new TileSprite(paramArrayOfByte, j,
						k);
		}
		int k = paramArrayOfByte[ 6 ] & 0xFF;
		int i2 = (paramArrayOfByte[ 8 ] & 0xFF)
				+ ((paramArrayOfByte[ 9 ] & 0xFF) << 8);
		tileFrames = new byte[ k ];
		tileRefs = new short[ k ];

		int i5 = 0;
		// Tile entries are 3 bytes: frame count, then the 16-bit reference. i5 keeps the largest
		// reference.
		for (int i6 = 0; i6 < k; i6++) {
			tileFrames[ i6 ] = paramArrayOfByte[ i2 + i6 * 3 ];

			tileRefs[ i6 ] = (( short ) (paramArrayOfByte[ (i2 + i6 * 3 + 1) ] & 0xFF));

			tileRefs[ i6 ] = (( short ) (tileRefs[ i6 ] + ((paramArrayOfByte[ (i2 + i6 * 3 + 2) ] & 0xFF) << 8)));

			if (tileRefs[ i6 ] > i5)
				i5 = tileRefs[ i6 ];
		}
		// 引用值 >= 512 的图素存放在大图中，每张大图16个
		if (i5 >= 512) {
			// Allocates enough large images for every reference from 512 up: a largest reference
			// of 530 covers 19 tiles, so 2 images.
			int i6 = (i5 - 512 + 1) / 16;
			if ((i5 - 512 + 1) % 16 != 0)
				i6++;
			largeImages = new Image[ i6 ];
			i6 = i2 + k * 3;
			for (int i7 = 0; i7 < largeImages.length; i7++) {
				int i8 = paramArrayOfByte[ (i6 + 4 * i7) ] & 0xFF;

				i8 += ((paramArrayOfByte[ (i6 + 4 * i7 + 1) ] & 0xFF) << 8);

				int i9 = paramArrayOfByte[ (i6 + 4 * i7 + 2) ] & 0xFF;

				i9 += ((paramArrayOfByte[ (i6 + 4 * i7 + 3) ] & 0xFF) << 8);

				largeImages[ i7 ] = Image
						.createImage(paramArrayOfByte, i8, i9);
			}
		} else {
			largeImages = null;
		}
		int i6;
		if ((i6 = paramArrayOfByte[ 10 ] & 0xFF) > 0) // 地图覆盖物图形资源
		{
			overlayImages = new Vector();
			int i3 = (paramArrayOfByte[ 12 ] & 0xFF)
					+ ((paramArrayOfByte[ 13 ] & 0xFF) << 8);

			overlayRecords = new byte[ i6 * 12 ];

			System.arraycopy(paramArrayOfByte, i3, overlayRecords, 0,
					overlayRecords.length);
			for (int i7 = 0; i7 < i6; i7++) {
				int i8 = (paramArrayOfByte[ i3 + 12 * i7 ] & 0xFF)
						+ ((paramArrayOfByte[ i3 + 12 * i7 + 1 ] & 0xFF) << 8);

				int i9 = (paramArrayOfByte[ i3 + 12 * i7 + 2 ] & 0xFF)
						+ ((paramArrayOfByte[ i3 + 12 * i7 + 3 ] & 0xFF) << 8);

				int i10 = 0;
				// Reuses an already decoded image with the same offset. For a first overlay at
				// offset 900 the vector becomes [900, image] and the record gets index 1; a later
				// overlay at 900 also gets 1.
				for (int i11 = 0; i11 < overlayImages.size(); i11 += 2)
					if (i8 == ((Integer) overlayImages
							.elementAt(i11)).intValue()) {
						overlayRecords[ i7 * 12 ] = (( byte ) (i11 + 1));

						i10 = 1;
						break;
					}

				if (i10 == 0) {
					overlayImages.addElement(new Integer(i8));

					overlayImages.addElement(Image.createImage(paramArrayOfByte, i8, i9));

					overlayRecords[ i7 * 12 ] = (( byte ) (overlayImages.size() - 1));
				}
			}
		}
		int i7 = paramArrayOfByte[ 14 ] & 0xFF;

		int i = (paramArrayOfByte[ 16 ] & 0xFF)
				+ ((paramArrayOfByte[ 17 ] & 0xFF) << 8);

		hotspots = new byte[ i7 * 4 ];

		System.arraycopy(paramArrayOfByte, i, hotspots, 0, hotspots.length);
		mapCols = paramArrayOfByte[ 18 ];

		mapRows = paramArrayOfByte[ 19 ];

		cellData = new byte[ mapCols * mapRows * 4 ];

		System.arraycopy(paramArrayOfByte, 20, cellData, 0, cellData.length);
		// Walkable cells get 1, from the low nibble of byte 3.
		walkGrid = new int[ (mapRows) ][ (mapCols) ];
		for (int i8 = 0; i8 < mapRows; i8++) {
			for (int i9 = 0; i9 < mapCols; i9++)
				walkGrid[ i8 ][ i9 ] = ((cellData[ ((i8 * mapCols + i9) * 4 + 3) ] & 0xF) > 0 ? 1 : 0);
		}
		pathFinder = new PathFinder3(walkGrid, mapCols, mapRows);
		// A cell is queued for per-frame redraw when its TileSprite has more than one frame, when
		// its tile in byte 1 animates and it has no above-entity flag, or when its top tile in
		// byte 2 animates and it has no such flag.
		for (int i8 = 0; i8 < mapRows; i8++) {
			for (int i9 = 0; i9 < mapCols; i9++) {
				int i10 = (i8 * mapCols + i9) * 4;
				if ((i5 = cellData[ i10 ] & 0xF) < 15) {
					if (tileSprites[ i5 ].frameCount > 1) {
						byte[] arrayOfByte2 = new byte[ 2 ];

						arrayOfByte2[ 0 ] = (( byte ) i9);

						arrayOfByte2[ 1 ] = (( byte ) i8);

						pendingRefresh.addElement(arrayOfByte2);
						continue;
					}
				} else if (((i5 = cellData[ ((i8 * mapCols + i9) * 4 + 1) ] & 0xFF) < 255)
						&& ((cellData[ (i10 + 3) ] & 0x80) == 0)
						&& (tileFrames[ i5 ] > 0)) {
					byte[] arrayOfByte2 = new byte[ 2 ];

					arrayOfByte2[ 0 ] = (( byte ) i9);

					arrayOfByte2[ 1 ] = (( byte ) i8);

					pendingRefresh.addElement(arrayOfByte2);
					continue;
				}
				if (((i5 = cellData[ ((i8 * mapCols + i9) * 4 + 2) ] & 0xFF) < 255)
						&& ((cellData[ (i10 + 3) ] & 0x80) == 0)
						&& (tileFrames[ i5 ] > 0)) {
					byte[] arrayOfByte2 = new byte[ 2 ];

					arrayOfByte2[ 0 ] = (( byte ) i9);

					arrayOfByte2[ 1 ] = (( byte ) i8);

					pendingRefresh.addElement(arrayOfByte2);
				}
			}
		}
		// Maps smaller than the screen are centered: 10 columns are 160 pixels, so viewWidth is
		// 160 and offsetX is (240 - 160) / 2 = 40.
		viewWidth = (mapCols * 16 > GameScreen.screenWidth ? GameScreen.screenWidth
				: mapCols * 16);

		viewHeight = (mapRows * 16 > GameScreen.screenHeight ? GameScreen.screenHeight
				: mapRows * 16);

		if (mapRows * 16 < GameScreen.screenHeight)
			offsetY = ((GameScreen.screenHeight - mapRows * 16) / 2);

		else
			offsetY = 0;
		if (mapCols * 16 < GameScreen.screenWidth)
			offsetX = ((GameScreen.screenWidth - mapCols * 16) / 2);

		else
			offsetX = 0;
		GameScreen.screenGraphics.setFont(GameScreen.font);
		GameScreen.screenGraphics.setClip(0, 0, GameScreen.screenWidth,
				GameScreen.screenHeight);
	}

	/**
	 * Loads the 8 tile sheets "/d/0.dat" to "/d/7.dat" once; they stay shared across instances
	 * until staticSuperCleaningRoutine releases them. Each sheet's bytes go to
	 * GameScreen.storeBytes before decoding.
	 */
	private static void loadTileImages() {
		if (tileImages == null) {
			tileImages = new Image[ 8 ];
			for (int i = 0; i < 8; i++) {
				byte[] arrayOfByte;
				GameScreen.storeBytes(arrayOfByte = GameScreen.readResource("/d/" + i + ".dat"), ( byte ) (arrayOfByte.length & 0xFF));

				tileImages[ i ] = Image.createImage(arrayOfByte, 0,
						arrayOfByte.length);
			}
		}
	}

	/**
	 * Moves one half-tile unit toward the target, horizontal before vertical, held inside the map
	 * edges, and updates the tile and animState. Always returns 2. Moving right sets 4; moving
	 * vertically sets 4 when the state was 3 or 4 and 2 otherwise; moving left sets 2; an entity
	 * already at its target is left unchanged.
	 */
	private byte moveEntityStep(Actor2 paramActor2) {
		if (paramActor2.targetX < paramActor2.pixelX) {
			if (paramActor2.pixelX <= 0)
				return 2;
			paramActor2.pixelX--;

			paramActor2.tileX = paramActor2.pixelX / 2;
		} else {
			if (paramActor2.targetX > paramActor2.pixelX) {
				if (paramActor2.pixelX < (mapCols - 1) * 2) {
					paramActor2.pixelX++;

					paramActor2.tileX = paramActor2.pixelX / 2;

					paramActor2.animState = 4;
				}
				return 2;
			}
			if (paramActor2.targetY < paramActor2.pixelY) {
				if (paramActor2.pixelY > 0) {
					paramActor2.pixelY--;

					paramActor2.tileY = paramActor2.pixelY / 2;

					if ((paramActor2.animState == 3)
							|| (paramActor2.animState == 4))
						paramActor2.animState = 4;
					else
						paramActor2.animState = 2;
				}
				return 2;
			}
			if (paramActor2.targetY <= paramActor2.pixelY
					|| paramActor2.pixelY >= (mapRows - 1) * 2)
				return 2;
			paramActor2.pixelY++;

			paramActor2.tileY = paramActor2.pixelY / 2;

			if ((paramActor2.animState == 3)
					|| (paramActor2.animState == 4)) {
				paramActor2.animState = 4;
				return 2;
			}
		}
		paramActor2.animState = 2;
		return 2;
	}

	/**
	 * Snaps position, target and tile together so the entity stands at rest, and resets a non-null
	 * chat text to empty. Returns 1.
	 */
	private static byte setEntityPosition(Actor2 paramActor2, int paramInt1, int paramInt2) {
		paramActor2.tileX = paramInt1;
		paramActor2.tileY = paramInt2;
		paramActor2.targetX = paramInt1 * 2;

		paramActor2.targetY = paramInt2 * 2;

		paramActor2.pixelX = paramActor2.targetX;

		paramActor2.pixelY = paramActor2.targetY;
		if (paramActor2.chatText != null)
			paramActor2.chatText = "";
		return 1;
	}

	/**
	 * Removes only the first entity with this id.
	 */
	private void removeEntity(int paramInt) {
		for (int i = 0; i < entities.size(); i++)
			if (((Actor2) entities.elementAt(i)).id == paramInt) {
				entities.removeElementAt(i);
				break;
			}
	}

	/**
	 * Clamps the camera to the map: with 30 columns and viewWidth 240, cameraX stays within 0 to
	 * 240. A map narrower than the screen has viewWidth equal to its width, so its range is just
	 * 0.
	 */
	private void setCamera(int paramInt1, int paramInt2) {
		cameraX = paramInt1;
		cameraY = paramInt2;
		if (cameraX < 0)
			cameraX = (0);
		else if (cameraX > mapCols * 16 - viewWidth)
			cameraX = (mapCols * 16 - viewWidth);
		if (cameraY < 0)
			cameraY = (0);
		else if (cameraY > mapRows * 16 - viewHeight)
			cameraY = (mapRows * 16 - viewHeight);
	}

	/**
	 * Centers on the entity's tile, rebuilds the whole buffer, then syncs the last camera position
	 * so scrollMapBuffer does not shift the fresh image.
	 */
	private void centerCameraOn(Actor2 paramActor2) {
		setCamera(paramActor2.tileX * 16 - viewWidth / 2, paramActor2.tileY
				* 16 - viewHeight / 2);
		renderMapBuffer(cameraX, cameraY);
		lastCameraX = cameraX;
		lastCameraY = cameraY;
	}

	/**
	 * Searches from the end, so with duplicate ids the entity added last is returned.
	 */
	private Actor2 findEntity(int paramInt) {
		for (int i = entities.size() - 1; i >= 0; i--) {
			Actor2 localActor2 = ( Actor2 ) entities.elementAt(i);
			if (localActor2.id == paramInt)
				return localActor2;
		}

		return null;
	}

	/**
	 * Marks "no key" for tick and "no direction" for followPath.
	 */
	static final int EVENT_NONE = -1000;

	/**
	 * Takes a position in half-tile units. When an entity with id 1000 or above stands on that
	 * tile, it starts that entity's interaction the same way checkNpcTap does and returns true.
	 */
	public final boolean hasEntityAt(int paramInt1, int paramInt2) {
		if (isMoving)
			return false;
		// Positions between tiles are ignored, except when either coordinate is 2 or less.
		if (((paramInt1 % 2 == 1) || (paramInt2 % 2 == 1))
				&& (paramInt1 > 2) && (paramInt2 > 2))
			return false;
		for (int i = 0; i < entities.size(); i++) {
			Actor2 localObject;
			if (((localObject = ( Actor2 ) entities.elementAt(i)).tileX == paramInt1 / 2)
					&& (localObject.tileY == paramInt2 / 2)
					&& (localObject.id >= 1000)) {
				String str = localObject.getInteraction();
				GameScreen.pendingOption = null;
				eventTimer = -1;
				if (str != null) {
					if (GameScreen.hud.messages.size() == 0)
						GameScreen.chatLog.addElement(str);
				} else {
					GameScreen.inputLocked = true;
					GameScreen.sendLine("o 1 " + localObject.id);
					GameScreen.popupTimer = 60;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the event code of a hotspot at the given half-tile position, or 0. Codes 1001 to
	 * 4999 apply in any direction, while 5000 to 19999 depend on direction: 5000-5999 for 1,
	 * 6000-7999 for 6, 8000-11999 for 2, and 12000 and up for 5. 6500 is returned when moving 6,
	 * but 0 when moving 5.
	 */
	public final int findEventAt(int paramInt1, int paramInt2, int paramInt3) {
		if (((paramInt1 % 2 == 1) || (paramInt2 % 2 == 1))
				&& (paramInt1 > 2) && (paramInt2 > 2))
			return 0;
		paramInt1 /= 2;
		paramInt2 /= 2;
		for (int i = 0; i < hotspots.length / 4; i++)
			if ((hotspots[ i * 4 ] == paramInt1)
					&& (hotspots[ i * 4 + 1 ] == paramInt2)) {
				int j;
				if (((j = ( short ) ((hotspots[ i * 4 + 2 ] & 0xFF) + ((hotspots[ i * 4 + 3 ] & 0xFF) << 8))) > 1000)
						&& (j < 5000))
					return j;
				// 按行走方向区分的事件范围
				if ((j >= 5000) && (j < 20000)) {
					if ((paramInt3 == 5) && (j >= 12000))
						return j;
					if ((paramInt3 == 2) && (j >= 8000)
							&& (j < 12000))
						return j;
					if ((paramInt3 == 6) && (j >= 6000)
							&& (j < 8000))
						return j;
					if ((paramInt3 == 1) && (j >= 5000)
							&& (j < 6000))
						return j;
				}
			}
		return 0;
	}

	/**
	 * Returns the place name for the player's tile, using hotspot data / 100 as the nameTable key:
	 * data 1234 looks up 12. Returns null when there is no hotspot or no entry; only the first
	 * hotspot on that cell is used.
	 */
	private String getSpeechAt(int paramInt1, int paramInt2) {
		if (((paramInt1 % 2 == 1) || (paramInt2 % 2 == 1))
				&& (paramInt1 > 2) && (paramInt2 > 2))
			return null;
		paramInt1 /= 2;
		paramInt2 /= 2;
		if (hotspots == null)
			return null;
		for (int i = 0; i < hotspots.length / 4; i++)
			if ((hotspots[ i * 4 ] == paramInt1)
					&& (hotspots[ i * 4 + 1 ] == paramInt2)) {
				Integer localInteger = new Integer((hotspots[ i * 4 + 2 ] & 0xFF)

						+ ((hotspots[ i * 4 + 3 ] & 0xFF) << 8));

				for (int j = 0; j < nameTable.size(); j += 2)
					if (nameTable.elementAt(j).equals(new Integer(localInteger
							.intValue() / 100)))
						return (String) nameTable
								.elementAt(j + 1);
				return null;
			}
		return null;
	}

	/**
	 * Any other value is one signed byte. Byte 5 returns 5 and advances 1; 127 followed by 0x10
	 * 0x27 returns 10000 and advances 3.
	 */
	private int readVarInt(byte[] paramArrayOfByte, int paramInt) {
		// 127 开头表示后跟两字节小端数值
		if (paramArrayOfByte[ paramInt ] == 127) {
			parsePos = (paramInt + 3);
			return ((paramArrayOfByte[ (paramInt + 2) ] & 0xFF) << 8)
					+ (paramArrayOfByte[ (paramInt + 1) ] & 0xFF);
		}
		if (paramArrayOfByte[ paramInt ] >= 127)
			return -1;
		parsePos = (paramInt + 1);
		return paramArrayOfByte[ paramInt ];
	}

	/**
	 * The first byte minus 128 gives n. The n - 1 bytes after it are decoded as UTF-8, and
	 * parsePos moves to start + n + 1, one byte past the copied text. Byte 0x85 gives n 5: 4 bytes
	 * are copied and the next read is at start + 6. An invalid length returns an empty string and
	 * leaves parsePos unchanged.
	 */
	private String readString(byte[] paramArrayOfByte, int paramInt) {
		try {
			int i = (paramArrayOfByte[ paramInt ] & 0xFF) - 128;

			byte[] arrayOfByte = new byte[ i - 1 ];

			System.arraycopy(paramArrayOfByte, paramInt + 1, arrayOfByte, 0,
					i - 1);
			parsePos = (paramInt + i + 1);
			return new String(arrayOfByte, "UTF-8");
		} catch (Exception localException) {
		}
		return "";
	}

	/**
	 * False before any map has been loaded, since cellData is still null.
	 */
	private boolean isInMap(int x, int y) {
		return cellData != null && x >= 0 && x < mapCols && y >= 0
				&& y < mapRows;
	}

	/**
	 * Picks from a fixed table of 8 RGB colors, index modulo 8.
	 */
	private static int pickColor(int paramInt) {
		int[] arrayOfInt = { 16777215, 16776960, 65535, 65280, 16711935,
				12632256, 16711680, 255 };
		return arrayOfInt[ (paramInt % arrayOfInt.length) ];
	}

	/**
	 * Sorts in place by ascending pixelY with a selection sort. Its swaps can reorder entities
	 * that share a y.
	 */
	private static void sortByY(Vector paramVector) {
		int j = paramVector.size();
		for (int m = 0; m < j - 1; m++) {
			int i1 = m;
			int n = m;
			Actor2 localObject1 = ( Actor2 ) paramVector.elementAt(i1);
			for (int i = m + 1; i < j; i++) {
				Actor2 localObject2 = ( Actor2 ) paramVector.elementAt(i);
				if (localObject1.pixelY > localObject2.pixelY) {
					localObject1 = localObject2;
					n = i;
				}
			}
			if (i1 != n) {
				Actor2 localObject2 = ( Actor2 ) paramVector.elementAt(i1);
				paramVector.setElementAt(localObject1, i1);
				paramVector.setElementAt(localObject2, n);
			}
		}
	}

	/**
	 * Maps 0, 2 and 6 to 3 and 4 to 1; other values pass through unchanged, so 1 stays 1.
	 */
	private static byte mapDirection(int direction) {
		switch (direction) {
			case 0:
			case 2:
			case 6:
				direction = 3;
				break;
			case 4:
				direction = 1;

		}

		return (byte) direction;
	}
}
