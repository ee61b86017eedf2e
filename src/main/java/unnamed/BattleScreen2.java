/*
 * Runs a turn-based battle screen: it takes server lines from a message queue, builds actors from
 * them, replays scripted animations frame by frame, draws health bars, speech bubbles and a
 * five-slot command menu, and turns key and touch input into text commands for the server.
 * processMessages hands each string to handleCommand, which updates menu state or the shared
 * static actor list, or queues ActionScript objects. render advances every queued script each
 * frame through runAction and drawFrame, drops finished ones, and counts down the turn timer.
 * handleKey is a state machine over menuIndex (menu open when 0 or more) and targetType (choosing
 * a target when 0 or more), and handlePointer maps touches onto the same key codes. Actor
 * positions come from a 22 by 26 grid that toPixels converts using cell sizes the constructor
 * sets, so a screen must be constructed before any grid conversion.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class BattleScreen2 implements InputListener2
{

	/**
	 * Runs once when the class loads; staticClinitSuperClone repeats the same call.
	 */
	static
	{
		MultiME.classLoaded("es");
	}
	/**
	 * Five rows, one per menu slot 0 to 4. Rows 0 and 1 hold a player label and a pet label;
	 * render shows the last entry of a row in pet mode, so the one-entry rows show the same text
	 * in both modes.
	 */
	public String[][] menuLabels;
	public Image background;
	/**
	 * MoveAnimation objects drawn after the actors each frame; render removes one as soon as its
	 * animate call returns true.
	 */
	public Vector effects;
	/**
	 * Static, so the static helpers findActor, toPixels and parsePerson can reach it;
	 * selectedIndex holds a position in this list.
	 */
	public static Vector actors;
	/**
	 * ActionScript objects that render advances once per frame through runAction until each
	 * reports it is finished.
	 */
	public Vector pendingActions;
	public int screenWidth;
	public int screenHeight;
	/**
	 * Turn timer shown while auto battle is off; it starts at 25, drops once every 10 ticks, and
	 * -1 hides it.
	 */
	public int countdown;
	/**
	 * Compared with each actor's personId for target kinds 6 and 0 and for the tap hit test.
	 */
	public int playerId;
	/**
	 * Round number drawn at the top of the screen; action type '9' increments it.
	 */
	public byte round;
	/**
	 * -1 means the command menu is closed; 0 to 4 is the highlighted slot, which also indexes
	 * menuLabels.
	 */
	public byte menuIndex;
	/**
	 * Frames left before the menu reopens after a round ends; -1 means no reopen is pending.
	 */
	public byte delayFrames;
	/**
	 * Index into actors of the highlighted target. It is a byte, so only the first 128 actors can
	 * be selected.
	 */
	public byte selectedIndex;
	/**
	 * Target kind passed to matchesTarget while a target is being chosen; -1 when no choice is in
	 * progress.
	 */
	public byte targetType;
	/**
	 * Command word followed by a space; the chosen actor's personId is appended to it to form the
	 * command sent.
	 */
	public String actionPrefix;
	public String skillName;
	public String petSkillName;
	public String itemName;
	/**
	 * Single digit taken from a "<r>ownpet" line; above 0 it lets the pet take a turn after the
	 * player.
	 */
	public int petCount;
	public boolean fightEnded;
	public boolean fighting;
	/**
	 * True when the character right after "<r>user" is '0'; confirm then acts through the pet
	 * branch and the menu never closes after a pet action.
	 */
	public boolean isOffline;
	/**
	 * When true, confirming a slot sends the pet commands instead of the player commands, and the
	 * menu shows the pet label.
	 */
	public boolean petMode;
	/**
	 * Set by "<r>shut1"; while it is true, menu navigation jumps over slot 1 in both directions.
	 */
	public boolean locked;
	public Image shadowImage;
	public Image bloodImage;
	public Image autoIcon;
	public Image fmenuIcon;
	/**
	 * Pixel origin of the centred 22 by 26 grid that toPixels uses; set by the constructor.
	 */
	public static int menuX;
	public static int menuY;
	public static int cellWidth;
	public static int cellHeight;
	/**
	 * Cycled through 0, 1 and 2 by the star key and set back to 0 by both static routines.
	 */
	public static byte turnPhase = 0;

	/**
	 * Sets up a fresh battle over the shared GameScreen state. Because actors is static,
	 * constructing a screen also discards every actor of any earlier battle.
	 */
	public BattleScreen2()
	{
		this.menuLabels = (new String[][]{
				{"\u666e\u901a\u653b\u51fb", "\u5ba0\u7269\u653b\u51fb"},
				{"\u4f7f\u7528\u6280\u80fd", "\u5ba0\u7269\u6280\u80fd"},
				{"\u4f7f\u7528\u7269\u54c1"},
				{"\u9632\u5fa1"},
				{"\u9003\u8dd1"}});
		this.countdown = 25;
		this.round = 1;
		this.menuIndex = -1;
		this.locked = false;
		// The logical screen is fixed at 240 by 320, and every layout value below is derived from
		// it.
		GameScreen.width = 240;
		GameScreen.height = 320;
		this.screenWidth = GameScreen.width;
		this.screenHeight = GameScreen.height;
		this.shadowImage = GameScreen.loadImage("sa");
		// With 240 by 320 the cells are 240/22 = 10 and 320/26 = 12 pixels, so menuX = (240 - 220)
		// >> 1 = 10 and menuY = (320 - 312) >> 1 = 4, which centres the grid.
		cellWidth = this.screenWidth / 22;
		cellHeight = this.screenHeight / 26;
		menuX = this.screenWidth - cellWidth * 22 >> 1;
		menuY = this.screenHeight - cellHeight * 26 >> 1;
		// Both shake offsets start at -1; a "<r>quake" line or a 'q' action sets them later.
		GameScreen.shakeY = -1;
		GameScreen.shakeX = -1;
		GameScreen.pageIndex = 0;
		GameScreen.pageOffset = 0;

		// Matching messages are blanked instead of removed, so the loop index stays valid while
		// the vector is walked.
		for (int i = 0; i < GameScreen.messages.size(); ++i)
		{
			String msg;
			if ((msg = (String) GameScreen.messages.elementAt(i)).startsWith("<pmg"))
			{
				GameScreen.messages.setElementAt("", i);
			}
		}

		actors = new Vector();
		this.pendingActions = new Vector();
		this.effects = new Vector();
		this.targetType = -1;
		this.autoIcon = GameScreen.loadImage("auto");
		this.bloodImage = GameScreen.loadImage("blood");
		this.fmenuIcon = GameScreen.loadImage("fmenu");

		// Drops chat entries that differ from ownName as the loop meets them.
		for (int i = 0; i < GameScreen.chatPanel.entries.size(); ++i)
		{
			if (!GameScreen.chatPanel.entries.elementAt(i).equals(GameScreen.chatPanel.ownName))
			{
				GameScreen.chatPanel.entries.removeElementAt(i);
			}
		}

		GameScreen.chatPanel.active = false;
		GameScreen.waiting = false;
	}

	/**
	 * Turns one key code into menu movement, target cycling or a server command. Every path
	 * returns -1000, and a key of -1000 is returned as it is.
	 */
	public final int handleKey(int key)
	{
		if (key == -1000)
		{
			return -1000;
		}
		else
		{
			// 42 is the MIDP star key code; it cycles turnPhase 0, 1, 2, 0 and does nothing else.
			if (key == 42)
			{
				turnPhase = (byte) ((turnPhase + 1) % 3);
				return -1000;
			}
			else
			{
				// MIDP number keys have codes 48 to 57, so digit is 0 to 9 for them. Any other key
				// falls outside that range and skips every digit branch; for example key -6 gives
				// -54.
				int digit = key - 48;
				// Further down, game action 2 and 5 move the menu highlight, 8 confirms, and 1 and
				// 6 cycle targets backward and forward.
				int action = GameScreen.keyAction(key);
				boolean autoOn = GameScreen.autoBattle;
				if (digit != 1 && digit != 3)
				{
					if (digit == 7)
					{
						// Digit 7 sends a control-character prefix followed by the digit and
						// changes no local state.
						GameScreen.sendCommand(new StringBuffer().append("\u001c").append(String.valueOf
								(digit)).toString());
					}
					else if (digit == 9)
					{
						// The server is told first, then the local flag is flipped at once and a
						// notice posted. Turning auto off also closes the menu and ends fighting
						// mode.
						GameScreen.sendCommand("f9");
						GameScreen.autoBattle = !GameScreen.autoBattle;
						GameScreen.chatPanel.addMessage(new StringBuffer().append("<msg>\u6b63\u5728")
								.append(GameScreen.autoBattle ? "\u6253\u5f00" : "\u5173\u95ed").append("\u81ea\u52a8\u6218\u6597\uff0c\u8bf7\u7b49\u5f85").toString());
						if (!GameScreen.autoBattle)
						{
							this.menuIndex = -1;
							this.fighting = false;
						}
					}
					else if (this.menuIndex >= 0 && !autoOn)
					{
						// Worked example: from slot 2 with locked set, the extra decrement lands
						// on 0 and skips slot 1. From slot 0 the value becomes -1 and wraps to 4.
						if (action == 2)
						{
							if (this.locked && this.menuIndex == 2)
							{
								--this.menuIndex;
							}

							--this.menuIndex;
							if (this.menuIndex < 0)
							{
								this.menuIndex = 4;
							}
						}
						else if (action == 5)
						{
							// With locked set, moving right from 0 jumps to 2 and skips slot 1;
							// moving right from 4 gives 5, which wraps to 0.
							if (this.locked && this.menuIndex == 0)
							{
								this.menuIndex += 2;
							}
							else
							{
								++this.menuIndex;
							}

							if (this.menuIndex > 4)
							{
								this.menuIndex = 0;
							}
						}
						else if (action == 8 || key == -6)
						{
							// Player commands apply only when not isOffline and not petMode.
							// Otherwise the pet branch runs, and only if a pet exists; with no
							// pet, confirm does nothing.
							if (!this.isOffline && !this.petMode)
							{
								if (this.menuIndex == 0)
								{
									// Slot 0 does not send anything yet. It starts target
									// selection over enemy non-pet actors (kind 2), and the later
									// confirm sends "attack " plus the chosen personId.
									this.targetType = 2;
									this.fighting = true;
									this.selectedIndex = 0;
									this.actionPrefix = "attack ";
									this.findTarget(this.targetType, true);
									this.menuIndex = -1;
								}
								else if (this.menuIndex == 2)
								{
									// A player item name is passed to chooseAction as it is, while
									// skill and pet names below are first looked up in nameTable.
									if (this.itemName == null)
									{
										GameScreen.chatPanel.addNotice("<pmg(g:z)>\u4f60\u67e5\u770b\u4e86\u884c\u56ca\uff0c\u5374\u53d1\u73b0\u91cc\u9762\u6ca1\u6709\u4ec0\u4e48\u597d\u7528\u7684\u4e1c\u897f\u3002");
									}
									else
									{
										GameScreen.chatPanel.chooseAction(this.itemName, true);
									}

									this.menuIndex = -1;
								}
								else if (this.menuIndex == 1)
								{
									if (this.skillName == null)
									{
										GameScreen.chatPanel.addNotice("<pmg(g:z)>\u4f60\u5f53\u524d\u6ca1\u6709\u53ef\u7528\u7684\u6218\u6597\u6280\u80fd\u3002");
									}
									else if (GameScreen.nameTable.lookup(this.skillName, GameScreen.tick) != null)
									{
										GameScreen.chatPanel.chooseAction((String) GameScreen.nameTable.lookup(this.skillName, GameScreen.tick), true);
									}
									else
									{
										GameScreen.chatPanel.chooseAction(this.skillName, true);
									}

									this.menuIndex = -1;
								}
								else if (this.menuIndex == 4)
								{
									// Slots 4 and 3 send their command at once; resetMenu then
									// decides whether a pet turn follows.
									GameScreen.sendCommand("escape");
									this.resetMenu();
								}
								else if (this.menuIndex == 3)
								{
									GameScreen.sendCommand("recovery");
									this.resetMenu();
								}

								// Sent after every player slot, including slot 0, which has only
								// started choosing a target.
								GameScreen.sendMenu("<r>fmenu", 'a');
							}
							else if (this.petCount > 0)
							{
								// Entering this branch marks pet mode before the slot is handled,
								// so a later resetMenu call treats the action as the pet's.
								this.petMode = true;
								if (this.menuIndex == 0)
								{
									this.targetType = 2;
									this.fighting = true;
									this.selectedIndex = 0;
									this.actionPrefix = "peta ";
									this.findTarget(this.targetType, true);
								}
								else if (this.menuIndex == 2)
								{
									if (this.itemName == null)
									{
										GameScreen.chatPanel.addNotice("<pmg(g:z)>\u4f60\u67e5\u770b\u4e86\u884c\u56ca\uff0c\u5374\u53d1\u73b0\u91cc\u9762\u6ca1\u6709\u4ec0\u4e48\u597d\u7528\u7684\u4e1c\u897f\u3002");
									}
									else if (GameScreen.nameTable.lookup(this.itemName, GameScreen.tick) != null)
									{
										GameScreen.chatPanel.chooseAction((String) GameScreen.nameTable.lookup(this.itemName, GameScreen.tick), true);
									}
									else
									{
										GameScreen.chatPanel.chooseAction(this.itemName, true);
									}

									this.menuIndex = -1;
								}
								else if (this.menuIndex == 1)
								{
									if (this.petSkillName == null)
									{
										GameScreen.chatPanel.addNotice("<pmg(g:z)>\u4f60\u7684\u5ba0\u7269\u8fd8\u6ca1\u6709\u5b66\u4f1a\u4efb\u4f55\u6280\u80fd\u3002");
									}
									else if (GameScreen.nameTable.lookup(this.petSkillName, GameScreen.tick) != null)
									{
										GameScreen.chatPanel.chooseAction((String) GameScreen.nameTable.lookup(this.petSkillName, GameScreen.tick), true);
									}
									else
									{
										GameScreen.chatPanel.chooseAction(this.petSkillName, true);
									}
								}
								else if (this.menuIndex == 4)
								{
									GameScreen.sendCommand("pete");
									this.resetMenu();
								}
								else if (this.menuIndex == 3)
								{
									GameScreen.sendCommand("petr");
									this.resetMenu();
								}

								// Closes the menu for every pet slot; a target choice started by
								// slot 0 goes on through targetType.
								this.menuIndex = -1;
								GameScreen.sendMenu("<r>petfmenu", 'a');
							}
						}
					}
					else if (this.targetType >= 0 && !autoOn)
					{
						if (action != 8 && key != -6)
						{
							if (action == 1)
							{
								this.findTarget(this.targetType, false);
							}
							else if (action == 6)
							{
								this.findTarget(this.targetType, true);
							}
							else if (key == -7)
							{
								// Key -7 cancels the choice: highlights are cleared, the top entry
								// of actionStack is pushed back onto the message queue for
								// processMessages, and the menu reopens at slot 0.
								this.fighting = false;
								this.clearTargets();
								GameScreen.messages.addElement(GameScreen.actionStack.peek());
								this.actionPrefix = "";
								this.menuIndex = 0;
							}
						}
						else
						{
							// selectedIndex is read before clearTargets runs. For example, prefix
							// "attack " and personId 12 send "attack 12".
							Actor2 target = (Actor2) actors.elementAt(this.selectedIndex);
							GameScreen.sendCommand(new StringBuffer().append(this.actionPrefix).append(target.personId).toString());
							this.clearTargets();
							this.fighting = false;
							GameScreen.actionStack.removeAllElements();
							// In offline mode the menu state is left as it is after a confirmed
							// target.
							if (!this.isOffline)
							{
								this.resetMenu();
							}
						}
					}
				}
				else
				{
					// Digits 1 and 3 send the control-character prefix, the letter f and the
					// digit.
					GameScreen.sendCommand(new StringBuffer().append("\u001cf").append(String.valueOf
							(digit)).toString());
				}

				return -1000;
			}
		}
	}

	/**
	 * Maps a touch onto the key codes handleKey understands and always returns null. A null touch
	 * with a pending pointer is treated as a drag release over the menu.
	 */
	public final int[] handlePointer(int[] touch)
	{
		if (touch != null)
		{
			// The back area sends -6 (confirm) and the menu area sends -7 (cancel), the same codes
			// the key path uses.
			if (GameScreen.isBackPressed(touch))
			{
				this.handleKey(-6);
				return null;
			}

			if (GameScreen.isMenuPressed(touch))
			{
				this.handleKey(-7);
				return null;
			}

			if (this.menuIndex != -1)
			{
				int first = 0;
				// Touch slots are 34 pixels square, starting at width/2 - 83 and three quarters
				// down the screen. On 240 by 320 the first slot spans x 37 to 71 at y 240.
				int x = this.screenWidth / 2 - 86 + 3;
				int y = GameScreen.height * 3 / 4;

				for (int slot = 0; slot < 5; ++slot)
				{
					if (GameScreen.hitRect(touch, x + slot * 34, y, 34, 34))
					{
						// A first tap moves the highlight to the slot and a second tap on the same
						// slot confirms it.
						if (this.menuIndex != slot)
						{
							this.menuIndex = (byte) slot;
						}
						else
						{
							this.handleKey(-6);
						}

						return null;
					}
				}
			}

			if (this.targetType >= 0 && !GameScreen.autoBattle)
			{
				// animation is not reset for each actor, so an actor with spriteId -1 reuses the
				// previous actor's animation; animation 54 applies only while none has been found.
				Animation animation = null;

				for (int index = 0; index < actors.size(); ++index)
				{
					int hitType = 10000;
					Actor2 actor;
					if ((actor = (Actor2) actors.elementAt(index)).spriteId != -1)
					{
						animation = Actor2.findAnimation(actor.spriteId);
					}

					if (animation == null)
					{
						animation = Actor2.findAnimation(54);
					}

					// Each actor's tap box is 40 pixels wide, from homeX - 12, and as tall as its
					// animation frame, ending at homeY.
					if (GameScreen.hitRect(touch, actor.homeX + 8 - 20, actor.homeY - animation.frameHeight, 40,
							animation.frameHeight))
					{
						// The tap kinds match matchesTarget kinds 1, 2, 6 and 7, tested in that
						// order, so the player's own non-pet actor on side 0 counts as kind 1, not
						// 6. Kinds such as 11 or 12 never match a tap.
						if (actor.side == 0 && !actor.isPet)
						{
							hitType = 1;
						}
						else if (actor.side == 1 && !actor.isPet)
						{
							hitType = 2;
						}
						else if (actor.personId == this.playerId)
						{
							hitType = 6;
						}
						else if (actor.side == 0 && actor.isPet)
						{
							hitType = 7;
						}

						if (hitType == this.targetType)
						{
							// As with menu slots, a first tap moves the highlight and a second tap
							// on the same actor confirms.
							if (this.selectedIndex != index)
							{
								((Actor2) actors.elementAt(this.selectedIndex)).selected = false;
								this.selectedIndex = (byte) index;
								actor.selected = true;
							}
							else
							{
								this.handleKey(-6);
							}

							return null;
						}
					}
				}
			}

			// The same rectangle render uses for the auto icon; tapping it sends key 57, the digit
			// 9, which toggles auto battle.
			if (GameScreen.autoBattle && GameScreen.hitRect(touch, GameScreen.width / 2 - 52, GameScreen.textHeight,
					104, 13))
			{
				this.handleKey(57);
				return null;
			}

			// Touches not handled above go to GameScreen.handleTouch.
			if (GameScreen.handleTouch(this))
			{
				return null;
			}
		}
		else if (GameScreen.pendingPointer != null && this.menuIndex != -1)
		{
			int first = 0;
			int x = this.screenWidth / 2 - 86 + 3;
			int y = GameScreen.height * 3 / 4;

			for (int slot = 0; slot < 5; ++slot)
			{
				// Releasing a drag over any menu slot confirms only after more than 7 drag counts;
				// the pending pointer is then cleared so it fires once.
				if (GameScreen.hitRect(GameScreen.pendingPointer, x + slot * 34, y, 34, 34) && GameScreen.dragCount > 7)
				{
					this.handleKey(-6);
					GameScreen.pendingPointer = null;
					return null;
				}
			}
		}

		return null;
	}

	/**
	 * Feeds each string message to handleCommand. A handled message (1) is removed without
	 * advancing the index, and an unknown one (0) or an array item stays and is skipped. A -2
	 * result returns at once and leaves that message in the vector; for example, with "<r>fight",
	 * an unknown line and then "<r>walk", the first is removed, the second kept, and -2 is
	 * returned with "<r>walk" still queued.
	 */
	public final byte processMessages(Vector messages)
	{
		int index = 0;
		Object placeholder = null;

		while (index < messages.size())
		{
			Object item = messages.elementAt(index);
			byte result = 0;
			if (!item.getClass().isArray())
			{
				result = this.handleCommand((String) item);
			}

			if (result != 0)
			{
				if (messages.size() > index && result != -2)
				{
					messages.removeElementAt(index);
				}

				if (result < 0)
				{
					return result;
				}
			}
			else
			{
				++index;
			}
		}

		return 0;
	}

	/**
	 * Draws one frame and advances all timed state: the menu reopen delay, queued actions,
	 * effects, hit timers, bubbles and the turn countdown. Because of this, the battle moves on
	 * only while render is being called.
	 */
	public final void render(Graphics graphics)
	{
		graphics.setColor(0);
		graphics.fillRect(0, 0, GameScreen.width, GameScreen.height);
		// Offline with no pet, the menu is kept closed and no reopen is scheduled.
		if (this.isOffline && this.petCount <= 0)
		{
			this.menuIndex = -1;
			this.delayFrames = -1;
		}
		else if (this.delayFrames > 0 && !GameScreen.autoBattle)
		{
			// delayFrames is set to 6 by a round-end action; six frames later the menu reopens at
			// slot 0 with a fresh countdown of 25.
			--this.delayFrames;
			if (this.delayFrames == 0)
			{
				this.menuIndex = 0;
				this.countdown = 25;
				this.fighting = true;
				this.delayFrames = -1;
			}
		}
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		graphics.drawImage(this.background, 0, 0, 20);
		Object placeholder = null;
		int size = this.pendingActions.size();
		graphics.setClip(0, 0, GameScreen.width, GameScreen.height);

		// Every label is made visible again each frame; drawFrame hides the label of an actor
		// whose action pose it draws, and drawActors then skips that actor entirely.
		for (int i = 0; i < actors.size(); ++i)
		{
			Actor2 actor;
			(actor = (Actor2) actors.elementAt(i)).labelVisible = true;
		}

		// All actions run first and are removed afterwards from the back, so removing one never
		// shifts the index of an action not yet checked.
		byte[] results = new byte[size];

		int i;
		for (i = 0; i < size; ++i)
		{
			results[i] = this.runAction(graphics, (ActionScript) this.pendingActions.elementAt(i));
		}

		for (i = size - 1; i >= 0; --i)
		{
			if (results[i] != 0)
			{
				this.pendingActions.removeElementAt(i);
			}
		}

		// Actors are drawn after the action frames and effects after the actors, so effects appear
		// on top.
		drawActors(graphics, actors);
		int effectCount;
		// The effects vector is walked backward so that removing an item does not skip the next
		// one.
		for (i = (effectCount = this.effects.size()) - 1; i >= 0; --i)
		{
			MoveAnimation anim;
			if ((anim = (MoveAnimation) this.effects.elementAt(i)).animate(graphics, GameScreen.tick))
			{
				this.effects.removeElementAt(i);
			}
		}

		for (i = 0; i < actors.size(); ++i)
		{
			Actor2 actor = (Actor2) actors.elementAt(i);
			int x = actor.posX - 8;
			int y = actor.posY;
			// hitTimer is set to 15 by addHealText; once it runs out, the accumulated displayValue
			// goes back to 0.
			if (actor.hitTimer > 0)
			{
				--actor.hitTimer;
			}
			else
			{
				actor.displayValue = 0;
			}

			if (this.fighting)
			{
				if (this.bloodImage == null)
				{
					this.bloodImage = GameScreen.loadImage("blood");
				}

				// The first draw is the 22 by 7 bar frame. Each fill clip is (value + 4) / 5
				// pixels wide, so 100 fills all 20 pixels and 37 fills 8; facing 1 fills from the
				// left, otherwise the fill is right-aligned.
				graphics.setClip(x - 1, y, 22, 7);
				graphics.drawImage(this.bloodImage, x - 1, y, 20);
				if (actor.facing == 1)
				{
					graphics.setClip(x + 1, y + 1, (actor.hp + 4) / 5, 2);
				}
				else
				{
					graphics.setClip(x + (20 - (actor.hp + 4) / 5), y + 1, (actor.hp + 4) / 5, 2);
				}

				// The same image drawn 22 pixels further left shows its filled part through the
				// narrow clip.
				graphics.drawImage(this.bloodImage, x - 22, y, 20);
				graphics.setColor(255);
				if (actor.facing == 1)
				{
					graphics.setClip(x + 1, y + 4, (actor.maxHp + 4) / 5, 2);
				}
				else
				{
					graphics.setClip(x + (20 - (actor.maxHp + 4) / 5), y + 4, (actor.maxHp + 4) / 5, 2);
				}

				graphics.drawImage(this.bloodImage, x - 22, y, 20);
			}
		}

		// In pet mode the last label of the row is used, so row 0 shows index 1 and row 2 shows
		// index 0. The text is drawn twice, one pixel apart, to give it a shadow.
		if (this.menuIndex >= 0)
		{
			if (this.petMode)
			{
				i = this.menuLabels[this.menuIndex].length - 1;
			}
			else
			{
				i = 0;
			}

			graphics.setColor(0);
			graphics.drawString(this.menuLabels[this.menuIndex][i], this.screenWidth >> 1, this.screenHeight / 4, 17);
			graphics.setColor(16777215);
			graphics.drawString(this.menuLabels[this.menuIndex][i], (this.screenWidth >> 1) - 1, this.screenHeight / 4 - 1, 17);
		}

		for (i = 0; i < actors.size(); ++i)
		{
			Actor2 actor = (Actor2) actors.elementAt(i);
			int baseY = actor.posY - 16;
			// By default a bubble is centred over the actor; a bubbleX of 0 or more (set by an "n"
			// emotion) pins it. It is then kept between 5 and width - bubbleWidth - 9, so a
			// 100-pixel bubble on 240 never starts right of 131.
			if (actor.bubbleText != null && actor.bubbleTimer > 0)
			{
				int bubbleWidth = actor.bubbleText[0].lineWidth;
				int bubbleX = actor.posX - bubbleWidth / 2 + 8;
				if (actor.bubbleX > -1)
				{
					bubbleX = actor.bubbleX;
					baseY = actor.bubbleY;
				}

				if (bubbleX < 5)
				{
					bubbleX = 5;
				}

				if (bubbleX > GameScreen.width - bubbleWidth - 9)
				{
					bubbleX = GameScreen.width - bubbleWidth - 9;
				}

				--actor.bubbleTimer;
				graphics.setClip(0, 0, GameScreen.width, GameScreen.height);
				int bubbleHeight;
				// One line uses its own height; a second line sets the height to (textHeight + 4)
				// * 2.
				if (actor.bubbleText[1] == null)
				{
					bubbleHeight = actor.bubbleText[0].lineHeight;
				}
				else
				{
					bubbleHeight = (GameScreen.textHeight + 4) * 2;
				}

				graphics.setColor(16777215);
				graphics.fillRoundRect(bubbleX - 4, baseY - actor.bodyHeight - 0 - bubbleHeight - 4, bubbleWidth + 8,
						bubbleHeight + 4, 8, 8);
				graphics.setColor(0);
				graphics.drawRoundRect(bubbleX - 4, baseY - actor.bodyHeight - 0 - bubbleHeight - 4, bubbleWidth + 8,
						bubbleHeight + 4, 8, 8);
				int lineY = 0;

				for (int line = 0; line < 2 && actor.bubbleText[line] != null; ++line)
				{
					actor.bubbleText[line].drawText(graphics, 16777215, bubbleX, baseY - actor.bodyHeight - 0 -
							bubbleHeight + lineY, false);
					lineY += actor.bubbleText[line].lineHeight;
				}

				int iconX;
				// The tail image follows the actor but stays 20 pixels inside each edge of the
				// bubble.
				if ((iconX = actor.posX + 8) < bubbleX + 20)
				{
					iconX = bubbleX + 20;
				}
				else if (iconX > bubbleX + bubbleWidth - 20)
				{
					iconX = bubbleX + bubbleWidth - 20;
				}

				if (this.shadowImage == null)
				{
					this.shadowImage = GameScreen.loadImage("sa");
				}

				graphics.drawImage(this.shadowImage, iconX, baseY - actor.bodyHeight - 0, 17);
			}
			else
			{
				// Once the bubble timer runs out the text is dropped, and any emotion icon is
				// shown in its place.
				actor.bubbleText = null;
				if (actor.emotionId >= 0)
				{
					actor.drawEmotion(graphics, actor.posX, baseY - actor.bodyHeight);
				}
			}
		}

		if (GameScreen.autoBattle)
		{
			graphics.setClip(0, 0, GameScreen.width, GameScreen.height);
			if (this.autoIcon == null)
			{
				this.autoIcon = GameScreen.loadImage("auto");
			}

			graphics.drawImage(this.autoIcon, GameScreen.width / 2 - 52, GameScreen.textHeight, 20);
		}
		else
		{
			// The counter drops once every 10 ticks, so 25 lasts about 260 ticks. When it goes
			// from 0 to -1, any target choice is cleared and the timer stops being drawn.
			if (this.countdown >= 0)
			{
				GameScreen.ui.drawIcon(graphics, this.screenWidth / 2 - 17, this.screenHeight - 16, 36 +
						GameScreen.tick % 4);
				GameScreen.ui.drawCenteredText(graphics, this.screenWidth / 2, this.screenHeight - 13, String
						.valueOf(this.countdown), 0, -1);
				if (GameScreen.tick % 10 == 0)
				{
					--this.countdown;
				}

				if (this.countdown < 0)
				{
					this.clearTargets();
				}
			}

			if (this.menuIndex >= 0 && this.menuIndex <= 4)
			{
				// The menu strip is drawn at width/2 - 80 with 32-pixel slots, while handlePointer
				// tests 34-pixel slots from width/2 - 83.
				this.drawMenu(graphics, this.screenWidth / 2 - 80, GameScreen.height * 3 / 4, this.menuIndex);
				GameScreen.ui.drawSoftKeys(graphics, "\u786e\u5b9a", null, false);
				if (this.petCount > 0 && (this.isOffline || this.petMode))
				{
					GameScreen.drawText(graphics, 0, 0, "\u9009\u62e9\u5ba0\u7269\u7684\u52a8\u4f5c", 16777215, 20);
				}
			}

			if (this.targetType >= 0)
			{
				GameScreen.ui.drawSoftKeys(graphics, "\u786e\u5b9a", "\u8fd4\u56de", false);
			}

			// The prompt appears only for target kinds 2 and 11.
			if (this.targetType == 2 || this.targetType == 11)
			{
				GameScreen.drawText(graphics, 0, 0, "\u8bf7\u9009\u62e9\u76ee\u6807", 16777215, 20);
			}

			// The round text is measured first so it can be centred horizontally.
			GameScreen.drawText(graphics, (GameScreen.width - GameScreen.font.stringWidth(new StringBuffer()
					.append("\u7b2c").append(this.round).append("\u56de\u5408")
					.toString())) / 2, 0, new StringBuffer().append("\u7b2c").append(this.round)
					.append("\u56de\u5408").toString(), 16777215, 20);
		}
	}

	/**
	 * Draws the menu strip and highlights the selected slot by drawing parts of the fmenu sheet
	 * through clips.
	 */
	private void drawMenu(Graphics graphics, int x, int y, int selected)
	{
		graphics.setClip(x, y, 160, 32);
		graphics.drawImage(GameScreen.loadSprite("tou7"), x, y, 20);
		if (this.fmenuIcon == null)
		{
			this.fmenuIcon = GameScreen.loadImage("fmenu");
		}

		// The whole sheet is drawn under the strip's 160 by 32 clip, so only the part inside the
		// strip shows.
		graphics.drawImage(this.fmenuIcon, x - 40, y - 16, 20);
		graphics.setClip(0, 0, 240, 320);
		// A 40 by 40 clip around slot selected shows the sheet over that slot.
		graphics.setClip(x + selected * 32 - 3, y - 3, 40, 40);
		graphics.drawImage(this.fmenuIcon, x + selected * 32 - 3, y - 16, 0);
		graphics.setClip(x + selected * 32 + 4, y - 16, 25, 13);
		// The sheet is shifted by selected * 25 under a 25 by 13 clip. For selected 2, the clip
		// starts at x + 68 and the sheet at x + 18, so sheet columns 50 to 74 appear.
		graphics.drawImage(this.fmenuIcon, x + selected * 32 + 4 - selected * 25, y - 16, 0);
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
	}

	// Returns 1 when the command was handled, 0 when unknown, -2 when the battle ends and processing stops.
	private byte handleCommand(String s)
	{
		// A script line closes the menu and the timer and is queued as an ActionScript whose
		// timing is based on the current tick.
		if (s.startsWith("<r>act"))
		{
			this.fighting = false;
			GameScreen.lastKey = -1;
			this.menuIndex = -1;
			this.countdown = -1;
			ActionScript action;
			(action = new ActionScript()).parse(s, GameScreen.tick);
			this.pendingActions.addElement(action);
			if (this.targetType != -1)
			{
				this.clearTargets();
			}

			this.petMode = false;
			return 1;
		}
		else if (s.equals("<r>fight"))
		{
			// A new turn restarts the countdown; the menu opens only when auto battle is off.
			this.countdown = 25;
			if (!GameScreen.autoBattle)
			{
				this.menuIndex = 0;
				this.fighting = true;
			}

			return 1;
		}
		else if (s.startsWith("<r>fmenu"))
		{
			if (!GameScreen.autoBattle)
			{
				this.menuIndex = 0;
				this.fighting = true;
				this.petMode = false;
			}

			GameScreen.actionStack.removeAllElements();
			return 1;
		}
		else if (s.startsWith("<r>petfmenu"))
		{
			if (!GameScreen.autoBattle)
			{
				this.menuIndex = 0;
				this.fighting = true;
				this.petMode = true;
			}

			GameScreen.actionStack.removeAllElements();
			return 1;
		}
		else if (s.startsWith("<r>cnt"))
		{
			// Lets the rest of the game go on waiting and ends the scene's encounter flag.
			GameScreen.waiting = false;
			GameScreen.lastKey = -1;
			GameScreen.ui.sceneState.encounterActive = false;
			return 1;
		}
		else
		{
			int commaIndex;
			if (s.startsWith("<r>select"))
			{
				// The kind is the number between index 9 and the first comma. For example
				// "<r>select2,attack" sets kind 2 and, through the comma branch, prefix "attack ".
				this.targetType = Byte.parseByte(s.substring(9, s.indexOf(",")));
				// Kind 8 takes its prefix from index 11 and acts on the first actor straight away.
				// For example "<r>select8,use" sends "use " plus that actor's personId.
				if (this.targetType == 8)
				{
					this.actionPrefix = new StringBuffer().append(s.substring(11)).append(" ").toString();
					this.fighting = true;
					this.selectedIndex = 0;
					Actor2 actor = (Actor2) actors.elementAt(this.selectedIndex);
					GameScreen.sendCommand(new StringBuffer().append(this.actionPrefix).append(actor.personId).toString());
					this.clearTargets();
					this.fighting = false;
					GameScreen.actionStack.removeAllElements();
					this.resetMenu();
				}
				else
				{
					if ((commaIndex = s.indexOf(",")) == -1)
					{
						this.actionPrefix = new StringBuffer().append(s.substring(11)).append(" ").toString();
					}
					else
					{
						this.actionPrefix = new StringBuffer().append(s.substring(commaIndex + 1)).append(" ").toString();
					}

					this.fighting = true;
					this.selectedIndex = 0;
					// When no actor matches the kind, the menu reopens at slot 0 and a notice is
					// queued as a message.
					if (this.findTarget(this.targetType, true) == null)
					{
						this.menuIndex = 0;
						this.actionPrefix = null;
						GameScreen.messages.addElement("<pmg>\u6ca1\u6709\u5408\u9002\u7684\u5bf9\u8c61");
					}
				}

				return 1;
			}
			else
			{
				int actorId;
				Actor2 actor;
				if (s.startsWith("<r>step"))
				{
					// The id starts one character after "<r>step". A non-pet actor moves 16 pixels
					// from home: right for facing 1, left for facing 0.
					if ((actor = findActor(actorId = Integer.parseInt(s.substring(8)))) != null && !actor.isPet)
					{
						actor.posX = actor.homeX + 16 * (actor.facing * 2 - 1);
					}

					return 1;
				}
				else
				{
					if (s.startsWith("<r>lm"))
					{
						// The tokens after index 6 are id, hp and maxHp; an unknown id is ignored
						// but the line still counts as handled.
						UiUtil.startTokens(s, 6, ",");
						if ((actor = findActor(Integer.parseInt(UiUtil.nextToken()))) != null)
						{
							actor.hp = Integer.parseInt(UiUtil.nextToken());
							actor.maxHp = Integer.parseInt(UiUtil.nextToken());
						}

						return 1;
					}
					else
					{
						String flag;
						if (s.startsWith("<r>auto"))
						{
							// 49 is the character '1' at index 8, which turns auto battle on and
							// drops any menu or target choice.
							if (s.charAt(8) == 49)
							{
								GameScreen.autoBattle = true;
								GameScreen.chatPanel.postMessage("<msg>\u5f00\u59cb\u81ea\u52a8\u6218\u6597");
								this.menuIndex = -1;
								this.targetType = -1;
								this.clearTargets();
							}
							else
							{
								GameScreen.autoBattle = false;
								GameScreen.chatPanel.postMessage("<msg>\u81ea\u52a8\u6218\u6597\u5df2\u7ecf\u5173\u95ed");
							}

							return 1;
						}
						else if (!s.startsWith("<r>walk") && !s.startsWith("<r>follow"))
						{
							// walk and follow lines end the battle by creating a new map and
							// starting an encounter of 2 to 4.
							if (s.startsWith("<r>person"))
							{
								actors.addElement(parsePerson(s));
								return 1;
							}
							else if (s.startsWith("<r>skill"))
							{
								// The name starts at index 9, one character past the prefix; a
								// shorter line clears it.
								if (s.length() < 10)
								{
									this.skillName = null;
								}
								else
								{
									this.skillName = s.substring(9);
								}

								return 1;
							}
							else if (s.startsWith("<r>item"))
							{
								if (s.length() < 9)
								{
									this.itemName = null;
								}
								else
								{
									this.itemName = s.substring(8);
								}

								return 1;
							}
							else if (s.startsWith("<r>ownpet"))
							{
								// Only one digit is read, so the count is 0 to 9.
								this.petCount = s.charAt(9) - 48;
								return 1;
							}
							else if (s.startsWith("<r>user"))
							{
								this.isOffline = s.charAt(7) == 48;
								return 1;
							}
							else if (s.startsWith("<r>peti"))
							{
								if (s.length() >= 8)
								{
									flag = s.substring(7);
								}

								return 1;
							}
							else if (s.startsWith("<r>pets"))
							{
								// Unlike skill and item, the pet skill name starts right after the
								// prefix, at index 7.
								if (s.length() < 8)
								{
									this.petSkillName = null;
								}
								else
								{
									this.petSkillName = s.substring(7);
								}

								return 1;
							}
							else if (s.startsWith("<r>endfight"))
							{
								// When set, the next round-end action does not schedule the menu
								// to reopen.
								this.fightEnded = true;
								return 1;
							}
							else
							{
								if (s.startsWith("<r>quake"))
								{
									UiUtil.startTokens(s, 9, ",");
									GameScreen.shakeX = Integer.parseInt(UiUtil.nextToken());
									GameScreen.shakeY = Integer.parseInt(UiUtil.nextToken());
									return 1;
								}
								else
								{
									if (s.startsWith("<r>dXYZ"))
									{
										// The tokens after index 8 are id, grid x, grid y and an
										// optional pose, and the coordinates go through toPixels
										// to pixels.
										UiUtil.startTokens(s, 8, ",");
										actor = findActor(Integer.parseInt(UiUtil.nextToken()));
										int x = Integer.parseInt(UiUtil.nextToken());
										int y = Integer.parseInt(UiUtil.nextToken());
										// An unknown actor is ignored.
										if (actor == null)
										{
											return 1;
										}
										actor.homeX = toPixels(x, y)[0];
										actor.homeY = toPixels(x, y)[1];

										try
										{
											actor.idlePose = Integer.parseInt(UiUtil.nextToken());
										}
										catch (NumberFormatException e)
										{
											// When the pose token is not numeric, side 0 gets pose
											// 6 and any other side gets pose 4.
											actor.idlePose = actor.side == 0 ? 6 : 4;
										}

										return 1;
									}
									else if (s.startsWith("<r>emotion"))
									{
										UiUtil.startTokens(s, 11, ",");
										// Returning 0 for an unknown actor keeps the line queued,
										// so it is tried again on the next processMessages call.
										if ((actor = findActor(Integer.parseInt(UiUtil.nextToken()))) == null)
										{
											return 0;
										}
										else
										{
											actor.bubbleTimer = Integer.parseInt(UiUtil.nextToken());
											actor.setBubbleText(UiUtil.nextToken());
											// An "n" flag pins the bubble where the actor stands
											// now, so it stays put if the actor later moves.
											if ("n".equals(UiUtil.nextToken()))
											{
												actor.bubbleX = actor.posX - actor.bubbleText[0].lineWidth / 2 + 8;
												actor.bubbleY = actor.posY - 16;
											}

											return 1;
										}
									}
									else if (s.startsWith("<r>effect"))
									{
										UiUtil.startTokens(s, 10, ",");
										if ((actor = findActor(Integer.parseInt(UiUtil.nextToken()))) == null)
										{
											return 0;
										}
										else
										{
											// Sets the emotion to 2 with the given parameter; this
											// line is also produced by script actions of type 'h'.
											actor.emotionId = 2;
											actor.effectParam = Integer.parseInt(UiUtil.nextToken());
											return 1;
										}
									}
									else if (s.startsWith("<r>shut"))
									{
										// Only "1" right after the prefix locks slot 1; any other
										// text unlocks it.
										if ((flag = s.substring(7)).equals("1"))
										{
											this.locked = true;
										}
										else
										{
											this.locked = false;
										}

										return 1;
									}
									else
									{
										return 0;
									}
								}
							}
						}
						else
						{
							// Battle end: a fresh BattleMap and an encounter of 2 to 4 are set up,
							// and -2 makes processMessages stop, leaving this line in the queue.
							GameScreen.battleMap = new BattleMap();
							BattleMap.pendingPath = null;
							GameScreen.ui.sceneState.startEncounter(Math.abs(GameScreen.random.nextInt() % 3) + 2, false);
							System.gc();
							return -2;
						}
					}
				}
			}
		}
	}

	/**
	 * Chooses what follows a finished action. For example, a player with petCount 1 who attacks
	 * gets the pet menu at slot 0, and after the pet's action petMode drops back to false.
	 */
	private void resetMenu()
	{
		if (this.isOffline)
		{
			this.actionPrefix = null;
			this.menuIndex = 0;
			this.petMode = true;
		}
		else if (this.petMode)
		{
			this.petMode = false;
		}
		else if (this.petCount > 0)
		{
			this.actionPrefix = null;
			this.menuIndex = 0;
			this.petMode = true;
		}
		else if (this.petCount <= 0)
		{
			this.menuIndex = -1;
			this.petMode = false;
		}

	}

	/**
	 * Builds an actor from a person line. The comma list from index 15 holds name, count, count
	 * parameters, personId, hp, maxHp, a pet flag, x and y. Index 10 of the raw line holds the
	 * side digit and index 12 the facing digit.
	 */
	private static Actor2 parsePerson(String s)
	{
		Actor2 actor;
		(actor = new Actor2()).labelVisible = true;
		String[] ss;
		String name = (ss = UiUtil.split(s.substring(15), ","))[0];
		int count = Integer.parseInt(ss[1]);
		// The list needs at least count + 8 entries. For example, count 2 needs name, 2, p0, p1,
		// id, hp, max, pet, x and y, which is 10 entries.
		if (count < 1 || count > ss.length - 8)
		{
			throw new IllegalArgumentException(s);
		}
		actor.params = new int[count];

		for (int i = 0; i < count; ++i)
		{
			// Empty parameter entries stay 0.
			if (ss[i + 2] != null && ss[i + 2].length() > 0)
			{
				actor.params[i] = Integer.parseInt(ss[i + 2]);
			}
		}

		int spriteId;
		// Parameters are dropped for sprite ids above 28 or from 13 to 20, but the id is still
		// stored, so drawPose receives null parameters for those sprites.
		if ((spriteId = actor.params[0]) > 28)
		{
			actor.params = null;
		}
		else if (spriteId < 21 && spriteId > 12)
		{
			actor.params = null;
		}

		actor.spriteId = (short) spriteId;
		if (Actor2.findAnimation(actor.spriteId) != null)
		{
			actor.bodyHeight = Actor2.findAnimation(actor.spriteId).frameHeight;
		}

		actor.bodyWidth = 32;
		actor.personId = (short) Integer.parseInt(ss[2 + count]);
		actor.hp = Integer.parseInt(ss[3 + count]);
		actor.maxHp = Integer.parseInt(ss[4 + count]);
		actor.isPet = "1".equals(ss[5 + count]);
		String s2 = ss[6 + count];
		String s3 = ss[7 + count];
		// An empty or "0" coordinate leaves home at its default.
		if (s2 != null && !"".equals(s2) && !"0".equals(s2))
		{
			actor.homeX = Integer.parseInt(s2);
		}

		int hasPosition;
		if (s3 != null && !"".equals(s3) && !"0".equals(s3))
		{
			actor.homeY = Integer.parseInt(s3);
			hasPosition = 1;
		}
		else
		{
			hasPosition = 0;
		}

		actor.setNameText(name);
		if (actor.nameText.startsWith(":"))
		{
			actor.nameText = actor.nameText.substring(1);
		}

		actor.facing = (byte) (s.charAt(12) - 48);
		// Side, pose and pixel position are set only when y is given; x alone is not enough.
		if (hasPosition != 0)
		{
			if (s.charAt(10) == 48)
			{
				actor.side = 0;
			}
			else
			{
				actor.side = 1;
			}

			// Facing 0 gets pose 1 and any other facing gets pose 3; that pose is also kept as
			// idlePose, which a 'r' action restores.
			if (actor.facing == 0)
			{
				actor.pose = 1;
			}
			else
			{
				actor.pose = 3;
			}

			actor.idlePose = actor.pose;
			Animation animation;
			if ((animation = Actor2.findAnimation(actor.spriteId)) != null)
			{
				actor.bodyHeight = animation.frameHeight;
			}
			else
			{
				actor.bodyHeight = 40;
			}

			// Grid cell 3,5 on 240 by 320 gives pixel 45,70. With the 32-pixel width and a
			// 40-pixel body this becomes posX 45 + 16 - 8 = 53 and posY 70 + 20 = 90, which also
			// becomes home.
			actor.posX = toPixels(actor.homeX, actor.homeY)[0] + actor.bodyWidth / 2 - 8;
			actor.posY = toPixels(actor.homeX, actor.homeY)[1] + (actor.bodyHeight + 1) / 2;
			actor.homeX = actor.posX;
			actor.homeY = actor.posY;
		}

		return actor;
	}

	/**
	 * Names are drawn even for actors that have no animation, but such actors get no sprite or
	 * selection marker.
	 */
	private static void drawActors(Graphics graphics, Vector list)
	{
		for (int i = 0; i < list.size(); ++i)
		{
			Actor2 actor;
			int x = (actor = (Actor2) list.elementAt(i)).posX;
			int y = actor.posY;
			if (actor.labelVisible)
			{
				if (!GameScreen.hideNames)
				{
					graphics.setClip(0, 0, GameScreen.width, GameScreen.height);
					graphics.setColor(0);
					graphics.drawString(actor.nameText, x + 1, actor.posY - actor.bodyHeight - GameScreen.textHeight, 17);
					graphics.setColor(16777215);
					graphics.drawString(actor.nameText, x, actor.posY - actor.bodyHeight - GameScreen.textHeight - 1, 17);
				}

				Animation animation = null;
				if (actor.spriteId != -1)
				{
					animation = Actor2.findAnimation(actor.spriteId);
				}

				if (animation == null)
				{
					continue;
				}

				if (actor.isPet)
				{
					// A pet's pose is forced every frame: 14 when personId is below 20, otherwise
					// 13.
					if (actor.personId < 20)
					{
						actor.pose = 14;
					}
					else
					{
						actor.pose = 13;
					}
				}

				actor.bodyHeight = animation.frameHeight;
				animation.drawPose(graphics, actor.params, x, y, actor.pose, GameScreen.tick);
				// The selection marker sits 20 pixels toward the facing side; icons 40 and 41 are
				// chosen from side and facing.
				if (actor.facing == 1)
				{
					x += 20;
				}
				else
				{
					x -= 20;
				}

				int iconY = y - actor.bodyHeight / 2;
				if (actor.selected)
				{
					iconY -= 2;
					if (actor.side == 0)
					{
						if (actor.facing == 1)
						{
							GameScreen.ui.drawIcon(graphics, x + 10, iconY, 40);
						}
						else
						{
							GameScreen.ui.drawIcon(graphics, x + 10, iconY, 41);
						}
					}
					else if (actor.facing == 0)
					{
						GameScreen.ui.drawIcon(graphics, x, iconY, 41);
					}
					else
					{
						GameScreen.ui.drawIcon(graphics, x, iconY, 40);
					}
				}

				if (actor.selected)
				{
					int textX = actor.posX;
					int textY = actor.posY - actor.bodyHeight - GameScreen.textHeight - 10;
					// A selected actor's name is drawn again about 10 pixels higher, in its
					// shadowColor over a black copy.
					GameScreen.drawText(graphics, textX + 1, textY + 10, actor.nameText, 0, 17);
					GameScreen.drawText(graphics, textX, textY + 9, actor.nameText, actor.shadowColor, 17);
				}
			}
		}

	}

	/**
	 * Clears every highlight, then scans the actor list in a circle from selectedIndex and
	 * highlights the first match. With 5 actors and selectedIndex 3, forward checks 4 and then 0
	 * to 3; backward checks 2 to 0 and then 4 to 3. It returns null when nothing matches, and the
	 * highlights stay cleared.
	 */
	private Actor2 findTarget(int kind, boolean forward)
	{
		Object placeholder = null;
		// Kind 8 never takes part in the scan; handleCommand acts on the first actor for it
		// directly.
		if (kind == 8)
		{
			return null;
		}
		else
		{
			int size = actors.size();

			int j;
			Actor2 actor;
			for (j = 0; j < size; ++j)
			{
				(actor = (Actor2) actors.elementAt(j)).selected = false;
			}

			if (forward)
			{
				for (j = this.selectedIndex + 1; j < size; ++j)
				{
					actor = (Actor2) actors.elementAt(j);
					if (this.matchesTarget(kind, actor))
					{
						this.selectedIndex = (byte) j;
						actor.selected = true;
						return actor;
					}
				}

				for (j = 0; j <= this.selectedIndex; ++j)
				{
					actor = (Actor2) actors.elementAt(j);
					if (this.matchesTarget(kind, actor))
					{
						this.selectedIndex = (byte) j;
						actor.selected = true;
						return actor;
					}
				}
			}
			else
			{
				for (j = this.selectedIndex - 1; j >= 0; --j)
				{
					actor = (Actor2) actors.elementAt(j);
					if (this.matchesTarget(kind, actor))
					{
						this.selectedIndex = (byte) j;
						actor.selected = true;
						return actor;
					}
				}

				for (j = size - 1; j >= this.selectedIndex; --j)
				{
					actor = (Actor2) actors.elementAt(j);
					if (this.matchesTarget(kind, actor))
					{
						this.selectedIndex = (byte) j;
						actor.selected = true;
						return actor;
					}
				}
			}

			return null;
		}
	}

	/**
	 * Kinds 1 and 3 test the same rule, as do 2 and 4. Kind 8 and any unlisted kind match nothing,
	 * and kind 0 matches the actor whose personId is playerId + 3.
	 */
	private boolean matchesTarget(int kind, Actor2 actor)
	{
		switch (kind)
		{
			case 0:
				if (actor.personId == this.playerId + 3)
				{
					return true;
				}
				break;
			case 1:
				if (actor.side == 0 && !actor.isPet)
				{
					return true;
				}
				break;
			case 2:
				if (actor.side == 1 && !actor.isPet)
				{
					return true;
				}
				break;
			case 3:
				if (actor.side == 0 && !actor.isPet)
				{
					return true;
				}
				break;
			case 4:
				if (actor.side == 1 && !actor.isPet)
				{
					return true;
				}
				break;
			case 5:
				if (!actor.isPet)
				{
					return true;
				}
				break;
			case 6:
				if (actor.personId == this.playerId)
				{
					return true;
				}
				break;
			case 7:
				if (actor.side == 0 && actor.isPet)
				{
					return true;
				}
				break;
			case 9:
				if (actor.side == 1 && actor.isPet)
				{
					return true;
				}
				break;
			case 10:
				if (actor.side == 0)
				{
					return true;
				}
				break;
			case 11:
				if (actor.side == 1)
				{
					return true;
				}
				break;
			case 12:
				return true;
			default:
				break;
		}
		return false;
	}

	/**
	 * Advances one queued action for the current tick. It returns 0 to keep the action and any
	 * other value to have render remove it. Nothing happens before startTick. The text fields are
	 * set to null once their effect is added, so each effect is added only once.
	 */
	private byte runAction(Graphics graphics, ActionScript action)
	{
		if (GameScreen.tick >= action.startTick)
		{
			int elapsed = GameScreen.tick - action.startTick;
			if (action.type == '0')
			{
				Actor2 actor = findActor(action.actorId);
				// During ticks 0 and 1 the actor shifts 8 pixels against the step direction. From
				// tick 4 it snaps to the stepped spot 16 pixels from home.
				if (elapsed < 2)
				{
					if (actor.facing == 1)
					{
						actor.posX -= 8;
					}
					else
					{
						actor.posX += 8;
					}
				}

				if (action.healText != null)
				{
					this.addHealText(actor, action);
				}

				if (action.statusText != null)
				{
					this.addStatusText(actor, action);
				}

				if (action.text != null)
				{
					this.addSpriteEffect(actor, action);
				}

				if (elapsed >= 4)
				{
					actor.posX = actor.homeX + (actor.facing * 2 - 1) * 16;
					actor.posY = actor.homeY;
				}

				if (action.pose != -1)
				{
					if (drawFrame(graphics, action, actor.posX, actor.posY, actor.posX, actor.posY, action
							.startTick, GameScreen.tick) > 0)
					{
						return 1;
					}
				}
				else if (elapsed >= 2)
				{
					return 1;
				}
			}
			else if (action.type == '1')
			{
				Actor2 actor = findActor(action.actorId);
				Actor2 other = findActor(action.targetId);
				// The actor closes a quarter of the remaining distance each tick. From 100 toward
				// 180 that gives 120, 135, 146 and 154, after which it stands 4 pixels from the
				// target.
				if (elapsed < 4)
				{
					actor.posX += (other.posX - actor.posX) / 4;
					actor.posY += (other.posY - actor.posY) / 4;
				}
				else
				{
					if (actor.side == 0)
					{
						actor.posX = other.posX - 4;
					}
					else
					{
						actor.posX = other.posX + 4;
					}

					actor.posY = other.posY;
				}

				if (action.text != null)
				{
					this.addCenteredEffect(actor, action);
				}

				if (elapsed > 4)
				{
					// At tick 5 the actor returns beside home: 16 pixels right for side 0 and 16
					// left for side 1.
					actor.posX = actor.homeX + (actor.side * -2 + 1) * 16;
					actor.posY = actor.homeY;
					return 1;
				}
			}
			else if (action.type == '2')
			{
				Actor2 actor = findActor(action.actorId);
				if (action.text != null)
				{
					this.addSpriteEffect(actor, action);
				}

				// Heal text for this type is held back until tick 3.
				if (elapsed > 2 && action.healText != null)
				{
					this.addHealText(actor, action);
				}

				if (action.statusText != null)
				{
					this.addStatusText(actor, action);
				}

				if (drawFrame(graphics, action, actor.posX, actor.posY, actor.posX, actor.posY, action.startTick,
						GameScreen.tick) > 0)
				{
					return 1;
				}
			}
			else if (action.type == '3')
			{
				Actor2 actor = findActor(action.actorId);
				int startX = actor.posX;
				int startY = actor.posY;
				int endX;
				int endY;
				Object placeholder = null;
				// targetId -1 sends the effect toward the actor's own screen edge and 0 toward the
				// opposite edge, both at mid-height; any other id targets that actor.
				if (action.targetId == -1)
				{
					if (actor.side == 0)
					{
						endX = 32;
					}
					else
					{
						endX = this.screenWidth - 32;
					}

					startY = endY = this.screenHeight / 2;
				}
				else if (action.targetId == 0)
				{
					if (actor.side == 0)
					{
						endX = this.screenWidth - 32;
					}
					else
					{
						endX = 32;
					}

					startY = endY = this.screenHeight / 2;
				}
				else
				{
					Actor2 other = findActor(action.targetId);
					endX = other.posX;
					endY = other.posY;
				}

				if (action.text != null)
				{
					this.addCenteredEffect(actor, action);
				}

				if (drawFrame(graphics, action, startX, startY, endX, endY, action.startTick, GameScreen.tick) > 0)
				{
					return 1;
				}
			}
			else
			{
				if (action.type == '4')
				{
					Actor2 actor;
					(actor = findActor(action.actorId)).isPet = true;
					return 1;
				}

				if (action.type == '5')
				{
					Actor2 actor;
					(actor = findActor(action.actorId)).isPet = false;
					if (actor.facing == 0)
					{
						actor.pose = 1;
					}
					else
					{
						actor.pose = 3;
					}

					return 1;
				}

				if (action.type == '6')
				{
					Actor2 actor;
					if ((actor = findActor(action.actorId)) != null)
					{
						actor.posX = actor.homeX + 16 * (actor.side * 2 - 1);
					}

					return 1;
				}

				if (action.type == '7')
				{
					this.addBannerEffect(action);
					action.text = null;
					return 1;
				}

				if (action.type == '8')
				{
					// The text is put back on the message queue, so a script can make
					// handleCommand run a command.
					GameScreen.messages.addElement(action.text);
					action.text = null;
					return 1;
				}

				if (action.type == '9')
				{
					// Round end: everyone snaps home and, unless the fight has ended, the menu
					// reopens after 6 frames.
					++this.round;
					int size = actors.size();

					for (int j = 0; j < size; ++j)
					{
						Actor2 actor;
						(actor = (Actor2) actors.elementAt(j)).posX = actor.homeX;
						actor.posY = actor.homeY;
					}

					if (!this.fightEnded)
					{
						this.delayFrames = 6;
						this.fighting = true;
					}

					GameScreen.sendCommand("eft ");
					return 2;
				}

				if (action.type == 'a')
				{
					// Tiles the screen with the animation. For gridSize 40 on 240 by 320 there are
					// 6 by 8 cells and no offset, and each cell is drawn at its lower-left corner.
					int cols = GameScreen.width / action.gridSize;
					int rows = GameScreen.height / action.gridSize;
					int offX = GameScreen.width - cols * action.gridSize >> 1;
					int offY = GameScreen.height - rows * action.gridSize >> 1;
					int hit = 0;

					for (int col = 0; col < cols; ++col)
					{
						for (int row = 0; row < rows; ++row)
						{
							hit |= drawFrame(graphics, action, offX + col * action.gridSize, offY + row * action
									.gridSize + action.gridSize, offX + col * action.gridSize, offY + row * action
									.gridSize + action.gridSize, action.startTick, GameScreen.tick);
						}
					}

					if (hit > 0)
					{
						return 1;
					}
				}
				else if (action.type == 'b')
				{
					// Grid coordinates are turned into pixels in place only on the first tick, and
					// later ticks reuse the pixel values.
					if (GameScreen.tick == action.startTick)
					{
						int[] pos = toPixels(action.argX, action.argY);
						action.argX = pos[0];
						action.argY = pos[1];
					}

					if (drawFrame(graphics, action, action.argX, action.argY, action.argX, action.argY, action
							.startTick, GameScreen.tick) > 0)
					{
						return 1;
					}
				}
				else
				{
					if (action.type == 'c')
					{
						return 1;
					}

					if (action.type == 's')
					{
						int[] pos = toPixels(action.argX, action.argY);
						this.addPointEffect(action, pos[0], pos[1]);
						return 1;
					}

					if (action.type == 'z')
					{
						findActor(action.actorId);
						int separator;
						if ((separator = action.text.indexOf("\u001e")) > 0)
						{
							action.text.substring(0, separator);
							Integer.parseInt(action.text.substring(separator + 1), 16);
						}

						return 1;
					}

					if (action.type == 'x')
					{
						Actor2 actor = findActor(action.actorId);
						int[] pos = toPixels(action.argX, action.argY);
						Animation animation;
						if ((animation = Actor2.findAnimation(actor.spriteId)) != null)
						{
							actor.bodyHeight = animation.frameHeight;
						}
						else
						{
							actor.bodyWidth = 0;
							actor.bodyHeight = 0;
						}

						pos[0] = pos[0] + actor.bodyWidth / 2 - 8;
						pos[1] = pos[1] + (actor.bodyHeight + 1) / 2;
						// The per-tick step is fixed on the first tick. From 53 to 93 over 4
						// ticks, stepX is 10.
						if (action.startTick == GameScreen.tick)
						{
							actor.stepX = (pos[0] - actor.posX) / action.duration;
							actor.stepY = (pos[1] - actor.posY) / action.duration;
						}

						// A lowercase letter picks the pose when an animation exists: 'd', 'r' and
						// 'u' give 4 and 'l' gives 2. Anything else is read as a numeric pose.
						if (action.valueText.charAt(0) >= 97 && action.valueText.charAt(0) <= 122)
						{
							if (animation != null)
							{
								switch (action.valueText.charAt(0))
								{
									case 100:
										actor.pose = 4;
										break;
									case 108:
										actor.pose = 2;
										break;
									case 114:
										actor.pose = 4;
										break;
									case 117:
										actor.pose = 4;
										break;
								}
							}
						}
						else
						{
							actor.pose = (byte) Integer.parseInt(action.valueText);
						}

						// On arrival the actor snaps to the target and its pose drops: 6 becomes
						// 1, 5 becomes 3, and any other pose goes down by 1.
						if (GameScreen.tick >= action.startTick + action.duration)
						{
							actor.posX = pos[0];
							actor.posY = pos[1];
							if (actor.pose == 6)
							{
								actor.pose = 1;
							}
							else if (actor.pose == 5)
							{
								actor.pose = 3;
							}
							else
							{
								--actor.pose;
							}

							return 1;
						}

						// Pets do not move step by step; they jump to the target at the end.
						if (!actor.isPet)
						{
							actor.posX += actor.stepX;
							actor.posY += actor.stepY;
						}
					}
					else if (action.type == 'r')
					{
						Vector targets;
						(targets = new Vector()).removeAllElements();
						if (action.actorId > -1)
						{
							targets.addElement(findActor(action.actorId));
						}
						else
						{
							// With a negative actorId every actor is moved.
							targets = actors;
						}

						for (int j = 0; j < targets.size(); ++j)
						{
							Actor2 actor = (Actor2) targets.elementAt(j);
							// On the first tick each actor gets a step toward home and, when it
							// has an animation, pose 1 for side 0 or 3 otherwise. At the end it
							// snaps home and takes back its idle pose.
							if (action.startTick == GameScreen.tick)
							{
								actor.stepX = (actor.homeX - actor.posX) / action.duration;
								actor.stepY = (actor.homeY - actor.posY) / action.duration;
								if (Actor2.findAnimation(actor.spriteId) != null)
								{
									if (actor.side == 0)
									{
										actor.pose = 1;
									}
									else
									{
										actor.pose = 3;
									}
								}
							}

							if (GameScreen.tick >= action.startTick + action.duration)
							{
								actor.posX = actor.homeX;
								actor.posY = actor.homeY;
								actor.pose = (byte) actor.idlePose;
								continue;
							}

							actor.posX += actor.stepX;
							actor.posY += actor.stepY;
						}

						if (GameScreen.tick >= action.startTick + action.duration)
						{
							return 1;
						}
					}
					else if (action.type == 'y')
					{
						Actor2 actor = findActor(action.actorId);
						if (action.healText != null)
						{
							this.addHealText(actor, action);
						}

						if (action.statusText != null)
						{
							this.addStatusText(actor, action);
						}
					}
					else
					{
						if (action.type == 'q')
						{
							GameScreen.shakeX = 0;
							GameScreen.shakeY = action.argX;
							return 1;
						}

						if (action.type == 'e')
						{
							// Types 'e' and 'h' are turned into queued emotion and effect lines
							// for handleCommand.
							GameScreen.messages.addElement(new StringBuffer().append("<r>emotion ").append(action.text).toString());
							return 1;
						}

						if (action.type == 'h')
						{
							GameScreen.messages.addElement(new StringBuffer().append("<r>effect ").append(action.text).toString());
							return 1;
						}
					}
				}
			}
		}

		return 0;
	}

	/**
	 * Draws one frame of an action moving from x1,y1 toward x2,y2. It returns -1 before startTick,
	 * 1 once the elapsed ticks pass the frame count, and 0 while drawing. The frame count is the
	 * longer of the actor pose and the second sprite, but stays 4 when the actor has no animation.
	 */
	private static byte drawFrame(Graphics graphics, ActionScript action, int x1, int y1, int x2, int y2, int startTick, int tick)
	{
		int remaining;
		if ((remaining = tick - startTick) < 0)
		{
			return -1;
		}
		else
		{
			int frameCount = 4;
			int secondFrames = 0;
			int firstFrames = 0;
			Actor2 actor = null;
			Animation animation = null;
			Animation secondAnim = null;
			if (action.pose != -1 && (animation = Actor2.findAnimation((actor = findActor(action.actorId))
					.spriteId)) != null)
			{
				firstFrames = animation.frames[action.pose].length;
			}

			if (action.secondSpriteId != -1 && (secondAnim = Actor2.findAnimation(action.secondSpriteId)) != null)
			{
				secondFrames = secondAnim.frames[action.secondPose].length;
			}

			if (firstFrames > 0)
			{
				frameCount = firstFrames > secondFrames ? firstFrames : secondFrames;
			}

			if (remaining > frameCount)
			{
				return 1;
			}
			else
			{
				int drawX;
				int drawY;
				if (remaining != frameCount)
				{
					// Position approaches the end faster over time. From 0 to 120 with 4 frames, x
					// is 30, 40, 60 and 120, and it stays 120 on the last frame.
					drawX = (x2 - x1) / (frameCount - remaining) + x1;
					drawY = (y2 - y1) / (frameCount - remaining) + y1;
				}
				else
				{
					drawX = x2;
					drawY = y2;
				}

				if (animation != null && firstFrames > remaining)
				{
					// The elapsed tick count is the frame index, and drawing the pose here hides
					// the actor's normal sprite for this frame.
					animation.drawPose(graphics, actor.params, drawX, drawY, action.pose, remaining);
					actor.labelVisible = false;
				}

				if (secondAnim != null && secondFrames > remaining)
				{
					secondAnim.drawPose(graphics, null, drawX, drawY, action.secondPose, remaining);
				}

				return 0;
			}
		}
	}

	/**
	 * Adds a floating value above the actor. Text in the form "value|path" fixes the path; without
	 * a '|' the path is random, 0 to 2. For example "+25|1" shows 25 on path 1, adds 25 to
	 * displayValue, and keeps it for 15 frames.
	 */
	private void addHealText(Actor2 actor, ActionScript action)
	{
		MoveAnimation anim = new MoveAnimation();
		anim.anchor = 2;
		int pipe;
		if ((pipe = action.healText.indexOf(124)) == -1)
		{
			anim.text = action.healText;
			anim.pathIndex = (byte) (Math.abs(GameScreen.random.nextInt()) % 3);
		}
		else
		{
			anim.text = action.healText.substring(0, pipe);
			anim.pathIndex = Byte.parseByte(action.healText.substring(pipe + 1, action.healText.length()));
		}

		anim.step = 0;
		anim.forward = actor.side == 0;
		anim.posX = actor.posX - 8;
		anim.posY = actor.posY - actor.bodyHeight - 8;
		anim.targetY = anim.posY - 4;
		anim.targetX = anim.posX;
		anim.speed = 2;
		this.effects.addElement(anim);
		action.healText = null;
		actor.hitTimer = 15;
		if (anim.text.charAt(0) == '+')
		{
			anim.text = anim.text.substring(1);
		}

		// The text must be an integer once a leading '+' is removed; negative values such as "-12"
		// are subtracted from the running total.
		actor.displayValue += Integer.parseInt(anim.text);
	}

	/**
	 * Works like addHealText with anchor 1 instead of 2, but the text is not read as a number and
	 * no hit timer is set.
	 */
	private void addStatusText(Actor2 actor, ActionScript action)
	{
		MoveAnimation anim = new MoveAnimation();
		anim.anchor = 1;
		int pipe;
		if ((pipe = action.statusText.indexOf(124)) == -1)
		{
			anim.text = action.statusText;
			anim.pathIndex = (byte) (Math.abs(GameScreen.random.nextInt()) % 3);
		}
		else
		{
			anim.text = action.statusText.substring(0, pipe);
			anim.pathIndex = Byte.parseByte(action.statusText.substring(pipe + 1, action.statusText.length()));
		}

		anim.step = 0;
		anim.forward = actor.side == 0;
		anim.posX = actor.posX - 8;
		anim.posY = actor.posY - actor.bodyHeight - 8;
		anim.targetY = anim.posY - 4;
		anim.targetX = anim.posX;
		anim.speed = 2;
		this.effects.addElement(anim);
		action.statusText = null;
	}

	/**
	 * The text is laid out 1000 pixels wide; side 0 places it at the left edge and other sides at
	 * the right edge, inset by size + 10.
	 */
	private void addSpriteEffect(Actor2 actor, ActionScript action)
	{
		MoveAnimation anim = new MoveAnimation();
		anim.sprite = new RichText2();
		anim.sprite.layoutText(action.text, 0, 1000, '9', '9');
		anim.getSize();
		if (actor.side == 0)
		{
			anim.posX = 0;
		}
		else
		{
			anim.posX = GameScreen.width - anim.size - 10;
		}

		anim.posY = actor.posY - actor.bodyHeight;
		anim.step = 4;
		this.effects.addElement(anim);
		action.text = null;
	}

	/**
	 * The text slides between the thirds of the screen, from 80 to 160 on a 240-wide screen for
	 * side 0 and the reverse for other sides.
	 */
	private void addCenteredEffect(Actor2 actor, ActionScript action)
	{
		MoveAnimation anim = new MoveAnimation();
		anim.sprite = new RichText2();
		anim.sprite.layoutText(action.text, 0, 1000, '9', '9');
		anim.getSize();
		if (actor.side == 0)
		{
			anim.posX = this.screenWidth / 3;
			anim.targetX = this.screenWidth / 3 * 2;
		}
		else
		{
			anim.posX = this.screenWidth / 3 * 2;
			anim.targetX = this.screenWidth / 3;
		}

		anim.speed = 3;
		anim.step = 4;
		this.effects.addElement(anim);
		action.text = null;
	}

	/**
	 * A banner that does not move, centred a quarter of the way down the screen, with its step
	 * count taken from the action's duration.
	 */
	private void addBannerEffect(ActionScript action)
	{
		MoveAnimation anim = new MoveAnimation();
		anim.sprite = new RichText2();
		anim.sprite.layoutText(action.text, 0, 1000, '9', '9');
		anim.getSize();
		anim.posX = this.screenWidth / 2 - anim.size / 2;
		anim.targetX = anim.posX;
		anim.posY = this.screenHeight / 4;
		anim.targetY = anim.posY;
		anim.speed = 0;
		anim.step = action.duration;
		this.effects.addElement(anim);
		action.text = null;
	}

	// A negative x anchors to the actor with id y; otherwise x and y are grid cells (centres below 22, corners below 44).
	private static int[] toPixels(int x, int y)
	{
		int[] pos = new int[2];
		Actor2 actor;
		// For x below 0, -1 gives the middle of the body, -2 the feet, and any other negative
		// value half a body below the feet.
		if (x < 0)
		{
			actor = findActor(y);
			pos[0] = actor.posX;
			if (x == -1)
			{
				pos[1] = actor.posY - actor.bodyHeight / 2;
			}
			else if (x == -2)
			{
				pos[1] = actor.posY;
			}
			else
			{
				pos[1] = actor.posY + actor.bodyHeight / 2;
			}
		}
		else if (x < 22)
		{
			pos[0] = menuX + cellWidth * x + (cellWidth >> 1);
			pos[1] = menuY + cellHeight * y + (cellHeight >> 1);
		}
		else if (x < 44)
		{
			pos[0] = menuX + cellWidth * (x - 22);
			pos[1] = menuY + cellHeight * (y - 26);
		}

		return pos;
	}

	/**
	 * Centres the text on the given pixel point, where it stays still.
	 */
	private void addPointEffect(ActionScript action, int x, int y)
	{
		MoveAnimation anim = new MoveAnimation();
		anim.sprite = new RichText2();
		anim.sprite.layoutText(action.text, 0, 1000, '9', '9');
		anim.getSize();
		anim.posX = x - (anim.size >> 1);
		anim.posY = y - (GameScreen.textHeight >> 1);
		anim.targetX = anim.posX;
		anim.targetY = anim.posY;
		anim.speed = 0;
		anim.step = 4;
		this.effects.addElement(anim);
		action.text = null;
	}

	/**
	 * Returns the actor whose personId equals id, or null when none matches.
	 */
	private static Actor2 findActor(int id)
	{
		// A linear scan that returns the first actor with that id.
		int size = actors.size();
		for (int j = 0; j < size; ++j)
		{
			Actor2 actor = (Actor2) actors.elementAt(j);
			if (id == actor.personId)
			{
				return actor;
			}
		}

		return null;
	}

	/**
	 * Ends any target choice and removes every highlight.
	 */
	private void clearTargets()
	{
		this.targetType = -1;
		Object placeholder = null;
		int size = actors.size();

		for (int i = 0; i < size; ++i)
		{
			Actor2 actor;
			(actor = (Actor2) actors.elementAt(i)).selected = false;
		}

	}

	/**
	 * Repeats the static initializer's call and resets turnPhase.
	 */
	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("es");
		turnPhase = 0;
	}

	/**
	 * Releases the shared actor list and resets the grid. After this, findActor and the other
	 * helpers that read actors need a new screen to be constructed before they are used.
	 */
	public static void staticSuperCleaningRoutine()
	{
		actors = null;
		menuX = 0;
		menuY = 0;
		cellWidth = 0;
		cellHeight = 0;
		turnPhase = 0;
	}
}
