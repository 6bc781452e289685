/*
 * Plays level 1: the player falls at x 16 to rest at y 96. Holding right turns the view and rolls
 * the player right while the camera follows. After text 34, the exit scores 18 and fire loads and
 * saves level 2.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest {
    @Test
    public void fallOntoTheWallThenTurnAndRollIntoTheExitWhichGoesOnToTheNextLevel() throws Exception {
        Phone.toMenu(false);
        Phone.choose(2);
        Phone.play();
        assertEquals(16, Phone.num("playerX") >> 8);
        Phone.waitUntil("the fall", () -> Phone.num("playerY") >> 8 == 96);
        // Waiting after y reaches 96 shows the fall stops there rather than passing through.
        Thread.sleep(300);
        assertEquals("the bottom wall stops the fall", 96, Phone.num("playerY") >> 8);
        assertEquals(16, Phone.num("playerX") >> 8);
        int camX = Phone.num("camX");

        Phone.hold(Phone.RIGHT, 400);
        assertTrue(Phone.num("viewAngle") > 0);
        Phone.waitUntil("the roll to the right", () -> Phone.num("playerX") >> 8 > 40);
        assertEquals(96, Phone.num("playerY") >> 8);
        assertNotEquals("the camera follows", camX, Phone.num("camX"));

        Phone.waitText(34);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the open exit", () -> Phone.flag("levelDone"));
        assertEquals(18, Phone.num("currentScore"));
        Phone.press(Phone.FIRE);
        Phone.waitState(Phone.LEVEL_LOADING);
        assertEquals(2, Phone.num("levelNumber"));
        assertEquals(2, Phone.savedLevel());
    }
}
