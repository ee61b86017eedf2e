/*
 * Plays a battle through the real game loop on a MicroEmu device. Each test puts server lines on
 * Game.messages and advances the game one step at a time with Game.step, painting into an
 * off-screen 240x320 image. It then checks BattleScreen's combatants, menu and target state and
 * the commands left in Game.outbox. The game is started once and the shared icon is cached once.
 * Before each test the shared queues, layers and stacks are cleared and the same four-combatant
 * fight is built again, so every test starts from one known state.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A battle as the program joins it: the field gets <r>combat, then battle lines, keys and taps. */
class BattleTest {
    /**
     * The separator between a "<r>" line's name and its fields.
     */
    static final String SEP = "\u001e";
    /**
     * The key code these tests use to confirm.
     */
    static final int FIRE = -5;
    /**
     * Each tick paints into this image; the countdown test reads its pixels.
     */
    static Image frame;
    BattleScreen battle;

    /**
     * All four person lines name icon 54, so they all draw from this one cached "s54" reply.
     */
    @BeforeAll
    static void device() throws Exception {
        MicroEmuTestSupport.setUp();
        Game.start();
        frame = Image.createImage(240, 320);
        // The icon reply every combatant uses: one part 40 high, 15 one-frame sequences.
        byte[] icon = new byte[12 + 30];
        icon[1] = 1;
        icon[4] = 1;
        icon[5] = 1;
        icon[9] = 40;
        icon[11] = 15;
        for (int i = 0; i < 15; i++) {
            icon[12 + 2 * i] = 1;
        }
        Game.putResource("s54", icon);
    }

    /**
     * Game's queues and layers are static and outlive a test, so they are emptied before each
     * fight is rebuilt.
     */
    @BeforeEach
    void fight() {
        Game.messages.removeAllElements();
        Game.outbox.removeAllElements();
        Game.screenManager.layers.removeAllElements();
        Game.commandStack.removeAllElements();
        Game.autoBattle = false;
        Game.canvas.transition.start(0, false);  // no bars left over from the last test's walk
        // The field session must be the main screen to take "<r>combat" and switch to a
        // BattleScreen, which the cast below relies on.
        Game.mainScreen = new BattleSession();
        // Hero on the right (side 0, facing 0); slime, a dead bat and a wolf on the left.
        send("<r>combat" + SEP + "1");
        // The assertions tie the seventh field to the ids sent in commands (slime 11, bat 12, wolf
        // 13), the bat's zero hit points to its dead flag, and the last two fields to the grid
        // cell.
        send("<r>person" + SEP + "0,0,,Hero,1,54,1,100,80,0,16,13",
                "<r>person" + SEP + "1,1,,Slime,1,54,11,100,100,0,5,10",
                "<r>person" + SEP + "1,1,,Bat,1,54,12,0,0,1,5,16",
                "<r>person" + SEP + "1,1,,Wolf,1,54,13,100,100,0,8,13", "<r>fight");
        battle = (BattleScreen) Game.mainScreen;
    }

    /**
     * All lines are queued before one tick, so one step handles them together.
     */
    static void send(String... lines) {
        for (int i = 0; i < lines.length; i++) {
            Game.messages.addElement(lines[i]);
        }
        tick(null, null);
    }

    /**
     * Painting after each step matters, because some state, such as a dead combatant's pose, is
     * set while drawing.
     */
    static void tick(int[] keys, int[] tap) {
        Game.step(keys, tap);
        Game.canvas.paint(frame.getGraphics());
    }

    static void key(int k) {
        tick(new int[] {k}, null);
    }

    /**
     * Combatants are listed in the order their person lines arrived.
     */
    static Combatant combatant(int i) {
        return (Combatant) BattleScreen.combatants.elementAt(i);
    }

    static String lastSent() {
        return (String) Game.outbox.lastElement();
    }

    /** Ticks until the round's "eft " has gone out; false when it never does. */
    static boolean playRound() {
        for (int i = 0; i < 100; i++) {
            tick(null, null);
            if (Game.outbox.contains("eft ")) {
                return true;
            }
        }
        return false;
    }

    @Test
    void combatOpensBattleWhosePersonLinesLayOutBothSidesOnTheGrid() {
        assertEquals(1, battle.ownId);
        assertEquals(4, BattleScreen.combatants.size());
        Combatant hero = combatant(0);
        Combatant slime = combatant(1);
        // Cell (16,13) of the 22x26 grid of 10x12 cells from (10,4): centre (175,166), then
        // +16-8 across and half the 40-pixel icon down.
        assertEquals(183, hero.x);
        assertEquals(186, hero.y);
        assertEquals(183, hero.homeX);
        assertEquals(0, hero.side);
        assertEquals(1, hero.pose);
        assertEquals("Hero", hero.npcName);
        assertEquals(80, hero.maxHp);
        // Slime cell (5,10): x 10+5*10+5 = 65, plus 8 gives 73; y 4+10*12+6 = 130, plus 20 gives
        // 150.
        assertEquals(73, slime.x);
        assertEquals(150, slime.y);
        assertEquals(1, slime.side);
        assertEquals(3, slime.pose);
        assertTrue(combatant(2).dead);
        assertEquals(0, battle.menuIndex);
    }

