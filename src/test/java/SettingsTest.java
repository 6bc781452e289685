/*
 * Answers no at the sound prompt, then in settings toggles sound on and off and slides the volume
 * to 0 and up to 100. It then leaves and reads the prefsF record back.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class SettingsTest {
    @Test
    public void noAtThePromptThenToggleSlideAndBackSavesToPrefs() throws Exception {
        Phone.toMenu(false);
        assertFalse(Phone.flag("sfxEnabled"));
        assertFalse(Phone.flag("musicEnabled"));
        Phone.choose(3);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.flag("sfxEnabled"));
        assertTrue(Phone.flag("musicEnabled"));
        assertNotNull("the menu music plays", Phone.get("musicPlayer"));
        Phone.press(Phone.FIRE);
        assertFalse(Phone.flag("sfxEnabled"));
        assertNull(Phone.get("musicPlayer"));

        Phone.press(Phone.RIGHT);
        // A held slider key repeats its step: 1.5 s reaches either end, while 150 ms gives at
        // least one step, each a multiple of 10.
        Phone.hold(Phone.DOWN, 1500);
        assertEquals(0, ((short[]) Phone.get("itemValues"))[1]);
        assertEquals(0, Phone.num("musicVolume"));
        Phone.hold(Phone.UP, 150);
        int stepped = Phone.num("musicVolume");
        assertTrue(stepped > 0 && stepped % 10 == 0);
        Phone.hold(Phone.UP, 1500);
        assertEquals(100, Phone.num("musicVolume"));
        assertEquals(100, Phone.num("sfxVolume"));

        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitDialog(Phone.MENU);
        // The record is read in order: an int and two longs are skipped, the first boolean must be
        // false, and the int after the second boolean holds the volume.
        DataInputStream prefs = new DataInputStream(new ByteArrayInputStream(Phone.record("prefsF")));
        prefs.readInt();
        prefs.readLong();
        prefs.readLong();
        assertFalse(prefs.readBoolean());
        prefs.readBoolean();
        assertEquals(100, prefs.readInt());
    }
}
