/*
 * Holds a grid position (row, col), three integer scores, a parent link and a Vector of children.
 * toString reports the row, column, fScore and child count.
 */
package unnamed;

import java.util.Vector;

import multime.MultiME;

public final class AStarNode2{
	public int hScore;
	public int row;
	public int col;
	public Vector children;
	public int gScore;
	public int fScore;
	public AStarNode2 parent;
	static {
		MultiME.classLoaded("dw");
	}
	public AStarNode2(int row, int col) {
		this.children = new Vector();
		this.col = col;
		this.row = row;
	}
	public final String toString() {
		return "AStarNode row=" + this.row + ",col=" + this.col + ",f=" + this.fScore + ",childNum=" + this.children.size();
	}
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("dw");
	}
	public static void staticSuperCleaningRoutine() {
	}
}
