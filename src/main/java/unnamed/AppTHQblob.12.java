package unnamed;
import javax.microedition.midlet.MIDlet;

public class AppTHQblob extends MIDlet implements Runnable {
   public static boolean running;
   public static int mainState;
   public static int subState;
   private static int stepCounter;
   private static boolean[] settingsFlags = {true, true, true};
   public static final String[] stringTable = new String[286];
   public static final byte[] data;
   private static byte[] imageBuffer;
   private static long randomSeed;
   private static boolean flagG;
   private static boolean flagH;
   public static final int cameraX;
   public static final int sceneWidth;
   public static final int playerWidth;
   public static final int[] colorSetM;
   private static boolean flagQ;
   private static boolean flagR;
   public static StringBuffer textBuffer;
   public static int levelIndex;
   public static int numberD;
   public static int sceneHeight;
   public static int cursorY;
   public static int bonus;
   public static String lastMessage;
   public static boolean flagH5;
   public static byte[] bytesG;
   public static byte[] bytesQ;
   public static byte[] bytesR;
   public static int comboCount;
   public static int goalCount;
   public static String lastHintText;
   public static int levelCount;
   public static boolean[] boolPlayed;
   public static int[] columnLimits;
   public static int[] rowLimits;
   public static int[][] grid;
   public static int color_functionnum;
   public static int color_blendnum;
   public static final byte[][] messageData;
   public static int frameIndex;
   public static final int[] bitOffsets;
   public static Chaser renderer;
   public static int comboLevel;
   public static int currentMode;
   public static byte byteB;
   public static volatile int cursorRow2;
   public static volatile int cursorCol2;
   public static int dirX;
   public static int dirY;
   public static int checkpointX;
   public static int[] intsE;
   public static int activeSet;
   public static byte[] bytesX;
   public static boolean drawLocked;
   public static int scoreMode;
   public static int gridRows;
   public static int[] colOffsets;
   public static int cellH;
   public static byte[] bonusData;
   public static int bonusCount;
   public static int[] iconIds;
   public static byte[] bytesZ;
   public static int mapWidth;
   public static int mapHeight;
   public static byte[] bytesA4;
   public static int hitCount;
   public static int missCount;
   public static int chainCount2;
   public static int bestChain;
   public static int[] colorPalette;
   public static byte[] bytesB4;
   public static byte[] bytesC4;
   public static byte[][] byteRowsD;
   public static int paletteSize;
   public static int animTick;
   public static int coinsCollected;
   public static int enemyHits;
   public static byte[] buffCounts;
   public static int buffTimer;
   public static String hintText;
   public static byte[] buffLevels;
   public static int cursorCol;
   public static int cursorRow;
   public static boolean autoTimer;
   public static boolean flagP5;
   public static int lastTickTime;
   public static int effectX;
   public static int maxPoints;
   public static int effectY;
   public static int idleStart;
   public static boolean startEnabled;
   public static byte[] bytesF4;
   public static byte[] bytesG4;
   public static int entityCount;
   public static byte[] bytesH4;
   public static byte[] bytesI3;
   public static byte[] bytesJ3;
   public static byte[] bytesK3;
   public static byte[] bytesL3;
   public static int chainState;
   public static int chainTimer;
   public static boolean flagR4;
   public static int numberAL;
   public static int[][] board;
   public static int boardState;
   public static int blinkPhase;
   public static int bonusTimer;
   public static int gameTicks;
   public static boolean cheatUsed;
   public static int finalScore;
   public static byte[] bytesM3;
   public static int exitTick;

   /**
    * Placeholders take points, time, column limit, time limit, points, time. Time fields are
    * scaled by 10000 and point fields by 1000.
    */
   public static String buildStatusLine() {
      int index = getCurrentIndex();
      String scoreText = formatTime(readField(8, index, 0) * 10000);
      String timeLimitText = formatTime(rowLimits[index]);
      String bestText = formatTime(readField(8, index, 2) * 10000);
      loadText(227);
      replaceArgPlaceholder(textBuffer, 0, String.valueOf(readField(8, index, 1) * 1000));
      replaceArgPlaceholder(textBuffer, 1, scoreText);
      replaceArgPlaceholder(textBuffer, 2, String.valueOf(columnLimits[index]));
      replaceArgPlaceholder(textBuffer, 3, timeLimitText);
      replaceArgPlaceholder(textBuffer, 4, String.valueOf(readField(8, index, 3) * 1000));
      replaceArgPlaceholder(textBuffer, 5, bestText);
      return textBuffer.toString();
   }

