/*
 * Checks Game's core loop: startup showing the login screen, key codes turned into game actions,
 * queue dispatch to the main screen, routing of commands, and saving settings. Answering stands in
 * as a main screen whose runCommands result the test picks. That way dispatch's handling of -1, -2
 * and 0 can be traced message by message.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GameTest {
    @BeforeAll
    static void device() throws Exception {
        MicroEmuTestSupport.setUp();
    }

    @BeforeEach
    void clean() {
        Game.messages.removeAllElements();
        Game.outbox.removeAllElements();
        Game.screenManager.layers.removeAllElements();
        Game.network = null;
    }

    @Test
    void startShowsLoginScreenWhoseMenuMovesWithKeys() {
        // Start makes LoginScreen the main screen. The canvas is painted before and after the key
        // presses.
        Game.start();
        assertTrue(Game.mainScreen instanceof LoginScreen);
        Image frame = Image.createImage(Game.screenWidth, Game.screenHeight);
        Game.canvas.paint(frame.getGraphics());
        LoginScreen.subMenuIndex = 0;
        Game.step(new int[] {-2}, null);   // down arrow
        // 56 is the '8' key and moves down like the arrow, so the index goes from 0 to 2.
        Game.step(new int[] {56}, null);   // digit 8 is down too
        assertEquals(2, LoginScreen.subMenuIndex);
        Game.step(new int[] {50}, null);   // digit 2 is up
        assertEquals(1, LoginScreen.subMenuIndex);
        Game.canvas.paint(frame.getGraphics());
    }

    @Test
    void keysMapToGameActions() {
        // The digit keys are their ASCII codes: 56 is '8', 52 is '4', 53 is '5', 49 is '1'.
        assertEquals(1, Game.mapKey(-1));
        assertEquals(6, Game.mapKey(56));
        assertEquals(2, Game.mapKey(52));
        assertEquals(5, Game.mapKey(-4));
        assertEquals(8, Game.mapKey(53));
        assertEquals(8, Game.mapKey(-5));
        assertEquals(0, Game.mapKey(-6));
        assertEquals(0, Game.mapKey(49));
    }

    /** A main screen that answers every message with a fixed result and takes the first. */
    static class Answering implements Renderable {
        final byte result;
        final Vector seen = new Vector();

        Answering(int result) {
            this.result = (byte) result;
        }

        /**
         * Hands back what it gets, so only runCommands matters to these tests.
         */
        public int handleKey(int key) {
            return key;
        }

        public int[] handlePointer(int[] point) {
            return point;
        }

        public void paint(Graphics g) {
        }

        public byte runCommands(Vector messages) {
            // Takes the head of the queue and records it, whatever the result.
            seen.addElement(messages.elementAt(0));
            messages.removeElementAt(0);
            return result;
        }
    }

    @Test
    void dispatchStopsOnMinusOneSwitchesOnMinusTwoAndDropsWhatNobodyTook() {
        Answering waiting = new Answering(-1);
        Game.mainScreen = waiting;
        Game.messages.addElement("first");
        Game.messages.addElement("second");
        // The stub takes "first" and returns -1, which stops dispatch with "second" still queued.
        Game.dispatch();
        assertEquals(1, Game.messages.size(), "-1 keeps the rest for later");

        Answering next = new Answering(0);
        Answering switching = new Answering(-2);
        Game.mainScreen = switching;
        Game.nextScreen = next;
        Game.messages.addElement("third");
        // The queue holds "second" and "third". switching takes "second" and returns -2, which
        // makes next the main screen and leaves "third".
        Game.dispatch();
        assertSame(next, Game.mainScreen);
        assertNull(Game.nextScreen);
        assertEquals(1, Game.messages.size(), "the message after a switch waits for the new screen");

        // next takes "third" and returns 0. Nothing is left, and anything remaining would have
        // been dropped.
        Game.dispatch();
        assertEquals(0, Game.messages.size(), "what the main screen left is dropped");
        assertEquals("third", next.seen.elementAt(0));
    }

    @Test
    void commandsWithEscapeStayLocalOthersGoToTheServer() {
        // The escape prefix is stripped and the rest is queued as a local message; the plain
        // command goes to the outbox.
        Game.sendCommand("\u001bselectLine2");
        Game.sendCommand("attack 11");
        assertEquals("selectLine2", Game.messages.elementAt(0));
        assertEquals(1, Game.outbox.size());
        assertEquals("attack 11", Game.outbox.elementAt(0));
    }

    @Test
    void settingsSurviveSaveAndReload() {
        Game.settings.put("channelopen", "0101");
        Game.saveSettings();
        // A fresh table proves the value comes back from the saved copy, not from memory.
        Game.settings = new StringTable();
        Game.loadSettings();
        assertEquals("0101", Game.settings.get("channelopen", 0));
    }
}
