/*
 * Holds one sprite sheet plus its frame rectangles and optional raw layer blocks, all unpacked
 * from a single byte array. drawFrame shows one frame at a point and can mirror or rotate it with
 * the Nokia DirectGraphics API. It clips to the frame size and shifts the whole sheet so that only
 * the chosen rectangle shows.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class TransformSprite {
   public Image image = null;

   /**
    * Four unsigned values per frame, read by drawFrame as x, y, width and height inside the sheet.
    */
   public short[] frameRects;

   public byte layerCount;

   /**
    * Size in bytes of each block in layers; every block has the same size.
    */
   public int layerSize;

   public byte[][] layers;

   static {
      MultiME.classLoaded("dq");
   }

   public TransformSprite(int code, byte[] image) {
      // Byte 2 holds the frame count and the rectangle bytes start at 3: two frames take bytes 3
      // to 10, and the layer count is byte 11.
      byte frameNum = image[2];
      // Each rectangle value is one byte, so frame positions and sizes stay within 0 to 255.
      this.frameRects = new short[(int)frameNum * 4];

      int i;
      for(i = 0; i < this.frameRects.length; ++i) {
         this.frameRects[i] = (short)(image[3 + i] & 255);
      }

      i = 3 + this.frameRects.length;
      this.layerCount = (byte)image[i];
      ++i;
      if (this.layerCount > 0) {
         // The block size is two bytes, low byte first: 0x10 then 0x02 gives 16 + 512 = 528.
         this.layerSize = image[i] & 255;
         ++i;
         this.layerSize += (image[i] & 255) << 8;
         ++i;
         int layer;
         this.layers = new byte[this.layerCount][];

         for(layer = 0; layer < this.layerCount; ++layer) {
            this.layers[layer] = new byte[this.layerSize];
            System.arraycopy(image, i, this.layers[layer], 0, this.layerSize);
            i += this.layerSize;
         }
      }

      // All bytes after the layer blocks are decoded as the image itself.
      this.image = Image.createImage(image, i, image.length - i);
   }

   public final void drawFrame(Graphics g, int x, int y, int frame, int transform) {
      int frameIndex = frame * 4;
      DirectGraphics dg = DirectUtils.getDirectGraphics(g);
      int anchor = 0;
      int offsetX = this.frameRects[frameIndex];
      int offsetY = this.frameRects[frameIndex + 1];
      short tmpWitdh = this.frameRects[frameIndex + 2];
      short frameHeight = this.frameRects[frameIndex + 3];
      // The sheet is transformed as a whole, so each case recomputes where the frame lands in it.
      // The value passed as anchor is really the DirectGraphics manipulation: 8192 is
      // FLIP_HORIZONTAL and 90, 180 and 270 are rotations in degrees.
      switch(transform) {
      case 0:
         break;
      case 1:
         offsetY = this.image.getHeight() - this.frameRects[frameIndex + 3] - this.frameRects[frameIndex + 1];
         // 8192 + 180 flips and then rotates by 180, which acts as a vertical mirror, so only y is
         // mirrored: sheet height 64, y 8 and h 16 give 40.
         anchor = 8372;
         break;
      case 2:
         // With sheet width 64, x 10 and w 16, the mirrored frame starts at 38.
         offsetX = this.image.getWidth() - this.frameRects[frameIndex] - this.frameRects[frameIndex + 2];
         anchor = 8192;
         break;
      case 3:
         offsetX = this.image.getWidth() - this.frameRects[frameIndex] - this.frameRects[frameIndex + 2];
         offsetY = this.image.getHeight() - this.frameRects[frameIndex + 1] - this.frameRects[frameIndex + 3];
         anchor = 180;
         break;
      case 4:
         offsetX = this.frameRects[frameIndex + 1];
         offsetY = this.frameRects[frameIndex];
         // Quarter-turn cases swap width and height, and the clip uses the swapped size.
         tmpWitdh = this.frameRects[frameIndex + 3];
         frameHeight = this.frameRects[frameIndex + 2];
         anchor = 8462;
         break;
      case 5:
         offsetX = this.image.getHeight() - this.frameRects[frameIndex + 1] - this.frameRects[frameIndex + 3];
         offsetY = this.frameRects[frameIndex];
         tmpWitdh = this.frameRects[frameIndex + 3];
         frameHeight = this.frameRects[frameIndex + 2];
         anchor = 270;
         break;
      case 6:
         offsetX = this.frameRects[frameIndex + 1];
         offsetY = this.image.getWidth() - this.frameRects[frameIndex] - this.frameRects[frameIndex + 2];
         tmpWitdh = this.frameRects[frameIndex + 3];
         frameHeight = this.frameRects[frameIndex + 2];
         anchor = 90;
         break;
      case 7:
         offsetX = this.image.getHeight() - this.frameRects[frameIndex + 1] - this.frameRects[frameIndex + 3];
         offsetY = this.image.getWidth() - this.frameRects[frameIndex] - this.frameRects[frameIndex + 2];
         tmpWitdh = this.frameRects[frameIndex + 3];
         frameHeight = this.frameRects[frameIndex + 2];
         anchor = 8282;
      }

      // The clip shows only the frame rectangle at x, y; anchor 20 is TOP|LEFT.
      g.setClip(x, y, tmpWitdh, frameHeight);
      dg.drawImage(this.image, x - offsetX, y - offsetY, 20, anchor);
   }
   
   public static void staticClinitSuperClone() {
      MultiME.classLoaded("dq");
   }

   public static void staticSuperCleaningRoutine() {}
}
