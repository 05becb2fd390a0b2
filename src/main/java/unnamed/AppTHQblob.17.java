package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQblob extends MIDlet implements Runnable {
    public static boolean alternateStart;
    public static byte[] rawData;
    public static int loadState;
    public static AppTHQblob instance;
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    private static int scrollPosX;
    private static int scrollPosY;
    public static int gameMode;
    private static boolean[] optionFlags = {true, true, true};
    public static final String[] stringTable = new String[286];
    private static String lastText;
    public static final int[] sineTable = new int[129];
    public static int[] loadProgress;
    public static int currentLevel;
    private static boolean redrawPending;
    private static int tickCount;
    private static int tickLimit;
    private static int tickStep;
    private static byte[][] levelData;
    private static byte[][] imageData;
    private static int pendingState;
    private static long startTime;
    private static long lastTime;
    public static int[] scoreValues;
    private static String pendingText;
    public static int menuIndex;
    public static int pageIndex;
    public static int languageIndex;
    public static int achievementIndex;
    public static int frameCounter;
    private static final Storage storage;
    private static boolean firstRun;
    public static final int baseValue;
    public static final int midValue;
    public static final int topValue;
    public static final int[] medalColors;
    public static final int[] palette;
    public static final int[] sparkleColors;
    public static final int[] slotValues;
    public static final int[] slotColors;
    public static final int[] listValues;
    public static final int[] timeTable;
    public static final int[] screenStack;
    public static Scene scene;
    private static boolean syncFlag;
    public static StringBuffer textBuffer;
    public static boolean wideMargin;
    public static boolean dialogOpen;
    public static int collectedTotal;
    public static boolean statsDirty;
    public static int slotTotal;
    public static int scoreTimer;
    public static int itemTotal;
    public static String scoreText;
    public static int taskState;
    public static byte[] itemLevels;
    public static byte[] itemFlags;
    public static byte[] slotData;
    public static byte[] messageData;
    public static int rivalIndex;
    public static boolean rivalHidden;
    public static boolean rivalFinished;
    public static int rivalTimer;
    public static String rivalText;
    public static int hintState;
    public static String titleText;
    public static String subtitleText;
    public static int sparkleTotal;
    public static boolean[] achievementUnlocked;
    public static boolean[] levelUnlocked;
    public static boolean newGameMarked;
    public static boolean continueMarked;
    public static final int[] levelScores;
    public static int levelNumber;
    public static int levelColor;
    public static boolean[] entryAvailable;
    public static volatile int qualityLevel;
    public static int worldIndex;
    public static int stageIndex;
    public static byte[] collectedItems;
    public static int sizeMode;
    public static boolean retried;
    public static int attempts;
    public static int currentSlot;
    public static byte[] slotLevels;
    public static int saveCounter;
    public static int[] slotTimes;
    public static int[] backgroundData;
    public static byte[] hintData;
    public static int lifeFrame;
    public static String livesText;
    public static byte[] linkData;
    public static boolean levelComplete;
    public static byte[] pageData;
    public static byte[] rowData;
    public static byte[] taskData;
    public static byte[] memoryData;
    public static byte[] entryData;
    public static boolean showLevels;
    public static int blinkCounter;
    public static boolean dataLoaded;
    public static int boardState;
    public static int downArrowFrame;
    public static int upArrowFrame;
    public static int softKeyState;
    public static int statusState;
    private static int scrollOffset;
    private static int cachedPage;
    private static String cachedPageText;
    private static int listTop;
    public static int lastSelection;
    private static byte[] sparkleX;
    private static byte[] sparkleY;
    private static int[] sparkleTime;
    private static int sparkleHead;
    public static int drawnVersion;
    public static int drawnSelection;
    public static String gameLinkName;
    public static String gameLinkUrl;
    public static boolean gameLinkEnabled;
    public static boolean gameLinkVisited;
    public static int hudState;
    private static int pendingTasks;
    public static int requestedTasks;

    // Draws the row of achievement dots, scrolled horizontally; the last dot wraps around to the first.
    public static final void drawAchievementDots() {
        pushClipOffset(704390365206L, 0, -22);
        for (int index = 0; index < 16; index++) {
            int x;
            // The scroll offset is fixed point with 12 fraction bits, and dots sit 48 px apart.
            // With scrollOffset 0, dot 0 is at x 120 and dot 1 at 168. Dots outside -111 to 351
            // are skipped.
            if ((x = 120 + (index * 240 - (scrollOffset >> 12)) / 5) > -111 && x < 351) {
                drawAchievementDot(index, x);
                // When dot 15 is in view, dot 0 is drawn again 240 px to its right to close the
                // loop.
                if (index == 15) {
                    x += 240;
                    drawAchievementDot(0, x);
                }
            }
        }
        popClip();
    }

    private static final void drawAchievementDot(int index, int x) {
        int size = 4;
        if (achievementIndex == index) {
            size = 9;
        } else if (achievementIndex - 1 == index || achievementIndex + 1 == index) {
            size = 6;
        }
        // Dot 15 always uses the third medal colour when unlocked; the others cycle through the
        // three by index.
        if (index == 15) {
            graphics.setColor(achievementUnlocked[index] ? medalColors[2] : 9673103);
        } else {
            graphics.setColor(achievementUnlocked[index] ? medalColors[index % 3] : 9673103);
        }
        fillDot(graphics, x - (size >> 1), (screenHeight >> 1) - (size >> 1), size, size);
    }

    public static final boolean isMainMenu() {
        if (currentScreen() == 53) {
            return true;
        }
        return false;
    }

    public static final boolean isAchievementScreen() {
        if (currentScreen() == 55) {
            return true;
        }
        return false;
    }

    public static final String listEntryLabel(int entry) {
        // On screens 27 and 28 the label ignores the entry argument.
        switch (currentScreen()) {
            case 27:
                return levelLabel();
            case 28:
                return levelPackLabel();
            default:
                if (isAchievementScreen()) {
                    return achievementTitle();
                }
                return menuLabel(entry);
        }
    }

    public static String achievementDescription() {
        int textId = -1;
        int amount = -1;
        switch (achievementIndex) {
            case 0:
            case 1:
            case 2:
                textId = 281;
                // Minus binds tighter than the shift, so this is ((2 - i) << 1) + 1: achievements
                // 0, 1 and 2 give 5, 3 and 1.
                amount = (2 - achievementIndex << 1) + 1;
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
        return formatString(textId, amount);
    }

    public static String achievementTitle() {
        // Unlocked achievements 0 to 15 use texts 118 to 133; locked ones all share text 230.
        return text(achievementUnlocked[achievementIndex] ? 118 + achievementIndex : 230);
    }

    public static final void stepAchievement(boolean back) {
        achievementIndex += back ? -1 : 1;
        // Keeps the index in 0 to 15 and wraps in both directions.
        if (achievementIndex < 0) {
            achievementIndex = 15;
        } else if (achievementIndex >= 16) {
            achievementIndex = 0;
        }
        refreshAchievementTitle();
        refreshAchievementDescription();
        setDirty(true);
    }

    public static final void unlockAchievement() {
        achievementUnlocked[achievementIndex] = true;
    }

    public static final void drawTextBox(boolean framed, boolean compact, boolean withBorder) {
        TextBox box;
        if ((box = activeTextBox()) == null) {
            return;
        }
        // The outer frame and buttons are drawn only when both framed and withBorder are set; the
        // box is then drawn over them.
        if (framed && withBorder) {
            pushClip(10977923534815388L);
            graphics.setColor(16777215);
            fillRoundRect(graphics, 1, 1, screenWidth - 2, screenHeight - 2, 8, 8);
            graphics.setColor(11908533);
            drawRoundRect(graphics, 0, 0, screenWidth - 1, screenHeight - 1, 8, 8);
            drawRoundRect(graphics, 1, 1, screenWidth - 3, screenHeight - 3, 8, 8);
            popClip();
            drawFrame(graphics, 100, 219, 127, 0);
            drawButtons(false);
        }
        box.draw(graphics);
        pushClip(framed ? 32933607362723844L : compact ? 32933719031742467L : 32933809226055683L);
        if (TextBox.canScrollDown()) {
            drawDownArrow();
        }
        popClip();
        pushClipOffset(framed ? 32932997477367812L : compact ? 32932821383577603L : 32933431268933635L, 0, 0);
        if (TextBox.canScrollUp()) {
            drawUpArrow();
        }
        popClip();
    }

    public static int visibleRows() {
        return 6;
    }

    public static String pageTitle(int page) {
        return text(102 + page);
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
        startText(textId = 108 + pageIndex);
        if (textId == 110) {
            textBuffer.append("||");
            textBuffer.append(text(259));
        }
        return textBuffer.toString();
    }

    public static final String pageHeader() {
        // The header, "{h}" followed by text 102 + pageIndex, is rebuilt only when pageIndex
        // differs from cachedPage.
        if (pageIndex != cachedPage) {
            startBuffer("{h}");
            int textId = 102 + pageIndex;
            textBuffer.append(text(textId));
            cachedPageText = textBuffer.toString();
        }
        return cachedPageText;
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
        replaceToken(buffer = new StringBuffer(text(101)), 0, version);
        replaceToken(buffer, 1, name);
        return buffer.toString();
    }

    // Draws either only the selected entry or a scrolling window of up to six entries.
    public static final void drawList(boolean single) {
        if (screenChanged() || lastSelection != selectedIndex()) {
            lastSelection = selectedIndex();
        }
        int selected = selectedIndex();
        int count = entryCount();
        if (single) {
            drawListEntry(selected, 0, true, single);
        } else {
            pushClip(609901084804L);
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
            int rows = min(6, entryCount());
            for (int row = 0; row < rows; row++) {
                drawListEntry(row + listTop, row, false, single);
            }
            popClip();
        }
        if (!single) {
            pushClip(32651677119479812L);
            if (listTop > 0) {
                drawUpArrow();
            }
            popClip();
            pushClip(32652287004835844L);
            // The down arrow shows only while entries remain below the window.
            if (listTop < entryCount() - 6) {
                drawDownArrow();
            }
            popClip();
        }
    }

    private static final void drawListEntry(int entry, int row, boolean single, boolean singleMode) {
        // Each row is offset by its index times the clip height, so row 2 sits two clip heights
        // down.
        pushClipOffset(singleMode ? 704390365206L : 609901084694L, 0, row * clipHeight(609901084694L) + 0);
        boolean selected = entry == selectedIndex();
        if (selected) {
            setTextColor(7531774);
            drawHighlight(single, true);
        }
        int font = selected ? 0 : 2;
        String label;
        // An entry whose label is text 54 is shown with the game link name instead.
        if ((label = listEntryLabel(entry)).equals(text(54))) {
            label = gameLinkName;
        }
        startBuffer(label);
        replaceToken(textBuffer, 0, String.valueOf(optionValue()));
        String line = textBuffer.toString();
        int width = textWidth(font, line);
        // Centres the text; lock or marker icons then shift it 9 px right.
        int x = (screenWidth >> 1) - (width >> 1);
        int id = entryId(entry);
        // Entries are locked on screen 28 when the level is not open and on screen 27 when
        // entryAvailable[id * 4] is false (id 3 reads flag 12). They draw a lock sprite and push
        // the text 9 px right.
        if (currentScreen() == 28 && !isLevelOpen(id) || currentScreen() == 27 && !entryAvailable[id << 2]) {
            // locked entry
            drawSprite(graphics, 103, x, (screenHeight >> 1) + 1);
            x += 9;
        } else if (!newGameMarked && !continueMarked || currentScreen() != 8 || !line.equals(text(49))) {
            if (newGameMarked && isMainMenu() && line.equals(text(58))) {
                // frameCounter / 3 % 3 cycles frames 0, 1, 2 and holds each for three ticks.
                drawFrame(graphics, 104, x, screenHeight >> 1, frameCounter / 3 % 3);
                x += 9;
            } else if (continueMarked && isMainMenu() && line.equals(text(57))) {
                drawFrame(graphics, 104, x, screenHeight >> 1, frameCounter / 3 % 3);
                x += 9;
            }
        } else {
            drawFrame(graphics, 104, x, screenHeight >> 1, frameCounter / 3 % 3);
            x += 9;
        }
        line.equals(gameLinkName);
        drawText(font, line, x, (screenHeight >> 1) + 0, 6);
        popClip();
    }

    public static final void drawMenuBackground() {
        if (wideMargin) {
            drawStretched(graphics, 0, 0, 25, screenWidth, 117, 0);
            return;
        }
        drawStretched(graphics, 0, 0, 15, screenWidth, 117, 0);
    }

    public static final void drawCaption(String caption, boolean compact, boolean boxed) {
        if (caption.length() > 0) {
            drawCaptionIn(caption, boxed ? 8605663258L : 704390365206L, boxed ? 3 : 0, boxed ? 10182048 : 7531774);
        }
    }

    public static final void drawCaptionIn(String caption, long clip, int margin, int color) {
        if (caption.length() > 0) {
            Graphics target = graphics;
            pushClip(clip);
            setTextColor(color);
            drawWrappedText(target, 0, 0, screenWidth, screenHeight, caption, margin, margin, 3);
            popClip();
        }
    }

    public static final void drawHud() {
        int lineHeight;
        // The dot grows 2 px per level; with a 16 px font, level 2 gives a 20 px dot.
        int dotSize = (lineHeight = fontHeight(0)) + (levelNumber << 1);
        graphics.setColor(palette[levelColor]);
        fillDot(graphics, 6, 272 - (dotSize >> 1) + 1 + 1, dotSize, dotSize);
        drawText(0, String.valueOf(levelNumber + 1), 6 + (dotSize >> 1) + 1, 272, 3);
        drawSprite(graphics, 138, 34, 27);
        pushClip(1970363499085842L);
        drawTextInClip(3, titleText, 6);
        popClip();
        drawSprite(graphics, 138, 34, 45);
        pushClipOffset(1970363499085842L, 0, 18);
        drawTextInClip(0, subtitleText, 6);
        popClip();
        drawSprite(graphics, 138, 207, 26);
        // After scoreTimer passes 15000 the score stays on; before that it blinks, shown while bit
        // 2 of blinkCounter is set, four ticks on and four off.
        if (scoreTimer > 15000 || (blinkCounter >> 2 & 1) == 1) {
            pushClip(46443405521584146L);
            drawTextInClip(3, scoreText, 10);
            popClip();
        }
        int livesY = 272 + (lineHeight >> 1);
        drawSprite(graphics, 138, 220, livesY);
        drawFrame(graphics, 139, 188, livesY - 2, lifeFrame);
        drawText(3, livesText, 238, 272, 10);
        if (rivalIndex != -1 && !rivalHidden && !rivalFinished) {
            drawSprite(graphics, 138, 207, 45);
            if (rivalTimer > 15000 || (blinkCounter >> 2 & 1) == 1) {
                pushClipOffset(46443405521584146L, 0, 18);
                drawTextInClip(0, rivalText, 10);
                popClip();
            }
        }
        // Repaints the level dot and number last so they sit above everything drawn after the
        // first pass.
        graphics.setColor(palette[levelColor]);
        fillDot(graphics, 6, 272 - (dotSize >> 1) + 1 + 1, dotSize, dotSize);
        drawText(0, String.valueOf(levelNumber + 1), 6 + (dotSize >> 1) + 1, 272, 3);
    }

    public static final void drawHudArrow() {
        if (isHudHidden()) {
            return;
        }
        pushClip(33778281407905810L);
        int x = screenWidth - 6;
        drawFrame(graphics, 97, x, screenHeight >> 1, 0);
        popClip();
    }

    public static final void drawStatus(boolean clear) {
        drawStatusLines(clear);
    }

    public static final void drawStatusLines(boolean clear) {
        if (isHudHidden()) {
            return;
        }
        String top = topMessage();
        String bottom = bottomMessage();
        // The area is cleared only when asked and at least one message is non-empty; null messages
        // are allowed.
        if (clear && (top != null && top.length() > 0 || bottom != null && bottom.length() > 0)) {
            clearStatusArea();
        }
        // The outer clip wraps both inner clips and is popped last; every push must be matched by
        // a pop in reverse order.
        pushClip(1275621015575L);
        pushClip(1971609039601682L);
        drawTextInClip(0, top, 6);
        popClip();
        pushClip(33778281407905810L);
        drawTextInClip(0, bottom, 10);
        popClip();
        popClip();
    }

    public static final void drawMedal(int index, int x) {
        if (achievementUnlocked[index]) {
            // Medals 0 to 2 use sprite 94 and the rest use 95; locked medals use sprite 96
            // whatever their index.
            drawFrame(graphics, index < 3 ? 94 : 95, x, 71, medalFrame(index));
            return;
        }
        drawSprite(graphics, 96, x, 71);
    }

    private static final void respawnSparkle(int index) {
        // The position is kept at half scale; drawLoading doubles it when drawing.
        sparkleX[index] = (byte) randomInt(120);
        sparkleY[index] = (byte) randomInt(160);
        sparkleTime[index] = timeMillis() + 500;
    }

    public static final void resetSparkles() {
        // The arrays are allocated on the first call only; later calls just restart the sparkles.
        if (sparkleTime == null) {
            sparkleX = new byte[32];
            sparkleY = new byte[32];
            sparkleTime = new int[32];
        }
        sparkleHead = 0;
        for (int index = 0; index < 32; index++) {
            respawnSparkle(index);
            // Staggers the start times 500 ms apart, overriding the value respawnSparkle set, so
            // sparkle 31 starts 15500 ms after sparkle 0.
            sparkleTime[index] = timeMillis() + index * 500;
        }
    }

    public static final void drawLoading(String caption, boolean showProgress) {
        if (!showProgress) {
            // Only the head sparkle is checked, 16000 ms after its start time, and at most one
            // sparkle respawns per frame before the head moves on.
            if (sparkleTime[sparkleHead] + 16000 < timeMillis()) {
                respawnSparkle(sparkleHead);
                sparkleHead = wrapIndex(sparkleHead, 32, true, 1);
            }
            pushClip(15728960L);
            // The head sparkle takes its colour from sparkleColors (cycle of 6) while the rest use
            // palette (cycle of 7).
            drawSparkle(sparkleX[sparkleHead] << 1, sparkleY[sparkleHead] << 1, sparkleTime[sparkleHead], sparkleColors[sparkleHead % 6]);
            // Walks the ring once, starting just after the head and wrapping until it reaches the
            // head again.
            for (int index = wrapIndex(sparkleHead, 32, true, 1); index != sparkleHead; index = wrapIndex(index, 32, true, 1)) {
                drawSparkle(sparkleX[index] << 1, sparkleY[index] << 1, sparkleTime[index], palette[index % 7]);
            }
            popClip();
        }
        if (showProgress) {
            pushClip(704390365206L);
            int done = loadProgress[1];
            int total;
            if ((total = loadProgress[0]) != 0) {
                // With no steps done the bar is 2 px wide; otherwise it is width * (done + 2) /
                // (total + 2). For example, 240 px with 3 of 8 steps done gives 240 * 5 / 10 = 120
                // px, and done equal to total fills the width. A zero total skips the bar and
                // avoids dividing by the total.
                int barWidth = done == 0 ? 2 : screenWidth * (done + 2) / (total + 2);
                graphics.setColor(7531774);
                fillRect(graphics, 0, 0, barWidth, screenHeight);
            }
            popClip();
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
                if ((entry = slotEntry(index)) >= 0 && slotLevels[entry] >= index && isSlotActive(index) && slotLevels[currentSlot] >= index) {
                    drawSparkle(x, 274, slotTimes[entry] + 1000, slotColors[index]);
                }
            }
        }
        for (int index = 0; index < 5; index++) {
            int x = 56 + (index << 5);
            boolean on = isSlotLit(slot, index);
            drawFrame(graphics, 98, x, 274, on ? index + 1 : 0);
        }
    }

    public static final void drawCollected(int y) {
        for (int index = 4; index >= 0; index--) {
            // Items are read in reverse, so item 0 is drawn at x 184 and item 4 at x 56; -1 marks
            // an empty position.
            if (collectedItems[5 - (index + 1)] != -1) {
                drawFrame(graphics, 102, 56 + (index << 5), y, collectedItems[5 - (index + 1)]);
            }
        }
    }

    public static final void drawSlotInfo() {
        // The slot description stays hidden for 500 ms after the current slot's time.
        if (timeMillis() - slotTimes[currentSlot] < 500) {
            return;
        }
        if (slotLevels[0] != -1) {
            drawWrappedText(graphics, 0, 34, 240, 163, slotDescription(), 0, 2, 3);
        }
    }

    public static final void drawStatusText() {
        String message;
        if ((message = statusText()).length() > 0) {
            drawWrappedText(graphics, 0, 191, screenWidth, 51, message, 0, 2, 3);
        }
    }

    public static final void drawCollectedCount() {
        if (screenChanged()) {
            drawFrame(graphics, 98, 88, 242, 6);
            startText(240);
            replaceToken(textBuffer, 0, String.valueOf(collectedCount()));
            // Fills token 1 with the fixed total of 20.
            replaceToken(textBuffer, 1, String.valueOf(20));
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
            drawSoftKeys();
        }
        drawStatus(true);
    }

    public static final void drawInfoScreen(String caption) {
        drawCaptionIn(caption, 704390365206L, 0, 10182048);
        drawTextBox(false, false, false);
    }

    public static final void drawInfoPage(String caption) {
        if (needsFullRedraw() || drawnVersion != screenVersion()) {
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
        pushClip(8605663258L);
        drawHighlight(true, false);
        popClip();
    }

    public static final void drawMenuScreen(String caption) {
        if (needsFullRedraw() || drawnSelection != selectedIndex()) {
            drawGameBackground(false);
            drawPlainStatus(false);
            drawStatus(false);
            drawnSelection = selectedIndex();
        }
        drawListScreen(caption, true);
    }

    public static final void drawGameBackground(boolean animated) {
        drawGameLayer(false, true);
        // A static background is drawn as if 501 ms had elapsed.
        drawBackground(animated ? elapsedTime() : 501);
    }

    public static final void drawTextPage() {
        if (needsFullRedraw() || drawnVersion != screenVersion()) {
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
        drawBoard();
        drawHud();
        // Screen 44 shows the HUD arrow in place of the status lines.
        if (currentScreen() == 44) {
            drawHudArrow();
            return;
        }
        drawStatusLines(clear);
    }

    public static final void drawResults(boolean showSlots) {
        setTextColor(16777215);
        drawStatusLines(true);
        drawCaptionIn(text(levelComplete ? 68 : 70), 8605663258L, 3, 10182048);
        if (showSlots) {
            drawSlots(true, activeSlot());
        } else {
            drawCollected(274);
        }
        drawSlotInfo();
        drawStatusText();
        drawStatusLines(false);
    }

    public static final void drawLevelEnd(String caption) {
        // The dialog is boxed only for a completed world 3, stage 3 that was not retried.
        drawDialog(resultTitle(resultLevel() * 255), true, worldIndex == 3 && stageIndex == 3 && !retried && levelComplete);
        drawStatus(false);
        drawCaption(caption, true, true);
        showHint(hintIndex(), hintState);
    }

    public static final void readGameLinkProperties() {
        String enabled;
        // Only the exact value "TRUE" enables the link; the URL and name are then read from
        // properties keyed by platformKey.
        if ((enabled = instance.getAppProperty("GameLinkEnabled")) != null && "TRUE".equals(enabled)) {
            gameLinkEnabled = true;
            String key = platformKey();
            gameLinkUrl = instance.getAppProperty(new StringBuffer().append("GameUrl-").append(key).toString());
            String name;
            if ((name = instance
                    .getAppProperty(new StringBuffer().append("GameLinkName-").append(key).toString())) != null) {
                // If the name property is absent, gameLinkName keeps its previous value.
                gameLinkName = toDisplayName(name);
            }
            return;
        }
        gameLinkEnabled = false;
    }

    public static final int extraTasks() {
        return 0;
    }

    public static String gameLinkText() {
        startBuffer((String) null);
        if (gameLinkVisited) {
            textBuffer.append(text(115));
        } else {
            textBuffer.append(text(114));
        }
        // Token 0 of either text is replaced by the link URL.
        replaceToken(textBuffer, 0, gameLinkUrl);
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
                saveProgress();
                return;
            case 8:
                applySettings();
                return;
            case 16:
                // Saves before resetting, then clears dataLoaded so the record is loaded again
                // from storage.
                saveProgress();
                resetProgress();
                dataLoaded = false;
                loadRecord("blobgd");
                return;
            case 32:
                loadLanguage(languageIndex);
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
        if (pending = (pendingTasks & mask) != 0) {
            pendingTasks &= ~mask;
            // loadProgress[1] counts finished steps against the total in loadProgress[0];
            // drawLoading turns the pair into the progress bar width.
            loadProgress[1]++;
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
        if (pendingTasks == 0) {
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
            pendingTasks |= requested;
            // This assignment sets count rather than adding to it, which is fine only because
            // count is still zero at this point.
            count = 0 + bitCount(requested);
        }
        int extra;
        if ((extra = extraTasks()) != 0) {
            pendingTasks |= extra;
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
        if (elapsedTime() > 1000) {
            resetTimer();
        }
        if (startScreen(tasks)) {
            AppTHQblob.requestedTasks = 0;
            showMessage(alternateStart ? 67 : 72);
            return true;
        }
        return false;
    }

    public static final int memoryFlags() {
        // Sets one bit from the quality level and one from the size mode; for example, quality 1
        // with size mode 0 gives 256 | 2048 = 2304. The quality bit stays apart from 2048 and 4096
        // only while qualityLevel is 0 to 3, since 128 << 4 equals 2048.
        return (128 << qualityLevel) | (sizeMode == 0 ? 2048 : 4096);
    }
}
