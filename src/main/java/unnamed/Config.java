/*
 * Runs the login and character-setup front end as one Screen whose static screenState picks the
 * login menu, gender choice, character carousel or platform choice. Key and pointer input enter
 * through handleKey and handlePointer, which move selections, queue text on Game2.messageQueue or
 * send commands through Game2. Replies come back through processMessages, which passes each string
 * to handleMessage; that may rebuild menuItems from a server menu, pick a server and line, or
 * switch screenState. paint draws the current state every frame and also advances the animations
 * (bobbing, carousel arcs, light sweep, ribbon, smoke), so positions in itemPositions change as a
 * side effect of drawing.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class Config implements Screen
{
   /**
    * Reports the class load to MultiME and sets platformMode to 1; staticClinitSuperClone performs
    * the same two steps.
    */
   static 
   {
      MultiME.classLoaded("");
      platformMode = 1;
   }

   // 0 = login menu, 60 = gender choice, 80 = character carousel, 100 = platform choice
   public static int screenState;
   public Image totalImage;
   public Image backImage;
   public Image coverImage;
   public Image registImage;
   public Image quickEnterImage;
   public Image back2Image;
   public Image lightImage;
   public Image logoImage;
   public Image wordImage;
   public Image groundImage;
   public Image menuBackImage;
   public Image chooseMarkImage;
   public Image smokeImage;
   public Image sparkImage;
   public Image ribbonImage;
   public Image[] starImages = new Image[2];
   public Image cloudImage;
   // x/y pairs of the three item slots
   public int[] itemPositions = new int[6];
   /**
    * Per-slot bob direction used by drawSpinner: true moves the slot up (y decreases), false moves
    * it down; the constructor starts slot 1 moving up.
    */
   public boolean[] selectedFlags;
   /**
    * Set when a saved value exists and does not begin with character 31; it selects the
    * quick-enter or register image and whether buildStatusText includes the stored user details.
    */
   public boolean hasAccount = false;
   /**
    * Login menu entry, kept in 0..4: key navigation wraps at both ends, and taps clamp to 4.
    */
   public static int loginMenuIndex;
   /**
    * Always three entries, filled by resetMenu or parseMenu; a null entry is allowed, and
    * confirming it on the carousel routes to resetMenu.
    */
   public ButtonFactory[] menuItems;
   /**
    * Wrap bound for carousel navigation; parseMenu sets it to 3 whatever the number of parsed
    * entries.
    */
   public int itemCount;
   public String playerName;
   /**
    * Last charset reply; the back key on the gender screen reparses it to return to the carousel,
    * and backing out of the carousel clears it.
    */
   public String lastMenuData;
   /**
    * Set when a create reply carries the marker; it decides which command the gender screen sends
    * on confirm.
    */
   public boolean charCreated;
   /**
    * Host text before the first dot of Game2.getVersionText(null), drawn top-right on the login
    * menu.
    */
   public String serverName;
   /**
    * Frames left in the current carousel rotation; set to 9 when one starts, and new rotations are
    * refused until it reaches 0.
    */
   public int animTimer;
   /**
    * Frames left of the highlighted item's action animation; drawSpinner keeps counting below
    * zero, to -20, as a pause before replaying it.
    */
   public int animFrames;
   public int animLength;
   /**
    * Direction of the rotation in progress, read by paint to choose the arc movements.
    */
   public boolean scrollRight;
   /**
    * On the gender and platform screens it is 0 or 1 and flipped by XOR; on the carousel it runs
    * 0..itemCount-1.
    */
   public int selectedIndex;
   /**
    * selectedIndex as it was when the current rotation began; the arcs are computed from it, and
    * it is updated once the rotation ends.
    */
   public int menuSelStart;
   /**
    * Y of the upper choice on the two-option screens; lowerY below is the lower choice.
    */
   public int centerY;
   public int lowerY;
   private TextLine textPainter;
   /**
    * Last tapped login entry; tapping the same entry again confirms it.
    */
   public int lastSelected;
   /**
    * 1 or 2, chosen on the platform screen just before Game2.startLogin.
    */
   public static int platformMode;
   /**
    * Set after credentials are submitted and cleared by the "setted" reply; while set,
    * finish_getua re-queues the stored borough text and selectLine goes straight to login.
    */
   public static boolean awaitingReply;
   public Random random;
   /**
    * Height of the label frame around the highlighted item; it starts at 76 and becomes the model
    * height plus 10 plus the font height. Hit boxes and label offsets subtract 76 so they grow
    * with the frame.
    */
   private int menuBaseY;
   /**
    * Chosen line number, shown after serverAddr and encoded into character 3 of Game2.cityId by
    * the selectLine handler.
    */
   public static int selectedLine;
   public static String serverAddr;
   /**
    * Horizontal offset of the light sweep over the title word; it grows by 15 each frame and
    * restarts past 290.
    */
   public int cloudOffset;
   /**
    * Clip x of the ribbon strip; drawScrollingStrip resets it whenever it reaches the wrap width.
    */
   public int ribbonOffset;
   public int ribbonY;
   /**
    * Ribbon animation frame, cycling 0..2 and advanced every second frame.
    */
   public int ribbonFrame;

   /**
    * Loads all artwork, derives serverName, detects a saved account and starts on the login menu
    * with entry 0.
    */
   public Config()
   {
      String[] blanks = new String[] { "", "", "", "" };
      this.centerY = Game2.screenHeight / 2;
      this.lowerY = 3 * Game2.screenHeight / 4;
      this.textPainter = new TextLine();
      this.lastSelected = 0;
      this.random = new Random();
      this.menuBaseY = 76;
      this.ribbonFrame = 0;
      // A fresh instance always takes this branch. If the version text has no dot, indexOf returns
      // -1 and substring throws.
      if (this.serverName == null)
      {
         String host;
         int dotIndex = (host = Game2.getVersionText(null)).indexOf(".");
         this.serverName = host.substring(0, dotIndex);
      }

      this.textPainter.init("", 0, 1000, '0', '0');
      Game2.loadImage("crane");
      this.totalImage = Game2.loadImage("cgFree");
      this.ribbonImage = Game2.loadImage("cgRibbon");
      this.menuBackImage = Game2.loadImage("cgmenuback");

      for(byte i = 0; i < 2; ++i)
         this.starImages[i] = Game2.loadImage(new StringBuffer().append("star").append(i + 1).toString());

      this.coverImage = Game2.loadImage("coverMenu");
      this.registImage = Game2.loadImage("regist");
      this.quickEnterImage = Game2.loadImage("quickEnter");
      this.lightImage = Game2.loadImage("cgLight");
      this.logoImage = Game2.loadImage("cgLogo");
      this.wordImage = Game2.loadImage("cgWord");
      this.groundImage = Game2.loadImage("");
      this.smokeImage = Game2.loadImage("cgsmoke");
      this.chooseMarkImage = Game2.loadImage("choosemark");
      this.back2Image = Game2.loadImage("cgBack2");
      this.sparkImage = Game2.loadImage("");
      // The login background and the other screens' background are the same image.
      this.backImage = this.back2Image;
      this.itemPositions = new int[6];
      this.selectedFlags = new boolean[3];
      // The screen size is forced to 240x320 here; centerY and lowerY above were computed from the
      // height before this assignment.
      Game2.screenWidth = 240;
      Game2.screenHeight = 320;
      this.selectedFlags[1] = true;
      this.cloudImage = Game2.loadImage("cloud");
      String saved;
      // An account counts as present only if the stored value is non-null and its first character
      // is not 31; an empty stored string would make charAt(0) throw.
      if ((saved = (String)Game2.store.getValue("", Game2.frameCount)) != null && saved.charAt(0) != '\u001f')
         this.hasAccount = true;

      // Without an account the two slots are placed at once for the two-choice layout.
      if (!this.hasAccount)
         this.centerMenuItems();

      this.menuItems = new ButtonFactory[3];
      screenState = 0;
      loginMenuIndex = 0;
   }

   /**
    * Converts the key to a game action and dispatches on screenState; actions are compared with
    * the MIDP Canvas values UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8. Key -6 is treated like FIRE and
    * -7 as back. The result is always -1000.
    */
   public final int handleKey(int key)
   {
      // -1000 passes straight through; it is also the value returned after any other key.
      if (key == -1000)
         return -1000;
      else
      {
         int action = key == -1000 ? -1000 : Game2.getGameAction(key);
         int j;
         byte[] data;
         if (screenState == 0)
         {
            // LEFT or UP moves up the list and RIGHT or DOWN moves down, both wrapping between 0
            // and 4; only FIRE or -6 triggers the entry.
            if (action != 2 && action != 1)
            {
               if (action != 5 && action != 6)
               {
                  if (action == 8 || key == -6)
                  {
                     // Entry 0 forgets the city id and queues the status text built by
                     // buildStatusText.
                     if (loginMenuIndex == 0)
                     {
                        Game2.cityId = null;
                        this.buildStatusText();
                     }
                     else if (loginMenuIndex == 1)
                     {
                        Game2.cityId = null;
                        String user = (String)Game2.store.getValue("", Game2.frameCount);
                        String pass = (String)Game2.store.getValue("", Game2.frameCount);
                        // The credential prompt is queued only when both stored values exist;
                        // otherwise ErrorDialog2 opens in mode 2.
                        if (user != null && pass != null)
                        {
                           String prompt = "<input2(x:\u001b<logon)(t:\u8bf7\u8f93\u5165)(24-0)(24-1)>\u60a8\u7684\u8d26\u53f7";
                           String inputSpec;
                           // A first character of 31 marks a user value with no real name, so the
                           // prompt is queued without prefilled values.
                           if (user != null && user.charAt(0) != 31)
                              inputSpec = new StringBuffer().append(prompt).append("").append(user)
                                              .append("").append(pass).toString();
                           else
                              inputSpec = new StringBuffer().append(prompt).append("").toString();

                           String line = new StringBuffer().append(inputSpec)
                                          .append("").toString();
                           // The prompt names <logon, the same prefix handleMessage parses when
                           // credentials are submitted.
                           Game2.messageQueue.addElement(line);
                        }
                        else
                        {
                           ErrorDialog2.mode = 2;
                           new ErrorDialog2();
                        }
                     }
                     else if (loginMenuIndex == 2)
                     {
                        // Passes the resource bytes and the low byte of their length to
                        // Game2.decodeBytes, then reads the same array as UTF-8 for the popup.
                        Game2.decodeBytes(data = Game2.readResource(""), (byte)(data.length & 255));

                        try
                        {
                           String String2 = new String(data, "UTF-8");
                           Game2.popupPanel.showText(new StringBuffer().append("").append(String2).toString());
                        }
                        catch(Exception e)
                        {
                           Exception ue = e;
                           e.printStackTrace();
                        }
                     }
                     else if (loginMenuIndex == 3)
                     {
                        // Entry 3 builds a popup from the connection mode followed by four "|["
                        // entries numbered 0 to 3.
                        String String2 = new StringBuffer().append("").append(Game2.connectionMode).append("").append("").append("").toString();
                        String[] pops = new String[] { "", "", "", "" };

                        for(j = 0; j < pops.length; ++j)
                           String2 = new StringBuffer().append(String2).append("|[").append(j).append("").append(pops[j]).toString();

                        Game2.popupPanel.showText(String2);
                     }
                     else if (loginMenuIndex == 4)
                        new ChooseScreen();
                  }
               }
               else
               {
                  ++loginMenuIndex;
                  if (loginMenuIndex > 4)
                     loginMenuIndex = 0;
               }
            }
            else
            {
               --loginMenuIndex;
               if (loginMenuIndex < 0)
                  loginMenuIndex = 4;
            }
         }
         else if (screenState == 60)
         {
            // Any direction flips between the two choices; XOR keeps selectedIndex in 0..1.
            if (action != 2 && action != 5 && action != 1 && action != 6)
            {
               if (key == -6 || action == 8)
               {
                  String.valueOf(this.menuItems[this.selectedIndex].modelId);
                  // Before a character exists one command is sent; afterwards the 1-based choice
                  // is sent, the state returns to the login menu and the wait state becomes 60.
                  if (!this.charCreated)
                     Game2.sendCommand("");
                  else
                  {
                     Game2.sendCommand(new StringBuffer().append("").append(1 + this.selectedIndex).toString());
                     screenState = 0;
                     Game2.waitState = 60;
                  }
               }
               else if (key == -7 && this.lastMenuData != null)
                  this.parseMenu(this.lastMenuData);
            }
            else
               this.selectedIndex ^= 1;
         }
         else if (screenState == 80)
         {
            // Rotation starts only when the previous one has finished. With itemCount 3 and
            // selectedIndex 0, LEFT gives -1, which wraps to 2.
            if (action == 2)
            {
               if (this.animTimer == 0)
               {
                  --this.selectedIndex;
                  this.animTimer = 9;
                  this.scrollRight = false;
                  if (this.selectedIndex < 0)
                     this.selectedIndex = this.itemCount - 1;
               }
            }
            else if (action == 5)
            {
               if (this.animTimer == 0)
               {
                  ++this.selectedIndex;
                  this.animTimer = 9;
                  this.scrollRight = true;
                  if (this.selectedIndex >= this.itemCount)
                     this.selectedIndex = 0;
               }
            }
            else if (key != -6 && action != 8)
            {
               if (key == -7)
               {
                  Game2.statusText = "";
                  Game2.statusCode = 0;
                  screenState = 0;
                  this.lastMenuData = null;
               }
            }
            else if (this.menuItems[this.selectedIndex] != null && !"".equals(this.menuItems[this.selectedIndex].displayName))
            {
               screenState = 80;
               this.layoutMenuItems();
               Game2.messageQueue.addElement(new StringBuffer().append("<menu(s)(nonum)(g:a)(c)>|[\u001bselectChar").append(this.selectedIndex + 1).append("").append(this.selectedIndex + 1).append("").toString());
            }
            else
               this.resetMenu();
         }
         else if (screenState == 100)
            if (action != 2 && action != 5 && action != 1 && action != 6)
            {
               if (key != -6 && action != 8)
               {
                  if (key == -7)
                     Game2.sendCommand("");
               }
               else if (this.selectedIndex == 0)
               {
                  platformMode = 1;
                  Game2.startLogin();
                  Game2.ui.transition.start(1, false);
               }
               else if (this.selectedIndex == 1)
               {
                  platformMode = 2;
                  Game2.startLogin();
                  Game2.ui.transition.start(1, false);
               }
            }
            else
               this.selectedIndex ^= 1;

         return -1000;
      }
   }

   /**
    * Returns null when the touch is consumed and the points unchanged otherwise. Soft-key taps are
    * routed through handleKey, so they behave exactly like the matching keys.
    */
   public final int[] handlePointer(int[] points)
   {
      if (points != null)
      {
         if (screenState == 0)
         {
            if (Game2.isInside(points, 161, 208, 80, 276))
            {
               // Entries are 17 pixels tall from y 208; a tap at y 250 gives (250 - 208) / 17 = 2,
               // and lower taps are clamped to 4.
               loginMenuIndex = (points[1] - 208) / 17;
               if (loginMenuIndex > 4)
                  loginMenuIndex = 4;

               // a second tap on the same entry confirms it
               if (this.lastSelected != loginMenuIndex)
                  this.lastSelected = loginMenuIndex;
               else
                  this.handleKey(-6);
            }

            return null;
         }
         else if (screenState == 80)
         {
            if (Game2.isLeftSoftKey(points))
               this.handleKey(-6);
            else if (Game2.isRightSoftKey(points))
               this.handleKey(-7);

            // A tap on the area around slot 0 starts a left rotation, with the same wrap rule as
            // the LEFT key.
            if (Game2.isInside(points, this.itemPositions[0] - 30, this.itemPositions[1] - 30, 10 + this.cloudImage.getWidth(), this.menuBaseY) && this.animTimer == 0)
            {
               --this.selectedIndex;
               this.animTimer = 9;
               this.scrollRight = false;
               if (this.selectedIndex < 0)
                  this.selectedIndex = this.itemCount - 1;
            }

            return null;
         }
         else if (screenState == 100)
         {
            if (Game2.isLeftSoftKey(points))
               this.handleKey(-6);
            else if (Game2.isRightSoftKey(points))
               this.handleKey(-7);

            // These rectangles match the label frame drawSpinner draws, so tapping a choice's
            // frame selects it; slot 1 is tested first.
            if (Game2.isInside(points, this.itemPositions[2] - this.cloudImage.getWidth() / 2, this.itemPositions[3] - (26 + Game2.fontHeight) - (this.menuBaseY - 76), 10 + this.cloudImage.getWidth(), this.menuBaseY))
               this.selectedIndex = 1;
            else if (Game2.isInside(points, this.itemPositions[0] - this.cloudImage.getWidth() / 2, this.itemPositions[1] - (26 + Game2.fontHeight) - (this.menuBaseY - 76), 10 + this.cloudImage.getWidth(), this.menuBaseY))
               this.selectedIndex = 0;

            return null;
         }
         else
         {
            // Any other state leaves the touch for the caller.
            if (screenState != 60)
               return points;

            if (Game2.isLeftSoftKey(points))
               this.handleKey(-6);
            else if (Game2.isRightSoftKey(points))
               this.handleKey(-7);

            if (Game2.isInside(points, this.itemPositions[2] - this.cloudImage.getWidth() / 2, this.itemPositions[3] - (26 + Game2.fontHeight) - (this.menuBaseY - 76), 10 + this.cloudImage.getWidth(), this.menuBaseY))
               this.selectedIndex = 1;
            else if (Game2.isInside(points, this.itemPositions[0] - this.cloudImage.getWidth() / 2, this.itemPositions[1] - (26 + Game2.fontHeight) - (this.menuBaseY - 76), 10 + this.cloudImage.getWidth(), this.menuBaseY))
               this.selectedIndex = 0;

            return null;
         }
      }
      else if (Game2.pendingPointer != null)
      {
         // A press held for more than 7 ticks in the lower-left area of the login menu, with no
         // popup waiting, confirms the current entry and clears the pending press.
         if (screenState == 0 && Game2.isInside(Game2.pendingPointer, 3, 180, 82, 315) && Game2.pressTicks > 7 && Game2.popupPanel.pendingPopups.size() == 0)
         {
            this.handleKey(-6);
            Game2.pendingPointer = null;
            Game2.pressTicks = 0;
         }

         return null;
      }
      else
         return points;
   }

   /**
    * Offers every non-array element to handleMessage. A handled element is removed and the index
    * stepped back so the element that moves into its place is not skipped; a negative result stops
    * at once and is returned.
    */
   public final byte processMessages(Vector messages)
   {
      int i = 0;

      // handled messages are removed; a negative result stops processing
      for(Object marker = null; i < messages.size(); ++i)
      {
         Object item = messages.elementAt(i);
         byte result = 0;
         if (!item.getClass().isArray())
            result = this.handleMessage((String)item);

         if (result != 0)
         {
            // Checked because handling may have changed the vector's size.
            if (messages.size() > i)
               messages.removeElementAt(i);

            if (result < 0)
               return result;

            --i;
         }
      }

      return 0;
   }

   /**
    * Dispatches on message prefix. It returns 1 when the message is consumed and 0 to leave it in
    * the vector; the updateLine and selectChar branches act but still return 0.
    */
   private byte handleMessage(String msg)
   {
      // An active ErrorDialog2 gets the first chance at every message.
      if (ErrorDialog2.active && ErrorDialog2.handleMessage(msg) > 0)
         return 1;
      else if (msg.startsWith("<logon"))
      {
         int sep;
         // Expected form is "<logon", user, character 30, password; "<logon" + "bob" + char 30 +
         // "pw" gives user "bob" and password "pw". A missing separator or an empty part returns
         // to the login menu.
         if ((sep = msg.indexOf(30)) == -1)
            screenState = 0;
         else
         {
            String userName = msg.substring(6, sep);
            String password = msg.substring(sep + 1);
            if (userName.length() != 0 && password.length() != 0)
            {
               Game2.preferences.setValue("", userName);
               Game2.preferences.setValue("", password);
               awaitingReply = true;
               // After saving both values, the <getua> request is queued and the screen waits
               // (state 60) for the reply.
               Game2.messageQueue.addElement("<getua>0");
               Game2.waitState = 60;
            }
            else
               screenState = 0;
         }

         return 1;
      }
      else if (msg.startsWith("<r>charset"))
      {
         this.parseMenu(msg);
         Game2.waitState = -1;
         return 1;
      }
      else if (msg.startsWith("<r>cnt"))
      {
         Game2.waitState = -1;
         return 1;
      }
      else if (msg.startsWith("<r>finish_getua"))
      {
         String saved;
         if (Game2.cityId != null)
            this.applyServerData((String)Game2.store.getValue("borough", Game2.frameCount), Game2.cityId);
         else if (awaitingReply)
         {
            saved = (String)Game2.store.getValue("borough", Game2.frameCount);
            Game2.messageQueue.addElement(saved);
         }
         else
         {
            this.applyServerData((String)Game2.store.getValue("borough", Game2.frameCount), null);
            Game2.sendCommand(new StringBuffer().append("\u001bselectLine").append(selectedLine + 1).toString());
         }

         return 1;
      }
      else if (msg.startsWith("<r>create"))
      {
         // A create reply always returns to the gender screen; the marker in the text only records
         // that a character now exists.
         this.resetMenu();
         Game2.waitState = -1;
         if (msg.indexOf("") > 0)
            this.charCreated = true;

         return 1;
      }
      else if (msg.startsWith("<name"))
      {
         // The text after "<name" is the player name; with selectedIndex 1 and name "Ann" the
         // command is "<create>2:Ann".
         if (msg.length() > 5)
         {
            this.playerName = msg.substring(5);
            Game2.sendCommand(new StringBuffer().append("<create>").append(this.selectedIndex + 1).append(":").append(this.playerName).toString());
            screenState = 60;
            this.centerMenuItems();
            Game2.waitState = 60;
            Game2.ui.transition.start(1, false);
         }
         else
            this.resetMenu();

         return 1;
      }
      else if (msg.startsWith("sendData1"))
      {
         Game2.startLogin();
         return 1;
      }
      else if (msg.startsWith("sendData2"))
      {
         Game2.startLogin();
         return 1;
      }
      else if (msg.startsWith("back"))
      {
         screenState = 0;
         return 1;
      }
      else if (msg.startsWith("setted"))
      {
         awaitingReply = false;
         String userSaved = (String)Game2.store.getValue("", 0);
         String passSaved = (String)Game2.store.getValue("", 0);
         if (userSaved != null && passSaved != null)
         {
            // Restores the last city, server and line from storage; Integer.parseInt throws
            // NumberFormatException if the stored line is missing or not a number.
            Game2.cityId = (String)Game2.store.getValue("cityID", Game2.frameCount);
            serverAddr = (String)Game2.store.getValue("server", Game2.frameCount);
            selectedLine = Integer.parseInt((String)Game2.store.getValue("line", Game2.frameCount));
            Game2.messageQueue.addElement(new StringBuffer().append("<menu(b)>\u9009\u62e9\u670d\u52a1\u5668|[\u001bsendData2]\u4e0a\u6b21\u767b\u5f55\u7684").append(serverAddr).append(selectedLine).append("").toString());
         }
         else
         {
            ErrorDialog2.mode = 0;
            new ErrorDialog2();
         }

         return 1;
      }
      else if (msg.startsWith("selectLine"))
      {
         selectedLine = Integer.parseInt(msg.substring(10));
         int i = 0;
         char c;
         // the line number replaces the fourth character of the city id
         if (selectedLine >= 10)
            c = (char)('a' + selectedLine - 10);
         else
            c = (char)('0' + selectedLine);

         char[] cs;
         (cs = Game2.cityId.toCharArray())[3] = c;
         Game2.cityId = new String(cs);
         String first = (String)Game2.store.getValue("", 0);
         String second = (String)Game2.store.getValue("", 0);
         // Without saved credentials and with no reply pending, the menu is reset and the platform
         // screen shown; otherwise the login starts directly.
         if (!awaitingReply && (first == null || second == null))
         {
            this.resetMenu();
            screenState = 100;
         }
         else
            Game2.startLogin();

         return 1;
      }
      else if (msg.startsWith("updateLine"))
      {
         // A missing stored value "105" opens OptionParser; otherwise the finish message is
         // queued. The wait state becomes 1.
         if (Game2.store.getValue("105", Game2.frameCount) == null)
            OptionParser.show(null);
         else
            Game2.messageQueue.addElement("<ua>finish_1");

         Game2.waitState = 1;
         return 0;
      }
      else if (msg.startsWith("selectChar"))
      {
         // Forwards the text after the ten-character prefix as a command and runs the transition.
         Game2.sendCommand(new StringBuffer().append("").append(msg.substring(10)).toString());
         Game2.ui.transition.start(1, false);
         return 0;
      }
      else if (msg.startsWith("userwt"))
      {
         // Queues the same credential prompt as login entry 1, but does not require both stored
         // values to exist first.
         Game2.cityId = null;
         String prompt = "<input2(x:\u001b<logon)(t:\u8bf7\u8f93\u5165)(24-0)(24-1)>\u60a8\u7684\u8d26\u53f7";
         String user = (String)Game2.store.getValue("", Game2.frameCount);
         String pass = (String)Game2.store.getValue("", Game2.frameCount);
         String line;
         if (user != null && user.charAt(0) != 31)
            line = new StringBuffer().append(prompt).append("").append(user)
                          .append("").append(pass).toString();
         else
            line = new StringBuffer().append(prompt).append("").toString();

         line = new StringBuffer().append(line)
                          .append("").toString();
         Game2.messageQueue.addElement(line);
         return 1;
      }
      else
         return 0;
   }

   /**
    * Builds the status popup: stored user details when hasAccount is set, then the connection-mode
    * name. An out-of-range Game2.connectionMode is written back as 0, and mode 0 gets an extra
    * trailing sentence.
    */
   private void buildStatusText()
   {
      StringBuffer buffer = new StringBuffer("");
      if (this.hasAccount)
      {
         buffer.append("\u60a8\u5f53\u524d\u7684\u7528\u6237\u540d\u662f\uff1a\u001b3");
         buffer.append(Game2.store.getValue("", Game2.frameCount));
         buffer.append("");
         buffer.append(Game2.store.getValue("", Game2.frameCount));
         buffer.append("");
      }

      buffer.append("\u60a8\u5f53\u524d\u7684\u8fde\u63a5\u65b9\u5f0f\u662f\uff1a\u001b3");
      String[] modes = new String[] { "", "", "" };
      if (Game2.connectionMode < 0 || Game2.connectionMode > 2)
         Game2.connectionMode = 0;

      buffer.append(modes[Game2.connectionMode]);
      if (Game2.connectionMode == 1)
         buffer.append("");
      else if (Game2.connectionMode == 2)
         buffer.append("");
      else
         buffer.append("\u001b0\uff0c\u5982\u679c\u6b64\u8fde\u63a5\u65e0\u6cd5\u8fdb\u5165\u6e38\u620f\uff0c\u8bf7\u5728\u7f51\u7edc\u8bbe\u7f6e\u4e2d\u5c1d\u8bd5\u66f4\u6362\u5176\u4ed6\u8fde\u63a5\u65b9\u5f0f\u3002");

      Game2.messageQueue.addElement(buffer.toString());
   }

   /**
    * Fills two placeholder items with model ids 18 and 19 and no parts, leaves slot 2 null,
    * selects 0 and switches to the gender screen with the two-choice layout.
    */
   private void resetMenu()
   {
      this.menuItems = new ButtonFactory[3];
      int[] noCodes = new int[0];
      int[] noCodes2 = new int[0];
      this.menuItems[0] = createMenuItem("", 19, noCodes);
      this.menuItems[1] = createMenuItem("", 18, noCodes2);
      this.selectedIndex = 0;
      screenState = 60;
      this.centerMenuItems();
   }

   /**
    * Skips the first 12 characters and splits the rest on "|". An entry "[a]3,19,4,5:Knight" gives
    * tag "a", label "Knight" and codes [19,4,5], so its model id is 19. More than three entries
    * overflow menuItems and throw.
    */
   private void parseMenu(String data)
   {
      this.lastMenuData = data;
      this.menuItems = new ButtonFactory[3];
      int index = 0;
      String[] entries = Tokenizer3.split(data.substring(12), "|");

      // each entry: [tag]count,codes...:label
      for(int k = 0; k < entries.length; ++k)
      {
         int close = entries[k].indexOf(93);
         String tag = entries[k].substring(1, close);
         entries[k] = entries[k].substring(close + 1);
         int colon = entries[k].indexOf(58);
         String label = entries[k].substring(colon + 1);
         int[] codes = parseIntList(entries[k].substring(0, colon));
         this.menuItems[index] = createMenuItem(label, codes[0], codes);
         this.menuItems[index].tag = tag;
         ++index;
      }

      this.itemCount = 3;
      this.selectedIndex = 0;
      screenState = 80;
      this.menuSelStart = 0;
      this.layoutMenuItems();
   }

   // first value is the count, the rest are the values
   private static int[] parseIntList(String s)
   {
      String[] parts;
      int[] values = new int[Integer.parseInt((parts = Tokenizer3.split(s, ","))[0])];

      for(int i = 0; i < values.length; ++i)
         if (parts[i + 1] != null && parts[i + 1].length() != 0)
            values[i] = Integer.parseInt(parts[i + 1]);

      return values;
   }

   /**
    * Builds an enabled item in state 1 with the given label, model id and parts. A flags value
    * outside 0..4096 keeps only its low 12 bits, so -1 becomes 4095.
    */
   private static ButtonFactory createMenuItem(String label, int icon, int[] codes)
   {
      ButtonFactory item;
      (item = new ButtonFactory()).enabled = true;
      item.setLabel(label);
      item.modelId = (short)icon;
      if (codes != null)
         item.parts = codes;

      item.state = 1;
      if (item.flags < 0 || item.flags > 4096)
         item.flags = item.flags & 4095;

      return item;
   }

   /**
    * Pending popups cover every state except the carousel with the background and the message
    * screen. Otherwise state 0 draws the login art, 60 and 110 the gender choice, 80 the carousel
    * and 100 the platform choice.
    */
   public final void paint(Graphics graphics)
   {
      if (Game2.popupPanel.pendingPopups.size() > 0 && screenState != 80)
      {
         graphics.setClip(0, 0, Game2.screenWidth, Game2.screenHeight);
         drawFullImage(graphics, this.back2Image);
         Game2.drawMessageScreen(graphics, "", 0, 0, Game2.screenWidth, Game2.screenHeight);
      }
      else
      {
         graphics.setClip(0, 0, Game2.screenWidth, Game2.screenHeight);
         Button button;
         int textW;
         if (screenState == 0)
         {
            drawFullImage(graphics, this.backImage);
            this.drawBackground(graphics, 0, 0);
            graphics.setClip(0, 0, Game2.screenWidth, Game2.screenHeight);
            // Anchor 36 is BOTTOM|LEFT, so the image sits 2 pixels above the bottom edge.
            graphics.drawImage(this.totalImage, 0, Game2.screenHeight - 2, 36);
            graphics.setClip(0, 0, Game2.screenWidth, Game2.screenHeight);
            this.drawRightButtons(graphics);
            // Anchor 24 is TOP|RIGHT, placing the server name 3 pixels in from the top-right
            // corner.
            Game2.drawText(graphics, new StringBuffer().append("").append(this.serverName).toString(), Game2.screenWidth - 3, 3, 24);
            this.drawSmokeBand(graphics);
         }
         else
         {
            graphics.setClip(0, 0, Game2.screenWidth, Game2.screenHeight);
            drawFullImage(graphics, this.back2Image);
            this.drawSmokeBand(graphics);
            if (screenState != 60 && screenState != 110)
            {
               if (screenState == 80)
               {
                  // With height 320, baseY is 160 - 96 = 64, and the two-line box starts at y 39.
                  int baseY = Game2.screenHeight / 2 - Game2.screenHeight * 3 / 10;
                  textW = Game2.font.stringWidth(new StringBuffer().append("").append(serverAddr).append(selectedLine).append("").toString());
                  int labelW = Game2.font.stringWidth("");
                  int boxW = textW > labelW ? textW : labelW;
                  Game2.ui.drawBox(graphics, (Game2.screenWidth - boxW - 10) / 2, baseY - 25, boxW + 10, 10 + 2 * Game2.fontHeight);
                  Game2.drawColoredText(graphics, Game2.screenWidth / 2, baseY - 20, new StringBuffer().append("").append(serverAddr).append(selectedLine).append("").toString(), 16777215, 17);
                  Game2.drawColoredText(graphics, Game2.screenWidth / 2, baseY - 20 + Game2.fontHeight, "", 16777215, 17);
                  // Each rotation frame moves the items along arcs. Moving right, two items step 3
                  // pixels and the third steps -6; over 9 frames that is 27 and -54, close to the
                  // 30- and 60-pixel gaps of the rest layout.
                  if (this.animTimer > 0)
                  {
                     // items move along arcs while the carousel rotates
                     if (this.scrollRight)
                     {
                        this.drawArcItem(graphics, wrapIndex(0 + this.menuSelStart, 3), 3, 3, -20, true);
                        this.drawArcItem(graphics, wrapIndex(1 + this.menuSelStart, 3), 3, 3, -20, true);
                        this.drawArcItem(graphics, wrapIndex(2 + this.menuSelStart, 3), 3, -6, -20, false);
                     }
                     else
                     {
                        this.drawArcItem(graphics, wrapIndex(2 + this.menuSelStart, 3), 3, -3, -20, true);
                        this.drawArcItem(graphics, wrapIndex(0 + this.menuSelStart, 3), 3, -3, -20, true);
                        this.drawArcItem(graphics, wrapIndex(1 + this.menuSelStart, 3), 3, 6, -20, false);
                     }

                     --this.animTimer;
                     // When the rotation ends, the positions snap to the exact layout,
                     // menuSelStart catches up, and the action animation restarts with the length
                     // of action 20 of menuItems[0]'s model.
                     if (this.animTimer == 0)
                     {
                        this.layoutMenuItems();
                        this.menuSelStart = this.selectedIndex;
                        if (this.menuItems[0] != null && (button = ButtonFactory.getModel(this.menuItems[0].modelId)) != null)
                        {
                           this.animLength = button.actions[20].length;
                           this.animFrames = this.animLength;
                        }
                     }
                  }
                  else
                  {
                     // At rest the two back items bob between h/2-32 and h/2-27 with frame 3; the
                     // front item bobs between h/2+12 and h/2+17 and carries the label frame and
                     // action 20.
                     this.drawSpinner(graphics, wrapIndex(1 + this.selectedIndex, 3), 3, 3, 1, Game2.screenHeight / 2 - 27, Game2.screenHeight / 2 - 32, 4, false);
                     this.drawSpinner(graphics, wrapIndex(2 + this.selectedIndex, 3), 3, 3, 1, Game2.screenHeight / 2 - 27, Game2.screenHeight / 2 - 32, 4, false);
                     this.drawSpinner(graphics, wrapIndex(0 + this.selectedIndex, 3), 20, 3, 1, Game2.screenHeight / 2 + 17, Game2.screenHeight / 2 + 12, 4, true);
                  }

                  Game2.ui.drawSoftKeys(graphics, "", "", false);
               }
               else if (screenState == 100)
               {
                  int baseY = Game2.screenHeight / 2 - Game2.screenHeight * 3 / 10;
                  String label = new StringBuffer().append("").append(serverAddr).append(selectedLine).append("").toString();
                  textW = Game2.font.stringWidth(label);
                  Game2.ui.drawBox(graphics, (Game2.screenWidth - textW - 10) / 2, baseY - 25, textW + 10, 30);
                  Game2.drawColoredText(graphics, Game2.screenWidth / 2, baseY - 22, label, 16777215, 17);
                  if (this.selectedIndex == 0)
                  {
                     // The selected choice is the one drawn with a label frame; slot 1 bobs around
                     // centerY and slot 0 around lowerY.
                     this.drawSpinner(graphics, 1, 20, 3, 1, this.centerY + 3, this.centerY - 3, 4, false);
                     this.drawSpinner(graphics, 0, 20, 3, 1, this.lowerY + 3, this.lowerY - 3, 4, true);
                  }
                  else
                  {
                     this.drawSpinner(graphics, 0, 20, 3, 1, this.lowerY + 3, this.lowerY - 3, 4, false);
                     this.drawSpinner(graphics, 1, 20, 3, 1, this.centerY + 3, this.centerY - 3, 4, true);
                  }

                  Game2.ui.drawSoftKeys(graphics, "", "", false);
               }
            }
            else
            {
               int baseY = Game2.screenHeight / 2 - Game2.screenHeight * 3 / 10;
               String label = "\u6309\u4e0a\u4e0b\u952e\u9009\u62e9\u7537\u5973 ";
               textW = Game2.font.stringWidth(label);
               Game2.ui.drawBox(graphics, (Game2.screenWidth - textW - 10) / 2, baseY - 25, textW + 10, 30);
               Game2.drawColoredText(graphics, Game2.screenWidth / 2, baseY - 22, label, 16777215, 17);
               if (this.selectedIndex == 0)
               {
                  this.drawSpinner(graphics, 1, 20, 3, 1, this.centerY + 3, this.centerY - 3, 4, false);
                  this.drawSpinner(graphics, 0, 20, 3, 1, this.lowerY + 3, this.lowerY - 3, 4, true);
               }
               else
               {
                  this.drawSpinner(graphics, 0, 20, 3, 1, this.lowerY + 3, this.lowerY - 3, 4, false);
                  this.drawSpinner(graphics, 1, 20, 3, 1, this.centerY + 3, this.centerY - 3, 4, true);
               }

               // The right soft-key label appears only when a charset menu exists to return to,
               // matching the back handling in handleKey.
               if (this.lastMenuData == null)
                  Game2.ui.drawSoftKeys(graphics, "", null, false);
               else
                  Game2.ui.drawSoftKeys(graphics, "", "", false);
            }
         }
      }

   }

   /**
    * Draws the login buttons in the bottom-right. Each button image holds two halves: clipping to
    * half the width at x shows the left half, and drawing at x - width/2 shows the right,
    * highlighted half. Rows below the top button are spaced by quickEnterImage's height plus 3.
    */
   private void drawRightButtons(Graphics graphics)
   {
      int x = (this.menuBackImage.getWidth() - this.coverImage.getWidth() / 2) / 2;
      int y = (this.menuBackImage.getHeight() - (this.coverImage.getHeight() + this.quickEnterImage.getHeight() + 3)) / 2;
      int baseX = Game2.screenWidth - this.menuBackImage.getWidth() - 2;
      int baseY = Game2.screenHeight - this.menuBackImage.getHeight() - 3;
      graphics.drawImage(this.menuBackImage, baseX, baseY, 20);
      graphics.setClip(baseX + x, baseY + y + this.quickEnterImage.getHeight() + 3, this.coverImage.getWidth() / 2, this.coverImage.getHeight());
      graphics.drawImage(this.coverImage, baseX + x, baseY + y + this.quickEnterImage.getHeight() + 3, 20);
      // The clip row is (loginMenuIndex - 1) rows below the cover's top, so only the selected
      // entry shows the highlighted half; for entry 0 the row lies above the cover, and the top
      // button's own branch below does the highlighting.
      graphics.setClip(baseX + x, baseY + y + this.quickEnterImage.getHeight() + 3 + (loginMenuIndex - 1) * (this.quickEnterImage.getHeight() + 3), this.coverImage.getWidth() / 2, this.quickEnterImage.getHeight());
      graphics.drawImage(this.coverImage, baseX + x - this.coverImage.getWidth() / 2, baseY + y + this.quickEnterImage.getHeight() + 3, 20);
      graphics.setClip(0, 0, Game2.screenWidth, Game2.screenHeight);
      // The marker sits just left of the background, 6 pixels above the selected row.
      graphics.drawImage(this.chooseMarkImage, baseX - this.chooseMarkImage.getWidth(), baseY + y + this.quickEnterImage.getHeight() + 3 + (loginMenuIndex - 1) * (this.quickEnterImage.getHeight() + 3) - 6, 20);
      graphics.setClip(baseX + x, baseY + y, this.quickEnterImage.getWidth() / 2, this.quickEnterImage.getHeight());
      if (this.hasAccount)
      {
         if (loginMenuIndex == 0)
            graphics.drawImage(this.quickEnterImage, baseX + x - this.quickEnterImage.getWidth() / 2, baseY + y, 20);
         else
            graphics.drawImage(this.quickEnterImage, baseX + x, baseY + y, 20);
      }
      else if (loginMenuIndex == 0)
         graphics.drawImage(this.registImage, baseX + x - this.registImage.getWidth() / 2, baseY + y, 20);
      else
         graphics.drawImage(this.registImage, baseX + x, baseY + y, 20);
   }

   /**
    * Bobs a slot between minY and maxY by speed pixels per frame, flipping direction at the
    * bounds. It adds a random shake of -1, 0 or 1 on frames divisible by period, because Java's %
    * keeps the sign of nextInt(). With withLabel set it also draws the frame, action animation and
    * name.
    */
   private void drawSpinner(Graphics graphics, int slot, int actionIndex, int defaultFrame, int speed, int maxY, int minY, int period, boolean withLabel)
   {
      graphics.setClip(0, 0, Game2.screenWidth, Game2.screenHeight);
      // bob up and down between minY and maxY
      if (this.itemPositions[slot * 2 + 1] < minY)
         this.selectedFlags[slot - 0] = false;
      else if (this.itemPositions[slot * 2 + 1] > maxY)
         this.selectedFlags[slot - 0] = true;

      if (this.selectedFlags[slot - 0])
         this.itemPositions[slot * 2 + 1] -= speed;
      else
         this.itemPositions[slot * 2 + 1] += speed;

      int jitter = 0;
      if (Game2.frameCount % period == 0)
         jitter = this.random.nextInt() % 2;

      int index = slot - 0;
      Button button = null;
      if (this.menuItems[index] != null && this.menuItems[index].modelId != -1)
         button = ButtonFactory.getModel(this.menuItems[index].modelId);

      if (withLabel)
      {
         int boxWidth = 10 + this.cloudImage.getWidth();
         int boxHeight;
         if (button != null)
         {
            boxHeight = 10 + Game2.fontHeight;
            // The frame height follows the model: button height plus 10 plus the font height. Hit
            // boxes use the same value.
            this.menuBaseY = button.height + boxHeight;
         }

         Tokenizer3.drawFrame(graphics, Game2.frameImage, this.itemPositions[slot * 2] - this.cloudImage.getWidth() / 2, this.itemPositions[slot * 2 + 1] - (26 + Game2.fontHeight) - (this.menuBaseY - 76), boxWidth, this.menuBaseY);
      }

      // While animFrames is positive, the action is played from tick 0 upward; with animLength 12
      // the ticks run 0..11. Otherwise the default frame runs on the global frame count.
      if (this.animFrames > 0 && withLabel)
         this.drawItem(graphics, button, actionIndex, this.itemPositions[slot * 2] + jitter, this.itemPositions[slot * 2 + 1], slot, this.animLength - this.animFrames);
      else
         this.drawItem(graphics, button, defaultFrame, this.itemPositions[slot * 2] + jitter, this.itemPositions[slot * 2 + 1], slot, Game2.frameCount);

      if (withLabel)
      {
         if (this.menuItems[index] != null)
         {
            // Counts once per labelled draw; reaching -20 restarts the action, giving a 20-frame
            // pause between plays.
            --this.animFrames;
            // replay the action after a pause of 20 frames
            if (this.animFrames == -20 && button != null)
            {
               this.animLength = button.actions[actionIndex].length;
               this.animFrames = this.animLength;
            }

            Game2.drawText(graphics, this.menuItems[index].displayName, this.itemPositions[slot * 2] + jitter + 5, this.itemPositions[slot * 2 + 1] - 45 - (this.menuBaseY - 76), 17);
         }
         else
            this.textPainter.draw(graphics, 16777215, this.itemPositions[slot * 2] + jitter + 5 - Game2.font.stringWidth("") / 2, this.itemPositions[slot * 2 + 1] - 30, false);
      }

   }

   /**
    * Moves a slot by dx, then sets its y on a parabola about the screen centre; with amplitude
    * -20, rising gives y = h/2+15 - d²/20. An item 30 pixels off centre lands at h/2-30, the
    * back-row height. The falling arc gives h/2-75 + d²/20, passing over the top to reach the same
    * point.
    */
   private void drawArcItem(Graphics graphics, int slot, int frame, int dx, int amplitude, boolean rising)
   {
      graphics.setClip(0, 0, Game2.screenWidth, Game2.screenHeight);
      this.itemPositions[slot * 2] += dx;
      int dist = this.itemPositions[slot * 2] - Game2.screenWidth / 2;
      if (rising)
         this.itemPositions[slot * 2 + 1] = dist * dist / amplitude + Game2.screenHeight / 2 + 15;
      else
         this.itemPositions[slot * 2 + 1] = -(dist * dist) / amplitude + Game2.screenHeight / 2 - 75;

      int index = slot - 0;
      Button button = null;
      if (this.menuItems[index] != null && this.menuItems[index].modelId != -1)
         button = ButtonFactory.getModel(this.menuItems[index].modelId);

      this.drawItem(graphics, button, frame, this.itemPositions[slot * 2], this.itemPositions[slot * 2 + 1], slot, Game2.frameCount);
   }

   /**
    * The cloud is anchored top-centre at (x, y), and the model is drawn 5 right and 10 down with
    * the same slot's parts.
    */
   private void drawItem(Graphics graphics, Button button, int frame, int x, int y, int slot, int tick)
   {
      graphics.drawImage(this.cloudImage, x, y, 17);
      if (button != null)
         button.draw(graphics, this.menuItems[slot - 0].parts, x + 5, y + 10, frame, tick);

   }

   /**
    * Subtracts count at most once, so it is valid for 0..2*count-1: with count 3, 2 stays 2, 3
    * gives 0 and 4 gives 1.
    */
   private static int wrapIndex(int index, int count)
   {
      if (index > 0 + count - 1)
         index -= count;

      return index;
   }

   /**
    * Puts the selected slot at front centre (w/2, h/2+15), the next slot at back-left and the one
    * after at back-right; with selectedIndex 2, slot 0 is back-left and slot 1 back-right.
    */
   private void layoutMenuItems()
   {
      this.itemPositions[wrapIndex(1 + this.selectedIndex, 3) * 2] = Game2.screenWidth / 2 - 30;
      this.itemPositions[wrapIndex(1 + this.selectedIndex, 3) * 2 + 1] = Game2.screenHeight / 2 - 30;
      this.itemPositions[wrapIndex(0 + this.selectedIndex, 3) * 2] = Game2.screenWidth / 2;
      this.itemPositions[wrapIndex(0 + this.selectedIndex, 3) * 2 + 1] = Game2.screenHeight / 2 + 15;
      this.itemPositions[wrapIndex(2 + this.selectedIndex, 3) * 2] = Game2.screenWidth / 2 + 30;
      this.itemPositions[wrapIndex(2 + this.selectedIndex, 3) * 2 + 1] = Game2.screenHeight / 2 - 30;
   }

   /**
    * Two-choice layout: slot 1 at centerY and slot 0 at lowerY, both horizontally centred; slot 2
    * is left untouched.
    */
   private void centerMenuItems()
   {
      this.itemPositions[2] = Game2.screenWidth / 2;
      this.itemPositions[3] = this.centerY;
      this.itemPositions[0] = Game2.screenWidth / 2;
      this.itemPositions[1] = this.lowerY;
   }

   /**
    * With no key a random server is picked. With a key, the entry containing the key's first three
    * characters supplies its "(line:" list to MenuPanel2.menuPrefixList. The segment whose text
    * after its first character starts with that prefix chooses which comma part becomes
    * MenuPanel2.lineOrder.
    */
   public final void applyServerData(String data, String key)
   {
      if (key == null)
         this.pickRandomServer(data);
      else
      {
         String menu;
         int lineIdx = (menu = this.findLineEntry(data, key)).indexOf("(line:");
         MenuPanel2.menuPrefixList = menu.substring(lineIdx + 6, menu.indexOf(")", lineIdx));
         String[] segments = Tokenizer3.split(menu, "|[");
         String prefix = key.substring(0, 3);
         int chosen = 1;

         for(int k = 0; k < segments.length; ++k)
         {
            String seg;
            if ((seg = segments[k].substring(1)).startsWith(prefix))
            {
               chosen = k;
               break;
            }
         }

         // With no matching segment, chosen stays 1 before this step. The index is reduced by one
         // unless the first segment starts with "|[".
         if (!segments[0].startsWith("|["))
            --chosen;

         MenuPanel2.lineOrder = Tokenizer3.split(MenuPanel2.menuPrefixList, ",")[chosen];
         MenuPanel2.showLineList(null);
      }
   }

   /**
    * Returns the text when the key's three-character prefix occurs after position 0; otherwise it
    * searches the stored values named in brackets, recursively, and returns the first that
    * contains it. If none does, the original text comes back; a match at position 0 does not
    * count.
    */
   private String findLineEntry(String text, String key)
   {
      int idx;
      if ((idx = text.indexOf(key.substring(0, 3))) > 0)
         return text;
      else
      {
         String[] names = extractBracketNames(text);

         for(int i = 0; i < names.length; ++i)
         {
            String found;
            if ((found = this.findLineEntry((String)Game2.store.getValue(names[i], 0), key)).indexOf(key.substring(0, 3)) > 0)
               return found;
         }

         return text;
      }
   }

   /**
    * Collects the text from one character after each opening marker up to the next ']', resuming
    * the scan just past that ']'.
    */
   private static String[] extractBracketNames(String s)
   {
      int pos = 0;
      int end = 0;
      Vector names = new Vector();

      int open;
      int close;
      for(int from = 0; (open = s.indexOf("", from)) >= 0 && (close = s.indexOf("]", open)) >= 0; from = close + 1)
         names.addElement(s.substring(open + 1, close));

      String[] result = new String[names.size()];
      names.copyInto(result);
      return result;
   }

   /**
    * Picks a segment by the weight digits, then either follows the tag between its first character
    * and ']' into another stored value, or takes the segment as a bracketed city id followed by
    * the server address.
    */
   private void pickRandomServer(String data)
   {
      String body = extractBetween(data, "");
      int index = this.weightedPick(body);
      int bodyLen;
      bodyLen = body.length();
      String tail = splitSegment(data, index);
      Object marker = null;
      if (tail.startsWith(""))
      {
         String tag = tail.substring(1, tail.indexOf(93));
         this.pickRandomServer((String)Game2.store.getValue(tag, 0));
      }
      else
      {
         int close = tail.indexOf(93);
         serverAddr = tail.substring(close + 1);
         Game2.cityId = tail.substring(1, close);
         String line;
         // The line count is the length of the chosen index's comma part of the "(line:" list; a
         // part "abc" gives 3, so selectedLine is 0, 1 or 2.
         int count = Tokenizer3.split(line = extractBetween(data, "(line:"), ",")[index].length();
         selectedLine = Math.abs(random.nextInt() % count);
      }
   }

   /**
    * Returns the text after open up to the next ")", or null when open is absent or nothing lies
    * between; extractBetween("x(line:12,3)", "(line:") returns "12,3".
    */
   private static String extractBetween(String text, String open)
   {
      int start = text.indexOf(open);
      int end = text.indexOf(")", start);
      return start >= 0 && end > start + open.length() ? text.substring(start + open.length(), end) : null;
   }

   /**
    * Splits the text after the first ">" on "|[". If the first part has a ']' after position 0,
    * segments count from 0; otherwise the first part is skipped and index points one further.
    */
   private static String splitSegment(String text, int index)
   {
      String[] parts;
      return (parts = Tokenizer3.split(text.substring(text.indexOf(">") + 1), "|["))[0].indexOf(93) > 0 ? parts[index] : parts[index + 1];
   }

   // each digit is the weight of its position; all zero means uniform choice
   private int weightedPick(String weights)
   {
      if (weights != null)
      {
         int total = 0;

         int k;
         for(k = 0; k < weights.length(); ++k)
            total += weights.charAt(k) - 48;

         if (total == 0)
         {
            int len = weights.length();
            return Math.abs(random.nextInt() % len);
         }
         else
         {
            int pick = Math.abs(random.nextInt() % total);
            int running = 0;

            for(int j = 0; j < weights.length(); ++j)
            {
               running += weights.charAt(j) - 48;
               if (running > pick)
                  return j;
            }

            return 0;
         }
      }
      else
         return 0;
   }

   private static void drawFullImage(Graphics graphics, Image image)
   {
      // Anchor 0 places the image's top-left corner at the origin.
      graphics.drawImage(image, 0, 0, 0);
   }

   /**
    * Draws the ground along the bottom, the title word, and a spark one frame in every 30. The
    * light sweep crosses the word while cloudOffset is under 200, then the logo and ribbon strip
    * are drawn.
    */
   private void drawBackground(Graphics graphics, int x, int y)
   {
      graphics.drawImage(this.groundImage, 0, Game2.screenHeight, 36);
      graphics.drawImage(this.wordImage, x + 67, y + 47, 20);
      if (Game2.frameCount % 30 == 0)
         graphics.drawImage(this.sparkImage, x + 62, y + 147, 0);

      if (x + this.cloudOffset < 200)
         graphics.drawImage(this.lightImage, x + 67 + this.cloudOffset, y + 47, 20);

      this.cloudOffset += 15;
      if (x + this.cloudOffset > 290)
         this.cloudOffset = 0;

      graphics.drawImage(this.logoImage, x, y, 0);
      this.drawScrollingStrip(graphics, 60, 250, 124, 72);
   }

   private void drawScrollingStrip(Graphics graphics, int wrapWidth, int y, int w, int h)
   {
      // Shows one w-by-h window of the ribbon image; shifting the image left by ribbonFrame times
      // w brings a different frame into the clip.
      graphics.setClip(this.ribbonOffset, y - this.ribbonY, w, h);
      graphics.drawImage(this.ribbonImage, Game2.screenWidth - 185 - this.ribbonFrame * w - this.ribbonOffset, y - this.ribbonY, 0);
      if (Game2.frameCount % 2 == 0)
         ++this.ribbonFrame;

      if (this.ribbonFrame > 2)
         this.ribbonFrame = 0;

      // Called with wrap width 60 and step 124, the offset goes from 0 to 124 and is reset at
      // once, so each draw uses offset 0.
      this.ribbonOffset += 124;
      if (this.ribbonOffset >= wrapWidth)
      {
         this.ribbonOffset = 0;
         this.ribbonY = 0;
      }

   }

   private void drawSmokeBand(Graphics graphics)
   {
      graphics.setClip(0, 0, Game2.screenWidth, Game2.screenHeight);
      // The smoke's x cycles with the frame count over 544 plus the screen width, 784 pixels at
      // width 240, starting one image width off the left edge.
      graphics.drawImage(this.smokeImage, Game2.frameCount * 10 % (544 + Game2.screenWidth) - this.smokeImage.getWidth(), Game2.screenHeight, 36);
   }

   public static void staticClinitSuperClone()
   {
      MultiME.classLoaded("");
      platformMode = 1;
   }

   /**
    * Resets the shared statics to the login menu with no pending reply or chosen server;
    * platformMode becomes 0 here, not the 1 set at class load.
    */
   public static void staticSuperCleaningRoutine()
   {
      screenState = 0;
      loginMenuIndex = 0;
      platformMode = 0;
      awaitingReply = false;
      selectedLine = 0;
      serverAddr = null;
   }

}
