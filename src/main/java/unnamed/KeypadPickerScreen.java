/*
 * Turns a markup string into wrapped rows of plain text and numbered editable fields, draws them
 * with a vertical scroll, and lets the keys pick a field, edit it, submit or cancel. parseContent
 * must run first, because it builds items and the field numbers that selectedIndex, findField and
 * adjustScroll rely on. Choosing a field hands control to a TextBox, whose commands come back
 * through commandAction. Its emoticon command sets panelOpen, so drawScreen paints the keypad grid
 * and handleKeyPress appends the chosen code to the still-open TextBox before returning to it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

import multime.FakeDisplay;
import multime.MultiME;

/**
 * Form screen built from markup with editable fields. A field is edited in a
 * native TextBox, which can open a nine key emoticon picker.
 */
public final class KeypadPickerScreen implements InputListener2, CommandListener {

   private FakeDisplay display;
   /**
    * Final rows, frozen from the rows vector at the end of parseContent.
    */
   private TextRow[] items;
   private TextBox textBox;
   private String prefix;
   private String[] options;
   /**
    * Screen y of the first row; it is zero or negative and moves in steps of 16.
    */
   private int scrollOffset;
   /**
    * Screen y just below the last row, recomputed by each non-panel drawScreen, so it already
    * includes scrollOffset.
    */
   private int contentHeight;
   private boolean showLines;
   /**
    * Carried from one laid-out text block to the next as the escape state for
    * RichText2.layoutText; it starts as '9'.
    */
   private char lastCharCode;
   /**
    * Working list of finished rows during parseContent; it is set to null once items is built.
    */
   private Vector rows;
   private TextRow currentRow;
   /**
    * One-based number of the selected field, matched against each RichText3 ownerId; it stays
    * between 1 and fieldCounter.
    */
   private int selectedIndex;
   private RichText3 currentField;
   /**
    * Row holding the field last returned by findField; commandAction uses it to grow that row's
    * height.
    */
   private int selectedRowIndex;
   /**
    * Set whenever the selection moves; while true, each draw calls adjustScroll until the selected
    * row is visible.
    */
   private boolean needsScroll;
   /**
    * Number of fields parsed so far; each new field takes the incremented value as its id, so ids
    * run from 1.
    */
   private int fieldCounter;
   private boolean panelOpen;
   /**
    * Emoticon page, 0 or 1, flipped by the left and right keys.
    */
   private int keypadPage;
   private static String numberKeyHint;
   private static String pageFlipHint;

   static {
      MultiME.classLoaded("fn");
      numberKeyHint = "按数字键选择";
      pageFlipHint = "左右键翻页";
   }

   public KeypadPickerScreen(FakeDisplay display) {
      this.display = display;
      this.lastCharCode = '9';
      this.rows = new Vector();
      this.selectedIndex = 1;
   }

   /**
    * Header options are read from index 5 up to the first '>'; each option is assumed to end with
    * ')'; when no ')' follows, the scan ends.
    */
   public final void parseContent(String markup) {
      // Header options end at the first '>', and the body starts right after it.
      int end = markup.indexOf('>');

      int pos;
      int open;
      // header options such as (x:...), (c:...) and (line) come before the '>'
      for(pos = 5; pos >= 0 && pos < end; pos = (open = markup.indexOf(41, pos)) < 0 ? -1 : open + 1) {
         if(markup.startsWith("(x:", pos)) {
            // Keeps the text between "(x:" and the next ')' as the prefix placed in front of every
            // submitted result.
            this.prefix = markup.substring(pos + 3, markup.indexOf(41, pos));
         } else if(markup.startsWith("(c:", pos)) {
            this.options = StringUtil3.split(markup.substring(pos + 3, markup.indexOf(41, pos)));
         } else if(markup.startsWith("(line", pos)) {
            this.showLines = true;
         }
      }

      // Without a (c:...) option, the default soft key labels are used; drawScreen reads entries 1
      // and 3 of the split result.
      if(this.options == null) {
         this.options = StringUtil3.split("[]{ok}确定|[]{del}返回");
      }

      // each [...] block is an editable field, text between them is plain text
      for(pos = end + 1; (open = markup.indexOf('[', pos)) >= 0 && (end = markup.indexOf(']', open + 1)) > open; pos = end + 1) {
         // Text between the previous field and this '[' becomes plain text blocks before the field
         // is added.
         if(open > 0) {
            this.appendText(markup.substring(pos, open));
            // the 0x1A marker forces a row break
            if(markup.charAt(open - 1) == '\u001a' && this.currentRow != null) {
               this.rows.addElement(this.currentRow);
               this.currentRow = null;
            }
         }

         RichText3 field = new RichText3();
         ++this.fieldCounter;
         // The field parses its own markup between the brackets and takes the running counter as
         // its id.
         field.parseMarkup(markup, open, end, this.fieldCounter);
         this.appendBlock(field);
         // A marker right after ']' closes the row, and end is stepped past it so the marker is
         // not laid out as text; this is only checked when more than three characters remain after
         // ']'.
         if(end < markup.length() - 3 && markup.charAt(end + 1) == '\u001a' && this.currentRow != null) {
            this.rows.addElement(this.currentRow);
            this.currentRow = null;
            ++end;
         }
      }

      // Whatever follows the last ']' is laid out as trailing text, and the half-filled row is
      // then closed.
      this.appendText(markup.substring(pos));
      if(this.currentRow != null) {
         this.rows.addElement(this.currentRow);
         this.currentRow = null;
      }

      this.items = new TextRow[this.rows.size()];
      this.rows.copyInto(this.items);
      this.rows = null;
      this.currentRow = null;
   }

