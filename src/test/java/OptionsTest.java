/*
 * Opens options from the main menu, steps the game mode, opens the statistics of that mode and
 * goes back, then resets the records and checks the statistics show a one-digit score.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {

    // The right end of the score row's number: four digits reach left of it, one does not.
    private static int scoreDigitPixel() {
        // y falls 4 pixels into list row 4, as Menu.drawRow counts rows from the title.
        return Phone.pixel(205, SpinWheelScreen.menuTextY + 3 * SpinWheelScreen.rowHeight + 4);
    }

    @Test
    public void modeChoiceStatisticsOfThatModeAndReset() {
        Phone.toMainMenu();
        // Two downs reach row 3, and key 5 opens options.
        Phone.press('8');
        Phone.press('8');
        Phone.press('5');
        assertTrue("options", Phone.waitFor(2, () -> Phone.menuOpen() && Phone.highlightedRow() == 1));
        Phone.sleep(60);
        assertEquals(1, SpinWheelScreen.gameMode);
        // Key 5 on the highlighted mode row steps gameMode from 1 to 2, whose records are in
        // bestScores[2].
        Phone.press('5');
        assertEquals(2, SpinWheelScreen.gameMode);

        SpinWheelScreen.bestScores[2] = 1234;
        Phone.press('8');
        Phone.press('5');
        // The digit colour 0x404040 there shows the four digits of 1234.
        assertTrue("statistics of mode 3", Phone.waitFor(2, () -> Phone.menuOpen() && scoreDigitPixel() == 0x404040));
        Phone.sleep(60);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("options again", Phone.waitFor(2, () -> Phone.menuOpen() && Phone.highlightedRow() == 1));
        Phone.sleep(60);

        // Two more downs and key 5 pick the reset row, which zeroes the scores and sets the levels
        // to 1.
        Phone.press('8');
        Phone.press('8');
        Phone.press('5');
        assertArrayEquals(new int[] {0, 0, 0}, SpinWheelScreen.bestScores);
        assertArrayEquals(new int[] {1, 1, 1}, SpinWheelScreen.bestLevels);
        // Up to the statistics row and open it: the single 0 leaves the pixel white.
        Phone.press('2');
        Phone.press('5');
        assertTrue("statistics after reset", Phone.waitFor(2, () -> Phone.menuOpen() && scoreDigitPixel() == 0xFFFFFF));
    }
}
