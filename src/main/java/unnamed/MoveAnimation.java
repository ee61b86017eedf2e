/*
 * Moves a text label or a RichText2 sprite by one step per call and reports when the motion has
 * finished. When pathIndex is set, it follows a fixed row of (dx, dy) pairs. The x offset is
 * mirrored when forward is false, and dy is subtracted, so positive values move up. Otherwise step
 * counts down once every interval frames, and the position eases toward targetX/targetY when speed
 * is positive.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class MoveAnimation {
    public RichText2 sprite;
    public int size;
    public int posX;
    public int posY;
    public int targetX;
    public int targetY;
    /**
     * Path mode: index of the next table pair. Free mode: frames left, which also serves as the
     * easing divisor.
     */
    public int step;
    public String text;
    public byte anchor;
    public byte pathIndex = -1;
    public boolean forward;
    public int speed = 0;
    public int interval = 1;
    // Per-step (dx, dy) offset pairs for each predefined path
    public static byte[][] moveTable;

    static {
        MultiME.classLoaded("fa");
        moveTable = new byte[][]{
            {3, 9, 3, -9, 3, 6, 3, -6, 3, 3, 3, -3, 3, 1, 3, -1, 3, -2, 3, -3},
            {3, 12, 3, 9, 3, 6, 3, 3, 3, 0, 3, -3, 3, -6, 3, -9, 3, -12, 3, -15},
            {6, 6, 5, 4, 3, 4, 3, 1, 3, 0, 3, -1, 2, -3, 2, -4, 1, -6, 1, -8},
            {2, 3, 2, -3, 2, 2, 2, -2, 2, 1, 2, -1, 2, 0, 2, 0}
        };
    }

    public final boolean animate(Graphics g, int frame) {
        if (pathIndex >= 0) {
            if (forward) {
                posX += moveTable[pathIndex][step * 2];
            } else {
                posX -= moveTable[pathIndex][step * 2];
            }
            posY -= moveTable[pathIndex][step * 2 + 1];
            step++;
        }
        if (text != null) {
            Game.painter.drawLabel(g, posX, posY, text, anchor, -1);
        } else {
            sprite.drawText(g, 57, posX, posY, false);
        }
        if (pathIndex >= 0) {
            // Path mode ends when every pair has been used, for example after 8 calls for the
            // 16-entry last row.
            return step * 2 >= moveTable[pathIndex].length;
        }
        if (frame % interval == 0) {
            if (speed > 0) {
                int dx = Math.abs(targetX - posX);
                int dy = Math.abs(targetY - posY);
                // When more steps remain than pixels to cover, the divisor shrinks to the larger
                // distance. For example, step 10 with dx 4 and dy 2 becomes step 4, which moves x
                // by 1 and y by 0.
                if (step > dx && step > dy) {
                    step = Math.max(1, dx > dy ? dx : dy);
                }
                if (step > 0) {
                    posX += (targetX - posX) / step;
                    posY += (targetY - posY) / step;
                }
            }
            step--;
        }
        // True on the call where step reaches exactly zero.
        return step == 0;
    }

    /**
     * Caches the sprite's measured line width, so sprite must be set.
     */
    public final int getSize() {
        this.size = this.sprite.lineWidth;
        return this.size;
    }

    public static void staticClinitSuperClone() { MultiME.classLoaded("fa"); moveTable = new byte[][]{{3, 9, 3, -9, 3, 6, 3, -6, 3, 3, 3, -3, 3, 1, 3, -1, 3, -2, 3, -3}, {3, 12, 3, 9, 3, 6, 3, 3, 3, 0, 3, -3, 3, -6, 3, -9, 3, -12, 3, -15}, {6, 6, 5, 4, 3, 4, 3, 1, 3, 0, 3, -1, 2, -3, 2, -4, 1, -6, 1, -8}, {2, 3, 2, -3, 2, 2, 2, -2, 2, 1, 2, -1, 2, 0, 2, 0}}; }
    /**
     * Drops the table; staticClinitSuperClone must rebuild it before path mode is used again.
     */
    public static void staticSuperCleaningRoutine() { moveTable = null; }
}
