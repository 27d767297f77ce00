import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import static org.junit.Assert.assertTrue;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test harness: runs darklightMIDlet in MicroEmulator without a window, as
 * org.microemu.app.Headless does, on the 240x320 device and with the game's classes taken from
 * the class path, so the tests see the game's own static state. Keys go through
 * GameScreen.keyPressed and keyReleased as the emulator sends them; the game's thread runs its
 * frames by itself. The emulator, and so its in-memory record store, lasts for the whole JVM.
 */
final class Phone {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    private static Common emulator;
    static darklightMIDlet midlet;
    static GameScreen screen;

    /** Starts the MIDlet on a new emulator, which keeps the earlier one's record stores. */
    static void start() {
        // Taken before the new emulator replaces the old one, so saved records outlive each
        // restart within the JVM.
        RecordStoreManager stores = emulator == null ? null : emulator.getRecordStoreManager();
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            // Resources come from the MIDlet's own class, so from the class path like its classes.
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        emulator = new Common(context);
        List<String> args = new ArrayList<String>();
        // Record stores live in memory only. The large device gives the 240x320 screen that
        // region() assumes.
        args.add("--rms");
        args.add("memory");
        args.add("--usesystemclassloader");
        args.add("--device");
        args.add("org/microemu/device/large/device.xml");
        args.add("darklightMIDlet");
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // Set after initParams so the stores carried over replace whatever the --rms option set
        // up.
        if (stores != null) {
            emulator.setRecordStoreManager(stores);
        }
        // Cleared so the loop below waits for the new MIDlet's screen, not the previous one's.
        screen = null;
        emulator.initMIDlet(true);
        midlet = (darklightMIDlet) MIDletBridge.getCurrentMIDlet();
        // At most 500 x 10 ms, about 5 s. If no GameScreen appears, screen stays null and press()
        // fails.
        for (int i = 0; i < 500 && screen == null; i++) {
            if (Display.getDisplay(midlet).getCurrent() instanceof GameScreen) {
                screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
            } else {
                sleep(10);
            }
        }
    }

    /** Starts the game and picks English on the wheel, as a player does. */
    static void toSoundPrompt() {
        start();
        // slotX[0] turns nonzero once the wheel is laid out.
        assertTrue("language wheel", waitFor(3, () -> SpinWheelScreen.slotX[0] != 0));
        press('5');
        assertTrue("sound prompt", waitFor(2, () -> menuOpen()));
        // The menu counts as open when one soft key is drawn. 60 ms, three 20 ms frames, lets the
        // other appear.
        sleep(60);
    }

    /**
     * Goes on to the main menu: the sound prompt's first item (sound off), any key on the title
     * screen.
     */
    static void toMainMenu() {
        toSoundPrompt();
        press('5');
        // Blue 0x3060A0 at (100, 50) marks the title screen.
        assertTrue("title screen", waitFor(3, () -> pixel(100, 50) == 0x3060A0));
        press('0');
        assertTrue("main menu", waitFor(3, () -> menuOpen() && pixel(100, 100) != 0xFFFFFF));
        sleep(60);
    }

    /**
     * The menu's soft-key row is drawn; the left one comes a row before the right one, so a menu
     * that has both is only ready two frames later.
     */
    static boolean menuOpen() {
        return pixel(1, 233) == 63 && (pixel(235, 312) == 0x404040 || pixel(4, 312) == 0x404040);
    }

    /** The list row drawn highlighted, counted from 1, or 0. */
    static int highlightedRow() {
        for (int row = 1; row <= 5; row++) {
            // Samples 4 px into each row. For example, row 3 is read at menuTextY + 2 * rowHeight
            // + 4. Only rows 1 to 5 are checked.
            if (pixel(10, SpinWheelScreen.menuTextY + (row - 1) * SpinWheelScreen.rowHeight + 4) == 0x7F7FFF) {
                return row;
            }
        }
        return 0;
    }

    /** The item the avatar has reached and stays at, or -1. */
    static int heldItem() {
        // While a target is locked, the avatar is still moving, so nothing counts as held.
        if (Avatar.getLockedTarget() == -1) {
            return Avatar.getTargetOrNone();
        }
        return -1;
    }

    static int waitForHeldItem() {
        assertTrue("the avatar reaches an item", waitFor(15, () -> heldItem() != -1));
        return heldItem();
    }

    /**
     * The colour of item i, as a player sees it on the block; the placeholder art draws every
     * colour alike, so it is read from the game.
     */
    static int itemType(int i) throws Exception {
        // Read by reflection because the field is not reachable from the test. It is static, hence
        // get(null).
        Field types = Obstacles.class.getDeclaredField("itemType");
        types.setAccessible(true);
        return ((byte[]) types.get(null))[i];
    }

    /** From the main menu into play, past the level intro. */
    static void toPlay() {
        press('5');
        assertTrue("level intro", waitFor(3, () -> SpinWheelScreen.iconImage != null && !Avatar.isBannerDone()));
        // At most 20 presses 300 ms apart, about 6 s, to get past the banner.
        for (int i = 0; i < 20 && !Avatar.isBannerDone(); i++) {
            press('5');
            sleep(300);
        }
        assertTrue("play", waitFor(5, () -> LaneBoard.isIdle()));
    }

    /** Holds a key for three frames, then lets it go for three. */
    static void press(int keyCode) {
        // Called on the test thread, beside the game's own thread. The key stays down long enough
        // for at least one frame to see it.
        screen.keyPressed(keyCode);
        sleep(60);
        screen.keyReleased(keyCode);
        sleep(60);
    }

    static void press(char key) {
        press((int) key);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Waits up to the given seconds for the condition; false if it never held. A condition that
     * throws, on state the game has not set up yet, does not hold.
     */
    static boolean waitFor(double seconds, Condition condition) {
        // Fractional seconds count, so 1.5 gives 1500 ms. The do-while checks the condition at
        // least once, even for 0 seconds.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            try {
                if (condition.holds()) {
                    return true;
                }
            } catch (Exception notYet) {
            }
            sleep(10);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** What the screen shows: the game's paint drawn into an image of the screen's size. */
    static int[] region(int x, int y, int width, int height) {
        // Each call paints a whole fresh frame on the calling thread, even to read one pixel.
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        screen.paint(g);
        int[] rgb = new int[width * height];
        // The scan length equals the width, so the rows of the region sit back to back in rgb.
        image.getRGB(rgb, 0, width, x, y, width, height);
        for (int i = 0; i < rgb.length; i++) {
            // Alpha is dropped so pixels compare with plain 0xRRGGBB values.
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    static int pixel(int x, int y) {
        return region(x, y, 1, 1)[0];
    }
}
