/*
 * Runs one play session on top of a GameEngine. The constructor and loadLevelData pull tables from
 * the engine, and enterLevel builds a map's sprites from the cells of bitmap. handleKey then moves
 * a state machine whose state is a byte packed into counters[1]. Scripts are packed ints in
 * gridData; they are queued as StatusRecord objects in commands, run by processCommands, and
 * resumed by state 13 while they wait on dialogs, moves or animations. render draws a wrapping
 * tile buffer and then depth-sorted sprites, while paintPage, drawPanel and the key handlers drive
 * the menu, shop and settings screens. saveGame and loadGame write and read one field order to the
 * record store named by gameName.
 */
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
 * Screen that owns the menu, map and status state and pulls its data tables from the engine.
 * <p>
 * Game screen state: the per-frame state machine that reads a key press, runs the queued
 * script commands and drives the in-game menu pages (skills, tasks, inventory, text, options).
 * <p>
 * Holds the level grid, sprite lists and scrolling background for one session, and saves that
 * state to a record store named by gameName. Tables.counts is saved and loaded along with it.
 * <p>
 * Draws a centred 176x208 menu panel with tab headers and one of two grid pages, and handles its
 * menu keys.
 */
public final class GameMenu implements Tables {
	protected GameEngine engine;

	/**
	 * Written first by saveGame and read back first by loadGame; no other code in this class reads
	 * it.
	 */
	private boolean active = true;
	/**
	 * Name of the record store that saveGame, loadGame, hasSave and deleteSave all open.
	 */
	private String gameName = "game";
	protected Vector entries; // Sprites in drawing order
	protected short[] cells;
	/**
	 * Per-level layout bytes. flags[0] selects the projection, where values 2 to 5 change the tile
	 * size and the drawn range. flags[1] to flags[4] are the bit shifts of the bitmap fields that
	 * pair with bitMasks[0] to bitMasks[3]. flags[6] to flags[9] are the tile-to-pixel axis steps,
	 * and flags[10] and flags[11] are the tile width and height.
	 */
	protected byte[] flags;
	/**
	 * enterLevel recomputes both values from flags[0], flags[10] and flags[11] each time a map
	 * loads.
	 */
	protected byte[] tileSize = { 16, 16 }; // Tile size
	/**
	 * Indexed like the shifts in flags[1] to flags[4]: mask 0 is the cell index, 1 the tile id of
	 * the second layer, 2 the spawn id and 3 the script code.
	 */
	protected int[] bitMasks; // Bit-masks
	/**
	 * Two shorts per cell index: coords[cellIndex - 2] is the tile frame that drawTiles draws, and
	 * coords[cellIndex - 1] holds the four corner bits that findHitSprite and isPassable test.
	 */
	protected short[] coords;
	/**
	 * tileTable[0] maps second-layer tile ids (minus one) to tileFrames entries. tileTable[1]
	 * lists sprite type indices: entry 0 is used for the player and entry spawnId - 1 for a
	 * spawned sprite.
	 */
	protected static short[][] tileTable;

	/**
	 * Text lines per script code; dialog and prompt entries carry the index of the line they show.
	 */
	protected String[][] scriptTexts;
	/**
	 * Script entries per code, each a packed int decoded by processCommands and matchesEntry. Code
	 * 0 is treated apart: its inline value goes to stat 5 rather than stat 4.
	 */
	protected static int[][] gridData;
	/**
	 * Indexed [row][column]; each int packs several bit fields laid out by flags and bitMasks.
	 */
	protected static int[][] bitmap; // The map
	/**
	 * Shared view state and scratch output. Slots 0 and 1 receive converted points, 2 to 5 hold
	 * the visible tile range, and 6 and 7 the scroll offset. Slots 8 and 9 are compared as the map
	 * size in pixels, 10 and 11 the map size in tiles, and 12 and 13 the current look-at point.
	 */
	protected short[] viewport;
	/**
	 * Value 2 makes handleKey rebuild entries and value 4 lets render show the status panel.
	 * render clears the whole mask at the end of each frame.
	 */
	protected byte dirtyMask = 127;
	/**
	 * Screen rectangle as left, top, right and bottom; the constructor sets it to the whole
	 * screen, and render translates drawing by its top-left corner.
	 */
	private short[] bounds; // Scroll limits
	/**
	 * Clip passed to drawTile; it is set to the whole background buffer when render creates the
	 * buffer.
	 */
	private short[] bufferClip;
	/**
	 * While true, handleKey returns at once. reset and a successful loadGame clear it; a failed
	 * enterLevel or task id 31 sets it.
	 */
	private boolean idle = true;
	/**
	 * Per level, one byte per script code. A row is created filled with 1, written by action 8 and
	 * by cellAt, and a value of 8 or more releases that code's marker sprite in enterLevel.
	 */
	private static byte[][] cellData;
	/**
	 * Per level, one short per script code; action 2 writes the value of a script owner here.
	 */
	static short[][] cellExtras;
	/**
	 * Per-level byte table created with the cellData row on a first visit, and saved and loaded
	 * with it.
	 */
	private static byte[][] extraData;
	/**
	 * Marks levels entered at least once; the first entry to a level leads to state 2, which runs
	 * the kind 0 script of every code.
	 */
	private static boolean[] visited;
	/**
	 * counters[0] counts handled frames, counters[1] packs the four byte stats (0 is the state, 2
	 * the current level), counters[2] packs the 16-bit stats 4 and 5, and counters[3] counts
	 * frames on menu pages.
	 */
	protected static int[] counters = new int[4];
	protected ItemTable player; // The protagonist
	/**
	 * Sprites of the current level in creation order. The first activeCount of them were placed by
	 * enterLevel; saveGame writes any later ones together with their kind.
	 */
	protected static Vector activeSprites;
	/**
	 * Second sprite list that enterLevel clears and that the draw-order rebuilds add to entries
	 * with the other lists.
	 */
	protected static Vector activeList;
	/**
	 * Dropped items and other transient sprites. findHitSprite lets the player pick up those whose
	 * state[5] is 255.
	 */
	protected Vector effects;
	/**
	 * Time of the last one-second step of updateTimers.
	 */
	long lastCountdown = 0L;
	private Random random = new Random();
	/**
	 * Set when action 1 moves to another map. render draws nothing while it is set, and the next
	 * handleKey clears it and asks for a repaint.
	 */
	private boolean paused = false;
	/**
	 * Step offsets for the four facing directions: four unit steps, one per direction.
	 * Each step is the previous one turned a quarter, so index (d + 2) % 4 is the opposite of d.
	 */
	static byte[][] directions = { { 0, 1 }, { 1, 0 }, { 0, -1 }, { -1, 0 } };
	/**
	 * Rows are indexed by item level / 4. Column 0 is the count of item 166 and column 1 the
	 * amount of attribute 10 that an upgrade needs. Column 2 is the success chance in percent.
	 */
	public short[][] costTable = { { 2, 200, 50 }, { 5, 500, 20 }, { 10, 1000, 10 } };
	private boolean dirty = false;
	/**
	 * Taken from the first setting value in loadLevelData.
	 */
	public int coinCount = 0;
	/**
	 * Per-level short lists parsed from the engine's tableRecords in the constructor.
	 */
	static short[][] recordTable = new short[0][];
	/**
	 * When true, entering a level goes to state 0 instead of 1 or 2; action 1 clears it once the
	 * state is above 0.
	 */
	boolean active3;
	/**
	 * When set while a dialog record runs, the remaining parts of its line are skipped and only
	 * the last one shows.
	 */
	boolean skipDialog = false;
	/**
	 * Queue of StatusRecord scripts waiting to run or to resume.
	 */
	Vector commands = new Vector();
	static boolean muted = false;
	/**
	 * True while scripts run. It keeps Items out of entries in addSprite and makes render draw the
	 * map even under covering screens. It is cleared when commands becomes empty.
	 */
	boolean busy;
	private int activeCount;
	/**
	 * Rolling message lines drawn above the bottom edge; showMessage fills the slots in ring
	 * order.
	 */
	private String[] messages;
	private int nextMessage; // Index of the next message slot
	/**
	 * Slot written by the previous showMessage; it is used to place a new line below one that has
	 * not risen far yet.
	 */
	private int lastMessage;
	private int[] messageAges; // Tick counters of the last informative messages
	private Image background; // Background image
	private Graphics bufferGraphics;
	/**
	 * False forces render to clear and redraw the whole buffer; enterLevel clears it for each new
	 * map.
	 */
	private boolean bufferValid;
	/**
	 * Tile range currently held in the background buffer, so render redraws only the strips a
	 * scroll exposes.
	 */
	private int cachedX0;
	private int cachedX1;
	private int cachedY0;
	private int cachedY1;
	/**
	 * Buffer size in pixels, one tile wider and taller than needed to cover the screen, so
	 * scrolled content can wrap around inside it.
	 */
	private short bufferWidth;
	private short bufferHeight;
	private short cellWidth; // Grid cell size
	private short cellHeight;
	/**
	 * Half a cell, added to a cell's corner to reach the tile centre that drawTile expects.
	 */
	private short halfTileWidth;
	private short halfHeight;
	/**
	 * Inclusive tile range visible in the current frame, worked out at the start of each render.
	 */
	private int firstCol;
	private int firstRow;
	private int lastCol;
	private int lastRow;
	/**
	 * Inclusive column or row range of the strip being redrawn after a scroll.
	 */
	private int rangeStart;
	private int rangeEnd;
	/**
	 * Position of the screen's left or top edge in the wrapping buffer (srcX, srcY) and of its
	 * right or bottom edge (wrapX, wrapY).
	 */
	private int srcX;
	private int wrapX;
	private int srcY;
	private int wrapY;
	/**
	 * Tiles needed to cover the screen, rounding a partial tile up.
	 */
	private int visibleCols;
	private int visibleRows;
	private int drawnTiles;
	/**
	 * Position in activeSprites reached by advanceQueue. When it reaches the list size, step 1 of
	 * the level start ends.
	 */
	private int advanceIndex;
	/**
	 * False while a dialog record still has parts to show.
	 */
	static boolean dialogDone = true;
	private static int scrollStep = GameEngine.screenHeight / 5;
	/**
	 * Frames a wait record (index 9) holds before it resumes; action 4 operation 2 sets it to 5.
	 */
	private int cooldown;
	private int stateStep;
	/**
	 * Next script code visited by the per-code scans in state 2 and in the level start.
	 */
	private int scanIndex;
	/**
	 * State restored by state 13 once the script queue is empty.
	 */
	private int previousState;
	/**
	 * Level at the start of state 4; it is compared after the code 1 script to detect a level
	 * change.
	 */
	private int savedLevel;
	/**
	 * Frames of the full-screen effect that render draws at the centre while a frame-animation
	 * record runs.
	 */
	private short[] effectFrames;
	private int effectTick;
	/**
	 * Part of the menu that has key focus in state 14: 0 is the tab row, and handleKey treats 1 as
	 * status, 2 skills, 3 equipment, 4 bag, 5 text and 6 options.
	 */
	int menuKind;
	/**
	 * Tab selected in the tab row; paintPage draws page pageIndex + 1.
	 */
	private int pageIndex;
	/**
	 * True while the bag page's upgrade progress bar runs. Keys then go to handleConfirmKey, and
	 * paintPage draws the bar instead of the grid.
	 */
	private boolean closing;
	/**
	 * Highlighted row of the option box that drawMenu draws; -1 means no row.
	 */
	private int optionCursor;
	/**
	 * Rows of that option box, split from a texts entry. The upgrade flow also reads fixed
	 * positions of a texts[25] split from it.
	 */
	private String[] optionLabels;
	/**
	 * Selection on the current page; -1 means nothing is selected.
	 */
	int cursor;
	/**
	 * Equipment page points, two shorts each: pair 0 is the avatar and later pairs are the slots.
	 */
	private short[] bodyCoords;
	/**
	 * Skill page slot positions, two shorts per slot; the first two slots use large boxes.
	 */
	private short[] slotPos;
	/**
	 * Point lists taken from ui parts 20 and 22 in loadLevelData.
	 */
	short[] frames;
	short[] doorCoords;
	/**
	 * Palette read through the index fields borderColor, outlineColor, textColor and
	 * highlightColor; those fields hold indices into this array, not colours.
	 */
	private int[] colors;
	private int borderColor;
	private int outlineColor;
	private int textColor;
	private int highlightColor;
	/**
	 * Fill of the upgrade bar in pixels; paintPage caps it at barMax.
	 */
	private int barValue;
	private int barMax;
	/**
	 * Tick and inward offset of the bouncing page arrows drawn by drawArrows.
	 */
	private int animTick;
	private int animOffset;
	private int iconTick;
	private int iconFrame;
	private int bobTick;
	private int bobOffset;
	private int cornerTick;
	private int cornerOffset;
	public boolean dimmed;
	/**
	 * While set, render flashes a menu frame at the screen centre and clears the flag once
	 * blinkPhase reaches 2.
	 */
	public boolean blinking;
	private int blinkPhase;
	int blinkTick;
	/**
	 * Options sub-screen for sound and the two auto-use thresholds; keys go to handleSettingsKey
	 * while it is set.
	 */
	private boolean settingsOpen;
	private String[] onOffLabels;
	private int clicks;
	private int barTicks;
	/**
	 * Upgrade flow state. 1 and 2 are refusals (too few of item 166, or too little of stat 10), 3
	 * is affordable and starts the bar, 5 is success, 6 is failure and 0 is idle.
	 */
	private static int upgradeState = 0;
	/**
	 * A centred message box is showing; most keys are ignored while it is up, and confirm closes
	 * it.
	 */
	private static boolean dialogOpen = false;
	/**
	 * The option box of the skill or bag page is open.
	 */
	private static boolean confirmPending = false;
	/**
	 * The skill mode list from texts[20] has replaced the confirm options.
	 */
	private static boolean modeListOpen = false;
	/**
	 * Shop dialog step; -1 means no shop dialog is in progress.
	 */
	public static byte tradeStep = -1;
	/**
	 * Wrapped text of the info page, built when the tab cursor moves onto tab 4.
	 */
	private String[] lines;
	int[] helpState;
	private int slideY;
	/**
	 * Rows of six bag cells that are drawn and navigated.
	 */
	int bagRows;
	private int defaultPage;
	private int pulsePhase;
	private int pulseTick;
	/**
	 * Wrapped lines shown in the scrolling tooltip or message box; the menu pages, the shop and
	 * the message dialogs share it.
	 */
	static String[] tooltip = null;
	/**
	 * Vertical pixel offset of that text, 0 or negative while it scrolls.
	 */
	int tooltipScroll;
	private int tooltipSeconds;
	public long tooltipStart;
	/**
	 * Shows the tooltip until tooltipSeconds have passed since tooltipStart.
	 */
	public boolean selectionChanged;
	private boolean scrollingUp;
	private int popupTick;
	private int popupWidth;
	private int popupHeight;
	/**
	 * Record row read by loadSlots; selectCategory sets it.
	 */
	private int category;
	/**
	 * Tooltip width worked out by the equipment page layout and passed to showItemInfo on the next
	 * key.
	 */
	private int tooltipWidth;
	/**
	 * 1 after a buy-tab item's details are shown, 2 after a sell-tab item's details are shown.
	 */
	public byte detailState;
	/**
	 * Item ids of the shop grid, shared by every instance because the field is static.
	 */
	private static int[] shopItemIds;
	/**
	 * Whole lines scrolled on the info page, 0 or negative.
	 */
	private int lineScroll;
	private int listHeight;
	/**
	 * Shop focus fields: tab, category row, grid cell and focus level, each -1 when unset.
	 */
	public byte shopTab;
	private byte shopRow;
	private byte shopCursor;
	public byte shopFocus;
	/**
	 * slotIds[0] is the cursor of the quick menu list that handleMenuListKey handles.
	 */
	int[] slotIds;
	private static int instanceCount;
	/**
	 * True lets handleMenuListKey act on a key; false makes it swallow one key and re-arm.
	 */
	static boolean menuKeyArmed;

	static {
		// shopItemIds starts as null, so the first loadSlots allocates it.
		shopItemIds = null;
		instanceCount = 0;
		menuKeyArmed = true;
	}

	/**
	 * Sets defaults, reads the global record, sizes every per-level table to levelCount, fills
	 * recordTable and creates the sprite lists and the player. Level tables are loaded later by
	 * loadLevelData, from handleKey state 0 or from loadGame.
	 */
	public GameMenu(GameEngine gameEngine, int levelCount) {
		busy = false;
		activeCount = 0;
		// There are ten message slots, matching the ten entries in messageAges.
		messages = new String[]{ "", "", "", "", "", "", "", "", "", "" };
		nextMessage = 0;
		lastMessage = 0;
		messageAges = new int[10];
		bufferWidth = 0;
		bufferHeight = 0;
		cellWidth = 16;
		cellHeight = 16;
		halfTileWidth = (short)(cellWidth / 2);
		halfHeight = (short)(cellHeight / 2);
		firstCol = 0;
		firstRow = 0;
		lastCol = 0;
		lastRow = 0;
		rangeStart = 0;
		rangeEnd = 0;
		drawnTiles = 0;
		advanceIndex = 0;
		cooldown = 5;
		stateStep = 0;
		scanIndex = 0;
		previousState = 0;
		savedLevel = 0;
		effectFrames = null;
		effectTick = 0;
		menuKind = 0;
		pageIndex = 0;
		closing = false;
		optionCursor = -1;
		cursor = -1;
		colors = new int[]{ 2365449, 4995879, 10713856, 2365449, 4995879, 10713856, 8610561, 16511232, 16777215, 3908095,
				65322, 14287098, 16499456, 11901510, 16167484, 5389824, 12386317, 16711680 };
		// These four are indices into colors, not colour values.
		borderColor = 11;
		outlineColor = 14;
		textColor = 4;
		highlightColor = 15;
		barValue = 0;
		barMax = 0;
		dimmed = false;
		blinking = false;
		blinkPhase = 0;
		blinkTick = 0;
		settingsOpen = false;
		onOffLabels = new String[]{ "\u5f00", "\u5173" };
		clicks = 0;
		barTicks = 0;
		lines = null;
		helpState = new int[]{ -1 };
		// Six rows of six give 36 bag cells.
		bagRows = 6;
		defaultPage = 0;
		pulsePhase = 0;
		pulseTick = 9;
		tooltipScroll = 0;
		tooltipSeconds = 30;
		tooltipStart = 0L;
		selectionChanged = false;
		scrollingUp = true;
		popupTick = 0;
		tooltipWidth = 0;
		detailState = 0;
		lineScroll = 0;
		listHeight = 0;
		shopTab = -1;
		shopRow = -1;
		shopCursor = -1;
		shopFocus = -1;
		slotIds = new int[]{ -1 };

		engine = gameEngine;
		loadGlobals();
		viewport = new short[14];
		tileTable = new short[2][];
		bounds = new short[4];
		bounds[0] = 0;
		bounds[1] = 0;
		bounds[2] = (short)GameEngine.screenWidth;
		bounds[3] = (short)GameEngine.screenHeight;
		// Per-level rows start as null; enterLevel and cellAt create a row when its level needs
		// one.
		cellData = new byte[levelCount][];
		cellExtras = new short[levelCount][];
		extraData = new byte[levelCount][];
		visited = new boolean[levelCount];
		recordTable = new short[levelCount][];

		// records are stored as (id, comma list) pairs
		int rowCount = (engine.tableRecords.size() - 2) / 2;
		// Each record is an id followed by a comma list, so a table of 10 records gives (10 - 2) /
		// 2 = 4 rows. Every id must be below levelCount, or the recordTable store throws. A repeated id
		// replaces the earlier row.
		for(int i = 0; i < rowCount; i++) {
			// Column 0 of record i is its level id.
			int id = GameEngine.readRecord(engine.tableRecords, i, 0, 0, null, false);
			String[] cell = new String[]{
				""
			};

			// Column 1 is read as text, split and parsed as shorts; a part that is not a number
			// throws NumberFormatException.
			GameEngine.readRecord(engine.tableRecords, i, 1, 0, cell, false);
			String[] parts = engine.split(cell[0]);
			recordTable[id] = new short[parts.length];

			for(int j = 0; j < parts.length; j++) {
				recordTable[id][j] = Integer.valueOf(parts[j]).shortValue();
			}
		}

		activeSprites = new Vector();
		activeList = new Vector();
		entries = new Vector();
		effects = new Vector();
		player = new ItemTable(this);
		// Seeding from the clock gives each session a different random sequence for randomBelow
		// and rollDie.
		random.setSeed(System.currentTimeMillis());
		Stopwatch.init(18);
	}

