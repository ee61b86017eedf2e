/*
 * Keeps a tabbed chat view over several channels, each with its own message list, scroll offset
 * and cursor, all read at selectedChannel. loadChannels builds the static channel names and keys
 * from a spec string and restores which channels are enabled from settings. onChatMessage parses
 * incoming text, wraps it into ChatMessage rows and files it through addMessage, which trims each
 * list to a per-channel capacity. handleKey and handlePointer move the tab selection and the
 * cursor, with most pointer taps forwarded as key codes, and paint draws the tabs, the rows from
 * the scroll offset down and the soft keys. The static tables are shared by all instances and
 * cleared by staticSuperCleaningRoutine.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class ChannelMenu3 implements InputListener {
   /**
    * Index into channelNames of the channel whose list is shown; every per-channel array is read
    * at this index.
    */
   public  int selectedChannel;
   /**
    * Per channel, the index of the message drawn at the top of the list.
    */
   public  int[] channelScroll;
   /**
    * Per channel, the highlighted row counted from the scroll offset, so the highlighted message
    * is channelScroll + channelCursor.
    */
   public  int[] channelCursor;
   /**
    * Per channel, ChatMessage rows in arrival order, oldest at index 0; created on the first
    * loadChannels call.
    */
   public  Vector[] channelMessages;
   /**
    * Pixel top and bottom of the message list area, set in the constructor.
    */
   public  int listTop;
   public  int listBottom;
   /**
    * Maximum number of messages addMessage keeps per channel by index; channels past the sixth
    * fall back to 20.
    */
   public  static int[] channelCapacities;
   public  static String[] channelNames;
   public  static String[] channelKeys;
   public  static int[] channelColors;
   /**
    * Per-channel receive flag, persisted as a string of '0' and '1' under the channelopen setting.
    */
   public  static boolean[] channelEnabled;
   /**
    * How many tabs fit across the screen, capped at the channel count.
    */
   public  int visibleChannelCount;
   /**
    * Channel index of the leftmost tab drawn.
    */
   public  int firstVisibleChannel;
   /**
    * Position of the selected tab among the drawn tabs; a tab tap sets selectedChannel to
    * firstVisibleChannel plus this slot.
    */
   public  int selectedVisibleSlot;
   /**
    * Pixel width of one tab; with charWidth 12 it is 12 / 2 + 16 = 22.
    */
   public  static int tabWidth;
   /**
    * These three are filled from the chosen message's extraData when the action menu opens, and
    * are null when no message is under the cursor.
    */
   public  String goodsId;
   public  String goodsName;
   public  String chatUserId;

   static {
      // tabWidth takes whatever AccessStamp.charWidth holds when this class initializes.
      MultiME.classLoaded("r");
      channelCapacities = new int[]{80, 40, 30, 20, 40, 50};
      channelColors = new int[]{12900056, 2831686, 4150642, 2172462, 0, 15199211, 7370108, 9082015, 6382439, 6975604};
      tabWidth = AccessStamp.charWidth / 2 + 16;
   }

   /**
    * Handles one key for the chat window and returns -1000 for every key. Key 53 sends a command
    * for the current channel; actions 1 and 6 move the cursor back or forward, scrolling once it
    * reaches an edge; actions 2 and 5 switch channel with wraparound; key -6 or action 8 opens the
    * action menu for the message under the cursor.
    */
   public  final int handleKey(int keyCode) {
      int action = AccessStamp.getGameAction(keyCode);
      // Right soft key or '#': remove this window from the layer stack
      if (keyCode == -7 || keyCode == 35) {
         AccessStamp.screen.layers.removeElement(this);
         AccessStamp.screen.layerState = 0;
      }

      // This chain still runs after the close test above, so -7 and 35 also reach it. Key 53 sends
      // the channel key prefixed by a control character.
      if (keyCode == 53) {
         AccessStamp.sendCommand("\u001c" + channelKeys[this.selectedChannel]);
      } else if (action == 1) {
         if (this.channelCursor[this.selectedChannel] > 0) {
            --this.channelCursor[this.selectedChannel];
         } else if (this.channelScroll[this.selectedChannel] > 0) {
            --this.channelScroll[this.selectedChannel];
         }

         // Message heights vary, so the cursor is clamped to the rows that fit from the new scroll
         // offset; with 3 rows fitting and the cursor at 4 it becomes 2.
         if (this.channelCursor[this.selectedChannel] >= this.countVisibleMessages(this.listBottom - this.listTop, true)) {
            this.channelCursor[this.selectedChannel] = Math.max(this.countVisibleMessages(this.listBottom - this.listTop, true) - 1, 0);
         }
      } else if (action == 6) {
         int visible = this.countVisibleMessages(this.listBottom - this.listTop, true);
         // Advance the cursor while it is inside the fitting rows, otherwise scroll by one while
         // messages remain below the view.
         if (this.channelCursor[this.selectedChannel] < visible - 1) {
            ++this.channelCursor[this.selectedChannel];
         } else if (this.channelScroll[this.selectedChannel] + visible < this.channelMessages[this.selectedChannel].size()) {
            ++this.channelScroll[this.selectedChannel];
         }

         if (this.channelCursor[this.selectedChannel] >= this.countVisibleMessages(this.listBottom - this.listTop, true)) {
            this.channelCursor[this.selectedChannel] = Math.max(this.countVisibleMessages(this.listBottom - this.listTop, true) - 1, 0);
         }
      } else if (keyCode != -6 && action != 8) {
         if (action == 2) {
            if (this.selectedVisibleSlot > 0) {
               --this.selectedVisibleSlot;
            } else if (this.firstVisibleChannel > 0) {
               --this.firstVisibleChannel;
            } else {
               // At the leftmost tab the strip wraps to show the last visibleChannelCount tabs
               // with the last one selected; with 6 channels and 4 visible, firstVisibleChannel
               // becomes 2 and the slot 3.
               this.selectedVisibleSlot = this.visibleChannelCount - 1;
               this.firstVisibleChannel = channelNames.length - this.visibleChannelCount;
            }

            // selectedChannel moves by the same step and wraps from the first channel to the last.
            if (this.selectedChannel > 0) {
               --this.selectedChannel;
            } else {
               this.selectedChannel = channelNames.length - 1;
            }

            // Every channel change jumps to the newest messages of the new channel.
            this.resetCursor();
         } else if (action == 5) {
            // Move the highlight right within the strip, or else scroll the strip while a channel
            // remains to its right.
            if (this.selectedVisibleSlot < this.visibleChannelCount - 1) {
               ++this.selectedVisibleSlot;
            } else if (this.firstVisibleChannel + this.selectedVisibleSlot < channelNames.length - 1) {
               ++this.firstVisibleChannel;
            }

            if (this.selectedChannel < channelNames.length - 1) {
               ++this.selectedChannel;
            } else {
               // Past the last channel, wrap to the first and return the tab strip to its start.
               this.selectedChannel = 0;
               this.firstVisibleChannel = 0;
               this.selectedVisibleSlot = 0;
            }

            this.resetCursor();
         } else if (keyCode == 48) {
            this.resetCursor();
         }
      } else {
         int index;
         // Looks up the message under the cursor. Its extraData holds three fields separated by
         // ESC, read back in the order onChatMessage wrote them. Absent parts were concatenated as
         // the text null, and buildMenuText checks for that text.
         if ((index = this.channelScroll[this.selectedChannel] + this.channelCursor[this.selectedChannel]) < this.channelMessages[this.selectedChannel].size()) {
            ChatMessage message = (ChatMessage)this.channelMessages[this.selectedChannel].elementAt(index);
            UiUtil2.setSource(message.extraData, 0, "\u001b");
            this.goodsId = UiUtil2.nextToken();
            this.chatUserId = UiUtil2.nextToken();
            this.goodsName = UiUtil2.nextToken();
         } else {
            this.goodsId = null;
            this.chatUserId = null;
            this.goodsName = null;
         }

         String menu;
         // buildMenuText returns null when nothing was added beyond the title.
         if ((menu = this.buildMenuText()) != null) {
            AccessStamp.pendingMenus.addElement(menu);
         }
      }

      // Final guard so paint never reads a negative scroll offset.
      if (this.channelScroll[this.selectedChannel] < 0) {
         this.channelScroll[this.selectedChannel] = 0;
      }

      return -1000;
   }

   /**
    * Draws the background and tabs, then messages from the scroll offset, stacking each by its
    * height. It stops once the used height passes the list area, so the last drawn row can reach
    * past listBottom. The cursor row gets a filled highlight.
    */
   public  final void paint(Graphics g) {
      int first = this.channelScroll[this.selectedChannel];
      g.setClip(0, 0, AccessStamp.screenWidth, AccessStamp.screenHeight);
      AccessStamp.drawBackground(g, "tou5", 0, 0, AccessStamp.screenWidth, AccessStamp.screenHeight);
      int rowTop = 0;
      this.drawChannelTabs(g);
      int row = 0;

      for(int i = first; i < this.channelMessages[this.selectedChannel].size(); ++i) {
         ChatMessage message = (ChatMessage)this.channelMessages[this.selectedChannel].elementAt(i);
         if (rowTop > this.listBottom - this.listTop) {
            break;
         }

         if (row == this.channelCursor[this.selectedChannel]) {
            g.setClip(0, this.listTop + rowTop, AccessStamp.screenWidth - 13, message.height);
            g.setColor(2196636);
            g.fillRect(5, this.listTop + rowTop, AccessStamp.screenWidth - 13, message.height);
         }

         message.draw(g, 5, this.listTop + rowTop);
         rowTop += message.height;
         ++row;
      }

      if (row < this.channelMessages[this.selectedChannel].size()) {
         // Shown only when fewer rows were drawn than the channel holds; the position passed is
         // the absolute index scroll + cursor.
         AccessStamp.drawScrollBar(g, AccessStamp.screenWidth - 11, this.listTop + 4, this.listBottom - this.listTop - 10, this.channelMessages[this.selectedChannel].size(), this.channelScroll[this.selectedChannel] + this.channelCursor[this.selectedChannel]);
      }

      AccessStamp.skin.drawSoftKeys(g, "\u4e92\u52a8", "\u53d6\u6d88", false);
      AccessStamp.skin.drawPanel(g, (AccessStamp.screenWidth - 2 * AccessStamp.charWidth - 14) / 2, AccessStamp.screenHeight - AccessStamp.fontHeight - 10, 2 * AccessStamp.charWidth + 14, AccessStamp.fontHeight + 5);
      // The clip is reset so the centred hint, anchored at its bottom centre, is not cut by
      // earlier clips.
      g.setClip(0, 0, AccessStamp.screenWidth, AccessStamp.screenHeight);
      g.setColor(16777215);
      g.drawString("5\u952e\u53d1\u8a00", AccessStamp.screenWidth / 2, AccessStamp.screenHeight - 8, 33);
   }

   /**
    * Maps a pointer position to actions. It returns null when the tap is consumed, and returns the
    * point unchanged when nothing here handles it or when point is null. It returns null without
    * acting when AccessStamp.isObscured reports this window covered.
    */
   public  final int[] handlePointer(int[] point) {
      if (point != null) {
         if (AccessStamp.isObscured(this)) {
            return null;
         }

         // Two 20-pixel boxes at the top right and bottom right, their y offset by tick % 4,
         // forward key codes 50 and 56 to handleKey.
         if (AccessStamp.hitTest(point, AccessStamp.screenWidth - 20, 20 - AccessStamp.tick % 4, 20, 20)) {
            this.handleKey(50);
            return null;
         }

         if (AccessStamp.hitTest(point, AccessStamp.screenWidth - 20, AccessStamp.screenHeight - 20 + AccessStamp.tick % 4, 20, 20)) {
            this.handleKey(56);
            return null;
         }

         int offset = 0;
         int row = 0;
         // Walks rows from the scroll offset, adding heights until the offset passes the pointer's
         // y, so row ends one past the tapped row. Example: heights 20 and 30, listTop 40, tap at
         // y 65: 65 > 40 gives offset 20 and row 1; 65 > 60 gives offset 50 and row 2; 65 > 90
         // fails, so row - 1 = 1 selects the second message.
         if (point[1] > this.listTop && point[1] < this.listBottom) {
            // Find the message row under the pointer
            for(row = 0; point[1] > offset + this.listTop; ++row) {
               // If the messages run out, row is bumped once more so that row - 1 equals the
               // remaining count. That is never below the visible count, so resetCursor runs.
               if (this.channelScroll[this.selectedChannel] + row >= this.channelMessages[this.selectedChannel].size()) {
                  ++row;
                  break;
               }

               offset += ((ChatMessage)this.channelMessages[this.selectedChannel].elementAt(this.channelScroll[this.selectedChannel] + row)).height;
            }

            if (row - 1 < this.countVisibleMessages(this.listBottom - this.listTop, true)) {
               // A tap on the row that is already highlighted acts as key -6 and opens the menu;
               // otherwise it only moves the highlight.
               if (this.channelCursor[this.selectedChannel] == row - 1) {
                  this.handleKey(-6);
               } else {
                  this.channelCursor[this.selectedChannel] = row - 1;
               }
            } else {
               this.resetCursor();
            }

            return null;
         }

         // Tabs start at x 15, each tabWidth wide; with tabWidth 22 a tap at x 60 gives slot (60 -
         // 15) / 22 = 2.
         if (point[1] < this.listTop && point[0] > 15 && point[0] < 15 + this.visibleChannelCount * tabWidth) {
            this.selectedVisibleSlot = (point[0] - 15) / tabWidth;
            this.selectedChannel = this.firstVisibleChannel + this.selectedVisibleSlot;
            this.resetCursor();
            return null;
         }

         // In the bottom 30-pixel strip, left, right and centre zones about two characters wide
         // forward key codes -6, -7 and 53.
         if (point[1] > AccessStamp.screenHeight - 30 && point[1] < AccessStamp.screenHeight && point[0] < AccessStamp.charWidth * 2 + 5) {
            this.handleKey(-6);
            return null;
         }

         if (point[1] > AccessStamp.screenHeight - 30 && point[1] < AccessStamp.screenHeight && point[0] > AccessStamp.screenWidth - AccessStamp.charWidth * 2 - 5) {
            this.handleKey(-7);
            return null;
         }

         if (point[1] > AccessStamp.screenHeight - 30 && point[1] < AccessStamp.screenHeight && point[0] > AccessStamp.screenWidth / 2 - AccessStamp.charWidth && point[0] < AccessStamp.screenWidth / 2 + AccessStamp.charWidth) {
            this.handleKey(53);
            return null;
         }
      }

      return point;
   }

   /**
    * Returns 0 whatever the items.
    */
   public  final byte getDefaultState(Vector items) {
      return 0;
   }

   /**
    * Splits spec into channel names and keys; for example A,x|B,y gives names A and B with keys x
    * and y. The per-channel arrays and lists are created only while channelEnabled is null, so
    * later calls keep the existing arrays and messages.
    */
   public  final void loadChannels(String spec) {
      // Entries are separated by '|', each written as name,key
      Vector parts = new Vector();
      int start = 0;

      for(int i = 0; i < spec.length(); ++i) {
         if (spec.charAt(i) == '|') {
            parts.addElement(spec.substring(start, i));
            start = i + 1;
         }
      }

      // The text after the last '|' is always the final entry. A spec with no '|' gives one
      // channel, and a trailing '|' gives an empty last entry.
      parts.addElement(spec.substring(start));
      channelNames = new String[parts.size()];
      channelKeys = new String[parts.size()];
      parts.copyInto(channelNames);

      int i;
      for(i = 0; i < channelNames.length; ++i) {
         // Each entry needs a comma. Without one, indexOf returns -1, the key becomes the whole
         // entry, and substring(0, -1) on the next line throws.
         channelKeys[i] = channelNames[i].substring(channelNames[i].indexOf(44) + 1);
         channelNames[i] = channelNames[i].substring(0, channelNames[i].indexOf(44));
      }

      if (channelEnabled == null) {
         channelEnabled = new boolean[channelNames.length];
         this.channelScroll = new int[channelNames.length];
         this.channelCursor = new int[channelNames.length];
         this.channelMessages = new Vector[channelNames.length];

         for(i = 0; i < this.channelMessages.length; ++i) {
            this.channelMessages[i] = new Vector();
         }
      }

      // Screen width minus 30 pixels of margin, divided by the tab width; width 176 with charWidth
      // 12 gives 146 / 22 = 6.
      this.visibleChannelCount = (AccessStamp.screenWidth - 30) / (AccessStamp.charWidth / 2 + 16);
      this.visibleChannelCount = this.visibleChannelCount > channelNames.length ? channelNames.length : this.visibleChannelCount;
      // This must run after channelEnabled exists, since it writes into that array.
      loadChannelState();
   }

   /**
    * Writes one '0' or '1' per channel to the channelopen setting and saves the settings;
    * loadChannelState reads the same format.
    */
   private  static void saveChannelState() {
      StringBuffer buffer = new StringBuffer();

      for(int i = 0; i < channelEnabled.length; ++i) {
         buffer.append(channelEnabled[i] ? "1" : "0");
      }

      AccessStamp.settings.setValue("channelopen", buffer.toString());
      AccessStamp.saveSettings();
   }

   /**
    * With no stored value, every channel starts enabled.
    */
   private  static void loadChannelState() {
      String state;
      if ((state = (String)AccessStamp.settings.getValue("channelopen", 0)) != null) {
         // Characters past channelEnabled's length are ignored; a shorter string leaves the
         // remaining channels unchanged.
         for(int i = 0; i < state.length() && i < channelEnabled.length; ++i) {
            if (state.charAt(i) == '1') {
               channelEnabled[i] = true;
            } else {
               channelEnabled[i] = false;
            }
         }
      } else {
         for(int i = 0; i < channelEnabled.length; ++i) {
            channelEnabled[i] = true;
         }
      }

   }

   /**
    * Builds a menu string from a tou:5 tag and a title, then adds '|'-separated entries of the
    * form [command]label. Which entries appear depends on text found in the current channel name
    * and on the fields taken from the chosen message.
    */
   private  String buildMenuText() {
      String menu = "<menu(tou:5)>\u8bf7\u9009\u62e9\u64cd\u4f5c";
      if (channelNames[this.selectedChannel].indexOf("\u7cfb\u7edf") < 0) {
         menu = menu + "|[\u001cc7]\u9891\u9053\u53d1\u8a00";
      }

      // Private-chat entries need a real user id: not null, not the text null and not a.
      if (!"a".equals(this.chatUserId) && this.chatUserId != null && !this.chatUserId.equals("null")) {
         menu = menu + "|[\u001b<input(@)(x:chatfb 1 " + this.chatUserId + " )>\u8bf7\u8f93\u5165\u5bf9\u8bdd\u5185\u5bb9\uff1a" + "]\u8ddf\u4ed6\u79c1\u804a|[chatfb 2 " + this.chatUserId + "]\u67e5\u770b\u8d44\u6599|[chatfb 3 " + this.chatUserId + "]\u52a0\u4e3a\u597d\u53cb|[chatfb 4 " + this.chatUserId + "]\u5c4f\u853d\u6b64\u4eba";
      }

      if (this.goodsId != null && !this.goodsId.equals("null")) {
         menu = menu + "|[chatgoods check " + this.goodsId + "]\u67e5\u770b" + this.goodsName;
      }

      if (channelNames[this.selectedChannel].indexOf("\u4e92\u52a8") >= 0) {
         menu = menu + "|[\u001bchannelsSet]\u8bbe\u5b9a\u9891\u9053";
      }

      if (channelNames[this.selectedChannel].indexOf("\u7cfb\u7edf") < 0) {
         menu = menu + "|[\u001cf1]\u5723\u65e8\u804a\u5929";
      }

      // The header alone is 17 characters, so a length under 20 means no entry was added and null
      // is returned.
      return menu.length() < 20 ? null : menu;
   }

   /**
    * Queues a menu with one entry per channel whose name contains neither marker text tested in
    * buildMenuText. Each entry carries channelSet plus the channel index and a label for the
    * channel's current state.
    */
   public  static void showChannelSettings() {
      StringBuffer buffer = new StringBuffer("<menu(tou:5)>\u8bbe\u7f6e\u5404\u4e2a\u9891\u9053\u5f00\u5173");

      for(int i = 0; i < channelEnabled.length; ++i) {
         if (channelNames[i].indexOf("\u4e92\u52a8") < 0 && channelNames[i].indexOf("\u7cfb\u7edf") < 0) {
            buffer.append("|[\u001bchannelSet" + i + "]\u4fee\u6539");
            buffer.append(channelNames[i]);
            buffer.append("<");
            if (channelEnabled[i]) {
               buffer.append("\u001b3\u63a5\u6536\u4e2d\u001ba");
            } else {
               buffer.append("\u001b1\u4e0d\u63a5\u6536\u001ba");
            }

            buffer.append(">");
         }
      }

      AccessStamp.pendingMenus.addElement(buffer.toString());
   }

   public  static void toggleChannel(String command) {
      // Commands ending in '?' are ignored.
      if (!command.endsWith("?")) {
         // The last character of the command is the channel digit
         int index = command.charAt(command.length() - 1) - 48;
         channelEnabled[index] = !channelEnabled[index];
         // Sends the whole mask as channelswitch followed by one digit per channel, then saves it
         // and queues a confirmation naming the channel.
         StringBuffer buffer = new StringBuffer("channelswitch ");

         for(int i = 0; i < channelEnabled.length; ++i) {
            if (channelEnabled[i]) {
               buffer.append('1');
            } else {
               buffer.append('0');
            }
         }

         AccessStamp.sendCommand(buffer.toString());
         saveChannelState();
         buffer.setLength(0);
         buffer.append("<pmg>\u4f60\u5f00\u59cb");
         if (channelEnabled[index]) {
            buffer.append("\u001b3\u63a5\u6536\u001ba");
         } else {
            buffer.append("\u001b1\u8fc7\u6ee4\u001ba");
         }

         buffer.append(channelNames[index]);
         buffer.append("\u7684\u4fe1\u606f\u4e86");
         AccessStamp.pendingMenus.addElement(buffer.toString());
      }

   }

   /**
    * Files an incoming chat line. The body follows the header end reported by
    * StringUtil.findHeaderEnd, and the channel comes from the (chnl:...) tag. Lines for an unknown
    * channel are dropped unless the channel id is f1, and lines for a disabled channel are
    * dropped.
    */
   public  final void onChatMessage(String raw) {
      String body = raw.substring(StringUtil.findHeaderEnd(raw) + 1);
      String channelId = parseChannelId(raw);
      int channelIndex;
      if ((channelIndex = findChannelIndex(channelId)) != -1 || "f1".equals(channelId)) {
         if (channelIndex >= 0 && channelIndex < channelNames.length && !channelEnabled[channelIndex]) {
            return;
         }

         String itemId = null;
         String userName = null;
         String itemName = null;
         if (channelKeys != null) {
            raw.indexOf("(id:");
            // The tag value up to ')' is split at its first '|' into item name and then item id.
            if (raw.indexOf("(goodsid:") != -1) {
               String goods = raw.substring(raw.indexOf("id:") + 3, raw.indexOf(")", raw.indexOf("id:")));
               int separator = goods.indexOf("|");
               itemName = goods.substring(0, separator);
               itemId = goods.substring(separator + 1);
            }

            // The user name is the text between name: and the next ')'.
            if (raw.indexOf("(name:") != -1) {
               userName = raw.substring(raw.indexOf("name:") + 5, raw.indexOf(")", raw.indexOf("name:")));
            }
         }

         int offset = 0;
         // Each MenuItem.layout call returns the offset where the next line starts, and
         // MenuItem.lastColor is passed in as the starting colour of the following line.
         char color = '9';
         int lineWidth = AccessStamp.screenWidth - 16;

         ChatMessage message = new ChatMessage(57, this.listBottom);
         // Absent fields are concatenated as the text null, which handleKey reads back and
         // buildMenuText filters out.
         message.extraData = itemId + "\u001b" + userName + "\u001b" + itemName;
         while (offset < body.length()) {
            MenuItem line = new MenuItem();
            offset = line.layout(body, offset, lineWidth, color, '9');
            color = MenuItem.lastColor;
            message.addLine(line);
         }

         // Messages from f1 are copied into every non-system channel
         if ("f1".equals(channelId)) {
            for(int i = 0; i < channelNames.length; ++i) {
               if (channelNames[i].indexOf("\u7cfb\u7edf") < 0) {
                  this.addMessage(message, i);
               }
            }

         } else if (channelIndex >= 0 && channelIndex < channelNames.length) {
            if (this.channelMessages != null) {
               this.addMessage(message, channelIndex);
            }

            // Also copied to channel 0, unless it already went there or the channel name contains
            // the same marker text the f1 loop tests.
            if (channelIndex != 0 && channelNames[channelIndex].indexOf("\u7cfb\u7edf") < 0) {
               this.addMessage(message, 0);
            }

         }
      }
   }

   /**
    * Appends to one channel and drops the oldest message beyond its capacity. When that channel is
    * shown, the removal shifts every index down by one, so scroll steps back one, or the cursor if
    * scroll is 0, keeping the same message in view.
    */
   private  void addMessage(ChatMessage message, int channel) {
      this.channelMessages[channel].addElement(message);
      int capacity;
      if (channel >= channelCapacities.length) {
         capacity = 20;
      } else {
         capacity = channelCapacities[channel];
      }

      // Channel 3 keeps 20, so its 21st message evicts the first.
      if (this.channelMessages[channel].size() > capacity) {
         this.channelMessages[channel].removeElementAt(0);
         if (this.selectedChannel == channel) {
            if (this.channelScroll[this.selectedChannel] > 0) {
               --this.channelScroll[this.selectedChannel];
            } else if (this.channelCursor[this.selectedChannel] > 0) {
               --this.channelCursor[this.selectedChannel];
            }
         }
      }

      // Keep following the newest message when the cursor was on the previous last one
      if (this.selectedChannel == channel && this.channelScroll[this.selectedChannel] + this.channelCursor[this.selectedChannel] == this.channelMessages[this.selectedChannel].size() - 2) {
         // Example: 10 messages after the add, scroll 6 + cursor 2 = 8 = 10 - 2, so the view moves
         // to the newest. After an eviction the adjusted scroll or cursor is what is compared.
         this.resetCursor();
      }

   }

   /**
    * Returns the text between (chnl: and the next ')', so x(chnl:f1)y gives f1. It returns null
    * when the tag is absent, starts the string, or has no closing parenthesis.
    */
   private  static String parseChannelId(String raw) {
      int start = raw.indexOf("(chnl:");
      int end = raw.indexOf(")", start + 1);
      return start > 0 && end > start ? raw.substring(start + 6, end) : null;
   }

   /**
    * Linear search for the first channel whose key equals key. Returns -1 when none matches, when
    * keys are not loaded or when key is null.
    */
   private  static int findChannelIndex(String key) {
      int result = -1;
      if (channelKeys != null && key != null) {
         for(int i = 0; i < channelKeys.length; ++i) {
            if (channelKeys[i] != null && key.equals(channelKeys[i])) {
               result = i;
               break;
            }
         }
      }

      return result;
   }

   /**
    * Counts how many whole messages fit in height pixels, downward from the scroll offset when
    * fromScroll is true, else upward from the newest. Example from scroll with heights 20, 30, 25
    * and height 60: totals 20, 50, then 75 > 60 at the third, so 2. When everything fits, the
    * count is all messages in that range.
    */
   private  int countVisibleMessages(int height, boolean fromScroll) {
      int total = 0;
      int i;
      if (fromScroll) {
         for(i = this.channelScroll[this.selectedChannel]; i < this.channelMessages[this.selectedChannel].size(); ++i) {
            if ((total += ((ChatMessage)this.channelMessages[this.selectedChannel].elementAt(i)).height) > height) {
               return i - this.channelScroll[this.selectedChannel];
            }
         }

         i = this.channelMessages[this.selectedChannel].size() - this.channelScroll[this.selectedChannel];
      } else {
         for(i = this.channelMessages[this.selectedChannel].size() - 1; i >= 0; --i) {
            if ((total += ((ChatMessage)this.channelMessages[this.selectedChannel].elementAt(i)).height) > height) {
               i = this.channelMessages[this.selectedChannel].size() - 1 - i;
               return i;
            }
         }

         i = this.channelMessages[this.selectedChannel].size();
      }

      return i;
   }

   /**
    * Shows the newest messages with the cursor on the last one. Example: 10 messages with 4
    * fitting from the end give cursor 3 and scroll 10 - 1 - 3 = 6, showing messages 6 to 9 with 9
    * highlighted. When nothing fits or the list is empty, both are 0.
    */
   public  final void resetCursor() {
      int visible;
      if ((visible = this.countVisibleMessages(this.listBottom - this.listTop, false)) == 0) {
         this.channelCursor[this.selectedChannel] = 0;
         this.channelScroll[this.selectedChannel] = 0;
      } else {
         this.channelCursor[this.selectedChannel] = visible - 1;
         this.channelScroll[this.selectedChannel] = this.channelMessages[this.selectedChannel].size() - 1 - this.channelCursor[this.selectedChannel];
      }

   }

   /**
    * Draws the panel behind the list, then one tab per visible channel from firstVisibleChannel.
    * Each tab is five nested rectangles, one per colour pair, shrinking one pixel per side and two
    * in height per ring, labelled with the first character of the channel name.
    */
   private  void drawChannelTabs(Graphics g) {
      AccessStamp.skin.drawPanel(g, 0, this.listTop - 5, AccessStamp.screenWidth, AccessStamp.screenHeight - this.listTop - AccessStamp.fontHeight - 12);
      g.setClip(0, 0, AccessStamp.screenWidth, AccessStamp.screenHeight);
      int x = 15;
      // The first half of the colors is for the selected tab, the second half for the others
      int ringCount = channelColors.length / 2;

      int channel;
      for(channel = this.firstVisibleChannel; channel < this.firstVisibleChannel + this.visibleChannelCount; ++channel) {
         for(int ring = 0; ring < ringCount; ++ring) {
            if (this.selectedChannel == channel) {
               g.setColor(channelColors[ring]);
            } else {
               g.setColor(channelColors[ring + ringCount]);
            }

            g.fillRect(x + ring, 0, tabWidth - 2 * ring, AccessStamp.fontHeight + 4 - 2 * ring);
         }

         if (this.selectedChannel == channel) {
            g.setColor(16777215);
            g.drawString(channelNames[channel].substring(0, 1), x + 8, 2, 0);
         } else {
            g.setColor(12829635);
            g.drawString(channelNames[channel].substring(0, 1), x + 8, 1, 0);
         }

         x += tabWidth;
      }

      // channel is reused as a 0 to 3 offset from tick that shifts the two arrows either side of
      // the selected tab. The second arrow goes through Nokia DirectGraphics, where 8192 flips it
      // horizontally.
      channel = AccessStamp.tick & 3;
      g.drawImage(AccessStamp.arrowImage, 15 + this.selectedVisibleSlot * tabWidth - channel - 5, this.listTop - 10, 36);
      DirectUtils.getDirectGraphics(g).drawImage(AccessStamp.arrowImage, 15 + (this.selectedVisibleSlot + 1) * tabWidth + channel + 5, this.listTop - 10, 40, 8192);
   }

   /**
    * Redoes the static initializer's work: reports the class to MultiME again and rebuilds the
    * capacity and colour tables and tabWidth.
    */
   public  static void staticClinitSuperClone() {
      MultiME.classLoaded("r");
      channelCapacities = new int[]{80, 40, 30, 20, 40, 50};
      channelColors = new int[]{12900056, 2831686, 4150642, 2172462, 0, 15199211, 7370108, 9082015, 6382439, 6975604};
      tabWidth = AccessStamp.charWidth / 2 + 16;
   }

   /**
    * Clears the tables built by loadChannels. Because channelEnabled is null again, the next
    * loadChannels call recreates the per-channel arrays.
    */
   public  static void staticSuperCleaningRoutine() {
      channelNames = null;
      channelKeys = null;
      channelEnabled = null;
   }

   /**
    * The list spans from fontHeight + 10 down to 40 pixels plus one font height above the bottom.
    * The per-channel arrays stay null until loadChannels runs.
    */
   public ChannelMenu3() {
      this.listTop = AccessStamp.fontHeight + 10;
      this.listBottom = AccessStamp.screenHeight - 40 - AccessStamp.fontHeight;
   }
}
