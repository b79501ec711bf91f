/*
 * Starts the MIDlet in the emulator and checks both the start-up path and the table and level
 * loader beneath it. One test plants a save record, picks new game from the start choice and waits
 * for the map tile, the hero and the HP bar to appear on the emulator's display. The other tests
 * call loadTable, readRecord, split and loadLevel directly on Main.canvas, using the same running
 * instance.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;

/** Launch, the start choice, the first level on screen; the loader rules under it. */
public class NewGameTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start("");
    }

    private static int pixel(int x, int y) {
        // Reads the image last shown on the headless display, not a fresh paint as MenuTest does;
        // the mask drops alpha.
        NoUiDisplayComponent dc = (NoUiDisplayComponent) DeviceImpl.getEmulatorContext().getDisplayComponent();
        return ((BufferedImage) ((J2SEMutableImage) dc.getDisplayImage()).getImage()).getRGB(x, y) & 0xFFFFFF;
    }

    /** Waits until (x, y) of the screen shows the colour of part 0 of frame f (12-bit, as drawTile widens it). */
    private static void shows(final int x, final int y, int f) {
        // Index 4 of part 0 holds a 12-bit colour, and each 4-bit channel times 0x11 widens to 8
        // bits, e.g. 0xF80 becomes 0xFF8800.
        int c = GameEngine.frameData[f][0][4];
        final int rgb = (c >> 8 & 15) * 0x110000 | (c >> 4 & 15) * 0x1100 | (c & 15) * 0x11;
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                return pixel(x, y) == rgb;
            }
        }, 3000);
    }

    @Test
    public void newGameOverASaveShowsTheFirstLevel() throws Exception {
        // A one-byte record in store "game" is enough for hasSave to report a save; choosing new
        // game must then remove it.
        RecordStore old = RecordStore.openRecordStore("game", true);
        old.addRecord(new byte[] {1}, 0, 1);
        old.closeRecordStore();
        final GameMenu m = Main.canvas.stage;
        assertTrue(m.hasSave());
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                return pixel(1, 300) == 0x101830; // the start choice is on screen
            }
        }, 3000);
        Emulator.press(-5); // the cursor starts on "new game"
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                return Emulator.state() == 6;
            }
        }, 5000);
        assertFalse(m.hasSave());
        ItemTable p = m.player;
        assertEquals(5, p.props[0]);
        assertEquals(5, p.props[1]);
        assertTrue(m.entries.contains(p));
        assertTrue(GameMenu.activeSprites.size() > 0);
        // The map, the player over it and the status panel's full HP bar are drawn.
        int v = GameMenu.bitmap[5][0] >> m.flags[1] & m.bitMasks[0];
        // Column 0, row 5 of the map; the pixel at the centre of its 16-pixel tile, shifted by the
        // viewport offset, must show the tile's frame.
        shows(8 + m.viewport[6], 5 * 16 + 8 + m.viewport[7], m.coords[2 * v - 2]);
        // The current animation frame's part 0 is a rectangle (x, y, width, height) relative to
        // the player's pixel position; its centre is sampled.
        short[] body = GameEngine.frameData[p.frames[p.state[5]][p.state[9]]][0];
        shows(p.state[0] + m.viewport[6] + body[0] + body[2] / 2, p.state[1] + m.viewport[7] + body[1] + body[3] / 2,
                p.frames[p.state[5]][p.state[9]]);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                return pixel(10, 8) == 0xE03030;
            }
        }, 3000);
    }

    @Test
    public void tableRules() {
        Vector t = new Vector();
        Main.canvas.loadTable(99, t, false);
        // The first two elements are header arrays, so the row count excludes them.
        assertArrayEquals(new int[] {99, 3}, (int[]) t.elementAt(0));
        assertArrayEquals(new short[] {7, -2, 16}, (short[]) t.elementAt(1));
        assertEquals(4, GameEngine.rows(t)); // comments are skipped, an extra cell is dropped
        String[] out = {null};
        // Here readRecord takes the row and then the column, e.g. row 0, column 1 gives "b".
        GameEngine.readRecord(t, 0, 1, 0, out, false);
        assertEquals("b", out[0]);
        GameEngine.readRecord(t, 1, 0, 0, out, false);
        assertEquals("only", out[0]);
        // A missing cell in a short row reads as "".
        GameEngine.readRecord(t, 1, 2, 0, out, false);
        assertEquals("", out[0]);
        assertEquals(31, Main.canvas.readValue(t, 2, 2));
        GameEngine.readRecord(t, 3, 0, 0, out, false);
        assertEquals("last", out[0]);
        // A row past the end returns 0 and leaves out holding "".
        assertEquals(0, GameEngine.readRecord(t, 4, 0, 0, out, false));
        assertEquals("", out[0]);
        // Reusing t for table 98 gives 0 rows, so loadTable replaces what the vector held before.
        Main.canvas.loadTable(98, t, false);
        assertEquals(0, GameEngine.rows(t));
        // Empty fields between commas are kept, and an empty string still gives one field.
        assertArrayEquals(new String[] {"a", "", "b"}, GameEngine.split("a,,b"));
        assertArrayEquals(new String[] {""}, GameEngine.split(""));
    }

    @Test
    public void levelRowsFillTheMapFields() {
        GameEngine e = Main.canvas;
        GameMenu m = e.stage;
        // The level, layer and object tables are loaded before loadLevel, which reads them.
        e.loadTable(4, e.levelData, false);
        e.loadTable(5, e.layerData, false);
        e.loadTable(6, e.objectData, false);
        assertTrue(e.loadLevel(0, m, true));
        assertEquals(20, m.viewport[10]);
        assertEquals(26, m.viewport[11]);
        // The pixel size is the tile count times the tile size held in flags[10] and flags[11].
        assertEquals(20 * m.flags[10], m.viewport[8]);
        assertEquals(26 * m.flags[11], m.viewport[9]);
        assertEquals(26, GameMenu.bitmap.length);
        assertEquals(0, GameMenu.tileTable[1][0]); // the hero's sprite
        // The villager's cell "1.0.2.2": tile 1, spawn 2, code 2.
        int w = GameMenu.bitmap[4][8];
        // Each field of a packed cell is read by shifting by flags[i] and masking with bitMasks[i
        // - 1].
        assertEquals(1, w >> m.flags[1] & m.bitMasks[0]);
        assertEquals(2, w >> m.flags[3] & m.bitMasks[2]);
        assertEquals(2, w >> m.flags[4] & m.bitMasks[3]);
        // There is one script entry for each code from 0 to maxCode.
        assertEquals(e.maxCode(0, m) + 1, GameMenu.gridData.length);
        assertEquals(GameMenu.gridData.length, m.scriptTexts.length);
        assertTrue(GameMenu.gridData[2].length > 0);
        // A level the table does not have leaves the fields as they are.
        byte[] flags = m.flags;
        // rows(levelData) is one past the last level, and -1 is below the first; assertSame shows
        // the flags array was not replaced.
        assertFalse(e.loadLevel(GameEngine.rows(e.levelData), m, true));
        assertFalse(e.loadLevel(-1, m, true));
        assertSame(flags, m.flags);
    }
}
