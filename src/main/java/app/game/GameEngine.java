/*
 * Runs the game: a loop thread ticks and repaints about every 50 ms, and the canvas keeps the key
 * queue, the resource tables, the drawing helpers and the engine's own overlays. Key presses come
 * in on the UI thread and go into a 16-slot ring buffer under its own lock. Each tick drains one
 * press and offers it to the title choice, help, prompt or dialog first, and hands it to the
 * attached GameMenu only when none of them is open. Each table is a text resource read into a
 * Vector: a header {id, columns}, a sheet map of shorts, then every cell in row order. Tables 0
 * and 10 to 13 are also decoded into the static arrays that frame drawing and text lookup read.
 * Save data goes through writeArray and readArray, which put a length before each array.
 */
package app.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// The game canvas: the loop thread, the key buffer, the resource tables, the drawing primitives
// (frames, boxes, numbers, text) and the engine's own overlays (title, loading, dialog, prompt,
// help, the mall list). The attached GameMenu (stage) is ticked and painted from here.
public final class GameEngine extends Canvas implements Runnable {
    /**
     * Defaults only; the constructor replaces both with the canvas size, and every overlay's
     * layout is computed from them on each paint.
     */
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    /** Frame id -> parts -> {x, y, w, h, 0xRGB}: every picture is a set of filled rectangles. */
    static short[][][] frameData = new short[0][][];
    /** Sprite id -> type word (bits 0-3 frame delay, 4-9 class, 16-23 and 24-31 hit box). */
    static int[] spriteInfo = new int[0];
    /** Sprite id -> animation sets -> frame ids. */
    static short[][][] images = new short[0][][];
    /** Tile object id -> animation sets -> frame ids. */
    static short[][][] tileFrames = new short[0][][];
    /** The boot script, run with texts as its strings. */
    static int[] bootScript = new int[0];
    /**
     * One string per row of table 13; getText splits an entry at commas and returns one piece of
     * it.
     */
    static String[] texts = new String[0];
    /**
     * Rows 3 onward of table 0, each parsed as a comma list of ints (see decode).
     */
    static int[][] config = new int[0][];
    static int unlockFlags;
    /**
     * -1 means no music: playTrack then stops the player and starts nothing; otherwise it plays
     * /m/<track>.mid.
     */
    static byte currentTrack = -1;
    static boolean soundOn = true;
    /**
     * Set by requestRepaint and cleared at the end of each full paint, so it stays true for
     * exactly one painted frame.
     */
    static boolean redrawAll;
    static final byte menuMode = 11;
    static final byte mainScreen = 100;
    /**
     * Both are recomputed in the constructor: three quarters of the screen height and the width
     * less 8 (240x320 gives 240 and 232).
     */
    static int frameLimit = 240;
    static int wrapWidth = 232;
    static int mode;
    /**
     * The single looping player; stopTrack closes it before playTrack makes another, so no two
     * tracks play at once.
     */
    private static Player music;
    /** Segments of the digits 0-9: 1 top, 2 upper right, 4 lower right, 8 bottom, 16 lower left, 32 upper left, 64 middle. */
    private static final int[] digitSegments = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
    /** Highlight colours of the "$n" text markup ($3, the item name, is read on the light tooltip box). */
    private static final int[] markColors = {0xFFFFFF, 0xFF4040, 0x40FF40, 0xC05000};

    /**
     * clearKeys resets this to 0; presses themselves travel through the ring buffer, not through
     * this field.
     */
    public int key;
    GameMenu stage;
    /**
     * While true, tick returns before any overlay or menu sees the key, and paint shows the
     * loading screen.
     */
    boolean suspended;
    /**
     * Values 2 to 90 make paint show the loading bar instead of the game; a negative value is
     * drawn as 100%.
     */
    int loadPercent;
    int timer;
    /**
     * Counts ticks since the last beginEvent, one per loop frame.
     */
    int eventTimer;
    /**
     * Prompt result: 1 for the first button, 2 for the second or a back key, 0 otherwise. After a
     * close it stays set for exactly one menu tick.
     */
    int answer;
    /**
     * Chooses the end of the dialog box that the portrait stands over.
     */
    boolean speakerIsHero;
    /**
     * The wrapped lines of the latest dialog, still held after the dialog closes.
     */
    String[] dialogCache;
    boolean showHelp;
    String[] helpLines;
    int textScroll;
    /**
     * While acceptKeys is false, each tick passes key 0 to the menu; once popupReady is set, the
     * next tick restores key input.
     */
    boolean acceptKeys = true;
    boolean popupReady;
    /**
     * Passed to drawPanel when the menu's stat 0 is 7.
     */
    boolean singleTab;
    /**
     * Font height plus 2 px. Every overlay's rows and boxes are measured in it.
     */
    int lineHeight;
    /**
     * Row 1 of table 0, split at commas; paintMallList draws one row per label.
     */
    String[] menuLabels = new String[0];
    int[] menuIds = new int[0];

    /**
     * Each starts as an empty header with its table id: zero columns and so zero rows. Only table
     * 1 is filled in the constructor; the rest wait for apply or loadTable.
     */
    Vector tableRecords = table(1);
    Vector levelData = table(4);
    Vector layerData = table(5);
    Vector objectData = table(6);
    Vector settingData = table(7);
    Vector spriteData = table(2);
    Vector itemData = table(33);
    Vector skillData = table(32);
    Vector uiData = table(15);
    /**
     * The same Vector object as uiData. Tables are refilled in place, so a reload through either
     * name shows through both.
     */
    Vector menuSheet = uiData;
    Vector effectData = table(18);
    Vector npcData = table(17);
    Vector textData = table(16);
    /**
     * A single slot with no table behind it until something stores one there.
     */
    Vector[] sceneData = new Vector[1];
    Vector portraitSheet = table(8);
    Vector avatarSheet = table(9);
    Vector upgradeSheet = table(14);
    Vector shopData = table(34);
    Vector extraShopData = table(35);
    Vector nameTable = table(40);
    Vector stringTable = table(41);
    /**
     * Tables 36 to 39, one Vector each.
     */
    Vector[] actorData = {table(36), table(37), table(38), table(39)};
    Vector bootTable = table(0);
    Vector spriteTable = table(11);
    Vector frameTable = table(10);
    Vector tileFrameTable = table(12);
    Vector textTable = table(13);

