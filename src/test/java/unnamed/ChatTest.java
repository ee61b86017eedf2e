/*
 * Drives ChannelMenu and the private-message notice through server lines and Game.step, then
 * checks where chat lines are filed, which commands reach Game.outbox and what is still there
 * after a restart. Every test shares static state: the Game queues, settings, ChannelMenu.panel
 * and its channel flags. So clean() deletes the saved store, starts the game again and clears
 * those fields before each test. A restart inside a test repeats that reset without deleting the
 * store, so whatever is still found afterwards must have been saved.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Chat channels (ChannelMenu, ChatMessage) and private messages (PrivateMessages, ChatHistory). */
class ChatTest {
    /**
     * A <channel> line with four name,code pairs split by '|'. Their order gives tab indexes 0 to
     * 3, so code 11 is tab 1.
     */
    static final String CHANNELS = "<channel>综合,10|世界,11|系统,12|互动,13";

    @BeforeAll
    static void device() throws Exception {
        MicroEmuTestSupport.setUp();
    }

    @BeforeEach
    void clean() {
        try {
            // Deleting the store makes each test start with no saved settings or conversations. On
            // the first run there is nothing to delete, so the exception is ignored.
            RecordStore.deleteRecordStore("ndshx2");
        } catch (Exception e) {
            // none yet
        }
        Game.start();
        Game.mainScreen = null;
        Game.messages.removeAllElements();
        Game.outbox.removeAllElements();
        Game.screenManager.layers.removeAllElements();
        // With no network, commands are read back from Game.outbox.
        Game.network = null;
        Game.settings.remove("channelopen");
        ChannelMenu.panel = null;
        // Resets ChannelMenu's static fields, so the next <channel> line builds a fresh panel and
        // flag array.
        ChannelMenu.staticSuperCleaningRoutine();
    }

    @Test
    void channelLineLandsInItsTabAndInChannelZeroAndTheUserSpeaksThere() {
        ChannelMenu.handleTag(CHANNELS);
        // A channel line makes handleTag return false.
        assertFalse(ChannelMenu.handleTag("<msg(chnl:11)(name:Red)>Red: hi"));
        ChannelMenu.handleTag("<msg(chnl:10)(name:Red)>Red: to all");
        // Without a name part the line still lands in tab 2. Its text is long enough to wrap.
        ChannelMenu.handleTag("<msg(chnl:12)>" + "long system notice that has to wrap onto a second line");
        // Code 99 is not one of the four channels, and the counts below show it is filed in no
        // tab.
        ChannelMenu.handleTag("<msg(chnl:99)>unknown channel");
        ChannelMenu panel = ChannelMenu.panel;
        assertEquals(1, panel.channelMessages[1].size());
        // The tag joins three parts with the escape character; only the middle, name part is
        // filled here.
        assertEquals("null\u001bRed\u001bnull", ((ChatMessage) panel.channelMessages[1].elementAt(0)).tag);
        // the world line and the channel-0 line, each once; system lines stay in their own tab
        assertEquals(2, panel.channelMessages[0].size());
        assertEquals(1, panel.channelMessages[2].size());
        // A wrapped line is two rows of fontHeight + 2 pixels each, e.g. 2 * (12 + 2) = 28 with a
        // 12-pixel font.
        assertEquals(2 * (Game.fontHeight + 2), ((ChatMessage) panel.channelMessages[2].elementAt(0)).height);

        assertTrue(ChannelMenu.open());
        Game.step(new int[] {-4, 53}, null);   // next tab, then 5 speaks in it
        assertEquals("\u001c11", Game.outbox.lastElement());
        Game.step(new int[] {35}, null);       // # closes the panel
        assertFalse(Game.screenManager.layers.contains(panel));
    }

