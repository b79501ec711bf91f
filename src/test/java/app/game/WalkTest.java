package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Walking on the first level (row 5 runs from the west wall at column 0 to the east wall at 19). */
public class WalkTest {
    static GameMenu m;
    static ItemTable p;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.newGame();
        m = Main.canvas.stage;
        p = m.player;
    }

    /** Presses key n times, each time until the step (if any) is over. */
    static void walk(int key, int n) {
        for (int i = 0; i < n; i++) {
            Emulator.press(key);
            Emulator.waitFor(new Emulator.Condition() {
                public boolean met() {
                    return !ItemTable.walking;
                }
            }, 3000);
        }
    }

    @Test
    public void theWestWallStopsThePlayer() {
        walk(-3, p.props[0] - 1);
        assertEquals(1, p.props[0]);
        short x = p.state[0];
        walk(-3, 1); // against the wall: he faces it and stands
        assertEquals(5, p.props[1]);
        assertEquals(3, p.props[8]);
        assertEquals(0, p.props[9]);
        assertEquals(x, p.state[0]);
        assertEquals(1, p.props[0]);
    }

    @Test
    public void walkingEastScrollsTheView() {
        walk(-3, p.props[0] - 1);
        assertEquals(0, m.viewport[6]);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(-4);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                return ItemTable.walking;
            }
        }, 3000);
        assertEquals(1 + 4, p.state[5]); // facing east, walk action
        walk(-4, 18);
        assertEquals(18, p.props[0]);
        assertEquals(0, p.props[9]);
        // The view keeps the map's east edge on the screen's east edge.
        assertEquals(GameEngine.screenWidth - m.viewport[8], m.viewport[6]);
        assertTrue(p.state[0] + m.viewport[6] > GameEngine.screenWidth / 2);
    }

    @Test
    public void aStandingSpriteBlocksAndAnAnimatedOneIsTickedInTheField() {
        Sprite villager = null;
        for (int i = 0; i < GameMenu.activeSprites.size(); i++) {
            Sprite s = (Sprite) GameMenu.activeSprites.elementAt(i);
            if (s.frames != null && s.props[0] == 8 && s.props[1] == 4) {
                villager = s;
            }
        }
        short[] c = m.tileToPixel(villager.props[0], villager.props[1], new short[2]);
        assertSame(villager, m.findHitSprite(c[0], c[1], 0, 0, p, true));
        // A cell beside it is free; a wall cell and a probe off the map hit the player himself.
        m.tileToPixel(villager.props[0] + 1, villager.props[1], c);
        assertNull(m.findHitSprite(c[0], c[1], 0, 0, p, true));
        m.tileToPixel(0, villager.props[1], c);
        assertSame(p, m.findHitSprite(c[0], c[1], 0, 0, p, true));
        assertSame(p, m.findHitSprite(-8, c[1], 0, 0, p, true));
        assertFalse(m.isPassable(0, 5));
        assertTrue(m.isPassable(1, 5));
        // Corner mask 1 closes the cell's north-west quarter: a probe over it hits, one over the
        // south-east quarter only does not, and the cell is no longer passable.
        int old = GameMenu.bitmap[20][16];
        int mask = m.coords[7];
        m.coords[7] = 1;
        GameMenu.bitmap[20][16] = 4 << m.flags[1];
        m.tileToPixel(16, 20, c);
        assertSame(p, m.findHitSprite(c[0], c[1], 0, 0, p, true));
        assertNull(m.findHitSprite(c[0] + 8, c[1] + 8, 0, 0, p, true));
        assertFalse(m.isPassable(16, 20));
        GameMenu.bitmap[20][16] = old;
        m.coords[7] = (short) mask;

        final AnimatedSprite a = new AnimatedSprite(m, 0, 0);
        a.place(10, 12, 3, 0, 2);
        a.setAction(0, 1); // the walk set has two frames
        GameMenu.activeSprites.addElement(a);
        final int first = a.state[9];
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                return a.state[9] != first;
            }
        }, 3000);
        a.release();
    }
}
