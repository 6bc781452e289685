/*
 * Starts over a stored save, takes the first menu entry and checks that the level number, level
 * index, score, collected flags and lives come back as saved, and that the world type comes out as
 * 3.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void resumesTheSavedLevelScoreLivesAndKinds() throws Exception {
        Phone.startAfter("save", "5", "4", "42", "70", "3", "99");
        Phone.toMenu(false);
        // With a save present, the first menu entry has id 1.
        assertEquals(1, ((short[]) Phone.get("itemIds"))[0]);
        Phone.choose(1);
        Phone.play();
        assertEquals(5, Phone.num("levelNumber"));
        assertEquals(4, Phone.num("levelIdx"));
        assertEquals(42, Phone.num("currentScore"));
        assertEquals(70, Phone.num("collectedFlags"));
        assertEquals(3, Phone.num("livesLeft"));
        assertEquals(3, Phone.num("worldType"));
        // The score of 42 is split into three digits with a leading zero.
        assertArrayEquals(new int[] {0, 4, 2}, (int[]) Phone.get("scoreDigits"));
    }
}
