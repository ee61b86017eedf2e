/*
 * Runs BattleSession as the field screen the way the server drives it. String lines and byte
 * packets go on Game.messages, key codes and pointer points go through Game.step. The tests then
 * check the commands on Game.outbox, actor cells and map data. enterField clears the static state
 * the tests share (Game flags and queues, the player, the wait timer, Combatant's statics). It
 * then queues the map packet and the actors packet, and steps once so the map download is
 * requested. After that it queues the <r> setup lines. Each test then calls mapArrives, or checks
 * what happens while the map is still missing.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The field screen as the server's lines and packets drive it. */
class FieldTest {
    /**
     * The first step after this packet asks for the town01sj map file and holds the queue until it
     * arrives, as the first test checks.
     */
    static final byte[] MAP_PACKET = {0, 0x0a, 1, (byte) 0x88, 't', 'o', 'w', 'n', '0', '1', 'x', 'x'};
    /** Player code 1 ("勇者", sprite 20) at (3,3); NPC 1001 ("村长", sprite 21) at (5,3). */
    static final byte[] ACTORS_PACKET = {0x00, 0x23, 0x04, (byte) 0x87, (byte) 0xe5, (byte) 0x8b, (byte) 0x87,
        (byte) 0xe8, (byte) 0x80, (byte) 0x85, 0x00, 0x14, 0x01, 0x01, 0x03, 0x03, (byte) 0x87, (byte) 0xe6,
        (byte) 0x9d, (byte) 0x91, (byte) 0xe9, (byte) 0x95, (byte) 0xbf, 0x00, 0x15, 0x03, 0x7f, (byte) 0xe9,
        0x03, 0x05, 0x03, 0, 0, 0, 0, 0, 0};
    /**
     * Arrow key codes, the same negative codes that Game.mapKey turns into directions.
     */
    static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2;

    /**
     * The field screen under test, made new for each test and set as Game.mainScreen.
     */
    BattleSession field;
    /**
     * 240 by 320 off-screen image that every paint goes to, so pixels can be read back.
     */
    Image screenImage;
    Graphics screen;

    @BeforeAll
    static void setUpDevice() throws Exception {
        MicroEmuTestSupport.setUp();
    }

    static byte[] serverData(String name) {
        return Game.readResource("/server/" + name);
    }

    /** Enters the field as after login: the map packet, its download, the actors, then the lines. */
    @BeforeEach
    void enterField() throws Exception {
        Game.messages.removeAllElements();
        Game.outbox.removeAllElements();
        Game.screenManager.layers.removeAllElements();
        // Removing the cached map makes every test download town01sj again instead of taking it
        // from the cache.
        Game.mapCache.remove("town01sj");
        Game.clearDownloadedMap();
        Game.mapPending = false;
        Game.inputLocked = false;
        Game.storyMode = false;
        Game.transitionPending = false;
        BattleSession.player = null;
        BattleSession.waitTimer = -1;
        Combatant.staticClinitSuperClone();
        if (Game.canvas == null) {
            // The canvas is built only once and then kept for later tests.
            Game.canvas = new GameCanvas();
        }
        if (Game.screenManager.notice == null) {
            Game.screenManager.notice = new PrivateMessages();
        }
        screenImage = Image.createImage(240, 320);
        screen = screenImage.getGraphics();
        Game.screenGraphics = screen;
        field = new BattleSession();
        Game.mainScreen = field;
        Game.messages.addElement(MAP_PACKET);
        Game.messages.addElement(ACTORS_PACKET);
        // This single step handles the map packet and sends the request. The actors packet then
        // stays queued behind it.
        Game.step(null, null);
        Game.messages.addElement("<r>walk\u001e1");
        Game.messages.addElement("<r>npc\u001e1001:a;[~shop]Shop");
        Game.messages.addElement("<r>monster\u001e0");
        Game.messages.addElement("<r>cnt");
    }

    /** The map arrives: the field loads it and takes the rest of the queue. */
    void mapArrives() throws Exception {
        // Puts the map file where the pending request finds it. The next tick loads the map and
        // runs the rest of the queue, then the requests this made are cleared.
        Game.putResource("town01sj", serverData("town01sj.map"));
        tick(1);
        Game.flush();
        Game.outbox.removeAllElements();
    }

