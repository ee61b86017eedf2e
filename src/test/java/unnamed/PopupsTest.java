/*
 * Drives the game's popups end to end through Game.step. Each test queues server text in
 * Game.messages or feeds key codes and taps, then checks Game.outbox, the layer stack of
 * Game.screenManager, or static fields on PopupBox, LoginScreen and Game. The shared static state
 * is reset before each test, and the display is replaced once so that any Displayable the code
 * shows is captured in shown. Forms are filled through their TextBox and an OK command, and the
 * login test runs against a local server, polling until the network thread has delivered.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

import multime.FakeDisplay;

/** The UI manager's popups (PopupBox, DialogPanel, GridMenu2) and the login menu's popups. */
class PopupsTest {
    /** What the program last put on the display (a form's TextBox, or the Canvas). */
    static Displayable shown;

    /**
     * Runs once: MicroEmu must be set up before the fake display can be built from the current
     * MIDlet.
     */
    @BeforeAll
    static void device() throws Exception {
        MicroEmuTestSupport.setUp();
        // Overriding setCurrent records instead of displaying, so type can reach the TextBox a
        // form opens and check that the canvas comes back.
        GameMidlet.display = new FakeDisplay(MIDletBridge.getCurrentMIDlet()) {
            public void setCurrent(Displayable d) {
                shown = d;
            }
        };
    }

    @BeforeEach
    void clean() {
        // Game.start runs first so the collections below exist, then everything it may have filled
        // is emptied, because all of this state is static and would carry over between tests.
        Game.start();
        Game.messages.removeAllElements();
        Game.outbox.removeAllElements();
        Game.screenManager.layers.removeAllElements();
        Game.menuStack.removeAllElements();
        Game.network = null;
        Game.settings.remove("");
        LoginScreen.waitingLogin = false;
        ConnectDialog.dialogOpen = false;
    }

    /**
     * One program step with a single key code and no tap; the second argument of Game.step is a
     * tap point {x, y}, as the tap tests use it.
     */
    private static void key(int key) {
        Game.step(new int[] {key}, null);
    }

    /**
     * Callers check that the layer stack is not empty before calling this wherever it may be
     * empty.
     */
    private static Renderable top() {
        return (Renderable) Game.screenManager.layers.lastElement();
    }

    /** Types into the selected field of the form on top, through its TextBox and OK command. */
    private static void type(String text) {
        // The cast fails at once if the top layer is not a form.
        DialogPanel form = (DialogPanel) top();
        // Key -5 on the form opens the selected field's TextBox, which the fake display stores in
        // shown.
        key(-5);
        ((TextBox) shown).setString(text);
        // Handing this command straight to the form acts as pressing OK; the form must then put
        // the canvas back on the display, which the next line asserts.
        form.commandAction(new Command("\u786e\u5b9a", Command.SCREEN, 1), shown);
        assertTrue(shown == Game.canvas);
    }

    /** Steps the program until the test holds, letting the network thread deliver. */
    private static void stepUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 300 steps with a 10 ms sleep each, so about three seconds of waiting before the
        // final assertion fails.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Game.step(null, null);
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    void loginFromTheAccountFormThroughTheLineMenuAndCharacterSelectToTheField() throws Exception {
        // The server is created with port 0, and its actual port is read back through port() to
        // build the address.
        server.StandInServer server = new server.StandInServer(0);
        server.start();
        Game.serverAddress = "127.0.0.1:" + server.port();
        try {
            LoginScreen.subMenuIndex = 1;
            key(-5);                 // no saved account: ConnectDialog's menu
            Game.step(null, null);
            key(-5);                 // "enter an account"
            stepUntil(() -> !Game.screenManager.layers.isEmpty() && top() instanceof DialogPanel);
            type("hero");
            // Moves to the next field, so the second call to type fills the password.
            key(-2);
            type("secret");
            key(-6);                 // <logon, then the updater fetches the server lines
            // Waits both for the server lines, which set PopupBox.lineStates, and for a layer to
            // be open again.
            stepUntil(() -> PopupBox.lineStates != null && !Game.screenManager.layers.isEmpty());
            assertEquals("Test", LoginScreen.serverName);
            key(-5);                 // line 1: log in
            stepUntil(() -> LoginScreen.screenState == 80);
            assertEquals("T011", Game.cityCode);
            // Character selection may need more than one confirmation, so select is pressed up to
            // five times, each time waiting until the busy timer runs out or a BattleSession has
            // started.
            for (int i = 0; i < 5 && !(Game.mainScreen instanceof BattleSession); i++) {
                key(-5);             // the character, then its confirmation
                stepUntil(() -> Game.busyTimer <= 0 || Game.mainScreen instanceof BattleSession);
            }
            assertTrue(Game.mainScreen instanceof BattleSession);
        } finally {
            // Done in finally, so a failing assertion still drops the connection and closes the
            // server.
            Game.network = null;
            server.close();
        }
    }

