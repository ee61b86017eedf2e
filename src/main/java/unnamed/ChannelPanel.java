/*
 * Keeps a chat history for each channel, draws it as a tabbed, scrollable list, and turns keys and
 * taps into scrolling, tab changes and action menus. loadChannels has to run first, because it
 * parses the channel list and creates the per-channel arrays that every other method indexes by
 * selectedChannel. receiveMessage wraps each incoming packet into a ChatMessage and hands it to
 * addMessage, which appends it and trims old entries. For each channel, scrollOffset and
 * cursorIndex decide which messages paintMessages shows and which one is highlighted. Menus and
 * notices are built as markup strings and queued on GameContext.pendingMenus, while channel on/off
 * choices go to GameContext.sendCommand and into the saved settings.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/**
 * Works as a screen layer: handleKey and handlePointer feed input in, and paintMessages draws the
 * whole screen from the per-channel state.
 */
public final class ChannelPanel implements BattleCallback {
    
    /**
     * Maximum number of messages kept, by channel index; addMessage uses 20 for any index past the
     * end of this table.
     */
    public static int[] channelCapacities;
    public static String[] channelNames;
    public static String[] channelIds;
    /**
     * Receive filter for each channel, saved as a string of '1'/'0' characters; receiveMessage
     * drops messages for a closed channel.
     */
    public static boolean[] channelOpen;
    
    public int selectedChannel;         // currently active tab index
    /**
     * Index of the first message drawn in each channel's list; cursorIndex is counted from this
     * offset, so the selected message is scrollOffset + cursorIndex.
     */
    public int[] scrollOffset;          // per-tab scroll position
    public int[] cursorIndex;           // per-tab cursor position
    
    /**
     * One Vector of ChatMessage objects per channel, oldest first; a single ChatMessage object can
     * be held by several channels at once.
     */
    public Vector[] channelMessages;
    
    /**
     * These three fields are filled from the selected message when the select key is handled, and
     * buildMenuText reads them straight after.
     */
    public String goodsId;      // goods id of the selected message
    public String goodsInfo;
    public String chatPartner;
    
    /**
     * The message list sits between the tab strip at the top and the soft-key strip at the bottom;
     * its height is listBottom - listTop.
     */
    public int listTop = GameContext.fontHeight + 10;
    public int listBottom = GameContext.screenHeight - 40 - GameContext.fontHeight;
    
    public static int[] tabColors;
    
    /**
     * handleKey keeps firstRow + cursorRow equal to selectedChannel.
     */
    public int visibleRows;        // number of tabs visible at once
    public int firstRow;           // first visible tab index
    public int cursorRow;          // selected tab position on screen
    /**
     * Pixel width of one tab; visibleRows is worked out from the same expression in loadChannels.
     */
    public static int tabWidth;
    
    static {
        MultiME.classLoaded("O00O00O");
        // Each index gets its own capacity, so the first channel keeps up to 80 messages.
        channelCapacities = new int[]{80, 40, 30, 20, 40, 50};
        // Treated as two halves of five entries: the first half colours the selected tab and the
        // second half colours the other tabs.
        tabColors = new int[]{12900056, 2831686, 4150642, 2172462, 0, 15199211, 7370108, 9082015, 6382439, 6975604};
        tabWidth = GameContext.charWidth / 2 + 16;
    }
    
