/*
 * Keeps a growable list of ints in an array whose first size slots are in use, and grows the array
 * by a fixed step when it is full. Adding, searching and removal lock the instance, and
 * removeValue finds the first match with indexOf before shifting the later slots left over it.
 */
package unnamed;

import multime.MultiME;

public final class IntArrayList {

   private int[] elements;
   /**
    * Count of slots in use; add keeps it at or below elements.length.
    */
   public int size;
   private int growStep;

   static {
      MultiME.classLoaded("fo");
   }

   public IntArrayList() {
      this(16);
   }

   private IntArrayList(int growStep) {
      this.growStep = growStep;
      this.elements = new int[growStep];
   }

   public final synchronized void add(int value) {
      if(this.size >= this.elements.length) {
         // The array grows by growStep rather than doubling, so a full 16-slot array becomes 32
         // slots and then 48.
         int[] grown = new int[this.size + this.growStep];
         System.arraycopy(this.elements, 0, grown, 0, this.size);
         this.elements = grown;
      }

      this.elements[this.size] = value;
      ++this.size;
   }

   private synchronized int removeAt(int index) {
      int removed = this.elements[index];

      for(int i = index; i < this.elements.length - 1; ++i) {
         this.elements[i] = this.elements[i + 1];
      }

      --this.size;
      return removed;
   }

   /**
    * Returns the index the first match held before removal, or -1 with the list unchanged when the
    * value is absent.
    */
   public final synchronized int removeValue(int value) {
      int index;
      if((index = this.indexOf(value, 0)) >= 0) {
         this.removeAt(index);
         return index;
      } else {
         return -1;
      }
   }

   private synchronized int indexOf(int value, int start) {
      for(int i = start; i < this.size; ++i) {
         if(value == this.elements[i]) {
            return i;
         }
      }

      return -1;
   }

   public final boolean contains(int value) {
      return this.indexOf(value, 0) >= 0;
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("fo");
   }

   public static void staticSuperCleaningRoutine() {}
}
