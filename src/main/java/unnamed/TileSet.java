package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A map's own tile set: one PNG of 16x16 tiles, tile n in column n, animation frame f in row f.
 * A set with more than one row animates, one frame every 2 ticks like the map's frame table.
 */
public final class TileSet {
    public int frameCount;
    private Image image;

    public TileSet(byte[] data, int offset, int length) {
        this.image = Image.createImage(data, offset, length);
        this.frameCount = this.image.getHeight() / 16;
    }

    public final void draw(Graphics g, int x, int y, int index, int tick) {
        // At tick 7 with 2 frames: 7 / 2 = 3, 3 % 2 = 1, the second row.
        int frame = (this.frameCount > 1) ? tick / 2 % this.frameCount : 0;
        // The clip cuts the one tile out of the whole sheet drawn below it.
        g.setClip(x, y, 16, 16);
        // index & 0xFF reads the index unsigned, so columns run 0 to 255.
        g.drawImage(this.image, x - 16 * (index & 0xFF), y - 16 * frame, 20);
    }
}
