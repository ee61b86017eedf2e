/*
 * Lays out one horizontal row of mixed RichText and TextBubble items. It tracks the summed width
 * and the tallest height as items are appended, and draws each item vertically centred in that
 * height. Only bubbles raise itemCount, and paint and toString both branch on it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class TextRow {
	public int totalWidth;
	public int maxHeight;
	public Object[] items;
	public int itemCount;

	static {
		MultiME.classLoaded("dz");
	}

	/**
	 * A bubble adds its width plus 2 to totalWidth, matching the one pixel that paint leaves on
	 * each side of it.
	 */
	public final void addIcon(TextBubble icon) {
		if(this.items == null) {
			this.items = new Object[1];
			this.items[0] = icon;
			this.maxHeight = icon.height;
			this.totalWidth = icon.width;
			this.itemCount = 1;
		} else {
			Object[] grown = new Object[this.items.length + 1];
			System.arraycopy(this.items, 0, grown, 0, this.items.length);
			grown[this.items.length] = icon;
			if(this.maxHeight < icon.height) {
				this.maxHeight = icon.height;
			}

			this.totalWidth += icon.width + 2;
			this.items = grown;
			++this.itemCount;
		}

	}

	/**
	 * Text adds no gap and leaves itemCount alone, so a row of only text keeps itemCount 0.
	 */
	public final void addText(RichText text) {
		if(this.items == null) {
			this.items = new Object[1];
			this.items[0] = text;
			this.maxHeight = text.lineHeight;
			this.totalWidth = text.lineWidth;
		} else {
			Object[] grown = new Object[this.items.length + 1];
			System.arraycopy(this.items, 0, grown, 0, this.items.length);
			grown[this.items.length] = text;
			if(this.maxHeight < text.lineHeight) {
				this.maxHeight = text.lineHeight;
			}

			this.totalWidth += text.lineWidth;
			this.items = grown;
		}
	}

	public final void paint(Graphics g, int x, int y, int maxWidth, boolean selected) {
		// A row whose single item is a bubble is centred on screen when its align is 'c'.
		if(this.items.length == 1 && this.itemCount == 1) {
			TextBubble bubble;
			if((bubble = (TextBubble)this.items[0]).align == 'c') {
				x = Game.screenWidth / 2 - bubble.width / 2;
			}

			bubble.paint(g, x, y + this.maxHeight / 2 - bubble.height / 2, maxWidth, selected);
		} else {
			for(int i = 0; i < this.items.length; ++i) {
				if(this.items[i] instanceof RichText) {
					RichText text;
					(text = (RichText)this.items[i]).paint(g, 57, x, y + this.maxHeight / 2 - text.lineHeight / 2, false);
					x += text.lineWidth;
				} else {
					TextBubble bubble = (TextBubble)this.items[i];
					// A bubble 10 wide reached at x = 0 is drawn at 1, and the next item starts at
					// 12.
					++x;
					bubble.paint(g, x, y + this.maxHeight / 2 - bubble.height / 2, maxWidth, selected);
					x += bubble.width + 1;
				}
			}
		}

	}

	/**
	 * Joins only the bubbles' strings; text items add nothing.
	 */
	public final String toString() {
		if(this.itemCount > 0) {
			StringBuffer buffer = new StringBuffer();

			for(int i = 0; i < this.items.length; ++i) {
				if(this.items[i] instanceof TextBubble) {
					buffer.append(((TextBubble)this.items[i]).toString());
				}
			}

			return buffer.toString();
		} else {
			return "";
		}
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("dz");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
