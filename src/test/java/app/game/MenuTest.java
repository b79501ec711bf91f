/*
 * Drives the in-game menu with the emulator's key codes and checks the shared game state that each
 * page changes. One new game is started for the whole class, so every test works on the same
 * GameMenu and the static ItemTable arrays. Tests seed the bag, equipment, skills, gold or the
 * upgrade dice before opening a tab, and the @After hook backs out to state 6 so the next test
 * starts in the field. Helpers wait on the game loop (press) or skip it when a fee dialog blocks
 * it (key), read private fields by reflection, and paint the canvas off-screen to sample pixel
 * colours.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** The in-game menu (left soft key): its six pages through the real keys. */
public class MenuTest {
    /**
     * The one running game's stage, shared by all tests; only bag() resets the item arrays, so the
     * other values stay as earlier tests left them.
     */
    static GameMenu game;

    @BeforeClass
    public static void start() throws Exception {
        // The stage is read only after newGame, so it belongs to the game that was just started.
        Emulator.newGame();
        game = Main.canvas.stage;
    }

    /** Every test starts and ends in the field. */
    @After
    public void backToTheField() {
        // Up to four back presses unwind nested dialogs, and the loop stops once state 6 is
        // reached, so a test that is already in the field presses nothing; if four presses are not
        // enough, the assertion fails the test.
        for (int i = 0; i < 4 && Emulator.state() != 6; i++) {
            press(-7);
        }
        assertEquals(6, Emulator.state());
    }

    /** A key, then the ticks until a message that opened with it takes keys. */
    static void press(int... keys) {
        // Keys go one at a time and each waits up to 10 s for acceptKeys, so press(-5, -2, -5)
        // sends each key only after the screen opened by the one before it takes input; an empty
        // call presses nothing.
        for (int i = 0; i < keys.length; i++) {
            Emulator.press(keys[i]);
            Emulator.waitFor(new Emulator.Condition() {
                public boolean met() {
                    return Main.canvas.acceptKeys;
                }
            }, 10000);
        }
    }

    /** A key to whatever is shown, without waiting for the game loop (a fee dialog blocks it). */
    static void key(int code) {
        // Goes straight to the MIDlet's display and returns at once, so the caller must wait
        // itself, as waitShown does below.
        DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
        da.keyPressed(code);
        da.keyReleased(code);
    }

