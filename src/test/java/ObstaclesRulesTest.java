/*
 * Checks Obstacles on the play area of LaneBoardRulesTest: sending an item to a lane, how many
 * presses a grey block's hold takes and which falling item the avatar takes. greyBlock is also the
 * setup of AvatarRulesTest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ObstaclesRulesTest {

    @Before
    public void setUp() {
        LaneBoardRulesTest.playArea();
    }

    /** A level with a single item in slot 0 that is a grey block, found through its hold. */
    static void greyBlock(int level) {
        // Grey comes only one time in five, so init and spawn are retried until slot 0 comes out
        // grey; at level 0 or 1 reach never sets a grip and all 500 tries fail.
        for (int i = 0; i < 500; i++) {
            Obstacles.init(level);
            Obstacles.spawn();
            Obstacles.reach(0);
            if (Obstacles.isCaught(0)) {
                return;
            }
        }
        throw new AssertionError("no grey block");
    }

    @Test
    public void aBusyLaneIsRefusedAndAnIdleOneTakesTheItemAtTheChosenEnd() {
        Obstacles.init(0);
        Obstacles.spawn();
        // One update takes the block in, so lane 1 is no longer idle.
        LaneBoard.enqueueTop(1, (byte) 0, (byte) 0);
        LaneBoard.update();
        assertFalse(Obstacles.moveTo(0, 1, 0));
        assertTrue(Obstacles.moveTo(0, 0, 0));
        // The item covers a quarter of the way each frame until it is within 2 pixels; 100 updates
        // only bound the wait.
        for (int i = 0; i < 100 && !Obstacles.isClear(); i++) {
            Obstacles.update();
        }
        assertTrue(Obstacles.isClear());
        // LaneBoard is not updated again, so the item is still counted in lane 0's top queue.
        assertEquals(1, LaneBoard.queuedTopCount[0]);
    }

    @Test
    public void greyBlocksHoldUntilKeyFiveShakesThemOffLongerOnLaterLevels() {
        for (int level = 2; level <= 4; level += 2) {
            greyBlock(level);
            // A holding block cannot be sent.
            assertFalse(Obstacles.moveTo(0, 0, 0));
            int presses = 0;
            // Each loosen takes one off the grip of 2 + level / 2: 3 presses at level 2, 4 at
            // level 4.
            while (!Obstacles.letGo(0)) {
                Obstacles.loosen(0);
                presses++;
            }
            assertEquals(2 + level / 2, presses);
        }
    }

    @Test
    public void theAvatarTakesTheLowestItemInSightNoneWithoutHealthAndTheRestFallAway() {
        Obstacles.init(0);
        Obstacles.spawn();
        Obstacles.spawn();
        Obstacles.spawn();
        // findTarget needs itemY of at least 1920 (30 pixels), so item 2 at 10 pixels is out of
        // sight and item 1 at 150 is the lowest.
        Obstacles.itemY[0] = 100 << 6;
        Obstacles.itemY[1] = 150 << 6;
        Obstacles.itemY[2] = 10 << 6;
        assertEquals(1, Obstacles.findTarget());
        // A let-go item is LOOSE, not FALLING, so item 0 is taken next.
        assertTrue(Obstacles.letGo(1));
        assertEquals(0, Obstacles.findTarget());
        HudRenderer.health = 0;
        assertEquals(-1, Obstacles.findTarget());

        // With health 0 the items fall on at level 0's speed of 48 (3/4 pixel a frame) until they
        // leave the bottom.
        for (int i = 0; i < 1000 && !Obstacles.isClear(); i++) {
            Obstacles.update();
        }
        assertTrue(Obstacles.isClear());
    }
}
