/*
 * Drives the player into a spike twice. The first hit costs a life and restarts level 1. With one
 * life left, the hit ends the game, shows a new best score and returns to the menu, where the
 * stored level is 1 and no save is flagged.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LivesTest {
    /** Puts a spike onto the player, who has 4 health left, and waits for the hit. */
    private static void hit() throws Exception {
        Phone.set("healthWidth", Integer.valueOf(4));
        // Positions are fixed point with 8 fractional bits, so >> 8 gives the pixels that spawn
        // takes.
        Phone.spawn(3, Phone.num("playerX") >> 8, Phone.num("playerY") >> 8);
        Phone.waitUntil("the hit", () -> Phone.flag("lifeLost") || Phone.flag("gameOver"));
    }

    @Test
    public void aLostLifeRepeatsTheLevelAndTheLastOneEndsTheGame() throws Exception {
        Phone.toMenu(false);
        Phone.choose(2);
        Phone.play();
        Phone.set("collectedFlags", Integer.valueOf(1 << 3)); // the spike's hint was seen
        hit();
        assertTrue(Phone.flag("lifeLost"));
        assertEquals(4, Phone.num("livesLeft"));
        Phone.press(Phone.FIRE);
        Phone.play();
        assertEquals(1, Phone.num("levelNumber"));
        // Clearing the low four bits rounds the pixel row down to a 16-pixel tile, so the
        // restarted player is back in the tile row at y 16.
        assertEquals(16, Phone.num("playerY") >> 8 & ~15);

        Phone.set("livesLeft", Integer.valueOf(1));
        hit();
        assertTrue(Phone.flag("gameOver"));
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the score text", () -> Phone.get("scoreText") != null);
        assertEquals("New best score: 000", new String((char[]) Phone.get("scoreText")));
        Phone.press(Phone.FIRE);
        Phone.waitDialog(Phone.MENU);
        assertFalse(Phone.flag("hasSave"));
        assertEquals(1, Phone.savedLevel());
    }
}
