/*
 * Starts the game and checks that the splash logo gives way to the language wheel, which rests at
 * angle 90 until key 6 turns it one slot on, to 150.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashThenLanguageWheelThatKeySixTurnsToTheNextSlot() {
        Phone.start();
        assertTrue("splash logo", Phone.waitFor(1, () -> Phone.pixel(66, 149) == 0x3060A0));
        assertTrue("wheel", Phone.waitFor(3, () -> Phone.pixel(66, 149) == 0xFFFFFF && SpinWheelScreen.slotX[0] != 0));
        assertEquals(90, SpinWheelScreen.wheelAngle);
        Phone.press('6');
        // A speed of 0 alone would also hold before the spin begins.
        assertTrue(Phone.waitFor(2, () -> SpinWheelScreen.spinSpeed == 0 && SpinWheelScreen.wheelAngle != 90));
        assertEquals(150, SpinWheelScreen.wheelAngle);
    }
}
