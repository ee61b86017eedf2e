/*
 * Runs one tile-map scene: it parses a binary map into tilesets, frame sequences, overlays,
 * hotspots and a grid of 4-byte cells, then builds a walk grid and path finder from it.
 * processMessages feeds queued text tags and byte[] packets through handleMessage and
 * handlePacket, which add, move and remove actors, patch cells and hotspots, queue story commands
 * or start a battle; while a map is still being fetched it returns -1 and leaves the queue
 * untouched. handleKey runs once per tick: it advances the story queue, updates actors and turns
 * keys into steps, while handleTouch and advancePath turn taps into paths walked one step at a
 * time. paintScene draws the cached scrolling background from two static buffers that are swapped
 * on every scroll, then the animated cells, overlays, actors sorted by Y, the top layer, labels,
 * speech bubbles, the wait bar and the HUD.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class ResetState implements BattleCallback {

	/**
	 * Frame counter at the last map load; drawMapObject only draws its placeholder sprite once 50
	 * frames have passed since then.
	 */
	public int lastTick;
	/**
	 * Zero means not yet seeded: the constructor then sets it to -200 and killCycle to 200, and
	 * staticSuperCleaningRoutine puts it back to zero.
	 */
	public static int startOffset;
	/**
	 * Set by "<r>killcycle N" to N * 1000 / 150, so N = 3 gives 20.
	 */
	public static int killCycle;
	/**
	 * Map size in 16-pixel cells, read from bytes 18 and 19 of the map data; every cell index in
	 * this class is row * mapCols + column.
	 */
	public byte mapCols;
	public byte mapRows;
	/**
	 * Visible map area in pixels: the map's pixel size, capped at the screen size.
	 */
	public int viewWidth;
	public int viewHeight;
	/**
	 * Actors on the map, looked up by their kind field used as an id; paintScene re-sorts them by
	 * posY every frame.
	 */
	public Vector mapObjects;
	/**
	 * Kind of the actor that keys and taps move, set by "<r>walk" and "<r>follow".
	 */
	public short walkTargetId;
	/**
	 * Frame number at which the last step was issued, or -1 when none is pending; handleKey uses
	 * it to update the player once more on a later frame.
	 */
	public volatile int pendingAction;
	/**
	 * Two screen-sized images shared by all instances; drawBackgroundTiles draws into the back one
	 * and then swaps the two, so frontBuffer always holds the newest background.
	 */
	public static Image backBuffer;
	public Graphics backBufferGraphics;
	public static Image frontBuffer;
	// set once the buffers exist, cleared after the first full view bitmap is built
	public static boolean mapLoaded;
	public Graphics frontGraphics;
	/**
	 * 0 lets keys and paths move the player; "<r>follow" sets -3 and "<r>stop" sets -4, and
	 * onMapLoaded keeps -4 across map loads.
	 */
	public byte walkMode;
	public int monsterId;
	/**
	 * Read cursor into the current packet; readVarInt and readUtf8String move it past what they
	 * read, and callers pass it back in to read the next field.
	 */
	public int parsePos;
	/**
	 * Pixel origin of the view within the map, kept in range by setViewOrigin.
	 */
	public int scrollX;
	public int scrollY;
	/**
	 * Origin at which frontBuffer was last drawn; drawBackgroundTiles compares it with
	 * scrollX/scrollY to see how far the view has moved.
	 */
	public int lastScrollX;
	public int lastScrollY;
	/**
	 * One entry per value 0..14 of the low nibble of a cell's byte 0; the value 15 makes the cell
	 * use a frame sequence instead.
	 */
	public Tileset[] tilesets;
	/**
	 * Eight tile sheets shared by all instances; drawTile treats each sheet as 64 tiles of 16x16
	 * in 8 columns, so tile number >> 6 picks the sheet.
	 */
	public static Image[] tileImages;
	/**
	 * Per frame sequence, the number of extra animation frames; 0 means the sequence shows a
	 * single tile.
	 */
	public byte[] tileAnimCount;
	/**
	 * Per frame sequence, the first tile number; values of 512 and above index largeTiles instead
	 * of tileImages.
	 */
	public short[] tileFrames;
	/**
	 * Horizontal strips of 16 tiles each, used by tile numbers from 512 up.
	 */
	public Image[] largeTiles;
	/**
	 * Twelve bytes per overlay: 0 index of its Image in overlayImages, 4-5 and 6-7 little-endian
	 * pixel x and y, 8 width, 9 height, 10 visibility flag, 11 id.
	 */
	public byte[] overlays;
	/**
	 * Alternating Integer data offset and the Image decoded from it, so overlays that point at the
	 * same offset share one Image.
	 */
	public Vector overlayImages;
	/**
	 * Four bytes per hotspot: cell x, cell y and a little-endian 16-bit parameter.
	 */
	public byte[] hotspots;
	/**
	 * Alternating Integer key and String text from "<r>tns"; getHotspotText matches a hotspot
	 * parameter divided by 100 against the keys.
	 */
	public Vector dialogPairs = new Vector();
	/**
	 * Name of the map requested from the loader; processMessages only accepts cached map data with
	 * this name.
	 */
	private static String pendingMapName;
	/**
	 * Text of the hotspot under the player, drawn in a box at one third of the screen height.
	 */
	public String pendingDialogText;
	/**
	 * Four bytes per cell: byte 0 low nibble tileset index (15 = frame sequence) and high nibble
	 * elevation, byte 1 tile or sequence, byte 2 overlay sequence (255 = none), byte 3 low nibble
	 * walkable and bit 0x80 for an overlay drawn above actors.
	 */
	public byte[] mapCells;
	// cells with animated tiles that are redrawn every frame
	public Vector blockedCells;
	/**
	 * Overlay id, jump flag and target x and y from "<r>anim"; paintScene hands it to moveOverlay
	 * on every frame.
	 */
	public int[] animParams;
	/**
	 * Actor under the player's control, shared statically; several methods look it up from
	 * walkTargetId when it is still null.
	 */
	public static Actor player;
	/**
	 * Margin that centres a map smaller than the screen; 0 when the map is at least as large.
	 */
	public int offsetX;
	public int offsetY;
	/**
	 * "<a>" commands waiting to run; while it is non-null handleKey advances the story and ignores
	 * keys.
	 */
	public Vector storyQueue;
	/**
	 * Current story action as {type, counter, ...}: type 1 shake, 2 pan to {2},{3}, 3 speech, 4
	 * wait; parseStoryCommand also sets type 5.
	 */
	public int[] actionState;
	/**
	 * Extra argument for the "storyend" branch, set by the story command 'n'.
	 */
	public String storyEnd;
	/**
	 * Image blinked at the top of the screen while a story runs.
	 */
	public Image dialogHead;
	/**
	 * Panel name drawn over the whole screen, set and cleared by the story command 't'.
	 */
	public String bannerName;
	/**
	 * Frames left on the wait bar, ten per unit of the "<r>wait" argument; 0 or less shows no bar.
	 */
	public static int waitCountdown;
	/**
	 * Starting value of waitCountdown, used to scale the progress bar.
	 */
	public static int waitTotal;
	/**
	 * Command branched once the wait bar runs out.
	 */
	public String pendingWaitText;
	/**
	 * Label drawn over the wait bar; a "*" in it is replaced by the time left.
	 */
	public String waitSound;
	/**
	 * Offset currently applied to the main graphics by a story shake; it is undone before each new
	 * random offset.
	 */
	public int shakeX;
	public int shakeY;
	/**
	 * Whether the dialog head may blink during a story; the story command 'h' clears it.
	 */
	public boolean showBanner;
	public Image titleImage;
	public Image button1Image;
	public Image button2Image;
	/**
	 * Walkability per cell, indexed [row][column]: 1 walkable, 0 blocked.
	 */
	private int[][] walkGrid;
	private PathFinder pathFinder;
	/**
	 * Waypoints still to walk; advancePath removes one every second frame.
	 */
	private Vector pathSteps = new Vector();
	/**
	 * Position of the last waypoint handed out, from which advancePath picks the direction to the
	 * next one.
	 */
	private Waypoint pathCursor = new Waypoint();
	/**
	 * True while more than one step is left; touchObjectAt does nothing during that time.
	 */
	public static boolean pathing;
	/**
	 * Set for a new map and cleared by buildViewBitmap as soon as it draws a tile.
	 */
	public boolean tilesDirty;
	public Image shortMenuImage;
	/**
	 * Frame counter for the marquee of hotspot text wider than the screen; reset to 0 when no text
	 * applies.
	 */
	public int overlayDelay;
	/**
	 * Colour array lent to the party panels, which overwrite its first two entries before each
	 * sprite draw.
	 */
	public int[] dialogArgs;
	/**
	 * Digit sheet with glyphs 4 pixels wide side by side, read by drawDigits.
	 */
	public Image digitSheet;

	static {
		MultiME.classLoaded("OO000OO");
		// -1 keeps the wait bar hidden until a "<r>wait" arrives.
		waitCountdown = -1;
		pathing = false;
	}

	public ResetState() {

		int[] gfx = new int[3];
		gfx[0] = 0x00FF9229;
		gfx[1] = 0x00FFC000;
		gfx[2] = 0x00F76F00;
		dialogArgs = new int[7];
		tilesDirty = true;
		showBanner = true;
		// Screen size is fixed at 240x320 here; the buffers and every layout below use these
		// values.
		GameContext.screenWidth = 240;
		GameContext.screenHeight = 320;
		mapObjects = new Vector();
		blockedCells = new Vector();

		// Only runs on the first construction or after staticSuperCleaningRoutine has zeroed
		// startOffset.
		if (startOffset == 0) {
			killCycle = 200;
			startOffset = -200;
		}
		titleImage = GameContext.loadImage("title");
		button2Image = GameContext.loadImage("b2");
		button1Image = GameContext.loadImage("b1");
		GameContext.loadImage("chat");
		digitSheet = GameContext.loadImage("snum");
		shortMenuImage = GameContext.loadImage("shortmenu");

		// The buffers are static, so later instances reuse the same images.
		if (frontBuffer == null)
			frontBuffer = Image.createImage(GameContext.screenWidth,
					GameContext.screenHeight);
		if (backBuffer == null)
			backBuffer = Image.createImage(GameContext.screenWidth,
					GameContext.screenHeight);

		// Keeps drawBackgroundTiles from drawing until buildViewBitmap fills frontBuffer, which it
		// does through centerOnObject or the combat snapshot.
		mapLoaded = true;
	}

	/**
	 * Fills the shared sheet array on the first call only, reading /d/0.dat to /d/7.dat.
	 */
	private static void loadTileImages() {
		if (tileImages == null) {
			tileImages = new Image[8];
			int i;
			for (i = 0; i < 8; ++i) {
				String name = "/d/";
				name += i;
				name += ".dat";
				byte[] data = GameContext.readResource(name);
				GameContext.checkResource(data, (byte) (data.length & 0xFF));
				tileImages[i] = Image.createImage(data, 0, data.length);
			}
		}
	}

	/**
	 * Header layout: byte 2 low nibble number of tilesets, 4-5 tileset table offset, 6 sequence
	 * count, 8-9 sequence offset, 10 overlay count, 12-13 overlay offset, 14 hotspot count, 16-17
	 * hotspot offset, 18-19 columns and rows, cells from byte 20. All 16-bit values are
	 * little-endian.
	 */
	private void loadMapData(byte[] data) {

		lastTick = GameContext.frameCounter;
		loadTileImages();
		mapObjects.removeAllElements();
		blockedCells.removeAllElements();
		overlays = new byte[0];
		overlayImages = null;
		int b = 2;
		int NNtileSets = data[b] & 0xf;
		int levelOffset = data[b + 2] & 0xFF;
		levelOffset += (data[(b + 2) + 1] & 0xFF) << 8;
		tilesets = new Tileset[NNtileSets];
		for (int i = 0; i < NNtileSets; i++) {
			// Each tileset entry is 4 bytes: data offset and length.
			int off = data[levelOffset + 4 * i] & 0xFF;
			off += (data[levelOffset + 4 * i + 1] & 0xFF) << 8;
			int len = data[levelOffset + 4 * i + 2] & 0xFF;
			len += (data[levelOffset + 4 * i + 3] & 0xFF) << 8;
			// Offset 0 means the tileset lives in a separate resource named by the length field,
			// "/d/<len>.tij", whose first two bytes are skipped.
			if (off == 0) {
				byte[] d = GameContext.readResource("/d/" + len + ".tij");
				tilesets[i] = new Tileset(d, 2, d.length - 2);
			} else {
				tilesets[i] = new Tileset(data, off, len);
			}
		}
		int numFrameSeqs = data[6] & 0xFF;
		int frameSeqOffset = data[8] & 0xFF;
		frameSeqOffset += (data[9] & 0xFF) << 8;
		tileAnimCount = new byte[numFrameSeqs];
		tileFrames = new short[numFrameSeqs];
		short maxGlobalQuadrant = 0;
		for (int i = 0; i < numFrameSeqs; i++) {
			// Each sequence is 3 bytes: extra frame count, then the 16-bit first tile number.
			tileAnimCount[i] = data[frameSeqOffset + i * 3];
			tileFrames[i] = (short) (data[frameSeqOffset + i * 3 + 1] & 0xFF);
			tileFrames[i] += (data[(frameSeqOffset + i * 3) + 2] & 0xFF) << 8;
			if (tileFrames[i] > maxGlobalQuadrant)
				maxGlobalQuadrant = tileFrames[i];
		}
		// Strip count rounds up: a highest tile of 530 needs 530 - 512 + 1 = 19 large tiles, 19 /
		// 16 = 1 remainder 3, so two strips.
		if (maxGlobalQuadrant >= 512) {
			// sixteen large tiles per strip image
			int lsize = (maxGlobalQuadrant - 512 + 1) / 16;
			if ((maxGlobalQuadrant - 512 + 1) % 16 != 0)
				lsize++;
			largeTiles = new Image[lsize];
			// The strip table follows the sequence table directly, 4 bytes per strip: data offset
			// and length of the strip image.
			int largeTileOffset = frameSeqOffset + numFrameSeqs * 3;
			int i;
			for (i = 0; i < lsize; ++i) {
				int largeTileIdx = data[largeTileOffset + 4 * i] & 0xFF;
				largeTileIdx += (data[largeTileOffset + 4 * i + 1] & 0xFF) << 8;
				int largeTileLen = data[largeTileOffset + 4 * i + 2] & 0xFF;
				largeTileLen += (data[largeTileOffset + 4 * i + 3] & 0xFF) << 8;
				largeTiles[i] = Image.createImage(data, largeTileIdx,
						largeTileLen);
			}
		} else {
			largeTiles = null;
		}
		int numOverlays = data[10] & 0xFF;
		if (numOverlays > 0) {
			overlayImages = new Vector();
			int overlayOffset = data[12] & 0xFF;
			overlayOffset += (data[13] & 0xFF) << 8;
			overlays = new byte[numOverlays * 12];
			System.arraycopy(data, overlayOffset, overlays, 0, overlays.length);
			for (int i = 0; i < numOverlays; i++) {

				// The first four bytes of each overlay record give the offset and the length of
				// its image inside the map data, which is why both go to Image.createImage.
				int imageX = ((data[overlayOffset + 12 * i] & 0xFF) + ((data[overlayOffset
						+ 12 * i + 1] & 0xFF) << 8));
				int imageY = ((data[overlayOffset + 12 * i + 2] & 0xFF) + ((data[overlayOffset
						+ 12 * i + 3] & 0xFF) << 8));
				// images are shared between overlays that use the same data offset
				boolean first = true;
				// Keys sit at even positions, so a match at j means its Image is at j + 1.
				for (int j = 0; j < overlayImages.size(); j += 2) {
					if (imageX == ((Integer) overlayImages.elementAt(j))
							.intValue()) {
						overlays[i * 12] = (byte) (j + 1);
						first = false;
						break;
					}
				}
				if (first) {
					overlayImages.addElement(new Integer(imageX));
					overlayImages.addElement(Image.createImage(data, imageX, imageY));
					// A new Image is the last element; its index replaces byte 0 of the copied
					// record, which drawOverlays later reads.
					overlays[i * 12] = (byte) (overlayImages.size() - 1);
				}
			}
		}

		int numHotspots = data[14] & 0xFF;
		int hotspotOffset = data[16] & 0xFF;
		hotspotOffset += (data[17] & 0xFF) << 8;
		hotspots = new byte[numHotspots * 4];
		System.arraycopy(data, hotspotOffset, hotspots, 0, hotspots.length);

		mapCols = data[18];
		mapRows = data[19];

		// Four bytes per cell, so a 20x15 map copies 1200 bytes starting at byte 20.
		mapCells = new byte[mapCols * mapRows * 4];
		System.arraycopy(data, 20, mapCells, 0, mapCells.length);

		walkGrid = new int[mapRows][mapCols];
		for (int sy = 0; sy < mapRows; sy++) {
			for (int sx = 0; sx < mapCols; sx++) {
				int z = (sy * mapCols + sx) * 4;
				// Any nonzero value in the low nibble of byte 3 makes the cell walkable.
				walkGrid[sy][sx] = (mapCells[z + 3] & 0x0F) > 0 ? 1 : 0;
			}
		}

		// findPath is called with row before column for both ends, matching walkGrid's
		// [row][column] order.
		pathFinder = new PathFinder(walkGrid, mapCols, mapRows);

		// Collects the cells that change from frame to frame, so drawOverlayCells can redraw just
		// those over the cached background.
		for (int i = 0; i < mapRows; i++) {

			for (int j = 0; j < mapCols; j++) {
				int z = (i * mapCols + j) * 4;
				int quadIdx = mapCells[z] & 0xF;
				if (quadIdx < 15) {
					// A tileset with more than one frame animates by itself, whatever the other
					// layers hold.
					if (tilesets[quadIdx].frameCount > 1) {
						byte[] blocked = new byte[2];
						blocked[0] = (byte) (j);
						blocked[1] = (byte) i;
						blockedCells.addElement(blocked);
						// continue stops the same cell from being added a second time by the
						// overlay check below.
						continue;
					}
				}
				else {
					int animQuad = mapCells[(i * mapCols + j) * 4 + 1] & 0xFF;
					// Animated sequences are only collected when bit 0x80 is clear; cells with
					// that bit are redrawn by drawTopTiles every frame anyway.
					if (animQuad < 255)
						if ((mapCells[z + 3] & 0x80) == 0)
							if (tileAnimCount[animQuad] > 0) {
								byte[] blocked = new byte[2];
								blocked[0] = (byte) (j);
								blocked[1] = (byte) i;
								blockedCells.addElement(blocked);
								continue;
							}
				}
				// Overlay layer in byte 2, checked the same way; 255 means no overlay.
				int overlayQuad = mapCells[(i * mapCols + j) * 4 + 2] & 0xFF;
				if (overlayQuad < 255)
					if ((mapCells[z + 3] & 0x80) == 0)
						if (tileAnimCount[overlayQuad] > 0) {
							byte[] blocked = new byte[2];
							blocked[0] = (byte) (j);
							blocked[1] = (byte) i;
							blockedCells.addElement(blocked);
						}
			}
		}

		// A map 10 cells wide is 160 px, narrower than the 240 px screen, so viewWidth is 160 and
		// offsetX is (240 - 160) / 2 = 40.
		viewWidth = 16 * mapCols > GameContext.screenWidth ? GameContext.screenWidth : 16 * mapCols;
		viewHeight = 16 * mapRows > GameContext.screenHeight ? GameContext.screenHeight : 16 * mapRows;

		if ((16 * mapRows) < GameContext.screenHeight)
			offsetY = (GameContext.screenHeight - 16 * mapRows) / 2;
		else
			offsetY = 0;
		if ((16 * mapCols) < GameContext.screenWidth)
			offsetX = (GameContext.screenWidth - 16 * mapCols) / 2;
		else
			offsetX = 0;

		GameContext.mainGraphics.setFont(GameContext.font);
		GameContext.mainGraphics.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);

	}

	/**
	 * Called once per tick and returns the key it was given, or -1000 once the key has been used
	 * or the story swallowed it. Order: advance the story, update and step the actors, act on the
	 * key, then re-issue pending steps.
	 */
	public final int handleKey(int key) {

		if (storyQueue != null) {
			// A negative result means the queue has run dry; dropping storyQueue hands input back
			// to the player.
			if (advanceStory() < 0) {
				storyQueue = null;
				dialogHead = null;
			}

			key = -1000;
		}
		for (int i = 0; i < mapObjects.size(); i++) {
			Actor e = (Actor) mapObjects.elementAt(i);
			// In the normal layout only actors below kind 1000 are updated; during a story
			// (altLayout) those from 800 to 849 are skipped instead. Skipped actors marked turning
			// pick a random facing 0, 2, 4 or 6 every 40 frames.
			if (!GameContext.altLayout && e.kind < 1000
					|| GameContext.altLayout &&
							(e.kind >= 850 || e.kind < 800)) {
				// An update result of 2 makes stepMonster move the actor one half-cell toward its
				// destination.
				if (e.update(this) == 2) {
					stepMonster(e);
				}
				// The camera follows the controlled actor, except while a story holds the view.
				if (e.kind == walkTargetId && storyQueue == null)
					setViewOrigin(e.posX * 8 - viewWidth / 2,
							e.posY * 8 - viewHeight / 2);
			} else if (e.turning && GameContext.frameCounter % 40 == 0)
				e.animState = (byte) (Math
						.abs(GameContext.random.nextInt() % 4) * 2);
		}

		if (key != -1000) {
			int dir = GameContext.mapKey(key);
			if (!GameContext.controlsLocked) {
				// Key codes 48 to 57 are the characters '0' to '9', so digit is the number
				// pressed; -6 and -7 are the codes handleTouch sends for left and right taps.
				int digit = key - 48;
				if (digit == 0 || digit == 1 || digit == 3 || digit == 7 || digit == 9)
					GameContext.branch("\u001c" + String.valueOf(digit));
				else if (digit == 5)
					GameContext.branch("~" + digit);
				else if (key == -6)
					GameContext.branch("\u001c1");
				else if (key == -7)
					GameContext.branch("\u001c0");
				else if (dir == 1 || dir == 6 || dir == 2 || dir == 5) {

					if (player == null)
						player = findObjectById(walkTargetId);
					// A new step is only issued when the player has reached its last target (pos
					// equals dest) and walkMode is 0.
					if (player != null && player.active && walkMode == 0
							&& (player.posX == player.destX)
							&& (player.posY == player.destY)) {
						player.interactAction(dir, this, true, GameContext.paused, false);
						pendingAction = GameContext.frameCounter;
					}
				}
				key = -1000;
			} else if (GameContext.session.messages.size() == 0)
				GameContext.messageQueue.addElement("<pmg>\u4f60\u73b0\u5728\u8fd8\u4e0d\u80fd\u8d70\u52a8");
		}

		// On a later frame than the step, the player is updated once more and pendingAction is
		// cleared.
		if (!GameContext.paused && (pendingAction) > 0
				&& GameContext.frameCounter > (pendingAction)) {
			pendingAction = -1;
			if (player != null)
				player.update(this);
			key = -1000;
		}

		// pendingAction is only still positive here if the block above left it, that is while
		// paused or on the step's own frame. Then, once two frames have passed and the player sits
		// on a whole cell (even half-cell position), the step is repeated in its current
		// direction.
		if (pendingAction > 0 && walkMode == 0) {
			if (GameContext.controlsLocked) {
				pendingAction = -1;
				return key;
			}
			if (GameContext.frameCounter > pendingAction + 1) {
				if (player == null)
					player = findObjectById(walkTargetId);
				if (player != null && (player.posX % 2 == 0) && (player.posY % 2 == 0))
					player.interactAction(player.destDir, this, true, false, false);
			}
		}

		return key;
	}

	/**
	 * Taps become cells via (x + scrollX - offsetX) / 16, so x 100 with scrollX 32 and offsetX 0
	 * is column 8. Checks run in this order: blocking, soft keys, hotspots, NPCs, walking; without
	 * a player only blocking and the soft keys act. Always returns null.
	 */
	public final int[] handleTouch(int[] point) {
		if (point != null) {
			int tx = (point[0] + scrollX - offsetX) / 16, ty = (point[1]
					+ scrollY - offsetY) / 16;

			if (GameContext.isBlockedBy(this))
				return null;

			if (GameContext.isLeftTap(point)) {
				handleKey(-6);
				return null;
			}
			if (GameContext.isRightTap(point)) {
				handleKey(-7);
				return null;
			}
			if (player == null)
				return null;
			// Player position in whole cells; posX and posY count half-cells.
			int playerGridX = player.posX / 2, playerGridY = player.posY / 2;
			if (checkHotspotTouch(point))
				return null;

			if (checkNpcTouch(point))
				return null;

			if (ty < 0 || ty >= walkGrid.length)
				return null;
			if (tx < 0 || tx >= walkGrid[ty].length)
				return null;
			// A blocked target gets a notice and no path.
			if (walkGrid[ty][tx] == 0) {
				GameContext.messageQueue.addElement("<pmg>\u6b64\u533a\u57df\u4e0d\u80fd\u901a\u8fc7");
				return null;
			}
			// A failed search returns null and keeps the old path.
			Vector path = pathFinder.findPath(playerGridY, playerGridX, ty, tx);
			if (path != null) {
				pathSteps.removeAllElements();
				pathSteps = path;
				// The cursor starts at the player's cell times 16, and advancePath compares the
				// waypoints against it.
				pathCursor.px = playerGridX * 16;
				pathCursor.py = playerGridY * 16;
			}

			if ((player.posY * 8 - scrollY < GameContext.screenHeight - 60)
					&& GameContext.hitTest(point, 0, viewHeight
							- GameContext.lineHeight
							- 5, GameContext.screenWidth, 30))
				return null;
		}
		return null;
	}

	/**
	 * Called at the start of every paint. Every second frame it takes the next waypoint and
	 * compares it with the cursor to choose direction 6, 1, 5 or 2; the waypoint is used up even
	 * when the player is still busy and the step is not issued.
	 */
	private void advancePath() {
		int dir = -1000;
		if (pathSteps.size() > 1)
			pathing = true;
		else
			pathing = false;
		if (GameContext.frameCounter % 2 == 0 && pathSteps.size() > 0) {
			Waypoint step = (Waypoint) pathSteps.elementAt(0);
			if (pathCursor.py < step.py)
				dir = 6;
			else if (pathCursor.py > step.py)
				dir = 1;
			else if (pathCursor.px < step.px)
				dir = 5;
			else if (pathCursor.px > step.px)
				dir = 2;
			pathCursor.px = step.px;
			pathCursor.py = step.py;
			pathSteps.removeElementAt(0);
		}

		if (dir != -1000) {
			if (player == null)
				player = findObjectById(walkTargetId);
			if (player.active && walkMode == 0
					&& (player.posX == player.destX)
					&& (player.posY == player.destY)) {
				player.interactAction(dir, this, true, true, false);
			}
		}
	}

	/**
	 * Tests the hotspots in order against their 16x16 screen squares. The first hit only fires if
	 * the player is within two cells on both axes, showMessage is set and the parameter is not a
	 * multiple of 10; for example 1203 fires "t l 1203", while 1200 returns false so the touch
	 * falls through to NPCs and walking.
	 */
	private boolean checkHotspotTouch(int[] point) {
		for (int i = 0; i < hotspots.length / 4; i++) {
			if (GameContext.hitTest(point, hotspots[i * 4] * 16 + offsetX
					- scrollX, hotspots[i * 4 + 1] * 16 + offsetY - scrollY, 16,
					16)) {
				if (Math.abs(player.posX / 2
						- hotspots[i * 4]) < 3 && Math.abs(player.posY / 2
								- hotspots[i * 4 + 1]) < 3 && GameContext.showMessage) {
					short param = (short) ((hotspots[i * 4 + 2] & 0xff) + ((hotspots[i * 4 + 3] & 0xff) << 8));
					if ((param % 10) != 0) {
						GameContext.controlsLocked = true;
						GameContext.branch(new String("t l " + param));
						return true;
					}
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * Searches from the end of the list; after paintScene's sort those are the actors lowest on
	 * screen, drawn in front. The hit box is 16x32 and starts one cell above the actor's cell;
	 * only kinds from 1000 up within three cells of the player count.
	 */
	private boolean checkNpcTouch(int[] point) {
		for (int i = mapObjects.size() - 1; i >= 0; --i) {
			Actor e = (Actor) mapObjects.elementAt(i);
			if (GameContext.hitTest(point, e.cellX * 16 + offsetX - scrollX,
					e.cellY * 16 + offsetY - scrollY - 16, 16, 32)
					&& e.kind >= 1000
					&& Math.abs(player.posX / 2 - e.cellX) < 4 && Math
							.abs(player.posY / 2 - e.cellY) < 4) {
				// Text from interact is queued as a message; with no text the actor's kind is
				// branched and controls lock for 60 pause ticks.
				String str = e.interact();
				GameContext.pendingDialog = null;
				pendingAction = -1;
				if (str != null) {
					if (GameContext.session.messages.size() == 0)
						GameContext.messageQueue.addElement(str);
				} else {
					GameContext.controlsLocked = true;
					GameContext.branch(new String("o 1 " + e.kind));
					GameContext.pauseTicks = 60;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Draws one frame in layers: cached background, animated cells, overlays, actors sorted by Y,
	 * the top tile layer, names, icons, story banner, hotspot text, wait bar, speech bubbles and
	 * finally the HUD. Each later layer covers the earlier ones.
	 */
	public final void paintScene(Graphics screenUnused) {

		advancePath();

		screenUnused.setColor(0x000000);
		screenUnused.fillRect(0, 0, GameContext.screenWidth, GameContext.screenHeight);
		// One extra cell on every side catches tiles that are only partly visible: scrollX 40 with
		// a 240 px view gives columns 1 to 18.
		int extrascSrcX = scrollX / 16 - 1;
		int extrascMaxX = (scrollX + viewWidth) / 16 + 1;
		int extrascY = scrollY / 16 - 1;
		int extrascMaxY = (scrollY + viewHeight) / 16 + 1;
		this.drawBackgroundTiles(screenUnused, extrascSrcX, extrascMaxX,
				extrascY, extrascMaxY);

		this.drawOverlayCells(screenUnused);

		if (overlays != null)
			this.drawOverlays(screenUnused);
		// Ascending posY, so actors further down are drawn later and cover those behind them.
		sortByY(mapObjects);
		for (int i = 0; i < mapObjects.size(); i++) {
			Actor EsmuObj = (Actor) mapObjects.elementAt(i);

			// posX and posY count half-cells of 8 pixels.
			int imagePointX = EsmuObj.posX * 8 - scrollX;
			int imagePointY = EsmuObj.posY * 8 - scrollY;

			// Actors up to hitWidth pixels off the left edge are still drawn, so wide sprites do
			// not vanish early.
			if (imagePointX >= -EsmuObj.hitWidth && imagePointX <= viewWidth
					&& imagePointY >= 0 && imagePointY <= viewHeight)
				drawMapObject(screenUnused, EsmuObj, imagePointX + offsetX
						+ 8, imagePointY + offsetY - 3);
		}

		this.drawTopTiles(screenUnused, extrascSrcX, extrascMaxX, extrascY,
				extrascMaxY);

		for (int i = 0; i < mapObjects.size(); i++) {
			Actor EsmuObj = (Actor) mapObjects.elementAt(i);

			int imagePointX = EsmuObj.posX * 8 - scrollX;
			int imagePointY = EsmuObj.posY * 8 - scrollY;

			if (imagePointX >= -EsmuObj.hitWidth && imagePointX <= viewWidth
					&& imagePointY >= 0 && imagePointY <= viewHeight)
				if (EsmuObj.active)
					if (EsmuObj.nameTag != null)
						drawObjectName(screenUnused, EsmuObj, imagePointX
								+ offsetX, imagePointY + offsetY);
		}

		for (int i = 0; i < mapObjects.size(); i++) {
			Actor e = (Actor) mapObjects.elementAt(i);

			int imagePointX = e.posX * 8 - scrollX;
			int imagePointY = e.posY * 8 - scrollY;

			if (imagePointX >= -e.hitWidth && imagePointX <= viewWidth
					&& imagePointY >= 0 && imagePointY <= viewHeight) {
				int imagePointY0 = imagePointY
						+ (-e.labelOffset - GameContext.lineHeight + 30);

				if (e.iconId != -1) {
					Sprite d = Actor.getSprite(e.iconId);
					if (d != null) {
						// An animIdle of 127 makes the icon follow the actor's current animState.
						byte direction = e.animIdle == 127 ? e.animState
								: e.animIdle;
						int iconX = imagePointX + e.spriteOffsetX + offsetX + 5;
						if (GameContext.menuStyle == 2)
							d.draw(screenUnused, e.colors, iconX, imagePointY0
									+ 10 + offsetY, direction, GameContext.frameCounter);
						else
							d.draw(screenUnused, e.colors, iconX, imagePointY0
									+ 16 - GameContext.lineHeight + offsetY, direction, GameContext.frameCounter);
					}
				}
			}

		}

		if (animParams != null) {
			moveOverlay(animParams, false);
		}

		if (showBanner && storyQueue != null)
			if (GameContext.frameCounter / 3 % 2 == 0) {
				screenUnused.setClip(GameContext.screenWidth / 2 - 20, 5, 41, 20);
				screenUnused.drawImage(dialogHead, GameContext.screenWidth / 2 - 20, 5, 0x14);
			}
		if (bannerName != null) {
			GameContext.drawPanel(screenUnused, bannerName, 0, 0,
					GameContext.screenWidth, GameContext.screenHeight);
			screenUnused.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
		}

		// Text is only looked up while the player stands on a whole cell; between cells the
		// previous text stays.
		if (player != null)
			if ((player.posX % 2 == 0) && (player.posY % 2 == 0)) {
				pendingDialogText = getHotspotText(player.posX,
						player.posY);
				if (pendingDialogText == null)
					overlayDelay = 0;
			}

		if (pendingDialogText != null) {
			int imgWidth = GameContext.font
					.stringWidth(pendingDialogText);
			// The text scrolls left by one pixel per frame and wraps every imgWidth frames: at
			// width 300, after 310 frames x is 15 - 10 = 5.
			if (imgWidth > GameContext.screenWidth - 30) {
				// text wider than the screen scrolls as a marquee
				overlayDelay++;
				GameContext.ui.drawBox(screenUnused, 0, GameContext.screenHeight
						/ 3 - GameContext.lineHeight - 3,
						GameContext.screenWidth, GameContext.lineHeight
								+ 6);
				screenUnused.setColor(0xffffff);
				screenUnused.setClip(5, GameContext.screenHeight / 3
						- GameContext.lineHeight - 3,
						GameContext.screenWidth - 10, GameContext.lineHeight
								+ 6);
				screenUnused.drawString(pendingDialogText, 15 - overlayDelay % imgWidth,
						GameContext.screenHeight / 3, 20 | 16);
			} else {
				GameContext.ui.drawBox(screenUnused, GameContext.screenWidth / 2 - imgWidth
						/ 2 - 13, GameContext.screenHeight / 3 - GameContext.lineHeight - 3,
						imgWidth + 26, GameContext.lineHeight + 6);
				screenUnused.setColor(0xffffff);
				screenUnused.drawString(pendingDialogText, GameContext.screenWidth >> 1,
						GameContext.screenHeight / 3, 33);
			}
		}

		if (waitCountdown > 0) {
			StringBuffer temptext = new StringBuffer(waitSound);

			// "*" is replaced by the remaining seconds
			int starpos = waitSound.indexOf("*");
			if (starpos != -1) {
				temptext.deleteCharAt(starpos);
				temptext.insert(starpos, waitCountdown / 10 + 1);
			}

			GameContext.drawPanel(screenUnused, "tou7", 0, GameContext.screenHeight
					* 3 / 4 - 20, GameContext.screenWidth, 25);
			screenUnused.setColor(0x000000);
			screenUnused.drawString(temptext.toString(), GameContext.screenWidth
					/ 2 + 1, GameContext.screenHeight * 3 / 4 - 2, 33);
			screenUnused.setColor(0xffffff);
			screenUnused.drawString(temptext.toString(), GameContext.screenWidth / 2,
					GameContext.screenHeight * 3 / 4 - 3, 33);
			screenUnused.drawImage(GameContext.loadIcon("jd0"), GameContext.screenWidth / 2,
					GameContext.screenHeight * 3 / 4, 33);
			// The clip exposes the filled bar in proportion to elapsed time over 87 px: total 50
			// with 25 left gives 43 px.
			screenUnused.setClip(GameContext.screenWidth / 2 - 43, 0,
					(waitTotal - waitCountdown) * 87 / waitTotal,
					GameContext.screenHeight);
			screenUnused.drawImage(GameContext.loadIcon("jd1"), GameContext.screenWidth / 2,
					GameContext.screenHeight * 3 / 4, 33);

			// One tick per paint, so a "<r>wait 3" lasts 30 frames.
			waitCountdown--;
		} else if (pendingWaitText != null) {

			waitCountdown = -1;
			GameContext.branch(pendingWaitText);
			GameContext.controlsLocked = false;

			waitSound = null;
			pendingWaitText = null;
		}

		for (int i = 0; i < mapObjects.size(); i++) {
			Actor e = (Actor) mapObjects.elementAt(i);

			int screenY = e.posY * 8 - scrollY + offsetY - e.labelOffset;
			int screenX = e.posX * 8 - scrollX + offsetX;

			if (screenX >= -e.hitWidth && screenX <= viewWidth && screenY >= 0
					&& screenY <= viewHeight)

				if (e.bubbles != null) {

					// The bubble is centred on the actor and kept at least 5 px from the left edge
					// and 9 px from the right one.
					int x = screenX - e.bubbles[0].width / 2 + 8;
					if (x < 5)
						x = 5;

					if (x > GameContext.screenWidth - e.bubbles[0].width - 9)
						x = GameContext.screenWidth - e.bubbles[0].width - 9;

					// Lifts the bubble above the actor's icon when one is shown.
					int nameOffset = 0;
					if (e.iconId != -1) {
						if (Actor.getSprite(e.iconId) != null) {
							nameOffset += Actor.getSprite(e.iconId).height + 2;
						}
					}

					screenUnused.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);

					// Box height: one line's height, or a fixed 40 px when a second line exists.
					int imgWidth = e.bubbles[1] == null ? e.bubbles[0].height
							: 40;
					screenUnused.setColor(0xffffff);
					screenUnused.fillRoundRect(x - 4, screenY - nameOffset
							- imgWidth - 4,
							e.bubbles[0].width + 4 + 4, imgWidth + 4,
							8, 8);
					screenUnused.setColor(0x000000);
					screenUnused.drawRoundRect(x - 4, screenY - nameOffset - imgWidth
							- 4,
							e.bubbles[0].width + 4 + 4, imgWidth + 4,
							8, 8);

					int height = 0;
					for (int j = 0; j < 2 && e.bubbles[j] != null; j++) {
						e.bubbles[j].drawAt(screenUnused, 0xffffff, x,
								screenY - nameOffset - imgWidth + height,
								false);
						height += e.bubbles[j].height;
					}

					screenUnused.drawImage(GameContext.loadIcon("sa"), e.posX * 8 - scrollX + 8
							+ offsetX, screenY - nameOffset, 0x11);
				} else {
					e.bubbles = null;
				}
		}

		drawHud(screenUnused);
	}

	/**
	 * Handles the queued entries in order: byte[] go to handlePacket, Strings to handleMessage. A
	 * nonzero result removes the entry without advancing i, 0 leaves it for a later call, and any
	 * negative result is returned at once.
	 */
	public final byte processMessages(Vector echoText) {
		// A map load is pending: only cached data under the requested name, or with no name
		// requested, ends the wait.
		if (GameContext.pendingLoad) {
			if (GameContext.cachedMapName != null && GameContext.cachedMapData != null
					&& (pendingMapName == null || GameContext.cachedMapName.equals(pendingMapName))) {
				onMapLoaded(GameContext.cachedMapData);
				GameContext.clearCache();
				GameContext.pendingLoad = false;
				pendingMapName = null;
			} else {
				// -1 keeps every queued message in place until the map arrives.
				return -1;
			}
		}
		byte retVal = 0;
		int i = 0;
		Object o = null;
		while (i < echoText.size()) {
			o = echoText.elementAt(i);
			if (o.getClass().isArray())
				retVal = handlePacket((byte[]) o);
			else
				retVal = handleMessage((String) o);

			if (retVal != 0) {
				if (echoText.size() > i)
					echoText.removeElementAt(i);
				if (retVal < 0)
					return retVal;
				continue;
			}
			i++;
		}
		return 0;
	}

	private byte handleMessage(String doubleSlashPacket) {

		// While the wait bar runs, only "<r>walk" is handled; anything else returns 0 and stays
		// queued.
		if (waitCountdown > 0)
			if (!doubleSlashPacket.startsWith("<r>walk"))
				return 0;
		// The first "<a>" starts a story, switching to the alternate layout; every "<a>" is queued
		// for advanceStory.
		if (doubleSlashPacket.startsWith("<a>")) {
			if (storyQueue == null) {
				GameContext.altLayout = true;
				storyQueue = new Vector();
				dialogHead = GameContext.loadImage("dh");
				GameContext.pauseTicks = -1;
			}
			storyQueue.addElement(doubleSlashPacket);
			return 1;
		} else if (doubleSlashPacket.startsWith("<cid")) {
			// The id is everything from index 5 on; its hash is the sum of its chars, so "ab"
			// gives 97 + 98 = 195.
			GameContext.playerCid = doubleSlashPacket.substring(5);
			GameContext.playerCidHash = 0;
			for (int i = 0; i < GameContext.playerCid.length(); ++i)
				GameContext.playerCidHash += GameContext.playerCid
						.charAt(i);
			return 1;
		} else if (doubleSlashPacket.startsWith("<r>bird")) {
			return 1;
		} else if (doubleSlashPacket.startsWith("<r>tns")) {
			// Parses comma-separated "key|text" tokens from index 7, replacing the whole table;
			// "12|hello" adds 12 and "hello".
			dialogPairs = new Vector();
			Tokenizer.setSource(doubleSlashPacket, 7, ",");
			String token;
			while ((token = Tokenizer.nextToken()) != null) {
				int split = token.indexOf("|");
				dialogPairs.addElement(new Integer(Integer.parseInt(token.substring(
								0, split))));
				dialogPairs.addElement(token.substring(split + 1));
			}
			return 1;
		} else if (doubleSlashPacket.startsWith("<r>wait")) {
			// "<r>wait n,command,label": the countdown is n * 10 frames and controls lock until it
			// ends.
			Tokenizer.setSource(doubleSlashPacket, 8, ",");
			waitCountdown = Tokenizer.nextInt() * 10;
			waitTotal = waitCountdown;
			pendingWaitText = Tokenizer.nextToken();
			waitSound = Tokenizer.nextToken();

			GameContext.pauseTicks = -1;
			GameContext.controlsLocked = true;
			return 1;
		} else if (doubleSlashPacket.equals("<r>stop")) {
			walkMode = -4;
			return 1;
		} else if (doubleSlashPacket.equals("<r>noenter")) {
			GameContext.controlsLocked = false;
			GameContext.pauseTicks = -1;

			GameContext.ui.menu.switchState(0, false);
			return 1;
		} else if (doubleSlashPacket.equals("<r>cnt")) {
			GameContext.controlsLocked = false;
			GameContext.pauseTicks = -1;
			GameContext.ui.menu.active = false;
			return 1;
		} else if (doubleSlashPacket.startsWith("<r>intros")) {
			Actor.parseIntro(doubleSlashPacket);
			return 1;
		} else if (doubleSlashPacket.startsWith("<r>npc")) {
			// "<r>npc id:text"; nothing after the colon clears the actor's text.
			int i = doubleSlashPacket.indexOf(":");

			Actor e = findObjectById(Integer.parseInt
					(doubleSlashPacket.substring(7, i)));
			if (e != null)
				if (i == doubleSlashPacket.length() - 1)
					e.npcText = null;
				else
					e.npcText = doubleSlashPacket.substring(i + 1);
			return 1;
		} else if (doubleSlashPacket.startsWith("<r>auto")) {
			if (doubleSlashPacket.charAt(8) == '1')
				GameContext.autoMode = true;
			else
				GameContext.autoMode = false;
			return 1;
		} else if (doubleSlashPacket.startsWith("<r>turn")) {
			Tokenizer.setSource(doubleSlashPacket, 8, ",");
			String token;
			while ((token = Tokenizer.nextToken()) != null) {
				Actor e = findObjectById(Integer.parseInt(token));
				if (e != null)
					e.turning = true;
			}
			return 1;
		} else if (doubleSlashPacket.startsWith("<r>walk")) {
			// Sets the controlled actor, centres on it (which rebuilds the background) and allows
			// walking.
			walkTargetId = (short) Integer.parseInt(doubleSlashPacket.substring(8));

			player = findObjectById(walkTargetId);
			if (player != null)
				centerOnObject(player);
			walkMode = 0;
			return 1;
		} else if (doubleSlashPacket.startsWith("<r>follow")) {
			walkTargetId = (short) Integer.parseInt(doubleSlashPacket.substring(10));

			player = findObjectById(walkTargetId);
			if (player != null)
				centerOnObject(player);
			walkMode = -3;
			return 1;
		} else if (doubleSlashPacket.startsWith("<r>monster")) {
			monsterId = Integer.parseInt(doubleSlashPacket.substring(11));
			return 1;
		} else if (doubleSlashPacket.startsWith("<r>killcycle ")) {
			// The argument is scaled by 1000 / 150, so 3 gives 20.
			killCycle = Integer.parseInt(doubleSlashPacket.substring(13)) * 1000 / 150;
			return 1;
		} else if (doubleSlashPacket.startsWith("<r>combat")) {
			// An inactive menu gets a random state from 2 to 4; an active one starts task 6 in its
			// current state.
			if (!GameContext.ui.menu.active)
				GameContext.ui.menu
						.switchState(Math
								.abs(GameContext.random.nextInt() % 3) + 2, false);
			else {
				GameContext.pauseTicks = -1;
				GameContext.ui.menu.startTask(GameContext.ui.menu.state, 6);
			}

			PetBattleScreen transitionScreen = new PetBattleScreen();
			GameContext.session.headerText = null;
			transitionScreen.playerId = (short) Integer.parseInt(
					doubleSlashPacket.substring(10));
			Graphics genesisScreen = null;
			// The battle background is frontBuffer redrawn with the view centred on the middle of
			// the map, with the top tiles added.
			if (viewWidth > 0 && viewHeight > 0)
			{
				// snapshot of the map centre as the battle background
				int lvlX = mapCols / 2 * 16;
				int lvlY = mapRows / 2 * 16;

				setViewOrigin(lvlX - viewWidth / 2, lvlY - viewHeight / 2);
				buildViewBitmap(scrollX, scrollY);
				transitionScreen.background = frontBuffer;
				genesisScreen = transitionScreen.background.getGraphics();
				drawTopTiles(genesisScreen, scrollX / 16 - 1,
						(scrollX + viewWidth) / 16 + 1, scrollY / 16 - 1,
						(scrollY + viewHeight) / 16 + 1);
			}

			GameContext.drawPanel(genesisScreen, "tou5", offsetX, offsetY, viewWidth, viewHeight);
			GameContext.transition = transitionScreen;

			// Keeps only the session messages that equal ownerName.
			for (int i = GameContext.session.messages.size() - 1; i >= 0; i--)
				if (!GameContext.session.messages.elementAt(i).equals(
						GameContext.session.ownerName))
					GameContext.session.messages.removeElementAt(i);
			// -2 stops processMessages, leaving the rest of the queue for later.
			return -2;
		} else if (doubleSlashPacket.startsWith("<r>hide")) {
			setObjectVisibility(doubleSlashPacket, (byte) 0);
			return 1;
		} else if (doubleSlashPacket.startsWith("<r>show")) {
			setObjectVisibility(doubleSlashPacket, (byte) 1);
			return 1;
		} else if (doubleSlashPacket.startsWith("<r>anim")) {
			startAnim(doubleSlashPacket);
			return 1;
		} else if (doubleSlashPacket.startsWith("<r>exp")) {
			Tokenizer.setSource(doubleSlashPacket, 7, ",");
			try {
				Integer.parseInt(Tokenizer.nextToken());
				Integer.parseInt(Tokenizer.nextToken());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			return 1;
		} else if (doubleSlashPacket.startsWith("<r>path ")) {
			// "<r>path x,y" in cell coordinates; out-of-range targets are ignored and blocked ones
			// get a notice.
			int destXPos = Integer.parseInt(doubleSlashPacket.substring(
					doubleSlashPacket.indexOf(" ") + 1,
					doubleSlashPacket.indexOf(",")));
			int destYPos = Integer.parseInt(doubleSlashPacket.substring(
					doubleSlashPacket.indexOf(",") + 1,
					doubleSlashPacket.length()));

			int playerGridX = player.posX / 2, playerGridY = player.posY / 2;
			if (walkGrid == null || destYPos < 0 || destYPos >= walkGrid.length
					|| destXPos < 0 || destXPos >= walkGrid[destYPos].length)
				return 1;
			if (walkGrid[destYPos][destXPos] == 0) {
				GameContext.messageQueue.addElement("<pmg>\u6b64\u533a\u57df\u4e0d\u80fd\u901a\u8fc7");
				return 1;
			}

			Vector path = pathFinder.findPath(playerGridY, playerGridX,
					destYPos, destXPos);
			if (path != null) {
				pathSteps.removeAllElements();

				pathSteps = path;
				pathCursor.px = playerGridX * 16;
				pathCursor.py = playerGridY * 16;
			}
			return 1;
		} else if (doubleSlashPacket.startsWith("<r>")) {
			return 1;
		}

		return 0;
	}

	/**
	 * Bytes 0-1 hold the payload length big-endian and byte 2 the type; fields start at byte 3. A
	 * packet of 0,10 needs at least 12 bytes, otherwise it is dropped. The result is 1 in every
	 * case except a map request, which returns -1.
	 */
	private byte handlePacket(byte[] d) {
		if (d.length < 3)
			return 1;
		if (d.length < d[0] * 0x100 + (d[1] & 0xff) + 2)
			return 1;
		parsePos = 3;

		if (d[2] == 1) {
			if (d[parsePos] == 0 || d.length < 7)
				return 1;
			// Byte 3 minus 128 is the length of the map name; the last two chars of the name are
			// then replaced by "sj".
			String font = new String(d, 4, (d[3] & 0xff) - 128).trim();

			if ("".equals(font))
				return 1;

			tilesDirty = true;
			dialogPairs = new Vector();

			font = font.substring(0, font.length() - 2) + "sj";

			byte[] zbuffdata = null;
			// Cached data under another name leaves zbuffdata null, so the map is requested anew.
			if (GameContext.cachedMapName != null && GameContext.cachedMapData != null) {
				if (font.equals(GameContext.cachedMapName)) {
					zbuffdata = GameContext.cachedMapData;
					GameContext.clearCache();
				}
			} else {
				zbuffdata = (byte[]) GameContext.mapLoader.loadMap(font, GameContext.frameCounter);
			}
			if (zbuffdata == null) {
				// map is not cached: request it and retry once it arrives
				pendingMapName = font;
				GameContext.branch("#map 60 " + font);
				GameContext.pendingLoad = true;
				GameContext.pauseTicks = 60;
				return -1;
			} else
				onMapLoaded(zbuffdata);
		} else if (d[2] == 4) {
			int y = 0;
			// Type 4 lists actors until fewer than 7 bytes remain: name, sprite or colour list,
			// direction, id, cell x, cell y.
			while (parsePos < d.length - 6) {
				int[] def = null;
				String npcName = readUtf8String(d, parsePos);
				y = readVarInt(d, parsePos);
				// values above 65500 announce a list of colours whose first entry is the sprite
				if (y > 65500) {
					def = new int[y - 65500];
					for (int i = 0; i < def.length; ++i)
						def[i] = (short) readVarInt(d, parsePos);
					y = def[0];
				}
				byte npcType = mapDirection(readVarInt(d, parsePos));
				// 0 is replaced by 1.
				if (npcType == 0)
					npcType = 1;

				short locXProposed = (short) readVarInt(d, parsePos);
				int locX = (int) readVarInt(d, parsePos);
				int locY = (int) readVarInt(d, parsePos);
				if (def != null)
					addMapObject(npcName, y, npcType, locXProposed, locX, locY, def);
				else
					addMapObject(npcName, y, npcType, locXProposed, locX, locY,
							null);
			}
		} else if (d[2] == 5) {
			// Type 5: one leading value is skipped, then (id, value) pairs append the value to the
			// actor's overlayText.
			readVarInt(d, parsePos);
			while (parsePos < d.length) {
				short id = (short) readVarInt(d, parsePos);
				byte l = (byte) readVarInt(d, parsePos);
				Actor e = findObjectById(id);

				if (e != null) {
					if (e.overlayText == null)
						e.overlayText = "";
					e.overlayText += l;
				}
			}
		} else if (d[2] == 6) {
			// Type 6: every value is an actor id to remove.
			while (parsePos < d.length)
				removeObjectById(readVarInt(d, parsePos));
		} else if (d[2] == 7) {
			// Type 7: id, cell x and y (-1,-1 keeps the position), two skipped values, direction;
			// the view follows when the actor is the player.
			int id = readVarInt(d, parsePos);
			byte lx = (byte) readVarInt(d, parsePos), ly = (byte) readVarInt(d, parsePos);
			readVarInt(d, parsePos);
			readVarInt(d, parsePos);
			byte val = mapDirection((byte) readVarInt(d, parsePos));
			Actor e = findObjectById(id);
			if (e != null) {
				if (lx != -1 || ly != -1)
					setObjectPosition(e, lx, ly);
				e.animState = val;
				if (e == player)
					centerOnObject(e);

			}
		} else if (d[2] == 13) {
			Actor e = findObjectById(readVarInt(d, parsePos));
			if (e != null)
				e.setName(readUtf8String(d, parsePos));
		} else if (d[2] == 15) {
			// Type 15 puts the first actor on the cell of the second and sets its animation.
			int id = readVarInt(d, parsePos);
			Actor meLocMonster = findObjectById(id);
			Actor me = findObjectById(readVarInt(d, parsePos));
			readVarInt(d, parsePos);
			readVarInt(d, parsePos);
			byte animState = (byte) readVarInt(d, parsePos);
			if (meLocMonster != null && me != null) {
				setObjectPosition(meLocMonster, me.cellX, me.cellY);
				meLocMonster.animState = animState;
			}
		} else if (d[2] == 19) {

			Actor e = findObjectById(readVarInt(d, parsePos));

			int y = readVarInt(d, parsePos);
			if (e != null && y > 65500) {
				int def[] = new int[y - 65500];
				for (int i = 0; i < def.length; ++i)
					def[i] = readVarInt(d, parsePos);
				if (e.colors == null)
					e.colors = def;
				else {
					// 0xffff keeps the current colour
					for (int i = 0; i < e.colors.length && i < def.length; i++)
						if ((def[i] & 0xffff) != 65535)
							e.colors[i] = def[i];
				}
				// The first colour entry also serves as the sprite id.
				e.spriteId = (short) e.colors[0];
			}
		} else if (d[2] == 23) {
			while (parsePos < d.length) {
				// Type 23 rewrites bytes 0-1 of listed cells; cells outside the map are skipped.
				// The walk grid and the cached background are not rebuilt here.
				byte tileX = (byte) readVarInt(d, parsePos);
				byte tileY = (byte) readVarInt(d, parsePos);
				byte quadMap = (byte) readVarInt(d, parsePos);
				byte elevMap = (byte) readVarInt(d, parsePos);
				if (!isCellInMap(tileX, tileY))
					continue;
				mapCells[(tileY * mapCols + tileX) * 4] = quadMap;
				mapCells[(tileY * mapCols + tileX) * 4 + 1] = elevMap;
			}
		} else if (d[2] == 25) {
			// Type 25 rewrites bytes 2-3 of listed cells.
			while (parsePos < d.length) {
				byte tileX = (byte) readVarInt(d, parsePos);
				byte tileY = (byte) readVarInt(d, parsePos);
				byte animMap = (byte) readVarInt(d, parsePos);
				byte miscMap = (byte) readVarInt(d, parsePos);
				if (!isCellInMap(tileX, tileY))
					continue;
				mapCells[(tileY * mapCols + tileX) * 4 + 2] = animMap;
				mapCells[(tileY * mapCols + tileX) * 4 + 3] = miscMap;
			}
		} else if (d[2] == 27) {

			// Type 27 rewrites byte 3 only.
			while (parsePos < d.length) {
				byte tileX = (byte) readVarInt(d, parsePos);
				byte tileY = (byte) readVarInt(d, parsePos);
				byte status = (byte) readVarInt(d, parsePos);
				if (!isCellInMap(tileX, tileY))
					continue;
				mapCells[(tileY * mapCols + tileX) * 4 + 3] = status;
			}
		} else if (d[2] == 29) {
			// Type 29 sets the parameter of the hotspot on the given cell, appending a new 4-byte
			// hotspot when none exists there.
			while (parsePos < d.length) {
				byte tileX = (byte) readVarInt(d, parsePos);
				byte tileY = (byte) readVarInt(d, parsePos);
				short status = (short) readVarInt(d, parsePos);

				boolean c = false;
				for (int i = 0; i < hotspots.length / 4; i++)
					if (hotspots[i * 4] == tileX && hotspots[i * 4 + 1] == tileY) {
						hotspots[i * 4 + 2] = (byte) (status & 0xff);
						hotspots[i * 4 + 3] = (byte) ((status >> 8) & 0xff);
						c = true;
						break;
					}
				if (!c) {
					byte def[] = new byte[hotspots.length + 4];
					System.arraycopy(hotspots, 0, def, 0, hotspots.length);
					def[hotspots.length] = tileX;
					def[hotspots.length + 1] = tileY;
					def[hotspots.length + 2] = (byte) (status & 0xff);
					def[hotspots.length + 3] = (byte) ((status >> 8) & 0xff);
					hotspots = def;
				}

			}

		} else if (d[2] == 31) {
			// Type 31 sets an actor's icon, idle frame and x offset, or clears the icon when the
			// packet ends after the id.
			Actor e = findObjectById(readVarInt(d, parsePos));
			if (e != null)
				if (parsePos < d.length) {
					e.iconId = (short) readVarInt(d, parsePos);
					e.animIdle = (byte) readVarInt(d, parsePos);
					e.spriteOffsetX = (byte) readVarInt(d, parsePos);
				} else
					e.iconId = -1;
		}

		return 1;
	}

	/**
	 * Advances the current action one tick and returns 0 while it or any queued command remains.
	 * When both are exhausted it branches "storyend", leaves the alternate layout, recentres on
	 * the player and returns -1.
	 */
	private byte advanceStory() {

		if (actionState != null) {

			if (actionState[0] == 1) {
				// screen shake
				actionState[1]--;
				// The previous offset is undone first so offsets never add up; nextInt() % 4 gives
				// values from -3 to 3.
				GameContext.mainGraphics.translate(-shakeX, -shakeY);
				shakeX = (GameContext.random.nextInt() % 4);
				shakeY = (GameContext.random.nextInt() % 4);

				if (actionState[1] != 0)
					GameContext.mainGraphics.translate(shakeX, shakeY);
				else {
					actionState = null;
					shakeX = 0;
					shakeY = 0;
				}

			} else if (actionState[0] == 2) {
				// camera pan
				if (actionState[1] <= 0) {
					setViewOrigin(actionState[2], actionState[3]);
					actionState = null;
				} else {
					// Each tick covers 1/remaining of the distance: from 0 to 100 with 4 ticks the
					// view goes to 25, 50, 75 and then 100.
					setViewOrigin(
							scrollX + (actionState[2] - scrollX) / actionState[1],
							scrollY + (actionState[3] - scrollY) / actionState[1]);
					actionState[1]--;
				}

			} else if (actionState[0] == 3) {
				// speech; -1 (no duration) lasts until the messages are closed
				if (actionState[1] > 0)
					actionState[1]--;
				// Only a positive duration counts down to 0; with -1 the speech ends when the
				// session's messages are all gone.
				if (actionState[1] == 0) {
					for (int i = GameContext.session.messages.size() - 1; i >= 0; i--)
						if (!GameContext.session.messages.elementAt(i).equals(
								GameContext.session.ownerName))
							GameContext.session.messages.removeElementAt(i);
					GameContext.session.busy = false;
					actionState = null;
				}
				if (GameContext.session.messages.size() == 0)
					actionState = null;

			} else if (actionState[0] == 4) {
				// wait
				actionState[1]--;
				if (actionState[1] <= 0) {
					actionState = null;
				}
			}

		}

		if (actionState != null)
			return 0;
		else if (storyQueue.size() > 0) {
			// Commands that set no action run at once in this loop, until one sets an action or
			// the queue is empty.
			do {
				String msg = (String) storyQueue.firstElement();
				actionState = parseStoryCommand(msg);
				storyQueue.removeElement(msg);
			} while (actionState == null && storyQueue.size() > 0);
			return 0;
		} else {
			showBanner = true;
			if (storyEnd == null)
				GameContext.branch("storyend");
			else {
				GameContext.branch("storyend " + storyEnd);
				storyEnd = null;
			}
			GameContext.altLayout = false;
			setViewOrigin(player.posX * 8 - viewWidth / 2, player.posY * 8 - viewHeight / 2);
		}
		return -1;
	}

	/**
	 * Commands read "<a>X args": the char at index 3 picks the command and arguments start at
	 * index 5. Returns the new action, or null when the command acts at once.
	 */
	private int[] parseStoryCommand(String z) {
		int i = 0, j = 0, k = 0, l = 0;
		char m = z.charAt(3);
		// "<a>s n text": speaks for n ticks (-1 if n is 0 or less); text starting "<pmg" goes to a
		// bubble, anything else to the header.
		if (m == 's') {
			i = z.indexOf(" ", 5);
			j = Integer.parseInt(z.substring(5, i));
			actionState = new int[2];
			actionState[0] = 3;
			actionState[1] = j > 0 ? j : -1;
			String monsterName = z.substring(i + 1);
			if (monsterName.startsWith("<pmg"))
				GameContext.session.showBubble(monsterName);
			else
				GameContext.session.setHeader(monsterName);
			GameContext.controlsLocked = false;
		} else if (m == 'k') {
			// "<a>k n": shakes for n ticks, defaulting to 4.
			actionState = new int[4];
			actionState[0] = 1;
			actionState[1] = Integer.parseInt(z.substring(5));
			if (actionState[1] < 1)
				actionState[1] = 4;
			shakeX = 0;
			shakeY = 0;
			actionState[2] = shakeX;
			GameContext.controlsLocked = true;
		} else if (m == 'f' || m == 'z') {
			i = z.indexOf(" ", 5);
			j = Integer.parseInt(z.substring(5, i));
			actionState = new int[4];
			actionState[0] = 2;
			actionState[1] = j;
			if (actionState[1] < 1)
				actionState[1] = 4;
			i = z.indexOf(" ", i + 1);
			actionState[2] = Integer.parseInt(z.substring(
					z.indexOf(" ", 5) + 1, i));
			actionState[3] = Integer.parseInt(z.substring(i + 1));
			if (m == 'z') {
				actionState[2] = actionState[2] * 16 + scrollX;
				actionState[3] = actionState[3] * 16 + scrollY;
			} else {
				actionState[2] = actionState[2] * 16 - viewWidth / 2;
				actionState[3] = actionState[3] * 16 - viewHeight / 2;
			}
			// When x changes, the y target is reset to the current scrollY, so a pan moves along
			// one axis.
			if (actionState[2] != scrollX)
				actionState[3] = scrollY;
			GameContext.controlsLocked = true;
		} else if (m == 'c') {
			// "<a>c name sprite dir id x y" adds an actor; sprite 0 copies the player's sprite.
			i = z.indexOf(" ", 5);
			String monsterName = z.substring(5, i);
			j = z.indexOf(" ", i + 1);
			k = Integer.parseInt(z.substring(i + 1, j));
			if (k == 0)
				k = player.spriteId;
			i = z.indexOf(" ", j + 1);
			int def = Integer.parseInt(z.substring(j + 1, i));
			j = z.indexOf(" ", i + 1);
			int status = Integer.parseInt(z.substring(i + 1, j));
			l = z.indexOf(" ", j + 1);
			addMapObject(monsterName, k, def, status, Integer.parseInt(z.substring(j + 1, l)),
					Integer.parseInt(z.substring(l + 1)), null);
		} else if (m == 'n')
			storyEnd = z.substring(5);
		else if (m == 'd')
			removeObjectById(Integer.parseInt(z.substring(5)));
		else if (m == 'm') {
			// "<a>m id text": the text after the last space is appended to the actor's
			// overlayText.
			i = z.lastIndexOf(' ');
			Actor e = findObjectById(Integer.parseInt(z.substring(5, i)));
			if (e != null) {
				if (e.overlayText == null)
					e.overlayText = "";
				e.overlayText += z.substring(i + 1);
			}
			GameContext.controlsLocked = true;
		} else if (m == 'a') {
			GameContext.branch("~t l " + z.substring(5));
			GameContext.controlsLocked = true;

			actionState = new int[2];
			actionState[0] = 5;
			GameContext.pauseTicks = 60;
			GameContext.ui.menu.switchState(1, false);
		} else if (m == 'w') {
			actionState = new int[2];
			actionState[0] = 4;
			actionState[1] = Integer.parseInt(z.substring(5));
			GameContext.controlsLocked = true;
		} else if (m == 'p') {
			if (player == null)
				player = findObjectById(walkTargetId);
			if (player != null) {
				if (player.overlayText == null)
					player.overlayText = "";
				player.overlayText += z.substring(5);
			}
			GameContext.controlsLocked = true;
		} else if (m == 'l')
			GameContext.controlsLocked = false;
		else if (m == 't') {
			// "<a>t c" shows panel "tou" + c; '0' removes the banner and drops three panels from
			// the image cache.
			char picT = z.charAt(5);
			if (picT == '0') {
				bannerName = null;
				GameContext.imageCache.remove("tou3");
				GameContext.imageCache.remove("tou7");
				GameContext.imageCache.remove("toua");
			} else
				bannerName = "tou" + picT;
		} else if (m == 'r') {
			GameContext.branch(z.substring(5));
		} else if (m == 'h')
			showBanner = false;

		return actionState;
	}

	/**
	 * Places the new actor on a whole cell with pos and dest equal, so it stands still.
	 */
	private void addMapObject(
			String name,
			int kind,
			int animState,
			int kindHit,
			int cellX,
			int cellY,
			int[] colors) {

		Actor e = new Actor();
		e.active = true;
		e.setName(name);
		e.spriteId = (short) kind;

		// Label height is the sprite height, or 32 until the sprite is loaded.
		if (Actor.getSprite(e.spriteId) != null)
			e.labelOffset = Actor.getSprite(e.spriteId).height;
		else
			e.labelOffset = 32;
		e.hitWidth = 32;

		if (colors != null)
			e.colors = colors;
		e.animState = (byte) animState;
		e.kind = (short) kindHit;

		e.cellX = cellX;
		e.cellY = cellY;
		e.posX = e.cellX * 2;
		e.posY = e.cellY * 2;
		e.destX = e.posX;
		e.destY = e.posY;

		// the high bits of the id select the name colour
		if (e.kind < 0 || e.kind > 0x1000) {
			e.avatarFrame = tileColor((e.kind >> 12) & 0xF);
			e.kind &= 0xfff;
		}

		mapObjects.addElement(e);
	}

	/**
	 * "<r>hide a,b" / "<r>show a,b": for each id, byte 10 of the first overlay with that id is set
	 * to 0 or 1.
	 */
	private void setObjectVisibility(String objName, byte flags) {
		Tokenizer.setSource(objName, 8, ",");
		String token;
		while ((token = Tokenizer.nextToken()) != null) {
			int num = Integer.parseInt(token);
			for (int i = 0; i < overlays.length / 12; i++) {
				if ((overlays[12 * i + 11] & 0xFF) == num) {
					overlays[12 * i + 10] = flags;
					break;
				}
			}
		}
	}

	/**
	 * "<r>anim id,jump,x,y"; all four values must be present.
	 */
	private void startAnim(String z) {
		animParams = new int[4];
		Tokenizer.setSource(z, 8, ",");
		for (int i = 0; i < animParams.length; i++) {
			animParams[i] = Integer.parseInt(Tokenizer
					.nextToken());
		}
	}

	/**
	 * Moves the overlay with id def[0] up to 8 px per axis toward (def[2], def[3]), or jumps there
	 * when def[1] or pasUpdate is set. A step is only taken while 8 or more px remain: from x 100
	 * toward 130 it goes 108, 116, 124 and stays there.
	 */
	private void moveOverlay(int[] def, boolean pasUpdate) {
		int num = -1;
		for (int i = 0; i < overlays.length / 12; i++) {
			if ((overlays[i * 12 + 11] & 0xFF) == def[0]) {
				num = i;
				break;
			}
		}
		if (num == -1)
			return;
		int base = num * 12;
		int lx = (overlays[base + 4] & 0xFF)
				+ ((overlays[base + 5] & 0xFF) << 8), ly = (overlays[base + 6] & 0xFF)
				+ ((overlays[base + 7] & 0xFF) << 8);
		// step 8 pixels towards the target unless asked to jump
		if (!(def[1] != 0 || pasUpdate)) {
			if (Math.abs(lx - def[2]) >= 8)
				lx += lx > def[2] ? -8 : 8;
			if (Math.abs(ly - def[3]) >= 8)
				ly += ly > def[3] ? -8 : 8;
		} else {
			lx = def[2];
			ly = def[3];
		}
		overlays[base + 4] = (byte) (lx & 0xFF);
		overlays[base + 5] = (byte) ((lx >> 8) & 0xFF);
		overlays[base + 6] = (byte) (ly & 0xFF);
		overlays[base + 7] = (byte) ((ly >> 8) & 0xFF);
		if (Math.abs(lx - def[2]) <= 8)
			Math.abs(ly - def[3]);
	}

	/**
	 * Redraws the whole view into frontBuffer at the given origin and clears mapLoaded so
	 * paintScene starts using it. Callers must set lastScrollX/Y to the same origin, as
	 * centerOnObject does, or the next paint treats the difference as a scroll.
	 */
	private void buildViewBitmap(int originX, int originY) {
		mapLoaded = false;
		frontGraphics = frontBuffer.getGraphics();
		frontGraphics.setFont(GameContext.font);
		frontGraphics.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
		frontGraphics.setColor(0);
		frontGraphics.fillRect(0, 0, GameContext.screenWidth, GameContext.screenHeight);
		int obX, obY;
		int minTileX = originX / 16 - 1;
		int maxTileX = (originX + viewWidth) / 16 + 1;
		int minTileY = originY / 16 - 1;
		int maxTileY = (originY + viewHeight) / 16 + 1;
		for (int z = minTileY; z < maxTileY; z++)
		{
			if (z < 0 || z >= mapRows)
				continue;
			obY = z * 16 - originY;
			for (int w = minTileX; w < maxTileX; w++) {
				if (w < 0 || w >= mapCols)
					continue;
				obX = w * 16 - originX;
				if (obX >= -16 && obX <= viewWidth && obY >= -16
						&& obY <= viewHeight) {
					if (tilesDirty)
						tilesDirty = false;
					drawTile(frontGraphics, w, z, obX + offsetX, obY
							+ offsetY);
				}
			}
		}
		if (GameContext.pauseTicks > 0)
			GameContext.pauseTicks = -1;
		// A rebuild also ends any story action in progress.
		actionState = null;
	}

	private void drawBackgroundTiles(Graphics g,
			int minTileX,
			int maxTileX,
			int minTileY,
			int maxTileY) {

		if (mapLoaded)
			return;

		// On scroll, the old frame is copied shifted by the scroll delta and only newly exposed
		// tiles are drawn; a scroll on both axes redraws the whole view. Scrolling right from 0 to
		// 8 with a 240 px view redraws from column (0 + 240) / 16 = 15.
		if (scrollX != lastScrollX || scrollY != lastScrollY) {
			// shift the previous frame and only draw the newly exposed tiles
			backBufferGraphics = backBuffer.getGraphics();
			backBufferGraphics.setFont(GameContext.font);
			backBufferGraphics = backBuffer.getGraphics();
			// The full old frame is copied first so the screen outside the view clip keeps its
			// content, then the view area is copied again, shifted.
			backBufferGraphics.drawImage(frontBuffer, 0, 0, 20);

			backBufferGraphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
			backBufferGraphics.drawImage(frontBuffer, lastScrollX - scrollX,
					lastScrollY - scrollY, 20);

			boolean bothAxes = scrollX != lastScrollX && scrollY != lastScrollY;
			if (scrollX != lastScrollX && !bothAxes)
				if (lastScrollX - scrollX > 0)
					maxTileX = lastScrollX / 16;
				else
					minTileX = (lastScrollX + viewWidth) / 16;
			lastScrollX = scrollX;
			if (scrollY != lastScrollY && !bothAxes)
				if (lastScrollY - scrollY > 0)
					maxTileY = lastScrollY / 16;
				else
					minTileY = (lastScrollY + viewHeight) / 16;
			lastScrollY = scrollY;

			int obX, obY;
			int i = 0, j = 0;
			for (i = minTileY; i <= maxTileY; i++) {
				if (i < 0 || i >= mapRows)
					continue;
				obY = i * 16 - scrollY;
				for (j = minTileX; j <= maxTileX; j++) {

					if (j < 0 || j >= mapCols)
						continue;
					obX = j * 16 - scrollX;
					if (obX > -16 && obX < viewWidth && obY > -16
							&& obY < viewHeight)
						drawTile(backBufferGraphics, j, i, obX + offsetX, obY
								+ offsetY);
				}
			}
			// The freshly drawn buffer becomes the front; the Graphics objects are swapped along
			// with the images.
			Image tmp = frontBuffer;
			frontBuffer = backBuffer;
			backBuffer = tmp;
			Graphics tmpGraphics = frontGraphics;
			frontGraphics = backBufferGraphics;
			backBufferGraphics = tmpGraphics;

		}
		// The front buffer is drawn every frame, even without a scroll; animated cells are drawn
		// over it afterwards.
		g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
		g.drawImage(frontBuffer, 0, 0, 20);
	}

	/**
	 * Tile 75 from a frame sequence is on sheet 1 as index 11, column 3 and row 1, so the sheet is
	 * drawn at (obX - 48, obY - 16) under a 16x16 clip. Large tile 530 becomes 18: strip 1, column
	 * 2, drawn at obX - 32.
	 */
	private void drawTile(Graphics g, int j, int i, int obX, int obY) {
		int z = (i * mapCols + j) * 4;
		int tmp;
		if ((tmp = (mapCells[z] & 0xF)) < 15) {
			tilesets[tmp].drawFrame(g, obX, obY, mapCells[z + 1],
					GameContext.frameCounter);
		} else {
			g.setClip(obX, obY, 16, 16);
			tmp = mapCells[z + 1] & 0xFF;
			if (tmp < 255) {
				tmp = tileFrames[tmp];
				if (tmp >= 512) {
					tmp -= 512;
					g.drawImage(largeTiles[tmp / 16], obX - 16
							* (tmp % 16), obY, 20);
				}
				else
					g.drawImage(tileImages[tmp >> 6], obX - 16
							* ((tmp & 0x3f) & 7), obY - 16 * ((tmp & 0x3f) >> 3), 20);
			}
		}
		// The overlay layer is drawn here unless bit 0x80 saves it for drawTopTiles.
		if ((mapCells[z + 3] & 0x80) == 0) {
			drawTileOverlay(g, j, i, obX, obY, GameContext.frameCounter);
		}
	}

	/**
	 * The cached background holds a single animation frame, so the collected cells are redrawn
	 * directly on screen each frame.
	 */
	private void drawOverlayCells(Graphics screenUnused) {
		int zz = blockedCells.size();
		byte pos[];
		for (int i = 0; i < zz; i++) {
			pos = (byte[]) blockedCells.elementAt(i);
			int obY = pos[1] * 16 - scrollY;
			int obX = pos[0] * 16 - scrollX;
			if (obX > -16 && obX < viewWidth && obY > -16 && obY < viewHeight)
				drawTile(screenUnused, pos[0], pos[1], obX + offsetX, obY + offsetY);
		}
	}

	/**
	 * Draws each overlay whose byte 10 is nonzero and whose box is at least partly inside the
	 * view, using the shared Image selected by byte 0.
	 */
	private void drawOverlays(Graphics screenUnused) {
		for (int i = 0; i < overlays.length / 12; i++) {
			int offset = i * 12;

			if (overlays[offset + 10] != 0)
			{

				int imagePointX = (overlays[offset + 4] & 0xff) + (int) ((overlays[offset + 5] & 0xff) << 8) - scrollX, dOnScreenY =
						(overlays[offset + 6] & 0xff) + (int) ((overlays[offset + 7] & 0xff) << 8) - scrollY;

				if (imagePointX > -(overlays[offset + 8] & 0xff) && imagePointX < viewWidth && dOnScreenY > -(overlays[offset + 9] & 0xff) && dOnScreenY < viewHeight) {
					screenUnused.setClip(imagePointX, dOnScreenY, overlays[offset + 8] & 0xff, overlays[offset + 9] & 0xff);
					Image t = (Image) overlayImages.elementAt(overlays[offset + 0]);

					screenUnused.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);

					screenUnused.drawImage(t, imagePointX + offsetX, dOnScreenY + offsetY, 20);
				}
			}
		}

	}

	/**
	 * Bounds are inclusive here, unlike buildViewBitmap.
	 */
	private void drawTopTiles(Graphics screenUnused,
			int minTileX,
			int maxTileX,
			int minTileY,
			int maxTileY) {
		for (int j = minTileY; j < maxTileY + 1; j++) {
			if (j >= 0 && j < mapRows)
				for (int i = minTileX; i < maxTileX + 1; i++) {
					if (i >= 0 && i < mapCols) {
						int obY = j * 16 - scrollY;
						int obX = i * 16 - scrollX;
						if (obX > -16 && obX < viewWidth && obY > -16
								&& obY < viewHeight) {
							int z = (j * mapCols + i) * 4;
							// 0x80 marks layers drawn above the actors
							if ((mapCells[z + 3] & 0x80) > 0) {
								drawTileOverlay(screenUnused, i, j, obX
										+ offsetX, obY + offsetY,
										GameContext.frameCounter);
							}
						}
					}
				}
		}

	}

	/**
	 * An animated frame is start + (clock / 2) % (count + 1), holding each frame for two ticks:
	 * start 10, count 3 and clock 13 give 10 + 6 % 4 = 12.
	 */
	private void drawTileOverlay(Graphics screenUnused,
			int x,
			int z,
			int obX,
			int obY,
			int globalClock) {
		int tID = 0, quadIdx = (z * mapCols + x) * 4;
		tID = mapCells[quadIdx + 2] & 0xFF;
		if (tID != 255)
		{
			screenUnused.setClip(obX, obY, 16, 16);
			if (tileFrames[tID] >= 512) {
				if (tileAnimCount[tID] > 0) {
					tID = tileFrames[tID] - 512 + globalClock / 2 % (tileAnimCount[tID] + 1);
					screenUnused.drawImage(largeTiles[tID / 16], obX - 16
							* (tID % 16), obY, 20);
				} else {
					tID = tileFrames[tID] - 512;
					screenUnused.drawImage(largeTiles[tID / 16], obX - 16
							* (tID % 16), obY, 20);
				}
			} else if (tileAnimCount[tID] > 0) {
				tID = tileFrames[tID] + globalClock / 2 % (tileAnimCount[tID] + 1);
				screenUnused.drawImage(tileImages[tID >> 6], obX - 16 * ((tID & 0x3f) & 7), obY
						- 16 * ((tID & 0x3f) >> 3), 20);
			} else {
				tID = tileFrames[tID];
				screenUnused.drawImage(tileImages[tID >> 6], obX - 16
						* ((tID & 0x3f) & 7), obY - 16 * ((tID & 0x3f) >> 3), 20);
			}
		}
	}

	private void drawMapObject(Graphics g,
			Actor m,
			int imagePointX,
			int dOnScreenY) {
		// Actors with spriteId -1 are never drawn.
		if (!m.active || m.spriteId == -1)
			return;

		// the high nibble of the cell holds its elevation
		int priority = mapCells[(m.cellX + m.cellY * mapCols) * 4] >> 4 & 0xF;
		// Elevations 12 to 15 become -3 to 0; the sprite moves down by 16 - elevation, so 4 gives
		// +12 and 13 gives +18.
		if (priority > 11)
			priority -= 15;
		dOnScreenY += (16 - priority);

		Sprite d = Actor.getSprite(m.spriteId);
		if (d != null) {
			d.draw(g, m.colors, imagePointX, dOnScreenY, m.animState, GameContext.frameCounter);
			m.labelOffset = d.height;
		} else if (GameContext.frameCounter > lastTick + 50) {
			// placeholder sprite while the real one is not loaded
			d = Actor.getSprite(20);
			d.draw(g, new int[] { 11, 201, 301, 0, 0, 0, 101 }, imagePointX, dOnScreenY, 0,
					GameContext.frameCounter);
			m.labelOffset = d.height;
		}
	}

	/**
	 * Uses the same elevation rule but based on 12, then lifts the label above the sprite and one
	 * text line. Style 0 labels the player and gives NPCs (kind 1000 and up) an avatar only; style
	 * 1 labels every non-NPC.
	 */
	private void drawObjectName(Graphics screenUnused, Actor m, int imagePointX, int dOnScreenY) {

		if (mapCells == null) {
			return;
		}

		int quadIdx = (m.cellX + m.cellY * mapCols) * 4;
		int priority = (mapCells[quadIdx] >> 4) & 0xF;
		if (priority > 11) {
			priority -= 15;
		}

		dOnScreenY += (12 - priority);
		dOnScreenY = dOnScreenY - m.labelOffset - GameContext.lineHeight + 5;
		if (GameContext.menuStyle == 0) {
			if (m == player) {
				if (m.avatar != null) {
					// The avatar is drawn twice: frame 0 one pixel right and down, then
					// avatarFrame on top.
					GameContext.drawIconAt(screenUnused, imagePointX + 9,
							dOnScreenY + 1, m.avatar, 0, 0x11);
					GameContext.drawIconAt(screenUnused, imagePointX + 8,
							dOnScreenY, m.avatar, m.avatarFrame, 0x11);
				}

				if (m.nameTag.image != null)
					m.nameTag.drawAt(screenUnused, 0xffffff, imagePointX + 8
							- m.nameTag.width / 2, dOnScreenY
							- GameContext.lineHeight,
							false);
			} else if (m.kind >= 1000) {
				if (m.avatar != null) {
					GameContext.drawIconAt(screenUnused, imagePointX + 9,
							dOnScreenY + 1, m.avatar, 0, 0x11);
					GameContext.drawIconAt(screenUnused, imagePointX + 8,
							dOnScreenY, m.avatar, m.avatarFrame, 0x11);
				}
			}
		} else if (GameContext.menuStyle == 1) {
			if (m.kind < 1000) {
				if (m.avatar != null) {
					GameContext.drawIconAt(screenUnused, imagePointX + 9,
							dOnScreenY + 1, m.avatar, 0, 0x11);
					GameContext.drawIconAt(screenUnused, imagePointX + 8,
							dOnScreenY, m.avatar, m.avatarFrame, 0x11);
				}

				if (m.nameTag.image != null)
					m.nameTag.drawAt(screenUnused, 0xffffff, imagePointX + 8
							- m.nameTag.width / 2, dOnScreenY
							- GameContext.lineHeight,
							false);
			} else {
				if (m.avatar != null) {
					GameContext.drawIconAt(screenUnused, imagePointX + 9,
							dOnScreenY + 1, m.avatar, 0, 0x11);
					GameContext.drawIconAt(screenUnused, imagePointX + 8,
							dOnScreenY, m.avatar, m.avatarFrame, 0x11);
				}
			}
		}
	}

	private void onMapLoaded(byte[] zBuff) {
		loadMapData(zBuff);
		// A stop (-4) survives map changes; any other mode returns to walking.
		if (walkMode != -4)
			walkMode = 0;
		pendingAction = -1;
		GameContext.session.pendingText = null;
		monsterId = 0;
		GameContext.controlsLocked = false;
		// Menu state 0 if the menu is active in state 1, otherwise 5.
		GameContext.ui.menu.switchState(
				GameContext.ui.menu.state == 1 &&
						GameContext.ui.menu.active ? 0 : 5, false);
	}

	/**
	 * Moves one half-cell per call toward dest, on x before y, and refuses to leave the map. A
	 * left step sets animation 2, a right step 4, and a vertical step keeps 4 if facing 3 or 4,
	 * else sets 2. Every path returns 2.
	 */
	private byte stepMonster(Actor m) {

		if (m.destX < m.posX) {
			if (m.posX <= 0)
				return 2;
			m.posX--;
			m.cellX = m.posX / 2;

		} else if (m.destX > m.posX) {
			if (m.posX < (mapCols - 1) * 2) {
				m.posX++;
				m.cellX = m.posX / 2;
				m.animState = 4;
			}
			return 2;

		} else if (m.destY < m.posY) {
			if (m.posY <= 0)
				return 2;
			m.posY--;
			m.cellY = m.posY / 2;

			if (m.animState == 3 || m.animState == 4)
				m.animState = 4;
			else
				m.animState = 2;
			return 2;

		} else if (m.destY > m.posY) {
			if (m.posY >= (mapRows - 1) * 2)
				return 2;
			m.posY++;
			m.cellY = m.posY / 2;

			if (m.animState == 3 || m.animState == 4)
				m.animState = 4;
			else
				m.animState = 2;

			return 2;
		} else {
			return 2;
		}

		m.animState = 2;
		return 2;

	}

	/**
	 * Snaps pos and dest to the cell so no movement stays pending; existing overlay text is
	 * emptied.
	 */
	private static byte setObjectPosition(Actor m, int i, int v) {

		m.cellX = i;
		m.cellY = v;
		m.posX = m.cellX * 2;
		m.posY = m.cellY * 2;
		m.destX = m.posX;
		m.destY = m.posY;

		if (m.overlayText != null)
			m.overlayText = "";

		return 1;
	}

	/**
	 * Removes the first actor with this kind, while findObjectById returns the last; with
	 * duplicate ids the two can pick different actors.
	 */
	private void removeObjectById(int id) {

		for (int i = 0; i < mapObjects.size(); i++) {
			Actor e = (Actor) mapObjects.elementAt(i);
			if (e.kind == id) {
				mapObjects.removeElementAt(i);
				break;
			}
		}

	}

	/**
	 * Map 40 columns wide with a 240 px view: scrollX stays between 0 and 640 - 240 = 400; a map
	 * narrower than the screen keeps the origin at 0.
	 */
	private void setViewOrigin(int x, int y) {
		scrollX = x;
		scrollY = y;
		if (scrollX < 0)
			scrollX = 0;
		else if (scrollX > mapCols * 16 - viewWidth)
			scrollX = mapCols * 16 - viewWidth;
		if (scrollY < 0)
			scrollY = 0;
		else if (scrollY > mapRows * 16 - viewHeight)
			scrollY = mapRows * 16 - viewHeight;
	}

	private void centerOnObject(Actor m) {
		setViewOrigin(m.cellX * 16 - viewWidth / 2, m.cellY * 16 - viewHeight / 2);

		// Resetting lastScroll right after the rebuild stops the next paint from shifting the new
		// bitmap.
		buildViewBitmap(scrollX, scrollY);
		lastScrollX = scrollX;
		lastScrollY = scrollY;
	}

	/**
	 * Searches from the end, so the most recently added actor with this id wins.
	 */
	private Actor findObjectById(int id) {
		Actor e = null;
		int e1 = mapObjects.size();
		for (int i = e1 - 1; i >= 0; i--) {
			e = (Actor) (mapObjects.elementAt(i));
			if (e.kind == id)
				return e;

		}
		return null;

	}

	/**
	 * Takes half-cell coordinates. Positions with an odd coordinate are ignored unless either
	 * coordinate is 2 or less: (10, 7) does nothing, (10, 8) tests cell (5, 4). A hit then acts
	 * like a touch on the NPC.
	 */
	public final boolean touchObjectAt(int mouseX, int mouseY) {
		if (pathing)
			return false;
		if (!(mouseX % 2 == 1 || mouseY % 2 == 1) || mouseX <= 2 || mouseY <= 2)
			for (int i = 0; i < mapObjects.size(); i++) {
				Actor e = (Actor) mapObjects.elementAt(i);
				if (e.cellX == mouseX / 2 && e.cellY == mouseY / 2
						&& e.kind >= 1000) {
					String str = e.interact();
					GameContext.pendingDialog = null;
					pendingAction = -1;
					if (str != null) {
						if (GameContext.session.messages.size() == 0)
							GameContext.messageQueue.addElement(str);
					} else {
						GameContext.controlsLocked = true;
						GameContext.branch(new String("o 1 " + e.kind));
						GameContext.pauseTicks = 60;
					}
					return true;
				}
			}
		return false;
	}

	/**
	 * Returns the parameter of the hotspot on the given cell when it fits the button: 1001-4999
	 * any button, 5000-5999 button 1, 6000-7999 button 6, 8000-11999 button 2, 12000-19999 button
	 * 5; otherwise 0. For example 6500 with button 6 returns 6500.
	 */
	public final int getHotspotValue(int mouseX, int mouseY, int button) {

		if (!(mouseX % 2 == 1 || mouseY % 2 == 1) || mouseX <= 2 || mouseY <= 2) {
			int mouseTileX = mouseX / 2;
			int mouseTileY = mouseY / 2;
			for (int i = 0; i < hotspots.length / 4; i++) {
				if (hotspots[i * 4] == mouseTileX && hotspots[i * 4 + 1] == mouseTileY) {
					short param = (short) ((hotspots[i * 4 + 2] & 0xff) + ((hotspots[i * 4 + 3] & 0xff) << 8));
					if (param > 1000 && param < 5000)
						return param;
					else if (param >= 5000 && param < 20000) {
						// the range selects the direction the hotspot reacts to
						if (button == 5 && param >= 12000)
							return param;
						else if (button == 2 && param >= 8000 && param < 12000)
							return param;
						else if (button == 6 && param >= 6000 && param < 8000)
							return param;
						else if (button == 1 && param >= 5000 && param < 6000)
							return param;
					}
				}
			}
			return 0;
		}
		return 0;
	}

	/**
	 * Hotspot parameter / 100 is the dialogPairs key: 1203 looks up 12; no hotspot or no key gives
	 * null.
	 */
	private String getHotspotText(int mouseX, int mouseY) {

		int destXPos, destYPos;
		if (!(mouseX % 2 == 1 || mouseY % 2 == 1) || mouseX <= 2 || mouseY <= 2) {
			destXPos = mouseX / 2;
			destYPos = mouseY / 2;
		} else
			return null;

		if (hotspots == null)
			return null;

		for (int i = 0; i < hotspots.length / 4; i++) {
			if (hotspots[i * 4] == destXPos && hotspots[i * 4 + 1] == destYPos) {
				Integer par = new Integer((hotspots[i * 4 + 2] & 0xff) + ((hotspots[i * 4 + 3] & 0xff) << 8));
				for (int l = 0; l < dialogPairs.size(); l += 2)
					if (dialogPairs.elementAt(l).equals(new Integer(par.intValue() / 100)))
						return (String) dialogPairs.elementAt(l + 1);
				return null;
			}
		}
		return null;
	}

	/**
	 * Also checks the cell's last byte against the array length.
	 */
	private boolean isCellInMap(int x, int y) {
		return mapCells != null && x >= 0 && y >= 0 && x < mapCols && y < mapRows
				&& (y * mapCols + x) * 4 + 3 < mapCells.length;
	}

	// 127 introduces a little-endian 16-bit value, smaller bytes are the value itself
	private int readVarInt(byte[] in, int base) {
		// Bytes 127, 0x34, 0x12 read as 0x1234 = 4660 and move the cursor 3 bytes; a byte 5 reads
		// as 5. Bytes 128-255 return -1 without moving the cursor.
		if (in[base] == (byte) 127) {
			parsePos = base + 3;
			return ((in[base + 1] & 0xFF) + ((in[base + 2] & 0xFF) << 8));
		}

		if (in[base] < (byte) 127)
		{
			parsePos = base + 1;
			return in[base];
		}

		return -1;
	}

	/**
	 * The first byte is 128 + l and l - 1 string bytes follow it; the cursor ends at pos + l + 1,
	 * one byte past them. 0x85 copies 4 bytes and continues at pos + 6. On any exception it
	 * returns "" with the cursor unmoved.
	 */
	private String readUtf8String(byte[] byteArray, int pos) {
		try {
			int l = (byteArray[pos] & 0xFF) - 128;
			byte[] len = new byte[l - 1];
			System.arraycopy(byteArray, pos + 1, len, 0, l - 1);
			parsePos = pos + l + 1;
			return new String(len, "UTF-8");
		} catch (Exception e) {
		}
		return "";
	}

	private static int tileColor(int r) {

		int[] color = { 0xffffff, 0xffff00, 0x00ffff, 0x00ff00, 0xff00ff,
				0xc0c0c0, 0xff0000, 0x0000ff };
		// Takes values 0-15 from addMapObject; 10 gives index 2.
		r %= 8;
		return color[r];
	}

	/**
	 * Selection sort by ascending posY, done in place; actors with equal posY may swap order.
	 */
	private static void sortByY(Vector objects) {
		int size = objects.size();
		for (int i = 0; i < size - 1; i++) {
			int minIndex = i;
			Actor min = (Actor) objects.elementAt(i);
			for (int j = i + 1; j < size; j++) {
				Actor other = (Actor) objects.elementAt(j);
				if (min.posY > other.posY) {
					min = other;
					minIndex = j;
				}
			}
			if (i != minIndex) {
				Actor current = (Actor) objects.elementAt(i);
				objects.setElementAt(min, i);
				objects.setElementAt(current, minIndex);
			}
		}
	}

	/**
	 * 0, 2 and 6 become 3, 4 becomes 1, anything else passes unchanged.
	 */
	private static byte mapDirection(int dir) {
		switch (dir) {
			case 0:
			case 2:
			case 6:
				return 3;
			case 4:
				return 1;
			default:
				return (byte) dir;
		}
	}

	private void drawHud(Graphics g) {
		g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
		if (GameContext.session.headerText != null) {
			int textWidth = GameContext.font.stringWidth(GameContext.session.headerText);
			GameContext.drawPanel(g, "tou7", GameContext.screenWidth - textWidth - 6, 0, textWidth + 6,
					GameContext.lineHeight);
			// Header text is right-aligned in a panel at the top right, drawn twice one pixel
			// apart in black and white.
			g.drawImage(titleImage, GameContext.screenWidth - 11 - textWidth, GameContext.lineHeight - 6, 0);
			g.setColor(0x000000);
			g.drawString(GameContext.session.headerText, GameContext.screenWidth - 1, 1, 24);
			g.setColor(0xffffff);
			g.drawString(GameContext.session.headerText, GameContext.screenWidth - 2, 0, 24);
		}
		String prefix = "";
		// Zero-pads both fields: 9 hours and 5 minutes give "09:05".
		if (GameContext.hours < 10)
			prefix = "0";
		String time = prefix + GameContext.hours + ":";
		if (GameContext.minutes < 10)
			time = time + "0";
		String clock = time + GameContext.minutes;
		GameContext.ui.drawNumber(g, GameContext.screenWidth - 37, GameContext.lineHeight + 5, clock, 0, -1);
		if (GameContext.session.autoPlay) {
			g.setFont(GameContext.font);
			g.drawString("\u6302\u673a", GameContext.screenWidth - 36, 2 * GameContext.lineHeight + 5, 20);
		}
		// Eight-frame cycle alternating two icons every four frames.
		if (GameContext.session.mailbox.unreadCount > 0) {
			// blinking mail icon
			if (GameContext.frameCounter % 8 > 3)
				GameContext.ui.drawIcon(g, GameContext.screenWidth - 27, GameContext.lineHeight + 10, 23);
			else
				GameContext.ui.drawIcon(g, GameContext.screenWidth - 27, GameContext.lineHeight + 10, 42);
		}
		boolean hasMessageBox = false;
		for (int i = 0; i < GameContext.session.messages.size(); i++) {
			if (GameContext.session.messages.elementAt(i) instanceof MessageBox) {
				hasMessageBox = true;
				break;
			}
		}
		if (GameContext.session.partyNames != null) {
			// Row 0 is {sprite, colour, level, hp, mp, exp}, row 1 {sprite, level, hp, mp}, and
			// rows from 2 on are drawn as member panels 35 px apart starting at y 50.
			int[][] stats = GameContext.session.partyStats;
			g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
			if (GameContext.session.partyNames[0].length() > 0)
				drawLeaderPanel(g, 0, 0, stats[0][0], stats[0][1], "" + stats[0][2], stats[0][3], stats[0][4]);
			if (GameContext.session.partyNames.length > 1 && GameContext.session.partyNames[1] != null)
				drawLeaderPanel(g, 80, 0, stats[1][0], -1, "" + stats[1][1], stats[1][2], stats[1][3]);
			int y = 0;
			for (int i = 2; i < stats.length; i++) {
				drawMemberPanel(g, 0, 50 + y, stats[i][0], stats[i][1], "" + stats[i][2], stats[i][3],
						stats[i][4]);
				y += 35;
			}
			// A message box hides the experience bar, and a party hides the soft keys as well.
			if (hasMessageBox)
				return;
			int exp = stats[0][5];
			// exp -1 hides the bar; so does a player within 60 px of the bottom.
			if (exp != -1 && player != null && player.posY * 8 - scrollY < GameContext.screenHeight - 60) {
				int menuX = (GameContext.screenWidth - shortMenuImage.getWidth()) / 2;
				int menuY = GameContext.screenHeight - shortMenuImage.getHeight();
				g.drawImage(shortMenuImage, menuX, menuY, 20);
				// experience bar layout depends on the menu image size
				if (shortMenuImage.getWidth() == 320) {
					int bar = exp * 210 / 100;
					g.setClip(menuX + 63, menuY + 2, bar, 3);
					g.drawImage(GameContext.loadImage("expbar"), menuX + 63, menuY + 2, 20);
					for (int i = 0; i < bar; i++) {
						g.setColor(12087308);
						g.drawLine(63 + i * 21, GameContext.screenHeight - 33, 63 + i * 21,
								GameContext.screenHeight - 33 + 6);
					}
				} else if (shortMenuImage.getWidth() == 176) {
					int bar = exp * 86 / 100;
					g.setClip(menuX + 45, menuY + 4, bar, 3);
					g.drawImage(GameContext.loadImage("expbar"), menuX + 45, menuY + 4, 20);
					for (int i = 0; i < bar; i++) {
						g.setColor(12087308);
						g.drawLine(45 + i * 9, GameContext.screenHeight - 28, 45 + i * 9,
								GameContext.screenHeight - 28 + 6);
					}
				} else if (shortMenuImage.getWidth() == 208) {
					int bar = exp * 110 / 100;
					g.setClip(menuX + 52, menuY + 3, bar, 3);
					g.drawImage(GameContext.loadImage("expbar"), menuX + 52, menuY + 3, 20);
					for (int i = 0; i < bar; i++) {
						g.setColor(12087308);
						g.drawLine(53 + i * 11, GameContext.screenHeight - 29, 53 + i * 11,
								GameContext.screenHeight - 29 + 6);
					}
				} else {
					int bar = exp * 130 / 100;
					g.setClip(menuX + 59, menuY + 3, bar, 3);
					g.drawImage(GameContext.loadImage("expbar"), menuX + 59, menuY + 3, 20);
					for (int i = 0; i < bar; i++) {
						g.setColor(12087308);
						g.drawLine(59 + i * 13, GameContext.screenHeight - 30, 59 + i * 13,
								GameContext.screenHeight - 30 + 6);
					}
				}
			}
		}
		if (!hasMessageBox && GameContext.session != null && GameContext.session.partyStats == null)
			GameContext.ui.drawSoftKeys(g, "\u83dc\u5355", "\u7cfb\u7edf", false);
	}

	/**
	 * Level is padded to three digits, "7" becoming "007". hp and mp are percentages: black boxes
	 * cover the empty right part of each bar, so hp 60 covers (40 * 29) / 100 = 11 px ending at x
	 * + 63.
	 */
	private void drawLeaderPanel(Graphics g, int x, int y, int spriteId, int spriteColor, String level,
			int hp, int mp) {
		while (level.length() < 3)
			level = "0" + level;
		g.drawImage(button1Image, x, y, 0);
		Sprite sprite = Actor.getSprite(spriteId);
		if (sprite != null) {
			if (spriteColor != -1) {
				dialogArgs[0] = spriteId;
				dialogArgs[1] = spriteColor;
				sprite.draw(g, dialogArgs, x + 20, y + 35, 0, 0);
			} else {
				sprite.draw(g, null, x + 20, y + 35, 0, 0);
			}
		}
		drawDigits(g, x + 30, y + 35, level);
		g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
		g.setColor(0);
		// cover the missing part of the bars
		int hpGap = (100 - hp) * 29 / 100;
		g.fillRect(x + 63 - hpGap, y + 20, hpGap, 3);
		int mpGap = (100 - mp) * 26 / 100;
		g.fillRect(x + 60 - mpGap, y + 28, mpGap, 3);
	}

	private void drawMemberPanel(Graphics g, int x, int y, int spriteId, int spriteColor, String level,
			int hp, int mp) {
		while (level.length() < 3)
			level = "0" + level;
		g.drawImage(button2Image, x, y, 0);
		Sprite sprite = Actor.getSprite(spriteId);
		if (sprite != null) {
			if (spriteColor != -1) {
				dialogArgs[0] = spriteId;
				dialogArgs[1] = spriteColor;
				sprite.draw(g, dialogArgs, x + 12, y + 27, 0, 0);
			} else {
				sprite.draw(g, null, x + 12, y + 27, 0, 0);
			}
		}
		drawDigits(g, x + 26, y + 4, level);
		g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
		g.setColor(0);
		int hpGap = (100 - hp) * 26 / 100;
		g.fillRect(x + 53 - hpGap, y + 14, hpGap, 2);
		int mpGap = (100 - mp) * 22 / 100;
		g.fillRect(x + 49 - mpGap, y + 21, mpGap, 2);
	}

	/**
	 * Each character must be a digit: '7' shifts the sheet 28 px left under a 4x5 clip, and glyphs
	 * advance 5 px.
	 */
	private void drawDigits(Graphics g, int x, int y, String digits) {
		for (int i = 0; i < digits.length(); i++) {
			g.setClip(x, y, 4, 5);
			g.drawImage(digitSheet, x - 4 * (digits.charAt(i) - 48), y, 0);
			x += 5;
		}
	}

	/**
	 * Repeats the assignments of the static initializer.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("OO000OO");
		waitCountdown = -1;
		pathing = false;
	}

	/**
	 * Resets the shared statics; waitCountdown 0 hides the wait bar just as -1 does, and
	 * startOffset 0 makes the next constructor seed killCycle again.
	 */
	public static void staticSuperCleaningRoutine() {
		startOffset = 0;
		killCycle = 0;
		backBuffer = null;
		frontBuffer = null;
		mapLoaded = false;
		tileImages = null;
		player = null;
		waitCountdown = 0;
		waitTotal = 0;
		pathing = false;
	}
}
