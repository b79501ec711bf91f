package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Holds the level grid, sprite lists and scrolling background for one session, and saves that
 * state to a record store named by gameName. Tables.buffer is saved and loaded along with it.
 */
public final class GameMenu implements Tables {
    protected GameEngine engine;
    private boolean active = true;
    private String gameName = "game";
    protected Vector entries;
    protected short[] cells;
    protected byte[] flags;
    protected byte[] tileSize = {15 + 1, 15 + 1};
    protected int[] bitMasks;
    protected static short[][] tileTable;
    protected static int[][] bitmap;
    protected short[] viewport;
    protected byte dirtyMask = 127;
    private short[] bounds;
    private short[] altTiles;
    private boolean idle = true;
    private static byte[][] cellData;
    static short[][] cellExtras;
    private static byte[][] extraData;
    private static boolean[] visited;
    protected static int[] counters = new int[4];
    protected ItemTable player;
    protected static Vector activeSprites;
    protected Vector effects;
    long lastTick2 = 0L;
    private Random random = new Random();
    private boolean paused = false;
    boolean busy;
    private int activeCount;
    private String[] labels;
    private int[] counts;
    private Image background;
    private Graphics bufferGraphics;
    private boolean bufferValid;
    private int cachedX0;
    private int cachedX1;
    private int cachedY0;
    private int cachedY1;
    private short bufferWidth;
    private short bufferHeight;
    private short cellWidth;
    private short cellHeight;
    private short halfTileWidth;
    private short halfHeight;
    private int firstCol;
    private int firstRow;
    private int lastCol;
    private int lastRow;
    private int rangeStart;
    private int rangeEnd;
    private int srcX;
    private int wrapX;
    private int srcY;
    private int wrapY;
    private int visibleCols;
    private int visibleRows;
    private int drawnTiles;
    private int lastTileKind;
    private short[] bulletXs;
    private int frameIndex;
    short[] primaryShorts;
    short[] secondaryShorts;
    public boolean flagged;
    public boolean blinking;
    private int blinkPhase;
    int blinkTick;
    private static int instanceCount;

    /**
     * Returns false when no level grid is loaded. The layout written here must match loadGame
     * field for field: active, counters, visited, three per-slot tables, player, sprite count,
     * sprites, Tables.buffer, persistentValue.
     */
    private boolean saveGame() {
        if (bitmap == null) {
            return false;
        }
        boolean saved = false;
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(bytesOut);
        try {
            try {
                dataOut.writeBoolean(active);
                GameEngine.writeArray(dataOut, counters, 1);
                // Each slot is a length byte followed by its data. A zero length means the slot is
                // null.
                GameEngine.writeArray(dataOut, visited, 4);
                for (int i = 0; i < cellData.length; i++) {
                    if (cellData[i] == null) {
                        dataOut.writeByte(0);
                    } else {
                        dataOut.writeByte(cellData[i].length);
                        dataOut.write(cellData[i]);
                    }
                }
                for (int i = 0; i < cellExtras.length; i++) {
                    if (cellExtras[i] == null) {
                        dataOut.writeByte(0);
                    } else {
                        dataOut.writeByte(cellExtras[i].length);
                        GameEngine.writeArray(dataOut, cellExtras[i], 2);
                    }
                }
                for (int i = 0; i < extraData.length; i++) {
                    if (extraData[i] == null) {
                        dataOut.writeByte(0);
                    } else {
                        dataOut.writeByte(extraData[i].length);
                        dataOut.write(extraData[i]);
                    }
                }
                player.save(dataOut);
                dataOut.writeInt(activeSprites.size());
                // The first activeCount sprites carry no kind byte. Later sprites that are not
                // Items are prefixed with their kind so loadGame can pick the class.
                for (int i = 0; i < activeCount; i++) {
                    ((Sprite) activeSprites.elementAt(i)).save(dataOut);
                }
                for (int start = activeCount; start < activeSprites.size(); start++) {
                    Sprite sprite;
                    if (!((sprite = (Sprite) activeSprites.elementAt(start)) instanceof Item)) {
                        dataOut.writeByte(sprite.kind());
                        sprite.save(dataOut);
                    }
                }
                for (int i = 0; i < Tables.buffer.length; i++) {
                    dataOut.writeInt(Tables.buffer[i]);
                }
                dataOut.writeInt(player.persistentValue);
                // The old store is dropped before a fresh one is created, so the store keeps a
                // single record.
                RecordStore.deleteRecordStore(gameName);
            } catch (Exception ex) {
            }
            dataOut.close();
            byte[] data = bytesOut.toByteArray();
            RecordStore store;
            (store = RecordStore.openRecordStore(gameName, true)).addRecord(data, 0, data.length);
            store.closeRecordStore();
            saved = true;
        } catch (Exception ex) {
        }
        return saved;
    }

