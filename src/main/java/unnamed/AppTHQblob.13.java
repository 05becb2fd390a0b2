package unnamed;

import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet whose game state lives in static fields, so every helper below reads and writes shared
 * state rather than passing it around.
 */
public class AppTHQblob extends MIDlet implements Runnable {
    public static boolean active;
    public static int score;
    public static AppTHQblob instance;
    public static Graphics screenGraphics;
    public static int cursorX;
    public static int cursorY;
    public static int gameState;
    private static boolean[] enabledFlags = {true, true, true};
    public static final String[] stringTable = new String[286];
    public static DataInputStream resourceStream;
    public static int currentKey;
    private static short[][] palette;
    private static long randomSeed;
    public static int difficulty;
    private static int[] heights;
    public static final int[] sparkleColors;
    public static final int[] levelColors;
    public static Actor cursor;
    private static boolean paused;
    public static StringBuffer textBuffer;
    public static boolean demoMode;
    public static boolean cheatActivated;
    public static int cursorIndex;
    public static int colorIndex;
    public static int clockTicks;
    public static int keyState;
    public static int bonus;
    public static byte[] actorX;
    public static byte[] textBytes;
    public static int[] redLevels;
    public static int[] greenLevels;
    public static byte[] moveTiles;
    public static byte[] soundBytes;
    public static byte[] moveFlags;
    public static int currentMove;
    public static int moveStartTime;
    public static int goalCount;
    public static int[][] grid;
    public static int chainCount;
    public static int enemyCount;
    public static boolean[] specialUsed;
    public static byte[] specialColors;
    public static byte[] specialResults;
    public static final byte[][] messageData;
    public static Chaser renderer;
    public static int comboLevel;
    public static int currentMode;
    public static byte selectedSlot;
    public static boolean[] slotUnlocked;
    public static boolean[] slotVisible;
    public static byte[] slotValues;
    public static int[] slotScores;
    public static int[] colOffsets;
    public static byte[] objectMap;
    public static int mapWidth;
    public static int mapHeight;
    public static byte[] sparkleMap;
    public static int animTick;
    public static int enemyHits;
    public static int coinsCollected;
    public static int doneCount;
    public static byte[] buffCounts;
    public static int buffTimer;
    public static String hintText;
    public static byte[] buffLevels;
    public static int cursorCol;
    public static int cursorRow;
    private static int probedColor;
    public static boolean autoTimer;
    public static boolean soundActive;
    public static int lastTickTime;
    public static int maxPoints;
    public static int effectY;
    public static boolean allPlaced;
    public static int chainState;
    public static boolean tutorialActive;
    public static int tileSetOffset;
    public static int[][] board;
    public static int boardState;
    public static int blinkPhase;
    public static int bonusTimer;
    private static int accumulator;
    public static int gameTicks;
    public static boolean cheatsEnabled;
    public static boolean cheatUsed;
    public static int elapsed;
    public static int gameTime;
    public static final int cellSize;
    public static int minutes;
    public static int hintIndex;
    public static int maxTileY;
    public static int auxCounter;
    public static String currentMessage;

