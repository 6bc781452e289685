/*
 * Starts on an in-memory record store. At the sound prompt it checks that loading reached step 12
 * and filled the 53 texts, the font, eight sounds and the item sprite, with the music volume at
 * 80.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void loadsEverythingThenAsksForSound() throws Exception {
        Phone.start("memory");
        Phone.waitDialog(Phone.SOUND_PROMPT);
        assertEquals(12, Phone.num("loadStep"));
        assertEquals(53, ((char[][]) Phone.get("textTable")).length);
        assertTrue(((String[]) Phone.get("fontChars"))[0].indexOf('i') >= 0);
        byte[][] sounds = (byte[][]) Phone.get("soundData");
        for (int i = 0; i < 8; i++) {
            assertTrue(sounds[i].length > 0);
        }
        assertNotNull(Phone.get("itemSprite"));
        assertEquals(80, Phone.num("musicVolume"));
    }
}
