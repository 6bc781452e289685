/*
 * Starts a new game from the second menu entry and drives keys during play: 0 shows and then hides
 * help, left soft brings back text 28 until fire, and right soft saves level 1 and returns to a
 * menu whose Continue restores the player's position.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class InPlayKeysTest {
    @Test
    public void zeroTogglesHelpLeftSoftRepeatsTheHintRightSoftSavesForContinue() throws Exception {
        Phone.toMenu(false);
        Phone.choose(2);
        Phone.play();
        Phone.press('0');
        assertTrue(Phone.flag("helpVisible"));
        Phone.press('0');
        assertFalse(Phone.flag("helpVisible"));

        Phone.press(Phone.LEFT_SOFT);
        Phone.waitText(28);
        Phone.press(Phone.FIRE);
        Phone.waitState(Phone.PLAY);

        // Play runs for a while before the position is recorded, so the saved position is read
        // during play.
        Thread.sleep(2500);
        int x = Phone.num("playerX"), y = Phone.num("playerY");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitDialog(Phone.MENU);
        assertEquals(1, Phone.savedLevel());
        assertEquals("Continue", new String(((char[][]) Phone.get("menuItems"))[0]));
        Phone.choose(1);
        Phone.waitUntil("the level", () -> Phone.flag("dialogOpen"));
        Phone.press(Phone.FIRE);
        Phone.waitState(Phone.PLAY);
        // Positions are compared raw, not shifted down to pixels, so they must match exactly.
        assertEquals(x, Phone.num("playerX"));
        assertEquals(y, Phone.num("playerY"));
    }
}
