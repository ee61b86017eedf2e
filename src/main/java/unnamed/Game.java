package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The central class: the state every screen shares, the tick, the message queue and its
 * dispatch, the commands sent to the server, the settings, resources and the lookup tables.
 */
public final class Game {
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Measured once, when the class loads, from the font above.
     */
    public static int fontHeight = font.getHeight();
    /** Width of one full-width (CJK) character. */
    public static int fontWidth = font.charWidth('\u4e2d');
    /** Width of two full-width characters. */
    public static int charWidth = fontWidth * 2;
    /** A grid menu's column unit. */
    public static int cellUnit = fontWidth;
    /** The narrowest line a form row is begun with. */
    public static int minLineWidth = fontWidth * 4;

    public static int tick;
    public static Random random = new Random();

    public static GameCanvas canvas;
    public static ScreenManager screenManager = new ScreenManager();
    public static Graphics screenGraphics;
    /** The main screen, and the one that replaces it when runCommands returns -2. */
    public static Renderable mainScreen;
    public static Renderable nextScreen;

    /** Network strings and byte[] packets, and local messages, in the order they came. */
    public static Vector messages = new Vector();
    /** Commands waiting for the network to send them. */
    public static Vector outbox = new Vector();
    /** Resource requests (icons, sprites) queued by Combatant. */
    public static Vector requestQueue = new Vector();
    /** Battle commands whose menu comes back on cancel. */
    public static Stack commandStack = new Stack();
    /** Open menus with a (g:X) level, for backing out to a level. */
    public static Stack menuStack = new Stack();

    public static StringTable settings = new StringTable();
    public static StringTable labels = new StringTable();
    /** The names of the NPC action letters a-r where the server gave none (hidden: blank). */
    public static String[] defaultLabels = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
    public static StringTable textCache = new StringTable();
    public static StringTable colorTable = new StringTable();
    public static StringTable imageCache = new StringTable();
    public static StringTable mapCache = new StringTable();
    /** World-map layouts by key. */
    public static StringTable cache = new StringTable();
    public static String[] itemNames = new String[0];
    public static String[] statusIconNames = new String[0];
    public static String[] keyNames = new String[0];

    // Keys and taps.
    public static int[] pendingPointer;
    public static int pressDuration;
    public static boolean keyRepeat;

    // Shared game state.
    public static int busyTimer = -1;
    public static boolean inputLocked;
    public static boolean storyMode;
    public static boolean autoMode;
    public static boolean autoBattle;
    public static boolean countdownActive;
    public static boolean hideLabels;
    public static boolean triggerEnabled = true;
    public static boolean echoSteps;
    public static boolean transitionPending;
    /**
     * volatile, so a write from another thread is seen by the next tick.
     */
    static volatile boolean answered;
    public static boolean menuActive;
    public static boolean mapPending;
    public static int battleState = -1;
    public static int pendingChoice = -1;
    public static int nameMode;
    public static int quakeX = -1;
    public static int quakeY = -1;
    public static int shakeCount;
    public static int shakeStep;
    public static int hour;
    public static int minute;
    public static int state;
    public static int connectionMode;
    public static int charIdSum;
    public static String charId;
    public static String cityCode;
    public static String inputBuffer;
    public static int inputCursor;
    public static String lastMenu;
    public static String lastCommandPrefix;
    public static String downloadedMapName;
    public static byte[] downloadedMap;
    public static Image arrowImage;
    /** "host:port" of the game server, from the MIDlet property Game-Server. */
    public static String serverAddress;
    public static Network network;
    public static Image panelImage;

    private Game() {
    }

    /** The start: settings, the Canvas, the private-message handler and the login screen. */
    public static void start() {
        loadSettings();
        canvas = new GameCanvas();
        arrowImage = loadImage("arrow");
        panelImage = loadImage("panel");
        screenManager.notice = new PrivateMessages();
        mainScreen = new LoginScreen();
    }

    // ---------------------------------------------------------------- the tick

