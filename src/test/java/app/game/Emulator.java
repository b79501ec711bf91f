package app.game;

import java.io.File;
import java.io.FileWriter;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game's MIDlet inside MicroEmulator in this JVM and drives it with keys. */
final class Emulator {
    private Emulator() {
    }

    /** Starts app.game.Main with the given MIDlet properties (lines "Name: value"). */
    static void start(String properties) throws Exception {
        start(properties, new File("target/emu-home-" + System.nanoTime()), "memory");
    }

    /** The same in user.home home; rms "file" keeps the record stores there for a later start. */
    static void start(String properties, File home, String rms) throws Exception {
        home.mkdirs();
        System.setProperty("user.home", home.getAbsolutePath());
        File jad = new File(home, "game.jad");
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-Name: game\nMIDlet-Version: 1.0\nMIDlet-Vendor: game\n" + properties);
        w.close();
        Headless.main(new String[] {"--logCallLocation", "false", "--rms", rms,
                "--appclassloader", "system", "--resizableDevice", "240", "320",
                "app.game.Main", "--propertiesjad", jad.getAbsolutePath()});
        waitFor(new Condition() {
            public boolean met() {
                return Main.canvas != null && Main.canvas.stage != null
                        && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() == Main.canvas;
            }
        }, 10000);
        PagedDialog.getInstance(); // made once here: the lazy getInstance is not safe for two threads
    }

    static void press(int key) {
        DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
        da.keyPressed(key);
        da.keyReleased(key);
        ticks(3);
    }

    /** Waits for n more ticks of the game loop (n ticks after a reset of the timer, as the menu key does). */
    static void ticks(final int n) {
        final int start = Main.canvas.timer;
        waitFor(new Condition() {
            public boolean met() {
                int t = Main.canvas.timer;
                return t >= start + n || t < start && t >= n;
            }
        }, 10000);
    }

    static int state() {
        return Main.canvas.stage.accessStat(0, 0, false);
    }

    static void waitState(final int s) {
        waitFor(new Condition() {
            public boolean met() {
                return state() == s;
            }
        }, 20000);
    }

    /** Starts the game, chooses a new game and waits for the field of the first level. */
    static void newGame() throws Exception {
        start("");
        press(-5);
        waitState(6);
    }

    interface Condition {
        boolean met();
    }

    static void waitFor(Condition c, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!c.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
