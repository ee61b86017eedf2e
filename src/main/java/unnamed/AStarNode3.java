/*
 * Plain grid-node record with no search logic: the constructor sets only row and col, and the cost
 * fields, parent link and child Vector are filled by outside code. toString prints row, col, fCost
 * and the number of children.
 */
package unnamed;

import java.util.Vector;

import multime.MultiME;

public final class AStarNode3 {
    public int fCost;
    public int hCost;
    public int gCost;
    public int row;
    public int col;
    public AStarNode3 parent;
    public Vector children = new Vector();

    static {
        MultiME.classLoaded("fy");
    }

    public AStarNode3(int row, int col) {
        this.col = col;
        this.row = row;
    }

    public final String toString() {
        return new StringBuffer().append("AStarNode row=").append(row).append(",col=").append(col).append(",f=")
                .append(fCost).append(",childNum=").append(children.size()).toString();
    }

    /**
     * Repeats the MultiME.classLoaded call from the static initializer, with the same tag.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("fy");
    }

    public static void staticSuperCleaningRoutine() {
    }


}
