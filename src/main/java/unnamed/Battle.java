/*
 * Runs the tile-map field view. It builds map state from a packed byte layout, keeps the list of
 * on-map objects, applies binary packets and tagged text commands, turns key presses and taps into
 * walking or interaction, plays queued story scripts and paints each frame. processQueue hands
 * byte[] entries to processPacket and strings to processCommand, and these rewrite tileCells,
 * obstacles, animTable and the objects Vector. updateWorld then advances objects, story and key
 * input, and handleKey paints the frame from that state. tileCells, passable and obstacles stay
 * null until applyMapData has run loadMap, so drawing and tap handling rely on a map having
 * arrived first. The view shares two static screen-sized images, the focus object and many Game2
 * globals with the rest of the program.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * Coordinates: a tile is 16 pixels, and object posX/posY count 8-pixel half-tiles, so tileX is
 * posX / 2. Camera and overlay positions are map pixels, and a screen x is map x - cameraX +
 * mapOffsetX.
 */
public final class Battle implements Screen {
    /**
     * Movement mode. 0 lets the player walk by key or path, a follow command sets -3 and a stop
     * command sets -4. applyMapData resets it to 0 unless it is -4. Key walking and path walking
     * both require 0.
     */
    public byte moveState;

    /**
     * Map size in tiles, read from bytes 18 and 19 of the map data; a cell's bytes start at (row *
     * mapCols + col) * 4 in tileCells.
     */
    public byte mapCols;
    public byte mapRows;
    /**
     * Top-left of the view in map pixels, kept inside the map by setCamera.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Screen offset that centres a map narrower or shorter than the screen; 0 when the map fills
     * that axis.
     */
    public int mapOffsetX;
    public int mapOffsetY;
    /**
     * Visible map area in pixels: the map size capped at the screen size.
     */
    public int viewWidth;
    public int viewHeight;
    /**
     * Set by the monster command and zeroed when a map is applied.
     */
    public int monsterCount;
    /**
     * Four bytes per cell in row-major order. Byte 0's low nibble picks a TileGroup (15 means a
     * plain frame) and its high nibble raises sprites standing there. Byte 1 is the TileGroup
     * frame or a tileFrames index (255 for none). Byte 2 is an overlay-frame index (255 for none).
     * Byte 3 has a walkable low nibble and bit 0x80, which moves the overlay above the sprites.
     */
    public byte[] tileCells;
    /**
     * passable[row][col] is 1 where the low nibble of cell byte 3 is nonzero and 0 otherwise. It
     * is built only in loadMap and handed to PathFinder4, so later cell-edit packets leave it
     * unchanged.
     */
    private int[][] passable;
    /**
     * Twelve bytes per overlay. Byte 0 is, after loading, an imageCache index; bytes 4-5 hold x
     * and 6-7 hold y in map pixels, little-endian. Byte 8 is the width, 9 the height, 10 the
     * visible flag, and 11 the id that show, hide and anim commands look up.
     */
    public byte[] animTable;
    /**
     * Four bytes per entry: column, row and a little-endian 16-bit code. The code drives tap
     * triggers (hitBlocker), encounters (findEncounter) and bubble texts (getBubbleText), and
     * packet 29 edits or appends entries.
     */
    public byte[] obstacles;
    /**
     * Alternating (Integer offset, Image) pairs, so overlays that share image bytes in the map
     * decode them once; null when the map has no overlays.
     */
    public Vector imageCache;
    /**
     * Set when a map-change packet arrives and cleared by renderMapBuffer as soon as it draws a
     * tile.
     */
    public boolean needsTileRedraw = true;
    /**
     * Tile groups indexed by the low nibble of cell byte 0 (0 to 14).
     */
    public TileGroup[] tiles;
    /**
     * ButtonFactory entries on the map. sortByY reorders this Vector by posY every frame, so index
     * order is draw order rather than arrival order.
     */
    public Vector objects;
    /**
     * {col, row} byte pairs for cells whose look changes by frame. drawHotspots repaints them
     * every frame over the cached ground image, which is otherwise redrawn only when the camera
     * moves.
     */
    public Vector hotspots;
    /**
     * The object the player controls, looked up by playerId and shared statically; several paths
     * fill it with findObject when it is null.
     */
    public static ButtonFactory focusObject;
    /**
     * Frame of the last directional key press, or -1. updateWorld uses it to repeat a walk or
     * refresh the focus object, and taps on objects clear it.
     */
    public volatile int nextActionTick;
    /**
     * Read cursor into the packet being parsed. readVarInt and readString both advance it, so
     * their calls must follow the packet's field order.
     */
    public int readPos;
    /**
     * Text shown in a frame for the obstacle under the player, refreshed whenever the player
     * stands on a whole tile.
     */
    public String bubbleText;
    /**
     * Alternating (Integer key, String text) entries from the tns command, emptied by a map-change
     * packet. getBubbleText looks up an obstacle code divided by 100 here.
     */
    public Vector npcTexts;
    /**
     * Frame at which the current map was loaded; drawObjectSprite shows its fallback sprite for
     * objects without one only 50 frames later.
     */
    public int lastMoveTick;
    /**
     * Id of the player-controlled object, set by the walk and follow commands.
     */
    public short playerId;
    /**
     * Built from passable by each loadMap. findPath takes start row, start column, goal row and
     * goal column.
     */
    private PathFinder4 pathFinder;
    /**
     * Remaining path nodes; onMapReceived consumes one every other frame.
     */
    private Vector pathSteps;
    /**
     * Last consumed path position, in the same units as the path nodes (tile * 16), used to work
     * out each step's direction.
     */
    private PathNode pathCursor;
    /**
     * True while more than one path step remains; checkTrigger returns false while it is set.
     */
    public static boolean multiStepPath;
    /**
     * Running story step. Element 0 is the mode (1 shake, 2 camera pan, 3 text, 4 wait, 5 after an
     * 'a' line), element 1 its remaining count, and elements 2 and 3 a pan target. Null when no
     * step runs.
     */
    public int[] scriptState;
    /**
     * {overlay id, mode, target x, target y} from the anim command; handleKey applies it every
     * frame through moveObject.
     */
    public int[] overlayMotion;
    /**
     * Optional argument appended to the storyend command when the story queue runs dry; an 'n'
     * story line sets it.
     */
    public String storyEndText;
    /**
     * Pending story lines ("<a>..." strings). While it is non-null, updateWorld discards keys and
     * stops the camera following the player.
     */
    public Vector storyQueue;
    /**
     * Name of a full-screen panel drawn over the map: "tou" plus the digit from a 't' story line.
     * Null hides it.
     */
    public String overlayName;
    /**
     * Blinking story marker image, loaded when a story starts.
     */
    public Image storyImage;
    /**
     * Set to -killCycle by a constructor that finds it still 0.
     */
    public static int timerBase;
    /**
     * 200 from the constructor, or the killcycle command's value * 1000 / 150.
     */
    public static int killCycle;
    /**
     * Scratch image that drawGroundLayer shifts the ground into before swapping it with mapBuffer.
     */
    public static Image backBuffer;
    /**
     * Screen-sized image holding the ground for the camera at bufCameraX/bufCameraY; the combat
     * command also hands it to BattleMenu as its background.
     */
    public static Image mapBuffer;
    public Graphics bufferGraphics;
    public Graphics mapGraphics;
    /**
     * Camera position that mapBuffer's contents were drawn for. centerOn syncs it after a full
     * render so the next frame does not scroll.
     */
    public int bufCameraX;
    public int bufCameraY;
    /**
     * When false the blinking story marker is hidden. An 'h' story line clears it and the end of a
     * story sets it again.
     */
    public boolean showStory = true;
    /**
     * While true drawGroundLayer draws nothing; only renderMapBuffer clears it.
     */
    public static boolean needRedraw;
    /**
     * Pixel scroll of an overlong bubble text, reset when no bubble applies.
     */
    public int bubbleScroll;
    /**
     * Per frame entry: a value k > 0 makes drawTileAnim cycle through k + 1 consecutive frames.
     */
    public byte[] tileAttrs;
    /**
     * Per frame entry: a number below 512 addresses one of eight 64-frame sheets in tileImages,
     * and 512 and above addresses a 16-frame strip in bigTiles.
     */
    public short[] tileFrames;
    /**
     * Strips of 16 tile frames, loaded only when some frame number reaches 512; null otherwise.
     */
    public Image[] bigTiles;
    /**
     * Eight shared tile sheets of 8 by 8 tiles of 16 pixels, loaded once by loadDigitImages.
     */
    public static Image[] tileImages;
    public Image titleImage;
    public Image buttonImage;
    public Image shortButtonImage;
    public Image digitsImage;
    public Image shortMenuImage;
    /**
     * Remaining frames of a wait bar (the wait command's value * 10). -1 or 0 means no bar. While
     * it is above 0, processCommand holds back every string except walk.
     */
    public static int waitTicks;
    public String waitText;
    /**
     * Starting value of waitTicks, used for the progress fraction.
     */
    public static int waitTotal;
    /**
     * Command sent, with input unlocked, once waitTicks runs out.
     */
    public String waitPendingCmd;
    /**
     * Reused parts array for party icons: [0] sprite id, [1] part, the rest left 0.
     */
    public int[] iconArgs;
    /**
     * Current screen-shake translation on Game2.screenGraphics, undone before each new one is
     * applied.
     */
    public int shakeX;
    public int shakeY;
    static {
        // Reports the class load to MultiME under its tag; staticClinitSuperClone repeats this
        // call.
        MultiME.classLoaded ( "hw" );
    }
    static {
        // -1 means no wait bar is running.
        waitTicks = -1;
        multiStepPath = false;
    }
    /**
     * Fixes the screen at 240 by 320 and loads the HUD images. It creates the two shared screen
     * buffers only if they are missing, so later instances reuse them.
     */
    public Battle() {
        this.npcTexts = new Vector();
        this.pathSteps = new Vector();
        this.pathCursor = new PathNode();
        this.iconArgs = new int[7];
        final int[] array = {16751913, 16767744, 16345600};
        Game2.screenWidth = 240;
        Game2.screenHeight = 320;
        objects = new Vector();
        hotspots = new Vector();
        // The kill cycle and timer base are seeded only while timerBase is still 0, which is the
        // case at first construction or after staticSuperCleaningRoutine.
        if (Battle.timerBase == 0) {
            Battle.killCycle = 200;
            Battle.timerBase = -Battle.killCycle;
        }
        titleImage = Game2.loadImage("title");
        buttonImage = Game2.loadImage("b2");
        shortButtonImage = Game2.loadImage("b1");
        Game2.loadImage("chat");
        digitsImage = Game2.loadImage("snum");
        shortMenuImage = Game2.loadImage("shortmenu");
        if (Battle.mapBuffer == null) {
            Battle.mapBuffer = Image.createImage(Game2.screenWidth, Game2.screenHeight);
        }
        if (Battle.backBuffer == null) {
            Battle.backBuffer = Image.createImage(Game2.screenWidth, Game2.screenHeight);
        }
        // Keeps the ground blank until renderMapBuffer has drawn a full frame.
        Battle.needRedraw = true;
    }
    /**
     * Loads /d/0.dat to /d/7.dat once into tileImages. Each is passed through Game2.decode, keyed
     * with the low byte of its length, before an image is made.
     */
    private static void loadDigitImages() {
        if (Battle.tileImages == null) {
            Battle.tileImages = new Image[8];
            for (int i = 0; i < 8; ++i) {
                final byte[] data = Game2.readResource("/d/" + i + ".dat");
                Game2.decode(data, (byte)(data.length & 0xFF));
                Battle.tileImages[i] = Image.createImage(data, 0, data.length);
            }
        }
    }
    /**
     * Parses a map blob. The header holds counts and little-endian offsets of a tile-group table
     * (bytes 2, 4-5), a frame table (6, 8-9), an overlay table (10, 12-13) and an obstacle table
     * (14, 16-17), then the size (18, 19), with cells from byte 20. Objects, hotspots and overlays
     * are reset, then the derived tables, walk grid, path finder and view geometry are rebuilt.
     */
    private void loadMap(final byte[] array) {
        // Starts the 50-frame grace period before drawObjectSprite shows fallback sprites.
        this.lastMoveTick = Game2.frameCount;
        loadDigitImages();
        // The low nibble of byte 2 is the group count, so at most 15 groups fit, matching the cell
        // value 15 that means no group.
        int n = array[2] & 0xF;
        int n2 = array[4] & 0xFF;
        int n3 = n2 + ((array[5] & 0xFF) << 8);
        this.objects.removeAllElements();
        this.hotspots.removeAllElements();
        this.animTable = new byte[0];
        this.imageCache = null;
        this.tiles = new TileGroup[n];
        for (int i = 0; i < n; ++i) {
            // Each group entry is four bytes: a little-endian offset, then a little-endian length
            // or resource number.
            final int n4 = array[n3 + i * 4] & 0xFF;
            final int n5 = n4 + ((array[n3 + i * 4 + 1] & 0xFF) << 8);
            final int n6 = array[n3 + i * 4 + 2] & 0xFF;
            final int n7 = n6 + ((array[n3 + i * 4 + 3] & 0xFF) << 8);
            // an offset of 0 means the tile group lives in a separate resource
            if (n5 == 0) {
                final byte[] data = Game2.readResource("/d/" + n7 + ".tij");
                // The resource's first two bytes are skipped.
                this.tiles[i] = new TileGroup(data, 2, data.length - 2);
            }
            else {
                this.tiles[i] = new TileGroup(array, n5, n7);
            }
        }
        n2 = (array[6] & 0xFF);
        n3 = (array[8] & 0xFF) + ((array[9] & 0xFF) << 8);
        this.tileAttrs = new byte[n2];
        this.tileFrames = new short[n2];
        short n8 = 0;
        // Frame entries are three bytes: the attribute, then a little-endian frame number. n8
        // tracks the largest frame so bigTiles can be sized.
        for (int j = 0; j < n2; ++j) {
            this.tileAttrs[j] = array[n3 + j * 3];
            this.tileFrames[j] = (short)(array[n3 + j * 3 + 1] & 0xFF);
            this.tileFrames[j] += (array[n3 + j * 3 + 2] & 0xFF) << 8;
            if (this.tileFrames[j] > n8) {
                n8 = this.tileFrames[j];
            }
        }
        if (n8 >= 512) {
            // Strips needed, rounded up: a largest frame of 540 gives 29 frames past 512, so 1
            // full strip plus 1 partial makes 2.
            final int n10 = (n8 - 512 + 1) / 16 + (((n8 - 512 + 1) % 16 == 0) ? 0 : 1);
            this.bigTiles = new Image[n10];
            // The strip table follows the frame table directly, four bytes per strip: offset and
            // length.
            final int n11 = n3 + n2 * 3;
            for (int k = 0; k < n10; ++k) {
                final int n12 = array[n11 + k * 4] & 0xFF;
                final int n13 = n12 + ((array[n11 + k * 4 + 1] & 0xFF) << 8);
                final int n14 = array[n11 + k * 4 + 2] & 0xFF;
                final int n15 = n14 + ((array[n11 + k * 4 + 3] & 0xFF) << 8);
                this.bigTiles[k] = Image.createImage(array, n13, n15);
            }
        }
        else {
            this.bigTiles = null;
        }
        if ((n2 = (array[10] & 0xFF)) > 0) {
            this.imageCache = new Vector();
            n3 = array[12] & 0xFF;
            final int n16 = n3 + ((array[13] & 0xFF) << 8);
            // Overlay entries are copied whole, so later commands can edit position and visibility
            // in place.
            this.animTable = new byte[n2 * 12];
            System.arraycopy(array, n16, this.animTable, 0, this.animTable.length);
            for (int l = 0; l < n2; ++l) {
                final int n17 = array[n16 + l * 12] & 0xFF;
                final int n18 = n17 + ((array[n16 + l * 12 + 1] & 0xFF) << 8);
                final int n19 = array[n16 + l * 12 + 2] & 0xFF;
                final int n20 = n19 + ((array[n16 + l * 12 + 3] & 0xFF) << 8);
                boolean b = false;
                // the cache holds pairs of (offset, image)
                for (int n21 = 0; n21 < this.imageCache.size(); n21 += 2) {
                    if (n18 == ((Integer)this.imageCache.elementAt(n21)).intValue()) {
                        // Byte 0 becomes the image's cache index. n21 is the Integer slot, so n21
                        // + 1 is its image, and a new image sits at size() - 1.
                        this.animTable[l * 12] = (byte)(n21 + 1);
                        b = true;
                        break;
                    }
                }
                if (!b) {
                    this.imageCache.addElement(new Integer(n18));
                    this.imageCache.addElement(Image.createImage(array, n18, n20));
                    this.animTable[l * 12] = (byte)(this.imageCache.size() - 1);
                }
            }
        }
        n2 = (array[14] & 0xFF);
        n3 = (array[16] & 0xFF) + ((array[17] & 0xFF) << 8);
        // Obstacle entries are copied raw, four bytes each.
        this.obstacles = new byte[n2 * 4];
        System.arraycopy(array, n3, this.obstacles, 0, this.obstacles.length);
        this.mapCols = array[18];
        this.mapRows = array[19];
        // Cells start right after the 20-byte header.
        this.tileCells = new byte[this.mapCols * this.mapRows * 4];
        System.arraycopy(array, 20, this.tileCells, 0, this.tileCells.length);
        this.passable = new int[this.mapRows][this.mapCols];
        for (int n22 = 0; n22 < this.mapRows; ++n22) {
            for (int n23 = 0; n23 < this.mapCols; ++n23) {
                n3 = (n22 * this.mapCols + n23) * 4;
                n3 = (this.tileCells[n3 + 3] & 0xF);
                // A nonzero low nibble in byte 3 makes the cell walkable (1).
                this.passable[n22][n23] = ((n3 > 0) ? 1 : 0);
            }
        }
        this.pathFinder = new PathFinder4(this.passable, this.mapCols, this.mapRows);
        // Collects cells that change by frame: a tile group with more than one frame, or a frame
        // entry with tileAttrs > 0 in byte 1 (cells without a group) or in byte 2. For the
        // frame-entry cases bit 0x80 of byte 3 must be clear, since drawTopLayer already redraws
        // those cells every frame.
        for (int n24 = 0; n24 < this.mapRows; ++n24) {
            for (int n25 = 0; n25 < this.mapCols; ++n25) {
                n3 = (n24 * this.mapCols + n25) * 4;
                if ((n2 = (this.tileCells[n3] & 0xF)) < 15) {
                    if (this.tiles[n2].frameCount > 1) {
                        final byte[] array2 = {(byte)n25, (byte)n24};
                        this.hotspots.addElement(array2);
                        continue;
                    }
                }
                else if ((n2 = (this.tileCells[(n24 * this.mapCols + n25) * 4 + 1] & 0xFF)) < 255 && (this.tileCells[n3 + 3] & 0x80) == 0x0 && this.tileAttrs[n2] > 0) {
                    final byte[] array3 = {(byte)n25, (byte)n24};
                    this.hotspots.addElement(array3);
                    continue;
                }
                if ((n2 = (this.tileCells[(n24 * this.mapCols + n25) * 4 + 2] & 0xFF)) < 255 && (this.tileCells[n3 + 3] & 0x80) == 0x0 && this.tileAttrs[n2] > 0) {
                    final byte[] array4 = {(byte)n25, (byte)n24};
                    this.hotspots.addElement(array4);
                }
            }
        }
        // A 10-column map gives viewWidth 160 and mapOffsetX (240 - 160) / 2 = 40; a map wider
        // than the screen gets the full width and offset 0.
        this.viewWidth = ((16 * this.mapCols > Game2.screenWidth) ? Game2.screenWidth : (16 * this.mapCols));
        this.viewHeight = ((16 * this.mapRows > Game2.screenHeight) ? Game2.screenHeight : (16 * this.mapRows));
        this.mapOffsetY = ((16 * this.mapRows < Game2.screenHeight) ? ((Game2.screenHeight - 16 * this.mapRows) / 2) : 0);
        this.mapOffsetX = ((16 * this.mapCols < Game2.screenWidth) ? ((Game2.screenWidth - 16 * this.mapCols) / 2) : 0);
        Game2.screenGraphics.setFont(Game2.font);
        Game2.screenGraphics.setClip(0, 0, Game2.screenWidth, Game2.screenHeight);
    }
    /**
     * Advances the world by one call and consumes a key: runs the story, moves objects, keeps the
     * camera on the player, maps keys to commands or walking, and repeats a held walk. Returns
     * -1000 once the key has been used, otherwise the key unchanged.
     */
    public final int updateWorld(int keyCode) {
        if (this.storyQueue != null) {
            if (this.runStoryStep() < 0) {
                this.storyQueue = null;
                this.storyImage = null;
            }
            // While a story runs the key is discarded; -1000 is the no-key value used throughout.
            keyCode = -1000;
        }
        for (int i = 0; i < this.objects.size(); ++i) {
            final ButtonFactory buttonFactory = (ButtonFactory)this.objects.elementAt(i);
            // Outside a story only ids below 1000 are updated. Inside one, ids 800 to 849 are left
            // out and the rest are updated. Skipped objects can only turn at random.
            if (!Game2.inStory && buttonFactory.id < 1000 || Game2.inStory && (buttonFactory.id >= 850 || buttonFactory.id < 800)) {
                if (buttonFactory.update(this) == 2) {
                    // An update result of 2 moves the object one half-tile toward its target.
                    this.stepMonster(buttonFactory);
                }
                // The camera follows the player unless a story is steering it.
                if (buttonFactory.id == this.playerId && this.storyQueue == null) {
                    this.setCamera(buttonFactory.posX * 8 - this.viewWidth / 2, buttonFactory.posY * 8 - this.viewHeight / 2);
                }
            }
            else if (buttonFactory.randomTurn && Game2.frameCount % 40 == 0) {
                // On frames divisible by 40 a random-turning object faces 0, 2, 4 or 6.
                buttonFactory.direction = (byte)(Math.abs(Game2.random.nextInt() % 4) * 2);
            }
        }
        if (keyCode != -1000) {
            final int direction = Game2.keyToDirection(keyCode);
            if (!Game2.inputLocked) {
                // keyCode minus '0' gives the number key pressed; other keys give values outside 0
                // to 9.
                final int digit = keyCode - 48;
                // Keys 0, 1, 3, 7 and 9 are sent as a command carrying the digit, and 5 sends its
                // own command. -6 and -7 are the soft keys, which handleTouch maps taps to.
                // Directions 1, 6, 2 and 5 start a walk.
                if (digit != 0 && digit != 1 && digit != 3 && digit != 7 && digit != 9) {
                    if (digit == 5) {
                        Game2.sendCommand("~" + digit);
                    }
                    else if (keyCode == -6) {
                        Game2.sendCommand("\u001c1");
                    }
                    else if (keyCode == -7) {
                        Game2.sendCommand("\u001c0");
                    }
                    else if (direction == 1 || direction == 6 || direction == 2 || direction == 5) {
                        if (Battle.focusObject == null) {
                            Battle.focusObject = this.findObject(this.playerId);
                        }
                        // A walk starts only when the player is visible, movement is allowed
                        // (moveState 0) and the last step has finished (position equals target).
                        if (Battle.focusObject != null && Battle.focusObject.visible && this.moveState == 0 && Battle.focusObject.posX == Battle.focusObject.targetX && Battle.focusObject.posY == Battle.focusObject.targetY) {
                            Battle.focusObject.walk(direction, this, true, Game2.continuousWalk, false);
                            // Records the press frame for the repeat logic below.
                            this.nextActionTick = Game2.frameCount;
                        }
                    }
                }
                else {
                    Game2.sendCommand("\u001c" + String.valueOf(digit));
                }
                keyCode = -1000;
            }
            else if (Game2.windowManager.windows.size() == 0) {
                Game2.messages.addElement("<pmg>" + "你现在还不能走动");
            }
        }
        // Without continuous walking, the marker is dropped on the first later frame and the focus
        // object gets one extra update. The repeat below therefore only runs in continuous mode.
        if (!Game2.continuousWalk && this.nextActionTick > 0 && Game2.frameCount > this.nextActionTick) {
            this.nextActionTick = -1;
            if (Battle.focusObject != null) {
                Battle.focusObject.update(this);
            }
            keyCode = -1000;
        }
        // Held-walk repeat. Locked input cancels it. Otherwise, two frames after the press the
        // player keeps its last direction, but only on a whole-tile position, so steps stay
        // tile-aligned.
        if (this.nextActionTick > 0 && this.moveState == 0) {
            if (Game2.inputLocked) {
                this.nextActionTick = -1;
                return keyCode;
            }
            if (Game2.frameCount > this.nextActionTick + 1) {
                if (Battle.focusObject == null) {
                    Battle.focusObject = this.findObject(this.playerId);
                }
                if (Battle.focusObject != null && Battle.focusObject.posX % 2 == 0 && Battle.focusObject.posY % 2 == 0) {
                    Battle.focusObject.walk(Battle.focusObject.lastDirection, this, true, false, false);
                }
            }
        }
        return keyCode;
    }
    /**
     * Handles a tap at screen point {x, y}. Overlay and soft-key areas, obstacles and objects are
     * tried first; then a reachable walkable tile becomes the new path. Every branch returns null.
     */
    public final int[] handleTouch(final int[] array) {
        final int[] array2 = null;
        if (array != null) {
            // Converts the screen point to a map tile: a tap at x 50 with cameraX 100 and
            // mapOffsetX 40 gives (50 + 100 - 40) / 16 = 6.
            final int n3 = (array[0] + this.cameraX - this.mapOffsetX) / 16;
            final int n4 = (array[1] + this.cameraY - this.mapOffsetY) / 16;
            if (Game2.handleOverlayTouch(this)) {
                return null;
            }
            if (Game2.hitLeftSoftKey(array)) {
                this.updateWorld(-6);
                return null;
            }
            if (Game2.hitRightSoftKey(array)) {
                this.updateWorld(-7);
                return null;
            }
            // no player yet: only the soft keys act
            if (Battle.focusObject == null) {
                return null;
            }
            // The player's tile, from its half-tile position.
            final int n = Battle.focusObject.posX / 2;
            final int n2 = Battle.focusObject.posY / 2;
            if (this.hitBlocker(array)) {
                return null;
            }
            if (this.hitObject(array)) {
                return null;
            }
            // Taps outside the map are ignored.
            if (n4 < 0 || n4 >= this.passable.length) {
                return null;
            }
            if (n3 < 0 || n3 >= this.passable[n4].length) {
                return null;
            }
            if (this.passable[n4][n3] == 0) {
                Game2.messages.addElement("<pmg>" + "此区域不能通过");
                return null;
            }
            // A null result keeps any earlier path.
            final Vector path = this.pathFinder.findPath(n2, n, n4, n3);
            if (path != null) {
                this.pathSteps.removeAllElements();
                this.pathSteps = path;
                // Starts the cursor on the player's tile so the first node yields a direction.
                this.pathCursor.x = n * 16;
                this.pathCursor.y = n2 * 16;
            }
            if (Battle.focusObject.posY * 8 - this.cameraY < Game2.screenHeight - 60 && Game2.hitRect(array, 0, this.viewHeight - Game2.fontHeight - 5, Game2.screenWidth, 30)) {
                return null;
            }
        }
        return array2;
    }
    /**
     * Called at the start of each painted frame to walk the stored path. Every other frame it
     * takes the next node, derives a direction from the cursor and starts a walk when the player
     * is free.
     */
    private void onMapReceived() {
        int n = -1000;
        // Records whether more than one step remains, which checkTrigger reads.
        if (this.pathSteps.size() > 1) {
            Battle.multiStepPath = true;
        }
        else {
            Battle.multiStepPath = false;
        }
        if (Game2.frameCount % 2 == 0 && this.pathSteps.size() > 0) {
            final PathNode pathNode = (PathNode)this.pathSteps.elementAt(0);
            // Vertical movement is checked before horizontal: down gives 6, up 1, right 5, left 2.
            // A node equal to the cursor gives no step.
            if (this.pathCursor.y < pathNode.y) {
                n = 6;
            }
            else if (this.pathCursor.y > pathNode.y) {
                n = 1;
            }
            else if (this.pathCursor.x < pathNode.x) {
                n = 5;
            }
            else if (this.pathCursor.x > pathNode.x) {
                n = 2;
            }
            else {
                n = -1000;
            }
            // The node is consumed even if the walk below cannot start, so a blocked step is
            // dropped.
            this.pathCursor.x = pathNode.x;
            this.pathCursor.y = pathNode.y;
            this.pathSteps.removeElementAt(0);
        }
        if (n != -1000) {
            if (Battle.focusObject == null) {
                Battle.focusObject = this.findObject(this.playerId);
            }
            if (Battle.focusObject.visible && this.moveState == 0 && Battle.focusObject.posX == Battle.focusObject.targetX && Battle.focusObject.posY == Battle.focusObject.targetY) {
                Battle.focusObject.walk(n, this, true, true, false);
            }
        }
    }
    /**
     * Checks a tap against obstacle tiles. For the first obstacle hit, it sends the trigger when
     * the player is within 2 tiles on both axes, triggers are enabled and the code is not a
     * multiple of 10. Returns true only when a trigger was sent.
     */
    private boolean hitBlocker(final int[] array) {
        for (int i = 0; i < this.obstacles.length / 4; ++i) {
            if (Game2.hitRect(array, this.obstacles[i * 4] * 16 + this.mapOffsetX - this.cameraX, this.obstacles[i * 4 + 1] * 16 + this.mapOffsetY - this.cameraY, 16, 16)) {
                if (Math.abs(Battle.focusObject.posX / 2 - this.obstacles[i * 4]) < 3 && Math.abs(Battle.focusObject.posY / 2 - this.obstacles[i * 4 + 1]) < 3 && Game2.triggersEnabled) {
                    final short n = (short)((this.obstacles[i * 4 + 2] & 0xFF) + ((this.obstacles[i * 4 + 3] & 0xFF) << 8));
                    // A code such as 1230 does nothing here, while 1234 locks input and is sent as
                    // "t l 1234".
                    if (n % 10 != 0) {
                        Game2.inputLocked = true;
                        Game2.sendCommand("t l " + n);
                        return true;
                    }
                }
                // Only the first obstacle under the tap is considered; false lets handleTouch go
                // on to objects and pathing.
                return false;
            }
        }
        return false;
    }
    /**
     * Checks a tap against objects from the end of the list. The first hit object with id 1000 or
     * more within 3 tiles of the player is used. Its interact() text is queued if no window is
     * open; when interact() returns null, input is locked and "o 1 <id>" is sent with a 60-frame
     * wait timer.
     */
    private boolean hitObject(final int[] array) {
        for (int i = this.objects.size() - 1; i >= 0; --i) {
            final ButtonFactory buttonFactory = (ButtonFactory)this.objects.elementAt(i);
            // The hit box is one tile wide and two tall, reaching one tile above the object's
            // tile.
            if (Game2.hitRect(array, buttonFactory.tileX * 16 + this.mapOffsetX - this.cameraX, buttonFactory.tileY * 16 + this.mapOffsetY - this.cameraY - 16, 16, 32) && buttonFactory.id >= 1000 && Math.abs(Battle.focusObject.posX / 2 - buttonFactory.tileX) < 4 && Math.abs(Battle.focusObject.posY / 2 - buttonFactory.tileY) < 4) {
                final String message = buttonFactory.interact();
                Game2.touchTarget = null;
                this.nextActionTick = -1;
                if (message != null) {
                    if (Game2.windowManager.windows.size() == 0) {
                        Game2.messages.addElement(message);
                    }
                }
                else {
                    Game2.inputLocked = true;
                    Game2.sendCommand("o 1 " + buttonFactory.id);
                    Game2.waitTimer = 60;
                }
                return true;
            }
        }
        return false;
    }
    /**
     * Paints one frame in layers: path step, clear, cached ground, animated cells, overlays,
     * sprites sorted by posY, top-layer tiles, names, effects, story marker, overlay panel, tile
     * bubble, wait bar, speech bubbles and HUD. Each later layer covers the earlier ones.
     */
    public final void handleKey(final Graphics graphics) {
        this.onMapReceived();
        graphics.setColor(0);
        graphics.fillRect(0, 0, Game2.screenWidth, Game2.screenHeight);
        // Tile range to draw, one tile beyond the view on each side so partly visible tiles are
        // covered.
        final int n = this.cameraX / 16 - 1;
        final int n2 = (this.cameraX + this.viewWidth) / 16 + 1;
        final int n3 = this.cameraY / 16 - 1;
        final int n4 = (this.cameraY + this.viewHeight) / 16 + 1;
        this.drawGroundLayer(graphics, n, n2, n3, n4);
        this.drawHotspots(graphics);
        if (this.animTable != null) {
            this.drawOverlays(graphics);
        }
        // Sorting by posY draws lower objects later, so they appear in front.
        sortByY(this.objects);
        for (int i = 0; i < this.objects.size(); ++i) {
            final ButtonFactory buttonFactory = (ButtonFactory)this.objects.elementAt(i);
            final int n5 = buttonFactory.posX * 8 - this.cameraX;
            final int n6 = buttonFactory.posY * 8 - this.cameraY;
            // An object is skipped when it lies more than its width left of the view, right of it,
            // above its top or below its bottom.
            if (n5 >= -buttonFactory.width && n5 <= this.viewWidth && n6 >= 0 && n6 <= this.viewHeight) {
                // The sprite is drawn 8 pixels right and 3 up from its half-tile position.
                this.drawObjectSprite(graphics, buttonFactory, n5 + this.mapOffsetX + 8, n6 + this.mapOffsetY - 3);
            }
        }
        this.drawTopLayer(graphics, n, n2, n3, n4);
        for (int j = 0; j < this.objects.size(); ++j) {
            final ButtonFactory buttonFactory2 = (ButtonFactory)this.objects.elementAt(j);
            final int n7 = buttonFactory2.posX * 8 - this.cameraX;
            final int n8 = buttonFactory2.posY * 8 - this.cameraY;
            if (n7 >= -buttonFactory2.width && n7 <= this.viewWidth && n8 >= 0 && n8 <= this.viewHeight && buttonFactory2.visible && buttonFactory2.speech != null) {
                this.drawObjectName(graphics, buttonFactory2, n7 + this.mapOffsetX, n8 + this.mapOffsetY);
            }
        }
        for (int k = 0; k < this.objects.size(); ++k) {
            final ButtonFactory buttonFactory3 = (ButtonFactory)this.objects.elementAt(k);
            final int n9 = buttonFactory3.posX * 8 - this.cameraX;
            final int n10 = buttonFactory3.posY * 8 - this.cameraY;
            if (n9 >= -buttonFactory3.width && n9 <= this.viewWidth && n10 >= 0 && n10 <= this.viewHeight) {
                // Effects sit above the sprite: the sprite height and font height are subtracted
                // and 30 is added back.
                final int n11 = n10 + (-buttonFactory3.height - Game2.fontHeight + 30);
                if (buttonFactory3.effectId != -1) {
                    final Button sprite = ButtonFactory.getSprite(buttonFactory3.effectId);
                    if (sprite == null) {
                        continue;
                    }
                    byte b;
                    // An effect direction of 127 means the effect follows the object's facing.
                    if (buttonFactory3.effectDirection == 127) {
                        b = buttonFactory3.direction;
                    }
                    else {
                        b = buttonFactory3.effectDirection;
                    }
                    int n12;
                    // Name mode 2 places the effect lower, without the font-height lift.
                    if (Game2.nameMode == 2) {
                        n12 = n11 + 10 + this.mapOffsetY;
                    }
                    else {
                        n12 = n11 + 16 - Game2.fontHeight + this.mapOffsetY;
                    }
                    sprite.draw(graphics, buttonFactory3.parts, n9 + buttonFactory3.effectOffsetX + this.mapOffsetX + 5, n12, b, Game2.frameCount);
                }
            }
        }
        if (this.overlayMotion != null) {
            this.moveObject(this.overlayMotion, false);
        }
        // The story marker blinks three frames on, three off.
        if (this.showStory && this.storyQueue != null && Game2.frameCount / 3 % 2 == 0) {
            graphics.setClip(Game2.screenWidth / 2 - 20, 5, 41, 20);
            graphics.drawImage(this.storyImage, Game2.screenWidth / 2 - 20, 5, 20);
        }
        if (this.overlayName != null) {
            Game2.drawPanel(graphics, this.overlayName, 0, 0, Game2.screenWidth, Game2.screenHeight);
            graphics.setClip(0, 0, Game2.screenWidth, Game2.screenHeight);
        }
        // On a whole-tile position the bubble text is refreshed from the obstacle under the
        // player; between tiles it stays as it was.
        if (Battle.focusObject != null && Battle.focusObject.posX % 2 == 0 && Battle.focusObject.posY % 2 == 0) {
            this.bubbleText = this.getBubbleText(Battle.focusObject.posX, Battle.focusObject.posY);
            if (this.bubbleText == null) {
                this.bubbleScroll = 0;
            }
        }
        if (this.bubbleText != null) {
            final int stringWidth = Game2.font.stringWidth(this.bubbleText);
            // Texts wider than the screen minus 30 scroll one pixel a frame inside a full-width
            // frame. x = 15 - scroll % width, so with width 300 and scroll 310 the text starts at
            // x 5.
            if (stringWidth > Game2.screenWidth - 30) {
                ++this.bubbleScroll;
                Game2.painter.drawFrame(graphics, 0, Game2.screenHeight / 3 - Game2.fontHeight - 3, Game2.screenWidth, Game2.fontHeight + 6);
                graphics.setColor(16777215);
                graphics.setClip(5, Game2.screenHeight / 3 - Game2.fontHeight - 3, Game2.screenWidth - 10, Game2.fontHeight + 6);
                graphics.drawString(this.bubbleText, 15 - this.bubbleScroll % stringWidth, Game2.screenHeight / 3, 36);
            }
            else {
                Game2.painter.drawFrame(graphics, Game2.screenWidth / 2 - stringWidth / 2 - 13, Game2.screenHeight / 3 - Game2.fontHeight - 3, stringWidth + 26, Game2.fontHeight + 6);
                graphics.setColor(16777215);
                // Shorter texts are centred; anchor 33 is HCENTER | BOTTOM.
                graphics.drawString(this.bubbleText, Game2.screenWidth >> 1, Game2.screenHeight / 3, 33);
            }
        }
        // Wait bar. The first '*' in the text is replaced by waitTicks / 10 + 1, so 25 remaining
        // ticks show 3. The text is drawn with a one-pixel offset copy underneath, then the fill
        // image is clipped to the elapsed share of 87 pixels.
        if (Battle.waitTicks > 0) {
            final StringBuffer sb = new StringBuffer(this.waitText);
            final int index = this.waitText.indexOf("*");
            if (index != -1) {
                sb.deleteCharAt(index);
                sb.insert(index, Battle.waitTicks / 10 + 1);
            }
            Game2.drawPanel(graphics, "tou7", 0, Game2.screenHeight * 3 / 4 - 20, Game2.screenWidth, 25);
            graphics.setColor(0);
            graphics.drawString(sb.toString(), Game2.screenWidth / 2 + 1, Game2.screenHeight * 3 / 4 - 2, 33);
            graphics.setColor(16777215);
            graphics.drawString(sb.toString(), Game2.screenWidth / 2, Game2.screenHeight * 3 / 4 - 3, 33);
            graphics.drawImage(Game2.getImage("jd0"), Game2.screenWidth / 2, Game2.screenHeight * 3 / 4, 33);
            // With waitTotal 100 and 25 ticks left, (100 - 25) * 87 / 100 = 65 pixels of the fill
            // show.
            graphics.setClip(Game2.screenWidth / 2 - 43, 0, (Battle.waitTotal - Battle.waitTicks) * 87 / Battle.waitTotal, Game2.screenHeight);
            graphics.drawImage(Game2.getImage("jd1"), Game2.screenWidth / 2, Game2.screenHeight * 3 / 4, 33);
            // One tick is used per painted frame.
            --Battle.waitTicks;
        }
        else if (this.waitPendingCmd != null) {
            Battle.waitTicks = -1;
            Game2.sendCommand(this.waitPendingCmd);
            Game2.inputLocked = false;
            this.waitPendingCmd = (this.waitText = null);
        }
        // Speech bubbles above objects, measured from the top of the sprite (posY in pixels minus
        // its height).
        for (int l = 0; l < this.objects.size(); ++l) {
            final ButtonFactory buttonFactory4 = (ButtonFactory)this.objects.elementAt(l);
            final int n13 = buttonFactory4.posY * 8 - this.cameraY + this.mapOffsetY - buttonFactory4.height;
            final int n14 = buttonFactory4.posX * 8 - this.cameraX + this.mapOffsetX;
            if (n14 >= -buttonFactory4.width && n14 <= this.viewWidth && n13 >= 0 && n13 <= this.viewHeight) {
                if (buttonFactory4.bubbles == null) {
                    buttonFactory4.bubbles = null;
                }
                else {
                    // The bubble x centres on the object and is clamped between 5 and the screen
                    // width minus the bubble width minus 9.
                    int n15 = n14 - buttonFactory4.bubbles[0].width / 2 + 8;
                    if (n15 < 5) {
                        n15 = 5;
                    }
                    if (n15 > Game2.screenWidth - buttonFactory4.bubbles[0].width - 9) {
                        n15 = Game2.screenWidth - buttonFactory4.bubbles[0].width - 9;
                    }
                    int n16 = 0;
                    // An active effect sprite lifts the bubble by the effect's height plus 2.
                    if (buttonFactory4.effectId != -1 && ButtonFactory.getSprite(buttonFactory4.effectId) != null) {
                        n16 += ButtonFactory.getSprite(buttonFactory4.effectId).height + 2;
                    }
                    graphics.setClip(0, 0, Game2.screenWidth, Game2.screenHeight);
                    int n17;
                    // One line uses the first line's height; two lines use a fixed 40.
                    if (buttonFactory4.bubbles[1] == null) {
                        n17 = buttonFactory4.bubbles[0].height;
                    }
                    else {
                        n17 = 40;
                    }
                    graphics.setColor(16777215);
                    graphics.fillRoundRect(n15 - 4, n13 - n16 - n17 - 4, buttonFactory4.bubbles[0].width + 8, n17 + 4, 8, 8);
                    graphics.setColor(0);
                    graphics.drawRoundRect(n15 - 4, n13 - n16 - n17 - 4, buttonFactory4.bubbles[0].width + 8, n17 + 4, 8, 8);
                    int n18 = 0;
                    // At most two lines are drawn, stopping at the first null.
                    for (int n19 = 0; n19 < 2 && buttonFactory4.bubbles[n19] != null; ++n19) {
                        buttonFactory4.bubbles[n19].draw(graphics, 16777215, n15, n13 - n16 - n17 + n18, false);
                        n18 += buttonFactory4.bubbles[n19].height;
                    }
                    // The "sa" image is drawn under the bubble at the object's centre (anchor 17
                    // is HCENTER | TOP).
                    graphics.drawImage(Game2.getImage("sa"), buttonFactory4.posX * 8 - this.cameraX + 8 + this.mapOffsetX, n13 - n16, 17);
                }
            }
        }
        this.drawHud(graphics);
    }
    /**
     * Works through the inbound queue: byte[] entries are packets, other entries strings. A
     * nonzero result removes the entry and re-examines the same index; 0 leaves it for a later
     * call. Returns -1 while a map is being fetched, -2 when combat switches screens, and 0
     * otherwise.
     */
    public final byte processQueue(final Vector vector) {
        // While a map download is pending nothing else is processed. Once both name and data are
        // present the map is applied and the pending copy cleared.
        if (Game2.awaitingMap) {
            if (Game2.pendingMapName == null || Game2.pendingMapData == null) {
                return -1;
            }
            this.applyMapData(Game2.pendingMapData);
            Game2.clearPendingMap();
            Game2.awaitingMap = false;
        }
        int i = 0;
        byte b = 0;
        while (i < vector.size()) {
            final Object elementAt = vector.elementAt(i);
            if (elementAt.getClass().isArray()) {
                b = this.processPacket((byte[])elementAt);
            }
            else {
                b = this.processCommand((String)elementAt);
            }
            if (b != 0) {
                if (vector.size() > i) {
                    vector.removeElementAt(i);
                }
                // A negative result stops the loop with its entry already removed.
                if (b < 0) {
                    return b;
                }
                continue;
            }
            else {
                ++i;
            }
        }
        return 0;
    }
    /**
     * Applies one tagged text command. Returns 1 when the command is consumed and -2 after
     * switching to combat. Returns 0 to keep it queued: any untagged text, or anything except walk
     * while a wait bar runs.
     */
    private byte processCommand(final String s) {
        if (Battle.waitTicks > 0 && !s.startsWith("<r>walk")) {
            return 0;
        }
        // Story lines are queued. The first one starts the story, loads the marker image and
        // cancels the wait timer.
        if (s.startsWith("<a>")) {
            if (this.storyQueue == null) {
                Game2.inStory = true;
                this.storyQueue = new Vector();
                this.storyImage = Game2.loadImage("dh");
                Game2.waitTimer = -1;
            }
            this.storyQueue.addElement(s);
            return 1;
        }
        // The client id is the text after "<cid" plus one character. clientIdSum is the sum of its
        // char codes, so "AB" gives 65 + 66 = 131.
        if (s.startsWith("<cid")) {
            Game2.clientId = s.substring(5);
            Game2.clientIdSum = 0;
            for (int i = 0; i < Game2.clientId.length(); ++i) {
                Game2.clientIdSum += Game2.clientId.charAt(i);
            }
            return 1;
        }
        if (s.startsWith("<r>bird")) {
            return 1;
        }
        // "<r>tns " is followed by comma-separated "key|text" items; "12|Hello" stores 12 and then
        // "Hello".
        if (s.startsWith("<r>tns")) {
            this.npcTexts = new Vector();
            Tokenizer3.reset(s, 7, ",");
            String token;
            while ((token = Tokenizer3.next()) != null) {
                final int index2 = token.indexOf("|");
                this.npcTexts.addElement(new Integer(Integer.parseInt(token.substring(0, index2))));
                this.npcTexts.addElement(token.substring(index2 + 1));
            }
            return 1;
        }
        // "<r>wait n,command,text": the bar runs n * 10 frames with input locked, and the command
        // is sent when it ends.
        if (s.startsWith("<r>wait")) {
            Tokenizer3.reset(s, 8, ",");
            Battle.waitTicks = Tokenizer3.nextInt() * 10;
            Battle.waitTotal = Battle.waitTicks;
            this.waitPendingCmd = Tokenizer3.next();
            this.waitText = Tokenizer3.next();
            Game2.waitTimer = -1;
            Game2.inputLocked = true;
            return 1;
        }
        // Stop sets moveState -4, which survives map changes.
        if (s.equals("<r>stop")) {
            this.moveState = -4;
            return 1;
        }
        // noenter and cnt both unlock input and cancel the wait timer. noenter also starts music
        // track 0, while cnt only clears the playing flag.
        if (s.equals("<r>noenter")) {
            Game2.inputLocked = false;
            Game2.waitTimer = -1;
            Game2.painter.music.play(0, false);
            return 1;
        }
        if (s.equals("<r>cnt")) {
            Game2.inputLocked = false;
            Game2.waitTimer = -1;
            Game2.painter.music.playing = false;
            return 1;
        }
        if (s.startsWith("<r>intros")) {
            ButtonFactory.loadIntros(s);
            return 1;
        }
        // "<r>npc <id>:<state>" sets the object's npcState; an empty state after ':' clears it.
        if (s.startsWith("<r>npc")) {
            final int index3 = s.indexOf(":");
            final ButtonFactory object = this.findObject(Integer.parseInt(s.substring(7, index3)));
            if (object != null) {
                if (index3 == s.length() - 1) {
                    object.npcState = null;
                }
                else {
                    object.npcState = s.substring(index3 + 1);
                }
            }
            return 1;
        }
        // Character 8 is the flag: '1' enables auto mode, anything else disables it.
        if (s.startsWith("<r>auto")) {
            if (s.charAt(8) == '1') {
                Game2.autoMode = true;
            }
            else {
                Game2.autoMode = false;
            }
            return 1;
        }
        // Comma-separated ids from index 8 are given random turning.
        if (s.startsWith("<r>turn")) {
            Tokenizer3.reset(s, 8, ",");
            String token2;
            while ((token2 = Tokenizer3.next()) != null) {
                final ButtonFactory object2 = this.findObject(Integer.parseInt(token2));
                if (object2 != null) {
                    object2.randomTurn = true;
                }
            }
            return 1;
        }
        // Sets the player, centres and fully repaints on it, and allows walking (moveState 0). It
        // is accepted even during a wait bar.
        if (s.startsWith("<r>walk")) {
            this.playerId = (short)Integer.parseInt(s.substring(8));
            Battle.focusObject = this.findObject(this.playerId);
            if (Battle.focusObject != null) {
                this.centerOn(Battle.focusObject);
            }
            this.moveState = 0;
            return 1;
        }
        // Like walk, but sets moveState -3, which blocks key and path walking.
        if (s.startsWith("<r>follow")) {
            this.playerId = (short)Integer.parseInt(s.substring(10));
            Battle.focusObject = this.findObject(this.playerId);
            if (Battle.focusObject != null) {
                this.centerOn(Battle.focusObject);
            }
            this.moveState = -3;
            return 1;
        }
        if (s.startsWith("<r>monster")) {
            this.monsterCount = Integer.parseInt(s.substring(11));
            return 1;
        }
        // The value is converted by * 1000 / 150, so 3 gives 20.
        if (s.startsWith("<r>killcycle ")) {
            Battle.killCycle = Integer.parseInt(s.substring(13)) * 1000 / 150;
            return 1;
        }
        // Starts a battle. It picks a random music track from 2 to 4, or changes the state of the
        // current one if music is playing. It builds a BattleMenu for the monster id after the tag
        // and paints the map centred into the shared mapBuffer as its background. It closes every
        // window except the main one and returns -2 so processQueue stops.
        if (s.startsWith("<r>combat")) {
            if (!Game2.painter.music.playing) {
                Game2.painter.music.play(Math.abs(Game2.random.nextInt() % 3) + 2, false);
            }
            else {
                Game2.waitTimer = -1;
                Game2.painter.music.setTrackState(Game2.painter.music.currentTrack, 6);
            }
            final BattleMenu battleMenu = new BattleMenu();
            Game2.windowManager.areaName = null;
            battleMenu.monsterId = (short)Integer.parseInt(s.substring(10));
            Graphics graphics = null;
            if (this.viewWidth > 0 && this.viewHeight > 0) {
                // The camera is centred on the middle of the map before the background is
                // rendered.
                this.setCamera(this.mapCols / 2 * 16 - this.viewWidth / 2, this.mapRows / 2 * 16 - this.viewHeight / 2);
                this.renderMapBuffer(this.cameraX, this.cameraY);
                battleMenu.background = Battle.mapBuffer;
                graphics = battleMenu.background.getGraphics();
                this.drawTopLayer(graphics, this.cameraX / 16 - 1, (this.cameraX + this.viewWidth) / 16 + 1, this.cameraY / 16 - 1, (this.cameraY + this.viewHeight) / 16 + 1);
            }
            Game2.drawPanel(graphics, "tou5", this.mapOffsetX, this.mapOffsetY, this.viewWidth, this.viewHeight);
            Game2.nextScreen = battleMenu;
            for (int i = Game2.windowManager.windows.size() - 1; i >= 0; --i) {
                if (!Game2.windowManager.windows.elementAt(i).equals(Game2.windowManager.mainWindow)) {
                    Game2.windowManager.windows.removeElementAt(i);
                }
            }
            return -2;
        }
        // hide and show take comma-separated overlay ids from index 8 and set their visible byte.
        if (s.startsWith("<r>hide")) {
            this.setObjectVisible(s, (byte)0);
            return 1;
        }
        if (s.startsWith("<r>show")) {
            this.setObjectVisible(s, (byte)1);
            return 1;
        }
        // anim stores a motion that handleKey applies every frame.
        if (s.startsWith("<r>anim")) {
            this.setAnimation(s);
            return 1;
        }
        if (s.startsWith("<r>exp")) {
            Tokenizer3.reset(s, 7, ",");
            try {
                Integer.parseInt(Tokenizer3.next());
                Integer.parseInt(Tokenizer3.next());
            }
            catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
            return 1;
        }
        // "<r>path col,row" plans a path like a tap. Targets outside the map are ignored, and
        // unwalkable ones queue a notice.
        if (s.startsWith("<r>path ")) {
            final int int3 = Integer.parseInt(s.substring(s.indexOf(" ") + 1, s.indexOf(",")));
            final int int4 = Integer.parseInt(s.substring(s.indexOf(",") + 1, s.length()));
            final int n2 = Battle.focusObject.posX / 2;
            final int n3 = Battle.focusObject.posY / 2;
            if (this.passable == null || int4 < 0 || int4 >= this.passable.length || int3 < 0 || int3 >= this.passable[int4].length) {
                return 1;
            }
            if (this.passable[int4][int3] == 0) {
                Game2.messages.addElement("<pmg>" + "此区域不能通过");
            }
            else {
                final Vector path = this.pathFinder.findPath(n3, n2, int4, int3);
                if (path != null) {
                    this.pathSteps.removeAllElements();
                    this.pathSteps = path;
                    this.pathCursor.x = n2 * 16;
                    this.pathCursor.y = n3 * 16;
                }
            }
            return 1;
        }
        // Any other "<r>" command is consumed without effect.
        if (s.startsWith("<r>")) {
            return 1;
        }
        return 0;
    }
    /**
     * Decodes one binary packet. Bytes 0-1 give the body length (big-endian), byte 2 the type, and
     * fields start at byte 3; short packets are dropped. Types: 1 changes map, 4 adds objects, 5
     * queues moves, 6 removes, 7 places, 13 renames, 15 puts one object on another's tile, 19
     * changes sprite parts, 23/25/27 edit cell bytes, 29 upserts obstacles, 31 sets effects.
     * Returns 1, or -1 when a map must be fetched.
     */
    private byte processPacket(final byte[] array) {
        if (array.length < 3) {
            return 1;
        }
        // A packet whose body length is 10 needs at least 12 bytes.
        if (array.length < array[0] * 256 + (array[1] & 0xFF) + 2) {
            return 1;
        }
        this.readPos = 3;
        if (array[2] == 1) {
            // Byte 3 is the name length plus 128; a zero there, or a packet under 7 bytes, is
            // dropped.
            if (array[this.readPos] == 0 || array.length < 7) {
                return 1;
            }
            // The name is (byte 3 - 128) bytes from offset 4, decoded with the platform default
            // charset and trimmed.
            final String trim = new String(array, 4, (array[3] & 0xFF) - 128).trim();
            if ("".equals(trim)) {
                return 1;
            }
            this.needsTileRedraw = true;
            this.npcTexts = new Vector();
            // The last two characters of the name are replaced with "sj" to form the map key.
            final String string = trim.substring(0, trim.length() - 2) + "sj";
            byte[] array2 = null;
            if (Game2.pendingMapName != null && Game2.pendingMapData != null) {
                if (string.equals(Game2.pendingMapName)) {
                    array2 = Game2.pendingMapData;
                }
                // a downloaded map of another name is stale: drop it
                Game2.clearPendingMap();
            }
            else {
                // With no download pending, the map is looked up in the cache, which also receives
                // the frame count.
                array2 = (byte[])Game2.cache.get(string, Game2.frameCount);
            }
            // If the map is not available, it is requested and the wait is flagged with a 60-frame
            // timer. Returning -1 stops processQueue, which applies the download itself once it
            // arrives.
            if (array2 == null) {
                Game2.sendCommand("#map 60 " + string);
                Game2.awaitingMap = true;
                Game2.waitTimer = 60;
                return -1;
            }
            this.applyMapData(array2);
        }
        else if (array[2] == 4) {
            // Repeated object records: name string, sprite (or a part list), direction, id,
            // column, row. The loop stops once 6 or fewer bytes remain.
            while (this.readPos < array.length - 6) {
                int[] array2 = null;
                final String intString = this.readString(array, this.readPos);
                int varInt;
                // values above 65500 announce a list of sprite parts
                if ((varInt = this.readVarInt(array, this.readPos)) > 65500) {
                    // A value of 65503 means 3 parts follow; the first part also becomes the
                    // sprite id.
                    array2 = new int[varInt - 65500];
                    for (int i = 0; i < array2.length; ++i) {
                        array2[i] = (short)this.readVarInt(array, this.readPos);
                    }
                    varInt = array2[0];
                }
                byte direction;
                // Packet directions are converted with mapDirection.
                if ((direction = mapDirection(this.readVarInt(array, this.readPos))) == 0) {
                    direction = 1;
                }
                final short id = (short)this.readVarInt(array, this.readPos);
                final int tileX = this.readVarInt(array, this.readPos);
                final int tileY = this.readVarInt(array, this.readPos);
                if (array2 != null) {
                    this.addObject(intString, varInt, direction, id, tileX, tileY, array2);
                }
                else {
                    this.addObject(intString, varInt, direction, id, tileX, tileY, null);
                }
            }
        }
        else if (array[2] == 5) {
            // The first field is skipped. Each following (id, step) pair appends the step's
            // decimal text to the object's moveQueue, so step 3 appends "3".
            this.readVarInt(array, this.readPos);
            while (this.readPos < array.length) {
                final short n = (short)this.readVarInt(array, this.readPos);
                final byte b = (byte)this.readVarInt(array, this.readPos);
                final ButtonFactory object = this.findObject(n);
                if (object != null) {
                    if (object.moveQueue == null) {
                        object.moveQueue = "";
                    }
                    object.moveQueue += b;
                }
            }
        }
        else if (array[2] == 6) {
            // Ids to remove, until the end of the packet.
            while (this.readPos < array.length) {
                this.removeObject(this.readVarInt(array, this.readPos));
            }
        }
        else if (array[2] == 7) {
            // Fields are id, column, row, two ignored values and direction. A column and row of -1
            // together keep the position; otherwise the object snaps to the given tile.
            final int varInt3 = this.readVarInt(array, this.readPos);
            final byte b2 = (byte)this.readVarInt(array, this.readPos);
            final byte b3 = (byte)this.readVarInt(array, this.readPos);
            this.readVarInt(array, this.readPos);
            this.readVarInt(array, this.readPos);
            final byte direction2 = mapDirection((byte)this.readVarInt(array, this.readPos));
            final ButtonFactory object2 = this.findObject(varInt3);
            if (object2 != null) {
                if (b2 != -1 || b3 != -1) {
                    setObjectPosition(object2, b2, b3);
                }
                object2.direction = direction2;
                // Moving the player recentres the view and fully repaints it.
                if (object2 == Battle.focusObject) {
                    this.centerOn(object2);
                }
            }
        }
        else if (array[2] == 13) {
            // Renames the object with the id that follows.
            final ButtonFactory object3 = this.findObject(this.readVarInt(array, this.readPos));
            if (object3 != null) {
                object3.setName(this.readString(array, this.readPos));
            }
        }
        else if (array[2] == 15) {
            // Puts the first object on the second's tile with the raw direction, which is not
            // passed through mapDirection.
            final ButtonFactory object4 = this.findObject(this.readVarInt(array, this.readPos));
            final ButtonFactory object5 = this.findObject(this.readVarInt(array, this.readPos));
            this.readVarInt(array, this.readPos);
            this.readVarInt(array, this.readPos);
            final byte direction3 = (byte)this.readVarInt(array, this.readPos);
            if (object4 != null && object5 != null) {
                setObjectPosition(object4, object5.tileX, object5.tileY);
                object4.direction = direction3;
            }
        }
        else if (array[2] == 19) {
            // A count of 65500 + n announces n part values. With no parts yet the list is taken as
            // is; otherwise each value other than 0xFFFF overwrites the same index, up to the
            // shorter length. The sprite id then follows part 0.
            final ButtonFactory object6 = this.findObject(this.readVarInt(array, this.readPos));
            final int varInt4 = this.readVarInt(array, this.readPos);
            if (object6 != null && varInt4 > 65500) {
                final int[] array3 = new int[varInt4 - 65500];
                for (int j = 0; j < array3.length; ++j) {
                    array3[j] = this.readVarInt(array, this.readPos);
                }
                if (object6.parts == null) {
                    object6.parts = array3;
                }
                else {
                    // 0xFFFF keeps the existing part
                    for (int k = 0; k < object6.parts.length && k < array3.length; ++k) {
                        if ((array3[k] & 0xFFFF) != 0xFFFF) {
                            object6.parts[k] = array3[k];
                        }
                    }
                }
                object6.spriteId = (short)object6.parts[0];
            }
        }
        else if (array[2] == 23) {
            // Sets cell bytes 0 and 1 from (col, row, b0, b1) records; off-map records are
            // skipped. passable and hotspots keep the values loadMap gave them.
            while (this.readPos < array.length) {
                final byte b4 = (byte)this.readVarInt(array, this.readPos);
                final byte b5 = (byte)this.readVarInt(array, this.readPos);
                final byte b6 = (byte)this.readVarInt(array, this.readPos);
                final byte b7 = (byte)this.readVarInt(array, this.readPos);
                if (this.isOnMap(b4, b5)) {
                    this.tileCells[(b5 * this.mapCols + b4) * 4] = b6;
                    this.tileCells[(b5 * this.mapCols + b4) * 4 + 1] = b7;
                }
            }
        }
        else if (array[2] == 25) {
            // Same record scheme for cell bytes 2 and 3.
            while (this.readPos < array.length) {
                final byte b8 = (byte)this.readVarInt(array, this.readPos);
                final byte b9 = (byte)this.readVarInt(array, this.readPos);
                final byte b10 = (byte)this.readVarInt(array, this.readPos);
                final byte b11 = (byte)this.readVarInt(array, this.readPos);
                if (this.isOnMap(b8, b9)) {
                    this.tileCells[(b9 * this.mapCols + b8) * 4 + 2] = b10;
                    this.tileCells[(b9 * this.mapCols + b8) * 4 + 3] = b11;
                }
            }
        }
        else if (array[2] == 27) {
            // (col, row, b3) records set cell byte 3 only.
            while (this.readPos < array.length) {
                final byte b12 = (byte)this.readVarInt(array, this.readPos);
                final byte b13 = (byte)this.readVarInt(array, this.readPos);
                final byte b14 = (byte)this.readVarInt(array, this.readPos);
                if (this.isOnMap(b12, b13)) {
                    this.tileCells[(b13 * this.mapCols + b12) * 4 + 3] = b14;
                }
            }
        }
        else if (array[2] == 29) {
            // (col, row, code) records. An existing obstacle at that cell takes the code;
            // otherwise the array grows by one four-byte entry.
            while (this.readPos < array.length) {
                final byte b15 = (byte)this.readVarInt(array, this.readPos);
                final byte b16 = (byte)this.readVarInt(array, this.readPos);
                final short n2 = (short)this.readVarInt(array, this.readPos);
                boolean b17 = false;
                for (int l = 0; l < this.obstacles.length / 4; ++l) {
                    if (this.obstacles[l * 4] == b15 && this.obstacles[l * 4 + 1] == b16) {
                        this.obstacles[l * 4 + 2] = (byte)(n2 & 0xFF);
                        this.obstacles[l * 4 + 3] = (byte)(n2 >> 8 & 0xFF);
                        b17 = true;
                        break;
                    }
                }
                if (!b17) {
                    final byte[] obstacles = new byte[this.obstacles.length + 4];
                    System.arraycopy(this.obstacles, 0, obstacles, 0, this.obstacles.length);
                    obstacles[this.obstacles.length] = b15;
                    obstacles[this.obstacles.length + 1] = b16;
                    obstacles[this.obstacles.length + 2] = (byte)(n2 & 0xFF);
                    obstacles[this.obstacles.length + 3] = (byte)(n2 >> 8 & 0xFF);
                    this.obstacles = obstacles;
                }
            }
        }
        else if (array[2] == 31) {
            // With more fields present, the effect id, direction and x offset are set; an id alone
            // clears the effect with -1.
            final ButtonFactory object7 = this.findObject(this.readVarInt(array, this.readPos));
            if (object7 != null) {
                if (this.readPos < array.length) {
                    object7.effectId = (short)this.readVarInt(array, this.readPos);
                    object7.effectDirection = (byte)this.readVarInt(array, this.readPos);
                    object7.effectOffsetX = (byte)this.readVarInt(array, this.readPos);
                }
                else {
                    object7.effectId = -1;
                }
            }
        }
        return 1;
    }
    /**
     * Advances the story by one call. It runs the current step, takes the next line once the step
     * finishes, and ends the story when the queue is empty. Returns 0 while running and -1 when
     * done.
     */
    private byte runStoryStep() {
        if (this.scriptState != null) {
            // Shake: undoes the last offset, picks new ones in -3..3 (nextInt() % 4), and applies
            // them until the count reaches 0.
            if (this.scriptState[0] == 1) {
                --this.scriptState[1];
                Game2.screenGraphics.translate(-this.shakeX, -this.shakeY);
                this.shakeX = Game2.random.nextInt() % 4;
                this.shakeY = Game2.random.nextInt() % 4;
                if (this.scriptState[1] != 0) {
                    Game2.screenGraphics.translate(this.shakeX, this.shakeY);
                }
                else {
                    this.scriptState = null;
                    this.shakeX = (this.shakeY = 0);
                }
            }
            else if (this.scriptState[0] == 2) {
                if (this.scriptState[1] <= 0) {
                    this.setCamera(this.scriptState[2], this.scriptState[3]);
                    this.scriptState = null;
                }
                else {
                    // The camera moves 1/remaining of the distance per frame. From 0 to 100 in 4
                    // steps it goes 25, 50, 75, 100, then snaps to the target and ends.
                    this.setCamera(this.cameraX + (this.scriptState[2] - this.cameraX) / this.scriptState[1], this.cameraY + (this.scriptState[3] - this.cameraY) / this.scriptState[1]);
                    --this.scriptState[1];
                }
            }
            else if (this.scriptState[0] == 3) {
                // -1 (no duration): the text stays until its window is closed
                if (this.scriptState[1] > 0) {
                    --this.scriptState[1];
                }
                // At 0, all windows except the main one close. The step also ends as soon as no
                // window is open.
                if (this.scriptState[1] == 0) {
                    for (int i = Game2.windowManager.windows.size() - 1; i >= 0; --i) {
                        if (!Game2.windowManager.windows.elementAt(i).equals(Game2.windowManager.mainWindow)) {
                            Game2.windowManager.windows.removeElementAt(i);
                        }
                    }
                    Game2.windowManager.dialogActive = false;
                    this.scriptState = null;
                }
                if (Game2.windowManager.windows.size() == 0) {
                    this.scriptState = null;
                }
            }
            else if (this.scriptState[0] == 4) {
                --this.scriptState[1];
                if (this.scriptState[1] <= 0) {
                    this.scriptState = null;
                }
            }
        }
        // Mode 5 has no branch above. It stays until renderMapBuffer clears scriptState, as
        // centerOn and the combat command do.
        if (this.scriptState != null) {
            return 0;
        }
        // Lines that set no step (create, delete, moves and the like) act at once, and the next
        // line is parsed in the same call.
        if (this.storyQueue.size() > 0) {
            String string;
            do {
                string = (String)this.storyQueue.firstElement();
                this.scriptState = this.parseStoryLine(string);
                this.storyQueue.removeElement(string);
            } while (this.scriptState == null && this.storyQueue.size() > 0);
            return 0;
        }
        // Story over: the marker is re-enabled, storyend is sent with any end text, and the camera
        // returns to the player.
        this.showStory = true;
        if (this.storyEndText == null) {
            Game2.sendCommand("storyend");
        }
        else {
            Game2.sendCommand("storyend " + this.storyEndText);
            this.storyEndText = null;
        }
        Game2.inStory = false;
        this.setCamera(Battle.focusObject.posX * 8 - this.viewWidth / 2, Battle.focusObject.posY * 8 - this.viewHeight / 2);
        return -1;
    }
    /**
     * Runs one story line "<a>X args": character 3 picks the action and arguments start at index
     * 5. Actions that take time set scriptState, and the others act immediately. An unknown action
     * character does nothing. Returns scriptState.
     */
    private int[] parseStoryLine(final String s) {
        switch (s.charAt(3)) {
            // s: "<a>s dur text". A dur above 0 counts frames; otherwise -1 keeps the text until
            // it is closed. Text starting "<pmg" is shown as a message, anything else as a dialog.
            case 's': {
                final int index = s.indexOf(" ", 5);
                final int int1 = Integer.parseInt(s.substring(5, index));
                (this.scriptState = new int[2])[0] = 3;
                this.scriptState[1] = ((int1 > 0) ? int1 : -1);
                final String substring = s.substring(index + 1);
                if (substring.startsWith("<pmg")) {
                    Game2.windowManager.showMessage(substring);
                }
                else {
                    Game2.windowManager.showDialog(substring);
                }
                Game2.inputLocked = false;
                break;
            }
            // k: shake for the given number of frames, or 4 if the value is below 1; input is
            // locked.
            case 'k': {
                (this.scriptState = new int[4])[0] = 1;
                this.scriptState[1] = Integer.parseInt(s.substring(5));
                if (this.scriptState[1] < 1) {
                    this.scriptState[1] = 4;
                }
                this.shakeX = 0;
                this.shakeY = 0;
                this.scriptState[2] = this.shakeX;
                Game2.inputLocked = true;
                break;
            }
            // z pans by a tile offset from the current camera, while f centres on a tile; a step
            // count below 1 becomes 4. "<a>z 8 2 0" pans over 8 frames to 32 pixels right of the
            // camera.
            case 'z':
            case 'f': {
                final int index2 = s.indexOf(" ", 5);
                (this.scriptState = new int[4])[0] = 2;
                this.scriptState[1] = Integer.parseInt(s.substring(5, index2));
                if (this.scriptState[1] < 1) {
                    this.scriptState[1] = 4;
                }
                final int index3 = s.indexOf(" ", index2 + 1);
                this.scriptState[2] = Integer.parseInt(s.substring(index2 + 1, index3));
                this.scriptState[3] = Integer.parseInt(s.substring(index3 + 1));
                if (s.charAt(3) == 'z') {
                    this.scriptState[2] = this.scriptState[2] * 16 + this.cameraX;
                    this.scriptState[3] = this.scriptState[3] * 16 + this.cameraY;
                }
                else {
                    this.scriptState[2] = this.scriptState[2] * 16 - this.viewWidth / 2;
                    this.scriptState[3] = this.scriptState[3] * 16 - this.viewHeight / 2;
                }
                if (this.scriptState[2] != this.cameraX) {
                    this.scriptState[3] = this.cameraY;
                }
                Game2.inputLocked = true;
                break;
            }
            // c: "<a>c name sprite dir id col row" creates an object; sprite 0 borrows the
            // player's sprite.
            case 'c': {
                final int index4 = s.indexOf(" ", 5);
                final String substring2 = s.substring(5, index4);
                final int index5 = s.indexOf(" ", index4 + 1);
                int int2;
                if ((int2 = Integer.parseInt(s.substring(index4 + 1, index5))) == 0) {
                    int2 = Battle.focusObject.spriteId;
                }
                final int index6 = s.indexOf(" ", index5 + 1);
                final int int3 = Integer.parseInt(s.substring(index5 + 1, index6));
                final int index7 = s.indexOf(" ", index6 + 1);
                final int int4 = Integer.parseInt(s.substring(index6 + 1, index7));
                final int index8 = s.indexOf(" ", index7 + 1);
                this.addObject(substring2, int2, int3, int4, Integer.parseInt(s.substring(index7 + 1, index8)), Integer.parseInt(s.substring(index8 + 1)), null);
                break;
            }
            // d: removes the object with the id.
            case 'd': {
                this.removeObject(Integer.parseInt(s.substring(5)));
                break;
            }
            // m: "<a>m id moves" appends the text after the last space to that object's move queue
            // and locks input.
            case 'm': {
                final int lastIndex = s.lastIndexOf(32);
                final ButtonFactory object = this.findObject(Integer.parseInt(s.substring(5, lastIndex)));
                if (object != null) {
                    if (object.moveQueue == null) {
                        object.moveQueue = "";
                    }
                    object.moveQueue = object.moveQueue + s.substring(lastIndex + 1);
                }
                Game2.inputLocked = true;
                break;
            }
            // a: sends the argument as a "~t l" command, locks input, and sets mode 5 with a
            // 60-frame timer and music track 1.
            case 'a': {
                Game2.sendCommand("~t l " + s.substring(5));
                Game2.inputLocked = true;
                (this.scriptState = new int[2])[0] = 5;
                Game2.waitTimer = 60;
                Game2.painter.music.play(1, false);
                break;
            }
            // w: waits n frames with input locked.
            case 'w': {
                (this.scriptState = new int[2])[0] = 4;
                this.scriptState[1] = Integer.parseInt(s.substring(5));
                Game2.inputLocked = true;
                break;
            }
            // p: appends moves to the player's queue and locks input.
            case 'p': {
                if (Battle.focusObject == null) {
                    Battle.focusObject = this.findObject(this.playerId);
                }
                if (Battle.focusObject != null) {
                    if (Battle.focusObject.moveQueue == null) {
                        Battle.focusObject.moveQueue = "";
                    }
                    final ButtonFactory player = Battle.focusObject;
                    player.moveQueue += s.substring(5);
                }
                Game2.inputLocked = true;
                break;
            }
            // l: unlocks input.
            case 'l': {
                Game2.inputLocked = false;
                break;
            }
            // t: '0' removes the overlay panel and releases three cached panels; any other
            // character X shows panel "touX".
            case 't': {
                if (s.charAt(5) == '0') {
                    this.overlayName = null;
                    Game2.panelCache.release("tou3");
                    Game2.panelCache.release("tou7");
                    Game2.panelCache.release("toua");
                    break;
                }
                this.overlayName = "tou" + s.charAt(5);
                break;
            }
            // r: sends the rest of the line as a command.
            case 'r': {
                Game2.sendCommand(s.substring(5));
                break;
            }
            // h: hides the story marker until the story ends.
            case 'h': {
                this.showStory = false;
                break;
            }
            // n: stores the text sent with storyend.
            case 'n': {
                this.storyEndText = s.substring(5);
                break;
            }
        }
        return this.scriptState;
    }
    /**
     * Creates a visible object with the given name, sprite, facing, id and tile. Its height comes
     * from its sprite, or 32 without one, and its width is 32. Position and target both start at
     * twice the tile, so the object starts at rest.
     */
    private void addObject(final String s, final int n, final int n2, final int n3, final int n4, final int n5, final int[] parts) {
        final ButtonFactory buttonFactory = new ButtonFactory();
        buttonFactory.visible = true;
        buttonFactory.setName(s);
        buttonFactory.spriteId = (short)n;
        if (ButtonFactory.getSprite(buttonFactory.spriteId) != null) {
            buttonFactory.height = ButtonFactory.getSprite(buttonFactory.spriteId).height;
        }
        else {
            buttonFactory.height = 32;
        }
        buttonFactory.width = 32;
        if (parts != null) {
            buttonFactory.parts = parts;
        }
        buttonFactory.direction = (byte)n2;
        buttonFactory.id = (short)n3;
        buttonFactory.tileX = n4;
        buttonFactory.tileY = n5;
        buttonFactory.posX = buttonFactory.tileX * 2;
        buttonFactory.posY = buttonFactory.tileY * 2;
        buttonFactory.targetX = buttonFactory.posX;
        buttonFactory.targetY = buttonFactory.posY;
        // the top four bits of the id carry the name colour
        if (buttonFactory.id < 0 || buttonFactory.id > 4096) {
            // 0x3005 (12293) gives palette index 3 and id 5.
            buttonFactory.nameColor = getPaletteColor(buttonFactory.id >> 12 & 0xF);
            buttonFactory.id &= 0xFFF;
        }
        this.objects.addElement(buttonFactory);
    }
    /**
     * Reads ids from index 8, after "<r>hide " or "<r>show ", and sets the visible byte of the
     * first overlay with each id.
     */
    private void setObjectVisible(final String s, final byte b) {
        Tokenizer3.reset(s, 8, ",");
        String token;
        while ((token = Tokenizer3.next()) != null) {
            final int int1 = Integer.parseInt(token);
            for (int i = 0; i < this.animTable.length / 12; ++i) {
                if ((this.animTable[12 * i + 11] & 0xFF) == int1) {
                    this.animTable[12 * i + 10] = b;
                    break;
                }
            }
        }
    }
    /**
     * Parses four comma-separated integers from index 8 into overlayMotion.
     */
    private void setAnimation(final String s) {
        this.overlayMotion = new int[4];
        Tokenizer3.reset(s, 8, ",");
        for (int i = 0; i < this.overlayMotion.length; ++i) {
            this.overlayMotion[i] = Integer.parseInt(Tokenizer3.next());
        }
    }
    /**
     * Moves the overlay whose id is array[0] toward (array[2], array[3]). Mode 0 steps 8 pixels
     * per call on each axis until within 8; any other mode, or b true, jumps straight there. From
     * x 100 to 130 it goes 108, 116, 124 and stops, since 6 is under 8. Unknown ids do nothing.
     */
    private void moveObject(final int[] array, final boolean b) {
        int n = -1;
        for (int i = 0; i < this.animTable.length / 12; ++i) {
            if ((this.animTable[i * 12 + 11] & 0xFF) == array[0]) {
                n = i * 12;
                break;
            }
        }
        if (n == -1) {
            return;
        }
        int n2 = (this.animTable[n + 4] & 0xFF) + ((this.animTable[n + 5] & 0xFF) << 8);
        int n3 = (this.animTable[n + 6] & 0xFF) + ((this.animTable[n + 7] & 0xFF) << 8);
        if (array[1] == 0 && !b) {
            if (Math.abs(n2 - array[2]) >= 8) {
                n2 += ((n2 > array[2]) ? -8 : 8);
            }
            if (Math.abs(n3 - array[3]) >= 8) {
                n3 += ((n3 > array[3]) ? -8 : 8);
            }
        }
        else {
            n2 = array[2];
            n3 = array[3];
        }
        this.animTable[n + 4] = (byte)(n2 & 0xFF);
        this.animTable[n + 5] = (byte)(n2 >> 8 & 0xFF);
        this.animTable[n + 6] = (byte)(n3 & 0xFF);
        this.animTable[n + 7] = (byte)(n3 >> 8 & 0xFF);
        if (Math.abs(n2 - array[2]) <= 8) {
            Math.abs(n3 - array[3]);
        }
    }
    /**
     * Fills mapBuffer and redraws every visible tile for camera (n, n2). It also clears
     * needRedraw, cancels a running wait timer and drops the current story step.
     */
    private void renderMapBuffer(final int n, final int n2) {
        Battle.needRedraw = false;
        this.mapGraphics = Battle.mapBuffer.getGraphics();
        this.mapGraphics.setFont(Game2.font);
        this.mapGraphics.setClip(0, 0, Game2.screenWidth, Game2.screenHeight);
        this.mapGraphics.setColor(0);
        this.mapGraphics.fillRect(0, 0, Game2.screenWidth, Game2.screenHeight);
        final int n3 = n / 16 - 1;
        final int n4 = (n + this.viewWidth) / 16 + 1;
        final int n5 = n2 / 16 - 1;
        final int n6 = (n2 + this.viewHeight) / 16 + 1;
        for (int i = n5; i < n6; ++i) {
            if (i >= 0 && i < this.mapRows) {
                final int j = i * 16 - n2;
                for (int k = n3; k < n4; ++k) {
                    if (k >= 0 && k < this.mapCols) {
                        final int n7 = k * 16 - n;
                        if (n7 >= -16 && n7 <= this.viewWidth && j >= -16 && j <= this.viewHeight) {
                            // needsTileRedraw only records that a tile has been drawn since the
                            // last map change.
                            if (this.needsTileRedraw) {
                                this.needsTileRedraw = false;
                            }
                            this.drawTile(this.mapGraphics, k, i, n7 + this.mapOffsetX, j + this.mapOffsetY);
                        }
                    }
                }
            }
        }
        if (Game2.waitTimer > 0) {
            Game2.waitTimer = -1;
        }
        this.scriptState = null;
    }
    /**
     * Shows the ground. If the camera moved since mapBuffer was drawn, it shifts the old image
     * into backBuffer, redraws only the newly exposed tile band and swaps the two buffers; then it
     * copies mapBuffer to the screen. It draws nothing while needRedraw is set.
     */
    private void drawGroundLayer(final Graphics graphics, int n, int n2, int n3, int n4) {
        if (Battle.needRedraw) {
            return;
        }
        // scroll the buffered map and redraw only the newly exposed tiles (the whole view when the
        // camera moved on both axes)
        if (this.cameraX != this.bufCameraX || this.cameraY != this.bufCameraY) {
            this.bufferGraphics = Battle.backBuffer.getGraphics();
            this.bufferGraphics.setFont(Game2.font);
            this.bufferGraphics = Battle.backBuffer.getGraphics();
            // The unclipped copy keeps the area outside the view, and the clipped copy shifts the
            // view by the camera delta.
            this.bufferGraphics.drawImage(Battle.mapBuffer, 0, 0, 20);
            this.bufferGraphics.setClip(this.mapOffsetX, this.mapOffsetY, this.viewWidth, this.viewHeight);
            this.bufferGraphics.drawImage(Battle.mapBuffer, this.bufCameraX - this.cameraX, this.bufCameraY - this.cameraY, 20);
            final boolean bothAxes = this.cameraX != this.bufCameraX && this.cameraY != this.bufCameraY;
            if (this.cameraX != this.bufCameraX && !bothAxes) {
                // When the camera moves from 100 to 104, the old image moves 4 pixels left and the
                // columns from (100 + viewWidth) / 16 to the right edge are redrawn. A move left
                // redraws from the left edge up to column bufCameraX / 16.
                if (this.bufCameraX - this.cameraX > 0) {
                    n2 = this.bufCameraX / 16;
                }
                else {
                    n = (this.bufCameraX + this.viewWidth) / 16;
                }
            }
            this.bufCameraX = this.cameraX;
            if (this.cameraY != this.bufCameraY && !bothAxes) {
                if (this.bufCameraY - this.cameraY > 0) {
                    n4 = this.bufCameraY / 16;
                }
                else {
                    n3 = (this.bufCameraY + this.viewHeight) / 16;
                }
            }
            this.bufCameraY = this.cameraY;
            // Bounds are inclusive here, so the band includes its edge tiles.
            for (int i = n3; i <= n4; ++i) {
                if (i >= 0 && i < this.mapRows) {
                    final int o = i * 16 - this.cameraY;
                    for (int j = n; j <= n2; ++j) {
                        if (j >= 0 && j < this.mapCols) {
                            final int n5 = j * 16 - this.cameraX;
                            if (n5 > -16 && n5 < this.viewWidth && o > -16 && o < this.viewHeight) {
                                this.drawTile(this.bufferGraphics, j, i, n5 + this.mapOffsetX, o + this.mapOffsetY);
                            }
                        }
                    }
                }
            }
            // Swapping keeps mapBuffer as the up-to-date image and keeps each Graphics paired with
            // its own image.
            final Image mapBuffer = Battle.mapBuffer;
            Battle.mapBuffer = Battle.backBuffer;
            Battle.backBuffer = mapBuffer;
            final Graphics mapGraphics = this.mapGraphics;
            this.mapGraphics = this.bufferGraphics;
            this.bufferGraphics = mapGraphics;
        }
        graphics.setClip(0, 0, Game2.screenWidth, Game2.screenHeight);
        graphics.drawImage(Battle.mapBuffer, 0, 0, 20);
    }
    /**
     * Draws cell (n, n2) at screen point (n3, n4): a tile-group frame, or a plain frame image
     * clipped to 16 by 16. It then draws the overlay frame from byte 2, unless bit 0x80 sends that
     * to the top layer.
     */
    private void drawTile(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        final int n5 = (n2 * this.mapCols + n) * 4;
        int n6;
        if ((n6 = (this.tileCells[n5] & 0xF)) < 15) {
            this.tiles[n6].draw(graphics, n3, n4, this.tileCells[n5 + 1], Game2.frameCount);
        }
        else {
            graphics.setClip(n3, n4, 16, 16);
            if ((n6 = (this.tileCells[n5 + 1] & 0xFF)) < 255) {
                final int n7 = this.tileFrames[n6];
                if (n7 >= 512) {
                    final int n8 = n7 - 512;
                    // Frame 530 is strip 1, column 2, so the strip is drawn 32 pixels left.
                    graphics.drawImage(this.bigTiles[n8 / 16], n3 - 16 * (n8 % 16), n4, 20);
                }
                else {
                    // Frame 75 is sheet 1, index 11, which is column 3, row 1, so the sheet is
                    // drawn 48 pixels left and 16 up.
                    graphics.drawImage(Battle.tileImages[n7 >> 6], n3 - 16 * ((n7 & 0x3F) & 0x7), n4 - 16 * ((n7 & 0x3F) >> 3), 20);
                }
            }
        }
        if ((this.tileCells[n5 + 3] & 0x80) == 0x0) {
            this.drawTileAnim(graphics, n, n2, n3, n4, Game2.frameCount);
        }
    }
    /**
     * Repaints each animated cell within the view so its frames advance over the cached ground.
     */
    private void drawHotspots(final Graphics graphics) {
        for (int size = this.hotspots.size(), i = 0; i < size; ++i) {
            final byte[] array = (byte[])this.hotspots.elementAt(i);
            final int n = array[1] * 16 - this.cameraY;
            final int n2 = array[0] * 16 - this.cameraX;
            if (n2 > -16 && n2 < this.viewWidth && n > -16 && n < this.viewHeight) {
                this.drawTile(graphics, array[0], array[1], n2 + this.mapOffsetX, n + this.mapOffsetY);
            }
        }
    }
    /**
     * Draws each visible overlay whose rectangle touches the view, at its map position shifted by
     * the camera and the map offset.
     */
    private void drawOverlays(final Graphics graphics) {
        for (int i = 0; i < this.animTable.length / 12; ++i) {
            final int n = i * 12;
            if (this.animTable[n + 10] != 0) {
                final int n2 = (this.animTable[n + 4] & 0xFF) + ((this.animTable[n + 5] & 0xFF) << 8) - this.cameraX;
                final int n3 = (this.animTable[n + 6] & 0xFF) + ((this.animTable[n + 7] & 0xFF) << 8) - this.cameraY;
                if (n2 > -(this.animTable[n + 8] & 0xFF) && n2 < this.viewWidth && n3 > -(this.animTable[n + 9] & 0xFF) && n3 < this.viewHeight) {
                    graphics.setClip(n2, n3, this.animTable[n + 8] & 0xFF, this.animTable[n + 9] & 0xFF);
                    final Image image = (Image)this.imageCache.elementAt(this.animTable[n]);
                    graphics.setClip(0, 0, Game2.screenWidth, Game2.screenHeight);
                    graphics.drawImage(image, n2 + this.mapOffsetX, n3 + this.mapOffsetY, 20);
                }
            }
        }
    }
    /**
     * Draws the byte-2 overlays of cells with bit 0x80 of byte 3 after the sprites, so they cover
     * them; bounds are inclusive.
     */
    private void drawTopLayer(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        for (int i = n3; i < n4 + 1; ++i) {
            if (i >= 0 && i < this.mapRows) {
                final int n5 = i * 16 - this.cameraY;
                for (int j = n; j < n2 + 1; ++j) {
                    if (j >= 0 && j < this.mapCols) {
                        final int n6 = j * 16 - this.cameraX;
                        if (n6 > -16 && n6 < this.viewWidth && n5 > -16 && n5 < this.viewHeight && (this.tileCells[(i * this.mapCols + j) * 4 + 3] & 0x80) > 0) {
                            this.drawTileAnim(graphics, j, i, n6 + this.mapOffsetX, n5 + this.mapOffsetY, Game2.frameCount);
                        }
                    }
                }
            }
        }
    }
    /**
     * Draws a cell's byte-2 frame, or nothing for 255. With tileAttrs k > 0 the frame advances
     * every 2 ticks through k + 1 frames: k 3 at tick 10 gives base + 5 % 4 = base + 1.
     */
    private void drawTileAnim(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        final int n6 = (n2 * this.mapCols + n) * 4;
        int n7;
        if ((n7 = (this.tileCells[n6 + 2] & 0xFF)) == 255) {
            return;
        }
        graphics.setClip(n3, n4, 16, 16);
        if (this.tileFrames[n7] >= 512) {
            if (this.tileAttrs[n7] > 0) {
                final int n8 = this.tileFrames[n7] - 512 + n5 / 2 % (this.tileAttrs[n7] + 1);
                graphics.drawImage(this.bigTiles[n8 / 16], n3 - 16 * (n8 % 16), n4, 20);
            }
            else {
                final int n9 = this.tileFrames[n7] - 512;
                graphics.drawImage(this.bigTiles[n9 / 16], n3 - 16 * (n9 % 16), n4, 20);
            }
        }
        else if (this.tileAttrs[n7] > 0) {
            final int n10 = this.tileFrames[n7] + n5 / 2 % (this.tileAttrs[n7] + 1);
            graphics.drawImage(Battle.tileImages[n10 >> 6], n3 - 16 * ((n10 & 0x3F) & 0x7), n4 - 16 * ((n10 & 0x3F) >> 3), 20);
        }
        else {
            final int n11 = this.tileFrames[n7];
            graphics.drawImage(Battle.tileImages[n11 >> 6], n3 - 16 * ((n11 & 0x3F) & 0x7), n4 - 16 * ((n11 & 0x3F) >> 3), 20);
        }
    }
    /**
     * Draws an object's sprite, lowered or raised by the height nibble of its cell (the high bits
     * of byte 0), and records the sprite height. Hidden objects and sprite -1 are skipped.
     */
    private void drawObjectSprite(final Graphics graphics, final ButtonFactory buttonFactory, int n, int n2) {
        if (!buttonFactory.visible || buttonFactory.spriteId == -1) {
            return;
        }
        int n3 = this.tileCells[(buttonFactory.tileX + buttonFactory.tileY * this.mapCols) * 4] >> 4 & 0xF;
        // Nibbles 12 to 15 count as -3 to 0, and y then gains 16 - n3. So nibble 4 moves the
        // sprite 12 down and nibble 13 moves it 18 down.
        if (n3 > 11) {
            n3 -= 15;
        }
        n2 += 16 - n3;
        final Button sprite = ButtonFactory.getSprite(buttonFactory.spriteId);
        if (sprite != null) {
            sprite.draw(graphics, buttonFactory.parts, n, n2, buttonFactory.direction, Game2.frameCount);
            buttonFactory.height = sprite.height;
        }
        else if (Game2.frameCount > this.lastMoveTick + 50) {
            final Button fallback = ButtonFactory.getSprite(20);
            fallback.draw(graphics, new int[] { 11, 201, 301, 0, 0, 0, 101 }, n, n2, 0, Game2.frameCount);
            buttonFactory.height = fallback.height;
        }
    }
    /**
     * Draws names, each over a colour-0 copy offset one pixel right and down, and speech according
     * to nameMode. Mode 0 shows the player's name and speech plus the names of ids 1000 and up.
     * Mode 1 shows name and speech for ids below 1000 and names for the rest. Other modes draw
     * nothing.
     */
    private void drawObjectName(final Graphics graphics, final ButtonFactory buttonFactory, final int n, final int n2) {
        if (this.tileCells == null) {
            return;
        }
        int n3 = this.tileCells[(buttonFactory.tileX + buttonFactory.tileY * this.mapCols) * 4] >> 4 & 0xF;
        if (n3 > 11) {
            n3 -= 15;
        }
        // The height-adjusted base; the name sits one font height above the sprite's top.
        final int n4 = n2 + (12 - n3);
        final int n5 = n4 - buttonFactory.height - Game2.fontHeight + 5;
        if (Game2.nameMode == 0) {
            if (buttonFactory == Battle.focusObject) {
                if (buttonFactory.name != null) {
                    Game2.drawText(graphics, n + 9, n5 + 1, buttonFactory.name, 0, 17);
                    Game2.drawText(graphics, n + 8, n5, buttonFactory.name, buttonFactory.nameColor, 17);
                }
                if (buttonFactory.speech.text != null) {
                    buttonFactory.speech.draw(graphics, 16777215, n + 8 - buttonFactory.speech.width / 2, n5 - Game2.fontHeight, false);
                }
            }
            else if (buttonFactory.id >= 1000 && buttonFactory.name != null) {
                Game2.drawText(graphics, n + 9, n5 + 1, buttonFactory.name, 0, 17);
                Game2.drawText(graphics, n + 8, n5, buttonFactory.name, buttonFactory.nameColor, 17);
            }
        }
        else if (Game2.nameMode == 1) {
            if (buttonFactory.id < 1000) {
                if (buttonFactory.name != null) {
                    Game2.drawText(graphics, n + 9, n5 + 1, buttonFactory.name, 0, 17);
                    Game2.drawText(graphics, n + 8, n5, buttonFactory.name, buttonFactory.nameColor, 17);
                }
                if (buttonFactory.speech.text != null) {
                    buttonFactory.speech.draw(graphics, 16777215, n + 8 - buttonFactory.speech.width / 2, n5 - Game2.fontHeight, false);
                }
            }
            else if (buttonFactory.name != null) {
                Game2.drawText(graphics, n + 9, n5 + 1, buttonFactory.name, 0, 17);
                Game2.drawText(graphics, n + 8, n5, buttonFactory.name, buttonFactory.nameColor, 17);
            }
        }
    }
    /**
     * Loads the map, then resets per-map state. moveState returns to 0 unless it is -4; the action
     * repeat and pending window action are cleared, monsters zeroed and input unlocked. Music
     * switches to track 0 if track 1 is playing, otherwise to track 5.
     */
    private void applyMapData(final byte[] array) {
        this.loadMap(array);
        if (this.moveState != -4) {
            this.moveState = 0;
        }
        this.nextActionTick = -1;
        Game2.windowManager.pendingAction = null;
        this.monsterCount = 0;
        Game2.inputLocked = false;
        if (Game2.painter.music.currentTrack == 1 && Game2.painter.music.playing) {
            Game2.painter.music.play(0, false);
        }
        else {
            Game2.painter.music.play(5, false);
        }
    }
    /**
     * Moves an object one half-tile toward its target, x before y, staying inside the map. Moving
     * right faces 4 and moving left faces 2. Vertical moves face 4 if the object already faced 3
     * or 4, otherwise 2.
     */
    private byte stepMonster(final ButtonFactory buttonFactory) {
        if (buttonFactory.targetX < buttonFactory.posX) {
            if (buttonFactory.posX <= 0) {
                return 2;
            }
            --buttonFactory.posX;
            buttonFactory.tileX = buttonFactory.posX / 2;
        }
        else {
            if (buttonFactory.targetX > buttonFactory.posX) {
                if (buttonFactory.posX < (this.mapCols - 1) * 2) {
                    ++buttonFactory.posX;
                    buttonFactory.tileX = buttonFactory.posX / 2;
                    buttonFactory.direction = 4;
                }
                return 2;
            }
            if (buttonFactory.targetY < buttonFactory.posY) {
                if (buttonFactory.posY > 0) {
                    --buttonFactory.posY;
                    buttonFactory.tileY = buttonFactory.posY / 2;
                    if (buttonFactory.direction == 3 || buttonFactory.direction == 4) {
                        buttonFactory.direction = 4;
                        return 2;
                    }
                    buttonFactory.direction = 2;
                }
                return 2;
            }
            if (buttonFactory.targetY <= buttonFactory.posY) {
                return 2;
            }
            if (buttonFactory.posY >= (this.mapRows - 1) * 2) {
                return 2;
            }
            ++buttonFactory.posY;
            buttonFactory.tileY = buttonFactory.posY / 2;
            if (buttonFactory.direction == 3 || buttonFactory.direction == 4) {
                buttonFactory.direction = 4;
                return 2;
            }
        }
        buttonFactory.direction = 2;
        return 2;
    }
    /**
     * Snaps an object to a tile: position and target both become tile * 2, and any pending moves
     * are cleared.
     */
    private static byte setObjectPosition(final ButtonFactory buttonFactory, final int n, final int n2) {
        buttonFactory.tileX = n;
        buttonFactory.tileY = n2;
        buttonFactory.targetX = n * 2;
        buttonFactory.targetY = n2 * 2;
        buttonFactory.posX = buttonFactory.targetX;
        buttonFactory.posY = buttonFactory.targetY;
        if (buttonFactory.moveQueue != null) {
            buttonFactory.moveQueue = "";
        }
        return 1;
    }
    /**
     * Removes the first object with the id, in the current list order.
     */
    private void removeObject(final int n) {
        for (int i = 0; i < this.objects.size(); ++i) {
            if (((ButtonFactory)this.objects.elementAt(i)).id == n) {
                this.objects.removeElementAt(i);
                break;
            }
        }
    }
    /**
     * Clamps the camera to [0, map pixels - view]. A 30-column map allows x from 0 to 480 - 240 =
     * 240; a map no wider than the screen allows only 0.
     */
    private void setCamera(final int cameraX, final int cameraY) {
        this.cameraX = cameraX;
        this.cameraY = cameraY;
        if (this.cameraX < 0) {
            this.cameraX = 0;
        }
        else if (this.cameraX > this.mapCols * 16 - this.viewWidth) {
            this.cameraX = this.mapCols * 16 - this.viewWidth;
        }
        if (this.cameraY < 0) {
            this.cameraY = 0;
        }
        else if (this.cameraY > this.mapRows * 16 - this.viewHeight) {
            this.cameraY = this.mapRows * 16 - this.viewHeight;
        }
    }
    /**
     * Centres on the object's tile, repaints mapBuffer fully, and syncs bufCamera so the next
     * frame does not scroll.
     */
    private void centerOn(final ButtonFactory buttonFactory) {
        this.setCamera(buttonFactory.tileX * 16 - this.viewWidth / 2, buttonFactory.tileY * 16 - this.viewHeight / 2);
        this.renderMapBuffer(this.cameraX, this.cameraY);
        this.bufCameraX = this.cameraX;
        this.bufCameraY = this.cameraY;
    }
    /**
     * Returns the last object in list order with the id, or null; the order is the posY order left
     * by sortByY.
     */
    private ButtonFactory findObject(final int n) {
        ButtonFactory buttonFactory = null;
        for (int i = this.objects.size() - 1; i >= 0; --i) {
            buttonFactory = (ButtonFactory)this.objects.elementAt(i);
            if (buttonFactory.id == n) {
                return buttonFactory;
            }
        }
        return null;
    }
    /**
     * Takes a half-tile position. On a whole tile, when no multi-step path is running, it
     * interacts with an object of id 1000 or more standing there, as a tap would. Returns true if
     * such an object was found.
     */
    public final boolean checkTrigger(final int n, final int n2) {
        if (Battle.multiStepPath) {
            return false;
        }
        // Odd positions are ignored, except where either coordinate is 2 or less.
        if ((n % 2 == 1 || n2 % 2 == 1) && n > 2 && n2 > 2) {
            return false;
        }
        for (int i = 0; i < this.objects.size(); ++i) {
            final ButtonFactory buttonFactory = (ButtonFactory)this.objects.elementAt(i);
            if (buttonFactory.tileX == n / 2 && buttonFactory.tileY == n2 / 2 && buttonFactory.id >= 1000) {
                final String message = buttonFactory.interact();
                Game2.touchTarget = null;
                this.nextActionTick = -1;
                if (message != null) {
                    if (Game2.windowManager.windows.size() == 0) {
                        Game2.messages.addElement(message);
                    }
                }
                else {
                    Game2.inputLocked = true;
                    Game2.sendCommand("o 1 " + buttonFactory.id);
                    Game2.waitTimer = 60;
                }
                return true;
            }
        }
        return false;
    }
    /**
     * Returns the obstacle code at half-tile position (n, n2) if it applies when arriving with
     * direction n3, otherwise 0.
     */
    public final int findEncounter(final int n, final int n2, final int n3) {
        if ((n % 2 == 1 || n2 % 2 == 1) && n > 2 && n2 > 2) {
            return 0;
        }
        final int n4 = n / 2;
        final int n5 = n2 / 2;
        for (int i = 0; i < this.obstacles.length / 4; ++i) {
            if (this.obstacles[i * 4] == n4 && this.obstacles[i * 4 + 1] == n5) {
                final short n6 = (short)((this.obstacles[i * 4 + 2] & 0xFF) + ((this.obstacles[i * 4 + 3] & 0xFF) << 8));
                // Codes 1001 to 4999 fire from any direction. Codes 5000 to 19999 fire from one
                // direction only: 5000s from up (1), 6000-7999 down (6), 8000-11999 left (2),
                // 12000 and above right (5). So code 9000 with direction 2 returns 9000, and with
                // direction 5 returns 0.
                if (n6 > 1000 && n6 < 5000) {
                    return n6;
                }
                if (n6 >= 5000 && n6 < 20000) {
                    if (n3 == 5 && n6 >= 12000) {
                        return n6;
                    }
                    if (n3 == 2 && n6 >= 8000 && n6 < 12000) {
                        return n6;
                    }
                    if (n3 == 6 && n6 >= 6000 && n6 < 8000) {
                        return n6;
                    }
                    if (n3 == 1 && n6 >= 5000 && n6 < 6000) {
                        return n6;
                    }
                }
            }
        }
        return 0;
    }
    /**
     * Text for the obstacle under half-tile position (n, n2). Its code divided by 100 is looked up
     * in npcTexts, so 1234 uses key 12. Returns null when no obstacle or key matches.
     */
    private String getBubbleText(final int n, final int n2) {
        if ((n % 2 == 1 || n2 % 2 == 1) && n > 2 && n2 > 2) {
            return null;
        }
        final int n3 = n / 2;
        final int n4 = n2 / 2;
        if (this.obstacles == null) {
            return null;
        }
        for (int i = 0; i < this.obstacles.length / 4; ++i) {
            if (this.obstacles[i * 4] == n3 && this.obstacles[i * 4 + 1] == n4) {
                final Integer value = new Integer((this.obstacles[i * 4 + 2] & 0xFF) + ((this.obstacles[i * 4 + 3] & 0xFF) << 8));
                for (int j = 0; j < this.npcTexts.size(); j += 2) {
                    if (this.npcTexts.elementAt(j).equals(new Integer(value.intValue() / 100))) {
                        return (String)this.npcTexts.elementAt(j + 1);
                    }
                }
                return null;
            }
        }
        return null;
    }
    // a leading 127 marks a two-byte little-endian value, smaller bytes are the value itself
    private int readVarInt(final byte[] array, final int n) {
        // Reading 127, 0x34, 0x12 gives 0x1234 (4660) and advances 3 bytes.
        if (array[n] == Byte.MAX_VALUE) {
            this.readPos = n + 3;
            return (array[n + 2] & 0xFF) << 8 | (array[n + 1] & 0xFF);
        }
        // Any other byte is returned as is, negative values included, and advances 1.
        if (array[n] < Byte.MAX_VALUE) {
            this.readPos = n + 1;
            return array[n];
        }
        return -1;
    }
    /**
     * Reads a UTF-8 string whose first byte is the length + 128. For 133, n2 is 5, four text bytes
     * are copied, and readPos moves 6 past the start. An exception returns an empty string.
     */
    private String readString(final byte[] array, final int n) {
        try {
            final int n2;
            final byte[] array2 = new byte[(n2 = (array[n] & 0xFF) - 128) - 1];
            System.arraycopy(array, n + 1, array2, 0, n2 - 1);
            this.readPos = n + n2 + 1;
            return new String(array2, "UTF-8");
        }
        catch (Exception ex) {
            return "";
        }
    }
    /**
     * Bounds check for cell-edit packets, which also rejects cells past the end of tileCells.
     */
    private boolean isOnMap(final int col, final int row) {
        return this.tileCells != null && col >= 0 && row >= 0 && col < this.mapCols && row < this.mapRows && (row * this.mapCols + col) * 4 + 3 < this.tileCells.length;
    }
    /**
     * Eight colours; the index is taken modulo 8.
     */
    private static int getPaletteColor(final int n) {
        return new int[] { 16777215, 16776960, 65535, 65280, 16711935, 12632256, 16711680, 255 }[n % 8];
    }
    /**
     * Selection sort by ascending posY, in place; objects with equal posY may swap order.
     */
    private static void sortByY(final Vector vector) {
        for (int size = vector.size(), i = 0; i < size - 1; ++i) {
            int n = i;
            ButtonFactory buttonFactory = (ButtonFactory)vector.elementAt(i);
            for (int j = i + 1; j < size; ++j) {
                final ButtonFactory buttonFactory2 = (ButtonFactory)vector.elementAt(j);
                if (buttonFactory.posY > buttonFactory2.posY) {
                    buttonFactory = buttonFactory2;
                    n = j;
                }
            }
            if (i != n) {
                final ButtonFactory buttonFactory3 = (ButtonFactory)vector.elementAt(i);
                vector.setElementAt(buttonFactory, i);
                vector.setElementAt(buttonFactory3, n);
            }
        }
    }
    /**
     * Translates packet directions: 0, 2 and 6 become 3, 4 becomes 1, and other values pass
     * through.
     */
    private static byte mapDirection(final int n) {
        switch (n) {
            case 0:
            case 2:
            case 6: {
                return 3;
            }
            case 4: {
                return 1;
            }
            default: {
                return (byte)n;
            }
        }
    }
    /**
     * Draws the HUD on top: area name, clock, auto-play label, mail icon, and party panels with an
     * experience bar, or soft keys when no party stats exist.
     */
    private void drawHud(final Graphics graphics) {
        graphics.setClip(0, 0, Game2.screenWidth, Game2.screenHeight);
        if (Game2.windowManager.areaName != null) {
            final int stringWidth = Game2.font.stringWidth(Game2.windowManager.areaName);
            Game2.drawPanel(graphics, "tou7", Game2.screenWidth - stringWidth - 6, 0, stringWidth + 6, Game2.fontHeight);
            graphics.drawImage(this.titleImage, Game2.screenWidth - 11 - stringWidth, Game2.fontHeight - 6, 0);
            graphics.setColor(0);
            graphics.drawString(Game2.windowManager.areaName, Game2.screenWidth - 1, 1, 24);
            graphics.setColor(16777215);
            graphics.drawString(Game2.windowManager.areaName, Game2.screenWidth - 2, 0, 24);
        }
        // Zero-padded clock: hour 9, minute 5 gives "09:05".
        String s = "";
        if (Game2.hour < 10) {
            s = "0";
        }
        String s2 = s + Game2.hour + ":";
        if (Game2.minute < 10) {
            s2 += "0";
        }
        final String string = s2 + Game2.minute;
        Game2.painter.drawNumberString(graphics, Game2.screenWidth - 37, Game2.fontHeight + 5, string, 0, -1);
        if (Game2.windowManager.autoPlay) {
            graphics.setFont(Game2.font);
            graphics.drawString("挂机", Game2.screenWidth - 36, 2 * Game2.fontHeight + 5, 20);
        }
        // Unread mail blinks between icons 23 and 42, four frames each.
        if (Game2.windowManager.mailbox.unreadCount > 0) {
            if (Game2.frameCount % 8 > 3) {
                Game2.painter.drawIcon(graphics, Game2.screenWidth - 27, Game2.fontHeight + 10, 23);
            }
            else {
                Game2.painter.drawIcon(graphics, Game2.screenWidth - 27, Game2.fontHeight + 10, 42);
            }
        }
        // An open MenuPanel2 hides the experience bar and the soft keys.
        boolean b = false;
        for (int i = 0; i < Game2.windowManager.windows.size(); ++i) {
            if (Game2.windowManager.windows.elementAt(i) instanceof MenuPanel2) {
                b = true;
                break;
            }
        }
        if (Game2.windowManager.partyNames != null) {
            graphics.setClip(0, 0, Game2.screenWidth, Game2.screenHeight);
            // Member 0 gets a small panel at (0, 0) from its stats row [sprite, part, number, bar,
            // bar, exp]. Member 1 gets one at (80, 0) with no part. Members from index 2 get
            // larger panels stacked 35 pixels apart from y 50.
            if (Game2.windowManager.partyNames[0].length() > 0) {
                this.drawLeftPanel(graphics, 0, 0, Game2.windowManager.partyStats[0][0], Game2.windowManager.partyStats[0][1], "" + Game2.windowManager.partyStats[0][2], Game2.windowManager.partyStats[0][3], Game2.windowManager.partyStats[0][4]);
            }
            if (Game2.windowManager.partyNames.length > 1 && Game2.windowManager.partyNames[1] != null) {
                this.drawLeftPanel(graphics, 80, 0, Game2.windowManager.partyStats[1][0], -1, "" + Game2.windowManager.partyStats[1][1], Game2.windowManager.partyStats[1][2], Game2.windowManager.partyStats[1][3]);
            }
            int offsetY = 0;
            for (int j = 2; j < Game2.windowManager.partyStats.length; ++j) {
                this.drawRightPanel(graphics, 0, 50 + offsetY, Game2.windowManager.partyStats[j][0], Game2.windowManager.partyStats[j][1], "" + Game2.windowManager.partyStats[j][2], Game2.windowManager.partyStats[j][3], Game2.windowManager.partyStats[j][4]);
                offsetY += 35;
            }
            if (b) {
                return;
            }
            final int exp;
            // The experience bar shows only when exp is not -1, a player exists and the player is
            // above the bottom 60 pixels.
            if ((exp = Game2.windowManager.partyStats[0][5]) != -1 && Battle.focusObject != null && Battle.focusObject.posY * 8 - this.cameraY < Game2.screenHeight - 60) {
                graphics.drawImage(this.shortMenuImage, (Game2.screenWidth - this.shortMenuImage.getWidth()) / 2, Game2.screenHeight - this.shortMenuImage.getHeight(), 20);
                // the experience bar layout depends on the menu skin width
                if (this.shortMenuImage.getWidth() == 320) {
                    // The fill width is exp percent of the skin's bar: exp 50 on the 176-wide skin
                    // gives 43 pixels.
                    final int barWidth = exp * 210 / 100;
                    graphics.setClip((Game2.screenWidth - this.shortMenuImage.getWidth()) / 2 + 63, Game2.screenHeight - this.shortMenuImage.getHeight() + 2, barWidth, 3);
                    graphics.drawImage(Game2.loadImage("expbar"), (Game2.screenWidth - this.shortMenuImage.getWidth()) / 2 + 63, Game2.screenHeight - this.shortMenuImage.getHeight() + 2, 20);
                    for (int k = 0; k < barWidth; ++k) {
                        graphics.setColor(12087308);
                        graphics.drawLine(63 + k * 21, Game2.screenHeight - 33, 63 + k * 21, Game2.screenHeight - 33 + 6);
                    }
                }
                else if (this.shortMenuImage.getWidth() == 176) {
                    final int barWidth = exp * 86 / 100;
                    graphics.setClip((Game2.screenWidth - this.shortMenuImage.getWidth()) / 2 + 45, Game2.screenHeight - this.shortMenuImage.getHeight() + 4, barWidth, 3);
                    graphics.drawImage(Game2.loadImage("expbar"), (Game2.screenWidth - this.shortMenuImage.getWidth()) / 2 + 45, Game2.screenHeight - this.shortMenuImage.getHeight() + 4, 20);
                    for (int k = 0; k < barWidth; ++k) {
                        graphics.setColor(12087308);
                        graphics.drawLine(45 + k * 9, Game2.screenHeight - 28, 45 + k * 9, Game2.screenHeight - 28 + 6);
                    }
                }
                else if (this.shortMenuImage.getWidth() == 208) {
                    final int barWidth = exp * 110 / 100;
                    graphics.setClip((Game2.screenWidth - this.shortMenuImage.getWidth()) / 2 + 52, Game2.screenHeight - this.shortMenuImage.getHeight() + 3, barWidth, 3);
                    graphics.drawImage(Game2.loadImage("expbar"), (Game2.screenWidth - this.shortMenuImage.getWidth()) / 2 + 52, Game2.screenHeight - this.shortMenuImage.getHeight() + 3, 20);
                    for (int k = 0; k < barWidth; ++k) {
                        graphics.setColor(12087308);
                        graphics.drawLine(53 + k * 11, Game2.screenHeight - 29, 53 + k * 11, Game2.screenHeight - 29 + 6);
                    }
                }
                else {
                    final int barWidth = exp * 130 / 100;
                    graphics.setClip((Game2.screenWidth - this.shortMenuImage.getWidth()) / 2 + 59, Game2.screenHeight - this.shortMenuImage.getHeight() + 3, barWidth, 3);
                    graphics.drawImage(Game2.loadImage("expbar"), (Game2.screenWidth - this.shortMenuImage.getWidth()) / 2 + 59, Game2.screenHeight - this.shortMenuImage.getHeight() + 3, 20);
                    for (int k = 0; k < barWidth; ++k) {
                        graphics.setColor(12087308);
                        graphics.drawLine(59 + k * 13, Game2.screenHeight - 30, 59 + k * 13, Game2.screenHeight - 30 + 6);
                    }
                }
            }
        }
        // Soft-key labels are drawn only when no party stats exist and no MenuPanel2 is open.
        if (!b && Game2.windowManager != null && Game2.windowManager.partyStats == null) {
            Game2.painter.drawSoftKeys(graphics, "菜单", "系统", false);
        }
    }
    /**
     * Small panel: the number padded to three digits ("7" becomes "007"), an icon with an optional
     * part, and two bars whose empty share is covered in colour 0 from the right end.
     */
    private void drawLeftPanel(final Graphics graphics, final int n, final int n2, final int n3, final int n4, String s, final int n5, final int n6) {
        for (; s.length() < 3; s = "0" + s) {}
        graphics.drawImage(this.shortButtonImage, n, n2, 0);
        final Button sprite = ButtonFactory.getSprite(n3);
        if (sprite != null) {
            if (n4 != -1) {
                this.iconArgs[0] = n3;
                this.iconArgs[1] = n4;
                sprite.draw(graphics, this.iconArgs, n + 20, n2 + 35, 0, 0);
            }
            else {
                sprite.draw(graphics, null, n + 20, n2 + 35, 0, 0);
            }
        }
        this.drawNumber(graphics, n + 30, n2 + 35, s);
        graphics.setClip(0, 0, Game2.screenWidth, Game2.screenHeight);
        graphics.setColor(0);
        // A value of 60 gives (100 - 60) * 29 / 100 = 11 pixels covered, from n + 52 to n + 63.
        final int hpGap = (100 - n5) * 29 / 100;
        graphics.fillRect(n + 63 - hpGap, n2 + 20, hpGap, 3);
        final int mpGap = (100 - n6) * 26 / 100;
        graphics.fillRect(n + 60 - mpGap, n2 + 28, mpGap, 3);
    }
    /**
     * Larger panel with the same scheme, its own image and smaller bars.
     */
    private void drawRightPanel(final Graphics graphics, final int n, final int n2, final int n3, final int n4, String s, final int n5, final int n6) {
        for (; s.length() < 3; s = "0" + s) {}
        graphics.drawImage(this.buttonImage, n, n2, 0);
        final Button sprite = ButtonFactory.getSprite(n3);
        if (sprite != null) {
            if (n4 != -1) {
                this.iconArgs[0] = n3;
                this.iconArgs[1] = n4;
                sprite.draw(graphics, this.iconArgs, n + 12, n2 + 27, 0, 0);
            }
            else {
                sprite.draw(graphics, null, n + 12, n2 + 27, 0, 0);
            }
        }
        this.drawNumber(graphics, n + 26, n2 + 4, s);
        graphics.setClip(0, 0, Game2.screenWidth, Game2.screenHeight);
        graphics.setColor(0);
        final int hpGap = (100 - n5) * 26 / 100;
        graphics.fillRect(n + 53 - hpGap, n2 + 14, hpGap, 2);
        final int mpGap = (100 - n6) * 22 / 100;
        graphics.fillRect(n + 49 - mpGap, n2 + 21, mpGap, 2);
    }
    /**
     * Each digit is a 4 by 5 cell of digitsImage, chosen by shifting the image left by 4 * digit,
     * so '3' shifts it 12; glyphs are placed 5 pixels apart.
     */
    private void drawNumber(final Graphics graphics, int n, final int n2, final String s) {
        for (int i = 0; i < s.length(); ++i) {
            graphics.setClip(n, n2, 4, 5);
            graphics.drawImage(this.digitsImage, n - 4 * (s.charAt(i) - '0'), n2, 0);
            n += 5;
        }
    }
    /**
     * Repeats the static initializers' effects: the MultiME report, waitTicks -1 and multiStepPath
     * false.
     */
    public static void staticClinitSuperClone ( ) {
        MultiME.classLoaded ( "hw" );
        waitTicks = -1;
        multiStepPath = false;
    }

    /**
     * Resets static state, dropping the shared buffers, tile sheets and focus object; waitTicks
     * becomes 0 here.
     */
    public static void staticSuperCleaningRoutine ( ) {
        timerBase = 0;
        killCycle = 0;
        backBuffer = null;
        mapBuffer = null;
        needRedraw = false;
        tileImages = null;
        focusObject = null;
        waitTicks = 0;
        waitTotal = 0;
        multiStepPath = false;
    }
}