    /**
     * One tick: the messages, the main screen's tick, the keys and taps that came in.
     */
    public static void step(int[] keys, int[] tap) {
        tick++;
        if (busyTimer > 0) {
            busyTimer--;
        }
        // An answer ends the transition only while its current is 1. The flag is cleared below
        // either way, so an answer that comes at any other step is dropped.
        if (answered && canvas != null && canvas.transition.current == 1) {
            canvas.transition.active = false;
        }
        answered = false;
        java.util.Calendar now = java.util.Calendar.getInstance();
        hour = now.get(java.util.Calendar.HOUR_OF_DAY);
        minute = now.get(java.util.Calendar.MINUTE);
        // Queued commands and resource requests go out before this tick's messages are handled.
        flush();
        dispatch();
        if (mainScreen != null) {
            // -1000 means "no key". The main screen gets it once per tick as its own tick, and a
            // layer returns it to swallow a key.
            mainScreen.handleKey(-1000);
        }
        for (int i = 0; keys != null && i < keys.length; i++) {
            dispatchKey(keys[i]);
        }
        // A new tap goes down through the layers. While no tap comes but a press is still held,
        // pressDuration counts the ticks and a null point is passed each tick.
        if (tap != null) {
            dispatchPointer(tap);
        } else if (pendingPointer != null) {
            pressDuration++;
            dispatchPointer(null);
        }
    }

    public static void dispatchKey(int key) {
        Vector layers = screenManager.layers;
        // The top layer goes first, and the loop stops once a layer returns -1000. The size check
        // covers layers that close while handling the key.
        for (int i = layers.size() - 1; i >= 0 && key != -1000; i--) {
            if (i < layers.size()) {
                key = ((Renderable) layers.elementAt(i)).handleKey(key);
            }
        }
        // Key 35 ('#') in battle opens the channel menu and doesn't reach the main screen.
        if (key == 35 && mainScreen instanceof BattleSession && ChannelMenu.open()) {
            return;
        }
        if (key != -1000 && mainScreen != null) {
            mainScreen.handleKey(key);
        }
    }

    public static void dispatchPointer(int[] point) {
        Vector layers = screenManager.layers;
        if (point == null) {
            // A held press goes only to the top layer, or to the main screen when there are no
            // layers.
            if (layers.size() > 0) {
                ((Renderable) layers.lastElement()).handlePointer(null);
            } else if (mainScreen != null) {
                mainScreen.handlePointer(null);
            }
            return;
        }
        for (int i = layers.size() - 1; i >= 0 && point != null; i--) {
            if (i < layers.size()) {
                point = ((Renderable) layers.elementAt(i)).handlePointer(point);
            }
        }
        if (point != null && mainScreen != null) {
            mainScreen.handlePointer(point);
        }
    }

    /**
     * The dispatch order: the main screen first (-1 stops until later, -2 switches to the
     * pending screen and keeps the rest), then the layers, the UI manager's tags, private
     * messages and chat lines; what nobody took is dropped. Messages queued while this runs
     * wait for the next tick.
     */
    public static void dispatch() {
        int n = messages.size();
        if (n == 0) {
            return;
        }
        // The snapshot lets the cleanup below touch only messages that were here at the start.
        // Messages queued while dispatching are not in it, so they wait for the next tick.
        Object[] batch = new Object[n];
        messages.copyInto(batch);
        if (mainScreen != null) {
            // The screen gets the live queue and takes a message by removing it.
            byte result = mainScreen.runCommands(messages);
            // The messages left stay queued for the new screen on the next tick.
            if (result == -2) {
                mainScreen = nextScreen;
                nextScreen = null;
                return;
            }
            if (result == -1) {
                return;
            }
            // The byte[] or "<cid" message stays queued, so BattleSession handles it on the next
            // tick.
            if (mainScreen instanceof LoginScreen && entersField()) {
                mainScreen = new BattleSession();
                return;
            }
        }
        Vector layers = screenManager.layers;
        for (int i = layers.size() - 1; i >= 0; i--) {
            if (i < layers.size()) {
                ((Renderable) layers.elementAt(i)).runCommands(messages);
            }
        }
        for (int i = 0; i < batch.length; i++) {
            // The lookup compares identity, so each queued object is removed once even when equal
            // strings are queued twice. Leftover byte[] packets are dropped unhandled.
            int at = indexOf(batch[i]);
            if (at < 0) {
                continue;
            }
            messages.removeElementAt(at);
            if (batch[i] instanceof String) {
                handle((String) batch[i]);
            }
        }
    }

