/*
 * Runs the on-map part of a tile-based game. It decodes a map blob into tile sets, per-cell data,
 * overlays and triggers. It consumes queued server input, both text commands and binary packets,
 * that add, move and remove actors, patch cells and drive scripted story sequences. handleKey
 * advances the story and actor movement, handlePointer turns touches into triggers, menus or
 * paths, and paint draws each frame from a double-buffered scrolling map, then actors, the top
 * tile layer, labels, text and HUD. The static fields (screen buffers, tile sheets, player, wait
 * countdown) are shared by every instance and are reset by staticSuperCleaningRoutine.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class BattleSession implements Renderable {
    static {
        MultiME.classLoaded("ds");
        waitTimer = -1;
        pathActive = false;
    }

    /**
     * Set to -200 by the first constructor call that finds it at 0, so the initial kill cycle of
     * 200 is set only once per session; the cleanup routine zeroes it again.
     */
    public static int killCycleBase;

    /**
     * Starts at 200. "<r>killcycle n" replaces it with n * 1000 / 150, so n = 3 gives 20 and n =
     * 15 gives 100 (integer division).
     */
    public static int killCycle;

    public static Object sharedState;

    /**
     * Game.tick at the last map load; drawActor waits 50 ticks past it before painting the
     * fallback sprite for actors whose own sprite is still missing.
     */
    public int lastRetryTick;

    /**
     * Map width in 16-pixel cells, taken from header byte 18 of the map data; together with
     * mapHeight it sizes cellData, walkable and the camera clamp.
     */
    public byte mapWidth;

    public byte mapHeight;

    /**
     * Visible map width in pixels, the smaller of 16 * mapWidth and the screen width, so a 10-cell
     * map gets 160 and a 30-cell map gets 240.
     */
    public int viewWidth;

    public int viewHeight;

    /**
     * Combatant objects on the map. paint sorts them by tileY every frame, so index order changes;
     * findActor and removeActor match by npcCode, not by index.
     */
    public Vector actors;

    /**
     * npcCode of the actor the camera and the player's input follow; set by "<r>walk" and
     * "<r>follow" and used to find the player again when it is null.
     */
    public short targetId;

    /**
     * Tick of the last key-driven step, or -1 when no held movement is running. handleKey compares
     * it with Game.tick to repeat or finish a move.
     */
    public volatile int actionTimer;

    /**
     * Screen-sized image that drawBufferedTiles draws the shifted map into before it is swapped
     * with frontBuffer; shared by all instances and created only once.
     */
    public static Image backBuffer;

    public Graphics backGraphics;

    /**
     * Screen-sized image holding the last fully drawn tile layer; paint blits it, and a combat
     * start hands it to the battle screen as its background.
     */
    public static Image frontBuffer;

    /**
     * When true, drawBufferedTiles returns at once and draws nothing. The constructor sets it and
     * renderMapBuffer clears it, so the map is drawn only after a full render.
     */
    public static boolean bufferReady;

    public Graphics frontGraphics;

    /**
     * 0 lets keys and path steps move the player; "<r>follow" sets -3 and "<r>stop" sets -4, both
     * of which block those moves. applyMap resets it to 0 unless it is -4.
     */
    public byte walkMode;

    public int monsterCount;

    /**
     * Read cursor into the packet being parsed; readVarInt and readString move it past what they
     * consumed, and parsePacket starts it at 3, just after the header.
     */
    public int readPos;

    /**
     * Map pixel shown at the left edge of the view; setCamera keeps it between 0 and 16 * mapWidth
     * - viewWidth.
     */
    public int cameraX;

    public int cameraY;

    /**
     * Camera position that frontBuffer was drawn for; drawBufferedTiles shifts the old image by
     * the difference between this and cameraX/cameraY.
     */
    public int bufferCameraX;

    public int bufferCameraY;

    /**
     * Indexed by the low nibble of cell byte 0; values 0 to 14 draw from a tile set, while 15
     * means the cell uses the tile table instead.
     */
    public TileSet[] tileSets;

    /**
     * Eight tile sheets read from numbered resources the first time any map loads, then kept for
     * every later map.
     */
    public static Image[] tileSheets;

    /**
     * Per tile, the number of extra animation frames stored after its first index; 0 means a still
     * tile.
     */
    public byte[] tileAnimFrames;

    /**
     * Per tile, its sheet index. Indices below 512 address tileSheets with 64 tiles per sheet; 512
     * and above address bigTiles with 16 tiles per strip.
     */
    public short[] tileIndex;

    public Image[] bigTiles;

    /**
     * 12-byte records: byte 0 is the index of the image in overlayImages, bytes 4-5 and 6-7 are
     * little-endian map pixel x and y, 8 and 9 width and height, 10 the visible flag and 11 the
     * overlay id used by show, hide and anim commands.
     */
    public byte[] overlays;

    public Vector overlayImages;

    /**
     * 4-byte records: cell x, cell y and a 16-bit little-endian value. The value decides touch
     * commands, walk-on triggers and, divided by 100, the key into textTable.
     */
    public byte[] triggers;

    /**
     * Alternating Integer keys and String texts filled by "<r>tns"; a map change replaces it with
     * an empty Vector.
     */
    public Vector textTable;

    public String floatingText;

    /**
     * Four bytes per cell: byte 0 holds the tile set in its low nibble (15 = tile table) and
     * ground height in its high nibble, byte 1 the base tile, byte 2 the upper tile (255 = none),
     * byte 3 the walkable value in its low nibble and 0x80 for an upper tile drawn above actors.
     */
    public byte[] cellData;

    /**
     * Two-byte (x, y) cell positions found by loadMap whose tiles animate; drawSpecialTiles
     * repaints them every frame over the buffered map, which holds only one frame.
     */
    public Vector blockedCells;

    /**
     * Overlay id, jump flag and target x and y from "<r>anim"; paint hands it to moveOverlay every
     * frame while it is set.
     */
    public int[] animParams;

    /**
     * Actor that key, touch and path movement act on. It is looked up lazily from targetId, so any
     * code that uses it must allow for null after a map or actor change.
     */
    public static Combatant player;

    /**
     * Screen offset that centres a map smaller than the screen; every tile, overlay and actor is
     * drawn at its map position plus this origin.
     */
    public int originX;

    public int originY;

    /**
     * Pending "<a>" story lines. It is non-null only while a story runs, and handleKey then feeds
     * every call to advanceStory instead of handling the key.
     */
    public Vector storyQueue;

    /**
     * State of the current timed story step: [0] is its kind (1 shake, 2 camera pan, 3 text popup,
     * 4 wait, 5 set by 'a'), [1] its remaining steps, [2] and [3] pan targets. advanceStory counts
     * down kinds 1 to 4; kind 5 stays until renderMapBuffer clears the field.
     */
    public int[] scriptState;

    /**
     * Name attached to "storyend" when the story queue runs dry; cleared after it is sent.
     */
    public String storyName;

    public Image storyImage;

    /**
     * Background drawn over the whole screen while set; story step 't' sets it or clears it.
     */
    public String frameName;

    /**
     * Paint calls left in the "<r>wait" countdown, -1 when idle. While it is positive, runCommand
     * lets only "<r>walk" through and runCommands reports -1.
     */
    public static int waitTimer;

    public static int waitTotal;

    /**
     * Command sent once the countdown reaches zero, followed by unlocking input.
     */
    public String waitNextCmd;

    /**
     * Countdown text; its first '*' is replaced by waitTimer / 10 + 1 on each frame.
     */
    public String waitText;

    /**
     * Current random offset applied to the screen graphics by a shake step; it is undone before
     * each new offset is applied.
     */
    public int shakeX;

    public int shakeY;

    /**
     * Whether the blinking story indicator is drawn; story step 'h' clears it and the end of a
     * story sets it again.
     */
    public boolean showStoryText;

    public Image titleImage;

    public Image cardBackground;

    public Image targetCardBackground;

    /**
     * [row][column] grid of 1 for passable and 0 for blocked cells, taken from the low nibble of
     * cell byte 3 at map load; the path finder and touch checks read it.
     */
    private int[][] walkable;

    private PathFinder pathFinder;

    /**
     * ScrollPos steps from PathFinder.findPath; followPath consumes one node every second tick.
     */
    public Vector pathNodes;

    /**
     * Pixel position of the last consumed path node; followPath compares it with the next node to
     * choose the step direction.
     */
    private ScrollPos pathCursor;

    /**
     * Tick of the last path step, so several paint calls in one tick take only one node.
     */
    private int pathTick;

    /**
     * True while more than one path node remains; isActorAt returns false then, so walking a path
     * does not open actor menus on the way.
     */
    public static boolean pathActive;

    public boolean tilesDirty;

    public Image shortMenuImage;

    /**
     * Grows by one per frame while a too-wide floating text is shown and is reset when the player
     * stands on a cell without text.
     */
    public int textScroll;

    /**
     * Reused argument array for card sprites: slot 0 is the sprite id and slot 1 the frame.
     */
    public int[] cardArgs;

    /**
     * Strip of digit glyphs, each 4 pixels wide, which drawNumber clips one at a time.
     */
    public Image numberImage;

    /**
     * Fixes the screen at 240 by 320 before the buffers are made, loads the HUD images and creates
     * the two shared screen buffers only if an earlier instance has not already created them.
     */
    public BattleSession() {
        this.textTable = new Vector();
        this.pathNodes = new Vector();
        this.pathCursor = new ScrollPos();
        this.tilesDirty = true;
        this.showStoryText = true;
        this.cardArgs = new int[7];
        int[] colors = {16751913, 16767744, 16345600};
        Game.screenWidth = 240;
        Game.screenHeight = 320;
        this.actors = new Vector();
        this.blockedCells = new Vector();
        // killCycleBase is 0 only before the first construction and after the cleanup routine, so
        // later instances keep the current kill cycle.
        if (killCycleBase == 0) {
            killCycle = 200;
            killCycleBase = -200;
        }
        this.titleImage = Game.loadImage("title");
        this.targetCardBackground = Game.loadImage("b2");
        this.cardBackground = Game.loadImage("b1");
        Game.loadImage("chat");
        this.numberImage = Game.loadImage("snum");
        this.shortMenuImage = Game.loadImage("shortmenu");
        if (frontBuffer == null)
            frontBuffer = Image.createImage(Game.screenWidth, Game.screenHeight);
        if (backBuffer == null)
            backBuffer = Image.createImage(Game.screenWidth, Game.screenHeight);
        // Marks the buffers ready, which makes drawBufferedTiles skip drawing until
        // renderMapBuffer has rendered a map into frontBuffer.
        bufferReady = true;
    }

    /**
     * Loads the eight sheets only while tileSheets is null, so every map after the first reuses
     * them until the cleanup routine clears the field.
     */
    private static void loadTileSheets() {
        if (tileSheets == null) {
            tileSheets = new Image[8];
            for (int i = 0; i < 8; i++) {
                String path = "/d/" + i + ".dat";
                byte[] data;
                // The decode call gets the low byte of the file length as its second argument; a
                // 1300-byte file gives 1300 - 5 * 256 = 20. The array is then turned into an
                // image.
                Game.decode(data = Game.readResource(path), (byte)(data.length & 0xFF));
                tileSheets[i] = Image.createImage(data, 0, data.length);
            }
        }
    }

    /**
     * Rebuilds all map state from one blob: the header's little-endian offsets point at the
     * tile-set table (bytes 4-5), tile table (8-9), overlay table (12-13) and trigger table
     * (16-17), with counts in bytes 2, 6, 10 and 14. The cell grid follows at offset 20. Actors
     * are cleared, so a new map starts empty until packets add them.
     */
    private void loadMap(byte[] data) {
        this.lastRetryTick = Game.tick;
        loadTileSheets();
        this.actors.removeAllElements();
        this.blockedCells.removeAllElements();
        this.overlays = new byte[0];
        this.overlayImages = null;
        int tileSetCount = data[2] & 0xF;
        int tileSetTable = (data[4] & 0xFF) + ((data[5] & 0xFF) << 8);
        this.tileSets = new TileSet[tileSetCount];
        for (int i = 0; i < tileSetCount; i++) {
            // Each table entry is a little-endian offset and length pair, so the bytes 0x34, 0x12
            // give 0x1234 = 4660.
            int offset = (data[tileSetTable + 4 * i] & 0xFF) + ((data[tileSetTable + 4 * i + 1] & 0xFF) << 8);
            int length = (data[tileSetTable + 4 * i + 2] & 0xFF) + ((data[tileSetTable + 4 * i + 3] & 0xFF) << 8);
            if (offset == 0) {
                // offset 0 means the tile set lives in an external resource numbered by the length field
                byte[] external = Game.readResource("/d/" + length + ".tij");
                // The first two bytes of the external resource are skipped, so the tile set is
                // built from everything after them.
                this.tileSets[i] = new TileSet(external, 2, external.length - 2);
            } else {
                this.tileSets[i] = new TileSet(data, offset, length);
            }
        }
        int tileCount = data[6] & 0xFF;
        int tileTable = (data[8] & 0xFF) + ((data[9] & 0xFF) << 8);
        this.tileAnimFrames = new byte[tileCount];
        this.tileIndex = new short[tileCount];
        // Highest tile index seen; it decides whether big tile strips exist and how many are
        // needed.
        short maxIndex = 0;
        for (int i = 0; i < tileCount; i++) {
            this.tileAnimFrames[i] = data[tileTable + i * 3];
            this.tileIndex[i] = (short)(data[tileTable + i * 3 + 1] & 0xFF);
            this.tileIndex[i] += (data[tileTable + i * 3 + 2] & 0xFF) << 8;
            if (this.tileIndex[i] > maxIndex)
                maxIndex = this.tileIndex[i];
        }
        if (maxIndex >= 512) {
            // Rounds the count of big indices up to whole strips of 16: a maximum of 540 covers
            // indices 512 to 540, 29 tiles, so 29 / 16 = 1 with a remainder gives 2 strips.
            int sheetCount = (maxIndex - 512 + 1) / 16;
            if ((maxIndex - 512 + 1) % 16 != 0)
                sheetCount++;
            this.bigTiles = new Image[sheetCount];
            // The big strip table starts right after the 3-byte tile entries, and each entry is
            // another offset and length pair.
            int sheetTable = tileTable + tileCount * 3;
            for (int i = 0; i < sheetCount; i++) {
                int offset = (data[sheetTable + 4 * i] & 0xFF) + ((data[sheetTable + 4 * i + 1] & 0xFF) << 8);
                int length = (data[sheetTable + 4 * i + 2] & 0xFF) + ((data[sheetTable + 4 * i + 3] & 0xFF) << 8);
                this.bigTiles[i] = Image.createImage(data, offset, length);
            }
        } else {
            this.bigTiles = null;
        }
        int overlayCount;
        if ((overlayCount = data[10] & 0xFF) > 0) {
            this.overlayImages = new Vector();
            int overlayTable = (data[12] & 0xFF) + ((data[13] & 0xFF) << 8);
            // The raw records are copied first; the loop then overwrites byte 0 of each with the
            // index of its decoded image in overlayImages.
            this.overlays = new byte[overlayCount * 12];
            System.arraycopy(data, overlayTable, this.overlays, 0, this.overlays.length);
            for (int i = 0; i < overlayCount; i++) {
                int offset = (data[overlayTable + 12 * i] & 0xFF) + ((data[overlayTable + 12 * i + 1] & 0xFF) << 8);
                int length = (data[overlayTable + 12 * i + 2] & 0xFF) + ((data[overlayTable + 12 * i + 3] & 0xFF) << 8);
                boolean found = false;
                // overlayImages holds pairs of (data offset, image); reuse images already decoded
                for (int j = 0; j < this.overlayImages.size(); j += 2) {
                    if (offset == ((Integer)this.overlayImages.elementAt(j)).intValue()) {
                        // An overlay whose image offset was already decoded points at that image;
                        // a match at pair index j = 0 stores 1.
                        this.overlays[i * 12] = (byte)(j + 1);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    this.overlayImages.addElement(new Integer(offset));
                    this.overlayImages.addElement(Image.createImage(data, offset, length));
                    // The newly added image sits at the last index, so the first distinct image is
                    // 1, the second 3, and so on.
                    this.overlays[i * 12] = (byte)(this.overlayImages.size() - 1);
                }
            }
        }
        int triggerCount = data[14] & 0xFF;
        int triggerTable = (data[16] & 0xFF) + ((data[17] & 0xFF) << 8);
        this.triggers = new byte[triggerCount * 4];
        System.arraycopy(data, triggerTable, this.triggers, 0, this.triggers.length);
        this.mapWidth = data[18];
        this.mapHeight = data[19];
        // A 20 by 15 map yields 20 * 15 * 4 = 1200 bytes copied from offset 20 of the blob.
        this.cellData = new byte[this.mapWidth * this.mapHeight * 4];
        System.arraycopy(data, 20, this.cellData, 0, this.cellData.length);
        // Any nonzero walkable value counts as passable, so a cell byte 3 of 0x83 gives 1 and 0x80
        // gives 0.
        this.walkable = new int[this.mapHeight][this.mapWidth];
        for (int y = 0; y < this.mapHeight; y++) {
            for (int x = 0; x < this.mapWidth; x++)
                this.walkable[y][x] = ((this.cellData[(y * this.mapWidth + x) * 4 + 3] & 0xF) > 0) ? 1 : 0;
        }
        this.pathFinder = new PathFinder(this.walkable, this.mapWidth, this.mapHeight);
        // Second pass over the cells to find those that need redrawing every frame; each cell is
        // added at most once because each branch continues after adding it.
        for (int y = 0; y < this.mapHeight; y++) {
            for (int x = 0; x < this.mapWidth; x++) {
                int cell = (y * this.mapWidth + x) * 4;
                int tileSet;
                if ((tileSet = this.cellData[cell] & 0xF) < 15) {
                    // A tile set with more than one frame animates, so its cells are listed and
                    // the upper-tile check is skipped.
                    if (this.tileSets[tileSet].frameCount > 1) {
                        byte[] position = new byte[2];
                        position[0] = (byte)x;
                        position[1] = (byte)y;
                        this.blockedCells.addElement(position);
                        continue;
                    }
                } else {
                    int tile;
                    // A tile-table cell is listed when its base tile has animation frames and the
                    // cell is not flagged for the top layer.
                    if ((tile = this.cellData[cell + 1] & 0xFF) < 255 &&
                            (this.cellData[cell + 3] & 0x80) == 0 &&
                            this.tileAnimFrames[tile] > 0) {
                        byte[] position = new byte[2];
                        position[0] = (byte)x;
                        position[1] = (byte)y;
                        this.blockedCells.addElement(position);
                        continue;
                    }
                }
                int upperTile;
                // An animated upper tile on a cell without the top-layer bit is listed; top-layer
                // cells are repainted every frame by drawTopLayer instead.
                if ((upperTile = this.cellData[cell + 2] & 0xFF) < 255 && (this.cellData[cell + 3] & 0x80) == 0 &&
                        this.tileAnimFrames[upperTile] > 0) {
                    byte[] position = new byte[2];
                    position[0] = (byte)x;
                    position[1] = (byte)y;
                    this.blockedCells.addElement(position);
                }
            }
        }
        // For a 10 by 15 map the view is 160 by 240, and the origin becomes x = (240 - 160) / 2 =
        // 40, y = (320 - 240) / 2 = 40.
        this.viewWidth = (16 * this.mapWidth > Game.screenWidth) ? Game.screenWidth : (16 * this.mapWidth);
        this.viewHeight = (16 * this.mapHeight > Game.screenHeight) ? Game.screenHeight : (16 * this.mapHeight);
        if (16 * this.mapHeight < Game.screenHeight) {
            this.originY = (Game.screenHeight - 16 * this.mapHeight) / 2;
        } else {
            this.originY = 0;
        }
        if (16 * this.mapWidth < Game.screenWidth) {
            this.originX = (Game.screenWidth - 16 * this.mapWidth) / 2;
        } else {
            this.originX = 0;
        }
        // Restores the font and full-screen clip on the screen graphics after map loading.
        Game.screenGraphics.setFont(Game.font);
        Game.screenGraphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    }

    /**
     * Takes a key code, or -1000 for no key, and returns -1000 when the key was consumed,
     * otherwise the key. Each call also advances any running story, steps the scripted actors and
     * keeps a held move going, so it does work even without input.
     */
    public final int handleKey(int key) {
        // While a story runs, each call advances it by one step and the key is swallowed; a
        // negative result means the story finished and the queue is dropped.
        if (this.storyQueue != null) {
            if (advanceStory() < 0) {
                this.storyQueue = null;
                this.storyImage = null;
            }
            key = -1000;
        }
        for (int i = 0; i < this.actors.size(); i++) {
            Combatant combatant = (Combatant)this.actors.elementAt(i);
            // Outside story mode actors with codes below 1000 run their scripts; in story mode
            // every code outside 800 to 849 does. Other actors marked scripted turn to a random
            // facing of 0, 2, 4 or 6 every 40 ticks.
            if (!Game.storyMode && combatant.npcCode < 1000 || (
                    Game.storyMode && (combatant.npcCode >= 850 || combatant.npcCode < 800))) {
                // A script result of 2 moves the actor one half-cell towards its destination.
                if (combatant.resolveScript(this) == 2)
                    stepActor(combatant);
                // The camera follows the target actor after each step, but not during a story,
                // which pans the camera itself.
                if (combatant.npcCode == this.targetId &&
                        this.storyQueue == null)
                    setCamera(combatant.tileX * 8 - this.viewWidth / 2,
                            combatant.tileY * 8 - this.viewHeight / 2);
            } else if (combatant.scripted && Game.tick % 40 == 0) {
                combatant.facing = (byte)(Math.abs(Game.random.nextInt() % 4) * 2);
            }
        }
        // Keys are handled only when input is unlocked; a locked key shows a refusal message
        // unless a screen layer is open.
        if (key != -1000) {
            int action = Game.mapKey(key);
            if (!Game.inputLocked) {
                int digit;
                // The digit is key minus the code of '0'. Digits 0, 1, 3, 7 and 9 are sent as the
                // control character 034 plus the digit. All other keys land in the first branch: 5
                // sends "~5", soft key -6 (digit -54) sends 034 then '1', -7 sends 034 then '0',
                // and the direction actions move the player.
                if ((digit = key - 48) != 0 && digit != 1 && digit != 3 && digit != 7 && digit != 9) {
                    if (digit == 5) {
                        Game.sendCommand("~" + digit);
                    } else if (key == -6) {
                        Game.sendCommand("" + '\034' + '1');
                    } else if (key == -7) {
                        Game.sendCommand("" + '\034' + '0');
                    } else if (action == 1 || action == 6 || action == 2 || action == 5) {
                        if (player == null)
                            player = findActor(this.targetId);
                        // A move starts only when the player is walking, walkMode is 0 and the
                        // player stands on its destination (tileX equals pixelX), so a key press
                        // never interrupts a step.
                        if (player != null && player.walking && this.walkMode == 0 &&
                                player.tileX == player.pixelX &&
                                player.tileY == player.pixelY) {
                            player.moveTo(action, this, true, Game.keyRepeat, false);
                            this.actionTimer = Game.tick;
                        }
                    }
                } else {
                    Game.sendCommand("" + '\034' + String.valueOf(digit));
                }
                key = -1000;
            } else if (Game.screenManager.layers.size() == 0) {
                Game.messages.addElement("<pmg>你现在还不能走动");
            }
        }
        // Without key repeat, once a tick has passed since the move the player's script runs one
        // more time and the held move ends.
        if (!Game.keyRepeat && this.actionTimer > 0 &&
                Game.tick > this.actionTimer) {
            this.actionTimer = -1;
            if (player != null)
                player.resolveScript(this);
            key = -1000;
        }
        // With key repeat the player keeps walking in moveDir one tick after the last move, but
        // only when aligned to a whole cell (even half-cell coordinates); locked input cancels the
        // held move.
        if (this.actionTimer > 0 && this.walkMode == 0) {
            if (Game.inputLocked) {
                this.actionTimer = -1;
                return key;
            }
            if (Game.tick > this.actionTimer + 1) {
                if (player == null)
                    player = findActor(this.targetId);
                if (player != null && player.tileX % 2 == 0 &&
                        player.tileY % 2 == 0)
                    player.moveTo(player.moveDir, this, true, false, false);
            }
        }
        return key;
    }

    /**
     * Maps a touch to a cell and tries, in order, the soft keys, a trigger, an actor and finally a
     * path to the cell. Every path through it returns null.
     */
    public final int[] handlePointer(int[] point) {
        if (point != null) {
            // Screen to cell: a touch at x = 100 with cameraX 32 and originX 0 gives (100 + 32 -
            // 0) / 16 = 8.
            int cellX = (point[0] + this.cameraX - this.originX) / 16;
            int cellY = (point[1] + this.cameraY - this.originY) / 16;
            if (Game.isObscured(this))
                return null;
            // Soft key touches are replayed through handleKey as -6 and -7, so they send the same
            // commands as the keys.
            if (Game.hitLeftSoftKey(point)) {
                handleKey(-6);
                return null;
            }
            if (Game.hitRightSoftKey(point)) {
                handleKey(-7);
                return null;
            }
            // no player yet (the map is loading, or the walk target is not on the map)
            if (player == null)
                return null;
            // Half-cell units divided by two give the player's cell.
            int playerX = player.tileX / 2;
            int playerY = player.tileY / 2;
            if (hitTrigger(point))
                return null;
            if (hitActor(point))
                return null;
            // Touches outside the grid are ignored; a blocked cell shows a message instead of a
            // path.
            if (cellY < 0 || cellY >= this.walkable.length)
                return null;
            if (cellX < 0 || cellX >= this.walkable[cellY].length)
                return null;
            if (this.walkable[cellY][cellX] == 0) {
                Game.messages.addElement("<pmg>此区域不能通过");
                return null;
            }
            Vector path;
            // findPath takes row before column. A found path replaces the old nodes, and the
            // cursor moves to the player's cell in pixels so followPath compares the first node
            // against it.
            if ((path = this.pathFinder.findPath(playerY, playerX, cellY, cellX)) != null) {
                this.pathNodes.removeAllElements();
                this.pathNodes = path;
                this.pathCursor.x = playerX * 16;
                this.pathCursor.y = playerY * 16;
            }
            if (player.tileY * 8 - this.cameraY < Game.screenHeight - 60 &&
                    Game.hitTest(point, 0, this.viewHeight - Game.fontHeight - 5, Game.screenWidth, 30)) {
                return null;
            }
        }
        return null;
    }

    /**
     * Called at the start of each paint, it turns the next path node into a player move.
     */
    private void followPath() {
        int direction = -1000;
        if (this.pathNodes.size() > 1) {
            pathActive = true;
        } else {
            pathActive = false;
        }
        // one step per tick, however often the system paints
        if (Game.tick % 2 == 0 && this.pathNodes.size() > 0 && this.pathTick != Game.tick) {
            this.pathTick = Game.tick;
            ScrollPos next = (ScrollPos)this.pathNodes.elementAt(0);
            // The vertical difference is checked first, and the cursor always jumps to the node,
            // so each node yields one step of at most one cell.
            if (this.pathCursor.y < next.y) {
                direction = 6;
            } else if (this.pathCursor.y > next.y) {
                direction = 1;
            } else if (this.pathCursor.x < next.x) {
                direction = 5;
            } else if (this.pathCursor.x > next.x) {
                direction = 2;
            } else {
                direction = -1000;
            }
            this.pathCursor.x = next.x;
            this.pathCursor.y = next.y;
            this.pathNodes.removeElementAt(0);
        }
        // The node has already been removed, so a step is only issued if the player is between
        // steps; otherwise that node produces no move.
        if (direction != -1000) {
            if (player == null)
                player = findActor(this.targetId);
            if (player.walking && this.walkMode == 0 &&
                    player.tileX == player.pixelX &&
                    player.tileY == player.pixelY)
                player.moveTo(direction, this, true, true, false);
        }
    }

    /**
     * Returns true only when a touched trigger cell lies within 3 cells of the player on both
     * axes, triggers are enabled and its value is not a multiple of 10; that case locks input and
     * sends "t l" with the value. The first trigger whose cell contains the touch decides the
     * result.
     */
    private boolean hitTrigger(int[] point) {
        for (int i = 0; i < this.triggers.length / 4; i++) {
            if (!Game.hitTest(point, this.triggers[i * 4] * 16 + this.originX - this.cameraX, this.triggers[i * 4 + 1] * 16 + this.originY - this.cameraY, 16, 16))
                continue;
            if (Math.abs(player.tileX / 2 - this.triggers[i * 4]) < 3 &&
                    Math.abs(player.tileY / 2 - this.triggers[i * 4 + 1]) < 3 &&
                    Game.triggerEnabled) {
                // Little-endian value: bytes 0x39 and 0x30 give 0x3039 = 12345, which is not a
                // multiple of 10 and so is sent.
                short value = (short)((this.triggers[i * 4 + 2] & 0xFF) + ((this.triggers[i * 4 + 3] & 0xFF) << 8));
                if (value % 10 != 0) {
                    Game.inputLocked = true;
                    Game.sendCommand("t l " + value);
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * Scans from the end of the list, which paint sorted by tileY, so the lowest actor on screen
     * wins an overlap. The hit box is 16 by 32 pixels starting 16 pixels above the actor's cell,
     * and only actors with codes from 1000 up within 4 cells of the player respond.
     */
    private boolean hitActor(int[] point) {
        for (int i = this.actors.size() - 1; i >= 0; i--) {
            Combatant combatant = (Combatant)this.actors.elementAt(i);
            if (Game.hitTest(point, combatant.halfTileX * 16 + this.originX - this.cameraX, combatant.halfTileY * 16 + this.originY - this.cameraY - 16, 16, 32)
                    && combatant.npcCode >= 1000
                    && Math.abs(player.tileX / 2 - combatant.halfTileX) < 4
                    && Math.abs(player.tileY / 2 - combatant.halfTileY) < 4) {
                // A built menu is posted as a message when no layer is open; without one the code
                // is sent as "o 1 <code>" with input locked and a busy timer of 60.
                String menu = combatant.buildMenu();
                Game.lastMenu = null;
                this.actionTimer = -1;
                if (menu != null) {
                    if (Game.screenManager.layers.size() == 0)
                        Game.messages.addElement(menu);
                } else {
                    Game.inputLocked = true;
                    Game.sendCommand("o 1 " + combatant.npcCode);
                    Game.busyTimer = 60;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Draw order sets what covers what: tiles, animated cells, overlays, actors, top-layer tiles,
     * labels, icons, story indicator, frame, floating text, countdown, speech bubbles and HUD.
     * Paint also changes state: it consumes path nodes, moves the animated overlay and counts down
     * the wait.
     */
    public final void paint(Graphics graphics) {
        followPath();
        graphics.setColor(0);
        graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        // The tile range reaches one cell past each side of the view, so partly visible edge cells
        // are drawn.
        int firstCol = this.cameraX / 16 - 1;
        int lastCol = (this.cameraX + this.viewWidth) / 16 + 1;
        int firstRow = this.cameraY / 16 - 1;
        int lastRow = (this.cameraY + this.viewHeight) / 16 + 1;
        drawBufferedTiles(graphics, firstCol, lastCol, firstRow, lastRow);
        drawSpecialTiles(graphics);
        if (this.overlays != null)
            drawOverlays(graphics);
        // Sorting by tileY before drawing makes lower actors paint over higher ones.
        sortByY(this.actors);
        for (int i = 0; i < this.actors.size(); i++) {
            Combatant combatant = (Combatant)this.actors.elementAt(i);
            int x = combatant.tileX * 8 - this.cameraX;
            int y = combatant.tileY * 8 - this.cameraY;
            // An actor is culled when it is left of minus spriteSetId pixels, beyond the view or
            // above its top.
            if (x >= -combatant.spriteSetId &&
                    x <= this.viewWidth && y >= 0 &&
                    y <= this.viewHeight)
                drawActor(graphics, combatant, x + this.originX + 8, y + this.originY - 3);
        }
        drawTopLayer(graphics, firstCol, lastCol, firstRow, lastRow);
        for (int i = 0; i < this.actors.size(); i++) {
            Combatant combatant = (Combatant)this.actors.elementAt(i);
            int x = combatant.tileX * 8 - this.cameraX;
            int y = combatant.tileY * 8 - this.cameraY;
            if (x >= -combatant.spriteSetId &&
                    x <= this.viewWidth && y >= 0 &&
                    y <= this.viewHeight && combatant.walking &&
                    combatant.textBlock != null)
                drawActorLabel(graphics, combatant, x + this.originX, y + this.originY);
        }
        // Third pass: draws each visible actor's icon sprite above its head when a sprite for its
        // targetId exists.
        for (int i = 0; i < this.actors.size(); i++) {
            Combatant combatant = (Combatant)this.actors.elementAt(i);
            int x = combatant.tileX * 8 - this.cameraX;
            int y = combatant.tileY * 8 - this.cameraY;
            if (x >= -combatant.spriteSetId &&
                    x <= this.viewWidth && y >= 0 &&
                    y <= this.viewHeight) {
                // The icon sits above the sprite: stepCounter holds the sprite height set when it
                // was drawn.
                int labelY = y + (-combatant.stepCounter - Game.fontHeight + 30);
                FrameSet icon;
                if (combatant.targetId != -1 && (icon = Combatant.getFrame(combatant.targetId)) != null) {
                    // An actionCode of 127 makes the icon follow the actor's facing; any other
                    // value is used as its direction.
                    byte direction = (combatant.actionCode == 127) ? combatant.facing : combatant.actionCode;
                    int iconX = x + combatant.frameOffset + this.originX + 5;
                    int iconY;
                    if (Game.nameMode == 2) {
                        iconY = labelY + 10 + this.originY;
                    } else {
                        iconY = labelY + 16 - Game.fontHeight + this.originY;
                    }
                    icon.paint(graphics, combatant.frameSequence, iconX, iconY, direction, Game.tick);
                }
            }
        }
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        if (this.animParams != null)
            moveOverlay(this.animParams, false);
        // The indicator blinks with a period of 6 ticks, shown while tick / 3 is even, inside a 41
        // by 20 clip at the top centre.
        if (this.showStoryText &&
                this.storyQueue != null &&
                Game.tick / 3 % 2 == 0) {
            graphics.setClip(Game.screenWidth / 2 - 20, 5, 41, 20);
            graphics.drawImage(this.storyImage, Game.screenWidth / 2 - 20, 5, 20);
        }
        if (this.frameName != null) {
            Game.drawBackground(graphics, this.frameName, 0, 0, Game.screenWidth, Game.screenHeight);
            graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        }
        // The floating text is refreshed only when the player stands on a whole cell, so it stays
        // unchanged while a step is in progress.
        if (player != null && player.tileX % 2 == 0 &&
                player.tileY % 2 == 0) {
            this.floatingText = getTextAt(player.tileX, player.tileY);
            if (this.floatingText == null)
                this.textScroll = 0;
        }
        if (this.floatingText != null) {
            int textWidth;
            // A text wider than the screen minus 30 pixels scrolls left by one pixel per frame and
            // wraps: with width 300 and textScroll 310 it starts at 15 - 10 = 5.
            if ((textWidth = Game.font.stringWidth(this.floatingText)) > Game.screenWidth - 30) {
                // too wide for the screen: scroll the text inside a clipped strip
                this.textScroll++;
                Game.canvas.drawFrame(graphics, 0, Game.screenHeight / 3 - Game.fontHeight - 3, Game.screenWidth, Game.fontHeight + 6);
                graphics.setColor(16777215);
                graphics.setClip(5,
                        Game.screenHeight / 3 -
                                Game.fontHeight - 3, Game.screenWidth - 10,
                        Game.fontHeight + 6);
                graphics.drawString(this.floatingText, 15 -
                        this.textScroll % textWidth, Game.screenHeight / 3, 36);
            } else {
                Game.canvas.drawFrame(graphics,
                        Game.screenWidth / 2 - textWidth / 2 -
                                13, Game.screenHeight / 3 -
                                Game.fontHeight - 3, textWidth + 26,
                        Game.fontHeight + 6);
                graphics.setColor(16777215);
                graphics.drawString(this.floatingText, Game.screenWidth >> 1, Game.screenHeight / 3, 33);
            }
        }
        // The '*' in the text becomes seconds left: waitTimer 45 shows 45 / 10 + 1 = 5. The
        // progress bar is clipped to (waitTotal - waitTimer) * 87 / waitTotal pixels, so 25 left
        // of 100 shows 65 of 87.
        if (waitTimer > 0) {
            StringBuffer buffer = new StringBuffer(this.waitText);
            int star;
            if ((star = this.waitText.indexOf("*")) != -1) {
                buffer.deleteCharAt(star);
                buffer.insert(star, waitTimer / 10 + 1);
            }
            Game.drawBackground(graphics, "tou7", 0, Game.screenHeight * 3 / 4 -
                    20, Game.screenWidth, 25);
            graphics.setColor(0);
            graphics.drawString(buffer.toString(), Game.screenWidth / 2 +
                    1, Game.screenHeight * 3 / 4 -
                    2, 33);
            graphics.setColor(16777215);
            graphics.drawString(buffer.toString(), Game.screenWidth / 2,
                    Game.screenHeight * 3 / 4 - 3, 33);
            graphics.drawImage(Game.loadImage("jd0"), Game.screenWidth / 2,
                    Game.screenHeight * 3 / 4, 33);
            graphics.setClip(Game.screenWidth / 2 - 43, 0, (waitTotal -
                    waitTimer) * 87 / waitTotal, Game.screenHeight);
            graphics.drawImage(Game.loadImage("jd1"), Game.screenWidth / 2, Game.screenHeight * 3 / 4, 33);
            waitTimer--;
        } else if (this.waitNextCmd != null) {
            waitTimer = -1;
            Game.sendCommand(this.waitNextCmd);
            Game.inputLocked = false;
            this.waitText = null;
            this.waitNextCmd = null;
        }
        // Speech bubbles are sized from the first text line; a second line fixes the bubble height
        // at 40, and the bubble is kept 5 pixels from the left and 9 plus its width from the right
        // edge.
        for (int i = 0; i < this.actors.size(); i++) {
            Combatant combatant = (Combatant)this.actors.elementAt(i);
            int y = combatant.tileY * 8 - this.cameraY + this.originY - combatant.stepCounter;
            int x;
            if ((x = combatant.tileX * 8 - this.cameraX + this.originX) < -combatant.spriteSetId || x > this.viewWidth ||
                    y < 0 || y > this.viewHeight)
                continue;
            if (combatant.textBlocks != null) {
                int bubbleX;
                if ((bubbleX = x - combatant.textBlocks[0].lineWidth / 2 + 8) < 5)
                    bubbleX = 5;
                if (bubbleX > Game.screenWidth - combatant.textBlocks[0].lineWidth - 9)
                    bubbleX = Game.screenWidth - combatant.textBlocks[0].lineWidth - 9;
                // The bubble rises above the icon when there is one, by its height plus 2 pixels.
                int iconHeight = 0;
                if (combatant.targetId != -1 &&
                        Combatant.getFrame(combatant.targetId) != null)
                    iconHeight = 0 + (Combatant.getFrame(combatant.targetId).maxHeight + 2);
                graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                int bubbleHeight;
                if (combatant.textBlocks[1] == null) {
                    bubbleHeight = combatant.textBlocks[0].lineHeight;
                } else {
                    bubbleHeight = 40;
                }
                graphics.setColor(16777215);
                graphics.fillRoundRect(bubbleX - 4, y - iconHeight - bubbleHeight - 4, combatant.textBlocks[0].lineWidth + 8, bubbleHeight + 4, 8, 8);
                graphics.setColor(0);
                graphics.drawRoundRect(bubbleX - 4, y - iconHeight - bubbleHeight - 4, combatant.textBlocks[0].lineWidth + 8, bubbleHeight + 4, 8, 8);
                int lineOffset = 0;
                for (int line = 0; line < 2 &&
                        combatant.textBlocks[line] != null; line++) {
                    combatant.textBlocks[line].paint(graphics,
                            16777215, bubbleX, y - iconHeight -
                                    bubbleHeight + lineOffset, false);
                    lineOffset += combatant.textBlocks[line].lineHeight;
                }
                graphics.drawImage(Game.loadImage("sa"),
                        combatant.tileX * 8 - this.cameraX + 8 + this.originX,
                        y - iconHeight, 17);
                continue;
            }
            combatant.textBlocks = null;
        }
        drawHud(graphics);
    }

    /**
     * Runs queued input in order: byte arrays go to parsePacket, strings to runCommand. A result
     * of 0 leaves the item queued and moves on, a positive result removes it, and a negative one
     * removes it and stops with that value. A pending map download blocks the whole queue with -1
     * until the map bytes arrive.
     */
    public final byte runCommands(Vector commands) {
        if (Game.mapPending) {
            if (Game.downloadedMapName == null || Game.downloadedMap == null)
                return -1;
            applyMap(Game.downloadedMap);
            Game.clearDownloadedMap();
            Game.mapPending = false;
        }
        int i = 0;
        while (i < commands.size()) {
            Object command;
            byte result;
            // Removing the item without advancing i makes the next item move into the same index.
            if ((command = commands.elementAt(i)).getClass().isArray()) {
                result = parsePacket((byte[])command);
            } else {
                result = runCommand((String)command);
            }
            if (result != 0) {
                if (commands.size() > i)
                    commands.removeElementAt(i);
                if (result < 0)
                    return result;
                continue;
            }
            i++;
        }
        // lines held back during a wait stay queued until it ends
        return (byte) (waitTimer > 0 ? -1 : 0);
    }

    /**
     * Dispatches one text command by its prefix and returns 1 when handled, 0 to keep it queued,
     * or -2 when combat starts. During a wait every command except "<r>walk" is kept for later,
     * and text without the "<r>" prefix that is not a story or id line is also kept.
     */
    private byte runCommand(String command) {
        if (waitTimer > 0 && !command.startsWith("<r>walk"))
            return 0;
        if (command.startsWith("<a>")) {
            // The first story line switches to story mode and creates the queue; later lines are
            // appended while it runs.
            if (this.storyQueue == null) {
                Game.storyMode = true;
                this.storyQueue = new Vector();
                this.storyImage = Game.loadImage("dh");
                Game.busyTimer = -1;
            }
            this.storyQueue.addElement(command);
            return 1;
        }
        if (command.startsWith("<cid")) {
            // The id starts after the five-character prefix; its checksum is the sum of its
            // character codes, so "ab" gives 97 + 98 = 195.
            Game.charId = command.substring(5);
            Game.charIdSum = 0;
            for (int i = 0; i < Game.charId.length(); i++)
                Game.charIdSum += Game.charId.charAt(i);
            return 1;
        }
        if (command.startsWith("<r>bird"))
            return 1;
        // Entries after the prefix are comma separated "key|text" pairs; each adds an Integer key
        // followed by its text, replacing the whole table.
        if (command.startsWith("<r>tns")) {
            this.textTable = new Vector();
            UiUtil2.setSource(command, 7, ",");
            String token;
            while ((token = UiUtil2.nextToken()) != null) {
                int bar = token.indexOf("|");
                this.textTable.addElement(new Integer(Integer.parseInt(token.substring(0, bar))));
                this.textTable.addElement(token.substring(bar + 1));
            }
            return 1;
        }
        // The first argument is multiplied by 10 to count paint calls, so 3 gives a 30-frame
        // countdown; the next two tokens are the command to send afterwards and the text.
        if (command.startsWith("<r>wait")) {
            UiUtil2.setSource(command, 8, ",");
            waitTimer = UiUtil2.nextInt() * 10;
            waitTotal = waitTimer;
            this.waitNextCmd = UiUtil2.nextToken();
            this.waitText = UiUtil2.nextToken();
            Game.busyTimer = -1;
            Game.inputLocked = true;
            return 1;
        }
        if (command.equals("<r>stop")) {
            this.walkMode = -4;
            return 1;
        }
        if (command.equals("<r>noenter")) {
            Game.inputLocked = false;
            Game.transitionPending = false;
            Game.busyTimer = -1;
            Game.canvas.transition.start(0, false);
            return 1;
        }
        if (command.equals("<r>cnt")) {
            Game.inputLocked = false;
            Game.transitionPending = false;
            Game.busyTimer = -1;
            Game.canvas.transition.active = false;
            return 1;
        }
        if (command.startsWith("<r>intros")) {
            Combatant.loadDialogLines(command);
            return 1;
        }
        // Format "<r>npc <code>:<script>"; nothing after the colon clears the actor's dialog
        // script. Unknown codes are ignored.
        if (command.startsWith("<r>npc")) {
            int colon = command.indexOf(":");
            Combatant combatant;
            if ((combatant = findActor(Integer.parseInt(command.substring(7, colon)))) != null)
                if (colon == command.length() - 1) {
                    combatant.dialogScript = null;
                } else {
                    combatant.dialogScript = command.substring(colon + 1);
                }
            return 1;
        }
        if (command.startsWith("<r>auto")) {
            if (command.charAt(8) == '1') {
                Game.autoMode = true;
            } else {
                Game.autoMode = false;
            }
            return 1;
        }
        // Each listed actor is marked scripted, which makes handleKey turn it randomly while it is
        // not running a script.
        if (command.startsWith("<r>turn")) {
            UiUtil2.setSource(command, 8, ",");
            String token;
            while ((token = UiUtil2.nextToken()) != null) {
                Combatant combatant;
                if ((combatant = findActor(Integer.parseInt(token))) != null)
                    combatant.scripted = true;
            }
            return 1;
        }
        // Makes the actor the player and camera target, re-renders the map centred on it and lets
        // keys move it.
        if (command.startsWith("<r>walk")) {
            this.targetId = (short)Integer.parseInt(command.substring(8));
            player = findActor(this.targetId);
            if (player != null)
                centerOn(player);
            this.walkMode = 0;
            return 1;
        }
        // Same as walk but sets walkMode -3, which blocks key and path moves.
        if (command.startsWith("<r>follow")) {
            this.targetId = (short)Integer.parseInt(command.substring(10));
            player = findActor(this.targetId);
            if (player != null)
                centerOn(player);
            this.walkMode = -3;
            return 1;
        }
        if (command.startsWith("<r>monster")) {
            this.monsterCount = Integer.parseInt(command.substring(11));
            return 1;
        }
        if (command.startsWith("<r>killcycle ")) {
            killCycle = Integer.parseInt(command.substring(13)) * 1000 / 150;
            return 1;
        }
        // Starts the battle: plays a transition or fades the running one, renders the map centred
        // on the middle of the grid into frontBuffer as the battle background, removes every layer
        // except the main popup and returns -2 so runCommands stops.
        if (command.startsWith("<r>combat")) {
            if (!Game.canvas.transition.active) {
                Game.canvas.transition.start(Math.abs(Game.random.nextInt() % 3) + 2, false);
            } else {
                Game.busyTimer = -1;
                Game.canvas.transition.fade(Game.canvas.transition.current, 6);
            }
            BattleScreen battleScreen = new BattleScreen();
            Game.screenManager.title = null;
            battleScreen.ownId = (short)Integer.parseInt(command.substring(10));
            Graphics graphics = null;
            if (this.viewWidth > 0 && this.viewHeight > 0) {
                setCamera(this.mapWidth / 2 * 16 - this.viewWidth / 2,
                        this.mapHeight / 2 * 16 - this.viewHeight / 2);
                renderMapBuffer(this.cameraX, this.cameraY);
                battleScreen.backgroundImage = frontBuffer;
                graphics = battleScreen.backgroundImage.getGraphics();
                drawTopLayer(graphics, this.cameraX / 16 - 1, (this.cameraX + this.viewWidth) / 16 + 1, this.cameraY / 16 - 1,
                        (this.cameraY + this.viewHeight) / 16 + 1);
            }
            Game.drawBackground(graphics, "tou5", this.originX, this.originY, this.viewWidth, this.viewHeight);
            Game.nextScreen = battleScreen;
            for (int i = Game.screenManager.layers.size() - 1; i >= 0; i--) {
                if (!Game.screenManager.layers.elementAt(i).equals(Game.screenManager.mainPopup))
                    Game.screenManager.layers.removeElementAt(i);
            }
            return -2;
        }
        if (command.startsWith("<r>hide")) {
            setOverlayVisible(command, (byte)0);
            return 1;
        }
        if (command.startsWith("<r>show")) {
            setOverlayVisible(command, (byte)1);
            return 1;
        }
        if (command.startsWith("<r>anim")) {
            loadAnim(command);
            return 1;
        }
        if (command.startsWith("<r>exp")) {
            UiUtil2.setSource(command, 7, ",");
            try {
                Integer.parseInt(UiUtil2.nextToken());
                Integer.parseInt(UiUtil2.nextToken());
            } catch (NumberFormatException numberFormatException) {
                numberFormatException.printStackTrace();
            }
            return 1;
        }
        // Format "<r>path x,y": finds a path from the player to that cell, with the same bounds
        // and walkable checks as a touch.
        if (command.startsWith("<r>path ")) {
            int cellX = Integer.parseInt(command.substring(command.indexOf(" ") + 1, command.indexOf(",")));
            int cellY = Integer.parseInt(command.substring(command.indexOf(",") + 1, command.length()));
            int playerX = player.tileX / 2;
            int playerY = player.tileY / 2;
            if (this.walkable == null || cellY < 0 || cellY >= this.walkable.length ||
                    cellX < 0 || cellX >= this.walkable[cellY].length)
                return 1;
            if (this.walkable[cellY][cellX] == 0) {
                Game.messages.addElement("<pmg>此区域不能通过");
            } else {
                Vector path;
                if ((path = this.pathFinder.findPath(playerY, playerX, cellY, cellX)) != null) {
                    this.pathNodes.removeAllElements();
                    this.pathNodes = path;
                    this.pathCursor.x = playerX * 16;
                    this.pathCursor.y = playerY * 16;
                }
            }
            return 1;
        }
        // Unknown "<r>" commands are consumed silently.
        if (command.startsWith("<r>"))
            return 1;
        return 0;
    }

    /**
     * Header: bytes 0-1 give the body length (byte 0 signed, byte 1 unsigned) and byte 2 the
     * packet type; packets shorter than 3 bytes or than length + 2 are dropped. It returns 1 for
     * every packet except a map change whose map must first be downloaded, which returns -1.
     */
    private byte parsePacket(byte[] packet) {
        if (packet.length < 3)
            return 1;
        if (packet.length < packet[0] * 256 + (packet[1] & 0xFF) + 2)
            return 1;
        this.readPos = 3;
        // Type 1, map change: byte 3 minus 128 is the name length, as in readString, and the map
        // name is the name with its last two characters replaced by "sj", so "abcd" becomes
        // "absj".
        if (packet[2] == 1) {
            if (packet[this.readPos] == 0 ||
                    packet.length < 7)
                return 1;
            String name = new String(packet, 4, (packet[3] & 0xFF) - 128).trim();
            if ("".equals(name))
                return 1;
            this.tilesDirty = true;
            this.textTable = new Vector();
            String mapName = name.substring(0, name.length() - 2) + "sj";
            byte[] mapData = null;
            // A finished download is used only if its name matches and is dropped either way; the
            // map cache is consulted only when no download is held.
            if (Game.downloadedMapName != null && Game.downloadedMap != null) {
                if (mapName.equals(Game.downloadedMapName)) {
                    mapData = Game.downloadedMap;
                }
                // a downloaded map of another name is stale: drop it
                Game.clearDownloadedMap();
            } else {
                mapData = (byte[])Game.mapCache.get(mapName, Game.tick);
            }
            // Unknown maps are requested and the queue is paused with -1; runCommands applies the
            // downloaded map once it arrives.
            if (mapData == null) {
                Game.sendCommand("#map 60 " + mapName);
                Game.mapPending = true;
                Game.busyTimer = 60;
                return -1;
            }
            applyMap(mapData);
        } else if (packet[2] == 4) {
            // Type 4 lists actors: dialog text, sprite id or frame list, facing, code and cell x
            // and y. The loop stops when fewer than 7 bytes are left.
            while (this.readPos < packet.length - 6) {
                int[] frames = null;
                String text = readString(packet, this.readPos);
                int npcId;
                // values above 65500 announce a frame list of (value - 65500) entries
                if ((npcId = readVarInt(packet, this.readPos)) > 65500) {
                    int count;
                    frames = new int[count = npcId - 65500];
                    for (int i = 0; i < count; i++)
                        frames[i] = (short)readVarInt(packet, this.readPos);
                    npcId = frames[0];
                }
                byte facing;
                // Directions are remapped by mapDirection, and a result of 0 becomes 1.
                if ((facing = mapDirection(readVarInt(packet, this.readPos))) == 0)
                    facing = 1;
                short code = (short)readVarInt(packet, this.readPos);
                int x = readVarInt(packet, this.readPos);
                int y = readVarInt(packet, this.readPos);
                if (frames != null) {
                    addActor(text, npcId, facing, code, x, y, frames);
                    continue;
                }
                addActor(text, npcId, facing, code, x, y, null);
            }
        } else if (packet[2] == 5) {
            // Type 5 skips one leading value, then appends (code, step) pairs as digits to each
            // actor's pending script; steps 2 and then 5 give "25".
            readVarInt(packet, this.readPos);
            while (this.readPos < packet.length) {
                short code = (short)readVarInt(packet, this.readPos);
                byte step = (byte)readVarInt(packet, this.readPos);
                Combatant combatant;
                if ((combatant = findActor(code)) != null) {
                    if (combatant.pendingScript == null)
                        combatant.pendingScript = "";
                    combatant.pendingScript = combatant.pendingScript + step;
                }
            }
        } else if (packet[2] == 6) {
            while (this.readPos < packet.length) {
                removeActor(readVarInt(packet, this.readPos));
            }
        } else if (packet[2] == 7) {
            // Type 7 places an actor on a cell and sets its facing; x and y both -1 keep the
            // position, and the two values in between are skipped. Moving the player re-centres
            // the camera and redraws the map.
            int code = readVarInt(packet, this.readPos);
            byte x = (byte)readVarInt(packet, this.readPos);
            byte y = (byte)readVarInt(packet, this.readPos);
            readVarInt(packet, this.readPos);
            readVarInt(packet, this.readPos);
            byte facing = mapDirection((byte)readVarInt(packet, this.readPos));
            Combatant combatant;
            if ((combatant = findActor(code)) != null) {
                if (x != -1 || y != -1)
                    setActorPosition(combatant, x, y);
                combatant.facing = facing;
                if (combatant == player)
                    centerOn(combatant);
            }
        } else if (packet[2] == 13) {
            Combatant combatant;
            if ((combatant = findActor(readVarInt(packet, this.readPos))) != null)
                combatant.parseDialog(readString(packet, this.readPos));
        } else if (packet[2] == 15) {
            // Type 15 puts the first actor on the second actor's cell with the given facing,
            // skipping two values.
            Combatant mover = findActor(readVarInt(packet, this.readPos));
            Combatant target = findActor(readVarInt(packet, this.readPos));
            readVarInt(packet, this.readPos);
            readVarInt(packet, this.readPos);
            byte facing = (byte)readVarInt(packet, this.readPos);
            if (mover != null && target != null) {
                setActorPosition(mover, target.halfTileX, target.halfTileY);
                mover.facing = facing;
            }
        } else if (packet[2] == 19) {
            // Type 19 updates an actor's frame list; only values above 65500 carry a list, of
            // value - 65500 entries, and the first entry becomes its sprite id.
            Combatant combatant = findActor(readVarInt(packet, this.readPos));
            int value = readVarInt(packet, this.readPos);
            if (combatant != null && value > 65500) {
                int count;
                int[] frames = new int[count = value - 65500];
                for (int i = 0; i < count; i++)
                    frames[i] = readVarInt(packet, this.readPos);
                if (combatant.frameSequence == null) {
                    combatant.frameSequence = frames;
                } else {
                    // 0xFFFF entries keep the current frame
                    for (int i = 0; i < combatant.frameSequence.length && i < frames.length; i++) {
                        if ((frames[i] & 0xFFFF) != 65535)
                            combatant.frameSequence[i] = frames[i];
                    }
                }
                combatant.npcId = combatant.frameSequence[0];
            }
        } else if (packet[2] == 23) {
            // Types 23, 25 and 27 patch cells in place: base tile set and tile, upper tile and
            // flags, or flags alone. Cells outside the map are skipped; walkable and blockedCells
            // are rebuilt only by loadMap.
            while (this.readPos < packet.length) {
                byte x = (byte)readVarInt(packet, this.readPos);
                byte y = (byte)readVarInt(packet, this.readPos);
                byte tileSet = (byte)readVarInt(packet, this.readPos);
                byte tile = (byte)readVarInt(packet, this.readPos);
                if (!isCellInMap(x, y))
                    continue;
                this.cellData[(y * this.mapWidth + x) * 4] = tileSet;
                this.cellData[(y * this.mapWidth + x) * 4 + 1] = tile;
            }
        } else if (packet[2] == 25) {
            while (this.readPos < packet.length) {
                byte x = (byte)readVarInt(packet, this.readPos);
                byte y = (byte)readVarInt(packet, this.readPos);
                byte upperTile = (byte)readVarInt(packet, this.readPos);
                byte flags = (byte)readVarInt(packet, this.readPos);
                if (!isCellInMap(x, y))
                    continue;
                this.cellData[(y * this.mapWidth + x) * 4 + 2] = upperTile;
                this.cellData[(y * this.mapWidth + x) * 4 + 3] = flags;
            }
        } else if (packet[2] == 27) {
            while (this.readPos < packet.length) {
                byte x = (byte)readVarInt(packet, this.readPos);
                byte y = (byte)readVarInt(packet, this.readPos);
                byte flags = (byte)readVarInt(packet, this.readPos);
                if (!isCellInMap(x, y))
                    continue;
                this.cellData[(y * this.mapWidth + x) * 4 + 3] = flags;
            }
        } else if (packet[2] == 29) {
            // Type 29 sets the trigger value for a cell, replacing the first record for that cell
            // or appending a new 4-byte record; 12345 is stored as 0x39, 0x30.
            while (this.readPos < packet.length) {
                byte x = (byte)readVarInt(packet, this.readPos);
                byte y = (byte)readVarInt(packet, this.readPos);
                short value = (short)readVarInt(packet, this.readPos);
                boolean found = false;
                for (int i = 0; i < this.triggers.length / 4; i++) {
                    if (this.triggers[i * 4] == x &&
                            this.triggers[i * 4 + 1] == y) {
                        this.triggers[i * 4 + 2] = (byte)(value & 0xFF);
                        this.triggers[i * 4 + 3] = (byte)(value >> 8 & 0xFF);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    byte[] grown = new byte[this.triggers.length + 4];
                    System.arraycopy(this.triggers, 0, grown, 0, this.triggers.length);
                    grown[this.triggers.length] = x;
                    grown[this.triggers.length + 1] = y;
                    grown[this.triggers.length + 2] = (byte)(value & 0xFF);
                    grown[this.triggers.length + 3] = (byte)(value >> 8 & 0xFF);
                    this.triggers = grown;
                }
            }
        } else if (packet[2] == 31) {
            // Type 31 sets an actor's overhead icon, action and offset; a packet ending after the
            // actor code sets the icon to -1, which removes it.
            Combatant combatant;
            if ((combatant = findActor(readVarInt(packet, this.readPos))) != null)
                if (this.readPos < packet.length) {
                    combatant.targetId = (short)readVarInt(packet, this.readPos);
                    combatant.actionCode = (byte)readVarInt(packet, this.readPos);
                    combatant.frameOffset = (byte)readVarInt(packet, this.readPos);
                } else {
                    combatant.targetId = -1;
                }
        }
        return 1;
    }

    /**
     * Runs one step of the current story state, or, when none is left, parses queued lines until
     * one needs time. Returns -1 once the queue is empty and the story has ended, otherwise 0.
     */
    private byte advanceStory() {
        if (this.scriptState != null) {
            if (this.scriptState[0] == 1) {
                this.scriptState[1]--;
                Game.screenGraphics.translate(-this.shakeX, -this.shakeY);
                // Offsets from nextInt() % 4 range from -3 to 3; the old offset is undone first,
                // so the translations never add up.
                this.shakeX = Game.random.nextInt() % 4;
                this.shakeY = Game.random.nextInt() % 4;
                if (this.scriptState[1] != 0) {
                    Game.screenGraphics.translate(this.shakeX, this.shakeY);
                } else {
                    this.scriptState = null;
                    this.shakeX = 0;
                    this.shakeY = 0;
                }
            } else if (this.scriptState[0] == 2) {
                if (this.scriptState[1] <= 0) {
                    setCamera(this.scriptState[2], this.scriptState[3]);
                    this.scriptState = null;
                } else {
                    // Each step covers 1/n of the remaining distance with n counting down, so a
                    // pan from 0 to 100 over 4 steps goes 25, 50, 75, 100, and the final call
                    // snaps to the target exactly.
                    setCamera(this.cameraX + (this.scriptState[2] - this.cameraX) / this.scriptState[1], this.cameraY + (this.scriptState[3] - this.cameraY) / this.scriptState[1]);
                    this.scriptState[1]--;
                }
            } else if (this.scriptState[0] == 3) {
                // -1 (no duration given): the text stays until its popup is closed
                if (this.scriptState[1] > 0)
                    this.scriptState[1]--;
                if (this.scriptState[1] == 0) {
                    for (int i = Game.screenManager.layers.size() - 1; i >= 0; i--) {
                        if (!Game.screenManager.layers.elementAt(i).equals(Game.screenManager.mainPopup))
                            Game.screenManager.layers.removeElementAt(i);
                    }
                    Game.screenManager.dialogOpen = false;
                    this.scriptState = null;
                }
                // Closing the popup by other means also ends the step.
                if (Game.screenManager.layers.size() == 0)
                    this.scriptState = null;
            } else if (this.scriptState[0] == 4) {
                this.scriptState[1]--;
                if (this.scriptState[1] <= 0)
                    this.scriptState = null;
            }
        }
        if (this.scriptState != null)
            return 0;
        // When the queue is empty the end is reported, with the story name when one was set, story
        // mode ends and the camera returns to the player.
        if (this.storyQueue.size() <= 0) {
            this.showStoryText = true;
            if (this.storyName == null) {
                Game.sendCommand("storyend");
            } else {
                Game.sendCommand("storyend " + this.storyName);
                this.storyName = null;
            }
            Game.storyMode = false;
            setCamera(player.tileX * 8 - this.viewWidth / 2, player.tileY * 8 - this.viewHeight / 2);
            return -1;
        }
        // Lines that act at once return null and the loop goes on, so a run of instant lines is
        // done in one call and stops at the first timed one.
        do {
            String line = (String)this.storyQueue.firstElement();
            this.scriptState = parseStoryLine(line);
            this.storyQueue.removeElement(line);
        } while (this.scriptState == null && this.storyQueue.size() > 0);
        return 0;
    }

    /**
     * Lines look like "<a>X args", with the type at index 3 and arguments from index 5. Timed
     * types create a new scriptState and return it; instant types leave the field untouched, and
     * advanceStory calls this only while it is null, so they return null.
     */
    private int[] parseStoryLine(String line) {
        char type;
        if ((type = line.charAt(3)) == 's') {
            int space = line.indexOf(" ", 5);
            int duration = Integer.parseInt(line.substring(5, space));
            this.scriptState = new int[2];
            this.scriptState[0] = 3;
            // A duration of 0 or less is stored as -1.
            this.scriptState[1] = (duration > 0) ? duration : -1;
            String text;
            if ((text = line.substring(space + 1)).startsWith("<pmg")) {
                Game.screenManager.show(text);
            } else {
                Game.screenManager.show(text);
            }
            Game.inputLocked = false;
        } else if (type == 'k') {
            this.scriptState = new int[4];
            this.scriptState[0] = 1;
            this.scriptState[1] = Integer.parseInt(line.substring(5));
            // A shake length below 1 defaults to 4 steps.
            if (this.scriptState[1] < 1)
                this.scriptState[1] = 4;
            this.shakeX = 0;
            this.shakeY = 0;
            this.scriptState[2] = this.shakeX;
            Game.inputLocked = true;
        } else if (type != 'f' && type != 'z') {
            if (type == 'c') {
                int space1 = line.indexOf(" ", 5);
                String text = line.substring(5, space1);
                int space2 = line.indexOf(" ", space1 + 1);
                int npcId;
                // 'c' creates an actor from "text npcId facing code x y"; an npcId of 0 uses the
                // player's sprite.
                if ((npcId = Integer.parseInt(line.substring(space1 + 1, space2))) == 0)
                    npcId = player.npcId;
                int space3 = line.indexOf(" ", space2 + 1);
                int facing = Integer.parseInt(line.substring(space2 + 1, space3));
                int space4 = line.indexOf(" ", space3 + 1);
                int code = Integer.parseInt(line.substring(space3 + 1, space4));
                int space5 = line.indexOf(" ", space4 + 1);
                addActor(text, npcId, facing, code, Integer.parseInt(line.substring(space4 + 1, space5)),
                        Integer.parseInt(line.substring(space5 + 1)), null);
            } else if (type == 'n') {
                this.storyName = line.substring(5);
            } else if (type == 'd') {
                removeActor(Integer.parseInt(line.substring(5)));
            } else if (type == 'm') {
                int space = line.lastIndexOf(' ');
                Combatant combatant;
                // 'm' appends the last word to the named actor's pending script; input stays
                // locked.
                if ((combatant = findActor(Integer.parseInt(line.substring(5, space)))) != null) {
                    if (combatant.pendingScript == null)
                        combatant.pendingScript = "";
                    combatant.pendingScript = combatant.pendingScript + line.substring(space + 1);
                }
                Game.inputLocked = true;
            } else if (type == 'a') {
                // 'a' sends the argument as "~t l" with input locked and starts transition 1; its
                // state kind 5 is not counted down by advanceStory.
                Game.sendCommand("~t l " + line.substring(5));
                Game.inputLocked = true;
                this.scriptState = new int[2];
                this.scriptState[0] = 5;
                Game.busyTimer = 60;
                Game.canvas.transition.start(1, false);
            } else if (type == 'w') {
                this.scriptState = new int[2];
                this.scriptState[0] = 4;
                this.scriptState[1] = Integer.parseInt(line.substring(5));
                Game.inputLocked = true;
            } else if (type == 'p') {
                if (player == null)
                    player = findActor(this.targetId);
                if (player != null) {
                    if (player.pendingScript == null)
                        player.pendingScript = "";
                    player.pendingScript = player.pendingScript + line.substring(5);
                }
                Game.inputLocked = true;
            } else if (type == 'l') {
                Game.inputLocked = false;
            } else if (type == 't') {
                char frame;
                // 't' with '0' removes the frame and drops three frame images from the cache; any
                // other character selects a frame by that character.
                if ((frame = line.charAt(5)) == '0') {
                    this.frameName = null;
                    Game.imageCache.remove("tou3");
                    Game.imageCache.remove("tou7");
                    Game.imageCache.remove("toua");
                } else {
                    this.frameName = "tou" + frame;
                }
            } else if (type == 'r') {
                Game.sendCommand(line.substring(5));
            } else if (type == 'h') {
                this.showStoryText = false;
            }
        } else {
            // 'f' and 'z' pan the camera over several ticks
            int space1 = line.indexOf(" ", 5);
            this.scriptState = new int[4];
            this.scriptState[0] = 2;
            this.scriptState[1] = Integer.parseInt(line.substring(5, space1));
            if (this.scriptState[1] < 1)
                this.scriptState[1] = 4;
            int space2 = line.indexOf(" ", space1 + 1);
            this.scriptState[2] = Integer.parseInt(line.substring(space1 + 1, space2));
            this.scriptState[3] = Integer.parseInt(line.substring(space2 + 1));
            // 'z' moves the camera by the given cells from where it is, e.g. 2, 0 adds 32 pixels
            // to x; 'f' centres the given cell, so cell 20 with a 240-pixel view targets 320 - 120
            // = 200.
            if (type == 'z') {
                this.scriptState[2] = this.scriptState[2] * 16 + this.cameraX;
                this.scriptState[3] = this.scriptState[3] * 16 +
                        this.cameraY;
            } else {
                this.scriptState[2] = this.scriptState[2] * 16 -
                        this.viewWidth / 2;
                this.scriptState[3] = this.scriptState[3] * 16 -
                        this.viewHeight / 2;
            }
            // When the x target differs from the camera, the y target is reset to the current y,
            // so that pan runs along x only.
            if (this.scriptState[2] != this.cameraX)
                this.scriptState[3] = this.cameraY;
            Game.inputLocked = true;
        }
        return this.scriptState;
    }

    /**
     * Creates a walking actor on cell (x, y); tile coordinates are half-cells of 8 pixels, so cell
     * 5 becomes tileX 10, and the destination equals the position so the actor starts at rest.
     */
    private void addActor(String text, int npcId, int facing, int code, int x, int y, int[] frames) {
        Combatant combatant;
        (combatant = new Combatant()).walking = true;
        combatant.parseDialog(text);
        combatant.npcId = (short)npcId;
        // The sprite's height is used for label placement until the sprite is drawn; 32 is used
        // when the sprite is not loaded.
        if (Combatant.getFrame(combatant.npcId) != null) {
            combatant.stepCounter = Combatant.getFrame(combatant.npcId).maxHeight;
        } else {
            combatant.stepCounter = 32;
        }
        combatant.spriteSetId = 32;
        if (frames != null)
            combatant.frameSequence = frames;
        combatant.facing = (byte)facing;
        combatant.npcCode = (short)code;
        combatant.halfTileX = x;
        combatant.halfTileY = y;
        combatant.tileX = combatant.halfTileX * 2;
        combatant.tileY = combatant.halfTileY * 2;
        combatant.pixelX = combatant.tileX;
        combatant.pixelY = combatant.tileY;
        // the top four bits of the code select the name colour
        if (combatant.npcCode < 0 || combatant.npcCode > 4096) {
            // 0xA3E8 (-23576 as a short) gives colour index 10, palette entry 10 % 8 = 2, and code
            // 0x3E8 = 1000. Exactly 4096 is kept as it is.
            combatant.nameColor = getPaletteColor(combatant.npcCode >> 12 & 0xF);
            combatant.npcCode &= 0xFFF;
        }
        this.actors.addElement(combatant);
    }

    /**
     * Arguments start after the eight-character prefix as comma-separated overlay ids; the first
     * record with each id gets its visible byte set, and unknown ids are ignored.
     */
    private void setOverlayVisible(String command, byte visible) {
        UiUtil2.setSource(command, 8, ",");
        String token;
        while ((token = UiUtil2.nextToken()) != null) {
            int overlayId = Integer.parseInt(token);
            for (int i = 0; i < this.overlays.length / 12; i++) {
                if ((this.overlays[12 * i + 11] & 0xFF) == overlayId) {
                    this.overlays[12 * i + 10] = visible;
                    break;
                }
            }
        }
    }

    /**
     * Reads the four comma-separated values for animParams, which paint then uses to move an
     * overlay every frame.
     */
    private void loadAnim(String command) {
        this.animParams = new int[4];
        UiUtil2.setSource(command, 8, ",");
        for (int i = 0; i < this.animParams.length; i++)
            this.animParams[i] = Integer.parseInt(UiUtil2.nextToken());
    }

    /**
     * Finds the first overlay with the given id and moves it towards the target. With flag 0 and
     * no jump it moves 8 pixels per axis per call until within 8, so x = 100 with target 105 stays
     * at 100; otherwise it jumps straight to the target.
     */
    private void moveOverlay(int[] params, boolean jump) {
        int index = -1;
        for (int i = 0; i < this.overlays.length / 12; i++) {
            if ((this.overlays[i * 12 + 11] & 0xFF) == params[0]) {
                index = i;
                break;
            }
        }
        if (index == -1)
            return;
        int offset = index * 12;
        int x = (this.overlays[offset + 4] & 0xFF) + ((this.overlays[offset + 5] & 0xFF) << 8);
        int y = (this.overlays[offset + 6] & 0xFF) + ((this.overlays[offset + 7] & 0xFF) << 8);
        if (params[1] == 0 && !jump) {
            // move 8 pixels per step towards the target
            if (Math.abs(x - params[2]) >= 8)
                x += (x > params[2]) ? -8 : 8;
            if (Math.abs(y - params[3]) >= 8)
                y += (y > params[3]) ? -8 : 8;
        } else {
            x = params[2];
            y = params[3];
        }
        // The new position is written back into the record as little-endian bytes, the same layout
        // drawOverlays reads.
        this.overlays[offset + 4] = (byte)(x & 0xFF);
        this.overlays[offset + 5] = (byte)(x >> 8 & 0xFF);
        this.overlays[offset + 6] = (byte)(y & 0xFF);
        this.overlays[offset + 7] = (byte)(y >> 8 & 0xFF);
        if (Math.abs(x - params[2]) <= 8)
            Math.abs(y - params[3]);
    }

    /**
     * Redraws every visible cell into frontBuffer for a camera at (left, top) and clears
     * bufferReady so paint starts blitting it. It also cancels the busy timer and any running
     * story step.
     */
    private void renderMapBuffer(int left, int top) {
        bufferReady = false;
        this.frontGraphics = frontBuffer.getGraphics();
        this.frontGraphics.setFont(Game.font);
        this.frontGraphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        this.frontGraphics.setColor(0);
        this.frontGraphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        int firstCol = left / 16 - 1;
        int lastCol = (left + this.viewWidth) / 16 + 1;
        int firstRow = top / 16 - 1;
        int lastRow = (top + this.viewHeight) / 16 + 1;
        for (int row = firstRow; row < lastRow; row++) {
            if (row >= 0 && row < this.mapHeight) {
                int y = row * 16 - top;
                for (int col = firstCol; col < lastCol; col++) {
                    int x;
                    if (col >= 0 && col < this.mapWidth && (x = col * 16 - left) >= -16 && x <= this.viewWidth &&
                            y >= -16 && y <= this.viewHeight) {
                        if (this.tilesDirty)
                            this.tilesDirty = false;
                        drawTile(this.frontGraphics, col, row, x + this.originX, y + this.originY);
                    }
                }
            }
        }
        if (Game.busyTimer > 0)
            Game.busyTimer = -1;
        // Any running shake, pan, popup or wait step ends here.
        this.scriptState = null;
    }

    /**
     * Keeps frontBuffer in step with the camera by moving the old image and drawing only the cells
     * it does not yet cover, then blits the result.
     */
    private void drawBufferedTiles(Graphics graphics, int firstCol, int lastCol, int firstRow, int lastRow) {
        if (bufferReady)
            return;
        if (this.cameraX != this.bufferCameraX || this.cameraY != this.bufferCameraY) {
            // shift the previous frame and redraw only the newly exposed rows and columns; a move
            // on both axes exposes an L-shaped strip, so then the whole view is redrawn
            this.backGraphics = backBuffer.getGraphics();
            this.backGraphics.setFont(Game.font);
            this.backGraphics = backBuffer.getGraphics();
            // The whole old frame is copied first so the area outside the view clip keeps its old
            // pixels after the swap.
            this.backGraphics.drawImage(frontBuffer, 0, 0, 20);
            this.backGraphics.setClip(this.originX, this.originY, this.viewWidth, this.viewHeight);
            this.backGraphics.drawImage(frontBuffer, this.bufferCameraX - this.cameraX, this.bufferCameraY - this.cameraY, 20);
            boolean bothAxes = this.cameraX != this.bufferCameraX && this.cameraY != this.bufferCameraY;
            // A move to the right by 16 pixels (bufferCameraX 0, cameraX 16) gives firstCol = (0 +
            // 240) / 16 = 15, so only columns from 15 on are redrawn.
            if (this.cameraX != this.bufferCameraX && !bothAxes) {
                if (this.bufferCameraX - this.cameraX > 0) {
                    lastCol = this.bufferCameraX / 16;
                } else {
                    firstCol = (this.bufferCameraX + this.viewWidth) / 16;
                }
            }
            this.bufferCameraX = this.cameraX;
            if (this.cameraY != this.bufferCameraY && !bothAxes) {
                if (this.bufferCameraY - this.cameraY > 0) {
                    lastRow = this.bufferCameraY / 16;
                } else {
                    firstRow = (this.bufferCameraY + this.viewHeight) / 16;
                }
            }
            this.bufferCameraY = this.cameraY;
            for (int row = firstRow; row <= lastRow; row++) {
                if (row >= 0 && row < this.mapHeight) {
                    int y = row * 16 - this.cameraY;
                    for (int col = firstCol; col <= lastCol; col++) {
                        int x;
                        if (col >= 0 && col < this.mapWidth && (x = col * 16 - this.cameraX) > -16 && x < this.viewWidth &&
                                y > -16 && y < this.viewHeight) {
                            drawTile(this.backGraphics, col, row, x + this.originX, y + this.originY);
                        }
                    }
                }
            }
            // The freshly drawn back image becomes the front one, and the old front image becomes
            // the target for the next shift.
            Image image = frontBuffer;
            frontBuffer = backBuffer;
            backBuffer = image;
            Graphics swap = this.frontGraphics;
            this.frontGraphics = this.backGraphics;
            this.backGraphics = swap;
        }
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        graphics.drawImage(frontBuffer, 0, 0, 20);
    }

    /**
     * Draws the base tile for one cell clipped to its 16-pixel square, then its upper tile unless
     * that belongs to the top layer.
     */
    private void drawTile(Graphics graphics, int col, int row, int x, int y) {
        int cell = (row * this.mapWidth + col) * 4;
        int tileSet;
        if ((tileSet = this.cellData[cell] & 0xF) < 15) {
            this.tileSets[tileSet].draw(graphics, x, y, this.cellData[cell + 1], Game.tick);
        } else {
            graphics.setClip(x, y, 16, 16);
            int tile;
            if ((tile = this.cellData[cell + 1] & 0xFF) < 255) {
                int index;
                if ((index = this.tileIndex[tile]) >= 512) {
                    index -= 512;
                    // Big strips hold 16 tiles in a row: index 530 is entry 18, strip 1, column 2,
                    // so the strip is drawn 32 pixels left of the cell.
                    graphics.drawImage(this.bigTiles[index / 16], x - 16 * (index % 16), y, 20);
                } else {
                    // Sheets hold 64 tiles in 8 columns: index 75 is sheet 1, entry 11, column 3
                    // and row 1, so the sheet is drawn 48 pixels left and 16 pixels up.
                    graphics.drawImage(tileSheets[index >> 6], x - 16 * (index & 0x3F & 7), y - 16 * ((index & 0x3F) >> 3), 20);
                }
            }
        }
        if ((this.cellData[cell + 3] & 0x80) == 0)
            drawAnimatedTile(graphics, col, row, x, y, Game.tick);
    }

    /**
     * Repaints the cells listed in blockedCells every frame, so their animation shows over the
     * static buffered map.
     */
    private void drawSpecialTiles(Graphics graphics) {
        int size = this.blockedCells.size();
        for (int i = 0; i < size; i++) {
            byte[] position = (byte[])this.blockedCells.elementAt(i);
            int y = position[1] * 16 - this.cameraY;
            int x = position[0] * 16 - this.cameraX;
            if (x > -16 && x < this.viewWidth &&
                    y > -16 && y < this.viewHeight)
                drawTile(graphics, position[0], position[1], x + this.originX, y + this.originY);
        }
    }

    /**
     * Draws each overlay whose visible byte is nonzero, culled by its stored width and height and
     * placed at its map position minus the camera, plus the origin.
     */
    private void drawOverlays(Graphics graphics) {
        for (int i = 0; i < this.overlays.length / 12; i++) {
            int offset = i * 12;
            if (this.overlays[offset + 10] != 0) {
                int x = (this.overlays[offset + 4] & 0xFF) + ((this.overlays[offset + 5] & 0xFF) << 8) - this.cameraX;
                int y = (this.overlays[offset + 6] & 0xFF) + ((this.overlays[offset + 7] & 0xFF) << 8) - this.cameraY;
                if (x > -(this.overlays[offset + 8] & 0xFF) &&
                        x < this.viewWidth &&
                        y > -(this.overlays[offset + 9] & 0xFF) &&
                        y < this.viewHeight) {
                    graphics.setClip(x, y, this.overlays[offset + 8] & 0xFF, this.overlays[offset + 9] & 0xFF);
                    Image image = (Image)this.overlayImages.elementAt(this.overlays[offset]);
                    graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                    graphics.drawImage(image, x + this.originX, y + this.originY, 20);
                }
            }
        }
    }

    /**
     * Draws upper tiles flagged with 0x80 after the actors so they cover them; unlike paint's tile
     * range, lastCol and lastRow are included.
     */
    private void drawTopLayer(Graphics graphics, int firstCol, int lastCol, int firstRow, int lastRow) {
        for (int row = firstRow; row < lastRow + 1; row++) {
            if (row >= 0 && row < this.mapHeight) {
                int y = row * 16 - this.cameraY;
                for (int col = firstCol; col < lastCol + 1; col++) {
                    int x;
                    if (col >= 0 && col < this.mapWidth && (x = col * 16 - this.cameraX) > -16 && x < this.viewWidth &&
                            y > -16 && y < this.viewHeight &&
                            (this.cellData[(row * this.mapWidth + col) * 4 + 3] & 0x80) > 0)
                        drawAnimatedTile(graphics, col, row, x + this.originX, y + this.originY, Game.tick);
                }
            }
        }
    }

    private void drawAnimatedTile(Graphics graphics, int col, int row, int x, int y, int tick) {
        int cell = (row * this.mapWidth + col) * 4;
        int tile;
        if ((tile = this.cellData[cell + 2] & 0xFF) == 255)
            return;
        graphics.setClip(x, y, 16, 16);
        if (this.tileIndex[tile] >= 512) {
            if (this.tileAnimFrames[tile] > 0) {
                // The frame is tick / 2 modulo frames + 1: with 3 extra frames, tick 10 gives 5 %
                // 4 = 1, the tile after the first, so frames sit at consecutive indices.
                int index = this.tileIndex[tile] - 512 + tick / 2 % (this.tileAnimFrames[tile] + 1);
                graphics.drawImage(this.bigTiles[index / 16], x - 16 * (index % 16), y, 20);
                return;
            }
            int index = this.tileIndex[tile] - 512;
            graphics.drawImage(this.bigTiles[index / 16], x - 16 * (index % 16), y, 20);
            return;
        }
        if (this.tileAnimFrames[tile] > 0) {
            int index = this.tileIndex[tile] + tick / 2 % (this.tileAnimFrames[tile] + 1);
            graphics.drawImage(tileSheets[index >> 6], x - 16 * (index & 0x3F & 7), y - 16 * ((index & 0x3F) >> 3), 20);
            return;
        }
        short index = this.tileIndex[tile];
        graphics.drawImage(tileSheets[index >> 6], x - 16 * (index & 0x3F & 7), y - 16 * ((index & 0x3F) >> 3), 20);
    }

    /**
     * Draws an actor's sprite raised by its cell's ground height and records the sprite height in
     * stepCounter for labels and bubbles. A missing sprite is replaced by sprite 20 with a fixed
     * frame list once 50 ticks have passed since the map loaded.
     */
    private void drawActor(Graphics graphics, Combatant combatant, int x, int y) {
        if (combatant.walking && combatant.npcId != -1) {
            // the upper nibble of the cell byte holds the ground height
            int height;
            // Heights above 11 wrap to negative, so 12 becomes -3 and 15 becomes 0; the sprite is
            // drawn 16 - height pixels lower.
            if ((height = this.cellData[(combatant.halfTileX + combatant.halfTileY * this.mapWidth) * 4] >> 4 & 0xF) > 11)
                height -= 15;
            int drawY = y + (16 - height);
            FrameSet icon;
            if ((icon = Combatant.getFrame(combatant.npcId)) != null) {
                icon.paint(graphics, combatant.frameSequence, x, drawY, combatant.facing, Game.tick);
                combatant.stepCounter = icon.maxHeight;
                return;
            }
            if (Game.tick > this.lastRetryTick + 50) {
                FrameSet fallback = Combatant.getFrame(20);
                if (fallback == null)
                    return;
                fallback.paint(graphics, new int[] {11, 201, 301, 0, 0, 0, 101}, x, drawY, 0, Game.tick);
                combatant.stepCounter = fallback.maxHeight;
            }
        }
    }

    /**
     * In name mode 0 the player shows its name and status text and other actors only names when
     * their code is 1000 or more; in mode 1 codes below 1000 show both and others only names.
     * Other modes draw nothing. Each name is drawn in black one pixel down-right, then in its
     * colour; paint calls this only when textBlock is set.
     */
    private void drawActorLabel(Graphics graphics, Combatant combatant, int x, int y) {
        if (this.cellData == null)
            return;
        // sprites and tiles leave their clip set
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        int height;
        if ((height = this.cellData[(combatant.halfTileX + combatant.halfTileY * this.mapWidth) * 4] >> 4 & 0xF) > 11)
            height -= 15;
        int labelY = y + (12 - height) - combatant.stepCounter - Game.fontHeight + 5;
        if (Game.nameMode == 0) {
            if (combatant == player) {
                if (combatant.npcName != null) {
                    Game.drawText(graphics, x + 9, labelY + 1, combatant.npcName, 0, 17);
                    Game.drawText(graphics, x + 8, labelY, combatant.npcName, combatant.nameColor, 17);
                }
                if (combatant.textBlock.markup != null)
                    combatant.textBlock.paint(graphics, 16777215, x + 8 - combatant.textBlock.lineWidth / 2, labelY - Game.fontHeight, false);
            } else if (combatant.npcCode >= 1000 && combatant.npcName != null) {
                Game.drawText(graphics, x + 9, labelY + 1, combatant.npcName, 0, 17);
                Game.drawText(graphics, x + 8, labelY, combatant.npcName, combatant.nameColor, 17);
            }
        } else if (Game.nameMode == 1) {
            if (combatant.npcCode < 1000) {
                if (combatant.npcName != null) {
                    Game.drawText(graphics, x + 9, labelY + 1, combatant.npcName, 0, 17);
                    Game.drawText(graphics, x + 8, labelY, combatant.npcName, combatant.nameColor, 17);
                }
                if (combatant.textBlock.markup != null)
                    combatant.textBlock.paint(graphics, 16777215, x + 8 - combatant.textBlock.lineWidth / 2, labelY - Game.fontHeight, false);
            } else if (combatant.npcName != null) {
                Game.drawText(graphics, x + 9, labelY + 1, combatant.npcName, 0, 17);
                Game.drawText(graphics, x + 8, labelY, combatant.npcName, combatant.nameColor, 17);
            }
        }
    }

    /**
     * Loads the map and resets movement, selection, monster count and input locks. Transition 0
     * runs when transition 1 was active, otherwise transition 5.
     */
    private void applyMap(byte[] data) {
        loadMap(data);
        if (this.walkMode != -4)
            this.walkMode = 0;
        this.actionTimer = -1;
        Game.screenManager.selection = null;
        this.monsterCount = 0;
        Game.inputLocked = false;
        Game.transitionPending = false;
        if (Game.canvas.transition.current == 1 && Game.canvas.transition.active) {
            Game.canvas.transition.start(0, false);
        } else {
            Game.canvas.transition.start(5, false);
        }
    }

    /**
     * Moves the actor one half-cell towards its destination in pixelX and pixelY, x before y,
     * stopping at the map edges, and updates facing for the direction taken. Every path returns 2.
     */
    private byte stepActor(Combatant combatant) {
        if (combatant.pixelX < combatant.tileX) {
            if (combatant.tileX <= 0)
                return 2;
            combatant.tileX--;
            combatant.halfTileX = combatant.tileX / 2;
        } else {
            if (combatant.pixelX > combatant.tileX) {
                if (combatant.tileX < (this.mapWidth - 1) * 2) {
                    combatant.tileX++;
                    combatant.halfTileX = combatant.tileX / 2;
                    combatant.facing = 4;
                }
                return 2;
            }
            if (combatant.pixelY < combatant.tileY) {
                if (combatant.tileY > 0) {
                    combatant.tileY--;
                    combatant.halfTileY = combatant.tileY / 2;
                    if (combatant.facing != 3 && combatant.facing != 4) {
                        combatant.facing = 2;
                        return 2;
                    }
                    combatant.facing = 4;
                }
                return 2;
            }
            if (combatant.pixelY <= combatant.tileY || combatant.tileY >= (this.mapHeight - 1) * 2)
                return 2;
            combatant.tileY++;
            combatant.halfTileY = combatant.tileY / 2;
            if (combatant.facing == 3 || combatant.facing == 4) {
                combatant.facing = 4;
                return 2;
            }
        }
        combatant.facing = 2;
        return 2;
    }

    /**
     * Puts the actor on a cell with no movement left and empties a pending script, so queued steps
     * do not continue from the old spot. Returns 1.
     */
    private static byte setActorPosition(Combatant combatant, int x, int y) {
        combatant.halfTileX = x;
        combatant.halfTileY = y;
        combatant.pixelX = x * 2;
        combatant.pixelY = y * 2;
        combatant.tileX = combatant.pixelX;
        combatant.tileY = combatant.pixelY;
        if (combatant.pendingScript != null)
            combatant.pendingScript = "";
        return 1;
    }

    /**
     * Also false before any map is loaded, when cellData is null.
     */
    private boolean isCellInMap(int x, int y) {
        return this.cellData != null && x >= 0 && x < this.mapWidth && y >= 0 && y < this.mapHeight;
    }

    /**
     * Removes only the first actor with the code; any duplicates remain.
     */
    private void removeActor(int code) {
        for (int i = 0; i < this.actors.size(); i++) {
            if (((Combatant)this.actors.elementAt(i)).npcCode == code) {
                this.actors.removeElementAt(i);
                return;
            }
        }
    }

    /**
     * Clamps to the map: with a 30-cell (480-pixel) map and a 240-pixel view, x stays within 0 to
     * 240. A map narrower than the screen has viewWidth equal to its width, so x is held at 0.
     */
    private void setCamera(int x, int y) {
        this.cameraX = x;
        this.cameraY = y;
        if (this.cameraX < 0) {
            this.cameraX = 0;
        } else if (this.cameraX > this.mapWidth * 16 - this.viewWidth) {
            this.cameraX = this.mapWidth * 16 - this.viewWidth;
        }
        if (this.cameraY < 0) {
            this.cameraY = 0;
        } else if (this.cameraY > this.mapHeight * 16 - this.viewHeight) {
            this.cameraY = this.mapHeight * 16 - this.viewHeight;
        }
    }

    /**
     * Centres on the actor's cell, redraws the whole buffer and records its camera, so the next
     * drawBufferedTiles has no shift to apply.
     */
    private void centerOn(Combatant combatant) {
        setCamera(combatant.halfTileX * 16 - this.viewWidth / 2,
                combatant.halfTileY * 16 - this.viewHeight / 2);
        renderMapBuffer(this.cameraX, this.cameraY);
        this.bufferCameraX = this.cameraX;
        this.bufferCameraY = this.cameraY;
    }

    /**
     * Searches from the end, so the most recently added actor with a code wins.
     */
    private Combatant findActor(int code) {
        for (int i = this.actors.size() - 1; i >= 0; i--) {
            Combatant combatant;
            if ((combatant = (Combatant)this.actors.elementAt(i)).npcCode == code)
                return combatant;
        }
        return null;
    }

    /**
     * Returns true and opens the menu, or sends "o 1 <code>", when an actor with code 1000 or more
     * stands on the cell of (tileX, tileY). The check runs only for whole-cell positions or
     * positions within 2 half-cells of the top or left edge, and never while a path is being
     * walked.
     */
    public final boolean isActorAt(int tileX, int tileY) {
        if (pathActive)
            return false;
        if (tileX % 2 != 1 && tileY % 2 != 1 || tileX <= 2 || tileY <= 2) {
            for (int i = 0; i < this.actors.size(); i++) {
                Combatant combatant;
                if ((combatant = (Combatant)this.actors.elementAt(i)).halfTileX == tileX / 2 &&
                        combatant.halfTileY == tileY / 2 &&
                        combatant.npcCode >= 1000) {
                    String menu = combatant.buildMenu();
                    Game.lastMenu = null;
                    this.actionTimer = -1;
                    if (menu != null) {
                        if (Game.screenManager.layers.size() == 0)
                            Game.messages.addElement(menu);
                    } else {
                        Game.inputLocked = true;
                        Game.sendCommand("o 1 " + combatant.npcCode);
                        Game.busyTimer = 60;
                    }
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Returns the first matching trigger value for the cell that applies to the direction, or 0.
     * Values 1001 to 4999 fire in any direction; 5000 to 5999 only for 1 (up), 6000 to 7999 for 6
     * (down), 8000 to 11999 for 2 (left) and 12000 to 19999 for 5 (right).
     */
    public final int getTriggerValue(int tileX, int tileY, int direction) {
        if (tileX % 2 != 1 && tileY % 2 != 1 || tileX <= 2 || tileY <= 2) {
            int cellX = tileX / 2;
            int cellY = tileY / 2;
            for (int i = 0; i < this.triggers.length / 4; i++) {
                if (this.triggers[i * 4] == cellX && this.triggers[i * 4 + 1] == cellY) {
                    short value;
                    if ((value = (short)((this.triggers[i * 4 + 2] & 0xFF) + ((this.triggers[i * 4 + 3] & 0xFF) << 8))) > 1000
                            && value < 5000)
                        return value;
                    // the value range selects the direction the trigger reacts to
                    if (value >= 5000 && value < 20000) {
                        if (direction == 5 && value >= 12000)
                            return value;
                        if (direction == 2 && value >= 8000 && value < 12000)
                            return value;
                        if (direction == 6 && value >= 6000 && value < 8000)
                            return value;
                        if (direction == 1 && value >= 5000 && value < 6000)
                            return value;
                    }
                }
            }
            return 0;
        }
        return 0;
    }

    /**
     * Looks up the text for a trigger on the cell using value / 100 as the key, so value 1234 uses
     * key 12; a cell without a trigger or key gives null.
     */
    private String getTextAt(int tileX, int tileY) {
        if (tileX % 2 != 1 && tileY % 2 != 1 || tileX <= 2 || tileY <= 2) {
            int cellX = tileX / 2;
            int cellY = tileY / 2;
            if (this.triggers == null)
                return null;
            for (int i = 0; i < this.triggers.length / 4; i++) {
                if (this.triggers[i * 4] == cellX && this.triggers[i * 4 + 1] == cellY) {
                    int value = (this.triggers[i * 4 + 2] & 0xFF) + ((this.triggers[i * 4 + 3] & 0xFF) << 8);
                    for (int j = 0; j < this.textTable.size(); j += 2) {
                        if (this.textTable.elementAt(j).equals(new Integer(value / 100)))
                            return (String)this.textTable.elementAt(j + 1);
                    }
                    return null;
                }
            }
            return null;
        }
        return null;
    }

    // a leading 127 marks a two-byte little-endian value, smaller bytes are the value itself
    private int readVarInt(byte[] data, int pos) {
        // Bytes 127, 0x10, 0x27 give 0x2710 = 10000 and advance by 3; any other byte is the value
        // and advances by 1, so 0xF0 reads as -16.
        if (data[pos] == Byte.MAX_VALUE) {
            this.readPos = pos + 3;
            return ((data[pos + 2] & 0xFF) << 8) + (data[pos + 1] & 0xFF);
        }
        if (data[pos] < Byte.MAX_VALUE) {
            this.readPos = pos + 1;
            return data[pos];
        }
        return -1;
    }

    /**
     * The first byte minus 128 is the length n; n - 1 bytes are decoded as UTF-8 and the cursor
     * moves n + 1 bytes ahead, so 133 decodes 4 bytes and moves 6. Any failure returns "" without
     * moving the cursor.
     */
    private String readString(byte[] data, int pos) {
        try {
            int length = (data[pos] & 0xFF) - 128;
            byte[] bytes = new byte[length - 1];
            System.arraycopy(data, pos + 1, bytes, 0, length - 1);
            this.readPos = pos + length + 1;
            return new String(bytes, "UTF-8");
        } catch (Exception exception) {
            return "";
        }
    }

    /**
     * Wraps any index into the eight-entry palette, so 10 maps to entry 2.
     */
    private static int getPaletteColor(int index) {
        int[] palette;
        return (palette = new int[] { 16777215, 16776960, 65535, 65280, 16711935, 12632256, 16711680, 255 })[index % 8];
    }

    /**
     * Selection sort by tileY, ascending; actors with equal tileY may swap order.
     */
    private static void sortByY(Vector list) {
        int size = list.size();
        for (int i = 0; i < size - 1; i++) {
            int minIndex = i;
            Combatant lowest = (Combatant)list.elementAt(i);
            for (int j = i + 1; j < size; j++) {
                Combatant other = (Combatant)list.elementAt(j);
                if (lowest.tileY > other.tileY) {
                    lowest = other;
                    minIndex = j;
                }
            }
            if (i != minIndex) {
                Combatant current = (Combatant)list.elementAt(i);
                list.setElementAt(lowest, i);
                list.setElementAt(current, minIndex);
            }
        }
    }

    /**
     * Turns incoming directions into facings: 0, 2 and 6 become 3, 4 becomes 1, and any other
     * value is kept.
     */
    private static byte mapDirection(int direction) {
        switch (direction) {
            case 0:
            case 2:
            case 6:
                return 3;
            case 4:
                return 1;
            default:
                return (byte)direction;
        }
    }

    /**
     * Draws the title box, the clock, the auto-play label, a blinking notice icon (icon 23 for 4
     * of every 8 ticks, else 42), party and target cards, and the experience bar or soft keys. An
     * open PopupBox hides the bar and soft keys.
     */
    private void drawHud(Graphics graphics) {
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        if (Game.screenManager.title != null) {
            int titleWidth = Game.font.stringWidth(Game.screenManager.title);
            Game.drawBackground(graphics, "tou7", Game.screenWidth - titleWidth - 6, 0, titleWidth + 6, Game.fontHeight);
            graphics.drawImage(this.titleImage, Game.screenWidth - 11 - titleWidth, Game.fontHeight - 6, 0);
            graphics.setColor(0);
            graphics.drawString(Game.screenManager.title, Game.screenWidth - 1, 1, 24);
            graphics.setColor(16777215);
            graphics.drawString(Game.screenManager.title, Game.screenWidth - 2, 0, 24);
        }
        String prefix = "";
        if (Game.hour < 10)
            prefix = "0";
        // Hours and minutes are zero padded, so 9 and 5 give "09:05".
        String clock = prefix + Game.hour + ":";
        if (Game.minute < 10)
            clock = clock + "0";
        clock = clock + Game.minute;
        Game.canvas.drawDigits(graphics, Game.screenWidth - 37, Game.fontHeight + 5, clock, 0, -1);
        if (Game.screenManager.autoPlay) {
            graphics.setFont(Game.font);
            graphics.drawString("挂机", Game.screenWidth - 36, 2 * Game.fontHeight + 5, 20);
        }
        if (Game.screenManager.notice.unreadCount > 0)
            if (Game.tick % 8 > 3) {
                Game.canvas.drawIcon(graphics, Game.screenWidth - 27, Game.fontHeight + 10, 23);
            } else {
                Game.canvas.drawIcon(graphics, Game.screenWidth - 27, Game.fontHeight + 10, 42);
            }
        boolean popupOpen = false;
        for (int i = 0; i < Game.screenManager.layers.size(); i++) {
            if (Game.screenManager.layers.elementAt(i) instanceof PopupBox) {
                popupOpen = true;
                break;
            }
        }
        if (Game.screenManager.partyNames != null) {
            graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            if (Game.screenManager.partyNames[0].length() > 0)
                drawPartyCard(graphics, 0, 0, Game.screenManager.partyStats[0][0],
                        Game.screenManager.partyStats[0][1], "" + Game.screenManager.partyStats[0][2],
                        Game.screenManager.partyStats[0][3], Game.screenManager.partyStats[0][4]);
            if (Game.screenManager.partyNames.length > 1 &&
                    Game.screenManager.partyNames[1] != null)
                drawPartyCard(graphics, 80, 0, Game.screenManager.partyStats[1][0], -1, "" + Game.screenManager.partyStats[1][1],
                        Game.screenManager.partyStats[1][2], Game.screenManager.partyStats[1][3]);
            // Target cards start at y 50 and stack 35 pixels apart, one per partyStats row from
            // index 2.
            int offsetY = 0;
            for (int i = 2; i < Game.screenManager.partyStats.length; i++) {
                drawTargetCard(graphics, 0, 50 + offsetY, Game.screenManager.partyStats[i][0], Game.screenManager.partyStats[i][1], "" + Game.screenManager.partyStats[i][2],
                        Game.screenManager.partyStats[i][3], Game.screenManager.partyStats[i][4]);
                offsetY += 35;
            }
            if (popupOpen)
                return;
            int experience;
            // An experience of -1 hides the bar, as does the player standing within 60 pixels of
            // the screen bottom.
            if ((experience = Game.screenManager.partyStats[0][5]) != -1 &&
                    player != null &&
                    player.tileY * 8 - this.cameraY < Game.screenHeight - 60) {
                int menuX = (Game.screenWidth - this.shortMenuImage.getWidth()) / 2;
                int menuY = Game.screenHeight - this.shortMenuImage.getHeight();
                graphics.drawImage(this.shortMenuImage, menuX, menuY, 20);
                // bar geometry depends on which menu skin is installed
                if (this.shortMenuImage.getWidth() == 320) {
                    int barWidth = experience * 210 / 100;
                    graphics.setClip(menuX + 63, menuY + 2, barWidth, 3);
                    graphics.drawImage(Game.loadImage("expbar"), menuX + 63, menuY + 2, 20);
                    for (int i = 0; i < barWidth; i++) {
                        graphics.setColor(12087308);
                        graphics.drawLine(63 + i * 21, Game.screenHeight - 33, 63 + i * 21, Game.screenHeight - 33 + 6);
                    }
                } else if (this.shortMenuImage.getWidth() == 176) {
                    int barWidth = experience * 86 / 100;
                    graphics.setClip(menuX + 45, menuY + 4, barWidth, 3);
                    graphics.drawImage(Game.loadImage("expbar"), menuX + 45, menuY + 4, 20);
                    for (int i = 0; i < barWidth; i++) {
                        graphics.setColor(12087308);
                        graphics.drawLine(45 + i * 9, Game.screenHeight - 28, 45 + i * 9, Game.screenHeight - 28 + 6);
                    }
                } else if (this.shortMenuImage.getWidth() == 208) {
                    int barWidth = experience * 110 / 100;
                    graphics.setClip(menuX + 52, menuY + 3, barWidth, 3);
                    graphics.drawImage(Game.loadImage("expbar"), menuX + 52, menuY + 3, 20);
                    for (int i = 0; i < barWidth; i++) {
                        graphics.setColor(12087308);
                        graphics.drawLine(53 + i * 11, Game.screenHeight - 29, 53 + i * 11, Game.screenHeight - 29 + 6);
                    }
                } else {
                    int barWidth = experience * 130 / 100;
                    graphics.setClip(menuX + 59, menuY + 3, barWidth, 3);
                    graphics.drawImage(Game.loadImage("expbar"), menuX + 59, menuY + 3, 20);
                    for (int i = 0; i < barWidth; i++) {
                        graphics.setColor(12087308);
                        graphics.drawLine(59 + i * 13, Game.screenHeight - 30, 59 + i * 13, Game.screenHeight - 30 + 6);
                    }
                }
            }
        }
        // Soft key labels are drawn only when no popup is open and no party stats exist.
        if (!popupOpen && Game.screenManager != null &&
                Game.screenManager.partyStats == null)
            Game.canvas.drawSoftKeys(graphics, "菜单", "系统", false);
    }

    /**
     * Pads the level to three digits ("7" becomes "007") and covers the missing share of each bar
     * in black: health 60 gives (100 - 60) * 29 / 100 = 11 pixels ending at x + 63. A frame of -1
     * paints the sprite with null frames.
     */
    private void drawPartyCard(Graphics graphics, int x, int y, int npcId, int frame, String level, int health, int mana) {
        while (level.length() < 3)
            level = "0" + level;
        graphics.drawImage(this.cardBackground, x, y, 0);
        FrameSet icon;
        if ((icon = Combatant.getFrame(npcId)) != null)
            if (frame != -1) {
                this.cardArgs[0] = npcId;
                this.cardArgs[1] = frame;
                icon.paint(graphics, this.cardArgs, x + 20, y + 35, 0, 0);
            } else {
                icon.paint(graphics, null, x + 20, y + 35, 0, 0);
            }
        drawNumber(graphics, x + 30, y + 35, level);
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        graphics.setColor(0);
        int healthGap = (100 - health) * 29 / 100;
        graphics.fillRect(x + 63 - healthGap, y + 20, healthGap, 3);
        int manaGap = (100 - mana) * 26 / 100;
        graphics.fillRect(x + 60 - manaGap, y + 28, manaGap, 3);
    }

    /**
     * Same as the party card with the smaller target background and shorter bars: health 60 blanks
     * 40 * 26 / 100 = 10 pixels ending at x + 53.
     */
    private void drawTargetCard(Graphics graphics, int x, int y, int npcId, int frame, String level, int health, int mana) {
        while (level.length() < 3)
            level = "0" + level;
        graphics.drawImage(this.targetCardBackground, x, y, 0);
        FrameSet icon;
        if ((icon = Combatant.getFrame(npcId)) != null)
            if (frame != -1) {
                this.cardArgs[0] = npcId;
                this.cardArgs[1] = frame;
                icon.paint(graphics, this.cardArgs, x + 12, y + 27, 0, 0);
            } else {
                icon.paint(graphics, null, x + 12, y + 27, 0, 0);
            }
        drawNumber(graphics, x + 26, y + 4, level);
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        graphics.setColor(0);
        int healthGap = (100 - health) * 26 / 100;
        graphics.fillRect(x + 53 - healthGap, y + 14, healthGap, 2);
        int manaGap = (100 - mana) * 22 / 100;
        graphics.fillRect(x + 49 - manaGap, y + 21, manaGap, 2);
    }

    /**
     * Each digit clips a 4 by 5 window and shifts the strip left by 4 pixels per digit value, so
     * '7' draws at x - 28; digits are 5 pixels apart.
     */
    private void drawNumber(Graphics graphics, int x, int y, String digits) {
        for (int i = 0; i < digits.length(); i++) {
            graphics.setClip(x, y, 4, 5);
            graphics.drawImage(this.numberImage, x - 4 * (digits.charAt(i) - 48), y, 0);
            x += 5;
        }
    }

    /**
     * Repeats the static initializer's work, setting the wait countdown to -1 and clearing
     * pathActive.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ds");
        waitTimer = -1;
        pathActive = false;
    }

    /**
     * Drops every static buffer, sheet and player so the next instance rebuilds them; a waitTimer
     * of 0 counts as idle just like -1.
     */
    public static void staticSuperCleaningRoutine() {
        killCycleBase = 0;
        killCycle = 0;
        backBuffer = null;
        frontBuffer = null;
        bufferReady = false;
        tileSheets = null;
        player = null;
        waitTimer = 0;
        waitTotal = 0;
        pathActive = false;
    }
}
