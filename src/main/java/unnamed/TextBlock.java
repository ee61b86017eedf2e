/*
 * Holds text wrapped into MenuItem lines that fit a width, set up from a markup snippet and drawn
 * as a framed area that is filled when its id has focus. parseMarkup reads option tags at the
 * start of the range: "(t:" picks the font, "(n:" sets the length limit, "(a:" sets alignment and
 * "(w:" sets the width. It then takes the rest up to endIndex as the text, shortens it to
 * maxLength and hands it to setText. setText wraps the text and recomputes height, and draw relies
 * on the lines and height it leaves behind.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class TextBlock
{
	public boolean smallText;
	public int fontMode;
	public char align;
	public int maxLength = 32;
	public int width, height;
	public int activeId;

	private MenuItem[] lines;
	public String text;

	static
	{
		MultiME.classLoaded("x");
	}

	public TextBlock()
	{
		width = AccessStamp.maxTextWidth;
		// This matches the height setText gives an empty text, rowHeight minus 2.
		height = AccessStamp.rowHeight - 2;
		text = "";
		fontMode = 0;
	}

	public final void parseMarkup(String markup, int startIndex, int endIndex, int activeId)
	{
		this.activeId = activeId;
		// Skips the character at the given start index, so tags are read from the character after
		// it.
		startIndex++;

		// The loop ends when no ')' follows, because indexOf then returns -1 and startIndex
		// becomes 0.
		while (startIndex > 0 && startIndex < endIndex)
			{
				if (markup.startsWith("(t:", startIndex))
				{
					// The character after the colon chooses fontMode, and 's' also sets smallText;
					// any other letter falls back to mode 0.
					switch (markup.charAt(startIndex+3))
					{
					case 'p':
						fontMode = 3;
						break;
					case 'n':
						fontMode = 2;
						break;
					case 's':
						fontMode = 0;
						smallText = true;
						break;
					default:
						fontMode = 0;
					}
				}

				else if (markup.startsWith("(n:", startIndex))
				{
					int i = markup.indexOf(')', startIndex);
					if (i > 0 && i < endIndex)
					maxLength =
						Integer.parseInt(markup.substring(startIndex + 3, i));
					// A narrower width is kept; a wider one is cut to half a charWidth per allowed
					// character plus 2, e.g. charWidth 6 and maxLength 20 give 62.
					if (width > AccessStamp.charWidth * maxLength / 2)
						width = AccessStamp.charWidth * maxLength / 2 + 2;
				}

				else if (markup.startsWith("(a:", startIndex))
				{
					align = markup.charAt(startIndex+3);
				}

				else if (markup.startsWith("(w:", startIndex))
				{
					// a missing closing bracket yields width 0
					int newWidth = 0;
					int i = markup.indexOf(')', startIndex);
					if (i > 0 && i < endIndex)
					newWidth = Integer.parseInt(markup.substring(startIndex+3, i));
					width = (newWidth > AccessStamp.maxTextWidth ? AccessStamp.maxTextWidth : newWidth);
				}

				else
				{
					// The first position that is not a known tag starts the text, which runs to
					// endIndex.
					this.text = markup.substring(startIndex, endIndex);
					break;
				}

				// Moves past the closing ')' of the tag just read.
				startIndex = markup.indexOf(')', startIndex) + 1;
			}

		if (this.text != null)
		{
			if (this.text.length() > maxLength)
				this.text = this.text.substring(0, maxLength);
			setText(this.text);
		}
	}

	public final void setText(String text)
	{
		this.text = text;

		// The field keeps the full text, but only the first 196 characters plus "..." are wrapped
		// once it reaches 200.
		if (text.length() >= 200)
			text = text.substring(0, 196) + "..."; 

		MenuItem piece;
		int startIndex = 0;
		height = 0;

		Vector vLines = new Vector();
		while (startIndex < text.length())
		{
			piece = new MenuItem();
			// wrapLine returns the index where the next line starts, and each line adds its own
			// height.
			startIndex = piece.wrapLine(text, startIndex, width - 2, '9', '9');
			height += piece.height;
			vLines.addElement(piece);
		}
			// An empty text still gets one row of height.
			if (height == 0) height = AccessStamp.rowHeight;
		height -= 2;

		lines = new MenuItem[vLines.size()];
		vLines.copyInto(lines);
	}

	public final void draw(Graphics gr, int posX, int posY, int commandFocus, boolean clipBlock)
	{
		// The block is filled only when its activeId equals the focused id.
		if (activeId == commandFocus)
		{
			gr.setClip(posX, posY, width, height);
			gr.setColor(0x30D0FF);
			gr.fillRect(posX, posY, width, height);
		}
		if (lines != null)
		{
			int y = posY;
			for (int i=0; i<lines.length; i++)
			{
				lines[i].draw(gr, 0xFFFFFF, posX+2, y, false);
				y += lines[i].height;
			}
		}

		gr.setClip(posX, posY, width, height);
		gr.setColor(0xFFFFFF);
		// With clipBlock, only the bottom edge is drawn; otherwise the whole outline is.
		if (clipBlock)
		{
			gr.drawLine(posX, posY + height - 1, posX + width, posY + height - 1);
		}
		else gr.drawRect(posX, posY, width - 1, height - 1);
	}

	public final String toString()
	{
		StringBuffer buffer = new StringBuffer("\u001d");

		if (text != null)
			buffer.append(text);

		for (int i=0; i<buffer.length(); i++)
			if (buffer.charAt(i) < ' ')
			{
				buffer.deleteCharAt(i);
				i--;
			}
		return buffer.toString();
	}

	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("x");
	}

	public static void staticSuperCleaningRoutine()
	{
	}
}
