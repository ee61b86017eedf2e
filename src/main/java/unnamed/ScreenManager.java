package unnamed;

import java.util.Vector;

/**
 * The UI manager: the layers on top of the main screen (popups, panels, the world map), the
 * popup tags that open them, and the field HUD's shared state.
 *
 * A popup line is `<tag(option)(option:value)…>body`. `<menu` is a list whose body is
 * `title|[cmd]label|…`, `<pmg` a message box, `<qmsg` a text view, `<smg` a notice (PopupBox);
 * `<msg` a chat line; `<input` / `<input2` an input form and `<form` a server form (DialogPanel);
 * `<table` a grid menu (GridMenu2).
 */
public final class ScreenManager {
    /** The layers, bottom first; the last one gets keys and taps first. */
    public Vector layers = new Vector();
    public int focusIndex;
    /** 2 while the private-message list is up, else 0. */
    public int mode;
    public boolean popupOpen;
    public boolean dialogOpen;
    public PopupBox mainPopup;
    public boolean autoPlay;
    /** The private-message handler; its unread count blinks the mail icon. */
    public PrivateMessages notice;
    public String[] partyNames;
    public int[][] partyStats;
    public Object selection;
    public String title;
    public MapView mapView;
    public String menuItems;
    /** The chat and system lines (`<msg>`) the field keeps; a battle clears them. */
    public Vector lines = new Vector();
    public String emptyLine = "";
    public boolean chatVisible;

    /** Opens a popup from its line and returns it; one not on top is painted by the box it belongs to. */
    public PopupBox openMenu(String markup, boolean onTop) {
        // Message tags get a type 2 box. Anything else, including a null line, gets a type 3 list.
        boolean message = markup != null && (markup.startsWith("<pmg") || markup.startsWith("<qmsg") || markup.startsWith("<smg"));
        PopupBox box = new PopupBox(message ? 2 : 3);
        showContent(box, markup, onTop);
        return box;
    }

