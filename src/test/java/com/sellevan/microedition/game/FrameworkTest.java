/*
 * Tests that run the framework MIDlet inside MicroEmulator through the harness Emulator and check
 * what can be seen from outside: painted pixels, key bits on the view, overlays, game time, frame
 * count and how the MIDlet ends. Each test starts a fresh MIDlet on a 240x320 resizable device and
 * waits until its GameScreen shows a view; teardown exits the MIDlet only if it is still running.
 * The last tests drive SceneManager and StateMachine directly with the small Machine below,
 * including the order in which transitions are requested and ticked.
 */
package com.sellevan.microedition.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import harness.Emulator;

import java.awt.Canvas;
import java.awt.event.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/** The framework MIDlet as it runs in MicroEmulator: GameScreen, the entry class d and its view. */
public class FrameworkTest {

    private MIDlet midlet;
    private GameScreen screen;

    @Before
    public void startMidlet() throws Exception {
        // the README's window device: the resizable one at 240x320, with F3 typing '#'
        midlet = (MIDlet) Emulator.start("com.sellevan.microedition.game.MIDlet", "--resizableDevice", "240", "320",
                "--device", "microemu/device.xml");
        // The screen and its first view appear after start returns, so each is polled for at most
        // 3000 ms before a test runs.
        assertTrue(Emulator.waitFor(() -> Emulator.display().getCurrent() instanceof GameScreen, 3000));
        screen = (GameScreen) Emulator.display().getCurrent();
        assertTrue(Emulator.waitFor(() -> screen.currentView != null, 3000));
    }

