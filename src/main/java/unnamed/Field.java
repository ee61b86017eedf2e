/*
 * Runs the map view of a tile-based client. It parses a binary map into tile, object and hotspot
 * tables, and applies queued commands (text lines and binary packets) that add, move and restyle
 * actors or edit tiles. It turns keys and taps into steps, path walks, talks and outgoing
 * messages. processCommands feeds handleCommand and applyMapPacket; processInput runs story steps
 * and actor updates each tick; render draws a cached, scrolled map image with animated cells,
 * objects, actors, labels, bubbles, a countdown and the status bar. Much state is static or shared
 * through AccessStamp (input lock, request timeout, message queue), so the buffers, tile sheets
 * and player actor outlive a single Field.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * Map screen state and logic. processInput and handleTouch take user input, processCommands
 * applies queued commands, and render draws one frame; all of them work on the fields below, so
 * their call order within a tick decides what the frame shows.
 */
public final class Field implements InputListener {
    /**
     * AccessStamp.tick at the moment the last map was parsed; drawActor waits until 50 ticks after
     * it before drawing a placeholder for an actor whose sprite has no frame set yet.
     */
    public int lastTick;

    /**
     * Used here only as a marker: while it is 0 the constructor sets the defaults of both kill
     * cycle values, and staticSuperCleaningRoutine puts it back to 0 so the next Field sets them
     * again.
     */
    public static int killCycleMin;

    /**
     * Set by a "<r>killcycle" command to the given number times 1000 / 150 with integer division,
     * e.g. 3 gives 20 and 1 gives 6.
     */
    public static int killCycle;

    /**
     * Map size in tiles, read from bytes 18 and 19 of the map data; every index into tileData is
     * (row * tileCols + col) * 4 and walkable is indexed [row][col].
     */
    public byte tileCols;

    public byte tileRows;

    /**
     * Visible map area in pixels: the map's pixel size (16 per tile) capped at the screen size, so
     * a small map gets a view smaller than the screen.
     */
    public int viewWidth;

    public int viewHeight;

    /**
     * Actors on the current map; render re-sorts it by vertical position every frame, so an index
     * is only meaningful within one pass over it.
     */
    public Vector actors;

    /**
     * Id of the actor that arrow keys move and the camera follows; set by "<r>walk" and
     * "<r>follow" and used to look up playerActor lazily.
     */
    public short walkTargetId;

    /**
     * Tick of the last key-driven step, or -1 when no walk is pending; processInput compares it
     * with the current tick to keep walking while a key is held.
     */
    public volatile int stateTimer;

    /**
     * The two static screen-sized images hold the rendered map; renderTiles composes the scrolled
     * map into the back image and then swaps the two, so neither may be replaced while a frame is
     * drawn.
     */
    public static Image backBuffer;

    public Graphics backGraphics;

    public static Image frontBuffer;

    /**
     * While true renderTiles draws nothing; renderMapBuffer clears it once a full map image
     * exists, and staticSuperCleaningRoutine resets it.
     */
    public static boolean bufferReady;

    public Graphics frontGraphics;

    /**
     * 0 lets the player take steps from keys and path walks; "<r>follow" sets -3 and "<r>stop"
     * sets -4, and loadMap keeps -4 across a map change but turns any other value into 0.
     */
    public byte moveState;

    public int monsterCount;

    /**
     * Read position inside the packet being parsed; readVarInt and readUtf8String move it past
     * what they consume, and applyMapPacket starts it at 3, just after the type byte.
     */
    public int parseOffset;

    /**
     * Top-left corner of the view in map pixels; setCamera keeps it inside the map so tile culling
     * never looks past the grid.
     */
    public int cameraX,cameraY;

    /**
     * Camera position the front buffer was drawn for; renderTiles compares it with the current
     * camera to find how far to scroll the cached image.
     */
    public int lastCameraX;

    public int lastCameraY;

    /**
     * One entry per tileset listed in the map header; a cell whose tileset nibble is below 15 is
     * drawn through the matching entry.
     */
    public Tileset2[] tilesets;

    /**
     * Eight static tile sheets of 64 tiles each (8 by 8 tiles of 16 pixels), loaded once and
     * shared by every map.
     */
    public static Image[] tileImages;

    /**
     * Per tile type: how many extra animation frames follow the first image, and the image index
     * of that first frame (512 and above means largeTileImages, below means tileImages).
     */
    public byte[] tileAnimCount;

    public short[] tileImageIndex;

    /**
     * Strips of 16 tiles stored inside the map data itself, used for tile image indices of 512 and
     * above; null when the map uses none.
     */
    public Image[] largeTileImages;

    /**
     * 12-byte object records: byte 0 is rewritten to the extraImages index of the object's image,
     * bytes 4-5 and 6-7 hold the little-endian pixel position, 8 and 9 the width and height, 10
     * the visibility flag and 11 the object id.
     */
    public byte[] mapObjects;

    /**
     * Alternating entries: an Integer image offset inside the map data, followed by the Image
     * decoded from that offset.
     */
    public Vector extraImages;

    /**
     * 4-byte hotspot records: column, row, and a little-endian event number; packets of type 29
     * can grow the array.
     */
    public byte[] hotspots;

    /**
     * Alternating Integer topic id and String name pairs from "<r>tns"; getSpeechAt matches a
     * hotspot event divided by 100 against the ids.
     */
    public Vector topicNames = new Vector();

    /**
     * Text shown in the speech panel, looked up from the hotspot under the player each time the
     * player stands on a whole tile.
     */
    public String speechBubble;

    /**
     * 4 bytes per cell: byte 0 holds the tileset in its low nibble (15 means use a tile type) and
     * a height lift in its high nibble, byte 1 the tile, byte 2 an overlay tile type (255 for
     * none), and byte 3 flags where bit 7 draws the overlay above actors and a non-zero low nibble
     * marks the cell walkable.
     */
    public byte[] tileData;

    /**
     * Two-byte column/row pairs of cells whose tiles animate; drawOverlayTiles redraws them every
     * frame over the cached map image.
     */
    public Vector blockedCells;

    /**
     * Object movement set by "<r>anim": object id, mode, target x and target y; render passes it
     * to moveObjectTo each frame while it is non-null.
     */
    public int[] overlayRect;

    /**
     * Static so it survives a new Field; several methods look it up through walkTargetId when it
     * is null.
     */
    public static Actor3 playerActor;

    /**
     * Margins that centre a map smaller than the screen; zero on an axis where the map is at least
     * screen-sized.
     */
    public int mapOffsetX;

    public int mapOffsetY;

    /**
     * Queued "<a>" script lines; non-null while a story runs, which makes processInput swallow
     * every key.
     */
    public Vector storyQueue;

    /**
     * The running story step: element 0 is the kind (1 shake, 2 camera pan, 3 message, 4 wait, 5
     * wait for a map render) and element 1 its remaining frame count, followed by kind-specific
     * values such as pan targets.
     */
    public int[] storyStep;

    /**
     * Text appended to the "storyend" message when the story finishes; cleared after it has been
     * sent.
     */
    public String pendingStoryEnd;

    public Image storyImage;

    /**
     * Frame name drawn over the whole screen, set by a "t" story line and cleared by "t 0".
     */
    public String titleText;

    /**
     * Countdown frames left for the "<r>wait" bar; 0 or -1 when no countdown runs. waitTotal keeps
     * the starting value for the progress width.
     */
    public static int waitTicks;

    public static int waitTotal;

    /**
     * Message sent when the countdown ends; waitSubtitle is the text shown with the bar, where "*"
     * is replaced by the seconds left.
     */
    public String waitMessage;

    public String waitSubtitle;

    /**
     * Current screen shake offset applied to AccessStamp.screenGraphics; advanceStory undoes it
     * before choosing the next one.
     */
    public int shakeX;

    public int shakeY;

    /**
     * When true and a story runs, render blinks storyImage at the top centre; an "h" story line
     * clears it and the end of a story sets it again.
     */
    public boolean showBanner = true;

    public Image titleBarImage;

    public Image bar1Image;

    public Image bar2Image;

    /**
     * walkable[row][col] is 1 when the cell's flag nibble is non-zero; handleTouch, the "<r>path"
     * command and the path finder rely on it.
     */
    private int[][] walkable;

    private PathFinder5 pathFinder;

    /**
     * Remaining waypoints of the current tap or "<r>path" walk; pathGoal holds the last waypoint
     * reached, in the same units as the waypoints, so the next step's direction can be derived.
     */
    private Vector pathSteps = new Vector();

    private Waypoint2 pathGoal = new Waypoint2();

    /**
     * True while more than one waypoint is left; interactAt refuses to act meanwhile.
     */
    public static boolean pathing;

    /**
     * Set on each map change and cleared by renderMapBuffer as soon as it draws a tile.
     */
    public boolean pendingRedraw = true;

    public Image shortMenuImage;

    /**
     * Horizontal scroll of a too-wide speech text in pixels, grown by one per frame; reset to 0
     * when the player leaves the hotspot.
     */
    public int speechScroll;

    /**
     * Reused appearance array for card portraits; only its first two entries are written here, the
     * other five stay 0.
     */
    public int[] drawParams = new int[7];

    public Image digitImage;

    /**
     * Static state starts with no countdown (waitTicks -1) and no path walk;
     * staticClinitSuperClone repeats exactly these steps.
     */
    static
    {
        MultiME.classLoaded("bq");
        waitTicks = -1;
        pathing = false;
    }

    /**
     * Fixes the screen at 240 by 320, loads the bar, digit and menu images, and creates the two
     * screen buffers only if no earlier Field made them. bufferReady starts true, so render shows
     * no cached map until renderMapBuffer runs for the first time.
     */
    public Field()
    {
        int[] colors = new int[] {16751913, 16767744, 16345600};
        AccessStamp.screenWidth = 240;
        AccessStamp.screenHeight = 320;
        this.actors = new Vector();
        this.blockedCells = new Vector();
        // killCycleMin is 0 only before the first construction or after
        // staticSuperCleaningRoutine, so the defaults are set once per reset.
        if(killCycleMin == 0)
        {
            killCycle = 200;
            killCycleMin = -200;
        }

        this.titleBarImage = AccessStamp.loadImage("title");
        this.bar2Image = AccessStamp.loadImage("b2");
        this.bar1Image = AccessStamp.loadImage("b1");
        AccessStamp.loadImage("chat");
        this.digitImage = AccessStamp.loadImage("snum");
        this.shortMenuImage = AccessStamp.loadImage("shortmenu");
        // The buffers are static; a second Field reuses the existing images instead of allocating
        // new ones.
        if(frontBuffer == null)
        {
            frontBuffer = Image.createImage(AccessStamp.screenWidth, AccessStamp.screenHeight);
        }

        if(backBuffer == null)
        {
            backBuffer = Image.createImage(AccessStamp.screenWidth, AccessStamp.screenHeight);
        }

        bufferReady = true;
    }

    /**
     * Builds the eight "/d/N.dat" sheets once; later calls return at once because tileImages is
     * already set. Each resource is passed to AccessStamp.decode with its length masked to one
     * byte before Image.createImage reads it.
     */
    private static void loadTileImages()
    {
        if(tileImages == null)
        {
            tileImages = new Image[8];

            for(int index = 0; index < 8; ++index)
            {
                String path = "/d/" + index + ".dat";
                byte[] data;
                AccessStamp.decode(data = AccessStamp.loadResource(path), (byte)(data.length & 255));
                tileImages[index] = Image.createImage(data, 0, data.length);
            }

        }
    }