    public final int handleKey(int keyCode) {
        // A keyAction of 1 is taken as UP, 6 as DOWN, 2 as LEFT, 5 as RIGHT and 8 as select.
        int keyAction = GameContext.mapKeyAction(keyCode);
        
        // The layer is removed first, but the same key then still runs through the branches below.
        if (keyCode == -7 || keyCode == 35) { // RSK or '#'
            GameContext.screenManager.layers.removeElement(this);
            GameContext.screenManager.layerState = 0;
        }
        
        // Sends the control prefix followed by the active channel's id, so the quick-chat command
        // is aimed at that channel.
        if (keyCode == 53) { // '5' - quick chat
            GameContext.sendCommand(new StringBuffer().append("\u001c").append(channelIds[this.selectedChannel]).toString());
        } else if (keyAction == 1) { // UP - scroll message
            // The cursor moves first; the list scrolls up only once the cursor is on the top
            // visible row.
            if (this.cursorIndex[this.selectedChannel] > 0) {
                --this.cursorIndex[this.selectedChannel];
            } else if (this.scrollOffset[this.selectedChannel] > 0) {
                --this.scrollOffset[this.selectedChannel];
            }
            // After scrolling, fewer messages may fit on screen, so the cursor is pulled back onto
            // the last message that fully fits.
            if (this.cursorIndex[this.selectedChannel] >= this.measureMessages(this.listBottom - this.listTop, true)) {
                this.cursorIndex[this.selectedChannel] = Math.max(0, this.measureMessages(this.listBottom - this.listTop, true) - 1);
            }
        } else if (keyAction == 6) { // DOWN - scroll message
            // vis is the number of messages that fully fit when counting from the current
            // scrollOffset.
            int vis = this.measureMessages(this.listBottom - this.listTop, true);
            if (this.cursorIndex[this.selectedChannel] < vis - 1) {
                ++this.cursorIndex[this.selectedChannel];
            } else if (this.scrollOffset[this.selectedChannel] + vis < this.channelMessages[this.selectedChannel].size()) {
                ++this.scrollOffset[this.selectedChannel];
            }
            if (this.cursorIndex[this.selectedChannel] >= this.measureMessages(this.listBottom - this.listTop, true)) {
                this.cursorIndex[this.selectedChannel] = Math.max(0, this.measureMessages(this.listBottom - this.listTop, true) - 1);
            }
        } else if (keyCode != -6 && keyAction != 8) {
            // When the first tab is selected, LEFT wraps to the last page; with 6 channels and 4
            // visible, firstRow becomes 2, cursorRow 3 and selectedChannel 5.
            if (keyAction == 2) { // LEFT - switch tab
                if (this.cursorRow > 0) {
                    --this.cursorRow;
                } else if (this.firstRow > 0) {
                    --this.firstRow;
                } else {
                    this.cursorRow = this.visibleRows - 1;
                    this.firstRow = channelNames.length - this.visibleRows;
                }
                
                if (this.selectedChannel > 0) {
                    --this.selectedChannel;
                } else {
                    this.selectedChannel = channelNames.length - 1;
                }
                this.scrollToBottom();
            } else if (keyAction == 5) { // RIGHT - switch tab
                if (this.cursorRow < this.visibleRows - 1) {
                    ++this.cursorRow;
                } else if (this.firstRow + this.cursorRow < channelNames.length - 1) {
                    ++this.firstRow;
                }
                
                if (this.selectedChannel < channelNames.length - 1) {
                    ++this.selectedChannel;
                } else {
                    this.selectedChannel = 0;
                    this.cursorRow = this.firstRow = 0;
                }
                this.scrollToBottom();
            } else if (keyCode == 48) { // '0' - scroll to bottom
                this.scrollToBottom();
            }
        } else {
            // This branch handles the select soft key (-6) or action 8: it reads the highlighted
            // message's extra data and opens the action menu.
            int pos;
            if ((pos = this.scrollOffset[this.selectedChannel] + this.cursorIndex[this.selectedChannel]) < this.channelMessages[this.selectedChannel].size()) {
                ChatMessage msg = (ChatMessage) this.channelMessages[this.selectedChannel].elementAt(pos);
                // extraData holds three fields joined by ESC characters, in the order goods id,
                // chat name, goods info; receiveMessage builds it in that order.
                Tokenizer.setSource(msg.extraData, 0, "\u001b");
                goodsId = Tokenizer.nextToken();
                chatPartner = Tokenizer.nextToken();
                goodsInfo = Tokenizer.nextToken();
            } else {
                // When there is no message under the cursor (an empty channel, for example), these
                // stay null, so buildMenuText adds no sender or goods options.
                goodsId = null;
                chatPartner = null;
                goodsInfo = null;
            }
            String menu;
            if ((menu = this.buildMenuText()) != null) {
                GameContext.pendingMenus.addElement(menu);
            }
        }
        
        // Keeps scrollOffset non-negative whichever branch ran.
        if (this.scrollOffset[this.selectedChannel] < 0) {
            this.scrollOffset[this.selectedChannel] = 0;
        }
        
        // Every path returns -1000.
        return -1000;
    }
    
