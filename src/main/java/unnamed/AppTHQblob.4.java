package unnamed;

import java.io.DataInputStream;
import java.util.Timer;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQblob extends MIDlet implements Runnable {

	public static boolean active;
	public static int key;
	public static AppTHQblob instance;
	public static Graphics screenGraphics;
	public static int cursorX, cursorY;
	private static int bitState;
	public static int gameState;

	private static boolean[] enabledFlags = { true, true, true };

	private static boolean isLooping;
	private static boolean isPaused;
	private static String sessionId;
	public static int[] counters;
	public static final byte[] data;
	public static DataInputStream in;
	public static int currentKey, entryIndex;
	public static int streamPos;
	public static int[] blockedIds;
	private static byte[][] frameTables;
	private static byte[][] imageHeaders;
	private static byte[][] palettes;
	private static byte[][] paletteAlphas;
	private static Image[] images;
	private static byte[] imageBuffer;
	private static int counterV;
	private static int counterW;
	private static boolean dirty3;
	private static byte[][] frameCount;
	private static short[][] sections;
	private static byte[][] fontInfo;
	private static short[][] indices;
	private static byte[][] fontData;
	private static byte[][] buffers;
	private static short[][] paletteIds;
	private static Font[] fonts;
	public static String title;
	public static int[][] valueTables;

	private Timer timer;
	private Controller controller;
	private static String currentPageText;
	public static int mode;
	private static final Effect[] effects;
	private static char alignMode;
	public static int count;
	public static int altSelection;
	private static Thread[] threads;
	public static volatile int pollCount;
	private static int[] lengths;
	private static int[] retryCounts;
	private static int[] poolIds;
	private static boolean audioLoaded;
	private static Effect currentEffect;
	private static int[] markers;
	public static final int baseWidth;
	public static int score;

	private static boolean isBlocked(int id) {
		// With no blocked list, no id is blocked.
		if (blockedIds != null) {
			for (int i = blockedIds.length - 1; i >= 0; i--) {
				if (blockedIds[i] == id) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean canSelect(int id) {
		// An id in blockedIds passes even when its cell flags miss currentKey, but it still needs
		// a sprite.
		if (!hasSprite(id) || ((cellFlags(6, id, 0) & currentKey) == 0 && !isBlocked(id))) {
			return false;
		}
		return true;
	}

	// Looks back through the earlier slots for an already loaded image with this id.
	private static boolean isImageCached(int imageId, int slot) {
		// This only walks back across consecutive earlier slots whose header bytes 3-4 equal
		// imageId, and it stops at the first mismatch.
		if (dirty3 && slot > 0 && imageId == getHeaderWidth(slot - 1)) {
			if (images[slot - 1] != null) {
				return true;
			}
			return isImageCached(imageId, slot - 1);
		}
		return false;
	}

	private static int getHeaderWidth(int id) {
		// This is a big-endian 16-bit value from header bytes 3 and 4.
		return ((imageHeaders[id][3] & 0xFF) << 8) | (imageHeaders[id][4] & 0xFF);
	}

	private static int getFrameCount(int table) {
		byte[] entry = frameTables[table];
		// This skips the 9-byte header and 4 bytes per sub-frame record. Three records give 21.
		int pos = 9 + ((entry[8] & 0xFF) << 2);
		return ((entry[pos] & 0xFF) << 8) | (entry[pos + 1] & 0xFF);
	}

	private static int getFrameAt(int table, int frame) {
		byte[] entry = frameTables[table];
		int pos = 9 + ((entry[8] & 0xFF) << 2);
		int frames = ((entry[pos] & 0xFF) << 8) | (entry[pos + 1] & 0xFF);
		// Frame indices are 2-byte big-endian entries after the count, and the frame number wraps
		// modulo the count.
		int framePos = pos + 2 + ((frame % frames) << 1);
		return ((entry[framePos] & 0xFF) << 8) | (entry[framePos + 1] & 0xFF);
	}

	private static int readImageSize() throws Exception {
		counterV = in.readUnsignedShort();
		counterW = in.readUnsignedShort();
		// This is the byte count of the pixel block, one byte per pixel: 16 x 8 gives 128.
		return counterV * counterW;
	}

	private static Image loadNextImage(boolean reuseBuffer) throws Exception {
		Image image = decodeImage(reuseBuffer);
		counters[1]++;
		return image;
	}

	private static final Image decodeImage(boolean reuseBuffer) throws Exception {
		byte[] header = imageHeaders[entryIndex];
		// Bytes 0-1 hold the big-endian palette index, and byte 2 holds the format.
		int paletteIndex = ((header[0] & 0xFF) << 8) | (header[1] & 0xFF);
		int format = header[2] & 0xFF;
		if (!reuseBuffer) {
			counterV = in.readUnsignedShort();
			counterW = in.readUnsignedShort();
			dirty3 = true;
			// The pixel bytes are read into the shared data array itself, so whatever it held
			// before is overwritten. A later call with reuseBuffer true decodes these same pixels
			// again, possibly with a different palette.
			imageBuffer = data;
			readBytes(in, imageBuffer, 0, counterV * counterW);
		}
		byte[] colors = palettes[paletteIndex];
		byte[] alphas = paletteAlphas[paletteIndex];
		return createPaletteImage(imageBuffer, counterV, counterW, colors, alphas, format);
	}

	private static final void drawFrame(Graphics g, int imageId, byte[] frame, int x, int y, int time) {
		int drawX = x + frame[4];
		int drawY = y + frame[5];
		int areaWidth = frame[6] & 0xFF;
		int areaHeight = frame[7] & 0xFF;
		byte anchor = frame[2];
		int frames = frame[8] & 0xFF;
		byte delayByte = frame[3];
		int delay;
		// the high bit scales the delay by ten
		if ((delayByte & 0x80) != 0) {
			// For example, 0x85 gives 5 * 10 = 50.
			delay = (delayByte & 0x7f) * 10;
		} else {
			delay = delayByte & 0x7f;
		}
		int subImage = time;
		byte transform = 0;
		if (frames > 0) {
			// Each sub-frame record is 4 bytes: image, transform, dx, dy. The record is chosen by
			// elapsed time over delay, wrapping at the record count. With records present, the
			// delay must be nonzero.
			int pos = 9 + ((time / delay % frames) << 2);
			transform = frame[1 + pos];
			drawX += frame[2 + pos];
			drawY += frame[3 + pos];
			subImage = frame[0 + pos] & 0xFF;
		}
		boolean fillArea = true;
		Image image = null;
		// The area fill is only tried when at most 5 bytes follow the records. With 2 records,
		// that means a length of 22 or less.
		if (frame.length <= 9 + (frames << 2) + 2 + 3) {
			int width = (image = getImage(imageId, 0)).getWidth();
			int height = image.getHeight();
			// Filling is skipped when the area has a zero side, or when the image already fits the
			// area either way up.
			if (areaWidth == 0 || areaHeight == 0 || width <= areaWidth && height <= areaHeight || height <= areaWidth && width <= areaHeight) {
				fillArea = false;
			}
		} else {
			fillArea = false;
		}
		if (fillArea) {
			if ((anchor & 8) > 0) {
				drawX -= areaWidth;
			} else if ((anchor & 1) > 0) {
				drawX -= areaWidth >> 1;
			}
			if ((anchor & 0x20) > 0) {
				drawY -= areaHeight;
			} else if ((anchor & 2) > 0) {
				drawY -= areaHeight >> 1;
			}
			drawImageArea(g, drawX, drawY, areaWidth, areaHeight, image, subImage, transform);
			return;
		}
		Image sprite = getImage(imageId, subImage);
		if (transform == 0) {
			g.drawImage(sprite, drawX, drawY, anchor);
			return;
		}
		drawTransformed(g, sprite, drawX, drawY, anchor, transform);
	}

	public static final int getFontInfo(int fontId, int key) {
		return fontData[fontId][key];
	}

	public static final Font getDefaultFont() {
		// All zeros select the MIDP system face, plain style and medium size.
		return Font.getFont(0, 0, 0);
	}

	public static final int drawText(int fontId, String text, int x, int y, int anchor) {
		return drawText(fontId, screenGraphics, text, x, y, anchor);
	}

	public static final int drawText(int fontId, Graphics g, Object text, int off, int len, int x, int y, int anchor) {
		int type;
		// Byte 0 is the font type: 0 uses a system Font, 1 uses sprite glyphs, and anything else
		// goes to the instance.
		if ((type = fontData[fontId][0]) == 0) {
			return drawPlain(fontId, g, text, off, len, x, y, anchor);
		} else if (type == 1) {
			return drawStyled(fontId, g, text, off, len, x, y, anchor);
		} else {
			return instance.drawFallback(fontId, g, text, off, len, x, y, anchor);
		}
	}

	public static final int drawText(int fontId, Graphics g, String text, int x, int y, int anchor) {
		return drawText(fontId, g, text, 0, text.length(), x, y, anchor);
	}

	public static final int charAdvance(int fontId, char ch) {
		int type;
		if ((type = fontData[fontId][0]) == 0) {
			return getCharWidth(fontId, ch);
		} else if (type == 1) {
			return getGlyphAdvance(fontId, ch);
		} else {
			// Subtype 0 forwards to the font numbered in byte 2, and subtype 1 uses the fixed
			// advance in byte 5. Alias chains must end in a type 0 or type 1 font, or the
			// recursion never stops.
			switch (fontData[fontId][1]) {
			case 0:
				return charAdvance(fontData[fontId][2], ch);
			case 1:
				return fontData[fontId][5];
			default:
				return getDefaultSpacing(fontId);
			}
		}
	}

	public static final int charSpacing(int fontId, char ch) {
		int type;
		if ((type = fontData[fontId][0]) == 0) {
			return 0;
		} else if (type == 1) {
			return getGlyphSpacing(fontId, ch);
		} else {
			switch (fontData[fontId][1]) {
			case 0:
				return charSpacing(fontData[fontId][2], ch);
			default:
				return 0;
			}
		}
	}

	public static final boolean hasChar(int fontId, char ch) {
		int type;
		if ((type = fontData[fontId][0]) == 0) {
			return false;
		} else if (type == 1) {
			if (getAltGlyphIndex(fontId, ch) != -1) {
				return true;
			} else {
				return false;
			}
		} else {
			switch (fontData[fontId][1]) {
			case 0:
				return hasChar(fontData[fontId][2], ch);
			default:
				return false;
			}
		}
	}

	public static final int measureText(int fontId, Object obj) {
		if (obj instanceof String) {
			return measureText(fontId, obj, 0, ((String) obj).length());
		} else {
			return measureText(fontId, obj, 0, ((char[]) obj).length);
		}
	}

	public static final int measureText(int fontId, Object text, int start, int len) {
		int type;
		if ((type = fontData[fontId][0]) == 0) {
			char ch;
			int end, trimLen;
			boolean isString, inBrace;

			if (len == 0) {
				return 0;
			}
			isString = text instanceof String;
			end = start + len;
			ch = isString ? ((String) text).charAt(start) : ((char[]) text)[start];
			inBrace = ch == '{';

			// skip leading {...} markup blocks
			while (start < end && inBrace) {
				start++;
				ch = isString ? ((String) text).charAt(start) : ((char[]) text)[start];
				inBrace = ch != '}';

				if (!inBrace && ++start < end) {
					ch = isString ? ((String) text).charAt(start) : ((char[]) text)[start];
					inBrace = ch == '{';
				}
			}

			trimLen = end - start;

			// Only a single trailing space is dropped.
			ch = isString ? ((String) text).charAt(start + trimLen - 1) : ((char[]) text)[start + trimLen - 1];
			if (ch == ' ') {
				trimLen--;
			}

			byte spacing = fontData[fontId][5];
			int width;
			if (text instanceof String) {
				width = fonts[fontId].substringWidth((String) text, start, trimLen);
			} else {
				width = fonts[fontId].charsWidth((char[]) text, start, trimLen);
			}
			// Leading {...} blocks and one trailing space are excluded. Spacing falls only between
			// characters, so 4 characters get 3 gaps.
			return width + spacing * (trimLen - 1);
		} else if (type == 1) {
			return measureStyled(fontId, text, start, len);
		} else {
			switch (fontData[fontId][1]) {
			case 0:
				return measureText(fontData[fontId][2], text, start, len);
			case 1:
				return measureRepeat(fontId, len);
			default:
				return measureDefault(fontId);
			}
		}
	}

	public static final int getAscent(int fontId) {
		int type;
		if ((type = fontData[fontId][0]) == 0) {
			// Byte 6 shifts the baseline by the same offset used when drawing.
			return fonts[fontId].getBaselinePosition() + fontData[fontId][6];
		} else if (type == 1) {
			return getAdvanceHeight(fontId);
		} else {
			switch (fontData[fontId][1]) {
			case 0:
				return getAscent(fontData[fontId][2]);
			default:
				return fontData[fontId][4];
			}
		}
	}

	public static final int getLineHeight(int fontId) {
		int type;
		if ((type = fontData[fontId][0]) == 0) {
			return fonts[fontId].getHeight();
		} else if (type == 1) {
			return getFullWidth(fontId);
		} else {
			switch (fontData[fontId][1]) {
			case 0:
				return getLineHeight(fontData[fontId][2]);
			default:
				return fontData[fontId][3];
			}
		}
	}

	public static final boolean hasMissingGlyph(String str, int fontId) {
		char ch;
		int len;
		len = str.length();

		for (int i = 0; i < len; i++) {
			// Only -2 counts as missing. Characters outside every range (-1) do not.
			if ((ch = str.charAt(i)) == '{' || ch == '}' || ch == '|' || ch == '_') {
				// markup characters are not glyphs
			} else if (getGlyphIndex(fontId, ch) == -2) {
				return true;
			}
		}

		return false;
	}

	public static final int getFontType(int fontId) {
		return fontData[fontId][0];
	}

	private static final int loadGlyphRanges(int fontIdx, byte[][] dests, short[][] ranges, int pos) {
		short dataSize;
		byte rangeCount;
		int dataOff, rangeSize;
		short wi, ni;

		dataSize = readShort(data, pos);
		pos += 2;

		if (dataSize > 0) {
			// There are 27 slots: up to 8 ranges of three shorts each (low, high, data offset),
			// then three summary slots. A ninth range would overwrite the summary.
			ranges[fontIdx] = new short[27];
			dests[fontIdx] = new byte[dataSize];
			dataOff = 0;
			rangeCount = data[pos++];

			for (int j = 0; j < rangeCount; j++) {
				wi = readShort(data, pos);
				pos += 2;
				ni = readShort(data, pos);
				pos += 2;
				// Ranges are inclusive, so 32..126 copies 95 bytes.
				rangeSize = ni - wi + 1;
				System.arraycopy(data, pos, dests[fontIdx], dataOff, rangeSize);
				pos += rangeSize;
				ranges[fontIdx][j * 3 + 0] = wi;
				ranges[fontIdx][j * 3 + 1] = ni;
				ranges[fontIdx][j * 3 + 2] = (short) dataOff;
				dataOff += rangeSize;
			}

			// slot 24 holds the range count, 25 and 26 the lowest and highest character
			ranges[fontIdx][24] = rangeCount;
			ranges[fontIdx][25] = ranges[fontIdx][0];
			// Slots 25 and 26 are the overall bounds only when the ranges are stored in ascending
			// order.
			ranges[fontIdx][26] = ranges[fontIdx][(rangeCount - 1) * 3 + 1];
		}

		return pos;
	}

	public static final void loadFonts() {
		int pos, j, rangeIdx;
		char ch;

		readResourceBytes("/fnt");
		// the glyph set count is stored at byte 3
		pos = 4;
		// Each glyph set record starts with 2 bytes that are skipped.
		byte glyphSetCount = data[3];
		sections = new short[glyphSetCount][];
		frameCount = new byte[glyphSetCount][];
		indices = new short[glyphSetCount][];
		fontInfo = new byte[glyphSetCount][];

		for (int i = 0; i < glyphSetCount; i++) {
			pos += 2;
			j = loadGlyphRanges(i, frameCount, sections, pos);
			pos = loadGlyphRanges(i, fontInfo, indices, j);
			int setCount = readBlockCount();

			for (int l1 = 0; l1 < setCount; l1++) {
				byte entryCount = readByte(data, pos);
				pos++;

				for (int k1 = 0; k1 < entryCount; k1++) {
					if (l1 == readSetIndex()) {
						ch = readChar(data, pos);
						pos += 2;
						byte tempByte = readByte(data, pos);
						pos++;
						byte tempByte2 = readByte(data, pos);
						pos++;
						rangeIdx = findRange(sections[i], ch);
						// The table index is the range's data offset plus the character's distance
						// from the range's low end. For example, low 65 and offset 95 put 'C' (67)
						// at 97.
						frameCount[i][sections[i][rangeIdx * 3 + 2] + ch - sections[i][rangeIdx * 3 + 0]] = tempByte;
						rangeIdx = findRange(indices[i], ch);
						fontInfo[i][indices[i][rangeIdx * 3 + 2] + ch - indices[i][rangeIdx * 3 + 0]] = tempByte2;
					} else {
						pos += entryCount << 2;
					}
				}
			}
		}

		byte fontCount = data[pos++];
		paletteIds = new short[fontCount][];
		buffers = new byte[fontCount][];

		for (int i = 0; i < fontCount; i++) {
			pos += 2;

			short dataSize = readShort(data, pos);
			pos += 2;
			fontData[i] = new byte[dataSize];
			System.arraycopy(data, pos, fontData[i], 0, dataSize);
			pos += dataSize;

			// Advance tables are loaded only for sprite fonts that set byte 10.
			if (fontData[i][0] == 1 && fontData[i][10] == 1) {
				pos = loadGlyphRanges(i, buffers, paletteIds, pos);
			}
		}

		// Only the first 7 fonts are checked. The style byte packs the MIDP face (0x60), style
		// (0x07) and size (0x18) bits.
		for (int i = 0; i < 7; i++) {
			if (fontData[i][0] == 0) {
				byte style = fontData[i][1];
				fonts[i] = Font.getFont(style & 0x60, style & 0x07, style & 0x18);
			}
		}
	}

	private static final int drawPlain(int fontId, Graphics g, Object text, int off, int len, int x, int y, int anchor) {
		char ch;
		boolean isString;

		int baseX, baseY;
		if (len == 0) {
			return 0;
		}

		byte[] data = fontData[fontId];
		// Bytes 2-4 are the red, green and blue of the text colour.
		g.setColor((data[2] & 0xFF) << 16 | (data[3] & 0xFF) << 8 | data[4] & 0xFF);
		Font fnt = fonts[fontId];
		g.setFont(fnt);

		// a vertical center anchor becomes a top anchor moved up by half the line height
		if ((anchor & 2) != 0) {
			// MIDP text drawing rejects VCENTER, so that bit is cleared and TOP (16) is set
			// instead.
			anchor = (anchor ^ 2) | 16;
			y -= getLineHeight(fontId) >> 1;
		}

		baseY = y + data[6];
		isString = text instanceof String;

		byte spacing;
		if ((spacing = data[5]) != 0) {
			baseX = x;
			for (; len > 0; len--) {
				ch = isString ? ((String) text).charAt(off) : ((char[]) text)[off];
				g.drawChar(ch, x, baseY, anchor);
				x += fnt.charWidth(ch) + spacing;
				off++;
			}

			// The spacing added after the last character is not part of the width. Three 5-pixel
			// characters with spacing 1 return 17.
			return x - baseX - spacing;
		} else {
			if (isString) {
				g.drawSubstring((String) text, off, len, x, baseY, anchor);
				return fnt.substringWidth((String) text, off, len);
			} else {
				g.drawChars((char[]) text, off, len, x, baseY, anchor);
				return fnt.charsWidth((char[]) text, off, len);
			}
		}
	}

	private static final int getCharWidth(int fontId, char ch) {
		return fonts[fontId].charWidth(ch);
	}

	private static final int drawStyled(int fontId, Graphics g, Object obj, int off, int len, int x, int y, int anchor) {
		byte imgId, imgId2;
		int origX;
		char ch;
		boolean isString, hasAlt;
		int glyphIdx;

		if (len == 0) {
			return 0;
		}

		byte[] data = fontData[fontId];
		isString = obj instanceof String;

		y += data[3];
		imgId = data[7];
		imgId2 = data[9];
		hasAlt = data[8] != 0;
		int lineHeight = getFullWidth(fontId);
		int gOff = spriteWidth(imgId);
		byte iOffY = data[6];

		// Right and centre anchors are applied by measuring the styled text first.
		if ((anchor & 8) > 0) {
			x -= measureStyled(fontId, obj, off, len);
		} else if ((anchor & 1) > 0) {
			x -= measureStyled(fontId, obj, off, len) >> 1;
		}

		if ((anchor & 32) > 0) {
			y -= lineHeight;
		} else if ((anchor & 2) > 0) {
			y -= lineHeight >> 1;
		} else if ((anchor & 64) > 0) {
			// Anchor bit 64 (BASELINE) lifts the text by the line height minus byte 4.
			y -= lineHeight - data[4];
		}

		origX = x;
		int gSpace = 0;

		for (int i = off; i < off + len; i++) {
			int glyphX = x + gSpace;

			ch = isString ? ((String) obj).charAt(i) : ((char[]) obj)[i];
			glyphIdx = getGlyphIndex(fontId, ch);
			gSpace = getGlyphSpacing(fontId, ch);

			// -2 marks a character inside a range that has no glyph. -1 means no range covers it,
			// and nothing is drawn.
			if (glyphIdx == -2) {
				// missing glyph: red box
				g.setColor(255 << 16);
				fillRect(g, glyphX, y, gOff, lineHeight);
			} else if (glyphIdx != -1) {
				drawSpriteAt(g, imgId, glyphX, y, glyphIdx);
				int altIdx;
				if (hasAlt && (altIdx = getAltGlyphIndex(fontId, ch)) != -1) {
					drawSpriteAt(g, imgId2, glyphX, y + iOffY, altIdx);
				}
			}

			// The spacing of each character is applied before the next glyph. The last character
			// keeps its spacing only when it had no glyph.
			x = glyphX + getGlyphAdvance(fontId, ch);

			if (glyphIdx == -1 && i == off + len - 1) {
				x += gSpace;
			}
		}

		if (len == 0) {
			return 0;
		} else {
			return x - origX;
		}
	}

	private static int findRange(short[] data, char ch) {
		for (int i = 0; i < data[24]; i++) {
			int pos = i * 3;
			if (ch >= data[pos + 0] && ch <= data[pos + 1]) {
				return i;
			}
		}

		return -1;
	}

	private static final int getGlyphIndex(int fontId, char ch) {
		int args, range;
		args = fontData[fontId][11];

		if ((range = findRange(sections[args], ch)) >= 0) {
			return frameCount[args][sections[args][range * 3 + 2] + ch - sections[args][range * 3 + 0]];
		} else {
			return -1;
		}
	}

	private static final int getAltGlyphIndex(int fontId, char ch) {
		int args, range;
		args = fontData[fontId][11];

		if ((range = findRange(indices[args], ch)) >= 0) {
			return fontInfo[args][indices[args][range * 3 + 2] + ch - indices[args][range * 3 + 0]];
		} else {
			return -1;
		}
	}

	private static final int getGlyphAdvance(int fontId, char ch) {
		byte[] data = fontData[fontId];
		short[] notdef = sections[data[11]];
		short[] roles = paletteIds[fontId];

		// Characters outside the glyph set's lowest..highest bounds advance by zero.
		if (ch >= notdef[25] && ch <= notdef[26]) {
			int range;

			if (data[10] != 0 && (range = findRange(roles, ch)) >= 0) {
				// The per-character table stores a width that is adjusted by byte 1 and the sprite
				// width.
				return buffers[fontId][paletteIds[fontId][range * 3 + 2] + ch - paletteIds[fontId][range * 3 + 0]] - data[1] + spriteWidth(data[7]);
			} else {
				return spriteWidth(data[7]);
			}
		} else {
			return 0;
		}
	}

	private static final int getGlyphSpacing(int fontId, char ch) {
		byte[] data = fontData[fontId];
		short[] notdef = sections[data[11]];

		if (ch >= notdef[25] && ch <= notdef[26]) {
			return data[1] - spriteWidth(data[7]);
		} else if (data[2] < 0) {
			return spriteWidth(data[7]);
		} else {
			return data[2];
		}
	}

	private static final int measureStyled(int fontId, Object str, int start, int len) {
		int slash = -1;
		int xx = 0;
		int i;
		String istr = null;
		char[] cstr = null;
		char ch;

		if (len == 0) {
			return 0;
		}

		if (str instanceof String) {
			istr = (String) str;
		} else {
			cstr = (char[]) str;
		}

		// This walks backward. '|' is ignored, and '}' skips back to its '{'. Spacing is added
		// only for characters before the last visible one, so there is no trailing gap.
		for (i = len - 1; i >= 0; i--) {
			if ((ch = istr != null ? istr.charAt(start + i) : cstr[start + i]) == 124) {

			} else if (ch == 125) {
				// skip back over a {...} markup block
				while (!(ch == 123) && i >= 0) {
					i--;
					ch = istr != null ? istr.charAt(start + i) : cstr[start + i];
				}
			} else {
				if (slash == -1) {
					slash = i;
				}

				xx += getGlyphAdvance(fontId, ch);

				if (i < slash) {
					xx += getGlyphSpacing(fontId, ch);
				}
			}
		}

		return xx;
	}

	public static final int getOffsetX(int fontId) {
		byte[] data;
		return spriteHeight((data = fontData[fontId])[7]) - data[6];
	}

	private static final int getFullWidth(int fontId) {
		byte[] data;
		return spriteHeight((data = fontData[fontId])[7]) + data[3] + data[4];
	}

	private static final int getAdvanceHeight(int fontId) {
		byte[] data;
		return spriteHeight((data = fontData[fontId])[7]) + data[3] + fontData[fontId][5];
	}

	private static final int measureRepeat(int fontId, int len) {
		byte[] data = fontData[fontId];
		// The first character counts byte 5 and each further one counts byte 6. For example, 8 and
		// 6 with length 3 give 20.
		return (len == 0) ? 0 : data[5] + (len - 1) * data[6];
	}
}
