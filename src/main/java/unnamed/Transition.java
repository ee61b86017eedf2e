package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The screen transition drawn over everything: type 1 is the loading indicator, which stays
 * until stopped or until the server answers; 2-4 close the screen with bars before a battle or
 * a map change; 5 opens it again; 0 stops.
 */
public final class Transition {
    public boolean active;
    public int current;
    private int frame;
    private int length = 12;

    public void start(int type, boolean hold) {
        this.current = type;
        this.active = type != 0;
        this.frame = 0;
        // Holding doubles the run to 24 frames, so the bars move half as fast.
        this.length = hold ? 24 : 12;
    }

    /** Plays the given effect for a few more frames, then stops. */
    public void fade(int type, int frames) {
        this.current = type;
        this.active = true;
        // Starts that many frames before the end: with length 12 and 5 frames, at frame 7.
        this.frame = Math.max(0, this.length - frames);
    }

    public void paint(Graphics g) {
        if (!this.active) {
            return;
        }
        int w = Game.screenWidth;
        int h = Game.screenHeight;
        if (this.current == 1) {
            g.setColor(0x000000);
            g.fillRect(w / 2 - 40, h / 2 - 10, 80, 20);
            g.setColor(0xFFFFFF);
            for (int i = 0; i < 4; i++) {
                // Lights 1 to 4 dots in turn, one more every 3 ticks.
                if (i <= (Game.tick / 3) % 4) {
                    g.fillRect(w / 2 - 24 + i * 14, h / 2 - 3, 6, 6);
                }
            }
            return;
        }
        int step = Math.min(this.frame, this.length);
        // Type 5 runs the cover backwards, so the screen opens instead of closing.
        int cover = this.current == 5 ? this.length - step : step;
        g.setColor(0x000000);
        if (this.current == 2) {
            // At full cover each bar takes half the height; at step 6 of 12, a quarter from each
            // edge.
            g.fillRect(0, 0, w, h * cover / this.length / 2);
            g.fillRect(0, h - h * cover / this.length / 2, w, h);
        } else if (this.current == 3) {
            g.fillRect(0, 0, w * cover / this.length / 2, h);
            g.fillRect(w - w * cover / this.length / 2, 0, w, h);
        } else {
            for (int y = 0; y < h; y += 16) {
                g.fillRect(0, y, w, 16 * cover / this.length);
            }
        }
        // Type 1 returns above, so the loading indicator never ends here and stays until start(0).
        if (++this.frame > this.length && this.current != 1) {
            this.active = false;
        }
    }
}
