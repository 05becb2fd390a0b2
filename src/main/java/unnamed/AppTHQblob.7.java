package unnamed;
import java.util.Timer;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQblob extends MIDlet implements Runnable {
	public static boolean active;
	public static MenuScreen gameCanvas;
	public static Display display;
	public static byte[] loadedData;
	public static int loadStep;
	public static AppTHQblob instance;
	public static final Object lock = new Object();
	public static int loadTotal;
	public static int keyState;
	private static int[] settingsBuffer = new int[72];
	private static int settingsCount;
	private static final int[] palette = new int[16];
	private static boolean[] channelEnabled = { true, true, true };
	private static boolean channelsMuted;
	private static int[] channelVolume = { 3, 3, 3 };
	private static int[] defaultVolume = { 3, 3, 3 };
	private static int[] channelTrack = { -1, -1, -1 };
	private static final int[] stateTable = new int[286];
	public static int selectedIndex;
	private static boolean soundLoaded;
	private static boolean vibrationEnabled;
	private static boolean backlightEnabled;
	private static byte[][] textBlocks;
	private static byte[][] dataBlocks;
	public static int blockCount;
	private static int loopCounter;
	private static long startTime;
	private static long lastTime;
	private Timer timer;
	public static int entryIndex;
	private static String titleText;
	public static int optionIndex;
	public static String infoText;
	private static int viewX;
	private static int viewY;
	private static int viewWidth;
	private static int viewHeight;
	public static int scrollOffset;
	public static Image[] images;
	private static int frameDelay;
	public static volatile int appState;
	private static boolean erasing;
	private static int[] selectedItems;
	private static final GameClock clock;
	private static int screen;
	private static int pendingKey;
	private static int[] softKeys;
	private static int[] menuItems;
	private static int menuItemCount;
	private static int screenStart;
	private static int screenEnd;
	private static boolean needsRepaint;
	private static boolean needsFullRepaint;
	private static boolean continuousRepaint;
	private static KeyAction keyAction;
	private static int cycleLength;
	private static int cyclePosition;
	private static boolean changingScreen;
	private static int[] parentScreens;
	public static final int screenWidth;
	public static final int screenHeight;
	public static final int[] colorTable;
	public static final int[][] frameTable;
	public static final int[] offsetX;
	public static final int[] offsetY;
	public static final int[] widthTable;
	public static final int[] heightTable;
	public static final int[] anchorX;
	public static final int[] anchorY;
	public static final int[] durationTable;
	private static GridObject selectedObject;
	public static int pointerX;
	public static int pointerY;
	public static int effectState;
	public static boolean gameOver;
	public static String requestUrl;
	public static boolean exitForRequest;
	public static boolean hintsEnabled;
	public static int messageTimer;
	public static String playerName;
	public static int highScore;
	public static int unlockedLevel;
	public static String versionText;
	public static byte[] levelData;
	public static byte[] mapData;
	public static byte[] tileData;
	public static byte[] objectData;
	public static byte[][] targetLists;
	public static byte[] targetTiles;
	public static byte[] targetCounts;
	public static byte[] goalData;
	public static byte[] spawnTiles;
	public static byte[] spawnOffsets;
	public static byte[] spawnLimits;
	public static byte[] tileCounts;
	public static byte[] goalTypes;
	public static int levelIndex;
	public static int goalValue;
	public static boolean goalReached;
	public static boolean goalFailed;
	public static int moveCount;
	public static int progressCount;
	public static boolean goalShown;
	public static int comboCount;
	public static boolean hintVisible;
	public static boolean tutorialVisible;
	public static int[] rowScores;
	public static int scoreValue;
	public static StringBuffer textBuffer;
	public static byte[] saveBuffer;
	public static int bonusCount;
	public static byte difficulty;
	public static boolean[] options;
	public static volatile int cursorColumn;
	public static volatile int cursorRow;
	public static int savedColumn;
	public static int savedRow;
	public static int pendingMoves;
	public static int cursorMode;
	public static byte[] moveHistory;
	public static boolean selecting;
	public static int timeBonus;
	public static int[] stageDurations;
	public static int stageIndex;
	public static byte[] stageEvents;
	public static int stageTimeTotal;
	public static int[] stageStartTimes;
	public static int gridWidth;
	public static int gridHeight;
	public static int cellSize;
	public static int boardOffset;
	public static boolean strongEffect;
	public static byte[] positionsX;
	public static byte[] positionsY;
	public static int animFrame;
	public static byte[] levelFlags;
	public static int animTimer;
	public static int animStep;
	public static int animCount;
	public static int bestScore;
	public static int pieceCount;
	public static int timerState;
	public static int timerValue;
	public static GameClock levelClock;
	public static boolean fromMenu;
	public static int tipIndex;
	public static boolean demoMode;
	public static int sparkleX;
	public static int sparkleY;
	public static int sparkleTime;
	public static int sparkleEndX;
	public static int sparkleEndY;
	public static int sparkleEndTime;
	public static int fadeLevel;
	public static int fadeTarget;
	public static int shownScore;
	public static String linkUrl;
	public static boolean exitForLink;

	private static final void drawSoftKeyBar(Graphics graphics) {
		int barHeight = maxOf(44, 106);
		graphics.setColor(0);
		fillRect(graphics, 0, 320 - barHeight, 240, barHeight);
		graphics.setColor(13421772);
		drawLine(graphics, 1, 320 - barHeight + 2, 238, 320 - barHeight + 2);
		graphics.setFont(softKeyFont());
		// Anchor 17 is TOP|HCENTER and 36 is BOTTOM|LEFT; the coordinates assume a 240 by 320
		// screen.
		graphics.drawString(centerLabel(), 120, 320 - barHeight + 6, 17);
		graphics.drawString(leftLabel(), 2, 318, 36);
	}

	public static final boolean isRunning() {
		if (appState == 2) {
			return true;
		}
		return false;
	}

	public static final void pauseAll(boolean lostFocus) {
		resetKeys();
		resetRepeat();
		if (appState == 2) {
			appState = 1;
			pauseClock();
			instance.onPause();
			suspendAudio();
			requestRepaint(true);
			gameCanvas.refresh();
		}
	}

	public static final void setErasing(boolean stillErasing) {
		erasing = stillErasing;
	}

	public static final void resumeAll() {
		// The first resume after the flag was set is swallowed
		if (erasing) {
			setErasing(false);
			return;
		}
		if (appState == 1) {
			appState = 2;
			resetKeys();
			resetRepeat();
			resumeAudio();
			requestRepaint(true);
			resumeClock();
			instance.onResume();
			gameCanvas.refresh();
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
			if (appState == 0) {
				appState = 2;
				setup(this);
				loadResources();
				loadSettings();
				// The state is set to running first because pauseAll acts only when running; the
				// game therefore starts paused, and a later resumeAll restarts the clock.
				pauseAll(true);
				display.setCurrent(gameCanvas);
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
		return minOf(currentTime() - screenStart, screenEnd - screenStart);
	}

	public static final int screenTimeLeft() {
		return maxOf(screenEnd - currentTime(), 0);
	}

	public static final int screenDuration() {
		return screenEnd - screenStart;
	}

	public static final int getScreen() {
		return screen;
	}

	public static final GameClock gameClock() {
		return clock;
	}

	// -128 marks an empty soft key slot
	public static final String leftSoftKeyLabel() {
		int command;
		// The left label falls back from slot 0 to slot 5, the right one from slot 1 to slot 3.
		if ((command = softKeys[0]) == -128) {
			command = softKeys[5];
		}
		if (command == -128) {
			return null;
		}
		return getText(command);
	}

	public static final String rightSoftKeyLabel() {
		int command;
		if ((command = softKeys[1]) == -128) {
			command = softKeys[3];
		}
		if (command == -128) {
			return null;
		}
		return getText(command);
	}

	public static final boolean show(int index) {
		int state;
		if ((state = softKeys[index]) == -128) {
			return false;
		}
		triggerState(state);
		return true;
	}

	public static final int getMenuItemCount() {
		return menuItemCount;
	}

	public static final int getSelectedItem() {
		return selectedItems[screen];
	}

	public static final void setSelectedItem(int item) {
		selectedItems[screen] = item;
		requestRepaint(false);
	}

	public static final String getMenuItemText(int index) {
		return getText(menuItems[index]);
	}

	public static final int getMenuItem(int index) {
		// Past the last item this returns -128, the same empty marker used for soft keys.
		if (menuItemCount <= index) {
			return -128;
		}
		return menuItems[index];
	}

	public static final void requestRepaint(boolean full) {
		needsRepaint = true;
		// The full flag is sticky: a later partial request does not clear a pending full one.
		needsFullRepaint = needsFullRepaint || full;
	}

	private static final boolean needsRedraw() {
		// A nonzero entry in table 0, column 1, marks an animated screen, which is redrawn even
		// without a request.
		int animated = (readTable(0, screen, 1) & 0xff) != 0 ? 1 : 0;
		if (!needsRepaint && animated == 0 && !isRunning()) {
			return false;
		}
		return true;
	}

	public static final boolean shouldRepaintContinuously() {
		if (!continuousRepaint && !isRunning()) {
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
		AppTHQblob.keyAction = keyAction;
	}

	// Keeps a chain of parent screens so that a back step can return along it
	private static final void changeScreen(int target, boolean back) {
		int previous = AppTHQblob.screen;
		if (!back) {
			// A parent already set on the target means it is on the chain, so the links from the
			// current screen back to it are cleared; the walk also stops at 0, the end of the
			// chain.
			if (parentScreens[target] != 0) {
				int next;
				for (int s = previous; s != target && s != 0; s = next) {
					next = parentScreens[s];
					parentScreens[s] = 0;
				}
			} else {
				// Otherwise the current screen becomes the target's parent, which the -4
				// transition later returns to.
				parentScreens[target] = previous;
			}
		} else {
			// A back step drops the current screen's link so it is not returned to again.
			parentScreens[previous] = 0;
		}
		// changingScreen is true only while the old screen is left and the new one entered.
		changingScreen = true;
		leaveScreen();
		AppTHQblob.screen = target;
		enterScreen();
		changingScreen = false;
		// A full repaint is asked for only when the screen really changed.
		requestRepaint(previous != target);
	}

	private static final boolean showIfSet(int index) {
		if (softKeys[index] != -128) {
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
		AppTHQblob.pendingKey = key;
	}

	public static final boolean processPendingKey() {
		if (pendingKey != -1) {
			return triggerState(pendingKey);
		}
		return false;
	}

	// A command entry holds a condition in bits 0-7, an action in bits 8-15
	// and the transition in the bits above
	public static final boolean triggerState(int command) {
		// Clearing the queued key first means a pending key fires at most once, even if the action
		// below queues a new one.
		pendingKey = -1;
		// On screens 31, 33 and 35 any command advances the cycle before it is handled; the entry
		// is reselected only when the position actually moved.
		if (cycleLength > 0) {
			int previous = AppTHQblob.cyclePosition;
			switch (AppTHQblob.screen) {
				case 31:
				case 33:
				case 35:
					AppTHQblob.cyclePosition = cycleNext(AppTHQblob.cyclePosition, cycleLength, true);
					break;
				default:
					break;
			}
			if (AppTHQblob.cyclePosition != previous) {
				requestRepaint(false);
				selectEntry(AppTHQblob.cyclePosition);
			}
		}
		// A registered key action takes the command ahead of the table lookup, and onKeyActionDone
		// runs after it.
		if (keyAction != null && keyAction.getKey() == command) {
			keyAction.perform();
			onKeyActionDone();
			return true;
		}
		int previousScreen = AppTHQblob.screen;
		int entry;
		// The low byte of the looked-up entry is the condition; when it fails the command counts
		// as unhandled and no action runs.
		if (!checkCondition((entry = lookupCommand(command)) & 0xff)) {
			return false;
		}
		runAction(entry >> 8 & 0xff);
		// The transition applies only when the action left the screen unchanged, so an action that
		// opens another screen overrides the table's target.
		if (previousScreen == AppTHQblob.screen) {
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
					openScreen(8, 0);
					return;
				}
			case 3:
				{
					fromMenu = true;
					openScreen(3, 1);
					return;
				}
			case 4:
				{
					fromMenu = true;
					openScreen(5 | extraFlags(), 8);
					return;
				}
			case 5:
				stopAllSounds();
				active = false;
				fadeMusic(1000);
				fadeEffects(1000);
				return;
			case 6:
				{
					stopAllSounds();
					active = false;
					fadeMusic(1000);
					fadeEffects(1000);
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
						exitForRequest = instance.platformRequest(requestUrl);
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
				hintsEnabled = false;
				return;
			case 11:
				hintsEnabled = true;
				return;
			case 12:
				return;
			case 13:
				{
					openScreen(1, 2);
					return;
				}
			case 14:
				setSoundEnabled(true);
				return;
			case 15:
				setSoundEnabled(false);
				return;
			case 16:
				{
					int delta;
					int item;
					if ((delta = horizontalStep(lastKey())) != 0 && (item = getMenuItem(getSelectedItem())) == 30) {
						int current;
						int next;
						// Themes wrap within 0 to 4: stepping up from 4 gives 0 and down from 0
						// gives 4. Only menu item 30 reacts to the step.
						if ((next = (current = currentTheme()) + delta) >= 5) {
							next = 0;
						}
						if (next < 0) {
							next = 4;
						}
						setTheme(next);
						loadTheme(next);
						applyTheme(next);
						setPendingKey(66);
						resetKeys();
						requestRepaint(false);
					}
					return;
				}
			case 17:
				{
					openScreen(3, 0);
					return;
				}
			case 18:
				fromMenu = false;
				if (openScreen(currentMode(), 16)) {
					clearSelection();
				}
				return;
			case 19:
				{
					openScreen(currentMode(), 1);
					return;
				}
			case 20:
				{
					int value;
					if ((value = selectedValue()) == 8) {
						cursorColumn = cycleBy(cursorColumn, 4, true, -1);
						updateView();
						break;
					}
					if (value == 2) {
						cursorColumn = cycleBy(cursorColumn, 4, true, 1);
						updateView();
					}
					return;
				}
			case 21:
				{
					int value;
					if ((value = selectedValue()) == 8) {
						cursorRow = cycleBy(cursorRow, 4, true, -1);
						updateView();
						break;
					}
					if (value == 2) {
						cursorRow = cycleBy(cursorRow, 4, true, 1);
						updateView();
					}
					return;
				}
			case 22:
				{
					try {
						exitForLink = instance.platformRequest(linkUrl);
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
					openScreen(currentMode(), 32);
					return;
				}
			case 26:
				{
					openScreen(currentMode(), 0);
					return;
				}
			case 27:
				stopAllSounds();
				restartLevel();
				return;
			case 28:
				{
					selectEntry(defaultEntry());
					return;
				}
			case 29:
				{
					applyOption(optionIndex);
					return;
				}
			case 30:
				{
					int step;
					if ((step = verticalStep(lastKey())) != 0) {
						changeOption(optionIndex + step);
						resetRepeat();
						resetKeys();
						requestRepaint(true);
					}
					return;
				}
			case 31:
				images = null;
				return;
			case 32:
				cursorMode = 0;
				return;
			case 33:
				cursorRow = 0;
				cursorColumn = 0;
				cursorMode = 0;
				return;
			case 34:
				{
					if (options[0]) {
						setSelectedItem(1);
					}
					return;
				}
			case 35:
				timerValue = 0;
				timerState = 1;
				prepareLevel();
				clearMoves();
				if (levelClock == null) {
					// The level clock is created once from the game clock and reused; cases 36, 37
					// and 39 use it without a null check, so this case must have run first.
					levelClock = new GameClock(gameClock());
				}
				levelClock.pause();
				return;
			case 36:
				levelClock.resume();
				// timerState is 0 stopped, 1 paused, 2 running.
				timerState = 2;
				return;
			case 37:
				levelClock.pause();
				timerState = 1;
				return;
			case 38:
				// The guard makes stopping the level happen only once.
				if (timerState != 0) {
					stopLevel();
					timerState = 0;
					levelClock.update();
				}
				return;
			case 39:
				levelClock.stop();
				finishLevel(true);
				return;
			case 40:
				showResult(false);
				return;
			case 41:
				{
					if (timerState != 0) {
						stopLevel();
						timerState = 0;
						levelClock.update();
					}
					showResult(true);
					selecting = false;
					return;
				}
			case 42:
				goalValue = goalTarget();
				goalReached = false;
				goalFailed = false;
				setGameState(2);
				goalShown = false;
				if (goalTypes[levelIndex] == 3) {
					progressCount = 0;
					// The spawn tile code minus 85 indexes spawnLimits; the first pass fills free
					// matching cells until the remaining count reaches 0.
					int remaining = spawnLimits[spawnTiles[levelIndex] - 85] - countPlaced(levelIndex);
					for (int x = 0; x < gridWidth && remaining > 0; x++) {
						for (int y = 0; y < gridHeight && remaining > 0; y++) {
							if (tileAt(x, y) == spawnTiles[levelIndex] && objectAt(x, y) == null) {
								placeObject((byte) (9 + spawnOffsets[levelIndex]), x, y, spawnTiles[levelIndex] - 85);
								remaining--;
							}
						}
					}
					if (remaining > 0) {
						for (int x = 0; x < gridWidth && remaining > 0; x++) {
							for (int y = 0; y < gridHeight && remaining > 0; y++) {
								if (tileAt(x, y) == spawnTiles[levelIndex]) {
									int freeX = x;
									int freeY = y;
									boolean stepX = false;
									while (isBlocked(x, y) || objectAt(freeX, freeY) != null) {
										if (stepX) {
											freeX = cycleBy(freeX, gridWidth, true, 1);
										} else {
											freeY = cycleBy(freeY, gridHeight, true, 1);
										}
										stepX = !stepX;
									}
									placeObject((byte) (9 + spawnOffsets[levelIndex]), x, y, levelIndex);
									remaining--;
								}
							}
						}
					}
					break;
				}
				switch (goalTypes[levelIndex]) {
					case 0:
						moveCount = 0;
						for (int i = 0; i < 8; i++) {
							int position;
							// Target entries are positions offset by 69; a value below 69 ends the
							// list early, so at most 8 targets are flagged.
							if ((position = targetLists[levelIndex][i] - 69) < 0) {
								return;
							}
							flashCell(positionsX[position], positionsY[position], 15319296, true, i);
							addMarker((byte) 8, positionsX[position], positionsY[position], i);
						}
						return;
					case 1:
						progressCount = 0;
						// The target tile code minus 29 indexes tileCounts.
						targetCounts[levelIndex] = tileCounts[targetTiles[levelIndex] - 29];
						for (int x = 0; x < gridWidth; x++) {
							for (int y = 0; y < gridHeight; y++) {
								byte tile;
								if ((tile = tileAt(x, y)) == targetTiles[levelIndex]) {
									clearTile(x, y, tile);
									flashCell(x, y, 16121856, true, -1);
								}
							}
						}
						break;
					case 2:
						progressCount = 0;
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
					openScreen(17, 0);
					return;
				}
			case 47:
				selectLevel(selectedValue());
				requestRepaint(true);
				return;
			case 48:
				clearHints();
				hintVisible = false;
				return;
			case 49:
				applyChoice(selectedValue());
				return;
			case 50:
				tutorialVisible = false;
				return;
			case 51:
				clearSelection();
				redrawBoard();
				return;
			case 52:
				cursorMode = 2;
				startAnimation();
				return;
			case 53:
				// A negative stageIndex means no stage has run yet, so no duration is added before
				// the first one.
				if (stageIndex >= 0) {
					stageTimeTotal += stageDurations[stageIndex];
				}
				stageIndex++;
				stageStartTimes[stageIndex] = currentTime();
				updateView();
				return;
			case 54:
				// After 5000 ms in a stage, key 73 is queued if a following stage exists within
				// the 11 and its event is not -1.
				if (currentTime() - stageStartTimes[stageIndex] >= 5000 && stageIndex + 1 < 11 && stageEvents[stageIndex + 1] != -1) {
					setPendingKey(73);
				}
				return;
			case 55:
				sparkleX = random(240);
				sparkleY = random(213);
				sparkleTime = currentTime() + random(1000);
				sparkleEndX = (sparkleX + random(240)) % 240;
				// The end point wraps inside the 240 by 213 area: y 150 with an extra 20 gives
				// (150 + 106 + 20) % 213 = 63.
				sparkleEndY = (sparkleY + 106 + random(53)) % 213;
				sparkleEndTime = sparkleTime + 1000;
				redrawBoard();
				return;
			case 56:
				redrawBoard();
				return;
			case 57:
				clearSelection();
				return;
			case 58:
				playEffect(strongEffect ? 4 : 0, 100, 1000);
				effectState = 4;
				return;
			case 59:
				setSoundEnabled(!isSoundEnabled());
				requestRepaint(false);
				return;
			case 60:
				applySetting(selectedValue());
				return;
			case 61:
				messageTimer = 0;
				return;
			case 62:
				selecting = false;
				savedColumn = 0;
				savedRow = 0;
				comboCount = 0;
				pendingMoves = 0;
				return;
			case 63:
				cursorMode = 1;
				startAnimation();
				return;
			case 64:
				cursorColumn = savedColumn;
				cursorRow = savedRow;
				return;
			case 65:
				shownScore = bestScore;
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
		int item = selectedItems[screen];
		triggerState(menuItems[item]);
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
			changeScreen(parentScreens[screen], true);
		} else if (target >= 75) {
			runScript(target);
		} else {
			changeScreen(target, false);
		}
		return true;
	}

	private static final void exitApp() {
		screen = 0;
		saveSettings();
		// destroyApp is called directly because notifyDestroyed does not call it.
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}

	// Runs the first entry of the script whose condition holds
	private static final void runScript(int target) {
		// Table 2 gives the script's first row in table 3; rows are tried in order from there.
		int row = readTable(2, target - 75, 0);
		while (true) {
			int entry;
			if (checkCondition((entry = readTable(3, row, 0)) & 0xff)) {
				runAction(entry >> 8 & 0xff);
				applyTransition(entry >>> 16);
				return;
			}
			row++;
		}
	}
}
