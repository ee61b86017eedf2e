/*
 * Stand-in for the game's server, which is not rebuilt: a plain loopback server that speaks the
 * client's framing ([lenHi][lenLo][type]payload; type 0 = UTF-8 text, 0x40 = resource reply,
 * others = binary packets sent as the client reads them) and answers the client's commands with
 * a small fixed world: one account, one line, one character, one map, one NPC, a monster, a
 * chat channel, a world map and a private message. Start: java -cp target/classes server.StandInServer [port]
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class StandInServer implements Runnable {
    static final char SEP = '\u001e';

    private final ServerSocket serverSocket;

    public StandInServer(int port) throws IOException {
        this.serverSocket = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 7000);
        System.out.println("stand-in server on 127.0.0.1:" + server.port());
        server.run();
    }

    public void start() {
        Thread t = new Thread(this);
        t.setDaemon(true);
        t.start();
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    public void run() {
        try {
            while (true) {
                final Socket socket = serverSocket.accept();
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        new Session(socket).serve();
                    }
                });
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    /** One client's connection. */
    static class Session {
        final Socket socket;
        OutputStream out;
        String playerName = "Hero";
        String place = "10";
        int imId = 5;
        boolean welcomed;
        boolean loggedIn;

        Session(Socket socket) {
            this.socket = socket;
        }

        void serve() {
            try {
                out = socket.getOutputStream();
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    int length = in.readUnsignedShort();
                    byte[] body = new byte[length];
                    in.readFully(body);
                    if (length > 0 && body[0] == 0) {
                        String command = new String(body, 1, length - 1, "UTF-8");
                        System.out.println("C " + printable(command));
                        answer(command);
                    }
                }
            } catch (IOException e) {
                // client gone
            }
        }

        synchronized void answer(String c) throws IOException {
            boolean flagged = c.startsWith("~");
            if (flagged) {
                c = c.substring(1);
            }
            if (fight(c)) {
                return;
            }
            if (c.endsWith("?") || c.startsWith("eft ")) {
                return;
            }
            if (c.equals("getua")) {
                text("<ua>borough" + SEP + "<menu(line:3)>x|[1T010]1. Test");
                text("<ua>cityID" + SEP + "T010");
                text("<ua>server" + SEP + "Test");
                text("<ua>line" + SEP + "1");
                text("<ua>105" + SEP + "1");
                text("<ua>finish");
            } else if (c.startsWith("login ")) {
                loggedIn = true;
                text("<r>charset" + SEP + "|[1]3,20,201,301:" + playerName + SEP + "FFFFFF");
            } else if (c.length() == 0 && loggedIn) {
                // The character screen's create request (its command is hidden): ask for a name.
                text("<input(12)(x:\u001b<name)>Name");
            } else if (c.startsWith("<create>")) {
                playerName = c.substring(c.indexOf(':') + 1);
                text("<r>charset" + SEP + "|[1]3,20,201,301:" + playerName + SEP + "FFFFFF");
            } else if (isNumber(c) && !flagged) {
                enterField();
            } else if (c.startsWith("#map 60 ")) {
                String name = c.substring(8);
                resource(name, readData("/server/" + name + ".map"));
            } else if (c.startsWith("#ch 60 ")) {
                resource(c.substring(7), readData("/server/" + c.charAt(7) + ".dat"));
            } else if (c.startsWith("t l ") && flagged) {
                text("<r>walk" + SEP + "1");
            } else if (c.equals("t l 4011")) {
                story();
            } else if (c.startsWith("t l ")) {
                text("<pmg>Sign: " + c.substring(4));
                text("<r>cnt");
            } else if (c.startsWith("npc ")) {
                text("<table(x:buy )(cells:2*2)(spl:0*12)(spl:1*12)>Shop|[1]Potion|[2]Ether/|[3]Herb|");
                text("<r>cnt");
            } else if (c.startsWith("buy ")) {
                text("<form(x:qty " + c.substring(4) + " )>How many?\u001a[(n:2)]");
            } else if (c.startsWith("qty ") && !c.endsWith("cancel")) {
                text("<pmg>Bought " + c.substring(4));
            } else if (c.length() == 3 && c.charAt(0) == '\u001c' && c.charAt(1) == '1' && isNumber(c.substring(1))) {
                text("<input(64)(x:chat " + c.substring(1) + " )>说话");
            } else if (c.startsWith("chat ")) {
                int sp = c.indexOf(' ', 5);
                text("<msg(chnl:" + c.substring(5, sp) + ")(name:" + playerName + ")>" + playerName + ": " + c.substring(sp + 1));
            } else if (c.startsWith("\u0016xxim ")) {
                text("<imold(im:" + (++imId) + "\u001d2001\u001dRed\u001dLv10)>Got it: " + c.substring(c.indexOf(" say ") + 5));
            } else if (c.startsWith("\u0016xximAcc ")) {
                text("<pmg>Red Lv10 " + c.substring(c.lastIndexOf(' ') + 1));
            } else if (c.equals("\u001cxy_flist")) {
                text("<pmg>Friends: Red");
            } else if (c.equals("world")) {
                text("<mapmenu><menu(x:\u001bmap )>世界地图|[move]前往|[look]查看");
                text("<map>w1\u0016" + place + "|65535|world1|||");
            } else if (c.equals("mps e w1")) {
                text("<map>w1\u0017Land|3,1100000AVillage$Start,4200000BCity,2305000CCave|11424223|\u0016" + place + "|65535|world1|||");
            } else if (c.startsWith("map move ")) {
                place = c.substring(c.lastIndexOf(' ') + 1);
                enterField();
            } else if (c.startsWith("map look ")) {
                text("<pmg>Place " + c.substring(c.lastIndexOf(' ') + 1));
            } else if (c.equals("lucky")) {
                text("<lucky(bg:tou7)>幸运抽奖|Potion|Sword|Gold|Shield|Herb|Ring|Prize|Potion");
            } else if (c.equals("lucky over")) {
                text("<pmg>You won: Prize");
            } else if (c.startsWith("\u001c")) {
                text("<menu(g:a)>Menu|[\u001b<input(64)(x:say )>Say]Talk|[fight]Fight|[world]Map|[ask]Ask|[\u001b<imshow]Mail|[lucky]Lucky");
                text("<r>cnt");
            } else if (c.startsWith("storyend")) {
                text("<pmg>Story over");
                text("<r>cnt");
            } else if (c.equals("5")) {
                text("<r>cnt");
            } else if (c.equals("ask")) {
                text("<pmg(x:yes )(c:[1]{ok}Yes|[0]{del}No)>Go on?");
            }
        }

        // ---- battle: hero 1 (side 0, right) against Slime 11 and Bat 12 (side 1, left)
        int[] hp = new int[3];          // percent: hero, slime, bat
        int mp;                          // hero's MP, percent
        boolean fightOver;
        boolean auto;
        java.util.Timer clock = new java.util.Timer(true);
        java.util.TimerTask timeUp;

        void startFight() throws IOException {
            hp = new int[] {100, 100, 100};
            mp = 100;
            fightOver = false;
            text("<r>combat" + SEP + "1");
            text("<r>user1");
            text("<r>ownpet0");
            text("<r>skill" + SEP + "<menu(g:b)>Skills|[skill 1]Fire\u0018s2");
            text("<r>item");
            text("<r>person" + SEP + "0,0,,Hero,1,54,1,100,100,0,16,13");
            text("<r>person" + SEP + "1,1,,Slime,1,54,11,100,100,0,5,10");
            text("<r>person" + SEP + "1,1,,Bat,1,54,12,100,100,0,5,16");
            text("<r>fight");
            awaitAction();
        }

        /**
         * Waits for the hero's action; when the round's time (the client's 25 counts) is up
         * without one, the round is played with the hero doing nothing.
         */
        void awaitAction() {
            timeUp = new java.util.TimerTask() {
                public void run() {
                    try {
                        synchronized (Session.this) {
                            round(0, 0, false, 10);
                        }
                    } catch (IOException e) {
                        // client gone
                    }
                }
            };
            clock.schedule(timeUp, 25000);
        }

        /** One round: the hero hits target (0 = none) for damage (skill = a missile), each enemy alive hits back. */
        void round(int target, int damage, boolean skill, int enemyDamage) throws IOException {
            if (timeUp != null) {
                timeUp.cancel();
            }
            java.util.Vector acts = new java.util.Vector();
            int t = 0;
            if (target == 11 || target == 12) {
                int k = target - 10;
                acts.addElement(skill ? "3,0,1," + target + ",,54,0" : "1,0,1," + target);
                hp[k] = Math.max(0, hp[k] - damage);
                acts.addElement("2,4," + target + ",,,,,,,,," + damage);
                acts.addElement("8,6,,,,,,,,,,,,<r>lm" + SEP + target + "," + hp[k] + ",100");
                if (skill) {
                    mp = Math.max(0, mp - 30);
                    acts.addElement("8,6,,,,,,,,,,,,<r>lm" + SEP + "1," + hp[0] + "," + mp);
                }
                if (hp[k] == 0) {
                    acts.addElement("4,8," + target);
                }
                t = 10;
            }
            for (int k = 1; k <= 2; k++) {
                if (hp[k] > 0 && hp[0] > 0) {
                    hp[0] = Math.max(0, hp[0] - enemyDamage);
                    acts.addElement("1," + t + "," + (10 + k) + ",1");
                    acts.addElement("2," + (t + 4) + ",1,,,,,,,,," + enemyDamage);
                    acts.addElement("8," + (t + 6) + ",,,,,,,,,,,,<r>lm" + SEP + "1," + hp[0] + "," + mp);
                    t += 10;
                }
            }
            fightOver = hp[0] == 0 || hp[1] + hp[2] == 0;
            if (fightOver) {
                text("<r>endfight");
                if (hp[0] == 0) {
                    acts.addElement("4," + t + ",1");
                }
                acts.addElement("7," + t + ",,,,,,,,20,,,," + (hp[0] == 0 ? "Defeated" : "Victory"));
                t += 20;
            }
            acts.addElement("9," + (t + 2));
            for (int i = 0; i < acts.size(); i++) {
                text("<r>act" + SEP + acts.elementAt(i));
            }
        }

        /** The battle commands; false for any other command. */
        boolean fight(String c) throws IOException {
            if (c.equals("fight") || c.equals("kill")) {
                startFight();
            } else if (c.startsWith("attack ")) {
                round(Integer.parseInt(c.substring(7)), 50, false, 10);
            } else if (c.startsWith("skill 1 ")) {
                round(Integer.parseInt(c.substring(8)), 80, true, 10);
            } else if (c.equals("recovery")) {
                round(0, 0, false, 5);
            } else if (c.equals("escape")) {
                if (timeUp != null) {
                    timeUp.cancel();
                }
                fightOver = true;
                text("<r>endfight");
                text("<r>act" + SEP + "x,0,1,,,,,21,13,6,r");
                text("<r>act" + SEP + "7,0,,,,,,,,10,,,,Escaped");
                text("<r>act" + SEP + "9,10");
            } else if (c.equals("f9")) {
                auto = !auto;
                text("<r>auto" + SEP + (auto ? "1" : "0"));
                if (auto && !fightOver) {
                    round(hp[1] > 0 ? 11 : 12, 50, false, 10);
                }
            } else if (c.startsWith("eft ")) {
                if (fightOver) {
                    fightOver = false;
                    auto = false;
                    text("<r>walk" + SEP + "1");
                    enterField();
                } else if (auto) {
                    round(hp[1] > 0 ? 11 : 12, 50, false, 10);
                } else {
                    awaitAction();
                }
            } else {
                return false;
            }
            return true;
        }

        /** The trigger at (5,1): a short story that shows a line, shakes, adds a walker and ends. */
        void story() throws IOException {
            text("<a>n sign");
            text("<a>s 20 <pmg>Welcome to town.");
            text("<a>k 6");
            text("<a>c Kid 21 1 1002 7 2");
            text("<a>m 1002 8");
            text("<a>w 10");
            text("<a>d 1002");
            text("<a>l");
        }

        void enterField() throws IOException {
            text("<cid" + SEP + "10001");
            packet(new byte[] {1, (byte) 0x88, 't', 'o', 'w', 'n', '0', "10".equals(place) ? (byte) '1' : (byte) '2', 'x', 'x'});
            packet(new byte[] {4, (byte) 0x87, (byte) 0xe5, (byte) 0x8b, (byte) 0x87, (byte) 0xe8, (byte) 0x80,
                (byte) 0x85, 0, 0x14, 1, 1, 3, 3, (byte) 0x87, (byte) 0xe6, (byte) 0x9d, (byte) 0x91, (byte) 0xe9,
                (byte) 0x95, (byte) 0xbf, 0, 0x15, 3, 0x7f, (byte) 0xe9, 3, 5, 3, 0, 0, 0, 0, 0, 0});
            text("<r>walk" + SEP + "1");
            text("<r>npc" + SEP + "1001:a;[~shop]Shop");
            text("<r>monster" + SEP + ("10".equals(place) ? "0" : "5"));
            text("<r>cnt");
            if (!welcomed) {
                welcomed = true;
                text("<channel>综合,10|世界,11|系统,12|互动,13");
                text("<msg(chnl:11)(name:Red)>Red: hello world");
                text("<imold(im:5\u001d2001\u001dRed\u001dLv10)>Hi, want to team up?");
            }
        }

        void text(String s) throws IOException {
            byte[] t = s.getBytes("UTF-8");
            byte[] body = new byte[t.length + 1];
            System.arraycopy(t, 0, body, 1, t.length);
            frame(body);
        }

        /** A binary packet: its type and content; the length is put in front. */
        void packet(byte[] body) throws IOException {
            frame(body);
        }

        void resource(String name, byte[] data) throws IOException {
            byte[] n = name.getBytes("UTF-8");
            byte[] body = new byte[2 + n.length + data.length];
            body[0] = 0x40;
            body[1] = (byte) n.length;
            System.arraycopy(n, 0, body, 2, n.length);
            System.arraycopy(data, 0, body, 2 + n.length, data.length);
            frame(body);
        }

        synchronized void frame(byte[] body) throws IOException {
            out.write(body.length >> 8);
            out.write(body.length);
            out.write(body);
            out.flush();
        }
    }

    static byte[] readData(String path) throws IOException {
        InputStream in = StandInServer.class.getResourceAsStream(path);
        if (in == null) {
            return new byte[0];
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            bytes.write(buf, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }

    static boolean isNumber(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return s.length() > 0;
    }

    static String printable(String s) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch < 32) {
                b.append("\\u00").append(Integer.toHexString(ch >> 4)).append(Integer.toHexString(ch & 15));
            } else {
                b.append(ch);
            }
        }
        return b.toString();
    }
}