    void tick(int n) {
        for (int i = 0; i < n; i++) {
            // Painting after each step matters: sprite loading is asked for during paint, as the
            // actors test shows.
            Game.step(null, null);
            field.paint(screen);
        }
    }

    void key(int key) {
        // One press, then three idle ticks so the turn or step it starts can play out before the
        // test asserts.
        Game.step(new int[] {key}, null);
        field.paint(screen);
        tick(3);
    }

    void tap(int cellX, int cellY) {
        // Clicks the middle of a 16-pixel cell: cell 4 is originX + 4 * 16 + 8 = originX + 72.
        Game.step(null, new int[] {field.originX + cellX * 16 + 8, field.originY + cellY * 16 + 8});
        field.paint(screen);
    }

    Combatant actor(int code) {
        // Looks actors up by npcCode. It returns null when none matches, which is how a removal is
        // checked.
        for (int i = 0; i < field.actors.size(); i++) {
            Combatant c = (Combatant) field.actors.elementAt(i);
            if (c.npcCode == code) {
                return c;
            }
        }
        return null;
    }

    static void assertCell(int x, int y, Combatant c) {
        // Both coordinates are compared as one "x,y" string, so a failure shows the whole cell.
        assertEquals(x + "," + y, c.halfTileX + "," + c.halfTileY);
    }

    @Test
    void mapPacketWaitsForTheMapFileThenLoadsIt() throws Exception {
        // The download request is the first command after entering the field.
        assertEquals("#map 60 town01sj", Game.outbox.firstElement());
        tick(2);
        assertEquals(ACTORS_PACKET, Game.messages.firstElement(), "the rest waits for the map");
        assertEquals(0, field.actors.size());

        mapArrives();
        assertEquals(10, field.mapWidth);
        assertEquals(8, field.mapHeight);
        // Each cell takes four bytes, and the low four bits of its fourth byte are passability.
        // Cell (3,3) sits at (3 * 10 + 3) * 4 + 3 = 135 and reads 15; cell (3,4) reads 0.
        assertEquals(15, field.cellData[(3 * 10 + 3) * 4 + 3] & 15, "open cell");
        assertEquals(0, field.cellData[(4 * 10 + 3) * 4 + 3] & 15, "wall");
        // Triggers are looked up at doubled coordinates: cell (5,1) becomes (10,2). Its value 4011
        // is the one sent in the trigger test.
        assertEquals(4011, field.getTriggerValue(5 * 2, 1 * 2, 1));
        assertEquals(0, field.getTriggerValue(5 * 2, 2 * 2, 1));
        assertEquals(2, field.tileSets[1].frameCount, "the water tile set animates");
        assertEquals(0, Game.messages.size());

        Game.messages.addElement(MAP_PACKET);
        tick(1);
        // No new command shows that the second map packet needed no download.
        assertEquals(0, Game.outbox.size(), "a second visit takes the map from the cache");
    }

    @Test
    void actorsPacketPlacesPlayerAndNpcAndLoadsTheirSprites() throws Exception {
        Game.putResource("town01sj", serverData("town01sj.map"));
        tick(1);
        Game.flush();
        // One request for each actor's frame set, sprites 20 and 21 as named in the packet's
        // comment.
        assertTrue(Game.outbox.contains("#ch 60 s20"));
        assertTrue(Game.outbox.contains("#ch 60 s21"));
        Combatant player = BattleSession.player;
        assertEquals(1, player.npcCode);
        assertCell(3, 3, player);
        assertEquals("\u52c7\u8005", player.npcName);
        Combatant npc = actor(1001);
        assertCell(5, 3, npc);
        assertEquals("\u6751\u957f", npc.npcName);
        // The npc line's [~shop] entry is rewritten with the NPC's code into ~npc 1001 shop.
        assertTrue(npc.buildMenu().endsWith("|[~npc 1001 shop]Shop"), npc.buildMenu());

        Game.putResource("s20", serverData("s.dat"));
        // Paint, not step, sees the arrived frame set and asks for its sheet i100.
        field.paint(screen);
        Game.flush();
        assertTrue(Game.outbox.contains("#ch 60 i100"), "the frame set asks for its sprite sheet");
        Game.putResource("i100", serverData("i.dat"));
        field.paint(screen);
        assertNotNull(Combatant.getSprite(100));
        assertEquals(16, player.stepCounter, "the label sits on the frame set's height");
        int[] band = new int[40 * Game.fontHeight];
        // Reads a strip 40 pixels wide and one font height tall. It starts 12 pixels left of cell
        // 3 and ends one pixel below that cell's top edge, where the name label is drawn.
        screenImage.getRGB(band, 0, 40, field.originX + 3 * 16 - 12, field.originY + 3 * 16 + 1 - Game.fontHeight, 40,
            Game.fontHeight);
        boolean white = false;
        for (int i = 0; i < band.length; i++) {
            // Any pure white pixel counts, whatever its alpha.
            white |= (band[i] & 0xFFFFFF) == 0xFFFFFF;
        }
        assertTrue(white, "the player's name is drawn over the sprites");
    }