    @After
    public void exitMidlet() {
        // Tests that already ended the MIDlet (FIRE, exitGame) leave another MIDlet current, and
        // exiting again is skipped.
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
            midlet.exitGame();
        }
    }

    private boolean destroyed() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    @Test
    public void startTicksAndPaintsTheEntryView() throws Exception {
        assertEquals("title", screen.currentView.name);
        assertTrue(Emulator.waitFor(() -> {
            int[] f = Emulator.frame();
            if (f == null) {
                return false;
            }
            // A white pixel comes from fillContainer(0xffffff); a text pixel is any with red and
            // blue 0 and green set, so 0x00ff00 counts and 0x000000 does not.
            boolean white = false, text = false;
            for (int p : f) {
                white |= (p & 0xffffff) == 0xffffff;
                text |= (p & 0xff00ff) == 0 && (p & 0xff00) != 0;
            }
            return white && text;
        }, 3000));
        // Game time moving past 0 shows that the loop ticks, not only that one frame was painted.
        assertTrue(Emulator.waitFor(() -> gameTime() > 0, 2000));
    }

    private int gameTime() {
        try {
            // Reflection failures become AssertionError, so the waitFor lambdas can call this
            // without a checked exception.
            return (Integer) Emulator.field(screen, "gameTime");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void keysReachTheViewAsKeyBits() throws Exception {
        View view = screen.currentView;
        // '5' must set bit 14 (16384) of keysCurrent and soft key -6 bit 27 (134217728); '5' is
        // released first so the two bits are checked apart.
        Emulator.display().keyPressed('5');
        assertTrue(Emulator.waitFor(() -> (view.keysCurrent & 16384) != 0, 2000));
        Emulator.display().keyReleased('5');
        Emulator.display().keyPressed(-6);
        assertTrue(Emulator.waitFor(() -> (view.keysCurrent & 134217728) != 0, 2000));
        // Bit 16 is what Title.updateState reads as FIRE, so a soft key setting it would end the
        // view.
        assertEquals("a soft key is never FIRE", 0, view.keysCurrent & 16);
        Emulator.display().keyReleased(-6);
        assertFalse(destroyed());
    }

    @Test
    public void typingAKeySequenceTogglesItsOverlay() throws Exception {
        View view = screen.currentView;
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        // F3 is pressed through the device's input method, as a real key, rather than through the
        // display.
        J2SEButton f3 = input.getButton(new KeyEvent(new Canvas(), KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_F3, '\0'));
        for (int i = 0; i < 4; i++) {
            input.buttonPressed(f3, '\0');
            Thread.sleep(450);
            input.buttonReleased(f3, '\0');
            Thread.sleep(450);
        }
        // Four presses toggle overlay 1 only; overlay 0 must stay hidden.
        assertTrue("#### typed with F3 shows FPS/UPS", Emulator.waitFor(() -> view.overlayShown[1], 1000));
        assertFalse(view.overlayShown[0]);
        for (int i = 0; i < 4; i++) {
            Emulator.tap('#', 450);
        }
        assertTrue("typed again, it hides", Emulator.waitFor(() -> !view.overlayShown[1], 1000));
    }

    @Test
    public void fireLeavesThroughTheExitAndNoNextViewEndsTheMidlet() throws Exception {
        View view = screen.currentView;
        // -5 reaches the view as FIRE; Title then requests -124, and bit 8 of renderFlags marks
        // that the exit was taken.
        Emulator.display().keyPressed(-5);
        assertTrue(Emulator.waitFor(() -> (view.renderFlags & 8) != 0, 2000));
        Emulator.display().keyReleased(-5);
        // d.createView returns null for the second view, so leaving the only view ends the MIDlet.
        assertTrue(Emulator.waitFor(this::destroyed, 2000));
        assertNull(screen.currentView);
    }

    @Test
    public void pauseStopsTheLoopAndResumeSkipsThePausedTime() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        // The 300 ms let the pause settle before game time is read as frozen.
        Thread.sleep(300);
        int paused = gameTime();
        Thread.sleep(1000);
        assertEquals(paused, gameTime());
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertTrue(Emulator.waitFor(() -> gameTime() != paused, 2000));
        // Less than 800 ms gained after 1000 ms paused shows the paused time is skipped, not
        // caught up.
        assertTrue(gameTime() - paused < 800);
        int resumed = gameTime();
        Thread.sleep(500);
        assertNotEquals("still running after the display events", resumed, gameTime());
    }

    @Test
    public void theLoopTicksAtTheFrameRate() throws Exception {
        // d's view asks for a paint on every tick: at the default 5 fps, two seconds hold about 10
        int before = Emulator.frameCount();
        Thread.sleep(2000);
        int frames = Emulator.frameCount() - before;
        assertTrue(frames + " frames", frames >= 7 && frames <= 13);
    }

    @Test
    public void theManagerRunsFlag4WorkWhileNotPausedAndKeepsTheViewOverAPause() throws Exception {
        // An array so the anonymous Machine can count its onResume runs.
        int[] work = new int[1];
        Machine m = new Machine() {
            protected void onResume() {
                work[0]++;
            }
        };
        SceneManager manager = new SceneManager() {
            protected View createView() {
                return m;
            }

            public void handleEvent(int eventType) {
            }
        };
        // Flag 4 is set before nextView hands the machine to the manager.
        m.addFlags(4);
        manager.nextView();
        assertTrue("runs while not paused", Emulator.waitFor(() -> work[0] > 0, 1000));
        // A line added before the pause must still be there after resume, so the view is kept
        // rather than made anew.
        m.fontLinesBack.addElement("line");
        manager.pause();
        int paused = work[0];
        Thread.sleep(300);
        assertEquals("stops while paused", paused, work[0]);
        manager.resume();
        assertTrue("runs again after resume", Emulator.waitFor(() -> work[0] > paused, 1000));
        assertEquals("the view's lines stay", 1, m.fontLinesBack.size());
        // The manager's thread is stopped here, as this manager is not the MIDlet's.
        manager.stopThread();
    }

    @Test
    public void exitGameDestroysTheApp() throws Exception {
        midlet.exitGame();
        assertTrue(destroyed());
        assertNull(Emulator.field(GameScreen.class, "gameThread"));
    }

    /** A machine of three states: 0 from the entry, 0 to 1 and 1 to the exit; 2 has no predecessor. */
    static class Machine extends StateMachine {
        /**
         * Cleared by the test to hold a pending transition at canExit.
         */
        boolean exitAllowed = true;

        Machine() {
            super("machine");
            addNode((byte) 0, new byte[] { -125 }, new byte[] { 1 });
            addNode((byte) 1, new byte[] { 0 }, new byte[] { -124 });
            addNode((byte) 2, new byte[] { 1 }, new byte[] { -124 });
        }

        protected boolean canExit() {
            return exitAllowed;
        }

        protected boolean canEnter() {
            return true;
        }

        protected void updateState() {
        }

        protected void drawLayer(byte state, byte layer) {
        }
    }

    @Test
    public void transitionsFollowTheNodesAndWaitForCanExit() {
        Machine m = new Machine();
        try {
            // Before any tick only successors of the entry -125 may be requested.
            m.requestTransition((byte) 1);
            fail("1 is not an entry successor");
        } catch (IllegalArgumentException expected) {
        }
        m.requestTransition((byte) 0);
        // A request takes effect only on the next tick.
        m.tick();
        assertEquals(0, m.getCurrentState());
        try {
            m.requestTransition((byte) 2);
            fail("2 is not a successor of 0");
        } catch (IllegalArgumentException expected) {
        }
        m.requestTransition((byte) 1);
        try {
            // A second request while one is pending throws IllegalStateException.
            m.requestTransition((byte) 1);
            fail("a transition is already pending");
        } catch (IllegalStateException expected) {
        }
        m.exitAllowed = false;
        m.tick();
        // With canExit false the tick leaves the machine in -126, between states; the next tick
        // with canExit true reaches 1.
        assertEquals(-126, m.getCurrentState());
        m.exitAllowed = true;
        m.tick();
        assertEquals(1, m.getCurrentState());
        m.requestTransition((byte) -124);
        m.tick();
        assertEquals(8, m.renderFlags & 8);
    }
}
