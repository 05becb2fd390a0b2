package unnamed;

import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQblob extends MIDlet implements Runnable {
    public static boolean active = false;
    public static int score = 0;

    public static Graphics screenGraphics;
    public static int auxValue;
    public static int auxStep;
    private static int bitState;
    public static int gameState;
    private static boolean[] enabledFlags = new boolean[]{true, true, true};
    public final static byte[] data;
    public static DataInputStream resourceStream;
    public static int currentKey = 0;
    private static byte[][] buffers;
    public static int difficulty2;
    private static int structureCursor;
    public static final int[] paletteColors;
    public static final int[] shadeValues;
    public static final int[] flashLightColors;
    public static final int[] flashMidColors;
    public static final int[] flashDarkColors;
    public static final int[] baseLightColors;
    public static final int[] baseMidColors;
    public static final int[] baseDarkColors;
    private static byte byteFlag;
    public static Graphics bufferGraphics;
    private static boolean pendingFlag = false;
    public static int viewLeft;
    public static int viewTop;
    public static int viewCenterX;
    public static int viewCenterY;
    public static int scrollOffsetX;
    public static int scrollOffsetY;
    public static int colorIndex;
    public static String currentText;
    public static int clockTicks;
    public static int[] screenRow;
    public static byte[] actorX;
    public static byte[] actorY;
    public static boolean[] actorActive;
    public static byte[] actorKind;
    public static int actorCount;
    public static int focusedActor;
    public static byte[] waypointX;
    public static byte[] waypointY;
    public static byte[] moveTargets;
    public static byte[] moveTypes;
    public static int currentMove;
    public static int moveStartTime;
    public static int lastComboTime;
    public static String comboText;
    public static int[][] grid;
    public static int[] valueTable;
    public static int lives;
    public static Chaser renderer;
    public static int comboLevel;
    public static int currentMode;
    public static volatile int cursorRow2;
    public static int[] iconIds;
    public static int mapWidth;
    public static int mapHeight;
    public static int hitCount;
    public static int missCount;
    public static int chainCount2;
    public static int bestChain;
    public static int[] colorPalette;
    public static byte[] structureFlags;
    public static byte[] structureStyles;
    public static byte[][] chunkEntries;
    public static boolean autoTimer;
    public static boolean hideOverlay;
    public static int effectX;
    public static int entityCount;
    public static byte[] areaTypes;
    public static byte[] areaLeft;
    public static byte[] areaRight;
    public static byte[] areaTop;
    public static byte[] areaBottom;
    public static int chainState;
    public static boolean revealAll;
    public static int boardState;
    public static int blinkPhase;
    public static Clock clock;
    // Per cell: low nibble is the neighbour mask, high nibble the corner index.
    private static byte[] wallMasks;
    public static long lastCallTime;
    public static int minutes;
    public static int hintIndex;
    public static int finalScore;
    public static int maxTileY;
    public static int minTileX;
    public static int maxTileX;
    public static long elapsedTime2;
    public static int[] visibleStructures;
    public static short[] recentCellKeys;
    public static byte[] recentCellStates;
    public static int[] recentCellAges;
    public static int recentCellCount;
    public static int extraCount;
    public static int exitTick;
    public static int extraTimer;
    public static int animTimer;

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
            return wallMasks[row * mapWidth + col] & 0xF;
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
        return (wallMasks[row * mapWidth + col] & 0xF0) >> 4;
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
        if (wallMasks == null) {
            // 4900 cells, so mapWidth times mapHeight must not exceed 4900.
            wallMasks = new byte[4900];
        }
        for (int y = 0; y < AppTHQblob.mapHeight; y++) {
            for (int x = 0; x < AppTHQblob.mapWidth; x++) {
                // Bit 0x20 is cleared and both flags are false, so cached masks ignore that bit.
                int type = AppTHQblob.getCellValue(x, y) & 0xDF;
                int corner;
                // Corner index goes in the high nibble and neighbour mask in the low. Corner 2
                // with mask 11 stores 0x2B.
                int value = (corner = AppTHQblob.findCornerIndex(x, y, type, false) << 4) + AppTHQblob.computeWallMask(x, y, type, false, false);
                wallMasks[y * AppTHQblob.mapWidth + x] = (byte) value;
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
        long velocity = renderer.velocity;
        long smoothed = AppTHQblob.elapsedTime2;
        // Packed values carry x in the high 32 bits and y in the low 32 bits. Each half is added
        // separately, and the low half is masked so a negative y does not spill into x.
        long sum = (long) ((int) (velocity >> 32) + (int) (smoothed >> 32)) << 32 | (int) velocity + (int) smoothed & 0xFFFFFFFFL;
        int half = 2;
        // Each component becomes the average of the new velocity and the previous smoothed offset,
        // truncated toward zero. Velocity x 100 and previous 40 give 70, so repeated calls let the
        // view trail velocity changes.
        AppTHQblob.elapsedTime2 = (long) ((int) (sum >> 32) / half) << 32 | (int) sum / half & 0xFFFFFFFFL;
        long position = ((Actor) renderer).position;
        long delta = AppTHQblob.elapsedTime2;
        long centerOn;
        // The view centre is the renderer's position shifted by the smoothed offset. force is
        // false, so an unchanged result skips the update.
        AppTHQblob.centerViewOn(centerOn = (long) ((int) (position >> 32) + (int) (delta >> 32)) << 32
                | (int) position + (int) delta & 0xFFFFFFFFL, false);
        AppTHQblob.recalcViewBounds();
    }

    public static void resetScrollDelta() {
        // Clearing the offset makes the next moveViewport start from half the current velocity.
        AppTHQblob.elapsedTime2 = 0L;
    }

    public static final boolean isOutsideView(int x, int y, int margin) {
        if (x >= minTileX + margin && x <= maxTileX - margin && y >= finalScore + margin && y <= maxTileY - margin) {
            return false;
        }
        return true;
    }

    public static final boolean isInView(int x, int y) {
        if (x >= minTileX && x <= maxTileX && y >= finalScore && y <= maxTileY) {
            return true;
        }
        return false;
    }

    public static final void centerViewOn(long target, boolean force) {
        long l;
        int targetX = (int) (target >> 32);
        long l2;
        int targetY = (int) (l2 = target);
        int clampedX =
                AppTHQblob.clamp(targetX, 245760, 49152 * mapWidth - 245760);
        int clampedY =
                AppTHQblob.clamp(targetY, 327680, 49152 * mapHeight - 327680);
        // The old top-left tile must be read from lastCallTime before updateViewCenter overwrites
        // it. A redraw is requested only when that tile changes, not on every pixel of scrolling.
        int oldTileX =
                (AppTHQblob.toTileUnit((int) ((l = lastCallTime) >> 32)) - 120) / 24;
        int oldTileY =
                (AppTHQblob.toTileUnit((int) (l2 = lastCallTime)) - 160) / 24;
        AppTHQblob.updateViewCenter((long) clampedX << 32 | clampedY & 0xFFFFFFFFL, force);
        if (oldTileX != (AppTHQblob.toTileUnit(clampedX) - 120) / 24 || oldTileY != (AppTHQblob.toTileUnit(clampedY) - 160) / 24) {
            AppTHQblob.requestRedraw();
        }
    }

    public static final void updateViewCenter(long pos, boolean force) {
        if (!force && pos == lastCallTime) {
            return;
        }
        lastCallTime = pos;
        viewCenterX = AppTHQblob.toTileUnit((int) (lastCallTime >> 32));
        viewCenterY = AppTHQblob.toTileUnit((int) (lastCallTime & 0xFFFFFFFFL));
        viewLeft = viewCenterX - 120;
        viewTop = viewCenterY - 160;
        // Offsets wrap inside a 264 by 360 area, which is 24 pixels wider and 40 taller than the
        // 240 by 320 screen. Clamping at 0 first avoids negative remainders, and drawCursor uses
        // the same moduli.
        scrollOffsetX = AppTHQblob.max(0, viewLeft) % 264;
        scrollOffsetY = AppTHQblob.max(0, viewTop) % 360;
    }

    public static final void updateSprites() {
        Actor next;
        for (Actor actor = AppTHQblob.getHead();
             actor != null;
             actor = next) {
            // next is read before render, so an actor can unlink itself while rendering. The
            // renderer is skipped because paintWorld draws it separately.
            next = actor.next();
            if (actor.enabled && actor != renderer) {
                actor.render();
            }
        }
    }

    public static final void recalcViewBounds() {
        // minutes and hintIndex hold the view's left and top pixel. finalScore, maxTileY, minTileX
        // and maxTileX hold the visible tile range.
        AppTHQblob.minutes
                = AppTHQblob.viewCenterX - 120;
        AppTHQblob.hintIndex = AppTHQblob.viewCenterY - 160;
        // Tile indices come from the unclamped pixel origin. The clamp to 0 happens only
        // afterwards, so this order matters.
        AppTHQblob.finalScore
                = AppTHQblob.hintIndex / 24;
        AppTHQblob.maxTileY
                = AppTHQblob.countTilesSpanned(AppTHQblob.finalScore, AppTHQblob.hintIndex, 320);
        AppTHQblob.minTileX
                = AppTHQblob.minutes / 24;
        AppTHQblob.maxTileX
                = AppTHQblob.countTilesSpanned(AppTHQblob.minTileX, AppTHQblob.minutes, 240);
        AppTHQblob.minutes
                = AppTHQblob.max(AppTHQblob.minutes, 0);
        AppTHQblob.hintIndex
                = AppTHQblob.max(AppTHQblob.hintIndex, 0);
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
        if (AppTHQblob.revealAll && (AppTHQblob.chainState < 6 || AppTHQblob.chainState > 7) || !AppTHQblob.revealAll && (AppTHQblob.moveStartTime == -1 || AppTHQblob.moveTypes[AppTHQblob.currentMove] != 3)) {
            for (int i = 0; i < AppTHQblob.actorCount; i++) {
                if (AppTHQblob.revealAll || !AppTHQblob.actorActive[i] || AppTHQblob.isMoveAt(AppTHQblob.actorKind[i])) {
                    AppTHQblob.drawOffscreenMarker(AppTHQblob.actorX[i], AppTHQblob.actorY[i], AppTHQblob.screenRow[i]);
                }
            }
        } else if ((AppTHQblob.moveStartTime != -1 && AppTHQblob.moveTypes[AppTHQblob.currentMove] == 3) || AppTHQblob.revealAll) {
            // The walk stops at the first actor that is not alive rather than skipping it.
            for (Actor obj = AppTHQblob.getHead(); obj != null && obj.isAlive(); obj = obj.next()) {
                if (AppTHQblob.revealAll || obj.kind == AppTHQblob.moveTargets[AppTHQblob.currentMove] - 85) {
                    AppTHQblob.drawOffscreenMarker(obj.tileX, obj.tileY, 2302755);
                }
            }
            if (AppTHQblob.focusedActor > -1) {
                AppTHQblob.drawOffscreenMarker(AppTHQblob.actorX[AppTHQblob.focusedActor], AppTHQblob.actorY[AppTHQblob.focusedActor], AppTHQblob.screenRow[AppTHQblob.focusedActor]);
            }
        }
        if (AppTHQblob.currentMode == 8) {
            for (int i = 0; i < 8; i++) {
                // An x of -1 ends the waypoint list, and the return also ends the method.
                if (AppTHQblob.waypointX[i] == -1) {
                    return;
                }
                AppTHQblob.drawOffscreenMarker(AppTHQblob.waypointX[i], AppTHQblob.waypointY[i], AppTHQblob.paletteColors[0]);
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
                scaleX = AppTHQblob.minutes + 240 - AppTHQblob.viewCenterX;
            } else {
                scaleX = AppTHQblob.minutes - AppTHQblob.viewCenterX;
            }
            int spanY;
            if (dy < 0) {
                spanY = AppTHQblob.hintIndex - AppTHQblob.viewCenterY;
            } else {
                spanY = AppTHQblob.hintIndex + 320 - AppTHQblob.viewCenterY;
            }
            int edgeY;
            int sx;
            int sy;
            // The ray from the view centre to the target is first met with the left or right
            // screen edge. If it crosses outside the vertical extent, the top or bottom edge is
            // used instead. When dx is 0, the signed MAX_VALUE forces the second branch.
            if (!((edgeY = dx != 0 ? AppTHQblob.viewCenterY + scaleX * dy / dx : AppTHQblob.signum(dy) * Integer.MAX_VALUE) < AppTHQblob.hintIndex || edgeY > AppTHQblob.hintIndex + 320)) {
                // The marker stays 6 pixels from the near edge and 24 from the far one. The +8
                // below moves to its centre.
                sy = AppTHQblob.clamp(edgeY - 6, AppTHQblob.hintIndex + 6, AppTHQblob.hintIndex + 320 - 24);
                if (dx > 6) {
                    sx = AppTHQblob.minutes + 240 - 24;
                } else {
                    sx = AppTHQblob.minutes + 6;
                }
            } else {
                int edgeX;
                sx = AppTHQblob.clamp((edgeX = dy == 0 ? AppTHQblob.viewCenterX : AppTHQblob.viewCenterX + spanY * dx / dy) - 6, AppTHQblob.minutes + 6, AppTHQblob.minutes + 240 - 24);
                if (dy < 6) {
                    sy = AppTHQblob.hintIndex + 6;
                } else {
                    sy = AppTHQblob.hintIndex + 320 - 24;
                }
            }
            sx += 8;
            sy += 8;
            // angleOf takes dy in the high half and dx in the low half, the reverse of a position.
            int angle = AppTHQblob.angleOf((long) dy << 32 | dx & 0xFFFFFFFFL);
            int phase;
            // The low four bits of boardState form a wave 0..7..0. The radius shrinks from 12 at
            // phase 0 to 7 at phase 7, because 12 * 7 >> 4 is 5.
            if ((phase = AppTHQblob.boardState & 0xF) > 7) {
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
        fillTriangle(g, x + AppTHQblob.sinScaled(angle, radius), y + AppTHQblob.sinScaled(angle + 128, radius), x + AppTHQblob.sinScaled(angle - 138, radius), y + AppTHQblob.sinScaled(angle - 138 + 128, radius), x + AppTHQblob.sinScaled(angle + 138, radius), y + AppTHQblob.sinScaled(angle + 138 + 128, radius));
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
        fillTriangle(g, x + p1, y + p2, x + p3, y + p4, x + p5, y + p6);
        fillTriangle(g, x + p1, y + p2, x + p5, y + p6, x + p7, y + p8);
    }

    public static final void drawCursor(long pos, int color) {
        long posA = pos;
        int offX = AppTHQblob.toTileUnit((int) (pos >> 32)) % 264;
        long posB = pos;
        int offY = AppTHQblob.toTileUnit((int) posB) % 360;
        AppTHQblob.drawSparkles(AppTHQblob.bufferGraphics, offX, offY, AppTHQblob.comboLevel + 1, color);
    }

    public static final void initRecentCells() {
        if (AppTHQblob.recentCellKeys == null) {
            AppTHQblob.recentCellKeys = new short[15];
            AppTHQblob.recentCellStates = new byte[15];
            AppTHQblob.recentCellAges = new int[15];
        }
    }

    public static final void pushRecentCell(int x, int y, int flags) {
        // The key puts y in the high byte and x in the low byte, so x must stay within 0 to 255.
        short key = (short) ((y << 8) + x);
        // Only the low four flag bits are kept. The high nibble is the level, which starts at 0.
        byte value = (byte) (flags & 0xF);
        // Only the newest entry is checked, so the same cell can appear again further down.
        if (AppTHQblob.recentCellKeys[0] == key && AppTHQblob.recentCellStates[0] == value) {
            return;
        }
        // When all 15 slots are full, the shift below drops the oldest entry at the end.
        if (AppTHQblob.recentCellCount < 15) {
            AppTHQblob.recentCellCount++;
        }
        for (int i = AppTHQblob.recentCellCount - 1; i > 0; i--) {
            AppTHQblob.recentCellKeys[i] = AppTHQblob.recentCellKeys[i - 1];
            AppTHQblob.recentCellStates[i] = AppTHQblob.recentCellStates[i - 1];
            AppTHQblob.recentCellAges[i] = AppTHQblob.recentCellAges[i - 1];
        }
        AppTHQblob.recentCellKeys[0] = key;
        AppTHQblob.recentCellStates[0] = value;
        AppTHQblob.recentCellAges[0] = 0;
    }

    public static final void removeRecentCell(int index) {
        if (index == AppTHQblob.recentCellCount - 1) {
            AppTHQblob.recentCellCount--;
            return;
        }
        AppTHQblob.recentCellCount--;
        // Later entries shift down to keep newest-first order. The caller must recheck the same
        // index afterwards.
        for (int j = index; j < AppTHQblob.recentCellCount; j++) {
            AppTHQblob.recentCellKeys[j] = AppTHQblob.recentCellKeys[j + 1];
            AppTHQblob.recentCellStates[j] = AppTHQblob.recentCellStates[j + 1];
            AppTHQblob.recentCellAges[j] = AppTHQblob.recentCellAges[j + 1];
        }
    }

    public static final void paintGame() {
        AppTHQblob.drawRegion(0, 0, 240, 320);
        AppTHQblob.paintWorld();
        AppTHQblob.restoreClip();
        if (!AppTHQblob.hideOverlay) {
            if (AppTHQblob.isStatusBusy()) {
                AppTHQblob.drawText(AppTHQblob.screenGraphics, 0, 44, 240, 196, AppTHQblob.currentText, 0, 0, 17);
            }
            // lives is compared as a time here. Slots are drawn while clock.time is below lives +
            // 2500, and -1 hides them.
            if (AppTHQblob.lives != -1 && AppTHQblob.lives + 2500 > AppTHQblob.clock.time) {
                AppTHQblob.drawSlots();
            }
        }
    }

    public static final void paintWorld() {
        AppTHQblob.paintView();
        // Translating by the view origin lets the layers below draw in world pixels. The matching
        // translate at the end must run to restore the origin.
        AppTHQblob.screenGraphics.translate(-AppTHQblob.minutes, -AppTHQblob.hintIndex);
        AppTHQblob.drawStructures();
        AppTHQblob.drawLayer(true);
        AppTHQblob.updateSprites();
        if (((Actor) AppTHQblob.renderer).visible) {
            AppTHQblob.renderer.render();
        }
        // One extra tile on each side, so structures straddling the view edge are collected.
        AppTHQblob.collectVisibleTiles(AppTHQblob.minTileX - 1, AppTHQblob.finalScore - 1, AppTHQblob.maxTileX + 1, AppTHQblob.maxTileY + 1);
        AppTHQblob.drawLayer(false);
        AppTHQblob.drawOverlays();
        if (AppTHQblob.comboText != null && AppTHQblob.lastComboTime + 1000 > AppTHQblob.getTime()) {
            int screenX = AppTHQblob.toScreenX(((Actor) AppTHQblob.renderer).position);
            int screenY = AppTHQblob.toScreenY(((Actor) AppTHQblob.renderer).position);
            AppTHQblob.drawLabel(0, AppTHQblob.comboText, screenX, screenY + 24, 3);
        }
        AppTHQblob.drawSprites();
        AppTHQblob.screenGraphics.translate(AppTHQblob.minutes, AppTHQblob.hintIndex);
    }

    public static final void collectVisibleTiles(int x1, int y1, int x2, int y2) {
        // Tile coordinates are divided by the chunk size and clamped to the hitCount by missCount
        // chunk grid.
        int left
                = AppTHQblob.clamp(x1 / AppTHQblob.chainCount2, 0, AppTHQblob.hitCount - 1);
        int right
                = AppTHQblob.clamp(x2 / AppTHQblob.chainCount2, 0, AppTHQblob.hitCount - 1);
        int top
                = AppTHQblob.clamp(y1 / AppTHQblob.bestChain, 0, AppTHQblob.missCount - 1);
        int bottom
                = AppTHQblob.clamp(y2 / AppTHQblob.bestChain, 0, AppTHQblob.missCount - 1);
        {
            // Aging stops while paused. Each pass adds the low bit of blinkPhase to the level
            // nibble and 32 to the age.
            if (!AppTHQblob.isPaused()) {
                for (int slot = 0; slot < AppTHQblob.recentCellCount; slot++) {
                    int level = ((AppTHQblob.recentCellStates[slot] & 0xFF) >> 4) + (AppTHQblob.blinkPhase & 1);
                    int age = AppTHQblob.recentCellAges[slot] + 32;
                    // An entry is dropped only when its level has passed 15 and its age has passed
                    // 1023. Starting from 0, the age passes 1023 after 32 passes.
                    if (level > 15 && age > 1023) {
                        AppTHQblob.removeRecentCell(slot);
                        slot--;
                    } else {
                        int low = AppTHQblob.recentCellStates[slot] & 0xF;
                        // Clamping keeps the level within the high nibble.
                        int clampedLevel = AppTHQblob.clamp(level, 0, 15);
                        AppTHQblob.recentCellStates[slot] = (byte) (low + (clampedLevel << 4));
                        AppTHQblob.recentCellAges[slot] = age;
                    }
                }
            }
            // 255 marks a free slot. At most 20 structures are collected, and any more are
            // dropped.
            for (int slot = 19; slot >= 0; slot--) {
                AppTHQblob.visibleStructures[slot] = 255;
            }
            int found = 0;
            for (int tx = left; tx <= right; tx++) {
                for (int ty = top; ty <= bottom; ty++) {
                    byte[] bs;
                    int length = (bs
                            = AppTHQblob.chunkEntries[ty * AppTHQblob.hitCount + tx]).length;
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
                        if ((((entry = AppTHQblob.colorPalette[paletteIndex]) & 0xFF000000) >> 24) <= x2
                                && ((entry & 0xFF0000) >> 16) <= y2
                                && ((entry & 0xFF00) >> 8) >= x1
                                && (entry & 0xFF) >= y1) {
                            int value;
                            // The probe stops on an index already stored, so a structure listed in
                            // several chunks is collected once.
                            for (int probe = 0; probe < 20 && (value = AppTHQblob.visibleStructures[probe])
                                    != paletteIndex;
                                 probe++) {
                                if (value == 255) {
                                    AppTHQblob.visibleStructures[probe] = paletteIndex;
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
                        int tmp = AppTHQblob.visibleStructures[j];
                        AppTHQblob.visibleStructures[j] = AppTHQblob.visibleStructures[other];
                        AppTHQblob.visibleStructures[other] = tmp;
                        break;
                    }
                    start++;
                }
            }

        }
    }

    private static final void drawStructures() {
        for (int index = 0; index < AppTHQblob.entityCount; index++) {
            byte b1 = AppTHQblob.areaLeft[index];
            byte b2 = AppTHQblob.areaTop[index];
            byte b3 = AppTHQblob.areaRight[index];
            byte b4 = AppTHQblob.areaBottom[index];
            int px = b1 * 24;
            int py = b2 * 24;
            int level;
            if (!(((level = AppTHQblob.probeCell(b1, b2, AppTHQblob.areaTypes[index])) <= 0 || !AppTHQblob.isInView(b1, b2) && !AppTHQblob.isInView(b3, b4) && !AppTHQblob.isInView(b3, b2)) && !AppTHQblob.isInView(b1, b4) && !AppTHQblob.isInView(b1 + (b3 - b1 >> 1), b2 + (b4 - b2 >> 1)))) {
                AppTHQblob.drawRings(px, py, (b3 - b1 + 1) * 24, (b4 - b2 + 1) * 24, level, AppTHQblob.paletteColors[AppTHQblob.getCurrentTool()], false);
            }
        }
    }

    // Returns the index of a later structure that must be drawn first, or draws this one and returns -1.
    private static final int renderStructureTile(int first, int last) {
        int entryIndex = AppTHQblob.visibleStructures[first];
        int entry = AppTHQblob.colorPalette[entryIndex];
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
            int otherIndex = AppTHQblob.visibleStructures[k];
            int otherEntry;
            int oMinX = ((otherEntry = AppTHQblob.colorPalette[otherIndex]) & 0xFF000000) >> 24;
            int oMinY = (otherEntry & 0xFF0000) >> 16;
            int oMaxX = (otherEntry & 0xFF00) >> 8;
            int oMaxY = otherEntry & 0xFF;
            if (leftOk != 0 && topOk != 0 && oMinX <= maxX && oMinY <= maxY || rightOk != 0 && topOk != 0 && oMaxX >= minX && oMinY <= maxY || leftOk != 0 && bottomOk != 0 && oMinX <= maxX && oMaxY >= minY || rightOk != 0 && bottomOk != 0 && oMaxX >= minX && oMaxY >= minY) {
                return k;
            }
        }
        byte b1;
        if (((b1 = AppTHQblob.structureFlags[entryIndex]) & 0x80) != 0) {
            byte cell = AppTHQblob.getCellValue(minX, minY);
            int kind = AppTHQblob.getCellType(minX, minY);
            int subtype = AppTHQblob.getSubtype(cell);
            int ca = AppTHQblob.baseLightColors[subtype];
            int cb = AppTHQblob.baseMidColors[subtype];
            int cc = AppTHQblob.baseDarkColors[subtype];
            // 1024 is used when the cell is not in the recent list. A recent cell passes its age
            // instead, which grows by 32 each pass.
            int alpha = 1024;
            for (int idx = 0; idx < AppTHQblob.recentCellCount; idx++) {
                int keyY = (AppTHQblob.recentCellKeys[idx] & 0xFFFF) >> 8;
                int keyX = AppTHQblob.recentCellKeys[idx] & 0xFF;
                if (keyY == minY && keyX == minX) {
                    // Levels 0 to 3 blend the mid colour with weights 0, 64, 128 and 192, while
                    // light and dark take the flash colours of the stored flag bits. Levels 4 to 8
                    // blend light and dark back with weights 0 to 256. Levels above 8 repeat this
                    // with the subtype's colours.
                    int phase = (AppTHQblob.recentCellStates[idx] & 0xFF) >> 4;
                    alpha = AppTHQblob.recentCellAges[idx];
                    if (phase <= 15) {
                        int low = AppTHQblob.recentCellStates[idx] & 0xF;
                        int cl = AppTHQblob.flashLightColors[low];
                        int cn = AppTHQblob.flashDarkColors[low];
                        if (phase > 8) {
                            phase -= 8;
                            if (phase < 4) {
                                int mix;
                                cb = AppTHQblob.mixColors(mix = AppTHQblob.flashMidColors[subtype], cb, phase << 6);
                                ca = AppTHQblob.flashLightColors[subtype];
                                cc = AppTHQblob.flashDarkColors[subtype];
                            } else {
                                int shift = phase - 4 << 6;
                                ca = AppTHQblob.mixColors(AppTHQblob.flashLightColors[subtype], AppTHQblob.baseLightColors[subtype], shift);
                                cc = AppTHQblob.mixColors(AppTHQblob.flashDarkColors[subtype], AppTHQblob.baseDarkColors[subtype], shift);
                            }
                        } else if (phase < 4) {
                            int mix;
                            cb = AppTHQblob.mixColors(mix = AppTHQblob.flashMidColors[low], cb, phase << 6);
                            ca = cl;
                            cc = cn;
                        } else {
                            int shift = phase - 4 << 6;
                            ca = AppTHQblob.mixColors(cl, AppTHQblob.flashLightColors[subtype], shift);
                            cc = AppTHQblob.mixColors(cn, AppTHQblob.flashDarkColors[subtype], shift);
                        }
                    }
                }
            }
            AppTHQblob.drawBevelBox(left, top, right, bottom, kind, subtype, minX, minY, maxX, maxY, ca, cb, cc, AppTHQblob.structureStyles[entryIndex], alpha);
        } else {
            AppTHQblob.drawMark(left, top, AppTHQblob.getTile(minX, minY), minX, minY, maxX, maxY);
        }
        return -1;
    }
}
