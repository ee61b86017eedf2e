/*
 * Holds the per-actor state for map walking and for battle, plus static caches for frame sets and
 * transform sprites. getFrame and getSprite check a primary and then a secondary LRU table, keyed
 * by id and Game.tick. They then fall back to loading through Game and queue one request string
 * for an id that is still missing. putFrame and putSprite store received data in the secondary
 * tables. On the instance side, resolveScript takes one entry from pendingScript per call and
 * drives moveTo, which checks each step against flag bits in session.cellData and sends movement
 * command strings. buildMenu, parseDialog and fallbackText turn dialog text into menu markup.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class Combatant {
    public int npcId = -1;
    public int targetId = -1;
    public short npcCode;
    public int spriteSetId;
    public int stepCounter;
    public byte facing;
    public int[] frameSequence;
    public RichText[] textBlocks = null;
    public int blockCount;
    /**
     * drawArrows reads this value as a frame index (2, 1, 0) and decrements it on each call; any
     * other value falls back to the default offsets.
     */
    public int animFrame = -1;
    public int animType;
    public int prevTileX = -1000;
    public int prevTileY = -1000;
    public RichText textBlock;
    public String npcName;
    public int nameColor;
    /**
     * moveTo sets these to tileX/2 and tileY/2, narrowed to byte, and uses them as cell
     * coordinates into session.cellData.
     */
    public int halfTileX;
    public int halfTileY;
    /**
     * Start of the current step: moveTo copies pixelX/pixelY here and then shifts pixelX/pixelY by
     * 2, so the two pairs differ while a step is in progress, and resolveScript waits until they
     * match again.
     */
    public int tileX;
    public int tileY;
    public int pixelX;
    public int pixelY;
    public boolean walking;
    /**
     * A queue of one-character commands with optional arguments; resolveScript takes one entry per
     * call from the front.
     */
    public String pendingScript;
    /**
     * Semicolon-separated entries that buildMenu expands; a leading "<pmg" or "x" short-circuits
     * the expansion.
     */
    public String dialogScript;
    public boolean scripted;
    public int moveDir;
    public int prevMoveDir;
    public byte frameOffset;
    public byte actionCode;
    public byte stepDelta;
    public byte lastAction;
    public int waitTicks;
    public int lineCount;
    public boolean loopPlayed;
    public boolean visible;
    public int groupId;
    public int stateCode;
    public int cueTicks;
    public int pauseTicks;
    public int mapIndex = -1;
    public boolean facingRight;
    /**
     * Records the first script character seen, once, while it still holds the initial space.
     */
    public char lastKey = ' ';

    // Battle side, used by BattleScreen: x/y are screen pixels, homeX/homeY the home spot.
    public int x;
    public int y;
    public int homeX;
    public int homeY;
    // Percentages from <r>person and <r>lm (id,hp,mp): maxHp is the second bar, the MP share.
    public int hp;
    public int maxHp;
    public int side;
    public boolean dead;
    public byte pose;
    public int speed;
    public short id;
    public short iconId;
    public int iconHeight;
    public int width;
    public int[] frames;
    public boolean selected;
    public boolean needsDraw;
    public int timer;
    public int pendingDamage;
    public int emoteTimer;
    public int bubbleX = -1;
    public int bubbleY;
    public int velocityX;
    public int velocityY;
    
    // Loaded resources go to the primary caches, received ones to the secondary caches
    public static LruTable primaryFrameCache;
    public static LruTable primarySpriteCache;
    public static LruTable secondaryFrameCache;
    public static LruTable secondarySpriteCache;
    
    /**
     * Ids already requested from the server; an id stays here until putFrame delivers it, so
     * repeated misses don't send the request again.
     */
    public static IntList frameMissing;
    public static IntList spriteMissing;
    /**
     * Filled by loadDialogLines; fallbackText picks one line per call by tick.
     */
    public static String[] dialogLines;

    /**
     * Returns null for id 0 at once, without a cache lookup or a request. Negative ids are looked
     * up, but they are never requested, because of the id > 0 test below.
     */
    public static FrameSet getFrame(int id) {
        if (id == 0) return null;
        
        FrameSet frame = null;
        
        // Try primary cache first
        if ((frame = (FrameSet)primaryFrameCache.get(id, Game.tick)) != null) {
            return frame;
        }
        
        // Try secondary cache
        if ((frame = (FrameSet)secondaryFrameCache.get(id, Game.tick)) != null) {
            return frame;
        }
        
        // Not found in either - try loading it
        if ((frame = Game.getIcon(id)) != null) {
            // Add to primary cache when found
            primaryFrameCache.put(id, frame);
            // The primary table is pruned against the current tick on every insert. The secondary
            // tables are only pruned in putFrame/putSprite, once they pass their size limits.
            primaryFrameCache.evictExpired(Game.tick);
            return frame;
        }
        
        // Really missing: request it once
        if (!frameMissing.contains(id) && id > 0) {
            frameMissing.add(id);
            // For id 42 this queues "#ch 60 s42"; getSprite uses the "i" prefix for the same kind
            // of request.
            Game.requestQueue.addElement("#ch 60 s" + id);
        }
        return null;
    }

    /**
     * Same lookup order as getFrame, but with no id > 0 guard on the request, so any nonzero id
     * that can't be found is requested once.
     */
    public static TransformSprite getSprite(int id) {
        if (id == 0) return null;
        
        TransformSprite sprite = null;
        
        // Try primary cache first
        if ((sprite = (TransformSprite)primarySpriteCache.get(id, Game.tick)) != null) {
            return sprite;
        }
        
        // Try secondary cache
        if ((sprite = (TransformSprite)secondarySpriteCache.get(id, Game.tick)) != null) {
            return sprite;
        }
        
        // Not found - try loading it
        if ((sprite = Game.findTransformSprite(id)) != null) {
            // Add to primary cache when found
            primarySpriteCache.put(id, sprite);
            primarySpriteCache.evictExpired(Game.tick);
            return sprite;
        }
        
        // Really missing: request it once
        if (!spriteMissing.contains(id)) {
            spriteMissing.add(id);
            Game.requestQueue.addElement("#ch 60 i" + id);
        }
        return null;
    }

    public static void putFrame(short id, byte[] data) {
        FrameSet frame = new FrameSet(id, data);
        // Clearing the missing mark lets a later miss on this id request it again.
        frameMissing.remove(id);
        
        // Store in the secondary cache, trimming it past 20 entries
        secondaryFrameCache.put(id, frame);
        // Trimming starts at the 21st entry; putSprite allows up to 40.
        if (secondaryFrameCache.size > 20) {
            secondaryFrameCache.evictStale(Game.tick);
        }
    }

    public static void putSprite(short id, byte[] data) {
        TransformSprite sprite = new TransformSprite(id, data);
        spriteMissing.remove(id);
        
        // Store in the secondary cache, trimming it past 40 entries
        secondarySpriteCache.put(id, sprite);
        if (secondarySpriteCache.size > 40) {
            secondarySpriteCache.evictStale(Game.tick);
        }
    }

    /**
     * Returns 0 only when the script is empty and the last step has finished, and 2 otherwise.
     * With an empty script, the facing snaps to a standing pose. For npcId < 500, a facing of 5 or
     * more (other than 25 and 26) becomes 1 if odd and 3 if even: 7 gives 1 and 8 gives 3. Any
     * other nonzero even facing drops by one, so 4 becomes 3.
     */
    public final int resolveScript(BattleSession session) {
        if (pendingScript == null || pendingScript.length() <= 0) {
            if (tileX != pixelX || tileY != pixelY) return 2;
            if (npcId < 500) {
                if (this.facing >= 5 && this.facing != 26 && this.facing != 25) {
                    if (this.facing % 2 == 1) this.facing = 1; else this.facing = 3;
                } else if (this.facing != 0 && this.facing % 2 != 1) this.facing--;
            } else if (this.facing != 0 && this.facing % 2 != 1) this.facing--;
            return 0;
        }
        // A step is still in progress: nothing is consumed, so the entry is retried on a later
        // call.
        if (tileX != pixelX || tileY != pixelY) return 2;

        // The number of characters consumed at the end; most entries are one character, "d"
        // entries are three, and "c" trims itself.
        int j = 1;
        int i = pendingScript.charAt(0);
        if (lastKey == ' ') lastKey = (char)i;
        
        String s = null;
        // 'a' and 'b' send the same turn commands that moveTo sends for left (moveDir 2) and right
        // (moveDir 5), but only for the session's target.
        switch (i) {
            case 97:  s = "13"; break;
            case 98:  s = "16"; break;
        }
        if (s != null && (npcCode == session.targetId)) {
            Game.sendCommand("#" + s);
        }
        if (i >= 97 && i <= 98) setFacing((char)i);
        else if (i >= 53 && i <= 56) {
            if (npcCode == session.targetId) {
                if (Game.echoSteps) moveTo(dirFromKey(i-48), session, true, true, false);
                else moveTo(dirFromKey(i-48), session, true, true, true);
            } else moveTo(dirFromKey(i-48), session, false, true, true);
        }
        else if (i == 99) {
            // A "c" entry is five characters long, with the facing in its second and third
            // characters. It is replaced by one three-character "dNN" entry for each remaining
            // frame of that facing. For example, facing 3 with four frames prepends "d03d03d03".
            // The entry waits until this combatant's frame set is available.
            FrameSet fs = getFrame(this.npcId);
            // Returning before any substring call leaves the "c" entry in place until the frame
            // set arrives.
            if (fs == null) return 2;
            this.facing = Byte.parseByte(pendingScript.substring(1, 3));
            // The five-character entry was already removed above, so the shared substring at the
            // end must remove nothing.
            j = 0;
            pendingScript = pendingScript.substring(5);
            // With a one-frame sequence nothing is prepended.
            int l = fs.sequences[this.facing].length;
            // Padding to two digits keeps each generated entry three characters long, which the
            // "d" branch relies on.
            if (this.facing < 10) {
                for (int i1 = 0; i1 < l - 1; i1++)
                    pendingScript = "d0" + this.facing + pendingScript;
            } else {
                for (int i1 = 0; i1 < l - 1; i1++)
                    pendingScript = "d" + this.facing + pendingScript;
            }
        } else if (i == 100) {
            // "dNN" sets the facing from its two digits and consumes all three characters.
            this.facing = Byte.parseByte(pendingScript.substring(1, 3));
            j = 3;
        } else if (i >= 49 && i <= 52) {
            // Digits '1'-'4' map to the same four directions, never silently, and with actor
            // checks only for the target.
            if (npcCode == session.targetId) moveTo(dirFromKey(i-48), session, true, true, false);
            else moveTo(dirFromKey(i-48), session, false, true, false);
        }
        pendingScript = pendingScript.substring(j);
        return 2;
    }

    /**
     * 'a' faces 1 (left); any other key faces 3 (right).
     */
    private void setFacing(char key) {
        if (key == 'a') {
            facing = 1;
            return;
        }
        facing = 3;
    }

    /**
     * Maps by key mod 4: 1 gives 1 (up), 2 gives 6 (down), 3 gives 2 (left) and 0 gives 5 (right).
     * So '8' (8 mod 4 = 0) gives 5.
     */
    private static int dirFromKey(int key) {
        if (key % 4 == 1) return 1;
        if (key % 4 == 2) return 6;
        if (key % 4 == 3) return 2;
        return 5;
    }

    /**
     * When the direction changes and the move is not silent, it turns first. In that case it steps
     * only if both continueAfterTurn and checkActors are set. Up and down keep the left/right
     * facing stored in facingRight.
     */
    public final void moveTo(int newDir, BattleSession session, boolean checkActors, boolean continueAfterTurn, boolean silent) {
        prevMoveDir = moveDir;
        moveDir = newDir;
        // Fixing the step origin here is what resolveScript compares against to know when the step
        // has finished.
        tileX = pixelX;
        tileY = pixelY;
        halfTileX = (byte)(tileX / 2);
        halfTileY = (byte)(tileY / 2);
        
        if (!silent && moveDir != prevMoveDir) {
            // Direction changed: turn first
            if (moveDir == 1 || moveDir == 6) {
                if (facingRight) this.facing = 3; else this.facing = 1;
            } else if (moveDir == 2) { facingRight = false; this.facing = 1; }
            else if (moveDir == 5) { facingRight = true; this.facing = 3; }

            if (checkActors) {
                if (moveDir == 2) Game.sendCommand("#13");
                else if (moveDir == 5) Game.sendCommand("#16");
                else if (moveDir == 1) Game.sendCommand("#7");
                else if (moveDir == 6) Game.sendCommand("#10");
            }
            // Without both flags, a turn uses the whole call and no step is taken.
            if (!continueAfterTurn || !checkActors) return;
        }

        // cellData keeps four bytes per cell, and the fourth holds the movement flags. With
        // mapWidth 10 and half-tile (2,1), k = (1*10+2)*4+3 = 51; the left cell's flags are at 47
        // and the cell above at 11.
        int k = (halfTileY * session.mapWidth + halfTileX) * 4 + 3;
        
        if (checkActors) {
            // Trigger values from 4001 to 4099 that are not multiples of 10 send "t l" and still
            // let the step go ahead. Higher values below 20000 mark a transition as pending, start
            // it, clear the path and stop the move.
            int i1 = session.getTriggerValue(tileX, tileY, moveDir);
            if (i1 > 4000 && i1 < 20000 && i1 % 10 != 0) {
                if (i1 > 4000 && i1 < 4100) {
                    if (!Game.transitionPending) Game.sendCommand("t l " + i1);
                } else if (i1 % 10 != 0) {
                    if (!Game.transitionPending) {
                        Game.transitionPending = true;
                        Game.sendCommand("t l " + i1);
                        Game.canvas.transition.start(1, false);
                    }
                    session.pathNodes.removeAllElements();
                    return;
                } 
            }
        }

        String s = null;
        // Movement validation
        if (moveDir == 2) { // LEFT
            // While a path is active, the step is taken with no bounds, flag or actor checks.
            if (BattleSession.pathActive) { pixelX -= 2; s = "#3"; }
            else {
                if (halfTileX == 0) return;
                if (checkActors && session.isActorAt(tileX - 2, tileY)) return;
                // Left needs bit 4 on the left neighbour. If that fails, bit 16 on the current
                // cell allows a slide up when the cell above has bit 8, and bit 32 allows a slide
                // down when the cell below has bit 1.
                if ((session.cellData[k - 4] & 4) > 0) { pixelX -= 2; s = "#3"; }
                if ((s == null) && ((session.cellData[k] & 16) > 0) && (halfTileY > 0) && ((session.cellData[k - session.mapWidth * 4] & 8) > 0)) { pixelY -= 2; s = "#11"; }
                if ((s == null) && ((session.cellData[k] & 32) > 0) && (halfTileY < session.mapHeight - 1) && ((session.cellData[k + session.mapWidth * 4] & 1) > 0)) { pixelY += 2; s = "#12"; }
            }
        } else if (moveDir == 5) { // RIGHT
            if (BattleSession.pathActive) { pixelX += 2; s = "#4"; }
            else {
                if (halfTileX == session.mapWidth - 1) return;
                if (checkActors && session.isActorAt(tileX + 2, tileY)) return;
                // Right needs bit 2 on the right neighbour, with the same up/down slide fallbacks
                // as the left move.
                if ((session.cellData[k + 4] & 2) > 0) { pixelX += 2; s = "#4"; }
                if ((s == null) && ((session.cellData[k] & 16) > 0) && (halfTileY > 0) && ((session.cellData[k - session.mapWidth * 4] & 8) > 0)) { pixelY -= 2; s = "#14"; }
                if ((s == null) && ((session.cellData[k] & 32) > 0) && (halfTileY < session.mapHeight - 1) && ((session.cellData[k + session.mapWidth * 4] & 1) > 0)) { pixelY += 2; s = "#15"; }
            }
        } else if (moveDir == 1) { // UP
            if (BattleSession.pathActive) { pixelY -= 2; s = "#1"; }
            else {
                if (halfTileY == 0) return;
                if (checkActors && session.isActorAt(tileX, tileY - 2)) return;
                // Up needs bit 8 on the cell above; the fallbacks slide left (bit 16) or right
                // (bit 32) and update facingRight to match.
                if ((session.cellData[k - session.mapWidth * 4] & 8) > 0) { pixelY -= 2; s = "#1"; }
                if ((s == null) && ((session.cellData[k] & 16) > 0) && (halfTileX > 0) && ((session.cellData[k - 4] & 4) > 0)) { pixelX -= 2; s = "#5"; facingRight = false; }
                if ((s == null) && ((session.cellData[k] & 32) > 0) && (halfTileX < session.mapWidth - 1) && ((session.cellData[k + 4] & 2) > 0)) { pixelX += 2; s = "#6"; facingRight = true; }
            }
        } else if (moveDir == 6) { // DOWN
            if (BattleSession.pathActive) { pixelY += 2; s = "#2"; }
            else {
                if (halfTileY == session.mapHeight - 1) return;
                if (checkActors && session.isActorAt(tileX, tileY + 2)) return;
                // Down needs bit 1 on the cell below, with the same left/right slide fallbacks as
                // the up move.
                if ((session.cellData[k + session.mapWidth * 4] & 1) > 0 || BattleSession.pathActive) { pixelY += 2; s = "#2"; }
                if ((s == null) && ((session.cellData[k] & 16) > 0) && (halfTileX > 0) && ((session.cellData[k - 4] & 4) > 0)) { pixelX -= 2; s = "#8"; facingRight = false; }
                if ((s == null) && ((session.cellData[k] & 32) > 0) && (halfTileX < session.mapWidth - 1) && ((session.cellData[k + 4] & 2) > 0)) { pixelX += 2; s = "#9"; facingRight = true; }
            }
        }
        
        // Moves made without actor checks change the position only: no command is sent and no
        // encounter is rolled.
        if (!checkActors) return;
        
        if (s != null && !silent) Game.sendCommand(s);
        
        // Random encounter check
        if (session.monsterCount > 0 && Game.tick - BattleSession.killCycleBase > BattleSession.killCycle && 
            (Game.random.nextInt() % session.monsterCount == 0) && !silent) {
            // The cycle restarts even when a battle is already under way (battleState >= 0); the
            // kill is sent only when battleState < 0.
            BattleSession.killCycleBase = Game.tick;
            if (Game.battleState < 0) {
                Game.sendCommand("kill");
                Game.transitionPending = true;
                // abs(nextInt % 3) is 0 to 2, so the transition style is 2, 3 or 4.
                Game.canvas.transition.start(Math.abs(Game.random.nextInt() % 3) + 2, true);
            }
        }
    }

    /**
     * Builds a menu header from npcId and npcName and then adds one option per entry of
     * dialogScript.
     */
    public final String buildMenu() {
        if (dialogScript == null) return fallbackText();
        if (dialogScript.startsWith("<pmg")) return dialogScript;
        if (dialogScript.startsWith("x")) return "x";
        
        StringBuffer sb = new StringBuffer("<menu(g:a)>{.");
        sb.append(this.npcId);
        sb.append("|32}");
        sb.append(this.npcName);
        
        String[] s = UiUtil2.split(this.dialogScript, ";");
        for (int i = 0; i < s.length; i++) {
            if (s[i].length() <= 0) continue;
            int k;
            // An entry starting with 'a' to 'r' gives one option per character. With npcCode 7,
            // "ab" becomes "|[npc 7 a]" plus label a, then "|[npc 7 b]" plus label b.
            if ((k = s[i].charAt(0)) >= 97 && k < 115) {
                for (int i1 = 0; i1 < s[i].length(); i1++) {
                    char c = s[i].charAt(i1);
                    sb.append("|[npc ");
                    sb.append(this.npcCode);
                    sb.append(" ");
                    sb.append(c);
                    sb.append("]");
                    String s1;
                    if ((s1 = (String)Game.labels.get("" + c, Game.tick)) == null || 
                        s1.equals("")) s1 = Game.defaultLabels[c - 97];
                    sb.append(s1);
                }
            } else {
                // Other entries must contain "[" before "]". "[~buy]Shop" with npcCode 7 becomes
                // "|[~npc 7 buy]Shop", with the tilde moved in front of "npc".
                int j1 = s[i].indexOf("[", 0);
                int l = s[i].indexOf("]", 0);
                String s1;
                if ((s1 = s[i].substring(j1 + 1, l)).charAt(0) == '~') {
                    sb.append("|[~npc ");
                    s1 = s1.substring(1);
                } else sb.append("|[npc ");
                sb.append(this.npcCode);
                sb.append(" ");
                sb.append(s1);
                sb.append("]");
                sb.append(s[i].substring(l + 1));
            }
        }
        return sb.toString();
    }

    public final void parseDialog(String s) {
        int j;
        // Text after the first 0x1F goes to the two-line text blocks; without that separator any
        // previous blocks are dropped.
        if ((j = s.indexOf("\u001f")) != -1) {
            parseTextBlocks(s.substring(j + 1));
            s = s.substring(0, j);
        } else textBlocks = null;

        textBlock = new RichText();
        int i = 0;

        // Iterate over lines (delimited by 0x1D)
        UiUtil2.setSource(s, 0, "\u001d");
        String line;
        while ((line = UiUtil2.nextToken()) != null) {
            if (i == 0) {
                // Line 0: Name + optional name color
                int split_idx = line.indexOf("\u001e");
                // A separator at index 0 is not taken as a colour split, so the whole line becomes
                // the name.
                if (split_idx > 0) {
                    // Parse name color (hex)
                    this.npcName = line.substring(0, split_idx);
                    this.nameColor = Integer.parseInt(line.substring(split_idx + 1), 16);
                } else {
                    this.npcName = line;
                    this.nameColor = 0xFFFFFF;
                }

            } else if (i == 1) {
                // Line 1: Text + optional text color
                int split_idx = line.indexOf("\u001e");
                
                char text_color;
                
                if (split_idx > 0) {
                    int rgb = Integer.parseInt(line.substring(split_idx + 1), 16);
                    byte b = 0;
                    // Look up the palette index of the color; unknown colors use index 0
                    for (byte b1 = 0; b1 < RichText.colors.length; b1++) {
                        if (RichText.colors[b1] == rgb) {
                            b = b1;
                            break;
                        }
                    }
                    // The palette index becomes a digit character, so index 2 gives '2'.
                    text_color = (char)(b + 48);
                    this.textBlock.wrapText(line.substring(0, split_idx), 0, 1000, text_color, '0');
                } else {
                    this.textBlock.wrapText(line, 0, 1000, '0', '0');
                }
            }
            i++;
            // Only the name line and the first text line are read; further lines are ignored.
            if (i > 1) break;
        }
    }
    /**
     * Needs at least 11 characters with '<' at index 10. Otherwise the previous dialogLines are
     * kept, and the lines are split on 0x1F starting from index 10.
     */
    public static void loadDialogLines(String s) {
        if (s.charAt(10) != '<') return;
        UiUtil2.setSource(s, 10, "\u001f");
        Vector vector = new Vector();
        String s1;
        while ((s1 = UiUtil2.nextToken()) != null) vector.addElement(s1);
        dialogLines = new String[vector.size()];
        vector.copyInto(dialogLines);
    }

    private String fallbackText() {
        String s;
        if (Combatant.dialogLines == null) {
            s = "<pmg>我正在思考问题，你去找别人吧。";
        } else if (Combatant.dialogLines.length == 0) {
            s = "<pmg>我正在思考问题，你去找别人吧。";
        } else {
            // The choice rotates with Game.tick; each line must contain '>'.
            s = Combatant.dialogLines[Game.tick % Combatant.dialogLines.length];
        }
        
        int i = s.indexOf(">");
        StringBuffer sb = new StringBuffer();
        // For "<pmg>hi" this yields "<pmg(t:l)(w)>{.", then npcId, "|32}", the name, 0x1D and
        // "hi".
        sb.append(s.substring(0, i));
        sb.append("(t:l)(w)>{.");
        sb.append(this.npcId);
        sb.append("|32}");
        sb.append(this.npcName);
        sb.append("\u001d");
        sb.append(s.substring(i + 1));
        return sb.toString();
    }
    
    /**
     * Fills at most two blocks; each continues at the offset where the previous wrap stopped, with
     * a width of four font widths. Empty text leaves both entries null.
     */
    public final void parseTextBlocks(String s) {
        this.textBlocks = new RichText[2];
        int count = 0;
        for (int j = 0; j < s.length() && count < 2; ) {
            this.textBlocks[count] = new RichText();
            this.textBlocks[count].nonShadowString = true;
            j = this.textBlocks[count].wrapText(s, j, Game.fontWidth * 4, ';', 'u');
            count++;
        }
    }

    /**
     * Draws two clipped cells of a sprite strip at once, one on each side of x position i. For
     * animType t, the left clip shows strip cell 2t and the right clip shows cell 2t+1.
     */
    public final void drawArrows(Graphics graphics, int i, int j) {
        int l = 0, i1 = 20;
        String s = "bWord";
        switch (animType) {
            case 0:
                switch (animFrame) {
                    case 2: s = "sWord"; i1 = 15; l = 10; break;
                    case 1: break;
                    case 0: j--; break;
                }
                break;
            case 2:
                switch (animFrame) {
                    case 2: s = "sWord"; i1 = 15; break;
                    case 1: j -= 10; break;
                    case 0: j -= 2; break;
                }
                break;
            case 1:
                switch (animFrame) {
                    case 2: s = "sWord"; i1 = 15; break;
                    case 1: l = 2; break;
                    case 0: l = 6; break;
                }
                break;
        }
        // For animType 1 and animFrame 0 (l = 6, cell 20), the left clip starts at i-26 and the
        // strip is drawn at i-66, which shows strip columns 40 to 59.
        graphics.setClip(i - l - i1, j, i1, i1);
        graphics.drawImage(Game.loadImage(s), i - l - (animType * 2 + 1) * i1, j, 0);
        graphics.setClip(i + l, j, i1, i1);
        graphics.drawImage(Game.loadImage(s), i + l - (animType * 2 + 1) * i1, j, 0);
        // Each call moves to the next frame, so callers reset animFrame to restart the sequence.
        animFrame--;
    }

    static {
        // Creates all six cache and missing-list objects; the lookup and store methods fail until
        // this has run.
        MultiME.classLoaded("cr");
        primaryFrameCache = new LruTable();
        primarySpriteCache = new LruTable();
        secondaryFrameCache = new LruTable();
        secondarySpriteCache = new LruTable();
        frameMissing = new IntList();
        spriteMissing = new IntList();
    }

    /**
     * After this call every cache method fails until staticClinitSuperClone recreates the tables.
     */
    public static void staticSuperCleaningRoutine() {
        primaryFrameCache = null;
        primarySpriteCache = null;
        secondaryFrameCache = null;
        secondarySpriteCache = null;
        frameMissing = null;
        spriteMissing = null;
        dialogLines = null;
    }

    /**
     * Recreates the caches but not dialogLines, so fallbackText uses its built-in line until
     * loadDialogLines runs again.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cr");
        
        primaryFrameCache = new LruTable();
        primarySpriteCache = new LruTable();
        secondaryFrameCache = new LruTable();
        secondarySpriteCache = new LruTable();
        frameMissing = new IntList();
        spriteMissing = new IntList();
    }
}
