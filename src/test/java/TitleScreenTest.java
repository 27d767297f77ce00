/*
 * Reaches the title screen through the sound prompt, then watches one pixel of its text line until
 * it shows and until it hides, so the line blinks.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleScreenTest {

    @Test
    public void itsLineBlinksAndAnyKeyOpensTheMainMenu() {
        Phone.toSoundPrompt();
        Phone.press('5');
        assertTrue("title screen", Phone.waitFor(3, () -> Phone.pixel(100, 50) == 0x3060A0));
        int x = SpinWheelScreen.titleTextX + 1;
        int y = SpinWheelScreen.titleTextY + 1;
        assertTrue("line 9 shown", Phone.waitFor(1, () -> Phone.pixel(x, y) == 0x404040));
        assertTrue("line 9 hidden", Phone.waitFor(1, () -> Phone.pixel(x, y) == 0xFFFFFF));
        // Any key leaves the title screen; Phone.toMainMenu uses 0.
        Phone.press('7');
        assertTrue("main menu", Phone.waitFor(2, () -> Phone.menuOpen() && Phone.pixel(100, 100) != 0xFFFFFF));
    }
}
