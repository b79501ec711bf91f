package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Draws a centred 176x208 menu panel with tab headers and one of two grid pages, and handles its
 * menu keys.
 */
public final class GameMenu implements Tables {
    protected GameEngine engine;
    protected Vector entries;
    protected byte[] tileSize = {16, 16};
    protected static int[][] bitmap;
    protected ItemTable player;
    protected Vector effects;
    private int borderColor;
    private int highlightColor;
    private static boolean dialogOpen = false;
    public static byte currentSide = -1;
    int bonusCount;
    static String[] tooltip = null;
    private int frameLimit;
    public long deadline;
    public boolean tooltipVisible;
    private static int[] colorCodes;
    public byte facing;
    private byte prevTurn;
    private byte cursorIndex;
    /**
     * Which part has the selection frame: 0 the tab headers, 1 the four category buttons, 2 the
     * 4-column grid.
     */
    public byte facingAlt;
    int[] moveHistory;
    static boolean ignoreNextKey;

    public final void drawPanel(Graphics graphics, boolean b) {
        if (this.engine.sprites != null) {
            // Centres the 176x208 panel; a 240-pixel-wide screen gives n = 32. A screen smaller
            // than the panel gives a negative offset.
            final int n = (GameEngine.screenWidth - 176) / 2;
            final int n2 = (GameEngine.screenHeight - 208) / 2;
            final int n3 = (GameEngine.screenHeight - 208) / 2;
            // The outer box is 4 pixels larger on every side and is drawn first, so the inner box
            // covers it and leaves a border.
            this.engine.fillBox(graphics, 2, n - 4, n2 - 4, 176 + 8, 208 + 8, 134161, 0, 0, 0);
            this.engine.fillBox(graphics, 0, n, n3, 176, 208, 134161, 4, 2, 0);
            final int n4 = 40;
            final int n5 = 5;
            int i = 2;
            if (this.engine.singleTab) {
                i = 1;
            }
            // tab headers
            for (int j = 0; j < i; ++j) {
                int n6 = -100;
                if (j == this.facing) {
                    n6 = 11791103;
                }
                this.engine.fillBox(graphics, 1, n + n4 + j * 68, n3 + n5, 16 + 12, 16 + 12, n6, 0, 0, 0);
                this.engine.drawSprite(graphics, this.engine.sprites, n + n4 + 14 + j * 68, n3 + n5 + 14, 5, j + 10);
                // The tab frame only shows while focus is on the tab row, not inside the page.
                if (j == this.facing && this.facingAlt == 0) {
                    this.drawSelectionFrame(graphics, n + n4 + j * 68, n3 + n5, 16 + 12, 16 + 12, true);
                }
            }
            if (this.facing == 1) {
                final int n7 = n + 15;
                final int n8 = n3 + 28;
                final int n9 = n7 + 10;
                final int n10 = n8 + 11;
                int beginIndex = 6;
                for (int k = 0; k < this.bonusCount; ++k) {
                    for (int l = 0; l < 6; ++l) {
                        final int n11 = k * 6 + l;
                        this.engine.drawSprite(graphics, this.engine.sprites, n9 + l * 21, n10 + k * 21, 3, -1);
                        if (n11 < ItemTable.count && ItemTable.slots[n11][0] > 0) {
                            this.engine.drawSprite(graphics, this.engine.sprites, n9 + l * 21 + 10, n10 + k * 21 + 10, 16, this.player.iconFor(ItemTable.slots[n11][0], 2, null) - 1);
                            final String s = "" + ItemTable.slots[n11][1];
                            if (s.length() > 1) {
                                beginIndex = s.length() * beginIndex;
                            }
                            this.engine.drawNumber(graphics, n9 + l * 21 + (20 - beginIndex) - 2, n10 + k * 21 + 12 - 2, ItemTable.slots[n11][1], 1, false);
                        }
                        if (ItemTable.slots[n11][2] != 0) {
                            this.drawPulseBorder(graphics, n9 + l * 21, n10 + k * 21, 18, 18, 2, 0);
                        }
                        if (this.cursorIndex / 6 == k && this.cursorIndex % this.bonusCount == l) {
                            this.drawSelectionFrame(graphics, n9 + l * 21, n10 + k * 21, 20, 20, true);
                        }
                    }
                }
                int n12;
                int n13;
                // With the cursor in the first three rows, the tooltip goes under the grid, 84
                // pixels (4 rows of 21) below its top, and fills the rest of the panel. Otherwise
                // it goes to the top of the panel.
                if (this.cursorIndex / this.bonusCount < 3) {
                    n12 = n10 + 84;
                    n13 = 208 - (n12 - n2);
                }
                else {
                    n12 = n3;
                    n13 = 208 - (n10 + 84 - n2);
                }
                // tooltip stays for frameLimit seconds
                if (GameMenu.tooltip != null && this.tooltipVisible) {
                    if (System.currentTimeMillis() - this.deadline < this.frameLimit * 1000) {
                        if (GameMenu.tooltip != null) {
                            this.drawScrollText(graphics, GameMenu.tooltip, n, n12, 176, n13, this.highlightColor, false);
                        }
                    }
                    else {
                        // Once the time is up, the deadline is restarted and the tooltip is
                        // hidden, so it stays hidden until tooltipVisible is set again.
                        this.deadline = System.currentTimeMillis();
                        this.tooltipVisible = false;
                    }
                }
            }
            else if (this.facing == 0 || this.facing == -1) {
                final int n14 = n + 58 + 6;
                final int n15 = 4;
                new StringBuffer().append("").append(this.player.values[10]).toString();
                this.engine.drawSprite(graphics, this.engine.sprites, n14, n3 + n5 + 28 + n15, 16, 22);
                this.engine.drawNumber(graphics, n14 + 16, n3 + n5 + 28 + n15 + 4, this.player.values[10], 1, false);
                final int n16 = n + 12;
                // The four category buttons sit on a 26-pixel pitch, and the selection frame is
                // drawn only while facingAlt is 1.
                final int n17 = n3 + n5 + 28 + (208 - (n3 + n5) + 28 - 104) / 2;
                for (int n18 = 0; n18 < 4; ++n18) {
                    int n19 = -100;
                    if (n18 == this.prevTurn) {
                        n19 = 11791103;
                    }
                    this.engine.fillBox(graphics, 2, n16 - 2, n17 + n18 * 26, 42 - 3, 24 - 1, n19, 0, 0, 0);
                    this.engine.drawSprite(graphics, this.engine.sprites, n16 + 19, n17 + 11 + n18 * 26, 5, n18 + 12);
                    if (n18 == this.prevTurn && this.facingAlt == 1) {
                        this.drawSelectionFrame(graphics, n16 - 2, n17 + n18 * 26, 42 - 3, 24 - 1, true);
                    }
                }
                final int n20 = n16 + 42 - 3 + 10;
                final int n21 = n17 + 10;
                for (int n22 = 0; n22 < 5; ++n22) {
                    for (int n23 = 0; n23 < 4; ++n23) {
                        // Cell index is row * 4 + column, from 0 to 19, so colorCodes must hold at
                        // least 20 entries.
                        final int n24 = (n22 << 2) + n23;
                        this.engine.drawSprite(graphics, this.engine.sprites, n20 + n23 * 21, n21 + n22 * 21, 3, -1);
                        if (n24 == this.cursorIndex && this.facingAlt == 2) {
                            this.drawSelectionFrame(graphics, n20 + n23 * 21, n21 + n22 * 21, 20, 20, true);
                        }
                        if (GameMenu.colorCodes[n24] != 0) {
                            this.engine.drawSprite(graphics, this.engine.sprites, n20 + n23 * 21 + 10, n21 + n22 * 21 + 10, 16, this.player.iconFor(GameMenu.colorCodes[n24], 2, null) - 1);
                        }
                    }
                }
                int n25;
                int n26;
                // A cursor in the top two rows puts the tooltip at the bottom of the panel. With a
                // lineHeight of 12 it is 41 pixels high and starts at n2 + 167.
                if (this.cursorIndex / 4 < 2) {
                    n26 = 3 * this.engine.lineHeight + 5;
                    n25 = n2 + (208 - n26);
                }
                else {
                    n25 = n3;
                    n26 = 3 * this.engine.lineHeight + 5;
                }
                if (GameMenu.tooltip != null && this.facingAlt == 2 && this.tooltipVisible) {
                    if (System.currentTimeMillis() - this.deadline < this.frameLimit * 1000) {
                        if (GameMenu.tooltip != null) {
                            this.drawScrollText(graphics, GameMenu.tooltip, n, n25, 176, n26, this.highlightColor, false);
                        }
                    }
                    else {
                        this.deadline = System.currentTimeMillis();
                        this.tooltipVisible = false;
                    }
                }
            }
            // Drawn last, so the dialog box covers both pages and the tabs.
            if (GameMenu.dialogOpen) {
                this.drawScrollText(graphics, GameMenu.tooltip, (GameEngine.screenWidth - 140) / 2, (GameEngine.screenHeight - 60) / 2, 140, 60, this.borderColor, true);
            }
        }
    }