    @Test
    void anEmptyPasswordIsSentAndTheLoginScreenIgnoresIt() {
        // A two-field form queued as if it came from the server; only the first field is filled,
        // so the password stays empty.
        Game.messages.addElement("<input2(x:\u001b<logon)(t:T)(24-0)(24-1)>L");
        Game.step(null, null);
        type("hero");
        key(-6);
        // The logon line ends right after the name, which shows that an empty password is still
        // sent.
        assertTrue(Game.messages.contains("<logonhero\u001e"));
        // One more step lets the login screen read that message; it must neither start waiting for
        // a login nor open a layer.
        Game.step(null, null);
        assertFalse(LoginScreen.waitingLogin);
        assertEquals(0, Game.screenManager.layers.size());
    }

    @Test
    void connectionModeMenuMovesWithKeysAndTapsAndKeepsTheMode() {
        // Starting from mode 0 lets the later checks prove that the menu changed it to 1.
        Game.connectionMode = 0;
        LoginScreen.subMenuIndex = 3;
        key(-5);
        PopupBox menu = (PopupBox) top();
        // One paint lays the menu out, so listTop holds its on-screen value for the tap below.
        Game.canvas.paint(Image.createImage(Game.screenWidth, Game.screenHeight).getGraphics());
        key(-2);
        key(-2);
        assertEquals(2, menu.selectedIndex);
        // One font line plus 4 pixels below listTop lands inside the second line, index 1.
        int[] second = {100, menu.listTop + Game.fontHeight + 4};
        Game.step(null, second);  // a first tap selects the line
        assertEquals(1, menu.selectedIndex);
        Game.step(null, second);  // a second tap on it confirms
        // This extra step applies the confirmed choice.
        Game.step(null, null);
        assertEquals(1, Game.connectionMode);
        // Reopens the menu and leaves it with -7; the mode must stay 1 and nothing may go to the
        // outbox.
        key(-5);
        key(-7);                  // back keeps it
        Game.step(null, null);
        assertEquals(1, Game.connectionMode);
        assertEquals(0, Game.outbox.size());
    }

    @Test
    void theLoginMenusHiddenPageOpensEmpty() {
        LoginScreen.subMenuIndex = 2;
        key(-5);
        assertEquals(0, ((PopupBox) top()).lines.size());  // not the listing of a class folder
    }

    @Test
    void helpOpensFromTheLoginMenuAndAnyKeyLeavesIt() {
        LoginScreen.subMenuIndex = 4;
        key(-5);
        assertTrue(top() instanceof HelpScreen);
        // Any key closes help, here -2, and the submenu index stays where it was.
        key(-2);
        assertEquals(0, Game.screenManager.layers.size());
        assertEquals(4, LoginScreen.subMenuIndex);
    }

    @Test
    void menuChoiceSendsPrefixAndCommandAndBackSendsPrefixQuestion() {
        // The x option gives the prefix ~; each bracketed part after the header is an entry whose
        // bracket text is the command sent.
        String npc = "<menu(x:~)>{.20|32}Elder|[npc 1001 a]Talk|[npc 1001 shop]Shop";
        Game.messages.addElement(npc);
        Game.step(null, null);
        assertEquals(2, ((PopupBox) top()).lines.size());  // the portrait's '|' splits nothing
        key(50);                 // digit 2 picks the second entry
        assertEquals("~npc 1001 shop", Game.outbox.lastElement());
        assertEquals(0, Game.screenManager.layers.size());
        Game.messages.addElement(npc);
        Game.step(null, null);
        key(-7);
        assertEquals("~?", Game.outbox.lastElement());
    }

