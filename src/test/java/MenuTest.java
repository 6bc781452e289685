/*
 * Checks that left from the first of the five menu items wraps to the last and right wraps back.
 * The left soft key chooses like fire, and items 4 and 5 open texts 19 and 20.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {
    @Test
    public void movesWithWrapAroundAndBothFireAndLeftSoftKeyChoose() throws Exception {
        Phone.toMenu(false);
        assertEquals(0, Phone.num("selectedItem"));
        Phone.press(Phone.LEFT);
        assertEquals(4, Phone.num("selectedItem"));
        Phone.press(Phone.RIGHT);
        assertEquals(0, Phone.num("selectedItem"));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitText(19);
        while (Phone.state() == Phone.TEXT_BOX) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitDialog(Phone.MENU);
        Phone.choose(5);
        Phone.waitText(20);
    }
}
