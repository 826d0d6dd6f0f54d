import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: MicroEmulator without a display, as org.microemu.app.Headless sets it up, at 240 x 348 with
 * record stores in memory. Each test class runs in a JVM of its own (see pom.xml), so every start is a first start.
 */
public final class Host {
    /**
     * Set by either device() or start(), so within one JVM only the first of them starts anything.
     * A start() after device() launches no MIDlet.
     */
    private static boolean ready;

    private static List<String> args(String... extra) {
        List<String> list = new ArrayList<String>();
        list.add("--rms");
        list.add("memory");
        list.add("--resizableDevice");
        list.add("240");
        list.add("348");
        list.add("--propertiesjad");
        list.add("src/main/resources/Program.jad");
        for (String s : extra) {
            list.add(s);
        }
        return list;
    }

    /** The device alone (images, fonts, record store), with no MIDlet running. */
    public static synchronized void device() throws Exception {
        if (ready) {
            return;
        }
        Headless headless = new Headless();
        // Headless keeps its Common in the private field "emulator". Reading it lets initParams
        // load the device without Headless.main starting a MIDlet.
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        Common common = (Common) f.get(headless);
        common.initParams(args(), new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        ready = true;
    }

    /** Starts the program as the host does and waits until it shows the given screen. */
    public static synchronized void start(int screen) throws Exception {
        if (!ready) {
            List<String> list = args("--usesystemclassloader", "CMIDlet");
            list.remove(0);
            list.remove(0);
            Headless.main(list.toArray(new String[0]));
            ready = true;
        }
        waitScreen(screen);
    }

    /**
     * Also requires that no screen switch is under way, so a screen is only matched once it has
     * settled.
     */
    public static void waitScreen(int screen) throws InterruptedException {
        waitFor(() -> CMIDlet.app != null && CMIDlet.app.currentScreen == screen && !CMIDlet.app.screenSwitching,
                "screen " + screen);
    }

    public interface Condition {
        boolean holds();
    }

    public static void waitFor(Condition c, String what) throws InterruptedException {
        // Ten seconds, after which the AssertionError names the awaited item and the current
        // screen (-1 before the app exists).
        long end = System.currentTimeMillis() + 10000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen "
                        + (CMIDlet.app == null ? -1 : CMIDlet.app.currentScreen) + ")");
            }
            Thread.sleep(20);
        }
        // A further 100 ms after the condition holds, so every successful wait costs at least
        // that.
        Thread.sleep(100);
    }

    /** A key press and release, as MicroEmulator delivers them (MIDP key codes). */
    public static void key(int code) throws InterruptedException {
        // The key is held 60 ms and then given 120 ms, so one call takes about 180 ms.
        CMIDlet.canvas.keyPressed(code);
        Thread.sleep(60);
        CMIDlet.canvas.keyReleased(code);
        Thread.sleep(120);
    }

    /** Minimising and restoring the window, as MicroEmulator reports them. */
    public static void hideAndShow() {
        CMIDlet.midlet.pauseApp();
        CMIDlet.midlet.startApp();
    }

    /**
     * Negative codes for arrows, fire and soft keys; digit keys keep their positive MIDP codes.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
}
