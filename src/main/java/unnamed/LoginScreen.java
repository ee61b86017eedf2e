/*
 * Runs the login front end that comes before the game: a title scene with a five-row menu, plus
 * character-slot and login-choice screens, all selected by the static screenState (0 title, 60 and
 * 110 a two-slot choice, 80 a three-slot carousel, 100 a two-slot login-type choice). Key presses
 * and pointer taps go through handleKey and handlePointer, which change state and queue text on
 * Game.messages or call Game.sendCommand and Game.sendRequest. Replies come back as strings;
 * runCommands passes them to handleMessage, which builds slot items, picks server lines and moves
 * between states. paint draws the current state, and its drawSlot and drawOrbitItem helpers also
 * move the slot coordinates in buttonPositions each frame, so painting drives the animation.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class LoginScreen implements Renderable {
   /**
    * Shared sub-screen selector read by paint, handleKey and handlePointer and written by them and
    * by handleMessage; the values tested are 0, 60, 80, 100 and, in paint only, 110.
    */
   public static int screenState;
   public Image freeImage;
   public Image backgroundImage;
   public Image coverImage;
   public Image registImage;
   public Image quickEnterImage;
   public Image menuBgImage;
   public Image lightImage;
   public Image logoImage;
   public Image wordImage;
   public Image groundImage;
   public Image menuPanelImage;
   public Image markImage;
   public Image smokeImage;
   public Image birdImage;
   public Image ribbonImage;
   public Image[] starImages = new Image[2];
   public Image cloudImage;
   /**
    * Slot coordinates as pairs: x at slot*2 and y at slot*2+1, for slots 0 to 2. layoutSlots,
    * resetPositions, drawSlot and drawOrbitItem write them, and the pointer hit tests read them.
    */
   public int[] buttonPositions = new int[6];
   /**
    * Per-slot bobbing direction for drawSlot: true moves the slot's y up by the step each frame,
    * false moves it down.
    */
   public boolean[] buttonDirections;
   public boolean hasSavedAccount = false;
   /**
    * Highlighted title-menu row, 0 to 4, wrapping at both ends; drawCornerButtons uses it to place
    * the highlight and the marker.
    */
   public static int subMenuIndex;
   /**
    * Slot contents indexed by slot number, sized three. showCreateMenu fills only the first two,
    * and loadMenu fills one per parsed entry.
    */
   public Combatant[] items;
   /**
    * Upper bound for the carousel's wraparound in state 80; loadMenu sets it to 3.
    */
   public int itemCount;
   public String playerName;
   /**
    * Last charset message, kept so that the right soft key in state 60 can rebuild the carousel
    * from it; clearing it also drops the second soft-key label in paint.
    */
   public String menuSource;
   /**
    * Set by a matching create reply; when true, confirming in state 60 sends the 1-based slot
    * number and returns to the title.
    */
   public boolean created;
   /**
    * Application version up to its first dot, drawn in the title's top-right corner.
    */
   public String hostName;
   /**
    * Frames left in a carousel rotation. Each step sets it to 9, paint counts it down, and
    * left/right input is ignored until it reaches 0.
    */
   public int animTimer;
   /**
    * Frame countdown for the selected slot's action animation. drawSlot decrements it each frame
    * and restarts it from textLength once it reaches -20, so the action plays and then 20 idle
    * frames follow.
    */
   public int scrollCounter;
   public int textLength;
   /**
    * Direction of the rotation in progress; paint picks which slots ride which arc from it.
    */
   public boolean scrollRight;
   public int selectedIndex;
   /**
    * Selection at the start of a rotation. The orbit drawing walks slots relative to it while
    * selectedIndex already holds the new value.
    */
   public int lastSelected;
   /**
    * Field initialisers run before the constructor body, so these use Game.screenHeight as it was
    * before the constructor sets it to 320.
    */
   public int centerY = Game.screenHeight / 2;
   public int bottomY = 3 * Game.screenHeight / 4;
   private RichText textRenderer;
   /**
    * Title row tapped last; a second tap on the same row activates it. Starts at 0, so a first tap
    * on row 0 activates at once.
    */
   public int lastSubState;
   /**
    * Login choice from state 100: 1 for slot 0 and 2 for slot 1, set just before Game.sendRequest.
    */
   public static int loginType;
   /**
    * Set after a logon reply stores credentials and cleared by "setted"; it steers the
    * finish_getua and selectLine branches.
    */
   public static boolean waitingLogin;
   public Random random;
   /**
    * Height of the panel behind the selected slot. It starts at 76 and drawSlot recomputes it from
    * the icon; the pointer hit boxes for states 60 and 100 use the same value, so taps match the
    * drawn panel.
    */
   private int panelHeight;
   /**
    * Zero-based server line. The selectLine command sends it plus 1, and selectLine replies also
    * encode it into the fourth character of Game.cityCode.
    */
   public static int serverLine;
   public static String serverName;
   /**
    * Horizontal offset of the light sweep across the title word image, advanced by drawScene.
    */
   public int ribbonOffset;
   /**
    * Clip position and frame counter for the animated ribbon in drawScrollingRibbon.
    */
   public int scrollX;
   public int scrollY;
   public int scrollFrame;

   static {
      // Registers the class with MultiME and makes 1 the default login type;
      // staticClinitSuperClone repeats the same two steps.
      MultiME.classLoaded("");
      loginType = 1;
   }

   public LoginScreen() {
      this.textRenderer = new RichText();
      this.lastSubState = 0;
      this.random = new Random();
      this.panelHeight = 76;
      this.scrollFrame = 0;
      // Fields are still at their defaults here, so this always runs. If the version string has no
      // dot, indexOf returns -1 and substring(0, -1) throws StringIndexOutOfBoundsException.
      if (this.hostName == null) {
         String version;
         int dot = (version = Game.getAppVersion(null)).indexOf(".");
         this.hostName = version.substring(0, dot);
      }

      this.textRenderer.wrapText("", 0, 1000, '0', '0');
      Game.loadImage("crane");
      this.freeImage = Game.loadImage("cgFree");
      this.ribbonImage = Game.loadImage("cgRibbon");
      this.menuPanelImage = Game.loadImage("cgmenuback");

      for (byte index = 0; index < 2; ++index) {
         this.starImages[index] = Game.loadImage("star" + (index + 1));
      }

      this.coverImage = Game.loadImage("coverMenu");
      this.registImage = Game.loadImage("regist");
      this.quickEnterImage = Game.loadImage("quickEnter");
      this.lightImage = Game.loadImage("cgLight");
      this.logoImage = Game.loadImage("cgLogo");
      this.wordImage = Game.loadImage("cgWord");
      this.groundImage = Game.loadImage("");
      this.smokeImage = Game.loadImage("cgsmoke");
      this.markImage = Game.loadImage("choosemark");
      this.menuBgImage = Game.loadImage("cgBack2");
      this.birdImage = Game.loadImage("");
      // The title screen starts on the same background as the menu screens.
      this.backgroundImage = this.menuBgImage;
      this.buttonPositions = new int[6];
      this.buttonDirections = new boolean[3];
      // Fixes the logical screen at 240x320; centerY and bottomY were already computed from the
      // earlier height.
      Game.screenWidth = 240;
      Game.screenHeight = 320;
      // Slot 1 starts bobbing upward while slots 0 and 2 start downward.
      this.buttonDirections[1] = true;
      this.cloudImage = Game.loadImage("cloud");
      String account;
      if ((account = (String) Game.settings.get("", Game.tick)) != null && account.charAt(0) != '\u001f') {
         this.hasSavedAccount = true;
      }

      // Without a saved account, the two slots are placed at their two-slot positions in advance.
      if (!this.hasSavedAccount) {
         this.resetPositions();
      }

      this.items = new Combatant[3];
      screenState = 0;
      subMenuIndex = 0;
   }

   /**
    * Maps the raw key through Game.mapKey and dispatches on screenState. Actions 1/2 and 5/6 step
    * the selection, action 8 or raw -6 confirms, and raw -7 goes back; the result is always -1000.
    * handlePointer calls this with -6 for the left soft key and -7 for the right.
    */
   public final int handleKey(int key) {
      if (key == -1000) {
         return -1000;
      }

      int action = key == -1000 ? -1000 : Game.mapKey(key);
      if (screenState == 0) {
         if (action != 2 && action != 1) {
            if (action != 5 && action != 6) {
               if (action == 8 || key == -6) {
                  // Row 0 clears the chosen city and queues the connection-information text built
                  // by showConnectionInfo.
                  if (subMenuIndex == 0) {
                     Game.cityCode = null;
                     this.showConnectionInfo();
                  } else if (subMenuIndex == 1) {
                     Game.cityCode = null;
                     String account = (String) Game.settings.get("", Game.tick);
                     String password = (String) Game.settings.get("", Game.tick);
                     if (account != null && password != null) {
                        String prompt = "<input2(x:\u001b<logon)(t:\u8bf7\u8f93\u5165)(24-0)(24-1)>\u60a8\u7684\u8d26\u53f7";
                        String text;
                        if (account != null && account.charAt(0) != '\u001f') {
                           text = new StringBuffer().append(prompt).append("").append(account).append("").append(password).toString();
                        } else {
                           text = new StringBuffer().append(prompt).append("").toString();
                        }

                        String command = new StringBuffer().append(text).append("").toString();
                        Game.messages.addElement(command);
                     } else {
                        ConnectDialog.dialogMode = 2;
                        new ConnectDialog();
                     }
                  } else if (subMenuIndex == 2) {
                     // Row 2 reads a resource, passes the bytes and the low byte of their length
                     // to Game.decode, and shows the result as UTF-8 text; an encoding failure
                     // only prints the stack trace.
                     byte[] data;
                     Game.decode(data = Game.readResource(""), (byte) (data.length & 255));

                     try {
                        String text = new String(data, "UTF-8");
                        Game.screenManager.show(new StringBuffer().append("").append(text).toString());
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                  } else if (subMenuIndex == 3) {
                     // Row 3 builds a menu string from the current connection mode and then
                     // appends each option as a "|[" entry numbered from 0.
                     String text = new StringBuffer().append("").append(Game.connectionMode).append("").append("").append("").toString();
                     String[] options = new String[]{"", "", "", ""};

                     for (int i = 0; i < options.length; ++i) {
                        text = new StringBuffer().append(text).append("|[").append(i).append("").append(options[i]).toString();
                     }

                     Game.screenManager.show(text);
                  } else if (subMenuIndex == 4) {
                     new HelpScreen();
                  }
               }
            } else {
               // Forward stepping wraps from 4 to 0; the branch below wraps backward from 0 to 4.
               ++subMenuIndex;
               if (subMenuIndex > 4) {
                  subMenuIndex = 0;
               }
            }
         } else {
            --subMenuIndex;
            if (subMenuIndex < 0) {
               subMenuIndex = 4;
            }
         }
      } else if (screenState == 60) {
         // Both slots in state 60 toggle with any navigation action, since selectedIndex ^= 1
         // flips between 0 and 1.
         if (action != 2 && action != 5 && action != 1 && action != 6) {
            if (key != -6 && action != 8) {
               if (key == -7 && this.menuSource != null) {
                  this.loadMenu(this.menuSource);
               }
            } else {
               String.valueOf(this.items[this.selectedIndex].npcId);
               // After a creation reply, confirming sends the 1-based slot, returns to the title
               // and starts a 60-tick busy wait.
               if (this.created) {
                  Game.sendCommand(new StringBuffer().append("").append(1 + this.selectedIndex).toString());
                  screenState = 0;
                  Game.busyTimer = 60;
               } else {
                  Game.sendCommand("");
               }
            }
         } else {
            this.selectedIndex ^= 1;
         }
      } else if (screenState == 80) {
         // Carousel steps are taken only while no rotation is running. Each sets a 9-frame
         // animation and records its direction, and selectedIndex wraps between 0 and itemCount-1.
         if (action == 2) {
            if (this.animTimer == 0) {
               --this.selectedIndex;
               this.animTimer = 9;
               this.scrollRight = false;
               if (this.selectedIndex < 0) {
                  this.selectedIndex = this.itemCount - 1;
               }
            }
         } else if (action == 5) {
            if (this.animTimer == 0) {
               ++this.selectedIndex;
               this.animTimer = 9;
               this.scrollRight = true;
               if (this.selectedIndex >= this.itemCount) {
                  this.selectedIndex = 0;
               }
            }
         } else if (key != -6 && action != 8) {
            // Back clears the input buffer and returns to the title. Nulling menuSource removes
            // the way back to this carousel from state 60.
            if (key == -7) {
               Game.inputBuffer = "";
               Game.inputCursor = 0;
               screenState = 0;
               this.menuSource = null;
            }
         } else if (this.items[this.selectedIndex] != null && !"".equals(this.items[this.selectedIndex].npcName)) {
            screenState = 80;
            this.layoutSlots();
            Game.messages.addElement(new StringBuffer().append("<menu(s)(nonum)(g:a)(c)>|[\u001bselectChar").append(this.selectedIndex + 1).append("").append(this.selectedIndex + 1).append("").toString());
         } else {
            this.showCreateMenu();
         }
      } else if (screenState == 100) {
         // In state 100, confirming records loginType 1 or 2 from the selected slot, sends the
         // request and starts the screen transition; back sends a command instead.
         if (action != 2 && action != 5 && action != 1 && action != 6) {
            if (key != -6 && action != 8) {
               if (key == -7) {
                  Game.sendCommand("");
               }
            } else if (this.selectedIndex == 0) {
               loginType = 1;
               Game.sendRequest();
               Game.canvas.transition.start(1, false);
            } else if (this.selectedIndex == 1) {
               loginType = 2;
               Game.sendRequest();
               Game.canvas.transition.start(1, false);
            }
         } else {
            this.selectedIndex ^= 1;
         }
      }

      return -1000;
   }

   /**
    * Returns null when the current state consumed the tap and returns the point unchanged for
    * states it does not handle. With a null point it only checks the pending press for a long
    * press on the title.
    */
   public final int[] handlePointer(int[] point) {
      if (point != null) {
         if (screenState == 0) {
            if (Game.hitTest(point, 161, 208, 80, 276)) {
               // Title rows are 17 px tall from y = 208; a tap at y = 250 gives (250 - 208) / 17 =
               // 2. The clamp keeps taps lower in the hit area on row 4.
               subMenuIndex = (point[1] - 208) / 17;
               if (subMenuIndex > 4) {
                  subMenuIndex = 4;
               }

               if (this.lastSubState != subMenuIndex) {
                  this.lastSubState = subMenuIndex;
               } else {
                  this.handleKey(-6);
               }
            }

            return null;
         }

         if (screenState == 80) {
            if (Game.hitLeftSoftKey(point)) {
               this.handleKey(-6);
            } else if (Game.hitRightSoftKey(point)) {
               this.handleKey(-7);
            }

            // Soft-key handling above does not return, so the same tap is also tested against slot
            // 0's area, where it rotates the carousel back one step just like action 2.
            if (Game.hitTest(point, this.buttonPositions[0] - 30, this.buttonPositions[1] - 30, 10 + this.cloudImage.getWidth(), this.panelHeight) && this.animTimer == 0) {
               --this.selectedIndex;
               this.animTimer = 9;
               this.scrollRight = false;
               if (this.selectedIndex < 0) {
                  this.selectedIndex = this.itemCount - 1;
               }
            }

            return null;
         }

         if (screenState == 100) {
            if (Game.hitLeftSoftKey(point)) {
               this.handleKey(-6);
            } else if (Game.hitRightSoftKey(point)) {
               this.handleKey(-7);
            }

            // The hit boxes use the same x, width and panel-height offsets that drawSlot uses for
            // the panel behind a slot; slot 1 is tested first, so it wins where the boxes overlap.
            if (Game.hitTest(point, this.buttonPositions[2] - this.cloudImage.getWidth() / 2, this.buttonPositions[3] - (26 + Game.fontHeight) - (this.panelHeight - 76), 10 + this.cloudImage.getWidth(), this.panelHeight)) {
               this.selectedIndex = 1;
            } else if (Game.hitTest(point, this.buttonPositions[0] - this.cloudImage.getWidth() / 2, this.buttonPositions[1] - (26 + Game.fontHeight) - (this.panelHeight - 76), 10 + this.cloudImage.getWidth(), this.panelHeight)) {
               this.selectedIndex = 0;
            }

            return null;
         }

         if (screenState == 60) {
            if (Game.hitLeftSoftKey(point)) {
               this.handleKey(-6);
            } else if (Game.hitRightSoftKey(point)) {
               this.handleKey(-7);
            }

            if (Game.hitTest(point, this.buttonPositions[2] - this.cloudImage.getWidth() / 2, this.buttonPositions[3] - (26 + Game.fontHeight) - (this.panelHeight - 76), 10 + this.cloudImage.getWidth(), this.panelHeight)) {
               this.selectedIndex = 1;
            } else if (Game.hitTest(point, this.buttonPositions[0] - this.cloudImage.getWidth() / 2, this.buttonPositions[1] - (26 + Game.fontHeight) - (this.panelHeight - 76), 10 + this.cloudImage.getWidth(), this.panelHeight)) {
               this.selectedIndex = 0;
            }

            return null;
         }
      } else if (Game.pendingPointer != null) {
         // A long press in the lower-left area of the title activates the highlighted row, but
         // only after more than 7 ticks of pressing and with no popup layer open; the press is
         // then cleared so it fires once.
         if (screenState == 0 && Game.hitTest(Game.pendingPointer, 3, 180, 82, 315) && Game.pressDuration > 7 && Game.screenManager.layers.size() == 0) {
            this.handleKey(-6);
            Game.pendingPointer = null;
            Game.pressDuration = 0;
         }

         return null;
      }

      return point;
   }

   /**
    * Walks the queue, offering each non-array element to handleMessage. A consumed element is
    * removed and the index is not advanced, because the next element has shifted into its place. A
    * negative result stops the walk and is returned; otherwise the result is 0.
    */
   public final byte runCommands(Vector messages) {
      int index = 0;
      while (index < messages.size()) {
         Object message = messages.elementAt(index);
         byte result = 0;
         if (!message.getClass().isArray()) {
            result = this.handleMessage((String) message);
         }

         if (result != 0) {
            if (messages.size() > index) {
               messages.removeElementAt(index);
            }

            if (result < 0) {
               return result;
            }

            continue;
         }

         ++index;
      }

      return 0;
   }

   /**
    * Returns 1 when the message was handled here and 0 to leave it in the queue for other
    * handlers.
    */
   private byte handleMessage(String message) {
      // An open ConnectDialog gets the first chance at every message.
      if (ConnectDialog.dialogOpen && ConnectDialog.parseDialogState(message) > 0) {
         return 1;
      }

      if (message.startsWith("<logon")) {
         int separator;
         if ((separator = message.indexOf(30)) == -1) {
            screenState = 0;
         } else {
            String user = message.substring(6, separator);
            String password = message.substring(separator + 1);
            if (user.length() != 0 && password.length() != 0) {
               Game.settings.put("", user);
               Game.settings.put("", password);
               waitingLogin = true;
               // Stored credentials are followed by a queued getua request, and waitingLogin makes
               // the coming finish_getua reply take its waiting branch.
               Game.messages.addElement("<getua>0");
               Game.busyTimer = 60;
            } else {
               screenState = 0;
            }
         }

         return 1;
      }

      if (message.startsWith("<r>charset")) {
         this.loadMenu(message);
         // A busy timer of -1 ends the wait started by the earlier request.
         Game.busyTimer = -1;
         return 1;
      }

      if (message.startsWith("<r>cnt")) {
         Game.busyTimer = -1;
         return 1;
      }

      if (message.startsWith("<r>finish_getua")) {
         // With a known city the line menu for that city is shown; while a login is pending the
         // stored borough text is queued as a message; otherwise a random server and line are
         // chosen and selectLine is sent with the line number plus 1.
         if (Game.cityCode != null) {
            this.selectServer((String) Game.settings.get("borough", Game.tick), Game.cityCode);
         } else if (waitingLogin) {
            String borough = (String) Game.settings.get("borough", Game.tick);
            Game.messages.addElement(borough);
         } else {
            this.selectServer((String) Game.settings.get("borough", Game.tick), null);
            Game.sendCommand(new StringBuffer().append("\u001bselectLine").append(serverLine + 1).toString());
         }

         return 1;
      }

      if (message.startsWith("<r>create")) {
         this.showCreateMenu();
         Game.busyTimer = -1;
         if (message.indexOf("") > 0) {
            this.created = true;
         }

         return 1;
      }

      if (message.startsWith("<name")) {
         if (message.length() > 5) {
            // The name follows the five-character tag. With selectedIndex 0 and name "Li" the
            // command is "<create>1:Li"; then the two-slot screen is shown with a 60-tick busy
            // wait and a transition.
            this.playerName = message.substring(5);
            Game.sendCommand(new StringBuffer().append("<create>").append(this.selectedIndex + 1).append(":").append(this.playerName).toString());
            screenState = 60;
            this.resetPositions();
            Game.busyTimer = 60;
            Game.canvas.transition.start(1, false);
         } else {
            this.showCreateMenu();
         }

         return 1;
      }

      if (message.startsWith("sendData1")) {
         Game.sendRequest();
         return 1;
      }

      if (message.startsWith("sendData2")) {
         Game.sendRequest();
         return 1;
      }

      if (message.startsWith("back")) {
         screenState = 0;
         return 1;
      }

      if (message.startsWith("setted")) {
         // Restores the last city, server name and line from settings and offers that server as a
         // menu entry running sendData2. Integer.parseInt throws if the stored line is missing or
         // not a number.
         waitingLogin = false;
         String account = (String) Game.settings.get("", 0);
         String password = (String) Game.settings.get("", 0);
         if (account != null && password != null) {
            Game.cityCode = (String) Game.settings.get("cityID", Game.tick);
            serverName = (String) Game.settings.get("server", Game.tick);
            serverLine = Integer.parseInt((String) Game.settings.get("line", Game.tick));
            Game.messages.addElement(new StringBuffer().append("<menu(b)>\u9009\u62e9\u670d\u52a1\u5668|[\u001bsendData2]\u4e0a\u6b21\u767b\u5f55\u7684").append(serverName).append(serverLine).append("").toString());
         } else {
            ConnectDialog.dialogMode = 0;
            new ConnectDialog();
         }

         return 1;
      }

      if (message.startsWith("selectLine")) {
         serverLine = Integer.parseInt(message.substring(10));
         char lineChar;
         if (serverLine >= 10) {
            lineChar = (char) (97 + serverLine - 10);
         } else {
            lineChar = (char) (48 + serverLine);
         }

         char[] chars;
         (chars = Game.cityCode.toCharArray())[3] = lineChar;
         Game.cityCode = new String(chars);
         String account = (String) Game.settings.get("", 0);
         String password = (String) Game.settings.get("", 0);
         // With no stored credentials and no login pending, the two-slot login-type choice (state
         // 100) is shown; otherwise the request is sent straight away.
         if (!waitingLogin && (account == null || password == null)) {
            this.showCreateMenu();
            screenState = 100;
         } else {
            Game.sendRequest();
         }

         return 1;
      }

      if (message.startsWith("updateLine")) {
         // Starts the data updater when setting "105" is absent; otherwise it queues the finish
         // reply itself.
         if (Game.settings.get("105", Game.tick) == null) {
            DataUpdater.start(null);
         } else {
            Game.messages.addElement("<ua>finish_1");
         }

         Game.busyTimer = 1;
      } else if (message.startsWith("selectChar")) {
         Game.sendCommand(new StringBuffer().append("").append(message.substring(10)).toString());
         Game.canvas.transition.start(1, false);
      } else if (message.startsWith("userwt")) {
         // Builds the same account prompt as title row 1, but without first checking that both
         // credentials exist.
         Game.cityCode = null;
         String prompt = "<input2(x:\u001b<logon)(t:\u8bf7\u8f93\u5165)(24-0)(24-1)>\u60a8\u7684\u8d26\u53f7";
         String account = (String) Game.settings.get("", Game.tick);
         String password = (String) Game.settings.get("", Game.tick);
         String text;
         if (account != null && account.charAt(0) != '\u001f') {
            text = new StringBuffer().append(prompt).append("").append(account).append("").append(password).toString();
         } else {
            text = new StringBuffer().append(prompt).append("").toString();
         }

         String command = new StringBuffer().append(text).append("").toString();
         Game.messages.addElement(command);
         return 1;
      }

      return 0;
   }

   private void showConnectionInfo() {
      StringBuffer buffer = new StringBuffer("");
      if (this.hasSavedAccount) {
         buffer.append("\u60a8\u5f53\u524d\u7684\u7528\u6237\u540d\u662f\uff1a\u001b3");
         buffer.append(Game.settings.get("", Game.tick));
         buffer.append("");
         buffer.append(Game.settings.get("", Game.tick));
         buffer.append("");
      }

      buffer.append("\u60a8\u5f53\u524d\u7684\u8fde\u63a5\u65b9\u5f0f\u662f\uff1a\u001b3");
      String[] modeNames = new String[]{"", "", ""};
      // An out-of-range connection mode is reset to 0 before it indexes the three-entry name
      // array, which keeps the lookup inside the array.
      if (Game.connectionMode < 0 || Game.connectionMode > 2) {
         Game.connectionMode = 0;
      }

      buffer.append(modeNames[Game.connectionMode]);
      if (Game.connectionMode == 1) {
         buffer.append("");
      } else if (Game.connectionMode == 2) {
         buffer.append("");
      } else {
         // Only mode 0 gets the extra advice text; modes 1 and 2 get their own suffixes.
         buffer.append("\u001b0\uff0c\u5982\u679c\u6b64\u8fde\u63a5\u65e0\u6cd5\u8fdb\u5165\u6e38\u620f\uff0c\u8bf7\u5728\u7f51\u7edc\u8bbe\u7f6e\u4e2d\u5c1d\u8bd5\u66f4\u6362\u5176\u4ed6\u8fde\u63a5\u65b9\u5f0f\u3002");
      }

      Game.messages.addElement(buffer.toString());
   }

   private void showCreateMenu() {
      // Builds fresh items for slots 0 and 1 with ids 19 and 18 and empty frame lists; slot 2
      // stays null, which drawSlot treats as an empty slot.
      this.items = new Combatant[3];
      int[] firstFrames = new int[]{};
      int[] secondFrames = new int[]{};
      this.items[0] = createItem("", 19, firstFrames);
      this.items[1] = createItem("", 18, secondFrames);
      this.selectedIndex = 0;
      screenState = 60;
      this.resetPositions();
   }

   /**
    * Parses a charset reply into carousel items. After 12 leading characters, entries are split on
    * '|', and each has the shape "[script]count,values:dialog". For "[s1]2,19,5:Hi" the script is
    * "s1", the frames are [19, 5], the id is 19 and the dialog is "Hi". Then the carousel (state
    * 80) opens with slot 0 selected and laid out.
    */
   private void loadMenu(String menu) {
      this.menuSource = menu;
      this.items = new Combatant[3];
      int count = 0;
      String[] entries = UiUtil2.split(menu.substring(12), "|");

      for (int i = 0; i < entries.length; ++i) {
         int close = entries[i].indexOf(93);
         String script = entries[i].substring(1, close);
         entries[i] = entries[i].substring(close + 1);
         int colon = entries[i].indexOf(58);
         String dialog = entries[i].substring(colon + 1);
         int[] frames = parseIntList(entries[i].substring(0, colon));
         this.items[count] = createItem(dialog, frames[0], frames);
         this.items[count].dialogScript = script;
         ++count;
      }

      // The carousel always cycles over three slots, whatever number of entries was parsed.
      this.itemCount = 3;
      this.selectedIndex = 0;
      screenState = 80;
      this.lastSelected = 0;
      this.layoutSlots();
   }

   // first value is the count, the rest are the numbers
   private static int[] parseIntList(String text) {
      String[] parts;
      int[] values = new int[Integer.parseInt((parts = UiUtil2.split(text, ","))[0])];

      for (int i = 0; i < values.length; ++i) {
         // Empty or missing parts leave a zero, so "3,4,,7" gives [4, 0, 7].
         if (parts[i + 1] != null && parts[i + 1].length() != 0) {
            values[i] = Integer.parseInt(parts[i + 1]);
         }
      }

      return values;
   }

   /**
    * Builds a walking, facing-1 character from its dialog text and id. The frame list replaces the
    * default only when it is non-null.
    */
   private static Combatant createItem(String dialog, int npcId, int[] frames) {
      Combatant item;
      (item = new Combatant()).walking = true;
      item.parseDialog(dialog);
      item.npcId = (short) npcId;
      if (frames != null) {
         item.frameSequence = frames;
      }

      item.facing = 1;
      // Codes outside 0 to 4096 keep only their low 12 bits: -1 becomes 4095 and 5000 becomes 904.
      if (item.npcCode < 0 || item.npcCode > 4096) {
         item.npcCode &= 4095;
      }

      return item;
   }

   /**
    * While popup layers are open, only the background is drawn, except in the carousel. The title
    * draws its scene, free image, menu panel, version and smoke; every other state draws the menu
    * background and smoke first, then its own header and slots.
    */
   public final void paint(Graphics g) {
      if (Game.screenManager.layers.size() > 0 && screenState != 80) {
         g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
         drawFullImage(g, this.menuBgImage);
         Game.drawBackground(g, "", 0, 0, Game.screenWidth, Game.screenHeight);
         return;
      }

      g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
      if (screenState == 0) {
         drawFullImage(g, this.backgroundImage);
         this.drawScene(g, 0, 0);
         g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
         g.drawImage(this.freeImage, 0, Game.screenHeight - 2, 36);
         g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
         this.drawCornerButtons(g);
         Game.drawText(g, new StringBuffer().append("").append(this.hostName).toString(), Game.screenWidth - 3, 3, 24);
         this.drawClouds(g);
         return;
      }

      g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
      drawFullImage(g, this.menuBgImage);
      this.drawClouds(g);
      if (screenState != 60 && screenState != 110) {
         if (screenState == 80) {
            int top = Game.screenHeight / 2 - Game.screenHeight * 3 / 10;
            int serverWidth = Game.font.stringWidth(new StringBuffer().append("").append(serverName).append(serverLine).append("").toString());
            int hintWidth = Game.font.stringWidth("");
            // The header frame is as wide as the wider of its two lines plus 10 px.
            int width = serverWidth > hintWidth ? serverWidth : hintWidth;
            Game.canvas.drawFrame(g, (Game.screenWidth - width - 10) / 2, top - 25, width + 10, 10 + 2 * Game.fontHeight);
            Game.drawText(g, Game.screenWidth / 2, top - 20, new StringBuffer().append("").append(serverName).append(serverLine).append("").toString(), 16777215, 17);
            Game.drawText(g, Game.screenWidth / 2, top - 20 + Game.fontHeight, "", 16777215, 17);
            if (this.animTimer > 0) {
               if (this.scrollRight) {
                  // The rotation moves slots along arcs for 9 frames. Turning right, the slot at
                  // the centre and the one on the left each move +3 px per frame (27 px in all) on
                  // the lower arc, while the one on the right moves -6 px (54 px) on the upper
                  // arc. This carries each slot about one 30 px position along.
                  this.drawOrbitItem(g, wrapIndex(0 + this.lastSelected, 3), 3, 3, -20, true);
                  this.drawOrbitItem(g, wrapIndex(1 + this.lastSelected, 3), 3, 3, -20, true);
                  this.drawOrbitItem(g, wrapIndex(2 + this.lastSelected, 3), 3, -6, -20, false);
               } else {
                  this.drawOrbitItem(g, wrapIndex(2 + this.lastSelected, 3), 3, -3, -20, true);
                  this.drawOrbitItem(g, wrapIndex(0 + this.lastSelected, 3), 3, -3, -20, true);
                  this.drawOrbitItem(g, wrapIndex(1 + this.lastSelected, 3), 3, 6, -20, false);
               }

               --this.animTimer;
               // At the end of a rotation the slots snap to their exact layout, the new selection
               // becomes the reference, and the action countdown restarts from the length of
               // sequence 20 of slot 0's frame set.
               if (this.animTimer == 0) {
                  this.layoutSlots();
                  this.lastSelected = this.selectedIndex;
                  FrameSet icon;
                  if (this.items[0] != null && (icon = Combatant.getFrame(this.items[0].npcId)) != null) {
                     this.textLength = icon.sequences[20].length;
                     this.scrollCounter = this.textLength;
                  }
               }
            } else {
               // When idle, the selected slot bobs near h/2+15 with the panel and name, while the
               // other two bob near h/2-30.
               this.drawSlot(g, wrapIndex(1 + this.selectedIndex, 3), 3, 3, 1, Game.screenHeight / 2 - 27, Game.screenHeight / 2 - 32, 4, false);
               this.drawSlot(g, wrapIndex(2 + this.selectedIndex, 3), 3, 3, 1, Game.screenHeight / 2 - 27, Game.screenHeight / 2 - 32, 4, false);
               this.drawSlot(g, wrapIndex(0 + this.selectedIndex, 3), 20, 3, 1, Game.screenHeight / 2 + 17, Game.screenHeight / 2 + 12, 4, true);
            }

            Game.canvas.drawSoftKeys(g, "", "", false);
            return;
         }

         if (screenState == 100) {
            int top = Game.screenHeight / 2 - Game.screenHeight * 3 / 10;
            String title = new StringBuffer().append("").append(serverName).append(serverLine).append("").toString();
            int width = Game.font.stringWidth(title);
            Game.canvas.drawFrame(g, (Game.screenWidth - width - 10) / 2, top - 25, width + 10, 30);
            Game.drawText(g, Game.screenWidth / 2, top - 22, title, 16777215, 17);
            if (this.selectedIndex == 0) {
               // In the two-slot screens the selected slot is drawn last, so its panel and name
               // come out on top.
               this.drawSlot(g, 1, 20, 3, 1, this.centerY + 3, this.centerY - 3, 4, false);
               this.drawSlot(g, 0, 20, 3, 1, this.bottomY + 3, this.bottomY - 3, 4, true);
            } else {
               this.drawSlot(g, 0, 20, 3, 1, this.bottomY + 3, this.bottomY - 3, 4, false);
               this.drawSlot(g, 1, 20, 3, 1, this.centerY + 3, this.centerY - 3, 4, true);
            }

            Game.canvas.drawSoftKeys(g, "", "", false);
         }
      } else {
         int top = Game.screenHeight / 2 - Game.screenHeight * 3 / 10;
         int width = Game.font.stringWidth("\u6309\u4e0a\u4e0b\u952e\u9009\u62e9\u7537\u5973 ");
         Game.canvas.drawFrame(g, (Game.screenWidth - width - 10) / 2, top - 25, width + 10, 30);
         Game.drawText(g, Game.screenWidth / 2, top - 22, "\u6309\u4e0a\u4e0b\u952e\u9009\u62e9\u7537\u5973 ", 16777215, 17);
         if (this.selectedIndex == 0) {
            this.drawSlot(g, 1, 20, 3, 1, this.centerY + 3, this.centerY - 3, 4, false);
            this.drawSlot(g, 0, 20, 3, 1, this.bottomY + 3, this.bottomY - 3, 4, true);
         } else {
            this.drawSlot(g, 0, 20, 3, 1, this.bottomY + 3, this.bottomY - 3, 4, false);
            this.drawSlot(g, 1, 20, 3, 1, this.centerY + 3, this.centerY - 3, 4, true);
         }

         if (this.menuSource == null) {
            Game.canvas.drawSoftKeys(g, "", null, false);
            return;
         }

         Game.canvas.drawSoftKeys(g, "", "", false);
      }
   }

   /**
    * Draws the title menu panel in the lower-right corner. The cover image holds two columns of
    * rows: the left half is drawn normally, and the right half is drawn only through a clip over
    * the highlighted row. Row n sits at the panel top plus n*(rowHeight+3), where rowHeight is the
    * quick-enter image height; row 0 is the register or quick-enter image, which shows its right
    * half when highlighted. The marker is drawn 6 px above the highlighted row, just left of the
    * panel.
    */
   private void drawCornerButtons(Graphics g) {
      int offsetX = (this.menuPanelImage.getWidth() - this.coverImage.getWidth() / 2) / 2;
      int offsetY = (this.menuPanelImage.getHeight() - (this.coverImage.getHeight() + this.quickEnterImage.getHeight() + 3)) / 2;
      int panelX = Game.screenWidth - this.menuPanelImage.getWidth() - 2;
      int panelY = Game.screenHeight - this.menuPanelImage.getHeight() - 3;
      g.drawImage(this.menuPanelImage, panelX, panelY, 20);
      g.setClip(panelX + offsetX, panelY + offsetY + this.quickEnterImage.getHeight() + 3, this.coverImage.getWidth() / 2, this.coverImage.getHeight());
      g.drawImage(this.coverImage, panelX + offsetX, panelY + offsetY + this.quickEnterImage.getHeight() + 3, 20);
      g.setClip(panelX + offsetX, panelY + offsetY + this.quickEnterImage.getHeight() + 3 + (subMenuIndex - 1) * (this.quickEnterImage.getHeight() + 3), this.coverImage.getWidth() / 2, this.quickEnterImage.getHeight());
      g.drawImage(this.coverImage, panelX + offsetX - this.coverImage.getWidth() / 2, panelY + offsetY + this.quickEnterImage.getHeight() + 3, 20);
      g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
      g.drawImage(this.markImage, panelX - this.markImage.getWidth(), panelY + offsetY + this.quickEnterImage.getHeight() + 3 + (subMenuIndex - 1) * (this.quickEnterImage.getHeight() + 3) - 6, 20);
      g.setClip(panelX + offsetX, panelY + offsetY, this.quickEnterImage.getWidth() / 2, this.quickEnterImage.getHeight());
      if (this.hasSavedAccount) {
         if (subMenuIndex == 0) {
            g.drawImage(this.quickEnterImage, panelX + offsetX - this.quickEnterImage.getWidth() / 2, panelY + offsetY, 20);
            return;
         }

         g.drawImage(this.quickEnterImage, panelX + offsetX, panelY + offsetY, 20);
         return;
      }

      if (subMenuIndex == 0) {
         g.drawImage(this.registImage, panelX + offsetX - this.registImage.getWidth() / 2, panelY + offsetY, 20);
         return;
      }

      g.drawImage(this.registImage, panelX + offsetX, panelY + offsetY, 20);
   }

   /**
    * Bobs a slot one step per frame and draws it. The direction flips once y passes above maxY or
    * below minY, so with h/2-32 and h/2-27 the slot swings within about 6 px. Every jitterPeriod
    * ticks, nextInt() % 2 adds a horizontal jitter of -1, 0 or 1.
    */
   private void drawSlot(Graphics g, int slot, int selectedAction, int idleAction, int step, int maxY, int minY, int jitterPeriod, boolean selected) {
      g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
      // bob the slot up and down between minY and maxY
      if (this.buttonPositions[slot * 2 + 1] < minY) {
         this.buttonDirections[slot - 0] = false;
      } else if (this.buttonPositions[slot * 2 + 1] > maxY) {
         this.buttonDirections[slot - 0] = true;
      }

      if (this.buttonDirections[slot - 0]) {
         this.buttonPositions[slot * 2 + 1] -= step;
      } else {
         this.buttonPositions[slot * 2 + 1] += step;
      }

      int jitter = 0;
      if (Game.tick % jitterPeriod == 0) {
         jitter = this.random.nextInt() % 2;
      }

      int index = slot - 0;
      FrameSet icon = null;
      if (this.items[index] != null && this.items[index].npcId != -1) {
         icon = Combatant.getFrame(this.items[index].npcId);
      }

      if (selected) {
         int frameWidth = 10 + this.cloudImage.getWidth();
         if (icon != null) {
            // The panel grows with the icon's height. Subtracting (panelHeight - 76) from its top
            // makes it grow upward, leaving the slot's base where it is.
            this.panelHeight = icon.maxHeight + 10 + Game.fontHeight;
         }

         UiUtil2.drawCornerImages(g, Game.panelImage, this.buttonPositions[slot * 2] - this.cloudImage.getWidth() / 2, this.buttonPositions[slot * 2 + 1] - (26 + Game.fontHeight) - (this.panelHeight - 76), frameWidth, this.panelHeight);
      }

      // While the countdown is positive, the selected slot plays its action from frame 0 upward
      // (textLength - scrollCounter); otherwise it plays the idle action timed by the global tick.
      if (this.scrollCounter > 0 && selected) {
         this.drawItemIcon(g, icon, selectedAction, this.buttonPositions[slot * 2] + jitter, this.buttonPositions[slot * 2 + 1], slot, this.textLength - this.scrollCounter);
      } else {
         this.drawItemIcon(g, icon, idleAction, this.buttonPositions[slot * 2] + jitter, this.buttonPositions[slot * 2 + 1], slot, Game.tick);
      }

      if (selected) {
         if (this.items[index] != null) {
            --this.scrollCounter;
            if (this.scrollCounter == -20 && icon != null) {
               this.textLength = icon.sequences[selectedAction].length;
               this.scrollCounter = this.textLength;
            }

            Game.drawText(g, this.items[index].npcName, this.buttonPositions[slot * 2] + jitter + 5, this.buttonPositions[slot * 2 + 1] - 45 - (this.panelHeight - 76), 17);
            return;
         }

         // An empty selected slot shows the rich-text prompt instead of a name.
         this.textRenderer.paint(g, 16777215, this.buttonPositions[slot * 2] + jitter + 5 - Game.font.stringWidth("") / 2, this.buttonPositions[slot * 2 + 1] - 30, false);
      }
   }

   /**
    * Moves a slot horizontally by deltaX and sets y on a parabola around the screen centre. With
    * divisor -20, the lower arc gives y = h/2+15 at offset 0 and h/2-30 at offset ±30, and the
    * upper arc gives h/2-75 at offset 0 and h/2-30 at ±30, which match layoutSlots at both ends.
    */
   private void drawOrbitItem(Graphics g, int slot, int action, int deltaX, int divisor, boolean lowerArc) {
      g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
      this.buttonPositions[slot * 2] += deltaX;
      int offset = this.buttonPositions[slot * 2] - Game.screenWidth / 2;
      // move the slot along a parabola around the screen centre
      if (lowerArc) {
         this.buttonPositions[slot * 2 + 1] = offset * offset / divisor + Game.screenHeight / 2 + 15;
      } else {
         this.buttonPositions[slot * 2 + 1] = -(offset * offset) / divisor + Game.screenHeight / 2 - 75;
      }

      int index = slot - 0;
      FrameSet icon = null;
      if (this.items[index] != null && this.items[index].npcId != -1) {
         icon = Combatant.getFrame(this.items[index].npcId);
      }

      this.drawItemIcon(g, icon, action, this.buttonPositions[slot * 2], this.buttonPositions[slot * 2 + 1], slot, Game.tick);
   }

   private void drawItemIcon(Graphics g, FrameSet icon, int action, int x, int y, int slot, int frame) {
      // Anchor 17 is HCENTER|TOP, so the cloud is centred under the slot's x; the character is
      // drawn 5 px right of that x and 10 px lower.
      g.drawImage(this.cloudImage, x, y, 17);
      if (icon != null) {
         icon.paint(g, this.items[slot - 0].frameSequence, x + 5, y + 10, action, frame);
      }
   }

   /**
    * Subtracts count at most once, so this is correct only for values up to 2*count-1; with count
    * 3, 1+2 gives 0. Callers pass a selection of 0 to 2 plus an offset of 0 to 2, which stays
    * within that range.
    */
   private static int wrapIndex(int value, int count) {
      if (value > 0 + count - 1) {
         value -= count;
      }

      return value;
   }

   /**
    * Puts the selected slot at the centre, lower (h/2+15), the next slot upper-left (-30, h/2-30)
    * and the one after upper-right (+30, h/2-30).
    */
   private void layoutSlots() {
      this.buttonPositions[wrapIndex(1 + this.selectedIndex, 3) * 2] = Game.screenWidth / 2 - 30;
      this.buttonPositions[wrapIndex(1 + this.selectedIndex, 3) * 2 + 1] = Game.screenHeight / 2 - 30;
      this.buttonPositions[wrapIndex(0 + this.selectedIndex, 3) * 2] = Game.screenWidth / 2;
      this.buttonPositions[wrapIndex(0 + this.selectedIndex, 3) * 2 + 1] = Game.screenHeight / 2 + 15;
      this.buttonPositions[wrapIndex(2 + this.selectedIndex, 3) * 2] = Game.screenWidth / 2 + 30;
      this.buttonPositions[wrapIndex(2 + this.selectedIndex, 3) * 2 + 1] = Game.screenHeight / 2 - 30;
   }

   /**
    * Two-slot layout: slot 1 is centred at centerY and slot 0 at bottomY, matching the bob ranges
    * that paint passes for those slots.
    */
   private void resetPositions() {
      this.buttonPositions[2] = Game.screenWidth / 2;
      this.buttonPositions[3] = this.centerY;
      this.buttonPositions[0] = Game.screenWidth / 2;
      this.buttonPositions[1] = this.bottomY;
   }

   /**
    * With no city, a random server and line are chosen. Otherwise the menu holding the city's
    * three-character prefix is found, its "(line:...)" list is saved, the index of the entry whose
    * text after its first character starts with the prefix is located (default 1), and that
    * entry's comma field becomes the line states for the line menu.
    */
   public final void selectServer(String borough, String city) {
      if (city == null) {
         this.pickRandomLine(borough);
         return;
      }

      String entry;
      int lineStart = (entry = this.findServerEntry(borough, city)).indexOf("(line:");
      PopupBox.lineConfig = entry.substring(lineStart + 6, entry.indexOf(")", lineStart));
      String[] parts = UiUtil2.split(entry, "|[");
      String prefix = city.substring(0, 3);
      int index = 1;

      for (int i = 0; i < parts.length; ++i) {
         if (parts[i].substring(1).startsWith(prefix)) {
            index = i;
            break;
         }
      }

      // When the split leaves a leading header part, the index is shifted down by one so that it
      // counts server entries only, matching the comma fields of the line list.
      if (!parts[0].startsWith("|[")) {
         --index;
      }

      PopupBox.lineStates = UiUtil2.split(PopupBox.lineConfig, ",")[index];
      PopupBox.showLineMenu(null);
   }

   /**
    * Returns the menu when the prefix appears after its first character. Otherwise it recurses
    * into the stored menu for each bracketed key and returns the first result holding the prefix,
    * falling back to the menu it was given.
    */
   private String findServerEntry(String menu, String city) {
      if (menu.indexOf(city.substring(0, 3)) > 0) {
         return menu;
      }

      String[] keys = splitMenuEntries(menu);

      for (int i = 0; i < keys.length; ++i) {
         String found;
         if ((found = this.findServerEntry((String) Game.settings.get(keys[i], 0), city)).indexOf(city.substring(0, 3)) > 0) {
            return found;
         }
      }

      return menu;
   }

   /**
    * Collects the key between each start match and the next ']', resuming after that bracket,
    * until no further bracket follows.
    */
   private static String[] splitMenuEntries(String text) {
      Vector entries = new Vector();
      int start;
      int end;

      for (int from = 0; (start = text.indexOf("", from)) >= 0 && (end = text.indexOf("]", start)) >= 0; from = end + 1) {
         entries.addElement(text.substring(start + 1, end));
      }

      String[] result = new String[entries.size()];
      entries.copyInto(result);
      return result;
   }

   /**
    * Picks a weighted-random segment of the menu. A segment that names another stored menu in
    * brackets is followed recursively. A leaf "[city]name" sets the city code and server name, and
    * its line field's character count sets the number of lines to choose from: field "0110" gives
    * serverLine 0 to 3.
    */
   private void pickRandomLine(String menu) {
      String weights = extractBetween(menu, "");
      int index = this.weightedPick(weights);
      weights.length();
      String segment = pickSegment(menu, index);
      if (segment.startsWith("")) {
         String key = segment.substring(1, segment.indexOf(93));
         this.pickRandomLine((String) Game.settings.get(key, 0));
         return;
      }

      int close = segment.indexOf(93);
      serverName = segment.substring(close + 1);
      Game.cityCode = segment.substring(1, close);
      int lineCount = UiUtil2.split(extractBetween(menu, "(line:"), ",")[index].length();
      serverLine = Math.abs(this.random.nextInt() % lineCount);
   }

   /**
    * Returns the text between the marker and the next ')'. It returns null when the marker is
    * missing or nothing lies between; for "(line:12,3)" with marker "(line:" it gives "12,3".
    */
   private static String extractBetween(String text, String marker) {
      int start = text.indexOf(marker);
      int end = text.indexOf(")", start);
      if (start >= 0 && end > start + marker.length()) {
         return text.substring(start + marker.length(), end);
      }

      return null;
   }

   /**
    * Splits the text after its first '>' on "|[". If the first part already has a ']' after its
    * first character it counts as entry 0; otherwise it is a header and is skipped.
    */
   private static String pickSegment(String text, int index) {
      String[] parts;
      if ((parts = UiUtil2.split(text.substring(text.indexOf(">") + 1), "|["))[0].indexOf(93) > 0) {
         return parts[index];
      }

      return parts[index + 1];
   }

   // picks an index at random, each digit of the string being that index's weight
   private int weightedPick(String weights) {
      if (weights != null) {
         int total = 0;

         for (int i = 0; i < weights.length(); ++i) {
            total += weights.charAt(i) - 48;
         }

         if (total == 0) {
            int length = weights.length();
            return Math.abs(this.random.nextInt() % length);
         }

         // With weights "302" the total is 5 and the target is 0 to 4: targets 0 to 2 return 0 and
         // 3 to 4 return 2, so a zero weight is never chosen. Math.abs of a remainder keeps the
         // result between 0 and the total minus 1.
         int target = Math.abs(this.random.nextInt() % total);
         int sum = 0;

         for (int i = 0; i < weights.length(); ++i) {
            if ((sum += weights.charAt(i) - 48) > target) {
               return i;
            }
         }
      }

      return 0;
   }

   private static void drawFullImage(Graphics g, Image image) {
      // Anchor 0 is treated as TOP|LEFT.
      g.drawImage(image, 0, 0, 0);
   }

   /**
    * Draws the title art; the bird shows only on every 30th tick. The light sweep moves 15 px per
    * frame, is drawn while its offset is below 200, and resets once past 290, so each 20-frame
    * cycle shows it for 14 frames.
    */
   private void drawScene(Graphics g, int x, int y) {
      g.drawImage(this.groundImage, 0, Game.screenHeight, 36);
      g.drawImage(this.wordImage, x + 67, y + 47, 20);
      if (Game.tick % 30 == 0) {
         g.drawImage(this.birdImage, x + 62, y + 147, 0);
      }

      if (x + this.ribbonOffset < 200) {
         g.drawImage(this.lightImage, x + 67 + this.ribbonOffset, y + 47, 20);
      }

      this.ribbonOffset += 15;
      if (x + this.ribbonOffset > 290) {
         this.ribbonOffset = 0;
      }

      g.drawImage(this.logoImage, x, y, 0);
      this.drawScrollingRibbon(g, 60, 250, 124, 72);
   }

   /**
    * The ribbon image is a strip of frames, each width px wide. Shifting the image left by
    * scrollFrame*width shows one frame inside the clip, and scrollFrame steps 0, 1, 2 on every
    * second tick.
    */
   private void drawScrollingRibbon(Graphics g, int limitX, int y, int width, int height) {
      g.setClip(this.scrollX, y - this.scrollY, width, height);
      g.drawImage(this.ribbonImage, Game.screenWidth - 185 - this.scrollFrame * width - this.scrollX, y - this.scrollY, 0);
      if (Game.tick % 2 == 0) {
         ++this.scrollFrame;
      }

      if (this.scrollFrame > 2) {
         this.scrollFrame = 0;
      }

      this.scrollX += 124;
      if (this.scrollX >= limitX) {
         this.scrollX = 0;
         this.scrollY = 0;
      }
   }

   private void drawClouds(Graphics g) {
      g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
      // The smoke slides right 10 px per tick and wraps every 544 + screenWidth px (784 at width
      // 240), starting one image width off the left edge; anchor 36 is BOTTOM|LEFT, which sits it
      // on the screen bottom.
      g.drawImage(this.smokeImage, Game.tick * 10 % (544 + Game.screenWidth) - this.smokeImage.getWidth(), Game.screenHeight, 36);
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("");
      loginType = 1;
   }

   /**
    * Resets the shared statics. Here loginType becomes 0, unlike the static initialiser, which
    * sets 1.
    */
   public static void staticSuperCleaningRoutine() {
      screenState = 0;
      subMenuIndex = 0;
      loginType = 0;
      waitingLogin = false;
      serverLine = 0;
      serverName = null;
   }
}
