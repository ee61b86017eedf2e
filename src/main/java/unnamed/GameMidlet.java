package unnamed;

import javax.microedition.midlet.MIDlet;

import multime.FakeDisplay;

/**
 * The MIDlet a phone starts: the display, the Canvas with its game loop, and the login screen
 * as the first main screen.
 */
public final class GameMidlet extends MIDlet {
    public static GameMidlet instance;
    public static FakeDisplay display;

    protected void startApp() {
        // startApp runs again after a pause. In that case the existing canvas is shown again and
        // no second loop thread is started.
        if (Game.canvas != null) {
            display.setCurrent(Game.canvas);
            return;
        }
        instance = this;
        display = new FakeDisplay(this);
        // getAppProperty gives null when the descriptor has no Game-Server entry.
        Game.serverAddress = getAppProperty("Game-Server");
        Game.start();
        display.setCurrent(Game.canvas);
        Game.canvas.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (Game.canvas != null) {
            Game.canvas.stop();
        }
    }
}