    @Test
    void switchedOffChannelDropsItsLinesAndTheSwitchSurvivesARestart() {
        ChannelMenu.handleTag(CHANNELS);
        // The on/off menu comes back as a line on Game.messages, not as a command on the outbox.
        ChannelMenu.handleTag("channelsSet");
        String menu = (String) Game.messages.lastElement();
        assertTrue(menu.indexOf("[\u001bchannelSet1]") > 0);
        assertTrue(menu.indexOf("channelSet2") < 0 && menu.indexOf("channelSet3") < 0);

        // Turns tab 1 off. The mask sent has one digit per channel in tab order: 1011 for codes
        // 10, 11, 12, 13 with 11 off.
        ChannelMenu.handleTag("channelSet1");
        ChannelMenu.handleTag("channelSet?");  // back out of the menu: no change
        assertEquals("channelswitch 1011", Game.outbox.lastElement());
        assertEquals(1, Game.outbox.size());
        ChannelMenu.handleTag("<msg(chnl:11)(name:Red)>Red: hi");
        // With code 11 off, its line is dropped both from its own tab and from tab 0.
        assertEquals(0, ChannelMenu.panel.channelMessages[1].size());
        assertEquals(0, ChannelMenu.panel.channelMessages[0].size());

        Game.settings.remove("channelopen");
        ChannelMenu.panel = null;
        ChannelMenu.staticSuperCleaningRoutine();
        Game.start();
        ChannelMenu.handleTag(CHANNELS);
        // Only the saved "channelopen" setting outlives the reset above, so the flag must come
        // from it.
        assertFalse(ChannelMenu.channelEnabled[1]);
        assertTrue(ChannelMenu.channelEnabled[0]);
    }

    @Test
    void aSwitchMaskSavedForMoreChannelsIsReadForTheChannelsOfNow() {
        // Five digits for four channels: the first four are read, so the second digit 0 still
        // turns code 11 off.
        Game.settings.put("channelopen", "10111");  // saved when the server sent five channels
        ChannelMenu.handleTag(CHANNELS);
        assertTrue(ChannelMenu.channelEnabled[0]);
        assertFalse(ChannelMenu.channelEnabled[1]);
    }

    @Test
    void theLeftKeyAfterMovingOnAnEmptyChannelOpensTheChannelMenu() {
        ChannelMenu.handleTag(CHANNELS);
        assertTrue(ChannelMenu.open());
        // -1 is up and -6 is the left soft key. On the empty tab the left key queues a menu line
        // rather than sending anything.
        Game.step(new int[] {-1, -6}, null);  // up, then the left soft key
        assertTrue(((String) Game.messages.lastElement()).startsWith("<menu(tou:5)>"));
    }

    @Test
    void privateMessageIsReadAnsweredAndReadBackAfterARestart() {
        Game.messages.addElement("<imold(im:5\u001d2001\u001dRed\u001dLv10)>hi");
        Game.step(null, null);
        PrivateMessages notice = Game.screenManager.notice;
        assertEquals(1, notice.unreadCount);

        Game.messages.addElement("<imshow");
        Game.messages.addElement("<imAcc 2001 look");
        Game.messages.addElement("<imMsg 20011");
        Game.messages.addElement("<im 2001 say hello");
        Game.step(null, null);
        assertEquals("\u0016xxim 2001 say hello", Game.outbox.lastElement());
        assertEquals(0, notice.unreadCount);

        // Both the received line and the reply are read back after the restart, so both were
        // saved; each record's second field holds the text.
        Game.start();
        ChatHistory red = (ChatHistory) Game.screenManager.notice.conversations.elementAt(0);
        assertEquals("2001", red.senderName);
        assertEquals(0, red.count);
        assertEquals("hi", ((String[]) red.records.elementAt(0))[1]);
        assertTrue(((String[]) red.records.elementAt(1))[1].endsWith("hello"));
    }

    @Test
    void atMostTwentyOneConversationsAreKeptAlsoAfterARestart() {
        // 25 conversations, from senders 3000 to 3024.
        for (int i = 0; i < 25; i++) {
            Game.messages.addElement("<imold(im:" + (i + 1) + "\u001d" + (3000 + i) + "\u001dP\u001d1)>hi");
        }
        Game.step(null, null);
        assertEquals(21, Game.screenManager.notice.conversations.size());
        // 25 - 21 = 4 of the oldest are dropped, senders 3000 to 3003, which leaves 3004 first.
        assertEquals("3004", ((ChatHistory) Game.screenManager.notice.conversations.elementAt(0)).senderName);

        Game.start();
        assertEquals(21, Game.screenManager.notice.conversations.size());
        Game.messages.addElement("<imold(im:26\u001d3025\u001dP\u001d1)>hi");
        // A 22nd conversation after the restart pushes out 3004, the oldest of those read back.
        Game.step(null, null);
        // still the oldest one goes
        assertEquals("3005", ((ChatHistory) Game.screenManager.notice.conversations.elementAt(0)).senderName);
    }
}
