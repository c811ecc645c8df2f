/*
 * Loads one level from a binary stream into a tile grid, an object list, two typed entity tables,
 * action sequences, a string table and pairs, and creates the level's script events and NPCs in
 * GameCanvas. It draws the map through a wrapping off-screen tile buffer one tile larger than the
 * screen on each axis, so only tile columns or rows that newly scroll into view are redrawn before
 * up to four slices are copied to the screen. render draws the world and then runs the step of the
 * current action sequence chosen by its secondary type: walking, camera pans, dialog pages,
 * full-screen text, moving another unit, scrolling text or waiting. load must run before any
 * drawing, and the static sheets, tilesImage and tileGraphics must be set by then.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
	/**
	 * Source of tile frames that drawTileRange paints into the tile buffer.
	 */
	public static MenuRenderer tileSheet;
	/**
	 * Source of the frames drawn for map objects, indexed by the low 7 bits of objectFlags.
	 */
	public static MenuRenderer spriteSheet;
	public byte tileRows;
	public byte tileCols;
	public short objectCount;
	private byte levelIndex;
	/**
	 * Indexed [col][row]; bit 128 blocks walking, bit 64 and bit 32 select horizontal and vertical
	 * mirroring, and the low 5 bits pick one of 32 tile frames.
	 */
	public byte[][] tileGrid;
	/**
	 * Object positions are in tiles; drawWorld interleaves them with the player by row, so the
	 * layering is only right when objects come in increasing row order.
	 */
	public byte[] objectX;
	public byte[] objectY;
	/**
	 * Bit 7 marks an object as drawn and the low 7 bits are its sprite frame.
	 */
	public byte[] objectFlags;
	public byte cursorX;
	public byte cursorY;
	public byte sequenceCount;
	private byte entityCount;
	private byte secondaryCount;
	private byte stringCount;
	/**
	 * One byte array per sequence; actionIds holds indexes into the secondary tables, picked by
	 * player.actionIndex and GameCanvas.scriptStep.
	 */
	public byte[][] actionData;
	public byte[][] actionIds;
	public byte[] entityType;
	public byte[] secondaryType;
	public byte[] entityParam;
	public byte[] entityExtraA;
	public byte[] entityExtraB;
	public byte[] entityExtraC;
	public byte[] secondaryParam;
	public byte[] secondaryExtraA;
	public byte[] secondaryExtraB;
	public byte[] secondaryExtraC;
	public String stringTable;
	/**
	 * Start and inclusive end char positions of each '|'-separated string, so a string is
	 * stringTable.substring(start, end + 1).
	 */
	public short[] stringStart;
	public short[] stringEnd;
	/**
	 * Read as one byte whose high nibble becomes pairFlags and low nibble the count, so at most 15
	 * pairs.
	 */
	public byte pairCount;
	public byte pairFlags;
	public byte[] pairA;
	public byte[] pairB;
	byte formatVersion;
	byte formatFlags;
	static String hudTextA;
	static String hudTextB;
	static String hudTextC;
	static String hudTextD;
	static String hudTextE;
	static String hudTextF;
	/**
	 * Tile and sub-tile split of the camera's pixel position, recomputed by updateCamera each
	 * frame.
	 */
	byte cameraTileX;
	byte cameraTileY;
	int cameraLeft;
	int cameraTop;
	/**
	 * Pixel position of the player; the camera centres on it unless cameraMode is 1.
	 */
	int focusX;
	int focusY;
	boolean active = true;
	byte cameraOffsetX;
	byte cameraOffsetY;
	public static int screenWidth;
	public static int screenHeight;
	public static int tileWidth;
	public static int tileHeight;
	public static int viewX;
	public static int viewY;
	/**
	 * Inclusive tile range currently held in the wrapping tile buffer; drawVisibleChunks compares
	 * the view against it to find what to redraw.
	 */
	private static int cachedStartCol;
	private static int cachedStartRow;
	private static int cachedEndCol;
	private static int cachedEndRow;
	public static Image tilesImage;
	public static Graphics tileGraphics;
	public static int viewWidthPx;
	public static int viewHeightPx;
	/**
	 * The buffer's size in tiles and pixels, one tile more than the view on each axis.
	 */
	public static final int chunkCols;
	public static final int chunkRows;
	public static final int chunkWidthPx;
	public static final int chunkHeightPx;
	/**
	 * Added to every blit destination in drawImageRegion, shifting the whole map drawing.
	 */
	public int offsetX;
	public int offsetY;
	/**
	 * Frames left in a wait step (type 27); render ends the step when it reaches 0.
	 */
	static byte waitTimer;
	static String dialogSpeaker;
	static short bottomBarHeight;
	static short dialogMargin;
	static short dialogBoxY;
	byte cachedTileX;
	byte cachedTileY;
	byte cachedFlagA;
	byte cachedFlagB;
	/**
	 * Letterbox slide state: slideX is the top bar height and slideY the bottom bar height,
	 * stepped by drawSlide.
	 */
	byte slideStepX;
	byte slideStepY;
	short slideX;
	short slideY;
	short slideTargetX;
	short slideTargetY;
	byte slideSteps;
	boolean slideActive;
	byte slideMode;
	static String[] wrappedLines;
	byte panelHeight;
	int textY;
	/**
	 * Dialog text reveal: phase 0 widens the first line's clip by textSlideX, phase 1 widens the
	 * second line's clip by textSlideY, phase 2 shows everything.
	 */
	short textSlideX = 0;
	short textSlideY = 0;
	byte textPhase = 0;
	byte toggleFlag = 0;

	/**
	 * Sections must be read in this exact order since there are no offsets: header, grid, objects,
	 * entities, secondaries, sequences, strings, pairs, scripts, NPCs.
	 */
	public void load(InputStream stream, byte levelIndex) throws IOException {
		this.levelIndex = levelIndex;
		DataInputStream input = new DataInputStream(stream);
		formatVersion = input.readByte();
		formatFlags = input.readByte();
		// Width comes first, then height, both as signed bytes, so a stored size of 128 or more
		// gives a negative array size and an exception.
		tileGrid = new byte[tileCols = input.readByte()]
				[tileRows = input.readByte()];
		// Transposes the row-major stored grid into [col][row]; with 3 columns, raw index 4 lands
		// at col 1, row 1.
		byte[] rawGrid = new byte[tileCols * tileRows];
		input.readFully(rawGrid);
		// the grid is stored row by row
		int index = 0;
		for (byte row = 0; row < tileRows; ++row) {
			for (byte col = 0; col < tileCols; ++col) {
				tileGrid[col][row] = rawGrid[index++];
			}
		}
		// Each object is three bytes: x tile, y tile, flags.
		objectX = new byte[objectCount = input.readShort()];
		objectY = new byte[objectCount];
		objectFlags = new byte[objectCount];
		for (int obj = 0; obj < objectCount; ++obj) {
			objectX[obj] = input.readByte();
			objectY[obj] = input.readByte();
			objectFlags[obj] = input.readByte();
		}
		// Three column counts follow the record count; only the first N records carry each extra
		// byte, e.g. with extraACount 2, entities 0 and 1 read an extraA byte and later ones do
		// not. The param byte is absent for type 1.
		entityCount = input.readByte();
		byte extraACount = input.readByte();
		byte extraBCount = input.readByte();
		byte extraCCount = input.readByte();
		entityType = new byte[entityCount];
		entityParam = new byte[entityCount];
		entityExtraA = new byte[extraACount];
		entityExtraB = new byte[extraBCount];
		entityExtraC = new byte[extraCCount];
		for (byte n = 0; n < entityCount; ++n) {
			entityType[n] = input.readByte();
			if (entityType[n] != 1) {
				entityParam[n] = input.readByte();
			}
			if (n < extraACount) {
				entityExtraA[n] = input.readByte();
			}
			if (n < extraBCount) {
				entityExtraB[n] = input.readByte();
			}
			if (n < extraCCount) {
				entityExtraC[n] = input.readByte();
			}
		}
		// Same layout as the entity section, except the param byte is absent for both type 1 and
		// type 16.
		secondaryCount = input.readByte();
		byte secondaryACount = input.readByte();
		byte secondaryBCount = input.readByte();
		byte secondaryCCount = input.readByte();
		secondaryType = new byte[secondaryCount];
		secondaryParam = new byte[secondaryCount];
		secondaryExtraA = new byte[secondaryACount];
		secondaryExtraB = new byte[secondaryBCount];
		secondaryExtraC = new byte[secondaryCCount];
		for (byte i = 0; i < secondaryCount; ++i) {
			secondaryType[i] = input.readByte();
			if (secondaryType[i] != 1 && secondaryType[i] != 16) {
				secondaryParam[i] = input.readByte();
			}
			if (i < secondaryACount) {
				secondaryExtraA[i] = input.readByte();
			}
			if (i < secondaryBCount) {
				secondaryExtraB[i] = input.readByte();
			}
			if (i < secondaryCCount) {
				secondaryExtraC[i] = input.readByte();
			}
		}
		// Each sequence is a length-prefixed run of action data followed by a length-prefixed run
		// of action ids; lengths are signed bytes, so at most 127 entries each.
		sequenceCount = input.readByte();
		actionData = new byte[sequenceCount][];
		actionIds = new byte[sequenceCount][];
		for (byte k = 0; k < sequenceCount; ++k) {
			byte length = input.readByte();
			System.out.println(length);
			actionData[k] = new byte[length];
			for (byte j = 0; j < length; ++j) {
				actionData[k][j] = input.readByte();
			}
			length = input.readByte();
			actionIds[k] = new byte[length];
			for (byte j = 0; j < length; ++j) {
				actionIds[k][j] = input.readByte();
			}
		}
		stringCount = input.readByte();
		// Big-endian unsigned 16-bit byte count, two bytes per char; bytes 0x01 0x02 give 258
		// bytes, so 129 chars.
		int adjust = (input.readUnsignedByte() << 8) + input.readUnsignedByte();
		// One more slot than separators are expected, since n separators yield n + 1 strings; more
		// than stringCount separators would overrun the arrays.
		stringStart = new short[stringCount + 1];
		stringEnd = new short[stringCount + 1];
		byte[] rawBytes = new byte[adjust];
		input.readFully(rawBytes);
		StringBuffer buffer = new StringBuffer();
		for (int n = 0; n < adjust; n += 2) {
			// The high byte is sign-extended by the shift, but the char cast keeps only the low 16
			// bits, so bytes of 0x80 and above still decode correctly.
			buffer.append((char) ((rawBytes[n] << 8) + (rawBytes[n + 1] & 255)) /* big-endian UTF-16 */);
		}
		stringTable = new String(buffer);
		byte segment = 0;
		short current = -1;
		// Splits on '|': for "ab|c" the '|' at 2 gives string 0 as 0..1, and the tail after the
		// loop gives string 1 as 3..3; "a||b" yields an empty string whose end is one less than
		// its start.
		for (short c = 0; c < adjust >> 1; ++c) {
			if (buffer.charAt(c) == '|') {
				stringStart[segment] = (short) (current + 1);
				stringEnd[segment] = (short) (c - 1);
				segment += 1;
				current = c;
			}
		}
		stringStart[segment] = (short) (current + 1);
		stringEnd[segment] = (short) ((adjust >> 1) - 1);
		pairCount = input.readByte();
		// A byte with the top bit set is negative, so it is treated as no pairs and no pair bytes
		// are read.
		if (pairCount > 0) {
			pairFlags = (byte) (pairCount >> 4);
			pairCount = (byte) (pairCount & 15);
			pairA = new byte[pairCount];
			pairB = new byte[pairCount];
			for (byte pair = 0; pair < pairCount; ++pair) {
				pairA[pair] = input.readByte();
				pairB[pair] = input.readByte();
			}
		}
		// A non-negative forcedPairIndex replaces whatever was read with the three pairs (0,0),
		// (1,1), (2,2); pairFlags keeps the value read.
		if (GameCanvas.forcedPairIndex >= 0) {
			pairCount = 3;
			pairA = new byte[pairCount];
			pairB = new byte[pairCount];
			for (byte pair = 0; pair < pairCount; ++pair) {
				pairA[pair] = pair;
				pairB[pair] = pair;
			}
		}
		// Events with positive flags are initialised and queued, those with bit 16 through
		// queueEventAlt; others are only stored.
		byte scriptCount = input.readByte();
		if (scriptCount > 0) {
			GameCanvas.scriptEvents = new ScriptEvent[scriptCount];
			for (byte scriptIndex = 0; scriptIndex < scriptCount; ++scriptIndex) {
				GameCanvas.scriptEvents[scriptIndex] = new ScriptEvent();
				GameCanvas.scriptEvents[scriptIndex].readData(input);
				if (GameCanvas.scriptEvents[scriptIndex].flags > 0) {
					if ((GameCanvas.scriptEvents[scriptIndex].flags
							& 16) == 16) {
						GameCanvas.scriptEvents[scriptIndex].init();
						GameCanvas.queueEventAlt(GameCanvas.scriptEvents[scriptIndex]);
					} else {
						GameCanvas.scriptEvents[scriptIndex].init();
						GameCanvas.queueEvent(GameCanvas.scriptEvents[scriptIndex]);
					}
				}
			}
		}
		// NPCs are read, spawned and registered in file order; with a count of 0 GameCanvas.npcs
		// keeps its previous array.
		byte npcCount = input.readByte();
		if (npcCount > 0) {
			GameCanvas.npcs = new Npc[npcCount];
			for (byte npcIndex = 0; npcIndex < npcCount; ++npcIndex) {
				GameCanvas.npcs[npcIndex] = new Npc();
				GameCanvas.npcs[npcIndex].readData(input);
				GameCanvas.npcs[npcIndex].spawn();
				GameCanvas.registerNpc(GameCanvas.npcs[npcIndex]);
			}
		}
	}

	static void logLine(String line) {
		System.out.println(line);
	}

	/**
	 * Takes tile coordinates; anything outside the grid counts as blocked.
	 */
	public boolean isWalkable(int col, int row) {
		if (col < 0 || row < 0 || col >= tileCols || row >= tileRows) {
			return false;
		}
		return (tileGrid[col][row] & 128) == 0;
	}

	/**
	 * Takes pixel coordinates on a 16 px grid; the upper bound parses as (tileCols - 1) << 4. It
	 * checks the tile under the point and, when the point is off a tile edge, the next tile along
	 * each off-edge axis: x 24, y 32 checks tiles (1,2) and (2,2).
	 */
	public boolean canMoveTo(int x, int y) {
		if (x < 0 || y < 0 || x > tileCols - 1 << 4 || y > tileRows - 1 << 4) {
			return false;
		}
		byte xAlign = (byte) ((x % 16 == 0) ? 0 : 1);
		byte yAlign = (byte) ((y % 16 == 0) ? 0 : 1);
		if (!isWalkable(x >> 4, y >> 4)
				|| !isWalkable((x >> 4) + xAlign, (y >> 4) + yAlign)) {
			return false;
		}
		return true;
	}

	/**
	 * Draws the buffered tiles, then objects, overlays and player in row order; the camera is
	 * updated first so every position below uses this frame's values.
	 */
	private void drawWorld(Graphics graphics, int x, int y, int z) {
		updateCamera();
		// A negative blinkTimer disables blinking; otherwise it cycles 0..7 and frames 4..7 show
		// only a black screen with the player.
		if (GameCanvas.blinkTimer >= 0) {
			if (GameCanvas.blinkTimer % 8 >= 4) {
				graphics.setColor(0);
				graphics.setClip(0, 0, 240, 320);
				graphics.fillRect(0, 0, 240, 320);
				GameCanvas.playerSprite.drawAt(graphics, focusX - cameraLeft,
						focusY - cameraTop, false, false);
				GameCanvas.player.drawBack(graphics, cameraLeft, cameraTop);
				GameCanvas.player.drawFront(graphics, cameraLeft, cameraTop);
				GameCanvas.blinkTimer += 1;
				GameCanvas.blinkTimer %= 8;
				return;
			}
			GameCanvas.blinkTimer += 1;
			GameCanvas.blinkTimer %= 8;
		}
		// The whole buffer is refilled when the level changed or the cursor moved more than one
		// step in Manhattan distance, e.g. (3,3) to (4,4) is 2; otherwise only newly exposed tiles
		// are drawn.
		if (GameCanvas.lastLevelIndex != levelIndex
				|| Math.abs(GameCanvas.lastCursorX - cursorX) + Math.abs(GameCanvas.lastCursorY - cursorY) > 1) {
			cachedStartCol = viewX >> 4;
			cachedStartRow = viewY >> 4;
			cachedEndCol = viewX + viewWidthPx >> 4;
			cachedEndRow = viewY + viewHeightPx >> 4;
			drawTileRange(cachedStartCol, cachedStartRow, cachedEndCol,
					cachedEndRow);
			drawVisibleChunks(graphics);
		} else {
			drawVisibleChunks(graphics);
		}
		GameCanvas.lastLevelIndex = levelIndex;
		GameCanvas.lastCursorX = cursorX;
		GameCanvas.lastCursorY = cursorY;
		boolean drawPlayer = false;
		byte actionIndex = 0;
		// Overlays are consumed in order while their row is above the current object's row, so
		// both lists must be sorted by row.
		for (short entity = 0; entity < objectCount; ++entity) {
			if (objectFlags[entity] >> 7 != 0) {
				if (GameCanvas.overlayCount > 0
						&& actionIndex < GameCanvas.overlayCount) {
					while (GameCanvas.overlays[actionIndex].row < objectY[entity]) {
						GameCanvas.overlays[actionIndex].draw(graphics, cameraLeft,
								cameraTop);
						++actionIndex;
						if (actionIndex == GameCanvas.overlayCount) {
							break;
						}
					}
				}
				// The player goes just before the first drawn object whose row is below the
				// player's tile row, so that object covers it; a non-zero drawPlayerLater leaves
				// it for after the loop.
				if (GameCanvas.drawPlayerLater == 0 && !drawPlayer
						&& objectY[entity] > focusY >> 4) {
					GameCanvas.playerSprite.drawAt(graphics, focusX - cameraLeft,
							focusY - cameraTop, false, false);
					drawPlayer = true;
				}
				// Screen position is the tile offset from the camera tile times 16 minus the
				// sub-tile offset: object x 10, cameraTileX 8, cameraOffsetX 5 gives 27.
				spriteSheet.drawFrameOffset(graphics, objectFlags[entity] & 127,
						(objectX[entity] - cameraTileX << 4) - cameraOffsetX,
						(objectY[entity] - cameraTileY << 4) - cameraOffsetY);
			}
		}
		// No object was below the player, so it is drawn on top of all of them.
		if (!drawPlayer) {
			GameCanvas.playerSprite.drawAt(graphics, focusX - cameraLeft, focusY
					- cameraTop, false, false);
		}
		GameCanvas.player.drawBack(graphics, cameraLeft, cameraTop);
		if (GameCanvas.hideUnitFront == 0) {
			GameCanvas.player.drawFront(graphics, cameraLeft, cameraTop);
		}
	}

	/**
	 * Clamps the focus to the map, centres a 240x320 view on it (half sizes 120 and 160), applies
	 * shake, then clamps the view to the map; a 20-column map is 320 px wide, so cameraLeft is
	 * capped at 80.
	 */
	void updateCamera() {
		if (focusX < 0) {
			focusX = 0;
		} else if (focusX > tileCols - 1 << 4) {
			focusX = tileCols - 1 << 4;
		}
		if (focusY < 0) {
			focusY = 0;
		} else if (focusY > tileRows - 1 << 4) {
			focusY = tileRows - 1 << 4;
		}
		if (GameCanvas.cameraMode != 1) {
			cameraLeft = focusX - 120;
			cameraTop = focusY - 160;
		}
		// Shake alternates the view 2 px left and right in 4-frame halves of an 8-frame cycle;
		// shakeLocked stops the offset but the cycle still advances.
		if (GameCanvas.shakeTimer >= 0) {
			if (GameCanvas.shakeLocked == 0) {
				if (GameCanvas.shakeTimer % 8 >= 4) {
					cameraLeft -= 2;
				} else {
					cameraLeft += 2;
				}
			}
			GameCanvas.shakeTimer += 1;
			GameCanvas.shakeTimer %= 8;
		}
		if (cameraLeft < 0) {
			cameraLeft = 0;
		} else if (cameraLeft > (tileCols << 4) - screenWidth) {
			cameraLeft = (tileCols << 4) - screenWidth;
		}
		if (cameraTop < 0) {
			cameraTop = 0;
		} else if (cameraTop > (tileRows << 4) - screenHeight) {
			cameraTop = (tileRows << 4) - screenHeight;
		}
		viewX = cameraLeft;
		viewY = cameraTop;
		cameraTileX = (byte) (cameraLeft >> 4);
		cameraTileY = (byte) (cameraTop >> 4);
		// With 16 px tiles this matches the >> 4 split: cameraLeft 37 gives tile 2 and offset 5.
		cameraOffsetX = (byte) (cameraLeft % tileWidth);
		cameraOffsetY = (byte) (cameraTop % tileHeight);
		GameCanvas.focusTileX = (byte) (focusX >> 4);
		GameCanvas.focusTileY = (byte) (focusY >> 4);
	}

	/**
	 * The buffer holds exactly viewLeft..viewRight tiles (0..15 for viewX 0, 16 columns) and tiles
	 * wrap by index modulo the buffer size, so a newly exposed tile overwrites the slot of the one
	 * that just left view; moving to viewX 16 draws column 16 into slot 0.
	 */
	public void drawVisibleChunks(Graphics graphics) {
		int viewLeftChunk = viewX >> 4;
		int viewTopChunk = viewY >> 4;
		int viewRightChunk = viewX + viewWidthPx >> 4;
		int viewBottomChunk = viewY + viewHeightPx >> 4;
		if (viewLeftChunk != cachedStartCol || viewRightChunk != cachedEndCol) {
			if (viewRightChunk > cachedEndCol) {
				drawTileRange(cachedEndCol + 1, viewTopChunk, viewRightChunk,
						viewBottomChunk);
			} else if (viewLeftChunk < cachedStartCol) {
				drawTileRange(viewLeftChunk, viewTopChunk, cachedStartCol - 1,
						viewBottomChunk);
			}
			cachedStartCol = viewLeftChunk;
			cachedEndCol = viewRightChunk;
		}
		if (viewTopChunk != cachedStartRow || viewBottomChunk != cachedEndRow) {
			if (viewBottomChunk > cachedEndRow) {
				drawTileRange(viewLeftChunk, cachedEndRow + 1, viewRightChunk,
						viewBottomChunk);
			} else if (viewTopChunk < cachedStartRow) {
				drawTileRange(viewLeftChunk, viewTopChunk, viewRightChunk,
						cachedStartRow - 1);
			}
			cachedStartRow = viewTopChunk;
			cachedEndRow = viewBottomChunk;
		}
		// Where the view's edges fall inside the wrapping buffer; viewX 40 gives left 40 and right
		// 280 % 256 = 24.
		int localLeft = viewX % chunkWidthPx;
		int localTop = viewY % chunkHeightPx;
		int localRight = (viewX + viewWidthPx) % chunkWidthPx;
		int localBottom = (viewY + viewHeightPx) % chunkHeightPx;
		// A false value means the view crosses the buffer edge on that axis, so it is drawn in
		// two slices there.
		boolean fitsAcross = localLeft < localRight;
		boolean fitsDown = localTop < localBottom;
		// In the split cases the first slice runs from the local edge to the buffer's end and the
		// second from the buffer's start; for viewX 40, buffer x 40..255 goes to screen x 0 and
		// 0..23 to screen x 216.
		if (fitsAcross && fitsDown) {
			drawImageRegion(graphics, localLeft, localTop, viewWidthPx,
					viewHeightPx, 0, 0);
		} else if (fitsDown) {
			int leftWidth = chunkWidthPx - localLeft;
			drawImageRegion(graphics, localLeft, localTop, leftWidth,
					viewHeightPx, 0, 0);
			drawImageRegion(graphics, 0, localTop, localRight, viewHeightPx,
					leftWidth, 0);
		} else if (fitsAcross) {
			int topHeight = chunkHeightPx - localTop;
			drawImageRegion(graphics, localLeft, localTop, viewWidthPx,
					topHeight, 0, 0);
			drawImageRegion(graphics, localLeft, 0, viewWidthPx, localBottom, 0,
					topHeight);
		} else {
			int leftWidth = chunkWidthPx - localLeft;
			int topHeight = chunkHeightPx - localTop;
			drawImageRegion(graphics, localLeft, localTop, leftWidth,
					topHeight, 0, 0);
			drawImageRegion(graphics, 0, localTop, localRight, topHeight,
					leftWidth, 0);
			drawImageRegion(graphics, localLeft, 0, leftWidth, localBottom, 0,
					topHeight);
			drawImageRegion(graphics, 0, 0, localRight, localBottom, leftWidth,
					topHeight);
		}
		// Leaves the full-screen clip set for the drawing that follows.
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Both ends are inclusive and clipped to the grid; tileGrid[0] requires at least one column.
	 */
	public void drawTileRange(int startCol, int startRow, int endCol,
			int endRow) {
		tileGraphics.setColor(0);
		for (int col = startCol; col <= endCol
				&& col < tileGrid.length; ++col) {
			for (int row = startRow; row <= endRow
					&& row < tileGrid[0].length; ++row) {
				try {
					// position inside the wrapping tile buffer
					int tileX = col % chunkCols << 4;
					int tileY = row % chunkRows << 4;
					boolean horizontalMirror = (tileGrid[col][row]
							& 64) > 0;
					boolean verticalMirror = (tileGrid[col][row]
							& 32) > 0;
					// Both mirror bits give transform 3, horizontal alone 1, vertical alone 2.
					if (horizontalMirror && verticalMirror) {
						tileSheet.drawScaledFrame(tileGraphics, tileGrid[col][row] & 31,
								tileX, tileY, 0, 3);
					} else if (horizontalMirror) {
						tileSheet.drawScaledFrame(tileGraphics, tileGrid[col][row] & 31,
								tileX, tileY, 0, 1);
					} else if (verticalMirror) {
						tileSheet.drawScaledFrame(tileGraphics, tileGrid[col][row] & 31,
								tileX, tileY, 0, 2);
					} else {
						tileSheet.drawFrameAt(tileGraphics, tileGrid[col][row] & 31,
								tileX, tileY);
					}
				} catch (Exception e) {
					logLine(col + "," + row);
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Clips to the destination rectangle and draws the whole buffer shifted so (srcX, srcY) lands
	 * there; anchor 20 is TOP|LEFT. A null graphics draws nothing.
	 */
	private void drawImageRegion(Graphics graphics, int srcX, int srcY,
			int width, int height, int destX, int destY) {
		if (graphics != null) {
			int x = destX + offsetX;
			int y = destY + offsetY;
			graphics.setColor(0);
			graphics.setClip(x, y, width, height);
			graphics.drawImage(tilesImage, x - srcX, y - srcY, 20);
		}
	}

	/**
	 * The world is skipped while the current step is type 8, which paints its own full screen;
	 * with no action running the HUD is drawn instead of a step.
	 */
	public void render(Graphics graphics, int x, int y, int z) {
		if (GameCanvas.player.actionIndex == -1
				|| secondaryType[actionIds[GameCanvas.player.actionIndex][GameCanvas.scriptStep]] != 8) {
			drawWorld(graphics, x, y, z);
			if (slideActive) {
				drawSlide(graphics);
			}
		}
		if (GameCanvas.dialog.visible) {
			GameCanvas.dialog.draw(graphics);
		}
		if (GameCanvas.player.actionIndex == -1) {
			GameCanvas.drawHud(graphics);
		} else {
			byte actionId = actionIds[GameCanvas.player.actionIndex][GameCanvas.scriptStep];
			switch (secondaryType[actionId]) {
			// Moves the focus 2 px per frame toward the target tile on both axes, so it can go
			// diagonally; the focus must be even on each axis or it never lands on the target.
			// Each direction starts its walk animation only if not already playing.
			case 4:
				if (focusX == GameCanvas.targetTileX << 4 && focusY == GameCanvas.targetTileY << 4) {
					GameCanvas.walkFlag = 0;
					GameCanvas.player.setAction(0, true);
					break;
				}
				if (focusX < GameCanvas.targetTileX << 4) {
					GameCanvas.facing = 6;
					if (GameCanvas.playerSprite.anState[1] != 3) {
						GameCanvas.playerSprite.setAction(3, true, true);
					}
					GameCanvas.player.advanceStep();
					focusX += 2;
				} else if (focusX > GameCanvas.targetTileX << 4) {
					GameCanvas.facing = 4;
					if (GameCanvas.playerSprite.anState[1] != 1) {
						GameCanvas.playerSprite.setAction(1, true, true);
					}
					GameCanvas.player.advanceStep();
					focusX -= 2;
				}
				if (focusY < GameCanvas.targetTileY << 4) {
					GameCanvas.facing = 2;
					if (GameCanvas.playerSprite.anState[1] != 0) {
						GameCanvas.playerSprite.setAction(0, true, true);
					}
					GameCanvas.player.advanceStep();
					focusY += 2;
				} else if (focusY > GameCanvas.targetTileY << 4) {
					GameCanvas.facing = 0;
					if (GameCanvas.playerSprite.anState[1] != 2) {
						GameCanvas.playerSprite.setAction(2, true, true);
					}
					GameCanvas.player.advanceStep();
					focusY -= 2;
				}
				break;
			case 5:
				// updateCamera runs earlier in the frame, so these pan steps last only when
				// cameraMode is 1, and are then clamped to the map on the next frame.
				if (cameraLeft == GameCanvas.targetTileX << 4 && cameraTop == GameCanvas.targetTileY << 4) {
					GameCanvas.player.setAction(0, true);
					break;
				}
				if (cameraLeft < GameCanvas.targetTileX << 4) {
					cameraLeft += 2;
				} else if (cameraLeft > GameCanvas.targetTileX << 4) {
					cameraLeft -= 2;
				}
				if (cameraTop < GameCanvas.targetTileY << 4) {
					cameraTop += 2;
				} else if (cameraTop > GameCanvas.targetTileY << 4) {
					cameraTop -= 2;
				}
				break;
			case 6:
				int boxTop = 175;
				byte messageId = secondaryExtraA[actionId];
				String message = stringTable.substring(stringStart[messageId], stringEnd[messageId] + 1);
				drawDialogFrame(graphics);
				if (GameCanvas.dialogLine == 0) {
					dialogSpeaker = message.substring(0, message.indexOf("："));
				}
				graphics.setColor(16742228);
				// The speaker is centred in the 95 px name box, using the width of one wide
				// character per char.
				drawOutlinedText(graphics, dialogSpeaker,
						95 - dialogSpeaker.length() * GameCanvas.font.charWidth('中') >> 1,
						dialogBoxY + 8, 20);
				graphics.setColor(16777215);
				graphics.drawString(dialogSpeaker,
						95 - dialogSpeaker.length() * GameCanvas.font.charWidth('中') >> 1,
						dialogBoxY + 8, 20);
				// A negative param means no portrait; otherwise it is drawn anchored at bottom
				// right (40) above the bottom bar.
				if (secondaryParam[actionId] >= 0) {
					graphics.drawImage(GameCanvas.bitmaps[secondaryParam[actionId]],
							screenWidth, screenHeight - bottomBarHeight, 40);
				}
				String messageBody = message.substring(message.indexOf("：") + 1);
				// A page is two lines of dialogCharsPerLine chars; with 10 per line, dialogLine 1
				// shows body chars 20..39, cut short at the body's end.
				int lineStart = GameCanvas.dialogLine * GameCanvas.dialogCharsPerLine * 2;
				String page = messageBody.substring(lineStart,
						lineStart + (GameCanvas.dialogCharsPerLine << 1) < messageBody.length()
								? lineStart + (GameCanvas.dialogCharsPerLine << 1)
								: messageBody.length());
				graphics.setColor(14794359);
				graphics.translate(0, 32);
				if (textPhase == 0) {
					// Line y centres two lines with a quarter-line gap below y 175: for a 16 px
					// font, (145 - 32 - 4) / 2 + 175 = 229, before the 32 px translate.
					graphics.setClip(0, (320 - boxTop - 2 * GameCanvas.font.getHeight() - (GameCanvas.font.getHeight() >> 2) >> 1) + boxTop + GameCanvas.font.getHeight() * textPhase, textSlideX, GameCanvas.font.getHeight());
				} else if (textPhase == 1) {
					graphics.setClip(0, 0, screenWidth, screenHeight);
				} else if (textPhase == 2) {
					graphics.setClip(0, 0, screenWidth, screenHeight);
				}
				if (textSlideX > screenWidth && textPhase == 0) {
					textSlideY = 0;
					textPhase = 1;
				}
				if (textPhase == 1) {
					textSlideY += 15;
				} else if (textPhase == 0) {
					textSlideX += 15;
				}
				if (textSlideY > screenWidth && textPhase == 1) {
					textPhase = 2;
				}
				// Each line is drawn as an outline in one colour and then over it in another; the
				// second line sits one and a quarter font heights lower.
				if (page.length() <= GameCanvas.dialogCharsPerLine) {
					drawOutlinedText(graphics, page,
							240 - GameCanvas.dialogCharsPerLine * GameCanvas.font.charWidth('中') >> 1,
							(320 - boxTop - 2 * GameCanvas.font.getHeight() - (GameCanvas.font.getHeight() >> 2) >> 1) + boxTop, 20);
					graphics.setColor(3674113);
					graphics.drawString(page,
							240 - GameCanvas.dialogCharsPerLine * GameCanvas.font.charWidth('中') >> 1,
							(320 - boxTop - 2 * GameCanvas.font.getHeight() - (GameCanvas.font.getHeight() >> 2) >> 1) + boxTop, 20);
				} else {
					drawOutlinedText(graphics, page.substring(0, GameCanvas.dialogCharsPerLine),
							240 - GameCanvas.dialogCharsPerLine * GameCanvas.font.charWidth('中') >> 1,
							(320 - boxTop - 2 * GameCanvas.font.getHeight() - (GameCanvas.font.getHeight() >> 2) >> 1) + boxTop, 20);
					graphics.setColor(3674113);
					graphics.drawString(page.substring(0, GameCanvas.dialogCharsPerLine),
							240 - GameCanvas.dialogCharsPerLine * GameCanvas.font.charWidth('中') >> 1,
							(320 - boxTop - 2 * GameCanvas.font.getHeight() - (GameCanvas.font.getHeight() >> 2) >> 1) + boxTop, 20);
					if (textPhase == 1) {
						graphics.setClip(0, (320 - boxTop - 2 * GameCanvas.font.getHeight() - (GameCanvas.font.getHeight() >> 2) >> 1) + boxTop + GameCanvas.font.getHeight() * textPhase + (GameCanvas.font.getHeight() >> 2), textSlideY, GameCanvas.font.getHeight());
					}
					graphics.setColor(14794359);
					drawOutlinedText(graphics,
							page.substring(GameCanvas.dialogCharsPerLine, page.length()),
							240 - GameCanvas.dialogCharsPerLine * GameCanvas.font.charWidth('中') >> 1,
							(320 - boxTop - 2 * GameCanvas.font.getHeight() - (GameCanvas.font.getHeight() >> 2) >> 1) + boxTop + GameCanvas.font.getHeight() + (GameCanvas.font.getHeight() >> 2), 20);
					graphics.setColor(3674113);
					graphics.drawString(page.substring(GameCanvas.dialogCharsPerLine, page.length()),
							240 - GameCanvas.dialogCharsPerLine * GameCanvas.font.charWidth('中') >> 1,
							(320 - boxTop - 2 * GameCanvas.font.getHeight() - (GameCanvas.font.getHeight() >> 2) >> 1) + boxTop + GameCanvas.font.getHeight() + (GameCanvas.font.getHeight() >> 2), 20);
				}
				graphics.translate(0, -32);
				break;
			case 7:
				byte messageAId = secondaryParam[actionId];
				GameCanvas.drawMessage(graphics, stringTable.substring(stringStart[messageAId],
						stringEnd[messageAId] + 1));
				break;
			case 8:
				byte messageBId = secondaryParam[actionId];
				String text = stringTable.substring(stringStart[messageBId], stringEnd[messageBId] + 1);
				// Shows the text white on black in 10-char lines centred at x 120 on the baseline
				// (anchor 65); 25 chars give 10, 10 and 5, and 20 chars give a third, empty line.
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				graphics.setColor(16777215);
				int length = text.length();
				int lineCount = length / 10 + 1;
				int beginIndex = 0;
				int endIndex = 10;
				y = 68;
				for (int j = 0; j < lineCount; ++j) {
					y += GameCanvas.lineHeight;
					graphics.drawString(0 <= length - endIndex ? text.substring(beginIndex, endIndex) : text.substring(beginIndex), 120, y, 65);
					beginIndex += 10;
					endIndex += 10;
				}
				break;
			case 24:
				// Moves GameCanvas.mover 2 px per frame toward its target tile and ends the step
				// once it is there.
				if (GameCanvas.moverTileX << 4 == GameCanvas.mover.position.x && GameCanvas.moverTileY << 4 == GameCanvas.mover.position.y) {
					GameCanvas.player.setAction(0, true);
				}
				if (GameCanvas.moverTileX << 4 < GameCanvas.mover.position.x) {
					GameCanvas.mover.position.x -= 2;
				} else if (GameCanvas.moverTileX << 4 > GameCanvas.mover.position.x) {
					GameCanvas.mover.position.x += 2;
				}
				if (GameCanvas.moverTileY << 4 < GameCanvas.mover.position.y) {
					GameCanvas.mover.position.y -= 2;
				} else if (GameCanvas.moverTileY << 4 > GameCanvas.mover.position.y) {
					GameCanvas.mover.position.y += 2;
				}
				break;
			case 26:
				// wrapDialogText must have filled wrappedLines first; they are dropped when the
				// scroll finishes.
				if (scrollDialogText(graphics)) {
					wrappedLines = null;
					GameCanvas.player.setAction(0, true);
				}
				break;
			case 27:
				// waitTimer 3 ends the step on the fourth frame, after which the timer sits at -1.
				if (waitTimer == 0) {
					GameCanvas.player.setAction(0, true);
				}
				--waitTimer;
				break;
			}
		}
	}

	/**
	 * Fills the name box at (4, 201), 89x36, and the bottom bar starting at y 240, then places
	 * frame-sheet corner and edge pieces; the clips keep edge pieces between the corners, and the
	 * last clip restores the full screen.
	 */
	static void drawDialogFrame(Graphics graphics) {
		graphics.setColor(16314608);
		graphics.fillRect(4, dialogBoxY, 89, 36);
		graphics.fillRect(3, 320 - bottomBarHeight + 1, 234, bottomBarHeight - 2);
		GameCanvas.frameSheet.drawFrame(graphics, 0, 4, dialogBoxY, 0, false);
		GameCanvas.frameSheet.drawScaledFrame(graphics, 0, 93, dialogBoxY + 36, 40, 3);
		GameCanvas.frameSheet.drawScaledFrame(graphics, 0, 4, dialogBoxY + 36, 36, 1);
		GameCanvas.frameSheet.drawScaledFrame(graphics, 0, 93, dialogBoxY, 24, 2);
		GameCanvas.frameSheet.drawFrame(graphics, 1, 17, dialogBoxY, 0, false);
		GameCanvas.frameSheet.drawScaledFrame(graphics, 1, 17, dialogBoxY + 36, 36, 3);
		GameCanvas.frameSheet.drawFrame(graphics, 2, 4, dialogBoxY + 13, 0, false);
		GameCanvas.frameSheet.drawScaledFrame(graphics, 2, 93, dialogBoxY + 13, 24, 2);
		GameCanvas.frameSheet.drawFrame(graphics, 3, 0, 320 - bottomBarHeight, 0, false);
		GameCanvas.frameSheet.drawScaledFrame(graphics, 3, 240, 320, 40, 3);
		GameCanvas.frameSheet.drawScaledFrame(graphics, 3, 0, 320, 36, 1);
		GameCanvas.frameSheet.drawScaledFrame(graphics, 3, 240, 320 - bottomBarHeight,
				24, 2);
		graphics.setClip(20, 320 - bottomBarHeight, 200, bottomBarHeight);
		GameCanvas.frameSheet.drawFrame(graphics, 4, 20, 320 - bottomBarHeight, 0,
				false);
		GameCanvas.frameSheet.drawScaledFrame(graphics, 4, 20, 320, 36, 3);
		graphics.setClip(0, 320 - bottomBarHeight + 20, 240, bottomBarHeight - 40);
		GameCanvas.frameSheet.drawFrame(graphics, 5, 0, 320 - bottomBarHeight + 20,
				0, false);
		GameCanvas.frameSheet.drawScaledFrame(graphics, 5, 240, 320 - bottomBarHeight + 20,
				24, 2);
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Draws the text at four 1 px offsets in the current colour, leaving an outline for the caller
	 * to fill by drawing the text at (x, y) in another colour.
	 */
	public static void drawOutlinedText(Graphics graphics, String text, int x,
			int y, int anchor) {
		graphics.drawString(text, x - 1, y, anchor);
		graphics.drawString(text, x + 1, y, anchor);
		graphics.drawString(text, x, y - 1, anchor);
		graphics.drawString(text, x, y + 1, anchor);
	}

	/**
	 * With steps at or below 0 the bars jump to the target, and mode 2 ends at once. Otherwise the
	 * per-frame step is truncated, e.g. 50 / 4 = 12. Mode 1 grows from 0; mode 2 shrinks from the
	 * target.
	 */
	void startSlide(short targetX, short targetY, byte steps,
			byte mode) {
		slideSteps = steps;
		slideTargetX = targetX;
		slideTargetY = targetY;
		if (steps <= 0) {
			slideX = targetX;
			slideY = targetY;
			slideActive = true;
			slideMode = mode;
			if (mode == 2) {
				slideActive = false;
			}
		} else {
			slideStepX = (byte) (targetX / steps);
			slideStepY = (byte) (targetY / steps);
			slideActive = true;
			slideMode = mode;
			if (mode == 1) {
				slideX = 0;
				slideY = 0;
			} else if (mode == 2) {
				slideStepX = (byte) (-1 * slideStepX);
				slideStepY = (byte) (-1 * slideStepY);
				slideX = targetX;
				slideY = targetY;
			}
		}
	}

	/**
	 * Steps for slideSteps + 1 frames and then snaps to the exact target (or 0 in mode 2), so 0,
	 * 12, 24, 36, 48 ends at 50, and the step ends only on that frame. The bottom bar is drawn
	 * taller than needed and cut off by the screen edge.
	 */
	void drawSlide(Graphics graphics) {
		if (slideSteps >= 0) {
			slideX += slideStepX;
			slideY += slideStepY;
			--slideSteps;
			if (slideSteps < 0) {
				if (slideMode == 2) {
					slideX = 0;
					slideY = 0;
				} else {
					slideX = slideTargetX;
					slideY = slideTargetY;
				}
			}
			if (slideSteps < 0) {
				if (slideMode == 2) {
					slideActive = false;
				}
				GameCanvas.player.setAction(0, true);
			}
		}
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, slideX);
		graphics.fillRect(0, screenHeight - slideY, screenWidth, screenHeight);
	}

	/**
	 * Breaks at '^' or when a line would exceed 225 px; the appended '^' flushes the last line. On
	 * overflow the new line starts at the char that overflowed, after a caret it starts past the
	 * caret. Lines begin just below the screen.
	 */
	void wrapDialogText(byte messageId, byte height) {
		panelHeight = height;
		String message = stringTable.substring(stringStart[messageId], stringEnd[messageId] + 1);
		int startIndex = 0;
		int breakIndex = 0;
		String paddedMessage = message + "^";
		Vector lines = new Vector();
		for (int i = 0; i < paddedMessage.length(); ++i) {
			boolean isBreak = paddedMessage.charAt(i) == '^';
			if (isBreak) {
				breakIndex = i;
			}
			boolean tooWide = GameCanvas.font.stringWidth(paddedMessage.substring(startIndex, i + 1)) > 225;
			if (tooWide || isBreak) {
				if (tooWide) {
					breakIndex = i;
				}
				lines.addElement(paddedMessage.substring(startIndex, breakIndex));
				startIndex = isBreak ? breakIndex + 1 : breakIndex;
			}
		}
		wrappedLines = new String[lines.size()];
		lines.copyInto(wrappedLines);
		textY = screenHeight;
	}

	/**
	 * Scrolls the lines up 1 px per call inside the bottom panel and returns true once the last
	 * line's top passes above the panel; with a 320 px screen, an 80 px panel, 3 lines and
	 * lineHeight 20, that is the 121st call.
	 */
	boolean scrollDialogText(Graphics graphics) {
		graphics.setClip(0, screenHeight - panelHeight, screenWidth, screenHeight);
		graphics.setColor(16777215);
		for (int n = 0; n < wrappedLines.length; ++n) {
			graphics.drawString(wrappedLines[n], 120, textY + n * GameCanvas.lineHeight, 17);
		}
		--textY;
		if (textY + (wrappedLines.length - 1) * GameCanvas.lineHeight < screenHeight - panelHeight) {
			return true;
		}
		return false;
	}

	static {
		// The view rounds the 240x320 screen up to whole 16 px tiles (already whole), and the
		// buffer adds one tile per axis: 16x21 tiles, 256x336 px. dialogBoxY becomes 320 - 80 - 39
		// = 201.
		hudTextA = "0";
		hudTextB = "0";
		hudTextC = "0";
		hudTextD = "0";
		hudTextE = "0";
		hudTextF = "0";
		screenWidth = 240;
		screenHeight = 320;
		tileWidth = 16;
		tileHeight = 16;
		viewWidthPx = screenWidth % tileWidth == 0 ? screenWidth
				: (screenWidth / tileWidth * tileWidth + tileWidth);
		viewHeightPx = screenHeight % tileHeight == 0 ? screenHeight
				: (screenHeight / tileHeight * tileHeight + tileHeight);
		chunkCols = (viewWidthPx >> 4) + 1;
		chunkRows = (viewHeightPx >> 4) + 1;
		chunkWidthPx = chunkCols * tileWidth;
		chunkHeightPx = chunkRows * tileHeight;
		waitTimer = 0;
		bottomBarHeight = 80;
		dialogMargin = 39;
		dialogBoxY = (short) (320 - bottomBarHeight - dialogMargin);
	}
}
