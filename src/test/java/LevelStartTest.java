/*
 * Starts a new game from the menu and follows it to play: the level intro text box, the rotated
 * tile frames that are ready by then, and fire leading through the level title and hint into the
 * play state.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class LevelStartTest {
    @Test
    public void introThenRotatedTilesThenTitleAndHintBeforePlay() throws Exception {
        Phone.toMenu(false);
        Phone.choose(2);
        Phone.waitUntil("the level intro", () -> Phone.flag("dialogOpen"));
        int intro = Phone.num("dialogTextIdx");
        assertTrue(intro >= 21 && intro <= 26);
        Image[][] frames = (Image[][]) Phone.get("rotatedFrames");
        for (int tile = 0; tile < 3; tile++) {
            assertEquals(36, frames[tile].length);
            for (int frame = 0; frame < 36; frame++) {
                assertEquals(16, frames[tile][frame].getWidth());
                assertEquals(16, frames[tile][frame].getHeight());
            }
        }
        // Each frame is 16 by 16, so 256 pixels; getRGB fills them row by row with scan length 16.
        // Index 0 is the top-left pixel, and its top byte is alpha. With 36 frames to a full turn,
        // frame 4 is turned 40 degrees.
        int[] upright = new int[256], turned = new int[256];
        frames[0][0].getRGB(upright, 0, 16, 0, 0, 16, 16);
        frames[0][4].getRGB(turned, 0, 16, 0, 0, 16, 16);
        assertTrue("the corner is filled upright", upright[0] >>> 24 == 255);
        assertTrue("the corner is empty turned by 40 degrees", turned[0] >>> 24 == 0);

        Thread.sleep(500);
        assertEquals("play waits for fire", Phone.LEVEL_LOADING, Phone.state());
        Phone.press(Phone.FIRE);
        Phone.waitText(47);
        char[] title = (char[]) Phone.get("dialogText");
        assertEquals("Level 1 ", new String(title));
        Phone.press(Phone.FIRE);
        Phone.waitText(28);
        Phone.press(Phone.FIRE);
        Phone.waitState(Phone.PLAY);
    }
}
