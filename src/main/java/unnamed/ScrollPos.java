package unnamed;

/**
 * A point on the field map in pixels (16 per tile) with a facing; one step of a found path.
 */
public final class ScrollPos {
    public int x;
    public int y;
    /**
     * Facing as given; the no-argument constructor leaves every field 0.
     */
    public int direction;

    public ScrollPos() {
    }

    public ScrollPos(int x, int y, int direction) {
        this.x = x;
        this.y = y;
        this.direction = direction;
    }
}
