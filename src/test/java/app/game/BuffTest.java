package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Timed buffs (Tables.counts) and the auto-heal/auto-mana settings (Tables.sizes). */
public class BuffTest {
    static GameMenu m;
    static ItemTable p;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.newGame();
        m = Main.canvas.stage;
        p = m.player;
    }

    @Test
    public void aPotionBuffCountsDownAndEnds() {
        // Item 10 restores HP and gives attack for 60 seconds in buff slot 7; '*' drinks quick slot 4.
        int attack = p.getStat(2);
        p.addItem(10, 0);
        ItemTable.hotkeys[4] = ItemTable.lookupItem(10);
        Emulator.press(42);
        assertEquals(0, ItemTable.countItem(10));
        assertEquals(1, ItemTable.buffs[7][0]);
        assertEquals(attack + p.itemInfo(10, ItemTable.BONUS, null), p.getStat(2));
        int left = Tables.counts[0];
        assertTrue(left >= 59);
        Emulator.ticks(10);
        assertTrue(Tables.counts[0] >= left - 1); // once a second, not once a tick
        // Each tick with the clock a second on counts one down; the buff ends one after -1.
        int seconds = 0;
        while (ItemTable.buffs[7][0] != 0 && seconds < 100) {
            m.lastCountdown -= 1000;
            Emulator.ticks(1);
            seconds++;
        }
        assertEquals(0, ItemTable.buffs[7][0]);
        assertTrue(seconds >= left);
        assertEquals(attack, p.getStat(2));
    }

    @Test
    public void lowHpAndMpDrinkTheQuickSlotPotions() {
        ItemTable.hotkeys[4] = ItemTable.lookupItem(9);
        ItemTable.hotkeys[5] = ItemTable.lookupItem(11);
        int hp = ItemTable.countItem(9);
        int mp = ItemTable.countItem(11);
        // At the setting's percent or above nothing is drunk.
        p.stats[0] = (p.getStat(19) * Tables.sizes[0] + 99) / 100;
        p.stats[1] = (p.getStat(20) * Tables.sizes[1] + 99) / 100;
        Emulator.ticks(3);
        assertEquals(hp, ItemTable.countItem(9));
        assertEquals(mp, ItemTable.countItem(11));
        p.stats[0] = 1;
        p.stats[1] = 1;
        Emulator.ticks(3);
        assertEquals(hp - 1, ItemTable.countItem(9));
        assertEquals(mp - 1, ItemTable.countItem(11));
        assertEquals(1 + p.itemInfo(9, ItemTable.HEAL_HP, null), p.stats[0]);
        assertEquals(1 + p.itemInfo(11, ItemTable.HEAL_MP, null), p.stats[1]);
    }
}
