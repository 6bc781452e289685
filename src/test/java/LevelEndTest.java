/*
 * Resumes a save on level 22 and waits for the exit to be reached, which takes the score from 500
 * to 518. It then checks the score text against the saved best of 600, steps through the ending's
 * text boxes and expects the menu with no save and level 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelEndTest {
    @Test
    public void afterLevel22TheScoreTextThenTheEndingThenTheMenu() throws Exception {
        Phone.startAfter("save", "22", "6", "500", "2", "3", "600");
        Phone.toMenu(false);
        Phone.choose(1);
        Phone.play();
        Phone.waitUntil("the exit below the start", () -> Phone.flag("levelDone"));
        assertEquals(518, Phone.num("currentScore"));
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the score text", () -> Phone.get("scoreText") != null);
        assertEquals("Score 518, best 600", new String((char[]) Phone.get("scoreText")));
        Phone.press(Phone.FIRE);
        Phone.waitText(46);
        assertEquals(Phone.ENDING, Phone.screen());
        while (Phone.state() == Phone.TEXT_BOX) {
            Phone.press(Phone.FIRE);
        }
        // One more fire after the last text box leaves the ending.
        Phone.press(Phone.FIRE);
        Phone.waitDialog(Phone.MENU);
        assertFalse(Phone.flag("hasSave"));
        assertEquals(1, Phone.num("levelNumber"));
    }
}
