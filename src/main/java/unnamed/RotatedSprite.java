/*
 * Builds a sprite sheet from one byte array: a frame rectangle table, an optional set of
 * equal-length byte rows, then encoded image bytes passed to Image.createImage. drawFrame clips to
 * one frame's on-screen box and draws the whole image through DirectGraphics with a flip or
 * rotation. It adjusts the source offset so the chosen frame lands at (x, y).
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class RotatedSprite
{
  public Image image = null;
  public short[] frameRects;
  public byte frameCount;
  public int rowSize;
  public byte[][] rows;

  /**
   * data[2] is the rectangle count b, followed by b*4 bytes of 0..255 values (x, y, width, height
   * per frame), then a count byte. If that count is positive, a little-endian 16-bit row length
   * and the rows follow. Every byte after that is image data. Example: b=2 puts the rectangles at
   * 3..10 and the count at 11.
   */
  public RotatedSprite(int id, byte[] data)
  {
    byte b = data[2];
    this.frameRects = new short[b * 4];
    for (int i = 0; i < b * 4; i++)
      this.frameRects[i] = ((short)(data[(3 + i)] & 0xFF));
    int i = 3 + b * 4;
    this.frameCount = data[i];
    i++;
    if (this.frameCount > 0)
    {
      // Little-endian: bytes 0x10, 0x01 give 16 + 256 = 272.
      this.rowSize = ((data[i] & 0xFF) + ((data[(i + 1)] & 0xFF) << 8));
      i += 2;
      this.rows = new byte[this.frameCount][];
      for (int j = 0; j < this.frameCount; j++)
      {
        this.rows[j] = new byte[this.rowSize];
        System.arraycopy(data, i, this.rows[j], 0, this.rowSize);
        i += this.rowSize;
      }
    }
    this.image = Image.createImage(data, i, data.length - i);
  }

  public final void drawFrame(Graphics g, int x, int y, int frame, int transform)
  {
    // Turns the frame number into the index of its four rectangle values.
    frame *= 4;
    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
    // combinations of DirectGraphics flip and rotate flags
    int i = 0;
    // j, k are the source x, y and m, n the clip width and height; quarter-turn cases 4 to 7 swap
    // the width and height.
    int j = this.frameRects[frame];
    int k = this.frameRects[(frame + 1)];
    int m = this.frameRects[(frame + 2)];
    int n = this.frameRects[(frame + 3)];
    switch (transform)
    {
    case 0:
      break;
    case 1:
      i = 8372;
      // 8372 is FLIP_HORIZONTAL (8192) plus 180; after a vertical mirror the frame's y is measured
      // from the bottom edge: with height 64, y 10 and h 16 it becomes 38.
      k = this.image.getHeight() - this.frameRects[(frame + 3)] - this.frameRects[(frame + 1)];
      break;
    case 2:
      i = 8192;
      j = this.image.getWidth() - this.frameRects[frame] - this.frameRects[(frame + 2)];
      break;
    case 3:
      i = 180;
      j = this.image.getWidth() - this.frameRects[frame] - this.frameRects[(frame + 2)];
      k = this.image.getHeight() - this.frameRects[(frame + 1)] - this.frameRects[(frame + 3)];
      break;
    case 4:
      i = 8462;
      k = this.frameRects[frame];
      j = this.frameRects[(frame + 1)];
      n = this.frameRects[(frame + 2)];
      m = this.frameRects[(frame + 3)];
      break;
    case 5:
      i = 270;
      k = this.frameRects[frame];
      j = this.image.getHeight() - this.frameRects[(frame + 1)] - this.frameRects[(frame + 3)];
      n = this.frameRects[(frame + 2)];
      m = this.frameRects[(frame + 3)];
      break;
    case 6:
      i = 90;
      k = this.image.getWidth() - this.frameRects[frame] - this.frameRects[(frame + 2)];
      j = this.frameRects[(frame + 1)];
      n = this.frameRects[(frame + 2)];
      m = this.frameRects[(frame + 3)];
      break;
    case 7:
      i = 8282;
      k = this.image.getWidth() - this.frameRects[frame] - this.frameRects[(frame + 2)];
      j = this.image.getHeight() - this.frameRects[(frame + 1)] - this.frameRects[(frame + 3)];
      n = this.frameRects[(frame + 2)];
      m = this.frameRects[(frame + 3)];
    }
    // The clip limits drawing to the frame's box, and the image is offset so the transformed
    // frame's top-left sits at (x, y).
    g.setClip(x, y, m, n);
    directGraphics.drawImage(this.image, x - j, y - k, 20, i);
  }

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("hu");
  }

  public static void staticSuperCleaningRoutine()
  {
  }

  static
  {
    MultiME.classLoaded("hu");
  }
}
