/*
 * Shows a full-screen list as a battle callback. Each paint draws a headline panel and a three-row
 * window of markup entries, then moves the window down one row, with longer pauses near the end.
 * Once the window reaches the last rows, paint shows a prompt and a button sprite. A key press or
 * 100 idle paints then removes the page from the current scene's callbacks and triggers the "lucky
 * over" event.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class ContinuePage implements BattleCallback {
   public Vector entries = new Vector();
   public TextMarkup headline;
   public String banner;
   /**
    * Near the end, cursor advances only after scrollPos counts up to scrollLimit, and scrollLimit
    * grows by one each time, so each later row stays on screen one frame longer.
    */
   public int scrollPos = 0;
   public int scrollLimit = 1;
   /**
    * Index of the middle visible row, since rows cursor-1 through cursor+1 are drawn; it stops at
    * entries.size() - 2.
    */
   public int cursor = 1;
   public short buttonCode = -1;
   public Sprite overlay;
   public int idleTicks = 0;

   public final byte getPriority(Vector actors) {
      return 0;
   }

   public final int[] filterCodes(int[] codes) {
      return null;
   }

   public final int handleKey(int keyCode) {
      // Any code other than -1000 closes the page, but only after the list has reached its end;
      // the method returns -1000 in every case.
      if (this.cursor >= this.entries.size() - 2 && keyCode != -1000) {
         GameContext.currentScene.callbacks.removeElement(this);
         GameContext.triggerEvent("lucky over");
      }

      return -1000;
   }

   public final void paint(Graphics g) {
      // After the list stops, the page closes itself on the 100th paint through handleKey.
      if (this.cursor >= this.entries.size() - 2 && ++this.idleTicks >= 100) {
         this.handleKey(100);
      }

      if (this.banner != null) {
         GameContext.drawImage(g, this.banner, 0, 0, GameContext.screenWidth, GameContext.screenHeight);
      }

      // Centres a 150-pixel block: a 29-pixel headline, a 100-pixel list panel at top+30, and the
      // prompt panel at top+130.
      int top = (GameContext.screenHeight - 150) / 2;
      GameContext.renderer.drawPanel(g, 5, top, GameContext.screenWidth - 10, 29);
      this.headline.totalWidth = GameContext.screenWidth - 10;
      this.headline.drawText(g, 16777215, GameContext.screenWidth / 2 - this.headline.lineWidth / 2, top + (29 - this.headline.lineHeight) / 2, true);
      GameContext.renderer.drawPanel(g, 5, top + 30, GameContext.screenWidth - 10, 100);
      g.setColor(11112142);
      // This band sits behind the middle of the three rows (top+60 to top+90).
      g.fillRect(10, top + 60, GameContext.screenWidth - 21, 30);

      TextMarkup entry;
      // The list must hold at least cursor+2 entries, or elementAt throws.
      for(int row = 0; row < 3; ++row) {
         entry = (TextMarkup)this.entries.elementAt(this.cursor - 1 + row);
         entry.drawText(g, 0x000000, GameContext.screenWidth / 2 - entry.lineWidth / 2, top + 30 + row * 30, false);
      }

      if (this.cursor < this.entries.size() - 2) {
         // With 10 entries, cursor rises one per frame up to 4. It then stays at 4 for 2 frames,
         // at 5 for 3, at 6 for 4 and at 7 for 5, and stops at 8.
         if (this.cursor < this.entries.size() - 6) {
            ++this.cursor;
         } else if (this.scrollPos < this.scrollLimit) {
            ++this.scrollPos;
         } else {
            ++this.scrollLimit;
            this.scrollPos = 0;
            ++this.cursor;
         }
      } else {
         GameContext.renderer.drawPanel(g, 5, top + 130, GameContext.screenWidth - 10, GameContext.fontHeight + 6);
         g.setColor(9979957);
         g.fillRect(10, top + 133, GameContext.screenWidth - 20, GameContext.fontHeight);
         g.setColor(16777215);
         g.drawString("按5键继续", GameContext.screenWidth / 2, top + 133, 17);
         // Reads the "button" script value at index scrollPos and falls back to 13 when it is
         // missing or parses to -1; text that is not a number makes parseShort throw.
         if (GameContext.scriptData.getValue("button", this.scrollPos) == null) {
            this.buttonCode = 13;
         } else {
            this.buttonCode = Short.parseShort((String)GameContext.scriptData.getValue("button", this.scrollPos));
         }

         if (this.buttonCode == -1) {
            this.buttonCode = 13;
         }

         // The paint that first reaches the end only creates the sprite; drawing starts on the
         // next paint.
         if (this.overlay == null) {
            this.overlay = Actor.createSprite(this.buttonCode);
         } else {
            this.overlay.drawFrame(g, null, GameContext.screenWidth - 33, top + 153, 0, GameContext.tickCount);
         }

      }
   }

   static {
      MultiME.classLoaded("O0O0000");
   }

   public static void staticSuperCleaningRoutine() {
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("O0O0000");
   }
}