    /**
     * When userAction is false, board[x][y] is stamped with difficulty, and a cell already holding
     * that value is skipped. That visit mark is what stops the recursion through floodFill and
     * spreadFill from coming back to the same cell.
     */
    public static final void placeTile(int x, int y, int value, boolean userAction) {
        if (!userAction) {
            if (board[x][y] == difficulty) return;
            board[x][y] = difficulty;
        }
        if (userAction && currentMode != 7) {
            queueSlotCommand(7, ((Actor) renderer).position, currentMode);
        }

        int tileType = getTileType(x, y);
        // Tile types 33..36 are the four specials; tileType - 33 indexes the per-special arrays as
        // 0..3.
        boolean special = (tileType >= 33 && tileType <= 36);

        if (currentMode != 7) {
            int mode = currentMode;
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
            // run findRegionBounds again, which overwrites cursorCol and cursorRow before
            // replaceTiles needs the origin.
            int col = cursorCol;
            int row = cursorRow;
            byte old = getCellValue(cursorCol, cursorRow);
            int oldType = old & 7;
            // An origin already of the target type means nothing changes. This early return also
            // ends recursion into regions that are already converted.
            if (oldType == target) return;

            // Keeps the upper five flag bits and swaps the low three type bits. For example, old
            // 0x2B with target 2 gives 0x2A.
            int newValue = (old & 0xF8) | target;
            setCellType(cursorCol, cursorRow, target);

            // oldType cannot be 7 here because of the early return above. Clearing a cell costs
            // 100 points and takes it out of its buff bucket.
            if (target == 7) {
                if (userAction) {
                    addScore(-100, false);
                    enemyHits--;
                    buffCounts[oldType]--;
                    if (tutorialActive && chainState == 1) buffLevels[oldType]--;
                }
            } else if (userAction) {
                // Only a plain tile that turns a type-7 cell into a coloured one earns the 100
                // points.
                if (!special && oldType == 7) addScore(100, true);
                onCellHit(cursorCol, cursorRow, currentMode);
                // One cell moves from its old bucket (enemyHits for type 7, buffCounts otherwise)
                // into buffCounts[target], so the totals stay balanced.
                if (oldType == 7) enemyHits++;
                else buffCounts[oldType]--;
                buffCounts[target]++;
                if (tutorialActive && chainState == 1) buffLevels[target]++;
            }

            pushRecentCell(cursorCol, cursorRow, oldType);
            floodFill(cursorCol, cursorRow, cellType, fromFlag, newValue);
            replaceTiles(col, row, cellType, target);
            if (userAction) updateLeader();

            if (tutorialActive) {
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
                        if (sum > 0 && buffLevels[idx] > 0) mixed = true;
                        sum += buffLevels[idx];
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
     * doneCount counts cells whose type is not 7. Entering 7 decrements it, leaving 7 increments
     * it, and moves between other types leave it unchanged. Nothing is written if the type is
     * already equal.
     */
    private static final void setCellType(int x, int y, int type) {
        byte old;
        int oldType;
        if ((oldType = (old = getCellValue(x, y)) & 7) != type) {
            if (type == 7) {
                AppTHQblob.doneCount--;
            } else if (oldType == 7) {
                AppTHQblob.doneCount++;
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
        // Equals 20 + effectY, so effectY 3 targets object code 23.
        int target = 21 + effectY - 1;
        boolean placed = false;

        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                byte cell;
                if ((cell = objectMap[y * mapWidth + x]) == target || cell == 91) {
                    triggerChain(getObjectAt(x, y));
                }

                // Only the first 91 cell met in the column-by-column scan (x outer, y inner) gets
                // a slot.
                if (!placed && objectMap[y * mapWidth + x] == 91) {
                    addSlot(x, y, 16192174, false, -1);
                    placed = true;
                }
            }
        }

        // Set before the messages so that tick calls this method only once per level.
        allPlaced = true;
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
                if ((cell = objectMap[y * mapWidth + x]) == type) {
                    triggerChain(getObjectAt(x, y));
                }
            }
        }
    }

    public static final void updateTilesOfType(int type) {
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                byte cell;
                if ((cell = objectMap[y * mapWidth + x]) == type) {
                    // Odd codes from 21 (21, 23, ...) spawn effect 5 and even ones spawn effect 6,
                    // the two types triggerChain activates.
                    spawnEffect((byte) (5 + ((cell - 21) & 1)), x, y, -1);
                }
            }
        }
    }

    public static final void triggerChain(Actor actor) {
        boolean done = false;

        // Walk the actor list until the first effect of type 5 or 6
        while (!done && actor != null) {
            if (actor.type != 5 && actor.type != 6) {
                actor = actor.next();
            } else {
                Effect2 effect;
                (effect = (Effect2) actor).activate();
                done = true;
            }
        }
    }

    public static final int probeCell(int x, int y, int type) {
        // A special reports its stored result only until specialUsed marks it. probedColor is
        // updated only when the result is non-zero.
        if (type >= 33 && type <= 36 && !specialUsed[type - 33]) {
            probedColor = specialColors[type - 33];
            return specialResults[type - 33];
        } else {
            byte tile;
            if (moveStartTime != -1 && moveFlags[currentMove] == 1 && (tile = getTile(x, y)) == moveTiles[currentMove]) {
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
        if (tutorialActive) {
            return getString(134);
        } else {
            String status = formatTime(keyState);
            setTextFromId(251);
            replaceArgPlaceholder(textBuffer, 0, String.valueOf(maxPoints));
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
            if (best == 7 && buffCounts[i] > 0 || best != 7 && buffCounts[best] < buffCounts[i]) {
                best = i;
            }
        }

        if (best != 7) {
            // coinsCollected must be non-zero on this path, or the integer division throws
            // ArithmeticException.
            if ((pct = doneCount * 100 / coinsCollected) == 100 && doneCount < coinsCollected) {
                pct = 99;
            }

            setText(String.valueOf(pct));
            textBuffer.append("%");
            hintText = textBuffer.toString();
            buffTimer = best;
        } else {
            hintText = "0%";
        }

        buffTimer = best;
    }

    public static final void tick(boolean advance) {
        if (checkPending()) return;

        int now = nextRandom();
        int steps = 1;

        // Builds up how far the time since the last tick overran 60. Once it passes 60, the loop
        // runs 1 + accumulator / 60 catch-up steps, capped at 3. For example, 150 gives 3 steps.
        accumulator += now - bonusTimer - 60;

        if (accumulator > 60) {
            steps = clamp(1 + accumulator / 60, 1, 3);
            accumulator = 0;
        }

        if (advance) blinkPhase++;

        for (; steps > 0; steps--) {
            if (advance) {
                gameTime += 60;
                boardState++;
                updateMove();

                // Odd boardState values, so every second step, move 120 from the clock into bonus.
                if ((boardState & 1) == 1) {
                    bonus += 120;
                    addTime(-120, true);

                    // allPlaced guards checkLevelEnd so it runs once after goalCount reaches
                    // maxPoints.
                    if (!allPlaced && goalCount >= maxPoints) {
                        checkLevelEnd();
                    }
                }
            }

            // Sound is refreshed when more than 1500 has passed since lastTickTime, or on every
            // step while autoTimer is off.
            if (soundActive && (lastTickTime + 1500 < now || !autoTimer)) {
                soundData(70);
            }

            updateObjects();
            advanceTimers(getTime());
            updateInput();
        }

        chooseFocusObject();
        if (advance) moveViewport();
        bonusTimer = now;
    }

    public static final void updateInput() {
        renderer.update();

        // gameTicks counts consecutive settled updates. From the tenth onward, the anchor is
        // restored on every tick until the renderer moves again.
        if (!renderer.settled) {
            gameTicks = 0;
            Chaser.previousAngle = -1;
        } else if (++gameTicks >= 10) {
            renderer.restoreAnchor();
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
        cheatsEnabled = (property = ((MIDlet) instance).getAppProperty("Enable-Cheats")) != null
                && "TRUE".equals(property.trim());
    }

    public static void handleCheatCode(int code) {
        if (cheatsEnabled) {
            int state = getState();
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
                        soundData(70);
                    }

                    autoTimer = true;
                    break;
                case 17539:
                    addScore(20000, false);
                    break;
                case 22073:
                    addTime(5000, false);
                    break;
                case 26228:
                    cheatActivated = true;
                    break;
                case 26679:
                    if (state == 44) {
                        soundData(70);
                    }

                    autoTimer = false;
                    break;
                case 29254:
                    doneCount = coinsCollected;
                    break;
                case 29555:
                    comboLevel = 0;
                    currentMode = 7;
                    break;
                case 33891:
                    int amount;
                    // Grants ten thousand time units for each unit of the level's parameter 8.
                    addTime(amount = getLevelParam(8, getCurrentIndex(), 0) * 10000, false);
                    break;
                case 34387:
                    if (!demoMode) {
                        for (int slot = 0; slot < 16; slot++) {
                            slotUnlocked[slot] = true;
                            slotVisible[slot] = true;
                        }

                        resetSlots();
                    }
                    break;
                case 34663:
                    triggerCheat();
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
        return gameTime;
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
                int ringX = left - cellSize * (ring + 1);
                int ringY = top - cellSize * (ring + 1);
                int ringW = width + (cellSize << 1) * (ring + 1);
                int ringH = height + (cellSize << 1) * (ring + 1);
                // Each ring is drawn twice, one pixel apart, for a 2-pixel outline. Every further
                // ring grows by cellSize on each side.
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
        if (cursor != null) {
            int screenX = toScreenX(((Actor) cursor).position);
            int screenY = toScreenY(((Actor) cursor).position);
            int size = 30;
            int arrow;
            Graphics screen = screenGraphics;
            arrow = size;
            drawCursorCorners(screenX, screenY, false);

            if (Chaser.hasTarget()) {
                int phase;
                // Folds boardState & 15 into a triangle wave from 0 up to 7 and back. At phase 7,
                // size shrinks from 30 by (24 * 7) >> 3 = 21, down to 9.
                if ((phase = boardState & 15) > 7) {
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
                    drawWallTile(graphics, cellX, cellY, screenX, screenY, 1, 20 + tileSetOffset + shift, false);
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
                    drawWallTile(graphics, cellX, cellY, screenX, screenY, 9, 76 + tileSetOffset + shift, false);
                    break;
                case 10:
                    drawCornerTile(graphics, cellX, cellY, screenX, screenY, 10, 14, tileSetOffset + shift, false);
                    break;
                case 11:
                    spriteId = 12;
                    break;
                case 12:
                    drawWallTile(graphics, cellX, cellY, screenX, screenY, 12, 84 + tileSetOffset + shift, false);
                    break;
                case 13:
                case 15:
                default:
                    break;
                case 14:
                    drawCornerTile(graphics, cellX, cellY, screenX, screenY, 14, 10, tileSetOffset + shift, false);
            }

            if (spriteId != -1) {
                drawSpriteAt(graphics, spriteId + tileSetOffset + shift, screenX, screenY, extra);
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
            if ((tile = sparkleMap[cellY * mapWidth + cellX]) > 0) {
                // Bits 4..6 give the sparkle count and the low four bits index sparkleColors. For
                // example, 0x35 draws 3 sparkles in colour 5.
                drawSparkles(graphics, screenX, screenY, (tile & 112) >> 4, sparkleColors[tile & 15]);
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
}
