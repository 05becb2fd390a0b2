package harness;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs a MIDlet inside MicroEmulator with no window, its classes loaded by the system class loader so that a test
 * sees the same classes and statics, and keeps the last frame the emulator painted.
 */
public final class Emulator {

    /**
     * Written by the emulator's repaint listener and read by the test thread; volatile so a test
     * sees the newest array and count.
     */
    private static volatile int[] frame;
    private static volatile int frameCount;

    private Emulator() {
    }

    /** Starts a MIDlet whose classes the system class loader loads, so a test shares its classes and statics. */
    public static MIDlet start(String midletClass, String... options) throws Exception {
        List<String> args = new ArrayList<String>(Arrays.asList("--appclassloader", "system"));
        args.addAll(Arrays.asList(options));
        return run(args, midletClass);
    }

    /** Starts a MIDlet in a class loader of its own, so that each start has fresh statics. */
    public static MIDlet startIsolated(String midletClass, String... options) throws Exception {
        return run(new ArrayList<String>(Arrays.asList(options)), midletClass);
    }

    /**
     * The MIDlet class goes after all options, as the last argument.
     */
    private static MIDlet run(List<String> args, String midletClass) throws Exception {
        args.add(midletClass);
        // Cleared before starting, so frame() returns null until this start paints and never hands
        // back an earlier start's image.
        frame = null;
        Headless.main(args.toArray(new String[0]));
        // The EmulatorContext is held in the private field "context" of the device display, so it
        // is read by reflection once Headless.main has set the device up.
        Object display = DeviceFactory.getDevice().getDeviceDisplay();
        Field context = display.getClass().getDeclaredField("context");
        context.setAccessible(true);
        ((EmulatorContext) context.get(display)).getDisplayComponent().addDisplayRepaintListener(image -> {
            BufferedImage b = (BufferedImage) ((J2SEMutableImage) image).getImage();
            // Copies the whole image into a new array with scansize equal to the width; at 240x320
            // that is 76800 ARGB ints, row after row.
            frame = b.getRGB(0, 0, b.getWidth(), b.getHeight(), null, 0, b.getWidth());
            frameCount++;
        });
        return MIDletBridge.getCurrentMIDlet();
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses a key, holds it for the given time, and releases it. */
    public static void tap(int keyCode, long holdMillis) throws InterruptedException {
        display().keyPressed(keyCode);
        Thread.sleep(holdMillis);
        display().keyReleased(keyCode);
        // The same pause follows the release, so two taps in a row are apart by the hold time; one
        // tap costs twice holdMillis.
        Thread.sleep(holdMillis);
    }

    /**
     * The condition is tested before the deadline, so one that already holds returns true even
     * with a zero timeout; it is polled every 10 ms and false comes back only once the deadline
     * has passed.
     */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }

    /** The ARGB pixels of the last painted frame, or null. */
    public static int[] frame() {
        return frame;
    }

    public static int frameCount() {
        return frameCount;
    }

    /** Calls a method of an object, or a static one of a class when target is a Class, whatever its access. */
    public static Object call(Object target, String name, Object... args) throws Exception {
        // Only methods declared on the class itself are searched, and the first one with the name
        // and the number of arguments is taken, so overloads of equal arity depend on declaration
        // order. Primitive parameters take boxed arguments.
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (java.lang.reflect.Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(target instanceof Class ? null : target, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // Rethrows the method's own exception instead of the reflective wrapper.
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Sets a field of an object, or a static one of a class when target is a Class, whatever its access. */
    public static void set(Object target, String name, Object value) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        // Unlike field, only the class itself is searched, not its superclasses.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target instanceof Class ? null : target, value);
    }

    /** A private or protected field of an object, or of a class when target is a Class. */
    public static Object field(Object target, String name) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        // Walks up the superclasses until one declares the field; past Object the last
        // NoSuchFieldException is thrown.
        while (true) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
                if (type == null) {
                    throw e;
                }
            }
        }
    }
}
