/*
 * After a first run turns sound on and the volume to 0 in the menu, a fresh start reads both back
 * by the sound prompt.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SettingsRestoreTest {
    @Test
    public void theNextStartRestoresSoundAndVolume() throws Exception {
        Phone.startAfter("settings");
        Phone.start(Phone.rms);
        Phone.waitDialog(Phone.SOUND_PROMPT);
        assertTrue(Phone.flag("sfxEnabled"));
        assertEquals(0, Phone.num("musicVolume"));
    }
}