    /**
     * Rebuilds every per-map table from one map blob. The header holds little-endian 16-bit table
     * offsets: tilesets at bytes 4-5, tile types at 8-9, objects at 12-13 and hotspots at 16-17,
     * with their counts at byte 2 (low nibble), 6, 10 and 14; the grid size is at 18-19 and the
     * cell data starts at byte 20. Actors and animated cells are cleared first, so a map change
     * drops every actor.
     */
    private void parseMapData(byte[] data)
    {
        this.lastTick = AccessStamp.tick;
        loadTileImages();
        this.actors.removeAllElements();
        this.blockedCells.removeAllElements();
        this.mapObjects = new byte[0];
        this.extraImages = null;
        // Each tileset entry is 4 bytes: a 16-bit offset and a 16-bit size, both little-endian; at
        // most 15 tilesets fit in the nibble.
        int tilesetCount = data[2] & 15;
        int tilesetTable = (data[4] & 255) + ((data[5] & 255) << 8);
        this.tilesets = new Tileset2[tilesetCount];

        for(int i = 0; i < tilesetCount; ++i)
        {
            int offset = (data[tilesetTable + 4 * i] & 255) + ((data[tilesetTable + 4 * i + 1] & 255) << 8);
            int size = (data[tilesetTable + 4 * i + 2] & 255) + ((data[tilesetTable + 4 * i + 3] & 255) << 8);
            if(offset == 0)
            {
                // an offset of 0 means the tileset is a separate resource, numbered by the second field
                byte[] external = AccessStamp.loadResource("/d/" + size + ".tij");
                // The first two bytes of an external tileset resource are skipped before the
                // tileset is built.
                this.tilesets[i] = new Tileset2(external, 2, external.length - 2);
            }
            else
            {
                this.tilesets[i] = new Tileset2(data, offset, size);
            }
        }

        // Each tile type entry is 3 bytes: animation count, then a 16-bit image index; maxIndex
        // tracks the highest index so largeTileImages can be sized.
        int tileTypeCount = data[6] & 255;
        int tileTypeTable = (data[8] & 255) + ((data[9] & 255) << 8);
        this.tileAnimCount = new byte[tileTypeCount];
        this.tileImageIndex = new short[tileTypeCount];
        short maxIndex = 0;

        for(int i = 0; i < tileTypeCount; ++i)
        {
            this.tileAnimCount[i] = data[tileTypeTable + i * 3];
            this.tileImageIndex[i] = (short)(data[tileTypeTable + i * 3 + 1] & 255);
            this.tileImageIndex[i] = (short)(this.tileImageIndex[i] + ((data[tileTypeTable + i * 3 + 2] & 255) << 8));
            if(this.tileImageIndex[i] > maxIndex)
            {
                maxIndex = this.tileImageIndex[i];
            }
        }

        if(maxIndex >= 512)
        {
            // indices from 512 on refer to images stored in the map itself, 16 tiles each
            int imageCount = (maxIndex - 512 + 1) / 16;
            // Rounds up to whole strips: a highest index of 540 covers 29 tiles, 29 / 16 is 1 with
            // 13 left over, so 2 images are read.
            if((maxIndex - 512 + 1) % 16 != 0)
            {
                imageCount++;
            }
            this.largeTileImages = new Image[imageCount];
            // The image offset table follows straight after the tile type table, 4 bytes (offset,
            // size) per image.
            int imageTable = tileTypeTable + tileTypeCount * 3;

            for(int i = 0; i < imageCount; ++i)
            {
                int offset = (data[imageTable + 4 * i] & 255) + ((data[imageTable + 4 * i + 1] & 255) << 8);
                int size = (data[imageTable + 4 * i + 2] & 255) + ((data[imageTable + 4 * i + 3] & 255) << 8);
                this.largeTileImages[i] = Image.createImage(data, offset, size);
            }
        }
        else
        {
            this.largeTileImages = null;
        }

        int objectCount;
        // Objects are only read when the count is above zero; otherwise mapObjects stays empty and
        // extraImages stays null, which drawMapObjects never touches because it loops over zero
        // records.
        if((objectCount = data[10] & 255) > 0)
        {
            this.extraImages = new Vector();
            int objectTable = (data[12] & 255) + ((data[13] & 255) << 8);
            this.mapObjects = new byte[objectCount * 12];
            // Raw records are copied first; byte 0 of each is then overwritten below with its
            // image index.
            System.arraycopy(data, objectTable, this.mapObjects, 0, this.mapObjects.length);

            for(int i = 0; i < objectCount; ++i)
            {
                int offset = (data[objectTable + i * 12] & 255) + ((data[objectTable + i * 12 + 1] & 255) << 8);
                int size = (data[objectTable + i * 12 + 2] & 255) + ((data[objectTable + i * 12 + 3] & 255) << 8);
                boolean found = false;

                // extraImages holds offset/image pairs, so an image shared by several objects is loaded once
                for(int j = 0; j < this.extraImages.size(); j += 2)
                {
                    if(offset == ((Integer)this.extraImages.elementAt(j)).intValue())
                    {
                        // The image sits just after its offset in extraImages, so a match at j
                        // gives index j + 1; e.g. a second object using the first object's offset
                        // also gets index 1.
                        this.mapObjects[i * 12] = (byte)(j + 1);
                        found = true;
                        break;
                    }
                }

                if(!found)
                {
                    this.extraImages.addElement(new Integer(offset));
                    this.extraImages.addElement(Image.createImage(data, offset, size));
                    // A new image is appended after its offset, so its index is the last slot: 1
                    // for the first image, 3 for the second.
                    this.mapObjects[i * 12] = (byte)(this.extraImages.size() - 1);
                }
            }
        }

        int hotspotCount = data[14] & 255;
        int hotspotTable = (data[16] & 255) + ((data[17] & 255) << 8);
        this.hotspots = new byte[hotspotCount * 4];
        System.arraycopy(data, hotspotTable, this.hotspots, 0, this.hotspots.length);
        this.tileCols = data[18];
        this.tileRows = data[19];
        // 4 bytes per cell; e.g. a 20 by 15 map takes 1200 bytes after the 20-byte header.
        this.tileData = new byte[this.tileCols * this.tileRows * 4];
        System.arraycopy(data, 20, this.tileData, 0, this.tileData.length);
        this.walkable = new int[this.tileRows][this.tileCols];

        for(int row = 0; row < this.tileRows; ++row)
        {
            for(int col = 0; col < this.tileCols; ++col)
            {
                this.walkable[row][col] = (this.tileData[(col + row * this.tileCols) * 4 + 3] & 15) > 0?1:0;
            }
        }

        // The path finder is built from the walkable grid and the map size; findPath calls later
        // take row before column.
        this.pathFinder = new PathFinder5(this.walkable, this.tileCols, this.tileRows);

        // Collects animated cells: a tileset with more than one frame, or a base or overlay tile
        // type with animation frames whose overlay is drawn below actors (bit 7 clear). The
        // continue statements add each cell at most once.
        for(int row = 0; row < this.tileRows; ++row)
        {
            for(int col = 0; col < this.tileCols; ++col)
            {
                int cell = (col + row * this.tileCols) * 4;
                int tileset;
                int type;
                if((tileset = this.tileData[cell] & 15) < 15)
                {
                    if(this.tilesets[tileset].frameCount > 1)
                    {
                        byte[] position = new byte[2];
                        position[0] = (byte)col;
                        position[1] = (byte)row;
                        this.blockedCells.addElement(position);
                        continue;
                    }
                }
                else if((type = this.tileData[cell + 1] & 255) < 255 && (this.tileData[cell + 3] & 128) == 0 && this.tileAnimCount[type] > 0)
                {
                    byte[] position = new byte[2];
                    position[0] = (byte)col;
                    position[1] = (byte)row;
                    this.blockedCells.addElement(position);
                    continue;
                }

                if((type = this.tileData[cell + 2] & 255) < 255 && (this.tileData[cell + 3] & 128) == 0 && this.tileAnimCount[type] > 0)
                {
                    byte[] position = new byte[2];
                    position[0] = (byte)col;
                    position[1] = (byte)row;
                    this.blockedCells.addElement(position);
                }
            }
        }

        // e.g. 10 columns are 160 pixels, below the 240-pixel screen, so viewWidth is 160 and
        // mapOffsetX is (240 - 160) / 2 = 40; a 30-column map gives viewWidth 240 and offset 0.
        this.viewWidth = 16 * this.tileCols > AccessStamp.screenWidth?AccessStamp.screenWidth:16 * this.tileCols;
        this.viewHeight = 16 * this.tileRows > AccessStamp.screenHeight?AccessStamp.screenHeight:16 * this.tileRows;
        if(16 * this.tileRows < AccessStamp.screenHeight)
        {
            this.mapOffsetY = (AccessStamp.screenHeight - 16 * this.tileRows) / 2;
        }
        else
        {
            this.mapOffsetY = 0;
        }

        if(16 * this.tileCols < AccessStamp.screenWidth)
        {
            this.mapOffsetX = (AccessStamp.screenWidth - 16 * this.tileCols) / 2;
        }
        else
        {
            this.mapOffsetX = 0;
        }

        // Resets the font and clip of the shared screen graphics after the map is loaded.
        AccessStamp.screenGraphics.setFont(AccessStamp.font);
        AccessStamp.screenGraphics.setClip(0, 0, AccessStamp.screenWidth, AccessStamp.screenHeight);
    }

    /**
     * Called once per tick with a key code and returns it, or -1000 once the key has been used.
     * Runs one story step, updates actors, handles the key, then keeps a held-key walk going; the
     * order matters because a running story replaces the key with -1000 before anything reads it.
     */
    public final int processInput(int keyCode)
    {
        Actor3 actor;
        // While a story runs every key is swallowed; advanceStory below 0 means the story has
        // ended and its queue and banner image are dropped.
        if(this.storyQueue != null)
        {
            if(this.advanceStory() < 0)
            {
                this.storyQueue = null;
                this.storyImage = null;
            }

            keyCode = -1000;
        }

        // Outside a story only actors below id 1000 update; during one, every id except 800 to 849
        // updates. Skipped actors flagged randomTurn face a random even direction (0, 2, 4 or 6)
        // every 40 ticks.
        for(int i = 0; i < this.actors.size(); ++i)
        {
            actor = (Actor3)this.actors.elementAt(i);
            if(!AccessStamp.storyActive && actor.id < 1000 || AccessStamp.storyActive && (actor.id >= 850 || actor.id < 800))
            {
                // A result of 2 from update makes moveActor take one half-tile step toward the
                // actor's target.
                if(actor.update(this) == 2)
                {
                    this.moveActor(actor);
                }

                // The camera follows the walk target except during a story, where story steps move
                // it. Positions are in half tiles, so times 8 gives pixels; e.g. posX 10 is pixel
                // 80, and the camera aims to put that at the view centre.
                if(actor.id == this.walkTargetId && this.storyQueue == null)
                {
                    this.setCamera(actor.posX * 8 - this.viewWidth / 2,actor.posY * 8 - this.viewHeight / 2);
                }
            }
            else if(actor.randomTurn && AccessStamp.tick % 40 == 0)
            {
                actor.direction = (byte)(Math.abs(AccessStamp.random.nextInt() % 4) * 2);
            }
        }

        if(keyCode != -1000)
        {
            int direction = AccessStamp.toDirection(keyCode);
            // Keys act only when input is not locked; while it is locked and no screen is open, a
            // "cannot move yet" message is queued instead.
            if(!AccessStamp.inputLocked)
            {
                int digit;
                // digit keys 0, 1, 3, 7 and 9 are sent to the server as shortcuts
                if((digit = keyCode - 48) != 0 && digit != 1 && digit != 3 && digit != 7 && digit != 9)
                {
                    // Any key other than the listed digits lands here, including soft keys and
                    // arrows, since their code minus 48 is some other number. Digit 5 sends "~5",
                    // the soft keys -6 and -7 send their own codes, and directions 1, 6, 2 and 5
                    // move the player.
                    if(digit == 5)
                    {
                        AccessStamp.send("~" + digit);
                    }
                    else if(keyCode == -6)
                    {
                        AccessStamp.send("\u001c1");
                    }
                    else if(keyCode == -7)
                    {
                        AccessStamp.send("\u001c0");
                    }
                    else if(direction == 1 || direction == 6 || direction == 2 || direction == 5)
                    {
                        if(playerActor == null)
                        {
                            playerActor = this.findActor(this.walkTargetId);
                        }

                        // A step starts only when the player is active, moveState is 0 and the
                        // previous step has finished (position equals target); the tick is stored
                        // in stateTimer to drive key repeat.
                        if(playerActor != null && playerActor.active && this.moveState == 0 && playerActor.posX == playerActor.targetX && playerActor.posY == playerActor.targetY)
                        {
                            playerActor.move(direction,this,true,AccessStamp.keyRepeat,false);
                            this.stateTimer = AccessStamp.tick;
                        }
                    }
                }
                else
                {
                    AccessStamp.send("\u001c" + digit);
                }

                // After an unlocked key has been handled it is always reported as used, even when
                // no branch acted on it.
                keyCode = -1000;
            }
            else if(AccessStamp.screenManager.screens.size() == 0)
            {
                AccessStamp.messageQueue.addElement("<pmg>\u4f60\u73b0\u5728\u8fd8\u4e0d\u80fd\u8d70\u52a8");
            }
        }

        // Without key repeat, the first tick after a step ends the held walk and updates the
        // player once more.
        if(!AccessStamp.keyRepeat && this.stateTimer > 0 && AccessStamp.tick > this.stateTimer)
        {
            this.stateTimer = -1;
            if(playerActor != null)
            {
                playerActor.update(this);
            }

            keyCode = -1000;
        }

        // With a walk pending: an input lock cancels it; otherwise, from the second tick after the
        // step and only when the player stands on a whole tile (even half-tile position), it steps
        // again in the last direction.
        if(this.stateTimer > 0 && this.moveState == 0)
        {
            if(AccessStamp.inputLocked)
            {
                this.stateTimer = -1;
                return keyCode;
            }

            if(AccessStamp.tick > this.stateTimer + 1)
            {
                if(playerActor == null)
                {
                    playerActor = this.findActor(this.walkTargetId);
                }

                if(playerActor != null && playerActor.posX % 2 == 0 && playerActor.posY % 2 == 0)
                {
                    playerActor.move(playerActor.lastDirection,this,true,false,false);
                }
            }
        }

        return keyCode;
    }

    /**
     * Maps a tap to the tile under it, e.g. a tap at x 100 with cameraX 32 and no margin is column
     * (100 + 32) / 16 = 8. Checks in order: overlay, soft keys, hotspot, actor, then walking to
     * the tile; the first that takes the tap ends the call. Every path returns null.
     */
    public final int[] handleTouch(int[] point)
    {
        if(point != null)
        {
            int col = (point[0] + this.cameraX - this.mapOffsetX) / 16;
            int row = (point[1] + this.cameraY - this.mapOffsetY) / 16;
            int[] result = null;
            if(AccessStamp.handleOverlayTouch(this))
            {
                return result;
            }

            if(AccessStamp.hitLeftSoftKey(point))
            {
                this.processInput(-6);
                return result;
            }

            if(AccessStamp.hitRightSoftKey(point))
            {
                this.processInput(-7);
                return result;
            }

            // no player yet: only the soft keys act
            if(playerActor == null)
            {
                return result;
            }

            // Start of the path in whole tiles, since posX and posY count half tiles.
            int fromX = playerActor.posX / 2;
            int fromY = playerActor.posY / 2;

            if(this.hitHotspot(point))
            {
                return result;
            }

            if(this.hitActor(point))
            {
                return result;
            }

            // Taps outside the grid do nothing; a tap on a blocked cell queues a "cannot pass"
            // message.
            if(row >= 0 && row < this.walkable.length && col >= 0 && col < this.walkable[row].length)
            {
                if(this.walkable[row][col] != 0)
                {
                    Vector path;
                    // findPath takes row before column. When no path is found the previous walk is
                    // kept unchanged.
                    if((path = this.pathFinder.findPath(fromY,fromX,row,col)) != null)
                    {
                        this.pathSteps.removeAllElements();
                        this.pathSteps = path;
                        // pathGoal starts at the player's tile times 16, the scale updatePathStep
                        // compares the waypoints against.
                        this.pathGoal.x = fromX * 16;
                        this.pathGoal.y = fromY * 16;
                    }

                    if(playerActor.posY * 8 - this.cameraY < AccessStamp.screenHeight - 60 && AccessStamp.pointInRect(point,0,this.viewHeight - AccessStamp.fontHeight - 5,AccessStamp.screenWidth,30))
                    {
                        return result;
                    }
                }
                else
                {
                    AccessStamp.messageQueue.addElement("<pmg>\u6b64\u533a\u57df\u4e0d\u80fd\u901a\u8fc7");
                }
            }
        }

        return null;
    }

    /**
     * Runs at the start of each render. Every second tick it takes the next waypoint, turns its
     * offset from the previous one into a direction (larger y 6, smaller y 1, larger x 5, smaller
     * x 2, y checked first) and asks the player to step. The waypoint is used up even when the
     * step is refused.
     */
    private void updatePathStep()
    {
        int direction = -1000;
        // pathing stays true until the last waypoint is reached, which blocks interactAt during a
        // walk.
        pathing = this.pathSteps.size() > 1;
        if(AccessStamp.tick % 2 == 0 && this.pathSteps.size() > 0)
        {
            Waypoint2 next = (Waypoint2)this.pathSteps.elementAt(0);
            if(this.pathGoal.y < next.y)
            {
                direction = 6;
            }
            else if(this.pathGoal.y > next.y)
            {
                direction = 1;
            }
            else if(this.pathGoal.x < next.x)
            {
                direction = 5;
            }
            else if(this.pathGoal.x > next.x)
            {
                direction = 2;
            }
            else
            {
                direction = -1000;
            }

            this.pathGoal.x = next.x;
            this.pathGoal.y = next.y;
            this.pathSteps.removeElementAt(0);
        }

        if(direction != -1000)
        {
            if(playerActor == null)
            {
                playerActor = this.findActor(this.walkTargetId);
            }

            // Same conditions as a key step: active, moveState 0 and the previous step done.
            if(playerActor.active && this.moveState == 0 && playerActor.posX == playerActor.targetX && playerActor.posY == playerActor.targetY)
            {
                playerActor.move(direction,this,true,true,false);
            }
        }

    }