    /**
     * The one font used for all drawing. wrapText and textWidth measure with it too, so computed
     * widths match what is drawn.
     */
    private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Ring buffer of presses: keyHead is the oldest slot and keyCount the number queued. Presses
     * that arrive while all 16 slots are full are dropped.
     */
    private final int[] keys = new int[16];
    private int keyHead;
    private int keyCount;
    /**
     * paintDialog shows only the first four of these lines.
     */
    private String[] dialogLines;
    private short[] portrait;
    private int dialogStyle;
    private boolean dialogOpen;
    private String[] promptLines;
    private int promptCursor;
    private boolean promptOpen;
    /**
     * Set by closePrompt and cleared after the menu has had one tick to read answer.
     */
    private boolean answerFresh;
    /**
     * Index of the first help line on screen. Scrolling keeps it between 0 and the last line.
     */
    private int helpTop;
    /** The start choice is shown while true: 0 new game, 1 continue. */
    private boolean title = true;
    /**
     * 0 new game, 1 continue; it can only become 1 when a save exists.
     */
    private int titleCursor;
    private boolean titleHasSave;

    /**
     * Full-screen mode is set before the size is read, so the sizes taken next are those of the
     * full-screen canvas.
     */
    public GameEngine() {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        wrapWidth = screenWidth - 8;
        frameLimit = screenHeight * 3 / 4;
        lineHeight = font.getHeight() + 2;
        loadTable(1, tableRecords, false);
    }

    /**
     * Builds an unloaded table: header {id, 0} and an empty map. With zero columns, rows() gives 0
     * and every readRecord gives "" and 0 until the table is loaded.
     */
    private static Vector table(int id) {
        Vector v = new Vector();
        v.addElement(new int[]{id, 0});
        v.addElement(new short[0]);
        return v;
    }

    // ---------------------------------------------------------------- loop

