package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQblob extends MIDlet implements Runnable {

    public static boolean active;
    public static int score;
    public static Graphics screenGraphics;
    public static int screenWidth;
    public static int screenHeight;
    private static int bitState;
    public static int gameState;
    public static final String[] stringTable = new String[286];
    public static int currentKey;
    private static boolean flagE;
    private static boolean flagF;
    private static boolean flagG;
    private static boolean dirty3;
    private static long randomSeed;
    private static String currentPageText;
    private static boolean flagI;
    private static int deadline;
    private static int elapsedTime;
    private static boolean flagJ;
    private static boolean flagK;
    public static StringBuffer textBuffer;
    public static boolean demoMode;
    public static int cursorIndex;
    public static int bonus;
    public static int roundTime;
    public static byte[] actorData;
    public static byte[] packedData;
    public static int selectedSlot;
    public static boolean flagI7;
    public static boolean flagJ7;
    public static String remainingText;
    public static int missCount;
    public static int comboCount;
    public static int goalCount;
    public static String currentLevelName;
    public static int lastHitTime;
    public static boolean[] boolPlayed;
    public static boolean[] boolHit;
    public static boolean boolFlag;
    public static boolean boolFlag2;
    public static int[] columnLimits;
    public static int[] rowLimits;
    public static int[][] grid;
    public static int chainCount;
    public static StringBuffer logBuffer;
    public static int difficulty;
    public static int coinsCollected;
    public static byte[] bytesT;
    public static boolean[] boolsE;
    public static byte[] bytesU;
    public static byte[] bytesV;
    public static int[] intsY;
    public static byte[][] byteRowsB;
    private static int indexW;
    private static int indexX;
    private static int indexY;
    private static int[] intsYY;
    public static int[] intsZ;
    public static int[] intsA;
    public static int[] intsB;
    public static int[] intsC;
    private static byte[] bytesQ4;
    private static byte[] bytesR4;
    private static int indexZ;
    public static boolean[] boolsF;
    public static int lives;
    public static Chaser renderer;
    public static int comboLevel;
    public static int currentMode;
    public static byte byteA;
    public static byte byteB;
    public static boolean[] boolsG;
    public static boolean[] boolsH;
    public static volatile int cursorRow2;
    public static volatile int cursorCol2;
    public static int dirX;
    public static int dirY;
    public static byte[] bytesW;
    public static int[] intsE;
    public static int activeSet;
    public static byte[] bytesX;
    public static boolean drawLocked;
    public static int allPlaced;
    public static int retryCount;
    public static int selectedMode;
    public static byte[] bonusData;
    public static byte[] bytesA4;
    public static byte[] bytesB4;
    public static int animTick;
    public static int moveTotal;
    public static int doneCount;
    public static byte[] buffCounts;
    public static int buffTimer;
    public static int cursorCol;
    public static int cursorRow;
    public static boolean autoTimer;
    public static boolean flagP5;
    public static int lastTickTime;
    public static int effectX;
    public static int maxPoints;
    public static int effectY;
    public static int idleStart;
    public static boolean flagQ4;
    public static int entityCount;
    public static byte[] bytesL3;
    public static int chainState;
    public static int chainTimer;
    public static boolean flagR4;
    public static boolean cheatUsed;
    public static int pauseState;
    public static Clock clock;
    public static boolean flagU4;
    public static byte[] bytesM3;
    private static String stringQ;
    public static boolean flagX4;

    public static final void scoreRound(boolean bool) {
        initSlots();
        coinsCollected = 0;
        int index = getCurrentIndex();
        if (activeSet != 0 && animTick > 0) {
            int n5 = getLevelNumber();
            goalCount += n5;
            int n6 = 0;
            int n7 = 0;
            int n8 = 0;
            int mask = 0;
            // The ratio is in tenths. Example: goalCount 2000 with ratio 3 adds 600.
            final int n11 = getStampRatio();
            int n9 = goalCount * n11 / 10;
            if (n11 > 0) {
                goalCount += n9;
            }
            if (activeSet == 1) {
                if (!bool) {
                    setBonusFlag(index, 0);
                    // moveTotal must be nonzero here.
                    if (doneCount * 100 / moveTotal >= 100) {
                        setBonusFlag(index, 1);
                    }
                    if (missCount == 0) {
                        setBonusFlag(index, 2);
                    }
                    if (bonus >= (lookupBuff(8, index, 0) - lookupBuff(8, index, 2)) * 10000) {
                        setBonusFlag(index, 3);
                    }
                    if (goalCount >= lookupBuff(8, index, 3) * 1000) {
                        setBonusFlag(index, 4);
                    }
                }
                // The multiplier is also in tenths. It grows by one tenth per earned bonus bit,
                // but only when more than one bit is set. Example: 3 bits on goalCount 1000 gives
                // 13 * 1000 / 10 - 1000 = 300.
                int n12 = countFlagsAt(index);
                int n10 = 10;
                if (n12 > 1) {
                    n10 = 10 + n12;
                }
                n6 = n10 * goalCount / 10 - goalCount;
                goalCount += n6;
            } else {
                // Empty history entries hold -1 and are skipped.
                for (int i = 0; i < 5; ++i) {
                    if (bytesW[i] >= 0) {
                        mask |= 1 << bytesW[i];
                    }
                }
                // count the distinct kinds recorded in the history
                int n13 = 0;
                for (int i = 0; i < 7; ++i) {
                    int n14 = 1 << i;
                    if ((mask & n14) == n14) {
                        ++n13;
                    }
                }
                if (n13 > 1) {
                    // Each kind beyond the first adds two tenths. Example: 3 kinds on goalCount
                    // 1000 adds 400.
                    n7 = (n13 - 1) * 2;
                    n8 = goalCount * n7 / 10;
                    goalCount += n8;
                }
            }
            // A lower time is better. This updates the stored best time and records slot kind 5.
            if (autoTimer && roundTime < rowLimits[index]) {
                rowLimits[index] = roundTime;
                addSlot((byte)5, 0);
            }
            // Slots are added in this order, so they are listed in this order.
            if (n5 > 0) {
                addSlot((byte)6, n5);
            }
            if (n11 > 0) {
                addSlot((byte)7, n9);
            }
            if (n7 > 0) {
                addSlot((byte)9, n8);
            }
            if (n6 > 0) {
                addSlot((byte)8, n6);
            }
            if (autoTimer) {
                columnLimits[getCurrentIndex()] = max(columnLimits[getCurrentIndex()], goalCount);
                // This also holds when the score only ties the earlier best, so slot 10 is added
                // on a tie too.
                if (columnLimits[getCurrentIndex()] == goalCount) {
                    addSlot((byte)10, 0);
                }
            }
            if (activeSet == 1) {
                addSlot((byte)11, goalCount);
                int n12 = 0;
                int n13 = 5;
                int n10 = 0;
                // Covers indices 1 to 16 at up to five bits each, so n10 ends at 80 and n14 is a
                // percentage. n13 ends as the smallest bit count of any of these indices.
                for (int i = 1; i < 17; ++i) {
                    final int n14 = countFlagsAt(i);
                    n12 += n14;
                    if (n14 < n13) {
                        n13 = n14;
                    }
                    n10 += 5;
                }
                final int n14 = n12 * 100 / n10;
                // The thresholds are cumulative: 80 percent also unlocks 4 and 5.
                if (n14 >= 80) {
                    markUnlocked(3);
                }
                if (n14 >= 50) {
                    markUnlocked(4);
                }
                if (n14 >= 30) {
                    markUnlocked(5);
                }
                if (n12 >= 6) {
                    markUnlocked(15);
                }
                if (n13 >= 1) {
                    markUnlocked(2);
                }
                if (n13 >= 3) {
                    markUnlocked(1);
                }
                if (n13 == 5) {
                    markUnlocked(0);
                }
            } else {
                addSlot((byte)12, goalCount);
                if (goalCount >= 150000) {
                    markUnlocked(12);
                }
                if (goalCount >= 80000) {
                    markUnlocked(13);
                }
                if (goalCount >= 40000) {
                    markUnlocked(14);
                }
            }
            if (chainCount >= 100) {
                markUnlocked(6);
            }
            if (chainCount >= 50) {
                markUnlocked(7);
            }
            if (chainCount >= 20) {
                markUnlocked(8);
            }
        }
    }

    /**
     * Only acts the first time a bit is earned. coinsCollected is cleared at the start of
     * scoreRound, so it holds just the bits earned this round. The slot kind equals the bit
     * number, 0 to 4.
     */
    private static final void setBonusFlag(int n, final int n2) {
        final int n3 = 1 << n2;
        if ((bytesX[n] & n3) != n3) {
            bytesX[n] |= n3;
            addSlot((byte)(0 + n2), 0);
            coinsCollected |= n3;
        }
    }

    /**
     * Each index unlocks once. boolHit marks it for listing in describeFlags, and boolFlag records
     * that something changed.
     */
    private static final void markUnlocked(final int n) {
        if (!boolPlayed[n]) {
            boolHit[n] = true;
            boolPlayed[n] = true;
            boolFlag = true;
        }
    }

    public static String describeEntries() {
        if (logBuffer == null) {
            logBuffer = new StringBuffer(1000);
        }
        // The buffer is reused across calls. The 20 entries are joined with "|".
        logBuffer.setLength(0);
        for (int i = 0; i < 20; ++i) {
            if (i > 0) {
                logBuffer.append("|");
            }
            logBuffer.append(describeEntry(difficulty, i));
        }
        return logBuffer.toString();
    }

    private static final String describeEntry(final int n, final int n2) {
        final boolean flagged;
        // Flagged entries start with "{h}". Placeholder 0 shows the rank counted from 1.
        setText((flagged = isFlagged(n, n2)) ? "{h}" : "");
        textBuffer.append(getString(247));
        replaceArgPlaceholder(textBuffer, 0, String.valueOf(n2 + 1));
        replaceArgPlaceholder(textBuffer, 1, getString(flagged ? 248 : 249));
        replaceArgPlaceholder(textBuffer, 2, String.valueOf(getScore(n, n2)));
        return textBuffer.toString();
    }

    public static final int tierOf(final int n) {
        // Index 15 is always tier 2. The others cycle through 0, 1, 2.
        if (n == 15) {
            return 2;
        }
        return n % 3;
    }

    public static String describeFlags() {
        setTextFromId(239);
        for (int i = 0; i < 16; ++i) {
            if (boolHit[i]) {
                textBuffer.append("|{h}{c}");
                textBuffer.append(getString(118 + i));
            }
        }
        return textBuffer.toString();
    }

    public static final boolean qualifies(final int n, final int n2) {
        // Compares with the last of the 20 entries with the high bit masked off, so a score equal
        // to the lowest entry still gets in.
        if ((grid[n][19] & Integer.MAX_VALUE) <= n2) {
            return true;
        }
        return false;
    }

    // entries are kept sorted; the high bit marks an entry added since the last save
    public static final void insertScore(final int n, final int n2) {
        int n3 = 20;
        int n5;
        for (int n4 = 19; n4 >= 0 && (grid[n][n4] & Integer.MAX_VALUE) <= n2; --n4, n3 = n5) {
            n5 = n4;
        }
        // When n3 is still 20, the score is below every entry and nothing is stored. Otherwise
        // index 19 falls off the end.
        if (n3 < 20) {
            for (int i = 19; i > n3; --i) {
                grid[n][i] = grid[n][i - 1];
            }
            grid[n][n3] = (n2 | Integer.MIN_VALUE);
        }
        boolFlag2 = true;
        // Row 1 checks its top ten entries for the high bit. A flagged first place unlocks 10, and
        // any flagged entry unlocks 11. Unlock 9 needs all ten flagged, because b turns false at
        // the first unflagged entry.
        if (n == 1) {
            boolean b = true;
            for (int j = 0; j < 10; ++j) {
                if (isFlagged(1, j)) {
                    if (j == 0) {
                        markUnlocked(10);
                    }
                    else if (j == 9 && b) {
                        markUnlocked(9);
                    }
                    markUnlocked(11);
                }
                else {
                    b = false;
                }
            }
        }
    }

    public static final boolean isFlagged(final int n, final int n2) {
        if ((grid[n][n2] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
            return true;
        }
        return false;
    }

    public static final int getScore(final int n, final int n2) {
        return grid[n][n2] & Integer.MAX_VALUE;
    }

    public static final void changeDifficulty(int n) {
        if (n == 8) {
            difficulty = stepValue(difficulty, 2, true, -1);
            getSelectedItem().setContent(describeEntries());
            refreshText(true);
        }
        else if (n == 2) {
            difficulty = stepValue(difficulty, 2, true, 1);
            getSelectedItem().setContent(describeEntries());
            refreshText(true);
        }
    }

    /**
     * The arrays are allocated once. -1 marks an unused entry.
     */
    public static final void resetSlotTables() {
        if (bytesU == null) {
            bytesT = new byte[4];
            bytesU = new byte[4];
            bytesV = new byte[4];
            intsY = new int[4];
            byteRowsB = new byte[4][8];
            boolsE = new boolean[4];
        }
        for (int i = 0; i < 4; ++i) {
            bytesT[i] = -1;
            bytesU[i] = -1;
            bytesV[i] = -1;
            intsY[i] = -1;
            boolsE[i] = false;
            for (int j = 0; j < 8; ++j) {
                byteRowsB[i][j] = -1;
            }
        }
    }

    /**
     * The row array is stored by reference, so later changes to the caller's array show through.
     */
    public static final void setSlot(final int n, final int n2, final int n3, final int n4, final int n5, final byte[] array) {
        bytesT[n] = (byte)n2;
        bytesU[n] = (byte)n3;
        bytesV[n] = (byte)n4;
        intsY[n] = n5;
        byteRowsB[n] = array;
    }

    /**
     * Once a slot is open, its row is read directly. Opening needs the slot's mode to match and
     * comboLevel to be at least the required value minus one. The reward in intsY is paid only at
     * that moment. A closed slot returns -1.
     */
    public static final int readSlot(final int n, final int n2) {
        if (boolsE[n2]) {
            return byteRowsB[n2][extractBits(n)];
        }
        if (currentMode == bytesU[n2] && comboLevel >= bytesV[n2] - 1) {
            if (flagR4) {
                showMessageById(false, 145, false);
                updateTilesOfType(22);
                updateTilesOfType(26);
            }
            boolsE[n2] = true;
            addScore(intsY[n2], false);
            showStatus(describeSlotKind(n2), 2);
            return byteRowsB[n2][extractBits(n)];
        }
        showStatus(describeSlotState(n2), 1);
        return -1;
    }

    public static final String describeSlotKind(final int n) {
        setTextFromId(241);
        replaceArgPlaceholder(textBuffer, 0, getString(185 + bytesT[n]));
        return textBuffer.toString();
    }

    public static final String describeSlotState(final int n) {
        setTextFromId(242);
        replaceArgPlaceholder(textBuffer, 0, getString(82 + bytesU[n]));
        replaceArgPlaceholder(textBuffer, 1, String.valueOf(bytesV[n]));
        return textBuffer.toString();
    }

    /**
     * The final mask clears the sign bit, so the result is never negative and nextRandom stays in
     * 0..n-1.
     */
    public static final int scramble(final int n) {
        return (n ^ 0xDEECE66D) * -554899859 + 11 & 0x7FFFFFFF;
    }

    public static final void setIndexY(final int indexY) {
        AppTHQblob.indexY = indexY;
    }

    /**
     * n of 0 returns 0 to avoid a modulo by zero. Each call advances indexY, so setIndexY makes
     * the sequence repeat from a known point.
     */
    public static final int nextRandom(final int n) {
        if (n == 0) {
            return 0;
        }
        return scramble(++indexY) % n;
    }

    public static final void enqueueSlot(final long n, final int n2) {
        enqueueAt(7, n, n2);
    }

    public static final void enqueueFor(final int n, final long n2) {
        enqueueAt(n, n2, 0);
    }

    public static final void enqueueAt(final int n, final long n2, final int n3) {
        allocSlot(n, toScreenX(n2), toScreenY(n2), randomMod(9999), n3);
    }

    private static final void initTimerSlots() {
        if (intsYY == null) {
            intsYY = new int[8];
            intsZ = new int[8];
            intsA = new int[8];
            intsB = new int[8];
            intsC = new int[8];
        }
        for (int i = 0; i < 8; ++i) {
            intsYY[i] = -1;
        }
    }

    public static final void resetTimers() {
        initTimerSlots();
        AppTHQblob.indexW = 0;
    }

    public static final void updateTimers() {
        if (intsYY != null) {
            AppTHQblob.indexW = 0;
            for (int i = 0; i < 8; ++i) {
                releaseTimer(i);
            }
        }
    }

    /**
     * n is an absolute time. The step is measured from the time saved at the previous call, which
     * is stored at the end.
     */
    public static final void advanceTimers(final int n) {
        final int n2 = n - AppTHQblob.indexX;
        for (int i = 7; i >= 0; --i) {
            if (intsYY[i] != -1) {
                addElapsed(i, n2);
            }
        }
        AppTHQblob.indexX = n;
    }

    // types below 7 fire in the first pass, the rest in the second
    public static final void fireTimers(final boolean b) {
        int i = 8;
        while (--i >= 0) {
            final int n = intsYY[i] & 0xFF;
            if (intsYY[i] != -1 && (b && n < 7 || (!b && n >= 7))) {
                fireSlot(i);
            }
        }
    }

    /**
     * With fewer than eight slots counted, the highest free index is used. With all eight counted,
     * the result is -1, because isPaused and canAllocate both return false and no slot is taken
     * over.
     */
    public static final int allocSlot(final int n, final int n2, final int n3, final int n4, final int n5) {
        if (AppTHQblob.indexW >= 8) {
            if (isPaused()) {
                return -1;
            }
            for (int i = 7; i >= 0; --i) {
                if (canAllocate(i)) {
                    initSlot(i, n, n2, n3, n4, n5);
                    return i;
                }
            }
            return -1;
        }
        int n6 = 7;
        for (int i = 7; i >= 0; --i) {
            if (intsYY[i] == -1) {
                initSlot(i, n, n2, n3, n4, n5);
                n6 = i;
                break;
            }
        }
        ++AppTHQblob.indexW;
        return n6;
    }

    private static final void initSlot(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        intsYY[n] = 0;
        setSlotCounter(n, 0);
        setSlotType(n, n2);
        intsZ[n] = n3;
        intsA[n] = n4;
        intsB[n] = n5;
        intsC[n] = n6;
    }

    // the counter lives in the upper 16 bits, the type in the lowest byte
    public static final void setSlotCounter(final int n, final int n2) {
        // Setting the counter keeps the low 16 bits, which hold the type, and replaces the upper
        // half.
        intsYY[n] = ((intsYY[n] & 0xFFFF) | n2 << 16);
    }

    /**
     * The unsigned shift keeps a counter at or above 0x8000 from reading as negative.
     */
    public static final int getSlotCounter(final int n) {
        return intsYY[n] >>> 16;
    }

    public static final void setSlotType(final int n, final int n2) {
        // Only the lowest byte is replaced. Bits 8 to 15 are kept.
        intsYY[n] = ((intsYY[n] & 0xFFFFFF00) | n2);
    }

    public static final int getSlotType(final int n) {
        return intsYY[n] & 0xFF;
    }

    public static final boolean canAllocate(int n) {
        return isPaused();
    }

    public static final boolean isPaused() {
        return false;
    }

    public static final void releaseTimer(int n) {
        intsYY[n] = -1;
        --AppTHQblob.indexW;
    }

    public static final int getTimerDuration(final int n) {
        // Types 1 and 6 last 700. Every other type lasts 1000.
        switch (getSlotType(n)) {
            case 1:
            case 6: {
                return 700;
            }
            case 3:
            case 4:
            case 5:
            case 7: {
                return 1000;
            }
            default: {
                return 1000;
            }
        }
    }

    /**
     * Fixed-point progress where 1024 means complete. Example: counter 350 on a 700 slot gives 350
     * * 1024 / 700 = 512.
     */
    public static final int getTimerProgress(final int n) {
        final int n2 = (intsYY[n] >> 16 << 10) / getTimerDuration(n);
        if (n2 > 1024) {
            return 1024;
        }
        return n2;
    }

    public static final void addElapsed(final int n, final int n2) {
        int n3;
        // The slot is freed only once the counter goes past its duration. A counter equal to the
        // duration survives one more step, with progress at exactly 1024.
        if ((n3 = getSlotCounter(n) + n2) > getTimerDuration(n)) {
            releaseTimer(n);
            return;
        }
        setSlotCounter(n, n3);
    }

    public static final void fireSlot(final int n) {
        switch (getSlotType(n)) {
            case 1: {
                Chaser.drawSpark(n);
                return;
            }
            case 3: {
                Chaser.drawBurst(n, 12, 8);
                return;
            }
            case 4: {
                Chaser.drawBurst(n, 12, 7);
                return;
            }
            case 5: {
                Chaser.drawBurst(n, 8, 7);
                return;
            }
            case 6: {
                Chaser.drawGlow(n);
                return;
            }
            case 7: {
                Chaser.drawTrail(n);
                return;
            }
            case 8: {
                Chaser.drawFlare(n);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * lives is -1 until a slot is completed. onSlotReady then stores the clock time in it.
     */
    public static final void resetQueue() {
        if (bytesQ4 == null) {
            bytesQ4 = new byte[12];
            bytesR4 = new byte[12];
            boolsF = new boolean[4];
        }
        for (int i = 0; i < 4; ++i) {
            boolsF[i] = false;
        }
        indexZ = 0;
        AppTHQblob.lives = -1;
    }

    /**
     * Holds at most 12 candidates. Further ones are dropped.
     */
    public static final void enqueue(final int n, final int n2) {
        if (indexZ == 12) {
            return;
        }
        bytesQ4[indexZ] = (byte)n;
        bytesR4[indexZ] = (byte)n2;
        ++indexZ;
    }

    /**
     * Picks four different entries at random, marking each used one -1 so it is not chosen again.
     * This needs at least four entries whose first byte is not -1, or the inner loop cannot end.
     */
    public static final void flushQueue() {
        if (indexZ >= 4) {
            for (int i = 0; i < 4; ++i) {
                int randomMod = randomMod(indexZ);
                while (bytesQ4[randomMod] == -1) {
                    randomMod = randomMod(indexZ);
                }
                spawnTile((byte)13, bytesQ4[randomMod], bytesR4[randomMod], i);
                bytesQ4[randomMod] = -1;
            }
        }
    }

    /**
     * Each slot gives 250, and completing all four adds 5000. n2 becomes 1 when any slot is still
     * open.
     */
    public static final void onSlotReady(final int n) {
        boolsF[n] = true;
        addScore(250, false);
        AppTHQblob.lives = AppTHQblob.clock.time;
        int n2 = 0;
        Label_0047: {
            for (int n3 = 0; n3 < 4; ++n3) {
                if (!boolsF[n3]) {
                    n2 = 1;
                    break Label_0047;
                }
            }
            n2 = 0;
        }
        if (n2 != 0) {
            showStatusById(150, 1);
        }
        else {
            showStatusById(151, 2);
            addScore(5000, false);
        }
    }

    public static final void drawSlots() {
        // Four icons 22 pixels apart. Starting 44 to the left of the center spans 88 pixels
        // centered on the screen.
        int n = (screenWidth >> 1) - 44;
        for (int i = 0; i < 4; ++i) {
            if (boolsF[i]) {
                drawSpriteAt(AppTHQblob.screenGraphics, 114, n, 240, i);
            }
            n += 22;
        }
    }

    public static final void createPlayer() {
        AppTHQblob.renderer = new Chaser((byte)0, -1);
    }

    public static final void onRoundStart() {
        Chaser.flashLayer(0, 192, 8);
        Chaser.flashLayer(1, 192, 8);
        // Capped at 3.
        ++AppTHQblob.comboLevel;
        if (AppTHQblob.comboLevel == 4) {
            AppTHQblob.comboLevel = 3;
        }
    }

    public static final void onRoundTick() {
        boolean b = false;
        if (AppTHQblob.comboLevel > 0) {
            --AppTHQblob.comboLevel;
            b = true;
        }
        if (AppTHQblob.currentMode == 8 && (AppTHQblob.selectedSlot == -1 || AppTHQblob.flagI7 || AppTHQblob.flagJ7)) {
            setTool(1);
            b = true;
        }
        // The mode is always reset to 7. The layers flash only when the combo or the tool changed.
        AppTHQblob.currentMode = 7;
        if (b) {
            Chaser.flashLayer(0, 192, 8);
            Chaser.flashLayer(1, 192, 8);
        }
        // The chain moves from state 3 to 4 only once the combo has run out.
        if (AppTHQblob.comboLevel == 0 && AppTHQblob.flagR4 && AppTHQblob.chainState == 3) {
            showMessageById(false, 139, false);
            AppTHQblob.chainState = 4;
            activateTiles(23);
            formatIdWithValueAt(40, 15319296, true, -1);
        }
    }

    public static String getRankName() {
        return getString(78 + AppTHQblob.cursorRow2);
    }

    public static String getLevelName() {
        // Numbers the 4x4 grid from 1 in row order. Example: row 2, column 1 gives 10.
        return formatIdWithValue(229, (AppTHQblob.cursorRow2 << 2) + AppTHQblob.cursorCol2 + 1);
    }

    /**
     * In states 27 and 28, the cursor row or column is returned in place of n.
     */
    public static final int getPressedKey(final int n) {
        final int n2;
        if ((n2 = getState()) == 27) {
            return AppTHQblob.cursorRow2;
        }
        if (n2 == 28) {
            return AppTHQblob.cursorCol2;
        }
        return n;
    }

    public static final void resetRound() {
        if (AppTHQblob.boolsH == null) {
            AppTHQblob.boolsG = new boolean[16];
            AppTHQblob.bytesX = new byte[17];
            AppTHQblob.boolsH = new boolean[16];
            AppTHQblob.bytesW = new byte[5];
            AppTHQblob.intsE = new int[5];
        }
        for (int i = 0; i < 16; ++i) {
            AppTHQblob.boolsG[i] = false;
            AppTHQblob.boolsH[i] = false;
        }
        AppTHQblob.retryCount = 0;
        for (int j = 0; j < 17; ++j) {
            AppTHQblob.bytesX[j] = 0;
            // retryCount is the sum of the targets of all 17 indices, times 1000.
            AppTHQblob.retryCount += lookupBuff(8, j, 3) * 1000;
        }
        for (int k = 0; k < 5; ++k) {
            AppTHQblob.bytesW[k] = -1;
            AppTHQblob.intsE[k] = 0;
        }
        AppTHQblob.cursorRow2 = 0;
        AppTHQblob.cursorCol2 = 0;
        AppTHQblob.activeSet = 0;
        AppTHQblob.dirX = -1;
        AppTHQblob.dirY = -1;
        AppTHQblob.drawLocked = false;
    }

    /**
     * n is a column from 0 to 3.
     */
    public static final boolean checkCell(int n) {
        if (activeSet == 1) {
            return boolsG[(cursorRow2 << 2) + n];
        } else {
            return boolsH[(cursorRow2 << 2) + n];
        }
    }

    /**
     * Scans from the last cell backwards, so the cursor lands on the highest set cell. With no
     * cell set, the cursor is left unchanged.
     */
    public static final void selectLastCell() {
        for (int i = 3; i >= 0; --i) {
            for (int j = 3; j >= 0; --j) {
                if (AppTHQblob.activeSet == 1) {
                    if (AppTHQblob.boolsG[(i << 2) + j]) {
                        AppTHQblob.cursorCol2 = j;
                        AppTHQblob.cursorRow2 = i;
                        return;
                    }
                }
                else if (AppTHQblob.boolsH[(i << 2) + j]) {
                    AppTHQblob.cursorCol2 = j;
                    AppTHQblob.cursorRow2 = i;
                    return;
                }
            }
        }
    }

    /**
     * The order matters. shiftHistory runs before scoreRound so the kind mask includes this round.
     * intsE[0] is overwritten only after scoring, with the final goalCount.
     */
    public static final void finishRound(final boolean b) {
        if (AppTHQblob.pauseState != 0) {
            releaseBuffers();
            AppTHQblob.pauseState = 0;
            AppTHQblob.clock.resume();
        }
        if (AppTHQblob.activeSet == 2 && AppTHQblob.autoTimer) {
            shiftHistory();
        }
        scoreRound(b);
        if (AppTHQblob.autoTimer || b) {
            if (AppTHQblob.activeSet == 1) {
                AppTHQblob.comboCount += AppTHQblob.goalCount;
                if (!b) {
                    AppTHQblob.drawLocked = true;
                    // Advances through a 4x4 grid in row order. Past the last cell drawLocked is
                    // cleared, which marks the run as finished.
                    if (AppTHQblob.dirY == 3) {
                        if (AppTHQblob.dirX < 3) {
                            ++AppTHQblob.dirX;
                            AppTHQblob.dirY = 0;
                        }
                        else {
                            AppTHQblob.drawLocked = false;
                        }
                    }
                    else {
                        ++AppTHQblob.dirY;
                    }
                    AppTHQblob.boolsG[(AppTHQblob.dirX << 2) + AppTHQblob.dirY] = true;
                    AppTHQblob.boolsH[(AppTHQblob.dirX << 2) + AppTHQblob.dirY] = true;
                }
                // While cells remain, the run continues and the total is not yet checked against
                // the table.
                if (!b && AppTHQblob.drawLocked) {
                    return;
                }
                if (qualifies(1, AppTHQblob.comboCount)) {
                    insertScore(1, AppTHQblob.comboCount);
                    AppTHQblob.allPlaced |= AppTHQblob.byteA;
                }
            }
            else {
                if (AppTHQblob.activeSet == 0) {
                    if (!b) {
                        AppTHQblob.boolsG[0] = true;
                        AppTHQblob.boolsH[0] = true;
                    }
                    return;
                }
                AppTHQblob.intsE[0] = AppTHQblob.goalCount;
                final int sumRoundScores;
                if (qualifies(0, sumRoundScores = sumRoundScores())) {
                    insertScore(0, sumRoundScores);
                    AppTHQblob.allPlaced |= AppTHQblob.byteB;
                }
                if (!AppTHQblob.demoMode && getCurrentIndex() < 16) {
                    AppTHQblob.boolsH[getCurrentIndex()] = true;
                }
            }
        }
    }

    /**
     * This is the total of the last five rounds kept in the history.
     */
    public static final int sumRoundScores() {
        int n = AppTHQblob.intsE[0];
        for (int i = 1; i < 5; ++i) {
            n += AppTHQblob.intsE[i];
        }
        return n;
    }

    private static final void shiftHistory() {
        for (int i = 4; i > 0; --i) {
            AppTHQblob.bytesW[i] = AppTHQblob.bytesW[i - 1];
            AppTHQblob.intsE[i] = AppTHQblob.intsE[i - 1];
        }
        AppTHQblob.bytesW[0] = (byte)findWorstIndex();
    }

    /**
     * Returns the first of the seven kinds with the highest count. Ties go to the lower index.
     */
    public static final int findWorstIndex() {
        int n2 = 0;
        for (int i = 0; i < 7; ++i) {
            if (AppTHQblob.buffCounts[n2] < AppTHQblob.buffCounts[i]) {
                n2 = i;
            }
        }
        return n2;
    }

    /**
     * A bit earned this round is reported as missing when its number is above bonusData for the
     * selected mode.
     */
    public static final boolean hasBonus(final int n, final int n2) {
        final int n3 = 1 << n2;
        final boolean earned = (AppTHQblob.bytesX[n] & n3) == n3;
        if ((AppTHQblob.coinsCollected & n3) == n3 && AppTHQblob.bonusData[AppTHQblob.selectedMode] < n2) {
            return false;
        }
        return earned;
    }

    public static final boolean isBitSet(final int n) {
        final int n2 = 1 << n;
        if ((AppTHQblob.coinsCollected & n2) == n2) {
            return true;
        }
        return false;
    }
}
