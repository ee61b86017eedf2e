/*
 * Runs a tabbed chat screen in which each channel from loadChannels gets a tab and its own Vector
 * of MessageItem2 entries, with a scroll offset and selected row kept per channel. addChatMessage
 * parses an incoming line, lays its text out into TextLine rows and files the item through addItem
 * into one or more channels, trimming each channel to a capacity. handleKey and handlePointer move
 * the tab and row cursors, send commands through Game2, or queue a context menu built from the
 * selected message's stored fields, and paint draws the tabs, the visible rows and a scroll bar.
 * loadChannels must run before painting or key handling, because it creates the arrays they index.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class ChannelMenu2 implements Screen {

   /**
    * Parallel to channelIds and channelEnabled: index i in each array refers to the same channel,
    * as split by loadChannels.
    */
   public static String[] channelNames;
   public static String[] channelIds;
   /**
    * Whether each channel accepts new messages; filled from the saved switch string (or all true),
    * and flipped by toggleChannel.
    */
   public static boolean[] channelEnabled;
   public int selectedChannel;
   /**
    * Per channel, the index of the message drawn at the top of the list.
    */
   public int[] scrollOffset;
   /**
    * Per channel, the highlighted row counted from scrollOffset, so the highlighted message index
    * is scrollOffset plus selectedRow.
    */
   public int[] selectedRow;
   /**
    * Per channel, messages oldest first; addItem trims each Vector to its capacity.
    */
   public Vector[] channelMessages;
   /**
    * Capacity by channel index; channels past the end of this array hold 20.
    */
   public static int[] channelCapacity;
   /**
    * Set from the highlighted message when the menu opens, or null when no message is under the
    * cursor; buildMenuText reads these three fields.
    */
   public String goodsId;
   public String goodsInfo;
   public String chatUserId;
   /**
    * The list starts below the tab strip, which is drawn from y 0 down to fontHeight + 4.
    */
   public int listTop = Game2.fontHeight + 10;
   public int listBottom = Game2.screenHeight - 40 - Game2.fontHeight;
   /**
    * The first half gives the layered fills for the selected tab, the second half those for the
    * other tabs.
    */
   public static int[] tabColors;
   /**
    * How many tabs fit across the screen, capped at the channel count.
    */
   public int visibleTabs;
   /**
    * The first channel shown in the tab strip; tabCursor is the position within the visible tabs,
    * and a pointer tap sets selectedChannel to tabOffset + tabCursor.
    */
   public int tabOffset;
   public int tabCursor;
   public static int tabWidth;


   /**
    * Always returns -1000. Keys -7 and 35 first remove this screen from the host and reset its
    * mode, and processing then still continues below.
    */
   public final int handleKey(int key) {
      int direction = Game2.toAction(key);
      if(key == -7 || key == 35) {
         Game2.host.screens.removeElement(this);
         Game2.host.mode = 0;
      }

      // Key 53 sends a control-prefixed command carrying the selected channel's id.
      if(key == 53) {
         Game2.sendCommand("\u001c" + channelIds[this.selectedChannel]);
      } else {
         // Action 1 moves the highlight up one row, and scrolls instead when it is already on the
         // top row.
         if(direction == 1) {
            if(selectedRow[this.selectedChannel] > 0) {
               selectedRow[this.selectedChannel]--;
            } else if(this.scrollOffset[this.selectedChannel] > 0) {
               this.scrollOffset[this.selectedChannel]--;
            }

            // Clamp: if the row now lies past the number of messages that fit from scrollOffset,
            // pull it back to the last fitting row, or to 0 when none fit.
            if(selectedRow[this.selectedChannel] >= this.measureItems(this.listBottom - this.listTop, true)) {
               selectedRow[this.selectedChannel] = Math.max(0, this.measureItems(this.listBottom - this.listTop, true) - 1);
            }
         } else if(direction == 6) {
            // Moves the row down to the last fitting row, then scrolls while messages remain
            // below. Example with 5 equal messages of which 3 fit: the row goes 0, 1, 2, then
            // scrollOffset goes to 1 and then 2, and 2 + 3 = 5 stops it.
            int n = this.measureItems(this.listBottom - this.listTop, true);
            if(selectedRow[this.selectedChannel] < n - 1) {
               selectedRow[this.selectedChannel]++;
            } else if(this.scrollOffset[this.selectedChannel] + n < this.channelMessages[this.selectedChannel].size()) {
               this.scrollOffset[this.selectedChannel]++;
            }

            if(selectedRow[this.selectedChannel] >= this.measureItems(this.listBottom - this.listTop, true)) {
               selectedRow[this.selectedChannel] = Math.max(0, this.measureItems(this.listBottom - this.listTop, true) - 1);
            }
         } else if(key != -6 && direction != 8) {
            // Moves the tab cursor left, scrolling the strip at its edge and wrapping to the last
            // page; selectedChannel also wraps to the last channel, and selectLast jumps to the
            // newest message.
            if(direction == 2) {
               if(this.tabCursor > 0) {
                  this.tabCursor--;
               } else if(this.tabOffset > 0) {
                  this.tabOffset--;
               } else {
                  this.tabCursor = this.visibleTabs - 1;
                  this.tabOffset = channelNames.length - this.visibleTabs;
               }

               if(this.selectedChannel > 0) {
                  this.selectedChannel--;
               } else {
                  this.selectedChannel = channelNames.length - 1;
               }

               this.selectLast();
            } else if(direction == 5) {
               // Moves right the same way; going past the last channel resets the channel, tab
               // offset and cursor all to 0.
               if(this.tabCursor < this.visibleTabs - 1) {
                  this.tabCursor++;
               } else if(this.tabOffset + this.tabCursor < channelNames.length - 1) {
                  this.tabOffset++;
               }

               if(this.selectedChannel < channelNames.length - 1) {
                  this.selectedChannel++;
               } else {
                  this.selectedChannel = 0;
                  this.tabOffset = 0;
                  this.tabCursor = 0;
               }

               this.selectLast();
            } else if(key == 48) {
               this.selectLast();
            }
         } else {
            // An index past the end (for example an empty channel) clears the three fields, so the
            // menu leaves out the per-message entries.
            int messageIndex = selectedRow[this.selectedChannel] + this.scrollOffset[this.selectedChannel];
            if(messageIndex < this.channelMessages[this.selectedChannel].size()) {
               MessageItem2 message = (MessageItem2)this.channelMessages[this.selectedChannel].elementAt(messageIndex);
               // Tokens come back in the order addChatMessage joined them: goodsId gets the
               // senderId part, chatUserId the goodsContent part and goodsInfo the senderInfo
               // part. Missing parts were joined as the text "null".
               Tokenizer3.reset(message.data, 0, "\u001b");
               this.goodsId = Tokenizer3.nextToken();
               this.chatUserId = Tokenizer3.nextToken();
               this.goodsInfo = Tokenizer3.nextToken();
            } else {
               this.goodsId = null;
               this.chatUserId = null;
               this.goodsInfo = null;
            }

            String menu;
            // buildMenuText gives null when only its header is left, and then no menu is queued.
            if((menu = this.buildMenuText()) != null) {
               Game2.menuQueue.addElement(menu);
            }
         }
      }

      // Keeps the offset from going negative after any of the moves above.
      if(this.scrollOffset[this.selectedChannel] < 0) {
         this.scrollOffset[this.selectedChannel] = 0;
      }

      return -1000;
   }

   public final void paint(Graphics g) {
      // The index of the first message drawn; index counts the rows drawn so far, so it can be
      // compared with selectedRow.
      int n = this.scrollOffset[this.selectedChannel];
      g.setClip(0, 0, Game2.screenWidth, Game2.screenHeight);
      Game2.drawBackground(g, "tou5", 0, 0, Game2.screenWidth, Game2.screenHeight);
      int yOffset = 0;
      this.paintTabs(g);
      int index = 0;

      // The loop stops only once yOffset already exceeds the list height, so the last row drawn
      // may reach past listBottom.
      for(int i = n; i < this.channelMessages[this.selectedChannel].size(); ++i) {
         MessageItem2 message = (MessageItem2)this.channelMessages[this.selectedChannel].elementAt(i);
         if(yOffset > this.listBottom - this.listTop) {
            break;
         }

         if(index == selectedRow[this.selectedChannel]) {
            g.setClip(0, this.listTop + yOffset, Game2.screenWidth - 13, message.height);
            g.setColor(2196636);
            g.fillRect(5, this.listTop + yOffset, Game2.screenWidth - 13, message.height);
         }

         message.paint(g, 5, this.listTop + yOffset);
         yOffset += message.height;
         ++index;
      }

      // The scroll bar appears when fewer rows were drawn than the channel holds; its position is
      // the absolute index of the highlighted message.
      if(index < this.channelMessages[this.selectedChannel].size()) {
         Game2.drawScrollBar(g, Game2.screenWidth - 11, this.listTop + 4, this.listBottom - this.listTop - 10, this.channelMessages[this.selectedChannel].size(), this.scrollOffset[this.selectedChannel] + selectedRow[this.selectedChannel]);
      }

      Game2.frame.drawSoftKeys(g, "\u4e92\u52a8", "\u53d6\u6d88", false);
      Game2.frame.drawBox(g, (Game2.screenWidth - 2 * Game2.fontWidth - 14) / 2, Game2.screenHeight - Game2.fontHeight - 10, 2 * Game2.fontWidth + 14, Game2.fontHeight + 5);
      g.setClip(0, 0, Game2.screenWidth, Game2.screenHeight);
      g.setColor(16777215);
      // Anchor 33 is HCENTER | BOTTOM in MIDP Graphics, so the text is centred on the bottom
      // strip.
      g.drawString("5\u952e\u53d1\u8a00", Game2.screenWidth / 2, Game2.screenHeight - 8, 33);
   }


   /**
    * Returns null when the tap was handled or the screen is blocked, and returns point unchanged
    * when nothing was hit or point is null.
    */
   public final int[] handlePointer(int[] point) {
      if(point != null) {
         if(Game2.isBlocked(this)) {
            return null;
         }

         // The two right-edge hotspots shift with Game2.tick % 4; taps there are passed to
         // handleKey as keys 50 and 56.
         if(Game2.hitTest(point, Game2.screenWidth - 20, 20 - Game2.tick % 4, 20, 20)) {
            this.handleKey(50);
            return null;
         }

         if(Game2.hitTest(point, Game2.screenWidth - 20, Game2.screenHeight - 20 + Game2.tick % 4, 20, 20)) {
            this.handleKey(56);
            return null;
         }

         // Walks down from scrollOffset, summing heights until the sum reaches the tap's y, so i -
         // 1 is the tapped row. Example with rows 20 high, listTop 30 and a tap at y 55: acc goes
         // 20 then 40, 55 > 70 fails, so row 1 is tapped.
         if(point[1] > this.listTop && point[1] < this.listBottom) {
            int acc = 0;
            int i = 0;

            // find the row under the pointer
            while(true) {
               if(point[1] > acc + this.listTop) {
                  if(this.scrollOffset[this.selectedChannel] + i < this.channelMessages[this.selectedChannel].size()) {
                     acc += ((MessageItem2)this.channelMessages[this.selectedChannel].elementAt(this.scrollOffset[this.selectedChannel] + i)).height;
                     ++i;
                     continue;
                  }

                  // Once the messages run out, i ends one past the last row, so i - 1 equals the
                  // number of rows left and is never below measureItems; the else branch then
                  // calls selectLast.
                  ++i;
               }

               if(i - 1 < this.measureItems(this.listBottom - this.listTop, true)) {
                  // Tapping the row that is already highlighted acts like key -6 and opens the
                  // menu.
                  if(selectedRow[this.selectedChannel] == i - 1) {
                     this.handleKey(-6);
                  } else {
                     selectedRow[this.selectedChannel] = i - 1;
                  }
               } else {
                  this.selectLast();
               }
               break;
            }

            return null;
         }

         // Tabs start at x 15 and are tabWidth wide each, so the cursor is (x - 15) / tabWidth.
         if(point[1] < this.listTop && point[0] > 15 && point[0] < 15 + this.visibleTabs * tabWidth) {
            this.tabCursor = (point[0] - 15) / tabWidth;
            this.selectedChannel = this.tabOffset + this.tabCursor;
            this.selectLast();
            return null;
         }

         // The bottom 30-pixel strip maps a left tap to key -6, a right tap to key -7 and a centre
         // tap to key 53.
         if(point[1] > Game2.screenHeight - 30 && point[1] < Game2.screenHeight && point[0] < Game2.fontWidth * 2 + 5) {
            this.handleKey(-6);
            return null;
         }

         if(point[1] > Game2.screenHeight - 30 && point[1] < Game2.screenHeight && point[0] > Game2.screenWidth - Game2.fontWidth * 2 - 5) {
            this.handleKey(-7);
            return null;
         }

         if(point[1] > Game2.screenHeight - 30 && point[1] < Game2.screenHeight && point[0] > Game2.screenWidth / 2 - Game2.fontWidth && point[0] < Game2.screenWidth / 2 + Game2.fontWidth) {
            this.handleKey(53);
            return null;
         }
      }

      return point;
   }

   public final byte getStatus(Vector requiresMouse) {
      return 0;
   }

   // line format: "name,id|name,id|..."
   public final void loadChannels(String line) {
      // Splits on '|' (code 124). The segment after the last separator is added after the loop, so
      // a line with no '|' still yields one channel.
      Vector channels = new Vector();
      int last = 0;

      for(int i = 0; i < line.length(); ++i) {
         if(line.charAt(i) == 124) {
            channels.addElement(line.substring(last, i));
            last = i + 1;
         }
      }

      channels.addElement(line.substring(last));
      channelNames = new String[channels.size()];
      channelIds = new String[channels.size()];
      channels.copyInto(channelNames);

      // Each entry is split at its first ',' (code 44) into name and id, so each entry must
      // contain a comma.
      for(int i = 0; i < channelNames.length; ++i) {
         channelIds[i] = channelNames[i].substring(channelNames[i].indexOf(44) + 1);
         channelNames[i] = channelNames[i].substring(0, channelNames[i].indexOf(44));
      }

      // The per-channel arrays are created only while channelEnabled is still null, which means on
      // the first load or after staticSuperCleaningRoutine.
      if(channelEnabled == null) {
         channelEnabled = new boolean[channelNames.length];
         scrollOffset = new int[channelNames.length];
         selectedRow = new int[channelNames.length];
         channelMessages = new Vector[channelNames.length];

         for(int i = 0; i < channelMessages.length; ++i) {
            channelMessages[i] = new Vector();
         }
      }

      // Example: screenWidth 176 and fontWidth 12 give (176 - 30) / (6 + 16) = 6 tabs, which is
      // then capped at the channel count.
      visibleTabs = (Game2.screenWidth - 30) / (Game2.fontWidth / 2 + 16);
      visibleTabs = visibleTabs > channelNames.length ? channelNames.length : visibleTabs;
      loadChannelSwitches();
   }

   private static void saveChannelSwitches() {
      // Stores one '1' or '0' per channel under "channelopen" and then persists the store.
      StringBuffer buf = new StringBuffer();

      for(int i = 0; i < channelEnabled.length; ++i) {
         buf.append(channelEnabled[i]?"1":"0");
      }

      Game2.store.put("channelopen", buf.toString());
      Game2.saveStore();
   }

   private static void loadChannelSwitches() {
      String saved;
      // Channels past the end of the saved string keep their current value, which is false on a
      // newly created array. With nothing saved, every channel is enabled.
      if((saved = (String)Game2.store.get("channelopen", 0)) != null) {
         for(int i = 0; i < saved.length() && i < channelEnabled.length; ++i) {
            if(saved.charAt(i) == 49) {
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

   private String buildMenuText() {
      // Each entry after the header has the form "|[command]label", and the menu code runs the
      // command in brackets.
      String result = "<menu(tou:5)>请选择操作";
      if(channelNames[this.selectedChannel].indexOf("\u7cfb\u7edf") < 0) {
         result = result + "|[\u001cc7]频道发言";
      }

      // Skips a user id that is null, "a", or the literal "null" that the joined message data
      // holds for a missing part.
      if(!"a".equals(this.chatUserId) && this.chatUserId != null && !this.chatUserId.equals("null")) {
         result = result + "|[\u001b<input(@)(x:chatfb 1 " + this.chatUserId + " )>请输入对话内容：]跟他私聊|" + "[chatfb 2 " + this.chatUserId + "]查看资料|" + "[chatfb 3 " + this.chatUserId + "]加为好友|" + "[chatfb 4 " + this.chatUserId + "]屏蔽此人";
      }

      if(this.goodsId != null && !this.goodsId.equals("null")) {
         result = result + "|[chatgoods check " + this.goodsId + "]查看" + this.goodsInfo;
      }

      if(channelNames[this.selectedChannel].indexOf("\u4e92\u52a8") >= 0) {
         result = result + "|[\u001bchannelsSet]设定频道";
      }

      if(channelNames[this.selectedChannel].indexOf("\u7cfb\u7edf") < 0) {
         result = result + "|[\u001cf1]圣旨聊天";
      }

      // The header alone is 18 characters and any entry adds more than 2, so a result shorter than
      // 20 means no entry was added.
      return result.length() < 20?null:result;
   }

   public static void showChannelSettings() {
      StringBuffer menu = new StringBuffer("<menu(tou:5)>设置各个频道开关");

      // Channels whose names contain either of the two marker substrings are left out. Each other
      // channel gets a "channelSet" command ending in its index, followed by its name and coloured
      // status.
      for(int j = 0; j < channelEnabled.length; ++j) {
         if(channelNames[j].indexOf("\u4e92\u52a8") < 0 && channelNames[j].indexOf("\u7cfb\u7edf") < 0) {
            menu.append("|[\u001bchannelSet" + j + "]修改");
            menu.append(channelNames[j]);
            menu.append("<");
            if(channelEnabled[j]) {
               menu.append("\u001b3\u63a5\u6536中\u001ba");
            } else {
               menu.append("\u001b1不接收\u001ba");
            }

            menu.append(">");
         }
      }

      Game2.menuQueue.addElement(menu.toString());
   }

   // the last character of the command is the channel index
   public static void toggleChannel(String command) {
      // Commands ending in '?' are ignored.
      if(!command.endsWith("?")) {
         // The index is read as a single decimal digit, so only channels 0 to 9 can be toggled
         // this way.
         int i = command.charAt(command.length() - 1) - 48;
         channelEnabled[i] = !channelEnabled[i];
         // Sends the whole switch string to the server, saves it locally, and then queues a
         // confirmation message that reuses the same buffer.
         StringBuffer buf = new StringBuffer("channelswitch ");

         for(int j = 0; j < channelEnabled.length; ++j) {
            if(channelEnabled[j]) {
               buf.append('1');
            } else {
               buf.append('0');
            }
         }

         Game2.sendCommand(buf.toString());
         saveChannelSwitches();
         buf.setLength(0);
         buf.append("<pmg>你开始");
         if(channelEnabled[i]) {
            buf.append("\u001b3接收\u001ba");
         } else {
            buf.append("\u001b1过滤\u001ba");
         }

         buf.append(channelNames[i]);
         buf.append("的信息了");
         Game2.menuQueue.addElement(buf.toString());
      }
   }

   public final void addChatMessage(String message) {
      // The displayed text is everything after the header that OptionParser.headerEnd locates.
      int start = OptionParser.headerEnd(message);
      String content = message.substring(start + 1);
      String channelId = parseChannelId(message);
      int channelIndex;
      // The "f1" id has no channel index (-1); the channelIndex < 0 test below lets it skip the
      // enabled check.
      if((channelIndex = findChannelIndex(channelId)) != -1 || "f1".equals(channelId)) {
         if(channelIndex < 0 || channelIndex >= channelNames.length || channelEnabled[channelIndex]) {
            String senderInfo = null;
            String senderId = null;
            String goodsContent = null;
            if(channelIds != null) {
               message.indexOf("(id:");
               // Runs only when "(goodsid:" is present. It then takes the text after the first
               // "id:" up to the next ')' and splits it at its first '|' into senderInfo and
               // senderId.
               int idx2 = message.indexOf("(goodsid:");
               if(idx2 != -1) {
                  String goodsData = message.substring(message.indexOf("id:") + 3, message.indexOf(")", message.indexOf("id:")));
                  int pipe = goodsData.indexOf("|");
                  senderInfo = goodsData.substring(0, pipe);
                  senderId = goodsData.substring(pipe + 1);
               }

               int nameIdx = message.indexOf("(name:");
               if(nameIdx != -1) {
                  goodsContent = message.substring(message.indexOf("name:") + 5, message.indexOf(")", message.indexOf("name:")));
               }
            }

            int textPos = 0;
            char mode = '9';
            int maxWidth = Game2.screenWidth - 16;
            MessageItem2 msgItem = new MessageItem2(57, this.listBottom);
            msgItem.data = senderId + "\u001b" + goodsContent + "\u001b" + senderInfo;

            // layout returns the next unread position. TextLine.lastColor carries the current
            // colour into the next wrapped line, so a colour run can span lines.
            while(textPos < content.length()) {
               TextLine line;
               textPos = (line = new TextLine()).layout(content, textPos, maxWidth, mode, '9');
               mode = TextLine.lastColor;
               msgItem.addLine(line);
            }

            // One MessageItem2 object is shared by every channel it is added to here: every
            // channel whose name lacks the marker substring.
            if("f1".equals(channelId)) {
               for(int i = 0; i < channelNames.length; ++i) {
                  if(channelNames[i].indexOf("\u7cfb\u7edf") < 0) {
                     this.addItem(msgItem, i);
                  }
               }
            } else if(channelIndex >= 0 && channelIndex < channelNames.length) {
               if(this.channelMessages != null) {
                  this.addItem(msgItem, channelIndex);
               }

               // Non-system messages of other channels are also copied into channel 0.
               if(channelIndex != 0 && channelNames[channelIndex].indexOf("\u7cfb\u7edf") < 0) {
                  this.addItem(msgItem, 0);
               }
            }

         }
      }
   }

   private void addItem(MessageItem2 msgItem, int channelIndex) {
      // Appends the item, then drops the oldest one past capacity. When the shown channel is
      // trimmed, the offset (or, failing that, the row) steps back one so the highlight stays on
      // the same message.
      this.channelMessages[channelIndex].addElement(msgItem);
      int capacity = channelIndex >= channelCapacity.length?20:channelCapacity[channelIndex];
      if(this.channelMessages[channelIndex].size() > capacity) {
         this.channelMessages[channelIndex].removeElementAt(0);
         if(this.selectedChannel == channelIndex) {
            if(this.scrollOffset[this.selectedChannel] > 0) {
               this.scrollOffset[this.selectedChannel]--;
            } else if(selectedRow[this.selectedChannel] > 0) {
               selectedRow[this.selectedChannel]--;
            }
         }
      }

      // Auto-follow: if the highlight sat on the previous newest message, now second to last, jump
      // to the new one. Example: size 10 after the add and row + offset 8 calls selectLast.
      if(this.selectedChannel == channelIndex && selectedRow[this.selectedChannel] + this.scrollOffset[this.selectedChannel] == this.channelMessages[this.selectedChannel].size() - 2) {
         this.selectLast();
      }

   }

   private static String parseChannelId(String message) {
      // Returns the text between "(chnl:" and the next ')'. A tag at position 0 is not accepted
      // because start must be above 0, and null comes back when the tag is absent.
      int start = message.indexOf("(chnl:");
      int end = message.indexOf(")", start + 1);
      if(start > 0 && end > start) {
         String channelId = message.substring(start + 6, end);
         return channelId;
      } else {
         return null;
      }
   }

   private static int findChannelIndex(String channelId) {
      // Linear search; returns -1 when the id is unknown or the channels are not loaded.
      if(channelIds != null && channelId != null) {
         for(int i = 0; i < channelIds.length; ++i) {
            if(channelIds[i] != null && channelId.equals(channelIds[i])) {
               return i;
            }
         }

         return -1;
      } else {
         return -1;
      }
   }

   private void paintTabs(Graphics g) {
      Game2.frame.drawBox(g, 0, this.listTop - 5, Game2.screenWidth, Game2.screenHeight - this.listTop - Game2.fontHeight - 12);
      g.setClip(0, 0, Game2.screenWidth, Game2.screenHeight);
      int xBase = 15;
      int colorCount = tabColors.length / 2;

      // Each tab is colorCount nested rectangles, each inset by c more on each side. The label is
      // the name's first character, drawn one pixel lower on the selected tab.
      for(int i = this.tabOffset; i < this.tabOffset + this.visibleTabs; ++i) {
         for(int c = 0; c < colorCount; ++c) {
            if(this.selectedChannel == i) {
               g.setColor(tabColors[c]);
            } else {
               g.setColor(tabColors[c + colorCount]);
            }

            g.fillRect(xBase + c, 0, tabWidth - 2 * c, Game2.fontHeight + 4 - 2 * c);
         }

         if(this.selectedChannel == i) {
            g.setColor(16777215);
            g.drawString(channelNames[i].substring(0, 1), xBase + 8, 2, 0);
         } else {
            g.setColor(12829635);
            g.drawString(channelNames[i].substring(0, 1), xBase + 8, 1, 0);
         }

         xBase += tabWidth;
      }

      // Arrows sit either side of the cursor tab and move outward by tick & 3. The right arrow is
      // the same image drawn through Nokia DirectGraphics with transform 0x2000 (FLIP_HORIZONTAL).
      int shake = Game2.tick & 3;
      g.drawImage(Game2.arrowImage, 15 + this.tabCursor * tabWidth - shake - 5, this.listTop - 10, 36);
      DirectGraphics dg;
      (dg = DirectUtils.getDirectGraphics(g)).drawImage(Game2.arrowImage, 15 + (this.tabCursor + 1) * tabWidth + shake + 5, this.listTop - 10, 40, '\u2000');
   }

   // counts how many messages fit into maxHeight, from the first shown one or backwards from the last one
   private int measureItems(int maxHeight, boolean fromSelected) {
      // Counts only messages that fit completely. Example with heights of 20 and maxHeight 50:
      // sums 20, 40, 60 > 50, so 2 is returned. It returns 0 when the first message alone is too
      // tall.
      int totalHeight = 0;
      int i;
      if(fromSelected) {
         for(i = this.scrollOffset[this.selectedChannel]; i < this.channelMessages[this.selectedChannel].size(); ++i) {
            totalHeight += ((MessageItem2)this.channelMessages[this.selectedChannel].elementAt(i)).height;
            if(totalHeight > maxHeight) {
               return i - this.scrollOffset[this.selectedChannel];
            }
         }

         return this.channelMessages[this.selectedChannel].size() - this.scrollOffset[this.selectedChannel];
      } else {
         for(i = this.channelMessages[this.selectedChannel].size() - 1; i >= 0; --i) {
            totalHeight += ((MessageItem2)this.channelMessages[this.selectedChannel].elementAt(i)).height;
            if(totalHeight > maxHeight) {
               return this.channelMessages[this.selectedChannel].size() - 1 - i;
            }
         }

         return this.channelMessages[this.selectedChannel].size();
      }
   }

   /**
    * Puts the newest message on the last fitting row. Example: 10 messages with 3 fitting gives
    * row 2 and offset 10 - 1 - 2 = 7.
    */
   public final void selectLast() {
      int visibleCount;
      if((visibleCount = this.measureItems(this.listBottom - this.listTop, false)) == 0) {
         selectedRow[this.selectedChannel] = 0;
         this.scrollOffset[this.selectedChannel] = 0;
      } else {
         selectedRow[this.selectedChannel] = visibleCount - 1;
         this.scrollOffset[this.selectedChannel] = this.channelMessages[this.selectedChannel].size() - 1 - selectedRow[this.selectedChannel];
      }
   }


   static {
      // Registers this class's load with MultiME and sets the capacities for channels 0 to 5.
      MultiME.classLoaded("gx");
      channelCapacity = new int[]{80, 40, 30, 20, 40, 50};
      tabColors = new int[]{12900056, 2831686, 4150642, 2172462, 0, 15199211, 7370108, 9082015, 6382439, 6975604};
      tabWidth = Game2.fontWidth / 2 + 16;
   }

   /**
    * Repeats the static initialiser's assignments.
    */
   public static void staticClinitSuperClone() {
      MultiME.classLoaded("gx");
      channelCapacity = new int[]{80, 40, 30, 20, 40, 50};
      tabColors = new int[]{12900056, 2831686, 4150642, 2172462, 0, 15199211, 7370108, 9082015, 6382439, 6975604};
      tabWidth = Game2.fontWidth / 2 + 16;
   }

   /**
    * Clearing channelEnabled makes the next loadChannels create the per-channel arrays again.
    */
   public static void staticSuperCleaningRoutine() {
      channelNames = null;
      channelIds = null;
      channelEnabled = null;
   }
}
