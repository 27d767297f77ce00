/**
 * One menu screen, drawn in the box that SpinWheelScreen's layout keeps at the bottom of the
 * screen: the title at menuY, the list rows from menuTextY on, one rowHeight apart, and the
 * soft-key labels on the bottom line. Each row of the table given to load is one line of the
 * screen: {starts selected, kind, text line, choice text 1, choice text 2, choice text 3, value,
 * number of choices}. The box opens and closes one row a frame; a chosen row blinks before it
 * closes.
 */
public final class Menu {
    /**
     * Row kinds, kept in byte 1 of each row.
     */
    private static final int TITLE = 0;
    private static final int ITEM = 1;
    private static final int CHOICE = 2;
    private static final int SOFT_LEFT = 4;
    private static final int SOFT_RIGHT = 5;
    private static final int STAT = 6;

    /**
     * Phases: OPENING shows one more row each update, CHOSEN waits for the blink to end, CLOSING
     * hides one row each update.
     */
    private static final int OPENING = 0;
    private static final int OPEN = 1;
    private static final int CHOSEN = 2;
    private static final int CLOSING = 3;
    private static final int CLOSED = 4;

    // Frames a chosen or flashed row blinks for; it is hidden while bit 2 of the timer is set.
    private static final int BLINK_FRAMES = 16;

    /**
     * This menu's own copies of the loaded rows, eight bytes each.
     */
    private byte[][] rows;
    /**
     * One number per row, zeroed by load; only STAT rows draw theirs.
     */
    private int[] stats;
    private int count;
    private int phase;
    /**
     * Rows drawn from the top: counts up while opening and down while closing.
     */
    private int shown;
    private int flashRow;
    private int flashTimer;

    /**
     * Copies the rows, so the values and selections changed later never reach the table, and
     * starts the opening animation; a closed menu is opened again this way.
     */
    public final void load(byte[][] table, int rowCount) {
        // Each table row needs at least eight bytes, and rowCount must not exceed the table's
        // length, or the copy throws.
        count = rowCount;
        rows = new byte[count][];
        for (int i = 0; i < count; ++i) {
            rows[i] = new byte[8];
            System.arraycopy(table[i], 0, rows[i], 0, 8);
        }

        stats = new int[count];
        phase = OPENING;
        shown = 0;
        // A blink left from the previous menu must not show on the new one.
        flashTimer = 0;
    }

    /**
     * No opening or closing animation is running: the menu is open, or it has closed.
     */
    public final boolean isReady() {
        return phase == OPEN || phase == CLOSED;
    }

    public final boolean isFinished() {
        return phase == CLOSED;
    }

    /**
     * Other rows stay as they are, so several rows can be highlighted at once.
     */
    public final void select(int row) {
        rows[row][0] = 1;
    }

    public final void deselect(int row) {
        rows[row][0] = 0;
    }

    /**
     * The row blinks, then the menu closes.
     */
    public final void activate(int row) {
        // The blink starts first: update turns CHOSEN into CLOSING only when the blink timer
        // reaches 0, so 16 blink frames plus one per shown row pass before the menu is finished,
        // 20 for four rows.
        flash(row);
        phase = CHOSEN;
    }

    public final void dismiss() {
        // Closing starts from the rows shown so far, so a menu dismissed while opening closes
        // sooner.
        phase = CLOSING;
    }

    /**
     * Moves a choice row to its next value, from the last back to 1.
     */
    public final void choose(int row) {
        // With three choices 1 goes to 2, 2 to 3 and 3 to 1; a stored 0 goes to 1. A count of 0
        // throws ArithmeticException.
        rows[row][6] = (byte) (rows[row][6] % rows[row][7] + 1);
    }

    public final int getValue(int row) {
        return rows[row][6];
    }

    public final void setItem(int row, int value, boolean selected) {
        // Stored as a byte, so values above 127 wrap.
        rows[row][6] = (byte) value;
        rows[row][0] = (byte) (selected ? 1 : 0);
    }

    public final void setText(int row, int text) {
        rows[row][2] = (byte) text;
    }

    public final void setStat(int row, int value) {
        stats[row] = value;
    }

    /**
     * The row blinks for a moment and the menu stays open.
     */
    public final void flash(int row) {
        // The phase is left alone: from OPEN the menu stays open after the blink.
        flashRow = row;
        flashTimer = BLINK_FRAMES;
    }