    public final void run() {
        // The menu is built and restarted on the loop thread itself. titleHasSave is read once
        // before the first tick so the title screen knows whether continue is allowed.
        stage = new GameMenu(this, 20);
        stage.restart();
        titleHasSave = stage.hasSave();
        while (true) {
            long start = System.currentTimeMillis();
            tick();
            repaint();
            serviceRepaints();
            // The sleep fills the rest of a 50 ms frame but never drops below 5 ms. A frame that
            // took 30 ms sleeps 20; one that took 60 ms still sleeps 5, giving the UI thread time
            // to deliver keys and paints. An interrupt ends the loop and the thread.
            long rest = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** One frame: the overlays take the key first, then the attached menu is ticked. */
    final void tick() {
        // One press is taken every tick, even on the title screen or while suspended, and both
        // timers advance in those cases too.
        int k = pollKey();
        timer++;
        eventTimer++;
        if (title) {
            titleKey(k);
            return;
        }
        if (suspended || stage == null) {
            return;
        }
        if (showHelp) {
            // Up or 2 scrolls up and down or 8 scrolls down; any other press closes help and
            // rewinds it. With 10 lines helpTop stops at 9; with none it stays 0. A tick with no
            // key (0) changes nothing.
            if (k == -1 || k == 50) {
                helpTop = Math.max(0, helpTop - 1);
            } else if (k == -2 || k == 56) {
                helpTop = Math.min(Math.max(0, helpLines.length - 1), helpTop + 1);
            } else if (k != 0) {
                showHelp = false;
                helpTop = 0;
            }
            return;
        }
        if (promptOpen) {
            // The prompt has only two buttons, so any direction key flips the cursor between them.
            if (k == -3 || k == -4 || k == -1 || k == -2 || k == 50 || k == 52 || k == 54 || k == 56) {
                promptCursor ^= 1;
            } else if (k == -5 || k == -6 || k == 53) {
                // Confirming on button 0 answers 1 and on button 1 answers 2; the back keys below
                // always answer 2.
                closePrompt(promptCursor == 0 ? 1 : 2);
            } else if (k == -7 || k == -8) {
                closePrompt(2);
            }
            return;
        }
        if (dialogOpen) {
            // Any press closes the dialog; ticks without a key keep it open.
            if (k != 0) {
                dialogOpen = false;
                // The back keys also skip the rest of the script's dialog (GameMenu.skipDialog).
                stage.skipDialog = k == -7 || k == -8;
            }
            return;
        }
        // The press is swallowed rather than queued, so keys pressed while a popup is being set up
        // never reach the menu.
        if (!acceptKeys) {
            k = 0;
            if (popupReady) {
                acceptKeys = true;
            }
        }
        // The flag is read before handleKey so the menu sees the prompt's answer on exactly one
        // tick. If yes closes the prompt on tick N (answer 1), tick N+1 passes answer 1 to
        // handleKey and then resets it to 0.
        boolean fresh = answerFresh;
        // A true result means no game is running. The title choice comes back with a fresh save
        // check, and updateTimers is skipped for that tick.
        if (stage.handleKey(k)) {
            // An idle menu has no game running: back to the start choice.
            titleHasSave = stage.hasSave();
            title = true;
            return;
        }
        if (fresh) {
            answerFresh = false;
            answer = 0;
        }
        stage.updateTimers();
    }

    /**
     * Up or down (or 2 and 8) toggle the cursor only when a save exists; otherwise it is held at
     * 0. Confirming continue loads the save. A new game first deletes any save and then resets the
     * menu. Other keys do nothing.
     */
    private void titleKey(int k) {
        if (k == -1 || k == -2 || k == 50 || k == 56) {
            titleCursor = titleHasSave ? titleCursor ^ 1 : 0;
        } else if (k == -5 || k == -6 || k == 53) {
            title = false;
            if (titleCursor == 1 && titleHasSave) {
                stage.loadGame();
            } else {
                if (stage.hasSave()) {
                    stage.deleteSave();
                }
                stage.reset();
            }
        }
    }

    /**
     * Sets answerFresh so the next tick passes this result to the menu and then clears it.
     */
    private void closePrompt(int result) {
        promptOpen = false;
        answer = result;
        answerFresh = true;
    }

    // ---------------------------------------------------------------- keys

    public final void keyPressed(int code) {
        // Codes -1 to -9 are kept as they are. Codes from 0 to 127 (number keys such as '2' = 50)
        // are kept too. Any other code is mapped through getGameAction to -1 up, -2 down, -3 left,
        // -4 right or -5 fire; unmapped codes pass through unchanged.
        switch (code) {
            case -1: case -2: case -3: case -4: case -5: case -6: case -7: case -8: case -9:
                break;
            default:
                if (code < 0 || code > 127) {
                    switch (getGameAction(code)) {
                        case UP: code = -1; break;
                        case DOWN: code = -2; break;
                        case LEFT: code = -3; break;
                        case RIGHT: code = -4; break;
                        case FIRE: code = -5; break;
                        default: break;
                    }
                }
        }
        // Writes the slot after the newest: with keyHead 14 and keyCount 3 the press goes into
        // slot (14 + 3) % 16 = 1.
        synchronized (keys) {
            if (keyCount < keys.length) {
                keys[(keyHead + keyCount++) % keys.length] = code;
            }
        }
    }

    /**
     * Releases are ignored: each press is a single queued event and no held state is kept.
     */
    public final void keyReleased(int code) {
    }

    /**
     * Repeats are queued as fresh presses, so holding a direction keeps moving a cursor or
     * scrolling help.
     */
    protected final void keyRepeated(int code) {
        keyPressed(code);
    }

    /** The next buffered key press, or 0. It never blocks. */
    public final int pollKey() {
        // Takes the oldest press and advances the head with wrap-around, under the same lock the
        // UI thread uses to add presses.
        synchronized (keys) {
            if (keyCount == 0) {
                return 0;
            }
            int k = keys[keyHead];
            keyHead = (keyHead + 1) % keys.length;
            keyCount--;
            return k;
        }
    }

    /**
     * Drops every queued press. The overlays call this when they open, so a press queued before
     * the dialog or prompt appeared cannot answer or close it on the next tick.
     */
    public final void clearKeys() {
        synchronized (keys) {
            keyCount = 0;
            key = 0;
        }
    }

    // ---------------------------------------------------------------- state

    final void setLoadPercent(int percent) {
        loadPercent = percent;
        repaint();
        serviceRepaints();
    }

    final void setMode(int m) {
        mode = m;
    }

    final void attach(GameMenu menu) {
        stage = menu;
    }

    /** Focuses page 0 (the tab bar, no cursor) or tab page-1 of the in-game menu (cursor 0). */
    final void switchPage(int page) {
        stage.menuKind = page;
        stage.cursor = page == 0 ? -1 : 0;
        requestRepaint();
    }

    /**
     * Flags a full redraw for the next paint and queues it without waiting for it.
     */
    final void requestRepaint() {
        redrawAll = true;
        repaint();
    }

    final void beginEvent() {
        eventTimer = 0;
    }

    final void resetPopup() {
        acceptKeys = true;
    }

    /**
     * Reloads the table from the id in its own header, filling the same Vector, so every field
     * that holds this object sees the new rows.
     */
    final void apply(Vector resource) {
        loadTable(((int[]) resource.elementAt(0))[0], resource, false);
    }

    final void applySettings() {
        if (soundOn) {
            playTrack();
        } else {
            stopTrack();
        }
    }

    /**
     * The old track is always stopped first. A loop count of -1 makes the player repeat forever. A
     * missing file leaves no music, and any exception leaves music null.
     */
    final void playTrack() {
        stopTrack();
        if (!soundOn || currentTrack < 0) {
            return;
        }
        try {
            InputStream in = getClass().getResourceAsStream("/m/" + currentTrack + ".mid");
            if (in != null && (music = Manager.createPlayer(in, "audio/midi")) != null) {
                music.setLoopCount(-1);
                music.start();
            }
        } catch (Throwable e) {
            music = null;
        }
    }

    /**
     * Errors from close are ignored, and music is nulled either way, so a later playTrack starts
     * from a clean state.
     */
    static void stopTrack() {
        try {
            if (music != null) {
                music.close();
            }
        } catch (Throwable e) {
        }
        music = null;
    }

    // ---------------------------------------------------------------- overlays

    final void showDialog(String text, short[] face, int style) {
        showDialog(text, face, style, 8);
    }

    /**
     * Text breaks at '|' and within 24 px less than the screen width. The lines are also kept in
     * dialogCache.
     */
    final void showDialog(String text, short[] face, int style, int x) {
        dialogLines = wrapText(text, '|', screenWidth - 24);
        dialogCache = dialogLines;
        portrait = face;
        dialogStyle = style;
        dialogOpen = true;
        clearKeys();
    }

    /**
     * Opens with the cursor on the first button and answer reset to 0, so a stale result cannot be
     * read while the prompt is up.
     */
    final void showPrompt(String text, int kind) {
        promptLines = wrapText(text, '|', screenWidth - 40);
        promptCursor = 0;
        answer = 0;
        promptOpen = true;
        clearKeys();
    }

    /** Builds the item tooltip (GameMenu.tooltip) from the item table. */
    final void showItemInfo(int itemId, int level, int width) {
        // An id of 0 or less removes the tooltip. Otherwise it holds field 0 (name), field 3
        // (description) and field 9 (price). Item 5 named "Sword" at level 2 begins "$3Sword +2$":
        // the name in highlight 3, then "$" back to the normal colour. The description and price
        // follow as lines, wrapped to width.
        if (itemId <= 0) {
            GameMenu.tooltip = null;
            return;
        }
        String[] name = {""};
        String[] text = {""};
        readRecord(itemData, itemId, 0, 0, name, false);
        readRecord(itemData, itemId, 3, 0, text, false);
        GameMenu.tooltip = wrapText("$3" + name[0] + (level > 0 ? " +" + level : "") + "$|" + text[0]
                + "|价格:" + readRecord(itemData, itemId, 9, 0, null, false), '|', width);
    }

    // ---------------------------------------------------------------- painting

    protected final void paint(Graphics g) {
        g.setFont(font);
        g.setClip(0, 0, screenWidth, screenHeight);
        // The loading check comes before the title, so the title is never drawn during a load.
        // loadPercent 0, 1 or above 90 lets the game screen show.
        if (loadPercent >= 2 && loadPercent <= 90 || stage == null || suspended) {
            paintLoading(g);
            return;
        }
        if (title) {
            paintTitle(g);
            return;
        }
        // The menu is drawn first, then the overlay chosen by its stat 0: 14 the page, 7 the
        // panel, 11 the mall list. The clip is reset after each layer so the next one draws on the
        // whole screen.
        stage.render(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        switch (stage.accessStat(0, 0, false)) {
            case 14:
                stage.paintPage(g);
                break;
            case 7:
                stage.drawPanel(g, singleTab);
                break;
            case 11:
                paintMallList(g);
                break;
            default:
                break;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // Dialog, then prompt, then help, so a later overlay is painted over an earlier one.
        if (dialogOpen) {
            paintDialog(g);
        }
        if (promptOpen) {
            paintPrompt(g);
        }
        if (showHelp) {
            paintHelp(g);
        }
        redrawAll = false;
    }

    private void paintTitle(Graphics g) {
        g.setColor(0x101830);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Anchor 17 is HCENTER | TOP: the title is centred on the screen's middle column, a
        // quarter of the way down.
        drawBorderedString(g, screenWidth >> 1, screenHeight / 4, "三国", 17, 2, 0xEC0000, 0xFFC000);
        String[] options = {"新游戏", "继续游戏"};
        for (int i = 0; i < 2; i++) {
            int y = screenHeight / 2 + i * (lineHeight + 12);
            // The selected option gets the highlighted box. Continue is greyed out when there is
            // no save.
            drawBox(g, 1, (screenWidth >> 1) - 50, y - 4, 100, lineHeight + 8, i == titleCursor ? 11791103 : -100, 0, 0, 0);
            drawText(g, options[i], (screenWidth - textWidth(options[i], true)) >> 1, y,
                    0, i == 1 && !titleHasSave ? 0x808080 : (i == titleCursor ? 0 : 0xFFFFFF));
        }
    }

    private void paintLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // On a 240 px screen the bar is 200 px, so 45% fills 90 px.
        int p = loadPercent < 0 ? 100 : loadPercent;
        int w = screenWidth - 40;
        g.setColor(0x404040);
        g.fillRect(20, screenHeight >> 1, w, 8);
        g.setColor(0xFFC000);
        g.fillRect(20, screenHeight >> 1, w * p / 100, 8);
        drawText(g, "载入中 " + p + "%", 20, (screenHeight >> 1) - lineHeight - 4, 0, 0xFFFFFF);
    }

    private void paintMallList(Graphics g) {
        // Three labels with lineHeight 14 give a box 3 * 20 + 16 = 76 px high, centred on the
        // screen. The highlighted row is the one equal to the menu's slotIds[0].
        int h = menuLabels.length * (lineHeight + 6) + 16;
        int y = (screenHeight - h) >> 1;
        drawBox(g, 0, 30, y, screenWidth - 60, h, 134161, 4, 2, 0);
        for (int i = 0; i < menuLabels.length; i++) {
            int ly = y + 8 + i * (lineHeight + 6);
            boolean on = stage.slotIds != null && stage.slotIds[0] == i;
            if (on) {
                drawBox(g, 1, 36, ly - 2, screenWidth - 72, lineHeight + 4, 11791103, 0, 0, 0);
            }
            drawText(g, menuLabels[i], 44, ly, 0, on ? 0 : 0xFFFFFF);
        }
    }

    private void paintDialog(Graphics g) {
        // At most four rows. With lineHeight 14 the box is 72 px high, and on a 320 px screen its
        // top is at 320 - 72 - 4 = 244.
        int rows = Math.min(dialogLines.length, 4);
        int h = rows * lineHeight + 16;
        int y = screenHeight - h - 4;
        drawBox(g, 0, 4, y, screenWidth - 8, h, 134161, 4, 2, 0);
        // The portrait stands on the box: over its left end for the heroes, else over its right end.
        if (portrait != null && portrait.length > 0) {
            // The frame is measured at the origin to get its extent. A hero's leftmost pixel goes
            // to x = 8 and anyone else's rightmost to screenWidth - 8. The frame's bottom sits on
            // the box's top edge (y - box[3]).
            short[] box = new short[4];
            measure(0, 0, portrait[0], box, -1);
            drawTile(g, portrait[0], speakerIsHero ? 8 - box[0] : screenWidth - 8 - box[2], y - box[3], null, -1);
        }
        for (int i = 0; i < rows; i++) {
            drawText(g, dialogLines[i], 12, y + 8 + i * lineHeight, 0, 0xFFFFFF);
        }
    }

    private void paintPrompt(Graphics g) {
        // One more row than the text is kept for the two buttons, 40 px wide at 50 px left of the
        // centre and 10 px right of it.
        int h = (promptLines.length + 1) * lineHeight + 24;
        int y = (screenHeight - h) >> 1;
        drawBox(g, 0, 16, y, screenWidth - 32, h, 134161, 4, 2, 0);
        for (int i = 0; i < promptLines.length; i++) {
            drawText(g, promptLines[i], 24, y + 8 + i * lineHeight, 0, 0xFFFFFF);
        }
        String[] yn = {"是", "否"};
        for (int i = 0; i < 2; i++) {
            int bx = (screenWidth >> 1) - 50 + i * 60;
            int by = y + h - lineHeight - 10;
            drawBox(g, 1, bx, by, 40, lineHeight + 4, i == promptCursor ? 11791103 : -100, 0, 0, 0);
            drawText(g, yn[i], bx + 12, by + 2, 0, i == promptCursor ? 0 : 0xFFFFFF);
        }
    }

    private void paintHelp(Graphics g) {
        drawBox(g, 0, 4, 4, screenWidth - 8, screenHeight - 8, 134161, 4, 2, 0);
        // Shows as many whole lines as fit inside the 12 px margins, starting at helpTop and
        // stopping at the last line.
        int rows = (screenHeight - 24) / lineHeight;
        for (int i = 0; i < rows && helpTop + i < helpLines.length; i++) {
            drawText(g, helpLines[helpTop + i], 12, 12 + i * lineHeight, 0, 0xFFFFFF);
        }
    }

    // ---------------------------------------------------------------- frames

    /** Draws one part of a frame, or all of them for part -1, anchored at (x, y). */
    final void drawTile(Graphics g, short frameId, int x, int y, short[] clip, int part) {
        // An unknown frame id draws nothing. With clip {x0, y0, x1, y1} the drawing is cut to that
        // box, and the caller's clip is restored afterwards. Part -1 draws every part; a part
        // number past the end draws nothing.
        if (frameId < 0 || frameId >= frameData.length || frameData[frameId] == null) {
            return;
        }
        short[][] parts = frameData[frameId];
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        if (clip != null) {
            g.clipRect(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
        }
        for (int i = part < 0 ? 0 : part; i < parts.length && (part < 0 || i == part); i++) {
            short[] p = parts[i];
            // Each 4-bit channel is doubled into 8 bits: 0x3A5 becomes 0x33AA55.
            g.setColor((p[4] >> 8 & 15) * 0x110000 | (p[4] >> 4 & 15) * 0x1100 | (p[4] & 15) * 0x11);
            g.fillRect(x + p[0], y + p[1], p[2], p[3]);
        }
        g.setClip(cx, cy, cw, ch);
    }

    final void drawFrame(Graphics g, Vector sheet, int x, int y, int entry, int part) {
        drawFrame(g, sheet, x, y, entry, part, null);
    }

    final void drawFrame(Graphics g, Vector sheet, int x, int y, int entry, int part, short[] clip) {
        short[] map;
        // entry indexes the sheet map (element 1), which gives the frame id. Entries outside the
        // map and parts below -1 draw nothing.
        if (sheet == null || entry < 0 || entry >= (map = (short[]) sheet.elementAt(1)).length
                || part < -1) {
            return;
        }
        drawTile(g, map[entry], x, y, clip, part);
    }

    /** Draws frame anim[tick % length]; the tick may grow without end. */
    final void drawFrames(Graphics g, short[] anim, int x, int y, int tick, int part, short[] clip) {
        if (anim != null && anim.length > 0) {
            // Masking the sign bit keeps the index non-negative after the tick count overflows:
            // tick -1 becomes 0x7FFFFFFF, which for 3 frames picks frame 1.
            drawTile(g, anim[(tick & 0x7FFFFFFF) % anim.length], x, y, clip, part);
        }
    }

    /** The box {x0, y0, x1, y1} of a frame (or one part) placed at (x, y). */
    final void measure(int x, int y, short frameId, short[] out, int part) {
        // Zero when the frame is unknown or the part does not exist. Otherwise it is the union of
        // the parts' rectangles; the first flag lets negative offsets set the minimum. Parts
        // {-4,-10,8,10} and {-2,0,4,3} give {-4,-10,4,3}, which becomes {96,40,104,53} when placed
        // at (100, 50).
        out[0] = out[1] = out[2] = out[3] = 0;
        if (frameId < 0 || frameId >= frameData.length || frameData[frameId] == null) {
            return;
        }
        short[][] parts = frameData[frameId];
        boolean first = true;
        for (int i = part < 0 ? 0 : part; i < parts.length && (part < 0 || i == part); i++) {
            short[] p = parts[i];
            if (first || p[0] < out[0]) out[0] = p[0];
            if (first || p[1] < out[1]) out[1] = p[1];
            if (first || p[0] + p[2] > out[2]) out[2] = (short) (p[0] + p[2]);
            if (first || p[1] + p[3] > out[3]) out[3] = (short) (p[1] + p[3]);
            first = false;
        }
        out[0] += x;
        out[2] += x;
        out[1] += y;
        out[3] += y;
    }

    final short frameWidth(Vector sheet, int entry, int part) {
        // An entry outside the sheet map measures as an all-zero box, so its width and height are
        // 0.
        short[] box = frameBox(sheet, entry, part);
        return (short) (box[2] - box[0]);
    }

    final short frameHeight(Vector sheet, int entry, int part) {
        short[] box = frameBox(sheet, entry, part);
        return (short) (box[3] - box[1]);
    }

    private short[] frameBox(Vector sheet, int entry, int part) {
        short[] box = new short[4];
        short[] map;
        if (sheet != null && entry >= 0 && entry < (map = (short[]) sheet.elementAt(1)).length) {
            measure(0, 0, map[entry], box, part);
        }
        return box;
    }

    /** The position of part `part` of a sheet entry's frame, offset by (cx, cy). */
    final void getFramePoint(int cx, int cy, Vector sheet, int entry, short[] out, int part) {
        // Takes the x and y of the named part as an anchor point. There is no range check, so the
        // sheet entry, its frame and the part must all exist.
        short[] parts = frameData[((short[]) sheet.elementAt(1))[entry]][part];
        out[0] = (short) (cx + parts[0]);
        out[1] = (short) (cy + parts[1]);
    }

    // ---------------------------------------------------------------- boxes, numbers, text

    /**
     * style 0 is a panel with a border, 1 a plain slot, 2 a frame line (filled as well when the
     * colour is an RGB value: the popups and lists that draw dark text on it). A negative colour
     * is a dark fill, the darker the lower.
     */
    final void drawBox(Graphics g, int style, int x, int y, int w, int h, int color, int radius, int border, int c) {
        // A colour of 0 or above is used as it is; -100 or lower gives the darker fill, and other
        // negatives the lighter one. Style 2 with a negative colour draws only an outline in that
        // fill. The border is drawn border times, each ring 1 px further in, and at least once;
        // corners use radius doubled as the arc size.
        int fill = color >= 0 ? color : (color <= -100 ? 0x101010 : 0x303030);
        if (style != 2 || color >= 0) {
            g.setColor(fill);
            g.fillRoundRect(x, y, w, h, radius << 1, radius << 1);
        }
        if (style != 1) {
            g.setColor(style == 2 ? fill : 0xC8A050);
            for (int i = 0; i < Math.max(1, border); i++) {
                g.drawRoundRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i, radius << 1, radius << 1);
            }
        }
    }

    /**
     * Draws a number in small segment digits, 6 px a digit and 7 px high as the callers lay them
     * out (tint 0 white, tint 1 yellow, over a dark shadow), with a trailing '/' when slash;
     * returns its width.
     */
    final int drawNumber(Graphics g, int x, int y, int value, int tint, boolean slash) {
        // Pass 0 draws a black copy 1 px right and 1 px down and pass 1 draws the coloured digits
        // on top, giving the shadow. Each glyph is 5 px wide on a 6 px step, so "12/" returns 18.
        String s = value + (slash ? "/" : "");
        for (int pass = 0; pass < 2; pass++) {
            g.setColor(pass == 0 ? 0 : tint == 0 ? 0xFFFFFF : 0xFFE000);
            for (int i = 0, cx = x + 1 - pass, cy = y + 1 - pass; i < s.length(); i++, cx += 6) {
                char ch = s.charAt(i);
                if (ch == '/') {
                    // The slash runs from column 4 on the top row to column 0 on the bottom (k = 6
                    // gives 4 - 30 / 7 = 0).
                    for (int k = 0; k < 7; k++) {
                        g.fillRect(cx + 4 - k * 5 / 7, cy + k, 1, 1);
                    }
                    continue;
                }
                // A minus sign lights only the middle segment; 7 (0x07) lights the top and both
                // right segments.
                int m = ch == '-' ? 64 : digitSegments[ch - '0'];
                if ((m & 1) != 0) g.fillRect(cx, cy, 5, 1);
                if ((m & 2) != 0) g.fillRect(cx + 4, cy, 1, 4);
                if ((m & 4) != 0) g.fillRect(cx + 4, cy + 3, 1, 4);
                if ((m & 8) != 0) g.fillRect(cx, cy + 6, 5, 1);
                if ((m & 16) != 0) g.fillRect(cx, cy + 3, 1, 4);
                if ((m & 32) != 0) g.fillRect(cx, cy, 1, 4);
                if ((m & 64) != 0) g.fillRect(cx, cy + 3, 5, 1);
            }
        }
        return s.length() * 6;
    }

    /**
     * Draws the string in colorA at each offset 1 to border in the four directions, then once in
     * colorB at the centre, giving an outline border px thick.
     */
    final void drawBorderedString(Graphics g, int x, int y, String s, int anchor, int border, int colorA, int colorB) {
        g.setColor(colorA);
        for (int d = 1; d <= border; d++) {
            g.drawString(s, x - d, y, anchor);
            g.drawString(s, x + d, y, anchor);
            g.drawString(s, x, y - d, anchor);
            g.drawString(s, x, y + d, anchor);
        }
        g.setColor(colorB);
        g.drawString(s, x, y, anchor);
    }

    /** Draws a line whose "$n" switches to highlight colour n and "$" back to color. */
    final void drawText(Graphics g, String s, int x, int y, int anchor, int color) {
        // Cuts the line at each '$' and draws the runs left to right. "a$1b$c" draws "a" in color,
        // "b" in markColors[1] and "c" in color again. The digit is taken modulo 4, so "$5" also
        // picks markColors[1]. A '$' at the very end only ends the run.
        int c = color;
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == '$') {
                String run = s.substring(start, i);
                g.setColor(c);
                g.drawString(run, x, y, Graphics.TOP | Graphics.LEFT);
                x += font.stringWidth(run);
                if (i < s.length() - 1 && Character.isDigit(s.charAt(i + 1))) {
                    c = markColors[(s.charAt(++i) - '0') % markColors.length];
                } else {
                    c = color;
                }
                start = i + 1;
            }
        }
    }

    /**
     * Skips "$" and "$n" the same way drawText does, so the width matches the drawn line.
     */
    final int textWidth(String s, boolean stripMarkup) {
        if (stripMarkup) {
            StringBuffer plain = new StringBuffer();
            for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) == '$') {
                    if (i < s.length() - 1 && Character.isDigit(s.charAt(i + 1))) {
                        i++;
                    }
                } else {
                    plain.append(s.charAt(i));
                }
            }
            s = plain.toString();
        }
        return font.stringWidth(s);
    }

    /**
     * widths needs at least one slot per line; the return value is the widest line.
     */
    final int measureLines(String[] lines, int[] widths, boolean flag) {
        int max = 0;
        for (int i = 0; i < lines.length; i++) {
            widths[i] = textWidth(lines[i], true);
            max = Math.max(max, widths[i]);
        }
        return max;
    }

    final void drawScrollBar(Graphics g, int x, int y, int viewH, int contentH, int step) {
        g.setColor(0x404040);
        g.fillRect(x, y, 4, viewH);
        if (contentH > viewH && viewH > 0) {
            // The thumb is at least 8 px. With viewH 100 and contentH 400 it is 25 px; with
            // textScroll 10 and step 14 its top is 140 * 75 / 300 = 35 px down, capped at viewH -
            // thumb.
            int thumb = Math.max(8, viewH * viewH / contentH);
            int top = Math.min(viewH - thumb, textScroll * step * (viewH - thumb) / (contentH - viewH));
            g.setColor(0xFFC000);
            g.fillRect(x, y + top, 4, thumb);
        }
    }

    final String[] wrapText(String s, int width) {
        return wrapText(s, '|', width);
    }

    /** Breaks at sep (dropped) and wherever a line would pass width; markup keeps no width. */
    final String[] wrapText(String s, char sep, int width) {
        // Markup is copied without adding width. A line breaks before the character that would
        // pass width unless the line is still empty, so a single over-wide character still gets a
        // line. The last line is always added, so "" gives one empty line and a trailing separator
        // gives an empty last line.
        Vector out = new Vector();
        StringBuffer line = new StringBuffer();
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == sep) {
                out.addElement(line.toString());
                line.setLength(0);
                w = 0;
                continue;
            }
            if (ch == '$') {
                line.append(ch);
                if (i < s.length() - 1 && Character.isDigit(s.charAt(i + 1))) {
                    line.append(s.charAt(++i));
                }
                continue;
            }
            int cw = font.charWidth(ch);
            if (w + cw > width && line.length() > 0) {
                out.addElement(line.toString());
                line.setLength(0);
                w = 0;
            }
            line.append(ch);
            w += cw;
        }
        out.addElement(line.toString());
        String[] lines = new String[out.size()];
        out.copyInto(lines);
        return lines;
    }

    /** Moves a cursor by key. mask: 1 left, 2 right, 4 up, 8 down, 16 wrap around. */
    static int moveCursor(int cur, int count, int key, int mask) {
        return moveCursor(cur, count, key, mask, 1, count);
    }

    /**
     * Up and down move by cols. Without wrap a move off either end keeps cur. With wrap, 10 items
     * in 4 columns: down from 8 gives 12, which becomes (12 + 10) % 10 = 2, and up from 1 gives
     * -3, which becomes 7.
     */
    static int moveCursor(int cur, int count, int key, int mask, int cols, int rows) {
        int step = 0;
        if ((key == -3 || key == 52) && (mask & 1) != 0) {
            step = -1;
        } else if ((key == -4 || key == 54) && (mask & 2) != 0) {
            step = 1;
        } else if ((key == -1 || key == 50) && (mask & 4) != 0) {
            step = -cols;
        } else if ((key == -2 || key == 56) && (mask & 8) != 0) {
            step = cols;
        }
        int next = cur + step;
        if (next < 0 || next >= count) {
            if ((mask & 16) == 0) {
                return cur;
            }
            next = (next + count) % count;
        }
        return next;
    }

    // ---------------------------------------------------------------- text tables

    static String[] split(String s) {
        return split(s, ',');
    }

    /**
     * Empty pieces are kept: "a,,b" gives {"a", "", "b"}, and a string with no separator, ""
     * included, gives one element.
     */
    static String[] split(String s, char sep) {
        Vector parts = new Vector();
        int start = 0;
        for (int i = s.indexOf(sep); i >= 0; i = s.indexOf(sep, start)) {
            parts.addElement(s.substring(start, i));
            start = i + 1;
        }
        parts.addElement(s.substring(start));
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    static String pickLine(String s, int n) {
        // n must be below the number of comma pieces in s.
        return split(s)[n];
    }

    final String getText(int index, int line) {
        return pickLine(texts[index], line);
    }

    /** Puts params[i] in place of "%i"; with no params the text is returned as it is. */
    static String getText(String template, String[] params) {
        // Only the first "%i" of each index is replaced, in index order: "%0 gets %1" with {"Liu",
        // "5"} gives "Liu gets 5".
        if (params == null) {
            return template;
        }
        for (int i = 0; i < params.length; i++) {
            int at = template.indexOf("%" + i);
            if (at >= 0) {
                template = template.substring(0, at) + params[i] + template.substring(at + 2);
            }
        }
        return template;
    }

    /** Cell (row, field) of a table; the text goes into out[0] when out is given. */
    static int readRecord(Vector table, int row, int field, int zero, String[] out, boolean flag) {
        // Cells follow the two header elements row by row: with 6 columns, row 3 field 5 is
        // element 2 + 18 + 5 = 25. A negative row, a field past the columns or a cell past the end
        // reads as "" and so as 0.
        int cols = ((int[]) table.elementAt(0))[1];
        int at = 2 + row * cols + field;
        String cell = row >= 0 && field < cols && at < table.size() ? (String) table.elementAt(at) : "";
        if (out != null) {
            out[0] = cell;
        }
        return toInt(cell);
    }

    final int readValue(Vector table, int row, int field) {
        return readRecord(table, row, field, 0, null, false);
    }

    /**
     * "0x" text is parsed as a long, so values up to 0xFFFFFFFF wrap into an int (0xFFFFFFFF gives
     * -1). Any text that does not parse, "" included, gives 0.
     */
    static int toInt(String s) {
        s = s.trim();
        try {
            if (s.startsWith("0x")) {
                return (int) Long.parseLong(s.substring(2), 16);
            }
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static int[] toInts(String s) {
        // A blank string gives an empty array rather than {0}.
        if (s.trim().length() == 0) {
            return new int[0];
        }
        String[] parts = split(s);
        int[] out = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            out[i] = toInt(parts[i]);
        }
        return out;
    }

    static short[] toShorts(String s) {
        int[] v = toInts(s);
        short[] out = new short[v.length];
        for (int i = 0; i < v.length; i++) {
            out[i] = (short) v[i];
        }
        return out;
    }

    /** "a,b;c,d" -> {{a,b},{c,d}}. */
    static short[][] toShortSets(String s) {
        // An empty string has no sets; "1,2;;3" gives {{1,2}, {}, {3}}.
        String[] sets = s.length() == 0 ? new String[0] : split(s, ';');
        short[][] out = new short[sets.length][];
        for (int i = 0; i < sets.length; i++) {
            out[i] = toShorts(sets[i]);
        }
        return out;
    }

    /**
     * Fills target with table id from the resource /t/id.txt: line 1 the column count, line 2
     * the sheet map (comma list), then a row a line with its cells split by tabs; lines that
     * start with '#' are comments. A missing resource leaves an empty table.
     */
    final void loadTable(int tableId, Vector target, boolean flag) {
        // The target is emptied and given a fresh header before anything is read, so a missing
        // file leaves zero columns and no rows.
        target.removeAllElements();
        target.addElement(new int[]{tableId, 0});
        target.addElement(new short[0]);
        InputStream in = getClass().getResourceAsStream("/t/" + tableId + ".txt");
        if (in == null) {
            return;
        }
        try {
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer text = new StringBuffer();
            char[] buf = new char[1024];
            for (int n; (n = reader.read(buf)) > 0; ) {
                text.append(buf, 0, n);
            }
            reader.close();
            int cols = 0;
            int line = 0;
            int start = 0;
            String all = text.toString();
            // The last line counts too when the file does not end with a line break.
            for (int i = 0; i < all.length() || start < all.length(); i++) {
                if (i < all.length() && all.charAt(i) != '\n') {
                    continue;
                }
                String s = all.substring(start, i);
                start = i + 1;
                if (s.endsWith("\r")) {
                    s = s.substring(0, s.length() - 1);
                }
                // Comment lines do not advance the line count, so they may come before the column
                // count and the sheet map.
                if (s.startsWith("#")) {
                    continue;
                }
                if (line == 0) {
                    cols = toInt(s);
                    target.setElementAt(new int[]{tableId, cols}, 0);
                } else if (line == 1) {
                    target.setElementAt(toShorts(s), 1);
                } else {
                    int cell = 0;
                    int from = 0;
                    // Cells past the column count are dropped and short rows are padded with "".
                    // Every row then takes exactly cols elements, which readRecord's offsets and
                    // rows() rely on; a blank line becomes a row of empty cells.
                    for (int j = 0; j <= s.length() && cell < cols; j++) {
                        if (j == s.length() || s.charAt(j) == '\t') {
                            target.addElement(s.substring(from, j));
                            from = j + 1;
                            cell++;
                        }
                    }
                    for (; cell < cols; cell++) {
                        target.addElement("");
                    }
                }
                line++;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Runs after an IOException as well, on whatever rows were read.
        decode(tableId, target);
    }

    /** The tables that feed the engine's own arrays. */
    private void decode(int tableId, Vector t) {
        int rows = rows(t);
        String[] cell = {""};
        switch (tableId) {
            // Row 0 is the boot script, row 1 the menu labels, row 2 their ids and every later row
            // one config entry; a table of 5 rows gives 2 entries.
            case 0:
                readRecord(t, 0, 0, 0, cell, false);
                bootScript = toInts(cell[0]);
                readRecord(t, 1, 0, 0, cell, false);
                menuLabels = split(cell[0]);
                readRecord(t, 2, 0, 0, cell, false);
                menuIds = toInts(cell[0]);
                config = new int[Math.max(0, rows - 3)][];
                for (int i = 3; i < rows; i++) {
                    readRecord(t, i, 0, 0, cell, false);
                    config[i - 3] = toInts(cell[0]);
                }
                break;
            case 10:
                // Each row is one frame: parts split by ';', each part x, y, w, h and a 12-bit
                // colour.
                frameData = new short[rows][][];
                for (int i = 0; i < rows; i++) {
                    readRecord(t, i, 0, 0, cell, false);
                    frameData[i] = toShortSets(cell[0]);
                }
                break;
            case 11:
                spriteInfo = new int[rows];
                images = new short[rows][][];
                for (int i = 0; i < rows; i++) {
                    spriteInfo[i] = readRecord(t, i, 0, 0, null, false);
                    readRecord(t, i, 1, 0, cell, false);
                    images[i] = toShortSets(cell[0]);
                }
                break;
            case 12:
                tileFrames = new short[rows][][];
                for (int i = 0; i < rows; i++) {
                    readRecord(t, i, 0, 0, cell, false);
                    tileFrames[i] = toShortSets(cell[0]);
                }
                break;
            case 13:
                texts = new String[rows];
                for (int i = 0; i < rows; i++) {
                    readRecord(t, i, 0, 0, cell, false);
                    texts[i] = cell[0];
                }
                break;
            default:
                break;
        }
    }

    static int rows(Vector t) {
        int cols = ((int[]) t.elementAt(0))[1];
        // Only whole rows count: 20 cells with 6 columns give 3 rows. Zero columns gives 0 rows
        // instead of dividing by zero.
        return cols == 0 ? 0 : (t.size() - 2) / cols;
    }

    // ---------------------------------------------------------------- levels

    /**
     * Loads level mapIndex into the menu's map fields. levelData row: 0 name, 1 flags, 2 field
     * masks, 3 tile pairs (frame id, corner mask), 4 tile object ids, 5 sprite ids; layerData
     * row: the map rows split by ';', cells by ',' as "tile.gfx.spawn.code"; objectData rows:
     * level, code id, command words, strings split by ';'.
     */
    final boolean loadLevel(int mapIndex, GameMenu menu, boolean flag) {
        String[] cell = {""};
        readRecord(levelData, mapIndex, 1, 0, cell, false);
        // The flags field is read first. A row outside the table or with empty flags returns false
        // before anything in the menu is changed.
        if (mapIndex < 0 || mapIndex >= rows(levelData) || cell[0].length() == 0) {
            return false;
        }
        // At most 12 flag bytes are kept and missing ones stay 0. Bytes 1 to 4 are the bit offsets
        // packCell uses, so they must be set before the map rows are packed.
        short[] f = toShorts(cell[0]);
        menu.flags = new byte[12];
        for (int i = 0; i < f.length && i < 12; i++) {
            menu.flags[i] = (byte) f[i];
        }
        readRecord(levelData, mapIndex, 2, 0, cell, false);
        menu.bitMasks = toInts(cell[0]);
        readRecord(levelData, mapIndex, 3, 0, cell, false);
        menu.coords = toShorts(cell[0]);
        readRecord(levelData, mapIndex, 4, 0, cell, false);
        GameMenu.tileTable[0] = toShorts(cell[0]);
        readRecord(levelData, mapIndex, 5, 0, cell, false);
        GameMenu.tileTable[1] = toShorts(cell[0]);
        readRecord(layerData, mapIndex, 0, 0, cell, false);
        String[] mapRows = split(cell[0], ';');
        GameMenu.bitmap = new int[mapRows.length][];
        for (int r = 0; r < mapRows.length; r++) {
            String[] cells = split(mapRows[r]);
            GameMenu.bitmap[r] = new int[cells.length];
            for (int c = 0; c < cells.length; c++) {
                GameMenu.bitmap[r][c] = packCell(cells[c], menu.flags);
            }
        }
        // One slot per code id from 0 to the highest, so ids index the arrays directly. Ids with
        // no object row stay null.
        int codes = maxCode(mapIndex, menu) + 1;
        GameMenu.gridData = new int[codes][];
        menu.scriptTexts = new String[codes][];
        for (int r = 0, n = rows(objectData); r < n; r++) {
            if (readRecord(objectData, r, 0, 0, null, false) == mapIndex) {
                int code = readRecord(objectData, r, 1, 0, null, false);
                readRecord(objectData, r, 2, 0, cell, false);
                GameMenu.gridData[code] = toInts(cell[0]);
                readRecord(objectData, r, 3, 0, cell, false);
                menu.scriptTexts[code] = split(cell[0], ';');
            }
        }
        // viewport[10] and [11] are the column count of the first map row and the row count.
        // viewport[8] and [9] are those counts times flags[10] and flags[11].
        menu.viewport[10] = (short) GameMenu.bitmap[0].length;
        menu.viewport[11] = (short) GameMenu.bitmap.length;
        menu.viewport[8] = (short) (menu.viewport[10] * menu.flags[10]);
        menu.viewport[9] = (short) (menu.viewport[11] * menu.flags[11]);
        return true;
    }

    /** "tile.gfx.spawn.code" -> one map word, each field at the bit offset flags[1..4]. */
    private static int packCell(String cell, byte[] flags) {
        String[] fields = split(cell, '.');
        int word = 0;
        for (int f = 0; f < fields.length && f < 4; f++) {
            word |= toInt(fields[f]) << flags[1 + f];
        }
        return word;
    }

    /** The highest code id of level levelIndex, without entering it. */
    final int maxCode(int levelIndex, GameMenu menu) {
        // Starts at 1, so a level without object rows still gets arrays of two slots.
        int max = 1;
        for (int r = 0, n = rows(objectData); r < n; r++) {
            if (readRecord(objectData, r, 0, 0, null, false) == levelIndex) {
                max = Math.max(max, readRecord(objectData, r, 1, 0, null, false));
            }
        }
        return max;
    }

    // ---------------------------------------------------------------- geometry and storage

    static boolean intersects(short[] a, short[] b) {
        // Boxes are {x0, y0, x1, y1} with the far edges excluded, so {0,0,10,10} and {10,0,20,10}
        // only touch and do not intersect.
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    /** Writes an array with its length: type 0 byte[], 1 int[], 2 short[], 4 boolean[]. */
    static void writeArray(DataOutputStream out, Object array, int type) throws IOException {
        // The length goes first as an int, then the elements. Any type other than 0, 1 or 2 is
        // written as boolean[].
        switch (type) {
            case 0: {
                byte[] a = (byte[]) array;
                out.writeInt(a.length);
                out.write(a);
                break;
            }
            case 1: {
                int[] a = (int[]) array;
                out.writeInt(a.length);
                for (int i = 0; i < a.length; i++) out.writeInt(a[i]);
                break;
            }
            case 2: {
                short[] a = (short[]) array;
                out.writeInt(a.length);
                for (int i = 0; i < a.length; i++) out.writeShort(a[i]);
                break;
            }
            default: {
                boolean[] a = (boolean[]) array;
                out.writeInt(a.length);
                for (int i = 0; i < a.length; i++) out.writeBoolean(a[i]);
            }
        }
    }

    /** Reads what writeArray wrote; len 0 takes the written length. */
    static Object readArray(DataInputStream in, int len, int type) throws IOException {
        // The stored length is always read so the stream stays in step, but a positive len
        // replaces it as the element count. len must then equal the written length, or every later
        // read is shifted.
        int n = in.readInt();
        if (len > 0) {
            n = len;
        }
        switch (type) {
            case 0: {
                byte[] a = new byte[n];
                in.readFully(a);
                return a;
            }
            case 1: {
                int[] a = new int[n];
                for (int i = 0; i < n; i++) a[i] = in.readInt();
                return a;
            }
            case 2: {
                short[] a = new short[n];
                for (int i = 0; i < n; i++) a[i] = in.readShort();
                return a;
            }
            default: {
                boolean[] a = new boolean[n];
                for (int i = 0; i < n; i++) a[i] = in.readBoolean();
                return a;
            }
        }
    }
}