    /**
     * Draws the screen from the background up: background, frame and tabs, then messages from
     * scrollOffset, then the scroll bar, soft keys and the bottom hint.
     */
    public final void paintMessages(Graphics g) {
        int scrollPos = this.scrollOffset[this.selectedChannel];
        g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
        GameContext.fillBackground(g, "tou5", 0, 0, GameContext.screenWidth, GameContext.screenHeight);
        int drawY = 0;
        this.paintTabs(g);
        int idx = 0;
        for (int i = scrollPos; i < this.channelMessages[this.selectedChannel].size(); ++i) {
            ChatMessage msg = (ChatMessage) this.channelMessages[this.selectedChannel].elementAt(i);
            // The check comes before each message is drawn, so the last message drawn can run past
            // listBottom.
            if (drawY > this.listBottom - this.listTop) break;
            
            // Only the row at cursorIndex gets the highlight fill; idx counts rows from
            // scrollOffset, just as cursorIndex does.
            if (idx == this.cursorIndex[this.selectedChannel]) {
                g.setClip(0, this.listTop + drawY, GameContext.screenWidth - 13, msg.height);
                g.setColor(0x21849C);
                g.fillRect(5, this.listTop + drawY, GameContext.screenWidth - 13, msg.height);
            }
            msg.paint(g, 5, this.listTop + drawY);
            drawY += msg.height;
            ++idx;
        }
        
        // The scroll bar is drawn only when the drawn rows number fewer than the whole channel,
        // that is, when scrolled or overflowing; its position value is the absolute selected
        // index.
        if (idx < this.channelMessages[this.selectedChannel].size()) {
            GameContext.drawScrollBar(g, GameContext.screenWidth - 11, this.listTop + 4, this.listBottom - this.listTop - 10, this.channelMessages[this.selectedChannel].size(), this.scrollOffset[this.selectedChannel] + this.cursorIndex[this.selectedChannel]);
        }
        
        GameContext.painter.drawSoftKeys(g, "\u4e92\u52a8", "\u53d6\u6d88", false);
        // Frames the centre hint text drawn below; handlePointer maps a tap on that same centre
        // region of the bottom strip to key 53.
        GameContext.painter.drawFrame(g, (GameContext.screenWidth - 2 * GameContext.charWidth - 14) / 2, GameContext.screenHeight - GameContext.fontHeight - 10, 2 * GameContext.charWidth + 14, GameContext.fontHeight + 5);
        g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
        g.setColor(0xFFFFFF);
        g.drawString("5\u952e\u53d1\u8a00", GameContext.screenWidth / 2, GameContext.screenHeight - 8, 33);
    }
    
