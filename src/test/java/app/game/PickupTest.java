package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** Items on the ground (Turrets in effects) and the message log that tells of them. */
public class PickupTest {
    static GameMenu m;
    static ItemTable p;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.newGame();
        m = Main.canvas.stage;
        p = m.player;
    }

    static final int NONE = Integer.MIN_VALUE;

    /** The age of the message-log line s, or NONE when the log does not hold it. */
    static int age(String s) throws Exception {
        Field labels = GameMenu.class.getDeclaredField("messages");
        Field counts = GameMenu.class.getDeclaredField("messageAges");
        labels.setAccessible(true);
        counts.setAccessible(true);
        String[] l = (String[]) labels.get(m);
        for (int i = 0; i < l.length; i++) {
            if (s.equals(l[i])) {
                return ((int[]) counts.get(m))[i];
            }
        }
        return NONE;
    }

    /** Drops n of item id on the tile east of the player and steps onto them. */
    static Turret stepOnto(int id, int n) {
        Turret t = null;
        for (int i = 0; i < n; i++) {
            t = new Turret(m, 0, 0, id);
            t.moveTo(p.props[0] + 1, p.props[1], true);
            m.effects.addElement(t);
        }
        int col = p.props[0];
        Emulator.press(-4);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                return !ItemTable.walking;
            }
        }, 3000);
        assertEquals(col + 1, p.props[0]);
        return t;
    }

    @Test
    public void anItemIsTakenWithRoomAndLeftWithAFullBag() throws Exception {
        String[] name = {""};
        p.itemInfo(1, ItemTable.NAME, name);
        Turret helmet = stepOnto(1, 2); // two on one tile: both are taken
        assertEquals(2, ItemTable.countItem(1));
        assertFalse(m.effects.contains(helmet));
        assertTrue(age("获得" + name[0]) != NONE);

        while (!ItemTable.isBagFull()) {
            p.addItem(2, 0);
        }
        final Turret armour = stepOnto(3, 1);
        assertEquals(0, ItemTable.countItem(3));
        assertTrue(m.effects.contains(armour));
        assertFalse(armour.ready);
        final int young = age("背包已满");
        assertTrue(young != NONE);
        // Its per-tick update re-arms it; the message rises and then leaves the log.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                return armour.ready;
            }
        }, 3000);
        assertTrue(age("背包已满") > young);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                try {
                    return age("背包已满") == NONE;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }, 5000);
    }
}