   public static final int getProgressPercent() {
      // gridRows must be nonzero. For example, comboCount 3 and gridRows 4 gives 60, and anything
      // from 100 up is capped at 100.
      return min(100, comboCount * 80 / gridRows);
   }

   public static final int getScaledPercent() {
      // Rescales 0-100 to 0-256, so 50 gives 128.
      return (min(100, comboCount * 80 / gridRows) << 8) / 100;
   }

   public static final int countAllFlags() {
      int total = 0;

      // Counts bits 0-4 of the four entries after the row's base index, so the total is at most
      // 20.
      for (int row = 1; row <= 4; row++) {
         for (int i = 0; i < 5; i++) {
            if ((bytesX[(cursorRow2 << 2) + row] >> i & 1) == 1) {
               total++;
            }
         }
      }

      return total;
   }

   public static final int countFlagsAt(int index) {
      int count = 0;

      for (int i = 0; i < 5; i++) {
         if ((bytesX[index] >> i & 1) == 1) {
            count++;
         }
      }

      return count;
   }

   public static String getLabel2() {
      return getString(223 + dirX);
   }

   /**
    * The 11 slots are allocated on first use and reused afterwards. Kind -1 marks a slot as empty.
    */
   public static final void initSlots() {
      if (colOffsets == null) {
         colOffsets = new int[11];
         bonusData = new byte[11];
         iconIds = new int[11];
      }

      for (int i = 0; i < 11; i++) {
         bonusData[i] = -1;
         // Start values are staggered 5000 apart from an offset of 500, so slot 2 starts 10500
         // after the value nextRandom returned.
         iconIds[i] = nextRandom() + i * 5000 + 500;
      }

      cellH = -1;
      bonusCount = goalCount;
   }

