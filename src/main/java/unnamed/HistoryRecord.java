/*
 * Holds one history list: four header fields (key, label, count, extra) and a Vector of
 * three-string records, stored as bytes in which each field is UTF-8 text followed by a zero byte.
 * load parses that layout and tracks the largest and smallest first field of each record as
 * numbers. serialize writes the same layout back, so its output can be fed to load.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import multime.MultiME;

public final class HistoryRecord {
   public String key;
   public String label;
   public int count;
   public String extra = "";
   public Vector records;
   public long minTime;
   public long maxTime;
   /**
    * When load ends with at least this many records, the oldest one is dropped.
    */
   public int maxRecords = 22;
   public boolean loaded;
   public int sequence;


   // zero-separated fields: four header fields, then records of three fields each
   public final boolean load(byte[] data, int seq) throws Exception {
      this.sequence = seq;
      this.records = new Vector();
      String[] fields = null;
      int start = 0;
      int fieldIndex = 0;

      // Bytes after the last zero are never turned into a field.
      for(int i = 0; i < data.length; ++i) {
         if(data[i] == 0) {
            byte[] fieldBytes = new byte[i - start];
            System.arraycopy(data, start, fieldBytes, 0, fieldBytes.length);
            String fieldStr = new String(fieldBytes, "UTF-8");
            if(fieldIndex >= 4) {
               if(fieldIndex % 3 == 0) {
                  // A new record starts on every third field, and the record before it is stored
                  // at that point; the last record is stored after the loop.
                  if(fields != null) {
                     this.records.addElement(fields);
                  }

                  fields = new String[3];
               }

               fields[fieldIndex % 3] = fieldStr;
               if(fieldIndex % 3 == 0) {
                  long time;
                  // The first record field is parsed as a long, so non-numeric text throws out of
                  // load.
                  if((time = Long.parseLong(fields[0])) > this.maxTime) {
                     this.maxTime = time;
                  }

                  if(time < this.minTime) {
                     this.minTime = time;
                  }
               }
            } else if(fieldIndex == 0) {
               this.key = fieldStr;
            } else if(fieldIndex == 1) {
               this.label = fieldStr;
            } else if(fieldIndex == 2) {
               this.count = Integer.parseInt(fieldStr);
            } else if(fieldIndex == 3) {
               this.extra = fieldStr;
               fieldIndex = 5;
            }

            start = i + 1;
            ++fieldIndex;
         }
      }

      if(fields != null) {
         this.records.addElement(fields);
      }

      // Only one record is removed, even if more than one is over the limit.
      if(this.records.size() >= this.maxRecords) {
         this.records.removeElementAt(0);
      }

      this.loaded = true;
      return true;
   }

   public final byte[] serialize() {
      ByteArrayOutputStream baos = null;

      byte[] result;
      try {
         // Each header field and each record string is followed by a zero byte, matching what load
         // expects.
         baos = new ByteArrayOutputStream();
         baos.write(this.key.getBytes("UTF-8"));
         baos.write(0);
         baos.write(this.label.getBytes("UTF-8"));
         baos.write(0);
         baos.write(String.valueOf(this.count).getBytes("UTF-8"));
         baos.write(0);
         baos.write(this.extra.getBytes("UTF-8"));
         baos.write(0);

         int i;
         for(i = 0; i < this.records.size(); ++i) {
            String[] rec = (String[])((String[])this.records.elementAt(i));

            for(int j = 0; j < rec.length; ++j) {
               baos.write(rec[j].getBytes("UTF-8"));
               baos.write(0);
            }
         }

         result = baos.toByteArray();
      } catch (Exception caught) {
         Exception e = caught;
         e.printStackTrace();
         return null;
      } finally {
         if(baos != null) {
            try {
               baos.close();
            } catch (IOException ignored) {
               ;
            }
         }

      }

      return result;
   }



   static {
      // Registers this class's load with MultiME.
      MultiME.classLoaded("gz");
   }

   /**
    * Repeats the static initialiser's call.
    */
   public static void staticClinitSuperClone() {
      MultiME.classLoaded("gz");
   }

   public static void staticSuperCleaningRoutine() {
   }
}
