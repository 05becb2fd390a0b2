package com.sellevan.microedition.game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Provides a basic class for building game "views"
 */
public abstract class View
{
    // ---------------------------------------------------------------------------
    // Static members
    // ---------------------------------------------------------------------------

    static {
        String[] logoImages = { "thq.png", "lucasArt.png", "thq.png", "lucasArt.png", "thq.png", "lucasArt.png" };
    }

    /** Field used to cache the dimension of the drawing surface */
    protected static short SW = 240;
    /** Field used to cache the dimension of the drawing surface */
    protected static short SH = 320;
    /** Field used to cache the dimension of the drawing surface */
    protected static short MW = 120, MH = 160;

    /** Flags used to force the selection of a certain type of font */
    private static int fontForcedFlags = 0;

    /** Loaded bitmap fonts, by font key */
    protected static Hashtable F_FONT_POOL = new Hashtable();

    /** Default flags used by drawString */
    protected static int controlScreenFlags = 0;

    /** Sound playback enabled */
    private static boolean isSoundOn = true;
    /** Player cache */
    protected static Hashtable soundPlayercache = new Hashtable();
    /** Cache current sound */
    private static Player currentPlayer;
    /** Cache current sound */
    private static String currentSong = "";

    // ---------------------------------------------------------------------------
    // Instance members
    // ---------------------------------------------------------------------------

    /** Key sequence that toggles a debug overlay */
    protected int[] overlaySequenceX = { 1048576, 1048576, 1048576, 1048576 };
    /** Key sequence that toggles a debug overlay */
    protected int[] overlaySequenceY = { 524288, 524288, 524288, 524288 };
    /** Key sequence that toggles a debug overlay */
    protected int[] overlaySequenceZ = { 512, 1048576, 524288, 512 };
    /** Key sequence that toggles a debug overlay */
    protected int[] overlaySequenceA = { 512, 512, 512, 512 };
    /** Key sequence that toggles a debug overlay */
    protected int[] overlaySequenceB = { 1024, 2048, 4096, 512 };
    /** Key sequence that toggles a debug overlay */
    protected int[] overlaySequenceC = { 1024, 1024, 1024, 1048576 };
    /** Key sequence that toggles a debug overlay */
    protected int[] overlaySequenceD = { 4096, 4096, 4096, 524288 };

    /** Pending signal; any value other than -128 requests a redraw after the tick */
    protected byte pendingSignal = -128;

    /** All key sequences, indexed like the overlays */
    protected int[][] overlaySequences = { overlaySequenceX, overlaySequenceY, overlaySequenceZ, overlaySequenceA,
            overlaySequenceB, overlaySequenceC, overlaySequenceD };
    /** Field used to check where the user pressed for the keybuffer thing */
    protected int[] overlaySequencePositions = new int[overlaySequences.length];

    /** Enabled state of each debug overlay */
    protected boolean[] overlayShown = new boolean[overlaySequences.length];

    /** Font key used by the debug overlay */
    protected Integer fontBaseFontKey = View.makeFontKey(0, 0, 0);
    /** Height of the debug overlay font */
    protected int fontCurrentFontHeight = selectFontHeight(fontBaseFontKey, 1);
    private int timer = 0;
    /**
     * Automatically decide of the required parameters for the graphics mode.
     * (The flag 2 is set when the host isn't double-buffered)
     */
    protected boolean autoSelectRenderFlags = true;

    /** Value set by setExitCommand */
    public int exitCommand = 0;
    /** Flags of this view */
    public int renderFlags = 0;

    /**
     * Font Type (1: the font image is created when the font is loaded)
     **/
    protected byte fontType = 1;

    /** Field used to cache data */
    private Integer fontCurrentFontKey = null;

    /** Horizontal drawing offset */
    protected short offsetX = 0;
    /** Vertical drawing offset */
    protected short offsetY = 0;
    protected short containerX = 0, containerY = 0;
    protected short containerRight = 0;
    protected short containerBottom = 0;
    protected short containerWidth = SW;
    protected short containerHeight = SH;

    /** Default font key used by drawString and wrapText */
    protected Integer fontCustomKey = View.makeFontKey(0, 1, 47872);
    /** Registered tags: font keys (Integer) or x/y offsets (Short) */
    private Hashtable controlTagFontKeys = new Hashtable();
    /** First line to be printed, based on the user scroll */
    protected short controlCurrentLine = 0;
    /** Extra spacing added to each line height */
    private byte controlOffset = 0;
    /** Back-line buffers */
    protected Vector fontLinesBack = new Vector();
    /** Line metrics */
    protected Vector fontLineMetricsBack = new Vector();
    /** Line buffers */
    protected Vector fontLines = new Vector();
    /** Line metrics */
    protected Vector fontLineMetrics = new Vector();
    /** Field used to cache data */
    private StringBuffer fontLineBuffer = new StringBuffer();
    protected Hashtable resourceInstances = new Hashtable();
    /** Images loaded from an image bundle */
    private Image[] images = null;
    private int[] imageOffsets = null;

    /** The duration of one loop (in milliseconds) */
    public int frameInterval;
    /** Human readable description of this view */
    public String name;
    /** Host screen running this view */
    public GameScreen mHost;

    /** Keys held during the current tick */
    protected int keysCurrent;
    /** Keys held during the previous tick */
    protected int keysLast;
    /** Graphics instance, only set while rendering */
    protected Graphics graphics;

    /** Time between two updates */
    private int viewElapsedTime;
    /** Field used to check if we are in tick */
    private boolean inTick;

    /** Flags of the currently used font */
    private int fontCurrentFontFlags;
    /** Font is a system font (not a bitmap font) */
    private boolean fontIsSystemFont;
    /** Field used to cut calls */
    private byte fontBaseHeight;
    /** Field used to cut calls */
    private boolean fontBaseCaseSensitive;
    /** Field used to cut calls */
    private String fontBaseCharSet;
    /** Field used to cut calls */
    private byte[] fontBaseWidths;
    /** Field used to cut calls */
    private short[] fontBaseXOffestsInImage;
    /** Field used to cut calls */
    private Image fontBaseImage;
    /** Field used to cut calls */
    private Font fontBaseSystemFont;

    // ---------------------------------------------------------------------------
    // Abstract members
    // ---------------------------------------------------------------------------

    /**
     * Called by the graphics thread when the view should be drawn.
     * 
     * @param g
     *            graphics object.
     */
    protected abstract void render(Graphics g);

