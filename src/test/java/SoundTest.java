/*
 * With sound on, the menu music must be a MIDI player at volume 80. Sliding to 0 keeps that player
 * and zeroes both volumes, and play stops the music. Touching a kind 12 object shows text 45 and
 * plays a MIDI effect.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {
    @Test
    public void musicAndEffectsAreMediaPlayersAtTheSetVolume() throws Exception {
        Phone.toMenu(true);
        // MicroEmulator's VolumeControl keeps no level, so the level the game hands it is read
        // from the game.
        Player music = (Player) Phone.get("musicPlayer");
        assertEquals("audio/midi", music.getContentType());
        assertNotNull(music.getControl("VolumeControl"));
        assertEquals(80, Phone.num("musicVolume"));
        Phone.choose(3);
        Phone.press(Phone.RIGHT);
        Phone.hold(Phone.DOWN, 1500);
        assertSame(music, Phone.get("musicPlayer"));
        assertEquals(0, Phone.num("musicVolume"));
        assertEquals(0, Phone.num("sfxVolume"));

        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.choose(2);
        Phone.play();
        assertNull("the music stops for play", Phone.get("musicPlayer"));
        // The object is placed on the player so it is taken at once.
        Phone.spawn(12, Phone.num("playerX") >> 8, Phone.num("playerY") >> 8);
        Phone.waitText(45);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the extra life sound", () -> Phone.get("sfxPlayer") != null);
        assertEquals("audio/midi", ((Player) Phone.get("sfxPlayer")).getContentType());
    }
}
