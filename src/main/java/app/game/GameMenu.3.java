package app.game;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenu implements MenuPart {
	protected GameEngine engine;
	protected Vector entries; // Sprites in drawing order
	protected short[] cells;
	protected byte[] flags;
	protected byte[] tileSize = new byte[] { 16, 16 }; // Tile size
	protected int[] bitMasks; // Bit-masks
	protected short[] coords;
	protected static short[][] tileTable;
	protected String[][] labels3;
	protected static int[][] gridData;
	protected static int[][] bitmap; // The map
	protected short[] viewport;
	protected byte dirtyMask = 127;
	private short[] bounds; // Scroll limits
	private short[] altTiles;
	int menuKind;
	private boolean idle = true;

	private static byte[][] cellData;
	static short[][] cellExtras;

	private static byte[][] extraData;

	private static boolean[] visited;
	protected static int[] counters = new int[4];
	protected ItemTable player; // The protagonist
	protected static Vector activeSprites;
	protected static Vector activeList;
	protected Vector effects;
	static byte[][] directions = new byte[][] {
			{ 0, 1, },
			{ 1, 0, },
			{ 0, -1, },
			{ -1, 0 }
	};
	public short[][] costTable = new short[][] {
			{ 2, 200, 50 },
			{ 5, 500, 20 },
			{ 10, 1000, 10 },
	};
	public int coinCount = 0;
	int cursor;
	static short[][] emptyTable = new short[0][];
	short[] frames;
	short[] auxFrames;
	boolean active3;
	boolean dirty2 = false;
	Vector commands = new Vector();
	static boolean muted = false;
	boolean busy;
	private int activeCount;
	private String[] labels;
	private int lineCount; // Index of the next message slot
	private int frameIndex2;
	private int[] counts; // Tick counters of the last informative messages
	private Image background; // Background image
	private boolean bufferValid;
	private short bufferWidth;
	private short bufferHeight;
	private short cellWidth; // Grid cell size
	private short cellHeight;
	private short halfTileWidth;
	private short halfHeight;
	private int drawnTiles;
	private int menuStep;
	static boolean autoScroll = true;
	private int eventCount; // Number of events added

	public boolean dimmed;
	private int auxCounter;
	int auxStep;
	public static byte currentSide = -1;
	int pageCounts[];
	int bonusCount;

	private boolean enterLevel(int mapIndex, int startX, int startY, int facingDir) {
		if (engine.canEnter(mapIndex, this, true)) {
			switch (flags[0]) {
				case 2:
					// Derived tile sizes are scaled from flags[10]. For example, flags[10]=44
					// gives 44*24/44=24. The result must fit in a byte.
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
			accessStat(2, mapIndex, true);
			counters[2] = 0;
			if (tileTable[1].length > 0) {
				short spriteId = tileTable[1][0];
				if (startX >= 0) {
					player.place(startX, startY, spriteId, 0, 2);
				} else {
					player.image = GameEngine.images[spriteId];
					player.info = GameEngine.spriteInfo[spriteId];
					player.reset();
				}
				player.setFacing(facingDir, 0);
			}
			// Per-level lists are emptied before the map is scanned again for sprites.
			activeSprites.removeAllElements();
			activeList.removeAllElements();
			effects.removeAllElements();
			Registry.clear();
			if (labels != null) {
				for (int i = 0; i < labels.length; i++) {
					labels[i] = "";
				}
			}
			if (!visited[mapIndex]) {
				visited[mapIndex] = true;
				if (cellData[mapIndex] == null) {
					cellData[mapIndex] = new byte[gridData.length];
					extraData[mapIndex] = new byte[gridData.length];
					if (cellExtras[mapIndex] == null) {
						cellExtras[mapIndex] = new short[gridData.length];
					}
					// On the first visit every code starts in state 1.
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
				eventCount = 0;
			}
			for (int r = 0; r < bitmap.length; r++) {
				for (int c = 0; c < bitmap[r].length; c++) {
					// Each map word packs a spawn id and a code id at bit offsets flags[3] and
					// flags[4]. A value of 0 means none. spawnId is 1-based into tileTable[1].
					int spawnId = bitmap[r][c] >> flags[3] & bitMasks[2];
					int codeId = bitmap[r][c] >> flags[4] & bitMasks[3];
					if (spawnId > 0 || codeId > 0) {
						Sprite temp = null;
						if (spawnId > 0) {
							short spriteId = tileTable[1][spawnId - 1];
							int info;
							// Bits 4 to 9 of the sprite info pick the class. A value of 40 or more
							// needs animation.
							if (((info = GameEngine.spriteInfo[spriteId]) >> 4 & 63) >= 40) {
								temp = new AnimatedSprite(this, 0, 0);
							} else {
								temp = new Sprite(this, 0, 0);
							}
							temp.place(c, r, spriteId, codeId, 2);
							activeSprites.addElement(temp);
							addSprite(temp);
						}
						if (codeId > 0) {
							Sprite temp2;
							(temp2 = new Sprite(this, 0, 0)).place(c, r, -1, codeId, 3);
							activeSprites.addElement(temp2);
							// A code marker is released at once if a sprite already stands on its
							// cell, or if that code's cellData state is 8 or more.
							if (temp != null || cellData[mapIndex][codeId] >= 8) {
								temp2.release();
							}
						}
					}
				}
			}
			activeCount = activeSprites.size();
			// Forces the tile buffer to be rebuilt on the next draw.
			bufferValid = false;
			return true;
		} else {
			String[] params;
			(params = new String[1])[0] = mapIndex + "";
			engine.showDialog(GameEngine.getText(GameEngine.texts[9], params), null, 1, 8);
			idle = true;
			return false;
		}
	}

	public final void showMessage(String message) {
		String[] words = TextUtil.split(Main.strings.lookup(message), '|', GameEngine.wrapWidth);
		// Messages use a ring of 10 slots. If the previous message is still young, the new one
		// starts its counter below zero so it stays on screen longer.
		counts[lineCount] = 0;
		if (counts[frameIndex2] < TextUtil.lineWidth + 5) {
			counts[lineCount] = -TextUtil.lineWidth + 5;
		}
		// Only the first wrapped row is kept.
		labels[lineCount] = words[0]; // First row
		if (lineCount < 9) {
			frameIndex2 = lineCount++;
		} else {
			frameIndex2 = lineCount;
			lineCount = 0;
		}
	}

	private void updateMessages() {
		for (int i = 0; i < counts.length; i++) {
			// Each call ages a message by 2. It is cleared once it reaches frameLimit/3.
			if (counts[i] < GameEngine.frameLimit / 3) {
				counts[i] += 2;
			} else {
				counts[i] = 0;
				labels[i] = "";
			}
		}
	}

	final Sprite findHitSprite(int centerX, int centerY, int offsetX, int offsetY, Sprite protagonist, boolean mustBeHit) {
		short[] tile;
		short originX = (tile = pixelToTile(centerX, centerY, (short[]) null, false))[0];
		short originY = tile[1];
		int centerGridX = tile[0] / tileSize[0];
		int centerGridY = tile[1] / tileSize[1];
		short[] box;
		// The probe is a 16x16 box around the point. If it pokes outside the map, it counts as a
		// hit on the protagonist, which blocks movement.
		if ((box = new short[] {
				(short) (tile[0] - 8),
				(short) (tile[1] - 8),
				(short) (tile[0] + 8),
				(short) (tile[1] + 8)
		})[0] >= 0 && box[1] >= 0 && box[2] < viewport[10] * tileSize[0]
				&& box[3] < viewport[11] * tileSize[1]) {
			// Only the protagonist picks up effects marked with attrs[5] == 255.
			if (protagonist == this.player) {
				for (int i = 0; i < this.effects.size(); i++) {
					Sprite temporal;
					if ((temporal = (Sprite) this.effects.elementAt(i)) != protagonist && temporal.image != null
							&& temporal.attrs[5] == 255 && temporal.overlaps(box)) {
						if (this.player.hasRoom(temporal.data[5], 0)) {
							String[] temp;
							(temp = new String[] { "" })[0] = "";
							this.player.take(temporal.data[5], 0, temp);
							this.engine.messageLog.add("获得" + temp[0]);
							temporal.release();
						} else {
							((Turret) temporal).active = false;
							this.showMessage("背包已满");
						}
					}
				}
				for (int i = 0; i < activeSprites.size(); i++) {
					Sprite temporal;
					if ((temporal = (Sprite) activeSprites.elementAt(i)) != protagonist
							&& temporal.getCategory() != 40 && temporal.overlaps(box)) {
						// A visible sprite is returned as the hit. An invisible one only counts if
						// it can be claimed, and then it also queues a status record.
						if (temporal.image != null) {
							return temporal;
						}
						if (temporal.claim(4)) {
							StatusRecord temporal2 = new StatusRecord(temporal.data[7],
									4, cellAt(-1, temporal.data[7],
											0, false),
									temporal);
							commands.addElement(temporal2);
							accessStat(0, 13, true);
							return temporal;
						}
					}
				}
			} else if (this.player.overlaps(box)) {
				return this.player;
			}
			byte halfW = (byte) (tileSize[0] >> 1);
			byte halfH = (byte) (tileSize[1] >> 1);
			// dx and dy say which side of the cell centre the point lies on. Only the 2x2 block of
			// cells toward that side is tested: columns g-1 and g when dx<=0, or g and g+1 when
			// dx>0.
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
								// The tile field is doubled, so field value v gives cellIndex 2v.
								// coords holds one pair per tile: coords[2v-2] is the drawn tile
								// and coords[2v-1] is its corner mask. For example, v=3 gives
								// coords[4] and coords[5]. A field of 0 gives cellIndex 0, which
								// counts as solid.
								if ((cellIndex = (bitmap[gridY][gridX] >> flags[1] & bitMasks[0]) << 1) >= 2) {
									// The low four bits mark blocked quarters of the cell, so 15
									// means the whole cell blocks.
									if (coords[cellIndex - 1] == 15) { // All corners closed
										return protagonist;
									}
									if (coords[cellIndex - 1] != 0) {
										// Each set bit blocks one quarter of the cell, shrunk by 2
										// px on every side. With 16 px tiles, an 8x8 quarter
										// becomes a 4x4 box.
										for (int corner = 0; corner < 4; ++corner) {
											if ((coords[cellIndex - 1] >> corner & 1) != 0) {
												short[] cornerBox;
												(cornerBox = new short[4])[0] = (short) (left + x * tileSize[0]
														+ corners[corner][0] + 2);
												cornerBox[1] = (short) (top + corners[corner][1] + 2);
												cornerBox[2] = (short) (cornerBox[0] + halfW - 4);
												cornerBox[3] = (short) (cornerBox[1] + halfH - 4);
												if (GameEngine.intersects(box, cornerBox)) {
													return protagonist;
												}
											}
										}
									}
								} else {
									return protagonist;
								}
							}
						}
					}
				}
				// left stays fixed per row while top moves down one tile, so the loop walks the
				// 2x2 block row by row.
				top += tileSize[1];
			}
			return null;
		} else {
			return protagonist;
		}
	}

	public final boolean isPassable(int tileX, int tileY) {
		int cellIndex;
		// Same pair layout as in findHitSprite. A cell is passable only if it has a tile and its
		// corner mask is 0. There is no bounds check, so tileX and tileY must lie inside bitmap.
		if ((cellIndex = (bitmap[tileY][tileX] >> flags[1] & bitMasks[0]) << 1) < 2) {
			return false;
		} else if ((coords[cellIndex - 1] & 15) == 0) {
			return true;
		} else {
			return false;
		}
	}

	private void drawBackdrop(Graphics g, int scrollX, int scrollY, int w,
			int h, int x, int y) {
		if (g == null) {
			return;
		}

		g.setClip(x, y, w, h);
		g.drawImage(this.background, x - scrollX, y - scrollY, 0);
	}

	private void drawTiles(Graphics g, int startR, int startC, int endR,
			int endC) {
		if (bitmap == null) {
			return;
		}
		// Set coordinates for initial grid cell
		int drawX = startR * this.cellWidth % this.bufferWidth;
		int drawY = startC * this.cellHeight % this.bufferHeight;

		for (int row = startC; row <= endC && row < bitmap.length; ++row) {
			int tileX = drawX;

			for (int col = startR; col <= endR && col < bitmap[row].length; ++col) {
				int cellIndex;
				if ((cellIndex = (bitmap[row][col] >> flags[1] & this.bitMasks[0]) << 1) > 0
						&& cellIndex <= coords.length) {
					TextUtil.drawTile(g, this.coords[cellIndex - 2], tileX
							+ this.halfTileWidth, drawY + this.halfHeight,
							this.altTiles, 0);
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

	final short[] offsetByDirection(int originX, int originY, int magnitude,
			int direction) {
		// directions gives index 0 as +y, 1 as +x, 2 as -y and 3 as -x. The result lives in the
		// shared viewport array and is overwritten by the next call.
		int deltaX = magnitude * directions[direction][0];
		int deltaY = magnitude * directions[direction][1];
		// Each term is divided separately, so each truncates on its own.
		int transformedX = deltaX * flags[6] / flags[11] + deltaY * flags[9]
				/ flags[11];
		int transformedY = deltaY * flags[8] / flags[11] + -deltaX * flags[7]
				/ flags[11];
		viewport[0] = (short) (originX + transformedX);
		viewport[1] = (short) (originY + transformedY);
		return viewport;
	}

	final short[] tileToPixel(int tileX, int tileY, short[] out) {
		if (out == null) {
			out = viewport;
		}
		out[0] = (short) (flags[6] * tileX + flags[9] * tileY);
		// The Y axis counts columns from the far side, using viewport[10]-tileX-1. The half-cell
		// offsets below give the centre of the cell.
		out[1] = (short) (flags[8] * tileY + flags[7] * (viewport[10] - tileX - 1));
		if (flags[0] == 5) {
			out[0] = (short) (out[0] + (flags[10] >> 1));
		}
		out[0] = (short) (out[0] + (flags[10] >> 1));
		out[1] = (short) (out[1] + (flags[11] >> 1));
		return out;
	}

	/**
	 * out is ignored and the result always goes into viewport. If printing is true, it returns
	 * whole tile indices, with -1 for negatives. Otherwise it returns positions scaled by
	 * tileSize, which findHitSprite later divides back into tile indices.
	 */
	final short[] pixelToTile(int pixelX, int pixelY, short[] out, boolean printing) {
		int value = 0;
		short[] result = this.viewport;
		value = flags[7] * pixelX + flags[6] * pixelY
				- this.viewport[10] * flags[7] * flags[6];
		if (!printing) {
			value *= tileSize[1];
		}
		if (value < 0 && printing) {
			result[1] = -1;
		} else {
			result[1] = (short) (value / (flags[7] * flags[9] + flags[6] * flags[8]));
		}
		if (flags[0] == 5) {
			pixelX -= flags[10] >> 1;
		}
		value = flags[8] * pixelX - flags[9] * pixelY + flags[9] * flags[7]
				* this.viewport[10];
		if (!printing) {
			value *= tileSize[0];
		}
		if (value < 0 && printing) {
			result[0] = -1;
		} else {
			result[0] = (short) (value / (flags[6] * flags[8] + flags[9] * flags[7]));
		}

		return result;
	}

	final boolean scrollView(int targetX, int targetY, boolean isPixel, boolean forced) {
		if (isPixel) {
			tileToPixel(targetX, targetY, this.viewport);
			targetX = this.viewport[0];
			targetY = this.viewport[1];
		}

		short firstX = this.viewport[6];
		short firstY = this.viewport[7];
		// Operator precedence makes this (bounds[2]+bounds[0])>>1, the centre of the bounds. With
		// bounds 0..176 and target 50, the offset is 88-50=38. It is then clamped to bounds[0]=0.
		viewport[6] = (short) ((bounds[2] + bounds[0] >> 1) - targetX); // Calculate scroll
		if (this.viewport[6] > this.bounds[0]) {
			// Avoid the viewport to scroll outside of the canvas
			this.viewport[6] = bounds[0];
		}

		// The second clamp keeps the map's far edge from entering the view. It wins over the first
		// clamp when the map is narrower than the view.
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
				// The visible cell range rounds the end upward so partly shown cells are redrawn.
				// It is then clamped to 0..map size.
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
				// For other projections the whole map is marked for redraw.
				short[] view = this.viewport;
				this.viewport[3] = 0;
				view[2] = 0;
				this.viewport[4] = this.viewport[10];
				this.viewport[5] = this.viewport[11];
			}
			this.viewport[12] = (short) targetX;
			this.viewport[13] = (short) targetY;
			this.dirtyMask = (byte) (this.dirtyMask | 5);
			return true;
		} else {
			this.viewport[12] = (short) targetX;
			this.viewport[13] = (short) targetY;
			return false;
		}
	}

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

	private void advanceQueue(int step) {
		// Resumes from menuStep. It stops for good if a sprite's advance returns true, and it
		// pauses after one step while commands are queued.
		for (int i = this.menuStep; i < activeSprites.size(); ++i) {
			if (((Sprite) activeSprites.elementAt(i)).advance(1)) {
				this.menuStep = activeSprites.size();
				return;
			}

			if (commands.size() > 0) {
				++this.menuStep;
				return;
			}

			++this.menuStep;
		}

	}

	private void notifySprites(int event) {
		// The first sprite that handles the event ends the search. The order is activeSprites,
		// then activeList, then effects.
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

	private void spawnEffect(int mode, boolean status) {
		int cell = accessStat(1, 0, false);
		if (status) {
			if (gridData != null) {
				StatusRecord temp;
				temp = new StatusRecord(0, mode, cellAt(-1, 0,
						0, false), null);
				this.commands.addElement(temp);
				accessStat(0, 13, true);
			}
		} else {
			// Without status, the lookup tables are replaced by single-entry tables built from the
			// engine's shared ones.
			labels3 = new String[1][];
			gridData = new int[1][];
			labels3[0] = GameEngine.texts;
			gridData[0] = GameEngine.gridSizes;
			runCommand(new StatusRecord(0, mode, cell, null));
		}
		eventCount++;
	}

	public final void restart() {
		// The engine stays suspended while it steps through states 2, 20, 60 and 80 and reapplies
		// the saved values in this order. It is resumed just before the final state change.
		engine.suspended = true;
		engine.setState(2);
		background = null;
		engine.setMode((byte) 100);
		engine.attachMenu(this);
		engine.setState(20);
		engine.setFlag(11, engine.optionC, false);
		engine.setFlag(10, engine.optionD, false);
		engine.setState(60);
		engine.apply(engine.savedX);
		engine.apply(engine.savedY);
		engine.apply(engine.savedZ);
		engine.apply(engine.savedM);
		engine.apply(engine.savedL);
		for (int i = 0; i < engine.savedK.length; i++) {
			engine.apply(engine.savedK[i]);
		}
		engine.apply(engine.savedB);
		engine.apply(engine.savedA);
		engine.apply(engine.savedW);
		engine.apply(engine.savedG);
		engine.apply(engine.savedH);
		engine.apply(engine.savedI);
		engine.setState(80);
		engine.setFlag(12, engine.optionE, false);
		engine.setFlag(13, engine.optionF, false);
		engine.setFlag(0, engine.optionV, true);
		engine.suspended = false;
		engine.setState(-1);
		eventCount = 0;
	}
}
