package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class RichText2 {
    public int lineHeight;
    public int lineWidth;
    public byte state;
    public String rawText;
    public String encodedText;
    public int scrollX;
    public int animFrame;
    public static char currentEscape;
    public static int[] palette;
    public RichText2 nextText;
    public int visibleRight;
    public int scrollStep;
    public int maxWidth;
    public boolean noShadow;

    static {
        MultiME.classLoaded("en");
        palette = new int[]{16777215, 16719904, 16744448, 2817834, 13107200, 16765440, 16734927, 65535, 2817834, 16777215,
                16710297, 0, 8421504};
    }

    public RichText2() {
        this.state = 0;
        this.scrollStep = 20;
        this.noShadow = false;
    }

    private static int colorForCode(int n) {
        if (n >= 48 && n <= 60) return palette[n - 48];
        if (n >= 98 && n <= 122) return Integer.parseInt((String) UiResources.textCache.get(String.valueOf(n), UiResources.accessStamp));
        return 0;
    }

    /**
     * Encodes one line of text starting at index n into tab-separated segments
     * and returns the index where the next line starts (1000 on failure).
     */
    public final int layoutText(String s, int n, int lineW, char c1, char c2) {
        int i = n;
        try {
            StringBuffer encoded = new StringBuffer(s.length() - n + 1);
            encoded.append('\u001b');
            encoded.append(c1);
            encoded.append('\t');
            this.animFrame = 0;
            this.scrollX = 0;
            this.lineWidth = 0;
            this.encodedText = "";
            this.lineHeight = UiResources.fontHeight + 2;
            currentEscape = c1;
            while (i < s.length()) {
                char ch = s.charAt(i);
                if (ch == '\u001b') {
                    i++;
                    if (i < s.length()) {
                        encoded.append('\t');
                        encoded.append('\u001b');
                        char colorCh = s.charAt(i);
                        if (colorCh == 'a') colorCh = c2;
                        encoded.append(colorCh);
                        encoded.append('\t');
                        currentEscape = colorCh;
                    }
                } else if (ch == '{') {
                    int closePos = s.indexOf('}', i);
                    if (closePos > i) {
                        if (closePos > i + 1) {
                            String tag = s.substring(i + 1, closePos);
                            String iconCode = null;
                            int iconW = 18;
                            int iconH = 18;
                            if (tag.startsWith("@")) {
                                // tags starting with '@' produce no segment
                            } else if (tag.startsWith("`")) {
                                String fileName = tag.substring(1);
                                Image img = (Image) UiResources.imageCache.get(fileName, UiResources.accessStamp);
                                if (img != null) {
                                    iconW = img.getWidth();
                                    iconH = img.getHeight();
                                    iconCode = "\u0003" + fileName;
                                }
                            } else if (tag.startsWith(".")) {
                                int pipe = tag.indexOf("|");
                                String fileName = pipe == -1 ? tag.substring(1) : tag.substring(1, pipe);
                                iconCode = "\u0004" + fileName;
                                iconH = 24;
                                iconW = 32;
                            } else {
                                int dollar = tag.indexOf("$");
                                String keyword;
                                String typeStr;
                                if (dollar == -1) {
                                    keyword = tag;
                                    typeStr = null;
                                } else {
                                    keyword = tag.substring(0, dollar);
                                    typeStr = tag.substring(dollar + 1);
                                }

                                boolean found = false;
                                for (int k = 0; k < UiResources.statusNames.length; k++) {
                                    if (keyword.equals(UiResources.statusNames[k])) {
                                        found = true;
                                        iconCode = "\u0001" + k;
                                        if (typeStr != null && !"".equals(typeStr)) {
                                            iconCode = iconCode + "\u0007" + typeStr;
                                        }
                                        break;
                                    }
                                }

                                if (!found) {
                                    for (int k = 0; k < UiResources.iconNames.length; k++) {
                                        if (keyword.equals(UiResources.iconNames[k])) {
                                            iconW = 10;
                                            iconH = 10;
                                            iconCode = "\u0002" + k;
                                            found = true;
                                            break;
                                        }
                                    }
                                }

                                if (!found) {
                                    iconW = 20;
                                    iconH = 20;
                                    String digits = "\u0005";
                                    int parts = 0;
                                    int prev = 0;
                                    int sep = keyword.indexOf("&", 0);

                                    while (true) {
                                        String part;
                                        if (sep == -1) {
                                            part = keyword.substring(prev);
                                            parts++;
                                        } else {
                                            part = keyword.substring(prev, sep);
                                        }

                                        for (int k = 0; k < UiResources.keywords.length; k++) {
                                            if (part.equals(UiResources.keywords[k])) {
                                                digits = digits + k + "\u0006";
                                                break;
                                            }
                                        }

                                        prev = sep + 1;
                                        sep = keyword.indexOf("&", prev);
                                        if (parts != 0) {
                                            break;
                                        }
                                    }

                                    digits = digits + "\u0007";
                                    if (typeStr != null && !"".equals(typeStr)) {
                                        iconCode = digits + typeStr;
                                    } else {
                                        iconCode = digits + "n";
                                    }
                                }
                            }

                            if (iconCode != null) {
                                if (this.lineHeight < iconH) this.lineHeight = iconH;
                                if (this.lineWidth + iconW >= lineW && this.lineWidth != 0) {
                                    break;
                                }
                                encoded.append('\t');
                                encoded.append(iconCode);
                                encoded.append('\t');
                                this.lineWidth += iconW;
                            }
                        }
                        i = closePos;
                    } else {
                        i = s.length();
                    }
                } else {
                    if (ch == '\u0018') {
                        encoded.append('\t');
                        encoded.append(s.substring(i));
                        i++;
                        break;
                    }
                    if (ch == '\u001a') {
                        i++;
                        break;
                    }
                    int cw = ch >= ' ' ? UiResources.font.charWidth(ch) : 0;
                    if (this.lineWidth + cw > lineW) break;
                    this.lineWidth += cw;
                    encoded.append(ch);
                }
                i++;
            }
            encoded.append('\t');
            this.encodedText = encoded.toString();
        } catch (Exception e) {
            return 1000;
        }
        return i;
    }

    public final void drawText(Graphics g, int fgColor, int x, int y, boolean animate) {
        try {
            int clipX = x;
            if (this.state == 1) {
                g.setClip(x, y, this.visibleRight, this.lineHeight);
            } else if (this.state == 2) {
                g.setClip(0, 0, 0, 0);
            } else {
                if (this.maxWidth == 0) this.maxWidth = this.lineWidth;
                g.setClip(clipX, 0, this.maxWidth, UiResources.screenHeight);
            }

            String segment = null;
            int segStart = 0;
            x += this.scrollX;
            if (this.state == 0) {
                this.visibleRight = 1000;
            } else if (this.state == 1) {
                if (this.visibleRight < this.lineWidth) {
                    this.visibleRight += this.scrollStep;
                } else {
                    this.state = (byte) 0;
                }
            }

            while (true) {
                int segEnd = this.encodedText.indexOf('\t', segStart);
                if (segEnd < segStart) break;
                int segY = y;
                if (segEnd > segStart) {
                    segment = this.encodedText.substring(segStart, segEnd);
                    char type = segment.charAt(0);
                    if (type == '\u001b') {
                        fgColor = colorForCode(segment.charAt(1));
                    } else if (type == '\u0003') {
                        Image img = null;
                        if (UiResources.imageCache != null) {
                            img = (Image) UiResources.imageCache.get(segment.substring(1), UiResources.accessStamp);
                        }
                        if (img != null) {
                            if (this.state == (byte) 0) {
                                g.setClip(clipX, segY, this.maxWidth, this.lineHeight);
                            }
                            int iy = segY + (this.lineHeight / 2 - img.getHeight() / 2);
                            if (this.visibleRight >= x) {
                                g.drawImage(img, x, iy, 0x14);
                            }
                            x += img.getWidth();
                        }
                    } else if (type == '\u0001') {
                        int iy = segY + (this.lineHeight / 2 - 9);
                        int indIdx = segment.indexOf("\u0007");
                        if (this.visibleRight >= x) {
                            UiResources.digitIcons.drawNumber(g, x, iy, Integer.parseInt(segment.substring(1, indIdx == -1 ? segment.length() : indIdx)));
                        }
                        if (indIdx != -1) {
                            String indCode = segment.substring(indIdx + 1);
                            for (int i = 0; i < indCode.length(); i++) {
                                char c = indCode.charAt(i);
                                if (c == 'n') break;
                                if (c != '?' && this.visibleRight >= x) {
                                    UiResources.digitIcons.drawDigit(g, x + 18 - indCode.length() * 7 + i * 7, iy + 8, c - 48);
                                }
                            }
                        }
                        x += 18;
                    } else if (type == '\u0005') {
                        int iy = segY + (this.lineHeight / 2 - 10);
                        int soh = 0;
                        for (int open = segment.indexOf('\u0006', 1); open != -1; open = segment.indexOf('\u0006', open + 1)) {
                        }
                        String indCode = segment.substring(segment.indexOf("\u0007") + 1);
                        for (int i = 0; i < indCode.length(); i++) {
                            char c = indCode.charAt(i);
                            if (c == 'n') break;
                            if (c != '?' && this.visibleRight >= x) {
                                UiResources.digitIcons.drawDigit(g, x + 18 - indCode.length() * 7 + i * 7, iy + 8, c - 48);
                            }
                        }
                        x += 18;
                    } else if (type == '\u0002') {
                        int iy = segY + (this.lineHeight / 2 - 5);
                        if (this.visibleRight >= x) {
                            UiResources.digitIcons.drawCount(g, x, iy, Integer.parseInt(segment.substring(1)));
                        }
                        x += 10;
                    } else if (type == '\u0004' || type == '\u0010') {
                        int iconSize = 22;
                        int iconId = 0;
                        int imageIdx = 0;
                        int iconY = segY + (this.lineHeight / 2 + 12);
                        int iconX = x + 12;
                        String idStr;
                        if (type == '\u0010') {
                            idStr = segment.substring(segment.indexOf("\u0011") + 1);
                        } else {
                            idStr = segment.substring(1);
                        }
                        int avIdx = segment.indexOf(",");
                        if (avIdx != -1) {
                            iconY -= 6;
                            iconX -= 3;
                            iconId = Integer.parseInt(idStr.substring(0, avIdx - 1));
                            imageIdx = Integer.parseInt(idStr.substring(avIdx));
                        } else {
                            iconId = Short.parseShort(idStr);
                        }
                        UiResources.drawIcon(g, iconX, iconY + 5, iconId, imageIdx, this.visibleRight < x ? false : true);
                        x += iconSize;
                    } else if (type == '\u0018') {
                        break;
                    } else {
                        if (this.state == 0) g.setClip(clipX, segY, this.maxWidth, 128);
                        if (this.state == 0x1) g.setClip(clipX, segY, this.visibleRight, this.lineHeight);

                        int midY = segY + (this.lineHeight / 2 - UiResources.fontHeight / 2);
                        if (!this.noShadow) {
                            g.setColor(0);
                            g.drawString(segment, x + 1, midY + 1, 0x14);
                        }
                        g.setColor(fgColor);
                        g.drawString(segment, x, midY, 0x14);
                        x += UiResources.font.stringWidth(segment);
                    }
                }
                segStart = segEnd + 1;
            }
            if (animate) {
                if (this.animFrame < 6) {
                    this.animFrame++;
                } else if (this.scrollX > this.maxWidth - this.lineWidth) {
                    this.scrollX -= 8;
                } else if (this.animFrame < 12) {
                    this.animFrame++;
                } else {
                    this.animFrame = 0;
                    this.scrollX = 0;
                }
            } else {
                this.animFrame = 0;
                this.scrollX = 0;
            }
            g.setClip(0, 0, UiResources.screenWidth, UiResources.screenHeight);
            return;
        } catch (Exception e) {
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("en");
        palette = new int[]{16777215, 16719904, 16744448, 2817834, 13107200, 16765440, 16734927, 65535, 2817834, 16777215,
                16710297, 0, 8421504};
    }

    public static void staticSuperCleaningRoutine() {
        currentEscape = '\0';
        palette = null;
    }
}
