package unnamed;
import java.util.Timer;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQblob extends MIDlet implements Runnable {

    public static boolean active;
    public static int frameRate = 60;
    public static MenuScreen gameCanvas;
    public static int appState;

    public static AppTHQblob instance;
    public static Graphics screenGraphics;

    public static int cursorX;
    public static int cursorY;

    private static int bitState;
    private static final int[] colorTable = new int[16];
    public static int gameState;
    private static boolean[] enabledFlags = {true, true, true};
    private static int[] levelCaps = {3, 3, 3};
    public static final String[] stringTable = new String[286];
    private static String currentText2;
    public static int[] counters;
    public static int currentKey;
    public static int streamPos;
    private static boolean dirty;
    private static boolean dirty2;
    private static boolean flagF;
    private static int counterV;
    private static int counterW;
    private static byte[][] dataBlocks;
    public static int currentScreen;
    private Timer timer;
    public static int levelCount;
    private static String currentPageText;
    public static int mode;
    public static String message;
    private static int headerOffset;
    private static int countG;
    public static int count;
    public static int lives2;
    private static int counterH;

    private static int columnOffset;

    public static int difficulty2;

    private static byte[][] soundData;
    private static int[] widths;
    private static final Clock menuRenderer;

    private static int currentSlot2;
    private static int indexK;
    private static int[] altWidths;
    private static int[] heights;

    private static int hintTimer;
    private static int deadline;
    private static int elapsedTime;

    private static boolean flagJ;
    private static boolean flagK;
    private static boolean flagL;

    private static Effect currentEffect;
    private static int indexP;
    private static int indexQ;
    private static boolean fadeOut;
    private static boolean flagN;
    private static boolean flagO;
    private static boolean flagP;
    private static int activeSlot;

    private static int[] lengths;

    public static final int FLAG_ONE;
    public static final int[] colorSetI;
    public static final int[] bandColors;
    public static final int[] colorSetL;
    public static final int[] colorSetM;
    public static int colorIndex2;
    public static Actor cursorThree;
    public static int cameraX3;
    public static int cameraY4;
    public static boolean demoMode;
    public static String demoUrl;

    public static boolean darkMode;
    public static boolean flagF6;
    public static boolean flagG5;
    public static int cursorIndex;
    public static String currentText;
    public static int bonus;
    public static byte[] actorY;
    public static byte[] bytesI;
    public static byte[] bytesJ;
    public static byte[] bytesL;
    public static byte[] bytesN;
    public static byte[] bytesR;
    public static int comboMult;
    public static boolean[] boolHit;
    public static int chainCount;
    public static int difficulty;
    public static boolean[] boolsG;
    public static boolean[] boolsH;
    public static volatile int cursorRow2;
    public static volatile int cursorCol2;
    public static int dirX;
    public static int dirY;
    public static int activeSet;
    public static boolean drawLocked;
    public static int cellH;
    public static byte[] bonusData;
    public static byte[] buffLevels;
    public static boolean autoTimer;
    public static boolean cheatsEnabled;
    public static int elapsed;
    public static int cloudX1;
    public static int bestScore;
    public static int animTick2;
    public static int lineIndex;
    public static String errorText;
    public static boolean allSolved;
    public static int lastSolvedLevel;

    // Codes above 127 negate the condition selected by the low seven bits.
    private static final boolean checkCondition(int code) {
        // Only the low seven bits pick a case. Codes with no case (0 and 24 to 127) leave the
        // result true, so an unconditional code 0 passes and 128 fails.
        boolean result = true;
        switch (code & 0x7F) {
            case 1:
                result = darkMode;
                break;
            case 2:
                AppTHQblob app = instance;
                result = !demoMode && !boolsG[0];
                break;
            case 3:
                // Each row starts at index row * 4 in the flag arrays. For example, row 2 reads
                // index 8.
                result = activeSet == 2 ? boolsH[cursorRow2 << 2] : boolsG[cursorRow2 << 2];
                break;
            case 4:
                result = isCellSet(cursorCol2);
                break;
            case 5:
                result = allSolved;
                break;
            case 6:
                result = getStreamPos() > 1;
                break;
            case 7:
                app = instance;
                result = getSelectionValue() != getDataCount();
                break;
            case 8:
                // This case has side effects. It resets the level, recounts pages and may select a
                // page. It returns false once a page is chosen, and true when the menu must be
                // shown for the user to pick one.
                resetLevel();
                levelCount = countLevels(message);
                // Setting mode to -1 before loading lets the check below tell a value in range,
                // which picks that page directly, from none at all.
                mode = -1;
                if (levelCount == 1) {
                    selectPage(0);
                    result = false;
                } else {
                    loadBlob("blobla");
                    if (mode >= 0 && mode < levelCount) {
                        selectPage(mode);
                        result = false;
                    } else {
                        resetCursor();
                        if (mode == -1) {
                            selectPage(0);
                        }
                        result = true;
                    }
                }
                break;
            case 9:
                result = activeSet == 2;
                break;
            case 10:
                result = !boolsG[0];
                break;
            case 11:
                result = flagF6;
                break;
            case 12:
                result = autoTimer;
                break;
            case 13:
                result = Effect.isFinished();
                break;
            case 14:
                result = !flagF6 && Effect.isFinished();
                break;
            case 15:
                result = !autoTimer && activeSet == 1;
                break;
            case 16:
                // The bound check comes first so index 11 is never read. An entry of -1 marks no
                // following bonus.
                result = cellH + 1 < 11 && bonusData[cellH + 1] != -1;
                break;
            case 17:
                result = false;
                // Only the first 16 hit flags are scanned. Any true one makes the result true.
                for (int i1 = 0; i1 < 16; i1++) {
                    if (boolHit[i1]) {
                        result = true;
                        break;
                    }
                }
                break;
            case 18:
                result = demoMode;
                break;
            case 19:
                result = activeSet == 0;
                break;
            case 20:
                result = cursorRow2 == 3 && cursorCol2 == 3;
                break;
            case 21:
                result = drawLocked;
                break;
            case 22:
                result = dirY == 0 && dirX == 0;
                break;
            case 23:
                result = activeSet == 1 && dirY == 0;
                break;
        }

        if (code <= 127) {
            return result;
        } else {
            if (result != true) {
                return true;
            } else {
                return false;
            }
        }
    }

    public static final void drawScreen(Graphics graphics) {
        // A fresh value each frame. saveState compares it with deadline.
        elapsedTime = nextRandom();

        // flagL takes the previous flagK and is cleared again after painting, so it is true only
        // during this paint.
        if (canPaint()) {
            flagJ = false;
            flagL = flagK;
            flagK = false;

            paint(graphics);

            // The slot picks the overlay drawn over the base paint. Slots without a case draw
            // nothing extra.
            switch (currentSlot2) {
                case 1:
                    fillWithColor(16777215);
                    drawInfoBox(false);
                    break;
                case 2:
                    drawMessage(getString(1));
                    break;
                case 3:
                    drawHeaderBar(getString(5), true, true);
                    break;
                case 4:
                    drawMessage("");
                    break;
                case 5:
                    drawMessage(getString(1));
                    break;
                case 6:
                    drawMessage(getString(3));
                    break;
                case 7:
                    drawHeaderBar(getString(5), true, true);
                    break;
                case 8:
                    beginFrame(true, true);
                    drawMenuTitle(null, false);
                    if (demoMode) {
                        drawPanel(getString(282), true, true);
                    }
                    break;
                case 9:
                    beginFrame(true, true);
                    drawMenuTitle(null, false);
                    break;
                case 10:
                    drawHeaderBar(getString(282), true, true);
                    break;
                case 11:
                    beginFrame(true, false);
                    drawCenteredText(getString(37));
                    break;
                case 12:
                    drawMessage("");
                    break;
                case 13:
                    if (isReady()) {
                        beginFrame(true, false);
                        drawTextWrapped(screenGraphics, 0, 0, cursorX, cursorY, getInfoText(), 4, 4, 3, false);
                    }
                    drawPanel(getString(37), true, true);
                    break;
                case 14:
                    drawHeaderBar(getString(282), true, true);
                    break;
                case 15:
                    fillWithColor(16777215);
                    drawCaption(getString(1), false);
                    break;
                case 37:
                    drawMessage(getString(1));
                    break;
                case 38:
                    Graphics g = screenGraphics;
                    // The layout assumes a fixed 240 x 320 screen.
                    setClip(g, 0, 0, 240, 320);
                    g.setColor(16777215);
                    fillRect(g, 0, 0, 240, 320);
                    Font f = getDefaultFont();
                    int headerH = f.getHeight();
                    int fh = headerH + 2;
                    int bodyTop = 320 - fh;
                    // The divisor falls back to 1 so zero levels cannot divide by zero. Example: a
                    // 16 px font gives fh 18 and bodyTop 302. Five levels give min(18, 60) = 18,
                    // while twenty give min(18, 15) = 15.
                    int itemH = min(fh, bodyTop / (levelCount == 0 ? 1 : levelCount));
                    g.setFont(f);
                    int totalH = levelCount * itemH;
                    // This centres the list in the body. For five rows of 18, startY = 151 - 45 =
                    // 106.
                    int startY = (bodyTop >> 1) - (totalH >> 1);
                    for (int i = 0; i < levelCount; i++) {
                        String title = getLevelName(i);
                        if (mode == i) {
                            // The selected row becomes a 0x444444 band with white text. Other rows
                            // use 0x444444 text on white.
                            g.setColor(4473924);
                            fillRect(g, 0, startY, 240, itemH);
                            g.setColor(16777215);
                        } else {
                            g.setColor(4473924);
                        }
                        // Anchor 17 is HCENTER | TOP, so 120 is the middle of the 240 px width.
                        g.drawString(title, 120, startY + 1, 17);
                        startY += itemH;
                    }
                    // The footer is drawn only while the menu is closed.
                    if (!isMenuOpen()) {
                        g.setColor(4473924);
                        String heading1 = getTitleText();
                        String hint = getFooterText();
                        // Anchor 36 is BOTTOM | LEFT, which pins the title to the bottom-left
                        // corner.
                        g.drawString(heading1, 2, 318, 36);
                        // Anchor 40 is BOTTOM | RIGHT, which pins the hint to the bottom-right
                        // corner.
                        g.drawString(hint, 238, 318, 40);
                    }
                    break;
                case 39:
                    updateSplash();
                    break;
                case 40:
                    drawHeaderBar(getString(74), true, true);
                    break;
                case 41:
                    drawHeaderBar(getString(autoTimer ? 68 : 70), true, true);
                    break;
                case 43:
                    timerC();
                    break;
                case 44:
                    showScreen(false, hasSavedData());
                    break;
                case 45:
                    timerC();
                    break;
                case 46:
                    drawNotice(getString(72));
                    break;
                case 47:
                    drawNotice(getString(71));
                    break;
                case 48:
                    updateStatus(true);
                    break;
                case 49:
                    drawSubtitle(getString(autoTimer ? 68 : 70));
                    break;
                case 50:
                    drawNotice(getString(61));
                    break;
                case 51:
                    drawHeaderBar(getString(77), false, true);
                    break;
                case 52:
                    drawMessage(getString(1));
                    break;
                case 53:
                    beginFrame(true, false);
                    drawMenuTitle(getString(49), false);
                    break;
                case 54:
                    drawSubHeader(getString(difficulty == 1 ? 39 : 40), true, true);
                    break;
                case 55:
                    beginFrame(true, false);
                    drawTitle("");
                    drawPageRow();
                    drawTiles();
                    updateRows(false, false, false);
                    break;
                case 56:
                    fillWithColor(16777215);
                    updateMenuSelection();
                    drawBottom(true);
                    break;
                case 57:
                    beginFrame(true, false);
                    drawCenteredText(getString(10));
                    break;
                case 58:
                    fillWithColor(16777215);
                    drawAt(4222399542329542L);
                    drawText(screenGraphics, 0, 0, cursorX, cursorY, getString(232), 0, 2, 3);
                    restoreClip();
                    break;
                case 59:
                    drawAt(15728960L);
                    fillWithColor(16777215);
                    restoreClip();
                    drawInfoBox(false);
                    break;
                case 60:
                    // The cell is shown 1-based as row * 4 + col + 1. For example, row 1, col 2
                    // shows 7.
                    drawHeaderBar(formatIdWithValue(229, (cursorRow2 << 2) + cursorCol2 + 1), true, true);
                    break;
                case 61:
                    drawResult(false);
                    break;
                case 62:
                    updateStatus(false);
                    drawTimerBar(true);
                    break;
                case 63:
                    updateStatus(true);
                    drawTimerBar(true);
                    break;
                case 64:
                    updateStatus(true);
                    toggleHelp(false);
                    drawMenuTitle(getString(0), true);
                    break;
                case 65:
                    drawSubHeader(getString(7), true, true);
                    break;
                case 66:
                    beginFrame(true, false);
                    drawMenuTitle("", true);
                    break;
                case 67:
                    drawPageTitle(getString(76));
                    break;
                case 68:
                    beginFrame(true, false);
                    drawCenteredText(getString(12));
                    break;
                case 69:
                    timerC();
                    break;
                case 70:
                    drawResult(true);
                    break;
                case 71:
                    drawPageTitle(getString(11));
                    break;
                case 72:
                    drawPageTitle(getString(75));
                    break;
                case 73:
                    drawMessage(getString(3));
                    break;
                case 74:
                    drawHeaderBar(getString(5), true, true);
                    break;
                case 16:
                    if (isReady()) {
                        fillWithColor(16777215);
                        drawBottom(false);
                        drawText(screenGraphics, 0, 0, cursorX, cursorY, getString(89), 0, 0, 3);
                    }
                    break;
                case 17:
                    drawMessage(getString(1));
                    break;
                case 18:
                    beginFrame(true, false);
                    drawMenuTitle(getString(41), false);
                    break;
                case 19:
                    drawSubtitle(getString(0));
                    break;
                case 20:
                    if (isMenuOpen()) {
                        // Only while the menu is open: elapsed 0 shows the title frame, any other
                        // value the subtitle.
                        if (elapsed == 0) {
                            beginFrame(true, false);
                            drawMenuTitle(getString(41), false);
                        } else {
                            drawSubtitle(getString(0));
                            break;
                        }
                    }
                    break;
                case 21:
                    drawHeaderBar(getString(48), true, true);
                    break;
                case 22:
                    beginFrame(true, false);
                    drawCenteredText(getString(73));
                    break;
                case 23:
                    drawMessage(getString(4));
                    break;
                case 24:
                    drawHeaderBar(getString(5), true, true);
                    break;
                case 25:
                    drawMessage(getString(3));
                    break;
                case 26:
                    drawHeaderBar(getString(5), true, true);
                    break;
                case 27:
                    drawTitle(getString(66));
                    drawTabs();
                    if (activeSet == 1) {
                        drawCounter();
                        break;
                    } else {
                        drawIcons(274);
                        break;
                    }
                case 28:
                    drawTitle(getString(67));
                    if (activeSet == 1) {
                        drawItemRow(cursorCol2, cursorRow2, 0, dirY - 1, -1, 0);
                    } else {
                        drawItemRowAlt(cursorCol2, cursorRow2);
                    }
                    if (activeSet == 1) {
                        setAnimated(false, getCurrentIndex());
                        break;
                    } else {
                        drawIcons(274);
                        break;
                    }
                case 29:
                    // Progress is scaled to 128 as full. Total is capped at the slot count, so 3
                    // of 8 gives 48 and 10 of 8 gives 128. getSlots() must not be zero.
                    counters[0] = 128;
                    counters[1] = (min(getTotal(), getSlots()) << 7) / getSlots();
                    drawMessage(getString(1));
                    break;
                case 30:
                    if (isReady()) {
                        beginFrame(true, false);
                        drawTextWrapped(screenGraphics, 0, 0, cursorX, cursorY, getLinkText(), 4, 4, 3, false);
                    }
                    drawPanel(errorText, true, true);
                    break;
                case 31:
                    beginFrame(true, false);
                    drawMenuTitle(getString(47), false);
                    break;
                case 32:
                    drawHeaderBar(getCachedStatus(), false, true);
                    break;
                case 33:
                    drawSubtitle(getString(47));
                    break;
                case 34:
                    // This redraws only with saved data or when the solved count changed.
                    // lastSolvedLevel records the count so an unchanged one is not redrawn.
                    if (hasSavedData() || getSolvedCount() != lastSolvedLevel) {
                        updateStatus(false);
                        toggleHelp(true);
                        updateRows(false, true, false);
                        drawPanel(getCachedStatus(), true, true);
                        drawBottom(false);
                        lastSolvedLevel = getSolvedCount();
                    }
                    break;
                case 35:
                    beginFrame(true, false);
                    drawMenuTitle(getString(50), true);
                    break;
                case 36:
                    drawMessage(getString(1));
                    break;
                default:
                    break;
            }

            // Setting flagO after a paint lets saveState emit its once-per-slot bytes.
            drawStatus();
            flagL = false;
            flagO = true;
        }
    }

    public static final void refreshDisplay() {
        menuRenderer.reset();
    }

    /**
     * This runs the per-tick byte output for the current slot and advances any running effect.
     */
    public static final void saveState() {
        // Once elapsedTime reaches deadline, the delay is set to 64.
        if (elapsedTime >= deadline) {
            setDelay(64);
        }

        int word;
        // Bits 0-7 of field 0 are written on every call.
        writeByte((word = readSlotField(0, currentSlot2, 0)) & 255);

        // After the first paint, bits 24-31 of field 0 and bits 8-15 of field 1 are each written
        // once. fadeOut and flagN guard them until loadSlotBlock clears the flags.
        if (flagO) {
            if (!fadeOut) {
                fadeOut = true;
                writeByte(word >>> 24);
            }
            if (!flagN) {
                flagN = true;
                writeSecondByte(readSlotField(0, currentSlot2, 1) >> 8 & 255);
            }
        }

        // The effect is ticked before syncing so the slot it reports is current.
        if (currentEffect != null) {
            currentEffect.tickEffect();
            syncActiveSlot();
        }
    }

    /**
     * This mirrors the effect's slot into the marks, doing work only when it changed.
     */
    private static void syncActiveSlot() {
        if (currentEffect != null) {
            int slot = currentEffect.getEffectSlot();
            if (activeSlot != slot) {
                // Marks of kinds 0 and 5 are cleared before the new slot is marked. -128 means no
                // slot.
                unmarkSlot(altWidths[0]);
                unmarkSlot(altWidths[5]);
                if (slot != -128) {
                    activeSlot = slot;
                    markSlot(slot);
                } else {
                    activeSlot = -128;
                    // With no effect slot, the marks are rebuilt from the block conditions.
                    resetSlots();
                }
                refreshSlots(true);
            }
        }
    }

    /**
     * This rebuilds the marks only when they differ from the conditions, and never while flagP is
     * set.
     */
    public static final void resetSlots() {
        if (!flagP && hasPendingChanges()) {
            clearCellStates();
            applyBlockState();
            refreshSlots(true);
        }
    }

    /**
     * This enters the current slot. It resets the per-slot output flags, prepares the selection
     * and builds the marks.
     */
    private static final void loadSlotBlock() {
        // Clearing these lets saveState and closeSlot write their once-per-slot bytes again for
        // this slot.
        fadeOut = false;
        flagO = false;
        flagN = false;
        // Bits 16-23 of field 0 are written on entry.
        writeByte(readSlotField(0, currentSlot2, 0) >> 16 & 255);

        int type;
        // The low byte of field 2 picks the slot type. Types other than 1 and 2 skip selection
        // setup.
        if ((type = readSlotField(0, currentSlot2, 2) & 255) == 1) {
            updateSelectedItem();
        } else if (type == 2) {
            indexP = getItemCount();
            indexQ = getSelectionValue();
            // The selection is clamped to the last item. For example, 5 items with selection 7
            // gives 4. With zero items it becomes -1.
            if (indexQ >= indexP) {
                indexQ = indexP - 1;
                setSelectionValue(indexQ);
            }
        }

        // Marks must be built before the timers restart.
        applyBlockState();
        resetTimers2();
    }

    /**
     * This leaves the current slot. It stops the effect and clears cells and buffers.
     */
    private static final void closeSlot() {
        int word = readSlotField(0, currentSlot2, 0);
        // Bits 24-31 are written here only if saveState has not already written them for this
        // slot.
        if (!fadeOut) {
            writeByte(word >>> 24);
            fadeOut = true;
        }
        // Bits 8-15 of field 0 are always written on exit.
        writeByte(word >> 8 & 255);
        if (currentEffect != null) {
            Effect.stop();
        }
        // Dropping the reference stops saveState from ticking the effect.
        currentEffect = null;
        indexP = indexQ = 0;
        clearCellStates();
        clearBuffers();
    }

    /**
     * This looks up the table 4 entry for a cell in the current slot, returning -1 if none.
     */
    private static final int findSlotIndex(int slot) {
        // The key packs the current slot in the low 16 bits and the cell above them. For example,
        // slot 5, cell 3 gives 0x30005. The current slot must stay below 65536 for keys to stay
        // distinct.
        int key = currentSlot2 | slot << 16;
        int count = countEntries(4);

        for (int i = 0; i < count; i++) {
            if (readSlotField(4, i, 0) == key) {
                return i;
            }
        }

        return -1;
    }

    /**
     * A missing entry yields 0, which checkCondition treats as always true.
     */
    private static final int getSlotValue(int slot) {
        int index;
        return (index = findSlotIndex(slot)) == -1 ? 0 : readSlotField(4, index, 1);
    }

    /**
     * This writes fixed enable masks into the first bytes of the slot blocks. Bytes not written
     * here are left as they were.
     */
    public static void initBlockTables() {
        clearCellStates();
        byte[] block3;
        (block3 = soundData[3])[0] = 1;
        byte[] block7;
        (block7 = soundData[7])[0] = 1;
        byte[] block8;
        (block8 = soundData[8])[0] = -128;
        block8[1] = 16;
        block8[2] = -64;
        block8[3] = 17;
        block8[4] = 28;
        block8[5] = 2;
        block8[6] = 4;
        byte[] block9;
        (block9 = soundData[9])[0] = -128;
        block9[1] = 4;
        block9[3] = 14;
        byte[] block10;
        (block10 = soundData[10])[0] = 1;
        byte[] block11;
        (block11 = soundData[11])[0] = 8;
        block11[1] = 16;
        block11[2] = 16;
        byte[] block13;
        (block13 = soundData[13])[0] = 1;
        block13[1] = 16;
        byte[] block14;
        (block14 = soundData[14])[1] = 4;
        block14[2] = 8;
        byte[] block16;
        (block16 = soundData[16])[0] = 48;
        byte[] block18;
        (block18 = soundData[18])[0] = -128;
        block18[1] = 4;
        block18[3] = 64;
        block18[4] = 96;
        block18[5] = 1;
        byte[] block19;
        (block19 = soundData[19])[0] = -128;
        block19[2] = 32;
        block19[3] = 96;
        block19[4] = 4;
        block19[5] = -128;
        block19[6] = 2;
        byte[] block21;
        (block21 = soundData[21])[1] = 4;
        byte[] block22;
        (block22 = soundData[22])[0] = 48;
        byte[] block24;
        (block24 = soundData[24])[0] = 1;
        byte[] block26;
        (block26 = soundData[26])[0] = 1;
        byte[] block27;
        (block27 = soundData[27])[0] = -128;
        block27[1] = 2;
        byte[] block28;
        (block28 = soundData[28])[0] = -128;
        block28[1] = 4;
        byte[] block30;
        (block30 = soundData[30])[0] = 1;
        byte[] block31;
        (block31 = soundData[31])[0] = -128;
        block31[1] = 4;
        byte[] block32;
        (block32 = soundData[32])[1] = 4;
        byte[] block33;
        (block33 = soundData[33])[0] = -128;
        block33[1] = 4;
        byte[] block34;
        (block34 = soundData[34])[1] = 4;
        byte[] block35;
        (block35 = soundData[35])[0] = -128;
        block35[1] = 4;
        byte[] block38;
        (block38 = soundData[38])[7] = -64;
        byte[] block40;
        (block40 = soundData[40])[0] = 1;
        block40[1] = 4;
        byte[] block41;
        (block41 = soundData[41])[0] = 1;
        byte[] block43;
        (block43 = soundData[43])[0] = 1;
        block43[1] = 64;
        byte[] block44;
        (block44 = soundData[44])[2] = 1;
        byte[] block45;
        (block45 = soundData[45])[0] = 13;
        block45[1] = 64;
        byte[] block46;
        (block46 = soundData[46])[0] = 48;
        byte[] block47;
        (block47 = soundData[47])[0] = 48;
        byte[] block49;
        (block49 = soundData[49])[0] = -128;
        block49[4] = 2;
        block49[5] = -128;
        block49[6] = 3;
        byte[] block50;
        (block50 = soundData[50])[0] = 48;
        byte[] block51;
        (block51 = soundData[51])[0] = 1;
        byte[] block53;
        (block53 = soundData[53])[0] = -128;
        block53[1] = 4;
        block53[5] = 48;
        byte[] block54;
        (block54 = soundData[54])[1] = 4;
        byte[] block55;
        (block55 = soundData[55])[1] = 4;
        byte[] block56;
        (block56 = soundData[56])[0] = 1;
        block56[1] = 4;
        byte[] block57;
        (block57 = soundData[57])[0] = 48;
        byte[] block60;
        (block60 = soundData[60])[0] = 1;
        block60[1] = 4;
        byte[] block61;
        (block61 = soundData[61])[0] = 1;
        block61[1] = 96;
        byte[] block65;
        (block65 = soundData[65])[1] = 4;
        byte[] block66;
        (block66 = soundData[66])[0] = -128;
        block66[1] = 4;
        block66[4] = 2;
        block66[6] = 16;
        byte[] block67;
        (block67 = soundData[67])[1] = 2;
        block67[2] = 8;
        byte[] block68;
        (block68 = soundData[68])[0] = 48;
        byte[] block69;
        (block69 = soundData[69])[0] = 1;
        block69[1] = 64;
        byte[] block70;
        (block70 = soundData[70])[0] = 1;
        block70[1] = 96;
        byte[] block71;
        (block71 = soundData[71])[0] = 1;
        byte[] block72;
        (block72 = soundData[72])[0] = 1;
        byte[] block74;
        (block74 = soundData[74])[0] = 1;
        // Flag 42 is cleared after the masks are set.
        setFlagBit(42, false);
    }

    /**
     * This marks every enabled cell whose condition holds, then re-syncs the effect slot.
     */
    private static final void applyBlockState() {
        int changed = 0;

        byte[] blockBytes = soundData[currentSlot2];

        // Nine mask bytes cover 72 cells. For example, byte 2 bit 3 is cell 19.
        for (int byteIndex = 0; byteIndex < 9; byteIndex++) {
            byte bits = blockBytes[byteIndex];
            int cellIndex = byteIndex << 3;

            for (int bit = 0; bit < 8; bit++) {
                // Only the low byte of the table 4 value is used as the condition code.
                if ((bits & 1 << bit) != 0 && checkCondition(getSlotValue(cellIndex) & 255)) {
                    markSlot(cellIndex);
                }

                cellIndex++;
            }
        }

        // A positive width for this slot is clamped to hintTimer - 1. For example, hintTimer 3 and
        // width 5 gives 2.
        if ((changed = widths[currentSlot2]) > 0 && changed > hintTimer - 1) {
            widths[currentSlot2] = hintTimer - 1;
        }

        // Setting -128 forces syncActiveSlot to treat any effect slot as a change.
        activeSlot = -128;
        syncActiveSlot();
    }

    /**
     * Kind 2 cells are appended to a list counted by hintTimer. Every other kind holds one cell,
     * replacing the previous one.
     */
    public static final void markSlot(int slot) {
        int kind;
        if ((kind = readSlotField(1, slot, 0)) == 2) {
            // Nothing skips repeats, so a cell marked twice is listed twice.
            heights[hintTimer++] = slot;
        } else {
            altWidths[kind] = slot;
        }
    }

    /**
     * This removes a mark. -128 is ignored, and only the first list occurrence is removed.
     */
    public static final void unmarkSlot(int slot) {
        if (slot != -128) {
            int kind;
            if ((kind = readSlotField(1, slot, 0)) == 2) {
                for (int j = 0; j < hintTimer; j++) {
                    if (heights[j] == slot) {
                        // The tail shifts left over the removed cell. The last array slot keeps
                        // its old value, but hintTimer no longer counts it.
                        System.arraycopy(heights, j + 1, heights, j, heights.length - (j + 1));
                        hintTimer--;
                        return;
                    }
                }
            } else {
                altWidths[kind] = -128;
            }
        }
    }

    /**
     * This returns true at the first enabled cell whose condition and mark state disagree.
     */
    private static final boolean hasPendingChanges() {
        int i = 0;

        byte[] blockBytes = soundData[currentSlot2];

        for (int byteIndex = 0; byteIndex < 9; byteIndex++) {
            byte bits = blockBytes[byteIndex];
            int cellIndex = byteIndex << 3;

            for (int bit = 0; bit < 8; bit++) {
                if ((bits & 1 << bit) != 0) {
                    if (checkCondition(getSlotValue(cellIndex) & 255)) {
                        if (!isSlotMarked(cellIndex)) {
                            return true;
                        }
                    } else if (isSlotMarked(cellIndex)) {
                        return true;
                    }
                }

                cellIndex++;
            }
        }

        return false;
    }

    /**
     * The cell's kind from table 1 decides whether the list or the per-kind store is searched.
     */
    private static final boolean isSlotMarked(int slot) {
        int kind;
        if ((kind = readSlotField(1, slot, 0)) == 2) {
            int h = 0;
            for (int i = 0; i < hintTimer; i++) {
                if (heights[i] == slot) {
                    h = 1;
                    break;
                }
            }
            if (h == 0) {
                return true;
            }
        } else if (altWidths[kind] == slot) {
            return true;
        }

        return false;
    }

}
