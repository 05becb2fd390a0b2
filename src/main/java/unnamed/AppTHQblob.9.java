package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQblob extends MIDlet implements Runnable {
  public static boolean active;

  private static final void resetTimers()
  {
      stateClock.restart();
      baseTime = getTime();
      if(isSlotEnabled(getSlotValue(64) & 0xff))
      {
          // The upper 16 bits are the time limit added to baseTime. A value of 0 means no limit,
          // and the deadline then becomes Integer.MAX_VALUE.
          int i = getSlotParam(0, currentSlot, 1) >>> 16;
          if(i > 0)
              deadline = baseTime + i;
          else
              deadline = 0x7fffffff;
      }
  }

  private static final void clearCellStates()
  {
      hintTimer = 0;
      for(int i = 0; i < pendingQueue.length; i++)
          pendingQueue[i] = -128;

  }

  public static final boolean advanceState()
  {
      if(getStepCount() == 0)
          return false;
      int i = getSelection();
      int j = i;
      switch(currentSlot)
      {
      case 8:
      case 9:
      case 18:
      case 19:
      case 49:
      case 53:
      case 66:
          // Only these slots move the selection; for any other slot the method returns false.
          j = moveSelection(getSelection(), getStepCount(), true);
        	break;
      }
      if(j != i)
      {
          setSelection(j);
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
      colorIndex = 7;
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
              colorIndex = 7;
              break;
          }
      }

      return layoutText(g, obj, strStart, strLen, x, y, justify);
  }

  private static final void markWrapPending()
  {
      colorIndex = 3;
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
                  g.setColor(colorSetR[colorIndex]);
                  fillRect(g, left, top, spaced, padX);
              }

              left += spaced + adv;
              spaced = 0;
              colorIndex = 7;
          } else
          {
              boolean has = hasChar(fontOf, ch);
              if(has)
              {
                  g.setColor(colorSetR[colorIndex]);
                  int lineW = adv - 6;
                  fillRect(g, left + spaced, top + getFontInfo(fontOf, 6), AppTHQblob.max(6, lineW <= 10 ? 1 : 2), spriteHeight(getFontInfo(fontOf, 9)));
              }
              spaced += adv;
          }
      }

      // This fills the box of the last word, which has no trailing space.
      if(spaced > 0)
      {
          g.setColor(colorSetR[colorIndex]);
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

  public static int score;
  public static AppTHQblob instance;
  public static Graphics screenGraphics;
  public static int cursorX;
  public static int cursorY;
  public static int gameState;
  private static boolean enabledFlags[] = {true, true, true};
  public static final String stringTable[] = new String[286];
  public static int counters[];
  public static int currentKey;
  private static boolean dirty;
  private static byte chunks[][];
  private static Image images[];
  private static byte buffers[][];
  private static long timestamp;
  private MainCanvas canvas;
  public static int menuIndex;
  public static int menuSize;
  private static final Clock stateClock;
  private static int currentSlot;
  private static int previousSlot;
  private static int pendingQueue[];
  private static int hintTimer;
  private static int baseTime;
  private static int deadline;

  public static final int paletteColors[];
  public static final int colorSetM[];
  public static final int colorSetP[];
  public static final int colorSetR[];
  public static int colorIndex;

  // Map cells; a negative entry refers to an object slot as -(slot + 1)
  private static byte cellBytes[];
  private static Actor objectSlots[];
  private static byte nextSlot;
  private static int objectCount;
  private static int trackedCount;
  public static Actor focusObject;
  private static Actor head;
  public static Actor lastTracked;
  private static boolean abortUpdate;
  public static Image bufferImage;
  public static Graphics bufferGraphics;
  private static int viewCol;
  private static int viewRow;
  private static boolean redrawPending;
  private static boolean fullRedraw;
  private static boolean tileAnimated;
  public static int cameraX;
  public static int cameraY;
  public static int offsetA;
  public static int offsetB;
  // Dirty flags of the 11x15 wrapping tile buffer
  public static boolean[] dirtyTiles;

  public static StringBuffer textBuffer;
  public static int currentTool;
  public static int secondaryTool;
  public static boolean soundOn;

  public static boolean keyAvailable;
  public static boolean actorActive[];
  public static byte[] levelBytes;
  public static byte[] typeCodes;
  public static boolean hidden;
  public static String comboText;
  public static int comboMult;
  public static boolean cheatUnlocked;
  public static boolean cheatActive;
  public static int grid[][];
  public static int chainCount;
  public static StringBuffer logBuffer;
  public static int difficulty;
  public static int enemyCount;
  public static byte[] tileTypes;
  public static boolean[] visited;
  public static byte[] tileFlags;
  public static byte[] tileVariants;
  public static int[] spawnData;
  public static byte[][] mapRows;
  public static int frameIndex;
  public static int[] scoreTable;
  public static int lives;
  public static Chaser renderer;
  public static int comboLevel;
  public static int currentMode;
  public static byte levelId;

  public static volatile int optionBits;
  public static volatile int requestBits;

  public static int dirX;
  public static int dirY;
  public static int checkpointX;

  public static int activeSet;
  public static boolean drawLocked;
  public static int mapWidth;
  public static int mapHeight;
  public static byte[][] savedRows;
  public static boolean gameOver;
  public static Clock clock;
  public static boolean timerRunning;
  public static long lastCallTime;
  public static long elapsedTime;
  public static short recentCellKeys[];

  public static final void clearObjects()
  {
      objectSlots = new Actor[128];
      objectCount = 0;
      trackedCount = 0;
      head = lastTracked = null;
  }

  public static final Actor getObject(byte idx)
  {
      // This reverses the slot encoding: id -1 is slot 0 and id -127 is slot 126.
      return objectSlots[-(idx + 1)];
  }

  public static final Actor getHead()
  {
      return head;
  }

  public static final void updateObjects()
  {
      abortUpdate = false;
      for(Actor t = head; t != null;)
      {
          // The next actor is fetched first because update or runLogic may remove t from the list.
          Actor t1 = t.getNext();
          t.update();
          if(t.needsLogic)
          {
              t.runLogic();
              // Logic can set abortUpdate to end the pass at once, and the remaining actors then
              // skip this pass.
              if(abortUpdate)
                  return;
          }
          t = t1;
      }

  }

  public static final void resetAll()
  {
      // Each destroy must take head out of the list, or this loop never ends.
      for(; head != null; head.destroy());
      objectSlots = null;
      objectCount = 0;
      trackedCount = 0;
      head = lastTracked = focusObject = null;
  }

  public static final void insertObject(Actor t)
  {
      // Tracked actors form a prefix of the list ending at lastTracked. New actors go right after
      // it, or at the head when none is tracked, so loops over the first trackedCount entries see
      // only tracked actors.
      if(tryAddObject(t))
      {
          if(lastTracked != null)
          {
              Actor t1 = lastTracked.getNext();
              linkObject(t, lastTracked, t1);
          } else
          {
              linkObject(t, null, head);
          }
          t.onAdded();
      }
  }

  public static final void removeObject(Actor t)
  {
      if(t.isTarget())
      {
          // This keeps lastTracked at the end of the tracked prefix.
          if(t == lastTracked)
              lastTracked = t.getPrev();
          trackedCount--;
      }
      deleteObject(t);
      unlinkObject(t);
      t.onRemoved();
      if(focusObject == t)
          chooseFocusObject();
  }

  public static final void linkObject(Actor act1, Actor actN, Actor act2)
  {
      Actor.link(actN, act1);
      Actor.link(act1, act2);
      if(actN == null)
          head = act1;
  }

  public static final void unlinkObject(Actor t)
  {
      if(t == head)
          head = t.getNext();
      Actor.link(t.getPrev(), t.getNext());
  }

  public static final boolean tryAddObject(Actor t)
  {
      // When the table is full, any kind other than 14 may evict the first kind-14 actor in the
      // list. A kind-14 actor never evicts, and if no kind-14 actor exists the add fails.
      if(objectCount >= 127 && t.kind != 14)
          recycleOldest();
      if(objectCount < 127)
      {
          allocateSlot(t);
          objectCount++;
          refreshCell(t);
          return true;
      } else
      {
          return false;
      }
  }

  private static final void recycleOldest()
  {
      Actor t = head; Actor t1;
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
      objectCount--;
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
          cellBytes[cy * mapWidth + cx] = val;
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
      byte b = cellBytes[cy * mapWidth + cx];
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
      byte val = cellBytes[cy * mapWidth + cx];
      if(val < 0)
          return getObject(val).getCellByte();
      else
          return val;
  }

  public static final byte getCellValueRaw(int cx, int cy)
  {
      // There is no bounds check here, so the caller must pass a cell inside the map.
      byte val = cellBytes[cy * mapWidth + cx];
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
          return cellBytes[cy * mapWidth + cx];
  }

  private static final void writeCell(int cx, int cy, byte val)
  {
      cellBytes[cy * mapWidth + cx] = val;
  }

  private static final void allocateSlot(Actor t)
  {
      // A free slot must exist (objectCount < 127, as tryAddObject checks), or this loop never
      // ends. Wrapping at 127 means slot 127 is never handed out.
      while(objectSlots[nextSlot] != null)
      {
          nextSlot++;
          if(nextSlot == 127)
              nextSlot = 0;
      }

      objectSlots[nextSlot] = t;
      // Slot n is stored as -(n + 1), so ids run from -1 to -127 and are always negative. That is
      // what tells them apart from plain cell bytes (0 and up) in the cell array and in nextInCell
      // chains.
      t.slotId = (byte)(-(nextSlot + 1));
  }

  private static final void freeSlot(Actor t)
  {
      objectSlots[-(t.slotId + 1)] = null;
  }

  public static final void spawnEffect(byte type, int x, int y, int mask)
  {
      new Effect2(instance, type, mask, x, y);
  }

  public static final void spawnTimed(byte type, int x, int y, int groupIdx)
  {
      Actor t = new Chaser(type, groupIdx);
      trackedCount++;
      t.setPosition(x, y);
      lastTracked = t;
  }

  public static final void chooseFocusObject()
  {
      if(currentMode == 8)
      {
          focusObject = null;
          return;
      }
      Actor t = head;
      // Positions are divided by 64 before squaring to keep the squared distance smaller.
      int i = (int)(((Actor) renderer).position >> 32) >> 6;
      int j = (int)((Actor) renderer).position >> 6;
      int k = 0;
      boolean flag = true;
      Actor t1 = null;
      // Pick the nearest target within the distance band
      for(int l = 0; l < trackedCount; l++)
      {
          // If the list is shorter than trackedCount, the remaining iterations do nothing.
          if(t == null)
              continue;
          if(t.isTarget() && comboLevel >= t.getMinLevel())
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

      focusObject = t1;
  }

  public static final int countObjectsOfType(int idx)
  {
      Actor t = head;
      int i = 0;
      // typeId is compared against the typeCodes entry minus 85.
      idx = typeCodes[idx] - 85;
      for(int j = 0; j < trackedCount && t != null; j++)
      {
          if(t.typeId == idx)
              i++;
          t = t.getNext();
      }

      return i;
  }

  public static final void initBuffers()
  {
      if(bufferImage == null)
      {
          // 165 = 11 x 15 tiles, which matches the 264 x 360 buffer at 24 pixels per tile. That is
          // one column wider than the 240-pixel screen and taller than its 320 pixels.
          dirtyTiles = new boolean[165];
          bufferImage = Image.createImage(264, 360);
          bufferGraphics = bufferImage.getGraphics();
          markAllDirty();
      }
  }

  public static final void releaseBuffers()
  {
      bufferImage = null;
      bufferGraphics = null;
      dirtyTiles = null;
  }

  public static final Graphics getOffscreenGraphics()
  {
      return bufferGraphics;
  }

  public static final void markAllDirty()
  {
      fullRedraw = true;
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
      redrawPending = true;
  }

  public static final void paintView()
  {
      Graphics g = screenGraphics;
      if(redrawPending)
          redrawDirtyTiles();
      // The tile buffer wraps around, so it is drawn in up to four pieces
      int w = 264 - offsetA;
      int h = 360 - offsetB;
      pushClip(g);
      int cw = 240 < w ? 240 : w;
      int ch = 320 < h ? 320 : h;
      setClipRegion(g, 0, 0, cw, ch);
      intersectClip(g, 0, 0, 240, 320);
      // Anchor 20 is Graphics.TOP | Graphics.LEFT.
      g.drawImage(bufferImage, -offsetA, -offsetB, 20);
      popClip(g);
      if(h < 320)
      {
          setClipRegion(g, 0, h, cw, 320 - h);
          intersectClip(g, 0, 0, 240, 320);
          g.drawImage(bufferImage, -offsetA, h, 20);
          popClip(g);
      }
      if(w < 240)
      {
          setClipRegion(g, w, 0, 240 - w, ch);
          intersectClip(g, 0, 0, 240, 320);
          g.drawImage(bufferImage, w, -offsetB, 20);
          popClip(g);
      }
      if(w < 240 && h < 320)
      {
          setClipRegion(g, w, h, 240 - w, 320 - h);
          intersectClip(g, 0, 0, 240, 320);
          g.drawImage(bufferImage, w, h, 20);
          popClip(g);
      }
  }

  private static final boolean isTileDirty(int column, int row)
  {
      if(fullRedraw)
          return true;
      if(isOutsideView(column, row))
          return true;
      int modX = column % 11;
      int modY = row % 15;
      return dirtyTiles[modY * 11 + modX];
  }

  private static final boolean isOutsideView(int column, int row)
  {
      return row < viewRow || column < viewCol || row >= viewRow + 15 || column >= viewCol + 11;
  }

  public static final void redrawDirtyTiles()
  {
      redrawPending = false;
      Graphics g = bufferGraphics;
      int startCol = cameraX / 24;
      int startRow = cameraY / 24;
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
              tileAnimated = false;
              drawCell(g, col, row, x, y);
              // Animated tiles stay dirty and keep redrawPending set, so they are drawn again on
              // the next pass.
              dirtyTiles[rowOffset + col % 11] = tileAnimated;
              if(tileAnimated)
                  redrawPending = true;
          }

      }

      // drawCell may narrow the clip, so the whole buffer is restored here.
      g.setClip(0, 0, 264, 360);
      // The window is set only after the loop, so isTileDirty above still compares against the
      // previous window and always redraws newly exposed cells.
      viewCol = startCol;
      viewRow = startRow;
      fullRedraw = false;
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
      return isGameActionHeld(6) || diagonals && isKeyHeld(55) || isKeyHeld(56) || diagonals && isKeyHeld(57);
  }

  public static boolean isUpHeld(boolean diagonals)
  {
      return isGameActionHeld(1) || diagonals && isKeyHeld(49) || isKeyHeld(50) || diagonals && isKeyHeld(51);
  }

  public static boolean isLeftHeld(boolean diagonals)
  {
      return isGameActionHeld(2) || diagonals && isKeyHeld(49) || isKeyHeld(52) || diagonals && isKeyHeld(55);
  }

  public static boolean isRightHeld(boolean diagonals)
  {
      return isGameActionHeld(5) || diagonals && isKeyHeld(51) || isKeyHeld(54) || diagonals && isKeyHeld(57);
  }

  public static boolean isSelectHeld() {
      return isGameActionHeld(8) || isKeyHeld(53);
  }

  public static int getKeyMaskDefault()
  {
      return getInputMask(false);
  }

  public static boolean isAttackKey(int key)
  {
      // Game action 8 is Canvas.FIRE, and key 53 is '5'.
      if(toGameAction(key) != 8 && key != 53)
          return false;
      return true;
  }

  public static final void resetTool()
  {
      currentTool = (optionBits & 1) != 0 ? 5 : 1;
  }

  public static final void setTool(int i)
  {
      if(i != currentTool)
      {
          queueFadeIn(0);
          // With option bit 0 set, tool 1 becomes tool 5, as in resetTool.
          if(i == 1 && (optionBits & 1) != 0)
              i = 5;
          currentTool = i;
          queueSlotCommand(currentTool, 100, 1000);
      }
  }

  public static final void stopTool()
  {
      if(secondaryTool != 0)
          queueFadeIn(0);
      queueSlotCommand(0, 100, 1000);
      secondaryTool = 0;
  }

  public static final void restartTool()
  {
      queueSlotCommand(currentTool, 100, 1000);
  }

  public static final void clearPending()
  {
      queueFadeIn(1000);
  }
}
