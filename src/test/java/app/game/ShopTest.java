/*
 * Tests the shop by real key presses with the game loop running, using MenuTest and TalkTest
 * helpers to press keys, read the tip and wait for screens. talkToTheShopKeeper finds a sprite
 * whose script has a shop word (action 4, operation 0), stands the player next to it and talks
 * until state 7. A test that sees a PagedDialog (the fee offer) uses MenuTest.key and waitShown
 * instead of press, then waits for the canvas again. After each test MenuTest's backToTheField
 * brings the game back to the field.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The shop keeper's shop (buy and sell), and the quick menu (right soft key) with its shop. */
public class ShopTest {
    static GameMenu game;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.newGame();
        game = Main.canvas.stage;
    }

    @After
    public void backToTheField() {
        new MenuTest().backToTheField();
    }

    static Object field(String name) throws Exception {
        // Reads a private field declared on GameMenu itself, from the shared game instance.
        Field f = GameMenu.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(game);
    }

    static boolean dialogOpen() throws Exception {
        return ((Boolean) field("dialogOpen")).booleanValue();
    }

    /** Stands next to the sprite whose talk script opens a shop (action 4, operation 0) and talks. */
    static void talkToTheShopKeeper() throws Exception {
        for (int i = 0; i < GameMenu.activeSprites.size(); i++) {
            Sprite s = (Sprite) GameMenu.activeSprites.elementAt(i);
            // A sprite's props[7] is its script slot in gridData; a slot may be null.
            int[] script = GameMenu.gridData[s.props[7]];
            for (int k = 0; script != null && k < script.length; k++) {
                // The action is read from bits 20 to 23 and the operation from bits 17 to 19, the
                // same layout ScriptRulesTest's w writes.
                if ((script[k] >> 20 & 15) == 4 && (script[k] >> 17 & 7) == 0) {
                    // Moves him to the cell east of the keeper before talking.
                    game.player.moveTo(s.props[0] + 1, s.props[1], true);
                    game.player.setAction(3, 0);
                    // The second key must find the keeper's line shown: state 13 takes no keys.
                    MenuTest.press(-5);
                    TalkTest.shown("dialog");
                    MenuTest.press(-5);
                    Emulator.waitState(7);
                    return;
                }
            }
        }
        // Reached only when no sprite of the level has a shop word.
        throw new AssertionError("no shop keeper on this level");
    }

    static int gold() {
        return game.player.stats[10];
    }

    @Test
    public void shopKeeperSellsForThePriceAndBuysForAFifth() throws Exception {
        MenuTest.bag(9);
        ItemTable.inventory[0][1] = 3;
        game.player.stats[10] = 250;
        talkToTheShopKeeper();
        assertFalse("buy and sell tabs", Main.canvas.singleTab);
        // the first category row, its first item: 青铜剑 for 200
        MenuTest.press(-2, -4);
        assertTrue(MenuTest.tip(), MenuTest.tip().startsWith("$3青铜剑$"));
        MenuTest.press(-5);
        // 250 - 200 leaves 50 gold after the purchase.
        assertEquals("花费$1200$金币购买此物品吗?", MenuTest.tip());
        MenuTest.press(-5);
        assertEquals(50, gold());
        assertEquals(1, ItemTable.countItem(2));
        MenuTest.press(-5);
        assertFalse(dialogOpen());
        // up to the rows, up to the tabs, the sell tab, its bag grid: 金创药 (20) in row 0
        MenuTest.press(-1, -1, -4, -2, -5);
        assertEquals("$1确定定要出售此物品吗？$", MenuTest.tip());
        assertEquals(3, ItemTable.inventory[0][1]);
        MenuTest.press(-5);
        // Selling pays a fifth of the price: 20 / 5 = 4, so 50 + 4 = 54.
        assertEquals(54, gold());
        assertEquals(2, ItemTable.inventory[0][1]);
        // Closes the tip, then the back key leaves the shop for the field, state 6.
        MenuTest.press(-5, -7);
        assertEquals(6, Emulator.state());
    }

    @Test
    public void aFullBagOrTooLittleGoldBuysNothingAndTooLittleOffersFee7() throws Exception {
        MenuTest.bag();
        for (int i = 0; i < ItemTable.inventorySize; i++) {
            // Every slot holds item 14, so no free slot is left for a purchase.
            ItemTable.inventory[i][0] = 14;
            ItemTable.inventory[i][1] = 1;
        }
        game.player.stats[10] = 1000;
        talkToTheShopKeeper();
        MenuTest.press(-2, -4, -5);
        assertEquals("$1背包已满!$", MenuTest.tip());
        MenuTest.press(-5);
        assertFalse(dialogOpen());
        assertEquals(1000, gold());
        MenuTest.bag();
        // One gold short of the 200 price.
        game.player.stats[10] = 199;
        MenuTest.press(-5);
        assertEquals("$1金钱不足!$", MenuTest.tip());
        MenuTest.key(-5);
        MenuTest.waitShown(PagedDialog.getInstance());
        // The shortfall offers fee 7 in a separate PagedDialog screen; -7 declines it and nothing
        // is bought.
        assertEquals(7, PagedDialog.getInstance().feeIndex);
        MenuTest.key(-7);
        MenuTest.waitShown(Main.canvas);
        Emulator.ticks(3);
        assertFalse(dialogOpen());
        assertEquals(7, Emulator.state());
        assertEquals(199, gold());
        assertEquals(0, ItemTable.countItem(2));
    }

    @Test
    public void quickMenuSwallowsItsFirstKeyOpensTheMallShopAndUnpaidFees() throws Exception {
        MenuTest.press(-7);
        // The right soft key opens the quick menu, state 11.
        assertEquals(11, Emulator.state());
        assertEquals("商城", Main.canvas.menuLabels[0]);
        MenuTest.press(-2);
        // Its first key is swallowed: the selection stays at 0.
        assertEquals("swallowed", 0, game.slotIds[0]);
        MenuTest.press(-5);
        assertEquals(7, Emulator.state());
        assertTrue("buy only", Main.canvas.singleTab);
        int[] items = (int[]) field("shopItemIds");
        assertNotNull(items);
        String[] row = {""};
        GameEngine.readRecord(Main.canvas.shopData, 4, 0, 0, row, false);
        // The mall shop lists the first field of row 0 of shopData record 4 as its first item.
        assertEquals(GameEngine.toInt(GameEngine.split(row[0])[0]), items[0]);
        MenuTest.press(-7);
        assertEquals(6, Emulator.state());
        // entry 1, fee 0 (a new map): unpaid, so its fee dialog
        MenuTest.press(-7, -2, -2);
        // The first -2 is swallowed again, so the second selects entry 1.
        assertEquals(1, game.slotIds[0]);
        MenuTest.key(-5);
        MenuTest.waitShown(PagedDialog.getInstance());
        assertEquals(Main.canvas.menuIds[1], PagedDialog.getInstance().feeIndex);
        MenuTest.key(-7);
        MenuTest.waitShown(Main.canvas);
        Emulator.ticks(3);
        assertEquals(11, Emulator.state());
        MenuTest.press(-7);
        assertEquals(6, Emulator.state());
    }
}
