/*
 * Builds a sprite sheet from one byte array holding frame rectangles, optional fixed-length frame
 * data blocks and an embedded image, then draws a single rectangle of that image. drawFrame clips
 * to the rectangle and offsets the whole image so only that region shows. For rotated or flipped
 * draws through Nokia's DirectGraphics, it recomputes the source offset and swaps width and height
 * where needed.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class SpriteSheet {
    public short[] frameRects;
    public byte frameCount;
    public int frameLength;
    public byte[][] frames;
    public Image image = null;

    static {
        MultiME.classLoaded("fs");
    }

    // 数据格式: [2]矩形数, 每个矩形4字节, 帧数, 帧长度(2字节), 帧数据, 图片数据
    public SpriteSheet(int i, byte[] data) {
        // Rectangle values are single unsigned bytes, 0 to 255, read by drawFrame as x, y, width
        // and height.
        byte rectCount = data[2];
        frameRects = new short[rectCount * 4];
        for (int l = 0; l < rectCount * 4; l++) {
            frameRects[l] = (short) (data[3 + l] & 0xff);
        }

        int pos = 3 + rectCount * 4;
        // Read as a signed byte; zero or a negative value leaves frames null and frameLength 0.
        frameCount = data[pos];
        pos++;
        if (frameCount > 0) {
            // Little-endian 16-bit length, so bytes 0x10 0x01 give 16 + 256 = 272 bytes per frame.
            frameLength = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
            pos = pos + 2;

            frames = new byte[frameCount][];
            for (int n = 0; n < frameCount; n++) {
                frames[n] = new byte[frameLength];
                System.arraycopy(data, pos, frames[n], 0, frameLength);
                pos += frameLength;
            }
        }
        // Every byte after the frame blocks, to the end of the array, is decoded as the image.
        image = Image.createImage(data, pos, data.length - pos);
    }

    /**
     * Frame picks a rectangle (four shorts each); transform values 0 to 7 pick the manipulation,
     * and any other value draws untransformed. Source offsets are measured in the transformed
     * image. Example: transform 2 on a 100-pixel-wide image with rect x 10, width 20 gives srcX
     * 70, so the mirrored region lands in the clip.
     */
    public final void drawFrame(Graphics g, int x, int y, int frame, int transform) {
        frame *= 4;
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int manipulation = 0;
        int srcX = frameRects[frame];
        int srcY = frameRects[(frame + 1)];
        int w = frameRects[(frame + 2)];
        int h = frameRects[(frame + 3)];
        switch (transform) {
            case 0:
                manipulation = 0;
                break;
            case 3:
                srcX = image.getWidth() - frameRects[frame] - frameRects[(frame + 2)];
                srcY = image.getHeight() - frameRects[(frame + 1)] - frameRects[(frame + 3)];
                manipulation = DirectGraphics.ROTATE_180;
                break;
            case 4:
                srcX = frameRects[(frame + 1)];
                srcY = frameRects[frame];
                w = frameRects[(frame + 3)];
                h = frameRects[(frame + 2)];
                manipulation = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270;
                break;
            case 6:
                srcX = frameRects[(frame + 1)];
                srcY = image.getWidth() - frameRects[frame] - frameRects[(frame + 2)];
                w = frameRects[(frame + 3)];
                h = frameRects[(frame + 2)];
                manipulation = DirectGraphics.ROTATE_90;
                break;
            case 1:
                srcY = image.getHeight() - frameRects[(frame + 3)] - frameRects[(frame + 1)];
                manipulation = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_180;
                break;
            case 5:
                srcY = frameRects[frame];
                srcX = image.getHeight() - frameRects[(frame + 1)] - frameRects[(frame + 3)];
                w = frameRects[(frame + 3)];
                h = frameRects[(frame + 2)];
                manipulation = DirectGraphics.ROTATE_270;
                break;
            case 2:
                srcX = image.getWidth() - frameRects[frame] - frameRects[(frame + 2)];
                manipulation = DirectGraphics.FLIP_HORIZONTAL;
                break;
            case 7:
                srcX = image.getHeight() - frameRects[(frame + 1)] - frameRects[(frame + 3)];
                srcY = image.getWidth() - frameRects[frame] - frameRects[(frame + 2)];
                w = frameRects[(frame + 3)];
                h = frameRects[(frame + 2)];
                manipulation = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90;
        }
        // The clip is left set to the frame, so callers restore it afterwards; anchor 20 is
        // TOP|LEFT.
        g.setClip(x, y, w, h);
        dg.drawImage(image, x - srcX, y - srcY, 20, manipulation);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("fs");
    }

    public static void staticSuperCleaningRoutine() {}
}