    @Test
    void backingOutOfALevelReopensTheMenuOfTheLevelBelow() {
        // Three levels, each with its own g and x prefix; selecting an entry in the first two
        // levels is the choice whose answer is the next level.
        String[] levels = {"<menu(g:a)(x:a )>A|[1]x", "<menu(g:b)(x:b )>B|[1]x", "<menu(g:c)(x:c )>C|[1]x"};
        for (int i = 0; i < levels.length; i++) {
            Game.messages.addElement(levels[i]);  // the server's answer to the choice before
            Game.step(null, null);
            if (i < 2) {
                key(-5);
            }
        }
        key(-7);                 // back from c: b comes again, and c (even from a) asks "c ?"
        assertEquals("c ?", Game.outbox.lastElement());
        // The menu of b reopens only on the following step.
        Game.step(null, null);
        assertEquals("b ", ((PopupBox) top()).commandPrefix);
        key(-7);                 // back from b: a again, nothing sent
        Game.step(null, null);
        assertEquals("a ", ((PopupBox) top()).commandPrefix);
        // The outbox is unchanged, so backing out of b sent nothing.
        assertEquals("c ?", Game.outbox.lastElement());
        key(-7);                 // back from the lowest level leaves the menus
        // From the lowest level, back sends that level's own prefix with ?, and the next step
        // empties the layer stack.
        assertEquals("a ?", Game.outbox.lastElement());
        Game.step(null, null);
        assertEquals(0, Game.screenManager.layers.size());
    }

    @Test
    void messageBoxSoftKeysSendTheirCommands() {
        // The c option lists the two soft-key commands; their bracket values 1 and 0 are appended
        // to the prefix yes.
        String ask = "<pmg(x:yes )(c:[1]{ok}Yes|[0]{del}No)>Go on?";
        Game.messages.addElement(ask);
        Game.step(null, null);
        key(-5);                 // other keys leave it open
        key(-6);
        assertEquals("yes 1", Game.outbox.lastElement());
        Game.messages.addElement(ask);
        Game.step(null, null);
        // A tap 5 pixels in from the bottom right corner hits the second soft key.
        Game.step(null, new int[] {Game.screenWidth - 5, Game.screenHeight - 5});  // right soft key tap
        assertEquals("yes 0", Game.outbox.lastElement());
        // Exactly two sends, which shows that -5 sent nothing.
        assertEquals(2, Game.outbox.size());
        assertEquals(0, Game.screenManager.layers.size());
    }

    @Test
    void gridMenuChoiceSendsPrefixAndCellLabel() {
        // A 2 by 2 grid with three cells; one press of -2 and then select pick the cell with value
        // 3, so the prefix buy is followed by 3.
        Game.messages.addElement("<table(x:buy )(cells:2*2)>Shop|[1]Potion|[2]Ether/|[3]Herb|");
        Game.step(null, null);
        assertTrue(top() instanceof GridMenu2);
        key(-2);
        key(-5);
        assertEquals("buy 3", Game.outbox.lastElement());
        assertEquals(0, Game.screenManager.layers.size());
    }

    @Test
    void aGridMenuLongerThanTheScreenShowsTheDownArrow() {
        // Forty one-column rows, so the grid is far taller than the screen.
        StringBuffer table = new StringBuffer("<table(cells:40*1)>");
        for (int i = 0; i < 40; i++) {
            table.append(i == 0 ? "" : "/").append("|[").append(i).append("]r").append(i);
        }
        Game.messages.addElement(table.toString());
        Game.step(null, null);
        Image frame = Image.createImage(Game.screenWidth, Game.screenHeight);
        ((GridMenu2) top()).paint(frame.getGraphics());
        int[] column = new int[11];  // the arrow's middle column, whatever frame it is in
        // An 11-pixel column, 10 pixels in from the right edge, starting 34 pixels above the
        // bottom; any pure white pixel there counts as the arrow.
        frame.getRGB(column, 0, 1, Game.screenWidth - 10, Game.screenHeight - 34, 1, 11);
        boolean arrow = false;
        for (int i = 0; i < column.length; i++) {
            // The alpha byte is masked off before comparing.
            arrow |= (column[i] & 0xffffff) == 0xffffff;
        }
        assertTrue(arrow);
    }

