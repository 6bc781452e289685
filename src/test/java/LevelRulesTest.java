/*
 * Runs one level 1 session for the whole class and checks rules of play by spawning objects and
 * waiting for fields to change. Positions are held in pixels shifted left by 8, so they are
 * shifted right by 8 to compare. All tests share that one session, so some put back the fields
 * they change, and the player must end on the floor for the next test.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of play, on level 1 of /lv.bin with the player resting on its floor at (16, 96). */
public class LevelRulesTest {
    @BeforeClass
    public static void playLevelOne() throws Exception {
        // The second menu entry starts a new game, used by every test in the class.
        Phone.toMenu(false);
        Phone.choose(2);
        Phone.play();
        Phone.set("collectedFlags", Integer.valueOf(-1)); // every hint seen
        // Tests begin only once the player has landed on the floor at y 96.
        Phone.waitUntil("the fall", () -> Phone.num("playerY") >> 8 == 96);
    }

    /**
     * Scans the 20 sprite slots for the first one that is alive (a positive value) and of the
     * given kind, and returns -1 when none matches.
     */
    private static int slotOf(int kind) {
        for (int i = 0; i < 20; i++) {
            if (Phone.ints("spriteAlive")[i] > 0 && Phone.ints("spriteType")[i] == kind) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void theCellsAndObjectsLoadAsTheFileSays() throws Exception {
        assertEquals(0, Phone.num("worldType"));
        assertEquals(8, Phone.num("levelCols"));
        assertEquals(8, Phone.num("levelRows"));
        int[][] map = (int[][]) Phone.get("levelMap");
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 8; row++) {
                boolean wall = col == 0 || row == 0 || col == 7 || row == 7;
                // Cells below 8 are walls: only the border of the 8 by 8 grid is wall, for example
                // 0,3 is wall and 3,3 is open.
                assertEquals(col + "," + row, wall, map[col][row] < 8);
            }
        }
        int exit = slotOf(1);
        // The exit, kind 1, sits at (96, 96).
        assertEquals(96 << 8, Phone.ints("spriteX")[exit]);
        assertEquals(96 << 8, Phone.ints("spriteY")[exit]);
    }

    @Test
    public void theExitStaysShutWhileItsLevelTypesKindsAreLeft() throws Exception {
        // Each pair is a world type and an object kind that must keep the exit shut while it is
        // alive; for example, kind 6 in world type 3.
        int[][] kinds = {{3, 6}, {4, 13}, {5, 2}};
        Phone.set("specialMode", Integer.valueOf(9)); // the objects freeze where they are put
        for (int[] rule : kinds) {
            Phone.set("worldType", Integer.valueOf(rule[0]));
            Phone.set("goalUnlocked", Boolean.FALSE);
            int slot = Phone.spawn(rule[1], 96, 16);
            // The pause gives play time to open the exit if the rule did not hold.
            Thread.sleep(2200);
            assertFalse("type " + rule[0], Phone.flag("goalUnlocked"));
            // Killing the object by hand must then let the exit open.
            Phone.ints("spriteAlive")[slot] = 0;
            Phone.waitUntil("the exit to open", () -> Phone.flag("goalUnlocked"));
        }
        Phone.set("worldType", Integer.valueOf(0));
        Phone.set("specialMode", Integer.valueOf(0));
    }

    @Test
    public void aTeleporterMovesThePlayerToItsPartner() throws Exception {
        int partner = Phone.spawn(7, 48, 16);
        // The second teleporter, kind 7, lands on the player and sends it to its partner at (48,
        // 16).
        Phone.spawn(7, Phone.num("playerX") >> 8, Phone.num("playerY") >> 8);
        Phone.waitUntil("the teleport", () -> Phone.num("playerX") >> 8 == 48);
        // Arriving near the partner leaves the player high, above y 40.
        assertTrue(Phone.num("playerY") >> 8 < 40);
        Phone.waitUntil("the partner to let go", () -> Phone.num("teleportIdx") == -1);
        // The partner stays alive after use.
        assertTrue(Phone.ints("spriteAlive")[partner] > 0);
        Phone.waitUntil("the fall from the partner", () -> Phone.num("playerY") >> 8 == 96);
        assertEquals(48, Phone.num("playerX") >> 8);
    }

    @Test
    public void aHazardAboveZeroHealthCostsHealthNotALife() throws Exception {
        Phone.set("healthWidth", Integer.valueOf(18));
        int lives = Phone.num("livesLeft");
        Phone.spawn(4, Phone.num("playerX") >> 8, Phone.num("playerY") >> 8);
        // The hazard, kind 4, takes 8 off a health of 18, leaving 10.
        Phone.waitUntil("the hit", () -> Phone.num("healthWidth") == 10);
        assertEquals(lives, Phone.num("livesLeft"));
        assertFalse(Phone.flag("lifeLost"));
    }

    @Test
    public void anArrowShowsForAnExitOffScreen() throws Exception {
        int exit = slotOf(1);
        assertFalse(Phone.flag("arrowVisible"));
        // Moving the exit to x 400 puts it off screen.
        Phone.ints("spriteX")[exit] = 400 << 8;
        Phone.waitUntil("the arrow", () -> Phone.flag("arrowVisible"));
        Phone.ints("spriteX")[exit] = 96 << 8;
        Phone.waitUntil("the arrow to go", () -> !Phone.flag("arrowVisible"));
    }

    @Test
    public void pickupsRestoreHealthAndAnExtraLifeAddsOne() throws Exception {
        Phone.set("healthWidth", Integer.valueOf(10));
        int lives = Phone.num("livesLeft");
        int coin = Phone.spawn(2, Phone.num("playerX") >> 8, Phone.num("playerY") >> 8);
        // The coin, kind 2, adds 6 health (10 to 16) and is then removed.
        Phone.waitUntil("the coin", () -> Phone.num("healthWidth") == 16);
        assertEquals(0, Phone.ints("spriteAlive")[coin]);
        // Kind 12 is the extra life.
        Phone.spawn(12, Phone.num("playerX") >> 8, Phone.num("playerY") >> 8);
        Phone.waitUntil("the extra life", () -> Phone.num("livesLeft") == lives + 1);
    }

    @Test
    public void reversedGravityLiftsThePlayerUntilItsTimeRunsOut() throws Exception {
        Phone.spawn(8, Phone.num("playerX") >> 8, Phone.num("playerY") >> 8);
        // Kind 8 switches special mode to 8, which turns gravity upward.
        Phone.waitUntil("the power-up", () -> Phone.num("specialMode") == 8);
        // y 16 is just below the top wall row.
        Phone.waitUntil("the rise to the ceiling", () -> Phone.num("playerY") >> 8 == 16);
        Phone.set("specialTimer", Integer.valueOf(200));
        Phone.waitUntil("the power-up to end", () -> Phone.num("specialMode") == 0);
        Phone.waitUntil("the fall", () -> Phone.num("playerY") >> 8 == 96);
    }
}
