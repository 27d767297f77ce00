import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class LaneBoardRulesTest {

    @Before
    public void setUp() {
        playArea();
        HudRenderer.resetCounters();
    }

    /** Lanes of eight blocks on the 240x320 screen, idle, and some health left. */
    static void playArea() {
        SpinWheelScreen.setLayout(null, 240, 320);
        LaneBoard.maxVisibleBlocks = 8;
        LaneBoard.originX[0] = 5;
        LaneBoard.originX[1] = 207;
        LaneBoard.dropTop = 59;
        LaneBoard.dropBottom = 219;
        LaneBoard.reset();
        HudRenderer.health = 10;
        HudRenderer.energy = 4;
    }

    private static void settle() {
        for (int i = 0; i < 5000 && !LaneBoard.isIdle(); i++) {
            LaneBoard.update();
        }
        assertTrue(LaneBoard.isIdle());
    }

    private static void top(int lane, int flags, int... types) {
        for (int type : types) {
            LaneBoard.enqueueLeft(lane, (byte) flags, (byte) type);
        }
        settle();
    }

    @Test
    public void threeNormalBlocksOfATypeMatchAtEitherEndAndLeaveTheLane() {
        top(0, 0, 2, 2, 2);
        assertEquals(50, HudRenderer.score);
        assertEquals(13, HudRenderer.health);
        assertEquals(3, HudRenderer.energy);
        assertEquals(1, HudRenderer.steps);
        // The matched blocks are gone: two more of the type make no match.
        top(0, 0, 2, 2);
        assertEquals(50, HudRenderer.score);

        for (int i = 0; i < 3; i++) {
            LaneBoard.enqueueRight(1, (byte) 0, (byte) 3);
        }
        settle();
        assertEquals(100, HudRenderer.score);
        assertEquals(2, HudRenderer.energy);
    }

    @Test
    public void greyBlocksNeverMatch() {
        top(0, 1, 1, 1, 1);
        top(1, 1, 0);
        top(1, 0, 0, 0);
        assertEquals(0, HudRenderer.score);
        assertEquals(4, HudRenderer.energy);
    }

    @Test
    public void aFullLaneFliesApartWithoutPayingAndStandsEmpty() {
        top(0, 0, 0, 1, 0, 1, 0, 1, 0, 1);
        assertEquals(0, HudRenderer.score);
        top(0, 0, 3, 3, 3);
        assertEquals(50, HudRenderer.score);
        top(0, 0, 1, 1);
        assertEquals(50, HudRenderer.score);
    }
}
