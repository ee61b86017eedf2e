package unnamed;

/**
 * Reads the header of a server line (`<tag(opt:..)(opt:..)>body`) and its soft keys. The other
 * copies call it StringUtil, StringUtil3, OptionParser or Localizer (findHeaderEnd,
 * makeSoftKeys).
 */
public final class StringUtil2 {
    private StringUtil2() {
    }

    /**
     * The index of the '>' that closes the header, so the body starts one further on; a '>'
     * inside an option's parentheses does not count. -1 when there is no header.
     */
    public static int findContentStart(String line) {
        if (!line.startsWith("<")) {
            return -1;
        }
        // Counts open parentheses so that a '>' inside an option, as in (opt:a>b), does not end
        // the header.
        int depth = 0;
        for (int i = 1; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')' && depth > 0) {
                depth--;
            } else if (c == '>' && depth == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * "[cmd]label|[cmd]label" to {left command, left label, right command, right label}. A key
     * that is not given stays null, so it is not drawn; a label without "[cmd]" sends "".
     */
    public static String[] splitCommands(String keys) {
        String[] softKeys = new String[4];
        // Only the first '|' splits; any later one stays in the right key's label.
        int bar = keys.indexOf('|');
        splitKey(bar < 0 ? keys : keys.substring(0, bar), softKeys, 0);
        if (bar >= 0) {
            splitKey(keys.substring(bar + 1), softKeys, 2);
        }
        return softKeys;
    }

    /** The left and right soft keys given apart, each "[cmd]label". */
    public static String[] splitLabels(String left, String right) {
        return splitCommands(left + "|" + right);
    }

    private static void splitKey(String key, String[] softKeys, int at) {
        // An empty side leaves both of its entries null.
        if (key.length() == 0) {
            return;
        }
        int close = key.indexOf(']');
        // close > 0 needs a closing bracket after the '['; a '[' with no ']' is taken as a plain
        // label.
        if (key.charAt(0) == '[' && close > 0) {
            softKeys[at] = key.substring(1, close);
            softKeys[at + 1] = key.substring(close + 1);
        } else {
            softKeys[at] = "";
            softKeys[at + 1] = key;
        }
    }
}
