/*
 * Checks Menu on a four-row table. Opening takes one update per row; the tests then step choice
 * values, flash and activate rows, and count the updates it takes to close.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuRulesTest {

    /**
     * A title, a selected choice row at value 1 of 2, a choice row at value 3 of 3 and a left soft
     * key; -1 fills the slots a kind does not read.
     */
    private static final byte[][] TABLE = {
        {0, 0, 10, -1, -1, -1, -1, -1},
        {1, 2, 12, 38, 39, -1, 1, 2},
        {0, 2, 19, 26, 27, 28, 3, 3},
        {0, 5, 17, -1, -1, -1, -1, -1}
    };

    private static Menu opened() {
        Menu menu = new Menu();
        menu.load(TABLE, 4);
        assertFalse(menu.isReady());
        // Four updates raise shown from 1 to 4, and the fourth reaches the count and opens the
        // menu.
        for (int i = 0; i < 4; i++) {
            menu.update();
        }
        assertTrue(menu.isReady());
        return menu;
    }

    private static int updatesToClose(Menu menu) {
        int updates = 0;
        // The cap of 100 ends a menu that never closes; the assert after the loop then fails.
        while (!menu.isFinished() && updates < 100) {
            assertFalse(menu.isReady());
            menu.update();
            updates++;
        }
        assertTrue(menu.isReady());
        return updates;
    }

    @Test
    public void choicesWrapAfterTheirCountAndTheTableStaysAsLoaded() {
        Menu menu = opened();
        // value % count + 1: (1 % 2) + 1 = 2, (2 % 2) + 1 = 1, and for row 2 (3 % 3) + 1 = 1.
        menu.choose(1);
        assertEquals(2, menu.getValue(1));
        menu.choose(1);
        assertEquals(1, menu.getValue(1));
        menu.choose(2);
        assertEquals(1, menu.getValue(2));
        menu.setItem(2, 2, true);
        assertEquals(2, menu.getValue(2));
        // load copied the rows, so the table keeps value 3 and no selection.
        assertEquals(3, TABLE[2][6]);
        assertEquals(0, TABLE[2][0]);
    }

    @Test
    public void aChosenRowBlinksBeforeTheMenuClosesDismissClosesAtOnceAndFlashKeepsItOpen() {
        Menu menu = opened();
        menu.flash(2);
        // The 16 blink frames run out while the phase is OPEN, so nothing closes the menu.
        for (int i = 0; i < 50; i++) {
            menu.update();
        }
        assertTrue(menu.isReady());
        assertFalse(menu.isFinished());

        menu.activate(1);
        // 20 updates: 16 blink frames in CHOSEN, then 4 that bring shown from 4 down to 0.
        assertEquals(20, updatesToClose(menu));

        // A closed menu opens again with load.
        menu = opened();
        menu.dismiss();
        // dismiss skips the blink: only the 4 closing updates.
        assertEquals(4, updatesToClose(menu));
    }
}
