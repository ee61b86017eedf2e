/*
 * Parses and rebuilds a zero-byte-separated UTF-8 layout: four header fields (source name, target
 * name, a numeric level, a suffix), then records of three text fields whose first is a numeric
 * time. parseRecords fills the header fields, the records Vector and the time bounds, and
 * serialize writes the same layout back from them.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import multime.MultiME;

public final class RecordBuffer {
   public boolean parsed;
   public String sourceName;
   public String targetName;

   public String suffix = "";
   public int level;
   public Vector records;
   public int mode;
   /**
    * Updated by parseRecords from each record's first field. They keep earlier values between
    * calls, and minTime starts at 0.
    */
   public long minTime;
   public long maxTime;
   public int maxRecords = 22;

   static {
      MultiME.classLoaded("t");
   }

   /**
    * Replaces records on each call, and bytes after the last zero byte are ignored. It throws on a
    * non-numeric level or time, and returns true whenever it finishes.
    */
   public final boolean parseRecords(byte[] data, int mode) throws Exception {
      this.mode = mode;
      this.records = new Vector();
      String[] record = null;
      int start = 0;
      int fieldIndex = 0;

      // Fields are NUL-terminated: four header fields, then records of three fields each
      for(int i = 0; i < data.length; ++i) {
         if (data[i] == 0) {
            byte[] chunk = new byte[i - start];
            System.arraycopy(data, start, chunk, 0, chunk.length);
            String text = new String(chunk, "UTF-8");
            if (fieldIndex < 4) {
               if (fieldIndex == 0) {
                  this.sourceName = text;
               } else if (fieldIndex == 1) {
                  this.targetName = text;
               } else if (fieldIndex == 2) {
                  this.level = Integer.parseInt(text);
               } else if (fieldIndex == 3) {
                  this.suffix = text;
                  // Jumping to 5 makes the increment below give 6, so record fields get indices 6,
                  // 7, 8, 9 and so on, and index % 3 gives slots 0, 1, 2.
                  fieldIndex = 5;
               }
            } else {
               // Slot 0 starts a new record and stores the previous one; the time is parsed just
               // after slot 0 is filled.
               if (fieldIndex % 3 == 0) {
                  if (record != null) {
                     this.records.addElement(record);
                  }

                  record = new String[3];
               }

               record[fieldIndex % 3] = text;
               if (fieldIndex % 3 == 0) {
                  long time;
                  if ((time = Long.parseLong(record[0])) > this.maxTime) {
                     this.maxTime = time;
                  }

                  if (time < this.minTime) {
                     this.minTime = time;
                  }
               }
            }

            start = i + 1;
            ++fieldIndex;
         }
      }

      if (record != null) {
         this.records.addElement(record);
      }

      // Only one record is removed, so 30 parsed records leave 29.
      if (this.records.size() >= this.maxRecords) {
         this.records.removeElementAt(0);
      }

      this.parsed = true;
      return true;
   }

   /**
    * Writes the header and every record field back, each followed by a zero byte. Returns null if
    * any write or encoding step throws, for example on a null field.
    */
   public final byte[] serialize() {
      ByteArrayOutputStream stream = null;

      byte[] result;
      try {
         (stream = new ByteArrayOutputStream()).write(this.sourceName.getBytes("UTF-8"));
         stream.write(0);
         stream.write(this.targetName.getBytes("UTF-8"));
         stream.write(0);
         stream.write(String.valueOf(this.level).getBytes("UTF-8"));
         stream.write(0);
         stream.write(this.suffix.getBytes("UTF-8"));
         stream.write(0);

         for(int i = 0; i < this.records.size(); ++i) {
            String[] record = (String[])this.records.elementAt(i);

            for(int j = 0; j < record.length; ++j) {
               stream.write(record[j].getBytes("UTF-8"));
               stream.write(0);
            }
         }

         result = stream.toByteArray();
         return result;
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         if (stream != null) {
            try {
               stream.close();
            } catch (IOException e) {
            }
         }

      }

      return null;
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("t");
   }

   public static void staticSuperCleaningRoutine() {
   }
}
