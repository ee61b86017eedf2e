/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves.
 * drawImage with a flip / rotate manipulation is drawn with MIDP 2.0's Graphics.drawRegion:
 * ROTATE_n turns the image counter-clockwise and a flip comes after the rotation.
 * The anchor is resolved here and the region drawn TOP|LEFT, since MicroEmulator's
 * drawRegion places other anchors one pixel off.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Nokia's DirectGraphics is an interface with more methods; this stub is a class with drawImage
 * only.
 */
public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform = transformFor(manipulation);
        int w = img.getWidth();
        int h = img.getHeight();
        if (transform >= 4) { // the four transforms that swap width and height
            int t = w;
            w = h;
            h = t;
        }
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private static int transformFor(int manipulation) {
        boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
        int rotate = manipulation & 0x1FFF;
        if (flipH && flipV) { // both flips are a half turn
            flipH = false;
            flipV = false;
            rotate = (rotate + 180) % 360;
        }
        if (flipV) { // a vertical flip is a horizontal flip after a half turn
            flipH = true;
            rotate = (rotate + 180) % 360;
        }
        switch (rotate) {
        case ROTATE_90:
            return flipH ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT270;
        case ROTATE_180:
            return flipH ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
        case ROTATE_270:
            return flipH ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT90;
        // Other rotations draw unturned here; Nokia throws IllegalArgumentException.
        default:
            return flipH ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        }
    }
}