    /**
     * Finds the first hotspot whose tile is under the tap and acts only when the player is within
     * 2 tiles on both axes and transfers are allowed. Events that are multiples of 10 are ignored;
     * others lock input and send "t l" with the event. Returns true only when a request was sent,
     * so other taps go on to actors and walking.
     */
    private boolean hitHotspot(int[] point)
    {
        for(int i = 0; i < this.hotspots.length / 4; ++i)
        {
            if(AccessStamp.pointInRect(point,this.hotspots[i * 4] * 16 + this.mapOffsetX - this.cameraX,this.hotspots[i * 4 + 1] * 16 + this.mapOffsetY - this.cameraY,16,16))
            {
                if(Math.abs(playerActor.posX / 2 - this.hotspots[i * 4]) < 3 && Math.abs(playerActor.posY / 2 - this.hotspots[i * 4 + 1]) < 3 && AccessStamp.transferAllowed)
                {
                    short event;
                    if((event = (short)((this.hotspots[i * 4 + 2] & 255) + ((this.hotspots[i * 4 + 3] & 255) << 8))) % 10 != 0)
                    {
                        AccessStamp.inputLocked = true;
                        AccessStamp.send("t l " + event);
                        return true;
                    }

                    return false;
                }

                return false;
            }
        }

        return false;
    }

    /**
     * Checks actors from the end of the list, which after render's sort are the ones drawn in
     * front. The hit box is the actor's tile extended 16 pixels upward, 16 by 32 in all; only
     * actors with id 1000 or above within 3 tiles of the player answer. A local reply from talk is
     * queued as a message when no screen is open; otherwise input is locked and "o 1" with the id
     * is sent with a request timeout of 60.
     */
    private boolean hitActor(int[] point)
    {
        for(int i = this.actors.size() - 1; i >= 0; --i)
        {
            Actor3 actor = (Actor3)this.actors.elementAt(i);
            if(AccessStamp.pointInRect(point,actor.tileX * 16 + this.mapOffsetX - this.cameraX,actor.tileY * 16 + this.mapOffsetY - this.cameraY - 16,16,32) && actor.id >= 1000 && Math.abs(playerActor.posX / 2 - actor.tileX) < 4 && Math.abs(playerActor.posY / 2 - actor.tileY) < 4)
            {
                String reply = actor.talk();
                AccessStamp.pendingDialog = null;
                this.stateTimer = -1;
                if(reply != null)
                {
                    if(AccessStamp.screenManager.screens.size() == 0)
                    {
                        AccessStamp.messageQueue.addElement(reply);
                    }
                }
                else
                {
                    AccessStamp.inputLocked = true;
                    AccessStamp.send("o 1 " + actor.id);
                    AccessStamp.requestTimeout = 60;
                }

                return true;
            }
        }

        return false;
    }


    /**
     * Draws one frame in a fixed order so that later layers cover earlier ones: map, animated
     * cells, objects, actors, top overlay tiles, labels, badges, story banner, title frame, speech
     * panel, countdown, speech bubbles and finally the status bar. It also advances path walking,
     * object movement and the countdown, so it is meant to run once per tick.
     */
    public final void render(Graphics g)
    {
        this.updatePathStep();
        g.setColor(0);
        g.fillRect(0, 0, AccessStamp.screenWidth, AccessStamp.screenHeight);
        // Tile range of the view plus one tile of margin on every side, so partly visible tiles at
        // the edges are included.
        int firstCol = this.cameraX / 16 - 1;
        int lastCol = (this.cameraX + this.viewWidth) / 16 + 1;
        int firstRow = this.cameraY / 16 - 1;
        int lastRow = (this.cameraY + this.viewHeight) / 16 + 1;
        this.renderTiles(g, firstCol, lastCol, firstRow, lastRow);
        this.drawOverlayTiles(g);
        if(this.mapObjects != null)
        {
            this.drawMapObjects(g);
        }

        // Sorting by posY before drawing makes actors further down the map cover those above them.
        sortActorsByY(this.actors);

        int i;
        Actor3 actor;
        int x;
        int y;
        for(i = 0; i < this.actors.size(); ++i)
        {
            actor = (Actor3)this.actors.elementAt(i);
            x = actor.posX * 8 - this.cameraX;
            y = actor.posY * 8 - this.cameraY;
            // Actors left of the view by up to their width are still drawn; those above the top
            // edge are not.
            if(x >= -actor.width && x <= this.viewWidth && y >= 0 && y <= this.viewHeight)
            {
                this.drawActor(g, actor, x + this.mapOffsetX + 8,y + this.mapOffsetY - 3);
            }
        }

        // Overlays flagged with bit 7 are drawn after actors so they hide them, e.g. a roof over
        // an actor standing beneath it.
        this.drawTopTiles(g, firstCol, lastCol, firstRow, lastRow);

        for(i = 0; i < this.actors.size(); ++i)
        {
            actor = (Actor3)this.actors.elementAt(i);
            x = actor.posX * 8 - this.cameraX;
            y = actor.posY * 8 - this.cameraY;
            if(x >= -actor.width && x <= this.viewWidth && y >= 0 && y <= this.viewHeight && actor.active && actor.chatLabel != null)
            {
                this.drawActorLabel(g, actor, x + this.mapOffsetX, y + this.mapOffsetY);
            }
        }


        for(i = 0; i < this.actors.size(); ++i)
        {
            actor = (Actor3)this.actors.elementAt(i);
            x = actor.posX * 8 - this.cameraX;
            y = actor.posY * 8 - this.cameraY;
            if(x >= -actor.width && x <= this.viewWidth && y >= 0 && y <= this.viewHeight)
            {
                // The badge row sits above the actor's head; with name mode 2, where
                // drawActorLabel shows no names, it is placed lower.
                y += -actor.height - AccessStamp.fontHeight + 30;
                FrameSet badge;
                if(actor.badgeSprite != -1 && (badge = Actor3.getFrameSet(actor.badgeSprite)) != null)
                {
                    // a badge direction of 127 follows the actor's own direction
                    byte badgeDirection = actor.badgeDirection == 127?actor.direction:actor.badgeDirection;
                    int badgeX = x + actor.badgeOffsetX;
                    int drawX = badgeX + this.mapOffsetX + 5;
                    int drawY;
                    if(AccessStamp.nameDisplayMode == 2)
                    {
                        drawY = y + 10 + this.mapOffsetY;
                    }
                    else
                    {
                        drawY = y + 16 - AccessStamp.fontHeight + this.mapOffsetY;
                    }

                    badge.paint(g, actor.appearance,drawX,drawY,badgeDirection,AccessStamp.tick);
                }
            }
        }

        if(this.overlayRect != null)
        {
            // The object moves one step per frame while overlayRect is set.
            this.moveObjectTo(this.overlayRect,false);
        }

        // tick / 3 % 2 shows the banner for 3 ticks and hides it for the next 3.
        if(this.showBanner && this.storyQueue != null && AccessStamp.tick / 3 % 2 == 0)
        {
            g.setClip(AccessStamp.screenWidth / 2 - 20, 5, 41, 20);
            g.drawImage(this.storyImage, AccessStamp.screenWidth / 2 - 20, 5, 20);
        }

        if(this.titleText != null)
        {
            AccessStamp.drawFrame(g,this.titleText, 0, 0, AccessStamp.screenWidth, AccessStamp.screenHeight);
            g.setClip(0, 0, AccessStamp.screenWidth, AccessStamp.screenHeight);
        }

        // Speech text is only refreshed when the player stands on a whole tile; between tiles the
        // last text stays.
        if(playerActor != null && playerActor.posX % 2 == 0 && playerActor.posY % 2 == 0)
        {
            this.speechBubble = this.getSpeechAt(playerActor.posX,playerActor.posY);
            if(this.speechBubble == null)
            {
                this.speechScroll = 0;
            }
        }

        int textWidth;
        if(this.speechBubble != null)
        {
            if((textWidth = AccessStamp.font.stringWidth(this.speechBubble)) > AccessStamp.screenWidth - 30)
            {
                // too wide for the screen: scroll it as a ticker
                ++this.speechScroll;
                AccessStamp.canvas.drawPanel(g, 0, AccessStamp.screenHeight / 3 - AccessStamp.fontHeight - 3,AccessStamp.screenWidth, AccessStamp.fontHeight + 6);
                g.setColor(16777215);
                g.setClip(5, AccessStamp.screenHeight / 3 - AccessStamp.fontHeight - 3,AccessStamp.screenWidth - 10, AccessStamp.fontHeight + 6);
                // e.g. a 300-pixel text after 310 frames is drawn at 15 - 310 % 300 = 5 and jumps
                // back to 15 every 300 frames; anchor 36 is bottom-left.
                g.drawString(this.speechBubble, 15 - this.speechScroll % textWidth, AccessStamp.screenHeight / 3,36);
            }
            else
            {
                // Short text sits in a centred panel 26 pixels wider than it, drawn with anchor 33
                // (bottom, horizontal centre).
                AccessStamp.canvas.drawPanel(g, AccessStamp.screenWidth / 2 - textWidth / 2 - 13, AccessStamp.screenHeight / 3 - AccessStamp.fontHeight - 3,textWidth + 26, AccessStamp.fontHeight + 6);
                g.setColor(16777215);
                g.drawString(this.speechBubble, AccessStamp.screenWidth >> 1, AccessStamp.screenHeight / 3, 33);
            }
        }

        int offset;
        // The countdown runs while waitTicks is above 0, ten frames per displayed second.
        if(waitTicks > 0)
        {
            // a '*' in the subtitle is replaced by the remaining seconds
            StringBuffer subtitle = new StringBuffer(this.waitSubtitle);
            if((offset = this.waitSubtitle.indexOf("*")) != -1)
            {
                subtitle.deleteCharAt(offset);
                // e.g. 25 frames left shows 25 / 10 + 1 = 3; the last frame still shows 1.
                subtitle.insert(offset, waitTicks / 10 + 1);
            }

            AccessStamp.drawFrame(g,"tou7", 0, AccessStamp.screenHeight * 3 / 4 - 20,AccessStamp.screenWidth, 25);
            g.setColor(0);
            // The same text is drawn in black one pixel lower and right, then in white, for a
            // shadow.
            g.drawString(subtitle.toString(),AccessStamp.screenWidth / 2 + 1, AccessStamp.screenHeight * 3 / 4 - 2,33);
            g.setColor(16777215);
            g.drawString(subtitle.toString(),AccessStamp.screenWidth / 2,AccessStamp.screenHeight * 3 / 4 - 3,33);
            g.drawImage(AccessStamp.getImage("jd0"), AccessStamp.screenWidth / 2, AccessStamp.screenHeight * 3 / 4, 33);
            // The progress bar grows to 87 pixels: with waitTotal 50 and 25 left, (50 - 25) * 87 /
            // 50 = 43 pixels of "jd1" show over "jd0".
            g.setClip(AccessStamp.screenWidth / 2 - 43, 0, (waitTotal - waitTicks) * 87 / waitTotal, AccessStamp.screenHeight);
            g.drawImage(AccessStamp.getImage("jd1"), AccessStamp.screenWidth / 2, AccessStamp.screenHeight * 3 / 4, 33);
            --waitTicks;
        }
        else if(this.waitMessage != null)
        {
            // Once the countdown has run out, the stored message is sent once and input unlocked;
            // clearing waitMessage keeps this from repeating on later frames.
            waitTicks = -1;
            AccessStamp.send(this.waitMessage);
            AccessStamp.inputLocked = false;
            this.waitSubtitle = null;
            this.waitMessage = null;
        }

        // Speech bubbles are drawn last among the actor layers, above badges and labels.
        for(i = 0; i < this.actors.size(); ++i)
        {
            actor = (Actor3)this.actors.elementAt(i);
            y = actor.posY * 8 - this.cameraY + this.mapOffsetY - actor.height;
            if((x = actor.posX * 8 - this.cameraX + this.mapOffsetX) >= -actor.width && x <= this.viewWidth && y >= 0 && y <= this.viewHeight)
            {
                if(actor.bubbleLines != null)
                {
                    // The bubble is centred on the actor and kept on screen: with a 100-pixel line
                    // on a 240-pixel screen x stays between 5 and 131.
                    if((x = x - actor.bubbleLines[0].width / 2 + 8) < 5)
                    {
                        x = 5;
                    }

                    if(x > AccessStamp.screenWidth - actor.bubbleLines[0].width - 9)
                    {
                        x = AccessStamp.screenWidth - actor.bubbleLines[0].width - 9;
                    }

                    offset = 0;
                    // The bubble is lifted above a badge by the badge's height plus 2.
                    if(actor.badgeSprite != -1 && Actor3.getFrameSet(actor.badgeSprite) != null)
                    {
                        offset += Actor3.getFrameSet(actor.badgeSprite).maxHeight + 2;
                    }

                    g.setClip(0,0,AccessStamp.screenWidth,AccessStamp.screenHeight);
                    int bubbleHeight;
                    // One line uses its own height; two lines get a fixed 40 pixels.
                    if(actor.bubbleLines[1] == null)
                    {
                        bubbleHeight = actor.bubbleLines[0].height;
                    }
                    else
                    {
                        bubbleHeight = 40;
                    }

                    g.setColor(16777215);
                    g.fillRoundRect(x - 4, y - offset - bubbleHeight - 4, actor.bubbleLines[0].width + 8, bubbleHeight + 4, 8,8);
                    g.setColor(0);
                    g.drawRoundRect(x - 4, y - offset - bubbleHeight - 4, actor.bubbleLines[0].width + 8, bubbleHeight + 4, 8,8);
                    int lineY = 0;

                    for(int line = 0; line < 2 && actor.bubbleLines[line] != null; ++line)
                    {
                        actor.bubbleLines[line].draw(g, 16777215,x, y - offset - bubbleHeight + lineY,false);
                        lineY += actor.bubbleLines[line].height;
                    }

                    // The tail image hangs below the bubble at the actor's centre, anchored top
                    // and horizontal centre.
                    g.drawImage(AccessStamp.getImage("sa"), actor.posX * 8 - this.cameraX + 8 + this.mapOffsetX,y - offset, 17);
                }
                else
                {
                    actor.bubbleLines = null;
                }
            }
        }
        this.drawStatusBar(g);
    }

    /**
     * Applies queued commands in order and removes each one that returns non-zero; a zero result
     * leaves it queued for a later call. A negative result stops the loop at once: -1 while a map
     * download is awaited, -2 when a battle starts. While mapPending, nothing runs until both the
     * downloaded name and data are present.
     */
    public final byte processCommands(Vector commands)
    {
        if(AccessStamp.mapPending)
        {
            if(AccessStamp.downloadedMapName == null || AccessStamp.downloadedMapData == null)
            {
                return -1;
            }

            // The awaited map is installed before any queued command, so commands that refer to
            // its actors or tiles see the new map.
            this.loadMap(AccessStamp.downloadedMapData);
            AccessStamp.clearDownloadedMap();
            AccessStamp.mapPending = false;
        }

        int i = 0;

        while(i < commands.size())
        {
            Object command;
            byte result;
            if((command = commands.elementAt(i)).getClass().isArray())
            {
                result = this.applyMapPacket((byte[])command);
            }
            else
            {
                result = this.handleCommand((String)command);
            }

            // After a removal i is not advanced, since the next command has moved into slot i.
            if(result != 0)
            {
                if(commands.size() > i)
                {
                    commands.removeElementAt(i);
                }

                if(result < 0)
                {
                    return result;
                }

                continue;
            }

            ++i;
        }

        return 0;
    }

