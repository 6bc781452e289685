/*
 * Answers yes at the sound prompt, checks that fire cuts each splash short, and checks that the
 * menu then has five items with ids 2 to 6.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SoundPromptTest {
    @Test
    public void yesTurnsSoundOnAndAKeySkipsBothSplashesToTheMenu() throws Exception {
        Phone.start(Phone.rms);
        Phone.waitDialog(Phone.SOUND_PROMPT);
        assertFalse(Phone.flag("sfxEnabled"));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.flag("sfxEnabled"));
        assertTrue(Phone.flag("musicEnabled"));
        for (int splash = Phone.SPLASH_1; splash <= Phone.SPLASH_2; splash++) {
            Phone.waitState(splash);
            Phone.waitUntil("the splash", () -> !Phone.isTransitioning());
            long pressed = System.currentTimeMillis();
            Phone.press(Phone.FIRE);
            // The wait ends once the state leaves both splashes or a mode 2 transition has begun.
            // A press taken at once therefore ends it well within 2.5 s rather than the splash's
            // 3.5 s.
            Phone.waitUntil("the next screen", () -> Phone.state() != Phone.SPLASH_1 && Phone.state() != Phone.SPLASH_2
                    || Phone.isTransitioning() && Phone.num("transitionMode") == 2);
            assertTrue("the splash waits out its 3.5 s", System.currentTimeMillis() - pressed < 2500);
        }
        Phone.waitDialog(Phone.MENU);
        short[] ids = (short[]) Phone.get("itemIds");
        assertEquals(5, Phone.num("itemCount"));
        assertArrayEquals(new short[] {2, 3, 4, 5, 6}, java.util.Arrays.copyOf(ids, 5));
    }
}
