package unnamed;

import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQblob extends MIDlet implements Runnable {
    public static boolean running;
    public static int appState;
    public static Graphics screenGraphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int nextState;
    public static final String[] textTable = new String[286];
    public static DataInputStream dataInput;
    public static int counter;
    private static boolean paused;
    private static long lastTickTime;
    public static int selectedPage;
    public static int frameCounter;
    private static int[] scratch;
    private static int pendingState;
    public static final int pageStep;
    public static final int scrollRange;
    public static final int[] litColors;
    public static final int[] burstColors;
    public static final int[] accentColors;
    public static final int[] darkColors;
    public static final int[] timeStamps;
    public static boolean[] levelFlags;
    public static StringBuffer textBuffer;
    public static int inputKey;
    public static int worldIndex;
    public static int stageIndex;
    public static int unlockedLevel;
    public static int[] levelScores;
    public static boolean fireworksStarting;
    public static int burstX1;
    public static int burstY1;
    public static int burstTime1;
    public static int burstX2;
    public static int burstY2;
    public static int burstTime2;
    public static int burstX3;
    public static int burstY3;
    public static int burstTime3;
    public static int burstX4;
    public static int burstY4;
    public static int burstTime4;
    public static int[] layerSeeds;
    public static int[] sparkSeeds;
    public static int[] layerOffsets;
    public static int[] layerColors;
    public static int cloudScroll;
    private static int scrollPos;
    private static int scrollTarget;
    private static int scrollVelocity;
    private static int slowdownDistance;
    private static boolean hintShown;

    public static final void drawScoreMeter(int percent, int score) {
        Graphics gfx = AppTHQblob.screenGraphics;
        int centerX = screenWidth >> 1;
        drawImage(gfx, 101, centerX, 174);
        gfx.setColor(4798999);
        int elapsed;
        // For 2000 ms the needle animates. It stays at 0 until 500 ms, then rises linearly, so 80%
        // shows as 40% at 1250 ms.
        if ((elapsed = stateTime()) < 2000) {
            percent = max((elapsed - 500) * percent / 1500, 0);
        }
        // The 0 to 100% scale spans 384 angle units, starting from 320.
        int angle = wrapAngle(320 - percent * 384 / 100);
        long direction = polarVector(angle, 43 << 12);
        // Coordinates are 20.12 fixed point, and the needle is 43 px long.
        long origin = (long) (centerX << 12) << 32 | 174 << 12 & 0xffffffffL;
        // packed fixed-point vectors: x in the high word, y in the low word
        long tip = (long) ((int) (direction >> 32) + (int) (origin >> 32)) << 32
                | (int) direction + (int) origin & 0xffffffffL;
        int tipX = (int) (tip >> 32);
        int tipY = (int) tip;
        drawLine(gfx, centerX, 160, tipX >> 12, (tipY >> 12) - 14);
        drawLine(gfx, centerX - 1, 160, tipX >> 12, (tipY >> 12) - 14);
        fillTextBuffer(String.valueOf(score));
        // Scores shorter than 7 digits get leading zeros (1234 becomes 0001234); longer ones are
        // not cut.
        while (textBuffer.length() < 7) {
            textBuffer.insert(0, 0);
        }
        drawText(2, textBuffer.toString(), centerX, 196, 3);
    }

    public static final void drawBannerSlide(boolean slideIn) {
        int elapsed = bannerTime();
        if (slideIn) {
            if (elapsed < 500) {
                // The y offset falls from 40 at 0 ms toward 0 at 500 ms; at 250 ms it is 20.
                int offset = (500 - elapsed) * 40 / 500;
                drawImageAnchored(screenGraphics, 99, screenWidth - 37 - 2, offset, 0);
                return;
            }
        } else {
            drawImageAnchored(screenGraphics, 99, screenWidth - 37 - 2, 40, 0);
        }
    }

    public static final boolean showsBackground() {
        return true;
    }

    public static final void drawAnimatedBackground(boolean layered, boolean highlight) {
        int time = animTime();
        if (layered) {
            drawSceneLayer(time % 1000, true, highlight);
            drawSceneLayer(time % 1000, false, highlight);
            // The second pair runs half a cycle later, so the two copies overlap at opposite
            // phases.
            drawSceneLayer((time + 500) % 1000, true, highlight);
            drawSceneLayer((time + 500) % 1000, false, highlight);
            return;
        }
        drawSceneOverlay(time % 500, true);
        drawSceneOverlay(time % 500, false);
    }

    public static final void drawLevelTransition() {
        int elapsed = stateTime();
        int showLevelName = 1;
        int levelOffset = 0;
        // Above stage 0 the move stays within one world. At stage 0 the previous world's stage 3
        // is shown first, and the rows slide between 3000 and 5000 ms.
        if (stageIndex > 0) {
            if (elapsed < 1000) {
                levelOffset = -1;
                drawLevelRow(stageIndex - 1, worldIndex, 0, stageIndex - 2, -1, 0);
                drawLevelMarker(false, (worldIndex << 2) + stageIndex);
            } else if (elapsed < 2000) {
                levelOffset = -1;
                drawLevelRow(stageIndex - 1, worldIndex, 0, stageIndex - 2, stageIndex - 1, 2000 - elapsed);
                drawLevelMarker(false, (worldIndex << 2) + stageIndex);
            } else if (elapsed < 3000) {
                levelOffset = -1;
                drawLevelRow(-1, worldIndex, 0, stageIndex - 1, -1, 0);
            } else if (elapsed < 4000) {
                showLevelName = 0;
                drawLevelRow(stageIndex, worldIndex, 0, stageIndex - 1, -1, 0);
                drawLevelMarker(false, (worldIndex << 2) + stageIndex + 1);
            } else {
                showLevelName = 0;
                drawLevelRow(stageIndex, worldIndex, 0, stageIndex - 1, -1, 0);
                drawLevelMarker(false, (worldIndex << 2) + stageIndex + 1);
                // endTransition is called on every frame that reaches this phase, not just once.
                endTransition();
            }
            drawTitle(showLevelName != 0 ? getTextWithNumber(68, (worldIndex << 2) + stageIndex) : getText(69), false,
                    true);
        } else {
            if (elapsed < 1000) {
                levelOffset = -1;
                drawLevelRow(3, worldIndex - 1, 0, 2, -1, 0);
                drawLevelMarker(false, (worldIndex << 2) + stageIndex);
            } else if (elapsed < 2000) {
                levelOffset = -1;
                drawLevelRow(3, worldIndex - 1, 0, 2, 3, 2000 - elapsed);
                drawLevelMarker(false, (worldIndex << 2) + stageIndex);
            } else if (elapsed < 3000) {
                levelOffset = -1;
                drawLevelRow(-1, worldIndex - 1, 0, 3, -1, 0);
            } else if (elapsed < 5000) {
                showLevelName = 0;
                int slide = elapsed - 3000;
                // At slide 1000 the old row is at -screenWidth/2 and the new one at
                // +screenWidth/2.
                drawLevelRow(-1, worldIndex - 1, -screenWidth * slide / 2000, 3, -1, 0);
                drawLevelRow(-1, worldIndex, screenWidth - screenWidth * slide / 2000, -1, -1, 0);
            } else if (elapsed < 6000) {
                showLevelName = 0;
                drawLevelRow(-1, worldIndex, 0, -1, -1, 0);
            } else if (elapsed < 7000) {
                showLevelName = 0;
                drawLevelRow(0, worldIndex, 0, -1, -1, 0);
                drawLevelMarker(false, (worldIndex << 2) + stageIndex + 1);
            } else {
                showLevelName = 0;
                drawLevelRow(0, worldIndex, 0, -1, -1, 0);
                drawLevelMarker(false, (worldIndex << 2) + stageIndex + 1);
                endTransition();
            }
            drawTitle(showLevelName != 0 ? getTextWithNumber(68, (worldIndex << 2) + stageIndex) : getText(69), false,
                    true);
        }
        // levelOffset keeps the caption on the previous level number until the next level's marker
        // is shown.
        drawCaption(getTextWithNumber(229, (worldIndex << 2) + stageIndex + 1 + levelOffset), 704390365206L, 0, 7531774);
    }

    public static final void drawFireworksA() {
        int elapsed = stateTime();
        // New fireworks stay hidden for 500 ms. The flag clears after 600 ms so later bursts show
        // at once.
        if (fireworksStarting && elapsed < 500) {
            return;
        }
        drawFirework(burstX1, burstY1, burstTime1);
        drawFirework(burstX2, burstY2, burstTime2);
        if (stateTime() > 600) {
            fireworksStarting = false;
        }
    }

    public static final void drawFirework(int x, int y, int startTime) {
        // Seeding from the position gives a burst the same colour every frame.
        setSeed(x * y);
        drawFireworkColored(x, y, startTime, burstColors[seededRandom(6)]);
    }

    public static final void drawFireworkColored(int x, int y, int startTime, int color) {
        drawTimedBurst(x, y, startTime, color, 24);
    }

    public static final void drawTimedBurst(int x, int y, int startTime, int color, int size) {
        int time;
        if ((time = animTime()) > startTime) {
            // Progress runs 0 to 1023 over 2500 ms after startTime; 1250 ms in gives
            // 1250*1024/2500 = 512.
            int progress = clamp((time - startTime << 10) / 2500, 0, 1023);
            drawBurst(screenGraphics, x, y, progress, size, color);
        }
    }

    public static final void drawBurst(Graphics graphics, int x, int y, int progress, int size, int color) {
        // Reseeding from the position draws the same burst shape every frame, so only progress
        // changes it. The count and order of seededRandom calls below must stay fixed to keep
        // that.
        setSeed(x * y);
        int baseAngle = seededRandom(512);
        // Spread reaches its full 1024 at progress 128, so the arms fly out in the first eighth of
        // the burst.
        int spread = clamp(progress << 3, 0, 1024);
        graphics.setColor(color);
        for (int arm = 0; arm < 5; arm++) {
            // Angles wrap at 512 per turn, so 102 puts the five arms about a fifth of a turn
            // apart.
            int angle = baseAngle + seededRandom(128) + 102 * (arm + 1) & 0x1ff;
            int length = seededRandom(size * 3 >> 1) + (size >> 1);
            int blobSize = seededRandom(size >> 2) + (size << 1) / 3;
            for (int step = 4; step > 0; step--) {
                int distance = (length + seededRandom(length >> 2)) * step >> 2;
                int diameter = seededRandom(blobSize >> 1) + (blobSize * (4 - step) >> 2 >> 1);
                int offsetX = angleProject(angle, distance + (size >> 1)) * spread >> 10;
                int offsetY = angleProject(angle + 128, distance + (size >> 1)) * spread >> 10;
                fillEllipse(graphics, x - (diameter >> 1) + offsetX, y - (diameter >> 1) + offsetY, diameter, diameter);
                int trail = seededRandom(size << 1) * progress >> 10;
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
            int diameter = ((size << 1) / 3 + seededRandom(size >> 2)) * flashScale * 7 >> 2 >> 10;
            fillEllipse(graphics, x - (diameter >> 1) + (-(size >> 1) + seededRandom(size) << 1) / 3,
                    y - (diameter >> 1) + (-(size >> 1) + seededRandom(size) << 1) / 3, diameter, diameter);
        }
    }

    public static final void drawFireworksB() {
        int time = animTime();
        if (fireworksStarting && time < 500) {
            return;
        }
        drawFirework(burstX3, burstY3, burstTime3);
        drawFirework(burstX4, burstY4, burstTime4);
    }

    public static final void initFireworks() {
        fireworksStarting = true;
        burstX3 = 0 + randomInt(24);
        burstY3 = 320 - randomInt(24);
        burstX4 = 240 - randomInt(24);
        burstY4 = 320 - randomInt(24);
        burstTime3 = animTime() + randomInt(1000);
        burstTime4 = animTime() + randomInt(1000);
    }

    public static final void drawCityScene(int daylight, boolean withRain, boolean withFireworks) {
        Graphics gfx;
        drawSky(gfx = AppTHQblob.screenGraphics, mixColor(0, 5628668, daylight), mixColor(4471617, 15988991, daylight));
        drawSun(gfx, daylight);
        drawClouds(gfx, 4, daylight);
        for (int layer = 0; layer < 4; layer++) {
            drawBuildingLayer(gfx, layer, daylight, withRain, withFireworks);
        }
    }

    public static final void drawSun(Graphics graphics, int daylight) {
        int sunX = screenWidth >> 2;
        // The sun sinks as daylight falls: at 255 it sits at screenHeight/8, at 0 almost a full
        // screen height lower.
        int sunY = (screenHeight >> 3) + (screenHeight * (255 - daylight) >> 8);
        int glowSize = 24 + (24 * daylight >> 8);
        // Ring alpha is ring * (daylight >> 5), so it is highest on the largest ring: at most 7*7
        // = 49.
        int alphaStep = daylight >> 2 >> 3;
        for (int ring = 0; ring < 8; ring++) {
            setArgbColor(graphics, 0xffff99 | alphaStep * ring << 24);
            fillEllipse(graphics, sunX - (glowSize >> 1) + (-1 + randomInt(3)), sunY - (glowSize >> 1), glowSize,
                    glowSize);
            glowSize += 18;
        }
        int sunSize = 24 + (24 * daylight >> 8);
        graphics.setColor(16777113);
        fillEllipse(graphics, sunX - (sunSize >> 1), sunY - (sunSize >> 1), sunSize, sunSize);
        int coreSize = sunSize * 5 / 6;
        graphics.setColor(16777215);
        fillEllipse(graphics, sunX - (coreSize >> 1), sunY - (coreSize >> 1), coreSize, coreSize);
    }

    public static final void drawClouds(Graphics graphics, int rows, int daylight) {
        int cloudArea;
        int rowHeight = (cloudArea = screenHeight / 3) / rows;
        // A fixed seed keeps cloud heights the same every frame; only cloudScroll moves them.
        setSeed(666);
        for (int row = 0; row < rows; row++) {
            graphics.setColor(mixColor(0, mixColor(5628668, 16777215, clamp(row * 80, 0, 255)), daylight));
            for (int column = 0; column < 3; column++) {
                int cloudSize = 24 * (row + 1);
                int baseX = screenWidth / 3 * (column + 1);
                int cloudY = cloudArea - rowHeight * (row + 1) + (-12 + seededRandom(24));
                int wrapWidth = screenWidth + (cloudSize << 1);
                // Row n scrolls at 2n+1 times cloudScroll, so lower rows in the sky move faster.
                drawCloud(graphics, baseX + (wrapWidth - cloudScroll * ((row << 1) + 1) % (wrapWidth << 1)),
                        cloudY + (screenHeight >> 4), row + column, cloudSize + 1, 200 - (daylight >> 1));
            }
        }
        // cloudScroll also drives the rain, so both stop while paused.
        if (!isPaused()) {
            cloudScroll++;
        }
    }

    public static final void drawCloud(Graphics graphics, int x, int y, int seed, int size, int scale) {
        setSeed(seed);
        for (int puff = 0; puff < 3; puff++) {
            int shade = 85 * puff;
            int offsetX = (-size + seededRandom(size << 1)) * scale >> 8;
            int offsetY = (-size + seededRandom(size << 1) >> 2) * scale >> 8;
            int stretch = 128 + (255 - shade);
            int width = ((size << 1) * stretch >> 8) * scale >> 8;
            int height = ((size >> 1) * stretch >> 8) * scale >> 8;
            fillEllipse(graphics, x - (width >> 1) + offsetX, y - (height >> 1) + offsetY, width, height);
        }
    }

    public static final void drawBuildingLayer(Graphics graphics, int layer, int daylight, boolean withRain,
            boolean withFireworks) {
        int maxWidth;
        // Integer division gives maxWidth 30, 60, 120 and 120 for layers 0 to 3; minWidth is a
        // quarter of that.
        int minWidth = (maxWidth = 240 / (8 / (layer + 1))) >> 2;
        int baseY = (screenHeight << 1) / 5 + 36 * layer;
        setSeed(layerSeeds[layer]);
        int offset = layerOffsets[layer];
        int firstWidth = 0;
        int firstColor = 0;
        int color = layerColors[layer];
        // The shift binds after the subtraction, so layers below (unlockedLevel - 1) >> 2 are
        // never lit.
        boolean lit = layer >= unlockedLevel - 1 >> 2 && (layer < worldIndex || layer == 3 && withFireworks);
        // darkness is layer * ((255 - v) >> 2). Lit buildings use v = 128, so 31 per layer; unlit
        // ones darken further as daylight falls.
        int darkness = layer * (127 + (128 - (lit ? 128 : daylight >> 1)) >> 2);
        int fogged = !lit ? 1 : 0;
        int width;
        // Buildings are laid one first-building width past 240, so the strip still covers the
        // screen while shifted left by up to that width.
        for (int x = 0; x < 240 + firstWidth; x += width) {
            width = seededRandom(maxWidth - minWidth) + minWidth;
            int heightJitter = seededRandom(36);
            if (firstWidth == 0) {
                firstWidth = width;
            }
            int top = baseY - heightJitter;
            // Only layer 3 reaches the bottom of the screen; the others end 36 px below their base
            // line.
            int height = (layer < 3 ? baseY + 36 : screenHeight) - top;
            color = pickBuildingColor(color, lit);
            if (firstColor == 0) {
                firstColor = color;
            }
            int sideColor = mixColor(mixColor(color, 0, 128), 0, darkness);
            graphics.setColor(sideColor);
            fillRect(graphics, x + offset, top, width, fogged != 0 ? height >> 1 : height);
            if (fogged != 0) {
                fillGradientRect(graphics, x + offset, top + (height >> 1), width, height >> 1, sideColor, 9079432);
            }
            int frontColor = mixColor(color, 0, darkness);
            graphics.setColor(frontColor);
            // front face is skewed by the building's distance from the screen centre
            int skew = ((x + offset + (width >> 1) - (screenWidth >> 1) >> 3) / (4 - layer)) * width / maxWidth;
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
            drawRocket(graphics, (frameCounter + layer * 40) * 11 & 0x3ff, baseY, layer);
        }
        if (!isPaused()) {
            // Once the first building has fully left, the offset jumps back by its width and keeps
            // any overshoot. The seed and the colour chain move on at the same time.
            if ((offset < 0 ? -offset : offset) >= firstWidth) {
                layerOffsets[layer] = -((offset < 0 ? -offset : offset) - firstWidth);
                layerSeeds[layer] += 3;
                layerColors[layer] = firstColor;
            }
            // Layer n moves 2*(n+1) pixels left per frame, so higher layers move faster.
            layerOffsets[layer] -= layer + 1 << 1;
        }
    }

    public static final void drawRocket(Graphics graphics, int phase, int baseY, int layer) {
        // The seed changes only while phase is 511 or below, so a rocket keeps one path and colour
        // for its whole flight and the next cycle gets a new one.
        setSeed(sparkSeeds[layer]);
        int sparkCount = seededRandom(15) + 15;
        if (phase > 511) {
            int flight;
            // flight is (phase-512)*2, so travel reaches 1024 at flight 256. The rocket then waits
            // at its end point until flight 512, when the sparks start.
            int travel = clamp((flight = phase - 512 << 1) << 1, 0, 1024);
            int startX = (screenWidth >> 2) + seededRandom(screenWidth >> 1);
            int startY = baseY + 96;
            int endX = seededRandom(screenWidth);
            int endY = seededRandom(screenHeight >> 2) + 24;
            int rocketX = startX - ((startX - endX) * travel >> 10);
            int rocketY = startY - ((startY - endY) * travel >> 10);
            if (flight >= 512) {
                int burst = flight - 512 << 1;
                int sparkColor = litColors[seededRandom(5)];
                int radius = seededRandom(120) + 1;
                for (int spark = 0; spark < sparkCount; spark++) {
                    int angle = seededRandom(512);
                    int distance = seededRandom(radius) + 48;
                    int dx = angleProject(angle, distance) * burst >> 10;
                    // The added term is a gravity drop: at burst 1020 it is 255*255*24>>16 = 23
                    // pixels.
                    int dy = (angleProject(angle + 128, distance) * burst >> 10)
                            + ((burst >> 2) * (burst >> 2) * 24 >> 16);
                    int sparkSize = seededRandom(12) * (1024 - burst) >> 10;
                    graphics.setColor(mixColor(16777215, sparkColor, 64 + randomInt(191)));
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
            sparkSeeds[layer]++;
        }
    }

    public static final void fillGradientRect(Graphics graphics, int x, int y, int width, int height, int fromColor,
            int toColor) {
        // Bands are 2 pixels tall, and the loop runs past height so the last band reaches the
        // bottom edge.
        for (int row = 0; row < height + 2; row += 2) {
            graphics.setColor(blendWeighted(fromColor, height - row, toColor, row));
            fillRect(graphics, x, y + row, width, 2);
        }
    }

    public static final int pickBuildingColor(int previous, boolean lit) {
        int index = seededRandom(28) >> 2;
        if (previous == (lit ? litColors[index] : darkColors[index])) {
            index = (index + 1) % 7;
        }
        if (lit) {
            return litColors[index];
        }
        return darkColors[index];
    }

    public static final void drawRain(Graphics graphics, int layer, int daylight) {
        // A fixed seed per layer keeps the drops' start points stable; cloudScroll moves them.
        setSeed(layer * 10 + 99993);
        // There are (255 - daylight) / 16 drops: none at full daylight, 15 at 0.
        int dropCount = 255 - daylight << 4 >> 8;
        int fallSpeed = (layer + 1) * (screenHeight / 30);
        int driftSpeed = (layer + 1) * (screenWidth / 80);
        int dropLength = 24 * (layer + 1) >> 3;
        graphics.setColor(mixColor(1125169, mixColor(5628668, 15988991, (layer << 8) / 3), daylight));
        for (int drop = 0; drop < dropCount; drop++) {
            // Wrapping at screenHeight + dropLength lets a drop leave the screen fully before it
            // reappears.
            int dropY = (seededRandom(screenHeight) + cloudScroll * fallSpeed) % (screenHeight + dropLength);
            int dropX = (seededRandom(screenWidth) + cloudScroll * driftSpeed) % screenWidth;
            drawLine(graphics, dropX, dropY, dropX - (dropLength >> 2), dropY - (dropLength + 1));
        }
    }

    public static final void drawSky(Graphics graphics, int topColor, int bottomColor) {
        int skyHeight = (screenHeight << 1) / 5;
        for (int row = 0; row < skyHeight; row += 2) {
            graphics.setColor(blendWeighted(topColor, skyHeight - row, bottomColor, row));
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
        fillArgbRect(screenGraphics, 0, 0, screenWidth, screenHeight, 0xffffff | level * 170 / max(end, start) << 24);
    }

    private static final void fadeScreenInternal(int duration, int elapsed, int fromLevel, int toLevel) {
        fadeScreen(duration, elapsed, fromLevel, toLevel);
    }

    public static final void resetScroll() {
        slowdownDistance = 30;
        scrollPos = 0;
        scrollTarget = scrollPos;
        selectedPage = 0;
        hintShown = false;
    }

    public static final void updateScroll(int key) {
        // A press against the current motion first zeroes velocity so the reversal is immediate.
        // Presses in the same direction each add 81920, which is 20 px per frame in 20.12 fixed
        // point.
        if (key == 8) {
            if (scrollVelocity > 0) {
                scrollVelocity = 0;
            }
            scrollVelocity -= 81920;
            scrollTarget -= pageStep;
            // scrollTarget is kept in [0, scrollRange).
            if (scrollTarget < 0) {
                scrollTarget += scrollRange;
            }
            getStatusBar().setText("");
            onScroll(true);
            hintShown = false;
        } else if (key == 2) {
            if (scrollVelocity < 0) {
                scrollVelocity = 0;
            }
            scrollVelocity += 81920;
            scrollTarget += pageStep;
            if (scrollTarget >= scrollRange) {
                scrollTarget -= scrollRange;
            }
            getStatusBar().setText("");
            onScroll(false);
            hintShown = false;
        }
        if (isScrolling()) {
            scrollPos = approach(scrollPos, scrollTarget, scrollVelocity, AppTHQblob.slowdownDistance << 12);
            // The position wraps like the target. When the target is 0 it snaps there at the seam
            // instead of travelling the whole range back toward 0.
            if (scrollPos < 0) {
                scrollPos += scrollRange;
                if (scrollTarget == 0) {
                    snapScroll();
                    return;
                }
            } else if (scrollPos >= scrollRange) {
                scrollPos = 0;
                if (scrollTarget == 0) {
                    snapScroll();
                    return;
                }
            }
        } else {
            scrollVelocity = 0;
            // The hint is set once per stop; any page key clears both the text and the flag.
            if (!hintShown) {
                getStatusBar().setText(getScrollHint());
                hintShown = true;
            }
        }
    }

    public static final boolean isScrolling() {
        if (scrollPos != scrollTarget) {
            return true;
        }
        return false;
    }

    private static final void snapScroll() {
        scrollPos = scrollTarget;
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
            int scaled = fixedDiv(fixedMul(distance, velocity), slowRange);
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
            if ((pageX = 120 + page * 240 - (AppTHQblob.scrollPos >> 12)) > -111 && pageX < 351) {
                drawPage(page, pageX);
                // After the last page a copy of page 0 is drawn one page further right, so the
                // wrap from page 15 to page 0 has no gap.
                if (page == 15) {
                    pageX += 240;
                    drawPage(0, pageX);
                }
            }
        }
    }
}
