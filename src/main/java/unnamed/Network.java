package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The one TCP connection to the game server. Every frame is [lenHi][lenLo][type]payload, len
 * counting the bytes after the two length bytes. Type 0 is UTF-8 text (a String on the message
 * queue, and every command the client sends); type 0x40 is a resource reply ([n] n name bytes,
 * then the data), stored where its caller looks for it; any other type is a binary packet put on
 * the queue whole, length bytes included, as BattleSession.parsePacket reads it.
 */
public final class Network implements Runnable {
    public static final int RESOURCE = 0x40;

    private final StreamConnection connection;
    private final DataInputStream in;
    private final OutputStream out;
    private volatile boolean closed;

    private Network(StreamConnection connection) throws IOException {
        this.connection = connection;
        this.in = new DataInputStream(connection.openInputStream());
        this.out = connection.openOutputStream();
    }

    /** Opens the connection to "host:port" and starts its reader. */
    public static Network open(String address) throws IOException {
        Network network = new Network((StreamConnection) Connector.open("socket://" + address));
        new Thread(network).start();
        return network;
    }

    /**
     * Synchronized so that frames sent from different threads never interleave their bytes on the
     * stream.
     */
    public synchronized void send(String command) throws IOException {
        byte[] text = command.getBytes("UTF-8");
        byte[] frame = new byte[text.length + 3];
        // The length counts the type byte as well as the text, and frame[2] is left 0 to mark
        // text. For example, "abc" goes out as 00 04 00 'a' 'b' 'c'.
        frame[0] = (byte) ((text.length + 1) >> 8);
        frame[1] = (byte) (text.length + 1);
        System.arraycopy(text, 0, frame, 3, text.length);
        this.out.write(frame);
        this.out.flush();
    }

    public void run() {
        try {
            while (!this.closed) {
                receive(readFrame(this.in));
            }
        } catch (IOException e) {
            // After close() the blocked read fails by design, so only an unexpected failure is
            // reported as a lost connection.
            if (!this.closed) {
                Game.connectionLost();
            }
        }
        close();
    }

    /** Reads one frame, length bytes included. */
    public static byte[] readFrame(InputStream in) throws IOException {
        int hi = in.read();
        int lo = in.read();
        if (hi < 0 || lo < 0) {
            throw new IOException("closed");
        }
        int length = (hi << 8) | lo;
        byte[] frame = new byte[length + 2];
        frame[0] = (byte) hi;
        frame[1] = (byte) lo;
        int done = 2;
        // A read may return fewer bytes than asked for, so it loops until the frame is full or the
        // stream ends.
        while (done < frame.length) {
            int n = in.read(frame, done, frame.length - done);
            if (n < 0) {
                throw new IOException("closed");
            }
            done += n;
        }
        return frame;
    }

    /** Hands one frame on: text and packets to the message queue, resources to their caches. */
    public static void receive(byte[] frame) throws IOException {
        // A frame with length 0 has no type byte and is dropped without counting as an answer.
        if (frame.length < 3) {
            return;
        }
        int type = frame[2] & 0xFF;
        Game.serverAnswered();
        if (type == 0) {
            Game.messages.addElement(new String(frame, 3, frame.length - 3, "UTF-8"));
        } else if (type == RESOURCE) {
            int nameLength = frame[3] & 0xFF;
            String name = new String(frame, 4, nameLength, "UTF-8");
            // With a 5-byte name in a 20-byte frame, the data is 20 - 4 - 5 = 11 bytes.
            byte[] data = new byte[frame.length - 4 - nameLength];
            System.arraycopy(frame, 4 + nameLength, data, 0, data.length);
            Game.putResource(name, data);
        } else {
            Game.messages.addElement(frame);
        }
    }

    public void close() {
        this.closed = true;
        try {
            this.connection.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
