package unnamed;

/**
 * One animation step of a battle round: "<r>act", one separator character (not checked), then
 *   C,D,A,T,S,I,J,X,Y,N,V,P,H,text
 * C command letter (see BattleScreen.runAction); D delay in ticks, the step starts at receive tick
 * + D; A actor id; T target id (command 3: -1 and 0 the two screen edges); S sequence of the
 * actor's icon to play (-1 none); I effect icon id (-1 none); J sequence of that icon; X,Y position
 * (grid cell 0..21/0..25, cell corner 22..43/26..51, or X -1/-2/other <0 = middle/foot/below of
 * combatant Y); X is also the cell size for 'a' (0: 40) and the shake for 'q'; N duration in ticks
 * ('x', 'r', '7'); V pose number or d/u/l/r ('x'); P damage popup "30" or "30|trajectory"; H status
 * popup; text is the rest of the line and may hold commas (bubble or banner text; '8' a message to
 * queue; 'e' "id,ticks,text[,n]"; 'h' "id,eff"). 'x' needs V, and 7 8 s z e h need the text.
 * Empty or missing fields take the defaults: A T S I -1, N 4, others 0 or none.
 */
public final class BattleAction {
    public char command;
    public int time;
    public int actorId;
    public int targetId;
    public int sequence;
    public int secondIconId;
    public int secondSequence;
    public int posX;
    public int posY;
    public int cellSize;
    public int duration;
    public String value;
    public String popupText;
    public String healText;
    public String text;

    public final void parse(String s, int tick) {
        // Offset 7 skips "<r>act" and its one separator character.
        UiUtil2.setSource(s, 7, ",");
        String c = token();
        this.command = c == null ? ' ' : c.charAt(0);
        // D is relative to the receive tick: a line received at tick 120 with D 5 runs at 125.
        this.time = tick + number(0);
        this.actorId = number(-1);
        this.targetId = number(-1);
        this.sequence = number(-1);
        this.secondIconId = number(-1);
        this.secondSequence = number(0);
        this.posX = number(0);
        this.posY = number(0);
        // Any X of 0 or below, positions included, leaves the default cell size of 40.
        this.cellSize = this.posX > 0 ? this.posX : 40;
        // Zero, negative, empty or unparsable N all become 4.
        if ((this.duration = number(4)) <= 0) {
            this.duration = 4;
        }
        this.value = token();
        this.popupText = token();
        this.healText = token();
        // The raw rest of the line, so commas inside it survive; null when nothing follows the
        // last field.
        this.text = UiUtil2.position < s.length() ? s.substring(UiUtil2.position) : null;
    }

    // The next field, or null when it is empty or missing.
    private static String token() {
        String t = UiUtil2.nextToken();
        return t == null || t.length() == 0 ? null : t;
    }

    /**
     * Empty, missing or non-numeric fields give the default; " 12" gives 12.
     */
    private static int number(int empty) {
        String t = token();
        try {
            return t == null ? empty : Integer.parseInt(t.trim());
        } catch (NumberFormatException e) {
            return empty;
        }
    }
}