    @Test
    void targetChosenWithKeysSkipsTheDeadAndSendsAttack() {
        key(FIRE);
        assertEquals(2, battle.targetMode);
        assertTrue(combatant(1).selected);
        // From the slime, -2 passes over the dead bat at index 2 to the wolf, whose id 13 goes
        // into the command.
        key(-2);
        assertFalse(combatant(2).selected);
        assertTrue(combatant(3).selected);
        key(FIRE);
        assertEquals("attack 13", lastSent());
        assertEquals(-1, battle.targetMode);
        assertEquals(-1, battle.menuIndex);
    }

    @Test
    void tapsSelectThenConfirmATargetButNotADeadOne() {
        // A tap on a new combatant only selects it; a second tap on the selected one sends the
        // attack. The wolf's cell (8,13) puts it at x 103.
        key(FIRE);
        tick(null, new int[] {73, 212});
        assertTrue(combatant(1).selected);
        tick(null, new int[] {103, 176});
        assertTrue(combatant(3).selected);
        assertFalse(Game.outbox.contains("attack 13"));
        tick(null, new int[] {103, 176});
        assertEquals("attack 13", lastSent());
    }

    @Test
    void cancellingTheTargetReopensTheMenu() {
        key(FIRE);
        // After -7 cancels, one more tick is needed before the menu is back at index 0. Two FIREs
        // then attack the first live target, the slime.
        key(-7);
        tick(null, null);
        assertEquals(-1, battle.targetMode);
        assertEquals(0, battle.menuIndex);
        key(FIRE);
        key(FIRE);
        assertEquals("attack 11", lastSent());
    }

    @Test
    void actStepKeepsCommasInItsTextAndDefaultsEmptyFields() {
        // Empty fields default to -1. The twelfth field becomes the popup text and the thirteenth
        // the heal text, and the rest is kept whole, comma included.
        send("<r>act" + SEP + "2,3,11,,,,,,,,,30|1,+5,Ouch, it hurts");
        BattleAction a = (BattleAction) battle.actions.elementAt(0);
        assertEquals('2', a.command);
        assertEquals(Game.tick + 3, a.time);
        assertEquals(11, a.actorId);
        assertEquals(-1, a.targetId);
        assertEquals(-1, a.sequence);
        assertEquals(-1, a.secondIconId);
        assertEquals(4, a.duration);
        assertNull(a.value);
        assertEquals("30|1", a.popupText);
        assertEquals("+5", a.healText);
        assertEquals("Ouch, it hurts", a.text);
        assertEquals(-1, battle.menuIndex);
    }

    @Test
    void actRoundHurtsAndKillsThenEndsWithEftAndTheMenuComesBack() {
        key(FIRE);
        key(FIRE);
        // The step after command 8 carries an embedded "lm" line that sets the slime to 0 of 40.
        // Once the round ends, "eft " goes out and the round count reaches 2.
        send("<r>act" + SEP + "1,0,1,11", "<r>act" + SEP + "2,4,11,,,,,,,,,30",
                "<r>act" + SEP + "8,6,,,,,,,,,,,,<r>lm" + SEP + "11,0,40", "<r>act" + SEP + "4,8,11",
                "<r>act" + SEP + "9,12");
        assertTrue(playRound());
        Combatant slime = combatant(1);
        assertEquals(30, slime.pendingDamage);
        assertEquals(0, slime.hp);
        assertEquals(40, slime.maxHp);
        assertTrue(slime.dead);
        assertEquals(183, combatant(0).x);
        assertEquals(2, battle.roundNumber);
        for (int i = 0; i < 8; i++) {
            tick(null, null);
        }
        assertEquals(0, battle.menuIndex);
        // With the slime dead, the first target offered is now the wolf.
        key(FIRE);
        assertTrue(combatant(3).selected);
    }

    @Test
    void escapeEndfightAndWalkReturnToTheFieldWithTheRestKept() {
        key(-3);
        key(FIRE);
        assertEquals("escape", lastSent());
        send("<r>endfight", "<r>act" + SEP + "x,0,1,,,,,21,13,6,r", "<r>act" + SEP + "9,8");
        assertTrue(playRound());
        for (int i = 0; i < 8; i++) {
            tick(null, null);
        }
        assertEquals(-1, battle.menuIndex);
        // Both lines stay queued on the tick that ends the battle and are only taken on the next
        // one.
        send("<r>walk" + SEP + "1", "<r>monster" + SEP + "0");
        assertTrue(Game.mainScreen instanceof BattleSession);
        assertEquals(2, Game.messages.size());
        tick(null, null);
        assertEquals(0, Game.messages.size());
    }

