/*
 * Maps int keys to non-null objects in a chained hash table and stamps each entry with a time
 * value so that old entries can be dropped. put stamps new or replaced entries with Game.tick and
 * get restamps hits with the caller's value. evictStale removes only the single oldest entry, and
 * evictExpired calls remove for each entry older than a cutoff. The public methods synchronize on
 * the table, and it grows by rehash once size reaches 75 percent of capacity.
 */
package unnamed;

import multime.MultiME;

public final class LruTable
{
    /**
     * Buckets of singly linked chains; an entry lives in bucket (code & 0x7FFFFFFF) %
     * entries.length, so any change of length must go through rehash.
     */
    private transient LruEntry[] entries;
    public transient int size;
    /**
     * Entry count at which the next new key triggers growth, 75 percent of capacity by integer
     * division; e.g. 11 buckets give 8.
     */
    private int threshold;

    static
    {
        MultiME.classLoaded("cn");
    }

    // ---------------------------------------------------------------------------

    private LruTable(int initialCapacity)
    {
        // Negative capacities are rejected, and zero becomes one so the modulo in each lookup
        // never divides by zero.
        if ( initialCapacity < 0 )
        {
            throw new IllegalArgumentException();
        }
        if( initialCapacity==0 )
        {
            initialCapacity = 1;
        }
        this.entries = new LruEntry[initialCapacity];
        // With capacity 1 this is 0, so the first put grows the table to 3 buckets with threshold
        // 2.
        this.threshold = initialCapacity * 75 / 100;
    }

    // ---------------------------------------------------------------------------

    public LruTable()
    {
        // Eleven buckets give a threshold of 8 before the first growth to 23.
        this(11 );
    }

    // ---------------------------------------------------------------------------

    public final synchronized Object get(int key, int timeStamp)
    {
        LruEntry[] tab = entries;
        // The key is its own hash; masking the sign bit keeps negative keys in range, e.g. -1
        // becomes 2147483647, which is bucket 1 of 11.
        int hash = key;
        LruEntry e;

        for( e = tab[( key & 0x7FFFFFFF ) % tab.length]; e != null; e = e.next )
        {
            if( ( e.code == hash ) && ( e.x == key ) )
            {
                // Reading refreshes the stamp, so an entry read recently is not picked by
                // evictStale or evictExpired.
                e.y = timeStamp;
                return e.data;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------

    private void rehash()
    {
        // Grows to 2n+1 buckets (11, 23, 47) and relinks the existing entries instead of copying
        // them; each is pushed onto the head of its new bucket, so chain order is reversed.
        int oldCapacity = entries.length;
        LruEntry[] oldTable = entries;
        int newCapacity = oldCapacity * 2 + 1;
        LruEntry[] newTable = new LruEntry[newCapacity];
        threshold = newCapacity * 75 / 100;
        int index;

        // The field is swapped before relinking, so a caller's local copy of the old array is
        // stale afterwards.
        entries = newTable;

        for( int i = oldCapacity; i-- > 0; )
        {
            for( LruEntry old = oldTable[i]; old != null; )
            {
                LruEntry e = old;
                // next is read before it is overwritten below, otherwise the walk would follow the
                // new bucket's chain.
                old = old.next;
                index = ( e.code & 0x7FFFFFFF ) % newCapacity;
                e.next = newTable[index];
                newTable[index] = e;
            }
        }
    }

    // ---------------------------------------------------------------------------

    public final synchronized Object put(int key, Object value)
    {
        // Because null values are refused, a null result from get or put means the key was absent.
        if( value == null )
        {
            throw new NullPointerException();
        }

        LruEntry[] tab = entries;
        int hash = key;
        int index = ( key & 0x7FFFFFFF ) % tab.length;
        LruEntry e;

        for( e = tab[index]; e != null; e = e.next )
        {
            if( ( e.code == hash ) && ( e.x == key ) )
            {
                // An existing key keeps its entry and size; only the value and stamp change, and
                // the old value is returned.
                Object old = e.data;
                e.data = value;
                e.y = Game.tick;
                return old;
            }
        }

        // Growth happens only when a new key is about to be added; the recursive call repeats the
        // lookup because tab and index still refer to the old array.
        if( size >= threshold )
        {
            rehash();
            return put(key, value);
        }

        e = new LruEntry();
        e.code = hash;
        e.x = key;
        e.y = Game.tick;
        e.data = value;
        // New entries go at the head of their chain.
        e.next = tab[index];
        tab[index] = e;
        ++size;
        return null;
    }

    // ---------------------------------------------------------------------------

    private synchronized Object remove(int key)
    {
        // Unlinks the first matching entry by patching its predecessor or the bucket head, and
        // returns its value, or null when the key is absent.
        LruEntry[] tab = entries;
        int hash = key;
        int index = ( key & 0x7FFFFFFF ) % tab.length;

        for( LruEntry e = tab[index], prev = null; e != null; prev = e, e = e.next )
        {
            if( ( e.code == hash ) && ( e.x == key ) )
            {
                if( prev != null )
                {
                    prev.next = e.next;
                }
                else
                {
                    tab[index] = e.next;
                }
                --size;
                return e.data;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------

    public final synchronized void clear()
    {
        // Empties every bucket without shrinking; capacity and threshold stay as grown.
        LruEntry[] tab = entries;
        int index = tab.length;
        while (--index >= 0)
        {
            tab[index] = null;
        }
        size = 0;
    }

    // ---------------------------------------------------------------------------

    public final synchronized String toString()
    {
        return "not support";
    }

    // ---------------------------------------------------------------------------

    public final synchronized boolean evictStale(int hintStamp)
    {
        // Finds the entry with the smallest y (the first one found wins ties) and removes it only
        // when more than 5 below hintStamp; e.g. with hintStamp 100 an entry stamped 94 goes but
        // one stamped 95 stays. Returns whether anything was removed.
        LruEntry e, stalestEntry = null;
        int size = 0;

        // size here counts the entries in the table.
        for (int i = this.entries.length; --i >= 0;)
            for (e = this.entries[i]; e != null; e = e.next)
            {
                size++;
                if (stalestEntry == null || e.y < stalestEntry.y)
                {
                    stalestEntry = e;
                }
            }
        // A table holding a single entry never loses it here; when size is above 1 stalestEntry is
        // non-null.
        if (size > 1 && stalestEntry.y < hintStamp - 5)
        {
            remove(stalestEntry.x);
            return true;
        }
        return false;
    }

    // ---------------------------------------------------------------------------

    public final synchronized void evictExpired(int value)
    {
        // Uses the same cutoff as evictStale, value - 5, but applies it to every entry and keeps
        // no last one.
        LruEntry e;
        for (int i = this.entries.length; --i >= 0;)
            for (e = this.entries[i]; e != null; e = e.next)
                if (e.y < value - 5)
                {
                    remove(e.x);
                }
    }

    /**
     * Makes the same classLoaded call as the static initializer.
     */
    public static void staticClinitSuperClone()
{
        MultiME.classLoaded("cn");
    }

    // ---------------------------------------------------------------------------

    public static void staticSuperCleaningRoutine()
{
    }

    // ---------------------------------------------------------------------------
}
