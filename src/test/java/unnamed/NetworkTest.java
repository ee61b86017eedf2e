/*
 * Checks the client's framing over a loopback socket and over a plain stream. Each frame is a
 * two-byte unsigned length followed by a type byte and its payload. Type 0 text arrives in
 * Game.messages as a String, and a type 5 frame arrives as its whole byte[]. Type 0x40 resource
 * replies fill Game.downloadedMapName and Game.downloadedMap and never reach the messages. Frames
 * are read on another thread, so the test polls for them.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class NetworkTest {
    @BeforeAll
    static void device() throws Exception {
        MicroEmuTestSupport.setUp();
    }

    @BeforeEach
    void clean() {
        // Emptied before each test, because the assertions index these queues from 0.
        Game.messages.removeAllElements();
        Game.outbox.removeAllElements();
        Game.network = null;
    }

    /**
     * Polls every 10 ms for at most 200 rounds, about two seconds, and stops early once n messages
     * are queued; it never fails on its own, so the assertions after it report a timeout.
     */
    private static void waitForMessages(int n) throws InterruptedException {
        for (int i = 0; i < 200 && Game.messages.size() < n; i++) {
            Thread.sleep(10);
        }
    }

    @Test
    void framesBothWays() throws Exception {
        // Port 0 takes any free port, which is then handed to the client through
        // Game.serverAddress.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Game.serverAddress = "127.0.0.1:" + server.getLocalPort();
        assertEquals(true, Game.connect());
        // accept comes after connect; the backlog of 1 holds the connection until then.
        Socket peer = server.accept();

        Game.sendCommand("attack 11");
        DataInputStream in = new DataInputStream(peer.getInputStream());
        // The length is 10: type byte 0 plus the nine UTF-8 bytes of "attack 11".
        byte[] frame = new byte[in.readUnsignedShort()];
        in.readFully(frame);
        assertEquals(0, frame[0]);
        assertEquals("attack 11", new String(frame, 1, frame.length - 1, "UTF-8"));

        OutputStream out = peer.getOutputStream();
        // Length 4 covers the type byte 0 and "hi!".
        out.write(new byte[] {0, 4, 0, 'h', 'i', '!'});
        // Type 5 is not text, so the queued message is the frame including its two length bytes,
        // equal to packet.
        byte[] packet = {0, 4, 5, 1, 2, 3};
        out.write(packet);
        out.flush();
        waitForMessages(2);
        assertEquals("hi!", Game.messages.elementAt(0));
        assertArrayEquals(packet, (byte[]) Game.messages.elementAt(1));

        Game.downloadedMap = null;
        // Length 6 covers type 0x40, the name length 2, the name "mp" and the data 7, 8.
        out.write(new byte[] {0, 6, 0x40, 2, 'm', 'p', 7, 8});
        out.flush();
        for (int i = 0; i < 200 && Game.downloadedMap == null; i++) {
            Thread.sleep(10);
        }
        assertEquals("mp", Game.downloadedMapName);
        assertArrayEquals(new byte[] {7, 8}, Game.downloadedMap);
        assertEquals(2, Game.messages.size(), "resource replies never reach the screens");

        peer.close();
        waitForMessages(3);
        // Closing the peer ends the read loop: a <pmg> notice is queued and Game.network is
        // cleared.
        assertEquals(true, ((String) Game.messages.elementAt(2)).startsWith("<pmg>"), "a lost connection is told");
        assertNull(Game.network);
        server.close();
    }

    @Test
    void aFrameSplitAcrossReadsIsPutTogether() throws IOException {
        // Hands out at most one byte per read(byte[],int,int), so readFrame must keep reading
        // until the length and the whole body are in.
        InputStream oneByteAtATime = new FilterInputStream(new ByteArrayInputStream(new byte[] {0, 4, 0, 'a', 'b', 'c'})) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(1, len));
            }
        };
        // readFrame and receive run directly on the test thread, with no socket involved.
        Network.receive(Network.readFrame(oneByteAtATime));
        assertEquals("abc", Game.messages.elementAt(0));
    }

    @Test
    void aRefusedConnectionIsToldNotThrown() throws Exception {
        // Binding and then closing gives a port with nothing listening, so the connection is
        // refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Game.serverAddress = "127.0.0.1:" + closed.getLocalPort();
        closed.close();
        // connect returns false and queues a <pmg> notice instead of throwing.
        assertFalse(Game.connect());
        assertEquals(true, ((String) Game.messages.elementAt(0)).startsWith("<pmg>"));
    }
}
