package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The text panel of a screen: a packed rectangle in which wrapped text is drawn a line at a time
 * and scrolled with up/down. While text lies below the panel it offers its command (key) as a soft
 * key, and that command pages down. Only one panel is active at a time, so its scroll state is
 * static.
 */
public final class Effect {
    // First line shown, and first line of the last page, of the active panel.
    private static int top;
    private static int end;

    private long rect;
    private int style;
    private int altStyle;
    private int key;
    private String text = "";
    private short[] lines = new short[0];
    private short[] heights = new short[0];
    private int count;

    // kind 0, the text panel, is the only kind there is.
    public Effect(int kind) {
    }

    /** style is for lines of a paragraph that starts with {h}, altStyle for the others. */
    public final void configure(long rect, int style, int altStyle, int key) {
        this.rect = rect;
        this.style = style;
        this.altStyle = altStyle;
        this.key = key;
    }

    /** Wraps text to the panel width and shows it from its first line. */
    public final void setText(String text) {
        this.text = text;
        count = 0;
        int width = AppTHQblob.unpackWidth(rect);
        int lastStyle = -1;
        int length = text.length();
        for (int index = 0; index < length; ) {
            lastStyle = AppTHQblob.chooseStyle(lastStyle, text, index, style, altStyle);
            int lineLength;
            // A line that does not advance ends the text, as in fitsAll.
            if ((lineLength = AppTHQblob.measureLine(lastStyle, width, text, index)) == 0) {
                break;
            }
            // Both arrays grow together, 16 entries at a time.
            if (count == lines.length) {
                lines = grow(lines, count);
                heights = grow(heights, count);
            }
            // lines holds the number of characters in each line; heights holds each line's height.
            lines[count] = (short) lineLength;
            heights[count++] = (short) AppTHQblob.getLineHeight(lastStyle);
            index += lineLength;
        }
        top = 0;
        // The last page is the longest run of final lines that fits the height.
        int room = AppTHQblob.lowWord(rect);
        for (end = count; end > 0 && (room -= heights[end - 1]) >= 0; end--) {
        }
    }

    private static short[] grow(short[] array, int size) {
        short[] grown = new short[size + 16];
        System.arraycopy(array, 0, grown, 0, size);
        return grown;
    }

    /** Up/down scroll one line per press, as moveIndexByKey moves a selection. */
    public final void tickEffect() {
        int previous = top;
        // Passing end + 1 entries lets top reach end, the first line of the last page.
        if ((top = AppTHQblob.moveIndex(top, end + 1, false, AppTHQblob.dirY(AppTHQblob.getKeyMask()))) != previous) {
            AppTHQblob.requestRepaint(true);
        }
    }

    /** The command to offer as a soft key, or -128 once the last line is shown. */
    public final int getEffectSlot() {
        return top < end ? key : -128;
    }

    public final int getKey() {
        return key;
    }

    /** Pages down: the first line not wholly shown becomes the top one. */
    public final void perform() {
        // At least one line is skipped even when a single line is taller than the panel. top is
        // never moved past end.
        top = Math.min(top + Math.max(rows(), 1), end);
        AppTHQblob.requestRepaint(true);
    }

    // How many lines from top fit the panel height.
    private int rows() {
        int room = AppTHQblob.lowWord(rect);
        int line = top;
        while (line < count && (room -= heights[line]) >= 0) {
            line++;
        }
        return line - top;
    }

    public final void draw(Graphics graphics) {
        int offset = 0;
        // Since lines holds lengths, this sums the characters before the first line shown.
        for (int line = 0; line < top; line++) {
            offset += lines[line];
        }
        AppTHQblob.drawAt(rect);
        // 17 is HCENTER | TOP; {l}, {c} and {i} tags override it per paragraph.
        AppTHQblob.drawShortText(graphics, 0, 0, text, offset, lines, -1, top, rows(), style, altStyle, 17,
                AppTHQblob.hasUnderscore(text));
        AppTHQblob.restoreClip();
    }

    /** True when the active panel shows its last line (or there is none). */
    public static final boolean isFinished() {
        return top >= end;
    }

    /** Drops the scroll state when the panel's screen is left. */
    public static final void stop() {
        top = end = 0;
    }

    public static final boolean canScrollUp() {
        return top > 0;
    }

    public static final boolean canScrollDown() {
        return top < end;
    }
}
