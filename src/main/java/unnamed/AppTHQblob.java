package unnamed;

import java.io.DataInputStream;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.InputStream;
import javax.microedition.rms.RecordStore;
import javax.microedition.io.ConnectionNotFoundException;

public class AppTHQblob extends MIDlet implements Runnable {
    public static boolean active;
    public static int frameRate = 60;
    public static MenuScreen menuScreen;
    public static Display display;
    public static byte[] loadedData;
    public static int score;
    public static AppTHQblob instance;
    public static final Object lock = new Object();
    public static Graphics screenGraphics;
    public static int cursorX;
    public static int cursorY;
    public static int cameraX;
    public static int cameraY;
    /**
     * Clip frames take six ints each, so 72 entries hold at most 12 nested frames.
     */
    private static int[] stack = new int[72];
    private static int stackTop;
    // Pending sound commands, packed by encodeCommand
    private static final int[] commandQueue = new int[16];
    private static int suspendCount;
    public static int gameState;
    public static final Object[] slotValues = new Object[6];
    public static final SlotInfo[] slots = new SlotInfo[6];
    public static final ChannelPlayer[] players = new ChannelPlayer[6];
    private static boolean[] enabledFlags = {true, true, true};
    private static boolean audioLoaded;
    private static boolean busy;
    private static int[] levelCaps = {3, 3, 3};
    private static int[] levelLimits = {3, 3, 3};
    private static boolean[] activeSlots = new boolean[3];
    private static int[] slotIndices = {-1, -1, -1};
    /**
     * Strings by id. A null slot gets loaded and a filled one is skipped.
     */
    public static final String[] texts = new String[286];
    /**
     * Byte position of each string in the language resource, where 0 means no entry.
     * Pairs one-to-one with texts, 286 entries each.
     */
    private static final int[] textOffsets = new int[286];
    private static String loadedText;
    public static final int[] sineTable = new int[129];
    /**
     * [0] is the total work counted and [1] the work done.
     */
    public static int[] counters;
    public static final byte[] data;
    public static DataInputStream inputStream;
    /**
     * Variation key matched bitwise against each string's cell bits.
     */
    public static int currentKey;
    public static int streamLength;
    public static int streamMark;
    public static int[] blockedIds;
    private static boolean stringsLoaded;
    private static boolean imagesLoaded;
    private static boolean dataLoaded;
    private static boolean tasksDone;
    private static long loadStartTime;
    private static boolean loadStarted;
    private static boolean loadFailed;
    private static byte[][] spriteData;
    private static byte[][] frameHeaders;
    private static byte[][] paletteColors;
    private static byte[][] paletteAlphas;
    private static Image[] images;
    private static byte[] imageNeeded;
    private static int imageCount;
    private static boolean skipPending;
    private static byte[] packBytes;
    private static int pixelWidth;
    private static int pixelHeight;
    private static boolean pixelsLoaded;
    private static byte[][] frameBytes;
    private static short[][] frameOffsets;
    private static byte[][] animBytes;
    private static short[][] animOffsets;
    private static byte[][] fontBytes;
    private static byte[][] fontWidths;
    private static short[][] fontOffsets;
    private static Font[] fonts;
    public static String statusText;
    public static int currentScreen;
    private static int cheatCode;
    private static long heldActions;
    private static long deferredActionReleases;
    private static long pressedKeys;
    private static long pressedNegativeKeys;
    private static long deferredKeyReleases;
    private static long deferredNegativeKeyReleases;
    private static int pressStamp;
    private static int releaseStamp;
    private static int pressTick;
    public static int[][] frameData;
    public static int[] tableColumns;
    public static int[] pixelBuffer;
    private static int keyColor;
    private Timer timer;
    private FrameTimerTask timerTask;
    public static int selectedItem;
    private static String languageCode;
    public static int savedOption;
    public static String languageCodes;
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipWidth;
    private static int savedClipHeight;
    private static final Effect[] effects;
    private static short[] lineLengths;
    private static char alignTag;
    private static int maxLineWidth;
    public static int lastKey;
    public static int keyState;
    public static int keyRepeat;
    private static Thread[] threads;
    public static Image[] splashImages;
    private static int splashIndex;
    private static int splashStartTime;
    public static int frameTick;
    public static volatile int runState;
    private static boolean erasing;
    private static byte[][] screenCellMasks;
    private static int[] screenSelections;
    private static final Clock clock;
    private static int screenId;
    private static int pendingKey;
    private static int[] soundIds;
    private static int[] listedCells;
    private static int listedCellCount;
    private static int screenStartTime;
    private static int screenDeadline;
    private static int frameStartTime;
    private static boolean repaintRequested;
    private static boolean fullRepaintRequested;
    private static boolean fullRepaint;
    private static Effect currentEffect;
    private static int cycleItemCount;
    private static int cycleIndex;
    private static boolean exitActionDone;
    private static boolean entrySoundPlayed;
    private static boolean painted;
    private static boolean changingScreen;
    private static int lastEffectSlot;
    private static int[] parentScreens;
    public static final int screenWidthFixed;
    public static final int worldWidthFixed;
    public static final int layoutHeight;
    public static final int[] highlightColors;
    public static final int[][] colorRamps;
    public static final int[] baseColors;
    public static final int[] lightColors;
    public static final int[] itemColors;
    public static final int[] softColors;
    public static final int[] greyColors;
    public static final int[] brightColors;
    public static final int[] mediumColors;
    public static final int[] vividColors;
    public static final int[] warmColors;
    public static final int[] darkWarmColors;
    public static final int[] paleWarmColors;
    public static final int[] accentColors;
    public static int paletteIndex;
    // Map cells; a negative entry refers to an object slot as -(slot + 1)
    private static byte[] tileMap;
    private static Actor[] entities;
    private static byte entityType;
    private static int entityIndex;
    private static int entityTotal;
    public static Actor mainEntity;
    private static Actor targetEntity;
    public static Actor focusEntity;
    private static boolean entitiesReady;
    public static Image offscreenImage;
    public static Graphics offscreenGraphics;
    private static int offscreenX;
    private static int offscreenY;
    private static boolean offscreenDirty;
    private static boolean firstFrame;
    private static boolean repaintPending;
    public static int boxX;
    public static int boxY;
    public static int viewCenterX;
    public static int viewCenterY;
    public static int bufferOffsetX;
    public static int bufferOffsetY;
    // Dirty flags of the 11x15 wrapping tile buffer
    public static boolean[] dirtyTiles;
    public static StringBuffer textBuffer;
    public static int textX;
    public static int textY;
    public static boolean restrictedMode;
    public static String titleText;
    public static boolean soundOn;
    public static boolean vibrateOn;
    public static int volume;
    public static boolean messagePending;
    public static boolean gameOver;
    public static boolean messageLocked;
    public static String pendingMessage;
    public static int messageDueTime;
    public static int statusShownAt;
    public static String hintText;
    public static String goalText;
    public static int timeLeft;
    public static int timeLimit;
    public static int timeBonus;
    public static String timeText;
    public static boolean timeRunning;
    public static int[] markerColor;
    public static byte[] markerX;
    public static byte[] markerY;
    public static boolean[] markerActive;
    public static byte[] markerMove;
    public static int markerCount;
    public static int exitMarker;
    public static byte[] waypointX;
    public static byte[] waypointY;
    public static int[] objectX;
    public static int[] objectY;
    public static int[] objectType;
    public static byte[] objectState;
    public static byte[] objectDir;
    public static byte[] objectFrame;
    public static byte[] objectTimer;
    public static byte[][] objectData;
    public static byte[] pathX;
    public static byte[] pathY;
    public static byte[] pathLength;
    public static byte[] pathStep;
    public static byte[] pathDir;
    public static byte[] pathSpeed;
    public static byte[] pathWait;
    public static byte[] pathMode;
    public static int pathCount;
    public static int pathIndex;
    public static int pathTimer;
    public static boolean pathActive;
    public static boolean pathLoop;
    public static int cursorIndex;
    public static int cursorTimer;
    public static int cursorBlink;
    public static String promptText;
    public static int promptIndex;
    public static boolean promptVisible;
    public static int totalScore;
    public static int bestScore;
    public static String scoreText;
    public static String bestText;
    public static int bonusCount;
    public static int bonusValue;
    public static int bonusTimer;
    public static String bonusText;
    public static int unlockedCount;
    public static boolean[] unlockedItems;
    public static boolean[] seenItems;
    public static boolean itemsChanged;
    public static boolean itemsShown;
    public static int[] levelBestScores;
    public static int[] levelBestTimes;
    public static int[][] records;
    public static int playTime;
    public static StringBuffer numberBuffer;
    public static int numberX;
    public static int roundBonusBits;
    public static byte[] effectFrames;
    public static boolean[] specialOpen;
    public static byte[] effectTypes;
    public static byte[] effectTimers;
    public static int[] effectColors;
    public static byte[][] shapeData;
    public static final byte[][] indexTriples;
    public static int shapeCount;
    private static int timerCount;
    private static int lastTimerTime;
    private static int randomSeed;
    private static int[] vertexBuffer;
    public static int[] vertexX;
    public static int[] vertexY;
    public static int[] vertexZ;
    public static int[] vertexColor;
    private static byte[] spotX;
    private static byte[] spotY;
    private static int spotCount;
    public static boolean[] visibleFaces;
    public static int slotReadyTime;
    public static final int[] sizeSteps;
    public static Chaser player;
    public static int playerSize;
    public static int playerColor;
    public static byte zoomLevel;
    public static byte maxZoom;
    public static boolean[] bonusCollected;
    public static boolean[] bonusSeen;
    public static volatile int pointerX;
    public static volatile int pointerY;
    public static int selectedWorld;
    public static int selectedLevel;
    public static int selectedSlot;
    public static byte[] slotLevels;
    public static int[] slotScores;
    public static int gameMode;
    public static byte[] levelProgress;
    public static boolean tutorialDone;
    public static int tutorialStep;
    public static int targetTotal;
    public static int[] tutorialIds;
    public static int messageIndex;
    public static byte[] messageQueue;
    public static int messageCount;
    public static int[] messageTimes;
    public static byte[] particleTypes;
    public static int mapWidth;
    public static int mapHeight;
    public static byte[] particleLife;
    public static int shakeX;
    public static int shakeY;
    public static int shakeTime;
    public static int shakePower;
    public static int[] particleX;
    public static byte[] particleDx;
    public static byte[] particleDy;
    public static byte[][] particleData;
    public static int scrollX;
    public static int colorCountTotal;
    public static int paintableCount;
    public static int paintedCount;
    public static byte[] colorCounts;
    public static int soundIndex;
    public static String soundName;
    public static byte[] musicData;
    public static int regionCol;
    public static int regionRow;
    private static int probedColor;
    public static boolean levelWon;
    public static boolean levelEnding;
    public static int levelEndTime;
    public static int dragStartY;
    public static int pointsGoal;
    public static int dragY;
    public static int idleStart;
    public static boolean goalReached;
    public static byte[] blobSizes;
    public static byte[] blobStates;
    public static int blobCount;
    public static byte[] blobColors;
    public static byte[] blobTargets;
    public static byte[] blobMerges;
    public static byte[] blobFlags;
    public static byte[] blobTimers;
    public static int chainState;
    public static int blobSelected;
    public static boolean blobMoving;
    public static int moveCount;
    public static int[][] moveHistory;
    public static int boardStep;
    public static int blinkPhase;
    public static int comboBonus;
    private static int comboMax;
    public static int settledTicks;
    public static boolean cheatsEnabled;
    public static boolean cheatUsed;
    public static int timerState;
    public static int menuY;
    public static Clock menuClock;
    public static boolean hasProgress;
    public static final int ringSpacing;
    // Per cell: low nibble is the neighbour mask, high nibble the corner index.
    private static byte[] cellMasks;
    public static long viewCenter;
    public static int viewLeft;
    public static int viewTop;
    public static int firstRow;
    public static int lastRow;
    public static int firstCol;
    public static int lastCol;
    public static long viewOffset;
    public static int[] history;
    public static short[] historyTimes;
    public static byte[] historyTypes;
    public static int[] historyValues;
    public static int historyCount;
    public static boolean historyFull;
    public static int starCount;
    public static int starTotal;
    public static int starBonus;
    public static int timeBonusScore;
    public static int moveBonusScore;
    public static int comboBonusScore;
    public static int finalScore;
    public static int displayedScore;
    public static int scoreStep;
    public static int scoreTimer;
    public static int rankIndex;
    public static int rankTimer;
    public static int[] rankScores;
    public static int[] rankTimes;
    public static int[] rankValues;
    public static int[] rankLimits;
    public static int cloudScroll;
    private static int scrollOffset;
    private static int scrollTarget;
    private static int resultWidth;
    private static int resultHeight;
    private static boolean resultShown;
    private static int cachedPage;
    private static String resultText;
    private static int listTop;
    public static int menuState;
    private static byte[] menuItems;
    private static byte[] menuIcons;
    private static int[] menuPositions;
    private static int menuSelection;
    public static int pageIndex;
    public static int pageCount;
    public static String gameLinkName;
    public static String pageText;
    public static boolean pageScrollUp;
    public static boolean pageScrollDown;
    public static int pageScroll;
    private static int pageTimer;
    public static int requestedTasks;

    // State that only Chaser reads or writes.
    // 1 = normal play, in which enemy kills count towards the kill counter, a type 3 move and the
    // tutorial (Chaser.release). Nothing sets another value.
    public static int playMode = 1;
    // defeatCount counts enemy kills while countMode is 1 (Chaser.release).
    public static int countMode;
    public static int defeatCount;
    // During a move, the "inked" status text and sound play only when one of these is set
    // (Chaser.onContact).
    public static boolean showInkMessage;
    public static boolean forceInkMessage;
    // Attract mode: the player blob steers itself to the nearest map edge and is removed when it
    // leaves the map (Chaser.chooseDirection, checkBlocked, probeCell).
    public static boolean attractMode;
    public static boolean attractSteering;

    static {
        // quarter-wave sine table in 16.16 fixed point, built by rotating a unit vector in 128 steps
        long sine = 0L;
        // The loop keeps 24 fraction bits, so 16777216 (1 << 24) is 1.0 and the last table entry
        // lands near 65536 after the shift.
        long cosine = 16777216L;
        long cosStep = 1263L;
        // 205882 / 2^24 is about 0.0122718, and 128 such steps add up to about 1.5708, a quarter
        // turn. 1263 / 2^24 is about 0.0000753, close to half the square of that step, the 1 - cos
        // term of a small rotation.
        long sinStep = 205882L;
        for (int step = 0; step < 128; step++) {
            // The sine update must use the cosine from before this step. Using the new one would
            // skew every rotation and the error would build up over 128 steps.
            long previousCosine = cosine;
            // Products are taken in long because 205882 times a value near 2^24 is about 3.5e12,
            // far beyond int.
            cosine -= (cosStep * cosine >> 24) + (sinStep * sine >> 24);
            sine += (sinStep * previousCosine >> 24) - (cosStep * sine >> 24);
            // Shifting right by 8 drops 8 of the 24 fraction bits. Entry 0 is never written and
            // stays 0, so the 129 entries run from sin 0 up to the quarter turn.
            sineTable[step + 1] = (int) (sine >> 8);
        }
        counters = new int[2];
        data = new byte[20944];
        loadStarted = false;
        spriteData = new byte[142][];
        fontBytes = new byte[7][];
        fonts = new Font[7];
        currentScreen = -1;
        cheatCode = -1;
        char[] keyChars = {'1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '0', '#'};
        int[] keyCodes = {49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 48, 35};
        // Sized to match data, 20944 entries each.
        pixelBuffer = new int[20944];
        keyColor = 16711935;
        effects = new Effect[5];
        lineLengths = new short[20];
        threads = new Thread[3];
        runState = 0;
        // 75 records of 9 bytes each. screenSelections and parentScreens use the same count of 75.
        screenCellMasks = new byte[75][9];
        screenSelections = new int[75];
        clock = new Clock(null);
        screenId = 39;
        pendingKey = -1;
        soundIds = new int[6];
        listedCells = new int[16];
        // Starts at the largest int, so any real distance compares smaller.
        screenDeadline = Integer.MAX_VALUE;
        changingScreen = false;
        lastEffectSlot = -128;
        parentScreens = new int[75];
        int screenWidth = 240;
        // Fixed point with 12 fraction bits: 240 << 12 = 983040.
        screenWidthFixed = 240 << 12;
        int worldWidth = 3840;
        // 3840 << 12 = 15728640, sixteen times the screen width.
        worldWidthFixed = 3840 << 12;
        layoutHeight = 164 - max(14, 0);
        highlightColors = new int[]{16769792, 14277592, 11168276};
        colorRamps = new int[][]{{419742, 99793, 692446, 369661}, {9243491, 12127618, 13437327, 14942363},
                {10354945, 13107200, 14221312, 15269888}, {11745024, 13190912, 14045440, 14965504},
                {13732352, 15184640, 16042240, 16768512}, {953093, 1485579, 1031938, 971008},
                {5382918, 6761224, 7549193, 8205835}, {6710886, 7960953, 8618883, 9276813},
                {2697513, 3289650, 3815994, 4408131}};
        baseColors = new int[]{761855, 13382604, 16724480, 16478464, 16770048, 1963789, 8665099, 11776947, 4408131};
        lightColors = new int[]{12121343, 16741360, 16745330, 16630016, 16770048, 13107055};
        itemColors = new int[]{750335, 16192174, 16121856, 16478464, 16770048, 1963789, 8665099, 5592405, 0, 16764040,
                13434794, 4508910};
        softColors = new int[]{13107055, 12121343, 16751986, 16764974, 16229375};
        int[] primaryColors = {16776960, 16711680, 255};
        greyColors = new int[]{7829367, 10000536, 8816262, 210274440, 11184810, 8487297, 8684676, 8026746};
        brightColors = new int[]{3193343, 16715988, 16731449, 16738088, 16764198, 8187679, 9189897, 13684944};
        mediumColors = new int[]{1552895, 14680311, 16722964, 16733200, 16758285, 7327520, 6892035, 7368816};
        vividColors = new int[]{3193343, 15470847, 16731449, 16738088, 16764198, 8187679, 8665099, 13421772};
        warmColors = new int[]{1941491, 15343045, 15277341, 16154141, 15843616, 7918126, 9719075, 13684944};
        darkWarmColors = new int[]{1936599, 13704368, 13769756, 14446877, 14196765, 6861867, 7749406, 7368816};
        paleWarmColors = new int[]{1941491, 14294506, 15277341, 16154141, 15843616, 7918126, 9325605, 13421772};
        int[] fullColors = {750335, 16192174, 16724480, 16478464, 16770048, 1963789, 8665099, 11776947, 4408131};
        accentColors = new int[]{16154368, 15532032, 255, 1161216, 15466729, 8665856, 16699648, 4542806};
        tileMap = new byte[4900];
        offscreenImage = null;
        offscreenGraphics = null;
        offscreenX = 0;
        offscreenY = 0;
        offscreenDirty = false;
        firstFrame = true;
        textBuffer = new StringBuffer(1000);
        indexTriples = new byte[][]{{0, 1, 5}, {0, 2, 6}, {1, 2, 3}, {6, 2, 4}, {5, 3, 4}, {0, 6, 4}, {0, 2, 4}};
        timerCount = 0;
        sizeSteps = new int[]{24, 32, 40, 48};
        zoomLevel = 1;
        maxZoom = 4;
        levelWon = false;
        idleStart = -1;
        boardStep = 0;
        blinkPhase = 0;
        comboBonus = 0;
        comboMax = 0;
        ringSpacing = max(3, 3);
        history = new int[20];
        historyCount = 0;
        rankScores = new int[]{6000, 7000, 8000, 9000};
        rankTimes = new int[]{2222, 3333, 4444, 5555};
        rankValues = new int[4];
        rankLimits = new int[4];
        cachedPage = -1;
    }

    /**
     * Any name other than the two record names is ignored. For blobgd both resets run because the
     * extra section is stored in the same record.
     */
    public static void resetRecord(String name) {
        if (name.equals("blobla")) {
            resetMode();
            return;
        }
        if (name.equals("blobgd")) {
            initScores();
            resetRound();
        }
    }

    // Reads the named record's fields from the buffer and returns the offset after them.
    public static int readRecord(String name, byte[] buffer, int offset) {
        // This record is one byte, and savedOption is read back sign-extended.
        if (name.equals("blobla")) {
            byte[] bytes = buffer;
            int pos = offset;
            savedOption = bytes[pos++];
            return pos;
        }
        if (name.equals("blobgd")) {
            byte[] bytes = buffer;
            int pos = offset;
            // In restricted mode there is no hasProgress byte (hasProgress keeps its current
            // value), and nothing follows the stage byte.
            if (!restrictedMode) {
                hasProgress = readBool(bytes, pos);
                pos++;
            }
            cheatUsed = readBool(bytes, pos);
            pos++;
            byte stage = readByte(bytes, pos);
            pos++;
            queueLevelOne(stage);
            queueLevelTwo(stage);
            queueLevelZero(stage);
            // In restricted mode nothing follows the stage byte, as writeRecord writes it.
            if (restrictedMode) {
                return pos;
            }
            int sectionStart = pos;
            byte[] sectionBuffer = buffer;
            int sectionOffset = sectionStart;
            byte[] progressBuffer = sectionBuffer;
            int progressPos = sectionOffset;
            // Booleans are stored inverted: byte 0 means true and any other value means false.
            // This progress section is 16 + 17*8 + 20*2*4 + 8 = 320 bytes.
            for (int index = 0; index < 16; index++) {
                unlockedItems[index] = progressBuffer[progressPos++] == 0;
            }
            for (int index = 0; index < 17; index++) {
                levelBestScores[index] = readInt(progressBuffer, progressPos);
                progressPos += 4;
                levelBestTimes[index] = readInt(progressBuffer, progressPos);
                progressPos += 4;
            }
            // Records are interleaved per index, records[0][i] then records[1][i], in the same
            // order writeRecord uses.
            for (int index = 0; index < 20; index++) {
                for (int row = 0; row < 2; row++) {
                    records[row][index] = readInt(progressBuffer, progressPos);
                    progressPos += 4;
                }
            }
            totalScore = readInt(progressBuffer, progressPos);
            progressPos += 4;
            playTime = readInt(progressBuffer, progressPos);
            progressPos += 4;
            int sectionEnd = progressPos;
            // The extra section, 16*2 + 5*5 + 17 + 4 = 78 bytes, is read only when hasProgress is
            // set. Otherwise resetRound runs, and the returned offset ends right after the
            // progress section.
            if (hasProgress) {
                byte[] extraBuffer = sectionBuffer;
                int extraPos = sectionEnd;
                for (int index = 0; index < 16; index++) {
                    bonusCollected[index] = extraBuffer[extraPos++] == 0;
                    bonusSeen[index] = extraBuffer[extraPos++] == 0;
                }
                for (int index = 0; index < 5; index++) {
                    slotLevels[index] = extraBuffer[extraPos++];
                    slotScores[index] = readInt(extraBuffer, extraPos);
                    extraPos += 4;
                }
                for (int index = 0; index < 17; index++) {
                    levelProgress[index] = extraBuffer[extraPos++];
                }
                // Each of these single bytes is sign-extended, so a value written above 127 comes
                // back negative.
                selectedWorld = extraBuffer[extraPos++];
                selectedLevel = extraBuffer[extraPos++];
                tutorialDone = extraBuffer[extraPos++] == 0;
                selectedSlot = extraBuffer[extraPos++];
                sectionEnd = extraPos;
            } else {
                resetRound();
            }
            return sectionEnd;
        }
        // For an unknown name nothing is read and the result is 0, not the given offset.
        return 0;
    }

    // Writes the named record's fields into the buffer and returns the offset after them.
    public static int writeRecord(String name, byte[] buffer, int offset) {
        if (name.equals("blobla")) {
            byte[] bytes = buffer;
            int pos = offset;
            bytes[pos++] = (byte) savedOption;
            return pos;
        }
        if (name.equals("blobgd")) {
            byte[] bytes = buffer;
            int pos = offset;
            // The hasProgress byte is written only outside restricted mode, the same condition
            // readRecord checks.
            if (!restrictedMode) {
                pos = writeBool(bytes, pos, hasProgress);
            }
            // One byte holds cheatUsed, then the stage is narrowed to a byte, so a stage outside
            // -128..127 wraps.
            int sectionStart = writeByte(bytes, writeBool(bytes, pos, cheatUsed), (byte) getVolumeOne());
            byte[] sectionBuffer = buffer;
            int sectionEnd = sectionStart;
            // In restricted mode nothing follows the stage byte.
            if (!restrictedMode) {
                byte[] progressBuffer = sectionBuffer;
                int progressPos = sectionEnd;
                for (int index = 0; index < 16; index++) {
                    // true is written as 0 and false as 1, which is the inverted form readRecord
                    // decodes.
                    progressBuffer[progressPos++] = (byte) (unlockedItems[index] ? 0 : 1);
                }
                for (int index = 0; index < 17; index++) {
                    // Each level writes its best score and then its best time, 8 bytes per level
                    // and 136 for all 17.
                    progressPos = writeInt(progressBuffer, writeInt(progressBuffer, progressPos, levelBestScores[index]), levelBestTimes[index]);
                }
                for (int index = 0; index < 20; index++) {
                    for (int row = 0; row < 2; row++) {
                        progressPos = writeInt(progressBuffer, progressPos, records[row][index]);
                    }
                }
                sectionEnd = writeInt(progressBuffer, writeInt(progressBuffer, progressPos, totalScore), playTime);
                if (hasProgress) {
                    byte[] extraBuffer = sectionBuffer;
                    int extraPos = sectionEnd;
                    for (int index = 0; index < 16; index++) {
                        extraBuffer[extraPos++] = (byte) (bonusCollected[index] ? 0 : 1);
                        extraBuffer[extraPos++] = (byte) (bonusSeen[index] ? 0 : 1);
                    }
                    for (int index = 0; index < 5; index++) {
                        extraBuffer[extraPos++] = slotLevels[index];
                        extraPos = writeInt(extraBuffer, extraPos, slotScores[index]);
                    }
                    for (int index = 0; index < 17; index++) {
                        extraBuffer[extraPos++] = levelProgress[index];
                    }
                    // These ints are narrowed to one byte each, so only -128..127 round-trips.
                    extraBuffer[extraPos++] = (byte) selectedWorld;
                    extraBuffer[extraPos++] = (byte) selectedLevel;
                    extraBuffer[extraPos++] = (byte) (tutorialDone ? 0 : 1);
                    extraBuffer[extraPos++] = (byte) selectedSlot;
                    sectionEnd = extraPos;
                }
            }
            return sectionEnd;
        }
        // For an unknown name nothing is written and the result is 0.
        return 0;
    }

    /**
     * display, instance and menuScreen are assigned only here, so this must run before anything
     * uses them.
     */
    public static final void init(AppTHQblob midlet) {
        AppTHQblob.instance = midlet;
        display = Display.getDisplay(midlet);
        menuScreen = new MenuScreen();
    }

    /**
     * Each call flips loadedData between a new zero-filled 2048-byte array and null, so no
     * contents survive two calls. The score is reset either way.
     */
    public static final void toggleBuffer() {
        if (loadedData == null) {
            loadedData = new byte[2048];
        } else {
            loadedData = null;
        }
        score = currentTime();
        requestRepaint(true);
    }

    public static final long getViewport() {
        int top;
        // Fewer than six ints means no frame is on the stack, so the full 240x320 screen is
        // returned. Otherwise the top frame's translation and size are packed, and its offset pair
        // at top-4 and top-3 is left out.
        if ((top = AppTHQblob.stackTop) < 6) {
            return packRect(0, 0, 240, 320);
        }
        return packRect(stack[top - 6], stack[top - 5], stack[top - 2], stack[top - 1]);
    }

    public static final void drawAt(long l) {
        drawBox(l, 0, 0);
    }

    /**
     * Unpacks a packRect value and moves it into camera space. The translation it pushes includes
     * dx and dy, while the recorded offset does not. Example: x 100, cameraX 40, dx 5 gives
     * translation 65 and offset 60. Each field comes back as 0..65535, so a negative coordinate
     * packed earlier returns as a large positive one.
     */
    public static final void drawBox(long l, int dx, int dy) {
        int height = (int) l & 0xffff;
        int width = (int) (l >> 16) & 0xffff;
        int top = ((int) (l >> 32) & 0xffff) - cameraY;
        int left;
        pushRect((left = ((int) (l >> 48) & 0xffff) - cameraX) + dx, top + dy, width, height, left, top);
    }

    public static final void drawRegion(int x, int y, int width, int height) {
        pushRect(x, y, width, height, x, y);
    }

    /**
     * Pops one six-int frame laid out as translateX, translateY, offsetX, offsetY, width, height;
     * the top two are skipped. The width and height now at the top belong to the frame below and
     * become the clip size. So at least two ints must remain under the popped frame, or stack[-1]
     * throws.
     */
    public static final void restoreClip() {
        stackTop -= 2;
        int offsetY = stack[--stackTop];
        int offsetX = stack[--stackTop];
        int translateY = stack[--stackTop];
        int translateX = stack[--stackTop];
        int height = cursorY = stack[stackTop - 1];
        int width = cursorX = stack[stackTop - 2];
        // Translation is undone before the clip is set, so the clip rectangle starts at the outer
        // frame's origin.
        screenGraphics.translate(-translateX, -translateY);
        setClip(screenGraphics, 0, 0, width, height);
        // Subtracting the stored offsets reverses the camera shift recorded for this frame.
        cameraX -= offsetX;
        cameraY -= offsetY;
    }

    /**
     * Fills from the frame origin using the frame size held in cursorX and cursorY. After
     * restoreClip, that size is the outer frame's.
     */
    public static final void fillWithColor(int color) {
        screenGraphics.setColor(color);
        fillRect(screenGraphics, 0, 0, cursorX, cursorY);
    }

    /**
     * Flags use the Graphics anchor bits. RIGHT (8) wins over HCENTER (1), and BOTTOM (32) wins
     * over VCENTER (2), which wins over BASELINE (64). Positions are taken from cursorX and
     * cursorY, the current frame size, so in a 240-wide frame HCENTER puts x at 120. A null string
     * draws nothing and returns 0.
     */
    public static final int drawLabel(int font, String string, int flags) {
        if (string == null) {
            return 0;
        }
        int x = 0;
        int y = 0;
        if ((flags & 8) != 0) {
            x = 0 + cursorX;
        } else if ((flags & 1) != 0) {
            x = 0 + (cursorX >> 1);
        }
        if ((flags & 32) != 0) {
            y = 0 + cursorY;
        } else if ((flags & 2) != 0) {
            y = 0 + (cursorY >> 1);
        } else if ((flags & 64) != 0) {
            // With a baseline anchor, y is moved down by one ascent so the top of the text still
            // sits at 0.
            y = 0 + getAscent(font);
        }
        return drawText(font, string, x, y, flags);
    }

    // x and y go into the upper 32 bits, width and height into the lower 32 bits
    public static final long packRect(int x, int y, int width, int height) {
        // width << 16 is an int shift, so a width of 32768 or more turns negative and its sign
        // fills bits 32 to 63 when widened, overwriting x and y. A negative height or y does the
        // same to the fields above it. Keep all four values in 0..65535 and width below 32768.
        // Example: packRect(10, 20, 240, 320) gives 0x000A001400F00140.
        return (long) x << 48 | (long) y << 32 | width << 16 | height;
    }

    /**
     * Reads bits 16 to 31, where packRect puts the width. The result is always 0..65535.
     */
    public static final int unpackWidth(long l) {
        return (int) (l >> 16) & 0xffff;
    }

    public static final int lowWord(final long number) {
        // The cast keeps the low 32 bits and the mask keeps the low 16. Example: 0x123456789 gives
        // 0x6789.
        return (int)number & 0xFFFF;
    }
    
    public static void paint(final Graphics g) {
        AppTHQblob.screenGraphics = g;
        resetState();
        if (screenChanged()) {
            AppTHQblob.screenGraphics.setColor(0);
            fillRect(AppTHQblob.screenGraphics, 0, 0, 240, 320);
        }
    }
    
    public static void drawStatus() {
        if (AppTHQblob.score > 0) {
            if (AppTHQblob.score >= currentTime() - 2500) {
                AppTHQblob.screenGraphics.setColor(16777215);
                AppTHQblob.screenGraphics.fillRect(0, 0, 240, 320);
                AppTHQblob.screenGraphics.setColor(0);
                AppTHQblob.screenGraphics.drawString(new StringBuffer().append("TST ").append(AppTHQblob.loadedData != null).toString(), 120, 160, 17);
                requestRepaint(true);
            }
            else {
                AppTHQblob.score = 0;
            }
        }
        AppTHQblob.screenGraphics = null;
    }
    
    private static final void pushRect(final int x, final int y, final int width, final int height, final int dx, final int dy) {
        // Each push stores 6 ints (x, y, dx, dy, width, height) after the 2 of the base entry. The
        // 72-entry stack therefore holds at most 11 nested pushes.
        AppTHQblob.stack[AppTHQblob.stackTop++] = x;
        AppTHQblob.stack[AppTHQblob.stackTop++] = y;
        AppTHQblob.stack[AppTHQblob.stackTop++] = dx;
        AppTHQblob.stack[AppTHQblob.stackTop++] = dy;
        AppTHQblob.stack[AppTHQblob.stackTop++] = width;
        AppTHQblob.cursorX = width;
        AppTHQblob.stack[AppTHQblob.stackTop++] = height;
        AppTHQblob.cursorY = height;
        // Translation adds to the previous one, and the camera offsets accumulate the same way.
        AppTHQblob.screenGraphics.translate(x, y);
        clipRect(AppTHQblob.screenGraphics, 0, 0, width, height);
        AppTHQblob.cameraX += dx;
        AppTHQblob.cameraY += dy;
    }
    
    private static final void resetState() {
        // The base entry is the full 240x320 screen with zero camera offset.
        AppTHQblob.stackTop = 0;
        AppTHQblob.cameraX = 0;
        AppTHQblob.cameraY = 0;
        AppTHQblob.stack[AppTHQblob.stackTop++] = 240;
        AppTHQblob.cursorX = 240;
        AppTHQblob.stack[AppTHQblob.stackTop++] = 320;
        AppTHQblob.cursorY = 320;
    }
    
    public static final void queueSlotCommand(final int slot, final int path, final int level) {
        if (canQueue(1, slot)) {
            // path lands in the command's level field and level in its fade field. Only slots in
            // group 1 are queued.
            enqueue(2, slot, path, level);
        }
    }
    
    public static final void queueFadeIn(final int level) {
        // Type 5 stops every group 1 sound, and the argument becomes the fade.
        enqueue(5, 63, 0, level);
    }
    
    public static final void queueFadeOut(final int level) {
        // Type 6 stops every group 2 sound, and the argument becomes the fade.
        enqueue(6, 63, 0, level);
    }
    
    public static final void resetAll3() {
        stopAllSlots();
        queueStopAll();
    }
    
    public static final void queueStopAll() {
        enqueue(7, 63, 0, 0);
    }
    
    public static final int getVolumeOne() {
        return AppTHQblob.levelCaps[1];
    }
    
    public static final void queueLevelOne(final int level) {
        setLevel(level, 1);
    }
    
    public static final void queueLevelTwo(final int level) {
        setLevel(level, 2);
    }
    
    public static final void queueLevelZero(final int level) {
        setLevel(level, 0);
    }
    
    public static final boolean isActive(final int slot) {
        return AppTHQblob.slots[slot].group == 1;
    }
    
    public static final boolean isQueued(final int slot) {
        return AppTHQblob.slots[slot].group == 2;
    }
    
    public static final boolean isIdle(final int slot) {
        return AppTHQblob.slots[slot].group == 0;
    }
    
    public static final void setEnabledAll(final boolean enabled) {
        setChannel(enabled, 1);
        setChannel(enabled, 2);
        setChannel(enabled, 0);
    }
    
    public static final boolean isAnyEnabled() {
        return isOneEnabled() || isTwoEnabled() || isZeroEnabled();
    }
    
    public static final boolean isOneEnabled() {
        return isEnabled(1);
    }
    
    public static final boolean isTwoEnabled() {
        return isEnabled(2);
    }
    
    public static final boolean isZeroEnabled() {
        return isEnabled(0);
    }
    
    private static final void pushQueue(final int command) {
        // Once 16 commands are pending, further ones are dropped without notice.
        if (AppTHQblob.suspendCount < 16) {
            AppTHQblob.commandQueue[AppTHQblob.suspendCount++] = command;
        }
    }
    
    private static final void enqueue(final int type, final int slot, final int level, final int fade) {
        pushQueue(encodeCommand(type, slot, level, fade));
    }
    
    // Bits 28-31 type, 22-27 slot (63 = all), 15-21 level, 0-14 fade
    private static final int encodeCommand(final int type, final int slot, final int level, final int fade) {
        // Types must stay 1 to 7. Decoding uses a signed shift, so a type of 8 or more would read
        // back negative, and a whole command of 0 is taken as an empty entry. Level fits 0-127 and
        // fade fits 0-32767; wider values spill into the next field. Example: encodeCommand(2, 5,
        // 3, 0) gives 0x21418000.
        return type << 28 | slot << 22 | level << 15 | fade << 0;
    }
    
    private static final void removeMatching(final int count, final int type, final int slot) {
        for (int i = 0; i < count; ++i) {
            if ((type == -1 || (AppTHQblob.commandQueue[i] & 0xF0000000) >> 28 == type) && (slot == -1 || (AppTHQblob.commandQueue[i] & 0xFC00000) >> 22 == slot)) {
                AppTHQblob.commandQueue[i] = 0;
            }
        }
    }
    
    // Drops earlier commands that a later one makes pointless
    private static final void cullQueue() {
        // Walks from newest to oldest, so each command only clears older ones below it. A slot of
        // 63 becomes -1 so the match covers every slot. Cleared entries are 0 and fall through the
        // switch.
        for (int i = AppTHQblob.suspendCount - 1; i >= 0; --i) {
            int slot;
            if ((slot = (AppTHQblob.commandQueue[i] & 0xFC00000) >> 22) == 63) {
                slot = -1;
            }
            switch ((AppTHQblob.commandQueue[i] & 0xF0000000) >> 28) {
                case 1: {
                    removeMatching(i, 1, slot);
                    break;
                }
                case 2: {
                    removeMatching(i, 2, slot);
                    break;
                }
                case 3: {
                    removeMatching(i, 3, slot);
                    break;
                }
                case 4: {
                    removeMatching(i, 1, slot);
                    removeMatching(i, 4, slot);
                    break;
                }
                case 5: {
                    // A stop for group 1 voids every older group 1 play, whatever its slot.
                    removeMatching(i, 2, -1);
                    removeMatching(i, 5, slot);
                    break;
                }
                case 6: {
                    removeMatching(i, 3, -1);
                    removeMatching(i, 6, slot);
                    break;
                }
                case 7: {
                    removeMatching(i, -1, -1);
                    break;
                }
            }
        }
    }
    
    private static final void runQueue() {
        // The length is taken once. Commands that findFreeSlot enqueues during this pass wait for
        // the next update, and they still survive the compaction that follows.
        final int paletteIndex = AppTHQblob.suspendCount;
        int j = 0;
        while (j < paletteIndex) {
            switch ((AppTHQblob.commandQueue[j] & 0xF0000000) >> 28) {
                // Group 0 plays are tried once and dropped. Types 2 and 3 stay queued and are
                // retried on the next update while tryPlay returns false.
                case 1: {
                    tryPlay(AppTHQblob.commandQueue[j]);
                    AppTHQblob.commandQueue[j] = 0;
                    break;
                }
                case 2: {
                    if (tryPlay(AppTHQblob.commandQueue[j])) {
                        AppTHQblob.commandQueue[j] = 0;
                        break;
                    }
                    break;
                }
                case 3: {
                    if (tryPlay(AppTHQblob.commandQueue[j])) {
                        AppTHQblob.commandQueue[j] = 0;
                        break;
                    }
                    break;
                }
                case 4: {
                    stopSlotCommand(AppTHQblob.commandQueue[j]);
                    AppTHQblob.commandQueue[j] = 0;
                    break;
                }
                case 5: {
                    stopSlotCommand(AppTHQblob.commandQueue[j]);
                    AppTHQblob.commandQueue[j] = 0;
                    break;
                }
                case 6: {
                    stopSlotCommand(AppTHQblob.commandQueue[j]);
                    AppTHQblob.commandQueue[j] = 0;
                    break;
                }
                case 7: {
                    stopAllSlots();
                    AppTHQblob.commandQueue[j] = 0;
                    break;
                }
            }
            ++j;
        }
    }
    
    public static final void update() {
        if (AppTHQblob.suspendCount != 0) {
            // gameState is recounted as the number of players currently playing. tryPlay caps it
            // at 4.
            AppTHQblob.gameState = 0;
            for (int i = 0; i < 6; ++i) {
                if (AppTHQblob.players[i] != null && AppTHQblob.players[i].isPlaying(true)) {
                    ++AppTHQblob.gameState;
                }
            }
            cullQueue();
            runQueue();
            int count = AppTHQblob.suspendCount;
            AppTHQblob.suspendCount = 0;
            for (int k = 0; k < count; ++k) {
                if (AppTHQblob.commandQueue[k] == 0) {
                    // close the gap left by a handled command
                    for (int l = k + 1; l < count; ++l) {
                        AppTHQblob.commandQueue[l - 1] = AppTHQblob.commandQueue[l];
                    }
                    AppTHQblob.commandQueue[count - 1] = 0;
                    --count;
                    --k;
                }
                else {
                    ++AppTHQblob.suspendCount;
                }
            }
        }
        for (int m = 0; m < 6; ++m) {
            ChannelPlayer player;
            // A looping sound whose player reports isReady is restarted in place at its current
            // level. This goes straight through stopSlotCommand and tryPlay, not through the
            // queue.
            if ((player = AppTHQblob.players[m]) != null && player.slot != null && player.isReady() && player.slot.looping) {
                final int group = player.slot.group;
                final int id = player.slot.id;
                final int level = player.level;
                stopSlotCommand(encodeCommand(4 + group, id, 0, 0));
                tryPlay(encodeCommand(1 + group, id, level, 0));
            }
            if (player != null && player.isPlaying(true)) {
                player.render();
            }
        }
        // Dirty flags last one update, so isDirty reports a change made since the previous update.
        for (int channel = 0; channel < 3; ++channel) {
            AppTHQblob.activeSlots[channel] = false;
        }
    }
    
    private static final boolean isEnabled(final int channel) {
        return AppTHQblob.enabledFlags[channel];
    }
    
    private static final void stopAllSlots() {
        for (int i = 0; i < 6; ++i) {
            if (AppTHQblob.players[i] != null && AppTHQblob.players[i].isPlaying(true)) {
                AppTHQblob.players[i].stop(0);
            }
        }
        AppTHQblob.gameState = 0;
        AppTHQblob.slotIndices[1] = -1;
        AppTHQblob.slotIndices[2] = -1;
    }
    
    /**
     * Returns true when the command is finished, whether played or discarded, and false when it
     * should stay queued. The type minus 1 is the group, which is also the channel index.
     */
    private static final boolean tryPlay(final int command) {
        final int slot = (command & 0xFC00000) >> 22;
        final int level = (command & 0x3F8000) >> 15;
        final int fade = (command & 0x7FFF) >> 0;
        final int type;
        final int channel = (type = (command & 0xF0000000) >> 28) - 1;
        if (AppTHQblob.slots[slot] == null) {
            return true;
        }
        if (type == 1) {
            if (AppTHQblob.busy) {
                return true;
            }
            if (AppTHQblob.players[slot] != null && AppTHQblob.players[slot].isPlaying(true)) {
                AppTHQblob.players[slot].stop(0);
                --AppTHQblob.gameState;
            }
        }
        else {
            // A current sound that has ended on its own is current no more.
            if (AppTHQblob.slotIndices[channel] != -1 && findPlayer(AppTHQblob.slotIndices[channel]) == null) {
                AppTHQblob.slotIndices[channel] = -1;
            }
            // The slot is already the current sound of channel 1 or 2. Its player gets the new
            // fade and level instead of being started again.
            if (slot == AppTHQblob.slotIndices[1] || slot == AppTHQblob.slotIndices[2]) {
                if (AppTHQblob.busy) {
                    return false;
                }
                ChannelPlayer player;
                if ((player = findPlayer(slot)) != null) {
                    player.queue(fade, level);
                    return true;
                }
                return false;
            }
            else {
                for (int i = 0; i < 6; ++i) {
                    if (AppTHQblob.players[i] != null && AppTHQblob.players[i].isPlaying(true) && AppTHQblob.players[i].slot.id == slot) {
                        findPlayer(slot).queue(fade, level);
                        AppTHQblob.slotIndices[channel] = slot;
                        return true;
                    }
                }
            }
        }
        if (!AppTHQblob.busy && isChannelOn(channel)) {
            // A current channel 1 or 2 sound whose getRemaining() exceeds the new slot's priority
            // keeps playing, and the request is discarded.
            if (channel != 0 && AppTHQblob.slotIndices[channel] != -1 && findPlayer(AppTHQblob.slotIndices[channel]).getRemaining() > AppTHQblob.slots[slot].priority) {
                return true;
            }
            // With 4 voices playing, findFreeSlot may stop one and lower gameState. If it stops
            // none, the request is discarded below.
            if (AppTHQblob.gameState >= 4) {
                findFreeSlot(slot);
            }
            if (AppTHQblob.gameState < 4) {
                // Uses the player stored at the slot's own index, which assignSample creates
                // during loading.
                if (AppTHQblob.players[slot].start(fade, level)) {
                    ++AppTHQblob.gameState;
                    if (channel != 0) {
                        AppTHQblob.slotIndices[channel] = slot;
                    }
                    return true;
                }
                return false;
            }
            else {
                return true;
            }
        }
        else {
            // While busy or with the channel off, a one-shot sound is dropped but a looping one
            // stays queued until it can start.
            if (!AppTHQblob.slots[slot].looping) {
                return true;
            }
            return false;
        }
    }
    
    private static final void stopSlotCommand(final int command) {
        final int slot = (command & 0xFC00000) >> 22;
        final int fade = (command & 0x7FFF) >> 0;
        final int type = (command & 0xF0000000) >> 28;
        // Stop types 4, 5 and 6 map to groups 0, 1 and 2. Slot 63 stops every sound of the group,
        // and each stopped player lowers gameState by one.
        final int group = type - 4;
        for (int i = 0; i < 6; ++i) {
            if (AppTHQblob.players[i] != null && AppTHQblob.players[i].isPlaying(true) && AppTHQblob.players[i].slot.group == group && (slot == 63 || AppTHQblob.players[i].slot.id == slot)) {
                AppTHQblob.players[i].stop(fade);
                --AppTHQblob.gameState;
            }
        }
        // The current slot of channel 1 or 2 is cleared even when no player matched.
        if (group != 0) {
            AppTHQblob.slotIndices[group] = -1;
        }
    }
    
    private static boolean canQueue(final int group, final int slot) {
        if (AppTHQblob.slots[slot] == null) {
            return false;
        }
        // True only when the slot's own group equals the requested group.
        if (group != 1 || !isActive(slot)) {
            if (group != 2 || !isQueued(slot)) {
                return group == 0 && isIdle(slot);
            }
        }
        return true;
    }
    
    // Stops the playing sound that is least worth keeping for the given slot
    private static final ChannelPlayer findFreeSlot(final int slotIndex) {
        SlotInfo info;
        final int priority = (info = AppTHQblob.slots[slotIndex]).priority;
        final int group = info.group;
        int best = -1;
        int bestRemaining = Integer.MAX_VALUE;
        for (int i = 0; i < 6; ++i) {
            if (AppTHQblob.players[i] != null && AppTHQblob.players[i].isPlaying(true)) {
                final int remaining = AppTHQblob.players[i].getRemaining();
                final int playerGroup;
                // A group 0 sound may be evicted when its getRemaining() equals the priority, and
                // on ties the later index wins. Other groups' sounds need a strictly lower value
                // when the requester is group 0. Otherwise equal is allowed, but ties keep the
                // earlier index.
                if (((playerGroup = AppTHQblob.players[i].slot.group) == 0 && remaining <= priority && remaining <= bestRemaining) || (playerGroup != 0 && group == 0 && remaining < priority && remaining < bestRemaining) || (playerGroup != 0 && group != 0 && remaining <= priority && remaining < bestRemaining)) {
                    best = i;
                    bestRemaining = remaining;
                }
            }
        }
        if (best != -1) {
            final boolean looping = AppTHQblob.players[best].slot.looping;
            final int id = AppTHQblob.players[best].slot.id;
            final int playerGroup = AppTHQblob.players[best].slot.group;
            final int level = AppTHQblob.players[best].level;
            stopSlotCommand(encodeCommand(4 + playerGroup, id, 0, 0));
            // A looping sound pushed out by another group is queued to play again at its old
            // level. This is skipped when a pending command already stops everything, stops its
            // group or that id, or plays it.
            if (looping && playerGroup != group) {
                boolean cond = true;
                for (int j = 0; j < AppTHQblob.suspendCount; ++j) {
                    final int type = (AppTHQblob.commandQueue[j] & 0xF0000000) >> 28;
                    final int slot = (AppTHQblob.commandQueue[j] & 0xFC00000) >> 22;
                    if (type == 7 || type == 4 + playerGroup && (slot == 63 || slot == id) || (type == 1 + playerGroup && slot == id)) {
                        cond = false;
                        break;
                    }
                }
                if (cond) {
                    enqueue(1 + playerGroup, id, level, 0);
                }
            }
            return AppTHQblob.players[best];
        }
        return null;
    }
    
    private static final void setLevel(final int level, final int channel) {
        if (AppTHQblob.levelCaps[channel] == level) {
            return;
        }
        final int previous = AppTHQblob.levelCaps[channel];
        // Dropping to 0 disables the channel, and setChannel saves the old level for later.
        // Raising from 0 stores the new level so that setChannel restores it as the cap.
        if (level == 0 && previous != 0) {
            setChannel(false, channel);
            AppTHQblob.levelCaps[channel] = level;
            return;
        }
        if (level != 0 && previous == 0) {
            AppTHQblob.levelLimits[channel] = level;
            setChannel(true, channel);
            return;
        }
        AppTHQblob.activeSlots[channel] = true;
        AppTHQblob.levelCaps[channel] = level;
    }
    
    public static boolean isDirty(final int channel) {
        return AppTHQblob.activeSlots[channel];
    }
    
    public static final void loadAudioTable() {
        if (!AppTHQblob.audioLoaded) {
            DataInputStream stream = null;
            try {
                final InputStream resourceAsStream = AppTHQblob.instance.getClass().getResourceAsStream("/audio");
                (stream = new DataInputStream(resourceAsStream)).skipBytes(3);
                final int count = stream.readUnsignedByte();
                int offset = 4;
                for (int i = 0; i < count; ++i) {
                    ++offset;
                    if (stream.readBoolean()) {
                        final boolean firstFlag = stream.readBoolean();
                        final int firstByte = stream.readUnsignedByte();
                        final int secondByte = stream.readUnsignedByte();
                        final int thirdByte = stream.readUnsignedByte();
                        final boolean secondFlag = stream.readBoolean();
                        // -1 means this entry carries its own data. Any other value names an
                        // earlier entry whose data it shares, and that entry must already be in
                        // slots.
                        final byte sharedIndex = stream.readByte();
                        offset += 6;
                        int parent = sharedIndex;
                        if (sharedIndex == -1) {
                            parent = i;
                        }
                        // dataOffset points at the length int before the sample bytes. Example: a
                        // first entry holding 100 bytes of its own has dataOffset 4 + 1 + 6 = 11,
                        // and the next entry starts at 11 + 4 + 100 = 115.
                        int dataOffset = offset;
                        if (parent != i) {
                            dataOffset = AppTHQblob.slots[parent].offset;
                        }
                        AppTHQblob.slots[i] = createSlot(i, firstByte, secondByte, thirdByte, firstFlag, secondFlag, parent, dataOffset);
                        if (sharedIndex == -1) {
                            final int length = stream.readInt();
                            stream.skipBytes(length);
                            offset += 4 + length;
                        }
                    }
                }
                stream.close();
            }
            catch (Exception ex) {}
            // Marked as loaded even after a failure, so the table is never read twice.
            AppTHQblob.audioLoaded = true;
        }
    }
    
    public static void loadAudio() {
        loadAudioTable();
    }
    
    public static final int releaseUnused() {
        int count = 0;
        // Inactive slots lose their value and their player. The return value counts the active
        // slots.
        for (int i = 0; i < 6; ++i) {
            boolean b;
            if (b = isSlotActive(i)) {
                ++count;
            }
            if (!b) {
                AppTHQblob.slotValues[i] = null;
                if (AppTHQblob.players[i] != null) {
                    AppTHQblob.players[i].release();
                    AppTHQblob.players[i] = null;
                }
            }
        }
        return count;
    }
    
    public static final void openStream() {
        if (AppTHQblob.inputStream == null) {
            AppTHQblob.inputStream = new DataInputStream(AppTHQblob.instance.getClass().getResourceAsStream("/audio"));
            AppTHQblob.streamMark = 0;
            AppTHQblob.streamLength = 0;
        }
    }
    
    private static final byte[] readSample(final SlotInfo slotInfo) {
        try {
            // The stream only moves forward, so slotInfo.offset must not be behind streamMark.
            // Loading in slot order, with shared slots reusing their parent's value, keeps
            // requests moving forward.
            AppTHQblob.inputStream.skipBytes(slotInfo.offset - AppTHQblob.streamMark);
            final int length;
            final byte[] b = new byte[length = AppTHQblob.inputStream.readInt()];
            readInto(AppTHQblob.inputStream, b, 0, length);
            // The new position is just past the sample: the offset, its 4-byte length, then the
            // bytes.
            AppTHQblob.streamMark = slotInfo.offset + 4 + length;
            return b;
        }
        catch (Exception ex) {
            // Any failure yields null, and loadStep then stores null as the slot's value.
            return null;
        }
    }
    
    public static final Object getSample(final int slot) {
        return readSample(AppTHQblob.slots[slot]);
    }
    
    private static final boolean hasFollower(final int slot) {
        for (int i = slot + 1; i < 6; ++i) {
            if (isSharedWith(slot, i)) {
                return true;
            }
        }
        return false;
    }
    
    private static final boolean isSharedWith(final int parent, final int slot) {
        // A later slot that still has no value and takes its data from parent.
        if (AppTHQblob.slotValues[slot] == null && AppTHQblob.slots[slot] != null && AppTHQblob.slots[slot].parent == parent) {
            return true;
        }
        return false;
    }
    
    private static void assignSample(final int slot, final Object o) {
        AppTHQblob.slotValues[slot] = o;
        if (AppTHQblob.players[slot] != null) {
            AppTHQblob.players[slot].release();
        }
        (AppTHQblob.players[slot] = newPlayer()).attach(AppTHQblob.slots[slot]);
    }
    
    // Loads one slot per call; returns true once all slots are done
    public static final boolean loadStep() {
        if (AppTHQblob.streamLength < 6) {
            final boolean slotActive = isSlotActive(AppTHQblob.streamLength);
            final boolean b = AppTHQblob.slotValues[AppTHQblob.streamLength] == null && slotActive;
            final boolean follower = hasFollower(AppTHQblob.streamLength);
            if (b || follower) {
                Object value;
                // A slot that already holds a value passes it on to its followers. Otherwise the
                // sample is read once, even when the slot itself isn't active, so its followers
                // still get it.
                if (!b && (!follower || AppTHQblob.slotValues[AppTHQblob.streamLength] != null)) {
                    value = AppTHQblob.slotValues[AppTHQblob.streamLength];
                }
                else {
                    value = getSample(AppTHQblob.streamLength);
                }
                if (b) {
                    assignSample(AppTHQblob.streamLength, value);
                }
                // Followers are filled here whether active or not. When their own turn comes they
                // already hold a value, so no second read happens.
                if (follower) {
                    for (int i = AppTHQblob.streamLength + 1; i < 6; ++i) {
                        if (isSharedWith(AppTHQblob.streamLength, i)) {
                            assignSample(i, value);
                        }
                    }
                }
            }
            if (slotActive) {
                ++AppTHQblob.counters[1];
            }
            ++AppTHQblob.streamLength;
        }
        // After the last slot the stream is closed, and every later call returns true.
        if (AppTHQblob.streamLength == 6) {
            closeStream();
            return true;
        }
        return false;
    }
    
    public static final void pauseAll() {
        // While busy is set, tryPlay starts nothing new: group 0 plays are dropped and looping
        // ones stay queued.
        AppTHQblob.busy = true;
        for (int i = 0; i < 6; ++i) {
            if (AppTHQblob.players[i] != null) {
                AppTHQblob.players[i].setPaused(true);
            }
        }
    }
    
    public static final void resumeAudio() {
        AppTHQblob.busy = false;
        for (int i = 0; i < 6; ++i) {
            if (AppTHQblob.players[i] != null) {
                AppTHQblob.players[i].resume();
            }
        }
    }
    
    public static final void restartSlot(final int channel) {
        if (channel != 1 && channel != 2) {
            return;
        }
        final int slot;
        if ((slot = AppTHQblob.slotIndices[channel]) == -1) {
            return;
        }
        SlotInfo slotInfo;
        if ((slotInfo = AppTHQblob.slots[slot]) == null) {
            return;
        }
        final ChannelPlayer player;
        if ((player = findPlayer(slot)) == null) {
            return;
        }
        final int level = player.level;
        // The stop must be queued before the replay. cullQueue lets a newer type 5 or 6 erase
        // every older play of the matching type, so the reverse order would lose the replay. Run
        // in queue order, the group is stopped first and the looping slot starts again at its old
        // level.
        enqueue(4 + channel, 63, 0, 0);
        if (slotInfo.looping) {
            enqueue(1 + channel, slot, level, 0);
        }
    }
    
    private static boolean isSlotActive(final int slot) {
        // A slot counts as active when getFrameValue(7, slot, 0) shares a bit with currentKey.
        if (AppTHQblob.slots[slot] != null && (getFrameValue(7, slot, 0) & AppTHQblob.currentKey) != 0x0) {
            return true;
        }
        return false;
    }
    
    public static void closeStream() {
        if (AppTHQblob.inputStream != null) {
            try {
                AppTHQblob.inputStream.close();
            }
            catch (Exception ex) {}
            AppTHQblob.inputStream = null;
        }
    }
    
    private static final ChannelPlayer findPlayer(final int slot) {
        for (int i = 0; i < 6; ++i) {
            ChannelPlayer channelPlayer;
            if ((channelPlayer = AppTHQblob.players[i]) != null && channelPlayer.slot != null && channelPlayer.slot.id == slot && channelPlayer.isPlaying(true)) {
                return channelPlayer;
            }
        }
        return null;
    }
    
    private static final void setChannel(final boolean cond, final int channel) {
        if (cond != isEnabled(channel)) {
            AppTHQblob.enabledFlags[channel] = cond;
            if (cond) {
                // A saved level of 0 falls back to 3.
                if (AppTHQblob.levelLimits[channel] != 0) {
                    AppTHQblob.levelCaps[channel] = AppTHQblob.levelLimits[channel];
                }
                else {
                    AppTHQblob.levelCaps[channel] = 3;
                }
                if (channel != 0) {
                    for (int i = 0; i < 6; ++i) {
                        if (AppTHQblob.players[i] != null && AppTHQblob.players[i].slot != null && AppTHQblob.players[i].slot.group == channel) {
                            AppTHQblob.players[i].resume();
                            AppTHQblob.activeSlots[channel] = true;
                        }
                    }
                    return;
                }
            }
            else {
                AppTHQblob.levelLimits[channel] = AppTHQblob.levelCaps[channel];
                AppTHQblob.levelCaps[channel] = 0;
                // Disabling channel 0 queues a stop of every group 0 sound. Channels 1 and 2 keep
                // their players, and enabling later calls resume() on them.
                if (channel == 0) {
                    enqueue(4, 63, 0, 0);
                    return;
                }
                for (int j = 0; j < 6; ++j) {
                    if (AppTHQblob.players[j] != null && AppTHQblob.players[j].slot != null && AppTHQblob.players[j].slot.group == channel) {
                        AppTHQblob.players[j].setPaused(false);
                        AppTHQblob.activeSlots[channel] = false;
                    }
                }
            }
        }
    }
    
    private static final boolean isChannelOn(final int channel) {
        return AppTHQblob.enabledFlags[channel] && AppTHQblob.levelCaps[channel] != 0;
    }
    
    public static final int getLevel(final int channel) {
        return AppTHQblob.levelCaps[channel];
    }
    
    public static boolean hasActivePlayer() {
        for (int i = 0; i < 6; ++i) {
            if (AppTHQblob.players[i] != null && AppTHQblob.players[i].isPlaying(true)) {
                return true;
            }
        }
        return false;
    }
    
    public static ChannelPlayer newPlayer() {
        return new SimplePlayer();
    }
    
    public static SlotInfo createSlot(final int id, final int firstByte, final int secondByte, final int thirdByte, final boolean firstFlag, final boolean secondFlag, final int parent, final int offset) {
        return new SlotInfo(id, firstByte, secondByte, thirdByte, firstFlag, secondFlag, parent, offset);
    }
    
    public static final String getString(final int index) {
        // A negative index gives null; an index of 286 or more throws.
        if (index < 0) {
            return null;
        }
        return AppTHQblob.texts[index];
    }
    
    public static final String getItemString(final int index) {
        // Item strings start at entry 13, so index 0 reads entry 13.
        return AppTHQblob.texts[13 + index];
    }
    
    // Records where each string entry starts in the text resource
    public static final void loadStringOffsets() {
        try {
            DataInputStream stream;
            (stream = new DataInputStream(AppTHQblob.instance.getClass().getResourceAsStream(new StringBuffer().append('/').append(getPageText()).toString()))).readUnsignedByte();
            stream.readUnsignedByte();
            stream.readUnsignedByte();
            final int count = stream.readUnsignedShort();
            // The header is 3 bytes plus the 2-byte count, so the first entry starts at 5.
            // Example: an entry with id 7 and 10 bytes records offset 7, just past the id, and the
            // next entry starts at 7 + 2 + 10 = 19.
            int offset = 5;
            for (int i = 0; i < count; ++i) {
                final int id = stream.readUnsignedShort();
                offset += 2;
                // Ids must be below 286; a larger one throws and ends the scan with the rest
                // unrecorded. An offset of 0 marks an id with no entry.
                AppTHQblob.textOffsets[id] = offset;
                final int length = stream.readUnsignedShort();
                stream.skipBytes(length);
                offset += 2 + length;
            }
            stream.close();
            return;
        }
        catch (Exception ex) {
            return;
        }
    }
    
    public static final int countPendingStrings() {
        int count = 0;
        for (int i = 0; i < 286; ++i) {
            // Strings whose status shares no bit with currentKey are dropped. The count covers
            // needed strings that are not loaded yet but have an entry in the resource.
            if ((getFrameValue(5, i, 0) & AppTHQblob.currentKey) != 0) {
                if (AppTHQblob.texts[i] == null && AppTHQblob.textOffsets[i] != 0) {
                    ++count;
                }
            }
            else {
                AppTHQblob.texts[i] = null;
            }
        }
        return count;
    }

    public static final void beginLoadingLanguageData()
    {
          // Does nothing while a load is in progress. streamLength starts at -1 because
          // findNextStringOfAnyVariation increments it before testing.
          if (inputStream == null)
          {
                inputStream = new DataInputStream(instance.getClass().getResourceAsStream("/" + getPageText()));
                streamMark = 0;
                streamLength = -1;
                findNextStringOfAnyVariation();
          }
    }

    public static final boolean loadLanguageData()
    {
          boolean done = false;
          // Loads at most one new string per call so the work can be spread over frames. Strings
          // already present are skipped by their length.
          while (streamLength < 286 && !done)
          {
                try
                {
                      // Offsets must grow with the index. The skip is relative to streamMark,
                      // and DataInputStream.skipBytes skips nothing for a negative amount.
                      inputStream.skipBytes(textOffsets[streamLength] - streamMark);

                      // The stored count must cover the whole readUTF record, including its own
                      // two-byte length, because the position after this entry is taken to be
                      // offset + 2 + count.
                      int count = inputStream.readUnsignedShort();

                      if (texts[streamLength] == null)
                      {
                            texts[streamLength] = inputStream.readUTF();
                            counters[1]++;
                            done = true;
                      }
                      else
                      {
                            inputStream.skipBytes(count);
                      }

                      // Remember the stream position after this entry so the next one can be reached by skipping.
                      streamMark = textOffsets[streamLength] + 2 + count;

                      findNextStringOfAnyVariation();
                }
                catch (Exception ex)
                {
                      findNextStringOfAnyVariation();
                }
          }

          // The stream is closed and cleared only after the last index is passed, so the next
          // beginLoadingLanguageData opens it again from the start.
          if (streamLength == 286)
          {
                try
                {
                      inputStream.close();
                }
                catch (Exception ex)
                {
                }
                inputStream = null;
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
          if (loadedText != null)
          {
                loadedText = null;
                requestRepaint(true);
          }
          else
          {
                int lastKey = AppTHQblob.currentKey;
                // -1 has every bit set, so findNextStringOfAnyVariation accepts strings of every
                // variation and all of them get checked.
                AppTHQblob.currentKey = -1;

                countPendingStrings();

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
                AppTHQblob.currentKey = lastKey;

                countPendingStrings();

                beginLoadingLanguageData();
                while (!loadLanguageData()) {}

                // loadedText stays null during the check, so paintResult draws nothing until this
                // point.
                loadedText = report.toString();
          }
    }

    public static final void paintResult(Graphics g, int screenWidth, int screenHeight)
    {
          // null draws nothing, an empty result draws a green top half, and failures draw a red
          // screen listing them.
          if (loadedText != null)
          {
                if (loadedText.length() > 0)
                {
                      g.setColor(0xff0000);
                      fillRect(g, 0, 0, screenWidth, screenHeight);

                      g.setColor(0xffffff);

                      // Word wrap the output string.
                      int stringPos = 0;
                      int lineNumber = 0;
                      int stringLength = loadedText.length();

                      Font f = g.getFont();
                      int lineHeight = f.getHeight();

                      while (stringPos < stringLength)
                      {
                            int lineWidth = wrapWidth(f, screenWidth, loadedText, stringPos);
                            g.drawSubstring(loadedText, stringPos, lineWidth, 0, lineNumber * lineHeight, 0);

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
     * Moves to the next index whose variation bits share a bit with currentKey and which has an
     * entry, since an offset of 0 marks a missing string. Ends at 286 when none is left.
     */
    private static void findNextStringOfAnyVariation()
    {
          streamLength++;
          while (streamLength < 286 && ((getFrameValue(5, streamLength, 0) & currentKey) == 0 || textOffsets[streamLength] == 0))
          {
                streamLength++;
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
                int glyphHeight = (getFontType(charHeight) == 1) ? getGlyphHeight(charHeight) : cellHeight;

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
     * escape needs four hex digits.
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

    public static final String parseHexChar(String s) {return String.valueOf((char) (Integer.parseInt(s.trim(), 16)));}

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
    public static final int sinScaled(int angle, int length)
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
          return (int) ((res * (long) length)>>16);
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

          for (int i = 0; i < end; i++)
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
          return mulFixed((int) (a >> 32), (int) (b >> 32))
                  + mulFixed((int) a, (int) b);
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
                res = 64 - sinFixed(divFixed(((int) (v >> 32)) - absY, absY + ((int) (v >> 32))));
          }
          else
          {
                res = 192 - sinFixed(divFixed(absX + absY, absY - absX));
          }

          return ((int) v) < 0 ? 512 - res : res;
    }

    public static final boolean isReady(int bits) {return updateState(bits, null, true, true);}
    public static final int getCurrentKey() {return currentKey;}
    public static final void invalidate() {loadFailed = true;}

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
                counters[0] = 1;
                counters[1] = 0;
                return false;
          }

          final long timeAtStart = Clock.now();

          if (!loadStarted)
          {
                loadStartTime = timeAtStart;

                int extraCount = queueTasks(bits);
                tasksDone = extraCount == 0;
                if (!tasksDone)
                {
                      counters[0] = extraCount;
                      counters[1] = 0;
                }

                loadStarted = true;

                return false;
          }

          if (!loadFailed && bits == currentKey && !differs(skipBlocks, blockedIds))
          {
                if (stringsLoaded && imagesLoaded && dataLoaded && tasksDone)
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

          loadFailed = false;
          // A part left half read is read again from the start of its file.
          closeStream();

          currentKey = bits;
          if (skipBlocks != null)
          {
                if (blockedIds == null || blockedIds.length != skipBlocks.length)
                {
                      blockedIds = new int[skipBlocks.length];
                }
                // Copied so later changes to the caller's array are still caught by differs.
                System.arraycopy(skipBlocks, 0, blockedIds, 0, skipBlocks.length);
          }
          else
          {
                blockedIds = null;
          }

          // Keep the extra count added at the start while that part is still pending.
          if (tasksDone)
          {
                counters[0] = 0;
                counters[1] = 0;
          }

          int imageCount = countNewImages();
          imagesLoaded = imageCount == 0;
          int dataCount = releaseUnused();
          dataLoaded = dataCount == 0;
          int stringCount = countPendingStrings();
          stringsLoaded = stringCount == 0;

          // Total amount of work still to load.
          counters[0] += imageCount + dataCount + stringCount;

          if (forceGarbageCollection)
          {
                System.gc();
          }

          return false;
    }

    /**
     * Only one part runs at a time because images and strings share inputStream and streamLength.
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
          else if (!tasksDone)
          {
                tasksDone = instance.processTasks();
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

    public static final void drawSpriteAt(Graphics g, int frameNumber, int x, int y, int time)
    {
          drawFrame(g, frameNumber, spriteData[frameNumber], x, y, time);
    }

    /**
     * Flag byte 2 sets the anchor shift. 8 adds the full width and takes precedence over 1, which
     * adds half. 0x20 adds the full height and takes precedence over 2, which adds half.
     */
    public static final void drawSpriteAligned(Graphics g, int spriteNumber, int dx, int dy, int cw, int ch, int time)
    {
          int spriteFlags = spriteData[spriteNumber][2];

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

          drawFrame(g, spriteNumber, spriteData[spriteNumber], dx, dy, time);
    }

    private static final boolean hasSprite(int spriteNumber)
    {
          return spriteData[spriteNumber] != null;
    }

    /**
     * Width and height are single unsigned bytes, 0 to 255.
     */
    public static final int spriteWidth(int frameNumber)
    {
          return spriteData[frameNumber][6] & 0xff;
    }

    public static final int spriteHeight(int frameNumber)
    {
          return spriteData[frameNumber][7] & 0xff;
    }

    /**
     * null while that frame is not loaded or not needed.
     */
    public static final Image getImage(int elementId, int stateId)
    {
          return images[getFrameAt(elementId, stateId)];
    }

    /**
     * spriteData must already hold a slot for every element, because it is not allocated here. A read
     * failure leaves the arrays partly filled.
     */
    public static final void loadOutfits()
    {
          try
          {
                DataInputStream in;
                (in = new DataInputStream(instance.getClass().getResourceAsStream("/outfits"))).skipBytes(3);

                imageCount = in.readUnsignedShort();

                // Frame serial number -> the frame data.
                frameHeaders = new byte[imageCount][];
                imageNeeded = new byte[imageCount];
                images = new Image[imageCount];

                // Each frame's 3 bytes go at offset 2, leaving bytes 0 and 1 for the element
                // header copied in below.
                for (int f = 0; f < imageCount; f++)
                {
                      byte[] ha = new byte[5];
                      readInto(in, ha, 2, 3);
                      frameHeaders[f] = ha;
                }

                int elementCount = in.readUnsignedShort();

                for (int sn = 0; sn < elementCount; sn++)
                {
                      byte[] ha = new byte[8];
                      readInto(in, ha, 0, 8);

                      int partCount = in.readByte() & 0xff;
                      byte[] parts = new byte[partCount << 2];
                      readInto(in, parts, 0, parts.length);

                      int frameCount = in.readUnsignedShort();
                      byte[] frameList = new byte[frameCount << 1];
                      readInto(in, frameList, 0, frameList.length);

                      // Layout: 8 header bytes, the entry count at 8, 4-byte entries from 9, then
                      // a big-endian 2-byte count followed by 2-byte entries.
                      byte[] element = new byte[9 + parts.length + 2 + frameList.length];

                      spriteData[sn] = element;

                      System.arraycopy(ha, 0, element, 0, ha.length);
                      element[8] = (byte) partCount;
                      System.arraycopy(parts, 0, element, 9, parts.length);
                      element[9 + parts.length + 0] = (byte) (frameCount >> 8);
                      element[9 + parts.length + 1] = (byte) (frameCount >> 0);
                      System.arraycopy(frameList, 0, element, 9 + parts.length + 2, frameList.length);

                      // Copy the first two header bytes into each frame of this element.
                      int elementFrames = getFrameCount(sn);
                      for (int fn = 0; fn < elementFrames; fn++)
                      {
                            int frameSerialNumber;
                            frameHeaders[frameSerialNumber = getFrameAt(sn, fn)][0] = ha[0];
                            frameHeaders[frameSerialNumber][1] = ha[1];
                      }
                }

                int paletteCount = in.readUnsignedShort();

                paletteColors = new byte[paletteCount][];
                paletteAlphas = new byte[paletteCount][];

                for (int sn = 0; sn < paletteCount; sn++)
                {
                      // Each frame is a count of 3-byte items, followed by extra bytes only when
                      // the next length is nonzero.
                      byte[] ha = new byte[in.readUnsignedShort() * 3];
                      readInto(in, ha, 0, ha.length);
                      paletteColors[sn] = ha;
                      int extraLength;
                      if ((extraLength = in.readUnsignedShort()) > 0)
                      {
                            paletteAlphas[sn] = new byte[extraLength];
                            readInto(in, paletteAlphas[sn], 0, extraLength);
                      }
                }

                in.close();
          }
          catch (Exception ex)
          {
          }
    }

    /**
     * Marks every frame of each selectable element among the first 142, frees images no longer
     * needed, and returns how many needed ones are missing. Also rewinds streamLength and skipPending
     * so loadFrames starts from the first frame.
     */
    public static final int countNewImages()
    {
          int missing;
          int l;

          for (l = 0; l < imageCount; l++)
          {
                imageNeeded[l] = 0;
          }

          for (l = 0; l < 142; l++)
          {
                if (canSelect(l))
                {
                      int frameCount = getFrameCount(l);
                      for (int frame = 0; frame < frameCount; frame++)
                      {
                            int frameIndex = getFrameAt(l, frame);
                            imageNeeded[frameIndex] = 1;
                      }
                }
          }

          for (l = 0, missing = 0; l < imageCount; l++)
          {
                if (imageNeeded[l] == 0)
                {
                      images[l] = null;
                }
                else if (images[l] == null)
                {
                      missing++;
                }
          }

          streamLength = 0;
          skipPending = true;

          return missing;
    }

    public static byte[] asBytes(byte[] in) {return in;}

    /**
     * Loads at most one image per call. Returns true once every frame index is passed, after the
     * stream is closed and cleared.
     */
    public static final boolean loadFrames()
    {
          boolean done = false;
          while (streamLength < imageCount && !done)
          {
                done = loadNextImage();
          }

          if (streamLength == imageCount)
          {
                try
                {
                      inputStream.close();
                }
                catch (Exception ex)
                {
                }
                inputStream = null;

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
                if (inputStream == null)
                {
                      // The stream stays open across calls; its first 5 bytes are skipped.
                      inputStream = new DataInputStream(instance.getClass().getResourceAsStream("/images"));
                      inputStream.skipBytes(5);
                }

                int elementNumber = getElementNumber(streamLength);

                // A new element starts: skip what is left of the previous one if it was not read.
                if (streamLength != 0 && elementNumber != getElementNumber(streamLength - 1))
                {
                      pixelsLoaded = false;

                      // skipPending stays true while no image of the previous element was loaded,
                      // and only then is that element's block skipped. Frames must appear in the
                      // file in index order, grouped by element.
                      if (skipPending)
                      {
                            int size = readImageSize();
                            inputStream.skipBytes(size);
                      }

                      skipPending = true;
                }

                boolean loadingImages = isImageCached(elementNumber, streamLength);

                if (imageNeeded[streamLength] == 1 && images[streamLength] == null)
                {
                      skipPending = false;
                      images[streamLength] = loadNextImage(loadingImages);
                      done = true;
                }
          }
          catch (Exception ex)
          {
          }

          // Advances even after a failure, so a bad frame stays null and the load still ends.
          streamLength++;

          return done;
    }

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
		if (!hasSprite(id) || ((getFrameValue(6, id, 0) & currentKey) == 0 && !isBlocked(id))) {
			return false;
		}
		return true;
	}

	// Looks back through the earlier slots for an already loaded image with this id.
	private static boolean isImageCached(int imageId, int slot) {
		// This only walks back across consecutive earlier slots whose header bytes 3-4 equal
		// imageId, and it stops at the first mismatch.
		if (pixelsLoaded && slot > 0 && imageId == getElementNumber(slot - 1)) {
			if (images[slot - 1] != null) {
				return true;
			}
			return isImageCached(imageId, slot - 1);
		}
		return false;
	}

	private static int getElementNumber(int id) {
		// This is a big-endian 16-bit value from header bytes 3 and 4.
		return ((frameHeaders[id][3] & 0xFF) << 8) | (frameHeaders[id][4] & 0xFF);
	}

	private static int getFrameCount(int table) {
		byte[] entry = spriteData[table];
		// This skips the 9-byte header and 4 bytes per sub-frame record. Three records give 21.
		int pos = 9 + ((entry[8] & 0xFF) << 2);
		return ((entry[pos] & 0xFF) << 8) | (entry[pos + 1] & 0xFF);
	}

	private static int getFrameAt(int table, int frame) {
		byte[] entry = spriteData[table];
		int pos = 9 + ((entry[8] & 0xFF) << 2);
		int frames = ((entry[pos] & 0xFF) << 8) | (entry[pos + 1] & 0xFF);
		// Frame indices are 2-byte big-endian entries after the count, and the frame number wraps
		// modulo the count.
		int framePos = pos + 2 + ((frame % frames) << 1);
		return ((entry[framePos] & 0xFF) << 8) | (entry[framePos + 1] & 0xFF);
	}

	private static int readImageSize() throws Exception {
		pixelWidth = inputStream.readUnsignedShort();
		pixelHeight = inputStream.readUnsignedShort();
		// This is the byte count of the pixel block, one byte per pixel: 16 x 8 gives 128.
		return pixelWidth * pixelHeight;
	}

	private static Image loadNextImage(boolean reuseBuffer) throws Exception {
		Image image = decodeImage(reuseBuffer);
		counters[1]++;
		return image;
	}

	private static final Image decodeImage(boolean reuseBuffer) throws Exception {
		byte[] header = frameHeaders[streamLength];
		// Bytes 0-1 hold the big-endian palette index, and byte 2 holds the format.
		int paletteIndex = ((header[0] & 0xFF) << 8) | (header[1] & 0xFF);
		int format = header[2] & 0xFF;
		if (!reuseBuffer) {
			pixelWidth = inputStream.readUnsignedShort();
			pixelHeight = inputStream.readUnsignedShort();
			pixelsLoaded = true;
			// The pixel bytes are read into the shared data array itself, so whatever it held
			// before is overwritten. A later call with reuseBuffer true decodes these same pixels
			// again, possibly with a different palette.
			packBytes = data;
			readInto(inputStream, packBytes, 0, pixelWidth * pixelHeight);
		}
		byte[] colors = paletteColors[paletteIndex];
		byte[] alphas = paletteAlphas[paletteIndex];
		return buildImage(packBytes, pixelWidth, pixelHeight, colors, alphas, format);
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
			drawTiledImage(g, drawX, drawY, areaWidth, areaHeight, image, subImage, transform);
			return;
		}
		Image sprite = getImage(imageId, subImage);
		if (transform == 0) {
			g.drawImage(sprite, drawX, drawY, anchor);
			return;
		}
		drawImageAligned(g, sprite, drawX, drawY, anchor, transform);
	}

	public static final int getFontInfo(int fontId, int key) {
		return fontBytes[fontId][key];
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
		if ((type = fontBytes[fontId][0]) == 0) {
			return drawPlain(fontId, g, text, off, len, x, y, anchor);
		} else if (type == 1) {
			return drawStyled(fontId, g, text, off, len, x, y, anchor);
		} else {
			return instance.drawDispatch(fontId, g, text, off, len, x, y, anchor);
		}
	}

	public static final int drawText(int fontId, Graphics g, String text, int x, int y, int anchor) {
		return drawText(fontId, g, text, 0, text.length(), x, y, anchor);
	}

	public static final int charAdvance(int fontId, char ch) {
		int type;
		if ((type = fontBytes[fontId][0]) == 0) {
			return getCharWidth(fontId, ch);
		} else if (type == 1) {
			return getGlyphAdvance(fontId, ch);
		} else {
			// Subtype 0 forwards to the font numbered in byte 2, and subtype 1 uses the fixed
			// advance in byte 5. Alias chains must end in a type 0 or type 1 font, or the
			// recursion never stops.
			switch (fontBytes[fontId][1]) {
			case 0:
				return charAdvance(fontBytes[fontId][2], ch);
			case 1:
				return fontBytes[fontId][5];
			default:
				return getStateValue(fontId);
			}
		}
	}

	public static final int charSpacing(int fontId, char ch) {
		int type;
		if ((type = fontBytes[fontId][0]) == 0) {
			return 0;
		} else if (type == 1) {
			return getGlyphSpacing(fontId, ch);
		} else {
			switch (fontBytes[fontId][1]) {
			case 0:
				return charSpacing(fontBytes[fontId][2], ch);
			default:
				return 0;
			}
		}
	}

	public static final boolean hasChar(int fontId, char ch) {
		int type;
		if ((type = fontBytes[fontId][0]) == 0) {
			return false;
		} else if (type == 1) {
			if (getAltGlyphIndex(fontId, ch) != -1) {
				return true;
			} else {
				return false;
			}
		} else {
			switch (fontBytes[fontId][1]) {
			case 0:
				return hasChar(fontBytes[fontId][2], ch);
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
		if ((type = fontBytes[fontId][0]) == 0) {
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

			byte spacing = fontBytes[fontId][5];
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
			switch (fontBytes[fontId][1]) {
			case 0:
				return measureText(fontBytes[fontId][2], text, start, len);
			case 1:
				return measureRepeat(fontId, len);
			default:
				return getAuxValue(fontId);
			}
		}
	}

	public static final int getAscent(int fontId) {
		int type;
		if ((type = fontBytes[fontId][0]) == 0) {
			// Byte 6 shifts the baseline by the same offset used when drawing.
			return fonts[fontId].getBaselinePosition() + fontBytes[fontId][6];
		} else if (type == 1) {
			return getStyledAscent(fontId);
		} else {
			switch (fontBytes[fontId][1]) {
			case 0:
				return getAscent(fontBytes[fontId][2]);
			default:
				return fontBytes[fontId][4];
			}
		}
	}

	public static final int getLineHeight(int fontId) {
		int type;
		if ((type = fontBytes[fontId][0]) == 0) {
			return fonts[fontId].getHeight();
		} else if (type == 1) {
			return getStyledLineHeight(fontId);
		} else {
			switch (fontBytes[fontId][1]) {
			case 0:
				return getLineHeight(fontBytes[fontId][2]);
			default:
				return fontBytes[fontId][3];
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
		return fontBytes[fontId][0];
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
		frameOffsets = new short[glyphSetCount][];
		frameBytes = new byte[glyphSetCount][];
		animOffsets = new short[glyphSetCount][];
		animBytes = new byte[glyphSetCount][];

		for (int i = 0; i < glyphSetCount; i++) {
			pos += 2;
			j = loadGlyphRanges(i, frameBytes, frameOffsets, pos);
			pos = loadGlyphRanges(i, animBytes, animOffsets, j);
			int setCount = getLanguageCount();

			for (int l1 = 0; l1 < setCount; l1++) {
				byte entryCount = readByte(data, pos);
				pos++;

				for (int k1 = 0; k1 < entryCount; k1++) {
					if (l1 == getLanguageIndex()) {
						ch = readChar(data, pos);
						pos += 2;
						byte tempByte = readByte(data, pos);
						pos++;
						byte tempByte2 = readByte(data, pos);
						pos++;
						rangeIdx = findRange(frameOffsets[i], ch);
						// The table index is the range's data offset plus the character's distance
						// from the range's low end. For example, low 65 and offset 95 put 'C' (67)
						// at 97.
						frameBytes[i][frameOffsets[i][rangeIdx * 3 + 2] + ch - frameOffsets[i][rangeIdx * 3 + 0]] = tempByte;
						rangeIdx = findRange(animOffsets[i], ch);
						animBytes[i][animOffsets[i][rangeIdx * 3 + 2] + ch - animOffsets[i][rangeIdx * 3 + 0]] = tempByte2;
					} else {
						pos += 4;
					}
				}
			}
		}

		byte fontCount = data[pos++];
		fontOffsets = new short[fontCount][];
		fontWidths = new byte[fontCount][];

		for (int i = 0; i < fontCount; i++) {
			pos += 2;

			short dataSize = readShort(data, pos);
			pos += 2;
			fontBytes[i] = new byte[dataSize];
			System.arraycopy(data, pos, fontBytes[i], 0, dataSize);
			pos += dataSize;

			// Advance tables are loaded only for sprite fonts that set byte 10.
			if (fontBytes[i][0] == 1 && fontBytes[i][10] == 1) {
				pos = loadGlyphRanges(i, fontWidths, fontOffsets, pos);
			}
		}

		// Only the first 7 fonts are checked. The style byte packs the MIDP face (0x60), style
		// (0x07) and size (0x18) bits.
		for (int i = 0; i < 7; i++) {
			if (fontBytes[i][0] == 0) {
				byte style = fontBytes[i][1];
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

		byte[] data = fontBytes[fontId];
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

		byte[] data = fontBytes[fontId];
		isString = obj instanceof String;

		y += data[3];
		imgId = data[7];
		imgId2 = data[9];
		hasAlt = data[8] != 0;
		int lineHeight = getStyledLineHeight(fontId);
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
		args = fontBytes[fontId][11];

		if ((range = findRange(frameOffsets[args], ch)) >= 0) {
			return frameBytes[args][frameOffsets[args][range * 3 + 2] + ch - frameOffsets[args][range * 3 + 0]];
		} else {
			return -1;
		}
	}

	private static final int getAltGlyphIndex(int fontId, char ch) {
		int args, range;
		args = fontBytes[fontId][11];

		if ((range = findRange(animOffsets[args], ch)) >= 0) {
			return animBytes[args][animOffsets[args][range * 3 + 2] + ch - animOffsets[args][range * 3 + 0]];
		} else {
			return -1;
		}
	}

	private static final int getGlyphAdvance(int fontId, char ch) {
		byte[] data = fontBytes[fontId];
		short[] notdef = frameOffsets[data[11]];
		short[] roles = fontOffsets[fontId];

		// Characters outside the glyph set's lowest..highest bounds advance by zero.
		if (ch >= notdef[25] && ch <= notdef[26]) {
			int range;

			if (data[10] != 0 && (range = findRange(roles, ch)) >= 0) {
				// The per-character table stores a width that is adjusted by byte 1 and the sprite
				// width.
				return fontWidths[fontId][fontOffsets[fontId][range * 3 + 2] + ch - fontOffsets[fontId][range * 3 + 0]] - data[1] + spriteWidth(data[7]);
			} else {
				return spriteWidth(data[7]);
			}
		} else {
			return 0;
		}
	}

	private static final int getGlyphSpacing(int fontId, char ch) {
		byte[] data = fontBytes[fontId];
		short[] notdef = frameOffsets[data[11]];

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

	public static final int getGlyphHeight(int fontId) {
		byte[] data;
		return spriteHeight((data = fontBytes[fontId])[7]) - data[6];
	}

	private static final int getStyledLineHeight(int fontId) {
		byte[] data;
		return spriteHeight((data = fontBytes[fontId])[7]) + data[3] + data[4];
	}

	private static final int getStyledAscent(int fontId) {
		byte[] data;
		return spriteHeight((data = fontBytes[fontId])[7]) + data[3] + fontBytes[fontId][5];
	}

	private static final int measureRepeat(int fontId, int len) {
		byte[] data = fontBytes[fontId];
		// The first character counts byte 5 and each further one counts byte 6. For example, 8 and
		// 6 with length 3 give 20.
		return (len == 0) ? 0 : data[5] + (len - 1) * data[6];
	}

	/**
	 * Moves on to the next font whose images are loaded and builds a string of all its drawable glyphs.
	 */
	public static final void advanceScreen() {
		// Steps through the 7 fontBytes entries, recursing past any whose flag is not 1 or whose
		// images are missing. Past the last it ends at -1 with no title.
		currentScreen++;
		if (currentScreen >= 7) {
			currentScreen = -1;
			statusText = null;
			requestRepaint(true);
			return;
		}
		byte flag;
		if ((flag = fontBytes[currentScreen][0]) == 1) {
			if (getImage(fontBytes[currentScreen][7], 0) != null) {
				if (getImage(fontBytes[currentScreen][9], 0) != null) {
					short[] ranges = frameOffsets[fontBytes[currentScreen][11]];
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

					statusText = buffer.toString();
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
		if (statusText != null) {
			graphics.setColor(0x666666);
			fillRect(graphics, 0, 0, width, height);
			drawTextBox(graphics, 0, 0, width, height, statusText, currentScreen, currentScreen, 6);
		}
	}

	public final int drawDispatch(int code, Graphics graphics, Object o, int x, int y, int width, int height, int extra) {
		switch (code) {
			case 1:
				return drawWrapped(graphics, o, x, y, width, height, extra);
		}
		return 0;
	}

	public static int getStateValue(int index) {
		return 0;
	}

	public static int getAuxValue(int index) {
		return 0;
	}

	public static final int getSingleDirectionMask() {
		return getKeyMaskDefault();
	}

	public static final boolean isPressed(int key) {
		if (key >= 0) {
			if ((pressedKeys & (1L << key)) > 0) {
				return true;
			}
		} else if ((pressedNegativeKeys & (1L << -key)) > 0) {
			return true;
		}
		return false;
	}

	public static final boolean isHeld(int key) {
		if ((heldActions & (1L << key)) > 0) {
			return true;
		}
		return false;
	}

	public static final void clearHeld() {
		heldActions = 0;
	}

	public static final void clearPressed() {
		pressedKeys = 0;
		pressedNegativeKeys = 0;
	}

	public static final int getPressStamp() {
		return pressStamp;
	}

	public static final int getReleaseStamp() {
		return releaseStamp;
	}

	public static final void resetStamps() {
		pressStamp = 0;
		releaseStamp = 0;
	}

	/**
	 * Returns the press stamp negated when key is the last pressed and it was released after that,
	 * or under limit has passed since the press.
	 */
	public static final int signedStamp(int key, int limit) {
		int now = currentTime();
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
		heldActions &= (-1L ^ deferredActionReleases);
		deferredActionReleases = 0;
		pressedKeys &= (-1L ^ deferredKeyReleases);
		deferredKeyReleases = 0;
		pressedNegativeKeys &= (-1L ^ deferredNegativeKeyReleases);
		deferredNegativeKeyReleases = 0;
	}

	/**
	 * Triggered when a key is pressed.
	 */
	public static final void pressKey(int key) {
		synchronized (lock) {
			pressTick = AppTHQblob.frameTick;
			if (key == 0) {
				return;
			}
			pressStamp = currentTime();
			if (key >= 0 && key <= 63) {
				pressedKeys |= 1L << key;
				deferredKeyReleases &= ~(1L << key);
			} else if (key < 0 && key >= -63) {
				pressedNegativeKeys |= 1L << -key;
				deferredNegativeKeyReleases &= ~(1L << -key);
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
				heldActions |= 1L << code;
				deferredActionReleases &= ~(1L << code);
			}
			handleKey(key);
			if (processPendingKey()) {
				return;
			}
			if (advanceState()) {
				return;
			}
			if (code != 0) {
				if (handleKeyPress(code)) {
					return;
				}
			}
			triggerState(65);
		}
	}

	/**
	 * A release in the same tick as its press (frameTick unchanged since pressTick was taken) is
	 * only marked in the pending masks. This lets the press stay visible until clearReleased runs
	 * after the next frame. Otherwise the bits clear at once.
	 */
	public static final void releaseKey(int key) {
		synchronized (lock) {
			if (key == 0) {
				return;
			}
			releaseStamp = currentTime();
			if (AppTHQblob.frameTick > pressTick) {
				if (key >= 0 && key <= 63) {
					pressedKeys &= ~(1L << key);
				} else if (key < 0 && key >= -63) {
					pressedNegativeKeys &= ~(1L << -key);
				}
			} else {
				if (key >= 0 && key <= 63) {
					deferredKeyReleases |= 1L << key;
				} else if (key < 0 && key >= -63) {
					deferredNegativeKeyReleases |= 1L << -key;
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
				if (AppTHQblob.frameTick > pressTick) {
					heldActions &= ~(1L << code);
				} else {
					deferredActionReleases |= 1L << code;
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
		return menuScreen.getGameAction(key);
	}

	/**
	 * Collects the digits typed between '*' and '#' as hex nibbles and runs the matching code on '#'.
	 */
	private static final void handleKey(int key) {
		// Digits typed after '*' are packed as hex nibbles, not decimal, so "*878#" leaves 0x878 =
		// 2168 here. After '#' the value becomes -1; further digits keep it negative, so no code
		// can match until '*' resets it to 0.
		if (key == 42) {
			cheatCode = 0;
			return;
		}
		if (key == 35) {
			handleCheatCode(cheatCode);
			if (cheatCode == 2168) {
				toggleBuffer();
			}
			if (cheatCode == 1927) {
				if (getPageText() != null) {
					runCheck();
				}
			}
			if (cheatCode == 872) {
				advanceScreen();
			}
			cheatCode = -1;
			return;
		}
		if (key >= 48 && key <= 57) {
			cheatCode <<= 4;
			cheatCode |= key - 48;
		}
	}

	/**
	 * A missing store, an empty store or any exception all fall back to resetRecord. Record 1 is
	 * read into the shared data buffer.
	 */
	public static final void loadRecord(String name) {
		RecordStore store = null;
		try {
			if ((store = RecordStore.openRecordStore(name, false)) == null) {
				resetRecord(name);
				return;
			}
			if (store.getNumRecords() == 0) {
				store.closeRecordStore();
				resetRecord(name);
				return;
			}
			store.getRecord(1, data, 0);
			readRecord(name, data, 0);
			store.closeRecordStore();
		} catch (Exception e) {
			try {
				store.closeRecordStore();
			} catch (Exception e2) {
			}
			resetRecord(name);
		}
	}

	/**
	 * Record 1 is added on first save and overwritten later. Failures are ignored.
	 */
	public static final void saveRecord(String name) {
		RecordStore store = null;
		try {
			int start = 0;
			int length = writeRecord(name, data, start);
			store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, start, length);
			} else {
				store.setRecord(1, data, start, length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			try {
				store.closeRecordStore();
			} catch (Exception e2) {
			}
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
		return frameData[frame][(row * tableColumns[frame]) + col];
	}

	public static final int getTableRowCount(int frame) {
		return frameData[frame].length / tableColumns[frame];
	}

	/**
	 * Layout after a 3-byte header: a table count, then per table a column count, one byte width
	 * per column, a 2-byte unsigned row count, and row-major values. Counts are signed bytes, so
	 * they must stay within 0..127.
	 */
	public static final void loadTables() {
		AppTHQblob.readResourceBytes("/db");
		int pos = 3;
		frameData = new int[AppTHQblob.data[pos++]][];
		tableColumns = new int[frameData.length];
		for (int i = 0; i < frameData.length; ++i) {
			byte[] bs = new byte[AppTHQblob.data[pos++]];
			for (int j = 0; j < bs.length; ++j) {
				bs[j] = AppTHQblob.data[pos++];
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
			tableColumns[i] = bs.length;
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
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * HCENTER (1) and VCENTER (2) are turned into LEFT and TOP with the offset applied by hand.
	 * Transforms above 3 rotate by 90 degrees, so width and height trade places.
	 */
	public static final void drawImageAligned(Graphics graphics, Image image, int x, int y, int anchor, int transform) {
		int width = image.getWidth();
		int height = image.getHeight();
		if ((anchor & 1) != 0) {
			anchor = (anchor & -2) | 4;
			x -= (transform > 3 ? height : width) >> 1;
		}
		if ((anchor & 2) != 0) {
			anchor = (anchor & -3) | 16;
			y -= (transform > 3 ? width : height) >> 1;
		}
		graphics.drawRegion(image, 0, 0, width, height, transform, x, y, anchor);
	}

	/**
	 * max keeps cols at least 1 when the image is narrower than a tile. Tiles are numbered
	 * row-major: a 64-wide image with 16x16 tiles puts index 5 at (16, 16). y wraps by image
	 * height.
	 */
	public static final void drawTiledImage(Graphics graphics, int x, int y, int tileW, int tileH, Image image, int index, int transform) {
		int total = max(tileW, image.getWidth());
		int height = image.getHeight();
		int cols = total / tileW;
		graphics.drawRegion(image, (index % cols) * tileW, ((index / cols) * tileH) % height, tileW, tileH, transform, x, y, 20);
	}

	/**
	 * Pixels go into the shared pixelBuffer array, which must hold width * height ints.
	 */
	public static final Image buildImage(byte[] indexed, int width, int height, byte[] palette, byte[] alphaTable, int transform) {
		boolean swap = fillPixels(pixelBuffer, indexed, width, height, palette, alphaTable, transform);
		return Image.createRGBImage(pixelBuffer, swap ? height : width, swap ? width : height, true);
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
		if (((color = graphics.getColor() | 0xff000000) & 0x00ffffff) == (keyColor & 0x00ffffff)) {
			color = keyColor;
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
		keyColor = color;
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
		timerTask = new FrameTimerTask();
		timer.schedule(timerTask, frameRate, frameRate);
	}

	public final void stopTimerTask() {
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}

	public final void cancelTimerTask() {
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}

	/**
	 * Input cleanup runs before drawing and is skipped while a dialog is open, so deferred
	 * releases survive until it closes.
	 */
	public static void renderFrame(Graphics graphics, int width, int height) {
		if (!isDialogOpen()) {
			refreshDisplay();
			saveState();
			clearReleased();
		}
		setClip(graphics, 0, 0, width, height);
		drawScreen(graphics);
		processPendingKey();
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
			if (showIfSet(0)) {
				return true;
			}
			return showIfSet(5);
		}
		else if (key == -7) {
			if (showIfSet(1)) {
				return true;
			}
			return showIfSet(3);
		}
		else if (key == 0) {
			return showIfSet(3);
		}
		return false;
	}

	public static String getPageText() {
		return languageCode;
	}

	public static int getLanguageIndex() {
		return savedOption;
	}

	public static int getLanguageCount() {
		return selectedItem;
	}

	/**
	 * The record is saved before cached strings are dropped. The drop happens only when a page was
	 * already set.
	 */
	public static void selectLanguage(int level) {
		int wasNull = getPageText() == null ? 1 : 0;
		setLanguageIndex(level);
		saveRecord("blobla");
		if (wasNull == 0) {
			loadStringOffsets();
			invalidate();
			for (int i = 0; i < texts.length; ++i) {
				texts[i] = null;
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

	public static String getBuiltinExitText() {
		return splitPart("Exit,Been.,Salir,Quit.,Esci", indexOfLanguage("en,de,es,fr,it", getPageText()), ',');
	}

	public static String getBuiltinSelectText() {
		return splitPart("Select,W\u00e4hlen,Selec.,S\u00e9lect.,Selez.", indexOfLanguage("en,de,es,fr,it", getPageText()), ',');

	}

	public static final String getLanguageName(int index) {
		return splitPart("English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano", indexOfLanguage("en,de,es,fr,it", splitPart(languageCodes, index, ',')), ',');
	}

	public static String[] getLanguageNames() {
		final String[] names = new String[selectedItem];
		for (int i = 0; i < selectedItem; ++i) {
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
		if ((appProperty = instance.getAppProperty("Multi-Language-Options")) == null) {
			languageCodes = "en,de,es,fr,it";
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
		languageCodes = buffer.toString();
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
		savedOption = -1;
	}

    /**
     * Wraps around: any negative index selects the last page and any index past the end selects
     * the first.
     */
    public static void setLanguageIndex(int index) {
        if (index < 0) {
            index = selectedItem - 1;
        }
        if (index >= selectedItem) {
            index = 0;
        }
        savedOption = index;
        languageCode = splitPart(languageCodes, savedOption, ',');
    }

    /**
     * -1 means no page is selected.
     */
    public static void resetPageIndex() {
        savedOption = -1;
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
        curWidth = 'i' == alignTag ? 24 : 0;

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
                } else if (0 <= curWidth && curWidth < maxWidth) {
                    index++;
                }
            }
        }

        // When the line stops early, trailing blanks are swallowed into this line; otherwise it
        // backs up to just past the last break point. With no break point the word is cut where it
        // overflowed.
        if (!done && index < length) {
            if ((ch = text.charAt(index)) == ' ' || ch == '\t') {
                while (index < length && ((ch = text.charAt(index)) == ' ' || ch == '\t')) {
                    index++;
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
            runThreadTask(index);
        } catch (Exception ex) {
        }
        synchronized (threads) {
            if (!isThreadStale(index)) {
                clearThread(index);
            }
        }
    }

    public void destroyApp(boolean unconditional) {
        cancelTimerTask();
    }

    public void startApp() {
        startGame();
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

    public static final Effect getScreenEffect() {
        int index;
        // The packed state keeps a kind in the low byte (1 means an effect is selected), the
        // effect slot in bits 8 to 15 and a label index in bits 16 to 23.
        if (((index = getFrameValue(0, getScreen(), 2)) & 0xff) != 1) {
            return null;
        }
        return effects[index >> 8 & 0xff];
    }

    public static final void updateSelectedItem() {
        Effect item;
        setKeyAction(item = getScreenEffect());
        int index = getFrameValue(0, getScreen(), 2) >> 16 & 0xff;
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
        if (alignTag != 0) {
            if (alignTag == 'c') {
                flags = (flags | 0x1) & ~0xc;
            } else {
                flags = (flags | 0x4) & ~0x9;
                if (alignTag == 'i') {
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
                alignTag = 0;
                return;
            }
            char tag;
            if (ch == '}' && i > 1 && text.charAt(i - 2) == '{'
                    && ((tag = text.charAt
                    (i - 1)) == 'l'
                    || tag == 'c' || tag == 'i')) {
                alignTag = tag;
                return;
            }
        }

        alignTag = 0;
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
        switch (getScreen()) {
            case 10:
                return versionText();

            case 11:
                return getPendingText();

            case 14:
                return pageHeader();

            case 21:
                return buildStatusLine();

            case 32:
                return helpPageText();

            case 34:
                return describeFlags();

            case 43:
                return getMenuText();

            case 45:
                return getBackText();

            case 51:
                return getStatusText();

            case 54:
                return describeEntries();

            case 55:
                return getExitText();

            case 60:
                return getLabel2();

            case 65:
                return infoPageText();

            case 69:
                return describeEntries();

        }
        return null;
    }

    public static final int getSelectionValue() {
        switch (getScreen()) {
            default:
                return getSelectedItem();

            case 31:
                return lastKey;

            case 33:
                return lastKey;

            case 35:
                return keyState;

        }
    }

    /**
     * Slots are reset only when the value really changes; setting the same value again keeps them.
     */
    public static final void setSelectionValue(int value) {
        int previous = getSelectionValue();
        switch (getScreen()) {
            default:
                setSelectedItem(value);
                break;
            // States 31 and 33 share count, so the selection carries over between them.
            case 31:
                lastKey = value;
                break;
            case 33:
                lastKey = value;
                break;
            case 35:
                keyState = value;
                break;
        }
        if (value != previous) {
            resetSlots();
        }
    }

    public static final int getItemCount() {
        switch (getScreen()) {
            default:
                return getMenuItemCount();

            case 31:
                return visibleRows();

            case 33:
                return visibleRows();

            case 35:
                return getLanguageCount();

        }
    }

    public static final String getItemText(int index) {
        switch (getScreen()) {
            default:
                return getMenuItemText(index);

            case 31:
                return pageTitle(index);

            case 33:
                return pageTitle(index);

            case 35:
                return getIconName(index);

        }
    }

    public final void runThreadTask(int action) {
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
        loadStringOffsets();
        // Keeps the loading phase running until 9 seconds have passed.
        for (int delay = 9000 - currentTime(); delay >= 100; delay =
                9000 - currentTime()) {
            try {
                Thread.sleep(delay);
            } catch (Exception ex) {
            }
        }
        // The state change is made under lock, so it never lands in the middle of an update or
        // paint.
        synchronized (lock) {
            setPendingKey(68);
            return;
        }
    }

    public static final void loadSplashImages() {
        splashImages = new Image[3];
        for (int i = 0; i < 3; i++) {
            splashImages[i] = loadImageFile(new StringBuffer().append("/splash").append(i + 1).append(".png").toString());
        }
        initBlockTables();
    }

    /**
     * Each splash stays for 3 s and the last (index 2) stays until something else takes over. The
     * previous image is dropped as soon as the next one shows, to free memory.
     */
    public static final void updateSplash() {
        int now = currentTime();
        int splash = splashIndex;
        if (now - splashStartTime > 3000 && splash < 2) {
            splash++;
        }
        // The screen is redrawn only when a frame is pending or the splash has changed.
        if (screenChanged()
                || splash != splashIndex) {
            drawSplashFrame(splash);
            // Anchor 3 is HCENTER|VCENTER, so (120, 160) centers the image on the 240x320 screen.
            screenGraphics.drawImage(splashImages[splash],
                    0x78, 0xa0, 3);
            if (splashIndex != splash) {
                splashIndex = splash;
                splashStartTime = now;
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
            frameTick++;
            update();
        }
    }

    public static final void refreshMenu() {
        synchronized (lock) {
            menuScreen.refresh();
        }
    }

    public static final void suspendRendering() {
        synchronized (lock) {
            stopRendering();
        }
    }

    public static final void showLoadingScreen() {
        LoadingScreen loadingScreen = new LoadingScreen();
        setErasing(true);
        display.setCurrent(loadingScreen);

        try {
            Thread.sleep(150L);

        } catch (InterruptedException ex) {
        }
        display.setCurrent(menuScreen);

        try {
            Thread.sleep(150L);

        } catch (InterruptedException ex) {
        }
        setErasing(false);
    }

    /**
     * Layers are drawn back to front, all under lock so the state cannot change partway through a
     * frame.
     */
    public static final void paintFrame(Graphics graphics, int x, int y) {
        synchronized (lock) {
            renderFrame(graphics, x, y);
            if (isDialogOpen()) {
                drawSoftKeyBar(graphics);
            }
            drawPageText(graphics, x, y);
            paintResult(graphics, x, y);

        }
    }

	private static final void drawSoftKeyBar(Graphics graphics) {
		int barHeight = max(44, 106);
		graphics.setColor(0);
		fillRect(graphics, 0, 320 - barHeight, 240, barHeight);
		graphics.setColor(13421772);
		drawLine(graphics, 1, 320 - barHeight + 2, 238, 320 - barHeight + 2);
		graphics.setFont(getDefaultFont());
		// Anchor 17 is TOP|HCENTER and 36 is BOTTOM|LEFT; the coordinates assume a 240 by 320
		// screen.
		graphics.drawString(getPausedText(), 120, 320 - barHeight + 6, 17);
		graphics.drawString(getResumeText(), 2, 318, 36);
	}

	public static final boolean isRunning() {
		if (runState == 2) {
			return true;
		}
		return false;
	}

	public static final void pauseAll(boolean lostFocus) {
		clearHeld();
		clearPressed();
		if (runState == 2) {
			runState = 1;
			pauseClock();
			instance.stopTimerTask();
			pauseAll();
			requestRepaint(true);
			menuScreen.refresh();
		}
	}

	public static final void setErasing(boolean stillErasing) {
		erasing = stillErasing;
	}

	public static final void resumeAll() {
		// The first resume after the flag was set is swallowed
		if (erasing) {
			setErasing(false);
			return;
		}
		if (runState == 1) {
			runState = 2;
			clearHeld();
			clearPressed();
			resumeAudio();
			requestRepaint(true);
			resumeClock();
			instance.startFrameTask();
			menuScreen.refresh();
		}
	}

	public final void runFrame() {
		synchronized (lock) {
			updateClock();
			updateFrame();
			// Screen 39 is updated but not drawn.
			if (getScreen() == 39) {
				return;
			}
			refreshMenu();
		}
	}

	public final void startGame() {
		synchronized (lock) {
			// runState is 0 before start, 1 paused and 2 running.
			if (runState == 0) {
				runState = 2;
				init(this);
				loadResources();
				loadSettings();
				// The state is set to running first because pauseAll acts only when running; the
				// game therefore starts paused, and a later resumeAll restarts the clock.
				pauseAll(true);
				display.setCurrent(menuScreen);
				startLoop();
			}
		}
	}

	public static final int currentTime() {
		return clock.time;
	}

	public static final int screenProgress() {
		// Capped at the screen's duration: with start 1000, end 3000 and time 3500 this gives
		// 2000, while screenTimeLeft gives 0.
		return min(currentTime() - screenStartTime, screenDeadline - screenStartTime);
	}

	public static final int screenTimeLeft() {
		return max(screenDeadline - currentTime(), 0);
	}

	public static final int screenDuration() {
		return screenDeadline - screenStartTime;
	}

	public static final int getScreen() {
		return screenId;
	}

	public static final Clock gameClock() {
		return clock;
	}

	// -128 marks an empty soft key slot
	public static final String leftSoftKeyLabel() {
		int command;
		// The left label falls back from slot 0 to slot 5, the right one from slot 1 to slot 3.
		if ((command = soundIds[0]) == -128) {
			command = soundIds[5];
		}
		if (command == -128) {
			return null;
		}
		return getString(command);
	}

	public static final String rightSoftKeyLabel() {
		int command;
		if ((command = soundIds[1]) == -128) {
			command = soundIds[3];
		}
		if (command == -128) {
			return null;
		}
		return getString(command);
	}

	public static final boolean show(int index) {
		int state;
		if ((state = soundIds[index]) == -128) {
			return false;
		}
		triggerState(state);
		return true;
	}

	public static final int getMenuItemCount() {
		return listedCellCount;
	}

	public static final int getSelectedItem() {
		return screenSelections[screenId];
	}

	public static final void setSelectedItem(int item) {
		screenSelections[screenId] = item;
		requestRepaint(true);
	}

	public static final String getMenuItemText(int index) {
		return getString(listedCells[index]);
	}

	public static final int getMenuItem(int index) {
		// Past the last item this returns -128, the same empty marker used for soft keys.
		if (listedCellCount <= index) {
			return -128;
		}
		return listedCells[index];
	}

	public static final void requestRepaint(boolean full) {
		repaintRequested = true;
		// The full flag is sticky: a later partial request does not clear a pending full one.
		fullRepaintRequested = fullRepaintRequested || full;
	}

	private static final boolean needsRedraw() {
		// A nonzero entry in table 0, column 1, marks an animated screen, which is redrawn even
		// without a request.
		int animated = (getFrameValue(0, screenId, 1) & 0xff) != 0 ? 1 : 0;
		if (!repaintRequested && animated == 0 && !isRunning()) {
			return false;
		}
		return true;
	}

	public static final boolean shouldRepaintContinuously() {
		if (!fullRepaint && !isRunning()) {
			return false;
		}
		return true;
	}

	public static final void pauseClock() {
		clock.pause();
	}

	public static final void resumeClock() {
		clock.resume();
	}

	public static final void updateClock() {
		clock.update();
	}

	public static final void setKeyAction(Effect keyAction) {
		AppTHQblob.currentEffect = keyAction;
	}

	// Keeps a chain of parent screens so that a back step can return along it
	private static final void changeScreen(int target, boolean back) {
		int previous = AppTHQblob.screenId;
		if (!back) {
			// A parent already set on the target means it is on the chain, so the links from the
			// current screen back to it are cleared; the walk also stops at 0, the end of the
			// chain.
			if (parentScreens[target] != 0) {
				int next;
				for (int s = previous; s != target && s != 0; s = next) {
					next = parentScreens[s];
					parentScreens[s] = 0;
				}
			} else {
				// Otherwise the current screen becomes the target's parent, which the -4
				// transition later returns to.
				parentScreens[target] = previous;
			}
		} else {
			// A back step drops the current screen's link so it is not returned to again.
			parentScreens[previous] = 0;
		}
		// changingScreen is true only while the old screen is left and the new one entered.
		changingScreen = true;
		closeSlot();
		AppTHQblob.screenId = target;
		loadSlotBlock();
		changingScreen = false;
		// A full repaint is asked for only when the screen really changed.
		requestRepaint(previous != target);
	}

	private static final boolean showIfSet(int index) {
		if (soundIds[index] != -128) {
			show(index);
			clearPressed();
			return true;
		}
		return false;
	}

	public static final boolean handleKeyPress(int key) {
		// Key 8 uses soft key slot 5 and key -8 slot 4 when set; any other key is looked up as the
		// negated key code.
		if (key == 8 && showIfSet(5)) {
			return true;
		}
		if (key == -8 && showIfSet(4)) {
			return true;
		}
		if (triggerState(-key)) {
			return true;
		}
		return false;
	}

	public static final void setPendingKey(int key) {
		AppTHQblob.pendingKey = key;
	}

	public static final boolean processPendingKey() {
		if (pendingKey != -1) {
			return triggerState(pendingKey);
		}
		return false;
	}

	// A command entry holds a condition in bits 0-7, an action in bits 8-15
	// and the transition in the bits above
	public static final boolean triggerState(int command) {
		// Clearing the queued key first means a pending key fires at most once, even if the action
		// below queues a new one.
		pendingKey = -1;
		// On screens 31, 33 and 35 any command advances the cycle before it is handled; the entry
		// is reselected only when the position actually moved.
		if (cycleItemCount > 0) {
			int previous = AppTHQblob.cycleIndex;
			switch (AppTHQblob.screenId) {
				case 31:
				case 33:
				case 35:
					AppTHQblob.cycleIndex = moveIndexByKey(AppTHQblob.cycleIndex, cycleItemCount, true);
					break;
				default:
					break;
			}
			if (AppTHQblob.cycleIndex != previous) {
				requestRepaint(true);
				setSelectionValue(AppTHQblob.cycleIndex);
			}
		}
		// A registered key action takes the command ahead of the table lookup, and syncActiveSlot
		// runs after it.
		if (currentEffect != null && currentEffect.getKey() == command) {
			currentEffect.perform();
			syncActiveSlot();
			return true;
		}
		int previousScreen = AppTHQblob.screenId;
		int entry;
		// The low byte of the looked-up entry is the condition; when it fails the command counts
		// as unhandled and no action runs.
		if (!checkCondition((entry = getSlotValue(command)) & 0xff)) {
			return false;
		}
		runAction(entry >> 8 & 0xff);
		// The transition applies only when the action left the screen unchanged, so an action that
		// opens another screen overrides the table's target.
		if (previousScreen == AppTHQblob.screenId) {
			// The signed shift keeps negative targets such as -1 to -4 intact for applyTransition.
			return applyTransition(entry >> 16);
		}
		return false;
	}

	private static final void runAction(int action) {
		switch (action) {
			case 1:
				resetStamps();
				resetScores();
				clearObjects();
				resetScrollDelta();
				initSlots();
				resetSparkles();
				resetScroll();
				resetTool();
				resetSparkles();
				return;
			case 2:
				{
					startLoading(8, 0);
					return;
				}
			case 3:
				{
					hasProgress = true;
					startLoading(3, 1);
					return;
				}
			case 4:
				{
					hasProgress = true;
					startLoading(5 | memoryFlags(), 8);
					return;
				}
			case 5:
				resetAll3();
				active = false;
				queueFadeIn(1000);
				queueFadeOut(1000);
				return;
			case 6:
				{
					resetAll3();
					active = false;
					queueFadeIn(1000);
					queueFadeOut(1000);
					stopTool();
					return;
				}
			case 7:
				showHelp();
				return;
			case 8:
				{
					try {
						// platformRequest returns true when the MIDlet must exit before the
						// request can be handled; the flag records that.
						soundOn = instance.platformRequest(titleText);
					} catch (ConnectionNotFoundException ex) {
						// The flag keeps its value when the request cannot be handled
					}
					break;
				}
			case 9:
				{
					clearPending();
					initFireworks();
					clearPending();
					return;
				}
			case 10:
				vibrateOn = false;
				return;
			case 11:
				vibrateOn = true;
				return;
			case 12:
				return;
			case 13:
				{
					startLoading(1, 2);
					return;
				}
			case 14:
				setEnabledAll(true);
				return;
			case 15:
				setEnabledAll(false);
				return;
			case 16:
				{
					int delta;
					int item;
					if ((delta = dirX(getKeyMask())) != 0 && (item = getMenuItem(getSelectedItem())) == 30) {
						int next;
						// Themes wrap within 0 to 4: stepping up from 4 gives 0 and down from 0
						// gives 4. Only menu item 30 reacts to the step.
						if ((next = getVolumeOne() + delta) >= 5) {
							next = 0;
						}
						if (next < 0) {
							next = 4;
						}
						queueLevelOne(next);
						queueLevelTwo(next);
						queueLevelZero(next);
						setPendingKey(66);
						clearHeld();
						requestRepaint(true);
					}
					return;
				}
			case 17:
				{
					startLoading(3, 0);
					return;
				}
			case 18:
				hasProgress = false;
				if (startLoading(getCurrentKey(), 16)) {
					clearPending();
				}
				return;
			case 19:
				{
					startLoading(getCurrentKey(), 1);
					return;
				}
			case 20:
				{
					int value;
					if ((value = getSingleDirectionMask()) == 8) {
						pointerX = moveIndex(pointerX, 4, true, -1);
						resetSlots();
						break;
					}
					if (value == 2) {
						pointerX = moveIndex(pointerX, 4, true, 1);
						resetSlots();
					}
					return;
				}
			case 21:
				{
					int value;
					if ((value = getSingleDirectionMask()) == 8) {
						pointerY = moveIndex(pointerY, 4, true, -1);
						resetSlots();
						break;
					}
					if (value == 2) {
						pointerY = moveIndex(pointerY, 4, true, 1);
						resetSlots();
					}
					return;
				}
			case 22:
				{
					try {
						pageScrollDown = instance.platformRequest(pageText);
					} catch (ConnectionNotFoundException ex) {
						// The flag keeps its value when the request cannot be handled
					}
					break;
				}
			case 23:
				showInfo();
				return;
			case 24:
				clearPending();
				return;
			case 25:
				{
					startLoading(getCurrentKey(), 32);
					return;
				}
			case 26:
				{
					startLoading(getCurrentKey(), 0);
					return;
				}
			case 27:
				resetAll3();
				restartTool();
				return;
			case 28:
				{
					setSelectionValue(getLanguageIndex());
					return;
				}
			case 29:
				{
					selectLanguage(savedOption);
					return;
				}
			case 30:
				{
					int step;
					if ((step = dirY(getKeyMask())) != 0) {
						setLanguageIndex(savedOption + step);
						clearPressed();
						clearHeld();
						requestRepaint(true);
					}
					return;
				}
			case 31:
				splashImages = null;
				return;
			case 32:
				gameMode = 0;
				return;
			case 33:
				pointerY = 0;
				pointerX = 0;
				gameMode = 0;
				return;
			case 34:
				{
					if (bonusCollected[0]) {
						setSelectedItem(1);
					}
					return;
				}
			case 35:
				menuY = 0;
				timerState = 1;
				initLevelState();
				initMoves();
				if (menuClock == null) {
					// The level clock is created once from the game clock and reused; cases 36, 37
					// and 39 use it without a null check, so this case must have run first.
					menuClock = new Clock(gameClock());
				}
				menuClock.pause();
				return;
			case 36:
				menuClock.resume();
				// timerState is 0 stopped, 1 paused, 2 running.
				timerState = 2;
				return;
			case 37:
				menuClock.pause();
				timerState = 1;
				return;
			case 38:
				// The guard makes stopping the level happen only once.
				if (timerState != 0) {
					releaseBuffers();
					timerState = 0;
					menuClock.update();
				}
				return;
			case 39:
				menuClock.update();
				tick(true);
				return;
			case 40:
				finishRound(false);
				return;
			case 41:
				{
					if (timerState != 0) {
						releaseBuffers();
						timerState = 0;
						menuClock.update();
					}
					finishRound(true);
					tutorialDone = false;
					return;
				}
			case 42:
				pathTimer = getTime();
				pathActive = false;
				pathLoop = false;
				setTool(2);
				promptVisible = false;
				if (pathMode[pathCount] == 3) {
					cursorTimer = 0;
					// The spawn tile code minus 85 indexes pathSpeed; the first pass fills free
					// matching cells until the remaining count reaches 0.
					int remaining = pathSpeed[pathStep[pathCount] - 85] - countObjectsOfType(pathCount);
					for (int x = 0; x < mapWidth && remaining > 0; x++) {
						for (int y = 0; y < mapHeight && remaining > 0; y++) {
							if (getTile(x, y) == pathStep[pathCount] && getObjectAt(x, y) == null) {
								spawnTimed((byte) (9 + pathDir[pathCount]), x, y, pathStep[pathCount] - 85);
								remaining--;
							}
						}
					}
					if (remaining > 0) {
						for (int x = 0; x < mapWidth && remaining > 0; x++) {
							for (int y = 0; y < mapHeight && remaining > 0; y++) {
								if (getTile(x, y) == pathStep[pathCount]) {
									int freeX = x;
									int freeY = y;
									boolean stepX = false;
									while (isCellBlocked(freeX, freeY) || getObjectAt(freeX, freeY) != null) {
										if (stepX) {
											freeX = moveIndex(freeX, mapWidth, true, 1);
										} else {
											freeY = moveIndex(freeY, mapHeight, true, 1);
										}
										stepX = !stepX;
									}
									spawnTimed((byte) (9 + pathDir[pathCount]), freeX, freeY, pathStep[pathCount] - 85);
									remaining--;
								}
							}
						}
					}
					break;
				}
				switch (pathMode[pathCount]) {
					case 0:
						cursorIndex = 0;
						for (int i = 0; i < 8; i++) {
							int position;
							// Target entries are positions offset by 69; a value below 69 ends the
							// list early, so at most 8 targets are flagged.
							if ((position = objectData[pathCount][i] - 69) < 0) {
								return;
							}
							addSlot(blobSizes[position], blobStates[position], 15319296, true, i);
							spawnEffect((byte) 8, blobSizes[position], blobStates[position], i);
						}
						return;
					case 1:
						cursorTimer = 0;
						// The target tile code minus 29 indexes pathWait.
						pathY[pathCount] = pathWait[pathX[pathCount] - 29];
						for (int x = 0; x < mapWidth; x++) {
							for (int y = 0; y < mapHeight; y++) {
								byte tile;
								if ((tile = getTile(x, y)) == pathX[pathCount]) {
									setTile(x, y, tile);
									addSlot(x, y, 16121856, true, -1);
								}
							}
						}
						break;
					case 2:
						cursorTimer = 0;
						return;
					default:
						break;
				}
				return;
			case 43:
				cancelMove();
				return;
			case 44:
				initMoves();
				return;
			case 45:
				clearPressed();
				clearHeld();
				return;
			case 46:
				{
					startLoading(17, 0);
					return;
				}
			case 47:
				updateScroll(getSingleDirectionMask());
				requestRepaint(true);
				return;
			case 48:
				resetScroll();
				itemsChanged = false;
				return;
			case 49:
				changeDifficulty(getSingleDirectionMask());
				return;
			case 50:
				itemsShown = false;
				return;
			case 51:
				clearPending();
				initFireworks();
				return;
			case 52:
				gameMode = 2;
				selectLastCell();
				return;
			case 53:
				// A negative messageIndex means no stage has run yet, so no duration is added before
				// the first one.
				if (messageIndex >= 0) {
					messageCount += tutorialIds[messageIndex];
				}
				messageIndex++;
				messageTimes[messageIndex] = currentTime();
				resetSlots();
				return;
			case 54:
				// After 5000 ms in a stage, key 73 is queued if a following stage exists within
				// the 11 and its event is not -1.
				if (currentTime() - messageTimes[messageIndex] >= 5000 && messageIndex + 1 < 11 && messageQueue[messageIndex + 1] != -1) {
					setPendingKey(73);
				}
				return;
			case 55:
				starCount = randomMod(240);
				starTotal = randomMod(213);
				starBonus = currentTime() + randomMod(1000);
				timeBonusScore = (starCount + randomMod(240)) % 240;
				// The end point wraps inside the 240 by 213 area: y 150 with an extra 20 gives
				// (150 + 106 + 20) % 213 = 63.
				moveBonusScore = (starTotal + 106 + randomMod(53)) % 213;
				comboBonusScore = starBonus + 1000;
				initFireworks();
				return;
			case 56:
				initFireworks();
				return;
			case 57:
				clearPending();
				return;
			case 58:
				queueSlotCommand(levelWon ? 4 : 0, 100, 1000);
				textY = 4;
				return;
			case 59:
				setEnabledAll(!isAnyEnabled());
				requestRepaint(true);
				return;
			case 60:
				showMenuItem(getSingleDirectionMask());
				return;
			case 61:
				volume = 0;
				return;
			case 62:
				tutorialDone = false;
				selectedWorld = 0;
				selectedLevel = 0;
				totalScore = 0;
				selectedSlot = 0;
				return;
			case 63:
				gameMode = 1;
				selectLastCell();
				return;
			case 64:
				pointerX = selectedWorld;
				pointerY = selectedLevel;
				return;
			case 65:
				pageIndex = boardStep;
				break;
			default:
				break;
		}
	}

	// 255 means no sound
	private static final void playSoundIfAny(int sound) {
		if (sound == 255) {
			return;
		}
		playSound(sound);
	}

	private static final void selectMenuItem() {
		// The selection is kept per screen, indexed by the current screen number.
		int item = screenSelections[screenId];
		triggerState(listedCells[item]);
	}

	// Targets below 75 are screens, 75 and above are scripts
	private static final boolean applyTransition(int target) {
		// 0 means no transition and reports the command as unhandled; -3 reports it handled
		// without doing anything.
		if (target == 0) {
			return false;
		}
		if (target == -3) {
			return true;
		}
		if (target == -2) {
			// -2 runs the command of the item selected on this screen.
			selectMenuItem();
		} else if (target == -1) {
			exitApp();
		} else if (target == -4) {
			// -4 returns to the parent recorded by changeScreen.
			changeScreen(parentScreens[screenId], true);
		} else if (target >= 75) {
			runScript(target);
		} else {
			changeScreen(target, false);
		}
		return true;
	}

	private static final void exitApp() {
		screenId = 0;
		saveSettings();
		// destroyApp is called directly because notifyDestroyed does not call it.
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}

	// Runs the first entry of the script whose condition holds
	private static final void runScript(int target) {
		// Table 2 gives the script's first row in table 3; rows are tried in order from there.
		int row = getFrameValue(2, target - 75, 0);
		while (true) {
			int entry;
			if (checkCondition((entry = getFrameValue(3, row, 0)) & 0xff)) {
				runAction(entry >> 8 & 0xff);
				applyTransition(entry >> 16);
				return;
			}
			row++;
		}
	}

    // Codes above 127 negate the condition selected by the low seven bits.
    private static final boolean checkCondition(int code) {
        // Only the low seven bits pick a case. Codes with no case (0 and 25 to 127) leave the
        // result true, so an unconditional code 0 passes and 128 fails.
        boolean result = true;
        switch (code & 0x7F) {
            case 1:
                result = soundOn;
                break;
            case 2:
                result = !restrictedMode && !bonusCollected[0];
                break;
            case 3:
                // Each row starts at index row * 4 in the flag arrays. For example, row 2 reads
                // index 8.
                result = gameMode == 2 ? bonusSeen[pointerX << 2] : bonusCollected[pointerX << 2];
                break;
            case 4:
                result = checkCell(pointerY);
                break;
            case 5:
                result = pageScrollUp;
                break;
            case 6:
                result = getLanguageCount() > 1;
                break;
            case 7:
                result = getSelectionValue() != getLanguageIndex();
                break;
            case 8:
                // This case has side effects. It resets the level, recounts pages and may select a
                // page. It returns false once a page is chosen, and true when the menu must be
                // shown for the user to pick one.
                loadLanguages();
                selectedItem = countFields(languageCodes);
                // Setting mode to -1 before loading lets the check below tell a value in range,
                // which picks that page directly, from none at all.
                savedOption = -1;
                if (selectedItem == 1) {
                    setLanguageIndex(0);
                    result = false;
                } else {
                    loadRecord("blobla");
                    if (savedOption >= 0 && savedOption < selectedItem) {
                        setLanguageIndex(savedOption);
                        result = false;
                    } else {
                        resetMode();
                        if (savedOption == -1) {
                            setLanguageIndex(0);
                        }
                        result = true;
                    }
                }
                break;
            case 9:
                result = gameMode == 2;
                break;
            case 10:
                result = !bonusCollected[0];
                break;
            case 11:
                result = vibrateOn;
                break;
            case 12:
                result = levelWon;
                break;
            case 13:
                result = Effect.isFinished();
                break;
            case 14:
                result = !vibrateOn && Effect.isFinished();
                break;
            case 15:
                result = !levelWon && gameMode == 1;
                break;
            case 16:
                // The bound check comes first so index 11 is never read. An entry of -1 marks no
                // following bonus.
                result = messageIndex + 1 < 11 && messageQueue[messageIndex + 1] != -1;
                break;
            case 17:
                result = false;
                // Only the first 16 hit flags are scanned. Any true one makes the result true.
                for (int i1 = 0; i1 < 16; i1++) {
                    if (seenItems[i1]) {
                        result = true;
                        break;
                    }
                }
                break;
            case 18:
                result = restrictedMode;
                break;
            case 19:
                result = gameMode == 0;
                break;
            case 20:
                result = pointerX == 3 && pointerY == 3;
                break;
            case 21:
                result = tutorialDone;
                break;
            case 22:
                result = selectedLevel == 0 && selectedWorld == 0;
                break;
            case 23:
                result = gameMode == 1 && selectedLevel == 0;
                break;
            case 24:
                result = gameOver;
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
        frameStartTime = currentTime();

        // fullRepaint takes the previous fullRepaintRequested and is cleared again after painting, so it is true only
        // during this paint.
        if (needsRedraw()) {
            repaintRequested = false;
            fullRepaint = fullRepaintRequested;
            fullRepaintRequested = false;

            paint(graphics);

            // The slot picks the overlay drawn over the base paint. Slots without a case draw
            // nothing extra.
            switch (screenId) {
                case 1:
                    fillWithColor(16777215);
                    drawStatusLines(false);
                    break;
                case 2:
                    drawLoadingScreen(getString(1));
                    break;
                case 3:
                    drawDialog(getString(5), true, true);
                    break;
                case 4:
                    drawLoadingScreen("");
                    break;
                case 5:
                    drawLoadingScreen(getString(1));
                    break;
                case 6:
                    drawLoadingScreen(getString(3));
                    break;
                case 7:
                    drawDialog(getString(5), true, true);
                    break;
                case 8:
                    drawFullStatus(true, true);
                    drawListScreen(null, false);
                    if (restrictedMode) {
                        drawCaption(getString(282), true, true);
                    }
                    break;
                case 9:
                    drawFullStatus(true, true);
                    drawListScreen(null, false);
                    break;
                case 10:
                    drawDialog(getString(282), true, true);
                    break;
                case 11:
                    drawFullStatus(true, false);
                    drawInfoScreen(getString(37));
                    break;
                case 12:
                    drawLoadingScreen("");
                    break;
                case 13:
                    if (screenChanged()) {
                        drawFullStatus(true, false);
                        drawTextWrapped(screenGraphics, 0, 0, cursorX, cursorY, getDemoText(), 4, 4, 3, false);
                    }
                    drawCaption(getString(37), true, true);
                    break;
                case 14:
                    drawDialog(getString(282), true, true);
                    break;
                case 15:
                    fillWithColor(16777215);
                    drawLoading(getString(1), false);
                    break;
                case 37:
                    drawLoadingScreen(getString(1));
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
                    int itemH = min(fh, bodyTop / (selectedItem == 0 ? 1 : selectedItem));
                    g.setFont(f);
                    int totalH = selectedItem * itemH;
                    // This centres the list in the body. For five rows of 18, startY = 151 - 45 =
                    // 106.
                    int startY = (bodyTop >> 1) - (totalH >> 1);
                    for (int i = 0; i < selectedItem; i++) {
                        String title = getLanguageName(i);
                        if (savedOption == i) {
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
                    if (!isDialogOpen()) {
                        g.setColor(4473924);
                        String heading1 = getBuiltinSelectText();
                        String hint = getBuiltinExitText();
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
                    drawDialog(getString(74), true, true);
                    break;
                case 41:
                    drawDialog(getString(levelWon ? 68 : 70), true, true);
                    break;
                case 43:
                    drawTextPage();
                    break;
                case 44:
                    drawGameLayer(false, screenChanged());
                    break;
                case 45:
                    drawTextPage();
                    break;
                case 46:
                    drawInfoPage(getString(72));
                    break;
                case 47:
                    drawInfoPage(getString(71));
                    break;
                case 48:
                    drawGameBackground(true);
                    break;
                case 49:
                    drawMenuScreen(getString(levelWon ? 68 : 70));
                    break;
                case 50:
                    drawInfoPage(getString(61));
                    break;
                case 51:
                    drawDialog(getString(77), false, true);
                    break;
                case 52:
                    drawLoadingScreen(getString(1));
                    break;
                case 53:
                    drawFullStatus(true, false);
                    drawListScreen(getString(49), false);
                    break;
                case 54:
                    drawDialogWithBar(getString(numberX == 1 ? 39 : 40), true, true);
                    break;
                case 55:
                    drawFullStatus(true, false);
                    drawSingleEntry("");
                    drawAchievementDots();
                    drawPages();
                    drawTextBox(false, false, false);
                    break;
                case 56:
                    fillWithColor(16777215);
                    drawLevelTransition();
                    drawStatus(true);
                    break;
                case 57:
                    drawFullStatus(true, false);
                    drawInfoScreen(getString(10));
                    break;
                case 58:
                    fillWithColor(16777215);
                    drawAt(4222399542329542L);
                    drawTextBox(screenGraphics, 0, 0, cursorX, cursorY, getString(232), 0, 2, 3);
                    restoreClip();
                    break;
                case 59:
                    drawAt(15728960L);
                    fillWithColor(16777215);
                    restoreClip();
                    drawStatusLines(false);
                    break;
                case 60:
                    // The cell is shown 1-based as row * 4 + col + 1. For example, row 1, col 2
                    // shows 7.
                    drawDialog(formatIdWithValue(229, (pointerX << 2) + pointerY + 1), true, true);
                    break;
                case 61:
                    drawResults(false);
                    break;
                case 62:
                    drawGameBackground(false);
                    drawBannerSlide(true);
                    break;
                case 63:
                    drawGameBackground(true);
                    drawBannerSlide(true);
                    break;
                case 64:
                    drawGameBackground(true);
                    drawPlainStatus(false);
                    drawListScreen(getString(0), true);
                    break;
                case 65:
                    drawDialogWithBar(getString(7), true, true);
                    break;
                case 66:
                    drawFullStatus(true, false);
                    drawListScreen("", true);
                    break;
                case 67:
                    drawLevelEnd(getString(76));
                    break;
                case 68:
                    drawFullStatus(true, false);
                    drawInfoScreen(getString(12));
                    break;
                case 69:
                    drawTextPage();
                    break;
                case 70:
                    drawResults(true);
                    break;
                case 71:
                    drawLevelEnd(getString(11));
                    break;
                case 72:
                    drawLevelEnd(getString(75));
                    break;
                case 73:
                    drawLoadingScreen(getString(3));
                    break;
                case 74:
                    drawDialog(getString(5), true, true);
                    break;
                case 16:
                    if (screenChanged()) {
                        fillWithColor(16777215);
                        drawStatus(false);
                        drawTextBox(screenGraphics, 0, 0, cursorX, cursorY, getString(89), 0, 0, 3);
                    }
                    break;
                case 17:
                    drawLoadingScreen(getString(1));
                    break;
                case 18:
                    drawFullStatus(true, false);
                    drawListScreen(getString(41), false);
                    break;
                case 19:
                    drawMenuScreen(getString(0));
                    break;
                case 20:
                    if (isDialogOpen()) {
                        // Only while the menu is open: elapsed 0 shows the title frame, any other
                        // value the subtitle.
                        if (timerState == 0) {
                            drawFullStatus(true, false);
                            drawListScreen(getString(41), false);
                        } else {
                            drawMenuScreen(getString(0));
                            break;
                        }
                    }
                    break;
                case 21:
                    drawDialog(getString(48), true, true);
                    break;
                case 22:
                    drawFullStatus(true, false);
                    drawInfoScreen(getString(73));
                    break;
                case 23:
                    drawLoadingScreen(getString(4));
                    break;
                case 24:
                    drawDialog(getString(5), true, true);
                    break;
                case 25:
                    drawLoadingScreen(getString(3));
                    break;
                case 26:
                    drawDialog(getString(5), true, true);
                    break;
                case 27:
                    drawSingleEntry(getString(66));
                    drawTabs();
                    if (gameMode == 1) {
                        drawCollectedCount();
                        break;
                    } else {
                        drawCollected(274);
                        break;
                    }
                case 28:
                    drawSingleEntry(getString(67));
                    if (gameMode == 1) {
                        drawItemRow(pointerY, pointerX, 0, selectedLevel - 1, -1, 0);
                    } else {
                        drawItemRowAlt(pointerY, pointerX);
                    }
                    if (gameMode == 1) {
                        drawSlots(false, getCurrentIndex());
                        break;
                    } else {
                        drawCollected(274);
                        break;
                    }
                case 29:
                    // Progress is scaled to 128 as full. Total is capped at the slot count, so 3
                    // of 8 gives 48 and 10 of 8 gives 128. screenDuration() must not be zero.
                    counters[0] = 128;
                    counters[1] = (min(screenProgress(), screenDuration()) << 7) / screenDuration();
                    drawLoadingScreen(getString(1));
                    break;
                case 30:
                    if (screenChanged()) {
                        drawFullStatus(true, false);
                        drawTextWrapped(screenGraphics, 0, 0, cursorX, cursorY, gameLinkText(), 4, 4, 3, false);
                    }
                    drawCaption(gameLinkName, true, true);
                    break;
                case 31:
                    drawFullStatus(true, false);
                    drawListScreen(getString(47), false);
                    break;
                case 32:
                    drawDialog(pageHeader(), false, true);
                    break;
                case 33:
                    drawMenuScreen(getString(47));
                    break;
                case 34:
                    // This redraws only with saved data or when the solved count changed.
                    // pageScroll records the count so an unchanged one is not redrawn.
                    if (screenChanged() || screenVersion() != pageScroll) {
                        drawGameBackground(false);
                        drawPlainStatus(true);
                        drawTextBox(false, true, false);
                        drawCaption(pageHeader(), true, true);
                        drawStatus(false);
                        pageScroll = screenVersion();
                    }
                    break;
                case 35:
                    drawFullStatus(true, false);
                    drawListScreen(getString(50), true);
                    break;
                case 36:
                    drawLoadingScreen(getString(1));
                    break;
                default:
                    break;
            }

            // Setting painted after a paint lets saveState emit its once-per-slot bytes.
            drawStatus();
            fullRepaint = false;
            painted = true;
        }
    }

    public static final void refreshDisplay() {
        clock.update();
    }

    /**
     * This runs the per-tick byte output for the current slot and advances any running effect.
     */
    public static final void saveState() {
        // Once frameStartTime reaches screenDeadline, the delay is set to 64.
        if (frameStartTime >= screenDeadline) {
            setPendingKey(64);
        }

        int word;
        // Bits 0-7 of field 0 are written on every call.
        runAction((word = getFrameValue(0, screenId, 0)) & 255);

        // After the first paint, bits 24-31 of field 0 and bits 8-15 of field 1 are each written
        // once. exitActionDone and entrySoundPlayed guard them until loadSlotBlock clears the flags.
        if (painted) {
            if (!exitActionDone) {
                exitActionDone = true;
                runAction(word >>> 24);
            }
            if (!entrySoundPlayed) {
                entrySoundPlayed = true;
                playSoundIfAny(getFrameValue(0, screenId, 1) >> 8 & 255);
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
            if (lastEffectSlot != slot) {
                // Marks of kinds 0 and 5 are cleared before the new slot is marked. -128 means no
                // slot.
                unmarkSlot(soundIds[0]);
                unmarkSlot(soundIds[5]);
                if (slot != -128) {
                    lastEffectSlot = slot;
                    markSlot(slot);
                } else {
                    lastEffectSlot = -128;
                    // With no effect slot, the marks are rebuilt from the block conditions.
                    resetSlots();
                }
                requestRepaint(true);
            }
        }
    }

    /**
     * This rebuilds the marks only when they differ from the conditions, and never while changingScreen is
     * set.
     */
    public static final void resetSlots() {
        if (!changingScreen && hasPendingChanges()) {
            clearCellStates();
            applyBlockState();
            requestRepaint(true);
        }
    }

    /**
     * This enters the current slot. It resets the per-slot output flags, prepares the selection
     * and builds the marks.
     */
    private static final void loadSlotBlock() {
        // Clearing these lets saveState and closeSlot write their once-per-slot bytes again for
        // this slot.
        exitActionDone = false;
        painted = false;
        entrySoundPlayed = false;
        // Bits 16-23 of field 0 are written on entry.
        runAction(getFrameValue(0, screenId, 0) >> 16 & 255);

        int type;
        // The low byte of field 2 picks the slot type. Types other than 1 and 2 skip selection
        // setup.
        if ((type = getFrameValue(0, screenId, 2) & 255) == 1) {
            updateSelectedItem();
        } else if (type == 2) {
            cycleItemCount = getItemCount();
            cycleIndex = getSelectionValue();
            // The selection is clamped to the last item. For example, 5 items with selection 7
            // gives 4. With zero items it becomes -1.
            if (cycleIndex >= cycleItemCount) {
                cycleIndex = cycleItemCount - 1;
                setSelectionValue(cycleIndex);
            }
        }

        // Marks must be built before the timers restart.
        applyBlockState();
        resetScreenTimer();
    }

    /**
     * This leaves the current slot. It stops the effect and clears cells and buffers.
     */
    private static final void closeSlot() {
        int word = getFrameValue(0, screenId, 0);
        // Bits 24-31 are written here only if saveState has not already written them for this
        // slot.
        if (!exitActionDone) {
            runAction(word >>> 24);
            exitActionDone = true;
        }
        // Bits 8-15 of field 0 are always written on exit.
        runAction(word >> 8 & 255);
        if (currentEffect != null) {
            Effect.stop();
        }
        // Dropping the reference stops saveState from ticking the effect.
        currentEffect = null;
        cycleItemCount = cycleIndex = 0;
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
        int key = screenId | slot << 16;
        int count = getTableRowCount(4);

        for (int i = 0; i < count; i++) {
            if (getFrameValue(4, i, 0) == key) {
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
        return (index = findSlotIndex(slot)) == -1 ? 0 : getFrameValue(4, index, 1);
    }

    /**
     * This writes fixed enable masks into the first bytes of the slot blocks. Bytes not written
     * here are left as they were.
     */
    public static void initBlockTables() {
        clearCellStates();
        byte[] block3;
        (block3 = screenCellMasks[3])[0] = 1;
        byte[] block7;
        (block7 = screenCellMasks[7])[0] = 1;
        byte[] block8;
        (block8 = screenCellMasks[8])[0] = -128;
        block8[1] = 16;
        block8[2] = -64;
        block8[3] = 17;
        block8[4] = 28;
        block8[5] = 2;
        block8[6] = 4;
        byte[] block9;
        (block9 = screenCellMasks[9])[0] = -128;
        block9[1] = 4;
        block9[3] = 14;
        byte[] block10;
        (block10 = screenCellMasks[10])[0] = 1;
        byte[] block11;
        (block11 = screenCellMasks[11])[0] = 8;
        block11[1] = 16;
        block11[2] = 16;
        byte[] block13;
        (block13 = screenCellMasks[13])[0] = 1;
        block13[1] = 16;
        byte[] block14;
        (block14 = screenCellMasks[14])[1] = 4;
        block14[2] = 8;
        byte[] block16;
        (block16 = screenCellMasks[16])[0] = 48;
        byte[] block18;
        (block18 = screenCellMasks[18])[0] = -128;
        block18[1] = 4;
        block18[3] = 64;
        block18[4] = 96;
        block18[5] = 1;
        byte[] block19;
        (block19 = screenCellMasks[19])[0] = -128;
        block19[2] = 32;
        block19[3] = 96;
        block19[4] = 4;
        block19[5] = -128;
        block19[6] = 2;
        byte[] block21;
        (block21 = screenCellMasks[21])[1] = 4;
        byte[] block22;
        (block22 = screenCellMasks[22])[0] = 48;
        byte[] block24;
        (block24 = screenCellMasks[24])[0] = 1;
        byte[] block26;
        (block26 = screenCellMasks[26])[0] = 1;
        byte[] block27;
        (block27 = screenCellMasks[27])[0] = -128;
        block27[1] = 2;
        byte[] block28;
        (block28 = screenCellMasks[28])[0] = -128;
        block28[1] = 4;
        byte[] block30;
        (block30 = screenCellMasks[30])[0] = 1;
        byte[] block31;
        (block31 = screenCellMasks[31])[0] = -128;
        block31[1] = 4;
        byte[] block32;
        (block32 = screenCellMasks[32])[1] = 4;
        byte[] block33;
        (block33 = screenCellMasks[33])[0] = -128;
        block33[1] = 4;
        byte[] block34;
        (block34 = screenCellMasks[34])[1] = 4;
        byte[] block35;
        (block35 = screenCellMasks[35])[0] = -128;
        block35[1] = 4;
        byte[] block38;
        (block38 = screenCellMasks[38])[7] = -64;
        byte[] block40;
        (block40 = screenCellMasks[40])[0] = 1;
        block40[1] = 4;
        byte[] block41;
        (block41 = screenCellMasks[41])[0] = 1;
        byte[] block43;
        (block43 = screenCellMasks[43])[0] = 1;
        block43[1] = 64;
        byte[] block44;
        (block44 = screenCellMasks[44])[2] = 1;
        byte[] block45;
        (block45 = screenCellMasks[45])[0] = 13;
        block45[1] = 64;
        byte[] block46;
        (block46 = screenCellMasks[46])[0] = 48;
        byte[] block47;
        (block47 = screenCellMasks[47])[0] = 48;
        byte[] block49;
        (block49 = screenCellMasks[49])[0] = -128;
        block49[4] = 2;
        block49[5] = -128;
        block49[6] = 3;
        byte[] block50;
        (block50 = screenCellMasks[50])[0] = 48;
        byte[] block51;
        (block51 = screenCellMasks[51])[0] = 1;
        byte[] block53;
        (block53 = screenCellMasks[53])[0] = -128;
        block53[1] = 4;
        block53[5] = 48;
        byte[] block54;
        (block54 = screenCellMasks[54])[1] = 4;
        byte[] block55;
        (block55 = screenCellMasks[55])[1] = 4;
        byte[] block56;
        (block56 = screenCellMasks[56])[0] = 1;
        block56[1] = 4;
        byte[] block57;
        (block57 = screenCellMasks[57])[0] = 48;
        byte[] block60;
        (block60 = screenCellMasks[60])[0] = 1;
        block60[1] = 4;
        byte[] block61;
        (block61 = screenCellMasks[61])[0] = 1;
        block61[1] = 96;
        byte[] block65;
        (block65 = screenCellMasks[65])[1] = 4;
        byte[] block66;
        (block66 = screenCellMasks[66])[0] = -128;
        block66[1] = 4;
        block66[4] = 2;
        block66[6] = 16;
        byte[] block67;
        (block67 = screenCellMasks[67])[1] = 2;
        block67[2] = 8;
        byte[] block68;
        (block68 = screenCellMasks[68])[0] = 48;
        byte[] block69;
        (block69 = screenCellMasks[69])[0] = 1;
        block69[1] = 64;
        byte[] block70;
        (block70 = screenCellMasks[70])[0] = 1;
        block70[1] = 96;
        byte[] block71;
        (block71 = screenCellMasks[71])[0] = 1;
        byte[] block72;
        (block72 = screenCellMasks[72])[0] = 1;
        byte[] block74;
        (block74 = screenCellMasks[74])[0] = 1;
        // Flag 42 is cleared after the masks are set.
        setFlagBit(42, false);
    }

    /**
     * This marks every enabled cell whose condition holds, then re-syncs the effect slot.
     */
    private static final void applyBlockState() {
        int changed = 0;

        byte[] blockBytes = screenCellMasks[screenId];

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

        // A positive width for this slot is clamped to listedCellCount - 1. For example, listedCellCount 3 and
        // width 5 gives 2.
        if ((changed = screenSelections[screenId]) > 0 && changed > listedCellCount - 1) {
            screenSelections[screenId] = listedCellCount - 1;
        }

        // Setting -128 forces syncActiveSlot to treat any effect slot as a change.
        lastEffectSlot = -128;
        syncActiveSlot();
    }

    /**
     * Kind 2 cells are appended to a list counted by listedCellCount. Every other kind holds one cell,
     * replacing the previous one.
     */
    public static final void markSlot(int slot) {
        int kind;
        if ((kind = getFrameValue(1, slot, 0)) == 2) {
            // Nothing skips repeats, so a cell marked twice is listed twice.
            listedCells[listedCellCount++] = slot;
        } else {
            soundIds[kind] = slot;
        }
    }

    /**
     * This removes a mark. -128 is ignored, and only the first list occurrence is removed.
     */
    public static final void unmarkSlot(int slot) {
        if (slot != -128) {
            int kind;
            if ((kind = getFrameValue(1, slot, 0)) == 2) {
                for (int j = 0; j < listedCellCount; j++) {
                    if (listedCells[j] == slot) {
                        // The tail shifts left over the removed cell. The last array slot keeps
                        // its old value, but listedCellCount no longer counts it.
                        System.arraycopy(listedCells, j + 1, listedCells, j, listedCells.length - (j + 1));
                        listedCellCount--;
                        return;
                    }
                }
            } else {
                soundIds[kind] = -128;
            }
        }
    }

    /**
     * This returns true at the first enabled cell whose condition and mark state disagree.
     */
    private static final boolean hasPendingChanges() {
        byte[] blockBytes = screenCellMasks[screenId];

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
        if ((kind = getFrameValue(1, slot, 0)) == 2) {
            int h = 0;
            for (int i = 0; i < listedCellCount; i++) {
                if (listedCells[i] == slot) {
                    h = 1;
                    break;
                }
            }
            if (h != 0) {
                return true;
            }
        } else if (soundIds[kind] == slot) {
            return true;
        }

        return false;
    }

  private static final void resetScreenTimer()
  {
      clock.update();
      screenStartTime = currentTime();
      if(checkCondition(getSlotValue(64) & 0xff))
      {
          // The upper 16 bits are the time limit added to screenStartTime. A value of 0 means no limit,
          // and the deadline then becomes Integer.MAX_VALUE.
          int i = getFrameValue(0, screenId, 1) >>> 16;
          if(i > 0)
              screenDeadline = screenStartTime + i;
          else
              screenDeadline = Integer.MAX_VALUE;
      }
  }

  private static final void clearCellStates()
  {
      listedCellCount = 0;
      for(int i = 0; i < soundIds.length; i++)
          soundIds[i] = -128;

  }

  public static final boolean advanceState()
  {
      if(getItemCount() == 0)
          return false;
      int i = getSelectionValue();
      int j = i;
      switch(screenId)
      {
      case 8:
      case 9:
      case 18:
      case 19:
      case 49:
      case 53:
      case 66:
          // Only these slots move the selection; for any other slot the method returns false.
          j = moveIndexByKey(getSelectionValue(), getItemCount(), true);
        	break;
      }
      if(j != i)
      {
          setSelectionValue(j);
          return true;
      } else
      {
          return false;
      }
  }

  public final int drawWrapped(Graphics g, Object obj, int strStart, int strLen, int x, int y, int justify)
  {
      if (strLen == 0) return 0;

      int strIndex = strStart;
      char ch;
      paletteIndex = 7;
      boolean flag = obj instanceof String;
      String s = null;
      char ac[] = null;
      if(flag)
          s = (String)obj;
      else
          ac = (char[])obj;
      // A "u}" marker just before the start selects the highlight colour
      for(; strIndex >= strStart - 2 && strIndex >= 0; strIndex--)
      {
          ch = flag ? s.charAt(strIndex) : ac[strIndex];
          if(ch == '}' && (ch = flag ? s.charAt(strIndex - 1) : ac[strIndex - 1]) == 'u')
          {
              markWrapPending();
              break;
          }
          if(ch == '\n' || ch == '\r' || ch == '|')
          {
              // A line break found before the start ends the search with the normal colour 7;
              // colour 3 is the highlight.
              paletteIndex = 7;
              break;
          }
      }

      return layoutText(g, obj, strStart, strLen, x, y, justify);
  }

  private static final void markWrapPending()
  {
      paletteIndex = 3;
  }

  private static int layoutText(Graphics g, Object text, int start, int count, int x, int y, int align)
  {
      int left = x; int top = y;

      int fontOf = 6;
      int padTop = getFontInfo(fontOf, 3);
      int padBottom = getFontInfo(fontOf, 4);

      top += padTop;
      int spriteH = getLineHeight(fontOf);

      // align uses the Graphics anchor bits: 8 RIGHT, 1 HCENTER, 32 BOTTOM, 2 VCENTER, 64
      // BASELINE. For example, centred text 100 pixels wide at x = 120 starts at 70.
      if((align & 8) > 0)
          left -= measureText(fontOf, text, start, count);
      else
      if((align & 1) > 0)
          left -= measureText(fontOf, text, start, count) >> 1;
      if((align & 32) > 0)
          top -= spriteH;
      else
      if((align & 2) > 0)
          top -= spriteH >> 1;
      else
      if((align & 64) > 0)
          top -= spriteH - padBottom;

      boolean bool = text instanceof String;
      String s = null;
      char ac[] = null;
      if(bool)
          s = (String)text;
      else
          ac = (char[])text;

      char ch;
      int totalChars = start + count;
      int spaced = 0;

      int padX = getTextHeight();
      // Fill a background box behind each word before drawing the text
      for(int i = start; i < totalChars; i++)
      {
          ch = bool ? s.charAt(i) : ac[i];
          int adv = charAdvance(fontOf, ch) + charSpacing(fontOf, ch);
          // spaced is the width of the current word. At a space the word's background box is
          // filled and the colour drops back to 7, so a highlight covers one word only.
          if(ch == ' ')
          {
              if(spaced > 0)
              {
                  g.setColor(itemColors[paletteIndex]);
                  fillRect(g, left, top, spaced, padX);
              }

              left += spaced + adv;
              spaced = 0;
              paletteIndex = 7;
          } else
          {
              boolean has = hasChar(fontOf, ch);
              if(has)
              {
                  g.setColor(itemColors[paletteIndex]);
                  int lineW = adv - 6;
                  fillRect(g, left + spaced, top + getFontInfo(fontOf, 6), AppTHQblob.max(6, lineW <= 10 ? 1 : 2), spriteHeight(getFontInfo(fontOf, 9)));
              }
              spaced += adv;
          }
      }

      // This fills the box of the last word, which has no trailing space.
      if(spaced > 0)
      {
          g.setColor(itemColors[paletteIndex]);
          fillRect(g, left, top, spaced, padX);
      }
      // drawText receives the original x, y and align and does its own anchoring.
      return drawText(fontOf, g, text, start, count, x, y, align);
  }

  public static int getTextHeight()
  {
      int fontOf = 6;
      int padTop = getFontInfo(fontOf, 3);
      int padBottom = getFontInfo(fontOf, 4);
      return getLineHeight(fontOf) - padTop - padBottom;
  }

  public static final int toTileUnit(int i)
  {
      // This converts fixed-point units to pixels at 24 pixels per tile, so 122880 gives 60. i *
      // 24 overflows int for i above 89478485.
      return i * 24 / 49152;
  }

  public static final int extractBits(int i)
  {
      return (i & 0x38) >> 3;
  }

  public static final void clearObjects()
  {
      entities = new Actor[128];
      entityIndex = 0;
      entityTotal = 0;
      targetEntity = focusEntity = null;
  }

  public static final Actor getObject(byte idx)
  {
      // This reverses the slot encoding: id -1 is slot 0 and id -127 is slot 126.
      return entities[-(idx + 1)];
  }

  public static final Actor getHead()
  {
      return targetEntity;
  }

  public static final void updateObjects()
  {
      entitiesReady = false;
      for(Actor t = targetEntity; t != null;)
      {
          // The next actor is fetched first because update or steer may remove t from the list.
          Actor t1 = t.next();
          t.commit();
          if(t.needsLogic)
          {
              t.steer();
              // Logic can set entitiesReady to end the pass at once, and the remaining actors then
              // skip this pass.
              if(entitiesReady)
                  return;
          }
          t = t1;
      }

  }

  public static final void resetAll()
  {
      // Each destroy must take head out of the list, or this loop never ends.
      for(; targetEntity != null; targetEntity.release());
      entities = null;
      entityIndex = 0;
      entityTotal = 0;
      targetEntity = focusEntity = mainEntity = null;
  }

  public static final void insertObject(Actor t)
  {
      // Tracked actors form a prefix of the list ending at focusEntity. New actors go right after
      // it, or at the head when none is tracked, so loops over the first entityTotal entries see
      // only tracked actors.
      if(tryAddObject(t))
      {
          if(focusEntity != null)
          {
              Actor t1 = focusEntity.next();
              linkObject(t, focusEntity, t1);
          } else
          {
              linkObject(t, null, targetEntity);
          }
          t.onAdded();
      }
  }

  public static final void removeObject(Actor t)
  {
      if(t.isTarget())
      {
          // This keeps focusEntity at the end of the tracked prefix.
          if(t == focusEntity)
              focusEntity = t.getPrev();
          entityTotal--;
      }
      deleteObject(t);
      unlinkObject(t);
      t.onRemoved();
      if(mainEntity == t)
          chooseFocusObject();
  }

  public static final void linkObject(Actor act1, Actor actN, Actor act2)
  {
      Actor.link(actN, act1);
      Actor.link(act1, act2);
      if(actN == null)
          targetEntity = act1;
  }

  public static final void unlinkObject(Actor t)
  {
      if(t == targetEntity)
          targetEntity = t.next();
      Actor.link(t.getPrev(), t.next());
  }

  public static final boolean tryAddObject(Actor t)
  {
      // When the table is full, any kind other than 14 may evict the first kind-14 actor in the
      // list. A kind-14 actor never evicts, and if no kind-14 actor exists the add fails.
      if(entityIndex >= 127 && t.type != 14)
          recycleOldest();
      if(entityIndex < 127)
      {
          allocateSlot(t);
          entityIndex++;
          refreshCell(t);
          return true;
      } else
      {
          return false;
      }
  }

  private static final void recycleOldest()
  {
      Actor t = targetEntity; Actor t1;
      for(; t != null; t = t1)
      {
          t1 = t.next();
          if(t.type == 14)
          {
              t.release();
              return;
          }
      }
  }

  public static final void deleteObject(Actor t)
  {
      removeFromCell(t, t.cellX, t.cellY);
      freeSlot(t);
      entityIndex--;
  }

  public static final void setObjectPosition(Actor t, long pos)
  {
      int cx = pixelToTile((int)(pos >> 32));
      int cy = pixelToTile((int)pos);
      if(t.cellX != cx || t.cellY != cy)
      {
          removeFromCell(t, cx, cy);
          refreshCell(t);
      }
  }

  private static final void refreshCell(Actor t)
  {
      int cx = t.cellX;
      int cy = t.cellY;
      // The actor is pushed on the front of the cell's chain. Whatever the cell held before,
      // another actor's id or the terrain byte, becomes its nextInCell, so every chain ends in the
      // terrain byte.
      t.nextInCell = readCell(cx, cy);
      writeCell(cx, cy, t.slotId);
  }

  private static final void removeFromCell(Actor t, int cx, int cy)
  {
      Actor t1 = getObjectAt(cx, cy);
      Actor t2 = null;
      for(; t1 != t && t1 != null; t1 = t1.getNextInCell())
          t2 = t1;
      if(t2 == null)
          writeCell(cx, cy, t.nextInCell);
      else
          t2.nextInCell = t.nextInCell;
      t.nextInCell = 0;
  }

  public static final int tileToPixel(int i)
  {
      // One tile is 49152 fixed-point units and the result is the tile centre; for example, tile 2
      // gives 2 * 49152 + 24576 = 122880.
      return i * 49152 + 24576;
  }

  public static final long packPosition(int x, int y)
  {
      // x goes in the high 32 bits and y in the low 32.
      long l = (long)tileToPixel(x) << 32;
      long l1 = tileToPixel(y);
      // The shift pair drops the sign extension of y, so a negative y does not overwrite the bits
      // of x.
      return l | (l1 << 32) >>> 32;
  }

  public static final int pixelToTile(int i)
  {
      // A negative value always gives a negative tile, so off-map points fail inBounds. Truncation
      // alone would give tile 0 for -1. Exact negative multiples land one lower, so -49152 gives
      // -2.
      if(i < 0)
          return (i - 49152) / 49152;
      else
          return i / 49152;
  }

  public static final boolean isValidPosition(long pos)
  {
      int cx = pixelToTile((int)(pos >> 32));
      int cy = pixelToTile((int)pos);
      return inBounds(cx, cy);
  }

  public static final boolean inBounds(int cx, int cy)
  {
      return cx >= 0 && cx < mapWidth && cy >= 0 && cy < mapHeight;
  }

  public static final void setCell(int cx, int cy, byte val)
  {
      Actor t = getObjectAt(cx, cy);
      if(t == null)
      {
          tileMap[cy * mapWidth + cx] = val;
      } else
      {
          byte byte1;
          // Walk to the last actor in the chain, whose nextInCell holds the terrain byte under all
          // the actors; that byte is what gets replaced.
          for(byte1 = t.nextInCell; byte1 < 0; byte1 = t.nextInCell)
              t = getObject(byte1);

          t.nextInCell = val;
      }
      markCellDirty(cx, cy);
  }

  public static final void setCellFlags(int x, int y, byte val)
  {
      // Bit 0x20 of the current value is kept, and the caller supplies the other bits.
      setCell(x, y, (byte)(val | getCellValue(x, y) & 0x20));
  }

  public static final Actor getObjectAt(int cx, int cy)
  {
      if(!inBounds(cx, cy))
          return null;
      byte b = tileMap[cy * mapWidth + cx];
      if(b >= 0)
          return null;
      else
          return getObject(b);
  }

  public static final int getCellType(int cx, int cy)
  {
      byte val = getCellValue(cx, cy);
      // Bit 0x40 marks a typed cell whose type is held in bits 0x38 (see extractBits). Untyped
      // cells give -1.
      if((val & 0x40) != 64)
          return -1;
      else
          return val & 0x38;
  }

  public static final int getCellFlags(int cx, int cy)
  {
      return getCellValue(cx, cy) & 0xdf;
  }

  public static final int getCellKind(int cx, int cy)
  {
      byte val = getCellValue(cx, cy);
      if((val & 0x40) == 0)
          return val & 0x1f;
      else
          return 0;
  }

  public static final boolean isCellBlocked(int cx, int cy)
  {
      int flags = getCellFlags(cx, cy);
      byte cellKind = flags == 0 ? 0 : getTile(cx, cy);
      return canPass(flags, cellKind);
  }

  public static final byte getCellValue(int cx, int cy)
  {
      if(cx < 0 || cx >= mapWidth || cy < 0 || cy >= mapHeight)
          return 0;
      byte val = tileMap[cy * mapWidth + cx];
      if(val < 0)
          return getObject(val).getCellByte();
      else
          return val;
  }

  public static final byte getCellValueRaw(int cx, int cy)
  {
      // There is no bounds check here, so the caller must pass a cell inside the map.
      byte val = tileMap[cy * mapWidth + cx];
      if(val < 0)
          return getObject(val).getCellByte();
      else
          return val;
  }

  private static final byte readCell(int cx, int cy)
  {
      if(cx < 0 || cx >= mapWidth || cy < 0 || cy >= mapHeight)
          return 0;
      else
          return tileMap[cy * mapWidth + cx];
  }

  private static final void writeCell(int cx, int cy, byte val)
  {
      tileMap[cy * mapWidth + cx] = val;
  }

  private static final void allocateSlot(Actor t)
  {
      // A free slot must exist (entityIndex < 127, as tryAddObject checks), or this loop never
      // ends. Wrapping at 127 means slot 127 is never handed out.
      while(entities[entityType] != null)
      {
          entityType++;
          if(entityType == 127)
              entityType = 0;
      }

      entities[entityType] = t;
      // Slot n is stored as -(n + 1), so ids run from -1 to -127 and are always negative. That is
      // what tells them apart from plain cell bytes (0 and up) in the cell array and in nextInCell
      // chains.
      t.slotId = (byte)(-(entityType + 1));
  }

  private static final void freeSlot(Actor t)
  {
      entities[-(t.slotId + 1)] = null;
  }

  public static final void spawnEffect(byte type, int x, int y, int mask)
  {
      new Effect2(instance, type, mask, x, y);
  }

  public static final void spawnTimed(byte type, int x, int y, int groupIdx)
  {
      Actor t = new Chaser(type, groupIdx);
      entityTotal++;
      t.setPosition(x, y);
      focusEntity = t;
  }

  public static final void chooseFocusObject()
  {
      if(playerColor == 8)
      {
          mainEntity = null;
          return;
      }
      Actor t = targetEntity;
      // Positions are divided by 64 before squaring to keep the squared distance smaller.
      int i = (int)(player.position >> 32) >> 6;
      int j = (int)player.position >> 6;
      int k = 0;
      boolean flag = true;
      Actor t1 = null;
      // Pick the nearest target within the distance band
      for(int l = 0; l < entityTotal; l++)
      {
          // If the list is shorter than entityTotal, the remaining iterations do nothing.
          if(t == null)
              continue;
          if(t.isTarget() && playerSize >= t.getMinLevel())
          {
              int i1 = i - ((int)(t.position >> 32) >> 6);
              int j1 = j - ((int)t.position >> 6);
              int k1 = i1 * i1 + j1 * j1;
              if(k1 < k || flag)
                  if(k1 > 102400 && k1 < 0xbb8000)
                  {
                      flag = false;
                      k = k1;
                      t1 = t;
                  }
          }
          t = t.next();
      }

      mainEntity = t1;
  }

  public static final int countObjectsOfType(int idx)
  {
      Actor t = targetEntity;
      int i = 0;
      // tag is compared against the pathStep entry minus 85.
      idx = pathStep[idx] - 85;
      for(int j = 0; j < entityTotal && t != null; j++)
      {
          if(t.tag == idx)
              i++;
          t = t.next();
      }

      return i;
  }

  public static final void initBuffers()
  {
      if(offscreenImage == null)
      {
          // 165 = 11 x 15 tiles, which matches the 264 x 360 buffer at 24 pixels per tile. That is
          // one column wider than the 240-pixel screen and taller than its 320 pixels.
          dirtyTiles = new boolean[165];
          offscreenImage = Image.createImage(264, 360);
          offscreenGraphics = offscreenImage.getGraphics();
          markAllDirty();
      }
  }

  public static final void releaseBuffers()
  {
      offscreenImage = null;
      offscreenGraphics = null;
      dirtyTiles = null;
  }

  public static final Graphics getOffscreenGraphics()
  {
      return offscreenGraphics;
  }

  public static final void markAllDirty()
  {
      firstFrame = true;
      requestRedraw();
  }

  public static final void markCellDirty(int cx, int cy)
  {
      if(dirtyTiles == null)
          return;
      // Only cells inside the last drawn window are flagged. Other cells are drawn when scrolled
      // in, because isTileDirty counts them as dirty.
      if(isOutsideView(cx, cy))
      {
          return;
      } else
      {
          int i = cx % 11;
          int j = cy % 15;
          dirtyTiles[j * 11 + i] = true;
          requestRedraw();
          return;
      }
  }

  public static final void revealArea(int id, int type, int cx, int cy, int r)
  {
      // r is doubled here. Cells within 2r are flagged for redraw when they hold either value, but
      // only cells with |dx| and |dy| below the original r are converted. With r = 2 that is a 9 x
      // 9 redraw and a 3 x 3 conversion.
      for(int dy = -(r <<= 1); dy <= r; dy++)
      {
          for(int dx = -r; dx <= r; dx++)
          {
              int y = cy + dy;
              int x = cx + dx;
              byte val = getCellValue(x, y);
              int idx = val & 0xdf;
              if(idx == type || idx == id)
                  dirtyTiles[y % 15 * 11 + x % 11] = true;
              if(y < 0 || y >= mapHeight || x < 0 || x >= mapWidth)
                  continue;
              if(dy <= -r / 2 || dy >= r / 2 || dx <= -r / 2 || dx >= r / 2)
                  continue;
              if(idx == id)
              {
                  setCell(x, y, (byte)(type | val & 0x20));
                  // Each converted cell adds 10 to the score when id is 10 and subtracts 10
                  // otherwise.
                  addScore(id != 10 ? -10 : 10, false);
              }
          }

      }

      requestRedraw();
  }

  public static final void requestRedraw()
  {
      offscreenDirty = true;
  }

  public static final void paintView()
  {
      Graphics g = screenGraphics;
      if(offscreenDirty)
          redrawDirtyTiles();
      // The tile buffer wraps around, so it is drawn in up to four pieces
      int w = 264 - bufferOffsetX;
      int h = 360 - bufferOffsetY;
      saveClip(g);
      int cw = 240 < w ? 240 : w;
      int ch = 320 < h ? 320 : h;
      setClip(g, 0, 0, cw, ch);
      clipRect(g, 0, 0, 240, 320);
      // Anchor 20 is Graphics.TOP | Graphics.LEFT.
      g.drawImage(offscreenImage, -bufferOffsetX, -bufferOffsetY, 20);
      restoreClip(g);
      if(h < 320)
      {
          setClip(g, 0, h, cw, 320 - h);
          clipRect(g, 0, 0, 240, 320);
          g.drawImage(offscreenImage, -bufferOffsetX, h, 20);
          restoreClip(g);
      }
      if(w < 240)
      {
          setClip(g, w, 0, 240 - w, ch);
          clipRect(g, 0, 0, 240, 320);
          g.drawImage(offscreenImage, w, -bufferOffsetY, 20);
          restoreClip(g);
      }
      if(w < 240 && h < 320)
      {
          setClip(g, w, h, 240 - w, 320 - h);
          clipRect(g, 0, 0, 240, 320);
          g.drawImage(offscreenImage, w, h, 20);
          restoreClip(g);
      }
  }

  private static final boolean isTileDirty(int column, int row)
  {
      if(firstFrame)
          return true;
      if(isOutsideView(column, row))
          return true;
      int modX = column % 11;
      int modY = row % 15;
      return dirtyTiles[modY * 11 + modX];
  }

  private static final boolean isOutsideView(int column, int row)
  {
      return row < offscreenY || column < offscreenX || row >= offscreenY + 15 || column >= offscreenX + 11;
  }

  public static final void redrawDirtyTiles()
  {
      offscreenDirty = false;
      Graphics g = offscreenGraphics;
      int startCol = boxX / 24;
      int startRow = boxY / 24;
      int endCol = startCol + 10;
      if(endCol >= mapWidth)
      	endCol = mapWidth - 1;
      int endRow = startRow + 14;
      if(endRow >= mapHeight)
      	endRow = mapHeight - 1;
      for(int row = startRow; row <= endRow; row++)
      {
          // The buffer wraps: tile (col, row) always lands at col*24 mod 264 and row*24 mod 360,
          // so scrolling redraws only the newly exposed tiles.
          int y = row * 24 % 360;
          int rowOffset = row % 15 * 11;
          for(int col = startCol; col <= endCol; col++)
          {
              if(!isTileDirty(col, row))
                  continue;
              int x = col * 24 % 264;
              repaintPending = false;
              drawCell(g, col, row, x, y);
              // Animated tiles stay dirty and keep repaintPending set, so they are drawn again on
              // the next pass.
              dirtyTiles[rowOffset + col % 11] = repaintPending;
              if(repaintPending)
                  offscreenDirty = true;
          }

      }

      // drawCell may narrow the clip, so the whole buffer is restored here.
      g.setClip(0, 0, 264, 360);
      // The window is set only after the loop, so isTileDirty above still compares against the
      // previous window and always redraws newly exposed cells.
      offscreenX = startCol;
      offscreenY = startRow;
      firstFrame = false;
  }

  public static final void setText(String s)
  {
      textBuffer.setLength(0);
      if(s != null)
          textBuffer.append(s);
  }

  public static final void setTextFromId(int i)
  {
      setText(getString(i));
  }

  public static int getInputMask(boolean diagonals) {
      // Only one direction is reported, checked in the order up, down, left, right, while
      // computeMask reports all held directions. The bits are 1 up, 2 right, 4 down and 8 left.
      if(isUpHeld(diagonals))
          return 1;
      if(isDownHeld(diagonals))
          return 4;
      if(isLeftHeld(diagonals))
          return 8;
      return !isRightHeld(diagonals) ? 0 : 2;
  }

  public static int computeMask(boolean diagonals)
  {
      int i = 0;
      if(isUpHeld(diagonals))
          i = 1;
      if(isDownHeld(diagonals))
          i |= 4;
      if(isLeftHeld(diagonals))
          i |= 8;
      if(isRightHeld(diagonals))
          i |= 2;
      return i;
  }

  public static int getKeyMask()
  {
      return getKeyMaskDefault();
  }

  // With diagonals set, the keypad corner keys count for both directions
  public static boolean isDownHeld(boolean diagonals)
  {
      // Game action 6 is Canvas.DOWN, and keys 55 to 57 are '7' to '9'. With diagonals set, the
      // corner keys also count.
      return isHeld(6) || diagonals && isPressed(55) || isPressed(56) || diagonals && isPressed(57);
  }

  public static boolean isUpHeld(boolean diagonals)
  {
      return isHeld(1) || diagonals && isPressed(49) || isPressed(50) || diagonals && isPressed(51);
  }

  public static boolean isLeftHeld(boolean diagonals)
  {
      return isHeld(2) || diagonals && isPressed(49) || isPressed(52) || diagonals && isPressed(55);
  }

  public static boolean isRightHeld(boolean diagonals)
  {
      return isHeld(5) || diagonals && isPressed(51) || isPressed(54) || diagonals && isPressed(57);
  }

  public static boolean isSelectHeld() {
      return isHeld(8) || isPressed(53);
  }

  public static int getKeyMaskDefault()
  {
      return getInputMask(false);
  }

  public static boolean isAttackKey(int key)
  {
      // Game action 8 is Canvas.FIRE, and key 53 is '5'.
      if(mapKeyCode(key) != 8 && key != 53)
          return false;
      return true;
  }

  public static final void resetTool()
  {
      textX = (pointerX & 1) != 0 ? 5 : 1;
  }

  public static final void setTool(int i)
  {
      if(i != textX)
      {
          queueFadeIn(0);
          // With option bit 0 set, tool 1 becomes tool 5, as in resetTool.
          if(i == 1 && (pointerX & 1) != 0)
              i = 5;
          textX = i;
          queueSlotCommand(textX, 100, 1000);
      }
  }

  public static final void stopTool()
  {
      if(textY != 0)
          queueFadeIn(0);
      queueSlotCommand(0, 100, 1000);
      textY = 0;
  }

  public static final void restartTool()
  {
      queueSlotCommand(textX, 100, 1000);
  }

  public static final void clearPending()
  {
      queueFadeIn(1000);
  }

    public static String getDemoText() {
        // Text 115 is used once the demo has expired and 114 before. The demo URL fills
        // placeholder 0.
        setText(getString(AppTHQblob.soundOn ? 115 : 114));
        replaceArgPlaceholder(AppTHQblob.textBuffer, 0, AppTHQblob.titleText);
        return AppTHQblob.textBuffer.toString();
    }

    public static String getSelectText() {
        return AppTHQblob.getString(285);
    }

    public static String getBackText() {
        return AppTHQblob.getString(0x11b);
    }

    public static String getExitText() {
        return AppTHQblob.getString(0x11c);
    }

    public static final void stopRunning() {
        hasProgress = false;
    }

    public static final void loadDemoProperties() {
        String v;
        // Demo mode is on only when the property is present and, once trimmed, equals "TRUE"
        // exactly, case included.
        AppTHQblob.restrictedMode = (v = AppTHQblob.instance.getAppProperty("Demo-Mode")) != null && "TRUE".equals(v.trim());
        AppTHQblob.titleText = AppTHQblob.instance.getAppProperty("Demo-URL");
    }

    public static int getVersion() {
        return getLanguageCount();
    }

    public static String getIconName(int i) { return getLanguageNames()[i]; }

    public static final void showMenuItem(int i) {
        // A zero direction leaves the menu unchanged.
        if ((i = dirX(i)) != 0) {
            AppTHQblob.volume = moveIndex(AppTHQblob.volume, 2, true, i);
            getScreenEffect().setText(getMenuText());
            requestRepaint(true);
        }
    }

    public static String getMenuText() {
        return AppTHQblob.getString(0x63 + AppTHQblob.volume);
    }

    public static final void resetPending() {
        AppTHQblob.pendingMessage = null;
        AppTHQblob.messagePending = false;
        AppTHQblob.hintText = null;
        AppTHQblob.goalText = null;
        AppTHQblob.messageDueTime = 0;
    }

    public static final void showMessageById(boolean flag, int i, boolean flag1) {
        showMessage(flag, getString(i), flag1);
    }

    public static final void showMessage(boolean flag, String s, boolean flag1) {
        // a locked message that is still pending is not replaced
        if (AppTHQblob.messagePending && AppTHQblob.messageLocked) {
            return;
        }
        AppTHQblob.messagePending = true;
        AppTHQblob.messageLocked = flag1;
        AppTHQblob.gameOver = flag;
        AppTHQblob.pendingMessage = s;
        AppTHQblob.messageDueTime = getTime() + 0;
    }

    public static final boolean checkPending() {
        // A queued status is promoted only after the current one has expired, and its 2500 ms
        // window restarts from now.
        if (AppTHQblob.goalText != null && !isStatusBusy()) {
            AppTHQblob.hintText = AppTHQblob.goalText;
            AppTHQblob.statusShownAt = AppTHQblob.menuClock.now;
            AppTHQblob.goalText = null;
        }
        // A pending message fires once getTime() passes the stored time. It queues command 0x47
        // and reports true only on that call.
        if (AppTHQblob.messagePending && getTime() > AppTHQblob.messageDueTime) {
            setPendingKey(0x47);
            AppTHQblob.messagePending = false;
            return true;
        }
        return false;
    }

    public static final void showStatusById(int i, int j) {
        showStatus(getString(i), j);
    }

    public static final void showStatus(String s, int i) {
        // substring(0, 5) is evaluated only while a status is busy, and then s needs at least five
        // characters. A text that starts like the current one replaces it at once instead of
        // waiting.
        if (!isStatusBusy() || AppTHQblob.hintText.startsWith(s.substring(0, 5))) {
            AppTHQblob.hintText = s;
            AppTHQblob.statusShownAt = AppTHQblob.menuClock.now;
        } else if (!(AppTHQblob.goalText != null && AppTHQblob.timeLeft > i)) {
            AppTHQblob.goalText = s;
        }
    }

    // a status text stays on screen for 2500 ms
    public static final boolean isStatusBusy() {
        return AppTHQblob.hintText != null && AppTHQblob.statusShownAt + 2500 > AppTHQblob.menuClock.now;
    }

    public static String getPendingText() {
        return AppTHQblob.pendingMessage;
    }

    public static final String formatIdWithValue(int i, int j) {
        return loadPage(i, String.valueOf(j));
    }

    public static final String loadPage(int i, String s) {
        setTextFromId(i);
        replaceArgPlaceholder(AppTHQblob.textBuffer, 0, s);
        return AppTHQblob.textBuffer.toString();
    }

    public static final void addTime(int i, boolean flag) {
        if (flag) {
            AppTHQblob.timeLimit += i;
        } else {
            AppTHQblob.timeLimit = i;
        }
        // The time is clamped at zero. The under-60000 warning is shown only once until
        // timeRunning is cleared.
        AppTHQblob.timeLimit = max(AppTHQblob.timeLimit, 0);
        if (AppTHQblob.timeLimit < 60000 && !AppTHQblob.timeRunning) {
            showStatusById(0x99, 3);
            AppTHQblob.timeRunning = true;
        }
        if (!AppTHQblob.levelWon && AppTHQblob.timeLimit <= 0) {
            markLevelEnd();
            AppTHQblob.levelWon = false;
        }
        AppTHQblob.timeText = formatTime(AppTHQblob.timeLimit);
    }

    /**
     * Splits milliseconds into minutes and seconds, with seconds under 10 padded to two digits.
     * For example, 125000 gives minutes "2" and seconds "05" in text 0xe7.
     */
    public static final String formatTime(int i) {
        String s = String.valueOf(i / 60000);
        String s1 = String.valueOf((i - (i / 60000) * 60000) / 1000);
        if ((i = (i - (i / 60000) * 60000) / 1000) < 10) {
            setText("0");
            AppTHQblob.textBuffer.append(i);
            // The padded seconds are read out of textBuffer before setTextFromId below reuses the
            // same buffer.
            s1 = AppTHQblob.textBuffer.toString();
        }
        setTextFromId(0xe7);
        replaceArgPlaceholder(AppTHQblob.textBuffer, 0, s);
        replaceArgPlaceholder(AppTHQblob.textBuffer, 1, s1);
        return AppTHQblob.textBuffer.toString();
    }

    public static final void resetAll2() {
        AppTHQblob.initScores();
        AppTHQblob.resetRound();
    }

    public static final void initSlots2() {
        // Arrays are allocated once, with room for 12 slots and 8 pairs. A value of -1 marks an
        // empty slot or pair.
        if (AppTHQblob.markerColor == null) {
            AppTHQblob.markerColor = new int[12];
            AppTHQblob.markerX = new byte[12];
            AppTHQblob.markerY = new byte[12];
            AppTHQblob.markerActive = new boolean[12];
            AppTHQblob.markerMove = new byte[12];
            AppTHQblob.waypointX = new byte[8];
            AppTHQblob.waypointY = new byte[8];
        }
        int i = 0;
        for (; i < 12; i++) {
            AppTHQblob.markerColor[i] = -1;
        }
        for (i = 0; i < 8; i++) {
            AppTHQblob.waypointX[i] = -1;
            AppTHQblob.waypointY[i] = -1;
        }
        AppTHQblob.markerCount = 0;
        AppTHQblob.exitMarker = -1;
    }

    /**
     * The record is a count byte followed by that many first/second byte pairs. The count must not
     * exceed 8, the pair array size. For a count of 2, five bytes are read and the result is i +
     * 5.
     */
    public static final int readSlotData(int i) {
        byte byte0 = AppTHQblob.data[i++];
        for (int j = 0; j < byte0; j++) {
            AppTHQblob.waypointX[j] = AppTHQblob.data[i++];
            AppTHQblob.waypointY[j] = AppTHQblob.data[i++];
        }
        return i;
    }

    public static final void addSlotAt(int i, int j, boolean flag, int k) {
        // Active slots are cleared first. Then the scan adds a single slot at the first tile equal
        // to i, going column by column.
        clearSlots(true);
        for (int l = 0; l < AppTHQblob.mapWidth; l++) {
            for (int i1 = 0; i1 < AppTHQblob.mapHeight; i1++) {
                if (getTile(l, i1) != i) {
                    continue;
                }
                addSlot(l, i1, j, flag, k);
                return;
            }

        }

    }

    public static final void addSlot(int i, int j, int k, boolean flag, int l) {
        // Slots beyond the twelfth are silently dropped.
        if (AppTHQblob.markerCount >= 12) {
            return;
        }
        if (k == 0xf712ae) {
            AppTHQblob.exitMarker = AppTHQblob.markerCount;
        }
        AppTHQblob.markerColor[AppTHQblob.markerCount] = k;
        AppTHQblob.markerX[AppTHQblob.markerCount] = (byte) i;
        AppTHQblob.markerY[AppTHQblob.markerCount] = (byte) j;
        AppTHQblob.markerActive[AppTHQblob.markerCount] = flag;
        AppTHQblob.markerMove[AppTHQblob.markerCount] = (byte) l;
        AppTHQblob.markerCount++;
    }

    public static final void removeSlotAt(int i, int j) {
        for (int k = 0; k < AppTHQblob.markerCount; k++) {
            if (AppTHQblob.markerX[k] != i || AppTHQblob.markerY[k] != j) {
                continue;
            }
            removeSlot(k);
            return;
        }

    }

    /**
     * Later entries shift down so the slots stay packed and in order. exitMarker is moved down
     * with them when it lies past the removed index.
     */
    private static final void removeSlot(int i) {
        if (AppTHQblob.exitMarker > i) {
            AppTHQblob.exitMarker--;
        }
        int j = i;
        for (; j + 1 < AppTHQblob.markerCount; j++) {
            AppTHQblob.markerColor[j] = AppTHQblob.markerColor[j + 1];
            AppTHQblob.markerX[j] = AppTHQblob.markerX[j + 1];
            AppTHQblob.markerY[j] = AppTHQblob.markerY[j + 1];
            AppTHQblob.markerActive[j] = AppTHQblob.markerActive[j + 1];
            AppTHQblob.markerMove[j] = AppTHQblob.markerMove[j + 1];
        }

        AppTHQblob.markerColor[AppTHQblob.markerCount - 1] = -1;
        AppTHQblob.markerCount--;
    }

    public static final void clearSlots(boolean flag) {
        int i = 0;
        // i is not advanced after a removal, because the next entry has shifted into position i.
        // With flag false every slot is removed, and with flag true only active ones are.
        do {
            if (i >= AppTHQblob.markerCount) {
                return;
            }
            if (!flag || AppTHQblob.markerActive[i]) {
                removeSlot(i);
            } else {
                i++;
            }
        } while (true);
    }

    public static final void initMoves() {
        if (AppTHQblob.objectX == null) {
            AppTHQblob.objectX = new int[8];
            AppTHQblob.objectY = new int[8];
            AppTHQblob.objectType = new int[8];
            AppTHQblob.objectState = new byte[8];
            AppTHQblob.objectDir = new byte[8];
            AppTHQblob.objectFrame = new byte[8];
            AppTHQblob.objectTimer = new byte[8];
            AppTHQblob.objectData = new byte[8][];
            AppTHQblob.pathX = new byte[8];
            AppTHQblob.pathY = new byte[8];
            AppTHQblob.pathLength = new byte[8];
            AppTHQblob.pathStep = new byte[8];
            AppTHQblob.pathDir = new byte[8];
            AppTHQblob.pathSpeed = new byte[4];
            AppTHQblob.pathWait = new byte[4];
            AppTHQblob.pathMode = new byte[8];
        }
        int i = 0;
        for (; i < 8; i++) {
            // A type of -1 marks a move slot as unused.
            AppTHQblob.pathMode[i] = -1;
        }
        for (i = 0; i < 4; i++) {
            AppTHQblob.pathSpeed[i] = 0;
        }
        for (i = 0; i < 4; i++) {
            AppTHQblob.pathWait[i] = 0;
        }
        AppTHQblob.pathCount = -1;
        AppTHQblob.pathTimer = -1;
        AppTHQblob.pathActive = false;
        AppTHQblob.promptText = null;
        AppTHQblob.cursorIndex = -1;
        AppTHQblob.cursorTimer = 0;
        AppTHQblob.promptIndex = 0;
    }

    /**
     * j is the move number from 1 to 8 and is stored in slot j - 1. markMove then looks for tile
     * 37 + slot, so move 1 uses tile 37.
     */
    public static final void addMove(int i, int j, int k, int l, int i1, int j1, int k1, int l1, int i2, byte abyte0[], int j2, int k2, int l2, int i3, int j3) {
        int slot = j - 1;
        AppTHQblob.pathMode[slot] = (byte) i;
        AppTHQblob.objectX[slot] = k;
        AppTHQblob.objectY[slot] = l;
        AppTHQblob.objectType[slot] = i1;
        AppTHQblob.objectState[slot] = (byte) j1;
        AppTHQblob.objectDir[slot] = (byte) k1;
        AppTHQblob.objectFrame[slot] = (byte) l1;
        AppTHQblob.objectTimer[slot] = (byte) i2;
        AppTHQblob.objectData[slot] = abyte0;
        AppTHQblob.pathX[slot] = (byte) j2;
        AppTHQblob.pathY[slot] = (byte) k2;
        AppTHQblob.pathLength[slot] = (byte) l2;
        AppTHQblob.pathStep[slot] = (byte) i3;
        AppTHQblob.pathDir[slot] = (byte) j3;
        markMove(37 + slot);
        AppTHQblob.promptIndex++;
    }

    private static final void markMove(int i) {
        for (int j = 0; j < AppTHQblob.mapWidth; j++) {
            for (int k = 0; k < AppTHQblob.mapHeight; k++) {
                byte byte0;
                if ((byte0 = getTile(j, k)) != i) {
                    continue;
                }
                spawnEffect((byte) 7, j, k, i);
                return;
            }

        }

    }

    private static final void unmarkMove(int i) {
        for (int j = 0; j < AppTHQblob.mapWidth; j++) {
            for (int k = 0; k < AppTHQblob.mapHeight; k++) {
                byte byte0;
                if ((byte0 = getTile(j, k)) != i) {
                    continue;
                }
                // setting the high bit marks the tile as done
                setTile(j, k, (byte) (i | 0xffffff80));
                return;
            }

        }

    }

    public static final void startMove(int i) {
        // A new move is not started while another one still holds pathTimer.
        if (AppTHQblob.pathTimer == -1) {
            AppTHQblob.pathCount = i;
            String s = formatTime(AppTHQblob.objectX[AppTHQblob.pathCount]);
            byte byte0 = AppTHQblob.pathMode[AppTHQblob.pathCount];
            setTextFromId(156 + AppTHQblob.objectState[i]);
            if (byte0 == 2 || byte0 == 1) {
                // Type 2 shows its hit count. Type 1 shows pathWait indexed by pathX - 29,
                // so pathX must lie in 29..32. Placeholder 1 holds the kind name and 2 the
                // time limit.
                replaceArgPlaceholder(AppTHQblob.textBuffer, 0, String.valueOf(byte0 == 2 ? AppTHQblob.pathY[AppTHQblob.pathCount] : AppTHQblob.pathWait[AppTHQblob.pathX[AppTHQblob.pathCount] - 29]));
                replaceArgPlaceholder(AppTHQblob.textBuffer, 1, getString(82 + AppTHQblob.pathLength[AppTHQblob.pathCount]));
            }
            replaceArgPlaceholder(AppTHQblob.textBuffer, 2, s);
            if (byte0 == 3) {
                // pathStep values are stored offset by 85, so they must lie in 85..88 to
                // index the four counter goals.
                replaceArgPlaceholder(AppTHQblob.textBuffer, 3, String.valueOf(AppTHQblob.pathSpeed[AppTHQblob.pathStep[AppTHQblob.pathCount] - 85]));
            }
            showMessage(true, AppTHQblob.textBuffer.toString(), false);
            AppTHQblob.player.reset();
        }
    }

    public static final void onMoveHit() {
        AppTHQblob.enqueueFor(1, AppTHQblob.player.position);
        // cursorIndex starts at -1, and the check looks at the entry after the current step. The move
        // finishes at the last of the eight entries or at a -1 terminator.
        if (AppTHQblob.cursorIndex >= 7 || AppTHQblob.objectData[AppTHQblob.pathCount][AppTHQblob.cursorIndex + 1] == -1) {
            finishMove();
        }
        AppTHQblob.cursorIndex++;
    }

    public static final void onMoveStep() {
        if (AppTHQblob.pathLoop || AppTHQblob.pathActive) {
            return;
        }
        AppTHQblob.cursorTimer++;
        // The counter move finishes only when progress equals the goal exactly. Otherwise the
        // remaining count is shown.
        if (AppTHQblob.cursorTimer == AppTHQblob.pathSpeed[AppTHQblob.pathStep[AppTHQblob.pathCount] - 85]) {
            finishMove();
            return;
        } else {
            showStatus(formatIdWithValue(0x95, AppTHQblob.pathSpeed[AppTHQblob.pathStep[AppTHQblob.pathCount] - 85] - AppTHQblob.cursorTimer), 1);
            return;
        }
    }

    public static final void finishMove() {
        // A move that already failed can no longer succeed.
        if (AppTHQblob.pathLoop) {
            return;
        }
        // pathTimer restarts here to time the 2500 ms result display in updateMove.
        AppTHQblob.pathActive = true;
        AppTHQblob.pathTimer = getTime();
        // Without a success text the bonus time and score are shown at once as a status. Otherwise
        // they are added to the deferred message built by buildMoveText.
        if (AppTHQblob.objectFrame[AppTHQblob.pathCount] == -1) {
            String s = formatTime(AppTHQblob.objectType[AppTHQblob.pathCount]);
            setTextFromId(0x93);
            if (AppTHQblob.objectY[AppTHQblob.pathCount] > 0) {
                AppTHQblob.textBuffer.append(getString(255));
            } else {
                AppTHQblob.textBuffer.append(getString(254));
            }
            replaceArgPlaceholder(AppTHQblob.textBuffer, 0, s);
            replaceArgPlaceholder(AppTHQblob.textBuffer, 1, String.valueOf(AppTHQblob.objectY[AppTHQblob.pathCount]));
            showStatus(AppTHQblob.textBuffer.toString(), 3);
        } else {
            showStatusById(0x93, 3);
        }
        clearSlots(true);
        // A tile group of -1 means no tiles are activated.
        if (AppTHQblob.objectTimer[AppTHQblob.pathCount] != -1) {
            activateTiles(0x15 + AppTHQblob.objectTimer[AppTHQblob.pathCount] - 1);
        }
        setTool(AppTHQblob.playerColor != 8 ? 1 : 3);
        AppTHQblob.promptIndex--;
    }

    public static final void cancelMove() {
        // A move that already succeeded can no longer fail.
        if (AppTHQblob.pathActive) {
            return;
        }
        AppTHQblob.pathLoop = true;
        AppTHQblob.pathTimer = getTime();
        showStatusById(0x94, 2);
        clearSlots(true);
        setTool(AppTHQblob.playerColor != 8 ? 1 : 3);
    }

    public static final void updateMove() {
        if (AppTHQblob.pathTimer != -1) {
            // The timer only advances on calls where blinkPhase is odd.
            if ((AppTHQblob.blinkPhase & 1) == 1) {
                int i = getTime();
                AppTHQblob.cursorBlink = AppTHQblob.objectX[AppTHQblob.pathCount] - (i - AppTHQblob.pathTimer);
                // The warning fires once, when less than a quarter of the limit is left. For
                // example, a 40000 ms limit warns below 10000.
                if (!AppTHQblob.promptVisible && AppTHQblob.cursorBlink < AppTHQblob.objectX[AppTHQblob.pathCount] >> 2) {
                    showStatusById(0x99, 2);
                    AppTHQblob.promptVisible = true;
                }
                if (AppTHQblob.cursorBlink <= 0) {
                    AppTHQblob.cursorBlink = 0;
                    if (!AppTHQblob.pathLoop && !AppTHQblob.pathActive) {
                        cancelMove();
                        return;
                    }
                }
                // After a success or failure the result stays up for 2500 ms, timed from the
                // pathTimer that finishMove or cancelMove set. Until then only the
                // remaining-time text is refreshed.
                if (!((AppTHQblob.pathActive || AppTHQblob.pathLoop) && i - AppTHQblob.pathTimer > 2500)) {
                    AppTHQblob.promptText = formatTime(AppTHQblob.cursorBlink);
                    return;
                }
                AppTHQblob.pathIndex = AppTHQblob.pathCount;
                if (AppTHQblob.pathActive) {
                    if (AppTHQblob.objectFrame[AppTHQblob.pathIndex] != -1) {
                        showMessage(false, buildMoveText(), false);
                    }
                    unmarkMove(37 + AppTHQblob.pathCount);
                } else if (AppTHQblob.objectDir[AppTHQblob.pathCount] != -1) {
                    showMessageById(false, 0x9c + AppTHQblob.objectDir[AppTHQblob.pathCount], false);
                }
                AppTHQblob.pathTimer = -1;
                AppTHQblob.pathLoop = false;
                return;
            }
        } else if (AppTHQblob.pathActive) {
            AppTHQblob.pathActive = false;
            addScore(AppTHQblob.objectY[AppTHQblob.pathIndex], false);
            addTime(AppTHQblob.objectType[AppTHQblob.pathIndex], true);
        }
    }

    public static final void onCellHit(int i, int j, int k) {
        // Hits count only while a move runs and is still unresolved.
        if (AppTHQblob.pathTimer == -1 || AppTHQblob.pathActive || AppTHQblob.pathLoop) {
            return;
        }
        if (AppTHQblob.pathMode[AppTHQblob.pathCount] == 2 && k == AppTHQblob.pathLength[AppTHQblob.pathCount]) {
            AppTHQblob.cursorTimer++;
            if (AppTHQblob.cursorTimer == AppTHQblob.pathY[AppTHQblob.pathCount]) {
                finishMove();
                return;
            }
            if (AppTHQblob.pathActive) {
                return;
            }
        } else {
            byte byte0;
            // A type 1 hit must land on the target tile. The tile then gets its high bit set so it
            // cannot be counted again, and its slot is removed.
            if (AppTHQblob.pathMode[AppTHQblob.pathCount] != 1 || (byte0 = getTile(i, j)) != AppTHQblob.pathX[AppTHQblob.pathCount]) {
                return;
            }
            AppTHQblob.cursorTimer++;
            setTile(i, j, (byte) (byte0 | 0xffffff80));
            removeSlotAt(i, j);
            if (AppTHQblob.cursorTimer == AppTHQblob.pathY[AppTHQblob.pathCount]) {
                finishMove();
                return;
            }
        }
        showStatus(formatIdWithValue(0x95, AppTHQblob.pathY[AppTHQblob.pathCount] - AppTHQblob.cursorTimer), 1);
    }

    public static final boolean isMoveAt(int i) {
        if (AppTHQblob.pathTimer != -1) {
            // Type 0 matches only its current step, while any other running move type matches
            // every index.
            if (AppTHQblob.pathMode[AppTHQblob.pathCount] == 0) {
                if (i == AppTHQblob.cursorIndex) {
                    return true;
                }
            } else {
                return true;
            }
        }
        return false;
    }

    public static final String buildMoveText() {
        String s = "";
        // The bonus-time and score parts are appended only when they are positive.
        if (AppTHQblob.objectType[AppTHQblob.pathIndex] > 0) {
            String s1 = formatTime(AppTHQblob.objectType[AppTHQblob.pathIndex]);
            setTextFromId(0xf3);
            replaceArgPlaceholder(AppTHQblob.textBuffer, 0, s1);
            s = AppTHQblob.textBuffer.toString();
        }
        String s2 = "";
        if (AppTHQblob.objectY[AppTHQblob.pathIndex] > 0) {
            s2 = formatIdWithValue(0xf4, AppTHQblob.objectY[AppTHQblob.pathIndex]);
        }
        setTextFromId(156 + AppTHQblob.objectFrame[AppTHQblob.pathIndex]);
        AppTHQblob.textBuffer.append(s);
        AppTHQblob.textBuffer.append(s2);
        return AppTHQblob.textBuffer.toString();
    }

    public static final void initScores() {
        AppTHQblob.totalScore = 0;
        // The arrays are allocated only on first use, and later calls just reset their contents.
        if (AppTHQblob.unlockedItems == null) {
            AppTHQblob.unlockedItems = new boolean[16];
        }
        if (AppTHQblob.seenItems == null) {
            AppTHQblob.seenItems = new boolean[16];
        }
        if (AppTHQblob.levelBestScores == null) {
            AppTHQblob.levelBestScores = new int[17];
            AppTHQblob.levelBestTimes = new int[17];
            AppTHQblob.records = new int[2][20];
        }
        for (int i = 0; i < 20; i++) {
            for (int j = 0; j < 2; j++) {
                // Table values are scaled: grid entries by 1000 and level targets below by 10000.
                // For example, a table value of 3 becomes 3000 in the grid.
                AppTHQblob.records[j][i] = getFrameValue(9, i, 0 + j) * 1000;
            }

        }

        for (int j = 0; j < 16; j++) {
            AppTHQblob.unlockedItems[j] = false;
            AppTHQblob.seenItems[j] = false;
        }

        AppTHQblob.itemsChanged = false;
        AppTHQblob.playTime = 0;
        for (int k = 0; k < 17; k++) {
            AppTHQblob.levelBestScores[k] = 0;
            AppTHQblob.levelBestTimes[k] = getFrameValue(8, k, 0) * 10000;
        }

        AppTHQblob.itemsShown = false;
        resetScores();
    }

    public static final void resetScores() {
        AppTHQblob.bestScore = 0;
        AppTHQblob.scoreText = String.valueOf(AppTHQblob.bestScore);
        AppTHQblob.bestText = String.valueOf(AppTHQblob.pointsGoal);
        for (int i = 0; i < 16; i++) {
            AppTHQblob.seenItems[i] = false;
        }

        AppTHQblob.bonusTimer = 0;
        AppTHQblob.bonusText = null;
        AppTHQblob.bonusValue = -1;
        AppTHQblob.unlockedCount = 0;
        AppTHQblob.bonusCount = -1;
    }

    public static final void addScore(int i, boolean flag) {
        int j = getTime();
        if (flag) {
            // hits less than 750 ms apart build a combo multiplier
            if (AppTHQblob.bonusCount != -1 && AppTHQblob.bonusCount + 750 > j) {
                AppTHQblob.unlockedCount++;
                int k;
                // The multiplier is unlockedCount + 1, so a second quick hit doubles the score. Values
                // 6 to 9 fall back to 5, and 10 or more become 10. For example, k = 7 gives 5 and
                // k = 12 gives 10.
                if ((k = AppTHQblob.unlockedCount + 1) > 5) {
                    k = k < 10 ? 5 : 10;
                }
                i *= k;
                showStatus(formatIdWithValue(0x9b, k), 0);
            } else {
                AppTHQblob.unlockedCount = 0;
            }
            AppTHQblob.bonusCount = j;
        }
        // The running combo total restarts when more than 1000 ms have passed since the last score
        // was added.
        if (AppTHQblob.bonusValue == -1 || AppTHQblob.bonusValue + 1000 < j) {
            AppTHQblob.bonusTimer = 0;
        }
        AppTHQblob.bonusTimer += i;
        AppTHQblob.bonusText = String.valueOf(AppTHQblob.bonusTimer);
        AppTHQblob.bonusValue = j;
        int l = 0;
        // The old and new totals are taken as whole percentages of pointsGoal, which must not be
        // zero. For example, with pointsGoal 2000, going from 150 to 550 is 7 to 27, which crosses
        // the 10 and 25 marks.
        int i1 = AppTHQblob.bestScore * 100 / AppTHQblob.pointsGoal;
        int j1 = (AppTHQblob.bestScore + i) * 100 / AppTHQblob.pointsGoal;
        AppTHQblob.bestScore += i;
        AppTHQblob.scoreText = String.valueOf(AppTHQblob.bestScore);
        AppTHQblob.bestText = String.valueOf(AppTHQblob.goalReached ? 0 : max(AppTHQblob.pointsGoal - AppTHQblob.bestScore, 0));
        drawScoreMark(i1, j1, 10);
        for (int k1 = 1; k1 < 4; k1++) {
            drawScoreMark(i1, j1, 25 * k1);
        }

    }

    private static final void drawScoreMark(int i, int j, int k) {
        // A mark is shown only when it lies strictly between the old and new percentage. Text 253
        // replaces 252 once the new percentage reaches 100, and the shown figure is the new
        // percentage, not the mark.
        if (k <= i || k >= j) {
            return;
        } else {
            setTextFromId(252 + (j >= 100 ? 1 : 0));
            replaceArgPlaceholder(AppTHQblob.textBuffer, 0, String.valueOf(AppTHQblob.bestScore));
            replaceArgPlaceholder(AppTHQblob.textBuffer, 1, String.valueOf(j));
            showStatus(AppTHQblob.textBuffer.toString(), 2);
            return;
        }
    }

    public static final int getLevelNumber() {
        return AppTHQblob.timeLimit / 100;
    }

    public static final int getStampRatio() {
        int i = 0;
        int j;
        // When every count is zero or below, the division is skipped and the ratio stays 0.
        if ((j = getMaxDailyHits()) > 0) {
            for (int k = 0; k < 7; k++) {
                i += (AppTHQblob.colorCounts[k] * 100) / j;
            }

        }
        // This averages each of the 7 counts as a percentage of the largest. The result is 0 when
        // nothing is collected or when paintedCount is under 20 percent of paintableCount. Otherwise
        // it is divided by 20, so an average of 60 gives 3.
        i /= 7;
        if (AppTHQblob.paintableCount == 0 || (100 * AppTHQblob.paintedCount) / AppTHQblob.paintableCount < 20) {
            i = 0;
        } else {
            i /= 20;
        }
        return i;
    }

    public static final int getMaxDailyHits() {
        // The result is the largest of the 7 counts, or 0 when none is positive.
        byte byte0 = 0;
        for (int j = 0; j < 7; j++) {
            if (AppTHQblob.colorCounts[j] > byte0) {
                byte0 = AppTHQblob.colorCounts[j];
            }
        }

        return byte0;
    }

    public static final void scoreRound(boolean bool) {
        initSlots();
        roundBonusBits = 0;
        int index = getCurrentIndex();
        if (gameMode != 0 && colorCountTotal > 0) {
            int n5 = getLevelNumber();
            bestScore += n5;
            int n6 = 0;
            int n7 = 0;
            int n8 = 0;
            int mask = 0;
            // The ratio is in tenths. Example: bestScore 2000 with ratio 3 adds 600.
            final int n11 = getStampRatio();
            int n9 = bestScore * n11 / 10;
            if (n11 > 0) {
                bestScore += n9;
            }
            if (gameMode == 1) {
                if (!bool) {
                    setBonusFlag(index, 0);
                    // paintableCount must be nonzero here.
                    if (paintedCount * 100 / paintableCount >= 100) {
                        setBonusFlag(index, 1);
                    }
                    if (promptIndex == 0) {
                        setBonusFlag(index, 2);
                    }
                    if (timeLimit >= (getFrameValue(8, index, 0) - getFrameValue(8, index, 2)) * 10000) {
                        setBonusFlag(index, 3);
                    }
                    if (bestScore >= getFrameValue(8, index, 3) * 1000) {
                        setBonusFlag(index, 4);
                    }
                }
                // The multiplier is also in tenths. It grows by one tenth per earned bonus bit,
                // but only when more than one bit is set. Example: 3 bits on bestScore 1000 gives
                // 13 * 1000 / 10 - 1000 = 300.
                int n12 = countFlagsAt(index);
                int n10 = 10;
                if (n12 > 1) {
                    n10 = 10 + n12;
                }
                n6 = n10 * bestScore / 10 - bestScore;
                bestScore += n6;
            } else {
                // Empty history entries hold -1 and are skipped.
                for (int i = 0; i < 5; ++i) {
                    if (slotLevels[i] >= 0) {
                        mask |= 1 << slotLevels[i];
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
                    // Each kind beyond the first adds two tenths. Example: 3 kinds on bestScore
                    // 1000 adds 400.
                    n7 = (n13 - 1) * 2;
                    n8 = bestScore * n7 / 10;
                    bestScore += n8;
                }
            }
            // A lower time is better. This updates the stored best time and records slot kind 5.
            if (levelWon && timeBonus < levelBestTimes[index]) {
                levelBestTimes[index] = timeBonus;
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
            if (levelWon) {
                levelBestScores[getCurrentIndex()] = max(levelBestScores[getCurrentIndex()], bestScore);
                // This also holds when the score only ties the earlier best, so slot 10 is added
                // on a tie too.
                if (levelBestScores[getCurrentIndex()] == bestScore) {
                    addSlot((byte)10, 0);
                }
            }
            if (gameMode == 1) {
                addSlot((byte)11, bestScore);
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
                addSlot((byte)12, bestScore);
                if (bestScore >= 150000) {
                    markUnlocked(12);
                }
                if (bestScore >= 80000) {
                    markUnlocked(13);
                }
                if (bestScore >= 40000) {
                    markUnlocked(14);
                }
            }
            if (playTime >= 100) {
                markUnlocked(6);
            }
            if (playTime >= 50) {
                markUnlocked(7);
            }
            if (playTime >= 20) {
                markUnlocked(8);
            }
        }
    }

    /**
     * Only acts the first time a bit is earned. roundBonusBits is cleared at the start of
     * scoreRound, so it holds just the bits earned this round. The slot kind equals the bit
     * number, 0 to 4.
     */
    private static final void setBonusFlag(int n, final int n2) {
        final int n3 = 1 << n2;
        if ((levelProgress[n] & n3) != n3) {
            levelProgress[n] |= n3;
            addSlot((byte)(0 + n2), 0);
            roundBonusBits |= n3;
        }
    }

    /**
     * Each index unlocks once. seenItems marks it for listing in describeFlags, and itemsChanged records
     * that something changed.
     */
    private static final void markUnlocked(final int n) {
        if (!unlockedItems[n]) {
            seenItems[n] = true;
            unlockedItems[n] = true;
            itemsChanged = true;
        }
    }

    public static String describeEntries() {
        if (numberBuffer == null) {
            numberBuffer = new StringBuffer(1000);
        }
        // The buffer is reused across calls. The 20 entries are joined with "|".
        numberBuffer.setLength(0);
        for (int i = 0; i < 20; ++i) {
            if (i > 0) {
                numberBuffer.append("|");
            }
            numberBuffer.append(describeEntry(numberX, i));
        }
        return numberBuffer.toString();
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
            if (seenItems[i]) {
                textBuffer.append("|{h}{c}");
                textBuffer.append(getString(118 + i));
            }
        }
        return textBuffer.toString();
    }

    public static final boolean qualifies(final int n, final int n2) {
        // Compares with the last of the 20 entries with the high bit masked off, so a score equal
        // to the lowest entry still gets in.
        if ((records[n][19] & Integer.MAX_VALUE) <= n2) {
            return true;
        }
        return false;
    }

    // entries are kept sorted; the high bit marks an entry added since the last save
    public static final void insertScore(final int n, final int n2) {
        int n3 = 20;
        int n5;
        for (int n4 = 19; n4 >= 0 && (records[n][n4] & Integer.MAX_VALUE) <= n2; --n4, n3 = n5) {
            n5 = n4;
        }
        // When n3 is still 20, the score is below every entry and nothing is stored. Otherwise
        // index 19 falls off the end.
        if (n3 < 20) {
            for (int i = 19; i > n3; --i) {
                records[n][i] = records[n][i - 1];
            }
            records[n][n3] = (n2 | Integer.MIN_VALUE);
        }
        itemsShown = true;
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
        if ((records[n][n2] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
            return true;
        }
        return false;
    }

    public static final int getScore(final int n, final int n2) {
        return records[n][n2] & Integer.MAX_VALUE;
    }

    public static final void changeDifficulty(int n) {
        if (n == 8) {
            numberX = moveIndex(numberX, 2, true, -1);
            getScreenEffect().setText(describeEntries());
            requestRepaint(true);
        }
        else if (n == 2) {
            numberX = moveIndex(numberX, 2, true, 1);
            getScreenEffect().setText(describeEntries());
            requestRepaint(true);
        }
    }

    /**
     * The arrays are allocated once. -1 marks an unused entry.
     */
    public static final void resetSlotTables() {
        if (effectTypes == null) {
            effectFrames = new byte[4];
            effectTypes = new byte[4];
            effectTimers = new byte[4];
            effectColors = new int[4];
            shapeData = new byte[4][8];
            specialOpen = new boolean[4];
        }
        for (int i = 0; i < 4; ++i) {
            effectFrames[i] = -1;
            effectTypes[i] = -1;
            effectTimers[i] = -1;
            effectColors[i] = -1;
            specialOpen[i] = false;
            for (int j = 0; j < 8; ++j) {
                shapeData[i][j] = -1;
            }
        }
    }

    /**
     * The row array is stored by reference, so later changes to the caller's array show through.
     */
    public static final void setSlot(final int n, final int n2, final int n3, final int n4, final int n5, final byte[] array) {
        effectFrames[n] = (byte)n2;
        effectTypes[n] = (byte)n3;
        effectTimers[n] = (byte)n4;
        effectColors[n] = n5;
        shapeData[n] = array;
    }

    /**
     * Once a slot is open, its row is read directly. Opening needs the slot's mode to match and
     * playerSize to be at least the required value minus one. The reward in effectColors is paid only at
     * that moment. A closed slot returns -1.
     */
    public static final int readSlot(final int n, final int n2) {
        if (specialOpen[n2]) {
            return shapeData[n2][extractBits(n)];
        }
        if (playerColor == effectTypes[n2] && playerSize >= effectTimers[n2] - 1) {
            if (blobMoving) {
                showMessageById(false, 145, false);
                updateTilesOfType(22);
                updateTilesOfType(26);
            }
            specialOpen[n2] = true;
            addScore(effectColors[n2], false);
            showStatus(describeSlotKind(n2), 2);
            return shapeData[n2][extractBits(n)];
        }
        showStatus(describeSlotState(n2), 1);
        return -1;
    }

    public static final String describeSlotKind(final int n) {
        setTextFromId(241);
        replaceArgPlaceholder(textBuffer, 0, getString(185 + effectFrames[n]));
        return textBuffer.toString();
    }

    public static final String describeSlotState(final int n) {
        setTextFromId(242);
        replaceArgPlaceholder(textBuffer, 0, getString(82 + effectTypes[n]));
        replaceArgPlaceholder(textBuffer, 1, String.valueOf(effectTimers[n]));
        return textBuffer.toString();
    }

    /**
     * The final mask clears the sign bit, so the result is never negative and nextRandom stays in
     * 0..n-1.
     */
    public static final int scramble(final int n) {
        return (n ^ 0xDEECE66D) * -554899859 + 11 & 0x7FFFFFFF;
    }

    public static final void setRandomSeed(final int seed) {
        AppTHQblob.randomSeed = seed;
    }

    /**
     * n of 0 returns 0 to avoid a modulo by zero. Each call advances randomSeed, so setRandomSeed makes
     * the sequence repeat from a known point.
     */
    public static final int nextRandom(final int n) {
        if (n == 0) {
            return 0;
        }
        return scramble(++randomSeed) % n;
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
        if (vertexBuffer == null) {
            vertexBuffer = new int[8];
            vertexX = new int[8];
            vertexY = new int[8];
            vertexZ = new int[8];
            vertexColor = new int[8];
        }
        for (int i = 0; i < 8; ++i) {
            vertexBuffer[i] = -1;
        }
    }

    public static final void resetTimers() {
        initTimerSlots();
        AppTHQblob.timerCount = 0;
    }

    public static final void updateTimers() {
        if (vertexBuffer != null) {
            AppTHQblob.timerCount = 0;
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
        final int n2 = n - AppTHQblob.lastTimerTime;
        for (int i = 7; i >= 0; --i) {
            if (vertexBuffer[i] != -1) {
                addElapsed(i, n2);
            }
        }
        AppTHQblob.lastTimerTime = n;
    }

    // types below 7 fire in the first pass, the rest in the second
    public static final void fireTimers(final boolean b) {
        int i = 8;
        while (--i >= 0) {
            final int n = vertexBuffer[i] & 0xFF;
            if (vertexBuffer[i] != -1 && (b && n < 7 || (!b && n >= 7))) {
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
        if (AppTHQblob.timerCount >= 8) {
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
            if (vertexBuffer[i] == -1) {
                initSlot(i, n, n2, n3, n4, n5);
                n6 = i;
                break;
            }
        }
        ++AppTHQblob.timerCount;
        return n6;
    }

    private static final void initSlot(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        vertexBuffer[n] = 0;
        setSlotCounter(n, 0);
        setSlotType(n, n2);
        vertexX[n] = n3;
        vertexY[n] = n4;
        vertexZ[n] = n5;
        vertexColor[n] = n6;
    }

    // the counter lives in the upper 16 bits, the type in the lowest byte
    public static final void setSlotCounter(final int n, final int n2) {
        // Setting the counter keeps the low 16 bits, which hold the type, and replaces the upper
        // half.
        vertexBuffer[n] = ((vertexBuffer[n] & 0xFFFF) | n2 << 16);
    }

    /**
     * The unsigned shift keeps a counter at or above 0x8000 from reading as negative.
     */
    public static final int getSlotCounter(final int n) {
        return vertexBuffer[n] >>> 16;
    }

    public static final void setSlotType(final int n, final int n2) {
        // Only the lowest byte is replaced. Bits 8 to 15 are kept.
        vertexBuffer[n] = ((vertexBuffer[n] & 0xFFFFFF00) | n2);
    }

    public static final int getSlotType(final int n) {
        return vertexBuffer[n] & 0xFF;
    }

    public static final boolean canAllocate(int n) {
        return isPaused();
    }

    public static final boolean isPaused() {
        return false;
    }

    public static final void releaseTimer(int n) {
        vertexBuffer[n] = -1;
        --AppTHQblob.timerCount;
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
        final int n2 = (vertexBuffer[n] >> 16 << 10) / getTimerDuration(n);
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
                Chaser.drawScatter(n, 12, 8);
                return;
            }
            case 4: {
                Chaser.drawScatter(n, 12, 7);
                return;
            }
            case 5: {
                Chaser.drawScatter(n, 8, 7);
                return;
            }
            case 6: {
                Chaser.drawPuff(n);
                return;
            }
            case 7: {
                Chaser.drawRing(n);
                return;
            }
            case 8: {
                Chaser.drawCloud(n);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * slotReadyTime is -1 until a slot is completed. onSlotReady then stores the clock time in it.
     */
    public static final void resetSpots() {
        if (spotX == null) {
            spotX = new byte[12];
            spotY = new byte[12];
            visibleFaces = new boolean[4];
        }
        for (int i = 0; i < 4; ++i) {
            visibleFaces[i] = false;
        }
        spotCount = 0;
        AppTHQblob.slotReadyTime = -1;
    }

    /**
     * Holds at most 12 candidates. Further ones are dropped.
     */
    public static final void addSpot(final int n, final int n2) {
        if (spotCount == 12) {
            return;
        }
        spotX[spotCount] = (byte)n;
        spotY[spotCount] = (byte)n2;
        ++spotCount;
    }

    /**
     * Picks four different entries at random, marking each used one -1 so it is not chosen again.
     * This needs at least four entries whose first byte is not -1, or the inner loop cannot end.
     */
    public static final void flushQueue() {
        if (spotCount >= 4) {
            for (int i = 0; i < 4; ++i) {
                int randomMod = randomMod(spotCount);
                while (spotX[randomMod] == -1) {
                    randomMod = randomMod(spotCount);
                }
                spawnEffect((byte)13, spotX[randomMod], spotY[randomMod], i);
                spotX[randomMod] = -1;
            }
        }
    }

    /**
     * Each slot gives 250, and completing all four adds 5000. n2 becomes 1 when any slot is still
     * open.
     */
    public static final void onSlotReady(final int n) {
        visibleFaces[n] = true;
        addScore(250, false);
        AppTHQblob.slotReadyTime = AppTHQblob.menuClock.time;
        int n2 = 0;
        Label_0047: {
            for (int n3 = 0; n3 < 4; ++n3) {
                if (!visibleFaces[n3]) {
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
        int n = (cursorX >> 1) - 44;
        for (int i = 0; i < 4; ++i) {
            if (visibleFaces[i]) {
                drawSpriteAt(AppTHQblob.screenGraphics, 114, n, 240, i);
            }
            n += 22;
        }
    }

    public static final void createPlayer() {
        AppTHQblob.player = new Chaser((byte)0, -1);
    }

    public static final void onRoundStart() {
        Chaser.setFlash(0, 192, 8);
        Chaser.setFlash(1, 192, 8);
        // Capped at 3.
        ++AppTHQblob.playerSize;
        if (AppTHQblob.playerSize == 4) {
            AppTHQblob.playerSize = 3;
        }
    }

    public static final void onRoundTick() {
        boolean b = false;
        if (AppTHQblob.playerSize > 0) {
            --AppTHQblob.playerSize;
            b = true;
        }
        if (AppTHQblob.playerColor == 8 && (AppTHQblob.exitMarker == -1 || AppTHQblob.pathActive || AppTHQblob.pathLoop)) {
            setTool(1);
            b = true;
        }
        // The mode is always reset to 7. The layers flash only when the combo or the tool changed.
        AppTHQblob.playerColor = 7;
        if (b) {
            Chaser.setFlash(0, 192, 8);
            Chaser.setFlash(1, 192, 8);
        }
        // The chain moves from state 3 to 4 only once the combo has run out.
        if (AppTHQblob.playerSize == 0 && AppTHQblob.blobMoving && AppTHQblob.chainState == 3) {
            showMessageById(false, 139, false);
            AppTHQblob.chainState = 4;
            activateTiles(23);
            addSlotAt(40, 15319296, true, -1);
        }
    }

    public static String getRankName() {
        return getString(78 + AppTHQblob.pointerX);
    }

    public static String getLevelName() {
        // Numbers the 4x4 grid from 1 in row order. Example: row 2, column 1 gives 10.
        return formatIdWithValue(229, (AppTHQblob.pointerX << 2) + AppTHQblob.pointerY + 1);
    }

    /**
     * In states 27 and 28, the cursor row or column is returned in place of n.
     */
    public static final int getPressedKey(final int n) {
        final int n2;
        if ((n2 = getScreen()) == 27) {
            return AppTHQblob.pointerX;
        }
        if (n2 == 28) {
            return AppTHQblob.pointerY;
        }
        return n;
    }

    public static final void resetRound() {
        if (AppTHQblob.bonusSeen == null) {
            AppTHQblob.bonusCollected = new boolean[16];
            AppTHQblob.levelProgress = new byte[17];
            AppTHQblob.bonusSeen = new boolean[16];
            AppTHQblob.slotLevels = new byte[5];
            AppTHQblob.slotScores = new int[5];
        }
        for (int i = 0; i < 16; ++i) {
            AppTHQblob.bonusCollected[i] = false;
            AppTHQblob.bonusSeen[i] = false;
        }
        AppTHQblob.targetTotal = 0;
        for (int j = 0; j < 17; ++j) {
            AppTHQblob.levelProgress[j] = 0;
            // targetTotal is the sum of the targets of all 17 indices, times 1000.
            AppTHQblob.targetTotal += getFrameValue(8, j, 3) * 1000;
        }
        for (int k = 0; k < 5; ++k) {
            AppTHQblob.slotLevels[k] = -1;
            AppTHQblob.slotScores[k] = 0;
        }
        AppTHQblob.pointerX = 0;
        AppTHQblob.pointerY = 0;
        AppTHQblob.gameMode = 0;
        AppTHQblob.selectedWorld = -1;
        AppTHQblob.selectedLevel = -1;
        AppTHQblob.tutorialDone = false;
    }

    /**
     * n is a column from 0 to 3.
     */
    public static final boolean checkCell(int n) {
        if (gameMode == 1) {
            return bonusCollected[(pointerX << 2) + n];
        } else {
            return bonusSeen[(pointerX << 2) + n];
        }
    }

    /**
     * Scans from the last cell backwards, so the cursor lands on the highest set cell. With no
     * cell set, the cursor is left unchanged.
     */
    public static final void selectLastCell() {
        for (int i = 3; i >= 0; --i) {
            for (int j = 3; j >= 0; --j) {
                if (AppTHQblob.gameMode == 1) {
                    if (AppTHQblob.bonusCollected[(i << 2) + j]) {
                        AppTHQblob.pointerY = j;
                        AppTHQblob.pointerX = i;
                        return;
                    }
                }
                else if (AppTHQblob.bonusSeen[(i << 2) + j]) {
                    AppTHQblob.pointerY = j;
                    AppTHQblob.pointerX = i;
                    return;
                }
            }
        }
    }

    /**
     * The order matters. shiftHistory runs before scoreRound so the kind mask includes this round.
     * slotScores[0] is overwritten only after scoring, with the final bestScore.
     */
    public static final void finishRound(final boolean b) {
        if (AppTHQblob.timerState != 0) {
            releaseBuffers();
            AppTHQblob.timerState = 0;
            AppTHQblob.menuClock.resume();
        }
        if (AppTHQblob.gameMode == 2 && AppTHQblob.levelWon) {
            shiftHistory();
        }
        scoreRound(b);
        if (AppTHQblob.levelWon || b) {
            if (AppTHQblob.gameMode == 1) {
                AppTHQblob.totalScore += AppTHQblob.bestScore;
                if (!b) {
                    AppTHQblob.tutorialDone = true;
                    // Advances through a 4x4 grid in row order. Past the last cell tutorialDone is
                    // cleared, which marks the run as finished.
                    if (AppTHQblob.selectedLevel == 3) {
                        if (AppTHQblob.selectedWorld < 3) {
                            ++AppTHQblob.selectedWorld;
                            AppTHQblob.selectedLevel = 0;
                        }
                        else {
                            AppTHQblob.tutorialDone = false;
                        }
                    }
                    else {
                        ++AppTHQblob.selectedLevel;
                    }
                    AppTHQblob.bonusCollected[(AppTHQblob.selectedWorld << 2) + AppTHQblob.selectedLevel] = true;
                    AppTHQblob.bonusSeen[(AppTHQblob.selectedWorld << 2) + AppTHQblob.selectedLevel] = true;
                }
                // While cells remain, the run continues and the total is not yet checked against
                // the table.
                if (!b && AppTHQblob.tutorialDone) {
                    return;
                }
                if (qualifies(1, AppTHQblob.totalScore)) {
                    insertScore(1, AppTHQblob.totalScore);
                    AppTHQblob.tutorialStep |= AppTHQblob.zoomLevel;
                }
            }
            else {
                if (AppTHQblob.gameMode == 0) {
                    if (!b) {
                        AppTHQblob.bonusCollected[0] = true;
                        AppTHQblob.bonusSeen[0] = true;
                    }
                    return;
                }
                AppTHQblob.slotScores[0] = AppTHQblob.bestScore;
                final int sumRoundScores;
                if (qualifies(0, sumRoundScores = sumRoundScores())) {
                    insertScore(0, sumRoundScores);
                    AppTHQblob.tutorialStep |= AppTHQblob.maxZoom;
                }
                if (!AppTHQblob.restrictedMode && getCurrentIndex() < 16) {
                    AppTHQblob.bonusSeen[getCurrentIndex()] = true;
                }
            }
        }
    }

    /**
     * This is the total of the last five rounds kept in the history.
     */
    public static final int sumRoundScores() {
        int n = AppTHQblob.slotScores[0];
        for (int i = 1; i < 5; ++i) {
            n += AppTHQblob.slotScores[i];
        }
        return n;
    }

    private static final void shiftHistory() {
        for (int i = 4; i > 0; --i) {
            AppTHQblob.slotLevels[i] = AppTHQblob.slotLevels[i - 1];
            AppTHQblob.slotScores[i] = AppTHQblob.slotScores[i - 1];
        }
        AppTHQblob.slotLevels[0] = (byte)findWorstIndex();
    }

    /**
     * Returns the first of the seven kinds with the highest count. Ties go to the lower index.
     */
    public static final int findWorstIndex() {
        int n2 = 0;
        for (int i = 0; i < 7; ++i) {
            if (AppTHQblob.colorCounts[n2] < AppTHQblob.colorCounts[i]) {
                n2 = i;
            }
        }
        return n2;
    }

    /**
     * A bit earned this round is reported as missing when its number is above messageQueue for the
     * selected mode.
     */
    public static final boolean hasBonus(final int n, final int n2) {
        final int n3 = 1 << n2;
        final boolean earned = (AppTHQblob.levelProgress[n] & n3) == n3;
        if ((AppTHQblob.roundBonusBits & n3) == n3 && AppTHQblob.messageQueue[AppTHQblob.messageIndex] < n2) {
            return false;
        }
        return earned;
    }

    public static final boolean isBitSet(final int n) {
        final int n2 = 1 << n;
        if ((AppTHQblob.roundBonusBits & n2) == n2) {
            return true;
        }
        return false;
    }

   /**
    * Placeholders take points, time, column limit, time limit, points, time. Time fields are
    * scaled by 10000 and point fields by 1000.
    */
   public static String buildStatusLine() {
      int index = getCurrentIndex();
      String scoreText = formatTime(getFrameValue(8, index, 0) * 10000);
      String timeLimitText = formatTime(levelBestTimes[index]);
      String bestText = formatTime(getFrameValue(8, index, 2) * 10000);
      setTextFromId(227);
      replaceArgPlaceholder(textBuffer, 0, String.valueOf(getFrameValue(8, index, 1) * 1000));
      replaceArgPlaceholder(textBuffer, 1, scoreText);
      replaceArgPlaceholder(textBuffer, 2, String.valueOf(levelBestScores[index]));
      replaceArgPlaceholder(textBuffer, 3, timeLimitText);
      replaceArgPlaceholder(textBuffer, 4, String.valueOf(getFrameValue(8, index, 3) * 1000));
      replaceArgPlaceholder(textBuffer, 5, bestText);
      return textBuffer.toString();
   }

   public static final int getProgressPercent() {
      // targetTotal must be nonzero. For example, totalScore 3 and targetTotal 4 gives 60, and anything
      // from 100 up is capped at 100.
      return min(100, totalScore * 80 / targetTotal);
   }

   public static final int getScaledPercent() {
      // Rescales 0-100 to 0-256, so 50 gives 128.
      return (min(100, totalScore * 80 / targetTotal) << 8) / 100;
   }

   public static final int countAllFlags() {
      int total = 0;

      // Counts bits 0-4 of the four entries after the row's base index, so the total is at most
      // 20.
      for (int row = 1; row <= 4; row++) {
         for (int i = 0; i < 5; i++) {
            if ((levelProgress[(pointerX << 2) + row] >> i & 1) == 1) {
               total++;
            }
         }
      }

      return total;
   }

   public static final int countFlagsAt(int index) {
      int count = 0;

      for (int i = 0; i < 5; i++) {
         if ((levelProgress[index] >> i & 1) == 1) {
            count++;
         }
      }

      return count;
   }

   public static String getLabel2() {
      return getString(223 + selectedWorld);
   }

   /**
    * The 11 slots are allocated on first use and reused afterwards. Kind -1 marks a slot as empty.
    */
   public static final void initSlots() {
      if (tutorialIds == null) {
         tutorialIds = new int[11];
         messageQueue = new byte[11];
         messageTimes = new int[11];
      }

      for (int i = 0; i < 11; i++) {
         messageQueue[i] = -1;
         // Start values are staggered 5000 apart from an offset of 500, so slot 2 starts 10500
         // after the value nextRandom returned.
         messageTimes[i] = currentTime() + i * 5000 + 500;
      }

      messageIndex = -1;
      messageCount = bestScore;
   }

   /**
    * Returns -1 when no slot holds the value. Passing -1 finds the first empty slot.
    */
   public static final int findSlot(int value) {
      for (int i = 0; i < 11; i++) {
         if (messageQueue[i] == value) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Fills the first empty slot. When all 11 are taken, the entry is silently dropped.
    */
   public static final void addSlot(byte kind, int value) {
      for (int i = 0; i < 11; i++) {
         if (messageQueue[i] == -1) {
            messageQueue[i] = kind;
            tutorialIds[i] = value;
            return;
         }
      }
   }

   /**
    * Every branch equals 262 + status, so status 0 gives 262, 7 gives 269, and 11 gives 273.
    */
   private static final int mapStatusId(int status) {
      switch (status) {
         case 5:
            return 267;
         case 6:
            return 268;
         case 7:
            return 269;
         case 8:
            return 270;
         case 9:
            return 271;
         case 10:
            return 272;
         default:
            return 262 + status;
      }
   }

   /**
    * messageIndex must point at a filled slot, because initSlots leaves it at -1. Kinds up to 4 use fixed
    * text, 5 and 10 show the goal and time limit, 6-9 show a label with a value, and 11 and above
    * show a single value.
    */
   public static final String buildSlotText() {
      byte kind;
      if ((kind = messageQueue[messageIndex]) <= 4) {
         setTextFromId(250);
         textBuffer.append(getString(mapStatusId(messageQueue[messageIndex])));
         return textBuffer.toString();
      } else if (kind != 5 && kind != 10) {
         if (messageQueue[messageIndex] >= 11) {
            return formatIdWithValue(273, tutorialIds[messageIndex]);
         } else {
            setTextFromId(mapStatusId(messageQueue[messageIndex]));
            int value = tutorialIds[messageIndex];
            String label = textBuffer.toString();
            String valueText = formatIdWithValue(237, value);
            setTextFromId(233);
            replaceArgPlaceholder(textBuffer, 0, label);
            replaceArgPlaceholder(textBuffer, 1, valueText);
            return textBuffer.toString();
         }
      } else {
         String statusText = formatTime(levelBestTimes[getCurrentIndex()]);
         setTextFromId(mapStatusId(messageQueue[messageIndex]));
         replaceArgPlaceholder(textBuffer, 0, String.valueOf(bestScore));
         replaceArgPlaceholder(textBuffer, 1, statusText);
         return textBuffer.toString();
      }
   }

   private static final int computeTimedValue(long span, int offset) {
      int part;
      // Grows from 0 to span over the two seconds following the first second after the slot's start time
      int progress = max((int) ((part = currentTime() - messageTimes[messageIndex] - 1000) * span / 2000L), 0);
      // For example, span 300 and 1000 elapsed gives 150. Elapsed 0 or less gives 0, and anything
      // past 2000 gives exactly span.
      if (part > 2000) {
         progress = (int) span;
      }

      return offset + progress;
   }

   /**
    * Empty for kinds 4 and below, 5 and 10. Text 238 is appended when the timed value makes a
    * record.
    */
   public static final String buildSlotLabel() {
      byte kind;
      if ((kind = messageQueue[messageIndex]) > 4 && kind != 10 && kind != 5) {
         int timed;
         if (kind >= 11) {
            timed = computeTimedValue(messageCount, gameMode == 1 ? totalScore - messageCount : sumRoundScores() - slotScores[0]);
         } else {
            timed = computeTimedValue(tutorialIds[messageIndex], messageCount);
         }

         // Kinds 6-9 use text 234. Kind 11 uses 235 and kind 12 uses 236.
         String valueText = formatIdWithValue(234 + (kind >= 11 ? 1 + kind - 11 : 0), timed);
         String emptyText = "";
         setTextFromId(233);
         replaceArgPlaceholder(textBuffer, 0, valueText);
         replaceArgPlaceholder(textBuffer, 1, emptyText);
         int sameMode;
         if (messageQueue[messageIndex] >= 11
            && (gameMode == 2 || !tutorialDone)
            && ((sameMode = tutorialStep == maxZoom ? 1 : 0) != 0 || gameMode == 1 && !tutorialDone)
            && qualifies(sameMode != 0 ? 0 : 1, sameMode != 0 ? sumRoundScores() - (slotScores[0] - timed) : totalScore - (bestScore - timed))) {
            textBuffer.append(getString(238));
         }

         return textBuffer.toString();
      } else {
         return "";
      }
   }

   /**
    * The leading byte is the block's length in bytes, not an opcode count. Opcodes run until pos
    * reaches or passes pos + length, and the final position is returned even if the last opcode
    * ran past the end.
    */
   public static final int skipBlock(int pos) {
      byte length = data[pos++];
      int end = pos + length;

      while (pos < end) {
         pos = skipOpcode(pos);
      }

      return pos;
   }

   /**
    * Every opcode is consumed and any effect it describes is applied now, not merely skipped.
    * Operand bytes after the opcode: 19 takes 1, 20 takes 3, 21 takes 14, 22 takes 17, 23 takes
    * 10, 24 takes 11, 25 takes 12. Any other opcode consumes only its own byte. Delays and
    * durations are stored as whole units times 1000, intervals as units times 100.
    */
   public static final int skipOpcode(int pos) {
      byte op;
      switch (op = data[pos++]) {
         case 19:
            pos++;
            break;
         case 20: {
            int amount = data[pos++] * 1000;
            byte effectKind = data[pos++];
            pos++;
            int reserved = 0;
            applyEffect(amount, effectKind);
            break;
         }
         case 21: {
            int slotA = data[pos++] - 1;
            int slotB = data[pos++] - 1;
            byte first = data[pos++];
            byte second = data[pos++];
            int duration = data[pos++] * 1000;
            pos++;
            int reserved = 0;
            byte[] effectData = new byte[8];

            for (int i = 0; i < 8; i++) {
               effectData[i] = data[pos++];
            }

            setSlot(slotA, slotB, first, second, duration, effectData);
            break;
         }
         case 22: {
            byte owner = data[pos++];
            byte[] targets = new byte[8];

            for (int i = 0; i < 8; i++) {
               byte target;
               if ((target = data[pos++]) >= 0) {
                  // Targets are 1-based offsets into tile types from 69, so a stored 1 means tile
                  // 69. A negative byte leaves the target at -1.
                  targets[i] = (byte) (69 + target - 1);
               } else {
                  targets[i] = -1;
               }
            }

            int delay = data[pos++] * 1000;
            int interval = data[pos++] * 100;
            int duration = data[pos++] * 1000;
            byte mode = data[pos++];
            byte count = data[pos++];
            byte flags = data[pos++];
            pos++;
            int reserved = 0;
            addMove(0, owner, delay, interval, duration, mode, count, flags, data[pos++], targets, -1, -1, -1, -1, -1);
            break;
         }
         default:
            break;
      }

      // The two switches share op but cover disjoint opcodes (19-22 and 23-25), so at most one
      // case runs per call.
      switch (op) {
         case 23: {
            byte owner = data[pos++];
            int tileType = 29 + data[pos++] - 1;
            int delay = data[pos++] * 1000;
            int interval = data[pos++] * 100;
            int duration = data[pos++] * 1000;
            byte mode = data[pos++];
            byte count = data[pos++];
            byte flags = data[pos++];
            pos++;
            int reserved = 0;
            addMove(1, owner, delay, interval, duration, mode, count, flags, data[pos++], null, tileType, -1, -1, -1, -1);
            break;
         }
         case 24: {
            byte owner = data[pos++];
            byte targetX = data[pos++];
            byte targetY = data[pos++];
            int delay = data[pos++] * 1000;
            int interval = data[pos++] * 100;
            int duration = data[pos++] * 1000;
            byte mode = data[pos++];
            byte count = data[pos++];
            byte flags = data[pos++];
            pos++;
            int reserved = 0;
            addMove(2, owner, delay, interval, duration, mode, count, flags, data[pos++], null, -1, targetX, targetY, -1, -1);
            break;
         }
         case 25: {
            byte owner = data[pos++];
            int itemType = 85 + data[pos++] - 1;
            byte itemCount = data[pos++];
            pos++;
            int reserved = 0;
            int delay = data[pos++] * 1000;
            int interval = data[pos++] * 100;
            int duration = data[pos++] * 1000;
            byte mode = data[pos++];
            byte count = data[pos++];
            byte flags = data[pos++];
            pos++;
            int reserved2 = 0;
            addMove(3, owner, delay, interval, duration, mode, count, flags, data[pos++], null, -1, -1, -1, itemType, itemCount);
            break;
         }
         default:
            break;
      }

      return pos;
   }

   public static final void initLevelState() {
      resetGameState();
      initBuffers();
      // The 4900-byte arrays match the 70-by-70 board, so a map's width times height must not
      // exceed 4900.
      if (particleTypes == null) {
         particleTypes = new byte[4900];
         particleLife = new byte[4900];
      }

      if (colorCounts == null) {
         colorCounts = new byte[7];
         musicData = new byte[7];
      }

      if (blobColors == null) {
         blobColors = new byte[20];
         blobTargets = new byte[20];
         blobMerges = new byte[20];
         blobFlags = new byte[20];
         blobTimers = new byte[20];
      }

      for (int i = 0; i < 7; i++) {
         colorCounts[i] = 0;
         musicData[i] = 0;
      }

      if (blobSizes == null) {
         blobSizes = new byte[16];
         blobStates = new byte[16];
      }

      for (int i = 0; i < 16; i++) {
         blobSizes[i] = -1;
         blobStates[i] = -1;
      }

      levelWon = false;
      levelEnding = false;
      settledTicks = 0;
      shapeCount = 0;
      chainState = 0;
      blobSelected = 0;
      initSlots2();
      paintableCount = 0;
      moveCount = pointerX;
      // The scripted tile chain in handleTileEvent runs only on level index 0.
      blobMoving = getCurrentIndex() == 0;
      timeBonus = 0;
      // resetGameState has just set level to null, so this branch is always taken here.
      if (player == null) {
         createPlayer();
      }

      if (moveHistory == null) {
         moveHistory = new int[70][70];
      }
   }

   public static final void markLevelEnd() {
      // Only the first call after levelEnding is cleared records the end time.
      if (!levelEnding) {
         levelEnding = true;
         levelEndTime = currentTime();
      }
   }

   /**
    * The sections are read back to back, each starting where the previous ended: size, cell data,
    * tile map, header, entities, slot data, then an opcode block. initLevelState must have
    * allocated the map arrays first.
    */
   public static final void loadLevel() {
      int index = getCurrentIndex();
      if (gameMode == 1) {
         if (!tutorialDone) {
            selectedSlot = index;
         }

         selectedWorld = pointerX;
         selectedLevel = pointerY;
      }

      readResourceRecord("/levels", index, false);
      int offset = 0;
      mapWidth = data[0];
      mapHeight = data[1];
      int tileRowEnd = readTileRow(2);
      playerSize = 0;
      playerColor = 7;
      int tileMapEnd;
      int headerEnd;
      int entitiesEnd = readEntities(headerEnd = readLevelHeader(tileMapEnd = readTileMap(tileRowEnd)));
      buildWallTable();
      int slotEnd;
      skipBlock(slotEnd = readSlotData(entitiesEnd));
      resetTimers();
      flushQueue();
      resetScrollDelta();
      markAllDirty();
      initRecentCells();
      startLevel();
   }

   public static final void applyEffect(int effectX, int effectY) {
      // The parameters shadow the fields of the same name, hence the class qualifier.
      AppTHQblob.dragStartY = effectX;
      AppTHQblob.dragY = effectY;
      int index = getCurrentIndex();
      // A field value of 3 adds 30000.
      addTime(getFrameValue(8, index, 0) * 10000, false);
      pointsGoal = getFrameValue(8, index, 1) * 1000;
      resetScores();
   }

   public static final int getCurrentIndex() {
      // Four columns per row, plus one when gameMode is not 0. For example, row 2, column 3,
      // gameMode 1 gives 8 + 3 + 1 = 12.
      return (pointerX << 2) + pointerY + (gameMode == 0 ? 0 : 1);
   }

   /**
    * Passable when there are no flags, when bit 0x40 is set, for values 1-12 or 94-96, or for 93
    * once playerSize is above 0.
    */
   public static final boolean canPass(int flags, int value) {
      if (flags != 0 && (flags & 0x40) <= 0 && (value < 94 || value > 96) && (value < 1 || value > 12) && (value != 93 || playerSize <= 0)) {
         return false;
      } else {
         return true;
      }
   }

   public static final void showMessage(int kind, int col, int row, boolean flag) {
      // Kinds 8 and 9 use sample 4, and all others use sample 5.
      enqueueFor(kind != 9 && kind != 8 ? 5 : 4, player.position);
      markCell(kind, col, row);
   }

   /**
    * idleStart of -1 means not started. Every 2000 elapsed, one round tick fires and the interval
    * restarts.
    */
   public static final void updateIdleTimer() {
      int now = getTime();
      if (idleStart == -1) {
         idleStart = now;
      }

      if (now - idleStart > 2000) {
         onRoundTick();
         idleStart = now;
      }
   }

   public static final boolean hasPendingTimer() {
      if (idleStart != -1) {
         return true;
      }
      return false;
   }

   public static final void handleTileEvent(int col, int row) {
      int cellFlags = getCellFlags(col, row);
      byte cell;
      // The exit tile wins the level once, and only after goalReached is set.
      if ((cell = getTileType(col, row)) == 91 && goalReached && !levelWon) {
         markLevelEnd();
         levelWon = true;
         return;
      }

      switch (cellFlags) {
         case 10:
            if (playerColor < 7) {
               enqueueFor(1, player.position);
               revealArea(10, 14, col, row, playerSize >= 2 ? 2 : 1);
            }
            break;
         // This returns before idleStart is reset below, so standing on this cell keeps the idle
         // timer running. Any other event clears it.
         case 12:
            updateIdleTimer();
            return;
         case 14:
            if (playerColor == 8) {
               revealArea(14, 10, col, row, playerSize >= 2 ? 2 : 1);
            }
            break;
         default:
            break;
      }

      // Each tile advances chainState only from its one expected state. Reaching a tile out of
      // order does nothing.
      if (blobMoving) {
         switch (cell) {
            case 69:
               if (chainState == 0) {
                  showMessageById(false, 136, false);
                  chainState = 1;
                  updateTilesOfType(22);
               }
               break;
            case 70:
               if (chainState == 2) {
                  showMessageById(false, 138, false);
                  chainState = 3;
               }
               break;
            case 71:
               if (chainState == 4) {
                  showMessageById(false, 140, false);
                  chainState = 5;
                  updateTilesOfType(23);
                  addSlotAt(41, 15319296, true, -1);
               }
               break;
            case 72:
               if (chainState == 5) {
                  showMessageById(false, 141, false);
                  chainState = 6;
                  updateTilesOfType(23);
                  clearSlots(true);
               }
               break;
            case 74:
               if (chainState == 8) {
                  showMessageById(false, 144, false);
                  chainState = 9;
                  updateTilesOfType(26);
                  clearSlots(true);
               }
               break;
            default:
               break;
         }
      }

      idleStart = -1;
      if (playerColor != 7) {
         // Keep bits 4-6 of the old value, store the mode in the low bits and the combo level above them
         int packed = (particleLife[row * mapWidth + col] & 0x70 | playerColor) | playerSize + 1 << 4;
         // Worked value: old value 0, mode 8, playerSize 1 gives 8 | (2 << 4) = 40. The old bits
         // 4-6 are ORed with the new combo bits, so those bits never clear here.
         particleLife[row * mapWidth + col] = (byte) packed;
      }
   }

   public static final int readLevelHeader(int pos) {
      shakeX = data[pos++];
      shakeY = data[pos++];
      // shakeX and shakeY must be nonzero, since the map size is divided by them below. Each
      // of their product's cells reads a length byte followed by that many bytes.
      int cellCount = shakeX * shakeY;
      shakeTime = mapWidth / shakeX;
      shakePower = mapHeight / shakeY;
      byte first;
      // The count byte is signed. With the high bit set, it is read as 128 plus the low seven
      // bits, so byte 0xC8 gives 72 + 128 = 200 palette entries.
      if (((first = data[pos++]) & 0x80) != 0) {
         scrollX = (first & 0x7f) + 128;
      } else {
         scrollX = first;
      }

      particleX = new int[scrollX];
      particleDx = new byte[scrollX];
      particleDy = new byte[scrollX];

      for (int i = 0; i < scrollX; i++) {
         byte b2 = data[pos++];
         byte b3 = data[pos++];
         byte b4 = data[pos++];
         byte b5 = data[pos++];
         particleX[i] = b2 << 24 | b3 << 16 | b4 << 8 | b5;
         particleDx[i] = data[pos++];
         particleDy[i] = data[pos++];
      }

      particleData = new byte[cellCount][];

      for (int i = 0; i < cellCount; i++) {
         byte length = data[pos++];
         particleData[i] = new byte[length];

         for (int j = 0; j < length; j++) {
            particleData[i][j] = data[pos++];
         }
      }

      return pos;
   }

   /**
    * At most 20 entities fit the per-entity arrays.
    */
   public static final int readEntities(int pos) {
      blobCount = data[pos++];

      for (int i = 0; i < blobCount; i++) {
         blobTargets[i] = data[pos++];
         blobFlags[i] = data[pos++];
         blobMerges[i] = data[pos++];
         blobTimers[i] = data[pos++];
         blobColors[i] = data[pos++];
         // Actor types 29-32 are counted in pathWait[0..3].
         if (blobColors[i] >= 29 && blobColors[i] <= 32) {
            pathWait[blobColors[i] - 29]++;
         }
      }

      return pos;
   }

   public static final void resetGameState() {
      updateTimers();
      resetAll();
      resetPending();
      resetSlotTables();
      resetSparkles();
      clearObjects();
      initMoves();
      resetSpots();
      idleStart = -1;
      colorCountTotal = 0;
      paintedCount = 0;
      soundName = null;
      timeRunning = false;
      goalReached = false;
      player = null;
      timeText = null;
   }

   private static final int readTileRow(int pos) {
      for (int row = 0; row < mapHeight; row++) {
         for (int col = 0; col < mapWidth; col++) {
            byte value;
            if (((value = data[pos]) & 0x40) == 64) {
               // Cells with bit 0x40 set are counted into paintableCount.
               paintableCount++;
            }

            setCell(col, row, value);
            particleLife[row * mapWidth + col] = 0;
            pos++;
         }
      }

      return pos;
   }

   private static final int readTileMap(int pos) {
      for (byte row = 0; row < mapHeight; row++) {
         for (byte col = 0; col < mapWidth; col++) {
            byte value = data[pos];
            // The cell is cleared before placeTile runs, so tiles that placeTile returns early on
            // (7, 16-19, 89) stay 0 in the map.
            particleTypes[row * mapWidth + col] = 0;
            placeTile(col, row, value);
            pos++;
         }
      }

      return pos;
   }

   /**
    * Codes 69-84 record their position in one of 16 slots. Codes 4-6 spawn items 2-4 and are
    * stored as tile 13. Codes 85-88 are counted in pathSpeed[0..3] and are stored unchanged.
    */
   private static final void placeTile(byte col, byte row, byte value) {
      if (value == 90) {
         player.moveTo(col, row, 0);
      }

      if (value >= 69 && value <= 84) {
         int index = value - 69;
         blobSizes[index] = col;
         blobStates[index] = row;
      }

      switch (value) {
         case 4:
         case 5:
         case 6:
            spawnEffect((byte) (2 + value - 4), col, row, -1);
            value = 13;
            break;
         case 7:
            // Slightly more than 70 of 100 draws (0 through 70) spawn the item. The tile itself is
            // never stored.
            if (randomMod(100) <= 70) {
               spawnEffect((byte) 14, col, row, 0);
            }
            return;
         case 16:
         case 17:
            spawnTimed((byte) (9 + value - 16), col, row, -1);
            return;
         case 18:
         case 19: {
            spawnTimed((byte) (value == 18 ? 11 : 12), col, row, -1);
            return;
         }
         case 21:
         case 22:
         case 23:
         case 24:
         case 25:
         case 26:
         case 27:
         case 28:
            // Even codes from 21 spawn item 5 and odd codes spawn item 6, for example 24 gives 5
            // and 25 gives 6.
            spawnEffect((byte) (5 + (value - 21 & 1)), col, row, -1);
            break;
         case 85:
         case 86:
         case 87:
         case 88:
            pathSpeed[value - 85]++;
            break;
         case 89:
            addSpot(col, row);
            return;
         default:
            break;
      }

      particleTypes[row * mapWidth + col] = value;
   }

   public static final byte getTile(int col, int row) {
      return particleTypes[col + row * mapWidth];
   }

   public static final byte getTileType(int col, int row) {
      // Bit 7 of a stored tile is not part of its type.
      return (byte) (getTile(col, row) & 0x7f);
   }

   public static final void setTile(int col, int row, byte value) {
      particleTypes[col + row * mapWidth] = value;
   }

   /**
    * Walks up, then left, while cells match kind, stopping at a diagonal notch or at the edge. The
    * corner reached is stored in regionCol and regionRow.
    */
   public static final void findRegionBounds(int col, int row, int kind) {
      int startRow = row;

      while (true) {
         if (getCellType(col, row) != kind
            || getCellType(col - 1, row - 1) == kind && getCellType(col - 1, row) != kind
            || getCellType(col + 1, row - 1) == kind && getCellType(col + 1, row) != kind) {
            // On failure row is already one past the last matching cell, so this steps back. If
            // the start cell fails, it stays put.
            if (row != startRow) {
               row++;
            }
            break;
         }

         if (row == 0) {
            break;
         }

         startRow = row;
         row--;
      }

      int startCol = col;

      while (true) {
         if (getCellType(col, row) != kind
            || getCellType(col, row - 1) == kind && getCellType(col + 1, row - 1) != kind
            || getCellType(col - 1, row + 1) == kind && getCellType(col, row + 1) != kind) {
            if (col != startCol) {
               col++;
            }
            break;
         }

         if (col == 0) {
            break;
         }

         startCol = col;
         col--;
      }

      AppTHQblob.regionCol = col;
      AppTHQblob.regionRow = row;
   }

    /**
     * When userAction is false, board[x][y] is stamped with difficulty, and a cell already holding
     * that value is skipped. That visit mark is what stops the recursion through floodFill and
     * spreadFill from coming back to the same cell.
     */
    public static final void placeTile(int x, int y, int value, boolean userAction) {
        if (!userAction) {
            if (moveHistory[x][y] == frameTick) return;
            moveHistory[x][y] = frameTick;
        }
        if (userAction && playerColor != 7) {
            enqueueAt(7, player.position, playerColor);
        }

        int tileType = getTileType(x, y);
        // Tile types 33..36 are the four specials; tileType - 33 indexes the per-special arrays as
        // 0..3.
        boolean special = (tileType >= 33 && tileType <= 36);

        if (playerColor != 7) {
            int mode = playerColor;
            int cellType = getCellType(x, y);
            byte fromFlag = -2;

            if (special) {
                fromFlag = (byte) tileType;
                mode = readSlot(value, tileType - 33);
                // A result of -1 from readSlot abandons the placement before any cell is changed.
                if (mode == -1) return;
            }

            // Mode 8 writes the same cell type as mode 7.
            int target = (mode == 8) ? 7 : mode;
            findRegionBounds(x, y, cellType);

            // The region origin is copied here because nested placeTile calls made by floodFill
            // run findRegionBounds again, which overwrites regionCol and regionRow before
            // replaceTiles needs the origin.
            int col = regionCol;
            int row = regionRow;
            byte old = getCellValue(regionCol, regionRow);
            int oldType = old & 7;
            // An origin already of the target type means nothing changes. This early return also
            // ends recursion into regions that are already converted.
            if (oldType == target) return;

            // Keeps the upper five flag bits and swaps the low three type bits. For example, old
            // 0x2B with target 2 gives 0x2A.
            int newValue = (old & 0xF8) | target;
            setCellType(regionCol, regionRow, target);

            // oldType cannot be 7 here because of the early return above. Clearing a cell costs
            // 100 points and takes it out of its buff bucket.
            if (target == 7) {
                if (userAction) {
                    addScore(-100, false);
                    colorCountTotal--;
                    colorCounts[oldType]--;
                    if (blobMoving && chainState == 1) musicData[oldType]--;
                }
            } else if (userAction) {
                // Only a plain tile that turns a type-7 cell into a coloured one earns the 100
                // points.
                if (!special && oldType == 7) addScore(100, true);
                onCellHit(regionCol, regionRow, playerColor);
                // A type-7 cell adds one to colorCountTotal, any other leaves its old colour's
                // count; colorCounts[target] gains it either way, so colorCountTotal stays their sum.
                if (oldType == 7) colorCountTotal++;
                else colorCounts[oldType]--;
                colorCounts[target]++;
                if (blobMoving && chainState == 1) musicData[target]++;
            }

            pushRecentCell(regionCol, regionRow, oldType);
            floodFill(regionCol, regionRow, cellType, fromFlag, newValue);
            replaceTiles(col, row, cellType, target);
            if (userAction) updateLeader();

            if (blobMoving) {
                if (special) {
                    chainState = 99;
                    clearSlots(false);
                } else if (chainState == 1) {
                    int sum = 0;
                    boolean mixed = false;
                    // mixed is set when a positive level turns up after the running sum is already
                    // positive. With non-negative levels, that means at least two types are in
                    // use. For example, levels {3,1,0,...} give mixed with sum 4 and move the
                    // tutorial on.
                    for (int idx = 0; idx < 7; idx++) {
                        if (sum > 0 && musicData[idx] > 0) mixed = true;
                        sum += musicData[idx];
                    }
                    if (mixed && sum >= 4) {
                        setTextFromId(137);
                        replaceArgPlaceholder(textBuffer, 0, getString(260));
                        showMessage(false, textBuffer.toString(), false);
                        activateTiles(21);
                        chainState = 2;
                        addSlotAt(39, 15319296, true, -1);
                    }
                }
            }
        }
    }

    /**
     * Converts cells to the right of and below the origin. Each row stops at its first
     * non-matching cell past x. A mismatch in column x itself ends the whole scan. Tile 92 matches
     * whatever the cell type is.
     */
    private static final void replaceTiles(int x, int y, int cellType, int target) {
        for (int row = y; row < mapHeight; row++) {
            for (int col = x; col < mapWidth; col++) {
                int cell = getCellType(col, row);
                byte tile = getTile(col, row);
                if (cell == cellType || tile == 92) {
                    setCellType(col, row, target);
                } else if (col != x) {
                    break;
                } else {
                    return;
                }
            }
        }
    }

    /**
     * paintedCount counts cells whose type is not 7. Entering 7 decrements it, leaving 7 increments
     * it, and moves between other types leave it unchanged. Nothing is written if the type is
     * already equal.
     */
    private static final void setCellType(int x, int y, int type) {
        byte old;
        int oldType;
        if ((oldType = (old = getCellValue(x, y)) & 7) != type) {
            if (type == 7) {
                AppTHQblob.paintedCount--;
            } else if (oldType == 7) {
                AppTHQblob.paintedCount++;
            }

            AppTHQblob.setCell(x, y, (byte) ((old & 0xF8) | type));
        }
    }

    public static final void floodFill(int x, int y, int cellType, int tileType, int value) {
        // Left and upper neighbours are handed to placeTile first. Its board stamp keeps them from
        // re-entering this fill.
        if (getCellType(x - 1, y) == cellType) placeTile(x - 1, y, cellType, false);
        if (getCellType(x, y - 1) == cellType) placeTile(x, y - 1, cellType, false);

        // Top edge to the right, then down the right edge
        int x2 = x;
        int y2 = y;
        for (; x2 < mapWidth; x2++) {
            if (getCellType(x2, y2) != cellType) {
                // Steps back onto the last matching cell so the edge walk below starts inside the
                // region.
                x2--;
                break;
            }
            // A cell above or below starts a fresh adjacent run only when its left diagonal does
            // not match. Each run is entered once, not once per cell.
            if (x2 > x && getCellType(x2 - 1, y2 + 1) != cellType && getCellType(x2, y2 + 1) == cellType)
                placeTile(x2, y2 + 1, value, false);
            if (x2 > x && getCellType(x2 - 1, y2 - 1) != cellType && getCellType(x2, y2 - 1) == cellType)
                placeTile(x2, y2 - 1, value, false);
            spreadFill(x2, y2 - 1, tileType);
        }

        for (; y2 < mapHeight && getCellType(x2, y2) == cellType; y2++) {
            if (y2 > y && getCellType(x2 + 1, y2 - 1) != cellType && getCellType(x2 + 1, y2) == cellType)
                placeTile(x2 + 1, y2, value, false);
            spreadFill(x2 + 1, y2, tileType);
            spreadFill(x2 - 1, y2, tileType);
        }

        // Left edge downwards, then the bottom edge to the right
        int x3 = x;
        int y3;
        for (y3 = y; y3 < mapHeight; y3++) {
            if (getCellType(x3, y3) != cellType) {
                y3--;
                break;
            }
            if (y3 > y && getCellType(x3 + 1, y3) != cellType && getCellType(x3 + 1, y3 - 1) == cellType)
                placeTile(x3, y3, value, false);
            else if (y3 > y && getCellType(x3 + 1, y3 - 1) != cellType && getCellType(x3 + 1, y3) == cellType)
                placeTile(x3 + 1, y3, value, false);
            if (y3 > y && getCellType(x3 - 1, y3 + 1) != cellType && getCellType(x3 - 1, y3) == cellType)
                placeTile(x3 - 1, y3, value, false);
            spreadFill(x3 - 1, y3, tileType);
        }

        for (; x3 < mapWidth; x3++) {
            if (getCellType(x3, y3) != cellType) {
                return;
            }
            spreadFill(x3, y3 + 1, tileType);
            spreadFill(x3, y3 - 1, tileType);
        }
    }

    /**
     * The bounds check lets the edge walks probe one cell outside the map. Tile 92 is accepted as
     * a wildcard, as in replaceTiles.
     */
    public static final void spreadFill(int x, int y, int tileType) {
        if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
            byte kind;
            if ((kind = getTileType(x, y)) == tileType || kind == 92) {
                placeTile(x, y, getCellValue(x, y), false);
            }
        }
    }

    public static final void checkLevelEnd() {
        // Equals 20 + dragY, so dragY 3 targets object code 23.
        int target = 21 + dragY - 1;
        boolean placed = false;

        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                byte cell;
                if ((cell = particleTypes[y * mapWidth + x]) == target || cell == 91) {
                    triggerChain(getObjectAt(x, y));
                }

                // Only the first 91 cell met in the column-by-column scan (x outer, y inner) gets
                // a slot.
                if (!placed && particleTypes[y * mapWidth + x] == 91) {
                    addSlot(x, y, 16192174, false, -1);
                    placed = true;
                }
            }
        }

        // Set before the messages so that tick calls this method only once per level.
        goalReached = true;
        int result;
        if ((result = getCurrentIndex()) == 0) {
            showStatusById(146, 4);
        } else if (result == 1) {
            showMessageById(false, 256, true);
        } else if (result == 16) {
            showMessageById(false, 258, true);
        } else {
            showMessageById(false, 257, true);
        }
    }

    public static final void activateTiles(int type) {
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                byte cell;
                if ((cell = particleTypes[y * mapWidth + x]) == type) {
                    triggerChain(getObjectAt(x, y));
                }
            }
        }
    }

    public static final void updateTilesOfType(int type) {
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                byte cell;
                if ((cell = particleTypes[y * mapWidth + x]) == type) {
                    // Odd codes from 21 (21, 23, ...) spawn effect 5 and even ones spawn effect 6,
                    // the two types triggerChain activates.
                    spawnEffect((byte) (5 + ((cell - 21) & 1)), x, y, -1);
                }
            }
        }
    }

    public static final void triggerChain(Actor actor) {
        boolean done = false;

        // Walk the cell's chain until the first effect of type 5 or 6
        while (!done && actor != null) {
            if (actor.type != 5 && actor.type != 6) {
                actor = actor.getNextInCell();
            } else {
                ((Effect2) actor).activate();
                done = true;
            }
        }
    }

    public static final int probeCell(int x, int y, int type) {
        // A special reports its stored result only until specialOpen marks it. probedColor is
        // updated only when the result is non-zero.
        if (type >= 33 && type <= 36 && !specialOpen[type - 33]) {
            probedColor = effectTypes[type - 33];
            return effectTimers[type - 33];
        } else {
            byte tile;
            if (pathTimer != -1 && pathMode[pathCount] == 1 && (tile = getTile(x, y)) == pathX[pathCount]) {
                probedColor = 7;
                return 1;
            } else {
                return 0;
            }
        }
    }

    public static final boolean isRoadCell(int x, int y) {
        int kind;
        if ((kind = getCellKind(x, y)) == 0) {
            return false;
        } else {
            // Kinds with bit 32 set are folded back to their base kind, the same flag drawCell
            // uses to pick the alternate tile set.
            if (kind >= 32) kind -= 32;

            byte tile = getTile(x, y);
            // tile <= 0 also admits tiles marked by markCell, whose high bit makes the byte
            // negative.
            return kind != 12 && kind >= 1 && kind <= 14 && (tile <= 0 || tile > 12 && tile < 94);
        }
    }

    public static final int getCurrentTool() {
        // Colour 7 cycles through tools 0..6, changing every 4 blinkPhase ticks. For example,
        // blinkPhase 30 gives 7 % 7 = 0.
        return probedColor == 7 ? (blinkPhase >> 2) % 7 : AppTHQblob.probedColor;
    }

    public static String getStatusText() {
        if (blobMoving) {
            return getString(134);
        } else {
            String status = formatTime(timeLimit);
            setTextFromId(251);
            replaceArgPlaceholder(textBuffer, 0, String.valueOf(pointsGoal));
            replaceArgPlaceholder(textBuffer, 1, status);
            return textBuffer.toString();
        }
    }

    public static final void updateLeader() {
        int best = 7;
        int pct;

        // best ends as the index with the largest count, with ties going to the lowest index. 7
        // means every count is zero.
        for (int i = 0; i < 7; i++) {
            if (best == 7 && colorCounts[i] > 0 || best != 7 && colorCounts[best] < colorCounts[i]) {
                best = i;
            }
        }

        if (best != 7) {
            // paintableCount must be non-zero on this path, or the integer division throws
            // ArithmeticException.
            if ((pct = paintedCount * 100 / paintableCount) == 100 && paintedCount < paintableCount) {
                pct = 99;
            }

            setText(String.valueOf(pct));
            textBuffer.append("%");
            soundName = textBuffer.toString();
            soundIndex = best;
        } else {
            soundName = "0%";
        }

        soundIndex = best;
    }

    public static final void tick(boolean advance) {
        if (checkPending()) return;

        int now = currentTime();
        int steps = 1;

        // Builds up how far the time since the last tick overran 60. Once it passes 60, the loop
        // runs 1 + accumulator / 60 catch-up steps, capped at 3. For example, 150 gives 3 steps.
        comboMax += now - comboBonus - 60;

        if (comboMax > 60) {
            steps = clamp(1 + comboMax / 60, 1, 3);
            comboMax = 0;
        }

        if (advance) blinkPhase++;

        for (; steps > 0; steps--) {
            if (advance) {
                menuY += 60;
                boardStep++;
                updateMove();

                // Odd boardStep values, so every second step, move 120 from the clock into bonus.
                if ((boardStep & 1) == 1) {
                    timeBonus += 120;
                    addTime(-120, true);

                    // goalReached guards checkLevelEnd so it runs once after bestScore reaches
                    // pointsGoal.
                    if (!goalReached && bestScore >= pointsGoal) {
                        checkLevelEnd();
                    }
                }
            }

            // The results screen follows 1500 after levelEndTime when the level is won, and at
            // once when it is not.
            if (levelEnding && (levelEndTime + 1500 < now || !levelWon)) {
                setPendingKey(70);
            }

            updateObjects();
            advanceTimers(getTime());
            updateInput();
        }

        chooseFocusObject();
        if (advance) moveViewport();
        comboBonus = now;
    }

    public static final void updateInput() {
        player.update();

        // settledTicks counts consecutive settled updates. From the tenth onward, the anchor is
        // restored on every tick until the player moves again.
        if (!player.settled) {
            settledTicks = 0;
            Chaser.previousAngle = -1;
        } else if (++settledTicks >= 10) {
            player.restoreAnchor();
        }
    }

    public static final void markCell(int value, int x, int y) {
        // Sets bit 7 while keeping the low seven bits. For example, value 5 is stored as byte
        // -123, and tile & 127 recovers 5.
        setTile(x, y, (byte) (value | 0xFFFFFF80));
        markCellDirty(x, y);
    }

    public static final void readCheatFlag() {
        String property;
        // Only the exact text TRUE enables cheats, after trimming spaces. The comparison is
        // case-sensitive.
        cheatsEnabled = (property = instance.getAppProperty("Enable-Cheats")) != null
                && "TRUE".equals(property.trim());
    }

    public static void handleCheatCode(int code) {
        if (cheatsEnabled) {
            int state = getScreen();
            boolean handled = true;

            switch (code) {
                case 8792:
                    Chaser.switchState(0);
                    break;
                case 10035:
                    Chaser.switchState(2);
                    break;
                case 10549:
                    Chaser.switchState(4);
                    break;
                case 14664:
                    if (state == 44) {
                        setPendingKey(70);
                    }

                    levelWon = true;
                    break;
                case 17539:
                    addScore(20000, false);
                    break;
                case 22073:
                    addTime(5000, false);
                    break;
                case 26228:
                    vibrateOn = true;
                    break;
                case 26679:
                    if (state == 44) {
                        setPendingKey(70);
                    }

                    levelWon = false;
                    break;
                case 29254:
                    paintedCount = paintableCount;
                    break;
                case 29555:
                    playerSize = 0;
                    playerColor = 7;
                    break;
                case 33891:
                    int amount;
                    // Grants ten thousand time units for each unit of the level's parameter 8.
                    addTime(amount = getFrameValue(8, getCurrentIndex(), 0) * 10000, false);
                    break;
                case 34387:
                    if (!restrictedMode) {
                        for (int slot = 0; slot < 16; slot++) {
                            bonusCollected[slot] = true;
                            bonusSeen[slot] = true;
                        }

                        resetSlots();
                    }
                    break;
                case 34663:
                    unlockAchievement();
                    break;
                default:
                    // Unknown codes leave cheatUsed unchanged. Once set, cheatUsed is never
                    // cleared here.
                    handled = false;
            }

            cheatUsed = cheatUsed || handled;
        }
    }

    public static final int getTime() {
        return menuY;
    }

    public static final void drawSparkles(Graphics graphics, int x, int y, int count, int index) {
        for (int n = 0; n < count; n++) {
            // Each channel is jittered around the colour at index and clamped back into 0..255
            // before packing.
            graphics.setColor(packRgb(
                    clamp(redChannel(index) - 16 + randomMod(32), 0, 255),
                    clamp(greenChannel(index) - 16 + randomMod(32), 0, 255),
                    clamp(blueChannel(index) - 16 + randomMod(32), 0, 255)));
            fillCircle(graphics, x - 6 + (randomMod(24) >> 1), y - 6 + (randomMod(24) >> 1), 2 + randomMod(6), 2 + randomMod(6));
        }
    }

    public static final void drawCursorCorners(int x, int y, boolean animated) {
        Graphics screen = screenGraphics;
        int offset = 0;
        // The static cursor uses frames 0..3. The animated one alternates between frames 4..7 and
        // 8..11, changing every 2 blinkPhase ticks.
        if (animated) offset = 4 + ((blinkPhase >> 1 & 1) == 1 ? 4 : 0);

        drawSpriteAt(screen, 141, x - 7, y - 7, offset);
        drawSpriteAt(screen, 141, x - 7, y + 7, offset + 1);
        drawSpriteAt(screen, 141, x + 7, y + 7, offset + 2);
        drawSpriteAt(screen, 141, x + 7, y - 7, offset + 3);
    }

    public static final void drawRings(int left, int top, int width, int height, int rings, int color, boolean slow) {
        if (rings > 0) {
            // phase runs from rings down to 0, so the drawn ring count cycles and one frame in
            // every rings + 1 shows none. For example, rings 3 gives 3, 2, 1, 0.
            int phase = rings - (blinkPhase >> (slow ? 1 : 2)) % (rings + 1);
            Graphics screen;
            (screen = screenGraphics).setColor(color);

            for (int ring = phase; ring > 0; ring--) {
                int ringX = left - ringSpacing * (ring + 1);
                int ringY = top - ringSpacing * (ring + 1);
                int ringW = width + (ringSpacing << 1) * (ring + 1);
                int ringH = height + (ringSpacing << 1) * (ring + 1);
                // Each ring is drawn twice, one pixel apart, for a 2-pixel outline. Every further
                // ring grows by ringSpacing on each side.
                drawRect(screen, ringX, ringY, ringW, ringH);
                drawRect(screen, ringX - 1, ringY - 1, ringW + 2, ringH + 2);
            }
        }
    }

    /**
     * Per-step channel change in 8.8 fixed point, negative when the channel falls. For example,
     * going from 0x000000 to 0xFF0000 in 10 steps gives (255 << 8) / 10 = 6528. steps must be
     * non-zero.
     */
    public static final int redDelta(int from, int to, int steps) {
        int c2;
        int delta;
        return delta = ((c2 = (to & 16711680) >> 16) - ((from & 16711680) >> 16) << 8) / steps;
    }

    public static final int greenDelta(int from, int to, int steps) {
        int c2;
        int delta;
        return delta = ((c2 = (to & '\uff00') >> 8) - ((from & '\uff00') >> 8) << 8) / steps;
    }

    public static final int blueDelta(int from, int to, int steps) {
        int c2;
        int delta;
        return delta = ((c2 = to & 255) - (from & 255) << 8) / steps;
    }

    public static final void drawCursor() {
        if (mainEntity != null) {
            int screenX = toScreenX(mainEntity.position);
            int screenY = toScreenY(mainEntity.position);
            int size = 30;
            int arrow;
            Graphics screen = screenGraphics;
            arrow = size;
            drawCursorCorners(screenX, screenY, false);

            if (Chaser.hasTarget()) {
                int phase;
                // Folds boardStep & 15 into a triangle wave from 0 up to 7 and back. At phase 7,
                // size shrinks from 30 by (24 * 7) >> 3 = 21, down to 9.
                if ((phase = boardStep & 15) > 7) {
                    phase = 15 - phase;
                }

                size -= 24 * phase >> 3;
            }

            arrow = size;
            int sizeX = arrow;
            arrow = size;
            int sizeY = arrow;
            drawSpriteAt(screen, 140, screenX + (sizeX >> 1) + 4, screenY, 0);
            drawSpriteAt(screen, 140, screenX - (sizeX >> 1) - 2, screenY, 2);
            drawSpriteAt(screen, 140, screenX, screenY - (sizeY >> 1) - 2, 1);
            drawSpriteAt(screen, 140, screenX, screenY + (sizeY >> 1) + 4, 3);
        }
    }

    public static final int toScreenX(long pos) {
        long l1 = pos;
        // The upper 32 bits hold x at 49152 units per 24 pixels, which is 2048 per pixel. For
        // example, 98304 gives 48.
        return (int) (pos >> 32) * 24 / 49152;
    }

    public static final int toScreenY(long pos) {
        long l1 = pos;
        // The lower 32 bits hold y, on the same 2048-units-per-pixel scale as x.
        return (int) pos * 24 / 49152;
    }

    public static int getSubtype(int value) {
        return value & 7;
    }

    public static void drawCell(Graphics graphics, int cellX, int cellY, int screenX, int screenY) {
        byte cell;
        // Bit 64 hides the whole cell, bit 32 selects the alternate tile set (+4), and the low
        // five bits give the kind.
        if (((cell = getCellValueRaw(cellX, cellY)) & 64) > 0) {
            return;
        } else {
            int shift = (cell & 32) > 0 ? 4 : 0;
            int kind = cell & 31;
            int extra = 0;
            int spriteId = -1;

            switch (kind) {
                case 0:
                    break;
                case 1:
                case 8:
                    drawWallTile(graphics, cellX, cellY, screenX, screenY, 1, 20 + moveCount + shift, false);
                    break;
                case 2:
                    spriteId = 28;
                    extra = countNeighbors(cellX, cellY, kind, false, true);
                    break;
                case 5:
                    spriteId = 28;
                    extra = countNeighbors(cellX, cellY, kind, false, false);
                    break;
                case 3:
                    spriteId = 36;
                    break;
                case 4:
                case 7:
                    spriteId = 68;
                    extra = countNeighbors(cellX, cellY, kind, false, kind == 7);
                    break;
                case 6:
                    spriteId = 36;
                    extra = 1;
                    break;
                case 9:
                    drawWallTile(graphics, cellX, cellY, screenX, screenY, 9, 76 + moveCount + shift, false);
                    break;
                case 10:
                    drawCornerTile(graphics, cellX, cellY, screenX, screenY, 10, 14, moveCount + shift, false);
                    break;
                case 11:
                    spriteId = 12;
                    break;
                case 12:
                    drawWallTile(graphics, cellX, cellY, screenX, screenY, 12, 84 + moveCount + shift, false);
                    break;
                case 13:
                case 15:
                default:
                    break;
                case 14:
                    drawCornerTile(graphics, cellX, cellY, screenX, screenY, 14, 10, moveCount + shift, false);
            }

            if (spriteId != -1) {
                drawSpriteAt(graphics, spriteId + moveCount + shift, screenX, screenY, extra);
            }

            byte tile = getTile(cellX, cellY);
            // Moves to the centre of the 24-pixel cell for the centred tile sprites.
            screenX += 12;
            screenY += 12;
            int tileId;
            if (tile != 0) {
                switch (tileId = tile & 127) {
                    case 1:
                    case 2:
                        // Tiles marked by markCell have their high bit set, and for these kinds
                        // that hides the sprite.
                        if ((tile & -128) != -128) {
                            drawSpriteAt(graphics, 110, screenX, screenY, tileId - 1);
                        }
                        break;
                    case 3:
                    case 11:
                        drawSpriteAt(graphics, 111, screenX, screenY, tile == 3 ? 0 : ((cellX + cellY) & 1) == 0 ? 1 : 2);
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 10:
                    default:
                        break;
                    case 8:
                    case 9:
                        if ((tile & -128) != -128) {
                            drawSpriteAt(graphics, 115, screenX, screenY, tileId - 8);
                        }
                        break;
                    case 12:
                        break;
                    case 13:
                        drawSpriteAt(graphics, 105, screenX, screenY, 3);
                }
            }

            // This jitter moves only the sparkle origin. Nothing else is drawn from screenX or
            // screenY after this point.
            screenX += 6 - randomMod(12);
            screenY += 6 - randomMod(12);
            if ((tile = particleLife[cellY * mapWidth + cellX]) > 0) {
                // Bits 4..6 give the sparkle count and the low four bits index baseColors. For
                // example, 0x35 draws 3 sparkles in colour 5.
                drawSparkles(graphics, screenX, screenY, (tile & 112) >> 4, baseColors[tile & 15]);
            }

        }
    }

    /**
     * Returns a bitmask of matching neighbours: 1 above and 4 below when vertical, otherwise 2
     * right and 8 left. Only one axis is checked per call.
     */
    private static final int countNeighbors(int col, int row, int type, boolean strict, boolean vertical) {
        int result = 0;
        if (vertical) {
            if (matchesTileType(col, row - 1, type, strict, false)) {
                result = 1;
            }

            if (matchesTileType(col, row + 1, type, strict, false)) {
                result |= 4;
            }
        } else {
            if (matchesTileType(col + 1, row, type, strict, false)) {
                result = 2;
            }

            if (matchesTileType(col - 1, row, type, strict, false)) {
                result |= 8;
            }
        }

        return result;
    }

    private static final void drawWallTile(Graphics graphics, int col, int row, int px, int py, int type, int sprite, boolean flag) {
        int code;
        // Mask 15 means all four neighbours match. Frames 15 to 19 then pick the variant for the
        // missing diagonal.
        if ((code = AppTHQblob.getWallCode(col, row, type, flag, false)) == 15) {
            code = 15 + AppTHQblob.getWallHighNibble(col, row);
        }
        AppTHQblob.drawSpriteAt(graphics, sprite, px, py, code);
    }

    private static final void drawCornerTile(Graphics graphics, int col, int row, int px, int py, int type1, int type2, int offset, boolean flag) {
        int code1 = AppTHQblob.getWallCode(col, row, type1, flag, false);
        int code2 = AppTHQblob.getWallCode(col, row, type2, flag, false);
        // For type1 14, base 52 is used when every side missing from code2 is present in code1,
        // otherwise 60. Other types use 44.
        int offsetBase = 44;
        if (type1 == 14) {
            int mask;
            if ((mask = code1 | ~code2 & 15) == 15) {
                offsetBase = 52;
            } else {
                offsetBase = 60;
            }
        }
        AppTHQblob.drawSpriteAt(graphics, offsetBase + offset, px, py, code1 | code2);
    }

    private static final int getWallCode(int col, int row, int type, boolean flagA, boolean flagB) {
        if (type != 10 && type != 14) {
            // Types other than 10 and 14 read the cached neighbour mask. Types 10 and 14 are
            // computed each time because they depend on the flags.
            return cellMasks[row * mapWidth + col] & 0xF;
        }
        return AppTHQblob.computeWallMask(col, row, type, flagA, flagB);
    }

    private static final int computeWallMask(int col, int row, int type, boolean flagA, boolean flagB) {
        int mask = 0;
        // Bits: 1 up, 2 right, 4 down, 8 left.
        if (AppTHQblob.matchesTileType(col, row - 1, type, flagA, flagB)) {
            mask = 1;
        }
        if (AppTHQblob.matchesTileType(col + 1, row, type, flagA, flagB)) {
            mask |= 2;
        }
        if (AppTHQblob.matchesTileType(col - 1, row, type, flagA, flagB)) {
            mask |= 8;
        }
        if (AppTHQblob.matchesTileType(col, row + 1, type, flagA, flagB)) {
            mask |= 4;
        }
        return mask;
    }

    private static final int getWallHighNibble(int col, int row) {
        return (cellMasks[row * mapWidth + col] & 0xF0) >> 4;
    }

    private static final int findCornerIndex(int col, int row, int type, boolean flag) {
        // Returns the first diagonal that does not match, checked as 1 to 4 in the order up-left,
        // up-right, down-right, down-left. Returns 0 when all four match.
        if (!AppTHQblob.matchesTileType(col - 1, row - 1, type, false, flag)) {
            return 1;
        }
        if (!AppTHQblob.matchesTileType(col + 1, row - 1, type, false, flag)) {
            return 2;
        }
        if (!AppTHQblob.matchesTileType(col + 1, row + 1, type, false, flag)) {
            return 3;
        }
        if (!AppTHQblob.matchesTileType(col - 1, row + 1, type, false, flag)) {
            return 4;
        }
        return 0;
    }

    public static final void buildWallTable() {
        if (cellMasks == null) {
            // 4900 cells, so the map's width times its height must not exceed 4900.
            cellMasks = new byte[4900];
        }
        for (int y = 0; y < AppTHQblob.mapHeight; y++) {
            for (int x = 0; x < AppTHQblob.mapWidth; x++) {
                // Bit 0x20 is cleared and both flags are false, so cached masks ignore that bit.
                int type = AppTHQblob.getCellValue(x, y) & 0xDF;
                // Corner index goes in the high nibble and neighbour mask in the low. Corner 2
                // with mask 11 stores 0x2B.
                int value = (AppTHQblob.findCornerIndex(x, y, type, false) << 4) + AppTHQblob.computeWallMask(x, y, type, false, false);
                cellMasks[y * AppTHQblob.mapWidth + x] = (byte) value;
            }
        }
    }

    private static final boolean matchesTileType(int col, int row, int type, boolean flagA, boolean flagB) {
        int cell;
        // A cell value of 0 matches every type, so such cells join walls on that side.
        if ((cell = AppTHQblob.getCellValue(col, row)) == 0) {
            return true;
        }
        if (!flagB) {
            // Unless flagB is set, bit 0x20 is ignored when comparing.
            cell &= 0xDF;
        }
        // flagA turns off the plain equality match, leaving only the groups below. 12 matches 12,
        // 13 matches anything but 12, and 1 to 9 match each other.
        if (!flagA && type == cell) {
            return true;
        }
        switch (type) {
            case 12:
                if (cell == 12) {
                    return true;
                }
                return false;
            default:
                return false;
            case 13:
                if (cell != 12) {
                    return true;
                }
                return false;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                if ((cell < 1) || cell > 9) {
                    return false;
                }
                return true;
        }
    }

    // Positions are packed with x in the high 32 bits and y in the low 32 bits.
    public static final void moveViewport() {
        long velocity = player.velocity;
        long smoothed = AppTHQblob.viewOffset;
        // Packed values carry x in the high 32 bits and y in the low 32 bits. Each half is added
        // separately, and the low half is masked so a negative y does not spill into x.
        long sum = (long) ((int) (velocity >> 32) + (int) (smoothed >> 32)) << 32 | (int) velocity + (int) smoothed & 0xFFFFFFFFL;
        int half = 2;
        // Each component becomes the average of the new velocity and the previous smoothed offset,
        // truncated toward zero. Velocity x 100 and previous 40 give 70, so repeated calls let the
        // view trail velocity changes.
        AppTHQblob.viewOffset = (long) ((int) (sum >> 32) / half) << 32 | (int) sum / half & 0xFFFFFFFFL;
        long position = player.position;
        long delta = AppTHQblob.viewOffset;
        // The view centre is the player's position shifted by the smoothed offset. force is
        // false, so an unchanged result skips the update.
        AppTHQblob.centerViewOn((long) ((int) (position >> 32) + (int) (delta >> 32)) << 32
                | (int) position + (int) delta & 0xFFFFFFFFL, false);
        AppTHQblob.recalcViewBounds();
    }

    public static void resetScrollDelta() {
        // Clearing the offset makes the next moveViewport start from half the current velocity.
        AppTHQblob.viewOffset = 0L;
    }

    public static final boolean isOutsideView(int x, int y, int margin) {
        if (x >= firstCol + margin && x <= lastCol - margin && y >= firstRow + margin && y <= lastRow - margin) {
            return false;
        }
        return true;
    }

    public static final boolean isInView(int x, int y) {
        if (x >= firstCol && x <= lastCol && y >= firstRow && y <= lastRow) {
            return true;
        }
        return false;
    }

    public static final void centerViewOn(long target, boolean force) {
        int targetX = (int) (target >> 32);
        int targetY = (int) target;
        int clampedX =
                AppTHQblob.clamp(targetX, 245760, 49152 * mapWidth - 245760);
        int clampedY =
                AppTHQblob.clamp(targetY, 327680, 49152 * mapHeight - 327680);
        // The old top-left tile must be read from viewCenter before updateViewCenter overwrites
        // it. A redraw is requested only when that tile changes, not on every pixel of scrolling.
        int oldTileX =
                (AppTHQblob.toTileUnit((int) (viewCenter >> 32)) - 120) / 24;
        int oldTileY =
                (AppTHQblob.toTileUnit((int) viewCenter) - 160) / 24;
        AppTHQblob.updateViewCenter((long) clampedX << 32 | clampedY & 0xFFFFFFFFL, force);
        if (oldTileX != (AppTHQblob.toTileUnit(clampedX) - 120) / 24 || oldTileY != (AppTHQblob.toTileUnit(clampedY) - 160) / 24) {
            AppTHQblob.requestRedraw();
        }
    }

    public static final void updateViewCenter(long pos, boolean force) {
        if (!force && pos == viewCenter) {
            return;
        }
        viewCenter = pos;
        viewCenterX = AppTHQblob.toTileUnit((int) (viewCenter >> 32));
        viewCenterY = AppTHQblob.toTileUnit((int) (viewCenter & 0xFFFFFFFFL));
        boxX = viewCenterX - 120;
        boxY = viewCenterY - 160;
        // Offsets wrap inside a 264 by 360 area, which is 24 pixels wider and 40 taller than the
        // 240 by 320 screen. Clamping at 0 first avoids negative remainders, and drawCursor uses
        // the same moduli.
        bufferOffsetX = AppTHQblob.max(0, boxX) % 264;
        bufferOffsetY = AppTHQblob.max(0, boxY) % 360;
    }

    public static final void updateSprites() {
        Actor next;
        for (Actor actor = AppTHQblob.getHead();
             actor != null;
             actor = next) {
            // next is read before render, so an actor can unlink itself while rendering. The
            // player is skipped because paintWorld draws it separately.
            next = actor.next();
            if (actor.enabled && actor != player) {
                actor.render();
            }
        }
    }

    public static final void recalcViewBounds() {
        // viewLeft and viewTop hold the view's left and top pixel. firstRow, lastRow, firstCol
        // and lastCol hold the visible tile range.
        AppTHQblob.viewLeft
                = AppTHQblob.viewCenterX - 120;
        AppTHQblob.viewTop = AppTHQblob.viewCenterY - 160;
        // Tile indices come from the unclamped pixel origin. The clamp to 0 happens only
        // afterwards, so this order matters.
        AppTHQblob.firstRow
                = AppTHQblob.viewTop / 24;
        AppTHQblob.lastRow
                = AppTHQblob.countTilesSpanned(AppTHQblob.firstRow, AppTHQblob.viewTop, 320);
        AppTHQblob.firstCol
                = AppTHQblob.viewLeft / 24;
        AppTHQblob.lastCol
                = AppTHQblob.countTilesSpanned(AppTHQblob.firstCol, AppTHQblob.viewLeft, 240);
        AppTHQblob.viewLeft
                = AppTHQblob.max(AppTHQblob.viewLeft, 0);
        AppTHQblob.viewTop
                = AppTHQblob.max(AppTHQblob.viewTop, 0);
    }

    private static int countTilesSpanned(int start, int pos, int size) {
        int rest;
        // This counts the tiles after the partial first one, rounding up. For pos 30 and size 240,
        // 18 pixels remain in the first tile, and the rest of 222 is 9 full tiles plus 6 pixels,
        // giving 10. With start 1 the last tile is 11, covering pixels 30 to 269.
        int tiles = (rest = size - (24 - pos % 24)) / 24;
        if (rest % 24 != 0) {
            tiles++;
        }
        return start + tiles;
    }

    public static final void drawSprites() {
        if (AppTHQblob.blobMoving && (AppTHQblob.chainState < 6 || AppTHQblob.chainState > 7) || !AppTHQblob.blobMoving && (AppTHQblob.pathTimer == -1 || AppTHQblob.pathMode[AppTHQblob.pathCount] != 3)) {
            for (int i = 0; i < AppTHQblob.markerCount; i++) {
                if (AppTHQblob.blobMoving || !AppTHQblob.markerActive[i] || AppTHQblob.isMoveAt(AppTHQblob.markerMove[i])) {
                    AppTHQblob.drawOffscreenMarker(AppTHQblob.markerX[i], AppTHQblob.markerY[i], AppTHQblob.markerColor[i]);
                }
            }
        } else if ((AppTHQblob.pathTimer != -1 && AppTHQblob.pathMode[AppTHQblob.pathCount] == 3) || AppTHQblob.blobMoving) {
            // The walk stops at the first actor that is not alive rather than skipping it.
            for (Actor obj = AppTHQblob.getHead(); obj != null && obj.isTarget(); obj = obj.next()) {
                if (AppTHQblob.blobMoving || obj.tag == AppTHQblob.pathStep[AppTHQblob.pathCount] - 85) {
                    AppTHQblob.drawOffscreenMarker(obj.cellX, obj.cellY, 2302755);
                }
            }
            if (AppTHQblob.exitMarker > -1) {
                AppTHQblob.drawOffscreenMarker(AppTHQblob.markerX[AppTHQblob.exitMarker], AppTHQblob.markerY[AppTHQblob.exitMarker], AppTHQblob.markerColor[AppTHQblob.exitMarker]);
            }
        }
        if (AppTHQblob.playerColor == 8) {
            for (int i = 0; i < 8; i++) {
                // An x of -1 ends the waypoint list, and the return also ends the method.
                if (AppTHQblob.waypointX[i] == -1) {
                    return;
                }
                AppTHQblob.drawOffscreenMarker(AppTHQblob.waypointX[i], AppTHQblob.waypointY[i], AppTHQblob.baseColors[0]);
            }
        }
    }

    // Draws an arrow at the screen edge pointing towards a tile outside the view.
    private static final void drawOffscreenMarker(int x, int y, int color) {
        // Margin 1 shrinks the rectangle, so tiles on the outermost visible row or column also get
        // a marker.
        if (AppTHQblob.isOutsideView(x, y, 1)) {
            long pos = AppTHQblob.packPosition(x, y);
            long posA = pos;
            int tileX
                    = AppTHQblob.toTileUnit((int) (pos >> 32));
            long posB = posA;
            int tileY = AppTHQblob.toTileUnit((int) posB);
            int dx = tileX - AppTHQblob.viewCenterX;
            int dy = tileY - AppTHQblob.viewCenterY;
            int scaleX;
            if (dx > 0) {
                scaleX = AppTHQblob.viewLeft + 240 - AppTHQblob.viewCenterX;
            } else {
                scaleX = AppTHQblob.viewLeft - AppTHQblob.viewCenterX;
            }
            int spanY;
            if (dy < 0) {
                spanY = AppTHQblob.viewTop - AppTHQblob.viewCenterY;
            } else {
                spanY = AppTHQblob.viewTop + 320 - AppTHQblob.viewCenterY;
            }
            int edgeY;
            int sx;
            int sy;
            // The ray from the view centre to the target is first met with the left or right
            // screen edge. If it crosses outside the vertical extent, the top or bottom edge is
            // used instead. When dx is 0, the signed MAX_VALUE forces the second branch.
            if (!((edgeY = dx != 0 ? AppTHQblob.viewCenterY + scaleX * dy / dx : AppTHQblob.signum(dy) * Integer.MAX_VALUE) < AppTHQblob.viewTop || edgeY > AppTHQblob.viewTop + 320)) {
                // The marker stays 6 pixels from the near edge and 24 from the far one. The +8
                // below moves to its centre.
                sy = AppTHQblob.clamp(edgeY - 6, AppTHQblob.viewTop + 6, AppTHQblob.viewTop + 320 - 24);
                if (dx > 6) {
                    sx = AppTHQblob.viewLeft + 240 - 24;
                } else {
                    sx = AppTHQblob.viewLeft + 6;
                }
            } else {
                int edgeX;
                sx = AppTHQblob.clamp((edgeX = dy == 0 ? AppTHQblob.viewCenterX : AppTHQblob.viewCenterX + spanY * dx / dy) - 6, AppTHQblob.viewLeft + 6, AppTHQblob.viewLeft + 240 - 24);
                if (dy < 6) {
                    sy = AppTHQblob.viewTop + 6;
                } else {
                    sy = AppTHQblob.viewTop + 320 - 24;
                }
            }
            sx += 8;
            sy += 8;
            // angleOf takes dy in the high half and dx in the low half, the reverse of a position.
            int angle = AppTHQblob.angleOf((long) dy << 32 | dx & 0xFFFFFFFFL);
            int phase;
            // The low four bits of boardStep form a wave 0..7..0. The radius shrinks from 12 at
            // phase 0 to 7 at phase 7, because 12 * 7 >> 4 is 5.
            if ((phase = AppTHQblob.boardStep & 0xF) > 7) {
                phase = 15 - phase;
            }
            AppTHQblob.drawDirectionMarker(sx, sy, angle, 12 - (12 * phase >> 4), color);
        }
    }

    public static final void drawDirectionMarker(int x, int y, int angle, int radius, int color) {
        Graphics g;
        (g = AppTHQblob.screenGraphics).setColor(color);
        // Adding 128 to the angle gives the y component. The tip points along angle, and the back
        // corners sit 138 to either side.
        fillTriangleColor(g, x + AppTHQblob.sinScaled(angle, radius), y + AppTHQblob.sinScaled(angle + 128, radius), x + AppTHQblob.sinScaled(angle - 138, radius), y + AppTHQblob.sinScaled(angle - 138 + 128, radius), x + AppTHQblob.sinScaled(angle + 138, radius), y + AppTHQblob.sinScaled(angle + 138 + 128, radius));
        int outer = radius;
        int p1 = AppTHQblob.sinScaled(angle - 128, radius >> 1);
        int p2 = AppTHQblob.sinScaled(angle - 128 + 128, radius >> 1);
        int p3 = AppTHQblob.sinScaled(angle + 128, radius >> 1);
        int p4 = AppTHQblob.sinScaled(angle + 128 + 128, radius >> 1);
        int p5 = AppTHQblob.sinScaled(angle + 210, outer);
        int p6 = AppTHQblob.sinScaled(angle + 210 + 128, outer);
        int p7 = AppTHQblob.sinScaled(angle - 210, outer);
        int p8 = AppTHQblob.sinScaled(angle - 210 + 128, outer);
        // Two triangles fill a quad from the half-radius points at angle ±128 out to the
        // full-radius points at ±210.
        fillTriangleColor(g, x + p1, y + p2, x + p3, y + p4, x + p5, y + p6);
        fillTriangleColor(g, x + p1, y + p2, x + p5, y + p6, x + p7, y + p8);
    }

    public static final void drawCursor(long pos, int color) {
        long posA = pos;
        int offX = AppTHQblob.toTileUnit((int) (pos >> 32)) % 264;
        long posB = pos;
        int offY = AppTHQblob.toTileUnit((int) posB) % 360;
        AppTHQblob.drawSparkles(AppTHQblob.offscreenGraphics, offX, offY, AppTHQblob.playerSize + 1, color);
    }

    public static final void initRecentCells() {
        if (AppTHQblob.historyTimes == null) {
            AppTHQblob.historyTimes = new short[15];
            AppTHQblob.historyTypes = new byte[15];
            AppTHQblob.historyValues = new int[15];
        }
    }

    public static final void pushRecentCell(int x, int y, int flags) {
        // The key puts y in the high byte and x in the low byte, so x must stay within 0 to 255.
        short key = (short) ((y << 8) + x);
        // Only the low four flag bits are kept. The high nibble is the level, which starts at 0.
        byte value = (byte) (flags & 0xF);
        // Only the newest entry is checked, so the same cell can appear again further down.
        if (AppTHQblob.historyTimes[0] == key && AppTHQblob.historyTypes[0] == value) {
            return;
        }
        // When all 15 slots are full, the shift below drops the oldest entry at the end.
        if (AppTHQblob.historyCount < 15) {
            AppTHQblob.historyCount++;
        }
        for (int i = AppTHQblob.historyCount - 1; i > 0; i--) {
            AppTHQblob.historyTimes[i] = AppTHQblob.historyTimes[i - 1];
            AppTHQblob.historyTypes[i] = AppTHQblob.historyTypes[i - 1];
            AppTHQblob.historyValues[i] = AppTHQblob.historyValues[i - 1];
        }
        AppTHQblob.historyTimes[0] = key;
        AppTHQblob.historyTypes[0] = value;
        AppTHQblob.historyValues[0] = 0;
    }

    public static final void removeRecentCell(int index) {
        if (index == AppTHQblob.historyCount - 1) {
            AppTHQblob.historyCount--;
            return;
        }
        AppTHQblob.historyCount--;
        // Later entries shift down to keep newest-first order. The caller must recheck the same
        // index afterwards.
        for (int j = index; j < AppTHQblob.historyCount; j++) {
            AppTHQblob.historyTimes[j] = AppTHQblob.historyTimes[j + 1];
            AppTHQblob.historyTypes[j] = AppTHQblob.historyTypes[j + 1];
            AppTHQblob.historyValues[j] = AppTHQblob.historyValues[j + 1];
        }
    }

    public static final void paintGame() {
        AppTHQblob.drawRegion(0, 0, 240, 320);
        AppTHQblob.paintWorld();
        AppTHQblob.restoreClip();
        if (!AppTHQblob.levelEnding) {
            if (AppTHQblob.isStatusBusy()) {
                AppTHQblob.drawTextBox(AppTHQblob.screenGraphics, 0, 44, 240, 196, AppTHQblob.hintText, 0, 0, 17);
            }
            // slotReadyTime is compared as a time here. Slots are drawn while clock.time is below it +
            // 2500, and -1 hides them.
            if (AppTHQblob.slotReadyTime != -1 && AppTHQblob.slotReadyTime + 2500 > AppTHQblob.menuClock.time) {
                AppTHQblob.drawSlots();
            }
        }
    }

    public static final void paintWorld() {
        AppTHQblob.paintView();
        // Translating by the view origin lets the layers below draw in world pixels. The matching
        // translate at the end must run to restore the origin.
        AppTHQblob.screenGraphics.translate(-AppTHQblob.viewLeft, -AppTHQblob.viewTop);
        AppTHQblob.drawStructures();
        AppTHQblob.fireTimers(true);
        AppTHQblob.updateSprites();
        if (AppTHQblob.player.visible) {
            AppTHQblob.player.render();
        }
        // One extra tile on each side, so structures straddling the view edge are collected.
        AppTHQblob.collectVisibleTiles(AppTHQblob.firstCol - 1, AppTHQblob.firstRow - 1, AppTHQblob.lastCol + 1, AppTHQblob.lastRow + 1);
        AppTHQblob.fireTimers(false);
        AppTHQblob.drawCursor();
        if (AppTHQblob.bonusText != null && AppTHQblob.bonusValue + 1000 > AppTHQblob.getTime()) {
            int screenX = AppTHQblob.toScreenX(AppTHQblob.player.position);
            int screenY = AppTHQblob.toScreenY(AppTHQblob.player.position);
            AppTHQblob.drawText(0, AppTHQblob.bonusText, screenX, screenY + 24, 3);
        }
        AppTHQblob.drawSprites();
        AppTHQblob.screenGraphics.translate(AppTHQblob.viewLeft, AppTHQblob.viewTop);
    }

    public static final void collectVisibleTiles(int x1, int y1, int x2, int y2) {
        // Tile coordinates are divided by the chunk size and clamped to the shakeX by shakeY
        // chunk grid.
        int left
                = AppTHQblob.clamp(x1 / AppTHQblob.shakeTime, 0, AppTHQblob.shakeX - 1);
        int right
                = AppTHQblob.clamp(x2 / AppTHQblob.shakeTime, 0, AppTHQblob.shakeX - 1);
        int top
                = AppTHQblob.clamp(y1 / AppTHQblob.shakePower, 0, AppTHQblob.shakeY - 1);
        int bottom
                = AppTHQblob.clamp(y2 / AppTHQblob.shakePower, 0, AppTHQblob.shakeY - 1);
        {
            // Aging stops while paused. Each pass adds the low bit of blinkPhase to the level
            // nibble and 32 to the age.
            if (!AppTHQblob.isPaused()) {
                for (int slot = 0; slot < AppTHQblob.historyCount; slot++) {
                    int level = ((AppTHQblob.historyTypes[slot] & 0xFF) >> 4) + (AppTHQblob.blinkPhase & 1);
                    int age = AppTHQblob.historyValues[slot] + 32;
                    // An entry is dropped only when its level has passed 15 and its age has passed
                    // 1023. Starting from 0, the age passes 1023 after 32 passes.
                    if (level > 15 && age > 1023) {
                        AppTHQblob.removeRecentCell(slot);
                        slot--;
                    } else {
                        int low = AppTHQblob.historyTypes[slot] & 0xF;
                        // Clamping keeps the level within the high nibble.
                        int clampedLevel = AppTHQblob.clamp(level, 0, 15);
                        AppTHQblob.historyTypes[slot] = (byte) (low + (clampedLevel << 4));
                        AppTHQblob.historyValues[slot] = age;
                    }
                }
            }
            // 255 marks a free slot. At most 20 structures are collected, and any more are
            // dropped.
            for (int slot = 19; slot >= 0; slot--) {
                AppTHQblob.history[slot] = 255;
            }
            int found = 0;
            for (int tx = left; tx <= right; tx++) {
                for (int ty = top; ty <= bottom; ty++) {
                    byte[] bs;
                    int length = (bs
                            = AppTHQblob.particleData[ty * AppTHQblob.shakeX + tx]).length;
                    for (int n = 0; n < length; n++) {
                        byte code = bs[n];
                        int paletteIndex;
                        if ((code & 0x80) != 0) {
                            // This equals code & 0xFF, so entries are read as indices 0 to 255.
                            paletteIndex = (code & 0x7F) + 128;
                        } else {
                            paletteIndex = code;
                        }
                        int entry;
                        // A palette entry packs minX, minY, maxX and maxY from the high byte down.
                        // The test keeps boxes that overlap the requested tile rectangle.
                        if ((((entry = AppTHQblob.particleX[paletteIndex]) & 0xFF000000) >> 24) <= x2
                                && ((entry & 0xFF0000) >> 16) <= y2
                                && ((entry & 0xFF00) >> 8) >= x1
                                && (entry & 0xFF) >= y1) {
                            int value;
                            // The probe stops on an index already stored, so a structure listed in
                            // several chunks is collected once.
                            for (int probe = 0; probe < 20 && (value = AppTHQblob.history[probe])
                                    != paletteIndex;
                                 probe++) {
                                if (value == 255) {
                                    AppTHQblob.history[probe] = paletteIndex;
                                    found++;
                                    break;
                                }
                            }

                        }
                    }
                }
            }

            int start = 0;
            // This loop sets the drawing order. renderStructureTile either draws entry j and
            // returns -1, or names a later entry that must come first. That entry is swapped into
            // j and the scan restarts there, because start only advances past drawn entries.
            while (start < found) {
                for (int j = start; j < found; j++) {
                    int other;
                    if ((other = AppTHQblob.renderStructureTile(j, found)) != -1) {
                        int tmp = AppTHQblob.history[j];
                        AppTHQblob.history[j] = AppTHQblob.history[other];
                        AppTHQblob.history[other] = tmp;
                        break;
                    }
                    start++;
                }
            }

        }
    }

    private static final void drawStructures() {
        for (int index = 0; index < AppTHQblob.blobCount; index++) {
            byte b1 = AppTHQblob.blobTargets[index];
            byte b2 = AppTHQblob.blobFlags[index];
            byte b3 = AppTHQblob.blobMerges[index];
            byte b4 = AppTHQblob.blobTimers[index];
            int px = b1 * 24;
            int py = b2 * 24;
            int level;
            if (!(((level = AppTHQblob.probeCell(b1, b2, AppTHQblob.blobColors[index])) <= 0 || !AppTHQblob.isInView(b1, b2) && !AppTHQblob.isInView(b3, b4) && !AppTHQblob.isInView(b3, b2)) && !AppTHQblob.isInView(b1, b4) && !AppTHQblob.isInView(b1 + (b3 - b1 >> 1), b2 + (b4 - b2 >> 1)))) {
                AppTHQblob.drawRings(px, py, (b3 - b1 + 1) * 24, (b4 - b2 + 1) * 24, level, AppTHQblob.baseColors[AppTHQblob.getCurrentTool()], false);
            }
        }
    }

    // Returns the index of a later structure that must be drawn first, or draws this one and returns -1.
    private static final int renderStructureTile(int first, int last) {
        int entryIndex = AppTHQblob.history[first];
        int entry = AppTHQblob.particleX[entryIndex];
        int minX = (entry & 0xFF000000) >> 24;
        int minY = (entry & 0xFF0000) >> 16;
        int maxX = (entry & 0xFF00) >> 8;
        int maxY = entry & 0xFF;
        int left = minX * 24;
        int top = minY * 24;
        int right = maxX * 24 + 24;
        int bottom = maxY * 24 + 24;
        // These flags record on which sides of the view centre the box extends. A later box that
        // overlaps on such a side is returned so it is drawn before this one.
        int leftOk = left < AppTHQblob.viewCenterX ? 1 : 0;
        int rightOk = right > AppTHQblob.viewCenterX ? 1 : 0;
        int topOk = top < AppTHQblob.viewCenterY ? 1 : 0;
        int bottomOk = bottom > AppTHQblob.viewCenterY ? 1 : 0;
        for (int k = first + 1; k < last; k++) {
            int otherIndex = AppTHQblob.history[k];
            int otherEntry;
            int oMinX = ((otherEntry = AppTHQblob.particleX[otherIndex]) & 0xFF000000) >> 24;
            int oMinY = (otherEntry & 0xFF0000) >> 16;
            int oMaxX = (otherEntry & 0xFF00) >> 8;
            int oMaxY = otherEntry & 0xFF;
            if (leftOk != 0 && topOk != 0 && oMinX <= maxX && oMinY <= maxY || rightOk != 0 && topOk != 0 && oMaxX >= minX && oMinY <= maxY || leftOk != 0 && bottomOk != 0 && oMinX <= maxX && oMaxY >= minY || rightOk != 0 && bottomOk != 0 && oMaxX >= minX && oMaxY >= minY) {
                return k;
            }
        }
        byte b1;
        if (((b1 = AppTHQblob.particleDx[entryIndex]) & 0x80) != 0) {
            byte cell = AppTHQblob.getCellValue(minX, minY);
            int kind = AppTHQblob.getCellType(minX, minY);
            int subtype = AppTHQblob.getSubtype(cell);
            int ca = AppTHQblob.warmColors[subtype];
            int cb = AppTHQblob.darkWarmColors[subtype];
            int cc = AppTHQblob.paleWarmColors[subtype];
            // 1024 is used when the cell is not in the recent list. A recent cell passes its age
            // instead, which grows by 32 each pass.
            int alpha = 1024;
            for (int idx = 0; idx < AppTHQblob.historyCount; idx++) {
                int keyY = (AppTHQblob.historyTimes[idx] & 0xFFFF) >> 8;
                int keyX = AppTHQblob.historyTimes[idx] & 0xFF;
                if (keyY == minY && keyX == minX) {
                    // Levels 0 to 3 blend the mid colour with weights 0, 64, 128 and 192, while
                    // light and dark take the flash colours of the stored flag bits. Levels 4 to 8
                    // blend light and dark back with weights 0 to 256. Levels above 8 repeat this
                    // with the subtype's colours.
                    int phase = (AppTHQblob.historyTypes[idx] & 0xFF) >> 4;
                    alpha = AppTHQblob.historyValues[idx];
                    if (phase <= 15) {
                        int low = AppTHQblob.historyTypes[idx] & 0xF;
                        int cl = AppTHQblob.brightColors[low];
                        int cn = AppTHQblob.vividColors[low];
                        if (phase > 8) {
                            phase -= 8;
                            if (phase < 4) {
                                int mix;
                                cb = AppTHQblob.mixColors(mix = AppTHQblob.mediumColors[subtype], cb, phase << 6);
                                ca = AppTHQblob.brightColors[subtype];
                                cc = AppTHQblob.vividColors[subtype];
                            } else {
                                int shift = phase - 4 << 6;
                                ca = AppTHQblob.mixColors(AppTHQblob.brightColors[subtype], AppTHQblob.warmColors[subtype], shift);
                                cc = AppTHQblob.mixColors(AppTHQblob.vividColors[subtype], AppTHQblob.paleWarmColors[subtype], shift);
                            }
                        } else if (phase < 4) {
                            int mix;
                            cb = AppTHQblob.mixColors(mix = AppTHQblob.mediumColors[low], cb, phase << 6);
                            ca = cl;
                            cc = cn;
                        } else {
                            int shift = phase - 4 << 6;
                            ca = AppTHQblob.mixColors(cl, AppTHQblob.brightColors[subtype], shift);
                            cc = AppTHQblob.mixColors(cn, AppTHQblob.vividColors[subtype], shift);
                        }
                    }
                }
            }
            AppTHQblob.drawBevelBox(left, top, right, bottom, kind, subtype, minX, minY, maxX, maxY, ca, cb, cc, AppTHQblob.particleDy[entryIndex], alpha);
        } else {
            AppTHQblob.drawMark(left, top, AppTHQblob.getTile(minX, minY), minX, minY, maxX, maxY);
        }
        return -1;
    }

    public static final void drawMark(int columnX, int postY, int k, int j, int n3, int n4, int n5) {
        // The mask is nonzero for any tile value outside 0..127, so a negative tile at either cell
        // suppresses the mark.
        if ((getTile(j, n3) & 0xFFFFFF80) != 0 || (getTile(n4, n5) & 0xFFFFFF80) != 0) {
            return;
        }
        final int n6 = columnX + 24 / 2;
        final int n7 = postY + 24 / 2;
        switch (k) {
            case 95:
            case 96:
                // Parallax offset of (distance from camera) * 4/3 / 24, about 1/18 of it. At a
                // distance of 36 it is 72*2/3 = 48, and 48/24 = 2 pixels.
                final int u = (n6 - AppTHQblob.viewCenterX << 1) * 2 / 3;
                final int n8 = u / 24;
                final int u2 = (n7 - AppTHQblob.viewCenterY << 1) * 2 / 3;
                final int n9 = u2 / 24;
                drawSpriteAt(AppTHQblob.screenGraphics, 11, n6 + n8, n7 + n9, 0);
                // Only kind 95 gets the second layer. Kind 96 stops at frame 0, and any other kind
                // draws nothing.
                if (k == 95) {
                    // The second layer moves faster, at about 1/10 of the distance. At 36 it is
                    // 144*6/10 = 86, and 86/24 = 3 pixels.
                    final int n10 = (n6 - AppTHQblob.viewCenterX << 2) * 6 / 10;
                    final int n11 = n10 / 24;
                    final int n12 = (n7 - AppTHQblob.viewCenterY << 2) * 6 / 10;
                    final int n13 = n12 / 24;
                    drawSpriteAt(AppTHQblob.screenGraphics, 11, n6 + n11, n7 + n13, 1);
                    return;
                }
                break;
        }
    }

    /**
     * Fills a band column by column from prevX to currX inclusive. The top edge runs from n to
     * nextX and the bottom edge from n3 to nextY. The colour fades from coord over the span.
     */
    public static final void drawGradientLine(int prevX, int currX, int n, int nextX, int n3, int nextY, int coord, int prevY) {
        final Graphics graphics = AppTHQblob.screenGraphics;
        // Dimensionamento da tela de graphics
        // Descobre o tamanho horizontal (inclui x e width)
        final int screenLeft = graphics.getClipX();
        final int screenRight = screenLeft + graphics.getClipWidth();

        // Descobre o tamanho vertical (y + height)
        final int screenTop = graphics.getClipY();
        final int screenBottom = screenTop + graphics.getClipHeight();

        int span;
        // A zero span returns here, before it can divide by zero below. Spans entirely left or
        // right of the clip also return early.
        if ((span = currX - prevX) == 0) return;
        if (prevX > screenRight) return;
        if (currX < screenLeft) return;
        // Edge positions are 16.16 fixed point, so n21 is the per-column change of the top edge. A
        // rise of 10 over 20 columns gives 0x8000, half a pixel per column.
        final int u4 = (nextX << 16) - (n << 16);
        final int n21 = u4 / span;
        final int u5 = (nextY << 16) - (n3 << 16);
        final int n22 = u5 / span;
        // Separa R, G e B de coord e calcula o passo de cada canal
        final int num1 = redDelta(coord, prevY, span);
        final int num2 = greenDelta(coord, prevY, span);
        final int num3 = blueDelta(coord, prevY, span);
        // Each channel is kept as value<<8 so fractional steps add up. Red 0x80 is held as 0x8000.
        int n28 = (coord & 0xff0000) >> 16 << 8;
        int n29 = (coord & 0xff00) >> 8 << 8;
        int n30 = (coord & 0xff) << 8;
        int n31 = n << 16;
        int n32 = n3 << 16;
        int n33 = prevX;
        // When the band starts left of the clip, every accumulator is advanced by the skipped
        // columns. This keeps the visible part identical to an unclipped draw.
        if (prevX < screenLeft) {
            final int u6 = screenLeft - prevX;
            n31 += n21 * u6;
            n32 += n22 * u6;
            n28 += num1 * u6;
            n29 += num2 * u6;
            n30 += num3 * u6;
            n33 = screenLeft;
        }
        // Verifica se currX é maior que a tela troca currX para
        // tela
        if (currX > screenRight) { currX = screenRight; }

        // Agora faz uma iteração for en cima da gradiente
        for (int i = n33; i <= currX; i++) {
            final int n40 = n31 >> 16;
            final int n41 = n32 >> 16;
            // A column is drawn only when its top is above the clip bottom and its bottom is at or
            // below the clip top. Only the overlapping part is drawn.
            if (n40 < screenBottom && n41 >= screenTop) {
                int n42 = n40;
                int n43 = n41;
                // Cocheca se n42 é menor que a tela
                if (n42 < screenTop) {
                    n42 = screenTop;
                }
                // Cocheca se n43 é maior que a tela baixo
                if (n43 > screenBottom) {
                    n43 = screenBottom;
                }
                // Define a cor do Graphics :DDD
                graphics.setColor((n28 >> 8 << 16) + (n29 >> 8 << 8) + (n30 >> 8));
                // draw vline desenha em um cordenda e renderiza de tal cordenada n para a outra n2
                drawVLine(graphics, i, n42, n43);
            }
            // Masking to 16 bits keeps each channel at 0..255 after the >>8. A channel stepping
            // past either end wraps instead of spilling into its neighbour.
            n28 = (n28 + num1) & 0xffff;
            n29 = (n29 + num2) & 0xffff;
            n30 = (n30 + num3) & 0xffff;
            n31 += n21;
            n32 += n22;
        }
    }

    /**
     * The transposed form of drawGradientLine fills rows from n to prevY inclusive. The left edge
     * runs from currX to n3 and the right edge from clampedR to nextX.
     */
    public static final void drawGradientLineV(int n, int prevY, final int currX, int n3, int clampedR, int nextX, int n4, int n5) {
        final Graphics graphics = AppTHQblob.screenGraphics;
        final int screenLeft = graphics.getClipX();
        final int screenRight = screenLeft + graphics.getClipWidth();
        final int screenTop = graphics.getClipY();
        final int screenBottom = screenTop + graphics.getClipHeight();
        int span;
        if ((span = prevY - n) == 0) return;
        if (n > screenBottom) return;
        if (prevY < screenTop) return;
        final int u = (n3 << 16) - (currX << 16);
        final int n17 = u / span;
        final int u2 = (nextX << 16) - (clampedR << 16);
        final int n18 = u2 / span;
        final int num = redDelta(n4, n5, span);
        final int num2 = greenDelta(n4, n5, span);
        final int num3 = blueDelta(n4, n5, span);
        int n24 = (n4 & 0xff0000) >> 16 << 8;
        int n25 = (n4 & 0xff00) >> 8 << 8;
        int n26 = (n4 & 0xff) << 8;
        int n27 = currX << 16;
        int n28 = clampedR << 16;
        int n31 = n;
        // Rows above the clip are skipped the same way: edges and colours are advanced by the
        // number of skipped rows.
        if (n < screenTop) {
            final int u3 = screenTop - n;
            n27 += n17 * u3;
            n28 += n18 * u3;
            n24 += num * u3;
            n25 += num2 * u3;
            n26 += num3 * u3;
            n31 = screenTop;
        }
        if (prevY > screenBottom) {
            prevY = screenBottom;
        }
        for (int i = n31; i <= prevY; ++i) {
            final int n36 = n27 >> 16;
            final int n37 = n28 >> 16;
            if (n36 < screenRight && n37 >= screenLeft) {
                int n38 = n36;
                int n39 = n37;
                if (n38 < screenLeft) {
                    n38 = screenLeft;
                }
                if (n39 > screenRight) {
                    n39 = screenRight;
                }
                graphics.setColor((n24 >> 8 << 16) + (n25 >> 8 << 8) + (n26 >> 8));
                drawHLine(graphics, n38, i, n39);
            }
            n24 = (n24 + num) & 0xffff;
            n25 = (n25 + num2) & 0xffff;
            n26 = (n26 + num3) & 0xffff;
            n27 += n17;
            n28 += n18;
        }
    }

    public static final void drawBevelBox(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8, final int n9, final int n10, final int n11, final int n12, final int n13, final int n14, final int n15) {
        // Depth class from n5: below 16 is 1, below 32 is 2, otherwise 3. The same bands are used
        // by isBlockedX and isBlockedY.
        final int n16 = (n5 < 16) ? 1 : ((n5 < 32) ? 2 : 3);
        // The inner face is pushed away from the camera by distance * class / 3. With class 2 and
        // n 30 to the right of viewCenterX, 30*16/24 = 20, so the inner edge sits at n+20.
        final int u = (n - AppTHQblob.viewCenterX) * (n16 * 8);
        final int n17 = u / 24;
        final int u2 = (n2 - AppTHQblob.viewCenterY) * (n16 * 8);
        final int n18 = u2 / 24;
        final int u3 = (n3 - AppTHQblob.viewCenterX) * (n16 * 8);
        final int n19 = u3 / 24;
        final int u4 = (n4 - AppTHQblob.viewCenterY) * (n16 * 8);
        final int n20 = u4 / 24;
        final int n21 = n + n17;
        final int n22 = n2 + n18;
        final int n23 = n3 + n19;
        final int n24 = n4 + n20;
        // A side face is visible only when the box edge lies on the far side of the camera. Bits
        // 0x8, 0x2, 0x1 and 0x4 of n14 enable the left, right, top and bottom faces.
        final boolean b = n3 < AppTHQblob.viewCenterX;
        final boolean b2 = n > AppTHQblob.viewCenterX;
        final boolean b3 = n4 < AppTHQblob.viewCenterY;
        final boolean b4 = n2 > AppTHQblob.viewCenterY;
        final Graphics graphics = AppTHQblob.screenGraphics;
        boolean b5 = false;
        boolean b6 = false;
        boolean b7 = false;
        boolean b8 = false;
        final boolean b9 = true;
        final int mixColors = mixColors(n12, 0, 92);
        if (b2 && (n14 & 0x8) == 0x8) {
            drawGradientLine(n, n21, n2, n22, n4, n24, n12, n11);
            b5 = b9;
        }
        if (b && (n14 & 0x2) == 0x2) {
            // Each side is mixed with 0 at its own weight (32, 64 or 92), so the four faces get
            // different shades.
            final int n25 = mixColors(n11, 0, 32);
            final int n26 = mixColors(n12, 0, 32);
            drawGradientLine(n23, n3, n22, n2, n24, n4, n25, n26);
            b6 = b9;
        }
        if (b4 && (n14 & 0x1) == 0x1) {
            final int n27 = mixColors(n11, 0, 64);
            final int n28 = mixColors(n12, 0, 64);
            drawGradientLineV(n2, n22, n, n21, n3, n23, n28, n27);
            b7 = b9;
        }
        if (b3 && (n14 & 0x4) == 0x4) {
            final int n29 = mixColors(n11, 0, 92);
            final int n30 = mixColors(n12, 0, 92);
            drawGradientLineV(n24, n4, n21, n, n23, n3, n29, n30);
            b8 = b9;
        }
        final boolean b10 = false;
        final boolean b11 = false;
        final boolean b12 = false;
        final boolean b13 = false;
        // Each side looks at the neighbouring column or row of cells. An outline or frame is left
        // out where a neighbour of equal or deeper class covers it.
        final boolean blockedLeft = isBlockedX(n5, -1, n7, n8, n10, n16);
        final boolean blockedRight = isBlockedX(n5, 1, n9, n8, n10, n16);
        final boolean blockedTop = isBlockedY(n5, -1, n8, n7, n9, n16);
        final boolean blockedBottom = isBlockedY(n5, 1, n10, n7, n9, n16);
        graphics.setColor(mixColors);
        // Diagonais de canto só quando exatamente um dos dois lados está visível
        if ((!b2 || !b4) && (b4 || b2) && !blockedLeft && !blockedTop) {
            drawLine(graphics, n21 - 1, n22 - 1, n, n2);
        }
        if ((!b2 || !b3) && (b3 || b2) && !blockedLeft && !blockedBottom) {
            drawLine(graphics, n21 - 1, n24, n, n4);
        }
        if ((!b || !b4) && (b4 || b) && !blockedRight && !blockedTop) {
            drawLine(graphics, n23, n22 - 1, n3, n2);
        }
        if ((!b || !b3) && (b3 || b) && !blockedRight && !blockedBottom) {
            drawLine(graphics, n23, n24, n3, n4);
        }
        if (b4 && !blockedRight && !blockedTop) {
            drawHLine(graphics, n, n2, n3);
        }
        if (b3 && !blockedRight && !blockedBottom) {
            drawHLine(graphics, n, n4, n3);
        }
        if (b2 && !blockedLeft && !blockedTop) {
            drawVLine(graphics, n, n2, n4);
        }
        if (b && !blockedRight && !blockedBottom) {
            drawVLine(graphics, n3, n2, n4);
        }
        // Sparks are drawn only for n15 below 1024, and only along faces drawn in this call.
        if (n15 < 1024) {
            if (b5) {
                drawSparkRing(n21, n22, n21, n24, n, n2, n, n4, n15, baseColors[n6]);
            }
            if (b6) {
                drawSparkRing(n23, n24, n23, n22, n3, n4, n3, n2, n15, baseColors[n6]);
            }
            if (b7) {
                drawSparkRing(n23, n22, n21, n22, n3, n2, n, n2, n15, baseColors[n6]);
            }
            if (b8) {
                drawSparkRing(n21, n24, n23, n24, n, n4, n3, n4, n15, baseColors[n6]);
            }
        }
        final int n32 = n23 - n21;
        final int n33 = n24 - n22;
        graphics.setColor(n13);
        fillRect(graphics, n21, n22, n32, n33);
        // Frame 7 leaves the front face plain.
        if (n6 != 7) {
            final int n34 = n6;
            // This counts whole 24-pixel cells that fit with at least one pixel to spare, then
            // centres them. A 60-pixel face gets 2 cells with a 6-pixel margin. A 48-pixel face
            // gets 1 cell.
            final int n35 = (n32 - 1) / 24;
            final int n36 = (n33 - 1) / 24;
            final int n37 = n21 + (n32 - n35 * 24 >> 1);
            final int n38 = n22 + (n33 - n36 * 24 >> 1);
            for (int i = 0; i < n36; ++i) {
                for (int j = 0; j < n35; ++j) {
                    drawSpriteAt(graphics, 117, n37 + j * 24, n38 + 24 * i, n34);
                }
            }
        }
        // The frames run last so they sit over the front face fill and its tiles.
        final boolean b14 = true;
        if (!b2 && !blockedLeft) {
            drawFrame(graphics, n21 - 1, n24 - 1, n21 - 1, n22, b14, 1, mixColors);
        }
        if (!b && !blockedRight) {
            drawFrame(graphics, n23, n24 - 1, n23, n22, b14, -1, mixColors);
        }
        if (!b3 && !blockedBottom) {
            drawFrame(graphics, n21, n24, n23 - 1, n24, b14, -1, mixColors);
        }
        if (!b4 && !blockedTop) {
            drawFrame(graphics, n21, n22 - 1, n23 - 1, n22 - 1, b14, 1, mixColors);
        }
    }

    /**
     * Scans column i+n2 over rows u..i2 inclusive. It is true at the first cell that is tile 92,
     * tile 33..36, or of cell type n, whose depth class is at least n3. Row 0, column 0 and
     * anything outside the map never block.
     */
    public static final boolean isBlockedX(final int n, final int n2, final int i, final int u, final int i2, int n3) {
        int j = i + n2;
        final boolean b = false;
        for (int k = u; k < i2 + 1; ++k) {
            if (j > 0) {
                if (j < AppTHQblob.mapWidth) {
                    if (k > 0) {
                        if (k < AppTHQblob.mapHeight) {
                            final byte tile = getTile(j, k);
                            final int cellType = getCellType(j, k);

                            int constant = 0;
                            if (tile == 92 || (tile > 32 && tile < 37) || cellType == n) {
                                constant = (cellType < 16) ? 1 : ((cellType < 32) ? 2 : 3);
                                if (constant >= n3) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return b;
    }

    /**
     * The row counterpart of isBlockedX scans row j+n2 over columns u..i inclusive, with the same
     * tests and bounds.
     */
    public static final boolean isBlockedY(final int n, final int n2, final int j, final int u, final int i, int n3) {
        int k = j + n2;
        final boolean b = false;
        for (int l = u; l < i + 1; ++l) {
            if (l > 0) {
                if (l < AppTHQblob.mapWidth) {
                    if (k > 0) {
                        if (k < AppTHQblob.mapHeight) {
                            final byte tile = getTile(l, k);
                            final int cellType = getCellType(l, k);

                            int constant = 0;
                            if (tile == 92 || (tile > 32 && tile < 37) || cellType == n) {
                                constant = (cellType < 16) ? 1 : ((cellType < 32) ? 2 : 3);
                                if (constant >= n3) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return b;
    }

    public static final void drawFrame(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final boolean b, final int n5, final int n6) {
        graphics.setColor(n6);
        int n7 = n;
        int n8 = n2;
        int n9 = n3;
        int n10 = n4;
        // Puts single pixels at both ends, n5 pixels off the line, then pulls the ends in by one.
        // With the vertical calls here the first y is the larger one, so --n8 and ++n10 move both
        // ends inward.
        if (b) {
            if (n7 != n9) {
                fillRect(graphics, n7, n8 + n5, 1, 1);
                fillRect(graphics, n9, n8 + n5, 1, 1);
                ++n7;
                --n9;
            }
            if (n8 != n10) {
                fillRect(graphics, n7 + n5, n10, 1, 1);
                fillRect(graphics, n7 + n5, n8, 1, 1);
                --n8;
                ++n10;
            }
        }
        drawLine(graphics, n7, n8, n9, n10);
    }

    public static final void drawSparkRing(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8, final int n9, final int n10) {
        final Graphics graphics = AppTHQblob.screenGraphics;
        final int n11 = (n5 - n7 < 0) ? (-(n5 - n7)) : (n5 - n7);
        final int n12 = (n6 - n8 < 0) ? (-(n6 - n8)) : (n6 - n8);
        // The sample count is max(|dx|, |dy|)/24, clamped to 2..16. The lower bound keeps clamp-1
        // from being zero in the divisions below. A 100-pixel edge gives 4 samples, each a third
        // of the way apart.
        final int clamp = clamp(((n11 >= n12) ? n11 : n12) / 24, 2, 16);
        final int clamp2 = clamp(3, 1, 99);
        final int n13 = (n3 - n) / (clamp - 1);
        final int n14 = (n4 - n2) / (clamp - 1);
        final int n15 = (n7 - n5) / (clamp - 1);
        final int n16 = (n8 - n6) / (clamp - 1);
        final int n17 = n9 * 3;
        for (int i = 0; i < clamp; ++i) {
            final int n18 = n5 + n15 * i;
            final int n19 = n6 + n16 * i;
            final int n20 = n + n13 * i;
            final int n21 = n2 + n14 * i;
            // Vectors are shifted into 12-bit fixed point before normalising. A zero length is
            // forced to 1 so normalize never divides by zero.
            final int n22 = n20 - n18 << 12;
            final int n23 = n21 - n19 << 12;
            int squareRoot = sqrtFixed(mulFixed(n22, n22) + mulFixed(n23, n23));
            if (squareRoot == 0) {
                squareRoot = 1;
            }
            final int normalize = divFixed(n22, squareRoot);
            final int normalize2 = divFixed(n23, squareRoot);
            for (int j = 0; j < 5; ++j) {
                final int n24 = j << 7;
                // Five rings are spaced 128 apart in n24 against the strength n9*3. A ring shows
                // only while the strength exceeds its n24 and the computed fade stays below 1024.
                final int clamp3 = clamp((n17 - n24 << 1) / 3, 0, 1024);
                if (n17 > n24) {
                    if (clamp3 < 1024) {
                        final int n25 = (squareRoot << 1) * n24 >> 10;
                        final int n26 = mulFixed(normalize, n25);
                        final int n27 = mulFixed(normalize2, n25);
                        final int n28 = n26 - mulFixed(n26, n24 * n24 >> 9);
                        final int n29 = n27 - mulFixed(n27, n24 * n24 >> 9);
                        final int n30 = n18 + (n28 >> 12);
                        final int n31 = n19 + (n29 >> 12);
                        graphics.setColor(mixColors(16777215, n10, clamp(clamp3 >> 1, 32, 255)));
                        // The seed depends only on i, j and n10. The three dots of each ring come
                        // from that seed rather than from earlier draws.
                        setRandomSeed(99 * (i * j + 1) + n10);
                        for (int k = 0; k < 3; ++k) {
                            final int nextRandom = nextRandom(512);
                            final int nextRandom2 = nextRandom(24);
                            final int n32 = sinScaled(nextRandom, nextRandom2) * clamp3 >> 10;
                            final int n33 = sinScaled(nextRandom + 128, nextRandom2) * clamp3 >> 10;
                            final int n34 = -(n4 - n2) * clamp3 >> 3 >> 10;
                            final int n35 = (n3 - n) * clamp3 >> 3 >> 10;
                            // Dot size grows with the ring and shrinks as the fade rises. For j=2,
                            // n24=256 adds 6, so the size is 1 + 9*(1024-clamp3)/1024.
                            final int n36 = 1 + ((clamp2 + (24 * n24 >> 10)) * (1024 - clamp3) >> 10);
                            final int n37 = n32 + n34;
                            final int n38 = n33 + n35;
                            fillRect(graphics, n30 + ((n37 >> 1) + ((n37 << 2) * n24 >> 10)) - (n36 >> 1),
                                    n31 + ((n38 >> 1) + ((n38 << 2) * n24 >> 10)) - (n36 >> 1), n36, n36);
                        }
                    }
                }
            }
        }
    }

    public static final void drawTopFade() {
        final Graphics graphics = AppTHQblob.screenGraphics;
        graphics.setColor(0);
        int i = 0;
        // Each row is 2 pixels shorter and starts one pixel further right, giving a triangle about
        // width/2 rows tall.
        for (int n = cursorX - 1; n >= 0; n -= 2) {
            drawLine(graphics, i, i, i + n, i);
            ++i;
        }
    }

    public static final void drawBottomFade() {
        final Graphics graphics = AppTHQblob.screenGraphics;
        graphics.setColor(0);
        int i = 0;
        for (int n = cursorX - 1; n >= 0; n -= 2) {
            // The same triangle mirrored upward from row GameCanvas-1.
            drawLine(graphics, i, cursorY - i - 1, i + n, cursorY - i - 1);
            ++i;
        }
    }

    public static final void drawMenuButton(int n, final int j, final boolean b, final int i, final int n2, int u, final int constant) {
        int n3 = AppTHQblob.layoutHeight;
        int n4 = 120 + j;
        switch (n) {
            case 0: {
                n3 -= 22;
                n4 -= 35;
                break;
            }
            case 1: {
                n3 -= 44;
                n3 += 5;
                break;
            }
            case 2: {
                n3 -= 22;
                n4 += 35;
                break;
            }
            case 3: {
                n3 -= 5;
                // Slot 3 also moves three frames on in the sprite.
                u += 3;
                break;
            }
        }
        if (b) {
            n3 -= 11;
        }
        if (constant > 0) {
            saveClip(AppTHQblob.screenGraphics);
            // constant runs 0..1000. The clip shows n2 - constant*n2/1000 rows, so with n2=44 and
            // constant=500, 22 rows remain. It is restored before the particles are drawn.
            setClip(AppTHQblob.screenGraphics, 0, n3 - n2, AppTHQblob.cursorX, AppTHQblob.max(n2 - constant * n2 / 1000, 0));
        }
        drawSpriteAt(AppTHQblob.screenGraphics, i, n4, n3, u);
        if (constant > 0) {
            restoreClip(AppTHQblob.screenGraphics);
            // Particle strength falls as constant rises. 500 gives 1024 - 512000/1000 = 512.
            drawRainbowText(n4, n3 - 29, clamp(1024 - (constant << 10) / 1000, 0, 1024));
        }
    }

    public static final void drawRainbowText(final int i, final int n, final int n2) {
        for (int j = 0; j < 4; ++j) {
            setRandomSeed(9999 * (j * n + 1));
            Chaser.drawParticles(-1, i, n, n2, baseColors[j], 5, 12, 48, false);
        }
    }

    public static final void drawTabs() {
        final boolean b = AppTHQblob.gameMode == 1;
        boolean b2;
        if (b) {
            b2 = AppTHQblob.bonusCollected[4];
        } else {
            b2 = AppTHQblob.bonusSeen[4];
        }
        // Buttons are drawn in the order 1, 0, 2, 3 everywhere. Later ones draw over earlier ones
        // where they overlap.
        drawMenuButton(1, 0, pointerX == 1, 92, 44, b2 ? 0 : 1, 0);
        final boolean b3 = AppTHQblob.gameMode == 1;
        boolean b4;
        if (b3) {
            b4 = AppTHQblob.bonusCollected[0];
        } else {
            b4 = AppTHQblob.bonusSeen[0];
        }
        drawMenuButton(0, 0, pointerX == 0, 92, 44, b4 ? 0 : 1, 0);
        final boolean b5 = AppTHQblob.gameMode == 1;
        boolean b6;
        if (b5) {
            b6 = AppTHQblob.bonusCollected[8];
        } else {
            b6 = AppTHQblob.bonusSeen[8];
        }
        drawMenuButton(2, 0, pointerX == 2, 92, 44, b6 ? 0 : 1, 0);
        final boolean b7 = AppTHQblob.gameMode == 1;
        boolean b8;
        if (b7) {
            b8 = AppTHQblob.bonusCollected[12];
        } else {
            b8 = AppTHQblob.bonusSeen[12];
        }
        drawMenuButton(3, 0, pointerX == 3, 92, 44, b8 ? 0 : 1, 0);
    }

    public static final void drawItemRow(final int i, int j, final int n, final int n2, final int n3, final int n4) {
        // The flag index is j*4 + slot. A slot shows frame 2 when n2 reaches the slot and
        // selectedSlot is at most index+1. For j=1 and slot 2, that is n2 >= 2 and selectedSlot <=
        // 7.
        final boolean b = n2 >= 1 && selectedSlot <= (j << 2) + 2;
        final boolean b2 = i == 1;
        int n5;
        if (b) {
            n5 = 2;
        } else if (!AppTHQblob.bonusCollected[(j << 2) + 1]) {
            n5 = 1;
        } else {
            n5 = 0;
        }
        drawMenuButton(1, n, b2, 93, 68, n5, 0);
        if (n3 == 1) {
            drawMenuButton(AppTHQblob.selectedLevel - 1, 0, true, 93, 68, 2, n4);
        }
        final boolean b3 = n2 >= 0 && selectedSlot <= (j << 2) + 1;
        final boolean b4 = i == 0;
        int n7;
        if (b3) {
            n7 = 2;
        } else if (!AppTHQblob.bonusCollected[(j << 2) + 0]) {
            n7 = 1;
        } else {
            n7 = 0;
        }
        drawMenuButton(0, n, b4, 93, 68, n7, 0);
        if (n3 == 0) {
            drawMenuButton(AppTHQblob.selectedLevel - 1, 0, true, 93, 68, 2, n4);
        }
        final boolean b5 = n2 >= 2 && selectedSlot <= (j << 2) + 3;
        final boolean b6 = i == 2;
        int n9;
        if (b5) {
            n9 = 2;
        } else if (!AppTHQblob.bonusCollected[(j << 2) + 2]) {
            n9 = 1;
        } else {
            n9 = 0;
        }
        drawMenuButton(2, n, b6, 93, 68, n9, 0);
        if (n3 == 2) {
            drawMenuButton(AppTHQblob.selectedLevel - 1, 0, true, 93, 68, 2, n4);
        }
        final boolean b7 = n2 >= 3 && selectedSlot <= (j << 2) + 4;
        final boolean b8 = i == 3;
        int n11;
        if (b7) {
            n11 = 2;
        } else if (!AppTHQblob.bonusCollected[(j << 2) + 3]) {
            n11 = 1;
        } else {
            n11 = 0;
        }
        // j is reused as the frame here. The last slot of row 3 uses frames 5..7 instead of 0..2.
        if (j == 3) {
            j = n11 + 5;
        } else {
            j = n11;
        }
        drawMenuButton(3, n, b8, 93, 68, j, 0);
        if (n3 == 3) {
            // Slot 3 always highlights at position 3. The other slots highlight at dirY-1.
            drawMenuButton(3, 0, true, 93, 68, 2, n4);
        }
    }

    /**
     * The same layout as drawItemRow, read from bonusSeen. It has no frame-2 state and no
     * vertical offset.
     */
    public static final void drawItemRowAlt(final int i, final int n) {
        final boolean b = i == 1;
        int n4;
        if (!AppTHQblob.bonusSeen[(n << 2) + 1]) {
            n4 = 1;
        } else {
            n4 = 0;
        }
        drawMenuButton(1, 0, b, 93, 68, n4, 0);
        final boolean b3 = i == 0;
        int n5;
        if (!AppTHQblob.bonusSeen[(n << 2) + 0]) {
            n5 = 1;
        } else {
            n5 = 0;
        }
        drawMenuButton(0, 0, b3, 93, 68, n5, 0);
        final boolean b5 = i == 2;
        int n6;
        if (!AppTHQblob.bonusSeen[(n << 2) + 2]) {
            n6 = 1;
        } else {
            n6 = 0;
        }
        drawMenuButton(2, 0, b5, 93, 68, n6, 0);
        final boolean b7 = i == 3;
        int n3;
        if (!AppTHQblob.bonusSeen[(n << 2) + 3]) {
            n3 = 1;
        } else {
            n3 = 0;
        }
        int n2;
        if (n == 3) {
            n2 = n3 + 5;
        } else {
            n2 = n3;
        }
        drawMenuButton(3, 0, b7, 93, 68, n2, 0);
    }

    public static final void drawArrowButton(final int n, final boolean b, final boolean b2) {
        final Graphics graphics = AppTHQblob.screenGraphics;
        int n2 = 10351358;
        int n3 = 16777215;
        final int n4 = 256;
        if (!b2) {
            n2 = 11830968;
            n3 = 15788017;
        }
        // n runs 0..1000. The colour weight falls from 256 to 0, the arm length from 7 to 0, and
        // the arrow slides from x 206 to 240 or from 34 to 0.
        graphics.setColor(mixColors(n2, n3, n4 - (n << 8) / 1000));
        final int n5 = 7 - 7 * n / 1000;
        final int n6 = (AppTHQblob.cursorY >> 1) - (n5 >> 2) + 2;
        int n7 = 206 + 34 * n / 1000;
        int n8 = 34 - 34 * n / 1000;
        if (!b) {
            n7 = n8;
        }
        if (b) {
            n8 = -n5;
        } else {
            n8 = n5;
        }
        // Four strokes shifted one pixel apart give the chevron its thickness.
        for (int i = 0; i < 4; ++i) {
            drawLine(graphics, n7 - i, n6, n7 + n8 - i, n6 - n5);
            drawLine(graphics, n7 - i, n6, n7 + n8 - i, n6 + n5);
        }
    }

    public static final void drawSmallArrow(final int n, final boolean b) {
        AppTHQblob.screenGraphics.setColor(mixColors(10351358, 16777215, 256 - (n << 8) / 500));
        // n runs 0..500 and the diameter shrinks from 9 to 0. At n=250 it is 5, and the right-hand
        // dot sits at x 206+17-1 = 222.
        final int n2 = 9 - 9 * n / 500;
        if (b) {
            fillCircle(AppTHQblob.screenGraphics, 206 + 34 * n / 500 - 1, (AppTHQblob.cursorY >> 1) - (n2 >> 1), n2, n2);
            return;
        }
        fillCircle(AppTHQblob.screenGraphics, 34 - 34 * n / 500 - n2 + 1, (AppTHQblob.cursorY >> 1) - (n2 >> 1), n2, n2);
    }

    public static final void drawScoreMeter(int percent, int score) {
        Graphics gfx = AppTHQblob.screenGraphics;
        int centerX = cursorX >> 1;
        drawSprite(gfx, 101, centerX, 174);
        gfx.setColor(4798999);
        int elapsed;
        // For 2000 ms the needle animates. It stays at 0 until 500 ms, then rises linearly, so 80%
        // shows as 40% at 1250 ms.
        if ((elapsed = screenProgress()) < 2000) {
            percent = max((elapsed - 500) * percent / 1500, 0);
        }
        // The 0 to 100% scale spans 384 angle units, starting from 320.
        int angle = wrap512(320 - percent * 384 / 100);
        long direction = rotatedVector(angle, 43 << 12);
        // Coordinates are 20.12 fixed point, and the needle is 43 px long.
        long origin = (long) (centerX << 12) << 32 | 174 << 12 & 0xffffffffL;
        // packed fixed-point vectors: x in the high word, y in the low word
        long tip = (long) ((int) (direction >> 32) + (int) (origin >> 32)) << 32
                | (int) direction + (int) origin & 0xffffffffL;
        int tipX = (int) (tip >> 32);
        int tipY = (int) tip;
        drawLine(gfx, centerX, 160, tipX >> 12, (tipY >> 12) - 14);
        drawLine(gfx, centerX - 1, 160, tipX >> 12, (tipY >> 12) - 14);
        setText(String.valueOf(score));
        // Scores shorter than 7 digits get leading zeros (1234 becomes 0001234); longer ones are
        // not cut.
        while (textBuffer.length() < 7) {
            textBuffer.insert(0, 0);
        }
        drawText(2, textBuffer.toString(), centerX, 196, 3);
    }

    public static final void drawBannerSlide(boolean slideIn) {
        int elapsed = screenProgress();
        if (slideIn) {
            if (elapsed < 500) {
                // The y offset falls from 40 at 0 ms toward 0 at 500 ms; at 250 ms it is 20.
                int offset = (500 - elapsed) * 40 / 500;
                drawSpriteAt(screenGraphics, 99, cursorX - 37 - 2, offset, 0);
                return;
            }
        } else {
            drawSpriteAt(screenGraphics, 99, cursorX - 37 - 2, 40, 0);
        }
    }

    public static final boolean showsBackground() {
        return true;
    }

    public static final void drawAnimatedBackground(boolean layered, boolean highlight) {
        int time = currentTime();
        if (layered) {
            drawArrowButton(time % 1000, true, highlight);
            drawArrowButton(time % 1000, false, highlight);
            // The second pair runs half a cycle later, so the two copies overlap at opposite
            // phases.
            drawArrowButton((time + 500) % 1000, true, highlight);
            drawArrowButton((time + 500) % 1000, false, highlight);
            return;
        }
        drawSmallArrow(time % 500, true);
        drawSmallArrow(time % 500, false);
    }

    public static final void drawLevelTransition() {
        int elapsed = screenProgress();
        int showLevelName = 1;
        int levelOffset = 0;
        // Above stage 0 the move stays within one world. At stage 0 the previous world's stage 3
        // is shown first, and the rows slide between 3000 and 5000 ms.
        if (selectedLevel > 0) {
            if (elapsed < 1000) {
                levelOffset = -1;
                drawItemRow(selectedLevel - 1, selectedWorld, 0, selectedLevel - 2, -1, 0);
                drawSlots(false, (selectedWorld << 2) + selectedLevel);
            } else if (elapsed < 2000) {
                levelOffset = -1;
                drawItemRow(selectedLevel - 1, selectedWorld, 0, selectedLevel - 2, selectedLevel - 1, 2000 - elapsed);
                drawSlots(false, (selectedWorld << 2) + selectedLevel);
            } else if (elapsed < 3000) {
                levelOffset = -1;
                drawItemRow(-1, selectedWorld, 0, selectedLevel - 1, -1, 0);
            } else if (elapsed < 4000) {
                showLevelName = 0;
                drawItemRow(selectedLevel, selectedWorld, 0, selectedLevel - 1, -1, 0);
                drawSlots(false, (selectedWorld << 2) + selectedLevel + 1);
            } else {
                showLevelName = 0;
                drawItemRow(selectedLevel, selectedWorld, 0, selectedLevel - 1, -1, 0);
                drawSlots(false, (selectedWorld << 2) + selectedLevel + 1);
                // endTransition is called on every frame that reaches this phase, not just once.
                endTransition();
            }
            drawCaption(showLevelName != 0 ? formatIdWithValue(68, (selectedWorld << 2) + selectedLevel) : getString(69), false,
                    true);
        } else {
            if (elapsed < 1000) {
                levelOffset = -1;
                drawItemRow(3, selectedWorld - 1, 0, 2, -1, 0);
                drawSlots(false, (selectedWorld << 2) + selectedLevel);
            } else if (elapsed < 2000) {
                levelOffset = -1;
                drawItemRow(3, selectedWorld - 1, 0, 2, 3, 2000 - elapsed);
                drawSlots(false, (selectedWorld << 2) + selectedLevel);
            } else if (elapsed < 3000) {
                levelOffset = -1;
                drawItemRow(-1, selectedWorld - 1, 0, 3, -1, 0);
            } else if (elapsed < 5000) {
                showLevelName = 0;
                int slide = elapsed - 3000;
                // At slide 1000 the old row is at -screenWidth/2 and the new one at
                // +screenWidth/2.
                drawItemRow(-1, selectedWorld - 1, -cursorX * slide / 2000, 3, -1, 0);
                drawItemRow(-1, selectedWorld, cursorX - cursorX * slide / 2000, -1, -1, 0);
            } else if (elapsed < 6000) {
                showLevelName = 0;
                drawItemRow(-1, selectedWorld, 0, -1, -1, 0);
            } else if (elapsed < 7000) {
                showLevelName = 0;
                drawItemRow(0, selectedWorld, 0, -1, -1, 0);
                drawSlots(false, (selectedWorld << 2) + selectedLevel + 1);
            } else {
                showLevelName = 0;
                drawItemRow(0, selectedWorld, 0, -1, -1, 0);
                drawSlots(false, (selectedWorld << 2) + selectedLevel + 1);
                endTransition();
            }
            drawCaption(showLevelName != 0 ? formatIdWithValue(68, (selectedWorld << 2) + selectedLevel) : getString(69), false,
                    true);
        }
        // levelOffset keeps the caption on the previous level number until the next level's marker
        // is shown.
        drawCaptionIn(formatIdWithValue(229, (selectedWorld << 2) + selectedLevel + 1 + levelOffset), 704390365206L, 0, 7531774);
    }

    public static final void drawFireworksA() {
        int elapsed = screenProgress();
        // New fireworks stay hidden for 500 ms. The flag clears after 600 ms so later bursts show
        // at once.
        if (historyFull && elapsed < 500) {
            return;
        }
        drawFirework(starCount, starTotal, starBonus);
        drawFirework(timeBonusScore, moveBonusScore, comboBonusScore);
        if (screenProgress() > 600) {
            historyFull = false;
        }
    }

    public static final void drawFirework(int x, int y, int startTime) {
        // Seeding from the position gives a burst the same colour every frame.
        setRandomSeed(x * y);
        drawFireworkColored(x, y, startTime, lightColors[nextRandom(6)]);
    }

    public static final void drawFireworkColored(int x, int y, int startTime, int color) {
        drawTimedBurst(x, y, startTime, color, 24);
    }

    public static final void drawTimedBurst(int x, int y, int startTime, int color, int size) {
        int time;
        if ((time = currentTime()) > startTime) {
            // Progress runs 0 to 1023 over 2500 ms after startTime; 1250 ms in gives
            // 1250*1024/2500 = 512.
            int progress = clamp((time - startTime << 10) / 2500, 0, 1023);
            drawBurst(screenGraphics, x, y, progress, size, color);
        }
    }

    public static final void drawBurst(Graphics graphics, int x, int y, int progress, int size, int color) {
        // Reseeding from the position draws the same burst shape every frame, so only progress
        // changes it. The count and order of nextRandom calls below must stay fixed to keep
        // that.
        setRandomSeed(x * y);
        int baseAngle = nextRandom(512);
        // Spread reaches its full 1024 at progress 128, so the arms fly out in the first eighth of
        // the burst.
        int spread = clamp(progress << 3, 0, 1024);
        graphics.setColor(color);
        for (int arm = 0; arm < 5; arm++) {
            // Angles wrap at 512 per turn, so 102 puts the five arms about a fifth of a turn
            // apart.
            int angle = baseAngle + nextRandom(128) + 102 * (arm + 1) & 0x1ff;
            int length = nextRandom(size * 3 >> 1) + (size >> 1);
            int blobSize = nextRandom(size >> 2) + (size << 1) / 3;
            for (int step = 4; step > 0; step--) {
                int distance = (length + nextRandom(length >> 2)) * step >> 2;
                int diameter = nextRandom(blobSize >> 1) + (blobSize * (4 - step) >> 2 >> 1);
                int offsetX = sinScaled(angle, distance + (size >> 1)) * spread >> 10;
                int offsetY = sinScaled(angle + 128, distance + (size >> 1)) * spread >> 10;
                fillCircle(graphics, x - (diameter >> 1) + offsetX, y - (diameter >> 1) + offsetY, diameter, diameter);
                int trail = nextRandom(size << 1) * progress >> 10;
                if (diameter > 6) {
                    drawVLine(graphics, x + offsetX + 1, y + offsetY, y + offsetY + (trail >> 1));
                    drawVLine(graphics, x + offsetX, y + offsetY, y + offsetY + trail);
                }
            }
        }
        // Flash scale falls from 3072 to 1024 by progress 64. With the *7>>2>>10 below, a puff
        // starts at 5.25 times the base diameter and ends at 1.75 times.
        int flashScale = 3072 - clamp(progress << 5, 0, 2048);
        for (int puff = 0; puff < 3; puff++) {
            int diameter = ((size << 1) / 3 + nextRandom(size >> 2)) * flashScale * 7 >> 2 >> 10;
            fillCircle(graphics, x - (diameter >> 1) + (-(size >> 1) + nextRandom(size) << 1) / 3,
                    y - (diameter >> 1) + (-(size >> 1) + nextRandom(size) << 1) / 3, diameter, diameter);
        }
    }

    public static final void drawFireworksB() {
        int time = currentTime();
        if (historyFull && time < 500) {
            return;
        }
        drawFirework(finalScore, displayedScore, scoreStep);
        drawFirework(scoreTimer, rankIndex, rankTimer);
    }

    public static final void initFireworks() {
        historyFull = true;
        finalScore = 0 + randomMod(24);
        displayedScore = 320 - randomMod(24);
        scoreTimer = 240 - randomMod(24);
        rankIndex = 320 - randomMod(24);
        scoreStep = currentTime() + randomMod(1000);
        rankTimer = currentTime() + randomMod(1000);
    }

    public static final void drawCityScene(int daylight, boolean withRain, boolean withFireworks) {
        Graphics gfx;
        drawSky(gfx = AppTHQblob.screenGraphics, mixColors(0, 5628668, daylight), mixColors(4471617, 15988991, daylight));
        drawSun(gfx, daylight);
        drawClouds(gfx, 4, daylight);
        for (int layer = 0; layer < 4; layer++) {
            drawBuildingLayer(gfx, layer, daylight, withRain, withFireworks);
        }
    }

    public static final void drawSun(Graphics graphics, int daylight) {
        int sunX = cursorX >> 2;
        // The sun sinks as daylight falls: at 255 it sits at screenHeight/8, at 0 almost a full
        // screen height lower.
        int sunY = (cursorY >> 3) + (cursorY * (255 - daylight) >> 8);
        int glowSize = 24 + (24 * daylight >> 8);
        // Ring alpha is ring * (daylight >> 5), so it is highest on the largest ring: at most 7*7
        // = 49.
        int alphaStep = daylight >> 2 >> 3;
        for (int ring = 0; ring < 8; ring++) {
            setColorKey(graphics, 0xffff99 | alphaStep * ring << 24);
            fillCircle(graphics, sunX - (glowSize >> 1) + (-1 + randomMod(3)), sunY - (glowSize >> 1), glowSize,
                    glowSize);
            glowSize += 18;
        }
        int sunSize = 24 + (24 * daylight >> 8);
        graphics.setColor(16777113);
        fillCircle(graphics, sunX - (sunSize >> 1), sunY - (sunSize >> 1), sunSize, sunSize);
        int coreSize = sunSize * 5 / 6;
        graphics.setColor(16777215);
        fillCircle(graphics, sunX - (coreSize >> 1), sunY - (coreSize >> 1), coreSize, coreSize);
    }

    public static final void drawClouds(Graphics graphics, int rows, int daylight) {
        int cloudArea;
        int rowHeight = (cloudArea = cursorY / 3) / rows;
        // A fixed seed keeps cloud heights the same every frame; only cloudScroll moves them.
        setRandomSeed(666);
        for (int row = 0; row < rows; row++) {
            graphics.setColor(mixColors(0, mixColors(5628668, 16777215, clamp(row * 80, 0, 255)), daylight));
            for (int column = 0; column < 3; column++) {
                int cloudSize = 24 * (row + 1);
                int baseX = cursorX / 3 * (column + 1);
                int cloudY = cloudArea - rowHeight * (row + 1) + (-12 + nextRandom(24));
                int wrapWidth = cursorX + (cloudSize << 1);
                // Row n scrolls at 2n+1 times cloudScroll, so lower rows in the sky move faster.
                drawCloud(graphics, baseX + (wrapWidth - cloudScroll * ((row << 1) + 1) % (wrapWidth << 1)),
                        cloudY + (cursorY >> 4), row + column, cloudSize + 1, 200 - (daylight >> 1));
            }
        }
        // cloudScroll also drives the rain, so both stop while paused.
        if (!isPaused()) {
            cloudScroll++;
        }
    }

    public static final void drawCloud(Graphics graphics, int x, int y, int seed, int size, int scale) {
        setRandomSeed(seed);
        for (int puff = 0; puff < 3; puff++) {
            int shade = 85 * puff;
            int offsetX = (-size + nextRandom(size << 1)) * scale >> 8;
            int offsetY = (-size + nextRandom(size << 1) >> 2) * scale >> 8;
            int stretch = 128 + (255 - shade);
            int width = ((size << 1) * stretch >> 8) * scale >> 8;
            int height = ((size >> 1) * stretch >> 8) * scale >> 8;
            fillCircle(graphics, x - (width >> 1) + offsetX, y - (height >> 1) + offsetY, width, height);
        }
    }

    public static final void drawBuildingLayer(Graphics graphics, int layer, int daylight, boolean withRain,
            boolean withFireworks) {
        int maxWidth;
        // Integer division gives maxWidth 30, 60, 120 and 120 for layers 0 to 3; minWidth is a
        // quarter of that.
        int minWidth = (maxWidth = 240 / (8 / (layer + 1))) >> 2;
        int baseY = (cursorY << 1) / 5 + 36 * layer;
        setRandomSeed(rankScores[layer]);
        int offset = rankValues[layer];
        int firstWidth = 0;
        int firstColor = 0;
        int color = rankLimits[layer];
        // The shift binds after the subtraction, so layers below (selectedSlot - 1) >> 2 are
        // never lit.
        boolean lit = layer >= selectedSlot - 1 >> 2 && (layer < selectedWorld || layer == 3 && withFireworks);
        // darkness is layer * ((255 - v) >> 2). Lit buildings use v = 128, so 31 per layer; unlit
        // ones darken further as daylight falls.
        int darkness = layer * (127 + (128 - (lit ? 128 : daylight >> 1)) >> 2);
        int fogged = !lit ? 1 : 0;
        int width;
        // Buildings are laid one first-building width past 240, so the strip still covers the
        // screen while shifted left by up to that width.
        for (int x = 0; x < 240 + firstWidth; x += width) {
            width = nextRandom(maxWidth - minWidth) + minWidth;
            int heightJitter = nextRandom(36);
            if (firstWidth == 0) {
                firstWidth = width;
            }
            int top = baseY - heightJitter;
            // Only layer 3 reaches the bottom of the screen; the others end 36 px below their base
            // line.
            int height = (layer < 3 ? baseY + 36 : cursorY) - top;
            color = pickBuildingColor(color, lit);
            if (firstColor == 0) {
                firstColor = color;
            }
            int sideColor = mixColors(mixColors(color, 0, 128), 0, darkness);
            graphics.setColor(sideColor);
            fillRect(graphics, x + offset, top, width, fogged != 0 ? height >> 1 : height);
            if (fogged != 0) {
                fillGradientRect(graphics, x + offset, top + (height >> 1), width, height >> 1, sideColor, 9079432);
            }
            int frontColor = mixColors(color, 0, darkness);
            graphics.setColor(frontColor);
            // front face is skewed by the building's distance from the screen centre
            int skew = ((x + offset + (width >> 1) - (cursorX >> 1) >> 3) / (4 - layer)) * width / maxWidth;
            fillRect(graphics, x + offset, top, (width << 1) / 3 + skew, fogged != 0 ? height >> 1 : height);
            if (fogged != 0) {
                fillGradientRect(graphics, x + offset, top + (height >> 1), (width << 1) / 3 + skew, height >> 1,
                        frontColor, 9079432);
            }
        }
        if (withRain) {
            drawRain(graphics, layer, daylight);
        }
        if (withFireworks && layer != 3) {
            // Each layer's phase is offset by 40 frames so the rockets do not launch together.
            drawRocket(graphics, (frameTick + layer * 40) * 11 & 0x3ff, baseY, layer);
        }
        if (!isPaused()) {
            // Once the first building has fully left, the offset jumps back by its width and keeps
            // any overshoot. The seed and the colour chain move on at the same time.
            if ((offset < 0 ? -offset : offset) >= firstWidth) {
                rankValues[layer] = -((offset < 0 ? -offset : offset) - firstWidth);
                rankScores[layer] += 3;
                rankLimits[layer] = firstColor;
            }
            // Layer n moves 2*(n+1) pixels left per frame, so higher layers move faster.
            rankValues[layer] -= layer + 1 << 1;
        }
    }

    public static final void drawRocket(Graphics graphics, int phase, int baseY, int layer) {
        // The seed changes only while phase is 511 or below, so a rocket keeps one path and colour
        // for its whole flight and the next cycle gets a new one.
        setRandomSeed(rankTimes[layer]);
        int sparkCount = nextRandom(15) + 15;
        if (phase > 511) {
            int flight;
            // flight is (phase-512)*2, so travel reaches 1024 at flight 256. The rocket then waits
            // at its end point until flight 512, when the sparks start.
            int travel = clamp((flight = phase - 512 << 1) << 1, 0, 1024);
            int startX = (cursorX >> 2) + nextRandom(cursorX >> 1);
            int startY = baseY + 96;
            int endX = nextRandom(cursorX);
            int endY = nextRandom(cursorY >> 2) + 24;
            int rocketX = startX - ((startX - endX) * travel >> 10);
            int rocketY = startY - ((startY - endY) * travel >> 10);
            if (flight >= 512) {
                int burst = flight - 512 << 1;
                int sparkColor = baseColors[nextRandom(5)];
                int radius = nextRandom(120) + 1;
                for (int spark = 0; spark < sparkCount; spark++) {
                    int angle = nextRandom(512);
                    int distance = nextRandom(radius) + 48;
                    int dx = sinScaled(angle, distance) * burst >> 10;
                    // The added term is a gravity drop: at burst 1020 it is 255*255*24>>16 = 23
                    // pixels.
                    int dy = (sinScaled(angle + 128, distance) * burst >> 10)
                            + ((burst >> 2) * (burst >> 2) * 24 >> 16);
                    int sparkSize = nextRandom(12) * (1024 - burst) >> 10;
                    graphics.setColor(mixColors(16777215, sparkColor, 64 + randomMod(191)));
                    fillRect(graphics, rocketX + dx - (sparkSize >> 1), rocketY + dy - (sparkSize >> 1), sparkSize + 1,
                            sparkSize + 1);
                    graphics.setColor(16777215);
                    if (sparkSize >> 1 > 0) {
                        fillRect(graphics, rocketX + dx - (dx >> 2) - (sparkSize >> 2),
                                rocketY + dy - (dy >> 2) - (sparkSize >> 2), sparkSize >> 1, sparkSize >> 1);
                    }
                }
                return;
            }
            graphics.setColor(16761121);
            drawLine(graphics, rocketX, rocketY, rocketX + (startX - endX >> 2), rocketY + (startY - endY >> 2));
            graphics.setColor(16770207);
            drawLine(graphics, rocketX + 1, rocketY, rocketX + 1 + (startX - endX >> 3), rocketY + (startY - endY >> 3));
            graphics.setColor(16777215);
            fillRect(graphics, rocketX - 1, rocketY - 1, 3, 3);
        } else if (!isPaused()) {
            rankTimes[layer]++;
        }
    }

    public static final void fillGradientRect(Graphics graphics, int x, int y, int width, int height, int fromColor,
            int toColor) {
        // Bands are 2 pixels tall, and the loop runs past height so the last band reaches the
        // bottom edge.
        for (int row = 0; row < height + 2; row += 2) {
            graphics.setColor(fadeColor(fromColor, height - row, toColor, row));
            fillRect(graphics, x, y + row, width, 2);
        }
    }

    public static final int pickBuildingColor(int previous, boolean lit) {
        int index = nextRandom(28) >> 2;
        if (previous == (lit ? baseColors[index] : greyColors[index])) {
            index = (index + 1) % 7;
        }
        if (lit) {
            return baseColors[index];
        }
        return greyColors[index];
    }

    public static final void drawRain(Graphics graphics, int layer, int daylight) {
        // A fixed seed per layer keeps the drops' start points stable; cloudScroll moves them.
        setRandomSeed(layer * 10 + 99993);
        // There are (255 - daylight) / 16 drops: none at full daylight, 15 at 0.
        int dropCount = 255 - daylight << 4 >> 8;
        int fallSpeed = (layer + 1) * (cursorY / 30);
        int driftSpeed = (layer + 1) * (cursorX / 80);
        int dropLength = 24 * (layer + 1) >> 3;
        graphics.setColor(mixColors(1125169, mixColors(5628668, 15988991, (layer << 8) / 3), daylight));
        for (int drop = 0; drop < dropCount; drop++) {
            // Wrapping at screenHeight + dropLength lets a drop leave the screen fully before it
            // reappears.
            int dropY = (nextRandom(cursorY) + cloudScroll * fallSpeed) % (cursorY + dropLength);
            int dropX = (nextRandom(cursorX) + cloudScroll * driftSpeed) % cursorX;
            drawLine(graphics, dropX, dropY, dropX - (dropLength >> 2), dropY - (dropLength + 1));
        }
    }

    public static final void drawSky(Graphics graphics, int topColor, int bottomColor) {
        int skyHeight = (cursorY << 1) / 5;
        for (int row = 0; row < skyHeight; row += 2) {
            graphics.setColor(fadeColor(topColor, skyHeight - row, bottomColor, row));
            fillRect(graphics, 0, row, 240, 2);
        }
    }

    public static final void drawWhiteFade(int elapsed) {
        fadeScreenInternal(500, elapsed, 0, 4);
    }

    public static final void fadeScreen(int duration, int elapsed, int fromLevel, int toLevel) {
        int start = fromLevel << 2;
        int end = toLevel << 2;
        int level;
        // Levels are scaled by 4 to give the integer interpolation more steps. At 250 of 500 ms
        // from 0 to 4 the level is 2, giving alpha 2*170/4 = 85.
        if ((level = elapsed > duration ? end : start + elapsed * (end - start) / duration) == 0) {
            return;
        }
        // Peak alpha is 170. When both levels are 0, the early return above keeps max(end, start)
        // from being a zero divisor.
        fillRectTranslated(screenGraphics, 0, 0, cursorX, cursorY, 0xffffff | level * 170 / max(end, start) << 24);
    }

    private static final void fadeScreenInternal(int duration, int elapsed, int fromLevel, int toLevel) {
        fadeScreen(duration, elapsed, fromLevel, toLevel);
    }

    public static final void resetScroll() {
        resultHeight = 30;
        scrollOffset = 0;
        scrollTarget = scrollOffset;
        keyRepeat = 0;
        resultShown = false;
    }

    public static final void updateScroll(int key) {
        // A press against the current motion first zeroes velocity so the reversal is immediate.
        // Presses in the same direction each add 81920, which is 20 px per frame in 20.12 fixed
        // point.
        if (key == 8) {
            if (resultWidth > 0) {
                resultWidth = 0;
            }
            resultWidth -= 81920;
            scrollTarget -= screenWidthFixed;
            // scrollTarget is kept in [0, worldWidthFixed).
            if (scrollTarget < 0) {
                scrollTarget += worldWidthFixed;
            }
            getScreenEffect().setText("");
            stepAchievement(true);
            resultShown = false;
        } else if (key == 2) {
            if (resultWidth < 0) {
                resultWidth = 0;
            }
            resultWidth += 81920;
            scrollTarget += screenWidthFixed;
            if (scrollTarget >= worldWidthFixed) {
                scrollTarget -= worldWidthFixed;
            }
            getScreenEffect().setText("");
            stepAchievement(false);
            resultShown = false;
        }
        if (isScrolling()) {
            scrollOffset = approach(scrollOffset, scrollTarget, resultWidth, AppTHQblob.resultHeight << 12);
            // The position wraps like the target. When the target is 0 it snaps there at the seam
            // instead of travelling the whole range back toward 0.
            if (scrollOffset < 0) {
                scrollOffset += worldWidthFixed;
                if (scrollTarget == 0) {
                    snapScroll();
                    return;
                }
            } else if (scrollOffset >= worldWidthFixed) {
                scrollOffset = 0;
                if (scrollTarget == 0) {
                    snapScroll();
                    return;
                }
            }
        } else {
            resultWidth = 0;
            // The hint is set once per stop; any page key clears both the text and the flag.
            if (!resultShown) {
                getScreenEffect().setText(achievementDescription());
                resultShown = true;
            }
        }
    }

    public static final boolean isScrolling() {
        if (scrollOffset != scrollTarget) {
            return true;
        }
        return false;
    }

    private static final void snapScroll() {
        scrollOffset = scrollTarget;
    }

    // moves current toward target, slowing down within slowRange; never overshoots
    public static final int approach(int current, int target, int velocity, int slowRange) {
        int delta;
        int distance;
        if ((distance = (delta = target - current) < 0 ? -delta : delta) == 0) {
            return current;
        }
        // Inside slowRange the speed is scaled by distance/slowRange, but its size is kept at
        // least 4096 (one pixel). With a 30 px range, a point 15 px away moves at half speed.
        if (distance <= slowRange) {
            int scaled = divFixed(mulFixed(distance, velocity), slowRange);
            velocity = scaled;
            if ((scaled < 0 ? -scaled : scaled) <= 4096) {
                velocity = velocity < 0 ? -4096 : 4096;
            }
        }
        int wasBelow = current < target ? 1 : 0;
        int next = current + velocity;
        if (wasBelow != (next < target ? 1 : 0)) {
            next = target;
        }
        return next;
    }

    public static final void drawPages() {
        for (int page = 0; page < 16; page++) {
            int pageX;
            // Pages are 240 px apart and centred at x 120; only those centred between -111 and 351
            // are drawn.
            if ((pageX = 120 + page * 240 - (AppTHQblob.scrollOffset >> 12)) > -111 && pageX < 351) {
                drawMedal(page, pageX);
                // After the last page a copy of page 0 is drawn one page further right, so the
                // wrap from page 15 to page 0 has no gap.
                if (page == 15) {
                    pageX += 240;
                    drawMedal(0, pageX);
                }
            }
        }
    }

    // Draws the row of achievement dots, scrolled horizontally; the last dot wraps around to the first.
    public static final void drawAchievementDots() {
        drawBox(704390365206L, 0, -22);
        for (int index = 0; index < 16; index++) {
            int x;
            // The scroll offset is fixed point with 12 fraction bits, and dots sit 48 px apart.
            // With scrollOffset 0, dot 0 is at x 120 and dot 1 at 168. Dots outside -111 to 351
            // are skipped.
            if ((x = 120 + (index * 240 - (scrollOffset >> 12)) / 5) > -111 && x < 351) {
                drawAchievementDot(index, x);
                // When dot 15 is in view, dot 0 is drawn again one dot step (48 px) to its right to
                // close the loop.
                if (index == 15) {
                    x += 48;
                    drawAchievementDot(0, x);
                }
            }
        }
        restoreClip();
    }

    private static final void drawAchievementDot(int index, int x) {
        int size = 4;
        if (keyRepeat == index) {
            size = 9;
        } else if (keyRepeat - 1 == index || keyRepeat + 1 == index) {
            size = 6;
        }
        // Dot 15 always uses the third medal colour when unlocked; the others cycle through the
        // three by index.
        if (index == 15) {
            screenGraphics.setColor(unlockedItems[index] ? highlightColors[2] : 9673103);
        } else {
            screenGraphics.setColor(unlockedItems[index] ? highlightColors[index % 3] : 9673103);
        }
        fillCircle(screenGraphics, x - (size >> 1), (cursorY >> 1) - (size >> 1), size, size);
    }

    public static final boolean isMainMenu() {
        if (getScreen() == 53) {
            return true;
        }
        return false;
    }

    public static final boolean isAchievementScreen() {
        if (getScreen() == 55) {
            return true;
        }
        return false;
    }

    public static final String listEntryLabel(int entry) {
        // On screens 27 and 28 the label ignores the entry argument.
        switch (getScreen()) {
            case 27:
                return getRankName();
            case 28:
                return getLevelName();
            default:
                if (isAchievementScreen()) {
                    return achievementTitle();
                }
                return getItemText(entry);
        }
    }

    public static String achievementDescription() {
        int textId = -1;
        int amount = -1;
        switch (keyRepeat) {
            case 0:
            case 1:
            case 2:
                textId = 281;
                // Minus binds tighter than the shift, so this is ((2 - i) << 1) + 1: achievements
                // 0, 1 and 2 give 5, 3 and 1.
                amount = (2 - keyRepeat << 1) + 1;
                break;
            case 3:
                textId = 274;
                amount = 80;
                break;
            case 4:
                textId = 274;
                amount = 50;
                break;
            case 5:
                textId = 274;
                amount = 30;
                break;
            case 6:
                textId = 276;
                amount = 100;
                break;
            case 7:
                textId = 276;
                amount = 50;
                break;
            case 8:
                textId = 276;
                amount = 20;
                break;
            case 9:
                textId = 277;
                break;
            case 10:
                textId = 278;
                break;
            case 11:
                textId = 279;
                break;
            case 12:
                textId = 280;
                amount = 150000;
                break;
            case 13:
                textId = 280;
                amount = 80000;
                break;
            case 14:
                textId = 280;
                amount = 40000;
                break;
            case 15:
                textId = 275;
                break;
            default:
                break;
        }
        // Achievements 9, 10, 11 and 15 leave amount at -1, and any index past 15 also leaves
        // textId at -1.
        return formatIdWithValue(textId, amount);
    }

    public static String achievementTitle() {
        // Unlocked achievements 0 to 15 use texts 118 to 133; locked ones all share text 230.
        return getString(unlockedItems[keyRepeat] ? 118 + keyRepeat : 230);
    }

    public static final void stepAchievement(boolean back) {
        keyRepeat += back ? -1 : 1;
        // Keeps the index in 0 to 15 and wraps in both directions.
        if (keyRepeat < 0) {
            keyRepeat = 15;
        } else if (keyRepeat >= 16) {
            keyRepeat = 0;
        }
        achievementTitle();
        achievementDescription();
        requestRepaint(true);
    }

    public static final void unlockAchievement() {
        unlockedItems[keyRepeat] = true;
    }

    public static final void drawTextBox(boolean framed, boolean compact, boolean withBorder) {
        Effect box;
        if ((box = getScreenEffect()) == null) {
            return;
        }
        // The outer frame and buttons are drawn only when both framed and withBorder are set; the
        // box is then drawn over them.
        if (framed && withBorder) {
            drawAt(10977923534815388L);
            screenGraphics.setColor(16777215);
            fillRoundRect(screenGraphics, 1, 1, cursorX - 2, cursorY - 2, 8, 8);
            screenGraphics.setColor(11908533);
            drawRoundRect(screenGraphics, 0, 0, cursorX - 1, cursorY - 1, 8, 8);
            drawRoundRect(screenGraphics, 1, 1, cursorX - 3, cursorY - 3, 8, 8);
            restoreClip();
            drawSpriteAt(screenGraphics, 100, 219, 127, 0);
            drawBannerSlide(false);
        }
        box.draw(screenGraphics);
        drawAt(framed ? 32933607362723844L : compact ? 32933719031742467L : 32933809226055683L);
        if (Effect.canScrollDown()) {
            drawTopFade();
        }
        restoreClip();
        drawBox(framed ? 32932997477367812L : compact ? 32932821383577603L : 32933431268933635L, 0, 0);
        if (Effect.canScrollUp()) {
            drawBottomFade();
        }
        restoreClip();
    }

    public static int visibleRows() {
        return 6;
    }

    public static String pageTitle(int page) {
        return getString(102 + page);
    }

    public static String helpPageText() {
        return buildPageText();
    }

    public static String infoPageText() {
        return buildPageText();
    }

    private static final String buildPageText() {
        int textId;
        // Page text ids start at 108; the page whose id is 110 also gets text 259 after a "||"
        // separator.
        setTextFromId(textId = 108 + lastKey);
        if (textId == 110) {
            textBuffer.append("||");
            textBuffer.append(getString(259));
        }
        return textBuffer.toString();
    }

    public static final String pageHeader() {
        // The header, "{h}" followed by text 102 + lastKey, is rebuilt only when lastKey
        // differs from cachedPage.
        if (lastKey != cachedPage) {
            setText("{h}");
            int textId = 102 + lastKey;
            textBuffer.append(getString(textId));
            resultText = textBuffer.toString();
        }
        return resultText;
    }

    public static String versionText() {
        String version;
        // getAppProperty returns null for a missing attribute, so each value falls back to "Not
        // available".
        if ((version = instance.getAppProperty("MIDlet-Version")) == null) {
            version = "Not available";
        }
        String name;
        if ((name = instance.getAppProperty("MIDlet-Name")) == null) {
            name = "Not available";
        }
        StringBuffer buffer;
        // Tokens 0 and 1 of text 101 take the version and the name.
        replaceArgPlaceholder(buffer = new StringBuffer(getString(101)), 0, version);
        replaceArgPlaceholder(buffer, 1, name);
        return buffer.toString();
    }

    // Draws either only the selected entry or a scrolling window of up to six entries.
    public static final void drawList(boolean single) {
        if (screenChanged() || menuState != getSelectionValue()) {
            menuState = getSelectionValue();
        }
        int selected = getSelectionValue();
        int count = getItemCount();
        if (single) {
            drawListEntry(selected, 0, true, single);
        } else {
            drawAt(609901084804L);
            // Keeps the selection inside the six-row window. For example, selected 8 with listTop
            // 0 moves listTop to 3, showing rows 3 to 8.
            if (selected < listTop) {
                listTop = selected;
            }
            if (selected >= listTop + 6) {
                listTop = selected - 6 + 1;
            }
            // Then pulls the window back so it never runs past the last entry; with 7 entries
            // listTop is at most 1, and with fewer than 6 it is 0.
            if (listTop + 6 > count) {
                listTop = max(0, count - 6);
            }
            int rows = min(6, getItemCount());
            for (int row = 0; row < rows; row++) {
                drawListEntry(row + listTop, row, false, single);
            }
            restoreClip();
        }
        if (!single) {
            drawAt(32651677119479812L);
            if (listTop > 0) {
                drawBottomFade();
            }
            restoreClip();
            drawAt(32652287004835844L);
            // The down arrow shows only while entries remain below the window.
            if (listTop < getItemCount() - 6) {
                drawTopFade();
            }
            restoreClip();
        }
    }

    private static final void drawListEntry(int entry, int row, boolean single, boolean singleMode) {
        // Each row is offset by its index times the clip height, so row 2 sits two clip heights
        // down.
        drawBox(singleMode ? 704390365206L : 609901084694L, 0, row * lowWord(609901084694L) + 0);
        boolean selected = entry == getSelectionValue();
        if (selected) {
            setTextColor(7531774);
            drawAnimatedBackground(single, true);
        }
        int font = selected ? 0 : 2;
        String label;
        // An entry whose label is text 54 is shown with the game link name instead.
        if ((label = listEntryLabel(entry)).equals(getString(54))) {
            label = gameLinkName;
        }
        setText(label);
        replaceArgPlaceholder(textBuffer, 0, String.valueOf(getVolumeOne()));
        String line = textBuffer.toString();
        int width = measureText(font, line);
        // Centres the text; lock or marker icons then shift it 9 px right.
        int x = (cursorX >> 1) - (width >> 1);
        int id = getScreen() == 27 ? pointerX : getScreen() == 28 ? pointerY : getMenuItem(entry);
        // Entries are locked on screen 28 when the level is not open and on screen 27 when
        // bonusCollected[id * 4] is false (id 3 reads flag 12). They draw a lock sprite and push
        // the text 9 px right.
        if (getScreen() == 28 && !checkCell(id) || getScreen() == 27 && !bonusCollected[id << 2]) {
            // locked entry
            drawSprite(screenGraphics, 103, x, (cursorY >> 1) + 1);
            x += 9;
        } else if (!itemsChanged && !itemsShown || getScreen() != 8 || !line.equals(getString(49))) {
            if (itemsChanged && isMainMenu() && line.equals(getString(58))) {
                // frameTick / 3 % 3 cycles frames 0, 1, 2 and holds each for three ticks.
                drawSpriteAt(screenGraphics, 104, x, cursorY >> 1, frameTick / 3 % 3);
                x += 9;
            } else if (itemsShown && isMainMenu() && line.equals(getString(57))) {
                drawSpriteAt(screenGraphics, 104, x, cursorY >> 1, frameTick / 3 % 3);
                x += 9;
            }
        } else {
            drawSpriteAt(screenGraphics, 104, x, cursorY >> 1, frameTick / 3 % 3);
            x += 9;
        }
        line.equals(gameLinkName);
        drawText(font, line, x, (cursorY >> 1) + 0, 6);
        restoreClip();
    }

    public static final void drawMenuBackground() {
        if (restrictedMode) {
            drawSpriteAligned(screenGraphics, 0, 0, 25, cursorX, 117, 0);
            return;
        }
        drawSpriteAligned(screenGraphics, 0, 0, 15, cursorX, 117, 0);
    }

    public static final void drawCaption(String caption, boolean compact, boolean boxed) {
        if (caption.length() > 0) {
            drawCaptionIn(caption, boxed ? 8605663258L : 704390365206L, boxed ? 3 : 0, boxed ? 10182048 : 7531774);
        }
    }

    public static final void drawCaptionIn(String caption, long clip, int margin, int color) {
        if (caption.length() > 0) {
            Graphics target = screenGraphics;
            drawAt(clip);
            setTextColor(color);
            drawTextBox(target, 0, 0, cursorX, cursorY, caption, margin, margin, 3);
            restoreClip();
        }
    }

    public static final void drawHud() {
        int lineHeight;
        // The dot grows 2 px per level; with a 16 px font, level 2 gives a 20 px dot.
        int dotSize = (lineHeight = getLineHeight(0)) + (playerSize << 1);
        screenGraphics.setColor(baseColors[playerColor]);
        fillCircle(screenGraphics, 6, 272 - (dotSize >> 1) + 1 + 1, dotSize, dotSize);
        drawText(0, String.valueOf(playerSize + 1), 6 + (dotSize >> 1) + 1, 272, 3);
        drawSprite(screenGraphics, 138, 34, 27);
        drawAt(1970363499085842L);
        drawLabel(3, scoreText, 6);
        restoreClip();
        drawSprite(screenGraphics, 138, 34, 45);
        drawBox(1970363499085842L, 0, 18);
        drawLabel(0, bestText, 6);
        restoreClip();
        drawSprite(screenGraphics, 138, 207, 26);
        // After timeLimit passes 15000 the score stays on; before that it blinks, shown while bit
        // 2 of blinkPhase is set, four ticks on and four off.
        if (timeLimit > 15000 || (blinkPhase >> 2 & 1) == 1) {
            drawAt(46443405521584146L);
            drawLabel(3, timeText, 10);
            restoreClip();
        }
        int livesY = 272 + (lineHeight >> 1);
        drawSprite(screenGraphics, 138, 220, livesY);
        drawSpriteAt(screenGraphics, 139, 188, livesY - 2, soundIndex);
        drawText(3, soundName, 238, 272, 10);
        if (pathCount != -1 && !pathActive && !pathLoop) {
            drawSprite(screenGraphics, 138, 207, 45);
            if (cursorBlink > 15000 || (blinkPhase >> 2 & 1) == 1) {
                drawBox(46443405521584146L, 0, 18);
                drawLabel(0, promptText, 10);
                restoreClip();
            }
        }
        // Repaints the level dot and number last so they sit above everything drawn after the
        // first pass.
        screenGraphics.setColor(baseColors[playerColor]);
        fillCircle(screenGraphics, 6, 272 - (dotSize >> 1) + 1 + 1, dotSize, dotSize);
        drawText(0, String.valueOf(playerSize + 1), 6 + (dotSize >> 1) + 1, 272, 3);
    }

    public static final void drawHudArrow() {
        if (isDialogOpen()) {
            return;
        }
        drawAt(33778281407905810L);
        int x = cursorX - 6;
        drawSpriteAt(screenGraphics, 97, x, cursorY >> 1, 0);
        restoreClip();
    }

    public static final void drawStatus(boolean clear) {
        drawStatusLines(clear);
    }

    public static final void drawStatusLines(boolean clear) {
        if (isDialogOpen()) {
            return;
        }
        String top = leftSoftKeyLabel();
        String bottom = rightSoftKeyLabel();
        // The area is cleared only when asked and at least one message is non-empty; null messages
        // are allowed.
        if (clear && (top != null && top.length() > 0 || bottom != null && bottom.length() > 0)) {
            clearStatusArea();
        }
        // The outer clip wraps both inner clips and is popped last; every push must be matched by
        // a pop in reverse order.
        drawAt(1275621015575L);
        drawAt(1971609039601682L);
        drawLabel(0, top, 6);
        restoreClip();
        drawAt(33778281407905810L);
        drawLabel(0, bottom, 10);
        restoreClip();
        restoreClip();
    }

    public static final void drawMedal(int index, int x) {
        if (unlockedItems[index]) {
            // Medals 0 to 2 use sprite 94 and the rest use 95; locked medals use sprite 96
            // whatever their index.
            drawSpriteAt(screenGraphics, index < 3 ? 94 : 95, x, 71, tierOf(index));
            return;
        }
        drawSprite(screenGraphics, 96, x, 71);
    }

    private static final void respawnSparkle(int index) {
        // The position is kept at half scale; drawLoading doubles it when drawing.
        menuItems[index] = (byte) randomMod(120);
        menuIcons[index] = (byte) randomMod(160);
        menuPositions[index] = currentTime() + 500;
    }

    public static final void resetSparkles() {
        // The arrays are allocated on the first call only; later calls just restart the sparkles.
        if (menuPositions == null) {
            menuItems = new byte[32];
            menuIcons = new byte[32];
            menuPositions = new int[32];
        }
        menuSelection = 0;
        for (int index = 0; index < 32; index++) {
            respawnSparkle(index);
            // Staggers the start times 500 ms apart, overriding the value respawnSparkle set, so
            // sparkle 31 starts 15500 ms after sparkle 0.
            menuPositions[index] = currentTime() + index * 500;
        }
    }

    public static final void drawLoading(String caption, boolean showProgress) {
        if (!showProgress) {
            // Only the head sparkle is checked, 16000 ms after its start time, and at most one
            // sparkle respawns per frame before the head moves on.
            if (menuPositions[menuSelection] + 16000 < currentTime()) {
                respawnSparkle(menuSelection);
                menuSelection = moveIndex(menuSelection, 32, true, 1);
            }
            drawAt(15728960L);
            // The head sparkle takes its colour from lightColors (cycle of 6) while the rest use
            // palette (cycle of 7).
            drawFireworkColored(menuItems[menuSelection] << 1, (menuIcons[menuSelection] & 255) << 1, menuPositions[menuSelection], lightColors[menuSelection % 6]);
            // Walks the ring once, starting just after the head and wrapping until it reaches the
            // head again.
            for (int index = moveIndex(menuSelection, 32, true, 1); index != menuSelection; index = moveIndex(index, 32, true, 1)) {
                drawFireworkColored(menuItems[index] << 1, (menuIcons[index] & 255) << 1, menuPositions[index], baseColors[index % 7]);
            }
            restoreClip();
        }
        if (showProgress) {
            drawAt(704390365206L);
            int done = counters[1];
            int total;
            if ((total = counters[0]) != 0) {
                // With no steps done the bar is 2 px wide; otherwise it is width * (done + 2) /
                // (total + 2). For example, 240 px with 3 of 8 steps done gives 240 * 5 / 10 = 120
                // px, and done equal to total fills the width. A zero total skips the bar and
                // avoids dividing by the total.
                int barWidth = done == 0 ? 2 : cursorX * (done + 2) / (total + 2);
                screenGraphics.setColor(7531774);
                fillRect(screenGraphics, 0, 0, barWidth, cursorY);
            }
            restoreClip();
        }
        if (caption != null) {
            drawText(0, caption, 120, 175, 3);
        }
    }

    public static final void drawSlots(boolean lit, int slot) {
        if (lit) {
            for (int index = 0; index < 5; index++) {
                // Slots are 32 px apart starting at 56, giving x 56, 88, 120, 152 and 184.
                int x = 56 + (index << 5);
                int entry;
                // A slot sparkles only when it has an entry, both that entry's level and the
                // current slot's level reach the slot index, and the slot is active.
                if ((entry = findSlot(index)) >= 0 && messageQueue[entry] >= index && isBitSet(index) && messageQueue[messageIndex] >= index) {
                    drawFireworkColored(x, 274, messageTimes[entry] + 1000, softColors[index]);
                }
            }
        }
        for (int index = 0; index < 5; index++) {
            int x = 56 + (index << 5);
            boolean on = hasBonus(slot, index);
            drawSpriteAt(screenGraphics, 98, x, 274, on ? index + 1 : 0);
        }
    }

    public static final void drawCollected(int y) {
        for (int index = 4; index >= 0; index--) {
            // Items are read in reverse, so item 0 is drawn at x 184 and item 4 at x 56; -1 marks
            // an empty position.
            if (slotLevels[5 - (index + 1)] != -1) {
                drawSpriteAt(screenGraphics, 102, 56 + (index << 5), y, slotLevels[5 - (index + 1)]);
            }
        }
    }

    public static final void drawSlotInfo() {
        // The slot description stays hidden for 500 ms after the current slot's time.
        if (currentTime() - messageTimes[messageIndex] < 500) {
            return;
        }
        if (messageQueue[0] != -1) {
            drawTextBox(screenGraphics, 0, 34, 240, 163, buildSlotText(), 0, 2, 3);
        }
    }

    public static final void drawStatusText() {
        String message;
        if ((message = buildSlotLabel()).length() > 0) {
            drawTextBox(screenGraphics, 0, 191, cursorX, 51, message, 0, 2, 3);
        }
    }

    public static final void drawCollectedCount() {
        if (screenChanged()) {
            drawSpriteAt(screenGraphics, 98, 88, 242, 6);
            setTextFromId(240);
            replaceArgPlaceholder(textBuffer, 0, String.valueOf(countAllFlags()));
            // Fills token 1 with the fixed total of 20.
            replaceArgPlaceholder(textBuffer, 1, String.valueOf(20));
            drawText(0, textBuffer.toString(), 120, 242, 6);
        }
    }

    public static final void drawListScreen(String caption, boolean compact) {
        if (caption != null) {
            drawCaption(caption, compact, true);
        } else {
            drawMenuBackground();
        }
        drawList(false);
    }

    public static final void drawSingleEntry(String caption) {
        if (screenChanged()) {
            drawFullStatus(true, false);
        }
        drawList(true);
        if (caption != null) {
            drawCaption(caption, false, true);
        }
    }

    public static final void drawPlainStatus(boolean white) {
        if (white) {
            setTextColor(16777215);
        }
        drawStatus(false);
    }

    public static final void drawFullStatus(boolean white, boolean skipSoftKeys) {
        if (screenChanged() && white) {
            setTextColor(16777215);
        }
        if (!skipSoftKeys) {
            clearStatusArea();
        }
        drawStatus(true);
    }

    public static final void drawInfoScreen(String caption) {
        drawCaptionIn(caption, 704390365206L, 0, 10182048);
        drawTextBox(false, false, false);
    }

    public static final void drawInfoPage(String caption) {
        if (screenChanged() || pageIndex != screenVersion()) {
            drawGameBackground(false);
            drawPlainStatus(false);
            drawInfoScreen(caption);
            drawStatus(false);
        }
    }

    public static final void drawDialog(String caption, boolean compact, boolean boxed) {
        if (screenChanged()) {
            drawFullStatus(true, false);
            drawTextBox(false, boxed, false);
        }
        if (caption != null) {
            drawCaption(caption, compact, boxed);
        }
    }

    public static final void drawDialogWithBar(String caption, boolean compact, boolean boxed) {
        drawDialog(caption, compact, boxed);
        drawAt(8605663258L);
        drawAnimatedBackground(true, false);
        restoreClip();
    }

    public static final void drawMenuScreen(String caption) {
        if (screenChanged() || pageCount != getSelectedItem()) {
            drawGameBackground(false);
            drawPlainStatus(false);
            drawStatus(false);
            pageCount = getSelectedItem();
        }
        drawListScreen(caption, true);
    }

    public static final void drawGameBackground(boolean animated) {
        drawGameLayer(false, true);
        // A static background is drawn as if 501 ms had elapsed.
        drawWhiteFade(animated ? screenProgress() : 501);
    }

    public static final void drawTextPage() {
        if (screenChanged() || pageIndex != screenVersion()) {
            drawGameBackground(false);
            drawTextBox(true, false, true);
            drawStatus(false);
        }
    }

    public static final void drawLoadingScreen(String caption) {
        setTextColor(16777215);
        drawLoading(caption, false);
    }

    public static final void drawGameLayer(boolean clear, boolean unused) {
        paintGame();
        drawHud();
        // Screen 44 shows the HUD arrow in place of the status lines.
        if (getScreen() == 44) {
            drawHudArrow();
            return;
        }
        drawStatusLines(clear);
    }

    public static final void drawResults(boolean showSlots) {
        // The lines count up and the bursts move every frame, so the screen is cleared each time.
        fillWithColor(0);
        setTextColor(16777215);
        drawStatusLines(true);
        drawCaptionIn(getString(levelWon ? 68 : 70), 8605663258L, 3, 10182048);
        if (showSlots) {
            drawSlots(true, getCurrentIndex());
        } else {
            drawCollected(274);
        }
        drawSlotInfo();
        drawStatusText();
        drawStatusLines(false);
    }

    public static final void drawLevelEnd(String caption) {
        // The dialog is boxed only for a completed world 3, stage 3 that was not retried.
        drawDialog(resultTitle(resultLevel() * 255), true, selectedWorld == 3 && selectedLevel == 3 && !tutorialDone && levelWon);
        drawStatus(false);
        drawCaption(caption, true, true);
        showStatusById(hintIndex(), promptIndex);
    }

    public static final void readGameLinkProperties() {
        String enabled;
        // Only the exact value "TRUE" enables the link; the URL and name are then read from
        // properties keyed by getPageText.
        if ((enabled = instance.getAppProperty("GameLinkEnabled")) != null && "TRUE".equals(enabled)) {
            pageScrollUp = true;
            String key = getPageText();
            pageText = instance.getAppProperty(new StringBuffer().append("GameUrl-").append(key).toString());
            String name;
            if ((name = instance
                    .getAppProperty(new StringBuffer().append("GameLinkName-").append(key).toString())) != null) {
                // If the name property is absent, gameLinkName keeps its previous value.
                gameLinkName = decodeUnicodeEscapes(name);
            }
            return;
        }
        pageScrollUp = false;
    }

    public static final int extraTasks() {
        return 0;
    }

    public static String gameLinkText() {
        setText(null);
        if (pageScrollDown) {
            textBuffer.append(getString(115));
        } else {
            textBuffer.append(getString(114));
        }
        // Token 0 of either text is replaced by the link URL.
        replaceArgPlaceholder(textBuffer, 0, pageText);
        return textBuffer.toString();
    }

    public final void runTask(int task) {
        switch (task) {
            case 1:
                loadRecord("blobgd");
                return;
            case 2:
                saveRecord("blobgd");
                return;
            case 4:
                saveSettings();
                return;
            case 8:
                loadLevel();
                return;
            case 16:
                // Saves before resetting, then clears dataLoaded so the record is loaded again
                // from storage.
                saveSettings();
                resetAll2();
                hasProgress = false;
                loadRecord("blobgd");
                return;
            case 32:
                selectLanguage(keyState);
                readGameLinkProperties();
                break;
            case 16777216:
                return;
            case 33554432:
                return;
            default:
                break;
        }
    }

    // Clears the given bits from the pending tasks and counts the step as done.
    public static boolean takeTask(int mask) {
        boolean pending;
        if (pending = (pageTimer & mask) != 0) {
            pageTimer &= ~mask;
            // counters[1] counts finished steps against the total in counters[0];
            // drawLoading turns the pair into the progress bar width.
            counters[1]++;
        }
        return pending;
    }

    // Runs the lowest pending task; returns true once none are left.
    public final boolean processTasks() {
        // Runs at most one task per call, lowest bit first, so the load work is spread over
        // several calls and task 1 always runs before task 2 and so on.
        for (int bit = 0; bit < 32; bit++) {
            int task;
            if (takeTask(task = 1 << bit)) {
                runTask(task);
                break;
            }
        }
        if (pageTimer == 0) {
            return true;
        }
        return false;
    }

    // Adds the requested and extra tasks to the pending set and returns how many were added.
    public static int queueTasks(int mode) {
        int count = 0;
        int requested;
        // Only the low 24 bits of requestedTasks are queued, so the bits 16777216 and 33554432
        // that runTask accepts never come from here.
        if ((requested = requestedTasks & 0xffffff) != 0) {
            pageTimer |= requested;
            // This assignment sets count rather than adding to it, which is fine only because
            // count is still zero at this point.
            count = 0 + bitCount(requested);
        }
        int extra;
        if ((extra = extraTasks()) != 0) {
            pageTimer |= extra;
            count += bitCount(extra);
        }
        return count;
    }

    public static final boolean startLoading(int tasks, int requested) {
        if (tasks != 8) {
            // Any request other than exactly 8 also gets the fixed set 0x1fd7, so a settings-only
            // load stays short.
            tasks |= 0x1fd7;
        }
        AppTHQblob.requestedTasks = requested;
        // The timer is reset only when more than a second has already passed.
        if (screenProgress() > 1000) {
            resetScreenTimer();
        }
        if (isReady(tasks)) {
            AppTHQblob.requestedTasks = 0;
            setPendingKey(active ? 67 : 72);
            return true;
        }
        return false;
    }

    public static final int memoryFlags() {
        // Sets one bit from the quality level and one from the size mode; for example, quality 1
        // with size mode 0 gives 256 | 2048 = 2304. The quality bit stays apart from 2048 and 4096
        // only while pointerX is 0 to 3, since 128 << 4 equals 2048.
        return (128 << pointerX) | (gameMode == 0 ? 2048 : 4096);
    }

    /**
     * The game is paused: the pause bar is drawn over the frame, the game does not tick and every
     * key is kept for the pause bar.
     */
    public static final boolean isDialogOpen() {
        return !isRunning();
    }

    /**
     * Pauses the game when the application is paused or the canvas is hidden.
     */
    public static final void stopRendering() {
        pauseAll(true);
    }

	// The update half of a frame: the command queued by a key, a screen or the loader. The screen's
	// per-tick work runs as it is drawn (renderFrame); the frame counter and sound update
	// (incrementTick) are run by FrameTimerTask after runFrame.
	private static final void updateFrame() {
		processPendingKey();
	}

	// One-time start-up loading that must be done before anything else runs: the /db tables (every
	// screen and the default progress read them), the JAD flags (restrictedMode changes the record
	// layout read by loadSettings), and the splash images with the screen command masks.
	private static final void loadResources() {
		loadTables();
		loadDemoProperties();
		readCheatFlag();
		loadSplashImages();
	}

	// The progress arrays get their defaults first, since readRecord fills them in place; then the
	// saved record, if any, replaces them.
	private static final void loadSettings() {
		resetAll2();
		loadRecord("blobgd");
	}

	private static final void saveSettings() {
		saveRecord("blobgd");
	}

	// Creates the frame timer, whose task onResume (startFrameTask) schedules once the canvas is
	// shown, and starts the loader thread (slot 1, runLoader).
	private final void startLoop() {
		createTimer();
		startThread(1);
	}

	// Puts the help page picked in the page list into the screen's text panel.
	private static final void showHelp() {
		getScreenEffect().setText(helpPageText());
	}

	private static final void showInfo() {
		getScreenEffect().setText(infoPageText());
	}

    /**
     * Drops the key input held over from the screen being left, so a key that is still down does
     * not act again on the next screen.
     */
    private static final void clearBuffers() {
        clearHeld();
        clearPressed();
    }

    /**
     * Sets or clears one command bit in the enable mask of every screen. Bit n is bit n & 7 of
     * mask byte n >> 3, the layout applyBlockState reads.
     */
    private static final void setFlagBit(int bit, boolean on) {
        for (int screen = 0; screen < screenCellMasks.length; screen++) {
            if (on) {
                screenCellMasks[screen][bit >> 3] |= 1 << (bit & 7);
            } else {
                screenCellMasks[screen][bit >> 3] &= ~(1 << (bit & 7));
            }
        }
    }

    /**
     * Last step of loadLevel: the level's music track is chosen, track 1, or 5 on odd world rows
     * (resetTool), and the HUD's texts are set. The track starts when the level screen shows.
     */
    public static final void startLevel() {
        resetTool();
        updateLeader();
    }

    /**
     * True while a full repaint is being drawn. drawScreen copies the full-repaint request into
     * fullRepaint just before it paints and clears it afterwards. A screen change asks for one
     * (changeScreen), and so does a resume. The callers draw their static parts only then.
     */
    public static final boolean screenChanged() {
        return fullRepaint;
    }

    /**
     * The version of the board drawn behind a page: the board step counter (tick() adds 1 per
     * step). Action 65 stores it in pageIndex, so a page redraws the game background only after
     * the board has moved on.
     */
    public static final int screenVersion() {
        return boardStep;
    }

    /**
     * Sets the colour of font 0, the font the callers draw with next. A system font (type 0)
     * keeps its RGB in bytes 2-4, which drawPlain reads. Sprite fonts have no colour.
     */
    public static final void setTextColor(int color) {
        byte[] data = fontBytes[0];
        if (data[0] == 0) {
            data[2] = (byte) (color >> 16);
            data[3] = (byte) (color >> 8);
            data[4] = (byte) color;
        }
    }

    /**
     * Blanks the soft-key bar (0,297,240,23), the frame drawStatusLines draws its two labels in,
     * so the new labels do not land on the old ones. The bar is black behind the white labels
     * that drawFullStatus and drawResults set.
     */
    public static final void clearStatusArea() {
        drawAt(1275621015575L);
        fillWithColor(0);
        restoreClip();
    }

    /**
     * Ends the level-advance animation the way a screen time-out does: command 64 is queued. The
     * caller runs this on every frame of the last phase, and queuing the same command again is
     * harmless.
     */
    public static final void endTransition() {
        setPendingKey(64);
    }

    /**
     * Queues a one-shot group 0 sound at full level (100), as queueSlotCommand does for group 1.
     */
    public static final void playSound(final int slot) {
        if (canQueue(0, slot)) {
            enqueue(1, slot, 100, 0);
        }
    }

    /** The level just played: 1 when it was won, else 0. */
    public static final int resultLevel() {
        return levelWon ? 1 : 0;
    }

    /** The result title: the won text for 255, the lost text otherwise, as drawResults shows them. */
    public static final String resultTitle(int shade) {
        return getString(shade == 255 ? 68 : 70);
    }

    /** The hint shown with a result: the label of the current screen (/db table 0, column 2). */
    public static final int hintIndex() {
        return 88 + (getFrameValue(0, getScreen(), 2) >> 16 & 0xff);
    }
}
