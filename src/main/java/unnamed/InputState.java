/*
 * Runs the front screens before play as a state machine in the static screenState: 0 is the title
 * screen with a five-entry side menu, 60 and 100 offer two side-by-side choices, and 80 is a
 * three-slot carousel of characters built from a server message. Key and touch input reach
 * handleKey, directly or through handleTouch, which moves the selection and queues commands on
 * AccessStamp.commandQueue or sends requests. Incoming text messages pass through filterMessages
 * into handleMessage, which switches states and fills items through parseMenu or resetMenu. paint
 * draws the current state and also advances the animations, so slotPositions, slotFlags, animTimer
 * and frameCountdown change once per painted frame. onResult and handleLine choose a server and
 * line from text stored in AccessStamp.settings.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class InputState implements InputListener {
    /**
     * Holds the current screen: 0, 60, 80 and 100 are handled by input, and paint also groups 110
     * with 60; static, so it is shared by all instances and reset by staticSuperCleaningRoutine.
     */
    public static int screenState;
    public Image freeImage;
    public Image currentBackImage;
    public Image coverImage;
    public Image registImage;
    public Image quickEnterImage;
    public Image backImage;
    public Image lightImage;
    public Image logoImage;
    public Image wordImage;
    public Image groundImage;
    public Image menuBackImage;
    public Image markImage;
    public Image smokeImage;
    public Image blankImage;
    public Image ribbonImage;
    public Image starImages[] = new Image[2];
    public Image cloudImage;
    /**
     * Three slots stored as pairs: x of slot n at index 2n and y at 2n+1; the constructor replaces
     * this array with a fresh one of the same size.
     */
    public int slotPositions[] = new int[6];
    /**
     * Per-slot bobbing direction for drawCharacter: true moves the slot up (y decreasing), false
     * moves it down.
     */
    public boolean slotFlags[];
    /**
     * Set by the constructor when a stored setting exists and does not begin with character 31
     * (0x1f); selects quickEnterImage over registImage and adds account lines to the connection
     * text.
     */
    public boolean hasAccount = false;
    /**
     * Row of the title-screen menu, kept in 0..4 with wraparound by handleKey and clamped to 4 by
     * touch.
     */
    public static int menuIndex;
    /**
     * Up to three characters: resetMenu fills the first two, parseMenu as many as the message
     * supplies; unfilled entries stay null and drawing code checks for that.
     */
    public Actor3 items[];
    /**
     * Wrap bound for carousel moves; parseMenu always sets it to 3.
     */
    public int itemCount;
    public String playerName;
    /**
     * Last menu text given to parseMenu; the right soft key in state 60 re-parses it to return to
     * the carousel, and when null the state-60 right soft key label is drawn as null.
     */
    public String lastMenuText;
    /**
     * Set once a create reply arrives; it changes what confirming in state 60 sends.
     */
    public boolean created;
    /**
     * Text before the first dot of the version name, drawn at the top right of the title screen.
     */
    public String serverPrefix;
    /**
     * Frames left in a carousel scroll: set to 9 per move, moves are ignored while it is nonzero,
     * and paint counts it down.
     */
    public int animTimer;
    /**
     * Drives a one-time play of a sequence on the highlighted slot; the frame shown is totalFrames
     * minus this value, so it plays from frame 0 upward.
     */
    public int frameCountdown;
    public int totalFrames;
    public boolean scrollRight;
    /**
     * In states 60 and 100 this is 0 or 1 and flips on any direction; in state 80 it is the front
     * slot, 0..itemCount-1.
     */
    public int selectedIndex;
    /**
     * Front slot at the start of a carousel scroll, used to pick which slots move; updated when
     * the scroll finishes.
     */
    public int lastSelected;
    /**
     * Both rest heights come from the screen height: with a height of 320, centerX is 160 and
     * centerY is 240; resetSlots uses them as the y of slot 1 and slot 0.
     */
    public int centerX;
    public int centerY;
    private MenuItem textBox;
    public int prevSelection;
    public static int loginMode;
    public static boolean loggingIn;
    public Random random;
    /**
     * Height of the highlight frame drawn by drawCharacter and of the matching touch rectangles;
     * it starts at 76 and any excess over 76 lifts the frame's top so its bottom stays put.
     */
    private int cursorOffset;
    public static int selectedLine;
    public static String serverName;
    public int scrollX;
    public int scrollOffset;
    public int scrollY;
    public int frameIndex;

/**
 * Registers the class with MultiME and starts in login mode 1; staticClinitSuperClone repeats
 * exactly these two steps.
 */
