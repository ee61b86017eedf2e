/*
 * Runs a turn-based battle screen. Server messages pass through processMessages into
 * handleCommand, which adds actors, queues parsed ActionRecords, sets the menu and
 * target-selection state, and sends answers back with GameContext.sendCommand. Each paint call
 * advances the queued actions through runAction, draws the actors, the floating ArcMover effects,
 * the hp and mp bars, the speech bubbles, the action menu, the countdown and the round number. Key
 * input goes through handleKey, and handlePointer turns taps into the same key codes or into
 * direct menu and target picks. The static actors list and the grid metrics are shared with the
 * static helpers findActorById, toScreenPos, parsePerson and drawActors, so the constructor has to
 * run before any of them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class PetBattleScreen implements BattleCallback {

    public Image background;
    public int screenWidth;
    public int screenHeight;
    /**
     * Turn timer shown at the bottom of the screen. paint lowers it once every 10 ticks and stops
     * showing it when it drops below 0; "<r>fight" and a reopened menu set it back to 25.
     */
    public int countdown;
    /**
     * When true, paint draws an hp bar and an mp bar over every actor.
     */
    public boolean bloodVisible;
    /**
     * -1 means no target is being picked. Any other value is a mode understood by matchesTarget;
     * for example, 2 accepts living side-1 actors.
     */
    public byte targetMode;
    /**
     * Set from the character after "<r>user". When it is true and petCount is not positive, paint
     * hides the menu on every frame.
     */
    public boolean playerTurn;
    /**
     * When true, the menu shows the pet label of each row and a confirm sends pet commands such as
     * "peta " or "pete".
     */
    public boolean petTurn;
    /**
     * -1 hides the menu. The values 0 to 4 index the rows of MENU_LABELS and the cells drawn by
     * drawMenuCursor.
     */
    public byte menuCursor;
    /**
     * Top-left corner of the position grid used by toScreenPos; the constructor centres it on the
     * screen.
     */
    public static int menuOriginX;
    public static int menuOriginY;
    /**
     * Size in pixels of one grid cell. The grid is 22 columns wide and 26 rows high.
     */
    public static int cellWidth;
    public static int cellHeight;
    /**
     * Round counter shown at the top of the screen; it starts at 1 and each type '9' action adds
     * one.
     */
    public byte roundNo;
    /**
     * Cycled through 0, 1 and 2 by key code 42.
     */
    public static byte phase;
    /**
     * Compared with actor ids by target modes 0 and 6 and by pointer picks.
     */
    public int playerId;
    /**
     * Index into actors of the highlighted target; findTarget starts its search from here.
     */
    public byte selectedActor;
    public static Vector actors;
    /**
     * ArcMover popups and bubbles; paint animates each one every frame until animate returns true.
     */
    public Vector effectQueue;
    /**
     * ActionRecords parsed from "<r>act" messages; paint runs all of them each frame and drops the
     * ones that report they are finished.
     */
    public Vector actionQueue;
    /**
     * Frames left before the menu reopens after a round ends; -1 or 0 means no reopen is pending.
     */
    public byte delayTicks;
    /**
     * Texts from "<r>skill" and "<r>item"; null when the message carries no text, which makes the
     * menu show a notice instead of running a command.
     */
    public String skillName;
    public String itemName;
    /**
     * Digit taken from "<r>ownpet"; a positive count gives the player a second, pet action after
     * their own.
     */
    public int petCount;
    public String petSkillName;
    /**
     * Set by "<r>shut 1". While it is set, left and right moves in the menu jump straight between
     * rows 0 and 2.
     */
    public boolean stopped;
    /**
     * Set by "<r>endfight"; a later round end then no longer schedules the menu to reopen.
     */
    public boolean battleEnded;
    public Image autoIcon;
    public Image bloodIcon;
    public Image saIcon;
    public Image fmenuIcon;
    /**
     * Command text placed in front of the chosen target id; for example, "attack " and id 12 give
     * "attack 12".
     */
    public String actionPrefix;
    /**
     * One row per menu cursor value. Rows 0 and 1 also hold a pet label, and paint takes the last
     * entry of a row when petTurn is set, so a single-entry row shows the same text for both.
     */
    public String[][] MENU_LABELS = {
            {"\u666e\u901a\u653b\u51fb", "\u5ba0\u7269\u653b\u51fb"},
            {"\u4f7f\u7528\u6280\u80fd", "\u5ba0\u7269\u6280\u80fd"},
            {"\u4f7f\u7528\u7269\u54c1"},
            {"\u9632\u5fa1"},
            {"\u9003\u8dd1"}
    };

    public PetBattleScreen() {
        countdown = 25;
        background = null;
        menuCursor = -1;
        roundNo = 1;
        // The canvas size is fixed before the layout below is derived from it.
        GameContext.canvasWidth = 240;
        GameContext.canvasHeight = 320;
        screenWidth = GameContext.canvasWidth;
        screenHeight = GameContext.canvasHeight;
        saIcon = GameContext.loadImage("sa");
        // Integer division gives cellWidth = 240 / 11 / 2 = 10 and cellHeight = 320 / 13 / 2 = 12.
        // The remainder is split as a margin: menuOriginX = (240 - 220) / 2 = 10 and menuOriginY =
        // (320 - 312) / 2 = 4.
        cellWidth = screenWidth / 11 / 2;
        cellHeight = screenHeight / 13 / 2;
        menuOriginX = (screenWidth - cellWidth * 11 * 2) / 2;
        menuOriginY = (screenHeight - cellHeight * 13 * 2) / 2;
        // Resets the quake state and the camera, which may be left over from the previous screen.
        GameContext.quakeAmount = -1;
        GameContext.quakeTicks = -1;
        GameContext.cameraX = 0;
        GameContext.cameraY = 0;
        // Old "<pmg" messages are blanked rather than removed, so the queue keeps its size and the
        // loop index stays valid.
        for (int i = 0; i < GameContext.messageQueue.size(); i++) {
            String s = (String) GameContext.messageQueue.elementAt(i);
            if (s.startsWith("<pmg")) {
                GameContext.messageQueue.setElementAt("", i);
            }
        }
        actors = new Vector();
        actionQueue = new Vector();
        effectQueue = new Vector();
        targetMode = -1;
        autoIcon = GameContext.loadImage("auto");
        bloodIcon = GameContext.loadImage("blood");
        fmenuIcon = GameContext.loadImage("fmenu");
        // keep only the dialog that is currently shown
        for (int i = 0; i < GameContext.hud.dialogs.size(); ) {
            if (!GameContext.hud.dialogs.elementAt(i).equals
                    (GameContext.hud.currentDialog)) {
                GameContext.hud.dialogs.removeElementAt(i);
            } else {
                i++;
            }
        }
        GameContext.hud.dialogOpen = false;
        GameContext.waiting = false;
    }

    /**
     * Always returns -1000. Digit keys are handled first, then menu navigation while the menu is
     * open and auto battle is off, then target picking while targetMode is 0 or more.
     */
    public final int handleKey(int keyCode) {
        if (keyCode == -1000) {
            return -1000;
        }
        // Key code 42 cycles phase through 0, 1 and 2 and does nothing else.
        if (keyCode == 42) {
            phase = (byte) ((phase + 1) % 3);
            return -1000;
        }

        // Subtracting 48 turns the key codes of '0' to '9' into the numbers 0 to 9; any other key
        // gives a number outside that range.
        int realPlayerNum = keyCode - 48;
        int gameKey = GameContext.getGameAction(keyCode);
        // The auto flag is read once here, so the menu and target branches below use the value
        // from before this key was handled.
        boolean auto = GameContext.autoBattle;
        if (realPlayerNum == 1 || realPlayerNum == 3) {
            GameContext.sendCommand(new StringBuffer().append("\u001cf")
                    .append(String.valueOf(realPlayerNum)).toString());
        } else if (realPlayerNum == 7) {
            GameContext.sendCommand(new StringBuffer().append("\u001c")
                    .append(String.valueOf(realPlayerNum)).toString());
        } else if (realPlayerNum == 9) {
            // Key 9 tells the server, flips the auto flag locally and shows a status line chosen
            // by the new state.
            GameContext.sendCommand("f9");
            GameContext.autoBattle = !GameContext.autoBattle;
            GameContext.hud.showStatus(new StringBuffer().append
                    ("<msg>\u6b63\u5728").append
                    (GameContext.autoBattle ?
                            "\u6253\u5f00" : "\u5173\u95ed")
                    .append("\u81ea\u52a8\u6218\u6597\uff0c\u8bf7\u7b49\u5f85")
                    .toString());

            // Switching auto off hides the menu and the bars until the server opens the menu
            // again.
            if (!GameContext.autoBattle) {
                menuCursor = -1;
                bloodVisible = false;
            }
        } else if (menuCursor >= 0 && !auto) {
            // Left moves the cursor down by one and wraps from 0 to 4. While stopped, it jumps
            // from 2 straight to 0.
            if (gameKey == 2) {
                if (stopped && menuCursor == 2) {
                    menuCursor = (byte) (menuCursor - 2);
                } else {
                    menuCursor--;
                }
                if (menuCursor < 0) {
                    menuCursor = 4;
                }
            } else if (gameKey == 5) {
                if (stopped && menuCursor == 0) {
                    menuCursor = (byte) (menuCursor + 2);
                } else {
                    menuCursor++;
                }
                if (menuCursor > 4) {
                    menuCursor = 0;
                }
            } else if (gameKey == 8 || keyCode == -6) {
                // With neither turn flag set, the choice is the player's own action. Otherwise the
                // choice is for the pet, and only when petCount is positive.
                if (!playerTurn && !petTurn) {
                    // Attack starts target picking in mode 2 (living side-1 actors). The search
                    // starts after index 0, so for actors [side 0, side 1, side 1] it selects
                    // index 1.
                    if (menuCursor == 0) {
                        targetMode = 2;
                        bloodVisible = true;
                        selectedActor = 0;
                        actionPrefix = "attack ";
                        findTarget(targetMode, true);
                        menuCursor = -1;
                    } else if (menuCursor == 2) {
                        if (itemName == null) {
                            GameContext.hud.showNotice("<pmg(g:z)>" +
                                    "\u4f60\u67e5\u770b\u4e86\u884c\u56ca\uff0c" +
                                    "\u5374\u53d1\u73b0\u91cc\u9762\u6ca1\u6709" +
                                    "\u4ec0\u4e48\u597d\u7528\u7684\u4e1c\u897f\u3002");
                        } else {
                            GameContext.hud.runCommand
                                    (itemName, true);
                        }
                        menuCursor = -1;
                    } else if (menuCursor == 1) {
                        // A player skill is resolved through the shortcut table first and runs as
                        // typed only when the lookup returns null.
                        if (skillName == null) {
                            GameContext.hud.showNotice("<pmg(g:z)>"
                                    + "\u4f60\u5f53\u524d\u6ca1\u6709"
                                    + "\u53ef\u7528\u7684\u6218\u6597"
                                    + "\u6280\u80fd\u3002");
                        } else if (GameContext.shortcuts.lookup
                                (skillName, GameContext.tick) != null) {
                            GameContext.hud.runCommand((String)
                                    GameContext.shortcuts.lookup
                                            (skillName, GameContext.tick), true);
                        } else {
                            GameContext.hud.runCommand
                                    (skillName, true);
                        }
                        menuCursor = -1;
                    } else if (menuCursor == 4) {
                        // Escape and recovery are sent at once; resetMenu then decides whether the
                        // pet gets a turn.
                        GameContext.sendCommand("escape");
                        resetMenu();
                    } else if (menuCursor == 3) {
                        GameContext.sendCommand("recovery");
                        resetMenu();
                    }
                    // Runs after every player branch, including those that already reset the menu.
                    GameContext.expectReply("<r>fmenu", 'a');
                } else if (petCount > 0) {
                    // Set before the branch so that the labels and any later resetMenu call treat
                    // this choice as the pet's.
                    petTurn = true;
                    if (menuCursor == 0) {
                        targetMode = 2;
                        bloodVisible = true;
                        selectedActor = 0;
                        actionPrefix = "peta ";
                        findTarget(targetMode, true);
                    } else if (menuCursor == 2) {
                        if (itemName == null) {
                            GameContext.hud.showNotice("<pmg(g:z)>" +
                                    "\u4f60\u67e5\u770b\u4e86\u884c\u56ca\uff0c" +
                                    "\u5374\u53d1\u73b0\u91cc\u9762\u6ca1\u6709" +
                                    "\u4ec0\u4e48\u597d\u7528\u7684\u4e1c\u897f\u3002");
                        } else if (GameContext.shortcuts.lookup
                                (itemName, GameContext.tick) != null) {
                            GameContext.hud.runCommand((String)
                                    GameContext.shortcuts.lookup
                                            (itemName, GameContext.tick), true);
                        } else {
                            GameContext.hud.runCommand
                                    (itemName, true);
                        }
                        menuCursor = -1;
                    } else if (menuCursor == 1) {
                        if (petSkillName == null) {
                            GameContext.hud.showNotice("<pmg(g:z)>"
                                    + "\u4f60\u7684\u5ba0\u7269\u8fd8"
                                    + "\u6ca1\u6709\u5b66\u4f1a\u4efb"
                                    + "\u4f55\u6280\u80fd\u3002");
                        } else if (GameContext.shortcuts.lookup
                                (petSkillName, GameContext.tick) != null) {
                            GameContext.hud.runCommand((String)
                                    GameContext.shortcuts.lookup
                                            (petSkillName, GameContext.tick), true);
                        } else {
                            GameContext.hud.runCommand
                                    (petSkillName, true);
                        }
                    } else if (menuCursor == 4) {
                        GameContext.sendCommand("pete");
                        resetMenu();
                    } else if (menuCursor == 3) {
                        GameContext.sendCommand("petr");
                        resetMenu();
                    }
                    // The menu is hidden after every pet choice; the target branch or the server
                    // brings it back.
                    menuCursor = -1;
                    GameContext.expectReply("<r>petfmenu", 'a');
                }
            }
        } else if (targetMode < 0 || auto) {
            // no menu and no target selection active
        } else if (gameKey == 8 || keyCode == -6) {
            Actor target = (Actor) actors.elementAt(selectedActor);
            GameContext.sendCommand(new StringBuffer().append
                    (actionPrefix).append(target.id).toString());
            clearTargets();
            bloodVisible = false;
            GameContext.commandHistory.removeAllElements();
            if (!playerTurn) {
                resetMenu();
            }
        } else if (gameKey == 1) {
            findTarget(targetMode, false);
        } else if (gameKey == 6) {
            findTarget(targetMode, true);
        } else if (keyCode == -7) {
            bloodVisible = false;
            clearTargets();
            GameContext.messageQueue.addElement(GameContext.commandHistory.peek());
            actionPrefix = "";
            menuCursor = 0;
        }
        return -1000;
    }

    /**
     * Returns null on every path. Taps are turned into key codes or direct picks, checked in this
     * order: soft keys, menu cells, actors, the auto banner, then the shared handler.
     */
    public final int[] handlePointer(int[] ptrInfo) {
        if (ptrInfo != null) {
            if (GameContext.isLeftSoftKey(ptrInfo)) {
                handleKey(-6);
                return null;
            } else if (GameContext.isRightSoftKey(ptrInfo)) {
                handleKey(-7);
                return null;
            }

            if (menuCursor != -1) {
                // The five 34-pixel cells start at x = 240 / 2 - 86 + 3 = 37 and y = 320 * 3 / 4 =
                // 240, so they begin at x 37, 71, 105, 139 and 173.
                int startX = (screenWidth / 2 - 86) + 3;
                int startY = GameContext.canvasHeight * 3 / 4;
                for (int n = 0; n < 5; n++) {
                    if (GameContext.pointerIn
                            (ptrInfo, startX + n * 34, startY, 34, 34)) {
                        // The first tap on a cell moves the cursor there and a second tap on the
                        // same cell confirms it.
                        if (menuCursor != n) {
                            menuCursor = (byte) n;
                        } else {
                            handleKey(-6);
                        }
                        return null;
                    }
                }
            }

            if (targetMode >= 0 && !GameContext.autoBattle) {
                // When an actor's spriteId is -1, s keeps the sprite found for an earlier actor;
                // sprite 54 is used only while none has been found yet.
                Sprite s = null;
                for (int i = 0; i < actors.size(); i++) {
                    int selMode = 10000;
                    Actor target = (Actor) actors.elementAt(i);
                    if (target.spriteId != -1) {
                        s = Actor.spriteFor(target.spriteId);
                    }
                    if (s == null) {
                        s = Actor.spriteFor(54);
                    }
                    // The hit box is 40 pixels wide, from homeX - 12 to homeX + 28, and as tall as
                    // the sprite, ending at homeY.
                    if (GameContext.pointerIn
                            (ptrInfo, target.homeX + 8 - 20, target.homeY - s.height,
                                    40, s.height)) {
                        // The first matching rule sets the mode, so a living side-0 actor counts
                        // as mode 1 even when its id equals playerId. Only modes 1, 2, 6 and 7 can
                        // be picked by tapping.
                        if (target.side == 0 && !target.dead) {
                            selMode = 1;
                        } else if (target.side == 1 && !target.dead) {
                            selMode = 2;
                        } else if (target.id == playerId) {
                            selMode = 6;
                        } else if (target.side == 0 && target.dead) {
                            selMode = 7;
                        }

                        // As with the menu, the first tap highlights the actor and a second tap on
                        // the same actor confirms it.
                        if (selMode == targetMode) {
                            if (selectedActor != i) {
                                ((Actor) actors.elementAt(selectedActor)).selected
                                        = false;
                                selectedActor = (byte) i;
                                target.selected = true;
                            } else {
                                handleKey(-6);
                            }
                            return null;
                        }
                    }
                }
            }

            if (GameContext.autoBattle) {
                // The area matches where paint draws the auto icon. The char '9' is key code 57,
                // which handleKey maps to 9 and so toggles auto battle.
                if (GameContext.pointerIn
                        (ptrInfo,
                                GameContext.canvasWidth / 2 - 52, GameContext.fontHeight, 104, 13)) {
                    handleKey('9');
                    return null;
                }
            }

            if (GameContext.handleCommonPointer(this)) {
                return null;
            }
        } else if (GameContext.pendingPointer != null && menuCursor != -1) {
            int startX = (screenWidth / 2 - 86) + 3;
            int startY = GameContext.canvasHeight * 3 / 4;
            for (int n = 0; n < 5; n++) {
                if (GameContext.pointerIn
                        (GameContext.pendingPointer, startX + n * 34, startY, 34, 34)) {
                    if (GameContext.pointerHoldTicks > 7) {
                        handleKey(-6);
                        GameContext.pendingPointer = null;
                        return null;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns 0 after every message has been seen, or returns the first negative code. A code of 0
     * leaves the message in place and moves on; any other code removes it, except -2, which leaves
     * it queued.
     */
    public final byte processMessages(Vector messages) {
        byte msgCode = 0;
        for (int i = 0; ; ) {
            if (i >= messages.size()) {
                return 0;
            } else {
                Object msg = messages.elementAt(i);
                msgCode = 0;
                // Array elements are never handled here; they stay in the queue and are skipped.
                if (!msg.getClass().isArray()) {
                    msgCode = handleCommand((String) msg);
                }

                if (msgCode != 0) {
                    // a message answered with -2 stays queued
                    if (messages.size() > i && msgCode != -2) {
                        messages.removeElementAt(i);
                    }

                    if (msgCode < 0) {
                        return msgCode;
                    }
                } else {
                    i++;
                }
            }
        }
    }

    /**
     * Order matters: actions run before drawActors, so an actor that an effect hid for this frame
     * is skipped, and effects and bars are drawn on top of the sprites.
     */
    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameContext.canvasWidth, GameContext.canvasHeight);
        int newActions = 0;
        // When it is the player's turn and there is no pet, the menu and any pending reopen are
        // cancelled on every frame.
        if (playerTurn && petCount <= 0) {
            menuCursor = -1;
            delayTicks = -1;
        } else if (delayTicks > 0 && !GameContext.autoBattle) {
            delayTicks--;
            if (delayTicks == 0) {
                menuCursor = 0;
                countdown = 25;
                bloodVisible = true;
                delayTicks = -1;
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(background, 0, 0, 20);
        newActions = actionQueue.size();
        g.setClip(0, 0, GameContext.canvasWidth, GameContext.canvasHeight);
        // Every actor is made visible again here; drawEffectFrame hides an actor for one frame
        // while its attack animation is drawn in its place.
        for (int i = 0; i < actors.size(); i++) {
            Actor a = (Actor) actors.elementAt(i);
            a.visible = true;
        }
        // Results are stored first and removed afterwards, from the back, so that removing an
        // action does not shift the index of the next one. A result of 1 or 2 counts as finished.
        byte[] wasFinished = new byte[newActions];
        for (int i = 0; i < newActions; i++) {
            ActionRecord rec = (ActionRecord) actionQueue.elementAt(i);
            wasFinished[i] = runAction(g, rec);
        }

        for (int i = newActions - 1; i >= 0; i--) {
            if (wasFinished[i] != 0) {
                actionQueue.removeElementAt(i);
            }
        }
        drawActors(g, actors);
        // Iterating backwards lets finished effects be removed without skipping the next one.
        for (int i = effectQueue.size() - 1; i >= 0; i--) {
            ArcMover em = (ArcMover) effectQueue.elementAt(i);
            if (em.animate(g, GameContext.tick)) {
                effectQueue.removeElementAt(i);
            }
        }

        for (int i = 0; i < actors.size(); i++) {
            Actor a = (Actor) actors.elementAt(i);
            int x = a.x - 8;
            int y = a.y;
            // damageTotal adds up the damage shown during a run of popups and is cleared once
            // damageTimer, set to 15 by each damage popup, has counted down.
            if (a.damageTimer > 0) {
                a.damageTimer--;
            } else {
                a.damageTotal = 0;
            }

            // The bar image is clipped three times: first the 22 by 7 frame, then the hp fill and
            // the mp fill, drawn with the image shifted 22 pixels left so that a different part of
            // it shows.
            if (bloodVisible) {
                if (bloodIcon == null) {
                    bloodIcon = GameContext.loadImage("blood");
                }
                g.setClip(x - 1, y, 22, 7);
                g.drawImage(bloodIcon, x - 1, y, 20);
                if (a.facing == 1) {
                    // The fill width is (hp + 4) / 5, which rounds up: 100 hp gives 20 pixels, 7
                    // gives 2, and 0 gives none. Facing 1 fills from the left; other facings fill
                    // from the right edge at x + 20.
                    g.setClip(x + 1, y + 1, (a.hp + 4) / 5, 2);
                } else {
                    g.setClip(x + (20 - (a.hp + 4) / 5), y + 1, (a.hp + 4) / 5, 2);
                }
                g.drawImage(bloodIcon, x - 22, y, 20);
                g.setColor(255);
                if (a.facing == 1) {
                    g.setClip(x + 1, y + 4, (a.mp + 4) / 5, 2);
                } else {
                    g.setClip(x + (20 - (a.mp + 4) / 5), y + 4, (a.mp + 4) / 5, 2);
                }
                g.drawImage(bloodIcon, x - 22, y, 20);
            }
        }
        if (menuCursor >= 0) {
            // The label is drawn twice, first in black one pixel lower and to the right, to give a
            // shadow.
            int i = petTurn ? MENU_LABELS[menuCursor].length - 1 : 0;
            g.setColor(0);
            g.drawString(MENU_LABELS[menuCursor][i], screenWidth >> 1, screenHeight / 4, 17);
            g.setColor(16777215);
            g.drawString(MENU_LABELS[menuCursor][i], (screenWidth >> 1) - 1, screenHeight / 4 - 1, 17);
        }

        for (int i = 0; i < actors.size(); i++) {
            Actor a = (Actor) actors.elementAt(i);
            int y = a.y - 16;

            // The bubble is centred on the actor unless it has been pinned. It is then clamped so
            // that its left edge stays between 5 and canvasWidth - width - 9; on a 240-wide canvas
            // a 100-wide bubble stops at 131.
            if (a.bubble != null && a.bubbleTicks > 0) {
                int bWidth = a.bubble[0].width;
                int bX = a.x - bWidth / 2 + 8;
                int bY = y;
                // a bubble may be pinned to a fixed position
                if (a.bubbleX > -1) {
                    bX = a.bubbleX;
                    bY = a.bubbleY;
                }

                if (bX < 5) {
                    bX = 5;
                }
                if (bX > GameContext.canvasWidth - bWidth - 9) {
                    bX = GameContext.canvasWidth - bWidth - 9;
                }
                a.bubbleTicks--;
                g.setClip(0, 0, GameContext.canvasWidth, GameContext.canvasHeight);
                // A single line uses the height of the first line; two lines use a fixed two font
                // rows with padding.
                int bHeight = (a.bubble[1] == null ? a.bubble[0].height : (GameContext.fontHeight + 4) * 2);
                g.setColor(16777215);
                g.fillRoundRect(bX - 4, bY - a.height - bHeight - 4, bWidth + 8, bHeight + 4, 8, 8);
                g.setColor(0);
                g.drawRoundRect(bX - 4, bY - a.height - bHeight - 4, bWidth + 8, bHeight + 4, 8, 8);
                int yOffset = 0;
                // Draws at most two lines, stopping at the first null line.
                for (int n = 0; n < 2 && a.bubble[n] != null; n++) {
                    a.bubble[n].draw(g, 16777215, bX, bY - a.height - bHeight + yOffset, false);
                    yOffset += a.bubble[n].height;
                }

                // The tail icon follows the actor's centre but stays at least 20 pixels inside
                // both edges of the bubble.
                int saX = a.x + 8;
                if (saX < bX + 20) {
                    saX = bX + 20;
                } else if (saX > bX + bWidth - 20) {
                    saX = bX + bWidth - 20;
                }
                if (saIcon == null) {
                    saIcon = GameContext.loadImage("sa");
                }
                g.drawImage(saIcon, saX, bY - a.height, 17);
            } else {
                // Once the bubble has expired it is dropped, and any actor effect is drawn in its
                // place.
                a.bubble = null;
                if (a.effectState >= 0) {
                    a.drawEffect(g, a.x, y - a.height);
                }
            }
        }

        if (GameContext.autoBattle) {
            g.setClip(0, 0, GameContext.canvasWidth, GameContext.canvasHeight);
            if (autoIcon == null) {
                autoIcon = GameContext.loadImage("auto");
            }
            g.drawImage(autoIcon, GameContext.canvasWidth / 2 - 52, GameContext.fontHeight, 20);
            // Returning here means that in auto mode the countdown, the menu and the round number
            // are not drawn.
            return;
        } else {
            if (countdown >= 0) {
                // The icon frame cycles through 36 to 39 with the tick. From 25 the number takes
                // about 260 ticks to run out, and then any target picking is cancelled.
                GameContext.painter.drawIcon(g, screenWidth / 2 - 17, screenHeight - 16, 36 + GameContext.tick % 4);
                GameContext.painter.drawNumber(g, screenWidth / 2, screenHeight - 13,
                        String.valueOf(countdown), 0, -1);
                if (GameContext.tick % 10 == 0) {
                    countdown--;
                }

                if (countdown < 0) {
                    clearTargets();
                }
            }
            if (menuCursor >= 0 && menuCursor <= 4) {
                drawMenuCursor(g, screenWidth / 2 - 80, GameContext.canvasHeight * 3 / 4, menuCursor);
                GameContext.painter.drawSoftKeys(g, "\u786e\u5b9a", null, false);

                if (petCount > 0 && (playerTurn || petTurn)) {
                    GameContext.drawText(g, 0, 0, "\u9009\u62e9\u5ba0\u7269\u7684\u52a8\u4f5c", 16777215, 20);
                }
            }

            if (targetMode >= 0) {
                GameContext.painter.drawSoftKeys(g, "\u786e\u5b9a", "\u8fd4\u56de", false);
            }
            // Target modes 2 and 11 also show a prompt at the top-left of the screen.
            if (targetMode == 2 || targetMode == 11) {
                GameContext.drawText(g, 0, 0, "\u8bf7\u9009\u62e9\u76ee\u6807", 16777215, 20);
            }
        }

        // The round text is built twice, once to measure its width for centring and once to draw
        // it.
        GameContext.drawText(g, (GameContext.canvasWidth -
                        GameContext.font.stringWidth(new StringBuffer().append
                                ("\u7b2c").append(roundNo).
                                append("\u56de\u5408").toString())) / 2, 0,
                new StringBuffer().append("\u7b2c").append(roundNo).
                        append("\u56de\u5408").toString(), 16777215, 20);
    }

    /**
     * Draws the 160 by 32 menu strip of five 32-pixel cells, then the parts of fmenuIcon picked by
     * clipping: a highlight around the cell under the cursor and the slice of the image at x =
     * cursor * 25, 25 pixels wide, as that cell's label.
     */
    private void drawMenuCursor(Graphics g, int sx, int sy, int cursor) {
        g.setClip(sx, sy, 160, 32);
        g.drawImage(GameContext.cachedImage("tou7"), sx, sy, 20);
        if (fmenuIcon == null) {
            fmenuIcon = GameContext.loadImage("fmenu");
        }
        g.drawImage(fmenuIcon, sx - 40, sy - 16, 20);
        g.setClip(0, 0, 240, 320);
        g.setClip(sx + cursor * 32 - 3, sy - 3, 40, 40);
        g.drawImage(fmenuIcon, sx + cursor * 32 - 3, sy - 16, 0);
        g.setClip(sx + cursor * 32 + 4, sy - 16, 25, 13);
        g.drawImage(fmenuIcon, (sx + cursor * 32 + 4) - cursor * 25, sy - 16, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Returns 1 when the message is used up, 0 when it is not recognised or, for emotion and
     * effect, when the actor does not exist, and -2 when the screen is being left. Because of
     * this, processMessages keeps unmatched emotion and effect messages queued.
     */
    private byte handleCommand(String cmd) {
        // A new action from the server stops all input: the menu, the bars and the countdown are
        // hidden, and the record is parsed with the current tick as its base.
        if (cmd.startsWith("<r>act")) {
            bloodVisible = false;
            GameContext.waitTimer = -1;
            menuCursor = -1;
            countdown = -1;
            ActionRecord a = new ActionRecord();
            a.parse(cmd, GameContext.tick);
            actionQueue.addElement(a);
            if (targetMode != -1) {
                clearTargets();
            }
            petTurn = false;
        } else if (cmd.equals("<r>fight")) {
            countdown = 25;
            if (!GameContext.autoBattle) {
                menuCursor = 0;
                bloodVisible = true;
            }
        } else if (cmd.startsWith("<r>fmenu")) {
            if (!GameContext.autoBattle) {
                menuCursor = 0;
                bloodVisible = true;
                petTurn = false;
            }
            GameContext.commandHistory.removeAllElements();
        } else if (cmd.startsWith("<r>petfmenu")) {
            if (!GameContext.autoBattle) {
                menuCursor = 0;
                bloodVisible = true;
                petTurn = true;
            }
            GameContext.commandHistory.removeAllElements();
        } else if (cmd.startsWith("<r>cnt")) {
            GameContext.waiting = false;
            GameContext.waitTimer = -1;
            GameContext.painter.transition.active = false;
        } else if (cmd.startsWith("<r>select")) {
            // The mode is read from the text between "<r>select" and the first comma; for example,
            // "<r>select2,attack" gives mode 2 with the prefix "attack ".
            targetMode = Byte.parseByte(cmd.substring(9, cmd.indexOf(",")));
            // Mode 8 needs no choice: the command is sent at once with the id of the first actor,
            // and the menu moves on.
            if (targetMode == 8) {
                actionPrefix = new StringBuffer().append(cmd
                        .substring(11)).append(" ").toString();
                bloodVisible = true;
                selectedActor = 0;
                Actor target = (Actor) actors.elementAt(selectedActor);
                GameContext.sendCommand(new StringBuffer().append(actionPrefix).append(target.id).
                        toString());
                clearTargets();
                bloodVisible = false;
                GameContext.commandHistory.removeAllElements();
                resetMenu();
            } else {
                int pos = cmd.indexOf(",");
                if (pos == -1) {
                    actionPrefix = new StringBuffer().append(cmd
                            .substring(11)).append(" ").toString();
                } else
                    actionPrefix = new StringBuffer().append(cmd.
                            substring(pos + 1)).append(" ").toString();
                bloodVisible = true;
                selectedActor = 0;
                // If no actor matches the mode, the menu reopens at row 0 and a notice is queued.
                Actor target = findTarget(targetMode, true);
                if (target == null) {
                    menuCursor = 0;
                    actionPrefix = null;
                    GameContext.messageQueue.addElement("<pmg>\u6ca1\u6709\u5408\u9002\u7684\u5bf9\u8c61");
                }
            }
        } else if (cmd.startsWith("<r>step")) {
            // The id starts after "<r>step" and one separator. A living actor steps 16 pixels
            // toward its facing: facing 1 gives homeX + 16 and facing 0 gives homeX - 16.
            int actorId = Integer.parseInt(cmd.substring(8));
            Actor a = findActorById(actorId);
            if (a != null && !a.dead) {
                a.x = a.homeX + 16 * (a.facing * 2 - 1);
            }
        } else if (cmd.startsWith("<r>lm")) {
            // The fields are the actor id, hp and mp, separated by commas; an unknown id is
            // ignored, but its message is still used up.
            Tokenizer.begin(cmd, 6, ",");
            int actorId = Integer.parseInt(Tokenizer.next());
            Actor a = findActorById(actorId);
            if (a != null) {
                a.hp = Integer.parseInt(Tokenizer.next());
                a.mp = Integer.parseInt(Tokenizer.next());
            }
        } else if (cmd.startsWith("<r>auto")) {
            // The character after "<r>auto " decides the mode; turning auto on also ends any menu
            // or target picking.
            if (cmd.charAt(8) == '1') {
                GameContext.autoBattle = true;
                GameContext.hud.showMessage("<msg>\u5f00\u59cb\u81ea\u52a8\u6218\u6597");
                menuCursor = -1;
                targetMode = -1;
                clearTargets();
            } else {
                GameContext.autoBattle = false;
                GameContext.hud.showMessage("<msg>\u81ea\u52a8\u6218\u6597\u5df2\u7ecf\u5173\u95ed");
            }
        } else if (cmd.startsWith("<r>walk") ||
                cmd.startsWith("<r>follow")) {
            // Leaving the battle: the next state and a random transition style from 2 to 4 are
            // set, and -2 keeps this message queued while processMessages stops.
            GameContext.nextState = new ResetState();
            ResetState.cache = null;
            GameContext.painter.transition.start
                    (Math.abs(GameContext.random.nextInt() % 3) + 2, false);
            System.gc();
            return -2;
        } else if (cmd.startsWith("<r>person")) {
            Actor a = parsePerson(cmd);
            if (a != null) {
                actors.addElement(a);
            }
        } else if (cmd.startsWith("<r>skill")) {
            // "<r>skill" is 8 characters and is followed by a separator, so any shorter message
            // means no skill. "<r>item" and "<r>pets" follow the same pattern.
            if (cmd.length() < 10)
                skillName = null;
            else {
                skillName = cmd.substring(9);
            }
        } else if (cmd.startsWith("<r>item")) {
            if (cmd.length() < 9)
                itemName = null;
            else {
                itemName = cmd.substring(8);
            }
        } else if (cmd.startsWith("<r>ownpet")) {
            // A single digit; subtracting 48 turns '0' to '9' into 0 to 9.
            petCount = cmd.charAt(9) - 48;
        } else if (cmd.startsWith("<r>user")) {
            playerTurn = cmd.charAt(7) == '0';
        } else if (cmd.startsWith("<r>peti")) {
            if (cmd.length() >= 8)
                cmd.substring(7);
        } else if (cmd.startsWith("<r>pets")) {
            if (cmd.length() < 8)
                petSkillName = null;
            else {
                petSkillName = cmd.substring(7);
            }
        } else if (cmd.startsWith("<r>endfight")) {
            battleEnded = true;
        } else if (cmd.startsWith("<r>quake")) {
            Tokenizer.begin(cmd, 9, ",");
            // The quake duration comes first and the quake amount second.
            GameContext.quakeTicks = Integer.parseInt(Tokenizer.next());
            GameContext.quakeAmount = Integer.parseInt(Tokenizer.next());
        } else if (cmd.startsWith("<r>dXYZ")) {
            Tokenizer.begin(cmd, 8, ",");
            // The message is used up even when the actor is missing. The new home is the screen
            // point of the given grid cell.
            int actorId = Integer.parseInt(Tokenizer.next());
            Actor a = findActorById(actorId);
            int mapX = Integer.parseInt(Tokenizer.next());
            int mapY = Integer.parseInt(Tokenizer.next());
            if (a == null) {
                return 1;
            }
            a.homeX = toScreenPos(mapX, mapY)[0];
            a.homeY = toScreenPos(mapX, mapY)[1];

            // An idle animation value that does not parse falls back to 6 for side 0 and 4 for
            // side 1.
            try {
                a.idleAnim = Integer.parseInt(Tokenizer.next());
            } catch (NumberFormatException e) {
                a.idleAnim = a.side == 0 ? 6 : 4;
            }
        } else if (cmd.startsWith("<r>emotion")) {
            Tokenizer.begin(cmd, 11, ",");
            int actorId = Integer.parseInt(Tokenizer.next());
            Actor a = findActorById(actorId);
            if (a == null) {
                return 0;
            }
            // The fields are the actor id, the number of ticks to show the bubble and its text; a
            // final "n" pins the bubble at the actor's current position.
            a.bubbleTicks = Integer.parseInt(Tokenizer.next());
            a.setBubbleText(Tokenizer.next());
            if ("n".equals(Tokenizer.next())) {
                a.bubbleX = a.x - a.bubble[0].width / 2 + 8;
                a.bubbleY = a.y - 16;
            }
        } else if (cmd.startsWith("<r>effect")) {
            Tokenizer.begin(cmd, 10, ",");
            String actor = Tokenizer.next();
            Actor a = findActorById(Integer.parseInt(actor));
            if (a == null) {
                return 0;
            }
            // Marks an effect of the given type, which paint draws over the actor once it has no
            // bubble.
            a.effectState = 2;
            a.effectType = Integer.parseInt(Tokenizer.next());
        } else if (cmd.startsWith("<r>shut")) {
            // Only an exact "1" after "<r>shut" sets stopped; anything else clears it.
            String s = cmd.substring(7);
            if (s.equals("1"))
                stopped = true;
            else
                stopped = false;
        } else {
            return 0;
        }

        return 1;
    }

    /**
     * Decides what follows a sent command. After the player's choice, a pet gets the menu when
     * playerTurn or petCount allows it; after the pet's choice, petTurn is cleared. With no pet,
     * the menu is hidden.
     */
    private void resetMenu() {
        if (playerTurn) {
            actionPrefix = null;
            menuCursor = 0;
            petTurn = true;
        } else if (petTurn) {
            petTurn = false;
        } else if (petCount > 0) {
            actionPrefix = null;
            menuCursor = 0;
            petTurn = true;
        } else if (petCount <= 0) {
            menuCursor = -1;
            petTurn = false;
        }
    }

    /**
     * Reads the fields after the first 15 characters: name, part count, that many part ids, then
     * id, hp, mp, dead flag, x and y. With two parts this needs at least 10 fields, and the id is
     * at index 4. Returns null when the count is below 1 or too large for the fields present.
     */
    private static Actor parsePerson(String cmd) {
        Actor a = new Actor();
        a.visible = true;
        String[] tokens = Tokenizer.split(cmd.substring(15), ",");
        String name = tokens[0];
        int wornCount = Integer.parseInt(tokens[1]);
        if (wornCount < 1 || wornCount > tokens.length - 8) {
            return null;
        }
        a.parts = new int[wornCount];
        for (int i = 0; i < wornCount; i++) {
            // An empty part field leaves that part at 0.
            if (tokens[i + 2] != null &&
                    tokens[i + 2].length() > 0) {
                a.parts[i] = Integer.parseInt(tokens[i + 2]);
            }
        }

        // The first part gives the sprite id. Above 28, or from 13 to 20, the part list is dropped
        // but the sprite id is still kept.
        int wingId = a.parts[0];
        if (wingId > 28) {
            a.parts = null;
        } else if (wingId < 21 && wingId > 12) {
            a.parts = null;
        }

        a.spriteId = (short) wingId;
        if (Actor.spriteFor(a.spriteId) != null) {
            a.height = Actor.spriteFor(a.spriteId).height;
        }
        a.width = 32;
        a.id = (short) Integer.parseInt(tokens[2 + wornCount]);
        a.hp = Integer.parseInt(tokens[3 + wornCount]);
        a.mp = Integer.parseInt(tokens[4 + wornCount]);
        a.dead = "1".equals(tokens[5 + wornCount]);
        String mapXS = tokens[6 + wornCount];
        String mapYS = tokens[7 + wornCount];
        // x is parsed whenever it is non-empty and not "0", but only the y test below decides
        // whether the actor is placed.
        boolean hasPos = false;
        hasPos = mapXS != null &&
                !"".equals(mapXS) &&
                !"0".equals(mapXS);
        if (hasPos) {
            a.homeX = Integer.parseInt(mapXS);
        }

        // only the y value decides whether a position was sent
        hasPos = mapYS != null &&
                !"".equals(mapYS) &&
                !"0".equals(mapYS);
        if (hasPos) {
            a.homeY = Integer.parseInt(mapYS);
        }
        a.setName(name);
        if (a.name.startsWith(":")) {
            a.name = a.name.substring(1);
        }

        // The facing digit is the character at index 12 and the side flag the character at index
        // 10 of the raw message.
        a.facing = (byte) (cmd.charAt(12) - 48);
        if (hasPos) {
            if (cmd.charAt(10) == '0') {
                a.side = 0;
            } else {
                a.side = 1;
            }

            // Facing 0 uses animation 1 and any other facing uses 3; the same value becomes the
            // idle animation.
            if (a.facing == 0) {
                a.anim = 1;
            } else {
                a.anim = 3;
            }

            a.idleAnim = a.anim;
            Sprite anim = Actor.spriteFor(a.spriteId);
            if (anim != null) {
                a.height = anim.height;
            } else {
                a.height = 40;
            }
            // homeX and homeY arrive as grid cells and are replaced by screen coordinates. Cell
            // (3, 5) maps to (45, 70); with a 40-pixel sprite the actor stands at x = 45 + 16 - 8
            // = 53 and y = 70 + 20 = 90.
            a.x = toScreenPos(a.homeX, a.homeY)[0] +
                    a.width / 2 - 8;
            a.y = toScreenPos(a.homeX, a.homeY)[1] +
                    (a.height + 1) / 2;
            a.homeX = a.x;
            a.homeY = a.y;
        }
        return a;
    }

    /**
     * Draws names, sprites and selection markers; a visible actor that has no sprite gets only its
     * name drawn.
     */
    private static void drawActors(Graphics g, Vector allActors) {
        for (int i = 0; i < allActors.size(); i++) {
            Actor a = (Actor) allActors.elementAt(i);
            int x = a.x;
            int y = a.y;
            if (a.visible) {
                if (!GameContext.hideNames) {
                    g.setClip(0, 0, GameContext.canvasWidth, GameContext.canvasHeight);
                    g.setColor(0);
                    // The name sits above the sprite's head, with a black shadow one pixel down
                    // and to the right.
                    g.drawString(a.name, x + 1, a.y - a.height - GameContext.fontHeight, 17);
                    g.setColor(16777215);
                    g.drawString(a.name, x, a.y - a.height - GameContext.fontHeight - 1, 17);
                }

                Sprite anim = null;
                if (a.spriteId != -1) {
                    anim = Actor.spriteFor(a.spriteId);
                }

                // Without a sprite, only the name is drawn and the selection marker is skipped as
                // well.
                if (anim == null)
                    continue;
                // Dead actors are forced to animation 14 when their id is below 20 and to 13
                // otherwise.
                if (a.dead) {
                    if (a.id < 20) {
                        a.anim = 14;
                    } else {
                        a.anim = 13;
                    }
                }
                // The height is refreshed from the sprite every frame, so that name, bubble and
                // bar placement follow the sprite.
                a.height = anim.height;
                anim.draw(g, a.parts, x, y, a.anim, GameContext.tick);

                // The marker is placed 20 pixels to the side the actor faces and half the actor's
                // height up. Side 0 adds 10 more pixels, and the icon, 40 or 41, is chosen by
                // facing.
                if (a.facing == 1) {
                    x += 20;
                } else {
                    x -= 20;
                }
                y -= a.height / 2;
                if (a.selected) {
                    y -= 2;
                    if (a.side == 0) {
                        if (a.facing == 1) {
                            GameContext.painter.drawIcon(g, x + 10, y, 40);
                        } else {
                            GameContext.painter.drawIcon(g, x + 10, y, 41);
                        }
                    } else if (a.facing == 0) {
                        GameContext.painter.drawIcon(g, x, y, 41);
                    } else {
                        GameContext.painter.drawIcon(g, x, y, 40);
                    }
                }

                // A selected actor's name is drawn again in its own name colour over a black
                // shadow.
                if (a.selected) {
                    x = a.x;
                    y = a.y - a.height - GameContext.fontHeight - 10;
                    GameContext.drawText(g, x + 1, y + 10, a.name, 0, 17);
                    GameContext.drawText(g, x, y + 9, a.name, a.nameColor, 17);
                }
            }
        }

    }

    /**
     * Clears every selection, then searches around the current index, wrapping at the ends, so the
     * current actor is taken again only when nothing else matches. When no actor matches, it
     * returns null with nothing selected and selectedActor unchanged. Mode 8 returns at once,
     * without clearing.
     */
    private Actor findTarget(int mode, boolean forward) {
        Actor target = null;
        if (mode == 8) {
            return null;
        }
        int actorNum = actors.size();
        for (int i = 0; i < actorNum; i++) {
            Actor a = (Actor) actors.elementAt(i);
            a.selected = false;
        }

        if (forward) {
            // Forward search: from selectedActor + 1 to the end, then from 0 up to and including
            // selectedActor.
            for (int i = selectedActor + 1; i < actorNum; i++) {
                target = (Actor) actors.elementAt(i);
                if (matchesTarget(mode, target)) {
                    selectedActor = (byte) i;
                    target.selected = true;
                    return target;
                }
            }

            for (int i = 0; i <= selectedActor; i++) {
                target = (Actor) actors.elementAt(i);
                if (matchesTarget(mode, target)) {
                    selectedActor = (byte) i;
                    target.selected = true;
                    return target;
                }
            }
        } else {
            // Backward search: from selectedActor - 1 down to 0, then from the end down to and
            // including selectedActor.
            for (int i = selectedActor - 1; i >= 0; i--) {
                target = (Actor) actors.elementAt(i);
                if (matchesTarget(mode, target)) {
                    selectedActor = (byte) i;
                    target.selected = true;
                    return target;
                }
            }

            for (int i = actorNum - 1; i >= selectedActor; i--) {
                target = (Actor) actors.elementAt(i);
                if (matchesTarget(mode, target)) {
                    selectedActor = (byte) i;
                    target.selected = true;
                    return target;
                }
            }
        }
        return null;
    }

    /**
     * Modes 1 and 3 both accept living side-0 actors, and modes 2 and 4 both accept living side-1
     * actors. Mode 12 accepts every actor, and any mode not listed accepts none.
     */
    private boolean matchesTarget(int mode, Actor target) {
        switch (mode) {
            case 5:
                if (!target.dead) {
                    return true;
                }
                break;
            case 0:
                if (target.id == playerId + 3) {
                    return true;
                }
                break;
            case 1:
                if (target.side == 0 && !target.dead) {
                    return true;
                }
                break;
            case 2:
                if (target.side == 1 && !target.dead) {
                    return true;
                }
                break;
            case 3:
                if (target.side == 0 && !target.dead) {
                    return true;
                }
                break;
            case 4:
                if (target.side == 1 && !target.dead) {
                    return true;
                }
                break;
            case 6:
                if (target.id == playerId) {
                    return true;
                }
                break;
            case 7:
                if (target.side == 0 && target.dead) {
                    return true;
                }
                break;
            case 9:
                if (target.side == 1 && target.dead) {
                    return true;
                }
                break;
            case 10:
                if (target.side == 0) {
                    return true;
                }
                break;
            case 12:
                return true;
            case 11:
                if (target.side == 1) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Plays one frame of a queued action. It returns 0 before the start tick or while the action
     * is still running, 1 when it has finished and 2 at the end of a round; paint removes the
     * action for any nonzero result.
     */
    private byte runAction(Graphics g, ActionRecord a) {
        if (GameContext.tick >= a.startTick) {
            int time = GameContext.tick - a.startTick;
            // Action on the actor itself. For the first two ticks it steps back 8 pixels, away
            // from its facing; from tick 4 it stands 16 pixels from home toward its facing. Popups
            // and bubbles appear only once, because each helper clears its field.
            if (a.type == '0') {
                Actor source = findActorById(a.actorId);
                if (time < 2) {
                    if (source.facing == 1) {
                        source.x -= 8;
                    } else {
                        source.x += 8;
                    }
                }
                if (a.damage != null) {
                    addDamagePopup(source, a);
                }
                if (a.heal != null) {
                    addHealPopup(source, a);
                }
                if (a.text != null) {
                    addSpeechBubble(source, a);
                }

                if (time >= 4) {
                    source.x = source.homeX + (source.facing * 2 - 1) * 16;
                    source.y = source.homeY;
                }
                // With an actor animation, the action ends when drawEffectFrame reports the end;
                // without one, it ends at tick 2.
                if (a.actorAnim != -1) {
                    if (drawEffectFrame(g, a, source.x, source.y,
                            source.x, source.y,
                            a.startTick, GameContext.tick) > 0) {
                        return 1;
                    }
                } else {
                    if (time >= 2) {
                        return 1;
                    }
                }
            } else if (a.type == '1') {
                Actor source = findActorById(a.actorId);
                Actor target = findActorById(a.targetId);

                // Melee approach: each tick covers a quarter of the remaining gap, so a gap of 80
                // pixels shrinks by 20, then 15, then 11. At tick 4 the actor snaps to 4 pixels
                // short of the target.
                if (time < 4) {
                    source.x += (target.x - source.x) / 4;
                    source.y += (target.y - source.y) / 4;
                } else {
                    if (source.side == 0) {
                        source.x = target.x - 4;
                    } else {
                        source.x = target.x + 4;
                    }
                    source.y = target.y;
                }
                if (a.text != null) {
                    addCenteredBubble(source, a);
                }
                // After tick 4 the actor goes back to 16 pixels from home, + for side 0 and - for
                // side 1, and the action ends.
                if (time > 4) {
                    source.x = source.homeX + (source.side * -2 + 1) * 16;
                    source.y = source.homeY;
                    return 1;
                }
            } else if (a.type == '2') {
                Actor source = findActorById(a.actorId);
                if (a.text != null) {
                    addSpeechBubble(source, a);
                }
                // Damage appears only after tick 2, while a heal appears at once.
                if (time > 2 && a.damage != null) {
                    addDamagePopup(source, a);
                }
                if (a.heal != null) {
                    addHealPopup(source, a);
                }
                if (drawEffectFrame(g, a, source.x, source.y,
                        source.x, source.y,
                        a.startTick, GameContext.tick) > 0) {
                    return 1;
                }
            } else if (a.type == '3') {
                Actor source = findActorById(a.actorId);
                Actor target = null;
                int sx = source.x;
                int sy = source.y;
                int ex = 0;
                int ey = 0;
                // -1 and 0 aim at the own or the opposite screen side
                if (a.targetId == -1) {
                    if (source.side == 0) {
                        ex = 32;
                    } else {
                        ex = screenWidth - 32;
                    }
                    // Edge shots travel across the middle of the screen, so the start height is
                    // replaced as well.
                    ey = sy = screenHeight / 2;
                } else if (a.targetId == 0) {
                    if (source.side == 0) {
                        ex = screenWidth - 32;
                    } else {
                        ex = 32;
                    }
                    ey = sy = screenHeight / 2;
                } else {
                    target = findActorById(a.targetId);
                    ex = target.x;
                    ey = target.y;
                }
                if (a.text != null) {
                    addCenteredBubble(source, a);
                }
                if (drawEffectFrame(g, a, sx, sy, ex, ey, a.startTick, GameContext.tick) > 0) {
                    return 1;
                }
            } else if (a.type == '4') {
                Actor sprite = findActorById(a.actorId);
                sprite.dead = true;
                return 1;
            } else if (a.type == '5') {
                Actor sprite = findActorById(a.actorId);
                sprite.dead = false;
                if (sprite.facing == 0) {
                    sprite.anim = 1;
                } else {
                    sprite.anim = 3;
                }
                return 1;
            } else if (a.type == '6') {
                Actor source = findActorById(a.actorId);
                if (source != null) {
                    // side * 2 - 1 puts side 0 at homeX - 16 and side 1 at homeX + 16, unlike the
                    // facing-based offset used by "<r>step".
                    source.x = source.homeX + 16 * (source.side * 2 - 1);
                }
                return 1;
            } else if (a.type == '7') {
                addBanner(a);
                a.text = null;
                return 1;
            } else if (a.type == '8') {
                // The text is queued as a message, so handleCommand or the HUD handles it on a
                // later pass.
                GameContext.messageQueue.addElement(a.text);
                a.text = null;
                return 1;
            } else if (a.type == '9') {
                // At the end of a round every actor goes back home, the menu is scheduled to
                // reopen after 6 frames unless the battle has ended, and the server is told.
                roundNo++;
                int actorNum = actors.size();
                for (int i = 0; i < actorNum; i++) {
                    Actor sprite = (Actor) actors.elementAt(i);
                    sprite.x = sprite.homeX;
                    sprite.y = sprite.homeY;
                }
                if (!battleEnded) {
                    delayTicks = 6;
                    bloodVisible = true;
                }
                GameContext.sendCommand("eft ");
                return 2;
            } else if (a.type == 'a') {
                // Tiles the effect over the canvas; loX centres by the column count and loY by
                // the row count.
                int wd = GameContext.canvasWidth / a.tileSize;
                int hg = GameContext.canvasHeight / a.tileSize;
                int loX = (GameContext.canvasWidth - wd * a.tileSize) / 2;
                int loY = (GameContext.canvasHeight - hg * a.tileSize) / 2;
                int p = 0;
                for (int x = 0; x < wd; x++) {
                    for (int y = 0; y < hg; y++) {
                        p |= drawEffectFrame(g, a,
                                loX + x * a.tileSize,
                                loY + y * a.tileSize + a.tileSize,
                                loX + x * a.tileSize,
                                loY + y * a.tileSize + a.tileSize,
                                a.startTick, GameContext.tick);
                    }
                }
                if (p > 0) {
                    return 1;
                }
            } else if (a.type == 'b') {
                // The grid position is turned into screen coordinates only on the frame whose tick
                // equals startTick; later frames reuse the converted values.
                if (GameContext.tick == a.startTick) {
                    int[] res = toScreenPos(a.posX, a.posY);
                    a.posX = res[0];
                    a.posY = res[1];
                }
                if (drawEffectFrame(g, a, a.posX, a.posY, a.posX, a.posY, a.startTick, GameContext.tick) > 0) {
                    return 1;
                }
            } else if (a.type == 'c') {
                return 1;
            } else if (a.type == 's') {
                // Shows the text centred on the screen point of the grid position and finishes at
                // once.
                int[] pos = toScreenPos(a.posX, a.posY);
                addFloatingText(a, pos[0], pos[1]);
                return 1;
            } else if (a.type == 'z') {
                findActorById(a.actorId);
                int pos = a.text.indexOf("\u001e");
                if (pos > 0) {
                    a.text.substring(0, pos);
                    Integer.parseInt(a.text.substring(pos + 1), 16);
                }
                return 1;
            } else if (a.type == 'x') {
                Actor a2 = findActorById(a.actorId);
                int[] pos = toScreenPos(a.posX, a.posY);
                Sprite anim = Actor.spriteFor(a2.spriteId);
                if (anim != null) {
                    a2.height = anim.height;
                } else {
                    a2.width = a2.height = 0;
                }
                // The target point is shifted the same way parsePerson places actors, so the actor
                // ends up standing on the cell.
                pos[0] += a2.width / 2 - 8;
                pos[1] += (a2.height + 1) / 2;

                // The step is fixed on the first tick: moving x from 50 to 110 over 6 ticks gives
                // 10 per tick. The remainder left by integer division is covered by the snap at
                // the end.
                if (a.startTick == GameContext.tick) {
                    a2.stepX = (pos[0] - a2.x) / a.duration;
                    a2.stepY = (pos[1] - a2.y) / a.duration;
                }

                // A lowercase direction letter picks a walking animation: 'l' gives 2, and 'u',
                // 'd' or 'r' give 4. Anything else is parsed as the animation number itself.
                if (a.direction.charAt(0) >= 'a' && a.direction.charAt(0) <= 'z') {
                    if (anim != null)
                        switch (a.direction.charAt(0)) {
                            case 'u':
                                a2.anim = 4;
                                break;
                            case 'd':
                                a2.anim = 4;
                                break;
                            case 'l':
                                a2.anim = 2;
                                break;
                            case 'r':
                                a2.anim = 4;
                                break;
                            default:
                                break;
                        }
                } else {
                    a2.anim = (byte) Integer.parseInt(a.direction);
                }

                // At the end the actor snaps to the target and leaves its walking animation: 6
                // becomes 1, 5 becomes 3, and any other value drops by one, so 4 becomes 3 and 2
                // becomes 1.
                if (GameContext.tick >= a.startTick + a.duration) {
                    a2.x = pos[0];
                    a2.y = pos[1];
                    if (a2.anim == 6)
                        a2.anim = 1;
                    else if (a2.anim == 5) {
                        a2.anim = 3;
                    } else {
                        a2.anim = (byte) (a2.anim - 1);
                    }
                    return 1;
                }
                // A dead actor does not move while the action runs, but it still snaps to the
                // target at the end.
                if (!a2.dead) {
                    a2.x += a2.stepX;
                    a2.y += a2.stepY;
                }
            } else if (a.type == 'r') {
                Vector selected = new Vector();
                selected.removeAllElements();
                // A non-negative actor id moves that one actor home; otherwise every actor is
                // moved home.
                if (a.actorId > -1) {
                    selected.addElement(findActorById(a.actorId));
                } else selected = actors;

                for (int i = 0; i < selected.size(); i++) {
                    Actor a2 = (Actor) selected.elementAt(i);

                    if (a.startTick == GameContext.tick) {
                        a2.stepX = (a2.homeX - a2.x) / a.duration;
                        a2.stepY = (a2.homeY - a2.y) / a.duration;

                        if (Actor.spriteFor(a2.spriteId) != null) {
                            if (a2.side == 0)
                                a2.anim = 1;
                            else {
                                a2.anim = 3;
                            }
                        }
                    }
                    // An actor that has arrived snaps home and takes its idle animation again; the
                    // action ends once the duration has passed.
                    if (GameContext.tick >= a.startTick + a.duration) {
                        a2.x = a2.homeX;
                        a2.y = a2.homeY;
                        a2.anim = (byte) a2.idleAnim;
                        continue;
                    }
                    a2.x += a2.stepX;
                    a2.y += a2.stepY;
                }
                if (GameContext.tick >= a.startTick + a.duration) {
                    return 1;
                }
            } else {
                if (a.type == 'y') {
                    Actor source = findActorById(a.actorId);
                    if (a.damage != null) {
                        addDamagePopup(source, a);
                    }
                    if (a.heal != null) {
                        addHealPopup(source, a);
                    }
                } else {
                    if (a.type == 'q') {
                        // Starts a quake at once, using posX as its amount.
                        GameContext.quakeTicks = 0;
                        GameContext.quakeAmount = a.posX;
                        return 1;
                    }

                    // Re-queues the text as an "<r>emotion" or "<r>effect" message, so
                    // handleCommand applies it on a later pass.
                    if (a.type == 'e') {
                        GameContext.messageQueue.addElement(new StringBuffer().append
                                ("<r>emotion ").append(a.text).toString());
                        return 1;
                    }

                    if (a.type == 'h') {
                        GameContext.messageQueue.addElement(new StringBuffer().append
                                ("<r>effect ").append(a.text).toString());
                        return 1;
                    }
                }
            }
        }
        return 0;
    }

    // returns 1 when the animation is over, -1 before it starts
    private static byte drawEffectFrame(Graphics g, ActionRecord a, int sx, int sy, int ex, int ey,
                                        int timeBase, int currentTime) {
        // Plays one frame of an attack or effect animation. It moves from the start point toward
        // the end point and returns 0 while frames remain.
        int time = currentTime - timeBase;
        if (time < 0) {
            return -1;
        }
        // The length defaults to 4 frames. When the actor's animation has frames, the longer of
        // the two animations is used instead; a spell on its own keeps 4.
        int attackFrames = 4;
        int acount = 0;
        int bcount = 0;

        int dx = 0;
        int dy = 0;
        Sprite attacker = null;
        Sprite spell = null;
        Actor source = null;
        if (a.actorAnim != -1) {
            source = findActorById(a.actorId);
            attacker = Actor.spriteFor(source.spriteId);
            if (attacker != null) {
                acount = attacker.animations[a.actorAnim].length;
            }
        }

        if (a.effectSprite != -1) {
            spell = Actor.spriteFor(a.effectSprite);
            if (spell != null) {
                bcount = spell.animations[a.effectAnim].length;
            }
        }
        if (acount > 0) {
            attackFrames = acount > bcount ? acount : bcount;
        }
        // Ticks 0 to attackFrames are all drawn, so a 4-frame animation spans five ticks before it
        // returns 1.
        if (time > attackFrames) {
            return 1;
        }
        // The position is the start plus 1/(frames - time) of the full distance. Over 80 pixels
        // and 4 frames it is 20, 26, 40, 80 and then the end point.
        if (time != attackFrames) {
            dx = (ex - sx) / (attackFrames - time) + sx;
            dy = (ey - sy) / (attackFrames - time) + sy;
        } else {
            dx = ex;
            dy = ey;
        }

        // The actor is drawn only while it has frames left, and it is hidden so that drawActors
        // does not draw it a second time this frame.
        if (attacker != null) {
            if (acount > time) {
                attacker.draw(g, source.parts, dx, dy, a.actorAnim, time);
                source.visible = false;
            }
        }
        if (spell != null && bcount > time) {
            spell.draw(g, null, dx, dy, a.effectAnim, time);
        }
        return 0;
    }

    /**
     * Damage text is either "value|style", for example "35|1", or a plain value with a random
     * style from 0 to 2. A leading '+' is stripped and the number is added to damageTotal; text
     * that does not parse throws NumberFormatException.
     */
    private void addDamagePopup(Actor source, ActionRecord a) {
        ArcMover em = new ArcMover();
        em.kind = 2;
        int pos = 0;
        pos = a.damage.indexOf('|');
        if (pos == -1) {
            em.value = a.damage;
            em.style = (byte) (Math.abs(GameContext.random.nextInt()) % 3);
        } else {
            em.value = a.damage.substring(0, pos);
            em.style = Byte.parseByte(a.damage.substring(pos + 1,
                    a.damage.length()));
        }

        em.holdTicks = 0;
        em.leftSide = source.side == 0;
        em.startX = source.x - 8;
        // The popup starts 8 pixels above the head, rises 4 pixels and is marked with the actor's
        // side.
        em.startY = source.y - source.height - 8;
        em.endY = em.startY - 4;
        em.endX = em.startX;
        em.motion = 2;
        effectQueue.addElement(em);
        a.damage = null;
        source.damageTimer = 15;
        if (em.value.charAt(0) == '+')
            em.value = em.value.substring(1);
        source.damageTotal = source.damageTotal + Integer.parseInt(em.value);
    }

    /**
     * Same format and placement as a damage popup, but with kind 1 and no effect on damageTotal or
     * damageTimer.
     */
    private void addHealPopup(Actor source, ActionRecord a) {
        ArcMover em = new ArcMover();
        em.kind = 1;
        int pos = 0;
        pos = a.heal.indexOf('|');
        if (pos == -1) {
            em.value = a.heal;
            em.style = (byte) (Math.abs(GameContext.random.nextInt()) % 3);
        } else {
            em.value = a.heal.substring(0, pos);
            em.style = Byte.parseByte(a.heal.substring(pos + 1,
                    a.heal.length()));
        }
        em.holdTicks = 0;
        em.leftSide = source.side == 0;
        em.startX = source.x - 8;
        em.startY = source.y - source.height - 8;
        em.endY = em.startY - 4;
        em.endX = em.startX;
        em.motion = 2;
        effectQueue.addElement(em);
        a.heal = null;
    }

    /**
     * The text is wrapped into a block; em.width is read only after getWidth() runs. Side 0 starts
     * at the left edge, and side 1 is right-aligned with a 10-pixel margin.
     */
    private void addSpeechBubble(Actor source, ActionRecord a) {
        ArcMover em = new ArcMover();
        em.sprite = new TextMarkup();
        em.sprite.wrapText(a.text, 0, 1000, '9', '9');
        em.getWidth();
        if (source.side == 0) {
            em.startX = 0;
        } else {
            em.startX = GameContext.canvasWidth - em.width - 10;
        }
        em.startY = source.y - source.height;
        em.holdTicks = 4;
        effectQueue.addElement(em);
        a.text = null;
    }

    /**
     * The bubble slides between the thirds of the screen toward the other side: on a 240-wide
     * screen side 0 moves from 80 to 160 and side 1 from 160 to 80.
     */
    private void addCenteredBubble(Actor source, ActionRecord a) {
        ArcMover em = new ArcMover();
        em.sprite = new TextMarkup();
        em.sprite.wrapText(a.text, 0, 1000, '9', '9');
        em.getWidth();
        if (source.side == 0) {
            em.startX = screenWidth / 3;
            em.endX = screenWidth / 3 * 2;
        } else {
            em.startX = screenWidth / 3 * 2;
            em.endX = screenWidth / 3;
        }
        em.motion = 3;
        em.holdTicks = 4;
        effectQueue.addElement(em);
        a.text = null;
    }

    /**
     * The banner stays centred at a quarter of the screen height for the action's duration in
     * ticks.
     */
    private void addBanner(ActionRecord a) {
        ArcMover em = new ArcMover();
        em.sprite = new TextMarkup();
        em.sprite.wrapText(a.text, 0, 1000, '9', '9');
        em.getWidth();
        em.startX = screenWidth / 2 - em.width / 2;
        em.endX = em.startX;
        em.startY = screenHeight / 4;
        em.endY = em.startY;
        em.motion = 0;
        int duration = a.duration;
        em.holdTicks = duration;
        effectQueue.addElement(em);
        a.text = null;
    }

    // a negative pos anchors on the actor whose id is i; otherwise pos and i are grid cells
    private static int[] toScreenPos(int pos, int i) {
        // Cells 0 to 21 give cell centres; 22 to 43 give cell corners, with the row reduced by 26.
        // For example, (25, 30) gives x = 10 + 10 * 3 = 40 and y = 4 + 12 * 4 = 52. Larger values
        // give (0, 0).
        int[] result = new int[2];
        if (pos < 0) {
            Actor actor = findActorById(i);
            result[0] = actor.x;
            // -1 points at the middle of the actor's body, -2 at its y position, and any other
            // negative value half a height below that.
            if (pos == -1) {
                result[1] = actor.y - actor.height / 2;
            } else if (pos == -2) {
                result[1] = actor.y;
            } else result[1] = actor.y + actor.height / 2;
        } else if (pos < 22) {
            result[0] = menuOriginX + cellWidth * pos + (cellWidth >> 1);
            result[1] = menuOriginY + cellHeight * i + (cellHeight >> 1);
        } else if (pos < 44) {
            result[0] = menuOriginX + cellWidth * (pos - 22);
            result[1] = menuOriginY + cellHeight * (i - 26);
        }
        return result;
    }

    /**
     * Centres the text block on the point, both across and down, for 4 ticks.
     */
    private void addFloatingText(ActionRecord a, int x, int y) {
        ArcMover em = new ArcMover();
        em.sprite = new TextMarkup();
        em.sprite.wrapText(a.text, 0, 1000, '9', '9');
        em.getWidth();
        em.startX = x - (em.width >> 1);
        em.startY = y - (GameContext.fontHeight >> 1);
        em.endX = em.startX;
        em.endY = em.startY;
        em.motion = 0;
        em.holdTicks = 4;
        effectQueue.addElement(em);
        a.text = null;
    }

    // null when no actor has the id
    private static Actor findActorById(int i) {
        // Linear search; the first actor with the id wins.
        int actorNum = actors.size();
        for (int idx = 0; idx < actorNum; idx++) {
            Actor actor = (Actor) actors.elementAt(idx);
            if (i == actor.id) {
                return actor;
            }
        }
        return null;
    }

    /**
     * Ends target picking and removes the highlight from every actor.
     */
    private void clearTargets() {
        targetMode = -1;
        Actor actor = null;
        int actorNum = actors.size();
        for (int i = 0; i < actorNum; i++) {
            actor = (Actor) actors.elementAt(i);
            actor.selected = false;
        }
    }

    static {
        // Registers the class with MultiME and resets phase.
        MultiME.classLoaded("O00O0");
        phase = 0;
    }

    /**
     * Repeats the static initialisation, so it can be run again without reloading the class.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("O00O0");
        phase = 0;
    }

    /**
     * Resets the static state. Afterwards actors is null and the grid metrics are 0, so the static
     * helpers need a new PetBattleScreen before they are used again.
     */
    public static void staticSuperCleaningRoutine() {
        actors = null;
        menuOriginX = 0;
        menuOriginY = 0;
        cellWidth = 0;
        cellHeight = 0;
        phase = 0;
    }
}
