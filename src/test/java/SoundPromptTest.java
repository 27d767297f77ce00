/*
 * Checks the sound prompt after the language wheel: 8 and 2 move the highlight between its rows,
 * and 5 on the first turns sound off and opens the title screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundPromptTest {

    @Test
    public void upAndDownMoveBetweenTheItemsAndTheFirstTurnsSoundOff() {
        Phone.toSoundPrompt();
        assertEquals(1, SpinWheelScreen.soundEnabled);
        assertEquals(1, Phone.highlightedRow());
        Phone.press('8');
        assertEquals(2, Phone.highlightedRow());
        Phone.press('2');
        assertEquals(1, Phone.highlightedRow());
        // Sound starts on (1), so the 0 comes from this choice.
        Phone.press('5');
        assertEquals(0, SpinWheelScreen.soundEnabled);
        assertTrue("title screen", Phone.waitFor(3, () -> Phone.pixel(100, 50) == 0x3060A0));
    }
}