    /**
     * 重置所有游戏变量.
     */
    final boolean reset() {
        for (int i = 0; i < cellData.length; i++) {
            cellData[i] = null;
        }
        for (int i = 0; i < extraData.length; i++) {
            extraData[i] = null;
        }
        for (int i = 0; i < cellExtras.length; i++) {
            cellExtras[i] = null;
        }
        for (int i = 0; i < counters.length; i++) {
            counters[i] = 0;
        }
        for (int i = 0; i < visited.length; i++) {
            visited[i] = false;
        }
        player.resetState();
        // Always returns true and clears idle.
        return (idle = false) || true;
    }

    /**
     * Attaches to the engine and loads level data before reading the save, because the per-slot
     * arrays and the player must already exist to be filled.
     */
    final boolean loadGame() {
        engine.attach(this);
        boolean loaded = false;
        loadLevelData();
        try {
            busy = true;
            RecordStore store = RecordStore.openRecordStore(gameName, true);
            int recordId = 1;
            // Record IDs start at 1. Empty or deleted IDs are skipped, and only the first
            // non-empty record is read.
            while (recordId < store.getNextRecordID()) {
                byte[] record;
                if (store.getRecordSize(recordId) <= 0 || (record = store.getRecord(recordId)) == null) {
                    ++recordId;
                } else {
                    ByteArrayInputStream bytesIn = new ByteArrayInputStream(record, 0, record.length);
                    DataInputStream dataIn = new DataInputStream(bytesIn);
                    try {
                        active = dataIn.readBoolean();
                        counters = (int[]) GameEngine.readArray(dataIn, 0, 1);
                        visited = (boolean[]) GameEngine.readArray(dataIn, 0, 4);
                        for (int i = 0; i < cellData.length; i++) {
                            byte readByte;
                            if ((readByte = dataIn.readByte()) == 0) {
                                cellData[i] = null;
                            } else {
                                cellData[i] = new byte[readByte];
                                dataIn.read(cellData[i]);
                            }
                        }
                        for (int i = 0; i < cellExtras.length; i++) {
                            byte readByte;
                            if ((readByte = dataIn.readByte()) == 0) {
                                cellExtras[i] = null;
                            } else {
                                cellExtras[i] = (short[]) GameEngine.readArray(dataIn, 0, 2);
                            }
                        }
                        for (int i = 0; i < extraData.length; i++) {
                            byte readByte;
                            if ((readByte = dataIn.readByte()) == 0) {
                                extraData[i] = null;
                            } else {
                                extraData[i] = new byte[readByte];
                                dataIn.read(extraData[i]);
                            }
                        }
                        player.load(dataIn);
                        // The saved level (stat 2) is entered before the sprites are read, so
                        // sprites that the level places receive their saved state. If entering
                        // fails, loaded stays false.
                        if (enterLevel(accessStat(2, 0, false), -1, -1, 0)) {
                            int spriteCount = dataIn.readInt();
                            for (int i = 0; i < activeSprites.size(); i++) {
                                ((Sprite) activeSprites.elementAt(i)).load(dataIn);
                            }
                            for (int size = activeSprites.size(); size < spriteCount; size++) {
                                byte readByte;
                                Sprite sprite;
                                // Kinds below 40 are rebuilt as plain Sprites, and the rest as
                                // AnimatedSprites.
                                if ((readByte = dataIn.readByte()) < 40) {
                                    sprite = new Sprite(this, 0, 0);
                                } else {
                                    sprite = new AnimatedSprite(this, 0, 0);
                                }
                                sprite.load(dataIn);
                                sprite.place(sprite.attrs[0], sprite.attrs[1], sprite.state[6], sprite.attrs[7], sprite.attrs[11]);
                                if (sprite.attrs[9] != 3) {
                                    sprite.setAction(sprite.attrs[8], 0);
                                }
                                activeSprites.addElement(sprite);
                                addSprite(sprite);
                            }
                            scrollView(player.state[0], player.state[1], false, true);
                            accessStat(0, 3, true);
                            loaded = true;
                            idle = false;
                        }
                        for (int i = 0; i < Tables.buffer.length; i++) {
                            Tables.buffer[i] = dataIn.readInt();
                        }
                        player.persistentValue = dataIn.readInt();
                    } catch (Exception ex) {
                        // A parse failure leaves loaded false, but the record loop still ends.
                        System.out.println(ex.toString());
                    }
                    dataIn.close();
                    break;
                }
            }
            store.closeRecordStore();
        } catch (Exception ex2) {
        }
        return loaded;
    }

