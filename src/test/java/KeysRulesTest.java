/*
 * Checks that a press counts in the first updateKeys after pressKey only; a held key reports
 * nothing more until it is released and pressed again. Key 11 is the right soft key.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KeysRulesTest {

    @Test
    public void aPressCountsInOneFrameOnlyUntilTheKeyIsLetGoAndPressedAgain() {
        SpinWheelScreen.resetKeys();
        SpinWheelScreen.pressKey(5);
        SpinWheelScreen.updateKeys();
        assertTrue(SpinWheelScreen.isKeyPressed(5));
        assertTrue(SpinWheelScreen.wasAnyKeyPressed());
        // The key is still held: the second update no longer counts it.
        SpinWheelScreen.updateKeys();
        assertFalse(SpinWheelScreen.isKeyPressed(5));
        assertFalse(SpinWheelScreen.wasAnyKeyPressed());
        // Releasing takes an update of its own before a new press can count.
        SpinWheelScreen.releaseKey(5);
        SpinWheelScreen.updateKeys();
        SpinWheelScreen.pressKey(5);
        SpinWheelScreen.updateKeys();
        assertTrue(SpinWheelScreen.isKeyPressed(5));

        SpinWheelScreen.pressKey(11);
        SpinWheelScreen.updateKeys();
        assertTrue(SpinWheelScreen.isSoftRightPressed());
        assertFalse(SpinWheelScreen.isSoftLeftPressed());
    }
}
