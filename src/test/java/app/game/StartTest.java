/*
 * Starts the emulator with an empty argument, then checks that the game canvas is the current
 * screen and that its timer rises by at least five over five ticks.
 */
package app.game;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start("");
    }

    @Test
    public void canvasIsCurrentAndLoopTicks() {
        assertSame(Main.canvas, MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent());
        int before = Main.canvas.timer;
        Emulator.ticks(5);
        assertTrue(Main.canvas.timer >= before + 5);
    }
}
