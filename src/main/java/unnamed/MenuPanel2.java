package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * 菜单面板 - 显示菜单列表，管理用户交互
 */
public final class MenuPanel2 implements Screen {
    public String prefix = "";
    public String title;
    public Vector items;
    public String leftLink;
    public String rightLink;
    public MenuPanel2 subMenu;
    public String headerText;
    public TextLine headerItem;
    public int itemHeight;
    public int panelWidth;
    public int panelX;
    public int drawY;
    public int bottomY;
    public int usedHeight;
    public int totalHeight;
    public int topIndex;
    public int lastVisible;
    public int scrollStep;
    public int fixedCount;
    public int selectedIndex;
    public int upArrowY;
    public int downArrowY;
    public String[] menuNames;
    public int menuType;
    public boolean isMenu;
    public boolean hasScrollbar;
    public boolean dirty;
    public byte buttonKind;
    public boolean isRoot;
    public int listY;
    public int visibleCount;
    public int numberedItems;
    public boolean keepSelection;
    public char groupChar;
    public char align;
    public boolean showPhoto;
    public int visibleRows;
    public int actionCode;
    public int frameCounter;
    public static Button cursorIcon;
    public static Image halfPhotoImage;
    public String[] tailButtons;
    public static String[] sortNames;
    public static char[] LINE_CODES;
    public static String lineOrder;
    public static String menuPrefixList;
    public boolean animating;

    static {
        MultiME.classLoaded("gy");
        sortNames = new String[]{"\u5217\u8868\u670d\u52a1\u5668", "\u7e41\u5fd9", "\u7206\u6ee1", "\u826f\u597d", "\u7ef4\u62a4\u4e2d"};
        LINE_CODES = new char[]{'a', ':', '1', '8', '<'};
    }

    public MenuPanel2(int menuTypeParam) {
        keepSelection = false;
        animating = false;
        frameCounter = 2;
        menuType = menuTypeParam;
        headerItem = null;
        align = 'm';
        dirty = false;
        panelWidth = GameCanvas.screenWidth - 20;
        headerText = null;
        items = new Vector();
    }