    @Test
    void keysTurnThenStepAndWalkingIntoTheNpcOpensItsMenu() throws Exception {
        mapArrives();
        key(RIGHT);
        // A press toward a new direction sends one command and does not move the player.
        assertEquals("[#16]", Game.outbox.toString(), "the first press turns");
        assertCell(3, 3, BattleSession.player);
        key(RIGHT);
        assertEquals("[#16, #4]", Game.outbox.toString());
        assertCell(4, 3, BattleSession.player);

        // The NPC stands at (5,3), so this press leaves the player at (4,3) and opens the NPC's
        // menu.
        key(RIGHT);
        assertCell(4, 3, BattleSession.player);
        assertTrue(Game.screenManager.layers.lastElement() instanceof PopupBox, "the NPC's menu");
    }

    @Test
    void wallsStopKeysAndTaps() throws Exception {
        mapArrives();
        key(DOWN);
        key(DOWN);
        // Cell (3,4) reads 0 in the map, so the second DOWN sends nothing.
        assertEquals("[#10]", Game.outbox.toString(), "only the turn: the cell below is a wall");
        assertCell(3, 3, BattleSession.player);

        tap(4, 4);
        // A refused tap queues a <pmg> line for the screen instead of sending anything.
        assertEquals("<pmg>\u6b64\u533a\u57df\u4e0d\u80fd\u901a\u8fc7", Game.messages.lastElement());
    }

