/*
 * Draws and drives a scrollable text panel that also serves as a menu. addItems wraps markup into
 * TextMarkup lines stored in items, and draw paints them each frame together with an optional
 * title, frame, footer, scroll arrows, soft keys, a nested subMenu and a photo. handleKey and
 * handleTouch move the selection or the page, or turn the chosen item into a command for
 * AppMain.sendCommand, a menu string queued on AppMain.pendingScreens, or a nested subMenu; most
 * finishing paths remove the panel from AppMain.screen.panels. draw recomputes lastVisible,
 * pageItemCount, contentEndY and the arrow positions that the input handlers read, so input relies
 * on at least one earlier draw.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class MessageBox implements BattleCallback {
  /**
   * Holds TextMarkup lines. Indices below itemOffset are a fixed header painted at the top of the
   * area; entries from itemOffset onward can be scrolled and selected.
   */
  public Vector items;

  // 打字机动画状态
  public boolean reflow = false;
  /**
   * While true, draw paints items from index 0 and shows one more on each frame where
   * animationTick is not negative. Any key press clears it.
   */
  public boolean animating = false;
  /**
   * draw increments this first and then resets it to 0 whenever it is not negative. With the start
   * value 2 and later 0, a new item appears every frame; a negative value delays the reveal by
   * that many frames.
   */
  public int animationTick = 2;
  /**
   * Number of items the reveal animation paints. It only grows, up to items.size().
   */
  public int visibleCount;
  /**
   * The value 2 is passed as the flag argument to drawSoftKeys.
   */
  public byte variant;
  /**
   * 'c', 'l' and 'r' place the title; any other value, including the constructor's 'm', uses the
   * default case, which starts at left and spans the full width.
   */
  public char alignment;
  /**
   * listTop and listBottom bound the item area vertically. Their difference is the page height
   * that every fit test uses.
   */
  public int listTop;
  public int listBottom;
  /**
   * Set by draw to the height painted in the last frame. Right-paging in handleKey reads it later,
   * divided by the font height.
   */
  public int accumulatedHeight;
  /**
   * Sum of the line heights of every item that addItems has ever added. Scrolling and the arrows
   * are enabled only when this exceeds the page height.
   */
  public int totalHeight;
  public int firstVisible;
  public int lastVisible;
  /**
   * Relative to itemOffset, so the absolute index of the selected item is selectedIndex +
   * itemOffset.
   */
  public int selectedIndex;
  public int width;
  public int itemOffset;
  /**
   * The first draw with a title moves listTop down by scrollStep once, and the title is painted at
   * listTop - scrollStep. The result is that the title sits above the list rather than on top of
   * it.
   */
  public boolean scrollInit;
  public int scrollStep;
  // 左右翻页时每次移动的条目数
  public int pageSize;
  /**
   * Prepended to commands built from item labels.
   */
  public String prefix = "";
  /**
   * When set, draw paints it over this panel and handleKey routes keys to it.
   */
  public MessageBox subMenu;

  public boolean closeOnBack;
  public boolean inline;
  /**
   * Modes 3 and 31 give a highlighted, selectable list. In mode 2 most keys close the panel, mode
   * 5 ignores soft-key touches, and mode 6 hides the scroll arrows.
   */
  public int mode;
  /**
   * Compared with the character after "(g:" in stacked menus by showGroupMenu. buildMenuEntry
   * writes groupChar + 1 into the menus it creates.
   */
  public char groupChar;
  public int left;

  public TextMarkup titleItem;
  public String footerText;
  /**
   * Loaded on the first frame that shows a footer and painted from the next frame on.
   */
  public static Sprite arrowIcon;
  public boolean showArrows;
  public String[] menuNames;
  /**
   * Background name drawn full screen. buildMenuEntry copies its text after the first three
   * characters into a "(tou:" marker.
   */
  public String touchCode;

  public static Image halfPhotoImage;
  // 在列表右上方绘制 halfPhoto 图片
  public boolean showPhoto;
  /**
   * Selects the box style: -1 draws no frame, -3 draws the "tou5" background, 100 draws a filled
   * rectangle, and any other value draws the canvas frame.
   */
  public int pendingAction;
  /**
   * Comma-separated codes, indexed by the absolute item index when an inline line item is chosen.
   */
  public static String lineCodes;
  /**
   * Each character is a digit; subtracting 48 from it indexes statusCodes and statusLabels, so
   * only '0' to '4' are in range.
   */
  public static String lineSelection;
  /**
   * rightLink is sent when paging forward past the last item, and pendingLink when paging back
   * from the top or when the left arrow is tapped.
   */
  public String rightLink;
  public String pendingLink;
  /**
   * Entries 1 and 3 are the left and right soft-key labels; entries 0 and 2 are the commands those
   * keys run.
   */
  public String[] actionTexts;
  public int pageItemCount;
  /**
   * upArrowY, downArrowY and contentEndY hold -1000 when absent. handleTouch acts on them only
   * when they are 0 or more.
   */
  public int upArrowY;
  public int downArrowY;
  public int contentEndY;
  /**
   * When it is 11, the '0' key (48) selects index 9 instead of being rejected.
   */
  public int keyState;
  /**
   * statusLabels and statusCodes are parallel arrays indexed by a digit from lineSelection.
   */
  public static String[] statusLabels;
  public static char[] statusCodes;

  static {
    MultiME.classLoaded("O00O0O");
    statusLabels = new String[]{"列表服务器", "繁忙", "爆满", "良好", "维护中"};
    statusCodes = new char[]{'a', ':', '1', '8', '<'};
  }

  /**
   * Leaves listTop, listBottom, left and the scroll state at zero for the caller to set. The width
   * is the screen width minus 20.
   */
  public MessageBox(int type) {
    mode = type;
    titleItem = null;
    alignment = 'm';
    scrollInit = false;
    width = AppMain.screenWidth - 20;
    touchCode = null;
    items = new Vector();
  }

  /**
   * Paints in a fixed order: background, title, frame, items, footer, arrows, soft keys, subMenu,
   * photo. Drawing subMenu late is what makes it overlay the list.
   */
  public final void draw(Graphics g) {
    if (touchCode != null) {
      AppMain.drawBackground(g, touchCode, 0, 0, AppMain.screenWidth, AppMain.screenHeight);
    }
    if (titleItem != null) {
      titleItem.revealStep = 0;
      // 对齐
      if (!scrollInit) {
        // The scrollInit guard keeps this shift from being added again on every frame.
        listTop += scrollStep;
        scrollInit = true;
      }
      g.setClip(0, 0, AppMain.screenWidth, AppMain.screenHeight);
      int x, textX;
      switch (alignment) {
        case 'c':
          // Centred example: left 10, width 300 and lineWidth 100 give textX = 10 + 100 = 110.
          textX = left + (width - titleItem.lineWidth) / 2;
          x = width;
          break;
        case 'l':
          x = titleItem.lineWidth;
          textX = left + 3;
          break;
        case 'r':
          x = titleItem.lineWidth;
          textX = left + (width - titleItem.lineWidth) - 3;
          break;
        default:
          textX = left;
          x = width;
      }
      if (pendingAction != -1) {
        if (pendingAction != -3) {
          // This frame grows upward by scrollStep so that it also encloses the title. The frame at
          // the later titleItem == null check is skipped to avoid drawing a second one.
          AppMain.canvas.drawFrame(g, left - 15, listTop - scrollStep - 2, width + 30, listBottom - listTop + scrollStep + 4);
        }
      }
      if (showArrows) {
        AppMain.canvas.drawSideArrow(g, 30 + AppMain.tick % 4, listTop - scrollStep, 0);
        AppMain.canvas.drawSideArrow(g, AppMain.screenWidth - (30 + AppMain.tick % 4) - 15, listTop - scrollStep, 1);
      }
      // A title wider than the area is painted at left with the full width and true as the last
      // paint argument, the same flag a selected, too-wide item gets.
      if (titleItem.lineWidth > width) {
        titleItem.totalWidth = width;
        titleItem.paint(g, 16777215, left, listTop - scrollStep, true);
      } else {
        titleItem.totalWidth = x;
        titleItem.paint(g, 16777215, textX, listTop - scrollStep, false);
      }
    }
    if (pendingAction == 100) {
      g.setClip(0, 0, AppMain.screenWidth, AppMain.screenHeight);
      g.setColor(5786911);
      g.fillRect(left - 5, listTop - 2, width + 10, listBottom - listTop + 2);
      g.setColor(16710297);
      g.drawRect(left - 5, listTop - 2, width + 10, listBottom - listTop + 2);
    } else if (pendingAction == -3) {
      AppMain.drawBackground(g, "tou5", left, listTop - 2, width, listBottom - listTop + 2);
    } else if (pendingAction != -1) {
      if (titleItem == null) {
        AppMain.canvas.drawFrame(g, left - 15, listTop - 2, width + 30, listBottom - listTop + 4);
      }
    } // pendingAction == -1 不绘制边框

    accumulatedHeight = 0;
    int draw_i;
    int itemIndex;
    if (animating) {
      this.animationTick++;

      if (animationTick >= 0) {
        if (visibleCount < items.size()) {
          if (accumulatedHeight <= listBottom - listTop) {
            ++visibleCount;
          }
        } else {
          animating = false;
        }

        this.animationTick = 0;
      }

      for (draw_i = 0; draw_i < visibleCount; ++draw_i) {
        TextMarkup draw_t = (TextMarkup) items.elementAt(draw_i);
        draw_t.revealStep = 1;
        draw_t.revealLimit = 1000;
        draw_t.totalWidth = width;
        // Stops at the first item that would overflow the page.
        if (accumulatedHeight + draw_t.lineHeight > listBottom - listTop) {
          break;
        }
        draw_t.paint(g, 0, left, listTop + accumulatedHeight, draw_i == selectedIndex + itemOffset && mode == 3 && draw_t.lineWidth > width);
        accumulatedHeight += draw_t.lineHeight;
      }

      // Marks the list as fully shown, which keeps the down arrow hidden and stops paging while
      // the reveal runs.
      lastVisible = items.size() - 1;
    } else {
      contentEndY = -1000;
      int cursorOffset;
      // Header items before itemOffset are painted first, clipped to the area, and each time
      // ignore firstVisible.
      for (cursorOffset = 0; cursorOffset < itemOffset; ++cursorOffset) {
        TextMarkup draw_t = (TextMarkup) items.elementAt(cursorOffset);
        g.setClip(left, listTop, width, listBottom - listTop);
        draw_t.paint(g, 16777215, left, listTop + accumulatedHeight, draw_t.lineWidth > draw_t.totalWidth);
        accumulatedHeight += draw_t.lineHeight;

      }

      // The screen y where the selectable part starts; handleTouch measures tapped rows from here.
      contentEndY = listTop + accumulatedHeight;

      itemIndex = cursorOffset;
      // Selectable painting starts at firstVisible but never before itemOffset.
      if (cursorOffset < firstVisible) {
        itemIndex = firstVisible;
      }

      boolean itemCategory = false;
      this.pageItemCount = 0;
      boolean flag = true;

      // pageItemCount also counts the item that overflowed, and the flag decrement below removes
      // it. Example: a page height of 100 with 30-pixel items paints 3 items, counts a 4th, then
      // corrects to 3.
      while (accumulatedHeight <= listBottom - listTop) {
        if (itemIndex == items.size()) {
          flag = false;
          break;
        }

        ++this.pageItemCount;
        TextMarkup item = (TextMarkup) items.elementAt(itemIndex);
        // Outside reflow every item shows fully. During reflow, a step-2 item is promoted to step
        // 1 only when no earlier item on the page is at step 1, so items reveal one at a time.
        if (!this.reflow) {
          item.revealStep = 0;
        }

        if (item.revealStep == 1) {
          itemCategory = true;
        }

        if (item.revealStep == 2 && !itemCategory) {
          item.revealStep = 1;
          itemCategory = true;
        }

        if (listTop + accumulatedHeight + item.lineHeight > listBottom) {
          break;
        }

        g.setClip(left, listTop, width, listBottom - listTop);
        // Highlights the selected row only in the selectable modes.
        if (itemIndex == selectedIndex + itemOffset && (mode == 3 || mode == 31)) {
          g.setColor(11112142);
          g.fillRect(left, listTop + accumulatedHeight, width, item.lineHeight);
        }

        item.totalWidth = width;
        item.paint(g, 0, left, listTop + accumulatedHeight, itemIndex == selectedIndex + itemOffset && mode == 3 && item.lineWidth > item.totalWidth);
        accumulatedHeight += item.lineHeight;
        // Records the last index painted, then advances to the next item.
        lastVisible = itemIndex++;
      }

      if (flag) {
        --this.pageItemCount;
      }

      // reflow ends once no visible item is still at step 1.
      if (!itemCategory) {
        this.reflow = false;
      }
    }

    if (footerText != null) {
      AppMain.canvas.drawFrame(g, left - 15, listBottom + 7, width + 30, AppMain.fontHeight + 6);
      g.setColor(14180222);
      g.fillRect(left, listBottom + 10, width, AppMain.fontHeight);
      g.setColor(16777215);
      // Anchor 17 is HCENTER | TOP, so the footer text is centred on the screen.
      g.drawString(footerText, AppMain.screenWidth / 2, listBottom + 10, 17);
      if (arrowIcon == null) {
        arrowIcon = Actor.loadSprite(203);
      } else {
        arrowIcon.paint(g, null, AppMain.screenWidth - 33, listBottom + 22, 1, AppMain.tick);
      }
    }


    // Both arrow positions are cleared every frame and set only when the content is taller than
    // the page, the mode is not 6 and no reveal is running. tick % 4 makes them bob by up to 3
    // pixels.
    this.upArrowY = -1000;
    this.downArrowY = -1000;
    if (totalHeight > listBottom - listTop && mode != 6) {
      draw_i = AppMain.tick % 4;
      if (!animating) {
        if (firstVisible > itemOffset) {
          this.upArrowY = listTop - draw_i + 3;
          AppMain.canvas.drawScrollArrow(g, width, this.upArrowY, 2);
        }

        if (lastVisible < items.size() - 1) {
          this.downArrowY = listBottom - 12 + draw_i;
          AppMain.canvas.drawScrollArrow(g, width, this.downArrowY, 3);
        }
      }
    }

    if (actionTexts != null) {
      AppMain.canvas.drawSoftKeys(g, actionTexts[1], actionTexts[3], variant == 2);
    }

    if (subMenu != null) {
      subMenu.draw(g);
    }

    if (showPhoto) {
      if (halfPhotoImage == null) {
        halfPhotoImage = AppMain.loadImage("halfPhoto");
      }

      g.setClip(0, 0, AppMain.screenWidth, AppMain.screenHeight);
      // Anchor 40 is TOP | RIGHT, so the photo's top-right corner sits 10 pixels from the right
      // edge.
      g.drawImage(halfPhotoImage, AppMain.screenWidth - 10, listTop - 4, 40);
    }
  }

  /**
   * Handles a key in priority order: an active reflow or animation only swallows the key, then an
   * open subMenu, then the non-selectable modes, then modes 3 and 31. Every path returns -1000.
   */
  public final int handleKey(int keyCode) {
    int i = AppMain.toGameAction(keyCode);
    if (reflow) {
      reflow = false;
    } else if (animating) {
      animating = false;
    } else if (subMenu != null) {
      // Inside a subMenu, -7 closes it, -6 or action 8 confirms it, and any other key moves its
      // selection.
      if (keyCode == -7) {
        subMenu = null;
      } else if (keyCode != -6 && i != 8) {
        moveSelection(subMenu, i);
      } else {
        // The command is prefix, then the main item's label in mode 3, then the subMenu label with
        // "mps" expanded. The expanded label is written back into the item.
        String toSend = prefix;
        TextMarkup t;
        if (mode == 3) {
          t = (TextMarkup) items.elementAt(selectedIndex + itemOffset);
          toSend = toSend + t.label;
        }

        t = (TextMarkup) subMenu.items.elementAt(subMenu.selectedIndex + subMenu.itemOffset);
        t.label = expandPlayerList(t.label);
        toSend = toSend + t.label;
        AppMain.sendCommand(toSend);
        subMenu = null;
        AppMain.screen.busy = false;
        AppMain.screen.panels.removeElement(this);
      }
    } else if (mode != 3 && mode != 31) {
      // Actions 1 and 6 scroll by one item, and only when the content overflows the page.
      if (i == 1) {
        if (totalHeight > listBottom - listTop && firstVisible > 0) {
          --firstVisible;
        }
      } else if (i == 6) {
        if (totalHeight > listBottom - listTop && lastVisible < items.size() - 1) {
          ++firstVisible;
        }
      } else if (i == 2) {
        if (firstVisible > 0) {
          // Example: a page height of 100, 40-pixel items and firstVisible 5 sum items 4, 3 and 2
          // to 40, 80 and 120; 120 exceeds the page, so firstVisible becomes 3.
          lastVisible = firstVisible - 1;
          keyCode = 0;

          // Walks back from the item above the current top, adding line heights until a page's
          // worth is filled. The new top is the earliest line that still fits on that page.
          do {
            if (lastVisible < 0) {
              return -1000;
            }

            TextMarkup t = (TextMarkup) items.elementAt(lastVisible);
            keyCode += t.lineHeight;
            if (keyCode > listBottom - listTop) {
              firstVisible = lastVisible + 1;
              return -1000;
            }

            --lastVisible;
          } while (lastVisible >= 0);
          // Reaching index 0 without filling a page puts the top at the first item.
          firstVisible = 0;
        } else if (pendingLink != null) {
          AppMain.sendCommand(pendingLink);
          pendingLink = null;
          AppMain.screen.panels.removeElement(this);
          AppMain.screen.busy = false;
        }
      } else if (i == 5) {
        if (lastVisible < items.size() - 1) {
          firstVisible = lastVisible + 1;
          // Keeps the new top close enough to the end to fill about a page. Example: 20 items,
          // accumulatedHeight 100 and font height 20 give 5, so any firstVisible above 15 becomes
          // 16.
          if (firstVisible > items.size() - accumulatedHeight / AppMain.fontHeight) {
            firstVisible = items.size() - accumulatedHeight / AppMain.fontHeight + 1;
          }
        } else if (rightLink != null) {
          AppMain.sendCommand(rightLink);
          pendingLink = null;
          AppMain.screen.panels.removeElement(this);
          AppMain.screen.busy = false;
        }
      } else if (actionTexts == null && mode == 2) {
        // In mode 2 without soft keys, other keys return to the enclosing group menu when
        // groupChar is set, then close this panel.
        if (groupChar > 0) {
          showGroupMenu(this, groupChar);
        }

        AppMain.screen.panels.removeElement(this);
        AppMain.screen.busy = false;
      } else if (actionTexts != null) {
        // Left soft key: opens a menu of menuNames if there are any, otherwise runs
        // actionTexts[0]. Right soft key: runs actionTexts[2].
        if (actionTexts[1] != null && keyCode == -6) {
          if (menuNames != null) {

            subMenu = AppMain.screen.createMenu(buildMenuOptions(), false);
          } else {
            executeCommand(prefix + actionTexts[0]);
          }
        } else if (actionTexts[3] != null && keyCode == -7) {
          executeCommand(prefix + actionTexts[2]);
        }
      }
    } else if (keyCode == -7) {
      // Back returns to the group menu unless closeOnBack is set, or the panel is inline with
      // groupChar at most 'a'. In both cases the panel is removed.
      if (!closeOnBack && (!inline || inline && groupChar > 97)) {
        showGroupMenu(this, groupChar);
        AppMain.screen.panels.removeElement(this);
      } else {
        AppMain.screen.panels.removeElement(this);
      }
    } else if (keyCode >= 48 && keyCode <= 57) {
      // 选择一个选项
      if (keyState == 11 && keyCode == 48) {
        keyCode = 9;
      } else {
        keyCode -= 49;
      }

      selectItem(keyCode);
    } else if (keyCode != -6 && i != 8) {
      // 方向键移动选中项或翻页
      moveSelection(this, i);
    } else {
      if (closeOnBack) {
        ChannelMenu.cursor = 0;
        AppMain.delay = 60;
      }

      selectItem(selectedIndex);
    }

    return -1000;
  }

  /**
   * A non-null coords is a tap. A null coords with a pending AppMain.dragPoint is a drag.
   */
  public final int[] handleTouch(int[] coords) {
    TextMarkup linkItem;
    int index;
    int itemHeight;
    if (coords != null) {
      // The 30 by 35 zones above the list's left and right corners send pendingLink and rightLink,
      // mirroring paging past either end.
      if (showArrows && AppMain.hitTest(coords, left, listTop - 35, 30, 35)) {
        if (pendingLink != null) {
          AppMain.sendCommand(pendingLink);
          pendingLink = null;
          AppMain.screen.panels.removeElement(this);
          AppMain.screen.busy = false;
        }
        return null;
      }
      if (showArrows && AppMain.hitTest(coords, left + width - 30, listTop - 35, 30, 35)) {
        if (rightLink != null) {
          AppMain.sendCommand(rightLink);
          pendingLink = null;
          AppMain.screen.panels.removeElement(this);
          AppMain.screen.busy = false;
        }
        return null;
      }
      // Soft-key touches reuse handleKey and clear the drag point so that no drag follows.
      if (AppMain.hitLeftSoftKey(coords) && mode != 5) {
        // 触屏左软键，等同确定键
        AppMain.dragPoint = null;
        handleKey(-6);
        return null;
      }
      if (AppMain.hitRightSoftKey(coords) && mode != 5) {
        // 触屏右软键，等同返回键
        AppMain.dragPoint = null;
        handleKey(-7);
        return null;
      }
      if (upArrowY >= 0 && AppMain.hitTest(coords, width, upArrowY - 10, 40, 28)) {
        // 点击上箭头：向上翻页
        handleKey(AppMain.canvas.getKeyCode(2));
        AppMain.dragPoint = null;
        return null;
      }
      if (downArrowY >= 0 && AppMain.hitTest(coords, width, downArrowY - 10, 40, 38)) {
        handleKey(AppMain.canvas.getKeyCode(5));
        AppMain.dragPoint = null;
        return null;
      }
      // In mode 2 any other tap acts like key 53.
      if (mode == 2 && subMenu == null) {
        handleKey(53);
        return null;
      }
      if ((mode == 3 || mode == 31) && contentEndY >= 0 && subMenu == null) {
        itemHeight = 0;
        // Maps a tapped row back to a relative index. Example: itemOffset 2 and firstVisible 5
        // give firstIdx -1, so row 0 (index 2) gives selectedIndex 3, which is absolute item 5,
        // the top row.
        int firstIdx = itemOffset == firstVisible ? itemOffset : itemOffset - (firstVisible - itemOffset);

        for (index = itemOffset; index < itemOffset + pageItemCount; ++index) {
          linkItem = (TextMarkup) items.elementAt(index);
          if (AppMain.hitTest(coords, 0, contentEndY + itemHeight, AppMain.screenWidth, linkItem.lineHeight)) {
            // The first tap on a row selects it; a second tap on the same row confirms it with -6.
            if (selectedIndex != index - firstIdx) {
              selectedIndex = index - firstIdx;
            } else {
              handleKey(-6);
            }
            return null;
          }

          itemHeight += linkItem.lineHeight;
        }
      } else if (subMenu != null) {
        itemHeight = 0;

        for (index = 0; index < subMenu.items.size(); ++index) {
          linkItem = (TextMarkup) subMenu.items.elementAt(index);
          if (AppMain.hitTest(coords, 0, subMenu.contentEndY + itemHeight, subMenu.width, linkItem.lineHeight)) {
            if (subMenu.selectedIndex != index) {
              subMenu.selectedIndex = index;
            } else {
              handleKey(-6);
            }
            return null;
          }

          itemHeight += linkItem.lineHeight;
        }
      }

      // Taps no zone claims are passed on to AppMain.handlePanelTouch.
      if (AppMain.handlePanelTouch(this)) {
        return null;
      }
      return null;
    }
    if (AppMain.dragPoint != null) {
      // 拖动事件处理
      if ((mode == 3 || mode == 31) && contentEndY >= 0 && subMenu == null) {
        itemHeight = 0;
        for (index = itemOffset; index < items.size(); ++index) {
          linkItem = (TextMarkup) items.elementAt(index);
          if (AppMain.hitTest(AppMain.dragPoint, 0, contentEndY + itemHeight, AppMain.screenWidth, linkItem.lineHeight)
              // move 超过 7 像素才判定
              && AppMain.dragDistance > 7) {
            handleKey(-6);
            AppMain.dragPoint = null;
            return null;
          }

          itemHeight += linkItem.lineHeight;
        }
      } else if (subMenu != null) {
        itemHeight = 0;

        for (index = 0; index < subMenu.items.size(); ++index) {
          linkItem = (TextMarkup) subMenu.items.elementAt(index);
          if (AppMain.hitTest(AppMain.dragPoint, 0, subMenu.contentEndY + itemHeight, subMenu.width, linkItem.lineHeight)
              // move 超过 7 像素才判定
              && AppMain.dragDistance > 7) {
            handleKey(-6);
            AppMain.dragPoint = null;
            return null;
          }

          itemHeight += linkItem.lineHeight;
        }
      }
      return null;
    }

    return coords;
  }

  /**
   * Actions 1 and 6 move one entry and wrap around; actions 2 and 5 move the window and the
   * selection by pageSize. Afterwards firstVisible is shifted so the selection stays inside the
   * last rendered window; draw then recomputes lastVisible.
   */
  private void moveSelection(MessageBox panel, int direction) {
    // Keeps the page step at least as large as the number of items last rendered.
    int visibleCount = panel.lastVisible - panel.firstVisible + 1;
    if (panel.pageSize < visibleCount) {
      panel.pageSize = visibleCount;
    }

    if (direction == 1) {
      if (panel.selectedIndex > 0) {
        --panel.selectedIndex;
      } else {
        // Wrap example: 10 items with itemOffset 2 send the selection from 0 to 7, the last entry.
        panel.selectedIndex = panel.items.size() - panel.itemOffset - 1;
      }
    } else if (direction == 6) {
      if (panel.selectedIndex < panel.items.size() - panel.itemOffset - 1) {
        ++panel.selectedIndex;
      } else {
        panel.selectedIndex = 0;
      }
    } else if (direction == 2) {
      if (panel.firstVisible > panel.itemOffset) {
        panel.firstVisible -= panel.pageSize;
        panel.lastVisible -= panel.pageSize;
        panel.selectedIndex -= panel.pageSize;
        if (panel.firstVisible < panel.itemOffset) {
          panel.firstVisible = panel.itemOffset;
        }

        if (panel.selectedIndex < 0) {
          panel.selectedIndex = 0;
        }
      } else if (pendingLink != null) {
        AppMain.sendCommand(pendingLink);
        pendingLink = null;
        AppMain.screen.panels.removeElement(this);
      }
    } else if (direction == 5) {
      if (panel.lastVisible < panel.items.size() - 1) {
        panel.firstVisible += panel.pageSize;
        panel.lastVisible += panel.pageSize;
        panel.selectedIndex += panel.pageSize;
        // Clamps the top to the last index and the selection to the last entry after a forward
        // page.
        int excessVisible = panel.items.size() - 1 - panel.firstVisible;
        if (excessVisible < 0) {
          panel.firstVisible += excessVisible;
        }

        excessVisible = panel.items.size() - 1 - panel.itemOffset - panel.selectedIndex;
        if (excessVisible < 0) {
          panel.selectedIndex += excessVisible;
        }
      } else if (rightLink != null) {
        AppMain.sendCommand(rightLink);
        pendingLink = null;
        AppMain.screen.panels.removeElement(this);
      }
    }

    while (panel.firstVisible > panel.selectedIndex + panel.itemOffset) {
      --panel.firstVisible;
    }

    // Pushes the top down by the gap between lastVisible and the selection. Example: lastVisible 7
    // and a selection at absolute 9 add 2 to firstVisible.
    for (int i = 0; panel.lastVisible + i < panel.selectedIndex + panel.itemOffset; ++i) {
      ++panel.firstVisible;
    }

  }

  /**
   * Out-of-range indices are ignored. Otherwise the result depends on the label and markup: a
   * marker of character code 24 builds a menu, an inline label starting with '1' opens line
   * selection, and other labels are sent as commands.
   */
  private void selectItem(int index) {
    if (index >= 0 && index + itemOffset < items.size()) {
      selectedIndex = index;
      TextMarkup selected = (TextMarkup) items.elementAt(selectedIndex + itemOffset);
      selected.label = expandPlayerList(selected.label);
      int itemIndex = selected.markup.indexOf(24);
      if (itemIndex > 0) {
        if (menuNames == null) {
          buildMenuEntry(selected, itemIndex);
          AppMain.screen.panels.removeElement(this);
          return;
        }
        StringBuffer select = new StringBuffer("<menu(s)(nonum)>");
        // 'z' lists every menu name. Otherwise each following character indexes menuNames: '0' to
        // '9' give 0 to 9, 'a' onward gives 10 onward, and only values below 36 are kept. Example:
        // "2b" gives entries 2 and 11.
        char ch = selected.markup.charAt(itemIndex + 1);
        if (ch == 'z') {
          for (int k = 0; k < menuNames.length; ++k) {
            select.append('|');
            select.append(menuNames[k]);
          }
        } else {
          for (int k = itemIndex + 1; k < selected.markup.length(); ++k) {
            char v = selected.markup.charAt(k);
            if (v >= 'a') {
              v = (char) (v - 97);
              v = (char) (v + 10);
            } else {
              v -= 48;
            }

            if (v >= 0 && v < '$') {
              select.append('|');
              select.append(menuNames[v]);
            }
          }
        }
        subMenu = AppMain.screen.createMenu(select.toString(), false);
        return;
      }
      if (inline) {
        if (selected.label.charAt(0) == '1') {
          // 以 '1' 开头表示选线
          AppMain.selectedLine = selected.label.substring(1);
          // Chooses this item's code from lineCodes. A code of exactly "0" sets up a line refresh
          // instead of a menu.
          lineSelection = Tokenizer.split(lineCodes, ",")[selectedIndex + itemOffset];
          if (lineSelection.length() == 1 && lineSelection.charAt(0) == '0') {
            AppMain.pendingPrefix = prefix;
            AppMain.state = 133;
            AppMain.refreshLines();
            AppMain.screen.panels.removeElement(this);
            return;
          }
          // The line name is the markup after its first '.', trimmed.
          ChannelMenu.lineName = selected.markup.substring(selected.markup.indexOf(".") + 1).trim();
          showLineMenu(null);
          AppMain.screen.panels.removeElement(this);
          return;
        }

        // Labels starting with character 27 or 28 are sent as they are, without the prefix.
        if (selected.label.charAt(0) == 28 || selected.label.charAt(0) == 27) {
          AppMain.sendCommand(selected.label);
          AppMain.screen.panels.removeElement(this);
          return;
        }
      } else {
        String command = prefix + selected.label;
        // An empty command is not sent, but the panel is still removed.
        if (command.length() > 0) {
          AppMain.sendCommand(command);
        }

        AppMain.screen.panels.removeElement(this);
      }
    }
  }

  /**
   * Example: menuNames {"A", "B"} produce "<menu(s)(nonum)>|A|B".
   */
  private String buildMenuOptions() {
    StringBuffer select = new StringBuffer("<menu(s)(nonum)>");

    for (int i = 0; i < menuNames.length; ++i) {
      select.append('|');
      select.append(menuNames[i]);
    }

    return select.toString();
  }

  private void executeCommand(String command) {
    // A command that is exactly the escape character returns to the group menu instead of being
    // sent.
    if (command.equals("\u001b")) {
      showGroupMenu(this, groupChar);
    } else {
      command = expandPlayerList(command);
      if (command.length() > 0) {
        AppMain.sendCommand(command);
      }
    }

    // Only modes 2 and 4 clear the screen's busy flag; every path removes the panel.
    if (mode == 2 || mode == 4) {
      AppMain.screen.busy = false;
    }

    AppMain.screen.panels.removeElement(this);
  }

  // 将 "mps" 及其后内容替换为逗号分隔的成员列表
  private static String expandPlayerList(String text) {
    int pos;
    // Example: "give mps" with members "7" and "9" becomes "give 7,9,". The text after "mps" is
    // dropped and a comma follows each id; with no members the result is "give ".
    if ((pos = text.indexOf("mps")) > -1) {
      StringBuffer playerIds = new StringBuffer(text.substring(0, pos));

      Enumeration ids;
      for (ids = AppMain.party.memberIds(); ids.hasMoreElements(); playerIds.append(",")) {
        playerIds.append((String) ids.nextElement());
      }

      text = playerIds.toString();
    }

    return text;
  }

  /**
   * Pops menuStack until it finds an entry with no "(g:" marker, or one whose group character is
   * below groupChar. That entry is pushed back and queued for display; entries popped on the way
   * are discarded.
   */
  public static void showGroupMenu(MessageBox currentMenu, char groupChar) {
    String groupMenu = null;

    // The update clause resets groupMenu to null after each discarded entry, so an empty stack
    // ends with null.
    for (; !AppMain.menuStack.empty(); groupMenu = null) {
      groupMenu = (String) AppMain.menuStack.pop();
      int parenIndex = groupMenu.indexOf("(g:");
      if (parenIndex < 0 || groupMenu.charAt(parenIndex + 3) < groupChar) {
        break;
      }
    }

    if (groupMenu != null) {
      AppMain.pendingScreens.addElement(groupMenu);
      AppMain.menuStack.push(groupMenu);
      // Group characters 'c', 'e' and so on up to 'w' also ask the server with "?", adding the
      // prefix unless the menu is inline.
      if (groupChar > 97 && groupChar < 121 && (groupChar - 97) % 2 == 0) {
        if (currentMenu == null) {
          AppMain.sendCommand("?");
        } else if (!currentMenu.inline) {
          AppMain.sendCommand(currentMenu.prefix + "?");
        }
      }
    } else {
      // With no menu left to restore, sends "?" and marks the menu as inactive.
      if (currentMenu != null) {
        AppMain.sendCommand(currentMenu.prefix + "?");
      } else {
        AppMain.sendCommand("?");
      }

      AppMain.menuActive = false;
    }

  }

  /**
   * markupPos is the position of the marker character. A following 's' queues a "<r>select" screen
   * string. Anything else queues a "<menu" string whose title is the markup between the first '.'
   * and the marker, and whose options come from the ';'-separated text after the marker.
   */
  private void buildMenuEntry(TextMarkup textMarkup, int markupPos) {
    if (textMarkup.markup.charAt(markupPos + 1) == 's') {
      int pipePos = 0;
      String select = "";
      if ((pipePos = textMarkup.markup.indexOf("|", markupPos + 2)) == -1) {
        select = textMarkup.markup.substring(markupPos + 2).trim();
      } else {
        select = textMarkup.markup.substring(markupPos + 2, pipePos);
      }

      // Example: prefix "p", label "42" and the text "x" after the marker give "<r>selectx,p42".
      select = "<r>select" + select + ",";
      if (prefix != null) {
        select = select + prefix;
      }

      select = select + textMarkup.label;
      AppMain.pendingScreens.addElement(select);
    } else {
      StringBuffer select = new StringBuffer("<menu");
      if (groupChar >= 97) {
        select.append("(g:");
        select.append((char) (groupChar + 1));
        select.append(")");
      }

      if (touchCode != null) {
        select.append("(tou:");
        select.append(touchCode.substring(3));
        select.append(")");
      }

      select.append(">");
      select.append(textMarkup.markup.substring(textMarkup.markup.indexOf(".") + 1, markupPos));
      int endPos = 0;
      if ((endPos = textMarkup.markup.indexOf(";", markupPos + 1)) < 0) {
        endPos = textMarkup.markup.length();
      }

      String markupText = textMarkup.markup.substring(markupPos + 1);
      String[] options = Tokenizer.split(markupText, ";");

      for (int i = 0; i < options.length; ++i) {
        if (options[i].length() > 0) {
          char optionType = options[i].charAt(0);
          options[i] = options[i].trim();
          String optionText;
          // An option starting with 'a' to 'r' makes one entry per character. The entry text comes
          // from textTable, or from optionNames when the lookup is empty. Example: label "42" and
          // option "ab" give "|[42 a]…|[42 b]…".
          if (optionType >= 'a' && optionType < 's') {
            for (int j = 0; j < options[i].length(); ++j) {
              char charType = options[i].charAt(j);
              optionText = (String) AppMain.textTable.lookup("" + charType, AppMain.tick);
              if (optionText == null || optionText.equals("")) {
                optionText = AppMain.optionNames[charType - 97];
              }

              select.append("|[");
              if (prefix != null) {
                select.append(prefix);
              }

              select.append(textMarkup.label);
              select.append(" ");
              select.append(charType);
              select.append("]");
              select.append(optionText);
            }
          } else {
            // Other options have the form of one leading character, then a command, then ']' and
            // the text. They become "|[prefix label command]text".
            int bracketPos = options[i].indexOf("]");
            select.append("|[");
            if (prefix != null) {
              select.append(prefix);
            }

            select.append(textMarkup.label);
            select.append(" ");
            select.append(options[i].substring(1, bracketPos));
            select.append("]");
            select.append(options[i].substring(bracketPos + 1));
          }
        }
      }

      AppMain.pendingScreens.addElement(select.toString());
    }
  }

  /**
   * Returns 0 regardless of lines.
   */
  public final byte computeStyle(Vector lines) {
    return 0;
  }

  /**
   * Each wrapText call fills one line and returns the next offset; the loop ends only when that
   * offset reaches the end of markup. TextMarkup.activeTag carries the open style into the next
   * line. Returns the height added by this call, while totalHeight keeps growing across calls.
   * Empty markup adds nothing and returns 0.
   */
  public final int addItems(String markup, char linkStyle, int limit) {
    char nextLinkStyle = linkStyle;
    int textOffset = 0;
    int height = 0;

    while (textOffset < markup.length()) {
      TextMarkup item = new TextMarkup();
      textOffset = item.wrapText(markup, textOffset, limit, nextLinkStyle, linkStyle);
      nextLinkStyle = TextMarkup.activeTag;
      height += item.lineHeight;
      totalHeight += item.lineHeight;
      if (reflow) {
        item.revealStep = 2;
      }

      items.addElement(item);
    }

    return height;
  }

  /**
   * With no line data this only requests a refresh. Otherwise it queues a menu of lines ordered by
   * status code, each showing its status code character, its 1-based line number and its status
   * label, followed by a refresh entry.
   */
  public static void showLineMenu(String prompt) {
    if (lineSelection != null && lineSelection.length() != 0) {
      if (prompt == null) {
        prompt = "\u9009\u7ebf\u5217\u8868:";        // "选线列表:"
      }
      StringBuffer select = new StringBuffer("<menu(g:a)(b)>");
      select.append(prompt);
      // sortLineCodes also rewrites lineSelection in sorted order, so the loop below reads each
      // status character at the same position as its line number.
      int[] sortedIndices = sortLineCodes();

      for (int i = 0; i < lineSelection.length(); ++i) {
        select.append("|[\u001bselectLine" + sortedIndices[i] + "]\u001b" + statusCodes[lineSelection.charAt(i) - 48] + sortedIndices[i] + "线" + "(" + statusLabels[lineSelection.charAt(i) - 48] + ")");
      }

      select.append("|[\u001bupdateLine]" + "刷新各线状态");
      AppMain.pendingScreens.addElement(select.toString());
    } else {
      AppMain.refreshLines();
    }
  }

  /**
   * Selection sort of lineSelection in ascending character order that carries each character's
   * original 1-based position along. Example: "310" becomes "013" with positions [3, 2, 1].
   */
  private static int[] sortLineCodes() {
    char[] codes = lineSelection.toCharArray();
    int[] numericCodes = new int[lineSelection.length()];

    for (int i = 0; i < numericCodes.length; ++i) {
      numericCodes[i] = i + 1;
    }

    int minNumeric = 1;

    for (int i = 0; i < codes.length; ++i) {
      int minIdx = i;
      char minCode = codes[i];

      for (int j = i + 1; j < codes.length; ++j) {
        if (codes[j] < minCode) {
          minIdx = j;
          minCode = codes[j];
          // minNumeric is read only when a swap happens, and it is always set in this inner loop
          // before such a swap.
          minNumeric = numericCodes[j];
        }
      }

      if (minIdx != i) {
        char tempCode = codes[i];
        codes[i] = codes[minIdx];
        codes[minIdx] = tempCode;
        int tempNumeric = numericCodes[i];
        numericCodes[i] = minNumeric;
        numericCodes[minIdx] = tempNumeric;
      }
    }

    lineSelection = new String(codes);
    return numericCodes;
  }

  /**
   * Repeats the static initialiser, creating the status arrays again.
   */
  public static void staticClinitSuperClone() {
    MultiME.classLoaded("O00O0O");
    statusLabels = new String[]{"列表服务器", "繁忙", "爆满", "良好", "维护中"};
    statusCodes = new char[]{'a', ':', '1', '8', '<'};
  }

  /**
   * Drops the cached images and line data. draw reloads the images the next time they are needed.
   */
  public static void staticSuperCleaningRoutine() {
    halfPhotoImage = null;
    arrowIcon = null;
    lineCodes = null;
    lineSelection = null;
  }
}
