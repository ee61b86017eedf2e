/*
 * Holds one log as a title, subtitle, count, body and a list of three-string records, and converts
 * between that and a zero-byte-separated UTF-8 form. parse fills the fields from bytes and tracks
 * the range of record times; toBytes writes the same layout back, so its output can be parsed
 * again.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import multime.MultiME;

public final class MessageLog {

    static {
        MultiME.classLoaded("ex");
    }

    public int index;
    public Vector messages;
    public boolean messagesLoaded;
    /**
     * parse removes the oldest record when the list has reached this size.
     */
    public int maxRecords = 22;
    public long minTime;
    public long maxTime;
    public String title;
    public String subtitle;
    public int count;
    public String body= "";

    /**
     * Splits data at each zero byte into UTF-8 strings and ignores any bytes after the last zero.
     * Items 0-3 form the header, and records of three items follow, each starting with a decimal
     * time. Throws if count or a time is not a number.
     */
    public final boolean parse(byte[] data, int index) throws Exception {
        this.index = index;
        messages = new Vector();

        int itemIndex = 0;
        int start = 0;

        String[] message = null;
        
        for (int i = 0; i < data.length; i++) {
            if (data[i] == '\0') {
                byte[] str = new byte[i - start];
                System.arraycopy(data, start, str, 0, str.length);
                String string = new String(str, "UTF-8");

                if (itemIndex >= 4) {
                    if (itemIndex % 3 == 0) {
                        if (message != null) {
                        	messages.addElement(message);
                        }
                        message = new String[3];
                    }

                    message[itemIndex % 3] = string;
                    
                    // A record's first item is parsed as a long as soon as it arrives, widening
                    // minTime and maxTime.
                    if (itemIndex % 3 == 0) {
                    	long time = Long.parseLong(message[0]);
                    	if (time > maxTime) maxTime = time;
                    	if (time < minTime) minTime = time;
                    }
                } else if (itemIndex == 0) {
                    title = string;
                } else if (itemIndex == 1) {
                    subtitle = string;
                } else if (itemIndex == 2) {
                    count = Integer.parseInt(string);
                } else if (itemIndex == 3) {
                	body = string;

                	// Jumping to 5, which becomes 6 after the increment below, starts the first
                	// record at an index divisible by 3, so itemIndex % 3 gives slots 0, 1 and 2.
                	itemIndex = 5; // SKIP AHEAD
                }

                start = i + 1;

                itemIndex++;
            }
        }

        // The final record has no later record to add it, so it is added here.
        if (message != null) messages.addElement(message);
        
        // Only one record is removed, so 22 parsed records leave 21.
        if (messages.size() >= maxRecords) {
        	messages.removeElementAt(0);
        }

        messagesLoaded = true;
        return true;
    }

    /**
     * Writes each header field and every record string followed by a zero byte, the layout parse
     * reads. Returns null after printing the stack trace if writing fails, including when a field
     * is null.
     */
    public final byte[] toBytes() {
    	ByteArrayOutputStream bytOut = null;
        try {
            bytOut = new ByteArrayOutputStream();
            bytOut.write(title.getBytes("UTF-8"));
            bytOut.write(0);

            bytOut.write(subtitle.getBytes("UTF-8"));
            bytOut.write(0);

            bytOut.write(String.valueOf(count).getBytes("UTF-8"));
            bytOut.write(0);

            bytOut.write(body.getBytes("UTF-8"));
            bytOut.write(0);

            for (int i = 0; i < messages.size(); i++) {
                String[] message = (String[]) messages.elementAt(i);
                for (int j = 0; j < message.length; j++) {
                	bytOut.write(message[j].getBytes("UTF-8"));
                	bytOut.write(0);
                }
            }

            return bytOut.toByteArray();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (bytOut != null) bytOut.close();
            } catch (IOException ex) {
            }
        }
        
        return null;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ex");
    }

    public static void staticSuperCleaningRoutine() {}
}
