/*
 * Builds one horizontal line from TextBlock and MenuItem pieces and paints them left to right,
 * each centred vertically in the line's height. Both add methods copy items into an array one slot
 * longer and keep the tallest height and a running width. Only addItem raises count, and drawItems
 * and toString rely on that.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class LineLayout {
	
	public int width, height; //宽和高
	public Object[] items; //Text或图标的数据，存放的为TextBlock或MenuItem
	public int count; //TextBlock个数
	
	static{
		MultiME.classLoaded("bx");
	}
	
	/**
	 * 把一个TextBlock加入items
	 */
	public final void addItem(TextBlock item) {
		if(items == null) {
			items = new Object[1];
			items[0] = item;
			height = item.height;
			width = item.width;
			count = 1;
			return;
		}
		Object[] result = new Object[items.length + 1];
		System.arraycopy(items, 0, result, 0, items.length);
		result[items.length] = item;
		if(height < item.height) {
			height = item.height;
		}
		// The extra 2 matches drawItems, which steps 1 pixel before and 1 pixel after each
		// TextBlock.
		width += item.width + 2;
		items = result;
		count++;
	}
	
	/**
	 * Unlike addItem, this adds no gap and leaves count alone, so toString returns an empty string
	 * for a line made only of labels.
	 */
	public final void addLabel(MenuItem item) {
		if(items == null) {
			items = new Object[1];
			items[0] = item;
			height = item.height;
			width = item.width;
			return;
		}
		Object[] result = new Object[items.length + 1];
		System.arraycopy(items, 0, result, 0, items.length);
		result[items.length] = item;
		if(height < item.height) {
			height = item.height;
		}
		width += item.width;
		items = result;
	}
	
	public final void drawItems(Graphics g, int x, int y, int endX, boolean selected) {
		// A lone TextBlock with align 'c' is centred on the whole screen. Once a line has several
		// pieces, alignment is ignored and they flow from x.
		if(items.length == 1 && count == 1) {
			TextBlock temp = (TextBlock)items[0];
			if(temp.align == 'c') {
				x = AccessStamp.screenWidth / 2 - temp.width / 2;
			}
			temp.draw(g, x, y + height / 2 - temp.height / 2, endX, selected);
			return;
		}
		for(int i = 0; i < items.length; i++) {
			if(items[i] instanceof MenuItem) {
				MenuItem simpleItem = (MenuItem)items[i];
				simpleItem.paint(g, 57, x, y + height / 2 - simpleItem.height / 2, false);
				x += simpleItem.width;
			}
			else {
				TextBlock temp = (TextBlock)items[i];
					x ++;
				temp.draw(g, x, y + height / 2 - temp.height / 2, endX, selected);
					x += temp.width + 1;
			}
		}
	}
	
	public final String toString() {
		if(count > 0) {
			StringBuffer sb = new StringBuffer();
			for(int i = 0; i < items.length; i++) {
				if(items[i] instanceof TextBlock) {
					sb.append(((TextBlock)items[i]).toString());
				}
			}
			return sb.toString();
		}
		return "";
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bx");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