    /**
     * Returns null when the tap was consumed and returns coord unchanged when it was not, so
     * callers can pass unused taps on.
     */
    public final int[] handlePointer(int[] coord) {
        if (coord != null) {
            // If another layer covers this panel, the tap is swallowed here and not passed on.
            if (GameContext.isCovered(this)) {
                return null;
            }
            // These two 20x20 hit boxes move by frameCount % 4 pixels; they forward key codes 50
            // and 56 to handleKey, which acts on them only through whatever mapKeyAction returns.
            if (GameContext.inRect(coord, GameContext.screenWidth - 20, 20 - GameContext.frameCount % 4, 20, 20)) {
                this.handleKey(50);
                return null;
            }
            if (GameContext.inRect(coord, GameContext.screenWidth - 20, GameContext.screenHeight - 20 + GameContext.frameCount % 4, 20, 20)) {
                this.handleKey(56);
                return null;
            }
            
            // A tap inside the list walks the message heights from scrollOffset until their
            // running total passes the tap's y; idx - 1 is then the tapped row.
            if (coord[1] > this.listTop && coord[1] < this.listBottom) {
                int height = 0;
                int idx;
                // For example, with listTop 30, rows 20 high and a tap at y 55: the totals go 20
                // and then 40, the loop stops at idx 2, and row 1 is chosen.
                for (idx = 0; coord[1] > height + this.listTop; ++idx) {
                    // Running past the last message adds one more to idx, so idx - 1 points below
                    // the list and the tap is handled as the fallback below.
                    if (this.scrollOffset[this.selectedChannel] + idx >= this.channelMessages[this.selectedChannel].size()) {
                        ++idx;
                        break;
                    }
                    height += ((ChatMessage) this.channelMessages[this.selectedChannel].elementAt(this.scrollOffset[this.selectedChannel] + idx)).height;
                }
                if (idx - 1 < this.measureMessages(this.listBottom - this.listTop, true)) {
                    // Tapping the row that is already selected acts like the select key and opens
                    // the menu; tapping any other row only moves the cursor.
                    if (this.cursorIndex[this.selectedChannel] == idx - 1) {
                        this.handleKey(-6);
                    } else {
                        this.cursorIndex[this.selectedChannel] = idx - 1;
                    }
                } else {
                    // A tap below the last row that fully fits jumps to the newest messages.
                    this.scrollToBottom();
                }
                return null;
            }
            
            // Tabs begin at x = 15 and each is tabWidth wide; the tapped column becomes cursorRow,
            // and selectedChannel follows as firstRow + cursorRow.
            if (coord[1] < this.listTop && coord[0] > 15 && coord[0] < 15 + this.visibleRows * ChannelPanel.tabWidth) {
                this.cursorRow = (coord[0] - 15) / ChannelPanel.tabWidth;
                this.selectedChannel = this.firstRow + this.cursorRow;
                this.scrollToBottom();
                return null;
            }
            
            // The bottom 30-pixel strip is split into three zones: the left soft key (-6), the
            // right soft key (-7) and the centre hint (53).
            if (coord[1] > GameContext.screenHeight - 30 && coord[1] < GameContext.screenHeight && coord[0] < GameContext.charWidth * 2 + 5) {
                this.handleKey(-6);
                return null;
            }
            if (coord[1] > GameContext.screenHeight - 30 && coord[1] < GameContext.screenHeight && coord[0] > GameContext.screenWidth - GameContext.charWidth * 2 - 5) {
                this.handleKey(-7);
                return null;
            }
            if (coord[1] > GameContext.screenHeight - 30 && coord[1] < GameContext.screenHeight && coord[0] > GameContext.screenWidth / 2 - GameContext.charWidth && coord[0] < GameContext.screenWidth / 2 + GameContext.charWidth) {
                this.handleKey(53);
                return null;
            }
        }
        return coord;
    }
    
    public final byte getPriority(Vector v) {
        return 0;
    }
    
    /**
     * Expects entries of the form "name,id" separated by '|'; for example "A,c1|B,c2" gives names
     * {A, B} and ids {c1, c2}.
     */
    public final void loadChannels(String channelData) {
        Vector entries = new Vector();
        int start = 0;
        for (int i = 0; i < channelData.length(); ++i) {
            if (channelData.charAt(i) == '|') {
                entries.addElement(channelData.substring(start, i));
                start = i + 1;
            }
        }
        // The text after the last '|' is always added, so input with no '|' gives one channel.
        entries.addElement(channelData.substring(start));
        channelNames = new String[entries.size()];
        channelIds = new String[entries.size()];
        entries.copyInto(channelNames);
        for (int i = 0; i < channelNames.length; ++i) {
            // 44 is ','; the id is everything after the first comma and the name is everything
            // before it.
            channelIds[i] = channelNames[i].substring(channelNames[i].indexOf(44) + 1);
            channelNames[i] = channelNames[i].substring(0, channelNames[i].indexOf(44));
        }
        // The per-channel arrays are created only while channelOpen is null; later calls keep the
        // sizes already made, until staticSuperCleaningRoutine sets channelOpen back to null.
        if (channelOpen == null) {
            channelOpen = new boolean[channelNames.length];
            scrollOffset = new int[channelNames.length];
            cursorIndex = new int[channelNames.length];
            channelMessages = new Vector[channelNames.length];
            for (int i = 0; i < channelMessages.length; ++i) {
                channelMessages[i] = new Vector();
            }
        }
        // For example, with screenWidth 176 and charWidth 12, tabWidth is 22 and (176 - 30) / 22
        // gives 6 visible tabs; this is capped at the channel count.
        this.visibleRows = (GameContext.screenWidth - 30) / (GameContext.charWidth / 2 + 16);
        this.visibleRows = this.visibleRows > channelNames.length ? channelNames.length : this.visibleRows;
        // Must run after the allocation above, because it writes into channelOpen.
        restoreChannelStates();
    }
    
