import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {

    @Test
    public void itemsAreSortedIntoLanesMatchAndEndTheLevel() throws Exception {
        Phone.toMainMenu();
        Phone.toPlay();
        // The first level shows banner slot 0.
        assertEquals(0, Obstacles.bannerSlot);

        // Key 5 lets the item go: it falls on and the avatar leaves it.
        int first = Phone.waitForHeldItem();
        int y = Obstacles.itemY[first];
        Phone.press('5');
        // The avatar drops its target at once. The item itself only moves in later frames.
        assertNotEquals(first, Avatar.getTargetOrNone());
        assertTrue(Phone.waitFor(1, () -> Obstacles.itemY[first] > y));

        // Two matches are left to the level's goal. Each colour goes to an end of its own (types 0
        // and 1 to the top and bottom of the left lane, 2 to the top of the right one), so the
        // third block of a colour matches.
        HudRenderer.matchesLeft = 2;
        int healthBefore = 0;
        // Up to 7 items, stopping at the first match. Keys 1, 7 and 3 serve types 0, 1 and 2. Type
        // 3 would get key 9.
        for (int sent = 0; sent < 7 && HudRenderer.steps == 0; sent++) {
            int item = Phone.waitForHeldItem();
            char key = "1739".charAt(Phone.itemType(item));
            healthBefore = HudRenderer.health;
            // The key is repeated, up to 50 times, until the avatar leaves the item.
            for (int tries = 0; tries < 50 && Avatar.getTargetOrNone() == item; tries++) {
                Phone.press(key);
            }
            Phone.waitFor(2, () -> HudRenderer.steps > 0);
        }
        // One match gives 50 points and at least 2 health, and takes matchesLeft from 2 to 1.
        assertEquals(1, HudRenderer.steps);
        assertEquals(50, HudRenderer.score);
        assertTrue(HudRenderer.health >= healthBefore + 2);
        assertEquals(1, HudRenderer.matchesLeft);

        // The goal is reached while the avatar stays at an item: it takes no more, that one is let
        // go with no key pressed, the rest fall away, the level bonus is paid and the next level
        // starts with its own banner.
        Phone.waitForHeldItem();
        HudRenderer.matchesLeft = 0;
        assertTrue("level bonus", Phone.waitFor(20, () -> HudRenderer.score > 50));
        // The bonus is 1000 plus 100 per health point. For example, health 5 gives 50 + 1000 + 500
        // = 1550.
        assertEquals(50 + 1000 + 100 * HudRenderer.health, HudRenderer.score);
        // The next level uses banner slot 1 and a goal of 5 matches.
        assertTrue("next level", Phone.waitFor(10, () -> Obstacles.bannerSlot == 1 && HudRenderer.matchesLeft == 5));
    }
}
