/*
 * Checks the lane matching rules by queuing blocks at a lane's top or bottom, running
 * LaneBoard.update until both lanes are idle and reading score, health, goal and steps from
 * HudRenderer. playArea lays out a fixed 240x320 screen with two lanes of eight blocks and is
 * shared with the other rule tests. The last test sets private fields through reflection and
 * counts the clip rectangles drawing sets.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;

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
        // Lane 0 stands at x 5 and lane 1 at x 207, and blocks drop between y 59 and 219.
        SpinWheelScreen.setLayout(null, 240, 320);
        LaneBoard.maxVisibleBlocks = 8;
        LaneBoard.originX[0] = 5;
        LaneBoard.originX[1] = 207;
        LaneBoard.dropTop = 59;
        LaneBoard.dropBottom = 219;
        LaneBoard.reset();
        HudRenderer.health = 10;
        HudRenderer.matchesLeft = 4;
    }

    private static void settle() {
        // The 5000-update cap keeps a lane that never settles from hanging the run; the assert
        // then fails instead.
        for (int i = 0; i < 5000 && !LaneBoard.isIdle(); i++) {
            LaneBoard.update();
        }
        assertTrue(LaneBoard.isIdle());
    }

    private static void top(int lane, int flags, int... types) {
        for (int type : types) {
            LaneBoard.enqueueTop(lane, (byte) flags, (byte) type);
        }
        settle();
    }

    @Test
    public void threeNormalBlocksOfATypeMatchAtEitherEndAndLeaveTheLane() {
        top(0, 0, 2, 2, 2);
        // One match of three: score +50, health 10 to 13, goal 4 to 3, one step.
        assertEquals(50, HudRenderer.score);
        assertEquals(13, HudRenderer.health);
        assertEquals(3, HudRenderer.matchesLeft);
        assertEquals(1, HudRenderer.steps);
        // The matched blocks are gone: two more of the type make no match.
        top(0, 0, 2, 2);
        assertEquals(50, HudRenderer.score);

        // Three type 3 blocks queued at the bottom of lane 1 match as well: score 100, goal 2.
        for (int i = 0; i < 3; i++) {
            LaneBoard.enqueueBottom(1, (byte) 0, (byte) 3);
        }
        settle();
        assertEquals(100, HudRenderer.score);
        assertEquals(2, HudRenderer.matchesLeft);
    }

    @Test
    public void greyBlocksNeverMatch() {
        // Three grey blocks of one type make no match; in lane 1 a grey type 0 and two normal type
        // 0 make only two that count.
        top(0, 1, 1, 1, 1);
        top(1, 1, 0);
        top(1, 0, 0, 0);
        assertEquals(0, HudRenderer.score);
        assertEquals(4, HudRenderer.matchesLeft);
    }

    @Test
    public void aFullLaneFliesApartWithoutPayingAndStandsEmpty() {
        // Eight alternating types fill the eight-block lane without three alike; it flies apart
        // for nothing, the three 3s then score in an empty lane, and two 1s find no old 1 left.
        top(0, 0, 0, 1, 0, 1, 0, 1, 0, 1);
        assertEquals(0, HudRenderer.score);
        top(0, 0, 3, 3, 3);
        assertEquals(50, HudRenderer.score);
        top(0, 0, 1, 1);
        assertEquals(50, HudRenderer.score);
    }

    @Test
    public void aLaneFlyingApartDrawsEveryBlockUntilItHasLeftTheScreen() throws Exception {
        // 139 lies halfway between dropTop 59 and dropBottom 219.
        field("dropMid").setInt(null, 139);
        for (int i = 0; i < 8; i++) {
            LaneBoard.enqueueTop(0, (byte) 0, (byte) (i & 1));
        }
        int[] laneState = (int[]) field("laneState").get(null);
        // Updates until lane 0's state is 8, with the same 5000 cap as settle.
        for (int i = 0; i < 5000 && laneState[0] != 8; i++) {
            LaneBoard.update();
        }
        // The first block flies off in two frames, before any other can.
        ((int[][]) field("liveBlockSpeedX6").get(null))[0][0] = -1728;
        LaneBoard.update();
        LaneBoard.update();
        int[] drawn = new int[1];
        SpinWheelScreen.setGraphics(new Graphics() {
            public void setClip(int x, int y, int width, int height) {
                if (width > 0 && height > 0) {
                    drawn[0]++;
                }
            }
        });
        LaneBoard.eraseBlocks();
        LaneBoard.drawLanes();
        // Fourteen non-empty clips are expected across eraseBlocks and drawLanes together.
        assertEquals(14, drawn[0]);
    }

    /**
     * Reads a private static field of LaneBoard; get and set take null for static fields.
     */
    private static Field field(String name) throws Exception {
        Field field = LaneBoard.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
