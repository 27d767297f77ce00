/*
 * Opens the main menu's text screens and compares snapshots of their text box: help on the fourth
 * row moves only on 8 and 2, while the fifth row's text scrolls by itself, and the left soft key
 * leaves it.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class TextScreensTest {

    // The box the text is drawn in, below the title.
    private static int[] box() {
        return Phone.region(3, SpinWheelScreen.menuTextY + 2, 234, 60);
    }

    /**
     * Goes down from row 1 to the given row with key 8 and selects it with 5; a text screen has
     * smallFontImage loaded and its soft keys drawn.
     */
    private static void open(int row) {
        for (int i = 1; i < row; i++) {
            Phone.press('8');
        }
        Phone.press('5');
        assertTrue("text screen", Phone.waitFor(2, () -> SpinWheelScreen.smallFontImage != null && Phone.menuOpen()));
        Phone.sleep(100);
    }

    @Test
    public void helpScrollsByHandAndAboutByItself() {
        Phone.toMainMenu();
        open(4);
        int[] top = box();
        Phone.sleep(300);
        assertTrue("help stands still", Arrays.equals(top, box()));
        Phone.press('8');
        assertFalse("scrolled down", Arrays.equals(top, box()));
        Phone.press('2');
        // Key 2 undoes the one step down, so the box matches the first snapshot again.
        assertTrue("back at the top", Arrays.equals(top, box()));
        Phone.press('5');
        assertTrue("main menu", Phone.waitFor(2, () -> SpinWheelScreen.smallFontImage == null && Phone.menuOpen()));
        Phone.sleep(60);

        open(5);
        assertNotNull(SpinWheelScreen.smallFontImage);
        int[] first = box();
        // After the same 300 ms wait that left help unchanged, this text has moved.
        Phone.sleep(300);
        assertFalse("about scrolls", Arrays.equals(first, box()));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("main menu", Phone.waitFor(2, () -> SpinWheelScreen.smallFontImage == null));
    }
}
