/*
 * Runs with the game stopped at the sound prompt, so the English text page is loaded. It checks
 * how entries and paragraphs are measured, what each mode's level sets, how health drains and that
 * a saved record loads back, all through the static state of SpinWheelScreen and HudRenderer.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** With the English page loaded, while the game waits at the sound prompt. */
public class PageHudAndSaveRulesTest {

    @BeforeClass
    public static void atTheSoundPrompt() {
        Phone.toSoundPrompt();
    }

    @Test
    public void entriesRunFromTheirSeparatorToTheNextAndIsAreNarrow() {
        // Entry 11 has four letters here against five on the Italian page, and entry 4 is empty.
        assertEquals(4, SpinWheelScreen.textLength(11));
        assertTrue(SpinWheelScreen.isLineEmpty(4));
        // STATISTICS: eight letters of 7 pixels, two I of 3, nine gaps of 1.
        assertEquals(71, SpinWheelScreen.textWidth(31, 1));
    }

    @Test
    public void aParagraphWhoseLastWordWrapsMeasuresThatWordToo() {
        // The help's last word starts a line of its own.
        assertEquals(90, SpinWheelScreen.drawParagraph(false, 84, 0));
    }

    /**
     * Sets the mode first, because setLevel reads it.
     */
    private static void level(int mode, int level, int health, int matchesLeft, int spawnInterval) {
        SpinWheelScreen.gameMode = mode;
        HudRenderer.setLevel(level);
        assertEquals(health, HudRenderer.health);
        assertEquals(matchesLeft, HudRenderer.matchesLeft);
        assertEquals(spawnInterval, HudRenderer.spawnInterval);
    }

    @Test
    public void eachModeSetsItsOwnHealthGoalAndSpeed() {
        // At level 3 the modes give health 54, 49 and 44, goals 5, 7 and 7, and intervals 50, 40
        // and 20; level 20 of mode 1 gives 25, 24 and 20.
        level(0, 3, 54, 5, 50);
        level(1, 3, 49, 7, 40);
        level(2, 3, 44, 7, 20);
        level(1, 20, 25, 24, 20);
        SpinWheelScreen.gameMode = 1;
    }

    @Test
    public void healthDrainsOnceInFiftyOneFramesUntilTheHudStops() {
        SpinWheelScreen.gameMode = 1;
        // Level 0 of mode 1 starts at health 55.
        HudRenderer.setLevel(0);
        for (int i = 0; i < 50; i++) {
            HudRenderer.update();
        }
        assertEquals(55, HudRenderer.health);
        // The 51st update takes health down by one.
        HudRenderer.update();
        assertEquals(54, HudRenderer.health);
        // After stop, 200 more updates leave health as it is.
        HudRenderer.stop();
        for (int i = 0; i < 200; i++) {
            HudRenderer.update();
        }
        assertEquals(54, HudRenderer.health);
    }

    @Test
    public void theSaveRecordComesBackAsItWasSaved() {
        SpinWheelScreen.gameMode = 2;
        SpinWheelScreen.soundEnabled = 0;
        for (int i = 0; i < 3; i++) {
            SpinWheelScreen.bestScores[i] = 100 + i;
            SpinWheelScreen.bestLevels[i] = 5 + i;
            SpinWheelScreen.bestSteps[i] = 9 + i;
        }
        SpinWheelScreen.saveGame();
        // Changed and reset after the save, so every value checked must come from the record.
        SpinWheelScreen.gameMode = 0;
        SpinWheelScreen.soundEnabled = 1;
        SpinWheelScreen.resetSaveData();
        SpinWheelScreen.loadGame();
        assertEquals(2, SpinWheelScreen.gameMode);
        assertEquals(0, SpinWheelScreen.soundEnabled);
        assertArrayEquals(new int[] {100, 101, 102}, SpinWheelScreen.bestScores);
        assertArrayEquals(new int[] {5, 6, 7}, SpinWheelScreen.bestLevels);
        assertArrayEquals(new int[] {9, 10, 11}, SpinWheelScreen.bestSteps);
    }
}