    @Test
    void tapOnAFarCellWalksAlongThePathFindersPath() throws Exception {
        mapArrives();
        int[][] grid = new int[8][10];
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 10; x++) {
                // Builds the same walkable grid the map holds: 1 where the passability bits are
                // non-zero.
                grid[y][x] = (field.cellData[(y * 10 + x) * 4 + 3] & 15) > 0 ? 1 : 0;
            }
        }
        // The tapped cell (4,5) goes in here as 5, 4.
        Vector path = new PathFinder(grid, 10, 8).findPath(3, 3, 5, 4);
        StringBuffer expected = new StringBuffer();
        for (int i = 0; i < path.size(); i++) {
            ScrollPos p = (ScrollPos) path.elementAt(i);
            // Path points are in pixels, so dividing by 16 gives the cell.
            expected.append(p.x / 16).append(',').append(p.y / 16).append(' ');
        }

        tap(4, 5);
        StringBuffer walked = new StringBuffer();
        Combatant player = BattleSession.player;
        int lastX = 3, lastY = 3;
        for (int i = 0; i < 40; i++) {
            tick(1);
            field.paint(screen); // the system may paint more than once a tick
            // Records only the ticks where the cell changes, so the string lists each cell entered
            // once.
            if (player.halfTileX != lastX || player.halfTileY != lastY) {
                lastX = player.halfTileX;
                lastY = player.halfTileY;
                walked.append(lastX).append(',').append(lastY).append(' ');
            }
        }
        assertEquals(expected.toString(), walked.toString());
        assertCell(4, 5, player);
        // The path flag is cleared once the target is reached.
        assertFalse(BattleSession.pathActive);
    }

    @Test
    void standingOnATriggerSendsItAsTheNextStepStarts() throws Exception {
        mapArrives();
        Game.transitionPending = true;
        Game.messages.addElement("<r>cnt");
        Game.messages.addElement(new byte[] {0, 7, 7, 1, 5, 1, 0, 0, 1});
        tick(1);
        // After the queued packet the player stands on cell (5,1), which holds trigger 4011.
        assertCell(5, 1, BattleSession.player);
        key(UP);
        key(UP);
        // The first UP turns. The second sends the trigger in place of a step.
        assertEquals("[#7, t l 4011]", Game.outbox.toString());
    }

    @Test
    void aMapChangingTriggerDropsTheWalkPath() throws Exception {
        mapArrives();
        Game.messages.addElement(new byte[] {0, 6, 29, 2, 2, 0x7f, 0x05, 0x10});
        Game.messages.addElement(new byte[] {0, 7, 7, 1, 1, 2, 0, 0, 1});
        tick(1);
        tap(6, 2);
        tick(8);
        // Reaching the map-changing trigger sends it and stops the walk at (2,2).
        assertEquals("[#16, #4, t l 4101]", Game.outbox.toString());
        assertCell(2, 2, BattleSession.player);
        Game.messages.addElement(new byte[] {0, 7, 7, 1, 1, 5, 0, 0, 1});
        tick(20);
        // After the next position packet the player stays at (1,5) through 20 ticks, so the old
        // path is not resumed.
        assertCell(1, 5, BattleSession.player);
    }

    @Test
    void anActorWhoseSpriteNeverComesIsLeftOut() throws Exception {
        mapArrives();
        tick(60);
        // With no frame set ever arriving, stepCounter stays at 32, against 16 once a frame set
        // loaded in the actors test.
        assertEquals(32, BattleSession.player.stepCounter);
    }

    @Test
    void serverLinesStopTheStepsWalkAPathAndNameTheTrigger() throws Exception {
        mapArrives();
        Game.messages.addElement("<r>tns\u001e40|Board");
        Game.messages.addElement("<r>hide\u001e1");
        Game.messages.addElement("<r>stop");
        key(RIGHT);
        key(RIGHT);
        // After <r>stop, arrow keys send nothing.
        assertEquals(0, Game.outbox.size(), "stopped");
        assertEquals(0, field.overlays[10], "the overlay is hidden");

        Game.messages.addElement("<r>walk\u001e1");
        Game.messages.addElement("<r>path 5,1");
        tick(30);
        assertCell(5, 1, BattleSession.player);
        // The tns line's text is shown once the path ends on that cell.
        assertEquals("Board", field.floatingText);
    }

    @Test
    void packetsMoveRelabelAndRemoveActors() throws Exception {
        mapArrives();
        Game.messages.addElement(new byte[] {0, 4, 5, 0, 1, 4});
        tick(4);
        // After this packet the player reaches (4,3) within four ticks.
        assertCell(4, 3, BattleSession.player);

        Game.messages.addElement(new byte[] {0, 9, 13, 0x7f, (byte) 0xe9, 0x03, (byte) 0x84, 'B', 'o', 'b', 0});
        tick(1);
        assertEquals("Bob", actor(1001).npcName);

        Game.messages.addElement(new byte[] {0, 4, 6, 0x7f, (byte) 0xe9, 0x03});
        tick(1);
        // actor() finds no 1001 after the removal packet.
        assertNull(actor(1001));
    }

    @Test
    void fieldKeysAndSoftKeysGoToTheServer() throws Exception {
        mapArrives();
        key(-6);
        key(-7);
        key('5');
        key('0');
        assertEquals("[\u001c1, \u001c0, ~5, \u001c0]", Game.outbox.toString());

        Game.outbox.removeAllElements();
        Game.inputLocked = true;
        Game.step(new int[] {RIGHT}, null);
        assertEquals(0, Game.outbox.size());
        // With input locked, the move is refused locally with a <pmg> line.
        assertEquals("<pmg>\u4f60\u73b0\u5728\u8fd8\u4e0d\u80fd\u8d70\u52a8", Game.messages.lastElement());
    }

    @Test
    void waitShowsItsProgressThenSendsItsCommand() throws Exception {
        mapArrives();
        Game.messages.addElement("<r>wait\u001e1,go on,Wait *s");
        Game.messages.addElement("<r>monster\u001e5");
        // The wait line locks input and holds the queue, so the monster line stays unread.
        tick(5);
        assertTrue(Game.inputLocked);
        assertEquals(0, Game.outbox.size());
        assertEquals(1, Game.messages.size(), "other lines wait too");
        tick(7);
        // Twelve ticks in, the wait's second field, "go on", is sent, input unlocks and the held
        // monster line runs.
        assertEquals("[go on]", Game.outbox.toString());
        assertFalse(Game.inputLocked);
        assertEquals(5, field.monsterCount);
    }

    @Test
    void storyScriptRunsInOrderAndEndsWithStoryend() throws Exception {
        mapArrives();
        Game.messages.addElement("<pmg>Before");
        String[] lines = {"<a>n intro", "<a>s 3 <pmg>Hello", "<a>k 2", "<a>c Bob 21 1 1002 6 2", "<a>w 2",
            "<a>m 1002 8", "<a>f 2 5 5", "<a>r story 1", "<a>d 1001", "<a>l"};
        for (int i = 0; i < lines.length; i++) {
            Game.messages.addElement(lines[i]);
        }
        tick(1);
        assertTrue(Game.storyMode);
        assertEquals(2, Game.screenManager.layers.size(), "the popups");
        tick(30);
        assertEquals(0, Game.screenManager.layers.size(), "all closed after 3 ticks");
        // The r entry's text is sent, then storyend with the name from the n entry.
        assertEquals("[story 1, storyend intro]", Game.outbox.toString());
        // The actor made by the c entry ends at (7,2), and the d entry has removed 1001.
        assertCell(7, 2, actor(1002));
        assertNull(actor(1001));
        assertFalse(Game.storyMode);
        assertFalse(Game.inputLocked);
    }

    @Test
    void storyTextWithoutADurationWaitsForItsPopup() throws Exception {
        mapArrives();
        Game.messages.addElement("<a>s 0 <pmg>Hello");
        Game.messages.addElement("<a>l");
        tick(3);
        // Duration 0 leaves the popup open until it is closed.
        assertEquals(1, Game.screenManager.layers.size(), "the text stays until it is closed");
    }

    @Test
    void aTurnEntryWaitsForItsFrameSet() throws Exception {
        mapArrives();
        Combatant player = BattleSession.player;
        player.pendingScript = "c0300";
        tick(3);
        // The entry is kept unchanged while s20 has not arrived.
        assertEquals("c0300", player.pendingScript, "the entry waits");
        Game.putResource("s20", serverData("s.dat"));
        tick(1);
        assertEquals("", player.pendingScript);
        // Once the frame set loads, the entry runs and is cleared, leaving the player facing 3.
        assertEquals(3, player.facing);
    }

    @Test
    void keysAndTapsBeforeThePlayerExistsLeaveOnlyTheSoftKeys() throws Exception {
        assertNull(BattleSession.player, "the map is still downloading: no <r>walk yet");
        Game.step(new int[] {RIGHT}, null);
        tap(4, 4);
        Game.step(null, new int[] {5, Game.screenHeight - 5});
        assertEquals("\u001c1", Game.outbox.lastElement(), "the left soft key still works");
        mapArrives();
        assertCell(3, 3, BattleSession.player);
    }

    @Test
    void aLateMapReplyIsNotTakenForTheNextMap() throws Exception {
        mapArrives();
        Game.putResource("town02sj", serverData("town02sj.map"));
        Game.messages.addElement(MAP_PACKET);
        Game.messages.addElement(ACTORS_PACKET);
        tick(2);
        // A file for another map does not end the wait for town01sj, so the actors packet stays
        // queued.
        assertTrue(Game.mapPending, "waits for town01sj");
        assertEquals(ACTORS_PACKET, Game.messages.firstElement(), "nothing runs before town01sj comes");
    }

    @Test
    void encountersFireKillOnlyWhenMonstersAreSet() throws Exception {
        mapArrives();
        key(RIGHT);
        Game.messages.addElement("<r>monster\u001e1");
        Game.messages.addElement("<r>killcycle 0");
        key(RIGHT);
        // With monsters set and killcycle 0, the step is followed by kill.
        assertEquals("[#16, #4, kill]", Game.outbox.toString());

        Game.outbox.removeAllElements();
        Game.messages.addElement("<r>monster\u001e0");
        key(LEFT);
        key(LEFT);
        // With monsters 0, the same steps send no kill.
        assertEquals("[#13, #3]", Game.outbox.toString());
    }
}
