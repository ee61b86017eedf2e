/*
 * Moves a piece of text, either digits or a RichText line, one step per call and reports when the
 * move has finished. When trajectoryIndex is set, each call applies the next (dx, dy) pair from
 * jumpTables. Otherwise the text closes on a target in step equal shares every frameInterval
 * frames. The static block and staticClinitSuperClone both fill jumpTables, and
 * staticSuperCleaningRoutine clears it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class JumpTrail {
    public int speed = 0;
    public int frameInterval = 1;
    public RichText line;
    public String text;
    public byte textAnchor;
    public int step;
    public int targetX;
    public int targetY;
    public int x;
    public int y;
    public int width;
    public boolean forward;
    public byte trajectoryIndex = -1;

    // Per-step (dx, dy) pairs for each trajectory
    public static byte[][] jumpTables;

    static {
        MultiME.classLoaded("cy");
        jumpTables = new byte[][]{new byte[]{3, 9, 3, -9, 3, 6, 3, -6, 3, 3, 3, -3, 3, 1, 3, -1, 3, -2, 3, -3},
                new byte[]{3, 12, 3, 9, 3, 6, 3, 3, 3, 0, 3, -3, 3, -6, 3, -9, 3, -12, 3, -15},
                new byte[]{6, 6, 5, 4, 3, 4, 3, 1, 3, 0, 3, -1, 2, -3, 2, -4, 1, -6, 1, -8},
                new byte[]{2, 3, 2, -3, 2, 2, 2, -2, 2, 1, 2, -1, 2, 0, 2, 0}};
    }

    /**
     * Table mode moves before drawing. Target mode draws first and then moves. A true result means
     * the caller can drop the trail.
     */
    public final boolean drawAndAdvance(Graphics canvas, int frameCount) {
        if (this.trajectoryIndex >= 0) {
            if (this.forward) {
                this.x += jumpTables[this.trajectoryIndex][this.step * 2];
            } else {
                this.x -= jumpTables[this.trajectoryIndex][this.step * 2];
            }

            // dy is subtracted, so positive table values move the text up the screen.
            this.y -= jumpTables[this.trajectoryIndex][this.step * 2 + 1];
            ++this.step;
        }

        if (this.text != null) {
            Game.canvas.drawDigits(canvas, this.x, this.y, this.text, this.textAnchor, -1);
        } else {
            this.line.paint(canvas, 57, this.x, this.y, false);
        }

        if (this.trajectoryIndex >= 0) {
            // Table 0 has 20 bytes, so it finishes after 10 calls. Table 3 finishes after 8.
            return this.step * 2 >= jumpTables[this.trajectoryIndex].length;
        } else {
            // frameInterval must not be 0, or the modulo throws.
            if (frameCount % this.frameInterval == 0) {
                if (this.speed > 0) {
                    int dx = Math.abs(this.targetX - this.x);
                    int dy = Math.abs(this.targetY - this.y);
                    // step is capped at the larger remaining distance, with a minimum of 1, so no
                    // move is wasted on zero-pixel shares.
                    if (this.step > dx && this.step > dy) {
                        this.step = Math.max(1, dx > dy ? dx : dy);
                    }

                    if (this.step > 0) {
                        // From x 0 to target 30 with step 3, x goes 10, then 20, then 30 as step
                        // runs 2, 1, 0. Integer division leaves any rounding to the last step.
                        this.x += (this.targetX - this.x) / this.step;
                        this.y += (this.targetY - this.y) / this.step;
                    }
                }

                // step counts down even when speed is 0, so it then works as a plain
                // frame-interval timer.
                --this.step;
            }

            return this.step == 0;
        }
    }

    /**
     * line must be set, even for trails that draw text.
     */
    public final int getWidth() {
        this.width = this.line.lineWidth;
        return this.width;
    }

    public static void staticClinitSuperClone(){
        MultiME.classLoaded("cy");
        jumpTables = new byte[][]{new byte[]{3, 9, 3, -9, 3, 6, 3, -6, 3, 3, 3, -3, 3, 1, 3, -1, 3, -2, 3, -3},
                new byte[]{3, 12, 3, 9, 3, 6, 3, 3, 3, 0, 3, -3, 3, -6, 3, -9, 3, -12, 3, -15},
                new byte[]{6, 6, 5, 4, 3, 4, 3, 1, 3, 0, 3, -1, 2, -3, 2, -4, 1, -6, 1, -8},
                new byte[]{2, 3, 2, -3, 2, 2, 2, -2, 2, 1, 2, -1, 2, 0, 2, 0}};
    }

    public static void staticSuperCleaningRoutine(){
        // After this call, table-mode trails throw until staticClinitSuperClone refills the
        // tables.
        jumpTables = null;
    }

}