   public final void drawScreen(Graphics g) {
      Engine.canvas.drawBackground(g, 0, 0, Engine.screenWidth, Engine.screenHeight);
      if(this.panelOpen) {
         // The 100-pixel panel loses a header and a footer bar of font height each, and the rest
         // is split into three rows; with fontHeight 16, (100 - 32) / 3 gives 22.
         int cellHeight = (100 - 2 * Engine.fontHeight) / 3;
         int left = (Engine.screenWidth - 100) / 2;
         int top = (Engine.screenHeight - 100) / 2;
         g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
         g.setColor(16777215);
         g.fillRect(left, top, 100, 100);
         g.setColor(0);
         g.drawRect(left, top, 99, 99);
         g.fillRect(left + 2, top + 2, 96, Engine.fontHeight);
         g.setColor(16777215);
         g.drawString(numberKeyHint, Engine.screenWidth / 2, top + 2, 17);
         g.setColor(0);
         g.fillRect(left + 2, top + (100 - Engine.fontHeight), 96, Engine.fontHeight);
         g.setColor(16777215);
         g.drawString(pageFlipHint, Engine.screenWidth / 2 - 6, top + (100 - Engine.fontHeight), 17);
         int y = top + 4 + Engine.fontHeight;
         g.setColor(0);

         // 3x3 grid of emoticons matching the keys 1 to 9
         for(int row = 0; row < 3; ++row) {
            int x = left + 2;

            for(int column = 0; column < 3; ++column) {
               g.setClip(x, y, 33, cellHeight);
               // Each cell shows its key digit, then the emoticon 10 pixels to the right, in a
               // clip 33 pixels wide.
               g.drawString(String.valueOf(row * 3 + column + 1), x, y, 20);
               x += 10;
               // Picks emoticon (2 + page) * 9 + cell, so page 0 draws 18 to 26 and page 1 draws
               // 27 to 35.
               Engine.canvas.drawEmoticon(g, x, y, (2 + this.keypadPage) * 9 + row * 3 + column);
               x += 23;
            }

            y += cellHeight;
         }

         Engine.canvas.drawArrow(g, left + 2, top + 100 - 11, 0);
         Engine.canvas.drawArrow(g, left + 87, top + 100 - 11, 1);
      } else {
         if(this.items != null) {
            int y = this.scrollOffset;
            for(int index = 0; index < this.items.length; ++index) {
               // Only rows that overlap the area above the bottom 22 pixels, which are kept for
               // the soft keys, are drawn.
               if(y + this.items[index].height > 0 && y < Engine.screenHeight - 22) {
                  this.items[index].draw(g, 0, y, this.selectedIndex, this.showLines);
               }

               y += this.items[index].height;
            }

            this.contentHeight = y;
         }

         if(this.needsScroll) {
            this.adjustScroll();
         }

         if(this.scrollOffset < 0) {
            // Up arrow when content is scrolled off the top; frameCount % 6 makes it bob by up to
            // five pixels.
            Engine.canvas.drawArrow(g, Engine.screenWidth - 20, Engine.frameCount % 6, 2);
         }

         if(this.contentHeight > Engine.screenHeight - 22) {
            Engine.canvas.drawArrow(g, Engine.screenWidth - 20, Engine.screenHeight - 22 - 20 + Engine.frameCount % 6, 3);
         }

         if(this.options != null) {
            Engine.canvas.drawSoftKeys(g, this.options[1], this.options[3], false);
         }

      }
   }

