/*
 * Checks that hideNotify pauses both over the menu and in play. The music player is dropped, the
 * state holds with no key, and fire brings back the menu music or resumes play with the player
 * where it stopped.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest {
    @Test
    public void hidingStopsSoundAndWaitsForAKeyThenCarriesOn() throws Exception {
        Phone.toMenu(true);
        Main.canvas.hideNotify();
        Phone.waitState(Phone.PAUSE);
        assertNull(Phone.get("musicPlayer"));
        Phone.press(Phone.FIRE);
        Phone.waitDialog(Phone.MENU);
        assertNotNull("the menu music plays again", Phone.get("musicPlayer"));

        Phone.choose(2);
        Phone.play();
        Thread.sleep(2500); // the player has fallen onto the floor of level 1
        Main.canvas.hideNotify();
        Phone.waitState(Phone.PAUSE);
        int x = Phone.num("playerX"), y = Phone.num("playerY");
        Thread.sleep(500);
        assertEquals(Phone.PAUSE, Phone.state());
        Phone.press(Phone.FIRE);
        Phone.waitState(Phone.PLAY);
        assertEquals(x, Phone.num("playerX"));
        assertEquals(y, Phone.num("playerY"));
    }
}
