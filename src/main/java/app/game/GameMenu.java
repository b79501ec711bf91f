package app.game;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen that owns the menu, map and status state and pulls its data tables from the engine.
 */
public final class GameMenu implements Screen {
	protected GameEngine engine;

	private boolean active = true;
	private String gameName = "game";
	protected Vector entries;
	protected short[] cells;
	protected byte[] flags;
	protected byte[] tileSize = { (byte)16, (byte)16 };
	protected int[] bitMasks;
	protected short[] coords;
	protected static short[][] tileTable;

	protected String[][] labels3;
	protected static int[][] grid;
	protected static int[][] layoutTable;
	protected short[] dirty;
	protected byte dirtyMask = (byte)127;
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
	protected static Vector activeList;
	protected Vector checkpoints;
	long animStart = 0L;
	private Random random = new Random();
	private boolean waiting = false;
	/**
	 * Each step is the previous one turned a quarter, so index (d + 2) % 4 is the opposite of d.
	 */
	static byte[][] directions = { { 0, 1 }, { 1, 0 }, { 0, -1 }, { -1, 0 } };
	public short[][] rewardTable = { { 2, 200, 50 }, { 5, 500, 20 }, { 10, 1000, 10 } };
	private boolean loaded = false;
	public int coinCount = 0;
	static short[][] emptyTable = new short[0][];
	boolean visible;
	boolean locked = false;
	Vector pendingEvents = new Vector();
	static boolean debug = false;
	boolean confirmed;
	private int messageCount;
	private String[] messages;
	private int messageIndex;
	private int messageTimer;
	private int[] messageColors;
	private Image bufferImage;
	private Graphics bufferGraphics;
	private boolean bufferDirty;
	private int viewX;
	private int viewY;
	private int viewWidth;
	private int viewHeight;
	private short originX;
	private short originY;
	private short tileWidth;
	private short tileHeight;
	private short halfTileWidth;
	private short halfTileHeight;
	private int camX;
	private int camY;
	private int targetX;
	private int targetY;
	private int offsetX;
	private int offsetY;
	private int mapWidth;
	private int mapHeight;
	private int mapCols;
	private int mapRows;
	private int startX;
	private int startY;
	private int scrollX;
	private int scrollY;
	static boolean soundOn = true;
	/**
	 * This is fixed once at class load. With a screen height of 320 it is 64, and later changes to
	 * screenHeight do not update it.
	 */
	private static int scrollStep = GameEngine.screenHeight / 5;
	private int moveSpeed;
	private int frameCount;
	private int tickCount;
	private int stepCount;
	private int idleCount;
	private short[] path;
	private int pathIndex;
	int selectedIndex;
	private int menuOffset;
	private boolean menuOpen;
	private int focusIndex;
	private String[] menuItems;
	int currentItem;
	private short[] bodyCoords;
	private short[] slotPos;
	short[] frames;
	short[] doorCoords;
	private int[] palette;
	private int rowHeight;
	private int rowSpacing;
	private int margin;
	private int padding;
	private int barValue;
	private int barMax;
	private int hp;
	private int maxHp;
	private int mp;
	private int maxMp;
	private int exp;
	private int level;
	public boolean musicEnabled;
	public boolean vibrateEnabled;
	private int optionIndex;
	int settingIndex;
	private boolean settingsOpen;
	private String[] switchLabels;
	private int switchIndex;
	private int switchTimer;
	private static int loadStep = 0;
	private static boolean loadingDone = false;
	private static boolean resourcesLoaded = false;
	private static boolean mapLoaded = false;
	public static byte gameMode = -1;
	private String[] dialogLines;
	int[] selection;
	private int dialogIndex;
	private int dialogTimer;
	int visibleRows;
	private int pageIndex;
	private int pageCount;
	private int pageSize;
	static String[] tips = null;
	int score;
	private int frameDelay;
	public long lastTime;
	public boolean paused;
	private boolean firstFrame;
	private int keyState;
	private int keyX;
	private int keyY;
	private int lastKey;
	private int keyHoldTime;
	private int keyRepeat;
	public byte stage;
	private static int[] highlightColors;
	private int animFrame;
	private int animTimer;
	public byte selectedSlot;
	private byte previousSlot;
	private byte targetSlot;
	public byte activeSlot;
	int[] slotIds;
	private static int globalCounter;
	static boolean firstRun;

