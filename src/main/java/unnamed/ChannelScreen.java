/*
 * Keeps a set of chat channels, each with its own bounded message list, and shows them as a
 * tabbed, scrollable screen. parseChannels builds the static name, id and enabled-flag arrays from
 * a server string and restores the flags from the record store. addMessage routes each incoming
 * line to one or more channel lists through addToChannel, which trims the list and keeps the view
 * on the newest message. drawScreen and drawTabs paint the selected channel from the per-channel
 * scrollOffsets and cursors, and handleKey and handlePointer move those, switch tabs, or build an
 * action menu from the highlighted message. The static arrays are shared by all instances, while
 * the lists and positions belong to each instance, so parseChannels must run before any drawing or
 * input.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class ChannelScreen implements InputListener2 {
static { MultiME.classLoaded("ev"); }
    /**
     * Top of the message area: one line height plus 10 pixels, leaving room for the tab strip
     * drawn from y 0.
     */
    public int topY = GameScreen.lineHeight + 10;
    /**
     * Bottom of the message area, 40 pixels plus a line height above the screen bottom; bottomY -
     * topY is the pixel height used for layout and scrolling.
     */
    public int bottomY = GameScreen.screenHeight - 40 - GameScreen.lineHeight;
    
    /**
     * Index into channelNames of the tab being shown; it also indexes scrollOffsets, cursors and
     * messageLists.
     */
    public int selectedChannel;
    /**
     * channelNames, channelIds and channelEnabled are parallel arrays filled by parseChannels and
     * shared by every instance.
     */
    public static String[] channelNames;
    public static String[] channelIds;
    public static boolean[] channelEnabled;
    /**
     * Number of tabs that fit across the screen, never more than the channel count.
     */
    public int visibleCount;
    /**
     * Channel index of the leftmost visible tab; firstChannel + columnOffset is the tab between
     * the arrows.
     */
    public int firstChannel;
    public int columnOffset;
    /**
     * Per channel, the index of the first message drawn.
     */
    public int[] scrollOffsets;
    /**
     * Per channel, the highlighted row counted from the scroll offset, so scrollOffsets + cursors
     * is the highlighted message's index.
     */
    public int[] cursors;
    /**
     * Per channel, a list of MessageItem objects, oldest first.
     */
    public Vector[] messageLists;
    // Maximum number of messages kept per channel
    public static int[] columnWidths = new int[] { 80, 40, 30, 20, 40, 50 };
    
    // First half: selected tab shades, second half: unselected tab shades
    public static int[] colors = new int[] { 12900056, 2831686, 4150642, 2172462, 0, 15199211,
    											 7370108, 9082015, 6382439, 6975604 };
    
    /**
     * Pixel width of one tab; the same formula divides the screen width in parseChannels.
     */
    public static int tabWidth = GameScreen.iconSize / 2 + 16;
    
    /**
     * goodsId, userName and goodsName are read from the highlighted message in handleKey and
     * decide which entries buildMenu adds.
     */
    public String goodsId;
    public String userName;
    public String goodsName;
    
    public final byte getRank(Vector vector) {
        return 0;
    }
    
    /**
     * Entries are separated by '|' and each has the form name,id, split at its first comma
     * (character 44), so "Chat,7" gives name Chat and id 7. Every entry must contain a comma,
     * because substring with an end of -1 throws.
     */
    public final void parseChannels(String data) {
        Vector values = new Vector();
        int start = 0;
        
        for (int i = 0; i < data.length(); i++) {
        	if (data.charAt(i) == '|') {
                values.addElement(data.substring(start, i));
                start = i + 1;
        	}
        }
        
        // The text after the last '|' is the final entry, so input with no '|' yields a single
        // channel.
        values.addElement(data.substring(start));
        channelNames = new String[values.size()];
        channelIds = new String[values.size()];
        values.copyInto(channelNames);
        
        for (int i = 0; i < channelNames.length; i++) {
        	channelIds[i] = channelNames[i].substring(channelNames[i].indexOf(44) + 1);
        	channelNames[i] = channelNames[i].substring(0, channelNames[i].indexOf(44));
        }
        
        // Per-channel state is created only while channelEnabled is null, so a later call keeps
        // the existing lists and their lengths; staticSuperCleaningRoutine clears it to force a
        // fresh allocation.
        if (channelEnabled == null) {
        	channelEnabled = new boolean[channelNames.length];
        	scrollOffsets = new int[channelNames.length];
        	cursors = new int[channelNames.length];
            
        	messageLists = new Vector[channelNames.length];
            for (int i = 0; i < messageLists.length; ++i) {
            	messageLists[i] = new Vector();
            }
        }

        // Example: screen width 240 and iconSize 32 give 210 / 32 = 6 tabs, which is then capped
        // to the channel count.
        visibleCount = (GameScreen.screenWidth - 30) / (GameScreen.iconSize / 2 + 16);
        visibleCount = visibleCount > channelNames.length ? channelNames.length : visibleCount;

        // Stored flags are applied after allocation, so they overwrite the fresh all-false array.
        loadChannelFlags();
    }
    
    /**
     * Writes one '1' or '0' per channel under the key channelopen, the format loadChannelFlags
     * reads back, and flushes the store.
     */
    private static void saveChannelFlags() {
        String pack = "";
        for (int i = 0; i < channelEnabled.length; i++) {
        	pack +=(channelEnabled[i] ? "1" : "0");
        }

        GameScreen.recordStore.setValue("channelopen", pack);
        GameScreen.flushStore();
    };
    
    /**
     * The stored string holds one '0'/'1' per channel, in channel order. Characters past
     * channelEnabled's length are ignored; a shorter one leaves the remaining channels as they were.
     */
    private static void loadChannelFlags() {
        String pack = (String) GameScreen.recordStore.getValue("channelopen", 0);
        if (pack != null) {
        	for (int i = 0; i < pack.length() && i < channelEnabled.length; i++) {
                if (pack.charAt(i) == '1') {
                    channelEnabled[i] = true;
                } else {
                    channelEnabled[i] = false;
                }
        	}
        } else {
        	// With nothing stored, every channel starts enabled.
        	for (int i = 0; i < channelEnabled.length; i++) {
                channelEnabled[i] = true;
        	}
        }
    };
    
    /**
     * Builds a menu string from a header and '|'-separated entries of the form [command]label,
     * each added only when its condition holds for the selected channel or the highlighted
     * message.
     */
    private String buildMenu() {
        String menu = "<menu(tou:5)>\u8bf7\u9009\u62e9\u64cd\u4f5c";
        
        // This entry and the one at the end are offered only on channels whose name lacks the
        // marker substring that also keeps channels out of f1 broadcasts and the settings list.
        if (channelNames[selectedChannel].indexOf("\u7cfb\u7edf") < 0) {
            menu = menu + "|[\u001cc7]\u9891\u9053\u53d1\u8a00";
        }
        
        // userName comes from string concatenation in addMessage, so a missing name arrives as the
        // text null rather than a null reference; both are rejected here, as is the value a.
        if (!("a".equals(userName) || userName == null || userName.equals("null"))) {
            menu = menu + "|[\u001b<input(@)(x:chatfb 1 " + userName + " )>\u8bf7\u8f93\u5165\u5bf9\u8bdd\u5185\u5bb9\uff1a" + "]\u8ddf\u4ed6\u79c1\u804a";
            menu = menu + "|[chatfb 2 " + userName + "]\u67e5\u770b\u8d44\u6599";
            menu = menu + "|[chatfb 3 " + userName + "]\u52a0\u4e3a\u597d\u53cb";
            menu = menu + "|[chatfb 4 " + userName + "]\u5c4f\u853d\u6b64\u4eba";
        }
        
        // The same concatenation is why goodsId is compared with the text null.
        if (goodsId != null && !goodsId.equals("null")) {
            menu = menu + "|[chatgoods check " + goodsId + "]\u67e5\u770b" + goodsName;
        }
        
        if (channelNames[selectedChannel].indexOf("\u4e92\u52a8") >= 0) {
            menu = menu + "|[\u001bchannelsSet]\u8bbe\u5b9a\u9891\u9053";
        }
        
        if (channelNames[selectedChannel].indexOf("\u7cfb\u7edf") < 0) {
            menu = menu + "|[\u001cf1]\u5723\u65e8\u804a\u5929";
        }
        
        // The header alone is 17 characters and every entry adds more, so a length under 20 means
        // no entry was added and no menu is shown.
        if (menu.length() < 20) return null;
        return menu;
    }
    
    /**
     * Posts a settings menu to GameScreen.messages with one entry per channel whose name has
     * neither marker substring; each command is channelSet followed by the channel index, which
     * toggleChannel handles, and each label shows the current state.
     */
    public static void showChannelSettings() {
        StringBuffer sb = new StringBuffer("<menu(tou:5)>\u8bbe\u7f6e\u5404\u4e2a\u9891\u9053\u5f00\u5173");
        for (int i = 0; i < channelEnabled.length; i++) {
        	if (channelNames[i].indexOf("\u4e92\u52a8") < 0 && channelNames[i].indexOf("\u7cfb\u7edf") < 0) {
        		sb.append("|[\u001bchannelSet" + i + "]\u4fee\u6539");
        		sb.append(channelNames[i]);
        		sb.append("<");
            
        		if (channelEnabled[i]) {
        			sb.append("\u001b3\u63a5\u6536\u4e2d\u001ba");
        		} else {
        			sb.append("\u001b1\u4e0d\u63a5\u6536\u001ba");
        		}
        		sb.append(">");
        	}
        }
        GameScreen.messages.addElement(sb.toString());
    };
    
    public static void toggleChannel(String cmd) {
        // A command ending in ? changes nothing.
        if (cmd.endsWith("?")) return;
        
        // Only the last character is read, as a digit: channelSet3 gives '3' - 48 = 3.
        int channelIndex = cmd.charAt(cmd.length() - 1) - 48;
        channelEnabled[channelIndex] = !channelEnabled[channelIndex];
        
        // The server gets the full flag string, e.g. channelswitch 1011 for four channels, and the
        // same flags are then saved locally.
        StringBuffer sb = new StringBuffer("channelswitch ");
        for (int i = 0; i < channelEnabled.length; i++) {
        	if (channelEnabled[i]) {
        		sb.append('1');
        	} else {
        		sb.append('0');
        	}
        }
        
        GameScreen.sendCommand(sb.toString());
        saveChannelFlags();
        
        // The buffer is reused for a confirmation line naming the channel and its new state.
        sb.setLength(0);
        sb.append("<pmg>\u4f60\u5f00\u59cb");
        
        if (channelEnabled[channelIndex]) {
        	sb.append("\u001b3\u63a5\u6536\u001ba");
        } else {
        	sb.append("\u001b1\u8fc7\u6ee4\u001ba");
        }
        
        sb.append(channelNames[channelIndex]);
        sb.append("\u7684\u4fe1\u606f\u4e86");
        
        GameScreen.messages.addElement(sb.toString());
    }
    
    /**
     * Takes the text after the position StringUtil3.indexOfColon returns, and the channel id from
     * a (chnl:...) tag. Lines with unknown ids other than f1, and lines for disabled channels, are
     * dropped before any layout.
     */
    public final void addMessage(String line) {
        String text = line.substring(StringUtil3.indexOfColon(line) + 1);
        String channel = parseChannelId(line);
        
        int channelIndex = indexOfChannel(channel);
        if (channelIndex == -1 && !"f1".equals(channel)) return;
        if (channelIndex >= 0 && channelIndex < channelNames.length && !channelEnabled[channelIndex]) return;

        String extra = null;
        String extraName = null;
        String goodsId = null;
        
        if (channelIds != null) {
        	line.indexOf("(id:");
        	
        	// A goodsid value, taken from the first id: up to the next ), must contain '|': the
        	// part before it becomes goodsId and the part after it replaces extra.
        	if (line.indexOf("(goodsid:") != -1) {
        		extra = line.substring(line.indexOf("id:") + 3, line.indexOf(")", line.indexOf("id:")));
            
        		int separatorPos = extra.indexOf("|");
            
        		goodsId = extra.substring(0, separatorPos);
        		extra = extra.substring(separatorPos + 1);
        	}
        	
        	// The name value runs from name: to the following ).
        	if (line.indexOf("(name:") != -1) {
        		extraName = line.substring(line.indexOf("name:") + 5, line.indexOf(")", line.indexOf("name:")));
        	}
        }

        int screenPos = 0;
        char bgColor = '9';
        int width = GameScreen.screenWidth - 16;

        MessageItem messageItem = new MessageItem(57, bottomY);
        // The three values are joined with ESC separators, and any null becomes the text null;
        // handleKey reads them back in this order into goodsId, userName and goodsName.
        messageItem.text = extra + "\u001b" + extraName + "\u001b" + goodsId;

        // Each RichText2 lays out text from screenPos within width pixels and returns where it
        // stopped; the escape colour left active by one part is passed to the next, so colours
        // carry across wrapped parts.
        while (screenPos < text.length()) {
            RichText2 article = new RichText2();
            screenPos = article.layoutText(text, screenPos, width, bgColor, '9');
            bgColor = RichText2.currentEscape;
            messageItem.addPart(article);
        }

        // An f1 message goes to every channel whose name lacks the marker substring.
        if ("f1".equals(channel)) {
            for (int i = 0; i < channelNames.length; i++) {
            	if (channelNames[i].indexOf("\u7cfb\u7edf") < 0) {
            		addToChannel(messageItem, i);
            	}
            }
        } else if (channelIndex >= 0 && channelIndex < channelNames.length) {
            if (messageLists != null) {
            	addToChannel(messageItem, channelIndex);
            }
            
            if (channelIndex != 0 && channelNames[channelIndex].indexOf("\u7cfb\u7edf") < 0) {
            	// A message for any other non-system channel is also copied into channel 0.
            	addToChannel(messageItem, 0);
            }
        }
    }
    
    /**
     * Appends and trims to the channel's cap: columnWidths gives it for channels 0-5 and 20 is
     * used beyond that, so channel 2 keeps 30 and a 31st message drops the oldest.
     */
    private void addToChannel(MessageItem messageItem, int channelIndex) {
        messageLists[channelIndex].addElement(messageItem);
        
        int maxNum;
        if (channelIndex >= columnWidths.length) { 
        	maxNum = 20;
        } else {
        	maxNum = columnWidths[channelIndex];
        }
        
        if (messageLists[channelIndex].size() > maxNum) {
        	messageLists[channelIndex].removeElementAt(0);
        
        	// Removing the first element shifts every index down by one; lowering the scroll
        	// offset, or the cursor when the offset is already 0, keeps the same message
        	// highlighted.
        	if (selectedChannel == channelIndex) {
        		if (scrollOffsets[selectedChannel] > 0) {
        			scrollOffsets[selectedChannel]--;
        		} else if (cursors[selectedChannel] > 0) {
        			cursors[selectedChannel]--;
        		}
        	}
        }
        
        // If the highlight sat on the previous last message, the view follows to the new one: with
        // 10 messages, offset 5 and cursor 4, the size becomes 11 and 5 + 4 = 9 = 11 - 2.
        if (selectedChannel == channelIndex && scrollOffsets[selectedChannel] + cursors[selectedChannel] == messageLists[selectedChannel].size() - 2) {
        	scrollToEnd();
        }
    }
    
    /**
     * Returns the text between (chnl: and the next ), or null; a tag at position 0 or one without
     * a closing bracket is not accepted.
     */
    private static String parseChannelId(String data) {
        int openPos = data.indexOf("(chnl:");
        int closePos = data.indexOf(")", openPos + 1);
        
        if (openPos > 0 && closePos > openPos) {
        	return data.substring(openPos + 6, closePos);
        }
        
        return null;
    }
    
    /**
     * Linear search of channelIds; returns -1 when the arrays are unset, the id is null or no id
     * matches.
     */
    private static int indexOfChannel(String channel) {
        if (channelIds != null && channel != null) {
        	for (int i = 0; i < channelIds.length; i++) {
        		if (channelIds[i] != null && channel.equals(channelIds[i])) {
        			return i;
        		}
        	}
        }
        
        return -1;
    }
    
    /**
     * Draws from the scroll offset downward until the accumulated height passes the message area
     * height, filling a highlight behind the cursor row.
     */
    public final void drawScreen(Graphics g) {
        int scrollPos = scrollOffsets[selectedChannel];
        
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        GameScreen.drawBackground(g, "tou5", 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        
        int y = 0;
        int displayCount = 0;
        
        drawTabs(g);

        for (int i = scrollPos; i < messageLists[selectedChannel].size(); ++i) {
        	MessageItem message = (MessageItem) messageLists[selectedChannel].elementAt(i);
            
        	// The check runs before drawing, so the last message drawn may extend past bottomY.
        	if (y > bottomY - topY) break;
            
        	if (displayCount == cursors[selectedChannel]) {
        		g.setClip(0, topY + y, GameScreen.screenWidth - 13, message.height);
        		g.setColor(2196636);
        		g.fillRect(5, topY + y, GameScreen.screenWidth - 13, message.height);
        	}
            
        	message.draw(g, 5, topY + y);
        	y += message.height;
            
        	++displayCount;
        }
        
        // The scroll bar appears only when fewer messages were drawn than the channel holds, and
        // it takes the highlighted index as its position.
        if (displayCount < messageLists[selectedChannel].size()) {
        	GameScreen.drawScrollBar(g, GameScreen.screenWidth - 11, topY + 4, bottomY - topY - 10, messageLists[selectedChannel].size(), (scrollOffsets[selectedChannel] + cursors[selectedChannel]));
        }
        
        GameScreen.softKeys.drawSoftKeys(g, "\u4e92\u52a8", "\u53d6\u6d88", false);
        GameScreen.softKeys.drawFrame(g, (GameScreen.screenWidth - 2 * GameScreen.iconSize - 14) / 2, GameScreen.screenHeight - GameScreen.lineHeight - 10, 2 * GameScreen.iconSize + 14, GameScreen.lineHeight + 5);
        
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.setColor(0xffffff);
        // Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM, centring the hint above the bottom
        // edge.
        g.drawString("5\u952e\u53d1\u8a00", GameScreen.screenWidth / 2, GameScreen.screenHeight - 8, 33);
    }
    
    /**
     * Applies one key to the selected channel's view and always returns -1000. Keys -7 and 35
     * unregister this screen from the input handler, but the rest of the method still runs.
     */
    public final int handleKey(int key) {
        int gameKey = GameScreen.mapKey(key);
        
        if (key == -7 || key == 35) {
        	GameScreen.inputHandler.listeners.removeElement(this);
        	GameScreen.inputHandler.pendingCount = 0;
        }
        
        if (key == 53) {
        	// Key 53 sends character 0x1C followed by the selected channel id.
        	GameScreen.sendCommand(new StringBuffer().append("\u001c").append(channelIds[selectedChannel]).toString());
        }
        else if (gameKey == 1) {
        	if (cursors[selectedChannel] > 0) {
        		cursors[selectedChannel]--;
        	} else if (scrollOffsets[selectedChannel] > 0) {
        		scrollOffsets[selectedChannel]--;
        	}
            
        	// After moving, the cursor is clamped to the number of messages that fully fit from
        	// the current offset, so it never points below the visible area.
        	if (cursors[selectedChannel] >= measureLines(bottomY - topY, true)) {
        		cursors[selectedChannel] = Math.max(0, measureLines(bottomY - topY, true) - 1);
        	}
        } else if (gameKey == 6) {
        	int maxLines = measureLines(bottomY - topY, true);
            
        	if (cursors[selectedChannel] < maxLines - 1) {
        		cursors[selectedChannel]++;
        	} else if (scrollOffsets[selectedChannel] + maxLines < messageLists[selectedChannel].size()) {
        		scrollOffsets[selectedChannel]++;
        	}
            
        	if (cursors[selectedChannel] >= measureLines(bottomY - topY, true)) {
        		cursors[selectedChannel] = Math.max(0, measureLines(bottomY - topY, true) - 1);
        	}
        } else if (key == - 6 || gameKey == 8) {
        	int pos = scrollOffsets[selectedChannel] + cursors[selectedChannel];
            
        	if (pos < messageLists[selectedChannel].size()) {
        		MessageItem messageItem = (MessageItem) messageLists[selectedChannel].elementAt(pos);
                
                UiUtil.startTokens(messageItem.text, 0, "\u001b");
                goodsId = UiUtil.nextToken();
                userName = UiUtil.nextToken();
                goodsName = UiUtil.nextToken();
                
        	} else {
        		goodsId = userName = goodsName = null;
        	}
            
        	String menuCommand = buildMenu();
        	if (menuCommand != null) GameScreen.messages.addElement(menuCommand);
        } else if (gameKey == 2) {
        	
        	if (columnOffset > 0) {
        		columnOffset--;
        	} else if (firstChannel > 0) {
        		firstChannel--;
        	} else {
        		columnOffset = visibleCount - 1;
        		firstChannel = channelNames.length - visibleCount;
        	}
            
        	if (selectedChannel > 0) {
        		selectedChannel--;
        	} else {
        		selectedChannel = channelNames.length - 1;
        	}
        	scrollToEnd();
            
        } else if (gameKey == 5) {
        	if (columnOffset < visibleCount - 1) {
        		columnOffset++;
        	} else if (firstChannel + columnOffset < channelNames.length - 1) {
        		firstChannel++;
        	}
            
        	if (selectedChannel < channelNames.length - 1) {
        		selectedChannel++;
        	} else {
        		selectedChannel = 0;
        		firstChannel = 0;
        		columnOffset = 0;
        	}
        	scrollToEnd();
        } else if (key == 48) {
        	scrollToEnd();
        }
        
        if (scrollOffsets[selectedChannel] < 0) {
        	scrollOffsets[selectedChannel] = 0;
        }
        
        return -1000;
    }
    
    /**
     * Takes a tap as {x, y}; returns null when the tap was consumed and the same array otherwise,
     * so the caller can pass it on.
     */
    public final int[] handlePointer(int[] plop) {
        if (plop == null) return plop;
        
        if (GameScreen.isLocked(this)) {
        	return null;
        } else if (GameScreen.inRect(plop, GameScreen.screenWidth - 20, 20 - GameScreen.frameCounter % 4, 20, 20)) {
        	handleKey(50);
            
        	return null;
        } else if (GameScreen.inRect(plop, GameScreen.screenWidth - 20, GameScreen.screenHeight - 20 + GameScreen.frameCounter % 4, 20, 20)) {
        	handleKey(56);
            
        	return null;
        } else if (plop[1] > topY && plop[1] < bottomY) {
            // Adds message heights from the scroll offset until they pass the tap's y; blobIndex -
            // 1 is then the tapped row, or one past the last message if the tap is below the list.
            int blobHeight = 0;
            int blobIndex = 0;
            
            while (plop[1] > blobHeight + topY) {
                if (scrollOffsets[selectedChannel] + blobIndex >= messageLists[selectedChannel].size()) {
                	++blobIndex;
                	break;
                }
                
                MessageItem nextMessageItem = (MessageItem) messageLists[selectedChannel].elementAt(scrollOffsets[selectedChannel] + blobIndex);
                blobHeight += nextMessageItem.height;
                ++blobIndex;
            }
            
            // A tap on a row that fits opens the menu if that row is already highlighted and
            // otherwise just highlights it; a tap beyond the rows that fit jumps to the newest
            // message.
            if (blobIndex - 1 < measureLines(bottomY - topY, true)) {
            	if (cursors[selectedChannel] == blobIndex - 1) {
            		handleKey(-6);
            	} else {
            		cursors[selectedChannel] = blobIndex - 1;
            	}
            } else {
            	scrollToEnd();
            }
            
            return null;
        } else if (plop[1] < topY && plop[0] > 15 && plop[0] < 15 + visibleCount * tabWidth) {
        	// Tap on a channel tab
        	columnOffset = (plop[0] - 15) / tabWidth;
        	// With tabWidth 32, x = 80 gives (80 - 15) / 32 = 2, the third visible tab.
        	selectedChannel = firstChannel + columnOffset;
        	scrollToEnd();
        	
        	return null;
        } else if (plop[1] > GameScreen.screenHeight - 30 && plop[1] < GameScreen.screenHeight && plop[0] < GameScreen.iconSize * 2 + 5) {
        	handleKey(-6);
        	
        	return null;
        } else if (plop[1] > GameScreen.screenHeight - 30 && plop[1] < GameScreen.screenHeight && plop[0] > GameScreen.screenWidth - GameScreen.iconSize * 2 - 5) {
        	handleKey(-7);
        	
        	return null;
        } else if (plop[1] > GameScreen.screenHeight - 30 && plop[1] < GameScreen.screenHeight && plop[0] > GameScreen.screenWidth / 2 - GameScreen.iconSize
        		&& plop[0] < GameScreen.screenWidth / 2 + GameScreen.iconSize) {
        	handleKey(53);
        	
        	return null;
        } else {
        	return plop;
        }
    }
    
    /**
     * Draws the frame, one tab per visible channel labelled with the first character of its name,
     * and two animated arrows around the current column.
     */
    private void drawTabs(Graphics g) {
    	GameScreen.softKeys.drawFrame(g, 0, topY - 5, GameScreen.screenWidth, GameScreen.screenHeight - topY - GameScreen.lineHeight - 12);
        
    	int xPos = 15;
        int width = tabWidth;
        int palNum = colors.length / 2;
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        
        for (int i = firstChannel; i < firstChannel + visibleCount; i++) {
        	// Each tab is palNum (5) nested rectangles, each inset one pixel per side and two
        	// pixels shorter, giving a bevel from the first or second half of colors depending on
        	// selection.
        	for (int j = 0; j < palNum; j++) {
        		if (selectedChannel == i) {
        			g.setColor(colors[j]);
        		} else {
        			g.setColor(colors[j + palNum]);
        		}
            
        		g.fillRect(xPos + j, 0, width - 2 * j, GameScreen.lineHeight + 4 - 2 * j);
        	}
        	if (selectedChannel == i) {
        		g.setColor(0xffffff);
        		// Anchor 0 is treated as TOP | LEFT; the selected label sits one pixel lower than
        		// the others.
        		g.drawString(channelNames[i].substring(0, 1), xPos + 8, 2, 0);
        	} else {
        		g.setColor(12829635);
        		g.drawString(channelNames[i].substring(0, 1), xPos + 8, 1, 0);
        	}
        	
        	xPos += width;
        }
        
        // frameCounter & 3 moves the arrows 0-3 pixels outward as frames advance.
        int swayaway = GameScreen.frameCounter & 3;
        // Anchor 36 is BOTTOM | LEFT, so this image starts 5 pixels plus the sway to the left of
        // the current tab's left edge.
        g.drawImage(GameScreen.arrowImage, 15 + columnOffset * width - swayaway - 5, topY - 10, 36);
        
        // Right arrow is the same image mirrored horizontally
        DirectGraphics gelgato = DirectUtils.getDirectGraphics(g);
        // Anchor 40 is BOTTOM | RIGHT and 8192 is DirectGraphics.FLIP_HORIZONTAL; the image ends 5
        // pixels plus the sway to the right of the tab's right edge.
        gelgato.drawImage(GameScreen.arrowImage, 15 + (columnOffset + 1) * width + swayaway + 5, topY - 10, 40, 8192);
    }
    
    /**
     * Counts the messages whose full height fits in maxRows pixels, either forward from the scroll
     * offset or backward from the newest message. For example, heights of 30 with maxRows 100 give
     * 3, because a fourth message reaches 120; if every remaining message fits, the remaining
     * count is returned.
     */
    private int measureLines(int maxRows, boolean fromBeginning) {
        int y = 0;
        
        if (fromBeginning) {
            for (int i = scrollOffsets[selectedChannel];i < messageLists[selectedChannel].size(); ++i) {
            	MessageItem messageItem = (MessageItem) messageLists[selectedChannel].elementAt(i);
            	y += messageItem.height;
            	if (y > maxRows) {
            		return i - scrollOffsets[selectedChannel];
            	}
            }
            
            return messageLists[selectedChannel].size() - scrollOffsets[selectedChannel];
        } else {
            // Backward mode counts from the newest message and returns the whole size when
            // everything fits.
            for (int i= messageLists[selectedChannel].size() -1; i >= 0; --i) {
            	MessageItem messageItem = (MessageItem) messageLists[selectedChannel].elementAt(i);
            	y += messageItem.height;
            	if (y > maxRows) {
            		return (messageLists[selectedChannel].size() - 1) - i;
            	}
            }
            
            return messageLists[selectedChannel].size();
        }
    }
    
    /**
     * Places the newest message, highlighted, on the last row that fits: size 10 with 3 fitting
     * rows gives cursor 2 and offset 7, showing messages 7 to 9.
     */
    public final void scrollToEnd() {
        int rowCount = measureLines(bottomY - topY, false);
        
        // Zero fitting rows, from an empty list or a newest message taller than the area, resets
        // both values to 0.
        if (rowCount == 0) {
        	cursors[selectedChannel] = 0;
        	scrollOffsets[selectedChannel] = 0;
            return;
        } else {
        	cursors[selectedChannel] = rowCount - 1;
        	scrollOffsets[selectedChannel] = messageLists[selectedChannel].size() - 1 - cursors[selectedChannel];
        }
    }

    /**
     * Re-runs the class's static setup, restoring the default caps, colours and a tab width
     * computed from the current iconSize.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ev");
        columnWidths = new int[] { 80, 40, 30, 20, 40, 50 };
        colors = new int[] { 12900056, 2831686, 4150642, 2172462, 0, 15199211,
        						7370108, 9082015, 6382439, 6975604 };
        tabWidth = GameScreen.iconSize / 2 + 16;
    }

    /**
     * Clears the shared channel arrays; the next parseChannels then allocates fresh per-channel
     * state because channelEnabled is null.
     */
    public static void staticSuperCleaningRoutine() {
        channelNames = null;
        channelIds = null;
        channelEnabled = null;
    }
}
