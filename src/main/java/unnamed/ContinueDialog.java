/*
 * Shows a title over a three-row window onto a list of rows, as a layer on the screen manager.
 * Each paint scrolls the rows, and the scrolling slows over the last steps until it stops with the
 * next-to-last row in the middle band. Once it stops, paint draws a continue prompt and a button
 * icon, and counts idle frames. handleKey removes the dialog on a key after the stop, or paint
 * calls it after 100 idle frames. handleTag builds the dialog from a tagged message and pushes it
 * onto the layers.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/**
 * runCommands and handlePointer do nothing, and handleKey always returns -1000.
 */
public final class ContinueDialog implements Renderable {
    public RichText title;
    public Vector items = new Vector();
    public String backgroundName;
    public int itemIndex = 0;
    public int visibleRows = 1;
    public int scrollIndex = 1;
    public int idleTicks = 0;
    public short buttonKey = -1;
    public FrameSet buttonIcon;
    public final byte runCommands(Vector m) {
        return 0;
    }

    public final int handleKey(int key) {

        // A key is honoured only once scrolling has stopped. The value -1000 is not treated as a
        // key press.
        if (scrollIndex >= items.size() - 2 && key != -1000) {
            Game.screenManager.layers.removeElement(this);

            Game.log("lucky over");
        }
        return -1000;
    }

    public final int[] handlePointer(int[] codes) {
        return null;
    }

    public final void paint(Graphics g) {

        // idleTicks grows only after the stop. At 100 it dismisses the dialog as if a key were
        // pressed.
        if (scrollIndex >= items.size() - 2) {
            if (++idleTicks >= 100) {
                this.handleKey(100);
            }

        }

        if (backgroundName != null) {
            Game.drawBackground(
                    g, this.backgroundName, 0, 0, Game.screenWidth,
                    Game.screenHeight);
        }
        // The title frame is 29 pixels tall, placed so that the 30-pixel title gap and the
        // 100-pixel row frame sit centred as a 130-pixel block.
        int height = (Game.screenHeight - 150) / 2;
        int width = Game.screenWidth;
        Game.canvas.drawFrame(g, 5, height, width - 10, 29);
        this.title.clipWidth = Game.screenWidth - 10;
        this.title.paint(g, 16777215,
                Game.screenWidth / 2 - this.title.lineWidth / 2,
                height + (29 - this.title.lineHeight) / 2, true);
        height += 30;
        int itemHeight = 100;
        Game.canvas.drawFrame(g, 5, height,
                Game.screenWidth - 10, itemHeight);
        g.setColor(11112142);
        // This band marks the middle row, the second of the three 30-pixel rows.
        g.fillRect(10, height + 30, Game.screenWidth - 21, 30);

        // The window shows items scrollIndex-1 to scrollIndex+1, so items needs at least three
        // rows or elementAt throws.
        for (int i = 0; i < 3; i++) {
            RichText richText;
            (richText = (RichText) this.items.elementAt(
                    this.scrollIndex - 1 + i)).paint(g, 0,
                            Game.screenWidth / 2 - richText.lineWidth / 2,
                            height + i * 30, false);
        }

        if (this.scrollIndex < this.items.size() - 2) {
            // Until size-6 the window moves one row per frame. After that, each step waits one
            // frame longer than the last. With 10 items, rows 1 to 4 go one per frame, 4 to 5
            // takes two frames, 5 to 6 takes three, and so on until 8 (size-2).
            if (this.scrollIndex < this.items.size() - 6) {
                this.scrollIndex++;
            } else if (this.itemIndex < this.visibleRows) {
                this.itemIndex++;
            } else {
                this.visibleRows++;
                this.itemIndex = 0;
                this.scrollIndex++;
            }
        } else
        {

            itemHeight = Game.fontHeight + 6;
            Game.canvas.drawFrame(g, 5, height + 100,
                    Game.screenWidth - 10, itemHeight);
            g.setColor(9979957);
            g.fillRect(10, height + 100 + 3, Game.screenWidth - 20, Game.fontHeight);
            g.setColor(16777215);
            g.drawString("按5键继续", Game.screenWidth / 2, height + 100 + 3, 17);
            // The button comes from the "button" setting at itemIndex. A missing value or -1 falls
            // back to 13.
            if(Game.settings.get("button", this.itemIndex) == null) {
                this.buttonKey = 13;
            } else {
                this.buttonKey = Short.parseShort((String)Game.settings.get("button", this.itemIndex));
            }
            if(this.buttonKey == -1) {
                this.buttonKey = 13;
            }

            // The icon is fetched on the first stopped frame and drawn from the next frame on. It
            // is not fetched again if buttonKey changes.
            if (buttonIcon == null){
                buttonIcon = 
                Combatant.getFrame(this.buttonKey);
            } else {
                buttonIcon.paint(g, null, Game.screenWidth - 20 - 13, height + 100 + 3 + 20, 0, Game.tick);
            }
            

        }
    }
    /**
     * "<lucky(bg:image)>title|row|row|..." opens the draw: the rows roll by, slowing down, and
     * stop with the next-to-last row in the middle. (bg:) is optional.
     */
    public static boolean handleTag(String message) {
        if (!message.startsWith("<lucky")) {
            return false;
        }
        ContinueDialog dialog = new ContinueDialog();
        // The body starts one character past the index returned by findContentStart.
        int body = StringUtil2.findContentStart(message) + 1;
        int bg = message.indexOf("(bg:");
        // A (bg:) option counts only if it appears after index 0 and before the body. The name
        // runs to the next ')'.
        if (bg > 0 && bg < body) {
            dialog.backgroundName = message.substring(bg + 4, message.indexOf(')', bg));
        }
        // For a body "Prize|A|B|C", the title is "Prize" and the items are A, B and C, each
        // wrapped to the screen width less 20.
        String[] rows = UiUtil2.split(message.substring(body), "|");
        for (int i = 0; i < rows.length; i++) {
            RichText row = new RichText();
            row.wrapText(rows[i], 0, Game.screenWidth - 20, '9', '9');
            if (i == 0) {
                dialog.title = row;
            } else {
                dialog.items.addElement(row);
            }
        }
        Game.screenManager.layers.addElement(dialog);
        return true;
    }

    static {
        MultiME.classLoaded("da");
    }
    public static void staticClinitSuperClone(){
        MultiME.classLoaded("da");
    }
    public static void staticSuperCleaningRoutine(){
    }
}
