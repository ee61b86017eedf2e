/*
 * Runs the login front end of a MIDP client: a five-entry main menu, two-choice pickers for gender
 * and entry mode, and a three-slot character carousel, each chosen by the static state field (0,
 * 60, 80, 100). Key codes go through handleKey, and filterPointer turns touches into the same
 * calls. Server replies arrive as strings through processMessages into handleMessage, which
 * switches state, queues follow-up messages and starts connections. paintScreen draws the current
 * state every frame and also moves things: it changes itemPositions, swingDirections and the
 * scroll counters, so resetPositions or layoutMenuItems must place the slots before a screen is
 * shown. Server and line choice parses menu strings from UiResources.resourceCache, either by a
 * known cityId or by digit weights, and then fills the Network fields.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * 客户端初始界面
 */
public final class InputState2 implements InputListener2 {
    /**
     * Current screen code: 0 is the main menu, 60 the gender picker, 80 the character carousel and
     * 100 the entry-mode picker. It is static, so the constructor and staticSuperCleaningRoutine
     * both reset it to 0.
     */
    public static int state;
    
    //预加载
    public Image freeImage, backgroundImage, coverImage, registImage, quickEnterImage;
    public Image backImage, lightImage, logoImage, wordImage, groundImage, menuBackImage, chooseMarkImage, smokeImage, flashImage;
    public Image ribbonImage;
    public Image[] starImages = new Image[2];
    public Image cloudImage;
    
    /**
     * Slot i keeps its x at index 2i and its y at index 2i+1. The draw methods rewrite the y
     * values every frame, and moveStar rewrites the x values too.
     */
    public int[] itemPositions = new int[6]; //三个槽位的x、y坐标
    /**
     * True means the slot is moving up (y decreasing). drawCharacter flips the flag at each end of
     * the swing.
     */
    public boolean[] swingDirections; //各槽位上下摆动的方向

    /**
     * Chooses the quick-enter or register image for the top button, and decides whether the status
     * tip includes the stored user name.
     */
    public boolean hasSavedAccount = false;
    
    /**
     * Highlighted main-menu entry. It stays in 0..4 and wraps at both ends.
     */
    public static int loginStep;
    public static int loginMode; //由进入方式选择界面设定为1或2
    /**
     * Actors shown in the three slots. The index matches the slot in itemPositions, and a null
     * entry means an empty slot.
     */
    public Actor2[] menuItems; //显示人物
    /**
     * Wrap bound for the carousel selection. parseMenuScript sets it to 3 whatever the number of
     * parsed lines.
     */
    public int menuItemCount;
    public String playerName; //-输入的人物名字
    public String menuScript;
    /**
     * Set by a create reply. On confirm in the gender picker it decides whether the 1-based choice
     * is sent and the screen returns to state 0.
     */
    public boolean created; //角色创建完成
    /**
     * Raised after a logon with both fields filled and cleared by a "setted" message. While set,
     * finish_getua and selectLine take their waiting branches.
     */
    public static boolean awaitingUserAgent; //等待设定新用户名
    /**
     * Text before the first dot of the host. It is drawn in the top-right corner of the main menu.
     */
    public String hostName; //-本地域名
    /**
     * Frames left in the current carousel slide. Input sets it to 9, paintScreen counts it down,
     * and key or tap steps are ignored until it reaches 0.
     */
    public int scrollTicks; //-滚动剩余帧数
    /**
     * Frame count of action 20 of the selected actor's animation. Together with scrollOffset it
     * gives the frame index of that action.
     */
    public int frameLength; //-动画的帧数
    public boolean scrollRight; //-true为右滚动
    /**
     * Toggled between 0 and 1 with XOR in states 60 and 100. In state 80 it ranges over
     * 0..menuItemCount-1.
     */
    public int selectedIndex;
    /**
     * Selection at the start of the running slide. paintScreen uses it to order the slots while
     * they move and copies selectedIndex into it when the slide ends.
     */
    public int savedSelection;
    /**
     * Both bands are taken from the screen height in effect before the constructor sets it to 320.
     */
    public int centerY; //中间人物高度
    public int bottomY; //底部人物高度
    private RichText2 textBox;
    /**
     * Last main-menu row hit by a tap. A second tap on the same row confirms it.
     */
    public int lastMenuSelection;
    
    public Random random;
    /**
     * Height of the selection frame, 76 at start. drawCharacter recomputes it from the animation
     * height, and every (menuOffsetY - 76) term moves the frame and the name up by the extra
     * height.
     */
    private int menuOffsetY;
    /**
     * Ribbon frame 0..2. It advances every second frame.
     */
    public int waveFrame;
    
    //服务器线路
    public static int lineIndex;
    public static String serverName;
    
    /**
     * Countdown for playing action 20 on the selected actor. While above 0 the shown frame is
     * frameLength - scrollOffset. It keeps falling below 0 as a pause, and at -20 drawCharacter
     * reloads it so the action replays.
     */
    public int scrollOffset;
    /**
     * scrollX is the sweep offset of the light image. scrollY lifts the ribbon and is put back to
     * 0 together with ribbonOffset.
     */
    public int scrollX, scrollY;
    /**
     * Left edge of the ribbon clip. It grows by 124 per frame and wraps at the limit given to
     * drawScrollingRibbon.
     */
    public int ribbonOffset;
    
    static {
        // Reports that the class has loaded and makes loginMode 1 the default.
        // staticClinitSuperClone repeats both steps.
        MultiME.classLoaded("");
        loginMode = 1;
    }
    
    /**
     * 初始化
     */
    public InputState2() {
        // With a 320 px screen, centerY is 160 and bottomY is 240. The values stay fixed after the
        // constructor sets screenHeight.
        centerY = UiResources.screenHeight / 2; //中间人物高度
        bottomY = 3 * UiResources.screenHeight / 4; //底部人物高度
        textBox = new RichText2();
        lastMenuSelection = 0;
        random = new Random();
        menuOffsetY = 76;
        waveFrame = 0;
        
        // A new instance always has hostName null, so this runs every time. The host must contain
        // a dot, since indexOf would give -1 and substring would throw; for "a.b" hostName becomes
        // "a".
        if (hostName == null) {
            String host = UiResources.getHost(null);
            int index = host.indexOf(".");
            hostName = host.substring(0, index);
        }
        
        textBox.layoutText("", 0, 1000, '0', '0');
        
        UiResources.loadImage("crane");
        
        freeImage = UiResources.loadImage("cgFree");
        ribbonImage = UiResources.loadImage("cgRibbon");
        menuBackImage = UiResources.loadImage("cgmenuback");
        
        // Loads star1 and star2 into the two array slots.
        for (byte index = 0; index < 2; index++) {//两张次图
            starImages[index] = UiResources.loadImage("star" + (index + 1));
        }
        
        coverImage = UiResources.loadImage("coverMenu");
        registImage = UiResources.loadImage("regist");
        quickEnterImage = UiResources.loadImage("quickEnter");
        lightImage = UiResources.loadImage("cgLight");
        logoImage = UiResources.loadImage("cgLogo");
        wordImage = UiResources.loadImage("cgWord");
        groundImage = UiResources.loadImage("");
        smokeImage = UiResources.loadImage("cgsmoke");
        chooseMarkImage = UiResources.loadImage("choosemark");
        backImage = UiResources.loadImage("cgBack2");
        flashImage = UiResources.loadImage("");
        
        // The main menu's background is the same image as the other screens' back image.
        backgroundImage = backImage;
        // Fresh layout arrays: six coordinates and one swing flag for each of the three slots.
        itemPositions = new int[6];
        swingDirections = new boolean[3];
        
        // The screen size is fixed at 240x320 from here on. Every later layout uses these values,
        // but centerY and bottomY were computed before this.
        UiResources.screenWidth = 240;
        UiResources.screenHeight = 320;

        // Slot 1 starts moving up and slots 0 and 2 start moving down, so the two picker
        // characters swing out of step.
        swingDirections[1] = true;
        cloudImage = UiResources.loadImage("cloud");
        
        //读取保存信息
        String userName = (String) UiResources.resourceCache.lookup("", UiResources.frameCount);
        if (userName != null && userName.charAt(0) != '\u001f') {
            hasSavedAccount = true;
        }
        
        // Without a saved account the two picker slots are placed now. Otherwise later screens
        // place them.
        if (!hasSavedAccount) {
            resetPositions();
        }
        
        // Three empty slots. A reply or resetMenu fills them before any slot is drawn with an
        // actor.
        menuItems = new Actor2[3];
        state = 0;
        loginStep = 0;
    }
    
