/*
 * Tests three field helpers by their exact output. PathFinder routes over a grid of 0 and 1 cells.
 * LruTable keeps and drops entries by the tick of their last use. TransformSprite draws one frame
 * of a sprite sheet under a transform. The sprite test needs the emulated MIDP device, so
 * setUpDevice builds it once before any test runs.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The field's helpers: path finding, the LRU cache, the sprite transforms. */
class HelpersTest {
    /**
     * Colours as 0xRRGGBB without alpha, the same form drawn() reports pixels in after masking.
     */
    static final int R = 0xFF0000, G = 0x00FF00, B = 0x0000FF, W = 0xFFFFFF, Y = 0xFFFF00;

    @BeforeAll
    static void setUpDevice() throws Exception {
        MicroEmuTestSupport.setUp();
    }

    /**
     * Writes each step as "x,y " in path order, so one string comparison checks both the cells and
     * their order; every element must be a ScrollPos.
     */
    static String cells(Vector path) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < path.size(); i++) {
            ScrollPos p = (ScrollPos) path.elementAt(i);
            b.append(p.x).append(',').append(p.y).append(' ');
        }
        return b.toString();
    }

    @Test
    void pathGoesRoundAWallAndLeavesOutTheStart() {
        // The two 0 cells at the top of the middle column block the direct route, so the path must
        // go down column 0, along row 2 and up column 2.
        int[][] grid = {{1, 0, 1}, {1, 0, 1}, {1, 1, 1}};
        // Start and goal are given as row then column. The result holds positions 16 units per
        // cell as x,y and leaves out the start (0,0), so six steps remain, ending at 32,0 for row
        // 0, column 2.
        Vector path = new PathFinder(grid, 3, 3).findPath(0, 0, 0, 2);
        assertEquals("0,16 0,32 16,32 32,32 32,16 32,0 ", cells(path));
    }

    @Test
    void noPathToAWalledInCell() {
        // The goal at row 0, column 3 is open, but its only neighbours (row 0 column 2 and row 1
        // column 3) are 0. No route reaches it, so findPath gives null.
        int[][] grid = {{1, 1, 0, 1}, {1, 1, 0, 0}, {1, 1, 1, 1}};
        assertNull(new PathFinder(grid, 4, 3).findPath(2, 0, 0, 3));
    }

    @Test
    void evictStaleDropsTheLeastRecentlyUsedOnceItIsOld() {
        // The static Game.tick is shared between tests and is reset before any put, so the entries
        // start from a known tick.
        Game.tick = 0;
        LruTable table = new LruTable();
        table.put(1, "a");
        table.put(2, "b");
        table.put(3, "c");
        // Keys 1 and 3 are used at tick 10, while key 2 is never touched after its put, which
        // makes it the least recently used.
        table.get(1, 10);
        table.get(3, 10);
        // At tick 10, key 2 is 10 ticks old, so evictStale removes it and reports true.
        assertTrue(table.evictStale(10));
        assertNull(table.get(2, 10));
        assertEquals("a", table.get(1, 10));
        // Both remaining entries were used at tick 10, only 2 ticks before 12, so nothing is
        // removed.
        assertFalse(table.evictStale(12), "nothing older than 5 ticks");
        assertEquals(2, table.size);
    }

    @Test
    void evictStaleDropsTheStalestAlsoWhenItIsScannedFirst() {
        Game.tick = 0;
        LruTable table = new LruTable();
        table.put(1, "a");
        table.put(2, "b");
        table.put(3, "c");  // the last bucket, scanned first
        table.get(1, 10);
        table.get(2, 10);
        // Keys 1 and 2 are fresh, so key 3, although it is met first, must be the one dropped: the
        // choice has to weigh every entry, not stop at the first one scanned.
        assertTrue(table.evictStale(10));
        assertNull(table.get(3, 10));
    }

    @Test
    void evictExpiredDropsEveryOldEntryAlongAChain() {
        Game.tick = 0;
        LruTable table = new LruTable();
        table.put(1, "a");
        table.put(12, "b");
        table.put(23, "c");
        table.put(5, "d");
        // Only key 12 is used after the puts; the other three keep the tick they were put at.
        table.get(12, 20);
        // All three entries untouched since tick 0 go at once, not just one, which leaves key 12
        // alone.
        table.evictExpired(20);
        assertEquals(1, table.size);
        assertEquals("b", table.get(12, 20));
    }

    /** A 4x2 sheet of two 2x2 frames: frame 0 is R G / B W, frame 1 all yellow. */
    static TransformSprite sheet() throws Exception {
        // Pixels are set row by row: R G Y Y, then B W Y Y. The left 2x2 block is frame 0 and the
        // right block is frame 1.
        BufferedImage img = new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB);
        int[] rgb = {R, G, Y, Y, B, W, Y, Y};
        img.setRGB(0, 0, 4, 2, rgb, 0, 4);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Twelve bytes go into the stream ahead of the PNG, and TransformSprite receives both as
        // one array.
        png.write(new byte[] {0, 0, 2, 0, 0, 2, 2, 2, 0, 2, 2, 0});
        ImageIO.write(img, "png", png);
        return new TransformSprite(7, png.toByteArray());
    }

    static String drawn(TransformSprite sprite, int transform) {
        // The target is filled black, so any pixel the frame does not cover reads 0.
        Image target = Image.createImage(6, 6);
        Graphics g = target.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 6, 6);
        // A 2x2 frame placed at (2,2) covers pixels (2,2) to (3,3) under any of the transforms.
        sprite.drawFrame(g, 2, 2, 0, transform);
        int[] px = new int[16];
        // Reads the 4x4 block starting at (1,1). The frame sits in the middle with a one-pixel
        // black ring, so a frame drawn one pixel off would show in the ring.
        target.getRGB(px, 0, 4, 1, 1, 4, 4);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < px.length; i++) {
            // Masking drops the alpha byte, and " / " ends each row of four, so row 1 of an
            // unchanged frame reads "0 ff0000 ff00 0".
            b.append(Integer.toHexString(px[i] & 0xFFFFFF)).append(i % 4 == 3 ? " / " : " ");
        }
        return b.toString();
    }

    @Test
    void spriteFrameFlippedAndRotatedThroughTheNokiaStandIn() throws Exception {
        TransformSprite sprite = sheet();
        assertEquals("0 0 0 0 / 0 ff0000 ff00 0 / 0 ff ffffff 0 / 0 0 0 0 / ", drawn(sprite, 0));
        // Transform 2 swaps the columns, giving G R / W B.
        assertEquals("0 0 0 0 / 0 ff00 ff0000 0 / 0 ffffff ff 0 / 0 0 0 0 / ", drawn(sprite, 2), "flipped");
        // Transform 6 turns R G / B W a quarter counter-clockwise: G moves to top-left, W to
        // top-right, R to bottom-left and B to bottom-right.
        assertEquals("0 0 0 0 / 0 ff00 ffffff 0 / 0 ff0000 ff 0 / 0 0 0 0 / ", drawn(sprite, 6),
            "turned 90 degrees counter-clockwise");
    }
}
