package unnamed;

import java.io.DataInputStream;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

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
    public static final String[] texts = new String[286];
    /**
     * Pairs one-to-one with texts, 286 entries each.
     */
    private static final int[] textOffsets = new int[286];
    private static String loadedText;
    public static final int[] sineTable = new int[129];
    public static int[] counters;
    public static final byte[] data;
    public static DataInputStream inputStream;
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
            resetSettings();
            return;
        }
        if (name.equals("blobgd")) {
            resetGameData();
            resetExtraData();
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
                hasProgress = readFlag(bytes, pos);
                pos++;
            }
            musicOption = readFlag(bytes, pos);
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
                resetExtraData();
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
                pos = writeFlag(bytes, pos, hasProgress);
            }
            int written;
            // One byte holds musicOption, then the stage is narrowed to a byte, so a stage outside
            // -128..127 wraps.
            int sectionStart = written = writeByte(bytes, writeFlag(bytes, pos, musicOption), (byte) getCurrentStage());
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
        score = getDefaultScore();
        readBoolean(true);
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
}