    /**
     * 是否已存档.
     */
    public final boolean hasSave() {
        RecordStore store;
        try {
            // Opening without create throws when no store exists, which is reported as having no
            // save.
            store = RecordStore.openRecordStore(gameName, false);
        } catch (Exception ex) {
            return false;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception exception) {
            }
        }
        return true;
    }

    /**
     * 删除存档.
     */
    public final void deleteSave() {
        if (!hasSave()) {
            return;
        }
        try {
            RecordStore store;
            // Record 1 is deleted only when it is the single record. The whole store is removed
            // afterwards either way.
            if ((store = RecordStore.openRecordStore(gameName, false)).getNumRecords() == 1) {
                store.deleteRecord(1);
            }
            store.closeRecordStore();
            RecordStore.deleteRecordStore(gameName);
        } catch (Exception ex) {
        }
    }

    /**
     * 存储游戏全局变量.
     */
    public static void saveGlobals() {
        try {
            // Global progress lives in a separate store. Record 1 is overwritten when present, so
            // it stays a single record, and loadGlobals must read the fields in this exact order.
            RecordStore store = RecordStore.openRecordStore("sanguo", true);
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            DataOutputStream dataOut;
            (dataOut = new DataOutputStream(bytesOut)).writeInt(GameEngine.unlockFlags);
            dataOut.writeInt(instanceCount);
            dataOut.writeInt(PagedDialog.consumed);
            for (int i = 0; i < PagedDialog.counters.length; i++) {
                dataOut.writeInt(PagedDialog.counters[i]);
            }
            byte[] data = bytesOut.toByteArray();
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            bytesOut.close();
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    private static void loadGlobals() {
        try {
            RecordStore store = RecordStore.openRecordStore("sanguo", true);
            System.out.println(store.getNumRecords());
            if (store.getNumRecords() > 0) {
                ByteArrayInputStream bytesIn = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream dataIn;
                GameEngine.unlockFlags = (dataIn = new DataInputStream(bytesIn)).readInt();
                instanceCount = dataIn.readInt();
                PagedDialog.consumed = dataIn.readInt();
                for (int i = 0; i < PagedDialog.counters.length; i++) {
                    PagedDialog.counters[i] = dataIn.readInt();
                }
                dataIn.close();
                bytesIn.close();
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Rolls a random number.
     */
    protected final int rollDie(final int n) {
        final int n2 = random.nextInt();
        return n2 % 6;
    }

    /**
     * Returns a random number between 0 and n-1.
     *
     * @return number between 0 and n-1
     */
    protected final int randomBelow(final int n) {
        final int n2 = Math.abs(random.nextInt());
        int n3;
        // When n is zero or less the result is 0, which avoids a division by zero.
        if (n > 0) {
            n3 = n2 % n;
        } else {
            n3 = 0;
        }
        return n3;
    }

    final void render(final Graphics graphics) {
        if (paused) {
            return;
        }
        if (Registry.mode == 0) {
            // In mode 0, the low two dirty bits are forced on every frame.
            dirtyMask |= 0x3;
        }
        graphics.setColor(0);
        graphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        graphics.translate(bounds[0], bounds[1]);
        // The tiled background is drawn only when no screen, dialog or menu covers the view, or
        // when busy is set. Otherwise the frame is cleared to black.
        if (!ItemTable.screenCovered && !ItemTable.dialogCovered && !ItemTable.menuCovered || busy) {
            //绘制背景
            int viewX = -viewport[6];
            int viewY = -viewport[7];
            drawnTiles = 0;
            // The off-screen buffer is created once. It is one tile larger than the screen in each
            // direction, so a partly scrolled tile still fits. Example: width 130 with 16-pixel
            // tiles gives 9 visible columns and a 160-pixel buffer, and width 176 gives 11 columns
            // and 192 pixels.
            if (background == null) {
                cellWidth = (short) tileSize[0];
                cellHeight = (short) tileSize[1];
                halfTileWidth = (short) (cellWidth / 2);
                halfHeight = (short) (cellHeight / 2);
                visibleCols = GameEngine.screenWidth / cellWidth + (GameEngine.screenWidth % cellWidth == 0 ? 0 : 1);
                visibleRows = GameEngine.screenHeight / cellHeight + (GameEngine.screenHeight % cellHeight == 0 ? 0 : 1);
                bufferWidth = (short) ((GameEngine.screenWidth / cellWidth + 1 + (GameEngine.screenWidth % cellWidth == 0 ? 0 : 1)) * cellWidth);
                bufferHeight = (short) ((GameEngine.screenHeight / cellHeight + 1 + (GameEngine.screenHeight % cellHeight == 0 ? 0 : 1)) * cellHeight);
                altTiles = new short[4];
                altTiles[0] = 0;
                altTiles[1] = 0;
                altTiles[2] = bufferWidth;
                altTiles[3] = bufferHeight;
                background = Image.createImage(bufferWidth, bufferHeight);
                bufferGraphics = background.getGraphics();
                bufferValid = false;
            }
            firstCol = viewX / tileSize[0];
            lastCol = firstCol + visibleCols;
            firstRow = viewY / tileSize[1];
            lastRow = firstRow + visibleRows;
            // A full redraw happens only the first time. After that, only the edge strips
            // uncovered by scrolling are drawn.
            if (!bufferValid) {
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
                drawTiles(bufferGraphics, firstCol, firstRow, lastCol, lastRow);
                cachedX0 = firstCol;
                cachedY0 = firstRow;
                cachedX1 = lastCol;
                cachedY1 = lastRow;
                bufferValid = true;
            }
            // only the newly exposed columns and rows are redrawn into the wrapping buffer
            if (cachedX0 != firstCol) {
                if (cachedX0 < firstCol) {
                    rangeStart = cachedX1 + 1;
                    rangeEnd = lastCol;
                } else {
                    rangeStart = firstCol;
                    rangeEnd = cachedX0 - 1;
                }
                drawTiles(bufferGraphics, rangeStart, firstRow, rangeEnd, lastRow);
                cachedX0 = firstCol;
                cachedX1 = lastCol;
            }
            if (cachedY0 != firstRow) {
                if (cachedY0 < firstRow) {
                    rangeStart = cachedY1 + 1;
                    rangeEnd = lastRow;
                } else {
                    rangeStart = firstRow;
                    rangeEnd = cachedY0 - 1;
                }
                drawTiles(bufferGraphics, firstCol, rangeStart, lastCol, rangeEnd);
                cachedY0 = firstRow;
                cachedY1 = lastRow;
            }
            // The buffer wraps around. When wrapX is not beyond srcX, the screen span crosses the
            // buffer edge and is drawn in two pieces. Example: buffer 192, screen 176, view 100
            // gives srcX 100 and wrapX 84. The first 92 pixels come from 100 to 192, and 84 pixels
            // come from 0, placed at x 92.
            srcX = viewX % bufferWidth;
            srcY = viewY % bufferHeight;
            wrapX = (viewX + GameEngine.screenWidth) % bufferWidth;
            wrapY = (viewY + GameEngine.screenHeight) % bufferHeight;
            if (wrapX > srcX) {
                if (wrapY > srcY) {
                    drawBackdrop(graphics, srcX, srcY, GameEngine.screenWidth, GameEngine.screenHeight, 0, 0);
                } else {
                    drawBackdrop(graphics, srcX, srcY, GameEngine.screenWidth, GameEngine.screenHeight - wrapY, 0, 0);
                    drawBackdrop(graphics, srcX, 0, GameEngine.screenWidth, wrapY, 0, GameEngine.screenHeight - wrapY);
                }
            } else if (wrapY > srcY) {
                drawBackdrop(graphics, srcX, srcY, GameEngine.screenWidth - wrapX, GameEngine.screenHeight, 0, 0);
                drawBackdrop(graphics, 0, srcY, wrapX, GameEngine.screenHeight, GameEngine.screenWidth - wrapX, 0);
            } else {
                drawBackdrop(graphics, srcX, srcY, GameEngine.screenWidth - wrapX, GameEngine.screenHeight - wrapY, 0, 0);
                drawBackdrop(graphics, srcX, 0, GameEngine.screenWidth - wrapX, wrapY, 0, GameEngine.screenHeight - wrapY);
                drawBackdrop(graphics, 0, srcY, wrapX, GameEngine.screenHeight - wrapY, GameEngine.screenWidth - wrapX, 0);
                drawBackdrop(graphics, 0, 0, wrapX, wrapY, GameEngine.screenWidth - wrapX, GameEngine.screenHeight - wrapY);
            }
            graphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        }
        // The grid loop runs four cells past the visible range on each side and is clamped to the
        // grid. This lets tiles and sprites that reach in from outside still be drawn.
        if (bitmap != null) {
            int col;
            if ((col = viewport[4] + 4) > bitmap[0].length) {
                col = bitmap[0].length;
            }
            int row3;
            if ((row3 = viewport[2] - 4) < 0) {
                row3 = 0;
            }
            int actualCol;
            if ((actualCol = viewport[5] + 4) > bitmap.length) {
                actualCol = bitmap.length;
            }
            int actualRowPixel;
            if ((actualRowPixel = viewport[3] - 4) < 0) {
                actualRowPixel = 0;
            }
            // viewport[0] and viewport[1] are read right after as the starting cell position.
            // viewport[6] and [7] add the scroll offset.
            tileToPixel(col - 1, actualRowPixel, viewport);
            int rowPixel = viewport[0] + viewport[6];
            int colPixel = viewport[1] + viewport[7];
            int spriteIdx = 0;
            for (int i2 = actualRowPixel; i2 < actualCol; ++i2) {
                int x = rowPixel;
                int y = colPixel;
                for (int j2 = col - 1; j2 >= row3; --j2) {
                    int tileGid;
                    // A tile id of 0 means an empty cell. Ids start at 1, hence the -1 into
                    // tileTable. The animation frame advances once per 4 counts of counters[0].
                    if ((!ItemTable.screenCovered && !ItemTable.dialogCovered && !ItemTable.menuCovered || busy) && (tileGid = (bitmap[i2][j2] >> flags[2] & bitMasks[1])) > 0) {
                        engine.drawSprite(graphics, GameEngine.tileFrames[tileTable[0][tileGid - 1]][0], x, y, counters[0] >> 2, -1, bounds);
                    }
                    // Sprites are interleaved with the tiles in traversal order. entries must be
                    // sorted by attrs[1] ascending, then attrs[0] descending, for each sprite to
                    // draw after the tiles behind it. The first Item ends the interleave.
                    while (spriteIdx < entries.size()) {
                        Sprite sprite;
                        if ((sprite = (Sprite) entries.elementAt(spriteIdx)) instanceof Item) {
                            break;
                        }
                        if (sprite.attrs[1] > i2) {
                            break;
                        }
                        if (sprite.attrs[1] == i2) {
                            if (sprite.attrs[0] < j2) {
                                break;
                            }
                        }
                        sprite.draw(graphics, bounds);
                        ++spriteIdx;
                    }
                    x -= flags[6];
                    y += flags[7];
                }
                rowPixel += flags[9];
                colPixel += flags[8];
            }
            // Overlays for all entries are drawn after the grid, and before the entries left over
            // from the interleave, so those leftovers end up above the overlays.
            for (int i2 = 0; i2 < entries.size(); ++i2) {
                ((Sprite) entries.elementAt(i2)).drawOverlay(graphics, bounds);
            }
            for (int i2 = spriteIdx; i2 < entries.size(); ++i2) {
                ((Sprite) entries.elementAt(i2)).draw(graphics, bounds);
            }
        }
        graphics.translate(-bounds[0], -bounds[1]);
        // The status panel appears only outside stat 0 values 13 and 14, and outside the middle of
        // the state timer (2 to 90). Stat 0 must also be at least 6 with dirty bit 2 set, or
        // player.state[5] must be -1.
        if (((dirtyMask & 0x4) != 0 && accessStat(0, 0, false) >= 6 || player.state[5] == -1) && accessStat(0, 0, false) != 14 && accessStat(0, 0, false) != 13 && (engine.stateTimer < 2 || engine.stateTimer > 90)) {
            player.drawStatus(graphics);
            System.out.println("ssss");

            // outlined text: black border first, then the text colour on top
            for (int i = 0; i < labels.length; ++i) {
                final String s = labels[i];
                final int y = GameEngine.screenHeight - counts[i];
                graphics.setColor(0);
                graphics.drawString(s, -1, y, 0);
                graphics.drawString(s, 1, y, 0);
                graphics.drawString(s, 0, y - 1, 0);
                graphics.drawString(s, 0, y + 1, 0);
                graphics.setColor(5685475);
                graphics.drawString(s, 0, y, 0);
            }
        }
        if (bulletXs != null) {
            engine.drawSprite(graphics, bulletXs, GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, frameIndex / 2, -1, bounds);
        }
        // Dirty bits last one frame only.
        dirtyMask = 0;
        // The alert shows on ticks whose last digit is 0 to 6. Starting from tick 0, the phase
        // reaches 2 at tick 10, and the blink ends after tick 11: shown on ticks 0 to 6, 10 and
        // 11.
        if (blinking) {
            if (blinkTick % 10 <= 6) {
                engine.drawFrame(graphics, engine.alertSprite, GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, 23, -1);
            }
            if (blinkPhase == 2) {
                blinkPhase = 0;
                blinkTick = 0;
                blinking = false;
            } else if (blinkTick % 10 == 0) {
                ++blinkPhase;
            }
            ++blinkTick;
        }
    }

    /**
     * A negative index means the current level (stat 2). A missing slot is created on first use
     * with count+1 entries set to 1, along with a matching extras slot. An out-of-range pos reads
     * as 8, and a write returns 0. Written values are truncated to a byte.
     */
    final byte cellAt(int index, int pos, int value, boolean write) {
        if (index < 0) {
            index = accessStat(2, 0, false);
        }
        byte[] row;
        if ((row = cellData[index]) == null) {
            int idx = index;
            int count;
            byte[] created;
            if ((count = engine.cellCount(idx, this)) > 0) {
                cellData[idx] = new byte[count + 1];
                if (cellExtras[idx] == null) {
                    cellExtras[idx] = new short[count + 1];
                }
                for (int j = 0; j < cellData[idx].length; j++) {
                    cellData[idx][j] = 1;
                }
                created = cellData[idx];
            } else {
                created = null;
            }
            row = created;
        }
        if (pos >= 0 && pos < row.length) {
            if (write) {
                row[pos] = (byte) value;
                return 0;
            }
            return row[pos];
        }
        return 8;
    }

    /**
     * Packs small stats into counters. Indices 0 to 3 are 8-bit fields of counters[1]. Higher
     * indices are 16-bit fields of counters[2], and Java masks an int shift to 5 bits, so index 4
     * uses bits 0 to 15, index 5 uses bits 16 to 31, and index 6 lands on bits 0 to 15 again.
     */
    final int accessStat(int index, int value, boolean set) {
        int result = 0;
        if (set) {
            // Before stat 0 changes, its old value is kept in lastTileKind, unless that old value
            // was 13.
            if (index == 0 && accessStat(index, 0, false) != 13) {
                lastTileKind = accessStat(index, 0, false);
            }
            // The value is not masked, so it must fit its field (0 to 255 here, 0 to 65535 below)
            // or it spills into the neighbouring fields. Example: setting index 2 to 5 places 5 in
            // bits 16 to 23.
            if (index < 4) {
                int shift = index << 3;
                counters[1] &= ~(255 << shift);
                counters[1] |= value << shift;
            } else {
                int shift = index << 4;
                counters[2] &= ~(65535 << shift);
                counters[2] |= value << shift;
            }
        } else if (index < 4) {
            result = counters[1] >> (index << 3) & 255;
        } else {
            result = counters[2] >> (index << 4) & 65535;
        }
        return result;
    }

    /**
     * Nothing happens unless to is 4 and from is at least 4. Events 0 and 3 also fire when from
     * equals 4. The others, the unlock bits and the global save need from above 4.
     */
    final void handleEvent(int event, int from, int to) {
        if (from >= 4 && to == 4) {
            int[] ids;
            switch (event) {
                case 0:
                    player.grant(5000, 10);
                    break;
                case 3:
                    // Each id is either given to the player directly or, when drops are enabled,
                    // spawned as a Turret at the player position.
                    ids = new int[]{169, 169, 172, 172, 175, 175};
                    for (int i = 0; i < ids.length; i++) {
                        if (!ItemTable.dropsEnabled()) {
                            player.addItem(ids[i], 0);
                        } else {
                            Turret turret;
                            (turret = new Turret(this, 0, 0, ids[i])).moveTo(player.attrs[0], player.attrs[1], true);
                            effects.addElement(turret);
                        }
                    }
                    saveGame();
                    break;
                case 4:
                    if (from > 4 && to == 4) {
                        ItemTable.activeValue = ItemTable.baseValue;
                    }
                    break;
                case 5:
                    if (from > 4 && to == 4) {
                        player.applyUpgrade(1);
                        player.applyEffect(28);
                        saveGame();
                    }
                    break;
                case 6:
                    if (from > 4 && to == 4) {
                        player.grant(5, 15);
                    }
                    break;
                case 7:
                    if (from > 4 && to == 4) {
                        player.grant(10000, 10);
                    }
                    break;
                case 8:
                    if (from > 4 && to == 4) {
                        // Five single-level steps, each recomputing stat 21 from the new stat 11.
                        for (int i = 0; i < 5; i++) {
                            player.setStat(player.stats[11] + 1, 11, true);
                            player.stats[21] = ItemTable.statFor(player.stats[11]);
                        }
                        Stopwatch.restart(17);
                        accessStat(0, 6, true);
                        player.setAction(player.attrs[8], 0);
                    }
                    break;
                case 9:
                    if (from > 4 && to == 4) {
                        player.setStat(player.stats[11] + 1, 11, true);
                        player.stats[21] = ItemTable.statFor(player.stats[11]);
                        Stopwatch.restart(17);
                        player.setAction(player.attrs[8], 0);
                    }
                    break;
            }
            if (from > 4 && to == 4) {
                // Only events 0 to 5 set an unlock bit, so the bit index stays within 0 to 5.
                if (event <= 5) {
                    GameEngine.unlockFlags |= 1 << event;
                }
                saveGlobals();
            }
        }
    }
}
