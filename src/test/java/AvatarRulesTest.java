/*
 * Checks how the avatar acts at a grey block that holds it on level 2. The setup lays out the
 * lanes, clears the keys, finds a level whose slot 0 item is a holding grey block, moves that item
 * to (100, 120) pixels and runs Avatar.update until the avatar has reached it. Each test then
 * steps on from that held state, either leaving it alone until the block crumbles or pressing key
 * 5 until the block lets go.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class AvatarRulesTest {

    @Before
    public void avatarFliesToAGreyBlockOfLevelTwo() {
        LaneBoardRulesTest.playArea();
        SpinWheelScreen.resetKeys();
        ObstaclesRulesTest.greyBlock(2);
        Obstacles.itemX[0] = 100 << 6;
        Obstacles.itemY[0] = 120 << 6;
        Avatar.resetHomeX(0);
        Avatar.resetBound(0);
        Avatar.enterWaiting();
        // The && binds tighter than ||, so the 200-frame cap only limits the wait for item 0 to
        // become the target; frames also go on for as long as a target stays locked.
        for (int i = 0; i < 200 && Avatar.getTargetOrNone() != 0 || Avatar.getLockedTarget() != -1; i++) {
            Avatar.update();
        }
        assertTrue(Obstacles.isCaught(0));
    }

    private static void update(int times) {
        for (int i = 0; i < times; i++) {
            Avatar.update();
        }
    }

    @Test
    public void heldForSeventyFiveFramesTheBlockCrumblesAndTheAvatarIsStunnedForAHundred() {
        // After 74 held frames item 0 is still the target; the 75th frame crumbles the block, the
        // avatar has no target and slot 0 is free again, so the field is clear.
        update(74);
        assertEquals(0, Avatar.getTargetOrNone());
        update(1);
        assertEquals(-1, Avatar.getTargetOrNone());
        assertTrue(Obstacles.isClear());
        // The frame the block crumbles in is the stun's first.
        update(99);
        // 99 more frames make 100 counting the crumble frame; the avatar must not wait before the
        // last one.
        assertFalse(Avatar.isWaiting());
        update(1);
        assertTrue(Avatar.isWaiting());
    }

    @Test
    public void keyFiveShakesTheBlockOffBeforeTheStun() {
        // Each press takes two frames, one with key 5 newly down and one after it is let go,
        // because a press counts only in the frame it starts.
        for (int press = 0; press < 4; press++) {
            SpinWheelScreen.pressKey(5);
            SpinWheelScreen.updateKeys();
            Avatar.update();
            SpinWheelScreen.releaseKey(5);
            SpinWheelScreen.updateKeys();
            Avatar.update();
        }
        // Four presses are more than the grip of 3 that level 2 gives (2 + 2 / 2); the block no
        // longer holds, the avatar waits again and the item is still in play rather than crumbled.
        assertTrue(Avatar.isWaiting());
        assertFalse(Obstacles.isCaught(0));
        assertFalse(Obstacles.isClear());
    }
}
