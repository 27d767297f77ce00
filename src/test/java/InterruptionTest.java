/*
 * Hiding the screen must show the pause screen and freeze play for 1.2 seconds; key 1 leaves it
 * paused, key 5 resumes and health drains again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InterruptionTest {

    @Test
    public void hideNotifyShowsThePauseScreenAndKeyFiveResumes() {
        Phone.toMainMenu();
        Phone.toPlay();
        Phone.screen.hideNotify();
        assertEquals(0x1F1F7F, Phone.pixel(120, 100));
        int health = HudRenderer.health;
        Phone.sleep(1200);
        assertEquals("play stands still", health, HudRenderer.health);
        // A key other than 5 does not leave the pause.
        Phone.press('1');
        assertEquals(0x1F1F7F, Phone.pixel(120, 100));
        Phone.press('5');
        assertTrue("play again", Phone.waitFor(1, () -> Phone.pixel(1, 1) == 63));
        assertTrue("health drains again", Phone.waitFor(2, () -> HudRenderer.health < health));
    }
}