    /**
     * Stores one character per channel, '1' for open and '0' for closed, under "channelopen", then
     * saves the settings at once.
     */
    private static void saveChannelStates() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < channelOpen.length; ++i) {
            sb.append(channelOpen[i] ? "1" : "0");
        }
        GameContext.settings.setValue("channelopen", sb.toString());
        GameContext.saveSettings();
    }
    
    private static void restoreChannelStates() {
        String saved;
        // With no saved value, every channel starts open; a saved string shorter than the channel
        // count leaves the remaining entries as they were.
        if ((saved = (String) GameContext.settings.getValue("channelopen", 0)) != null) {
            for (int i = 0; i < saved.length() && i < channelOpen.length; ++i) {
                if (saved.charAt(i) == '1') {
                    channelOpen[i] = true;
                } else {
                    channelOpen[i] = false;
                }
            }
        } else {
            for (int i = 0; i < channelOpen.length; ++i) {
                channelOpen[i] = true;
            }
        }
    }
    
    /**
     * Builds a menu markup string: a title, then '|'-separated "[command]label" options chosen by
     * channel type, the sender and any goods.
     */
    private String buildMenuText() {
        String menu = "<menu(tou:5)>\u8bf7\u9009\u62e9\u64cd\u4f5c";
        
        // Only channels whose name lacks this marker get the channel-speak option and the last
        // option added below.
        if (channelNames[this.selectedChannel].indexOf("\u7cfb\u7edf") < 0) {
            menu = new StringBuffer().append(menu).append("|[\u001cc7]\u9891\u9053\u53d1\u8a00").toString();
        }
        // The sender name can be the literal "null", because receiveMessage appends null values to
        // extraData as that text; "a" is also left out.
        if (!"a".equals(this.chatPartner) && this.chatPartner != null && !this.chatPartner.equals("null")) {
            menu = new StringBuffer().append(menu).append("|[\u001b<input(@)(x:chatfb 1 ").append(this.chatPartner).append(" )>\u8bf7\u8f93\u5165\u5bf9\u8bdd\u5185\u5bb9\uff1a").append("]\u8ddf\u4ed6\u79c1\u804a|[chatfb 2 ").append(this.chatPartner).append("]\u67e5\u770b\u8d44\u6599|[chatfb 3 ").append(this.chatPartner).append("]\u52a0\u4e3a\u597d\u53cb|[chatfb 4 ").append(this.chatPartner).append("]\u5c4f\u853d\u6b64\u4eba").toString();
        }
        // Adds a check option for the attached goods, with goodsInfo as its label.
        if (this.goodsId != null && !this.goodsId.equals("null")) {
            menu = new StringBuffer().append(menu).append("|[chatgoods check ").append(this.goodsId).append("]\u67e5\u770b").append(this.goodsInfo).toString();
        }
        if (channelNames[this.selectedChannel].indexOf("\u4e92\u52a8") >= 0) {
            menu = new StringBuffer().append(menu).append("|[\u001bchannelsSet]\u8bbe\u5b9a\u9891\u9053").toString();
        }
        if (channelNames[this.selectedChannel].indexOf("\u7cfb\u7edf") < 0) {
            menu = new StringBuffer().append(menu).append("|[\u001cf1]\u5723\u65e8\u804a\u5929").toString();
        }
        
        // The title alone is 13 ASCII characters plus 5 others, 18 in all, so a length under 20
        // means no option was added and no menu is queued.
        if (menu.length() < 20) return null;
        return menu;
    }
    
    /**
     * Queues a menu with one toggle entry for each channel, skipping channels named with either
     * marker; each entry shows the channel's current state in coloured text.
     */
    public static void showChannelSettings() {
        StringBuffer sb = new StringBuffer("<menu(tou:5)>\u8bbe\u7f6e\u5404\u4e2a\u9891\u9053\u5f00\u5173");
        for (int i = 0; i < channelOpen.length; ++i) {
            if (channelNames[i].indexOf("\u4e92\u52a8") < 0 && channelNames[i].indexOf("\u7cfb\u7edf") < 0) {
                // The command ends in the channel index, which toggleChannel reads back.
                sb.append(new StringBuffer().append("|[\u001bchannelSet").append(i).append("]\u4fee\u6539").toString());
                sb.append(channelNames[i]);
                sb.append("<");
                if (channelOpen[i]) {
                    sb.append("\u001b3\u63a5\u6536\u4e2d\u001ba");
                } else {
                    sb.append("\u001b1\u4e0d\u63a5\u6536\u001ba");
                }
                sb.append(">");
            }
        }
        GameContext.pendingMenus.addElement(sb.toString());
    }
    
    /**
     * Flips one channel's receive flag, sends the full flag string with "channelswitch", saves it,
     * and queues a notice with the new state.
     */
    public static void toggleChannel(String channelIdx) {
        // A trailing '?' leaves the flags unchanged.
        if (channelIdx.endsWith("?")) return;
        
        // Only the final character is read as a digit, so "channelSet3" gives index 3 and only
        // indices 0 to 9 can be reached.
        int idx = channelIdx.charAt(channelIdx.length() - 1) - 48;
        channelOpen[idx] = !channelOpen[idx];
        
        StringBuffer sb = new StringBuffer("channelswitch ");
        for (int i = 0; i < channelOpen.length; ++i) {
            if (channelOpen[i]) {
                sb.append('1');
            } else {
                sb.append('0');
            }
        }
        GameContext.sendCommand(sb.toString());
        saveChannelStates();
        
        // The buffer is emptied and reused for the notice text.
        sb.setLength(0);
        sb.append("<pmg>\u4f60\u5f00\u59cb");
        if (channelOpen[idx]) {
            sb.append("\u001b3\u63a5\u6536\u001ba");
        } else {
            sb.append("\u001b1\u8fc7\u6ee4\u001ba");
        }
        sb.append(channelNames[idx]);
        sb.append("\u7684\u4fe1\u606f\u4e86");
        GameContext.pendingMenus.addElement(sb.toString());
    }
    
    // parses incoming channel chat messages and routes them to their channels
    public final void receiveMessage(String packet) {
        // The message body is everything after the header end found by Localizer.findHeaderEnd,
        // skipping one more character.
        int typePrefixLen = Localizer.findHeaderEnd(packet);
        String msgText = packet.substring(typePrefixLen + 1);
        int chnIdx;
        String channelId;
        
        // Goes on only for a known channel id or for "f1"; "f1" gives an index of -1, which passes
        // the open check below without being filtered.
        if ((chnIdx = ChannelPanel.findChannelIndex(channelId = extractChannelId(packet))) != -1 || "f1".equals(channelId)) {
            if (chnIdx < 0 || chnIdx >= ChannelPanel.channelNames.length || ChannelPanel.channelOpen[chnIdx]) {
                String senderGoodsId = null;
                String senderChatName = null;
                String senderGoodsInfo = null;
                // The goods and name fields are optional tags in the packet; missing tags leave
                // their values null.
                if (ChannelPanel.channelIds != null) {
                    packet.indexOf("(id:");
                    // The id tag's value is split at its first '|': the text before it becomes
                    // goodsInfo and the text after it becomes goodsId.
                    if (packet.indexOf("(goodsid:") != -1) {
                        String idSection = packet.substring(packet.indexOf("id:") + 3, packet.indexOf(")", packet.indexOf("id:")));
                        int sep = idSection.indexOf("|");
                        senderGoodsInfo = idSection.substring(0, sep);
                        senderGoodsId = idSection.substring(sep + 1);
                    }
                    if (packet.indexOf("(name:") != -1) {
                        senderChatName = packet.substring(packet.indexOf("name:") + 5, packet.indexOf(")", packet.indexOf("name:")));
                    }
                }
                
                // Both constants are '9', so the first wrapped line starts from the same style for
                // both arguments.
                int bodyConsumed = 0;
                final char PMG_STYLE_COMPLETE = '9';
                final char BODY_STYLE_INITIAL = '9';
                char styleByte = PMG_STYLE_COMPLETE;
                // Leaves room for the 5-pixel left inset and the scroll bar at the right.
                int wrapWidth = GameContext.screenWidth - 16;
                
                ChatMessage chatMsg;
                (chatMsg = new ChatMessage(57, this.listBottom)).extraData = new StringBuffer().append(senderGoodsId).append("\u001b").append(senderChatName).append("\u001b").append(senderGoodsInfo).toString();
                // Each wrapText call returns the new consumed offset; the style left active at the
                // end of one line carries into the next, so markup continues across line breaks.
                while (bodyConsumed < msgText.length()) {
                    TextMarkup markup;
                    bodyConsumed = (markup = new TextMarkup()).wrapText(msgText, bodyConsumed, wrapWidth, styleByte, BODY_STYLE_INITIAL);
                    styleByte = TextMarkup.activeTag;
                    chatMsg.addLine(markup);
                }
                
                // An "f1" message goes to every channel whose name lacks the marker, and the same
                // ChatMessage object is shared among them.
                if ("f1".equals(channelId)) {
                    for (int i = 0; i < ChannelPanel.channelNames.length; ++i) {
                        if (ChannelPanel.channelNames[i].indexOf("\u7cfb\u7edf") < 0) {
                            this.addMessage(chatMsg, i);
                        }
                    }
                } else if (chnIdx >= 0 && chnIdx < ChannelPanel.channelNames.length) {
                    if (this.channelMessages != null) {
                        this.addMessage(chatMsg, chnIdx);
                    }
                    // A message for a normal channel is also copied into channel 0, unless channel
                    // 0 is its own channel or its channel's name has the marker.
                    if (chnIdx != 0 && ChannelPanel.channelNames[chnIdx].indexOf("\u7cfb\u7edf") < 0) {
                        this.addMessage(chatMsg, 0);
                    }
                }
            }
        }
    }
    
    /**
     * Appends the message, trims the oldest entry when over capacity, and keeps the view steady or
     * following new messages.
     */
    private void addMessage(ChatMessage msg, int chnIdx) {
        this.channelMessages[chnIdx].addElement(msg);
        int capacity;
        if (chnIdx >= ChannelPanel.channelCapacities.length) {
            capacity = 20;
        } else {
            capacity = ChannelPanel.channelCapacities[chnIdx];
        }
        if (this.channelMessages[chnIdx].size() > capacity) {
            this.channelMessages[chnIdx].removeElementAt(0);
            // When the visible channel loses its oldest message, stepping scrollOffset back one
            // keeps the same messages on screen; at the top, the cursor steps back instead.
            if (this.selectedChannel == chnIdx) {
                if (this.scrollOffset[this.selectedChannel] > 0) {
                    --this.scrollOffset[this.selectedChannel];
                } else if (this.cursorIndex[this.selectedChannel] > 0) {
                    --this.cursorIndex[this.selectedChannel];
                }
            }
        }
        // Follows new messages only if the cursor was on the previous last message; for example,
        // when size grows to 11 and the cursor is at 9, the list scrolls to the bottom.
        if (this.selectedChannel == chnIdx && this.scrollOffset[this.selectedChannel] + this.cursorIndex[this.selectedChannel] == this.channelMessages[this.selectedChannel].size() - 2) {
            this.scrollToBottom();
        }
    }
    
    /**
     * Returns the text between "(chnl:" and the next ')'; for example, "x(chnl:c2)hi" gives "c2".
     */
    private static String extractChannelId(String packet) {
        int chIdx = packet.indexOf("(chnl:");
        int endIdx = packet.indexOf(")", chIdx + 1);
        // The marker must come after position 0, and a closing parenthesis must follow it;
        // otherwise null is returned.
        if (chIdx > 0 && endIdx > chIdx) {
            return packet.substring(chIdx + 6, endIdx);
        }
        return null;
    }
    
    /**
     * Returns the first index whose id equals channelId, or -1 when there is no match or either
     * input is null.
     */
    private static int findChannelIndex(String channelId) {
        int result = -1;
        if (ChannelPanel.channelIds != null && channelId != null) {
            for (int i = 0; i < ChannelPanel.channelIds.length; ++i) {
                if (ChannelPanel.channelIds[i] != null && channelId.equals(ChannelPanel.channelIds[i])) {
                    return i;
                }
            }
        }
        return result;
    }
    
    private void paintTabs(Graphics g) {
        // Draws the frame around the list area before the tabs are drawn on top.
        GameContext.painter.drawFrame(g, 0, this.listTop - 5, GameContext.screenWidth, GameContext.screenHeight - this.listTop - GameContext.fontHeight - 12);
        g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
        int tabX = 15;
        int halfColorLen = ChannelPanel.tabColors.length / 2;
        for (int row = this.firstRow; row < this.firstRow + this.visibleRows; ++row) {
            // Each tab is five nested rectangles, each 1 pixel narrower on each side and 2 pixels
            // shorter than the last, giving a layered edge.
            for (int j = 0; j < halfColorLen; ++j) {
                if (this.selectedChannel == row) {
                    g.setColor(ChannelPanel.tabColors[j]);
                } else {
                    g.setColor(ChannelPanel.tabColors[j + halfColorLen]);
                }
                g.fillRect(tabX + j, 0, ChannelPanel.tabWidth - 2 * j, GameContext.fontHeight + 4 - 2 * j);
            }
            // The label is the first character of the channel name, drawn 1 pixel lower and in
            // white on the selected tab.
            if (this.selectedChannel == row) {
                g.setColor(0xFFFFFF);
                g.drawString(ChannelPanel.channelNames[row].substring(0, 1), tabX + 8, 2, 0);
            } else {
                g.setColor(0xC3C3C3);
                g.drawString(ChannelPanel.channelNames[row].substring(0, 1), tabX + 8, 1, 0);
            }
            tabX += ChannelPanel.tabWidth;
        }
        // animOffset cycles from 0 to 3, moving both arrows outward from the cursor tab, frame by
        // frame.
        int animOffset = GameContext.frameCount & 3;
        g.drawImage(GameContext.arrowImage, 15 + this.cursorRow * ChannelPanel.tabWidth - animOffset - 5, this.listTop - 10, 36);
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // The second arrow uses the same image, mirrored by DirectGraphics.FLIP_HORIZONTAL (8192)
        // and placed to the right of the cursor tab.
        dg.drawImage(GameContext.arrowImage, 15 + (this.cursorRow + 1) * ChannelPanel.tabWidth + animOffset + 5, this.listTop - 10, 40, 8192);
    }
    
    /**
     * Counts how many whole messages fit within availableHeight, either from scrollOffset downward
     * or from the newest message backward.
     */
    private int measureMessages(int availableHeight, boolean fromTop) {
        int total = 0;
        int count;
        if (fromTop) {
            for (int i = this.scrollOffset[this.selectedChannel]; i < this.channelMessages[this.selectedChannel].size(); ++i) {
                total += ((ChatMessage) this.channelMessages[this.selectedChannel].elementAt(i)).height;
                count = i - this.scrollOffset[this.selectedChannel];
                // Returns the number of messages before the one that overflows; with rows 20 high
                // and a height of 50, the third row brings the total to 60 and 2 is returned.
                if (total > availableHeight) {
                    return count;
                }
            }
            // If everything from scrollOffset fits, the count is all the remaining messages.
            count = this.channelMessages[this.selectedChannel].size() - this.scrollOffset[this.selectedChannel];
        } else {
            for (int i = this.channelMessages[this.selectedChannel].size() - 1; i >= 0; --i) {
                total += ((ChatMessage) this.channelMessages[this.selectedChannel].elementAt(i)).height;
                // Going backward, the overflowing message at i means the size - 1 - i newer ones
                // fit.
                if (total > availableHeight) {
                    return this.channelMessages[this.selectedChannel].size() - 1 - i;
                }
            }
            count = this.channelMessages[this.selectedChannel].size();
        }
        return count;
    }
    
    /**
     * Places the newest messages in the view with the cursor on the last one; for example, with 10
     * messages and 3 fitting, the cursor goes to 2 and scrollOffset to 7.
     */
    public final void scrollToBottom() {
        int visibleCount;
        // A result of zero, from an empty channel or a last message taller than the list, resets
        // the view to the top.
        if ((visibleCount = this.measureMessages(this.listBottom - this.listTop, false)) == 0) {
            this.cursorIndex[this.selectedChannel] = 0;
            this.scrollOffset[this.selectedChannel] = 0;
        } else {
            this.cursorIndex[this.selectedChannel] = visibleCount - 1;
            this.scrollOffset[this.selectedChannel] = this.channelMessages[this.selectedChannel].size() - 1 - this.cursorIndex[this.selectedChannel];
        }
    }
    
    /**
     * Re-runs the same assignments as the static initializer, so the static tables can be set up
     * again.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("O00O00O");
        channelCapacities = new int[]{80, 40, 30, 20, 40, 50};
        tabColors = new int[]{12900056, 2831686, 4150642, 2172462, 0, 15199211, 7370108, 9082015, 6382439, 6975604};
        tabWidth = GameContext.charWidth / 2 + 16;
    }
    
    /**
     * Clears the channel tables; because channelOpen becomes null, the next loadChannels creates
     * the per-channel arrays afresh.
     */
    public static void staticSuperCleaningRoutine() {
        channelNames = null;
        channelIds = null;
        channelOpen = null;
    }
}
