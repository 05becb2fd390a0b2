package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQblob extends MIDlet implements Runnable {

    public static AppTHQblob instance;
    public static MenuScreen gameCanvas;
    public static Display display;
    public static boolean active;
    public static Graphics screenGraphics;
    public static Graphics bufferGraphics;
    public static final Object lock = new Object();

    private static int[] stack = new int[72];

    private static long startTime;
    private static int splashIndex;
    private static int splashShownAt;
    public static volatile int pollCount;


    private static byte[] dataBuffer;

    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipWidth;
    private static int savedClipHeight;

    /**
     * Wraps around: any negative index selects the last page and any index past the end selects
     * the first.
     */
    public static void setPageIndex(int index) {
        if (index < 0) {
            index = pageCount - 1;
        }
        if (index >= pageCount) {
            index = 0;
        }
        pageIndex = index;
        currentPageText = getListItem(pageNames, pageIndex, ',');
    }

    /**
     * -1 means no page is selected.
     */
    public static void resetPageIndex() {
        pageIndex = -1;
    }

    /**
     * There is only one saved clip, so nested saves overwrite each other.
     */
    public static final void saveClip(Graphics graphics) {
        savedClipX = graphics.getClipX();
        savedClipY = graphics.getClipY();
        savedClipWidth = graphics.getClipWidth();
        savedClipHeight = graphics.getClipHeight();
    }

    public static final void restoreClip(Graphics graphics) {
        setClip(graphics, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    public static final void setClip(Graphics graphics, int x, int y,
                                     int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    public static final void clipRect(Graphics graphics, int x, int y,
                                      int width, int height) {
        graphics.clipRect(x, y, width, height);
    }

    public static final void drawLine(Graphics graphics, int x1, int y1,
                                      int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public static final void drawRect(Graphics graphics, int x, int y,
                                      int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    public static final void fillRect(Graphics graphics, int x, int y,
                                      int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    /**
     * A full 360-degree arc; width and height may differ, giving an ellipse.
     */
    public static final void fillCircle(Graphics graphics, int x, int y,
                                        int width, int height) {
        graphics.fillArc(x, y, width, height, 0, 360);
    }

    public static final void drawArc(Graphics graphics, int x, int y,
                                     int width, int height, int startAngle,
                                     int arcAngle) {
        graphics.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    public static final void drawRoundRect(Graphics graphics, int x, int y,
                                           int width, int height, int arcWidth, int arcHeight) {
        graphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    public static final void fillRoundRect(Graphics graphics, int x, int y,
                                           int width, int height, int arcWidth, int arcHeight) {
        graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    public static final void drawHLine(Graphics graphics, int x1, int y, int x2) {
        graphics.drawLine(x1, y, x2, y);
    }

    public static final void drawVLine(Graphics graphics, int x, int y1, int y2) {
        graphics.drawLine(x, y1, x, y2);
    }



    private static boolean pendingSave;
    private static boolean pendingLoad;
    private static boolean needsLayout;
    private static boolean needsRedraw;
    private static boolean inputLocked;
    private static boolean menuOpen;
    private static boolean promptShown;

    private static boolean fadeOut;





    private static int maxLineWidth;

    private static Thread[] threads;

    public static boolean[] optionStates;

    public static int score;

    public static int tickCount;
    public static int count;

    public static StringBuffer textBuffer;

    public static int frameRate = 60;
    public static int gameState;

    public static int cursorX;
    public static int cursorY;
    public static final String[] stringTable = new String[286];
    public static int altSelection;



    public static String queuedText;

    public static String message;
    public static String hintText;
    public static String errorText;

    public static boolean demoMode;
    public static int focusedActor;


    public static int currentMove;
    public static int currentScreen;
    public static int currentKey;




    public static Image[] splashImages;

    private static Effect[] effects;

    public static int pageCount;
    public static int pageIndex;
    public static String pageNames;

    private static String currentPageText;

    private static int[] lengths;
    private static short[] lineLengths;

    public static int[] columnValues;
    public static int[] rowValues;





    public static byte[] infoData;

    public static byte[] frameData;
    public static byte[] jumpData;
    public static byte[] entryData;

    private static byte[][] soundData;
    private static byte[][] byteRows;
    public static byte[] layerData;

    public static byte[][] buffers;
    public static byte[] nodeData;

    public static byte[] pathData;


    private static int[] heights;

    public static byte[] spriteData;
    public static byte[] waveData;


    private static Actor[] kinds;

    public static Chaser renderer;


    public static boolean allPlaced;
    public static boolean allSolved;
    public static boolean[] hitFlags;

    private static boolean[] enabledFlags = {true, true, true};

    private static int[] levelCaps = {3, 3, 3,};

    private static char alignMode;
    public static int[] iconColors;
    public static int[] lightColors;
    public static int[] normalColors;
    public static int[] outlineColors;
    public static int[] panelColors;
    public static int[] rowColors;
    public static int[] bandColors;
    public static int[] frameColors;
    private static final int[] colorTable = new int[16];

    public static final int redChannel(int color) {
        return (color >> 16) & 0xFF;
    }

    public static final int greenChannel(int color) {
        return (color >> 8) & 0xFF;
    }

    public static final int blueChannel(int color) {
        return color & 0xFF;
    }

    public static final int packRgb(int r, int g, int b) {
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Weights become a 0..256 blend factor: weightA = 1 and weightB = 3 give t = 768 / 4 = 192,
     * about three quarters of the way to colorB. If both weights are zero, the division throws
     * ArithmeticException.
     */
    public static final int fadeColor(int colorA, int weightA, int colorB,
                                      int weightB) {
        return mixColors(colorA, colorB, (weightB << 8) / (weightA + weightB));
    }

    /**
     * Blends red and blue in one pass through the 0xFF00FF mask and green through 0xFF00. The
     * final masks drop any bits that spill between channels, so alpha is never kept. t runs from 0
     * (from) to 256 (to); blending 0x000000 toward 0xFF00FF with t = 128 gives 0x7F007F.
     */
    public static final int mixColors(int from, int to, int t) {
        return ((from & 0xFF00FF)
                + ((((to & 0xFF00FF) - (from & 0xFF00FF)) * t) >> 8)
                & 0xFF00FF)
                | (((from & 0xFF00)
                + ((((to & 0xFF00) - (from & 0xFF00)) * t) >> 8))
                & 0xFF00);
    }

    public static final void drawTextBox(Graphics graphics, int x, int y,
                                         int width, int height, String text, int style, int altStyle, int flags) {
        drawTextWrapped(graphics, x, y, width, height, text, style, altStyle, flags, true);
    }

    public static final void drawTextWrapped(Graphics graphics, int x, int y,
                                             int width, int height, String text, int style, int altStyle, int flags,
                                             boolean wrap) {
        boolean underscored = false;
        if (wrap) {
            underscored = hasUnderscore(text);
        }

        int blockHeight = measureLines(width, height, text, style, altStyle);
        int offset = 0;
        int lastStyle = -1;

        for (int i = 0; i < 20; i++) {
            short segLen;
            if ((segLen = lineLengths[i]) < 0) return;
            lastStyle = chooseStyle(lastStyle, text, offset, style, altStyle);
            int lineH = getLineHeight(lastStyle) + 0;

            if (i == 0) {
                // Flags are MIDP anchors. VCENTER (0x2) and BOTTOM (0x20) move only the first
                // line, then give way to TOP (0x10) so later lines stack downward. On overflow
                // blockHeight is height + 1, so centering moves up by half a pixel, which rounds
                // to zero.
                if ((flags & 0x2) != 0) {
                    y += (height - blockHeight) >> 1;
                    flags = (flags & ~0x2) | 0x10;
                } else if ((flags & 0x20) != 0) {
                    y = y + height - blockHeight;
                    flags = (flags & ~0x20) | 0x10;
                }
            }

            drawSegment(graphics, lastStyle, text, offset, segLen, -1, x, y, flags, underscored,
                    width);

            y += lineH;
            offset += segLen;
        }
    }

    // Splits text into at most 20 lines and returns their total height,
    // or height + 1 when the text does not fit.
    public static final int measureLines(int width, int height, String text,
                                         int style, int altStyle) {
        int totalHeight = 0;
        int index = 0;
        int lineCount = 0;
        int lastStyle = -1;
        int length = text.length();

        // A line that does not advance the index still counts, so the 20-line cap is what ends the
        // loop.
        while (lineCount < 20 && index < length && totalHeight < height) {
            lastStyle = chooseStyle(lastStyle, text, index, style, altStyle);
            int lineH = getLineHeight(lastStyle) + 0;
            lineLengths[lineCount] = (short) measureLine(lastStyle, width, text, index);
            totalHeight += lineH;
            index += lineLengths[lineCount];
            lineCount++;
        }

        // A full 20 lines is treated as overflow even if they fit. lineLengths then has no -1 end
        // marker.
        if (lineCount >= 20) return height + 1;

        while (lineCount < 20) lineLengths[lineCount++] = -1;
        return totalHeight;
    }

    // Returns how many characters, starting at offset, fit on one line of maxWidth.
    public static final int measureLine(int styleId, int maxWidth, String text,
                                        int offset) {
        int length;
        if ((length = text.length()) < 1 || offset >= length) {
            return 0;
        }
        int lastBreak = -1;
        boolean done = false;
        int index = offset;
        int curWidth = 0;
        int spare = 0;
        int spacing = 0;
        setAlignFromTag(text, offset - 2);
        curWidth = 'i' == alignMode ? 24 : 0;

        char ch;
        while (!done && curWidth < maxWidth && index < length) {
            if ((ch = text.charAt(index)) == '{') {
                index++;
                for (; ch != '}' && index < length; index++) {
                    if ((ch = text.charAt(index)) == 't') {
                        curWidth = (curWidth / 24 + 1) * 24;
                    }
                }
            } else {
                curWidth += spacing;
                spacing = charSpacing(styleId, ch);
                curWidth += charAdvance(styleId, ch);
                // A space before a digit is a break only if the char before the space is not a
                // digit, so "12 34" stays together. A space before ':', '?' or '!' is never a
                // break. A trailing space at the end of the text always is.
                if (ch == ' ' || ch == '\t') {
                    if (index < length - 1) {
                        char next;
                        if ((next = text.charAt(index + 1)) >= '0'
                                && next <= '9') {
                            if (index > 0) {
                                char prior;
                                if ((prior = text
                                        .charAt(index - 1)) < '0'
                                        || prior > '9') {
                                    lastBreak = index;
                                    if (curWidth > maxLineWidth) {
                                        maxLineWidth =
                                                curWidth;
                                    }
                                }
                            }
                        } else if (next != ':'
                                && next != '?'
                                && next != '!') {
                            lastBreak = index;
                            if (curWidth > maxLineWidth) {
                                maxLineWidth = curWidth;
                            }
                        }
                    } else {
                        lastBreak = index;
                        if (curWidth > maxLineWidth) {
                            maxLineWidth = curWidth;
                        }
                    }
                    index++;
                } else if (index > 0 && ch == '-' && curWidth < maxWidth) {
                    char prev;
                    if ((prev = text.charAt(index - 1)) != ' '
                            && prev != '}') {
                        lastBreak = index;
                        if (curWidth > maxLineWidth) {
                            maxLineWidth = curWidth;
                        }
                    }
                    index++;
                } else if (ch == '_' && curWidth < maxWidth) {
                    lastBreak = index;
                    if (curWidth > maxLineWidth) {
                        maxLineWidth = curWidth;
                    }
                    index++;
                    curWidth -= charAdvance(styleId, ch) + spacing;
                } else if (ch == '|') {
                    done = true;
                    index++;
                } else if (0 < curWidth && curWidth < maxWidth) {
                    index++;
                }
            }
        }

        // When the line stops early, trailing blanks are swallowed into this line; otherwise it
        // backs up to just past the last break point. With no break point the word is cut where it
        // overflowed.
        if (!done && index < length) {
            if ((ch = text.charAt(index)) == ' ' || ch == '\t') {
                while ((ch == ' ' || ch == '\t') && index < length) {
                    ch = text.charAt(index++);
                }
            } else if (lastBreak > -1) {
                index = lastBreak + 1;
            }
        }
        if (curWidth < maxWidth && curWidth > maxLineWidth) {
            maxLineWidth = curWidth;
        }
        return index - offset;
    }

    public static final void drawShortText(Graphics graphics, int x, int y,
                                           String text, int offset,
                                           short[] segLens, int overrideLen, int firstSeg, int segCount,
                                           int style, int altStyle, int flags, boolean wrap) {
        int lastStyle = -1;
        int pos = offset;
        for (int i = 0; i < segCount; i++) {
            short segLen = segLens[firstSeg + i];
            setAlignFromTag(text, pos + segLen - 2);
            lastStyle = chooseStyle(lastStyle, text, pos, style, altStyle);

            drawSegment(graphics, lastStyle, text, pos, segLen, overrideLen, x, y,
                    flags, wrap, unpackWidth(getViewport()));
            y = y + getLineHeight(lastStyle) + 0;
            pos += segLen;
        }
    }

    // A line that starts with {h} uses style, any other line altStyle.
    public static final int chooseStyle(int lastStyle, String text, int offset,
                                        int style, int altStyle) {
        int length;
        char nextCh;
        char afterNextCh;
        if (lastStyle < 0) {
            if ((length = text.length()) - offset > 2) {
                nextCh = text.charAt(offset + 1);
                afterNextCh = text.charAt(offset + 2);
                int k = offset;
                char cur;
                while (k >= 0) {
                    if ((cur = text.charAt(k)) == '{'
                            && nextCh == 'h'
                            && afterNextCh == '}') {
                        if (k == 0 || text.charAt(k - 1) == '|') {
                            return style;
                        }
                    } else if (cur == '|') {
                        return altStyle;
                    }
                    afterNextCh = nextCh;
                    nextCh = cur;
                    k--;
                }
            }
            return altStyle;
        }
        if (offset <= 0 || text.charAt(offset - 1) == '|') {
            if ((length = text.length()) - offset > 2
                    && text.charAt(offset) == '{'
                    && text.charAt(offset + 1) == 'h'
                    && text.charAt(offset + 2) == '}') {
                return style;
            }
            return altStyle;
        }
        return lastStyle;
    }

    /**
     * A thread is stale once its slot holds another thread or null; a long task can poll this to
     * stop early.
     */
    public static final boolean isThreadStale(int index) {
        boolean stale;
        synchronized (threads) {
            stale = threads[index] != Thread.currentThread();
        }
        return stale;
    }

    public static final void clearThread(int index) {
        synchronized (threads) {
            threads[index] = null;
        }
    }

    public static final void startThread(int index) {
        // Priority 1 is Thread.MIN_PRIORITY.
        startThreadWithPriority(index, 1);
    }

    /**
     * The thread is stored in its slot before start(), so run() can always find it.
     */
    public static final void startThreadWithPriority(int index, int priority) {
        Thread thread;
        (thread = new Thread(instance)).setPriority(priority);
        synchronized (threads) {
            threads[index] = thread;
        }
        thread.start();
    }

    /**
     * Callers hold the threads lock; only the first 3 slots are searched.
     */
    private static final int findCurrentThreadIndex() {
        Thread thread = Thread.currentThread();
        for (int index = 0; index < 3; index++) {
            if (threads[index] == thread) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Each thread finds its own slot; a thread that was never registered exits at once. Exceptions
     * from the action are swallowed. The slot is cleared only if it still belongs to this thread,
     * so a newer thread started in the same slot keeps its entry.
     */
    public final void run() {
        int index;
        synchronized (threads) {
            if ((index = findCurrentThreadIndex()) == -1) {
                return;
            }
        }
        try {
            runAction(index);
        } catch (Exception ex) {
        }
        synchronized (threads) {
            if (!isThreadStale(index)) {
                clearThread(index);
            }
        }
    }

    public void destroyApp(boolean unconditional) {
        releaseResources();
    }

    public void startApp() {
        initialize();
    }

    /**
     * 95 is '_'.
     */
    public static final boolean hasUnderscore(String text) {
        if (text.indexOf(95) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * 123 is '{'. A match is a three-char "{tag}" whose '{' lies before to - 2.
     */
    public static final int indexOfTag(String text, char tag, int from, int to) {
        int index = text.indexOf(123, from);
        while (index >= from && index < to - 2) {
            if (text.charAt(index + 1) == tag) {
                if ((text.charAt(index + 2) == '}')) {
                    return index;
                }
            }
            index = text.indexOf(123, index + 3);
        }
        return -1;
    }

    public static final Effect getSelectedItem() {
        int index;
        // The packed state keeps a kind in the low byte (1 means an effect is selected), the
        // effect slot in bits 8 to 15 and a label index in bits 16 to 23.
        if (((index = combineState(0, getState(), 2)) & 0xff) != 1) {
            return null;
        }
        return effects[index >> 8 & 0xff];
    }

    public static final void updateSelectedItem() {
        Effect item;
        applyEffect(item = getSelectedItem());
        int index = combineState(0, getState(), 2) >> 16 & 0xff;
        // Label index 0 uses the state's own label; any other n uses string 88 + n, so 2 reads
        // string 90.
        item.setText(index == 0 ? instance.getLabel() : getString(88 + index));
    }

    public static final void registerItem(Effect item, int slot, long code, int p1, int p2, int p3) {
        item.configure(code, p1, p2, p3);
        effects[slot] = item;
    }

    private static final void drawSegment(Graphics graphics, int styleId,
                                          String text, int offset, int segLen, int overrideLen,
                                          int x, int y, int flags, boolean wrap, int width) {
        // Trailing blanks and the '|' paragraph mark are never drawn.
        int originalLen = segLen;
        if (overrideLen >= 0) {
            segLen = overrideLen;
        }
        char c;
        while (segLen > 0
                && ((c = text.charAt(offset + segLen - 1))
                == ' '
                || c == '\t'
                || c == '|')) {
            segLen--;
        }
        // In wrap mode underscores are removed, except one that ends the segment, which becomes
        // '-'. The string is rebuilt, so offset restarts at 0.
        if (wrap) {
            StringBuffer buffer = new StringBuffer();
            for (int k = 0; k < segLen; k++) {
                char ch;
                if ((ch = text.charAt(offset + k))
                        == '_') {
                    if (k == segLen - 1) {
                        buffer.append('-');
                    }
                } else {
                    buffer.append(ch);
                }
            }
            text = buffer.toString();
            offset = 0;
            originalLen = segLen = text.length();
        }
        int end = offset + segLen;
        int tagAt;
        // Text from a {r} tag onward is drawn by the recursive call at the end, right-aligned
        // (RIGHT|TOP, 0x18) to width from x 0.
        if ((tagAt = indexOfTag(text, 'r', offset, end)) >= offset) {
            end = tagAt + 3;
        }
        // The alignment tag overrides the caller's flags: {c} forces HCENTER, other tags force
        // LEFT and clear HCENTER and RIGHT.
        if (alignMode != 0) {
            if (alignMode == 'c') {
                flags = (flags | 0x1) & ~0xc;
            } else {
                flags = (flags | 0x4) & ~0x9;
                if (alignMode == 'i') {
                    int indexOf = text.indexOf("{i}", offset);
                    int inside = 0;
                    inside = offset < indexOf
                            && indexOf < offset + segLen
                            ? text.charAt(indexOf - 1)
                            != '}' ? 1 : 0 : 0;
                    if (inside == 0) {
                        x += 24;
                    }
                }
            }
        }
        // Centering is done by hand from the measured width, then LEFT is set so drawText does not
        // center again: width 240 and text 100 wide move x by 70.
        if ((flags & 0x1) != 0) {
            x += (width - measureText(styleId, text, offset, originalLen)
            )
                    >> 1;
            flags = (flags & ~0x1) | 0x4;
        } else if ((flags & 0x8) != 0) {
            x += width;
        }
        int next = offset;
        // Draws the text before each '{', then skips to the matching '}'. A {t} tag snaps x to the
        // next 24 px stop, as measureLine does.
        for (int indexOf = text.indexOf(123, next); indexOf
                >= 0 && indexOf < end;
             indexOf = text.indexOf(123, next)) {
            x += drawText(styleId, graphics, text, next, indexOf - next, x, y,
                    flags);
            if ((next = text.indexOf(125, next)) < 0 || next >= end) {
                next = end;
                break;
            }
            if (text.charAt(next - 1) == 't') {
                x = (x / 24 + 1) * 24;
            }
            next++;
        }
        drawText(styleId, graphics, text, next, end - next, x, y, flags);
        if (end < offset + segLen) {
            drawSegment(graphics, styleId, text, end, segLen + offset - end,
                    overrideLen, 0, y, 0x18, wrap, width);
        }
    }

    // Finds the alignment tag ({l}, {c} or {i}) in effect at index within the current paragraph.
    private static final void setAlignFromTag(String text, int index) {
        for (int i = index; i >= 0; i--) {
            char ch;
            if ((ch = text.charAt(i)) == '|') {
                alignMode = 0;
                return;
            }
            char tag;
            if (ch == '}' && i > 1 && text.charAt(i - 2) == '{'
                    && ((tag = text.charAt
                    (i - 1)) == 'l'
                    || tag == 'c' || tag == 'i')) {
                alignMode = tag;
                return;
            }
        }

        alignMode = 0;
    }

    public static Effect createEffect() {
        return new Effect(0);
    }

    /**
     * Slots 0 to 4 are filled here, so effects must hold at least 5 entries.
     */
    public static void initEffects() {
        registerItem(createEffect(), 0, 4222399542329542L, 2, 0, 15);
        registerItem(createEffect(), 1, 12385792338100299L, 5, 2, 15);
        registerItem(createEffect(), 2, 4222399542329542L, 5, 2, 15);
        registerItem(createEffect(), 3, 4222399542329542L, 2, 0, 15);
        registerItem(createEffect(), 4, 14918646221439102L, 1, 0, 15);
    }

    public final String getLabel() {
        switch (getState()) {
            case 10:
                return getAppInfo();

            case 11:
                return getPendingText();

            case 14:
                return getTitleText();

            case 21:
                return buildStatusLine();

            case 32:
                return getLevelText();

            case 34:
                return describeFlags();

            case 43:
                return getMenuText();

            case 45:
                return getBackText();

            case 51:
                return getStatusText();

            case 54:
                return getOkText();

            case 55:
                return getExitText();

            case 60:
                return getDescription();

            case 65:
                return getDescriptionAlt();

            case 69:
                return describeEntries();

        }
        return null;
    }

    public static final int getSelectionValue() {
        switch (getState()) {
            default:
                return getBaseSelection();

            case 31:
                return count;

            case 33:
                return count;

            case 35:
                return altSelection;

        }
    }

    /**
     * Slots are reset only when the value really changes; setting the same value again keeps them.
     */
    public static final void setSelectionValue(int value) {
        int previous = getSelectionValue();
        switch (getState()) {
            default:
                applyDefaultSelection(value);
                break;
            // States 31 and 33 share count, so the selection carries over between them.
            case 31:
                count = value;
                break;
            case 33:
                count = value;
                break;
            case 35:
                altSelection = value;
                break;
        }
        if (value != previous) {
            resetSlots();
        }
    }

    public static final int getItemCount() {
        switch (getState()) {
            default:
                return getDefaultItemCount();

            case 31:
                return getMenuCount();

            case 33:
                return getMenuCount();

            case 35:
                return getAltItemCount();

        }
    }

    public static final String getItemText(int index) {
        switch (getState()) {
            default:
                return getActorText(index);

            case 31:
                return getTextFor(index);

            case 33:
                return getTextFor(index);

            case 35:
                return getIconName(index);

        }
    }

    public final void runAction(int action) {
        switch (action) {
            default:
                break;

            case 0:
                break;

            case 1:
                runLoader();
                break;
        }
    }

    /**
     * The first pause gives the start screen time to show before loading starts.
     */
    public final void runLoader() {
        try {
            Thread.sleep(500L);
        } catch (Exception ex) {
        }
        loadFonts();
        loadOutfits();
        initEffects();
        loadAudio();
        loadOffsets();
        // Keeps the loading phase running until 9 seconds have passed.
        for (int delay = 9000 - elapsedMillis(); delay >= 100; delay =
                9000 - elapsedMillis()) {
            try {
                Thread.sleep(delay);
            } catch (Exception ex) {
            }
        }
        // The state change is made under lock, so it never lands in the middle of an update or
        // paint.
        synchronized (lock) {
            setLoadState(68);
            return;
        }
    }

    public static final void loadSplashImages() {
        splashImages = new Image[3];
        for (int i = 0; i < 3; i++) {
            splashImages[i] = loadImage(new StringBuffer().append("/splash").append(i + 1).append(".png").toString());
        }
        initBlockTables();
    }

    /**
     * Each splash stays for 3 s and the last (index 2) stays until something else takes over. The
     * previous image is dropped as soon as the next one shows, to free memory.
     */
    public static final void updateSplash() {
        int now = elapsedMillis();
        int splash = splashIndex;
        if (now - splashShownAt > 3000 && splash < 2) {
            splash++;
        }
        // The screen is redrawn only when a frame is pending or the splash has changed.
        if (hasPendingFrame()
                || splash != splashIndex) {
            drawSplashFrame(splash);
            // Anchor 3 is HCENTER|VCENTER, so (120, 160) centers the image on the 240x320 screen.
            screenGraphics.drawImage(splashImages[splash],
                    0x78, 0xa0, 3);
            if (splashIndex != splash) {
                splashIndex = splash;
                splashShownAt = now;
                if (splashIndex > 0) {
                    splashImages[splashIndex - 1] = null;
                }
            }
        }
    }

    private static final void drawSplashFrame(int index) {
        int color = 0xffffff;
        setClip(screenGraphics, 0, 0, 240, 320);
        screenGraphics.setColor(color);
        fillRect(screenGraphics, 0, 0, 240, 320);
    }

    public void pauseApp() {
        synchronized (lock) {
            stopRendering();
        }
    }

    public static final void incrementTick() {
        synchronized (lock) {
            tickCount++;
            update();
        }
    }

    public static final void refreshMenu() {
        synchronized (lock) {
            gameCanvas.refresh();
        }
    }

    public static final void suspendRendering() {
        synchronized (lock) {
            stopRendering();
        }
    }

    public static final void showLoadingScreen() {
        LoadingScreen loadingScreen = new LoadingScreen();
        setLoading(true);
        display.setCurrent(loadingScreen);

        try {
            Thread.sleep(150L);

        } catch (InterruptedException ex) {
        }
        display.setCurrent(gameCanvas);

        try {
            Thread.sleep(150L);

        } catch (InterruptedException ex) {
        }
        setDemoMode(false);
    }

    /**
     * Layers are drawn back to front, all under lock so the state cannot change partway through a
     * frame.
     */
    public static final void paintFrame(Graphics graphics, int x, int y) {
        synchronized (lock) {
            drawBackground(graphics, x, y);
            if (isOverlayNeeded()) {
                drawOverlay(graphics);
            }
            drawForeground(graphics, x, y);
            paintResult(graphics, x, y);

        }
    }
}
