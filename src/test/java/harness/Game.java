package harness;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The game MIDlet unnamed.AppTHQblob started in MicroEmulator with no window, at 240x320, with the suite's
 * properties (midlets.jad). Its classes are loaded afresh for each start, so its state is reached by reflection.
 */
public final class Game {

    /** Key codes of MicroEmulator's default device. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public final MIDlet midlet;
    /**
     * The MIDlet's class as its own class loader loaded it; the game's static state is reached
     * through it, never through the test's own classes.
     */
    public final Class<?> app;

    /** MicroEmulator's home folder before startWithStore pointed it at the test's store, restored by exit. */
    private Object emulatorHome;
    /**
     * True only for a game from startWithStore, so exit restores meHome only when it was changed.
     */
    private boolean storeKept;

    private Game(MIDlet midlet) {
        this.midlet = midlet;
        this.app = midlet.getClass();
    }

    /** Starts the game; each property given as "Name: value" replaces the suite's own. */
    public static Game start(String... properties) throws Exception {
        return start(new String[0], properties);
    }

    /**
     * Starts the game with MicroEmulator's file record store kept in the given folder instead of the memory store of
     * one start, so that the records a start saves are there for the next start with the same folder.
     */
    public static Game startWithStore(File folder, String... properties) throws Exception {
        // The previous home is read before it is replaced so that exit can put it back; otherwise
        // later starts would keep using the test's folder.
        Object home = Emulator.field(org.microemu.app.Config.class, "meHome");
        Emulator.set(org.microemu.app.Config.class, "meHome", folder);
        Game game = start(new String[] { "--rms", "file" }, properties);
        game.emulatorHome = home;
        game.storeKept = true;
        return game;
    }

    private static Game start(String[] options, String... properties) throws Exception {
        List<String> lines = new ArrayList<String>(Files.readAllLines(Paths.get("midlets.jad")));
        for (String p : properties) {
            // The name keeps its colon, so "Enable-Cheats:" removes only that property and no
            // other whose name merely begins the same. Each property must contain ':'; without one
            // the name is empty and every line matches.
            String name = p.substring(0, p.indexOf(':') + 1);
            lines.removeIf(l -> l.startsWith(name));
            lines.add(p);
        }
        // A new file for each start, removed when the JVM exits.
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        try (PrintWriter w = new PrintWriter(jad, "UTF-8")) {
            for (String l : lines) {
                w.println(l);
            }
        }
        List<String> args = new ArrayList<String>(Arrays.asList(options));
        // Caller's options come first; startIsolated appends the MIDlet class after these.
        args.addAll(Arrays.asList("--resizableDevice", "240", "320", "--propertiesjad", jad.getPath()));
        return new Game(Emulator.startIsolated("unnamed.AppTHQblob", args.toArray(new String[0])));
    }

    public int screen() throws Exception {
        return (Integer) call("getScreen");
    }

    /** Waits until the game shows the given screen. */
    public boolean waitScreen(int screen, long timeoutMillis) throws Exception {
        return Emulator.waitFor(() -> {
            try {
                return screen() == screen;
            } catch (Exception e) {
                // BooleanSupplier cannot throw a checked exception, so a failed reflective read
                // fails the test instead.
                throw new AssertionError(e);
            }
        }, timeoutMillis);
    }

    /** Presses and releases a key, each held for a few frames. */
    public void key(int keyCode) throws Exception {
        // 200 ms pressed, then 200 ms released: each key takes 400 ms.
        Emulator.tap(keyCode, 200);
    }

    public void keys(int... keyCodes) throws Exception {
        for (int k : keyCodes) {
            key(k);
        }
    }

    public Object get(String field) throws Exception {
        return Emulator.field(app, field);
    }

    public void set(String field, Object value) throws Exception {
        Emulator.set(app, field, value);
    }

    public Object call(String method, Object... args) throws Exception {
        return Emulator.call(app, method, args);
    }

    /** Runs code under the game's lock, as its frame task does. */
    public Object locked(java.util.concurrent.Callable<Object> code) throws Exception {
        // Synchronizes on the object in the game's static field "lock", the monitor its frame task
        // holds.
        synchronized (get("lock")) {
            return code.call();
        }
    }

    public List<String> menuItems() throws Exception {
        List<String> items = new ArrayList<String>();
        int count = (Integer) call("getMenuItemCount");
        for (int i = 0; i < count; i++) {
            items.add((String) call("getMenuItemText", i));
        }
        return items;
    }

    /** Waits through the loading, answers the sound question with Yes and waits for the main menu. */
    public Game toMainMenu() throws Exception {
        assertTrue("the sound question after loading", waitScreen(68, 30000));
        // The left soft key answers Yes.
        key(LEFT_SOFT);
        assertTrue("the main menu", waitScreen(8, 3000));
        return this;
    }

    /** Moves the selection down to the menu item with the given text and selects it. */
    public void choose(String item) throws Exception {
        List<String> items = menuItems();
        assertTrue(item + " is offered in " + items, items.contains(item));
        // Moves only downwards, at most one press per item; the assertion below fails if the item
        // was not reached.
        for (int i = 0; i < items.size() && !item.equals(items.get((Integer) call("getSelectedItem"))); i++) {
            key(DOWN);
        }
        assertEquals(item, items.get((Integer) call("getSelectedItem")));
        key(FIRE);
    }

    /** Types *code# on the keypad, closing a message box (screen 11) that comes up meanwhile. */
    public void typeCode(String code) throws Exception {
        for (char c : ("*" + code + "#").toCharArray()) {
            while (screen() == 11) {
                key(FIRE);
            }
            // The character is sent as the key code; in MIDP the keypad codes of '0' to '9', '*'
            // and '#' are their character values.
            key(c);
        }
    }

    /** The command a soft-key slot offers (-128: none). */
    public int softKey(int slot) throws Exception {
        return ((int[]) get("soundIds"))[slot];
    }

    /** Puts the player blob, standing, in the middle of cell (x, y) (moveTo, as a level start does). */
    public void place(int x, int y) throws Exception {
        Object blob = get("player");
        // Moved under the lock, so the frame task never runs in the middle of moveTo. The int
        // coordinates are boxed and the third argument is 0.
        locked(() -> Emulator.call(blob, "moveTo", x, y, 0));
    }

    /** Record 1 of a record store of the running game, or null when there is none. */
    public static byte[] record(String name) {
        try {
            // createIfNecessary is false: a missing store throws and is reported as null. Record
            // IDs in RMS start at 1.
            RecordStore store = MIDletBridge.getRecordStoreManager().openRecordStore(name, false);
            try {
                return store.getNumRecords() == 0 ? null : store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Ends the MIDlet as MicroEmulator would. */
    public void exit() throws Exception {
        // destroyApp runs first, then the MIDlet reports itself destroyed; meHome is restored only
        // afterwards.
        org.microemu.MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        midlet.notifyDestroyed();
        if (storeKept) {
            Emulator.set(org.microemu.app.Config.class, "meHome", emulatorHome);
        }
    }

    static List<String> list(String... s) {
        return Arrays.asList(s);
    }
}
