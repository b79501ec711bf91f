package app.game;
import java.util.Random;
import java.util.Vector;

// Game screen state: the per-frame state machine that reads a key press, runs the queued
// script commands and drives the in-game menu pages (skills, tasks, inventory, text, options).
public final class GameMenu implements Tables 
{	
	protected GameEngine engine;
	private String gameName = "game";
	protected Vector entries;
	protected short[] cells;
	protected byte[] flags;
	protected byte[] tileSize = { 16, 16 };
	protected int[] bitMasks;
	protected short[] coords;
	protected static short[][] tileTable;
	protected String[][] labels3;
	protected static int[][] gridData;
	protected static int[][] bitmap;
	protected short[] viewport;
	/**
	 * Bit 1 triggers the sprite-list rebuild at the end of handleKey; 127 sets bits 0 to 6.
	 */
	protected byte dirtyMask = 127;
	private short[] bounds;
	private short[] altTiles;
	private boolean idle = true;
	private static byte[][] cellData;
	static short[][] cellExtras;
	private static boolean[] visited;
	protected static int[] counters = new int[4];
	protected ItemTable player;
	protected static Vector activeSprites;
	protected static Vector activeList;
	protected Vector effects;
	private Random random = new Random();
	private boolean paused = false;
	static byte[][] directions = { { 0, 1 }, { 1, 0 }, { 0, -1 }, { -1,
			0 } };
	/**
	 * Rows are indexed by item level / 4. Column 0 is the count of item 166 and column 1 the
	 * amount of attribute 10 that an upgrade needs.
	 */
	public short[][] upgradeCosts = { { 2, 200, 50 }, { 5, 500, 20 }, { 10, 1000, 10 } };
	public int menuOffset = 0;
	boolean skipDialog = false;
	Vector commandQueue = new Vector();
	static boolean sceneFlag = false;
	boolean scriptRunning;
	private int menuStep;
	static boolean dialogDone = true;
	private int cooldown;
	private int eventCount;
	private int scrollIndex;
	private int lastTileKind;
	private int savedCount;
	private short[] bulletXs;
	private int frameIndex;
	int menuPage;
	private int pageIndex;
	private boolean closing;
	private int cursor2;
	private String[] labels2;
	int selected;
	short[] extraValues;
	public boolean enabled;
	int counter;
	private boolean active2;
	private static int lastTick = 0;
	private static boolean dialogOpen = false;
	private static boolean confirmPending = false;
	private static boolean repaintPending = false;
	private String[] lines;
	int[] helpState;
	int pageRows;
	private int defaultPage;
	static String[] messageLines = null;
	int animFrame;
	public long lastMoveTime;
	public boolean selectionChanged;
	private int cursorRow;
	private static int[] colorCodes;
	private int lineScroll;
	private int capturedCount;
	int[] stepCounters;

