/*
 * Runs a turn-based battle screen: server lines starting with "<r>" become state changes or queued
 * Action objects, paint plays those actions frame by frame, and key and pointer input become
 * commands sent through GameContext. processMessages passes each string to handleCommand. That
 * method fills the static persons vector with Actor3 entries, updates menu and targeting state, or
 * queues actions. paint then advances every queued action with runAction, drops finished ones, and
 * draws actors, health bars, floating texts, speech bubbles and the command menu. Input first
 * moves menuCursor over five entries, then lets targetMode and targetIndex pick an actor through
 * findTarget; confirming sends pendingAction followed by that actor's id. The constructor sets the
 * static grid fields that getPosition uses to turn cells into pixels, so an instance must exist
 * before any position is resolved.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class BattleScreen3 implements InputListener {
	/**
	 * Drawn at the top centre while auto battle is on; paint reloads it if it is null.
	 */
	public Image autoIcon;

	/**
	 * Set by "<r>skill"; null makes the skill entry post a "no skill" chat message instead of
	 * opening a skill list.
	 */
	public String skillName;

	/**
	 * While true, paint draws two bars under every actor, one scaled from hp and one from maxHp.
	 */
	public boolean showBars;

	/**
	 * Set by "<r>item"; null makes the item entry post an "empty bag" chat message.
	 */
	public String itemName;

	/**
	 * Compared with actorId in matchesFilter modes 0 and 6 and when tapping a target.
	 */
	public int playerId;

	/**
	 * Set by "<r>user" when the character after the tag is '0'. If it is set and petCount is not
	 * positive, paint keeps the menu closed.
	 */
	public boolean playerTurn;

	/**
	 * Counts paint frames after a round ends: a type 57 action sets it to 6, and when it reaches 0
	 * the menu reopens. -1 means idle.
	 */
	public byte transitionTimer;

	/**
	 * Starts at 1, grows by one per end-of-round action and is shown in the top banner.
	 */
	public byte round;

	/**
	 * -1 means the command menu is closed; 0 to 4 selects a row of menuLabels and a slot in
	 * drawMenu.
	 */
	public byte menuCursor;

	/**
	 * Together with gridOffsetY, centres the 22 by 26 cell battle grid on the screen; set by the
	 * constructor.
	 */
	public static int gridOffsetX;

	public static int gridOffsetY;

	/**
	 * Pixel size of one grid cell: screen width divided by 22 columns.
	 */
	public static int cellWidth;

	/**
	 * Screen height divided by 26 rows.
	 */
	public static int cellHeight;

	/**
	 * Set by "<r>pets"; shown when the pet skill entry is confirmed.
	 */
	public String petSkill;

	/**
	 * Choice timer shown under the battle. It drops by one on ticks divisible by 10, is -1 while
	 * actions play, and clears targeting once it goes below zero.
	 */
	public int countdown;

	/**
	 * Static so that the static helpers findPerson, getPosition and parsePerson can reach it. Its
	 * order defines the indices that targetIndex and the pointer hit tests use.
	 */
	public static Vector persons;

	/**
	 * MoveAnimator2 entries; paint animates each one and removes it once animate returns true.
	 */
	public Vector floatTexts;

	/**
	 * Queued Action objects, kept in arrival order; paint removes each one after runAction reports
	 * it finished.
	 */
	public Vector actions;

	public static byte attackMode;

	/**
	 * -1 when no target is being chosen; otherwise the filter mode passed to matchesFilter.
	 */
	public byte targetMode;

	/**
	 * Index into persons of the actor currently marked as the target.
	 */
	public byte targetIndex;

	public int width;

	public int height;

	/**
	 * Number of pets, read from the single digit in "<r>ownpet". A positive value lets the pet
	 * take its own turn after the player.
	 */
	public int petCount;

	/**
	 * Once set by "<r>endfight", the end-of-round action no longer restarts the menu timer.
	 */
	public boolean fightEnded;

	public Image menuImage;

	/**
	 * True while the menu chooses for the pet. paint then shows the last label of each menuLabels
	 * row, and confirming takes the pet branch of handleKey.
	 */
	public boolean petTurn;

	public Image background;

	public Image statusImage;

	/**
	 * One image serves as the bar frame and the bar fills; paint picks the part it needs through
	 * clip windows.
	 */
	public Image bloodImage;

	/**
	 * Command prefix ending in a space; handleKey or handleCommand appends the chosen actor's id
	 * before sending it.
	 */
	public String pendingAction;

	/**
	 * One row per menu slot. The second column, where a row has one, is the pet's label;
	 * single-entry rows serve both player and pet.
	 */
	public String[][] menuLabels = { { "普通攻击", "宠物攻击" }, { "使用技能", "宠物技能" },
			{ "使用物品" }, { "防御" }, { "逃跑" } };

	/**
	 * Set by "<r>shut 1"; while true, moving the cursor jumps over slot 1, the skill entry, in
	 * both directions.
	 */
	public boolean skipNext;

	static {
		// Reports the class load to MultiME and resets attackMode; staticClinitSuperClone repeats
		// these two steps.
		MultiME.classLoaded("o");
		attackMode = 0;
	}

	/**
	 * Fixes the logical screen at 240 by 320, lays out the grid, resets quake and tick counters,
	 * and creates empty actor, action and float-text lists.
	 */
	public BattleScreen3() {
		round = 1;
		menuCursor = -1;
		countdown = 25;

		GameContext.screenWidth = 240;
		GameContext.screenHeight = 320;

		width = GameContext.screenWidth;
		height = GameContext.screenHeight;

		statusImage = GameContext.loadImage("sa");
		// With a 240 by 320 screen, cells are 240/22 = 10 by 320/26 = 12 pixels.
		cellWidth = width / 22;
		cellHeight = height / 26;

		// The grid's leftover space is split evenly: (240 - 220) >> 1 = 10 and (320 - 312) >> 1 =
		// 4 pixels.
		gridOffsetX = width - cellWidth * 22 >> 1;
		gridOffsetY = height - cellHeight * 26 >> 1;

		GameContext.quakeY = -1;
		GameContext.quakeX = -1;

		GameContext.turnTick = GameContext.actionTick = 0;

		// Blanks earlier "<pmg" messages in place rather than removing them, so the loop index
		// stays valid.
		for (int i = 0; i < GameContext.messages.size(); ++i) {
			String text;

			if ((text = (String) GameContext.messages.elementAt(i)).startsWith("<pmg")) {
				GameContext.messages.setElementAt("", i);
			}
		}

		BattleScreen3.persons = new Vector();
		actions = new Vector();
		floatTexts = new Vector();
		targetMode = -1;
		autoIcon = GameContext.loadImage("auto");
		
		bloodImage = GameContext.loadImage("blood");
		menuImage = GameContext.loadImage("fmenu");

		for (int i = 0; i < GameContext.chat.lines.size(); ++i) {
			if (!GameContext.chat.lines.elementAt(i).equals(GameContext.chat.speaker)) {
				GameContext.chat.lines.removeElementAt(i);
			}
		}

		GameContext.chat.autoScroll = false;
		GameContext.waiting = false;
	}

	/**
	 * Every path returns -1000. '*' cycles attackMode and digits 1, 3, 7 and 9 act first; the
	 * other keys drive the open command menu, or else target selection. Both are ignored while
	 * auto battle is on.
	 */
	public final int handleKey(final int key) {
		if (key == -1000) {
			return -1000;
		}

		if (key == 42) { // '*' cycles the attack mode through 0..2
			BattleScreen3.attackMode = (byte) ((BattleScreen3.attackMode + 1) % 3);
			return -1000;
		}

		// Turns a number key's character code into its digit; a key that is not a digit gives a
		// value outside 0 to 9.
		int digit = key - 48;
		int action = GameContext.translateKey(key);
		boolean flag = GameContext.autoBattle;

		// Digits 1 and 3 send the digit behind a fixed prefix; 7 sends it behind a shorter prefix.
		if (digit != 1 && digit != 3) {
			if (digit == 7) {
				GameContext.sendCommand("\u001c"+String.valueOf(digit));
			} else if (digit == 9) { // toggles auto battle
				GameContext.sendCommand("f9");
				// The local flag keeps the value from before this toggle, so the menu branches
				// below use the old auto battle state.
				GameContext.autoBattle = !GameContext.autoBattle;
				GameContext.chat.showMessage(new StringBuffer().append("<msg>正在").append(GameContext.autoBattle ? "打开" : "关闭").append("自动战斗，请等待").toString());

				if (!GameContext.autoBattle) {
					menuCursor = (byte) -1;
					showBars = false;
				}
			} else if (menuCursor >= 0 && !flag) { // command menu is open
				// Example: at slot 0, previous gives -1, which wraps to 4; with skipNext set, slot
				// 2 goes straight to 0.
				if (action == 2) { // previous entry
					if (skipNext && menuCursor == 2) { // skip the skill entry while skills are shut
						menuCursor = (byte) (menuCursor - 2);
					} else {
						--menuCursor;
					}

					if (menuCursor < 0) {
						menuCursor = 4;
					}
				} else if (action == 5) { // next entry
					if (skipNext && menuCursor == 0) {
						menuCursor = (byte) (menuCursor + 2);
					} else {
						++menuCursor;
					}

					if (menuCursor > 4) {
						menuCursor = 0;
					}
				} else if (action == 8 || key == -6) { // fire or left soft key confirms
					// The player's own choice comes when neither flag is set. If playerTurn is set
					// and there are no pets, confirming does nothing.
					if (!playerTurn && !petTurn) {
						if (menuCursor == 0) { // normal attack
							// Mode 2 lets findTarget pick only living side-1 actors; the first
							// match after index 0 becomes selected.
							targetMode = 2;
							showBars = true;
							targetIndex = 0;
							pendingAction = "attack ";
							findTarget(targetMode, true);
							menuCursor = -1;
						} else if (menuCursor == 2) {
							if (itemName == null) {
								GameContext.chat.addMessage("<pmg(g:z)>你查看了行囊，却发现里面没有什么好用的东西。");
							} else {
								GameContext.chat.showItem(itemName, true);
							}

							menuCursor = -1;
						} else if (menuCursor == 1) { // skill
							if (skillName == null) {
								GameContext.chat.addMessage("<pmg(g:z)>你当前没有可用的战斗技能。");
							} else if (GameContext.aliasMap.get(skillName, GameContext.tick) != null) {
								GameContext.chat.showItem((String) GameContext.aliasMap.get(skillName, GameContext.tick), true);
							} else {
								GameContext.chat.showItem(skillName, true);
							}

							menuCursor = -1;
						} else if (menuCursor == 4) { // escape
							GameContext.sendCommand("escape");

							updateMenuState();
						} else if (menuCursor == 3) { // defense
							GameContext.sendCommand("recovery");
							
							updateMenuState();
						}

						// Posted after every player choice, including the attack that only opens
						// target selection.
						GameContext.sendEvent("<r>fmenu", 'a');
					} else if (petCount > 0) {
						petTurn = true;
						if (menuCursor == 0) { // pet attack
							targetMode = 2;
							showBars = true;
							targetIndex = 0;
							pendingAction = "peta ";
							findTarget(targetMode, true);
						} else if (menuCursor == 2) {
							if (itemName == null) {
								GameContext.chat.addMessage("<pmg(g:z)>你查看了行囊，却发现里面没有什么好用的东西。");
							} else if (GameContext.aliasMap.get(itemName, GameContext.tick) != null) {
								GameContext.chat.showItem((String) GameContext.aliasMap.get(itemName, GameContext.tick), true);
							} else {
								GameContext.chat.showItem(itemName, true);
							}

							menuCursor = -1;
						} else if (menuCursor == 1) { // pet skill
							if (petSkill == null) {
								GameContext.chat.addMessage("<pmg(g:z)>你的宠物还没有学会任何技能。");
							} else if (GameContext.aliasMap.get(petSkill, GameContext.tick) != null) {
								GameContext.chat.showItem((String) GameContext.aliasMap.get(petSkill, GameContext.tick), true);
							} else {
								GameContext.chat.showItem(petSkill, true);
							}
						} else if (menuCursor == 4) { // escape
							GameContext.sendCommand("pete");
							
							updateMenuState();
						} else if (menuCursor == 3) { // pet defense
							GameContext.sendCommand("petr");
							
							updateMenuState();
						}

						// Closes the menu after every pet choice; for pet attack this leaves only
						// target selection open.
						menuCursor = -1;
						GameContext.sendEvent("<r>petfmenu", 'a');
					}
				}
			} else if (targetMode >= 0 && !flag) { // choosing a target
				if (action == 8 || key == -6) { // fire or left soft key sends the action
					// Sends, for example, "attack 12" when the selected actor's id is 12, then
					// ends targeting and empties the command stack.
					Actor3 actor = (Actor3) persons.elementAt(targetIndex);

					GameContext.sendCommand(new StringBuffer().append(pendingAction).append(actor.actorId).toString());
					clearTargets();

					showBars = false;
					GameContext.commandStack.removeAllElements();

					// If playerTurn is set, the menu is left as it is; otherwise updateMenuState
					// decides whether the pet chooses next.
					if (!playerTurn) {
						updateMenuState();
					}
				} else if (action == 1) {
					findTarget(targetMode, false); // previous target
				} else if (action == 6) {
					findTarget(targetMode, true); // next target
				} else if (key == -7) { // right soft key cancels targeting
					showBars = false;
					clearTargets();
					GameContext.messages.addElement(GameContext.commandStack.peek());
					pendingAction = "";
					menuCursor = 0;
				}
			}
		} else {
			GameContext.sendCommand("\u001cf"+String.valueOf(digit));
		}

		return -1000;
	}

	/**
	 * Always returns null. Soft-key taps map to keys -6 and -7; then menu slots, target actors,
	 * the auto battle icon and finally GameContext.routePointer get the tap, in that order.
	 */
	public final int[] handlePointer(int[] p) {
		if (p != null) {
			if (GameContext.isLeftSoftKey(p)) {
				handleKey(-6);
				return null;
			}

			if (GameContext.isRightSoftKey(p)) {
				handleKey(-7);
				return null;
			}
			
			if (menuCursor != -1) { // tap on the command menu
				int menuWidth = 34;
				int menuHeight = 34;
				// Hit boxes are 34 pixels wide starting at width / 2 - 83 and at three quarters of
				// the height. On a 240 by 320 screen, slot 2 spans x 105 to 138 and y 240 to 273.
				int xx = width / 2 - 86 + 3;
				
				int yy = GameContext.screenHeight * 3 / 4;

				for (int slot = 0; slot < 5; ++slot) {
					if (GameContext.pointInRect(p, xx + slot * menuWidth, yy, menuWidth, menuHeight)) {
						// The first tap on a slot moves the cursor; a second tap on the same slot
						// confirms it.
						if (menuCursor != (byte) slot) {
							menuCursor = (byte) slot;
						} else {
							handleKey(-6); // tapping the selected entry confirms it
						}

						return null;
					}
				}
			}
			
			if (targetMode >= 0 && !GameContext.autoBattle) {
				// Declared outside the loop, so an actor whose iconId is -1 reuses the previous
				// actor's frame set, or set 54 for the first actor.
				FrameSet frameSet = null;

				for (int matchOffset = 0; matchOffset < BattleScreen3.persons.size(); ++matchOffset) {
					int actorIcon = 10000;
					Actor3 targetConsider;

					if ((targetConsider = (Actor3) BattleScreen3.persons.elementAt(matchOffset)).iconId != -1) {
						frameSet = Actor3.getFrameSet(targetConsider.iconId);
					}

					if (frameSet == null) {
						frameSet = Actor3.getFrameSet(54);
					}

					// The tap box is 40 pixels wide, centred 8 pixels right of homeX, and runs
					// from homeY up by the frame set's tallest frame.
					if (GameContext.pointInRect(p, targetConsider.homeX + 8 - 20, targetConsider.homeY - frameSet.maxHeight, 40, frameSet.maxHeight)) {
						// Sorts the tapped actor into modes 1, 2, 6 or 7, checked in that order,
						// so a living side-0 player counts as mode 1. A tap only selects when its
						// class equals targetMode.
						if (targetConsider.side == 0 && !targetConsider.dead) {
							actorIcon = 1;
						} else if (targetConsider.side == 1 && !targetConsider.dead) {
							actorIcon = 2;
						} else if (targetConsider.actorId == this.playerId) {
							actorIcon = 6;
						} else if (targetConsider.side == 0 && targetConsider.dead) {
							actorIcon = 7;
						}

						if (actorIcon == targetMode) {
							if (targetIndex != matchOffset) { // first tap selects, second tap confirms
								((Actor3) BattleScreen3.persons.elementAt(targetIndex)).selected = false;
								targetIndex = (byte) matchOffset;
								targetConsider.selected = true;
							} else {
								handleKey(-6);
							}

							return null;
						}
					}
				}
			}

			// Same rectangle paint uses for the auto icon; key 57 is digit 9, the auto battle
			// toggle.
			if (GameContext.autoBattle && GameContext.pointInRect(p, GameContext.screenWidth / 2 - 52, GameContext.fontHeight, 104, 13)) {
				handleKey(57); // toggle auto battle
				return null;
			}

			if (GameContext.routePointer(this)) {
				return null;
			}
		} else if (GameContext.pointer != null && (menuCursor != (byte) -1)) { // pointer still held on the command menu
			int menuWidth = 34;
			int menuHeight = 34;
			int xx = width / 2 - 86 + 3;
			
			int yy = GameContext.screenHeight * 3 / 4;

			for (int slot = 0; slot < 5; ++slot) {
				if (GameContext.pointInRect(GameContext.pointer, xx + slot * menuWidth, yy, menuWidth, menuHeight) && GameContext.fmenuLevel > 7) {
					handleKey(-6);
					GameContext.pointer = null;
					return null;
				}
			}
		}

		return null;
	}

	/**
	 * Hands each string to handleCommand and skips array items. A handled item is removed and the
	 * index stays, so the next item slides into place. Unhandled items remain for a later call.
	 * Example: ["<r>fight", "x"] removes the first, keeps "x" and returns 0.
	 */
	public final byte processMessages(final Vector listItems) {
		int offset = 0;

		while (offset < listItems.size()) {
			Object item = listItems.elementAt(offset);
			byte returnCode = 0;

			if (!item.getClass().isArray()) {
				returnCode = handleCommand((String) item);
			}

			if (returnCode != 0) {
				// A -2 result keeps its message in the list. Every negative result stops
				// processing at once and is returned to the caller.
				if (listItems.size() > offset && returnCode != -2) {
					listItems.removeElementAt(offset);
				}

				if (returnCode < 0) {
					return returnCode;
				}
			} else {
				++offset;
			}
		}

		return 0;
	}

	public final void paint(final Graphics g) {
		g.setColor(0); g.fillRect(0, 0, GameContext.screenWidth, GameContext.screenHeight);
		
		// Counts transitionTimer down only while the player still has a choice to make; when it
		// reaches 0 the menu reopens at slot 0 with a fresh 25 countdown.
		if (playerTurn && petCount <= 0) {
			menuCursor = (byte) -1;
			transitionTimer = -1;
		} else if (transitionTimer > 0 && !GameContext.autoBattle) {
			--transitionTimer;

			if (transitionTimer == 0) {
				menuCursor = 0;
				countdown = 25;
				showBars = true;
				transitionTimer = -1;
			}
		}

		g.setClip(0, 0, width, height);
		g.drawImage(background, 0, 0, 20);
		int size = actions.size();
		g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
		int z = 0;

		// Marks every actor drawable before the actions run; drawEffect clears the mark on an
		// actor whose own sequence it is playing, so drawPersons skips that actor this frame.
		while (z < persons.size()) {
			Actor3 actor = (Actor3) persons.elementAt(z);

			actor.drawn = true;
			++z;
		}

		// Runs all actions first and removes finished ones afterwards, walking backwards so
		// earlier indices stay valid.
		byte[] finished = new byte[size];

		for (int i = 0; i < size; ++i) {
			finished[i] = runAction(g, (Action) actions.elementAt(i));
		}

		for (int i = size - 1; i >= 0; --i) {
			if (finished[i] != 0) {
				actions.removeElementAt(i);
			}
		}

		drawPersons(g, persons);
		int floatCount = floatTexts.size();

		for (int i = floatCount - 1; i >= 0; --i) {
			MoveAnimator2 animator;
			if ((animator = (MoveAnimator2) floatTexts.elementAt(i)).animate(g, GameContext.tick)) {
				floatTexts.removeElementAt(i);
			}
		}

		for (int i = 0; i < persons.size(); ++i) {
			Actor3 actor = (Actor3) persons.elementAt(i);
			int x = actor.x - 8;
			int y = actor.y;

			// Damage summed by addDamageText is kept while flashTimer counts down from 15, then
			// reset to zero.
			if (actor.flashTimer > 0) {
				--actor.flashTimer;
			} else {
				actor.pendingDamage = 0;
			}

			if (showBars) {
				if (bloodImage == null) {
					bloodImage = GameContext.loadImage("blood");
				}

				g.setClip(x - 1, y, 22, 7); g.drawImage(bloodImage, x - 1, y, 20);

				if (actor.facing == 1) {
					// Fill width is hp / 5 rounded up: hp 100 gives 20 pixels, hp 37 gives 8.
					// Facing 1 grows from the left; any other facing is anchored to the right end
					// of the 20-pixel bar.
					g.setClip(x + 1, y + 1, (actor.hp + 4) / 5, 2);
				} else {
					g.setClip(x + (20 - (actor.hp + 4) / 5), y + 1, (actor.hp + 4) / 5, 2);
				}

				// Drawing the sheet 22 pixels to the left shows a different strip of it through
				// the clip window.
				g.drawImage(bloodImage, x - 22, y, 20);
				g.setColor(255);

				if (actor.facing == 1) {
					g.setClip(x + 1, y + 4, (actor.maxHp + 4) / 5, 2);
				} else {
					g.setClip(x + (20 - (actor.maxHp + 4) / 5), y + 4, (actor.maxHp + 4) / 5, 2);
				}

				g.drawImage(bloodImage, x - 22, y, 20);
			}
		}
		
		if (menuCursor >= 0) { // label of the selected menu entry
			int index = 0;

			// The pet uses the last label of the row, which for single-entry rows is the same as
			// the player's label.
			if (petTurn) {
				index = menuLabels[menuCursor].length - 1;
			} else {
				index = 0;
			}
			
			// Drawn twice, one pixel apart, black under white, as a shadow.
			g.setColor(0); g.drawString(menuLabels[menuCursor][index], width >> 1, height / 4, 17);
			g.setColor(16777215); g.drawString(menuLabels[menuCursor][index], (width >> 1) - 1, height / 4 - 1, 17);
		}
		
		for (int i = 0; i < persons.size(); ++i) {
			Actor3 actor = (Actor3) persons.elementAt(i);
			int y = actor.y - 16;
			
			if (actor.bubbleLines != null && actor.bubbleTimer > 0) {
				int textWidth = actor.bubbleLines[0].lineWidth;
				int offsetX = actor.x - textWidth / 2 + 8;
				
				if (actor.bubbleX > -1) {
					offsetX = actor.bubbleX;
					y = actor.bubbleY;
				}
				
				// Keeps the bubble on screen: for 100-pixel-wide text on a 240-pixel screen,
				// offsetX stays between 5 and 131.
				if (offsetX < 5) {
					offsetX = 5;
				}

				if (offsetX > GameContext.screenWidth - textWidth - 9) {
					offsetX = GameContext.screenWidth - textWidth - 9;
				}

				--actor.bubbleTimer;
				g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);

				int bubbleHeight;
				// One line uses that line's own height; two lines use a fixed height of two font
				// lines plus padding.
				if (actor.bubbleLines[1] == null) {
					bubbleHeight = actor.bubbleLines[0].lineHeight;
				} else {
					bubbleHeight = (GameContext.fontHeight + 4) * 2;
				}

				g.setColor(16777215); g.fillRoundRect(offsetX - 4, y - actor.height - 0 - bubbleHeight - 4, textWidth + 8, bubbleHeight + 4, 8, 8);
				g.setColor(0); g.drawRoundRect(offsetX - 4, y - actor.height - 0 - bubbleHeight - 4, textWidth + 8, bubbleHeight + 4, 8, 8);
				
				int lineIndex = 0;
				int lineOffset = 0;

				while (lineIndex < 2 && actor.bubbleLines[lineIndex] != null) {
					actor.bubbleLines[lineIndex].drawText(g, 16777215, offsetX, y - actor.height - 0 - bubbleHeight + lineOffset, false);
					lineOffset += actor.bubbleLines[lineIndex].lineHeight;
					++lineIndex;
				}
				
				// The tail points at the actor but stays at least 20 pixels inside both ends of
				// the bubble.
				int tailX = actor.x + 8;
				
				if (tailX < offsetX + 20) {
					tailX = offsetX + 20;
				} else if (tailX > offsetX + textWidth - 20) {
					tailX = offsetX + textWidth - 20;
				}
				
				if (statusImage == null) {
					statusImage = GameContext.loadImage("sa");
				}

				g.drawImage(statusImage, tailX, y - actor.height - 0, 17);
			} else {
				// An expired bubble is dropped, and the actor's effect, if one is set, is drawn in
				// its place.
				actor.bubbleLines = null;
				
				if (actor.effectType >= 0) {
					actor.addBubbleEffect(g, actor.x, y - actor.height);
				}
			}
		}

		// In auto battle only the auto icon is drawn over the scene; the countdown, menu, banners
		// and round label are skipped.
		if (GameContext.autoBattle) {
			g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
			
			if (autoIcon == null) {
				autoIcon = GameContext.loadImage("auto");
			}

			g.drawImage(autoIcon, GameContext.screenWidth / 2 - 52, GameContext.fontHeight, 20);
			return;
		}
		
		if (countdown >= 0) {
			GameContext.ui.drawIcon(g, width / 2 - 17, height - 16, 36 + GameContext.tick % 4);
			GameContext.ui.drawText(g, width / 2, height - 13, String.valueOf(countdown), 0, -1);

			// From 25, it takes 26 decrements, about 260 ticks, for the countdown to go below zero
			// and clear targeting.
			if (GameContext.tick % 10 == 0) {
				--countdown;
			}

			if (countdown < 0) {
				clearTargets();
			}
		}

		if (menuCursor >= 0 && menuCursor <= 4) {
			drawMenu(g, width / 2 - 80, GameContext.screenHeight * 3 / 4, menuCursor);
			GameContext.ui.drawSoftKeys(g, "确定", null, false);
			
			if (petCount > 0 && (playerTurn || petTurn)) {
				GameContext.drawBanner(g, 0, 0, "选择宠物的动作", 16777215, 20);
			}
		}

		if (targetMode >= 0) {
			GameContext.ui.drawSoftKeys(g, "确定", "返回", false);
		}

		if (targetMode == 2 || targetMode == 11) {
			GameContext.drawBanner(g, 0, 0, "请选择目标", 16777215, 20);
		}

		// Centres the round label by measuring the same string it draws.
		GameContext.drawBanner(g, (GameContext.screenWidth - GameContext.font.stringWidth(new StringBuffer().append("第").append(round).append("回合").toString())) / 2, 0, new StringBuffer().append("第").append(round).append("回合").toString(),
				16777215, 20);
	}

	/**
	 * Draws the five-slot menu strip 160 by 32 pixels at (x, y), then highlights the selected slot
	 * with a 40 by 40 frame and its 25 by 13 label cell from the same sheet.
	 */
	private void drawMenu(final Graphics g, final int x, final int y, final int slot) { // x, y = upper left corner
		g.setClip(x, y, 160, 32);
		g.drawImage(GameContext.loadPortrait("tou7"), x, y, 20);

		if (menuImage == null) {
			menuImage = GameContext.loadImage("fmenu");
		}

		g.drawImage(menuImage, x - 40, y - 16, 20);
		g.setClip(0, 0, 240, 320);
		g.setClip(x + slot * 32 - 3, y - 3, 40, 40); // highlight frame of the selected slot
		g.drawImage(menuImage, x + slot * 32 - 3, y - 16, 0);
		g.setClip(x + slot * 32 + 4, y - 16, 25, 13);
		// Shifting the image left by slot * 25 brings the selected slot's label cell into the clip
		// window.
		g.drawImage(menuImage, x + slot * 32 + 4 - slot * 25, y - 16, 0);
		g.setClip(0, 0, width, height);
	}

	/**
	 * Returns 1 for a handled message and 0 for an unknown one. It also returns 0 for an emotion
	 * or effect naming an absent actor, so processMessages keeps that message and tries it again
	 * later. The leave-battle messages return -2.
	 */
	private byte handleCommand(final String data) {
		// A new action closes the menu, stops the countdown and ends any targeting before the
		// action is queued.
		if (data.startsWith("<r>act")) {
			showBars = false;
			GameContext.selectedChoice = -1;
			menuCursor = -1;
			countdown = -1;
			Action action;
			(action = new Action()).parse(data, GameContext.tick);
			actions.addElement(action);
			
			if (targetMode != -1) {
				clearTargets();
			}

			petTurn = false;
			return 1;
		}

		if (data.equals("<r>fight")) {
			countdown = 25;

			if (!GameContext.autoBattle) {
				menuCursor = 0;
				showBars = true;
			}

			return 1;
		}

		if (data.startsWith("<r>fmenu")) {
			if (!GameContext.autoBattle) {
				menuCursor = 0;
				showBars = true;
				petTurn = false;
			}

			GameContext.commandStack.removeAllElements();
			return 1;
		}
		
		if (data.startsWith("<r>petfmenu")) {
			if (!GameContext.autoBattle) {
				menuCursor = 0;
				showBars = true;
				petTurn = true;
			}

			GameContext.commandStack.removeAllElements();
			return 1;
		}
		
		if (data.startsWith("<r>cnt")) {
			GameContext.waiting = false;
			GameContext.selectedChoice = -1;
			GameContext.ui.audio.muted = false;
			return 1;
		}

		if (data.startsWith("<r>select")) {
			// The mode digits start right after the 9-character tag and run to the first comma.
			// For example, "<r>select2,attack" gives mode 2 and pendingAction "attack ".
			targetMode = Byte.parseByte(data.substring(9, data.indexOf(",")));

			// Mode 8 picks no target: the command goes at once to the actor at index 0, then
			// updateMenuState moves on.
			if (targetMode == 8) { // mode 8 sends the action at once
				pendingAction = new StringBuffer().append(data.substring(11)).append(" ").toString();
				showBars = true;
				targetIndex = 0;
				Actor3 actor;
				actor = (Actor3) persons.elementAt(targetIndex);
				GameContext.sendCommand(new StringBuffer().append(pendingAction).append(actor.actorId).toString());
				clearTargets();
				showBars = false;
				GameContext.commandStack.removeAllElements();
				updateMenuState();
			} else {
				int index;
				if ((index = data.indexOf(",")) == -1) {
					pendingAction = new StringBuffer().append(data.substring(11)).append(" ").toString();
				} else {
					pendingAction = new StringBuffer().append(data.substring(index + 1)).append(" ").toString();
				}

				showBars = true;
				targetIndex = 0;

				// If no actor fits the mode, the menu reopens at slot 0 and a chat message says no
				// target fits.
				if (findTarget(targetMode, true) == null) {
					menuCursor = 0;
					pendingAction = null;
					GameContext.messages.addElement("<pmg>没有合适的对象");
				}
			}

			return 1;
		}

		if (data.startsWith("<r>step")) {
			int actorID;
			Actor3 actor3;

			if ((actor3 = findPerson(actorID = Integer.parseInt(data.substring(8)))) != null && !actor3.dead) {
				// Steps a living actor 16 pixels from home: right for facing 1, left for facing 0.
				actor3.x = actor3.homeX + 16 * (actor3.facing * 2 - 1);
			}

			return 1;
		}

		if (data.startsWith("<r>lm")) {
			// Fields after the tag are actor id, hp and maxHp, separated by commas.
			UiUtil2.setSource(data, 6, ",");

			Actor3 actor3;
			if ((actor3 = findPerson(Integer.parseInt(UiUtil2.nextToken()))) != null) {
				actor3.hp = Integer.parseInt(UiUtil2.nextToken());
				actor3.maxHp = Integer.parseInt(UiUtil2.nextToken());
			}

			return 1;
		}

		if (data.startsWith("<r>auto")) {
			// The flag character sits after the tag and one separator, for example "<r>auto 1".
			if (data.charAt(8) == '1') {
				GameContext.autoBattle = true;
				GameContext.chat.addSystemMessage("<msg>开始自动战斗");
				menuCursor = -1;
				targetMode = -1;
				clearTargets();
			} else {
				GameContext.autoBattle = false;
				GameContext.chat.addSystemMessage("<msg>自动战斗已经关闭");
			}

			return 1;
		}

		if (data.startsWith("<r>walk") || data.startsWith("<r>follow")) { // leave the battle
			GameContext.field = new Field();
			Field.current = null;
			// Math.abs of the remainder gives 0 to 2, so the sound index is 2, 3 or 4.
			GameContext.ui.audio.playSound(Math.abs(GameContext.random.nextInt() % 3) + 2, false);
			System.gc();
			return -2;
		}

		if (data.startsWith("<r>person")) {
			persons.addElement(BattleScreen3.parsePerson(data));
			return 1;
		}

		if (data.startsWith("<r>skill")) {
			if (data.length() < 10) {
				skillName = null;
			} else {
				// The name starts after the tag and one separator; a shorter message clears the
				// skill.
				skillName = data.substring(9);
			}

			return 1;
		}

		if (data.startsWith("<r>item")) {
			if (data.length() < 9) {
				itemName = null;
			} else {
				itemName = data.substring(8);
			}

			return 1;
		}

		if (data.startsWith("<r>ownpet")) {
			// Only a single digit is read: for example, "<r>ownpet 2" gives 2.
			petCount = data.charAt(9) - 48;
			return 1;
		}

		if (data.startsWith("<r>user")) {
			playerTurn = data.charAt(7) == '0';
			return 1;
		}

		if (data.startsWith("<r>peti")) {
			if (data.length() >= 8) {
				data.substring(7);
			}

			return 1;
		}

		if (data.startsWith("<r>pets")) {
			if (data.length() < 8) {
				petSkill = null;
			} else {
				petSkill = data.substring(7);
			}

			return 1;
		}

		if (data.startsWith("<r>endfight")) {
			fightEnded = true;
			return 1;
		}

		if (data.startsWith("<r>quake")) {
			UiUtil2.setSource(data, 9, ",");
			GameContext.quakeX = Integer.parseInt(UiUtil2.nextToken());
			GameContext.quakeY = Integer.parseInt(UiUtil2.nextToken());
			return 1;
		}

		if (data.startsWith("<r>dXYZ")) {
			UiUtil2.setSource(data, 8, ",");
			// Fields: actor id, grid x and grid y, then an optional idle frame. Home is set to the
			// cell's pixel position, which is the centre for x below 22.
			Actor3 actor3 = BattleScreen3.findPerson(Integer.parseInt(UiUtil2.nextToken()));
			int gridX = Integer.parseInt(UiUtil2.nextToken());
			int gridY = Integer.parseInt(UiUtil2.nextToken());

			if (actor3 == null) {
				return 1;
			}
			actor3.homeX = BattleScreen3.getPosition(gridX, gridY)[0];
			actor3.homeY = BattleScreen3.getPosition(gridX, gridY)[1];

			try {
				actor3.idleFrame = Integer.parseInt(UiUtil2.nextToken());
			} catch (NumberFormatException ex) {
				// A missing or non-numeric idle frame falls back to 6 for side 0 and 4 otherwise.
				actor3.idleFrame = actor3.side == 0 ? 6 : 4;
			}

			return 1;
		}

		if (data.startsWith("<r>emotion")) {
			UiUtil2.setSource(data, 11, ",");
			Actor3 actor3;

			if ((actor3 = findPerson(Integer.parseInt(UiUtil2.nextToken()))) == null) {
				return 0;
			}

			actor3.bubbleTimer = Integer.parseInt(UiUtil2.nextToken());
			actor3.setEmotion(UiUtil2.nextToken());

			// The "n" flag fixes the bubble at its current spot, centred on the actor the same way
			// paint centres it; other values let it follow the actor.
			if ("n".equals(UiUtil2.nextToken())) { // pin the bubble at the current position
				actor3.bubbleX = actor3.x - actor3.bubbleLines[0].lineWidth / 2 + 8;
				actor3.bubbleY = actor3.y - 16;
			}

			return 1;
		}

		if (data.startsWith("<r>effect")) {
			UiUtil2.setSource(data, 10, ",");
			Actor3 actor3;

			if ((actor3 = BattleScreen3.findPerson(Integer.parseInt(UiUtil2.nextToken()))) == null) {
				return 0;
			}

			// Effect type 2 with an argument; paint draws it through addBubbleEffect once the
			// actor has no bubble showing.
			actor3.effectType = 2;
			actor3.effectArg = Integer.parseInt(UiUtil2.nextToken());
			return 1;
		}

		if (data.startsWith("<r>shut")) {
			final String substring = data.substring(7);

			if (substring.equals("1")) {
				skipNext = true;
			} else {
				skipNext = false;
			}

			return 1;
		}

		return 0;
	}

	/**
	 * Chooses who acts next after a command is sent. After the player, the pet menu opens; after
	 * the pet, only petTurn clears. Otherwise the pet menu opens if there are pets, or the menu
	 * closes.
	 */
	private void updateMenuState() {
		if (playerTurn) {
			pendingAction = null;
			menuCursor = 0;
			petTurn = true;
			return;
		}

		if (petTurn) {
			petTurn = false;
			return;
		}

		if (petCount > 0) {
			pendingAction = null;
			menuCursor = 0;
			petTurn = true;
			return;
		}

		if (petCount <= 0) {
			menuCursor = (byte) -1;
			petTurn = false;
		}
	}

	/**
	 * Builds an actor from a "<r>person" line. Side is read at index 10, facing at index 12, and
	 * comma fields from index 15 on: label, frame count, that many frames, id, hp, maxHp, dead
	 * flag, grid x and grid y.
	 */
	private static Actor3 parsePerson(final String s) {
		Actor3 p;

		(p = new Actor3()).drawn = true;

		final String[] parts = UiUtil2.split(s.substring(15), ",");

		final String label = parts[0];
		final int frameCount = Integer.parseInt(parts[1]);

		// Needs at least frameCount + 8 fields: with 2 frames, parts[2..3] are frames, parts[4] is
		// the id and parts[9] is grid y, so 10 fields.
		if (frameCount < 1 || frameCount > parts.length - 8) {
			throw new IllegalArgumentException(s);
		}

		p.frames = new int[frameCount];

		for (int i = 0; i < frameCount; ++i) {
			if (parts[i + 2] != null && parts[i + 2].length() > 0) {
				p.frames[i] = Integer.parseInt(parts[i + 2]);
			}
		}

		int firstFrame;
		// A first frame above 28, or from 13 to 20, drops the frame list but still serves as
		// iconId.
		if ((firstFrame = p.frames[0]) > 28) {
			p.frames = null;
		} else if (firstFrame < 21 && firstFrame > 12) {
			p.frames = null;
		}

		p.iconId = (short) firstFrame;

		if (Actor3.getFrameSet(p.iconId) != null) {
			p.height = Actor3.getFrameSet(p.iconId).maxHeight;
		}

		p.spriteWidth = 32;

		int id = Integer.parseInt(parts[2 + frameCount]);
		
		p.actorId = (short) id;
		p.hp = Integer.parseInt(parts[3 + frameCount]);
		p.maxHp = Integer.parseInt(parts[4 + frameCount]);
		p.dead = "1".equals(parts[5 + frameCount]);

		final String x = parts[6 + frameCount];
		final String y = parts[7 + frameCount];
		boolean usePosition = false;

		// An empty or "0" coordinate is treated as absent; only a present y switches on grid
		// placement.
		if (x != null && !"".equals(x) && !"0".equals(x)) {
			p.homeX = Integer.parseInt(x);
		}

		if (y != null && !"".equals(y) && !"0".equals(y)) {
			p.homeY = Integer.parseInt(y);
			usePosition = true;
		}

		p.setLabel(label);

		if (p.name.startsWith(":")) {
			p.name = p.name.substring(1);
		}

		p.facing = (byte) (s.charAt(12) - 48);

		if (usePosition) {
			if (s.charAt(10) == '0') {
				p.side = 0;
			} else {
				p.side = 1;
			}

			if (p.facing == 0) {
				p.animFrame = 1;
			} else {
				p.animFrame = 3;
			}

			p.idleFrame = p.animFrame;

			FrameSet frameSet;
			if ((frameSet = Actor3.getFrameSet(p.iconId)) != null) {
				p.height = frameSet.maxHeight;
			} else {
				p.height = 40; // default height without a frame set
			}

			// Converts the grid cell to pixels. For cell (3, 5) with 10 by 12 cells and offsets 10
			// and 4, the centre is (45, 70). With height 40 this gives x = 45 + 16 - 8 = 53 and y
			// = 70 + 20 = 90, which also become the new home.
			p.x = BattleScreen3.getPosition(p.homeX, p.homeY)[0] + p.spriteWidth / 2 - 8;
			p.y = BattleScreen3.getPosition(p.homeX, p.homeY)[1] + (p.height + 1) / 2;
			p.homeX = p.x;
			p.homeY = p.y;
		}

		return p;
	}

	/**
	 * Draws the name, the sprite and, for a selected actor, a pointer icon and name banner. An
	 * actor whose drawn flag is false is skipped.
	 */
	private static void drawPersons(final Graphics g, final Vector person) {
		for (int i = 0; i < person.size(); ++i) {
			Actor3 actor;
			int x = (actor = (Actor3) person.elementAt(i)).x;
			int y = actor.y;
			
			if (actor.drawn) {
				if (!GameContext.hideNames) {
					g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
					g.setColor(0); // shadow
					g.drawString(actor.name, x + 1, actor.y - actor.height - GameContext.fontHeight, 17);
					g.setColor(16777215);
					g.drawString(actor.name, x, actor.y - actor.height - GameContext.fontHeight - 1, 17);
				}

				FrameSet set = null;

				if (actor.iconId != -1) {
					set = Actor3.getFrameSet(actor.iconId);
				}

				if (set == null) {
					// An actor without a frame set is skipped; the people after it are still
					// drawn this frame.
					continue;
				}

				if (actor.dead) {
					// Dead actors show frame 14 when their id is below 20 and frame 13 otherwise.
					if (actor.actorId < 20) {
						actor.animFrame = 14;
					} else {
						actor.animFrame = 13;
					}
				}

				actor.height = set.maxHeight;
				set.paint(g, actor.frames, x, y, actor.animFrame, GameContext.tick);

				// Moves the marker 20 pixels toward the actor's facing; icons 40 and 41 are chosen
				// by side and facing.
				if (actor.facing == 1) {
					x += 20;
				} else {
					x -= 20;
				}
				
				int markerY = y - actor.height / 2;
				
				if (actor.selected) {
					markerY -= 2;
					
					if (actor.side == 0) {
						if (actor.facing == 1) {
							GameContext.ui.drawIcon(g, x + 10, markerY, 40);
						} else {
							GameContext.ui.drawIcon(g, x + 10, markerY, 41);
						}
					} else {
						if (actor.facing == 0) {
							GameContext.ui.drawIcon(g, x, markerY, 41);
						} else {
							GameContext.ui.drawIcon(g, x, markerY, 40);
						}
					}
				}

				if (actor.selected) { // name of the selected target
					x = actor.x;
					y = actor.y - actor.height - GameContext.fontHeight - 10;
					GameContext.drawBanner(g, x + 1, y + 10, actor.name, 0, 17);
					GameContext.drawBanner(g, x, y + 9, actor.name, actor.nameColor, 17);
				}
			}
		}
	}

	/**
	 * Clears every selection and searches forward from targetIndex + 1, wrapping to check 0
	 * through targetIndex last, or backward the same way. Example: 4 actors, index 2, forward
	 * checks 3, 0, 1, 2. Returns null, with nothing selected, when no actor fits; mode 8 returns
	 * null at once.
	 */
	private Actor3 findTarget(final int mode, final boolean forward) {
		Actor3 p = null;

		if (mode == 8) {
			return null;
		}

		int size = persons.size();

		for (int i = 0; i < size; ++i) {
			((Actor3) persons.elementAt(i)).selected = false;
		}

		if (forward) {
			for (int j = this.targetIndex + 1; j < size; ++j) {
				p = (Actor3) persons.elementAt(j);

				if (matchesFilter(mode, p)) {
					this.targetIndex = (byte) j;
					p.selected = true;
					return p;
				}
			}

			for (int j = 0; j <= this.targetIndex; ++j) {
				p = (Actor3) persons.elementAt(j);

				if (matchesFilter(mode, p)) {
					this.targetIndex = (byte) j;
					p.selected = true;
					return p;
				}
			}
		} else {
			for (int j = this.targetIndex - 1; j >= 0; --j) {
				p = (Actor3) persons.elementAt(j);

				if (matchesFilter(mode, p)) {
					this.targetIndex = (byte) j;
					p.selected = true;
					return p;
				}
			}

			for (int j = size - 1; j >= this.targetIndex; --j) {
				p = (Actor3) persons.elementAt(j);

				if (matchesFilter(mode, p)) {
					this.targetIndex = (byte) j;
					p.selected = true;
					return p;
				}
			}
		}

		return null;
	}

	/**
	 * Modes 1 and 3 both mean living side 0, and modes 2 and 4 both mean living side 1. Mode 12
	 * accepts everyone; mode 8 and unlisted modes accept no one.
	 */
	private boolean matchesFilter(final int mode, final Actor3 actor) {
		switch (mode) {
			case 0:
				if (actor.actorId == this.playerId + 3) {
					return true;
				}
				break;
			case 1:
				if (actor.side == 0 && !actor.dead) {
					return true;
				}
				break;
			case 2:
				if (actor.side == 1 && !actor.dead) {
					return true;
				}
				break;
			case 3:
				if (actor.side == 0 && !actor.dead) {
					return true;
				}
				break;
			case 4:
				if (actor.side == 1 && !actor.dead) {
					return true;
				}
				break;
			case 5:
				if (!actor.dead) {
					return true;
				}
				break;
			case 6:
				if (actor.actorId == this.playerId) {
					return true;
				}
				break;
			case 7:
				if (actor.side == 0 && actor.dead) {
					return true;
				}
				break;
			case 9:
				if (actor.side == 1 && actor.dead) {
					return true;
				}
				break;
			case 10:
				if (actor.side == 0) {
					return true;
				}
				break;
			case 11:
				if (actor.side == 1) {
					return true;
				}
				break;
			case 12:
				return true;
		}

		return false;
	}

	// returns non-zero once the action has finished
	private byte runAction(final Graphics g, final Action a) {
		// Does nothing until the action's start tick. It returns 0 while running and non-zero once
		// finished; the end-of-round type returns 2, which paint treats like 1.
		if (GameContext.tick >= a.turn) {
			final int i = GameContext.tick - a.turn; // ticks since the action started

			if (a.type == 48) {
				final Actor3 actor = findPerson(a.actorId);

				// For the first two ticks the actor steps back 8 pixels per tick, away from its
				// facing.
				if (i < 2) {
					if (actor.facing == 1) {
						actor.x -= 8;
					} else {
						actor.x += 8;
					}
				}

				// The add methods null the text fields they use, so each text is added only once
				// even though this runs every tick.
				if (a.bubbleText != null) {
					addDamageText(actor, a);
				}

				if (a.statusText != null) {
					addStatusText(actor, a);
				}

				if (a.message != null) {
					addSideBubble(actor, a);
				}

				if (i >= 4) {
					actor.x = actor.homeX + (actor.facing * 2 - 1) * 16;
					actor.y = actor.homeY;
				}

				// With a sequence, the action ends when drawEffect finishes. Without one, it ends
				// at tick 2, before the return to home at tick 4 can run.
				if (a.seqIndex != -1) {
					if (drawEffect(g, a, actor.x, actor.y, actor.x, actor.y, a.turn, GameContext.tick) > 0) {
						return 1;
					}
				} else if (i >= 2) {
					return 1;
				}
			} else if (a.type == 49) {
				final Actor3 attacker = findPerson(a.actorId);
				final Actor3 target = findPerson(a.targetId);

				// The attacker closes a quarter of the remaining gap each tick: an 80-pixel gap
				// shrinks by 20, 15, 11 and 8. At tick 4 it snaps 4 pixels beside the target, and
				// at tick 5 it returns near home and finishes.
				if (i < 4) {
					attacker.x += (target.x - attacker.x) / 4;
					attacker.y += (target.y - attacker.y) / 4;
				} else {
					if (attacker.side == 0) {
						attacker.x = target.x - 4;
					} else {
						attacker.x = target.x + 4;
					}

					attacker.y = target.y;
				}

				if (a.message != null) {
					addCenterBubble(attacker, a);
				}

				if (i > 4) {
					attacker.x = attacker.homeX + (attacker.side * -2 + 1) * 16;
					attacker.y = attacker.homeY;
					return 1;
				}
			} else if (a.type == 50) {
				final Actor3 actor = findPerson(a.actorId);

				if (a.message != null) {
					addSideBubble(actor, a);
				}

				if (i > 2 && a.bubbleText != null) {
					addDamageText(actor, a);
				}

				if (a.statusText != null) {
					addStatusText(actor, a);
				}

				if (drawEffect(g, a, actor.x, actor.y, actor.x, actor.y, a.turn, GameContext.tick) > 0) {
					return 1;
				}
			} else if (a.type == 51) {
				final Actor3 actor = findPerson(a.actorId);
				final int fromX = actor.x;
				int fromY = actor.y;

				final int toX;
				final int toY;

				// Target -1 sends the effect to the actor's own screen edge (x 32 for side 0) at
				// mid-height; target 0 sends it to the opposite edge; otherwise it travels to the
				// target actor.
				if (a.targetId == -1) {
					if (actor.side == 0) {
						toX = 32;
					} else {
						toX = width - 32;
					}

					toY = fromY = height / 2;
				} else if (a.targetId == 0) {
					if (actor.side == 0) {
						toX = width - 32;
					} else {
						toX = 32;
					}

					toY = fromY = height / 2;
				} else {
					final Actor3 target = findPerson(a.targetId);
					toX = target.x;
					toY = target.y;
				}

				if (a.message != null) {
					addCenterBubble(actor, a);
				}

				if (drawEffect(g, a, fromX, fromY, toX, toY, a.turn, GameContext.tick) > 0) {
					return 1;
				}
			} else if (a.type == 52) {
				(findPerson(a.actorId)).dead = true;
				return 1;
			} else if (a.type == 53) {
				final Actor3 actor;
				(actor = findPerson(a.actorId)).dead = false;

				if (actor.facing == 0) {
					actor.animFrame = 1;
				} else {
					actor.animFrame = 3;
				}

				return 1;
			} else if (a.type == 54) {
				Actor3 actor;

				if ((actor = findPerson(a.actorId)) != null) {
					actor.x = actor.homeX + 16 * (actor.side * 2 - 1);
				}

				return 1;
			} else if (a.type == 55) {
				addTopText(a);

				a.message = null;
				return 1;
			} else if (a.type == 56) {
				GameContext.messages.addElement(a.message);

				a.message = null;
				return 1;
			} else if (a.type == 57) { // end of round
				// Puts every actor back home and, unless the fight has ended, starts the 6-frame
				// timer before the menu returns.
				++round;

				for (int count = persons.size(), j = 0; j < count; ++j) {
					final Actor3 actor = (Actor3) persons.elementAt(j);

					actor.x = actor.homeX;
					actor.y = actor.homeY;
				}

				if (!fightEnded) {
					transitionTimer = 6;
					showBars = true;
				}

				GameContext.sendCommand("eft ");
				return 2;
			} else if (a.type == 97) { // effect repeated over a screen grid
				byte b = 0;
				// Tiles the effect over the screen: a grid size of 40 on 240 by 320 gives 6
				// columns and 8 rows with no offset, each drawn one cell lower than its grid row.
				final int cols = GameContext.screenWidth / a.gridSize;
				final int rows = GameContext.screenHeight / a.gridSize;
				final int offsetX = GameContext.screenWidth - cols * a.gridSize >> 1;
				final int offsetY = GameContext.screenHeight - rows * a.gridSize >> 1;

				for (int col = 0; col < cols; ++col) {
					for (int row = 0; row < rows; ++row) {
						b |= drawEffect(g, a, offsetX + col * a.gridSize, offsetY + row * a.gridSize + a.gridSize, offsetX + col * a.gridSize, offsetY + row * a.gridSize + a.gridSize, a.turn, GameContext.tick);
					}
				}

				if (b > 0) {
					return 1;
				}
			} else if (a.type == 98) {
				// On its first tick, replaces the grid arguments with pixel coordinates in place,
				// so later ticks reuse the converted values.
				if (GameContext.tick == a.turn) {
					final int[] position = getPosition(a.argX, a.argY);
					a.argX = position[0];
					a.argY = position[1];
				}

				if (drawEffect(g, a, a.argX, a.argY, a.argX, a.argY, a.turn, GameContext.tick) > 0) {
					return 1;
				}
			} else if (a.type == 99) {
				return 1;
			} else if (a.type == 115) {
				final int[] position = getPosition(a.argX, a.argY);

				addBubbleAt(a, position[0], position[1]);
				return 1;
			} else {
				if (a.type == 122) {
					findPerson(a.actorId);
					final int index;

					if ((index = a.message.indexOf("\u001e")) > 0) {
						a.message.substring(0, index);
						Integer.parseInt(a.message.substring(index + 1), 16);
					}

					return 1;
				}

				// Moves an actor to a grid cell over duration ticks. Velocity is integer-divided
				// on the start tick, for example 60 pixels over 4 ticks gives 15, and the final
				// tick snaps to the exact spot.
				if (a.type == 120) { // move an actor to a grid position
					final Actor3 mover = findPerson(a.actorId);
					final int[] destination = getPosition(a.argX, a.argY);
					FrameSet set;

					if ((set = Actor3.getFrameSet(mover.iconId)) != null) {
						mover.height = set.maxHeight;
					} else {
						mover.spriteWidth = 0;
						mover.height = 0;
					}

					destination[0] += mover.spriteWidth / 2 - 8;
					destination[1] += (mover.height + 1) / 2;

					if (a.turn == GameContext.tick) {
						mover.velX = (destination[0] - mover.x) / a.duration;
						mover.velY = (destination[1] - mover.y) / a.duration;
					}

					// Case values are character codes of lowercase letters. Three of them select
					// pose 4 and one selects pose 2; a non-letter argument is parsed as the pose
					// number.
					if (a.arg.charAt(0) >= 'a' && a.arg.charAt(0) <= 'z') {
						if (set != null) {
							switch (a.arg.charAt(0)) {
								case 100 : {
									mover.animFrame = 4;
									break;
								}
								case 114: {
									mover.animFrame = 4;
									break;
								}
								case 117: {
									mover.animFrame = 4;
									break;
								}
								case 108: {
									mover.animFrame = 2;
									break;
								}
							}
						}
					} else {
						mover.animFrame = (byte) Integer.parseInt(a.arg);
					}

					if (GameContext.tick < a.turn + a.duration) {
						if (!mover.dead) {
							mover.x += mover.velX;
							mover.y += mover.velY;
						}
					} else {
						mover.x = destination[0];
						mover.y = destination[1];

						// On arrival, walking poses 6 and 5 become standing poses 1 and 3; any
						// other pose is decremented.
						if (mover.animFrame == 6) {
							mover.animFrame = 1;
						} else if (mover.animFrame == 5) {
							mover.animFrame = 3;
						} else {
							--mover.animFrame;
						}

						return 1;
					}
				} else if (a.type == 114) { // return actors to their home positions
					Vector group;
					(group = new Vector()).removeAllElements();

					// A negative actor id moves everyone: group then refers to the persons vector
					// itself.
					if (a.actorId > -1) {
						group.addElement(findPerson(a.actorId));
					} else {
						group = persons;
					}

					for (int k = 0; k < group.size(); ++k) {
						final Actor3 member = (Actor3) group.elementAt(k);

						if (a.turn == GameContext.tick) {
							member.velX = (member.homeX - member.x) / a.duration;
							member.velY = (member.homeY - member.y) / a.duration;

							if (Actor3.getFrameSet(member.iconId) != null) {
								if (member.side == 0) {
									member.animFrame = 1;
								} else {
									member.animFrame = 3;
								}
							}
						}

						if (GameContext.tick < a.turn + a.duration) {
							member.x += member.velX;
							member.y += member.velY;
						} else {
							member.x = member.homeX;
							member.y = member.homeY;
							member.animFrame = (byte) member.idleFrame;
						}
					}

					if (GameContext.tick >= a.turn + a.duration) {
						return 1;
					}
				} else if (a.type == 121) {
					final Actor3 actor = findPerson(a.actorId);

					if (a.bubbleText != null) {
						addDamageText(actor, a);
					}

					if (a.statusText != null) {
						addStatusText(actor, a);
					}
					
					// Never reports completion, so it stays queued; its texts still appear only
					// once because the add methods null them.
					return 0;
				} else if (a.type == 113) {
					GameContext.quakeX = 0;
					GameContext.quakeY = a.argX;
					return 1;
				} else if (a.type == 101) {
					// Requeues the payload as an emotion message so handleCommand parses it in a
					// later processMessages call.
					GameContext.messages.addElement(new StringBuffer().append("<r>emotion ").append(a.message).toString());
					return 1;
				} else if (a.type == 104) {
					GameContext.messages.addElement(new StringBuffer().append("<r>effect ").append(a.message).toString());
					return 1;
				}
			}
		}

		return 0;
	}

	// draws one frame of an effect moving from (fromX, fromY) to (toX, toY); returns 1 when done, -1 before the start
	private static byte drawEffect(final Graphics g, final Action m, final int fromX, final int fromY, final int toX, final int toY, final int startTick, final int tick) {
		// Draws one frame of an effect moving from (fromX, fromY) to (toX, toY). It returns -1
		// before the start, 1 once elapsed passes the length, and 0 while drawing.
		final int elapsed;
		
		if ((elapsed = tick - startTick) < 0) {
			return -1;
		}
		
		int length = 4;
		int effectLength = 0;
		int actorLength = 0;
		Actor3 actor = null;
		FrameSet actorSet = null;
		FrameSet effectSet = null;
		
		// Only a set seqIndex makes the acting actor itself play a sequence.
		if (m.seqIndex != -1 && (actorSet = Actor3.getFrameSet((actor = findPerson(m.actorId)).iconId)) != null) {
			actorLength = actorSet.sequences[m.seqIndex].length;
		}

		if (m.secondFrameId != -1 && (effectSet = Actor3.getFrameSet(m.secondFrameId)) != null) {
			effectLength = effectSet.sequences[m.secondSeqIndex].length;
		}

		// The length is 4 unless the actor plays its own sequence; then the longer of that
		// sequence and the effect sequence is used.
		if (actorLength > 0) {
			length = ((actorLength > effectLength) ? actorLength : effectLength);
		}

		if (elapsed > length) {
			return 1;
		}

		int drawX;
		int drawY;

		if (elapsed != length) {
			// Covers 1/(length - elapsed) of the full distance from the start point: from 0 to 100
			// over 4 frames gives 25, 33, 50, 100 and then 100.
			drawX = (toX - fromX) / (length - elapsed) + fromX;
			drawY = (toY - fromY) / (length - elapsed) + fromY;
		} else {
			drawX = toX;
			drawY = toY;
		}

		if (actorSet != null && actorLength > elapsed) {
			actorSet.paint(g, actor.frames, drawX, drawY, m.seqIndex, elapsed);
			// Hides the actor from drawPersons this frame, since its sequence is already drawn
			// here.
			actor.drawn = false;
		}

		if (effectSet != null && effectLength > elapsed) {
			effectSet.paint(g, null, drawX, drawY, m.secondSeqIndex, elapsed);
		}

		return 0;
	}

	/**
	 * Text may end in "|n" to fix the float path; otherwise the path is random from 0 to 2.
	 * Example: "+25|1" shows "25" on path 1 and adds 25 to pendingDamage. The text must therefore
	 * parse as an integer.
	 */
	private void addDamageText(final Actor3 actor, final Action a) {
		final MoveAnimator2 animator;

		(animator = new MoveAnimator2()).textStyle = 2;

		final int index;
		if ((index = a.bubbleText.indexOf(124)) == -1) { // optional "|path" suffix
			animator.text = a.bubbleText;
			animator.pathIndex = (byte) (Math.abs(GameContext.random.nextInt()) % 3);
		} else {
			animator.text = a.bubbleText.substring(0, index);
			animator.pathIndex = Byte.parseByte(a.bubbleText.substring(index + 1, a.bubbleText.length()));
		}

		animator.step = 0;
		animator.movingRight = actor.side == 0;
		animator.posX = actor.x - 8;
		animator.posY = actor.y - actor.height - 8;
		animator.targetY = animator.posY - 4;
		animator.targetX = animator.posX;
		animator.speed = 2;

		floatTexts.addElement(animator);
		a.bubbleText = null;
		// Keeps the damage tally alive for 15 paint frames.
		actor.flashTimer = 15;

		if (animator.text.charAt(0) == '+') {
			animator.text = animator.text.substring(1);
		}

		actor.pendingDamage += Integer.parseInt(animator.text);
	}

	/**
	 * Same float setup as addDamageText with style 1, but the text is not added to any damage
	 * tally.
	 */
	private void addStatusText(final Actor3 actor, final Action a) {
		final MoveAnimator2 animator;

		(animator = new MoveAnimator2()).textStyle = 1;

		final int index;
		if ((index = a.statusText.indexOf(124)) == -1) {
			animator.text = a.statusText;
			animator.pathIndex = (byte) (Math.abs(GameContext.random.nextInt()) % 3);
		} else {
			animator.text = a.statusText.substring(0, index);
			animator.pathIndex = Byte.parseByte(a.statusText.substring(index + 1, a.statusText.length()));
		}

		animator.step = 0;
		animator.movingRight = actor.side == 0;
		animator.posX = actor.x - 8;
		animator.posY = actor.y - actor.height - 8;
		animator.targetY = animator.posY - 4;
		animator.targetX = animator.posX;
		animator.speed = 2;

		floatTexts.addElement(animator);
		a.statusText = null;
	}

	private void addSideBubble(final Actor3 actor, final Action a) {
		final MoveAnimator2 animator;
		(animator = new MoveAnimator2()).line = new MenuItem();
		animator.line.wrapText(a.message, 0, 1000, '9', '9');
		animator.getLineHeight();

		// Side-0 actors get the bubble at the left edge; others get it at the right edge, using
		// lineHeight as set by getLineHeight.
		if (actor.side == 0) {
			animator.posX = 0;
		} else {
			animator.posX = GameContext.screenWidth - animator.lineHeight - 10;
		}

		animator.posY = actor.y - actor.height;
		animator.step = 4;
		floatTexts.addElement(animator);
		a.message = null;
	}

	private void addCenterBubble(final Actor3 actor, final Action a) {
		final MoveAnimator2 animator;
		(animator = new MoveAnimator2()).line = new MenuItem();
		animator.line.wrapText(a.message, 0, 1000, '9', '9');
		animator.getLineHeight();

		// The text slides across the middle third of the screen, from 80 to 160 on a 240-pixel
		// screen for side 0, and the reverse for side 1.
		if (actor.side == 0) {
			animator.posX = width / 3;
			animator.targetX = width / 3 * 2;
		} else {
			animator.posX = width / 3 * 2;
			animator.targetX = width / 3;
		}

		animator.speed = 3;
		animator.step = 4;
		floatTexts.addElement(animator);
		a.message = null;
	}

	private void addTopText(final Action a) {
		final MoveAnimator2 animator;
		(animator = new MoveAnimator2()).line = new MenuItem();
		animator.line.wrapText(a.message, 0, 1000, '9', '9');
		animator.getLineHeight();

		animator.posX = width / 2 - animator.lineHeight / 2;
		animator.targetX = animator.posX;
		animator.posY = height / 4;
		animator.targetY = animator.posY;

		animator.speed = 0;

		// Stands still at a quarter of the height for the action's duration.
		animator.step = a.duration;
		floatTexts.addElement(animator);
		a.message = null;
	}

	// x < 0 anchors to the actor with id y; otherwise x, y are grid cells
	private static int[] getPosition(final int x, final int y) {
		// A negative x anchors to the actor whose id is y: -1 gives half its height above its y,
		// -2 its y, any other negative half its height below. For x from 0 to 21 the result is a
		// cell centre; from 22 to 43 a cell corner. Larger x leaves (0, 0).
		final int[] array = new int[2];

		if (x < 0) {
			final Actor3 actor = findPerson(y);

			array[0] = actor.x;

			if (x == -1) {
				array[1] = actor.y - actor.height / 2;
			} else if (x == -2) {
				array[1] = actor.y;
			} else {
				array[1] = actor.y + actor.height / 2;
			}
		} else if (x < 22) { // cell center
			array[0] = BattleScreen3.gridOffsetX + BattleScreen3.cellWidth * x + (BattleScreen3.cellWidth >> 1);
			array[1] = BattleScreen3.gridOffsetY + BattleScreen3.cellHeight * y + (BattleScreen3.cellHeight >> 1);
		} else if (x < 44) { // cell corner, coordinates offset by 22 and 26
			// Example: (25, 30) is the corner of column 3, row 4: 10 + 30 = 40 and 4 + 48 = 52.
			array[0] = BattleScreen3.gridOffsetX + BattleScreen3.cellWidth * (x - 22);
			array[1] = BattleScreen3.gridOffsetY + BattleScreen3.cellHeight * (y - 26);
		}

		return array;
	}

	private void addBubbleAt(final Action a, final int x, final int y) {
		final MoveAnimator2 animator;
		(animator = new MoveAnimator2()).line = new MenuItem();
		animator.line.wrapText(a.message, 0, 1000, '9', '9');
		animator.getLineHeight();

		// Centres the text on (x, y), with half the font height above the point.
		animator.posX = x - (animator.lineHeight >> 1);
		animator.posY = y - (GameContext.fontHeight >> 1);
		animator.targetX = animator.posX;
		animator.targetY = animator.posY;

		animator.speed = 0;

		animator.step = 4;
		floatTexts.addElement(animator);
		a.message = null;
	}

	private static Actor3 findPerson(final int id) {
		// An unknown id yields null.
		for (int i = 0, size = persons.size(); i < size; ++i) {
			final Actor3 p = (Actor3) persons.elementAt(i);

			if (id == p.actorId) {
				return p;
			}
		}

		return null;
	}

	/**
	 * Leaves targetIndex where it is, so the next findTarget search starts after the last selected
	 * index.
	 */
	private void clearTargets() {
		targetMode = (byte) -1;
		Actor3 p = null;

		for (int size = persons.size(), i = 0; i < size; ++i) {
			p = (Actor3) persons.elementAt(i);
			p.selected = false;
		}
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("o");

		BattleScreen3.attackMode = 0;
	}

	/**
	 * Drops the actor list; the constructor must run again before paint, findPerson or getPosition
	 * use persons.
	 */
	public static void staticSuperCleaningRoutine() {
		BattleScreen3.persons = null;
		BattleScreen3.gridOffsetX = 0;
		BattleScreen3.gridOffsetY = 0;
		BattleScreen3.cellWidth = 0;
		BattleScreen3.cellHeight = 0;
		BattleScreen3.attackMode = 0;
	}
}
