/*
 * Holds one grid search node: the row and column set by the constructor, a parent link, integer
 * scores g, h and f, and a Vector of children that starts empty; toString prints the position, f
 * and the child count.
 */
package unnamed;

import java.util.Vector;

import multime.MultiME;

//寻路算法的内容

public final class AStarNode {
	public int row;
	public int col;
	
	public AStarNode parent;
	public int g;
	public int h;
	public int f;
	
	public Vector children;
	
	static{
		MultiME.classLoaded("bu");
	}
	
	public AStarNode(int r,int c)
	{
		children = new Vector();
		col = c;
		row = r;
	}
	
	public final String toString(){
		return "AStarNode"+" row="+row+",col="+col+",f="+f+",childNum="+children.size();
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bu");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