	/**
	 * Loads the level, object, item, skill, scene, setting, sprite, ui, effect, npc and text
	 * tables from the engine. It then stores the screen points of four ui parts, placed around the
	 * screen centre. Any exception is printed, and the tables after the failure are left as they
	 * were.
	 */
	private void loadLevelData() {
		try {
			engine.loadTable(4, engine.levelData, false);
			engine.loadTable(5, engine.layerData, false);
			engine.loadTable(6, engine.objectData, false);
			engine.loadTable(33, engine.itemData, false);
			engine.loadTable(32, engine.skillData, false);

			// Scene tables use ids 18 upward, one per sceneData slot; only the last one is loaded
			// with the true flag.
			for(int i = 0; i < engine.sceneData.length; ++i) {
				engine.sceneData[i] = new Vector();
				if(i == engine.sceneData.length - 1) {
					engine.loadTable(i + 18, engine.sceneData[i], true);
				} else {
					engine.loadTable(i + 18, engine.sceneData[i], false);
				}
			}

			engine.loadTable(7, engine.settingData, false);
			coinCount = engine.readValue(engine.settingData, 0, 0);
			engine.loadTable(2, engine.spriteData, true);
			engine.spriteData.elementAt(1);
			engine.loadTable(15, engine.uiData, false);
			engine.loadTable(18, engine.effectData, true);
			engine.loadTable(17, engine.npcData, false);
			engine.loadTable(16, engine.textData, false);

			short[] point = new short[]{ 0, 0, 0, 0 };
			// Element 1 of uiData holds frame references. Entries 10, 12, 20 and 22 are masked
			// with Integer.MAX_VALUE, which clears the sign bit, before they index frameData.
			short[] back = (short[])engine.uiData.elementAt(1);

			// collect the frame points of each ui part centred on the screen
			int bodyCount = GameEngine.frameData[back[10] & 2147483647].length;
			// Two shorts per point, x then y, so point i is at [2i] and [2i + 1].
			bodyCoords = new short[bodyCount << 1];

			for(int i = 0; i < bodyCount; ++i) {
				// Points are placed around the screen centre, for example (120, 160) on a 240 x
				// 320 screen. point is reused as the output buffer and is read right after each call.
				engine.getFramePoint(GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, engine.uiData, 10, point, i);
				bodyCoords[i << 1] = point[0];
				bodyCoords[(i << 1) + 1] = point[1];
			}

			// The skill slot positions read by the skill page.
			int slotCount = GameEngine.frameData[back[12] & 2147483647].length;
			slotPos = new short[slotCount << 1];

			for(int i = 0; i < slotCount; ++i) {
				engine.getFramePoint(GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, engine.uiData, 12, point, i);
				slotPos[i << 1] = point[0];
				slotPos[(i << 1) + 1] = point[1];
			}

			// Points of ui part 20 go into frames and those of part 22 into doorCoords, in the
			// same two-shorts-per-point layout.
			int frameCount = GameEngine.frameData[back[20] & 2147483647].length;
			frames = new short[frameCount << 1];

			for(int i = 0; i < frameCount; ++i) {
				engine.getFramePoint(GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, engine.uiData, 20, point, i);
				frames[i << 1] = point[0];
				frames[(i << 1) + 1] = point[1];
			}

			int doorCount = GameEngine.frameData[back[22] & 2147483647].length;
			doorCoords = new short[doorCount << 1];

			for(int i = 0; i < doorCount; ++i) {
				engine.getFramePoint(GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, engine.uiData, 22, point, i);
				doorCoords[i << 1] = point[0];
				doorCoords[(i << 1) + 1] = point[1];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    // Runs the entries of the command's script that match its trigger kind and level.
    // Each entry packs the trigger kind in bits 28-31, the level filter in bits 24-27
    // and the action in bits 20-23; the low 20 bits hold the action's arguments.

    final boolean processCommands(StatusRecord cmd) {
        // A code with no script, or a record whose level value is above 7, is dropped at once.
        if (gridData[cmd.code] == null || cmd.value > 7) {
            commands.removeElement(cmd);
            return false;
        }

        boolean result = false;
        // dirtyMask 3 makes the next frame rebuild the draw order.
        dirtyMask = 3;
        busy = true;
        skipDialog = false;

        // The loop update writes i back into cmd.count after each entry, so count marks the next
        // entry. A return inside the loop leaves count on the current entry unless the case bumps
        // it itself.
        for (int i = cmd.count; i < gridData[cmd.code].length; i++, cmd.count = i) {
            // For example, 0x41200005 decodes as kind 4, level filter 1 and action 2, with 5 in
            // the low 20 bits.
            int opcode = (gridData[cmd.code][i] >> 28) & 15;
            if (opcode != cmd.kind) {
                continue;
            }

            int filter = (gridData[cmd.code][i] >> 24) & 15;
            // A filter of 0 matches every level.
            if (filter != 0 && filter != cmd.value) {
                continue;
            }

            // The player is frozen for each matching entry and unfrozen when the record finishes
            // or a map change happens.
            player.freeze();
            if (cmd.kind == 4) {
                player.setAction(player.props[8], 0);
                engine.beginEvent();
                result = true;
            }

            int action = (gridData[cmd.code][i] >> 20) & 15;
            if (action != 0) {
                skipDialog = false;
            }

            // For kind 14 while the state is below 4, only action 10 entries run; the first other
            // entry ends the scan without moving count.
            if (cmd.kind == 14 && accessStat(0, 0, false) < 4 && action != 10) {
                break;
            }

            switch (action) {
                // Action 1 changes map. Bits 14 to 19 are the map index, bits 8 to 13 and 2 to 7
                // the start tile, and bits 0 and 1 the facing, all passed to enterLevel.
                case 1:
                    if (accessStat(0, 0, false) > 0) {
                        active3 = false;
                    }

                    int mapX = (gridData[cmd.code][i] >> 14) & 63;
                    int mapY = (gridData[cmd.code][i] >> 8) & 63;
                    int floor = (gridData[cmd.code][i] >> 2) & 63;
                    int facing = gridData[cmd.code][i] & 3;

                    // Map 17 needs bit 0 of unlockFlags or a true result from the PagedDialog
                    // show; the other maps go straight through.
                    if (mapX != 17 || (GameEngine.unlockFlags & 1) != 0 || PagedDialog.getInstance().show(Main.canvas, 0, 0)) {
                        paused = true;
                        busy = false;
                        ItemTable.walking = false;
                        enterLevel(mapX, mapY, floor, facing);
                        // fromTile and forced centre the view on the start tile at once.
                        scrollView(mapY, floor, true, true);
                        // entries then holds only the player; the other sprites are added back on
                        // the next frame because dirtyMask is 3.
                        entries.removeAllElements();
                        addSprite(player);
                        dirtyMask = 3;
                        player.unfreeze();
                        // The rest of the queue belongs to the old map and is dropped.
                        commands.removeAllElements();
                        return true;
                    }

                    // Map 17 is blocked: step the player back from the exit.
                    int frontX = player.state[0];
                    int frontY = player.state[1];
                    // The step is two tiles against the facing, using the directions table. With
                    // 16-pixel tiles, facing 0 moves the player 32 pixels back along y.
                    switch (player.props[8]) {
                        case 0:
                            frontY -= tileSize[1] << 1;
                            break;
                        case 1:
                            frontX -= tileSize[0] << 1;
                            break;
                        case 2:
                            frontY += tileSize[1] << 1;
                            break;
                        case 3:
                            frontX += tileSize[0] << 1;
                            break;
                    }
                    player.moveTo(frontX, frontY, false);
                    stateStep = 0;
                    busy = false;
                    commands.removeElement(cmd);
                    player.unfreeze();
                    cmd.children.removeAllElements();
                    if (commands.size() == 0) busy = false;
                    return true;

                // Action 4 packs an operation in bits 17 to 19, a target in bits 12 to 16, and two
                // 6-bit values below those.
                case 4:
                    int operation = (gridData[cmd.code][i] >> 17) & 7;
                    int target = (gridData[cmd.code][i] >> 12) & 31;
                    int targetFloor = (gridData[cmd.code][i] >> 6) & 63;
                    int cameraTarget = gridData[cmd.code][i] & 63;
                    switch (operation) {
                        case 0:
                            // Operation 0 opens a shop. targetFloor picks the table (0 or 1) and
                            // target the category row; selectCategory then moves to state 7 or 8.
                            selectCategory(targetFloor, target, false);
                            this.shopTab = 0;
                            shopFocus = 0;
                            tradeStep = -1;
                            engine.singleTab = false;
                            break;
                        case 1:
                            int oldFloor = targetFloor;
                            // Operation 1 pans the camera with index 4 toward a tile at speed
                            // target; the tile (0, 0) means the player's own position.
                            if (oldFloor != -1 && cameraTarget != -1) {
                                cmd.index = 4;
                                short[] pixelXY = new short[2];
                                if (oldFloor == 0 && cameraTarget == 0) {
                                    pixelXY[0] = player.state[0];
                                    pixelXY[1] = player.state[1];
                                } else {
                                    tileToPixel(oldFloor, cameraTarget, pixelXY);
                                }
                                cmd.stats[0] = target;
                                cmd.stats[1] = pixelXY[0];
                                cmd.stats[2] = pixelXY[1];
                                return result;
                            }
                            break;
                        case 2:
                            switch (target) {
                                case 0:
                                    dirty = false;
                                    break;
                            }
                            // Operation 2 waits. cooldown 5 with index 9 holds the record for six
                            // frames.
                            cooldown = 5;
                            cmd.index = 9;
                            return result;
                        case 4:
                            // Operation 4 queues code target's kind 1 script, owned by the first
                            // active sprite with that id that has frames. The new record sits last
                            // in the queue, so it runs before this one, which has already moved
                            // past the entry.
                            Sprite foundSprite = null;
                            int s = 0;
                            while (s < activeSprites.size() && ((foundSprite = (Sprite) activeSprites.elementAt(s)).props[7] != target || foundSprite.frames == null)) {
                                foundSprite = null;
                                s++;
                            }
                            StatusRecord newCmd = new StatusRecord(target, 1, cellAt(-1, target, 0, false), foundSprite);
                            commands.addElement(newCmd);
                            cmd.count++;
                            return false;
                        case 5:
                            // Operation 5 controls music: target 0 stops it, otherwise
                            // cameraTarget names the track, which starts only if it differs from
                            // the current one.
                            if (target == 0) {
                                GameEngine.currentTrack = -1;
                                GameEngine.stopTrack();
                            } else if (GameEngine.currentTrack != cameraTarget) {
                                GameEngine.currentTrack = (byte) cameraTarget;
                                engine.playTrack();
                            }
                            break;
                    }
                    break;

                // Action 0 shows dialog. Bits 14 to 19 pick the scriptTexts line and bits 10 to 13
                // a style passed to showDialog; stats[5] is the part of the line shown and starts
                // at 0.
                case 0:
                    int inlineTarget = (gridData[cmd.code][i] >> 14) & 63;
                    int tileIndex = (gridData[cmd.code][i] >> 10) & 15;
                    cmd.stats[3] = inlineTarget;
                    cmd.stats[4] = tileIndex;
                    cmd.stats[5] = 0;
                    cmd.index = 1;
                    if (action != 9) {
                        cmd.children.removeAllElements();
                    }
                    return false;

                case 2: // low 20 bits: inline property/index value
                    int value = gridData[cmd.code][i] & 1048575;
                    if (cmd.owner != null) {
                        // An owner with id 0 is never written. Trigger kind 2 sets the owner's
                        // state[2]; other kinds store the value per level (stat 2) and owner
                        // id.
                        if (cmd.owner.props[7] != 0) {
                            if (cmd.kind == 2) {
                                cmd.owner.state[2] = (short) value;
                            } else {
                                cellExtras[accessStat(2, 0, false)][cmd.owner.props[7]] = (short) value;
                            }
                        }
                    } else if (gridData[cmd.code] == gridData[0]) {
                        accessStat(5, value, true);
                    } else {
                        accessStat(4, value, true);
                    }
                    break;

                case 3: // low 20 bits: grid x, grid y, column
                    // cellAt reads these as level, code and value. A stored x of 0 becomes -1,
                    // which selects the current level; a y of 0 falls back to the owner's id, or
                    // to 1 for kind 12 records.
                    int gridX = ((gridData[cmd.code][i] >> 12) & 255) - 1;
                    int gridY = ((gridData[cmd.code][i] >> 4) & 255) - 1;
                    int column = gridData[cmd.code][i] & 15;
                    if (gridY == -1) {
                        if (cmd.owner != null) {
                            gridY = cmd.owner.props[7];
                        } else if (cmd.kind == 12) {
                            gridY = 1;
                        }
                    }
                    cellAt(gridX, gridY, column, true);
                    break;

                case 5: // low 20 bits: x, y, direction
                    int x = (gridData[cmd.code][i] >> 8) & 63;
                    int y = (gridData[cmd.code][i] >> 2) & 63;
                    int dir = gridData[cmd.code][i] & 3;
                    // Only an owner with frames is moved; it is re-added to entries so that it
                    // keeps its place in the draw order.
                    if (cmd.owner != null && cmd.owner.frames != null) {
                        cmd.owner.setAction(dir, 0);
                        cmd.owner.setTileY(y);
                        cmd.owner.setTileX(x);
                        addSprite(cmd.owner);
                        dirtyMask = 3;
                    }
                    break;

                // Action 6 gives rewards. Bits 16 to 19 are the reward kind, bits 9 to 15 an
                // amount stored plus 63 (so a raw 70 means 7), and bits 0 to 8 a parameter.
                case 6:
                    int rewardKind = (gridData[cmd.code][i] >> 16) & 15;
                    int amount = ((gridData[cmd.code][i] >> 9) & 127) - 63;
                    int param = gridData[cmd.code][i] & 511;
                    switch (rewardKind) {
                        case 0:
                            // Kind 0 adds amount * param to stat 10; for example, amount 2 and
                            // param 50 add 100.
                            player.addStat(amount * param, 10);
                            break;
                        case 1:
                        case 2:
                        case 3:
                            // Kinds 1 to 3 add item param amount times, so a zero or negative
                            // amount adds nothing.
                            for (int r = 0; r < amount; r++) {
                                if (!ItemTable.isBagFull()) {
                                    player.addItem(param, 0);
                                } else {
                                    // No room left: drop the item at the player's tile.
                                    Turret drop = new Turret(this, 0, 0, param);
                                    drop.moveTo(player.props[0], player.props[1], true);
                                    effects.addElement(drop);
                                }
                            }
                            break;
                        case 4:
                            player.addStat(amount * param, 4);
                            break;
                        case 6:
                            // Kind 6 adds amount to stat param + 5, so param 0 targets stat 5.
                            player.addStat(amount, param + 5);
                            break;
                        case 7:
                            player.addStat(amount, 11);
                            break;
                        case 8:
                            player.grant(param);
                            break;
                        case 9:
                            player.equip(6, ItemTable.lookupItem(param));
                            break;
                        case 10:
                            player.setFlag(amount, param != 0);
                            break;
                        case 11:
                            player.restorePercent(amount);
                            break;
                    }
                    break;

                // Action 7: bits 10 to 16 are a sprite id stored plus one, bits 7 to 9 a flag, and
                // bits 0 to 6 the value for props[16]. A raw id of 0 skips the entry.
                case 7:
                    int note = ((gridData[cmd.code][i] >> 10) & 127) - 1;
                    int reminder = (gridData[cmd.code][i] >> 7) & 7;
                    int enabled = gridData[cmd.code][i] & 127;
                    if (note != -1 && cmd.owner != null) {
                        if (cmd.owner.getId() == note) {
                            // Flag 1 stores the value in props[16]; any other flag clears it.
                            if (reminder == 1) {
                                cmd.owner.props[16] = (byte) enabled;
                            } else {
                                cmd.owner.props[16] = 0;
                            }
                        } else {
                            // Any other id updates the first active sprite whose getId matches.
                            Sprite owner = null;
                            int o = 0;
                            while (o < activeSprites.size() && (owner = (Sprite) activeSprites.elementAt(o)).getId() != note) {
                                owner = null;
                                o++;
                            }
                            if (owner != null) {
                                if (reminder == 1) {
                                    owner.props[16] = (byte) enabled;
                                } else {
                                    owner.props[16] = 0;
                                }
                            }
                        }
                    }
                    break;

                // Action 8 sets one cell of a level's per-code table: 8 bits of row, 7 bits of
                // column and 5 bits of value.
                case 8:
                    int level = accessStat(2, 0, false);
                    // Row and column are stored plus one. A raw 0 picks the current level (stat 2)
                    // or the owner's id (the script's own without an owner).
                    int row = ((gridData[cmd.code][i] >> 12) & 255) - 1;
                    int col = ((gridData[cmd.code][i] >> 5) & 127) - 1;
                    int cellValue = gridData[cmd.code][i] & 31;
                    if (row == -1) {
                        row = level;
                    }
                    if (col == -1) {
                        col = cmd.owner != null ? cmd.owner.props[7] : cmd.code;
                    }
                    // Rows that do not exist yet are skipped. A cellValue of 0 writes nothing but
                    // still refreshes the sprites.
                    if (cellData[row] != null) {
                        if (cellValue > 0) {
                            cellData[row][col] = (byte) cellValue;
                        }
                        if (row == level) {
                            for (int j = 0; j < activeSprites.size(); j++) {
                                Sprite refreshed = (Sprite) activeSprites.elementAt(j);
                                if (refreshed.props[7] == col) {
                                    refreshed.refresh();
                                }
                            }
                        }
                    }
                    break;

                case 9: // low 20 bits: actor, mode, x, y
                    int who = (gridData[cmd.code][i] >> 15) & 31;
                    int mode = (gridData[cmd.code][i] >> 12) & 7;
                    int xx = (gridData[cmd.code][i] >> 6) & 63;
                    int yy = gridData[cmd.code][i] & 63;
                    Sprite actor = null;
                    // Actor 0 is the player; any other id is looked up by props[7] among the
                    // active sprites.
                    if (who == 0) {
                        actor = player;
                    } else {
                        int o = 0;
                        while (o < activeSprites.size() && (actor = (Sprite) activeSprites.elementAt(o)).props[7] != who) {
                            actor = null;
                            o++;
                        }
                    }
                    // Mode 6 runs even when no actor is found; the other modes need one.
                    if (mode == 6 || actor != null) {
                        switch (mode) {
                            // Mode 0 stores a path goal in props[14] and props[15] and adds the
                            // actor to children. children is kept across the following action 9
                            // entries.
                            case 0:
                                actor.props[14] = (byte) xx;
                                actor.props[15] = (byte) yy;
                                cmd.children.addElement(actor);
                                break;
                            // Mode 1 plans a path for every gathered actor around the tiles of all
                            // other framed sprites in entries, then waits in index 6 until they
                            // arrive.
                            case 1:
                                Vector obstacles = new Vector();
                                for (int c = 0; c < cmd.children.size(); c++) {
                                    Sprite mover = (Sprite) cmd.children.elementAt(c);
                                    obstacles.removeAllElements();
                                    for (int e = 0; e < entries.size(); e++) {
                                        Sprite blocker = (Sprite) entries.elementAt(e);
                                        if (blocker != mover && blocker.frames != null) {
                                            short[] pos = new short[2];
                                            pos[0] = blocker.props[0];
                                            pos[1] = blocker.props[1];
                                            obstacles.addElement(pos);
                                        }
                                    }
                                    mover.moveTo(mover.props[0], mover.props[1], true);
                                    mover.path = new PathFinder(mover, obstacles, (byte) mover.props[0], (byte) mover.props[1], (byte) mover.props[14], (byte) mover.props[15], directions, bitmap).path;
                                    mover.pathIndex = 0;
                                    mover.pathTimer = 0;
                                    mover.pathDir = -1;
                                }
                                cmd.index = 6;
                                return result;
                            // Mode 4 gives the actor action xx with argument yy and gathers it; a
                            // later mode 5 plays the gathered actors' frames to the end in index
                            // 7.
                            case 4:
                                actor.setAction(xx, yy);
                                cmd.children.addElement(actor);
                                break;
                            case 5:
                                cmd.index = 7;
                                return result;
                            // Mode 6 plays frame set xx of sprite type tileTable[1][who] yy times
                            // as a full-screen effect in index 8.
                            case 6:
                                cmd.stats[0] = who;
                                cmd.stats[1] = xx;
                                cmd.stats[2] = yy;
                                cmd.stats[3] = 0;
                                cmd.index = 8;
                                return result;
                            case 7:
                                player.settle();
                                break;
                        }
                    }
                    break;

                // Action 10 handles overlays and tasks: bits 16 to 19 are the operation, 11 to 15
                // a task id, 5 to 10 an argument and 0 to 4 a value.
                case 10:
                    int taskOp = (gridData[cmd.code][i] >> 16) & 15;
                    int taskId = (gridData[cmd.code][i] >> 11) & 31;
                    int taskArg = (gridData[cmd.code][i] >> 5) & 63;
                    int taskValue = gridData[cmd.code][i] & 31;
                    switch (taskOp) {
                        case 0:
                            // Operation 0 finds the sprite type whose kind (bits 4 to 9 of
                            // spriteInfo) equals taskArg and shows its frame set taskId as the
                            // owner's overlay. If that frame set does not exist, the overlay is
                            // cleared. If no type matches, type index 0 is used.
                            short typeIndex = 0;
                            for (int t = 0; t < tileTable[1].length; t++) {
                                if ((GameEngine.spriteInfo[tileTable[1][t]] >> 4 & 63) == taskArg) {
                                    typeIndex = tileTable[1][t];
                                    break;
                                }
                            }
                            int typeInfo = GameEngine.spriteInfo[typeIndex];
                            if (cmd.owner != null) {
                                if (taskId < GameEngine.images[typeIndex].length) {
                                    cmd.owner.overlay = GameEngine.images[typeIndex][taskId];
                                    cmd.owner.overlayInfo = typeInfo;
                                } else {
                                    cmd.owner.overlay = null;
                                    cmd.owner.overlayInfo = 0;
                                }
                            }
                            break;
                        case 1:
                            // Task id 31 sets idle, so handleKey returns at once from then on.
                            if (taskId == 31) {
                                idle = true;
                                return false;
                            }
                            // setTask receives taskOp - 1, so operations 1, 2 and 3 pass 0, 1 and
                            // 2.
                            player.setTask(taskId, taskOp - 1, taskArg, taskValue);
                            if (taskArg == 1) {
                                player.completeTask(taskId, taskOp - 1);
                            }
                            break;
                        case 2:
                            player.setTask(taskId, taskOp - 1, taskArg, taskValue);
                            break;
                        case 3:
                            player.setTask(taskId, taskOp - 1, taskArg, taskValue);
                            player.updateTask(taskId, -1, -1, taskValue);
                            break;
                        case 4:
                            player.updateTask(taskId, taskArg, taskValue, 0);
                            break;
                        case 5:
                            player.updateTask(taskId, taskArg, taskValue, 1);
                            break;
                    }
                    break;

                // Action 11 runs checks. Kind 0 switches to the yes/no prompt (index 2), kind 1
                // tests an item in one of two bags, and kind 2 shows PagedDialog page checkId
                // while that unlock bit is clear.
                case 11:
                    int checkKind = (gridData[cmd.code][i] >> 12) & 7;
                    int checkId = (gridData[cmd.code][i] >> 5) & 127;
                    int bagIndex = gridData[cmd.code][i] & 31;
                    if (checkKind == 0) {
                        engine.eventTimer = 0;
                        cmd.index = 2;
                        return false;
                    }
                    if (checkKind == 1) {
                        // When the item is present, count moves past this entry and the code's
                        // kind 9 script is queued if there is enough of it, kind 10 otherwise.
                        // When it is absent, the scan simply goes on.
                        if (ItemTable.contains(checkId, bagIndex == 0 ? ItemTable.primaryBag : ItemTable.secondaryBag)) {
                            cmd.count++;
                            if (ItemTable.containsEnough(checkId, bagIndex == 0 ? ItemTable.primaryBag : ItemTable.secondaryBag)) {
                                StatusRecord passCmd = new StatusRecord(cmd.code, 9, cellAt(-1, cmd.code, 0, false), cmd.owner);
                                commands.addElement(passCmd);
                                return false;
                            }
                            StatusRecord failCmd = new StatusRecord(cmd.code, 10, cellAt(-1, cmd.code, 0, false), cmd.owner);
                            commands.addElement(failCmd);
                            return false;
                        }
                        break;
                    }
                    if (checkKind == 2 && (GameEngine.unlockFlags >> checkId & 1) == 0) {
                        PagedDialog.getInstance().show(Main.canvas, 0, checkId);
                    }
                    break;

                // Action 13 manages sprites by type kind: bits 14 to 19 are the kind, 12 and 13
                // the operation, and two 6-bit tile values follow.
                case 13:
                    int kindId = (gridData[cmd.code][i] >> 14) & 63;
                    int spawnOp = (gridData[cmd.code][i] >> 12) & 3;
                    int spawnX = (gridData[cmd.code][i] >> 6) & 63;
                    int spawnY = gridData[cmd.code][i] & 63;
                    switch (spawnOp) {
                        case 0: {
                            short typeIndex = 0;
                            for (int t = 0; t < tileTable[1].length; t++) {
                                if ((GameEngine.spriteInfo[tileTable[1][t]] >> 4 & 63) == kindId) {
                                    typeIndex = tileTable[1][t];
                                    break;
                                }
                            }
                            Sprite spawned;
                            // Kinds below 40 get a plain Sprite, the rest an AnimatedSprite.
                            if ((GameEngine.spriteInfo[typeIndex] >> 4 & 63) < 40) {
                                spawned = new Sprite(this, 0, 0);
                            } else {
                                spawned = new AnimatedSprite(this, 0, 0);
                            }
                            accessStat(2, 0, false);
                            // The fifth argument 2 is the value that loadGame later passes back
                            // from props[11], and the searches below look for props[11] of 2.
                            spawned.place(spawnX, spawnY, typeIndex, 0, 2);
                            activeSprites.addElement(spawned);
                            addSprite(spawned);
                            break;
                        }
                        // Operation 1 moves the newest such sprite to tile (spawnX, spawnY).
                        case 1: {
                            Sprite found = null;
                            short typeIndex = 0;
                            for (int t = 0; t < tileTable[1].length; t++) {
                                if ((GameEngine.spriteInfo[tileTable[1][t]] >> 4 & 63) == kindId) {
                                    typeIndex = tileTable[1][t];
                                    break;
                                }
                            }
                            int idx = activeSprites.size() - 1;
                            // Searches from the newest sprite back for one with props[11] of 2 and
                            // the looked-up type.
                            while (idx >= 0 && ((found = (Sprite) activeSprites.elementAt(idx)).props[11] != 2 || found.frameInfo != GameEngine.spriteInfo[typeIndex])) {
                                found = null;
                                idx--;
                            }
                            if (found != null) {
                                found.setTileY(spawnY);
                                found.setTileX(spawnX);
                            }
                            break;
                        }
                        // Operation 2 gives that sprite id spawnY and action spawnX, then rebuilds
                        // the draw order.
                        case 2: {
                            Sprite found = null;
                            short typeIndex = 0;
                            for (int t = 0; t < tileTable[1].length; t++) {
                                if ((GameEngine.spriteInfo[tileTable[1][t]] >> 4 & 63) == kindId) {
                                    typeIndex = tileTable[1][t];
                                    break;
                                }
                            }
                            int idx = activeSprites.size() - 1;
                            while (idx >= 0 && ((found = (Sprite) activeSprites.elementAt(idx)).props[11] != 2 || found.frameInfo != GameEngine.spriteInfo[typeIndex])) {
                                found = null;
                                idx--;
                            }
                            if (found != null) {
                                found.props[7] = (byte) spawnY;
                                found.setAction(spawnX, 0);
                                addSprite(found);
                            }
                            dirtyMask = 3;
                            break;
                        }
                        // Operation 3 releases the owner, so records carrying this entry need a
                        // non-null owner.
                        case 3:
                            cmd.owner.release();
                            break;
                    }
                    break;

                case 14:
                    // Writes a bit field of one bitmap cell.
                    int bitColumn = (gridData[cmd.code][i] >> 14) & 63;
                    int bitRow = (gridData[cmd.code][i] >> 8) & 63;
                    int bitField = (gridData[cmd.code][i] >> 6) & 3;
                    int bitValue = gridData[cmd.code][i] & 63;
                    int mask;
                    // A zero mask skips the write. Otherwise the field is cleared and the masked
                    // value written at its shift; for example, mask 7, shift 4 and value 5 set
                    // bits 4 to 6 to 101.
                    if (bitField >= 0 && bitField <= 4 && (mask = bitMasks[bitField]) != 0) {
                        byte shift = flags[bitField + 1];
                        if (bitColumn >= 0 && bitRow >= 0 && bitRow < bitmap.length && bitColumn < bitmap[bitRow].length) {
                            int masked = bitValue & mask;
                            bitmap[bitRow][bitColumn] &= ~(mask << shift);
                            bitmap[bitRow][bitColumn] |= masked << shift;
                        }
                    }
                    break;
            }

            // Children are kept only across action 9 entries, so the actors gathered by mode 0 or
            // 4 reach the mode that moves or animates them.
            if (action != 9) {
                cmd.children.removeAllElements();
            }

        }

        // count reached the end of the script, so the record is finished.
        if (cmd.count == gridData[cmd.code].length) {
            commands.removeElement(cmd);
            player.unfreeze();
            cmd.children.removeAllElements();
            if (commands.size() == 0) {
                busy = false;
            }
        }

        return result;
    }

    // Whether the script has an entry of trigger kind 1 or 4 matching the given kind and level.

    static boolean matchesEntry(int[] values, int kind, int level) {
        if (values == null || level >= 8) {
            return false;
        }

        boolean result = false;
        for (int i = 0; i < values.length; i++) {
            if (((values[i] >> 28) & 15) != kind) {
                continue;
            }

            int filter = (values[i] >> 24) & 15;
            if (filter == 0 || filter == level) {
                if (kind == 4 || kind == 1) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

	/**
	 * Loads map mapIndex through the engine, then rebuilds the level: tile size, current level in
	 * stat 2, player placement, cleared lists and messages, first-visit tables and the next state.
	 * It also makes a sprite for each bitmap cell that holds a spawn id or a script code. A
	 * negative startX keeps the player's position, as loadGame needs. On failure it shows texts[9]
	 * and sets idle.
	 */
	private boolean enterLevel(int mapIndex, int startX, int startY, int facingDir) {
		if (engine.loadLevel(mapIndex, this, true)) {
			// Projections 2, 3 and 4 scale flags[10] by 24/44, 24/42 and 24/33 in integer steps;
			// for example, flags[10] of 44 under projection 2 gives 24.
			switch (flags[0]) {
				case 2:
					tileSize[0] = tileSize[1] = (byte) (flags[10] * 24 / 44);
					break;
				case 3:
					tileSize[0] = tileSize[1] = (byte) (flags[10] * 24 / 42);
					break;
				case 4:
					tileSize[0] = tileSize[1] = (byte) (flags[10] * 24 / 33);
					break;
				case 5:
					tileSize[0] = tileSize[1] = flags[10];
					break;
				default:
					tileSize[0] = flags[10];
					tileSize[1] = flags[11];
			}
			// counters[2] holds stats 4 and 5, so zeroing it stops any countdown left over from
			// the old map.
			accessStat(2, mapIndex, true);
			counters[2] = 0;
			if (tileTable[1].length > 0) {
				short spriteId = tileTable[1][0];
				// Without a start tile only the frames are refreshed, which keeps the position
				// that player.load restored.
				if (startX >= 0) {
					player.place(startX, startY, spriteId, 0, 2);
				} else {
					player.frames = GameEngine.images[spriteId];
					player.frameInfo = GameEngine.spriteInfo[spriteId];
					player.reset();
				}
				player.setAction(facingDir, 0);
			}
			activeSprites.removeAllElements();
			activeList.removeAllElements();
			effects.removeAllElements();
			engine.clearKeys();
			if (messages != null) {
				for (int i = 0; i < messages.length; i++) {
					messages[i] = "";
				}
			}
			// On a first visit the per-code rows are sized to the number of script codes with
			// every code set to 1, and the state becomes 2, which runs every kind 0 script, unless
			// active3 selects state 0. A revisit goes to state 1 with stateStep reset.
			if (!visited[mapIndex]) {
				visited[mapIndex] = true;
				if (cellData[mapIndex] == null) {
					cellData[mapIndex] = new byte[gridData.length];
					extraData[mapIndex] = new byte[gridData.length];
					if (cellExtras[mapIndex] == null) {
						cellExtras[mapIndex] = new short[gridData.length];
					}
					for (int i = 0; i < cellData[mapIndex].length; i++) {
						cellData[mapIndex][i] = 1;
					}
				}
				if (active3) {
					accessStat(0, 0, true);
				} else {
					accessStat(0, 2, true);
				}
			} else if (active3) {
				accessStat(0, 0, true);
			} else {
				accessStat(0, 1, true);
				stateStep = 0;
			}
			// Each cell's spawn field (shift flags[3], mask bitMasks[2]) and code field (shift
			// flags[4], mask bitMasks[3]) are read. A spawn id makes a sprite of type
			// tileTable[1][id - 1] that carries the code; a code also makes a frameless marker
			// sprite.
			for (int r = 0; r < bitmap.length; r++) {
				for (int c = 0; c < bitmap[r].length; c++) {
					int spawnId = bitmap[r][c] >> flags[3] & bitMasks[2];
					int codeId = bitmap[r][c] >> flags[4] & bitMasks[3];
					if (spawnId > 0 || codeId > 0) {
						Sprite spawned = null;
						if (spawnId > 0) {
							short spriteId = tileTable[1][spawnId - 1];
							if ((GameEngine.spriteInfo[spriteId] >> 4 & 63) >= 40) {
								spawned = new AnimatedSprite(this, 0, 0);
							} else {
								spawned = new Sprite(this, 0, 0);
							}
							spawned.place(c, r, spriteId, codeId, 2);
							activeSprites.addElement(spawned);
							addSprite(spawned);
						}
						if (codeId > 0) {
							Sprite marker;
							(marker = new Sprite(this, 0, 0)).place(c, r, -1, codeId, 3);
							activeSprites.addElement(marker);
							// The marker is kept only when no spawned sprite carries the code and
							// the code's cell value is below 8.
							if (spawned != null || cellData[mapIndex][codeId] >= 8) {
								marker.release();
							}
						}
					}
				}
			}
			// activeCount marks where the sprites placed by the level end; saveGame writes the
			// sprites after it together with their kind.
			activeCount = activeSprites.size();
			bufferValid = false;
			return true;
		} else {
			// texts[9] is formatted with the map number as its only parameter.
			String[] params = { mapIndex + "" };
			engine.showDialog(GameEngine.getText(GameEngine.texts[9], params), null, 1, 8);
			idle = true;
			return false;
		}
	}

	/**
	 * Wraps the message to wrapWidth and keeps only its first row in the next slot. An age is the
	 * line's height above the bottom edge, and it grows by 2 in each updateMessages. If the
	 * previous line has risen less than lineHeight + 5, the new one starts at 5 - lineHeight, so
	 * the two do not overlap; lineHeight 12 gives -7.
	 */
	public final void showMessage(String message) {
		String[] words = engine.wrapText(GameEngine.getText(message, null), '|', GameEngine.wrapWidth);
		messageAges[nextMessage] = 0;
		if (messageAges[lastMessage] < engine.lineHeight + 5) {
			messageAges[nextMessage] = -engine.lineHeight + 5;
		}
		messages[nextMessage] = words[0]; // First row
		// The ring has ten slots; after slot 9, writing wraps back to 0.
		if (nextMessage < 9) {
			lastMessage = nextMessage++;
		} else {
			lastMessage = nextMessage;
			nextMessage = 0;
		}
	}

	/**
	 * Lines rise 2 pixels per call until their age reaches a third of frameLimit; the slot is then
	 * cleared and its age reset.
	 */
	private void updateMessages() {
		for (int i = 0; i < messageAges.length; i++) {
			if (messageAges[i] < GameEngine.frameLimit / 3) {
				messageAges[i] += 2;
			} else {
				messageAges[i] = 0;
				messages[i] = "";
			}
		}
	}

	/**
	 * Tests a 16x16 probe around a point against effects, sprites, the player and the closed
	 * corners of nearby cells. It returns the sprite that was hit, the mover itself when the map
	 * edge or a closed tile blocks the probe, or null when the way is clear. For the player it
	 * also picks up effects and starts a marker's kind 4 script.
	 */
	final Sprite findHitSprite(int centerX, int centerY, int offsetX, int offsetY, Sprite mover, boolean mustBeHit) {
		short[] tile;
		// pixelToTile writes into viewport, so both coordinates are copied out before viewport is
		// used again.
		short originX = (tile = pixelToTile(centerX, centerY, null, false))[0];
		short originY = tile[1];
		// Dividing the scaled positions by tileSize gives the tile that holds the point.
		int centerGridX = tile[0] / tileSize[0];
		int centerGridY = tile[1] / tileSize[1];
		short[] box;
		// The probe is a 16x16 box around the point. If it pokes outside the map, it counts as a
		// hit on the mover, which blocks movement.
		if ((box = new short[] {
				(short) (tile[0] - 8),
				(short) (tile[1] - 8),
				(short) (tile[0] + 8),
				(short) (tile[1] + 8)
		})[0] >= 0 && box[1] >= 0 && box[2] < viewport[10] * tileSize[0]
				&& box[3] < viewport[11] * tileSize[1]) {
			// Only the mover picks up effects marked with state[5] == 255.
			if (mover == this.player) {
				for (int i = 0; i < this.effects.size(); i++) {
					Sprite effect;
					if ((effect = (Sprite) this.effects.elementAt(i)) != mover && effect.frames != null
							&& effect.state[5] == 255 && effect.collides(box)) {
						// An effect is taken only if the bag has room; otherwise it is marked not
						// ready and a bag-full message shows.
						if (this.player.hasRoom(effect.props[5], 0)) {
							String[] name = { "" };
							this.player.take(effect.props[5], 0, name);
							this.showMessage("获得" + name[0]);
							// release() takes it out of effects: the next one moves into slot i.
							effect.release();
							i--;
						} else {
							((Turret) effect).ready = false;
							this.showMessage("背包已满");
						}
					}
				}
				for (int i = 0; i < activeSprites.size(); i++) {
					Sprite sprite;
					// Kind 40 sprites are passed over and never block.
					if ((sprite = (Sprite) activeSprites.elementAt(i)) != mover
							&& sprite.kind() != 40 && sprite.collides(box)) {
						// A sprite with frames blocks the probe. A frameless marker is a trigger
						// instead: when claim(4) succeeds, its code's kind 4 script is queued and
						// the state moves to 13.
						if (sprite.frames != null) {
							return sprite;
						}
						if (sprite.claim(4)) {
							StatusRecord record = new StatusRecord(sprite.props[7],
									4, cellAt(-1, sprite.props[7],
											0, false),
									sprite);
							commands.addElement(record);
							accessStat(0, 13, true);
							return sprite;
						}
					}
				}
			} else if (this.player.collides(box)) {
				return this.player;
			}
			// The probe covers at most the centre cell and one neighbour on each axis; dx and dy
			// pick the neighbour on the point's side of the centre. With 16-pixel tiles, a point 3
			// pixels right of the centre checks its own cell and the one to its right.
			byte halfW = (byte) (tileSize[0] >> 1);
			byte halfH = (byte) (tileSize[1] >> 1);
			int dx = originX - (centerGridX * tileSize[0] + halfW);
			int dy = originY - (centerGridY * tileSize[1] + halfH);
			int colStep = -1;
			int rowStep = -1;
			int left = (centerGridX - 1) * tileSize[0];
			int top = (centerGridY - 1) * tileSize[1];
			if (dx > 0) {
				++colStep;
				left += tileSize[0];
			}
			if (dy > 0) {
				++rowStep;
				top += tileSize[1];
			}
			byte[][] corners = new byte[][] {
					{ 0, 0 },
					{ halfW, 0 },
					{ halfW, halfH },
					{ 0, halfH }
			};
			// cellBox is the candidate cell's pixel rectangle; neighbours outside the map are
			// skipped.
			short[] cellBox = new short[4];
			for (int y = 0; y < 2; ++y) {
				for (int x = 0; x < 2; ++x) {
					int gridX;
					if ((gridX = centerGridX + colStep + x) >= 0 && gridX < viewport[10]) {
						int gridY;
						if ((gridY = centerGridY + rowStep + y) >= 0 && gridY < viewport[11]) {
							cellBox[0] = (short) (left + x * tileSize[0]);
							cellBox[1] = (short) top;
							cellBox[2] = (short) (cellBox[0] + tileSize[0]);
							cellBox[3] = (short) (cellBox[1] + tileSize[1]);
							if (GameEngine.intersects(box, cellBox)) {
								int cellIndex;
								// A field value of 0 (cellIndex 0) means no tile and blocks;
								// otherwise coords[cellIndex - 1] holds four corner bits.
								if ((cellIndex = (bitmap[gridY][gridX] >> flags[1] & bitMasks[0]) << 1) >= 2) {
									if (coords[cellIndex - 1] == 15) { // All corners closed
										return mover;
									}
									// Each set bit closes one quarter of the cell. The quarter box
									// is shrunk by 2 pixels on every side, so a probe can graze
									// its edge without being blocked.
									if (coords[cellIndex - 1] != 0) {
										for (int corner = 0; corner < 4; ++corner) {
											if ((coords[cellIndex - 1] >> corner & 1) != 0) {
												short[] cornerBox;
												(cornerBox = new short[4])[0] = (short) (left + x * tileSize[0]
														+ corners[corner][0] + 2);
												cornerBox[1] = (short) (top + corners[corner][1] + 2);
												cornerBox[2] = (short) (cornerBox[0] + halfW - 4);
												cornerBox[3] = (short) (cornerBox[1] + halfH - 4);
												if (GameEngine.intersects(box, cornerBox)) {
													return mover;
												}
											}
										}
									}
								} else {
									return mover;
								}
							}
						}
					}
				}
				// top moves down one tile after both columns of a row are checked.
				top += tileSize[1];
			}
			return null;
		} else {
			return mover;
		}
	}

	/**
	 * True only for a cell that has a tile and none of its four corner bits set; the caller must
	 * keep tileX and tileY inside bitmap.
	 */
	public final boolean isPassable(int tileX, int tileY) {
		int cellIndex;
		if ((cellIndex = (bitmap[tileY][tileX] >> flags[1] & bitMasks[0]) << 1) < 2) {
			return false;
		} else if ((coords[cellIndex - 1] & 15) == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Copies a rectangle of the wrapping background buffer to the screen by clipping to the target
	 * and drawing the whole image shifted by the source offset.
	 */
	private void drawBackdrop(Graphics g, int scrollX, int scrollY, int w,
			int h, int x, int y) {
		if (g == null) {
			return;
		}

		g.setClip(x, y, w, h);
		g.drawImage(this.background, x - scrollX, y - scrollY, 0);
	}

	/**
	 * Draws an inclusive tile range into the wrapping buffer, where tile (col, row) goes to (col *
	 * cellWidth mod bufferWidth, row * cellHeight mod bufferHeight). With 16-pixel cells and a
	 * 272-pixel buffer, column 20 lands at x 48. Cells without a tile are filled black.
	 */
	private void drawTiles(Graphics g, int startCol, int startRow, int endCol,
			int endRow) {
		if (bitmap == null) {
			return;
		}
		// Set coordinates for initial grid cell
		int drawX = startCol * this.cellWidth % this.bufferWidth;
		int drawY = startRow * this.cellHeight % this.bufferHeight;

		// Rows and columns past the map edge are skipped.
		for (int row = startRow; row <= endRow && row < bitmap.length; ++row) {
			int tileX = drawX;

			for (int col = startCol; col <= endCol && col < bitmap[row].length; ++col) {
				int cellIndex;
				// cellIndex must also stay within coords to be drawn.
				if ((cellIndex = (bitmap[row][col] >> flags[1] & this.bitMasks[0]) << 1) > 0
						&& cellIndex <= coords.length) {
					engine.drawTile(g, this.coords[cellIndex - 2], tileX
							+ this.halfTileWidth, drawY + this.halfHeight,
							this.bufferClip, 0);
					drawnTiles++;
				} else {
					g.setColor(0);
					g.setClip(tileX, drawY, 16, 16);
					g.fillRect(tileX, drawY, 16, 16);
				}

				tileX += this.cellWidth;
				if (tileX >= this.bufferWidth) {
					tileX -= this.bufferWidth;
				}
			}
			drawY += this.cellHeight;
			if (drawY >= this.bufferHeight) {
				drawY -= this.bufferHeight;
			}
		}
	}

	/**
	 * Moves a point magnitude units along a facing, turning the grid step into pixels with the
	 * same axis steps as tileToPixel (flags[6] to flags[9] over flags[11]). On a plain 16-pixel
	 * grid, magnitude 8 with direction 1 adds (8, 0). The result goes into viewport[0] and
	 * viewport[1], and viewport is returned.
	 */
	final short[] offsetByDirection(int originX, int originY, int magnitude,
			int direction) {
		int deltaX = magnitude * directions[direction][0];
		int deltaY = magnitude * directions[direction][1];
		int transformedX = deltaX * flags[6] / flags[11] + deltaY * flags[9]
				/ flags[11];
		int transformedY = deltaY * flags[8] / flags[11] + -deltaX * flags[7]
				/ flags[11];
		viewport[0] = (short) (originX + transformedX);
		viewport[1] = (short) (originY + transformedY);
		return viewport;
	}

	/**
	 * Returns the pixel centre of a tile: x is flags[6]·tx + flags[9]·ty and y is flags[8]·ty +
	 * flags[7]·(width - tx - 1), plus half a tile; projection 5 adds another half width. On a
	 * plain 16-pixel grid tile (2, 3) gives (40, 56). A null out writes into viewport.
	 */
	final short[] tileToPixel(int tileX, int tileY, short[] out) {
		if (out == null) {
			out = viewport;
		}
		out[0] = (short) (flags[6] * tileX + flags[9] * tileY);
		out[1] = (short) (flags[8] * tileY + flags[7] * (viewport[10] - tileX - 1));
		if (flags[0] == 5) {
			out[0] = (short) (out[0] + (flags[10] >> 1));
		}
		out[0] = (short) (out[0] + (flags[10] >> 1));
		out[1] = (short) (out[1] + (flags[11] >> 1));
		return out;
	}

	/**
	 * out is ignored and the result always goes into viewport. If wholeTiles is true, it returns
	 * whole tile indices, with -1 for negatives. Otherwise it returns positions scaled by
	 * tileSize, which findHitSprite later divides back into tile indices.
	 */
	final short[] pixelToTile(int pixelX, int pixelY, short[] out, boolean wholeTiles) {
		int value = 0;
		short[] result = this.viewport;
		// This inverts tileToPixel; the divisor is the determinant flags[7]·flags[9] +
		// flags[6]·flags[8]. On the plain 16-pixel grid, a y pixel of 56 gives 16·56 / 256 = 3.
		value = flags[7] * pixelX + flags[6] * pixelY
				- this.viewport[10] * flags[7] * flags[6];
		if (!wholeTiles) {
			value *= tileSize[1];
		}
		if (value < 0 && wholeTiles) {
			result[1] = -1;
		} else {
			result[1] = (short) (value / (flags[7] * flags[9] + flags[6] * flags[8]));
		}
		if (flags[0] == 5) {
			pixelX -= flags[10] >> 1;
		}
		// x is solved the same way; on the plain grid an x pixel of 40 gives 16·40 / 256 = 2.
		value = flags[8] * pixelX - flags[9] * pixelY + flags[9] * flags[7]
				* this.viewport[10];
		if (!wholeTiles) {
			value *= tileSize[0];
		}
		if (value < 0 && wholeTiles) {
			result[0] = -1;
		} else {
			result[0] = (short) (value / (flags[6] * flags[8] + flags[9] * flags[7]));
		}

		return result;
	}

	/**
	 * Centres the view on a target, given in pixels or as a tile when fromTile is set. It clamps
	 * the offset so the view never shows past the map inside bounds, and stores the target in
	 * viewport[12] and viewport[13]. When the offset changed or forced is set, it recomputes the
	 * visible tile range, marks the frame dirty and returns true.
	 */
	final boolean scrollView(int targetX, int targetY, boolean fromTile, boolean forced) {
		if (fromTile) {
			tileToPixel(targetX, targetY, this.viewport);
			targetX = this.viewport[0];
			targetY = this.viewport[1];
		}

		short firstX = this.viewport[6];
		short firstY = this.viewport[7];
		// For example, a 240-wide bounds and a target x of 300 give 120 - 300 = -180. On a
		// 400-pixel map the next check raises that to 240 - 400 = -160.
		viewport[6] = (short) ((bounds[2] + bounds[0] >> 1) - targetX); // Calculate scroll
		if (this.viewport[6] > this.bounds[0]) {
			// Avoid the viewport to scroll outside of the canvas
			this.viewport[6] = bounds[0];
		}

		if (this.bounds[2] - this.viewport[6] > this.viewport[8]) {
			this.viewport[6] = (short) (this.bounds[2] - this.viewport[8]);
		}

		this.viewport[7] = (short) ((bounds[3] + bounds[1] >> 1) - targetY);
		if (this.viewport[7] > this.bounds[1]) {
			this.viewport[7] = bounds[1];
		}
		if (this.bounds[3] - this.viewport[7] > this.viewport[9]) {
			this.viewport[7] = (short) (this.bounds[3] - this.viewport[9]);
		}
		if (forced || firstX != this.viewport[6] || firstY != this.viewport[7]) {
			// Set the cells to be re-draw (the cells involving the new view)
			if (flags[0] < 2) {
				this.viewport[2] = (short) ((this.bounds[0] - this.viewport[6]) / flags[10]);
				this.viewport[4] = (short) ((this.bounds[2] - this.viewport[6] + flags[10] - 1)
						/ flags[10]);
				this.viewport[3] = (short) ((this.bounds[1] - this.viewport[7]) / flags[11]);
				this.viewport[5] = (short) ((this.bounds[3] - this.viewport[7] + flags[11] - 1)
						/ flags[11]);
				if (this.viewport[2] < 0) {
					this.viewport[2] = 0;
				}
				if (this.viewport[3] < 0) {
					this.viewport[3] = 0;
				}
				if (this.viewport[5] > this.viewport[11]) {
					this.viewport[5] = this.viewport[11];
				}
				if (this.viewport[4] > this.viewport[10]) {
					this.viewport[4] = this.viewport[10];
				}
			} else {
				this.viewport[3] = 0;
				this.viewport[2] = 0;
				this.viewport[4] = this.viewport[10];
				this.viewport[5] = this.viewport[11];
			}
			this.viewport[12] = (short) targetX;
			this.viewport[13] = (short) targetY;
			// OR-ing 5 sets values 1 and 4; value 4 lets render show the status panel.
			this.dirtyMask = (byte) (this.dirtyMask | 5);
			return true;
		} else {
			this.viewport[12] = (short) targetX;
			this.viewport[13] = (short) targetY;
			return false;
		}
	}

	/**
	 * Inserts a sprite into entries, the draw order that render walks. A sprite outside bounds is
	 * skipped and false returned. Items go to the end, or are released while busy. Other sprites
	 * are placed by binary search on sortKey(flags[0]) after an equal key, or at the front when
	 * the key is not above the first one.
	 */
	final boolean addSprite(Sprite sprite) {
		if (!sprite.fitsIn(this.bounds)) {
			return false;
		} else {
			if (entries.size() == 0) {
				entries.addElement(sprite);
			} else if (sprite instanceof Item) {
				if (!busy) {
					entries.addElement(sprite);
				} else {
					sprite.release();
				}
			} else {
				// Binary search for the insertion point by sort key
				int newKey = sprite.sortKey(flags[0]);
				int low = 0;
				int high = entries.size() - 1;
				int mid = (high + low) / 2;
				int midKey;
				// For example, keys 1, 5 and 9 and a new key 6: low 0, high 2, mid 1; 6 > 5 gives
				// low 1, the loop ends and the insert at 2 yields 1, 5, 6, 9.
				if (newKey <= (((Sprite) this.entries.elementAt(0))).sortKey(flags[0])) {
					this.entries.insertElementAt(sprite, 0);
				} else if (newKey < ((Sprite) this.entries.elementAt(high)).sortKey(flags[0])) {
					while (high - low > 1) {
						if (newKey == (midKey = ((Sprite) this.entries.elementAt(mid)).sortKey(flags[0]))) {
							low = mid;
							break;
						}

						if (newKey > midKey) {
							low = mid;
						} else {
							high = mid;
						}
						mid = (low + high) / 2;
					}

					this.entries.insertElementAt(sprite, low + 1);
					return true;
				} else {
					this.entries.insertElementAt(sprite, high + 1);
				}
			}

			return true;
		}
	}

	/**
	 * When a sprite's advance queues a command, the loop stops after that sprite so that state 13
	 * can run the script first; the next call continues with the following sprite.
	 */
	private void advanceQueue(int step) {
		// Resumes from advanceIndex. It stops for good if a sprite's advance returns true, and it
		// pauses after one step while commands are queued.
		for (int i = this.advanceIndex; i < activeSprites.size(); ++i) {
			if (((Sprite) activeSprites.elementAt(i)).advance(1)) {
				this.advanceIndex = activeSprites.size();
				return;
			}

			if (commands.size() > 0) {
				++this.advanceIndex;
				return;
			}

			++this.advanceIndex;
		}

	}

	/**
	 * Offers a key to the active sprites, then activeList, then effects, and stops at the first
	 * onEvent that returns true.
	 */
	private void notifySprites(int event) {
		for (int i = 0; i < activeSprites.size(); i++) {
			Sprite sprite;
			if ((sprite = (Sprite) activeSprites.elementAt(i)).onEvent(event)) {
				return;
			}
		}
		for (int i = 0; i < activeList.size(); i++) {
			Sprite sprite;
			if ((sprite = (Sprite) activeList.elementAt(i)).onEvent(event)) {
				return;
			}
		}
		for (int i = 0; i < effects.size(); i++) {
			Sprite sprite;
			if ((sprite = (Sprite) effects.elementAt(i)).onEvent(event)) {
				return;
			}
		}

	}

	/**
	 * Queued mode adds code 0's script of the given kind as a record and switches to state 13.
	 * Direct mode replaces scriptTexts and gridData with the boot tables and runs the record once
	 * now. Either way stateStep advances, so the calling state moves on to its next step.
	 */
	private void startScript(int kind, boolean queued) {
		int cell = accessStat(1, 0, false);
		if (queued) {
			// When no scripts are loaded nothing is queued, but stateStep still advances.
			if (gridData != null) {
				StatusRecord record = new StatusRecord(0, kind, cellAt(-1, 0,
						0, false), null);
				this.commands.addElement(record);
				accessStat(0, 13, true);
			}
		} else {
			// Unless queued, the lookup tables are replaced by single-entry tables built from the
			// engine's shared ones.
			scriptTexts = new String[1][];
			gridData = new int[1][];
			scriptTexts[0] = GameEngine.texts;
			gridData[0] = GameEngine.bootScript;
			processCommands(new StatusRecord(0, kind, cell, null));
		}
		stateStep++;
	}

	/**
	 * Reloads the shared tables while the engine is suspended and reports progress from 2 to 80.
	 * It then hides the progress bar (-1) and sends handleKey back to step 0 of the current state.
	 */
	public final void restart() {
		engine.suspended = true;
		engine.setLoadPercent(2);
		// Dropping background makes render create and fill the tile buffer again.
		background = null;
		engine.setMode(GameEngine.mainScreen);
		engine.attach(this);
		engine.setLoadPercent(20);
		engine.loadTable(11, engine.spriteTable, false);
		engine.loadTable(10, engine.frameTable, false);
		engine.setLoadPercent(60);
		engine.apply(engine.portraitSheet);
		engine.apply(engine.avatarSheet);
		engine.apply(engine.upgradeSheet);
		engine.apply(engine.shopData);
		engine.apply(engine.extraShopData);
		for (int i = 0; i < engine.actorData.length; i++) {
			engine.apply(engine.actorData[i]);
		}
		engine.apply(engine.nameTable);
		engine.apply(engine.stringTable);
		engine.apply(engine.uiData);
		engine.apply(engine.textData);
		engine.apply(engine.npcData);
		engine.apply(engine.effectData);
		engine.setLoadPercent(80);
		engine.loadTable(12, engine.tileFrameTable, false);
		engine.loadTable(13, engine.textTable, false);
		engine.loadTable(0, engine.bootTable, true);
		engine.suspended = false;
		engine.setLoadPercent(-1);
		stateStep = 0;
	}

	/**
	 * Runs one frame of the screen state machine for a key code. It returns true only while idle
	 * and false on every other path. The current state is read with accessStat(0, 0, false) and
	 * changed with accessStat(0, n, true). Multi-frame states count their steps in stateStep and
	 * set it back to 0 when they finish, so the next state starts at step 0.
	 */
	final boolean handleKey(int key) 
	{
		if (this.idle)
		{
			return true;
		}
		// counters[0] also drives tile animation, which render reads as counters[0] >> 2.
		counters[0]++;
		int state = accessStat(0, 0, false);
		if (this.paused) 
		{
			this.paused = false;
			this.engine.requestRepaint();
		}
		// Breaking out of levelReady runs the player's level start and moves to state 4. Breaking
		// out of done skips to the countdowns and the draw-order rebuild. Leaving the switch
		// normally runs the level-start steps below.
		done: {
			levelReady: {
				switch (state) {
				// State 0 boots: step 0 runs the boot script directly, and step 1 loads the level
				// tables and moves to state 1.
				case 0: 
					switch (this.stateStep) {
					case 0: 
						startScript(0, false);
						return false;
					case 1: {
						loadLevelData();
						player.resetPosition();
						accessStat(0, 1, true);
						this.stateStep = 0;
						break;
					}
					default:
						break;
					}
					break done;
				case 1: 
					break;
				// State 2 is a first visit. Step 0 queues code 0's kind 0 script, step 1 runs the
				// kind 0 script of every later code, and step 2 moves to state 1 and falls into
				// the level-start steps on the same frame.
				case 2: 
					switch (this.stateStep) {
					case 0: 
						startScript(0, true);
						// The scan starts at code 2; code 0 was just queued and code 1 is run by
						// state 4.
						this.scanIndex = 2;
						return false;
					case 1: 
						// All remaining entries run in one frame. scanIndex rises with index, so
						// it ends equal to gridData.length and the check below finishes the step.
						for (int index = this.scanIndex; index < gridData.length; index++) {
							this.scanIndex++;
							StatusRecord record = new StatusRecord(index, 0,
									cellAt(-1, index, 0, false), null);
							commands.addElement(record);
							processCommands(record);
							// count is the position reached in gridData[code]. A record that stopped
							// before the end is queued again and handed to state 13 to continue.
							if (gridData[record.code] != null
									&& record.count != gridData[record.code].length) {
								commands.addElement(record);
								accessStat(0, 13, true);
							}
						}
						if (gridData.length == this.scanIndex) {
							this.stateStep++;
							this.scanIndex = 0;
						}
						return false;
					case 2: {
						accessStat(0, 1, true);
						this.stateStep = 0;
						break;
					}
					default:
						break;
					}
					break;
				// State 3 goes straight to the player's level start and state 4.
				case 3: 
					break levelReady;
				case 4: 
					// State 4 runs code 1's kind 12 script; if that script did not change the
					// level, play starts in state 6.
					switch (this.stateStep) {
					case 0: 
						this.savedLevel = accessStat(2, 0, false);
						commands.removeAllElements();
						if (gridData.length > 1) {
							StatusRecord record = new StatusRecord(1, 12,
									cellAt(-1, 1, 0, false), null);
							commands.addElement(record);
							accessStat(0, 13, true);
						}
						this.stateStep++;
						return false;
					case 1: 
						// If the level changed, the state set by the new level is left in place.
						if (this.savedLevel == accessStat(2, 0, false)) {
							accessStat(0, 6, true);
						}
						this.stateStep = 0;
						break;
					default:
						break;
					}
					break done;
				// States 5 and 10 do nothing but end the frame.
				case 5:
					return false;
				// State 6 is normal play. One soft key pair opens the menu pages (state 14) and
				// the other the quick menu list (state 11); other keys go to the player and the
				// sprites.
				case 6: 
					switch (key) {
					case -9: 
					case -6: {
						this.dirtyMask = 0;
						this.engine.timer = 0;
						player.stopMoving();
						player.clearKeys();
						accessStat(0, 14, true);
						this.engine.requestRepaint();
						break;
					}
					case -8: 
					case -7: {
						player.clearKeys();
						this.engine.setMode(GameEngine.menuMode);
						this.slotIds[0] = 0;
						// handleMenuListKey swallows the first key after opening.
						menuKeyArmed = false;
						accessStat(0, 11, true);
						this.engine.requestRepaint();
						break;
					}
					default:
						break;
					}
					// When the player does not consume the key, the frame updates the player, the
					// messages and the sprites. A consumed key ends the frame before the
					// countdowns.
					if (!player.consumeKey(key)) {
						dirtyMask |= 5;
						player.updateState();
						updateMessages();
						notifySprites(key);
						break done;
					}
					return false;
				// State 7 is the buy and sell shop; states 8 and 9 go straight back to play in
				// state 6.
				case 7: 
					handleShopKey(key);
					return false;
				case 8: {
					shopItemIds = null;
					accessStat(0, 6, true);
					return false;
				}
				case 9: {
					accessStat(0, 6, true);
					return false;
				}
				case 10: 
					return false;
				// State 11 is the quick menu list.
				case 11: 
					handleMenuListKey(key);
					this.engine.requestRepaint();
					break done;
				// Runs the script queue, always working on its last element. When the queue is
				// empty the script ends, the state saved in previousState is restored and
				// everything is redrawn. Record kinds: 0 runs commands, 1 dialog, 2 yes/no prompt,
				// 4 and 5 movement, 6 and 7 child animations, 8 frame animation, 9 wait. A
				// finished record sets index 0 and count++ so commands resume at the next
				// position.
				case 13: {
					StatusRecord record = null;
					if (commands.size() > 0) {
						(record = (StatusRecord) commands
								.elementAt(commands.size() - 1)).refresh();
					}
					if (record == null) {
						busy = false;
						dialogDone = true;
						accessStat(0, this.previousState, true);
						GameEngine.redrawAll = true;
						break done;
					}
					switch (record.index) {
					case 0: {
						processCommands(record);
						break;
					}
					case 1: {
						// a dialog line may start with "@speaker@" and/or "^target^"
						if (record.stats[4] == 1) {
							skipDialog = false;
						}
						dialogDone = false;
						String[] parts;
						// The line is split into parts: stats[3] is the line index and stats[5]
						// the part being shown.
						int length = (parts = this.engine.split(this.scriptTexts[record.code][record.stats[3]])).length;
						short[] portrait = null;
						// Each part needs at least one character, because charAt(0) throws on an
						// empty one.
						char first = parts[record.stats[5]].charAt(0);
						int hasSpeaker = 0;
						int targetId = -1;
						// A leading '@n@' names speaker n. Speakers 0 and 1 mark the hero, and the
						// portrait comes from element 1 of actorData[n] when that exists.
						if (first == '@') {
							hasSpeaker = 1;
							parts[record.stats[5]] = parts[record.stats[5]]
									.substring(1);
							int end = parts[record.stats[5]].indexOf("@");
							int speaker = Integer.parseInt(parts[record.stats[5]]
									.substring(0, end));
							this.engine.speakerIsHero = speaker == 0 || speaker == 1;
							parts[record.stats[5]] = parts[record.stats[5]]
									.substring(end + 1);
							try {
								portrait = (short[]) this.engine.actorData[speaker].elementAt(1);
							} catch (Exception ignored) {}
						}
						// A '^n^' target tag may stand alone or follow a speaker tag.
						if (hasSpeaker == 0 && first == '^') {
							parts[record.stats[5]] = parts[record.stats[5]]
									.substring(1);
							int end = parts[record.stats[5]].indexOf("^");
							targetId = Integer.parseInt(parts[record.stats[5]]
									.substring(0, end));
							parts[record.stats[5]] = parts[record.stats[5]]
									.substring(end + 1);
						} else if (hasSpeaker != 0 && parts[record.stats[5]].charAt(0) == '^') {
							parts[record.stats[5]] = parts[record.stats[5]]
									.substring(1);
							int end = parts[record.stats[5]].indexOf("^");
							targetId = Integer.parseInt(parts[record.stats[5]]
									.substring(0, end));
							parts[record.stats[5]] = parts[record.stats[5]]
									.substring(end + 1);
						}
						// A part with a target is not displayed here. Instead the record becomes a
						// move (index 5) toward the target. Target 0 is the player; any other id
						// uses the first active sprite whose props[7] matches. If no sprite
						// matches, the position stays at -1, -1.
						if (record.stats[0] != 0 && targetId != -1) {
							short targetX = -1;
							short targetY = -1;
							if (targetId != 0) {
								for (int i = 0; i < activeSprites.size(); i++) {
									Sprite sprite;
									if ((sprite = (Sprite) activeSprites.elementAt(i)).props[7] == targetId) {
										targetX = sprite.state[0];
										targetY = sprite.state[1];
										break;
									}
								}
							} else {
								targetX = player.state[0];
								targetY = player.state[1];
							}
							record.stats[0] = 16;
							record.stats[1] = targetX;
							record.stats[2] = targetY;
							record.index = 5;
							dialogDone = true;
							break;
						}
						// Skipping pans back to the player at speed 16 and then jumps to the last
						// part, which still shows.
						if (skipDialog) {
							if (record.stats[5] != length - 1) {
								record.stats[0] = 16;
								record.stats[1] = player.state[0];
								record.stats[2] = player.state[1];
								record.index = 5;
								dialogDone = true;
								record.stats[5] = length - 1;
								break;
							}
						} else if (!record.visible) {
							record.visible = true;
							if (record.stats[5] + 1 >= length) {
								dialogDone = true;
							}
							this.engine.dialogCache = null;
							this.engine.showDialog(parts[record.stats[5]], portrait, record.stats[4]);
							break;
						}
						record.stats[5]++;
						record.stats[0] = 16;
						record.visible = false;
						if (record.stats[5] >= length) {
							record.index = 0;
							record.count++;
						}
						break;
					}
					// Answer 0 means no answer yet, so the prompt shows line k from bits 15 to 19
					// of the current entry. Answer 1 queues the code's kind 9 script and any other
					// answer its kind 10 script.
					case 2:
						if (this.engine.answer == 0) {
							int k = gridData[record.code][record.count] >> 15 & 0x1F;
							this.engine.showPrompt(this.scriptTexts[record.code][k], 4);
							break;
						}
						if (this.engine.answer == 1) {
							StatusRecord next = new StatusRecord(record.code, 9,
									cellAt(-1, record.code, 0, false), record.owner);
							commands.addElement(next);
						} else {
							StatusRecord next = new StatusRecord(record.code, 10,
									cellAt(-1, record.code, 0, false), record.owner);
							commands.addElement(next);
						}
						record.index = 0;
						record.count++;
						break;
					case 4:
						animateStep(record, true);
						break;
					case 5:
						animateStep(record, false);
						break;
					// Each gathered actor updates along its path. The record resumes only once
					// those updates have emptied children.
					case 6:
						for (int k = record.children.size() - 1; k >= 0; k--) {
							((Sprite) record.children.elementAt(k))
									.update(record);
						}
						if (record.children.size() == 0) {
							record.children.removeAllElements();
							this.dirtyMask = 3;
							record.index = 0;
							record.count++;
						}
						break;
					case 7:
						for (int k = 0; k < record.children.size(); k++) {
							Sprite sprite;
							int i;
							// The frame advances every (frameInfo & 0xF) * frameDelay ticks. For example, a
							// low nibble of 2 and speed 3 give 6, so state[9] steps when state[3]
							// is a multiple of 6. A product below 2 advances it every tick, which
							// also avoids a modulo by zero.
							if ((i = ((sprite = (Sprite) record.children.elementAt(k)).frameInfo & 0xF) * sprite.frameDelay) < 2
									|| sprite.state[3] % i == 0) {
								sprite.state[9]++;
							}
							sprite.state[3]++;
						}
						// Actors whose frame counter has passed the end of their current frame set
						// leave the list.
						for (int k = record.children.size() - 1; k >= 0; k--) {
							Sprite sprite;
							if ((sprite = (Sprite) record.children.elementAt(k)).state[9] >= sprite.frames[sprite.state[5]].length) {
								record.children.removeElement(sprite);
							}
						}
						if (record.children.size() == 0) {
							record.children.removeAllElements();
							this.dirtyMask = 3;
							record.index = 0;
							record.count++;
						}
						break;
					case 8: {
						// stats[0] indexes tileTable[1] for the sprite type and stats[1] picks
						// that type's frame set.
						short s = tileTable[1][record.stats[0]];
						short[][] frameSets = GameEngine.images[s];
						// Each frame of the sequence is held for two ticks (effectTick / 2). A
						// 3-frame sequence therefore takes 6 ticks per play. stats[3] counts
						// completed plays, and the record finishes when it equals stats[2]
						// exactly.
						if (effectTick / 2 < frameSets[record.stats[1]].length) 
						{
							effectFrames = frameSets[record.stats[1]];
							effectTick++;
						}
						if (effectTick / 2 >= frameSets[record.stats[1]].length)
						{
							record.stats[3]++;
							effectTick = 0;
							effectFrames = null;
							dirtyMask = 3;
						}
						if (record.stats[3] == record.stats[2])
						{
							record.index = 0;
							record.count++;
						}
						break;
					}
					// Post-decrement: with cooldown 5 the record resumes on the sixth frame and
					// leaves cooldown at -1.
					case 9:
						if (this.cooldown-- == 0) {
							record.index = 0;
							record.count++;
						}
						break;
					default:
						break;
					}
					break done;
				}
				// Menu pages are chosen by menuKind. The page is repainted on every frame it
				// handles.
				case 14: {
					counters[3]++;
					pageDone: switch (this.menuKind) {
					case 0: {
						int oldPage = this.pageIndex;
						// moveCursor moves over the six tabs. Landing on tab 4 wraps column 5 of
						// the title row of stringTable to the panel width, less an icon and a
						// margin, for the info page.
						this.pageIndex = this.engine.moveCursor(this.pageIndex, 6, key, 19);
						if (oldPage != this.pageIndex && this.pageIndex == 4) {
							short width = this.engine.frameWidth(this.engine.menuSheet, 24, 0);
							String[] text = { "" };
							GameEngine.readRecord(this.engine.stringTable, ItemTable.titleIndex, 5, 0, text, false);
							this.lines = this.engine.wrapText(text[0], '|', 176 - width - 20);
						}
						// Back returns to play. The select and down keys give focus to page
						// pageIndex + 1.
						switch (key) {
						case -8: 
						case -7: {
							this.accessStat(0, 6, true);
							this.player.resume();
							this.pageIndex = 0;
							break;
						}
						case -6: 
						case -5: 
						case -2: 
						case 53: 
						case 56: 
							this.engine.switchPage(this.pageIndex + 1);
							break;
						default:
							break;
						}
						break;
					}
					case 1:
						// The status page has nothing to choose: back or up returns to the tabs.
						if (key == -8 || key == -7 || key == -1 || key == 50) {
							this.engine.switchPage(0);
						}
						break;
					case 2: {
						// Up on skill 0 or 2 with nothing open returns to the tab row (the else
						// branch below); every other key is handled here. While the message is
						// open, only the confirm keys pass.
						if (key != -1 && key != 50 || this.cursor != 0 && this.cursor != 2 || confirmPending) {
							if (dialogOpen && key != -6 && key != -5 && key != 53) {
								break;
							}
							int oldSelected = this.cursor;
							switch (key) {
							case -8: 
							case -7:
								// Back first closes the option list, and only then leaves the
								// page.
								if (confirmPending) {
									modeListOpen = false;
									confirmPending = false;
									break;
								}
								this.engine.switchPage(0);
								break;
							case -6: 
							case -5: 
							case 53: 
								if (dialogOpen) {
									dialogOpen = false;
									break pageDone;
								}
								// The confirm options use optionCursor. 0 upgrades the skill. 1, when
								// there are more than two options, opens the mode list from
								// texts[20].
								if (confirmPending && !modeListOpen) {
									switch (this.optionCursor) {
									case 0: 
										confirmPending = false;
										this.player.upgradeSkill(this.cursor);
										break;
									case 1: 
										if (this.optionLabels.length > 2) {
											modeListOpen = true;
											this.optionCursor = 0;
											this.optionLabels = this.engine.split(GameEngine.texts[20]);
											break;
										}
										confirmPending = false;
										break;
									default:
										confirmPending = false;
										break;
									}
									break;
								}
								// A mode (optionCursor 0 to 3) is set only for a skill whose level,
								// column 2, is above 0.
								if (modeListOpen) {
									if (ItemTable.skills[this.cursor][2] > 0) {
										this.optionLabels = this.engine.split(GameEngine.texts[20]);
										switch (this.optionCursor) {
										case 0: 
										case 1: 
										case 2: 
										case 3: 
											ItemTable.setSkillMode(this.optionCursor, this.cursor);
											break;
										default:
											break;
										}
										this.optionLabels = this.engine.split(GameEngine.texts[18]);
										this.dirtyMask = 127;
										modeListOpen = false;
										confirmPending = false;
									}
									break;
								}
								// Skills 0 and 2 have no prerequisite and open their options
								// directly below.
								if (this.cursor != 0 && this.cursor != 2) {
									// a skill can only be opened once the one before it is open
									if (ItemTable.skills[this.cursor - 1][2] > 0) {
										this.selectionChanged = false;
										this.optionCursor = 0;
										confirmPending = true;
										this.tooltipScroll = 0;
										// Skills 1, 2 and 5 use the option rows of texts[19]; the
										// other skills use texts[18].
										if (this.cursor != 0 && this.cursor != 3
												&& this.cursor != 4 && this.cursor != 6
												&& this.cursor != 7 && this.cursor != 8) {
											this.optionLabels = this.engine.split(GameEngine.texts[19]);
											break;
										}
										this.optionLabels = this.engine.split(GameEngine.texts[18]);
										break;
									}
									dialogOpen = true;
									this.selectionChanged = false;
									this.tooltipScroll = 0;
									this.engine.acceptKeys = false;
									tooltip = this.engine.wrapText("请开启上一关联技能", '|', 100);
									break;
								}
								this.selectionChanged = false;
								this.optionCursor = 0;
								confirmPending = true;
								if (this.cursor != 0 && this.cursor != 3
										&& this.cursor != 4 && this.cursor != 6
										&& this.cursor != 7 && this.cursor != 8) {
									this.optionLabels = this.engine.split(GameEngine.texts[19]);
									break;
								}
								this.optionLabels = this.engine.split(GameEngine.texts[18]);
								break;
							// Right from either of the two top skills jumps to skill 2, and left
							// from any lower skill jumps back to 0.
							case -4: 
							case 54: 
								if (this.cursor >= 0 && this.cursor < 2) {
									this.cursor = 2;
								}
								this.selectionChanged = true;
								this.tooltipScroll = 0;
								this.tooltipStart = System.currentTimeMillis();
								break;
							case -3: 
							case 52: 
								if (this.cursor > 1) {
									this.cursor = 0;
								}
								this.selectionChanged = true;
								this.tooltipScroll = 0;
								this.tooltipStart = System.currentTimeMillis();
								break;
							// Down walks skills 0 to 8 and wraps to 0; with options open it moves
							// the option cursor instead, also wrapping.
							case -2: 
							case 56: 
								if (!confirmPending && !modeListOpen) {
									if (this.cursor < 8) {
										this.cursor++;
									} else {
										this.cursor = 0;
									}
									this.selectionChanged = true;
									this.tooltipScroll = 0;
									this.tooltipStart = System.currentTimeMillis();
									break;
								}
								if (this.optionCursor < this.optionLabels.length - 1) {
									this.optionCursor++;
									break;
								}
								this.optionCursor = 0;
								break;
							case -1: 
							case 50: 
								if (!confirmPending && !modeListOpen) {
									if (this.cursor > 0) {
										this.cursor--;
									} else {
										this.cursor = 8;
									}
									this.selectionChanged = true;
									this.tooltipScroll = 0;
									this.tooltipStart = System.currentTimeMillis();
									break;
								}
								if (this.optionCursor > 0) {
									this.optionCursor--;
									break;
								}
								this.optionCursor = this.optionLabels.length - 1;
								break;
							default:
								break;
							}
							// A new selection wraps the skill's two name columns into the tooltip,
							// 156 pixels wide.
							if (!confirmPending && this.cursor >= 0 && !dialogOpen && oldSelected != this.cursor) {
								tooltip = this.engine.wrapText(new StringBuffer()
										.append(ItemTable.skillNames[this.cursor][0]).append('|')
										.append(ItemTable.skillNames[this.cursor][1]).toString(), '|', 156);
							}
							break;
						}
						this.engine.switchPage(0);
						break;
					}
					case 3: {
						// On this page, key -1 or '2' (50) with selection 8 or 9 leaves it. Slots
						// 1 to 9 map to equipped[cursor - 1].
						if (key != -1 && key != 50 || this.cursor <= 7) {
							int oldSelected = this.cursor;
							switch (key) {
							case -8: 
							case -7: 
								this.engine.switchPage(0);
								break;
							case -6: 
							case -5: 
							case 53: 
								if (!ItemTable.isBagFull()) {
									// An item is unequipped only while the bag is not full.
									this.player.unequip(this.cursor - 1);
								}
								break;
							// Left and right jump between the two slot columns in fixed pairs; for
							// example, right from 1 goes to 7, and left from 7 goes back to 1.
							case -4: 
							case 54: 
								if (this.cursor == 9) {
									this.cursor = 8;
								} else if (this.cursor == 1) {
									this.cursor = 7;
								} else if (this.cursor == 2) {
									this.cursor = 6;
								} else if (this.cursor == 3) {
									this.cursor = 5;
								} else if (this.cursor == 4) {
									this.cursor = 5;
								} else if (this.cursor == 8) {
									this.cursor = 7;
								}
								this.selectionChanged = true;
								this.tooltipScroll = 0;
								this.tooltipStart = System.currentTimeMillis();
								break;
							case -3: 
							case 52: 
								if (this.cursor == 8) {
									this.cursor = 9;
								} else if (this.cursor == 7) {
									this.cursor = 1;
								} else if (this.cursor == 6) {
									this.cursor = 2;
								} else if (this.cursor == 5) {
									this.cursor = 3;
								} else if (this.cursor == 4) {
									this.cursor = 3;
								} else if (this.cursor == 9) {
									this.cursor = 1;
								}
								this.selectionChanged = true;
								this.tooltipScroll = 0;
								this.tooltipStart = System.currentTimeMillis();
								break;
							case -2: 
							case 56: 
								if (this.cursor > 4 && this.cursor <= 7) {
									this.cursor--;
								} else if (this.cursor == this.defaultPage) {
									this.cursor = 1;
								} else if (this.cursor > 0 && this.cursor <= 3) {
									this.cursor++;
								} else if (this.cursor == 9) {
									this.cursor = 1;
								} else if (this.cursor == 8) {
									this.cursor = 1;
								}
								this.selectionChanged = true;
								this.tooltipScroll = 0;
								this.tooltipStart = System.currentTimeMillis();
								break;
							case -1: 
							case 50: 
								if (this.cursor <= 3 && this.cursor > 1) {
									this.cursor--;
									break;
								}
								if (this.tooltipScroll == 1) {
									this.cursor = this.defaultPage;
									break;
								}
								if (this.cursor > 3) {
									this.cursor++;
									break;
								}
								if (this.cursor == 1) {
									this.cursor = 9;
								}
								break;
							default: 
								this.engine.requestRepaint();
								break;
							}
							// Moving onto a slot shows the equipped item's details, at the width
							// that paintPage worked out on the last frame.
							if (oldSelected != this.cursor && this.cursor <= 9 && this.cursor > 0) {
								short s = ItemTable.equipped[this.cursor - 1][0];
								this.engine.showItemInfo(s, ItemTable.equipped[this.cursor - 1][1], this.tooltipWidth);
							}
							break;
						}
						this.engine.switchPage(0);
						break;
					}
					case 4: // 背包
						if (!this.closing) {
							// On the inventory page, key -1 or '2' (50) below index bagRows with
							// nothing open leaves the page. While closing, keys go to
							// handleConfirmKey.
							if (key != -1 && key != 50 || this.cursor >= this.bagRows || confirmPending || dialogOpen) {
								short itemId = 0;
								// With the message open, only the confirm keys and -7 pass.
								if (dialogOpen && key != -6 && key != -5 && key != 53 && key != -7) {
									break;
								}
								int oldSelected = this.cursor;
								switch (key) {
								case -8: 
								case -7: 
									if (dialogOpen) {
										// A declined upgrade must not start on the next message.
										upgradeState = 0;
										dialogOpen = false;
										break;
									}
									if (confirmPending) {
										confirmPending = false;
										break;
									}
									this.engine.switchPage(0);
									break pageDone;
								case -6: 
								case -5: 
								case 53: 
									// Confirming an open message equips a kind-8 item in slot 7,
									// which is the replace case below. upgradeState 3, meaning the
									// upgrade can be afforded, starts closing.
									if (dialogOpen) {
										dialogOpen = false;
										itemId = ItemTable.inventory[this.cursor][0];
										int kind;
										if ((kind = this.player.itemInfo(itemId, ItemTable.KIND, null)) == 8) {
											this.player.equip(7, this.cursor);
										}
										if (upgradeState == 3) {
											this.closing = true;
											confirmPending = false;
											this.tooltipScroll = 0;
										}
										break;
									}
									// Confirming the box acts on the highlighted option for the
									// item's kind: kinds 1 to 8 are equipment, 9 to 12 usable
									// items, and anything else can only be discarded.
									if (confirmPending) {
										itemDone: {
											if ((itemId = ItemTable.inventory[this.cursor][0]) != 0) {
												int kind;
												if ((kind = this.player.itemInfo(itemId, ItemTable.KIND, null)) > 0 && kind < 9) {
													// Kind 8 fills slot 7 and then slot 8; when both are
													// taken, a question is shown before either is
													// replaced.
													if (kind == 8) {
														switch (this.optionCursor) {
														case 0: 
															if (ItemTable.equipped[7][0] != 0 && ItemTable.equipped[8][0] != 0) {
																if (Tables.counts[0] <= Tables.counts[1]) {
																	String[] name = { "" };
																	this.player.itemInfo(ItemTable.equipped[7][0], ItemTable.NAME, name);
																}
																// The question shows whatever the buff timers say.
																tooltip = this.engine.wrapText("您确定要替换吗?$1(替换后本物品将销毁)$", '|', 100);
																dialogOpen = true;
																confirmPending = false;
																this.tooltipScroll = 0;
																this.engine.acceptKeys = false;
																break;
															}
															this.player.equip(ItemTable.equipped[7][0] == 0 ? 7 : 8, this.cursor);
															break;
														case 1: 
															// Discard, the second entry of the list as for the other kinds.
															this.engine.showItemInfo(itemId, ItemTable.inventory[this.cursor][2], 176);
															ItemTable.removeItem(this.cursor);
															itemId = ItemTable.inventory[this.cursor][0];
															this.optionCursor = -1;
															break;
														default:
															break;
														}
													} else if (kind != 2 && kind != 7) {
														switch (this.optionCursor) {
														case 0: 
															this.player.equip(kind - 1, this.cursor);
															itemId = ItemTable.inventory[this.cursor][0];
															this.engine.showItemInfo(itemId, ItemTable.inventory[this.cursor][2], 176);
															this.optionCursor = -1;
															this.selectionChanged = true;
															this.tooltipScroll = 0;
															this.tooltipStart = System.currentTimeMillis();
															break;
														case 1: 
															this.engine.showItemInfo(itemId, ItemTable.inventory[this.cursor][2], 176);
															ItemTable.removeItem(this.cursor);
															itemId = ItemTable.inventory[this.cursor][0];
															this.optionCursor = -1;
															break;
														default:
															break;
														}
													} else {
														// Kinds 2 and 7 have an upgrade option between equip
														// and discard.
														switch (this.optionCursor) {
														case 0: 
															this.player.equip(kind - 1, this.cursor);
															itemId = ItemTable.inventory[this.cursor][0];
															this.engine.showItemInfo(itemId, ItemTable.inventory[this.cursor][2], 176);
															this.optionCursor = -1;
															this.selectionChanged = true;
															this.tooltipScroll = 0;
															this.tooltipStart = System.currentTimeMillis();
															break;
														case 1: 
															// upgrading needs enough of attribute 10 and of item 166
															if (ItemTable.inventory[this.cursor][2] < 9) {
																if (this.player.stats[10] >= this.costTable[ItemTable.inventory[this.cursor][2] / 4][1]) {
																	if (ItemTable.countItem(166) >= this.costTable[ItemTable.inventory[this.cursor][2] / 4][0]) {
																		// When the cost can be met, upgradeState 3 and a
																		// message listing both costs are shown; confirming
																		// that message starts the progress bar.
																		upgradeState = 3;
																		dialogOpen = true;
																		this.tooltipScroll = 0;
																		confirmPending = false;
																		this.engine.acceptKeys = false;
																		this.optionLabels = this.engine.split(GameEngine.texts[25]);
																		tooltip = this.engine.wrapText(this.optionLabels[3]
																				+ "$1"
																				+ this.costTable[ItemTable.inventory[this.cursor][2] / 4][1]
																				+ "$" + this.optionLabels[4]
																				+ "$1"
																				+ this.costTable[ItemTable.inventory[this.cursor][2] / 4][0]
																				+ "$" + "个", '|', 100);
																		break;
																	}
																	upgradeState = 1;
																	dialogOpen = true;
																	this.tooltipScroll = 0;
																	this.engine.acceptKeys = false;
																	this.optionLabels = this.engine.split(GameEngine.texts[25]);
																	tooltip = this.engine.wrapText(this.optionLabels[2], '|', 100);
																	break;
																}
																upgradeState = 2;
																dialogOpen = true;
																this.tooltipScroll = 0;
																this.engine.acceptKeys = false;
																this.optionLabels = this.engine.split(GameEngine.texts[25]);
																tooltip = this.engine.wrapText(this.optionLabels[1], '|', 100);
																break;
															}
															dialogOpen = true;
															this.engine.acceptKeys = false;
															this.optionLabels = this.engine.split(GameEngine.texts[25]);
															tooltip = this.engine.wrapText(this.optionLabels[0], '|', 100);
															break;
														case 2: 
															this.engine.showItemInfo(itemId, ItemTable.inventory[this.cursor][2], 176);
															ItemTable.removeItem(this.cursor);
															itemId = ItemTable.inventory[this.cursor][0];
															this.optionCursor = -1;
															break;
														default:
															break;
														}
													}
												} else {
													// Usable kinds: option 0 uses the item, 1 binds it
													// to a hotkey, 2 discards it and clears any hotkey
													// that points at it, and 3 cancels.
													if (kind >= 9 && kind < 13) {
														switch (this.optionCursor) {
														case 0: 
															this.player.consume(this.cursor);
															break;
														case 1: 
															// Kinds 9 and 10 go to hotkeys[4], and kinds 11
															// and 12 to hotkeys[5].
															if (kind != 9 && kind != 10) {
																ItemTable.hotkeys[5] = this.cursor;
																this.dirtyMask = 127;
															} else {
																ItemTable.hotkeys[4] = this.cursor;
																this.dirtyMask = 127;
															}
															this.optionCursor = -1;
															this.selectionChanged = true;
															this.tooltipScroll = 0;
															this.tooltipStart = System.currentTimeMillis();
															break itemDone;
														case 2: 
															this.engine.showItemInfo(itemId, ItemTable.inventory[this.cursor][2], 176);
															ItemTable.removeItem(this.cursor);
															itemId = ItemTable.inventory[this.cursor][0];
															this.optionCursor = -1;
															if (ItemTable.hotkeys[4] == this.cursor) {
																ItemTable.hotkeys[4] = -1;
															}
															if (ItemTable.hotkeys[5] == this.cursor) {
																ItemTable.hotkeys[5] = -1;
															}
															break itemDone;
														case 3: 
															this.optionCursor = -1;
															this.selectionChanged = true;
															this.tooltipScroll = 0;
															this.tooltipStart = System.currentTimeMillis();
															break itemDone;
														default:
															break itemDone;
														}
													} else {
														switch (this.optionCursor) {
														case 0: 
															this.engine.showItemInfo(itemId, ItemTable.inventory[this.cursor][2], 176);
															ItemTable.removeItem(this.cursor);
															itemId = ItemTable.inventory[this.cursor][0];
															this.optionCursor = -1;
															break itemDone;
														case 1: 
															break;
														default:
															break itemDone;
														}
													}
													this.optionCursor = -1;
													this.selectionChanged = true;
													this.tooltipScroll = 0;
													this.tooltipStart = System.currentTimeMillis();
												}
											}
										}
										confirmPending = false;
										break;
									}
									// Opening the box picks option rows by kind: usable kinds 9 to
									// 12 get texts[17], other equipment texts[23], kinds 2 and 7
									// texts[15], and anything else texts[16].
									if ((itemId = ItemTable.inventory[this.cursor][0]) != 0) {
										this.selectionChanged = false;
										this.optionCursor = 0;
										confirmPending = true;
										int kind;
										if ((kind = this.player.itemInfo(itemId, ItemTable.KIND, null)) != 2 && kind != 7) {
											if (kind >= 9 && kind < 13) {
												this.optionLabels = this.engine.split(GameEngine.texts[17]);
												break;
											}
											if (kind != 2 && kind != 7 && kind > 0 && kind < 9) {
												this.optionLabels = this.engine.split(GameEngine.texts[23]);
												break;
											}
											this.optionLabels = this.engine.split(GameEngine.texts[16]);
											break;
										}
										if (kind == 8) {
											this.optionLabels = this.engine.split(GameEngine.texts[11]);
											break;
										}
										this.optionLabels = this.engine.split(GameEngine.texts[15]);
									}
									break;
								case -4: 
								case 54: 
									// Right moves one cell, up to the last of the 6 * bagRows
									// cells; left stops at cell 0.
									if (!confirmPending && this.cursor < 6 * this.bagRows - 1) {
										this.cursor++;
										this.selectionChanged = true;
										this.tooltipScroll = 0;
										this.tooltipStart = System.currentTimeMillis();
									}
									break;
								case -3: 
								case 52: 
									if (!confirmPending) {
										if (this.cursor > 0) {
											this.cursor--;
										}
										this.selectionChanged = true;
										this.tooltipScroll = 0;
										this.tooltipStart = System.currentTimeMillis();
									}
									break;
								case -2: 
								case 56: 
									if (!confirmPending) {
										// The grid has six columns. Moving down adds 6 while
										// cursor < 30; for example, 24 becomes 30 and 30 stays.
										if ((this.cursor + 6) / 6 <= 5) {
											this.cursor += 6;
										}
										this.selectionChanged = true;
										this.tooltipScroll = 0;
										this.tooltipStart = System.currentTimeMillis();
										break;
									}
									if (this.optionCursor < this.optionLabels.length - 1) {
										this.optionCursor++;
										break;
									}
									this.optionCursor = 0;
									break;
								case -1:
								case 50:
									if (!confirmPending) {
										// Up moves a whole row, but only when the cursor is not in
										// the top row.
										if (this.cursor / 6 > 0) {
											this.cursor -= 6;
											this.selectionChanged = true;
											this.tooltipScroll = 0;
											this.tooltipStart = System.currentTimeMillis();
										}
										break;
									}
									if (this.optionCursor > 0) {
										this.optionCursor--;
										break;
									}
									this.optionCursor = this.optionLabels.length - 1;
									break;
								default: 
									this.engine.requestRepaint();
									break;
								}
								// The itemId reload is limited to 6 * bagRows cells. Outside that
								// range the id from earlier in this key is used.
								if (this.cursor < ItemTable.inventorySize && !dialogOpen && oldSelected != this.cursor) {
									if (this.cursor < 6 * this.bagRows) {
										itemId = ItemTable.inventory[this.cursor][0];
									}
									this.engine.showItemInfo(itemId, ItemTable.inventory[this.cursor][2], 176);
								}
								break;
							}
							this.engine.switchPage(0);
							break;
						}
						this.handleConfirmKey(key);
						break;
					// Text page: up with cursor 0 returns to the tabs. Cursor 1 means the text has
					// focus, and down and up then scroll it.
					case 5: {
						if (key != -1 && key != 50 || this.cursor != 0 || confirmPending) {
							switch (key) {
							case -8: 
							case -7: {
								this.engine.switchPage(0);
								this.lineScroll = 0;
								this.engine.textScroll = 0;
								break;
							}
							case -2: 
							case 56: 
								this.cursor = this.cursor < 1 ? this.cursor + 1 : 1;
								// lineScroll and textScroll move in opposite directions. The limit
								// is -((lines * lineHeight - listHeight) / lineHeight + 1). For
								// example, 20 lines of height 12 with listHeight 120 allow
								// scrolling to -11.
								if (this.cursor == 1
										&& this.lineScroll > -((this.lines.length * this.engine.lineHeight
												- this.listHeight) / this.engine.lineHeight + 1)) {
									this.lineScroll--;
									this.engine.textScroll++;
								}
								break;
							case -1: 
							case 50: 
								if (this.cursor == 1 && this.lineScroll < 0) {
									this.lineScroll++;
									this.engine.textScroll--;
								}
								this.cursor = this.cursor >= 1 ? this.cursor - 1 : 0;
								break;
							default:
								break;
							}
							break;
						}
						this.engine.switchPage(0);
						this.lineScroll = 0;
						this.engine.textScroll = 0;
						break;
					}
					// Options page. A yes answer to option 4's prompt resets the session and
					// returns to play on the first tab.
					case 6: 
						if (this.engine.answer == 1) {
							this.accessStat(0, 6, true);
							this.reset();
							this.pageIndex = 0;
							this.reset(0);
							this.cursor = -1;
							this.engine.answer = 0;
							break;
						}
						this.engine.answer = 0;
						if (!this.settingsOpen) {
							// Key -1 or '2' (50) at option 0 leaves the page. While settingsOpen is
							// set, keys go to handleSettingsKey.
							if (key != -1 && key != 50 || this.cursor >= 1) {
								this.cursor = this.engine.moveCursor(this.cursor,
										this.engine.split(GameEngine.texts[1]).length, key, 28);
								switch (key) {
								case -8: 
								case -7: 
									this.engine.switchPage(0);
									break;
								case -6: 
								case -5: 
								case 53: 
									// Option 0 resumes play, 1 opens the sound settings, 2 saves
									// and reports the result, 3 shows help, and 4 asks before the
									// reset handled above.
									switch (this.cursor) {
									case 0: {
										this.dirtyMask = 127;
										this.pageIndex = 0;
										this.reset(0);
										this.cursor = -1;
										this.engine.requestRepaint();
										this.player.resume();
										this.accessStat(0, 6, true);
										break pageDone;
									}
									case 1: 
										this.settingsOpen = true;
										this.cursor = 0;
										break pageDone;
									case 2: 
										if (this.saveGame()) {
											this.engine.showDialog(GameEngine.pickLine(GameEngine.texts[4], 4), null, 1, 8);
										} else {
											this.engine.showDialog(GameEngine.pickLine(GameEngine.texts[4], 5), null, 1, 8);
										}
										this.dirtyMask = 127;
										break;
									case 3: 
										// The help box leaves 12 pixels on each side of the text.
										this.engine.helpLines = this.engine.wrapText(GameEngine.texts[3], GameEngine.screenWidth - 24);
										this.helpState[0] = 0;
										this.engine.showHelp = true;
										break pageDone;
									case 4: 
										this.dirtyMask = 127;
										this.engine.requestRepaint();
										if (this.engine.answer == 0) {
											this.engine.showPrompt(this.engine.getText(4, 17), 4);
										}
										break pageDone;
									default:
										break;
									}
									this.engine.requestRepaint();
									break;
								default:
									break;
								}
								break;
							}
							this.engine.switchPage(0);
							this.settingsOpen = false;
							break;
						}
						this.handleSettingsKey(key);
						break;
					default:
						break;
					}
					this.engine.requestRepaint();
					break done;
				}
				default:
					break done;
				}
				// Level start, shared by states 1 and 2. Step 0 queues code 0's kind 1 script,
				// step 1 lets each active sprite advance, and step 2 runs the kind 1 scripts of
				// codes that no sprite owns and then moves to state 3.
				switch (this.stateStep) {
				case 0: 
					startScript(1, true);
					this.advanceIndex = 0;
					return false;
				case 1: 
					advanceQueue(1);
					// Step 1 repeats each frame until advanceIndex equals the number of active
					// sprites.
					if (this.advanceIndex == activeSprites.size()) {
						this.stateStep++;
						this.scanIndex = 2;
					}
					return false;
				case 2: {
					int index = this.scanIndex;
					while (index < gridData.length) {
						// count the active sprites that do not belong to this entry
						int missing = 0;
						for (int m = 0; m < activeSprites.size()
								&& index != ((Sprite) activeSprites.elementAt(m)).props[7]; m++) {
							missing++;
						}
						// Only entries that no active sprite claims through props[7] get a script
						// run here.
						if (missing == activeSprites.size()) {
							StatusRecord record = new StatusRecord(index, 1,
									cellAt(-1, index, 0, false), null);
							commands.addElement(record);
							processCommands(record);
							if (gridData[record.code] != null
									&& record.count != gridData[record.code].length) {
								commands.addElement(record);
								accessStat(0, 13, true);
							}
						}
						index++;
						this.scanIndex++;
					}
					if (this.scanIndex == gridData.length) {
						accessStat(0, 3, true);
						this.stateStep = 0;
						this.scanIndex = 0;
						break;
					}
					return false;
				}
				default:
					break;
				}
				// Step 2 reaches this line, so the player's level start and state 4 follow on the
				// same frame; the value 7 forces a full rebuild and redraw.
				dirtyMask |= 7;
			}
			player.startLevel();
			accessStat(0, 4, true);
		}
		// Stats 4 and 5 are countdowns that lose one per frame handled here. A value of 1 fires
		// startScript(8, stat == 5) on this frame, and a value of 0 never fires.
		for (int stat = 4; stat <= 5; stat++) 
		{
			int remaining;
			if ((remaining = accessStat(stat, 0, false)) > 0) 
			{
				remaining--;
				accessStat(stat, remaining, true);
				if (remaining <= 0) 
				{
					startScript(8, stat == 5);
					// startScript counts a step of the level start and a countdown is none, so a
					// level change made by its script starts the new level at step 0.
					stateStep--;
				}
			}
		}
		// Bit value 2 rebuilds entries from the player and all three lists, so the draw order
		// follows any moves made during this frame.
		if (this.dirtyMask != 0 && (this.dirtyMask & 0x2) != 0) 
		{
			entries.removeAllElements();
			addSprite(this.player);
			for (int k = 0; k < activeSprites.size(); k++) 
			{
				addSprite((Sprite) activeSprites.elementAt(k));
			}
			for (int k = 0; k < activeList.size(); k++) 
			{
				addSprite((Sprite) activeList.elementAt(k));
			}
			for (int k = 0; k < this.effects.size(); k++) 
			{
				addSprite((Sprite) this.effects.elementAt(k));
			}
		}
		return false;
	}

    /**
     * Returns false when no level grid is loaded. The layout written here must match loadGame
     * field for field: active, counters, visited, three per-slot tables, player, sprite count,
     * sprites, Tables.counts, tilesWalked.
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
                // The last argument of writeArray gives the element kind; loadGame reads with the
                // same code (1 for int, 4 for boolean, 2 for short).
                GameEngine.writeArray(dataOut, counters, 1);
                GameEngine.writeArray(dataOut, visited, 4);
                // Each per-level row is written as a length byte and then its bytes, with 0 for a
                // missing row. Rows must stay below 128 entries, because loadGame reads the length
                // as a signed byte.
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
                        // cellExtras rows are written as a length byte and then the array;
                        // loadGame uses that byte only to tell whether a row is present.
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
                // The count leaves out the Items, which are not written.
                int spriteCount = activeSprites.size();
                for (int i = activeCount; i < activeSprites.size(); i++) {
                    if (activeSprites.elementAt(i) instanceof Item) {
                        spriteCount--;
                    }
                }
                dataOut.writeInt(spriteCount);
                // Sprites placed by the level are written without their kind, since enterLevel
                // recreates them before loadGame reads their state. Later sprites carry their
                // kind, so loadGame can build the right class.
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
                for (int i = 0; i < Tables.counts.length; i++) {
                    dataOut.writeInt(Tables.counts[i]);
                }
                dataOut.writeInt(player.tilesWalked);
                // The old store is deleted after the data is built. A failure while building is
                // ignored, and whatever was written so far is still stored below.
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
        // True only when the record store write succeeded.
        return saved;
    }

    /**
     * 重置所有游戏变量.
     */
    final boolean reset() {
        // Clears every per-level table, counter and visited flag, and the player's state, then
        // clears idle; the final expression is always true.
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
        return (idle = false) || true;
    }

    /**
     * Attaches to the engine and loads the level tables, then reads the first non-empty record of
     * the store in saveGame's order. Returns true only when the saved level could be entered and
     * the rest of the record was read.
     */
    final boolean loadGame() {
        engine.attach(this);
        boolean loaded = false;
        loadLevelData();
        try {
            busy = true;
            RecordStore store = RecordStore.openRecordStore(gameName, true);
            int recordId = 1;
            // Record ids start at 1. Empty or missing ids are skipped, and only the first record
            // found is read.
            while (recordId < store.getNextRecordID()) {
                byte[] record;
                if (store.getRecordSize(recordId) <= 0 || (record = store.getRecord(recordId)) == null) {
                    ++recordId;
                } else {
                    ByteArrayInputStream bytesIn = new ByteArrayInputStream(record, 0, record.length);
                    DataInputStream dataIn = new DataInputStream(bytesIn);
                    try {
                        active = dataIn.readBoolean();
                        // readArray returns new arrays, so the sizes of counters and visited come
                        // from the save.
                        counters = (int[]) GameEngine.readArray(dataIn, 0, 1);
                        visited = (boolean[]) GameEngine.readArray(dataIn, 0, 4);
                        for (int i = 0; i < cellData.length; i++) {
                            byte length;
                            if ((length = dataIn.readByte()) == 0) {
                                cellData[i] = null;
                            } else {
                                cellData[i] = new byte[length];
                                dataIn.read(cellData[i]);
                            }
                        }
                        for (int i = 0; i < cellExtras.length; i++) {
                            byte flag;
                            if ((flag = dataIn.readByte()) == 0) {
                                cellExtras[i] = null;
                            } else {
                                // The byte read here is only a presence flag; readArray reads its
                                // own length.
                                cellExtras[i] = (short[]) GameEngine.readArray(dataIn, 0, 2);
                            }
                        }
                        for (int i = 0; i < extraData.length; i++) {
                            byte length;
                            if ((length = dataIn.readByte()) == 0) {
                                extraData[i] = null;
                            } else {
                                extraData[i] = new byte[length];
                                dataIn.read(extraData[i]);
                            }
                        }
                        player.load(dataIn);
                        // The saved level (stat 2) is entered before the sprites are read, so
                        // sprites that the level places receive their saved state. If entering
                        // fails, loaded stays false and nothing after the player is read.
                        if (enterLevel(accessStat(2, 0, false), -1, -1, 0)) {
                            int spriteCount = dataIn.readInt();
                            // The sprites recreated by enterLevel read their saved state in list
                            // order, so the level must place them in the same order as when the
                            // game was saved.
                            for (int i = 0; i < activeSprites.size(); i++) {
                                ((Sprite) activeSprites.elementAt(i)).load(dataIn);
                            }
                            // Each further sprite is built by kind, a plain Sprite below 40 and an
                            // AnimatedSprite otherwise, and then placed again from its loaded
                            // fields.
                            for (int i = activeSprites.size(); i < spriteCount; i++) {
                                byte kind;
                                Sprite sprite;
                                if ((kind = dataIn.readByte()) < 40) {
                                    sprite = new Sprite(this, 0, 0);
                                } else {
                                    sprite = new AnimatedSprite(this, 0, 0);
                                }
                                sprite.load(dataIn);
                                sprite.place(sprite.props[0], sprite.props[1], sprite.state[6], sprite.props[7], sprite.props[11]);
                                if (sprite.props[9] != 3) {
                                    sprite.setAction(sprite.props[8], 0);
                                }
                                activeSprites.addElement(sprite);
                                addSprite(sprite);
                            }
                            // The view is centred on the player, and state 3 resumes play through
                            // the player's level start.
                            scrollView(player.state[0], player.state[1], false, true);
                            accessStat(0, 3, true);
                            loaded = true;
                            idle = false;
                            for (int i = 0; i < Tables.counts.length; i++) {
                                Tables.counts[i] = dataIn.readInt();
                            }
                            player.tilesWalked = dataIn.readInt();
                        }
                    } catch (Exception ex) {
                        System.out.println(ex.toString());
                    }
                    dataIn.close();
                    break;
                }
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
        return loaded;
    }

    /**
     * 是否已存档.
     */
    public final boolean hasSave() {
        RecordStore store;
        // Opening without create throws when no store exists, which means there is no save.
        try {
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
        // Record 1 is deleted when it is the only record, then the whole store is deleted; errors
        // are ignored.
        try {
            RecordStore store;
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
        // Writes unlockFlags, instanceCount, PagedDialog.spent and every PagedDialog counter as
        // ints into record 1 of a fixed store, replacing that record when it exists. loadGlobals
        // reads them back in the same order.
        try {
            RecordStore store = RecordStore.openRecordStore("sanguo", true);
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            DataOutputStream dataOut;
            (dataOut = new DataOutputStream(bytesOut)).writeInt(GameEngine.unlockFlags);
            dataOut.writeInt(instanceCount);
            dataOut.writeInt(PagedDialog.spent);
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

    /**
     * Reads the global record when the store has one. The counters are read into the existing
     * PagedDialog.counters array, so its length must match the saved one.
     */
    private static void loadGlobals() {
        try {
            RecordStore store = RecordStore.openRecordStore("sanguo", true);
            System.out.println(store.getNumRecords());
            if (store.getNumRecords() > 0) {
                ByteArrayInputStream bytesIn = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream dataIn;
                GameEngine.unlockFlags = (dataIn = new DataInputStream(bytesIn)).readInt();
                instanceCount = dataIn.readInt();
                PagedDialog.spent = dataIn.readInt();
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
    protected final int rollDie(final int bound) {
        // bound must be positive; a bound of 0 throws ArithmeticException from the modulo.
        final int roll = Math.abs(random.nextInt());
        return roll % bound;
    }

    /**
     * Returns a random number between 0 and bound-1.
     *
     * @return number between 0 and bound-1
     */
    protected final int randomBelow(final int bound) {
        final int roll = Math.abs(random.nextInt());
        int result;
        // When bound is zero or less the result is 0, which avoids a division by zero.
        if (bound > 0) {
            result = roll % bound;
        } else {
            result = 0;
        }
        return result;
    }

    /**
     * Draws one frame: the background tile buffer, then the second-layer tiles interleaved with
     * sorted sprites, layers and remaining sprites, then the status panel and messages, any effect
     * animation and the blink overlay. Nothing is drawn while paused. Under a covering screen the
     * map is filled black unless busy is set.
     */
    final void render(final Graphics graphics) {
        if (paused) {
            return;
        }
        // Mode 0 sets values 1 and 2 of dirtyMask on every frame.
        if (GameEngine.mode == 0) {
            dirtyMask |= 0x3;
        }
        graphics.setColor(0);
        graphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        // Map drawing is offset by the top-left of bounds until the matching translate below.
        graphics.translate(bounds[0], bounds[1]);
        if (!ItemTable.screenCovered && !ItemTable.dialogCovered && !ItemTable.menuCovered || busy) {
            //绘制背景
            int viewX = -viewport[6];
            int viewY = -viewport[7];
            drawnTiles = 0;
            // The buffer is built again whenever background is null. A 240x320 screen with
            // 16-pixel tiles gives 15x20 visible tiles and a 256x336 buffer.
            if (background == null) {
                cellWidth = tileSize[0];
                cellHeight = tileSize[1];
                halfTileWidth = (short) (cellWidth / 2);
                halfHeight = (short) (cellHeight / 2);
                visibleCols = GameEngine.screenWidth / cellWidth + (GameEngine.screenWidth % cellWidth == 0 ? 0 : 1);
                visibleRows = GameEngine.screenHeight / cellHeight + (GameEngine.screenHeight % cellHeight == 0 ? 0 : 1);
                bufferWidth = (short) ((GameEngine.screenWidth / cellWidth + 1 + (GameEngine.screenWidth % cellWidth == 0 ? 0 : 1)) * cellWidth);
                bufferHeight = (short) ((GameEngine.screenHeight / cellHeight + 1 + (GameEngine.screenHeight % cellHeight == 0 ? 0 : 1)) * cellHeight);
                bufferClip = new short[4];
                bufferClip[0] = 0;
                bufferClip[1] = 0;
                bufferClip[2] = bufferWidth;
                bufferClip[3] = bufferHeight;
                background = Image.createImage(bufferWidth, bufferHeight);
                bufferGraphics = background.getGraphics();
                bufferValid = false;
            }
            // viewX is the view's left edge in map pixels. The range spans visibleCols + 1
            // columns, so a partly shown tile on either side is drawn too.
            firstCol = viewX / tileSize[0];
            lastCol = firstCol + visibleCols;
            firstRow = viewY / tileSize[1];
            lastRow = firstRow + visibleRows;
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
                // Scrolling right draws the columns after the cached range, and scrolling left
                // draws the ones before it.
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
            // When wrapX is not past srcX, the view wraps around the buffer and is copied in two
            // or four pieces. For example, viewX 300 with a 256 buffer and a 240 screen gives srcX
            // 44 and wrapX 28: 212 pixels from x 44, then 28 from x 0.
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
        // The second layer covers four tiles beyond the visible range on every side, clamped to
        // the map.
        if (bitmap != null) {
            int colEnd;
            if ((colEnd = viewport[4] + 4) > bitmap[0].length) {
                colEnd = bitmap[0].length;
            }
            int colStart;
            if ((colStart = viewport[2] - 4) < 0) {
                colStart = 0;
            }
            int rowEnd;
            if ((rowEnd = viewport[5] + 4) > bitmap.length) {
                rowEnd = bitmap.length;
            }
            int rowStart;
            if ((rowStart = viewport[3] - 4) < 0) {
                rowStart = 0;
            }
            // Traversal starts at the last column of the first row. Each column step moves by
            // (-flags[6], +flags[7]) and each row by (flags[9], flags[8]), matching tileToPixel.
            tileToPixel(colEnd - 1, rowStart, viewport);
            int startX = viewport[0] + viewport[6];
            int startY = viewport[1] + viewport[7];
            int spriteIdx = 0;
            for (int row = rowStart; row < rowEnd; ++row) {
                int x = startX;
                int y = startY;
                for (int col = colEnd - 1; col >= colStart; --col) {
                    int tileGid;
                    // tileGid, read with shift flags[2] and mask bitMasks[1], selects
                    // tileTable[0][tileGid - 1]; 0 means no tile.
                    if ((!ItemTable.screenCovered && !ItemTable.dialogCovered && !ItemTable.menuCovered || busy) && (tileGid = (bitmap[row][col] >> flags[2] & bitMasks[1])) > 0) {
                        engine.drawFrames(graphics, GameEngine.tileFrames[tileTable[0][tileGid - 1]][0], x, y, counters[0] >> 2, -1, bounds);
                    }
                    // Sprites are interleaved with the tiles in traversal order. entries must be
                    // sorted by props[1] ascending, then props[0] descending, for each sprite to
                    // draw after the tiles behind it. The first Item ends the interleave.
                    while (spriteIdx < entries.size()) {
                        Sprite sprite;
                        if ((sprite = (Sprite) entries.elementAt(spriteIdx)) instanceof Item) {
                            break;
                        }
                        if (sprite.props[1] > row) {
                            break;
                        }
                        if (sprite.props[1] == row) {
                            if (sprite.props[0] < col) {
                                break;
                            }
                        }
                        sprite.draw(graphics, bounds);
                        ++spriteIdx;
                    }
                    x -= flags[6];
                    y += flags[7];
                }
                startX += flags[9];
                startY += flags[8];
            }
            // drawLayer runs for every entry; then the sprites the interleave did not reach, Items
            // and those past the last tile, are drawn on top.
            for (int i = 0; i < entries.size(); ++i) {
                ((Sprite) entries.elementAt(i)).drawLayer(graphics, bounds);
            }
            for (int i = spriteIdx; i < entries.size(); ++i) {
                ((Sprite) entries.elementAt(i)).draw(graphics, bounds);
            }
        }
        graphics.translate(-bounds[0], -bounds[1]);
        // The status panel appears only outside stat 0 values 13 and 14, and outside the middle of
        // the load percent (2 to 90). Stat 0 must also be at least 6 with dirty bit 2 set, or
        // player.state[5] must be -1.
        if (((dirtyMask & 0x4) != 0 && accessStat(0, 0, false) >= 6 || player.state[5] == -1) && accessStat(0, 0, false) != 14 && accessStat(0, 0, false) != 13 && (engine.loadPercent < 2 || engine.loadPercent > 90)) {
            player.drawStatus(graphics);

            // outlined text: black border first, then the text colour on top
            for (int i = 0; i < messages.length; ++i) {
                final String s = messages[i];
                // Ages count up from the bottom edge, so a line of age 30 is drawn 30 pixels above
                // it.
                final int y = GameEngine.screenHeight - messageAges[i];
                graphics.setColor(0);
                graphics.drawString(s, -1, y, 0);
                graphics.drawString(s, 1, y, 0);
                graphics.drawString(s, 0, y - 1, 0);
                graphics.drawString(s, 0, y + 1, 0);
                graphics.setColor(5685475);
                graphics.drawString(s, 0, y, 0);
            }
        }
        if (effectFrames != null) {
            engine.drawFrames(graphics, effectFrames, GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, effectTick / 2, -1, bounds);
        }
        // Clearing dirtyMask here means each flag set during handleKey lasts for exactly one drawn
        // frame.
        dirtyMask = 0;
        if (blinking) {
            // The frame shows on ticks 0 to 6 of every 10. Starting from tick 0, the phase reaches
            // 2 at tick 10 and the blink ends on the next call, 12 calls in all.
            if (blinkTick % 10 <= 6) {
                engine.drawFrame(graphics, engine.menuSheet, GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, 23, -1);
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
     * Reads or writes one byte of a level's per-code row; an index below 0 means the current level
     * (stat 2). A missing row is created with maxCode + 1 entries set to 1 when the engine reports
     * codes for that level. A position out of range reads as 8, and a write returns 0.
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
            if ((count = engine.maxCode(idx, this)) > 0) {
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
     * Stats 0 to 3 are the bytes of counters[1], so stat 2 sits in bits 16 to 23. Stats 4 and 5
     * share counters[2] because an int shift uses only its low five bits: 4 << 4 is 64, which acts
     * as 0, and 5 << 4 is 80, which acts as 16. A value is OR-ed in unmasked, so it must fit its
     * field.
     */
    final int accessStat(int index, int value, boolean set) {
        int result = 0;
        if (set) {
            // Before stat 0 changes, its old value is kept in previousState, unless that old value
            // was 13.
            if (index == 0 && accessStat(index, 0, false) != 13) {
                previousState = accessStat(index, 0, false);
            }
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
     * Applies a reward when an event reports a move from a value of 4 or more to 4. Events 0 and 3
     * act even when from is exactly 4; the others need from above 4. With from above 4, events 0
     * to 5 also set their bit in unlockFlags, and the globals are saved.
     */
    final void handleEvent(int event, int from, int to) {
        if (from >= 4 && to == 4) {
            int[] ids;
            switch (event) {
                case 0:
                    player.addStat(5000, 10);
                    break;
                case 3:
                    // Each id is either given to the player directly or, when the bag is full,
                    // spawned as a Turret at the player position.
                    ids = new int[]{169, 169, 172, 172, 175, 175};
                    for (int i = 0; i < ids.length; i++) {
                        if (!ItemTable.isBagFull()) {
                            player.addItem(ids[i], 0);
                        } else {
                            Turret turret;
                            (turret = new Turret(this, 0, 0, ids[i])).moveTo(player.props[0], player.props[1], true);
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
                        player.addStat(5, 15);
                    }
                    break;
                case 7:
                    if (from > 4 && to == 4) {
                        player.addStat(10000, 10);
                    }
                    break;
                case 8:
                    if (from > 4 && to == 4) {
                        // Event 8 raises stat 11 five times, recomputing stat 21 from it after
                        // each step, then starts stopwatch 17 and returns to play.
                        for (int i = 0; i < 5; i++) {
                            player.setStat(player.stats[11] + 1, 11, true);
                            player.stats[21] = ItemTable.statFor(player.stats[11]);
                        }
                        Stopwatch.start(17);
                        accessStat(0, 6, true);
                        player.setAction(player.props[8], 0);
                    }
                    break;
                case 9:
                    if (from > 4 && to == 4) {
                        player.setStat(player.stats[11] + 1, 11, true);
                        player.stats[21] = ItemTable.statFor(player.stats[11]);
                        Stopwatch.start(17);
                        player.setAction(player.props[8], 0);
                    }
                    break;
            }
            if (from > 4 && to == 4) {
                if (event <= 5) {
                    GameEngine.unlockFlags |= 1 << event;
                }
                saveGlobals();
            }
        }
    }

  // Moves the view one step toward the record's target point and rebuilds the sprite list.
  private void animateStep(StatusRecord record, boolean loop)
  {
    // stats[0] is the step in pixels and stats[1] and stats[2] are the target. Each axis moves by
    // one step and stops exactly on the target; from 100 toward 130 at step 16, x goes to 116 and
    // then 130.
    if (this.viewport[12] > record.stats[1]) {
      this.viewport[12] = (short)(this.viewport[12] - record.stats[0]);
      if (this.viewport[12] < record.stats[1])
        this.viewport[12] = (short)record.stats[1];
    }
    if (this.viewport[12] < record.stats[1]) {
      this.viewport[12] = (short)(this.viewport[12] + record.stats[0]);
      if (this.viewport[12] > record.stats[1])
        this.viewport[12] = (short)record.stats[1];
    }
    if (this.viewport[13] > record.stats[2]) {
      this.viewport[13] = (short)(this.viewport[13] - record.stats[0]);
      if (this.viewport[13] < record.stats[2])
        this.viewport[13] = (short)record.stats[2];
    }
    if (this.viewport[13] < record.stats[2]) {
      this.viewport[13] = (short)(this.viewport[13] + record.stats[0]);
      if (this.viewport[13] > record.stats[2]) {
        this.viewport[13] = (short)record.stats[2];
      }
    }
    scrollView(this.viewport[12], this.viewport[13], false, true);
    this.dirtyMask = 3;
    if (this.dirtyMask != 0) {
      this.entries.removeAllElements();
      addSprite(this.player);
      for (int i = 0; i < activeSprites.size(); i++)
        addSprite((Sprite)activeSprites.elementAt(i));
      for (int i = 0; i < activeList.size(); i++)
        addSprite((Sprite)activeList.elementAt(i));
    }
    // On arrival, a pan record (loop) resumes its commands. A dialog move goes back to index 1
    // with stats[0] cleared, so the part's target tag does not start another move.
    if ((record.stats[1] == this.viewport[12]) && (record.stats[2] == this.viewport[13]))
    {
      if (loop)
      {
        record.index = 0;
        record.count += 1;
      }
      else
      {
        record.stats[0] = 0;
        record.index = 1;
      }
    }
  }

  /**
   * Draws menu page pageIndex + 1 inside the centred 176x208 panel, followed by any open option
   * box or message and the player's own overlay. Page 1 is the status sheet, 2 the skills, 3 the
   * equipment, 4 the bag or the upgrade bar, 5 the title text, and 6 the options or sound
   * settings.
   */
  final void paintPage(Graphics g)
  {
    switch (this.pageIndex + 1)
    {
    case 1:
      {
        if (this.engine.menuSheet != null) {
          int panelX = (GameEngine.screenWidth - 176) / 2;
          int y = (GameEngine.screenHeight - 208) / 2;
          // drawTabs paints the panel and tab row and returns the row's bottom edge; the content
          // starts 4 pixels lower.
          int y1 = this.drawTabs(g) + 4;

          short h = this.engine.frameHeight(this.engine.menuSheet, 0, 4);
          short w = this.engine.frameWidth(this.engine.menuSheet, 0, 6);
          this.engine.drawBox(g, 1, panelX + w + 2, y1 + h + 2, 66, 62, 11791103, 0, 0, 0);
          // The portrait is clipped to the 66x62 box beside the tab row.
          int x = panelX + w + 2; int portraitY = y1 + h + 2 - 5; short[] clip = { (short)x, (short)(y1 + h + 2), (short)(x + 66), (short)(portraitY + 62) }; this.engine.drawFrame(g, this.engine.portraitSheet, x, portraitY, 0, -1, clip);

          this.engine.drawBox(g, 1, x, y1 + h + 2, 66, 62, -100, 0, 0, 0);
          this.engine.drawBox(g, 0, panelX, y1, 176, 208 - (y1 - y) - 3, -100, 4, 2, 0);
          short iconW = this.engine.frameWidth(this.engine.menuSheet, 5, 0);
          short iconH = this.engine.frameHeight(this.engine.menuSheet, 5, 0);
          short numberH = this.engine.frameHeight(this.engine.menuSheet, 6, 0);
          // Spreads three rows of height iconH evenly over the 66-pixel box. For example, iconH = 14
          // gives (66 - 42) / 4 = 6.
          int topGap = (66 - iconH * 3) / 4;
          int y2 = y1 + h + 2; int x2 = x + 66 + 2;
          int[] topStats = { 11, 0, 19, 1, 20, 4, 21, 2, 3, 13, 12 };
          int[] bottomStats = { 2, 3, 12, 2, 3, 13 };
          for (int i = 0; i <= 2; i++) {
            this.engine.drawFrame(g, this.engine.menuSheet, x2, y2 + i * (iconH + topGap), 5, i);
            if (i == 0) {
              this.engine.drawNumber(g, x2 + iconW + 6, y2 + 0 * (iconH + topGap) + (iconH - numberH) / 2, this.player.getStat(topStats[0]), 0, false);
            }
            else
            {
              // Rows 1 and 2 show a pair of stats, topStats[1]/topStats[2] and topStats[3]/topStats[4]. The width
              // returned for the first number offsets the second.
              int firstWidth = this.engine.drawNumber(g, x2 + iconW + 6, y2 + i * (iconH + topGap) + (iconH - numberH) / 2, this.player.getStat(topStats[(i << 1) - 1]), 0, true);

              this.engine.drawNumber(g, x2 + iconW + firstWidth + 6, y2 + i * (iconH + topGap) + (iconH - numberH) / 2, this.player.getStat(topStats[(i << 1)]), 0, false);
            }
          }

          int panelY = y1 + h + 66;
          this.engine.drawBox(g, 0, panelX, panelY, 176, 208 - (panelY - y) - 3, -50, 4, 2, 0);
          int rowGap = (208 - (panelY - y) - 3 - iconH * 3 - this.engine.frameHeight(this.engine.menuSheet, 7, 0) / 2) / 5;
          int colX = x + 3;
          int rowY = panelY + h + 4;
          for (int i = 3; i <= 5; i++) {
            this.engine.drawFrame(g, this.engine.menuSheet, colX, rowY + (i - 2 - 1) * (iconH + rowGap), 5, i);
            // The first two lower values show half the amount by which the stat exceeds its base.
            if (i == 3)
              this.engine.drawNumber(g, colX + iconW + 6, rowY + 0 * (iconH + rowGap) + (iconH - numberH) / 2, (this.player.getStat(bottomStats[0]) - this.player.getAttackBase()) / 2, 0, false);
            else if (i == 4)
              this.engine.drawNumber(g, colX + iconW + 6, rowY + 1 * (iconH + rowGap) + (iconH - numberH) / 2, (this.player.getStat(bottomStats[1]) - this.player.getDefenceBase()) / 2, 0, false);
            else {
              this.engine.drawNumber(g, colX + iconW + 6, rowY + 2 * (iconH + rowGap) + (iconH - numberH) / 2, this.player.getStat(bottomStats[2]), 0, false);
            }
          }
          int colX2 = x + 88 + 3;
          // The right column reads bottomStats[3..5] through i - 3.
          for (int i = 6; i <= 8; i++) {
            this.engine.drawFrame(g, this.engine.menuSheet, colX2, rowY + (i - 5 - 1) * (iconH + rowGap), 5, i);
            this.engine.drawNumber(g, colX2 + iconW + 6, rowY + (i - 5 - 1) * (iconH + rowGap) + (iconH - numberH) / 2, this.player.getStat(bottomStats[(i - 3)]), 0, false);
          }
          int arrowX = x - 4;
          int arrowY = panelY + 208 - (panelY - y) - 3 + 9;
          this.drawArrows(g, arrowX, arrowY, arrowX + 176, arrowY);
        }
        break;
      }
    case 2:
      {
        if (this.engine.menuSheet != null) {
          int panelX = (GameEngine.screenWidth - 176) / 2;
          int y = (GameEngine.screenHeight - 208) / 2;
          int y1 = this.drawTabs(g) + 4;

          this.engine.drawBox(g, 0, panelX, y1, 176, 208 - (y1 - y), -50, 4, 2, 0);
          this.engine.drawFrame(g, this.engine.menuSheet, GameEngine.screenWidth / 2, GameEngine.screenHeight / 2, 11, -1);
          g.setColor(5951999);
          // A line joins the first two skill slots, which get 28-pixel boxes; the later slots use
          // a smaller frame with a pulsing border.
          g.drawLine(this.slotPos[0] + 14, this.slotPos[1], this.slotPos[2] + 14, this.slotPos[3]);
          this.engine.drawBox(g, 1, this.slotPos[0], this.slotPos[1], 28, 28, 11791103, 0, 0, 0);
          this.engine.drawFrame(g, this.engine.menuSheet, this.slotPos[0] + 14, this.slotPos[1] + 14, 16, 13);
          this.engine.drawNumber(g, this.slotPos[0] + 23 - 2, this.slotPos[1] + 20 - 2, ItemTable.skills[0][2], 1, false);
          this.engine.drawBox(g, 1, this.slotPos[2], this.slotPos[3], 28, 28, 11791103, 0, 0, 0);
          this.engine.drawFrame(g, this.engine.menuSheet, this.slotPos[2] + 14, this.slotPos[3] + 14, 16, 14);
          this.engine.drawNumber(g, this.slotPos[2] + 23 - 2, this.slotPos[3] + 20 - 2, ItemTable.skills[1][2], 1, false);
          for (int i = 2; i < this.slotPos.length / 2; i++) {
            this.engine.drawFrame(g, this.engine.menuSheet, this.slotPos[(i << 1)], this.slotPos[((i << 1) + 1)], 3, -1);
            this.engine.drawFrame(g, this.engine.menuSheet, this.slotPos[(i << 1)] + 10, this.slotPos[((i << 1) + 1)] + 10, 16, i + 13);
            this.engine.drawNumber(g, this.slotPos[(i << 1)] + 15 - 2, this.slotPos[((i << 1) + 1)] + 12 - 2, ItemTable.skills[i][2], 1, false);

            this.drawPulseBorder(g, this.slotPos[(i << 1)], this.slotPos[((i << 1) + 1)], 18, 18, 4, 1);
          }

          this.engine.drawFrame(g, this.engine.menuSheet, this.slotPos[0] + 28, y1 + 5, 5, 9);
          this.engine.drawNumber(g, this.slotPos[0] + 28 + 29 + 3, y1 + 5 + 4, this.player.getStat(15), 1, false);
          int w = 28; int h = 28;
          // Skills after the first two have 20-pixel selection frames.
          if (this.cursor > 1) { w = 20; h = 20; }
          if (this.menuKind != 0) {
            this.drawSelectionFrame(g, this.slotPos[(this.cursor << 1)], this.slotPos[((this.cursor << 1) + 1)], w, h, true);
          }
          int x = panelX; int arrowY = y + 208;
          this.drawArrows(g, panelX, arrowY, panelX + 176, arrowY);
          int tipHeight;
          int tipY;
          // Skills 1 and 6 to 8 put the tooltip at the top of the panel, the others at the bottom.
          if (this.cursor != 0 && (this.cursor <= 1 || this.cursor >= 6)) {
            tipY = y1;
            tipHeight = 3 * this.engine.lineHeight + 5;
          } else {
            tipHeight = 3 * this.engine.lineHeight + 5;
            tipY = y + (208 - tipHeight);
          }

          if (tooltip != null && this.menuKind != 0 && this.selectionChanged) {
            // The tooltip shows for tooltipSeconds seconds after tooltipStart. Once that time has passed,
            // the timer restarts and selectionChanged is cleared, so nothing is drawn until selectionChanged
            // is set again.
            if (System.currentTimeMillis() - this.tooltipStart < this.tooltipSeconds * 1000) {
              if ((tooltip != null) && (this.menuKind != 0)) {
                this.drawScrollText(g, tooltip, x, tipY, 176, tipHeight, this.highlightColor, false);
              }
            } else { this.tooltipStart = System.currentTimeMillis(); this.selectionChanged = false; }
          }
        }
        break;
      }
    case 3:
      {
        if (this.engine.menuSheet != null) {
          int panelX = (GameEngine.screenWidth - 176) / 2;
          int y = (GameEngine.screenHeight - 208) / 2;
          this.engine.frameHeight(this.engine.menuSheet, 16, 0);
          this.engine.frameWidth(this.engine.menuSheet, 16, 0);
          int y1 = this.drawTabs(g) + 4;
          this.engine.frameWidth(this.engine.avatarSheet, 0, -1);
          this.engine.frameHeight(this.engine.avatarSheet, 0, -1);

          this.engine.drawBox(g, 0, panelX, y1, 176, 208 - (y1 - y), -100, 4, 2, 0);
          this.drawAnimatedIcon(g, this.engine.avatarSheet, this.bodyCoords[0], this.bodyCoords[1], 10);
          this.engine.drawFrame(g, this.engine.menuSheet, GameEngine.screenWidth / 2, GameEngine.screenHeight / 2, 9, -1);
          short selX = 0;
          short selY = 0;
          // Pair 0 of bodyCoords is the avatar. Slot pair i shows ItemTable.equipped[i - 1], and
          // an id of 0 means the slot is empty.
          for (int i = 1; i < this.bodyCoords.length / 2; i++) {
            this.engine.drawBox(g, 1, this.bodyCoords[(i << 1)], this.bodyCoords[((i << 1) + 1)], 28, 28, 11791103, 0, 0, 0);
            if ((i < this.bodyCoords.length / 2) && (ItemTable.equipped[(i - 1)][0] != 0)) {
              this.engine.drawFrame(g, this.engine.menuSheet, this.bodyCoords[(i << 1)] + 14, this.bodyCoords[((i << 1) + 1)] + 14, 16, this.player.itemInfo(ItemTable.equipped[(i - 1)][0], ItemTable.ICON, null) - 1);
            }
            if (this.menuKind != 0 && this.cursor == i) {
              selX = this.bodyCoords[(i << 1)]; selY = this.bodyCoords[((i << 1) + 1)];
              this.drawSelectionFrame(g, this.bodyCoords[(i << 1)], this.bodyCoords[((i << 1) + 1)], 28, 28, true);
            }
          }

          int arrowY = y + 208;
          // By default the tooltip lies right of the selected slot; the switch below overrides
          // that for slots 1 to 9.
          int tipWidth = 176 - (selX - panelX + 28 + 6);
          int tipHeight = 208 - (selY - y);

          this.drawArrows(g, panelX, arrowY, panelX + 176, arrowY);
          int tipX = 0;
          int tipY = 0;
          switch (this.cursor) {
          case 1:
          case 2:
          case 6:
          case 7:
          case 8:
          case 9:
            tipX = panelX;
            // bodyCoords[7] is the y of point pair 3.
            tipY = this.bodyCoords[7];
            tipWidth = 176;
            tipHeight = 208 - (tipY - y);
            break;
          case 3:
          case 4:
          case 5:
            tipX = panelX;
            tipY = y1;
            tipWidth = 176;
            tipHeight = this.bodyCoords[3] - y1 + 28;
            break;
          default:
            break;
          }

          this.tooltipWidth = tipWidth;
          if (this.selectionChanged) {
            if (System.currentTimeMillis() - this.tooltipStart < this.tooltipSeconds * 1000) {
              if ((tooltip != null) && (this.menuKind != 0)) {
                this.drawScrollText(g, tooltip, tipX, tipY, tipWidth, tipHeight, this.highlightColor, false);
              }
            } else { this.tooltipStart = System.currentTimeMillis(); this.selectionChanged = false; }
          }
        }
        break;
      }
    case 4:
      if (closing) {
        if (this.engine.menuSheet != null) {
          int panelX = (GameEngine.screenWidth - 176) / 2;
          int y = (GameEngine.screenHeight - 208) / 2;
          int y1 = this.drawTabs(g) + 4;
          int boxX = panelX + 42; int boxY = y1 + 55;
          this.engine.drawBox(g, 0, panelX, y1, 176, 208 - (y1 - y), -100, 4, 2, 0);
          this.engine.drawBox(g, 1, boxX, boxY, 92, 65, -100, 0, 0, 0);
          if (this.barValue < this.barMax)
            this.drawAnimatedIcon(g, this.engine.upgradeSheet, boxX + 46, boxY + 46, 3);
          else
            this.engine.drawFrame(g, this.engine.upgradeSheet, boxX + 46, boxY + 46, 0, -1);
          // barMax is set to 95 on each draw, and the fill is capped there.
          this.barMax = 95;
          if (this.barValue > this.barMax) this.barValue = this.barMax;
          // rect clips the four bar frames to the filled width, so the bar grows with barValue.
          short[] rect = { (short)(boxX - 3), (short)(boxY + 65 + 4), (short)(boxX - 3 + this.barValue), (short)(boxY + 65 + 4 + 7) };
          for (int i = 0; i < 4; i++)
            this.engine.drawFrame(g, this.engine.menuSheet, boxX - 3 + i * 30, boxY + 65 + 4, 18, -1, rect);
          this.engine.drawBox(g, 2, boxX - 3 - 2, boxY + 65 + 4 - 2, 98, 10, -100, 0, 0, 0);
          // optionLabels[6] comes from the texts[25] split made when the upgrade was confirmed.
          this.engine.drawBorderedString(g, GameEngine.screenWidth / 2, boxY + 65 + 4 + 7 + 7, this.optionLabels[6], 17, 3, 15466496, 16760832);
          this.drawArrows(g, panelX, y + 208, panelX + 176, y + 208);
        }
        break;
      }
      else
      {
        if (this.engine.menuSheet != null) {
          int panelX = (GameEngine.screenWidth - 176) / 2;
          int y = (GameEngine.screenHeight - 208) / 2;
          int y1 = this.drawTabs(g) + 4;
          // bagRows rows of 20-pixel cells with 1-pixel gaps, plus 22 for the border. For
          // example, 3 rows give 60 + 2 + 22 = 84.
          int gridX = panelX + 15; int gridHeight = this.bagRows * 20 + (this.bagRows - 1) + 22;
          this.engine.drawBox(g, 0, gridX, y1, 145, gridHeight, -50, 4, 2, 0);
          gridX += 10; int gridY = y1 + 11;
          for (int i = 0; i < this.bagRows; i++) {
            for (int j = 0; j < 6; j++) {
              int slot = i * 6 + j;
              this.engine.drawFrame(g, this.engine.menuSheet, gridX + j * 21, gridY + i * 21, 3, -1);
              // Rows after the first get a filled square while the bag is below its top level.
              if ((i > 0) && (ItemTable.bagLevel != ItemTable.maxBagLevel)) {
                g.setColor(16711680);
                g.fillRect(gridX + j * 21 + 4, gridY + i * 21 + 4, 12, 12);
              }
              if ((slot < ItemTable.inventorySize) && (ItemTable.inventory[slot][0] > 0)) {
                this.engine.drawFrame(g, this.engine.menuSheet, gridX + j * 21 + 10, gridY + i * 21 + 10, 16, this.player.itemInfo(ItemTable.inventory[slot][0], ItemTable.ICON, null) - 1);
                // Counts are drawn only for kinds above 8, right-aligned at 6 pixels per digit.
                if (this.player.itemInfo(ItemTable.inventory[slot][0], ItemTable.KIND, null) > 8) {
                  int numberWidth = 6;
                  String countText = "" + ItemTable.inventory[slot][1];
                  if (countText.length() > 1) numberWidth *= countText.length();
                  this.engine.drawNumber(g, gridX + j * 21 + (20 - numberWidth) - 2, gridY + i * 21 + 12 - 2, ItemTable.inventory[slot][1], 1, false);
                }
              }
              // This read skips the inventorySize check, so inventory must have a row for every one
              // of the bagRows * 6 cells.
              if (ItemTable.inventory[slot][2] != 0)
                this.drawPulseBorder(g, gridX + j * 21, gridY + i * 21, 18, 18, 2, 0);
              // The selection frame animates only while the page has focus.
              if ((this.cursor / 6 == i) && (this.cursor % 6 == j))
                this.drawSelectionFrame(g, gridX + j * 21, gridY + i * 21, 20, 20, this.menuKind != 0);
            }
          }
          short coinH = this.engine.frameHeight(this.engine.menuSheet, 16, 22);
          short coinW = this.engine.frameWidth(this.engine.menuSheet, 16, 22);
          int coinX = panelX + (this.engine.frameWidth(this.engine.menuSheet, 7, 0) << 1) + 6;
          this.engine.drawFrame(g, this.engine.menuSheet, coinX, y1 + gridHeight + 4, 16, 22);
          this.engine.drawNumber(g, coinX + coinW, y1 + gridHeight + 4 + (coinH - 8) / 2, this.player.stats[10], 1, false);
          this.drawArrows(g, panelX, y + 208, panelX + 176, y + 208);
          int tipY;
          int tipHeight;
          // The tooltip goes below the middle of the grid when the cursor is in the top three
          // rows, otherwise at the top.
          if (this.cursor / 6 < 3) { tipY = gridY + (this.bagRows / 2 + 1) * 21; tipHeight = 208 - (tipY - y); } else {
            tipY = y1;
            tipHeight = 208 - (gridY + (this.bagRows / 2 + 1) * 21 - y);
          }
          if (tooltip != null && this.menuKind != 0 && this.selectionChanged) {
            if (System.currentTimeMillis() - this.tooltipStart < this.tooltipSeconds * 1000) {
              if ((tooltip != null) && (this.menuKind != 0)) {
                this.drawScrollText(g, tooltip, panelX, tipY, 176, tipHeight, this.highlightColor, false);
              }
            } else { this.tooltipStart = System.currentTimeMillis(); this.selectionChanged = false; }
          }
        }
        break;
      }
    case 5:
      drawInfoPage(g);
      break;
    case 6:
      if (settingsOpen) {
        int panelX = (GameEngine.screenWidth - 176) / 2;
        int y = (GameEngine.screenHeight - 208) / 2;
        int y1 = this.drawTabs(g) + 4;
        this.engine.frameHeight(this.engine.menuSheet, 0, 4);
        this.engine.frameHeight(this.engine.menuSheet, 1, 4);
        this.engine.frameWidth(this.engine.menuSheet, 1, 6);
        this.engine.frameWidth(this.engine.menuSheet, 14, 0);
        this.engine.frameHeight(this.engine.menuSheet, 14, 0);
        this.engine.drawBox(g, 0, panelX, y1, 176, 208 - (y1 - y), -50, 4, 2, 0);
        // Three rows: sound, then the two auto-use thresholds from sizes[0] and sizes[1] as
        // percentages. The selected row gets a different colour and bobbing arrows.
        this.engine.drawBorderedString(g, GameEngine.screenWidth >> 1, y1 + 3 + this.engine.lineHeight / 2, "声音", 17, 1, this.colors[this.outlineColor], this.colors[this.textColor]);

        g.setColor(this.cursor == 0 ? 16711680 : 16776960);
        g.drawString(this.onOffLabels[(GameEngine.soundOn ? 0 : 1)], GameEngine.screenWidth >> 1, y1 + 3 + this.engine.lineHeight + this.engine.lineHeight, 33);
        if (this.cursor == 0) this.drawBobArrows(g, panelX + 20, y1 + this.engine.lineHeight + this.engine.lineHeight / 2, panelX + 176 - 20, y1 + 3 + this.engine.lineHeight + this.engine.lineHeight / 2);

        this.engine.drawBorderedString(g, GameEngine.screenWidth >> 1, y1 + 3 + this.engine.lineHeight / 2 + (this.engine.lineHeight << 1), "自动加血", 17, 1, this.colors[this.outlineColor], this.colors[this.textColor]);

        g.setColor(this.cursor == 1 ? 16711680 : 16776960);
        g.drawString("" + sizes[0] + "%", GameEngine.screenWidth >> 1, y1 + 3 + this.engine.lineHeight + (this.engine.lineHeight << 1), 17);
        if (this.cursor == 1) this.drawBobArrows(g, panelX + 20, y1 + this.engine.lineHeight + (this.engine.lineHeight << 1) + this.engine.lineHeight / 2 - 3, panelX + 176 - 20, y1 + 3 + this.engine.lineHeight + (this.engine.lineHeight << 1) + this.engine.lineHeight / 2 - 3);

        this.engine.drawBorderedString(g, GameEngine.screenWidth >> 1, y1 + 3 + this.engine.lineHeight / 2 + (this.engine.lineHeight << 2), "自动加蓝", 17, 1, this.colors[this.outlineColor], this.colors[this.textColor]);

        g.setColor(this.cursor == 2 ? 16711680 : 16776960);
        g.drawString("" + sizes[1] + "%", GameEngine.screenWidth >> 1, y1 + 3 + this.engine.lineHeight + (this.engine.lineHeight << 2), 17);
        if (this.cursor == 2) this.drawBobArrows(g, panelX + 20, y1 + this.engine.lineHeight + (this.engine.lineHeight << 2) + this.engine.lineHeight / 2 - 3, panelX + 176 - 20, y1 + this.engine.lineHeight + (this.engine.lineHeight << 2) + this.engine.lineHeight / 2 - 3);
      } else {
        drawContent(g);
      }
      break;
    default:
      break;
    }
    // Option boxes and messages are drawn over whichever page is showing.
    if (confirmPending) drawMenu(g, -1, -1, optionLabels, 0);
    if (dialogOpen) drawScrollText(g, tooltip, (GameEngine.screenWidth - 120) / 2, (GameEngine.screenHeight - 60) / 2, 120, 60, borderColor, true);

    player.paint(g);
  }

    /**
     * Draws the left and right page arrows moved inward by animOffset. The offset grows on ticks 6
     * to 9 of every 10 and shrinks on the others, stopping at 0, so it stays between 0 and 4.
     */
    private void drawArrows(Graphics g, int x0, int y0, int x1, int y1) {

        this.animTick++;
        if (this.animTick % 10 > 5) {
            this.animOffset++;
        } else if (this.animOffset > 0) {
            this.animOffset--;
        }

        int leftX = x0 + this.animOffset;
        int rightX = x1 - this.animOffset;

        this.engine.drawFrame(g, this.engine.menuSheet, leftX, y0, 7, 0xFFFFFFFF);
        this.engine.drawFrame(g, this.engine.menuSheet, rightX, y1, 8, 0xFFFFFFFF);
    }

    /**
     * Draws one frame of the sheet at (x, y) and steps through its frames in order, wrapping to 0
     * after the last.
     */
    private void drawAnimatedIcon(Graphics g, Vector obj, int x, int y, int interval) {
        if (obj == null) {
            return;
        }

        short[] data = (short[]) obj.elementAt(1);
        int total = data.length;
        // interval must be positive, and the frame count is the length of element 1. iconFrame
        // and iconTick are shared by every icon drawn through this method.
        if (this.iconTick % interval == 0) {
            this.iconFrame = (this.iconFrame + 1 < total) ? (this.iconFrame + 1) : 0;
        }
        this.engine.drawFrame(g, obj, x, y, this.iconFrame, 0xFFFFFFFF);

        this.iconTick++;
        if (this.iconTick > 300) {
            this.iconTick = 0;
        }
    }

    /**
     * Uses the same bounce as drawArrows but with its own counters and variants 2 and 3 of frame
     * 13; the left arrow starts 5 pixels further out.
     */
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

        this.engine.drawFrame(g, this.engine.menuSheet, xL, y0, 13, 2);
        this.engine.drawFrame(g, this.engine.menuSheet, xR, y1, 13, 3);
    }

    /**
     * Draws four corner pieces of frame 4: top-left at (x, y), bottom-left at (x, y + h - 9),
     * top-right at (x + w - 9, y) and bottom-right at (x + w - 9, y + h - 9).
     */
    private void drawSelectionFrame(Graphics g, int x, int y, int w, int h, boolean animate) {
        int xLeft = x;

        int yUp = y + h - 9;

        int xRight = x + w - 9;
        int yDown = y;
        int xRightB = xRight;
        int yDownB = yUp;
        if (animate) {
            // the four corners pulse outwards and back
            this.cornerTick++;
            // Corners move out on 2 of every 6 frames and in on the other 4, so cornerOffset stays
            // between 0 and 2.
            if (this.cornerTick % 6 > 3) {
                this.cornerOffset++;

                x -= this.cornerOffset;
                y -= this.cornerOffset;

                xLeft -= this.cornerOffset;
                yUp += this.cornerOffset;

                xRight += this.cornerOffset;
                yDown -= this.cornerOffset;

                xRightB += this.cornerOffset;
                yDownB += this.cornerOffset;
            } else {
                // On the way back the offset is applied inward, so the corners pass inside their
                // rest position until the offset returns to 0.
                if (this.cornerOffset > 0) {
                    this.cornerOffset--;
                }

                x += this.cornerOffset;
                y += this.cornerOffset;

                xLeft += this.cornerOffset;
                yUp -= this.cornerOffset;

                xRight -= this.cornerOffset;
                yDown += this.cornerOffset;

                xRightB -= this.cornerOffset;
                yDownB -= this.cornerOffset;
            }
        }

        this.engine.drawFrame(g, this.engine.menuSheet, x, y, 4, 0);
        this.engine.drawFrame(g, this.engine.menuSheet, xLeft, yUp, 4, 1);
        this.engine.drawFrame(g, this.engine.menuSheet, xRight, yDown, 4, 2);
        this.engine.drawFrame(g, this.engine.menuSheet, xRightB, yDownB, 4, 3);
    }

    /**
     * Fills the panel, draws its frame and the six tab boxes 29 pixels apart, with the selected
     * tab raised 3 pixels and drawn last. Returns the y just below the tab row.
     */
    private int drawTabs(Graphics g) {
        int x = (GameEngine.screenWidth - 176) / 2;
        int y = (GameEngine.screenHeight - 208) / 2;

        int tabX = x + 1;
        g.setColor(134161);
        g.fillRect(x, y, 176, 208);
        this.engine.drawBox(g, 2, x - 4, y - 4, 184, 216, 134161, 0, 0, 0);
        int j = 0;
        int k = 0;
        for (int i = 0; i < 6; i++) {
            if (this.pageIndex != i) {
                this.engine.drawBox(g, 1, tabX + i * 29, y + 5, 28, 28, 11791103, 0, 0, 0);
                this.engine.drawFrame(g, this.engine.menuSheet, tabX + i * 29 + 6, y + 5 + 4, 15, i);
            } else {
                j = tabX + i * 29;
                k = y + 5 - 3;
            }
        }
        // the selected tab is drawn last, raised above the others
        this.engine.drawBox(g, 1, j, k, 28, 28, 11791103, 0, 0, 0);
        this.engine.drawFrame(g, this.engine.menuSheet, j + 6, k + 4, 15, this.pageIndex);
        drawSelectionFrame(g, j, k, 28, 28, this.menuKind == 0);
        return y + 5 + 28;
    }

    /**
     * Options list: five 85x25 rows 27 pixels apart, each labelled from texts[1], with bobbing
     * arrows beside the selected row.
     */
    private void drawContent(Graphics g) {
        int x = (GameEngine.screenWidth - 176) / 2;
        int y = (GameEngine.screenHeight - 208) / 2;

        int y1 = drawTabs(g) + 4;
        this.engine.drawBox(g, 0, x, y1, 176, 208 - (y1 - y), -50, 4, 2, 0);
        int x1 = x + 45;
        int y2 = y1 + 6 + 2;
        for (int i = 0; i < 5; i++) {
            this.engine.drawBox(g, 1, x1, y2 + i * 27, 85, 25, 11791103, 0, 0, 0);
            this.engine.drawFrame(g, this.engine.menuSheet, GameEngine.screenWidth / 2, y2 + i * 27 + 3, 14, i);
            // The label of row i (texts[1]) over its placeholder art.
            this.engine.drawBorderedString(g, GameEngine.screenWidth / 2, y2 + i * 27 + 5, GameEngine.pickLine(GameEngine.texts[1], i), 17, 1, this.colors[this.outlineColor], this.colors[this.textColor]);
            if (this.cursor == i) {
                int yRight = y2 - 2 + i * 27 + 3;
                int xRight = x1 + 6 + 85;
                int yLeft = y2 - 2 + i * 27 + 3;
                int xLeft = x1 - 6 - 18;
                this.bobTick++;
                if (this.bobTick % 10 > 5) {
                    this.bobOffset++;
                } else if (this.bobOffset > 0) {
                    this.bobOffset--;
                }
                this.engine.drawFrame(g, this.engine.menuSheet, xLeft + this.bobOffset, yLeft, 13, 0);
                this.engine.drawFrame(g, this.engine.menuSheet, xRight - this.bobOffset, yRight, 13, 1);
            }
        }
        drawArrows(g, x, y + 208, x + 176, y + 208);
    }

    /**
     * Runs the upgrade bar and its result. It fills the bar first, then rolls once against
     * costTable column 2; bit 1 of unlockFlags makes the roll a success. A confirm then applies
     * the result through finishUpgrade, resets the flow and saves.
     */
    private void handleConfirmKey(int key) {
        // fill the progress bar first, then decide the outcome once it is full
        if (upgradeState != 5 && upgradeState != 6) {
            if (this.barValue < this.barMax) {
                // The bar gains 10 on every third call. With barMax 100 and barTicks starting
                // at 0 it fills on the 28th call, and the next call decides the outcome.
                if (this.barTicks % 3 == 0) {
                    this.barValue += 10;
                }
                this.barTicks++;
            } else {
                if ((GameEngine.unlockFlags >> 1 & 0x1) != 0) {
                    upgradeState = 5;
                    tooltip = this.engine.wrapText(this.optionLabels[7], '|', 100);
                } else if (randomBelow(100) < this.costTable[ItemTable.inventory[cursor][2] / 4][2]) {
                    upgradeState = 5;
                    tooltip = this.engine.wrapText(this.optionLabels[7], '|', 100);
                } else {
                    upgradeState = 6;
                    tooltip = this.engine.wrapText(this.optionLabels[8], '|', 100);
                }
                dialogOpen = true;
                this.barValue = this.barMax;
            }
        }
        switch (key) {
            // Back does nothing while the bar runs or the result shows.
            case -8:
            case -7:
                return;
            case -6:
            case -5:
            case '5':
                if (upgradeState == 5) {
                    this.engine.resetPopup();
                    this.player.finishUpgrade(this.cursor, true);
                    dialogOpen = false;
                    upgradeState = 0;
                    this.barValue = 0;
                    confirmPending = false;
                    this.closing = false;
                    saveGame();
                    return;
                }
                if (upgradeState == 6) {
                    this.engine.resetPopup();
                    this.player.finishUpgrade(this.cursor, false);
                    dialogOpen = false;
                    upgradeState = 0;
                    this.barValue = 0;
                    confirmPending = false;
                    this.closing = false;
                    saveGame();
                    // After a failure, with bit 1 of unlockFlags clear, PagedDialog page 1 is
                    // shown.
                    if (((GameEngine.unlockFlags >> 1) & 0x1) == 0
                            && !PagedDialog.getInstance().show(Main.canvas, 0, 1)) {
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Counts Tables.counts[0] and [1] down once a second. A count reaches -1 one second after 0;
     * on the next check it is set back to 0 and buff slot 7 or 8 is removed if it is set.
     */
    public final void updateTimers() {
        long now = System.currentTimeMillis();
        if ((now - lastCountdown) >= 1000) {
            for (int i = 0; i < 2; i++) {
                if (Tables.counts[i] < 0) {
                    Tables.counts[i] = 0;
                    if (ItemTable.buffs[i + 7][0] != 0) {
                        player.removeBuff(i + 7);
                    }
                } else {
                    Tables.counts[i]--;
                    // lastCountdown only moves while a slot is still counting, so once both have
                    // expired every call passes the time check.
                    lastCountdown = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * Draws an 18-pixel square outline, two pixels thick, whose shade runs around the edge,
     * shifted by pulsePhase; the clip is reset to the screen afterwards.
     */
    private void drawPulseBorder(Graphics g, int x, int y, int w, int h, int modulo, int palette) {
        g.setClip(x, y, 24 + 2, 24 + 2);
        for (int i = 0; i < 18; i++) {
            // top edge (two rows)
            if (palette == 0) {
                // Green ramps with position plus pulsePhase. With pulsePhase 0, i = 0 gives 0 and i
                // = 1 gives 240. Phase 0 shades red to yellow, phase 1 black to green, and any
                // other value keeps the current color.
                g.setColor(255, 255 * ((18 - i + this.pulsePhase) % 18) / 18, 0);
            } else if (palette == 1) {
                g.setColor(0, 255 * ((18 - i + this.pulsePhase) % 18) / 18, 0);
            }
            // The top edge runs left to right and the bottom right to left with the same shade, so
            // the gradient circles the square.
            g.fillRect(x + i, y, 1, 2);
            // bottom edge (two rows)
            g.fillRect(x + 18 - 1 - i, y + 18, 1, 2);
        }
        for (int i = 0; i < 18; i++) {
            // right edge (two columns)
            if (palette == 0) {
                g.setColor(255, 255 * ((18 - i + this.pulsePhase) % 18) / 18, 0);
            } else if (palette == 1) {
                g.setColor(0, 255 * ((18 - i + this.pulsePhase) % 18) / 18, 0);
            }
            g.fillRect(x + 18 - 1, y + i, 2, 1);
            // left edge (two columns)
            g.fillRect(x, y + 18 - 1 - i, 2, 1);
        }

        // modulo must be nonzero. pulsePhase advances once every modulo frames, so the gradient
        // crawls around the border; both counters wrap at 1000.
        if (this.pulseTick % modulo == 0) {
            this.pulsePhase++;
        }
        this.pulseTick++;
        if (this.pulseTick >= 1000) {
            this.pulseTick = 0;
        }
        if (this.pulsePhase >= 1000) {
            this.pulsePhase = 0;
        }
        g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
    }

    /**
     * Draws a framed box with the lines inside, clipped to the box and offset by tooltipScroll.
     * When animate is set, the box grows by a third of its size every other call until
     * engine.popupReady, and only then are the lines drawn, centred on the screen.
     */
    private void drawScrollText(Graphics g, String[] text, int x, int y, int w, int h, int colorIdx, boolean animate) {
        // Text taller than the box scrolls up 2 px per frame until the overflow is shown, then
        // back to 0, and repeats. Ten 12 px lines in a 100 px box overflow by 20, so tooltipScroll
        // swings between 0 and -22.
        if (text.length * engine.lineHeight > h) {
            if (this.scrollingUp) {
                this.tooltipScroll -= 2;
                if (this.tooltipScroll < -(text.length * engine.lineHeight - h)) {
                    this.scrollingUp = false;
                }
            } else {
                this.tooltipScroll += 2;
                if (this.tooltipScroll >= 0) {
                    this.scrollingUp = true;
                }
            }
        }

        // The frame is drawn before the clip, so it stays whole.
        this.engine.drawBox(g, 2, x, y, w, h, 11791103, 0, 0, 0);
        g.setClip(x, y, w, h);
        if (animate) {
            if (!this.engine.popupReady) {
                if (this.popupTick % 2 == 0) {
                    this.popupWidth += w / 3;
                    this.popupHeight += h / 3;
                    this.slideY = y + (h - this.popupHeight) / 2;
                    if (this.popupWidth >= w) {
                        this.popupWidth = w;
                        this.popupHeight = h;
                        this.slideY = y;
                        this.engine.popupReady = true;
                        this.popupTick = 0;
                    }
                }
                this.popupTick++;
            } else {
                for (int i = 0; i < text.length; i++) {
                    this.engine.drawText(g, text[i],
                            (GameEngine.screenWidth - this.engine.textWidth(text[i], true) >> 1) + 3,
                            this.slideY + i * this.engine.lineHeight + 3 + this.tooltipScroll,
                            0, this.colors[0]);
                }
            }
        } else {
            for (int i = 0; i < text.length; i++) {
                this.engine.drawText(g, text[i], x + 3, y + i * this.engine.lineHeight + 3 + this.tooltipScroll, 0, this.colors[colorIdx]);
            }
        }
        g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
    }


    /**
     * Centres a box 16 pixels wider than the widest label and draws each label centred in it,
     * highlighting the row at optionCursor.
     */
    private void drawMenu(Graphics g, int x, int y, String[] labels, int highlightIndex) {
        if (labels == null) {
            return;
        }

        int[] widths = new int[labels.length];
        // measureLines fills widths and returns the widest line.
        int maxW = this.engine.measureLines(labels, widths, false);
        int boxW = maxW + 16;
        int boxH = labels.length * this.engine.lineHeight + 16;

        int x0 = (GameEngine.screenWidth - boxW) / 2;
        int y0 = (GameEngine.screenHeight - boxH) / 2;
        int textX = x0 + 8;
        int textY = y0 + (boxH - labels.length * this.engine.lineHeight) / 2;

        this.engine.drawBox(g, 2, x0, y0, boxW, boxH, 11791103, 0, 0, 0);

        for (int i = 0; i < labels.length; i++) {
            if (i == this.optionCursor) {
                g.setColor(540757);
                g.fillRect(x0 + 2, textY + i * this.engine.lineHeight, boxW - 4, this.engine.lineHeight);
                g.setColor(255, 0, 0);
            } else {
                g.setColor(0);
            }
            g.drawString(labels[i], textX + (maxW - widths[i]) / 2, textY + i * this.engine.lineHeight, 0);
        }
    }

    /**
     * Loads the item ids of a category row from column 0 of the main shop (25 slots) or the extra
     * shop (20 slots), then moves to state 7 or 8. Any other input changes only the category.
     */
    private void selectCategory(int input, int currentCategory, boolean hasSelection) {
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

    /**
     * Up and down move between the three rows, and up from the first leaves the page. Left and
     * right toggle sound or step a threshold by 20 between 0 and 80. The chars '2', '8', '4' and
     * '6' are the key codes 50, 56, 52 and 54 used elsewhere.
     */
    private void handleSettingsKey(int key) {
        switch (key) {
            case -1:
            case '2':
                if (this.cursor > 0) {
                    this.cursor--;
                } else if (this.cursor == 0) {
                    // moving up from the first row leaves the screen
                    this.engine.switchPage(0);
                    this.settingsOpen = false;
                }
                return;
            case -2:
            case '8':
                if (this.cursor < 2) {
                    this.cursor++;
                }
                return;
            case -3:
            case '4':
                if (this.cursor == 0) {
                    this.clicks++;
                    GameEngine.soundOn = !GameEngine.soundOn;
                    this.engine.applySettings();
                } else if (this.cursor == 1) {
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
                    GameEngine.soundOn = !GameEngine.soundOn;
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
                this.engine.switchPage(0);
                this.settingsOpen = false;
                return;
        }
    }

    /**
     * Loads column idx of the current category row of the main shop.
     */
    private void setRow(int idx) {
        this.shopRow = (byte) idx;
        loadSlots(idx, 25, this.engine.shopData);
    }

    /**
     * Handles keys in the shop state: back, buying and selling through tradeStep, and movement
     * across the tab, category and grid focus levels. The buy grid is 4 cells wide and the sell
     * grid 6.
     */
    private void handleShopKey(int key) {
        // shopTab: 0 buys, 1 sells; shopFocus is the focus level (0 tabs, 1 rows, 2 item grid)
        int prevCursor = (int) this.shopCursor;
        this.engine.resetPopup();

        // While a shop message is open, direction keys are ignored.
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
                // level and nulls shopItemIds, so the next loadSlots allocates it afresh.
                if (dialogOpen) {
                    dialogOpen = false;
                    tradeStep = -1;
                    break;
                }
                dialogOpen = false;
                tradeStep = -1;
                this.shopFocus = -1;
                this.shopTab = -1;
                this.shopRow = -1;
                this.shopCursor = -1;
                shopItemIds = null;
                this.detailState = 0;
                accessStat(0, 6, true);
                this.engine.resetPopup();
                this.engine.singleTab = false;
                return;
            case -5:
            case -6:
            case '5':
                // Buy flow runs on tradeStep. The first press opens a dialog set to 2
                // (affordable, room in the bag), 0 (bag full) or 1 (too little of stat 10). A
                // press at 2 pays, adds the item and moves to 3; a press at 3, 0 or 1 closes it.
                if (this.shopFocus == 2) {
                    if (this.shopTab == 0) {
                        if (shopItemIds[(int) this.shopCursor] != 0 && this.shopFocus == 2) {
                            int price = this.player.itemInfo(shopItemIds[(int) this.shopCursor], ItemTable.PRICE, null);
                            if (!dialogOpen) {
                                dialogOpen = true;
                                this.selectionChanged = false;
                                this.tooltipScroll = 0;
                                this.engine.popupReady = false;
                                if (this.player.getStat(10) >= price) {
                                    if (!ItemTable.isBagFull()) {
                                        this.optionLabels = engine.split(GameEngine.texts[26]);
                                        tooltip = this.engine.wrapText(this.optionLabels[0] + "$1" + price + "$" + optionLabels[1] + optionLabels[2], '|', 100);
                                        tooltipScroll = 0;
                                        tradeStep = 2;
                                    } else {
                                        tradeStep = 0;
                                        tooltip = this.engine.wrapText("$1\u80cc\u5305\u5df2\u6ee1!$", '|', 100);
                                        tooltipScroll = 0;
                                    }
                                } else {
                                    tradeStep = 1;
                                    tooltip = this.engine.wrapText("$1\u91d1\u94b1\u4e0d\u8db3!$", '|', 100);
                                    tooltipScroll = 0;
                                }
                            } else if (tradeStep == 2) {
                                this.player.addStat(-price, 10);
                                this.player.addItem(shopItemIds[(int) this.shopCursor], 0);
                                tradeStep = 3;
                                this.engine.popupReady = false;
                                tooltip = this.engine.wrapText("$1\u8d2d\u4e70\u6210\u529f!\u8bf7\u68c0\u67e5\u80cc\u5305$", '|', 100);
                                tooltipScroll = 0;

                            } else if (tradeStep == 3 || tradeStep == 0) {
                                dialogOpen = false;
                                tradeStep = -1;
                            } else if (tradeStep == 1) {
                                if (GameEngine.config[7][3] != 0 && ((GameEngine.unlockFlags >> 7) & 0x1) == 0) {
                                    PagedDialog.getInstance().show(Main.canvas, 0, 7);
                                }
                                dialogOpen = false;
                                tradeStep = -1;
                            }
                        }
                    } else if (this.shopTab == 1 && this.shopFocus == 2) {
                        // Selling: the first press asks, the second pays a fifth of the price into
                        // stat 10 and removes the item, and the third closes the message. A price
                        // of 250 pays 50.
                        short itemId = ItemTable.inventory[(int) this.shopCursor][0];
                        if (itemId != 0) {
                            if (tradeStep == -1) {
                                dialogOpen = true;
                                this.selectionChanged = false;
                                this.engine.popupReady = false;
                                tradeStep = 0;
                                tooltip = this.engine.wrapText("$1确定定要出售此物品吗？$", '|', 100);
                                tooltipScroll = 0;
                            } else if (tradeStep == 0) {
                                dialogOpen = true;
                                this.selectionChanged = false;
                                this.player.stats[10] += this.player.itemInfo(itemId, ItemTable.PRICE, null) / 5;
                                ItemTable.removeItem(shopCursor);
                                this.engine.popupReady = false;
                                tradeStep = 2;
                                tooltipScroll = 0;
                                tooltip = this.engine.wrapText("获得" + this.player.itemInfo(itemId, ItemTable.PRICE, null) / 5 + "金币", '|', 100);

                            } else {
                                dialogOpen = false;
                                tradeStep = -1;
                            }
                        } else if (tradeStep == 2) {
                            dialogOpen = false;
                            tradeStep = -1;
                        }
                    }
                }
                break;
            case -4:
            case '6':
                // Right on the tab row moves from buy to sell, and from sell into focus level 1;
                // in the grid it moves one cell along the row.
                switch (shopFocus) {
                    case 0:
                        if (!engine.singleTab) {
                            if (shopTab == 0) {
                                shopTab = 1;
                                tradeStep = -1;
                            } else if (shopTab == 1) {
                                shopFocus = 1;
                                shopRow = 0;
                            }
                        }
                        break;
                    case 1:
                        shopFocus = 2;
                        shopCursor = 0;
                        break;
                    case 2:
                        if (this.shopTab == 0) {
                            // Right stops at the last column: column 3 of the 4-wide buy grid,
                            // column 5 of the 6-wide bag grid.
                            if (shopCursor % 4 < 3) {
                                shopCursor++;
                            }
                        } else {
                            if (shopCursor % 6 < 5) {
                                shopCursor++;
                            }
                        }

                        selectionChanged = true;
                        tooltipScroll = 0;
                        tooltipStart = System.currentTimeMillis();
                        break;
                }
                break;
            case -3:
            case '4':
                switch (shopFocus) {
                    case 0:
                        if (shopTab == 1) {
                            shopTab = 0;
                            tradeStep = -1;
                        }
                        break;
                    case 2:
                        if (shopCursor > 0) {
                            shopCursor--;
                        } else if (shopTab == 0) {
                            shopFocus = 1;
                            shopCursor = -1;
                        }
                        break;
                }
                break;
            case -2:
            case '8':
                switch (shopFocus) {
                    case 0:
                        if (shopTab == 0) {
                            shopFocus = 1;
                            shopRow = 0;
                            break;
                        }
                        shopFocus = 2;
                        shopCursor = 0;
                        selectionChanged = true;
                        tooltipScroll = 0;
                        tooltipStart = System.currentTimeMillis();
                        break;
                    case 1:
                        if (shopRow < 3) {
                            setRow(shopRow + 1);
                        }
                        break;
                    case 2:
                        if (shopTab == 0) {
                            // Down stops at the last row: row 4 of the buy grid (cells 0 to 19),
                            // row 5 of the bag grid.
                            if (shopCursor / 4 < 4) {
                                shopCursor += 4;
                            }
                        } else {
                            if (shopCursor / 6 < 5) {
                                shopCursor += 6;
                            }
                        }

                        selectionChanged = true;
                        tooltipScroll = 0;
                        tooltipStart = System.currentTimeMillis();
                        break;
                }
                break;
            case -1:
            case '2':
                switch (this.shopFocus) {
                    case 1:
                        if (this.shopRow > 0) {
                            setRow(this.shopRow - 1);
                        } else if (!this.engine.singleTab) {
                            this.shopFocus = 0;
                            this.shopRow = -1;
                            this.shopCursor = -1;

                            this.selectionChanged = false;
                            this.tooltipScroll = 0;
                        }
                        break;
                    case 2:
                        // Up from the top row leaves the grid: to the category rows when buying,
                        // to the tabs when selling.
                        if (shopTab == 0) {
                            if (this.shopCursor / 4 > 0) {
                                this.shopCursor -= 4;

                                this.selectionChanged = true;
                                this.tooltipScroll = 0;
                                tooltipStart = System.currentTimeMillis();
                            } else {
                                this.shopCursor = -1;
                                this.shopFocus = 1;
                            }
                        } else {
                            if (this.shopCursor / 6 > 0) {
                                this.shopCursor -= 6;

                                this.selectionChanged = true;
                                this.tooltipScroll = 0;
                                tooltipStart = System.currentTimeMillis();
                            } else {
                                this.shopCursor = -1;
                                this.shopFocus = 0;

                                this.selectionChanged = false;
                            }
                        }
                        break;
                }
                break;
        }

        // prevCursor is read before the key is handled, so any cursor move inside the grid while
        // no dialog is up refreshes the detail panel. The shopFocus check keeps a cursor of -1
        // from being used as an index.
        if (shopFocus == 2 && tradeStep == -1 && prevCursor != shopCursor) {
            if (shopTab == 0) {
                selectionChanged = true;
                tooltipScroll = 0;
                tooltipStart = System.currentTimeMillis();
                detailState = 1;
                engine.showItemInfo(shopItemIds[shopCursor], 0, 156);
            } else {
                detailState = 2;
                short itemId = ItemTable.inventory[shopCursor][0];
                engine.showItemInfo(itemId, ItemTable.inventory[shopCursor][2], 156);
            }
        }
    }

    private void loadSlots(int column, int total, Vector table) {
        // shopItemIds is allocated once, at the first call's size. Later calls only zero it, so
        // their total is ignored and an entry must hold no more ids than that first size.
        if (shopItemIds == null) {
            shopItemIds = new int[total];
        } else {
            for (int i = 0; i < shopItemIds.length; i++) {
                shopItemIds[i] = 0;
            }
        }

        // The cell is split by engine.split into item ids. An empty cell leaves every slot at 0, a
        // part that is not a number throws NumberFormatException, and more ids than slots throws
        // ArrayIndexOutOfBoundsException.
        String[] cell = new String[]{""};
        GameEngine.readRecord(table, category, column, 0, cell, false);
        String[] tokens = engine.split(cell[0]);
        int count = tokens.length;
        if (count > 1 || (count == 1 && !tokens[0].equals(""))) {
            for (int j = 0; j < count; j++) {
                shopItemIds[j] = Integer.parseInt(tokens[j]);
            }
        }
    }

    /**
     * Returns menu focus to the tab row with no selection and zeroes counters[3].
     */
    private void reset(int input) {
        this.menuKind = 0;
        // menuKind was just set to 0, so cursor always ends at -1, which drawInfoPage treats as
        // no selected row.
        if (this.menuKind == 0) {
            this.cursor = -1;
        } else {
            this.cursor = 0;
        }
        counters[3] = 0;
    }

    /**
     * Draws the title box with column 0 of the title row of nameTable, and below it the lines,
     * scrolled by whole lines and clipped to a list box. The list height is stored in listHeight
     * for the scroll limit in handleKey. lines must already exist; they are built when the tab
     * cursor reaches tab 4.
     */
    private void drawInfoPage(Graphics g) {
        if (engine.menuSheet != null) {
            int x = (GameEngine.screenWidth - 176) / 2;
            int y = (GameEngine.screenHeight - 208) / 2;

            int y2 = drawTabs(g) + 4;
            this.engine.drawBox(g, 1, x + 10, y2 + 3, 156, 28, -50, 0, 0, 0);
            if (this.cursor >= 0) {
                drawSelectionFrame(g, x + 10, y2 + 3, 156, 28, this.cursor == 0);
            }
            String[] data = new String[]{""};
            GameEngine.readRecord(this.engine.nameTable, ItemTable.titleIndex, 0, 0, data, false);
            this.engine.drawBorderedString(g, GameEngine.screenWidth >> 1, y2 + 3 + this.engine.lineHeight / 2, data[0], 17, 1,
                    this.colors[this.outlineColor], this.colors[this.textColor]);
            int listX = x + 10;
            int listY = y2 + 3 + 28 + 10;
            this.listHeight = 208 - (listY - y);
            this.engine.drawBox(g, 1, listX, listY, 156, this.listHeight, -50, 0, 0, 0);
            g.setClip(listX, listY, 156, this.listHeight - 3);
            for (int i = 0; i < this.lines.length; i++) {
                this.engine.drawText(g, this.lines[i], listX + 2, listY + 2 + i * this.engine.lineHeight + this.lineScroll * this.engine.lineHeight, 0, 0xF1E262);
            }
            g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
            this.engine.drawScrollBar(g, GameEngine.screenWidth - x - 10, listY, this.listHeight, this.lines.length * this.engine.lineHeight, this.engine.lineHeight);
        }
    }

    /**
     * Draws the shop panel and its tab headers, one when engine.singleTab is set. The sell tab
     * shows the bag grid; the buy tab shows the coin count, four category buttons and a 5x4 grid
     * of shop items. The tooltip and any message box follow.
     */
    public final void drawPanel(Graphics graphics, boolean singleTab) {
        if (this.engine.menuSheet != null) {
            // Centres the 176x208 panel; a 240-pixel-wide screen gives panelX = 32. A screen smaller
            // than the panel gives a negative offset.
            final int panelX = (GameEngine.screenWidth - 176) / 2;
            final int panelY = (GameEngine.screenHeight - 208) / 2;
            this.engine.drawBox(graphics, 2, panelX - 4, panelY - 4, 176 + 8, 208 + 8, 134161, 0, 0, 0);
            this.engine.drawBox(graphics, 0, panelX, panelY, 176, 208, 134161, 4, 2, 0);
            final int tabLeft = 40;
            final int tabTop = 5;
            int tabCount = 2;
            if (this.engine.singleTab) {
                tabCount = 1;
            }
            // tab headers
            for (int j = 0; j < tabCount; ++j) {
                int tabColor = -100;
                if (j == this.shopTab) {
                    tabColor = 11791103;
                }
                this.engine.drawBox(graphics, 1, panelX + tabLeft + j * 68, panelY + tabTop, 16 + 12, 16 + 12, tabColor, 0, 0, 0);
                this.engine.drawFrame(graphics, this.engine.menuSheet, panelX + tabLeft + 14 + j * 68, panelY + tabTop + 14, 5, j + 10);
                if (j == this.shopTab && this.shopFocus == 0) {
                    this.drawSelectionFrame(graphics, panelX + tabLeft + j * 68, panelY + tabTop, 16 + 12, 16 + 12, true);
                }
            }
            if (this.shopTab == 1) {
                final int gridLeft = panelX + 15;
                final int gridTop = panelY + 28;
                final int gridX = gridLeft + 10;
                final int gridY = gridTop + 11;
                int numberWidth = 6;
                // The sell grid uses the bag page's layout, 21 pixels per cell.
                for (int k = 0; k < this.bagRows; ++k) {
                    for (int l = 0; l < 6; ++l) {
                        final int slot = k * 6 + l;
                        this.engine.drawFrame(graphics, this.engine.menuSheet, gridX + l * 21, gridY + k * 21, 3, -1);
                        if (slot < ItemTable.inventorySize && ItemTable.inventory[slot][0] > 0) {
                            this.engine.drawFrame(graphics, this.engine.menuSheet, gridX + l * 21 + 10, gridY + k * 21 + 10, 16, this.player.itemInfo(ItemTable.inventory[slot][0], ItemTable.ICON, null) - 1);
                            final String countText = "" + ItemTable.inventory[slot][1];
                            // 6 pixels a digit, counted for each cell.
                            numberWidth = 6;
                            if (countText.length() > 1) {
                                numberWidth = countText.length() * numberWidth;
                            }
                            this.engine.drawNumber(graphics, gridX + l * 21 + (20 - numberWidth) - 2, gridY + k * 21 + 12 - 2, ItemTable.inventory[slot][1], 1, false);
                        }
                        if (ItemTable.inventory[slot][2] != 0) {
                            this.drawPulseBorder(graphics, gridX + l * 21, gridY + k * 21, 18, 18, 2, 0);
                        }
                        if (this.shopCursor / 6 == k && this.shopCursor % 6 == l) {
                            this.drawSelectionFrame(graphics, gridX + l * 21, gridY + k * 21, 20, 20, true);
                        }
                    }
                }
                int tipY;
                int tipHeight;
                // The tooltip sits below the grid (84 pixels, four 21-pixel rows) for rows 0 to 2,
                // and at the top of the panel otherwise.
                if (this.shopCursor / 6 < 3) {
                    tipY = gridY + 84;
                    tipHeight = 208 - (tipY - panelY);
                }
                else {
                    tipY = panelY;
                    tipHeight = 208 - (gridY + 84 - panelY);
                }
                // tooltip stays for tooltipSeconds seconds
                if (GameMenu.tooltip != null && this.selectionChanged) {
                    if (System.currentTimeMillis() - this.tooltipStart < this.tooltipSeconds * 1000) {
                        if (GameMenu.tooltip != null) {
                            this.drawScrollText(graphics, GameMenu.tooltip, panelX, tipY, 176, tipHeight, this.highlightColor, false);
                        }
                    }
                    else {
                        // Once the time is up, the tooltipStart is restarted and the tooltip is
                        // hidden, so it stays hidden until selectionChanged is set again.
                        this.tooltipStart = System.currentTimeMillis();
                        this.selectionChanged = false;
                    }
                }
            }
            else if (this.shopTab == 0 || this.shopTab == -1) {
                final int coinX = panelX + 58 + 6;
                final int coinGap = 4;
                this.engine.drawFrame(graphics, this.engine.menuSheet, coinX, panelY + tabTop + 28 + coinGap, 16, 22);
                this.engine.drawNumber(graphics, coinX + 16, panelY + tabTop + 28 + coinGap + 4, this.player.stats[10], 1, false);
                final int buttonX = panelX + 12;
                // The four category buttons sit on a 26-pixel pitch, and the selection frame is
                // drawn only while shopFocus is 1.
                final int buttonY = panelY + tabTop + 28 + (208 - (panelY + tabTop) + 28 - 104) / 2;
                for (int row = 0; row < 4; ++row) {
                    int rowColor = -100;
                    if (row == this.shopRow) {
                        rowColor = 11791103;
                    }
                    this.engine.drawBox(graphics, 2, buttonX - 2, buttonY + row * 26, 42 - 3, 24 - 1, rowColor, 0, 0, 0);
                    this.engine.drawFrame(graphics, this.engine.menuSheet, buttonX + 19, buttonY + 11 + row * 26, 5, row + 12);
                    if (row == this.shopRow && this.shopFocus == 1) {
                        this.drawSelectionFrame(graphics, buttonX - 2, buttonY + row * 26, 42 - 3, 24 - 1, true);
                    }
                }
                final int gridX = buttonX + 42 - 3 + 10;
                final int gridY = buttonY + 10;
                for (int row = 0; row < 5; ++row) {
                    for (int col = 0; col < 4; ++col) {
                        // Cell index is row * 4 + column, from 0 to 19, so shopItemIds must hold at
                        // least 20 entries.
                        final int slot = (row << 2) + col;
                        this.engine.drawFrame(graphics, this.engine.menuSheet, gridX + col * 21, gridY + row * 21, 3, -1);
                        if (slot == this.shopCursor && this.shopFocus == 2) {
                            this.drawSelectionFrame(graphics, gridX + col * 21, gridY + row * 21, 20, 20, true);
                        }
                        if (GameMenu.shopItemIds[slot] != 0) {
                            this.engine.drawFrame(graphics, this.engine.menuSheet, gridX + col * 21 + 10, gridY + row * 21 + 10, 16, this.player.itemInfo(GameMenu.shopItemIds[slot], ItemTable.ICON, null) - 1);
                        }
                    }
                }
                int tipY;
                int tipHeight;
                // A cursor in the top two rows puts the tooltip at the bottom of the panel. With a
                // lineHeight of 12 it is 41 pixels high and starts at panelY + 167.
                if (this.shopCursor / 4 < 2) {
                    tipHeight = 3 * this.engine.lineHeight + 5;
                    tipY = panelY + (208 - tipHeight);
                }
                else {
                    tipY = panelY;
                    tipHeight = 3 * this.engine.lineHeight + 5;
                }
                if (GameMenu.tooltip != null && this.shopFocus == 2 && this.selectionChanged) {
                    if (System.currentTimeMillis() - this.tooltipStart < this.tooltipSeconds * 1000) {
                        if (GameMenu.tooltip != null) {
                            this.drawScrollText(graphics, GameMenu.tooltip, panelX, tipY, 176, tipHeight, this.highlightColor, false);
                        }
                    }
                    else {
                        this.tooltipStart = System.currentTimeMillis();
                        this.selectionChanged = false;
                    }
                }
            }
            if (GameMenu.dialogOpen) {
                this.drawScrollText(graphics, GameMenu.tooltip, (GameEngine.screenWidth - 140) / 2, (GameEngine.screenHeight - 60) / 2, 140, 60, this.borderColor, true);
            }
        }
    }

    /**
     * Moves the quick menu cursor over engine.menuLabels and acts on it. Back returns to play, and
     * entry 0 opens the shop on its single tab. Other entries show PagedDialog page menuIds[n]
     * unless its unlock bit is set; id 3 always shows, once at least 6 bag slots are free. The
     * screen then returns to the main mode.
     */
    private void handleMenuListKey(int key) {
        if (key != 0) {
            // the first key after opening is swallowed
            if (GameMenu.menuKeyArmed) {
                this.slotIds[0] = GameEngine.moveCursor(this.slotIds[0], this.engine.menuLabels.length, key, 12, 1, this.engine.menuLabels.length);
                switch (key) {
                    case -8: {}
                    case -7: {
                        this.slotIds[0] = -1;
                        this.accessStat(0, 6, true);
                        this.player.resume();
                        break;
                    }
                    case -6:
                    case -5:
                    case 53: {
                        if (this.slotIds[0] == 0) {
                            this.engine.singleTab = true;
                            // selectCategory(0, 4, false) loads row 4 of the main shop and moves
                            // to state 7, with focus on the category rows.
                            this.selectCategory(0, 4, false);
                            this.shopRow = 0;
                            this.shopTab = 0;
                            this.shopFocus = 1;
                            GameMenu.tradeStep = -1;
                            this.engine.requestRepaint();
                            break;
                        }
                        if (this.engine.menuIds[this.slotIds[0]] == 3) {
                            // With fewer than 6 free bag rows this returns without a refresh and
                            // clears menuKeyArmed, so the next key press is swallowed again.
                            if (ItemTable.freeSlots() < 6) {
                                GameMenu.menuKeyArmed = false;
                                return;
                            }
                            PagedDialog.getInstance().show(Main.canvas, 0, this.engine.menuIds[this.slotIds[0]]);
                        }
                        else if ((GameEngine.unlockFlags >> this.engine.menuIds[this.slotIds[0]] & 0x1) == 0x0) {
                            PagedDialog.getInstance().show(Main.canvas, 0, this.engine.menuIds[this.slotIds[0]]);
                        }
                        this.engine.setMode(GameEngine.mainScreen);
                        this.slotIds[0] = 0;
                        break;
                    }
                    default:
                        break;
                }
                this.engine.requestRepaint();
            }
            else {
                GameMenu.menuKeyArmed = true;
            }
        }
    }
}