    private void handleKey3(final int n) {
        if (n != 0) {
            // the first key after opening is swallowed
            if (GameMenu.ignoreNextKey) {
                // Runs before the switch, so the keys below act on the position after the move.
                this.moveHistory[0] = GameEngine.moveCursor(this.moveHistory[0], this.engine.menuLabels.length, n, 12, 1, this.engine.menuLabels.length);
                switch (n) {
                    // The empty case has no break, so -8 does the same as -7.
                    case -8: {}
                    case -7: {
                        // Clears the menu selection and leaves the cursor off every entry.
                        this.moveHistory[0] = -1;
                        this.accessStat(0, 6, true);
                        this.player.update();
                        break;
                    }
                    case -6:
                    case -5:
                    // 53 is the key code of the 5 key.
                    case 53: {
                        if (this.moveHistory[0] == 0) {
                            this.engine.singleTab = true;
                            // Entry 0 opens the panel on its first tab with focus on the category
                            // buttons. The break still reaches the refresh after the switch, so
                            // the screen is refreshed twice.
                            this.selectCategory(0, 4, false);
                            this.prevTurn = 0;
                            this.facing = 0;
                            this.facingAlt = 1;
                            GameMenu.currentSide = -1;
                            this.engine.refresh();
                            break;
                        }
                        if (this.engine.menuIds[this.moveHistory[0]] == 3) {
                            // With fewer than 6 used slots this returns without a refresh and
                            // clears ignoreNextKey, so the next key press is swallowed again.
                            if (ItemTable.usedSlots() < 6) {
                                GameMenu.ignoreNextKey = false;
                                return;
                            }
                            Navigator.getInstance().open(Main.instance, 0, this.engine.menuIds[this.moveHistory[0]]);
                        }
                        else if ((GameEngine.unlockedMask >> this.engine.menuIds[this.moveHistory[0]] & 0x1) == 0x0) {
                            Navigator.getInstance().open(Main.instance, 0, this.engine.menuIds[this.moveHistory[0]]);
                        }
                        this.engine.setScreen(GameEngine.mainScreen);
                        this.moveHistory[0] = 0;
                        break;
                    }
                    default:
                        break;
                }
                this.engine.refresh();
            }
            else {
                // A nonzero key that arrives while the flag is clear is used only to arm it.
                GameMenu.ignoreNextKey = true;
            }
        }
    }
}