    /**
     * Draws the open menu once more, so that its title and soft keys stay on the screen while
     * the caller draws into the box and update and draw are no longer called.
     */
    public final void redraw() {
        draw();
    }

    public final void update() {
        switch (phase) {
            case OPENING:
                // An empty menu opens after one update; shown is 1 then, so draw also checks
                // count.
                if (++shown >= count) {
                    phase = OPEN;
                }
                break;
            case CLOSING:
                // Clamped, since dismissing a menu with no rows shown would take shown below 0.
                if (--shown <= 0) {
                    shown = 0;
                    phase = CLOSED;
                }
                break;
            default:
                break;
        }

        // The timer runs down in every phase; only a CHOSEN menu starts closing when it reaches 0.
        if (flashTimer > 0 && --flashTimer == 0 && phase == CHOSEN) {
            phase = CLOSING;
        }
    }

    public final void draw() {
        // The whole box is cleared to white each time, so rows not shown yet stay blank.
        SpinWheelScreen.fillScreenRect(0, SpinWheelScreen.menuY, SpinWheelScreen.screenWidth, SpinWheelScreen.screenHeight - SpinWheelScreen.menuY, 16777215);

        for (int row = 0; row < shown && row < count; ++row) {
            // While the timer runs from 16 to 1, the flashed row is hidden at 15 to 12 and 7 to 4,
            // and drawn at the other values.
            if (flashTimer == 0 || row != flashRow || (flashTimer & 4) == 0) {
                drawRow(row);
            }
        }
    }

    private final void drawRow(int row) {
        byte[] r = rows[row];
        int text = r[2];
        int x = SpinWheelScreen.padding;
        int right = SpinWheelScreen.screenWidth - SpinWheelScreen.padding;
        // List rows follow the title, one rowHeight apart.
        int y = SpinWheelScreen.menuTextY + (row - 1) * SpinWheelScreen.rowHeight;
        // Selected rows get a band behind the text; the title never does.
        if (r[0] == 1 && r[1] != TITLE) {
            SpinWheelScreen.fillScreenRect(x - SpinWheelScreen.gap, y - 1, right - x + 2 * SpinWheelScreen.gap, SpinWheelScreen.rowHeight - 1, 8355839);
        }

        switch (r[1]) {
            case TITLE:
                // The title is drawn at menuY with its own band, not at the row position y.
                SpinWheelScreen.fillScreenRect(0, SpinWheelScreen.menuY, SpinWheelScreen.screenWidth, SpinWheelScreen.rowHeight - 1, 63);
                SpinWheelScreen.drawTextLine(text, SpinWheelScreen.centerX(SpinWheelScreen.textWidth(text, 1)), SpinWheelScreen.menuY + 1, 1);
                break;
            case ITEM:
                SpinWheelScreen.drawTextLine(text, SpinWheelScreen.centerX(SpinWheelScreen.textWidth(text, 1)), y, 1);
                break;
            case CHOICE:
                // The value counts from 1, so value 1 shows the first choice text.
                int choice = r[2 + r[6]];
                SpinWheelScreen.drawTextLine(text, x, y, 1);
                SpinWheelScreen.drawTextLine(choice, right - SpinWheelScreen.textWidth(choice, 1), y, 1);
                break;
            case SOFT_LEFT:
                // Soft-key labels sit on the bottom line whatever their row index; the index only
                // decides when the opening reaches them.
                SpinWheelScreen.drawTextLine(text, SpinWheelScreen.gap, SpinWheelScreen.screenHeight - 11, 1);
                break;
            case SOFT_RIGHT:
                SpinWheelScreen.drawTextLine(text, SpinWheelScreen.screenWidth - SpinWheelScreen.gap - SpinWheelScreen.textWidth(text, 1), SpinWheelScreen.screenHeight - 11, 1);
                break;
            case STAT:
                SpinWheelScreen.drawTextLine(text, x, y, 1);
                // The number is right-aligned to the same edge as a choice text.
                SpinWheelScreen.drawSmallNumber(stats[row], right - SpinWheelScreen.numberWidth(stats[row], 6), y, 6);
                break;
            default:
                break;
        }
    }
}
