import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet the way MicroEmulator does, with no window, presses keys on its canvas with
 * the device's codes and reads the game's static state.
 */
final class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    /** The canvas's states: loading, menu screen, title, level loading, play, menu loop, text box. */
    static final int LOADING = 1, MENU = 2, TITLE = 3, LEVEL_LOADING = 6, PLAY = 7, IN_MENU = 4, TEXT_BOX = 12,
            SOUND_PROMPT = 11, SPLASH_1 = 13, SPLASH_2 = 14, PAUSE = 15, ENDING = 17;

    /** The record store: in memory, or in files under user.home when a run before this one left them. */
    static String rms = "memory";

    /**
     * A run of the phone before the test's own: starts the game on file record stores and either
     * leaves a saved game (save level levelIdx score collected lives best) or changes the settings
     * through the menu (settings).
     */
    public static void main(String[] args) throws Exception {
        rms = "file";
        if (args[0].equals("save")) {
            start(rms);
            waitDialog(SOUND_PROMPT);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 1; i < args.length; i++) {
                out.writeInt(Integer.parseInt(args[i]));
            }
            RecordStore store = RecordStore.openRecordStore("gameF", true);
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
            store.closeRecordStore();
        } else {
            toMenu(false);
            choose(3);
            press(FIRE); // sound on
            press(RIGHT);
            hold(DOWN, 1500); // the slider repeats while held: volume 0
            press(RIGHT);
            press(FIRE); // back: saved
            waitDialog(MENU);
        }
        System.exit(0);
    }

    /** Runs main with the given arguments in a JVM of its own, then starts this one on the record stores it left. */
    static void startAfter(String... args) throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        String[] command = new String[args.length + 6];
        command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        command[1] = "-Duser.home=" + home;
        command[2] = "-Djava.awt.headless=true";
        command[3] = "-cp";
        command[4] = System.getProperty("java.class.path");
        command[5] = "Phone";
        System.arraycopy(args, 0, command, 6, args.length);
        File log = new File(home, "run.log");
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        if (process.waitFor() != 0) {
            throw new AssertionError("the first run failed: see " + log);
        }
        System.setProperty("user.home", home.getPath());
        rms = "file";
    }

    static void start(String rms) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "Main"});
        waitUntil("the canvas", () -> Main.canvas != null);
    }

    /** Starts the game, answers the sound prompt and skips the splash screens up to the main menu. */
    static void toMenu(boolean sound) throws Exception {
        start(rms);
        waitDialog(SOUND_PROMPT);
        press(sound ? LEFT_SOFT : RIGHT_SOFT);
        waitState(SPLASH_1);
        waitUntil("the splash", () -> !isTransitioning());
        press(FIRE);
        waitState(SPLASH_2);
        waitUntil("the splash", () -> !isTransitioning());
        press(FIRE);
        waitDialog(MENU);
    }

    static boolean isTransitioning() {
        return num("transitionMode") != 0 || num("transitionResult") != -1;
    }

    static Object get(String field) {
        try {
            Field f = GameCanvas.class.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new IllegalArgumentException(field, e);
        }
    }

    static void set(String field, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    static int num(String field) {
        Object v = get(field);
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
    }

    static boolean flag(String field) {
        return ((Boolean) get(field)).booleanValue();
    }

    static int state() {
        return num("gameState");
    }

    /** The state behind a menu or text box, or the state itself. */
    static int screen() {
        int s = state();
        return s == IN_MENU || s == TEXT_BOX ? num("savedState") : s;
    }

    static void waitState(final int s) throws Exception {
        waitUntil("state " + s, () -> state() == s);
    }

    /** Waits for a menu or text box open over the given state. */
    static void waitDialog(final int over) throws Exception {
        waitUntil("a dialog over state " + over, () -> (state() == IN_MENU || state() == TEXT_BOX) && num("savedState") == over);
        Thread.sleep(100);
    }

    /** Presses and releases a key, then gives the game thread time to take it. */
    static void press(int keyCode) throws Exception {
        hold(keyCode, 0);
        for (int i = 0; i < 100 && num("pendingAction") != 0; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
    }

    static void hold(int keyCode, int ms) throws Exception {
        Main.canvas.keyPressed(keyCode);
        Thread.sleep(ms);
        Main.canvas.keyReleased(keyCode);
    }

    /** Chooses the main menu item with the given id, moving right from the current one. */
    static void choose(int id) throws Exception {
        waitDialog(MENU);
        for (int i = 0; i < 10 && ((short[]) get("itemIds"))[num("selectedItem")] != id; i++) {
            press(RIGHT);
        }
        press(FIRE);
    }

    /** Waits for a text box showing the given text of the table. */
    static void waitText(int index) throws Exception {
        waitUntil("text " + index, () -> state() == TEXT_BOX && get("dialogText") == ((char[][]) get("textTable"))[index]);
        Thread.sleep(100);
    }

    /** From a level's intro, fire goes through its title and its hint into play. */
    static void play() throws Exception {
        waitUntil("the level intro", () -> flag("dialogOpen"));
        press(FIRE);
        waitText(47);
        press(FIRE);
        waitText(28 + num("worldType"));
        press(FIRE);
        waitState(PLAY);
    }

    static int[] ints(String field) {
        return (int[]) get(field);
    }

    /** Puts an object of the given kind into a free slot at a map position in pixels. */
    static int spawn(int kind, int x, int y) {
        int[] alive = ints("spriteAlive");
        int slot = 19;
        while (alive[slot] != 0) {
            slot--;
        }
        ints("spriteType")[slot] = kind;
        ints("spriteX")[slot] = x << 8;
        ints("spriteY")[slot] = y << 8;
        ints("spriteScale")[slot] = 256;
        ints("spriteDir")[slot] = 4;
        alive[slot] = 10;
        return slot;
    }

    static byte[] record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(rs.getNextRecordID() - 1);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** The level number that the saved game "gameF" holds. */
    static int savedLevel() throws Exception {
        return new DataInputStream(new ByteArrayInputStream(record("gameF"))).readInt();
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitUntil(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; state " + state() + " over " + num("savedState"));
            }
            Thread.sleep(20);
        }
    }
}
