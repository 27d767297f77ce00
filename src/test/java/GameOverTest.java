import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameOverTest {

    @Test
    public void runningOutOfHealthStoresTheBestScoreShowsTheResultAndGoesBackToTheTitle() {
        Phone.toMainMenu();
        Phone.toPlay();
        Phone.waitForHeldItem();
        // The game plays in mode 1 here, so the score lands in bestScores[1] and mode 0 keeps 0.
        HudRenderer.score = 777;
        HudRenderer.health = 0;
        // The avatar takes no more items; the one it has reached is let go with no key pressed.
        assertTrue("result screen", Phone.waitFor(25, () -> Phone.menuOpen() && Phone.pixel(100, 100) != 0xFFFFFF));
        Phone.sleep(60);
        assertEquals(777, SpinWheelScreen.bestScores[1]);
        assertEquals(1, SpinWheelScreen.bestLevels[1]);
        assertEquals(0, SpinWheelScreen.bestSteps[1]);
        assertEquals(0, SpinWheelScreen.bestScores[0]);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("title screen", Phone.waitFor(3, () -> Phone.pixel(100, 50) == 0x3060A0));
    }
}