    /**
     * Compares the current displayable by identity, so the wait ends only when that exact object
     * is on screen.
     */
    static void waitShown(final Object screen) {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() == screen;
            }
        }, 10000);
    }

    /** Opens the menu on tab `tab` (0 status .. 5 system) with the page focused. */
    static void open(int tab) {
        // -6 opens the menu (state 14), each -4 moves the tab cursor one to the right and -5
        // enters the page; menuKind is tab + 1, so 0 means no page is open, e.g. open(3) presses
        // -4 three times and expects menuKind 4.
        press(-6);
        assertEquals(14, Emulator.state());
        for (int i = 0; i < tab; i++) {
            press(-4);
        }
        press(-5);
        assertEquals(tab + 1, game.menuKind);
    }

    static Object field(String name) throws Exception {
        // getDeclaredField finds only fields declared on GameMenu itself, and setAccessible lets
        // private ones be read; primitive values come back boxed, hence the Boolean casts in the
        // tests.
        Field f = GameMenu.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(game);
    }

    static String tip() {
        StringBuffer b = new StringBuffer();
        // The static tooltip pieces are joined into one string; a null tooltip gives "".
        for (int i = 0; GameMenu.tooltip != null && i < GameMenu.tooltip.length; i++) {
            b.append(GameMenu.tooltip[i]);
        }
        return b.toString();
    }

    /** The bag holds ids (one piece each, level 0) and nothing is equipped. */
    static void bag(int... ids) {
        // Clears the three columns of every bag row and the two of every equipment slot, then
        // fills rows from 0; more ids than rows throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < ItemTable.inventory.length; i++) {
            ItemTable.inventory[i][0] = ItemTable.inventory[i][1] = ItemTable.inventory[i][2] = 0;
        }
        for (int i = 0; i < ItemTable.equipped.length; i++) {
            ItemTable.equipped[i][0] = ItemTable.equipped[i][1] = 0;
        }
        for (int i = 0; i < ids.length; i++) {
            ItemTable.inventory[i][0] = (short) ids[i];
            ItemTable.inventory[i][1] = 1;
        }
    }

    /** Paints the screen off-screen and gives the colour at (x, y). */
    static int paint(int x, int y) {
        // Paints into an image of screen size, not onto the display; the mask drops alpha so
        // results compare with 0xRRGGBB.
        Image image = Image.createImage(GameEngine.screenWidth, GameEngine.screenHeight);
        Main.canvas.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** The page must paint to its end: the status bars (HP red) are drawn last. */
    static void paintsWhole() {
        // (10, 8) lies in the HP bar, so a page that throws or stops before the bars are drawn
        // leaves another colour there.
        assertEquals(0xE03030, paint(10, 8));
    }

    /** The upgrade dice: randomBelow(100) gives percent. */
    static void chance(final int percent) throws Exception {
        // Only the no-argument nextInt is overridden; nextInt(int) and the other Random methods
        // still give random values.
        Field f = GameMenu.class.getDeclaredField("random");
        f.setAccessible(true);
        f.set(game, new Random() {
            public int nextInt() {
                return percent;
            }
        });
    }

    @Test
    public void statusPageOpensAndBackReturnsToTheFieldAndItsKeys() {
        open(0);
        paintsWhole();
        // The first back only closes the page (menuKind 0 with the menu still up); the second
        // returns to the field.
        press(-7);
        assertEquals(0, game.menuKind);
        press(-7);
        assertEquals(6, Emulator.state());
        // Picks a facing other than the current one, e.g. facing 0 presses -4 and expects 1, so a
        // key that reached the player must change it.
        int facing = game.player.props[8] == 1 ? 3 : 1;
        press(facing == 1 ? -4 : -3);
        assertEquals(facing, game.player.props[8]);
    }

    @Test
    public void skillsNeedTheOneBeforeAndPointsAndTakeAQuickKeyMode() throws Exception {
        // Both skills start at level 0 with 2 points: skill 0 to level 1 leaves 1 point, skill 1
        // to level 1 leaves 0, and a third upgrade is refused.
        ItemTable.skills[0][2] = ItemTable.skills[1][2] = 0;
        game.player.stats[15] = 2;
        open(1);
        // Skill 1 is tried first and refused because skill 0 is still at level 0.
        press(-2, -5);
        assertTrue(((Boolean) field("dialogOpen")).booleanValue());
        assertEquals("请开启上一关联技能", tip());
        paintsWhole();
        // -5 closes the dialog, -1 returns to skill 0, and -5 opens its option list, whose light
        // box is sampled before the next -5 picks the first option.
        press(-5, -1, -5);
        assertEquals("the option list on its light box", 0xB3EAFF, paint(GameEngine.screenWidth / 2, GameEngine.screenHeight / 2 - 20));
        press(-5);
        assertEquals(1, ItemTable.skills[0][2]);
        assertEquals(1, game.player.stats[15]);
        press(-2, -5, -5);
        assertEquals(1, ItemTable.skills[1][2]);
        press(-5, -5);
        assertEquals("no points left", 1, ItemTable.skills[1][2]);
        // options 升级,模式,取消: the mode list, then 模式二 (quick key 3)
        press(-5, -2, -5, -2, -5);
        assertEquals(1, ItemTable.hotkeys[1]);
        assertEquals(1, ItemTable.skills[1][0]);
    }

    @Test
    public void equipmentShowsItsItemsAndTakesOffOnlyWithRoomInTheBag() {
        bag();
        // A helmet (id 1) is worn and every bag row holds id 13, so the bag is full and taking it
        // off must fail; freeing row 3 then lets the helmet land in row 3.
        ItemTable.equipped[0][0] = 1;
        for (int i = 0; i < ItemTable.inventorySize; i++) {
            ItemTable.inventory[i][0] = 13;
            ItemTable.inventory[i][1] = 1;
        }
        open(2);
        press(-2);
        assertTrue(tip(), tip().startsWith("$3铁盔$"));
        press(-5);
        assertEquals("bag full", 1, ItemTable.equipped[0][0]);
        ItemTable.inventory[3][0] = 0;
        press(-5);
        assertEquals(0, ItemTable.equipped[0][0]);
        assertEquals(1, ItemTable.inventory[3][0]);
    }

    @Test
    public void bagUsesEquipsSetsAQuickKeyDiscardsAndReplacesAGem() throws Exception {
        // Six rows are used one after another, each -4 moving to the next: row 0 is used (count 2
        // to 1), row 1 gets a quick key, row 2 is worn, row 3 is thrown away, row 4 fills free gem
        // slot 8, and row 5 must replace the gem already in slot 7.
        bag(9, 10, 2, 14, 8, 175);
        ItemTable.inventory[0][1] = 2;
        ItemTable.equipped[7][0] = 15;
        open(3);
        press(-5, -5);
        assertEquals("used", 1, ItemTable.inventory[0][1]);
        press(-4, -5, -2, -5);
        assertEquals(1, ItemTable.hotkeys[4]);
        press(-4, -5, -5);
        assertEquals(2, ItemTable.equipped[1][0]);
        assertEquals(0, ItemTable.inventory[2][0]);
        press(-4, -5, -5);
        assertEquals("discarded", 0, ItemTable.inventory[3][0]);
        press(-4, -5, -5);
        assertEquals("free gem slot", 8, ItemTable.equipped[8][0]);
        press(-4, -5, -5);
        assertTrue(((Boolean) field("dialogOpen")).booleanValue());
        assertTrue(tip(), tip().startsWith("您确定要替换吗?"));
        press(-5);
        assertEquals(175, ItemTable.equipped[7][0]);
        assertEquals(0, ItemTable.inventory[5][0]);
    }

    /** Sword at bag row 0 (level), stones in row 1, the gold; then its option 强化. */
    void upgrade(int level, int stones, int gold) {
        // Called several times in one test, so it first leaves any message still up; the sword's
        // level goes in column 2 and the stone count in row 1, and -5, -2, -5 picks the second bag
        // option.
        backToTheField();
        bag(2, 166);
        ItemTable.inventory[0][2] = (short) level;
        ItemTable.inventory[1][1] = (short) stones;
        game.player.stats[10] = gold;
        open(3);
        press(-5, -2, -5);
    }

    @Test
    public void upgradeChecksLevelGoldAndStones() throws Exception {
        // Each call is short of one thing: level 9 is the maximum, 199 gold is one under the level
        // 0 cost, and 1 stone is one under it.
        upgrade(9, 9, 9999);
        assertEquals("已达最高等级", tip());
        press(-5, -7);
        upgrade(0, 2, 199);
        assertEquals("金钱不足", tip());
        press(-5, -7);
        upgrade(0, 1, 200);
        assertEquals("强化石不足", tip());
        press(-5);
        // A refused upgrade starts no bar and spends nothing: the level stays 0 and the gold stays
        // 200.
        assertFalse(((Boolean) field("closing")).booleanValue());
        assertEquals(0, ItemTable.inventory[0][2]);
        assertEquals(200, game.player.stats[10]);
    }

    @Test
    public void upgradeBarThenSuccessWithTheChanceOfLevels0To3() throws Exception {
        chance(49);
        upgrade(0, 3, 250);
        assertEquals("需要金钱:$1200$强化石:$12$个", tip());
        press(-5);
        assertTrue(((Boolean) field("closing")).booleanValue());
        paintsWhole();
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                return tip().equals("强化成功!");
            }
        }, 10000);
        press(-5);
        // Gold falls from 250 to 50 and stones from 3 to 1, so a level 0 upgrade costs 200 gold
        // and 2 stones.
        assertEquals(1, ItemTable.inventory[0][2]);
        assertEquals(50, game.player.stats[10]);
        assertEquals(1, ItemTable.countItem(166));
    }

    @Test
    public void failedUpgradeAtLevel4PaysItsCostAndOffersFee1() throws Exception {
        // Level 4 fails here at 20, and the whole cost is still taken: 500 gold and all 5 stones
        // are gone while the level stays 4.
        chance(20);
        upgrade(4, 5, 500);
        press(-5);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                return tip().equals("强化失败!");
            }
        }, 10000);
        // The fee dialog blocks the game loop, so raw keys are sent; after leaving it, three ticks
        // let the loop run again before the checks, and state 14 shows the menu is still open.
        key(-5);
        waitShown(PagedDialog.getInstance());
        assertEquals(1, PagedDialog.getInstance().feeIndex);
        key(-7);
        waitShown(Main.canvas);
        Emulator.ticks(3);
        assertEquals(4, ItemTable.inventory[0][2]);
        assertEquals(0, game.player.stats[10]);
        assertEquals(0, ItemTable.countItem(166));
        assertEquals(14, Emulator.state());
    }

    @Test
    public void infoPageShowsTheTitleTextAndScrollsIt() throws Exception {
        open(4);
        String[] lines = (String[]) field("lines");
        // The text is taller than 130 pixels, so there is something to scroll.
        assertTrue(lines.length * Main.canvas.lineHeight > 130);
        assertEquals("the scroll bar at the top", 0xFFC000, paint(GameEngine.screenWidth - 41, GameEngine.screenHeight / 2 - 25));
        press(-2, -2);
        assertEquals(2, Main.canvas.textScroll);
        // More downs than lines must stop the scroll at some offset below the line count.
        for (int i = 0; i < lines.length; i++) {
            press(-2);
        }
        int end = Main.canvas.textScroll;
        assertTrue(end < lines.length);
        paintsWhole();
        press(-1);
        assertEquals(end - 1, Main.canvas.textScroll);
        press(-7);
        assertEquals(0, Main.canvas.textScroll);
    }

    @Test
    public void systemPageResumesAndSetsSoundAndAutoPercents() throws Exception {
        open(5);
        press(-5);
        assertEquals("继续游戏", 6, Emulator.state());
        open(5);
        press(-2, -5);
        assertTrue(((Boolean) field("settingsOpen")).booleanValue());
        // The sound flag is read first, so the check holds whichever way it was set.
        boolean sound = GameEngine.soundOn;
        press(-4);
        assertTrue(sound != GameEngine.soundOn);
        paintsWhole();
        // The two static sizes are set to 40 so the key presses start from known values.
        Tables.sizes[0] = 40;
        Tables.sizes[1] = 40;
        press(-2, -4, -4, -4, -2, -3, -3, -3);
        assertEquals(80, Tables.sizes[0]);
        assertEquals(0, Tables.sizes[1]);
        press(-7);
        assertEquals(0, game.menuKind);
    }

    @Test
    public void systemPageSavesShowsHelpAndStartsOver() throws Exception {
        // Gold set to 999 shows the new game's 100 really replaced this one.
        game.player.stats[10] = 999;
        open(5);
        // From the first entry, two downs reach save; after its message, one more down reaches
        // help and another reaches starting over, which asks first (state 14) before -5 confirms.
        press(-2, -2, -5);
        assertEquals("保存成功", Main.canvas.dialogCache[0]);
        assertTrue(game.hasSave());
        press(-5, -2, -5);
        assertTrue(Main.canvas.showHelp);
        for (int i = 0; i < Main.canvas.helpLines.length; i++) {
            // Each help line must fit in the screen width less 24 pixels.
            assertTrue(Main.canvas.textWidth(Main.canvas.helpLines[i], true) <= GameEngine.screenWidth - 24);
        }
        press(-5, -2, -5);
        assertEquals(14, Emulator.state());
        press(-5);
        Emulator.waitState(6);
        assertEquals("a new game", 100, game.player.stats[10]);
    }

    @Test
    public void everyTextThePagesReadIsInTheData() {
        String[] t = GameEngine.texts;
        // Paired by position: texts[index[i]] must split into at least entries[i] fields, e.g.
        // texts[25] into 9.
        int[] index = {1, 15, 16, 17, 18, 19, 20, 23, 25, 26};
        int[] entries = {5, 3, 2, 4, 2, 3, 4, 2, 9, 3};
        for (int i = 0; i < index.length; i++) {
            assertTrue("texts[" + index[i] + "]", GameEngine.split(t[index[i]]).length >= entries[i]);
        }
        assertTrue(t[3].length() > 0);
        assertEquals("保存失败", GameEngine.pickLine(t[4], 5));
        assertTrue(Main.canvas.getText(4, 17).length() > 0);
        String[] cell = {""};
        // Every row of the name table needs a non-empty column 0, and every row of the string
        // table with the same row number needs a non-empty column 5.
        for (int row = 0; row < GameEngine.rows(Main.canvas.nameTable); row++) {
            GameEngine.readRecord(Main.canvas.nameTable, row, 0, 0, cell, false);
            assertTrue(cell[0].length() > 0);
            GameEngine.readRecord(Main.canvas.stringTable, row, 5, 0, cell, false);
            assertTrue(cell[0].length() > 0);
        }
        for (int i = 0; i < 9; i++) {
            assertTrue(ItemTable.skillNames[i][0].length() > 0 && ItemTable.skillNames[i][1].length() > 0);
        }
    }
}
