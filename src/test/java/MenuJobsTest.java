import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuJobsTest {

    @Test
    public void toMainMenu() {
        Phone.toMainMenu();
        assertEquals(0, SpinWheelScreen.soundEnabled);
        assertEquals(1, Phone.highlightedRow());
        Phone.press('8');
        assertEquals(2, Phone.highlightedRow());
    }
}
