package app.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: creates the engine canvas, shows it and starts the game loop on its own thread.
public final class Main extends MIDlet {
    public static MIDlet midlet;
    public static GameEngine canvas;

    protected final void startApp() {
        if (canvas == null) {
            midlet = this;
            canvas = new GameEngine();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        GameEngine.stopTrack();
    }
}