    /**
     * 按键
     */
    public final int handleKey(int action) {
        // -1000 means "no key" and is passed back unchanged. Every other call returns -1000 to
        // mark the key as consumed.
        if (action == -1000) {
            return action;
        }
        int keyAction = -1000;
        if (action == -1000) {
            keyAction = -1000;
        } else {
            // Converts the raw key code to a game action. The raw code is still checked for -6
            // (left soft key, confirm) and -7 (right soft key, back).
            keyAction = UiResources.getGameAction(action);
        }

        // Actions 5 and 6 step forward and wrap 4 to 0. Action 8 or the left soft key runs the
        // highlighted entry. Actions 1 and 2 take the else branch below.
        if (state == 0) {//主界面
            if (keyAction != 2 && keyAction != 1) {
                if (keyAction == 5 || keyAction == 6) {
                    loginStep++;
                    if (loginStep > 4) {
                        loginStep = 0;
                    }
                } else if (keyAction == 8 || action == -6) {
                    // Entry 0 clears the city choice and queues the current user and connection
                    // details as a tip.
                    if (loginStep == 0) {
                        UiResources.cityId = null;
                        showConnectionStatus();
                    } else if (loginStep == 1) {
                        UiResources.cityId = null;
                        String coverMenu = (String) UiResources.resourceCache.lookup("", UiResources.frameCount);
                        String defaultAccount = (String) UiResources.resourceCache.lookup("", UiResources.frameCount);
                        if (coverMenu != null && defaultAccount != null) {
                            String buffer = "";
                            buffer = buffer + "<input2(x:\u001b<logon)(t:\u8bf7\u8f93\u5165)(24-0)(24-1)>\u60a8\u7684\u8d26\u53f7";

                            //帐号密码显示
                            if (coverMenu != null && coverMenu.charAt(0) != '\u001f') {//有帐号存在，且首位不是占位符
                                buffer = buffer + "" + coverMenu + "" + defaultAccount;
                            } else {
                                buffer = buffer + "";
                            }
                            buffer = buffer + "";
                            UiResources.messageQueue.addElement(buffer);
                        }
                        else {
                            ConnectionDialog.mode = 2;
                            new ConnectionDialog();
                        }
                    } else if (loginStep == 2) {
                        // Entry 2 decodes the loaded bytes in place, keyed by the low byte of
                        // their length, and shows the UTF-8 result in the popup layer. A decoding
                        // exception is only printed.
                        byte[] serviceUrl = UiResources.loadBytes("");
                        UiResources.decodeBytes(serviceUrl, (byte) (serviceUrl.length & 0xFF));
                        try {
                            String serviceUrlUTF8 = new String(serviceUrl, "UTF-8");
                            UiResources.popupLayer.open("" + serviceUrlUTF8);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (loginStep == 3) {
                        // Entry 3 builds a popup text of four items, each marked "|[" with its
                        // index 0..3, after the connection mode.
                        String serviceUrl = "" + UiResources.connectionMode + "" + "" + "";
                        String[] params = {"", "", "", ""};
                        for (int i = 0; i < params.length; i++) {
                            serviceUrl = serviceUrl + "|[" + i + "" + params[i];
                        }
                        UiResources.popupLayer.open(serviceUrl);
                    } else if (loginStep == 4) {
                        // Entry 4 opens the help screen.
                        new HelpScreen2();
                    }
                }
            } else {
                // Actions 1 and 2 step back: from 0, loginStep becomes -1 and wraps to 4.
                loginStep--;
                if (loginStep < 0) {
                    loginStep = 4;
                }
            }
        } else if (state == 60) {//选择男女
            // Any of the four direction actions swaps between the two choices: 0 XOR 1 is 1 and 1
            // XOR 1 is 0.
            if (keyAction == 2 || keyAction == 1 || keyAction == 5 || keyAction == 6) {
                selectedIndex = selectedIndex ^ 1;
            } else {
                if (action == -6 || keyAction == 8) {//-确定
                    int index = selectedIndex;
                    String.valueOf(menuItems[index].animationId);
                    // After a create reply the choice is sent as "1" or "2", the screen goes back
                    // to state 0 and the network status is set to 60.
                    if (created) {
                        String action0 = "" + (index + 1);
                        UiResources.sendCommand(action0);
                        state = 0;
                        UiResources.netStatus = 60;
                    } else {
                        UiResources.sendCommand("");
                    }
                } else if (action == -7 && menuScript != null) {//返回
                    parseMenuScript(menuScript);
                }
            }
        } else if (state == 80) {//选择角色
            // A step starts only when no slide is running. It sets a 9-frame slide leftward; with
            // three items, index 0 becomes -1 and wraps to 2.
            if (keyAction == 2) {//-向上
                if (scrollTicks == 0) {
                    selectedIndex--;
                    scrollTicks = 9;
                    scrollRight = false;
                    if (selectedIndex < 0) {
                        selectedIndex = menuItemCount - 1;
                    }
                }
            } else if (keyAction == 5) {//向下
                // A step forward starts a 9-frame slide rightward, and index 2 wraps to 0 when
                // menuItemCount is 3.
                if (scrollTicks == 0) {
                    selectedIndex++;
                    scrollTicks = 9;
                    scrollRight = true;
                    if (selectedIndex >= menuItemCount) {
                        selectedIndex = 0;
                    }
                }
            } else if (action == -6 || keyAction == 8) {//-确定
                // Confirm on a named actor snaps the layout and queues a menu message carrying the
                // 1-based index twice. An empty or unnamed slot opens the gender picker instead.
                if (menuItems[selectedIndex] != null && !"".equals(menuItems[selectedIndex].name)) {
                    state = 80;
                    layoutMenuItems();
                    String indexOne = selectedIndex + 1 + "";
                    String lineInfo = "<menu(s)(nonum)(g:a)(c)>|[\u001bselectChar" + indexOne + "" + indexOne + "";
                    UiResources.messageQueue.addElement(lineInfo);
                } else {
                    resetMenu();
                }
            } else if (action == -7) {//返回
                // Back clears the status text and code and drops the stored script, so right-soft
                // back from the gender picker is disabled until a new script arrives.
                UiResources.statusText = "";
                UiResources.statusCode = 0;
                state = 0;
                menuScript = null;
            }
        } else if (state == 100) {//选择进入方式
            // Both picker choices start the connection and show the wait indicator. The only
            // difference is loginMode, 1 or 2, read later by the connection code.
            if (keyAction == 2 || keyAction == 1 || keyAction == 5 || keyAction == 6) {
                selectedIndex = selectedIndex ^ 1;
            } else {
                if (action == -6 || keyAction == 8) {
                    if (selectedIndex == 0) {
                        loginMode = 1;
                        UiResources.startConnection();
                        UiResources.screen.waitIndicator.show(1, false);
                    } else if (selectedIndex == 1) {
                        loginMode = 2;
                        UiResources.startConnection();
                        UiResources.screen.waitIndicator.show(1, false);
                    }
                } else if (action == -7) {
                    // The right soft key sends a command and leaves the state unchanged.
                    UiResources.sendCommand("");
                }
            }
        }
        
        return -1000;
    }
      
    /**
     * 触屏处理
     */
    public final int[] filterPointer(int[] coord) {
        // A non-null coord is a press. A null coord checks for a pending release. Returning null
        // consumes the event; the coordinates come back only when no branch handles the state.
        if (coord != null) {
            if (state == 0) {
                if (UiResources.isInRect(coord, 161, 178 + 30, 80, 276)) {
                    // Rows are 17 px tall and start at y 208. For a tap at y 242, (242 - 208) / 17
                    // = 2 selects entry 2; larger rows clamp to 4.
                    loginStep = (coord[1] - 208) / 17;
                    if (loginStep > 4) {
                        loginStep = 4;
                    }
                    // The first tap on a row only highlights it. A second tap on the same row
                    // confirms it through handleKey(-6).
                    if (lastMenuSelection != loginStep) {
                        lastMenuSelection = loginStep;
                    } else {
                        handleKey(-6);
                    }
                }
                return null;
            }
            if (state == 80) {
                // Soft keys reuse the key paths. A tap near slot 0's position steps the selection
                // backward like the up key, and only when no slide is running.
                if (UiResources.isLeftSoftKey(coord)) {
                    handleKey(-6);
                }
                else if (UiResources.isRightSoftKey(coord)) {
                    handleKey(-7);
                }
                if (UiResources.isInRect(coord, this.itemPositions[0] - 30, this.itemPositions[1] - 30, 10 + this.cloudImage.getWidth(), this.menuOffsetY) && scrollTicks == 0) {
                    selectedIndex--;
                    scrollTicks = 9;
                    scrollRight = false;
                    if (selectedIndex < 0) {
                        selectedIndex = menuItemCount - 1;
                    }
                }
                return null;
            } else if (state == 100) {
                if (UiResources.isLeftSoftKey(coord)) {
                    handleKey(-6);
                } else if (UiResources.isRightSoftKey(coord)) {
                    handleKey(-7);
                }
                // These rectangles match the selection frames drawn by drawCharacter for slot 1
                // (indices 2 and 3) and slot 0. Slot 1 is tested first, so it wins where the two
                // overlap.
                if (UiResources.isInRect(coord, this.itemPositions[2] - this.cloudImage.getWidth() / 2, this.itemPositions[3] - (26 + UiResources.fontHeight) - (this.menuOffsetY - 76), 10 + this.cloudImage.getWidth(), this.menuOffsetY)) {
                    selectedIndex = 1;
                } else if (UiResources.isInRect(coord, this.itemPositions[0] - this.cloudImage.getWidth() / 2, this.itemPositions[1] - (26 + UiResources.fontHeight) - (this.menuOffsetY - 76), 10 + this.cloudImage.getWidth(), this.menuOffsetY)) {
                    selectedIndex = 0;
                }
                return null;
            } else if (state == 60) {
                if (UiResources.isLeftSoftKey(coord)) {
                    handleKey(-6);
                } else if (UiResources.isRightSoftKey(coord)) {
                    handleKey(-7);
                }
                // Same hit areas as in the entry-mode picker, since both two-choice screens share
                // one layout.
                if (UiResources.isInRect(coord, this.itemPositions[2] - this.cloudImage.getWidth() / 2, this.itemPositions[3] - (26 + UiResources.fontHeight) - (this.menuOffsetY - 76), 10 + this.cloudImage.getWidth(), this.menuOffsetY)) {
                    selectedIndex = 1;
                } else if (UiResources.isInRect(coord, this.itemPositions[0] - this.cloudImage.getWidth() / 2, this.itemPositions[1] - (26 + UiResources.fontHeight) - (this.menuOffsetY - 76), 10 + this.cloudImage.getWidth(), this.menuOffsetY)) {
                    selectedIndex = 0;
                }
                return null;
            }
        } else if (UiResources.releasedPointer != null) {
            // On the main menu, a release inside this area after more than 7 press ticks, with no
            // popup open, confirms the current entry. Clearing the pointer and tick count makes it
            // fire once.
            if (state == 0 && UiResources.isInRect(UiResources.releasedPointer, 3, 180, 82, 315)) {
                if (UiResources.pressTicks > 7) {
                	if(UiResources.popupLayer.items.size() == 0 ){
	                    handleKey(-6);
	                    UiResources.releasedPointer = null;
	                    UiResources.pressTicks = 0;
                	}
                }
            }
            return null;
        }
        return coord;
    }
    
    /**
     * 处理事件
     */
    public final byte processMessages(Vector messages) {
        // Handled messages are removed without advancing i, because the next element moves down
        // into slot i. Unhandled ones are kept and skipped. Array elements never reach
        // handleMessage and stay queued.
        int i = 0;
        while (i < messages.size()) {
            //依次摘取到队列中的每条数据
            Object obj = messages.elementAt(i);
            String msgStr = null;
            byte length = 0;
            if (!obj.getClass().isArray()) {
                msgStr = (String) obj;
                length = handleMessage(msgStr);
            }
            
            //已处理的消息移出队列
            byte result = length;
            if (result != 0) {
                // Removal happens only while index i still exists in the vector.
                if (messages.size() > i) {
                    messages.removeElementAt(i);
                }
                // handleMessage returns only 0 or 1, so this loop always runs to the end and
                // returns 0.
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
     * 处理数据
     */
    private byte handleMessage(String in) {
        int index;
        String userInput;
        // An active connection dialog gets each message first. A positive result consumes the
        // message before any prefix checks.
        if (ConnectionDialog.active) {
            if (ConnectionDialog.handleMessage(in) > 0) {
                return 1;
            }
        }
        if (in.startsWith("<logon")) {
            index = in.indexOf(30);
            if (index == -1) {
                state = 0;//刚启动的状态，判断帐号密码填写情况
            } else {
                int now = 6;
                userInput = in.substring(now, index);
                String defaultAccount = in.substring(index+1);
                if (userInput.length() == 0 || defaultAccount.length() == 0) {
                    state = 0;//刚启动的状态，判断帐号密码填写情况
                } else {
                    // Both fields are stored, then a user-agent request is queued.
                    // awaitingUserAgent steers the later finish_getua and selectLine replies.
                    UiResources.settings.save("", userInput); //保存用户名
                    UiResources.settings.save("", defaultAccount); //保存密码
                    awaitingUserAgent = true;
                    UiResources.messageQueue.addElement("<getua>0"); //获取UA
                    UiResources.netStatus = 60;
                }
            }
            return 1;
        }
        // A character list reply builds the carousel and clears the network status to -1.
        if (in.startsWith("<r>charset")) {
            parseMenuScript(in);
            UiResources.netStatus = -1;
            return 1;
        }
        if (in.startsWith("<r>cnt")) {
            UiResources.netStatus = -1;
            return 1;
        }
        
        if (in.startsWith("<r>finish_getua")) {
            // With a known cityId the line is chosen by city. While waiting for a user agent the
            // cached borough text is queued as a message. Otherwise a weighted random line is
            // picked and sent as "selectLine" plus the 1-based index.
            if (UiResources.cityId != null) {
                String borough = (String) UiResources.resourceCache.lookup("borough", UiResources.frameCount);
                parseServerLine(borough, UiResources.cityId);//按cityID选线
            } else if (awaitingUserAgent) {
                String borough = (String) UiResources.resourceCache.lookup("borough", UiResources.frameCount);
                UiResources.messageQueue.addElement(borough);
            } else {
                String borough = (String) UiResources.resourceCache.lookup("borough", UiResources.frameCount);
                parseServerLine(borough, null);
                UiResources.sendCommand(new StringBuffer().append("\u001bselectLine").append(lineIndex + 1).toString());
            }
            return 1;
        }
        // Any create reply opens the gender picker. The created flag changes what its confirm
        // does.
        if (in.startsWith("<r>create")) {
            resetMenu();//显示男女选择界面
            UiResources.netStatus = -1;
            if (in.indexOf("") > 0) {
                created = true;
            }
            return 1;
        } else if (in.startsWith("<name")) {//给人物命名
            // Only a non-empty name is sent. With selectedIndex 1 and "<nameBob", the command is
            // "<create>2:Bob"; the picker stays shown with its slots re-centred while the wait
            // indicator runs.
            if (in.length() > 5) {
                playerName = in.substring(5);
                UiResources.sendCommand(new StringBuffer().append("<create>").append(selectedIndex + 1).append(":").append(playerName).toString());
                state = 60;
                resetPositions();
                UiResources.netStatus = 60;
                UiResources.screen.waitIndicator.show(1, false);
            } else {
                resetMenu();
            }
            return 1;
        }
        
        // Both connection choices from the server menu start the same connection.
        if (in.startsWith("sendData1")) {
            UiResources.startConnection();
            return 1;
        }
        if (in.startsWith("sendData2")) {
            UiResources.startConnection();
            return 1;
        }
        if (in.startsWith("back")) {
            state = 0;
            return 1;
        }
        if (in.startsWith("setted")) {
            // With either cached value missing, the connection dialog opens in mode 0. Otherwise
            // the last city, server and line come from the cache and a one-entry server menu is
            // queued. The cached "line" must parse as an int.
            awaitingUserAgent = false;
            String str1a = (String) UiResources.resourceCache.lookup("", 0);//使用旧数据
            String str5a = (String) UiResources.resourceCache.lookup("", 0);//使用旧数据
            if (str1a == null || str5a == null) {
                ConnectionDialog.mode = 0;
                new ConnectionDialog();
            } else {
                UiResources.cityId = (String) UiResources.resourceCache.lookup("cityID", UiResources.frameCount);
                serverName = (String) UiResources.resourceCache.lookup("server", UiResources.frameCount);
                lineIndex = Integer.parseInt((String) UiResources.resourceCache.lookup("line", UiResources.frameCount));
                UiResources.messageQueue.addElement("<menu(b)>选择服务器|[" + "\u001bsendData2" + "]上次登录的" + serverName + lineIndex+"");
            }
            return 1;
        }
        if (in.startsWith("selectLine")) {
            lineIndex = Integer.parseInt(in.substring(10));
            char num;
            if (lineIndex >= 10) {
                num =(char) (97+(lineIndex-10));
            } else {
                num =(char) (48+lineIndex);//48对应ASCII码0,每个数字对应一个ASCII码
            }
            
            // The line character replaces index 3 of cityId, so cityId must be non-null and at
            // least four characters long here.
            char[] temp = UiResources.cityId.toCharArray(); 
            temp[3]=num;
            UiResources.cityId = new String(temp);

            String str4a = (String) UiResources.resourceCache.lookup("", 0);
            String str5a = (String) UiResources.resourceCache.lookup("", 0);
            // Connect at once when waiting for a user agent or when both cached values exist.
            // Otherwise the picker actors are loaded and the entry-mode screen (state 100)
            // replaces the gender picker that resetMenu set.
            if (awaitingUserAgent || (str4a != null && str5a != null)) {
                UiResources.startConnection();
            } else {
                resetMenu();
                state = 100;
            }
            return 1;
        }
        
        // If cache key "105" is missing, StringUtil3 loads it; otherwise a "<ua>finish_1" message
        // is queued. This branch and the selectChar one act but return 0, so processMessages keeps
        // their message queued.
        if (in.startsWith("updateLine")) {
            if (UiResources.resourceCache.lookup("105", UiResources.frameCount) == null) {
                StringUtil3.load(null);
            } else {
                UiResources.messageQueue.addElement("<ua>finish_1");
            }
            UiResources.netStatus = 1;
        } else if (in.startsWith("selectChar")) {
            // Sends the text after the 10-character tag and shows the wait indicator.
            UiResources.sendCommand("" + in.substring(10));
            UiResources.screen.waitIndicator.show(1, false);
        } else if (in.startsWith("userwt")) {
            // Builds the same prefilled logon form as main-menu entry 1, without the fallback to
            // the connection dialog.
            UiResources.cityId = null;
            String inputTip = "";
            inputTip = inputTip + "<input2(x:\u001b<logon)(t:\u8bf7\u8f93\u5165)(24-0)(24-1)>\u60a8\u7684\u8d26\u53f7";
            String str1a = (String) UiResources.resourceCache.lookup("", UiResources.frameCount);
            String str5a = (String) UiResources.resourceCache.lookup("", UiResources.frameCount);
            if (str1a != null && str1a.charAt(0) != '\u001f') {
                inputTip = inputTip + "" + str1a + "" + str5a;
            } else {
                inputTip = inputTip + "";
            }
            inputTip = inputTip + "";
            UiResources.messageQueue.addElement(inputTip);
            return 1;
        }
        return 0;
    }
  
    /**
     * 显示当前用户名和连接方式
     */
    private void showConnectionStatus() {
        // The whole tip is built in one buffer and queued as a single message, so the popup shows
        // it as one text.
        StringBuffer tipText = new StringBuffer("");
        if (hasSavedAccount) {
            tipText.append("\u60a8\u5f53\u524d\u7684\u7528\u6237\u540d\u662f\uff1a\u001b3");
            Object username = UiResources.resourceCache.lookup("", UiResources.frameCount);
            tipText.append(username);
            tipText.append("");
            Object password = UiResources.resourceCache.lookup("", UiResources.frameCount);
            tipText.append(password);
            tipText.append("");
        }
        tipText.append("\u60a8\u5f53\u524d\u7684\u8fde\u63a5\u65b9\u5f0f\u662f\uff1a\u001b3");
        String[] connStrings = {"", "", ""};
        // An out-of-range connection mode is reset to 0 and stored back, so the three-entry array
        // is never indexed outside 0..2.
        if (UiResources.connectionMode < 0 || UiResources.connectionMode > 2) {
            UiResources.connectionMode = 0;
        }
        tipText.append(connStrings[UiResources.connectionMode]);
        if (UiResources.connectionMode == 1) {
            tipText.append("");
        } else if (UiResources.connectionMode == 2) {
            tipText.append("");
        } else {
            tipText.append("\u001b0\uff0c\u5982\u679c\u6b64\u8fde\u63a5\u65e0\u6cd5\u8fdb\u5165\u6e38\u620f\uff0c\u8bf7\u5728\u7f51\u7edc\u8bbe\u7f6e\u4e2d\u5c1d\u8bd5\u66f4\u6362\u5176\u4ed6\u8fde\u63a5\u65b9\u5f0f\u3002");
        }
        UiResources.messageQueue.addElement(tipText.toString());
    }
    
    /**
     * 初始化menuItems
     */
    private void resetMenu() {
        // The gender picker uses two fixed actors with animation ids 19 and 18 in slots 0 and 1,
        // with empty style arrays. Slot 2 stays null because only two slots are drawn in that
        // state.
        menuItems = new Actor2[3];
        int[] cache = {};
        int[] cache1 = {};
        menuItems[0] = createMenuItem("", 19, cache);
        menuItems[1] = createMenuItem("", 18, cache1);
        selectedIndex = 0;
        state = 60;
        resetPositions();
    }
    
    /**
     * 处理MenuScript
     */
    private void parseMenuScript(String in) {
        // The raw script is kept so that back from the gender picker can rebuild this menu.
        menuScript = in;
        menuItems = new Actor2[3];
    	int index = 0;
    	int index2 = 12;
    	// The first 12 characters are skipped. Each remaining "|" line reads as a skipped first
    	// character, a key up to ']', a style list up to ':' and the display text. For
    	// "[k1]2,5,7:Ann" the key is "k1", the styles are [5,7], the animation id is 5 and the
    	// name is "Ann".
    	String[] lines = UiUtil.split(in.substring(index2), "|");
    	String menuItemStr = null;
    	int index5 = 0;
    	// At most three lines fit in menuItems. A line without ']' or ':' makes substring throw.
    	for (int i = 0; i < lines.length; i++) {
    	    index5 = lines[i].indexOf(93);//93即']'
    	    menuItemStr = lines[i].substring(1, index5);
    	    lines[i] = lines[i].substring(index5+1);
    	    index5 = lines[i].indexOf(58);
    	    String text = lines[i].substring(index5+1);
    	    int styles[] = parseIntList(lines[i].substring(index, index5));
    	    menuItems[i] = createMenuItem(text, styles[0], styles);
    	    menuItems[i].key = menuItemStr;
    	}
    	
        // The count is fixed at 3, so slots left empty by a shorter script stay selectable.
        // Confirm sends an empty slot to the gender picker.
        menuItemCount = 3;
        selectedIndex = 0;
        state = 80;
        savedSelection = 0;
        layoutMenuItems();
    }

    /**
     * 解析"个数,值,值..."形式的整数列表
     */
    private static int[] parseIntList(String in) {
        // The first number gives the array length and the values follow it: "2,5,7" yields [5,7].
        // Empty values stay 0. The list must hold at least count+1 items.
        String[] lines = UiUtil.split(in, ",");
        int menuItemCount = Integer.parseInt(lines[0]);
        int styles[] = new int[menuItemCount];

        for (int i = 0; i < styles.length; i++) {
            if (lines[i + 1] != null && lines[i + 1].length() != 0) {
                styles[i] = Integer.parseInt(lines[i + 1]);
            }
        }
        
        return styles;
    }

    /**
     * 创建菜单项
     */
    private static Actor2 createMenuItem(String text, int resIndex, int[] styles) {
        // Each actor is visible and faces direction 1. The style array is replaced only when one
        // is given.
        Actor2 actor = new Actor2();
        actor.visible = true;
        actor.setName(text);
        actor.animationId = (short) resIndex;
        if (styles != null) {
            actor.styles = styles;
        }
        actor.direction = 1;
        // Attributes outside 0..4096 keep only their low 12 bits, so -1 becomes 4095. 4096 itself
        // is left as it is.
        if (actor.attributes < 0 || actor.attributes > 4096) {
            actor.attributes &= 4095;
        }
        return actor;
    }

    /**
     * 显示
     */
    public final void paintScreen(Graphics graphics) {
        // While a popup is open, every state except the carousel shows only the back image and the
        // text box.
        if (UiResources.popupLayer.items.size() > 0 && state != 80) {
            graphics.setClip(0, 0, UiResources.screenWidth, UiResources.screenHeight);
            drawFullScreenImage(graphics, this.backImage);
            UiResources.drawTextBox(graphics, "", 0, 0, UiResources.screenWidth, UiResources.screenHeight);
            return;
        }

        graphics.setClip(0, 0, UiResources.screenWidth, UiResources.screenHeight);
        // Layers go back to front: background, ground, title art and light, the free image
        // anchored bottom-left (36 = BOTTOM|LEFT), the buttons, the host name anchored top-right
        // (24 = TOP|RIGHT) and smoke. Each clip reset undoes the narrower clips set by the
        // helpers.
        if (state == 0) {//第一个界面
            drawFullScreenImage(graphics, backgroundImage);
            drawBackground(graphics, 0, 0);//背景光和背景图
            graphics.setClip(0, 0, UiResources.screenWidth, UiResources.screenHeight);
            graphics.drawImage(freeImage, 0, UiResources.screenHeight - 2, 36);
            graphics.setClip(0, 0, UiResources.screenWidth, UiResources.screenHeight);
            drawRightButtons(graphics);//右侧按钮
            UiResources.drawString(graphics, "" + hostName, UiResources.screenWidth - 3, 3, 24);
            drawSmokeStrip(graphics);
            return;
        }
        //第二个界面
        graphics.setClip(0, 0, UiResources.screenWidth, UiResources.screenHeight);
        drawFullScreenImage(graphics, backImage);
        drawSmokeStrip(graphics);

        if (state == 60 || state == 110) {
            // On a 320 px screen num3 = 160 - 96 = 64, so the tip panel spans y 39 to 69. The text
            // is white (16777215 = 0xFFFFFF) and anchored 17 = TOP|HCENTER.
            int num3 = UiResources.screenHeight / 2 - UiResources.screenHeight * 3 / 10;
            String tip = "\u6309\u4e0a\u4e0b\u952e\u9009\u62e9\u7537\u5973 ";
            int tipWidth = UiResources.font.stringWidth(tip);
            UiResources.screen.drawPanel(graphics, (UiResources.screenWidth - tipWidth - 10) / 2, num3 - 25, tipWidth + 10, 30);
            UiResources.drawColorString(graphics, UiResources.screenWidth / 2, num3 - 22, tip, 16777215, 17);

            // The unselected slot is drawn first so the selected one, drawn with its frame and
            // name, lands on top. Slot 1 swings within 3 px of centerY and slot 0 within 3 px of
            // bottomY, 1 px per frame.
            if (selectedIndex == 0) {
                drawCharacter(graphics, 1, 20, 3, 1, centerY + 3, centerY - 3, 4, false);
                drawCharacter(graphics, 0, 20, 3, 1, bottomY + 3, bottomY - 3, 4, true);
            } else {
                drawCharacter(graphics, 0, 20, 3, 1, bottomY + 3, bottomY - 3, 4, false);
                drawCharacter(graphics, 1, 20, 3, 1, centerY + 3, centerY - 3, 4, true);
            }

            // Without a stored script only the left soft label is drawn, matching handleKey, which
            // ignores back here in that case.
            if (menuScript == null) {
                UiResources.screen.drawSoftKeys(graphics, "", null, false);
                return;
            }
            UiResources.screen.drawSoftKeys(graphics, "", "", false);
        }
        else if (state == 80) {
            int num3 = UiResources.screenHeight / 2 - UiResources.screenHeight * 3 / 10;

            int num2 = UiResources.font.stringWidth("" + serverName + lineIndex + "");
            int strLen = UiResources.font.stringWidth("");
            // The panel is as wide as the wider of its two lines, plus 10 px of margin.
            int width22 = num2 > strLen ? num2 : strLen;
            UiResources.screen.drawPanel(graphics, (UiResources.screenWidth - width22 - 10) / 2, num3 - 20 - 5 , width22 + 10, 2 * UiResources.fontHeight + 10);
            UiResources.drawColorString(graphics, UiResources.screenWidth / 2, num3 - 20, "" + serverName + lineIndex + "", 16777215, 17);
            UiResources.drawColorString(graphics, UiResources.screenWidth / 2, num3 - 20 + UiResources.fontHeight, "", 16777215, 17);

            // During a slide each slot moves by its step every frame along a parabola. Over 9
            // frames the two slots on the lower curve move 27 px and the one crossing on the upper
            // curve moves 54 px the other way.
            if (scrollTicks > 0) {
                if (scrollRight) {
                    moveStar(graphics, wrapIndex(0 + savedSelection, 3), 3, 3, -20, true);
                    moveStar(graphics, wrapIndex(1 + savedSelection, 3), 3, 3, -20, true);
                    moveStar(graphics, wrapIndex(2 + savedSelection, 3), 3, -6, -20, false);

                } else {
                    moveStar(graphics, wrapIndex(2 + savedSelection, 3), 3, -3, -20, true);
                    moveStar(graphics, wrapIndex(0 + savedSelection, 3), 3, -3, -20, true);
                    moveStar(graphics, wrapIndex(1 + savedSelection, 3), 3, 6, -20, false);
                }

                scrollTicks--;
                // When the slide ends, the slots snap to their exact places, the start selection
                // catches up, and action 20's frame count is reloaded so the newly centred actor
                // plays it from the start.
                if (scrollTicks == 0) {
                    layoutMenuItems();

                    savedSelection = selectedIndex;
                    if (menuItems[0] != null) {
                        Animation ani = Actor2.getAnimation(menuItems[0].animationId);
                        if (ani != null) {
                            // The animation must have at least 21 actions, since action 20 is
                            // indexed directly.
                            frameLength = ani.frames[20].length;
                            scrollOffset = frameLength;
                        }
                    }
                }
            } else {
                // At rest the two side slots play action 3 and swing between H/2-32 and H/2-27;
                // the centred slot plays action 20 between H/2+12 and H/2+17. At H = 320 these are
                // 128..133 and 172..177.
                drawCharacter(graphics, wrapIndex(1 + selectedIndex, 3), 3, 3, 1, UiResources.screenHeight / 2 - 27, UiResources.screenHeight / 2 - 32, 4, false);
                drawCharacter(graphics, wrapIndex(2 + selectedIndex, 3), 3, 3, 1, UiResources.screenHeight / 2 - 27, UiResources.screenHeight / 2 - 32, 4, false);
                drawCharacter(graphics, wrapIndex(0 + selectedIndex, 3), 20, 3, 1, UiResources.screenHeight / 2 + 17, UiResources.screenHeight / 2 + 12, 4, true);
            }
            
            UiResources.screen.drawSoftKeys(graphics, "", "", false);
        }
        else if (state == 100) {
            // Same two-slot layout as the gender picker, but the panel names the server and line.
            int num3 = UiResources.screenHeight / 2 - UiResources.screenHeight * 3 / 10;
            String sname = "" + serverName + lineIndex + "";
            int num2 = UiResources.font.stringWidth(sname);
            int num4 = 10;
            UiResources.screen.drawPanel(graphics, (UiResources.screenWidth - num2 - num4) / 2, num3 - 25, num2 + num4, 30);
            UiResources.drawColorString(graphics, UiResources.screenWidth / 2, num3 - 22, sname, 16777215, 17);
            
            if (selectedIndex == 0) {
                drawCharacter(graphics, 1, 20, 3, 1, centerY + 3, centerY - 3, 4, false);
                drawCharacter(graphics, 0, 20, 3, 1, bottomY + 3, bottomY - 3, 4, true);
            } else {
                drawCharacter(graphics, 0, 20, 3, 1, bottomY + 3, bottomY - 3, 4, false);
                drawCharacter(graphics, 1, 20, 3, 1, centerY + 3, centerY - 3, 4, true);
            }
            
            UiResources.screen.drawSoftKeys(graphics, "", "", false);
        }
    }

    /**
     * 绘制右侧按钮
     */
    private void drawRightButtons(Graphics graphics) {
        // The cover, quick-enter and register images each hold two frames side by side. The left
        // half shows a normal button and the right half a highlighted one, which is why every clip
        // is half the image width.
        int xOffset = (menuBackImage.getWidth() - coverImage.getWidth() / 2) / 2;
        int yOffset = (menuBackImage.getHeight() - (coverImage.getHeight() + quickEnterImage.getHeight() + 3)) / 2;
        
        int x = UiResources.screenWidth - menuBackImage.getWidth() - 2;
        int y = UiResources.screenHeight - menuBackImage.getHeight() - 3;
        
        graphics.drawImage(menuBackImage, x, y, 20);
        
        // Rows 1-4 are drawn first from the normal half of the cover image, starting one button
        // height plus 3 px below the top button.
        graphics.setClip(x+xOffset, y+yOffset+quickEnterImage.getHeight()+3, coverImage.getWidth() / 2, coverImage.getHeight());
        graphics.drawImage(coverImage, x+xOffset, y+yOffset+quickEnterImage.getHeight()+3, 20);
        
        // The row for loginStep is drawn again with the image shifted left by half its width, so
        // the highlighted half shows. For loginStep 0 the clip lies above the cover column, so
        // nothing is drawn.
        graphics.setClip(x+xOffset, y+yOffset+quickEnterImage.getHeight()+3+(loginStep-1)*(quickEnterImage.getHeight()+3), coverImage.getWidth()/2, quickEnterImage.getHeight());
        graphics.drawImage(coverImage, x+xOffset-coverImage.getWidth()/2, y+yOffset+quickEnterImage.getHeight()+3, 20);
        graphics.setClip(0, 0, UiResources.screenWidth, UiResources.screenHeight);
        
        //标签
        graphics.drawImage(chooseMarkImage, x-chooseMarkImage.getWidth(), y+yOffset+quickEnterImage.getHeight()+3+(loginStep-1)*(quickEnterImage.getHeight()+3)-6, 20);

        graphics.setClip(x+xOffset, y+yOffset, quickEnterImage.getWidth()/2, quickEnterImage.getHeight());
        // The top button is quick-enter with a saved account and register without one. It shows
        // its highlighted half only when loginStep is 0.
        if (hasSavedAccount) {
            if (loginStep == 0) {
                graphics.drawImage(quickEnterImage, x+xOffset-quickEnterImage.getWidth()/2, y+yOffset, 20);
            } else {
                graphics.drawImage(quickEnterImage, x+xOffset, y+yOffset, 20);
            }
        } else {
            if (loginStep == 0) {
                graphics.drawImage(registImage, x+xOffset-registImage.getWidth()/2, y+yOffset, 20);
            } else {
                graphics.drawImage(registImage, x+xOffset, y+yOffset, 20);
            }
        }
    }

    /**
     * 绘制上下摆动的人物，flag为true时绘制选中框和名字
     */
    private void drawCharacter(Graphics graphics, int slot, int n2, int n3, int n4, int n5, int n6, int n7, boolean flag) {
        graphics.setClip(0, 0, UiResources.screenWidth, UiResources.screenHeight);
        int n8 = 0;
        
        // n6 is the top of the swing and n5 the bottom, and the y coordinate moves n4 px per call.
        // With bounds 157..163, y drifts past one bound by one step, then turns around.
        if (itemPositions[slot * 2 + 1] < n6 ) {//到达上限，改为下降
            swingDirections[slot - n8] = false;
        } else if (itemPositions[slot * 2 + 1] > n5 ) {//到达下限，改为上升
            swingDirections[slot - n8] = true;
        }
        if (swingDirections[slot - n8]) {
            itemPositions[slot * 2 + 1] -= n4;
        } else {
            itemPositions[slot * 2 + 1] += n4;
        }
        
        int shake = 0;
        // Every n7 frames x jitters by random.nextInt() % 2, which in Java is -1, 0 or 1.
        int ntemp = UiResources.frameCount % n7;
        if (ntemp == 0) {//每隔n7帧抖动一次
            shake = random.nextInt() % 2;
        }

        Animation animation = null;
        if (menuItems[slot - n8] != null && menuItems[slot - n8].animationId != -1) {
            animation = Actor2.getAnimation(menuItems[slot - n8].animationId);
        }
        // The frame height follows the selected actor's animation height plus one text line and 10
        // px. The frame's top edge moves up by any height over 76.
        if (flag ) {
            int clipWidth =10 + cloudImage.getWidth();
            int textHeight;
            
            if (animation != null) {
                textHeight = UiResources.fontHeight;
                menuOffsetY = animation.height + 10 + textHeight;
            }
            UiUtil.drawCornerImages(graphics, UiResources.frameImage, itemPositions[slot * 2] - cloudImage.getWidth() / 2, itemPositions[slot * 2 + 1] - (26 + UiResources.fontHeight) - (menuOffsetY - 76), clipWidth, menuOffsetY);
        }
        // The selected slot counts through action n2 using scrollOffset. Other slots play action
        // n3, timed by the global frame count.
        if (scrollOffset > 0 && flag ) {
            drawMenuItem(graphics, animation, n2, itemPositions[slot * 2] + shake, itemPositions[slot * 2 + 1], slot, frameLength - scrollOffset);
        }else {
            drawMenuItem(graphics, animation, n3, itemPositions[slot * 2] + shake, itemPositions[slot * 2 + 1], slot, UiResources.frameCount);//-绘制行走中的frame
        }
        if (flag ) {
            if (menuItems[slot - n8] != null) {
                scrollOffset--;
                // scrollOffset keeps falling after the action ends. At -20 it reloads, giving a
                // 20-draw pause before the action replays.
                if (scrollOffset == -20 && animation != null) {
                    frameLength = animation.frames[n2].length;
                    scrollOffset = frameLength;
                }
                UiResources.drawString(graphics, menuItems[slot - n8].name, itemPositions[slot * 2] + shake + 5, itemPositions[slot * 2 + 1] - 45 - (menuOffsetY - 76), 17);
                return;
            }
            // Without an actor, the text box is drawn in white near the slot's position.
            textBox.drawText(graphics, 16777215, itemPositions[slot * 2] + shake + 5 - UiResources.font.stringWidth("") / 2, itemPositions[slot * 2 + 1] - 30, false);
        }
        
    }

    /**
     * 沿抛物线移动人物
     */
    private void moveStar(Graphics graphics, int slot, int n2, int step, int sqrtY4, boolean flag2) {
        graphics.setClip(0, 0, UiResources.screenWidth, UiResources.screenHeight);
        // x moves by step per frame. y comes from a parabola centred at half the screen width.
        // With sqrtY4 = -20 the lower curve is H/2+15 - d*d/20 and the upper curve is H/2-75 +
        // d*d/20, where d = W/2 - x.
        itemPositions[slot * 2] += step; 
        if (flag2 ) {
            // For W 240, H 320 and x 150: d = -30, d*d = 900, and 900 / -20 = -45, so the lower
            // curve gives y = 130 and the upper curve gives y = 130 too.
            itemPositions[slot * 2 + 1] = (UiResources.screenWidth / 2 - itemPositions[slot * 2]) * (UiResources.screenWidth / 2 - itemPositions[slot * 2]) / sqrtY4 + UiResources.screenHeight / 2 + 15;
        } else {
            itemPositions[slot * 2 + 1] = -(UiResources.screenWidth / 2 - itemPositions[slot * 2]) * (UiResources.screenWidth / 2 - itemPositions[slot * 2]) / sqrtY4 + UiResources.screenHeight / 2 - 75;
        }

        Animation animation = null;
        if (menuItems[slot - 0] != null && menuItems[slot - 0].animationId != -1) {
            animation = Actor2.getAnimation(menuItems[slot - 0].animationId);
        }
        drawMenuItem(graphics, animation, n2, itemPositions[slot * 2], itemPositions[slot * 2 + 1], slot, UiResources.frameCount);//-绘制行走中的frame
    }

    /**
     * 绘制云朵和其上的人物动画
     */
    private void drawMenuItem(Graphics graphics, Animation animation, int n2, int x, int y, int slot, int time) {
        // The cloud is anchored top-centre (17) at x, y. The actor's animation is drawn 5 px right
        // and 10 px down, with the actor's styles.
        graphics.drawImage(cloudImage, x, y, 17);
        if (animation != null) {
            animation.draw(graphics, menuItems[slot - 0].styles, x + 5, y + 10, n2, time);
        }
    }

    /**
     * 将下标折回到0..count-1
     */
    private static int wrapIndex(int index, int count) {
        // Only one wrap is applied, so the index must lie in 0..2*count-1: wrapIndex(3, 3) is 0
        // and wrapIndex(4, 3) is 1. Negative values pass through unchanged.
        if (index > 0 + count - 1) {
            index -= count;//-回头
        }
        return index;
    }

    private void layoutMenuItems() {
        // The selected slot sits lower, at the centre (W/2, H/2+15), the next slot to the left and
        // the one after to the right. With W 240, H 320 and selection 2, slot 0 is at (90,130),
        // slot 2 at (120,175) and slot 1 at (150,130).
        itemPositions[wrapIndex(1 + selectedIndex, 3) * 2] = UiResources.screenWidth / 2 - 30;
        itemPositions[wrapIndex(1 + selectedIndex, 3) * 2 + 1] = UiResources.screenHeight / 2 - 30;
        itemPositions[wrapIndex(0 + selectedIndex, 3) * 2] = UiResources.screenWidth / 2;
        itemPositions[wrapIndex(0 + selectedIndex, 3) * 2 + 1] = UiResources.screenHeight / 2 + 15;
        itemPositions[wrapIndex(2 + selectedIndex, 3) * 2] = UiResources.screenWidth / 2 + 30;
        itemPositions[wrapIndex(2 + selectedIndex, 3) * 2 + 1] = UiResources.screenHeight / 2 - 30;
    }

    private void resetPositions() {
        // The two-choice screens centre both slots horizontally, with slot 1 on the middle band
        // and slot 0 on the lower band.
        itemPositions[2] = UiResources.screenWidth / 2;
        itemPositions[3] = centerY;
        itemPositions[0] = UiResources.screenWidth / 2;
        itemPositions[1] = bottomY;
    }
 
    /**
     * 绘制背景
     */
    private static void drawFullScreenImage(Graphics graphics, Image image) {
        // Anchor 0 is treated as TOP|LEFT, so the image covers the screen from the origin.
        graphics.drawImage(image, 0, 0, 0);
    }
    
    /**
     * 绘制背景的滚动背景光
     */
    private void drawBackground(Graphics graphics, int x, int y) {
        graphics.drawImage(groundImage, 0, UiResources.screenHeight, 36);//-0x24

        graphics.drawImage(wordImage, x + 67, y + 47, 20);
        
        // The flash is drawn only on frames whose count is divisible by 30.
        if (UiResources.frameCount % 30 == 0) {
            graphics.drawImage(flashImage, x + 62, y + 147, 0);
        }
        
        // The light moves 15 px per frame. It is drawn for offsets 0..195 (14 frames), hidden for
        // 210..285 (6 frames) and restarts at 0 once it passes 290.
        if (x + scrollX < 200) {
            graphics.drawImage(lightImage, x + 67 + scrollX, y + 47, 20);
        }
        scrollX += 15;
        if (x + scrollX > 200 + 90) {
            scrollX = 0;
        }
        
        // The logo is drawn after the light so it covers the sweep, and the ribbon goes on top of
        // both.
        graphics.drawImage(logoImage, x, y, 0);
        drawScrollingRibbon(graphics, 60, 250, 124, 72);
    }

    /**
     * 绘制滚动的飘带
     */
    private void drawScrollingRibbon(Graphics graphics, int scrollLimit, int ribbonHeight, int ribbonWidth, int n5) {
        // With the limit of 60 passed by drawBackground, the 124 px step passes the limit on every
        // call, so the clip always starts at x 0 and scrollY stays 0.
        graphics.setClip(ribbonOffset, ribbonHeight - scrollY, ribbonWidth, n5);
        // Each ribbon frame is ribbonWidth wide. Shifting the image left by waveFrame widths
        // brings that frame under the clip: for W 240 and frame 1, x = 240 - 185 - 124 = -69.
        int ribbonX = UiResources.screenWidth - 185 - (waveFrame * ribbonWidth) - ribbonOffset;
        graphics.drawImage(ribbonImage, ribbonX, ribbonHeight - scrollY, 0);
        
        if (UiResources.frameCount % 2 == 0) {
            waveFrame++;
        }
        if (waveFrame > 2) {
            waveFrame = 0;
        }
        
        ribbonOffset += 124;
        if (ribbonOffset >= scrollLimit) {
            ribbonOffset = 0;
            scrollY = 0;
        }
    }

    /**
     * 绘制烟雾，作为背景
     */
    private void drawSmokeStrip(Graphics graphics) {
        graphics.setClip(0, 0, UiResources.screenWidth, UiResources.screenHeight);
        // The smoke moves 10 px per frame over a period of 544 + W px (784 at W 240). It starts
        // one image width left of the screen, anchored bottom-left at the screen bottom.
        int right = 544 + UiResources.screenWidth;
        //烟雾随帧数水平移动
        int horizontalShift = (UiResources.frameCount * 10) % right;
        int posX = horizontalShift - smokeImage.getWidth();
        graphics.drawImage(smokeImage, posX, UiResources.screenHeight, 36);
    }

    /**
     * 按服务器列表和cityID选择线路并开始连接
     */
    public final void parseServerLine(String serverList, String cityID) {
        // Without a city the server and line are picked by weight. With one, the line list is read
        // from the menu that holds the city's 3-character prefix, and the entry starting with that
        // prefix picks its URL.
        if (cityID == null) {
            selectServerFromMessage(serverList);
        } else {
            String serverInfo =  selectServerInfo(serverList, cityID);
            String param1;
            String param2;
            int tempint = serverInfo.indexOf("(line:");
            // The text between "(line:" and the next ")" is the comma-separated line list, stored
            // in Network.lineList.
            param1 = serverInfo.substring(tempint + 6, serverInfo.indexOf(")", tempint));
            Network.lineList = param1;
            int cityIDpointer = 1;
            String[] serverLines = UiUtil.split(serverInfo, "|[");
            String cacherServerCode = cityID.substring(0, 3);
            // Each segment, minus its first character, is compared with the city prefix. With no
            // match the pointer stays 1.
            for (int i = 0; i < serverLines.length; i++) {
                param2 = serverLines[i].substring(1);
                if (param2.startsWith(cacherServerCode )) {
                    cityIDpointer = i;
                    break;
                }
            }
            // A first segment that does not start with "|[" is not an entry, so the segment index
            // is lowered by one to count entries only.
            if (!serverLines[0].startsWith("|[" )) {
                cityIDpointer--;
            }
            // The matching entry's item in the line list becomes the server URL, and Network.start
            // begins the connection.
            String[] iplines = UiUtil.split(Network.lineList, ",");
            Network.serverUrl = iplines[cityIDpointer];
            Network.start(null);//开始连接服务器
        }
    }
    
    /**
     * 查找包含cityID前三位的服务器列表
     */
    private String selectServerInfo(String nommuMenu, String nomCityKey) {
        // A match at index 0 does not count. Otherwise each bracketed child id is looked up in the
        // cache and searched in turn, so the search follows nested menus. Without any match the
        // menu passed in is returned.
        int idx = nommuMenu.indexOf(nomCityKey.substring(0, 3));
        if (idx > 0) {
            return nommuMenu;
        }
        String[] childrenIDs = null;
        int length = (childrenIDs = extractBracketed(nommuMenu)).length;
        for (int i = 0; i < length; i++) {
            String foundMenu = (String) UiResources.resourceCache.lookup(childrenIDs[i], 0);
            foundMenu = selectServerInfo(foundMenu, nomCityKey);//-递归
            if (foundMenu.indexOf(nomCityKey.substring(0, 3)) > 0) {
                return foundMenu;
            }
        }
        return nommuMenu;
    }
    
    /**
     * 取出所有以']'结尾的片段
     */
    private static String[] extractBracketed(String menustr) {
        int startIdx;
		int endIdx;
		Vector stringCollector = new Vector();
		String[] ret = null;
		
		// Each pass takes the text after the start marker up to the next ']', then resumes just
		// past that ']'. The pieces keep their order.
		for (int from = 0; (startIdx = menustr.indexOf("", from)) >= 0 && (endIdx = menustr.indexOf("]", startIdx)) >= 0; from = endIdx + 1) {
			stringCollector.addElement(menustr.substring(startIdx + 1, endIdx));
		}
		ret = new String[stringCollector.size()];
		stringCollector.copyInto(ret);
		return ret;
    }

    /**
     * 按权重随机选择服务器和线路
     */
    private void selectServerFromMessage(String in) {
        // Weights come from the digit list in the menu header. The chosen index picks an entry,
        // and the same index later picks the entry's line count.
        String idsList = substringBetween(in, "");
        int charIdx = pickWeightedIndex(idsList);
        idsList.length();
        String config = null;
        config = splitPart(in, charIdx);
        if (config.startsWith("")) {
            // A child id is the text between the entry's first character and its ']'. The child
            // menu is fetched from the cache and the choice starts again there.
            String nexID = config.substring(1, config.indexOf(93));
            in = (String)UiResources.resourceCache.lookup(nexID, 0);
            selectServerFromMessage(in);
            return; 
        }
        
        String config0 = null;
        int idx0  = config.indexOf(93);
        // For the entry "[a01]North", serverName becomes "North" and cityId becomes "a01".
        config0 = config.substring(idx0 + 1);
        serverName = config0;
        String cacher = config.substring(1, idx0);
        UiResources.cityId = cacher;
        String layout = substringBetween(in, "(line:");
        String[] layoutSet = UiUtil.split(layout, ",");
        // The line count is the length of the chosen item in the "(line:" list. For item "11",
        // lineIndex is 0 or 1.
        String layoutItem = layoutSet[charIdx];
        lineIndex = Math.abs(random.nextInt() % layoutItem.length());
    }

    /**
     * 取出tag1之后到")"之前的内容
     */
    private static String substringBetween(String bodystr, String tag1) {
        // Returns the text between the tag and the next ')', or null when the tag is missing or
        // nothing lies between. "(line:12,3)" with tag "(line:" gives "12,3".
        int idx1 = bodystr.indexOf(tag1);
        int idx2 = bodystr.indexOf(")", idx1);
        if (idx1 < 0 || idx2 <=  idx1 + tag1.length()) {
            return null;
        }
        return bodystr.substring(idx1 + tag1.length(),idx2);
    }

    /**
     * 取出第charIdx个以"|["分隔的部分
     */
    private static String splitPart(String in, int charIdx) {
        // The header up to the first '>' is dropped and the rest is split on "|[".
        int idx0 = in.indexOf(">");
        String newIn = in.substring(idx0 + 1);
        String[] parts = UiUtil.split(newIn, "|[");
        int flag0 = parts[0].indexOf(93);
        String pick = null;
        String pick2 = null;
        // A first part with ']' past its first character counts as entry 0. Any other first part
        // is treated as leading text and skipped.
        if (flag0  > 0) {//首段已含']'
            pick = parts[charIdx];
        } else {//首段为空，跳过
            pick2 = parts[charIdx + 1];
            pick = pick2;
        }
        return pick;
    }

    /**
     * 按各位数字作为权重随机选出下标
     */
    private int pickWeightedIndex(String serverConfig) {
        // Each character is read as a digit weight. For "302" the total is 5, the random value
        // 0..4 gives index 0 for 0-2 and index 2 for 3-4, and index 1 is never chosen. An all-zero
        // list picks uniformly, and null gives 0.
        if (serverConfig != null) {
            int total = 0;
            for (int i = 0; i < serverConfig.length(); i++) {
                total += serverConfig.charAt(i) - 48;
            }
            if (total == 0) {
                int len = serverConfig.length();
                return Math.abs(random.nextInt() % len);
            } else {
                // nextInt() % total lies strictly between -total and total, so its absolute value
                // is a valid 0..total-1 draw.
                int rand = Math.abs(random.nextInt() % total);
                int ptr = 0;
                for (int i = 0; i < serverConfig.length(); i++) {
                    ptr += serverConfig.charAt(i) - 48;
                    if (ptr > rand) {
                        return i;
                    }
                }
              }
            }
        return 0;
    } 

    public static void staticClinitSuperClone() {
        // Repeats the static initializer: reports the class load and sets loginMode back to 1.
        MultiME.classLoaded("");
        loginMode = 1;
    }

    public static void staticSuperCleaningRoutine() {
        // Resets the shared statics. loginMode becomes 0 here, unlike the 1 set by the static
        // initializer.
        state = 0;
        loginStep = 0;
        loginMode = 0;
        awaitingUserAgent = false;
        lineIndex = 0;
        serverName = null;
    }
}
