/*
 * Drives the pause menu of a running game through Phone, pressing the right soft key, 8, 2 and 5,
 * and checks the outcome by the game's static fields and by pixels of the painted screen. From
 * play it goes to the sound row, then help and back, resumes play, then pauses again and quits to
 * the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseMenuTest {

    /**
     * Opens the pause menu and waits for its first row to be highlighted; iconImage must be null
     * while the menu shows.
     */
    private static void pause() {
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue("pause menu", Phone.waitFor(2, () -> Phone.menuOpen() && Phone.highlightedRow() == 1));
        Phone.sleep(60);
        assertNull(SpinWheelScreen.iconImage);
    }

    @Test
    public void resumeSoundHelpAndQuit() {
        Phone.toMainMenu();
        Phone.toPlay();
        pause();
        Phone.press('8');
        Phone.press('5');
        // Phone.toMainMenu left sound off (0), so this 1 comes from the pause menu's second row.
        assertEquals(1, SpinWheelScreen.soundEnabled);

        Phone.press('8');
        Phone.press('5');
        assertTrue("help", Phone.waitFor(2, () -> SpinWheelScreen.smallFontImage != null));
        Phone.sleep(300);
        Phone.press('5');
        assertTrue("pause menu again", Phone.waitFor(2, () -> SpinWheelScreen.smallFontImage == null
                && Phone.menuOpen() && Phone.highlightedRow() == 1));
        Phone.sleep(60);

        Phone.press('5');
        assertTrue("play again", Phone.waitFor(2, () -> SpinWheelScreen.iconImage != null && Phone.pixel(1, 1) == 63));
        assertNotNull(SpinWheelScreen.levelImage);

        pause();
        Phone.press('2');
        // Key 2 on the first row wraps round to the last, so the pause menu has four rows.
        assertEquals(4, Phone.highlightedRow());
        Phone.press('5');
        // The main menu has a fifth row.
        assertTrue("main menu", Phone.waitFor(2, () -> Phone.menuOpen()
                && Phone.pixel(120, SpinWheelScreen.menuTextY + 4 * SpinWheelScreen.rowHeight + 4) == 0x404040));
    }
}
