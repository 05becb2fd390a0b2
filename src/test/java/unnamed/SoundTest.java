/*
 * Drives the game to its sound question and checks, through reflection on its fields, that sound
 * commands queued by screens, playSound and queueSlotCommand reach the player of their slot, with
 * suspendCount counting the commands still queued. Each test first starts the game, then makes
 * SilentDevice the mixer that Java Sound finds for the running threads, so clips only time their
 * length and send STOP when it ends. That STOP is how a one-shot ends on its own. stop() exits the
 * game and gives the switched threads the system loader back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import harness.Emulator;
import harness.Game;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

import org.junit.After;
import org.junit.Test;

/**
 * The sound queue: a command queued as the game's screens queue it reaches its voice (ChannelPlayer). The machine
 * that runs the tests may have no sound device, so the game's threads get a silent one (SilentDevice): its clips
 * play for their length without output. The game's code and MicroEmulator's players run as they are.
 */
public class SoundTest {

    private Game game;
    /**
     * Loader that adds SilentDevice's service file; null until useSilentDevice runs, which stop()
     * checks.
     */
    private ClassLoader silent;

    @After
    public void stop() throws Exception {
        if (game != null) {
            game.exit();
        }
        // Only threads still holding this test's loader are reset; threads with any other loader
        // are left alone.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (silent != null && t.getContextClassLoader() == silent) {
                t.setContextClassLoader(ClassLoader.getSystemClassLoader());
            }
        }
    }

    @Test
    public void withSoundOnAQueuedSoundReachesItsPlayerAndLeavesTheQueue() throws Exception {
        startToTheSoundQuestion();
        game.key(Game.LEFT_SOFT); // Yes
        assertTrue(game.waitScreen(8, 5000));
        // The main menu's entry action queues its looping track, slot 0.
        assertTrue("the menu track plays", Emulator.waitFor(() -> playing(0), 3000));
        // 0 means the menu track's command has been taken; the next lines watch the count rise to
        // 1 on playSound and fall back once the voice plays.
        assertEquals("its command left the queue", 0, game.get("suspendCount"));
        game.locked(() -> game.call("playSound", 2));
        assertEquals(1, game.get("suspendCount"));
        assertTrue("the sound plays", Emulator.waitFor(() -> playing(2), 3000));
        assertEquals(0, game.get("suspendCount"));

        // The menu track made a one-shot: once it has ended on its own, the next track request plays.
        game.locked(() -> {
            Object track = ((Object[]) game.get("slots"))[0];
            // A new slot for id 0 that reuses the track's offset; attached to voice 0, it is what
            // playing(0) follows until its silent clip sends STOP.
            Object oneShot = game.call("createSlot", 0, 1, 0, 0, false, false, 0, Emulator.field(track, "offset"));
            ((Object[]) game.get("slots"))[0] = oneShot;
            Object player = ((Object[]) game.get("players"))[0];
            player.getClass().getMethod("attach", oneShot.getClass()).invoke(player, oneShot);
            return null;
        });
        assertTrue("the one-shot ends", Emulator.waitFor(() -> !playing(0), 3000));
        game.locked(() -> game.call("queueSlotCommand", 1, 100, 0));
        assertTrue("the next track plays", Emulator.waitFor(() -> playing(1), 3000));
    }

    @Test
    public void withSoundOnALevelLoadsAndPlaysItsTrack() throws Exception {
        startToTheSoundQuestion();
        game.key(Game.LEFT_SOFT); // Yes
        assertTrue(game.waitScreen(8, 5000));
        assertTrue("the menu track plays", Emulator.waitFor(() -> playing(0), 3000));
        game.key(Game.FIRE); // New game
        assertTrue(game.waitScreen(9, 3000));
        game.key(Game.FIRE); // Tutorial
        assertTrue("the level loads", game.waitScreen(51, 15000));
        game.key(Game.FIRE);
        assertTrue(game.waitScreen(44, 4000));
        assertTrue("the level's track plays", Emulator.waitFor(() -> playing(1), 3000));
        // Checked once, after voice 1 plays, not waited on.
        assertFalse("the menu track stopped", playing(0));
    }

    @Test
    public void withSoundOffNoPlayerStarts() throws Exception {
        startToTheSoundQuestion();
        game.key(Game.RIGHT_SOFT); // No
        assertTrue(game.waitScreen(3, 5000));
        game.key(Game.FIRE);
        assertTrue(game.waitScreen(8, 5000));
        game.locked(() -> {
            game.call("playSound", 2);
            // With sound off nothing is taken at once: the menu screen's track and this sound are
            // both still counted.
            assertEquals("the menu track and the sound are queued", 2, game.get("suspendCount"));
            return null;
        });
        // The count falling to 1 shows the sound's command removed with no player started.
        assertTrue("the sound is dropped", Emulator.waitFor(() -> suspendCount() == 1, 3000));
        for (int i = 0; i < 6; i++) {
            assertFalse("voice " + i + " is silent", playing(i));
        }
    }

    private void startToTheSoundQuestion() throws Exception {
        game = Game.start();
        useSilentDevice();
        assertTrue(game.waitScreen(68, 30000));
    }

    private int suspendCount() {
        try {
            return (Integer) game.get("suspendCount");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** True when players[slot] plays the slot's own sound. */
    private boolean playing(int slot) {
        try {
            Object player = ((Object[]) game.get("players"))[slot];
            assertNotNull(player);
            // The player's slot must carry this id, so a player attached to another slot's sound
            // does not count as playing here.
            assertEquals(slot, Emulator.field(Emulator.field(player, "slot"), "id"));
            // isPlaying is declared on the player's direct superclass, so it is looked up there
            // and opened by reflection.
            Method isPlaying = player.getClass().getSuperclass().getDeclaredMethod("isPlaying", boolean.class);
            isPlaying.setAccessible(true);
            return (Boolean) isPlaying.invoke(player, true);
        } catch (Exception e) {
            // Failures become AssertionError so the lambdas given to Emulator.waitFor need no
            // checked exception.
            throw new AssertionError(e);
        }
    }

    /** Makes SilentDevice the sound device that the running threads find (AudioSystem asks the context loader). */
    private void useSilentDevice() throws Exception {
        File dir = Files.createTempDirectory("sound").toFile();
        File services = new File(dir, "META-INF/services/" + MixerProvider.class.getName());
        services.getParentFile().mkdirs();
        Files.write(services.toPath(), SilentDevice.class.getName().getBytes("UTF-8"));
        for (File f : new File[] { dir, services.getParentFile().getParentFile(), services.getParentFile(), services }) {
            f.deleteOnExit(); // removed in the reverse order
        }
        // The parent is the system loader, so SilentDevice's class itself comes from the test
        // classpath; this loader only adds the directory holding the service file.
        silent = new URLClassLoader(new URL[] { dir.toURI().toURL() }, ClassLoader.getSystemClassLoader());
        // Runs after Game.start, so the game's existing threads are switched; threads they start
        // later inherit their creator's context loader.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getContextClassLoader() == ClassLoader.getSystemClassLoader()) {
                t.setContextClassLoader(silent);
            }
        }
    }

    /** A sound device with no output: its clips take any sound, count their time and stop at their end. */
    public static class SilentDevice extends MixerProvider {
        /**
         * Mixer.Info's constructor is protected, hence the empty anonymous subclass.
         */
        private static final Mixer.Info INFO = new Mixer.Info("silent", "test", "no output", "1") {
        };
        private static final Timer ENDS = new Timer("silent clip ends", true);
        /**
         * Defaults for unhandled methods: these primitive return types get false or zero, any
         * other return type gets null.
         */
        private static final Map<Class<?>, Object> ZERO = new HashMap<Class<?>, Object>();
        static {
            ZERO.put(boolean.class, false);
            ZERO.put(int.class, 0);
            ZERO.put(long.class, 0L);
            ZERO.put(float.class, 0f);
        }

        public Mixer.Info[] getMixerInfo() {
            return new Mixer.Info[] { INFO };
        }

        /**
         * The info is not checked; each call builds a new mixer proxy with its own state.
         */
        public Mixer getMixer(Mixer.Info info) {
            return (Mixer) line(Mixer.class);
        }

        private static Object line(Class<?> type) {
            // Each proxy, mixer or clip, captures its own length, start and listener list.
            long[] clip = { 0, 0 }; // length (us), start (ns; 0 while not playing)
            List<LineListener> listeners = new ArrayList<LineListener>();
            return Proxy.newProxyInstance(SilentDevice.class.getClassLoader(), new Class<?>[] { type }, (self, m, args) -> {
                switch (m.getName()) {
                case "getMixerInfo":
                    return INFO;
                case "isLineSupported":
                    return true;
                case "getMaxLines":
                    return AudioSystem.NOT_SPECIFIED;
                case "getLine":
                    // Every getLine gives a fresh clip, whatever line info is asked for.
                    return line(Clip.class);
                case "getSourceLineInfo":
                case "getTargetLineInfo":
                    return new Line.Info[0];
                case "open":
                    if (args != null && args[0] instanceof AudioInputStream) {
                        AudioInputStream s = (AudioInputStream) args[0];
                        // Frames over frame rate, in microseconds: 44100 frames at 22050 per
                        // second give 2,000,000. Other open calls leave the length as it was, 0
                        // for a new clip.
                        clip[0] = (long) (s.getFrameLength() * 1e6 / s.getFormat().getFrameRate());
                    }
                    return null;
                case "addLineListener":
                    listeners.add((LineListener) args[0]);
                    return null;
                case "start":
                    long start = clip[1] = System.nanoTime();
                    // The end fires after length/1000 + 1 ms, e.g. 2,001 ms for 2,000,000 us, so
                    // even a zero-length clip waits one millisecond.
                    ENDS.schedule(new TimerTask() {
                        public void run() {
                            // Only the start that scheduled this task may end the clip: a stop,
                            // close or later start changes clip[1], so a stale task does nothing.
                            if (clip[1] == start) {
                                clip[1] = 0;
                                // The copy lets a listener add or remove listeners during update;
                                // a RuntimeException is printed, not thrown, because one escaping
                                // a TimerTask would cancel the shared timer.
                                for (LineListener l : new ArrayList<LineListener>(listeners)) {
                                    try {
                                        l.update(new LineEvent((Line) self, LineEvent.Type.STOP, clip[0]));
                                    } catch (RuntimeException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, clip[0] / 1000 + 1);
                    return null;
                case "stop":
                case "close":
                    clip[1] = 0;
                    return null;
                case "getMicrosecondPosition":
                    // Held at the length: 2,500,000 us after starting a 2,000,000 us clip still
                    // reads 2,000,000.
                    return clip[1] == 0 ? 0L : Math.min(clip[0], (System.nanoTime() - clip[1]) / 1000);
                case "equals":
                    // Without these cases the defaults below would answer equals with false and
                    // hashCode with 0.
                    return self == args[0];
                case "hashCode":
                    return System.identityHashCode(self);
                default:
                    return ZERO.get(m.getReturnType());
                }
            });
        }
    }
}
