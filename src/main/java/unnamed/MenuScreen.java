/*
 * MenuScreen turns menu markup into a Vector of MenuItem rows, paints them as a clipped, scrolling
 * list, and turns key and pointer input into selection changes or commands passed to
 * AccessStamp.sendCommand. paint computes firstVisible, lastVisible, visibleLines, listEndY and
 * the arrow positions, and handleKey and handlePointer read them, so input handling relies on an
 * earlier paint. Choosing a row sends itemPrefix plus the row's command, opens a subMenu built
 * from lineChoices, or queues new menu markup on AccessStamp.menuQueue. The static helpers walk
 * the menu stack by group letter and build the line selection menu from lineNames and lineOrder.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class MenuScreen
        implements InputListener {
    /**
     * When true, paint draws halfPhotoImage just above the list's top right corner, loading it on
     * first use.
     */
    public boolean showPhoto;
    public static Image halfPhotoImage;
    /**
     * Header rows come first (headerCount of them), then selectable rows; selectedIndex counts
     * from the first selectable row, so its row in this Vector is selectedIndex + headerCount.
     */
    public Vector items;
    /**
     * itemTop and clipBottom bound the list area vertically; rows are drawn only while their
     * summed heights stay within clipBottom - itemTop.
     */
    public int itemTop;
    public int clipBottom;
    /**
     * Reset at the start of each paint and left holding the height drawn, which the page-forward
     * branch of handleKey reads.
     */
    public int accumulatedHeight;
    /**
     * Sum of the heights of every row added by parseItems; when it exceeds clipBottom - itemTop
     * the list scrolls and shows arrows.
     */
    public int totalHeight;
    /**
     * firstVisible and lastVisible are absolute indices into items, headers included.
     */
    public int firstVisible;
    public int lastVisible;
    public int selectedIndex;
    public int menuWidth;
    public int headerCount;
    /**
     * Indices 0 and 2 hold the commands for the left and right soft keys, and indices 1 and 3 hold
     * their labels; a command runs only when its label is non-null.
     */
    public String[] optionLabels;
    /**
     * Entries for the options submenu; selectItem also picks from them by decoded index.
     */
    public String[] lineChoices;
    /**
     * Types 3 and 31 are selectable lists with a highlight bar and digit keys; type 2 closes on
     * any other key, type 6 hides scroll arrows, and type 5 ignores soft key taps.
     */
    public int menuType;
    public String itemPrefix = "";
    public String titleText;
    /**
     * Group letter of this menu: navigateGroup drops stacked menus whose group is at or above it,
     * and buildMenuEntry tags child menus with the next letter.
     */
    public char groupChar;
    public int menuX;
    /**
     * When set, selectItem dispatches on the first character of the chosen row's command instead
     * of sending it.
     */
    public boolean numbered;
    public boolean isRoot;
    /**
     * 100 paints a filled box, -3 the "tou5" panel, -1 no frame, and any other value a drawFrame
     * border.
     */
    public int menuState;
    public byte layoutType;
    /**
     * While non-null, the child menu is painted over this one and takes navigation keys;
     * confirming joins its command onto this menu's.
     */
    public MenuScreen subMenu;
    /**
     * Only ever raised by navigate, to the largest page size seen, so paging jumps at least a full
     * window.
     */
    public int pageStep;
    /**
     * Single row drawn above the list with white text, placed according to alignment.
     */
    public MenuItem popupItem;
    public char alignment;
    /**
     * itemTop moves down by scrollStep once, and scrolled stops the shift from repeating on every
     * frame.
     */
    public int scrollStep;
    public boolean scrolled;
    /**
     * While true, paint keeps each row's highlightState instead of clearing it, and the next key
     * press is swallowed.
     */
    public boolean resetPending = false;
    public boolean animating = false;
    /**
     * Starts at 2 and is reset to 0, so while animating it is non-negative on every frame and one
     * row is revealed each paint.
     */
    public int frameCounter = 2;
    public int visibleCount;
    public static FrameSet loadingIcon;
    /**
     * Panel name drawn over the whole screen; buildMenuEntry passes it on from its fourth
     * character as the child's tou tag.
     */
    public String touCode;
    /**
     * One-shot commands sent when paging past the start or end of the list; backAction is set to
     * null after either is sent.
     */
    public String backAction;
    public String forwardAction;
    /**
     * Comma separated, one entry per row; selectItem picks the entry at selectedIndex +
     * headerCount as the new lineOrder.
     */
    public static String lineNames;
    public boolean showArrows;
    /**
     * With mode 11 the '0' key selects the tenth selectable row instead of being ignored.
     */
    public int inputMode;
    public int visibleLines;
    /**
     * upArrowY and downArrowY are -1000 when that arrow is hidden; handlePointer hit-tests an
     * arrow only when its value is non-negative.
     */
    public int upArrowY;
    public int downArrowY;
    /**
     * Y where selectable rows begin, set by the non-animating paint path; handlePointer hit-tests
     * rows only when it is non-negative.
     */
    public int listEndY;
    /**
     * statusLabels and lineCodes are indexed by a lineOrder digit minus '0', and each has five
     * entries, so digits 0 to 4 are covered.
     */
    public static String[] statusLabels;
    public static char[] lineCodes;
    /**
     * One status digit per server line; sortLineOrder reorders it in place.
     */
    public static String lineOrder;

    static {
        // staticClinitSuperClone repeats this same setup.
        MultiME.classLoaded("s");
        statusLabels = new String[]{
            "列表服务器", "繁忙", "爆满", "良好", "维护中"};
        lineCodes = new char[]{'a', ':', '1', '8', '<'};
    }

    /**
     * alignment 'm' matches no case in paint, so a popup row keeps menuX and menuWidth; the width
     * leaves 20 pixels of the screen free.
     */
    public MenuScreen(int menuType) {
        this.menuType = menuType;
        popupItem = null;
        alignment = 'm';
        scrolled = false;
        menuWidth = AccessStamp.screenWidth - 20;
        touCode = null;
        items = new Vector();
    }

    /**
     * Draws background, popup row, frame, header and visible rows, title bar, scroll arrows, soft
     * keys, child menu and photo in that order, so later parts overlap earlier ones.
     */
    public final void paint(Graphics g) {
        int displacement;
        int width = menuWidth;
        int position = menuX;
        MenuItem tempMenuItem;
        if (touCode != null) {
                AccessStamp.drawPanel(g, touCode, 0, 0, AccessStamp.screenWidth, AccessStamp.screenHeight);
        }
        if (popupItem != null) {

            tempMenuItem = popupItem;
            tempMenuItem.highlightState = 0;
            // The frame and popup are drawn scrollStep above itemTop, so the frame also encloses
            // the popup row.
            displacement = scrollStep;
            if (!scrolled) {
                itemTop += scrollStep;
                scrolled = true;
            }
            g.setClip(0, 0, AccessStamp.screenWidth, AccessStamp.screenHeight);
            switch (alignment) {
                case 'c':
                    width = menuWidth;
                    // Centering example: menuX 10, menuWidth 200, textWidth 80 gives position 10 +
                    // 60 = 70.
                    position = menuX + (menuWidth - tempMenuItem.textWidth) / 2;
                    break;
                case 'l':
                    width = tempMenuItem.textWidth;
                    position = menuX + 3;
                    break;
                case 'r':
                    width = tempMenuItem.textWidth;
                    position = menuX + (menuWidth - tempMenuItem.textWidth) - 3;
                    break;
                default:
                    break;
            }
            if (menuState != -1 && menuState != -3) {
                AccessStamp.canvas.drawFrame(g, menuX - 15,
                        itemTop - displacement - 2, menuWidth + 30,
                        clipBottom - itemTop + displacement + 2+2);
            }
            if (showArrows) {
                // tick % 4 makes the arrows bob by 0 to 3 pixels from frame to frame.
                AccessStamp.canvas.drawPageArrow(g, 30 + (AccessStamp.tick % 4),
                        itemTop -displacement, 0);
                AccessStamp.canvas.drawPageArrow(g, AccessStamp.screenWidth-(30 + (AccessStamp.tick % 4))-15,
                        itemTop -displacement, 1);
            }

            // A popup wider than the menu is drawn at menuX with full width and true as the last
            // argument to draw.
            if (tempMenuItem.textWidth > menuWidth) {
                tempMenuItem.maxWidth = menuWidth;
                tempMenuItem.draw(g, 0xffffff, menuX,
                        itemTop -displacement , true);
            } else {
                tempMenuItem.maxWidth = width;
                tempMenuItem.draw(g, 0xffffff, position,
                        itemTop - displacement, false);
            }
        }

        int t;
        if (menuState == 100) {
            g.setClip(0, 0, AccessStamp.screenWidth, AccessStamp.screenHeight);
            g.setColor(0x584d1f);
            g.fillRect(menuX - 5, itemTop - 2, menuWidth + 10,
                    t = clipBottom - itemTop + 2);
            g.setColor(0xfefa99);
            g.drawRect(menuX - 5, itemTop - 2, menuWidth + 10, t);
        } else if (menuState == -3) {
            AccessStamp.drawPanel(g, "tou5", menuX, itemTop - 2, menuWidth,
                    clipBottom - itemTop + 2);
        } else if (menuState != -1 && popupItem == null) {
            AccessStamp.canvas.drawFrame(g, menuX - 15, itemTop - 2, menuWidth + 30, clipBottom - itemTop + 4);
        }
        // Becomes 1 once a highlighted row (state 1) is drawn; only the first state-2 row met
        // before that is promoted to state 1.
        int stretchFactor = 0;
        accumulatedHeight = 0;
        if (animating) {
            // reveal one more item every frame until the list is complete
            frameCounter++;
            if (frameCounter >= 0) {
                if (visibleCount < items.size()) {
                    // accumulatedHeight was set to 0 just above, so this passes whenever
                    // clipBottom is not above itemTop.
                    if (accumulatedHeight <= clipBottom - itemTop) {
                        visibleCount++;
                    }
                } else {
                    animating = false;
                }
                frameCounter = 0;
            }
            // Revealed rows are drawn in state 1 with all characters shown, stopping at the first
            // row that would overflow the area.
            for (int l_o = 0; l_o < visibleCount; l_o++) {
                tempMenuItem = (MenuItem) items.elementAt(l_o);
                tempMenuItem.highlightState = 1;
                tempMenuItem.visibleChars = 1000;
                tempMenuItem.maxWidth = menuWidth;
                if (accumulatedHeight + tempMenuItem.height > clipBottom - itemTop) {
                    break;
                }
                tempMenuItem.draw(g, 0, menuX, itemTop + accumulatedHeight,
                        (l_o == selectedIndex + headerCount && (menuType==3)&& (tempMenuItem.textWidth > menuWidth)));
                accumulatedHeight += tempMenuItem.height;
            }
            lastVisible = items.size() - 1;
        } else {
            listEndY = -1000;
            int l_o;
            // Header rows are drawn in white at the top and do not scroll.
            for (l_o = 0; l_o < headerCount; l_o++) {
                tempMenuItem = (MenuItem) items.elementAt(l_o);
                g.setClip(menuX, itemTop, menuWidth, clipBottom - itemTop);
                tempMenuItem.draw(g, 0xffffff, menuX,
                        itemTop + accumulatedHeight, (tempMenuItem.textWidth > tempMenuItem.maxWidth));
                accumulatedHeight += tempMenuItem.height;
            }
            listEndY = itemTop + accumulatedHeight;
            // Scrolled rows between the headers and firstVisible are skipped.
            if (l_o < firstVisible)
            {
                l_o = firstVisible;
            }
            visibleLines = 0;
            boolean flag = false;
            // Runs until the area is full or the rows run out; flag records running out.
            for (; accumulatedHeight <= clipBottom - itemTop; l_o++) {
                if (l_o == items.size()) {
                    flag = true;
                    break;
                }
                visibleLines++;
                tempMenuItem = (MenuItem) items.elementAt(l_o);
                if (!resetPending) {
                    tempMenuItem.highlightState = 0;
                }
                if (tempMenuItem.highlightState == 1) {
                    stretchFactor = 1;
                }
                if (tempMenuItem.highlightState == 2) {
                    if (stretchFactor == 0) {
                        tempMenuItem.highlightState = 1;
                        stretchFactor = 1;
                    }
                }
                // This row has already been counted in visibleLines, which is why the count is
                // reduced afterwards. Example: area 100, rows 20 high, five rows fill it, the
                // sixth is counted and then rejected here, and the final count is 5.
                if (itemTop + accumulatedHeight + tempMenuItem.height > clipBottom) {
                    break;
                }
                g.setClip(menuX, itemTop, menuWidth, clipBottom - itemTop);
                // Only menu types 3 and 31 paint a bar behind the selected row.
                if (l_o == selectedIndex + headerCount) {
                    if (menuType==3||menuType==31) {
                        g.setColor(0xa98ece);
                        g.fillRect(menuX, itemTop + accumulatedHeight, menuWidth, tempMenuItem.height);
                    }
                }
                tempMenuItem.maxWidth = menuWidth;

                tempMenuItem.draw(g, 0, menuX, itemTop + accumulatedHeight,
                        (l_o == selectedIndex + headerCount && (menuType==3)&& (tempMenuItem.textWidth > tempMenuItem.maxWidth)));
                accumulatedHeight += tempMenuItem.height;
                lastVisible = l_o;
            }
            if (!flag) {
                visibleLines--;
            }
            // Once no highlighted row was drawn, highlight states go back to being cleared each
            // frame.
            if (stretchFactor == 0) {
                resetPending  = false;
            }
        }


        int position2;
        // The title bar sits 7 pixels below the list; 17 is TOP | HCENTER, so the text is centered
        // on the screen.
        if (titleText != null) {
            AccessStamp.canvas.drawFrame(g, menuX - 15, clipBottom + 7, menuWidth + 30, AccessStamp.lineHeight + 6);
            g.setColor(0xd85f7e);
            g.fillRect(menuX, clipBottom + 10, menuWidth, AccessStamp.lineHeight);
            g.setColor(0xffffff);
            g.drawString(titleText, AccessStamp.screenWidth / 2, clipBottom + 10, 17);
            // The icon is loaded on the first paint with a title and drawn from the next paint on.
            if (loadingIcon == null) {
                loadingIcon = Actor3.loadFrameSet(203);
            } else {
                loadingIcon.paint(g, null,  AccessStamp.screenWidth -33, clipBottom + 22, 1, AccessStamp.tick);
            }
        }
        upArrowY = -1000;
        downArrowY = -1000;
        // Arrows appear only when the rows do not fit, never for type 6 or during the reveal
        // animation.
        if ((totalHeight > clipBottom - itemTop) && menuType!=6)
        {
            position2 = AccessStamp.tick % 4;
            if (!animating) {
                // The up arrow shows only when rows after the headers are scrolled off the top.
                if (firstVisible > headerCount) {
                    upArrowY = itemTop + 0-position2+3;

                    AccessStamp.canvas.drawScrollArrow(g, menuWidth,
                            upArrowY, 2);
                }
                if (lastVisible < items.size() - 1) {
                    downArrowY = clipBottom - 12+position2;
                    AccessStamp.canvas.drawScrollArrow(g, menuWidth,
                            downArrowY, 3);
                }
            }

        }
        if (optionLabels != null) {
            AccessStamp.canvas.drawSoftKeys(g, optionLabels[1],
                    optionLabels[3], layoutType == 2);
        }
        // Painted after everything else so the child menu overlays this one.
        if (subMenu != null) {
            subMenu.paint(g);
        }
        if(showPhoto){
            if (halfPhotoImage == null) {
                halfPhotoImage = AccessStamp.loadImage("halfPhoto");
            }
            g.setClip(0, 0, AccessStamp.screenWidth, AccessStamp.screenHeight);
            // Anchor 40 is BOTTOM | RIGHT, so the image ends 10 pixels from the right edge and 4
            // pixels above the list.
            g.drawImage(halfPhotoImage, AccessStamp.screenWidth-10, itemTop-4, 40);
        }
    }

    // game actions: 1 up, 6 down, 2 left, 5 right, 8 fire; -6 and -7 are the soft keys
    public final int handleKey(int keyCode) {
        // Every path returns -1000.
        int action = AccessStamp.toGameAction(keyCode);
        MenuItem tempMenuItem;
        // A key pressed during a reset or reveal only ends that state and is otherwise ignored.
        if (resetPending ) {
            resetPending = false;
            return -1000;
        }
        if (animating) {
            animating = false;
            return -1000;
        }
        if (subMenu != null) {
            String t;
            // The right soft key closes only the child menu.
            if(keyCode == -7)
                {
                    subMenu = null;
                    return -1000;
                }
            if (keyCode != -6 && action != 8) {
                navigate(subMenu, action);
            } else {
                // The command is itemPrefix, then for type 3 the selected parent row's command,
                // then the child's selected command; afterwards this screen is removed.
                t = itemPrefix;
                if (menuType == 3) {
                    tempMenuItem = (MenuItem) items.elementAt(selectedIndex +
                            headerCount);
                    t = t + tempMenuItem.command;
                }
                tempMenuItem = (MenuItem) subMenu.items.elementAt(subMenu.selectedIndex +
                        subMenu.headerCount);
                tempMenuItem.command = expandPlaceholders(tempMenuItem.command);
                t = t + tempMenuItem.command;
                AccessStamp.sendCommand(t);
                subMenu = null;
                AccessStamp.screenManager.modalOpen = false;
                AccessStamp.screenManager.screens.removeElement(this);
            }
        } else {
            if (menuType == 3 || menuType == 31) {
                if (keyCode == -7) {
                    // Right soft key: a non-root menu that is unnumbered, or numbered above group
                    // 'a', first returns to an earlier group; this menu is removed in both cases.
                    if ((!isRoot) && ( (!numbered) || (numbered && groupChar > 'a')) )
                    {
                        navigateGroup(this, groupChar);
                        AccessStamp.screenManager.screens.removeElement(this);
                    } else {
                        AccessStamp.screenManager.screens.removeElement(this);
                    }


                } else if ( (keyCode >= '0') && (keyCode <= '9')) {
                    // Key '1' selects index 0; '0' gives -1, which selectItem rejects, unless
                    // inputMode is 11.
                    int temp;
                    if( (inputMode == 11) && (keyCode == '0')){
                        temp=9;
                    }else{
                        temp=keyCode-'1';
                    }
                    selectItem(temp);
                }
                else if (keyCode != -6 && action != 8) {
                    navigate(this, action);
                } else {
                    if (isRoot) {
                        // Confirming in the root menu also resets InputState.paidRpt and sets
                        // AccessStamp.delay to 60.
                        InputState.paidRpt = 0;
                        AccessStamp.delay = 60;
                    }
                    selectItem(selectedIndex);
                }
            }

            else if (action == 1)
            {
                // For other menu types, up and down scroll the window one row, and only when the
                // rows do not all fit.
                if ( (totalHeight > clipBottom - itemTop)) {
                    if (firstVisible > 0) {
                        firstVisible--;

                    }
                }
                return -1000;
            } else if (action == 6) {
                if ( (totalHeight > clipBottom - itemTop)) {

                    if (lastVisible < items.size() - 1) {
                        firstVisible++;
                    }
                }
                return -1000;
            } else if (action == 2) {
                // Paging back walks up from the row above the window summing heights until one
                // more would overflow the area; firstVisible lands one row below the row that
                // failed to fit.
                if (firstVisible > 0) {
                    lastVisible = firstVisible - 1;
                    int totalHeight = 0;
                    while (lastVisible >= 0) {
                        tempMenuItem = (MenuItem) items.elementAt(lastVisible);
                        totalHeight += tempMenuItem.height;
                        if (totalHeight <= clipBottom - itemTop) {
                            lastVisible--;
                        } else {
                            firstVisible = lastVisible + 1;
                            break;
                        }
                    }
                    if (!(lastVisible >= 0)) {
                        firstVisible = 0;
                    }
                } else if (backAction != null) {
                    AccessStamp.sendCommand(backAction);
                    backAction = null;
                    AccessStamp.screenManager.screens.removeElement(this);
                    AccessStamp.screenManager.modalOpen = false;
                }
                return -1000;
            } else if (action == 5) {
                // Example: 30 rows, 200 pixels drawn, lineHeight 20 gives an estimated 10 rows per
                // page; lastVisible 24 moves firstVisible to 25, which exceeds 20 and is capped at
                // 21.
                if (lastVisible < items.size() - 1) {
                    firstVisible = lastVisible + 1;
                    if (firstVisible > (items.size() -
                            accumulatedHeight / AccessStamp.lineHeight)) {
                        firstVisible = items.size() -
                                accumulatedHeight / AccessStamp.lineHeight + 1;
                    }
                } else if (forwardAction != null) {
                    AccessStamp.sendCommand(forwardAction);
                    backAction = null;
                    AccessStamp.screenManager.screens.removeElement(this);
                    AccessStamp.screenManager.modalOpen = false;
                }
                return -1000;
            } else {
                // A type 2 menu without soft key options closes on any other key, returning up the
                // group stack first when groupChar is set.
                if (optionLabels == null && menuType == 2) {
                    if (groupChar > 0) {
                        navigateGroup(this, groupChar);
                    }
                    AccessStamp.screenManager.screens.removeElement(this);
                    AccessStamp.screenManager.modalOpen = false;
                } else if (optionLabels != null) {
                    if (optionLabels[1] != null && keyCode == -6) {
                        if (lineChoices != null) {
                            // With lineChoices present, the left soft key opens the options
                            // submenu instead of running its command.
                            subMenu = AccessStamp.screenManager.createMenu(buildOptionsMenu(), false);
                        } else {
                            executeCommand(itemPrefix + optionLabels[0]);
                        }
                    } else if (optionLabels[3] != null && keyCode == -7) {
                        executeCommand(itemPrefix + optionLabels[2]);
                    }
                }
            }
        }
        return -1000;
    }

    /**
     * Processes a new tap in pointer, or when pointer is null a held pointer in
     * AccessStamp.pointerDown; the final return is reached only when pointer is null, so the
     * result is null on every path.
     */
    public final int[] handlePointer(int[] pointer) {
        MenuItem tempMenuItem;
        int yy;
        if (pointer != null) {
            // 30 by 35 pixel boxes just above the list's left and right corners act as back and
            // forward.
            if (showArrows && AccessStamp.hitTest
                (pointer, menuX, itemTop - 35, 30,
                 35)) {
                if (backAction != null) {
                    AccessStamp.sendCommand(backAction);
                    backAction = null;
                    AccessStamp.screenManager.screens.removeElement(this);
                    AccessStamp.screenManager.modalOpen = false;
                }
                return null;
            }
            if (showArrows && AccessStamp.hitTest
                (pointer, menuX + menuWidth - 30, itemTop - 35, 30,
                 35)) {
                if (forwardAction != null) {
                    AccessStamp.sendCommand(forwardAction);
                    backAction = null;
                    AccessStamp.screenManager.screens.removeElement(this);
                    AccessStamp.screenManager.modalOpen = false;
                }
                return null;
            }

            // Soft key taps are turned into key codes -6 and -7 unless the menu is type 5.
            if(AccessStamp.hitLeftSoftKey(pointer)&& menuType!=5){
                    AccessStamp.pointerDown = null;
                    handleKey(-6);
                    return null;
            } else if(AccessStamp.hitRightSoftKey(pointer)&& menuType!=5) {
                    AccessStamp.pointerDown = null;
                    handleKey(-7);
                    return null;
            } else if ( (upArrowY >= 0) &&
                	AccessStamp.hitTest
                        (pointer, menuWidth, upArrowY - 10, 40, 28)
            ) {
                // Arrow taps are turned into the key codes for game actions 2 and 5 so handleKey
                // pages the list.
                handleKey(AccessStamp.canvas.getKeyCode(2));
                AccessStamp.pointerDown = null;
                return null;
            } else if ( (downArrowY >= 0) &&
                	AccessStamp.hitTest
                        (pointer, menuWidth, downArrowY - 10, 40, 38)
            ) {
                handleKey(AccessStamp.canvas.getKeyCode(5));
                AccessStamp.pointerDown = null;
                return null;
            } else if (menuType==2&&subMenu==null) {
                // Any other tap in a type 2 menu is passed on as the '5' character code.
                handleKey(53);
                return null;
            } else if ( (menuType == 3||menuType==31) && listEndY >= 0 && subMenu == null) {
                yy = 0;
                // Example without scrolling: headerCount 1, firstVisible 1 gives item 1, so a tap
                // on row 1 sets selectedIndex 0.
                int item = firstVisible <= headerCount?
                	             	headerCount
                             : headerCount + headerCount - firstVisible;
                for (int l_o = headerCount; l_o < headerCount +visibleLines; l_o++) {
                    tempMenuItem = (MenuItem) items.elementAt(l_o);
                    if (AccessStamp.hitTest
                        (pointer, 0, listEndY + yy, AccessStamp.screenWidth, tempMenuItem.height)) {
                        // A first tap moves the selection; a second tap on the selected row
                        // confirms it as the left soft key would.
                        if (selectedIndex != l_o - item) {
                            selectedIndex = l_o - item;
                        } else {
                            handleKey( -6);
                        }
                        return null;
                    }
                    yy += tempMenuItem.height;
                }
            } else if (subMenu != null) {
                    yy = 0;
                    // Child menu rows are hit-tested against the child's own listEndY and width.
                    for (int l_o = 0; l_o < subMenu.items.size(); l_o++) {
                        tempMenuItem = (MenuItem) subMenu.items.elementAt(l_o);

                        if (AccessStamp.hitTest
                            (pointer, 0, subMenu.listEndY + yy, subMenu.menuWidth, tempMenuItem.height)) {
                            if (subMenu.selectedIndex != (l_o)) {
                                subMenu.selectedIndex = l_o;
                            } else {
                                handleKey(-6);
                            }
                            return null;
                        }
                        yy += tempMenuItem.height;
                    }
            }
            // Taps that hit nothing above are offered to AccessStamp.handleDialogPointer.
            if (AccessStamp.handleDialogPointer(this)) {
                return null;
            }
            return null;
        }
        if (AccessStamp.pointerDown != null) {
            // a held pointer on a row confirms it
            if ( (menuType == 3||menuType==31) && listEndY >= 0 && subMenu == null) {
                yy = 0;
                for (int l_o = headerCount; l_o < items.size(); l_o++) {
                    tempMenuItem = (MenuItem) items.elementAt(l_o);
                    if (AccessStamp.hitTest
                        (AccessStamp.pointerDown, 0, listEndY + yy, AccessStamp.screenWidth, tempMenuItem.height)
                        && AccessStamp.pointerHoldTicks > 7) {
                        handleKey(-6);
                        AccessStamp.pointerDown = null;
                        return null;
                    }
                    yy += tempMenuItem.height;
                }
            } else if (subMenu != null) {
                yy = 0;
                for (int l_o = 0; l_o < subMenu.items.size(); l_o++) {
                    tempMenuItem = (MenuItem) subMenu.items.elementAt(l_o);
                    if (AccessStamp.hitTest
                        (AccessStamp.pointerDown, 0, subMenu.listEndY + yy, subMenu.menuWidth, tempMenuItem.height)
                        && AccessStamp.pointerHoldTicks > 7) {
                        handleKey(-6);
                        AccessStamp.pointerDown = null;
                        return null;
                    }
                    yy += tempMenuItem.height;
                }
            }
            return null;
        }
        return pointer;
    }

    /**
     * Moves the given menu's selection or page and always leaves the selected row within
     * firstVisible..lastVisible; back and forward actions at the ends act on this screen.
     */
    private void navigate(s menu, int action) {
        // Page size comes from the window the last paint drew.
        int pageSize = menu.lastVisible - menu.firstVisible + 1;
        if (menu.pageStep < pageSize) {
            menu.pageStep = pageSize;
        }
        if (action == 1) {
            // Up and down wrap: above the first selectable row goes to the last, and below the
            // last goes to the first.
            if (menu.selectedIndex > 0) {
                menu.selectedIndex--;
            } else {
                menu.selectedIndex = menu.items.size() - menu.headerCount - 1;
            }
        } else if (action == 6) {
            if (menu.selectedIndex < menu.items.size() - menu.headerCount - 1) {
                menu.selectedIndex++;
            } else {
                menu.selectedIndex = 0;
            }
        } else if (action == 2) {
            // Paging back moves window and selection up by pageStep, then clamps to the headers
            // and to index 0.
            if (menu.firstVisible > menu.headerCount) {
                menu.firstVisible -= menu.pageStep;
                menu.lastVisible -= menu.pageStep;
                menu.selectedIndex -= menu.pageStep;
                if (menu.firstVisible < menu.headerCount) {
                    menu.firstVisible = menu.headerCount;
                }
                if (menu.selectedIndex < 0) {
                    menu.selectedIndex = 0;
                }
            } else if (backAction != null) {
                AccessStamp.sendCommand(backAction);
                backAction = null;
                AccessStamp.screenManager.screens.removeElement(this);
            }
        } else if (action == 5) {
            if (menu.lastVisible < menu.items.size() - 1) {
                menu.firstVisible += menu.pageStep;
                menu.lastVisible += menu.pageStep;
                menu.selectedIndex += menu.pageStep;
                int overflow;
                // Example: 12 rows, headerCount 2, selectedIndex 8, pageStep 4 gives selectedIndex
                // 12, overflow 12 - 1 - 2 - 12 = -3, so it ends at 9, the last selectable row.
                if ((overflow = menu.items.size() - 1 - menu.firstVisible) < 0) {
                    menu.firstVisible += overflow;
                }
                if ((overflow = menu.items.size() - 1 - menu.headerCount - menu.selectedIndex) < 0) {
                    menu.selectedIndex += overflow;
                }
            } else if (forwardAction != null) {
                AccessStamp.sendCommand(forwardAction);
                backAction = null;
                AccessStamp.screenManager.screens.removeElement(this);
            }
        }
        // keep the selected row inside the visible window
        while (menu.firstVisible > menu.selectedIndex + menu.headerCount) {
            menu.firstVisible--;
        }
        // firstVisible moves down by as many rows as the selected row lies beyond lastVisible.
        for (int k = 0; menu.lastVisible + k < menu.selectedIndex + menu.headerCount; k++) {
            menu.firstVisible++;
        }
    }

    /**
     * Indices outside the selectable rows are ignored, so bad digit keys do nothing.
     */
    private void selectItem(int index) {
        if (index < 0 || index + headerCount >= items.size()) {
            return;
        }
        selectedIndex = index;
        MenuItem tempMenuItem = (MenuItem) items.elementAt(selectedIndex + headerCount);
        // The expanded command is stored back into the row, so the expansion happens only once.
        tempMenuItem.command = expandPlaceholders(tempMenuItem.command);
        int i;
        // character 24 marks an item that opens a further choice list
        if ((i = tempMenuItem.text.indexOf(24)) > 0) {
            // Without lineChoices, the row's text after the marker becomes a new queued menu and
            // this screen closes.
            if (lineChoices == null) {
                buildMenuEntry(tempMenuItem, i);
                AccessStamp.screenManager.screens.removeElement(this);
                return;
            }
            StringBuffer buffer = new StringBuffer("<menu(s)(nonum)>");
            // 'z' after the marker lists every choice; otherwise each later character picks one:
            // '0' to '9' give 0 to 9 and letters from 'a' give 10 upwards, kept only below 36.
            // Example: "2b" adds lineChoices[2] and lineChoices[11].
            if (tempMenuItem.text.charAt(i + 1) == 'z') {
                for (int k = 0; k < lineChoices.length; k++) {
                    buffer.append('|');
                    buffer.append(lineChoices[k]);
                }
            } else {
                for (int k = i + 1; k < tempMenuItem.text.length(); k++) {
                    char ch = tempMenuItem.text.charAt(k);
                    char choice;
                    if (ch >= 'a') {
                        choice = (char) (ch - 'a' + 10);
                    } else {
                        choice = (char) (ch - '0');
                    }
                    if (choice >= '\0' && choice < '$') {
                        buffer.append('|');
                        buffer.append(lineChoices[choice]);
                    }
                }
            }
            subMenu = AccessStamp.screenManager.createMenu(buffer.toString(), false);
            return;
        }
        if (numbered) {
            char type;
            // Command type '1' selects a server: the rest of the command becomes
            // AccessStamp.selectedServer.
            type = tempMenuItem.command.charAt(0);

            if ( (type == '1')) {
	            AccessStamp.selectedServer = tempMenuItem.command.substring(1);
	            lineOrder = UiUtil2.split(lineNames, ",")[selectedIndex + headerCount];
                // A line order of just "0" moves the state to 133 instead of showing the line
                // menu.
                if(lineOrder.length() == 1 && lineOrder.charAt(0) == '0') {
                    AccessStamp.pendingPrefix = itemPrefix;
                    AccessStamp.nextState =133;
                    AccessStamp.advanceState();
                    AccessStamp.screenManager.screens.removeElement(this);
                }else{

                    // The line name is the row text after the first '.', trimmed.
                    InputState.selectedLineName = tempMenuItem.text.substring( tempMenuItem.text.indexOf(".") +1 ).trim();

                    showLineMenu(null);

                    AccessStamp.screenManager.screens.removeElement(this);

                }
                return;
            } else if ( (type == '\034') || (type == '\033')) {
                AccessStamp.sendCommand(tempMenuItem.command);
                AccessStamp.screenManager.screens.removeElement(this);
            }
        } else {
            String t;
            // Unnumbered rows send itemPrefix plus command when non-empty, and the screen closes
            // either way.
            t=itemPrefix+ tempMenuItem.command;
            if ( (t.length() > 0) )
            {
                AccessStamp.sendCommand(t);
            }
            AccessStamp.screenManager.screens.removeElement(this);
        }
    }

    /**
     * Produces the same list markup as the 'z' case in selectItem, one '|' entry per line choice.
     */
    private String buildOptionsMenu() {
        StringBuffer message = new StringBuffer("<menu(s)(nonum)>");
        for (int i = 0; i < lineChoices.length; i++) {
            message.append('|');
            message.append(lineChoices[i]);
        }
        return message.toString();
    }

    /**
     * A command that is exactly "\033" goes back up the group stack instead of being sent; type 2
     * and 4 menus also clear modalOpen.
     */
    private void executeCommand(String command) {
    	if(command.equals("\033")){
            navigateGroup(this, groupChar);
        }else {
        	command = expandPlaceholders(command);
        	if (command.length() > 0) {
        		AccessStamp.sendCommand(command);
        	}
        }
        if (menuType == 2 || menuType == 4) {
        	AccessStamp.screenManager.modalOpen = false;
        }
        AccessStamp.screenManager.screens.removeElement(this);
    }

    /**
     * Only the first "mps" counts: it and all text after it are replaced by each name from
     * AccessStamp.mapTable followed by a comma, so "get mps x" becomes "get " then every name plus
     * ','. Input without "mps" comes back unchanged.
     */
    private static String expandPlaceholders(String input) {
        String result = input;
        int index;
        if ( (index = result.indexOf("mps")) > -1) {
            StringBuffer builder = new StringBuffer(result.substring(0, index));
            for (Enumeration key = AccessStamp.mapTable.names();
                 key.hasMoreElements(); ) {
                builder.append( (String) key.nextElement());
                builder.append(",");
            }
            result = builder.toString();
        }
        return result;
    }

    /**
     * An entry without a "(g:" tag or with a group below minGroup is kept. Example: popping
     * "(g:c)" then "(g:b)" with minGroup 'c' drops the first and redisplays the second.
     */
    public static void navigateGroup(s menu, char minGroup) {
        String groupMenu = null;
        int p;
        char groupId;
        // drop stacked menus until one outside the group is found
        while (!AccessStamp.menuStack.empty()) {
            groupMenu = (String) AccessStamp.menuStack.pop();

            if ( (p = groupMenu.indexOf("(g:")) < 0) {
                break;
            }
            groupId = groupMenu.charAt(p + 3);
            if (groupId < minGroup) {
                break;
            }
            groupMenu = null;
        }

        if (groupMenu != null) {
            // The kept entry is queued for display and pushed back so it stays on the stack.
            AccessStamp.menuQueue.addElement(groupMenu);
            AccessStamp.menuStack.push(groupMenu);

            // For groups 'c', 'e', 'g' and so on up to 'w', "?" is also sent, with itemPrefix
            // unless the menu is numbered.
            if (minGroup > 'a' && minGroup < 'y') {
                if ( (minGroup - 'a') % 2 == 0) {
                    if (menu == null) {
                        AccessStamp.sendCommand("?");
                        return;
                    }
                    if (!menu.numbered) {
                        AccessStamp.sendCommand(menu.itemPrefix + "?");
                        return;
                    }
                }
            }
        } else {
            // When the stack runs out, "?" is sent and AccessStamp.menuActive is cleared.
            if (menu != null) {
                AccessStamp.sendCommand(menu.itemPrefix + "?");
            } else {
                AccessStamp.sendCommand("?");
            }
            AccessStamp.menuActive = false;
        }
    }

    /**
     * p is the position of the character-24 marker in the row text; the character after it selects
     * the markup produced.
     */
    private void buildMenuEntry(MenuItem menuItem, int p) {
        // 's' queues a "<r>select" entry whose caption runs from after the 's' to the next '|' or
        // the end, followed by itemPrefix and the row command.
        if (menuItem.text.charAt(p + 1) == 's') {
            String caption;
            int k2 = menuItem.text.indexOf("|", p + 2);
            if (k2 == -1) {
                caption = menuItem.text.substring(p + 2).trim();
            } else {
                caption = menuItem.text.substring(p + 2, k2);
            }
            String menuText = ("<r>select" + caption + ",");
            if (itemPrefix != null) {
                menuText = menuText + itemPrefix;
            }
            menuText += menuItem.command;
            AccessStamp.menuQueue.addElement(menuText);
        } else {
            // Otherwise a menu is built with the next group letter, the tou tag and, as its title,
            // the text between the first '.' and the marker.
            StringBuffer entryBuffer = new StringBuffer("<menu");
            if (groupChar >= 'a' ) {
            	entryBuffer.append("(g:");
                entryBuffer.append( (char) (groupChar + 1));
                entryBuffer.append(")");
            }
            if (touCode != null) {
                entryBuffer.append("(tou:");
                entryBuffer.append(touCode.substring(3));
                entryBuffer.append(")");
            }
            entryBuffer.append(">");
       	    entryBuffer.append(menuItem.text.substring(menuItem.text.indexOf(".") + 1, p));
            int p2 = menuItem.text.indexOf(";", p + 1);
            if (p2 < 0) {
                p2 = menuItem.text.length();
            }
            // Segments after the marker are separated by ';'; empty segments add nothing.
            String[] ss = UiUtil2.split(menuItem.text.substring(p + 1), ";");
            for (int i = 0; i < ss.length; i++) {
                if (ss[i].length() > 0) {
                    char t = ss[i].charAt(0);
                    ss[i] = ss[i].trim();
                    // A segment starting with 'a' to 'r' is a string of codes, one entry per
                    // character, labelled from AccessStamp.codeTable or, when that gives null or
                    // "", from codeNames.
                    if (t >= 'a' && t < 's') {
                        for (int k = 0; k < ss[i].length(); k++) {
                            char singleInteger = ss[i].charAt(k);
                            String segString;
                            if ( (segString = (String) AccessStamp.codeTable.
                                             parameterCodes(singleInteger + "",
                                         AccessStamp.tick)) == null
                                || segString.equals("")) {
                                segString = AccessStamp.codeNames[
                                    ( (int) (singleInteger - 'a'))];
                            }
                            entryBuffer.append("|[");
                            if (itemPrefix != null) {
                                entryBuffer.append(itemPrefix);
                            }
                            entryBuffer.append(menuItem.command);
                            entryBuffer.append(" ");
                            entryBuffer.append(singleInteger);
                            entryBuffer.append("]");
                            entryBuffer.append(segString);
                        }
                    } else {
                        // Any other segment has the form "[x]label" and becomes "|[prefix command
                        // x]label"; for example "[7]Seven" with command "go" gives "|[go 7]Seven".
                        String segString = ss[i];
                        int m = segString.indexOf("]");
                        entryBuffer.append("|[");
                        if (itemPrefix != null) {
                            entryBuffer.append(itemPrefix);
                        }
                        entryBuffer.append(menuItem.command);
                        entryBuffer.append(" ");
                        entryBuffer.append(segString.substring(1, m));
                        entryBuffer.append("]");
                        entryBuffer.append(segString.substring(m + 1));
                    }
                }
            }
            AccessStamp.menuQueue.addElement(entryBuffer.toString());
            return;
        }
    }

    /**
     * Returns 0 whatever the items.
     */
    public final byte getLayout(Vector items) {
        return 0;
    }

    /**
     * Parses rows one after another until the string is used up; MenuItem.parse returns the offset
     * where the next row starts, and each row inherits the group letter left by the one before.
     * Returns the height added, which also goes into totalHeight; an empty string adds nothing and
     * returns 0.
     */
    public final int parseItems(String menu, char groupChar, int startIndex) {
        MenuItem tempMenuItem;
        int endIndex = 0;
        char temp = groupChar;
        int distance = 0;
        while (endIndex < menu.length()) {
            tempMenuItem = new MenuItem();
            endIndex = tempMenuItem.parse(menu, endIndex, startIndex, groupChar, temp);
            groupChar = MenuItem.lastGroupChar;
            distance += tempMenuItem.height;
            totalHeight += tempMenuItem.height;
            // Rows added during a reset start in state 2, which paint promotes to state 1.
            if (resetPending) {
                tempMenuItem.highlightState = 2;
            }
            items.addElement(tempMenuItem);
        }
        return distance;
    }

    /**
     * Queues a group 'a' menu with one entry per server line, ordered by status, and a final entry
     * whose command asks for the statuses again; with no lineOrder it advances the state instead.
     */
    public static void showLineMenu(String title) {
        String menu;
        if (lineOrder == null || lineOrder.length() == 0) {
        	AccessStamp.advanceState();
        	return;
        }
        if (title == null) {
            title = "选线列表:";
        }
        StringBuffer buffer= new StringBuffer( "<menu(g:a)(b)>");
        buffer.append(title);
        // Sorting first rewrites lineOrder, so the loop below reads statuses in sorted order,
        // paired with the original 1-based line numbers in k.
        int[] k=sortLineOrder();
        for (int i = 0; i < lineOrder.length(); i++) {
            // Each entry runs "\033selectLine" plus the line number and shows the line's code
            // character, its number and its status label.
            buffer.append("|[\033selectLine"+k[i]+"]\033"+lineCodes[lineOrder.charAt(i)-'0']+ k[i]+ "线(" +
        			statusLabels[lineOrder.charAt(i)-'0'] + ")");
        }
        buffer.append("|[\033updateLine]刷新各线状态");
        menu =  buffer.toString();
        AccessStamp.menuQueue.addElement(menu);
	}

    // sorts lineOrder by status and returns the original line numbers in the new order
    private static int[] sortLineOrder()
    {
        char[]value=lineOrder.toCharArray();
        char swap;
        int[] k=new int[lineOrder.length()];
        for(int i=0;i<k.length;i++)k[i]=i+1;
            int temp=1;
            // Selection sort: each pass finds the smallest remaining digit and swaps it, and its
            // line number, into place.
            for(int i=0;i<value.length;i++){
                int power=i;
                swap=value[power];
                for(int j=i+1;j<value.length;j++){
                    if(value[j]<swap){
                        power=j;
                        temp=k[j];
                        swap=value[j];
                    }
                }
                if(power!=i){
                    swap=value[i];
                    value[i]=value[power];
                    value[power]=swap;

                    int swap1=k[i];
                    k[i]=temp;
                    k[power]=swap1;

                }
            }
            lineOrder=new String(value);
        return k;
    }

    /**
     * Runs the same setup as the static initializer again.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("s");
        statusLabels=new String[]{
            "列表服务器","繁忙","爆满","良好","维护中"};
        lineCodes=new char[]{'a',':','1','8','<'};
    }

    /**
     * Drops the static caches: the image and icon reload on next use, and with lineOrder null
     * showLineMenu advances the state instead of building a menu.
     */
    public static void staticSuperCleaningRoutine() {
        halfPhotoImage = null;
        loadingIcon = null;
        lineNames = null;
        lineOrder = null;
    }
}
