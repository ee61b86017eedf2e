/*
 * Lays out a row of RichTextLabel and TextLine items left to right, each centered vertically on
 * the tallest one. The add methods grow items by one slot per call and keep totalWidth and
 * maxHeight current. itemCount counts only labels, which lets draw and toString pick out the case
 * of labels.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class TextLine2
{
  public int totalWidth;
  public int maxHeight;
  public Object[] items;
  public int itemCount;

  /**
   * Each label after the first adds its width plus 2 pixels to totalWidth.
   */
  public final void addLabel(RichTextLabel rtl)
  {
    if (this.items == null) {
      this.items = new Object[1];
      this.items[0] = rtl;
      this.maxHeight = rtl.height;
      this.totalWidth = rtl.width;
      this.itemCount = 1;
    }
    else {
      Object[] il = new Object[this.items.length + 1];
      System.arraycopy(this.items, 0, il, 0, this.items.length);
      il[this.items.length] = rtl;
      if (this.maxHeight < rtl.height) this.maxHeight = rtl.height;
      this.totalWidth += rtl.width + 2;
      this.items = il;
      this.itemCount += 1;
    }
  }

  /**
   * Blocks add only their own width and leave itemCount unchanged.
   */
  public final void addBlock(TextLine b) {
    if (this.items == null) {
      this.items = new Object[1];
      this.items[0] = b;
      this.maxHeight = b.height;
      this.totalWidth = b.width;
    } else {
      Object[] il = new Object[this.items.length + 1];
      System.arraycopy(this.items, 0, il, 0, this.items.length);
      il[this.items.length] = b;
      if (this.maxHeight < b.height) this.maxHeight = b.height;
      this.totalWidth += b.width;
      this.items = il;
    }
  }

  public final void draw(Graphics g, int x, int y, int mode, boolean bmp)
  {
    // A single label is drawn alone; alignChar 'c' centers it on the screen and ignores x.
    if ((this.items.length == 1) && (itemCount == 1)) {
      RichTextLabel rtl = (RichTextLabel)this.items[0];
      if (rtl.alignChar=='c')
        x = Game2.screenWidth / 2 - rtl.width / 2;
      rtl.paint(g, x, y + this.maxHeight / 2 - rtl.height / 2, mode, bmp);
      return;
    }

    // Items are centered on maxHeight: an item of height 12 in a 20-pixel line is drawn 4 pixels
    // lower; each label gets one pixel of space on both sides.
    for (int i = 0; i < this.items.length; i++)
      if ((this.items[i] instanceof TextLine)) {
        TextLine b = (TextLine)this.items[i];
        b.draw(g, 57, x, y + this.maxHeight / 2 - b.height / 2, false);
        x += b.width;
      } else {
        RichTextLabel rtl = (RichTextLabel)this.items[i];
        x++;
        rtl.paint(g, x, y + this.maxHeight / 2 - rtl.height / 2, mode, bmp);
        x += rtl.width + 1;
      }
  }

  /**
   * Joins the text of labels only, skipping blocks; with no labels it returns an empty string.
   */
  public final String toString()
  {
    if (this.itemCount > 0) {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < this.items.length; i++) {
        if ((this.items[i] instanceof RichTextLabel)) sb.append(((RichTextLabel)this.items[i]).toString());
      }
      return sb.toString();
    }
    return "";
  }

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("id");
  }

  public static void staticSuperCleaningRoutine() {}

  static
  {
    MultiME.classLoaded("id");
  }
}
