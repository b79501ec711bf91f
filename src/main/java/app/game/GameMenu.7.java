package app.game;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameMenu implements Tables {
    protected GameEngine engine;
    protected Vector entries;
    protected short[] cells;
    protected byte[] flags;
    protected byte[] tileSize = new byte[]{16, 16};
    protected short[] coords;
    protected static short[][] tileTable;
    protected static int[] counters = new int[4];
    protected ItemTable player;
    protected Vector effects;

    long lastTick2 = 0;
    /**
     * Four unit steps, one per direction.
     */
    static byte[][] directions = new byte[][]{
            {0, 1},
            {1, 0},
            {0, -1},
            {-1, 0}
    };

    /**
     * Rows are picked by an item's inventory value / 4, and column 2 is a success chance in
     * percent.
     */
    public short[][] costTable = new short[][]{
            {2, 200, 50},
            {5, 500, 20},
            {10, 1000, 10}
    };
    public int coinCount = 0;

    int sideIndex;
    private int pageIndex;
    private boolean closing;
    private int cursor2;
    private String[] labels2;
    int cursor;
    short[] frames;
    private int[] colors;
    private int menuCols;
    private int buttonCount;
    private int animTick;
    private int animOffset;
    private int frameTick;
    private int frameIndex3;
    private int bobTick;
    private int bobOffset;
    private int dropX;
    private int dropY;
    private boolean active2;
    private int clicks;
    private int selectedCol;
    private static int lastTick = 0;
    private static boolean dialogOpen = false;
    private static boolean confirmPending = false;
    public static byte currentSide = -1;

    private String[] lines;
    private int slideY;
    private int barValue;
    private int barMax;
    private int errorCode;
    private int fadeStep;
    static String[] tooltip = null;
    int idleTicks;
    public long deadline;
    public boolean moved;
    private boolean canRepeat;
    private int holdFrames;
    private int holdCount;
    private int heldKey;
    private int category;
    public byte detailState;
    private static int[] moveHistory;
    private int lineScroll;
    private int capturedCount;
    public byte facing;
    private byte prevTurn;
    private byte cursorIndex;
    public byte facingAlt;


    private void drawArrows(Graphics g, int x0, int y0, int x1, int y1) {

        this.animTick++;
        // tick % 10 is above 5 on 4 of every 10 frames, so the offset rises from 0 to 4 and falls
        // back to 0 each cycle.
        if (this.animTick % 10 > 5) {
            this.animOffset++;
        } else if (this.animOffset > 0) {
            this.animOffset--;
        }

        int x0x = x0 + this.animOffset;
        int y0x = x1 - this.animOffset;

        this.engine.drawFrame(g, this.engine.uiSprites, x0x, y0, 7, 0xFFFFFFFF);
        this.engine.drawFrame(g, this.engine.uiSprites, y0x, y1, 8, 0xFFFFFFFF);
    }

    private void drawAnimatedIcon(Graphics g, Vector obj, int x, int y, int interval) {
        if (obj == null) {
            return;
        }

        short[] data = (short[]) obj.elementAt(1);
        int total = data.length;
        // interval must be positive, and the frame count is the length of element 1. frameIndex3
        // and frameTick are shared by every icon drawn through this method.
        if (this.frameTick % interval == 0) {
            this.frameIndex3 = (this.frameIndex3 + 1 < total) ? (this.frameIndex3 + 1) : 0;
        }
        this.engine.drawFrame(g, obj, x, y, this.frameIndex3, 0xFFFFFFFF);

        this.frameTick++;
        // Wrapping to 0 lands on a multiple of every interval, so a frame step always follows the
        // wrap.
        if (this.frameTick > 300) {
            this.frameTick = 0;
        }
    }

    private void drawBobArrows(Graphics g, int x0, int y0, int x1, int y1) {
        x0 -= 5;

        this.bobTick++;
        if (this.bobTick % 10 > 5) {
            this.bobOffset++;
        } else if (this.bobOffset > 0) {
            this.bobOffset--;
        }

        int xL = x0 + this.bobOffset;
        int xR = x1 - this.bobOffset;

        this.engine.drawFrame(g, this.engine.uiSprites, xL, y0, 13, 2);
        this.engine.drawFrame(g, this.engine.uiSprites, xR, y1, 13, 3);
    }

    private void drawSelectionFrame(Graphics g, int x, int y, int w, int h, boolean small) {
        int xLeft = x;

        int yUp = y + h - 9;

        int xRight = x + w - 9;
        int yDown = y;
        int xRightB = xRight;
        int yDownB = yUp;
        if (small) {
            // the four corners pulse outwards and back
            this.dropX++;
            // Corners move out on 2 of every 6 frames and in on the other 4, so dropY stays
            // between 0 and 2.
            if (this.dropX % 6 > 3) {
                this.dropY++;

                x -= this.dropY;
                y -= this.dropY;

                xLeft -= this.dropY;
                yUp += this.dropY;

                xRight += this.dropY;
                yDown -= this.dropY;

                xRightB += this.dropY;
                yDownB += this.dropY;
            } else {
                if (this.dropY > 0) {
                    this.dropY--;
                }

                x += this.dropY;
                y += this.dropY;

                xLeft += this.dropY;
                yUp -= this.dropY;

                xRight -= this.dropY;
                yDown += this.dropY;

                xRightB -= this.dropY;
                yDownB -= this.dropY;
            }
        }

        this.engine.drawFrame(g, this.engine.uiSprites, x, y, 4, 0);
        this.engine.drawFrame(g, this.engine.uiSprites, xLeft, yUp, 4, 1);
        this.engine.drawFrame(g, this.engine.uiSprites, xRight, yDown, 4, 2);
        this.engine.drawFrame(g, this.engine.uiSprites, xRightB, yDownB, 4, 3);
    }

    private int drawTabs(Graphics g) {
        int x = (GameEngine.screenWidth - 176) / 2;
        int y = (GameEngine.screenHeight - 208) / 2;

        int tabX = x + 1;
        g.setColor(134161);
        g.fillRect(x, y, 176, 208);
        this.engine.drawBox(g, 2, x - 4, y - 4, 184, 216, 134161, 0, 0, 0);
        int j = 0;
        int k = 0;
        // Six tabs at a 29 px pitch take 174 px, which fits the 176 px panel after the 1 px
        // offset.
        for (int i = 0; i < 6; i++) {
            if (this.pageIndex != i) {
                this.engine.drawBox(g, 1, tabX + i * 29, y + 5, 28, 28, 11791103, 0, 0, 0);
                this.engine.drawFrame(g, this.engine.uiSprites, tabX + i * 29 + 6, y + 5 + 4, 15, i);
            } else {
                j = tabX + i * 29;
                k = y + 5 - 3;
            }
        }
        // the selected tab is drawn last, raised above the others
        this.engine.drawBox(g, 1, j, k, 28, 28, 11791103, 0, 0, 0);
        this.engine.drawFrame(g, this.engine.uiSprites, j + 6, k + 4, 15, this.pageIndex);
        drawSelectionFrame(g, j, k, 28, 28, this.sideIndex == 0);
        // This is the bottom of the tab row, 33 px below the panel top.
        return y + 5 + 28;
    }

    private void drawContent(Graphics g) {
        int x = (GameEngine.screenWidth - 176) / 2;
        int y = (GameEngine.screenHeight - 208) / 2;

        int y1 = drawTabs(g) + 4;
        // The body runs from below the tabs to the panel bottom. y1 is 37 px below the top, so the
        // body is 171 px tall.
        this.engine.drawBox(g, 0, x, y1, 176, 208 - (y1 - y), -50, 4, 2, 0);
        int x1 = x + 45;
        int y2 = y1 + 6 + 2;
        // Five rows, each 25 px tall with a 2 px gap.
        for (int i = 0; i < 5; i++) {
            this.engine.drawBox(g, 1, x1, y2 + i * 27, 85, 25, 11791103, 0, 0, 0);
            this.engine.drawFrame(g, this.engine.uiSprites, GameEngine.screenWidth / 2, y2 + i * 27 + 3, 14, i);
            if (this.cursor == i) {
                int yRight = y2 - 2 + i * 27 + 3;
                int xRight = x1 + 6 + 85;
                int yLeft = y2 - 2 + i * 27 + 3;
                int xLeft = x1 - 6 - 18;
                // This shares bobTick and bobOffset with drawBobArrows, so drawing both in one
                // frame advances the bob twice.
                this.bobTick++;
                if (this.bobTick % 10 > 5) {
                    this.bobOffset++;
                } else if (this.bobOffset > 0) {
                    this.bobOffset--;
                }
                this.engine.drawFrame(g, this.engine.uiSprites, xLeft + this.bobOffset, yLeft, 13, 0);
                this.engine.drawFrame(g, this.engine.uiSprites, xRight - this.bobOffset, yRight, 13, 1);
            }
        }
        drawArrows(g, x, y + 208, x + 176, y + 208);
    }

    private void handleConfirmKey(int key) {
        // fill the progress bar first, then decide the outcome once it is full
        if (lastTick != 5 && lastTick != 6) {
            if (this.barValue < this.barMax) {
                // The bar gains 10 on every third call. With barMax 100 and selectedCol starting
                // at 0 it fills on the 28th call, and the next call decides the outcome.
                if (this.selectedCol % 3 == 0) {
                    this.barValue += 10;
                }
                this.selectedCol++;
            } else {
                // With feature bit 1 set, the upgrade always succeeds. Otherwise the percent
                // chance is costTable column 2 at row inventory[cursor][2] / 4: values 0-3 give
                // 50, 4-7 give 20, 8-11 give 10.
                if ((GameEngine.featureFlags >> 1 & 0x1) != 0) {
                    lastTick = 5;
                    tooltip = this.engine.wrapText(this.labels2[7], '|', 100);
                } else if (randomBelow(100) < this.costTable[ItemTable.inventory[cursor][2] / 4][2]) {
                    lastTick = 5;
                    tooltip = this.engine.wrapText(this.labels2[7], '|', 100);
                } else {
                    lastTick = 6;
                    tooltip = this.engine.wrapText(this.labels2[8], '|', 100);
                }
                dialogOpen = true;
                this.barValue = this.barMax;
            }
        }
        switch (key) {
            // Back keys are ignored while confirming.
            case -8:
            case -7:
                return;
            case -6:
            case -5:
            case '5':
                // 5 means success and 6 failure. Both reset the shared state and save before
                // leaving.
                if (lastTick == 5) {
                    this.engine.resetPopup();
                    this.player.finishUpgrade(this.cursor, true);
                    dialogOpen = false;
                    lastTick = 0;
                    this.barValue = 0;
                    confirmPending = false;
                    this.closing = false;
                    saveGame();
                    return;
                }
                if (lastTick == 6) {
                    this.engine.resetPopup();
                    this.player.finishUpgrade(this.cursor, false);
                    dialogOpen = false;
                    lastTick = 0;
                    this.barValue = 0;
                    confirmPending = false;
                    this.closing = false;
                    saveGame();
                    if (((GameEngine.featureFlags >> 1) & 0x1) == 0
                            && !PagedDialog.getInstance().show(Main.instance, 0, 1)) {
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    public final void updateTimers() {
        long time4 = System.currentTimeMillis();
        // Each slot counts down by one per second and expires one step after going negative. A
        // value of 3 becomes 2, 1, 0, -1 and is cleared on the fifth check, ending buff 7 or 8.
        if ((time4 - lastTick2) >= 1000) {
            for (int i6 = 0; i6 < 2; i6++) {
                if (Tables.buffer[i6] < 0) {
                    Tables.buffer[i6] = 0;
                    if (ItemTable.buffs[i6 + 7][0] != 0) {
                        player.removeBuff(i6 + 7);
                    }
                } else {
                    Tables.buffer[i6]--;
                    // lastTick2 only moves while a slot is still counting, so once both have
                    // expired every call passes the time check.
                    lastTick2 = System.currentTimeMillis();
                }
            }
        }
    }

    private void drawPulseBorder(Graphics g, int x, int y, int xx, int yy, int modulo, int phaseShift) {
        g.setClip(x, y, 24 + 2, 24 + 2);
        for (int i = 0; i < 18; i++) {
            // top edge (two rows)
            if (phaseShift == 0) {
                // Green ramps with position plus errorCode. With errorCode 0, i = 0 gives 0 and i
                // = 1 gives 240. Phase 0 shades red to yellow, phase 1 black to green, and any
                // other value keeps the current color.
                g.setColor(255, 255 * ((18 - i + this.errorCode) % 18) / 18, 0);
            } else if (phaseShift == 1) {
                g.setColor(0, 255 * ((18 - i + this.errorCode) % 18) / 18, 0);
            }
            g.fillRect(x + i, y, 1, 2);
            // bottom edge (two rows)
            g.fillRect(x + 18 - 1 - i, y + 18, 1, 2);
        }
        for (int i = 0; i < 18; i++) {
            // right edge (two columns)
            if (phaseShift == 0) {
                g.setColor(255, 255 * ((18 - i + this.errorCode) % 18) / 18, 0);
            } else if (phaseShift == 1) {
                g.setColor(0, 255 * ((18 - i + this.errorCode) % 18) / 18, 0);
            }
            g.fillRect(x + 18 - 1, y + i, 2, 1);
            // left edge (two columns)
            g.fillRect(x, y + 18 - 1 - i, 2, 1);
        }

        // modulo must be nonzero. errorCode advances once every modulo frames, so the gradient
        // crawls around the border; both counters wrap at 1000.
        if (this.fadeStep % modulo == 0) {
            this.errorCode++;
        }
        this.fadeStep++;
        if (this.fadeStep >= 1000) {
            this.fadeStep = 0;
        }
        if (this.errorCode >= 1000) {
            this.errorCode = 0;
        }
    }

    private void drawScrollText(Graphics g, String[] lines, int x, int y, int w, int h, int colorIdx, boolean animate) {
        // Text taller than the box scrolls up 2 px per frame until the overflow is shown, then
        // back to 0, and repeats. Ten 12 px lines in a 100 px box overflow by 20, so idleTicks
        // swings between 0 and -22.
        if (lines.length * engine.lineHeight > h) {
            if (this.canRepeat) {
                this.idleTicks -= 2;
                if (this.idleTicks < -(lines.length * engine.lineHeight - h)) {
                    this.canRepeat = false;
                }
            } else {
                this.idleTicks += 2;
                if (this.idleTicks >= 0) {
                    this.canRepeat = true;
                }
            }
        }

        this.engine.drawBox(g, 2, x, y, w, h, 11791103, 0, 0, 0);
        g.setClip(x, y, w, h);
        if (animate) {
            if (!this.engine.popupReady) {
                // The popup grows by a third of its size every second frame. With w = 100 the
                // width goes 33, 66, 99, 132 and is clamped to 100 on the fourth step, which marks
                // the popup ready.
                if (this.holdFrames % 2 == 0) {
                    this.holdCount += w / 3;
                    this.heldKey += h / 3;
                    this.slideY = y + (h - this.heldKey) / 2;
                    if (this.holdCount >= w) {
                        this.holdCount = w;
                        this.heldKey = h;
                        this.slideY = y;
                        this.engine.popupReady = true;
                        this.holdFrames = 0;
                    }
                }
                this.holdFrames++;
            } else {
                // Once ready, each line is centred on the screen, not within x and w.
                for (int i1 = 0; i1 < lines.length; i1++) {
                    this.engine.drawText(g, lines[i1],
                            (GameEngine.screenWidth - this.engine.textWidth(lines[i1], true) >> 1) + 3,
                            this.slideY + i1 * this.engine.lineHeight + 3 + this.idleTicks,
                            0, this.colors[0]);
                }
            }
        } else {
            for (int i1 = 0; i1 < lines.length; i1++) {
                this.engine.drawText(g, lines[i1], x + 3, y + i1 * this.engine.lineHeight + 3 + this.idleTicks, 0, this.colors[colorIdx]);
            }
        }
        // Restores the full-screen clip for later drawing.
        g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
    }


    private void drawMenu(Graphics dialog, int x0x, int y0x, String[] labels, int highlightIndex) {
        if (labels == null) {
            return;
        }

        int[] widths = new int[labels.length];
        int maxW = this.engine.measureLines(labels, widths, false);
        int boxW = maxW + 16;
        int boxH = labels.length * this.engine.lineHeight + 16;

        // The box is centred with 8 px padding on each side. Each label is centred within the
        // widest one, whose width measureLines returns.
        int x0 = (GameEngine.screenWidth - boxW) / 2;
        int y0 = (GameEngine.screenHeight - boxH) / 2;
        int x11 = x0 + 8;
        int textY = y0 + (boxH - labels.length * this.engine.lineHeight) / 2;

        this.engine.drawBox(dialog, 2, x0, y0, boxW, boxH, 11791103, 0, 0, 0);

        for (int k5 = 0; k5 < labels.length; k5++) {
            // The highlighted row gets a filled bar and red text.
            if (k5 == this.cursor2) {
                dialog.setColor(540757);
                dialog.fillRect(x0 + 2, textY + k5 * this.engine.lineHeight, boxW - 4, this.engine.lineHeight);
                dialog.setColor(255, 0, 0);
            } else {
                dialog.setColor(0);
            }
            dialog.drawString(labels[k5], x11 + (maxW - widths[k5]) / 2, textY + k5 * this.engine.lineHeight, 0);
        }
    }

    private void selectCategory(int input, int currentCategory, boolean hasSelection) {
        // category is stored before loadSlots runs because loadSlots reads it to pick the entry.
        this.category = currentCategory;

        switch (input) {
            case 0:
                loadSlots(0, 25, this.engine.shopData);
                accessStat(0, 7, true);
                break;
            case 1:
                loadSlots(0, 20, this.engine.extraShopData);
                accessStat(0, 8, true);
                break;
        }
    }

    private void handleKey2(int key) {
        switch (key) {
            case -1:
            case '2':
                if (this.cursor > 0) {
                    this.cursor--;
                } else if (this.cursor == 0) {
                    // moving up from the first row leaves the screen
                    this.engine.changeScreen(0);
                    this.active2 = false;
                }
                return;
            case -2:
            case '8':
                // Settings rows run 0 to 2.
                if (this.cursor < 2) {
                    this.cursor++;
                }
                return;
            case -3:
            case '4':
                if (this.cursor == 0) {
                    // Only the left key counts clicks.
                    this.clicks++;
                    GameEngine.dirty = !GameEngine.dirty;
                    this.engine.applySettings();
                } else if (this.cursor == 1) {
                    // Sizes move in steps of 20 and stay within 0 to 80 when they start on a
                    // multiple of 20.
                    if (Tables.sizes[0] > 0) {
                        Tables.sizes[0] -= 20;
                    }
                } else if (this.cursor == 2) {
                    if (Tables.sizes[1] > 0) {
                        Tables.sizes[1] -= 20;
                    }
                }
                return;
            case -4:
            case '6':
                if (this.cursor == 0) {
                    GameEngine.dirty = !GameEngine.dirty;
                    this.engine.applySettings();
                } else if (this.cursor == 1) {
                    if (Tables.sizes[0] < 80) {
                        Tables.sizes[0] += 20;
                    }
                } else if (this.cursor == 2) {
                    if (Tables.sizes[1] < 80) {
                        Tables.sizes[1] += 20;
                    }
                }
                return;
            case -7:
            case -8:
                this.engine.changeScreen(0);
                this.active2 = false;
                return;
        }
    }

    private void setRow(int idx) {
        this.prevTurn = (byte) idx;
        loadSlots(idx, 25, this.engine.shopData);
    }

    private void handleShopKey(int key) {
        // facing: 0 buys, 1 sells; facingAlt is the focus level (0 tabs, 1 rows, 2 item grid)
        int prevCursor = (int) this.cursorIndex;
        this.engine.resetPopup();

        // While a dialog is open, movement keys are swallowed so the cursor cannot change under a
        // pending purchase or sale.
        if (dialogOpen) {
            switch (key) {
                case -1:
                case -2:
                case -3:
                case -4:
                case '2':
                case '8':
                case '4':
                case '6':
                    return;
            }
        }

        switch (key) {
            case -8:
            case -7:
                // With a dialog open, back only closes the dialog. Otherwise it clears every focus
                // level and nulls moveHistory, so the next loadSlots allocates it afresh.
                if (dialogOpen) {
                    dialogOpen = false;
                    currentSide = -1;
                    break;
                }
                dialogOpen = false;
                currentSide = -1;
                this.facingAlt = -1;
                this.facing = -1;
                this.prevTurn = -1;
                this.cursorIndex = -1;
                moveHistory = null;
                this.detailState = 0;
                accessStat(0, 6, true);
                this.engine.resetPopup();
                this.engine.busy = false;
                return;
            case -5:
            case -6:
            case '5':
                // Buy flow runs on currentSide. The first press opens a dialog set to 2
                // (affordable, room in the bag), 0 (bag full) or 1 (too little of stat 10). A
                // press at 2 pays, adds the item and moves to 3; a press at 3 or 1 closes it.
                if (this.facingAlt == 2) {
                    if (this.facing == 0) {
                        if (moveHistory[(int) this.cursorIndex] != 0 && this.facingAlt == 2) {
                            int cost5 = this.player.itemAttribute(moveHistory[(int) this.cursorIndex], 9, null);
                            if (!dialogOpen) {
                                dialogOpen = true;
                                this.moved = false;
                                this.idleTicks = 0;
                                this.engine.popupReady = false;
                                if (this.player.getStat(10) >= cost5) {
                                    if (!ItemTable.isBagFull()) {
                                        this.labels2 = engine.split(GameEngine.texts[26]);
                                        tooltip = this.engine.wrapText(this.labels2[0] + "$1" + cost5 + "$" + labels2[1] + labels2[2], '|', 100);
                                        idleTicks = 0;
                                        currentSide = 2;
                                    } else {
                                        currentSide = 0;
                                        tooltip = this.engine.wrapText("$1\u80cc\u5305\u5df2\u6ee1!$", '|', 100);
                                        idleTicks = 0;
                                    }
                                } else {
                                    currentSide = 1;
                                    tooltip = this.engine.wrapText("$1\u91d1\u94b1\u4e0d\u8db3!$", '|', 100);
                                    idleTicks = 0;
                                }
                            } else if (currentSide == 2) {
                                this.player.addStat(-cost5, 10);
                                this.player.addItem(moveHistory[(int) this.cursorIndex], 0);
                                currentSide = 3;
                                this.engine.popupReady = false;
                                tooltip = this.engine.wrapText("$1\u8d2d\u4e70\u6210\u529f!\u8bf7\u68c0\u67e5\u80cc\u5305$", '|', 100);
                                idleTicks = 0;

                            } else if (currentSide == 3) {
                                dialogOpen = false;
                                currentSide = -1;
                            } else if (currentSide == 1) {
                                if (GameEngine.config[7][3] != 0 && ((GameEngine.featureFlags >> 7) & 0x1) == 0) {
                                    PagedDialog.getInstance().show(Main.instance, 0, 7);
                                }
                                dialogOpen = false;
                                currentSide = -1;
                            }
                        }
                    } else if (this.facing == 1 && this.facingAlt == 2) {
                        // Sell flow: the first press asks for confirmation (state 0). The second
                        // adds a fifth of attribute 9 to stat 10, so 250 gives 50, then removes
                        // the item and moves to state 2.
                        short itemId6 = ItemTable.inventory[(int) this.cursorIndex][0];
                        if (itemId6 != 0) {
                            if (currentSide == -1) {
                                dialogOpen = true;
                                this.moved = false;
                                this.engine.popupReady = false;
                                currentSide = 0;
                                tooltip = this.engine.wrapText("$1确定定要出售此物品吗？$", '|', 100);
                                idleTicks = 0;
                            } else if (currentSide == 0) {
                                dialogOpen = true;
                                this.moved = false;
                                this.player.stats[10] += this.player.itemAttribute(itemId6, 9, null) / 5;
                                ItemTable.removeItem(cursorIndex);
                                this.engine.popupReady = false;
                                currentSide = 2;
                                idleTicks = 0;
                                tooltip = this.engine.wrapText("获得" + this.player.itemAttribute(itemId6, 9, null) / 5 + "金币", '|', 100);

                            } else {
                                dialogOpen = false;
                                currentSide = -1;
                            }
                        } else if (currentSide == 2) {
                            // After a sale the slot is empty, so the closing press lands here
                            // rather than in the branch above.
                            dialogOpen = false;
                            currentSide = -1;
                        }
                    }
                }
                break;
            case -4:
            case '6':
                switch (facingAlt) {
                    case 0:
                        if (!engine.busy) {
                            if (facing == 0) {
                                facing = 1;
                                currentSide = -1;
                            } else if (facing == 1) {
                                facingAlt = 1;
                                prevTurn = 0;
                            }
                        }
                        break;
                    case 1:
                        facingAlt = 2;
                        cursorIndex = 0;
                        break;
                    case 2:
                        if (this.facing == 0) {
                            // Right stops at the last column: in the buy grid slot 3 stays at 3,
                            // while 4 goes to 5.
                            if (cursorIndex % 4 < 3) {
                                cursorIndex++;
                            }
                        } else {
                            if (cursorIndex % 6 < 5) {
                                cursorIndex++;
                            }
                        }

                        moved = true;
                        idleTicks = 0;
                        deadline = System.currentTimeMillis();
                        break;
                }
                break;
            case -3:
            case '4':
                switch (facingAlt) {
                    case 0:
                        if (facing == 1) {
                            facing = 0;
                            currentSide = -1;
                        }
                        break;
                    case 2:
                        // Left steps back across row boundaries, e.g. from 4 to 3. Only slot 0 of
                        // the buy grid returns to the row list.
                        if (cursorIndex > 0) {
                            cursorIndex--;
                        } else if (facing == 0) {
                            facingAlt = 1;
                            cursorIndex = -1;
                        }
                        break;
                }
                break;
            case -2:
            case '8':
                switch (facingAlt) {
                    case 0:
                        if (facing == 0) {
                            facingAlt = 1;
                            prevTurn = 0;
                            break;
                        }
                        facingAlt = 2;
                        cursorIndex = 0;
                        moved = true;
                        idleTicks = 0;
                        deadline = System.currentTimeMillis();
                        break;
                    case 1:
                        // Rows run 0 to 3, and each change reloads the slot ids for that row.
                        if (prevTurn < 3) {
                            setRow(prevTurn + 1);
                        }
                        break;
                    case 2:
                        if (facing == 0) {
                            // The buy grid is 4 wide with rows 0 to 4, slots 0 to 19. The sell
                            // grid is 6 wide with rows 0 to 5, slots 0 to 35.
                            if (cursorIndex / 4 < 4) {
                                cursorIndex += 4;
                            }
                        } else {
                            if (cursorIndex / 6 < 5) {
                                cursorIndex += 6;
                            }
                        }

                        moved = true;
                        idleTicks = 0;
                        deadline = System.currentTimeMillis();
                        break;
                }
                break;
            case -1:
            case '2':
                switch (this.facingAlt) {
                    case 1:
                        if (this.prevTurn > 0) {
                            setRow(this.prevTurn - 1);
                        } else if (!this.engine.busy) {
                            this.facingAlt = 0;
                            this.prevTurn = -1;
                            this.cursorIndex = -1;

                            this.moved = false;
                            this.idleTicks = 0;
                        }
                        break;
                    case 2:
                        if (facing == 0) {
                            // Leaving the top grid row goes to the row list when buying and to the
                            // tabs when selling.
                            if (this.cursorIndex / 4 > 0) {
                                this.cursorIndex -= 4;

                                this.moved = true;
                                this.idleTicks = 0;
                                deadline = System.currentTimeMillis();
                            } else {
                                this.cursorIndex = -1;
                                this.facingAlt = 1;
                            }
                        } else {
                            if (this.cursorIndex / 6 > 0) {
                                this.cursorIndex -= 6;

                                this.moved = true;
                                this.idleTicks = 0;
                                deadline = System.currentTimeMillis();
                            } else {
                                this.cursorIndex = -1;
                                this.facingAlt = 0;

                                this.moved = false;
                            }
                        }
                        break;
                }
                break;
        }

        // prevCursor is read before the key is handled, so any cursor move inside the grid while
        // no dialog is up refreshes the detail panel. The facingAlt check keeps a cursor of -1
        // from being used as an index.
        if (facingAlt == 2 && currentSide == -1 && prevCursor != cursorIndex) {
            if (facing == 0) {
                moved = true;
                idleTicks = 0;
                deadline = System.currentTimeMillis();
                detailState = 1;
                engine.showDetail(moveHistory[cursorIndex], 0, 156);
            } else {
                detailState = 2;
                short v7 = ItemTable.inventory[cursorIndex][0];
                engine.showDetail(v7, ItemTable.inventory[cursorIndex][2], 156);
            }
        }
    }

    private void loadSlots(int side, int total, Vector objs) {
        // moveHistory is allocated once, at the first call's size. Later calls only zero it, so
        // their total is ignored and an entry must hold no more ids than that first size.
        if (moveHistory == null) {
            moveHistory = new int[total];
        } else {
            for (int i2 = 0; i2 < moveHistory.length; i2++) {
                moveHistory[i2] = 0;
            }
        }

        String[] data2 = new String[]{""};
        GameEngine.readEntry(objs, category, side, 0, data2, false);
        String[] tokens = engine.split(data2[0]);
        int n = tokens.length;
        // Splitting an empty entry yields one empty token, which counts as no ids and leaves every
        // slot at 0.
        if (n > 1 || (n == 1 && !tokens[0].equals(""))) {
            for (int j = 0; j < n; j++) {
                moveHistory[j] = Integer.parseInt(tokens[j]);
            }
        }
    }

    private void reset(int input) {
        this.sideIndex = 0;
        // sideIndex was just set to 0, so cursor always ends at -1, which drawInfoPage treats as
        // no selected row.
        if (this.sideIndex == 0) {
            this.cursor = -1;
        } else {
            this.cursor = 0;
        }
        counters[3] = 0;
    }

    private void drawInfoPage(Graphics g) {
        if (engine.uiSprites != null) {
            int x = (GameEngine.screenWidth - 176) / 2;
            int y = (GameEngine.screenHeight - 208) / 2;

            int y2 = drawTabs(g) + 4;
            this.engine.drawBox(g, 1, x + 10, y2 + 3, 156, 28, -50, 0, 0, 0);
            if (this.cursor >= 0) {
                drawSelectionFrame(g, x + 10, y2 + 3, 156, 28, this.cursor == 0);
            }
            String[] data = new String[]{""};
            GameEngine.readEntry(this.engine.nameTable, ItemTable.titleIndex, 0, 0, data, false);
            this.engine.drawOutlinedText(g, GameEngine.screenWidth >> 1, y2 + 3 + this.engine.lineHeight / 2, data[0], 17, 1,
                    this.colors[this.menuCols], this.colors[this.buttonCount]);
            int listX = x + 10;
            int listY = y2 + 3 + 28 + 10;
            // The list fills the rest of the 208 px panel. listY is 78 px below the top, leaving
            // 130 px.
            this.capturedCount = 208 - (listY - y);
            this.engine.drawBox(g, 1, listX, listY, 156, this.capturedCount, -50, 0, 0, 0);
            g.setClip(listX, listY, 156, this.capturedCount - 3);
            for (int i = 0; i < this.lines.length; i++) {
                // lineScroll counts whole lines.
                this.engine.drawText(g, this.lines[i], listX + 2, listY + 2 + i * this.engine.lineHeight + this.lineScroll * this.engine.lineHeight, 0, 0xF1E262);
            }
            this.engine.drawScrollBar(g, GameEngine.screenWidth - x - 10, listY, this.capturedCount, this.lines.length * this.engine.lineHeight, this.engine.lineHeight);
        }
    }
}
