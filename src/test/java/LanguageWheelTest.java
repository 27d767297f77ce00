/*
 * Starts the game at the language wheel, spins it with keys 2, 6, 4 and 8 and checks each spin
 * stops at the expected angle. The right soft key then picks slot 2, and the text page loaded is
 * checked against the Italian entries.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LanguageWheelTest {

    private static void spin(char key, int angle) {
        Phone.press(key);
        // A spin counts as done only when the speed is 0 and the angle is exact.
        assertTrue("wheel at " + angle, Phone.waitFor(2, () -> SpinWheelScreen.spinSpeed == 0 && SpinWheelScreen.wheelAngle == angle));
    }

    @Test
    public void spinsBothWaysAndTheRightSoftKeyPicksItalian() {
        Phone.start();
        // Waits until the wheel's slots have been placed before pressing keys.
        assertTrue(Phone.waitFor(3, () -> SpinWheelScreen.slotX[0] != 0));
        // From these places, keys 2 and 4 bring the wheel to 30 and keys 6 and 8 bring it to 90.
        spin('2', 30);
        spin('6', 90);
        spin('4', 30);
        spin('8', 90);
        spin('2', 30);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue("sound prompt", Phone.waitFor(2, () -> Phone.menuOpen()));
        assertEquals(2, SpinWheelScreen.selectedSlot);
        // Italian: "GIOCA" (play), and the empty entry 4.
        assertEquals(5, SpinWheelScreen.textLength(11));
        assertTrue(SpinWheelScreen.isLineEmpty(4));
    }
}
