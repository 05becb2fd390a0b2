package unnamed;

import com.hellomoto.fullscreen.FullCn;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.util.Timer;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class AppTHQblob extends MIDlet implements Runnable {

	public static boolean active;

	public static int frameRate = 60;
	public static MenuScreen gameCanvas;
	public static int score;
	public static AppTHQblob instance;
	public static final Object lock = new Object();
	public static int cursorX;
	public static int cursorY;
	private static int bitState;
	public static int gameState;
	private static boolean drawFlag;
	private static boolean updateFlag;
	public static final String[] stringTable = new String[286];
	private static String currentText2;
	public static final byte[] data;
	public static int currentKey;
	public static int entryIndex;
	public static int streamPos;
	private static boolean pauseFlag;
	private static boolean menuFlag;
	private static boolean exitFlag;
	private static boolean resetFlag;
	private static byte[] dataBuffer;
	private static byte[][] dataBlocks;
	private static short[][] glyphRanges;
	private static byte[][] glyphAltIndex;
	private static byte[][] fontInfo;
	private static Font[] fonts;

	public static String title;
	public static int currentScreen;
	private static int pendingScreen;
	private static long deadline2;
	private static long randomSeed;
	private static long seedB;
	private static long seedC;
	private static long timeStampH;
	private static long startTime;
	private static int bufferStart;
	private static int counterZ;
	private static int counterA;
	public static int[][] frameData;
	public static int[] levels;
	public static int[] layerIndex;

	private static int colorKey;
	private Timer timer;
	private FrameTimerTask controller;
	public static int levelCount;
	private static String currentPageText;
	public static int mode;
	public static String message;
	private static char alignMode;
	private static Thread[] threads;
	public static Image[] splashImages;
	public static int difficulty2;
	public static volatile int pollCount;
	private static int[] widths;
	private static final Clock menuRenderer;
	private static int[] altWidths;
	private static Effect currentEffect;
	public static final int FLAG_ONE;
	public static final int FLAG_TWO;
	public static final int FLAG_THREE;
	public static final int[] colorsA;
	public static final int[][] colorTable2;
	public static final int[] paletteColors;
	public static final int[] bubbleColors;
	public static final int[] textColors;
	public static final int[] panelColors;
	public static final int[] frameColors;
	public static int colorIndex2;
	private static Actor[] kinds;
	public static Actor cursor;
	private static Actor cursorTwo;
	public static Actor cursorThree;
	public static Image icons;
	public static String demoUrl;
	public static boolean firstLaunch;
	public static boolean soundEnabled;
	public static String currentText;
	public static boolean vibrationEnabled;
	public static int[] actorStates;
	public static byte[] actorY;
	public static int[] angles;
	public static byte[] actorTypes;
	public static byte[] actorFlags;
	public static boolean inputLocked;
	public static boolean boolFlag;
	public static boolean boolFlag2;
	public static int[] layoutX;
	public static int[] layoutY;
	public static byte[] levelStates;
	public static int[] colOffsets;

	/**
	 * Moves on to the next font whose images are loaded and builds a string of all its drawable glyphs.
	 */
	public static final void advanceScreen() {
		// Steps through the 7 fontInfo entries, recursing past any whose flag is not 1 or whose
		// images are missing. Past the last it ends at -1 with no title.
		currentScreen++;
		if (currentScreen >= 7) {
			currentScreen = -1;
			title = null;
			requestRepaint(true);
			return;
		}
		byte flag;
		if ((flag = fontInfo[currentScreen][0]) == 1) {
			if (getImage(fontInfo[currentScreen][7], 0) != null) {
				if (getImage(fontInfo[currentScreen][9], 0) != null) {
					short[] ranges = glyphRanges[fontInfo[currentScreen][11]];
					StringBuffer buffer = new StringBuffer();
					// ranges[24] holds the range count. Each range is a triple starting with first
					// and last char. Glyph results -1 and -2 are left out.
					for (int i = 0; i < ranges[24]; ++i) {
						for (int ch = ranges[(i * 3) + 0]; ch <= ranges[(i * 3) + 1]; ++ch) {
							int glyph;
							if ((glyph = getGlyphIndex(currentScreen, (char) ch)) != -1) {
								if (glyph != -2) {
									buffer.append((char) ch);
								}
							}
						}
					}

					title = buffer.toString();
					return;
				}
			}
		}
		advanceScreen();
	}

	/**
	 * Draws the glyph preview string of the current font over a grey background.
	 */
	public static final void drawPageText(Graphics graphics, int width, int height) {
		if (title != null) {
			graphics.setColor(0x666666);
			fillRect(graphics, 0, 0, width, height);
			drawText(graphics, 0, 0, width, height, title, currentScreen, currentScreen, 6);
		}
	}

	public final int drawDispatch(int code, Graphics graphics, Object o, int x, int y, int width, int height, int extra) {
		switch (code) {
			case 1:
				return drawItem(graphics, o, x, y, width, height, extra);
		}
		return 0;
	}

	public static int getStateValue(int index) {
		return 0;
	}

	public static int getAuxValue(int index) {
		return 0;
	}

	public static final int getKeyMask() {
		return getKeyMaskDefault();
	}

	public static final boolean isPressed(int key) {
		if (key >= 0) {
			if ((seedB & (1L << key)) > 0) {
				return true;
			}
		} else if ((seedC & (1L << -key)) > 0) {
			return true;
		}
		return false;
	}

	public static final boolean isHeld(int key) {
		if ((deadline2 & (1L << key)) > 0) {
			return true;
		}
		return false;
	}

	public static final void clearHeld() {
		deadline2 = 0;
	}

	public static final void clearPressed() {
		seedB = 0;
		seedC = 0;
	}

	public static final int getPressStamp() {
		return bufferStart;
	}

	public static final int getReleaseStamp() {
		return counterZ;
	}

	public static final void resetStamps() {
		bufferStart = 0;
		counterZ = 0;
	}

	/**
	 * Returns the press stamp negated when key is the last pressed and it was released after that,
	 * or under limit has passed since the press.
	 */
	public static final int signedStamp(int key, int limit) {
		int now = nextRandom();
		int pressStamp = getPressStamp();
		int releaseStamp = getReleaseStamp();
		if (key == pressStamp) {
			return (pressStamp < releaseStamp) || (now - pressStamp < limit) ? -pressStamp : pressStamp;
		}
		return pressStamp;
	}

	/**
	 * Clears only the bits whose release was deferred by releaseKey, then empties the pending
	 * masks.
	 */
	public static final void clearReleased() {
		deadline2 &= (-1L ^ randomSeed);
		randomSeed = 0;
		seedB &= (-1L ^ timeStampH);
		timeStampH = 0;
		seedC &= (-1L ^ startTime);
		startTime = 0;
	}

	/**
	 * Triggered when a key is pressed.
	 */
	public static final void pressKey(int key) {
		synchronized (lock) {
			counterA = AppTHQblob.difficulty2;
			if (key == 0) {
				return;
			}
			bufferStart = nextRandom();
			if (key >= 0 && key <= 63) {
				seedB |= 1L << key;
				timeStampH &= ~(1L << key);
			} else if (key < 0 && key >= -63) {
				seedC |= 1L << -key;
				startTime &= ~(1L << -key);
			}
			if (AppTHQblob.handleSoftKey(key)) {
				return;
			}
			int code;
			// mapKeyCode returns 8 for key 0, and that is dropped here. Action 8 is set only
			// through isAttackKey.
			if ((code = mapKeyCode(key)) == 8) {
				code = 0;
			}
			if (isAttackKey(key)) {
				code = 8;
			}
			if (code != 0) {
				deadline2 |= 1L << code;
				randomSeed &= ~(1L << code);
			}
			handleKey(key);
			if (processMenu()) {
				return;
			}
			if (advanceState()) {
				return;
			}
			if (code != 0) {
				if (handleKeyCode(code)) {
					return;
				}
			}
			onKeyAction(65);
		}
	}

	/**
	 * A release in the same tick as its press (difficulty2 unchanged since counterA was taken) is
	 * only marked in the pending masks. This lets the press stay visible until clearReleased runs
	 * after the next frame. Otherwise the bits clear at once.
	 */
	public static final void releaseKey(int key) {
		synchronized (lock) {
			if (key == 0) {
				return;
			}
			counterZ = nextRandom();
			if (AppTHQblob.difficulty2 > counterA) {
				if (key >= 0 && key <= 63) {
					seedB &= ~(1L << key);
				} else if (key < 0 && key >= -63) {
					seedC &= ~(1L << -key);
				}
			} else {
				if (key >= 0 && key <= 63) {
					timeStampH |= 1L << key;
				} else if (key < 0 && key >= -63) {
					startTime |= 1L << -key;
				}
			}
			int code;
			if ((code = mapKeyCode(key)) == 8) {
				code = 0;
			}
			if (isAttackKey(key)) {
				code = 8;
			}
			if (code != 0) {
				if (AppTHQblob.difficulty2 > counterA) {
					deadline2 &= ~(1L << code);
				} else {
					randomSeed |= 1L << code;
				}
			}
		}
	}

	/**
	 * Only a non-zero delta moves, clamping or wrapping to 0..count-1. Held and pressed bits are
	 * then cleared so one press moves one step.
	 */
	public static final int moveIndex(int index, int count, boolean wrap, int delta) {
		if (delta != 0) {
			index += delta;
			--count;
			if (index < 0) {
				index = wrap ? count : 0;
			}
			if (index > count) {
				index = wrap ? 0 : count;
			}
			clearHeld();
			clearPressed();
		}
		return index;
	}

	public static final int moveIndexByKey(int index, int count, boolean wrap) {
		return moveIndex(index, count, wrap, dirY(getKeyMask()));
	}

	public static final int mapKeyCode(int key) {
		if (key == 0) {
			return 8;
		}
		if (key == -6) {
			return 0;
		}
		if (key == -7) {
			return 0;
		}
		return ((FullCn) gameCanvas).getGameAction(key);
	}

	/**
	 * Collects the digits typed between '*' and '#' as hex nibbles and runs the matching code on '#'.
	 */
	private static final void handleKey(int key) {
		// Digits typed after '*' are packed as hex nibbles, not decimal, so "*878#" leaves 0x878 =
		// 2168 here. After '#' the value becomes -1; further digits keep it negative, so no code
		// can match until '*' resets it to 0.
		if (key == 42) {
			pendingScreen = 0;
			return;
		}
		if (key == 35) {
			handleCheatCode(pendingScreen);
			if (pendingScreen == 2168) {
				toggleBuffer();
			}
			if (pendingScreen == 1927) {
				if (getPageText() != null) {
					runCheck();
				}
			}
			if (pendingScreen == 872) {
				advanceScreen();
			}
			pendingScreen = -1;
			return;
		}
		if (key >= 48 && key <= 57) {
			pendingScreen <<= 4;
			pendingScreen |= key - 48;
		}
	}

	/**
	 * A missing store, an empty store or any exception all fall back to applyBlob. Record 1 is
	 * read into the shared data buffer.
	 */
	public static final void loadRecord(String name) {
		try {
			RecordStore store;
			if ((store = RecordStore.openRecordStore(name, false)) == null) {
				applyBlob(name);
				return;
			}
			if (store.getNumRecords() == 0) {
				applyBlob(name);
				return;
			}
			store.getRecord(1, data, 0);
			readBlob(name, data, 0);
			store.closeRecordStore();
		} catch (Exception e) {
			applyBlob(name);
		}
	}

	/**
	 * Record 1 is added on first save and overwritten later. Failures are ignored.
	 */
	public static final void saveRecord(String name) {
		try {
			int start = 0;
			int length = writeBlob(name, data, start);
			RecordStore store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, start, length);
			} else {
				store.setRecord(1, data, start, length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static final boolean readBool(byte[] data, int pos) {
		if (data[pos] != 0) {
			return true;
		}
		return false;
	}

	public static final byte readByte(byte[] data, int pos) {
		return data[pos];
	}

	public static final char readChar(byte[] data, int pos) {
		return (char) (data[pos] << 8 | (data[pos + 1] & 255));
	}

	public static final int readInt(byte[] data, int pos) {
		return (data[pos] << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | (data[pos + 3] & 255));
	}

	public static final short readShort(byte[] data, int pos) {
		return (short) (data[pos] << 8 | (data[pos + 1] & 255));
	}

	public static final int writeBool(byte[] data, int pos, boolean value) {
		data[pos++] = (byte) (value ? 1 : 0);
		return pos;
	}

	public static final int writeByte(byte[] data, int pos, int value) {
		data[pos++] = (byte) value;
		return pos;
	}

	public static final int writeInt(byte[] data, int pos, int value) {
		data[pos++] = (byte) (value >> 24);
		data[pos++] = (byte) (value >> 16);
		data[pos++] = (byte) (value >> 8);
		data[pos++] = (byte) value;
		return pos;
	}

	/**
	 * levels[frame] is the column count and acts as the row stride: with 3 columns, row 2 col 1 is
	 * element 7.
	 */
	public static final int getFrameValue(int frame, int row, int col) {
		return frameData[frame][(row * levels[frame]) + col];
	}

	public static final int getFrameRows(int frame) {
		return frameData[frame].length / levels[frame];
	}

	/**
	 * Layout after a 3-byte header: a table count, then per table a column count, one byte width
	 * per column, a 2-byte unsigned row count, and row-major values. Counts are signed bytes, so
	 * they must stay within 0..127.
	 */
	public static final void loadFrameTable() {
		AppTHQblob.readResourceBytes("/db");
		int pos = 3;
		frameData = new int[AppTHQblob.data[pos++]][];
		levels = new int[frameData.length];
		for (int i = 0; i < frameData.length; ++i) {
			byte[] bs = new byte[AppTHQblob.data[pos++]];
			for (int j = 0; j < bs.length; ++j) {
				bs[j] = (byte) (AppTHQblob.data[pos++]);
			}

			int[] is;
			int bsLength = (((AppTHQblob.data[pos++]) & 255) << 8) | (AppTHQblob.data[pos++] & 255);
			is = new int[bsLength * bs.length];
			int idx = 0;
			for (int k = 0; k < bsLength; ++k) {
				for (int l = 0; l < bs.length; ++l) {
					int n = 0;
					// Only the first byte of each value keeps its sign.
					for (int i1 = 0; i1 < bs[l]; ++i1) {
						int curByte;
						n = (n << 8) | (i1 > 0 ? ((curByte = AppTHQblob.data[pos++]) & 255) : (curByte = AppTHQblob.data[pos++]));
					}
					is[idx++] = n;
				}
			}
			frameData[i] = is;
			levels[i] = bs.length;
		}
	}

	/**
	 * Fixed point with 12 fraction bits (4096 = 1.0): mulFixed(8192, 6144) = 12288, i.e. 2 * 1.5 =
	 * 3. The long product avoids overflow before the shift.
	 */
	public static final int mulFixed(int a, int b) {
		return (int) (((long) a * (long) b) >> 12);
	}

	/**
	 * Throws ArithmeticException when b is 0.
	 */
	public static final int divFixed(int a, int b) {
		return (int) ((((long) a) << 12) / (long) b);
	}

	/**
	 * Bitwise integer square root of value << 12, giving a 12-bit fixed result: 16384 (4.0) gives
	 * 8192 (2.0). The top bit 1 << 42 covers every int shifted by 12. Negative input returns 0.
	 */
	public static final int sqrtFixed(int value) {
		long v = (long) value << 12;
		long result = 0;
		for (long bit = 1L << 42; bit != 0; bit >>= 2) {
			long tmp = result + bit;
			result >>= 1;
			if (tmp <= v) {
				v -= tmp;
				result += bit;
			}
		}
		return (int) result;
	}

	/**
	 * Cubic in x with int intermediates; sinFixed(4096) is 64. x * x overflows once |x| exceeds
	 * 46340.
	 */
	public static final int sinFixed(int x) {
		return -((65519 * (x * (x * x >> 12) >> 12) >> 12) - (327664 * x >> 12)) >> 12;
	}

	public static final Image loadImageFile(String path) {
		try {
			Image image;
			return image = Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * HCENTER (1) and VCENTER (2) are turned into LEFT and TOP with the offset applied by hand.
	 * Transforms above 3 rotate by 90 degrees, so width and height trade places.
	 */
	public static final void drawImageAligned(Graphics graphics, Image image, int x, int y, int align, int anchor) {
		int width = image.getWidth();
		int height = image.getHeight();
		if ((align & 1) != 0) {
			align = (align & -2) | 4;
			x -= (anchor > 3 ? height : width) >> 1;
		}
		if ((align & 2) != 0) {
			align = (align & -3) | 16;
			y -= (anchor > 3 ? width : height) >> 1;
		}
		graphics.drawRegion(image, 0, 0, width, height, anchor, x, y, align);
	}

	/**
	 * max keeps cols at least 1 when the image is narrower than a tile. Tiles are numbered
	 * row-major: a 64-wide image with 16x16 tiles puts index 5 at (16, 16). y wraps by image
	 * height.
	 */
	public static final void drawTiledImage(Graphics graphics, int x, int y, int tileW, int tileH, Image image, int index, int anchor) {
		int total = max(tileW, image.getWidth());
		int height = image.getHeight();
		int cols = total / tileW;
		graphics.drawRegion(image, (index % cols) * tileW, ((index / cols) * tileH) % height, tileW, tileH, anchor, x, y, 20);
	}

	/**
	 * Pixels go into the shared layerIndex array, which must hold width * height ints.
	 */
	public static final Image buildImage(byte[] indexed, int width, int height, byte[] palette, byte[] alphaTable, int transform) {
		boolean swap = fillPixels(layerIndex, indexed, width, height, palette, alphaTable, transform);
		Image image;
		return image = Image.createRGBImage(layerIndex, swap ? height : width, swap ? width : height, true);
	}

	/**
	 * Transforms with (transform & 3) 1 or 3 swap the output width and height. The first 4
	 * alphaTable bytes give a big-endian entry count. Indices below it take alpha from
	 * alphaTable[index + 8]; beyond it index 0 is transparent and others opaque. With no
	 * alphaTable only index 0 is transparent. Palette entries are 3 bytes RGB.
	 */
	private static final boolean fillPixels(int[] pixels, byte[] indexed, int width, int height, byte[] palette, byte[] alphaTable, int transform) {
		int threshold = 0;
		if (alphaTable != null) {
			threshold = ((alphaTable[0] & 255) << 24) | ((alphaTable[1] & 255) << 16) | ((alphaTable[2] & 255) << 8) | (alphaTable[3] & 255);
		}
		boolean swap;
		int cols = (swap = ((transform & 3) == 1 || (transform & 3) == 3)) ? height : width;
		int rows = swap ? width : height;
		byte[] pixelsIdx = asBytes(indexed);
		for (int row = 0; row < rows; ++row) {
			for (int col = 0; col < cols; ++col) {
				int base = row * cols;
				int index;
				int alphaIndex = (index = pixelsIdx[base + col] & 255) + 8;
				int rgbIndex = index * 3;
				int alphaPart = index < threshold ? ((alphaTable[alphaIndex] & 255) << 24) : (index == 0) ? 0 : 0xff000000;
				pixels[base + col] = alphaPart | ((palette[rgbIndex] & 255) << 16) | ((palette[rgbIndex + 1] & 255) << 8) | (palette[rgbIndex + 2] & 255);
			}
		}
		return swap;
	}

	/**
	 * The colour is forced opaque unless its RGB equals the colour key, in which case the key's
	 * own ARGB, alpha included, is used.
	 */
	public static final void fillTriangleColor(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
		int color;
		if (((color = graphics.getColor() | 0xff000000) & 0x00ffffff) == (colorKey & 0x00ffffff)) {
			color = colorKey;
		}
		DirectUtils.getDirectGraphics(graphics).fillTriangle(x1, y1, x2, y2, x3, y3, color);
	}

	/**
	 * Works in untranslated coordinates and clips by hand. The full 240x320 clip is set only for
	 * the two triangles and restored afterwards. The translation is restored on every path.
	 */
	public static final void fillRectTranslated(Graphics graphics, int x, int y, int w, int h, int color) {
		int ctx = graphics.getTranslateX();
		int cty = graphics.getTranslateY();
		graphics.translate(-ctx, -cty);
		int left = x + ctx;
		int top = y + cty;
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		int clipRight = clipWidth + clipX;
		int clipBottom = clipHeight + clipY;
		int right = left + w;
		int bottom = top + h;
		if (left >= clipRight || top >= clipBottom || right <= clipX || bottom <= clipY) {
			graphics.translate(ctx, cty);
			return;
		}
		if (left < clipX) {
			left = clipX;
		}
		if (top < clipY) {
			top = clipY;
		}
		if (right > clipRight) {
			right = clipRight;
		}
		if (bottom > clipBottom) {
			bottom = clipBottom;
		}
		w = right - left;
		h = bottom - top;
		if (w > 0 && h > 0) {
			setClip(graphics, 0, 0, 240, 320);
			DirectGraphics g = DirectUtils.getDirectGraphics(graphics);
			g.fillTriangle(left - 1, top, left + w, top, left + w, top + h, color);
			g.fillTriangle(left - 1, top, left + w, top + h, left - 1, top + h, color);
			setClip(graphics, clipX, clipY, clipWidth, clipHeight);
		}
		graphics.translate(ctx, cty);
	}

	public static final void setColorKey(Graphics graphics, int color) {
		colorKey = color;
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
		directGraphics.setARGBColor(color);
	}

	public final void createTimer() {
		timer = new Timer();
	}

	/**
	 * frameRate is both delay and period in milliseconds: 60 gives about 16 ticks per second.
	 * createTimer must run first.
	 */
	public final void startFrameTask() {
		controller = new FrameTimerTask();
		timer.schedule(controller, frameRate, frameRate);
	}

	public final void stopTimerTask() {
		if (controller != null) {
			controller.cancel();
			controller = null;
		}
	}

	public final void cancelTimerTask() {
		if (controller != null) {
			controller.cancel();
			controller = null;
		}
	}

	/**
	 * Input cleanup runs before drawing and is skipped while a dialog is open, so deferred
	 * releases survive until it closes.
	 */
	public static void renderFrame(Graphics graphics, int width, int height) {
		if (!isDialogOpen()) {
			refreshDisplay();
			flushPending();
			clearReleased();
		}
		setClip(graphics, 0, 0, width, height);
		drawScreen(graphics);
		processMenu();
	}

	/**
	 * While a dialog is open every key is consumed. Left soft (-6) tries action 0 then 5, right
	 * soft (-7) tries 1 then 3, and key 0 tries 3.
	 */
	public static boolean handleSoftKey(int key) {
		if (isDialogOpen()) {
			if (key == -6) {
				showLoadingScreen();
			}
			return true;
		}
		if (key == -6) {
			if (triggerSoftAction(0)) {
				return true;
			}
			return triggerSoftAction(5);
		}
		else if (key == -7) {
			if (triggerSoftAction(1)) {
				return true;
			}
			return triggerSoftAction(3);
		}
		else if (key == 0) {
			return triggerSoftAction(3);
		}
		return false;
	}

	public static String getPageText() {
		return currentPageText;
	}

	public static int getMode() {
		return mode;
	}

	public static int getLevelCount() {
		return levelCount;
	}

	/**
	 * The record is saved before cached strings are dropped. The drop happens only when a page was
	 * already set.
	 */
	public static void resetLevel(int level) {
		int wasNull = getPageText() == null ? 1 : 0;
		selectPage(level);
		saveRecord("blobla");
		if (wasNull == 0) {
			clearGameData();
			clearFlags();
			for (int i = 0; i < stringTable.length; ++i) {
				stringTable[i] = null;
			}
			System.gc();
		}
	}

	public static String getResumeText() {
		if (getPageText() == null) {
			return splitPart("Resume,Weiter,Seguir,Retour,Riprendi", 0, ',');
		}
		return splitPart("Resume,Weiter,Seguir,Retour,Riprendi", indexOfLanguage("en,de,es,fr,it", getPageText()), ',');
	}

	public static String getPausedText() {
		if (getPageText() == null) {
			return splitPart("Paused,Pausiert,En pausa,Pause,In pausa", 0, ',');
		}
		return splitPart("Paused,Pausiert,En pausa,Pause,In pausa", indexOfLanguage("en,de,es,fr,it", getPageText()), ',');
	}

	public static String getExitText() {
		return splitPart("Exit,Been.,Salir,Quit.,Esci", indexOfLanguage("en,de,es,fr,it", getPageText()), ',');
	}

	public static String getSelectText() {
		return splitPart("Select,W\u00e4hlen,Selec.,S\u00e9lect.,Selez.", indexOfLanguage("en,de,es,fr,it", getPageText()), ',');

	}

	public static final String getLanguageName(int index) {
		final String str;
		return str = splitPart("English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano", indexOfLanguage("en,de,es,fr,it", splitPart(message, index, ',')), ',');
	}

	public static String[] getLanguageNames() {
		final String[] names = new String[levelCount];
		for (int i = 0; i < levelCount; ++i) {
			names[i] = getLanguageName(i);
		}

		return names;
	}

	/**
	 * Keeps only codes from the five supported ones, in property order. Without the property all
	 * five are used.
	 */
	public static final void loadLanguages() {
		String appProperty;
		if ((appProperty = ((MIDlet) instance).getAppProperty("Multi-Language-Options")) == null) {
			message = "en,de,es,fr,it";
			return;
		}
		String s;
		int count = countFields(s = appProperty.trim());
		final StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < count; i++) {
			String part;
			if (indexOfLanguage("en,de,es,fr,it", part = splitPart(s, i, ',')) != -1) {
				if (buffer.length() != 0) {
					buffer.append(",");
				}
				buffer.append(part);
			}
		}
		message = buffer.toString();
	}

	private static int indexOfLanguage(final String list, final String name) {
		final int countFields = countFields(list);
		for (int i = 0; i < countFields; i++) {
			String part;
			if ((part = splitPart(list, i, ',')).equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns commas + 1 ("en,de" gives 2, "" gives 1), but a comma at position 0 is not counted.
	 */
	public static final int countFields(final String list) {
		int count = 0;
		int index = -1;
		do {
			if ((index = list.indexOf(",", index + 1)) != 0) {
				++count;
			}
		} while (index != -1);
		return count;
	}

	public static final void resetMode() {
		mode = -1;
	}

}
