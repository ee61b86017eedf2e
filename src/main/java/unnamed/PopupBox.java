/*
 * Implements a popup panel that draws a framed, optionally titled column of wrapped text lines and
 * turns key presses and pointer taps into commands for Game.sendCommand or menu markup queued on
 * Game.messages. Text enters through appendText, which fills lines and totalHeight. paint then
 * lays those lines out between top and bottom, recording firstVisible, lastVisible, visibleCount,
 * listTop and the arrow positions that handleKey, moveSelection and handlePointer read on the next
 * input. For list types 3 and 31 the box keeps a selectedIndex counted after the header lines, and
 * confirming it goes through selectItem, which may send a command, open an options subMenu or
 * build a nested menu. Closing removes the box from Game.screenManager.layers, and backToMenu
 * rewinds Game.menuStack by group level.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class PopupBox implements Renderable {

    /**
     * When set, paint draws photoImage at the right edge above the box after everything else,
     * loading it on first use.
     */
    public boolean showPhoto;
    /**
     * Shared by every box and loaded lazily by paint; staticSuperCleaningRoutine clears it so the
     * next paint loads it again.
     */
    public static Image photoImage;
    /**
     * RichText rows in display order; the first headerCount are fixed headers, the rest are the
     * scrollable or selectable entries.
     */
    public Vector lines;
    /**
     * Pixel bounds of the text area; paint pushes top down by titleHeight once when a title is
     * present, so titleHeight must be set before the first paint.
     */
    public int top;
    public int bottom;
    /**
     * Height painted in the last frame, reset at the start of paint; page-down in plain views
     * divides it by Game.fontHeight to estimate lines per screen.
     */
    public int drawnHeight;
    /**
     * Sum of line heights added by appendText; when it exceeds bottom - top the view scrolls and
     * arrows can appear.
     */
    public int totalHeight;
    /**
     * Absolute indexes into lines of the first scrollable line to draw and of the last line paint
     * managed to fit.
     */
    public int firstVisible;
    public int lastVisible;
    /**
     * Selected entry counted after the headers, so its line is lines.elementAt(selectedIndex +
     * headerCount).
     */
    public int selectedIndex;
    public int width;
    public int headerCount;
    /**
     * Elements 1 and 3 are the left and right labels drawn by paint; elements 0 and 2 are the
     * commands the left and right soft keys run.
     */
    public String[] softKeys;
    /**
     * When non-null, the left soft key and entries marked for a submenu open a menu built from
     * these strings instead of sending a command.
     */
    public String[] options;
    /**
     * Chooses behavior: 3 and 31 are selectable lists with a highlighted row, 2 closes on an
     * unhandled key, 6 never shows scroll arrows and 5 ignores soft key taps.
     */
    public int type;
    /**
     * Prepended to commands this box sends, so entries can share one command stem with their
     * labels.
     */
    public String commandPrefix = "";
    public String footerText;
    /**
     * Menu nesting level as a letter, compared with the (g:x) tags on Game.menuStack; nested menus
     * built here get the next letter.
     */
    public char groupLevel;
    public int left;
    /**
     * Marks a server-line picker, whose entries pick a line or send raw commands instead of
     * prefixed labels.
     */
    public boolean lineSelect;
    /**
     * On confirm it resets LoginScreen.screenState and sets Game.busyTimer; on the right soft key
     * the box closes without rewinding the menu stack.
     */
    public boolean resetOnConfirm;
    /**
     * -1 draws no frame, -3 tiles the tou5 background behind the text, 100 fills a plain
     * rectangle, and other values draw the canvas frame.
     */
    public int frameStyle;
    public byte softKeyState;
    /**
     * Option menu shown over this box; while set, keys and taps drive it instead of this box.
     */
    public PopupBox subMenu;
    /**
     * Lines moved by a page step in lists; moveSelection raises it to the largest visible count
     * seen and never lowers it.
     */
    public int pageSize;
    public RichText title;
    public char titleAlign;
    public int titleHeight;
    /**
     * Guards the one-time shift of top by titleHeight in paint; without it the box would creep
     * down every frame.
     */
    public boolean titleOffsetApplied;
    /**
     * Set before appendText so new lines start hidden (state 2) and paint uncovers them one at a
     * time; any key ends it.
     */
    public boolean revealing = false;
    /**
     * Slide-in mode in which paint adds one line per frame up to lines.size(), then clears the
     * flag.
     */
    public boolean scrollingIn = false;
    /**
     * Starts at 2 so the first frame already adds a line; afterwards it is reset to 0 and
     * incremented before the check, so each frame adds one.
     */
    public int animTick = 2;
    public int animLines;
    public static FrameSet footerIcon;
    public String background;
    /**
     * Sent when paging past the first or last line, or when a title arrow is tapped; sending
     * either closes the box.
     */
    public String prevCommand;
    public String nextCommand;
    /**
     * Comma-separated per-line state strings; selectItem copies the one at the selected line's
     * index into lineStates.
     */
    public static String lineConfig;
    /**
     * Draws bobbing arrows beside the title and makes taps in the 30 by 35 areas above the box
     * corners send prevCommand or nextCommand.
     */
    public boolean showArrows;
    /**
     * With value 11 the 0 key picks the tenth entry; otherwise 0 gives index -1, which selectItem
     * ignores.
     */
    public int numberMode;
    /**
     * Scrollable lines drawn in the last non-animated frame, used by handlePointer to bound its
     * row hit tests.
     */
    public int visibleCount;
    /**
     * Y positions of drawn scroll arrows, or -1000 when not drawn; handlePointer only tests an
     * arrow with a non-negative position.
     */
    public int upArrowY;
    public int downArrowY;
    /**
     * Y where the first scrollable row starts, or -1000 before paint lays out the list, which
     * disables row hit tests.
     */
    public int listTop;
    /**
     * Parallel tables indexed by a line state digit 0 to 4, giving the name and mark character
     * shown in the line menu.
     */
    public static String[] lineStatusNames;
    public static char[] lineStatusMarks;
    /**
     * One digit per server line; sortLineStates rewrites it in ascending order.
     */
    public static String lineStates;

    static {
        // Reports the class load to MultiME and fills the line status tables;
        // staticClinitSuperClone repeats the same steps.
        MultiME.classLoaded("cu");
        lineStatusNames = new String[]{"列表服务器", "繁忙", "爆满", "良好", "维护中"};
        lineStatusMarks = new char[]{'a', ':', '1', '8', '<'};
    }

    /**
     * Starts with centered title alignment, a width 20 pixels narrower than the screen and an
     * empty line list; top, bottom and left stay 0 until the caller sets them.
     */
    public PopupBox(int entryType) {
        this.type = entryType;
        this.title = null;
        this.titleAlign = 'm';
        this.titleOffsetApplied = false;
        this.width = Game.screenWidth - 20;
        this.background = null;
        this.lines = new Vector();
    }

    /**
     * Draws in layers: background, title and frame, lines, footer, scroll arrows, soft keys, then
     * subMenu and photo on top. It also records the layout values the input handlers read back.
     */
    public final void paint(Graphics paramGraphics) {
        if (this.background != null) Game.drawBackground(paramGraphics, this.background, 0, 0, Game.screenWidth, Game.screenHeight);
        if (this.title != null) {
            // The title is forced to state 0 so the line reveal never hides it.
            this.title.state = 0;
            if (!this.titleOffsetApplied) {
                this.top += this.titleHeight;
                this.titleOffsetApplied = true;
            }
            paramGraphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            // i is the title clip width and j its x; 'c' centers, 'l' and 'r' hug a side with a 3
            // pixel margin, other values keep full width at left. Example: left 10, width 220,
            // lineWidth 100 with 'c' gives x = 10 + 60 = 70.
            int i = width;
            int j = left;
            switch (titleAlign) {
                default:
                    break;
                case 'c':
                    i = width;
                    j = left + (width - title.lineWidth) / 2;
                    break;
                case 'l':
                    i = title.lineWidth;
                    j = left + 3;
                    break;
                case 'r':
                    i = title.lineWidth;
                    j = (left + width) - title.lineWidth - 3;
                    break;
            }
            // The frame extends up by titleHeight to enclose the title and 15 pixels out on each
            // side; styles -1 and -3 skip it.
            if (this.frameStyle != -1 && this.frameStyle != -3)
                Game.canvas.drawFrame(paramGraphics, left - 15, top - titleHeight - 2, width + 30, bottom - top + titleHeight + 4);
            if (this.showArrows) {
                // arrow
                Game.canvas.drawArrow(paramGraphics, 30 + Game.tick % 4, top - titleHeight, 0);
                // Arrow offsets cycle through 0 to 3 with Game.tick so the pair bobs, the right
                // one mirrored across the screen.
                Game.canvas.drawArrow(paramGraphics, (Game.screenWidth - (30 + Game.tick % 4)) - 15, top - titleHeight, 1);
            }
            // A title wider than the box is clipped to the box and painted with the scroll flag
            // set; a shorter one uses the alignment chosen above.
            if (title.lineWidth > width) {
                title.clipWidth = width;
                title.paint(paramGraphics, 0xffffff, left, top - titleHeight, true);
            } else {
                title.clipWidth = i;
                title.paint(paramGraphics, 0xffffff, j, top - titleHeight, false);
            }
        }
        // Titled boxes drew their frame above, so the generic frame below is only for untitled
        // boxes.
        if (this.frameStyle == 100) {
            paramGraphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            paramGraphics.setColor(5786911);
            paramGraphics.fillRect(left - 5, top - 2, width + 10, bottom - top + 2);
            paramGraphics.setColor(16710297);
            paramGraphics.drawRect(left - 5, top - 2, width + 10, bottom - top + 2);
        } else if (this.frameStyle == -3) {
            Game.drawBackground(paramGraphics, "tou5", left, top - 2, width, bottom - top + 2);
        } else if (this.frameStyle != -1 && this.title == null) {
            Game.canvas.drawFrame(paramGraphics, left - 15, top - 2, width + 30, bottom - top + 4);
        }
        this.drawnHeight = 0;
        if (this.scrollingIn) {
            // lines slide in one at a time
            animTick++;
            if (animTick >= 0) {
                if (this.animLines < lines.size()) {
                    if (drawnHeight <= bottom - top) this.animLines += 1;
                } else this.scrollingIn = false;
                animTick = 0;
            }
            // Lines up to animLines are drawn in state 1, and drawing stops at the first line that
            // would pass bottom.
            for (int m = 0; m < animLines; m++) {
                RichText localRichText2 = (RichText) this.lines.elementAt(m);
                localRichText2.state = 1;
                localRichText2.xPos = 1000;
                localRichText2.clipWidth = width;
                if (drawnHeight + localRichText2.lineHeight > bottom - top) break;
                localRichText2.paint(paramGraphics, 0, left, top + drawnHeight, (m == this.selectedIndex + this.headerCount) && (this.type == 3) && (localRichText2.lineWidth > width));
                this.drawnHeight += localRichText2.lineHeight;
            }
            this.lastVisible = (this.lines.size() - 1);
        } else {
            // Marks the list position as unset until the headers are measured.
            this.listTop = -1000;
            int m;
            // Headers are always drawn first, whatever the scroll position, and scroll when wider
            // than their clip.
            for (m = 0; m < this.headerCount; m++) {
                RichText localRichText1 = (RichText) this.lines.elementAt(m);
                paramGraphics.setClip(left, top, width, bottom - top);
                localRichText1.paint(paramGraphics, 0xffffff, left, top + this.drawnHeight, localRichText1.lineWidth > localRichText1.clipWidth);
                this.drawnHeight += localRichText1.lineHeight;
            }
            this.listTop = (top + this.drawnHeight);
            // Scrollable lines start at firstVisible but never before the end of the headers.
            if (m < this.firstVisible) m = this.firstVisible;
            int revealFound = 0;
            this.visibleCount = 0;
            int reachedEnd = 0;
            // With revealing off each line is forced to state 0; with it on, a line in state 1 is
            // still animating, else the first hidden state-2 line switches to 1, so lines uncover
            // one after another.
            while (this.drawnHeight <= bottom - top) {
                if (m == this.lines.size()) {
                    reachedEnd = 1;
                    break;
                }
                this.visibleCount += 1;
                RichText localRichText2 = (RichText) this.lines.elementAt(m);
                if (!this.revealing) localRichText2.state = 0;
                if (localRichText2.state == 1) revealFound = 1;
                if ((localRichText2.state == 2) && (revealFound == 0)) {
                    localRichText2.state = 1;
                    revealFound = 1;
                }
                // A line that would cross bottom is counted but not drawn and ends the loop.
                if (top + this.drawnHeight + localRichText2.lineHeight > bottom) break;
                paramGraphics.setClip(left, top, width, bottom - top);
                // The selected row of a list gets a filled highlight, and only type 3 lets a
                // too-wide selected row scroll.
                if ((m == this.selectedIndex + this.headerCount) && ((this.type == 3) || (this.type == 31))) {
                    paramGraphics.setColor(11112142);
                    paramGraphics.fillRect(left, top + this.drawnHeight, width, localRichText2.lineHeight);
                }
                localRichText2.clipWidth = width;
                localRichText2.paint(paramGraphics, 0, left, top + this.drawnHeight, (m == this.selectedIndex + this.headerCount) && (this.type == 3) && (localRichText2.lineWidth > localRichText2.clipWidth));
                this.drawnHeight += localRichText2.lineHeight;
                this.lastVisible = m;
                m++;
            }
            // The counted but cut-off line is taken back out unless the loop ran off the list end.
            // Example: 10 lines from firstVisible 0 with room for 6 counts 7 and keeps 6.
            if (reachedEnd == 0) this.visibleCount -= 1;
            // When no line was animating or hidden in view, the reveal is finished and the flag is
            // cleared.
            if (revealFound == 0) this.revealing = false;
        }
        // The footer sits in its own frame 7 pixels below bottom with text centered on screen; the
        // icon is fetched on the first paint and drawn from the next one.
        if (this.footerText != null) {
            Game.canvas.drawFrame(paramGraphics, this.left - 15, this.bottom + 7, this.width + 30, Game.fontHeight + 6);
            paramGraphics.setColor(14180222);
            paramGraphics.fillRect(this.left, this.bottom + 10, this.width, Game.fontHeight);
            paramGraphics.setColor(16777215);
            paramGraphics.drawString(this.footerText, Game.screenWidth / 2, this.bottom + 10, 17);
            if (footerIcon == null) {
                footerIcon = Combatant.getFrame(203);
            } else {
                footerIcon.paint(paramGraphics, null, Game.screenWidth - 33, this.bottom + 22, 1, Game.tick);
            }
        }

        // Reset each frame so an arrow position from an earlier frame cannot be tapped.
        this.upArrowY = -1000;
        this.downArrowY = -1000;
        // Arrows show only when content overflows, outside type 6 and the slide-in; up needs a
        // line scrolled past the headers, down a line beyond lastVisible.
        if ((this.totalHeight > this.bottom - this.top) && (this.type != 6)) {
            int i = Game.tick % 4;
            if (!this.scrollingIn) {
                if (this.firstVisible > this.headerCount) {
                    this.upArrowY = (this.top + 0 - i + 3);
                    Game.canvas.drawArrow(paramGraphics, this.width, this.upArrowY, 2);
                }
                if (this.lastVisible < this.lines.size() - 1) {
                    this.downArrowY = (this.bottom - 12 + i);
                    Game.canvas.drawArrow(paramGraphics, this.width, this.downArrowY, 3);
                }
            }
        }
        if (this.softKeys != null) {
            // The third argument is true only when softKeyState is 2.
            Game.canvas.drawSoftKeys(paramGraphics, this.softKeys[1], this.softKeys[3], this.softKeyState == 2);
        }
        // The subMenu is painted after this box so it covers it.
        if (this.subMenu != null) this.subMenu.paint(paramGraphics);
        if (this.showPhoto) {
            if (photoImage == null) {
                photoImage = Game.loadImage("halfPhoto");
            }
            paramGraphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            paramGraphics.drawImage(photoImage, Game.screenWidth - 10, this.top - 4, 40);
        }
    }

    /**
     * Always returns -1000. Raw codes -6 and -7 are the left and right soft keys and 48 to 57 the
     * digits; other keys go through Game.mapKey, whose 1 and 6 step, 2 and 5 page, and 8 confirms
     * like the left soft key.
     */
    public final int handleKey(int paramInt) {
        int i = Game.mapKey(paramInt);
        // any key first stops a running animation
        if (this.revealing) {
            this.revealing = false;
            return -1000;
        }
        if (this.scrollingIn) {
            this.scrollingIn = false;
            return -1000;
        }
        // An open subMenu takes all keys: right soft closes it, moves go to moveSelection on it,
        // and confirm sends the prefix, the selected label for type 3 and the expanded subMenu
        // label as one command, then closes both.
        if (this.subMenu != null) {
            if (paramInt == -7) {
                this.subMenu = null;
            } else if ((paramInt != -6) && (i != 8)) {
                moveSelection(this.subMenu, i);
            } else {
                String str2 = this.commandPrefix;
                if (this.type == 3) {
                    RichText selected = (RichText) this.lines.elementAt(this.selectedIndex + this.headerCount);
                    str2 = new StringBuffer().append(str2).append(selected.label).toString();
                }
                RichText localRichText1 = (RichText) this.subMenu.lines.elementAt(this.subMenu.selectedIndex + this.subMenu.headerCount);
                // The expanded label is stored back on the line, so its mps placeholder stays
                // replaced.
                localRichText1.label = expandMemberList(localRichText1.label);
                Game.sendCommand(new StringBuffer().append(str2).append(localRichText1.label).toString());
                this.subMenu = null;
                Game.screenManager.popupOpen = false;
                Game.screenManager.layers.removeElement(this);
            }
        } else if ((this.type != 3) && (this.type != 31)) {
            // Non-list boxes are scrolling text views; 1 and 6 move one line only when the content
            // overflows the box.
            if (i == 1) {
                if ((this.totalHeight > this.bottom - this.top) && (this.firstVisible > 0)) {
                    this.firstVisible -= 1;
                }
            } else if (i == 6) {
                if ((this.totalHeight > this.bottom - this.top) && (this.lastVisible < this.lines.size() - 1)) {
                    this.firstVisible += 1;
                }
            } else if (i == 2) {
                if (this.firstVisible > 0) {
                    // page up: walk back until a screen's height is filled
                    this.lastVisible = (this.firstVisible - 1);
                    int m = 0;
                    do {
                        if (this.lastVisible < 0) return -1000;
                        RichText localRichText1 = (RichText) this.lines.elementAt(this.lastVisible);
                        m += localRichText1.lineHeight;
                        if (m > this.bottom - this.top) {
                            this.firstVisible = (this.lastVisible + 1);
                            return -1000;
                        }
                        this.lastVisible -= 1;
                    } while (this.lastVisible >= 0);
                    // Running out of lines before a screen is filled lands on the first line.
                    this.firstVisible = 0;
                    return -1000;
                }
                // On the first page, the key sends prevCommand once and closes the box; with none
                // set it does nothing.
                if (this.prevCommand != null) {
                    Game.sendCommand(this.prevCommand);
                    this.prevCommand = null;
                    Game.screenManager.layers.removeElement(this);
                    Game.screenManager.popupOpen = false;
                }
            } else if (i == 5) {
                // Page down starts after lastVisible, clamped with drawnHeight / Game.fontHeight
                // as lines per screen. Example: 20 lines and 5 per screen give a limit of 15, so
                // firstVisible 18 becomes 16.
                if (this.lastVisible < this.lines.size() - 1) {
                    this.firstVisible = (this.lastVisible + 1);
                    if (this.firstVisible > this.lines.size() - this.drawnHeight / Game.fontHeight)
                        this.firstVisible = (this.lines.size() - this.drawnHeight / Game.fontHeight + 1);
                } else if (this.nextCommand != null) {
                    Game.sendCommand(this.nextCommand);
                    this.prevCommand = null;
                    Game.screenManager.layers.removeElement(this);
                    Game.screenManager.popupOpen = false;
                }
            } else if ((this.softKeys == null) && (this.type == 2)) {
                // With no soft keys, type 2 closes on any other key, first rewinding the menu
                // stack when it has a group level.
                if (this.groupLevel > 0) backToMenu(this, this.groupLevel);
                Game.screenManager.layers.removeElement(this);
                Game.screenManager.popupOpen = false;
            } else if (this.softKeys != null) {
                // Left soft opens the options menu when options exist, else runs command 0; right
                // soft runs command 2. Each key needs its label set.
                if ((this.softKeys[1] != null) && (paramInt == -6)) {
                    if (this.options != null)
                        this.subMenu = Game.screenManager.openMenu(buildOptionsMenu(), false);
                    else runCommand(new StringBuffer().append(this.commandPrefix).append(this.softKeys[0]).toString());
                } else if ((this.softKeys[3] != null) && (paramInt == -7)) {
                    runCommand(new StringBuffer().append(this.commandPrefix).append(this.softKeys[2]).toString());
                }
            }
        } else if (paramInt == -7) {
            // Right soft in a list closes it; unless it resets on confirm or is a line picker at
            // level 'a' or below, it first rewinds the menu stack to this level.
            if (!this.resetOnConfirm && (!this.lineSelect || this.lineSelect && this.groupLevel > 'a')) {
                backToMenu(this, this.groupLevel);
                Game.screenManager.layers.removeElement(this);
            } else {
                Game.screenManager.layers.removeElement(this);
            }
        } else if ((paramInt >= 48) && (paramInt <= 57)) {
            int m;
            // Digits pick entries directly: '1' (49) is index 0 and '9' index 8; '0' is index 9 in
            // numberMode 11 and -1 otherwise.
            if ((this.numberMode == 11) && (paramInt == 48)) m = 9;
            else m = paramInt - 49;
            selectItem(m);
        } else if ((paramInt != -6) && (i != 8)) {
            moveSelection(this, i);
        } else {
            // Confirm selects the highlighted entry; a resetOnConfirm box first resets the login
            // screen state and sets Game.busyTimer to 60.
            if (this.resetOnConfirm) {
                LoginScreen.screenState = 0;
                Game.busyTimer = 60;
            }
            selectItem(this.selectedIndex);
        }
        return -1000;
    }

    /**
     * Takes a new tap, or null to poll a press held in Game.pendingPointer. Returns null when
     * consumed and hands the array back only when there was neither a tap nor a pending press.
     * Taps are tested in order: title arrows, soft keys, scroll arrows, then rows.
     */
    public final int[] handlePointer(int[] paramArrayOfInt) {
        if (paramArrayOfInt != null) {
            if ((this.showArrows) && (Game.hitTest(paramArrayOfInt, this.left, this.top - 35, 30, 35))) {
                if (this.prevCommand != null) {
                    Game.sendCommand(this.prevCommand);
                    this.prevCommand = null;
                    Game.screenManager.layers.removeElement(this);
                    Game.screenManager.popupOpen = false;
                }
                return null;
            }

            if ((this.showArrows) && (Game.hitTest(paramArrayOfInt, (this.left + this.width) - 30, this.top - 35, 30, 35))) {
                if (this.nextCommand != null) {
                    Game.sendCommand(this.nextCommand);
                    this.prevCommand = null;
                    Game.screenManager.layers.removeElement(this);
                    Game.screenManager.popupOpen = false;
                }
                return null;
            }

            // soft keys
            if ((Game.hitLeftSoftKey(paramArrayOfInt)) && (this.type != 5)) {
                // pendingPointer is cleared so the same press is not later taken as a long press
                // on a row.
                Game.pendingPointer = null;
                handleKey(-6);
                return null;
            }
            if ((Game.hitRightSoftKey(paramArrayOfInt)) && (this.type != 5)) {
                Game.pendingPointer = null;
                handleKey(-7);
                return null;
            }

            // scroll arrows
            if ((this.upArrowY >= 0) && (Game.hitTest(paramArrayOfInt, this.width, this.upArrowY - 10, 40, 28))) {
                // Feeds handleKey the key code the canvas returns for 2 or 5, so tapping an arrow
                // pages like the matching key.
                handleKey(Game.canvas.getKeyCode(2));
                Game.pendingPointer = null;
                return null;
            }
            if ((this.downArrowY >= 0) && (Game.hitTest(paramArrayOfInt, this.width, this.downArrowY - 10, 40, 38))) {
                handleKey(Game.canvas.getKeyCode(5));
                Game.pendingPointer = null;
                return null;
            }
            // option check / select item
            if ((this.type == 2) && (this.subMenu == null)) {
                // Passes key code 53, the '5' key, to handleKey so the tap acts like that key
                // press.
                handleKey(53);
                return null;
            }
            // SubMenu rows are hit-tested from its own listTop: the first tap on a row selects it,
            // a second tap on it confirms through the left soft key.
            if ((this.type != 3) && (this.type != 31) || (this.listTop < 0) || (this.subMenu != null)) {
                if (this.subMenu != null) {
                    int i = 0;
                    for (int m = 0; m < this.subMenu.lines.size(); m++) {
                        RichText localRichText2 = (RichText) this.subMenu.lines.elementAt(m);
                        if (Game.hitTest(paramArrayOfInt, 0, this.subMenu.listTop + i, this.subMenu.width, localRichText2.lineHeight)) {
                            if (this.subMenu.selectedIndex != m) this.subMenu.selectedIndex = m;
                            else handleKey(-6);
                            return null;
                        }
                        i += localRichText2.lineHeight;
                    }
                }
            } else {
                int i = 0;
                int j;
                // j converts a line index back to a selectedIndex: with no scroll offset it is
                // headerCount, otherwise the header count less the lines scrolled past.
                if (this.headerCount == this.firstVisible) j = this.headerCount;
                else j = this.headerCount - (this.firstVisible - this.headerCount);
                for (int m = this.headerCount; m < this.headerCount + this.visibleCount; m++) {
                    RichText localRichText1 = (RichText) this.lines.elementAt(m);
                    if (Game.hitTest(paramArrayOfInt, 0, this.listTop + i, Game.screenWidth, localRichText1.lineHeight)) {
                        if (this.selectedIndex != m - j) {
                            this.selectedIndex = (m - j);
                            return null;
                        }
                        handleKey(-6);
                        return null;
                    }
                    i += localRichText1.lineHeight;
                }
            }
            // Both outcomes return null, so a tap that hits nothing is still consumed.
            if (Game.isObscured(this)) return null;
            return null;
        }
        // For a held press, once Game.pressDuration exceeds 7 over a row, that row is confirmed
        // through the left soft key and the press is cleared.
        if (Game.pendingPointer != null) {
            if ((this.type != 3) && (this.type != 31) || (this.listTop < 0) || (this.subMenu != null)) {
                if (this.subMenu != null) {
                    int i = 0;
                    for (int j = 0; j < this.subMenu.lines.size(); j++) {
                        RichText localRichText = (RichText) this.subMenu.lines.elementAt(j);
                        if ((Game.hitTest(Game.pendingPointer, 0, this.subMenu.listTop + i, this.subMenu.width, localRichText.lineHeight)) && (Game.pressDuration > 7)) {
                            handleKey(-6);
                            Game.pendingPointer = null;
                            return null;
                        }
                        i += localRichText.lineHeight;
                    }
                }
            } else {
                int j = 0;
                for (int i = this.headerCount; i < this.lines.size(); i++) {
                    RichText localRichText = (RichText) this.lines.elementAt(i);
                    if ((Game.hitTest(Game.pendingPointer, 0, this.listTop + j, Game.screenWidth, localRichText.lineHeight)) && (Game.pressDuration > 7)) {
                        handleKey(-6);
                        Game.pendingPointer = null;
                        return null;
                    }
                    j += localRichText.lineHeight;
                }
            }
            return null;
        }
        return paramArrayOfInt;
    }

    /**
     * Moves the selection of the given box, this one or its subMenu, while prevCommand,
     * nextCommand and removal always use this box. 1 and 6 step and wrap; 2 and 5 move a page.
     */
    private void moveSelection(PopupBox paramPopupBox, int paramInt) {
        int i = paramPopupBox.lastVisible - paramPopupBox.firstVisible + 1;
        if (paramPopupBox.pageSize < i) paramPopupBox.pageSize = i;
        if (paramInt == 1) {
            // Example with 8 entries: up from 0 wraps to 7, and down from 7 wraps to 0.
            if (paramPopupBox.selectedIndex > 0) paramPopupBox.selectedIndex -= 1;
            else paramPopupBox.selectedIndex = (paramPopupBox.lines.size() - paramPopupBox.headerCount - 1);
        } else if (paramInt == 6) {
            if (paramPopupBox.selectedIndex < paramPopupBox.lines.size() - paramPopupBox.headerCount - 1)
                paramPopupBox.selectedIndex += 1;
            else paramPopupBox.selectedIndex = 0;
        } else if (paramInt == 2) {
            // Page up shifts the window and selection back together, keeping the window past the
            // headers and the selection at 0 or more; on the first page it sends prevCommand
            // instead.
            if (paramPopupBox.firstVisible > paramPopupBox.headerCount) {
                paramPopupBox.firstVisible -= paramPopupBox.pageSize;
                paramPopupBox.lastVisible -= paramPopupBox.pageSize;
                paramPopupBox.selectedIndex -= paramPopupBox.pageSize;
                if (paramPopupBox.firstVisible < paramPopupBox.headerCount) paramPopupBox.firstVisible = paramPopupBox.headerCount;
                if (paramPopupBox.selectedIndex < 0) paramPopupBox.selectedIndex = 0;
            } else if (this.prevCommand != null) {
                Game.sendCommand(this.prevCommand);
                this.prevCommand = null;
                Game.screenManager.layers.removeElement(this);
            }
        } else if (paramInt == 5) {
            // Page down shifts forward, then j pulls firstVisible back to the last line and k
            // pulls the selection back to the last entry when they ran past the end.
            if (paramPopupBox.lastVisible < paramPopupBox.lines.size() - 1) {
                paramPopupBox.firstVisible += paramPopupBox.pageSize;
                paramPopupBox.lastVisible += paramPopupBox.pageSize;
                paramPopupBox.selectedIndex += paramPopupBox.pageSize;
                int j = paramPopupBox.lines.size() - 1 - paramPopupBox.firstVisible;
                if (j < 0) paramPopupBox.firstVisible += j;
                int k = paramPopupBox.lines.size() - 1 - paramPopupBox.headerCount - paramPopupBox.selectedIndex;
                if (k < 0) paramPopupBox.selectedIndex += k;
            } else if (this.nextCommand != null) {
                Game.sendCommand(this.nextCommand);
                this.prevCommand = null;
                Game.screenManager.layers.removeElement(this);
            }
        }
        // keep the selected line inside the visible range
        while (paramPopupBox.firstVisible > paramPopupBox.selectedIndex + paramPopupBox.headerCount) paramPopupBox.firstVisible -= 1;
        // firstVisible advances by as many lines as the selection lies beyond lastVisible, so the
        // next paint reaches it.
        for (int j = 0; paramPopupBox.lastVisible + j < paramPopupBox.selectedIndex + paramPopupBox.headerCount; j++)
            paramPopupBox.firstVisible += 1;
    }

    /**
     * Acts on the entry at paramInt, counted after the headers, and ignores indexes outside the
     * list.
     */
    private void selectItem(int paramInt) {
        int i;
        if ((paramInt >= 0) && (paramInt + this.headerCount < lines.size())) {
            this.selectedIndex = paramInt;
            RichText localRichText = (RichText) this.lines.elementAt(this.selectedIndex + this.headerCount);
            localRichText.label = expandMemberList(localRichText.label);
            // '\030' in the text marks an entry with a submenu
            int j = localRichText.markup.indexOf('\030');
            if (j > 0) {
                // Without options, the markup after the marker describes a nested menu or select
                // prompt built by openSubMenu, and this box closes.
                if (this.options == null) {
                    openSubMenu(localRichText, j);
                    Game.screenManager.layers.removeElement(this);
                    return;
                }
                StringBuffer localStringBuffer = new StringBuffer("<menu(s)(nonum)>");
                // 'z' right after the marker offers every option; otherwise the following
                // characters choose options.
                if (localRichText.markup.charAt(j + 1) == 'z') {
                    for (i = 0; i < this.options.length; i++) {
                        localStringBuffer.append('|');
                        localStringBuffer.append(this.options[i]);
                    }
                } else {
                    // each following char is an option index in base 36
                    for (i = j + 1; i < localRichText.markup.length(); i++) {
                        char c1 = localRichText.markup.charAt(i);
                        // Example: '2' gives 2 and 'b' gives 11; values of 36 or more are skipped.
                        if (c1 >= 'a') c1 = (char) (c1 - 'a' + '\n');
                        else c1 = (char) (c1 - '0');
                        if ((c1 < 0) || (c1 >= '$')) continue;
                        localStringBuffer.append('|');
                        localStringBuffer.append(this.options[c1]);
                    }
                }
                this.subMenu = Game.screenManager.openMenu(localStringBuffer.toString(), false);
                return;
            }
            // A line-picker label starting with '1' stores the rest in Game.cityCode and then
            // proceeds directly or shows the line menu; one starting with 0x1C or 0x1B is sent as
            // is. Other labels do nothing and keep the box open.
            if (this.lineSelect) {
                if (localRichText.label.charAt(0) == '1') {
                    Game.cityCode = localRichText.label.substring(1);
                    // lineConfig is indexed by the absolute line index, headers included.
                    lineStates = UiUtil2.split(lineConfig, ",")[this.selectedIndex + this.headerCount];
                    if (lineStates.length() == 1 && lineStates.charAt(0) == '0') {
                        Game.lastCommandPrefix = this.commandPrefix;
                        Game.state = 133;
                        Game.proceed();
                        Game.screenManager.layers.removeElement(this);
                        return;
                    }
                    // serverName is the markup after its first '.', trimmed.
                    LoginScreen.serverName = localRichText.markup.substring(localRichText.markup.indexOf(".") + 1).trim();
                    showLineMenu(null);
                    Game.screenManager.layers.removeElement(this);
                    return;
                }
                if ((localRichText.label.charAt(0) == '\u001c') || (localRichText.label.charAt(0) == '\u001b')) {
                    Game.sendCommand(localRichText.label);//select
                    Game.screenManager.layers.removeElement(this);
                    return;
                }
            } else {
                // Other boxes send prefix plus label, skipping an empty result, and always close.
                String str = new StringBuffer().append(this.commandPrefix).append(localRichText.label).toString();
                if (str.length() > 0) Game.sendCommand(str);//select
                Game.screenManager.layers.removeElement(this);
            }
        }
    }

    /**
     * Builds menu markup with one '|'-separated item per option, in option order.
     */
    private String buildOptionsMenu() {
        StringBuffer localStringBuffer = new StringBuffer("<menu(s)(nonum)>");
        for (int i = 0; i < this.options.length; i++) {
            localStringBuffer.append('|');
            localStringBuffer.append(this.options[i]);
        }
        return localStringBuffer.toString();
    }

    /**
     * A lone 0x1B command rewinds the menu stack instead of being sent; others are expanded and
     * sent if not empty. Types 2 and 4 also clear popupOpen, and the box is always removed.
     */
    private void runCommand(String paramString) {
        if (paramString.equals("\u001b")) {
            backToMenu(this, this.groupLevel);
        } else {
            paramString = expandMemberList(paramString);
            if (paramString.length() > 0) Game.sendCommand(paramString);
        }
        if ((this.type == 2) || (this.type == 4)) Game.screenManager.popupOpen = false;
        Game.screenManager.layers.removeElement(this);
    }

    // replaces everything from "mps" on with the comma-separated member names
    private static String expandMemberList(String paramString) {
        int i;
        // Example: "add mps" with cache keys a and b becomes "add " then each key with a trailing
        // comma, in enumeration order; text after mps is dropped.
        if ((i = paramString.indexOf("mps")) > -1) {
            StringBuffer localStringBuffer = new StringBuffer(paramString.substring(0, i));
            Enumeration localEnumeration = Game.mapCache.keys();
            while (localEnumeration.hasMoreElements()) {
                localStringBuffer.append((String) localEnumeration.nextElement());
                localStringBuffer.append(",");
            }
            paramString = localStringBuffer.toString();
        }
        return paramString;
    }

    /**
     * Rewinds Game.menuStack to the menu below level paramChar and queues it on Game.messages for
     * redisplay; with a null box, requests go out without a prefix.
     */
    public static void backToMenu(PopupBox paramPopupBox, char paramChar) {
        int j;
        String str = null;
        // drop stacked menus whose group level is not below the given one
        while ((!Game.menuStack.empty()) && ((j = (str = (String) Game.menuStack.pop()).indexOf("(g:")) >= 0) && (str.charAt(j + 3) >= paramChar)) {
            str = null;
        }

        // str is the first popped entry lacking a (g:x) tag or with a level below paramChar,
        // pushed back here. Example: stack g:a, g:b, g:c with paramChar 'b' pops g:c and g:b and
        // keeps g:a.
        if (str != null) {
            Game.messages.addElement(str);
            Game.menuStack.push(str);
            // For levels c, e, g and so on up to w the kept menu is also refreshed by sending "?",
            // prefixed for a non-picker box; a line picker only gets the redisplay.
            if ((paramChar > 'a') && (paramChar < 'y') && ((paramChar - 'a') % 2 == 0)) {
                if (paramPopupBox == null) {
                    Game.sendCommand("?");
                    return;
                }
                if (!paramPopupBox.lineSelect) {
                    Game.sendCommand(new StringBuffer().append(paramPopupBox.commandPrefix).append("?").toString());
                    return;
                }
            }
        } else {
            // With nothing left to return to, a refresh request is sent and Game.menuActive is
            // cleared.
            if (paramPopupBox != null) {
                Game.sendCommand(new StringBuffer().append(paramPopupBox.commandPrefix).append("?").toString());
            } else {
                Game.sendCommand("?");
            }
            Game.menuActive = false;
        }
    }

    /**
     * Turns the markup after the marker at paramInt into a message queued on Game.messages: a
     * select prompt when 's' follows the marker, otherwise a menu.
     */
    private void openSubMenu(RichText paramRichText, int paramInt) {
        if (paramRichText.markup.charAt(paramInt + 1) == 's') {
            int k;
            String str;
            // The name runs from after the 's' to the next '|' or the end; the queued text is
            // <r>select, name, a comma, the prefix and the label.
            if ((k = paramRichText.markup.indexOf("|", paramInt + 2)) == -1)
                str = paramRichText.markup.substring(paramInt + 2).trim();
            else
                str = paramRichText.markup.substring(paramInt + 2, k);
            String str2 = new StringBuffer().append("<r>select").append(str).append(",").toString();
            if (this.commandPrefix != null)
                str2 = new StringBuffer().append(str2).append(this.commandPrefix).toString();
            String str4 = new StringBuffer().append(str2).append(paramRichText.label).toString();
            Game.messages.addElement(str4);
            return;
        }
        StringBuffer localStringBuffer = new StringBuffer("<menu");
        // A nested menu is tagged one group level deeper so backToMenu can rewind to it, and
        // reuses this box's background minus its first three characters.
        if (this.groupLevel >= 'a') {
            localStringBuffer.append("(g:");
            localStringBuffer.append((char) (this.groupLevel + 1));
            localStringBuffer.append(")");
        }
        if (this.background != null) {
            localStringBuffer.append("(tou:");
            localStringBuffer.append(this.background.substring(3));
            localStringBuffer.append(")");
        }
        localStringBuffer.append(">");
        // The menu title is the markup between its first '.' and the marker.
        localStringBuffer.append(paramRichText.markup.substring(paramRichText.markup.indexOf(".") + 1, paramInt));
        int j;
        if ((j = paramRichText.markup.indexOf(";", paramInt + 1)) < 0)
            paramRichText.markup.length();
        // Items follow the marker, split on ';'. A part starting with a to r lists action letters
        // labelled from Game.labels or Game.defaultLabels; other parts read [cmd]text. Example:
        // label 42, empty prefix and "ab;[x]Go" give |[42 a] and |[42 b] with their labels, then
        // |[42 x]Go.
        String str1 = paramRichText.markup.substring(paramInt + 1);
        String[] parts = UiUtil2.split(str1, ";");
        for (int m = 0; m < parts.length; m++)
            if (parts[m].length() > 0) {
                // The first character is read before trimming, so a leading space sends the part
                // down the [cmd]text path.
                char c1 = parts[m].charAt(0);
                parts[m] = parts[m].trim();
                if ((c1 >= 'a') && (c1 < 's')) {
                    // each letter is a predefined action
                    for (int n = 0; n < parts[m].length(); n++) {
                        char c2 = parts[m].charAt(n);
                        String str3;
                        if ((str3 = (String) Game.labels.get(new StringBuffer().append("").append(c2).toString(), Game.tick)) == null || str3.equals(""))
                            str3 = Game.defaultLabels[c2 - 'a'];
                        localStringBuffer.append("|[");
                        if (this.commandPrefix != null) localStringBuffer.append(this.commandPrefix);
                        localStringBuffer.append(paramRichText.label);
                        localStringBuffer.append(" ");
                        localStringBuffer.append(c2);
                        localStringBuffer.append("]");
                        localStringBuffer.append(str3);
                    }
                } else {
                    String str2 = parts[m];
                    int i1 = str2.indexOf("]");
                    localStringBuffer.append("|[");
                    if (this.commandPrefix != null) localStringBuffer.append(this.commandPrefix);
                    localStringBuffer.append(paramRichText.label);
                    localStringBuffer.append(" ");
                    localStringBuffer.append(str2.substring(1, i1));
                    localStringBuffer.append("]");
                    localStringBuffer.append(str2.substring(i1 + 1));
                }
            }
        Game.messages.addElement(localStringBuffer.toString());
    }

    /**
     * Returns 0 without reading the vector.
     */
    public final byte runCommands(Vector paramVector) {
        return 0;
    }

    /**
     * Wraps paramString line by line; wrapText returns where the next line starts,
     * RichText.formatChar carries the format into the next line while c1 keeps the starting one.
     * Returns the height added, which is also added to totalHeight.
     */
    public final int appendText(String paramString, char paramChar, int paramInt) {
        int j = 0;
        int i = 0;
        char c1 = paramChar;
        while (j < paramString.length()) {
            RichText localRichText = new RichText();
            j = localRichText.wrapText(paramString, j, paramInt, paramChar, c1);
            paramChar = RichText.formatChar;
            i += localRichText.lineHeight;
            this.totalHeight += localRichText.lineHeight;
            // During a reveal new lines start hidden so paint can uncover them.
            if (this.revealing) localRichText.state = 2;
            this.lines.addElement(localRichText);
        }
        return i;
    }

    public static void showLineMenu(String paramString) {
        if ((lineStates == null) || (lineStates.length() == 0)) {
            Game.proceed();
            return;
        }
        if (paramString == null) paramString = "选线列表:";
        StringBuffer localStringBuffer;
        (localStringBuffer = new StringBuffer("<menu(g:a)(b)>")).append(paramString);
        int[] arrayOfInt = sortLineStates();
        // lineStates is already sorted here, so charAt(i) matches arrayOfInt[i]; each digit must
        // be 0 to 4 to index the tables.
        for (int i = 0; i < lineStates.length(); i++) localStringBuffer.append(new StringBuffer().append("|[\u001bselectLine").append(arrayOfInt[i]).append("]\u001b").append(lineStatusMarks[lineStates.charAt(i) - '0']).append(arrayOfInt[i]).append("线(").append(lineStatusNames[lineStates.charAt(i) - '0']).append(")").toString());
        localStringBuffer.append("|[\u001bupdateLine]刷新各线状态");
        Game.messages.addElement(localStringBuffer.toString());
    }

    // sorts the line states ascending and returns the matching line numbers
    private static int[] sortLineStates() {
        // Selection sort over the digits carrying 1-based line numbers, with m holding the number
        // of the smallest digit found. Example: "31" becomes "13" with numbers 2, 1.
        char[] arrayOfChar1 = lineStates.toCharArray();
        int[] arrayOfInt = new int[lineStates.length()];
        for (int i = 0; i < arrayOfInt.length; i++) arrayOfInt[i] = (i + 1);
        int m = 1;
        for (int i = 0; i < arrayOfChar1.length; i++) {
            int n = i;
            char c3 = arrayOfChar1[i];
            for (int i1 = i + 1; i1 < arrayOfChar1.length; i1++)
                if ((arrayOfChar1[i1] < c3)) {
                    n = i1;
                    m = arrayOfInt[i1];
                    c3 = arrayOfChar1[i1];
                }
            if (n != i) {
                char c1 = arrayOfChar1[i];
                arrayOfChar1[i] = arrayOfChar1[n];
                arrayOfChar1[n] = c1;
                int i2 = arrayOfInt[i];
                arrayOfInt[i] = m;
                arrayOfInt[n] = i2;
            }
        }
        // The sorted string replaces lineStates, so a later call sees it already sorted.
        lineStates = new String(arrayOfChar1);
        return arrayOfInt;
    }

    /**
     * Repeats the static initializer's steps.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cu");
        lineStatusNames = new String[]{"列表服务器", "繁忙", "爆满", "良好", "维护中"};
        lineStatusMarks = new char[]{'a', ':', '1', '8', '<'};
    }

    /**
     * Drops the shared caches; paint reloads the photo and footer icon when needed, while
     * lineConfig and lineStates stay null until set again.
     */
    public static void staticSuperCleaningRoutine() {
        photoImage = null;
        footerIcon = null;
        lineConfig = null;
        lineStates = null;
    }
}
