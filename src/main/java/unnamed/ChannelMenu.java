/*
 * Runs a tabbed chat panel that is drawn as a screen layer. handleTag takes incoming text lines: a
 * '<channel>' line builds the single panel, and '<msg' lines go through receiveMessage into one
 * message vector per channel. Each channel keeps its own scroll offset and cursor row in parallel
 * arrays indexed by channel. handleKey, handlePointer, addMessage and scrollToBottom all keep
 * offset plus cursor pointing into the selected channel's vector. setChannels allocates those
 * arrays, so it has to run before the other instance methods. Which channels receive messages is a
 * static flag array, stored in settings as a '0'/'1' string and sent to the server on each toggle.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class ChannelMenu implements Renderable {
    /**
     * Y coordinate where the message list starts, below the tab strip; the list's usable height is
     * bottomLimit - topMargin throughout.
     */
    public int topMargin = Game.fontHeight + 10;
    /**
     * Lower edge of the message area, leaving room at the bottom for the soft keys and the speak
     * hint.
     */
    public int bottomLimit = Game.screenHeight - 40 - Game.fontHeight;
    /**
     * Number of tabs drawn at once, worked out in setChannels from the screen width and capped at
     * the channel count.
     */
    public int visibleTabs;
    /**
     * Channel index of the leftmost tab drawn; tabScrollStart + tabCursor is the tab under the
     * arrows.
     */
    public int tabScrollStart;
    public int tabCursor;
    /**
     * Index into channelNames, channelIds and every per-channel array.
     */
    public int selectedChannel;
    /**
     * Per channel, the index of the first message drawn; scrollOffsets + cursorIndexes gives the
     * highlighted message's index in channelMessages.
     */
    public int[] scrollOffsets;
    public int[] cursorIndexes;
    /**
     * One Vector of ChatMessage per channel, oldest first, each trimmed by addMessage to its entry
     * in channelLimits.
     */
    public Vector[] channelMessages;
    /**
     * Filled from the tag of the message picked with select, then read by buildMenuText; all three
     * are null when the cursor is past the last message.
     */
    public String goodsId;
    public String goodsInfo;
    public String chatTargetId;
    /**
     * Maximum stored messages for each channel index; channels past the end of this array keep 20.
     */
    public static int[] channelLimits;
    /**
     * Parallel to channelIds, both filled by setChannels from the "name,id" pairs.
     */
    public static String[] channelNames;
    public static String[] channelIds;
    /**
     * Stays null until the first setChannels call, and that null test also decides when the
     * per-channel arrays get allocated.
     */
    public static boolean[] channelEnabled;
    /**
     * The first half colours the selected tab and the second half the others, one colour per
     * nested rectangle; 10 entries give 5 layers.
     */
    public static int[] tabColors;
    public static int tabWidth;
    /** The one chat panel: it keeps its messages while it is closed. */
    public static ChannelMenu panel;

    static {
        MultiME.classLoaded("ct");
        channelLimits = new int[]{80, 40, 30, 20, 40, 50};
        tabColors = new int[]{12900056, 2831686, 4150642, 2172462, 0, 15199211, 7370108, 9082015, 6382439, 6975604};
        // Half a character plus 16 pixels; setChannels divides the tab strip width by the same
        // formula.
        tabWidth = (Game.charWidth / 2) + 16;
    }

    /**
     * Handles one key for the panel and returns -1000 whatever the key. A closing key removes the
     * layer but still falls through to the checks below, so one key can both close the panel and
     * act on it.
     */
    public final int handleKey(int keyCode) {
        int actionCode = Game.mapKey(keyCode);
        // Soft key -7 or '#' closes the panel and returns focus index 0, undoing the -1 that open
        // sets.
        if (keyCode == -7 || keyCode == 35) {
            Game.screenManager.layers.removeElement(this);
            Game.screenManager.focusIndex = 0;
        }
        // Key '5' asks the server to let the player speak in the selected channel: a
        // control-character prefix followed by the channel id.
        if (keyCode == 53) {
            Game.sendCommand("\u001c" + channelIds[this.selectedChannel]);
        } else if (actionCode == 1) {
            // Moving up first moves the cursor inside the window, and only scrolls the window once
            // the cursor is already on the top row.
            if (this.cursorIndexes[this.selectedChannel] > 0) {
                this.cursorIndexes[this.selectedChannel] = this.cursorIndexes[this.selectedChannel] - 1;
            } else if (this.scrollOffsets[this.selectedChannel] > 0) {
                this.scrollOffsets[this.selectedChannel] = this.scrollOffsets[this.selectedChannel] - 1;
            }
            // Message heights differ, so after a scroll fewer rows may fit; the cursor is clamped
            // to the last fitting row (for example 4 rows fit and the cursor is 5, so it becomes
            // 3).
            if (this.cursorIndexes[this.selectedChannel] >= countFittingItems(this.bottomLimit - this.topMargin, true)) {
                this.cursorIndexes[this.selectedChannel] = Math.max(0, countFittingItems(this.bottomLimit - this.topMargin, true) - 1);
            }
        } else if (actionCode == 6) {
            // Moving down moves the cursor until the last fitting row, then scrolls one message at
            // a time while unseen messages remain below.
            int visibleCount = countFittingItems(this.bottomLimit - this.topMargin, true);
            if (this.cursorIndexes[this.selectedChannel] < visibleCount - 1) {
                this.cursorIndexes[this.selectedChannel] = this.cursorIndexes[this.selectedChannel] + 1;
            } else if (this.scrollOffsets[this.selectedChannel] + visibleCount < this.channelMessages[this.selectedChannel].size()) {
                this.scrollOffsets[this.selectedChannel] = this.scrollOffsets[this.selectedChannel] + 1;
            }
            if (this.cursorIndexes[this.selectedChannel] >= countFittingItems(this.bottomLimit - this.topMargin, true)) {
                this.cursorIndexes[this.selectedChannel] = Math.max(0, countFittingItems(this.bottomLimit - this.topMargin, true) - 1);
            }
        } else if (keyCode == -6 || actionCode == 8) {
            int messageIndex = this.scrollOffsets[this.selectedChannel] + this.cursorIndexes[this.selectedChannel];
            if (messageIndex < this.channelMessages[this.selectedChannel].size()) {
                ChatMessage message = (ChatMessage) this.channelMessages[this.selectedChannel].elementAt(messageIndex);
                UiUtil2.setSource(message.tag, 0, "\u001b");
                this.goodsId = UiUtil2.nextToken();
                this.chatTargetId = UiUtil2.nextToken();
                this.goodsInfo = UiUtil2.nextToken();
            } else {
                this.goodsId = null;
                this.chatTargetId = null;
                this.goodsInfo = null;
            }
            // The menu markup is queued on Game.messages; buildMenuText gives null when no option
            // applies, and then nothing is queued.
            String commandString = buildMenuText();
            if (commandString != null) {
                Game.messages.addElement(commandString);
            }
        } else if (actionCode == 2) {
            // Left moves the tab cursor, then scrolls the strip, and at the first tab wraps to the
            // last page; with 6 channels and 4 visible, cursor 0 and start 0 become cursor 3,
            // start 2 and channel 5.
            if (this.tabCursor > 0) {
                this.tabCursor--;
            } else if (this.tabScrollStart > 0) {
                this.tabScrollStart--;
            } else {
                this.tabCursor = this.visibleTabs - 1;
                this.tabScrollStart = channelNames.length - this.visibleTabs;
            }
            if (this.selectedChannel > 0) {
                this.selectedChannel--;
            } else {
                this.selectedChannel = channelNames.length - 1;
            }
            // Each tab switch shows the newest messages of the newly chosen channel.
            scrollToBottom();
        } else if (actionCode == 5) {
            if (this.tabCursor < this.visibleTabs - 1) {
                this.tabCursor++;
            } else if (this.tabScrollStart + this.tabCursor < channelNames.length - 1) {
                this.tabScrollStart++;
            }
            if (this.selectedChannel < channelNames.length - 1) {
                this.selectedChannel++;
            } else {
                this.selectedChannel = 0;
                this.tabScrollStart = 0;
                this.tabCursor = 0;
            }
            scrollToBottom();
        } else if (keyCode == 48) {
            scrollToBottom();
        }
        // scrollToBottom can leave the offset negative, so it is clamped here for every key.
        if (this.scrollOffsets[this.selectedChannel] < 0) {
            this.scrollOffsets[this.selectedChannel] = 0;
        }
        return -1000;
    }

    /**
     * Draws the tabs, then the selected channel's messages from its scroll offset down. A message
     * is still drawn when it starts inside the area but reaches past its bottom, because the loop
     * stops only once y has passed the area height.
     */
    public final void paint(Graphics g) {
        int scrollOffset = this.scrollOffsets[this.selectedChannel];
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        Game.drawBackground(g, "tou5", 0, 0, Game.screenWidth, Game.screenHeight);
        int yOffset = 0;
        paintTabs(g);
        int itemIndex = 0;
        int messageIndex = scrollOffset;
        while (messageIndex < this.channelMessages[this.selectedChannel].size()) {
            ChatMessage message = (ChatMessage) this.channelMessages[this.selectedChannel].elementAt(messageIndex);
            if (yOffset > this.bottomLimit - this.topMargin) {
                break;
            }
            if (itemIndex == this.cursorIndexes[this.selectedChannel]) {
                // The clip set for the highlight is still active when this message paints, so the
                // cursor row is limited to its own height.
                g.setClip(0, this.topMargin + yOffset, Game.screenWidth - 13, message.height);
                g.setColor(2196636);
                g.fillRect(5, this.topMargin + yOffset, Game.screenWidth - 13, message.height);
            }
            message.paint(g, 5, this.topMargin + yOffset);
            yOffset += message.height;
            itemIndex++;
            messageIndex++;
        }
        // itemIndex counts the rows drawn, so the scroll bar appears only when fewer rows were
        // drawn than the channel holds.
        if (itemIndex < this.channelMessages[this.selectedChannel].size()) {
            Game.drawScrollBar(g, Game.screenWidth - 11, this.topMargin + 4, (this.bottomLimit - this.topMargin) - 10, this.channelMessages[this.selectedChannel].size(), this.scrollOffsets[this.selectedChannel] + this.cursorIndexes[this.selectedChannel]);
        }
        Game.canvas.drawSoftKeys(g, "互动", "取消", false);
        // Frame behind the centred speak hint, two characters wide plus 14 pixels of padding.
        Game.canvas.drawFrame(g, ((Game.screenWidth - (Game.charWidth * 2)) - 14) / 2, (Game.screenHeight - Game.fontHeight) - 10, (Game.charWidth * 2) + 14, Game.fontHeight + 5);
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        g.setColor(16777215);
        // Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM, centring the hint on the screen's
        // middle.
        g.drawString("5键发言", Game.screenWidth / 2, Game.screenHeight - 8, 33);
    }

    /**
     * Returns null when the tap is consumed and returns the point to pass it on otherwise.
     */
    public final int[] handlePointer(int[] point) {
        if (point != null) {
            if (Game.isObscured(this)) {
                return null;
            }
            // The scroll arrow hit boxes bob by tick % 4 like the drawn arrows; taps there are
            // replayed as keys 50 and 56 through handleKey.
            if (Game.hitTest(point, Game.screenWidth - 20, 20 - (Game.tick % 4), 20, 20)) {
                handleKey(50);
                return null;
            } else if (Game.hitTest(point, Game.screenWidth - 20, (Game.screenHeight - 20) + (Game.tick % 4), 20, 20)) {
                handleKey(56);
                return null;
            } else if (point[1] > this.topMargin && point[1] < this.bottomLimit) {
                int yOffset = 0;
                int messageIndex = 0;
                int messageCount = 0;
                // Adds message heights from the scroll offset until their bottom passes the tap;
                // messageCount - 1 is the tapped row. With topMargin 30, heights 20 and 30 and a
                // tap at y 60, the loop ends at count 2, which gives row 1.
                while (point[1] > yOffset + this.topMargin) {
                    messageIndex = this.scrollOffsets[this.selectedChannel] + messageCount;
                    if (messageIndex >= this.channelMessages[this.selectedChannel].size()) {
                        messageCount++;
                        break;
                    }
                    ChatMessage message = (ChatMessage) this.channelMessages[this.selectedChannel].elementAt(messageIndex);
                    yOffset += message.height;
                    messageCount++;
                }
                // A tap on the row already highlighted acts as select; a tap on another fitting
                // row only moves the cursor; a tap below the fitting rows jumps to the newest
                // messages.
                if (messageCount - 1 < countFittingItems(this.bottomLimit - this.topMargin, true)) {
                    if (this.cursorIndexes[this.selectedChannel] == messageCount - 1) {
                        handleKey(-6);
                    } else {
                        this.cursorIndexes[this.selectedChannel] = messageCount - 1;
                    }
                } else {
                    scrollToBottom();
                }
                return null;
            } else if (point[1] < this.topMargin && point[0] > 15 && point[0] < 15 + (this.visibleTabs * tabWidth)) {
                this.tabCursor = (point[0] - 15) / tabWidth;
                this.selectedChannel = this.tabScrollStart + this.tabCursor;
                scrollToBottom();
                return null;
            } else if (point[1] > Game.screenHeight - 30 && point[1] < Game.screenHeight && point[0] < (Game.charWidth * 2) + 5) {
                handleKey(-6);
                return null;
            } else if (point[1] > Game.screenHeight - 30 && point[1] < Game.screenHeight && point[0] > (Game.screenWidth - (Game.charWidth * 2)) - 5) {
                handleKey(-7);
                return null;
            } else if (point[1] <= Game.screenHeight - 30 || point[1] >= Game.screenHeight || point[0] <= (Game.screenWidth / 2) - Game.charWidth || point[0] >= (Game.screenWidth / 2) + Game.charWidth) {
                return point;
            } else {
                handleKey(53);
                return null;
            }
        }
        return point;
    }

    /**
     * Takes no commands from the buffer and always returns 0.
     */
    public final byte runCommands(Vector buffer) {
        return (byte) 0;
    }

    /**
     * Parses "name,id|name,id|..." by splitting on '|' by hand; the part after the last '|' is
     * always added, even when it is empty.
     */
    public final void setChannels(String channelData) {
        Vector channelList = new Vector();
        int separatorIndex = 0;
        for (int i = 0; i < channelData.length(); i++) {
            if (channelData.charAt(i) == '|') {
                channelList.addElement(channelData.substring(separatorIndex, i));
                separatorIndex = i + 1;
            }
        }
        channelList.addElement(channelData.substring(separatorIndex));
        channelNames = new String[channelList.size()];
        channelIds = new String[channelList.size()];
        channelList.copyInto(channelNames);
        for (int i2 = 0; i2 < channelNames.length; i2++) {
            // 44 is ','; the id is everything after the first comma and the name everything before
            // it. A part with no comma makes substring(0, -1) throw.
            channelIds[i2] = channelNames[i2].substring(channelNames[i2].indexOf(44) + 1);
            channelNames[i2] = channelNames[i2].substring(0, channelNames[i2].indexOf(44));
        }
        // The per-channel arrays are made only on the first call; later calls keep the existing
        // arrays and their messages.
        if (channelEnabled == null) {
            channelEnabled = new boolean[channelNames.length];
            this.scrollOffsets = new int[channelNames.length];
            this.cursorIndexes = new int[channelNames.length];
            this.channelMessages = new Vector[channelNames.length];
            for (int j = 0; j < this.channelMessages.length; j++) {
                this.channelMessages[j] = new Vector();
            }
        }
        // The strip keeps 15 pixels at each side; a 176-pixel screen with 12-pixel characters
        // gives (176 - 30) / 22 = 6 tabs.
        this.visibleTabs = (Game.screenWidth - 30) / ((Game.charWidth / 2) + 16);
        this.visibleTabs = this.visibleTabs > channelNames.length ? channelNames.length : this.visibleTabs;
        loadChannelState();
    }

    /**
     * Writes one '0' or '1' per channel under the same settings key loadChannelState reads, then
     * persists the settings.
     */
    private static void saveChannelState() {
        StringBuffer stateBuffer = new StringBuffer();
        for (int i = 0; i < channelEnabled.length; i++) {
            stateBuffer.append(channelEnabled[i] ? "1" : "0");
        }
        Game.settings.put("channelopen", stateBuffer.toString());
        Game.saveSettings();
    }

    /**
     * The stored value holds one '0' or '1' character per channel. If nothing is stored, every
     * channel is enabled. Characters past the channel count (saved from a longer list) are ignored.
     */
    private static void loadChannelState() {
        String storedState = (String) Game.settings.get("channelopen", 0);
        if (storedState != null) {
            // When the stored string is shorter than the channel list, the remaining channels keep
            // their current flags, which are false in a newly made array.
            for (int i = 0; i < storedState.length() && i < channelEnabled.length; i++) {
                if (storedState.charAt(i) == '1') {
                    channelEnabled[i] = true;
                } else {
                    channelEnabled[i] = false;
                }
            }
            return;
        }
        for (int i2 = 0; i2 < channelEnabled.length; i2++) {
            channelEnabled[i2] = true;
        }
    }

    /**
     * Builds menu markup where each option is "|[command]label"; options depend on the channel's
     * name and on the fields picked by select.
     */
    private String buildMenuText() {
        String menuPrefix = "<menu(tou:5)>请选择操作";
        // Channels whose name does not contain the system marker "系统" get the speak option.
        if (channelNames[this.selectedChannel].indexOf("系统") < 0) {
            menuPrefix = menuPrefix + "|[\u001cc7]频道发言";
        }
        // receiveMessage concatenates null fields into the tag as the text "null", so that text
        // counts as no target, the same as a real null or "a".
        if (!"a".equals(this.chatTargetId) && this.chatTargetId != null && !this.chatTargetId.equals("null")) {
            menuPrefix = menuPrefix + "|[\u001b<input(@)(x:chatfb 1 " + this.chatTargetId + " )>请输入对话内容：]跟他私聊|[chatfb 2 " + this.chatTargetId + "]查看资料|[chatfb 3 " + this.chatTargetId + "]加为好友|[chatfb 4 " + this.chatTargetId + "]屏蔽此人";
        }
        if (!(this.goodsId == null || this.goodsId.equals("null"))) {
            menuPrefix = menuPrefix + "|[chatgoods check " + this.goodsId + "]查看" + this.goodsInfo;
        }
        if (channelNames[this.selectedChannel].indexOf("互动") >= 0) {
            menuPrefix = menuPrefix + "|[\u001bchannelsSet]设定频道";
        }
        if (channelNames[this.selectedChannel].indexOf("系统") < 0) {
            menuPrefix = menuPrefix + "|[\u001cf1]圣旨聊天";
        }
        // The prefix alone is 13 markup characters plus 5 Chinese ones, 18 in all, and any added
        // option pushes it past 20; so null means no option was added.
        if (menuPrefix.length() < 20) {
            return null;
        }
        return menuPrefix;
    }

    /**
     * Queues a menu with one toggle item per channel except the interactive ("互动") and system
     * ones, each showing its receive state in coloured markup.
     */
    public static void showChannelSettings() {
        StringBuffer settingsBuffer = new StringBuffer("<menu(tou:5)>设置各个频道开关");
        for (int i = 0; i < channelEnabled.length; i++) {
            if (channelNames[i].indexOf("互动") < 0 && channelNames[i].indexOf("系统") < 0) {
                // toggleChannel reads the index back from the last character only, so this round
                // trip works for indexes 0 to 9.
                settingsBuffer.append("|[\u001bchannelSet" + i + "]修改");
                settingsBuffer.append(channelNames[i]);
                settingsBuffer.append("<");
                if (channelEnabled[i]) {
                    settingsBuffer.append("\u001b3" + "接收中" + "\u001ba");
                } else {
                    settingsBuffer.append("\u001b1" + "不接收" + "\u001ba");
                }
                settingsBuffer.append(">");
            }
        }
        Game.messages.addElement(settingsBuffer.toString());
    }

    public static void toggleChannel(String command) {
        // A command ending in '?' does nothing; otherwise the last character is taken as a decimal
        // digit.
        if (!command.endsWith("?")) {
            int channelIndex = command.charAt(command.length() - 1) - '0';
            channelEnabled[channelIndex] = !channelEnabled[channelIndex];
            // Sends the whole flag set to the server as a '0'/'1' string, saves it locally, then
            // reuses the buffer for the confirmation line.
            StringBuffer stateBuffer = new StringBuffer("channelswitch ");
            for (int i = 0; i < channelEnabled.length; i++) {
                if (channelEnabled[i]) {
                    stateBuffer.append('1');
                } else {
                    stateBuffer.append('0');
                }
            }
            Game.sendCommand(stateBuffer.toString());
            saveChannelState();
            stateBuffer.setLength(0);
            stateBuffer.append("<pmg>你开始");
            if (channelEnabled[channelIndex]) {
                stateBuffer.append("\u001b3" + "接收" + "\u001ba");
            } else {
                stateBuffer.append("\u001b1" + "过滤" + "\u001ba");
            }
            stateBuffer.append(channelNames[channelIndex]);
            stateBuffer.append("的信息了");
            Game.messages.addElement(stateBuffer.toString());
        }
    }

    /**
     * Files one "<msg...>" line under its channel. Lines for unknown channels are dropped, except
     * the "f1" id, and so are lines for disabled channels.
     */
    public final void receiveMessage(String rawMessage) {
        String originalContent = rawMessage.substring(StringUtil2.findContentStart(rawMessage) + 1);
        String channelId = parseChannelId(rawMessage);
        int chnlIndex = findChannelIndex(channelId);
        if (chnlIndex == -1 && !"f1".equals(channelId)) {
            return;
        }
        if (chnlIndex >= 0 && chnlIndex < channelNames.length && !channelEnabled[chnlIndex]) {
            return;
        }
        String itemId = null;
        String senderName = null;
        String itemName = null;
        if (channelIds != null) {
            rawMessage.indexOf("(id:");
            // Sender and goods fields are read only once channelIds has been set; a goods value
            // without '|' makes substring(0, -1) throw.
            if (rawMessage.indexOf("(goodsid:") != -1) {
                // the goods field holds "name|id"
                String msgId = rawMessage.substring(rawMessage.indexOf("id:") + 3, rawMessage.indexOf(")", rawMessage.indexOf("id:")));
                int start = msgId.indexOf("|");
                itemName = msgId.substring(0, start);
                itemId = msgId.substring(start + 1);
            }
            if (rawMessage.indexOf("(name:") != -1) {
                senderName = rawMessage.substring(rawMessage.indexOf("name:") + 5, rawMessage.indexOf(")", rawMessage.indexOf("name:")));
            }
        }
        int position = 0;
        char color = '9';
        int lineLength = Game.screenWidth - 16;
        ChatMessage footerItem = new ChatMessage(57, this.bottomLimit);
        footerItem.tag = itemId + "\u001b" + senderName + "\u001b" + itemName;
        while (position < originalContent.length()) {
            RichText textItem = new RichText();
            position = textItem.wrapText(originalContent, position, lineLength, color, '9');
            color = RichText.formatChar;
            footerItem.addLine(textItem);
        }
        // An "f1" message is added to every non-system channel, with the same ChatMessage instance
        // shared among them.
        if ("f1".equals(channelId)) {
            for (int channelIdx = 0; channelIdx < channelNames.length; channelIdx++) {
                if (channelNames[channelIdx].indexOf("系统") < 0) {
                    addMessage(footerItem, channelIdx);
                }
            }
            return;
        }
        if (chnlIndex >= 0 && chnlIndex < channelNames.length) {
            if (this.channelMessages != null) {
                addMessage(footerItem, chnlIndex);
            }
            // Every non-system message of another channel is also copied into channel 0.
            if (chnlIndex > 0 && channelNames[chnlIndex].indexOf("系统") < 0) {
                addMessage(footerItem, 0);
            }
        }
    }

    /**
     * The messages the chat panel takes: "<channel>name,id|name,id|..." (the channel list) and
     * the local "channelsSet" and "channelSet<i>" of its menus. Chat lines "<msg(chnl:ID)...>"
     * are stored but left to the UI manager too (false).
     */
    public static boolean handleTag(String message) {
        if (message.startsWith("<channel>")) {
            if (panel == null) {
                panel = new ChannelMenu();
            }
            panel.setChannels(message.substring(9));
            return true;
        }
        if (message.startsWith("channelsSet")) {
            showChannelSettings();
            return true;
        }
        if (message.startsWith("channelSet")) {
            toggleChannel(message);
            return true;
        }
        if (panel != null && message.startsWith("<msg")) {
            panel.receiveMessage(message);
        }
        return false;
    }

    /** Opens the chat panel ('#' on the field); false when it is open or has no channels yet. */
    public static boolean open() {
        if (panel == null || Game.screenManager.layers.contains(panel)) {
            return false;
        }
        Game.screenManager.layers.addElement(panel);
        Game.screenManager.focusIndex = -1;
        return true;
    }

    /**
     * Appends a message and, past the channel's limit, drops the oldest one. In the selected
     * channel the view then shifts up by one so the same messages stay under the cursor; with
     * offset 5 the offset becomes 4.
     */
    private void addMessage(ChatMessage message, int channelIndex) {
        this.channelMessages[channelIndex].addElement(message);
        int maxMessages = channelIndex < channelLimits.length ? channelLimits[channelIndex] : 20;
        if (this.channelMessages[channelIndex].size() > maxMessages) {
            this.channelMessages[channelIndex].removeElementAt(0);
            if (this.selectedChannel == channelIndex) {
                if (this.scrollOffsets[this.selectedChannel] > 0) {
                    this.scrollOffsets[this.selectedChannel] = this.scrollOffsets[this.selectedChannel] - 1;
                } else if (this.cursorIndexes[this.selectedChannel] > 0) {
                    this.cursorIndexes[this.selectedChannel] = this.cursorIndexes[this.selectedChannel] - 1;
                }
            }
        }
        // If the cursor was on the newest message before this append (now index size - 2), the
        // view follows to the new bottom; otherwise the reader's position is kept.
        if (this.selectedChannel == channelIndex && this.scrollOffsets[this.selectedChannel] + this.cursorIndexes[this.selectedChannel] == this.channelMessages[this.selectedChannel].size() - 2) {
            scrollToBottom();
        }
    }

    private static String parseChannelId(String rawMessage) {
        int startMarker = rawMessage.indexOf("(chnl:");
        int endMarker = rawMessage.indexOf(")", startMarker + 1);
        // Rejects a missing marker (-1) and one at position 0, and also a marker with no closing
        // parenthesis after it.
        if (startMarker <= 0 || endMarker <= startMarker) {
            return null;
        }
        // 6 is the length of "(chnl:".
        return rawMessage.substring(startMarker + 6, endMarker);
    }

    /**
     * Linear search that returns the first channel whose id matches, or -1.
     */
    private static int findChannelIndex(String channelId) {
        if (channelIds == null || channelId == null) {
            return -1;
        }
        for (int i = 0; i < channelIds.length; i++) {
            if (channelIds[i] != null && channelId.equals(channelIds[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Draws the frame and the visible tabs. Each tab is a stack of shrinking rectangles: every
     * colour layer moves in 1 pixel from the left and loses 2 pixels of width and height, with its
     * top fixed at y 0.
     */
    private void paintTabs(Graphics g) {
        Game.canvas.drawFrame(g, 0, this.topMargin - 5, Game.screenWidth, (Game.screenHeight - this.topMargin) - Game.fontHeight - 12);
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        int tabX = 15;
        int halfColors = tabColors.length / 2;
        for (int tabIndex = this.tabScrollStart; tabIndex < this.tabScrollStart + this.visibleTabs; tabIndex++) {
            for (int colorIdx = 0; colorIdx < halfColors; colorIdx++) {
                if (this.selectedChannel == tabIndex) {
                    g.setColor(tabColors[colorIdx]);
                } else {
                    g.setColor(tabColors[colorIdx + halfColors]);
                }
                g.fillRect(tabX + colorIdx, 0, tabWidth - (2 * colorIdx), (Game.fontHeight + 4) - (2 * colorIdx));
            }
            if (this.selectedChannel == tabIndex) {
                g.setColor(16777215);
                // Only the first character of the name fits on a tab; the selected tab's label
                // sits 1 pixel lower.
                g.drawString(channelNames[tabIndex].substring(0, 1), tabX + 8, 2, 0);
            } else {
                g.setColor(12829635);
                g.drawString(channelNames[tabIndex].substring(0, 1), tabX + 8, 1, 0);
            }
            tabX += tabWidth;
        }
        // Phase 0 to 3 from the tick moves the two arrows outward, away from the current tab, and
        // back.
        int animFrame = Game.tick & 3;
        g.drawImage(Game.arrowImage, (15 + (this.tabCursor * tabWidth)) - animFrame - 5, this.topMargin - 10, 36);
        // the right arrow is the same image drawn mirrored
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
        // 8192 is DirectGraphics.FLIP_HORIZONTAL, and anchor 40 puts the image's bottom-right
        // corner just past the tab's right edge.
        directGraphics.drawImage(Game.arrowImage, (15 + ((this.tabCursor + 1) * tabWidth)) + animFrame + 5, this.topMargin - 10, 40, 8192);
    }

    /**
     * Counts the whole messages that fit in availableHeight, either from the scroll offset
     * downward or from the newest message backward. With heights 30, 30, 30 and 70 pixels, the
     * sums are 30, 60 and then 90 > 70, so the result is 2; when everything fits, the remaining
     * count is returned.
     */
    private int countFittingItems(int availableHeight, boolean fromTop) {
        int totalHeight = 0;
        if (fromTop) {
            int messageIndex = this.scrollOffsets[this.selectedChannel];
            while (messageIndex < this.channelMessages[this.selectedChannel].size()) {
                ChatMessage message = (ChatMessage) this.channelMessages[this.selectedChannel].elementAt(messageIndex);
                totalHeight += message.height;
                if (totalHeight > availableHeight) {
                    return messageIndex - this.scrollOffsets[this.selectedChannel];
                }
                messageIndex++;
            }
            return this.channelMessages[this.selectedChannel].size() - this.scrollOffsets[this.selectedChannel];
        }
        int messageIndex2 = this.channelMessages[this.selectedChannel].size() - 1;
        while (messageIndex2 >= 0) {
            ChatMessage messageItem = (ChatMessage) this.channelMessages[this.selectedChannel].elementAt(messageIndex2);
            totalHeight += messageItem.height;
            if (totalHeight > availableHeight) {
                return (this.channelMessages[this.selectedChannel].size() - 1) - messageIndex2;
            }
            messageIndex2--;
        }
        return this.channelMessages[this.selectedChannel].size();
    }

    /**
     * Puts the cursor on the newest message with as many messages above it as fit. With 10
     * messages of which the last 3 fit, the cursor becomes 2 and the offset 7. Zero fit when the
     * channel is empty or the newest message alone is taller than the area, and then both reset to
     * 0.
     */
    public final void scrollToBottom() {
        int visibleCount = countFittingItems(this.bottomLimit - this.topMargin, false);
        if (visibleCount == 0) {
            this.cursorIndexes[this.selectedChannel] = 0;
            this.scrollOffsets[this.selectedChannel] = 0;
            return;
        }
        this.cursorIndexes[this.selectedChannel] = visibleCount - 1;
        this.scrollOffsets[this.selectedChannel] = (this.channelMessages[this.selectedChannel].size() - 1) - this.cursorIndexes[this.selectedChannel];
    }

    /**
     * Repeats the static initializer's assignments so static state can be set up again.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ct");
        channelLimits = new int[]{80, 40, 30, 20, 40, 50};
        tabColors = new int[]{12900056, 2831686, 4150642, 2172462, 0, 15199211, 7370108, 9082015, 6382439, 6975604};
        tabWidth = (Game.charWidth / 2) + 16;
    }

    /**
     * Clears the channel data; channelEnabled becoming null makes the next setChannels allocate
     * fresh per-channel arrays.
     */
    public static void staticSuperCleaningRoutine() {
        channelNames = null;
        channelIds = null;
        channelEnabled = null;
    }
}