    /**
     * Called when it is time to prepare the next frame.
     */
    protected abstract void tick();

    // ---------------------------------------------------------------------------
    // Public methods
    // ---------------------------------------------------------------------------

    protected void onResume() {

    }

    /**
     * Toggles the debug overlay bound to the given key sequence and requests a redraw.
     * 
     * @param i
     *            the completed key sequence.
     */
    protected final void toggleOverlay(int[] i) {
        // Overlays are matched by array identity, not by content, so only the arrays in
        // overlaySequences toggle anything.
        for (byte b = 0; b < overlaySequencePositions.length; b++) {
            if (i == overlaySequences[b]) {
                overlayShown[b] = !overlayShown[b];
                // Request a redraw!
                renderFlags |= 1;
                return;
            }
        }
    }

    /** Sets the flag 0x10. */
    public synchronized void pause() {
        renderFlags |= 0x10;
    }

    /** Clears the flag 0x10. */
    public synchronized void resume() {
        renderFlags &= ~0x10;
    }

    /**
     * Sets the cached screen size and its middle point.
     */
    public static void setScreenSize(int w, int h) {
        // The middle point is half the size. For example, 240 x 320 gives 120, 160.
        SW = (short) w;
        SH = (short) h;
        MW = (short) (w >>> 1);
        MH = (short) (h >>> 1);
    }
    // ---------------------------------------------------------------------------
    // Protected methods
    // ---------------------------------------------------------------------------

    /** Can be used to calculate the frame rate of your game. */
    protected final int getFps() {
        // Frames per second from the frame duration. For example, 40 ms gives 25. 0 is returned
        // rather than dividing by zero.
        return (frameInterval > 0) ? (1000 / frameInterval) : 0;
    }

    /** Can be used to calculate the updates of your game. */
    protected final int getUPS() {
        return (viewElapsedTime > 0) ? (1000 / viewElapsedTime) : 0;
    }

    /**
     * Constructor.
     * 
     * @param n
     *            string that is the name of the view.
     */
    public View(String n) {
        name = n;
        graphics = null;

        for (int i = 0; i < overlaySequencePositions.length; i++) {
            overlaySequencePositions[i] = 0;
            overlayShown[i] = false;
        }

    }

    /**
     * To put in the start method.
     * 
     * @param mHost
     *            the host screen
     */
    public void start(GameScreen mHost) {
        this.mHost = mHost;
        inTick = false;
        if (autoSelectRenderFlags) {
            // Double buffered -> clear flag 2
            renderFlags = (mHost.isDoubleBuffered() ? (renderFlags & ~2) : (renderFlags | 2));
        }
    }

    /**
     * Runs one tick of the view with the given elapsed time and key states, then advances the debug key sequences.
     */
    public final void $tick(int e, int vc, int kc, int kl) {

        keysCurrent = kc;
        keysLast = kl;
        viewElapsedTime = vc;

        // just let the tick know where it is
        inTick = true;
        tick();

        // Key sequences advance after tick(), while inTick is still true, because isKeyPressed
        // throws outside a tick.
        for (byte b = 0; b < overlaySequencePositions.length; b++) {
            overlaySequencePositions[b] = $checkKeyBufferOverlay(overlaySequences[b], overlaySequencePositions[b]);
        }
        inTick = false;

        // A pending signal forces a redraw. It is cleared once drawDebugOverlay has run.
        if (pendingSignal != -128) {
            renderFlags |= 1;
        }
    }

    /**
     * Renders the view, then draws the enabled debug overlays on top of it.
     * 
     * @param g
     *            graphics for this frame.
     */
    public final void drawDebugOverlay(Graphics g) {

        graphics = g;

        render(g);

        String o = "";
        // Create the debug overlay!
        for (int i = 0; i < overlayShown.length; ++i) {
            if (!overlayShown[i])
                continue;

            if (o.length() > 0)
                o = o + "\n";
            switch (i) {
            case 0:
                o = o + "URL: ";
                break;
            case 1:
                // fps
                o = o + "FPS: " + getFps() + " / UPS: " + getUPS();
                break;
            case 2:
                // mem
                o = o + "Mem F/T(U): " + Runtime.getRuntime().freeMemory() + " / " + Runtime.getRuntime().totalMemory()
                        + " (" + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) + ")";
                break;
            case 3:
                // garbage-collect now, only once
                System.gc();
                overlayShown[i] = false;
                break;
            case 6:
                o = o + "Phone informations:\n"
                + "platform: " + System.getProperty("microedition.platform") + "\n"
                + "midp: " + System.getProperty("microedition.profiles") + "\n"
                + "cldc: " + System.getProperty("microedition.configuration") + "\n"
                + "encoding: " + System.getProperty("microedition.encoding") + "\n"
                + "locale: " + System.getProperty("microedition.locale");
                break;
            default:
                break;
            }
        }

        if (o.length() > 0) {
            // save the current context
            Integer old = fontCustomKey;
            fontCustomKey = fontBaseFontKey;
            setOffset(0, 0);
            setContainer(0, 0, SW, SH);

            // wrapText refills the front buffers and swapLineBuffers moves them into the back
            // buffers. The caller's back buffers are restored afterwards and the front buffers
            // get the overlay's, so the overlay does not disturb the view's own text.
            Vector temp1 = fontLinesBack;
            Vector temp2 = fontLineMetricsBack;
            // Alignment 20 sets flags 4 and 0x10. Flags 19 include 2, so the later draw reuses
            // these wrapped lines without wrapping again.
            wrapText(o, 0, 0, 20, 19);
            swapLineBuffers();
            int h = fontCurrentFontHeight * fontLinesBack.size();
            // The overlay box is limited to the screen height.
            if (h > SH)
                h = SH;

            setContainer(0, 0, SW, h);

            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, SW, h);
            drawStringWithFlags(o, 0, 0, 20, 19);