    @Test
    void tapOnAScrolledListPicksTheLineUnderIt() {
        StringBuffer menu = new StringBuffer("<menu(nonum)(t:T)>Header");
        for (int i = 0; i < 30; i++) {
            menu.append("|[").append(i).append("]entry ").append(i);
        }
        // Thirty entries after one header line, opened directly through openMenu with no server
        // message.
        PopupBox box = Game.screenManager.openMenu(menu.toString(), true);
        Image frame = Image.createImage(Game.screenWidth, Game.screenHeight);
        // Painting after each key lets the box scroll, so after 25 moves firstVisible has passed
        // the header lines.
        for (int i = 0; i < 25; i++) {
            key(-2);
            Game.canvas.paint(frame.getGraphics());
        }
        assertTrue(box.firstVisible > box.headerCount && box.headerCount > 0);
        // A tap 2 pixels below listTop hits the first visible line; its entry index is
        // firstVisible minus headerCount, so firstVisible 20 with one header line selects entry
        // 19.
        Game.step(null, new int[] {100, box.listTop + 2});
        assertEquals(box.firstVisible - box.headerCount, box.selectedIndex);
    }

    @Test
    void pagingBackInATextViewEndsThePageAtTheOldTop() {
        // Sixty short lines, enough for several pages.
        StringBuffer text = new StringBuffer("<qmsg>L0");
        for (int i = 1; i < 60; i++) {
            text.append('\u001a').append('L').append(i);
        }
        Game.messages.addElement(text.toString());
        Game.step(null, null);
        PopupBox box = (PopupBox) top();
        Image frame = Image.createImage(Game.screenWidth, Game.screenHeight);
        Game.canvas.paint(frame.getGraphics());
        key(54);                  // 6: page forward, twice
        Game.canvas.paint(frame.getGraphics());
        // The top after the first page turn; paging back from the next page must return to it.
        int second = box.firstVisible;
        key(54);
        Game.canvas.paint(frame.getGraphics());
        key(52);                  // 4: page back
        assertEquals(second, box.firstVisible);
    }

    @Test
    void movingToAFormFieldBelowTheScreenScrollsItIntoView() {
        // One field, then 30 text lines and a second field, so the second field starts below the
        // screen.
        StringBuffer form = new StringBuffer("<form(x:p )>[]");
        for (int i = 0; i < 30; i++) {
            form.append("\u001aline ").append(i);
        }
        Game.messages.addElement(form.append("\u001a[]").toString());
        Game.step(null, null);
        Image frame = Image.createImage(Game.screenWidth, Game.screenHeight);
        Game.canvas.paint(frame.getGraphics());
        // -2 moves to the second field, and the 60 paints give the scroll time to reach it.
        key(-2);
        for (int i = 0; i < 60; i++) {
            Game.canvas.paint(frame.getGraphics());
        }
        int[] rgb = new int[Game.screenWidth * (Game.screenHeight - 22)];
        // Only the area above the bottom 22 pixels is read, so the field has to appear in the list
        // area itself.
        frame.getRGB(rgb, 0, Game.screenWidth, 0, 0, Game.screenWidth, Game.screenHeight - 22);
        boolean selectedFieldShown = false;
        for (int i = 0; i < rgb.length; i++) {
            selectedFieldShown |= (rgb[i] & 0xffffff) == 3199231;  // TextBubble's selected field
        }
        assertTrue(selectedFieldShown);
    }

    @Test
    void aServerLineChoiceTakesTheStatesOfItsOwnLine() {
        // Choosing the second entry must take the line states from that entry and the server name
        // from its text after the number.
        Game.messages.addElement("<menu(line:31,2)>x|[1T010]1. East|[1T020]2. West");
        Game.step(null, null);
        key(-2);
        key(-5);
        assertEquals("2", PopupBox.lineStates);
        assertEquals("West", LoginScreen.serverName);
    }

    @Test
    void lineTenTakesTheFirstLetterInTheCityId() {
        // Given T011, the line-10 message must turn the city code into T01a.
        Game.cityCode = "T011";
        Game.messages.addElement("selectLine10");
        Game.step(null, null);
        assertEquals("T01a", Game.cityCode);
    }

    @Test
    void aSelectEntryAsksForATarget() {
        // Selecting this entry must queue a select request that carries 2 and the entry's command
        // back into Game.messages.
        Game.messages.addElement("<menu(g:b)>Skills|[skill 1 ]Fire\u0018s2");
        Game.step(null, null);
        key(-5);
        assertTrue(Game.messages.contains("<r>select2,skill 1 "));
    }
}
