/*
 * Holds one sprite sheet image with a table of frame rectangles and optional raw byte blocks, all
 * unpacked from one byte array by the constructor. drawFrame draws one frame at a point,
 * optionally mirrored or rotated through the Nokia DirectGraphics API, by clipping to the frame
 * size and offsetting the whole image so the frame's corner lands on the point.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class SpriteFrames
{
	public Image image;
	public short[] frameRects;
	public byte extraCount;
	public int rowBytes;
	public byte[][] extraFrames;
	static
	{
		MultiME.classLoaded("bo");
	}

	/**
	 * Reads byte 2 as the frame count, then four unsigned bytes per frame (x, y, width, height),
	 * then a count of extra blocks; above zero, a 16-bit block length and the blocks follow, and
	 * every remaining byte is the encoded image. With 2 frames, the extra count sits at byte 11.
	 */
	public SpriteFrames(int id, byte[] data)
	{
		this.image = null;
		byte count = data[2];
		this.frameRects = new short[count * 4];
		for (int k = 0; k < count * 4; ++k)
		{
			this.frameRects[k] = (short)(data[3 + k] & 0xFF);
		}
		int pos = 3 + count * 4;
		this.extraCount = data[pos];
		++pos;
		if (this.extraCount > 0)
		{
			// Low byte first: bytes 0x10 and 0x01 give 272.
			this.rowBytes =
				(data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8);
			pos += 2;
			this.extraFrames = new byte[this.extraCount][];
			for (int f = 0; f < this.extraCount; ++f)
			{
				this.extraFrames[f] = new byte[this.rowBytes];
				System.arraycopy(data, pos, this.extraFrames[f], 0,
					this.rowBytes);
				pos += this.rowBytes;
			}
		}
		this.image = Image.createImage(data, pos, data.length - pos);
	}

	/**
	 * A transform of 0, or anything outside 1..7, draws the frame as stored; the others recompute
	 * the source corner inside the transformed image. For a 100-pixel-wide image, a frame at x 10
	 * with width 20 mirrored by case 2 gives srcX 70.
	 */
	public final void drawFrame(Graphics graphics, int x, int y,
		int frame, int transform)
	{
		int base = frame * 4;
		DirectGraphics directGraphics =
			DirectUtils.getDirectGraphics(graphics);
		int extra = 0;
		int srcX = this.frameRects[base];
		int srcY = this.frameRects[base + 1];
		short clipW = this.frameRects[base + 2];
		short clipH = this.frameRects[base + 3];
		int flags;
		// Flags add 8192, DirectGraphics.FLIP_HORIZONTAL, to a rotation in degrees; cases 4 to 7
		// turn by a quarter, so the source coordinates and the clip width and height swap.
		switch (transform)
		{
			case 1:
				srcY =
					this.image.getHeight()
						- this.frameRects[base + 3]
						- this.frameRects[base + 1];
				flags = 8372;
				break;
			case 2:
				srcX = this.image.getWidth()
					- this.frameRects[base] - this.frameRects[base + 2];
				flags = 8192;
				break;
			case 3:
				srcX = this.image.getWidth()
					- this.frameRects[base] - this.frameRects[base + 2];
				srcY =
					this.image.getHeight()
						- this.frameRects[base + 1]
						- this.frameRects[base + 3];
				flags = 180;
				break;
			case 4:
				srcX = this.frameRects[base + 1];
				srcY = this.frameRects[base];
				 clipW = this.frameRects[base + 3];
				 clipH = this.frameRects[base + 2];
				flags = 8462;
				break;
			case 5:
				srcX =
					this.image.getHeight()
						- this.frameRects[base + 1]
						- this.frameRects[base + 3];
				srcY = this.frameRects[base];
				 clipW = this.frameRects[base + 3];
				 clipH = this.frameRects[base + 2];
				flags = 270;
				break;
			case 6:
				srcX = this.frameRects[base + 1];
				srcY = this.image.getWidth()
					- this.frameRects[base] - this.frameRects[base + 2];
				 clipW = this.frameRects[base + 3];
				 clipH = this.frameRects[base + 2];
				flags = 90;
				break;
			case 7:
				srcX =
					this.image.getHeight()
						- this.frameRects[base + 1]
						- this.frameRects[base + 3];
				srcY = this.image.getWidth()
					- this.frameRects[base] - this.frameRects[base + 2];
				 clipW = this.frameRects[base + 3];
				 clipH = this.frameRects[base + 2];
				flags = 8282;
				break;
			default:
				flags = 0;
		}
        graphics.setClip(x, y, clipW, clipH);
		// Anchor 20 puts the transformed image's top-left at (x - srcX, y - srcY), so only the
		// chosen frame shows inside the clip.
		directGraphics.drawImage(this.image, x - srcX, y - srcY, 20,
			flags);
	}

	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("bo");
	}

	public static void staticSuperCleaningRoutine()
	{
	}
}