    /**
     * Fills a popup from a line. Options: (x:prefix) of the commands; (c:[cmd]label|…) the soft
     * keys of a message, the sub-menu options of a menu; (c) a menu that resets the login screen
     * when confirmed; (g:X) the menu level to back out to; (s) a box as wide as its lines;
     * (nonum) no numbers; (b) or (line:states) a server-line list; (tou:N) the background "touN";
     * (t:text) a title, (t:l|c|r|m) the body up to 0x1D as a title so aligned; (w) lines revealed
     * one by one. A list box (type 3) takes the body's first part as its title (as header lines
     * when a (t:) option gave one) and each further part as an entry.
     */
    public void showContent(PopupBox box, String markup, boolean onTop) {
        if (markup == null) {
            markup = "";
        }
        int end = StringUtil2.findContentStart(markup);
        String body = markup.substring(end + 1);
        boolean list = box.type == 3;
        boolean numbered = list;
        boolean small = false;
        box.lines.removeAllElements();
        box.totalHeight = 0;
        box.left = 20;
        box.width = Game.screenWidth - 40;
        Vector options = optionsOf(markup, end);
        for (int i = 0; i < options.size(); i++) {
            String option = (String) options.elementAt(i);
            // An option without a colon gives the option itself, because indexOf returns -1 and -1
            // + 1 is 0.
            String value = option.substring(option.indexOf(':') + 1);
            if (option.equals("s")) {
                small = true;
            } else if (option.equals("nonum")) {
                numbered = false;
            } else if (option.equals("b") || option.startsWith("line:")) {
                box.lineSelect = true;
                numbered = false;
                if (option.startsWith("line:")) {
                    PopupBox.lineConfig = value;
                }
            } else if (option.equals("c")) {
                box.resetOnConfirm = true;
            } else if (option.startsWith("c:") && list) {
                box.options = UiUtil2.split(value, "|");
            } else if (option.startsWith("c:")) {
                box.softKeys = StringUtil2.splitCommands(value);
            } else if (option.startsWith("g:")) {
                box.groupLevel = value.charAt(0);
            } else if (option.startsWith("x:")) {
                box.commandPrefix = value;
            } else if (option.startsWith("tou:")) {
                box.background = "tou" + value;
            } else if (option.startsWith("t:")) {
                String text = value;
                // A one-character value sets the alignment. With "(t:c)" and the body "Head" 0x1D
                // "Text", the title is "Head" and the body is "Text". Without 0x1D, the title is
                // empty and the body stays whole.
                if (value.length() == 1) {
                    box.titleAlign = value.charAt(0);
                    text = body.substring(0, Math.max(body.indexOf('\u001d'), 0));
                    body = body.substring(body.indexOf('\u001d') + 1);
                }
                setTitle(box, text);
            } else if (option.equals("w")) {
                box.revealing = true;
            }
        }
        Vector parts = list ? splitEntries(body) : new Vector();
        // Part 0 is the title and the entries start at part 1. splitEntries always returns at
        // least one part.
        String head = list ? (String) parts.elementAt(0) : body;
        if (list && box.title == null && head.length() > 0) {
            setTitle(box, head);
        } else {
            box.appendText(head, '0', box.width);
        }
        box.headerCount = list ? box.lines.size() : 0;
        box.firstVisible = box.headerCount;
        for (int i = 1; i < parts.size(); i++) {
            String entry = (String) parts.elementAt(i);
            RichText line = new RichText();
            line.label = "";
            if (entry.startsWith("[")) {
                // "[look]View" gives the label "look" and the text "View". An entry with no ']'
                // becomes all label with empty text.
                int close = (entry + "]").indexOf(']');
                line.label = entry.substring(1, close);
                entry = entry.substring(Math.min(close + 1, entry.length()));
            }
            // Entries 1 to 9 are numbered "1." to "9.", the tenth is numbered "0.", and later
            // entries get no number.
            line.wrapText((numbered && i <= 10 ? i % 10 + "." : "") + entry, 0, 1000, '0', '0');
            box.lines.addElement(line);
            box.totalHeight += line.lineHeight;
        }
        if (list) {
            box.numberMode = numbered ? 11 : 0;
            if (box.softKeys == null) {
                // A list's "c:" option sets sub-menu options, not soft keys, so a list without
                // soft keys always gets these default ones.
                box.softKeys = StringUtil2.splitCommands("\u786e\u5b9a|\u8fd4\u56de");
            }
            if (box.groupLevel > 0) {
                // A menu replaces those of its level and deeper on the stack backToMenu reads.
                String top;
                // Levels are compared as characters. Pushing a level '2' menu pops the '2' and '3'
                // menus and keeps the '1' menu. Every stacked line has "(g:", because only that
                // option sets groupLevel.
                while (!Game.menuStack.empty()
                        && (top = (String) Game.menuStack.peek()).charAt(top.indexOf("(g:") + 3) >= box.groupLevel) {
                    Game.menuStack.pop();
                }
                Game.menuStack.push(markup);
            }
        }
        if (small) {
            int widest = box.title == null ? 0 : box.title.lineWidth;
            for (int i = 0; i < box.lines.size(); i++) {
                widest = Math.max(widest, ((RichText) box.lines.elementAt(i)).lineWidth);
            }
            box.width = Math.min(widest + 10, box.width);
            box.left = (Game.screenWidth - box.width) / 2;
        }
        // The box fits its lines up to the screen less the soft keys; a text view always fills it.
        int titleHeight = box.title == null ? 0 : box.titleHeight;
        int room = Game.screenHeight - 60 - titleHeight;
        // On a 320-pixel screen with no title, room is 260. A box 100 pixels high is then placed
        // from 110 to 210.
        int height = markup.startsWith("<qmsg") || box.totalHeight > room ? room : box.totalHeight;
        box.top = (Game.screenHeight - height - titleHeight) / 2;
        box.bottom = box.top + titleHeight + height;
        box.titleOffsetApplied = false;
        // A box already on the stack is refilled in place and not added twice.
        if (onTop && !this.layers.contains(box)) {
            this.layers.addElement(box);
        }
        this.popupOpen = true;
    }

    /**
     * Shows a popup line. A line without a tag (the login screen's own, whose header is hidden)
     * is a menu when it lists entries, else a message box; such a menu is the connection-mode
     * menu, and its choice comes back as "setmode" and the entry's command.
     */
    public void show(String markup) {
        if (!handle(markup)) {
            // An untagged line counts as a menu only when it has an entry of the form "|[".
            handle((markup.indexOf("|[") >= 0 ? "<menu(x:\u001bsetmode)>" : "<pmg>") + markup);
        }
    }

