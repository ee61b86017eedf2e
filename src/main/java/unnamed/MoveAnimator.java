/*
 * Moves a text string or a sprite and draws it at its new position on every call, in one of two
 * modes. When motionIndex selects a row of VMAdx, each call applies the next (dx, dy) pair,
 * mirrored horizontally when forward is false, and the move finishes once the row runs out.
 * Otherwise step counts frames down, and with easing set the position closes 1/step of the
 * remaining distance to the target on ticks divisible by frameDivisor. staticClinitSuperClone
 * rebuilds the table that staticSuperCleaningRoutine nulls.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/** 移动动画 */
public final class MoveAnimator {
    /** 可选的移动动画 */
    public static byte[][] VMAdx;

    static {
        MultiME.classLoaded("hc");
        // Each row alternates x and y deltas, and y is subtracted, so positive values move up; the
        // rows hold 10, 10, 10 and 8 steps.
        VMAdx = new byte[][] {
            {3, 9, 3, -9, 3, 6, 3, -6, 3, 3, 3, -3, 3, 1, 3, -1, 3, -2, 3, -3},
            {3, 12, 3, 9, 3, 6, 3, 3, 3, 0, 3, -3, 3, -6, 3, -9, 3, -12, 3, -15},
            {6, 6, 5, 4, 3, 4, 3, 1, 3, 0, 3, -1, 2, -3, 2, -4, 1, -6, 1, -8},
            {2, 3, 2, -3, 2, 2, 2, -2, 2, 1, 2, -1, 2, 0, 2, 0}};
    }

    public byte motionIndex = -1;
    public TextLine sprite;
    public int cachedWidth;
    public int currentX;
    public int currentY;
    public int targetX;
    public int targetY;
    public int step;
    public int easing;
    public int frameDivisor;
    public boolean forward;
    public String text;
    public byte textStyle;

    public MoveAnimator() {
        easing = 0;
        frameDivisor = 1;
        motionIndex = -1;
    }

    /**
     * Returns true on the frame the move completes; the position is updated before drawing, so the
     * first frame already shows the first step.
     */
    public boolean animate(Graphics g, int tickCount) {
        if (motionIndex >= 0) {
            if (forward) {
                // step counts pairs, so step * 2 is the dx index and step * 2 + 1 the dy index.
                currentX += VMAdx[motionIndex][step * 2];
            } else {
                currentX -= VMAdx[motionIndex][step * 2];
            }
            currentY -= VMAdx[motionIndex][step * 2 + 1];
            step++;
        }
        if (text != null) {
            Game2.painter.drawText(g, currentX, currentY, text, textStyle, -1);
        } else {
            sprite.draw(g, 57, currentX, currentY, false);
        }
        if (motionIndex >= 0) {
            // For row 3 (16 entries) this is true after the eighth call, when step reaches 8.
            if (step * 2 >= VMAdx[motionIndex].length) {
                return true;
            } else {
                return false;
            }
        } else if (tickCount % frameDivisor == 0) {
            if (easing > 0) {
                int a = Math.abs(targetX - currentX);
                int b = Math.abs(targetY - currentY);
                // Once step exceeds both remaining distances it is clamped to the larger one, at
                // least 1; e.g. from (0,0) to (10,4) with step 20, step becomes 10 and the move is
                // x += 1, y += 4/10 = 0.
                if (step > a && step > b) {
                    step = Math.max(1, a > b ? a : b);
                }
                if (step > 0) {
                    currentX += (targetX - currentX) / step;
                    currentY += (targetY - currentY) / step;
                }
            }
            // step only counts down on ticks divisible by frameDivisor, so frameDivisor must be
            // nonzero.
            step--;
        }
        if (step == 0) {
            return true;
        }
        return false;
    }

    public int syncWidth() {
        // Copies the sprite's current width into cachedWidth and returns it.
        cachedWidth = sprite.width;
        return cachedWidth;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("hc");
        VMAdx = new byte[][] {
            {3, 9, 3, -9, 3, 6, 3, -6, 3, 3, 3, -3, 3, 1, 3, -1, 3, -2, 3, -3},
            {3, 12, 3, 9, 3, 6, 3, 3, 3, 0, 3, -3, 3, -6, 3, -9, 3, -12, 3, -15},
            {6, 6, 5, 4, 3, 4, 3, 1, 3, 0, 3, -1, 2, -3, 2, -4, 1, -6, 1, -8},
            {2, 3, 2, -3, 2, 2, 2, -2, 2, 1, 2, -1, 2, 0, 2, 0}};
    }

    public static void staticSuperCleaningRoutine() {
        VMAdx = null;
    }
}