   /**
    * Returns -1 when no slot holds the value. Passing -1 finds the first empty slot.
    */
   public static final int findSlot(int value) {
      for (int i = 0; i < 11; i++) {
         if (bonusData[i] == value) {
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
         if (bonusData[i] == -1) {
            bonusData[i] = kind;
            colOffsets[i] = value;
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
    * cellH must point at a filled slot, because initSlots leaves it at -1. Kinds up to 4 use fixed
    * text, 5 and 10 show the goal and time limit, 6-9 show a label with a value, and 11 and above
    * show a single value.
    */
   public static final String buildSlotText() {
      byte kind;
      if ((kind = bonusData[cellH]) <= 4) {
         loadText(250);
         textBuffer.append(getString(mapStatusId(bonusData[cellH])));
         return textBuffer.toString();
      } else if (kind != 5 && kind != 10) {
         if (bonusData[cellH] >= 11) {
            return formatIdWithValue(273, colOffsets[cellH]);
         } else {
            loadText(mapStatusId(bonusData[cellH]));
            int value = colOffsets[cellH];
            String label = textBuffer.toString();
            String valueText = formatIdWithValue(237, value);
            loadText(233);
            replaceArgPlaceholder(textBuffer, 0, label);
            replaceArgPlaceholder(textBuffer, 1, valueText);
            return textBuffer.toString();
         }
      } else {
         String statusText = formatTime(rowLimits[getCurrentIndex()]);
         loadText(mapStatusId(bonusData[cellH]));
         replaceArgPlaceholder(textBuffer, 0, String.valueOf(goalCount));
         replaceArgPlaceholder(textBuffer, 1, statusText);
         return textBuffer.toString();
      }
   }

   private static final int computeTimedValue(long span, int offset) {
      int part;
      // Grows from 0 to span over the two seconds following the first second after the slot's start time
      int progress = max((int) ((part = nextRandom() - iconIds[cellH] - 1000) * span / 2000L), 0);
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
      if ((kind = bonusData[cellH]) > 4 && kind != 10 && kind != 5) {
         int timed;
         if (kind >= 11) {
            timed = computeTimedValue(bonusCount, activeSet == 1 ? comboCount - bonusCount : sumRoundScores() - intsE[0]);
         } else {
            timed = computeTimedValue(colOffsets[cellH], bonusCount);
         }

         // Kinds 6-9 use text 234. Kind 11 uses 235 and kind 12 uses 236.
         String valueText = formatIdWithValue(234 + (kind >= 11 ? 1 + kind - 11 : 0), timed);
         String emptyText = "";
         loadText(233);
         replaceArgPlaceholder(textBuffer, 0, valueText);
         replaceArgPlaceholder(textBuffer, 1, emptyText);
         int sameMode;
         if (bonusData[cellH] >= 11
            && (activeSet == 2 || !drawLocked)
            && ((sameMode = scoreMode == byteB ? 1 : 0) != 0 || activeSet == 1 && !drawLocked)
            && isRecord(sameMode != 0 ? 0 : 1, sameMode != 0 ? sumRoundScores() - (intsE[0] - timed) : comboCount - (goalCount - timed))) {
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
      if (bytesZ == null) {
         bytesZ = new byte[4900];
         bytesA4 = new byte[4900];
      }

      if (buffCounts == null) {
         buffCounts = new byte[7];
         buffLevels = new byte[7];
      }

      if (bytesH4 == null) {
         bytesH4 = new byte[20];
         bytesI3 = new byte[20];
         bytesJ3 = new byte[20];
         bytesK3 = new byte[20];
         bytesL3 = new byte[20];
      }

      for (int i = 0; i < 7; i++) {
         buffCounts[i] = 0;
         buffLevels[i] = 0;
      }

      if (bytesF4 == null) {
         bytesF4 = new byte[16];
         bytesG4 = new byte[16];
      }

      for (int i = 0; i < 16; i++) {
         bytesF4[i] = -1;
         bytesG4[i] = -1;
      }

      autoTimer = false;
      flagP5 = false;
      gameTicks = 0;
      frameIndex = 0;
      chainState = 0;
      chainTimer = 0;
      initSlots2();
      coinsCollected = 0;
      numberAL = cursorRow2;
      // The scripted tile chain in handleTileEvent runs only on level index 0.
      flagR4 = getCurrentIndex() == 0;
      bonus = 0;
      // resetGameState has just set renderer to null, so this branch is always taken here.
      if (renderer == null) {
         createPlayer();
      }

      if (board == null) {
         board = new int[70][70];
      }
   }

   public static final void markStartTime() {
      // Only the first call after flagP5 is cleared records the start.
      if (!flagP5) {
         flagP5 = true;
         lastTickTime = nextRandom();
      }
   }

   /**
    * The sections are read back to back, each starting where the previous ended: size, cell data,
    * tile map, header, entities, slot data, then an opcode block. initLevelState must have
    * allocated the map arrays first.
    */
   public static final void loadLevel() {
      int index = getCurrentIndex();
      if (activeSet == 1) {
         if (!drawLocked) {
            checkpointX = index;
         }

         dirX = cursorRow2;
         dirY = cursorCol2;
      }

      readResourceRecord("/levels", index, false);
      int offset = 0;
      mapWidth = data[0];
      mapHeight = data[1];
      int tileRowEnd = readTileRow(2);
      comboLevel = 0;
      currentMode = 7;
      int tileMapEnd;
      int headerEnd;
      int entitiesEnd = readEntities(headerEnd = readLevelHeader(tileMapEnd = readTileMap(tileRowEnd)));
      initLevelObjects();
      int slotEnd;
      skipBlock(slotEnd = readSlotData(entitiesEnd));
      resetTimers();
      flushQueue();
      clearMarks();
      clearFlags();
      initRecentCells();
      startLevel();
   }

   public static final void applyEffect(int effectX, int effectY) {
      // The parameters shadow the fields of the same name, hence the class qualifier.
      AppTHQblob.effectX = effectX;
      AppTHQblob.effectY = effectY;
      int index = getCurrentIndex();
      int timeLimit;
      // A field value of 3 adds 30000.
      addTime(timeLimit = readField(8, index, 0) * 10000, false);
      maxPoints = readField(8, index, 1) * 1000;
      resetScores();
   }

   public static final int getCurrentIndex() {
      // Four columns per row, plus one when activeSet is not 0. For example, row 2, column 3,
      // activeSet 1 gives 8 + 3 + 1 = 12.
      return (cursorRow2 << 2) + cursorCol2 + (activeSet == 0 ? 0 : 1);
   }

   /**
    * Passable when there are no flags, when bit 0x40 is set, for values 1-12 or 94-96, or for 93
    * once comboLevel is above 0.
    */
   public static final boolean canPass(int flags, int value) {
      if (flags != 0 && (flags & 0x40) <= 0 && (value < 94 || value > 96) && (value < 1 || value > 12) && (value != 93 || comboLevel <= 0)) {
         return false;
      } else {
         return true;
      }
   }

   public static final void showMessage(int kind, int col, int row, boolean flag) {
      // Kinds 8 and 9 use sample 4, and all others use sample 5.
      assignSample(kind != 9 && kind != 8 ? 5 : 4, ((Actor) renderer).sample);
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
      // The start tile starts the timer once per level, and only after startEnabled is set.
      if ((cell = getTileType(col, row)) == 91 && startEnabled && !autoTimer) {
         markStartTime();
         autoTimer = true;
         return;
      }

      switch (cellFlags) {
         case 10:
            if (currentMode < 7) {
               assignSample(1, ((Actor) renderer).sample);
               revealArea(10, 14, col, row, comboLevel >= 2 ? 2 : 1);
            }
            break;
         // This returns before idleStart is reset below, so standing on this cell keeps the idle
         // timer running. Any other event clears it.
         case 12:
            updateIdleTimer();
            return;
         case 14:
            if (currentMode == 8) {
               revealArea(14, 10, col, row, comboLevel >= 2 ? 2 : 1);
            }
            break;
         default:
            break;
      }

      // Each tile advances chainState only from its one expected state. Reaching a tile out of
      // order does nothing.
      if (flagR4) {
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
                  showNotice(41, 15319296, true, -1);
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
      if (currentMode != 7) {
         byte oldValue;
         int masked;
         // Keep bits 4-6 of the old value, store the mode in the low bits and the combo level above them
         int packed = (masked = (oldValue = bytesA4[row * mapWidth + col]) & 0x70 | currentMode) | comboLevel + 1 << 4;
         // Worked value: old value 0, mode 8, comboLevel 1 gives 8 | (2 << 4) = 40. The old bits
         // 4-6 are ORed with the new combo bits, so those bits never clear here.
         bytesA4[row * mapWidth + col] = (byte) packed;
      }
   }

   public static final int readLevelHeader(int pos) {
      hitCount = data[pos++];
      missCount = data[pos++];
      // hitCount and missCount must be nonzero, since the map size is divided by them below. Each
      // of their product's cells reads a length byte followed by that many bytes.
      int cellCount = hitCount * missCount;
      chainCount2 = mapWidth / hitCount;
      bestChain = mapHeight / missCount;
      byte first;
      // The count byte is signed. With the high bit set, it is read as 128 plus the low seven
      // bits, so byte 0xC8 gives 72 + 128 = 200 palette entries.
      if (((first = data[pos++]) & 0x80) != 0) {
         paletteSize = (first & 0x7f) + 128;
      } else {
         paletteSize = first;
      }

      colorPalette = new int[paletteSize];
      bytesB4 = new byte[paletteSize];
      bytesC4 = new byte[paletteSize];

      for (int i = 0; i < paletteSize; i++) {
         byte b2 = data[pos++];
         byte b3 = data[pos++];
         byte b4 = data[pos++];
         byte b5 = data[pos++];
         colorPalette[i] = b2 << 24 | b3 << 16 | b4 << 8 | b5;
         bytesB4[i] = data[pos++];
         bytesC4[i] = data[pos++];
      }

      byteRowsD = new byte[cellCount][];

      for (int i = 0; i < cellCount; i++) {
         byte length = data[pos++];
         byteRowsD[i] = new byte[length];

         for (int j = 0; j < length; j++) {
            byteRowsD[i][j] = data[pos++];
         }
      }

      return pos;
   }

   /**
    * At most 20 entities fit the per-entity arrays.
    */
   public static final int readEntities(int pos) {
      entityCount = data[pos++];

      for (int i = 0; i < entityCount; i++) {
         bytesI3[i] = data[pos++];
         bytesK3[i] = data[pos++];
         bytesJ3[i] = data[pos++];
         bytesL3[i] = data[pos++];
         bytesH4[i] = data[pos++];
         // Entity types 29-32 are counted in bytesR[0..3].
         if (bytesH4[i] >= 29 && bytesH4[i] <= 32) {
            bytesR[bytesH4[i] - 29]++;
         }
      }

      return pos;
   }

   public static final void resetGameState() {
      updateTimers();
      resetAll();
      resetPending();
      resetSlots2();
      resetEffects();
      resetAll();
      initMoves();
      resetQueue();
      idleStart = -1;
      animTick = 0;
      enemyHits = 0;
      hintText = null;
      flagH5 = false;
      startEnabled = false;
      renderer = null;
      lastMessage = null;
   }

   private static final int readTileRow(int pos) {
      for (int row = 0; row < mapHeight; row++) {
         for (int col = 0; col < mapWidth; col++) {
            byte value;
            if (((value = data[pos]) & 0x40) == 64) {
               // Cells with bit 0x40 set are counted into coinsCollected.
               coinsCollected++;
            }

            setCell(col, row, value);
            bytesA4[row * mapWidth + col] = 0;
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
            bytesZ[row * mapWidth + col] = 0;
            placeTile(col, row, value);
            pos++;
         }
      }

      return pos;
   }

   /**
    * Codes 69-84 record their position in one of 16 slots. Codes 4-6 spawn items 2-4 and are
    * stored as tile 13. Codes 85-88 are counted in bytesQ[0..3] and are stored unchanged.
    */
   private static final void placeTile(byte col, byte row, byte value) {
      if (value == 90) {
         renderer.moveTo(col, row, 0);
      }

      if (value >= 69 && value <= 84) {
         int index = value - 69;
         bytesF4[index] = col;
         bytesG4[index] = row;
      }

      switch (value) {
         case 4:
         case 5:
         case 6:
            spawnItem((byte) (2 + value - 4), col, row, -1);
            value = 13;
            break;
         case 7:
            // Slightly more than 70 of 100 draws (0 through 70) spawn the item. The tile itself is
            // never stored.
            if (randomMod(100) <= 70) {
               spawnItem((byte) 14, col, row, 0);
            }
            return;
         case 16:
         case 17:
            spawnTimed((byte) (9 + value - 16), col, row, -1);
            return;
         case 18:
         case 19: {
            int kind;
            spawnTimed((byte) (kind = value == 18 ? 11 : 12), col, row, -1);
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
            spawnItem((byte) (5 + (value - 21 & 1)), col, row, -1);
            break;
         case 85:
         case 86:
         case 87:
         case 88:
            bytesQ[value - 85]++;
            break;
         case 89:
            enqueue(col, row);
            return;
         default:
            break;
      }

      bytesZ[row * mapWidth + col] = value;
   }

   public static final byte getTile(int col, int row) {
      return bytesZ[col + row * mapWidth];
   }

   public static final byte getTileType(int col, int row) {
      // Bit 7 of a stored tile is not part of its type.
      return (byte) (getTile(col, row) & 0x7f);
   }

   public static final void setTile(int col, int row, byte value) {
      bytesZ[col + row * mapWidth] = value;
   }

   /**
    * Walks up, then left, while cells match kind, stopping at a diagonal notch or at the edge. The
    * corner reached is stored in cursorCol and cursorRow.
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

      AppTHQblob.cursorCol = col;
      AppTHQblob.cursorRow = row;
   }
}
