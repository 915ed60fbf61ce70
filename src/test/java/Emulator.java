import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: starts the MIDlet jar in MicroEmulator in-process, presses keys and reads the
 * game's state (classes loaded by MicroEmulator's class loader) and the screen.
 */
public final class Emulator {

    /**
     * The key codes the tests hand to keyPressed.
     */
    public static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static ClassLoader loader;

    /** Starts the MIDlet, ending the one before, and waits for the sound prompt. */
    public static void start(String... extra) throws Exception {
        // Ends the earlier MIDlet only while it still has a display.
        if (loader != null && get("GloftFBPT", "display") != null) {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        }
        String[] args = new String[4 + extra.length];
        args[0] = "--resizableDevice";
        args[1] = "240";
        args[2] = "320";
        // Three device options first, the extras next, and the jar always last.
        System.arraycopy(extra, 0, args, 3, extra.length);
        args[args.length - 1] = System.getProperty("midlet.jar", "target/gloftfbpt.jar");
        ClassLoader previous = loader;
        Headless.main(args);
        // Waits up to 50 frames for a GameCanvas from a new class loader, so the earlier MIDlet's
        // canvas is never taken.
        for (int i = 0; i < 50 && (display().getCurrent() == null
                || !display().getCurrent().getClass().getName().equals("GameCanvas")
                || display().getCurrent().getClass().getClassLoader() == previous); i++) {
            frames(1);
        }
        // Field and method lookups go through this loader. The same classes loaded by the test's
        // loader have statics of their own.
        loader = display().getCurrent().getClass().getClassLoader();
        // State 11 is where the sound prompt waits.
        waitFor("GameCanvas", "screenState", 11);
        frames(3);
    }

    /** Starts the MIDlet once, so that the test's own classes can draw on the host's images. */
    public static void ensureDevice() throws Exception {
        if (loader == null) {
            start();
        }
    }

    /** Starts the MIDlet and answers the sound prompt with no. */
    public static void startToMenu() throws Exception {
        start();
        press(RIGHT_SOFT);
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static void frames(int count) throws InterruptedException {
        // One frame is taken as 100 ms.
        Thread.sleep(100L * count);
    }

    /** Presses and releases a key, a frame apart, and lets the game draw the result. */
    public static void press(int code) throws InterruptedException {
        display().keyPressed(code);
        // The key stays down for two frames, so at least one frame sees it held.
        frames(2);
        display().keyReleased(code);
        frames(3);
    }

    private static Field field(String type, String name) throws Exception {
        Field field = loader.loadClass(type).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    public static Object get(String type, String name) throws Exception {
        return field(type, name).get(null);
    }

    public static int getInt(String type, String name) throws Exception {
        return ((Number) get(type, name)).intValue();
    }

    public static void set(String type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }

    /**
     * The first declared method with this name and argument count is used, so overloads with the
     * same count are not told apart.
     */
    public static Object call(String type, String name, Object... args) throws Exception {
        for (Method method : loader.loadClass(type).getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static void waitFor(String type, String name, int value) throws Exception {
        // Gives up silently after 50 frames; callers assert the value themselves.
        for (int i = 0; i < 50 && getInt(type, name) != value; i++) {
            frames(1);
        }
    }

    /** The item the menu cursor is on. */
    public static int cursorItem() throws Exception {
        return ((int[]) get("GameCanvas", "menuItems"))[getInt("GameCanvas", "menuCursor")];
    }

    /** Moves the cursor down to the item and presses fire. */
    public static void choose(int item) throws Exception {
        // At most 12 moves; if the item never comes up, fire goes to wherever the cursor is.
        for (int i = 0; i < 12 && cursorItem() != item; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    public static BufferedImage screen() {
        J2SEDeviceDisplay deviceDisplay = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        // Only works on MicroEmulator's J2SE device, whose display image is a BufferedImage.
        return (BufferedImage) ((J2SEMutableImage) deviceDisplay.getDisplayImage()).getImage();
    }
}
