/*
 * Keeps private-message conversations in memory and in a record store, and drives their menus and
 * popups from text commands. handleCommand is the entry point: it opens the conversation list,
 * opens one conversation, takes replies, deletes conversations and hands incoming messages to
 * receiveMessage. receiveMessage parses a message and addMessage merges it into the conversations
 * Vector. Every change is written back through saveConversation or deleteConversation. The state
 * field records which screen is open, and other handlers read it to decide whether to refresh the
 * list or append to the open conversation.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import multime.MultiME;

public final class PrivateMessages
	implements Renderable
{
	/**
	 * After addMessage appends a new conversation it drops the first one once the size reaches
	 * this value, so with 22 the list settles at 21 conversations.
	 */
	public int maxConversations = 22;
	public Vector conversations;
	/**
	 * Largest message id seen, raised by addMessage and by loadConversations.
	 */
	public long maxMessageId;
	/**
	 * Starts at zero and is only lowered; each own reply takes this value minus one as its id, so
	 * reply ids stay negative.
	 */
	public long minMessageId;
	/**
	 * Sum of the conversations' unread counts, recomputed by buildListMenu and adjusted step by
	 * step elsewhere.
	 */
	public int unreadCount;
	private PopupBox listPopup;
	private PopupBox chatPopup;
	public ChatHistory currentConversation;
	// 0 idle, 1 conversation list shown, 2 conversation shown, 3 entering a reply
	public byte state;
	/**
	 * Set by buildListMenu to the last listed peer with unread messages; it keeps its old value
	 * when none are unread.
	 */
	public String lastUnreadPeer;
	/**
	 * When set, "back" from an open conversation returns to idle instead of reopening the list.
	 */
	public boolean closeOnBack;

	/**
	 * The Renderable methods do nothing here; the class shows itself only through the popups it
	 * passes to Game.screenManager.
	 */
	public final void paint(Graphics graphics)
	{
	}

	public final int handleKey(int i)
	{
		return 0;
	}

	public final int[] handlePointer(int[] ai)
	{
		return null;
	}

	public final byte runCommands(Vector vector)
	{
		return 0;
	}

	// Returns 1 when the command belongs to the private messages, otherwise 0
	public final byte handleCommand(String string)
	{
		// Mode 2 is set before the list is built and reset to 0 when there is nothing to show.
		if (string.startsWith("<imshow"))
		{
			Game.screenManager.mode = 2;
			if (!showConversationList())
			{
				Game.screenManager.mode = 0;
			}
			Game.screenManager.focusIndex = -1;
			return 1;
		}

		// Stored history messages are passed with markRead false, so they count as unread unless
		// their conversation is open.
		if (string.startsWith("<imold"))
		{
			return receiveMessage(string, false);
		}

		if (string.startsWith("<imAcc "))
		{
			int split;

			// The command is "<imAcc " + peer + " " + action, as produced by the menu that
			// buildListMenu builds; with no action the menu was left, so the screen goes idle.
			if ((split = string.indexOf(" ", 7)) < 0)
			{
				state = 0;
				Game.screenManager.mode = 0;

				return 1;
			}

			if (string.startsWith("look", split + 1))
			{
				chatPopup = new PopupBox(7);
				chatPopup.selectedIndex = -1;
				state = 2;

				String body = buildConversationView(string.substring(7, split));
				Game.screenManager.showContent(chatPopup, body, true);
			}
			else
			{
				if (string.startsWith("info", split + 1))
				{
					// The info, photo and fnd actions are sent to the server with the leading '<'
					// dropped.
					Game.sendCommand("~\u0016xx" + string.substring(1));
				}
				else
				{
					if (string.startsWith("photo", split + 1))
					{
						Game.sendCommand("~\u0016xx" + string.substring(1));
					}
					else
					{
						if (string.startsWith("fnd", split + 1))
						{
							Game.sendCommand("~\u0016xx" + string.substring(1));
						}
						else
						{
							if (string.startsWith("dsel", split + 1))
							{
								// The peer runs from index 7 to the last space. Its unread count
								// is subtracted before its record and list entry are removed, and
								// only the first matching conversation is deleted.
								String title = string.substring(7, string.lastIndexOf(' '));
								for (int i = 0; i < conversations.size(); i++)
								{
									ChatHistory contact = (ChatHistory)conversations.elementAt(i);
									if (title.equals(contact.senderName))
									{
										unreadCount -= contact.count;
										deleteConversation(contact);
										conversations.removeElement(contact);
										showConversationList();

										return 1;
									}
								}
							}
							else
							{
								if (string.startsWith("dall", split + 1))
								{
									// Asks for confirmation; the answer comes back as "<imSure"
									// followed by '1' or '0'.
									Game.messages.addElement("<pmg(x:\u001b<imSure)(g:X)(c:[1]{ok}\u786e\u5b9a|[0]{del}\u53d6\u6d88)>\u4f60\u786e\u5b9e\u8981\u5220\u9664\u001b1\u5168\u90e8\u001ba\u7684\u4fe1\u606f\u5417\uff1f");
								}
								else if (string.startsWith("flist", split + 1))
								{
									state = 0;
									Game.sendCommand("\u001cxy_flist");
								}
							}
						}
					}
				}
			}

			return 1;
		}

		if (string.startsWith("<imSure"))
		{
			// Index 7 is the character right after "<imSure"; '1' deletes the whole store and
			// clears every counter.
			if (string.charAt(7) == '1')
			{
				deleteConversation((ChatHistory)null);
				conversations.removeAllElements();
				Game.screenManager.mode = 0;
				state = 0;
				unreadCount = 0;
			}
			else
			{
				showConversationList();
			}

			return 1;
		}

		if (string.startsWith("<imMsg "))
		{
			// The command is "<imMsg " + peer + digit, from the buttons of buildConversationView;
			// a final '0' means back and anything else means reply.
			if (string.charAt(string.length() - 1) == '0')
			{
				if (closeOnBack)
				{
					state = 0;
				}
				else
				{
					showConversationList();
				}
			}
			else
			{
				String target = string.substring(7, string.length() - 1);

				// The input result comes back as "<im " + target + " say " + text, which the "<im
				// " branch below handles.
				String cmd =
					"<input(%)(64)(x:\u001b<im " + target + " say )>" + "\u4f60\u8981\u8bf4\u4ec0\u4e48\uff1f" + "(\u7a7a\u8f93\u5165\u8fd4\u56de)";

				Game.messages.addElement(cmd);

				state = 3;
			}

			return 1;
		}

		if (string.startsWith("<im "))
		{
			int split;

			if ((split = string.indexOf(" say ")) > 0)
			{
				// Text exists only when " say " is followed by at least one character; empty input
				// just puts the conversation popup back on screen.
				if (split < string.length() - 5)
				{
					Game.sendCommand("\u0016" + "x" + "x" + string.substring(1));

					// Own replies are stored under decreasing negative ids
					minMessageId -= 1L;
					// Record layout matches addMessage: id, text, unread flag, where "0" means
					// read.
					String[] msg = new String[3];
					msg[0] = "" + minMessageId;
					msg[1] = "\u4f60\u56de\u590d\u9053\uff1a" + string.substring(split + 5);
					msg[2] = "0";

					// currentConversation was set when buildConversationView opened this
					// conversation.
					currentConversation.records.addElement(msg);
					saveConversation(currentConversation);

					Game.screenManager.showContent(chatPopup, "<qmsg>" + msg[1], true);
				}
				else
				{
					if (chatPopup == null)
					{
						return 1;
					}

					if (!Game.screenManager.layers.contains(chatPopup))
					{
						Game.screenManager.layers.addElement(chatPopup);
					}
				}

				state = 2;
			}

			return 1;
		}

		return 0;
	}

	public final boolean showConversationList()
	{
		// Both popups are replaced, so repeated calls never stack menus on the layer list.
		if (chatPopup != null)
		{
			Game.screenManager.layers.removeElement(chatPopup);
			chatPopup = null;
		}

		String buddies;

		if ((buddies = buildListMenu()) != null)
		{
			state = 1;
			if (listPopup != null)
			{
				Game.screenManager.layers.removeElement(listPopup);
			}
			listPopup = Game.screenManager.openMenu(buddies, true);
			listPopup.left = 15;
			listPopup.top = 5;
			// The menu keeps 15 pixels of margin on each side.
			listPopup.width = Game.screenWidth - 30;
			listPopup.totalHeight = Game.screenHeight - 40;
			listPopup.frameStyle = 2;
			return true;
		}

		Game.screenManager.mode = 0;
		state = 0;

		Game.messages.addElement("<smg>{warn}\u76ee\u524d\u6ca1\u6709\u79c1\u804a\u6d88\u606f\u3002");

		return false;
	}

	public final void hide()
	{
		if (listPopup != null)
		{
			Game.screenManager.layers.removeElement(listPopup);
		}
		if (chatPopup != null)
		{
			Game.screenManager.layers.removeElement(chatPopup);
		}
		state = 0;
	}

	// Parses "(im:id\u001dpeer\u001dname\u001dinfo)...>text"
	public final byte receiveMessage(String oldString, boolean markRead)
	{
		String[] split = new String[7];

		int start = oldString.indexOf("(im:");
		int end = oldString.indexOf("\u001d", start);
		split[1] = oldString.substring(start + 4, end);

		start = end + 1;
		end = oldString.indexOf("\u001d", start);
		split[2] = oldString.substring(start, end);

		start = end + 1;
		end = oldString.indexOf("\u001d", start);
		split[3] = oldString.substring(start, end);

		start = end + 1;
		end = oldString.indexOf(")", start);
		split[4] = oldString.substring(start, end);

		start = oldString.indexOf(">", end + 1) + 1;
		split[5] = oldString.substring(start);

		// A message counts as read when its peer's conversation is open. markRead forces it to
		// read and also keeps it out of the open popup.
		boolean active = state == 2 && split[2].equals(currentConversation.senderName);
		split[6] = active ? "0" : "1";
		if (markRead)
		{
			active = false;
			split[6] = "0";
		}

		ChatHistory current;
		// addMessage returns null for an id the conversation already holds, so duplicates are not
		// saved again.
		if ((current = addMessage(split)) != null)
		{
			saveConversation(current);
		}

		if (state == 1)
		{
			showConversationList();
		}
		else
		{
			if (active)
			{
				Game.screenManager.showContent(chatPopup, "<qmsg>" + split[5], true);
			}
		}

		return 1;
	}

	public final String buildListMenu()
	{
		if (conversations.size() == 0)
		{
			return null;
		}

		// Building the list closes any open conversation and recounts unreadCount from the
		// per-conversation counts.
		currentConversation = null;
		unreadCount = 0;

		StringBuffer build = new StringBuffer(
			"<menu(x:\u001b<imAcc )(g:X)(c:[ look]\u67e5\u770b\u6d88\u606f|[ info]\u4ea4\u53cb\u4fe1\u606f|[ photo]\u001b3\u4ea4\u53cb\u76f8\u518c|[ fnd]\u52a0\u4e3a\u597d\u53cb|[ dsel]\u5220\u9664\u6d88\u606f)>" + "{p}\u79c1\u804a\u8bb0\u5f55|[ flist]\u597d\u53cb\u5217\u8868|[ dall]\u5168\u90e8\u5220\u9664");

		for (int i = 0; i < conversations.size(); i++)
		{
			ChatHistory conversation;
			conversation = (ChatHistory)conversations.elementAt(i);

			unreadCount += conversation.count;

			build.append("|");
			build.append("[");
			build.append(conversation.senderName);
			build.append("]");
			if (conversation.count > 0)
			{
				build.append("{nb}" + " ");
				lastUnreadPeer = conversation.senderName;
			}
			else
			{
				build.append("{b}" + " ");
			}
			build.append(conversation.content);
			build.append("[");
			build.append(conversation.extra);
			build.append("]");
			build.append("(");
			build.append(conversation.records.size());
			build.append(")");
			build.append("\u0018z");
		}

		return build.toString();
	}

	// Builds the view of one conversation and marks its messages as read
	private String buildConversationView(String val)
	{
		// The header embeds the peer, so the buttons return "<imMsg p11" or "<imMsg p10" for peer
		// "p1".
		StringBuffer encBuild = new StringBuffer("<qmsg(x:\u001b<imMsg " + val + ")(c:[1]\u56de\u590d|[0]\u8fd4\u56de)>");

		ChatHistory conversation = null;

		boolean found = false;
		for (int i = 0; i < conversations.size(); i++)
		{
			conversation = (ChatHistory)conversations.elementAt(i);
			if (val.equals(conversation.senderName))
			{
				found = true;
				break;
			}
		}

		// When the peer is unknown, only the header is returned and currentConversation is left
		// unchanged.
		if (!found)
		{
			return encBuild.toString();
		}

		for (int j = 0; j < conversation.records.size(); j++)
		{
			String[] array;
			array = (String[])conversation.records.elementAt(j);
			encBuild.append(array[1]);
			encBuild.append("\u001a");
			// Flags are cleared in memory, but the store is rewritten only when the unread count
			// was above zero.
			if ("1".equals(array[2]))
			{
				array[2] = "0";
			}
		}

		unreadCount -= conversation.count;
		if (conversation.count > 0)
		{
			conversation.count = 0;
			saveConversation(conversation);
		}

		currentConversation = conversation;

		return encBuild.toString();
	}

	// Returns the changed conversation, or null when the message is already known
	private ChatHistory addMessage(String[] array)
	{
		if (conversations == null)
		{
			conversations = new Vector();
		}

		long cur = 0L;
		// A non-numeric id makes parseLong throw, and the exception reaches the caller.
		if ((cur = Long.parseLong(array[1])) > maxMessageId)
		{
			maxMessageId = cur;
		}

		if (cur < 0L && minMessageId > cur)
		{
			minMessageId = cur;
		}

		int i = 0;
		for (i = 0; i < conversations.size(); i++)
		{
			ChatHistory conversation;
			conversation = (ChatHistory)conversations.elementAt(i);

			boolean same = false;
			boolean selected = false;
			// Conversations are matched by peer name, and messages within one by their id string.
			if (array[2].equals(conversation.senderName))
			{
				same = true;
				selected = false;

				for (int j = 0; j < conversation.records.size(); j++)
				{
					String[] msg;
					msg = (String[])conversation.records.elementAt(j);
					if (array[1].equals(msg[0]))
					{
						selected = true;
						break;
					}
				}
			}

			if (same)
			{
				if (!selected)
				{
					String[] current = new String[3];
					current[0] = array[1];
					current[1] = array[5];
					current[2] = array[6];

					conversation.records.addElement(current);

					if ("1".equals(array[6]))
					{
						conversation.count++;
						unreadCount++;
					}

					return conversation;
				}

				return null;
			}
		}

		ChatHistory result = new ChatHistory();
		result.senderName = array[2];
		result.records = new Vector();
		result.content = array[3];
		result.extra = array[4];

		String[] newMsg = new String[3];
		newMsg[0] = array[1];
		newMsg[1] = array[5];
		newMsg[2] = array[6];
		result.records.addElement(newMsg);

		conversations.addElement(result);
		// Example: with 22 as the limit, appending the 22nd conversation removes element 0, the
		// one with the lowest record id after loading.
		if (conversations.size() >= maxConversations)
		{
			deleteConversation((ChatHistory)conversations.elementAt(0));
			conversations.removeElementAt(0);
		}

		if ("1".equals(array[6]))
		{
			result.count = 1;
			unreadCount++;
		}

		return result;
	}

	private void loadConversations()
	{
		RecordStore store = null;
		RecordEnumeration recordEnum = null;
		// The Vector is created before the try block, so it is non-null even when the store cannot
		// be read.
		conversations = new Vector();
		try
		{
			store = MultiME.openRecordStore("ndshx2", true, "em");

			recordEnum = store.enumerateRecords(null, null, false);
			while (recordEnum.hasNextElement())
			{
				int id = recordEnum.nextRecordId();
				byte[] record = store.getRecord(id);

				ChatHistory data = new ChatHistory();
				data.parseRecords(record, id);
				if (maxMessageId < data.maxTime)
				{
					maxMessageId = data.maxTime;
				}
				if (minMessageId > data.minTime)
				{
					minMessageId = data.minTime;
				}

				// The enumeration order is not defined: keep the oldest (lowest record id) first,
				// as addMessage drops the first one.
				int at = conversations.size();
				// This is an insertion sort by record id: enumerated ids 5, 2, 9 give the order 2,
				// 5, 9.
				while (at > 0 && ((ChatHistory)conversations.elementAt(at - 1)).recordType > id)
				{
					at--;
				}
				conversations.insertElementAt(data, at);
			}
		}
		catch (Exception e)
		{
			// On failure, the conversations read so far stay in the list.
			e.printStackTrace();
		}
		finally
		{
			if (store != null)
			{
				try
				{
					store.closeRecordStore();
				}
				catch (Exception re)
				{
				}
			}
			if (recordEnum != null)
			{
				try
				{
					recordEnum.destroy();
				}
				catch (Exception re)
				{
				}
			}
		}
	}

	// Stores one conversation, or rewrites the whole store when given null
	private boolean saveConversation(ChatHistory conversation)
	{
		RecordStore store = null;

		try
		{
			// A loaded conversation overwrites its own record, whose id is kept in recordType; a
			// new one gets the id that addRecord returns. Below 2048 free bytes the user is
			// warned, but the save is still tried.
			if (conversation != null)
			{
				store = MultiME.openRecordStore("ndshx2", true, "em");

				if (store.getSizeAvailable() < 2048)
				{
					Game.messages.addElement("<pmg(g:X)>\u60a8\u7684\u5b58\u50a8\u7a7a\u95f4\u592a\u5c0f\uff0c\u8bf7\u9a6c\u4e0a\u5220\u9664\u65e0\u7528\u4fe1\u606f\uff0c\u5426\u5219\u5c06\u4e22\u5931\u6700\u65b0\u53d1\u9001\u7ed9\u60a8\u7684\u4fe1\u606f");
				}

				byte[] record = conversation.serialize();
				if (conversation.loaded)
				{
					store.setRecord(conversation.recordType, record, 0, record.length);
				}
				else
				{
					conversation.recordType = store.addRecord(record, 0, record.length);
				}
				conversation.loaded = true;
			}
			else
			{
				// Passing null deletes and recreates the store, then writes every conversation
				// again with a fresh record id.
				MultiME.deleteRecordStore("ndshx2", "em");
				store = MultiME.openRecordStore("ndshx2", true, "em");

				for (int i = 0; i < conversations.size(); i++)
				{
					conversation = (ChatHistory)conversations.elementAt(i);

					byte[] record = conversation.serialize();
					conversation.recordType = store.addRecord(record, 0, record.length);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();

			if (e instanceof RecordStoreFullException)
			{
				Game.messages.addElement("<pmg(g:X)>"
									 + "手机存储已满。请删除您的部分记录，以便空出空间。");
			}

			// Any failure returns false, and a full store also produces a notice for the user.
			return false;
		}
		finally
		{
			if (store != null)
			{
				try
				{
					store.closeRecordStore();
				}
				catch (Exception cre)
				{
				}
			}
		}

		return true;
	}

	// Deletes one stored conversation, or the whole store when given null
	private static boolean deleteConversation(ChatHistory conversation)
	{
		RecordStore store = null;

		try
		{
			// Passing null removes the whole store; a conversation that was never saved has no
			// record, so nothing is done for it.
			if (conversation == null)
			{
				MultiME.deleteRecordStore("ndshx2", "em");
			}
			else if (conversation.loaded)
			{
				store = MultiME.openRecordStore("ndshx2", true, "em");
				store.deleteRecord(conversation.recordType);
				store.closeRecordStore();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			if (store != null)
			{
				try
				{
					store.closeRecordStore();
				}
				catch (Exception cre)
				{
				}
			}
		}
		return true;
	}

	public PrivateMessages()
	{
		// Loading in the constructor makes the saved conversations available before the first
		// command arrives.
		loadConversations();
	}

	public static void staticClinitSuperClone()
	{
		// Makes the same MultiME.classLoaded call as the static initializer.
		MultiME.classLoaded("em");
	}

	public static void staticSuperCleaningRoutine()
	{
	}

	static
	{
		MultiME.classLoaded("em");
	}
}
