package unnamed;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQblob extends MIDlet implements Runnable {

    public static boolean active;
    public static int score;
    public static AppTHQblob instance;
    public static int cursorX;
    public static int cursorY;
    private static int bitState;
    private static int[] cursorSlots = {-1, -1, -1};
    public static final String[] strings = new String[286];
    private static final int[] stringOffsets = new int[286];
    public static final byte[] data;
    public static int loadPosition;
    public static final int configValue;
    public static Image image;
    public static StringBuffer textBuffer;
    public static int tickCount;
    public static boolean demoMode;
    public static String demoUrl;
    public static boolean demoExpired;
    public static int cameraY;
    public static boolean messagePending;
    public static boolean messageInstant;
    public static boolean messageLocked;
    public static String buildName;
    public static int cursorIndex;
    public static int colorIndex;
    public static String currentText;
    public static String queuedText;
    public static int clockTicks;
    public static int keyState;
    public static String lastMessage;
    public static boolean lowTimeWarned;
    public static int[] slotValues;
    public static byte[] actorX;
    public static byte[] actorY;
    public static boolean[] actorActive;
    public static byte[] actorKind;
    public static int actorCount;
    public static int focusedActor;
    public static byte[] pairFirst;
    public static byte[] pairSecond;
    public static int[] angles;
    public static int[] moveScores;
    public static int[] moveBonusTimes;
    public static byte[] moveTextIds;
    public static byte[] failTextIds;
    public static byte[] successTextIds;
    public static byte[] tileGroups;
    public static byte[][] byteRows;
    public static byte[] targetTiles;
    public static byte[] targetCounts;
    public static byte[] targetKinds;
    public static byte[] counterIndices;
    public static byte[] moveParams;
    public static byte[] counterGoals;
    public static byte[] tileGoals;
    public static byte[] moveTypes;
    public static int currentMove;
    public static int finishedMove;
    public static int moveStartTime;
    public static boolean moveDone;
    public static boolean moveFailed;
    public static int moveStep;
    public static int moveProgress;
    public static int moveTimeLeft;
    public static String remainingText;
    public static int moveTotal;
    public static boolean moveTimeWarned;
    public static int comboCount;
    public static int goalCount;
    public static String currentLevelName;
    public static String maxText;
    public static int lastHitTime;
    public static int lastComboTime;
    public static int comboScore;
    public static String comboText;
    public static int comboMult;
    public static boolean[] boolPlayed;
    public static boolean[] boolHit;
    public static boolean bonusFlag;
    public static boolean extraFlag;
    public static int[] levelScores;
    public static int[] levelTargets;
    public static int[][] grid;
    public static int chainCount;
    public static Renderer renderer;
    public static int currentMode;
    public static int offsetX;
    public static int offsetY;
    public static int tileTotal;
    public static byte[] tileBytes;
    public static int tileIndex;
    public static byte[] tileFlags;
    public static int mapWidth;
    public static int mapHeight;
    public static int scrollX;
    public static int scrollY;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int coinsCollected;
    public static int doneCount;
    public static byte[] buffCounts;
    public static String infoText;
    public static boolean autoTimer;
    public static int maxPoints;
    public static boolean allPlaced;
    public static int roundCount;
    public static int[][] pointTable;
    public static int markerCount;
    public static int blinkPhase;
    public static boolean textReady;
    public static Clock clock;
    public static boolean running;
    public static boolean soundOn;
    public static String currentMessage;
    public static String titleText;
    public static boolean musicOn;
    public static boolean vibrateOn;

    public static String getDemoText() {
        // Text 115 is used once the demo has expired and 114 before. The demo URL fills
        // placeholder 0.
        setText(getString(AppTHQblob.demoExpired ? 115 : 114));
        replaceArgPlaceholder(AppTHQblob.textBuffer, 0, AppTHQblob.demoUrl);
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
        running = false;
    }

    public static final void loadDemoProperties() {
        String v;
        // Demo mode is on only when the property is present and, once trimmed, equals "TRUE"
        // exactly, case included.
        AppTHQblob.demoMode = (v = AppTHQblob.instance.getAppProperty("Demo-Mode")) != null && "TRUE".equals(v.trim());
        AppTHQblob.demoUrl = AppTHQblob.instance.getAppProperty("Demo-URL");
    }

    public static int getVersion() {
        return getStreamPos();
    }

    public static String getIconName(int i) { return getIconNames()[i]; }

    public static final void showMenuItem(int i) {
        // A zero direction leaves the menu unchanged.
        if ((i = dirX(i)) != 0) {
            AppTHQblob.cameraY = stepIndex(AppTHQblob.cameraY, 2, true, i);
            getSelectedItem().append(getMenuText());
            setDirty(true);
        }
    }

    public static String getMenuText() {
        return AppTHQblob.getString(0x63 + AppTHQblob.cameraY);
    }

    public static final void resetPending() {
        AppTHQblob.buildName = null;
        AppTHQblob.messagePending = false;
        AppTHQblob.currentText = null;
        AppTHQblob.queuedText = null;
        AppTHQblob.cursorIndex = 0;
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
        AppTHQblob.messageInstant = flag;
        AppTHQblob.buildName = s;
        AppTHQblob.cursorIndex = getTime() + 0;
    }

    public static final boolean checkPending() {
        // A queued status is promoted only after the current one has expired, and its 2500 ms
        // window restarts from now.
        if (AppTHQblob.queuedText != null && !isStatusBusy()) {
            AppTHQblob.currentText = AppTHQblob.queuedText;
            AppTHQblob.colorIndex = AppTHQblob.clock.now;
            AppTHQblob.queuedText = null;
        }
        // A pending message fires once getTime() passes the stored time. It plays sound 0x47 and
        // reports true only on that call.
        if (AppTHQblob.messagePending && getTime() > AppTHQblob.cursorIndex) {
            queueSound(0x47);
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
        if (!isStatusBusy() || AppTHQblob.currentText.startsWith(s.substring(0, 5))) {
            AppTHQblob.currentText = s;
            AppTHQblob.colorIndex = AppTHQblob.clock.now;
        } else if (!(AppTHQblob.queuedText != null && AppTHQblob.clockTicks > i)) {
            AppTHQblob.queuedText = s;
        }
    }

    // a status text stays on screen for 2500 ms
    public static final boolean isStatusBusy() {
        return AppTHQblob.currentText != null && AppTHQblob.colorIndex + 2500 > AppTHQblob.clock.now;
    }

    public static String getPendingText() {
        return AppTHQblob.buildName;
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
            AppTHQblob.keyState += i;
        } else {
            AppTHQblob.keyState = i;
        }
        // The time is clamped at zero. The under-60000 warning is shown only once until
        // lowTimeWarned is cleared.
        AppTHQblob.keyState = max(AppTHQblob.keyState, 0);
        if (AppTHQblob.keyState < 60000 && !AppTHQblob.lowTimeWarned) {
            showStatusById(0x99, 3);
            AppTHQblob.lowTimeWarned = true;
        }
        if (!AppTHQblob.autoTimer && AppTHQblob.keyState <= 0) {
            markStartTime();
            AppTHQblob.autoTimer = false;
        }
        AppTHQblob.lastMessage = formatTime(AppTHQblob.keyState);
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
        if (AppTHQblob.slotValues == null) {
            AppTHQblob.slotValues = new int[12];
            AppTHQblob.actorX = new byte[12];
            AppTHQblob.actorY = new byte[12];
            AppTHQblob.actorActive = new boolean[12];
            AppTHQblob.actorKind = new byte[12];
            AppTHQblob.pairFirst = new byte[8];
            AppTHQblob.pairSecond = new byte[8];
        }
        int i = 0;
        for (; i < 12; i++) {
            AppTHQblob.slotValues[i] = -1;
        }
        for (i = 0; i < 8; i++) {
            AppTHQblob.pairFirst[i] = -1;
            AppTHQblob.pairSecond[i] = -1;
        }
        AppTHQblob.actorCount = 0;
        AppTHQblob.focusedActor = -1;
    }

    /**
     * The record is a count byte followed by that many first/second byte pairs. The count must not
     * exceed 8, the pair array size. For a count of 2, five bytes are read and the result is i +
     * 5.
     */
    public static final int readSlotData(int i) {
        byte byte0 = AppTHQblob.data[i++];
        for (int j = 0; j < byte0; j++) {
            AppTHQblob.pairFirst[j] = AppTHQblob.data[i++];
            AppTHQblob.pairSecond[j] = AppTHQblob.data[i++];
        }
        return i;
    }

    public static final void addSlotAt(int i, int j, boolean flag, int k) {
        // Active slots are cleared first. Then the scan adds a single slot at the first tile equal
        // to i, going column by column.
        clearSlots(true);
        for (int l = 0; l < AppTHQblob.mapWidth; l++) {
            for (int i1 = 0; i1 < AppTHQblob.mapHeight; i1++) {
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
        if (AppTHQblob.actorCount >= 12) {
            return;
        }
        if (k == 0xf712ae) {
            AppTHQblob.focusedActor = AppTHQblob.actorCount;
        }
        AppTHQblob.slotValues[AppTHQblob.actorCount] = k;
        AppTHQblob.actorX[AppTHQblob.actorCount] = (byte) i;
        AppTHQblob.actorY[AppTHQblob.actorCount] = (byte) j;
        AppTHQblob.actorActive[AppTHQblob.actorCount] = flag;
        AppTHQblob.actorKind[AppTHQblob.actorCount] = (byte) l;
        AppTHQblob.actorCount++;
    }

    public static final void removeSlotAt(int i, int j) {
        for (int k = 0; k < AppTHQblob.actorCount; k++) {
            if (AppTHQblob.actorX[k] != i || AppTHQblob.actorY[k] != j) {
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
        if (AppTHQblob.focusedActor > i) {
            AppTHQblob.focusedActor--;
        }
        int j = i;
        for (; j + 1 < AppTHQblob.actorCount; j++) {
            AppTHQblob.slotValues[j] = AppTHQblob.slotValues[j + 1];
            AppTHQblob.actorX[j] = AppTHQblob.actorX[j + 1];
            AppTHQblob.actorY[j] = AppTHQblob.actorY[j + 1];
            AppTHQblob.actorActive[j] = AppTHQblob.actorActive[j + 1];
            AppTHQblob.actorKind[j] = AppTHQblob.actorKind[j + 1];
        }

        AppTHQblob.slotValues[AppTHQblob.actorCount - 1] = -1;
        AppTHQblob.actorCount--;
    }

    public static final void clearSlots(boolean flag) {
        int i = 0;
        // i is not advanced after a removal, because the next entry has shifted into position i.
        // With flag false every slot is removed, and with flag true only active ones are.
        do {
            if (i >= AppTHQblob.actorCount) {
                return;
            }
            if (!flag || AppTHQblob.actorActive[i]) {
                removeSlot(i);
            } else {
                i++;
            }
        } while (true);
    }

    public static final void initMoves() {
        if (AppTHQblob.angles == null) {
            AppTHQblob.angles = new int[8];
            AppTHQblob.moveScores = new int[8];
            AppTHQblob.moveBonusTimes = new int[8];
            AppTHQblob.moveTextIds = new byte[8];
            AppTHQblob.failTextIds = new byte[8];
            AppTHQblob.successTextIds = new byte[8];
            AppTHQblob.tileGroups = new byte[8];
            AppTHQblob.byteRows = new byte[8][];
            AppTHQblob.targetTiles = new byte[8];
            AppTHQblob.targetCounts = new byte[8];
            AppTHQblob.targetKinds = new byte[8];
            AppTHQblob.counterIndices = new byte[8];
            AppTHQblob.moveParams = new byte[8];
            AppTHQblob.counterGoals = new byte[4];
            AppTHQblob.tileGoals = new byte[4];
            AppTHQblob.moveTypes = new byte[8];
        }
        int i = 0;
        for (; i < 8; i++) {
            // A type of -1 marks a move slot as unused.
            AppTHQblob.moveTypes[i] = -1;
        }
        for (i = 0; i < 4; i++) {
            AppTHQblob.counterGoals[i] = 0;
        }
        for (i = 0; i < 4; i++) {
            AppTHQblob.tileGoals[i] = 0;
        }
        AppTHQblob.currentMove = -1;
        AppTHQblob.moveStartTime = -1;
        AppTHQblob.moveDone = false;
        AppTHQblob.remainingText = null;
        AppTHQblob.moveStep = -1;
        AppTHQblob.moveProgress = 0;
        AppTHQblob.moveTotal = 0;
    }

    /**
     * j is the move number from 1 to 8 and is stored in slot j - 1. markMove then looks for tile
     * 37 + slot, so move 1 uses tile 37.
     */
    public static final void addMove(int i, int j, int k, int l, int i1, int j1, int k1, int l1, int i2, byte abyte0[], int j2, int k2, int l2, int i3, int j3) {
        int slot = j - 1;
        AppTHQblob.moveTypes[slot] = (byte) i;
        AppTHQblob.angles[slot] = k;
        AppTHQblob.moveScores[slot] = l;
        AppTHQblob.moveBonusTimes[slot] = i1;
        AppTHQblob.moveTextIds[slot] = (byte) j1;
        AppTHQblob.failTextIds[slot] = (byte) k1;
        AppTHQblob.successTextIds[slot] = (byte) l1;
        AppTHQblob.tileGroups[slot] = (byte) i2;
        AppTHQblob.byteRows[slot] = abyte0;
        AppTHQblob.targetTiles[slot] = (byte) j2;
        AppTHQblob.targetCounts[slot] = (byte) k2;
        AppTHQblob.targetKinds[slot] = (byte) l2;
        AppTHQblob.counterIndices[slot] = (byte) i3;
        AppTHQblob.moveParams[slot] = (byte) j3;
        markMove(37 + slot);
        AppTHQblob.moveTotal++;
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
        // A new move is not started while another one still holds moveStartTime.
        if (AppTHQblob.moveStartTime == -1) {
            AppTHQblob.currentMove = i;
            String s = formatTime(AppTHQblob.angles[AppTHQblob.currentMove]);
            byte byte0 = AppTHQblob.moveTypes[AppTHQblob.currentMove];
            setTextFromId(156 + AppTHQblob.moveTextIds[i]);
            if (byte0 == 2 || byte0 == 1) {
                // Type 2 shows its hit count. Type 1 shows tileGoals indexed by targetTiles - 29,
                // so targetTiles must lie in 29..32. Placeholder 1 holds the kind name and 2 the
                // time limit.
                replaceArgPlaceholder(AppTHQblob.textBuffer, 0, String.valueOf(byte0 == 2 ? AppTHQblob.targetCounts[AppTHQblob.currentMove] : AppTHQblob.tileGoals[AppTHQblob.targetTiles[AppTHQblob.currentMove] - 29]));
                replaceArgPlaceholder(AppTHQblob.textBuffer, 1, getString(82 + AppTHQblob.targetKinds[AppTHQblob.currentMove]));
            }
            replaceArgPlaceholder(AppTHQblob.textBuffer, 2, s);
            if (byte0 == 3) {
                // counterIndices values are stored offset by 85, so they must lie in 85..88 to
                // index the four counter goals.
                replaceArgPlaceholder(AppTHQblob.textBuffer, 3, String.valueOf(AppTHQblob.counterGoals[AppTHQblob.counterIndices[AppTHQblob.currentMove] - 85]));
            }
            showMessage(true, AppTHQblob.textBuffer.toString(), false);
            AppTHQblob.renderer.reset();
        }
    }

    public static final void onMoveHit() {
        AppTHQblob.assignSample(1, ((Actor) AppTHQblob.renderer).position);
        // moveStep starts at -1, and the check looks at the entry after the current step. The move
        // finishes at the last of the eight entries or at a -1 terminator.
        if (AppTHQblob.moveStep >= 7 || AppTHQblob.byteRows[AppTHQblob.currentMove][AppTHQblob.moveStep + 1] == -1) {
            finishMove();
        }
        AppTHQblob.moveStep++;
    }

    public static final void onMoveStep() {
        if (AppTHQblob.moveFailed || AppTHQblob.moveDone) {
            return;
        }
        AppTHQblob.moveProgress++;
        // The counter move finishes only when progress equals the goal exactly. Otherwise the
        // remaining count is shown.
        if (AppTHQblob.moveProgress == AppTHQblob.counterGoals[AppTHQblob.counterIndices[AppTHQblob.currentMove] - 85]) {
            finishMove();
            return;
        } else {
            showStatus(formatIdWithValue(0x95, AppTHQblob.counterGoals[AppTHQblob.counterIndices[AppTHQblob.currentMove] - 85] - AppTHQblob.moveProgress), 1);
            return;
        }
    }

    public static final void finishMove() {
        // A move that already failed can no longer succeed.
        if (AppTHQblob.moveFailed) {
            return;
        }
        // moveStartTime restarts here to time the 2500 ms result display in updateMove.
        AppTHQblob.moveDone = true;
        AppTHQblob.moveStartTime = getTime();
        // Without a success text the bonus time and score are shown at once as a status. Otherwise
        // they are added to the deferred message built by buildMoveText.
        if (AppTHQblob.successTextIds[AppTHQblob.currentMove] == -1) {
            String s = formatTime(AppTHQblob.moveBonusTimes[AppTHQblob.currentMove]);
            setTextFromId(0x93);
            if (AppTHQblob.moveScores[AppTHQblob.currentMove] > 0) {
                AppTHQblob.textBuffer.append(getString(255));
            } else {
                AppTHQblob.textBuffer.append(getString(254));
            }
            replaceArgPlaceholder(AppTHQblob.textBuffer, 0, s);
            replaceArgPlaceholder(AppTHQblob.textBuffer, 1, String.valueOf(AppTHQblob.moveScores[AppTHQblob.currentMove]));
            showStatus(AppTHQblob.textBuffer.toString(), 3);
        } else {
            showStatusById(0x93, 3);
        }
        clearSlots(true);
        // A tile group of -1 means no tiles are activated.
        if (AppTHQblob.tileGroups[AppTHQblob.currentMove] != -1) {
            activateTiles(0x15 + AppTHQblob.tileGroups[AppTHQblob.currentMove] - 1);
        }
        setTool(AppTHQblob.currentMode != 8 ? 1 : 3);
        AppTHQblob.moveTotal--;
    }

    public static final void cancelMove() {
        // A move that already succeeded can no longer fail.
        if (AppTHQblob.moveDone) {
            return;
        }
        AppTHQblob.moveFailed = true;
        AppTHQblob.moveStartTime = getTime();
        showStatusById(0x94, 2);
        clearSlots(true);
        setTool(AppTHQblob.currentMode != 8 ? 1 : 3);
    }

    public static final void updateMove() {
        if (AppTHQblob.moveStartTime != -1) {
            // The timer only advances on calls where blinkPhase is odd.
            if ((AppTHQblob.blinkPhase & 1) == 1) {
                int i = getTime();
                AppTHQblob.moveTimeLeft = AppTHQblob.angles[AppTHQblob.currentMove] - (i - AppTHQblob.moveStartTime);
                // The warning fires once, when less than a quarter of the limit is left. For
                // example, a 40000 ms limit warns below 10000.
                if (!AppTHQblob.moveTimeWarned && AppTHQblob.moveTimeLeft < AppTHQblob.angles[AppTHQblob.currentMove] >> 2) {
                    showStatusById(0x99, 2);
                    AppTHQblob.moveTimeWarned = true;
                }
                if (AppTHQblob.moveTimeLeft <= 0) {
                    AppTHQblob.moveTimeLeft = 0;
                    if (!AppTHQblob.moveFailed && !AppTHQblob.moveDone) {
                        cancelMove();
                        return;
                    }
                }
                // After a success or failure the result stays up for 2500 ms, timed from the
                // moveStartTime that finishMove or cancelMove set. Until then only the
                // remaining-time text is refreshed.
                if (!((AppTHQblob.moveDone || AppTHQblob.moveFailed) && i - AppTHQblob.moveStartTime > 2500)) {
                    AppTHQblob.remainingText = formatTime(AppTHQblob.moveTimeLeft);
                    return;
                }
                AppTHQblob.finishedMove = AppTHQblob.currentMove;
                if (AppTHQblob.moveDone) {
                    if (AppTHQblob.successTextIds[AppTHQblob.finishedMove] != -1) {
                        showMessage(false, buildMoveText(), false);
                    }
                    unmarkMove(37 + AppTHQblob.currentMove);
                } else if (AppTHQblob.failTextIds[AppTHQblob.currentMove] != -1) {
                    showMessageById(false, 0x9c + AppTHQblob.failTextIds[AppTHQblob.currentMove], false);
                }
                AppTHQblob.moveStartTime = -1;
                AppTHQblob.moveFailed = false;
                return;
            }
        } else if (AppTHQblob.moveDone) {
            AppTHQblob.moveDone = false;
            addScore(AppTHQblob.moveScores[AppTHQblob.finishedMove], false);
            addTime(AppTHQblob.moveBonusTimes[AppTHQblob.finishedMove], true);
        }
    }

    public static final void onCellHit(int i, int j, int k) {
        // Hits count only while a move runs and is still unresolved.
        if (AppTHQblob.moveStartTime == -1 || AppTHQblob.moveDone || AppTHQblob.moveFailed) {
            return;
        }
        if (AppTHQblob.moveTypes[AppTHQblob.currentMove] == 2 && k == AppTHQblob.targetKinds[AppTHQblob.currentMove]) {
            AppTHQblob.moveProgress++;
            if (AppTHQblob.moveProgress == AppTHQblob.targetCounts[AppTHQblob.currentMove]) {
                finishMove();
                return;
            }
            if (AppTHQblob.moveDone) {
                return;
            }
        } else {
            byte byte0;
            // A type 1 hit must land on the target tile. The tile then gets its high bit set so it
            // cannot be counted again, and its slot is removed.
            if (AppTHQblob.moveTypes[AppTHQblob.currentMove] != 1 || (byte0 = getTile(i, j)) != AppTHQblob.targetTiles[AppTHQblob.currentMove]) {
                return;
            }
            AppTHQblob.moveProgress++;
            setTile(i, j, (byte) (byte0 | 0xffffff80));
            removeSlotAt(i, j);
            if (AppTHQblob.moveProgress == AppTHQblob.targetCounts[AppTHQblob.currentMove]) {
                finishMove();
                return;
            }
        }
        showStatus(formatIdWithValue(0x95, AppTHQblob.targetCounts[AppTHQblob.currentMove] - AppTHQblob.moveProgress), 1);
    }

    public static final boolean isMoveAt(int i) {
        if (AppTHQblob.moveStartTime != -1) {
            // Type 0 matches only its current step, while any other running move type matches
            // every index.
            if (AppTHQblob.moveTypes[AppTHQblob.currentMove] == 0) {
                if (i == AppTHQblob.moveStep) {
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
        if (AppTHQblob.moveBonusTimes[AppTHQblob.finishedMove] > 0) {
            String s1 = formatTime(AppTHQblob.moveBonusTimes[AppTHQblob.finishedMove]);
            setTextFromId(0xf3);
            replaceArgPlaceholder(AppTHQblob.textBuffer, 0, s1);
            s = AppTHQblob.textBuffer.toString();
        }
        String s2 = "";
        if (AppTHQblob.moveScores[AppTHQblob.finishedMove] > 0) {
            s2 = formatIdWithValue(0xf4, AppTHQblob.moveScores[AppTHQblob.finishedMove]);
        }
        setTextFromId(156 + AppTHQblob.successTextIds[AppTHQblob.finishedMove]);
        AppTHQblob.textBuffer.append(s);
        AppTHQblob.textBuffer.append(s2);
        return AppTHQblob.textBuffer.toString();
    }

    public static final void initScores() {
        AppTHQblob.comboCount = 0;
        // The arrays are allocated only on first use, and later calls just reset their contents.
        if (AppTHQblob.boolPlayed == null) {
            AppTHQblob.boolPlayed = new boolean[16];
        }
        if (AppTHQblob.boolHit == null) {
            AppTHQblob.boolHit = new boolean[16];
        }
        if (AppTHQblob.levelScores == null) {
            AppTHQblob.levelScores = new int[17];
            AppTHQblob.levelTargets = new int[17];
            AppTHQblob.grid = new int[2][20];
        }
        for (int i = 0; i < 20; i++) {
            for (int j = 0; j < 2; j++) {
                // Table values are scaled: grid entries by 1000 and level targets below by 10000.
                // For example, a table value of 3 becomes 3000 in the grid.
                AppTHQblob.grid[j][i] = tableValue(9, i, 0 + j) * 1000;
            }

        }

        for (int j = 0; j < 16; j++) {
            AppTHQblob.boolPlayed[j] = false;
            AppTHQblob.boolHit[j] = false;
        }

        AppTHQblob.bonusFlag = false;
        AppTHQblob.chainCount = 0;
        for (int k = 0; k < 17; k++) {
            AppTHQblob.levelScores[k] = 0;
            AppTHQblob.levelTargets[k] = tableValue(8, k, 0) * 10000;
        }

        AppTHQblob.extraFlag = false;
        resetScores();
    }

    public static final void resetScores() {
        AppTHQblob.goalCount = 0;
        AppTHQblob.currentLevelName = String.valueOf(AppTHQblob.goalCount);
        AppTHQblob.maxText = String.valueOf(AppTHQblob.maxPoints);
        for (int i = 0; i < 16; i++) {
            AppTHQblob.boolHit[i] = false;
        }

        AppTHQblob.comboScore = 0;
        AppTHQblob.comboText = null;
        AppTHQblob.lastComboTime = -1;
        AppTHQblob.comboMult = 0;
        AppTHQblob.lastHitTime = -1;
    }

    public static final void addScore(int i, boolean flag) {
        int j = getTime();
        if (flag) {
            // hits less than 750 ms apart build a combo multiplier
            if (AppTHQblob.lastHitTime != -1 && AppTHQblob.lastHitTime + 750 > j) {
                AppTHQblob.comboMult++;
                int k;
                // The multiplier is comboMult + 1, so a second quick hit doubles the score. Values
                // 6 to 9 fall back to 5, and 10 or more become 10. For example, k = 7 gives 5 and
                // k = 12 gives 10.
                if ((k = AppTHQblob.comboMult + 1) > 5) {
                    k = k < 10 ? 5 : 10;
                }
                i *= k;
                showStatus(formatIdWithValue(0x9b, k), 0);
            } else {
                AppTHQblob.comboMult = 0;
            }
            AppTHQblob.lastHitTime = j;
        }
        // The running combo total restarts when more than 1000 ms have passed since the last score
        // was added.
        if (AppTHQblob.lastComboTime == -1 || AppTHQblob.lastComboTime + 1000 < j) {
            AppTHQblob.comboScore = 0;
        }
        AppTHQblob.comboScore += i;
        AppTHQblob.comboText = String.valueOf(AppTHQblob.comboScore);
        AppTHQblob.lastComboTime = j;
        int l = 0;
        // The old and new totals are taken as whole percentages of maxPoints, which must not be
        // zero. For example, with maxPoints 2000, going from 150 to 550 is 7 to 27, which crosses
        // the 10 and 25 marks.
        int i1 = AppTHQblob.goalCount * 100 / AppTHQblob.maxPoints;
        int j1 = (AppTHQblob.goalCount + i) * 100 / AppTHQblob.maxPoints;
        AppTHQblob.goalCount += i;
        AppTHQblob.currentLevelName = String.valueOf(AppTHQblob.goalCount);
        AppTHQblob.maxText = String.valueOf(AppTHQblob.allPlaced ? 0 : max(AppTHQblob.maxPoints - AppTHQblob.goalCount, 0));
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
            replaceArgPlaceholder(AppTHQblob.textBuffer, 0, String.valueOf(AppTHQblob.goalCount));
            replaceArgPlaceholder(AppTHQblob.textBuffer, 1, String.valueOf(j));
            showStatus(AppTHQblob.textBuffer.toString(), 2);
            return;
        }
    }

    public static final int getLevelNumber() {
        return AppTHQblob.keyState / 100;
    }

    public static final int getStampRatio() {
        int i = 0;
        int j;
        // When every count is zero or below, the division is skipped and the ratio stays 0.
        if ((j = getMaxDailyHits()) > 0) {
            for (int k = 0; k < 7; k++) {
                i += (AppTHQblob.buffCounts[k] * 100) / j;
            }

        }
        // This averages each of the 7 counts as a percentage of the largest. The result is 0 when
        // nothing is collected or when doneCount is under 20 percent of coinsCollected. Otherwise
        // it is divided by 20, so an average of 60 gives 3.
        i /= 7;
        if (AppTHQblob.coinsCollected == 0 || (100 * AppTHQblob.doneCount) / AppTHQblob.coinsCollected < 20) {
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
            if (AppTHQblob.buffCounts[j] > byte0) {
                byte0 = AppTHQblob.buffCounts[j];
            }
        }

        return byte0;
    }
}