static
    {
        MultiME.classLoaded("");
        loginMode = 1;
    }

    /**
     * Builds the screen in state 0 with menu row 0: loads every image, derives serverPrefix,
     * detects a stored account and sets slot rest positions.
     */
    public InputState() {
        // centerX and centerY use the screen height as it stands on entry, before this constructor
        // sets the size to 240 by 320 further down.
        centerX = AccessStamp.screenHeight / 2;
        centerY = 3 * AccessStamp.screenHeight / 4;
        String[] arrStr = { "", "", "",
                "" };
        textBox = new MenuItem();
        prevSelection = 0;
        random = new Random();
        cursorOffset = 76;
        frameIndex = 0;
        if (serverPrefix == null)
        {
            String text = AccessStamp.getVersionName(null);
            // The version name must contain a dot; without one indexOf gives -1 and substring
            // throws StringIndexOutOfBoundsException.
            int dotIndex = text.indexOf(".");
            serverPrefix = text.substring(0x0, dotIndex);
        }
        textBox.init("", 0x0, 0x3e8, '0', '0');
        AccessStamp.loadImage("crane");
        freeImage = AccessStamp.loadImage("cgFree");
        ribbonImage = AccessStamp.loadImage("cgRibbon");
        menuBackImage = AccessStamp.loadImage("cgmenuback");
        // Loads "star1" and "star2" into the two entries.
        for (byte b=0;b<2;++b) {
            starImages[b]=AccessStamp.loadImage(new StringBuffer().append("star").append(b+1).toString());
        }
        coverImage = AccessStamp.loadImage("coverMenu");
        registImage = AccessStamp.loadImage("regist");
        quickEnterImage = AccessStamp.loadImage("quickEnter");
        lightImage = AccessStamp.loadImage("cgLight");
        logoImage = AccessStamp.loadImage("cgLogo");
        wordImage = AccessStamp.loadImage("cgWord");
        groundImage = AccessStamp.loadImage("");
        smokeImage = AccessStamp.loadImage("cgsmoke");
        markImage  = AccessStamp.loadImage("choosemark");
        backImage  = AccessStamp.loadImage("cgBack2");
        blankImage = AccessStamp.loadImage("");
        currentBackImage = backImage;
        // All six coordinates start at zero until resetSlots or layoutSlots places them.
        slotPositions = new int[6];
        slotFlags = new boolean[3];
        AccessStamp.screenWidth = 240;
        AccessStamp.screenHeight = 320;
        // Slot 1 starts moving up while slots 0 and 2 start moving down, so the two choice slots
        // bob out of phase.
        slotFlags[1] = true;
        cloudImage = AccessStamp.loadImage("cloud");
        String account2 = (String) AccessStamp.settings.get("", AccessStamp.frameCounter);
        if (account2 != null && account2.charAt(0) != 31)
        {
            hasAccount = true;
        }
        if (!hasAccount)
        {
            // Without an account the two choice slots get their rest positions now; with one they
            // wait for a later layout.
            resetSlots();
        }
        items = new Actor3[3];
        screenState = 0;
        menuIndex = 0;
    }

    /**
     * Always returns -1000; -1000 passed in is ignored, raw codes -6 and -7 act as the left and
     * right soft keys, and other codes are mapped through getGameAction and compared with the MIDP
     * game-action numbers UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8.
     */
    public final int handleKey(final int keyCode1) {
        if (keyCode1 == -1000) {
            return -1000;
        }
        final int keyCode2 = (keyCode1 == -1000) ? -1000 : AccessStamp.getGameAction(keyCode1);
        if (screenState == 0) {
            // Up or left moves to the previous row; from row 0 it wraps to row 4.
            if (keyCode2 == 2 || keyCode2 == 1) {
                --menuIndex;
                if (menuIndex < 0) {
                    menuIndex = 4;
                }
            }
            else if (keyCode2 == 5 || keyCode2 == 6) {
                ++menuIndex;
                if (menuIndex > 4) {
                    menuIndex = 0;
                }
            }
            else if ((keyCode2 == 8 || keyCode1 == -6)) {
                // Row 0 clears the city id and queues a text describing the account and connection
                // type.
                if (menuIndex == 0) {
                    AccessStamp.cityId = null;
                    this.buildConnectionInfo();
                }
                else if (menuIndex == 1) {
                    AccessStamp.cityId = null;
                    final String user = (String)AccessStamp.settings.get("", AccessStamp.frameCounter);
                    final String word = (String)AccessStamp.settings.get("", AccessStamp.frameCounter);
                    // If either stored value is missing, a ConnectionCheck in mode 2 takes over;
                    // otherwise an input prompt naming <logon is queued, and handleMessage later
                    // splits the reply into user and password.
                    if (user == null || word == null) {
                        ConnectionCheck.mode = 2;
                        new ConnectionCheck();
                    }
                    else {
                        final String prompt = "<input2(x:\u001b<logon)(t:\u8bf7\u8f93\u5165)(24-0)(24-1)>\u60a8\u7684\u8d26\u53f7";
                        String request;
                        // A stored value starting with character 31 counts as no account, so the
                        // prompt is sent without prefilled fields.
                        if (user != null && user.charAt(0) != '\u001f') {
                            request = new StringBuffer().append(prompt).append("").append(user).append("").append(word).toString();
                        }
                        else {
                            request = new StringBuffer().append(prompt).append("").toString();
                        }
                        final String string = new StringBuffer().append(request).append("").toString();
                        AccessStamp.commandQueue.addElement(string);
                    }
                }
                else if (menuIndex == 2) {
                    final byte[] b = AccessStamp.readResource("");
                    // The resource bytes are decoded in place, with the low eight bits of their
                    // length as the second argument, before being read as UTF-8 and shown in the
                    // message box.
                    AccessStamp.decode(b, (byte)(b.length & 0xFF));
                    try {
                        final String text = new String(b, "UTF-8");
                        AccessStamp.messageBox.show(new StringBuffer().append("").append(text).toString());
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else if (menuIndex == 3) {
                    // Row 3 shows the connection type followed by four entries, each prefixed with
                    // "|[" and its index 0..3.
                    String text = new StringBuffer().append("").append(AccessStamp.connectionType).append("").append("").append("").toString();
                    String[] arrStr = { "", "", "",
                            "" };
                    for (int i = 0; i < arrStr.length; ++i) {
                        text = new StringBuffer().append(text).append("|[").append(i).append("").append(arrStr[i]).toString();
                    }
                    AccessStamp.messageBox.show(text);
                }
                else if (menuIndex == 4) {
                    ErrorDialog errorDialog = new ErrorDialog();
                }
            }
        }
        else if (screenState == 60) {
            // Any direction flips between the two choices, since selectedIndex is only ever 0 or 1
            // here.
            if (keyCode2 == 2 || keyCode2 == 5 || keyCode2 == 1 || keyCode2 == 6) {
                selectedIndex ^= 0x1;
            }
            else if (keyCode1 == -6 || keyCode2 == 8) {
                String tempString = items[selectedIndex].spriteId + "";
                // After a create reply, confirming sends the 1-based choice, returns to the title
                // screen and sets waitState 60.
                if (created) {
                    String str3 = (new StringBuffer().append("").append(1 + selectedIndex).append("")).toString();
                    AccessStamp.sendRequest(str3);
                    screenState = 0;
                    AccessStamp.waitState = 60;
                } else {
                    AccessStamp.sendRequest("");
                }
            }
            else if (keyCode1 == -7 && lastMenuText != null) {
                parseMenu(lastMenuText);
            }
        }
        else if (screenState == 80) {
            if (keyCode2 == 2) {
                // A move is accepted only when no scroll is running; it starts a 9-frame scroll
                // and wraps, so with itemCount 3 pressing left from 0 gives 2.
                if (animTimer == 0) {
                    --selectedIndex;
                    animTimer = 9;
                    scrollRight = false;
                    if (selectedIndex < 0) {
                        selectedIndex = itemCount - 1;
                    }
                }
            }
            else if (keyCode2 == 5) {
                if (animTimer == 0) {
                    ++selectedIndex;
                    animTimer = 9;
                    scrollRight = true;
                    if (selectedIndex >= itemCount) {
                        selectedIndex = 0;
                    }
                }
            }
            else if (keyCode1 == -6 || keyCode2 == 8) {
                // Confirming a named character stays in state 80, snaps the slots, and queues a
                // menu whose entry sends selectChar with the 1-based slot; an empty or missing
                // slot opens the two-choice screen instead.
                if (items[selectedIndex] != null && !"".equals(items[selectedIndex].name)) {
                    screenState = 80;
                    layoutSlots();
                    final String cmdStr2 = "<menu(s)(nonum)(g:a)(c)>|[\u001bselectChar" + (selectedIndex + 1) + "" + (selectedIndex + 1) + "";
                    AccessStamp.commandQueue.addElement(cmdStr2);
                }
                else {
                    resetMenu();
                }
            }
            else if (keyCode1 == -7) {
                // The right soft key clears the status line and returns to the title screen, and
                // dropping lastMenuText means state 60 can no longer return to this carousel.
                AccessStamp.statusText = "";
                AccessStamp.statusCode = 0;
                screenState = 0;
                lastMenuText = null;
            }
        }
        else if (screenState == 100) {
            if (keyCode2 == 2 || keyCode2 == 6 || keyCode2 == 5 || keyCode2 == 1) {
                selectedIndex ^= 0x1;
            }
            else if (keyCode1 == -6 || keyCode2 == 8) {
                // Choice 0 connects in login mode 1 and choice 1 in login mode 2, each playing
                // sound 1.
                if (selectedIndex == 0) {
                    loginMode = 1;
                    AccessStamp.connect();
                    AccessStamp.screen.soundPlayer.play(1, false);
                }
                else if (selectedIndex == 1) {
                    loginMode = 2;
                    AccessStamp.connect();
                    AccessStamp.screen.soundPlayer.play(1, false);
                }
            }
            else if (keyCode1 == -7) {
                AccessStamp.sendRequest("");
            }
        }
        return -1000;
    }

    /**
     * Given a touch point (array[1] is its y), acts for states 0, 60, 80 and 100 and returns null;
     * other states return the point unhandled; with no point it only checks for a long press on
     * the title screen.
     */
    public final int[] handleTouch(final int[] array) {
        if (array != null) {
            if (screenState == 0) {
                if (AccessStamp.isInRect(array, 161, 208, 80, 276) == !false) {
                    // Menu rows are 17 pixels tall from y 208, so a touch at y 242 gives row 2;
                    // anything below row 4 is clamped to 4.
                    menuIndex = (array[1] - 208) / 17;
                    if (menuIndex > 4) {
                        menuIndex = 4;
                    }
                    // The first tap on a row selects it and a second tap on the same row confirms
                    // it; key presses change menuIndex without updating prevSelection.
                    if (prevSelection != menuIndex) {
                        prevSelection = menuIndex;
                    } else {
                        handleKey(-6);
                    }
                }
                return null;
            }
            if (screenState == 80) {
                if (AccessStamp.isLeftSoftKeyTouched(array)) {
                    handleKey(-6);
                } else if (AccessStamp.isRightSoftKeyTouched(array)) {
                    handleKey(-7);
                }
                // A touch on the frame area around slot 0 scrolls the carousel left, like the left
                // key, but only when no scroll is running.
                if (AccessStamp.isInRect(array, slotPositions[0] - 30, slotPositions[1] - 30, 10 + cloudImage.getWidth(), cursorOffset) == !false && animTimer == 0) {
                    --selectedIndex;
                    animTimer = 9;
                    scrollRight = false;
                    if (selectedIndex < 0) {
                        selectedIndex = itemCount - 1;
                    }
                }
                return null;
            }
            if (screenState == 100) {
                if (AccessStamp.isLeftSoftKeyTouched(array)) {
                    handleKey(-6);
                } else if (AccessStamp.isRightSoftKeyTouched(array)) {
                    handleKey(-7);
                }
                // These rectangles match the highlight frame that drawCharacter draws around slot
                // 1 and slot 0, so touching either frame selects that choice.
                if (AccessStamp.isInRect(array, slotPositions[2] - cloudImage.getWidth() / 2, slotPositions[3] - (26 + AccessStamp.fontHeight) - (cursorOffset - 76), 10 + cloudImage.getWidth(), cursorOffset) == !false) {
                    selectedIndex = 1;
                }
                else if (AccessStamp.isInRect(array, slotPositions[0] - cloudImage.getWidth() / 2, slotPositions[1] - (26 + AccessStamp.fontHeight) - (cursorOffset - 76), 10 + cloudImage.getWidth(), cursorOffset) == !false) {
                    selectedIndex = 0;
                }
                return null;
            }
            if (screenState == 60) {
                if (AccessStamp.isLeftSoftKeyTouched(array)) {
                    handleKey(-6);
                } else if (AccessStamp.isRightSoftKeyTouched(array)) {
                    handleKey(-7);
                }
                if (AccessStamp.isInRect(array, slotPositions[2] - cloudImage.getWidth() / 2, slotPositions[3] - (26 + AccessStamp.fontHeight) - (cursorOffset - 76), 10 + cloudImage.getWidth(), cursorOffset) == !false) {
                    selectedIndex = 1;
                }
                else if (AccessStamp.isInRect(array, slotPositions[0] - cloudImage.getWidth() / 2, slotPositions[1] - (26 + AccessStamp.fontHeight) - (cursorOffset - 76), 10 + cloudImage.getWidth(), cursorOffset) == !false) {
                    selectedIndex = 0;
                }
                return null;
            }
        }
        else if (AccessStamp.touchPoint != null) {
            // A press held for more than 7 frames in the lower-left area while no message is
            // showing confirms the menu; clearing the touch afterwards makes it fire once per
            // press.
            if (screenState == 0 && AccessStamp.isInRect(AccessStamp.touchPoint, 3, 180, 82, 315) && AccessStamp.touchDuration > 7 && AccessStamp.messageBox.messages.size() == 0) {
                handleKey(-6);
                AccessStamp.touchPoint = null;
                AccessStamp.touchDuration = 0;
            }
            return null;
        }
        return array;
    }

    /**
     * Passes each string element to handleMessage and removes the ones it consumes; the index only
     * advances past kept elements, because removal shifts the next element into the same position.
     */
    public final byte filterMessages(final Vector vector) {
        int index = 0;
        byte filteredMessage = 0;
        while (index < vector.size()) {
            Object message = vector.elementAt(index);
            filteredMessage = 0;
            // Array elements are never handled here and stay in the vector.
            if (!message.getClass().isArray()) {
                filteredMessage = this.handleMessage((String)message);
            }
            if(filteredMessage != 0) {
                if (vector.size() > index) {
                    vector.removeElementAt(index);
                }
                // handleMessage returns only 0 or 1, so this loop processes the whole vector and
                // returns 0.
                if (filteredMessage < 0) {
                    return filteredMessage;
                }
            } else {
                index++;
            }
        }
        return 0;
    }

    /**
     * Dispatches a message by its prefix and returns 1 when it is consumed, otherwise 0; an active
     * ConnectionCheck sees every message first.
     */
    private byte handleMessage(final String msg) {
        if (ConnectionCheck.active && ConnectionCheck.handleMessage(msg) > 0) {
            return 1;
        }
        if (msg.startsWith("<logon")) {
            int separatorIndex = msg.indexOf('\u001e');
            if (separatorIndex == -1) {
                screenState = 0;
            } else {
                final String user = msg.substring(6, separatorIndex);
                final String password = msg.substring(separatorIndex + 1);
                // A missing separator or an empty field returns to the title screen; otherwise
                // both are stored, loggingIn is set, "<getua>0" is queued and the screen waits in
                // state 60.
                if (user.length() == 0 || password.length() == 0) {
                    screenState = 0;
                } else {
                    AccessStamp.accountStore.put("", user);
                    AccessStamp.accountStore.put("", password);
                    loggingIn = !false;
                    AccessStamp.commandQueue.addElement("<getua>0");
                    AccessStamp.waitState = 60;
                }
            }
            return 1;
        } else {
            if (msg.startsWith("<r>charset")) {
                parseMenu(msg);
                AccessStamp.waitState = -1;
                return 1;
            }
            if (msg.startsWith("<r>cnt")) {
                AccessStamp.waitState = -1;
                return 1;
            } else {
                // With a known city id, the stored borough text is searched for that city's line;
                // while logging in, the borough text itself is queued as a command; otherwise a
                // server and line are picked at random and selectLine is sent with the 1-based
                // line.
                if (msg.startsWith("<r>finish_getua")) {
                    if (AccessStamp.cityId != null) {
                        onResult((String) AccessStamp.settings.get("borough", AccessStamp.frameCounter), AccessStamp.cityId);
                    } else if (loggingIn) {
                        final String regionIdString = (String) AccessStamp.settings.get("borough",
                                AccessStamp.frameCounter);
                        AccessStamp.commandQueue.addElement(regionIdString);
                    } else {
                        onResult((String) AccessStamp.settings.get("borough", AccessStamp.frameCounter), null);
                        AccessStamp.sendRequest(new StringBuffer().append("\u001bselectLine").append(selectedLine + 1).toString());
                    }
                    return 1;
                }
                if (msg.startsWith("<r>create")) {
                    resetMenu();
                    AccessStamp.waitState = -1;
                    if (msg.indexOf("") > 0) {
                        created = !false;
                    }
                    return 1;
                }
                // The name is everything after the 5-character tag; it is sent with the 1-based
                // choice, and the screen moves to state 60 (0x3c) with slots reset; an empty name
                // reopens the two-choice screen.
                if (msg.startsWith("<name")) {
                    if (msg.length() > 0x5) {
                        playerName = msg.substring(0x5);
                        AccessStamp.sendRequest(new StringBuffer().append("<create>").append(selectedIndex + 1).append(":").append(playerName).toString());
                        screenState = 0x3c;
                        resetSlots();
                        AccessStamp.waitState = 0x3c;
                        AccessStamp.screen.soundPlayer.play(1, false);
                    } else {
                        resetMenu();
                    }
                    return 1;
                }
                if (msg.startsWith("sendData1")) {
                    AccessStamp.connect();
                    return 1;
                }
                if (msg.startsWith("sendData2")) {
                    AccessStamp.connect();
                    return 1;
                }
                if (msg.startsWith("back")) {
                    screenState = 0;
                    return 1;
                }
                // Without both stored credentials a ConnectionCheck in mode 0 starts; otherwise
                // the saved city id, server and line are reloaded and a menu offering the last
                // server is queued, and the line setting must parse as an int or parseInt throws.
                if (msg.startsWith("setted")) {
                    loggingIn = false;
                    String strWord1 = (String) AccessStamp.settings.get("", 0);
                    String strWord2 = (String) AccessStamp.settings.get("", 0);
                    if (strWord1 == null || strWord2 == null) {
                        ConnectionCheck.mode = 0;
                        new ConnectionCheck();
                    } else {
                        AccessStamp.cityId = (String) AccessStamp.settings.get("cityID", AccessStamp.frameCounter);
                        serverName = (String) AccessStamp.settings.get("server", AccessStamp.frameCounter);
                        selectedLine = Integer.parseInt((String) AccessStamp.settings.get("line", AccessStamp.frameCounter));
                        final String menuText = "<menu(b)>\u9009\u62e9\u670d\u52a1\u5668|[\u001bsendData2]\u4e0a\u6b21\u767b\u5f55\u7684" + serverName + selectedLine + "";
                        AccessStamp.commandQueue.addElement(menuText);
                    }
                    return 1;
                }
                if (msg.startsWith("selectLine")) {
                    selectedLine = Integer.parseInt(msg.substring(10));
                    char lineChar;
                    if (selectedLine >= 10) {
                        lineChar = (char)(97 + selectedLine - 10);
                    } else {
                        lineChar = (char)(48 + selectedLine);
                    }
                    // the fourth character of the city id carries the line
                    char[] tempCharacterArray = AccessStamp.cityId.toCharArray();
                    // Requires a city id of at least four characters; a null city id makes
                    // toCharArray throw.
                    tempCharacterArray[3] = lineChar;
                    AccessStamp.cityId = new String(tempCharacterArray);
                    String user = (String) AccessStamp.settings.get("", 0);
                    String password = (String) AccessStamp.settings.get("", 0);
                    // Connects when logging in or when both credentials are stored; otherwise the
                    // two-choice items are rebuilt and the screen is switched to state 100,
                    // overriding the state 60 that resetMenu sets.
                    if (loggingIn || user != null && password != null) {
                        AccessStamp.connect();
                    } else {
                        resetMenu();
                        screenState = 100;
                    }
                    return 1;
                }
                // This branch and the selectChar branch fall through to return 0, so
                // filterMessages leaves these messages in the vector.
                if (msg.startsWith("updateLine")) {
                    if (AccessStamp.settings.get("105", AccessStamp.frameCounter) == null) {
                        StringUtil.start(null);
                    } else {
                        AccessStamp.commandQueue.addElement("<ua>finish_1");
                    }
                    AccessStamp.waitState = 1;
                } else if (msg.startsWith("selectChar")) {
                    // Forwards everything after the 10-character prefix as a request and plays
                    // sound 1.
                    String str3 = new StringBuffer().append("").append(msg.substring(10)).toString();
                    AccessStamp.sendRequest(str3);
                    AccessStamp.screen.soundPlayer.play(1, false);
                } else if (msg.startsWith("userwt")) {
                    // Builds the same logon prompt as title-menu row 1, prefilled unless the
                    // stored value is missing or starts with character 31, and clears the city id
                    // first.
                    AccessStamp.cityId = null;
                    String prompt = "<input2(x:\u001b<logon)(t:\u8bf7\u8f93\u5165)(24-0)(24-1)>\u60a8\u7684\u8d26\u53f7";
                    String strWord1 = (String) AccessStamp.settings.get("", AccessStamp.frameCounter);
                    String str4 = (String) AccessStamp.settings.get("", AccessStamp.frameCounter);
                    String string = "";
                    if (strWord1 != null && strWord1.charAt(0) != '\u001f') {
                        string = string + "" + strWord1 + "" + str4;
                    }
                    String str5 = prompt + string + "";
                    AccessStamp.commandQueue.addElement(str5);
                    return 1;
                }
            }
        }
        return 0;
    }

    /**
     * Queues a text made of optional account lines followed by the connection type, with an extra
     * hint appended only for type 0.
     */
    private void buildConnectionInfo() {
        StringBuffer buffer = new StringBuffer("");
        if (hasAccount) {
            buffer.append("\u60a8\u5f53\u524d\u7684\u7528\u6237\u540d\u662f\uff1a\u001b3");
            buffer.append(AccessStamp.settings.get("", AccessStamp.frameCounter));
            buffer.append("");
            buffer.append(AccessStamp.settings.get("", AccessStamp.frameCounter));
            buffer.append("");
        }
        buffer.append("\u60a8\u5f53\u524d\u7684\u8fde\u63a5\u65b9\u5f0f\u662f\uff1a\u001b3");
        String[] netTypes = { "", "", "" };
        // An out-of-range connection type is reset to 0 in AccessStamp itself, not just for this
        // text, keeping the array index within 0..2.
        if (AccessStamp.connectionType < 0 || AccessStamp.connectionType > 2) {
            AccessStamp.connectionType = 0;
        }
        buffer.append(netTypes[AccessStamp.connectionType]);
        if (AccessStamp.connectionType == 1) {
            buffer.append("");
        } else if (AccessStamp.connectionType == 2) {
            buffer.append("");
        } else {
            buffer.append("\u001b0\uff0c\u5982\u679c\u6b64\u8fde\u63a5\u65e0\u6cd5\u8fdb\u5165\u6e38\u620f\uff0c\u8bf7\u5728\u7f51\u7edc\u8bbe\u7f6e\u4e2d\u5c1d\u8bd5\u66f4\u6362\u5176\u4ed6\u8fde\u63a5\u65b9\u5f0f\u3002");
        }
        String tempString = buffer.toString();
        AccessStamp.commandQueue.addElement(tempString);
    }

    /**
     * Sets up the two-choice screen: two new characters with sprite ids 19 and 18 and empty part
     * lists, the third entry null, choice 0, and the slots at rest positions.
     */
    private void resetMenu() {
        items = new Actor3[3];
        int[] firstParts = {};
        int[] secondParts = {};
        items[0] = createItem("", 19, firstParts);
        items[1] = createItem("", 18, secondParts);
        selectedIndex = 0;
        screenState = 60;
        resetSlots();
    }

    /**
     * Builds the carousel from a message whose entries start after its first 12 characters and are
     * split at "|"; each entry has an id after its first character up to ']', then a comma list, a
     * ':' and the name.
     */
    private void parseMenu(String menu) {
        lastMenuText = menu;
        items = new Actor3[3];
        int i = 0;
        String[] entries = UiUtil2.split(menu.substring(12), "|");
        for (int b = 0; b < entries.length && i < items.length; b++) {
            int indexBracket = entries[b].indexOf(']');
            String id = entries[b].substring(1, indexBracket);
            entries[b] = entries[b].substring(indexBracket + 1);
            indexBracket = entries[b].indexOf(':');
            String text = entries[b].substring(indexBracket + 1);
            // The parsed list supplies both the sprite id, its first value, and the part list;
            // entry "[7]3,12,4,5:Bob" gives id "7", values 12,4,5, sprite 12 and name "Bob"; each
            // entry needs ']', ':' and at least one value or the parsing throws.
            int[] v = parseInts(entries[b].substring(0, indexBracket));
            items[i] = createItem(text, v[0], v);
            items[i].id = id;
            i++;
        }
        // The count stays 3 even when fewer entries arrive; the missing slots remain null, and
        // confirming on one opens the two-choice screen.
        itemCount = 3;
        selectedIndex = 0;
        screenState = 80;
        lastSelected = 0;
        layoutSlots();
    }

    // the first number is the count of the values that follow
    private static int[] parseInts(String s) {
        String[] nums = UiUtil2.split(s, ",");
        // The count is clamped to 0..(fields - 1), and empty fields leave a 0, so "5,1,,3" yields
        // 1, 0, 3 when the split keeps the empty field.
        int len = Integer.parseInt(nums[0]);
        if (len < 0) {
            len = 0;
        } else if (len > nums.length - 1) {
            len = nums.length - 1;
        }
        int[] result = new int[len];
        for (int i = 0; i < result.length; i++) {
            if (nums[i + 1] == null || nums[i + 1].length() == 0) {
                continue;
            }
            result[i] = Integer.parseInt(nums[i + 1]);
        }
        return result;
    }

    /**
     * Makes a visible character facing direction 1 with the given name and sprite id, which is
     * truncated to a short; the part list is replaced only when non-null.
     */
    private static Actor3 createItem(final String text, final int spriteId, final int[] array) {
        final Actor3 actor2Item = new Actor3();
        actor2Item.visible = (!false);
        actor2Item.setName(text);
        actor2Item.spriteId = (short)spriteId;
        if (array != null) {
            actor2Item.parts = array;
        }
        actor2Item.direction = 1;
        // A state outside 0..4096 is reduced to its low 12 bits.
        if (actor2Item.state < 0 || actor2Item.state > 4096) {
            actor2Item.state &= 4095;
        }
        return actor2Item;
    }

    /**
     * Draws one frame and advances animation state as it goes; anchors follow MIDP Graphics, where
     * 20 is TOP|LEFT, 36 is BOTTOM|LEFT, 17 is TOP|HCENTER and 24 is TOP|RIGHT.
     */
    public final void paint(final Graphics graphics) {
        // A pending message box covers every state except the carousel.
        if (AccessStamp.messageBox.messages.size() > 0 && screenState != 80) {
            graphics.setClip(0, 0, AccessStamp.screenWidth, AccessStamp.screenHeight);
            drawImageAt(graphics, backImage);
            AccessStamp.drawMessageBox(graphics, "", 0, 0, AccessStamp.screenWidth, AccessStamp.screenHeight);
            return;
        }
        graphics.setClip(0, 0, AccessStamp.screenWidth, AccessStamp.screenHeight);
        if (screenState == 0) {
            drawImageAt(graphics, currentBackImage);
            drawHeader(graphics, 0, 0);
            graphics.setClip(0, 0, AccessStamp.screenWidth, AccessStamp.screenHeight);
            graphics.drawImage(freeImage, 0, AccessStamp.screenHeight - 2, 36);
            graphics.setClip(0, 0, AccessStamp.screenWidth, AccessStamp.screenHeight);
            drawSideButtons(graphics);
            final String serverText = new StringBuffer().append("").append(serverPrefix).toString();
            AccessStamp.drawString(graphics, serverText, AccessStamp.screenWidth - 3, 3, 24);
            drawMarquee(graphics);
            return;
        }
        graphics.setClip(0, 0, AccessStamp.screenWidth, AccessStamp.screenHeight);
        drawImageAt(graphics, backImage);
        drawMarquee(graphics);
        if (screenState != 60 && screenState != 110) {
            if (screenState == 80) {
                // The panel sits 3/10 of the height above the middle: with a height of 320 that is
                // 160 - 96 = 64, and it is drawn 25 pixels higher still.
                int panelY = AccessStamp.screenHeight / 2 - (AccessStamp.screenHeight * 3 / 10);
                int textWidth = AccessStamp.font.stringWidth(new StringBuffer().append("").append(serverName).append(selectedLine).append("").toString());
                int panelWidth = AccessStamp.font.stringWidth("");
                if (textWidth > panelWidth) {
                    panelWidth = textWidth;
                }
                AccessStamp.screen.drawPanel(graphics, (AccessStamp.screenWidth - panelWidth - 10) / 2, panelY - 25, panelWidth + 10, 10 + 2 * AccessStamp.fontHeight);
                AccessStamp.drawColoredString(graphics, AccessStamp.screenWidth / 2, panelY - 20, new StringBuffer().append("").append(serverName).append(selectedLine).append("").toString(), 16777215, 17);
                AccessStamp.drawColoredString(graphics, AccessStamp.screenWidth / 2, panelY - 20 + AccessStamp.fontHeight, "", 16777215, 17);
                // During a scroll each slot moves a fixed step per frame for 9 frames: the two
                // front-facing slots by 3 and the back slot by 6 the other way, about the 30 and
                // 60 pixels between layout positions.
                if (animTimer > 0) {
                    if (scrollRight) {
                        drawScroller(graphics, wrapIndex(0 + lastSelected, 3), 3, 3, -20, true);
                        drawScroller(graphics, wrapIndex(1 + lastSelected, 3), 3, 3, -20, true);
                        drawScroller(graphics, wrapIndex(2 + lastSelected, 3), 3, -6, -20, false);
                    } else {
                        drawScroller(graphics, wrapIndex(2 + lastSelected, 3), 3, -3, -20, true);
                        drawScroller(graphics, wrapIndex(0 + lastSelected, 3), 3, -3, -20, true);
                        drawScroller(graphics, wrapIndex(1 + lastSelected, 3), 3, 6, -20, false);
                    }
                    animTimer--;
                    // On the last scroll frame the slots snap to the new layout, and
                    // frameCountdown is primed from sequence 20 of the first item's frame set so
                    // the new front character plays that sequence once.
                    if (animTimer == 0) {
                        layoutSlots();
                        lastSelected = selectedIndex;
                        FrameSet frameSet = null;
                        if (items[0] != null) {
                            frameSet = Actor3.getFrameSet(items[0].spriteId);
                            if (frameSet != null) {
                                totalFrames = frameSet.sequences[20].length;
                                frameCountdown = totalFrames;
                            }
                        }
                    }
                } else {
                    // At rest the two back slots bob between h/2-32 and h/2-27 with sequence 3,
                    // and the front slot bobs between h/2+12 and h/2+17 with the highlight frame,
                    // playing sequence 20 before falling back to 3.
                    drawCharacter(graphics, wrapIndex(1 + selectedIndex, 3), 3, 3, 1, AccessStamp.screenHeight / 2 - 27, AccessStamp.screenHeight / 2 - 32, 4, false);
                    drawCharacter(graphics, wrapIndex(2 + selectedIndex, 3), 3, 3, 1, AccessStamp.screenHeight / 2 - 27, AccessStamp.screenHeight / 2 - 32, 4, false);
                    drawCharacter(graphics, wrapIndex(0 + selectedIndex, 3), 20, 3, 1, AccessStamp.screenHeight / 2 + 17, AccessStamp.screenHeight / 2 + 12, 4, true);
                }
                AccessStamp.screen.drawSoftKeys(graphics, "", "", false);
                return;
            }
            if (screenState == 100) {
                int panelY = AccessStamp.screenHeight / 2 - (AccessStamp.screenHeight * 3 / 10);
                String title = new StringBuffer().append("").append(serverName).append(selectedLine).append("").toString();
                int textWidth = AccessStamp.font.stringWidth(title);
                AccessStamp.screen.drawPanel(graphics, (AccessStamp.screenWidth - textWidth - 10) / 2, panelY - 25, textWidth + 10, 30);
                AccessStamp.drawColoredString(graphics, AccessStamp.screenWidth / 2, panelY - 22, title, 16777215, 17);
                // The chosen slot gets the highlight frame; slot 1 bobs about centerX and slot 0
                // about centerY.
                if (selectedIndex == 0) {
                    drawCharacter(graphics, 1, 20, 3, 1, centerX + 3, centerX - 3, 4, false);
                    drawCharacter(graphics, 0, 20, 3, 1, centerY + 3, centerY - 3, 4, !false);
                } else {
                    drawCharacter(graphics, 0, 20, 3, 1, centerY + 3, centerY - 3, 4, false);
                    drawCharacter(graphics, 1, 20, 3, 1, centerX + 3, centerX - 3, 4, !false);
                }
                AccessStamp.screen.drawSoftKeys(graphics, "", "", false);
            }
        } else {
            int panelY = AccessStamp.screenHeight / 2 - (AccessStamp.screenHeight * 3 / 10);
            String hint = "\u6309\u4e0a\u4e0b\u952e\u9009\u62e9\u7537\u5973 ";
            int textWidth = AccessStamp.font.stringWidth(hint);
            AccessStamp.screen.drawPanel(graphics, (AccessStamp.screenWidth - textWidth - 10) / 2, panelY - 25, textWidth + 10, 30);
            AccessStamp.drawColoredString(graphics, AccessStamp.screenWidth / 2, panelY - 22, hint, 16777215, 17);
            if (selectedIndex == 0) {
                drawCharacter(graphics, 1, 20, 3, 1, centerX + 3, centerX - 3, 4, false);
                drawCharacter(graphics, 0, 20, 3, 1, centerY + 3, centerY - 3, 4, !false);
            } else {
                drawCharacter(graphics, 0, 20, 3, 1, centerY + 3, centerY - 3, 4, false);
                drawCharacter(graphics, 1, 20, 3, 1, centerX + 3, centerX - 3, 4, !false);
            }
            if (lastMenuText == null) {
                AccessStamp.screen.drawSoftKeys(graphics, "", null, false);
            } else {
                AccessStamp.screen.drawSoftKeys(graphics, "", "", false);
            }
        }
    }

    /**
     * coverImage holds two menu strips side by side: clipping to half its width shows the plain
     * left half on every row, then the selected row is redrawn shifted left to show the right
     * half; y1 is used as a horizontal inset.
     */
    private void drawSideButtons(Graphics graphics) {
        int y1 = (menuBackImage.getWidth() - coverImage.getWidth() / 2) / 2;
        int y2 = (menuBackImage.getHeight() - (coverImage.getHeight() + quickEnterImage.getHeight() + 3)) / 2;
        int x = AccessStamp.screenWidth - menuBackImage.getWidth() - 2;
        int y = AccessStamp.screenHeight - menuBackImage.getHeight() - 3;
        graphics.drawImage(menuBackImage, x, y, 20);
        graphics.setClip(x + y1, y + y2 + quickEnterImage.getHeight() + 3, coverImage.getWidth() / 2, coverImage.getHeight());
        graphics.drawImage(coverImage, x + y1, y + y2 + quickEnterImage.getHeight() + 3, 20);
        // Rows below the first button are spaced quickEnterImage height + 3 apart; with menuIndex
        // 0 this clip lands on the button row and the cover drawn below it does not show.
        graphics.setClip(x + y1, y + y2 + quickEnterImage.getHeight() + 3 + (menuIndex - 1) * (quickEnterImage.getHeight() + 3), coverImage.getWidth() / 2, quickEnterImage.getHeight());
        graphics.drawImage(coverImage, x + y1 - coverImage.getWidth() / 2, y + y2 + quickEnterImage.getHeight() + 3, 20);
        graphics.setClip(0, 0, AccessStamp.screenWidth, AccessStamp.screenHeight);
        graphics.drawImage(markImage, x - markImage.getWidth(), y + y2 + quickEnterImage.getHeight() + 3 + (menuIndex - 1) * (quickEnterImage.getHeight() + 3) - 6, 20);
        graphics.setClip(x + y1, y + y2, quickEnterImage.getWidth() / 2, quickEnterImage.getHeight());
        // The top button shows quickEnterImage with an account and registImage without, using its
        // right half when row 0 is selected.
        if (hasAccount) {
            if (menuIndex == 0) {
                graphics.drawImage(quickEnterImage, x + y1 - quickEnterImage.getWidth() / 2, y + y2, 20);
            } else {
                graphics.drawImage(quickEnterImage, x + y1, y + y2, 20);
            }
        } else {
            if (menuIndex == 0) {
                graphics.drawImage(registImage, x + y1 - registImage.getWidth() / 2, y + y2, 20);
            } else {
                graphics.drawImage(registImage, x + y1, y + y2, 20);
            }
        }
    }

    /**
     * Draws one slot with its bobbing, its x jitter and, when reverse is true, the highlight frame
     * and name; frameIdx1 is the sequence played once and padding the idle sequence.
     */
    private void drawCharacter(Graphics graphics, int slotIndex, int frameIdx1, int padding, int speed, int y1, int y2, int frameInterval, boolean reverse) {
        graphics.setClip(0, 0, AccessStamp.screenWidth, AccessStamp.screenHeight);
        // bob the slot up and down between y2 and y1
        if (slotPositions[slotIndex * 2 + 1] < y2) {
            slotFlags[slotIndex - 0] = false;
        } else if (slotPositions[slotIndex * 2 + 1] > y1) {
            slotFlags[slotIndex - 0] = !false;
        }
        if (slotFlags[slotIndex - 0]) {
            slotPositions[slotIndex * 2 + 1] -= speed;
        } else {
            slotPositions[slotIndex * 2 + 1] += speed;
        }
        int randomOffset = 0;
        // On every frameInterval-th frame the x gets a jitter of -1, 0 or 1, since Java's
        // remainder keeps the sign of nextInt.
        if (AccessStamp.frameCounter % frameInterval == 0) {
            randomOffset = (random.nextInt() % 2);
        }
        FrameSet frameSet = null;
        if (items[slotIndex - 0] != null && items[slotIndex - 0].spriteId != -1) {
            frameSet = Actor3.getFrameSet(items[slotIndex - 0].spriteId);
        }
        if (reverse) {
            int boxWidth = 10 + cloudImage.getWidth();
            if (frameSet != null) {
                // The frame height follows the sprite's tallest frame plus the text line, and the
                // frame is lifted by any excess over 76 so the name above the sprite stays inside
                // it.
                cursorOffset = frameSet.maxHeight + 10 + AccessStamp.fontHeight;
            }
            UiUtil2.drawCornerImages(graphics, AccessStamp.frameImage, slotPositions[slotIndex * 2] - cloudImage.getWidth() / 2, slotPositions[slotIndex * 2 + 1] - (26 + AccessStamp.fontHeight) - (cursorOffset - 76), boxWidth, cursorOffset);
        }
        if (frameCountdown > 0 && reverse) {
            drawItem(graphics, frameSet, frameIdx1, slotPositions[slotIndex * 2] + randomOffset, slotPositions[slotIndex * 2 + 1], slotIndex, totalFrames - frameCountdown);
        } else {
            drawItem(graphics, frameSet, padding, slotPositions[slotIndex * 2] + randomOffset, slotPositions[slotIndex * 2 + 1], slotIndex, AccessStamp.frameCounter);
        }
        if (reverse) {
            if (items[slotIndex - 0] != null) {
                // After the played frames the idle sequence shows while the countdown runs from 0
                // to -19; at -20 the sequence restarts, so an 8-frame sequence plays 8 frames and
                // then idles for 20.
                --frameCountdown;
                if (frameCountdown == -20 && frameSet != null) {
                    totalFrames = frameSet.sequences[frameIdx1].length;
                    frameCountdown = totalFrames;
                }
                AccessStamp.drawString(graphics, items[slotIndex - 0].name, slotPositions[slotIndex * 2] + randomOffset + 5, slotPositions[slotIndex * 2 + 1] - 45 - (cursorOffset - 76), 17);
            } else {
                // A slot without a character shows the text box in place of a name.
                textBox.draw(graphics, 16777215, slotPositions[slotIndex * 2] + randomOffset + 5 - AccessStamp.font.stringWidth("") / 2, slotPositions[slotIndex * 2 + 1] - 30, false);
            }
        }
    }

    /**
     * Moves a slot stepX pixels per frame and derives its y from the horizontal distance to the
     * screen centre, then draws it with the given sequence.
     */
    private void drawScroller(Graphics graphics, int slotIndex, int sequence, int stepX, int divisor, boolean flag) {
        graphics.setClip(0, 0, AccessStamp.screenWidth, AccessStamp.screenHeight);
        slotPositions[slotIndex * 2] += stepX;
        int distance = slotPositions[slotIndex * 2] - AccessStamp.screenWidth / 2;
        // move along a parabola around the screen centre
        if (flag) {
            // With divisor -20, flag true gives an arch peaking at h/2+15; a slot 27 pixels right
            // of centre on a 320-high screen gets -729/20 + 175 = -36 + 175 = 139.
            slotPositions[slotIndex * 2 + 1] = distance * distance / divisor + AccessStamp.screenHeight / 2 + 15;
        } else {
            slotPositions[slotIndex * 2 + 1] = -(distance * distance) / divisor + AccessStamp.screenHeight / 2 - 75;
        }
        FrameSet frameSet = null;
        if (items[slotIndex - 0] != null && items[slotIndex - 0].spriteId != -1) {
            frameSet = Actor3.getFrameSet(items[slotIndex - 0].spriteId);
        }
        drawItem(graphics, frameSet, sequence, slotPositions[slotIndex * 2], slotPositions[slotIndex * 2 + 1], slotIndex, AccessStamp.frameCounter);
    }

    /**
     * Draws the cloud top-centred at (x, y) and the sprite 5 right and 10 below it; a null frame
     * set draws only the cloud, and callers pass a frame set only for a non-null item.
     */
    private void drawItem(Graphics g, FrameSet frameSet, int sequence, int x, int y, int index, int frame) {
        g.drawImage(cloudImage, x, y, 17);
        if (frameSet != null) {
            frameSet.paint(g, items[index - 0].parts, x + 5, y + 10, sequence, frame);
        }
    }

    /**
     * Subtracts max once when idx is above max - 1, so it handles 0..2*max-1; callers pass
     * selectedIndex + 0..2 with max 3, and 2 + 2 = 4 becomes 1.
     */
    private static int wrapIndex(int idx, int max) {
        if (idx > max - 1 + 0) {
            idx -= max;
        }
        return idx;
    }

    /**
     * The front slot goes to (w/2, h/2+15) and the next two to 30 pixels left and right at h/2-30;
     * with selectedIndex 2, slot 2 is in front, slot 0 on the left and slot 1 on the right.
     */
    private void layoutSlots() {
        slotPositions[wrapIndex(1 + selectedIndex, 3) * 2] = AccessStamp.screenWidth / 2 - 30;
        slotPositions[wrapIndex(1 + selectedIndex, 3) * 2 + 1] = AccessStamp.screenHeight / 2 - 30;
        slotPositions[wrapIndex(0 + selectedIndex, 3) * 2] = AccessStamp.screenWidth / 2;
        slotPositions[wrapIndex(0 + selectedIndex, 3) * 2 + 1] = AccessStamp.screenHeight / 2 + 15;
        slotPositions[wrapIndex(2 + selectedIndex, 3) * 2] = AccessStamp.screenWidth / 2 + 30;
        slotPositions[wrapIndex(2 + selectedIndex, 3) * 2 + 1] = AccessStamp.screenHeight / 2 - 30;
    }

    /**
     * Centres the two choice slots horizontally at their rest heights and leaves slot 2 untouched.
     */
    private void resetSlots() {
        slotPositions[2] = AccessStamp.screenWidth / 2;
        slotPositions[3] = centerX;
        slotPositions[0] = AccessStamp.screenWidth / 2;
        slotPositions[1] = centerY;
    }

    /**
     * With a target, finds the stored text that mentions the target's first three characters,
     * takes its "(line:...)" list into MenuScreen.lineNames, finds the entry starting with that
     * prefix, and shows the line menu for the matching comma field.
     */
    public final void onResult(final String s, final String target) {
        if (target == null) {
            handleLine(s);
            return;
        }
        final String findMessage = findMessage(s, target);
        // The text must contain "(line:" followed by ')', since the substring bounds come from
        // these positions.
        final int index = findMessage.indexOf("(line:");
        final int end = findMessage.indexOf(")", index);
        MenuScreen.lineNames = findMessage.substring(index + 6, end);
        final String[] split = UiUtil2.split(findMessage, ("|["));
        final String substring = target.substring(0, 3);
        int lineIndex = 1;
        for (int i = 0; i < split.length; i++) {
            if (split[i].substring(1).startsWith(substring)) {
                lineIndex = i;
                break;
            }
        }
        // When the first piece is not an entry, the index is shifted down by one so entry
        // positions line up with the comma fields; if no entry matched, the default 1 becomes 0.
        if (!split[0].startsWith("|[")) {
            --lineIndex;
        }
        final String[] split2 = UiUtil2.split(MenuScreen.lineNames, ",");
        MenuScreen.lineOrder = split2[lineIndex];
        MenuScreen.showLineMenu(null);
    }

    /**
     * Returns the first text, searched depth-first through bracketed references held in settings,
     * that contains the target's first three characters after its first character; if none does,
     * it returns the text it was given.
     */
    private String findMessage(String string, final String str) {
        if (string.indexOf(str.substring(0, 3)) > 0) {
            return string;
        }
        final String[] array = splitTags(string);
        for (int i = 0; i < array.length; ++i) {
            // Every referenced key must have a setting, since the recursive call uses the result
            // as a string.
            final String found = findMessage((String)AccessStamp.settings.get(array[i], 0), str);
            if (found.indexOf(str.substring(0, 3)) > 0) {
                return found;
            }
        }
        return string;
    }

    /**
     * Collects, in order, the text after each opening marker up to the next ']', and returns an
     * empty array when none is found.
     */
    private static String[] splitTags(final String s) {
        final Vector vector = new Vector();
        int end;
        for (int start = 0; (start = s.indexOf("", start)) >= 0 && (end = s.indexOf("]", start)) >= 0; start = end + 1) {
            vector.addElement(s.substring(start + 1, end));
        }
        final String[] array = new String[vector.size()];
        vector.copyInto(array);
        return array;
    }

    /**
     * Picks a weighted entry; an entry that refers to another setting is resolved by recursing on
     * that setting's text, otherwise "[id]name" supplies the city id and server name.
     */
    private void handleLine(final String s) {
        final String extractBetween = extractBetween(s, "");
        final int pickWeighted = this.pickWeighted(extractBetween);
        extractBetween.length();
        final String pickSegment = pickSegment(s, pickWeighted);
        Object o = null;
        if (pickSegment.startsWith("")) {
            String key = pickSegment.substring(1, pickSegment.indexOf(']'));
            String message = (String)AccessStamp.settings.get(key, 0);
            handleLine(message);
            return;
        }
        final int index = pickSegment.indexOf(']');
        serverName = pickSegment.substring(index + 1);
        AccessStamp.cityId = pickSegment.substring(1, index);
        final String extractBetween2 = extractBetween(s, "(line:");
        final String[] split = UiUtil2.split(extractBetween2, ",");
        // The line is chosen uniformly from 0..n-1, where n is the length of the chosen entry's
        // field in the line list; a field "abc" gives 0, 1 or 2.
        int random = Math.abs(this.random.nextInt() % split[pickWeighted].length());
        selectedLine = random;
    }

    /**
     * Returns the text between the marker and the next ')', so "(line:ab,c)" with "(line:" gives
     * "ab,c"; it returns null when the marker is missing or nothing lies between.
     */
    private static String extractBetween(final String s, final String str) {
        final int index = s.indexOf(str);
        final int end = s.indexOf(")", index);
        if (index < 0 || end <= index + str.length()) {
            return null;
        }
        return s.substring(index + str.length(), end);
    }

    /**
     * Splits the text after the first '>' at "|["; when the first piece holds no ']' it is a
     * header before the entries and is skipped by adding one.
     */
    private static String pickSegment(final String s, final int index) {
        final String[] split = UiUtil2.split(s.substring(s.indexOf(">") + 1), ("|["));
        if (split[0].indexOf(']') > 0) {
            return split[index];
        }
        return split[index + 1];
    }

    // each digit of the string is the weight of the entry at that position
    private int pickWeighted(final String s) {
        // Sums the digits as weights, draws a target in 0..total-1 and returns the first index
        // whose running sum exceeds it: for "302", targets 0-2 give 0 and 3-4 give 2, and weight 0
        // is never chosen; all-zero weights pick uniformly and null gives 0.
        if (s != null) {
            int total = 0;
            int i = 0;
            while (i < s.length()) {
                total += s.charAt(i) - 48;
                ++i;
            }
            if (total == 0) {
                return Math.abs(random.nextInt() % s.length());
            }
            final int target = Math.abs(random.nextInt() % total);
            int sum = 0;
            int index = 0;
            while (index < s.length()) {
                sum += s.charAt(index) - 48;
                if (sum > target) {
                    return index;
                }
                ++index;
            }
        }
        return 0;
    }

    /**
     * Anchor 0 is treated as TOP|LEFT by MIDP, so the image fills from the top-left corner.
     */
    private static void drawImageAt(final Graphics graphics, final Image image) {
        graphics.drawImage(image, 0, 0, 0);
    }

    /**
     * Draws the title art; the light is drawn while scrollX is below 200 and resets after passing
     * 290, stepping 15 per frame, so it shows for 14 frames, hides for 6 and repeats every 20.
     */
    private void drawHeader(final Graphics graphics, final int x, final int y) {
        graphics.drawImage(groundImage, 0, AccessStamp.screenHeight, 36);
        graphics.drawImage(wordImage, x + 67, y + 47, 20);
        if (AccessStamp.frameCounter % 30 == 0) {
            // The character literal is 147, so this image flashes at (62, 147) on every 30th
            // frame.
            graphics.drawImage(blankImage, x + 62, y + '\u0093', 0);
        }
        if (x + scrollX < 200) {
            graphics.drawImage(lightImage, x + 67 + scrollX, y + 47, 20);
        }
        scrollX += 15;
        if (x + scrollX > 290) {
            scrollX=0;
        }
        graphics.drawImage(logoImage, x, y, 0);
        drawScrollBar(graphics, 60, 250, 124, 72);
    }

    /**
     * Shows one frame of the ribbon strip through a clip window, advancing the frame every other
     * paint through 0, 1, 2; with drawHeader's limit 60 and step 124, scrollOffset returns to 0
     * after every call.
     */
    private void drawScrollBar(final Graphics graphics, final int limit, final int baseY, final int width, final int clip) {
        graphics.setClip(scrollOffset, baseY - scrollY, width, clip);
        graphics.drawImage(ribbonImage, AccessStamp.screenWidth - 185 - frameIndex * width - scrollOffset, baseY - scrollY, 0);
        if (AccessStamp.frameCounter % 2 == 0) {
            ++frameIndex;
        }
        if (frameIndex > 2) {
            frameIndex = 0;
        }
        scrollOffset += 124;
        if (scrollOffset >= limit) {
            scrollOffset = 0;
            scrollY = 0;
        }
    }

    private void drawMarquee(final Graphics graphics) {
        graphics.setClip(0, 0, AccessStamp.screenWidth, AccessStamp.screenHeight);
        // The smoke drifts right 10 pixels per frame from just off the left edge and wraps after
        // 544 plus the screen width, anchored to the bottom edge.
        graphics.drawImage(smokeImage, AccessStamp.frameCounter * 10 % (544 + AccessStamp.screenWidth) - smokeImage.getWidth(), AccessStamp.screenHeight, 36);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("");
        loginMode = 1;
    }

    /**
     * Restores the static state to empty defaults, with loginMode set to 0 rather than the 1 set
     * when the class loads.
     */
    public static void staticSuperCleaningRoutine() {
        screenState = 0;
        menuIndex = 0;
        loginMode = 0;
        loggingIn = false;
        selectedLine = 0;
        serverName = null;
    }
}