    @Test
    void skillTargetPickSendsItsPrefixAndAPickWithNoTargetBacksOut() {
        // The skill line carries a menu; -4 then FIRE opens it as a layer and hides the battle
        // menu.
        send("<r>skill" + SEP + "<menu(g:b)>Skills|[skill 1]Fire\u0018s2");
        key(-4);
        key(FIRE);
        assertEquals(-1, battle.menuIndex);
        assertEquals(1, Game.screenManager.layers.size());
        // What picking Fire in that menu queues (PopupBox's "\u0018s<mode>" entries).
        Game.screenManager.layers.removeAllElements();
        // A "select2" pick waits for a target and then sends its command with the target id. The
        // "select7" pick sends nothing, restores the menu and opens a layer again on the next
        // tick.
        send("<r>select2,skill 1");
        key(FIRE);
        assertEquals("skill 1 11", lastSent());
        send("<r>select7,revive 3");
        assertEquals(0, battle.menuIndex);
        tick(null, null);
        assertEquals(1, Game.screenManager.layers.size());
    }

    @Test
    void petMenuFollowsThePlayersChoice() {
        // Once the pet is owned, the command after "recovery" comes from the pet menu and ends the
        // turn.
        send("<r>ownpet1");
        key(-3);
        key(-3);
        key(FIRE);
        assertEquals("recovery", lastSent());
        assertTrue(battle.petMenu);
        assertEquals(0, battle.menuIndex);
        key(-3);
        key(FIRE);
        assertEquals("pete", lastSent());
        assertEquals(-1, battle.menuIndex);
    }

    @Test
    void autoBattleKeyNineSendsF9AndTakesTheKeysAway() {
        // 57 is the character code of '9'. Auto-battle sends "f9", after which FIRE no longer
        // opens a target choice.
        key(57);
        assertEquals("f9", lastSent());
        assertTrue(Game.autoBattle);
        Game.screenManager.layers.removeAllElements(); // the "<msg>" notice, if it became a popup
        key(FIRE);
        assertEquals(-1, battle.targetMode);
        send("<r>auto" + SEP + "0");
        assertFalse(Game.autoBattle);
    }

    @Test
    void aCombatantWithoutItsIconDoesNotHideTheOthers() {
        // If one combatant without an icon stopped drawing, the bat would keep pose 3.
        combatant(2).pose = 3;     // the dead bat; drawing it sets pose 14
        combatant(0).iconId = -1;  // the hero, first in the list, has no frame set
        tick(null, null);
        assertEquals(14, combatant(2).pose);
    }

    @Test
    void returnHomeWithNoActorBringsEveryoneBack() {
        Combatant slime = combatant(1);
        slime.x = slime.homeX + 10;  // 4 ticks of -2 would leave 2 px
        // The "r" step with no actor brings every combatant back exactly home, even from an offset
        // the steps do not divide, and then leaves the queue.
        send("<r>act" + SEP + "r,0");
        for (int i = 0; i < 6; i++) {
            tick(null, null);
        }
        assertEquals(0, battle.actions.size());
        assertEquals(slime.homeX, slime.x);
    }

    @Test
    void aBarsLineForAnUnknownIdChangesNoOne() {
        // The line names no combatant, so the wolf keeps its 100 hit points.
        send("<r>lm" + SEP + "99,5,7");
        assertEquals(100, combatant(3).hp);
    }

    @Test
    void countdownIsDrawnAndRunningOutDropsTheTargetChoice() {
        // Without the bars <r>combat started (their type is random), the next frame shows the
        // white countdown digits at the bottom centre.
        Game.canvas.transition.start(0, false);
        tick(null, null);
        int[] rgb = new int[40 * 14];
        // The area read is 40x14 pixels at (100,306), the bottom 14 rows centred on the 240-pixel
        // width.
        frame.getRGB(rgb, 0, 40, 100, 306, 40, 14);
        boolean white = false;
        for (int i = 0; i < rgb.length; i++) {
            white |= (rgb[i] & 0xFFFFFF) == 0xFFFFFF;
        }
        assertTrue(white);
        key(FIRE);
        // This runs up to 270 ticks until the countdown is below zero, after which the open target
        // choice is dropped.
        for (int i = 0; i < 270 && battle.countdown >= 0; i++) {
            tick(null, null);
        }
        assertEquals(-1, battle.targetMode);
        assertFalse(combatant(1).selected);
    }
}
