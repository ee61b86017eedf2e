/*
 * Holds static helpers for splitting text into tokens and for drawing frames and mirrored images.
 * The token functions share one cursor in static fields: startTokens must run first, then each
 * nextToken or nextInt call moves the cursor on, so two token scans cannot be interleaved.
 * staticSuperCleaningRoutine resets that cursor. The drawing helpers keep no state.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class UiUtil
{
	/**
	 * Cursor shared by nextToken and nextInt; it moves one character past each separator it finds.
	 */
	public static String tokenSource;
	public static int tokenPosition;
	public static String tokenSeparator;

	public static void startTokens(String string, int start, String sep)
	{
		tokenSource = string;
		tokenPosition = start;
		tokenSeparator = sep;
	}

	// Returns the next separated token, or null once the source is used up
	public static String nextToken()
	{
		String result = null;
		int i = tokenSource.indexOf(tokenSeparator, tokenPosition);

		// Example: for "a,,b" with "," the calls return "a", then "", then "b", then null, because
		// the position passes the end.
		if (i == tokenPosition)
		{
			result = "";
			tokenPosition = i + 1;
		}
		else
		{
			if (i > tokenPosition)
			{
				result = tokenSource.substring(tokenPosition, i);
				tokenPosition = i + 1;
			}
			else
			{
				if (tokenPosition < tokenSource.length())
				{
					result = tokenSource.substring(tokenPosition);
					tokenPosition = tokenSource.length() + 1;
				}
			}
		}

		return result;
	}

	public static int nextInt()
	{
		try
		{
			// A missing token, which gives null, or a non-numeric one both yield 0.
			return Integer.parseInt(nextToken());
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	public static String[] split(String string, String sep)
	{
		Vector segments = new Vector();
		int start = 0;
		int index = 0;

		// Example: "a,b," split on "," gives {"a", "b", ""}, since the remainder after the last
		// separator is always added.
		while ((index = string.indexOf(sep, start)) != -1)
		{
			segments.addElement(string.substring(start, index));
			start = index + sep.length();
		}
		segments.addElement(string.substring(start));

		int size = segments.size();

		if (size > 0)
		{
			String[] pieces = new String[size];
			segments.copyInto(pieces);
			return pieces;
		}

		return null;
	}

	public static void drawRoundFrame(Graphics graphics, int x, int y, int width, int height, int arcWidth, int arcHeight)
	{
		// Only the four straight edges are drawn, each shortened by the arc size at both ends, so
		// the corners stay open.
		graphics.drawLine(x + arcWidth, y, x + width - arcWidth, y);
		graphics.drawLine(x + arcWidth, y + height, x + width - arcWidth, y + height);
		graphics.drawLine(x, y + arcHeight, x, y + height - arcHeight);
		graphics.drawLine(x + width, y + arcHeight, x + width, y + height - arcHeight);
	}

	// Like drawRoundFrame, but the side lines are drawn 4 pixels inside the frame
	public static void drawInsetRoundFrame(Graphics graphics, int x, int y, int width, int height, int arcWidth, int arcHeight)
	{
		graphics.drawLine(x + arcWidth, y, x + width - arcWidth, y);
		graphics.drawLine(x + arcWidth, y + height, x + width - arcWidth, y + height);
		graphics.drawLine(x + 4, y + arcHeight, x + 4, y + height - arcHeight);
		graphics.drawLine(x + width - 4, y + arcHeight, x + width - 4, y + height - arcHeight);
	}

	// Draws the image four times, flipped horizontally, vertically and both ways
	public static void drawMirroredImage(Graphics graphics, Image image, int centerX, int centerY, int width, int height)
	{
		graphics.drawImage(image, centerX, centerY, 0);

		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
		// The anchors place each copy's right and/or bottom edge at the offset point, so the four
		// copies meet around it.
		directGraphics.drawImage(image, centerX + width, centerY, 24, 8192);
		directGraphics.drawImage(image, centerX, centerY + height, 36, 16384);
		directGraphics.drawImage(image, centerX + width, centerY + height, 40, 180);
	}

	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("el");
	}

	public static void staticSuperCleaningRoutine()
	{
		// Clears the shared cursor, so startTokens must be called before the next scan.
		tokenSource = null;
		tokenPosition = 0;
		tokenSeparator = null;
	}

	static
	{
		MultiME.classLoaded("el");
	}
}
