/*
 * Runs a game loop on its own thread. Each frame it takes views from a scene manager, ticks the
 * current view with game time and a key bitmask, and repaints it, with repaints optionally limited
 * to a lower rate. Key events update a shared bitmask under keyLock, and each frame the loop
 * snapshots that mask together with any keys seen since the last frame. The loop only advances
 * while bit 1 of state is set: showNotify and resume set it and wake the thread, hideNotify and
 * pause clear it, and paused time is left out of elapsedTime. The tick and paint both hold
 * paintLock, so a view is not drawn while it is being ticked, and stop ends the loop by clearing
 * the static thread reference.
 */
package com.sellevan.microedition.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    /**
     * Converts a key code to a MIDP game action (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8, GAME_A to
     * GAME_D 9 to 12), or 0 when there is none. getGameAction throws for an invalid key code, and
     * the catch turns that into 0, which matches no case in the key handlers.
     */
    private int toGameAction(int keyCode) {
        int i;
        try {
            i = getGameAction(keyCode);
        } catch (Exception ex) {
            i = 0;
        }
        // the soft keys -7 and -6 are never reported as FIRE
        if (i == 8) {
            switch (keyCode) {
                case -7:
                case -6:
                    // With i equal to 8, 8 & ~8 gives 0, so no game-action bit is set, while the
                    // soft-key switch in keyPressed still sets the key's own bit.
                    i &= ~8;
                    break;
                default:
                    break;
            }

        }
        return i;
    }

    /**
     * Callers already hold keyLock, and Java monitors are reentrant, so taking the lock again here
     * does not block.
     */
    private void setKeyPressed(int keyBit, boolean keyPressed) {
        synchronized (keyLock) {
            if (keyPressed) {
                keyState |= keyBit;
            } else {
                keyState &= ~keyBit;
            }
        }
    }

    /**
     * Each switch below is checked independently, so one physical key can set more than one bit.
     * For example, a digit key that the device also maps to a game action sets both its digit bit
     * and the action bit.
     */
    protected final void keyPressed(int keyCode) {
        synchronized (keyLock) {
            super.keyPressed(keyCode);
            // game actions
            switch (toGameAction(keyCode)) {
            // Directions map to bits in this order: UP 1, DOWN 2, LEFT 4, RIGHT 8, FIRE 16, then
            // GAME_A to GAME_D as 32 to 256.
            case 2:
                setKeyPressed(4, true);
                break;
            case 5:
                setKeyPressed(8, true);
                break;
            case 6:
                setKeyPressed(2, true);
                break;
            case 1:
                setKeyPressed(1, true);
                break;
            case 9:
                setKeyPressed(32, true);
                break;
            case 10:
                setKeyPressed(64, true);
                break;
            case 11:
                setKeyPressed(128, true);
                break;
            case 12:
                setKeyPressed(256, true);
                break;
            case 8:
                setKeyPressed(16, true);
                break;
            }

            // number, star and pound keys
            switch (keyCode) {
            // Key codes 48 to 57 map to bits 9 to 18 (512 to 262144), pound to bit 19, and star to
            // bit 20.
            case 48:
                setKeyPressed(512, true);
                break;
            case 49:
                setKeyPressed(1024, true);
                break;
            case 50:
                setKeyPressed(2048, true);
                break;
            case 51:
                setKeyPressed(4096, true);
                break;
            case 52:
                setKeyPressed(8192, true);
                break;
            case 53:
                setKeyPressed(16384, true);
                break;
            case 54:
                setKeyPressed(32768, true);
                break;
            case 55:
                setKeyPressed(65536, true);
                break;
            case 56:
                setKeyPressed(131072, true);
                break;
            case 57:
                setKeyPressed(262144, true);
                break;
            case 42:
                setKeyPressed(1048576, true);
                break;
            case 35:
                setKeyPressed(524288, true);
                break;
            }

            switch (keyCode) {
            case -254:
                setKeyPressed(2097152, true);
                break;
            case -253:
                setKeyPressed(4194304, true);
                break;
            case -252:
                setKeyPressed(8388608, true);
                break;
            case -251:
                setKeyPressed(16777216, true);
                break;
            }

            switch (keyCode) {
            case -7:
                setKeyPressed(268435456, true);
                break;
            case -6:
                setKeyPressed(134217728, true);
                break;
            case -5:
                setKeyPressed(536870912, true);
                break;
            }

            switch (keyCode) {
            case -250:
                setKeyPressed(33554432, true);
                break;
            case -249:
                setKeyPressed(67108864, true);
                break;
            }

            // Copying the down bits into pendingKeys keeps a press visible to the loop even if it
            // is released before the next frame, because keyReleased never clears pendingKeys.
            pendingKeys |= keyState;
        }
    }

    /**
     * Mirrors keyPressed with the same code-to-bit mapping, but clears the bits. It changes only
     * keyState, so a press and release between two frames is still reported once through
     * pendingKeys.
     */
    protected final void keyReleased(int keyCode) {
        synchronized (keyLock) {
            super.keyReleased(keyCode);
            // game actions
            switch (toGameAction(keyCode)) {
            case 2:
                setKeyPressed(4, false);
                break;
            case 5:
                setKeyPressed(8, false);
                break;
            case 6:
                setKeyPressed(2, false);
                break;
            case 1:
                setKeyPressed(1, false);
                break;
            case 9:
                setKeyPressed(32, false);
                break;
            case 10:
                setKeyPressed(64, false);
                break;
            case 11:
                setKeyPressed(128, false);
                break;
            case 12:
                setKeyPressed(256, false);
                break;
            case 8:
                setKeyPressed(16, false);
                break;
            }

            // number, star and pound keys
            switch (keyCode) {
            case 48:
                setKeyPressed(512, false);
                break;
            case 49:
                setKeyPressed(1024, false);
                break;
            case 50:
                setKeyPressed(2048, false);
                break;
            case 51:
                setKeyPressed(4096, false);
                break;
            case 52:
                setKeyPressed(8192, false);
                break;
            case 53:
                setKeyPressed(16384, false);
                break;
            case 54:
                setKeyPressed(32768, false);
                break;
            case 55:
                setKeyPressed(65536, false);
                break;
            case 56:
                setKeyPressed(131072, false);
                break;
            case 57:
                setKeyPressed(262144, false);
                break;
            case 42:
                setKeyPressed(1048576, false);

                break;
            case 35:
                setKeyPressed(524288, false);
                break;
            }

            switch (keyCode) {
            case -254:
                setKeyPressed(2097152, false);
                break;
            case -253:
                setKeyPressed(4194304, false);
                break;
            case -252:
                setKeyPressed(8388608, false);
                break;
            case -251:
                setKeyPressed(16777216, false);
                break;
            }

            switch (keyCode) {
            case -7:
                setKeyPressed(268435456, false);
                break;
            case -6:
                setKeyPressed(134217728, false);
                break;
            case -5:
                setKeyPressed(536870912, false);
                break;
            }

            switch (keyCode) {
            case -250:
                setKeyPressed(33554432, false);
                break;
            case -249:
                setKeyPressed(67108864, false);
                break;
            }

        }
    }

    /**
     * Bit 1 means running. It starts clear, so the loop waits until resume sets it, for example
     * when showNotify runs.
     */
    protected int state = 0;
    public MIDlet midlet;
    private SceneManager sceneManager;
    private int pausedMillis;
    private int gameTime;
    private long pauseStartMillis;
    private long startMillis;
    /**
     * Defaults to 5 fps, which gives a 200 ms frame budget in frameDelayMillis.
     */
    public int frameRate = 5;
    private int frameDelayMillis = 1000 / frameRate;
    /**
     * A negative value means a view that asks for a paint is repainted on the same frame. A
     * positive value limits repaints to that many per second.
     */
    private int paintRate = -1;
    private int paintIntervalMillis = -1;
    /**
     * Set to 1 when a paint is wanted but must wait for paintIntervalMillis to pass.
     */
    private byte repaintPending = 0;

    /**
     * Holds the keys currently down. prevKeyState holds the mask given to the previous tick, and
     * pendingKeys collects every key seen down since the last snapshot.
     */
    private int keyState;
    private int prevKeyState;
    private int pendingKeys;
    /**
     * Guards replacing currentView in updateScene.
     */
    private Object sceneLock = new Object();

    /**
     * A nonzero value makes the first updateScene pass it to handleEvent and then exit the game.
     */
    private int pendingCommand = 0;

    protected View currentView;

    /**
     * Clamps fps to the range 1 to 60 and derives the frame budget with integer division. For
     * example, 30 fps gives 33 ms, and 0 is raised to 1, giving 1000 ms.
     */
    public final void setFrameRate(int fps) {
        if (fps > 60) {
            fps = 60;
        } else if (fps < 1) {
            fps = 1;
        }

        frameDelayMillis = 1000 / fps;
        frameRate = fps;
        updateFrameInterval(paintRate);
    }

    /**
     * Caps the paint rate at the frame rate. For example, a rate of 10 at 30 fps gives
     * paintIntervalMillis of 100. When the rate is 0 or below, paintIntervalMillis keeps its
     * previous value.
     */
    private void updateFrameInterval(int interval) {
        paintRate = (interval > frameRate) ? frameRate : interval;
        if (paintRate > 0) {
            paintIntervalMillis = 1000 / paintRate;
        }
    }

    /**
     * This is static and volatile so that the run loop, which compares it with its own thread,
     * sees stop clear it.
     */
    private static volatile Thread gameThread;
    private Object keyLock = new Object();
    private Object stateLock = new Object();
    private Image backBuffer;
    private int lastPaintMillis;
    private Object paintLock = new Object();

    /**
     * Passing false to GameCanvas keeps key events flowing to keyPressed and keyReleased. The loop
     * thread starts at the end of the constructor, once the timing fields are set.
     */
    public GameScreen(MIDlet midlet) {
        super(false);
        setFullScreenMode(true);
        this.midlet = midlet;

        try {
            resetInputState();
            // Loads the class named d by reflection and uses it as the SceneManager. On failure, a
            // message is printed and exitGame is called, but construction continues.
            sceneManager = (SceneManager) Class.forName("d").newInstance();
        } catch (Exception e) {
            System.out.println("@@ C:\\projects\\LostPlanet\\.genersys\\src\\com\\sellevan\\microedition\\game\\Screen.java(357): unable to instanciate the game entry point: Game");
            midlet.exitGame();
        }
        gameTime = 0;
        pausedMillis = 0;
        pauseStartMillis = 0;
        startMillis = System.currentTimeMillis();

        // Check if screen size was initialized
        if (View.SW == -1 || View.SH == -1) {
            View.setScreenSize(this.getWidth(), this.getHeight());
        }

        pendingCommand = SceneManager.getStatus();

        backBuffer = null;
        lastPaintMillis = elapsedTime();

        gameThread = new Thread(this);
        gameThread.setPriority(Thread.MAX_PRIORITY);
        gameThread.start();
    }

    /**
     * After gameThread is cleared, the notify wakes the loop if it is waiting while paused, and
     * the loop then returns. A loop that is sleeping instead ends at its next while check.
     */
    public final void stop() {
        if (sceneManager != null) {
            sceneManager.stopThread();
        }
        gameThread = null;
        synchronized (this) {
            try {
                this.notify();
            } catch (Exception e) {
            }
        }
    }

    public final void run() {
        Thread currentThread = Thread.currentThread();
        int deltaTime;
        boolean justPaused;
        int paintDeltaTime;
        int currentTime;
        int lastTime;
        int prevRenderFlags;
        int currentRenderFlags;

        deltaTime = 0;
        justPaused = false;
        paintDeltaTime = 0;
        lastTime = elapsedTime();

        prevKeyState = 0;
        keyState = 0;
        pendingKeys = 0;
        prevRenderFlags = 0;

        // The whole frame, including the sleep, runs inside this object's monitor. So resume and
        // stop can only enter it between frames or while the loop is waiting.
        while (gameThread == currentThread) {
            synchronized (this) {
                try {
                    while ((state & 1) != 1) {
                        // Marking the wait makes the first frame after it reset lastTime, so that
                        // frame gets a delta of 0 instead of the time spent waiting.
                        justPaused = true;
                        this.wait();
                        if (gameThread != currentThread) {
                            return;
                        }
                    }

                    updateScene();

                    synchronized (paintLock) {
                        currentTime = elapsedTime();
                        if (justPaused) {
                            lastTime = currentTime;
                            justPaused = false;
                        }

                        deltaTime = currentTime - lastTime;
                        gameTime += deltaTime;

                        // Taking the snapshot and clearing pendingKeys under keyLock means a press
                        // cannot fall between the two steps and be lost.
                        int operedKeyState;

                        // current key state
                        synchronized (keyLock) {
                            // PRESSED(pendingKeys) is true if the key has been down at some point between
                            // the last time the game's input is checked and now.
                            operedKeyState = pendingKeys | keyState;
                            pendingKeys = 0;
                        }

                        if (currentView != null) {
                            // The flags are read before the tick so that a change made during the
                            // tick can be detected below.
                            prevRenderFlags = currentView.renderFlags;
                            currentView.$tick(gameTime, deltaTime, operedKeyState, prevKeyState);
                        }
                        prevKeyState = operedKeyState;
                    }

                    if (currentView != null) {
                        currentRenderFlags = currentView.renderFlags;
                        // The scene manager is woken only when bit 4 goes from clear to set, not
                        // on every frame while it stays set.
                        if ((currentRenderFlags & 4) == 4 &&
                            (prevRenderFlags & 4) != 4) {
                            try {
                                synchronized (sceneManager) {
                                    sceneManager.notifyAll();
                                }
                            } catch (IllegalMonitorStateException ex) {
                            }
                        }

                        if ((currentRenderFlags & 1) == 1) {
                            if (paintRate < 0) {
                                repaint();
                            } else {
                                repaintPending = 1;
                            }
                        }
                    }

                    lastTime = currentTime;
                    // This frame's work is the time spent in update and the checks above; its cost
                    // is the time since the last frame plus that work.
                    int workTime = elapsedTime() - currentTime;
                    int totalDeltaTime = deltaTime + workTime;

                    if (repaintPending == 1) {
                        // Frame costs add up until the paint interval is reached. For example,
                        // with a 100 ms interval and 40 ms frames, the total goes 40, 80, 120, so
                        // the repaint happens on the third frame and the total resets to 0,
                        // dropping the extra 20.
                        paintDeltaTime += totalDeltaTime;
                        if (paintDeltaTime >= paintIntervalMillis) {
                            paintDeltaTime = 0;
                            repaintPending = 0;
                            repaint();
                        }
                    }

                    // The loop sleeps for the rest of the frame budget after this frame's work,
                    // minus 1 ms. At 5 fps the budget is 200 ms, so 50 ms of work sleeps 149 ms.
                    // Work that overruns only yields.
                    if (workTime < frameDelayMillis - 1) {
                        Thread.sleep(frameDelayMillis - workTime - 1);
                    } else {
                        Thread.yield();
                    }
                } catch (InterruptedException ie) {
                } catch (Exception e) {
                    System.out.println("** C:\\projects\\LostPlanet\\.genersys\\src\\com\\sellevan\\microedition\\game\\Screen.java(488): Exception during execution of Screen run: " + e);
                    e.printStackTrace();
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }
    }

    /**
     * The time since pause is added to pausedMillis so that elapsedTime skips it. A
     * pauseStartMillis of 0 means no pause is in progress, so the first resume adds nothing.
     */
    public final void resume() {
        synchronized (stateLock) {
            if ((state & 1) != 1) {
                if (pauseStartMillis != 0) {
                    pausedMillis += (int) (System.currentTimeMillis() - pauseStartMillis);
                    pauseStartMillis = 0;
                }

                synchronized (this) {
                    state |= 1;
                    try {
                        // This wakes the run loop from its wait in the paused branch.
                        this.notifyAll();
                    } catch (Exception ex) {
                    }
                }

                if (sceneManager != null) {
                    sceneManager.resume();
                }
            }
        }
    }

    /**
     * Only the flag is cleared here, with no notify. The loop finishes its current frame and then
     * waits on its next check.
     */
    public final void pause() {
        synchronized (stateLock) {
            if ((state & 1) == 1) {
                if (sceneManager != null) {
                    sceneManager.pause();
                }
                if (pauseStartMillis == 0) {
                    pauseStartMillis = System.currentTimeMillis();
                }
                state &= ~1;
            }
        }
    }

    protected final void showNotify() {
        super.showNotify();
        resume();
    }

    protected final void hideNotify() {
        super.hideNotify();
        pause();
    }

    /**
     * Returns milliseconds since construction minus paused time, as an int, so the value wraps
     * after about 24 days of unpaused running.
     */
    private int elapsedTime() {
        return (int) ((System.currentTimeMillis() - pausedMillis) - startMillis);
    }

    private void updateScene() {
        // pendingCommand is not reset here.
        if (pendingCommand != 0) {
            sceneManager.handleEvent(pendingCommand);
            midlet.exitGame();
            return;
        }

        View previousView = currentView;

        // Synchronize to current scene
        synchronized (sceneLock) {
            if (currentView != null) {
                // Bit 8 marks the view as finished. Its exitCommand value, if nonzero, is
                // passed as a command before the next view is fetched.
                if ((currentView.renderFlags & 8) == 8) {
                    if (currentView.exitCommand != 0) {
                        sceneManager.handleEvent(currentView.exitCommand);
                    }

                    currentView = null;
                    // Clearing previousView makes start run for the next view, even if nextView
                    // returns the same object again.
                    previousView = null;

                    currentView = sceneManager.nextView();
                }
            } else {
                currentView = sceneManager.nextView();
            }
        }

        // A null from nextView, whether the manager has no first view or nothing follows a
        // finished one, ends the game.
        if (currentView == null) {
            midlet.exitGame();
            return;
        }

        // start runs only when the view object changed, not on every frame.
        if (currentView != previousView) {
            currentView.start(this);
        }
    }

    public final void paint(Graphics g) {
        try {
            synchronized (paintLock) {
                // Nothing is drawn unless the view has set bit 1. Bit 2 selects drawing into an
                // off-screen image, which is created once at the View screen size.
                if (currentView != null && (currentView.renderFlags & 1) == 1) {
                    Graphics graph = g;
                    int currentRenderFlags = currentView.renderFlags;

                    if ((currentRenderFlags & 2) == 2) {
                        if (backBuffer == null) {
                            backBuffer = Image.createImage(View.SW, View.SH);
                        }
                        graph = backBuffer.getGraphics();
                    } else {
                        if (backBuffer != null) {
                            backBuffer = null;
                            // Dropping the back buffer and calling gc lets the image memory be
                            // reclaimed once a view stops asking for it.
                            System.gc();
                        }
                    }

                    // Clearing bit 1 before drawing means the view is not painted again until it
                    // sets the bit.
                    currentView.renderFlags = currentView.renderFlags & ~1;

                    // The view draws into either the screen Graphics or the back buffer's
                    // Graphics, depending on bit 2.
                    currentView.drawDebugOverlay(graph);

                    if ((currentRenderFlags & 2) == 2) {
                        // The anchor value 20 is Graphics.TOP | Graphics.LEFT (16 | 4).
                        g.drawImage(backBuffer, 0, 0, 20);
                    }

                    int currentTime = elapsedTime();
                    // Gives the view the number of game-time milliseconds between this paint and
                    // the previous one.
                    currentView.frameInterval = currentTime - lastPaintMillis;
                    lastPaintMillis = currentTime;
                }
            }

        } catch (Exception e) {
            System.out.println("** C:\\projects\\LostPlanet\\.genersys\\src\\com\\sellevan\\microedition\\game\\Screen.java(635): Exception during execution of Screen paint: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Clears all three key masks without taking keyLock. The constructor calls it before the loop
     * thread starts.
     */
    public final void resetInputState() {
        keyState = 0;
        prevKeyState = 0;
        pendingKeys = 0;
    }
}
