/*
 * Lays out, paints and drives a scrollable text dialog built from RichText2 lines, which can act
 * as plain text, a selectable list, or a host for a nested option submenu. addItems fills lines
 * and totalHeight. paint draws the header, frame and the rows from firstVisible down to bottomY,
 * and records contentY, drawnCount, lastVisible and the arrow positions that filterPointer later
 * hit-tests. Key and pointer input both end in handleKey, which moves the selection through
 * moveSelection, activates rows through selectItem, or closes the dialog by removing it from
 * Engine.screen.dialogs. Results leave as command strings through Engine.sendCommand or as menu
 * markup queued in Engine.pendingMessages, and goBack replays entries from Engine.menuHistory.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * Dialog object that the screen keeps in its dialogs vector; it paints itself and consumes keys
 * and pointer events while it is listed there.
 */
public final class MenuList
  implements InputListener2
{

  /**
   * RichText2 rows in display order; indices below itemOffset are fixed rows that paint always
   * draws above the scrolling area.
   */
  public Vector lines;
  public int width;
  public String label;
  public RichText2 headerItem;
  public int headerHeight;
  /**
   * Header alignment read by paint: 'l', 'r' and 'c' place the header left, right or centred, and
   * any other value (the constructor's 'm') uses originX and the full width.
   */
  public char x;
  public String prefix;
  /**
   * Index into lines of the first scrolling row drawn; paint starts from the larger of this and
   * itemOffset.
   */
  public int firstVisible;
  public int lastVisible;
  /**
   * Selection relative to itemOffset, so the selected row is lines.elementAt(selectedIndex +
   * itemOffset).
   */
  public int selectedIndex;
  /**
   * Rows moved per page in moveSelection; it only grows, up to the largest number of rows seen on
   * screen.
   */
  public int pageStep;
  public int bottomY;
  public MenuList subMenu;
  /**
   * Pixel height filled by the last paint, read by the right-page step in handleKey.
   */
  public int usedHeight;
  public String[] buttons;
  public byte buttonStyle;
  public String[] menuItems;
  /**
   * Command sent when paging left at the top of the list, or when the top-left arrow is tapped.
   */
  public String pendingCommand;
  public char groupLevel;
  public int mode;
  /**
   * Screen y where the scrolling rows begin; paint sets it to -1000 first, so a negative value
   * tells filterPointer that no rows are laid out yet.
   */
  public int contentY;
  public int originX;
  public int scrollY;
  public int itemOffset;
  public boolean keepSelection;
  public boolean closeOnBack;
  public boolean hasKeys;
  public boolean visible;
  public int lastKey;
  /**
   * Sum of every added line height; paint and handleKey compare it with bottomY - scrollY to
   * decide whether scrolling is possible.
   */
  public int totalHeight;
  public String title;
  /**
   * Command sent when paging right at the bottom of the list, or when the top-right arrow is
   * tapped.
   */
  public String cancelCommand;
  public int state;
  /**
   * Y of the scroll arrows drawn by the last paint, or -1000 when an arrow was not drawn, so
   * filterPointer skips it.
   */
  public int upArrowY;
  public int downArrowY;
  public boolean headerDrawn;
  public static Image halfPhotoImage;
  public static Animation iconPainter;
  public boolean animating;
  public int animTick;
  public int visibleCount;
  public static String itemList;
  public static String lineOrder;
  public boolean showArrows;
  /**
   * Labels indexed by a status digit of lineOrder, '0' to '4'; showLineMenu reads this array
   * together with _menuNumbers.
   */
  public static String[] _menuKeys;
  public static char[] _menuNumbers;

  /**
   * Rows drawn in the scrolling area on the last paint; filterPointer only hit-tests this many
   * rows.
   */
  public int drawnCount;

  static
  {
    MultiME.classLoaded("ew");
    // Both arrays have five entries, so every status character in lineOrder must be between '0'
    // and '4'.
    _menuKeys = new String[] {
      "\u5217\u8868\u670D\u52A1\u5668", "\u7E41\u5FD9", "\u7206\u6EE1", "\u826F\u597D", "\u7EF4\u62A4\u4E2D"
    };
    _menuNumbers = new char[] {
      'a', ':', '1', '8', '<'
    };
  }

  public MenuList(int i)
  {
    prefix = "";
    keepSelection = false;
    animating = false;
    animTick = 2;
    mode = i;
    headerItem = null;
    x = 'm';
    headerDrawn = false;
    // Leaves a 10-pixel margin on each side of the screen.
    width = Engine.screenWidth - 20;
    label = null;
    lines = new Vector();
  }

  /**
   * 文本内容绘制函数
   */
  public final void paint(Graphics graphics1)
  {
    int i;
    int j1;
    if (label != null)
      Engine.drawBackground(graphics1, label, 0, 0, Engine.screenWidth, Engine.screenHeight);
    if (headerItem != null)
    {
      headerItem.state = 0;
      // 标题只在第一次绘制时占用内容区域顶部
      if (!headerDrawn)
      {
        headerDrawn = true;
        // Pushes the content area down once by the header height; the header is then drawn at
        // scrollY - headerHeight, above the rows.
        scrollY += headerHeight;
      }
      graphics1.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
      j1 = width;
      i = originX;
      switch (x)
      {
        case 108: // 'l'
          j1 = headerItem.lineWidth;
          i = originX + 3;
          break;

        case 114: // 'r'
          j1 = headerItem.lineWidth;
          i = (originX + width) - headerItem.lineWidth - 3;
          break;

        case 99: // 'c'
          j1 = width;
          i = originX + (width - headerItem.lineWidth) / 2;
          break;

      }
      // State -1 draws no frame and -3 draws an image background instead, so only the other states
      // get a frame that also encloses the header.
      if (state != -1 && state != -3)
        Engine.canvas.drawFrame(graphics1, originX - 15, (scrollY - headerHeight) - 2, width + 30, (bottomY - scrollY) + headerHeight + 4);
      if (showArrows)
      {
        Engine.canvas.drawSideArrow(graphics1, 30 + Engine.frameCount%4, scrollY - headerHeight, 0);
        Engine.canvas.drawSideArrow(graphics1, (Engine.screenWidth - (30 + Engine.frameCount%4)) - 15, scrollY - headerHeight, 1);
      }
      // A header wider than the dialog is clipped to the width and starts at originX, ignoring the
      // alignment in x.
      if (headerItem.lineWidth > width)
      {
        headerItem.maxWidth = width;
        headerItem.drawText(graphics1, 0xffffff, originX, scrollY - headerHeight, true);
      } else
      {
        headerItem.maxWidth = j1;
        headerItem.drawText(graphics1, 0xffffff, i, scrollY - headerHeight, false);
      }
    }
    // State 100 draws a filled, outlined box, state -3 the "tou5" background, and other states a
    // frame, but only when no header frame was drawn.
    if (state == 100)
    {
      graphics1.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
      graphics1.setColor(0x584d1f);
      graphics1.fillRect(originX - 5, scrollY - 2, width + 10, (bottomY - scrollY) + 2);
      graphics1.setColor(0xfefa99);
      graphics1.drawRect(originX - 5, scrollY - 2, width + 10, (bottomY - scrollY) + 2);
    } else if (state == -3)
    {
      Engine.drawBackground(graphics1, "tou5", originX, scrollY - 2, width, (bottomY - scrollY) + 2);
    } else if (state != -1 && headerItem == null)
    {
      Engine.canvas.drawFrame(graphics1, originX - 15, scrollY - 2, width + 30, (bottomY - scrollY) + 4);
    }
    // 开始绘制内容区域
    usedHeight = 0;
    // The reveal animation shows one more line per tick until all lines are visible, then clears
    // animating; any key press in handleKey cuts it short.
    if (animating)
    {
      animTick++;
      if (animTick >= 0)
      {
        if (visibleCount < lines.size())
        {
          if (usedHeight <= bottomY - scrollY)
            visibleCount++;
        } else
        {
          animating = false;
        }
        animTick = 0;
      }
      int k2 = 0;
      while (k2 < visibleCount)
      {
        RichText2 richtext1 = (RichText2)lines.elementAt(k2);
        richtext1.state = 1;
        richtext1.visibleRight = 1000;
        richtext1.maxWidth = width;
        if (usedHeight + richtext1.lineHeight > bottomY - scrollY)
          break;
        richtext1.drawText(graphics1, 0, originX, scrollY + usedHeight, k2 == selectedIndex + itemOffset && mode == 3 && richtext1.lineWidth > width);
        usedHeight += richtext1.lineHeight;
        k2++;
      }
      // While animating, lastVisible is forced to the last line so the down arrow stays hidden and
      // paging treats the list as fully shown.
      lastVisible = lines.size() - 1;
    } else
    {
      RichText2 richtext;
      contentY = -1000;
      int l;
      int l1;
      int j2;
      // Fixed rows below itemOffset are drawn before contentY is measured, so contentY is the top
      // of the first scrolling row.
      for (l = 0; l < itemOffset; l++)
      {
        richtext = (RichText2)lines.elementAt(l);
        graphics1.setClip(originX, scrollY, width, bottomY - scrollY);
        richtext.drawText(graphics1, 0xffffff, originX, scrollY + usedHeight, richtext.lineWidth > richtext.maxWidth);
        usedHeight += richtext.lineHeight;
      }
      contentY = scrollY + usedHeight;
      l1 = itemOffset;
      if (l1 < firstVisible)
        l1 = firstVisible;
      j2 = 0;
      drawnCount = 0;
      l = 0;
      // Rows are drawn until the next one would cross bottomY; l becomes 1 only when the end of
      // lines is reached.
      while (usedHeight <= bottomY - scrollY)
      {
        if (l1 == lines.size())
        {
          l = 1;
          break;
        }
        drawnCount++;
        richtext = (RichText2)lines.elementAt(l1);
        // Unless keepSelection is set, each drawn row's highlight state is cleared; with it set,
        // rows marked 2 by addItems keep their mark.
        if (!keepSelection)
        {
          richtext.state = 0;
        }
        // 只保留第一个选中状态
        if (richtext.state == 1)
          j2 = 1;
        // Only the first row marked 2 becomes state 1; j2 records that one was found, and if none
        // was, keepSelection is turned off after the loop.
        if (richtext.state == 2 && j2 == 0)
        {
          richtext.state = 1;
          j2 = 1;
        }
        // 底部溢出不绘制
        if (scrollY + usedHeight + richtext.lineHeight > bottomY)
          break;
        graphics1.setClip(originX, scrollY, width, bottomY - scrollY);
        // 选中效果
        if (l1 == selectedIndex + itemOffset && (mode == 3 || mode == 31))
        {
          graphics1.setColor(0xa98ece);
          graphics1.fillRect(originX, scrollY + usedHeight, width, richtext.lineHeight);
        }
        richtext.maxWidth = width;
        richtext.drawText(graphics1, 0, originX, scrollY + usedHeight, l1 == selectedIndex + itemOffset && mode == 3 && richtext.lineWidth > richtext.maxWidth);
        usedHeight += richtext.lineHeight;
        lastVisible = l1;
        l1++;
      }
      // When the loop ended on a row that did not fit, that row was already counted, so it is
      // removed from drawnCount.
      if (l == 0)
        drawnCount--;
      if (j2 == 0)
        keepSelection = false;

    }
    if (title != null)
    {
      Engine.canvas.drawFrame(graphics1, originX - 15, bottomY + 7, width + 30, Engine.fontHeight + 6);
      graphics1.setColor(0xd85f7e);
      graphics1.fillRect(originX, bottomY + 10, width, Engine.fontHeight);
      graphics1.setColor(0xffffff);
      // Anchor 17 is Graphics.TOP | Graphics.HCENTER, centring the title on the screen.
      graphics1.drawString(title, Engine.screenWidth / 2, bottomY + 10, 17);
      // 图标第一次只加载, 之后才绘制
      if (iconPainter == null)
        iconPainter = Resources.loadAnimation(203);
      else
        iconPainter.draw(graphics1, null, Engine.screenWidth - 33, bottomY + 22, 1, Engine.frameCount);
    }
    // 箭头绘制
    upArrowY = -1000;
    downArrowY = -1000;
    // Arrows appear only when the content is taller than the view, never in mode 6, and never
    // while animating.
    if (totalHeight > bottomY - scrollY && mode != 6)
    {
      int i1 = Engine.frameCount%4;
      if (!animating)
      {
        if (firstVisible > itemOffset)
        {
          upArrowY = (scrollY + 0) - i1 + 3;
          Engine.canvas.drawScrollArrow(graphics1, width, upArrowY, 2);
        }
        if (lastVisible < lines.size() - 1)
        {
          downArrowY = (bottomY - 12) + i1;
          Engine.canvas.drawScrollArrow(graphics1, width, downArrowY, 3);
        }
      }
    }
    if (buttons != null)
      Engine.canvas.drawSoftKeys(graphics1, buttons[1], buttons[3], buttonStyle == 2);
    // The submenu paints after everything else so it sits on top of this dialog.
    if (subMenu != null)
      subMenu.paint(graphics1);
    if (visible)
    {
      if (halfPhotoImage == null)
        halfPhotoImage = Engine.loadImage("halfPhoto");
      graphics1.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
      // Anchor 40 is Graphics.BOTTOM | Graphics.RIGHT, so the image ends just above the content
      // area at the right edge.
      graphics1.drawImage(halfPhotoImage, Engine.screenWidth - 10, scrollY - 4, 40);
    }
  }

  /**
   * 按键处理
   */
  public final int handleKey(int i)
  {
    // Every path returns -1000; the input is consumed either by changing this dialog's fields or
    // by sending or closing.
    int j = Engine.toGameAction(i);
    // A key pressed while a highlight is kept or the reveal animation runs only cancels that and
    // does nothing else.
    if (keepSelection)
    {
      keepSelection = false;
      return -1000;
    }
    if (animating)
    {
      animating = false;
      return -1000;
    }
    if (subMenu != null)
    {
      // 退出选择界面
      if (i == -7)
      {
        // Code -7 closes only the submenu, and this dialog stays open.
        subMenu = null;
      } else
      if (i == -6 || j == 8)
      {
        RichText2 richtext = null;
        String s = null;
        s = prefix;
        if (mode == 3)
        {
          richtext = (RichText2)lines.elementAt(selectedIndex + itemOffset);
          // In mode 3 the sent command is prefix, then the selected row's raw text, then the
          // chosen submenu row's raw text with "mps" expanded.
          s = (new StringBuffer()).append(s).append(richtext.rawText).toString();
        }
        // 发送信息
        richtext = (RichText2)subMenu.lines.elementAt(subMenu.selectedIndex + subMenu.itemOffset);
        richtext.rawText = expandPlaceholders(richtext.rawText);
        Engine.sendCommand((new StringBuffer()).append(s).append(richtext.rawText).toString());
        subMenu = null;
        Engine.screen.modal = false;
        Engine.screen.dialogs.removeElement(this);
      } else
      {
        moveSelection(subMenu, j);
      }
    } else
    if (mode == 3 || mode == 31)
    {
      if (i == -7)
      {
        // Back steps to an earlier menu unless closeOnBack is set, or unless the dialog has keys
        // and is at group 'a' or below; the dialog closes either way.
        if (!closeOnBack && (!hasKeys || hasKeys && groupLevel > 'a'))
        {
          // 回退一步
          goBack(this, groupLevel);
          Engine.screen.dialogs.removeElement(this);
        } else
        {
          Engine.screen.dialogs.removeElement(this);
        }
      } else
      if (i >= 48 && i <= 57)
      {
        // 数字键选择
        int j1;
        // ASCII '1' to '9' map to rows 0 to 8; '0' gives -1, which selectItem ignores, unless
        // lastKey is 11, when it picks row 9.
        if (lastKey == 11 && i == 48)
          j1 = 9;
        else
          j1 = i - 49;
        selectItem(j1);
      } else
      if (i == -6 || j == 8)
      {
        // For closeOnBack dialogs, confirming also resets ServerInfo.reconnectCount and sets
        // Engine.waitTicks to 60 before activating the row.
        if (closeOnBack)
        {
          ServerInfo.reconnectCount = 0;
          Engine.waitTicks = 60;
        }
        selectItem(selectedIndex);
      } else
      {
        // 移动选择
        moveSelection(this, j);
      }
    } else
    if (j == 1)
    {
      // Outside list modes, actions 1 and 6 scroll one line, and only when the content is taller
      // than the view.
      if (totalHeight > bottomY - scrollY && firstVisible > 0)
        firstVisible--;
    } else
    if (j == 6)
    {
      if (totalHeight > bottomY - scrollY && lastVisible < lines.size() - 1)
        firstVisible++;
    } else
    if (j == 2)
    {
      if (firstVisible > 0)
      {
        // Page up walks backwards from the line above the view, summing heights until a page is
        // filled, then puts firstVisible one line after the overflowing line. If the top is
        // reached, firstVisible becomes 0.
        lastVisible = firstVisible - 1;
        int k = 0;
        do
        {
          if (lastVisible < 0)
            break;
          k += ((RichText2)lines.elementAt(lastVisible)).lineHeight;
          // Example: with a 100-pixel view, rows above of 40 px each at indices 4, 3, 2 sum to 40,
          // 80, 120; at index 2 the sum passes 100, so firstVisible becomes 3.
          if (k > bottomY - scrollY)
          {
            firstVisible = lastVisible + 1;
            break;
          }
          lastVisible--;
          if (lastVisible < 0)
            firstVisible = 0;
        } while (true);
      } else
      if (pendingCommand != null)
      {
        Engine.sendCommand(pendingCommand);
        pendingCommand = null;
        Engine.screen.dialogs.removeElement(this);
        Engine.screen.modal = false;
      }
    } else
    if (j == 5)
    {
      // Jumps to the line after the view, capped by the rows that fit. Example: 20 lines and
      // 100/20 = 5 fitting rows give a limit of 15; anything above is set to 16.
      if (lastVisible < lines.size() - 1)
      {
        firstVisible = lastVisible + 1;
        if (firstVisible > lines.size() - (usedHeight / Engine.fontHeight))
          firstVisible = (lines.size() - (usedHeight / Engine.fontHeight)) + 1;
      } else
      if (cancelCommand != null)
      {
        Engine.sendCommand(cancelCommand);
        pendingCommand = null;
        Engine.screen.dialogs.removeElement(this);
        Engine.screen.modal = false;
      }
    } else
    if (buttons == null && mode == 2)
    {
      // Mode 2 without buttons closes on any other key, first stepping back a menu when groupLevel
      // is above zero.
      if (groupLevel > '\0')
        goBack(this, groupLevel);
      Engine.screen.dialogs.removeElement(this);
      Engine.screen.modal = false;
    } else
    if (buttons != null)
    {
      // buttons holds pairs: [1] and [3] are the soft-key labels drawn by paint, [0] and [2] the
      // commands they run, each prefixed with prefix.
      if (buttons[1] != null && i == -6)
        if (menuItems != null)
          subMenu = Engine.screen.createMenu(buildOptionList(), false);
        else
          runCommand((new StringBuffer()).append(prefix).append(buttons[0]).toString());
      else
      if (buttons[3] != null && i == -7)
        runCommand((new StringBuffer()).append(prefix).append(buttons[2]).toString());
    }
    return -1000;
  }

  /**
   * Returns null when the tap was consumed or a long press is being tracked, and returns the input
   * array unchanged only when there is neither a new event nor a pending pointer.
   */
  public final int[] filterPointer(int ai[])
  {
    int l;
    int i1;
    int l1;
    int i2;
    int j2;
    if (ai != null)
    {
      // Two 30 by 35 areas above the content, at its left and right ends, send pendingCommand or
      // cancelCommand, mirroring the paging keys at the list ends.
      if (showArrows && Engine.hitTest(ai, originX, scrollY - 35, 30, 35))
      {
        if (pendingCommand != null)
        {
          Engine.sendCommand(pendingCommand);
          pendingCommand = null;
          Engine.screen.dialogs.removeElement(this);
          Engine.screen.modal = false;
        }
        return null;
      }
      if (showArrows && Engine.hitTest(ai, (originX + width) - 30, scrollY - 35, 30, 35))
      {
        if (cancelCommand != null)
        {
          Engine.sendCommand(cancelCommand);
          pendingCommand = null;
          Engine.screen.dialogs.removeElement(this);
          Engine.screen.modal = false;
        }
        return null;
      }
      // Soft-key taps become key codes -6 and -7, except in mode 5.
      if (Engine.isLeftSoftKey(ai) && mode != 5)
      {
        Engine.pendingPointer = null;
        handleKey(-6);
        return null;
      }
      if (Engine.isRightSoftKey(ai) && mode != 5)
      {
        Engine.pendingPointer = null;
        handleKey(-7);
        return null;
      }
      // Arrow taps are tested only when the last paint drew that arrow, because a missing arrow
      // leaves its y at -1000.
      if (upArrowY >= 0 && Engine.hitTest(ai, width, upArrowY - 10, 40, 28))
      {
        handleKey(Engine.canvas.getKeyCode(2));
        Engine.pendingPointer = null;
        return null;
      }
      if (downArrowY >= 0 && Engine.hitTest(ai, width, downArrowY - 10, 40, 38))
      {
        handleKey(Engine.canvas.getKeyCode(5));
        Engine.pendingPointer = null;
        return null;
      }
      // In mode 2 any other tap acts as a key press of 53, which closes the dialog.
      if (mode == 2 && subMenu == null)
      {
        handleKey(53);
        return null;
      }
      // Plain text, a submenu, or a list not yet laid out skip the list hit test; a submenu row is
      // selected on the first tap and confirmed on a second tap on the same row.
      if (mode != 3 && mode != 31 || contentY < 0 || subMenu != null)
      {
        if (subMenu != null)
        {
          l = 0;
          i1 = 0;
          while (i1 < subMenu.lines.size())
          {
            RichText2 richtext = (RichText2)subMenu.lines.elementAt(i1);
            if (Engine.hitTest(ai, 0, subMenu.contentY + l, subMenu.width, richtext.lineHeight))
            {
              if (subMenu.selectedIndex != i1)
              {
                subMenu.selectedIndex = i1;
              } else
              {
                handleKey(-6);
              }
              return null;
            }
            l += richtext.lineHeight;
            i1++;
          }
        }
      } else
      {
        l1 = 0;
        // Offset between a line's index in lines and selectedIndex: rows are drawn from
        // firstVisible, so it is itemOffset - (firstVisible - itemOffset) when scrolled.
        i2 = itemOffset != firstVisible ? itemOffset - (firstVisible - itemOffset) : itemOffset;
        for (j2 = itemOffset; j2 < itemOffset + drawnCount; j2++)
        {
          RichText2 richtext2 = (RichText2)lines.elementAt(j2);
          if (Engine.hitTest(ai, 0, contentY + l1, Engine.screenWidth, richtext2.lineHeight))
          {
            if (selectedIndex != j2 - i2)
            {
              selectedIndex = j2 - i2;
            } else
            {
              handleKey(-6);
            }
            return null;
          }
          l1 += richtext2.lineHeight;
        }
      }
      if (Engine.dispatchPointer(this))
        return null;
      return null;
    }
    // With no new event but a held pointer, a press longer than 7 ticks on a row confirms it
    // without a second tap.
    if (Engine.pendingPointer != null)
    {
      if (mode != 3 && mode != 31 || contentY < 0 || subMenu != null)
      {
        if (subMenu != null)
        {
          l = 0;
          i1 = 0;
          while (i1 < subMenu.lines.size())
          {
            RichText2 richtext = (RichText2)subMenu.lines.elementAt(i1);
            if (Engine.hitTest(Engine.pendingPointer, 0, subMenu.contentY + l, subMenu.width, richtext.lineHeight) && Engine.pressTicks > 7)
            {
              handleKey(-6);
              Engine.pendingPointer = null;
              return null;
            }
            l += richtext.lineHeight;
            i1++;
          }
        }
      } else
      {
        l1 = 0;
        i2 = itemOffset;
        do
        {
          if (i2 >= lines.size())
            break;
          RichText2 richtext1 = (RichText2)lines.elementAt(i2);
          if (Engine.hitTest(Engine.pendingPointer, 0, contentY + l1, Engine.screenWidth, richtext1.lineHeight) && Engine.pressTicks > 7)
          {
            handleKey(-6);
            Engine.pendingPointer = null;
            return null;
          }
          l1 += richtext1.lineHeight;
          i2++;
        } while (true);
      }
      return null;
    }
    return ai;
  }

  private void moveSelection(MenuList menu, int i)
  {
    // pageStep is raised to the current number of visible rows, so a page jump moves by at least
    // one screenful.
    int j = (menu.lastVisible - menu.firstVisible) + 1;
    if(menu.pageStep < j)
        menu.pageStep = j;
    // Actions 1 and 6 wrap: stepping up from 0 goes to the last selectable row, and stepping down
    // from it goes back to 0.
    if (i == 1)
    {
      if (menu.selectedIndex > 0)
        menu.selectedIndex--;
      else
        menu.selectedIndex = (menu.lines.size() - (menu.itemOffset)) - 1;
    } else
    if (i == 6)
    {
      if (menu.selectedIndex < (menu.lines.size() - (menu.itemOffset)) - 1)
        menu.selectedIndex++;
      else
        menu.selectedIndex = 0;
    } else
    if (i == 2)
    {
      // Paging left moves view and selection back by pageStep and clamps them at itemOffset and 0;
      // at the top it sends pendingCommand and closes instead.
      if (menu.firstVisible > menu.itemOffset)
      {
        menu.firstVisible -= menu.pageStep;
        menu.lastVisible -= menu.pageStep;
        menu.selectedIndex -= menu.pageStep;
        if (menu.firstVisible < menu.itemOffset)
          menu.firstVisible = menu.itemOffset;
        if (menu.selectedIndex < 0)
          menu.selectedIndex = 0;
      } else
      if (pendingCommand != null)
      {
        Engine.sendCommand(pendingCommand);
        pendingCommand = null;
        Engine.screen.dialogs.removeElement(this);
      }
    } else
    if (i == 5)
    {
      // Paging right clamps firstVisible to the last line and the selection to the last selectable
      // row; at the bottom it sends cancelCommand instead.
      if (menu.lastVisible < menu.lines.size() - 1)
      {
        menu.firstVisible += menu.pageStep;
        menu.lastVisible += menu.pageStep;
        menu.selectedIndex += menu.pageStep;
        int k;
        if((k = (menu.lines.size() - 1) - menu.firstVisible) < 0)
            menu.firstVisible += k;
        if((k = ((menu.lines.size() - 1) - (menu.itemOffset)) - menu.selectedIndex) < 0)
            menu.selectedIndex += k;
      } else
      if (cancelCommand != null)
      {
        Engine.sendCommand(cancelCommand);
        pendingCommand = null;
        Engine.screen.dialogs.removeElement(this);
      }
    }
    // These loops keep the selected row in view. Example: view 3 to 7, itemOffset 0, selection
    // moved to 9; the second loop runs twice, making firstVisible 5.
    while (menu.firstVisible > menu.selectedIndex + (menu.itemOffset))
      menu.firstVisible--;
    for (int j1 = 0; menu.lastVisible + j1 < menu.selectedIndex + (menu.itemOffset); j1++)
      menu.firstVisible++;

  }

  private void buildLineMenu(RichText2 richtext2, int i)
  {
    // The character after the marker decides the output: 's' queues a "<r>select" reply built from
    // the text up to the next '|', while anything else queues a new menu definition.
    if (richtext2.encodedText.charAt(i + 1) == 's')
    {
      int j;
      String s;
      if ((j = richtext2.encodedText.indexOf("|", i + 2)) == -1)
        s = richtext2.encodedText.substring(i + 2).trim();
      else
        s = richtext2.encodedText.substring(i + 2, j);
      s = (new StringBuffer()).append("<r>").append("select").append(s).append(",").toString();
      if (prefix != null)
        s = (new StringBuffer()).append(s).append(prefix).toString();
      s = (new StringBuffer()).append(s).append(richtext2.rawText).toString();
      Engine.pendingMessages.addElement(s);
      return;
    }
    String s1 = "<menu";
    if (groupLevel >= 'a')
    {
      // The new menu is tagged one group deeper, so goBack can later skip it.
      s1 = (new StringBuffer()).append(s1).append("(g:").append((char)(groupLevel + 1)).append(")").toString();
    }
    if (label != null) {
      s1 = (new StringBuffer()).append(s1).append("(tou:").append(label.substring(3)).append(")").toString();
    }
    s1 = (new StringBuffer()).append(s1).append(">").toString();
    // The menu title is the row text between its first '.' and the marker.
    s1 = (new StringBuffer()).append(s1).append(richtext2.encodedText.substring(richtext2.encodedText.indexOf(".") + 1, i)).toString();
    int k;
    if ((k = richtext2.encodedText.indexOf(";", i + 1)) < 0)
      richtext2.encodedText.length();
    // Each ';' segment after the marker becomes items. A segment starting with 'a' to 'r' yields
    // one item per character, labelled from Engine.labelTable or Engine.defaultLabels; any other
    // segment is read as "[command]text".
    String as[] = TextUtil.split(richtext2.encodedText.substring(i + 1), ";");
    for (int l = 0; l < as.length; l++)
    {
      if (as[l].length() <= 0)
        continue;
      char c = as[l].charAt(0);
      as[l] = as[l].trim();
      if (c >= 'a' && c < 's')
      {
        for (int j1 = 0; j1 < as[l].length(); j1++)
        {
          char c1 = as[l].charAt(j1);
          String s4 = null;
          if ((s4 = (String)Engine.labelTable.lookup((new StringBuffer()).append("").append(c1).toString(), Engine.frameCount)) == null || s4.equals(""))
            s4 = Engine.defaultLabels[c1 - 97];
          s1 = (new StringBuffer()).append(s1).append("|[").toString();
          if (prefix != null)
            s1 = (new StringBuffer()).append(s1).append(prefix).toString();
          s1 = (new StringBuffer()).append(s1).append(richtext2.rawText).append(" ").append(c1).append("]").append(s4).toString();
        }

      } else
      {
        String s3;
        // Example: segment "[go]Start" gives item "|[" + prefix + rawText + " go]Start".
        int k1 = (s3 = as[l]).indexOf("]");
        s1 = (new StringBuffer()).append(s1).append("|[").toString();
        if (prefix != null)
          s1 = (new StringBuffer()).append(s1).append(prefix).toString();
        s1 = (new StringBuffer()).append(s1).append(richtext2.rawText).append(" ").append(s3.substring(1, k1)).append("]").append(s3.substring(k1 + 1)).toString();
      }
    }

    Engine.pendingMessages.addElement(s1);
  }

  public final byte getStyle(Vector data2)
  {
    byte byte0 = 0;
    return byte0;
  }

  /**
   * Lays out data1 from position 0 into as many RichText2 lines as it needs; each call to
   * layoutText returns where the next line starts, and the style carried through
   * RichText2.lastStyle continues into the next line. Returns the added pixel height, which is
   * also added to totalHeight.
   */
  public final int addItems(String data1, char c, int i)
  {
    int j = 0;
    int l = 0;
    char c1 = c;
    do
    {
      if (j >= data1.length())
        break;
      RichText2 richtext2;
      j = (richtext2 = new RichText2()).layoutText(data1, j, i, c, c1);
      c = RichText2.lastStyle;
      l += richtext2.lineHeight;
      totalHeight += richtext2.lineHeight;
      // Rows added while keepSelection is set are marked 2, and paint turns the first of them into
      // the highlighted row.
      if (keepSelection)
         richtext2.state = 2;
      lines.addElement(richtext2);
    } while (true);
    return l;
  }

  public static void showLineMenu(String s)
  {
    // With no line statuses recorded there is nothing to list, so only a refresh is requested.
    if (lineOrder == null || lineOrder.length() == 0)
    {
      Engine.refresh();
      return;
    }
    if (s == null)
      s = "\u9009\u7EBF\u5217\u8868:";
    StringBuffer stringbuffer;
    (stringbuffer = new StringBuffer("<menu(g:a)(b)>")).append(s);
    // sortLineIndex reorders lineOrder in place, so lineOrder.charAt(i) below is the status of
    // line number ai[i].
    int ai[] = sortLineIndex();
    // Each item's command is ESC + "selectLine" + the line number, and its text shows that line's
    // status character and label.
    for (int i = 0; i < lineOrder.length(); i++)
      stringbuffer.append((new StringBuffer()).append("|[\033selectLine").append(ai[i]).append("]\033").append(_menuNumbers[lineOrder.charAt(i) - 48]).append(ai[i]).append("\u7EBF(").append(_menuKeys[lineOrder.charAt(i) - 48]).append(")").toString());

    stringbuffer.append("|[\033updateLine]\u5237\u65B0\u5404\u7EBF\u72B6\u6001");
    Engine.pendingMessages.addElement(stringbuffer.toString());
  }

  /**
   * 按状态字符排序线路, 返回排序后的线路编号
   */
  private static int[] sortLineIndex()
  {
    // Selection sort by status character that moves the 1-based line numbers with it. Example:
    // "312" becomes "123" and returns {2, 3, 1}.
    char ac[] = lineOrder.toCharArray();
    int ai[] = new int[lineOrder.length()];
    for (int i = 0; i < ai.length; i++)
      ai[i] = i + 1;
    // j holds the line number at the current minimum and is only used when a smaller character was
    // found, that is when l != k.
    int j = 1;
    for (int k = 0; k < ac.length; k++)
    {
      int l = k;
      char c = ac[k];
      for (int i1 = k + 1; i1 < ac.length; i1++)
        if (ac[i1] < c)
        {
          l = i1;
          j = ai[i1];
          c = ac[i1];
        }

      if (l != k)
      {
        char c1 = ac[k];
        ac[k] = ac[l];
        ac[l] = c1;
        int k1 = ai[k];
        ai[k] = j;
        ai[l] = k1;
      }
    }
    // The sorted statuses replace lineOrder, which showLineMenu then reads by position.
    lineOrder = new String(ac);
    return ai;
  }

  private void runCommand(String s)
  {
    // A command of ESC alone steps back a menu instead of being sent; empty commands after
    // expansion are not sent.
    if (s.equals("\033"))
    {
      goBack(this, groupLevel);
    } else
    {
      String s1;
      if ((s1 = expandPlaceholders(s)).length() > 0)
        Engine.sendCommand(s1);
    }
    // Modes 2 and 4 also release the screen's modal flag when closing.
    if (mode == 2 || mode == 4)
      Engine.screen.modal = false;
    Engine.screen.dialogs.removeElement(this);
  }

  private static String expandPlaceholders(String s)
  {
    int i;
    // Everything from "mps" on is replaced by each name from Engine.mapStore followed by a comma.
    // Example: "load mps" with maps m1 and m2 becomes "load m1,m2,".
    if ((i = s.indexOf("mps")) > -1)
    {
      StringBuffer stringbuffer = new StringBuffer(s.substring(0, i));
      for (Enumeration enumeration = Engine.mapStore.enumerateMaps(); enumeration.hasMoreElements(); stringbuffer.append(","))
        stringbuffer.append((String)enumeration.nextElement());

      s = stringbuffer.toString();
    }
    return s;
  }

  public static void goBack(MenuList menu, char c)
  {
    String s = null;
    // 找到第一个有效的界面返回
    do
    {
      // Pops history until an entry without a "(g:" tag or with a group below c is found; deeper
      // entries are dropped, and an empty stack leaves s null.
      if (!Engine.menuHistory.empty())
      {
        s = (String)Engine.menuHistory.pop();
        int i;
        char c1;
        if ((i = s.indexOf("(g:")) < 0)
          break;
        // Example: going back from group 'c' drops entries tagged 'c' or higher and stops at one
        // tagged 'b'.
        if ((c1 = s.charAt(i + 3)) >= c)
        {
          s = null;
          continue;
        }
      }
      break;
    } while (true);
    if (s != null)
    {
      Engine.pendingMessages.addElement(s);
      // The entry is pushed back so it stays the current menu while it is redisplayed from
      // pendingMessages.
      Engine.menuHistory.push(s);
      // Only even steps from 'a' between 'b' and 'x', such as 'c' or 'e', also send a "?" query; a
      // dialog with keys sends none.
      if (c > 'a' && c < 'y' && (c - 97) % 2 == 0)
        if (menu == null)
          Engine.sendCommand("?");
        else
        if (!menu.hasKeys)
          Engine.sendCommand((new StringBuffer()).append(menu.prefix).append("?").toString());
    } else
    {
      // With no usable history entry a "?" query is sent and the history is marked invalid.
      if (menu != null)
        Engine.sendCommand((new StringBuffer()).append(menu.prefix).append("?").toString());
      else
        Engine.sendCommand("?");
      Engine.historyValid = false;
    }
  }

  private void selectItem(int j)
  {
    // Out-of-range picks, including -1 from key '0', are ignored without closing the dialog.
    if (j < 0 || j + (itemOffset) >= lines.size())
      return;
    selectedIndex = j;
    RichText2 richtext1;
    (richtext1 = (RichText2)lines.elementAt(selectedIndex + (itemOffset))).rawText = expandPlaceholders(richtext1.rawText);
    int k;
    // Character code 24 in the encoded text marks a row with sub-options; without menuItems the
    // row becomes a queued menu through buildLineMenu.
    if ((k = richtext1.encodedText.indexOf(24)) > 0)
    {
      if (menuItems == null)
      {
        buildLineMenu(richtext1, k);
        Engine.screen.dialogs.removeElement(this);
        return;
      }
      StringBuffer stringbuffer = new StringBuffer("<menu(s)(nonum)>");
      // A 'z' after the marker lists every menuItems entry, otherwise each following character
      // picks one entry.
      if (richtext1.encodedText.charAt(k + 1) == 'z')
      {
        for (int k1 = 0; k1 < menuItems.length; k1++)
          stringbuffer.append('|').append(menuItems[k1]);

      } else
      {
        // 选项编号: '0'-'9' 对应 0-9, 'a' 起对应 10 以后
        for (int l = k + 1; l < richtext1.encodedText.length(); l++)
        {
          char c1 = richtext1.encodedText.charAt(l);
          char index;
          if (c1 >= 'a')
            index = (char)(c1 - 97 + 10);
          else
            index = (char)(c1 - 48);
          // Indices 0 to 35 cover '0' to '9' and 'a' to 'z'. Example: 'c' gives 12, so
          // menuItems[12] is listed.
          if (index >= '\0' && index < '$')
            stringbuffer.append('|').append(menuItems[index]);
        }
      }

      subMenu = Engine.screen.createMenu(stringbuffer.toString(), false);
      return;
    }
    // In dialogs with keys, the first character of rawText decides the action, and a row starting
    // with anything else than the handled codes leaves the dialog open.
    if (hasKeys)
    {
      if (richtext1.rawText.charAt(0) == '1')
      {
        Engine.selectedServer = richtext1.rawText.substring(1);
        // itemList holds one comma-separated status string per row; a status of exactly "0" skips
        // the line menu and switches the engine to state 133.
        lineOrder = TextUtil.split(itemList, ",")[selectedIndex + (itemOffset)];
        if (lineOrder.length() == 1 && lineOrder.charAt(0) == '0')
        {
          Engine.lastPrefix = prefix;
          Engine.nextState = 133;
          Engine.refresh();
          Engine.screen.dialogs.removeElement(this);
          return;
        }
        // The server name is the row text after its first '.'.
        ServerInfo.serverName = richtext1.encodedText.substring(richtext1.encodedText.indexOf(".") + 1).trim();
        showLineMenu(null);
        Engine.screen.dialogs.removeElement(this);
        return;
      }
      if (richtext1.rawText.charAt(0) == 28 ||
          richtext1.rawText.charAt(0) == 27) {
          Engine.sendCommand(richtext1.rawText);
          Engine.screen.dialogs.removeElement(this);
          return;
      }
    } else
    {
      // Without keys the row's prefixed raw text is sent when non-empty, and the dialog always
      // closes.
      String s;
      if ((s = (new StringBuffer()).append(prefix).append(richtext1.rawText).toString()).length() > 0)
        Engine.sendCommand(s);
      Engine.screen.dialogs.removeElement(this);
      return;
    }
  }

  private String buildOptionList()
  {
    // Builds a submenu definition listing every menuItems entry for the left soft key; menuItems
    // must be non-null.
    StringBuffer stringbuffer = new StringBuffer("<menu(s)(nonum)>");
    for (int i = 0; i < menuItems.length; i++)
      stringbuffer.append('|').append(menuItems[i]);

    return stringbuffer.toString();
  }

  public static void staticClinitSuperClone()
  {
    // Repeats the static initialiser so the class's static state can be set up again.
    MultiME.classLoaded("ew");
    _menuKeys = new String[] {
      "\u5217\u8868\u670D\u52A1\u5668", "\u7E41\u5FD9", "\u7206\u6EE1", "\u826F\u597D", "\u7EF4\u62A4\u4E2D"
    };
    _menuNumbers = new char[] {
      'a', ':', '1', '8', '<'
    };
  }

  public static void staticSuperCleaningRoutine()
  {
    // Clearing these makes paint reload the image and animation on next use, and makes
    // showLineMenu only refresh until lineOrder is set again.
    halfPhotoImage = null;
    iconPainter = null;
    itemList = null;
    lineOrder = null;
  }
}
