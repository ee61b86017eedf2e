/*
 * Runs a turn-based battle screen. processQueue feeds server reply strings to handleCommand, which
 * adds persons, updates menu and target state, and queues Action2 animations. Each paint call
 * plays the queued actions, then draws persons, popups, health bars, speech bubbles, the countdown
 * and the five-slot command menu. handleKey and handlePointer move the menu cursor or the chosen
 * target and send commands through GameCanvas.sendCommand. The static persons vector is shared
 * with the static helpers that look up ids and grid positions, so "<r>person" commands must arrive
 * before actions name those ids.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class BattleMenu implements Screen {
  /**
   * Index into persons, not a person id, of the highlighted target; findTarget starts its search
   * just after or just before this index.
   */
  public byte selectedPerson;
  /**
   * Starts at 1 and is raised by each type '9' action; paint shows it centred at the top of the
   * screen.
   */
  public byte roundNumber;
  /**
   * Cycled through 0, 1, 2 by keyCode 42, which is '*' in ASCII; reset to 0 by the static
   * initializer and both static routines.
   */
  public static byte attackMode;
  /**
   * Static so findPersonById, toScreenPos and drawActionFrame can reach it without an instance;
   * list order sets drawing order and the order of target cycling.
   */
  public static Vector persons;
  /**
   * Action2 objects queued by "<r>act"; paint plays each one every frame until playAction returns
   * non-zero, then drops it.
   */
  public Vector actions;
  /**
   * MoveAnimator popups; paint removes each one on the frame its draw call returns true.
   */
  public Vector effects;
  public int screenWidth;
  public int screenHeight;
  /**
   * -1 when no target is being chosen; otherwise a code read by matchesTarget, except 8, which
   * handleCommand sends at once against the first person.
   */
  public byte targetType;
  public boolean showHealthBars;
  /**
   * -1 hides the command menu; 0 to 4 selects a row of menuLabels and one of the five menu slots.
   */
  public byte menuCursor;
  /**
   * Frames left before the menu reopens after a round ends; -1 means no reopen is pending.
   */
  public byte delayTimer;
  public String skillName;
  public String petSkillName;
  public String itemName;
  /**
   * Command text to which the chosen person's id is appended, e.g. "attack " with id 12 sends
   * "attack 12".
   */
  public String attackPrefix;
  /**
   * Set from one digit of "<r>ownpet"; above zero, the pet gets its own menu turn after the
   * player's.
   */
  public int petCount;
  /**
   * Seconds-style counter shown at the bottom; paint lowers it once every 10 frames, and -1 hides
   * it.
   */
  public int countdown;
  /**
   * Set when "<r>user" carries '0'; the menu then offers only pet commands.
   */
  public boolean playerAbsent;
  /**
   * Chooses the pet column of menuLabels and the pet commands ("peta", "pete", "petr") on confirm.
   */
  public boolean petMode;
  public boolean fightEnded;
  /**
   * Compared with person ids by target codes 6 (equal) and 0 (equal to this value plus 3), and by
   * tap type 6 in handlePointer.
   */
  public int ownPersonId;
  /**
   * Set by "<r>shut"; while true, left and right in the menu step over slot 1.
   */
  public boolean disabled;
  public Image backgroundImage;
  public Image autoImage;
  public Image fmenuImage;
  public Image saImage;
  public Image bloodImage;
  /**
   * One row per menu slot; the second entry, where present, is the pet label, and paint picks the
   * last entry in pet mode.
   */
  public String[][] menuLabels;
  /**
   * Grid origin and cell size for the 22 by 26 battle grid used by toScreenPos; set in the
   * constructor and zeroed by staticSuperCleaningRoutine.
   */
  public static int offsetX;
  public static int offsetY;
  public static int cellWidth;
  public static int cellHeight;

  static {
    MultiME.classLoaded("gu");
    // staticClinitSuperClone repeats these same two steps.
    attackMode = 0;
  }

  /**
   * Sets up a fixed 240 by 320 screen, the battle grid and empty person, action and effect lists,
   * and resets the shared canvas state that a battle should not inherit.
   */
  public BattleMenu() {
    this.roundNumber = 1;
    this.menuCursor = -1;
    this.countdown = 25;
    this.menuLabels = new String[][]{{"普通攻击", "宠物攻击"},
                                     {"使用技能", "宠物技能"},
                                     {"使用物品"},
                                     {"防御"},
                                     {"逃跑"}};
    GameCanvas.screenWidth = 240;
    GameCanvas.screenHeight = 320;
    this.screenWidth = GameCanvas.screenWidth;
    this.screenHeight = GameCanvas.screenHeight;
    this.saImage = GameCanvas.loadImage("sa");
    // With 240 by 320: cellWidth = 240 / 22 = 10, cellHeight = 320 / 26 = 12, offsetX = (240 -
    // 220) >> 1 = 10, offsetY = (320 - 312) >> 1 = 4, which centres the grid.
    cellWidth = this.screenWidth / 22;
    cellHeight = this.screenHeight / 26;
    offsetX = this.screenWidth - cellWidth * 22 >> 1;
    offsetY = this.screenHeight - cellHeight * 26 >> 1;
    GameCanvas.quakeLevel = -1;
    GameCanvas.quakeMode = -1;
    GameCanvas.viewX = 0;
    GameCanvas.viewY = 0;

    // Blanks "<pmg" messages in place instead of removing them, so indices stay valid while the
    // loop runs.
    for(int index = 0; index < GameCanvas.messageQueue.size(); ++index) {
      String message;
      if ((message = (String)GameCanvas.messageQueue.elementAt(index)).startsWith("<pmg")) {
        GameCanvas.messageQueue.setElementAt("", index);
      }
    }

    persons = new Vector();
    this.actions = new Vector();
    this.effects = new Vector();
    this.targetType = -1;
    this.autoImage = GameCanvas.loadImage("auto");
    this.bloodImage = GameCanvas.loadImage("blood");
    this.fmenuImage = GameCanvas.loadImage("fmenu");

    // Removes each channel the loop visits that is not the current channel.
    for(int index = 0; index < GameCanvas.chat.channels.size(); ++index) {
      if (!GameCanvas.chat.channels.elementAt(index).equals(GameCanvas.chat.currentChannel)) {
        GameCanvas.chat.channels.removeElementAt(index);
      }
    }

    GameCanvas.chat.hasUnread = false;
    GameCanvas.busy = false;
  }

  /**
   * Returns -1000 on every path; the key code -1000 itself is passed straight back without effect.
   */
  public final int handleKey(int keyCode) {
    if (keyCode == -1000) {
      return -1000;
    } else if (keyCode == 42) {
      attackMode = (byte)((attackMode + 1) % 3);
      return -1000;
    } else {
      // Digit keys map to 0 to 9 because '0' is 48 in ASCII; other keys give values outside that
      // range and fall through to the cursor and target handling.
      int digit = keyCode - 48;
      // Game action codes follow MIDP Canvas: 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN, 8 FIRE.
      int gameAction = GameCanvas.getGameAction(keyCode);
      boolean auto = GameCanvas.autoFight;
      if (digit == 1 || digit == 3) {
        GameCanvas.sendCommand("\u001cf" + String.valueOf(digit));
      } else if (digit == 7) {
        GameCanvas.sendCommand("\u001c" + String.valueOf(digit));
      } else if (digit == 9) {
        GameCanvas.sendCommand("f9");
        // The local flag flips at once; the notice tells the player to wait, and "<r>auto" later
        // sets the flag to the server's value.
        GameCanvas.autoFight = !GameCanvas.autoFight;
        GameCanvas.chat.postMessage("<msg>正在" + (GameCanvas.autoFight ? "打开" : "关闭") + "自动战斗，请等待");
        if (!GameCanvas.autoFight) {
          this.menuCursor = -1;
          this.showHealthBars = false;
        }
      } else if (this.menuCursor < 0 || auto) {
        if (this.targetType >= 0 && !auto) {
          // FIRE or -6 confirms the highlighted person; handlePointer sends -6 for its confirm
          // taps, so taps and keys share this path.
          if (gameAction == 8 || keyCode == -6) {
            ButtonFactory target = (ButtonFactory)persons.elementAt(this.selectedPerson);
            GameCanvas.sendCommand(this.attackPrefix + target.id);
            this.clearTargets();
            this.showHealthBars = false;
            GameCanvas.commandHistory.removeAllElements();
            // Without a player in the fight, resetMenu is skipped here.
            if (!this.playerAbsent) {
              this.resetMenu();
            }
          } else if (gameAction == 1) {
            // UP searches backwards through persons and DOWN forwards, both wrapping round the
            // list.
            this.findTarget(this.targetType, false);
          } else if (gameAction == 6) {
            this.findTarget(this.targetType, true);
          } else if (keyCode == -7) {
            this.showHealthBars = false;
            this.clearTargets();
            GameCanvas.messageQueue.addElement(GameCanvas.commandHistory.peek());
            this.attackPrefix = "";
            this.menuCursor = 0;
          }
        }
      } else {
        // LEFT and RIGHT wrap between slots 0 and 4; e.g. LEFT at 0 gives 4.
        if (gameAction == 2) {
          // The skill entry is skipped while it is disabled
          if (this.disabled && this.menuCursor == 2) {
            --this.menuCursor;
          }

          --this.menuCursor;
          if (this.menuCursor < 0) {
            this.menuCursor = 4;
          }
        } else if (gameAction == 5) {
          // With disabled set, RIGHT from 0 goes 0 to 1 to 2, and LEFT from 2 goes 2 to 1 to 0, so
          // slot 1 is never landed on.
          if (this.disabled && this.menuCursor == 0) {
            ++this.menuCursor;
          }

          ++this.menuCursor;
          if (this.menuCursor > 4) {
            this.menuCursor = 0;
          }
        } else if (gameAction == 8 || keyCode == -6) {
          // Player's turn: slot 0 attacks, 1 opens skills, 2 opens items, 3 sends "recovery", 4
          // sends "escape".
          if (!this.playerAbsent && !this.petMode) {
            if (this.menuCursor == 0) {
              // Code 2 matches living side-1 persons; with selectedPerson 0 the forward search
              // checks index 1 upward first, then wraps to index 0.
              this.targetType = 2;
              this.showHealthBars = true;
              this.selectedPerson = 0;
              this.attackPrefix = "attack ";
              this.findTarget(this.targetType, true);
              this.menuCursor = -1;
            } else if (this.menuCursor == 2) {
              if (this.itemName == null) {
                GameCanvas.chat.showNotice("<pmg(g:z)>你查看了行囊，却发现里面没有什么好用的东西。");
              } else {
                GameCanvas.chat.openMenu(this.itemName, true);
              }

              this.menuCursor = -1;
            } else if (this.menuCursor == 1) {
              if (this.skillName == null) {
                GameCanvas.chat.showNotice("<pmg(g:z)>你当前没有可用的战斗技能。");
              } else if (GameCanvas.menuCache.lookup(this.skillName, GameCanvas.frameCount) != null) {
                GameCanvas.chat.openMenu((String)GameCanvas.menuCache.lookup(this.skillName, GameCanvas.frameCount), true);
              } else {
                GameCanvas.chat.openMenu(this.skillName, true);
              }

              this.menuCursor = -1;
            } else if (this.menuCursor == 4) {
              GameCanvas.sendCommand("escape");
              this.resetMenu();
            } else if (this.menuCursor == 3) {
              GameCanvas.sendCommand("recovery");
              this.resetMenu();
            }

            // Waits for the "<r>fmenu" reply, which reopens the menu for the next choice.
            GameCanvas.expectReply("<r>fmenu", 'a');
          } else if (this.petCount > 0) {
            this.petMode = true;
            if (this.menuCursor == 0) {
              this.targetType = 2;
              this.showHealthBars = true;
              this.selectedPerson = 0;
              this.attackPrefix = "peta ";
              this.findTarget(this.targetType, true);
            } else if (this.menuCursor == 2) {
              if (this.itemName == null) {
                GameCanvas.chat.showNotice("<pmg(g:z)>你查看了行囊，却发现里面没有什么好用的东西。");
              } else if (GameCanvas.menuCache.lookup(this.itemName, GameCanvas.frameCount) != null) {
                GameCanvas.chat.openMenu((String)GameCanvas.menuCache.lookup(this.itemName, GameCanvas.frameCount), true);
              } else {
                GameCanvas.chat.openMenu(this.itemName, true);
              }

              this.menuCursor = -1;
            } else if (this.menuCursor == 1) {
              if (this.petSkillName == null) {
                GameCanvas.chat.showNotice("<pmg(g:z)>你的宠物还没有学会任何技能。");
              } else if (GameCanvas.menuCache.lookup(this.petSkillName, GameCanvas.frameCount) != null) {
                GameCanvas.chat.openMenu((String)GameCanvas.menuCache.lookup(this.petSkillName, GameCanvas.frameCount), true);
              } else {
                GameCanvas.chat.openMenu(this.petSkillName, true);
              }
            } else if (this.menuCursor == 4) {
              GameCanvas.sendCommand("pete");
              this.resetMenu();
            } else if (this.menuCursor == 3) {
              GameCanvas.sendCommand("petr");
              this.resetMenu();
            }

            // The menu is hidden after any pet choice; "<r>petfmenu" or a later reply reopens it.
            this.menuCursor = -1;
            GameCanvas.expectReply("<r>petfmenu", 'a');
          }
        }
      }

      return -1000;
    }
  }

  /**
   * Returns null on every path. Taps are tried in order: confirm, back, menu slots, battle
   * persons, the auto-fight banner, then the canvas's shared tap handling; the first one that
   * matches ends the call.
   */
  public final int[] handlePointer(int[] pointer) {
    if (pointer != null) {
      if (GameCanvas.isConfirmTap(pointer)) {
        this.handleKey(-6);
        return null;
      }

      if (GameCanvas.isBackTap(pointer)) {
        this.handleKey(-7);
        return null;
      }

      if (this.menuCursor != -1) {
        // On the 240-pixel screen, left = 120 - 86 + 3 = 37, so slot 0 spans x 37 to 70 and slot 4
        // spans 173 to 206, each 34 pixels square.
        int left = this.screenWidth / 2 - 86 + 3;
        int top = GameCanvas.screenHeight * 3 / 4;

        for(int slot = 0; slot < 5; ++slot) {
          if (GameCanvas.hitTest(pointer, left + slot * 34, top, 34, 34)) {
            // First tap on a slot moves the cursor there; a second tap on the same slot confirms
            // it.
            if (this.menuCursor != slot) {
              this.menuCursor = (byte)slot;
            } else {
              this.handleKey(-6);
            }

            return null;
          }
        }
      }

      if (this.targetType >= 0 && !GameCanvas.autoFight) {
        Button sprite = null;

        for(int index = 0; index < persons.size(); ++index) {
          int type = 10000;
          ButtonFactory person;
          if ((person = (ButtonFactory)persons.elementAt(index)).spriteId != -1) {
            sprite = ButtonFactory.getSprite(person.spriteId);
          }

          if (sprite == null) {
            // Sprite 54 gives a default hit height when no sprite is found for the person.
            sprite = ButtonFactory.getSprite(54);
          }

          // Hit box is 40 pixels wide centred on baseX + 8, reaching from baseY up by the sprite's
          // height.
          if (GameCanvas.hitTest(pointer, person.baseX + 8 - 20, person.baseY - sprite.height, 40, sprite.height)) {
            // Classifies the tapped person with codes that match matchesTarget; only 1, 2, 6 and 7
            // can result, and 10000 means no class.
            if (person.side == 0 && !person.dead) {
              type = 1;
            } else if (person.side == 1 && !person.dead) {
              type = 2;
            } else if (person.id == this.ownPersonId) {
              type = 6;
            } else if (person.side == 0 && person.dead) {
              type = 7;
            }

            // A tap counts only when its class equals targetType; e.g. with targetType 2, tapping
            // a living side-1 person selects it, and tapping it again confirms.
            if (type == this.targetType) {
              if (this.selectedPerson != index) {
                ((ButtonFactory)persons.elementAt(this.selectedPerson)).selected = false;
                this.selectedPerson = (byte)index;
                person.selected = true;
              } else {
                this.handleKey(-6);
              }

              return null;
            }
          }
        }
      }

      // Same rectangle where paint draws the auto banner; key 57 is '9', which turns auto fight
      // off.
      if (GameCanvas.autoFight && GameCanvas.hitTest(pointer, GameCanvas.screenWidth / 2 - 52, GameCanvas.fontHeight, 104, 13)) {
        this.handleKey(57);
        return null;
      }

      if (GameCanvas.handleCommonTap(this)) {
        return null;
      }
    } else if (GameCanvas.pointerPos != null && this.menuCursor != -1) {
      int left = this.screenWidth / 2 - 86 + 3;
      int top = GameCanvas.screenHeight * 3 / 4;

      for(int slot = 0; slot < 5; ++slot) {
        if (GameCanvas.hitTest(GameCanvas.pointerPos, left + slot * 34, top, 34, 34) && GameCanvas.pointerHoldFrames > 7) {
          this.handleKey(-6);
          GameCanvas.pointerPos = null;
          return null;
        }
      }
    }

    return null;
  }

  public final byte processQueue(Vector queue) {
    int index = 0;

    // A handled command is removed; -2 stops processing and leaves the command queued
    while(index < queue.size()) {
      // Array entries are skipped: result stays 0 and the index moves on.
      Object entry = queue.elementAt(index);
      byte result = 0;
      if (!entry.getClass().isArray()) {
        result = this.handleCommand((String)entry);
      }

      if (result != 0) {
        // After a removal the next entry shifts down to the same index, so the loop continues
        // without advancing. E.g. ["<r>fight", "x", "<r>walk"]: fight is removed, "x" stays, walk
        // returns -2 and stays queued.
        if (queue.size() > index && result != -2) {
          queue.removeElementAt(index);
        }

        if (result < 0) {
          return result;
        }

        continue;
      }

      ++index;
    }

    return 0;
  }

  /**
   * Order matters: actions play before persons are drawn because drawActionFrame can hide a person
   * for this frame, and popups, bars and text are drawn over the persons.
   */
  public final void paint(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    // With neither player nor pets in the fight, the menu stays hidden and no reopen is scheduled.
    if (this.playerAbsent && this.petCount <= 0) {
      this.menuCursor = -1;
      this.delayTimer = -1;
    } else if (this.delayTimer > 0 && !GameCanvas.autoFight) {
      --this.delayTimer;
      if (this.delayTimer == 0) {
        this.menuCursor = 0;
        this.countdown = 25;
        this.showHealthBars = true;
        this.delayTimer = -1;
      }
    }

    g.setClip(0, 0, this.screenWidth, this.screenHeight);
    g.drawImage(this.backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
    int actionCount = this.actions.size();
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

    // Visibility is reset each frame, so a person hidden by an action frame reappears once that
    // action ends.
    for(int index = 0; index < persons.size(); ++index) {
      ButtonFactory person;
      (person = (ButtonFactory)persons.elementAt(index)).visible = true;
    }

    // Results are gathered first and finished actions removed from the end backwards, so removals
    // do not shift actions that are still to be checked.
    byte[] results = new byte[actionCount];

    for(int index = 0; index < actionCount; ++index) {
      results[index] = this.playAction(g, (Action2)this.actions.elementAt(index));
    }

    for(int index = actionCount - 1; index >= 0; --index) {
      if (results[index] != 0) {
        this.actions.removeElementAt(index);
      }
    }

    drawPersons(g, persons);

    for(int index = this.effects.size() - 1; index >= 0; --index) {
      MoveAnimator effect;
      if ((effect = (MoveAnimator)this.effects.elementAt(index)).draw(g, GameCanvas.frameCount)) {
        this.effects.removeElementAt(index);
      }
    }

    for(int index = 0; index < persons.size(); ++index) {
      ButtonFactory person = (ButtonFactory)persons.elementAt(index);
      int barX = person.x - 8;
      int barY = person.y;
      // damageTimer is set to 15 by addDamagePopup; once it reaches 0 the running damageTotal is
      // cleared.
      if (person.damageTimer > 0) {
        --person.damageTimer;
      } else {
        person.damageTotal = 0;
      }

      if (this.showHealthBars) {
        if (this.bloodImage == null) {
          this.bloodImage = GameCanvas.loadImage("blood");
        }

        // bloodImage holds the bar frame in its first 22 pixels and the fill to the right; drawing
        // it 22 pixels further left shows the fill inside the clip.
        g.setClip(barX - 1, barY, 22, 7);
        g.drawImage(this.bloodImage, barX - 1, barY, 20);
        if (person.facing == 1) {
          // Fill width is (hp + 4) / 5, so hp 100 gives 20 pixels and hp 37 gives 8; facing 1
          // fills from the left edge, otherwise from the right end.
          g.setClip(barX + 1, barY + 1, (person.hp + 4) / 5, 2);
        } else {
          g.setClip(barX + (20 - (person.hp + 4) / 5), barY + 1, (person.hp + 4) / 5, 2);
        }

        g.drawImage(this.bloodImage, barX - 22, barY, 20);
        g.setColor(255);
        if (person.facing == 1) {
          // The mana bar uses the same width formula, 3 pixels below the health bar.
          g.setClip(barX + 1, barY + 4, (person.mp + 4) / 5, 2);
        } else {
          g.setClip(barX + (20 - (person.mp + 4) / 5), barY + 4, (person.mp + 4) / 5, 2);
        }

        g.drawImage(this.bloodImage, barX - 22, barY, 20);
      }
    }

    if (this.menuCursor >= 0) {
      int labelIndex;
      if (this.petMode) {
        // Rows with one label give the same text in both modes, because the last index is then 0.
        labelIndex = this.menuLabels[this.menuCursor].length - 1;
      } else {
        labelIndex = 0;
      }

      g.setColor(0);
      // Drawn twice, black one pixel lower right and then white, to give the label a shadow.
      g.drawString(this.menuLabels[this.menuCursor][labelIndex], this.screenWidth >> 1, this.screenHeight / 4, Graphics.TOP | Graphics.HCENTER);
      g.setColor(16777215);
      g.drawString(this.menuLabels[this.menuCursor][labelIndex], (this.screenWidth >> 1) - 1, this.screenHeight / 4 - 1, Graphics.TOP | Graphics.HCENTER);
    }

    for(int index = 0; index < persons.size(); ++index) {
      ButtonFactory person;
      // bubbleY starts 16 pixels above the person and is replaced by a fixed position when speechX
      // was set.
      int bubbleY = (person = (ButtonFactory)persons.elementAt(index)).y - 16;
      if (person.speech != null && person.speechTime > 0) {
        int bubbleWidth = person.speech[0].width;
        int bubbleX = person.x - bubbleWidth / 2 + 8;
        if (person.speechX > -1) {
          bubbleX = person.speechX;
          bubbleY = person.speechY;
        }

        // Keeps the bubble on screen: x is held between 5 and screenWidth - width - 9, e.g. 131
        // for a 100-pixel bubble on 240.
        if (bubbleX < 5) {
          bubbleX = 5;
        }

        if (bubbleX > GameCanvas.screenWidth - bubbleWidth - 9) {
          bubbleX = GameCanvas.screenWidth - bubbleWidth - 9;
        }

        --person.speechTime;
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int bubbleHeight;
        if (person.speech[1] == null) {
          bubbleHeight = person.speech[0].height;
        } else {
          // Two lines take (fontHeight + 4) * 2; one line takes its own height.
          bubbleHeight = (GameCanvas.fontHeight + 4) * 2;
        }

        g.setColor(16777215);
        g.fillRoundRect(bubbleX - 4, bubbleY - person.height - 0 - bubbleHeight - 4, bubbleWidth + 8, bubbleHeight + 4, 8, 8);
        g.setColor(0);
        g.drawRoundRect(bubbleX - 4, bubbleY - person.height - 0 - bubbleHeight - 4, bubbleWidth + 8, bubbleHeight + 4, 8, 8);
        int lineOffset = 0;

        for(int line = 0; line < 2 && person.speech[line] != null; ++line) {
          person.speech[line].draw(g, 16777215, bubbleX, bubbleY - person.height - 0 - bubbleHeight + lineOffset, false);
          lineOffset += person.speech[line].height;
        }

        int tailX;
        // The tail follows the speaker's centre but stays at least 20 pixels inside both bubble
        // edges.
        if ((tailX = person.x + 8) < bubbleX + 20) {
          tailX = bubbleX + 20;
        } else if (tailX > bubbleX + bubbleWidth - 20) {
          tailX = bubbleX + bubbleWidth - 20;
        }

        if (this.saImage == null) {
          this.saImage = GameCanvas.loadImage("sa");
        }

        g.drawImage(this.saImage, tailX, bubbleY - person.height - 0, 17);
      } else {
        // Once speechTime has run out the text is dropped and any person effect is drawn in the
        // bubble's place.
        person.speech = null;
        if (person.effectState >= 0) {
          person.drawEffect(g, person.x, bubbleY - person.height);
        }
      }
    }

    // With auto fight on, the banner is drawn and the countdown, menu, prompts and round label are
    // skipped.
    if (GameCanvas.autoFight) {
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      if (this.autoImage == null) {
        this.autoImage = GameCanvas.loadImage("auto");
      }

      g.drawImage(this.autoImage, GameCanvas.screenWidth / 2 - 52, GameCanvas.fontHeight, 20);
      return;
    }

    if (this.countdown >= 0) {
      // The icon frame cycles through 36 to 39; at one step per 10 frames a countdown of 25 lasts
      // about 250 frames.
      GameCanvas.ui.drawIcon(g, this.screenWidth / 2 - 17, this.screenHeight - 16, 36 + GameCanvas.frameCount % 4);
      GameCanvas.ui.drawNumber(g, this.screenWidth / 2, this.screenHeight - 13, String.valueOf(this.countdown), 0, -1);
      if (GameCanvas.frameCount % 10 == 0) {
        --this.countdown;
      }

      // When the countdown runs out, target selection ends.
      if (this.countdown < 0) {
        this.clearTargets();
      }
    }

    if (this.menuCursor >= 0 && this.menuCursor <= 4) {
      this.drawPetMenu(g, this.screenWidth / 2 - 80, GameCanvas.screenHeight * 3 / 4, this.menuCursor);
      GameCanvas.ui.drawSoftKeys(g, "确定", null, false);
      // The pet prompt shows whenever pets exist and the pet is choosing, either because the
      // player is absent or because pet mode is on.
      if (this.petCount > 0 && (this.playerAbsent || this.petMode)) {
        GameCanvas.drawText(g, 0, 0, "选择宠物的动作", 16777215, 20);
      }
    }

    if (this.targetType >= 0) {
      GameCanvas.ui.drawSoftKeys(g, "确定", "返回", false);
    }

    // Prompt shown for target codes 2 and 11, both of which pick side-1 persons.
    if (this.targetType == 2 || this.targetType == 11) {
      GameCanvas.drawText(g, 0, 0, "请选择目标", 16777215, 20);
    }

    GameCanvas.drawText(g, (GameCanvas.screenWidth - GameCanvas.font.stringWidth("第" + this.roundNumber + "回合")) / 2, 0, "第" + this.roundNumber + "回合", 16777215, 20);
  }

  /**
   * Draws the menu bar at (x, y), then a highlight box and the slot's label strip for the given
   * cursor, each under its own clip.
   */
  private void drawPetMenu(Graphics g, int x, int y, int cursor) {
    g.setClip(x, y, 160, 32);
    g.drawImage(GameCanvas.getImage("tou7"), x, y, 20);
    if (this.fmenuImage == null) {
      this.fmenuImage = GameCanvas.loadImage("fmenu");
    }

    g.drawImage(this.fmenuImage, x - 40, y - 16, 20);
    g.setClip(0, 0, 240, 320);
    // The highlight clip is 40 pixels square around slot cursor, whose left edge is x + cursor *
    // 32.
    g.setClip(x + cursor * 32 - 3, y - 3, 40, 40);
    g.drawImage(this.fmenuImage, x + cursor * 32 - 3, y - 16, 0);
    g.setClip(x + cursor * 32 + 4, y - 16, 25, 13);
    // Shifts the image left by cursor * 25 so the slot's 25-pixel label shows; e.g. cursor 2 draws
    // at x + 18, showing image columns 50 to 74 in the clip at x + 68.
    g.drawImage(this.fmenuImage, x + cursor * 32 + 4 - cursor * 25, y - 16, 0);
    g.setClip(0, 0, this.screenWidth, this.screenHeight);
  }

  /**
   * Returns 1 when the command was handled, 0 when it is not recognised or names an unknown person
   * (processQueue then leaves it queued), and -2 for walk or follow, which switches screens.
   */
  private byte handleCommand(String command) {
    if (command.startsWith("<r>act")) {
      this.showHealthBars = false;
      GameCanvas.waitTimer = -1;
      this.menuCursor = -1;
      // -1 hides the countdown, since paint only draws and lowers it while it is 0 or more.
      this.countdown = -1;
      Action2 action;
      (action = new Action2()).parse(command, GameCanvas.frameCount);
      this.actions.addElement(action);
      if (this.targetType != -1) {
        this.clearTargets();
      }

      this.petMode = false;
      return 1;
    } else if (command.equals("<r>fight")) {
      // Each new fight turn restarts the countdown at 25; the menu opens only when auto fight is
      // off.
      this.countdown = 25;
      if (!GameCanvas.autoFight) {
        this.menuCursor = 0;
        this.showHealthBars = true;
      }

      return 1;
    } else if (command.startsWith("<r>fmenu")) {
      if (!GameCanvas.autoFight) {
        this.menuCursor = 0;
        this.showHealthBars = true;
        this.petMode = false;
      }

      // Clearing history here means a later back key re-queues only commands recorded after this
      // menu.
      GameCanvas.commandHistory.removeAllElements();
      return 1;
    } else if (command.startsWith("<r>petfmenu")) {
      if (!GameCanvas.autoFight) {
        this.menuCursor = 0;
        this.showHealthBars = true;
        this.petMode = true;
      }

      GameCanvas.commandHistory.removeAllElements();
      return 1;
    } else if (command.startsWith("<r>cnt")) {
      GameCanvas.busy = false;
      GameCanvas.waitTimer = -1;
      GameCanvas.ui.transition.running = false;
      return 1;
    } else if (command.startsWith("<r>select")) {
      // "<r>select" is 9 characters, so the type runs up to the first comma; e.g.
      // "<r>select2,attack" gives type 2 and prefix "attack ".
      this.targetType = Byte.parseByte(command.substring(9, command.indexOf(",")));
      // Type 8 needs no choosing: the command is sent at once with the id of persons[0], and the
      // menu moves on through resetMenu.
      if (this.targetType == 8) {
        this.attackPrefix = command.substring(11) + " ";
        this.showHealthBars = true;
        this.selectedPerson = 0;
        ButtonFactory target = (ButtonFactory)persons.elementAt(this.selectedPerson);
        GameCanvas.sendCommand(this.attackPrefix + target.id);
        this.clearTargets();
        this.showHealthBars = false;
        GameCanvas.commandHistory.removeAllElements();
        this.resetMenu();
      } else {
        int comma;
        if ((comma = command.indexOf(",")) == -1) {
          this.attackPrefix = command.substring(11) + " ";
        } else {
          this.attackPrefix = command.substring(comma + 1) + " ";
        }

        this.showHealthBars = true;
        this.selectedPerson = 0;
        // If no person matches, the menu reopens at slot 0 and a notice is queued.
        if (this.findTarget(this.targetType, true) == null) {
          this.menuCursor = 0;
          this.attackPrefix = null;
          GameCanvas.messageQueue.addElement("<pmg>没有合适的对象");
        }
      }

      return 1;
    } else if (command.startsWith("<r>step")) {
      ButtonFactory person;
      if ((person = findPersonById(Integer.parseInt(command.substring(8)))) != null && !person.dead) {
        // Steps a living person 16 pixels from its base: forward for facing 1, backward for facing
        // 0.
        person.x = person.baseX + 16 * (person.facing * 2 - 1);
      }

      return 1;
    } else if (command.startsWith("<r>lm")) {
      // Reads "id,hp,mp" after the 6-character "<r>lm " header; an unknown id consumes only the
      // first token.
      Tokenizer3.begin(command, 6, ",");
      ButtonFactory person;
      if ((person = findPersonById(Integer.parseInt(Tokenizer3.next()))) != null) {
        person.hp = Integer.parseInt(Tokenizer3.next());
        person.mp = Integer.parseInt(Tokenizer3.next());
      }

      return 1;
    } else if (command.startsWith("<r>auto")) {
      // Position 8 follows the 8-character "<r>auto " header; '1' turns auto fight on and drops
      // any open menu or target choice.
      if (command.charAt(8) == '1') {
        GameCanvas.autoFight = true;
        GameCanvas.chat.addMessage("<msg>开始自动战斗");
        this.menuCursor = -1;
        this.targetType = -1;
        this.clearTargets();
      } else {
        GameCanvas.autoFight = false;
        GameCanvas.chat.addMessage("<msg>自动战斗已经关闭");
      }

      return 1;
    } else if (!command.startsWith("<r>walk") && !command.startsWith("<r>follow")) {
      if (command.startsWith("<r>person")) {
        persons.addElement(parsePerson(command));
        return 1;
      } else if (command.startsWith("<r>skill")) {
        // "<r>skill " is 9 characters, so anything shorter than 10 carries no name and clears it.
        if (command.length() < 10) {
          this.skillName = null;
        } else {
          this.skillName = command.substring(9);
        }

        return 1;
      } else if (command.startsWith("<r>item")) {
        if (command.length() < 9) {
          this.itemName = null;
        } else {
          this.itemName = command.substring(8);
        }

        return 1;
      } else if (command.startsWith("<r>ownpet")) {
        // Single digit after the header; '0' to '9' give 0 to 9 pets.
        this.petCount = command.charAt(9) - 48;
        return 1;
      } else if (command.startsWith("<r>user")) {
        this.playerAbsent = command.charAt(7) == '0';
        return 1;
      } else if (command.startsWith("<r>peti")) {
        if (command.length() >= 8) {
          command.substring(7);
        }

        return 1;
      } else if (command.startsWith("<r>pets")) {
        // "<r>pets" has no separator; the name starts right after the 7-character header.
        if (command.length() < 8) {
          this.petSkillName = null;
        } else {
          this.petSkillName = command.substring(7);
        }

        return 1;
      } else if (command.startsWith("<r>endfight")) {
        // Once set, a round end no longer schedules the menu to reopen.
        this.fightEnded = true;
        return 1;
      } else if (command.startsWith("<r>quake")) {
        Tokenizer3.begin(command, 9, ",");
        GameCanvas.quakeMode = Integer.parseInt(Tokenizer3.next());
        GameCanvas.quakeLevel = Integer.parseInt(Tokenizer3.next());
        return 1;
      } else if (command.startsWith("<r>dXYZ")) {
        Tokenizer3.begin(command, 8, ",");
        // An unknown id is ignored.
        ButtonFactory person = findPersonById(Integer.parseInt(Tokenizer3.next()));
        int cellX = Integer.parseInt(Tokenizer3.next());
        int cellY = Integer.parseInt(Tokenizer3.next());
        if (person == null) {
          return 1;
        }
        // Grid cell is turned into screen coordinates; toScreenPos is called once per axis.
        person.baseX = toScreenPos(cellX, cellY)[0];
        person.baseY = toScreenPos(cellX, cellY)[1];

        try {
          person.restPose = Integer.parseInt(Tokenizer3.next());
        } catch (NumberFormatException e) {
          person.restPose = person.side == 0 ? 6 : 4;
        }

        return 1;
      } else if (command.startsWith("<r>emotion")) {
        Tokenizer3.begin(command, 11, ",");
        ButtonFactory person;
        // An unknown id returns 0, so the command stays queued and is tried again on a later
        // processQueue call.
        if ((person = findPersonById(Integer.parseInt(Tokenizer3.next()))) == null) {
          return 0;
        } else {
          person.speechTime = Integer.parseInt(Tokenizer3.next());
          person.setSpeech(Tokenizer3.next());
          // A fourth token "n" pins the bubble at the speaker's current position instead of
          // following it.
          if ("n".equals(Tokenizer3.next())) {
            person.speechX = person.x - person.speech[0].width / 2 + 8;
            person.speechY = person.y - 16;
          }

          return 1;
        }
      } else if (command.startsWith("<r>effect")) {
        Tokenizer3.begin(command, 10, ",");
        ButtonFactory person;
        if ((person = findPersonById(Integer.parseInt(Tokenizer3.next()))) == null) {
          return 0;
        } else {
          // effectState 2 makes paint draw the person's effect once no speech is showing.
          person.effectState = 2;
          person.effectId = Integer.parseInt(Tokenizer3.next());
          return 1;
        }
      } else if (command.startsWith("<r>shut")) {
        String flag;
        if ((flag = command.substring(7)).equals("1")) {
          this.disabled = true;
        } else {
          this.disabled = false;
        }

        return 1;
      } else {
        return 0;
      }
    } else {
      // Walk or follow ends the battle: a Battle screen replaces this one and -2 leaves the
      // command queued. The transition style is Math.abs(nextInt() % 3) + 2, so 2 to 4.
      GameCanvas.currentScreen = new Battle();
      Battle.lastState = null;
      GameCanvas.ui.transition.start(Math.abs(GameCanvas.random.nextInt() % 3) + 2, false);
      System.gc();
      return -2;
    }
  }

  /**
   * Chooses the next menu state after a command is sent. Absent player: reopen at slot 0 for the
   * pet. Pet just acted: leave pet mode. Player acted: reopen for the pet if one exists, else hide
   * the menu. E.g. with one pet, "escape" reopens in pet mode, then "petr" turns pet mode off.
   */
  private void resetMenu() {
    if (this.playerAbsent) {
      this.attackPrefix = null;
      this.menuCursor = 0;
      this.petMode = true;
    } else if (this.petMode) {
      this.petMode = false;
    } else {
      if (this.petCount > 0) {
        this.attackPrefix = null;
        this.menuCursor = 0;
        this.petMode = true;
      } else if (this.petCount <= 0) {
        this.menuCursor = -1;
        this.petMode = false;
      }

    }
  }

  /**
   * Header characters sit at fixed places: index 10 holds the side digit, index 12 the facing
   * digit, and comma fields start at 15.
   */
  private static ButtonFactory parsePerson(String command) {
    ButtonFactory person;
    (person = new ButtonFactory()).visible = true;
    String[] fields;
    // Fields are name, part count, parts, then id, hp, mp, dead flag, x, y. With 2 parts, the id
    // is fields[4] and y is fields[9].
    String name = (fields = Tokenizer3.split(command.substring(15), ","))[0];
    int partCount = Integer.parseInt(fields[1]);
    person.parts = new int[partCount];

    for(int index = 0; index < partCount; ++index) {
      if (fields[index + 2] != null && fields[index + 2].length() > 0) {
        person.parts[index] = Integer.parseInt(fields[index + 2]);
      }
    }

    int spriteId;
    // Part ids above 28 or from 13 to 20 drop the parts array, leaving only spriteId; 0 to 12 and
    // 21 to 28 keep it.
    if ((spriteId = person.parts[0]) > 28) {
      person.parts = null;
    } else if (spriteId < 21 && spriteId > 12) {
      person.parts = null;
    }

    person.spriteId = (short)spriteId;
    if (ButtonFactory.getSprite(person.spriteId) != null) {
      person.height = ButtonFactory.getSprite(person.spriteId).height;
    }

    person.width = 32;
    person.id = (short)Integer.parseInt(fields[2 + partCount]);
    person.hp = Integer.parseInt(fields[3 + partCount]);
    person.mp = Integer.parseInt(fields[4 + partCount]);
    person.dead = "1".equals(fields[5 + partCount]);
    String cellX = fields[6 + partCount];
    String cellY = fields[7 + partCount];
    // Empty or "0" coordinates leave the default base; only a usable y marks the person as placed
    // on the grid.
    if (cellX != null && !"".equals(cellX) && !"0".equals(cellX)) {
      person.baseX = Integer.parseInt(cellX);
    }

    boolean placed;
    if (cellY != null && !"".equals(cellY) && !"0".equals(cellY)) {
      person.baseY = Integer.parseInt(cellY);
      placed = true;
    } else {
      placed = false;
    }

    person.setName(name);
    if (person.name.startsWith(":")) {
      person.name = person.name.substring(1);
    }

    // '0' gives facing 0 and '1' facing 1; paint and the actions treat facing 1 as pointing right.
    person.facing = (byte)(command.charAt(12) - 48);
    if (placed) {
      if (command.charAt(10) == '0') {
        person.side = 0;
      } else {
        person.side = 1;
      }

      if (person.facing == 0) {
        person.pose = 1;
      } else {
        person.pose = 3;
      }

      person.restPose = person.pose;
      Button sprite;
      if ((sprite = ButtonFactory.getSprite(person.spriteId)) != null) {
        person.height = sprite.height;
      } else {
        person.height = 40;
      }

      // Cell (5, 10) on the 240 by 320 grid maps to (65, 130); with width 32 and height 40, x = 65
      // + 16 - 8 = 73 and y = 130 + 20 = 150. These become the base that later moves return to.
      person.x = toScreenPos(person.baseX, person.baseY)[0] + person.width / 2 - 8;
      person.y = toScreenPos(person.baseX, person.baseY)[1] + (person.height + 1) / 2;
      person.baseX = person.x;
      person.baseY = person.y;
    }

    return person;
  }

  /**
   * A visible person without a sprite is skipped; the people after it are still drawn on this
   * frame.
   */
  private static void drawPersons(Graphics g, Vector people) {
    for(int index = 0; index < people.size(); ++index) {
      ButtonFactory person;
      int x = (person = (ButtonFactory)people.elementAt(index)).x;
      int y = person.y;
      if (person.visible) {
        // Name is drawn first, black one pixel lower right and then white, above the sprite's
        // height.
        if (!GameCanvas.hideNames) {
          g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
          g.setColor(0);
          g.drawString(person.name, x + 1, person.y - person.height - GameCanvas.fontHeight, 17);
          g.setColor(16777215);
          g.drawString(person.name, x, person.y - person.height - GameCanvas.fontHeight - 1, 17);
        }

        Button sprite = null;
        if (person.spriteId != -1) {
          sprite = ButtonFactory.getSprite(person.spriteId);
        }

        if (sprite == null) {
          continue;
        }

        // Dead persons get pose 14 when their id is below 20, otherwise pose 13.
        if (person.dead) {
          if (person.id < 20) {
            person.pose = 14;
          } else {
            person.pose = 13;
          }
        }

        person.height = sprite.height;
        sprite.drawFrame(g, person.parts, x, y, person.pose, GameCanvas.frameCount);
        // The marker sits 20 pixels in front of the person, on the side it faces.
        if (person.facing == 1) {
          x += 20;
        } else {
          x -= 20;
        }

        // Icons 40 and 41 are picked by side and facing so the marker points at the chosen person.
        int arrowY = y - person.height / 2;
        if (person.selected) {
          arrowY -= 2;
          if (person.side == 0) {
            if (person.facing == 1) {
              GameCanvas.ui.drawIcon(g, x + 10, arrowY, 40);
            } else {
              GameCanvas.ui.drawIcon(g, x + 10, arrowY, 41);
            }
          } else if (person.facing == 0) {
            GameCanvas.ui.drawIcon(g, x, arrowY, 41);
          } else {
            GameCanvas.ui.drawIcon(g, x, arrowY, 40);
          }
        }

        // A chosen person's name is drawn again in its own nameColor, over a black shadow.
        if (person.selected) {
          int nameX = person.x;
          int nameY = person.y - person.height - GameCanvas.fontHeight - 10;
          GameCanvas.drawText(g, nameX + 1, nameY + 10, person.name, 0, 17);
          GameCanvas.drawText(g, nameX, nameY + 9, person.name, person.nameColor, 17);
        }
      }
    }

  }

  /**
   * Cyclic search through persons for the next match of a target code, starting one past
   * selectedPerson (forward) or one before it (backward). E.g. with 5 persons and 3 chosen,
   * forward checks 4, then 0 to 3; backward checks 2 to 0, then 4 to 3.
   */
  private ButtonFactory findTarget(int type, boolean forward) {
    // Code 8 never searches, and the selection flags are left untouched.
    if (type == 8) {
      return null;
    }

    int size = persons.size();

    // All flags are cleared first, so when nothing matches no one stays highlighted and null is
    // returned.
    for(int index = 0; index < size; ++index) {
      ButtonFactory person;
      (person = (ButtonFactory)persons.elementAt(index)).selected = false;
    }

    if (forward) {
      for(int index = this.selectedPerson + 1; index < size; ++index) {
        ButtonFactory person = (ButtonFactory)persons.elementAt(index);
        if (this.matchesTarget(type, person)) {
          this.selectedPerson = (byte)index;
          person.selected = true;
          return person;
        }
      }

      for(int index = 0; index <= this.selectedPerson; ++index) {
        ButtonFactory person = (ButtonFactory)persons.elementAt(index);
        if (this.matchesTarget(type, person)) {
          this.selectedPerson = (byte)index;
          person.selected = true;
          return person;
        }
      }
    } else {
      for(int index = this.selectedPerson - 1; index >= 0; --index) {
        ButtonFactory person = (ButtonFactory)persons.elementAt(index);
        if (this.matchesTarget(type, person)) {
          this.selectedPerson = (byte)index;
          person.selected = true;
          return person;
        }
      }

      for(int index = size - 1; index >= this.selectedPerson; --index) {
        ButtonFactory person = (ButtonFactory)persons.elementAt(index);
        if (this.matchesTarget(type, person)) {
          this.selectedPerson = (byte)index;
          person.selected = true;
          return person;
        }
      }
    }

    return null;
  }

  /**
   * Codes: 0 id equals ownPersonId + 3; 1 and 3 living side 0; 2 and 4 living side 1; 5 any
   * living; 6 own id; 7 dead side 0; 9 dead side 1; 10 side 0; 11 side 1; 12 anyone. 8 and unknown
   * codes match nobody.
   */
  private boolean matchesTarget(int type, ButtonFactory person) {
    switch(type) {
    case 0:
      if (person.id == this.ownPersonId + 3) {
        return true;
      }
      break;
    case 1:
      if (person.side == 0 && !person.dead) {
        return true;
      }
      break;
    case 2:
      if (person.side == 1 && !person.dead) {
        return true;
      }
      break;
    case 3:
      if (person.side == 0 && !person.dead) {
        return true;
      }
      break;
    case 4:
      if (person.side == 1 && !person.dead) {
        return true;
      }
      break;
    case 5:
      if (!person.dead) {
        return true;
      }
      break;
    case 6:
      if (person.id == this.ownPersonId) {
        return true;
      }
      break;
    case 7:
      if (person.side == 0 && person.dead) {
        return true;
      }
      break;
    case 9:
      if (person.side == 1 && person.dead) {
        return true;
      }
      break;
    case 10:
      if (person.side == 0) {
        return true;
      }
      break;
    case 11:
      if (person.side == 1) {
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

  // Returns non-zero once the action has finished and can be dropped
  private byte playAction(Graphics g, Action2 action) {
    // Actions wait until their startFrame; elapsed counts frames since then.
    if (GameCanvas.frameCount >= action.startFrame) {
      int elapsed = GameCanvas.frameCount - action.startFrame;
      if (action.type == '0') {
        ButtonFactory actor = findPersonById(action.actorId);
        // For its first two frames the actor moves 8 pixels per frame backwards, against its
        // facing.
        if (elapsed < 2) {
          if (actor.facing == 1) {
            actor.x -= 8;
          } else {
            actor.x += 8;
          }
        }

        // Each popup helper nulls its text field, so it runs once even though this branch repeats
        // every frame.
        if (action.damageText != null) {
          this.addDamagePopup(actor, action);
        }

        if (action.valueText != null) {
          this.addValuePopup(actor, action);
        }

        if (action.message != null) {
          this.addSideText(actor, action);
        }

        if (elapsed >= 4) {
          actor.x = actor.baseX + (actor.facing * 2 - 1) * 16;
          actor.y = actor.baseY;
        }

        // With an actor animation, the action ends when the animation ends; without one it ends at
        // elapsed 2.
        if (action.actorAnim != -1) {
          if (drawActionFrame(g, action, actor.x, actor.y, actor.x, actor.y, action.startFrame, GameCanvas.frameCount) > 0) {
            return 1;
          }
        } else if (elapsed >= 2) {
          return 1;
        }
      } else if (action.type == '1') {
        ButtonFactory actor = findPersonById(action.actorId);
        ButtonFactory target = findPersonById(action.targetId);
        if (elapsed < 4) {
          // Closes a quarter of the remaining gap each frame; e.g. a gap of 80 shrinks by 20, then
          // 15, then 11, then 8.
          actor.x += (target.x - actor.x) / 4;
          actor.y += (target.y - actor.y) / 4;
        } else {
          // Side 0 stops 4 pixels left of the target, side 1 four pixels right of it.
          if (actor.side == 0) {
            actor.x = target.x - 4;
          } else {
            actor.x = target.x + 4;
          }

          actor.y = target.y;
        }

        if (action.message != null) {
          this.addSlidingText(actor, action);
        }

        if (elapsed > 4) {
          // Side 0 returns to base + 16 and side 1 to base - 16.
          actor.x = actor.baseX + (actor.side * -2 + 1) * 16;
          actor.y = actor.baseY;
          return 1;
        }
      } else if (action.type == '2') {
        ButtonFactory actor = findPersonById(action.actorId);
        if (action.message != null) {
          this.addSideText(actor, action);
        }

        // Damage appears only after two frames.
        if (elapsed > 2 && action.damageText != null) {
          this.addDamagePopup(actor, action);
        }

        if (action.valueText != null) {
          this.addValuePopup(actor, action);
        }

        if (drawActionFrame(g, action, actor.x, actor.y, actor.x, actor.y, action.startFrame, GameCanvas.frameCount) > 0) {
          return 1;
        }
      } else if (action.type == '3') {
        ButtonFactory actor;
        int fromX = (actor = findPersonById(action.actorId)).x;
        int fromY = actor.y;
        int toX;
        int toY;
        // targetId -1 sends the effect to the actor's own edge of the screen and 0 to the opposite
        // edge, both at mid-height; any other value aims at that person.
        if (action.targetId == -1) {
          if (actor.side == 0) {
            toX = 32;
          } else {
            toX = this.screenWidth - 32;
          }

          toY = fromY = this.screenHeight / 2;
        } else if (action.targetId == 0) {
          if (actor.side == 0) {
            toX = this.screenWidth - 32;
          } else {
            toX = 32;
          }

          toY = fromY = this.screenHeight / 2;
        } else {
          ButtonFactory target;
          toX = (target = findPersonById(action.targetId)).x;
          toY = target.y;
        }

        if (action.message != null) {
          this.addSlidingText(actor, action);
        }

        if (drawActionFrame(g, action, fromX, fromY, toX, toY, action.startFrame, GameCanvas.frameCount) > 0) {
          return 1;
        }
      } else if (action.type == '4') {
        ButtonFactory actor;
        (actor = findPersonById(action.actorId)).dead = true;
        return 1;
      } else if (action.type == '5') {
        ButtonFactory actor;
        (actor = findPersonById(action.actorId)).dead = false;
        if (actor.facing == 0) {
          actor.pose = 1;
        } else {
          actor.pose = 3;
        }

        return 1;
      } else if (action.type == '6') {
        ButtonFactory actor;
        if ((actor = findPersonById(action.actorId)) != null) {
          actor.x = actor.baseX + 16 * (actor.side * 2 - 1);
        }

        return 1;
      } else if (action.type == '7') {
        this.addCenterText(action);
        action.message = null;
        return 1;
      } else if (action.type == '8') {
        // Forwards the text to messageQueue so it is handled like a server message.
        GameCanvas.messageQueue.addElement(action.message);
        action.message = null;
        return 1;
      } else if (action.type == '9') {
        ++this.roundNumber;
        int size = persons.size();

        for(int index = 0; index < size; ++index) {
          ButtonFactory person;
          (person = (ButtonFactory)persons.elementAt(index)).x = person.baseX;
          person.y = person.baseY;
        }

        if (!this.fightEnded) {
          this.delayTimer = 6;
          this.showHealthBars = true;
        }

        GameCanvas.sendCommand("eft ");
        return 2;
      } else if (action.type == 'a') {
        // Tiles the animation over the whole screen
        int columns = GameCanvas.screenWidth / action.gridSize;
        // E.g. gridSize 48 on 240 by 320 gives 5 columns and 6 rows, left (240 - 240) >> 1 = 0 and
        // top (320 - 288) >> 1 = 16.
        int rows = GameCanvas.screenHeight / action.gridSize;
        int left = GameCanvas.screenWidth - columns * action.gridSize >> 1;
        int top = GameCanvas.screenHeight - rows * action.gridSize >> 1;
        int finished = 0;

        for(int column = 0; column < columns; ++column) {
          for(int row = 0; row < rows; ++row) {
            finished |= drawActionFrame(g, action, left + column * action.gridSize, top + row * action.gridSize + action.gridSize,
                    left + column * action.gridSize, top + row * action.gridSize + action.gridSize, action.startFrame, GameCanvas.frameCount);
          }
        }

        if (finished > 0) {
          return 1;
        }
      } else if (action.type == 'b') {
        // The grid position is turned into screen coordinates on the first frame and written back,
        // so later frames reuse it.
        if (GameCanvas.frameCount == action.startFrame) {
          int[] position = toScreenPos(action.posX, action.posY);
          action.posX = position[0];
          action.posY = position[1];
        }

        if (drawActionFrame(g, action, action.posX, action.posY, action.posX, action.posY, action.startFrame, GameCanvas.frameCount) > 0) {
          return 1;
        }
      } else if (action.type == 'c') {
        return 1;
      } else if (action.type == 's') {
        // Text is placed once at the converted grid point and the action ends at once.
        int[] position = toScreenPos(action.posX, action.posY);
        this.addTextAt(action, position[0], position[1]);
        return 1;
      } else if (action.type == 'z') {
        findPersonById(action.actorId);
        int separator;
        if ((separator = action.message.indexOf("\u001e")) > 0) {
          action.message.substring(0, separator);
          Integer.parseInt(action.message.substring(separator + 1), 16);
        }

        return 1;
      } else if (action.type == 'x') {
        ButtonFactory actor = findPersonById(action.actorId);
        int[] target = toScreenPos(action.posX, action.posY);
        Button sprite;
        if ((sprite = ButtonFactory.getSprite(actor.spriteId)) != null) {
          actor.height = sprite.height;
        } else {
          actor.width = 0;
          actor.height = 0;
        }

        // The target gets the same centring offsets as parsePerson: + width / 2 - 8 and + (height
        // + 1) / 2.
        target[0] = target[0] + actor.width / 2 - 8;
        target[1] += (actor.height + 1) / 2;
        if (action.startFrame == GameCanvas.frameCount) {
          // Per-frame steps are fixed on the first frame with integer division; e.g. 50 pixels
          // over 6 frames moves 8 per frame, and the end snap closes the 2-pixel remainder.
          actor.stepX = (target[0] - actor.x) / action.duration;
          actor.stepY = (target[1] - actor.y) / action.duration;
        }

        // Letter codes set a walking pose only when a sprite exists: 'l' gives 2, and 'd', 'r',
        // 'u' give 4; a numeric code sets the pose directly.
        if (action.poseCode.charAt(0) >= 'a' && action.poseCode.charAt(0) <= 'z') {
          if (sprite != null) {
            switch(action.poseCode.charAt(0)) {
            case 'd':
              actor.pose = 4;
              break;
            case 'l':
              actor.pose = 2;
              break;
            case 'r':
              actor.pose = 4;
              break;
            case 'u':
              actor.pose = 4;
              break;
            default:
              break;
            }
          }
        } else {
          actor.pose = (byte)Integer.parseInt(action.poseCode);
        }

        // At the end the actor snaps to the target and the pose steps back: 6 becomes 1, 5 becomes
        // 3, any other pose drops by one.
        if (GameCanvas.frameCount >= action.startFrame + action.duration) {
          actor.x = target[0];
          actor.y = target[1];
          if (actor.pose == 6) {
            actor.pose = 1;
          } else if (actor.pose == 5) {
            actor.pose = 3;
          } else {
            --actor.pose;
          }

          return 1;
        }

        // Dead actors do not move during the walk but still snap to the target at the end.
        if (!actor.dead) {
          actor.x += actor.stepX;
          actor.y += actor.stepY;
        }
      } else if (action.type == 'r') {
        Vector movers;
        (movers = new Vector()).removeAllElements();
        // An actor id of 0 or more moves only that person.
        if (action.actorId > -1) {
          movers.addElement(findPersonById(action.actorId));
        } else {
          // With no actor, everyone walks back to base.
          movers = persons;
        }

        for(int index = 0; index < movers.size(); ++index) {
          ButtonFactory person = (ButtonFactory)movers.elementAt(index);
          // On the first frame, steps toward base are fixed and sprites turn round: side 0 to pose
          // 1, side 1 to pose 3.
          if (action.startFrame == GameCanvas.frameCount) {
            person.stepX = (person.baseX - person.x) / action.duration;
            person.stepY = (person.baseY - person.y) / action.duration;
            if (ButtonFactory.getSprite(person.spriteId) != null) {
              if (person.side == 0) {
                person.pose = 1;
              } else {
                person.pose = 3;
              }
            }
          }

          // Once the duration has passed, each mover snaps to base and takes its restPose.
          if (GameCanvas.frameCount >= action.startFrame + action.duration) {
            person.x = person.baseX;
            person.y = person.baseY;
            person.pose = (byte)person.restPose;
            continue;
          }

          person.x += person.stepX;
          person.y += person.stepY;
        }

        if (GameCanvas.frameCount >= action.startFrame + action.duration) {
          return 1;
        }
      } else if (action.type == 'y') {
        ButtonFactory actor = findPersonById(action.actorId);
        if (action.damageText != null) {
          this.addDamagePopup(actor, action);
        }

        if (action.valueText != null) {
          this.addValuePopup(actor, action);
        }
      } else if (action.type == 'q') {
        GameCanvas.quakeMode = 0;
        // Starts a screen quake in mode 0 whose level comes from posX.
        GameCanvas.quakeLevel = action.posX;
        return 1;
      } else if (action.type == 'e') {
        // Type 'e' and type 'h' re-queue their text as emotion and effect commands, which
        // processQueue hands to handleCommand.
        GameCanvas.messageQueue.addElement("<r>emotion " + action.message);
        return 1;
      } else if (action.type == 'h') {
        GameCanvas.messageQueue.addElement("<r>effect " + action.message);
        return 1;
      }
    }

    return 0;
  }

  // Draws one frame of the actor and effect animations, moving from (fromX, fromY) towards (toX, toY)
  private static byte drawActionFrame(Graphics g, Action2 action, int fromX, int fromY, int toX, int toY, int startFrame, int frame) {
    // Returns -1 before the start frame, 1 once elapsed passes the animation length, and 0 while
    // frames are being drawn.
    int elapsed;
    if ((elapsed = frame - startFrame) < 0) {
      return -1;
    }

    // Without an actor animation the length stays 4 frames, whatever the effect's length; with
    // one, the longer of the two is used.
    int length = 4;
    int effectLength = 0;
    int actorLength = 0;
    ButtonFactory actor = null;
    Button actorSprite = null;
    Button effectSprite = null;
    if (action.actorAnim != -1 && (actorSprite = ButtonFactory.getSprite((actor = findPersonById(action.actorId)).spriteId)) != null) {
      actorLength = actorSprite.animations[action.actorAnim].length;
    }

    if (action.effectSprite != -1 && (effectSprite = ButtonFactory.getSprite(action.effectSprite)) != null) {
      effectLength = effectSprite.animations[action.effectAnim].length;
    }

    if (actorLength > 0) {
      length = actorLength > effectLength ? actorLength : effectLength;
    }

    if (elapsed > length) {
      return 1;
    }

    int drawX;
    int drawY;
    if (elapsed != length) {
      // Moves by the remaining gap divided by the frames left; e.g. from 0 to 100 with length 4
      // gives 25, 33, 50, 100, then 100 at elapsed 4.
      drawX = (toX - fromX) / (length - elapsed) + fromX;
      drawY = (toY - fromY) / (length - elapsed) + fromY;
    } else {
      drawX = toX;
      drawY = toY;
    }

    if (actorSprite != null && actorLength > elapsed) {
      actorSprite.drawFrame(g, actor.parts, drawX, drawY, action.actorAnim, elapsed);
      // Hides the person for this frame so drawPersons does not draw it over its action frame;
      // paint makes it visible again next frame.
      actor.visible = false;
    }

    if (effectSprite != null && effectLength > elapsed) {
      effectSprite.drawFrame(g, null, drawX, drawY, action.effectAnim, elapsed);
    }

    return 0;
  }

  private void addDamagePopup(ButtonFactory person, Action2 action) {
    MoveAnimator popup;
    (popup = new MoveAnimator()).kind = 2;
    int separator;
    // Text may be "value|variant", e.g. "-35|1" gives text "-35" and variant 1; without '|' the
    // variant is picked at random from 0 to 2.
    if ((separator = action.damageText.indexOf(124)) == -1) {
      popup.text = action.damageText;
      popup.variant = (byte)(Math.abs(GameCanvas.random.nextInt()) % 3);
    } else {
      popup.text = action.damageText.substring(0, separator);
      popup.variant = Byte.parseByte(action.damageText.substring(separator + 1, action.damageText.length()));
    }

    popup.holdTime = 0;
    popup.fromLeft = person.side == 0;
    popup.x = person.x - 8;
    popup.y = person.y - person.height - 8;
    popup.targetY = popup.y - 4;
    popup.targetX = popup.x;
    popup.speed = 2;
    this.effects.addElement(popup);
    action.damageText = null;
    person.damageTimer = 15;
    // A leading '+' is stripped before parsing; e.g. "+20" shows "20" and adds 20 to damageTotal,
    // which stays for 15 frames.
    if (popup.text.charAt(0) == '+') {
      popup.text = popup.text.substring(1);
    }

    person.damageTotal += Integer.parseInt(popup.text);
  }

  /**
   * Builds a kind-1 popup the same way as addDamagePopup, but adds nothing to damageTotal or
   * damageTimer.
   */
  private void addValuePopup(ButtonFactory person, Action2 action) {
    MoveAnimator popup;
    (popup = new MoveAnimator()).kind = 1;
    int separator;
    if ((separator = action.valueText.indexOf(124)) == -1) {
      popup.text = action.valueText;
      popup.variant = (byte)(Math.abs(GameCanvas.random.nextInt()) % 3);
    } else {
      popup.text = action.valueText.substring(0, separator);
      popup.variant = Byte.parseByte(action.valueText.substring(separator + 1, action.valueText.length()));
    }

    popup.holdTime = 0;
    popup.fromLeft = person.side == 0;
    popup.x = person.x - 8;
    popup.y = person.y - person.height - 8;
    popup.targetY = popup.y - 4;
    popup.targetX = popup.x;
    popup.speed = 2;
    this.effects.addElement(popup);
    action.valueText = null;
  }

  private void addSideText(ButtonFactory person, Action2 action) {
    MoveAnimator popup;
    (popup = new MoveAnimator()).textBox = new TextBox();
    popup.textBox.setText(action.message, 0, 1000, '9', '9');
    popup.layoutText();
    // Side 0 text starts at the left screen edge; side 1 text ends 10 pixels from the right edge.
    if (person.side == 0) {
      popup.x = 0;
    } else {
      popup.x = GameCanvas.screenWidth - popup.textWidth - 10;
    }

    popup.y = person.y - person.height;
    popup.holdTime = 4;
    this.effects.addElement(popup);
    action.message = null;
  }

  private void addSlidingText(ButtonFactory person, Action2 action) {
    MoveAnimator popup;
    (popup = new MoveAnimator()).textBox = new TextBox();
    popup.textBox.setText(action.message, 0, 1000, '9', '9');
    popup.layoutText();
    // On a 240-pixel screen, side 0 text slides from 80 to 160 and side 1 text slides from 160 to
    // 80.
    if (person.side == 0) {
      popup.x = this.screenWidth / 3;
      popup.targetX = this.screenWidth / 3 * 2;
    } else {
      popup.x = this.screenWidth / 3 * 2;
      popup.targetX = this.screenWidth / 3;
    }

    popup.speed = 3;
    popup.holdTime = 4;
    this.effects.addElement(popup);
    action.message = null;
  }

  private void addCenterText(Action2 action) {
    MoveAnimator popup;
    (popup = new MoveAnimator()).textBox = new TextBox();
    popup.textBox.setText(action.message, 0, 1000, '9', '9');
    popup.layoutText();
    // Centred at a quarter of the screen height, not moving, and held for the action's duration.
    popup.x = this.screenWidth / 2 - popup.textWidth / 2;
    popup.targetX = popup.x;
    popup.y = this.screenHeight / 4;
    popup.targetY = popup.y;
    popup.speed = 0;
    popup.holdTime = action.duration;
    this.effects.addElement(popup);
    action.message = null;
  }

  // Negative x addresses a point on the person with id y; otherwise x and y are grid cells
  private static int[] toScreenPos(int x, int y) {
    int[] position = new int[2];
    // For x -1 the point is the person's middle, for -2 its y, and for any other negative x its
    // lower point.
    if (x < 0) {
      ButtonFactory person = findPersonById(y);
      position[0] = person.x;
      if (x == -1) {
        position[1] = person.y - person.height / 2;
      } else if (x == -2) {
        position[1] = person.y;
      } else {
        position[1] = person.y + person.height / 2;
      }
    } else if (x < 22) {
      // x from 0 to 21 gives the centre of cell (x, y); e.g. (5, 10) maps to (65, 130) on 240 by
      // 320.
      position[0] = offsetX + cellWidth * x + (cellWidth >> 1);
      position[1] = offsetY + cellHeight * y + (cellHeight >> 1);
    } else if (x < 44) {
      // x from 22 to 43 gives the top-left corner of cell (x - 22, y - 26); e.g. (25, 30) maps to
      // (40, 52). x of 44 or more returns (0, 0).
      position[0] = offsetX + cellWidth * (x - 22);
      position[1] = offsetY + cellHeight * (y - 26);
    }

    return position;
  }

  private void addTextAt(Action2 action, int x, int y) {
    MoveAnimator popup;
    (popup = new MoveAnimator()).textBox = new TextBox();
    popup.textBox.setText(action.message, 0, 1000, '9', '9');
    popup.layoutText();
    // The text is centred on (x, y), using half the font height for the vertical offset.
    popup.x = x - (popup.textWidth >> 1);
    popup.y = y - (GameCanvas.fontHeight >> 1);
    popup.targetX = popup.x;
    popup.targetY = popup.y;
    popup.speed = 0;
    popup.holdTime = 4;
    this.effects.addElement(popup);
    action.message = null;
  }

  /**
   * Linear search by id; returns null when no person matches, including when the list is empty.
   */
  private static ButtonFactory findPersonById(int id) {
    ButtonFactory person = null;
    int size = persons.size();

    // The first person with a matching id wins when ids repeat.
    for(int index = 0; index < size; ++index) {
      person = (ButtonFactory)persons.elementAt(index);
      if (id == person.id) {
        return person;
      }
    }

    return null;
  }

  private void clearTargets() {
    // -1 ends target mode, which removes the soft-key labels and the "choose a target" prompt in
    // paint.
    this.targetType = -1;
    int size = persons.size();

    for(int index = 0; index < size; ++index) {
      ButtonFactory person;
      (person = (ButtonFactory)persons.elementAt(index)).selected = false;
    }
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("gu");
    attackMode = 0;
  }

  /**
   * Clears the static state; persons is left null, so a new BattleMenu must be built before any
   * static helper or paint runs again.
   */
  public static void staticSuperCleaningRoutine() {
    persons = null;
    offsetX = 0;
    offsetY = 0;
    cellWidth = 0;
    cellHeight = 0;
    attackMode = 0;
  }
}
