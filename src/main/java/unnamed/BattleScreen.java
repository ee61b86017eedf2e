/*
 * Runs a turn-based battle screen driven by text messages that begin with "<r>". runCommands
 * passes each message to parseCommand, which sets menu and target state, adds combatants through
 * parseCombatant and queues timed BattleAction objects. paint then plays the queued actions
 * through runAction and playActionFrame, draws the combatants and floating texts, and draws HP
 * bars, speech bubbles, the action menu and the countdown. Key and touch input go through
 * handleKey (handlePointer turns touches into key codes), which moves through the five-entry menu,
 * picks targets with selectTarget and matchesTargetMode, and sends commands with Game.sendCommand.
 * The combatant list and grid geometry are static and are set up by the constructor, so one must
 * be built before any message is parsed.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class BattleScreen implements Renderable {
    /**
     * Static so parseCombatant, findCombatant and toScreenPosition can reach it without an
     * instance. Each constructor replaces it with an empty Vector, and staticSuperCleaningRoutine
     * sets it to null, after which any static lookup fails with a NullPointerException until a new
     * BattleScreen is built. targetIndex and the touch hit test index into this list, so its order
     * is the selection order.
     */
    public static Vector combatants;
    /**
     * Queued BattleAction objects, added by the "<r>act" message. Each paint runs every queued
     * action once and drops those whose runAction result is non-zero.
     */
    public Vector actions;
    /**
     * Floating texts (JumpTrail) created by the popup, bubble and banner helpers. paint draws them
     * from the end of the list backwards and removes one when drawAndAdvance reports true.
     */
    public Vector effects;
    /**
     * Compared with combatant ids: mode 6 matches this id, mode 0 matches this id plus 3, and a
     * tapped combatant with this id can map to mode 6.
     */
    public int ownId;
    /**
     * Set from the single digit after "<r>ownpet". A positive count lets resetMenu open the pet
     * menu and enables the pet branch in handleKey.
     */
    public int ownPetCount;
    /**
     * Command text sent before the chosen combatant id, ending in a space: "attack " with target
     * id 12 sends "attack 12".
     */
    public String actionPrefix;
    /**
     * True when the character after "<r>user" is '0'. While true, confirming a menu entry takes
     * the pet branch of handleKey, and paint hides the menu altogether if there is also no pet.
     */
    public boolean playerControlled;
    /**
     * Set by "<r>endfight"; here it only stops the round-end action from scheduling the menu to
     * reappear.
     */
    public boolean fightEnded;
    public boolean shutDown;
    /**
     * Starts at 1 and is raised by each round-end action '9'. Being a byte, it wraps to -128 after
     * 127.
     */
    public byte roundNumber;
    /**
     * -1 when no target is being chosen; otherwise a mode number read by matchesTargetMode, which
     * decides which combatants can be selected.
     */
    public byte targetMode;
    /**
     * Index into combatants of the selected target. It survives clearSelection, so the next search
     * starts from the last choice.
     */
    public byte targetIndex;
    /**
     * -1 hides the action menu; 0 to 4 is the highlighted entry, which is also the row of
     * menuLabels shown and the cell highlighted by drawActionMenu.
     */
    public byte menuIndex;
    /**
     * Number of paint calls left before the menu reopens after a round. The round-end action sets
     * it to 6, and -1 means no reopening is pending.
     */
    public byte delayTicks;
    /**
     * Decision timer shown at the bottom. paint lowers it on ticks divisible by 10 and clears the
     * target selection once it drops below zero; -1 hides it.
     */
    public int countdown;
    /**
     * Menu content names taken from "<r>skill", "<r>pets" and "<r>item". Null means there is
     * nothing to offer, and handleKey shows a notice instead of opening a menu.
     */
    public String skillName;
    public String petSkillName;
    public String itemName;
    /**
     * Selects the pet version of the menu: paint shows the last label of a row instead of the
     * first, and key navigation jumps between entries 0 and 2.
     */
    public boolean petMenu;
    public int screenWidth;
    public int screenHeight;
    /**
     * Turned on whenever a menu or target choice opens and off when an action is sent or
     * cancelled.
     */
    public boolean showHpBars;
    /**
     * Layout of a 22 by 26 cell grid centred on the screen, shared with toScreenPosition. With the
     * 240 by 320 screen set in the constructor, cellWidth is 10, cellHeight is 12, gridOriginX is
     * (240 - 220) >> 1 = 10 and gridOriginY is (320 - 312) >> 1 = 4.
     */
    public static int gridOriginX;
    public static int gridOriginY;
    public static int cellWidth;
    public static int cellHeight;
    /**
     * All of these except backgroundImage are loaded in the constructor, and paint or
     * drawActionMenu reloads one if it is found null.
     */
    public Image bloodImage;
    public Image autoImage;
    public Image fmenuImage;
    public Image hitMarkImage;
    public Image backgroundImage;
    /**
     * One row for each menu entry 0 to 4. Rows 0 and 1 hold a player label and a pet label; the
     * other rows hold a single label used in both modes.
     */
    public String[][] menuLabels;
    /**
     * Cycled through 0, 1 and 2 by the '*' key in handleKey. The static block and both static
     * reset methods set it back to 0.
     */
    public static byte modeIndex = 0;

    /**
     * Resets shared Game state for a new battle and builds the grid layout. It must run before any
     * message is parsed, because it creates the combatants list and the grid values the static
     * helpers read.
     */
    public BattleScreen() {
        this.countdown = 25;
        this.menuIndex = -1;
        this.menuLabels = new String[][]{{"\u666e\u901a\u653b\u51fb", "\u5ba0\u7269\u653b\u51fb"},
                {"\u4f7f\u7528\u6280\u80fd", "\u5ba0\u7269\u6280\u80fd"}, {"\u4f7f\u7528\u7269\u54c1"}, {"\u9632\u5fa1"}, {"\u9003\u8dd1"}};
        this.roundNumber = 1;
        // The screen size is fixed to 240 by 320 here before it is copied, so all later grid, menu
        // and text positions assume that size.
        Game.screenWidth = 240;
        Game.screenHeight = 320;
        this.screenWidth = Game.screenWidth;
        this.screenHeight = Game.screenHeight;
        this.hitMarkImage = Game.loadImage("sa");
        // Grid cells are whole pixels, so the leftover width and height are split evenly as a
        // margin on both sides.
        cellWidth = this.screenWidth / 22;
        cellHeight = this.screenHeight / 26;
        gridOriginX = this.screenWidth - BattleScreen.cellWidth * 22 >> 1;
        gridOriginY = this.screenHeight - BattleScreen.cellHeight * 26 >> 1;
        // Setting both quake coordinates to -1 and the shake counters to 0 stops any screen shake
        // left over from the previous scene.
        Game.quakeY = -1;
        Game.quakeX = -1;
        Game.shakeCount = 0;
        Game.shakeStep = 0;
        int n = 0;
        // Messages starting with "<pmg" are blanked in place rather than removed, so the loop
        // index keeps pointing at the next element.
        while (n < Game.messages.size()) {
            final Object s = Game.messages.elementAt(n);
            if (s instanceof String && ((String) s).startsWith("<pmg")) {
                Game.messages.setElementAt("", n);
            }
            ++n;
        }
        // New lists, so combatants, actions and effects from an earlier battle are not reused.
        combatants = new Vector();
        this.actions = new Vector();
        this.effects = new Vector();
        this.targetMode = -1;
        this.autoImage = Game.loadImage("auto");
        this.bloodImage = Game.loadImage("blood");
        this.fmenuImage = Game.loadImage("fmenu");
        int n2 = 0;
        while (n2 < Game.screenManager.lines.size()) {
            if (!Game.screenManager.lines.elementAt(n2).equals(Game.screenManager.emptyLine)) {
                Game.screenManager.lines.removeElementAt(n2);
            }
            ++n2;
        }
        Game.screenManager.chatVisible = false;
        Game.countdownActive = false;
    }

    /**
     * Takes a key code, always returns -1000 and only changes state. Digit keys are read as n -
     * 48, so '1' (49) gives 1. Digits 1, 3, 7 and 9 act at once. Other keys go through
     * Game.mapKey: actions 2 and 5 move the menu highlight, action 8 or code -6 confirms, and in
     * target mode actions 1 and 6 step the selection and code -7 cancels.
     */
    public final int handleKey(final int n) {
        final int n2 = n - 48;
        if (n == -1000) {
            return -1000;
        }
        // 42 is the '*' key; it only cycles modeIndex.
        if (n == 42) {
            BattleScreen.modeIndex = (byte) ((BattleScreen.modeIndex + 1) % 3);
            return -1000;
        }
        final int actionFor = Game.mapKey(n);
        final boolean autoBattle = Game.autoBattle;
        // Digits 1 and 3 bypass every other check and are sent with their prefix at the end of the
        // method.
        if (n2 != 1 && n2 != 3) {
            if (n2 == 7) {
                Game.sendCommand("\u001c" + String.valueOf(n2));
            } else if (n2 == 9) {
                Game.sendCommand("f9");
                Game.autoBattle = !Game.autoBattle;
                Game.screenManager.show("<msg>\u6b63\u5728" + (Game.autoBattle ? "\u6253\u5f00" : "\u5173\u95ed")
                        + "\u81ea\u52a8\u6218\u6597\uff0c\u8bf7\u7b49\u5f85");
                if (!Game.autoBattle) {
                    this.menuIndex = -1;
                    this.showHpBars = false;
                }
            } else if (this.menuIndex >= 0 && !autoBattle) {
                if (actionFor == 2) {
                    // In the pet menu the keys jump straight between 0 and 2, so key navigation
                    // passes over entry 1 and only a touch can reach it.
                    if (this.petMenu && this.menuIndex == 2) {
                        this.menuIndex -= 2;
                    } else {
                        --this.menuIndex;
                    }
                    if (this.menuIndex < 0) {
                        this.menuIndex = 4;
                    }
                } else if (actionFor == 5) {
                    if (this.petMenu && this.menuIndex == 0) {
                        this.menuIndex += 2;
                    } else {
                        ++this.menuIndex;
                    }
                    if (this.menuIndex > 4) {
                        this.menuIndex = 0;
                    }
                } else if (actionFor == 8 || n == -6) {
                    // Player branch: entry 0 starts a target choice in mode 2 (live side-1
                    // combatants) with the prefix "attack ", entry 1 opens the skill menu, entry 2
                    // the item menu, entry 3 sends "recovery" and entry 4 sends "escape".
                    if (!this.playerControlled && !this.petMenu) {
                        if (this.menuIndex == 0) {
                            this.targetMode = 2;
                            this.showHpBars = true;
                            this.targetIndex = 0;
                            this.actionPrefix = "attack ";
                            this.selectTarget(this.targetMode, true);
                            this.menuIndex = -1;
                        } else if (this.menuIndex == 2) {
                            if (this.itemName == null) {
                                Game.screenManager.show("<pmg(g:z)>\u4f60\u67e5\u770b\u4e86\u884c\u56ca\uff0c\u5374\u53d1\u73b0\u91cc\u9762\u6ca1\u6709\u4ec0\u4e48\u597d\u7528\u7684\u4e1c\u897f\u3002");
                            } else {
                                Game.screenManager.openMenu(this.itemName, true);
                            }
                            this.menuIndex = -1;
                        } else if (this.menuIndex == 1) {
                            if (this.skillName == null) {
                                Game.screenManager.show("<pmg(g:z)>\u4f60\u5f53\u524d\u6ca1\u6709\u53ef\u7528\u7684\u6218\u6597\u6280\u80fd\u3002");
                            } else if (Game.textCache.get(this.skillName, Game.tick) != null) {
                                Game.screenManager.openMenu((String) Game.textCache.get(this.skillName,
                                        Game.tick), true);
                            } else {
                                Game.screenManager.openMenu(this.skillName, true);
                            }
                            this.menuIndex = -1;
                        } else if (this.menuIndex == 4) {
                            Game.sendCommand("escape");
                            this.resetMenu();
                        } else if (this.menuIndex == 3) {
                            Game.sendCommand("recovery");
                            this.resetMenu();
                        }
                        // Announces the pet menu when the player has a pet; the handler below
                        // clears petMenu again otherwise. Its "<r>fmenu" message reopens the main
                        // menu through runCommands on the next pass.
                        Game.pushEvent("<r>fmenu", 'a');
                    } else if (this.ownPetCount > 0) {
                        this.petMenu = true;
                        if (this.menuIndex == 0) {
                            this.targetMode = 2;
                            this.showHpBars = true;
                            this.targetIndex = 0;
                            this.actionPrefix = "peta ";
                            this.selectTarget(this.targetMode, true);
                        } else if (this.menuIndex == 2) {
                            if (this.itemName == null) {
                                Game.screenManager.show("<pmg(g:z)>\u4f60\u67e5\u770b\u4e86\u884c\u56ca\uff0c\u5374\u53d1\u73b0\u91cc\u9762\u6ca1\u6709\u4ec0\u4e48\u597d\u7528\u7684\u4e1c\u897f\u3002");
                            } else if (Game.textCache.get(this.itemName, Game.tick) != null) {
                                Game.screenManager.openMenu((String) Game.textCache.get(this.itemName,
                                        Game.tick), true);
                            } else {
                                Game.screenManager.openMenu(this.itemName, true);
                            }
                            this.menuIndex = -1;
                        } else if (this.menuIndex == 1) {
                            if (this.petSkillName == null) {
                                Game.screenManager.show("<pmg(g:z)>\u4f60\u7684\u5ba0\u7269\u8fd8\u6ca1\u6709\u5b66\u4f1a\u4efb\u4f55\u6280\u80fd\u3002");
                            } else if (Game.textCache.get(this.petSkillName, Game.tick) != null) {
                                Game.screenManager.openMenu((String) Game.textCache.get(this.petSkillName,
                                        Game.tick), true);
                            } else {
                                Game.screenManager.openMenu(this.petSkillName, true);
                            }
                        } else if (this.menuIndex == 4) {
                            Game.sendCommand("pete");
                            this.resetMenu();
                        } else if (this.menuIndex == 3) {
                            Game.sendCommand("petr");
                            this.resetMenu();
                        }
                        this.menuIndex = -1;
                        Game.pushEvent("<r>petfmenu", 'a');
                    }
                }
            } else if (this.targetMode >= 0 && !autoBattle) {
                if (actionFor != 8 && n != -6) {
                    if (actionFor == 1) {
                        this.selectTarget(this.targetMode, false);
                    } else if (actionFor == 6) {
                        this.selectTarget(this.targetMode, true);
                    } else if (n == -7) {
                        this.showHpBars = false;
                        this.clearSelection();
                        Game.messages.addElement(Game.commandStack.peek());
                        this.actionPrefix = "";
                        this.menuIndex = 0;
                    }
                } else {
                    // Confirming sends the prefix plus the id of the combatant at targetIndex. The
                    // command stack is then emptied and, unless playerControlled is set, resetMenu
                    // chooses the next menu state.
                    final Combatant combatant = (Combatant) BattleScreen.combatants.elementAt(this.targetIndex);
                    Game.sendCommand(this.actionPrefix + combatant.id);
                    this.clearSelection();
                    this.showHpBars = false;
                    Game.commandStack.removeAllElements();
                    if (!this.playerControlled) {
                        this.resetMenu();
                    }
                }
            }
        } else {
            // Digits 1 and 3 end up here.
            Game.sendCommand("\u001cf" + String.valueOf(n2));
        }
        return -1000;
    }

    /**
     * Turns a touch into key presses and always returns null. A non-null array is a new touch,
     * tested in order against the soft keys, the five menu cells, the selectable combatants and
     * the auto-battle banner; the first hit ends the method. A null array instead checks for a
     * held press on the menu.
     */
    public final int[] handlePointer(final int[] array) {
        if (array != null) {
            if (Game.hitLeftSoftKey(array)) {
                this.handleKey(-6);
                return null;
            }
            if (Game.hitRightSoftKey(array)) {
                this.handleKey(-7);
                return null;
            }
            if (this.menuIndex != -1) {
                // Menu cells are 34 pixels square, in a row starting at screenWidth/2 - 83, three
                // quarters of the way down. On a 240 by 320 screen the cells start at x 37, 71,
                // 105, 139 and 173, with top y 240. A first tap highlights a cell, and a tap on
                // the highlighted cell confirms it.
                final int n = this.screenWidth / 2 - 86 + 3;
                final int screenHeight = Game.screenHeight * 3 / 4;
                int n2 = 0;
                while (n2 < 5) {
                    if (Game.hitTest(array, n + n2 * 34, screenHeight, 34, 34)) {
                        if (this.menuIndex != n2) {
                            this.menuIndex = (byte) n2;
                        } else {
                            this.handleKey(-6);
                        }
                        return null;
                    }
                    ++n2;
                }
            }
            if (this.targetMode >= 0 && !Game.autoBattle) {
                FrameSet icon2 = null;
                int n3 = 0;
                while (n3 < BattleScreen.combatants.size()) {
                    // 10000 means the tap gave no mode. A hit combatant is scored in order: live
                    // on side 0 gives 1, live on side 1 gives 2, the player's own id gives 6, dead
                    // on side 0 gives 7. So a live own combatant on either side scores 1 or 2, and
                    // only modes 1, 2, 6 and 7 can be chosen by touch.
                    int n4 = 10000;
                    final Combatant combatant;
                    if ((combatant = (Combatant) BattleScreen.combatants.elementAt(n3)).iconId != -1) {
                        icon2 = Combatant.getFrame(combatant.iconId);
                    }
                    // icon2 carries over from the previous combatant when iconId is -1. FrameSet 54 is
                    // the fallback for the first one.
                    if (icon2 == null) {
                        icon2 = Combatant.getFrame(54);
                    }
                    // The hit box is 40 pixels wide, centred on homeX + 8, and as tall as the
                    // tallest frame, ending at homeY.
                    if (Game.hitTest(array, combatant.homeX + 8 - 20, combatant.homeY - icon2.maxHeight, 40, icon2.maxHeight)) {
                        if (combatant.side == 0 && !combatant.dead) {
                            n4 = 1;
                        } else if (combatant.side == 1 && !combatant.dead) {
                            n4 = 2;
                        } else if (combatant.id == this.ownId) {
                            n4 = 6;
                        } else if (combatant.side == 0 && combatant.dead) {
                            n4 = 7;
                        }
                        // A tap on a matching but unselected combatant moves the selection to it;
                        // a tap on the combatant already selected confirms it, like the left soft
                        // key.
                        if (n4 == this.targetMode) {
                            if (this.targetIndex != n3) {
                                ((Combatant) BattleScreen.combatants.elementAt(this.targetIndex)).selected = false;
                                combatant.selected = true;
                                this.targetIndex = (byte) n3;
                            } else {
                                this.handleKey(-6);
                            }
                            return null;
                        }
                    }
                    ++n3;
                }
            }
            // This box covers the auto banner that paint draws at the same place, 104 by 13
            // pixels. Tapping it acts like key 57, the '9' key, which toggles auto battle.
            if (Game.autoBattle && Game.hitTest(array, Game.screenWidth / 2 - 52, Game.fontHeight, 104, 13)) {
                this.handleKey(57);
                return null;
            }
            if (Game.isObscured(this)) {
                return null;
            }
        } else if (Game.pendingPointer != null && this.menuIndex != -1) {
            // a held press on a menu cell confirms it
            final int n5 = this.screenWidth / 2 - 86 + 3;
            final int screenHeight2 = Game.screenHeight * 3 / 4;
            int n6 = 0;
            while (n6 < 5) {
                // The cell geometry matches the tap test above. pendingPointer is cleared after
                // confirming, so one long press confirms only once.
                if (Game.hitTest(Game.pendingPointer, n5 + n6 * 34, screenHeight2, 34, 34) && Game.pressDuration > 7) {
                    this.handleKey(-6);
                    Game.pendingPointer = null;
                    return null;
                }
                ++n6;
            }
        }
        return null;
    }

    // Handled messages are removed; a negative result stops processing and is returned.
    public final byte runCommands(final Vector vector) {
        int i = 0;
        while (i < vector.size()) {
            final Object element = vector.elementAt(i);
            byte result = 0;
            if (!element.getClass().isArray()) {
                result = this.parseCommand((String) element);
            }
            if (result != 0) {
                if (vector.size() > i && result != -2) {
                    vector.removeElementAt(i);
                }
                if (result < 0) {
                    return result;
                }
                continue;
            }
            ++i;
        }
        return (byte) 0;
    }

    /**
     * Paints one frame and moves the battle on by one step, in this order: menu delay, background,
     * queued actions (which may draw an actor's animation and clear its needsDraw), combatant
     * sprites through drawEffects, floating texts, HP bars, the menu title, speech bubbles, and
     * finally either the auto banner or the countdown, menu, soft keys and round title.
     */
    public final void paint(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        // A playerControlled side with no pet gets no menu, and setting delayTicks to -1 also
        // cancels any pending reopen.
        if (this.playerControlled && this.ownPetCount <= 0) {
            this.menuIndex = -1;
            this.delayTicks = -1;
        } else if (this.delayTicks > 0 && !Game.autoBattle) {
            --this.delayTicks;
            if (this.delayTicks == 0) {
                this.menuIndex = 0;
                this.countdown = 25;
                this.showHpBars = true;
                this.delayTicks = -1;
            }
        }
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        // A field with no map yet hands over no background, and drawImage(null) throws.
        if (this.backgroundImage != null) {
            graphics.drawImage(this.backgroundImage, 0, 0, 20);
        }
        final int n = this.actions.size();
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        int i = 0;
        // Every sprite is first marked for drawing. playActionFrame then clears the mark for an
        // actor whose animation it painted, so drawEffects does not also draw its idle frame.
        while (i < BattleScreen.combatants.size()) {
            ((Combatant) BattleScreen.combatants.elementAt(i)).needsDraw = true;
            ++i;
        }
        // Results are collected first and actions are removed from the end backwards, so removing
        // one does not shift the indices of those still to be removed.
        final byte[] array = new byte[n];
        int j = 0;
        while (j < n) {
            array[j] = this.runAction(graphics, (BattleAction) this.actions.elementAt(j));
            ++j;
        }
        int k = n - 1;
        while (k >= 0) {
            if (array[k] != 0) {
                this.actions.removeElementAt(k);
            }
            --k;
        }
        drawEffects(graphics, BattleScreen.combatants);
        for (int l = this.effects.size() - 1; l >= 0; --l) {
            final JumpTrail jumpTrail = (JumpTrail) this.effects.elementAt(l);
            if (jumpTrail.drawAndAdvance(graphics, Game.tick)) {
                this.effects.removeElementAt(l);
            }
        }
        int n2 = 0;
        while (n2 < BattleScreen.combatants.size()) {
            final Combatant combatant;
            final int n3 = (combatant = (Combatant) BattleScreen.combatants.elementAt(n2)).x - 8;
            final int y = combatant.y;
            // addDamageEffect sets timer to 15; once it runs out, the accumulated pendingDamage is
            // cleared.
            if (combatant.timer > 0) {
                combatant.timer--;
            } else {
                combatant.pendingDamage = 0;
            }
            // Each bar is a 20-pixel strip of bloodImage. The fill width is (value + 4) / 5, the
            // value divided by 5 and rounded up for non-negative values, so hp 100 gives 20 pixels
            // and hp 37 gives 8. Facing 1 fills from the left edge, otherwise from the right. The
            // top strip shows hp; the strip 4 pixels lower shows maxHp.
            if (this.showHpBars) {
                if (this.bloodImage == null) {
                    this.bloodImage = Game.loadImage("blood");
                }
                graphics.setClip(n3 - 1, y, 22, 7);
                graphics.drawImage(this.bloodImage, n3 - 1, y, 20);
                if (combatant.facing == 1) {
                    graphics.setClip(n3 + 1, y + 1, ((combatant.hp + 4) / 5), 2);
                } else {
                    graphics.setClip(n3 + (20 - ((combatant.hp + 4) / 5)), y + 1, ((combatant.hp + 4) / 5), 2);
                }
                // Drawing the image 22 pixels further left shows a different part of it inside the
                // narrow clip.
                graphics.drawImage(this.bloodImage, n3 - 22, y, 20);
                graphics.setColor(255);
                if (combatant.facing == 1) {
                    graphics.setClip(n3 + 1, y + 4, ((combatant.maxHp + 4) / 5), 2);
                } else {
                    graphics.setClip(n3 + (20 - ((combatant.maxHp + 4) / 5)), y + 4, ((combatant.maxHp + 4) / 5), 2);
                }
                graphics.drawImage(this.bloodImage, n3 - 22, y, 20);
            }
            ++n2;
        }
        // In the pet menu the last label of the row is used; a row with one label gives the same
        // text either way. The label is drawn twice, a black copy offset by one pixel as a shadow
        // under the white one.
        if (this.menuIndex >= 0) {
            int length = 0;
            if (this.petMenu) {
                length = this.menuLabels[this.menuIndex].length - 1;
            }
            graphics.setColor(0);
            graphics.drawString(this.menuLabels[this.menuIndex][length], this.screenWidth >> 1,
                    this.screenHeight / 4, 17);
            graphics.setColor(16777215);
            graphics.drawString(this.menuLabels[this.menuIndex][length], (this.screenWidth >> 1) - 1,
                    this.screenHeight / 4 - 1, 17);
        }
        int n4 = 0;
        while (n4 < BattleScreen.combatants.size()) {
            final Combatant combatant2;
            int n5 = (combatant2 = (Combatant) BattleScreen.combatants.elementAt(n4)).y - 16;
            // A bubble shows while emoteTimer is positive, counting down once per paint. Its x is
            // centred on the combatant unless "<r>emotion" pinned bubbleX and bubbleY, and x is
            // then clamped between 5 and screenWidth - lineWidth - 9.
            if (combatant2.textBlocks != null && combatant2.emoteTimer > 0) {
                final int lineWidth = combatant2.textBlocks[0].lineWidth;
                int x = combatant2.x - lineWidth / 2 + 8;
                int n6 = n5;
                if (combatant2.bubbleX > -1) {
                    x = combatant2.bubbleX;
                    n6 = combatant2.bubbleY;
                }
                if (x < 5) {
                    x = 5;
                }
                if (x > Game.screenWidth - lineWidth - 9) {
                    x = Game.screenWidth - lineWidth - 9;
                }
                final Combatant combatant3 = combatant2;
                --combatant3.emoteTimer;
                graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                int length2;
                // Bubble height: a single text block uses its own lineHeight, and two blocks use
                // twice fontHeight + 4.
                if (combatant2.textBlocks[1] == null) {
                    length2 = combatant2.textBlocks[0].lineHeight;
                } else {
                    length2 = (Game.fontHeight + 4) * 2;
                }
                graphics.setColor(16777215);
                graphics.fillRoundRect(x - 4, n6 - combatant2.iconHeight - 0 - length2 - 4, lineWidth + 8,
                        length2 + 4, 8, 8);
                graphics.setColor(0);
                graphics.drawRoundRect(x - 4, n6 - combatant2.iconHeight - 0 - length2 - 4, lineWidth + 8,
                        length2 + 4, 8, 8);
                int n7 = 0;
                for (int i2 = 0; i2 < 2 && combatant2.textBlocks[i2] != null; ++i2) {
                    combatant2.textBlocks[i2].paint(graphics, 16777215, x,
                            n6 - combatant2.iconHeight - 0 - length2 + n7, false);
                    n7 += combatant2.textBlocks[i2].lineHeight;
                }
                int n8;
                // The pointer image is placed under the combatant but kept at least 20 pixels
                // inside either edge of the bubble. With bubble x 50, lineWidth 100 and combatant
                // x 20, the raw 28 is raised to 70.
                if ((n8 = combatant2.x + 8) < x + 20) {
                    n8 = x + 20;
                } else if (n8 > x + lineWidth - 20) {
                    n8 = x + lineWidth - 20;
                }
                if (this.hitMarkImage == null) {
                    this.hitMarkImage = Game.loadImage("sa");
                }
                graphics.drawImage(this.hitMarkImage, n8, n6 - combatant2.iconHeight - 0, 17);
            } else {
                combatant2.textBlocks = null;
                if (combatant2.animFrame >= 0) {
                    combatant2.drawArrows(graphics, combatant2.x, n5 - combatant2.iconHeight);
                }
            }
            ++n4;
        }
        // During auto battle only the banner is added; the early return skips the countdown, menu,
        // soft keys and round title.
        if (Game.autoBattle) {
            graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            if (this.autoImage == null) {
                this.autoImage = Game.loadImage("auto");
            }
            graphics.drawImage(this.autoImage, Game.screenWidth / 2 - 52, Game.fontHeight, 20);
            return;
        }
        // Starting from 25, the timer needs 26 decrements, one per paint on a tick divisible by
        // 10, before it goes negative. The selection is then cleared once, and the timer stays
        // hidden until "<r>fight" or the round delay sets it back to 25. The icon cycles through
        // ids 36 to 39 with the tick.
        if (this.countdown >= 0) {
            Game.canvas.drawIcon(graphics, this.screenWidth / 2 - 17, this.screenHeight - 16,
                    36 + Game.tick % 4);
            Game.canvas.drawDigits(graphics, this.screenWidth / 2, this.screenHeight - 13,
                    String.valueOf(this.countdown), 0, -1);
            if (Game.tick % 10 == 0) {
                --this.countdown;
            }
            if (this.countdown < 0) {
                this.clearSelection();
            }
        }
        // The menu strip sits at screenWidth/2 - 80, three quarters of the way down (y 240 on the
        // fixed screen). The extra line at the top left appears when a pet exists and
        // playerControlled or petMenu is set.
        if (this.menuIndex >= 0 && this.menuIndex <= 4) {
            final int n9 = this.screenWidth / 2 - 80;
            final int n10 = Game.screenHeight * 3 / 4;
            this.drawActionMenu(graphics, n9, n10, this.menuIndex);
            Game.canvas.drawSoftKeys(graphics, "\u786e\u5b9a", null, false);
            if (this.ownPetCount > 0 && (this.playerControlled || this.petMenu)) {
                Game.drawText(graphics, 0, 0, "\u9009\u62e9\u5ba0\u7269\u7684\u52a8\u4f5c", 16777215, 20);
            }
        }
        if (this.targetMode >= 0) {
            Game.canvas.drawSoftKeys(graphics, "\u786e\u5b9a", "\u8fd4\u56de", false);
        }
        // Target modes 2 and 11 also show a prompt line at the top left.
        if (this.targetMode == 2 || this.targetMode == 11) {
            Game.drawText(graphics, 0, 0, "\u8bf7\u9009\u62e9\u76ee\u6807", 16777215, 20);
        }
        // The round title is centred by measuring its string with Game.font.
        Game.drawText(graphics,
                (Game.screenWidth - Game.font.stringWidth("\u7b2c" + this.roundNumber + "\u56de\u5408")) / 2, 0,
                "\u7b2c" + this.roundNumber + "\u56de\u5408", 16777215, 20);
    }

    /**
     * Draws the five-cell action strip with its top-left at (n, n2) and cell n3 highlighted; cells
     * are 32 pixels apart. The highlight draws fmenuImage over a 40 by 40 area around the cell,
     * then clips a 25 by 13 window above the cell and shifts the image left by n3 * 25 so that the
     * n3-th 25-pixel slice shows. For n3 = 2 the window starts at n + 68 and the image at n + 18,
     * exposing its columns 50 to 74.
     */
    private void drawActionMenu(final Graphics graphics, final int n, final int n2, final int n3) {
        graphics.setClip(n, n2, 160, 32);
        graphics.drawImage(Game.loadImage("tou7"), n, n2, 20);
        if (this.fmenuImage == null) {
            this.fmenuImage = Game.loadImage("fmenu");
        }
        graphics.drawImage(this.fmenuImage, n - 40, n2 - 16, 20);
        // Resets the clip to the full screen before the next clip is applied.
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        graphics.setClip(n + n3 * 32 - 3, n2 - 3, 40, 40);
        graphics.drawImage(this.fmenuImage, n + n3 * 32 - 3, n2 - 16, 0);
        graphics.setClip(n + n3 * 32 + 4, n2 - 16, 25, 13);
        graphics.drawImage(this.fmenuImage, n + n3 * 32 + 4 - n3 * 25, n2 - 16, 0);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    /**
     * Handles one message by its prefix. It returns 1 when handled, 0 when not handled (including
     * emotion and effect lines that name an unknown combatant, which then stay queued), and -2
     * when the battle hands over to a new screen. The fixed substring offsets depend on the exact
     * prefix spelling; for example, "<r>skill " is nine characters.
     */
    private byte parseCommand(final String s) {
        if (s.startsWith("<r>act")) {
            this.showHpBars = false;
            Game.pendingChoice = -1;
            // The left operand stores -1 before the right operand is read, so the comparison is
            // false: the menu is hidden and showHpBars ends up false.
            this.showHpBars = (this.menuIndex = -1) != this.menuIndex;
            // Actions are now playing, so the decision timer is hidden and any target choice is
            // ended.
            this.countdown = -1;
            final BattleAction battleAction = new BattleAction();
            battleAction.parse(s, Game.tick);
            this.actions.addElement(battleAction);
            if (this.targetMode != -1) {
                this.clearSelection();
            }
            this.petMenu = false;
            return 1;
        }
        if (s.equals("<r>fight")) {
            this.countdown = 25;
            if (!Game.autoBattle) {
                this.menuIndex = 0;
                this.showHpBars = true;
            }
            return 1;
        }
        // Both menu messages also empty Game.commandStack, even during auto battle when the menu
        // stays closed.
        if (s.startsWith("<r>fmenu")) {
            if (!Game.autoBattle) {
                this.menuIndex = 0;
                this.showHpBars = true;
                this.petMenu = false;
            }
            Game.commandStack.removeAllElements();
            return 1;
        }
        if (s.startsWith("<r>petfmenu")) {
            if (!Game.autoBattle) {
                this.menuIndex = 0;
                this.showHpBars = true;
                this.petMenu = true;
            }
            Game.commandStack.removeAllElements();
            return 1;
        }
        if (s.startsWith("<r>cnt")) {
            Game.countdownActive = false;
            Game.pendingChoice = -1;
            Game.canvas.transition.active = false;
            return 1;
        }
        // Expects "<r>select", a mode number, a comma and the command text; "<r>select2,attack"
        // gives mode 2 and the prefix "attack ". The comma is required: without it the end index
        // is -1 and substring throws.
        if (s.startsWith("<r>select")) {
            this.targetMode = Byte.parseByte(s.substring(9, s.indexOf(",")));
            // Mode 8 needs no choice. The command goes at once to the first combatant in the list,
            // with the prefix read from index 11, which is just past the comma for a one-digit
            // mode.
            if (this.targetMode == 8) {
                this.actionPrefix = s.substring(11) + " ";
                this.showHpBars = true;
                this.targetIndex = 0;
                final Combatant combatant = (Combatant) BattleScreen.combatants.elementAt(this.targetIndex);
                Game.sendCommand(this.actionPrefix + combatant.id);
                this.clearSelection();
                this.showHpBars = false;
                Game.commandStack.removeAllElements();
                this.resetMenu();
            } else {
                final int n = s.indexOf(",");
                if (n == -1) {
                    this.actionPrefix = s.substring(11) + " ";
                } else {
                    this.actionPrefix = s.substring(n + 1) + " ";
                }
                this.showHpBars = true;
                this.targetIndex = 0;
                // When no combatant fits the mode, the menu reopens at entry 0 and a notice line
                // is added to Game.messages.
                if (this.selectTarget(this.targetMode, true) == null) {
                    this.menuIndex = 0;
                    this.actionPrefix = null;
                    Game.messages.addElement("<pmg>\u6ca1\u6709\u5408\u9002\u7684\u5bf9\u8c61");
                }
            }
            return 1;
        }
        if (s.startsWith("<r>step")) {
            final Combatant combatant2;
            // A live combatant steps 16 pixels from home, right for facing 1 and left for facing
            // 0, through (facing * 2 - 1) * 16.
            if ((combatant2 = findCombatant(Integer.parseInt(s.substring(8)))) != null && !combatant2.dead) {
                combatant2.x = combatant2.homeX + (combatant2.facing * 2 - 1) * 16;
            }
            return 1;
        }
        if (s.startsWith("<r>lm")) {
            // Format "<r>lm id,hp,maxHp", with tokens starting at index 6, after the prefix and
            // one separator. An unknown id still returns 1, and the values are dropped.
            UiUtil2.setSource(s, 6, ",");
            final Combatant combatant3;
            if ((combatant3 = findCombatant(Integer.parseInt(UiUtil2.nextToken()))) != null) {
                combatant3.hp = Integer.parseInt(UiUtil2.nextToken());
                combatant3.maxHp = Integer.parseInt(UiUtil2.nextToken());
            }
            return 1;
        }
        if (s.startsWith("<r>auto")) {
            // The flag is read at index 8, one character after the prefix. Switching on hides the
            // menu and any target choice; switching off only shows a notice.
            if (s.charAt(8) == '1') {
                Game.autoBattle = true;
                Game.screenManager.show("<msg>\u5f00\u59cb\u81ea\u52a8\u6218\u6597");
                this.menuIndex = -1;
                this.targetMode = -1;
                this.clearSelection();
            } else {
                Game.autoBattle = false;
                Game.screenManager.show("<msg>\u81ea\u52a8\u6218\u6597\u5df2\u7ecf\u5173\u95ed");
            }
            return 1;
        }
        if (s.startsWith("<r>walk") || s.startsWith("<r>follow")) {
            // Leaves the battle: a BattleSession becomes the next screen, the shared session state
            // is reset, and a transition style from 2 to 4 is picked, since abs(nextInt() % 3) is
            // 0 to 2. The -2 result makes runCommands stop and keep this message in its vector.
            Game.nextScreen = new BattleSession();
            BattleSession.sharedState = null;
            Game.canvas.transition.start(Math.abs(Game.random.nextInt() % 3) + 2, false);
            System.gc();
            return -2;
        }
        if (s.startsWith("<r>person")) {
            combatants.addElement(parseCombatant(s));
            return 1;
        }
        if (s.startsWith("<r>skill")) {
            // "<r>skill" plus a separator is 9 characters, so a message shorter than 10 carries no
            // name and clears it.
            if (s.length() < 10) {
                this.skillName = null;
            } else {
                this.skillName = s.substring(9);
            }
            return 1;
        }
        if (s.startsWith("<r>item")) {
            if (s.length() < 9) {
                this.itemName = null;
            } else {
                this.itemName = s.substring(8);
            }
            return 1;
        }
        if (s.startsWith("<r>ownpet")) {
            // Only one character is read, so a digit there gives a count from 0 to 9.
            this.ownPetCount = s.charAt(9) - '0';
            return 1;
        }
        if (s.startsWith("<r>user")) {
            // The ternary compared with 0 reduces to a plain test: true exactly when the character
            // right after "<r>user" is '0'.
            this.playerControlled = ((s.charAt(7) == '0') ? 1 : 0) != 0;
            return 1;
        }
        if (s.startsWith("<r>peti")) {
            if (s.length() >= 8) {
                s.substring(7);
            }
            return 1;
        }
        if (s.startsWith("<r>pets")) {
            // The pet skill name starts right after "<r>pets" with no separator, so a message of 7
            // characters clears it.
            if (s.length() < 8) {
                this.petSkillName = null;
            } else {
                this.petSkillName = s.substring(7);
            }
            return 1;
        }
        if (s.startsWith("<r>endfight")) {
            this.fightEnded = true;
            return 1;
        }
        if (s.startsWith("<r>quake")) {
            // Quake coordinates are read from index 9, after "<r>quake" and one separator.
            UiUtil2.setSource(s, 9, ",");
            Game.quakeX = Integer.parseInt(UiUtil2.nextToken());
            Game.quakeY = Integer.parseInt(UiUtil2.nextToken());
            return 1;
        }
        if (s.startsWith("<r>dXYZ")) {
            // Format id,x,y with an optional speed. x and y pass through toScreenPosition, so they
            // may be grid cells or combatant references. A speed that parseInt rejects falls back
            // to 6 for side 0 and 4 otherwise. An unknown id returns 1 after x and y are read, so
            // the line is discarded.
            UiUtil2.setSource(s, 8, ",");
            final Combatant combatant4 = findCombatant(Integer.parseInt(UiUtil2.nextToken()));
            final int int1 = Integer.parseInt(UiUtil2.nextToken());
            final int int2 = Integer.parseInt(UiUtil2.nextToken());
            if (combatant4 == null) {
                return 1;
            }
            combatant4.homeX = toScreenPosition(int1, int2)[0];
            combatant4.homeY = toScreenPosition(int1, int2)[1];
            try {
                combatant4.speed = Integer.parseInt(UiUtil2.nextToken());
            } catch (NumberFormatException ex) {
                combatant4.speed = ((combatant4.side == 0) ? 6 : 4);
            }
            return 1;
        }
        if (s.startsWith("<r>emotion")) {
            // Format id,timer,text,flag. parseTextBlocks splits the text into blocks, and a flag
            // of "n" pins the bubble above the combatant's current position, centred on the first
            // block.
            UiUtil2.setSource(s, 11, ",");
            final Combatant combatant5;
            if ((combatant5 = findCombatant(Integer.parseInt(UiUtil2.nextToken()))) == null) {
                return 0;
            }
            combatant5.emoteTimer = Integer.parseInt(UiUtil2.nextToken());
            combatant5.parseTextBlocks(UiUtil2.nextToken());
            if ("n".equals(UiUtil2.nextToken())) {
                combatant5.bubbleX = combatant5.x - combatant5.textBlocks[0].lineWidth / 2 + 8;
                combatant5.bubbleY = combatant5.y - 16;
            }
            return 1;
        }
        if (s.startsWith("<r>effect")) {
            // Setting animFrame to 2 makes paint draw arrows of the given animType above the
            // combatant whenever it has no speech bubble.
            UiUtil2.setSource(s, 10, ",");
            final Combatant combatant6 = findCombatant(Integer.parseInt(UiUtil2.nextToken()));
            if (combatant6 == null) {
                return 0;
            }
            combatant6.animFrame = 2;
            combatant6.animType = Integer.parseInt(UiUtil2.nextToken());
            return 1;
        }
        if (s.startsWith("<r>shut")) {
            // Only the exact text "1" after the prefix sets shutDown; anything else clears it.
            if (s.substring(7).equals("1")) {
                this.shutDown = true;
            } else {
                this.shutDown = false;
            }
            return 1;
        }
        return 0;
    }

    /**
     * Chooses the menu state after an action is sent. A playerControlled side reopens at entry 0
     * in pet mode. Otherwise an active pet menu is closed, a side with a pet opens the pet menu at
     * entry 0, and a side without one hides the menu. Closing the pet menu changes only the flag,
     * so menuIndex keeps whatever value the caller left.
     */
    private void resetMenu() {
        if (this.playerControlled) {
            this.menuIndex = 0;
            this.actionPrefix = null;
            this.petMenu = true;
            return;
        }
        if (this.petMenu) {
            this.petMenu = false;
            return;
        }
        if (this.ownPetCount > 0) {
            this.menuIndex = 0;
            this.actionPrefix = null;
            this.petMenu = true;
            return;
        }
        if (this.ownPetCount <= 0) {
            this.menuIndex = -1;
            this.petMenu = false;
        }
    }

    /**
     * Builds a combatant from a "<r>person" line. From index 15 the comma list holds the name, a
     * frame count k, k frame ids, then id, hp, maxHp, the dead flag, x and y. The side digit is at
     * index 10 and the facing digit at index 12. With k = 2, split[2] and split[3] are frames,
     * split[4] is the id and split[9] the y value.
     */
    private static Combatant parseCombatant(final String s) {
        final Combatant combatant;
        (combatant = new Combatant()).needsDraw = true;
        final String[] split = UiUtil2.split(s.substring(15), ",");
        final String s2 = split[0];
        final int int1 = Integer.parseInt(split[1]);
        combatant.frames = new int[int1];
        for (int i = 0; i < int1; ++i) {
            // An empty frame token leaves 0 in its slot. The count must be at least 1, because
            // frames[0] is read as the icon id.
            if (split[i + 2] != null && split[i + 2].length() > 0) {
                combatant.frames[i] = Integer.parseInt(split[i + 2]);
            }
        }
        // The frame list is kept only for icon ids up to 12 and from 21 to 28; other ids are drawn
        // with a null frame list.
        final int iconId = combatant.frames[0];
        if (iconId > 28) {
            combatant.frames = null;
        } else if (iconId < 21 && iconId > 12) {
            combatant.frames = null;
        }
        combatant.iconId = (short) iconId;
        if (Combatant.getFrame(combatant.iconId) != null) {
            combatant.iconHeight = Combatant.getFrame(combatant.iconId).maxHeight;
        }
        combatant.width = 32;
        combatant.id = (short) Integer.parseInt(split[2 + int1]);
        combatant.hp = Integer.parseInt(split[3 + int1]);
        combatant.maxHp = Integer.parseInt(split[4 + int1]);
        combatant.dead = "1".equals(split[5 + int1]);
        int n = 0;
        final String s3 = split[6 + int1];
        final String s4 = split[7 + int1];
        // An empty or "0" value counts as absent. Only a present y triggers the placement below,
        // which sets side, pose and screen position.
        if (s3 != null && !"".equals(s3) && !"0".equals(s3)) {
            combatant.homeX = Integer.parseInt(s3);
        }
        if (s4 != null && !"".equals(s4) && !"0".equals(s4)) {
            combatant.homeY = Integer.parseInt(s4);
            n = 1;
        }
        combatant.parseDialog(s2);
        if (combatant.npcName.startsWith(":")) {
            combatant.npcName = combatant.npcName.substring(1);
        }
        combatant.facing = (byte) (s.charAt(12) - '0');
        if (n != 0) {
            if (s.charAt(10) == '0') {
                combatant.side = 0;
            } else {
                combatant.side = 1;
            }
            if (combatant.facing == 0) {
                combatant.pose = 1;
            } else {
                combatant.pose = 3;
            }
            // The starting pose is stored in speed, and the 'r' action restores pose from it at
            // the end of a return move.
            combatant.speed = combatant.pose;
            final FrameSet icon = Combatant.getFrame(combatant.iconId);
            if (icon != null) {
                combatant.iconHeight = icon.maxHeight;
            } else {
                combatant.iconHeight = 40;
            }
            // x and y are grid cells, converted to the cell centre and then shifted to the sprite
            // anchor: x gains width/2 - 8, and y gains half the icon height rounded up. On the
            // fixed grid, cell (3,5) has centre (45,70); with width 32 and iconHeight 40 the
            // combatant stands at (53,90), which also becomes its home.
            combatant.x = toScreenPosition(combatant.homeX, combatant.homeY)[0] + combatant.width / 2 - 8;
            combatant.y = toScreenPosition(combatant.homeX, combatant.homeY)[1]
                    + (combatant.iconHeight + 1) / 2;
            combatant.homeX = combatant.x;
            combatant.homeY = combatant.y;
        }
        return combatant;
    }

    /**
     * Draws each combatant still marked needsDraw: a shadowed name unless Game.hideLabels is set,
     * the sprite in its pose, and for the selected combatant a pointer icon and its name redrawn
     * in nameColor. A combatant with iconId -1 or no FrameSet gets only its name.
     */
    private static void drawEffects(final Graphics graphics, final Vector vector) {
        int i = 0;
        while (i < vector.size()) {
            final Combatant combatant;
            int n = (combatant = (Combatant) vector.elementAt(i)).x;
            final int y;
            int n2 = y = combatant.y;
            if (combatant.needsDraw) {
                if (!Game.hideLabels) {
                    graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                    graphics.setColor(0);
                    graphics.drawString(combatant.npcName, n + 1, combatant.y - combatant.iconHeight - Game.fontHeight, 17);
                    graphics.setColor(16777215);
                    graphics.drawString(combatant.npcName, n, combatant.y - combatant.iconHeight - Game.fontHeight - 1, 17);
                }
                FrameSet iconFor = null;
                if (combatant.iconId != -1) {
                    iconFor = Combatant.getFrame(combatant.iconId);
                }
                if (iconFor == null) {
                    ++i;
                    continue;
                }
                // Dead combatants are forced into pose 14 when their id is below 20 and pose 13
                // otherwise, on every paint.
                if (combatant.dead) {
                    if (combatant.id < 20) {
                        combatant.pose = 14;
                    } else {
                        combatant.pose = 13;
                    }
                }
                combatant.iconHeight = iconFor.maxHeight;
                iconFor.paint(graphics, combatant.frames, n, y, combatant.pose, Game.tick);
                int n3;
                // The pointer icon sits 20 pixels in front of the sprite according to facing, a
                // further 10 pixels right for side 0, and halfway up the sprite. For facing 0 and
                // 1, icon 40 is used for facing 1 and icon 41 for facing 0 on either side.
                if (combatant.facing == 1) {
                    n3 = n + 20;
                } else {
                    n3 = n - 20;
                }
                if (combatant.selected) {
                    n2 = y - combatant.iconHeight / 2 - 2;
                    if (combatant.side == 0) {
                        if (combatant.facing == 1) {
                            Game.canvas.drawIcon(graphics, n3 + 10, n2, 40);
                        } else {
                            Game.canvas.drawIcon(graphics, n3 + 10, n2, 41);
                        }
                    } else if (combatant.facing == 0) {
                        Game.canvas.drawIcon(graphics, n3, n2, 41);
                    } else {
                        Game.canvas.drawIcon(graphics, n3, n2, 40);
                    }
                }
                // The selected name is drawn at the same spot as the plain label, so it covers the
                // label in nameColor, and it still shows when labels are hidden.
                if (combatant.selected) {
                    final int x = combatant.x;
                    final int n4 = combatant.y - combatant.iconHeight - Game.fontHeight - 10;
                    Game.drawText(graphics, x + 1, n4 + 10, combatant.npcName, 0, 17);
                    Game.drawText(graphics, x, n4 + 9, combatant.npcName, combatant.nameColor, 17);
                }
                ++i;
                continue;
            }
            ++i;
        }
    }

    // Moves the selection to the next (or previous) combatant matching the mode, wrapping around.
    private Combatant selectTarget(final int n, final boolean b) {
        if (n == 8) {
            return null;
        }
        final int size = BattleScreen.combatants.size();
        for (int i = 0; i < size; ++i) {
            ((Combatant) BattleScreen.combatants.elementAt(i)).selected = false;
        }
        if (b) {
            for (int j = this.targetIndex + 1; j < size; ++j) {
                final Combatant combatant = (Combatant) BattleScreen.combatants.elementAt(j);
                if (this.matchesTargetMode(n, combatant)) {
                    this.targetIndex = (byte) j;
                    combatant.selected = true;
                    return combatant;
                }
            }
            for (int j = 0; j <= this.targetIndex; ++j) {
                final Combatant combatant = (Combatant) BattleScreen.combatants.elementAt(j);
                if (this.matchesTargetMode(n, combatant)) {
                    this.targetIndex = (byte) j;
                    combatant.selected = true;
                    return combatant;
                }
            }
        } else {
            for (int k = this.targetIndex - 1; k >= 0; --k) {
                final Combatant combatant = (Combatant) BattleScreen.combatants.elementAt(k);
                if (this.matchesTargetMode(n, combatant)) {
                    this.targetIndex = (byte) k;
                    combatant.selected = true;
                    return combatant;
                }
            }
            for (int k = size - 1; k >= this.targetIndex; --k) {
                final Combatant combatant = (Combatant) BattleScreen.combatants.elementAt(k);
                if (this.matchesTargetMode(n, combatant)) {
                    this.targetIndex = (byte) k;
                    combatant.selected = true;
                    return combatant;
                }
            }
        }
        return null;
    }

    /**
     * Modes: 0 is the combatant whose id is ownId + 3; 1 and 3 are live side 0; 2 and 4 are live
     * side 1; 5 is anyone alive; 6 is the player's own id; 7 is dead side 0; 9 is dead side 1; 10
     * is all of side 0; 11 is all of side 1; 12 is everyone. Mode 8 and any other value match
     * nothing.
     */
    private boolean matchesTargetMode(final int n, final Combatant combatant) {
        switch (n) {
            case 0: {
                if (combatant.id == this.ownId + 3) {
                    return true;
                }
                break;
            }
            case 1: {
                if (combatant.side == 0 && !combatant.dead) {
                    return true;
                }
                break;
            }
            case 2: {
                if (combatant.side == 1 && !combatant.dead) {
                    return true;
                }
                break;
            }
            case 3: {
                if (combatant.side == 0 && !combatant.dead) {
                    return true;
                }
                break;
            }
            case 4: {
                if (combatant.side == 1 && !combatant.dead) {
                    return true;
                }
                break;
            }
            case 9: {
                if (combatant.side == 1 && combatant.dead) {
                    return true;
                }
                break;
            }
            case 5: {
                if (!combatant.dead) {
                    return true;
                }
                break;
            }
            case 6: {
                if (combatant.id == this.ownId) {
                    return true;
                }
                break;
            }
            case 7: {
                if (combatant.side == 0 && combatant.dead) {
                    return true;
                }
                break;
            }
            case 10: {
                if (combatant.side == 0) {
                    return true;
                }
                break;
            }
            case 11: {
                if (combatant.side == 1) {
                    return true;
                }
                break;
            }
            case 12: {
                return true;
            }
        }
        return false;
    }

    // Returns non-zero once the action is finished and can be dropped.
    private byte runAction(final Graphics graphics, final BattleAction battleAction) {
        // n counts ticks since the action's start time; before that time the action waits and
        // returns 0. The command character picks the effect. Most branches run again on each paint
        // until they return non-zero, so one-time work is guarded by comparing the tick with the
        // start time or by nulling the action's text fields after use.
        if (Game.tick >= battleAction.time) {
            final int n = Game.tick - battleAction.time;
            Combatant combatant;
            Combatant combatant2;
            if (battleAction.command == '0') {
                combatant = findCombatant(battleAction.actorId);
                // Command '0': for the first two ticks the actor moves 8 pixels per call, left for
                // facing 1 and right otherwise; from tick 4 it stands 16 pixels from home. Without
                // an animation sequence the action finishes at tick 2.
                if (n < 2) {
                    if (combatant.facing == 1) {
                        final Combatant combatant3 = combatant;
                        combatant3.x -= 8;
                    } else {
                        final Combatant combatant4 = combatant;
                        combatant4.x += 8;
                    }
                }
                if (battleAction.popupText != null) {
                    this.addDamageEffect(combatant, battleAction);
                }
                if (battleAction.healText != null) {
                    this.addTextEffect(combatant, battleAction);
                }
                if (battleAction.text != null) {
                    this.addBubble(combatant, battleAction);
                }
                if (n >= 4) {
                    combatant.x = combatant.homeX + (combatant.facing * 2 - 1) * 16;
                    combatant.y = combatant.homeY;
                }
                if (battleAction.sequence != -1) {
                    if (playActionFrame(graphics, battleAction, combatant.x, combatant.y, combatant.x, combatant.y,
                            battleAction.time, Game.tick) > 0) {
                        return 1;
                    }
                } else if (n >= 2) {
                    return 1;
                }
            } else if (battleAction.command == '1') {
                combatant2 = findCombatant(battleAction.actorId);
                combatant = findCombatant(battleAction.targetId);
                // Command '1': for four ticks the actor closes a quarter of the remaining gap, so
                // with integer division a gap of 80 shrinks to 60, 45, 34 and 26. It then snaps to
                // 4 pixels beside the target, and after tick 4 it returns to 16 pixels from home
                // and finishes.
                if (n < 4) {
                    combatant2.x += (combatant.x - combatant2.x) / 4;
                    combatant2.y += (combatant.y - combatant2.y) / 4;
                } else {
                    if (combatant2.side == 0) {
                        combatant2.x = combatant.x - 4;
                    } else {
                        combatant2.x = combatant.x + 4;
                    }
                    combatant2.y = combatant.y;
                }
                if (battleAction.text != null) {
                    this.addSideBubble(combatant2, battleAction);
                }
                if (n > 4) {
                    combatant2.x = combatant2.homeX + (combatant2.side * -2 + 1) * 16;
                    combatant2.y = combatant2.homeY;
                    return 1;
                }
            } else if (battleAction.command == '2') {
                combatant2 = findCombatant(battleAction.actorId);
                if (battleAction.text != null) {
                    this.addBubble(combatant2, battleAction);
                }
                // The damage popup waits until tick 3, while the bubble and heal text appear at
                // once.
                if (n > 2 && battleAction.popupText != null) {
                    this.addDamageEffect(combatant2, battleAction);
                }
                if (battleAction.healText != null) {
                    this.addTextEffect(combatant2, battleAction);
                }
                if (playActionFrame(graphics, battleAction, combatant2.x, combatant2.y, combatant2.x, combatant2.y,
                        battleAction.time, Game.tick) > 0) {
                    return 1;
                }
            } else if (battleAction.command == '3') {
                combatant2 = findCombatant(battleAction.actorId);
                final int x = combatant2.x;
                int y = combatant2.y;
                int n2;
                int n3;
                // Command '3' animates from the actor to a point. Target -1 means the actor's own
                // edge (x 32 for side 0, screenWidth - 32 otherwise, so 208 on a 240 screen), and
                // target 0 the opposite edge; both use half the screen height and move the start
                // to that height too. Any other target id uses that combatant's position.
                if (battleAction.targetId == -1) {
                    if (combatant2.side == 0) {
                        n2 = 32;
                    } else {
                        n2 = this.screenWidth - 32;
                    }
                    n3 = y = this.screenHeight / 2;
                } else if (battleAction.targetId == 0) {
                    if (combatant2.side == 0) {
                        n2 = this.screenWidth - 32;
                    } else {
                        n2 = 32;
                    }
                    n3 = y = this.screenHeight / 2;
                } else {
                    final Combatant combatant5 = findCombatant(battleAction.targetId);
                    n2 = combatant5.x;
                    n3 = combatant5.y;
                }
                if (battleAction.text != null) {
                    this.addSideBubble(combatant2, battleAction);
                }
                if (playActionFrame(graphics, battleAction, x, y, n2, n3, battleAction.time,
                        Game.tick) > 0) {
                    return 1;
                }
            } else {
                if (battleAction.command == '4') {
                    // Commands '4' to '8' and 'c' take effect in a single call and finish at once.
                    findCombatant(battleAction.actorId).dead = true;
                    return 1;
                }
                if (battleAction.command == '5') {
                    combatant2 = findCombatant(battleAction.actorId);
                    combatant2.dead = false;
                    if (combatant2.facing == 0) {
                        combatant2.pose = 1;
                    } else {
                        combatant2.pose = 3;
                    }
                    return 1;
                }
                if (battleAction.command == '6') {
                    if ((combatant2 = findCombatant(battleAction.actorId)) != null) {
                        combatant2.x = combatant2.homeX + 16 * (combatant2.side * 2 - 1);
                    }
                    return 1;
                }
                if (battleAction.command == '7') {
                    this.addBanner(battleAction);
                    battleAction.text = null;
                    return 1;
                }
                if (battleAction.command == '8') {
                    Game.messages.addElement(battleAction.text);
                    battleAction.text = null;
                    return 1;
                }
                if (battleAction.command == '9') {
                    // Round end: every combatant returns home, the menu is scheduled to reopen
                    // after 6 paints unless the fight has ended, and "eft " is sent. The result 2
                    // is simply non-zero, so paint removes the action.
                    ++this.roundNumber;
                    final int size = BattleScreen.combatants.size();
                    for (int i = 0; i < size; ++i) {
                        final Combatant combatant6 = (Combatant) BattleScreen.combatants.elementAt(i);
                        combatant6.x = combatant6.homeX;
                        combatant6.y = combatant6.homeY;
                    }
                    if (!this.fightEnded) {
                        this.delayTicks = 6;
                        this.showHpBars = true;
                    }
                    Game.sendCommand("eft ");
                    return 2;
                }
                if (battleAction.command == 'a') {
                    // Command 'a' repeats the animation on a grid of cellSize squares centred on
                    // the screen, each copy placed at its cell's left edge and bottom. A cellSize
                    // of 40 on 240 by 320 gives 6 by 8 copies from origin (0,0). The results are
                    // ORed, and -1 cannot occur here because the start time has passed, so any
                    // copy reporting 1 ends the action.
                    final int columns = Game.screenWidth / battleAction.cellSize;
                    final int rows = Game.screenHeight / battleAction.cellSize;
                    final int originX = Game.screenWidth - columns * battleAction.cellSize >> 1;
                    final int originY = Game.screenHeight - rows * battleAction.cellSize >> 1;
                    int result = 0;
                    for (int col = 0; col < columns; ++col) {
                        for (int row = 0; row < rows; ++row) {
                            result |= playActionFrame(graphics, battleAction,
                                    originX + col * battleAction.cellSize,
                                    originY + row * battleAction.cellSize + battleAction.cellSize,
                                    originX + col * battleAction.cellSize,
                                    originY + row * battleAction.cellSize + battleAction.cellSize,
                                    battleAction.time, Game.tick);
                        }
                    }
                    if (result > 0) {
                        return 1;
                    }
                } else if (battleAction.command == 'b') {
                    // Command 'b' converts its position on the first tick and writes the screen
                    // values back into posX and posY, so later ticks use them as they are.
                    if (Game.tick == battleAction.time) {
                        final int[] position = toScreenPosition(battleAction.posX, battleAction.posY);
                        battleAction.posX = position[0];
                        battleAction.posY = position[1];
                    }
                    if (playActionFrame(graphics, battleAction, battleAction.posX, battleAction.posY, battleAction.posX,
                            battleAction.posY, battleAction.time, Game.tick) > 0) {
                        return 1;
                    }
                } else {
                    if (battleAction.command == 'c') {
                        return 1;
                    }
                    if (battleAction.command == 's') {
                        final int[] position = toScreenPosition(battleAction.posX, battleAction.posY);
                        this.addCenterText(battleAction, position[0], position[1]);
                        return 1;
                    }
                    if (battleAction.command == 'z') {
                        findCombatant(battleAction.actorId);
                        final int index;
                        if ((index = battleAction.text.indexOf("\u001e")) > 0) {
                            battleAction.text.substring(0, index);
                            Integer.parseInt(battleAction.text.substring(index + 1), 16);
                        }
                        return 1;
                    }
                    if (battleAction.command == 'x') {
                        // Command 'x' moves the actor to a converted point over duration ticks,
                        // and duration must be non-zero. The velocity is fixed on the first tick
                        // with integer division, so a 50-pixel move over 4 ticks steps 12 pixels
                        // at a time, and the snap at the end covers the last 2 pixels.
                        final Combatant combatant8 = findCombatant(battleAction.actorId);
                        final int[] target = toScreenPosition(battleAction.posX, battleAction.posY);
                        final FrameSet iconFor = Combatant.getFrame(combatant8.iconId);
                        if (iconFor != null) {
                            combatant8.iconHeight = iconFor.maxHeight;
                        } else {
                            // Without a FrameSet the width is zeroed as well, so the target offset
                            // becomes -8 in x and 0 in y.
                            combatant8.iconHeight = (combatant8.width = 0);
                        }
                        target[0] = target[0] + combatant8.width / 2 - 8;
                        target[1] += (combatant8.iconHeight + 1) / 2;
                        if (battleAction.time == Game.tick) {
                            combatant8.velocityX = (target[0] - combatant8.x) / battleAction.duration;
                            combatant8.velocityY = (target[1] - combatant8.y) / battleAction.duration;
                        }
                        // A lowercase letter picks a walking pose only when a FrameSet exists: 'l'
                        // gives 2, and 'd', 'u' and 'r' give 4, while other letters keep the pose.
                        // Any other value is parsed as the pose number.
                        if (battleAction.value.charAt(0) >= 'a' && battleAction.value.charAt(0) <= 'z') {
                            if (iconFor != null) {
                                switch (battleAction.value.charAt(0)) {
                                    case 'd':
                                    case 'u': {
                                        combatant8.pose = 4;
                                        break;
                                    }
                                    case 'l': {
                                        combatant8.pose = 2;
                                        break;
                                    }
                                    case 'r': {
                                        combatant8.pose = 4;
                                        break;
                                    }
                                }
                            }
                        } else {
                            combatant8.pose = (byte) Integer.parseInt(battleAction.value);
                        }
                        // At the end the pose steps down: 6 becomes 1, 5 becomes 3, and any other
                        // pose drops by 1. Dead actors do not move along the way but still snap to
                        // the target here.
                        if (Game.tick >= battleAction.time + battleAction.duration) {
                            combatant8.x = target[0];
                            combatant8.y = target[1];
                            if (combatant8.pose == 6) {
                                combatant8.pose = 1;
                            } else if (combatant8.pose == 5) {
                                combatant8.pose = 3;
                            } else {
                                final Combatant combatant11 = combatant8;
                                --combatant11.pose;
                            }
                            return 1;
                        }
                        if (!combatant8.dead) {
                            combatant8.x += combatant8.velocityX;
                            combatant8.y += combatant8.velocityY;
                        }
                    } else if (battleAction.command == 'r') {
                        // Command 'r' brings one actor, or every combatant when actorId is
                        // negative, back home over duration ticks. On the first tick a combatant
                        // with a FrameSet takes pose 1 or 3 by side; at the end each combatant's
                        // pose is restored from its speed field.
                        Vector<Combatant> combatants;
                        (combatants = new Vector<Combatant>()).removeAllElements();
                        if (battleAction.actorId > -1) {
                            combatants.addElement(findCombatant(battleAction.actorId));
                        } else {
                            combatants = (Vector<Combatant>) BattleScreen.combatants;
                        }
                        for (int i = 0; i < combatants.size(); ++i) {
                            final Combatant combatant9 = combatants.elementAt(i);
                            if (battleAction.time == Game.tick) {
                                combatant9.velocityX = (combatant9.homeX - combatant9.x) / battleAction.duration;
                                combatant9.velocityY = (combatant9.homeY - combatant9.y) / battleAction.duration;
                                if (Combatant.getFrame(combatant9.iconId) != null) {
                                    if (combatant9.side == 0) {
                                        combatant9.pose = 1;
                                    } else {
                                        combatant9.pose = 3;
                                    }
                                }
                            }
                            if (Game.tick >= battleAction.time + battleAction.duration) {
                                combatant9.x = combatant9.homeX;
                                combatant9.y = combatant9.homeY;
                                combatant9.pose = (byte) combatant9.speed;
                                continue;
                            }
                            combatant9.x += combatant9.velocityX;
                            combatant9.y += combatant9.velocityY;
                        }
                        if (Game.tick >= battleAction.time + battleAction.duration) {
                            return 1;
                        }
                    } else {
                        // Command 'y' only shows its popups, which are nulled after the first
                        // call, and returns 0, so the action stays in the queue.
                        if (battleAction.command == 'y') {
                            combatant = findCombatant(battleAction.actorId);
                            if (battleAction.popupText != null) {
                                this.addDamageEffect(combatant, battleAction);
                            }
                            if (battleAction.healText != null) {
                                this.addTextEffect(combatant, battleAction);
                            }
                            return 0;
                        }
                        if (battleAction.command == 'q') {
                            // Command 'q' starts a quake with x 0 and y taken from posX.
                            Game.quakeX = 0;
                            Game.quakeY = battleAction.posX;
                            return 1;
                        }
                        if (battleAction.command == 'e') {
                            // Commands 'e' and 'h' become "<r>emotion" and "<r>effect" lines in
                            // Game.messages, in the form parseCommand reads.
                            Game.messages.addElement("<r>emotion " + battleAction.text);
                            return 1;
                        }
                        if (battleAction.command == 'h') {
                            Game.messages.addElement("<r>effect " + battleAction.text);
                            return 1;
                        }
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Plays one tick of an animation that moves from (n, n2) to (n3, n4), started at tick n5, with
     * n6 the current tick. It returns -1 before the start, 1 once past the last frame, and 0
     * otherwise. The length is the longer of the actor's sequence and the second sprite's
     * sequence, or 4 when the actor's sequence length is 0, even if the second sprite has one.
     */
    private static byte playActionFrame(final Graphics graphics, final BattleAction battleAction, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        final int n7 = n6 - n5;
        if (n7 < 0) {
            return -1;
        }
        int n8 = 4;
        int length = 0;
        int length2 = 0;
        Combatant combatant = null;
        FrameSet icon = null;
        FrameSet icon2 = null;
        if (battleAction.sequence != -1 && (icon = Combatant.getFrame((combatant = findCombatant(battleAction.actorId)).iconId)) != null) {
            length = icon.sequences[battleAction.sequence].length;
        }
        if (battleAction.secondIconId != -1 && (icon2 = Combatant.getFrame(battleAction.secondIconId)) != null) {
            length2 = icon2.sequences[battleAction.secondSequence].length;
        }
        if (length > 0) {
            n8 = ((length > length2) ? length : length2);
        }
        if (n7 > n8) {
            return 1;
        }
        int n9;
        int n10;
        // Each tick places the sprite at the start plus the full distance divided by the ticks
        // left, which is not linear: from 0 to 100 with length 4, ticks 0 to 3 give 25, 33, 50 and
        // 100, and tick 4 gives the end point.
        if (n7 != n8) {
            n9 = (n3 - n) / (n8 - n7) + n;
            n10 = (n4 - n2) / (n8 - n7) + n2;
        } else {
            n9 = n3;
            n10 = n4;
        }
        // Each sprite draws only while the elapsed tick is within its own sequence. Drawing the
        // actor clears its needsDraw, so drawEffects skips its idle frame on this paint.
        if (icon != null && length > n7) {
            icon.paint(graphics, combatant.frames, n9, n10, battleAction.sequence, n7);
            combatant.needsDraw = false;
        }
        if (icon2 != null && length2 > n7) {
            icon2.paint(graphics, null, n9, n10, battleAction.secondSequence, n7);
        }
        return 0;
    }

    /**
     * Shows a damage number above the combatant. popupText is "amount" or "amount|trajectory" (124
     * is '|'); without a trajectory, one from 0 to 2 is picked at random. A leading '+' is also
     * removed from the shown text, and the amount is added to pendingDamage, so "+30|1" shows 30
     * on trajectory 1 and adds 30. The text must parse as an integer.
     */
    private void addDamageEffect(final Combatant combatant, final BattleAction battleAction) {
        final JumpTrail jumpTrail;
        (jumpTrail = new JumpTrail()).textAnchor = 2;
        final int index;
        if ((index = battleAction.popupText.indexOf(124)) == -1) {
            jumpTrail.text = battleAction.popupText;
            jumpTrail.trajectoryIndex = (byte) (Math.abs(Game.random.nextInt()) % 3);
        } else {
            jumpTrail.text = battleAction.popupText.substring(0, index);
            jumpTrail.trajectoryIndex = Byte.parseByte(
                    battleAction.popupText.substring(index + 1, battleAction.popupText.length()));
        }
        jumpTrail.step = 0;
        jumpTrail.forward = (combatant.side == 0);
        jumpTrail.x = combatant.x - 8;
        jumpTrail.y = combatant.y - combatant.iconHeight - 8;
        jumpTrail.targetY = jumpTrail.y - 4;
        jumpTrail.targetX = jumpTrail.x;
        jumpTrail.speed = 2;
        this.effects.addElement(jumpTrail);
        // Nulling the field stops later runAction calls for the same action from adding this popup
        // again.
        battleAction.popupText = null;
        // pendingDamage is kept for 15 paints before paint clears it.
        combatant.timer = 15;
        if (jumpTrail.text.charAt(0) == '+') {
            jumpTrail.text = jumpTrail.text.substring(1);
        }
        combatant.pendingDamage += Integer.parseInt(jumpTrail.text);
    }

    /**
     * Follows the same text and trajectory rules as addDamageEffect, but for healText with anchor
     * 1, and without the '+' handling, the timer or pendingDamage.
     */
    private void addTextEffect(final Combatant combatant, final BattleAction battleAction) {
        final JumpTrail jumpTrail;
        (jumpTrail = new JumpTrail()).textAnchor = 1;
        final int index;
        if ((index = battleAction.healText.indexOf(124)) == -1) {
            jumpTrail.text = battleAction.healText;
            jumpTrail.trajectoryIndex = (byte) (Math.abs(Game.random.nextInt()) % 3);
        } else {
            jumpTrail.text = battleAction.healText.substring(0, index);
            jumpTrail.trajectoryIndex = Byte.parseByte(
                    battleAction.healText.substring(index + 1, battleAction.healText.length()));
        }
        jumpTrail.step = 0;
        jumpTrail.forward = (combatant.side == 0);
        jumpTrail.x = combatant.x - 8;
        jumpTrail.y = combatant.y - combatant.iconHeight - 8;
        jumpTrail.targetY = jumpTrail.y - 4;
        jumpTrail.targetX = jumpTrail.x;
        jumpTrail.speed = 2;
        this.effects.addElement(jumpTrail);
        battleAction.healText = null;
    }

    /**
     * The speech text is wrapped with a 1000-pixel limit and placed at the left edge for side 0 or
     * 10 pixels in from the right edge otherwise, at the top of the sprite.
     */
    private void addBubble(final Combatant combatant, final BattleAction battleAction) {
        final JumpTrail jumpTrail;
        (jumpTrail = new JumpTrail()).line = new RichText();
        jumpTrail.line.wrapText(battleAction.text, 0, 1000, '9', '9');
        jumpTrail.getWidth();
        if (combatant.side == 0) {
            jumpTrail.x = 0;
        } else {
            jumpTrail.x = Game.screenWidth - jumpTrail.width - 10;
        }
        jumpTrail.y = combatant.y - combatant.iconHeight;
        jumpTrail.step = 4;
        this.effects.addElement(jumpTrail);
        battleAction.text = null;
    }

    /**
     * Like addBubble, but the text slides between one third and two thirds of the width at speed 3
     * (80 and 160 on a 240 screen), starting from the third on the actor's side.
     */
    private void addSideBubble(final Combatant combatant, final BattleAction battleAction) {
        final JumpTrail jumpTrail;
        (jumpTrail = new JumpTrail()).line = new RichText();
        jumpTrail.line.wrapText(battleAction.text, 0, 1000, '9', '9');
        jumpTrail.getWidth();
        if (combatant.side == 0) {
            jumpTrail.x = this.screenWidth / 3;
            jumpTrail.targetX = this.screenWidth / 3 * 2;
        } else {
            jumpTrail.x = this.screenWidth / 3 * 2;
            jumpTrail.targetX = this.screenWidth / 3;
        }
        jumpTrail.speed = 3;
        jumpTrail.step = 4;
        this.effects.addElement(jumpTrail);
        battleAction.text = null;
    }

    /**
     * A static banner centred horizontally a quarter of the way down; its step count is the
     * action's duration.
     */
    private void addBanner(final BattleAction battleAction) {
        final JumpTrail jumpTrail;
        (jumpTrail = new JumpTrail()).line = new RichText();
        jumpTrail.line.wrapText(battleAction.text, 0, 1000, '9', '9');
        jumpTrail.getWidth();
        jumpTrail.x = this.screenWidth / 2 - jumpTrail.width / 2;
        jumpTrail.targetX = jumpTrail.x;
        jumpTrail.y = this.screenHeight / 4;
        jumpTrail.targetY = jumpTrail.y;
        jumpTrail.speed = 0;
        jumpTrail.step = battleAction.duration;
        this.effects.addElement(jumpTrail);
        battleAction.text = null;
    }

    /**
     * Static text centred on (n, n2); half the font height is used to centre it vertically.
     */
    private void addCenterText(final BattleAction battleAction, final int n, final int n2) {
        final JumpTrail jumpTrail;
        (jumpTrail = new JumpTrail()).line = new RichText();
        jumpTrail.line.wrapText(battleAction.text, 0, 1000, '9', '9');
        jumpTrail.getWidth();
        jumpTrail.x = n - (jumpTrail.width >> 1);
        jumpTrail.y = n2 - (Game.fontHeight >> 1);
        jumpTrail.targetX = jumpTrail.x;
        jumpTrail.targetY = jumpTrail.y;
        jumpTrail.speed = 0;
        jumpTrail.step = 4;
        this.effects.addElement(jumpTrail);
        battleAction.text = null;
    }

    // Negative n refers to combatant n2; 0..21 is a grid cell centre, 22..43 a cell corner.
    private static int[] toScreenPosition(final int n, final int n2) {
        // On the fixed grid, cell (3,5) gives (45,70) and corner (25,30) gives (40,52). A negative
        // n requires n2 to name an existing combatant: -1 returns its mid-height, -2 its y, and
        // other negatives y plus half the icon height. An n of 44 or more returns (0,0).
        final int[] array = new int[2];
        if (n < 0) {
            final Combatant combatant = findCombatant(n2);
            array[0] = combatant.x;
            if (n == -1) {
                array[1] = combatant.y - combatant.iconHeight / 2;
            } else if (n == -2) {
                array[1] = combatant.y;
            } else {
                array[1] = combatant.y + combatant.iconHeight / 2;
            }
        } else if (n < 22) {
            array[0] = BattleScreen.gridOriginX + BattleScreen.cellWidth * n + (BattleScreen.cellWidth >> 1);
            array[1] = BattleScreen.gridOriginY + BattleScreen.cellHeight * n2 + (BattleScreen.cellHeight >> 1);
        } else if (n < 44) {
            array[0] = BattleScreen.gridOriginX + BattleScreen.cellWidth * (n - 22);
            array[1] = BattleScreen.gridOriginY + BattleScreen.cellHeight * (n2 - 26);
        }
        return array;
    }

    // Null when no combatant has the id.
    private static Combatant findCombatant(final int n) {
        // Scans in list order, so when ids repeat, the first combatant wins.
        int i = 0;
        while (i < BattleScreen.combatants.size()) {
            final Combatant combatant = (Combatant) BattleScreen.combatants.elementAt(i);
            if (n == combatant.id) {
                return combatant;
            }
            ++i;
        }
        return null;
    }

    /**
     * Ends the target choice and unmarks every combatant. targetIndex is kept, so the next choice
     * starts from it.
     */
    private void clearSelection() {
        this.targetMode = -1;
        final int size = BattleScreen.combatants.size();
        for (int i = 0; i < size; ++i) {
            ((Combatant) BattleScreen.combatants.elementAt(i)).selected = false;
        }
    }

    /**
     * Reports "cq" to MultiME.classLoaded, as the static block does, and resets modeIndex.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cq");
        modeIndex = 0;
    }

    /**
     * Releases the shared combatants list and zeroes the grid values and modeIndex in one chained
     * assignment. A new BattleScreen must be built before the static helpers are used again.
     */
    public static void staticSuperCleaningRoutine() {
        BattleScreen.combatants = null;
        gridOriginX = (gridOriginY = (cellWidth = (cellHeight = (modeIndex = 0))));
    }

    static {
        // Runs once at class load and does the same work as staticClinitSuperClone.
        MultiME.classLoaded("cq");
        BattleScreen.modeIndex = 0;
    }
}
