package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A string-keyed table (settings, labels, caches). get takes the caller's access stamp, as
 * the int-keyed LruTable does.
 */
public final class StringTable {
    private final Hashtable table = new Hashtable();

    /**
     * The stamp is not used here; a null key gives null instead of throwing.
     */
    public Object get(String key, int stamp) {
        return key == null ? null : table.get(key);
    }

    public void put(String key, Object value) {
        // Hashtable cannot hold null values, so storing null removes the key instead.
        if (value == null) {
            table.remove(key);
        } else {
            table.put(key, value);
        }
    }

    public void remove(String key) {
        table.remove(key);
    }

    public boolean contains(String key) {
        return table.containsKey(key);
    }

    public Enumeration keys() {
        return table.keys();
    }
}