   public final int handleKeyPress(int keyCode) {
      // -1000 is passed back untouched; every other key is handled here and then reported as
      // -1000.
      if(keyCode == -1000) {
         return keyCode;
      } else {
         int gameAction = Engine.canvas.getGameAction(keyCode);
         if(this.panelOpen) {
            // Key codes 49 to 57 are the digits 1 to 9, one per cell of the grid.
            if(keyCode >= 49 && keyCode <= 57) {
               String current = this.textBox.getString();
               String updated;
               // Appends the code in braces at index key - 49 + page * 9; for example, key 3 on
               // page 1 uses index 11. The text only changes if the result still fits the TextBox
               // limit, but either way the TextBox is shown again.
               if((updated = (new StringBuffer()).append(current).append("{").append(Engine.emoticonCodes[keyCode - 49 + this.keypadPage * 9]).append("}").toString()).length() <= this.textBox.getMaxSize()) {
                  this.textBox.setString(updated);
               }

               this.display.setCurrent(this.textBox);
            } else if(keyCode == -6 || keyCode == -7) {
               this.display.setCurrent(this.textBox);
            } else if(gameAction == 2 || gameAction == 5) {
               this.keypadPage = 1 - this.keypadPage;
            }
         } else if(gameAction == 1) {
            if(this.scrollOffset < 0) {
               // Up scrolls 16 pixels back toward the top, never past zero, and moves the
               // selection to the previous field.
               this.scrollOffset += 16;
            }

            if(this.selectedIndex > 1) {
               --this.selectedIndex;
               this.needsScroll = true;
            }
         } else if(gameAction == 6) {
            if(this.contentHeight > Engine.screenHeight - 22) {
               // Down only scrolls while the content bottom is below the visible area, and it
               // stops selecting at the last field number.
               this.scrollOffset -= 16;
            }

            if(this.selectedIndex < this.fieldCounter) {
               ++this.selectedIndex;
               this.needsScroll = true;
            }
         } else if(keyCode == -6) {
            StringBuffer result = new StringBuffer();
            if(this.prefix != null) {
               result.append(this.prefix);
            }

            // The result is the prefix followed by every row's text in order, fields included.
            for(int index = 0; index < this.items.length; ++index) {
               result.append(this.items[index].toString());
            }

            Engine.submitResult(result.toString());
         } else if(keyCode == -7) {
            Engine.submitResult((new StringBuffer()).append(this.prefix).append("cancel").toString());
         } else {
            // Any other key opens the selected field for editing; nothing happens if no field has
            // that number.
            this.currentField = this.findField(this.selectedIndex);
            if(this.currentField != null) {
               String title = (new StringBuffer()).append("输入最多").append(this.currentField.fontSize).append("字").toString();
               // The field's fontSize is the character limit shown in the title and the TextBox
               // maximum, and its style is the input constraint.
               this.textBox = new TextBox(title, this.currentField.text, this.currentField.fontSize, this.currentField.style);
               Command okCommand = new Command("确定", 1, 1);
               Command backCommand = new Command("返回", 2, 1);
               this.textBox.addCommand(okCommand);
               this.textBox.addCommand(backCommand);
               // Only scrollable fields offer the emoticon command; commandAction tells commands
               // apart by these label strings.
               if(this.currentField.scrollable) {
                  Command emoticonCommand = new Command("表情", 1, 1);
                  this.textBox.addCommand(emoticonCommand);
               }

               this.textBox.setCommandListener(this);
               this.display.setCurrent(this.textBox);
            }
         }

         return -1000;
      }
   }

   private void adjustScroll() {
      // rowTop and rowBottom stay zero when no row reaches the selected number, which makes the
      // checks below clear needsScroll.
      int rowTop = 0;
      int rowBottom = 0;
      int offset = 0;
      int fieldsBefore = 0;

      for(int index = 0; index < this.items.length; ++index) {
         // Cumulative field counts locate the selected field's row; with selectedIndex 3 and rows
         // holding 2 and 1 fields, the second row matches.
         if(fieldsBefore + this.items[index].fieldCount >= this.selectedIndex) {
            rowTop = this.scrollOffset + offset;
            rowBottom = this.scrollOffset + offset + this.items[index].height;
            break;
         }

         offset += this.items[index].height;
         fieldsBefore += this.items[index].fieldCount;
      }

      if(rowTop >= 0 && rowBottom < Engine.screenHeight - 22) {
         this.needsScroll = false;
      } else if(rowTop < 0) {
         // Moves at most 16 pixels per call, so the row slides into view over several frames
         // rather than jumping.
         this.scrollOffset += 16;
      } else if(rowBottom > Engine.screenHeight - 22) {
         this.scrollOffset -= 16;
      }

      // Also ends the adjustment when the row bottom sits exactly on the limit, a case the first
      // test leaves out.
      if(rowTop >= 0 && rowBottom <= Engine.screenHeight - 22) {
         this.needsScroll = false;
      }

   }