	/**
	 * Runs one frame of the screen state machine for a key code. It returns true only while idle
	 * and false on every other path. The current state is read with accessStat(0, 0, false) and
	 * changed with accessStat(0, n, true). Multi-frame states count their steps in eventCount and
	 * set it back to 0 when they finish, so the next state starts at step 0.
	 */
	final boolean handleKey(int key) 
	{
		if (this.idle)
		{
			return true;
		}
		counters[0]++;
		int state = accessStat(0, 0, false);
		if (this.paused) 
		{
			this.paused = false;
			this.engine.requestRepaint();
		}
		// Leaving "done" skips the level start. Leaving "levelReady" (state 3, or the end of the
		// state-1 sequence) runs player.startLevel() and moves to state 4. Both paths then tick
		// the countdowns and may rebuild the sprite list.
		done: {
			levelReady: {
				switch (state) {
				case 0: 
					switch (this.eventCount) {
					case 0: 
						spawnEffect(0, false);
						return false;
					case 1: {
						loadLevelData();
						player.resetPosition();
						accessStat(0, 1, true);
						this.eventCount = 0;
						break;
					}
					default:
						break;
					}
					break done;
				case 1: 
					break;
				case 2: 
					switch (this.eventCount) {
					case 0: 
						spawnEffect(0, true);
						// Entries 0 and 1 are not scanned here; the scan starts at index 2.
						this.scrollIndex = 2;
						return false;
					case 1: 
						// All remaining entries run in one frame. scrollIndex rises with index, so
						// it ends equal to gridData.length and the check below finishes the step.
						for (int index = this.scrollIndex; index < gridData.length; index++) {
							this.scrollIndex++;
							StatusRecord localStatusRecord = new StatusRecord(index, 0,
									cellAt(-1, index, 0, false), null);
							commandQueue.addElement(localStatusRecord);
							runCommand(localStatusRecord);
							// count is the position reached in gridData[x]. A record that stopped
							// before the end is queued again and handed to state 13 to continue.
							if (gridData[localStatusRecord.x] != null
									&& localStatusRecord.count != gridData[localStatusRecord.x].length) {
								commandQueue.addElement(localStatusRecord);
								accessStat(0, 13, true);
							}
						}
						if (gridData.length == this.scrollIndex) {
							this.eventCount++;
							this.scrollIndex = 0;
						}
						return false;
					case 2: {
						accessStat(0, 1, true);
						this.eventCount = 0;
						break;
					}
					default:
						break;
					}
					// When state 2 ends it falls through into the state-1 sequence in the same
					// frame.
					break;
				case 3: 
					// State 3 skips straight to the level start.
					break levelReady;
				case 4: 
					switch (this.eventCount) {
					case 0: 
						// The value of stat 2 is kept so step 1 can tell whether the script for
						// entry 1 changed it. An unchanged value moves to state 6.
						this.savedCount = accessStat(2, 0, false);
						commandQueue.removeAllElements();
						// Entry 1 exists only when there is more than one grid entry.
						if (gridData.length > 1) {
							StatusRecord localStatusRecord = new StatusRecord(1, 12,
									cellAt(-1, 1, 0, false), null);
							commandQueue.addElement(localStatusRecord);
							accessStat(0, 13, true);
						}
						this.eventCount++;
						return false;
					case 1: 
						if (this.savedCount == accessStat(2, 0, false)) {
							accessStat(0, 6, true);
						}
						this.eventCount = 0;
						break;
					default:
						break;
					}
					break done;
				case 5:
					return false;
				case 6: 
					switch (key) {
					// Neither branch returns, so the key is still offered to player.consumeKey
					// below. A consumed key returns before the field update.
					case -9: 
					case -6: {
						// Zero clears bit 1, so the sprite list is not rebuilt this frame.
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
						this.stepCounters[0] = 0;
						accessStat(0, 11, true);
						this.engine.requestRepaint();
						break;
					}
					default:
						break;
					}
					if (!player.consumeKey(key)) {
						// 5 is 0b101. It sets bits 0 and 2 but not bit 1, so this alone never
						// triggers the sprite-list rebuild.
						dirtyMask |= 5;
						player.updateState();
						updateMessages();
						handleFieldKey(key);
						break done;
					}
					return false;
				case 7: 
					handleShopKey(key);
					return false;
				case 8: {
					colorCodes = null;
					accessStat(0, 6, true);
					return false;
				}
				case 9: {
					accessStat(0, 6, true);
					return false;
				}
				case 10: 
					return false;
				case 11: 
					handleKey3(key);
					this.engine.requestRepaint();
					break done;
				// Runs the script queue, always working on its last element. When the queue is
				// empty the script ends, the state saved in lastTileKind is restored and
				// everything is redrawn. Record kinds: 0 runs commands, 1 dialog, 2 yes/no prompt,
				// 4 and 5 movement, 6 and 7 child animations, 8 frame animation, 9 wait. A
				// finished record sets index 0 and count++ so commands resume at the next
				// position.
				case 13: {
					StatusRecord localStatusRecord = null;
					if (commandQueue.size() > 0) {
						(localStatusRecord = (StatusRecord) commandQueue
								.elementAt(commandQueue.size() - 1)).refresh();
					}
					if (localStatusRecord == null) {
						scriptRunning = false;
						dialogDone = true;
						accessStat(0, this.lastTileKind, true);
						GameEngine.redrawAll = true;
						break done;
					}
					switch (localStatusRecord.index) {
					case 0: {
						runCommand(localStatusRecord);
						break;
					}
					case 1: {
						// a dialog line may start with "@speaker@" and/or "^target^"
						if (localStatusRecord.stats[4] == 1) {
							skipDialog = false;
						}
						dialogDone = false;
						String[] parts;
						int length = (parts = this.engine.split(this.labels3[localStatusRecord.x][localStatusRecord.stats[3]])).length;
						short[] portrait = null;
						// Each dialog part must be non-empty, since charAt(0) is read. Markers are
						// "@n@" for the speaker and then "^n^" for a target. For example
						// "@3@^7^Hi" gives speaker 3, target 7 and the text "Hi". Speakers 0 and 1
						// set speakerIsHero.
						char first = parts[localStatusRecord.stats[5]].charAt(0);
						int hasSpeaker = 0;
						int targetId = -1;
						if (first == '@') {
							hasSpeaker = 1;
							parts[localStatusRecord.stats[5]] = parts[localStatusRecord.stats[5]]
									.substring(1);
							int indexOf = parts[localStatusRecord.stats[5]].indexOf("@");
							int speaker = Integer.parseInt(parts[localStatusRecord.stats[5]]
									.substring(0, indexOf));
							this.engine.speakerIsHero = speaker == 0 || speaker == 1;
							parts[localStatusRecord.stats[5]] = parts[localStatusRecord.stats[5]]
									.substring(indexOf + 1);
							// Any failure looking up the portrait is swallowed, and the line is
							// then shown without one.
							try {
								portrait = (short[]) this.engine.actorData[speaker].elementAt(1);
							} catch (Exception localException) {}
						}
						// The '^' marker is checked again after "@n@" is stripped, so a part may
						// carry both markers, with '@' first.
						if (hasSpeaker == 0 && first == '^') {
							parts[localStatusRecord.stats[5]] = parts[localStatusRecord.stats[5]]
									.substring(1);
							int indexOf = parts[localStatusRecord.stats[5]].indexOf("^");
							targetId = Integer.parseInt(parts[localStatusRecord.stats[5]]
									.substring(0, indexOf));
							parts[localStatusRecord.stats[5]] = parts[localStatusRecord.stats[5]]
									.substring(indexOf + 1);
						} else if (hasSpeaker != 0 && parts[localStatusRecord.stats[5]].charAt(0) == '^') {
							parts[localStatusRecord.stats[5]] = parts[localStatusRecord.stats[5]]
									.substring(1);
							int indexOf = parts[localStatusRecord.stats[5]].indexOf("^");
							targetId = Integer.parseInt(parts[localStatusRecord.stats[5]]
									.substring(0, indexOf));
							parts[localStatusRecord.stats[5]] = parts[localStatusRecord.stats[5]]
									.substring(indexOf + 1);
						}
						// A part with a target is not displayed here. Instead the record becomes a
						// move (index 5) toward the target. Target 0 is the player; any other id
						// uses the first active sprite whose info[7] matches. If no sprite
						// matches, the position stays at -1, -1.
						if (localStatusRecord.stats[0] != 0 && targetId != -1) {
							short targetX = -1;
							short targetY = -1;
							if (targetId != 0) {
								for (int i5 = 0; i5 < activeSprites.size(); i5++) {
									Sprite sprite;
									if ((sprite = (Sprite) activeSprites.elementAt(i5)).info[7] == targetId) {
										targetX = sprite.state[0];
										targetY = sprite.state[1];
										break;
									}
								}
							} else {
								targetX = player.state[0];
								targetY = player.state[1];
							}
							localStatusRecord.stats[0] = 16;
							localStatusRecord.stats[1] = targetX;
							localStatusRecord.stats[2] = targetY;
							localStatusRecord.index = 5;
							dialogDone = true;
							break;
						}
						// While skipping, the record moves to the player's position and jumps to
						// the last part. Only when the last part is already current does it fall
						// through and advance.
						if (skipDialog) {
							if (localStatusRecord.stats[5] != length - 1) {
								short s1 = player.state[0];
								short s2 = player.state[1];
								localStatusRecord.stats[0] = 16;
								localStatusRecord.stats[1] = s1;
								localStatusRecord.stats[2] = s2;
								localStatusRecord.index = 5;
								dialogDone = true;
								localStatusRecord.stats[5] = length - 1;
								break;
							}
						} else if (!localStatusRecord.visible) {
							localStatusRecord.visible = true;
							if (localStatusRecord.stats[5] + 1 >= length) {
								dialogDone = true;
							}
							this.engine.dialogCache = null;
							this.engine.showDialog(parts[localStatusRecord.stats[5]], portrait, localStatusRecord.stats[4]);
							break;
						}
						localStatusRecord.stats[5]++;
						localStatusRecord.stats[0] = 16;
						localStatusRecord.visible = false;
						if (localStatusRecord.stats[5] >= length) {
							localStatusRecord.index = 0;
							localStatusRecord.count++;
						}
						break;
					}
					case 2:
						if (this.engine.answer == 0) {
							// The label index is bits 15 to 19 of the command word. For example,
							// 0x18000 >> 15 = 3, and 3 & 0x1F = 3. An answer of 0 means no answer
							// yet, so the prompt is shown and the record waits. Answer 1 queues a
							// kind-9 record and any other answer a kind-10 record; both keep the
							// same owner.
							int k = gridData[localStatusRecord.x][localStatusRecord.count] >> 15 & 0x1F;
							this.engine.showPrompt(this.labels3[localStatusRecord.x][k], 4);
							break;
						}
						if (this.engine.answer == 1) {
							StatusRecord next = new StatusRecord(localStatusRecord.x, 9,
									cellAt(-1, localStatusRecord.x, 0, false), localStatusRecord.owner);
							commandQueue.addElement(next);
						} else {
							StatusRecord next = new StatusRecord(localStatusRecord.x, 10,
									cellAt(-1, localStatusRecord.x, 0, false), localStatusRecord.owner);
							commandQueue.addElement(next);
						}
						localStatusRecord.index = 0;
						localStatusRecord.count++;
						break;
					case 4:
						stepMove(localStatusRecord, true);
						break;
					case 5:
						stepMove(localStatusRecord, false);
						break;
					case 6:
						// Iterating backwards keeps the loop valid if update() removes the sprite
						// from children.
						for (int k = localStatusRecord.children.size() - 1; k >= 0; k--) {
							((Sprite) localStatusRecord.children.elementAt(k))
									.update(localStatusRecord);
						}
						if (localStatusRecord.children.size() == 0) {
							localStatusRecord.children.removeAllElements();
							// Value 3 sets bit 1, which makes the end of this frame rebuild the
							// sprite list.
							this.dirtyMask = 3;
							localStatusRecord.index = 0;
							localStatusRecord.count++;
						}
						break;
					case 7:
						for (int k = 0; k < localStatusRecord.children.size(); k++) {
							Sprite sprite;
							int i;
							// The frame advances every (flags & 0xF) * speed ticks. For example, a
							// low nibble of 2 and speed 3 give 6, so state[9] steps when state[3]
							// is a multiple of 6. A product below 2 advances it every tick, which
							// also avoids a modulo by zero.
							if ((i = ((sprite = (Sprite) localStatusRecord.children.elementAt(k)).flags & 0xF) * sprite.speed) < 2
									|| sprite.state[3] % i == 0) {
								sprite.state[9]++;
							}
							sprite.state[3]++;
						}
						for (int k = localStatusRecord.children.size() - 1; k >= 0; k--) {
							Sprite sprite;
							// Sprites are dropped once their frame counter passes the length of
							// their current animation. The loop walks backwards so removal does
							// not skip an element.
							if ((sprite = (Sprite) localStatusRecord.children.elementAt(k)).state[9] >= sprite.animations[sprite.state[5]].length) {
								localStatusRecord.children.removeElement(sprite);
							}
						}
						if (localStatusRecord.children.size() == 0) {
							localStatusRecord.children.removeAllElements();
							this.dirtyMask = 3;
							localStatusRecord.index = 0;
							localStatusRecord.count++;
						}
						break;
					case 8: {
						short s = tileTable[1][localStatusRecord.stats[0]];
						short[][] arrayOfShort = GameEngine.animFrames[s];
						// Each frame of the sequence is held for two ticks (frameIndex / 2). A
						// 3-frame sequence therefore takes 6 ticks per play. stats[3] counts
						// completed plays, and the record finishes when it equals stats[2]
						// exactly.
						if (frameIndex / 2 < arrayOfShort[localStatusRecord.stats[1]].length) 
						{
							bulletXs = arrayOfShort[localStatusRecord.stats[1]];
							frameIndex++;
						}
						if (frameIndex / 2 >= arrayOfShort[localStatusRecord.stats[1]].length)
						{
							localStatusRecord.stats[3]++;
							frameIndex = 0;
							bulletXs = null;
							dirtyMask = 3;
						}
						if (localStatusRecord.stats[3] == localStatusRecord.stats[2])
						{
							localStatusRecord.index = 0;
							localStatusRecord.count++;
						}
						break;
					}
					case 9:
						// Post-decrement means a cooldown of N (N ≥ 0) waits N + 1 frames.
						if (this.cooldown-- == 0) {
							localStatusRecord.index = 0;
							localStatusRecord.count++;
						}
						break;
					default:
						break;
					}
					break done;
				}
				// Menu pages are chosen by menuPage. The page is repainted on every frame it
				// handles.
				case 14: {
					counters[3]++;
					GameMenu localmenu = this;
					pageDone: switch (localmenu.menuPage) {
					case 0: {
						int oldPage = localmenu.pageIndex;
						// On the main page, moving onto entry 4 rewraps the text to 176 - title
						// width - 20. A title 40 wide, for example, gives 116.
						localmenu.pageIndex = localmenu.engine.moveCursor(localmenu.pageIndex, 6, key, 19);
						if (oldPage != localmenu.pageIndex && localmenu.pageIndex == 4) {
							short width = localmenu.engine.measure(localmenu.engine.titleText, 24, 0);
							String[] text = { "" };
							GameEngine.formatText(localmenu.engine.stringTable, ItemTable.textBase, 5, 0, text, false);
							localmenu.lines = localmenu.engine.wrapLines(text[0], '|', 176 - width - 20);
						}
						// Keys -8 and -7 return to the field and resume the player. The confirm
						// keys, and also -2 and '8' (56), open page pageIndex + 1.
						switch (key) {
						case -8: 
						case -7: {
							localmenu.accessStat(0, 6, true);
							localmenu.player.resume();
							localmenu.pageIndex = 0;
							break;
						}
						case -6: 
						case -5: 
						case -2: 
						case 53: 
						case 56: 
							localmenu.engine.switchPage(localmenu.pageIndex + 1);
							break;
						default:
							break;
						}
						break;
					}
					case 2: {
						// On the skills page, key -1 or '2' (50) on skill 0 or 2 with no confirm
						// pending leaves the page.
						if (key != -1 && key != 50 || localmenu.selected != 0 && localmenu.selected != 2 || confirmPending) {
							// While a message is open, only the confirm keys pass, and they close
							// it.
							if (dialogOpen && key != -6 && key != -5 && key != 53) {
								break;
							}
							int oldSelected = localmenu.selected;
							switch (key) {
							case -8: 
							case -7:
								if (confirmPending) {
									repaintPending = false;
									confirmPending = false;
									break;
								}
								localmenu.engine.switchPage(0);
								break;
							case -6: 
							case -5: 
							case 53: 
								if (dialogOpen) {
									dialogOpen = false;
									break pageDone;
								}
								// The confirm options use cursor2. 0 upgrades the skill. 1, when
								// there are more than two options, opens the mode list from
								// texts[20].
								if (confirmPending && !repaintPending) {
									switch (localmenu.cursor2) {
									case 0: 
										confirmPending = false;
										localmenu.player.upgradeSkill(localmenu.selected);
										break;
									case 1: 
										if (localmenu.labels2.length > 2) {
											repaintPending = true;
											localmenu.cursor2 = 0;
											localmenu.labels2 = localmenu.engine.split(GameEngine.texts[20]);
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
								// A mode (cursor2 0 to 3) is set only for a skill whose level,
								// column 2, is above 0.
								if (repaintPending) {
									if (ItemTable.skillTable[localmenu.selected][2] > 0) {
										localmenu.labels2 = localmenu.engine.split(GameEngine.texts[20]);
										switch (localmenu.cursor2) {
										case 0: 
										case 1: 
										case 2: 
										case 3: 
											ItemTable.setSkillMode(localmenu.cursor2, localmenu.selected);
											break;
										default:
											break;
										}
										localmenu.labels2 = localmenu.engine.split(GameEngine.texts[18]);
										localmenu.dirtyMask = 127;
										repaintPending = false;
										confirmPending = false;
									}
									break;
								}
								// Skills 0 and 2 have no prerequisite. Skills 1, 2 and 5 get the
								// option list texts[19]; the others get texts[18].
								if (localmenu.selected != 0 && localmenu.selected != 2) {
									// a skill can only be opened once the one before it is open
									if (ItemTable.skillTable[localmenu.selected - 1][2] > 0) {
										localmenu.selectionChanged = false;
										localmenu.cursor2 = 0;
										confirmPending = true;
										localmenu.animFrame = 0;
										if (localmenu.selected != 0 && localmenu.selected != 3
												&& localmenu.selected != 4 && localmenu.selected != 6
												&& localmenu.selected != 7 && localmenu.selected != 8) {
											localmenu.labels2 = localmenu.engine.split(GameEngine.texts[19]);
											break;
										}
										localmenu.labels2 = localmenu.engine.split(GameEngine.texts[18]);
										break;
									}
									dialogOpen = true;
									localmenu.selectionChanged = false;
									localmenu.animFrame = 0;
									localmenu.engine.acceptKeys = false;
									messageLines = localmenu.engine.wrapLines("请开启上一关联技能", '|', 100);
									break;
								}
								localmenu.selectionChanged = false;
								localmenu.cursor2 = 0;
								confirmPending = true;
								if (localmenu.selected != 0 && localmenu.selected != 3
										&& localmenu.selected != 4 && localmenu.selected != 6
										&& localmenu.selected != 7 && localmenu.selected != 8) {
									localmenu.labels2 = localmenu.engine.split(GameEngine.texts[19]);
									break;
								}
								localmenu.labels2 = localmenu.engine.split(GameEngine.texts[18]);
								break;
							case -4: 
							case 54: 
								if (localmenu.selected >= 0 && localmenu.selected < 2) {
									localmenu.selected = 2;
								}
								localmenu.selectionChanged = true;
								localmenu.animFrame = 0;
								localmenu.lastMoveTime = System.currentTimeMillis();
								break;
							case -3: 
							case 52: 
								if (localmenu.selected > 1) {
									localmenu.selected = 0;
								}
								localmenu.selectionChanged = true;
								localmenu.animFrame = 0;
								localmenu.lastMoveTime = System.currentTimeMillis();
								break;
							case -2: 
							case 56: 
								if (!confirmPending && !repaintPending) {
									if (localmenu.selected < 8) {
										localmenu.selected++;
									} else {
										localmenu.selected = 0;
									}
									localmenu.selectionChanged = true;
									localmenu.animFrame = 0;
									localmenu.lastMoveTime = System.currentTimeMillis();
									break;
								}
								if (localmenu.cursor2 < localmenu.labels2.length - 1) {
									localmenu.cursor2++;
									break;
								}
								localmenu.cursor2 = 0;
								break;
							case -1: 
							case 50: 
								if (!confirmPending && !repaintPending) {
									if (localmenu.selected > 0) {
										localmenu.selected--;
									} else {
										localmenu.selected = 8;
									}
									localmenu.selectionChanged = true;
									localmenu.animFrame = 0;
									localmenu.lastMoveTime = System.currentTimeMillis();
									break;
								}
								if (localmenu.cursor2 > 0) {
									localmenu.cursor2--;
									break;
								}
								localmenu.cursor2 = localmenu.labels2.length - 1;
								break;
							default:
								break;
							}
							// The description is rewrapped to width 156 only when the selection
							// changed outside a confirm or message.
							if (!confirmPending && localmenu.selected >= 0 && !dialogOpen && oldSelected != localmenu.selected) {
								messageLines = localmenu.engine.wrapLines(new StringBuffer()
										.append(ItemTable.skillNames[localmenu.selected][0]).append('|')
										.append(ItemTable.skillNames[localmenu.selected][1]).toString(), '|', 156);
							}
							break;
						}
						localmenu.engine.switchPage(0);
						break;
					}
					case 3: {
						// On this page, key -1 or '2' (50) with selection 8 or 9 leaves it. Slots
						// 1 to 9 map to equipped[selected - 1].
						if (key != -1 && key != 50 || localmenu.selected <= 7) {
							int oldSelected = localmenu.selected;
							switch (key) {
							case -8: 
							case -7: 
								localmenu.engine.switchPage(0);
								break;
							case -6: 
							case -5: 
							case 53: 
								if (!ItemTable.isBusy()) {
									// A task is accepted only while ItemTable is not busy.
									localmenu.player.acceptTask(localmenu.selected - 1);
								}
								break;
							case -4: 
							case 54: 
								if (localmenu.selected == 9) {
									localmenu.selected = 8;
								} else if (localmenu.selected == 1) {
									localmenu.selected = 7;
								} else if (localmenu.selected == 2) {
									localmenu.selected = 6;
								} else if (localmenu.selected == 3) {
									localmenu.selected = 5;
								} else if (localmenu.selected == 4) {
									localmenu.selected = 5;
								} else if (localmenu.selected == 8) {
									localmenu.selected = 7;
								}
								localmenu.selectionChanged = true;
								localmenu.animFrame = 0;
								localmenu.lastMoveTime = System.currentTimeMillis();
								break;
							case -3: 
							case 52: 
								if (localmenu.selected == 8) {
									localmenu.selected = 9;
								} else if (localmenu.selected == 7) {
									localmenu.selected = 1;
								} else if (localmenu.selected == 6) {
									localmenu.selected = 2;
								} else if (localmenu.selected == 5) {
									localmenu.selected = 3;
								} else if (localmenu.selected == 4) {
									localmenu.selected = 3;
								} else if (localmenu.selected == 9) {
									localmenu.selected = 1;
								}
								localmenu.selectionChanged = true;
								localmenu.animFrame = 0;
								localmenu.lastMoveTime = System.currentTimeMillis();
								break;
							case -2: 
							case 56: 
								if (localmenu.selected > 4 && localmenu.selected <= 7) {
									localmenu.selected--;
								} else if (localmenu.selected == localmenu.defaultPage) {
									localmenu.selected = 1;
								} else if (localmenu.selected > 0 && localmenu.selected <= 3) {
									localmenu.selected++;
								} else if (localmenu.selected == 9) {
									localmenu.selected = 1;
								} else if (localmenu.selected == 8) {
									localmenu.selected = 1;
								}
								localmenu.selectionChanged = true;
								localmenu.animFrame = 0;
								localmenu.lastMoveTime = System.currentTimeMillis();
								break;
							case -1: 
							case 50: 
								if (localmenu.selected <= 3 && localmenu.selected > 1) {
									localmenu.selected--;
									break;
								}
								if (localmenu.animFrame == 1) {
									localmenu.selected = localmenu.defaultPage;
									break;
								}
								if (localmenu.selected > 3) {
									localmenu.selected++;
									break;
								}
								if (localmenu.selected == 1) {
									localmenu.selected = 9;
								}
								break;
							default: 
								localmenu.engine.requestRepaint();
								break;
							}
							if (oldSelected != localmenu.selected && localmenu.selected <= 9 && localmenu.selected > 0) {
								short s = ItemTable.equipped[localmenu.selected - 1][0];
								localmenu.engine.showItemInfo(s, ItemTable.equipped[localmenu.selected - 1][1], localmenu.cursorRow);
							}
							break;
						}
						localmenu.engine.switchPage(0);
						break;
					}
					case 4: // 背包
						if (!localmenu.closing) {
							// On the inventory page, key -1 or '2' (50) below index pageRows with
							// nothing open leaves the page. While closing, keys go to
							// handleConfirmKey.
							if (key != -1 && key != 50 || localmenu.selected >= localmenu.pageRows || confirmPending || dialogOpen) {
								short itemId = 0;
								if (dialogOpen && key != -6 && key != -5 && key != 53 && key != -7) {
									break;
								}
								int oldSelected = localmenu.selected;
								switch (key) {
								case -8: 
								case -7: 
									if (dialogOpen) {
										dialogOpen = false;
										break;
									}
									if (confirmPending) {
										confirmPending = false;
										break;
									}
									localmenu.engine.switchPage(0);
									break pageDone;
								case -6: 
								case -5: 
								case 53: 
									// Confirming an open message equips a kind-8 item in slot 7,
									// which is the replace case below. lastTick 3, meaning the
									// upgrade can be afforded, starts closing.
									if (dialogOpen) {
										dialogOpen = false;
										itemId = ItemTable.inventory[localmenu.selected][0];
										int kind;
										if ((kind = localmenu.player.itemInfo(itemId, 1, null)) == 8) {
											localmenu.player.equipSlot(7, localmenu.selected);
										}
										if (lastTick == 3) {
											localmenu.closing = true;
											confirmPending = false;
											localmenu.animFrame = 0;
										}
										break;
									}
									if (confirmPending) {
										itemDone: {
											if ((itemId = ItemTable.inventory[localmenu.selected][0]) != 0) {
												int kind;
												if ((kind = localmenu.player.itemInfo(itemId, 1, null)) > 0 && kind < 9) {
													if (kind == 8) {
														switch (localmenu.cursor2) {
														case 0: 
															// Kind-8 items fill slot 7 and then slot 8. With
															// both slots taken, a replace message is shown
															// instead.
															if (ItemTable.equipped[7][0] != 0 && ItemTable.equipped[8][0] != 0) {
																if (Tables.buffer[0] <= Tables.buffer[1]) {
																	String[] arrayOfString = { "" };
																	localmenu.player.itemInfo(ItemTable.equipped[7][0], 0, arrayOfString);
																	messageLines = localmenu.engine.wrapLines("您确定要替换吗?$1(替换后本物品将销毁)$", '|', 100);
																}
																dialogOpen = true;
																confirmPending = false;
																localmenu.animFrame = 0;
																localmenu.engine.acceptKeys = false;
																break;
															}
															localmenu.player.equipSlot(ItemTable.equipped[7][0] == 0 ? 7 : 8, localmenu.selected);
															break;
														default:
															break;
														}
													} else if (kind != 2 && kind != 7) {
														switch (localmenu.cursor2) {
														case 0: 
															localmenu.player.useItem(kind - 1, localmenu.selected);
															itemId = ItemTable.inventory[localmenu.selected][0];
															localmenu.engine.showItemInfo(itemId, ItemTable.inventory[localmenu.selected][2], 176);
															localmenu.cursor2 = -1;
															localmenu.selectionChanged = true;
															localmenu.animFrame = 0;
															localmenu.lastMoveTime = System.currentTimeMillis();
															break;
														case 1: 
															localmenu.engine.showItemInfo(itemId, ItemTable.inventory[localmenu.selected][2], 176);
															ItemTable.discard(localmenu.selected);
															itemId = ItemTable.inventory[localmenu.selected][0];
															localmenu.cursor2 = -1;
															break;
														default:
															break;
														}
													} else {
														switch (localmenu.cursor2) {
														case 0: 
															localmenu.player.useItem(kind - 1, localmenu.selected);
															itemId = ItemTable.inventory[localmenu.selected][0];
															localmenu.engine.showItemInfo(itemId, ItemTable.inventory[localmenu.selected][2], 176);
															localmenu.cursor2 = -1;
															localmenu.selectionChanged = true;
															localmenu.animFrame = 0;
															localmenu.lastMoveTime = System.currentTimeMillis();
															break;
														case 1: 
															// upgrading needs enough of attribute 10 and of item 166
															if (ItemTable.inventory[localmenu.selected][2] < 9) {
																if (localmenu.player.attributes[10] >= localmenu.upgradeCosts[ItemTable.inventory[localmenu.selected][2] / 4][1]) {
																	if (ItemTable.countItem(166) >= localmenu.upgradeCosts[ItemTable.inventory[localmenu.selected][2] / 4][0]) {
																		lastTick = 3;
																		dialogOpen = true;
																		localmenu.animFrame = 0;
																		confirmPending = false;
																		localmenu.engine.acceptKeys = false;
																		localmenu.labels2 = localmenu.engine.split(GameEngine.texts[25]);
																		messageLines = localmenu.engine.wrapLines(localmenu.labels2[3]
																				+ "$1"
																				+ localmenu.upgradeCosts[ItemTable.inventory[localmenu.selected][2] / 4][1]
																				+ "$" + localmenu.labels2[4]
																				+ "$1"
																				+ localmenu.upgradeCosts[ItemTable.inventory[localmenu.selected][2] / 4][0]
																				+ "$" + "个", '|', 100);
																		break;
																	}
																	lastTick = 1;
																	dialogOpen = true;
																	localmenu.animFrame = 0;
																	localmenu.engine.acceptKeys = false;
																	localmenu.labels2 = localmenu.engine.split(GameEngine.texts[25]);
																	messageLines = localmenu.engine.wrapLines(localmenu.labels2[2], '|', 100);
																	break;
																}
																lastTick = 2;
																dialogOpen = true;
																localmenu.animFrame = 0;
																localmenu.engine.acceptKeys = false;
																localmenu.labels2 = localmenu.engine.split(GameEngine.texts[25]);
																messageLines = localmenu.engine.wrapLines(localmenu.labels2[1], '|', 100);
																break;
															}
															dialogOpen = true;
															localmenu.engine.acceptKeys = false;
															localmenu.labels2 = localmenu.engine.split(GameEngine.texts[25]);
															messageLines = localmenu.engine.wrapLines(localmenu.labels2[0], '|', 100);
															break;
														case 2: 
															// Item info is shown before discard, while the slot
															// still holds the item. itemId is reread afterwards.
															localmenu.engine.showItemInfo(itemId, ItemTable.inventory[localmenu.selected][2], 176);
															ItemTable.discard(localmenu.selected);
															itemId = ItemTable.inventory[localmenu.selected][0];
															localmenu.cursor2 = -1;
															break;
														default:
															break;
														}
													}
												} else {
													if (kind >= 9 && kind < 13) {
														switch (localmenu.cursor2) {
														case 0: 
															localmenu.player.equip(localmenu.selected);
															break;
														case 1: 
															// Kinds 9 and 10 go to swordSlots[4], and kinds 11
															// and 12 to swordSlots[5].
															if (kind != 9 && kind != 10) {
																ItemTable.swordSlots[5] = localmenu.selected;
																localmenu.dirtyMask = 127;
															} else {
																ItemTable.swordSlots[4] = localmenu.selected;
																localmenu.dirtyMask = 127;
															}
															localmenu.cursor2 = -1;
															localmenu.selectionChanged = true;
															localmenu.animFrame = 0;
															localmenu.lastMoveTime = System.currentTimeMillis();
															break itemDone;
														case 2: 
															localmenu.engine.showItemInfo(itemId, ItemTable.inventory[localmenu.selected][2], 176);
															ItemTable.discard(localmenu.selected);
															itemId = ItemTable.inventory[localmenu.selected][0];
															localmenu.cursor2 = -1;
															// Discarding clears any sword slot that pointed at
															// this inventory index.
															if (ItemTable.swordSlots[4] == localmenu.selected) {
																ItemTable.swordSlots[4] = -1;
															}
															if (ItemTable.swordSlots[5] == localmenu.selected) {
																ItemTable.swordSlots[5] = -1;
															}
															break itemDone;
														case 3: 
															localmenu.cursor2 = -1;
															localmenu.selectionChanged = true;
															localmenu.animFrame = 0;
															localmenu.lastMoveTime = System.currentTimeMillis();
															break itemDone;
														default:
															break itemDone;
														}
													} else {
														switch (localmenu.cursor2) {
														case 0: 
															localmenu.engine.showItemInfo(itemId, ItemTable.inventory[localmenu.selected][2], 176);
															ItemTable.discard(localmenu.selected);
															itemId = ItemTable.inventory[localmenu.selected][0];
															localmenu.cursor2 = -1;
															break itemDone;
														case 1: 
															break;
														default:
															break itemDone;
														}
													}
													localmenu.cursor2 = -1;
													localmenu.selectionChanged = true;
													localmenu.animFrame = 0;
													localmenu.lastMoveTime = System.currentTimeMillis();
												}
											}
										}
										confirmPending = false;
										break;
									}
									if ((itemId = ItemTable.inventory[localmenu.selected][0]) != 0) {
										localmenu.selectionChanged = false;
										localmenu.cursor2 = 0;
										confirmPending = true;
										int kind;
										// Option lists depend on the kind: 9–12 use texts[17],
										// other kinds 1–8 use texts[23], 2 and 7 use texts[15],
										// and anything else uses texts[16].
										if ((kind = localmenu.player.itemInfo(itemId, 1, null)) != 2 && kind != 7) {
											if (kind >= 9 && kind < 13) {
												localmenu.labels2 = localmenu.engine.split(GameEngine.texts[17]);
												break;
											}
											if (kind != 2 && kind != 7 && kind > 0 && kind < 9) {
												localmenu.labels2 = localmenu.engine.split(GameEngine.texts[23]);
												break;
											}
											localmenu.labels2 = localmenu.engine.split(GameEngine.texts[16]);
											break;
										}
										if (kind == 8) {
											localmenu.labels2 = localmenu.engine.split(GameEngine.texts[11]);
											break;
										}
										localmenu.labels2 = localmenu.engine.split(GameEngine.texts[15]);
									}
									break;
								case -4: 
								case 54: 
									if (!confirmPending && localmenu.selected < 6 * localmenu.pageRows - 1) {
										localmenu.selected++;
										localmenu.selectionChanged = true;
										localmenu.animFrame = 0;
										localmenu.lastMoveTime = System.currentTimeMillis();
									}
									break;
								case -3: 
								case 52: 
									if (!confirmPending) {
										if (localmenu.selected > 0) {
											localmenu.selected--;
										}
										localmenu.selectionChanged = true;
										localmenu.animFrame = 0;
										localmenu.lastMoveTime = System.currentTimeMillis();
									}
									break;
								case -2: 
								case 56: 
									if (!confirmPending) {
										// The grid has six columns. Moving down adds 6 while
										// selected < 30; for example, 24 becomes 30 and 30 stays.
										if ((localmenu.selected + 6) / 6 <= 5) {
											localmenu.selected += 6;
										}
										localmenu.selectionChanged = true;
										localmenu.animFrame = 0;
										localmenu.lastMoveTime = System.currentTimeMillis();
										break;
									}
									if (localmenu.cursor2 < localmenu.labels2.length - 1) {
										localmenu.cursor2++;
										break;
									}
									localmenu.cursor2 = 0;
									break;
								case -1:
								case 50:
									if (!confirmPending) {
										if (localmenu.selected / 6 > 0) {
											localmenu.selected -= 6;
											localmenu.selectionChanged = true;
											localmenu.animFrame = 0;
											localmenu.lastMoveTime = System.currentTimeMillis();
										}
										break;
									}
									if (localmenu.cursor2 > 0) {
										localmenu.cursor2--;
										break;
									}
									localmenu.cursor2 = localmenu.labels2.length - 1;
									break;
								default: 
									localmenu.engine.requestRepaint();
									break;
								}
								// The itemId reload is limited to 6 * pageRows cells. Outside that
								// range the id from earlier in this key is used.
								if (localmenu.selected < ItemTable.inventorySize && !dialogOpen && oldSelected != localmenu.selected) {
									if (localmenu.selected < 6 * localmenu.pageRows) {
										itemId = ItemTable.inventory[localmenu.selected][0];
									}
									localmenu.engine.showItemInfo(itemId, ItemTable.inventory[localmenu.selected][2], 176);
								}
								break;
							}
							localmenu.engine.switchPage(0);
							break;
						}
						localmenu.handleConfirmKey(key);
						break;
					case 5: {
						if (key != -1 && key != 50 || localmenu.selected != 0 || confirmPending) {
							switch (key) {
							case -8: 
							case -7: {
								localmenu.engine.switchPage(0);
								localmenu.lineScroll = 0;
								localmenu.engine.textScroll = 0;
								break;
							}
							case -2: 
							case 56: 
								localmenu.selected = localmenu.selected < 1 ? localmenu.selected + 1 : 1;
								// lineScroll and textScroll move in opposite directions. The limit
								// is -((lines * lineHeight - capturedCount) / lineHeight + 1). For
								// example, 20 lines of height 12 with capturedCount 120 allow
								// scrolling to -11.
								if (localmenu.selected == 1
										&& localmenu.lineScroll > -((localmenu.lines.length * localmenu.engine.lineHeight
												- localmenu.capturedCount) / localmenu.engine.lineHeight + 1)) {
									localmenu.lineScroll--;
									localmenu.engine.textScroll++;
								}
								break;
							case -1: 
							case 50: 
								if (localmenu.selected == 1 && localmenu.lineScroll < 0) {
									localmenu.lineScroll++;
									localmenu.engine.textScroll--;
								}
								localmenu.selected = localmenu.selected >= 1 ? localmenu.selected - 1 : 0;
								break;
							default:
								break;
							}
							break;
						}
						localmenu.engine.switchPage(0);
						localmenu.lineScroll = 0;
						localmenu.engine.textScroll = 0;
						break;
					}
					case 6: 
						// An answer of 1 from the prompt leaves the menu. Any other answer is
						// cleared every frame.
						if (localmenu.engine.answer == 1) {
							localmenu.accessStat(0, 6, true);
							localmenu.resetMenu();
							localmenu.pageIndex = 0;
							localmenu.setPage(0);
							localmenu.selected = -1;
							localmenu.engine.answer = 0;
							break;
						}
						localmenu.engine.answer = 0;
						if (!localmenu.active2) {
							// Key -1 or '2' (50) at option 0 leaves the page. While active2 is
							// set, keys go to handleSubMenuKey.
							if (key != -1 && key != 50 || localmenu.selected >= 1) {
								localmenu.selected = localmenu.engine.moveCursor(localmenu.selected,
										localmenu.engine.split(GameEngine.texts[1]).length, key, 28);
								switch (key) {
								case -8: 
								case -7: 
									localmenu.engine.switchPage(0);
									break;
								case -6: 
								case -5: 
								case 53: 
									switch (localmenu.selected) {
									case 0: {
										localmenu.dirtyMask = 127;
										localmenu.pageIndex = 0;
										localmenu.setPage(0);
										localmenu.selected = -1;
										localmenu.engine.requestRepaint();
										localmenu.player.resume();
										localmenu.accessStat(0, 6, true);
										break pageDone;
									}
									case 1: 
										localmenu.active2 = true;
										localmenu.selected = 0;
										break pageDone;
									case 2: 
										if (localmenu.toggleSetting()) {
											localmenu.engine.showMessage(GameEngine.pickLine(GameEngine.texts[4], 4), null, 1, 8);
										} else {
											localmenu.engine.showMessage(GameEngine.pickLine(GameEngine.texts[4], 5), null, 1, 8);
										}
										localmenu.dirtyMask = 127;
										break;
									case 3: 
										localmenu.engine.helpLines = localmenu.engine.wrapText(GameEngine.texts[3], GameEngine.screenHeight - 8);
										localmenu.helpState[0] = 0;
										localmenu.engine.showHelp = true;
										break pageDone;
									case 4: 
										localmenu.dirtyMask = 127;
										localmenu.engine.requestRepaint();
										if (localmenu.engine.answer == 0) {
											localmenu.engine.showPrompt(localmenu.engine.getText(4, 17), 4);
										}
										break pageDone;
									default:
										break;
									}
									localmenu.engine.requestRepaint();
									break;
								default:
									break;
								}
								break;
							}
							localmenu.engine.switchPage(0);
							localmenu.active2 = false;
							break;
						}
						localmenu.handleSubMenuKey(key);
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
				switch (this.eventCount) {
				case 0: 
					spawnEffect(1, true);
					this.menuStep = 0;
					return false;
				case 1: 
					advanceQueue(1);
					// Step 1 repeats each frame until menuStep equals the number of active
					// sprites.
					if (this.menuStep == activeSprites.size()) {
						this.eventCount++;
						this.scrollIndex = 2;
					}
					return false;
				case 2: {
					int index = this.scrollIndex;
					while (index < gridData.length) {
						// count the active sprites that do not belong to this entry
						int missing = 0;
						for (int m = 0; m < activeSprites.size()
								&& index != ((Sprite) activeSprites.elementAt(m)).info[7]; m++) {
							missing++;
						}
						// Only entries that no active sprite claims through info[7] get a script
						// run here.
						if (missing == activeSprites.size()) {
							StatusRecord localStatusRecord = new StatusRecord(index, 1,
									cellAt(-1, index, 0, false), null);
							commandQueue.addElement(localStatusRecord);
							runCommand(localStatusRecord);
							if (gridData[localStatusRecord.x] != null
									&& localStatusRecord.count != gridData[localStatusRecord.x].length) {
								commandQueue.addElement(localStatusRecord);
								accessStat(0, 13, true);
							}
						}
						index++;
						this.scrollIndex++;
					}
					if (this.scrollIndex == gridData.length) {
						accessStat(0, 3, true);
						this.eventCount = 0;
						this.scrollIndex = 0;
						break;
					}
					return false;
				}
				default:
					break;
				}
				// Value 7 sets bits 0 to 2, including the rebuild bit 1.
				dirtyMask |= 7;
			}
			player.startLevel();
			accessStat(0, 4, true);
		}
		// Stats 4 and 5 are countdowns that lose one per frame handled here. A value of 1 fires
		// spawnEffect(8, m == 5) on this frame, and a value of 0 never fires.
		for (int m = 4; m <= 5; m++) 
		{
			int remaining;
			if ((remaining = accessStat(m, 0, false)) > 0) 
			{
				remaining--;
				accessStat(m, remaining, true);
				if (remaining <= 0) 
				{
					spawnEffect(8, m == 5);
				}
			}
		}
		// The sprite list is rebuilt in the order: player, active sprites, activeList, effects.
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
}