    public final void paint(Graphics g) {
        if (headerText != null) {
            GameCanvas.drawBackground(g, headerText, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }

        if (headerItem != null) {
            headerItem.scrollState = 0;
            if (!dirty) {
                drawY += itemHeight;
                dirty = true;
            }
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            int alignedX = panelWidth;
            int adjustedX = panelX;
            switch (align) {
                case 'c':
                    alignedX = panelWidth;
                    adjustedX = panelX + (panelWidth - headerItem.width) / 2;
                    break;
                case 'l':
                    alignedX = headerItem.width;
                    adjustedX = panelX + 3;
                    break;
                case 'r':
                    alignedX = headerItem.width;
                    adjustedX = panelX + (panelWidth - headerItem.width) - 3;
            }

            if (actionCode != -1 && actionCode != -3) {
                GameCanvas.instance.drawFrame(g, panelX - 15, drawY - itemHeight - 2, panelWidth + 30, bottomY - drawY + itemHeight + 4);
            }

            if (hasScrollbar) {
                GameCanvas.instance.drawSideArrow(g, 30 + GameCanvas.frameCount % 4, drawY - itemHeight, 0);
                GameCanvas.instance.drawSideArrow(g, GameCanvas.screenWidth - (30 + GameCanvas.frameCount % 4) - 15, drawY - itemHeight, 1);
            }

            if (headerItem.width > panelWidth) {
                headerItem.maxWidth = panelWidth;
                headerItem.draw(g, 16777215, panelX, drawY - itemHeight, true);
            } else {
                headerItem.maxWidth = alignedX;
                headerItem.draw(g, 16777215, adjustedX, drawY - itemHeight, false);
            }
        }

        if (actionCode == 100) {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(5786911);
            g.fillRect(panelX - 5, drawY - 2, panelWidth + 10, bottomY - drawY + 2);
            g.setColor(16710297);
            g.drawRect(panelX - 5, drawY - 2, panelWidth + 10, bottomY - drawY + 2);
        } else if (actionCode == -3) {
            GameCanvas.drawBackground(g, "tou5", panelX, drawY - 2, panelWidth, bottomY - drawY + 2);
        } else if (actionCode != -1 && headerItem == null) {
            GameCanvas.instance.drawFrame(g, panelX - 15, drawY - 2, panelWidth + 30, bottomY - drawY + 4);
        }

        usedHeight = 0;
        if (animating) {
            ++frameCounter;
            if (frameCounter >= 0) {
                if (visibleCount < items.size()) {
                    if (usedHeight <= bottomY - drawY) {
                        ++visibleCount;
                    }
                } else {
                    animating = false;
                }

                frameCounter = 0;
            }

            for (int i = 0; i < visibleCount; ++i) {
                TextLine lineItem = (TextLine) items.elementAt(i);
                lineItem.scrollState = 1;
                lineItem.scrollDelay = 1000;
                lineItem.maxWidth = panelWidth;
                if (usedHeight + lineItem.height > bottomY - drawY) {
                    break;
                }

                lineItem.draw(g, 0, panelX, drawY + usedHeight, i == selectedIndex + fixedCount && menuType == 3 && lineItem.width > panelWidth);
                usedHeight += lineItem.height;
            }

            lastVisible = items.size() - 1;
        } else {
            listY = -1000;

            int i;
            TextLine lineItem;
            for (i = 0; i < fixedCount; ++i) {
                lineItem = (TextLine) items.elementAt(i);
                g.setClip(panelX, drawY, panelWidth, bottomY - drawY);
                lineItem.draw(g, 16777215, panelX, drawY + usedHeight, lineItem.width > lineItem.maxWidth);
                usedHeight += lineItem.height;
            }

            listY = drawY + usedHeight;
            if (i < topIndex) {
                i = topIndex;
            }

            boolean done = false;
            visibleRows = 0;

            boolean isSelected;
            for (isSelected = false; usedHeight <= bottomY - drawY; ++i) {
                if (i == items.size()) {
                    done = true;
                    break;
                }

                ++visibleRows;
                lineItem = (TextLine) items.elementAt(i);
                if (!keepSelection) {
                    lineItem.scrollState = 0;
                }

                if (lineItem.scrollState == 1) {
                    isSelected = true;
                }

                if (lineItem.scrollState == 2 && !isSelected) {
                    lineItem.scrollState = 1;
                    isSelected = true;
                }

                if (drawY + usedHeight + lineItem.height > bottomY) {
                    break;
                }

                g.setClip(panelX, drawY, panelWidth, bottomY - drawY);
                if (i == selectedIndex + fixedCount && (menuType == 3 || menuType == 31)) {
                    g.setColor(11112142);
                    g.fillRect(panelX, drawY + usedHeight, panelWidth, lineItem.height);
                }

                lineItem.maxWidth = panelWidth;
                lineItem.draw(g, 0, panelX, drawY + usedHeight, i == selectedIndex + fixedCount && menuType == 3 && lineItem.width > lineItem.maxWidth);
                usedHeight += lineItem.height;
                lastVisible = i;
            }

            if (!done) {
                --visibleRows;
            }

            if (!isSelected) {
                keepSelection = false;
            }
        }

        if (title != null) {
            GameCanvas.instance.drawFrame(g, panelX - 15, bottomY + 7, panelWidth + 30, GameCanvas.fontHeight + 6);
            g.setColor(14180222);
            g.fillRect(panelX, bottomY + 10, panelWidth, GameCanvas.fontHeight);
            g.setColor(16777215);
            g.drawString(title, GameCanvas.screenWidth / 2, bottomY + 10, 17);
            if (cursorIcon == null) {
                cursorIcon = ButtonFactory.create(203);
            } else {
                cursorIcon.draw(g, null, GameCanvas.screenWidth - 33, bottomY + 22, 1, GameCanvas.frameCount);
            }
        }

        upArrowY = -1000;
        downArrowY = -1000;
        if (totalHeight > bottomY - drawY && menuType != 6) {
            int offset = GameCanvas.frameCount % 4;
            if (!animating) {
                if (topIndex > fixedCount) {
                    upArrowY = drawY + 0 - offset + 3;
                    GameCanvas.instance.drawScrollArrow(g, panelWidth, upArrowY, 2);
                }

                if (lastVisible < items.size() - 1) {
                    downArrowY = bottomY - 12 + offset;
                    GameCanvas.instance.drawScrollArrow(g, panelWidth, downArrowY, 3);
                }
            }
        }

        if (tailButtons != null) {
            GameCanvas.instance.drawSoftKeys(g, tailButtons[1], tailButtons[3], buttonKind == 2);
        }

        if (subMenu != null) {
            subMenu.paint(g);
        }

        if (showPhoto) {
            if (halfPhotoImage == null) {
                halfPhotoImage = GameCanvas.loadImage("halfPhoto");
            }

            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.drawImage(halfPhotoImage, GameCanvas.screenWidth - 10, drawY - 4, 40);
        }
    }

    public final int handleKey(int keyCode) {
        int keyAction = GameCanvas.toGameAction(keyCode);
        if (keepSelection) {
            keepSelection = false;
            return -1000;
        }

        if (animating) {
            animating = false;
            return -1000;
        }

        String menuName;
        if (subMenu != null) {
            if (keyCode == -7) {
                subMenu = null;
            } else if (keyCode != -6 && keyAction != 8) {
                moveSelection(subMenu, keyAction);
            } else {
                menuName = prefix;
                if (menuType == 3) {
                    TextLine linex = (TextLine) items.elementAt(selectedIndex + fixedCount);
                    menuName = menuName + linex.command;
                }

                TextLine line;
                (line = (TextLine) subMenu.items.elementAt(subMenu.selectedIndex + subMenu.fixedCount)).command = expandPlaceholders(line.command);
                menuName = menuName + line.command;
                GameCanvas.sendCommand(menuName);
                subMenu = null;
                GameCanvas.screenManager.locked = false;
                GameCanvas.screenManager.screens.removeElement(this);
            }
        } else if (menuType != 3 && menuType != 31) {
            if (keyAction == 1) {
                if (totalHeight > bottomY - drawY && topIndex > 0) {
                    --topIndex;
                }

                return -1000;
            }

            if (keyAction == 6) {
                if (totalHeight > bottomY - drawY && lastVisible < items.size() - 1) {
                    ++topIndex;
                }
            } else if (keyAction == 2) {
                if (topIndex > 0) {
                    lastVisible = topIndex - 1;

                    for (int h = 0; lastVisible >= 0; --lastVisible) {
                        TextLine lineItem = (TextLine) items.elementAt(lastVisible);
                        h += lineItem.height;
                        if (h > bottomY - drawY) {
                            topIndex = lastVisible + 1;
                            return -1000;
                        }
                    }

                    topIndex = 0;
                    return -1000;
                }

                if (leftLink != null) {
                    GameCanvas.sendCommand(leftLink);
                    leftLink = null;
                    GameCanvas.screenManager.screens.removeElement(this);
                    GameCanvas.screenManager.locked = false;
                }
            } else if (keyAction == 5) {
                if (lastVisible < items.size() - 1) {
                    topIndex = lastVisible + 1;
                    if (topIndex > items.size() - usedHeight / GameCanvas.fontHeight) {
                        topIndex = items.size() - usedHeight / GameCanvas.fontHeight + 1;
                    }
                } else if (rightLink != null) {
                    GameCanvas.sendCommand(rightLink);
                    leftLink = null;
                    GameCanvas.screenManager.screens.removeElement(this);
                    GameCanvas.screenManager.locked = false;
                }
            } else if (tailButtons == null && menuType == 2) {
                if (groupChar > '\u0000') {
                    openNextGroup(this, groupChar);
                }

                GameCanvas.screenManager.screens.removeElement(this);
                GameCanvas.screenManager.locked = false;
            } else if (tailButtons != null) {
                if (tailButtons[1] != null && keyCode == -6) {
                    if (menuNames != null) {
                        subMenu = GameCanvas.screenManager.createMenu(buildSelectMenu(), false);
                    } else {
                        runAction(prefix + tailButtons[0]);
                    }
                } else if (tailButtons[3] != null && keyCode == -7) {
                    runAction(prefix + tailButtons[2]);
                }
            }
        } else if (keyCode == -7) {
            if (!isRoot && (!isMenu || isMenu && groupChar > 'a')) {
                openNextGroup(this, groupChar);
                GameCanvas.screenManager.screens.removeElement(this);
            } else {
                GameCanvas.screenManager.screens.removeElement(this);
            }
        } else if (keyCode >= 48 && keyCode <= 57) {
            int index;
            if (numberedItems == 11 && keyCode == 48) {
                index = 9;
            } else {
                index = keyCode - 49;
            }

            selectItem(index);
        } else if (keyCode != -6 && keyAction != 8) {
            moveSelection(this, keyAction);
        } else {
            if (isRoot) {
                SessionState.counter = 0;
                GameCanvas.endTimer = 60;
            }

            selectItem(selectedIndex);
        }

        return -1000;
    }

    public final int[] handlePointer(int[] point) {
        int prevIndex;
        int h;
        TextLine lineItem;
        int i;
        if (point != null) {
            if (hasScrollbar && GameCanvas.isInRect(point, panelX, drawY - 35, 30, 35)) {
                if (leftLink != null) {
                    GameCanvas.sendCommand(leftLink);
                    leftLink = null;
                    GameCanvas.screenManager.screens.removeElement(this);
                    GameCanvas.screenManager.locked = false;
                }

                return null;
            }

            if (hasScrollbar && GameCanvas.isInRect(point, panelX + panelWidth - 30, drawY - 35, 30, 35)) {
                if (rightLink != null) {
                    GameCanvas.sendCommand(rightLink);
                    leftLink = null;
                    GameCanvas.screenManager.screens.removeElement(this);
                    GameCanvas.screenManager.locked = false;
                }

                return null;
            }

            if (GameCanvas.isLeftSoftKey(point) && menuType != 5) {
                GameCanvas.pressedPoint = null;
                this.handleKey(-6);
                return null;
            }

            if (GameCanvas.isRightSoftKey(point) && menuType != 5) {
                GameCanvas.pressedPoint = null;
                this.handleKey(-7);
                return null;
            }

            if (upArrowY >= 0 && GameCanvas.isInRect(point, panelWidth, upArrowY - 10, 40, 28)) {
                prevIndex = GameCanvas.instance.getKeyCode(2);
                this.handleKey(prevIndex);
                GameCanvas.pressedPoint = null;
                return null;
            }

            if (downArrowY >= 0 && GameCanvas.isInRect(point, panelWidth, downArrowY - 10, 40, 38)) {
                prevIndex = GameCanvas.instance.getKeyCode(5);
                this.handleKey(prevIndex);
                GameCanvas.pressedPoint = null;
                return null;
            }

            if (menuType == 2 && subMenu == null) {
                this.handleKey(53);
                return null;
            }

            if ((menuType == 3 || menuType == 31) && listY >= 0 && subMenu == null) {
                i = 0;
                prevIndex = fixedCount == topIndex ? fixedCount : fixedCount - (topIndex - fixedCount);

                for (h = fixedCount; h < fixedCount + visibleRows; ++h) {
                    lineItem = (TextLine) items.elementAt(h);
                    if (GameCanvas.isInRect(point, 0, listY + i, GameCanvas.screenWidth, lineItem.height)) {
                        if (selectedIndex != h - prevIndex) {
                            selectedIndex = h - prevIndex;
                        } else {
                            this.handleKey(-6);
                        }

                        return null;
                    }

                    i += lineItem.height;
                }
            } else if (subMenu != null) {
                i = 0;

                for (h = 0; h < subMenu.items.size(); ++h) {
                    lineItem = (TextLine) subMenu.items.elementAt(h);
                    if (GameCanvas.isInRect(point, 0, subMenu.listY + i, subMenu.panelWidth, lineItem.height)) {
                        if (subMenu.selectedIndex != h) {
                            subMenu.selectedIndex = h;
                        } else {
                            this.handleKey(-6);
                        }

                        return null;
                    }

                    i += lineItem.height;
                }
            }

            if (GameCanvas.handleScreenTap(this)) {
                return null;
            }

            return null;
        } else if (GameCanvas.pressedPoint != null) {
            if ((menuType == 3 || menuType == 31) && listY >= 0 && subMenu == null) {
                i = 0;

                for (h = fixedCount; h < items.size(); ++h) {
                    lineItem = (TextLine) items.elementAt(h);
                    if (GameCanvas.isInRect(GameCanvas.pressedPoint, 0, listY + i, GameCanvas.screenWidth, lineItem.height) && GameCanvas.pressDuration > 7) {
                        this.handleKey(-6);
                        GameCanvas.pressedPoint = null;
                        return null;
                    }

                    i += lineItem.height;
                }
            } else if (subMenu != null) {
                i = 0;

                for (h = 0; h < subMenu.items.size(); ++h) {
                    lineItem = (TextLine) subMenu.items.elementAt(h);
                    if (GameCanvas.isInRect(GameCanvas.pressedPoint, 0, subMenu.listY + i, subMenu.panelWidth, lineItem.height) && GameCanvas.pressDuration > 7) {
                        this.handleKey(-6);
                        GameCanvas.pressedPoint = null;
                        return null;
                    }

                    i += lineItem.height;
                }
            }

            return null;
        }

        return point;
    }

    private void moveSelection(MenuPanel2 otherMenu, int keyAction) {
        int visibleRangeSize = otherMenu.lastVisible - otherMenu.topIndex + 1;
        if (otherMenu.scrollStep < visibleRangeSize) {
            otherMenu.scrollStep = visibleRangeSize;
        }

        int i;
        if (keyAction == 1) {
            if (otherMenu.selectedIndex > 0) {
                --otherMenu.selectedIndex;
            } else {
                otherMenu.selectedIndex = otherMenu.items.size() - otherMenu.fixedCount - 1;
            }
        } else if (keyAction == 6) {
            if (otherMenu.selectedIndex < otherMenu.items.size() - otherMenu.fixedCount - 1) {
                ++otherMenu.selectedIndex;
            } else {
                otherMenu.selectedIndex = 0;
            }
        } else if (keyAction == 2) {
            if (otherMenu.topIndex > otherMenu.fixedCount) {
                otherMenu.topIndex -= otherMenu.scrollStep;
                otherMenu.lastVisible -= otherMenu.scrollStep;
                otherMenu.selectedIndex -= otherMenu.scrollStep;
                if (otherMenu.topIndex < otherMenu.fixedCount) {
                    otherMenu.topIndex = otherMenu.fixedCount;
                }

                if (otherMenu.selectedIndex < 0) {
                    otherMenu.selectedIndex = 0;
                }
            } else if (leftLink != null) {
                GameCanvas.sendCommand(leftLink);
                leftLink = null;
                GameCanvas.screenManager.screens.removeElement(this);
            }
        } else if (keyAction == 5) {
            if (otherMenu.lastVisible < otherMenu.items.size() - 1) {
                otherMenu.topIndex += otherMenu.scrollStep;
                otherMenu.lastVisible += otherMenu.scrollStep;
                otherMenu.selectedIndex += otherMenu.scrollStep;
                i = otherMenu.items.size() - 1 - otherMenu.topIndex;
                if (i < 0) {
                    otherMenu.topIndex += i;
                }

                i = otherMenu.items.size() - 1 - otherMenu.fixedCount - otherMenu.selectedIndex;
                if (i < 0) {
                    otherMenu.selectedIndex += i;
                }
            } else if (rightLink != null) {
                GameCanvas.sendCommand(rightLink);
                leftLink = null;
                GameCanvas.screenManager.screens.removeElement(this);
            }
        }

        while (otherMenu.topIndex > otherMenu.selectedIndex + otherMenu.fixedCount) {
            --otherMenu.topIndex;
        }

        for (i = 0; otherMenu.lastVisible + i < otherMenu.selectedIndex + otherMenu.fixedCount; ++i) {
            ++otherMenu.topIndex;
        }

    }

    private void selectItem(int index) {
        if (index < 0 || index + fixedCount >= items.size()) {
            return;
        }
        selectedIndex = index;
        TextLine selectedItem = (TextLine) items.elementAt(selectedIndex + fixedCount);
        selectedItem.command = expandPlaceholders(selectedItem.command);
        int delimiterPos;
        if ((delimiterPos = selectedItem.text.indexOf('\u0018')) > 0) {
            if (menuNames == null) {
                addMenuEntries(selectedItem, delimiterPos);
                GameCanvas.screenManager.screens.removeElement(this);
                return;
            }

            StringBuffer buffer = new StringBuffer("<menu(s)(nonum)>");
            char ch;
            if ((ch = selectedItem.text.charAt(delimiterPos + 1)) == 'z') {
                for (int i = 0; i < menuNames.length; ++i) {
                    buffer.append('|');
                    buffer.append(menuNames[i]);
                }
            } else {
                // digits and letters after the delimiter index into menuNames (0-9, a=10, ...)
                for (int i = delimiterPos + 1; i < selectedItem.text.length(); ++i) {
                    if ((ch = selectedItem.text.charAt(i)) >= 'a') {
                        ch = (char) ((ch = (char) (ch - 97)) + 10);
                    } else {
                        ch = (char) (ch - 48);
                    }

                    if (ch >= 0 && ch < '$') {
                        buffer.append('|');
                        buffer.append(menuNames[ch]);
                    }
                }
            }

            subMenu = GameCanvas.screenManager.createMenu(buffer.toString(), false);
            return;
        }

        String command;
        if (isMenu) {
            char prefixChar = selectedItem.command.charAt(0);
            if (prefixChar == '1') {
                GameCanvas.selectedLine = selectedItem.command.substring(1);
                lineOrder = Tokenizer3.split(menuPrefixList, ",")[selectedIndex + fixedCount];
                if (lineOrder.length() == 1 && lineOrder.charAt(0) == '0') {
                    GameCanvas.pendingPrefix = prefix;
                    GameCanvas.messages = 133;
                    GameCanvas.finishMenu();
                    GameCanvas.screenManager.screens.removeElement(this);
                    return;
                }

                SessionState.selectedName = selectedItem.text.substring(selectedItem.text.indexOf(".") + 1).trim();
                showLineList(null);
                GameCanvas.screenManager.screens.removeElement(this);
                return;
            }

            if (prefixChar == '\u001c' || prefixChar == '\u001b') {
                GameCanvas.sendCommand(selectedItem.command);
                GameCanvas.screenManager.screens.removeElement(this);
            }

            return;
        }

        if ((command = prefix + selectedItem.command).length() > 0) {
            GameCanvas.sendCommand(command);
        }

        GameCanvas.screenManager.screens.removeElement(this);
    }

    private String buildSelectMenu() {
        StringBuffer menuBuilder = new StringBuffer("<menu(s)(nonum)>");

        for (int i = 0; i < menuNames.length; ++i) {
            menuBuilder.append('|');
            menuBuilder.append(menuNames[i]);
        }

        return menuBuilder.toString();
    }

    private void runAction(String actionCode) {
        if (actionCode.equals("\u001b")) {
            openNextGroup(this, groupChar);
        } else if ((actionCode = expandPlaceholders(actionCode)).length() > 0) {
            GameCanvas.sendCommand(actionCode);
        }

        if (menuType == 2 || menuType == 4) {
            GameCanvas.screenManager.locked = false;
        }

        GameCanvas.screenManager.screens.removeElement(this);
    }

    private static String expandPlaceholders(String text) {
        int pos;
        if ((pos = text.indexOf("mps")) > -1) {
            StringBuffer buffer = new StringBuffer(text.substring(0, pos));
            Enumeration partnerIds = GameCanvas.partners.partnerIds();

            while (partnerIds.hasMoreElements()) {
                buffer.append((String) partnerIds.nextElement());
                buffer.append(",");
            }

            text = buffer.toString();
        }

        return text;
    }

    public static void openNextGroup(MenuPanel2 currentMenu, char currentGroup) {
        String nextGroup = null;

        // pop stacked menus until one without a group or with a lower group is found
        while (!GameCanvas.menuStack.empty()) {
            nextGroup = (String) GameCanvas.menuStack.pop();
            int gPos = nextGroup.indexOf("(g:");
            if (gPos < 0) {
                break;
            }

            char gChar = nextGroup.charAt(gPos + 3);
            if (gChar < currentGroup) {
                break;
            }
            nextGroup = null;
        }

        if (nextGroup != null) {
            GameCanvas.pendingMenus.addElement(nextGroup);
            GameCanvas.menuStack.push(nextGroup);
            if (currentGroup > 'a' && currentGroup < 'y' && (currentGroup - 'a') % 2 == 0) {
                if (currentMenu == null) {
                    GameCanvas.sendCommand("?");
                } else if (!currentMenu.isMenu) {
                    GameCanvas.sendCommand(currentMenu.prefix + "?");
                }
            }
        } else {
            if (currentMenu != null) {
                GameCanvas.sendCommand(currentMenu.prefix + "?");
            } else {
                GameCanvas.sendCommand("?");
            }

            GameCanvas.menuOpen = false;
        }

    }

    private void addMenuEntries(TextLine selectedItem, int arrowPos) {
        String flags;
        if (selectedItem.text.charAt(arrowPos + 1) == 's') {
            int endPos;
            if ((endPos = selectedItem.text.indexOf("|", arrowPos + 2)) == -1) {
                flags = selectedItem.text.substring(arrowPos + 2).trim();
            } else {
                flags = selectedItem.text.substring(arrowPos + 2, endPos);
            }

            String entry = "<r>select" + flags + ",";
            if (prefix != null) {
                entry = entry + prefix;
            }

            entry = entry + selectedItem.command;
            GameCanvas.pendingMenus.addElement(entry);
        } else {
            StringBuffer buffer = new StringBuffer("<menu");
            if (groupChar >= 'a') {
                buffer.append("(g:");
                buffer.append((char) (groupChar + 1));
                buffer.append(")");
            }

            if (headerText != null) {
                buffer.append("(tou:");
                buffer.append(headerText.substring(3));
                buffer.append(")");
            }

            buffer.append(">");
            buffer.append(selectedItem.text.substring(selectedItem.text.indexOf(".") + 1, arrowPos));
            int endPos;
            if ((endPos = selectedItem.text.indexOf(";", arrowPos + 1)) < 0) {
                endPos = selectedItem.text.length();
            }

            flags = selectedItem.text.substring(arrowPos + 1);
            String[] tokens = Tokenizer3.split(flags, ";");

            for (int i = 0; i < tokens.length; ++i) {
                if (tokens[i].length() > 0) {
                    char token = tokens[i].charAt(0);
                    tokens[i] = tokens[i].trim();
                    String prompt;
                    if (token >= 'a' && token < 's') {
                        for (int j = 0; j < tokens[i].length(); ++j) {
                            char ch = tokens[i].charAt(j);
                            if ((prompt = (String) GameCanvas.textTable.lookup("" + ch, GameCanvas.frameCount)) == null || prompt.equals("")) {
                                prompt = GameCanvas.letterLabels[ch - 97];
                            }

                            buffer.append("|[");
                            if (prefix != null) {
                                buffer.append(prefix);
                            }

                            buffer.append(selectedItem.command);
                            buffer.append(" ");
                            buffer.append(ch);
                            buffer.append("]");
                            buffer.append(prompt);
                        }
                    } else {
                        prompt = tokens[i];
                        int rbPos = prompt.indexOf("]");
                        buffer.append("|[");
                        if (prefix != null) {
                            buffer.append(prefix);
                        }

                        buffer.append(selectedItem.command);
                        buffer.append(" ");
                        buffer.append(prompt.substring(1, rbPos));
                        buffer.append("]");
                        buffer.append(prompt.substring(rbPos + 1));
                    }
                }
            }

            GameCanvas.pendingMenus.addElement(buffer.toString());
        }

    }

    public final byte getLayoutHint(Vector lineSegments) {
        return 0;
    }

    public final int appendItems(String text, char initialColor, int textNum) {
        int i = 0;
        int totalWidth = 0;
        char color = initialColor;

        while (i < text.length()) {
            TextLine currentItem = new TextLine();
            i = currentItem.parse(text, i, textNum, color, initialColor);
            color = TextLine.lastColor;
            totalWidth += currentItem.height;
            totalHeight += currentItem.height;
            if (animating) {
                currentItem.scrollState = 2;
            }

            items.addElement(currentItem);
        }

        return totalWidth;
    }

    public static void showLineList(String title) {
        if (lineOrder != null && lineOrder.length() != 0) {
            if (title == null) {
                title = "\u9009\u7ebf\u5217\u8868:";
            }

            StringBuffer buffer = new StringBuffer("<menu(g:a)(b)>");
            buffer.append(title);
            int[] lineIds = sortLineCodes();

            for (int i = 0; i < MenuPanel2.lineOrder.length(); ++i) {
                buffer.append("|[" + '\u001b' + "selectLine" + lineIds[i] + "]" + '\u001b' + LINE_CODES[MenuPanel2.lineOrder.charAt(i) - 48] + lineIds[i] + "\u7ebf(" + sortNames[MenuPanel2.lineOrder.charAt(i) - 48] + ")");
            }

            buffer.append("|[" + '\u001b' + "updateLine]\u5237\u65b0\u5404\u7ebf\u72b6\u6001");
            GameCanvas.pendingMenus.addElement(buffer.toString());
        } else {
            GameCanvas.finishMenu();
        }

    }

    private static int[] sortLineCodes() {
        char[] stateChars = MenuPanel2.lineOrder.toCharArray();
        int[] originalIndices = new int[MenuPanel2.lineOrder.length()];

        int tempInt;
        for (tempInt = 0; tempInt < originalIndices.length; ++tempInt) {
            originalIndices[tempInt] = tempInt + 1;
        }

        tempInt = 1;

        for (int i = 0; i < stateChars.length; ++i) {
            int minIndex = i;
            char minChar = stateChars[i];

            for (int j = i + 1; j < stateChars.length; ++j) {
                if (stateChars[j] < minChar) {
                    minIndex = j;
                    tempInt = originalIndices[j];
                    minChar = stateChars[j];
                }
            }

            if (minIndex != i) {
                char temp = stateChars[i];
                stateChars[i] = stateChars[minIndex];
                stateChars[minIndex] = temp;
                int tempVal = originalIndices[i];
                originalIndices[i] = tempInt;
                originalIndices[minIndex] = tempVal;
            }
        }

        MenuPanel2.lineOrder = new String(stateChars);
        return originalIndices;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("gy");
        sortNames = new String[]{"\u5217\u8868\u670d\u52a1\u5668", "\u7e41\u5fd9", "\u7206\u6ee1", "\u826f\u597d", "\u7ef4\u62a4\u4e2d"};
        LINE_CODES = new char[]{'a', ':', '1', '8', '<'};
    }

    public static void staticSuperCleaningRoutine() {
        halfPhotoImage = null;
        cursorIcon = null;
        menuPrefixList = null;
        lineOrder = null;
    }

}
