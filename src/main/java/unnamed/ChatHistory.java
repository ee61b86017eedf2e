/*
 * Holds one conversation's history as fields that each end in a zero byte and are encoded in
 * UTF-8: four header fields (sender, content, count, extra) and then records of three fields each.
 * parseRecords fills the header fields and the records vector and widens the time range with each
 * record's first field, and serialize writes the header and every record back in that layout.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import multime.MultiME;

public final class ChatHistory {
    public String senderName;
    public String content;
    public String extra = "";
    public int count;
    public int recordType;
    public Vector records;
    public boolean loaded;
    /**
     * Widened by each parsed record time starting from their current values; parseRecords does not
     * reset them.
     */
    public long maxTime;
    public long minTime;
    public int maxRecords = 22;

    static {
        MultiME.classLoaded("cv");
    }

    /**
     * Splits data at each zero byte; bytes after the last zero byte are ignored. A non-numeric
     * count or record time throws NumberFormatException out of this method.
     */
    public final boolean parseRecords(byte[] data, int type) throws Exception {
        this.recordType = type;
        this.records = new Vector();
        String[] currentRecord = null;
        int position = 0;
        int fieldIndex = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == 0) {
                byte[] fieldBytes = new byte[i - position];
                System.arraycopy(data, position, fieldBytes, 0, fieldBytes.length);
                String field = new String(fieldBytes, "UTF-8");
                if (fieldIndex < 4) {
                    if (fieldIndex == 0) {
                        this.senderName = field;
                    } else if (fieldIndex == 1) {
                        this.content = field;
                    } else if (fieldIndex == 2) {
                        this.count = Integer.parseInt(field);
                    } else if (fieldIndex == 3) {
                        this.extra = field;
                        // Jumping to 5, then incrementing to 6, makes the first record field land
                        // at index 6, which is 0 mod 3; fields 6, 7 and 8 fill slots 0, 1 and 2,
                        // and 9 starts the next record.
                        fieldIndex = 5;
                    }
                } else {
                    if (fieldIndex % 3 == 0) {
                        if (currentRecord != null) {
                            this.records.addElement(currentRecord);
                        }
                        currentRecord = new String[3];
                    }
                    currentRecord[fieldIndex % 3] = field;
                    // The time is parsed only when slot 0 has just been stored, so each record's
                    // first field must be a number.
                    if (fieldIndex % 3 == 0) {
                        long time = Long.parseLong(currentRecord[0]);
                        if (time > this.maxTime) {
                            this.maxTime = time;
                        }
                        if (time < this.minTime) {
                            this.minTime = time;
                        }
                    }
                }
                position = i + 1;
                fieldIndex++;
            }
        }
        if (currentRecord != null) {
            this.records.addElement(currentRecord);
        }
        // Drops at most the oldest record: with maxRecords 22, 22 parsed records become 21.
        if (this.records.size() >= this.maxRecords) {
            this.records.removeElementAt(0);
        }
        this.loaded = true;
        return true;
    }

    /**
     * Returns null on any exception, which includes a null header field or a null record field,
     * since getBytes is called on each.
     */
    public final byte[] serialize() {
        ByteArrayOutputStream output = null;
        try {
            output = new ByteArrayOutputStream();
            output.write(this.senderName.getBytes("UTF-8"));
            output.write(0);
            output.write(this.content.getBytes("UTF-8"));
            output.write(0);
            output.write(String.valueOf(this.count).getBytes("UTF-8"));
            output.write(0);
            output.write(this.extra.getBytes("UTF-8"));
            output.write(0);
            for (int i = 0; i < this.records.size(); i++) {
                String[] record = (String[]) this.records.elementAt(i);
                for (int j = 0; j < record.length; j++) {
                    output.write(record[j].getBytes("UTF-8"));
                    output.write(0);
                }
            }
            return output.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cv");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
