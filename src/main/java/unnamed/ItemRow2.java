/*
 * Builds one horizontal row of rich-text pieces and paints them left to right, each centred
 * vertically on the tallest piece. appendItem and appendText grow one shared Object array by a
 * slot per call and keep totalWidth and maxHeight current. paintRow walks that array and uses
 * instanceof to tell RichText3 entries from RichText2 entries. itemCount counts only RichText3
 * entries, and it decides both paintRow's single-item path and whether toString prints anything.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class ItemRow2 {
    public int totalWidth;
    public int maxHeight;
    public Object[] items;
    public int itemCount;

    static {
        MultiME.classLoaded("gb");
    }

    public final void appendItem(RichText3 item) {
        if (items == null) {
            items = new Object[1];
            items[0] = item;
            maxHeight = item.height;
            totalWidth = item.width;
            itemCount = 1;
            return;
        }
        // The array grows by exactly one slot per append, so items.length always equals the number
        // of pieces appended so far.
        Object[] newItems = new Object[items.length + 1];
        System.arraycopy(items, 0, newItems, 0, items.length);
        newItems[items.length] = item;
        if (maxHeight < item.height) {
            maxHeight = item.height;
        }
        // Each RichText3 after the first adds a 2-pixel gap: widths 10 and 20 give a totalWidth of
        // 10 + 20 + 2 = 32.
        totalWidth += item.width + 2;
        items = newItems;
        itemCount++;
    }

    public final void appendText(RichText2 item) {
        if (items == null) {
            items = new Object[1];
            items[0] = item;
            maxHeight = item.lineHeight;
            totalWidth = item.lineWidth;
            // itemCount is left unchanged, so a row holding only text pieces keeps an itemCount of
            // 0.
            return;
        }
        Object[] newItems = new Object[items.length + 1];
        System.arraycopy(items, 0, newItems, 0, items.length);
        newItems[items.length] = item;
        if (maxHeight < item.lineHeight) {
            maxHeight = item.lineHeight;
        }
        // Text pieces add their line width with no gap, unlike the +2 in appendItem.
        totalWidth += item.lineWidth;
        items = newItems;
    }

    public final void paintRow(Graphics graphics, int x, int y, int clipWidth, boolean flag) {
        int k;
        // This path needs one slot and an itemCount of 1, so a lone RichText2 (itemCount 0) falls
        // through to the loop. Alignment 'c' discards the passed x and centres the piece on the
        // screen.
        if (items.length == 1 && itemCount == 1) {
            RichText3 textNode;
            if ((textNode = (RichText3) items[0]).align == 'c') {
                x = GameScreen.screenWidth / 2 - textNode.width / 2;
            }
            textNode.paint(graphics, x, y + maxHeight / 2 - textNode.height / 2, clipWidth, flag);
            return;
        }
        for (k = 0; k < items.length; k++) {
            if (items[k] instanceof RichText2) {
                RichText2 cellNode;
                (cellNode = (RichText2) items[k]).drawText(graphics, 57, x, y + maxHeight / 2 - cellNode.lineHeight / 2, false);
                x += cellNode.lineWidth;
            } else {
                RichText3 textNode = (RichText3) items[k];
                // Each RichText3 gets one pixel before it and one after, so x advances by width +
                // 2.
                x++;
                textNode.paint(graphics, x, y + maxHeight / 2 - textNode.height / 2, clipWidth, flag);
                x += textNode.width + 1;
            }
        }
    }

    public final String toString() {
        // Returns an empty string whenever itemCount is 0, even if text pieces exist, and only
        // RichText3 entries are printed.
        if (itemCount > 0) {
            StringBuffer buffer = new StringBuffer();
            for (int k = 0; k < items.length; k++) {
                if (items[k] instanceof RichText3) {
                    buffer.append(((RichText3) items[k]).toString());
                }
            }
            return buffer.toString();
        }
        return "";
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("gb");
    }

    public static void staticSuperCleaningRoutine() {
    }


}