	static {
		int[] colors = { 12560009, 10059874, 14339001, 16711680 };
		highlightColors = null;
		globalCounter = 0;
		firstRun = true;
	}

	public GameMenu(GameEngine gameEngine, int max) {
		new Vector();
		confirmed = false;
		messageCount = 0;
		// There are ten message slots, matching the ten entries in messageColors.
		messages = new String[]{ "", "", "", "", "", "", "", "", "", "" };
		messageIndex = 0;
		messageTimer = 0;
		messageColors = new int[10];
		originX = 0;
		originY = 0;
		tileWidth = 16;
		tileHeight = 16;
		// With 16-pixel tiles the halves are 8.
		halfTileWidth = (short)(tileWidth / 2);
		halfTileHeight = (short)(tileHeight / 2);
		camX = 0;
		camY = 0;
		targetX = 0;
		targetY = 0;
		offsetX = 0;
		offsetY = 0;
		scrollX = 0;
		scrollY = 0;
		moveSpeed = 5;
		frameCount = 0;
		tickCount = 0;
		stepCount = 0;
		idleCount = 0;
		path = null;
		pathIndex = 0;
		selectedIndex = 0;
		menuOffset = 0;
		menuOpen = false;
		focusIndex = -1;
		currentItem = -1;
		palette = new int[]{ 2365449, 4995879, 10713856, 2365449, 4995879, 10713856, 8610561, 16511232, 16777215, 3908095,
				65322, 14287098, 16499456, 11901510, 16167484, 5389824, 12386317, 16711680 };
		rowHeight = 11;
		rowSpacing = 14;
		margin = 4;
		padding = 15;
		barValue = 0;
		barMax = 0;
		hp = 0;
		maxHp = 0;
		mp = 0;
		maxMp = 0;
		exp = 0;
		level = 0;
		musicEnabled = false;
		vibrateEnabled = false;
		optionIndex = 0;
		settingIndex = 0;
		settingsOpen = false;
		switchLabels = new String[]{ "\u5f00", "\u5173" };
		switchIndex = 0;
		switchTimer = 0;
		dialogLines = null;
		// -1 marks that nothing is selected.
		selection = new int[]{ -1 };
		dialogIndex = 0;
		dialogTimer = 0;
		visibleRows = 6;
		pageIndex = 0;
		pageCount = 0;
		pageSize = 9;
		int[][] groups = {
			{ 0, 1 }, { 2, 3 }, { 4, 5 }, { 6, 7, 8, 9, 10, 11, 12 }, { 13, 14, 15, 16, 17, 18, 19 }, { 20, 21, 22, 23, 24, 25, 26 }, { 27, 28, 29, 30, 31, 32, 33 }, { 34, 35, 36, 37, 38, 39, 40 }, { 41, 42, 43, 44, 45, 46, 47 }, { 48, 49, 50, 51, 52, 53, 54 }, { 55, 56, 57, 58, 59, 60, 61 } };
		score = 0;
		frameDelay = 30;
		lastTime = 0L;
		paused = false;
		firstFrame = true;
		keyState = 0;
		keyHoldTime = 0;
		keyRepeat = 0;
		stage = 0;
		animFrame = 0;
		animTimer = 0;
		selectedSlot = -1;
		previousSlot = -1;
		targetSlot = -1;
		activeSlot = -1;
		slotIds = new int[]{ -1 };

		engine = gameEngine;
		loadGlobals();
		dirty = new short[14];
		tileTable = new short[2][];
		// bounds starts as the full screen: x and y at 0, then the screen width and height.
		bounds = new short[4];
		bounds[0] = 0;
		bounds[1] = 0;
		bounds[2] = (short)GameEngine.screenWidth;
		bounds[3] = (short)GameEngine.screenHeight;
		// These statics are replaced on every construction, so the most recent GameMenu's sized
		// arrays are the ones all instances see.
		cellData = new byte[max][];
		cellExtras = new short[max][];
		extraData = new byte[max][];
		visited = new boolean[max];
		emptyTable = new short[max][];

		// records are stored as (id, comma list) pairs
		int columns = (engine.tableRecords.size() - 2) / 2;
		// Each record is an id followed by a comma list, so a table of 10 records gives (10 - 2) /
		// 2 = 4 rows. Every id must be below max, or the emptyTable store throws. A repeated id
		// replaces the earlier row.
		for(int i = 0; i < columns; i++) {
			int id = GameEngine.readRecord(engine.tableRecords, i, 0, 0, null, false);
			String s[] = new String[]{
				""
			};

			GameEngine.readRecord(engine.tableRecords, i, 1, 0, s, false);
			String[] parts = engine.split(s[0]);
			emptyTable[id] = new short[parts.length];

			for(int i5 = 0; i5 < parts.length; i5++) {
				// A part that is not a number throws NumberFormatException. shortValue keeps only
				// the low 16 bits, so 70000 becomes 4464.
				emptyTable[id][i5] = Integer.valueOf(parts[i5]).shortValue();
			}
		}

		activeSprites = new Vector();
		activeList = new Vector();
		entries = new Vector();
		checkpoints = new Vector();
		player = new ItemTable(this);
		// Seeding from the clock gives a different sequence on each run.
		random.setSeed(System.currentTimeMillis());
		Stopwatch.init(18);
	}

