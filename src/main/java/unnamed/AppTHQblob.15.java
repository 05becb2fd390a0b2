package unnamed;

import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Drawing helpers here are static and share state. canvasGraphics, cameraX3/cameraY4 and the level
 * flag arrays must be set before any of them run. Anything that changes the clip on canvasGraphics
 * also changes what these methods draw.
 */
public class AppTHQblob extends MIDlet implements Runnable {

    public static boolean isReady;
    public static int gameMode;
    public static int width, GameCanvas;

    public static Graphics canvasGraphics;
    public static int score;
    public static final int[] paletteColors;
    public static int cameraX3;
    public static int cameraY4;
    public static int mapWidth;
    public static int mapHeight;
    public static int activeSet;
    public static int checkpointX;
    public static int dirY;
    private static boolean[] columnVisible = { true, true, true };  // true, true, true
    public static DataInputStream dataInput;
    public static int tick;
    private static boolean started;
    public static final int layoutLeft;
    public static int[] lookupTable;
    public static int[][] tileData;
    public static boolean[] levelFlags;
    public static boolean[] altLevelFlags;
    public static volatile int cursorRow2;
    public static int menuTimer;
    public static int menuCursor;
    public static int menuOffset;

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
                final int u = (n6 - AppTHQblob.cameraX3 << 1) * 2 / 3;
                final int n8 = u / 24;
                final int u2 = (n7 - AppTHQblob.cameraY4 << 1) * 2 / 3;
                final int n9 = u2 / 24;
                drawSpriteAt(AppTHQblob.canvasGraphics, 11, n6 + n8, n7 + n9, 0);
                // Only kind 95 gets the second layer. Kind 96 stops at frame 0, and any other kind
                // draws nothing.
                if (k == 95) {
                    // The second layer moves faster, at about 1/10 of the distance. At 36 it is
                    // 144*6/10 = 86, and 86/24 = 3 pixels.
                    final int n10 = (n6 - AppTHQblob.cameraX3 << 2) * 6 / 10;
                    final int n11 = n10 / 24;
                    final int n12 = (n7 - AppTHQblob.cameraY4 << 2) * 6 / 10;
                    final int n13 = n12 / 24;
                    drawSpriteAt(AppTHQblob.canvasGraphics, 11, n6 + n11, n7 + n13, 1);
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
        final Graphics graphics = AppTHQblob.canvasGraphics;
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
        final Graphics graphics = AppTHQblob.canvasGraphics;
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
        // n 30 to the right of cameraX3, 30*16/24 = 20, so the inner edge sits at n+20.
        final int u = (n - AppTHQblob.cameraX3) * (n16 * 8);
        final int n17 = u / 24;
        final int u2 = (n2 - AppTHQblob.cameraY4) * (n16 * 8);
        final int n18 = u2 / 24;
        final int u3 = (n3 - AppTHQblob.cameraX3) * (n16 * 8);
        final int n19 = u3 / 24;
        final int u4 = (n4 - AppTHQblob.cameraY4) * (n16 * 8);
        final int n20 = u4 / 24;
        final int n21 = n + n17;
        final int n22 = n2 + n18;
        final int n23 = n3 + n19;
        final int n24 = n4 + n20;
        // A side face is visible only when the box edge lies on the far side of the camera. Bits
        // 0x8, 0x2, 0x1 and 0x4 of n14 enable the left, right, top and bottom faces.
        final boolean b = n3 < AppTHQblob.cameraX3;
        final boolean b2 = n > AppTHQblob.cameraX3;
        final boolean b3 = n4 < AppTHQblob.cameraY4;
        final boolean b4 = n2 > AppTHQblob.cameraY4;
        final Graphics graphics = AppTHQblob.canvasGraphics;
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
        if (b2 && !blockedRight && !blockedTop) {
            drawVLine(graphics, n, n2, n4);
        }
        if (b && !blockedRight && !blockedBottom) {
            drawVLine(graphics, n3, n2, n4);
        }
        // Sparks are drawn only for n15 below 1024, and only along faces drawn in this call.
        if (n15 < 1024) {
            if (b5) {
                drawSparkRing(n21, n22, n21, n24, n, n2, n, n4, n15, paletteColors[n6]);
            }
            if (b6) {
                drawSparkRing(n23, n24, n23, n22, n3, n4, n3, n2, n15, paletteColors[n6]);
            }
            if (b7) {
                drawSparkRing(n23, n22, n21, n22, n3, n2, n, n2, n15, paletteColors[n6]);
            }
            if (b8) {
                drawSparkRing(n21, n24, n23, n24, n, n4, n3, n4, n15, paletteColors[n6]);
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
        final Graphics graphics = AppTHQblob.canvasGraphics;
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
            int squareRoot = sqrt(scaledProduct(n22, n22) + scaledProduct(n23, n23));
            if (squareRoot == 0) {
                squareRoot = 1;
            }
            final int normalize = normalize(n22, squareRoot);
            final int normalize2 = normalize(n23, squareRoot);
            for (int j = 0; j < 5; ++j) {
                final int n24 = j << 7;
                // Five rings are spaced 128 apart in n24 against the strength n9*3. A ring shows
                // only while the strength exceeds its n24 and the computed fade stays below 1024.
                final int clamp3 = clamp((n17 - n24 << 1) / 3, 0, 1024);
                if (n17 > n24) {
                    if (clamp3 < 1024) {
                        final int n25 = (squareRoot << 1) * n24 >> 10;
                        final int n26 = scaledProduct(normalize, n25);
                        final int n27 = scaledProduct(normalize2, n25);
                        final int n28 = n26 - scaledProduct(n26, n24 * n24 >> 9);
                        final int n29 = n27 - scaledProduct(n27, n24 * n24 >> 9);
                        final int n30 = n18 + (n28 >> 12);
                        final int n31 = n19 + (n29 >> 12);
                        graphics.setColor(mixColors(16777215, n10, clamp(clamp3 >> 1, 32, 255)));
                        // The seed depends only on i, j and n10. The three dots of each ring come
                        // from that seed rather than from earlier draws.
                        setSeed(99 * (i * j + 1) + n10);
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
        final Graphics graphics = AppTHQblob.canvasGraphics;
        graphics.setColor(0);
        int i = 0;
        // Each row is 2 pixels shorter and starts one pixel further right, giving a triangle about
        // width/2 rows tall.
        for (int n = width - 1; n >= 0; n -= 2) {
            drawLine(graphics, i, i, i + n, i);
            ++i;
        }
    }

    public static final void drawBottomFade() {
        final Graphics graphics = AppTHQblob.canvasGraphics;
        graphics.setColor(0);
        int i = 0;
        for (int n = width - 1; n >= 0; n -= 2) {
            // The same triangle mirrored upward from row GameCanvas-1.
            drawLine(graphics, i, GameCanvas - i - 1, i + n, GameCanvas - i - 1);
            ++i;
        }
    }

    public static final void drawMenuButton(int n, final int j, final boolean b, final int i, final int n2, int u, final int constant) {
        int n3 = AppTHQblob.layoutLeft;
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
            saveClip(AppTHQblob.canvasGraphics);
            // constant runs 0..1000. The clip shows n2 - constant*n2/1000 rows, so with n2=44 and
            // constant=500, 22 rows remain. It is restored before the particles are drawn.
            setClip(AppTHQblob.canvasGraphics, 0, n3 - n2, AppTHQblob.width, AppTHQblob.max(n2 - constant * n2 / 1000, 0));
        }
        drawSpriteAt(AppTHQblob.canvasGraphics, i, n4, n3, u);
        if (constant > 0) {
            restoreClip(AppTHQblob.canvasGraphics);
            // Particle strength falls as constant rises. 500 gives 1024 - 512000/1000 = 512.
            drawRainbowText(n4, n3 - 29, clamp(1024 - (constant << 10) / 1000, 0, 1024));
        }
    }

    public static final void drawRainbowText(final int i, final int n, final int n2) {
        for (int j = 0; j < 4; ++j) {
            setSeed(9999 * (j * n + 1));
            showHint.drawParticles(-1, i, n, n2, paletteColors[j], 5, 12, 48, false);
        }
    }

    public static final void drawTabs() {
        final boolean b = AppTHQblob.activeSet == 1;
        boolean b2;
        if (b) {
            b2 = AppTHQblob.levelFlags[4];
        } else {
            b2 = AppTHQblob.altLevelFlags[4];
        }
        // Buttons are drawn in the order 1, 0, 2, 3 everywhere. Later ones draw over earlier ones
        // where they overlap.
        drawMenuButton(1, 0, cursorRow2 == 1, 92, 44, b2 ? 0 : 1, 0);
        final boolean b3 = AppTHQblob.activeSet == 1;
        boolean b4;
        if (b3) {
            b4 = AppTHQblob.levelFlags[0];
        } else {
            b4 = AppTHQblob.altLevelFlags[0];
        }
        drawMenuButton(0, 0, cursorRow2 == 0, 92, 44, b4 ? 0 : 1, 0);
        final boolean b5 = AppTHQblob.activeSet == 1;
        boolean b6;
        if (b5) {
            b6 = AppTHQblob.levelFlags[8];
        } else {
            b6 = AppTHQblob.altLevelFlags[8];
        }
        drawMenuButton(2, 0, cursorRow2 == 2, 92, 44, b6 ? 0 : 1, 0);
        final boolean b7 = AppTHQblob.activeSet == 1;
        boolean b8;
        if (b7) {
            b8 = AppTHQblob.levelFlags[12];
        } else {
            b8 = AppTHQblob.altLevelFlags[12];
        }
        drawMenuButton(3, 0, cursorRow2 == 3, 92, 44, b8 ? 0 : 1, 0);
    }

    public static final void drawItemRow(final int i, int j, final int n, final int n2, final int n3, final int n4) {
        // The flag index is j*4 + slot. A slot shows frame 2 when n2 reaches the slot and
        // checkpointX is at most index+1. For j=1 and slot 2, that is n2 >= 2 and checkpointX <=
        // 7.
        final boolean b = n2 >= 1 && checkpointX <= (j << 2) + 2;
        final boolean b2 = i == 1;
        int n5;
        if (b) {
            n5 = 2;
        } else if (!AppTHQblob.levelFlags[(j << 2) + 1]) {
            n5 = 1;
        } else {
            n5 = 0;
        }
        drawMenuButton(1, n, b2, 93, 68, n5, 0);
        if (n3 == 1) {
            drawMenuButton(AppTHQblob.dirY - 1, 0, true, 93, 68, 2, n4);
        }
        final boolean b3 = n2 >= 0 && checkpointX <= (j << 2) + 1;
        final boolean b4 = i == 0;
        int n7;
        if (b3) {
            n7 = 2;
        } else if (!AppTHQblob.levelFlags[(j << 2) + 0]) {
            n7 = 1;
        } else {
            n7 = 0;
        }
        drawMenuButton(0, n, b4, 93, 68, n7, 0);
        if (n3 == 0) {
            drawMenuButton(AppTHQblob.dirY - 1, 0, true, 93, 68, 2, n4);
        }
        final boolean b5 = n2 >= 2 && checkpointX <= (j << 2) + 3;
        final boolean b6 = i == 2;
        int n9;
        if (b5) {
            n9 = 2;
        } else if (!AppTHQblob.levelFlags[(j << 2) + 2]) {
            n9 = 1;
        } else {
            n9 = 0;
        }
        drawMenuButton(2, n, b6, 93, 68, n9, 0);
        if (n3 == 2) {
            drawMenuButton(AppTHQblob.dirY - 1, 0, true, 93, 68, 2, n4);
        }
        final boolean b7 = n2 >= 3 && checkpointX <= (j << 2) + 4;
        final boolean b8 = i == 3;
        int n11;
        if (b7) {
            n11 = 2;
        } else if (!AppTHQblob.levelFlags[(j << 2) + 3]) {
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
     * The same layout as drawItemRow, read from altLevelFlags. It has no frame-2 state and no
     * vertical offset.
     */
    public static final void drawItemRowAlt(final int i, final int n) {
        final boolean b = i == 1;
        int n4;
        if (!AppTHQblob.altLevelFlags[(n << 2) + 1]) {
            n4 = 1;
        } else {
            n4 = 0;
        }
        drawMenuButton(1, 0, b, 93, 68, n4, 0);
        final boolean b3 = i == 0;
        int n5;
        if (!AppTHQblob.altLevelFlags[(n << 2) + 0]) {
            n5 = 1;
        } else {
            n5 = 0;
        }
        drawMenuButton(0, 0, b3, 93, 68, n5, 0);
        final boolean b5 = i == 2;
        int n6;
        if (!AppTHQblob.altLevelFlags[(n << 2) + 2]) {
            n6 = 1;
        } else {
            n6 = 0;
        }
        drawMenuButton(2, 0, b5, 93, 68, n6, 0);
        final boolean b7 = i == 3;
        int n3;
        if (!AppTHQblob.altLevelFlags[(n << 2) + 3]) {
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
        final Graphics graphics = AppTHQblob.canvasGraphics;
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
        final int n6 = (AppTHQblob.GameCanvas >> 1) - (n5 >> 2) + 2;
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
        AppTHQblob.canvasGraphics.setColor(mixColors(10351358, 16777215, 256 - (n << 8) / 500));
        // n runs 0..500 and the diameter shrinks from 9 to 0. At n=250 it is 5, and the right-hand
        // dot sits at x 206+17-1 = 222.
        final int n2 = 9 - 9 * n / 500;
        if (b) {
            fillCircle(AppTHQblob.canvasGraphics, 206 + 34 * n / 500 - 1, (AppTHQblob.GameCanvas >> 1) - (n2 >> 1), n2, n2);
            return;
        }
        fillCircle(AppTHQblob.canvasGraphics, 34 - 34 * n / 500 - n2 + 1, (AppTHQblob.GameCanvas >> 1) - (n2 >> 1), n2, n2);
    }
}
