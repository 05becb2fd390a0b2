package unnamed;

import java.io.DataInputStream;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import com.hellomoto.fullscreen.FullCn;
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
    public static int cameraY2;
    /**
     * Clip frames take six ints each, so 72 entries hold at most 12 nested frames.
     */
    private static int[] stack = new int[72];
    private static int stackTop;
    // Pending sound commands, packed by encodeCommand
    private static final int[] colorTable = new int[16];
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
    public static int streamPosition;
    public static int streamLength;
    public static int streamMark;
    public static int[] offsets;
    private static boolean flagPending;
    private static boolean flagRedraw;
    private static boolean flagBusy;
    private static boolean flagReady;
    private static long lastTime;
    private static boolean loadFlag;
    private static boolean loadFailed;
    private static byte[][] chunks;
    private static byte[][] chunkHeaders;
    private static byte[][] chunkMasks;
    private static byte[][] chunkExtras;
    private static Image[] images;
    private static byte[] imageBytes;
    private static int imageCount;
    private static boolean imagesReady;
    private static byte[] packBytes;
    private static int packOffset;
    private static int packLength;
    private static boolean packOpen;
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
    private static int lastScreen;
    private static long startTime;
    private static long pauseTime;
    private static long elapsedTime;
    private static long frameTime;
    private static long lastFrameTime;
    private static long runTime;
    private static int frameCount;
    private static int frameSkip;
    private static int frameDelay;
    public static int[][] frameData;
    public static int[] viewRect;
    public static int[] dataValues;
    private static int keyColor;
    private Timer timer;
    private TickTask timerTask;
    public static int selectedItem;
    private static String screenTitle;
    public static int savedOption;
    public static String messageText;
    private static int menuIndex;
    private static int menuOffset;
    private static int menuCount;
    private static int menuScroll;
    private static final Effect[] effects;
    private static short[] effectIds;
    private static char inputChar;
    private static int inputIndex;
    public static int lastKey;
    public static int keyState;
    public static int keyRepeat;
    private static Thread[] threads;
    public static Image[] sprites;
    private static int spriteWidth;
    private static int spriteHeight;
    public static int loadProgress;
    public static volatile int runState;
    private static boolean soundPlaying;
    private static byte[][] recordBytes;
    private static int[] recordValues;
    private static final Clock clock;
    private static int clockTicks;
    private static int clockTarget;
    private static int[] soundIds;
    private static int[] soundQueue;
    private static int queueHead;
    private static int queueTail;
    private static int minDistance;
    private static int queueSize;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static boolean musicEnabled;
    private static Effect currentEffect;
    private static int effectX;
    private static int effectY;
    private static boolean hudVisible;
    private static boolean mapVisible;
    private static boolean helpVisible;
    private static boolean overlayVisible;
    private static int lastByte;
    private static int[] recordOrder;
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
    private static Entity[] entities;
    private static byte entityType;
    private static int entityIndex;
    private static int entityTotal;
    public static Entity mainEntity;
    private static Entity targetEntity;
    public static Entity focusEntity;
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
    public static int boxWidth;
    public static int boxHeight;
    public static int boxColor;
    public static int boxStyle;
    // Dirty flags of the 11x15 wrapping tile buffer
    public static boolean[] menuFlags;
    public static StringBuffer textBuffer;
    public static int textX;
    public static int textY;
    public static boolean restrictedMode;
    public static String titleText;
    public static boolean soundOn;
    public static boolean vibrateOn;
    public static int volume;
    public static boolean paused;
    public static boolean gameOver;
    public static boolean levelComplete;
    public static String levelName;
    public static int levelIndex;
    public static int levelCount;
    public static String hintText;
    public static String goalText;
    public static int timeLeft;
    public static int timeLimit;
    public static int timeBonus;
    public static String timeText;
    public static boolean timeRunning;
    public static int[] levelScores;
    public static byte[] levelStars;
    public static byte[] levelStates;
    public static boolean[] levelUnlocked;
    public static byte[] levelRanks;
    public static int mapWidth;
    public static int mapHeight;
    public static byte[] mapTiles;
    public static byte[] mapFlags;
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
    public static int numberY;
    public static byte[] effectFrames;
    public static boolean[] effectActive;
    public static byte[] effectTypes;
    public static byte[] effectTimers;
    public static int[] effectColors;
    public static byte[][] shapeData;
    public static final byte[][] indexTriples;
    public static int shapeCount;
    private static int shapeIndex;
    private static int shapeX;
    private static int shapeY;
    private static int[] vertexBuffer;
    public static int[] vertexX;
    public static int[] vertexY;
    public static int[] vertexZ;
    public static int[] vertexColor;
    private static byte[] edgeStart;
    private static byte[] edgeEnd;
    private static int edgeCount;
    public static boolean[] visibleFaces;
    public static int faceCount;
    public static final int[] sizeSteps;
    public static LevelData level;
    public static int levelWidth;
    public static int levelHeight;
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
    public static int slotCount;
    public static byte[] levelProgress;
    public static boolean tutorialDone;
    public static int tutorialStep;
    public static int tutorialTimer;
    public static int[] tutorialIds;
    public static int messageIndex;
    public static byte[] messageQueue;
    public static int messageCount;
    public static int[] messageTimes;
    public static byte[] particleTypes;
    public static int particleCount;
    public static int particleIndex;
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
    public static int scrollY;
    public static int scrollTargetX;
    public static int scrollTargetY;
    public static byte[] soundBank;
    public static int soundIndex;
    public static String soundName;
    public static byte[] musicData;
    public static int musicPosition;
    public static int musicLength;
    private static int musicLoop;
    public static boolean musicPlaying;
    public static boolean musicPaused;
    public static int dragStartX;
    public static int dragStartY;
    public static int dragX;
    public static int dragY;
    public static int dragIndex;
    public static boolean dragging;
    public static byte[] blobSizes;
    public static byte[] blobStates;
    public static int blobCount;
    public static byte[] blobColors;
    public static byte[] blobTargets;
    public static byte[] blobMerges;
    public static byte[] blobFlags;
    public static byte[] blobTimers;
    public static int blobIndex;
    public static int blobSelected;
    public static boolean blobMoving;
    public static int moveCount;
    public static int[][] moveHistory;
    public static int comboCount;
    public static int comboTimer;
    public static int comboBonus;
    private static int comboMax;
    public static int lives;
    public static boolean extraLife;
    public static boolean musicOption;
    public static int menuX;
    public static int menuY;
    public static Clock menuClock;
    public static boolean hasProgress;
    public static final int rowHeight;
    private static byte[] scratch;
    public static long lastTick;
    public static int tickCount;
    public static int tickRate;
    public static int frameIndex;
    public static int frameTotal;
    public static int loopIndex;
    public static int loopCount;
    public static long nextTick;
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
    public static int rankCount;
    private static int resultX;
    private static int resultY;
    private static int resultWidth;
    private static int resultHeight;
    private static boolean resultShown;
    private static int resultIndex;
    private static String resultText;
    private static int resultTimer;
    public static int menuState;
    private static byte[] menuItems;
    private static byte[] menuIcons;
    private static int[] menuPositions;
    private static int menuSelection;
    public static int pageIndex;
    public static int pageCount;
    public static String pageTitle;
    public static String pageText;
    public static boolean pageScrollUp;
    public static boolean pageScrollDown;
    public static int pageScroll;
    private static int pageTimer;
    public static int pageOffset;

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
        loadFlag = false;
        chunks = new byte[142][];
        fontBytes = new byte[7][];
        fonts = new Font[7];
        currentScreen = -1;
        lastScreen = -1;
        char[] keyChars = {'1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '0', '#'};
        int[] keyCodes = {49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 48, 35};
        // Sized to match data, 20944 entries each.
        dataValues = new int[20944];
        keyColor = 16711935;
        effects = new Effect[5];
        effectIds = new short[20];
        threads = new Thread[3];
        runState = 0;
        // 75 records of 9 bytes each. recordValues and recordOrder use the same count of 75.
        recordBytes = new byte[75][9];
        recordValues = new int[75];
        clock = new Clock(null);
        clockTicks = 0;
        clockTarget = -1;
        soundIds = new int[6];
        soundQueue = new int[16];
        // Starts at the largest int, so any real distance compares smaller.
        minDistance = Integer.MAX_VALUE;
        overlayVisible = false;
        lastByte = -128;
        recordOrder = new int[75];
        int screenWidth = 240;
        // Fixed point with 12 fraction bits: 240 << 12 = 983040.
        screenWidthFixed = 240 << 12;
        int worldWidth = 3840;
        // 3840 << 12 = 15728640, sixteen times the screen width.
        worldWidthFixed = 3840 << 12;
        layoutHeight = 164 - getMetric(14, 0);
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
        shapeIndex = 0;
        sizeSteps = new int[]{24, 32, 40, 48};
        zoomLevel = 1;
        maxZoom = 4;
        musicPlaying = false;
        dragIndex = -1;
        comboCount = 0;
        comboTimer = 0;
        comboBonus = 0;
        comboMax = 0;
        rowHeight = getMetric(3, 3);
        history = new int[20];
        historyCount = 0;
        rankScores = new int[]{6000, 7000, 8000, 9000};
        rankTimes = new int[]{2222, 3333, 4444, 5555};
        rankValues = new int[4];
        rankLimits = new int[4];
        resultIndex = -1;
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
            // In restricted mode there is no hasProgress byte. hasProgress keeps its current
            // value, and every later field starts one byte earlier.
            if (!restrictedMode) {
                hasProgress = readBool(bytes, pos);
                pos++;
            }
            musicOption = readBool(bytes, pos);
            pos++;
            byte stage = readByte(bytes, pos);
            pos++;
            setCurrentStage(stage);
            loadStageData(stage);
            prepareStage(stage);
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
            // set. Otherwise resetExtraData runs, and the returned offset ends right after the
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
            int written;
            // One byte holds musicOption, then the stage is narrowed to a byte, so a stage outside
            // -128..127 wraps.
            int sectionStart = written = writeByte(bytes, writeBool(bytes, pos, musicOption), (byte) getCurrentStage());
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
                int progressEnd;
                sectionEnd = progressEnd = writeInt(progressBuffer, writeInt(progressBuffer, progressPos, totalScore), playTime);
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
        int top = ((int) (l >> 32) & 0xffff) - cameraY2;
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
        cameraY2 -= offsetY;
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
        if (paletteD()) {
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
        AppTHQblob.cameraY2 += dy;
    }
    
    private static final void resetState() {
        // The base entry is the full 240x320 screen with zero camera offset.
        AppTHQblob.stackTop = 0;
        AppTHQblob.cameraX = 0;
        AppTHQblob.cameraY2 = 0;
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
            AppTHQblob.colorTable[AppTHQblob.suspendCount++] = command;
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
            if ((type == -1 || (AppTHQblob.colorTable[i] & 0xF0000000) >> 28 == type) && (slot == -1 || (AppTHQblob.colorTable[i] & 0xFC00000) >> 22 == slot)) {
                AppTHQblob.colorTable[i] = 0;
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
            if ((slot = (AppTHQblob.colorTable[i] & 0xFC00000) >> 22) == 63) {
                slot = -1;
            }
            switch ((AppTHQblob.colorTable[i] & 0xF0000000) >> 28) {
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
            switch ((AppTHQblob.colorTable[j] & 0xF0000000) >> 28) {
                // Group 0 plays are tried once and dropped. Types 2 and 3 stay queued and are
                // retried on the next update while tryPlay returns false.
                case 1: {
                    tryPlay(AppTHQblob.colorTable[j]);
                    AppTHQblob.colorTable[j] = 0;
                    break;
                }
                case 2: {
                    if (tryPlay(AppTHQblob.colorTable[j])) {
                        AppTHQblob.colorTable[j] = 0;
                        break;
                    }
                    break;
                }
                case 3: {
                    if (tryPlay(AppTHQblob.colorTable[j])) {
                        AppTHQblob.colorTable[j] = 0;
                        break;
                    }
                    break;
                }
                case 4: {
                    stopSlotCommand(AppTHQblob.colorTable[j]);
                    AppTHQblob.colorTable[j] = 0;
                    break;
                }
                case 5: {
                    stopSlotCommand(AppTHQblob.colorTable[j]);
                    AppTHQblob.colorTable[j] = 0;
                    break;
                }
                case 6: {
                    stopSlotCommand(AppTHQblob.colorTable[j]);
                    AppTHQblob.colorTable[j] = 0;
                    break;
                }
                case 7: {
                    stopAllSlots();
                    AppTHQblob.colorTable[j] = 0;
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
                if (AppTHQblob.colorTable[k] == 0) {
                    // close the gap left by a handled command
                    for (int l = k + 1; l < count; ++l) {
                        AppTHQblob.colorTable[l - 1] = AppTHQblob.colorTable[l];
                    }
                    AppTHQblob.colorTable[count - 1] = 0;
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
                    if (AppTHQblob.players[i] != null && AppTHQblob.players[i].isPlaying(true) && ((ChannelPlayer)AppTHQblob.players[i]).slot.id == slot) {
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
            if (AppTHQblob.players[i] != null && AppTHQblob.players[i].isPlaying(true) && ((ChannelPlayer)AppTHQblob.players[i]).slot.group == group && (slot == 63 || ((ChannelPlayer)AppTHQblob.players[i]).slot.id == slot)) {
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
                if (((playerGroup = ((ChannelPlayer)AppTHQblob.players[i]).slot.group) == 0 && remaining <= priority && remaining <= bestRemaining) || (playerGroup != 0 && group == 0 && remaining < priority && remaining < bestRemaining) || (playerGroup != 0 && group != 0 && remaining <= priority && remaining < bestRemaining)) {
                    best = i;
                    bestRemaining = remaining;
                }
            }
        }
        if (best != -1) {
            final boolean looping = ((ChannelPlayer)AppTHQblob.players[best]).slot.looping;
            final int id = ((ChannelPlayer)AppTHQblob.players[best]).slot.id;
            final int playerGroup = ((ChannelPlayer)AppTHQblob.players[best]).slot.group;
            final int level = AppTHQblob.players[best].level;
            stopSlotCommand(encodeCommand(4 + playerGroup, id, 0, 0));
            // A looping sound pushed out by another group is queued to play again at its old
            // level. This is skipped when a pending command already stops everything, stops that
            // id, or plays it.
            if (looping && playerGroup != group) {
                boolean cond = true;
                for (int j = 0; j < AppTHQblob.suspendCount; ++j) {
                    final int type = (AppTHQblob.colorTable[j] & 0xF0000000) >> 28;
                    final int slot = (AppTHQblob.colorTable[j] & 0xFC00000) >> 22;
                    if (type == 7 || type == 4 + playerGroup && (slot == -1 || slot == id) || (type == 1 + playerGroup && slot == id)) {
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
                final InputStream resourceAsStream = ((Object)AppTHQblob.instance).getClass().getResourceAsStream("/audio");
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
            AppTHQblob.inputStream = new DataInputStream(((Object)AppTHQblob.instance).getClass().getResourceAsStream("/audio"));
            AppTHQblob.streamMark = 0;
            AppTHQblob.streamLength = 0;
        }
    }
    
    private static final byte[] readSample(final SlotInfo slotInfo) {
        try {
            // The stream only moves forward, so slotInfo.offset must not be behind streamPos.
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
        // A slot counts as active when readStatus(7, slot, 0) shares a bit with currentKey.
        if (AppTHQblob.slots[slot] != null && (getFrameValue(7, slot, 0) & AppTHQblob.streamPosition) != 0x0) {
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
                        if (AppTHQblob.players[i] != null && ((ChannelPlayer)AppTHQblob.players[i]).slot != null && ((ChannelPlayer)AppTHQblob.players[i]).slot.group == channel) {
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
                    if (AppTHQblob.players[j] != null && ((ChannelPlayer)AppTHQblob.players[j]).slot != null && ((ChannelPlayer)AppTHQblob.players[j]).slot.group == channel) {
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
            (stream = new DataInputStream(((Object)AppTHQblob.instance).getClass().getResourceAsStream(new StringBuffer().append('/').append(getTextResourceName()).toString()))).readUnsignedByte();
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
            if ((getFrameValue(5, i, 0) & AppTHQblob.streamPosition) != 0) {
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
          // Does nothing while a load is in progress. loadIndex starts at -1 because
          // findNextStringOfAnyVariation increments it before testing.
          if (inputStream == null)
          {
                inputStream = new DataInputStream(instance.getClass().getResourceAsStream("/" + getResourceName()));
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
                      // Offsets must grow with the index. The skip is relative to streamOffset,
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
                int lastKey = AppTHQblob.streamPosition;
                // -1 has every bit set, so findNextStringOfAnyVariation accepts strings of every
                // variation and all of them get checked.
                AppTHQblob.streamPosition = -1;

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
                AppTHQblob.streamPosition = lastKey;

                countPendingStrings();

                beginLoadingLanguageData();
                while (!loadLanguageData()) {}

                // checkString stays null during the check, so paintResult draws nothing until this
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
     * Moves to the next index whose variation bits share a bit with bitValue and which has an
     * entry, since an offset of 0 marks a missing string. Ends at 286 when none is left.
     */
    private static void findNextStringOfAnyVariation()
    {
          streamLength++;
          while (streamLength < 286 && ((getFrameValue(5, streamLength, 0) & streamPosition) == 0 || textOffsets[streamLength] == 0))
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
    public static final int getCurrentKey() {return streamPosition;}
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

          if (!loadFlag)
          {
                lastTime = timeAtStart;

                int extraCount = queueTasks(bits);
                flagReady = extraCount == 0;
                if (!flagReady)
                {
                      counters[0] = extraCount;
                      counters[1] = 0;
                }

                loadFlag = true;

                return false;
          }

          if (!loadFailed && bits == streamPosition && !differs(skipBlocks, offsets))
          {
                if (flagPending && flagRedraw && flagBusy && flagReady)
                {
                      // Everything is loaded, but true is held back until Clock.now is 1000 past
                      // loadStartTime.
                      if (timeAtStart - lastTime < 1000)
                      {
                            return false;
                      }

                      // Reset so the next call starts a new load.
                      loadFlag = false;

                      return true;
                }

                int stopTime = frameRate;

                while (pollState() && allowCompleteLoad && Clock.now() - timeAtStart < stopTime) {}

                return false;
          }

          loadFailed = false;

          streamPosition = bits;
          if (skipBlocks != null)
          {
                if (offsets == null || offsets.length != skipBlocks.length)
                {
                      offsets = new int[skipBlocks.length];
                }
                // Copied so later changes to the caller's array are still caught by differs.
                System.arraycopy(skipBlocks, 0, offsets, 0, skipBlocks.length);
          }
          else
          {
                offsets = null;
          }

          // Keep the extra count added at the start while that part is still pending.
          if (flagReady)
          {
                counters[0] = 0;
                counters[1] = 0;
          }

          int imageCount = countNewImages();
          flagRedraw = imageCount == 0;
          int dataCount = releaseUnused();
          flagBusy = dataCount == 0;
          int stringCount = countPendingStrings();
          flagPending = stringCount == 0;

          // Total amount of work still to load.
          counters[0] += imageCount + dataCount + stringCount;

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

          if (!flagRedraw)
          {
                flagRedraw = loadFrames();
          }
          else if (!flagBusy)
          {
                openStream();
                flagBusy = loadStep();
          }
          else if (!flagPending)
          {
                beginLoadingLanguageData();
                flagPending = loadLanguageData();
          }
          else if (!flagReady)
          {
                flagReady = instance.checkStatus();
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
          Image img = images[getFrameAt(elementId, stateId)];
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

                imageCount = sof.readUnsignedShort();

                // Frame serial number -> the frame data.
                chunkHeaders = new byte[imageCount][];
                imageBytes = new byte[imageCount];
                images = new Image[imageCount];

                // Each frame's 3 bytes go at offset 2, leaving bytes 0 and 1 for the element
                // header copied in below.
                for (int f = 0; f < imageCount; f++)
                {
                      byte[] ha = new byte[5];
                      readInto(sof, ha, 2, 3);
                      chunkHeaders[f] = ha;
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
                      int fc = getFrameCount(sn);
                      for (int fn = 0; fn < fc; fn++)
                      {
                            int frameSerialNumber;
                            chunkHeaders[frameSerialNumber = getFrameAt(sn, fn)][0] = ha[0];
                            chunkHeaders[frameSerialNumber][1] = ha[1];
                      }
                }

                int frameCount = sof.readUnsignedShort();

                chunkMasks = new byte[frameCount][];
                chunkExtras = new byte[frameCount][];

                for (int sn = 0; sn < frameCount; sn++)
                {
                      // Each frame is a count of 3-byte items, followed by extra bytes only when
                      // the next length is nonzero.
                      byte[] ha = new byte[sof.readUnsignedShort() * 3];
                      readInto(sof, ha, 0, ha.length);
                      chunkMasks[sn] = ha;
                      int extraLength;
                      if ((extraLength = sof.readUnsignedShort()) > 0)
                      {
                            chunkExtras[sn] = new byte[extraLength];
                            readInto(sof, chunkExtras[sn], 0, extraLength);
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

          for (l = 0; l < imageCount; l++)
          {
                imageBytes[l] = 0;
          }

          for (l = 0; l < 142; l++)
          {
                if (canSelect(l))
                {
                      int j1 = getFrameCount(l);
                      for (int k1 = 0; k1 < j1; k1++)
                      {
                            int l1 = getFrameAt(l, k1);
                            imageBytes[l1] = 1;
                      }
                }
          }

          for (l = 0, j = 0; l < imageCount; l++)
          {
                if (imageBytes[l] == 0)
                {
                      images[l] = null;
                }
                else if (images[l] == null)
                {
                      j++;
                }
          }

          streamLength = 0;
          imagesReady = true;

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

                int elementNumber = getHeaderWidth(streamLength);

                // A new element starts: skip what is left of the previous one if it was not read.
                if (streamLength != 0 && elementNumber != getHeaderWidth(streamLength - 1))
                {
                      packOpen = false;

                      // skipPending stays true while no image of the previous element was loaded,
                      // and only then is that element's block skipped. Frames must appear in the
                      // file in index order, grouped by element.
                      if (imagesReady)
                      {
                            int size = readImageSize();
                            inputStream.skipBytes(size);
                      }

                      imagesReady = true;
                }

                boolean loadingImages = isImageCached(elementNumber, streamLength);

                if (imageBytes[streamLength] == 1 && images[streamLength] == null)
                {
                      imagesReady = false;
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
		if (offsets != null) {
			for (int i = offsets.length - 1; i >= 0; i--) {
				if (offsets[i] == id) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean canSelect(int id) {
		// An id in blockedIds passes even when its cell flags miss currentKey, but it still needs
		// a sprite.
		if (!hasSprite(id) || ((getFrameValue(6, id, 0) & streamPosition) == 0 && !isBlocked(id))) {
			return false;
		}
		return true;
	}

	// Looks back through the earlier slots for an already loaded image with this id.
	private static boolean isImageCached(int imageId, int slot) {
		// This only walks back across consecutive earlier slots whose header bytes 3-4 equal
		// imageId, and it stops at the first mismatch.
		if (packOpen && slot > 0 && imageId == getHeaderWidth(slot - 1)) {
			if (images[slot - 1] != null) {
				return true;
			}
			return isImageCached(imageId, slot - 1);
		}
		return false;
	}

	private static int getHeaderWidth(int id) {
		// This is a big-endian 16-bit value from header bytes 3 and 4.
		return ((chunkHeaders[id][3] & 0xFF) << 8) | (chunkHeaders[id][4] & 0xFF);
	}

	private static int getFrameCount(int table) {
		byte[] entry = chunks[table];
		// This skips the 9-byte header and 4 bytes per sub-frame record. Three records give 21.
		int pos = 9 + ((entry[8] & 0xFF) << 2);
		return ((entry[pos] & 0xFF) << 8) | (entry[pos + 1] & 0xFF);
	}

	private static int getFrameAt(int table, int frame) {
		byte[] entry = chunks[table];
		int pos = 9 + ((entry[8] & 0xFF) << 2);
		int frames = ((entry[pos] & 0xFF) << 8) | (entry[pos + 1] & 0xFF);
		// Frame indices are 2-byte big-endian entries after the count, and the frame number wraps
		// modulo the count.
		int framePos = pos + 2 + ((frame % frames) << 1);
		return ((entry[framePos] & 0xFF) << 8) | (entry[framePos + 1] & 0xFF);
	}

	private static int readImageSize() throws Exception {
		packOffset = inputStream.readUnsignedShort();
		packLength = inputStream.readUnsignedShort();
		// This is the byte count of the pixel block, one byte per pixel: 16 x 8 gives 128.
		return packOffset * packLength;
	}

	private static Image loadNextImage(boolean reuseBuffer) throws Exception {
		Image image = decodeImage(reuseBuffer);
		counters[1]++;
		return image;
	}

	private static final Image decodeImage(boolean reuseBuffer) throws Exception {
		byte[] header = chunkHeaders[streamLength];
		// Bytes 0-1 hold the big-endian palette index, and byte 2 holds the format.
		int paletteIndex = ((header[0] & 0xFF) << 8) | (header[1] & 0xFF);
		int format = header[2] & 0xFF;
		if (!reuseBuffer) {
			packOffset = inputStream.readUnsignedShort();
			packLength = inputStream.readUnsignedShort();
			packOpen = true;
			// The pixel bytes are read into the shared data array itself, so whatever it held
			// before is overwritten. A later call with reuseBuffer true decodes these same pixels
			// again, possibly with a different palette.
			packBytes = data;
			readInto(inputStream, packBytes, 0, packOffset * packLength);
		}
		byte[] colors = chunkMasks[paletteIndex];
		byte[] alphas = chunkExtras[paletteIndex];
		return buildImage(packBytes, packOffset, packLength, colors, alphas, format);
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
				return getDefaultSpacing(fontId);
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
				return measureDefault(fontId);
			}
		}
	}

	public static final int getAscent(int fontId) {
		int type;
		if ((type = fontBytes[fontId][0]) == 0) {
			// Byte 6 shifts the baseline by the same offset used when drawing.
			return fonts[fontId].getBaselinePosition() + fontBytes[fontId][6];
		} else if (type == 1) {
			return getAdvanceHeight(fontId);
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
			return getFullWidth(fontId);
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
						rangeIdx = findRange(frameOffsets[i], ch);
						// The table index is the range's data offset plus the character's distance
						// from the range's low end. For example, low 65 and offset 95 put 'C' (67)
						// at 97.
						frameBytes[i][frameOffsets[i][rangeIdx * 3 + 2] + ch - frameOffsets[i][rangeIdx * 3 + 0]] = tempByte;
						rangeIdx = findRange(animOffsets[i], ch);
						animBytes[i][animOffsets[i][rangeIdx * 3 + 2] + ch - animOffsets[i][rangeIdx * 3 + 0]] = tempByte2;
					} else {
						pos += entryCount << 2;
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

	public static final int getOffsetX(int fontId) {
		byte[] data;
		return spriteHeight((data = fontBytes[fontId])[7]) - data[6];
	}

	private static final int getFullWidth(int fontId) {
		byte[] data;
		return spriteHeight((data = fontBytes[fontId])[7]) + data[3] + data[4];
	}

	private static final int getAdvanceHeight(int fontId) {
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
		// Steps through the 7 fontInfo entries, recursing past any whose flag is not 1 or whose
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
			if ((elapsedTime & (1L << key)) > 0) {
				return true;
			}
		} else if ((frameTime & (1L << -key)) > 0) {
			return true;
		}
		return false;
	}

	public static final boolean isHeld(int key) {
		if ((startTime & (1L << key)) > 0) {
			return true;
		}
		return false;
	}

	public static final void clearHeld() {
		startTime = 0;
	}

	public static final void clearPressed() {
		elapsedTime = 0;
		frameTime = 0;
	}

	public static final int getPressStamp() {
		return frameCount;
	}

	public static final int getReleaseStamp() {
		return frameSkip;
	}

	public static final void resetStamps() {
		frameCount = 0;
		frameSkip = 0;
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
		startTime &= (-1L ^ pauseTime);
		pauseTime = 0;
		elapsedTime &= (-1L ^ lastFrameTime);
		lastFrameTime = 0;
		frameTime &= (-1L ^ runTime);
		runTime = 0;
	}

	/**
	 * Triggered when a key is pressed.
	 */
	public static final void pressKey(int key) {
		synchronized (lock) {
			frameDelay = AppTHQblob.loadProgress;
			if (key == 0) {
				return;
			}
			frameCount = currentTime();
			if (key >= 0 && key <= 63) {
				elapsedTime |= 1L << key;
				lastFrameTime &= ~(1L << key);
			} else if (key < 0 && key >= -63) {
				frameTime |= 1L << -key;
				runTime &= ~(1L << -key);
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
				startTime |= 1L << code;
				pauseTime &= ~(1L << code);
			}
			handleKey(key);
			if (processMenu()) {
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
			frameSkip = currentTime();
			if (AppTHQblob.loadProgress > frameDelay) {
				if (key >= 0 && key <= 63) {
					elapsedTime &= ~(1L << key);
				} else if (key < 0 && key >= -63) {
					frameTime &= ~(1L << -key);
				}
			} else {
				if (key >= 0 && key <= 63) {
					lastFrameTime |= 1L << key;
				} else if (key < 0 && key >= -63) {
					runTime |= 1L << -key;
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
				if (AppTHQblob.loadProgress > frameDelay) {
					startTime &= ~(1L << code);
				} else {
					pauseTime |= 1L << code;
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
		return ((FullCn) menuScreen).getGameAction(key);
	}

	/**
	 * Collects the digits typed between '*' and '#' as hex nibbles and runs the matching code on '#'.
	 */
	private static final void handleKey(int key) {
		// Digits typed after '*' are packed as hex nibbles, not decimal, so "*878#" leaves 0x878 =
		// 2168 here. After '#' the value becomes -1; further digits keep it negative, so no code
		// can match until '*' resets it to 0.
		if (key == 42) {
			lastScreen = 0;
			return;
		}
		if (key == 35) {
			handleCheatCode(lastScreen);
			if (lastScreen == 2168) {
				toggleBuffer();
			}
			if (lastScreen == 1927) {
				if (getPageText() != null) {
					runCheck();
				}
			}
			if (lastScreen == 872) {
				advanceScreen();
			}
			lastScreen = -1;
			return;
		}
		if (key >= 48 && key <= 57) {
			lastScreen <<= 4;
			lastScreen |= key - 48;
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
				resetRecord(name);
				return;
			}
			if (store.getNumRecords() == 0) {
				resetRecord(name);
				return;
			}
			store.getRecord(1, data, 0);
			readRecord(name, data, 0);
			store.closeRecordStore();
		} catch (Exception e) {
			resetRecord(name);
		}
	}

	/**
	 * Record 1 is added on first save and overwritten later. Failures are ignored.
	 */
	public static final void saveRecord(String name) {
		try {
			int start = 0;
			int length = writeRecord(name, data, start);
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
		return frameData[frame][(row * viewRect[frame]) + col];
	}

	public static final int getFrameRows(int frame) {
		return frameData[frame].length / viewRect[frame];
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
		viewRect = new int[frameData.length];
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
			viewRect[i] = bs.length;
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
		boolean swap = fillPixels(dataValues, indexed, width, height, palette, alphaTable, transform);
		Image image;
		return image = Image.createRGBImage(dataValues, swap ? height : width, swap ? width : height, true);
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
		return screenTitle;
	}

	public static int getMode() {
		return savedOption;
	}

	public static int getLevelCount() {
		return selectedItem;
	}

	/**
	 * The record is saved before cached strings are dropped. The drop happens only when a page was
	 * already set.
	 */
	public static void resetLevel(int level) {
		int wasNull = getPageText() == null ? 1 : 0;
		setPageIndex(level);
		saveRecord("blobla");
		if (wasNull == 0) {
			clearGameData();
			clearFlags();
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
		final String str;
		return str = splitPart("English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano", indexOfLanguage("en,de,es,fr,it", splitPart(messageText, index, ',')), ',');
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
		if ((appProperty = ((MIDlet) instance).getAppProperty("Multi-Language-Options")) == null) {
			messageText = "en,de,es,fr,it";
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
		messageText = buffer.toString();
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
    public static void setPageIndex(int index) {
        if (index < 0) {
            index = selectedItem - 1;
        }
        if (index >= selectedItem) {
            index = 0;
        }
        savedOption = index;
        screenTitle = splitPart(messageText, savedOption, ',');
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
        menuIndex = graphics.getClipX();
        menuOffset = graphics.getClipY();
        menuCount = graphics.getClipWidth();
        menuScroll = graphics.getClipHeight();
    }

    public static final void restoreClip(Graphics graphics) {
        setClip(graphics, menuIndex, menuOffset, menuCount, menuScroll);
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
            if ((segLen = effectIds[i]) < 0) return;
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
            effectIds[lineCount] = (short) measureLine(lastStyle, width, text, index);
            totalHeight += lineH;
            index += effectIds[lineCount];
            lineCount++;
        }

        // A full 20 lines is treated as overflow even if they fit. lineLengths then has no -1 end
        // marker.
        if (lineCount >= 20) return height + 1;

        while (lineCount < 20) effectIds[lineCount++] = -1;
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
        curWidth = 'i' == inputChar ? 24 : 0;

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
                                    if (curWidth > inputIndex) {
                                        inputIndex =
                                                curWidth;
                                    }
                                }
                            }
                        } else if (next != ':'
                                && next != '?'
                                && next != '!') {
                            lastBreak = index;
                            if (curWidth > inputIndex) {
                                inputIndex = curWidth;
                            }
                        }
                    } else {
                        lastBreak = index;
                        if (curWidth > inputIndex) {
                            inputIndex = curWidth;
                        }
                    }
                    index++;
                } else if (index > 0 && ch == '-' && curWidth < maxWidth) {
                    char prev;
                    if ((prev = text.charAt(index - 1)) != ' '
                            && prev != '}') {
                        lastBreak = index;
                        if (curWidth > inputIndex) {
                            inputIndex = curWidth;
                        }
                    }
                    index++;
                } else if (ch == '_' && curWidth < maxWidth) {
                    lastBreak = index;
                    if (curWidth > inputIndex) {
                        inputIndex = curWidth;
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
        if (curWidth < maxWidth && curWidth > inputIndex) {
            inputIndex = curWidth;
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
        releaseResources();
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
        applyEffect(item = getScreenEffect());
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
        if (inputChar != 0) {
            if (inputChar == 'c') {
                flags = (flags | 0x1) & ~0xc;
            } else {
                flags = (flags | 0x4) & ~0x9;
                if (inputChar == 'i') {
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
                inputChar = 0;
                return;
            }
            char tag;
            if (ch == '}' && i > 1 && text.charAt(i - 2) == '{'
                    && ((tag = text.charAt
                    (i - 1)) == 'l'
                    || tag == 'c' || tag == 'i')) {
                inputChar = tag;
                return;
            }
        }

        inputChar = 0;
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
                return getLevelCount();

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
        sprites = new Image[3];
        for (int i = 0; i < 3; i++) {
            sprites[i] = loadImageFile(new StringBuffer().append("/splash").append(i + 1).append(".png").toString());
        }
        initBlockTables();
    }

    /**
     * Each splash stays for 3 s and the last (index 2) stays until something else takes over. The
     * previous image is dropped as soon as the next one shows, to free memory.
     */
    public static final void updateSplash() {
        int now = elapsedMillis();
        int splash = spriteWidth;
        if (now - spriteHeight > 3000 && splash < 2) {
            splash++;
        }
        // The screen is redrawn only when a frame is pending or the splash has changed.
        if (hasPendingFrame()
                || splash != spriteWidth) {
            drawSplashFrame(splash);
            // Anchor 3 is HCENTER|VCENTER, so (120, 160) centers the image on the 240x320 screen.
            screenGraphics.drawImage(sprites[splash],
                    0x78, 0xa0, 3);
            if (spriteWidth != splash) {
                spriteWidth = splash;
                spriteHeight = now;
                if (spriteWidth > 0) {
                    sprites[spriteWidth - 1] = null;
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
            loadProgress++;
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
        setLoading(true);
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

	private static final void drawSoftKeyBar(Graphics graphics) {
		int barHeight = max(44, 106);
		graphics.setColor(0);
		fillRect(graphics, 0, 320 - barHeight, 240, barHeight);
		graphics.setColor(13421772);
		drawLine(graphics, 1, 320 - barHeight + 2, 238, 320 - barHeight + 2);
		graphics.setFont(getDefaultFont());
		// Anchor 17 is TOP|HCENTER and 36 is BOTTOM|LEFT; the coordinates assume a 240 by 320
		// screen.
		graphics.drawString(centerLabel(), 120, 320 - barHeight + 6, 17);
		graphics.drawString(leftLabel(), 2, 318, 36);
	}

	public static final boolean isRunning() {
		if (runState == 2) {
			return true;
		}
		return false;
	}

	public static final void pauseAll(boolean lostFocus) {
		resetKeys();
		resetRepeat();
		if (runState == 2) {
			runState = 1;
			pauseClock();
			instance.onPause();
			pauseAll();
			requestRepaint(true);
			menuScreen.refresh();
		}
	}

	public static final void setErasing(boolean stillErasing) {
		soundPlaying = stillErasing;
	}

	public static final void resumeAll() {
		// The first resume after the flag was set is swallowed
		if (soundPlaying) {
			setErasing(false);
			return;
		}
		if (runState == 1) {
			runState = 2;
			resetKeys();
			resetRepeat();
			resumeAudio();
			requestRepaint(true);
			resumeClock();
			instance.onResume();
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
			drawFrame();
		}
	}

	public final void startGame() {
		synchronized (lock) {
			// appState is 0 before start, 1 paused and 2 running.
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
		return min(currentTime() - queueTail, minDistance - queueTail);
	}

	public static final int screenTimeLeft() {
		return max(minDistance - currentTime(), 0);
	}

	public static final int screenDuration() {
		return minDistance - queueTail;
	}

	public static final int getScreen() {
		return clockTicks;
	}

	public static final GameClock gameClock() {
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
		return queueHead;
	}

	public static final int getSelectedItem() {
		return recordValues[clockTicks];
	}

	public static final void setSelectedItem(int item) {
		recordValues[clockTicks] = item;
		requestRepaint(false);
	}

	public static final String getMenuItemText(int index) {
		return getString(soundQueue[index]);
	}

	public static final int getMenuItem(int index) {
		// Past the last item this returns -128, the same empty marker used for soft keys.
		if (queueHead <= index) {
			return -128;
		}
		return soundQueue[index];
	}

	public static final void requestRepaint(boolean full) {
		soundEnabled = true;
		// The full flag is sticky: a later partial request does not clear a pending full one.
		vibrationEnabled = vibrationEnabled || full;
	}

	private static final boolean needsRedraw() {
		// A nonzero entry in table 0, column 1, marks an animated screen, which is redrawn even
		// without a request.
		int animated = (getFrameValue(0, clockTicks, 1) & 0xff) != 0 ? 1 : 0;
		if (!soundEnabled && animated == 0 && !isRunning()) {
			return false;
		}
		return true;
	}

	public static final boolean shouldRepaintContinuously() {
		if (!musicEnabled && !isRunning()) {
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

	public static final void setKeyAction(KeyAction keyAction) {
		AppTHQblob.currentEffect = keyAction;
	}

	// Keeps a chain of parent screens so that a back step can return along it
	private static final void changeScreen(int target, boolean back) {
		int previous = AppTHQblob.clockTicks;
		if (!back) {
			// A parent already set on the target means it is on the chain, so the links from the
			// current screen back to it are cleared; the walk also stops at 0, the end of the
			// chain.
			if (recordOrder[target] != 0) {
				int next;
				for (int s = previous; s != target && s != 0; s = next) {
					next = recordOrder[s];
					recordOrder[s] = 0;
				}
			} else {
				// Otherwise the current screen becomes the target's parent, which the -4
				// transition later returns to.
				recordOrder[target] = previous;
			}
		} else {
			// A back step drops the current screen's link so it is not returned to again.
			recordOrder[previous] = 0;
		}
		// changingScreen is true only while the old screen is left and the new one entered.
		overlayVisible = true;
		closeSlot();
		AppTHQblob.clockTicks = target;
		loadSlotBlock();
		overlayVisible = false;
		// A full repaint is asked for only when the screen really changed.
		requestRepaint(previous != target);
	}

	private static final boolean showIfSet(int index) {
		if (soundIds[index] != -128) {
			show(index);
			resetRepeat();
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
		AppTHQblob.clockTarget = key;
	}

	public static final boolean processPendingKey() {
		if (clockTarget != -1) {
			return triggerState(clockTarget);
		}
		return false;
	}

	// A command entry holds a condition in bits 0-7, an action in bits 8-15
	// and the transition in the bits above
	public static final boolean triggerState(int command) {
		// Clearing the queued key first means a pending key fires at most once, even if the action
		// below queues a new one.
		clockTarget = -1;
		// On screens 31, 33 and 35 any command advances the cycle before it is handled; the entry
		// is reselected only when the position actually moved.
		if (effectX > 0) {
			int previous = AppTHQblob.effectY;
			switch (AppTHQblob.clockTicks) {
				case 31:
				case 33:
				case 35:
					AppTHQblob.effectY = moveIndexByKey(AppTHQblob.effectY, effectX, true);
					break;
				default:
					break;
			}
			if (AppTHQblob.effectY != previous) {
				requestRepaint(false);
				setSelectionValue(AppTHQblob.effectY);
			}
		}
		// A registered key action takes the command ahead of the table lookup, and onKeyActionDone
		// runs after it.
		if (currentEffect != null && currentEffect.getKey() == command) {
			currentEffect.perform();
			onKeyActionDone();
			return true;
		}
		int previousScreen = AppTHQblob.clockTicks;
		int entry;
		// The low byte of the looked-up entry is the condition; when it fails the command counts
		// as unhandled and no action runs.
		if (!checkCondition((entry = getSlotValue(command)) & 0xff)) {
			return false;
		}
		runAction(entry >> 8 & 0xff);
		// The transition applies only when the action left the screen unchanged, so an action that
		// opens another screen overrides the table's target.
		if (previousScreen == AppTHQblob.clockTicks) {
			// The signed shift keeps negative targets such as -1 to -4 intact for applyTransition.
			return applyTransition(entry >> 16);
		}
		return false;
	}

	private static final void runAction(int action) {
		switch (action) {
			case 1:
				resetCounters();
				resetScore();
				resetBoard();
				resetCursor();
				resetStages();
				resetAnimations();
				clearHints();
				resetGrid();
				resetEffects();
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
				stopAllSounds();
				active = false;
				queueFadeIn(1000);
				queueFadeOut(1000);
				return;
			case 6:
				{
					stopAllSounds();
					active = false;
					queueFadeIn(1000);
					queueFadeOut(1000);
					returnToMenu();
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
					clearSelection();
					redrawBoard();
					clearSelection();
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
						int current;
						int next;
						// Themes wrap within 0 to 4: stepping up from 4 gives 0 and down from 0
						// gives 4. Only menu item 30 reacts to the step.
						if ((next = (current = getVolumeOne()) + delta) >= 5) {
							next = 0;
						}
						if (next < 0) {
							next = 4;
						}
						queueLevelOne(next);
						queueLevelTwo(next);
						queueLevelZero(next);
						setPendingKey(66);
						resetKeys();
						requestRepaint(false);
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
				if (startLoading(currentMode(), 16)) {
					clearSelection();
				}
				return;
			case 19:
				{
					startLoading(currentMode(), 1);
					return;
				}
			case 20:
				{
					int value;
					if ((value = selectedValue()) == 8) {
						pointerX = moveIndex(pointerX, 4, true, -1);
						updateView();
						break;
					}
					if (value == 2) {
						pointerX = moveIndex(pointerX, 4, true, 1);
						updateView();
					}
					return;
				}
			case 21:
				{
					int value;
					if ((value = selectedValue()) == 8) {
						pointerY = moveIndex(pointerY, 4, true, -1);
						updateView();
						break;
					}
					if (value == 2) {
						pointerY = moveIndex(pointerY, 4, true, 1);
						updateView();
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
				clearSelection();
				return;
			case 25:
				{
					startLoading(currentMode(), 32);
					return;
				}
			case 26:
				{
					startLoading(currentMode(), 0);
					return;
				}
			case 27:
				stopAllSounds();
				restartLevel();
				return;
			case 28:
				{
					setSelectionValue(defaultEntry());
					return;
				}
			case 29:
				{
					applyOption(savedOption);
					return;
				}
			case 30:
				{
					int step;
					if ((step = dirY(getKeyMask())) != 0) {
						changeOption(savedOption + step);
						resetRepeat();
						resetKeys();
						requestRepaint(true);
					}
					return;
				}
			case 31:
				sprites = null;
				return;
			case 32:
				slotCount = 0;
				return;
			case 33:
				pointerY = 0;
				pointerX = 0;
				slotCount = 0;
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
				menuX = 1;
				prepareLevel();
				clearMoves();
				if (menuClock == null) {
					// The level clock is created once from the game clock and reused; cases 36, 37
					// and 39 use it without a null check, so this case must have run first.
					menuClock = new GameClock(gameClock());
				}
				menuClock.pause();
				return;
			case 36:
				menuClock.resume();
				// timerState is 0 stopped, 1 paused, 2 running.
				menuX = 2;
				return;
			case 37:
				menuClock.pause();
				menuX = 1;
				return;
			case 38:
				// The guard makes stopping the level happen only once.
				if (menuX != 0) {
					releaseBuffers();
					menuX = 0;
					menuClock.update();
				}
				return;
			case 39:
				menuClock.stop();
				finishLevel(true);
				return;
			case 40:
				showResult(false);
				return;
			case 41:
				{
					if (menuX != 0) {
						releaseBuffers();
						menuX = 0;
						menuClock.update();
					}
					showResult(true);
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
					// The spawn tile code minus 85 indexes spawnLimits; the first pass fills free
					// matching cells until the remaining count reaches 0.
					int remaining = pathSpeed[pathStep[pathCount] - 85] - countObjectsOfType(pathCount);
					for (int x = 0; x < particleCount && remaining > 0; x++) {
						for (int y = 0; y < particleIndex && remaining > 0; y++) {
							if (getTile(x, y) == pathStep[pathCount] && getObjectAt(x, y) == null) {
								spawnTimed((byte) (9 + pathDir[pathCount]), x, y, pathStep[pathCount] - 85);
								remaining--;
							}
						}
					}
					if (remaining > 0) {
						for (int x = 0; x < particleCount && remaining > 0; x++) {
							for (int y = 0; y < particleIndex && remaining > 0; y++) {
								if (getTile(x, y) == pathStep[pathCount]) {
									int freeX = x;
									int freeY = y;
									boolean stepX = false;
									while (isCellBlocked(x, y) || getObjectAt(freeX, freeY) != null) {
										if (stepX) {
											freeX = moveIndex(freeX, particleCount, true, 1);
										} else {
											freeY = moveIndex(freeY, particleIndex, true, 1);
										}
										stepX = !stepX;
									}
									spawnTimed((byte) (9 + pathDir[pathCount]), x, y, pathCount);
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
						// The target tile code minus 29 indexes tileCounts.
						pathY[pathCount] = pathWait[pathX[pathCount] - 29];
						for (int x = 0; x < particleCount; x++) {
							for (int y = 0; y < particleIndex; y++) {
								byte tile;
								if ((tile = getTile(x, y)) == pathX[pathCount]) {
									clearTile(x, y, tile);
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
				undoMove();
				return;
			case 44:
				clearMoves();
				return;
			case 45:
				resetRepeat();
				resetKeys();
				return;
			case 46:
				{
					startLoading(17, 0);
					return;
				}
			case 47:
				selectLevel(selectedValue());
				requestRepaint(true);
				return;
			case 48:
				clearHints();
				itemsChanged = false;
				return;
			case 49:
				applyChoice(selectedValue());
				return;
			case 50:
				itemsShown = false;
				return;
			case 51:
				clearSelection();
				redrawBoard();
				return;
			case 52:
				slotCount = 2;
				startAnimation();
				return;
			case 53:
				// A negative stageIndex means no stage has run yet, so no duration is added before
				// the first one.
				if (messageIndex >= 0) {
					messageCount += tutorialIds[messageIndex];
				}
				messageIndex++;
				messageTimes[messageIndex] = currentTime();
				updateView();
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
				redrawBoard();
				return;
			case 56:
				redrawBoard();
				return;
			case 57:
				clearSelection();
				return;
			case 58:
				queueSlotCommand(musicPlaying ? 4 : 0, 100, 1000);
				textY = 4;
				return;
			case 59:
				setEnabledAll(!isAnyEnabled());
				requestRepaint(false);
				return;
			case 60:
				applySetting(selectedValue());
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
				slotCount = 1;
				startAnimation();
				return;
			case 64:
				pointerX = selectedWorld;
				pointerY = selectedLevel;
				return;
			case 65:
				pageIndex = comboCount;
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
		int item = recordValues[clockTicks];
		triggerState(soundQueue[item]);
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
			changeScreen(recordOrder[clockTicks], true);
		} else if (target >= 75) {
			runScript(target);
		} else {
			changeScreen(target, false);
		}
		return true;
	}

	private static final void exitApp() {
		clockTicks = 0;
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
				applyTransition(entry >>> 16);
				return;
			}
			row++;
		}
	}

    // Codes above 127 negate the condition selected by the low seven bits.
    private static final boolean checkCondition(int code) {
        // Only the low seven bits pick a case. Codes with no case (0 and 24 to 127) leave the
        // result true, so an unconditional code 0 passes and 128 fails.
        boolean result = true;
        switch (code & 0x7F) {
            case 1:
                result = soundOn;
                break;
            case 2:
                AppTHQblob app = instance;
                result = !restrictedMode && !bonusCollected[0];
                break;
            case 3:
                // Each row starts at index row * 4 in the flag arrays. For example, row 2 reads
                // index 8.
                result = slotCount == 2 ? bonusSeen[pointerX << 2] : bonusCollected[pointerX << 2];
                break;
            case 4:
                result = checkCell(pointerY);
                break;
            case 5:
                result = pageScrollUp;
                break;
            case 6:
                result = getLevelCount() > 1;
                break;
            case 7:
                app = instance;
                result = getSelectionValue() != getDataCount();
                break;
            case 8:
                // This case has side effects. It resets the level, recounts pages and may select a
                // page. It returns false once a page is chosen, and true when the menu must be
                // shown for the user to pick one.
                loadLanguages();
                selectedItem = countFields(messageText);
                // Setting mode to -1 before loading lets the check below tell a value in range,
                // which picks that page directly, from none at all.
                savedOption = -1;
                if (selectedItem == 1) {
                    setPageIndex(0);
                    result = false;
                } else {
                    loadRecord("blobla");
                    if (savedOption >= 0 && savedOption < selectedItem) {
                        setPageIndex(savedOption);
                        result = false;
                    } else {
                        resetMode();
                        if (savedOption == -1) {
                            setPageIndex(0);
                        }
                        result = true;
                    }
                }
                break;
            case 9:
                result = slotCount == 2;
                break;
            case 10:
                result = !bonusCollected[0];
                break;
            case 11:
                result = vibrateOn;
                break;
            case 12:
                result = musicPlaying;
                break;
            case 13:
                result = Effect.isFinished();
                break;
            case 14:
                result = !vibrateOn && Effect.isFinished();
                break;
            case 15:
                result = !musicPlaying && slotCount == 1;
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
                result = slotCount == 0;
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
                result = slotCount == 1 && selectedLevel == 0;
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
        queueSize = currentTime();

        // flagL takes the previous flagK and is cleared again after painting, so it is true only
        // during this paint.
        if (needsRedraw()) {
            soundEnabled = false;
            musicEnabled = vibrationEnabled;
            vibrationEnabled = false;

            paint(graphics);

            // The slot picks the overlay drawn over the base paint. Slots without a case draw
            // nothing extra.
            switch (clockTicks) {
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
                    drawListScreen(null, false);
                    if (restrictedMode) {
                        drawPanel(getString(282), true, true);
                    }
                    break;
                case 9:
                    beginFrame(true, true);
                    drawListScreen(null, false);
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
                        drawTextWrapped(screenGraphics, 0, 0, cursorX, cursorY, getDemoText(), 4, 4, 3, false);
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
                    if (!isMenuOpen()) {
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
                    drawHeaderBar(getString(74), true, true);
                    break;
                case 41:
                    drawHeaderBar(getString(musicPlaying ? 68 : 70), true, true);
                    break;
                case 43:
                    timerC();
                    break;
                case 44:
                    drawGameLayer(false, hasSavedData());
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
                    drawSubtitle(getString(musicPlaying ? 68 : 70));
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
                    drawListScreen(getString(49), false);
                    break;
                case 54:
                    drawSubHeader(getString(numberX == 1 ? 39 : 40), true, true);
                    break;
                case 55:
                    beginFrame(true, false);
                    drawTitle("");
                    drawPageRow();
                    drawTiles();
                    drawTextBox(false, false, false);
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
                    drawTextBox(screenGraphics, 0, 0, cursorX, cursorY, getString(232), 0, 2, 3);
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
                    drawHeaderBar(formatIdWithValue(229, (pointerX << 2) + pointerY + 1), true, true);
                    break;
                case 61:
                    drawResults(false);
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
                    drawListScreen(getString(0), true);
                    break;
                case 65:
                    drawSubHeader(getString(7), true, true);
                    break;
                case 66:
                    beginFrame(true, false);
                    drawListScreen("", true);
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
                    drawResults(true);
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
                        drawTextBox(screenGraphics, 0, 0, cursorX, cursorY, getString(89), 0, 0, 3);
                    }
                    break;
                case 17:
                    drawMessage(getString(1));
                    break;
                case 18:
                    beginFrame(true, false);
                    drawListScreen(getString(41), false);
                    break;
                case 19:
                    drawSubtitle(getString(0));
                    break;
                case 20:
                    if (isMenuOpen()) {
                        // Only while the menu is open: elapsed 0 shows the title frame, any other
                        // value the subtitle.
                        if (menuX == 0) {
                            beginFrame(true, false);
                            drawListScreen(getString(41), false);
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
                    if (slotCount == 1) {
                        drawCounter();
                        break;
                    } else {
                        drawIcons(274);
                        break;
                    }
                case 28:
                    drawTitle(getString(67));
                    if (slotCount == 1) {
                        drawItemRow(pointerY, pointerX, 0, selectedLevel - 1, -1, 0);
                    } else {
                        drawItemRowAlt(pointerY, pointerX);
                    }
                    if (slotCount == 1) {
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
                        drawTextWrapped(screenGraphics, 0, 0, cursorX, cursorY, gameLinkText(), 4, 4, 3, false);
                    }
                    drawPanel(pageTitle, true, true);
                    break;
                case 31:
                    beginFrame(true, false);
                    drawListScreen(getString(47), false);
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
                    if (hasSavedData() || getSolvedCount() != pageScroll) {
                        updateStatus(false);
                        toggleHelp(true);
                        drawTextBox(false, true, false);
                        drawPanel(getCachedStatus(), true, true);
                        drawBottom(false);
                        pageScroll = getSolvedCount();
                    }
                    break;
                case 35:
                    beginFrame(true, false);
                    drawListScreen(getString(50), true);
                    break;
                case 36:
                    drawMessage(getString(1));
                    break;
                default:
                    break;
            }

            // Setting flagO after a paint lets saveState emit its once-per-slot bytes.
            drawStatus();
            musicEnabled = false;
            helpVisible = true;
        }
    }

    public static final void refreshDisplay() {
        clock.reset();
    }

    /**
     * This runs the per-tick byte output for the current slot and advances any running effect.
     */
    public static final void saveState() {
        // Once elapsedTime reaches deadline, the delay is set to 64.
        if (queueSize >= minDistance) {
            setPendingKey(64);
        }

        int word;
        // Bits 0-7 of field 0 are written on every call.
        runAction((word = getFrameValue(0, clockTicks, 0)) & 255);

        // After the first paint, bits 24-31 of field 0 and bits 8-15 of field 1 are each written
        // once. fadeOut and flagN guard them until loadSlotBlock clears the flags.
        if (helpVisible) {
            if (!hudVisible) {
                hudVisible = true;
                runAction(word >>> 24);
            }
            if (!mapVisible) {
                mapVisible = true;
                playSoundIfAny(getFrameValue(0, clockTicks, 1) >> 8 & 255);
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
            if (lastByte != slot) {
                // Marks of kinds 0 and 5 are cleared before the new slot is marked. -128 means no
                // slot.
                unmarkSlot(soundIds[0]);
                unmarkSlot(soundIds[5]);
                if (slot != -128) {
                    lastByte = slot;
                    markSlot(slot);
                } else {
                    lastByte = -128;
                    // With no effect slot, the marks are rebuilt from the block conditions.
                    resetSlots();
                }
                requestRepaint(true);
            }
        }
    }

    /**
     * This rebuilds the marks only when they differ from the conditions, and never while flagP is
     * set.
     */
    public static final void resetSlots() {
        if (!overlayVisible && hasPendingChanges()) {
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
        hudVisible = false;
        helpVisible = false;
        mapVisible = false;
        // Bits 16-23 of field 0 are written on entry.
        runAction(getFrameValue(0, clockTicks, 0) >> 16 & 255);

        int type;
        // The low byte of field 2 picks the slot type. Types other than 1 and 2 skip selection
        // setup.
        if ((type = getFrameValue(0, clockTicks, 2) & 255) == 1) {
            updateSelectedItem();
        } else if (type == 2) {
            effectX = getItemCount();
            effectY = getSelectionValue();
            // The selection is clamped to the last item. For example, 5 items with selection 7
            // gives 4. With zero items it becomes -1.
            if (effectY >= effectX) {
                effectY = effectX - 1;
                setSelectionValue(effectY);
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
        int word = getFrameValue(0, clockTicks, 0);
        // Bits 24-31 are written here only if saveState has not already written them for this
        // slot.
        if (!hudVisible) {
            runAction(word >>> 24);
            hudVisible = true;
        }
        // Bits 8-15 of field 0 are always written on exit.
        runAction(word >> 8 & 255);
        if (currentEffect != null) {
            Effect.stop();
        }
        // Dropping the reference stops saveState from ticking the effect.
        currentEffect = null;
        effectX = effectY = 0;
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
        int key = clockTicks | slot << 16;
        int count = getFrameRows(4);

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
        (block3 = recordBytes[3])[0] = 1;
        byte[] block7;
        (block7 = recordBytes[7])[0] = 1;
        byte[] block8;
        (block8 = recordBytes[8])[0] = -128;
        block8[1] = 16;
        block8[2] = -64;
        block8[3] = 17;
        block8[4] = 28;
        block8[5] = 2;
        block8[6] = 4;
        byte[] block9;
        (block9 = recordBytes[9])[0] = -128;
        block9[1] = 4;
        block9[3] = 14;
        byte[] block10;
        (block10 = recordBytes[10])[0] = 1;
        byte[] block11;
        (block11 = recordBytes[11])[0] = 8;
        block11[1] = 16;
        block11[2] = 16;
        byte[] block13;
        (block13 = recordBytes[13])[0] = 1;
        block13[1] = 16;
        byte[] block14;
        (block14 = recordBytes[14])[1] = 4;
        block14[2] = 8;
        byte[] block16;
        (block16 = recordBytes[16])[0] = 48;
        byte[] block18;
        (block18 = recordBytes[18])[0] = -128;
        block18[1] = 4;
        block18[3] = 64;
        block18[4] = 96;
        block18[5] = 1;
        byte[] block19;
        (block19 = recordBytes[19])[0] = -128;
        block19[2] = 32;
        block19[3] = 96;
        block19[4] = 4;
        block19[5] = -128;
        block19[6] = 2;
        byte[] block21;
        (block21 = recordBytes[21])[1] = 4;
        byte[] block22;
        (block22 = recordBytes[22])[0] = 48;
        byte[] block24;
        (block24 = recordBytes[24])[0] = 1;
        byte[] block26;
        (block26 = recordBytes[26])[0] = 1;
        byte[] block27;
        (block27 = recordBytes[27])[0] = -128;
        block27[1] = 2;
        byte[] block28;
        (block28 = recordBytes[28])[0] = -128;
        block28[1] = 4;
        byte[] block30;
        (block30 = recordBytes[30])[0] = 1;
        byte[] block31;
        (block31 = recordBytes[31])[0] = -128;
        block31[1] = 4;
        byte[] block32;
        (block32 = recordBytes[32])[1] = 4;
        byte[] block33;
        (block33 = recordBytes[33])[0] = -128;
        block33[1] = 4;
        byte[] block34;
        (block34 = recordBytes[34])[1] = 4;
        byte[] block35;
        (block35 = recordBytes[35])[0] = -128;
        block35[1] = 4;
        byte[] block38;
        (block38 = recordBytes[38])[7] = -64;
        byte[] block40;
        (block40 = recordBytes[40])[0] = 1;
        block40[1] = 4;
        byte[] block41;
        (block41 = recordBytes[41])[0] = 1;
        byte[] block43;
        (block43 = recordBytes[43])[0] = 1;
        block43[1] = 64;
        byte[] block44;
        (block44 = recordBytes[44])[2] = 1;
        byte[] block45;
        (block45 = recordBytes[45])[0] = 13;
        block45[1] = 64;
        byte[] block46;
        (block46 = recordBytes[46])[0] = 48;
        byte[] block47;
        (block47 = recordBytes[47])[0] = 48;
        byte[] block49;
        (block49 = recordBytes[49])[0] = -128;
        block49[4] = 2;
        block49[5] = -128;
        block49[6] = 3;
        byte[] block50;
        (block50 = recordBytes[50])[0] = 48;
        byte[] block51;
        (block51 = recordBytes[51])[0] = 1;
        byte[] block53;
        (block53 = recordBytes[53])[0] = -128;
        block53[1] = 4;
        block53[5] = 48;
        byte[] block54;
        (block54 = recordBytes[54])[1] = 4;
        byte[] block55;
        (block55 = recordBytes[55])[1] = 4;
        byte[] block56;
        (block56 = recordBytes[56])[0] = 1;
        block56[1] = 4;
        byte[] block57;
        (block57 = recordBytes[57])[0] = 48;
        byte[] block60;
        (block60 = recordBytes[60])[0] = 1;
        block60[1] = 4;
        byte[] block61;
        (block61 = recordBytes[61])[0] = 1;
        block61[1] = 96;
        byte[] block65;
        (block65 = recordBytes[65])[1] = 4;
        byte[] block66;
        (block66 = recordBytes[66])[0] = -128;
        block66[1] = 4;
        block66[4] = 2;
        block66[6] = 16;
        byte[] block67;
        (block67 = recordBytes[67])[1] = 2;
        block67[2] = 8;
        byte[] block68;
        (block68 = recordBytes[68])[0] = 48;
        byte[] block69;
        (block69 = recordBytes[69])[0] = 1;
        block69[1] = 64;
        byte[] block70;
        (block70 = recordBytes[70])[0] = 1;
        block70[1] = 96;
        byte[] block71;
        (block71 = recordBytes[71])[0] = 1;
        byte[] block72;
        (block72 = recordBytes[72])[0] = 1;
        byte[] block74;
        (block74 = recordBytes[74])[0] = 1;
        // Flag 42 is cleared after the masks are set.
        setFlagBit(42, false);
    }

    /**
     * This marks every enabled cell whose condition holds, then re-syncs the effect slot.
     */
    private static final void applyBlockState() {
        int changed = 0;

        byte[] blockBytes = recordBytes[clockTicks];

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
        if ((changed = recordValues[clockTicks]) > 0 && changed > queueHead - 1) {
            recordValues[clockTicks] = queueHead - 1;
        }

        // Setting -128 forces syncActiveSlot to treat any effect slot as a change.
        lastByte = -128;
        syncActiveSlot();
    }

    /**
     * Kind 2 cells are appended to a list counted by hintTimer. Every other kind holds one cell,
     * replacing the previous one.
     */
    public static final void markSlot(int slot) {
        int kind;
        if ((kind = getFrameValue(1, slot, 0)) == 2) {
            // Nothing skips repeats, so a cell marked twice is listed twice.
            soundQueue[queueHead++] = slot;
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
                for (int j = 0; j < queueHead; j++) {
                    if (soundQueue[j] == slot) {
                        // The tail shifts left over the removed cell. The last array slot keeps
                        // its old value, but hintTimer no longer counts it.
                        System.arraycopy(soundQueue, j + 1, soundQueue, j, soundQueue.length - (j + 1));
                        queueHead--;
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
        int i = 0;

        byte[] blockBytes = recordBytes[clockTicks];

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
            for (int i = 0; i < queueHead; i++) {
                if (soundQueue[i] == slot) {
                    h = 1;
                    break;
                }
            }
            if (h == 0) {
                return true;
            }
        } else if (soundIds[kind] == slot) {
            return true;
        }

        return false;
    }

  private static final void resetScreenTimer()
  {
      clock.restart();
      queueTail = getTime();
      if(checkCondition(getSlotValue(64) & 0xff))
      {
          // The upper 16 bits are the time limit added to baseTime. A value of 0 means no limit,
          // and the deadline then becomes Integer.MAX_VALUE.
          int i = getFrameValue(0, clockTicks, 1) >>> 16;
          if(i > 0)
              minDistance = queueTail + i;
          else
              minDistance = 0x7fffffff;
      }
  }

  private static final void clearCellStates()
  {
      queueHead = 0;
      for(int i = 0; i < soundIds.length; i++)
          soundIds[i] = -128;

  }

  public static final boolean advanceState()
  {
      if(getItemCount() == 0)
          return false;
      int i = getSelectionValue();
      int j = i;
      switch(clockTicks)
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
          ac = (char[])(char[])obj;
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

  private static int layoutText(Graphics g, Object obj, int start, int count, int x, int y, int align)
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
          left -= measureText(fontOf, obj, start, count);
      else
      if((align & 1) > 0)
          left -= measureText(fontOf, obj, start, count) >> 1;
      if((align & 32) > 0)
          top -= spriteH;
      else
      if((align & 2) > 0)
          top -= spriteH >> 1;
      else
      if((align & 64) > 0)
          top -= spriteH - padBottom;

      boolean bool = obj instanceof String;
      String s = null;
      char ac[] = null;
      if(bool)
          s = (String)obj;
      else
          ac = (char[])(char[])obj;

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
      return drawText(fontOf, g, obj, start, count, x, y, align);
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
          // The next actor is fetched first because update or runLogic may remove t from the list.
          Actor t1 = t.getNext();
          t.update();
          if(t.needsLogic)
          {
              t.runLogic();
              // Logic can set abortUpdate to end the pass at once, and the remaining actors then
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
      for(; targetEntity != null; targetEntity.destroy());
      entities = null;
      entityIndex = 0;
      entityTotal = 0;
      targetEntity = focusEntity = mainEntity = null;
  }

  public static final void insertObject(Actor t)
  {
      // Tracked actors form a prefix of the list ending at lastTracked. New actors go right after
      // it, or at the head when none is tracked, so loops over the first trackedCount entries see
      // only tracked actors.
      if(tryAddObject(t))
      {
          if(focusEntity != null)
          {
              Actor t1 = focusEntity.getNext();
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
          // This keeps lastTracked at the end of the tracked prefix.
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
          targetEntity = t.getNext();
      Actor.link(t.getPrev(), t.getNext());
  }

  public static final boolean tryAddObject(Actor t)
  {
      // When the table is full, any kind other than 14 may evict the first kind-14 actor in the
      // list. A kind-14 actor never evicts, and if no kind-14 actor exists the add fails.
      if(entityIndex >= 127 && t.kind != 14)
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
          t1 = t.getNext();
          if(t.kind == 14)
          {
              t.destroy();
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
      return cx >= 0 && cx < particleCount && cy >= 0 && cy < particleIndex;
  }

  public static final void setCell(int cx, int cy, byte val)
  {
      Actor t = getObjectAt(cx, cy);
      if(t == null)
      {
          tileMap[cy * particleCount + cx] = val;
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
      byte b = tileMap[cy * particleCount + cx];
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
      if(cx < 0 || cx >= particleCount || cy < 0 || cy >= particleIndex)
          return 0;
      byte val = tileMap[cy * particleCount + cx];
      if(val < 0)
          return getObject(val).getCellByte();
      else
          return val;
  }

  public static final byte getCellValueRaw(int cx, int cy)
  {
      // There is no bounds check here, so the caller must pass a cell inside the map.
      byte val = tileMap[cy * particleCount + cx];
      if(val < 0)
          return getObject(val).getCellByte();
      else
          return val;
  }

  private static final byte readCell(int cx, int cy)
  {
      if(cx < 0 || cx >= particleCount || cy < 0 || cy >= particleIndex)
          return 0;
      else
          return tileMap[cy * particleCount + cx];
  }

  private static final void writeCell(int cx, int cy, byte val)
  {
      tileMap[cy * particleCount + cx] = val;
  }

  private static final void allocateSlot(Actor t)
  {
      // A free slot must exist (objectCount < 127, as tryAddObject checks), or this loop never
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
      if(levelHeight == 8)
      {
          mainEntity = null;
          return;
      }
      Actor t = targetEntity;
      // Positions are divided by 64 before squaring to keep the squared distance smaller.
      int i = (int)(((Actor) level).position >> 32) >> 6;
      int j = (int)((Actor) level).position >> 6;
      int k = 0;
      boolean flag = true;
      Actor t1 = null;
      // Pick the nearest target within the distance band
      for(int l = 0; l < entityTotal; l++)
      {
          // If the list is shorter than trackedCount, the remaining iterations do nothing.
          if(t == null)
              continue;
          if(t.isTarget() && levelWidth >= t.getMinLevel())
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
          t = t.getNext();
      }

      mainEntity = t1;
  }

  public static final int countObjectsOfType(int idx)
  {
      Actor t = targetEntity;
      int i = 0;
      // typeId is compared against the typeCodes entry minus 85.
      idx = pathStep[idx] - 85;
      for(int j = 0; j < entityTotal && t != null; j++)
      {
          if(t.typeId == idx)
              i++;
          t = t.getNext();
      }

      return i;
  }

  public static final void initBuffers()
  {
      if(offscreenImage == null)
      {
          // 165 = 11 x 15 tiles, which matches the 264 x 360 buffer at 24 pixels per tile. That is
          // one column wider than the 240-pixel screen and taller than its 320 pixels.
          menuFlags = new boolean[165];
          offscreenImage = Image.createImage(264, 360);
          offscreenGraphics = offscreenImage.getGraphics();
          markAllDirty();
      }
  }

  public static final void releaseBuffers()
  {
      offscreenImage = null;
      offscreenGraphics = null;
      menuFlags = null;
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
      if(menuFlags == null)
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
          menuFlags[j * 11 + i] = true;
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
                  menuFlags[y % 15 * 11 + x % 11] = true;
              if(y < 0 || y >= particleIndex || x < 0 || x >= particleCount)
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
      int w = 264 - boxColor;
      int h = 360 - boxStyle;
      saveClip(g);
      int cw = 240 < w ? 240 : w;
      int ch = 320 < h ? 320 : h;
      setClip(g, 0, 0, cw, ch);
      clipRect(g, 0, 0, 240, 320);
      // Anchor 20 is Graphics.TOP | Graphics.LEFT.
      g.drawImage(offscreenImage, -boxColor, -boxStyle, 20);
      restoreClip(g);
      if(h < 320)
      {
          setClip(g, 0, h, cw, 320 - h);
          clipRect(g, 0, 0, 240, 320);
          g.drawImage(offscreenImage, -boxColor, h, 20);
          restoreClip(g);
      }
      if(w < 240)
      {
          setClip(g, w, 0, 240 - w, ch);
          clipRect(g, 0, 0, 240, 320);
          g.drawImage(offscreenImage, w, -boxStyle, 20);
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
      return menuFlags[modY * 11 + modX];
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
      if(endCol >= particleCount)
      	endCol = particleCount - 1;
      int endRow = startRow + 14;
      if(endRow >= particleIndex)
      	endRow = particleIndex - 1;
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
              // Animated tiles stay dirty and keep redrawPending set, so they are drawn again on
              // the next pass.
              menuFlags[rowOffset + col % 11] = repaintPending;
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

  public static int getInputMask(boolean flag) {
      // Only one direction is reported, checked in the order up, down, left, right, while
      // computeMask reports all held directions. The bits are 1 up, 2 right, 4 down and 8 left.
      if(isUpHeld(flag))
          return 1;
      if(isDownHeld(flag))
          return 4;
      if(isLeftHeld(flag))
          return 8;
      return !isRightHeld(flag) ? 0 : 2;
  }

  public static int computeMask(boolean flag)
  {
      int i = 0;
      if(isUpHeld(flag))
          i = 1;
      if(isDownHeld(flag))
          i |= 4;
      if(isLeftHeld(flag))
          i |= 8;
      if(isRightHeld(flag))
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
        return getLevelCount();
    }

    public static String getIconName(int i) { return getLanguageNames()[i]; }

    public static final void showMenuItem(int i) {
        // A zero direction leaves the menu unchanged.
        if ((i = dirX(i)) != 0) {
            AppTHQblob.volume = moveIndex(AppTHQblob.volume, 2, true, i);
            getScreenEffect().append(getMenuText());
            requestRepaint(true);
        }
    }

    public static String getMenuText() {
        return AppTHQblob.getString(0x63 + AppTHQblob.volume);
    }

    public static final void resetPending() {
        AppTHQblob.levelName = null;
        AppTHQblob.paused = false;
        AppTHQblob.hintText = null;
        AppTHQblob.goalText = null;
        AppTHQblob.levelIndex = 0;
    }

    public static final void showMessageById(boolean flag, int i, boolean flag1) {
        showMessage(flag, getString(i), flag1);
    }

    public static final void showMessage(boolean flag, String s, boolean flag1) {
        // a locked message that is still pending is not replaced
        if (AppTHQblob.paused && AppTHQblob.levelComplete) {
            return;
        }
        AppTHQblob.paused = true;
        AppTHQblob.levelComplete = flag1;
        AppTHQblob.gameOver = flag;
        AppTHQblob.levelName = s;
        AppTHQblob.levelIndex = getTime() + 0;
    }

    public static final boolean checkPending() {
        // A queued status is promoted only after the current one has expired, and its 2500 ms
        // window restarts from now.
        if (AppTHQblob.goalText != null && !isStatusBusy()) {
            AppTHQblob.hintText = AppTHQblob.goalText;
            AppTHQblob.levelCount = AppTHQblob.menuClock.now;
            AppTHQblob.goalText = null;
        }
        // A pending message fires once getTime() passes the stored time. It plays sound 0x47 and
        // reports true only on that call.
        if (AppTHQblob.paused && getTime() > AppTHQblob.levelIndex) {
            queueSound(0x47);
            AppTHQblob.paused = false;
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
            AppTHQblob.levelCount = AppTHQblob.menuClock.now;
        } else if (!(AppTHQblob.goalText != null && AppTHQblob.timeLeft > i)) {
            AppTHQblob.goalText = s;
        }
    }

    // a status text stays on screen for 2500 ms
    public static final boolean isStatusBusy() {
        return AppTHQblob.hintText != null && AppTHQblob.levelCount + 2500 > AppTHQblob.menuClock.now;
    }

    public static String getPendingText() {
        return AppTHQblob.levelName;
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
        // lowTimeWarned is cleared.
        AppTHQblob.timeLimit = max(AppTHQblob.timeLimit, 0);
        if (AppTHQblob.timeLimit < 60000 && !AppTHQblob.timeRunning) {
            showStatusById(0x99, 3);
            AppTHQblob.timeRunning = true;
        }
        if (!AppTHQblob.musicPlaying && AppTHQblob.timeLimit <= 0) {
            markStartTime();
            AppTHQblob.musicPlaying = false;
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
        if (AppTHQblob.levelScores == null) {
            AppTHQblob.levelScores = new int[12];
            AppTHQblob.levelStars = new byte[12];
            AppTHQblob.levelStates = new byte[12];
            AppTHQblob.levelUnlocked = new boolean[12];
            AppTHQblob.levelRanks = new byte[12];
            AppTHQblob.mapTiles = new byte[8];
            AppTHQblob.mapFlags = new byte[8];
        }
        int i = 0;
        for (; i < 12; i++) {
            AppTHQblob.levelScores[i] = -1;
        }
        for (i = 0; i < 8; i++) {
            AppTHQblob.mapTiles[i] = -1;
            AppTHQblob.mapFlags[i] = -1;
        }
        AppTHQblob.mapWidth = 0;
        AppTHQblob.mapHeight = -1;
    }

    /**
     * The record is a count byte followed by that many first/second byte pairs. The count must not
     * exceed 8, the pair array size. For a count of 2, five bytes are read and the result is i +
     * 5.
     */
    public static final int readSlotData(int i) {
        byte byte0 = AppTHQblob.data[i++];
        for (int j = 0; j < byte0; j++) {
            AppTHQblob.mapTiles[j] = AppTHQblob.data[i++];
            AppTHQblob.mapFlags[j] = AppTHQblob.data[i++];
        }
        return i;
    }

    public static final void addSlotAt(int i, int j, boolean flag, int k) {
        // Active slots are cleared first. Then the scan adds a single slot at the first tile equal
        // to i, going column by column.
        clearSlots(true);
        for (int l = 0; l < AppTHQblob.particleCount; l++) {
            for (int i1 = 0; i1 < AppTHQblob.particleIndex; i1++) {
                byte byte0;
                if ((byte0 = getTile(l, i1)) != i) {
                    continue;
                }
                addSlot(l, i1, j, flag, k);
                return;
            }

        }

    }

    public static final void addSlot(int i, int j, int k, boolean flag, int l) {
        // Slots beyond the twelfth are silently dropped.
        if (AppTHQblob.mapWidth >= 12) {
            return;
        }
        if (k == 0xf712ae) {
            AppTHQblob.mapHeight = AppTHQblob.mapWidth;
        }
        AppTHQblob.levelScores[AppTHQblob.mapWidth] = k;
        AppTHQblob.levelStars[AppTHQblob.mapWidth] = (byte) i;
        AppTHQblob.levelStates[AppTHQblob.mapWidth] = (byte) j;
        AppTHQblob.levelUnlocked[AppTHQblob.mapWidth] = flag;
        AppTHQblob.levelRanks[AppTHQblob.mapWidth] = (byte) l;
        AppTHQblob.mapWidth++;
    }

    public static final void removeSlotAt(int i, int j) {
        for (int k = 0; k < AppTHQblob.mapWidth; k++) {
            if (AppTHQblob.levelStars[k] != i || AppTHQblob.levelStates[k] != j) {
                continue;
            }
            removeSlot(k);
            return;
        }

    }

    /**
     * Later entries shift down so the slots stay packed and in order. focusedActor is moved down
     * with them when it lies past the removed index.
     */
    private static final void removeSlot(int i) {
        if (AppTHQblob.mapHeight > i) {
            AppTHQblob.mapHeight--;
        }
        int j = i;
        for (; j + 1 < AppTHQblob.mapWidth; j++) {
            AppTHQblob.levelScores[j] = AppTHQblob.levelScores[j + 1];
            AppTHQblob.levelStars[j] = AppTHQblob.levelStars[j + 1];
            AppTHQblob.levelStates[j] = AppTHQblob.levelStates[j + 1];
            AppTHQblob.levelUnlocked[j] = AppTHQblob.levelUnlocked[j + 1];
            AppTHQblob.levelRanks[j] = AppTHQblob.levelRanks[j + 1];
        }

        AppTHQblob.levelScores[AppTHQblob.mapWidth - 1] = -1;
        AppTHQblob.mapWidth--;
    }

    public static final void clearSlots(boolean flag) {
        int i = 0;
        // i is not advanced after a removal, because the next entry has shifted into position i.
        // With flag false every slot is removed, and with flag true only active ones are.
        do {
            if (i >= AppTHQblob.mapWidth) {
                return;
            }
            if (!flag || AppTHQblob.levelUnlocked[i]) {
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
        for (int j = 0; j < AppTHQblob.particleCount; j++) {
            for (int k = 0; k < AppTHQblob.particleIndex; k++) {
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
        for (int j = 0; j < AppTHQblob.particleCount; j++) {
            for (int k = 0; k < AppTHQblob.particleIndex; k++) {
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
        // A new move is not started while another one still holds moveStartTime.
        if (AppTHQblob.pathTimer == -1) {
            AppTHQblob.pathCount = i;
            String s = formatTime(AppTHQblob.objectX[AppTHQblob.pathCount]);
            byte byte0 = AppTHQblob.pathMode[AppTHQblob.pathCount];
            setTextFromId(156 + AppTHQblob.objectState[i]);
            if (byte0 == 2 || byte0 == 1) {
                // Type 2 shows its hit count. Type 1 shows tileGoals indexed by targetTiles - 29,
                // so targetTiles must lie in 29..32. Placeholder 1 holds the kind name and 2 the
                // time limit.
                replaceArgPlaceholder(AppTHQblob.textBuffer, 0, String.valueOf(byte0 == 2 ? AppTHQblob.pathY[AppTHQblob.pathCount] : AppTHQblob.pathWait[AppTHQblob.pathX[AppTHQblob.pathCount] - 29]));
                replaceArgPlaceholder(AppTHQblob.textBuffer, 1, getString(82 + AppTHQblob.pathLength[AppTHQblob.pathCount]));
            }
            replaceArgPlaceholder(AppTHQblob.textBuffer, 2, s);
            if (byte0 == 3) {
                // counterIndices values are stored offset by 85, so they must lie in 85..88 to
                // index the four counter goals.
                replaceArgPlaceholder(AppTHQblob.textBuffer, 3, String.valueOf(AppTHQblob.pathSpeed[AppTHQblob.pathStep[AppTHQblob.pathCount] - 85]));
            }
            showMessage(true, AppTHQblob.textBuffer.toString(), false);
            AppTHQblob.level.reset();
        }
    }

    public static final void onMoveHit() {
        AppTHQblob.enqueueFor(1, ((Actor) AppTHQblob.level).position);
        // moveStep starts at -1, and the check looks at the entry after the current step. The move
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
        // moveStartTime restarts here to time the 2500 ms result display in updateMove.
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
        setTool(AppTHQblob.levelHeight != 8 ? 1 : 3);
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
        setTool(AppTHQblob.levelHeight != 8 ? 1 : 3);
    }

    public static final void updateMove() {
        if (AppTHQblob.pathTimer != -1) {
            // The timer only advances on calls where blinkPhase is odd.
            if ((AppTHQblob.comboTimer & 1) == 1) {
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
                // moveStartTime that finishMove or cancelMove set. Until then only the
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
        AppTHQblob.bestText = String.valueOf(AppTHQblob.dragX);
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
                // The multiplier is comboMult + 1, so a second quick hit doubles the score. Values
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
        // The old and new totals are taken as whole percentages of maxPoints, which must not be
        // zero. For example, with maxPoints 2000, going from 150 to 550 is 7 to 27, which crosses
        // the 10 and 25 marks.
        int i1 = AppTHQblob.bestScore * 100 / AppTHQblob.dragX;
        int j1 = (AppTHQblob.bestScore + i) * 100 / AppTHQblob.dragX;
        AppTHQblob.bestScore += i;
        AppTHQblob.scoreText = String.valueOf(AppTHQblob.bestScore);
        AppTHQblob.bestText = String.valueOf(AppTHQblob.dragging ? 0 : max(AppTHQblob.dragX - AppTHQblob.bestScore, 0));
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
                i += (AppTHQblob.soundBank[k] * 100) / j;
            }

        }
        // This averages each of the 7 counts as a percentage of the largest. The result is 0 when
        // nothing is collected or when doneCount is under 20 percent of coinsCollected. Otherwise
        // it is divided by 20, so an average of 60 gives 3.
        i /= 7;
        if (AppTHQblob.scrollTargetX == 0 || (100 * AppTHQblob.scrollTargetY) / AppTHQblob.scrollTargetX < 20) {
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
            if (AppTHQblob.soundBank[j] > byte0) {
                byte0 = AppTHQblob.soundBank[j];
            }
        }

        return byte0;
    }

    public static final void scoreRound(boolean bool) {
        initSlots();
        numberY = 0;
        int index = getCurrentIndex();
        if (slotCount != 0 && scrollY > 0) {
            int n5 = getLevelNumber();
            bestScore += n5;
            int n6 = 0;
            int n7 = 0;
            int n8 = 0;
            int mask = 0;
            // The ratio is in tenths. Example: goalCount 2000 with ratio 3 adds 600.
            final int n11 = getStampRatio();
            int n9 = bestScore * n11 / 10;
            if (n11 > 0) {
                bestScore += n9;
            }
            if (slotCount == 1) {
                if (!bool) {
                    setBonusFlag(index, 0);
                    // moveTotal must be nonzero here.
                    if (scrollTargetY * 100 / scrollTargetX >= 100) {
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
                // but only when more than one bit is set. Example: 3 bits on goalCount 1000 gives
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
                    // Each kind beyond the first adds two tenths. Example: 3 kinds on goalCount
                    // 1000 adds 400.
                    n7 = (n13 - 1) * 2;
                    n8 = bestScore * n7 / 10;
                    bestScore += n8;
                }
            }
            // A lower time is better. This updates the stored best time and records slot kind 5.
            if (musicPlaying && timeBonus < levelBestTimes[index]) {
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
            if (musicPlaying) {
                levelBestScores[getCurrentIndex()] = max(levelBestScores[getCurrentIndex()], bestScore);
                // This also holds when the score only ties the earlier best, so slot 10 is added
                // on a tie too.
                if (levelBestScores[getCurrentIndex()] == bestScore) {
                    addSlot((byte)10, 0);
                }
            }
            if (slotCount == 1) {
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
     * Only acts the first time a bit is earned. coinsCollected is cleared at the start of
     * scoreRound, so it holds just the bits earned this round. The slot kind equals the bit
     * number, 0 to 4.
     */
    private static final void setBonusFlag(int n, final int n2) {
        final int n3 = 1 << n2;
        if ((levelProgress[n] & n3) != n3) {
            levelProgress[n] |= n3;
            addSlot((byte)(0 + n2), 0);
            numberY |= n3;
        }
    }

    /**
     * Each index unlocks once. boolHit marks it for listing in describeFlags, and boolFlag records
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
            getScreenEffect().setContent(describeEntries());
            requestRepaint(true);
        }
        else if (n == 2) {
            numberX = moveIndex(numberX, 2, true, 1);
            getScreenEffect().setContent(describeEntries());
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
            effectActive = new boolean[4];
        }
        for (int i = 0; i < 4; ++i) {
            effectFrames[i] = -1;
            effectTypes[i] = -1;
            effectTimers[i] = -1;
            effectColors[i] = -1;
            effectActive[i] = false;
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
     * comboLevel to be at least the required value minus one. The reward in intsY is paid only at
     * that moment. A closed slot returns -1.
     */
    public static final int readSlot(final int n, final int n2) {
        if (effectActive[n2]) {
            return shapeData[n2][extractBits(n)];
        }
        if (levelHeight == effectTypes[n2] && levelWidth >= effectTimers[n2] - 1) {
            if (blobMoving) {
                showMessageById(false, 145, false);
                updateTilesOfType(22);
                updateTilesOfType(26);
            }
            effectActive[n2] = true;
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

    public static final void setIndexY(final int indexY) {
        AppTHQblob.shapeY = indexY;
    }

    /**
     * n of 0 returns 0 to avoid a modulo by zero. Each call advances indexY, so setIndexY makes
     * the sequence repeat from a known point.
     */
    public static final int nextRandom(final int n) {
        if (n == 0) {
            return 0;
        }
        return scramble(++shapeY) % n;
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
        AppTHQblob.shapeIndex = 0;
    }

    public static final void updateTimers() {
        if (vertexBuffer != null) {
            AppTHQblob.shapeIndex = 0;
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
        final int n2 = n - AppTHQblob.shapeX;
        for (int i = 7; i >= 0; --i) {
            if (vertexBuffer[i] != -1) {
                addElapsed(i, n2);
            }
        }
        AppTHQblob.shapeX = n;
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
        if (AppTHQblob.shapeIndex >= 8) {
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
        ++AppTHQblob.shapeIndex;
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
        --AppTHQblob.shapeIndex;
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
        if (edgeStart == null) {
            edgeStart = new byte[12];
            edgeEnd = new byte[12];
            visibleFaces = new boolean[4];
        }
        for (int i = 0; i < 4; ++i) {
            visibleFaces[i] = false;
        }
        edgeCount = 0;
        AppTHQblob.faceCount = -1;
    }

    /**
     * Holds at most 12 candidates. Further ones are dropped.
     */
    public static final void enqueue(final int n, final int n2) {
        if (edgeCount == 12) {
            return;
        }
        edgeStart[edgeCount] = (byte)n;
        edgeEnd[edgeCount] = (byte)n2;
        ++edgeCount;
    }

    /**
     * Picks four different entries at random, marking each used one -1 so it is not chosen again.
     * This needs at least four entries whose first byte is not -1, or the inner loop cannot end.
     */
    public static final void flushQueue() {
        if (edgeCount >= 4) {
            for (int i = 0; i < 4; ++i) {
                int randomMod = randomMod(edgeCount);
                while (edgeStart[randomMod] == -1) {
                    randomMod = randomMod(edgeCount);
                }
                spawnEffect((byte)13, edgeStart[randomMod], edgeEnd[randomMod], i);
                edgeStart[randomMod] = -1;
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
        AppTHQblob.faceCount = AppTHQblob.menuClock.time;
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
        AppTHQblob.level = new Chaser((byte)0, -1);
    }

    public static final void onRoundStart() {
        Chaser.flashLayer(0, 192, 8);
        Chaser.flashLayer(1, 192, 8);
        // Capped at 3.
        ++AppTHQblob.levelWidth;
        if (AppTHQblob.levelWidth == 4) {
            AppTHQblob.levelWidth = 3;
        }
    }

    public static final void onRoundTick() {
        boolean b = false;
        if (AppTHQblob.levelWidth > 0) {
            --AppTHQblob.levelWidth;
            b = true;
        }
        if (AppTHQblob.levelHeight == 8 && (AppTHQblob.mapHeight == -1 || AppTHQblob.pathActive || AppTHQblob.pathLoop)) {
            setTool(1);
            b = true;
        }
        // The mode is always reset to 7. The layers flash only when the combo or the tool changed.
        AppTHQblob.levelHeight = 7;
        if (b) {
            Chaser.flashLayer(0, 192, 8);
            Chaser.flashLayer(1, 192, 8);
        }
        // The chain moves from state 3 to 4 only once the combo has run out.
        if (AppTHQblob.levelWidth == 0 && AppTHQblob.blobMoving && AppTHQblob.blobIndex == 3) {
            showMessageById(false, 139, false);
            AppTHQblob.blobIndex = 4;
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
        AppTHQblob.tutorialTimer = 0;
        for (int j = 0; j < 17; ++j) {
            AppTHQblob.levelProgress[j] = 0;
            // retryCount is the sum of the targets of all 17 indices, times 1000.
            AppTHQblob.tutorialTimer += getFrameValue(8, j, 3) * 1000;
        }
        for (int k = 0; k < 5; ++k) {
            AppTHQblob.slotLevels[k] = -1;
            AppTHQblob.slotScores[k] = 0;
        }
        AppTHQblob.pointerX = 0;
        AppTHQblob.pointerY = 0;
        AppTHQblob.slotCount = 0;
        AppTHQblob.selectedWorld = -1;
        AppTHQblob.selectedLevel = -1;
        AppTHQblob.tutorialDone = false;
    }

    /**
     * n is a column from 0 to 3.
     */
    public static final boolean checkCell(int n) {
        if (slotCount == 1) {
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
                if (AppTHQblob.slotCount == 1) {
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
     * intsE[0] is overwritten only after scoring, with the final goalCount.
     */
    public static final void finishRound(final boolean b) {
        if (AppTHQblob.menuX != 0) {
            releaseBuffers();
            AppTHQblob.menuX = 0;
            AppTHQblob.menuClock.resume();
        }
        if (AppTHQblob.slotCount == 2 && AppTHQblob.musicPlaying) {
            shiftHistory();
        }
        scoreRound(b);
        if (AppTHQblob.musicPlaying || b) {
            if (AppTHQblob.slotCount == 1) {
                AppTHQblob.totalScore += AppTHQblob.bestScore;
                if (!b) {
                    AppTHQblob.tutorialDone = true;
                    // Advances through a 4x4 grid in row order. Past the last cell drawLocked is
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
                if (AppTHQblob.slotCount == 0) {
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
            if (AppTHQblob.soundBank[n2] < AppTHQblob.soundBank[i]) {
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
        final boolean earned = (AppTHQblob.levelProgress[n] & n3) == n3;
        if ((AppTHQblob.numberY & n3) == n3 && AppTHQblob.messageQueue[AppTHQblob.messageIndex] < n2) {
            return false;
        }
        return earned;
    }

    public static final boolean isBitSet(final int n) {
        final int n2 = 1 << n;
        if ((AppTHQblob.numberY & n2) == n2) {
            return true;
        }
        return false;
    }
}