    /** Takes the popup tags and the connection-mode choice; false for any other message. */
    public boolean handle(String message) {
        if (message.startsWith("<menu") || message.startsWith("<pmg") || message.startsWith("<qmsg")
                || message.startsWith("<smg")) {
            openMenu(message, true);
        } else if (message.startsWith("<msg")) {
            addLine(message);
        } else if (message.startsWith("<input")) {
            openForm(formOf(message));
        } else if (message.startsWith("<form")) {
            openForm(message);
        } else if (message.startsWith("<table")) {
            GridMenu2 grid = new GridMenu2();
            if (grid.load(message)) {
                this.layers.addElement(grid);
            }
        } else if (message.startsWith("setmode")) {
            // Modes 0 to 2 are kept; another entry or back changes nothing.
            int chosen = message.charAt(message.length() - 1) - '0';
            if (chosen >= 0 && chosen <= 2) {
                Game.connectionMode = chosen;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * A chat or system line (`<msg…>text`): the one place where chat lines arrive. The field
     * keeps the latest ten.
     */
    public void addLine(String message) {
        this.lines.addElement(message.substring(StringUtil2.findContentStart(message) + 1));
        if (this.lines.size() > 10) {
            this.lines.removeElementAt(0);
        }
    }

    /** A title line above the box; one wider than the box scrolls. */
    private static void setTitle(PopupBox box, String text) {
        box.title = new RichText();
        box.title.wrapText(text, 0, 1000, '0', '0');
        box.titleHeight = box.title.lineHeight;
    }

    private void openForm(String form) {
        DialogPanel panel = new DialogPanel(GameMidlet.display);
        panel.parseContent(form);
        this.layers.addElement(panel);
    }

    /**
     * An input line as a server form: `<input(…)(64)(x:p)>prompt` and
     * `<input2(x:p)(t:title)(24-0)(24-1)>label` give the title and the prompt, then one field per
     * number option (its maximum length), each on its own row; no number gives one field.
     */
    private static String formOf(String line) {
        int end = StringUtil2.findContentStart(line);
        StringBuffer form = new StringBuffer("<form");
        StringBuffer fields = new StringBuffer();
        String title = "";
        Vector options = optionsOf(line, end);
        for (int i = 0; i < options.size(); i++) {
            String option = (String) options.elementAt(i);
            if (option.startsWith("x:")) {
                form.append('(').append(option).append(')');
            } else if (option.startsWith("t:")) {
                // The title is followed by the 0x1A row separator, so it gets its own row.
                title = option.substring(2) + '\u001a';
            } else if (option.length() > 0 && option.charAt(0) >= '0' && option.charAt(0) <= '9') {
                // Only the part before '-' is used as the maximum length.
                // "<input(%)(64)(x:p)>prompt" becomes "<form(x:p)>prompt" followed by 0x1A
                // "[(n:64)]", and the "%" option is ignored.
                fields.append("\u001a[(n:").append(UiUtil2.split(option, "-")[0]).append(")]");
            }
        }
        if (fields.length() == 0) {
            fields.append("\u001a[]");
        }
        return form.append('>').append(title).append(line.substring(end + 1)).append(fields).toString();
    }

    /** The options of a line's header: `<tag(a)(b:c)>` gives "a", "b:c". */
    private static Vector optionsOf(String line, int end) {
        Vector options = new Vector();
        // The search stops at the first '(' after the header ends, so parentheses in the body are
        // never read as options. Index 0 holds the '<' of the tag, so at > 0 also stops the search
        // when no '(' is found.
        for (int at = line.indexOf('('); at > 0 && at < end; at = line.indexOf(')', at) + 1) {
            options.addElement(line.substring(at + 1, line.indexOf(')', at)));
        }
        return options;
    }

    /** A menu body split at each '|' that is not inside an icon's braces (`{.id|32}`). */
    private static Vector splitEntries(String body) {
        Vector parts = new Vector();
        int depth = 0;
        int from = 0;
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (c == '{') {
                depth++;
            } else if (c == '}' && depth > 0) {
                depth--;
            } else if (c == '|' && depth == 0) {
                parts.addElement(body.substring(from, i));
                from = i + 1;
            }
        }
        // The last part is always added, so an empty body gives one empty part.
        parts.addElement(body.substring(from));
        return parts;
    }
}
