/*
 * Runs the game's front-end menus: the main menu, a two-slot character chooser, a three-slot
 * rotating character carousel and a two-slot mode chooser, each picked by the static screenState
 * (0, 60, 80 and 100; paint also accepts 110). The constructor loads artwork and chooses between
 * the register and quick-enter button. handleKey, handlePointerEvent and consumeMessages change
 * screenState, selection and queued outgoing requests, and paint draws the current state every
 * frame. Painting also advances shared animation state (slotPositions, slotDirection,
 * transitionTimer, textTimer, scroll counters), so the input handlers and hit tests always see
 * positions as of the last frame.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class MainMenuScreen implements BattleCallback {

    /**
     * Static, so every instance and every caller of the static helpers share one current screen;
     * the values tested in this class are 0, 60, 80, 100 and, in paint only, 110.
     */
    public static int screenState;

    public Image freeImage;
    public Image backImage;
    public Image coverImage;
    public Image registImage;
    public Image quickEnterImage;
    public Image backImage2;
    /**
     * Drawn over wordImage and shifted right by scrollX each frame to make a sweeping light.
     */
    public Image lightImage;
    public Image logoImage;
    public Image wordImage;
    public Image groundImage;
    public Image smokeImage;
    public Image chooseMarkImage;
    public Image menuBackImage;
    public Image sparkleImage;
    public Image ribbonImage;  // Ribbon/banner effect image
    public Image[] starImages = new Image[2];
    public Image cloudImage;
    /**
     * Slot i uses slotPositions[2 * i] for x and slotPositions[2 * i + 1] for y; both layout
     * methods and the per-frame drawing methods write into this array.
     */
    public int[] slotPositions = new int[6];  // 6 = 3 slots * 2 coordinates (x, y)
    /**
     * Per slot, true makes drawCharacterSlot move the slot up (y decreasing) and false moves it
     * down; the flag flips when y leaves its bounds.
     */
    public boolean[] slotDirection = new boolean[3];
    /**
     * Set only in the constructor; paint uses it to show quickEnterImage instead of registImage,
     * and showConnectionInfo adds stored account text when it is true.
     */
    public boolean hasAccount = false;
    public static int selectedOption = 0;  // Selected menu option index
    /**
     * Indexed by slot number, so slot i draws menuItems[i]; entries may be null, and the drawing
     * and confirm code treats null as an empty slot.
     */
    public Actor[] menuItems;
    /**
     * Wrap bound for carousel selection; loadCharacterList always sets it to 3.
     */
    public int itemCount;
    public String charName;
    /**
     * Holds the last character-list message so that the back key in state 60 can rebuild the
     * carousel; it is cleared when leaving the carousel with back.
     */
    public String lineData;
    /**
     * Decides what confirming in state 60 sends: a slot-numbered command followed by a return to
     * state 0 when true, another command otherwise.
     */
    public boolean charCreated;
    /**
     * Text before the first '.' of the first line read at construction; paint draws it at the
     * top-right corner of the main menu.
     */
    public String serverPrefix;
    /**
     * Frames left in a carousel rotation; a rotation sets it to 9, and left/right input is ignored
     * until paint counts it back to 0.
     */
    public int transitionTimer;
    /**
     * Counts down once per frame for the highlighted slot; while positive the selected animation
     * frame plays, and at -20 it restarts from textLength, leaving a pause of about 20 frames
     * between plays.
     */
    public int textTimer;
    public int textLength;
    /**
     * Direction of the running rotation; paint picks the per-slot horizontal speeds from it.
     */
    public boolean movingRight;
    /**
     * In states 60 and 100 it only toggles between 0 and 1 (XOR with 1); in state 80 it runs from
     * 0 to itemCount - 1 and wraps.
     */
    public int selectedIndex;
    /**
     * Selection when the current rotation began; paint computes arc slot indices from it and
     * copies selectedIndex into it once the rotation ends.
     */
    public int lastSelected;
    /**
     * A first tap on a row only highlights it; a second tap on the same row confirms it.
     */
    public int lastMenuSelection = 0;  // Last menu selection for pointer handling
    public static int gameMode;  // Game/connection mode (default 1)
    public static boolean awaitingSetup = false;  // Waiting for setup complete
    public Random random = new Random();  // Random number generator
    /**
     * drawCharacterSlot recomputes it from the sprite's bubbleHeight; every use subtracts 76, so a
     * taller box grows upward and the name label and hit tests move up with it.
     */
    private int menuBaseY = 76;  // Height of the highlight box behind the selected slot
    /**
     * Line number from "selectLine" or the store, or picked at random; commands add 1 to it, and
     * labels show it next to serverName.
     */
    public static int serverLine = 0;  // Selected server line number
    public static String serverName = null;  // Selected server name
    /**
     * Light sweep offset: +15 per frame and reset to 0 once above 290, giving a 20-frame cycle of
     * values 0 to 285 with the light drawn for the 14 values below 200.
     */
    public int scrollX;
    /**
     * Left edge of the ribbon clip window; it grows by one frame width per draw and returns to 0
     * at the total width.
     */
    public int ribbonScrollX;
    public int ribbonClipY;
    public int ribbonFrame = 0;  // Ribbon animation frame
    /**
     * Field initializers run before the constructor body, so midY and lowerY use the screen height
     * in effect before the constructor sets 320; with a height of 320 they are 160 and 240.
     */
    public int midY = GameContext.screenHeight / 2;
    public int lowerY = 3 * GameContext.screenHeight / 4;

    /**
     * Draws the placeholder text under an empty highlighted slot.
     */
    private TextMarkup fontHelper;

    static {
        // The class's static setup registers the load with MultiME and sets the default gameMode
        // of 1; staticClinitSuperClone repeats both steps.
        MultiME.classLoaded("");
        gameMode = 1;
    }

    public MainMenuScreen() {
        String[] args = new String[]{"", "", "", ""};
        fontHelper = new TextMarkup();
        // On a new instance this field is still null, so the prefix is always read here; the line
        // must contain a '.', because indexOf returns -1 otherwise and substring(0, -1) throws.
        if (serverPrefix == null) {
            String line = GameContext.nextLine(null);
            int idx = line.indexOf(".");
            serverPrefix = line.substring(0, idx);
        }
        // The markup helper is prepared once here; drawCharacterSlot later calls its drawText for
        // empty slots.
        fontHelper.wrapText("", 0, 1000, (char)0x30, (char)0x30);
        GameContext.loadImage("crane");
        freeImage = GameContext.loadImage("cgFree");
        ribbonImage = GameContext.loadImage("cgRibbon");  // Ribbon effect
        menuBackImage = GameContext.loadImage("cgmenuback");
        // Loads "star1" and "star2".
        for (byte i = 0; i < 2; i++) {
            starImages[i] = GameContext.loadImage("star" + (i + 1));
        }
        coverImage = GameContext.loadImage("coverMenu");
        registImage = GameContext.loadImage("regist");
        quickEnterImage = GameContext.loadImage("quickEnter");
        lightImage = GameContext.loadImage("cgLight");
        logoImage = GameContext.loadImage("cgLogo");
        wordImage = GameContext.loadImage("cgWord");
        groundImage = GameContext.loadImage("");
        smokeImage = GameContext.loadImage("cgsmoke");
        chooseMarkImage = GameContext.loadImage("choosemark");
        backImage2 = GameContext.loadImage("cgBack2");
        sparkleImage = GameContext.loadImage("");
        // The main-menu background and the backdrop used by the other states are the same image.
        backImage = backImage2;
        // Fresh arrays replace the ones from the field initializers, so every slot starts at
        // position 0 and moving down.
        slotPositions = new int[6];
        slotDirection = new boolean[3];
        // The logical screen is fixed at 240x320 from here on; layout code that reads screenWidth
        // and screenHeight later uses these values.
        GameContext.screenWidth = 240;
        GameContext.screenHeight = 320;
        // Slot 1 starts moving upward and slot 0 downward, so the two slots of the two-slot layout
        // bob out of step.
        slotDirection[1] = true;
        cloudImage = GameContext.loadImage("cloud");
        String account = (String) GameContext.store.read("", GameContext.animationTick);
        // The stored record must be non-empty for charAt(0); a first character other than 0x1f
        // counts as an existing account.
        if (account != null && account.charAt(0) != 0x1f) {
            hasAccount = true;
        }
        // The two-slot positions are set here only without an account; otherwise they stay at 0
        // until a state change lays them out.
        if (!hasAccount) {
            resetSlotPositions();
        }
        menuItems = new Actor[3];
        // Both the static menu selection and the screen state start at 0, the main menu.
        selectedOption = screenState = 0;
    }

    /**
     * Every path returns -1000. Actions 1 and 2 step backward and 5 and 6 step forward; action 8
     * or key -6 confirms, and key -7 goes back, because handlePointerEvent sends -6 and -7 for its
     * OK and back presses.
     */
    public final int handleKey(int key) {
        if (key == -1000)
            return -1000;
        int action = (key == -1000) ? -1000 : GameContext.keyToAction(key);

        if (screenState == 0) {
            // The five options wrap around: stepping back from 0 gives 4, and stepping forward
            // from 4 gives 0.
            if (action == 2 || action == 1) {
                selectedOption--;
                if (selectedOption < 0) {
                    selectedOption = 4;
                }
            } else if (action == 5 || action == 6) {
                selectedOption++;
                if (selectedOption > 4) {
                    selectedOption = 0;
                }
            } else if (action == 8 || key == -6) {
                // Option 0 clears the chosen city and queues the connection-information text built
                // by showConnectionInfo.
                if (selectedOption == 0) {
                    GameContext.cityId = null;
                    showConnectionInfo();
                } else if (selectedOption == 1) {
                    GameContext.cityId = null;
                    String savedAccount = (String) GameContext.store.read("", GameContext.animationTick);
                    String savedPassword = (String) GameContext.store.read("", GameContext.animationTick);

                    // Without both stored values, a ConnectionState is built in mode 2; with both,
                    // a login input prompt is queued, prefilled with the stored account and
                    // password when the account's first character is not 0x1f.
                    if (savedAccount == null || savedPassword == null) {
                        ConnectionState.mode = 2;
                        ConnectionState state = new ConnectionState();
                    } else {
                        String loginInput = "<input2(x:\u001b<logon)(t:\u8bf7\u8f93\u5165)(24-0)(24-1)>\u60a8\u7684\u8d26\u53f7";
                        if (savedAccount != null && savedAccount.charAt(0) != 0x1f) {
                            loginInput = loginInput + "" + savedAccount + "" + savedPassword;
                        } else {
                            loginInput = loginInput + "";
                        }
                        String loginPrompt = loginInput + "";
                        GameContext.messages.addElement(loginPrompt);
                    }
                } else if (selectedOption == 2) {
                    // The length is cut to its low 8 bits for the byte argument; a 300-byte buffer
                    // is passed as 44. The same bytes are then decoded as UTF-8 and sent as text,
                    // and a decoding failure is only printed.
                    byte[] paymentData = GameContext.readBytes("");
                    GameContext.sendPacket(paymentData, (byte)(paymentData.length & 0xFF));
                    try {
                        String base64Data = new String(paymentData, "UTF-8");
                        GameContext.network.send("" + base64Data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (selectedOption == 3) {
                    // The request text ends with one "|[" index-and-name entry for each of the
                    // four names.
                    String nextAction = "" + GameContext.connectionMode + "" + "" + "";
                    String[] serverNames = new String[]{"", "", "", ""};
                    for (int i = 0; i < serverNames.length; i++) {
                        nextAction = nextAction + "|[" + i + "" + serverNames[i];
                    }
                    GameContext.network.send(nextAction);
                } else if (selectedOption == 4) {
                    CreateCharacterScreen creator = new CreateCharacterScreen();
                }
            }
        } else if (screenState == 60) {
            if (action == 2 || action == 5 || action == 1 || action == 6) {
                // States 60 and 100 have two choices, so any direction key just switches between
                // them.
                selectedIndex ^= 1;
            } else if (key == -6 || action == 8) {
                String selectedChar = String.valueOf(menuItems[selectedIndex].id);
                // After a character has been created, confirming sends the 1-based slot number,
                // returns to the main menu and sets nextState to 60.
                if (charCreated) {
                    GameContext.sendCommand("" + (1 + selectedIndex));
                    screenState = 0;
                    GameContext.nextState = 60;
                } else {
                    GameContext.sendCommand("");
                }
            } else if (key == -7 && lineData != null) {
                // Back rebuilds the carousel from the saved character-list message, which returns
                // the screen to state 80.
                loadCharacterList(lineData);
            }
        } else if (screenState == 80) {
            if (action == 2) {
                // A new rotation starts only when the previous one has finished; it lasts 9
                // painted frames, and with three items selection wraps from 0 to 2 and from 2 to
                // 0.
                if (transitionTimer == 0) {
                    selectedIndex--;
                    transitionTimer = 9;
                    movingRight = false;
                    if (selectedIndex < 0) {
                        selectedIndex = itemCount - 1;
                    }
                }
            } else if (action == 5) {
                if (transitionTimer == 0) {
                    selectedIndex++;
                    transitionTimer = 9;
                    movingRight = true;
                    if (selectedIndex >= itemCount) {
                        selectedIndex = 0;
                    }
                }
            } else if (key == -6 || action == 8) {
                // A null or blank slot switches to the two-slot creation chooser; an occupied slot
                // queues a menu whose entry carries the 1-based slot number.
                if (menuItems[selectedIndex] == null || "".equals(menuItems[selectedIndex].text)) {
                    resetCharacterMenu();
                } else {
                    screenState = 80;
                    layoutSlots();
                    GameContext.messages.addElement("<menu(s)(nonum)(g:a)(c)>|[\u001bselectChar" + (selectedIndex + 1) + "" + (selectedIndex + 1) + "");
                }
            } else if (key == -7) {
                // Leaving the carousel clears pending text input and the saved list, so back in
                // state 60 can no longer rebuild it.
                GameContext.pendingText = "";
                GameContext.pendingCursor = 0;
                screenState = 0;
                lineData = null;
            }
        } else if (screenState == 100) {
            if (action == 2 || action == 5 || action == 1 || action == 6) {
                selectedIndex ^= 1;
            } else if (key == -6 || action == 8) {
                // The chosen entry sets gameMode to 1 or 2 before submitting, so submit sees the
                // new mode, and then screen 1 is shown.
                if (selectedIndex == 0) {
                    gameMode = 1;
                    GameContext.submit();
                    GameContext.ui.screens.show(1, false);
                } else if (selectedIndex == 1) {
                    gameMode = 2;
                    GameContext.submit();
                    GameContext.ui.screens.show(1, false);
                }
            } else if (key == -7) {
                GameContext.sendCommand("");
            }
        }
        return -1000;
    }

    /**
     * Returns null when the touch was consumed and returns the touch itself when no state here
     * used it; a null touch instead checks GameContext.pendingTouch.
     */
    public final int[] handlePointerEvent(int[] touch) {
        if (touch != null) {
            if (screenState == 0) {
                if (GameContext.touchInRect(touch, 161, 208, 80, 276)) {
                    // touch[1] is the y value; each row is 17 pixels tall from y 208, so y 242
                    // gives (242 - 208) / 17 = 2, and values past the last row are clamped to 4.
                    selectedOption = (touch[1] - 208) / 17;
                    if (selectedOption > 4) {
                        selectedOption = 4;
                    }
                    if (lastMenuSelection != selectedOption) {
                        lastMenuSelection = selectedOption;
                    } else {
                        handleKey(-6);
                    }
                }
                return null;
            }
            if (screenState == 80) {
                if (GameContext.isOkPress(touch)) {
                    handleKey(-6);
                } else if (GameContext.isBackPress(touch)) {
                    handleKey(-7);
                }
                // A tap near slot 0's current position starts the same backward rotation as the
                // left key, and only when no rotation is running.
                if (GameContext.touchInRect(touch, slotPositions[0] - 30, slotPositions[1] - 30, 10 + cloudImage.getWidth(), menuBaseY) && transitionTimer == 0) {
                    selectedIndex--;
                    transitionTimer = 9;
                    movingRight = false;
                    if (selectedIndex < 0) {
                        selectedIndex = itemCount - 1;
                    }
                }
                return null;
            } else if (screenState == 100) {
                if (GameContext.isOkPress(touch)) {
                    handleKey(-6);
                } else if (GameContext.isBackPress(touch)) {
                    handleKey(-7);
                }
                // The tested rectangle matches the highlight box that drawCharacterSlot fills,
                // using the current menuBaseY; slot 1 is tested before slot 0.
                if (GameContext.touchInRect(touch, slotPositions[2] - cloudImage.getWidth() / 2, slotPositions[3] - (26 + GameContext.fontHeight) - (menuBaseY - 76), 10 + cloudImage.getWidth(), menuBaseY)) {
                    selectedIndex = 1;
                } else if (GameContext.touchInRect(touch, slotPositions[0] - cloudImage.getWidth() / 2, slotPositions[1] - (26 + GameContext.fontHeight) - (menuBaseY - 76), 10 + cloudImage.getWidth(), menuBaseY)) {
                    selectedIndex = 0;
                }
                return null;
            } else if (screenState == 60) {
                if (GameContext.isOkPress(touch)) {
                    handleKey(-6);
                } else if (GameContext.isBackPress(touch)) {
                    handleKey(-7);
                }
                if (GameContext.touchInRect(touch, slotPositions[2] - cloudImage.getWidth() / 2, slotPositions[3] - (26 + GameContext.fontHeight) - (menuBaseY - 76), 10 + cloudImage.getWidth(), menuBaseY)) {
                    selectedIndex = 1;
                } else if (GameContext.touchInRect(touch, slotPositions[0] - cloudImage.getWidth() / 2, slotPositions[1] - (26 + GameContext.fontHeight) - (menuBaseY - 76), 10 + cloudImage.getWidth(), menuBaseY)) {
                    selectedIndex = 0;
                }
                return null;
            }
            return touch;
        } else if (GameContext.pendingTouch != null) {
            if (screenState == 0) {
                // A held touch in this region confirms the current option only after touchCount
                // exceeds 7 and while nothing is waiting to be sent; confirming clears the held
                // touch and its count.
                if (GameContext.touchInRect(GameContext.pendingTouch, 3, 180, 82, 315)) {
                    if (GameContext.touchCount > 7 && GameContext.network.outbox.size() == 0) {
                        handleKey(-6);
                        GameContext.pendingTouch = null;
                        GameContext.touchCount = 0;
                    }
                    return null;
                }
            }
            return null;
        }
        return touch;
    }

    /**
     * A result of 0 leaves the element in place and moves to the next one. A non-zero result
     * removes the element without advancing i, so the next element moves into the same index; a
     * negative result stops the loop and is returned. Array elements are never handled and always
     * stay in place.
     */
    public final byte consumeMessages(Vector v) {
        int i = 0;
        String msg = null;

        while (i < v.size()) {
            Object obj = v.elementAt(i);
            byte result = 0;

            if (!obj.getClass().isArray()) {
                msg = (String) obj;
                result = handleMessage(msg);
            }

            if (result != 0) {
                // The handler may have changed the vector, so the size is checked again before
                // removing.
                if (v.size() > i) {
                    v.removeElementAt(i);
                }
                if (result < 0) {
                    return result;
                }
            } else {
                i++;
            }
        }
        return 0;
    }

    /**
     * Returns 1 when the message was handled and should be removed, and 0 otherwise; a prefix test
     * is tried only when all earlier ones failed.
     */
    private byte handleMessage(String msg) {
        // While ConnectionState is enabled it sees each message first, and a positive status
        // consumes the message.
        if (ConnectionState.enabled) {
            int connectionStatus = ConnectionState.checkLine(msg);
            if (connectionStatus > 0) {
                return 1;
            }
        }

        if (msg.startsWith("<logon")) {
            int separatorIdx = msg.indexOf(0x1e);
            if (separatorIdx == -1) {
                screenState = 0;
            } else {
                // The text after the 6-character "<logon" up to the 0x1e separator is the user ID,
                // and the rest is the password; "<logonabc" + 0x1e + "xyz" gives "abc" and "xyz".
                // An empty value or a missing separator returns to the main menu.
                String userID = msg.substring(6, separatorIdx);
                String password = msg.substring(separatorIdx + 1);
                if (userID.length() != 0 && password.length() != 0) {
                    GameContext.profile.put("", userID);
                    GameContext.profile.put("", password);
                    awaitingSetup = true;
                    GameContext.messages.addElement("<getua>0");
                    GameContext.nextState = 60;
                } else {
                    screenState = 0;
                }
            }
            return 1;
        }

        // A character list opens the carousel through loadCharacterList.
        if (msg.startsWith("<r>charset")) {
            loadCharacterList(msg);
            GameContext.nextState = -1;
            return 1;
        }

        if (msg.startsWith("<r>cnt")) {
            GameContext.nextState = -1;
            return 1;
        }

        if (msg.startsWith("<r>finish_getua")) {
            // Three cases: with a city chosen, its line menu is built; while awaiting setup, the
            // stored record is queued as a message; otherwise a server and line are picked at
            // random and selectLine is sent with the 1-based line.
            if (GameContext.cityId != null) {
                String cityName = (String) GameContext.store.read("borough", GameContext.animationTick);
                handleLogonResponse(cityName, GameContext.cityId);
            } else if (awaitingSetup) {
                String cityId = (String) GameContext.store.read("borough", GameContext.animationTick);
                GameContext.messages.addElement(cityId);
            } else {
                String cityName = (String) GameContext.store.read("borough", GameContext.animationTick);
                handleLogonResponse(cityName, null);
                GameContext.sendCommand("\u001bselectLine" + (serverLine + 1));
            }
            return 1;
        }

        if (msg.startsWith("<r>create")) {
            // The creation chooser is rebuilt with its selection reset to 0 before charCreated may
            // be set.
            resetCharacterMenu();
            GameContext.nextState = -1;
            if (msg.indexOf("") > 0) {
                charCreated = true;
            }
            return 1;
        }

        if (msg.startsWith("<name")) {
            // The text after the 5-character "<name" is the name; with slot 1 selected and name
            // "Bob" the command is "<create>2:Bob". A bare "<name" goes back to the creation
            // chooser.
            if (msg.length() > 5) {
                charName = msg.substring(5);
                GameContext.sendCommand("<create>" + (selectedIndex + 1) + ":" + charName);
                screenState = 60;
                resetSlotPositions();
                GameContext.nextState = 60;
                GameContext.ui.screens.show(1, false);
            } else {
                resetCharacterMenu();
            }
            return 1;
        }

        if (msg.startsWith("sendData1")) {
            GameContext.submit();
            return 1;
        }

        if (msg.startsWith("sendData2")) {
            GameContext.submit();
            return 1;
        }

        if (msg.startsWith("back")) {
            screenState = 0;
            return 1;
        }

        if (msg.startsWith("setted")) {
            awaitingSetup = false;
            String username = (String) GameContext.store.read("", 0);
            String passwordStored = (String) GameContext.store.read("", 0);

            if (username != null && passwordStored != null) {
                GameContext.cityId = (String) GameContext.store.read("cityID", GameContext.animationTick);
                serverName = (String) GameContext.store.read("server", GameContext.animationTick);
                // The stored "line" value must parse as an integer, or parseInt throws.
                serverLine = Integer.parseInt((String) GameContext.store.read("line", GameContext.animationTick));
                String continueMenu = "<menu(b)>\u9009\u62e9\u670d\u52a1\u5668|[\u001bsendData2]\u4e0a\u6b21\u767b\u5f55\u7684" + serverName + serverLine + "";
                GameContext.messages.addElement(continueMenu);
            } else {
                ConnectionState.mode = 0;
                ConnectionState state = new ConnectionState();
            }
            return 1;
        }

        if (msg.startsWith("selectLine")) {
            // Line numbers are encoded into position 3 of the city ID: 0 to 9 become '0' to '9'
            // and 10 and above become 'a' onward, so 12 becomes 'c'. The city ID must already be
            // set and be at least 4 characters long.
            serverLine = Integer.parseInt(msg.substring(10));
            char lineChar;

            if (serverLine >= 10) {
                lineChar = (char)(0x61 + serverLine - 10);
            } else {
                lineChar = (char)(0x30 + serverLine);
            }

            char[] cityIdChars = GameContext.cityId.toCharArray();
            cityIdChars[3] = lineChar;
            GameContext.cityId = new String(cityIdChars);

            String userID = (String) GameContext.store.read("", 0);
            String password = (String) GameContext.store.read("", 0);

            if (awaitingSetup || userID != null && password != null) {
                GameContext.submit();
            } else {
                // resetCharacterMenu sets state 60 and rebuilds the two default items; the next
                // line then changes the state to 100, so the mode chooser reuses those items and
                // their slot positions.
                resetCharacterMenu();
                screenState = 100;
            }
            return 1;
        }

        // This branch and the selectChar branch do not return 1, so they end in return 0 and
        // consumeMessages leaves the message in place and moves past it.
        if (msg.startsWith("updateLine")) {
            String version = (String) GameContext.store.read("105", GameContext.animationTick);

            if (version == null) {
                Localizer.handleMissing(null);
            } else {
                GameContext.messages.addElement("<ua>finish_1");
            }
            GameContext.nextState = 1;
        } else if (msg.startsWith("selectChar")) {
            GameContext.sendCommand("" + msg.substring(10));
            GameContext.ui.screens.show(1, false);
        } else if (msg.startsWith("userwt")) {
            // The same login prompt as main-menu option 1 is queued, prefilled when a stored
            // account exists.
            GameContext.cityId = null;
            String loginInput = "<input2(x:\u001b<logon)(t:\u8bf7\u8f93\u5165)(24-0)(24-1)>\u60a8\u7684\u8d26\u53f7";
            String savedAccount = (String) GameContext.store.read("", GameContext.animationTick);
            String savedPassword = (String) GameContext.store.read("", GameContext.animationTick);

            if (savedAccount != null && savedAccount.charAt(0) != 0x1f) {
                loginInput = loginInput + "" + savedAccount + "" + savedPassword;
            } else {
                loginInput = loginInput + "";
            }

            String loginPrompt = loginInput + "";
            GameContext.messages.addElement(loginPrompt);
            return 1;
        }

        return 0;
    }

    /**
     * Builds a single queued text message: the stored account values when hasAccount is set, then
     * the connection mode name and a mode-specific suffix.
     */
    private void showConnectionInfo() {
        StringBuffer connectionMessage = new StringBuffer("");

        if (hasAccount) {
            connectionMessage.append("\u60a8\u5f53\u524d\u7684\u7528\u6237\u540d\u662f\uff1a\u001b3");
            connectionMessage.append(GameContext.store.read("", GameContext.animationTick));
            connectionMessage.append("");
            connectionMessage.append(GameContext.store.read("", GameContext.animationTick));
            connectionMessage.append("");
        }

        connectionMessage.append("\u60a8\u5f53\u524d\u7684\u8fde\u63a5\u65b9\u5f0f\u662f\uff1a\u001b3");
        String[] connectionModes = new String[]{"", "", ""};

        // An out-of-range mode is stored back as 0 before it is used as an index, so a mode of 5
        // becomes 0.
        if (GameContext.connectionMode < 0 || GameContext.connectionMode > 2) {
            GameContext.connectionMode = 0;
        }
        connectionMessage.append(connectionModes[GameContext.connectionMode]);

        if (GameContext.connectionMode == 1) {
            connectionMessage.append("");
        } else if (GameContext.connectionMode == 2) {
            connectionMessage.append("");
        } else {
            connectionMessage.append("\u001b0\uff0c\u5982\u679c\u6b64\u8fde\u63a5\u65e0\u6cd5\u8fdb\u5165\u6e38\u620f\uff0c\u8bf7\u5728\u7f51\u7edc\u8bbe\u7f6e\u4e2d\u5c1d\u8bd5\u66f4\u6362\u5176\u4ed6\u8fde\u63a5\u65b9\u5f0f\u3002");
        }

        GameContext.messages.addElement(connectionMessage.toString());
    }

    /**
     * Sets up the two-slot creation chooser: slot 0 gets id 19 and slot 1 id 18, both blank with
     * empty option arrays, and slot 2 stays null.
     */
    private void resetCharacterMenu() {
        menuItems = new Actor[3];
        int[] emptyOptions = new int[0];
        int[] emptyOptions2 = new int[0];
        menuItems[0] = createMenuItem("", 19, emptyOptions);
        menuItems[1] = createMenuItem("", 18, emptyOptions2);
        selectedIndex = 0;
        screenState = 60;
        resetSlotPositions();
    }

    private void loadCharacterList(String msg) {
        lineData = msg;
        menuItems = new Actor[3];
        // The first 12 characters are skipped as the header. Each "|" entry has the form
        // [id]options:description, so "[7]2,19,4:Hero" gives tag "7", options {19, 4}, id 19 and
        // text "Hero". At most three entries fit, and each needs a ']' and a ':'.
        String afterHeader = msg.substring(12);
        String[] parts = Tokenizer.split(afterHeader, "|");
        int idx = 0;

        for (int i = 0; i < parts.length; i++) {
            int bracketEnd = parts[i].indexOf(']');
            String charId = parts[i].substring(1, bracketEnd);
            parts[i] = parts[i].substring(bracketEnd + 1);
            int colonIdx = parts[i].indexOf(':');
            String charDesc = parts[i].substring(colonIdx + 1);
            String optionsStr = parts[i].substring(0, colonIdx);
            int[] charOptions = parseIntList(optionsStr);

            menuItems[idx] = createMenuItem(charDesc, charOptions[0], charOptions);
            menuItems[idx].tag = charId;
            idx++;
        }

        // The carousel always has three positions, even when fewer entries arrived; missing ones
        // stay null and draw as empty slots.
        itemCount = 3;
        selectedIndex = 0;
        screenState = 80;
        lastSelected = 0;
        layoutSlots();
    }

    /**
     * The first token gives the count and the following tokens the values, so "3,5,,7" yields {5,
     * 0, 7}; null or empty tokens leave 0. At least count + 1 tokens are required.
     */
    private static int[] parseIntList(String csv) {
        String[] parts = Tokenizer.split(csv, ",");
        int count = Integer.parseInt(parts[0]);
        int[] result = new int[count];

        for (int i = 0; i < result.length; i++) {
            if (parts[i + 1] != null && parts[i + 1].length() != 0) {
                result[i] = Integer.parseInt(parts[i + 1]);
            }
        }

        return result;
    }

    /**
     * Items are marked permanent and get kind 1; options is replaced only when non-null.
     */
    private static Actor createMenuItem(String text, int id, int[] options) {
        Actor item = new Actor();
        item.permanent = true;
        item.setText(text);
        item.id = (short)id;
        if (options != null) {
            item.options = options;
        }
        item.kind = 1;
        // Values outside 0 to 0x1000 keep only their low 12 bits, so 0x1234 becomes 0x234 and -1
        // becomes 0xfff.
        if (item.flags < 0 || item.flags > 0x1000) {
            item.flags &= 0xfff;
        }
        return item;
    }

    public final void paint(Graphics g) {
        // While outgoing packets wait to be sent, every state except the carousel shows a
        // full-screen window over the backdrop instead of its usual content.
        if (GameContext.network.outbox.size() > 0 && screenState != 80) {
            g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
            drawFullImage(g, backImage2);
            String message = "";
            GameContext.drawWindow(g, message, 0, 0, GameContext.screenWidth, GameContext.screenHeight);
        } else {
            g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
            int menuHeight;
            int menuWidth;

            if (screenState == 0) {
                drawFullImage(g, backImage);
                drawBackground(g, 0, 0);
                g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
                g.drawImage(freeImage, 0, GameContext.screenHeight - 2, 36);
                g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
                drawLoginButtons(g);
                GameContext.drawLabel(g, ("" + serverPrefix), GameContext.screenWidth - 3, 3, 24);
                drawScrollingSmoke(g);
            } else {
                g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
                drawFullImage(g, backImage2);
                drawScrollingSmoke(g);

                if (screenState == 60 || screenState == 110) {
                    // With a height of 320 the panel anchor is 160 - 96 = 64, and the panel is
                    // drawn 25 pixels above that.
                    menuHeight = GameContext.screenHeight / 2 - 3 * GameContext.screenHeight / 10;
                    String label = "\u6309\u4e0a\u4e0b\u952e\u9009\u62e9\u7537\u5973 ";
                    menuWidth = GameContext.font.stringWidth(label);
                    GameContext.ui.drawPanel(g, (GameContext.screenWidth - menuWidth - 10) / 2, menuHeight - 25, menuWidth + 10, 30);
                    GameContext.drawShadowText(g, GameContext.screenWidth / 2, menuHeight - 22, label, 0xffffff, 17);

                    // The selected slot is drawn second so that it appears on top with its
                    // highlight; slot 1 bobs around midY and slot 0 around lowerY, within 3 pixels
                    // on either side.
                    if (selectedIndex == 0) {
                        drawCharacterSlot(g, 1, 20, 3, 1, midY + 3, midY - 3, 4, false);
                        drawCharacterSlot(g, 0, 20, 3, 1, lowerY + 3, lowerY - 3, 4, true);
                    } else {
                        drawCharacterSlot(g, 0, 20, 3, 1, lowerY + 3, lowerY - 3, 4, false);
                        drawCharacterSlot(g, 1, 20, 3, 1, midY + 3, midY - 3, 4, true);
                    }

                    if (lineData == null) {
                        GameContext.ui.drawFooter(g, "", null, false);
                    } else {
                        String footerLabel = "";
                        GameContext.ui.drawFooter(g, footerLabel, "", false);
                    }
                } else if (screenState == 80) {
                    menuHeight = GameContext.screenHeight / 2 - 3 * GameContext.screenHeight / 10;
                    String serverLabel = "" + serverName + serverLine + "";
                    menuWidth = GameContext.font.stringWidth(serverLabel);
                    String actionLabel = "";
                    int actionWidth = GameContext.font.stringWidth(actionLabel);
                    int panelWidth = (menuWidth > actionWidth) ? menuWidth : actionWidth;
                    GameContext.ui.drawPanel(g, (GameContext.screenWidth - panelWidth - 10) / 2, menuHeight - 25, panelWidth + 10, 10 + 2 * GameContext.fontHeight);
                    GameContext.drawShadowText(g, GameContext.screenWidth / 2, menuHeight - 20, serverLabel, 0xffffff, 17);
                    GameContext.drawShadowText(g, GameContext.screenWidth / 2, menuHeight - 20 + GameContext.fontHeight, actionLabel, 0xffffff, 17);

                    if (transitionTimer > 0) {
                        // wrapIndex(0 + lastSelected) is the slot that was in front and
                        // wrapIndex(1 + ...) the one on the left. Moving right, the front and left
                        // slots travel +3 per frame on the front arc and the right one -6 per
                        // frame on the back arc; moving left, the signs reverse.
                        int left1 = wrapIndex(0 + lastSelected, 3);
                        int left2 = wrapIndex(1 + lastSelected, 3);
                        int center = wrapIndex(2 + lastSelected, 3);
                        int curve = -20;

                        if (movingRight) {
                            drawCharacterArc(g, left1, 3, 3, curve, true);
                            drawCharacterArc(g, left2, 3, 3, curve, true);
                            drawCharacterArc(g, center, 3, -6, curve, false);
                        } else {
                            drawCharacterArc(g, center, 3, -3, curve, true);
                            drawCharacterArc(g, left1, 3, -3, curve, true);
                            drawCharacterArc(g, left2, 3, 6, curve, false);
                        }

                        transitionTimer--;
                        // On the last rotation frame, positions snap to the exact layout for the
                        // new selection and the frame-0x14 animation of the sprite of menuItems[0]
                        // is restarted.
                        if (transitionTimer == 0) {
                            layoutSlots();
                            lastSelected = selectedIndex;
                            if (menuItems[0] != null) {
                                Sprite spr = Actor.findSprite(menuItems[0].id);
                                if (spr != null) {
                                    textLength = spr.frames[0x14].length;
                                    textTimer = textLength;
                                }
                            }
                        }
                    } else {
                        int left1 = wrapIndex(1 + selectedIndex, 3);
                        int left2 = wrapIndex(2 + selectedIndex, 3);
                        int center = wrapIndex(0 + selectedIndex, 3);
                        int interval = 4;

                        // At rest the two side slots idle on frame 3, between y values 5 pixels
                        // apart, and the front slot plays frame 0x14 with the highlight.
                        drawCharacterSlot(g, left1, 3, 3, 1, GameContext.screenHeight / 2 - 27, GameContext.screenHeight / 2 - 32, interval, false);
                        drawCharacterSlot(g, left2, 3, 3, 1, GameContext.screenHeight / 2 - 27, GameContext.screenHeight / 2 - 32, interval, false);
                        drawCharacterSlot(g, center, 0x14, 3, 1, GameContext.screenHeight / 2 + 0x11, GameContext.screenHeight / 2 + 0xc, interval, true);
                    }

                    GameContext.ui.drawFooter(g, "", "", false);
                } else if (screenState == 100) {
                    menuHeight = GameContext.screenHeight / 2 - 3 * GameContext.screenHeight / 10;
                    String serverText = "" + serverName + serverLine + "";
                    menuWidth = GameContext.font.stringWidth(serverText);
                    GameContext.ui.drawPanel(g, (GameContext.screenWidth - menuWidth - 10) / 2, menuHeight - 25, menuWidth + 10, 30);
                    GameContext.drawShadowText(g, GameContext.screenWidth / 2, menuHeight - 22, serverText, 0xffffff, 17);

                    if (selectedIndex == 0) {
                        drawCharacterSlot(g, 1, 20, 3, 1, midY + 3, midY - 3, 4, false);
                        drawCharacterSlot(g, 0, 20, 3, 1, lowerY + 3, lowerY - 3, 4, true);
                    } else {
                        drawCharacterSlot(g, 0, 20, 3, 1, lowerY + 3, lowerY - 3, 4, false);
                        drawCharacterSlot(g, 1, 20, 3, 1, midY + 3, midY - 3, 4, true);
                    }

                    String footerLabel = "";
                    GameContext.ui.drawFooter(g, footerLabel, "", false);
                }
            }
        }
    }

    /**
     * The button backdrop sits 2 pixels from the right edge and 3 from the bottom. Each button
     * image holds two versions side by side, clipped to half its width; the selected row shows the
     * right half by drawing the image shifted left by half its width.
     */
    private void drawLoginButtons(Graphics g) {
        int padding = (menuBackImage.getWidth() - coverImage.getWidth() / 2) / 2;
        int menuStartY = (menuBackImage.getHeight() - (coverImage.getHeight() + quickEnterImage.getHeight() + 3)) / 2;
        int menuX = GameContext.screenWidth - menuBackImage.getWidth() - 2;
        int menuY = GameContext.screenHeight - menuBackImage.getHeight() - 3;

        g.drawImage(menuBackImage, menuX, menuY, 20);
        g.setClip(menuX + padding, menuY + menuStartY + quickEnterImage.getHeight() + 3, coverImage.getWidth() / 2, coverImage.getHeight());
        g.drawImage(coverImage, menuX + padding, menuY + menuStartY + quickEnterImage.getHeight() + 3, 20);

        // Rows are quickEnterImage's height plus 3 apart, and the cover image starts one row below
        // the top button, so options 1 to 4 fall on the cover image while option 0 falls on the
        // top button.
        int selectedItemY = menuY + menuStartY + quickEnterImage.getHeight() + 3 + (selectedOption - 1) * (quickEnterImage.getHeight() + 3);
        g.setClip(menuX + padding, selectedItemY, coverImage.getWidth() / 2, quickEnterImage.getHeight());
        g.drawImage(coverImage, menuX + padding - coverImage.getWidth() / 2, menuY + menuStartY + quickEnterImage.getHeight() + 3, 20);

        g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
        int markY = menuY + menuStartY + quickEnterImage.getHeight() + 3 + (selectedOption - 1) * (quickEnterImage.getHeight() + 3) - 6;
        // The selection mark sits to the left of the backdrop, 6 pixels above the selected row.
        g.drawImage(chooseMarkImage, menuX - chooseMarkImage.getWidth(), markY, 20);

        g.setClip(menuX + padding, menuY + menuStartY, quickEnterImage.getWidth() / 2, quickEnterImage.getHeight());

        // The top button is quick enter when an account exists and register otherwise.
        if (hasAccount) {
            if (selectedOption == 0) {
                g.drawImage(quickEnterImage, menuX + padding - quickEnterImage.getWidth() / 2, menuY + menuStartY, 20);
            } else {
                g.drawImage(quickEnterImage, menuX + padding, menuY + menuStartY, 20);
            }
        } else {
            if (selectedOption == 0) {
                g.drawImage(registImage, menuX + padding - registImage.getWidth() / 2, menuY + menuStartY, 20);
            } else {
                g.drawImage(registImage, menuX + padding, menuY + menuStartY, 20);
            }
        }
    }

    /**
     * Moves the slot by step pixels per call between minY and maxY, draws its optional highlight
     * box, cloud and character, and, when selected, the name label. For maxY 243 and minY 237, y
     * moves 1 pixel per frame and turns around once it leaves that range.
     */
    private void drawCharacterSlot(Graphics g, int slotIndex, int frameIndex, int idleFrame, int step, int maxY, int minY, int bobPeriod, boolean isSelected) {
        g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);

        if (slotPositions[slotIndex * 2 + 1] < minY) {
            slotDirection[slotIndex] = false;
        } else if (slotPositions[slotIndex * 2 + 1] > maxY) {
            slotDirection[slotIndex] = true;
        }

        if (slotDirection[slotIndex]) {
            slotPositions[slotIndex * 2 + 1] -= step;
        } else {
            slotPositions[slotIndex * 2 + 1] += step;
        }

        int bobOffset = 0;
        // On every bobPeriod-th tick a horizontal jitter of -1, 0 or 1 is added, because the
        // remainder of random.nextInt() by 2 keeps its sign.
        if ((GameContext.animationTick % bobPeriod) == 0) {
            bobOffset = random.nextInt() % 2;
        }

        int menuItemIndex = slotIndex - 0;
        Sprite spr = null;

        if (menuItems[menuItemIndex] != null && menuItems[menuItemIndex].id != -1) {
            spr = Actor.findSprite(menuItems[menuItemIndex].id);
        }

        if (isSelected) {
            int bgWidth = 10 + cloudImage.getWidth();
            if (spr != null) {
                menuBaseY = spr.bubbleHeight + 10 + GameContext.fontHeight;
            }
            Tokenizer.fillBox(g, GameContext.highlightColor, slotPositions[slotIndex * 2] - (cloudImage.getWidth() / 2), slotPositions[slotIndex * 2 + 1] - (26 + GameContext.fontHeight) - (menuBaseY - 76), bgWidth, menuBaseY);
        }

        // While textTimer is positive the selected frame plays from its start using the elapsed
        // count textLength - textTimer; otherwise the idle frame follows the global tick.
        if (textTimer > 0 && isSelected) {
            drawCharacterFrame(g, spr, frameIndex, slotPositions[slotIndex * 2] + bobOffset, slotPositions[slotIndex * 2 + 1], slotIndex, textLength - textTimer);
        } else {
            drawCharacterFrame(g, spr, idleFrame, slotPositions[slotIndex * 2] + bobOffset, slotPositions[slotIndex * 2 + 1], slotIndex, GameContext.animationTick);
        }

        if (isSelected) {
            if (menuItems[menuItemIndex] != null) {
                // paint draws one selected slot per frame, so textTimer drops by one per frame.
                textTimer--;
                if (textTimer == -20 && spr != null) {
                    textLength = spr.frames[frameIndex].length;
                    textTimer = textLength;
                }

                GameContext.drawLabel(g, menuItems[menuItemIndex].text, slotPositions[slotIndex * 2] + bobOffset + 5, slotPositions[slotIndex * 2 + 1] - 45 - (menuBaseY - 76), 17);
            } else {
                fontHelper.drawText(g, 0xffffff, slotPositions[slotIndex * 2] + bobOffset + 5 - GameContext.font.stringWidth("") / 2, slotPositions[slotIndex * 2 + 1] - 30, false);
            }
        }
    }

    /**
     * Moves the slot horizontally by horizontalSpeed and places y on a parabola around the screen
     * center. With curve -20 and height 320, the front arc gives y = 175 - rx²/20 (175 at the
     * center, 130 at ±30), and the back arc gives 85 + rx²/20, which also reaches 130 at ±30.
     */
    private void drawCharacterArc(Graphics g, int slotIndex, int frameIndex, int horizontalSpeed, int curveAmount, boolean bobDirection) {
        g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
        slotPositions[slotIndex * 2] += horizontalSpeed;
        int relativeX = slotPositions[slotIndex * 2] - (GameContext.screenWidth / 2);

        if (bobDirection) {
            slotPositions[slotIndex * 2 + 1] = relativeX * relativeX / curveAmount + (GameContext.screenHeight / 2 + 15);
        } else {
            slotPositions[slotIndex * 2 + 1] = -(relativeX * relativeX) / curveAmount + (GameContext.screenHeight / 2 - 75);
        }

        int menuItemIndex = slotIndex - 0;
        Sprite spr = null;

        if (menuItems[menuItemIndex] != null && menuItems[menuItemIndex].id != -1) {
            spr = Actor.findSprite(menuItems[menuItemIndex].id);
        }

        drawCharacterFrame(g, spr, frameIndex, slotPositions[slotIndex * 2], slotPositions[slotIndex * 2 + 1], slotIndex, GameContext.animationTick);
    }

    /**
     * The cloud is anchored top-center at (x, y) and the sprite bubble is drawn 5 pixels right and
     * 10 down from it, using that slot's options; spr is non-null only when the slot's item is
     * non-null.
     */
    private void drawCharacterFrame(Graphics g, Sprite spr, int frameIndex, int x, int y, int slotNum, int tick) {
        g.drawImage(cloudImage, x, y, 17);
        if (spr != null) {
            spr.drawBubble(g, menuItems[(slotNum - 0)].options, x + 5, y + 10, frameIndex, tick);
        }
    }

    /**
     * Folds values from max to 2 * max - 1 back by max, so (4, 3) gives 1; callers stay below 6
     * for max 3.
     */
    private static int wrapIndex(int index, int max) {
        return (index > 0 + max - 1) ? index - max : index;
    }

    /**
     * Front slot at (w/2, h/2 + 15), next slot on the left at (w/2 - 30, h/2 - 30), the one after
     * on the right at (w/2 + 30, h/2 - 30); for 240x320 these are (120, 175), (90, 130) and (150,
     * 130).
     */
    private void layoutSlots() {
        slotPositions[wrapIndex(1 + selectedIndex, 3) * 2] = GameContext.screenWidth / 2 - 30;
        slotPositions[wrapIndex(1 + selectedIndex, 3) * 2 + 1] = GameContext.screenHeight / 2 - 30;
        slotPositions[wrapIndex(0 + selectedIndex, 3) * 2] = GameContext.screenWidth / 2;
        slotPositions[wrapIndex(0 + selectedIndex, 3) * 2 + 1] = GameContext.screenHeight / 2 + 15;
        slotPositions[wrapIndex(2 + selectedIndex, 3) * 2] = GameContext.screenWidth / 2 + 30;
        slotPositions[wrapIndex(2 + selectedIndex, 3) * 2 + 1] = GameContext.screenHeight / 2 - 30;
    }

    /**
     * Two-slot layout with both slots centered horizontally: slot 1 at midY and slot 0 at lowerY.
     */
    private void resetSlotPositions() {
        slotPositions[2] = GameContext.screenWidth / 2;
        slotPositions[3] = midY;
        slotPositions[0] = GameContext.screenWidth / 2;
        slotPositions[1] = lowerY;
    }

    /**
     * Without a city ID a server and line are picked at random. With one, the chunk naming its
     * 3-character prefix is found, its "(line:" list is stored in MenuPanel.activeId, and the
     * matching choice index selects the entry from that list before the line menu is shown.
     */
    public final void handleLogonResponse(String data, String cityId) {
        if (cityId == null) {
            handleLineData(data);
        } else {
            String responseSection = findChunkContaining(data, cityId);
            int lineIdx = responseSection.indexOf("(line:");
            String lineData = responseSection.substring(lineIdx + 6, responseSection.indexOf(")", lineIdx));
            MenuPanel.activeId = lineData;

            String[] choices = Tokenizer.split(responseSection, "|[");
            // This local shadows the static selectedOption, so the main-menu selection is not
            // changed; it stays 1 when no choice matches.
            int selectedOption = 1;
            cityId = cityId.substring(0, 3);

            for (int i = 0; i < choices.length; i++) {
                String choice = choices[i].substring(1);

                if (choice.startsWith(cityId)) {
                    selectedOption = i;
                    break;
                }
            }

            // When the split's first element is not a "|[" entry, it is a header before the first
            // separator, so the position is reduced by one to index the line list.
            if (!choices[0].startsWith("|[")) {
                selectedOption--;
            }

            String[] lineOptions = Tokenizer.split(MenuPanel.activeId, ",");
            MenuPanel.lineChoice = lineOptions[selectedOption];
            MenuPanel.showLineMenu(null);
        }
    }

    /**
     * Returns the data when the city prefix appears after index 0. Otherwise it follows each
     * bracketed reference into the store, recursing, and returns the first chunk where the prefix
     * appears after index 0, or the original data if none does.
     */
    private String findChunkContaining(String data, String cityId) {
        int idx = data.indexOf(cityId.substring(0, 3));

        if (idx <= 0) {
            String[] refs = splitBracketedTokens(data);
            for (int i = 0; i < refs.length; i++) {
                String dbData = (String) GameContext.store.read(refs[i], 0);
                String result = findChunkContaining(dbData, cityId);
                if (result.indexOf(cityId.substring(0, 3)) > 0) {
                    return result;
                }
            }
        }

        return data;
    }

    /**
     * Collects the text from one character past each start match up to the next ']' and continues
     * searching after that ']'; it stops at the first match that has no closing ']'.
     */
    private static String[] splitBracketedTokens(String src) {
        Vector results = new Vector();
        int searchIdx = 0;

        String startTag = "";
        String endTag = "]";
        int idx;
        while ((idx = src.indexOf(startTag, searchIdx)) >= 0) {
            int endIdx = src.indexOf(endTag, idx);
            if (endIdx < 0) {
                break;
            }

            String bracket = src.substring(idx + 1, endIdx);
            results.addElement(bracket);
            searchIdx = endIdx + 1;
        }

        String[] parts = new String[results.size()];
        results.copyInto(parts);
        return parts;
    }

    /**
     * Picks a segment by the digit weights. A referenced record is followed recursively; a
     * "[id]name" segment sets serverName and cityId, and serverLine becomes a random value below
     * the length of that segment's entry in the "(line:" list, so an entry of length 5 gives 0 to
     * 4.
     */
    private void handleLineData(String data) {
        String lineMap = substringBetween(data, "");
        int targetIdx = pickWeightedIndex(lineMap);
        int mapLen = lineMap.length();
        String selectedLine = pickSegment(data, targetIdx);

        if (selectedLine.startsWith("")) {
            String newCityId = selectedLine.substring(1, selectedLine.indexOf(']'));
            String newData = (String) GameContext.store.read(newCityId, 0);
            handleLineData(newData);
        } else {
            int bracketIdx = selectedLine.indexOf(']');
            serverName = selectedLine.substring(bracketIdx + 1);
            GameContext.cityId = selectedLine.substring(1, bracketIdx);

            String lines = substringBetween(data, "(line:");
            String[] lineArr = Tokenizer.split(lines, ",");
            int availableLines = lineArr[targetIdx].length();
            serverLine = Math.abs(random.nextInt() % availableLines);
        }
    }

    /**
     * Returns the text between start and the next ')', or null when start is missing or nothing
     * lies between them; ("a(line:1,2)", "(line:") gives "1,2".
     */
    private static String substringBetween(String text, String start) {
        int startPos = text.indexOf(start);
        int endPos = text.indexOf(")", startPos);

        if (startPos < 0 || endPos <= startPos + start.length()) {
            return null;
        }

        return text.substring(startPos + start.length(), endPos);
    }

    /**
     * Skips everything up to the first '>'. When the first section contains a ']' after index 0 it
     * counts as entry 0; otherwise it is skipped so that idx still selects the right entry.
     */
    private static String pickSegment(String data, int idx) {
        int headerEnd = data.indexOf(">");
        String content = data.substring(headerEnd + 1);
        String[] sections = Tokenizer.split(content, "|[");

        if (sections[0].indexOf(']') > 0) {
            return sections[idx];
        }
        return sections[idx + 1];
    }

    /**
     * Each character is a digit weight. For "132" the total is 6 and the roll is 0 to 5: roll 0
     * picks 0, rolls 1 to 3 pick 1 and rolls 4 to 5 pick 2. A total of 0 picks uniformly and null
     * gives 0.
     */
    private int pickWeightedIndex(String map) {
        int result = 0;

        if (map != null) {
            String weights = map;
            int total = 0;

            for (int i = 0; i < weights.length(); i++) {
                total += (weights.charAt(i) - 0x30);
            }

            if (total == 0) {
                int count = weights.length();
                result = Math.abs(random.nextInt() % count);
            } else {
                int roll = Math.abs(random.nextInt() % total);
                int cumulative = 0;

                for (int i = 0; i < weights.length(); i++) {
                    cumulative += (weights.charAt(i) - 0x30);
                    if (cumulative > roll) {
                        result = i;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Anchor 0 is treated as TOP|LEFT, so the image covers the screen from the origin.
     */
    private static void drawFullImage(Graphics g, Image img) {
        g.drawImage(img, 0, 0, 0);
    }

    private void drawBackground(Graphics g, int x, int y) {
        g.drawImage(groundImage, 0, GameContext.screenHeight, 36);
        g.drawImage(wordImage, x + 67, y + 47, 20);
        // The sparkle shows only on every 30th tick, so it flashes.
        if ((GameContext.animationTick % 30) == 0) {
            g.drawImage(sparkleImage, x + 62, y + 147, 0);
        }
        if (x + scrollX < 200) {
            g.drawImage(lightImage, x + 67 + scrollX, y + 47, 20);
        }
        scrollX += 15;
        if (x + scrollX > 290) {
            scrollX = 0;
        }
        g.drawImage(logoImage, x, y, 0);
        drawScrollingRibbon(g, 60, 250, 124, 72); // Ribbon effect
    }

    /**
     * With the arguments from drawBackground (total 60, frame width 124), ribbonScrollX reaches
     * 124 on each call and resets to 0. The frame index cycles 0, 1, 2, advancing on even ticks,
     * and the image is shifted left by frame * 124 so the clip shows one frame.
     */
    private void drawScrollingRibbon(Graphics g, int totalWidth, int y, int frameWidth, int frameHeight) {
        g.setClip(ribbonScrollX, y - ribbonClipY, frameWidth, frameHeight);
        g.drawImage(ribbonImage, GameContext.screenWidth - 185 - ribbonFrame * frameWidth - ribbonScrollX, y - ribbonClipY, 0);
        if ((GameContext.animationTick % 2) == 0) {
            ribbonFrame++;
        }
        if (ribbonFrame > 2) {
            ribbonFrame = 0;
        }
        ribbonScrollX += frameWidth;
        if (ribbonScrollX >= totalWidth) {
            ribbonScrollX = 0;
            ribbonClipY = 0;
        }
    }

    private void drawScrollingSmoke(Graphics g) {
        g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
        // With a width of 240 the offset runs 0 to 780 in steps of 10; the smoke's right edge sits
        // at that offset along the bottom, so it slides right 10 pixels per tick and wraps.
        int offset = GameContext.animationTick * 10 % (544 + GameContext.screenWidth);
        g.drawImage(smokeImage, offset - smokeImage.getWidth(), GameContext.screenHeight, 36);
    }

    /**
     * Repeats the static initializer: it registers with MultiME and restores gameMode to 1.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("");
        gameMode = 1;
    }

    // Reset static state
    public static void staticSuperCleaningRoutine() {
        // Unlike static initialization, this leaves gameMode at 0.
        screenState = 0;
        selectedOption = 0;
        gameMode = 0;
        awaitingSetup = false;
        serverLine = 0;
        serverName = null;
    }
}