            fontLines = fontLinesBack;
            fontLineMetrics = fontLineMetricsBack;
            fontLinesBack = temp1;
            fontLineMetricsBack = temp2;
            fontCustomKey = old;
        }

        pendingSignal = -128; // Cancel any pending signals

        graphics = null;
    }

    /**
     * Forwards the rate to the host.
     * 
     * @param ms
     *            the new rate.
     * @return the previous rate of the host.
     */
    protected final int setTickRate(int fps) {
        if (mHost == null)
            throw new IllegalStateException(describeError("setUpdatesPerSecond", "this method can't be called in the constructor"));

        // Returns the host's previous rate so the caller can restore it.
        int prevTickRate = mHost.frameRate;
        mHost.setFrameRate(fps);
        return prevTickRate;
    }

    /**
     * Stores the value and sets the flag 8.
     * 
     * @param t
     */
    protected final void setExitCommand(int t) {
        exitCommand = t;
        addFlags(8);
    }

    /**
     * returns the elapsed time passed to the current tick.
     * 
     * @return
     */
    protected final int getElapsedTime() {
        if (!inTick)
            throw new IllegalStateException(describeError("getElapsedTime", "call outside the tick method"));
        return viewElapsedTime;
    }

    /**
     * keeps only the given flag bits.
     * 
     * @param t
     */
    public final synchronized void maskFlags(int t) {
        renderFlags &= t;
    }

    /**
     * adds the given flag bits.
     * 
     * @param t
     */
    public final synchronized void addFlags(int t) {
        renderFlags |= t;
    }

    /**
     * bit check function to make code more readable.
     * 
     * @param n
     *            the actual number.
     * @param t
     *            the test.
     * @return true if it is contained in the number.
     */
    public static boolean testBits(int n, int t) {
        return ((n & t) != 0) ? true : false;
    }

    // ---------------------------------------------------------------------------
    // Protected methods
    // ---------------------------------------------------------------------------

    protected final void resetKeys() {
        if (mHost == null)
            throw new IllegalStateException(describeError("resetKeysState", "cannot call in the constructor"));
        mHost.resetInputState();
    }

    /**
     * Check if the key went down in this tick.
     * 
     * @param k
     *            the key flag.
     * @return true if the key is held now and was not held before.
     */
    protected final boolean isKeyPressed(int k) {
        if (!inTick)
            throw new IllegalStateException(describeError("KEYPRESSED", "call outside the tick method"));
        return (testBits(keysCurrent, k) && !testBits(keysLast, k));
    }

    /**
     * Check if the key is kept pressed.
     * 
     * @param k
     *            the key flag.
     * @return true if the key is held now and was held before.
     */
    protected final boolean isKeyRepeated(int k) {
        if (!inTick)
            throw new IllegalStateException(describeError("KEYREPEATED", "call outside the tick method"));
        return (testBits(keysCurrent, k) && testBits(keysLast, k));
    }

    /**
     * internal describe error.
     * 
     * @param m
     *            the method.
     * @return string description of the error.
     */
    protected final String describeError(String m, String s) {
        return "View " + name + "@" + this + ": " + m + ": " + s;
    }

    /**
     * Advances the position in a key sequence; toggles its overlay when the sequence is complete.
     * 
     * @param m
     *            the key sequence.
     * @param s
     *            the current position in the sequence.
     * @return the new position.
     */
    protected final int $checkKeyBufferOverlay(int[] m, int s) {

        // A position at or past the end of the sequence means it is complete. The overlay is
        // toggled and the position resets.
        if (s >= m.length) {
            toggleOverlay(m);
            return 0;
        }

        // -1 sets every key bit, so this checks whether any key went down in this tick. Ticks
        // without a new press keep the position.
        if ((!isKeyPressed(-1))) { // no key went down in this tick
            return s;
        }

        // A newly pressed key other than the expected one restarts the sequence from 0.
        if (!isKeyPressed(m[s])) {
            return 0;
        }

        // Increment
        s++;

        if (s >= m.length) {
            toggleOverlay(m);
            return 0;
        }

        return s;

    }

    /** Returns the flags forced on every font selection */
    protected static int getForcedFontFlags() {
        return fontForcedFlags;
    }

    /**
     * Loads a bitmap font from "/f.bmf" into the font pool.
     * 
     * @param k
     * @param f
     */
    protected final void loadFont(Integer k, String f) {

        Object[] font = null;
        DataInputStream dis = null;
        font = (Object[]) View.F_FONT_POOL.get(k);
        // Fonts are cached per key in a static pool, so a key loads at most once across all views.
        if (font == null) {
            try {
                font = new Object[5];

                // open the file, read the charset & widths
                dis = new DataInputStream(View.F_FONT_POOL.getClass().getResourceAsStream("/" + f + ".bmf"));
                // Font file layout: a case-sensitive flag, a UTF charset, one width byte per
                // character, then the font image bytes up to the end of the file.
                Boolean caseSensitive = new Boolean(dis.readBoolean());
                String charset = dis.readUTF();
                byte[] charWidths = new byte[charset.length()];
                short[] charXOffestsInImage = new short[charset.length()];
                short xOffset = 0;
                for (int i = 0; i < charset.length(); i++) {
                    charWidths[i] = dis.readByte();
                    // Glyph x offsets are running sums of the widths. For example, widths 5, 6, 4
                    // give offsets 0, 5, 11.
                    charXOffestsInImage[i] = xOffset;
                    xOffset += charWidths[i];
                }

                // the rest of the file is the font image
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int b;
                while ((b = dis.read()) != -1) {
                    baos.write((byte) b);
                }
                byte[] buffer = baos.toByteArray();
                try {
                    baos.close();
                    dis.close();
                } catch (IOException e) {
                }

                // store the font image
                Image fontImage = null;

                // fontType 1 decodes the image once at load time. Any other value keeps the raw
                // bytes and decodes them on every selectFont, trading time for memory.
                if (fontType == 1) {

                    try {
                        fontImage = Image.createImage(buffer, 0, buffer.length);
                    } catch (Exception eI1) {
                        System.out.println("** C:\\projects\\LostPlanet\\.genersys\\src\\com\\sellevan\\microedition\\game\\View.java(866): error creating image for bmf: " + f);
                    }

                    font[3] = fontImage;
                } else { // keep the raw image data

                    font[3] = buffer;
                }

                font[0] = caseSensitive;
                font[1] = charset;
                font[2] = charWidths;
                font[4] = charXOffestsInImage;

                // register in the cache
                View.F_FONT_POOL.put(k, font);
            } catch (IOException ioe) {
                System.out.println("** C:\\projects\\LostPlanet\\.genersys\\src\\com\\sellevan\\microedition\\game\\View.java(880): can't load bmf: " + f);
                try {
                    dis.close();
                } catch (Exception e) {
                }
                return;
            }
        }
    }

    private Image getFontImage(Object[] font) {
        Image fontImage = null;

        if (fontType == 1) {
            fontImage = (Image) font[3];
        } else {

            byte[] buffer = (byte[]) font[3];
            try {
                // create the font image
                fontImage = Image.createImage(buffer, 0, buffer.length);
            } catch (Exception eI1) {
                System.out.println("** C:\\projects\\LostPlanet\\.genersys\\src\\com\\sellevan\\microedition\\game\\View.java(897): getBMFFontImage: error while trying to convert the font byte data to an Image");
            }
        }
        return fontImage;
    }

    /**
     * Constructs the font hash key.
     * 
     * @param s
     *            size.
     * @param f
     *            face.
     * @param c
     *            color.
     * @return an Integer to be used in the Font HashTable.
     */
    protected static Integer makeFontKey(int s, int f, int c) {
        // Packs a font key: size in bits 24-28, face in bits 29-31 and colour in the low 24 bits.
        // For example, makeFontKey(8, 1, 0x00FF00) gives 0x2800FF00. A colour above 0xFFFFFF would
        // spill into the size bits.
        return new Integer((((s << 24) | (f << 29)) | c));
    }

    /**
     * Selects the font for the given key; falls back to a system font when flag 1 is set or no bitmap font is available.
     * 
     * @param f
     *            the flags.
     */
    protected final void selectFont(Integer k, int f) {
        // Integer keys are compared by reference, so the early return only fires when the same
        // Integer object is passed again. An equal but separate key reloads the font.
        if ((fontCurrentFontKey == k) && f == fontCurrentFontFlags)
            return;

        fontIsSystemFont = true;

        if ((getForcedFontFlags() & 1) == 1)
            f |= 1;

        if ((f & 1) != 1) {

            // bmf?
            Object[] font = null;
            font = (Object[]) View.F_FONT_POOL.get(k);

            if (font == null) {
                System.out.println("** C:\\projects\\LostPlanet\\.genersys\\src\\com\\sellevan\\microedition\\game\\View.java(980): "
                        + describeError("setFontVariables: ", "invalid font: " + k + ". Did you load it ? Will display with system calls instead."));
                f = 1;
            } else {
                fontBaseCaseSensitive = ((Boolean) font[0]).booleanValue();
                fontBaseCharSet = (String) font[1];
                fontBaseWidths = (byte[]) font[2];
                fontBaseXOffestsInImage = (short[]) font[4];

                fontBaseImage = getFontImage(font);

                if (fontBaseImage != null) {
                    fontIsSystemFont = false;
                } // else fall back to the system font
            }
        }

        if (fontIsSystemFont) {
            // style and size are encoded in the key's top bits, the color in the rest
            int kI = k.intValue();
            // Unpacks the key built by makeFontKey, so 0x2800FF00 gives style 1 and size 8. The
            // whole key is then used as the colour, and setColor only keeps its low 24 bits.
            fontBaseSystemFont = Font.getFont(Font.FACE_SYSTEM, (kI & 0xE0000000) >> 29, (kI & 0x1F000000) >> 24);

            if (graphics != null) {
                graphics.setFont(fontBaseSystemFont);
                graphics.setColor(kI);
            }
        }
        fontBaseHeight = (byte) getFontHeight();

        fontCurrentFontKey = k;
        fontCurrentFontFlags = f;
    }

    /**
     * used to specify custom fonts & return the font height.
     * 
     * @param k
     *            the font.
     * @param f
     *            the flags.
     * @return the font height.
     */
    protected final int selectFontHeight(Integer k, int f) {
        selectFont(k, f);
        return getFontHeight();
    }

    /**
     * return the font height.
     * 
     * @return the font height.
     */
    public final int getFontHeight() {
        return (fontIsSystemFont) ? fontBaseSystemFont.getHeight() : fontBaseImage.getHeight();
    }

    /**
     * Used to "move the screen" to a top-left offset.
     * 
     * @param x
     *            X point.
     * @param y
     *            Y point.
     */
    protected final void setOffset(int x, int y) {
        offsetX = (short) x;
        offsetY = (short) y;
    }

    /**
     * Check setContainerClipped.
     */
    protected final void setContainer(int x, int y, int w, int h) {
        setContainerClipped(x, y, w, h, 0);
    }

    /**
     * Set the container in which the text will be displayed. Unless option 1 is given, the clip is set to the container,
     * which is only allowed while rendering.
     * 
     * @param x
     *            X coordinate.
     * @param y
     *            Y coordinate.
     * @param w
     *            width.
     * @param h
     *            height.
     */
    protected final void setContainerClipped(int x, int y, int w, int h, int o) {
        containerX = (short) x;
        containerY = (short) y;
        containerWidth = (short) w;
        containerHeight = (short) h;
        containerRight = (short) (containerX + containerWidth);
        containerBottom = (short) (containerY + containerHeight);
        // Option 1 only stores the container and does not touch the clip, so it may be called
        // outside render.
        if ((o & 1) == 0) {
            if (graphics == null) {
                throw new IllegalStateException(describeError("setContainer", "calls outside render are not allowed. Specify NO_CLIP option to call outside."));
            }
            // The clip is shifted by the current offset, like all drawing.
            graphics.setClip(containerX + offsetX, containerY + offsetY, containerWidth, containerHeight);
        }
    }

    /** Registers a tag: an Integer font key or a Short x/y offset */
    protected final void registerTag(String tag, Integer fontKey) {
        controlTagFontKeys.put(tag, fontKey);
    }

    /**
     * Method used to draw the string with the default flags.
     * 
     * @param s
     *            String to draw.
     * @param x
     *            X coordinate.
     * @param y
     *            Y coordinate.
     * @param t
     *            Text alignment option.
     */
    protected final int drawString(String s, int x, int y, int t) {
        return drawStringWithFlags(s, x, y, t, controlScreenFlags);
    }

    /**
     * Method used to draw the string, specifying flags.
     * 
     * @param s
     *            String to draw.
     * @param x
     *            X coordinate.
     * @param y
     *            Y coordinate.
     * @param t
     *            Text alignment option.
     * @param f
     *            Flags.
     * @return number of lines that do not fit into the clip.
     */
    protected final int drawStringWithFlags(String s, int x, int y, int t, int f) {

        // Drawing is only allowed while graphics is set, that is, during render.
        if (graphics == null)
            throw new IllegalStateException(describeError("drawString", "calls outside the render method are not allowed"));
        int overFlow = 0;

        if (s != null && s.length() > 0) {

            if ((f & 8) == 0) {
                selectFont(fontCustomKey, f);
            }

            // upper case for BMF only
            if ((!fontIsSystemFont & !fontBaseCaseSensitive))
                s = s.toUpperCase();

            Vector l;
            Vector m;
            // Flag 2 draws lines already wrapped into the back buffers, without wrapping again.
            if ((f & 2) != 2) {

                // Split into lines, the string, to fit the container
                wrapText(s, x, y, t, f | 8);

                l = fontLines;

                m = fontLineMetrics;
            } else {

                l = fontLinesBack;
                m = fontLineMetricsBack;
            }

            int sc = l.size();
            if (sc > 0) {
                // Flag 4 starts drawing at the user scroll line controlCurrentLine. Otherwise
                // drawing starts at line 0.
                short cl = (f & 4) != 4 ? 0 : controlCurrentLine;
                byte tagVY = 0;
                byte tagVX = 0;
                int x2 = x + offsetX;
                int y2 = y + offsetY;

                // Font color.
                if (fontIsSystemFont) {
                    graphics.setFont(fontBaseSystemFont);
                    graphics.setColor(fontCurrentFontKey.intValue());
                }

                // Restore Clip
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipW = graphics.getClipWidth();
                int clipH = graphics.getClipHeight();

                int clipBottom = clipY + clipH; // bottom

                // vertical alignment: the height of the text must be known first
                if ((t & 0x10) == 0) {

                    // Flag 0x20 places the text bottom at y. Otherwise the room below y is
                    // doubled, to allow for centring. Tag-free lines are capped at this height.
                    int availableHeight = ((t & 0x20) == 0x20) ? (y2 - containerY - offsetY)
                            : ((containerBottom - y2 + offsetY) * 2);

                    int h = 0;
                    // When scrolled (cl > 0), the text is assumed to fill the whole available
                    // height.
                    if (cl <= 0) {
                        // sum the line heights, capped at the available height
                        for (int i = 0; i < m.size(); i++) {
                            byte s2 = (byte) (((Long) m.elementAt(i)).longValue() >>> 16);
                            if (h + s2 > availableHeight) {
                                h = availableHeight;
                                break;
                            }
                            h += s2;
                        }
                    } else {
                        h = availableHeight;
                    }

                    // adjust the Y
                    y2 -= ((t & 2) != 0) ? ((h >>> 1) + (h & 1)) : h;
                }

                int dx = x2;
                if (cl > 0) { // still have to decode tags if we are not at the first line

                    // go back over the previous lines to find the tag settings still in effect
                    Short offsetTag = null;
                    Integer fontTag = null;
                    boolean ends = false;
                    // Lines before the first shown line are scanned from the nearest one
                    // backwards. This finds the last font and offset tags still open, so a
                    // scrolled view starts with the right style.
                    for (int i = cl - 1; i >= 0 && !ends && (offsetTag == null || fontTag == null); i--) {

                        long ml = ((Long) m.elementAt(i)).longValue();
                        byte ubt = (byte) (ml >>> 24); // unbalanced tags

                        String pl = (String) l.elementAt(i);

                        int pli = 0;
                        int plis = pl.length() - 1;

                        for (pli = 0; pli < plis && ubt > 0; pli++) {
                            if (pl.charAt(pli) == '<') {
                                // A "<<" pair is an escaped '<' and does not count as a tag.
                                if (pl.charAt(pli + 1) == '<') { // a "<<" is not a tag, just skip this one
                                    pli++;
                                }
                                else {
                                    ubt--;

                                    // get the tag name
                                    String tagName = "";
                                    for (pli++; pli < plis && pl.charAt(pli) != '>'; pli++) {
                                        tagName += pl.charAt(pli);
                                    }

                                    Object tagValue = controlTagFontKeys.get(tagName);
                                    if (tagValue == null)
                                        continue;

                                    // font settings
                                    if ((tagValue instanceof Integer) && fontTag == null)
                                        fontTag = (Integer) tagValue;
                                    // offset settings
                                    else if ((tagValue instanceof Short) && offsetTag == null)
                                        offsetTag = (Short) tagValue;
                                }
                            }

                        }

                        // a closing tag after the open ones cancels the settings found so far
                        if (ubt <= 0) {
                            for (; pli < plis & !ends; pli++) {
                                if (pl.charAt(pli) == '<' && pl.charAt(pli + 1) == '/') {
                                    offsetTag = null;
                                    fontTag = null;
                                    ends = true;
                                }
                            }
                        }

                    }

                    if (fontTag != null) {
                        selectFont(fontTag, f);
                    }
                    if (offsetTag != null) {
                        short v = offsetTag.shortValue();
                        tagVX = (byte) (v & 0xFF);
                        tagVY = (byte) (v >>> 8);
                    }

                }

                for (int l2 = cl; l2 < sc; l2++) {
                    dx = x2;

                    // metrics: width, line height, unbalanced tag count, baseline (system fonts)
                    long ml = ((Long) m.elementAt(l2)).longValue();

                    // Unpacks the metrics stored by wrapText. The byte casts keep the height, tag
                    // count and baseline to 8 bits each.
                    byte ubt = (byte) (ml >>> 24); // unbalanced tags
                    byte lineHeight = (byte) (ml >>> 16);
                    int lw = (int) (ml & 0xFFFF);
                    byte baseline = (byte) (ml >>> 32);

                    if (overFlow == 0 && (y2 + lineHeight) > clipBottom) {
                        // Counts the lines from the first one on that does not fully fit above the
                        // bottom of the clip.
                        overFlow = sc - l2;
                    }

                    // exceeding bottom of clip?
                    if (y2 >= clipBottom) {
                        break;
                    }

                    byte gh = fontIsSystemFont ? baseline : lineHeight;
                    int dy = y2 + gh;
                    // alignment
                    if ((t & 4) == 0) {
                        // Unless flag 4 is set, x is the centre (flag 1) or the right edge. For
                        // example, a centred line of width 50 starts 25 pixels left of x.
                        dx -= ((t & 1) != 0) ? (lw >>> 1) : lw;
                    }

                    String pl = (String) l.elementAt(l2);

                    int tl = pl.length();

                    // result not used
                    boolean slowdown = false;
                    if (fontIsSystemFont && ubt == 0) {
                        if (tagVX != 0 || tagVY != 0 || fontCustomKey != fontCurrentFontKey) {
                            for (int j = 0; j < tl - 1 && !slowdown; j++) {
                                if (pl.charAt(j) == '<' && pl.charAt(j + 1) == '/') {
                                    slowdown = true;
                                }
                            }
                        }
                    }

                    // pending system font text and its start
                    String pendingText = "";
                    int pendingX = dx;

                    // System-font text is gathered into pendingText and drawn in one call. It is flushed
                    // before every tag, so each run uses the font and offset that were in effect
                    // for it.
                    for (int j = 0; j < tl; j++) {

                        char c = pl.charAt(j);
                        if (c == '<') {
                            String tagName = "";
                            boolean isTag = true;
                            while (++j < tl && (c = pl.charAt(j)) != '>') {
                                if (c == '<') {
                                    // "<<" => draw the '<'
                                    isTag = false;
                                    break;
                                }
                                tagName += c;
                            }

                            if (isTag) {

                                if (tagName.length() < 1) {
                                    continue;
                                }

                                if (fontIsSystemFont) {
                                    graphics.drawString(pendingText, pendingX + tagVX, dy + tagVY, Graphics.BASELINE | Graphics.LEFT);
                                    pendingText = "";
                                    pendingX = dx;
                                }

                                // found closed tag
                                if (tagName.charAt(0) == '/') {
                                    // Any closing tag restores the default font and clears the tag
                                    // offset, whatever tag name follows the '/'.
                                    selectFont(fontCustomKey, f);

                                    tagVY = 0;
                                    tagVX = 0;
                                    continue;
                                }

                                Object font = controlTagFontKeys.get(tagName);

                                if (font == null) {
                                    continue;
                                }
                                if (font instanceof Integer) {
                                    selectFont((Integer) font, f);
                                    continue;
                                }
                                if (font instanceof Short) {
                                    short v = ((Short) font).shortValue();
                                    // A Short tag value holds an x offset in the low byte and a y
                                    // offset in the high byte. For example, 0x0203 shifts glyphs 3
                                    // right and 2 down.
                                    tagVX = (byte) (v & 0xFF);
                                    tagVY = (byte) (v >>> 8);
                                }

                                continue;
                            }
                        }

                        if (fontIsSystemFont) {
                            pendingText += c;
                            dx += fontBaseSystemFont.charWidth(c);
                        } else {
                            int ind = 0;
                            // Characters missing from the bitmap charset are skipped and take no
                            // width.
                            if ((ind = fontBaseCharSet.indexOf(c)) >= 0) {
                                // draw the glyph's part of the font image
                                graphics.clipRect(dx + tagVX + 1, dy + tagVY - gh, fontBaseWidths[ind], gh);
                                graphics.drawImage(fontBaseImage, dx + tagVX - fontBaseXOffestsInImage[ind] + 1, dy + tagVY, Graphics.BOTTOM | Graphics.LEFT);
                                dx += fontBaseWidths[ind];

                                // Revert to original clip
                                graphics.setClip(clipX, clipY, clipW, clipH);

                            }
                        }
                    }

                    if (fontIsSystemFont) {
                        graphics.drawString(pendingText, pendingX + tagVX, dy + tagVY, Graphics.BASELINE | Graphics.LEFT);
                    }

                    // For system fonts dy is the baseline (gh = baseline). Adding lineHeight - gh moves y2
                    // to the top of the next line, so y2 always advances by the full line height
                    // th.
                    y2 = dy + (lineHeight - gh);
                }
            }
        } else {
            System.out.println("** C:\\projects\\LostPlanet\\.genersys\\src\\com\\sellevan\\microedition\\game\\View.java(1237): drawString: skipping drawing, received a null string");
        }

        // Leaves the clip set to the full screen, whatever clip was set before the call.
        graphics.setClip(0, 0, SW, SH);

        return overFlow;
    }

    protected final void swapLineBuffers() {
        Vector temp = fontLines;
        Vector temp2 = fontLineMetrics;
        fontLines = fontLinesBack;
        fontLineMetrics = fontLineMetricsBack;
        fontLinesBack = temp;
        fontLineMetricsBack = temp2;
    }

    /**
     * wraps the text into fontLines / fontLineMetrics.
     * 
     * @param t
     *            text to wrap.
     * @param x
     *            X coordinate.
     * @param y
     *            Y coordinate.
     * @param al
     *            text alignment.
     * @return number of lines that exceed the available height.
     */
    protected final int wrapText(String t, int x, int y, int al, int f) {

        int overFlow = 0;

        if ((f & 8) == 0) {
            selectFont(fontCustomKey, f);
        }

        fontLines.removeAllElements();
        fontLineMetrics.removeAllElements();

        // calculate the allowed width
        int usedHeight = 0;
        int maxWidth, maxHeight;
        // Flag 8 means x is the right edge, so the room is measured back to containerX. Flag 1
        // centres on x, so the room on the right side is doubled. With containerRight 240 and x
        // 120, the centred width is 240.
        if ((al & 8) == 8) {
            maxWidth = x - containerX;
        } else {
            maxWidth = containerRight - x;
            if ((al & 1) == 1) {
                maxWidth += maxWidth;
            }
        }

        // same thing for the height
        if ((al & 0x20) == 0x20) {
            maxHeight = y - containerY;
        } else {
            maxHeight = containerBottom - y;
            if ((al & 2) == 2) {
                maxHeight += maxHeight;
            }
        }

        // Returns 0 and leaves the line buffers empty when there is no room or no text.
        if (maxWidth <= 0 || maxHeight <= 0 || t == null) {
            return overFlow;
        }

        // Compute the Space width
        int spaceWidth = 4;
        if (fontIsSystemFont) {
            spaceWidth = fontBaseSystemFont.charWidth(' ');
        } else {
            int indexOfSpaceInCharset = fontBaseCharSet.indexOf(' ');
            if (indexOfSpaceInCharset >= 0) {
                spaceWidth = fontBaseWidths[indexOfSpaceInCharset];
            }
        }

        // start going through the text
        int fl = t.length();
        int g = 0; // start of the next word
        int consumed = 0; // characters already placed on lines

        // upper case for BMF only
        if ((!fontIsSystemFont & !fontBaseCaseSensitive))
            t = t.toUpperCase();

        while (consumed < fl) {

            // clear the buffer
            fontLineBuffer.delete(0, fontLineBuffer.length());

            int lw = 0; // line width
            byte l = fontBaseHeight; // line height
            byte bs = (byte) ((fontIsSystemFont) ? fontBaseSystemFont.getBaselinePosition() : fontBaseHeight); // baseline
            byte ubt = 0; // unbalanced tags
            boolean gi = true; // first word of the line

            // Words are appended until the line is full or the text ends. The first word of a line
            // is always taken, even if it is too wide, so every pass makes progress.
            while ((lw <= maxWidth) && (g < fl)) {

                int n = g; // end of the next word
                int ew = 0; // next element width
                boolean wl = false; // the word alone is wider than the line
                boolean cr = false; // contains carriage return

                // measure the next word
                while (n < fl) {
                    char c;
                    if ((c = t.charAt(n)) == '\n') {
                        cr = true;
                        break;
                    }

                    // A tag is "<name>". The tag text takes no width. "<<" is counted but not
                    // treated as a tag. Unknown tags are logged and skipped.
                    if (c == '<') {
                        boolean isTag = true;
                        String tagName = "";
                        while (++n < fl && (c = t.charAt(n)) != '>') {
                            if (c == '<') {
                                isTag = false; // "<<": not a tag
                                ubt++;
                                break;
                            }
                            tagName += c;
                        }

                        if (isTag) {
                            if (tagName.length() < 1) {
                                System.out.println("** C:\\projects\\LostPlanet\\.genersys\\src\\com\\sellevan\\microedition\\game\\View.java(1667): invalid tag syntax found at position " + n + " in string " + t);
                            } else {
                                // set the custom font, if "/": switch to default font
                                if (tagName.charAt(0) == '/') {
                                    selectFont(fontCustomKey, f);
                                } else {

                                    // search in the tag names
                                    Object font = controlTagFontKeys.get(tagName);
                                    if (font == null) {
                                        System.out.println("** C:\\projects\\LostPlanet\\.genersys\\src\\com\\sellevan\\microedition\\game\\View.java(1679): invalid tag supplied: " + tagName + " at position " + n + " in string " + t);

                                    } else {

                                        if (font instanceof Integer) {
                                            Integer fc = (Integer) font;

                                            // font have changed ?
                                            if((fontCurrentFontKey.intValue() & 0xFF000000) != (fc.intValue() & 0xFF000000)) {
                                                selectFont(fc, f);
                                            }
                                        }

                                        // count one more unbalanced tag
                                        ubt++;
                                    }
                                }

                                // the tallest font of the line sets the line height
                                if (fontBaseHeight > l) {
                                    l = fontBaseHeight;
                                    if (fontIsSystemFont) {
                                        bs = (byte) fontBaseSystemFont.getBaselinePosition();
                                    }
                                }
                            }
                            n++;
                            continue;
                        }
                    }

                    int cw = 0; // character width

                    if (fontIsSystemFont) {
                        cw = fontBaseSystemFont.charWidth(c);
                    } else {

                        int ind = 0;
                        if ((ind = fontBaseCharSet.indexOf(c)) < 0) {
                            System.out.println("** C:\\projects\\LostPlanet\\.genersys\\src\\com\\sellevan\\microedition\\game\\View.java(1715): "
                                    + describeError("splitStringIntoLinesByFont", "can't find the character " + c + " in the bmf"));
                        } else {
                            cw = fontBaseWidths[ind];
                        }
                    }

                    // the word alone would overflow the line
                    if (ew + cw > maxWidth) {
                        wl = true;
                        break;
                    }

                    n++;
                    ew += cw;

                    // has the line finished?
                    if ((lw + ew > maxWidth) || c == ' ')
                        break;
                }

                // the word does not fit: keep it for the next line
                if ((lw + ew > maxWidth) && !gi && !cr) {
                    break;
                }

                // add the text to the buffer...
                fontLineBuffer.append(t.substring(g, n));
                lw += ew;
                // The newline is counted as consumed even though it is never copied into the line.
                // Without this the outer loop would never reach fl.
                consumed += n - g + ((cr) ? 1 : 0);

                if (consumed >= fl) {
                    break;
                }

                if (lw >= maxWidth || cr || gi) {
                    g = n + (cr ? 1 : 0);
                }

                if (lw >= maxWidth || cr || wl) {
                    break;
                }

                g = n;
                gi = false;
            }

            // put the new line in the array and fetch the next one 
            l += controlOffset;
            // Leading and trailing spaces are dropped from the stored line. Their width is taken
            // off lw so that centred and right-aligned lines stay in place.
            String ls = fontLineBuffer.toString().trim();

            // remove the width of the trimmed spaces
            lw -= (fontLineBuffer.length() - ls.length()) * spaceWidth;

            // Packs the line metrics into one Long. Bits 0-15 hold the width, 16-23 the line
            // height, 24-31 the unbalanced tag count, and bits 32 and up the baseline, for system
            // fonts only. A width of 100, height 14, 1 tag and baseline 11 gives 100 + (14<<16) +
            // (1<<24) + (11L<<32).
            fontLineMetrics.addElement(new Long(lw + (l << 16) + (ubt << 24) + (fontIsSystemFont ? (long) bs << 32 : 0L)));
            fontLines.addElement(ls);
            usedHeight += l;
            // Once the summed height reaches the box, flag 0x10 stops wrapping at once. Otherwise
            // each later line adds one to the overflow count. A line that ends exactly on
            // maxHeight is not counted.
            if (usedHeight >= maxHeight) {
                if ((f & 0x10) != 0)
                    return overFlow;
                // more text has been clipped in the box
                if (usedHeight != maxHeight) {
                    overFlow++;
                }
            }
        }

        return overFlow;

    }

    /** Draw an image at the given position plus the current offset */
    protected final void drawImage(Image i, int x, int y, byte a) {
        if (graphics == null)
            throw new IllegalStateException(describeError("clear", "calls outside the render method are not allowed"));
        graphics.drawImage(i, x + offsetX, y + offsetY, a);
    }

    /** Fills the current container with the given colour. */
    protected final void fillContainer(int c) {
        if (graphics == null)
            throw new IllegalStateException(describeError("clear", "calls outside the render method are not allowed"));
        graphics.setColor(c);
        graphics.fillRect(containerX + offsetX, containerY + offsetY, containerWidth, containerHeight);
    }

    // ---------------------------------------------------------------------------
    // Static methods
    // ---------------------------------------------------------------------------
    public final static void log(String s) {
        System.out.println(s);
    }

    /** Reads a record from the record store; 0 on success, -92 if the store does not exist, -90 on other errors */
    protected static int readRecordState(String storeName, int recordId) {
        int result = 0;
        RecordStore rs = null;

        try {

            rs = RecordStore.openRecordStore(storeName, false);
            // Record ids start at 1. The record is read only if the store has at least that many
            // records, and its content is discarded.
            if (rs.getNumRecords() >= recordId) {
                rs.getRecord(recordId);
            }

        } catch (RecordStoreNotFoundException rsnfe) {
            result = -92;
        } catch (Exception e) {
            System.out.println("** C:\\projects\\LostPlanet\\.genersys\\src\\com\\sellevan\\microedition\\game\\View.java(1973): Exception while trying load script from RMS: " + e);
            result = -90;
        }
        try {
            rs.closeRecordStore();
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Reads the image offsets of a bundle; the last entry is set to the given length.
     * @param offsets
     * @param url
     */
    protected final void loadImageBundleOffsets2(int[] offsets, String url, int imageCount, int length) {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(this.getClass()
                    .getResourceAsStream(url));
            for (int i = 0; i < imageCount; i++) {
                offsets[i] = dis.readInt();
            }
            // offsets must have at least imageCount + 1 entries.
            offsets[imageCount] = length;
        } catch (Exception ex) {
            System.out.println("Error in View:loadImageBundleOffsets()");
        }
        try {
            dis.close();
        } catch (Exception ex) {

        }

    }

    protected final void loadSetOfImages2(int[] indices, String url, int imageCount, int len) {
        if (imageOffsets == null) {
            // Offsets are read only once per view. Later calls reuse them even if a different url
            // is given.
            this.imageOffsets = new int[imageCount + 1];
            loadImageBundleOffsets2(imageOffsets, url, imageCount, len);
        }

        // The image array is replaced on each call, so images from an earlier set are dropped.
        this.images = new Image[imageCount];
        int oldEnd = 0;
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(this.getClass()
                    .getResourceAsStream(url));
            for (int i = 0; i < indices.length; i++) {
                // The stream only moves forward, so indices must be in ascending order. Each skip
                // is measured from the end of the previously read image.
                dis.skipBytes(imageOffsets[indices[i]] - oldEnd);
                // The length is the gap to the next offset. This is why the offsets array holds imageCount
                // + 1 entries, with the last one being the bundle length.
                int imageLength = imageOffsets[indices[i] + 1] - imageOffsets[indices[i]];
                byte[] imageData = new byte[imageLength];
                for (int j = 0; j < imageLength; j++) {
                    imageData[j] = dis.readByte();
                }
                this.images[indices[i]] = Image.createImage(imageData, 0, imageLength);
                oldEnd = imageOffsets[indices[i] + 1];

            }
            System.gc();
        } catch (Exception ex) {
            System.out.println("Error in View:loadSetOfImages()");
        }
        try {
            dis.close();
            System.gc();
        } catch (Exception ex1) {
        }
    }

    public final Image getImage2(int ind) {
        try {
            return this.images[ind];
        } catch (Exception ex) {
            System.out.println("Error in View:getImage(int ind)");
            return null;
        }
    }

    /**
     * Enables or disables sound playback.
     * 
     * @param soundEnablement
     *            true to enable the sound.
     */
    public static void setSoundEnabled(boolean soundEnablement) {
        View.isSoundOn = soundEnablement;
    }

    /**
     * Loads a sound from "/snd/" and stores its player in the cache.
     * 
     * @param songPath
     *            sound name without folder and extension.
     * @param mediaFormat
     *            0 for ".mid", 1 for ".wav".
     * @return the player, or null if it could not be created.
     */
    protected static Object loadPlayer(String songPath, int mediaFormat) {

        Player p = null;

        // if sound is not in the cache
        if ((p = (Player) View.soundPlayercache.get(songPath)) == null) {

            try {
                InputStream soundAsStream = null;
                String mediaType = "";
                switch (mediaFormat) {
                case 0:

                    soundAsStream = View.soundPlayercache.getClass().getResourceAsStream("/snd/" + songPath + ".mid");

                    mediaType = "audio/midi";
                    break;

                case 1:
                    soundAsStream = View.soundPlayercache.getClass().getResourceAsStream("/snd/" + songPath + ".wav");
                    mediaType = "audio/x-wav";
                    break;

                default:
                }

                // An unknown format leaves the stream null. The failure is swallowed, nothing is
                // cached and null is returned.
                p = Manager.createPlayer(soundAsStream, mediaType);

                p.realize();
                p.prefetch();

                p.setLoopCount(1);

                // Put this player inside the soundcache!
                View.soundPlayercache.put(songPath, p);

            } catch (Exception e) {
            }
        }

        return p;
    }

    /**
     * Plays a sound from the start, loading it first if needed; the previous sound is stopped if it is another one.
     * 
     * @param songPath
     *            sound name.
     * @param loop
     *            loop count passed to the player.
     * @param mediaFormat
     *            0 for ".mid", 1 for ".wav".
     */
    public final void playSound(String songPath, int loop, int mediaFormat) {

        if (View.isSoundOn) {

            // stop the current sound
            try {

                // Replaying the same sound does not stop it. Instead it is rewound below.
                if (View.currentPlayer != null && !songPath.equals(View.currentSong)) {
                    View.currentPlayer.stop();
                }

            } catch (Exception e) {
            }

            View.currentPlayer = (Player) View.soundPlayercache.get(songPath);
            if (View.currentPlayer == null) {
                View.currentPlayer = (Player) View.loadPlayer(songPath, mediaFormat);
            }

            // play the sound if it was able to load it
            if (View.currentPlayer != null) {

                View.currentSong = songPath;

                try {
                    View.currentPlayer.setLoopCount(loop);
                } catch (Exception e) {
                }

                try {
                    // Every play restarts from the beginning.
                    View.currentPlayer.setMediaTime(0);
                } catch (Exception rr) {
                }

                // Start
                try {
                    View.currentPlayer.start();
                } catch (Exception e) {
                }
            } else {
                // A failed load clears the current song, so the next request always stops nothing.
                View.currentSong = "";
            }
        }
    }

    /**
     * Stops all cached players (they stay in the cache).
     */
    public static void stopAllSounds() {

        for (Enumeration enumeration = View.soundPlayercache.elements(); enumeration.hasMoreElements();) {
            final Player player = (Player) enumeration.nextElement();
            try {
                player.stop();
            } catch (Exception e) {
            }
        }
    }

    protected void resetLists() {
        fontLinesBack = new Vector();
        // Replaces the line buffers with new ones, dropping their old contents before collecting
        // garbage.
        fontLineMetricsBack = new Vector();
        fontLines = new Vector();
        fontLineMetrics = new Vector();
        fontLineBuffer = new StringBuffer();

        System.gc();
    }

}