   private RichText3 findField(int fieldId) {
      for(int rowIndex = 0; rowIndex < this.items.length; ++rowIndex) {
         for(int part = 0; part < this.items[rowIndex].parts.length; ++part) {
            if(this.items[rowIndex].parts[part] instanceof RichText3) {
               RichText3 field;
               if((field = (RichText3)this.items[rowIndex].parts[part]).ownerId == fieldId) {
                  // Remembers which row holds the field, for the height update after editing.
                  this.selectedRowIndex = rowIndex;
                  return field;
               }
            }
         }
      }

      return null;
   }

   private void appendText(String text) {
      int pos = 0;
      while(pos < text.length()) {
         RichText2 block = new RichText2();
         int rowWidth = this.currentRow == null?0:this.currentRow.width;
         // When less than half a character width is left, the row is closed first; pos does not
         // advance, so the same text is laid out again on a fresh row.
         if(Engine.screenWidth - rowWidth < Engine.charWidth / 2 && this.currentRow != null) {
            this.rows.addElement(this.currentRow);
            this.currentRow = null;
         } else {
            // layoutText returns the position where this block stopped, and the escape state it
            // ended in is read back from RichText2.currentEscape.
            pos = block.layoutText(text, pos, Engine.screenWidth - rowWidth, this.lastCharCode, this.lastCharCode);
            this.lastCharCode = RichText2.currentEscape;
            this.appendBlock(block);
            if(pos < text.length() - 1 && pos > 0 && text.charAt(pos - 1) == '\u001a') {
               this.rows.addElement(this.currentRow);
               this.currentRow = null;
            }
         }
      }

   }

   /**
    * Adds a block to the open row, or closes the row and retries when the block would overflow the
    * screen. The retry starts a new row that takes the block unconditionally, so the recursion is
    * one level deep.
    */
   private void appendBlock(Object block) {
      if(this.currentRow == null) {
         this.currentRow = new TextRow();
         if(block instanceof RichText3) {
            this.currentRow.addField((RichText3)block);
         } else {
            this.currentRow.addText((RichText2)block);
         }

      } else {
         if(block instanceof RichText3) {
            RichText3 field;
            // A field moves to a new row only when it would pass the screen width; text in the
            // branch below must fit within it, so reaching the width exactly is allowed.
            if(this.currentRow.width + (field = (RichText3)block).width > Engine.screenWidth) {
               this.rows.addElement(this.currentRow);
               this.currentRow = null;
               this.appendBlock(block);
            } else {
               this.currentRow.addField(field);
            }
         } else {
            RichText2 text;
            if(this.currentRow.width + (text = (RichText2)block).lineWidth <= Engine.screenWidth) {
               this.currentRow.addText(text);
            } else {
               this.rows.addElement(this.currentRow);
               this.currentRow = null;
               this.appendBlock(block);
            }
         }

      }
   }

   /**
    * Returns 0 for any vector.
    */
   public final byte getRowFlags(Vector vector) {
      return 0;
   }

   public final void commandAction(Command command, Displayable displayable) {
      // Nothing is done when MultiME.previewCommandAction reports the command as handled, or when
      // the source is not the current TextBox.
      if(!MultiME.previewCommandAction(this, command, displayable) && displayable == this.textBox) {
         if(command.getLabel().equals("确定")) {
            this.currentField.setText(this.textBox.getString());
            // A row grows to fit a field that became taller, but it never shrinks.
            if(this.items[this.selectedRowIndex].height < this.currentField.height) {
               this.items[this.selectedRowIndex].height = this.currentField.height;
            }

            this.textBox = null;
            this.panelOpen = false;
            this.display.setCurrent(Engine.canvas);
         } else if(command.getLabel().equals("返回")) {
            this.textBox = null;
            this.panelOpen = false;
            this.display.setCurrent(Engine.canvas);
         } else if(command.getLabel().equals("表情")) {
            // The TextBox is kept so that digit keys on the panel can append to it and return to
            // it.
            this.panelOpen = true;
            this.display.setCurrent(Engine.canvas);
         }

      }
   }

   /**
    * Returns null for any key array.
    */
   public final int[] mapKeys(int[] keys) {
      return null;
   }

   /**
    * Repeats the static initializer's work: registering the class name and setting both hint
    * strings.
    */
   public static void staticClinitSuperClone() {
      MultiME.classLoaded("fn");
      numberKeyHint = "按数字键选择";
      pageFlipHint = "左右键翻页";
   }

   /**
    * Drops both hint strings; staticClinitSuperClone sets them again.
    */
   public static void staticSuperCleaningRoutine() {
      numberKeyHint = null;
      pageFlipHint = null;
   }
}
