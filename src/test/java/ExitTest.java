/*
 * Opens the menu with sound on and picks the sixth entry, then checks that the game thread ends
 * within five seconds, the thread and music player fields are cleared, and the MIDlet loses its
 * context.
 */
import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitStopsSoundEndsTheThreadAndDestroysTheMidlet() throws Exception {
        Phone.toMenu(true);
        Thread game = (Thread) Phone.get("gameThread");
        MIDlet midlet = (MIDlet) Phone.get("midlet");
        assertNotNull(MIDletBridge.getMIDletContext(midlet));
        assertNotNull(Phone.get("musicPlayer"));
        Phone.choose(6);
        game.join(5000);
        assertFalse(game.isAlive());
        assertNull(Phone.get("gameThread"));
        assertNull(Phone.get("musicPlayer"));
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
