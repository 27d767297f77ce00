/*
 * Goes from the main menu to the exit confirmation, picks its second item and reads the saved
 * record to see the score and sound setting stored on exit. It then changes both values in memory
 * and starts the game again, which must read them back from the record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ExitTest {

    // The save record: gameMode, soundEnabled, then best score, level and steps of each mode.
    private static int saved(int index) throws Exception {
        // false opens only a store that already exists; each field of record 1 is a 4-byte int, so
        // index 2 is the best score of mode 0.
        RecordStore store = RecordStore.openRecordStore("nwtdldata", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        in.skipBytes(4 * index);
        int value = in.readInt();
        // The store is opened and closed on every poll, since waitFor may call this many times.
        store.closeRecordStore();
        return value;
    }

    @Test
    public void theSecondItemOfTheConfirmationSavesAndEndsTheNextStartLoads() throws Exception {
        Phone.toMainMenu();
        assertEquals(0, SpinWheelScreen.soundEnabled);
        SpinWheelScreen.bestScores[0] = 4321;
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitFor(2, () -> Phone.menuOpen() && Phone.highlightedRow() == 1));
        Phone.sleep(60);
        // Key 8 moves the highlight from the first item to the second and key 5 picks it.
        Phone.press('8');
        Phone.press('5');
        // The thread leaves its loop and frees the images; destroyApp saves.
        assertTrue("the game ends", Phone.waitFor(3, () -> SpinWheelScreen.fontImage == null && saved(2) == 4321));
        assertEquals(0, saved(1));

        // Changed after the save, so only a load on restart can bring back 0 and 4321.
        SpinWheelScreen.soundEnabled = 1;
        SpinWheelScreen.bestScores[0] = 0;
        Phone.start();
        assertTrue(Phone.waitFor(3, () -> SpinWheelScreen.soundEnabled == 0 && SpinWheelScreen.bestScores[0] == 4321));
    }
}