	private void loadLevelData() {
		// Any failure prints the trace and skips the remaining loads, so later tables and the
		// point arrays keep their previous values, which may be null.
		try {
			engine.loadTable(4, engine.levelData, false);
			engine.loadTable(5, engine.layerData, false);
			engine.loadTable(6, engine.objectData, false);
			engine.loadTable(33, engine.itemData, false);
			engine.loadTable(32, engine.skillData, false);

			// Scene i comes from table i + 18. Only the last scene loads with the flag set.
			for(int i = 0; i < engine.sceneData.length; ++i) {
				engine.sceneData[i] = new Vector();
				if(i == engine.sceneData.length - 1) {
					engine.loadTable(i + 18, engine.sceneData[i], true);
				} else {
					engine.loadTable(i + 18, engine.sceneData[i], false);
				}
			}

			engine.loadTable(7, engine.settingData, false);
			// This reads from settingData, so it must stay after the table 7 load.
			coinCount = engine.readValue(engine.settingData, 0, 0);
			engine.loadTable(2, engine.spriteData, true);
			short[] unused = new short[]{ 0, 0, 0, 0 };
			engine.spriteData.elementAt(1);
			engine.loadTable(15, engine.uiData, false);
			engine.loadTable(18, engine.effectData, true);
			engine.loadTable(17, engine.npcData, false);
			engine.loadTable(16, engine.textData, false);

			short[] s = new short[]{ 0, 0, 0, 0 };
			short[] back = (short[])engine.uiData.elementAt(1);

			// collect the frame points of each ui part centred on the screen
			int length = GameEngine.frameData[back[10] & 2147483647].length;
			// Each frame point takes two shorts, x then y, so 3 points need 6 entries.
			bodyCoords = new short[length << 1];

			for(int i1 = 0; i1 < length; ++i1) {
				// Points are placed around the screen centre, for example (120, 160) on a 240 x
				// 320 screen. s is reused as the output buffer and is read right after each call.
				engine.getFramePoint(GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, engine.uiData, 10, s, i1);
				bodyCoords[i1 << 1] = s[0];
				bodyCoords[(i1 << 1) + 1] = s[1];
			}

			int length1 = GameEngine.frameData[back[12] & 2147483647].length;
			slotPos = new short[length1 << 1];

			for(int i1 = 0; i1 < length1; ++i1) {
				engine.getFramePoint(GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, engine.uiData, 12, s, i1);
				slotPos[i1 << 1] = s[0];
				slotPos[(i1 << 1) + 1] = s[1];
			}

			int length2 = GameEngine.frameData[back[19] & 2147483647].length;
			frames = new short[length2 << 1];

			for(int i1 = 0; i1 < length2; ++i1) {
				engine.getFramePoint(GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, engine.uiData, 20, s, i1);
				frames[i1 << 1] = s[0];
				frames[(i1 << 1) + 1] = s[1];
			}

			int length3 = GameEngine.frameData[back[22] & 2147483647].length;
			doorCoords = new short[length3 << 1];

			for(int i1 = 0; i1 < length3; ++i1) {
				engine.getFramePoint(GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, engine.uiData, 22, s, i1);
				doorCoords[i1 << 1] = s[0];
				doorCoords[(i1 << 1) + 1] = s[1];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
