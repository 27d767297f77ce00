/*
 * Checks moving through the main menu: up from row 1 wraps to row 5, two downs from there reach
 * row 2, key 5 on row 2 turns sound on and off, and the left soft key opens the exit confirmation.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest {

    @Test
    public void movesWrapsTogglesSoundAndTheLeftSoftKeyAsksToExit() {
        Phone.toMainMenu();
        assertEquals(1, Phone.highlightedRow());
        Phone.press('2');
        assertEquals(5, Phone.highlightedRow());
        Phone.press('8');
        Phone.press('8');
        assertEquals(2, Phone.highlightedRow());
        Phone.press('5');
        assertEquals(1, SpinWheelScreen.soundEnabled);
        Phone.press('5');
        assertEquals(0, SpinWheelScreen.soundEnabled);
        Phone.press(Phone.LEFT_SOFT);
        // The exit confirmation: two items, the first highlighted, and no third row.
        assertTrue("exit confirmation", Phone.waitFor(2, () -> Phone.menuOpen() && Phone.highlightedRow() == 1
                && Phone.pixel(120, SpinWheelScreen.menuTextY + 2 * SpinWheelScreen.rowHeight + 4) == 0xFFFFFF));
    }
}