    /**
     * Handles one text command and returns 1 when consumed, 0 to keep it queued, or -2 after
     * starting a battle. Unrecognised "<r>" commands are consumed; any other text returns 0 and
     * stays in the queue.
     */
    private byte handleCommand(String command)
    {
        Actor3 actor;
        // During a countdown only "<r>walk" passes; every other command waits in the queue until
        // the countdown ends.
        if(waitTicks > 0 && !command.startsWith("<r>walk"))
        {
            return 0;
        }
        else if(command.startsWith("<a>"))
        {
            // The first "<a>" line starts a story and loads its banner; later ones join the queue
            // and advanceStory runs them one by one.
            if(this.storyQueue == null)
            {
                AccessStamp.storyActive = true;
                this.storyQueue = new Vector();
                this.storyImage = AccessStamp.loadImage("dh");
                AccessStamp.requestTimeout = -1;
            }

            this.storyQueue.addElement(command);
            return 1;
        }
        else if(command.startsWith("<cid"))
        {
            // Text after the first 5 characters is the character id; characterIdSum adds up its
            // char codes, e.g. "AB" gives 65 + 66 = 131.
            AccessStamp.characterId = command.substring(5);
            AccessStamp.characterIdSum = 0;

            for(int i = 0; i < AccessStamp.characterId.length(); ++i)
            {
                AccessStamp.characterIdSum += AccessStamp.characterId.charAt(i);
            }

            return 1;
        }
        else if(command.startsWith("<r>bird"))
        {
            return 1;
        }
        else
        {
            if(command.startsWith("<r>tns"))
            {
                // Tokens look like "12|Name": the number before "|" becomes an Integer id, the
                // rest its name; the previous table is replaced, not merged.
                this.topicNames = new Vector();
                UiUtil2.setSource(command, 7, ",");

                String token;
                while((token = UiUtil2.nextToken()) != null)
                {
                    int separator = token.indexOf("|");
                    this.topicNames.addElement(new Integer(Integer.parseInt(token.substring(0, separator))));
                    this.topicNames.addElement(token.substring(separator + 1));
                }

                return 1;
            }
            else if(command.startsWith("<r>wait"))
            {
                UiUtil2.setSource(command, 8, ",");
                // The number is multiplied by 10 to count frames, e.g. "3" gives 30; the next two
                // tokens are the message sent at the end and the subtitle, and input stays locked
                // until render sends the message.
                waitTicks = UiUtil2.nextInt() * 10;
                waitTotal = waitTicks;
                this.waitMessage = UiUtil2.nextToken();
                this.waitSubtitle = UiUtil2.nextToken();
                AccessStamp.requestTimeout = -1;
                AccessStamp.inputLocked = true;
                return 1;
            }
            else if(command.equals("<r>stop"))
            {
                this.moveState = -4;
                return 1;
            }
            else if(command.equals("<r>noenter"))
            {
                AccessStamp.inputLocked = false;
                AccessStamp.requestTimeout = -1;
                AccessStamp.canvas.effects.play(0, false);
                return 1;
            }
            else if(command.equals("<r>cnt"))
            {
                AccessStamp.inputLocked = false;
                AccessStamp.requestTimeout = -1;
                AccessStamp.canvas.effects.running = false;
                return 1;
            }
            else if(command.startsWith("<r>intros"))
            {
                Actor3.loadIntros(command);
                return 1;
            }
            else if(command.startsWith("<r>npc"))
            {
                // Form "<r>npc id:text"; empty text after the colon clears npcInfo, and unknown
                // ids are ignored.
                int separator = command.indexOf(":");
                if((actor = this.findActor(Integer.parseInt(command.substring(7, separator)))) != null)
                {
                    if(separator == command.length() - 1)
                    {
                        actor.npcInfo = null;
                    }
                    else
                    {
                        actor.npcInfo = command.substring(separator + 1);
                    }
                }

                return 1;
            }
            else if(command.startsWith("<r>auto"))
            {
                // A ninth character of '1' turns auto battle on; anything else turns it off.
                if(command.charAt(8) == 49)
                {
                    AccessStamp.autoBattle = true;
                }
                else
                {
                    AccessStamp.autoBattle = false;
                }

                return 1;
            }
            else
            {
                if(command.startsWith("<r>turn"))
                {
                    UiUtil2.setSource(command, 8, ",");

                    String token;
                    while((token = UiUtil2.nextToken()) != null)
                    {
                        if((actor = this.findActor(Integer.parseInt(token))) != null)
                        {
                            actor.randomTurn = true;
                        }
                    }

                    return 1;
                }
                else if(command.startsWith("<r>walk"))
                {
                    // The new target becomes the player, the camera centres on it and redraws the
                    // map buffer, and key steps are allowed again; "<r>follow" does the same but
                    // sets moveState -3, which blocks key steps.
                    this.walkTargetId = (short)Integer.parseInt(command.substring(8));
                    if((playerActor = this.findActor(this.walkTargetId)) != null)
                    {
                        this.centerCameraOn(playerActor);
                    }

                    this.moveState = 0;
                    return 1;
                }
                else if(command.startsWith("<r>follow"))
                {
                    this.walkTargetId = (short)Integer.parseInt(command.substring(10));
                    if((playerActor = this.findActor(this.walkTargetId)) != null)
                    {
                        this.centerCameraOn(playerActor);
                    }

                    this.moveState = -3;
                    return 1;
                }
                else if(command.startsWith("<r>monster"))
                {
                    this.monsterCount = Integer.parseInt(command.substring(11));
                    return 1;
                }
                else if(command.startsWith("<r>killcycle "))
                {
                    killCycle = Integer.parseInt(command.substring(13)) * 1000 / 150;
                    return 1;
                }
                else
                {
                    if(command.startsWith("<r>combat"))
                    {
                        // Starts a random effect numbered 2 to 4, or, when an effect is already
                        // running, queues the current one with 6.
                        if(!AccessStamp.canvas.effects.running)
                        {
                            AccessStamp.canvas.effects.play(Math.abs(AccessStamp.random.nextInt() % 3) + 2, false);
                        }
                        else
                        {
                            AccessStamp.requestTimeout = -1;
                            AccessStamp.canvas.effects.queue(AccessStamp.canvas.effects.current, 6);
                        }

                        BattleScreen3 battle = new BattleScreen3();
                        AccessStamp.screenManager.sceneName = null;
                        // The player id follows the 10-character "<r>combat " prefix.
                        battle.playerId = (short)Integer.parseInt(command.substring(10));
                        Graphics background = null;
                        if(this.viewWidth > 0 && this.viewHeight > 0)
                        {
                            // the battle is drawn over the centre of the current map
                            this.setCamera(this.tileCols / 2 * 16 - this.viewWidth / 2,this.tileRows / 2 * 16 - this.viewHeight / 2);
                            // renderMapBuffer draws into the static frontBuffer, which the battle
                            // then keeps as its background; top overlays are drawn onto it as
                            // well.
                            this.renderMapBuffer(this.cameraX, this.cameraY);
                            battle.background = frontBuffer;
                            background = battle.background.getGraphics();
                            this.drawTopTiles(background,this.cameraX / 16 - 1,(this.cameraX + this.viewWidth) / 16 + 1,this.cameraY / 16 - 1,(this.cameraY + this.viewHeight) / 16 + 1);
                        }

                        AccessStamp.drawFrame(background,"tou5",this.mapOffsetX, this.mapOffsetY, this.viewWidth, this.viewHeight);
                        AccessStamp.battleScreen = battle;

                        // All screens but the main one are closed before the battle.
                        for(int i = AccessStamp.screenManager.screens.size() - 1; i >= 0; --i)
                        {
                            if(!AccessStamp.screenManager.screens.elementAt(i).equals(AccessStamp.screenManager.mainScreen))
                            {
                                AccessStamp.screenManager.screens.removeElementAt(i);
                            }
                        }

                        // -2 makes processCommands stop, leaving later commands queued until it is
                        // called again.
                        return (byte)-2;
                    }
                    else if(command.startsWith("<r>hide"))
                    {
                        // "<r>hide" and "<r>show" take a comma list of object ids after 8
                        // characters.
                        this.setObjectVisibility(command,(byte)0);
                        return 1;
                    }
                    else if(command.startsWith("<r>show"))
                    {
                        this.setObjectVisibility(command,(byte)1);
                        return 1;
                    }
                    else if(command.startsWith("<r>anim"))
                    {
                        this.startAnim(command);
                        return 1;
                    }
                    else
                    {
                        if(command.startsWith("<r>exp"))
                        {
                            // The two numbers are parsed and dropped; a bad number is caught and
                            // printed, and the command is still consumed.
                            UiUtil2.setSource(command, 7, ",");

                            try
                            {
                                Integer.parseInt(UiUtil2.nextToken());
                                Integer.parseInt(UiUtil2.nextToken());
                            }
                            catch (NumberFormatException e)
                            {
                                e.printStackTrace();
                            }

                            return 1;
                        }
                        else if(command.startsWith("<r>path "))
                        {
                            // Form "<r>path x,y" in tiles; the walk starts from the player's
                            // current tile and replaces any walk in progress.
                            int targetX = Integer.parseInt(command.substring(command.indexOf(" ") + 1,command.indexOf(",")));
                            int targetY = Integer.parseInt(command.substring(command.indexOf(",")+1,command.length()));
                            int fromX = playerActor.posX / 2;
                            int fromY = playerActor.posY / 2;
                            if(this.isInsideMap(targetX, targetY) && this.walkable[targetY][targetX] != 0)
                            {
                                Vector path;
                                if((path = this.pathFinder.findPath(fromY,fromX,targetY,targetX)) != null)
                                {
                                    this.pathSteps.removeAllElements();
                                    this.pathSteps = path;
                                    this.pathGoal.x = fromX * 16;
                                    this.pathGoal.y = fromY * 16;
                                }
                            }
                            else
                            {
                                AccessStamp.messageQueue.addElement("<pmg>\u6b64\u533a\u57df\u4e0d\u80fd\u901a\u8fc7");
                            }

                            return 1;
                        }
                        else
                        {
                            return (byte)(command.startsWith("<r>") ? 1 : 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Parses one binary packet: bytes 0-1 give the body length big-endian, byte 2 the type, and
     * values from byte 3 on are mostly read with readVarInt. Incomplete packets are dropped with
     * 1. Returns -1 only while a map file is requested; every other case, including unknown types,
     * returns 1.
     */
    private byte applyMapPacket(byte[] packet)
    {
        if(packet.length < 3)
        {
            return 1;
        }
        else if(packet.length < packet[0] * 256 + (packet[1] & 255) + 2)
        {
            return (byte)1;
        }
        else
        {
            this.parseOffset = 3;
            Actor3 actor;
            // Type 1 changes map: byte 3 minus 128 is the name length, e.g. 136 means 8 name bytes
            // from offset 4; a zero byte or a blank name is ignored.
            if(packet[2] == 1)
            {
                if(packet[this.parseOffset] != 0 && packet.length >= 7)
                {
                    String mapName;
                    if((mapName = (new String(packet, 4, (packet[3] & 255) - 128)).trim()).equals(""))
                    {
                        return (byte)1;
                    }

                    this.pendingRedraw = true;
                    this.topicNames = new Vector();
                    // The map file name is the given name with its last two characters replaced by
                    // "sj".
                    String fileName = mapName.substring(0,mapName.length() - 2) + "sj";
                    byte[] mapData = null;
                    if(AccessStamp.downloadedMapName != null && AccessStamp.downloadedMapData != null)
                    {
                        // A held download is used only if its name matches; otherwise mapData
                        // stays null and the map is requested, without asking the cache.
                        if(fileName.equals(AccessStamp.downloadedMapName))
                        {
                            mapData = AccessStamp.downloadedMapData;
                        }

                        // a different downloaded map is stale: drop it so it is not taken for this one
                        AccessStamp.clearDownloadedMap();
                    }
                    else
                    {
                        // Without a download, the resource cache is asked, passing the current
                        // tick.
                        mapData = (byte[])AccessStamp.resourceCache.fetch(fileName,AccessStamp.tick);
                    }

                    if(mapData == null)
                    {
                        // request the map and wait for it to arrive
                        AccessStamp.send("#map 60 " + fileName);
                        // mapPending makes processCommands wait on later calls and then load the
                        // downloaded data itself.
                        AccessStamp.mapPending = true;
                        AccessStamp.requestTimeout = 60;
                        return (byte)-1;
                    }

                    this.loadMap(mapData);
                    return 1;
                }

                return 1;
            }
            else
            {
                // Type 4 adds actors; each entry is name, sprite or appearance list, direction,
                // id, tile x and tile y, repeated while more than 6 bytes remain.
                if(packet[2] == 4)
                {
                    while(this.parseOffset < packet.length - 6)
                    {
                        int[] appearance = null;
                        String name = this.readUtf8String(packet, this.parseOffset);
                        int sprite;
                        // values above 65500 announce a list of that many appearance entries
                        if((sprite = this.readVarInt(packet, this.parseOffset)) > 65500)
                        {
                            // e.g. 65503 announces 3 entries; each is cast to short and the first
                            // becomes the sprite.
                            int count = sprite - 65500;
                            appearance = new int[count];

                            for(int i = 0; i < count; ++i)
                            {
                                appearance[i] = (short)this.readVarInt(packet, this.parseOffset);
                            }

                            sprite = appearance[0];
                        }

                        byte direction;
                        if((direction = mapDirection(this.readVarInt(packet, this.parseOffset))) == 0)
                        {
                            direction = 1;
                        }

                        short id = (short)this.readVarInt(packet, this.parseOffset);
                        int tileX = this.readVarInt(packet, this.parseOffset);
                        int tileY = this.readVarInt(packet, this.parseOffset);
                        if(appearance != null)
                        {
                            this.addActor(name, sprite, direction, id,
                                    tileX, tileY, appearance);
                        }
                        else
                        {
                            this.addActor(name, sprite, direction, id,
                                    tileX, tileY, (int[]) null);
                        }
                    }

                    return 1;
                }
                else if(packet[2] == 5)
                {
                    this.readVarInt(packet, this.parseOffset);

                    while(this.parseOffset < packet.length)
                    {
                        short id = (short)this.readVarInt(packet, this.parseOffset);
                        byte step = (byte)this.readVarInt(packet, this.parseOffset);
                        if((actor = this.findActor(id)) != null)
                        {
                            if(actor.moveQueue == null)
                            {
                                actor.moveQueue = "";
                            }

                            actor.moveQueue = actor.moveQueue + step;
                        }
                    }

                    return 1;
                }
                else if(packet[2] == 6)
                {
                    // Type 6 removes each listed actor id; unknown ids are ignored.
                    while(this.parseOffset < packet.length)
                    {
                        this.removeActor(this.readVarInt(packet, this.parseOffset));
                    }

                    return 1;
                }
                else if(packet[2] == 7)
                {
                    // Type 7 places an actor: id, tile x, tile y, two ignored values, direction; a
                    // position of -1, -1 keeps the actor where it is. Moving the player re-centres
                    // the camera and redraws the map buffer.
                    int id = this.readVarInt(packet, this.parseOffset);
                    byte tileX = (byte)this.readVarInt(packet, this.parseOffset);
                    byte tileY = (byte)this.readVarInt(packet, this.parseOffset);
                    this.readVarInt(packet, this.parseOffset);
                    this.readVarInt(packet, this.parseOffset);
                    byte rawDirection = (byte)this.readVarInt(packet, this.parseOffset);
                    byte direction = mapDirection(rawDirection);
                    if((actor = this.findActor(id)) != null)
                    {
                        if(tileX != -1 || tileY != -1)
                        {
                            setActorPosition(actor, tileX, tileY);
                        }

                        actor.direction = direction;
                        if(actor == playerActor)
                        {
                            this.centerCameraOn(actor);
                        }
                    }

                    return 1;
                }
                else if(packet[2] == 13)
                {
                    // Type 13 renames an actor with a length-prefixed UTF-8 string.
                    if((actor = this.findActor(this.readVarInt(packet, this.parseOffset))) != null)
                    {
                        actor.setName(this.readUtf8String(packet, this.parseOffset));
                    }

                    return 1;
                }
                else if(packet[2] == 15)
                {
                    // Type 15 puts an actor on another actor's tile with a raw direction that is
                    // not passed through mapDirection.
                    actor = this.findActor(this.readVarInt(packet, this.parseOffset));
                    Actor3 target = this.findActor(this.readVarInt(packet, this.parseOffset));
                    this.readVarInt(packet, this.parseOffset);
                    this.readVarInt(packet, this.parseOffset);
                    byte direction = (byte)this.readVarInt(packet, this.parseOffset);
                    if(actor != null && target != null)
                    {
                        setActorPosition(actor, target.tileX, target.tileY);
                        actor.direction = direction;
                    }

                    return 1;
                }
                else
                {
                    if(packet[2] == 19)
                    {
                        // Type 19 updates an actor's appearance list; entries of 65535 keep the
                        // old value, e.g. old {1, 2, 3} with new {65535, 7} gives {1, 7, 3}. The
                        // sprite follows the first entry.
                        actor = this.findActor(this.readVarInt(packet, this.parseOffset));
                        int header = this.readVarInt(packet, this.parseOffset);
                        if(actor != null && header > 65500)
                        {
                            int count = header - 65500;
                            int[] appearance = new int[count];

                            for(int i = 0; i < count; ++i)
                            {
                                appearance[i] = this.readVarInt(packet, this.parseOffset);
                            }

                            if(actor.appearance == null)
                            {
                                actor.appearance = appearance;
                            }
                            else
                            {
                                // 65535 leaves the existing entry unchanged
                                for(int i = 0; i < actor.appearance.length && i < appearance.length; ++i)
                                {
                                    if((appearance[i] & 65535) != 65535)
                                    {
                                        actor.appearance[i] = appearance[i];
                                    }
                                }
                            }

                            actor.spriteId = actor.appearance[0];
                        }

                        return 1;
                    }
                    else if(packet[2] == 23)
                    {
                        // Type 23 rewrites bytes 0 and 1 of listed cells, type 25 bytes 2 and 3,
                        // type 27 only byte 3. Entries outside the map are still read, then
                        // skipped, so later entries stay aligned.
                        while(this.parseOffset < packet.length)
                        {
                            byte col = (byte)this.readVarInt(packet, this.parseOffset);
                            byte row = (byte)this.readVarInt(packet, this.parseOffset);
                            byte value0 = (byte)this.readVarInt(packet, this.parseOffset);
                            byte value1 = (byte)this.readVarInt(packet, this.parseOffset);
                            if(!this.isInsideMap(col, row))
                            {
                                continue;
                            }

                            this.tileData[(row * this.tileCols + col) * 4] = value0;
                            this.tileData[(row * this.tileCols + col) * 4 + 1] = value1;
                        }

                        return 1;
                    }
                    else if(packet[2] == 25)
                    {
                        while(this.parseOffset < packet.length)
                        {
                            byte col = (byte)this.readVarInt(packet, this.parseOffset);
                            byte row = (byte)this.readVarInt(packet, this.parseOffset);
                            byte value2 = (byte)this.readVarInt(packet, this.parseOffset);
                            byte value3 = (byte)this.readVarInt(packet, this.parseOffset);
                            if(!this.isInsideMap(col, row))
                            {
                                continue;
                            }

                            this.tileData[(row * this.tileCols + col) * 4 + 2] = value2;
                            this.tileData[(row * this.tileCols + col) * 4 + 3] = value3;
                        }

                        return 1;
                    }
                    else if(packet[2] == 27)
                    {
                        while(this.parseOffset < packet.length)
                        {
                            byte col = (byte)this.readVarInt(packet, this.parseOffset);
                            byte row = (byte)this.readVarInt(packet, this.parseOffset);
                            byte flags = (byte)this.readVarInt(packet, this.parseOffset);
                            if(!this.isInsideMap(col, row))
                            {
                                continue;
                            }

                            this.tileData[(row * this.tileCols + col) * 4 + 3] = flags;
                        }

                        return 1;
                    }
                    else if(packet[2] == 29)
                    {
                        // Type 29 sets the event of the hotspot at the given cell, or appends a
                        // new 4-byte record when none exists there.
                        while(this.parseOffset < packet.length)
                        {
                            byte col = (byte)this.readVarInt(packet, this.parseOffset);
                            byte row = (byte)this.readVarInt(packet, this.parseOffset);
                            short event = (short)this.readVarInt(packet, this.parseOffset);
                            boolean found = false;

                            for(int i = 0; i < this.hotspots.length / 4; ++i)
                            {
                                if(this.hotspots[i * 4] == col && this.hotspots[i * 4 + 1] == row)
                                {
                                    this.hotspots[i * 4 + 2] = (byte)(event & 255);
                                    this.hotspots[i * 4 + 3] = (byte)(event >> 8 & 255);
                                    found = true;
                                    break;
                                }
                            }

                            if(!found)
                            {
                                byte[] grown = new byte[this.hotspots.length + 4];
                                System.arraycopy(this.hotspots, 0, grown, 0, this.hotspots.length);
                                grown[this.hotspots.length] = col;
                                grown[this.hotspots.length + 1] = row;
                                grown[this.hotspots.length + 2] = (byte)(event & 255);
                                grown[this.hotspots.length + 3] = (byte)(event >> 8 & 255);
                                this.hotspots = grown;
                            }
                        }

                        return 1;
                    }
                    else
                    {
                        // Type 31 sets an actor's badge (sprite, direction, x offset); a packet
                        // that ends right after the id removes the badge.
                        if(packet[2] == 31 && (actor = this.findActor(this.readVarInt(packet, this.parseOffset))) != null)
                        {
                            if(this.parseOffset < packet.length)
                            {
                                actor.badgeSprite = (short)this.readVarInt(packet, this.parseOffset);
                                actor.badgeDirection = (byte)this.readVarInt(packet, this.parseOffset);
                                actor.badgeOffsetX = (byte)this.readVarInt(packet, this.parseOffset);
                            }
                            else
                            {
                                actor.badgeSprite = -1;
                            }
                        }

                        return 1;
                    }
                }
            }
        }
    }

    /**
     * Called once per processInput while a story runs. Ticks the current step and returns 0 while
     * it is still going; when it finishes, script lines are parsed until one yields a timed step.
     * With no lines left it sends "storyend", re-centres the camera on the player and returns -1.
     */
    private byte advanceStory()
    {
        if(this.storyStep != null)
        {
            if(this.storyStep[0] == 1)
            {
                // screen shake
                --this.storyStep[1];
                // The previous offset is undone before a new random one (-3 to 3) is applied, so
                // translations never accumulate; on the last frame the offset is only removed.
                AccessStamp.screenGraphics.translate(-this.shakeX,-this.shakeY);
                this.shakeX = AccessStamp.random.nextInt() % 4;
                this.shakeY = AccessStamp.random.nextInt() % 4;
                if(this.storyStep[1] != 0)
                {
                    AccessStamp.screenGraphics.translate(this.shakeX,this.shakeY);
                }
                else
                {
                    this.storyStep = null;
                    this.shakeX = 0;
                    this.shakeY = 0;
                }
            }
            else if(this.storyStep[0] == 2)
            {
                // camera pan
                if(this.storyStep[1] <= 0)
                {
                    this.setCamera(this.storyStep[2],this.storyStep[3]);
                    this.storyStep = null;
                }
                else
                {
                    // Each frame covers 1/remaining of the distance, e.g. 4 frames from 0 to 64
                    // reach 16, 32, 48 and 64, then the exact target is set.
                    this.setCamera(this.cameraX + (this.storyStep[2] - this.cameraX) / this.storyStep[1],this.cameraY + (this.storyStep[3] - this.cameraY) / this.storyStep[1]);
                    --this.storyStep[1];
                }
            }
            else if(this.storyStep[0] == 3)
            {
                // timed message; -1 (no duration) waits until the message is closed
                if(this.storyStep[1] > 0)
                {
                    --this.storyStep[1];
                }

                if(this.storyStep[1] == 0)
                {
                    // On expiry every screen but the main one is closed and the message flag
                    // cleared.
                    for(int i = AccessStamp.screenManager.screens.size() - 1; i >= 0; --i)
                    {
                        if(!AccessStamp.screenManager.screens.elementAt(i).equals(AccessStamp.screenManager.mainScreen))
                        {
                            AccessStamp.screenManager.screens.removeElementAt(i);
                        }
                    }

                    AccessStamp.screenManager.messageShowing = false;
                    this.storyStep = null;
                }

                // The message step also ends as soon as all screens are closed, even with time
                // left.
                if(AccessStamp.screenManager.screens.size() == 0)
                {
                    this.storyStep = null;
                }
            }
            else if(this.storyStep[0] == 4)
            {
                // plain wait
                --this.storyStep[1];
                if(this.storyStep[1] <= 0)
                {
                    this.storyStep = null;
                }
            }
        }

        // While a step is pending the story waits for the next call.
        if(this.storyStep != null)
        {
            return 0;
        }

        if(this.storyQueue.size() <= 0)
        {
            this.showBanner = true;
            if(this.pendingStoryEnd == null)
            {
                AccessStamp.send("storyend");
            }
            else
            {
                AccessStamp.send("storyend " + this.pendingStoryEnd);
                this.pendingStoryEnd = null;
            }

            AccessStamp.storyActive = false;
            this.setCamera(playerActor.posX * 8 - this.viewWidth / 2,playerActor.posY * 8 - this.viewHeight / 2);
            return (byte)-1;
        }

        // Lines that act at once (add or remove actors, moves, sends) return null, so the loop
        // keeps going and several of them run in one call.
        do
        {
            String line = (String)this.storyQueue.firstElement();
            this.storyStep = this.parseStep(line);
            this.storyQueue.removeElement(line);
        }
        while (this.storyStep == null && this.storyQueue.size() > 0);

        return 0;
    }

    /**
     * Parses one "<a>" line: character 3 is the kind letter and arguments start at character 5.
     * Kinds s (message), k (shake), f and z (pan), a (send and wait) and w (wait) set storyStep;
     * the others act at once and leave it as it was, null when called from advanceStory. Returns
     * storyStep.
     */
    private int[] parseStep(String line)
    {
        char type;
        if((type = line.charAt(3)) == 115)
        {
            int end = line.indexOf(" ", 5);
            // e.g. a duration of 30 shows the text for 30 frames; 0 or less becomes -1, which
            // waits for the message to be closed.
            int duration = Integer.parseInt(line.substring(5,end));
            this.storyStep = new int[2];
            this.storyStep[0] = 3;
            this.storyStep[1] = duration > 0?duration:-1;
            String message;
            if((message = line.substring(end + 1)).startsWith("<pmg"))
            {
                // Text starting with "<pmg" goes to showPrompt, anything else to showMessage;
                // input is unlocked so the message can be closed.
                AccessStamp.screenManager.showPrompt(message);
            }
            else
            {
                AccessStamp.screenManager.showMessage(message);
            }

            AccessStamp.inputLocked = false;
        }
        else if(type == 107)
        {
            this.storyStep = new int[4];
            this.storyStep[0] = 1;
            // The shake lasts the given number of frames, 4 when below 1.
            this.storyStep[1] = Integer.parseInt(line.substring(5));
            if(this.storyStep[1] < 1)
            {
                this.storyStep[1] = 4;
            }

            this.shakeX = 0;
            this.shakeY = 0;
            this.storyStep[2] = this.shakeX;
            AccessStamp.inputLocked = true;
        }
        else if(type == 102 || type == 122)
        {
            int end;
            end = line.indexOf(" ", 5);
            this.storyStep = new int[4];
            this.storyStep[0] = 2;
            // A pan takes frames, x and y separated by spaces; frames below 1 become 4. "z" adds
            // tile offsets to the camera, "f" centres the view on a tile.
            this.storyStep[1] = Integer.parseInt(line.substring(5,end));
            if(this.storyStep[1] < 1)
            {
                this.storyStep[1] = 4;
            }

            int end1;
            end1 = line.indexOf(" ",end + 1);
            this.storyStep[2] = Integer.parseInt(line.substring(end + 1,end1));
            this.storyStep[3] = Integer.parseInt(line.substring(end1 + 1));
            if(type == 122)
            {
                // relative to the current camera
                this.storyStep[2] = this.storyStep[2] * 16 + this.cameraX;
                this.storyStep[3] = this.storyStep[3] * 16 + this.cameraY;
            }
            else
            {
                // centred on a tile
                this.storyStep[2] = this.storyStep[2] * 16 - this.viewWidth / 2;
                this.storyStep[3] = this.storyStep[3] * 16 - this.viewHeight / 2;
            }

            if(this.storyStep[2] != this.cameraX)
            {
                this.storyStep[3] = this.cameraY;
            }

            AccessStamp.inputLocked = true;
        }
        else
        {
            if(type == 99)
            {
                // "c" adds an actor: name, sprite (0 uses the player's sprite), direction, id,
                // tile x and tile y, separated by single spaces.
                int end = line.indexOf(" ",5);
                String name = line.substring(5,end);
                int end1 = line.indexOf(" ",end + 1);
                int sprite;
                if((sprite = Integer.parseInt(line.substring(end + 1,end1))) == 0)
                {
                    sprite = playerActor.spriteId;
                }

                int end2 = line.indexOf(" ",end1 + 1);
                int direction = Integer.parseInt(line.substring(end1 + 1,end2));
                int end3 = line.indexOf(" ",end2 + 1);
                int id = Integer.parseInt(line.substring(end2 + 1,end3));
                int end4 = line.indexOf(" ",end3 + 1);
                this.addActor(name, sprite, direction, id,
                        Integer.parseInt(line.substring(end3 + 1,end4)),
                        Integer.parseInt(line.substring(end4 + 1)), null);
            }
            else if(type == 110)
            {
                // "n" stores the text sent with storyend.
                this.pendingStoryEnd = line.substring(5);
            }
            else if(type == 100)
            {
                this.removeActor(Integer.parseInt(line.substring(5)));
            }
            else if(type == 109)
            {
                // "m" appends the steps after the last space to the move queue of the actor named
                // by the number before it.
                int separator = line.lastIndexOf(32);
                Actor3 actor;
                if((actor = this.findActor(Integer.parseInt(line.substring(5,separator)))) != null)
                {
                    if(actor.moveQueue == null)
                    {
                        actor.moveQueue = "";
                    }

                    actor.moveQueue = actor.moveQueue + line.substring(separator + 1);
                }

                AccessStamp.inputLocked = true;
            }
            else if(type == 97)
            {
                // "a" sends a request and leaves a kind-5 step, which no branch in advanceStory
                // counts down, so the story holds until renderMapBuffer clears storyStep.
                AccessStamp.send("~t l " + line.substring(5));
                AccessStamp.inputLocked = true;
                this.storyStep = new int[2];
                this.storyStep[0] = 5;
                AccessStamp.requestTimeout = 60;
                AccessStamp.canvas.effects.play(1, false);
            }
            else if(type == 119)
            {
                // "w" waits the given number of frames with input locked.
                this.storyStep = new int[2];
                this.storyStep[0] = 4;
                this.storyStep[1] = Integer.parseInt(line.substring(5));
                AccessStamp.inputLocked = true;
            }
            else if(type == 112)
            {
                // "p" appends the rest of the line to the player's move queue.
                if(playerActor == null)
                {
                    playerActor = this.findActor(this.walkTargetId);
                }

                if(playerActor != null)
                {
                    if(playerActor.moveQueue == null)
                    {
                        playerActor.moveQueue = "";
                    }

                    playerActor.moveQueue = playerActor.moveQueue + line.substring(5);
                }

                AccessStamp.inputLocked = true;
            }
            else if(type == 108)
            {
                // "l" unlocks input.
                AccessStamp.inputLocked = false;
            }
            else if(type == 116)
            {
                char frame;
                // "t" with '0' removes the title frame and releases the cached frame images; any
                // other character shows frame "tou" followed by it.
                if((frame = line.charAt(5)) == 48)
                {
                    this.titleText = null;
                    AccessStamp.imageCache.release("tou3");
                    AccessStamp.imageCache.release("tou7");
                    AccessStamp.imageCache.release("toua");
                }
                else
                {
                    this.titleText = "tou" + frame;
                }
            }
            else if(type == 114)
            {
                // "r" sends the rest of the line unchanged; "h" hides the banner until the story
                // ends.
                AccessStamp.send(line.substring(5));
            }
            else if(type == 104)
            {
                this.showBanner = false;
            }
        }

        return this.storyStep;
    }

    /**
     * Creates an active actor standing still on the given tile (position and target both tile
     * times 2) and appends it. Its height comes from its frame set, 32 if none is loaded, and
     * width is always 32.
     */
    private void addActor(String name, int spriteType, int direction, int actorId, int tileX, int tileY, int[] extra)
    {
        Actor3 actor;
        (actor = new Actor3()).active = true;
        actor.setName(name);
        actor.spriteId = (short) spriteType;
        if (Actor3.getFrameSet(actor.spriteId) != null) {
            actor.height = Actor3.getFrameSet(actor.spriteId).maxHeight;
        } else {
            actor.height = 32;
        }

        actor.width = 32;
        if (extra != null) {
            actor.appearance = extra;
        }

        actor.direction = (byte) direction;
        actor.id = (short) actorId;
        actor.tileX = tileX;
        actor.tileY = tileY;
        actor.posX = actor.tileX * 2;
        actor.posY = actor.tileY * 2;
        actor.targetX = actor.posX;
        actor.targetY = actor.posY;
        // the top four bits of the id select the name colour
        if (actor.id < 0 || actor.id > 4096) {
            // e.g. id 8197 (0x2005) gives colour index 2 and id 5.
            actor.nameColor = colorForIndex(actor.id >> 12 & 15);
            actor.id &= 4095;
        }

        this.actors.addElement(actor);
    }

    /**
     * For each listed id, sets the visibility byte of the first object record whose id byte
     * matches; unknown ids are ignored.
     */
    private void setObjectVisibility(String command, byte visible)
    {
        UiUtil2.setSource(command, 8, ",");

        String token;
        while((token = UiUtil2.nextToken()) != null)
        {
            int objectId = Integer.parseInt(token);

            for(int i = 0; i < this.mapObjects.length / 12; ++i)
            {
                if((this.mapObjects[12 * i + 11] & 255) == objectId)
                {
                    this.mapObjects[12 * i + 10] = visible;
                    break;
                }
            }
        }

    }

    /**
     * Reads four comma-separated numbers after the 8-character prefix into a new overlayRect,
     * replacing any movement in progress.
     */
    private void startAnim(String command)
    {
        this.overlayRect = new int[4];
        UiUtil2.setSource(command, 8, ",");

        for(int i = 0; i < this.overlayRect.length; ++i)
        {
            this.overlayRect[i] = Integer.parseInt(UiUtil2.nextToken());
        }

    }

    // anim holds object id, mode (0 = step 8 pixels per call), target x and target y
    private void moveObjectTo(int[] anim,boolean immediate)
    {
        // With mode 0 each call moves up to 8 pixels per axis and stops once within 8, e.g. x from
        // 100 toward 120 goes to 108, 116, then stays; other modes, or immediate, jump straight to
        // the target. An id with no object does nothing.
        int index = -1;

        for(int i = 0; i < this.mapObjects.length / 12; ++i)
        {
            if((this.mapObjects[i * 12 + 11] & 255) == anim[0])
            {
                index = i;
                break;
            }
        }

        if(index == -1)
        {
            return;
        }

        int base = index * 12;
        int x = (this.mapObjects[base + 4] & 255) + ((this.mapObjects[base + 5] & 255) << 8);
        int y = (this.mapObjects[base + 6] & 255) + ((this.mapObjects[base + 7] & 255) << 8);
        if(anim[1] == 0 && !immediate)
        {
            if(Math.abs(x - anim[2]) >= 8)
            {
                x += x > anim[2] ? -8 : 8;
            }

            if(Math.abs(y - anim[3]) >= 8)
            {
                y += y > anim[3] ? -8 : 8;
            }
        }
        else
        {
            x = anim[2];
            y = anim[3];
        }

        // The new position is written back little-endian, the layout drawMapObjects reads.
        this.mapObjects[base + 4] = (byte)(x & 255);
        this.mapObjects[base + 5] = (byte)(x >> 8 & 255);
        this.mapObjects[base + 6] = (byte)(y & 255);
        this.mapObjects[base + 7] = (byte)(y >> 8 & 255);
        if(Math.abs(x - anim[2]) <= 8)
        {
            Math.abs(y - anim[3]);
        }

    }

    /**
     * Draws the whole visible tile area for camera (x, y) into frontBuffer and clears bufferReady
     * so renderTiles starts copying it to the screen. Also cancels a pending request timeout and
     * drops the current story step.
     */
    private void renderMapBuffer(int x, int y)
    {
        bufferReady = false;
        this.frontGraphics = frontBuffer.getGraphics();
        this.frontGraphics.setFont(AccessStamp.font);
        this.frontGraphics.setClip(0, 0, AccessStamp.screenWidth, AccessStamp.screenHeight);
        this.frontGraphics.setColor(0);
        this.frontGraphics.fillRect(0, 0, AccessStamp.screenWidth, AccessStamp.screenHeight);
        int firstCol = x / 16 - 1;
        int endCol = (x + this.viewWidth) / 16 + 1;
        int firstRow = y / 16 - 1;
        int endRow = (y + this.viewHeight) / 16 + 1;

        for (int row = firstRow; row < endRow; ++row) {
            if (row >= 0 && row < this.tileRows) {
                int screenY = row * 16 - y;

                for (int col = firstCol; col < endCol; ++col) {
                    if (col >= 0 && col < this.tileCols) {
                        int screenX = col * 16 - x;
                        if (screenX >= -16 && screenX <= this.viewWidth && screenY >= -16 &&
                                screenY <= this.viewHeight) {
                            if (this.pendingRedraw) {
                                this.pendingRedraw = false;
                            }

                            this.drawTile(this.frontGraphics, col, row,
                                    screenX + this.mapOffsetX, screenY + this.mapOffsetY);
                        }
                    }
                }
            }
        }

        if (AccessStamp.requestTimeout > 0) {
            AccessStamp.requestTimeout = -1;
        }

        this.storyStep = null;
    }

    // scrolls the cached map image and only draws the newly exposed tiles (the whole view when
    // the camera moved on both axes)
    private void renderTiles(Graphics g, int firstCol, int lastCol, int firstRow, int lastRow)
    {
        // Nothing is drawn until renderMapBuffer has produced a first full image.
        if (!bufferReady) {
            if (this.cameraX != this.lastCameraX || this.cameraY != this.lastCameraY) {
                this.backGraphics = backBuffer.getGraphics();
                this.backGraphics.setFont(AccessStamp.font);
                this.backGraphics = backBuffer.getGraphics();
                // The old image is copied whole first so the area outside the view keeps its
                // content, then copied again clipped to the view and shifted by the camera change.
                this.backGraphics.drawImage(frontBuffer, 0, 0, 20);
                this.backGraphics.setClip(this.mapOffsetX, this.mapOffsetY,
                        this.viewWidth, this.viewHeight);
                this.backGraphics.drawImage(frontBuffer, this.lastCameraX - this.cameraX,
                        this.lastCameraY - this.cameraY, 20);
                // When only one axis moved, just the exposed strip is redrawn; e.g. camera x from
                // 32 to 40 with a 240-pixel view gives firstCol (32 + 240) / 16 = 17 and lastCol
                // (40 + 240) / 16 + 1 = 18. A diagonal move redraws the full range.
                boolean bothAxes = this.cameraX != this.lastCameraX && this.cameraY != this.lastCameraY;
                if (this.cameraX != this.lastCameraX && !bothAxes) {
                    if (this.lastCameraX - this.cameraX > 0) {
                        lastCol = this.lastCameraX / 16;
                    } else {
                        firstCol = (this.lastCameraX + this.viewWidth) / 16;
                    }
                }

                this.lastCameraX = this.cameraX;
                if (this.cameraY != this.lastCameraY && !bothAxes) {
                    if (this.lastCameraY - this.cameraY > 0) {
                        lastRow = this.lastCameraY / 16;
                    } else {
                        firstRow = (this.lastCameraY + this.viewHeight) / 16;
                    }
                }

                this.lastCameraY = this.cameraY;

                // Bounds are inclusive here, unlike renderMapBuffer's.
                for (int row = firstRow; row <= lastRow; ++row) {
                    if (row >= 0 && row < this.tileRows) {
                        int screenY = row * 16 - this.cameraY;

                        for (int col = firstCol; col <= lastCol; ++col) {
                            if (col >= 0 && col < this.tileCols) {
                                int screenX = col * 16 - this.cameraX;
                                if (screenX > -16 && screenX < this.viewWidth &&
                                        screenY > -16 && screenY < this.viewHeight) {
                                    this.drawTile(this.backGraphics, col, row,
                                            screenX + this.mapOffsetX, screenY + this.mapOffsetY);
                                }
                            }
                        }
                    }
                }

                // Swapping makes the freshly composed image the front one and keeps the old one
                // for the next scroll.
                Image image = frontBuffer;
                frontBuffer = backBuffer;
                backBuffer = image;
                Graphics graphics = this.frontGraphics;
                this.frontGraphics = this.backGraphics;
                this.backGraphics = graphics;
            }

            g.setClip(0, 0, AccessStamp.screenWidth, AccessStamp.screenHeight);
            g.drawImage(frontBuffer, 0, 0, 20);
        }
    }

    /**
     * Draws a cell's base tile, from its tileset when the low nibble is below 15, otherwise from
     * its tile type (255 draws nothing), then its overlay when bit 7 of the flags is clear.
     */
    private void drawTile(Graphics g, int col, int row, int x, int y)
    {
        int tileset;
        int cell = (col + row * this.tileCols) * 4;
        if((tileset = this.tileData[cell] & 15) < 15)
        {
            this.tilesets[tileset].draw(g, x, y, this.tileData[cell + 1],AccessStamp.tick);
        }
        else
        {
            g.setClip(x, y, 16, 16);
            int type;
            if((type = this.tileData[cell + 1] & 255) < 255)
            {
                int index;
                if((index = this.tileImageIndex[type]) >= 512)
                {
                    // Large strips hold 16 tiles in a row, e.g. index 530 is tile 18: strip 1,
                    // column 2, so the strip is drawn 32 pixels left under the clip.
                    index -= 512;
                    g.drawImage(this.largeTileImages[index / 16],x - 16 * (index % 16), y, 20);
                }
                else
                {
                    // each sheet holds 64 tiles in 8 columns
                    g.drawImage(tileImages[index >> 6],x - 16 * (int)(index & 63 & 7), y - 16 * (int)((index & 63) >> 3), 20);
                }
            }
        }

        if((this.tileData[cell + 3] & 128) == 0)
        {
            this.drawTileAnimated(g, col, row, x, y,AccessStamp.tick);
        }
    }

    /**
     * Redraws each listed animated cell inside the view every frame over the cached map image, so
     * animations keep moving without redrawing the cache.
     */
    private void drawOverlayTiles(Graphics g)
    {
        int count = this.blockedCells.size();

        for(int i = 0; i < count; ++i)
        {
            byte[] position;
            int y = (position = (byte[])this.blockedCells.elementAt(i))[1] * 16 - this.cameraY;
            int x;
            if((x = position[0] * 16 - this.cameraX) > -16 && x < this.viewWidth && y > -16 && y < this.viewHeight)
            {
                this.drawTile(g, position[0], position[1], x + this.mapOffsetX,y + this.mapOffsetY);
            }
        }
    }

    /**
     * Draws visible objects (byte 10 non-zero) whose box overlaps the view, using the image index
     * stored in byte 0.
     */
    private void drawMapObjects(Graphics g)
    {
        for(int i = 0; i < this.mapObjects.length / 12; ++i)
        {
            int base;
            if(this.mapObjects[(base = i * 12) + 10] != 0)
            {
                int x = (this.mapObjects[base + 4] & 255) + ((this.mapObjects[base + 5] & 255) << 8) - this.cameraX;
                int y = (this.mapObjects[base + 6] & 255) + ((this.mapObjects[base + 7] & 255) << 8) - this.cameraY;
                if(x > -(this.mapObjects[base + 8] & 255) && x < this.viewWidth && y > -(this.mapObjects[base + 9] & 255) && y < this.viewHeight)
                {
                    g.setClip(x, y, this.mapObjects[base + 8] & 255, this.mapObjects[base + 9] & 255);
                    Image image = (Image)this.extraImages.elementAt(this.mapObjects[base]);
                    g.setClip(0, 0, AccessStamp.screenWidth, AccessStamp.screenHeight);
                    g.drawImage(image, x + this.mapOffsetX, y + this.mapOffsetY, 20);
                }
            }
        }

    }

    /**
     * Draws the overlays of cells flagged with bit 7 in the given inclusive range; render calls it
     * after actors so these cover them.
     */
    private void drawTopTiles(Graphics g, int firstCol, int lastCol, int firstRow, int lastRow)
    {
        int row = firstRow;

        while(row < lastRow + 1)
        {
            if(row >= 0 && row < this.tileRows)
            {
                int y = row * 16 - this.cameraY;

                for(int col = firstCol; col < lastCol + 1; ++col)
                {
                    if(col >= 0 && col < this.tileCols)
                    {
                        int x = col * 16 - this.cameraX;
                        if(x > -16 && x < this.viewWidth && y > -16 && y < this.viewHeight && (this.tileData[(col + row * this.tileCols) * 4 + 3] & 128) > 0)
                        {
                            this.drawTileAnimated(g, col, row, x + this.mapOffsetX,y + this.mapOffsetY,AccessStamp.tick);
                        }
                    }
                }
            }

            ++row;
        }

    }

    /**
     * Draws the overlay tile type in byte 2; with n extra frames the index cycles through n + 1
     * consecutive tiles, changing every 2 ticks, e.g. n 3 at tick 10 shows first + 10 / 2 % 4 =
     * first + 1.
     */
    private void drawTileAnimated(Graphics g, int col, int row, int x, int y, int tick)
    {
        int cell = (col + row * this.tileCols) * 4;
        int type;
        if((type = this.tileData[cell + 2] & 255) == 255)
        {
            return;
        }
        else
        {
            g.setClip(x, y, 16, 16);
            int index;
            if(tileImageIndex[type] >= 512)
            {
                if(this.tileAnimCount[type] > 0)
                {
                    index = tileImageIndex[type] - 512 + tick / 2 % (this.tileAnimCount[type] + 1);
                    g.drawImage(this.largeTileImages[index / 16],x - 16 * (index % 16), y, 20);
                }
                else
                {
                    index = tileImageIndex[type] - 512;
                    g.drawImage(this.largeTileImages[index / 16],x - 16 * (index % 16), y, 20);
                }
            }
            else if(this.tileAnimCount[type] > 0)
            {
                index = tileImageIndex[type] + tick / 2 % (this.tileAnimCount[type] + 1);
                g.drawImage(tileImages[index >> 6],x - 16 * (int)(index & 63 & 7), y - 16 * (int)((index & 63) >> 3), 20);
            }
            else
            {
                short plain = tileImageIndex[type];
                g.drawImage(tileImages[plain >> 6],x - 16 * (int)(plain & 63 & 7), y - 16 * (int)((plain & 63) >> 3), 20);
            }

        }
    }

    /**
     * Draws the actor's sprite at the given point, raised or lowered by the lift of the tile it
     * stands on, and refreshes its height from the frame set.
     */
    private void drawActor(Graphics g, Actor3 actor, int x, int y)
    {
        if(actor.active && actor.spriteId != -1)
        {
            // the high nibble of the tile byte raises or lowers the actor
            int lift;
            if((lift = (tileData[(actor.tileX + actor.tileY * this.tileCols) * 4] >> 4 & 15))
            > 11)
            {
                // Lift values 12 to 15 become -3 to 0; e.g. lift 4 draws the actor 12 pixels
                // lower, lift 13 draws it 18 lower.
                lift -= 15;
            }

            y = y + (16 - lift);
            FrameSet frames;
            if((frames = Actor3.getFrameSet(actor.spriteId)) != null)
            {
                frames.paint(g, actor.appearance,x,y,actor.direction,AccessStamp.tick);
                actor.height = frames.maxHeight;
            }
            else if(AccessStamp.tick > this.lastTick + 50)
            {
                // placeholder figure while the real sprite is missing
                frames = Actor3.getFrameSet(20);
                int[] placeholder = new int[] {11, 201, 301, 0, 0, 0,
                        101};
                frames.paint(g,placeholder,x,y,0,AccessStamp.tick);
                actor.height = frames.maxHeight;
            }
        }
    }

    /**
     * Draws names with a one-pixel black shadow. Mode 0: the player shows its name and chat line,
     * other actors with id 1000 or more only their name. Mode 1: actors below 1000 show name and
     * chat line, others their name. Other modes draw nothing.
     */
    private void drawActorLabel(Graphics g, Actor3 actor, int x, int y)
    {
        if(this.tileData == null)
        {
            return;
        }
        else
        {
            int lift;
            if((lift = (this.tileData[(actor.tileX + actor.tileY * this.tileCols) * 4] >> 4 & 15))
            > 11)
            {
                lift -= 15;
            }

            // Uses 12 - lift, four pixels above drawActor's offset, so labels follow the same tile
            // height.
            y = y + (12 - lift);
            int labelY = y - actor.height - AccessStamp.fontHeight + 5;
            if(AccessStamp.nameDisplayMode == 0)
            {
                if(actor == playerActor)
                {
                    if(actor.displayName != null)
                    {
                        AccessStamp.drawText(g, x + 9, labelY + 1,actor.displayName, 0, 17);
                        AccessStamp.drawText(g, x + 8, labelY, actor.displayName, actor.nameColor,17);
                    }

                    if(actor.chatLabel.text != null)
                    {
                        actor.chatLabel.draw(g, 16777215, x + 8 - actor.chatLabel.width / 2,labelY - AccessStamp.fontHeight,false);
                    }
                }
                else if(actor.id >= 1000 && actor.displayName != null)
                {
                    AccessStamp.drawText(g, x + 9, labelY + 1,actor.displayName, 0, 17);
                    AccessStamp.drawText(g, x + 8, labelY, actor.displayName, actor.nameColor,17);
                }
            }
            else if(AccessStamp.nameDisplayMode == 1)
            {
                if(actor.id < 1000)
                {
                    if(actor.displayName != null)
                    {
                        AccessStamp.drawText(g, x + 9, labelY + 1,actor.displayName, 0, 17);
                        AccessStamp.drawText(g, x + 8, labelY, actor.displayName, actor.nameColor,17);
                    }

                    if(actor.chatLabel.text != null)
                    {
                        actor.chatLabel.draw(g, 16777215, x + 8 - actor.chatLabel.width / 2,labelY - AccessStamp.fontHeight,false);
                    }
                }
                else if(actor.displayName != null)
                {
                    AccessStamp.drawText(g, x + 9, labelY + 1,actor.displayName, 0, 17);
                    AccessStamp.drawText(g, x + 8, labelY, actor.displayName, actor.nameColor,17);
                }
            }

        }
    }

    /**
     * Installs new map data and resets walking, pending actions, the monster count and the input
     * lock; a stop (-4) survives. Plays effect 0 if effect 1 is running, otherwise effect 5.
     */
    private void loadMap(byte[] data)
    {
        this.parseMapData(data);
        if(this.moveState != -4)
        {
            this.moveState = 0;
        }

        this.stateTimer = -1;
        AccessStamp.screenManager.pendingAction = null;
        this.monsterCount = 0;
        AccessStamp.inputLocked = false;
        if(AccessStamp.canvas.effects.current == 1 && AccessStamp.canvas.effects.running)
        {
            AccessStamp.canvas.effects.play(0, false);
        }
        else
        {
            AccessStamp.canvas.effects.play(5, false);
        }

    }

    // steps the actor one half tile towards its target
    private byte moveActor(Actor3 actor)
    {
        // Moves along x first, then y, one half tile per call, never past the map edges, and
        // always returns 2. Moving right sets direction 4; up sets 2 unless the actor faced 3 or
        // 4, then 4; down keeps 4 for those and sets 2 otherwise; a left step ends at direction 2.
        if(actor.targetX < actor.posX)
        {
            if(actor.posX <= 0)
            {
                return 2;
            }

            --actor.posX;
            actor.tileX = actor.posX / 2;
        }
        else
        {
            if(actor.targetX > actor.posX)
            {
                if(actor.posX < (this.tileCols - 1) * 2)
                {
                    ++actor.posX;
                    actor.tileX = actor.posX / 2;
                    actor.direction = 4;
                }

                return 2;
            }

            if(actor.targetY < actor.posY)
            {
                if(actor.posY > 0)
                {
                    --actor.posY;
                    actor.tileY = actor.posY / 2;
                    if(actor.direction != 3 && actor.direction != 4)
                    {
                        actor.direction = 2;
                        return 2;
                    }

                    actor.direction = 4;
                }

                return 2;
            }

            if(actor.targetY <= actor.posY || actor.posY >= (this.tileRows - 1) * 2)
            {
                return 2;
            }

            ++actor.posY;
            actor.tileY = actor.posY / 2;
            if(actor.direction == 3 || actor.direction == 4)
            {
                actor.direction = 4;
                return 2;
            }
        }

        actor.direction = 2;
        return 2;
    }

    /**
     * Snaps an actor to a tile with no step in progress and empties any queued moves. Returns 1,
     * which callers ignore.
     */
    private static byte setActorPosition(Actor3 actor, int tileX, int tileY)
    {
        actor.tileX = tileX;
        actor.tileY = tileY;
        actor.targetX = tileX * 2;
        actor.targetY = tileY * 2;
        actor.posX = actor.targetX;
        actor.posY = actor.targetY;
        if(actor.moveQueue != null)
        {
            actor.moveQueue = "";
        }

        return 1;
    }

    /**
     * Removes the first actor with the id; an unknown id leaves the list unchanged.
     */
    private void removeActor(int id)
    {
        for(int i = 0; i < this.actors.size(); ++i)
        {
            Actor3 actor;
            if((actor = (Actor3)this.actors.elementAt(i)).id == id)
            {
                this.actors.removeElementAt(i);
                break;
            }
        }

    }

    /**
     * Clamps the camera to the map, e.g. 20 columns are 320 pixels, so with a 240-pixel view x
     * stays within 0 to 80. On a map no larger than the screen the view equals the map size and
     * the camera is pinned at 0.
     */
    private void setCamera(int x, int y)
    {
        this.cameraX = x;
        this.cameraY = y;
        if(this.cameraX < 0)
        {
            this.cameraX = 0;
        }
        else if(this.cameraX > this.tileCols * 16 - this.viewWidth)
        {
            this.cameraX = this.tileCols * 16 - this.viewWidth;
        }

        if(this.cameraY < 0)
        {
            this.cameraY = 0;
        }
        else if(this.cameraY > this.tileRows * 16 - this.viewHeight)
        {
            this.cameraY = this.tileRows * 16 - this.viewHeight;
        }

    }

    /**
     * Centres on the actor's tile, redraws the full buffer and records the camera so renderTiles
     * does not scroll the new image.
     */
    private void centerCameraOn(Actor3 actor)
    {
        this.setCamera(actor.tileX * 16 - this.viewWidth / 2,actor.tileY * 16 - this.viewHeight / 2);
        this.renderMapBuffer(this.cameraX, this.cameraY);
        this.lastCameraX = this.cameraX;
        this.lastCameraY = this.cameraY;
    }

    /**
     * Takes half-tile coordinates and does nothing during a path walk. Proceeds when both are even
     * (a whole tile) or either is 2 or less, and talks to the first actor with id 1000 or above on
     * that tile, with the same reply handling as hitActor.
     */
    public final boolean interactAt(int x, int y)
    {
        if(pathing)
        {
            return false;
        }

        if(x % 2 != 1 && y % 2 != 1 || x <= 2 || y <= 2)
        {
            for(int i = 0; i < this.actors.size(); ++i)
            {
                Actor3 actor;
                if((actor = (Actor3)this.actors.elementAt(i)).tileX == x / 2 && actor.tileY == y / 2 && actor.id >= 1000)
                {
                    String reply = actor.talk();
                    AccessStamp.pendingDialog = null;
                    this.stateTimer = -1;
                    if(reply != null)
                    {
                        if(AccessStamp.screenManager.screens.size() == 0)
                        {
                            AccessStamp.messageQueue.addElement(reply);
                        }
                    }
                    else
                    {
                        AccessStamp.inputLocked = true;
                        AccessStamp.send("o 1 " + actor.id);
                        AccessStamp.requestTimeout = 60;
                    }

                    return true;
                }
            }

            return false;
        }

        return false;
    }

    /**
     * Returns the event of a hotspot on the tile at half-tile (x, y), or 0. Events 1001 to 4999
     * fire from any direction; 5000-5999 need direction 1, 6000-7999 direction 6, 8000-11999
     * direction 2 and 12000-19999 direction 5. e.g. 6500 with direction 6 returns 6500, with
     * direction 1 returns 0; other values never fire.
     */
    public final int getHotspotEvent(int x, int y, int direction)
    {
        short event;
        if(x % 2 != 1 && y % 2 != 1 || x <= 2 || y <= 2)
        {
            int tileX = x / 2;
            int tileY = y / 2;

            for(int i = 0; i < this.hotspots.length / 4; ++i)
            {
                if(this.hotspots[i * 4] == tileX && this.hotspots[i * 4 + 1] == tileY)
                {
                    if((event = (short)((this.hotspots[i * 4 + 2] & 255) + ((this.hotspots[i * 4 + 3] & 255) << 8))) > 1000 && event < 5000)
                    {
                        return event;
                    }

                    // events from 5000 on only fire when entered from the matching direction
                    if(event >= 5000 && event < 20000)
                    {
                        if(direction == 5 && event >= 12000)
                        {
                            return event;
                        }

                        if(direction == 2 && event >= 8000 && event < 12000)
                        {
                            return event;
                        }

                        if(direction == 6 && event >= 6000 && event < 8000)
                        {
                            return event;
                        }

                        if(direction == 1 && event >= 5000 && event < 6000)
                        {
                            return event;
                        }
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Looks up the topic name of the hotspot on the player's tile, using the event divided by 100
     * as topic id, e.g. event 1234 looks for topic 12; null when there is no hotspot or no
     * matching topic.
     */
    private String getSpeechAt(int x, int y)
    {
        int tileX;
        int tileY;
        if(x % 2 != 1 && y % 2 != 1 || x <= 2 || y <= 2)
        {
            tileX = x / 2;
            tileY = y / 2;
            if(this.hotspots == null)
            {
                return null;
            }

            for(int i = 0; i < this.hotspots.length / 4; ++i)
            {
                if(this.hotspots[i * 4] == tileX && this.hotspots[i * 4 + 1] == tileY)
                {
                    int event = (this.hotspots[i * 4 + 2] & 255) + ((this.hotspots[i * 4 + 3] & 255) << 8);

                    for(int j = 0; j < this.topicNames.size(); j += 2)
                    {
                        if(this.topicNames.elementAt(j).equals(new Integer(event / 100)))
                        {
                            return (String)this.topicNames.elementAt(j + 1);
                        }
                    }

                    return null;
                }
            }
        }

        return null;
    }

    // 127 announces a two byte little-endian value, smaller bytes stand for themselves
    private int readVarInt(byte[] data, int offset)
    {
        // e.g. bytes 127, 52, 18 read as 18 * 256 + 52 = 4660 and advance 3; any other byte is
        // returned as its signed value and advances 1.
        int value;
        if(data[offset] == 127)
        {
            value = (data[offset + 2] & 255) << 8;
            value += data[offset + 1] & 255;
            this.parseOffset = offset + 3;
            return value;
        }
        else if(data[offset] < 127)
        {
            this.parseOffset = offset + 1;
            return data[offset];
        }
        else
        {
            return -1;
        }
    }

    /**
     * The first byte minus 128 gives a length L; L - 1 bytes after it are decoded as UTF-8 and
     * parsing resumes at offset + L + 1, e.g. 133 decodes 4 bytes and moves 6 on. Any failure
     * returns "" and leaves parseOffset unchanged.
     */
    private String readUtf8String(byte[] data, int offset)
    {
        try
        {
            int length;
            byte[] bytes = new byte[(length = (data[offset] & 255) - 128) - 1];
            System.arraycopy(data, offset + 1, bytes, 0, length - 1);
            this.parseOffset = offset + length + 1;
            return new String(bytes, "UTF-8");
        }
        catch (Exception e)
        {
            return "";
        }
    }

    /**
     * False before a map has been parsed, since tileData and walkable are still null.
     */
    private boolean isInsideMap(int col, int row)
    {
        return this.tileData != null && this.walkable != null && col >= 0 && col < this.tileCols && row >= 0 && row < this.tileRows;
    }

    /**
     * Picks one of eight colour values for actor names; the index wraps modulo 8.
     */
    private static int colorForIndex(int index)
    {
        int[] colors;
        return (colors = new int[]
        {
            16777215, 16776960, 65535, 65280, 16711935, 12632256, 16711680, 255
        })[index % 8];
    }

    /**
     * Selection sort by posY ascending, in place, so the last actors in the list are the lowest on
     * the map.
     */
    private static void sortActorsByY(Vector actors)
    {
        int size = actors.size();

        for(int i = 0; i < size - 1; ++i)
        {
            int minIndex = i;
            Actor3 min = (Actor3)actors.elementAt(i);

            for(int j = i + 1; j < size; ++j)
            {
                Actor3 other = (Actor3)actors.elementAt(j);
                if(min.posY > other.posY)
                {
                    min = other;
                    minIndex = j;
                }
            }

            if(i != minIndex)
            {
                Actor3 first = (Actor3)actors.elementAt(i);
                actors.setElementAt(min, i);
                actors.setElementAt(first, minIndex);
            }
        }

    }

    /**
     * Converts incoming direction codes: 0, 2 and 6 become 3, 4 becomes 1, anything else passes
     * through unchanged.
     */
    private static byte mapDirection(int direction)
    {
        switch(direction)
        {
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
     * Draws the status bar including character cards, portraits,
     * HP/MP bars, notification icon and exp bar.
     */
    private void drawStatusBar(Graphics g) {
        // Restore full clip region
        g.setClip(0, 0, AccessStamp.screenWidth, AccessStamp.screenHeight);

        // Top: scene/map name
        if (AccessStamp.screenManager.sceneName != null) {
            // The scene name is right-aligned at the top, drawn in black one pixel right and down
            // and then in white for a shadow.
            int nameWidth = AccessStamp.font.stringWidth(AccessStamp.screenManager.sceneName);
            AccessStamp.drawFrame(g, "tou7", AccessStamp.screenWidth - nameWidth - 6, 0, nameWidth + 6, AccessStamp.fontHeight);
            g.drawImage(titleBarImage, AccessStamp.screenWidth - 11 - nameWidth, AccessStamp.fontHeight - 6, 0);
            g.setColor(0);
            g.drawString(AccessStamp.screenManager.sceneName, AccessStamp.screenWidth - 1, 1, 24);
            g.setColor(16777215);
            g.drawString(AccessStamp.screenManager.sceneName, AccessStamp.screenWidth - 2, 0, 24);
        }

        // Time display in top-right
        String prefix = "";
        // The time is zero-padded, e.g. hour 9 and minute 5 give "09:05".
        if (AccessStamp.hour < 10) {
            prefix = "0";
        }

        String time = prefix + AccessStamp.hour + ":";
        if (AccessStamp.minute < 10) {
            time = time + "0";
        }

        time = time + AccessStamp.minute;
        AccessStamp.canvas.drawNumber(g, AccessStamp.screenWidth - 37, AccessStamp.fontHeight + 5, time, 0, -1);

        // Idle indicator
        if (AccessStamp.screenManager.autoMode) {
            g.setFont(AccessStamp.font);
            g.drawString("挂机", AccessStamp.screenWidth - 36, 2 * AccessStamp.fontHeight + 5, 20);
        }

        // Flashing notification icon
        if (AccessStamp.screenManager.inbox.unreadCount > 0) {
            // The unread mail icon switches between two icons every 4 ticks.
            if (AccessStamp.tick % 8 > 3) {
                AccessStamp.canvas.drawIcon(g, AccessStamp.screenWidth - 27, AccessStamp.fontHeight + 10, 23);
            } else {
                AccessStamp.canvas.drawIcon(g, AccessStamp.screenWidth - 27, AccessStamp.fontHeight + 10, 42);
            }
        }

        // Check if a menu screen is active
        boolean menuOpen = false;
        // An open MenuScreen hides the experience bar and the soft key labels.
        for (int i = 0; i < AccessStamp.screenManager.screens.size(); i++) {
            if (AccessStamp.screenManager.screens.elementAt(i) instanceof MenuScreen) {
                menuOpen = true;
                break;
            }
        }

        // Cards: the first at the top left with an appearance, the second at x 80 with none and a
        // shorter stats row, the rest stacked down the left from y 50, 35 pixels apart.
        if (AccessStamp.screenManager.partyNames != null) {
            g.setClip(0, 0, AccessStamp.screenWidth, AccessStamp.screenHeight);

            // First card (top-left)
            if (AccessStamp.screenManager.partyNames[0].length() > 0) {
                this.drawPlayerCard(g, 0, 0, AccessStamp.screenManager.partyStats[0][0],
                        AccessStamp.screenManager.partyStats[0][1], "" + AccessStamp.screenManager.partyStats[0][2],
                        AccessStamp.screenManager.partyStats[0][3], AccessStamp.screenManager.partyStats[0][4]);
            }

            // Second card
            if (AccessStamp.screenManager.partyNames.length > 1 && AccessStamp.screenManager.partyNames[1] != null) {
                this.drawPlayerCard(g, 80, 0, AccessStamp.screenManager.partyStats[1][0],
                        -1, "" + AccessStamp.screenManager.partyStats[1][1],
                        AccessStamp.screenManager.partyStats[1][2], AccessStamp.screenManager.partyStats[1][3]);
            }

            // Remaining cards down the left side
            int offsetY = 0;
            for (int i = 2; i < AccessStamp.screenManager.partyStats.length; i++) {
                this.drawNpcCard(g, 0, 50 + offsetY, AccessStamp.screenManager.partyStats[i][0],
                        AccessStamp.screenManager.partyStats[i][1], "" + AccessStamp.screenManager.partyStats[i][2],
                        AccessStamp.screenManager.partyStats[i][3], AccessStamp.screenManager.partyStats[i][4]);
                offsetY += 35;
            }

            // Bottom menu bar (when no menu is active)
            if (menuOpen) {
                return;
            }

            int exp;
            // The experience bar shows when the first row's sixth value is not -1 and the player
            // is not within 60 pixels of the bottom edge.
            if ((exp = AccessStamp.screenManager.partyStats[0][5]) != -1 && playerActor != null
                    && playerActor.posY * 8 - this.cameraY < AccessStamp.screenHeight - 60) {
                g.drawImage(shortMenuImage,
                        (AccessStamp.screenWidth - shortMenuImage.getWidth()) / 2,
                        AccessStamp.screenHeight - shortMenuImage.getHeight(), 20);

                // Exp bar (width depends on image width)
                if (shortMenuImage.getWidth() == 320) {
                    // Bar width is the exp percentage of this menu image's bar length, e.g. 50
                    // percent of 210 gives 105 pixels.
                    int barWidth = exp * 210 / 100;
                    g.setClip((AccessStamp.screenWidth - shortMenuImage.getWidth()) / 2 + 63,
                            AccessStamp.screenHeight - shortMenuImage.getHeight() + 2, barWidth, 3);
                    g.drawImage(AccessStamp.loadImage("expbar"),
                            (AccessStamp.screenWidth - shortMenuImage.getWidth()) / 2 + 63,
                            AccessStamp.screenHeight - shortMenuImage.getHeight() + 2, 20);
                    for (int i = 0; i < barWidth; i++) {
                        g.setColor(12087308);
                        g.drawLine(63 + i * 21, AccessStamp.screenHeight - 33,
                                63 + i * 21, AccessStamp.screenHeight - 33 + 6);
                    }
                } else if (shortMenuImage.getWidth() == 176) {
                    int barWidth = exp * 86 / 100;
                    g.setClip((AccessStamp.screenWidth - shortMenuImage.getWidth()) / 2 + 45,
                            AccessStamp.screenHeight - shortMenuImage.getHeight() + 4, barWidth, 3);
                    g.drawImage(AccessStamp.loadImage("expbar"),
                            (AccessStamp.screenWidth - shortMenuImage.getWidth()) / 2 + 45,
                            AccessStamp.screenHeight - shortMenuImage.getHeight() + 4, 20);
                    for (int i = 0; i < barWidth; i++) {
                        g.setColor(12087308);
                        g.drawLine(45 + i * 9, AccessStamp.screenHeight - 28,
                                45 + i * 9, AccessStamp.screenHeight - 28 + 6);
                    }
                } else if (shortMenuImage.getWidth() == 208) {
                    int barWidth = exp * 110 / 100;
                    g.setClip((AccessStamp.screenWidth - shortMenuImage.getWidth()) / 2 + 52,
                            AccessStamp.screenHeight - shortMenuImage.getHeight() + 3, barWidth, 3);
                    g.drawImage(AccessStamp.loadImage("expbar"),
                            (AccessStamp.screenWidth - shortMenuImage.getWidth()) / 2 + 52,
                            AccessStamp.screenHeight - shortMenuImage.getHeight() + 3, 20);
                    for (int i = 0; i < barWidth; i++) {
                        g.setColor(12087308);
                        g.drawLine(53 + i * 11, AccessStamp.screenHeight - 29,
                                53 + i * 11, AccessStamp.screenHeight - 29 + 6);
                    }
                } else {
                    // Any other width
                    int barWidth = exp * 130 / 100;
                    g.setClip((AccessStamp.screenWidth - shortMenuImage.getWidth()) / 2 + 59,
                            AccessStamp.screenHeight - shortMenuImage.getHeight() + 3, barWidth, 3);
                    g.drawImage(AccessStamp.loadImage("expbar"),
                            (AccessStamp.screenWidth - shortMenuImage.getWidth()) / 2 + 59,
                            AccessStamp.screenHeight - shortMenuImage.getHeight() + 3, 20);
                    for (int i = 0; i < barWidth; i++) {
                        g.setColor(12087308);
                        g.drawLine(59 + i * 13, AccessStamp.screenHeight - 30,
                                59 + i * 13, AccessStamp.screenHeight - 30 + 6);
                    }
                }

            }
        }

        // Soft key labels
        if (!menuOpen && AccessStamp.screenManager != null && AccessStamp.screenManager.partyStats == null) {
            // Soft key labels are drawn only when there are no party stats and no menu.
            AccessStamp.canvas.drawSoftKeys(g, "菜单", "系统", false);
        }
    }

    /**
     * Draws a player character card with bar border image,
     * portrait, level digits, HP/MP bars.
     */
    private void drawPlayerCard(Graphics g, int x, int y, int frameId, int subIndex,
                                 String levelStr, int hpPercent, int mpPercent) {
        // Pad level string to 3 digits
        while (levelStr.length() < 3) {
            // Pads the level to three digits, e.g. "7" becomes "007", for the fixed-width digit
            // row.
            levelStr = "0" + levelStr;
        }

        // Draw card border
        g.drawImage(bar1Image, x, y, 0);

        // Draw character portrait
        FrameSet frameSet = Actor3.getFrameSet(frameId);
        if (frameSet != null) {
            if (subIndex != -1) {
                this.drawParams[0] = frameId;
                this.drawParams[1] = subIndex;
                frameSet.paint(g, this.drawParams, x + 20, y + 35, 0, 0);
            } else {
                frameSet.paint(g, null, x + 20, y + 35, 0, 0);
            }
        }

        // Draw level digits
        this.drawDigits(g, x + 30, y + 35, levelStr);

        // Cover the missing part of the HP bar in black
        g.setClip(0, 0, AccessStamp.screenWidth, AccessStamp.screenHeight);
        g.setColor(0);
        // Blacks out the lost part of the bar from its right end: with 60 percent HP, (100 - 60) *
        // 29 / 100 = 11 pixels are covered.
        int barW1 = (100 - hpPercent) * 29 / 100;
        g.fillRect(x + 63 - barW1, y + 20, barW1, 3);

        // Cover the missing part of the MP bar in black
        int barW2 = (100 - mpPercent) * 26 / 100;
        g.fillRect(x + 60 - barW2, y + 28, barW2, 3);
    }

    /**
     * Draws a smaller card with bar2 border image.
     */
    private void drawNpcCard(Graphics g, int x, int y, int frameId, int subIndex,
                              String levelStr, int hpPercent, int mpPercent) {
        // Pad level string to 3 digits
        while (levelStr.length() < 3) {
            levelStr = "0" + levelStr;
        }

        // Draw card border
        g.drawImage(bar2Image, x, y, 0);

        // Draw character portrait
        FrameSet frameSet = Actor3.getFrameSet(frameId);
        if (frameSet != null) {
            if (subIndex != -1) {
                this.drawParams[0] = frameId;
                this.drawParams[1] = subIndex;
                frameSet.paint(g, this.drawParams, x + 12, y + 27, 0, 0);
            } else {
                frameSet.paint(g, null, x + 12, y + 27, 0, 0);
            }
        }

        // Draw level digits
        this.drawDigits(g, x + 26, y + 4, levelStr);

        // Draw HP bar
        g.setClip(0, 0, AccessStamp.screenWidth, AccessStamp.screenHeight);
        g.setColor(0);
        // Same scheme on the smaller card: 60 percent HP covers (100 - 60) * 26 / 100 = 10 pixels.
        int barW1 = (100 - hpPercent) * 26 / 100;
        g.fillRect(x + 53 - barW1, y + 14, barW1, 2);

        // Draw MP bar
        int barW2 = (100 - mpPercent) * 22 / 100;
        g.fillRect(x + 49 - barW2, y + 21, barW2, 2);
    }

    /**
     * Draws a string of digits using the snum sprite sheet.
     * Each digit is 4 pixels wide spaced 5 pixels apart.
     */
    private void drawDigits(Graphics g, int x, int y, String text) {
        for (int i = 0; i < text.length(); i++) {
            g.setClip(x, y, 4, 5);
            // The digit strip is shifted left by 4 pixels per digit value under a 4 by 5 clip,
            // e.g. '3' draws it 12 pixels left.
            g.drawImage(this.digitImage, x - 4 * (text.charAt(i) - 48), y, 0);
            x += 5;
        }
    }


    /**
     * Repeats the static initializer so static state can be set up again after
     * staticSuperCleaningRoutine.
     */
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("bq");
        waitTicks = -1;
        pathing = false;
    }

    /**
     * Resets all static state to zero or null; waitTicks ends at 0 here, not the -1 the static
     * initializer sets.
     */
    public static void staticSuperCleaningRoutine()
    {
        killCycleMin = 0;
        killCycle = 0;
        backBuffer = null;
        frontBuffer = null;
        bufferReady = false;
        tileImages = null;
        playerActor = null;
        waitTicks = 0;
        waitTotal = 0;
        pathing = false;
    }

    /**
     * Searches from the end, so with duplicate ids the most recently added actor wins; null when
     * none matches.
     */
    private Actor3 findActor(int actorId) {
        Actor3 found = null;

        for (int i = this.actors.size() - 1; i >= 0; --i) {
            Actor3 actor = (Actor3) this.actors.elementAt(i);
            if (actor.id == actorId) {
                found = actor;
                break;
            }
        }

        return found;
    }
}
