/*
 * With a save at level 3, new game asks first. The right soft key keeps the save and returns to
 * the menu, and the left starts level 1 with 5 lives and no score.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest {
    private static void waitForTheQuestion() throws Exception {
        // Compares references: the dialog must show the table's own array at index 16.
        Phone.waitUntil("the question", () -> Phone.get("dialogText") == ((char[][]) Phone.get("textTable"))[16]);
    }

    @Test
    public void withASaveItAsksFirstThenStartsOverAtLevelOne() throws Exception {
        Phone.startAfter("save", "3", "2", "40", "0", "2", "0");
        Phone.toMenu(false);
        Phone.choose(2);
        waitForTheQuestion();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitDialog(Phone.MENU);
        assertEquals(Phone.MENU, Phone.screen());
        assertEquals(3, Phone.num("levelNumber"));

        Phone.choose(2);
        waitForTheQuestion();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(Phone.LEVEL_LOADING);
        assertEquals(1, Phone.num("levelNumber"));
        assertEquals(5, Phone.num("livesLeft"));
        assertEquals(0, Phone.num("currentScore"));
    }
}
