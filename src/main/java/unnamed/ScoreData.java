/*
 * Holds one score record and converts it to and from bytes made of zero-terminated UTF-8 fields.
 * load reads four header fields (player name, title, level, message), then groups the remaining
 * fields into three-string rows, tracking the range of each row's first field. toBytes writes the
 * header and rows back in the same order and format.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import multime.MultiME;

public final class ScoreData {
   public int recordId;
   public String playerName;
   public String title;
   public int level;
   public long maxScore;
   public long minScore;
   public Vector rows;
   /**
    * When load ends with this many rows or more, it drops only the first row, so 22 rows become
    * 21.
    */
   public int maxEntries = 22;
   public String message = "";
   public boolean loaded;

   // Data is a sequence of zero-terminated UTF-8 fields: four header fields, then rows of three.
   public final boolean load(byte[] data, int record) throws Exception {
      // Bytes after the last zero are ignored, and parse errors in level or row values propagate
      // to the caller.
      this.recordId = record;
      this.rows = new Vector();
      String[] row = null;
      int start = 0;
      int line = 0;

      for(int i = 0; i < data.length; ++i) {
         if (data[i] == 0) {
            byte[] b = new byte[i - start];
            System.arraycopy(data, start, b, 0, b.length);
            String s = new String(b, "UTF-8");
            if (line >= 4) {
               // Index 3 sets line to 5, and the increment below makes it 6, so rows start at
               // indices divisible by 3: 6-8, 9-11, and so on.
               if (line % 3 == 0) {
                  if (row != null) {
                     this.rows.addElement(row);
                  }

                  row = new String[3];
               }

               row[line % 3] = s;
               // The score is parsed as soon as row[0] is stored. It is compared against whatever
               // maxScore and minScore already hold, since load does not reset them.
               if (line % 3 == 0) {
                  long score;
                  if ((score = Long.parseLong(row[0])) > this.maxScore) {
                     this.maxScore = score;
                  }

                  if (score < this.minScore) {
                     this.minScore = score;
                  }
               }
            } else if (line == 0) {
               this.playerName = s;
            } else if (line == 1) {
               this.title = s;
            } else if (line == 2) {
               this.level = Integer.parseInt(s);
            } else if (line == 3) {
               this.message = s;
               line = 5;
            }

            start = i + 1;
            ++line;
         }
      }

      // The last row is added even when its field count was short, and its missing slots stay
      // null.
      if (row != null) {
         this.rows.addElement(row);
      }

      if (this.rows.size() >= this.maxEntries) {
         this.rows.removeElementAt(0);
      }

      this.loaded = true;
      return true;
   }

   /**
    * Writes each header field and then every row string, each followed by a zero byte. The method
    * returns null when an exception is raised, for example when a header field is null.
    */
   public final byte[] toBytes() {
      ByteArrayOutputStream byteStream = null;

      try {
         byteStream = new ByteArrayOutputStream();
         byteStream.write(this.playerName.getBytes("UTF-8"));
         byteStream.write(0);
         byteStream.write(this.title.getBytes("UTF-8"));
         byteStream.write(0);
         byteStream.write(String.valueOf(this.level).getBytes("UTF-8"));
         byteStream.write(0);
         byteStream.write(this.message.getBytes("UTF-8"));
         byteStream.write(0);

         for(int rowIdx = 0; rowIdx < this.rows.size(); ++rowIdx) {
            String[] row = (String[])this.rows.elementAt(rowIdx);

            for(int i = 0; i < row.length; ++i) {
               byteStream.write(row[i].getBytes("UTF-8"));
               byteStream.write(0);
            }
         }

         return byteStream.toByteArray();
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      } finally {
         if (byteStream != null) {
            try {
               byteStream.close();
            } catch (IOException e) {
            }
         }
      }
   }

   static {
      MultiME.classLoaded("O00O0OO");
   }

   public static void staticSuperCleaningRoutine() {
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("O00O0OO");
   }
}
