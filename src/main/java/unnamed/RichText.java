/*
 * Lays out one line of formatted text and draws it. wrapText reads a source string from charIndex
 * until the next character or embed would overflow maxWidth and builds markup: tab-separated
 * segments where ESC plus a code sets a color, a low control code names an image, item, status
 * icon, key or picture, and anything else is plain text. It also sets lineWidth and lineHeight and
 * returns where the next line starts. paint walks those segments to set colors and draw, and uses
 * state, xPos, clipWidth, scrollX and scrollCount, which persist between calls, to uncover or
 * scroll the line over successive frames.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class RichText
{   public RichText next;
    /**
     * Static, so shared by all instances: wrapText sets it to eColor and then to each ESC code it
     * meets, leaving the last color used on the line.
     */
    public static char formatChar = 0;

    static
    {
        MultiME.classLoaded("cl");
    }

    // palette for the color codes '0' to '<'
    public static int[] colors = new int[]
    {
        0xffffff,
        0xff2020,
        0xff8000,
        0x2aff2a,
        0xc80000,
        0xffd200,
        0xff5acf,
        0x00ffff,
        0x2aff2a,
        0xffffff,
        0xfefa99,
        0x000000,
        0x808080
    };

    // text
    public int lineWidth;
    /**
     * Font height plus 2, raised by wrapText to the tallest embed on the line; paint centres each
     * segment vertically within it.
     */
    public int lineHeight;
    public String label;
    /**
     * Output of wrapText: segments separated by tab (char 9), the first char of each telling paint
     * how to draw it.
     */
    public String markup;
    /**
     * Horizontal offset added to the drawing position; it goes negative in steps of 8 while a line
     * wider than clipWidth scrolls.
     */
    public int scrollX;
    // states
    public byte state = 0;
    /**
     * paint draws an embed only when xPos >= its cursorX, and in state 1 also clips text to this
     * width.
     */
    public int xPos;
    /**
     * Pixels added to xPos on each paint call while state is 1.
     */
    public int moveSpeed = 20;
    /**
     * Width of the clip and scroll window; 0 is replaced by lineWidth on the next paint.
     */
    public int clipWidth;
    /**
     * Frame counter for the pauses before and after scrolling.
     */
    public int scrollCount;
    /**
     * When false, text first gets a black copy one pixel right and down.
     */
    public boolean nonShadowString = false;

    /**
     * '0' (48) to '<' (60) index the palette, so '3' gives 0x2aff2a; 'b' to 'z' are parsed from
     * Game.colorTable; all other codes give black.
     */
    private static int colorOf(int markupChar)
    {
        if (markupChar >= 48 && markupChar <= 60)
            return colors[markupChar - 48];

        // codes 'b' to 'z' are looked up by their numeric value
        if (markupChar >= 98 && markupChar <= 122)
        {
            // String.valueOf takes an int here, so 'b' looks up "98"; a missing entry or
            // unparsable text throws, and paint's catch then ends the frame's drawing.
            return Integer.parseInt((String)Game.colorTable.get(String.valueOf(markupChar), Game.tick));
        }

        return 0x000000;
    }

    /**
     * Parse text and populate fields
     */
    public final int wrapText(String s, int charIndex, int maxWidth, char eColor, char flagColor)
    {
        try
        {
            StringBuffer sb = new StringBuffer(s.length() - charIndex + 1);

            // start with the current color code (format + char + tab)
            sb.append((char)27);
            // Leading ESC segment makes paint switch to eColor before any text of this line.
            sb.append(eColor);
            sb.append((char)9); // tab delimiter

            // text properties
            scrollCount = 0;
            scrollX = 0;
            lineWidth = 0;
            markup = "";
            // Reset here so only embeds on this line can raise it.
            lineHeight = Game.fontHeight + 2;

            // rich formatting
            char c1, c2;
            formatChar = eColor;
            int startACode, endACode;
            String substr1;
            Image image;
            int len0;

            scan:
            while(charIndex < s.length())
            {
                c1 = (char)s.charAt(charIndex);
                switch (c1)
                {
                    case 27: // color code
                        // ESC at the very end of s is dropped; otherwise its code is read and the
                        // index ends on it, so the loop's increment steps past both.
                        charIndex++;
                        if (charIndex < s.length())
                        {
                            c2 = s.charAt(charIndex);

                            // replace 'a' with flagColor
                            if (c2 == 97)
                                c2 = flagColor;

                            // Closes the text segment collected so far, so the color switch
                            // becomes a segment of its own.
                            sb.append((char)9); // div

                            sb.append((char)27);
                            sb.append(c2);
                            sb.append((char)9); // div

                            formatChar = c2;
                        }
                        break;

                    case 123: // embedded markup
                        // a '{' without a closing '}' ends the text
                        int indexOfCloseBrace = s.indexOf((char)125, charIndex);
                        if (indexOfCloseBrace > charIndex)
                        {
                            // the braces are not empty
                            if (indexOfCloseBrace > charIndex + 1)
                            {
                                // substr1 is the text between the braces; empty braces emit
                                // nothing.
                                substr1 = s.substring(charIndex + 1, indexOfCloseBrace);

                                int x1, x2;
                                boolean f;

                                boolean isRichTexture = false;
                                String buffer = null;

                                // default width & height, used by item textures
                                x1 = x2 = 18;

                                if (substr1.startsWith("@"))
                                {
                                    // commands produce no output
                                }
                                else if (substr1.startsWith("`"))
                                {
                                    // rich textures
                                    String key = substr1.substring(1);
                                    // A cached image uses its real size and becomes char 3 plus
                                    // the key; an uncached key emits nothing and takes no width.
                                    if ((image = (Image)Game.imageCache.get(key, Game.tick)) != null)
                                    {
                                        isRichTexture = true;
                                        x1 = image.getWidth();
                                        x2 = image.getHeight();
                                        buffer = new StringBuffer().append((char)3).append(key).toString();
                                    }
                                }
                                else if (substr1.startsWith("."))
                                {
                                    // Text up to an optional '|' becomes char 4 plus that text
                                    // with a fixed 32 by 24 size; anything after '|' is ignored.
                                    isRichTexture = true;

                                    String part;
                                    int partIndex = substr1.indexOf("|");

                                    if (partIndex == -1)
                                        part = substr1.substring(1);
                                    else part = substr1.substring(1, partIndex);

                                    // 32x24;
                                    x1 = 32;
                                    x2 = 24;

                                    buffer = new StringBuffer().append((char)4).append(part).toString();
                                }
                                else
                                {
                                    int itemIndex;
                                    // Text before an optional '$' is the name and the rest is a
                                    // count; an item match gives char 1, the item index, then char
                                    // 7 and the count if non-empty, at 18 by 18, e.g. {Sword$3}
                                    // with Sword at index 4 yields \1 4 \7 3.
                                    String n1 = substr1, n2 = null;

                                    if ((itemIndex = substr1.indexOf("$")) != -1)
                                    {
                                        n1 = substr1.substring(0, itemIndex);
                                        n2 = substr1.substring(itemIndex + 1);
                                    }

                                    for (int i = 0; i < Game.itemNames.length; i++)
                                    {
                                        if (n1.equals(Game.itemNames[i]))
                                        {
                                            buffer = new StringBuffer().append((char)1).append(i).toString();

                                            if (n2 != null && !"".equals(n2))
                                                buffer = new StringBuffer().append(buffer).append((char)7).append(n2).toString();

                                            // we found it!
                                            isRichTexture = true;
                                            break;
                                        }
                                    }

                                    // does it match any status icons
                                    f = isRichTexture;
                                    if (!isRichTexture)
                                        for (int i = 0; i < Game.statusIconNames.length; i++)
                                        {
                                            if (n1.equals(Game.statusIconNames[i]))
                                            {
                                                isRichTexture = true;
                                                // Status icons are 10 by 10 and encoded as char 2
                                                // plus the icon index.
                                                x1 = x2 = 10;
                                                buffer = new StringBuffer().append((char) 2).append(i).toString();
                                                break;
                                            }
                                        }

                                    // does it match any keyboard textures (custom)
                                    if (!isRichTexture)
                                    {
                                        // Any other name is a list of key names; the segment is
                                        // char 5, then index and char 6 for each name found in
                                        // Game.keyNames, then char 7 and the count or 'n'. E.g.
                                        // "A&B" with indices 2 and 7 gives \5 2 \6 7 \6 \7 n, and
                                        // unknown names add nothing but still take 20 by 20.
                                        x1 = x2 = 20;

                                        buffer = new StringBuffer().append((char) 5).toString();

                                        // key names are separated by '&'
                                        for (startACode = 0, endACode = 0, endACode = n1.indexOf("&", 0); startACode != -1;)
                                        {
                                            if (endACode == -1) // at the end of the string
                                            {
                                                substr1 = n1.substring(startACode);

                                                f = true;
                                            }
                                            else
                                                substr1 = n1.substring(startACode, endACode);

                                            for (int i = 0; i < Game.keyNames.length; i++)
                                                if (substr1.equals(Game.keyNames[i]))
                                                {
                                                    buffer = new StringBuffer().append(buffer).append(i).append((char) 6).toString();
                                                    break;
                                                }

                                            startACode = endACode + 1;
                                            endACode = n1.indexOf("&", startACode);

                                            // The loop ends through this break, since after the
                                            // last piece startACode becomes -1 + 1 = 0 rather than
                                            // -1.
                                            if (f)
                                            {
                                                buffer = new StringBuffer().append(buffer).append((char) 7).toString();

                                                if (n2 != null && !"".equals(n2))
                                                    buffer = new StringBuffer().append(buffer).append(n2).toString();
                                                else
                                                    buffer = new StringBuffer().append(buffer).append("n").toString();

                                                break;
                                            }
                                        }
                                    }
                                }

                                if (buffer != null)
                                {
                                    if (lineHeight < x2)
                                        lineHeight = x2;
                                    // Breaking here leaves charIndex on the '{', so the embed
                                    // starts the next line.
                                    if (lineWidth + x1 >= maxWidth && lineWidth != 0)
                                        break scan;

                                    sb.append((char)9); // div
                                    sb.append(buffer);
                                    sb.append((char)9); // div

                                    lineWidth += x1;
                                }
                            }
                            // The loop's increment then steps past the '}', and '{@...}' commands
                            // leave no trace in markup.
                            charIndex = indexOfCloseBrace;
                        }
                        else charIndex = s.length();
                        break;
                    case 24: // copy the remainder unchanged
                        sb.append('\t'); // div
                        // The segment begins with char 24 itself, which is what paint tests for;
                        // the returned index is one past it, not the end of s.
                        sb.append(s.substring(charIndex));
                        charIndex++;
                        break scan;
                    case 26: // end of line
                        // Char 26 is consumed without being copied, so the next line starts after
                        // it.
                        charIndex++;
                        break scan;
                    default:
                        // control characters take no width
                        if (c1 >= 32)
                            len0 = cp_charWidth(c1);
                        else
                            len0 = 0;

                        // A character that would overflow ends the line and is left for the next
                        // call.
                        if (lineWidth + len0 > maxWidth)
                            break scan;

                        lineWidth += len0;
                        sb.append(c1);
                }

                charIndex++;
            }

            // closing delimiter
            sb.append('\t'); // div

            markup = sb.toString();
            return charIndex;
        }
        catch (Exception xxxx)
        {
            // markup may then be empty or still hold the previous line.
            return 1000;
        }
    }

    private static int cp_charWidth(char c)
    {
        return Game.font.charWidth(c);
    }

    /**
     * Draws markup starting at xOffset + scrollX and yOffset, with pen as the starting color until
     * a color segment changes it. Embeds are drawn only where xPos >= cursorX, so in state 1 they
     * appear one by one as xPos grows. postScroll true advances the scroll animation after
     * drawing; false resets it.
     */
    public final void paint(Graphics graphics, int pen, int xOffset, int yOffset, boolean postScroll)
    {
        try
        {
            char c1;
            int rightEdgeX;
            String s;

            int len0;
            int index;
            Image image;

            rightEdgeX = xOffset;

            // State 1 clips to the uncovered width, state 2 to an empty rectangle so nothing
            // shows, and state 0 to a clipWidth-wide column of full screen height.
            if (state == 1)
            {
                graphics.setClip(xOffset, yOffset, xPos, lineHeight);
            }
            else if (state == 2)
                graphics.setClip(0, 0, 0, 0);
            else
            {
                if (clipWidth == 0)
                    clipWidth = lineWidth;
                graphics.setClip(rightEdgeX, 0, clipWidth, Game.screenHeight);
            }

            index = 0;
            int cursorX = xOffset + scrollX;

            // State 0 sets xPos to 1000 so embeds starting left of x 1000 pass the draw test; in
            // state 1 xPos grows by moveSpeed per call, e.g. a 90-pixel line at speed 20 goes from
            // 0 to 100 in five calls and the sixth switches to state 0.
            if (state == 0)
                xPos = 1000;
            else if (state == 1)
            {
                if (xPos < lineWidth)
                    xPos += moveSpeed;
                else state = 0;
            }

            int xEnd = 0;
            int yPos;
            segments:
            while ((xEnd = markup.indexOf(9, index)) >= index)
            {
                yPos = yOffset;

                if (xEnd > index)
                {
                    s = markup.substring(index, xEnd);
                    c1 = s.charAt(0);

                    switch (c1)
                    {
                        case 27: // change content color
                            pen = colorOf(s.charAt(1));
                            break;
                        case 03: // rich texture
                            // The image is fetched again by key; if it is no longer cached nothing
                            // is drawn and the cursor does not move. In state 0 the clip is
                            // narrowed to the line's height.
                            if (Game.imageCache != null && (image = (Image)Game.imageCache.get(s.substring(1), Game.tick)) != null)
                            {
                                if (state == 0)
                                    graphics.setClip(rightEdgeX, yOffset, clipWidth, lineHeight);

                                yPos = yPos + (lineHeight / 2 - image.getHeight() / 2);
                                if (xPos >= cursorX)
                                    graphics.drawImage(image, cursorX, yPos, 20);
                                cursorX += image.getWidth();
                            }
                            break;
                        case 01: // item texture
                            // Item icons are 18 wide and centred with a 9-pixel half height.
                            yPos = yPos + (lineHeight / 2 - 9);
                            len0 = s.indexOf("\7");

                            if (xPos >= cursorX)
                                Game.canvas.drawItem(graphics, cursorX, yPos, Integer.parseInt(s.substring(1, len0 == -1 ? s.length() : len0)));

                            if (len0 != -1)
                            {
                                String q = s.substring(len0 + 1);
                                // Count digits are 7 pixels apart and right-aligned in the
                                // 18-pixel box, e.g. "12" at cursorX+4 and +11; 'n' stops drawing
                                // and '?' leaves a blank.
                                for (int i = 0; i < q.length(); i++)
                                {
                                    if (q.charAt(i) == 110)
                                        break;
                                    if (q.charAt(i) != 63 && xPos >= cursorX)
                                        Game.canvas.drawDigit(graphics, (cursorX + 18 - q.length() * 7) + i * 7, yPos + 8, q.charAt(i) - 48);
                                }
                            }

                            cursorX += 18;
                            break;
                        case 05: // custom keyboard key
                            // Draws the count after char 7 with the same digit layout as items,
                            // then advances 18 pixels.
                            yPos = yPos + (lineHeight / 2 - 10);

                            len0 = 0;
                            for (int i = 0; (i = s.indexOf((char)6, i + 1)) != -1; len0++);

                            len0 = s.indexOf("\7");

                            String q = s.substring(len0 + 1);
                            for (int i = 0; i < q.length(); i++)
                            {
                                if (q.charAt(i) == 110)
                                    break;
                                if (q.charAt(i) != 63 && xPos >= cursorX)
                                    Game.canvas.drawDigit(graphics, (cursorX + 18 - q.length() * 7) + i * 7, yPos + 8, q.charAt(i) - 48);
                            }

                            cursorX += 18;

                            break;
                        case 02: // status icons
                            // Status icons are 10 wide and centred with a 5-pixel half height.
                            yPos = yPos + (lineHeight / 2 - 5);
                            if (xPos >= cursorX)
                                Game.canvas.drawStatusIcon(graphics, cursorX, yPos, Integer.parseInt(s.substring(1)));
                            cursorX = cursorX + 10;
                            break;
                        case 04:
                        case 16: // picture with one or two numbers
                            // A picture number, or two separated by a comma, goes to
                            // Game.drawPortrait; with two the picture shifts 6 up and 3 left, the
                            // draw test is passed as a flag, and the cursor advances 22.
                            yPos = yPos + (lineHeight / 2 + 12);
                            int pictureX = cursorX + 12;
                            String d1;

                            if (c1 == 16)
                                d1 = s.substring(s.indexOf("\21") + 1);
                            else d1 = s.substring(1);

                            int hp1 = 0;
                            int hp2 = 0;

                            if ((len0 = s.indexOf(",")) != -1)
                            {
                                hp1 = Integer.parseInt(d1.substring(0, len0 - 1));
                                hp2 = Integer.parseInt(d1.substring(len0));
                                yPos -= 6;
                                pictureX -= 3;
                            }
                            else
                            {
                                hp1 = Short.parseShort(d1);
                                hp2 = 0;
                            }

                            Game.drawPortrait(graphics, pictureX, yPos + 5, hp1, hp2, xPos >= cursorX);
                            cursorX += 22;
                            break;
                        case 24: // the remainder is not drawn
                            break segments;
                        default:
                            // Unlike embeds, text is drawn regardless of xPos; the clip set here
                            // hides what lies past xPos in state 1, and in state 0 allows a
                            // 128-pixel band below yOffset.
                            if (state == 0)
                                graphics.setClip(rightEdgeX, yOffset, clipWidth, 128);
                            if (state == 1)
                                graphics.setClip(rightEdgeX, yOffset, xPos, lineHeight);

                            yPos = yPos + (lineHeight / 2 - Game.fontHeight / 2);

                            if (!nonShadowString)
                            {
                                graphics.setColor(0x000000);
                                // The shadow is drawn first so the colored string lands on top of
                                // it.
                                graphics.drawString(s, cursorX + 1, yPos + 1, 20);
                            }

                            graphics.setColor(pen);
                            graphics.drawString(s, cursorX, yPos, 20);
                            cursorX += Game.font.stringWidth(s);
                    }
                }
                // Skips the tab so the next search starts at the following segment.
                index = xEnd + 1;
            }

            // Six calls of pause, then scrollX drops 8 per call until the line's right end meets
            // clipWidth, six more calls of pause, then a jump back to 0; e.g. lineWidth 100 and
            // clipWidth 60 stop at -40. A line that fits only counts and never moves.
            if (postScroll)
            {
                if (scrollCount < 6)
                    scrollCount++;
                else
                {
                    if (scrollX > clipWidth - lineWidth)
                        scrollX -= 8;
                    else if (scrollCount < 12)
                        scrollCount++;
                    else
                    {
                        scrollCount = 0;
                        scrollX = 0;
                    }
                }
            }
            else
            {
                scrollX = 0;
                scrollCount = 0;
            }

            // Restores the full-screen clip for later drawing.
            graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        }
        catch (Exception xxxx)
        {
            return;
        }
    }

    public RichText()
    {
    }

    // ---------------------------------------------------------------------------

    public static void staticClinitSuperClone()
{
        // Rebuilds the same palette that staticSuperCleaningRoutine clears; formatChar is not
        // touched.
        MultiME.classLoaded("cl");
        colors = new int[]{
                    0xffffff,0xff2020,0xff8000,0x2aff2a,0xc80000,0xffd200,0xff5acf,0xffff,0x2aff2a,0xffffff,0xfefa99,0x0,0x808080};
    }

    // ---------------------------------------------------------------------------

    public static void staticSuperCleaningRoutine()
{
        // After this, colorOf throws on codes '0' to '<' until staticClinitSuperClone rebuilds
        // colors.
        formatChar = (char) 0;
        colors = null;
    }

    // ---------------------------------------------------------------------------
}