    /** The messages no screen took: the updater's, private messages, then the popup tags. */
    private static void handle(String message) {
        // The order matters: the first handler that takes a message ends the search, and the
        // screen manager gets only what the others left.
        if (message.startsWith("<getua>") || message.startsWith("<ua>")) {
            DataUpdater.start(message);
        } else if (screenManager.notice != null && screenManager.notice.handleCommand(message) == 1) {
            return;
        } else if (ChannelMenu.handleTag(message) || MapView.handleTag(message) || ContinueDialog.handleTag(message)) {
            return;
        } else {
            screenManager.handle(message);
        }
    }

    /** After login the server's first field message (the character id, a packet) enters the field. */
    private static boolean entersField() {
        for (int i = 0; i < messages.size(); i++) {
            Object m = messages.elementAt(i);
            if (m instanceof byte[] || ((String) m).startsWith("<cid")) {
                return true;
            }
        }
        return false;
    }

    private static int indexOf(Object o) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.elementAt(i) == o) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A command that starts with ESC stays in the client and is queued as a local message;
     * everything else goes to the server.
     */
    public static void sendCommand(String command) {
        if (command == null) {
            return;
        }
        if (command.length() > 0 && command.charAt(0) == '\u001b') {
            messages.addElement(command.substring(1));
            return;
        }
        outbox.addElement(command);
        flush();
    }

    /** Sends what waits in the outbox and the resource requests, when connected. */
    public static void flush() {
        // Resource requests join the outbox before the connection check, so they wait there while
        // offline.
        while (requestQueue.size() > 0) {
            outbox.addElement(requestQueue.elementAt(0));
            requestQueue.removeElementAt(0);
        }
        if (network == null) {
            return;
        }
        try {
            // A command is removed only after it was sent. A failed one stays at the head of the
            // outbox and goes out first after reconnecting.
            while (outbox.size() > 0) {
                network.send((String) outbox.elementAt(0));
                outbox.removeElementAt(0);
            }
        } catch (java.io.IOException e) {
            connectionLost();
        }
    }

    /** The connection is gone: say so, and connect again on the next request. */
    public static void connectionLost() {
        if (network != null) {
            network.close();
            // With network null, the next connect() opens a new socket.
            network = null;
        }
        if (canvas != null) {
            // Stops the loading transition, so the user isn't left waiting behind it.
            canvas.transition.active = false;
        }
        messages.addElement("<pmg>\u7f51\u7edc\u8fde\u63a5\u4e2d\u65ad");
    }

    /**
     * A server answer ends the loading indicator the user waits behind, at the next tick: an
     * answer may come before the sender has started the indicator.
     */
    public static void serverAnswered() {
        answered = true;
    }

    /** A resource reply: a map file, or an icon (s<id>) or sprite (i<id>) sheet. */
    public static void putResource(String name, byte[] data) {
        // Names shorter than two characters, and any name without s/i plus digits, are stored as
        // maps.
        char kind = name.length() > 1 ? name.charAt(0) : ' ';
        if ((kind == 's' || kind == 'i') && isNumber(name.substring(1))) {
            // For example, "s12" stores frame 12. The cast to short wraps ids above 32767.
            short id = (short) Integer.parseInt(name.substring(1));
            if (kind == 's') {
                Combatant.putFrame(id, data);
            } else {
                Combatant.putSprite(id, data);
            }
            return;
        }
        mapCache.put(name, data);
        // The last map received is kept here until clearDownloadedMap.
        downloadedMapName = name;
        downloadedMap = data;
    }

    private static boolean isNumber(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        // An empty string is not a number, so "s" alone counts as a map name.
        return s.length() > 0;
    }

    /**
     * Keeps a message that reopens a menu: cancel replays the top of the command stack, and
     * closing a menu of a deeper level brings it back through the menu stack.
     */
    public static void pushEvent(String message, char level) {
        commandStack.push(message);
        // For example, level '2' stores the message with "(g:2)" appended.
        menuStack.push(message + "(g:" + level + ")");
    }

    /**
     * Connects to the server (all connection modes open the same socket) and logs in with the
     * saved account and password, the chosen city and line, and the login type.
     */
    public static void sendRequest() {
        if (!connect()) {
            return;
        }
        String account = (String) settings.get("", tick);
        String password = (String) settings.get("", tick);
        sendCommand("login " + account + "\u001e" + password + "\u001e" + cityCode + "\u001e" + LoginScreen.loginType);
    }

    /** Opens the connection if there is none; false (and a message) when it can't be had. */
    public static boolean connect() {
        // An open connection is reused; only the first call opens a socket.
        if (network != null) {
            return true;
        }
        try {
            network = Network.open(serverAddress);
            return true;
        } catch (Exception e) {
            connectionLost();
            return false;
        }
    }

    /** A city whose one line needs no choosing: log in there at once. */
    public static void proceed() {
        sendRequest();
    }

    /** Tells the server of an event the client saw through (e.g. the end of a lucky draw). */
    public static void log(String event) {
        sendCommand(event);
    }

    public static String getAppVersion(String fallback) {
        String v = GameMidlet.instance == null ? null : GameMidlet.instance.getAppProperty("MIDlet-Version");
        // The order is the MIDlet-Version property, then the caller's fallback, then "1.0.0".
        return v != null ? v : (fallback != null ? fallback : "1.0.0");
    }

    // ---------------------------------------------------------------- keys and taps

    /** Key code to game action: 1 up, 6 down, 2 left, 5 right, 8 fire; 0 for other keys. */
    public static int mapKey(int key) {
        // The digit keys 2, 8, 4, 6 and 5 (codes 50-56) and the negative codes -1 to -5 give the
        // same five actions.
        switch (key) {
        case 50:
            return 1;
        case 56:
            return 6;
        case 52:
            return 2;
        case 54:
            return 5;
        case 53:
            return 8;
        case -1:
            return 1;
        case -2:
            return 6;
        case -3:
            return 2;
        case -4:
            return 5;
        case -5:
            return 8;
        default:
            return 0;
        }
    }

    public static boolean hitTest(int[] point, int x, int y, int w, int h) {
        // Right and bottom edges are exclusive, and a null point never hits.
        return point != null && point[0] >= x && point[0] < x + w && point[1] >= y && point[1] < y + h;
    }

    public static boolean hitLeftSoftKey(int[] point) {
        // A 60×30 corner at the bottom left; the right soft key uses the same size at the bottom
        // right.
        return hitTest(point, 0, screenHeight - 30, 60, 30);
    }

    public static boolean hitRightSoftKey(int[] point) {
        return hitTest(point, screenWidth - 60, screenHeight - 30, 60, 30);
    }

    /** True when a layer above the given screen or layer covers it, so its taps go nowhere. */
    public static boolean isObscured(Renderable r) {
        Vector layers = screenManager.layers;
        // Only the top layer is uncovered. The main screen is not a layer, so any open layer
        // obscures it.
        return layers.size() > 0 && layers.lastElement() != r;
    }

    // ---------------------------------------------------------------- drawing

    public static void drawText(Graphics g, int x, int y, String text, int color, int anchor) {
        if (text == null) {
            return;
        }
        g.setFont(font);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /** White text with a dark shadow. */
    public static void drawText(Graphics g, String text, int x, int y, int anchor) {
        // The shadow is drawn first, one pixel down and right, so the white text lands on top of
        // it.
        drawText(g, x + 1, y + 1, text, 0, anchor);
        drawText(g, x, y, text, 0xFFFFFF, anchor);
    }

    /** A named background image tiled over a rectangle, or a plain panel when there is none. */
    public static void drawBackground(Graphics g, String name, int x, int y, int w, int h) {
        if (g == null) {
            return;
        }
        Image img = name == null || name.length() == 0 ? null : loadImage(name);
        // The panel colour is filled first, so transparent parts of the image, or no image at all,
        // show it.
        g.setColor(0x203050);
        g.fillRect(x, y, w, h);
        if (img == null) {
            return;
        }
        // The caller's clip is saved and put back, so tiles that run past the rectangle are cut
        // off and the caller's clip is kept.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        for (int ty = y; ty < y + h; ty += img.getHeight()) {
            for (int tx = x; tx < x + w; tx += img.getWidth()) {
                g.drawImage(img, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** A scroll bar of height h whose knob shows the position among count entries. */
    public static void drawScrollBar(Graphics g, int x, int y, int h, int count, int position) {
        g.setColor(0x404040);
        g.fillRect(x, y, 4, h);
        if (count <= 0) {
            return;
        }
        // The knob is at least 4 px. For h=100 and count=10: barH=10, and position 9 gives barY =
        // y + 90*9/9 = y+90. Positions past the end are drawn as the last one, and count 1 puts
        // the knob at the top.
        int barH = Math.max(4, h / count);
        int barY = y + (h - barH) * Math.min(position, count - 1) / Math.max(1, count - 1);
        g.setColor(0xFFFFFF);
        g.fillRect(x, barY, 4, barH);
    }

    /** A portrait frame with two bars (hp, mp in percent). */
    public static void drawPortrait(Graphics g, int x, int y, int hp, int mp, boolean right) {
        g.setColor(0x808080);
        g.drawRect(x, y, 32, 32);
        g.setColor(0xFF0000);
        // The percent is clamped to 0..100. For example, hp 50 draws a 16-px bar.
        g.fillRect(x, y + 34, 32 * Math.max(0, Math.min(100, hp)) / 100, 2);
        g.setColor(0x0000FF);
        g.fillRect(x, y + 37, 32 * Math.max(0, Math.min(100, mp)) / 100, 2);
    }

    // ---------------------------------------------------------------- resources

    /** "/name.png", kept in the image cache; null when there is no such image. */
    public static Image loadImage(String name) {
        // Failed loads are not cached, so a missing image is looked for again on every call.
        Image img = (Image) imageCache.get(name, tick);
        if (img != null) {
            return img;
        }
        try {
            img = Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            return null;
        }
        imageCache.put(name, img);
        return img;
    }

    public static byte[] readResource(String path) {
        try {
            // A blank name or one ending in "/" names no file (the JVM would list a folder).
            InputStream in = path.endsWith("/") || path.length() == 0 ? null
                    : Game.class.getResourceAsStream(path);
            if (in == null) {
                return new byte[0];
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // Reading stops when read returns 0 or -1.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /**
     * The decoder of the game's own resources. Its key and method are hidden on purpose and
     * are not written here: the data is left as it is.
     */
    public static void decode(byte[] data, byte key) {
    }

    public static FrameSet getIcon(int id) {
        return null;
    }

    public static TransformSprite findTransformSprite(int id) {
        return null;
    }

    public static void clearDownloadedMap() {
        downloadedMapName = null;
        downloadedMap = null;
    }

    // ---------------------------------------------------------------- settings

    /** Writes the settings into their record store, so they survive a restart. */
    public static void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            Enumeration keys = settings.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                Object value = settings.get(key, tick);
                // Only String values are written; any other kind of value is left out of the
                // record.
                if (value instanceof String) {
                    out.writeUTF(key);
                    out.writeUTF((String) value);
                }
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("settings", true);
            // All settings live in one record. The first record added to a fresh store gets id 1,
            // which the later saves overwrite.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // On failure the settings stay only in memory.
            System.out.println("settings not saved: " + e);
        }
    }

    public static void loadSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("settings", true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
                // Key/value pairs are read until the data runs out. A cut-off record throws, and
                // the pairs read before it are kept.
                while (in.available() > 0) {
                    settings.put(in.readUTF(), in.readUTF());
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("settings not read: " + e);
        }
    }
}
