package unnamed;

import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQblob extends MIDlet implements Runnable
{
    public static boolean autoPause;
    public static int frameRate = 60;
    public static int score;
    public static AppTHQblob instance;
    public static int cursorX;
    public static int cursorY;
    private static int bitState;
    public static int gameState;
    private static boolean[] enabledFlags = new boolean[] {true, true, true};
    private static boolean busy;
    /**
     * Strings by id. A null slot gets loaded and a filled one is skipped.
     */
    public static final String[] STRINGS = new String[286];
    /**
     * Byte position of each string in the language resource, where 0 means no entry.
     */
    private static final int[] STRING_OFFSETS = new int[286];
    private static String checkString;
    public static final int[] sineTable = new int[129];
    /**
     * [0] is the total work counted and [1] the work done.
     */
    public static int[] loadProgress;
    public static final byte[] data;
    public static DataInputStream resourceStream;
    /**
     * Variation key matched bitwise against each string's cell bits.
     */
    public static int bitValue;
    public static int loadIndex;
    public static int streamOffset;
    public static int[] currentBlocks;
    private static boolean stringsLoaded;
    private static boolean imagesLoaded;
    private static boolean dataLoaded;
    private static boolean extraLoaded;
    private static long loadStartTime;
    private static boolean loadStarted;
    private static boolean busy2;
    private static byte[][] chunks;
    private static byte[][] chunkData;
    private static byte[][] frameData2;
    private static byte[][] extraData;
    private static Image[] images;
    private static byte[] imageNeeded;
    private static int resources;
    private static boolean skipPending;
    private static boolean inBlock;
    private static short[][] libraryIndex;
    private static byte[][] fontIndex;
    private static short[][] cellTables;
    private static Font[] fonts;
    public static String message;
    private static long lastTime;
    private static long startTime;
    private static long elapsedTime;
    public static int[][] tables;
    public static int[] values;
    private static String pendingText;
    public static int mode;
    private static int counter;
    private static short[] shortValues;
    public static int count;
    public static int level;
    private static int[] frameElements;
    private static int[] elementFrameCounts;
    private static boolean ready;
    public static final int baseSize;
    private static byte subState;
    public static GameObject currentObject;
    private static boolean dirty;
    public static int viewX;
    public static int viewY;
    public static boolean soundOn;
    public static boolean vibrateOn;
    public static String versionText;
    public static int[] lookup;

    public static final void beginLoadingLanguageData()
    {
          // Does nothing while a load is in progress. loadIndex starts at -1 because
          // findNextStringOfAnyVariation increments it before testing.
          if (resourceStream == null)
          {
                resourceStream = new DataInputStream(instance.getClass().getResourceAsStream("/" + getResourceName()));
                streamOffset = 0;
                loadIndex = -1;
                findNextStringOfAnyVariation();
          }
    }

    public static final boolean loadLanguageData()
    {
          boolean done = false;
          // Loads at most one new string per call so the work can be spread over frames. Strings
          // already present are skipped by their length.
          while (loadIndex < 286 && !done)
          {
                try
                {
                      // Offsets must grow with the index. The skip is relative to streamOffset,
                      // and DataInputStream.skipBytes skips nothing for a negative amount.
                      resourceStream.skipBytes(STRING_OFFSETS[loadIndex] - streamOffset);

                      // The stored count must cover the whole readUTF record, including its own
                      // two-byte length, because the position after this entry is taken to be
                      // offset + 2 + count.
                      int count = resourceStream.readUnsignedShort();

                      if (STRINGS[loadIndex] == null)
                      {
                            STRINGS[loadIndex] = resourceStream.readUTF();
                            loadProgress[1]++;
                            done = true;
                      }
                      else
                      {
                            resourceStream.skipBytes(count);
                      }

                      // Remember the stream position after this entry so the next one can be reached by skipping.
                      streamOffset = STRING_OFFSETS[loadIndex] + 2 + count;

                      findNextStringOfAnyVariation();
                }
                catch (Exception ex)
                {
                }
          }

          // The stream is closed and cleared only after the last index is passed, so the next
          // beginLoadingLanguageData opens it again from the start.
          if (loadIndex == 286)
          {
                try
                {
                      resourceStream.close();
                }
                catch (Exception ex)
                {
                }
                resourceStream = null;
                return true;
          }
          else
          {
                return false;
          }
    }

    /**
     * Checks every string listed in /$check against its size limits and collects
     * the failures as "id:code" pairs; an empty result means every check passed.
     */
    public static final void runCheck()
    {
          // A second call clears the shown result instead of checking again.
          if (checkString != null)
          {
                checkString = null;
                resetCheck(true);
          }
          else
          {
                int lastKey = AppTHQblob.bitValue;
                // -1 has every bit set, so findNextStringOfAnyVariation accepts strings of every
                // variation and all of them get checked.
                AppTHQblob.bitValue = -1;

                countStringsToLoad();

                beginLoadingLanguageData();
                while (!loadLanguageData()) {}

                StringBuffer report = new StringBuffer();

                try
                {
                      DataInputStream rule = new DataInputStream(instance.getClass().getResourceAsStream("/$check"));
                      // Each record is a short id followed by 8 bytes. An id of -1 ends the list.
                      for (short type = rule.readShort(); type != -1; type = rule.readShort())
                      {
                            int line1 = rule.readUnsignedShort();
                            int line2 = rule.readUnsignedShort();
                            int screenWidth = rule.readUnsignedByte();
                            int screenHeight = rule.readUnsignedByte();
                            int screenType = rule.readByte();

                            boolean testFullScreenGraphic = (screenType == 1);
                            boolean testCentredText = (screenType == 2);

                            String s = getString(type);
                            if (s != null)
                            {
                                  int error;
                                  // Arguments go by position: line1 and line2 become checkRule's
                                  // width and height, screenHeight becomes charWidth and
                                  // screenWidth becomes charHeight.
                                  if ((error = checkRule(s, line1, line2, screenHeight, screenWidth, testFullScreenGraphic, testCentredText)) != 0)
                                  {
                                        if (report.length() != 0)
                                        {
                                              report.append(", ");
                                        }
                                        report.append(type).append(':').append(error);
                                  }
                            }
                      }

                      rule.close();

                      System.gc();

                      try { Thread.sleep(50); }
                      catch (Exception ex) {}
                }
                catch (Exception ex)
                {
                }

                // Restore the previous key and reload its strings before the result is published.
                AppTHQblob.bitValue = lastKey;

                countStringsToLoad();

                beginLoadingLanguageData();
                while (!loadLanguageData()) {}

                // checkString stays null during the check, so paintResult draws nothing until this
                // point.
                checkString = report.toString();
          }
    }

    public static final void paintResult(Graphics g, int screenWidth, int screenHeight)
    {
          // null draws nothing, an empty result draws a green top half, and failures draw a red
          // screen listing them.
          if (checkString != null)
          {
                if (checkString.length() > 0)
                {
                      g.setColor(0xff0000);
                      fillRect(g, 0, 0, screenWidth, screenHeight);

                      g.setColor(0xffffff);

                      // Word wrap the output string.
                      int stringPos = 0;
                      int lineNumber = 0;
                      int stringLength = checkString.length();

                      Font f = g.getFont();
                      int lineHeight = f.getHeight();

                      while (stringPos < stringLength)
                      {
                            int lineWidth = wrapWidth(f, screenWidth, checkString, stringPos);
                            g.drawSubstring(checkString, stringPos, lineWidth, 0, lineNumber * lineHeight, 0);

                            stringPos += lineWidth;
                            lineNumber++;
                      }
                }
                else
                {
                      g.setColor(0x00ff00);
                      fillRect(g, 0, 0, screenWidth, screenHeight >> 1);
                }
          }
    }

    /**
     * Returns how many characters from pos go on one line, counting the trailing space. Example:
     * for "ab cd ef", where "ab cd" fits but the whole does not, it returns 6. When the first word
     * alone is too wide the whole rest is returned, so the result is at least 1 and the paint loop
     * always advances.
     */
    private static int wrapWidth(Font f, int maxWidth, String string, int pos)
    {
          int stringLength = string.length();
          int lastWidth = stringLength - pos;

          int nextSpacePos = string.indexOf(' ', pos);
          if (nextSpacePos < 0)
          {
                // No spaces: the rest of the string stays on one line.
                return lastWidth;
          }

          int stringWidth = f.substringWidth(string, pos, nextSpacePos - pos);

          while (stringWidth < maxWidth && nextSpacePos < stringLength)
          {
                lastWidth = (nextSpacePos - pos) + 1;

                nextSpacePos = string.indexOf(' ', nextSpacePos + 1);
                if (nextSpacePos < 0)
                {
                      nextSpacePos = stringLength;
                      stringWidth = f.substringWidth(string, pos, nextSpacePos - pos);
                      if (stringWidth < maxWidth)
                      {
                            lastWidth = stringLength - pos;
                            break;
                      }
                }
                else
                {
                      stringWidth = f.substringWidth(string, pos, nextSpacePos - pos);
                }
          }

          return lastWidth;
    }

    /**
     * Moves to the next index whose variation bits share a bit with bitValue and which has an
     * entry, since an offset of 0 marks a missing string. Ends at 286 when none is left.
     */
    private static void findNextStringOfAnyVariation()
    {
          loadIndex++;
          while (loadIndex < 286 && ((getCellBits(5, loadIndex, 0) & bitValue) == 0 || STRING_OFFSETS[loadIndex] == 0))
          {
                loadIndex++;
          }
    }

    /**
     * Returns 0 on a pass, 2 for a missing glyph, 1 when the text is too wide or tall, and 3 when
     * fitsAll fails. The glyph check runs first, so 2 takes precedence.
     */
    private static final int checkRule(String str, int width, int height, int charWidth, int charHeight, boolean testFullScreenGraphic, boolean testCentredText)
    {
          // Rule 2.

          if (getFontType(charHeight) == 1 && hasMissingGlyph(str, charHeight)) {return 2;}
          if (getFontType(charWidth) == 1 && hasMissingGlyph(str, charWidth)) {return 2;}

          // Rule 1.

          int cellHeight = getLineHeight(charHeight);

          if (testFullScreenGraphic)
          {
                if (fitsAll(str, width, charWidth, charHeight))
                {
                      int stringHeight = measureLines(width, height, str, charWidth, charHeight);
                      if (stringHeight > height)
                      {
                            return 1;
                      }
                      else
                      {
                            return 0;
                      }
                }
                else
                {
                      return 3;
                }
          }
          else if (testCentredText)
          {
                if (fitsAll(str, width, charWidth, charHeight))
                {
                      if (cellHeight > height)
                      {
                            return 1;
                      }
                      return 0;
                }
                else
                {
                      return 3;
                }
          }
          else
          {
                int glyphHeight = (getFontType(charHeight) == 1) ? getOffsetX(charHeight) : cellHeight;

                int stringHeight = measureText(charHeight, str);
                // A zero width or height turns that limit off.
                if ((stringHeight > width && width > 0) || (glyphHeight > height && height > 0))
                {
                      return 1;
                }
          }

          return 0;
    }

    /**
     * A line may only end after a space, '-', '_' or '|'; any other break means the text does not
     * fit. A zero-length line stops the scan and counts as fitting.
     */
    private static final boolean fitsAll(String str, int maxWidth, int w, int h)
    {
          int stringLength = str.length();
          int stringPos = 0;

          int style = -1;
          while (stringPos < stringLength)
          {
                style = chooseStyle(style, str, stringPos, w, h);

                int lineLength = measureLine(style, maxWidth, str, stringPos);
                if (lineLength == 0)
                {
                      break;
                }

                stringPos += lineLength;
                if (stringPos < stringLength)
                {
                      char splitter = str.charAt(stringPos - 1);
                      if (splitter != ' '
                              && splitter != '-'
                              && splitter != '_'
                              && splitter != '|'
                              )
                      {
                            return false;
                      }
                }
          }

          return true;
    }

    /**
     * Replaces each backslash-u escape with its character, and null gives an empty string. Every
     * escape needs four hex digits, and values above 7FFF do not fit a short, so parseShort throws
     * for them.
     */
    public static final String decodeUnicodeEscapes(String str)
    {
          // start is -2 until the first escape is found. After that it holds the escape's
          // position, and plain text resumes six characters later.
          int start = -2;
          int p;

          StringBuffer temp = new StringBuffer();

          if (str != null)
          {
                p = str.indexOf("\\u");
                int end = str.length();
                while (p < end && p >= 0)
                {
                      if (p > 0)
                      {
                            temp.append(str.substring(start >= 0 ? start + 6 : 0, p));
                      }

                      temp.append(parseHexChar(str.substring(p + 2, p + 6)));

                      start = p;
                      p = str.indexOf("\\u", p + 1);
                }

                if (start >= 0)
                {
                      temp.append(str.substring(start + 6));
                }
                else if (start == -2)
                {
                      temp.append(str);
                }
          }

          return temp.toString();
    }

    public static final String parseHexChar(String s) {return String.valueOf((char) (Short.parseShort(s.trim(), 16)));}

    public static final int addWrapped(int a, int b) {return wrap512(a + b);}
    public static final int wrap512(int a) {return a & 511;}
    public static final int signum(int a) {return (a == 0) ? 0 : ((a < 0) ? -1 : 1);}
    public static final int max(int a, int b) {return (a > b) ? a : b;}
    public static final int min(int a, int b) {return (a < b) ? a : b;}
    public static final int clamp(int a, int min, int max) {return (a < min) ? min : ((a > max) ? max : a);}

    /**
     * Integer square root by bit pairs, rounded down; for example isqrt(10) is 3. Starting p at
     * 1<<28 keeps the result exact for n below 2^30.
     */
    public static final int isqrt(int n)
    {
          int a = 0;
          int p = 1<<28;

          while (p != 0)
          {
                int b = a+p;
                a >>= 1;
                if (b<=n)
                {
                      n -= b;
                      a += p;
                }
                p >>= 2;
          }

          return a;
    }

    /**
     * Sine of a 512-step angle from the table, multiplied by the given length (16.16 fixed point table values).
     */
    public static final int sinScaled(int angle, int percentageKeyedToRadius)
    {
          // Angles use 512 steps per turn and wrap, so -1 becomes 511.
          int quadrant = wrap512(angle);
          long res = 0;
          // The table holds a quarter wave in 129 entries, 0 to 128 inclusive, because 128 - qpos
          // reaches 128 when qpos is 0.
          int qpos = quadrant & 127;
          int rfp = 128;

          // Quadrant 1 mirrors the table, and quadrants 2 and 3 negate 0 and 1. For example, angle
          // 128 reads sineTable[128], the peak.
          switch (quadrant >> 7)
          {
                case 0:
                {
                      res = sineTable[qpos];
                      break;
                }
                case 1:
                {
                      res = sineTable[rfp - qpos];
                      break;
                }
                case 2:
                {
                      res = -sineTable[qpos];
                      break;
                }
                case 3:
                {
                      res = -sineTable[rfp - qpos];
                      break;
                }
          }

          // The long product avoids overflow before the 16-bit shift.
          return (int) ((res * (long) percentageKeyedToRadius)>>16);
    }

    public static final int randomMod(int n)
    {
          int r = Clock.nextValue();
          if (r < 0) {r = -r;}
          // n must not be zero.
          return r % n;
    }

    // Replaces the placeholder "{argIndex}" in the buffer with the given text.
    public static final void replaceArgPlaceholder(StringBuffer tempBuffer, int argIndex, String arg)
    {
          for (int k = 0; k < tempBuffer.length(); k++)
          {
                if (tempBuffer.charAt(k) == '{')
                {
                      int paramNum = 0;

                      // Only two digits and the closing brace are scanned, so "{12}" is replaced
                      // but "{123}" never is. "{}" counts as index 0.
                      for (int l = k + 1; l < k + 4 && l < tempBuffer.length(); l++)
                      {
                            int nextDigit = tempBuffer.charAt(l) - '0';
                            if (nextDigit >= 0 && nextDigit < 10)
                            {
                                  paramNum = (paramNum * 10) + nextDigit;
                            }
                            else
                            {
                                  if (nextDigit == '}' - '0')
                                  {
                                        if (paramNum == argIndex)
                                        {
                                              tempBuffer.delete(k, l + 1);
                                              tempBuffer.insert(k, arg);
                                              // Continue after the inserted text so braces inside
                                              // arg are not taken as placeholders.
                                              k += arg.length() - 1;
                                        }
                                  }
                                  break;
                            }
                      }
                }
          }
    }

    // Returns the part with the given index of a string split at the separator.
    public static final String splitPart(String str, int index, char separator)
    {
          int end = str.length();

          for (int i = 0; i < end - 1; i++)
          {
                int next = str.indexOf(separator, i);
                if (next == -1)
                {
                      next = end;
                }
                if (index == 0)
                {
                      return str.substring(i, next);
                }
                index--;
                i = next;
          }

          return null;
    }

    public static final int bitCount(int n)
    {
          int res = 0;

          // Stops once the bit is shifted out past bit 31, so all 32 bits are tested.
          for (int i = 1; i != 0; i <<= 1)
          {
                if ((n & i) != 0)
                {
                      res++;
                }
          }

          return res;
    }

    /**
     * Direction bits: 2 is +x, 8 is -x, 4 is +y and 1 is -y. Opposite bits cancel to 0.
     */
    public static final int dirX(int dir) {return (((dir & 2) == 0) ? 0 : +1) + (((dir & 8) == 0) ? 0 : -1);}
    public static final int dirY(int dir) {return (((dir & 4) == 0) ? 0 : +1) + (((dir & 1) == 0) ? 0 : -1);}

    /**
     * Packs sinScaled(angle + 128), the cosine, as x in the high 32 bits and -sin as y in the low
     * 32 bits. The mask stops a negative y from filling the high half with ones.
     */
    public static long rotatedVector(int angle, int length)
    {
          return (((long) sinScaled(angle + 128, length)) << 32)
                  | ((-sinScaled(angle, length)) & 0xffffffffL);
    }

    public static int dotDistance(long a, long b)
    {
          return axisDelta((int) (a >> 32), (int) (b >> 32))
                  + axisDelta((int) a, (int) b);
    }

    public static boolean withinRadius(long v, int length)
    {
          // Squares are taken in long so large components do not overflow. A point exactly on the
          // radius counts as outside.
          if ((int) (v >> 32) * (long) (int) (v >> 32) + (int) v * (long) (int) v < length * (long) length)
          {
                return true;
          }
          return false;
    }

    /**
     * Returns an angle in 512 steps, with the zero vector giving 0. A negative y mirrors the
     * result to 512 - res.
     */
    public static final int angleOf(long v)
    {
          if (v == 0)
          {
                return 0;
          }

          int absX = (int) (v >> 32);
          int absY = (int) v;

          absY = (absY < 0) ? -absY : absY;

          int res;
          if (absX >= 0)
          {
                res = 64 - bitLength(quadrantAngle(((int) (v >> 32)) - absY, absY + ((int) (v >> 32))));
          }
          else
          {
                res = 192 - bitLength(quadrantAngle(absX + absY, absY - absX));
          }

          return ((int) v) < 0 ? 512 - res : res;
    }

    public static final boolean isReady(int bits) {return updateState(bits, null, true, true);}
    public static final int getCurrentKey() {return bitValue;}
    public static final void invalidate() {busy2 = true;}

    /**
     * Reads into the shared data buffer with a single read call, which may stop short. Any
     * failure, including a missing resource, gives 0.
     */
    public static final int readResourceBytes(String resource)
    {
          int n = 0;

          try
          {
                DataInputStream mes = new DataInputStream(instance.getClass().getResourceAsStream(resource));
                n = mes.read(data);
                mes.close();
          }
          catch (Exception ex)
          {
          }

          return n;
    }

    /**
     * Records follow an optional 3-byte header, each stored as an unsigned short length and its
     * bytes; a zero length ends the list. The wanted record goes into data and its length is
     * returned, or 0 when there are fewer records.
     */
    public static final int readResourceRecord(String resource, int record, boolean skipVersion)
    {
          int n = 0;

          try
          {
                DataInputStream mes = new DataInputStream(instance.getClass().getResourceAsStream(resource));
                if (skipVersion)
                {
                      mes.skipBytes(3);
                }

                n = mes.readUnsignedShort();
                int current = 0;
                while (n > 0)
                {
                      if (current == record)
                      {
                            mes.readFully(data, 0, n);
                            break;
                      }
                      mes.skipBytes(n);
                      n = mes.readUnsignedShort();
                      current++;
                }

                mes.close();
                return n;
          }
          catch (Exception ex)
          {
          }

          return n;
    }

    public static final int readInto(DataInputStream in, byte[] dest, int offset, int length) throws Exception
    {
          in.readFully(dest, offset, length);
          return length;
    }

    /**
     * Two nulls are equal, while a single null differs.
     */
    private static final boolean differs(int[] a, int[] b)
    {
          if (a == null || b == null)
          {
                return (a != null || b != null);
          }
          else if (a.length != b.length)
          {
                return true;
          }
          else
          {
                for (int i = a.length - 1; i >= 0; i--)
                {
                      if (a[i] != b[i])
                      {
                            return true;
                      }
                }
          }
          return false;
    }

    /**
     * Drives the whole load and returns true only once per load. The first call only counts the
     * extra work. Later calls with unchanged bits and blocks load within a frameRate time budget.
     * A change of either, or invalidate(), counts the work again.
     */
    private static final boolean updateState(int bits, int[] skipBlocks, boolean allowCompleteLoad, boolean forceGarbageCollection)
    {
          // While hasActivePlayer is true nothing loads and progress shows 0 done of 1.
          if (hasActivePlayer())
          {
                loadProgress[0] = 1;
                loadProgress[1] = 0;
                return false;
          }

          final long timeAtStart = Clock.now();

          if (!loadStarted)
          {
                loadStartTime = timeAtStart;

                int extraCount = countExtraToLoad(bits);
                extraLoaded = extraCount == 0;
                if (!extraLoaded)
                {
                      loadProgress[0] = extraCount;
                      loadProgress[1] = 0;
                }

                loadStarted = true;

                return false;
          }

          if (!busy2 && bits == bitValue && !differs(skipBlocks, currentBlocks))
          {
                if (stringsLoaded && imagesLoaded && dataLoaded && extraLoaded)
                {
                      // Everything is loaded, but true is held back until Clock.now is 1000 past
                      // loadStartTime.
                      if (timeAtStart - loadStartTime < 1000)
                      {
                            return false;
                      }

                      // Reset so the next call starts a new load.
                      loadStarted = false;

                      return true;
                }

                int stopTime = frameRate;

                while (pollState() && allowCompleteLoad && Clock.now() - timeAtStart < stopTime) {}

                return false;
          }

          busy2 = false;

          bitValue = bits;
          if (skipBlocks != null)
          {
                if (currentBlocks == null || currentBlocks.length != skipBlocks.length)
                {
                      currentBlocks = new int[skipBlocks.length];
                }
                // Copied so later changes to the caller's array are still caught by differs.
                System.arraycopy(skipBlocks, 0, currentBlocks, 0, skipBlocks.length);
          }
          else
          {
                currentBlocks = null;
          }

          // Keep the extra count added at the start while that part is still pending.
          if (extraLoaded)
          {
                loadProgress[0] = 0;
                loadProgress[1] = 0;
          }

          int imageCount = countNewImages();
          imagesLoaded = imageCount == 0;
          int dataCount = countDataToLoad();
          dataLoaded = dataCount == 0;
          int stringCount = countStringsToLoad();
          stringsLoaded = stringCount == 0;

          // Total amount of work still to load.
          loadProgress[0] += imageCount + dataCount + stringCount;

          if (forceGarbageCollection)
          {
                System.gc();
          }

          return false;
    }

    /**
     * Only one part runs at a time because images and strings share resourceStream and loadIndex.
     * Each part closes and clears the stream when done, so the next part can open its own. Returns
     * false once everything is loaded.
     */
    private static boolean pollState()
    {
          // Advances the first part that is not loaded yet by one step.

          if (!imagesLoaded)
          {
                imagesLoaded = loadFrames();
          }
          else if (!dataLoaded)
          {
                openStream();
                dataLoaded = loadStep();
          }
          else if (!stringsLoaded)
          {
                beginLoadingLanguageData();
                stringsLoaded = loadLanguageData();
          }
          else if (!extraLoaded)
          {
                extraLoaded = instance.checkStatus();
          }
          else
          {
                return false;
          }

          return true;
    }

    // Images.

    public static final void drawSprite(Graphics g, int frameNumber, int x, int y)
    {
          drawSpriteAt(g, frameNumber, x, y, 0);
    }

    public static final void drawSpriteAt(Graphics g, int frameNumber, int x, int y, int anchor)
    {
          drawFrame(g, frameNumber, chunks[frameNumber], x, y, anchor);
    }

    /**
     * Flag byte 2 sets the anchor shift. 8 adds the full width and takes precedence over 1, which
     * adds half. 0x20 adds the full height and takes precedence over 2, which adds half.
     */
    public static final void drawSpriteAligned(Graphics g, int spriteNumber, int dx, int dy, int cw, int ch, int alignment)
    {
          int spriteFlags = chunks[spriteNumber][2];

          if ((spriteFlags & 8) > 0)
          {
                dx += cw;
          }
          else if ((spriteFlags & 1) > 0)
          {
                dx += cw >> 1;
          }

          if ((spriteFlags & 0x20) > 0)
          {
                dy += ch;
          }
          else if ((spriteFlags & 2) > 0)
          {
                dy += ch >> 1;
          }

          drawFrame(g, spriteNumber, chunks[spriteNumber], dx, dy, alignment);
    }

    private static final boolean hasSprite(int spriteNumber)
    {
          return chunks[spriteNumber] != null;
    }

    /**
     * Width and height are single unsigned bytes, 0 to 255.
     */
    public static final int spriteWidth(int frameNumber)
    {
          int frameWidth = chunks[frameNumber][6] & 0xff;
          return frameWidth;
    }

    public static final int spriteHeight(int frameNumber)
    {
          int frameHeight = chunks[frameNumber][7] & 0xff;
          return frameHeight;
    }

    /**
     * null while that frame is not loaded or not needed.
     */
    public static final Image getImage(int elementId, int stateId)
    {
          Image img = images[getEntryIndexed(elementId, stateId)];
          return img;
    }

    /**
     * chunks must already hold a slot for every element, because it is not allocated here. A read
     * failure leaves the arrays partly filled.
     */
    public static final void loadOutfits()
    {
          try
          {
                DataInputStream sof;
                (sof = new DataInputStream(instance.getClass().getResourceAsStream("/outfits"))).skipBytes(3);

                resources = sof.readUnsignedShort();

                // Frame serial number -> the frame data.
                chunkData = new byte[resources][];
                imageNeeded = new byte[resources];
                images = new Image[resources];

                // Each frame's 3 bytes go at offset 2, leaving bytes 0 and 1 for the element
                // header copied in below.
                for (int f = 0; f < resources; f++)
                {
                      byte[] ha = new byte[5];
                      readInto(sof, ha, 2, 3);
                      chunkData[f] = ha;
                }

                int shn = sof.readUnsignedShort();

                for (int sn = 0; sn < shn; sn++)
                {
                      byte[] ha = new byte[8];
                      readInto(sof, ha, 0, 8);

                      int techc = sof.readByte() & 0xff;
                      byte[] techra = new byte[techc << 2];
                      readInto(sof, techra, 0, techra.length);

                      int techfc = sof.readUnsignedShort();
                      byte[] sofra = new byte[techfc << 1];
                      readInto(sof, sofra, 0, sofra.length);

                      // Layout: 8 header bytes, the entry count at 8, 4-byte entries from 9, then
                      // a big-endian 2-byte count followed by 2-byte entries.
                      byte[] sc2 = new byte[9 + techra.length + 2 + sofra.length];

                      chunks[sn] = sc2;

                      System.arraycopy(ha, 0, sc2, 0, ha.length);
                      sc2[8] = (byte) techc;
                      System.arraycopy(techra, 0, sc2, 9, techra.length);
                      sc2[9 + techra.length + 0] = (byte) (techfc >> 8);
                      sc2[9 + techra.length + 1] = (byte) (techfc >> 0);
                      System.arraycopy(sofra, 0, sc2, 9 + techra.length + 2, sofra.length);

                      // Copy the first two header bytes into each frame of this element.
                      int fc = getEntryValue(sn);
                      for (int fn = 0; fn < fc; fn++)
                      {
                            int frameSerialNumber;
                            chunkData[frameSerialNumber = getEntryIndexed(sn, fn)][0] = ha[0];
                            chunkData[frameSerialNumber][1] = ha[1];
                      }
                }

                int frameCount = sof.readUnsignedShort();

                frameData2 = new byte[frameCount][];
                extraData = new byte[frameCount][];

                for (int sn = 0; sn < frameCount; sn++)
                {
                      // Each frame is a count of 3-byte items, followed by extra bytes only when
                      // the next length is nonzero.
                      byte[] ha = new byte[sof.readUnsignedShort() * 3];
                      readInto(sof, ha, 0, ha.length);
                      frameData2[sn] = ha;
                      int extraLength;
                      if ((extraLength = sof.readUnsignedShort()) > 0)
                      {
                            extraData[sn] = new byte[extraLength];
                            readInto(sof, extraData[sn], 0, extraLength);
                      }
                }

                sof.close();
          }
          catch (Exception ex)
          {
          }
    }

    /**
     * Marks every frame of each selectable element among the first 142, frees images no longer
     * needed, and returns how many needed ones are missing. Also rewinds loadIndex and skipPending
     * so loadFrames starts from the first frame.
     */
    public static final int countNewImages()
    {
          int j;
          int l;

          for (l = 0; l < resources; l++)
          {
                imageNeeded[l] = 0;
          }

          for (l = 0; l < 142; l++)
          {
                if (isSelectable(l))
                {
                      int j1 = getEntryValue(l);
                      for (int k1 = 0; k1 < j1; k1++)
                      {
                            int l1 = getEntryIndexed(l, k1);
                            imageNeeded[l1] = 1;
                      }
                }
          }

          for (l = 0, j = 0; l < resources; l++)
          {
                if (imageNeeded[l] == 0)
                {
                      images[l] = null;
                }
                else if (images[l] == null)
                {
                      j++;
                }
          }

          loadIndex = 0;
          skipPending = true;

          return j;
    }

    public static byte[] asBytes(byte[] in) {return in;}

    /**
     * Loads at most one image per call. Returns true once every frame index is passed, after the
     * stream is closed and cleared.
     */
    public static final boolean loadFrames()
    {
          boolean done = false;
          while (loadIndex < resources && !done)
          {
                done = loadNextImage();
          }

          if (loadIndex == resources)
          {
                try
                {
                      resourceStream.close();
                }
                catch (Exception ex)
                {
                }
                resourceStream = null;

                return true;
          }
          else
          {
                return false;
          }
    }

    private static boolean loadNextImage()
    {
          boolean done = false;

          try
          {
                if (resourceStream == null)
                {
                      // The stream stays open across calls; its first 5 bytes are skipped.
                      resourceStream = new DataInputStream(instance.getClass().getResourceAsStream("/images"));
                      resourceStream.skipBytes(5);
                }

                int elementNumber = getHeaderWidth(loadIndex);

                // A new element starts: skip what is left of the previous one if it was not read.
                if (loadIndex != 0 && elementNumber != getHeaderWidth(loadIndex - 1))
                {
                      inBlock = false;

                      // skipPending stays true while no image of the previous element was loaded,
                      // and only then is that element's block skipped. Frames must appear in the
                      // file in index order, grouped by element.
                      if (skipPending)
                      {
                            int size = readImageSize();
                            resourceStream.skipBytes(size);
                      }

                      skipPending = true;
                }

                boolean loadingImages = hasCachedImage(elementNumber, loadIndex);

                if (imageNeeded[loadIndex] == 1 && images[loadIndex] == null)
                {
                      skipPending = false;
                      images[loadIndex] = loadImage(loadingImages);
                      done = true;
                }
          }
          catch (Exception ex)
          {
          }

          // Advances even after a failure, so a bad frame stays null and the load still ends.
          loadIndex++;

          return done;
    }
}
