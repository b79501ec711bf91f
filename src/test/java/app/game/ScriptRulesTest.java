/*
 * Drives the script runner straight from the test thread: w and reward pack script words, run
 * installs them as one extra script slot of the current level and processes a StatusRecord for it,
 * and until, steps and where advance the runner with handleKey(0). The game loop is suspended in
 * start, so only these calls move scripts on. One game is shared by every test, and idle puts it
 * back after each one: flags cleared, queue emptied, state 6, countdown stats 4 and 5 at zero. The
 * grid copy and the slot index x persist until the level's gridData is replaced.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Script words and state-13 records, run while the game loop is suspended. */
public class ScriptRulesTest {
    static GameEngine e;
    static GameMenu m;
    static ItemTable p;
    /**
     * Copy of GameMenu.gridData with one extra row at index x; run swaps it into GameMenu and
     * makes a new copy only when gridData is no longer this array, for example after a level
     * change.
     */
    static int[][] grid;
    /**
     * Length of the level's own gridData, which is also the index of the test slot in grid and
     * scriptTexts.
     */
    static int x;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.newGame();
        e = Main.canvas;
        m = e.stage;
        p = m.player;
        // With the loop suspended it no longer steps the menu, so records advance only through
        // handleKey calls made by the tests.
        e.suspended = true;
        Emulator.ticks(2);
    }

    @After
    public void idle() throws Exception {
        get(e, "dialogOpen", Boolean.FALSE);
        get(e, "promptOpen", Boolean.FALSE);
        get(m, "idle", Boolean.FALSE);
        m.commands.removeAllElements();
        // Stat 0 is the menu state that where() waits on; 6 is the field.
        m.accessStat(0, 6, true);
        // Stats 4 and 5 are the countdowns tested in countdownsRunKindEight; zeroing them keeps
        // one from firing in a later test.
        m.accessStat(4, 0, true);
        m.accessStat(5, 0, true);
    }

    static int w(int kind, int action, int args) {
        // Kind takes bits 28 and up, action bits 20 to 27 and args the low 20 bits. Nothing is
        // masked, so args wider than 20 bits would reach the action bits. Example: w(4, 6, 1) is
        // 0x40600001.
        return kind << 28 | action << 20 | args;
    }

    static int reward(int kind, int amount, int param) {
        // + binds tighter than <<, so the amount is stored as amount + 63 in bits 9 to 15, giving
        // a range of -63 to 64 below the kind at bit 16. Example: reward(0, 10, 50) has args 73 <<
        // 9 | 50 = 37426.
        return w(4, 6, kind << 16 | amount + 63 << 9 | param);
    }

    /** The word with another trigger kind, as the script table writes it. */
    static String hex(int kind, int word) {
        // Keeps the low 28 bits and replaces the top nibble, so hex(1, reward(0, 10, 1)) is the
        // same reward word with trigger kind 1, in lower-case hex.
        return "0x" + Integer.toHexString(word & 0xFFFFFFF | kind << 28);
    }

    /** Runs words (strings: the script's texts) as a new script slot of the level. */
    static StatusRecord run(int kind, Sprite owner, String[] strings, int... words) {
        // Rebuilt the first time and after every level load, because loading replaces
        // GameMenu.gridData; scriptTexts is widened alongside so index x exists in both.
        if (GameMenu.gridData != grid) {
            x = GameMenu.gridData.length;
            grid = new int[x + 1][];
            System.arraycopy(GameMenu.gridData, 0, grid, 0, x);
            String[][] labels = new String[x + 1][];
            System.arraycopy(m.scriptTexts, 0, labels, 0, x);
            GameMenu.gridData = grid;
            m.scriptTexts = labels;
        }
        // Each call overwrites slot x, so an earlier run's words are gone; a record still queued
        // for x would read the new ones.
        grid[x] = words;
        m.scriptTexts[x] = strings;
        StatusRecord r = new StatusRecord(x, kind, 1, owner);
        m.commands.addElement(r);
        // Processed at once. The record is either finished (the queue empties) or left at a
        // waiting index for until and steps to drive on.
        m.processCommands(r);
        return r;
    }

    /** Steps the script runner until the record reaches index (or the queue empties, for -1). */
    static void until(StatusRecord r, int index) {
        // The runner advances one step per handleKey(0) only in state 13, which also takes no
        // player keys.
        m.accessStat(0, 13, true);
        // The 400-step cap makes a stuck script fail the assertion below instead of hanging; index
        // -1 means waiting for the whole queue to drain.
        for (int i = 0; i < 400 && (index < 0 ? m.commands.size() > 0 : r.index != index); i++) {
            m.handleKey(0);
        }
        assertTrue(index < 0 ? m.commands.size() == 0 : r.index == index);
    }

    static void steps(int n) {
        // Makes exactly n steps, for tests that count frames, such as a wait that holds a record 6
        // frames.
        m.accessStat(0, 13, true);
        for (int i = 0; i < n; i++) {
            m.handleKey(0);
        }
    }

    /** Steps to state 6 and tells where the player is: "level col,row facing". */
    static String where() {
        for (int i = 0; i < 400 && m.accessStat(0, 0, false) != 6; i++) {
            m.handleKey(0);
        }
        // Stat 2 is the level and props 0, 1 and 8 are column, row and facing, for example "1 7,2
        // 0".
        return m.accessStat(2, 0, false) + " " + p.props[0] + "," + p.props[1] + " " + p.props[8];
    }

    /** A private field of o; a value is set first when given. */
    static Object get(Object o, String name, Object value) throws Exception {
        // getDeclaredField sees only fields declared on o's own class, not inherited ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        // A null value cannot be stored this way, so passing null means read only.
        if (value != null) {
            f.set(o, value);
        }
        return f.get(o);
    }

    static Sprite withId(int id) {
        for (int i = 0; i < GameMenu.activeSprites.size(); i++) {
            Sprite s = (Sprite) GameMenu.activeSprites.elementAt(i);
            // props[7] is the sprite's script id; released sprites are skipped, so a sprite taken
            // off the map is never returned. The first match wins.
            if (s.props[7] == id && !s.released) {
                return s;
            }
        }
        return null;
    }

    @Test
    public void levelChangeStartsTheLevelWithKindsZeroOneAndTwelve() throws Exception {
        // Level 1 gets a script 11 with a kind-0 (first visit) and a kind-1 (every entry) reward,
        // and a script 1 (run in state 4) with a kind-12 one.
        int rows = e.objectData.size();
        // Four strings per row: level, script number, the comma-separated words and an empty text.
        String[] added = {"1", "11", hex(0, reward(0, 1, 1)) + "," + hex(1, reward(0, 10, 1)), "",
            "1", "1", hex(12, reward(0, 50, 2)), ""};
        for (int i = 0; i < added.length; i++) {
            e.objectData.addElement(added[i]);
        }
        int gold = p.stats[10];
        // Level 1 in bits 14 and up, column 7 in bits 8 to 13, row 2 in bits 2 to 7 and facing 0
        // in the low bits; where() then reads "1 7,2 0".
        int road = w(4, 1, 1 << 14 | 7 << 8 | 2 << 2);
        run(4, null, null, road);
        assertEquals(0, m.commands.size());
        assertEquals("1 7,2 0", where());
        // Gold rewards pay amount times param: 1 (first visit) + 10 (every entry) + 100 (the
        // kind-12 script, 50 x 2) = 111.
        assertEquals(gold + 111, p.stats[10]);
        run(4, null, null, w(4, 1, 10 << 8 | 23 << 2 | 2));
        assertEquals("0 10,23 2", where());
        run(4, null, null, road);
        where();
        // The second entry adds 10 + 100 but not the first-visit 1 again: 111 + 110 = 221.
        assertEquals(gold + 221, p.stats[10]);
        // Drops the added rows so later tests load level 1 without them.
        e.objectData.setSize(rows);
        // A map without data: the level stays, the "cannot enter" text shows and the game ends.
        run(4, null, null, w(4, 1, 3 << 14 | 7 << 8));
        assertArrayEquals(new String[] {"无法进入地图3"}, e.dialogCache);
        assertTrue(m.handleKey(0));
        get(m, "idle", Boolean.FALSE);
        assertEquals("1 7,2 0", where());
        // Puts the player back on level 0, cell 5,5, facing 0.
        run(4, null, null, w(4, 1, 5 << 8 | 5 << 2));
        where();
    }

    @Test
    public void rewardsOfEveryKindAndTheDropOfAFullBag() {
        int gold = p.stats[10], exp = p.stats[4], lv = p.stats[11], vit = p.stats[6], potions = ItemTable.countItem(9);
        run(4, null, null, reward(0, 10, 50), reward(4, 1, 30), reward(1, 2, 9), reward(6, 3, 1), reward(7, 1, 0),
            reward(8, 0, 1), reward(2, 1, 7), reward(9, 0, 7), reward(10, 4, 1));
        // Gold is 10 x 50 = 500 and item 9 grows by the reward's amount of 2; each other field is
        // read against the matching reward word.
        assertEquals("500 30 2 3 1 1 7 16", (p.stats[10] - gold) + " " + (p.stats[4] - exp) + " "
            + (ItemTable.countItem(9) - potions) + " " + (p.stats[6] - vit) + " " + (p.stats[11] - lv) + " "
            + ItemTable.titleIndex + " " + ItemTable.equipped[6][0] + " " + (ItemTable.storyFlags & 16));
        p.stats[0] = 1;
        run(4, null, null, reward(11, 50, 0));
        // Reward kind 11 sets stat 0 from stat 19, starting here from 1.
        assertEquals(1 + p.getStat(19) / 2, p.stats[0]);

        short[][] bag = new short[ItemTable.inventorySize][];
        for (int i = 0; i < bag.length; i++) {
            bag[i] = (short[]) ItemTable.inventory[i].clone();
            // Empty slots (id 0) get item 1, count 1, so every slot is taken and the next reward
            // cannot fit.
            if (ItemTable.inventory[i][0] == 0) {
                ItemTable.inventory[i][0] = ItemTable.inventory[i][1] = 1;
            }
        }
        int drops = m.effects.size();
        run(4, null, null, reward(3, 2, 14));
        // With no room, two Turret drops appear, one per unit of the amount 2, on the player's
        // cell with item 14 in props[5].
        assertEquals(drops + 2, m.effects.size());
        Turret t = (Turret) m.effects.lastElement();
        assertEquals("14 " + p.props[0] + "," + p.props[1], t.props[5] + " " + t.props[0] + "," + t.props[1]);
        // Puts the saved slot arrays back, undoing the fill.
        for (int i = 0; i < bag.length; i++) {
            ItemTable.inventory[i] = bag[i];
        }
    }

    @Test
    public void cellWritesAndInlineValues() {
        Sprite merchant = withId(5);
        // Action 3: level and script stored plus one (0 = the current level / the owner's id).
        run(4, merchant, null, w(4, 3, 18 << 12 | 3 << 4 | 3), w(4, 3, 4), w(4, 2, 77));
        assertEquals(3, m.cellAt(17, 2, 0, false));
        assertEquals(4, m.cellAt(-1, 5, 0, false));
        assertEquals(77, GameMenu.cellExtras[0][5]);
        run(12, null, null, w(12, 3, 5));
        assertEquals(5, m.cellAt(-1, 1, 0, false));
        // Without an owner the value is a countdown: stat 5 for script 0, stat 4 for the others.
        run(4, null, null, w(4, 2, 40));
        assertEquals(40, m.accessStat(4, 0, false));
        int[] keep = GameMenu.gridData[0];
        // Slot 0 is swapped in briefly because the countdown choice depends on the script number,
        // and run always uses slot x.
        GameMenu.gridData[0] = new int[] {w(4, 2, 30)};
        m.processCommands(new StatusRecord(0, 4, 1, null));
        GameMenu.gridData[0] = keep;
        assertEquals(30, m.accessStat(5, 0, false));
        // Action 8 without an owner: column 0 is the script's own cell.
        int cell = m.cellAt(0, 0, 0, false);
        GameMenu.gridData[0] = new int[] {w(4, 8, 1 << 12 | 3)};
        m.processCommands(new StatusRecord(0, 4, 1, null));
        GameMenu.gridData[0] = keep;
        assertEquals(3, m.cellAt(0, 0, 0, false));
        m.cellAt(0, 0, cell, true);
        // Action 8: 0 leaves the cell, 8 and more take the script's sprites off the map.
        Sprite spring = withId(8);
        // Script 9 << 5 is id 8 plus one. Value 3 writes the cell; the second word with value 0
        // leaves the cell and the sprite as they are.
        run(4, null, null, w(4, 8, 1 << 12 | 9 << 5 | 3), w(4, 8, 9 << 5));
        assertEquals(3, m.cellAt(0, 8, 0, false));
        assertFalse(spring.released);
        run(4, spring, null, w(4, 8, 8));
        assertTrue(spring.released);
    }

    @Test
    public void itemAndFeeChecksBranch() throws Exception {
        // Action 11 with mode 1 in bits 12 and up checks for item 14, given at bit 5.
        int check = w(4, 11, 1 << 12 | 14 << 5);
        int gold = p.stats[10];
        // Without the item the check passes through, the reward runs and the record finishes.
        run(4, null, null, check, reward(0, 1, 1));
        assertEquals(0, m.commands.size());
        assertEquals(gold + 1, p.stats[10]);
        Sprite owner = withId(5);
        for (int n = 1; n <= 3; n += 2) {
            // Adds items only up to n, so with the n values 1 and 3 the bag holds 1 and then 3 of
            // item 14.
            for (int i = ItemTable.countItem(14); i < n; i++) {
                p.addItem(14, 0);
            }
            StatusRecord r = run(4, owner, null, check, reward(0, 1, 1));
            StatusRecord next = (StatusRecord) m.commands.lastElement();
            assertEquals(1, r.count);
            // Instead of going on, the check queues a follow-up record for the owner: kind 10 with
            // one item, kind 9 with three.
            assertEquals(n < 3 ? 10 : 9, next.kind);
            assertSame(owner, next.owner);
            m.commands.removeAllElements();
        }
        // Neither branch ran the reward after the check.
        assertEquals(gold + 1, p.stats[10]);
        ItemTable.removeItem(ItemTable.lookupItem(14));

        // A fee already paid shows nothing; an unpaid one opens its dialog on the game's loop.
        int fee = w(4, 11, 2 << 12 | 6 << 5);
        // Bit 6 marks fee 6 as paid, so mode 2 with fee 6 goes straight on.
        GameEngine.unlockFlags = 1 << 6;
        run(4, null, null, fee, reward(0, 1, 1));
        assertEquals(gold + 2, p.stats[10]);
        GameEngine.unlockFlags = 0;
        // Slot x still holds the fee check. The record is queued by hand and the loop resumed, so
        // the dialog opens on the game's own thread.
        m.commands.addElement(new StatusRecord(x, 4, 1, null));
        m.accessStat(0, 13, true);
        e.suspended = false;
        final Object dialog = PagedDialog.getInstance();
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() == dialog;
            }
        }, 10000);
        assertEquals(6, ((PagedDialog) dialog).feeIndex);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(-7);
        Emulator.waitState(6);
        e.suspended = true;
        Emulator.ticks(2);
        // After the dialog is closed with -7 and the field returns, the reward after the check has
        // run, 3 gold in all.
        assertEquals(gold + 3, p.stats[10]);
    }

    @Test
    public void spawnMoveRenameRemoveAndMapBits() {
        int n = GameMenu.activeSprites.size();
        // Moving a kind that the level does not have moves nothing.
        run(4, null, null, w(4, 13, 5 << 14 | 1 << 12 | 13 << 6 | 7));
        assertEquals(0, m.commands.size());
        // Modes 0, 1 and 2 sit in bits 12 and 13; together the words leave one new sprite of kind
        // 5, checked by the asserts below.
        run(4, null, null, w(4, 13, 5 << 14 | 12 << 6 | 6), w(4, 13, 5 << 14 | 1 << 12 | 13 << 6 | 7),
            w(4, 13, 5 << 14 | 2 << 12 | 1 << 6 | 12));
        assertEquals(n + 1, GameMenu.activeSprites.size());
        Sprite s = (Sprite) GameMenu.activeSprites.lastElement();
        assertEquals(GameEngine.spriteInfo[5], s.frameInfo);
        assertEquals("13,7 12 1", s.props[0] + "," + s.props[1] + " " + s.props[7] + " " + s.props[8]);
        assertTrue(m.entries.contains(s));
        // Mode 3 with an owner takes that sprite off the map.
        run(4, s, null, w(4, 13, 3 << 12));
        assertTrue(s.released);
        // Map bits: one field of a cell; a cell off the map is left alone.
        int before = GameMenu.bitmap[13][4];
        // bitmap is indexed by row, then column: row 13, column 4. Field 1 sits 8 bits up and is
        // set to 2; column 60 is off the map.
        run(4, null, null, w(4, 14, 4 << 14 | 13 << 8 | 1 << 6 | 2), w(4, 14, 60 << 14 | 13 << 8 | 2));
        // Only bits 8 to 15 change: they become 2 and the rest of the cell stays as it was.
        assertEquals(before & ~(255 << 8) | 2 << 8, GameMenu.bitmap[13][4]);
    }

    @Test
    public void actorsWalkPathsPlayTheirSetAndTheCentreAnimation() throws Exception {
        Sprite boy = withId(3);
        // Actor 3 gets a path to 15,6; the second word waits for it, so the record holds at index
        // 6.
        StatusRecord r = run(4, null, null, w(4, 9, 3 << 15 | 15 << 6 | 6), w(4, 9, 3 << 15 | 1 << 12));
        assertEquals(6, r.index);
        assertTrue(boy.path.length >= 3);
        until(r, -1);
        assertEquals("15,6", boy.props[0] + "," + boy.props[1]);
        r = run(4, null, null, w(4, 9, 3 << 15 | 4 << 12 | 1), w(4, 9, 3 << 15 | 5 << 12));
        assertEquals(7, r.index);
        until(r, -1);
        assertEquals(4, boy.state[5]);
        // Set 4 plays through, so the frame counter ends at that set's length.
        assertEquals(boy.frames[4].length, boy.state[9]);
        // Mode 6: set 0 of tileTable[1][5] (the sparkle) twice at the screen centre, 2 ticks a frame.
        r = run(4, null, null, w(4, 9, 5 << 15 | 6 << 12 | 2));
        // Two rounds at 2 ticks a frame keep the record at index 8 for 11 steps; the 12th finishes
        // it.
        steps(11);
        assertEquals(8, r.index);
        assertSame(GameEngine.images[GameMenu.tileTable[1][5]][0], get(m, "effectFrames", null));
        steps(1);
        assertEquals(0, r.index);
        // stats[3] counts the rounds played.
        assertEquals(2, r.stats[3]);
    }

    @Test
    public void overlaysTasksAndTheEnd() {
        Sprite boy = withId(3);
        run(4, boy, null, w(4, 10, 51 << 5));
        assertSame(GameEngine.images[7][0], boy.overlay);
        assertEquals(GameEngine.spriteInfo[7], boy.overlayInfo);
        run(4, boy, null, w(4, 10, 31 << 11 | 51 << 5));
        assertNull(boy.overlay);
        run(4, null, null, w(4, 10, 1 << 16 | 3 << 11 | 2), w(4, 10, 2 << 16 | 3 << 11 | 4), w(4, 10, 3 << 16 | 3 << 11 | 9),
            w(4, 10, 4 << 16 | 3 << 11 | 1 << 5 | 5), w(4, 10, 5 << 16 | 3 << 11 | 1 << 5 | 2));
        // Operations 1 to 5 (bits 16 and up) on task 3 (bits 11 to 15) build the row {1, 4, 3, 9}.
        assertArrayEquals(new short[] {1, 4, 3, 9}, ItemTable.tasks[3]);
        run(4, null, null, w(4, 10, 1 << 16 | 3 << 11 | 1 << 5));
        assertEquals(2, ItemTable.tasks[3][0]);
        // Task 31 stops the script where it is and ends the game.
        int gold = p.stats[10];
        StatusRecord r = run(4, null, null, w(4, 10, 1 << 16 | 31 << 11), reward(0, 1, 1));
        // A count of 0 shows the record stopped at the task word, so the reward after it never
        // ran.
        assertEquals(0, r.count);
        assertEquals(gold, p.stats[10]);
        assertTrue(m.handleKey(0));
    }

    @Test
    public void viewMovesWaitsMusicAndTheShop() throws Exception {
        // Operation 1 (bits 17 and up) moves the view to cell 3,2; the record waits at index 4
        // until the move ends.
        StatusRecord r = run(4, null, null, w(4, 4, 1 << 17 | 4 << 12 | 3 << 6 | 2));
        assertEquals(4, r.index);
        // The view's target is read with the same conversion the runner uses, from cell 3,2 to
        // pixels.
        short[] to = m.tileToPixel(3, 2, new short[2]);
        until(r, -1);
        assertEquals(to[0], m.viewport[12]);
        assertEquals(to[1], m.viewport[13]);
        // A wait of 5 holds the record 6 frames.
        r = run(4, null, null, w(4, 4, 2 << 17));
        steps(5);
        assertEquals(9, r.index);
        steps(1);
        assertEquals(0, r.index);
        // Music: a track without a file is silent; target 0 stops it.
        run(4, null, null, w(4, 4, 5 << 17 | 1 << 12 | 2));
        assertEquals(2, GameEngine.currentTrack);
        run(4, null, null, w(4, 4, 5 << 17 | 1 << 12 | 9));
        assertEquals(9, GameEngine.currentTrack);
        run(4, null, null, w(4, 4, 5 << 17));
        assertEquals(-1, GameEngine.currentTrack);
        // Operation 0 opens a shop: state 7 with category 1, the word ShopTest looks for on the
        // keeper.
        run(4, null, null, w(4, 4, 1 << 12));
        assertEquals(7, m.accessStat(0, 0, false));
        assertEquals(1, get(m, "category", null));
    }

    @Test
    public void dialogPartsSpeakersTargetsAndSkip() throws Exception {
        Sprite merchant = withId(5);
        // Parts are split on commas: @n@ picks actor n as speaker and portrait, and ^n^ moves the
        // view to the sprite with script id n (0 means the player) first.
        StatusRecord r = run(4, null, new String[] {"@0@甲,@3@^5^乙,^0^丙"}, w(4, 0, 0));
        assertEquals(1, r.index);
        steps(1);
        assertArrayEquals(new String[] {"甲"}, e.dialogCache);
        assertTrue(e.speakerIsHero);
        assertSame(e.actorData[0].elementAt(1), get(e, "portrait", null));
        // A later part with a target first moves the view there.
        steps(2);
        // Index 5 is the view move that comes before a targeted part; stats[1] holds the target's
        // x.
        assertEquals(5, r.index);
        assertEquals(merchant.state[0], r.stats[1]);
        until(r, 1);
        steps(1);
        assertArrayEquals(new String[] {"乙"}, e.dialogCache);
        assertFalse(e.speakerIsHero);
        assertSame(e.actorData[3].elementAt(1), get(e, "portrait", null));
        until(r, 5);
        assertEquals(p.state[0], r.stats[1]);
        until(r, 1);
        steps(1);
        assertArrayEquals(new String[] {"丙"}, e.dialogCache);
        assertNull(get(e, "portrait", null));
        until(r, -1);
        // The skip flag ends the dialog entry at once, unless the entry is of style 1.
        for (int style = 0; style <= 1; style++) {
            // The style sits in bit 10. With style 1 the skip flag does not cut the entry short,
            // so the last part, c, is shown.
            r = run(4, null, new String[] {"a,b,c"}, w(4, 0, style << 10));
            steps(1);
            m.skipDialog = true;
            until(r, -1);
            assertEquals(style == 0 ? "a" : "c", e.dialogCache[0]);
        }
    }

    @Test
    public void countdownsRunKindEight() throws Exception {
        // Stat 5 queues the level's script 0 for kind 8.
        m.accessStat(5, 1, true);
        // One step with stat 5 at 1 queues code 0, kind 8 and switches to state 13.
        m.handleKey(0);
        StatusRecord r = (StatusRecord) m.commands.lastElement();
        assertEquals("0 8 13", r.code + " " + r.kind + " " + m.accessStat(0, 0, false));
        // Called directly to reset before the second half.
        idle();
        // Stat 4 runs the boot script's kind 8: back to the village gate, the level started anew.
        GameEngine.currentTrack = 2;
        m.accessStat(4, 1, true);
        m.handleKey(0);
        assertEquals("0 10,23 2", where());
        assertEquals(1, GameEngine.currentTrack);
    }
}
