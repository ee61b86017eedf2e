/*
 * Holds one text field: it reads layout options from a markup string, wraps the text into
 * TextMarkup lines within a width, and paints them in white. The field is drawn with a border or
 * an underline, and with a highlight fill when the id passed to paint matches activeId. Lines
 * exist only after parseMarkup or setText has run.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class WrappedText {
   /**
    * parseMarkup sets 2 for "(t:n", 3 for "(t:p", and 0 for anything else; "(t:s" also turns on
    * shadow.
    */
   public int textType;
   public int maxLength = 32;
   public boolean shadow;
   public int activeId;
   public char align;
   public int textWidth;
   public int textHeight;
   public String text;
   private TextMarkup[] lines;

   /**
    * The default height is fontHeight - 2, which matches the -2 that setText applies.
    */
   public WrappedText() {
      this.textWidth = GameContext.screenWidth;
      this.textHeight = GameContext.fontHeight - 2;
      this.text = "";
      this.textType = 0;
   }

   // Parses "(t:..)", "(n:..)", "(a:..)" and "(w:..)" options before the text itself.
   public final void parseMarkup(String markup, int pos, int end, int id) {
      this.activeId = id;

      int c;
      for(int cursor = pos + 1; cursor > 0 && cursor < end; cursor = markup.indexOf(41, cursor) + 1) {
         if (markup.startsWith("(t:", cursor)) {
            switch(c = markup.charAt(cursor + 3)) {
            case 'n':
               this.textType = 2;
               continue;
            case 'p':
               this.textType = 3;
               continue;
            case 's':
               this.textType = 0;
               this.shadow = true;
               continue;
            default:
               this.textType = 0;
               continue;
            }
         }

         if (markup.startsWith("(n:", cursor)) {
            if ((c = markup.indexOf(41, cursor)) > 0 && c < end) {
               this.maxLength = Integer.parseInt(markup.substring(cursor + 3, c));
            }

            // Example: with charWidth 12 and maxLength 10 the limit is 60, so a wider field
            // becomes 62.
            if (this.textWidth > GameContext.charWidth * this.maxLength / 2) {
               this.textWidth = GameContext.charWidth * this.maxLength / 2 + 2;
            }
         } else if (markup.startsWith("(a:", cursor)) {
            this.align = markup.charAt(cursor + 3);
         } else {
            if (!markup.startsWith("(w:", cursor)) {
               this.text = markup.substring(cursor, end);
               break;
            }

            int width = 0;
            if ((c = markup.indexOf(41, cursor)) > 0 && c < end) {
               width = Integer.parseInt(markup.substring(cursor + 3, c));
            }

            // The width is capped at the screen width, and an option with no ')' before end gives
            // 0.
            this.textWidth = width > GameContext.screenWidth ? GameContext.screenWidth : width;
         }
      }

      // If no plain text segment was found, the previous text, "" from the constructor, is trimmed
      // and wrapped again.
      if (this.text != null) {
         if (this.text.length() > this.maxLength) {
            this.text = this.text.substring(0, this.maxLength);
         }

         this.setText(this.text);
      }

   }

   /**
    * text keeps the full string, but only a shortened copy is wrapped: 200 or more characters
    * become the first 196 plus "...". Each wrapText call returns where the next line starts, and
    * the width is textWidth - 2 to match the x + 2 offset in paint.
    */
   public final void setText(String s) {
      this.text = s;
      if (s.length() >= 200) {
         s = s.substring(0, 196) + "...";
      }

      int pos = 0;
      this.textHeight = 0;
      Vector vec = new Vector();

      while(pos < s.length()) {
         TextMarkup line = new TextMarkup();
         pos = line.wrapText(s, pos, this.textWidth - 2, '9', '9');
         this.textHeight += line.lineHeight;
         vec.addElement(line);
      }

      // An empty string gives no lines, so the height falls back to fontHeight before the 2 is
      // subtracted.
      if (this.textHeight == 0) {
         this.textHeight = GameContext.fontHeight;
      }

      this.textHeight -= 2;
      this.lines = new TextMarkup[vec.size()];
      vec.copyInto(this.lines);
   }

   public final void paint(Graphics g, int x, int y, int id, boolean underline) {
      // The clip is set here only for the active field; other fields draw their lines under
      // whatever clip the Graphics already had, and the clip set below stays in place after
      // return.
      if (this.activeId == id) {
         g.setClip(x, y, this.textWidth, this.textHeight);
         g.setColor(3199231);
         g.fillRect(x, y, this.textWidth, this.textHeight);
      }

      int pos;
      if (this.lines != null) {
         pos = y;

         for(int i = 0; i < this.lines.length; ++i) {
            this.lines[i].drawText(g, 16777215, x + 2, pos, false);
            pos += this.lines[i].lineHeight;
         }
      }

      g.setClip(x, y, this.textWidth, this.textHeight);
      g.setColor(16777215);
      if (underline) {
         // An underline draws only the bottom edge; otherwise a full outline is drawn inside the
         // box.
         g.drawLine(x, y + this.textHeight - 1, x + this.textWidth, y + this.textHeight - 1);
      } else {
         g.drawRect(x, y, this.textWidth - 1, this.textHeight - 1);
      }

   }

   public final String toString() {
      // The leading character is itself below ' ', so the loop removes it too, and the result is
      // text with all control characters removed.
      StringBuffer s = new StringBuffer("\u001d");
      if (this.text != null) {
         s.append(this.text);
      }

      for(int i = 0; i < s.length(); ++i) {
         if (s.charAt(i) < ' ') {
            s.deleteCharAt(i);
            --i;
         }
      }

      return s.toString();
   }

   static {
      MultiME.classLoaded("O0O00");
   }

   public static void staticSuperCleaningRoutine() {
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("O0O00");
   }
}
