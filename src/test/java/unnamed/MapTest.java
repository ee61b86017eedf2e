/*
 * Drives the world map and the lucky draw through the entry points the game uses. Tags go to
 * MapView.handleTag or ContinueDialog.handleTag, and keys and queued messages go through
 * Game.step. Results are read from Game.outbox, Game.messages and the layers of
 * Game.screenManager. Each test starts from Game.start() with these shared statics emptied,
 * because a leftover layer, message or cached layout would change the next test's result.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The world map (MapView) and the lucky ending (ContinueDialog). */
class MapTest {
    /** Village (1,1) id 10, City (4,2) id 11, Cave (2,3) id 12 unexplored (flag 5); two links. */
    static final String LAYOUT = "Land|3,1100000AVillage$Start,4200000BCity,2305000CCave|11424223|";
    /**
     * The first field, 10, is the Village's id, and the test finds startIndex 0. The value world1
     * becomes mapName and is sent back in move commands.
     */
    static final String STATE = "10|65535|world1|||";
    static Image frame;

    @BeforeAll
    static void device() throws Exception {
        MicroEmuTestSupport.setUp();
        // One 240x320 image is shared by every paint in this class.
        frame = Image.createImage(240, 320);
    }

    @BeforeEach
    void clean() {
        Game.start();
        Game.mainScreen = null;
        Game.messages.removeAllElements();
        Game.outbox.removeAllElements();
        Game.screenManager.layers.removeAllElements();
        Game.screenManager.mapView = null;
        Game.network = null;
        // Drops the w1 layout that an earlier test may have cached, so the cache test starts
        // without it.
        Game.cache.remove("w1");
    }

    @Test
    void layoutStringIsParsedIntoPlacesAndLinks() {
        assertTrue(MapView.handleTag("<map>\u0015" + LAYOUT + "\u0016" + STATE));
        MapView map = Game.screenManager.mapView;
        // The new map becomes mapView and is also pushed as the top layer.
        assertSame(map, Game.screenManager.layers.lastElement());
        assertEquals("Land", map.title);
        assertEquals("world1", map.mapName);
        assertArrayEquals(new String[] {"Village", "City", "Cave"}, map.entryNames);
        assertEquals("Start", map.entryInfos[0]);
        // Six bytes per place, with x and y first and the id last; the Cave's flag 5 is its fourth
        // byte.
        assertArrayEquals(new byte[] {1, 1, 0, 0, 0, 10, 4, 2, 0, 0, 0, 11, 2, 3, 0, 5, 0, 12}, map.entries);
        // Each link is two x,y pairs: Village to City, then City to Cave.
        assertArrayEquals(new byte[] {1, 1, 4, 2, 4, 2, 2, 3}, map.links);
        assertEquals(0, map.startIndex);
        assertEquals(-1, map.endIndex);
        assertEquals(0, map.cursor);
        map.paint(frame.getGraphics());   // a layout without city icons
    }

    @Test
    void cachedLayoutIsUsedWithoutAskingAndAMissingOneIsAskedFor() {
        MapView.handleTag("<map>w1\u0017" + LAYOUT + "\u0016" + STATE);
        assertEquals(LAYOUT, Game.cache.get("w1", Game.tick));
        Game.screenManager.layers.removeAllElements();
        Game.screenManager.mapView = null;

        MapView.handleTag("<map>w1\u0016" + STATE);
        assertNotNull(Game.screenManager.mapView);
        assertTrue(Game.outbox.isEmpty());

        // An uncached name is requested with "mps e" plus the name.
        MapView.handleTag("<map>w9\u0016" + STATE);
        assertEquals("mps e w9", Game.outbox.lastElement());
        // The request pushes no second map, so only the w1 map stays.
        assertEquals(1, Game.screenManager.layers.size());
    }

    @Test
    void travelIsSentAndAnUnexploredPlaceIsRefused() {
        // Sets the action menu that the map opens on fire, with the single action [move]Go.
        MapView.handleTag("<mapmenu><menu(x:\u001bmap )>Land|[move]Go");
        MapView.handleTag("<map>\u0015" + LAYOUT + "\u0016" + STATE);
        MapView map = Game.screenManager.mapView;
        Game.step(new int[] {-5}, null);      // fire opens the action menu
        assertNotNull(map.menu);
        assertSame(map.menu, Game.screenManager.layers.lastElement());
        Game.messages.addElement("map ?");    // the menu's back: nothing is sent
        Game.step(null, null);
        assertNull(map.menu);
        Game.screenManager.layers.removeElement(Game.screenManager.layers.lastElement());

        Game.step(new int[] {-4}, null);      // to City
        Game.messages.addElement("map move");
        // A server line queued behind the move must still reach the screens rather than be
        // consumed by the map.
        Game.messages.addElement("<pmg>server line");
        Game.step(null, null);
        // The move is sent marked with ~, with the map name and City's id 11.
        assertEquals("~map move world1 11", Game.outbox.lastElement());
        assertTrue(Game.screenManager.layers.lastElement() instanceof PopupBox);  // not taken by the map
        Game.screenManager.layers.removeElement(Game.screenManager.layers.lastElement());

        Game.step(new int[] {-4}, null);      // to Cave, unexplored
        Game.messages.addElement("map move");
        Game.step(null, null);
        // Still only the City move: the Cave's flag 5 stops the command, and a local <pmg> notice
        // is queued instead.
        assertEquals(1, Game.outbox.size());
        assertEquals("<pmg>那个地方您尚未探索，请探索过再试。", Game.messages.lastElement());
        Game.messages.removeAllElements();

        // Key -7 closes the map: it leaves the layers and mapView is cleared.
        Game.step(new int[] {-7}, null);
        assertFalse(Game.screenManager.layers.contains(map));
        assertNull(Game.screenManager.mapView);
    }

    @Test
    void luckyDrawRollsToItsRowAndClosesOnAKeyOrAfterItsFrames() {
        // The title comes first, then the rows, with "-" last; (bg:tou7) names the background.
        ContinueDialog.handleTag("<lucky(bg:tou7)>Lucky|a|b|c|d|e|f|Prize|-");
        ContinueDialog dialog = (ContinueDialog) Game.screenManager.layers.lastElement();
        assertEquals("tou7", dialog.backgroundName);
        Game.step(new int[] {53}, null);      // keys wait while the rows roll
        // The roll advances with each paint, so forty paints settle it without any waiting.
        for (int i = 0; i < 40; i++) {
            dialog.paint(frame.getGraphics());
        }
        assertTrue(Game.screenManager.layers.contains(dialog));
        assertEquals(6, dialog.scrollIndex); // Prize in the middle row
        // Once the roll has stopped, the same key closes the dialog and sends "lucky over".
        Game.step(new int[] {53}, null);
        assertFalse(Game.screenManager.layers.contains(dialog));
        assertEquals("lucky over", Game.outbox.lastElement());

        // A short draw left without keys closes itself within 100 paints and still sends "lucky
        // over".
        ContinueDialog.handleTag("<lucky>Lucky|a|Prize|-");
        dialog = (ContinueDialog) Game.screenManager.layers.lastElement();
        // Emptied after handleTag, so the last element can only come from the close.
        Game.outbox.removeAllElements();
        for (int i = 0; i < 100; i++) {
            dialog.paint(frame.getGraphics());
        }
        assertFalse(Game.screenManager.layers.contains(dialog));
        assertEquals("lucky over", Game.outbox.lastElement());
    }
}
