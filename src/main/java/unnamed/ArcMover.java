/*
 * Moves and draws one floating label or markup sprite per frame, either along a fixed table of
 * per-step offsets or in straight steps toward a target point. The caller sets the public fields,
 * then calls animate once per frame until it returns true. The caller must also provide either
 * text or sprite, since animate draws one of them on every call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class ArcMover {
   // Per-step (dx, dy) offsets of each arc path.
   public static byte[][] arcPaths;
   public int speed = 0;
   /**
    * In linear mode, position and step count change only on frames where frameCount is divisible
    * by this value, so it must not be zero.
    */
   public int frameInterval = 1;
   /**
    * A value of -1 selects linear mode; zero or more selects the row of arcPaths to follow.
    */
   public byte arcIndex = -1;
   public boolean facingRight;
   public int x;
   public int y;
   public int targetX;
   public int targetY;
   public TextMarkup sprite;
   public String text;
   public byte anchor;
   public int width;
   /**
    * In path mode this counts the offset pairs already used; in linear mode it counts the steps
    * left.
    */
   public int steps;

   /**
    * Path mode moves before drawing and subtracts the y offset, so positive values move up the
    * screen; when facingRight is false, x offsets are mirrored. For example, a pair (4, 2) from
    * (100, 100) gives (104, 98), or (96, 98) when facing left.
    */
   public final boolean animate(Graphics graphics, int frameCount) {
      if (this.arcIndex >= 0) {
         if (this.facingRight) {
            this.x += arcPaths[this.arcIndex][this.steps * 2];
         } else {
            this.x -= arcPaths[this.arcIndex][this.steps * 2];
         }

         this.y -= arcPaths[this.arcIndex][this.steps * 2 + 1];
         ++this.steps;
      }

      if (this.text != null) {
         GameContext.renderer.drawOutlinedText(graphics, this.x, this.y, this.text, this.anchor, -1);
      } else {
         this.sprite.drawText(graphics, 57, this.x, this.y, false);
      }

      if (this.arcIndex >= 0) {
         // Each step uses two bytes, so a 20-byte row finishes after 10 calls.
         if (this.steps * 2 >= arcPaths[this.arcIndex].length) {
            return true;
         }
      } else {
         if (frameCount % this.frameInterval == 0) {
            int dx;
            int dy;
            if (this.speed > 0) {
               dx = Math.abs(this.targetX - this.x);
               dy = Math.abs(this.targetY - this.y);
               // If more steps remain than the larger axis distance, steps is reduced to that
               // distance, with a minimum of 1. Example: from (0,0) to (5,2) with steps 10 gives
               // steps 5, and the first move is x += 5/5 = 1 and y += 2/5 = 0 by integer division.
               if (this.steps > dx && this.steps > dy) {
                  this.steps = Math.max(1, dx > dy ? dx : dy);
               }

               if (this.steps > 0) {
                  // Dividing the remaining distance by the remaining steps spreads the motion, and
                  // at steps 1 the point lands exactly on the target.
                  this.x += (this.targetX - this.x) / this.steps;
                  this.y += (this.targetY - this.y) / this.steps;
               }
            }

            // This still counts down when speed is 0 or less, so steps then acts as a plain frame
            // countdown with no movement.
            --this.steps;
         }

         if (this.steps == 0) {
            return true;
         }
      }

      return false;
   }

   public final int getWidth() {
      // Copies the sprite's current line width into width before returning it.
      this.width = this.sprite.lineWidth;
      return this.width;
   }

   static {
      MultiME.classLoaded("O00OOOO");
      arcPaths = new byte[][]{{3, 9, 3, -9, 3, 6, 3, -6, 3, 3, 3, -3, 3, 1, 3, -1, 3, -2, 3, -3}, {3, 12, 3, 9, 3, 6, 3, 3, 3, 0, 3, -3, 3, -6, 3, -9, 3, -12, 3, -15}, {6, 6, 5, 4, 3, 4, 3, 1, 3, 0, 3, -1, 2, -3, 2, -4, 1, -6, 1, -8}, {2, 3, 2, -3, 2, 2, 2, -2, 2, 1, 2, -1, 2, 0, 2, 0}};
   }

   public static void staticSuperCleaningRoutine() {
      // animate cannot run in path mode after this call until staticClinitSuperClone rebuilds the
      // table.
      arcPaths = null;
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("O00OOOO");
      arcPaths = new byte[][]{{3, 9, 3, -9, 3, 6, 3, -6, 3, 3, 3, -3, 3, 1, 3, -1, 3, -2, 3, -3}, {3, 12, 3, 9, 3, 6, 3, 3, 3, 0, 3, -3, 3, -6, 3, -9, 3, -12, 3, -15}, {6, 6, 5, 4, 3, 4, 3, 1, 3, 0, 3, -1, 2, -3, 2, -4, 1, -6, 1, -8}, {2, 3, 2, -3, 2, 2, 2, -2, 2, 1, 2, -1, 2, 0, 2, 0}};
   }
}
