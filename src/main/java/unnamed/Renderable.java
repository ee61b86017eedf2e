package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A main screen or a layer on top of it. Game calls handleKey once a tick with -1000 (no key),
 * and with each key pressed; -1000 means the key was consumed, anything else passes it to the
 * next layer down. handlePointer returns null when it took the tap (a null argument is the
 * per-tick poll of a held press). runCommands takes the messages it handles out of the queue and
 * returns 0 to go on, -1 to stop until later, -2 to switch to Game.nextScreen.
 */
public interface Renderable {
    int handleKey(int key);

    /**
     * Returning the point instead of null lets the layer below handle the tap.
     */
    int[] handlePointer(int[] point);

    void paint(Graphics g);

    /**
     * Messages a screen does not remove from the vector stay there for the next one.
     */
    byte runCommands(Vector messages);
}
