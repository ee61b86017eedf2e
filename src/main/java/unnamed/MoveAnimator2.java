/*
 * Moves and draws either a text string or a MenuItem by one frame on each animate call, which
 * returns true once the movement is over. When pathIndex is zero or more, the position follows a
 * row of the static paths table, read as (dx, dy) pairs: movingRight picks the sign of dx, and dy
 * is always subtracted. Otherwise the position eases toward targetX/targetY while step counts
 * down. The static initializer and staticClinitSuperClone both build paths, and
 * staticSuperCleaningRoutine sets it to null, so path mode needs the table built again first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class MoveAnimator2
{
	public int speed = 0;
	// animation steps-interval
	public int step, interval = 1;

	public MenuItem line;
	public int posX, posY, lineHeight;


	public String text;
	public byte textStyle;

	public final boolean animate(Graphics gr, int timePassed)
	{
		if (pathIndex >= 0)
		{
			if (movingRight)
			{
				posX += paths[pathIndex][step*2];
			}
			else
			{
				posX -= paths[pathIndex][step*2];
			}
			posY -= paths[pathIndex][step*2 + 1];
			step++;
		}

		if (text != null)
		{
			AccessStamp.textPainter.drawText(gr, posX, posY, text, textStyle, -1);
		}
		else
		{
			line.draw(gr, 57, posX, posY, false);
		}

		// Path mode ends when step has used every pair; row 3 has 16 entries, so it ends on the
		// 8th call.
		if (pathIndex >= 0)
			if (step * 2 >= paths[pathIndex].length)
				return true;
			else
				return false;

		else if (timePassed % interval == 0)
		{
			if (speed > 0)
			{
				int dX = Math.abs(targetX - posX);
				int dY = Math.abs(targetY - posY);
				// If step exceeds both remaining distances, it is lowered to the larger one, so
				// the main axis moves exactly one pixel per tick: dX=10, dY=4, step=20 gives step
				// 10, posX +1, posY +0.
				if (step > dX && step > dY)
					step = Math.max(1, dX > dY ? dX : dY);

				if (step > 0)
				{
					// The remaining distance is split evenly over the remaining steps, so at step
					// 1 the position lands exactly on the target.
					posX += (targetX - posX) / step;
					posY += (targetY - posY) / step;
				}
			}
			step--;
		}
		if (step == 0)
			return true;
		else
			return false;
	}

	// target position of the movement
	public int targetX, targetY;

	public final int getLineHeight()
	{
		// The font height is stored in lineHeight as well as returned.
		lineHeight = line.fontHeight;
		return lineHeight;
	}

	public byte pathIndex = -1;
	public boolean movingRight;

	public static void staticClinitSuperClone()
	{
	MultiME.classLoaded("w");
	paths = new byte[][] {
		{3, 9, 3, -9, 3, 6, 3, -6, 3, 3, 3, -3, 3, 1, 3, -1, 3, -2, 3, -3},
		{3, 12, 3, 9, 3, 6, 3, 3, 3, 0, 3, -3, 3, -6, 3, -9, 3, -12, 3, -15},
		{6, 6, 5, 4, 3, 4, 3, 1, 3, 0, 3, -1, 2, -3, 2, -4, 1, -6, 1, -8},
		{2, 3, 2, -3, 2, 2, 2, -2, 2, 1, 2, -1, 2, 0, 2, 0}
		};
	}
	public static void staticSuperCleaningRoutine()
	{
paths=null;
	}
	static
	{
	MultiME.classLoaded("w");
	paths = 
	new 
	byte 
	[][] { {3, 9, 3, -9, 3, 6, 3, -6, 3, 3, 3, -3, 3, 1, 3, -1, 3, -2, 3, -3      }, {3, 12, 3, 9, 3, 6, 3, 3, 3, 0, 3, -3, 3, -6, 3, -9, 3, -12, 3, -15      }, {6, 6, 5, 4, 3, 4, 3, 1, 3, 0, 3, -1, 2, -3, 2, -4, 1, -6, 1, -8      }, {2, 3, 2, -3, 2, 2, 2, -2, 2, 1, 2, -1, 2, 0, 2, 0      }        };
	}

	public static byte[][] paths;



}
