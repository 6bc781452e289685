/*
 * Runs a whole MIDP game from one full-screen canvas whose state is almost entirely static:
 * loading, splash screens, a title menu with options, and levels in which a player and up to
 * twenty objects move through a tile maze that the turn keys rotate around a central tile. run()
 * on the game thread is a state machine over gameState that does one step per frame of about 50 ms
 * and then calls repaintNow, whose synchronous repaint makes paint() draw the current state. Menus
 * and dialogs run nested loops on the same thread and switch gameState to 4 or 12 while paint
 * draws savedMode's screen underneath; pauseGame blocks the same way under state 15. Key callbacks
 * only set volatile key fields, which those loops read and clear. Helpers load indexed resources,
 * a bitmap font and a compact string table, break text into timed pages, keep preferences and
 * progress in record stores, play sounds and assemble paletted PNG bytes.
 */
import com.siemens.mp.media.Manager;
import com.siemens.mp.media.Player;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Nearly every field and method is static, so the code works with a single instance: the
 * constructor stores this in canvasInstance, which repaintNow and keyPressed use, and the Runnable
 * side is the game thread that startGameThread starts.
 */
final public class RenderHelper extends Canvas implements Runnable {

   /**
    * Text-table indices of the two labels that showMessageMenu offers: the item with id 0 shows
    * entry 18 and the item with id 1 shows entry 17.
    */
   private static int menuFirstIndex = 18;
   private static int menuSecondIndex = 17;
   private static int overlayAlpha = -805306368;
   /**
    * Drawn one character at a time around the selected menu item; paint measures only the first
    * one and uses that width to place both brackets.
    */
   private static char[] parenChars = {'(', ')'};
   /**
    * Running count of milliseconds fed by advanceTimer and reset to 0 once it passes 100000; paint
    * uses it to blink the page arrows and to wobble the menu brackets through sinDeg.
    */
   private static int frameCounter = 0;
   /**
    * Packed per sound index. The top bit marks music, which playSound reads from "/m" plus (low
    * byte - 8); otherwise the low byte indexes soundData. A Player is made only when bit 16 is
    * set, and bits 8 to 23 pick the media type. Entry 8 traces to music of type audio/x-mid read
    * from "/m0", and entry 0 to soundData[0] played as audio/x-mid.
    */
   private static int[] soundTable = {65792, 65793, 65794, 65795, 65796, 65797, 65798, 65799, -2147417848};
   /**
    * The eight clips come from loading step 9, read from the indexed resource /sfx.bin, and
    * playSound picks one by the low byte of a soundTable entry.
    */
   private static byte[][] soundData; // звуки
   private static boolean resourceLoaded = false;
   private static boolean soundMuted = false;
   private static Canvas canvasInstance;
   static public int screenWidth;  // Ширина экрана
   static public int screenHeight; // Высота экрана
   /**
    * Valid only while paint runs, since paint sets it on entry and nulls it on exit; drawText,
    * drawLayoutText, drawArrow and clearScreen draw through it, so they must be called from inside
    * paint.
    */
   private static Graphics currentGraphics;
   /**
    * Average clock tick in ms and yields per ms, both calibrated once near the start of run and
    * read by throttle; throttle refines sleepScale whenever it spins long enough to measure.
    */
   private static int clockTickMs;
   private static int sleepScale;
   /**
    * True when a 100 ms Thread.sleep took 90 to 110 ms at start-up; only then does throttle sleep
    * rather than spin.
    */
   private static boolean fastTiming;
   /**
    * Sleep requested minus sleep obtained in the previous frame, in ms; the next frame adds it to
    * its own sleep, so over- and undersleeps even out around the 50 ms cadence.
    */
   private static int lastFrameDelta;
   /**
    * Start of the current frame. runMenu and showDialog charge their whole run to the play-time
    * totals from here and move it to now; setDrawLocked(false) and pauseGame also reset it, so
    * long waits don't count as frame time.
    */
   private static long frameStartTime;
   private static long playTime;
   /**
    * Millisecond totals kept across sessions in the preferences record; run, runMenu and
    * showDialog add elapsed time to both.
    */
   private static long totalPlayTime;
   /**
    * Written by savePrefs and read back by loadPrefs; nothing else in this class changes it.
    */
   private static int prefsCounter;
   private static volatile int lastKeyCode = -99999; // Последний нажатый код клавиши
   /**
    * Action code of the key held down now, set by keyPressed and cleared to 0 by keyReleased;
    * updatePlayer reads it each frame for turning, and runMenu uses it to tell a held slider key
    * from a released one.
    */
   private static volatile int currentKeyAction = 0;
   /**
    * Raw code of the last press, kept after release until something overwrites it; play mode
    * compares it with KEY_NUM0 to toggle the help overlay.
    */
   private static volatile int lastKeyCodeSaved = -99999;
   /**
    * Action of the last press, latched until a loop consumes it by setting 0, so a tap shorter
    * than one frame is still seen.
    */
   private static volatile int keyActionSaved = 0;
   /**
    * State 6 clears it right before waiting for the fire key, so only a press made after loading
    * finished can start play.
    */
   private static boolean keyPressedFlag = false; // Признак нажатия клавиши
   /**
    * throttle's sleep correction in 1/1024 units; 1024 asks for exactly the requested time.
    */
   private static int sleepFactor = 1024;
   /**
    * Stops repaintNow from starting a second repaint while one is in progress.
    */
   private static volatile short repaintBusy = 0;
   /**
    * Item offsets of the open indexed resource, counted from the byte after its 3-byte prefix;
    * entries i and i + 1 bound item i, so a table of n + 1 entries holds n items.
    */
   private static int[] resourceOffsets;
   private static DataInputStream resourceStream;
   /**
    * Bytes consumed past the 3-byte prefix, which lets readIndexedResource skip forward to an
    * item; -1 while no index is open.
    */
   private static int resourcePosition = -1;
   private static String resourceName;
   private static char[] messageText;
   /**
    * Layout array from layoutText for messageText; the slot meanings are listed where layoutText
    * builds the array.
    */
   private static int[] messageMetrics;
   /**
    * Milliseconds left before runMenu turns its message to the next page.
    */
   private static int messageTimer;
   private static char[][] menuItemText;
   private static short[] menuItemIds;
   /**
    * 0 returns the item's id when selected, 1 is a toggle, and 2 and 3 are sliders moved by up and
    * down.
    */
   private static byte[] menuItemTypes;
   /**
    * A toggle's 0 or 1, or a slider's current value.
    */
   private static short[] menuItemValues;
   /**
    * Slider range packed as max << 16 | min: a slider from 0 to 100 stores 100 << 16, and runMenu
    * steps it by (100 - 0 + 9) / 10 = 10.
    */
   private static int[] menuItemMin;
   /**
    * For a toggle, the setting it controls (7 switches sound and music); for a slider, -2 makes
    * select return the id instead of adjusting.
    */
   private static int[] menuItemMax;
   /**
    * Highlighted item; -1 until addMenuItem marks one, after which runMenu defaults it to 0.
    */
   private static int selectedItem;
   private static int menuItemCount;
   /**
    * Items per column: runMenu sets it to the item count, putting every item in one column, and
    * paint's mode 1 can split them into several columns of this many items.
    */
   private static int menuColumns;
   /**
    * Rows paint shows at once; rows before menuScrollOffset or past the window are skipped.
    */
   private static int visibleItemCount;
   private static int menuScrollOffset;
   /**
    * 3 is the two-option message bar at the bottom of the screen, 1 may split items into columns,
    * 2 centres item text, and other values use the default layout.
    */
   private static int menuMode;
   /**
    * Number of columns; runMenu's up and down keys move between columns only when it exceeds 1.
    */
   private static int menuColumnCount;
   private static int menuSpare;
   /**
    * Menu box size and position; a negative menuWidth tells paint to measure the items and lay the
    * box out again.
    */
   private static int menuWidth;
   private static int menuHeight;
   private static int menuX;
   private static int menuY;
   /**
    * Height budget for rows before the rest must scroll; paint sets it to half the screen on first
    * layout.
    */
   private static int menuScrollTop;
   private static int menuItemOffsetX;
   /**
    * Toggled by blinkCursor to flash the chosen item, and drawn only while true.
    */
   static private boolean cursorVisible = true;
   private static Image cachedImage;
   private static int dialogCloseAction = -999;
   /**
    * Horizontal scroll of an overlong selected label, moving one pixel per paint and reversing at
    * -5 and at the overflow plus 5.
    */
   private static int cursorOffset = 0;
   private static int cursorDirection = 1;
   /**
    * Position of the selection within its column (cursorColumn) and the column holding it
    * (cursorRow), recomputed from selectedItem on every pass of runMenu.
    */
   private static int cursorColumn;
   private static int cursorRow;
   /**
    * State interrupted by a menu or dialog; paint draws that state's screen beneath the overlay,
    * and the menu and dialog loops restore it on exit.
    */
   private static int savedMode;
   /**
    * When false, runMenu keeps menuItemIds and menuItemValues after it returns; the options
    * submenu clears it.
    */
   private static boolean freeMenuValues;
   /**
    * Dialog blink phase cycling 1 and 2 every 500 ms while showDialog runs, and 0 once the dialog
    * closes.
    */
   private static int blinkStep;
   private static int blinkTimer;
   /**
    * Time of the previous pass in the nested loops, used to feed elapsed time to advanceTimer and
    * the message timer.
    */
   private static long lastTickTime;
   /**
    * Write cursor shared by encodeZlibPng and fixPngChunks: encodeZlibPng leaves it at the first
    * row byte, and the caller must move it to the end of the last block's data before calling
    * fixPngChunks.
    */
   public static int pngWritePos;
   /**
    * Points at the tag of the chunk whose CRC is computed next, because the CRC covers the tag and
    * body but not the length in front of them.
    */
   private static int chunkStart;
   public static int readPos;
   /**
    * Largest stored block in bytes; encodeZlibPng lowers it to a whole number of rows when the
    * image data exceeds 32768 bytes.
    */
   private static int zlibBlockSize = 32768;
   /**
    * Lookup table for crc32, built on its first call.
    */
   private static int[] crcTable;
   /**
    * Between openRecordOutput and commitRecord, the buffer the caller writes into and the store
    * the bytes go to.
    */
   private static ByteArrayOutputStream recordBuffer;
   private static RecordStore recordStore;
   /**
    * Separate gates in playSound for effects and music; the options toggle and the start-up
    * question always set both together.
    */
   private static boolean soundEnabled = false;
   private static boolean musicEnabled = false;
   /**
    * One music and one effect player at most, and playSound stops both before it creates a new
    * one.
    */
   private static Player musicPlayer;
   private static Player sfxPlayer;
   /**
    * Strings decoded by loadTextTable and looked up by fixed numbers throughout this class; some
    * code changes entries in place, such as the level number written into entry 47 and the '|'
    * characters that layoutText turns into spaces.
    */
   private static char[][] textTable;
   private static int[] textTimings = {750, 500, 250};
   /**
    * Static fields initialise in textual order, so textTimings must stay above these two. With the
    * values shown, a text page is held 1500 ms plus 500 ms per counted word (see nextPage).
    */
   private static int pageBaseTime = 3 * textTimings[1];
   private static int pageTimePerWord = textTimings[1];
   /**
    * Drawn after a line whose word layoutText had to cut.
    */
   private static char[] dashChars = {'-'};
   /**
    * Parallel arrays indexed by font number and filled by loadFonts; only font 0 exists.
    */
   private static Image[] fontImages;
   /**
    * Glyph characters in glyph order, two per glyph when the font isn't case-sensitive, so
    * indexOf(ch) >> 1 gives the glyph index.
    */
   private static String[] fontCharsets;
   /**
    * Per glyph, its box in the font image packed as the bytes x, y, width and height from high to
    * low.
    */
   private static int[][] fontGlyphs;
   /**
    * Per glyph, bytes from high to low: x offset, y offset, advance, and a low byte that nothing
    * here reads.
    */
   private static int[][] fontAdvances;
   /**
    * Packed so that the high byte minus the low byte is the line height that lineHeight returns.
    */
   private static short[] fontHeights;
   /**
    * High byte is the width of a space; low byte, read as signed, is the gap added after every
    * character.
    */
   private static short[] fontSpacing;
   private static boolean[] fontCaseSensitive;
   /**
    * When set, every glyph carries rectangles packed like fontGlyphs, which drawText fills in
    * fontColors before it draws the glyph.
    */
   private static boolean[] fontHasRects;
   private static int[][][] fontRects;
   private static int[] fontColors;
   private static int[] colorTable;
   /**
    * Text clip rectangle: drawText limits each glyph to the part inside it, paint sets it to the
    * clip it receives, and setTextClip replaces it.
    */
   private static int savedClipX;
   private static int savedClipY;
   private static int savedClipWidth;
   private static int savedClipHeight;
   private static int randomSlot = 0;
   /**
    * randomBelow draws only from the first generator.
    */
   private static Random[] randomSource = {new Random()};
   // таблица синусов
   private static int[] sinTable = {0, 4, 8, 13, 17, 22, 26, 31, 35, 39, 44, 48, 53, 57, 61, 65, 70, 74, 78, 83, 87, 91,
         95, 99, 103, 107, 111, 115, 119, 123, 127, 131, 135, 138, 142, 146, 149, 153, 156, 160, 163, 167, 170, 173,
         177, 180, 183, 186, 189, 192, 195, 198, 200, 203, 206, 208, 211, 213, 216, 218, 220, 223, 225, 227, 229, 231,
         232, 234, 236, 238, 239, 241, 242, 243, 245, 246, 247, 248, 249, 250, 251, 251, 252, 253, 253, 254, 254,
         254, 254, 254};
   /**
    * pauseGame restarts the music only while this is set; the title states set it and level
    * loading clears it.
    */
   static private boolean resumeMusic;
   private static Main midlet;
   private static Display displayRef;
   /**
    * run keeps looping only while this names the running thread, so setting it to null ends the
    * loop after the current frame.
    */
   private static volatile Thread gameThread;
   /**
    * Codes in use: 0 and 1 set up and load, 11 asks about sound, 13 and 14 show splash images, 3
    * loads the title, 2 runs the title menu, 5 and 6 load a level, 7 is play, 16 and 17 show the
    * ending, and 4, 12 and 15 mark a running menu, dialog and pause.
    */
   static volatile int gameState; // Состояние игры
   /**
    * Shows the continue item in the title menu; a save at level 1 or below doesn't count.
    */
   private static boolean hasSavedGame;
   /**
    * pausedInLoop keeps pauseGame from nesting; pauseRequested is set by hideNotify and
    * startGameThread and acted on by the main loop or handlePauseRequest.
    */
   private static boolean pausedInLoop;
   private static volatile boolean pauseRequested;
   /**
    * Set while state 6 waits for the fire key after loading; paint then shows the prompt text
    * instead of the loading bar.
    */
   private static boolean transitionActive;
   /**
    * Screen paint is drawing: gameState itself, or savedMode while a menu or dialog is on top.
    */
   private static int displayState;
   /**
    * Stops a paint from starting inside another.
    */
   private static int paintBusy;
   /**
    * Transition grid: number of 32-pixel cells per side and the shift that centres the grid on the
    * screen.
    */
   private static int tileColumns;
   private static int tileOffsetX;
   private static int tileOffsetY;
   /**
    * fadeValue runs from -64 to 576; fadeMode 0 is idle, 1 grows it and 2 shrinks it;
    * drawTransition turns the value into square sizes.
    */
   private static int fadeValue = -64;
   private static int fadeMode = 0;
   /**
    * 0 once startFade has run and -1 after startFadeIn; fadeResult reports 0 only after the
    * growing fade has finished.
    */
   private static int fadeResultCode = -1;
   /**
    * Current loading step of states 1 and 6; paint also draws this many cells of the loading bar.
    */
   private static int stepIndex;
   private static int barCellWidth;
   private static Image backgroundImage; // Изображение задника
   private static Image overlayImage; // Изображение переднего слоя
   /**
    * hudSprite supplies the digits drawn into hudImage, a 14-pixel strip that drawHud updates
    * piece by piece and paint copies to the top of the screen in play.
    */
   private static ImageSprite hudSprite;
   private static Image hudImage;
   private static Graphics hudGraphics;
   /**
    * mapCells[x][y]: values below 8 are walls, drawn with rotatedFrames and always 0 after
    * loadLevel, and values of 8 or more are open floor.
    */
   private static int mapWidth;
   private static int mapHeight;
   /**
    * Tile the view rotates about; level loading sets it to the middle of the map.
    */
   private static int cameraTileX;
   private static int cameraTileY;
   private static int[][] mapCells;
   /**
    * Sine and cosine of cameraAngle scaled so that 256 is about 1; updatePlayer refreshes them,
    * and every world-to-screen transform here uses them.
    */
   private static int cosAngle;
   private static int sinAngle;
   /**
    * Bounding box of the rotated map's corner tiles in screen coordinates before the camera
    * offset, from computeCameraBounds; scrollCamera keeps the view inside it.
    */
   private static int cameraMinX;
   private static int cameraMaxX;
   private static int cameraMinY;
   private static int cameraMaxY;
   /**
    * In 1/256 degree and kept between 0 and 92159, which is 360 × 256 - 1.
    */
   private static int cameraAngle;
   /**
    * Turn rate, ramped by holding a turn key up to -430 or 430 and eased back to 0 when no turn
    * key is held.
    */
   private static int turnSpeed;
   /**
    * Index into levelSequence, which picks the wall graphic; it wraps to 0 after the thirteenth
    * entry.
    */
   private static int levelSequenceIndex;
   private static int levelNumber; // Номер текущего уровня
   private static int screenCenterX;
   private static int screenCenterY;
   /**
    * Vertical centre of the area below the 14-pixel HUD strip, used where vertical scrolling needs
    * a centre line.
    */
   private static int spriteOffsetY;
   /**
    * Half-size of the dead zone around the centre in which the player may move without the camera
    * following: a width of 176 gives (88 >> 1) - 24 = 20.
    */
   private static int scrollSlackX;
   private static int scrollSlackY;
   /**
    * Camera shift in 8.8 fixed point; cameraOffsetX and cameraOffsetY are its integer parts, added
    * to every world-derived screen position when drawing.
    */
   private static int cameraFixedX;
   private static int cameraFixedY;
   private static int cameraOffsetX;
   private static int cameraOffsetY;
   /**
    * Drawn in the bottom-right corner during play and shaken sideways while hurtTimer runs.
    */
   private static Image bonusImage;
   /**
    * Gauge width in pixels, 0 to 19: kind-2 objects raise it, hazards lower it, and reaching 1 or
    * less costs a life.
    */
   private static int gaugeLevel;
   private static Image gaugeImage;
   private static ImageSprite scrollSprite;
   private static ImageSprite arrowSprite;
   /**
    * Result flags of the current level; while any of them is set the player can't turn, object
    * contacts are ignored and paint shows the matching result box, built from the layouts stored
    * next to each flag.
    */
   private static boolean levelFinished;
   private static int[] levelDoneLayout;
   private static boolean gameOverFlag;
   private static int[] gameOverLayout;
   private static boolean levelLostFlag;
   private static int[] lifeLostLayout;
   private static boolean reloadLevelFlag;
   /**
    * Whether touching the kind-1 object finishes the level; play re-evaluates it every 16 frame
    * ticks.
    */
   private static boolean exitOpen;
   /**
    * Player position in world pixels, in 8.8 fixed point; its map cell is the pixel value >> 3.
    */
   private static int playerX;
   private static int playerY;
   /**
    * Last movement along each axis; a switch between axes or a stop starts the player's animation.
    */
   private static int lastDeltaX;
   private static int lastDeltaY;
   /**
    * Player position after rotation about the camera tile, before the camera offset is added.
    */
   private static int playerScreenX;
   private static int playerScreenY;
   /**
    * Animation time in 1/256 frame, 0 while idle.
    */
   private static int playerAnimTime;
   private static ImageSprite tileSprite;
   /**
    * Teleporter slot the player is standing on, or -1; while it is set, touching a teleporter does
    * nothing, so arriving on the partner doesn't send the player straight back.
    */
   private static int grabbedEnemy;
   /**
    * Active power-up kind, 8 to 11, or 0 for none: 8 reverses the drift of player and objects, 9
    * halts object movement, 10 freezes the player, and 11 swaps the turn keys.
    */
   private static int powerUpKind;
   /**
    * Duration in ms indexed by kind - 8: kinds 8, 9 and 11 last 10 s and kind 10 lasts 5 s.
    */
   private static int[] powerUpDurations = {10000, 10000, 5000, 10000, 0};
   private static int powerUpTimer;
   /**
    * On level type 5, the number of kind-2 objects placed by loadLevel, decremented as each one is
    * collected.
    */
   private static int ammoCount;
   /**
    * Counts down by frame milliseconds, and its value >> 10 is shown as seconds: a level byte of 6
    * starts it at 61440, shown as 1:00.
    */
   private static int levelTimer; // Таймер текущего уровня
   /**
    * Seconds shown before this frame's countdown, so the HUD timer redraws only when that number
    * changes.
    */
   private static int displaySeconds;
   private static int livesCount; // Количество жизней игрока
   private static boolean introShown;
   /**
    * Bit k is set once the player has touched an object of kind k, so its explanation, text 33 +
    * k, appears only the first time; the mask is saved with the game.
    */
   private static int collectedFlags;
   /**
    * Entry n's single value selects the wall graphic pair in /raw.bin for the level at sequence
    * index n.
    */
   private static int[][] levelSequence = {{1}, {2}, {3}, {4}, {5}, {6}, {7}, {8}, {9}, {10}, {11}, {12}, {13}};
   /**
    * Frame sequences indexed by object kind, with row 0 for the player; animation timers in 1/256
    * frame index into a row.
    */
   private static int[][] animationFrames = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, {16, 17, 18, 17}, {23, 24, 25, 24},
         {22, 21, 20, 19, 20, 21}, {11, 12, 13, 14}, {37, 38, 39, 38}, {36, 36}, {32, 33, 34, 35, 34, 33}, {26, 26},
         {27, 27}, {28, 28}, {29, 29}, {30, 30}, {31, 31}};
   /**
    * Per kind, whether the object moves at all.
    */
   private static boolean[] movingKinds = {true, false, true, true, true, true, true, false, true, true, true, true,
         true, true};
   /**
    * Per kind, whether the object picks new directions at grid points; moving kinds without this
    * only drift.
    */
   private static boolean[] turningKinds = {true, false, true, true, true, true, false, false, false, false, false,
         false, false, false};
   /**
    * Twenty object slots in parallel arrays; positions are 8.8 fixed-point world pixels, and
    * enemyAlive greater than 0 marks a live slot.
    */
   private static int[] enemyXs;
   private static int[] enemyYs;
   private static int[] enemyScreenX;
   private static int[] enemyScreenY;
   /**
    * Own direction: 0 left, 1 right, 2 up, 3 down, and 4 none, leaving only the drift.
    */
   private static int[] enemyDirs;
   private static int[] enemyAnimTimers;
   private static int[] enemyKinds;
   private static int[] enemyAlive;
   /**
    * Drift multiplier out of 256: kinds 2 to 5 draw a random value below 220, and other kinds use
    * 256.
    */
   private static int[] enemySpeeds;
   /**
    * Read from the level data: 0 has the exit open from the start, 1 adds a countdown, 2 starts
    * with a full gauge and empties it on any hazard, 3 and 4 keep the exit shut while kind 6 or 13
    * objects remain, and 5 keeps it shut while kind-2 objects remain.
    */
   private static int levelType;
   /**
    * Screen position of the kind-1 object; when it lies off the visible area, arrowVisible makes
    * paint show an arrow at the screen edge pointing towards it.
    */
   private static int targetX;
   private static int targetY;
   private static boolean arrowVisible;
   /**
    * elapsedTime sums play milliseconds and frameTick is that sum in 64 ms units, which drives
    * periodic checks and animations.
    */
   private static long elapsedTime;
   private static int frameTick;
   /**
    * Thirty-six wall images, one for every 10 degrees of the 360-degree turn; rotatedFrames holds
    * a single set, so wall cells must be 0.
    */
   private static int rotationFrames;
   private static int rotationSteps;
   private static Image[][] rotatedFrames;
   /**
    * While drawLocked is set, paint draws waitImage in the middle of the screen on top of
    * everything else.
    */
   private static Image waitImage;
   private static boolean drawLocked;
   /**
    * Milliseconds of hurt feedback left after a hazard; paint shakes bonusImage while it is
    * positive.
    */
   private static int hurtTimer;
   /**
    * Hundreds, tens and units of currentScore, kept by setScore for the HUD.
    */
   private static int[] scoreDigits = new int[3];
   private static int currentScore;
   private static int bestScore;
   /**
    * Intro text number, 21 to 26, and its layout, shown while a level loads.
    */
   private static int titleIndex;
   private static int[] introLayout;
   /**
    * Final score message and its layout, built by buildScoreText; null until then.
    */
   private static char[] scoreText;
   private static int[] scoreLayout;
   private static int waitTimer; // Таймер ожидания (мс)
   /**
    * Milliseconds the bottom banner has shown, up to 6000; at 6000 or more it is hidden.
    */
   private static int bannerTimer;
   /**
    * Help overlay switched by the 0 key during play; while it is up, play doesn't advance.
    */
   private static boolean helpVisible;

   /**
    * Loads font 0 from the glyph image /FONT_0000.png and the metrics file /FONT_0001.bin: a short
    * glyph count, a flags byte, the packed spacing and height shorts, then for each glyph its
    * character or characters, optional rectangles, its source box and its metrics. A read failure
    * is swallowed and leaves the arrays partly filled.
    */
   private static void loadFonts() {
      fontImages = new Image[1];
      fontCharsets = new String[1];
      fontGlyphs = new int[1][];
      fontSpacing = new short[1];
      fontCaseSensitive = new boolean[1];
      fontAdvances = new int[1][];
      fontHeights = new short[1];
      fontHasRects = new boolean[1];
      fontRects = new int[1][][];
      fontColors = new int[1];
      colorTable = new int[1];
      Image image = loadImage("/FONT_0000.png", -1, 0, 0);
      byte[] data = readResourceBytes("/FONT_0001.bin", -1);
      fontImages[0] = image;
      DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
      try {
         short glyphCount = stream.readShort();
         byte flags = stream.readByte();
         fontCaseSensitive[0] = (flags & 1) == 1;
         fontHasRects[0] = (flags & 2) == 2;
         fontSpacing[0] = stream.readShort();
         fontHeights[0] = stream.readShort();
         int[] advances = fontAdvances[0] = new int[glyphCount];
         // без учёта регистра каждый символ хранится парой: строчная и заглавная
         int shift = fontCaseSensitive[0] ? 0 : 1;
         char[] chars = new char[glyphCount << shift];
         int[] glyphs = fontGlyphs[0] = new int[glyphCount];
         int[][] rects = fontRects[0] = new int[glyphCount][];
         for (int glyph = 0; glyph < glyphCount; glyph++) {
            chars[glyph << shift] = stream.readChar();
            if (shift > 0) {
               // Below 0x80 the second character is derived with toUpperCase; other characters
               // store their second form explicitly in the file.
               if (chars[glyph << shift] < '\u0080') {
                  chars[(glyph << shift) + 1] = Character.toUpperCase(chars[glyph << shift]);
               } else {
                  chars[(glyph << shift) + 1] = stream.readChar();
               }
            }
            if (fontHasRects[0]) {
               byte rectCount = stream.readByte();
               rects[glyph] = new int[rectCount];
               for (int rect = 0; rect < rectCount; rect++) {
                  // Each rectangle is one int, packed like a glyph box.
                  rects[glyph][rect] = stream.readInt();
               }
            }
            glyphs[glyph] = stream.readInt();
            advances[glyph] = stream.readInt();
         }
         // Position i of this string maps to glyph i >> shift.
         fontCharsets[0] = String.valueOf(chars);
         stream.close();
      } catch (Exception e) {
      }
   }

   /**
    * Adds elapsed ms to frameCounter and resets it to 0 once it passes 100000, keeping the value
    * bounded.
    */
   static void advanceTimer(int delta) {
      if ((frameCounter += delta) > 100000) {
         frameCounter = 0;
      }
   }

   /**
    * Called from the nested menu and dialog loops, which hold up the main loop's own pause check;
    * after the pause it resets lastTickTime so the paused time isn't counted as elapsed menu time.
    */
   static void handlePauseRequest() {
      if (pauseRequested & !pausedInLoop) {
         pauseGame();
         lastTickTime = System.currentTimeMillis();
      }
   }

   /**
    * Sets a new state and returns the old one, which runMenu and showDialog keep in savedMode and
    * restore on exit.
    */
   static int swapState(int newState) {
      int oldState = gameState;
      gameState = newState;
      return oldState;
   }

   /**
    * Shows text-table entry textIndex in the standard dialog, wrapped to the screen width less 10
    * and paged at half the screen height.
    */
   private static void showTextDialog(int textIndex) {
      showDialog(textTable[textIndex], -1282, -801819159, -801819159, screenWidth >> 1, screenHeight >> 1,
            screenWidth - 10, screenHeight >> 1, 24, -1, true);
   }

   /**
    * Draws a small arrow in a fixed colour with its stem at x - 2, tip up for direction 0 and down
    * otherwise; the clip is opened wide first because paint's current clip may be narrower than
    * the arrow.
    */
   private static void drawArrow(int x, int y, int direction) {
      Graphics g = currentGraphics;
      currentGraphics.setClip(-100, -100, 1000, 1000);
      g.setColor(11830964);
      if (direction == 0) {
         g.drawLine(x, y + 2, x - 2, y);
         g.drawLine(x - 2, y, x - 4, y + 2);
         g.drawLine(x - 2, y, x - 2, y + 4);
         return;
      }
      g.drawLine(x, y + 2, x - 2, y + 4);
      g.drawLine(x - 2, y + 4, x - 4, y + 2);
      g.drawLine(x - 2, y, x - 2, y + 4);
   }

   /**
    * Writes the preferences record in the order loadPrefs reads it, ending with a zero int that
    * loadPrefs reads and discards. When openRecordOutput returns null, the first write throws into
    * the catch and nothing is saved.
    */
   private static void savePrefs() {
      DataOutputStream stream = openRecordOutput("prefsF", false);
      try {
         stream.writeInt(prefsCounter);
         stream.writeLong(totalPlayTime);
         stream.writeLong(playTime);
         stream.writeBoolean(soundEnabled);
         stream.writeBoolean(soundMuted);
         stream.writeInt(0);
         commitRecord();
      } catch (Exception e) {
      }
   }

   /**
    * Returns false when the record is missing or short; a missing record gives a null stream whose
    * first read throws into the catch, and run's loading step 11 then writes a fresh record.
    */
   private static boolean loadPrefs() {
      DataInputStream stream = openRecordInput("prefsF");
      boolean loaded = true;
      try {
         prefsCounter = stream.readInt();
         totalPlayTime = stream.readLong();
         playTime = stream.readLong();
         soundEnabled = stream.readBoolean();
         soundMuted = stream.readBoolean();
         stream.readInt();
      } catch (Exception e) {
         loaded = false;
      }
      return loaded;
   }

   /**
    * Field order must match loadGame exactly.
    */
   private static void saveGame() {
      DataOutputStream stream = openRecordOutput("gameF", false);
      try {
         stream.writeInt(levelNumber);
         stream.writeInt(levelSequenceIndex);
         stream.writeInt(currentScore);
         stream.writeInt(collectedFlags);
         stream.writeInt(livesCount);
         stream.writeInt(bestScore);
         commitRecord();
      } catch (Exception e) {
      }
   }

   /**
    * On any failure the fields are reset to level 1 with zero score, flags, lives and best score,
    * and false is returned.
    */
   private static boolean loadGame() {
      DataInputStream stream = openRecordInput("gameF");
      boolean loaded = true;
      try {
         levelNumber = stream.readInt();
         levelSequenceIndex = stream.readInt();
         currentScore = stream.readInt();
         collectedFlags = stream.readInt();
         livesCount = stream.readInt();
         bestScore = stream.readInt();
      } catch (Exception e) {
         levelNumber = 1;
         levelSequenceIndex = 1;
         currentScore = 0;
         collectedFlags = 0;
         livesCount = 0;
         bestScore = 0;
         loaded = false;
      }
      return loaded;
   }

   // ждёт заданное число мс: сном, если таймер точный, иначе подсчётом циклов
   private static int throttle(int millis) {
      long start = System.currentTimeMillis();
      // Sleeping is used only when it was measured to be accurate and the wait is longer than one
      // clock tick; shorter waits always spin.
      if (fastTiming && millis > clockTickMs) {
         // Corrects for steady over- or undersleep: a factor of 819 turns a 100 ms request into a
         // 79 ms sleep.
         millis = millis * sleepFactor >> 10;
         try {
            Thread.sleep(millis);
         } catch (Exception e) {
         }
      } else {
         // Spin path: yields millis × sleepScale times and measures how long that took.
         long spinStart = System.currentTimeMillis();
         int spent = 0;
         int spins;
         for (int count = spins = millis * sleepScale; count > 0; count--) {
            if ((spent = (int) (System.currentTimeMillis() - spinStart)) == 0) {
               spent = 1;
            }
            Thread.yield();
         }
         // Recalibrates yields per ms when the run was long enough to measure: 2000 yields over 25
         // ms give (2000 + 24) / 25 = 80.
         if (millis > clockTickMs << 1 && spent > 1) {
            sleepScale = (spins + spent - 1) / spent;
         }
         // Spinning finished early, so the rest of the wait is done recursively.
         if (spent < millis && spent > 1) {
            throttle(millis - spent);
         }
      }
      int elapsed;
      // sleepFactor adapts only from sleeps longer than two ticks: a sleep of 79 ms that took 100
      // ms sets it to 79 × 1024 / 100 = 808.
      if ((elapsed = (int) (System.currentTimeMillis() - start)) > 0) {
         if (fastTiming && millis > clockTickMs && elapsed > clockTickMs << 1) {
            sleepFactor = millis * 1024 / elapsed;
         }
      } else {
         elapsed = millis;
      }
      return elapsed;
   }

   /**
    * Repaints and waits for paint to finish, since serviceRepaints returns only after the pending
    * paint has run, so the game thread draws synchronously; a call made while one is in progress
    * returns at once.
    */
   private static synchronized void repaintNow() {
      if (repaintBusy > 0) {
         return;
      }
      repaintBusy = 1;
      canvasInstance.repaint();
      canvasInstance.serviceRepaints();
      repaintBusy = 0;
   }

   /**
    * A negative index reads a plain resource; otherwise it reads item index of an indexed
    * resource.
    */
   private static byte[] readResourceBytes(String path, int index) {
      if (index >= 0) {
         return readIndexedResource(path, index);
      }
      return readResource(path);
   }

   /**
    * Copies the resource byte by byte; a missing resource throws inside the try and yields an
    * empty array, which loadImage turns into null.
    */
   private static byte[] readResource(String path) {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      try {
         InputStream input = midlet.getClass().getResourceAsStream(path);
         int read;
         while ((read = input.read()) != -1) {
            stream.write(read);
         }
         input.close();
      } catch (Exception e) {
      }
      return stream.toByteArray();
   }

   /**
    * With an index, returns a new stream positioned at that item and leaves the shared index state
    * as it was; the caller owns the stream and closes it. Without one, it opens the resource
    * plainly.
    */
   private static DataInputStream openResourceStream(String path, int index) {
      if (index >= 0) {
         DataInputStream previousStream = resourceStream;
         String previousName = resourceName;
         int previousPosition = resourcePosition;
         int[] previousOffsets = resourceOffsets;
         resourceStream = null;
         resourceName = null;
         resourceOffsets = null;
         // resourceName was cleared above, so this always opens a new stream instead of reusing
         // the shared one.
         openResourceIndex(path);
         int offset = resourceOffsets[index];
         try {
            resourceStream.skip(offset - resourcePosition);
         } catch (Exception e) {
         }
         DataInputStream stream = resourceStream;
         resourceStream = previousStream;
         resourceName = previousName;
         resourcePosition = previousPosition;
         resourceOffsets = previousOffsets;
         return stream;
      }
      return new DataInputStream(midlet.getClass().getResourceAsStream(path));
   }

   /**
    * Returns null when the resource is missing or empty; the extra arguments don't change the
    * result.
    */
   public static final Image loadImage(String path, int flags, int maxWidth, int maxHeight) {
      byte[] data = readResourceBytes(path, -1);
      return data != null && data.length != 0 ? Image.createImage(data, 0, data.length) : null;
   }

   /**
    * Opens an indexed resource and reads its offset table; the same path again does nothing and a
    * null path closes the index. After 3 skipped bytes, an int gives the table size in bytes,
    * which is also the first item's offset, and the remaining offsets follow: a first int of 16
    * gives 4 entries and 3 items.
    */
   private static void openResourceIndex(String path) {
      if (path == null) {
         closeResourceIndex();
         return;
      }
      if (path.equals(resourceName)) {
         return;
      }
      try {
         if (resourceStream != null) {
            resourceStream.close();
         }
         resourceName = path;
         resourceStream = new DataInputStream(midlet.getClass().getResourceAsStream(path));
         resourceStream.skip(3L);
         // Once the loop below has read the whole table the stream has consumed exactly this many
         // bytes, so the value doubles as the current position.
         resourcePosition = resourceStream.readInt();
         resourceOffsets = new int[resourcePosition >> 2];
         resourceOffsets[0] = resourcePosition;
         for (int i = 1; i < resourceOffsets.length; i++) {
            resourceOffsets[i] = resourceStream.readInt();
         }
      } catch (Exception e) {
      }
   }

   /**
    * Resets every index field, so the next indexed read opens its file afresh.
    */
   private static void closeResourceIndex() {
      try {
         if (resourceStream != null) {
            resourceStream.close();
         }
         resourceStream = null;
         resourceOffsets = null;
         resourceName = null;
         resourcePosition = -1;
      } catch (Exception e) {
      }
   }

   /**
    * Reads item index in full. When path isn't the open index, it opens it, reads, then closes it
    * and reopens the previously open one; an item behind the current position forces a reopen to
    * rewind, since the stream only moves forward. Ascending reads on an index that is already open
    * run sequentially on one stream.
    */
   private static byte[] readIndexedResource(String path, int index) {
      byte[] data = null;
      try {
         boolean reopened = false;
         String previousName = resourceName;
         if (resourceStream == null || resourcePosition == -1 || !path.equals(previousName)) {
            openResourceIndex(path);
            reopened = true;
         }
         int start = resourceOffsets[index];
         int end = resourceOffsets[index + 1];
         if (start < resourcePosition) {
            // Clearing the name defeats openResourceIndex's same-path shortcut, so the file
            // reopens from its start.
            resourceName = null;
            openResourceIndex(path);
         }
         resourceStream.skip(start - resourcePosition);
         data = new byte[end - start];
         resourceStream.readFully(data);
         // The stream now stands at the end of the item, which is where the next item begins.
         resourcePosition = end;
         if (reopened) {
            closeResourceIndex();
            if (previousName != null) {
               openResourceIndex(previousName);
            }
         }
      } catch (Exception e) {
      }
      System.gc();
      return data;
   }

   /**
    * Starts an empty menu with room for 15 items; the negative sizes make paint lay it out again.
    */
   private static void initMenu(int mode) {
      menuItemText = new char[15][];
      menuItemIds = new short[15];
      menuItemTypes = new byte[15];
      menuItemValues = new short[15];
      menuItemMin = new int[15];
      menuItemMax = new int[15];
      selectedItem = -1;
      menuColumnCount = 1;
      menuItemCount = 0;
      menuMode = mode;
      menuHeight = -1;
      menuWidth = -1;
      menuScrollTop = 0;
      freeMenuValues = true;
   }

   /**
    * Appends an action item (type 0, since the arrays are fresh), marking it as the highlight when
    * selected is true; at most 15 fit.
    */
   private static void addMenuItem(int id, char[] text, boolean selected) {
      menuItemIds[menuItemCount] = (short) id;
      menuItemText[menuItemCount] = text;
      if (selected) {
         selectedItem = menuItemCount;
      }
      menuItemCount++;
   }

   /**
    * Blocks the game thread until an item is chosen and returns its id, or -1 for an empty menu.
    * It switches gameState to 4 so paint draws the menu over the interrupted screen, handles the
    * latched key on each pass of about 10 ms, and restores the state and clears the menu before it
    * returns. shortcutId names the item that the key giving action 11 picks directly.
    */
   private static int runMenu(int shortcutId) {
      try {
         cachedImage = null;
      } catch (Exception e) {
      }
      int shortcutIndex = -1;
      // Scanning downward leaves the lowest index whose id matches.
      for (int i = menuItemCount - 1; i >= 0; i--) {
         if (menuItemIds[i] == shortcutId) {
            shortcutIndex = i;
         }
      }
      cursorOffset = 0;
      cursorDirection = 1;
      if (menuItemCount <= 0) {
         return -1;
      }
      // All items go into one column, so left and right step through them and up and down do
      // nothing unless paint splits the menu into columns.
      menuColumns = menuItemCount;
      if (selectedItem < 0) {
         selectedItem = 0;
      }
      cursorColumn = selectedItem % menuColumns;
      cursorRow = selectedItem / menuColumns;
      menuScrollOffset = 0;
      boolean done = false;
      short result = -1;
      lastTickTime = System.currentTimeMillis();
      // Clearing both key fields drops the press that opened the menu, so it isn't taken as a
      // choice.
      keyActionSaved = 0;
      currentKeyAction = 0;
      savedMode = swapState(4);
      if (messageText != null) {
         // Message text turns its page after messageMetrics[13] ms; see nextPage.
         messageTimer = messageMetrics[13];
      }
      while (!done) {
         int previousSelected = selectedItem;
         boolean resetAction = true;
         // Actions: 1 and 3 (up and down) switch column or adjust a slider, 2 and 4 step to the
         // next or previous item with wrap-around, 9 and 10 select, and 11 takes the shortcut.
         int pressedAction = keyActionSaved;
         switch (pressedAction) {
            case 1:
            case 3:
               if (menuItemTypes[selectedItem] != 2 && menuItemTypes[selectedItem] != 3) {
                  if (menuColumnCount > 1) {
                     int lastRow;
                     // Last position usable in the current row when the final column is short: 8
                     // items in columns of 3 with the cursor at position 2 gives lastRow 2, then 2
                     // - (8 - 8 + 1) = 1, so item 5 rather than the missing item 8.
                     if ((lastRow = menuColumnCount - 1) * menuColumns + cursorColumn >= menuItemCount) {
                        lastRow -= lastRow * menuColumns + cursorColumn - menuItemCount + 1;
                     }
                     if (keyActionSaved == 1) {
                        if (--cursorRow < 0) {
                           cursorRow = lastRow;
                        }
                     } else {
                        if (++cursorRow > lastRow) {
                           cursorRow = 0;
                        }
                     }
                     selectedItem = cursorRow * menuColumns + cursorColumn;
                  }
                  break;
               }
               if (menuItemMax[selectedItem] != -2) {
                  // A slider moves only while its key is still down; if it was already released
                  // the latched action is dropped here and nothing changes this pass.
                  if (currentKeyAction != keyActionSaved) {
                     keyActionSaved = 0;
                  }
                  int value = menuItemValues[selectedItem];
                  int max = menuItemMin[selectedItem] >> 16;
                  short min = (short) menuItemMin[selectedItem];
                  // Ten steps across the range, rounded up: a range of 0 to 25 steps by (25 + 9) /
                  // 10 = 3.
                  int step = (max - min + 9) / 10;
                  if (keyActionSaved == 3 && value > min && (value -= step) < min) {
                     value = min;
                  }
                  if (keyActionSaved == 1 && value < max && (value += step) > max) {
                     value = max;
                  }
                  menuItemValues[selectedItem] = (short) value;
                  // The action stays latched, so a held key keeps adjusting on every pass.
                  resetAction = false;
               }
               break;
            case 2:
               // Mode 3 has two fixed answers, so left and right don't move the selection.
               if (menuMode != 3 && ++selectedItem >= menuItemCount) {
                  selectedItem = 0;
               }
               break;
            case 4:
               if (menuMode != 3 && --selectedItem < 0) {
                  selectedItem = menuItemCount - 1;
               }
               break;
            case 9:
            case 10:
               // In mode 3 the select keys always answer with the first item's id.
               if (menuMode == 3) {
                  result = menuItemIds[0];
                  done = true;
               } else {
                  switch (menuItemTypes[selectedItem]) {
                     case 0:
                        result = menuItemIds[selectedItem];
                        done = true;
                        break;
                     case 1:
                        // Toggles flip between 0 and 1 without closing the menu.
                        menuItemValues[selectedItem] = (short) (1 - menuItemValues[selectedItem]);
                        if (menuItemMax[selectedItem] >= 0) {
                           // A toggle's menuItemMax names what it controls; 7 switches effects and
                           // music together, and turning them on plays sound 8 as confirmation.
                           int action = menuItemMax[selectedItem];
                           boolean enabled = menuItemValues[selectedItem] == 1;
                           switch (action) {
                              case 7:
                                 soundEnabled = enabled;
                                 musicEnabled = enabled;
                                 if (!enabled) {
                                    stopSounds();
                                    break;
                                 }
                                 setDrawLocked(true);
                                 playSound(8);
                                 setDrawLocked(false);
                                 break;
                              default:
                                 break;
                           }
                        }
                        break;
                     case 2:
                     case 3:
                        if (menuItemMax[selectedItem] == -2) {
                           result = menuItemIds[selectedItem];
                           done = true;
                        }
                        break;
                     default:
                        break;
                  }
               }
               // The chosen item flashes before the menu closes.
               if (done) {
                  blinkCursor();
               }
               break;
            case 11:
               if (shortcutIndex >= 0) {
                  result = menuItemIds[shortcutIndex];
                  selectedItem = shortcutIndex;
                  blinkCursor();
                  done = true;
               }
               break;
            default:
               break;
         }
         // Position and column are recomputed from the index, whichever way the selection moved.
         cursorColumn = selectedItem % menuColumns;
         cursorRow = selectedItem / menuColumns;
         if (resetAction) {
            keyActionSaved = 0;
         }
         if (previousSelected != selectedItem) {
            // A new selection starts its label scroll from the left.
            cursorOffset = 0;
            cursorDirection = 1;
         }
         // One pass about every 10 ms: paint draws the menu over savedMode's screen.
         repaintNow();
         throttle(10);
         long now = System.currentTimeMillis();
         int elapsed = (int) (now - lastTickTime);
         advanceTimer(elapsed);
         messageTimer -= elapsed;
         // A message shown with the menu turns pages on its own timer, and at once with down
         // (forward) or up (back).
         if (!done && messageText != null && (messageTimer <= 0 || pressedAction == 3)) {
            nextPage(messageText, messageMetrics);
            messageTimer = messageMetrics[13];
         } else if (!done && messageText != null && pressedAction == 1) {
            previousPage(messageText, messageMetrics);
            messageTimer = messageMetrics[13];
         }
         lastTickTime = now;
         handlePauseRequest();
      }
      // Dropping the item texts stops paint from drawing the menu.
      swapState(savedMode);
      menuItemText = null;
      menuItemTypes = null;
      menuItemMin = null;
      menuItemMax = null;
      messageText = null;
      messageMetrics = null;
      if (freeMenuValues) {
         menuItemIds = null;
         menuItemValues = null;
      }
      // The menu's whole run goes into the play-time totals, and frameStartTime moves to now so
      // the main loop's next sleep calculation leaves it out.
      long now = System.currentTimeMillis();
      int elapsed = (int) (now - frameStartTime);
      totalPlayTime += elapsed;
      playTime += elapsed;
      frameStartTime = now;
      return result;
   }

   /**
    * Toggles cursorVisible four times at 40 ms intervals, about 160 ms in all, and leaves it
    * visible.
    */
   private static void blinkCursor() {
      for (int i = 3; i >= 0; i--) {
         cursorVisible = !cursorVisible;
         repaintNow();
         throttle(40);
         advanceTimer(40);
      }
      cursorVisible = true;
   }

   /**
    * Shows text with a two-answer bar and returns 0 when the select key is pressed or 1 when the
    * key giving action 11 is pressed.
    */
   private static int showMessageMenu(char[] text, char[] options) {
      initMenu(3);
      messageText = text;
      messageMetrics = layoutText(text, '\0', screenWidth - 10, (screenHeight >> 1) - lineHeight(0), 0, 2, true);
      addMenuItem(0, textTable[menuFirstIndex], true);
      addMenuItem(1, textTable[menuSecondIndex], false);
      return runMenu(1);
   }

   /**
    * Shows a paged text dialog and blocks the game thread until it closes, with gameState 12 so
    * paint draws it over savedMode's screen. Pages turn forward on 9, 10 or 3, or when a page's
    * own time runs out, and back on 1; a forward step from the last page closes the dialog.
    */
   private static void showDialog(char[] text, int color, int fillColor, int borderColor, int x, int y, int maxWidth,
         int maxHeight, int anchor, int duration, boolean wrap) {
      setDrawLocked(true);
      messageText = text;
      messageMetrics = layoutText(text, '\0', maxWidth, maxHeight, 0, 2, true);
      menuX = x;
      menuY = y;
      menuWidth = messageMetrics[5];
      menuHeight = messageMetrics[7];
      int pageDelay = messageMetrics[13];
      // The width is then widened to the whole screen and the box placed half its height above the
      // bottom edge.
      menuWidth = screenWidth;
      menuY = screenHeight - (menuHeight >> 1) - 1;
      keyActionSaved = 0;
      savedMode = swapState(12);
      long pageStart = System.currentTimeMillis();
      blinkTimer = 0;
      blinkStep = 0;
      boolean closed = false;
      setDrawLocked(false);
      while (!closed) {
         if (keyActionSaved == dialogCloseAction) {
            closed = true;
         } else if (keyActionSaved == 9 || keyActionSaved == 10 || keyActionSaved == 3 || keyActionSaved == 1
               || pageDelay >= 0 && System.currentTimeMillis() - pageStart > pageDelay) {
            boolean forward;
            // Any key other than up, or the page timer, goes forward; up goes back, and a forward
            // step taken on the last page closes the dialog.
            if ((forward = keyActionSaved != 1) && isLastPage(messageMetrics)) {
               closed = true;
            } else {
               if (forward) {
                  nextPage(messageText, messageMetrics);
               } else {
                  previousPage(messageText, messageMetrics);
               }
               menuWidth = messageMetrics[5];
               menuHeight = messageMetrics[7];
               pageStart = System.currentTimeMillis();
               if (pageDelay == -1) {
                  pageDelay = messageMetrics[13];
               }
               menuWidth = screenWidth;
               // Recomputed for every page, since pages can have different numbers of lines.
               menuY = screenHeight - (menuHeight >> 1);
            }
         }
         // The latched key is cleared on every pass, so one press moves exactly one page.
         if (keyActionSaved != dialogCloseAction) {
            keyActionSaved = 0;
         }
         handlePauseRequest();
         repaintNow();
         throttle(50);
         long now = System.currentTimeMillis();
         int elapsed = (int) (now - lastTickTime);
         advanceTimer(elapsed);
         // Blink phase advances every 500 ms, cycling between 1 and 2.
         if ((blinkTimer -= 50) <= 0) {
            if (++blinkStep == 3) {
               blinkStep = 1;
            }
            blinkTimer = 500;
         }
         lastTickTime = now;
      }
      blinkStep = 0;
      swapState(savedMode);
      savedMode = -1;
      messageText = null;
      messageMetrics = null;
      long now = System.currentTimeMillis();
      int elapsed = (int) (now - frameStartTime);
      totalPlayTime += elapsed;
      playTime += elapsed;
      frameStartTime = now;
      if (keyActionSaved != dialogCloseAction) {
         keyActionSaved = 0;
      }
   }

   // собирает PNG с палитрой и несжатыми блоками zlib для изображения width x height
   public static final byte[] encodeZlibPng(byte[] palette, int offset, int paletteLength, int width, int height) {
      // Builds a PNG around width + 1 bytes per row (a filter byte first), stored in uncompressed
      // deflate blocks, one data chunk per block. Only headers are written. The caller copies the
      // rows into the gaps left here and then calls fixPngChunks, which fills in the checksums. On
      // return, pngWritePos is the offset of the first row byte.
      int rowLength;
      // Every row starts with a filter byte: a width of 100 and a height of 50 give 101 × 50 =
      // 5050 data bytes, which fit in a single block.
      int dataLength = (rowLength = width + 1) * height;
      int blockOverhead = 0;
      zlibBlockSize = 32768;
      if (dataLength > 32768) {
         // Blocks hold whole rows: with 101-byte rows, 32768 / 101 = 324 rows, so 32724 bytes.
         zlibBlockSize = 32768 / rowLength * rowLength;
         int total = dataLength;
         int extra = 0;
         int overflow = total - zlibBlockSize;
         // Adds 17 bytes for each block after the first (the CRC, the next chunk's length and tag,
         // and a 5-byte block header): 70000 data bytes in 32724-byte blocks make three blocks and
         // 34 extra bytes.
         while (overflow >= 0) {
            overflow -= zlibBlockSize;
            extra += 17;
         }
         blockOverhead = total + extra - dataLength;
      }
      // Signature and header chunk (33 bytes), the palette chunk (paletteLength + 12), the first
      // data chunk's length, tag, two stream-header bytes and block header (15), the data and the
      // extra headers, the Adler value and its CRC (8), and the 12-byte end chunk.
      int size = paletteLength + 37 + 8 + 4 + 11 + dataLength + blockOverhead + 8 + 4 + 8;
      int transparentIndex;
      int pos = 0;
      while (true) {
         if (pos >= paletteLength) {
            transparentIndex = -1;
            break;
         }
         // The first palette entry whose bytes are 255, 0, 255 becomes the transparent index,
         // which adds a 13-byte chunk with a one-byte body.
         if ((palette[pos] & 0xff) == 255 && palette[pos + 1] == 0 && (palette[pos + 2] & 0xff) == 255) {
            transparentIndex = pos / 3;
            break;
         }
         pos += 3;
      }
      if (transparentIndex >= 0) {
         size += 13;
      }
      byte[] png = new byte[size];
      pngWritePos = 0;
      // Eight signature bytes, then the header chunk: length 13, tag, width, height and five fixed
      // bytes, closed by its CRC.
      pngWritePos = writeInt(png, pngWritePos, -1991225785);
      pngWritePos = writeInt(png, pngWritePos, 218765834);
      chunkStart = pngWritePos = writeInt(png, pngWritePos, 13);
      pngWritePos = writeInt(png, pngWritePos, 1229472850);
      pngWritePos = writeInt(png, pngWritePos, width);
      pngWritePos = writeInt(png, pngWritePos, height);
      pngWritePos = writeInt(png, pngWritePos, 134414336);
      png[pngWritePos++] = 0;
      int crc = crc32(png, chunkStart, pngWritePos - chunkStart);
      pngWritePos = writeInt(png, pngWritePos, crc);
      // Palette chunk of paletteLength bytes, taken as three bytes per entry just as the
      // transparency scan above assumes.
      chunkStart = pngWritePos = writeInt(png, pngWritePos, paletteLength);
      pngWritePos = writeInt(png, pngWritePos, 1347179589);
      System.arraycopy(palette, 0, png, pngWritePos, paletteLength);
      pngWritePos += paletteLength;
      crc = crc32(png, chunkStart, pngWritePos - chunkStart);
      pngWritePos = writeInt(png, pngWritePos, crc);
      if (transparentIndex >= 0) {
         chunkStart = pngWritePos = writeInt(png, pngWritePos, 1);
         pngWritePos = writeInt(png, pngWritePos, 1951551059);
         png[pngWritePos++] = (byte) transparentIndex;
         crc = crc32(png, chunkStart, pngWritePos - chunkStart);
         pngWritePos = writeInt(png, pngWritePos, crc);
      }
      int remaining = dataLength;
      // blockPos marks where each data chunk's length goes; every block after the first steps past
      // 4 bytes left for the previous chunk's CRC.
      int blockPos = pngWritePos;
      int block = 0;
      while (remaining > 0) {
         int blockLength = remaining < zlibBlockSize ? remaining : zlibBlockSize;
         if (block > 0) {
            blockPos += 4;
         }
         // Chunk length: the block's data plus 7 (stream header and block header) for the first
         // block or 5 for later ones, plus 4 on the last block for the Adler value that ends the
         // stream.
         int p = writeInt(png, writeInt(png, blockPos,
               blockLength + (block == 0 ? 7 : 5) + (remaining <= blockLength ? 4 : 0)), 1229209940);
         if (block == 0) {
            png[p++] = 120;
            png[p++] = -38;
         }
         // The final-block flag is set when what remains fits in this block.
         png[p++] = (byte) (remaining <= zlibBlockSize ? 1 : 0);
         // Block length and then its one's complement, both low byte first, as stored deflate
         // blocks require.
         png[p++] = (byte) blockLength;
         png[p++] = (byte) (blockLength >>> 8);
         png[p++] = (byte) ~(blockLength & 0xff);
         png[p++] = (byte) ~(blockLength >>> 8 & 0xff);
         if (block == 0) {
            // pngWritePos now marks the first block's data.
            pngWritePos = p;
         }
         remaining -= blockLength;
         // The data area is skipped here; the caller fills it with rows.
         blockPos = p + blockLength;
         block++;
      }
      return png;
   }

   // дописывает Adler-32, CRC блоков и завершающий чанк
   public static final void fixPngChunks(byte[] png, int dataStart) {
      // Expects dataStart at the first block's data and pngWritePos at the end of the last
      // block's data. Walks the blocks in order, folding all their bytes into one Adler-32 and
      // writing each chunk's CRC.
      int adler = 1;
      int block = 0;
      // After each block's data, 17 bytes (its CRC, the next chunk's length and tag, and the next
      // block header) separate it from the next block's data.
      for (; dataStart < pngWritePos; dataStart += 17) {
         // Points at the chunk tag: back over the block header, and also over the two
         // stream-header bytes for the first block, then over the 4 tag bytes.
         chunkStart = dataStart - (block++ == 0 ? 7 : 5) - 4;
         // Block length is read back from the little-endian length bytes just before the data.
         int length = (png[dataStart - 4] & 0xff) + ((png[dataStart - 3] & 0xff) << 8);
         int low = adler & 0xffff;
         int high = adler >>> 16 & 0xffff;
         // The Adler-32 sums carry on across blocks: the bytes 'a' and 'b' give low 1 + 97 + 98 =
         // 196 and high 98 + 196 = 294.
         for (int i = dataStart; i < dataStart + length; i++) {
            low = (low + (png[i] & 0xff)) % 65521;
            high = (high + low) % 65521;
         }
         adler = high << 16 | low;
         dataStart += length;
         // This CRC lands at the end of the data; for the last block that spot is taken over by
         // the Adler value below and the real CRC follows it, since chunkStart still marks that
         // chunk.
         writeInt(png, dataStart, crc32(png, chunkStart, dataStart - chunkStart));
      }
      pngWritePos = writeInt(png, pngWritePos, adler);
      int crc = crc32(png, chunkStart, pngWritePos - chunkStart);
      pngWritePos = writeInt(png, pngWritePos, crc);
      // End chunk: zero length, tag and CRC.
      chunkStart = pngWritePos = writeInt(png, pngWritePos, 0);
      pngWritePos = writeInt(png, pngWritePos, 1229278788);
      crc = crc32(png, chunkStart, pngWritePos - chunkStart);
      pngWritePos = writeInt(png, pngWritePos, crc);
   }

   /**
    * Sequential reader; the caller sets readPos first.
    */
   public static final byte readByte(byte[] data) {
      return data[readPos++];
   }

   /**
    * Stores value big-endian and returns the position after its four bytes.
    */
   private static int writeInt(byte[] data, int pos, int value) {
      data[pos++] = (byte) (value >>> 24);
      data[pos++] = (byte) (value >>> 16);
      data[pos++] = (byte) (value >>> 8);
      data[pos++] = (byte) value;
      return pos;
   }

   /**
    * Table-driven CRC-32 as PNG chunks use it, started at -1 and inverted at the end, over length
    * bytes from offset.
    */
   private static int crc32(byte[] data, int offset, int length) {
      int crc = -1;
      if (crcTable == null) {
         crcTable = new int[256];
         for (int n = 0; n < 256; n++) {
            int value = n;
            for (int bit = 0; bit < 8; bit++) {
               if ((value & 1) != 0) {
                  value = 0xedb88320 ^ value >>> 1;
               } else {
                  value >>>= 1;
               }
            }
            crcTable[n] = value;
         }
      }
      for (int i = offset; i < offset + length; i++) {
         crc = crcTable[(crc ^ data[i]) & 0xff] ^ crc >>> 8;
      }
      return ~crc;
   }

   /**
    * MIDP counts the opens of a record store, so closing repeats until the store reports that it
    * is no longer open, which undoes every open made here.
    */
   private static void closeRecordStore(RecordStore store) {
      if (store == null) {
         return;
      }
      boolean closed = false;
      while (!closed) {
         try {
            store.closeRecordStore();
         } catch (RecordStoreNotOpenException e) {
            closed = true;
         } catch (Exception e) {
         }
      }
   }

   /**
    * Returns the newest record (id nextRecordID - 1), or null if the store or the record can't be
    * read. The store is closed again.
    */
   private static byte[] readRecord(String name) {
      try {
         recordStore = RecordStore.openRecordStore(name, false);
         // Each save leaves one record in a freshly created store, so nextRecordID - 1 is that
         // record.
         return recordStore.getRecord(recordStore.getNextRecordID() - 1);
      } catch (Exception e) {
         return null;
      } finally {
         closeRecordStore(recordStore);
      }
   }

   /**
    * Returns null when no record exists; callers then fail on their first read inside their own
    * try and take their failure path.
    */
   private static DataInputStream openRecordInput(String name) {
      byte[] data;
      if ((data = readRecord(name)) == null) {
         return null;
      }
      return new DataInputStream(new ByteArrayInputStream(data));
   }

   /**
    * Any existing store is closed and deleted first, since MIDP refuses to delete an open store;
    * this way the following commitRecord leaves exactly one record. On failure it returns null,
    * which makes the caller's first write throw into its catch.
    */
   private static DataOutputStream openRecordOutput(String name, boolean append) {
      try {
         recordStore = RecordStore.openRecordStore(name, true);
         if (recordStore.getNumRecords() > 0) {
            closeRecordStore(recordStore);
            RecordStore.deleteRecordStore(name);
            recordStore = RecordStore.openRecordStore(name, true);
         }
         recordBuffer = new ByteArrayOutputStream();
         return new DataOutputStream(recordBuffer);
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Adds the buffered bytes as one record when anything was written, then drops the buffer and
    * closes the store opened by openRecordOutput.
    */
   private static void commitRecord() {
      if (recordBuffer.size() > 0) {
         byte[] data = recordBuffer.toByteArray();
         try {
            recordStore.addRecord(data, 0, data.length);
            recordBuffer.reset();
         } catch (Exception e) {
         }
      }
      recordBuffer = null;
      closeRecordStore(recordStore);
   }

   /**
    * Plays sound index from soundTable when its switch allows, stopping anything already playing
    * first; every failure along the way is swallowed.
    */
   private static void playSound(int index) {
      int entry;
      if ((entry = soundTable[index]) == -1) {
         return;
      }
      try {
         // старший бит — музыка, иначе звуковой эффект
         if ((entry & 0x80000000) == 0) {
            if (!soundEnabled) {
               return;
            }
         } else if (!musicEnabled) {
            return;
         }
         // Only one sound plays at a time: any music and any effect are stopped before the new one
         // starts.
         stopSounds();
         int resourceId = entry & 0xff;
         byte[] data;
         // Music is read from its own resource on every call, while effects come from soundData,
         // loaded once.
         if ((data = (entry & 0x80000000) != 0
               ? readResourceBytes(new StringBuffer().append("/m").append(resourceId - 8).toString(), -1)
               : soundData[resourceId]) == null) {
            return;
         }
         try {
            int format;
            // With bit 16 set, builds a Player for the media type named by bits 8 to 23; failures
            // in realize and prefetch are ignored.
            if (((format = entry & 0xffff00) & 0x10000) != 0) {
               ByteArrayInputStream stream = new ByteArrayInputStream(data);
               String type;
               switch (format & 0xffff00) {
                  case 65792:
                     type = "audio/x-mid";
                     break;
                  case 66048:
                     type = "audio/x-wav";
                     break;
                  case 66304:
                     type = "audio/amr";
                     break;
                  case 66560:
                     type = "audio/x-smaf";
                     break;
                  default:
                     type = null;
                     break;
               }
               Player player = Manager.createPlayer(stream, type);
               try {
                  player.realize();
               } catch (Exception e) {
               }
               try {
                  player.prefetch();
               } catch (Exception e) {
               }
               if ((entry & 0x80000000) != 0) {
                  musicPlayer = player;
               } else {
                  sfxPlayer = player;
               }
            }
         } catch (Exception e) {
         }
         // Music loops forever; effects play once.
         if ((entry & 0x10000) != 0) {
            Player player;
            if ((entry & 0x80000000) != 0) {
               player = musicPlayer;
               player.setLoopCount(-1);
            } else {
               player = sfxPlayer;
            }
            player.start();
         }
      } catch (Exception e) {
      }
   }

   private static void stopSounds() {
      stopPlayer(true);
      stopPlayer(false);
   }

   /**
    * The field is cleared before the player is released, so it is dropped even if stop, deallocate
    * or close fails; each step is tried on its own.
    */
   private static void stopPlayer(boolean music) {
      Player player;
      if (music) {
         player = musicPlayer;
         musicPlayer = null;
      } else {
         player = sfxPlayer;
         sfxPlayer = null;
      }
      if (player != null) {
         try {
            player.stop();
         } catch (Exception e) {
         }
         try {
            player.deallocate();
         } catch (Exception e) {
         }
         try {
            player.close();
         } catch (Exception e) {
         }
      }
   }

   /**
    * Decodes the string table: a little-endian 16-bit string count and buffer size, a byte count
    * of ranges (start byte, count byte, 16-bit base character), two ignored bytes, a 16-bit count
    * of 16-bit values to skip, then strings of one byte per character, each ended by 255.
    */
   private static void loadTextTable(InputStream stream) {
      try {
         textTable = new char[stream.read() & 0xff | (stream.read() & 0xff) << 8][];
         int bufferLength = stream.read() & 0xff | (stream.read() & 0xff) << 8;
         int rangeLength;
         int[] ranges = new int[rangeLength = stream.read() * 3];
         for (int i = 0; i < rangeLength; i += 3) {
            ranges[i] = stream.read() & 0xff;
            ranges[i + 1] = stream.read() & 0xff;
            ranges[i + 2] = stream.read() & 0xff | (stream.read() & 0xff) << 8;
         }
         stream.read();
         stream.read();
         int skip = (stream.read() & 0xff | (stream.read() & 0xff) << 8) << 1;
         for (int i = 0; i < skip; i++) {
            stream.read();
         }
         char[] buffer = new char[bufferLength];
         for (int s = 0; s < textTable.length; s++) {
            int length = 0;
            int code;
            while ((code = stream.read() & 0xff) != 255) {
               int range;
               // Finds the range holding the byte and maps it to base + (code - start): with a
               // range of start 32, count 96 and base 32, the byte 65 stays 65, 'A'.
               for (range = 0; range < ranges.length
                     && (code < ranges[range] || code >= ranges[range] + ranges[range + 1]); range += 3) {
               }
               buffer[length] = (char) (code - ranges[range] + ranges[range + 2]);
               length++;
            }
            textTable[s] = new char[length];
            System.arraycopy(buffer, 0, textTable[s], 0, length);
         }
         stream.close();
      } catch (Exception e) {
      }
   }

   /**
    * Sums each known glyph's advance plus the gap, or the space width plus the gap for a space,
    * with other characters adding nothing, then takes off the last gap: "ab" with advances 5 and 6
    * and a gap of 1 gives 5 + 1 + 6 + 1 - 1 = 12.
    */
   private static int measureText(int font, char[] text, int start, int length) {
      int width = 0;
      String charset = fontCharsets[font];
      int[] advances = fontAdvances[font];
      int spaceWidth = fontSpacing[font] >>> 8;
      byte spacing = (byte) fontSpacing[font];
      int shift = !fontCaseSensitive[font] ? 1 : 0;
      for (int i = start + length - 1; i >= start; i--) {
         char ch = text[i];
         int glyph;
         if ((glyph = charset.indexOf(ch) >> shift) >= 0) {
            width += (advances[glyph] >>> 8 & 0xff) + spacing;
         } else if (ch == ' ') {
            width += spaceWidth + spacing;
         }
      }
      return width - spacing;
   }

   /**
    * Width of one character including its trailing gap, or 0 for a character the font lacks.
    */
   private static int measureChar(int font, char ch) {
      int width = 0;
      String charset = fontCharsets[font];
      int[] advances = fontAdvances[font];
      int spaceWidth = fontSpacing[font] >>> 8;
      byte spacing = (byte) fontSpacing[font];
      int shift = !fontCaseSensitive[font] ? 1 : 0;
      int glyph;
      if ((glyph = charset.indexOf(ch) >> shift) >= 0) {
         width = (advances[glyph] >>> 8 & 0xff) + spacing;
      } else if (ch == ' ') {
         width = spaceWidth + spacing;
      }
      return width;
   }

   /**
    * Height of a text line in font pixels; layoutText and the menus add a 2-pixel gap to it.
    */
   private static int lineHeight(int font) {
      return (fontHeights[font] >>> 8) - (fontHeights[font] & 0xff);
   }

   /**
    * Draws length characters from start with the pen at (x, y), clipping each glyph to the text
    * clip; characters the font lacks, apart from space, are skipped without moving the pen.
    */
   private static void drawText(int font, char[] text, int start, int length, int x, int y) {
      if (length <= 0) {
         return;
      }
      Graphics g = currentGraphics;
      String charset = fontCharsets[font];
      int[] glyphs = fontGlyphs[font];
      int[] advances = fontAdvances[font];
      int spaceWidth = fontSpacing[font] >>> 8;
      byte spacing = (byte) fontSpacing[font];
      Image image = fontImages[font];
      int shift = !fontCaseSensitive[font] ? 1 : 0;
      int color = fontColors[font];
      boolean hasRects = fontHasRects[font];
      int[][] rects = null;
      int end = start + length;
      // Both the graphics clip and the text clip are saved, because the loop narrows the clip for
      // every glyph.
      int[] savedClip = new int[8];
      savedClip[0] = g.getClipX();
      savedClip[1] = g.getClipY();
      savedClip[2] = g.getClipWidth();
      savedClip[3] = g.getClipHeight();
      savedClip[4] = savedClipX;
      savedClip[5] = savedClipY;
      savedClip[6] = savedClipWidth;
      savedClip[7] = savedClipHeight;
      if (hasRects) {
         rects = fontRects[font];
         currentGraphics.setColor(color);
      }
      for (int i = start; i < end; i++) {
         char ch = text[i];
         int glyph;
         if ((glyph = charset.indexOf(ch) >> shift) >= 0) {
            int source = glyphs[glyph];
            int metrics;
            // The whole font image is drawn shifted so this glyph's box lands at the pen position
            // plus its offset; the clip set below shows only that box, cut to the text clip.
            int offsetX = (metrics = advances[glyph]) >>> 24;
            int offsetY = metrics >>> 16 & 0xff;
            int imageX = x - (source >>> 24) + offsetX;
            int imageY = y - (source >>> 16 & 0xff) + offsetY;
            int glyphWidth = source >>> 8 & 0xff;
            int glyphHeight = source & 0xff;
            int top = y + offsetY;
            int left = x + offsetX;
            int clipX = savedClipX > left ? savedClipX : left;
            int clipY = savedClipY > top ? savedClipY : top;
            setClipRect(g, clipX, clipY,
                  (savedClipX + savedClipWidth < left + glyphWidth ? savedClipX + savedClipWidth : left + glyphWidth)
                        - clipX,
                  (savedClipY + savedClipHeight < top + glyphHeight ? savedClipY + savedClipHeight
                        : top + glyphHeight) - clipY);
            int advance = metrics >>> 8 & 0xff;
            if (hasRects) {
               int[] glyphRects;
               for (int r = (glyphRects = rects[glyph]).length - 1; r >= 0; r--) {
                  int rect = glyphRects[r];
                  g.fillRect(x + (rect >>> 24), y + (rect >>> 16 & 0xff), rect >>> 8 & 0xff, rect & 0xff);
               }
            }
            g.drawImage(image, imageX, imageY, 0);
            x += advance + spacing;
         } else if (ch == ' ') {
            x += spaceWidth + spacing;
         }
      }
      // Restores the text clip and then the graphics clip that were in force before the call.
      setTextClip(g, savedClip[4], savedClip[5], savedClip[6], savedClip[7]);
      setClipRect(g, savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
   }

   // разбивает текст на строки; в начале результата 15 служебных значений, затем упакованные строки
   private static int[] layoutText(char[] text, char separator, int maxWidth, int maxHeight, int unusedA,
         int unusedB, boolean parseMarkup) {
      // Breaks text into at most 50 lines no wider than maxWidth and returns the metrics array,
      // already set to the first page. Markup: '\\' ends a line, '~' and '_' end a page
      // (nextPage stops there), and '|' is a space the wrap never breaks at. '|' is replaced by
      // ' ' in the caller's array, so shared strings change for good.
      int length = text.length;
      // Lines are counted into a fixed 50-slot buffer, so text needing more lines is cut off.
      int lineCount = 0;
      int maxLineWidth = 0;
      int[] lines = new int[50];
      boolean noSeparator = separator == '\0';
      // Characters scanned per line: the width divided by the width of 'i' (four times that when a
      // separator is given); 166 pixels with an 'i' of 3 scans 55.
      int chunk = Math.max(maxWidth / measureChar(0, 'i') * (noSeparator ? 1 : 4), 1);
      int pos = 0;
      int textLength = text.length;
      for (; length >= 0 && lineCount < 50; lineCount++) {
         int width = 0;
         length = Math.min(chunk, textLength - pos);
         int fitCount = -1;
         int separatorAt = -1;
         int pageBreakAt = -1;
         int endAt = -1;
         int spaceAt = -1;
         boolean truncated = false;
         if (length <= 0) {
            break;
         }
         // The scan stops at a forced line end or a separator, or once the width is exceeded after
         // a space has been seen.
         for (int i = 0; i < length && separatorAt == -1 && endAt == -1; i++) {
            // fitCount counts the characters up to the first one that starts beyond maxWidth.
            if (width <= maxWidth) {
               fitCount = i + 1;
            } else if (noSeparator && spaceAt >= 0) {
               break;
            }
            char ch;
            if ((ch = text[pos + i]) == ' ') {
               spaceAt = i;
            } else if (parseMarkup) {
               if (endAt == -1 && ch == '\\') {
                  endAt = i;
               } else if (pageBreakAt == -1 && ch == '~') {
                  pageBreakAt = i;
               } else if (pageBreakAt == -1 && ch == '_') {
                  pageBreakAt = i;
               } else if (!noSeparator && separatorAt == -1 && ch == separator) {
                  separatorAt = i;
               } else if (separatorAt == -1 && i == length - 1 && pos + length == text.length) {
                  separatorAt = i + 1;
               } else if (ch == '|') {
                  text[pos + i] = ' ';
                  ch = ' ';
               }
            }
            width += measureChar(0, ch);
         }
         // Break precedence from lowest to highest: last space, line end, separator, page break;
         // each later test overrides the earlier ones.
         if (spaceAt > -1) {
            length = spaceAt;
         }
         if (endAt > -1) {
            length = endAt;
         }
         if (separatorAt > -1) {
            length = separatorAt;
         }
         if (pageBreakAt > -1) {
            length = pageBreakAt;
         }
         int skip = 1;
         // A word wider than the line is cut 3 characters short of the fit and flagged so a dash
         // is drawn after it, and the next line resumes at the cut (skip 0).
         if (noSeparator && fitCount < length) {
            length = fitCount - 3;
            skip = 0;
            truncated = true;
         }
         int lineWidth;
         if ((lineWidth = measureText(0, text, pos, length)) > maxLineWidth) {
            maxLineWidth = lineWidth;
         }
         // Packed as start << 16 | length, with 0x8000 marking a cut word, so starts stay below
         // 65536 and lengths below 32768.
         lines[lineCount] = (pos << 16) + length + (truncated ? 32768 : 0);
         // skip 1 steps over the space or markup character that ended the line.
         pos += length + skip;
      }
      // Slots: 0 line count, 1 lines per page, 2 lines on the current page, 3 and 4 the current
      // page's first line and the line after it, 5 widest line, 6 total height, 7 page height, 9
      // page counter, 10 and 11 quotient and remainder of the page height shared among the lines,
      // 12 font, 13 page time in ms, 14 line gap; the packed lines follow from slot 15.
      int[] metrics = new int[lineCount + 15];
      int lineStep = lineHeight(0) + 2;
      // Lines per page: with a line height of 10 and a gap of 2, a height of 100 fits 100 / 12 = 8
      // lines.
      int visibleLines = maxHeight / lineStep;
      metrics[0] = lineCount;
      metrics[14] = 2;
      metrics[1] = visibleLines;
      metrics[3] = -1;
      metrics[4] = 0;
      metrics[5] = maxLineWidth;
      metrics[6] = lineCount * lineStep;
      if (lineCount > 0) {
         metrics[10] = visibleLines * lineStep / lineCount;
         metrics[11] = visibleLines * lineStep % lineCount;
      }
      metrics[9] = -1;
      metrics[8] = 0;
      metrics[12] = 0;
      System.arraycopy(lines, 0, metrics, 15, lineCount);
      // Moves to the first page, which also fills slots 2 to 5, 7 and 13.
      nextPage(text, metrics);
      return metrics;
   }

   /**
    * Runs nextPage from the first page until it reaches the page holding the line just before the
    * current page; on the first page it does nothing.
    */
   private static void previousPage(char[] text, int[] metrics) {
      if (metrics[3] <= 0) {
         return;
      }
      int target = metrics[3] - 1;
      metrics[3] = -1;
      metrics[4] = 0;
      while (metrics[4] < target || metrics[3] == -1) {
         nextPage(text, metrics);
      }
   }

   /**
    * Moves to the page after the current one, starting over at the first after the last. A page
    * takes up to metrics[1] lines but ends after a line followed by '~' or '_'. It also sets the
    * page's line count, width and height and advances the page counter.
    */
   private static void nextPage(char[] text, int[] metrics) {
      if (isLastPage(metrics)) {
         metrics[3] = -1;
         metrics[4] = 0;
      }
      int first = metrics[3] = metrics[4];
      int count;
      if ((count = metrics[1]) > metrics[0] - first) {
         count = metrics[0] - first;
      }
      int line = 0;
      int words = 0;
      metrics[13] = pageBaseTime;
      int widest = 0;
      while (line < count) {
         int entry = first + 15 + line;
         int start = metrics[entry] >>> 16;
         int length = metrics[entry] & 0x7fff;
         int wordStart = start;
         int width;
         if ((width = measureText(metrics[12], text, start, length)) > widest) {
            widest = width;
         }
         for (int i = start; i < start + length; i++) {
            if (text[i] == ' ') {
               // A word counts when more than 3 characters lie after the previous space or the
               // line start, so after the first word any word of 3 letters or more counts: "a big
               // elephant" gives 2.
               if (i - wordStart > 3) {
                  words++;
               }
               wordStart = i;
            }
         }
         if (start + length - wordStart > 3) {
            words++;
         }
         line++;
         if (text.length <= start + length) {
            continue;
         }
         char next;
         // A '_' break drops the word count, so that page gets only the base time.
         if ((next = text[start + length]) == '_') {
            words = 0;
         }
         if (next == '~' || next == '_') {
            break;
         }
      }
      metrics[4] = first + line;
      metrics[2] = line;
      metrics[13] += words * pageTimePerWord;
      metrics[7] = line * (lineHeight(metrics[12]) + metrics[14]);
      metrics[5] = widest;
      metrics[9]++;
   }

   /**
    * True once the current page ends at or past the last line.
    */
   private static boolean isLastPage(int[] metrics) {
      if (metrics[4] >= metrics[0]) {
         return true;
      }
      return false;
   }

   /**
    * Draws the current page of a layout at (x, y): anchor bits 4 and 8 put x at the right or
    * centre of the box, 16 and 32 put y at its bottom or middle, 64 keeps the box on screen, and
    * bits 1 and 2 centre or right-align each line. A background of 16711935 means no fill, and
    * without metrics the text is laid out over the whole width first.
    */
   private static void drawLayoutText(int x, int y, int background, int anchor, char[] text, int[] metrics) {
      Graphics g = currentGraphics;
      if (metrics == null) {
         metrics = layoutText(text, '\0', screenWidth, 1000, 0, 2, true);
      }
      int lineStep = lineHeight(metrics[12]) + metrics[14];
      int entry = 15 + metrics[3];
      int boxWidth = metrics[5];
      switch (anchor & 0xc) {
         case 4:
            x -= metrics[5];
            break;
         case 8:
            x -= metrics[5] >> 1;
            break;
         default:
            break;
      }
      switch (anchor & 0x30) {
         case 16:
            y -= metrics[7];
            break;
         case 32:
            y -= metrics[7] >> 1;
            break;
         default:
            break;
      }
      if ((anchor & 0x40) != 0) {
         int axisSize = screenWidth;
         if (x < 0) {
            x = 0;
         } else if (x + metrics[5] > axisSize) {
            x = axisSize - metrics[5];
         }
         if (y < 0) {
            y = 0;
         }
      }
      int bottom = metrics[7] + y;
      if (background != 16711935) {
         currentGraphics.setColor(background);
         g.fillRect(x, y, boxWidth, bottom - y);
      }
      // Stops when the next line would pass the page height or when a line is followed by a page
      // break, keeping metrics[4] at the line after the last one drawn.
      while (entry < metrics.length && y + lineStep <= bottom) {
         int offset = 0;
         int start = metrics[entry] >>> 16;
         int length = metrics[entry] & 0xffff;
         boolean truncated = false;
         if (length >>> 15 == 1) {
            length &= 0x7fff;
            truncated = true;
         }
         int width = measureText(metrics[12], text, start, length);
         switch (anchor & 3) {
            case 1:
               offset = boxWidth - width >> 1;
               break;
            case 2:
               offset = boxWidth - width;
               break;
            default:
               break;
         }
         if (offset < 0) {
            offset = 0;
         }
         drawText(metrics[12], text, start, length, x + offset, y);
         if (truncated) {
            // Cut words get a dash right after their last character.
            drawText(metrics[12], dashChars, 0, 1, x + offset + width, y);
         }
         y += lineStep;
         entry++;
         metrics[4] = entry - 15;
         char next;
         if (text.length > start + length && ((next = text[start + length]) == '~' || next == '_')) {
            break;
         }
      }
   }

   /**
    * Moves a negative origin into the size and floors sizes at 0 before setting the clip: x = -3
    * with width 10 becomes x = 0 with width 7.
    */
   public static final void setClipRect(Graphics graphics, int x, int y, int width, int height) {
      if (x < 0) {
         width += x;
         x = 0;
      }
      if (y < 0) {
         height += y;
         y = 0;
      }
      if (width < 0) {
         width = 0;
      }
      if (height < 0) {
         height = 0;
      }
      graphics.setClip(x, y, width, height);
   }

   /**
    * Sets the text clip that drawText respects and makes it the graphics clip too.
    */
   private static void setTextClip(Graphics graphics, int x, int y, int width, int height) {
      savedClipX = x;
      savedClipY = y;
      savedClipWidth = width;
      savedClipHeight = height;
      setClipRect(graphics, x, y, width, height);
   }

   static int absInt(int value) {
      if (value >= 0) {
         return value;
      }
      return -value;
   }

   static private int maxInt(int first, int second) {
      if (first >= second) {
         return first;
      }
      return second;
   }

   static int minInt(int first, int second) {
      if (first <= second) {
         return first;
      }
      return second;
   }

   /**
    * Multiplies an unsigned 32-bit random value by bound and keeps the top 32 bits, which gives 0
    * to bound - 1: nextInt() = -1 with bound 4 gives 4294967295 × 4 >> 32 = 3. With a bound of 1
    * the result is always 0.
    */
   private static int randomBelow(int bound) {
      return (int) ((randomSource[0].nextInt() & 0xffffffffL) * bound >> 32);
   }

   /**
    * Sine of whole degrees scaled so the peak is 254, from a 90-entry quarter table mirrored into
    * the other quadrants; the cosine elsewhere is sinDeg(a + 90). sinDeg(-30) reduces to 330 and
    * returns -sinTable[29] = -123.
    */
   static int sinDeg(int angle) {
      for (; angle < 0; angle += 360) {
      }
      for (; angle >= 360; angle -= 360) {
      }
      if (angle < 90) {
         return sinTable[angle];
      }
      if (angle < 180) {
         return sinTable[179 - angle];
      }
      if (angle < 270) {
         return -sinTable[angle - 180];
      }
      return -sinTable[359 - angle];
   }

   /**
    * Shares this canvas, the display and the owning MIDlet through static fields, so everything
    * else can stay static; gameState 0 makes run start with grid setup.
    */
   public RenderHelper(MIDlet owner, Display display) {
      canvasInstance = this;
      displayRef = display;
      midlet = (Main) owner;
      gameState = 0;
   }

   /**
    * The first call creates and starts the game thread; a call while it exists only requests a
    * pause, which is shown before play continues.
    */
   public final synchronized void startGameThread() {
      if (gameThread == null) {
         gameThread = new Thread(this);
         gameThread.start();
         return;
      }
      pauseRequested = true;
   }

   /**
    * Sounds stop at once, and the game pauses at the next check, in the main loop or a nested one.
    */
   public final void hideNotify() {
      pauseRequested = true;
      stopSounds();
   }

   /**
    * Ends the main loop from outside: run stops at its next check once gameThread no longer names
    * its thread.
    */
   public static synchronized void clearGameThread() {
      gameThread = null;
   }

   /**
    * Maps the key to an action code: digit keys and game actions give 1 up, 2 right, 3 down, 4
    * left and 9 fire (key 5 or FIRE), 5 to 8 the corner digits, 12 star and 13 pound; key code -4
    * gives 11, -1 gives 10, and anything else 15. The action is both held in currentKeyAction and
    * latched in keyActionSaved.
    */
   public final void keyPressed(int keyCode) {
      keyPressedFlag = true;
      lastKeyCodeSaved = keyCode;
      lastKeyCode = keyCode;
      switch (keyCode) {
         case -4:
            currentKeyAction = 11;
            break;
         case -1:
            currentKeyAction = 10;
            break;
         case KEY_POUND:
            currentKeyAction = 13;
            break;
         case KEY_STAR:
            currentKeyAction = 12;
            break;
         case KEY_NUM1:
            currentKeyAction = 5;
            break;
         case KEY_NUM2:
            currentKeyAction = 1;
            break;
         case KEY_NUM3:
            currentKeyAction = 6;
            break;
         case KEY_NUM4:
            currentKeyAction = 4;
            break;
         case KEY_NUM5:
            currentKeyAction = 9;
            break;
         case KEY_NUM6:
            currentKeyAction = 2;
            break;
         case KEY_NUM7:
            currentKeyAction = 7;
            break;
         case KEY_NUM8:
            currentKeyAction = 3;
            break;
         case KEY_NUM9:
            currentKeyAction = 8;
            break;
         default:
            try {
               switch (canvasInstance.getGameAction(keyCode)) {
                  case UP:
                     currentKeyAction = 1;
                     break;
                  case LEFT:
                     currentKeyAction = 4;
                     break;
                  case RIGHT:
                     currentKeyAction = 2;
                     break;
                  case DOWN:
                     currentKeyAction = 3;
                     break;
                  case FIRE:
                     currentKeyAction = 9;
                     break;
                  default:
                     currentKeyAction = 15;
                     break;
               }
            } catch (Exception e) {
            }
            break;
      }
      keyActionSaved = currentKeyAction;
   }

   /**
    * Ends the held action but leaves keyActionSaved latched, so a short tap is still handled.
    */
   public final void keyReleased(int keyCode) {
      currentKeyAction = 0;
      lastKeyCode = -99999;
   }

   /**
    * Game thread body: it waits until the canvas is shown and sized, calibrates timing, then runs
    * one gameState step per frame, repaints and paces frames to 50 ms until gameThread no longer
    * names this thread.
    */
   public final void run() {
      int delta = 50;
      while (displayRef.getCurrent() != this) {
         displayRef.setCurrent(this);
         try {
            Thread.sleep(100L);
         } catch (Exception e) {
         }
      }
      // getWidth and getHeight may report 0 until the canvas has been laid out, so it polls every
      // 100 ms.
      while (screenWidth == 0 || screenHeight == 0) {
         screenWidth = getWidth();
         screenHeight = getHeight();
         try {
            Thread.sleep(100L);
         } catch (Exception e) {
         }
      }
      repaintNow();
      for (int i = 0; i < 4; i++) {
         System.gc();
      }
      // калибровка таймера: длительность тика и число циклов ожидания в мс
      clockTickMs = 0;
      // clockTickMs becomes the average clock tick in ms over 8 ticks, and sleepScale the yields
      // per ms. For example, 8 ticks totalling 80 ms with 4000 yields give a base of 10 and a
      // scale of 50.
      int spins = 0;
      for (int i = 0; i < 8; i++) {
         long start = System.currentTimeMillis();
         long tickStart;
         while ((tickStart = System.currentTimeMillis()) == start) {
            Thread.yield();
         }
         int tick;
         while ((tick = (int) (System.currentTimeMillis() - tickStart)) == 0) {
            spins++;
            Thread.yield();
         }
         clockTickMs += tick;
      }
      sleepScale = (spins + clockTickMs - 1) / clockTickMs;
      clockTickMs >>= 3;
      long sleepStart = System.currentTimeMillis();
      try {
         Thread.sleep(100L);
      } catch (Exception e) {
      }
      int slept;
      fastTiming = (slept = (int) (System.currentTimeMillis() - sleepStart)) >= 90 && slept <= 110;

      while (Thread.currentThread() == gameThread) {
         // Marks the frame start that both the sleep calculation and delta measure from.
         frameStartTime = System.currentTimeMillis();
         switch (gameState) {
            case 0: {
               int size = screenWidth;
               if (screenHeight > screenWidth) {
                  size = screenHeight;
               }
               // Transition grid: square 32 px cells covering the longer side, centred. A 176 x
               // 208 screen gets 7 x 7 cells shifted 8 px each way, and a barCellWidth (one of the 12
               // loading-bar cells) of 11.
               tileColumns = size >> 5;
               if (size % 32 > 0) {
                  tileColumns++;
               }
               tileOffsetX = ((tileColumns << 5) - screenWidth) % 32 >> 1;
               tileOffsetY = ((tileColumns << 5) - screenHeight) % 32 >> 1;
               barCellWidth = (screenWidth - (screenWidth >> 2)) / 12;
               gameState = 1;
               break;
            }
            // Loading runs one step per frame so paint's bar advances between them, and the order
            // matters: step 1 lays text out with the font loaded in step 0. After step 12 the
            // state moves to 11.
            case 1: {
               switch (stepIndex) {
                  case 0:
                     screenCenterX = screenWidth >> 1;
                     screenCenterY = screenHeight >> 1;
                     // scrollSlackY is floored at 0 on short screens.
                     scrollSlackX = (screenCenterX >> 1) - 24;
                     if ((scrollSlackY = (screenCenterY >> 1) - 24) < 0) {
                        scrollSlackY = 0;
                     }
                     loadFonts();
                     fontColors[0] = -1282;
                     break;
                  case 1:
                     loadTextTable(openResourceStream("/t.t", -1));
                     // The three result-box layouts are built once here and reused by paint.
                     gameOverLayout = layoutText(textTable[14], '\0', screenWidth - 10, screenHeight - 25, 0, 2, true);
                     levelDoneLayout = layoutText(textTable[13], '\0', screenWidth - 10, screenHeight - 25, 0, 2, true);
                     lifeLostLayout = layoutText(textTable[48], '\0', screenWidth - 10, screenHeight - 25, 0, 2, true);
                     break;
                  case 2:
                     scrollSprite = new ImageSprite("/say.png", screenWidth, 8);
                     break;
                  case 3:
                     gaugeImage = loadImage("/ob.png", -1, 0, 0);
                     break;
                  case 4:
                     spriteOffsetY = screenHeight - 14 >> 1;
                     break;
                  case 5:
                     rotationSteps = 360;
                     rotationFrames = 36;
                     // One set of 36 wall images, filled for each level in state 6.
                     rotatedFrames = new Image[1][rotationFrames];
                     arrowSprite = new ImageSprite("/ar.png", 8, 8);
                     break;
                  case 6:
                     hudSprite = new ImageSprite("/c.png", 8, 8);
                     break;
                  case 7:
                     hudImage = Image.createImage(screenWidth, 14);
                     hudGraphics = hudImage.getGraphics();
                     break;
                  case 8:
                     tileSprite = new ImageSprite("/it.png", 8, 8);
                     break;
                  case 9:
                     // Opening the index first lets the eight reads below run in order on one
                     // stream without reopening it.
                     openResourceIndex("/sfx.bin");
                     soundData = new byte[8][];
                     for (int i = 0; i < 8; i++) {
                        soundData[i] = readResourceBytes("/sfx.bin", i);
                     }
                     closeResourceIndex();
                     break;
                  case 10:
                     enemyXs = new int[20];
                     enemyYs = new int[20];
                     enemyScreenX = new int[20];
                     enemyScreenY = new int[20];
                     enemyDirs = new int[20];
                     enemyAnimTimers = new int[20];
                     enemyKinds = new int[20];
                     enemyAlive = new int[20];
                     enemySpeeds = new int[20];
                     waitImage = loadImage("/w.png", -1, 0, 0);
                     break;
                  case 11:
                     // A missing or unreadable preferences record is replaced with one holding the
                     // current settings.
                     if (!loadPrefs()) {
                        savePrefs();
                     }
                     break;
                  case 12:
                     levelNumber = 0;
                     hasSavedGame = loadGame();
                     // A save at level 1, or a failed load, which sets level 1, doesn't offer
                     // continue.
                     if (levelNumber <= 1) {
                        hasSavedGame = false;
                     }
                     reloadLevelFlag = true;
                     break;
                  default:
                     break;
               }
               boolean loaded;
               if (++stepIndex > 12) {
                  stepIndex = 12;
                  loaded = true;
               } else {
                  loaded = false;
               }
               if (loaded) {
                  gameState = 11;
               }
               break;
            }
            // Title screen: once the fade has finished, it waits for waitTimer to run out or a
            // key, then runs the title menu in a loop until a choice changes the state or exits.
            case 2: {
               resumeMusic = true;
               updateFade(delta);
               if (!isFading()) {
                  boolean done = true;
                  if ((waitTimer -= delta) <= 0 || keyActionSaved != 0) {
                     done = false;
                     overlayImage = null;
                  }
                  int selected = -1;
                  while (!done) {
                     waitTimer = 0;
                     setDrawLocked(true);
                     initMenu(0);
                     // Continue appears only with a saved game; selected remembers which item to
                     // highlight when the menu reopens after a dialog or submenu.
                     if (hasSavedGame) {
                        addMenuItem(1, textTable[1], selected == 1);
                     }
                     addMenuItem(2, textTable[2], selected == 2);
                     addMenuItem(3, textTable[3], selected == 3);
                     addMenuItem(4, textTable[4], selected == 4);
                     addMenuItem(5, textTable[5], selected == 5);
                     addMenuItem(6, textTable[6], false);
                     setDrawLocked(false);
                     switch (runMenu(-1)) {
                        case 1:
                           setScore(currentScore);
                           gameState = 5;
                           // Continuing keeps the score and starts the banner at 6000 ms, which
                           // hides it; a new game sets 0, so the banner shows.
                           bannerTimer = 6000;
                           done = true;
                           break;
                        case 2:
                           // With a saved game, starting anew must be confirmed through
                           // showMessageMenu, where 0 means the select key.
                           if (!hasSavedGame || showMessageMenu(textTable[16], null) == 0) {
                              reloadLevelFlag = true;
                              levelNumber = 1;
                              levelSequenceIndex = 0;
                              collectedFlags = 0;
                              livesCount = 5;
                              setScore(0);
                              gameState = 5;
                              bannerTimer = 0;
                              done = true;
                           }
                           selected = 2;
                           break;
                        case 3:
                           // Options submenu: a sound toggle built by hand (type 1, action 7) and
                           // a back item with id 11; it repeats until back is chosen, and the
                           // preferences are saved then.
                           while (!done) {
                              setDrawLocked(true);
                              initMenu(0);
                              menuItemIds[menuItemCount] = 7;
                              menuItemText[menuItemCount] = textTable[7];
                              menuItemTypes[menuItemCount] = 1;
                              menuItemValues[menuItemCount] = (short) (soundEnabled ? 1 : 0);
                              menuItemMax[menuItemCount] = 7;
                              menuItemCount++;
                              freeMenuValues = false;
                              addMenuItem(11, textTable[11], false);
                              setDrawLocked(false);
                              switch (runMenu(-1)) {
                                 case 11:
                                    setDrawLocked(true);
                                    savePrefs();
                                    setDrawLocked(false);
                                    selected = 3;
                                    done = true;
                                    break;
                                 default:
                                    break;
                              }
                           }
                           // done is cleared so the title menu opens again.
                           done = false;
                           break;
                        case 4:
                           showTextDialog(19);
                           selected = 4;
                           break;
                        case 5:
                           showTextDialog(20);
                           selected = 5;
                           break;
                        case 6:
                           stopSounds();
                           // Clearing gameThread ends run's loop after this frame.
                           gameThread = null;
                           midlet.exitRequested();
                           done = true;
                           break;
                        default:
                           break;
                     }
                  }
               }
               // Leaving the title stops its music.
               if (gameState != 2) {
                  stopSounds();
               }
               break;
            }
            case 3:
               // Frees the wall images before loading the title pictures, then starts sound 8 and
               // moves to the title state.
               setDrawLocked(true);
               resumeMusic = true;
               for (int set = 0; set < 1; set++) {
                  for (int frame = 0; frame < rotationFrames; frame++) {
                     rotatedFrames[0][frame] = null;
                  }
               }
               System.gc();
               System.gc();
               backgroundImage = loadImage("/s.png", -1, 0, 0);
               overlayImage = loadImage("/sf.png", -1, 0, 0);
               playSound(8);
               setDrawLocked(false);
               gameState = 2;
               break;
            // Prepares the level screen: the play-frame and bonus images, then a random intro text
            // from entries 21 to 26, after which state 6 loads the level one step per frame.
            case 5: {
               backgroundImage = null;
               overlayImage = null;
               System.gc();
               backgroundImage = loadImage("/pu.png", -1, 0, 0);
               bonusImage = loadImage("/pb.png", -1, 0, 0);
               stepIndex = 0;
               fontColors[0] = -1;
               // randomBelow(6) gives 0 to 5, so titles 21 to 26.
               int title = 21 + randomBelow(6);
               setDrawLocked(true);
               titleIndex = title;
               introLayout = layoutText(textTable[title], '\0', screenWidth - 10, screenHeight - 25, 0, 2, true);
               setDrawLocked(false);
               gameState = 6;
               break;
            }
            // Level loading, one step per frame like state 1; unlisted steps only advance the bar.
            // When reloadLevelFlag is false, after the player left play with the save key, the map
            // and positions in memory are kept and only the wall images and HUD are rebuilt.
            case 6: {
               resumeMusic = false;
               switch (stepIndex) {
                  case 0:
                     if (reloadLevelFlag) {
                        // Every slot is freed before loadLevel places the new level's objects.
                        for (int i = 0; i < 20; i++) {
                           enemyAlive[i] = 0;
                        }
                        ammoCount = 0;
                        loadLevel();
                        cameraAngle = 0;
                        turnSpeed = 0;
                        cameraTileX = mapWidth >> 1;
                        cameraTileY = mapHeight >> 1;
                     }
                     break;
                  case 2: {
                     // строит повёрнутые кадры тайла для всех углов
                     openResourceIndex("/raw.bin");
                     // Sequence value n selects items 2(n - 1) and 2(n - 1) + 1 of /raw.bin, the
                     // pixels and the palette: n = 3 reads items 4 and 5.
                     byte[] pixels = readResourceBytes("/raw.bin", levelSequence[levelSequenceIndex][0] - 1 << 1);
                     byte[] palette = readResourceBytes("/raw.bin",
                           (levelSequence[levelSequenceIndex][0] - 1 << 1) + 1);
                     for (int frame = 0; frame < rotationFrames; frame++) {
                        // frameCount is 36 here, so frame k is drawn at k × 10 degrees.
                        int frameCount = rotationFrames * (360 / rotationSteps);
                        // Raw image: a width byte, a height byte, then one palette index per
                        // pixel, row by row.
                        int width = pixels[0] & 0xff;
                        int height = pixels[1] & 0xff;
                        byte[] rotated = new byte[pixels.length];
                        int halfWidth = width >> 1;
                        int halfHeight = height >> 1;
                        // Each output pixel takes the source pixel at its offset from the centre
                        // rotated by the frame's angle, in 8.8 fixed point; samples falling
                        // outside the source stay index 0.
                        int sinValue = -sinDeg(frame * 360 / frameCount);
                        int cosValue = sinDeg(frame * 360 / frameCount + 90);
                        int out = 0;
                        int rowX = -halfWidth * cosValue;
                        int rowY = -halfHeight * sinValue;
                        for (int i = 0; i < rotated.length; i++) {
                           rotated[i] = 0;
                        }
                        rotated[0] = pixels[0];
                        rotated[1] = pixels[1];
                        for (int col = 0; col < width; col++) {
                           int srcX = -halfWidth * cosValue;
                           int srcY = -halfHeight * sinValue;
                           for (int row = 0; row < height; row++) {
                              int sampleX = (srcX - rowY >> 8) + halfWidth;
                              int sampleY = (rowX + srcY >> 8) + halfHeight;
                              if (sampleX >= 0 && sampleY >= 0 && sampleY < height && sampleX < width) {
                                 rotated[out + 2] = pixels[2 + sampleY * width + sampleX];
                              }
                              srcX += cosValue;
                              srcY += sinValue;
                              out++;
                           }
                           rowX += cosValue;
                           rowY += sinValue;
                        }
                        rotatedFrames[0][frame] = ImageScaler.createScaledImage(palette, rotated, false, false,
                              pixels[0] & 0xff, pixels[1] & 0xff);
                     }
                     break;
                  }
                  case 6:
                     // Closes the /raw.bin index opened in step 2.
                     closeResourceIndex();
                     break;
                  case 8:
                     // Resets per-level state: type 2 starts with a full gauge of 19 and others
                     // with 9. Calling updatePlayer and updateEnemies with step 0 works out screen
                     // positions without moving anything.
                     if (reloadLevelFlag) {
                        gameOverFlag = false;
                        levelFinished = false;
                        levelLostFlag = false;
                        if (levelType == 2) {
                           gaugeLevel = 19;
                        } else {
                           gaugeLevel = 9;
                        }
                        lastDeltaX = 0;
                        lastDeltaY = 0;
                        powerUpKind = 0;
                        powerUpTimer = 0;
                        grabbedEnemy = -1;
                        arrowVisible = false;
                        introShown = false;
                        if (levelType == 0) {
                           exitOpen = true;
                        } else {
                           exitOpen = false;
                        }
                        updatePlayer(0);
                        updateEnemies(0);
                     }
                     break;
                  // Places the camera so the player is centred, clamped to the map bounds; if both
                  // bounds bite on an axis, because the map fits on screen that way, it is centred
                  // between them. Vertically the 14-pixel HUD strip is left out, and 32 passes of
                  // scrollCamera then settle the view.
                  case 9:
                     if (reloadLevelFlag) {
                        helpVisible = false;
                        computeCameraBounds();
                        boolean clampedX = false;
                        cameraFixedX = screenCenterX - 4 - playerScreenX << 8;
                        if (-(cameraFixedX >> 8) < cameraMinX) {
                           cameraFixedX = -cameraMinX << 8;
                           clampedX = true;
                        }
                        if (-(cameraFixedX >> 8) > cameraMaxX - screenWidth) {
                           if (clampedX) {
                              cameraFixedX = cameraFixedX + (screenWidth - cameraMaxX << 8) >> 1;
                           } else {
                              cameraFixedX = screenWidth - cameraMaxX << 8;
                           }
                        }
                        cameraOffsetX = cameraFixedX >> 8;
                        boolean clampedY = false;
                        cameraFixedY = screenCenterY - 4 - playerScreenY << 8;
                        if (-(cameraFixedY >> 8) < cameraMinY) {
                           cameraFixedY = -cameraMinY << 8;
                           clampedY = true;
                        }
                        if (-(cameraFixedY >> 8) > cameraMaxY - screenHeight + 14) {
                           if (clampedY) {
                              cameraFixedY = cameraFixedY + (screenHeight - 14 - cameraMaxY << 8) >> 1;
                           } else {
                              cameraFixedY = screenHeight - 14 - cameraMaxY << 8;
                           }
                        }
                        cameraOffsetY = cameraFixedY >> 8;
                        for (int i = 0; i < 32; i++) {
                           scrollCamera(0, 255);
                        }
                     }
                     break;
                  case 10:
                     drawHud(0);
                     drawHud(1);
                     drawHud(3);
                     drawHud(6);
                     switch (levelType) {
                        case 1:
                           drawHud(2);
                           break;
                        case 3:
                        case 4:
                           drawHud(5);
                           break;
                        case 5:
                           drawHud(4);
                           break;
                        default:
                           break;
                     }
                     break;
                  default:
                     break;
               }
               stepIndex++;
               frameStartTime = System.currentTimeMillis();
               boolean ready;
               if (stepIndex > 12) {
                  stepIndex = 12;
                  ready = true;
               } else {
                  ready = false;
               }
               if (ready) {
                  // A fresh press of the fire action starts play; clearing keyPressedFlag ignores
                  // a press still latched from earlier.
                  keyPressedFlag = false;
                  transitionActive = true;
                  while (!keyPressedFlag || keyActionSaved != 9) {
                     repaintNow();
                     throttle(100);
                  }
                  pauseRequested = false;
                  transitionActive = false;
                  gameState = 7;
                  scoreText = null;
                  if (reloadLevelFlag) {
                     // The last two characters of text 47 are overwritten in place: level 7 gives
                     // '7' and ' ', and level 12 gives '1' and '2'.
                     int level = levelNumber;
                     char[] levelText = textTable[47];
                     if (level < 10) {
                        levelText[levelText.length - 1] = ' ';
                        levelText[levelText.length - 2] = (char) (level + 48);
                     } else {
                        levelText[levelText.length - 1] = (char) (48 + level % 10);
                        levelText[levelText.length - 2] = (char) (48 + level / 10);
                     }
                     showDialog(levelText, -1282, -801819159, -801819159, screenWidth >> 1, screenHeight >> 1,
                           screenWidth - 10, screenHeight >> 1, 24, -1, true);
                     // Then the level type's own explanation, text 28 + levelType.
                     showTextDialog(28 + levelType);
                  } else {
                     // A resumed level skips the dialogs, and later level loads reload from the
                     // data again.
                     reloadLevelFlag = true;
                  }
               }
               break;
            }
            case 7: {
               // frameTick counts 64 ms units of play time.
               frameTick = (int) ((elapsedTime += delta) >> 6);
               // The key giving action 11 saves and returns to the title; reloadLevelFlag false
               // makes continue resume this level from memory.
               if (!gameOverFlag && !levelFinished && !levelLostFlag && keyActionSaved == 11) {
                  setDrawLocked(true);
                  saveGame();
                  setDrawLocked(false);
                  hasSavedGame = true;
                  reloadLevelFlag = false;
                  gameState = 3;
                  keyActionSaved = 0;
               }
               if (keyActionSaved == 10) {
                  showTextDialog(28 + levelType);
                  lastKeyCodeSaved = 0;
               }
               // The raw '0' key toggles the help overlay while playing.
               if (lastKeyCodeSaved == KEY_NUM0) {
                  if (!levelFinished && !levelLostFlag && !gameOverFlag) {
                     helpVisible = !helpVisible;
                  }
                  lastKeyCodeSaved = 0;
               }
               if (!helpVisible) {
                  if (levelFinished && (keyActionSaved == 9 || keyActionSaved == 10 || keyActionSaved == 11)) {
                     // After the last level, the first press shows the score text (scoreText),
                     // and the next resets to level 1 and goes to the ending.
                     if (++levelNumber >= 23) {
                        // The score text uses entry 50 when the score at least matches the best,
                        // which then becomes the best, and entry 49 otherwise.
                        if (scoreText == null) {
                           if (currentScore >= bestScore) {
                              bestScore = currentScore;
                              buildScoreText(50);
                           } else {
                              buildScoreText(49);
                           }
                        } else {
                           hasSavedGame = false;
                           reloadLevelFlag = true;
                           levelNumber = 1;
                           setDrawLocked(true);
                           saveGame();
                           setDrawLocked(false);
                           gameState = 16;
                        }
                        keyActionSaved = 0;
                     } else {
                        // Finishing any earlier level moves to the next entry of levelSequence,
                        // saves, and loads the next level through state 5.
                        if (++levelSequenceIndex == levelSequence.length) {
                           levelSequenceIndex = 0;
                        }
                        setDrawLocked(true);
                        saveGame();
                        setDrawLocked(false);
                        gameState = 5;
                     }
                  }
                  // A lost life replays the level: state 5 reloads it because reloadLevelFlag is
                  // still true.
                  if (levelLostFlag && (keyActionSaved == 9 || keyActionSaved == 10 || keyActionSaved == 11)) {
                     gameState = 5;
                     keyActionSaved = 0;
                  }
                  if (gameOverFlag && (keyActionSaved == 9 || keyActionSaved == 10 || keyActionSaved == 11)) {
                     if (scoreText == null) {
                        if (currentScore >= bestScore) {
                           bestScore = currentScore;
                           buildScoreText(50);
                        } else {
                           buildScoreText(49);
                        }
                     } else {
                        hasSavedGame = false;
                        reloadLevelFlag = true;
                        levelNumber = 1;
                        setDrawLocked(true);
                        saveGame();
                        setDrawLocked(false);
                        gameState = 3;
                     }
                     keyActionSaved = 0;
                  }
                  // The camera absorbs the player's screen motion so the player stays in place on
                  // screen, and scrollCamera below recentres the view gradually.
                  int oldScreenX = playerScreenX;
                  int oldScreenY = playerScreenY;
                  // The simulation step is twice the frame time and capped at 255 inside
                  // updatePlayer and updateEnemies: a 50 ms frame gives 100.
                  updatePlayer(delta << 1);
                  int shiftX = oldScreenX - playerScreenX;
                  int shiftY = oldScreenY - playerScreenY;
                  cameraFixedX += shiftX << 8;
                  cameraOffsetX = cameraFixedX >> 8;
                  cameraFixedY += shiftY << 8;
                  cameraOffsetY = cameraFixedY >> 8;
                  if (powerUpTimer > 0 && (powerUpTimer -= delta) <= 0) {
                     powerUpTimer = 0;
                     powerUpKind = 0;
                  }
                  updateEnemies(delta << 1);
                  computeCameraBounds();
                  if (hurtTimer > 0 && (hurtTimer -= delta) < 0) {
                     hurtTimer = 0;
                  }
                  // Only type 1 levels count down; reaching 0 costs a life like a fatal hazard.
                  if (!levelFinished && !gameOverFlag && !levelLostFlag && levelType == 1) {
                     displaySeconds = levelTimer >> 10;
                     if ((levelTimer -= delta) <= 0) {
                        levelTimer = 0;
                        livesCount--;
                        drawHud(6);
                        if (livesCount > 0) {
                           levelLostFlag = true;
                        } else {
                           gameOverFlag = true;
                        }
                        playSound(0);
                     }
                     // The timer is redrawn only when the displayed second changes.
                     if (levelTimer >> 10 != displaySeconds) {
                        drawHud(2);
                     }
                  }
                  // Every 16 frame ticks the exit is assumed open and then shut again while a
                  // required object is still alive.
                  if ((frameTick & 0xf) == 0 && !exitOpen) {
                     exitOpen = true;
                     switch (levelType) {
                        case 3:
                        case 4:
                           for (int i = 0; i < 20; i++) {
                              if (enemyAlive[i] > 0 && (enemyKinds[i] == 6 || enemyKinds[i] == 13)) {
                                 exitOpen = false;
                                 break;
                              }
                           }
                           break;
                        case 5:
                           for (int i = 0; i < 20; i++) {
                              if (enemyAlive[i] > 0 && enemyKinds[i] == 2) {
                                 exitOpen = false;
                                 break;
                              }
                           }
                           break;
                        default:
                           break;
                     }
                  }
                  // Eight passes with growing dead zones: the farther the player is off centre,
                  // the more passes move the camera, each by delta × 4 / 256 pixels.
                  for (int i = 0; i < 8; i++) {
                     scrollCamera(i, delta << 2);
                  }
                  if (bannerTimer < 6000) {
                     bannerTimer += delta;
                  }
               }
               break;
            }
            // Asks whether to enable sound, where 0, the select key, means yes, then fades out and
            // moves to the first splash image.
            case 11:
               if (!isFading()) {
                  if (showMessageMenu(textTable[15], null) == 0) {
                     soundEnabled = true;
                     musicEnabled = true;
                  } else {
                     soundEnabled = false;
                     musicEnabled = false;
                  }
                  startFade(0);
               }
               updateFade(delta);
               if (fadeResult() == 0) {
                  gameState = 13;
                  backgroundImage = loadImage("/t.png", -1, 0, 0);
                  waitTimer = 3500;
                  startFadeIn();
               }
               break;
            case 13:
               waitTimer -= delta;
               // A splash ends after its time or on a select key, fading out before the next image
               // fades in.
               if (!isFading() && (waitTimer <= 0 || keyActionSaved == 11 || keyActionSaved == 10
                     || keyActionSaved == 9)) {
                  keyActionSaved = 0;
                  startFade(0);
               }
               updateFade(delta);
               if (fadeResult() == 0) {
                  gameState = 14;
                  backgroundImage = loadImage("/n.png", -1, 0, 0);
                  waitTimer = 3500;
                  startFadeIn();
               }
               break;
            case 14:
               waitTimer -= delta;
               if (!isFading() && (waitTimer <= 0 || keyActionSaved == 11 || keyActionSaved == 10
                     || keyActionSaved == 9)) {
                  keyActionSaved = 0;
                  startFade(0);
               }
               updateFade(delta);
               if (fadeResult() == 0) {
                  // The title then waits 5250 ms before its menu opens on its own.
                  waitTimer = 5250;
                  gameState = 3;
                  backgroundImage = null;
                  startFadeIn();
               }
               break;
            // Ending: shows its image, plays sound 6 and the closing text, then waits in state 17.
            case 16:
               setDrawLocked(true);
               backgroundImage = loadImage("/e.png", -1, 0, 0);
               setDrawLocked(false);
               gameState = 17;
               playSound(6);
               showTextDialog(46);
               keyActionSaved = 0;
               break;
            // Any key reloads progress, now reset to level 1, and returns to the title.
            case 17:
               if (keyActionSaved != 0) {
                  loadGame();
                  hasSavedGame = false;
                  reloadLevelFlag = true;
                  gameState = 3;
                  keyActionSaved = 0;
               }
               break;
            default:
               break;
         }
         repaintNow();
         long afterPaint;
         int sleepTime;
         // Sleeps for the rest of a 50 ms frame plus the previous frame's error: 20 ms of work
         // with lastFrameDelta -4 gives 50 - 20 - 4 = 26 ms.
         if ((sleepTime = 50 - (int) ((afterPaint = System.currentTimeMillis()) - frameStartTime)
               + lastFrameDelta) > 0) {
            throttle(sleepTime);
         } else {
            Thread.yield();
         }
         long frameEnd;
         delta = (int) ((frameEnd = System.currentTimeMillis()) - frameStartTime);
         // Pause requests are handled between frames, after delta has been measured.
         if (pauseRequested && Thread.currentThread() == gameThread) {
            pauseGame();
         }
         lastFrameDelta = (int) (sleepTime - (frameEnd - afterPaint));
         totalPlayTime += delta;
         playTime += delta;
      }
   }

   /**
    * Draws the screen of the current state, or of the interrupted state under a menu (4) or dialog
    * (12), then the overlays. paintBusy stops a second paint from starting while one runs.
    */
   public final synchronized void paint(Graphics graphics) {
      if (paintBusy > 1) {
         return;
      }
      paintBusy = 2;
      currentGraphics = graphics;
      // The clip the system passes in becomes the text clip for every drawText call in this paint.
      savedClipX = graphics.getClipX();
      savedClipY = graphics.getClipY();
      savedClipWidth = graphics.getClipWidth();
      savedClipHeight = graphics.getClipHeight();
      displayState = gameState;
      if (gameState == 4 || gameState == 12) {
         displayState = savedMode;
      }
      switch (displayState) {
         case 1:
         case 6:
            clearScreen();
            if (displayState == 6) {
               // The intro title is laid out above the loading bar while a level loads.
               drawLayoutText(screenWidth >> 1, 4, 16711935, 9, textTable[titleIndex], introLayout);
            }
            if (!transitionActive) {
               // Loading bar: 12 cells of barCellWidth, with the current step brighter.
               int barY = screenHeight - (screenHeight >> 3);
               if (textTable != null) {
                  drawText(0, textTable[0], 0, textTable[0].length,
                        screenWidth - (screenWidth - 12 * barCellWidth - 4 >> 1)
                              - measureText(0, textTable[0], 0, textTable[0].length),
                        barY - 3 - lineHeight(0));
               }
               // Cells up to the current step are filled, and the newest one in a brighter colour.
               for (int i = 0; i < stepIndex; i++) {
                  if (i == stepIndex - 1) {
                     graphics.setColor(10807538);
                  } else {
                     graphics.setColor(5618636);
                  }
                  graphics.fillRect((screenWidth - 12 * barCellWidth >> 1) + i * barCellWidth, barY + 2, barCellWidth, 3);
               }
               graphics.setColor(2119776);
               graphics.drawRect(screenWidth - 12 * barCellWidth - 4 >> 1, barY, 12 * barCellWidth + 3, 6);
               drawTransition();
               break;
            }
            // Once loading has finished, a prompt replaces the bar.
            if (textTable != null) {
               drawText(0, textTable[52], 0, textTable[52].length,
                     screenWidth - measureText(0, textTable[52], 0, textTable[52].length) >> 1,
                     screenHeight - (screenHeight >> 3) - 3 - lineHeight(0));
            }
            break;
         case 2:
            if (backgroundImage == null) {
               clearScreen();
            } else {
               graphics.drawImage(backgroundImage, 0, 0, 20);
            }
            if (overlayImage != null) {
               graphics.drawImage(overlayImage, screenWidth >> 1, screenHeight >> 1, 3);
            }
            drawTransition();
            break;
         case 7: {
            clearScreen();
            // Picks the wall image nearest the angle: 94 degrees with 10-degree frames gives (94 +
            // 5) × 36 / 360 = 9, the 90-degree image.
            int halfStep = rotationSteps / rotationFrames >> 1;
            int frameIndex = ((cameraAngle >> 8) + halfStep) % rotationSteps * rotationFrames / rotationSteps;
            for (int tileX = 0; tileX < mapWidth; tileX++) {
               for (int tileY = 0; tileY < mapHeight; tileY++) {
                  int cell;
                  // Only walls are drawn; open cells of 8 or more leave the background showing.
                  if ((cell = getMapCell(tileX, tileY)) < 8) {
                     int localX = tileX - cameraTileX << 3;
                     int localY = tileY - cameraTileY << 3;
                     // Rotates the tile centre about the camera tile, the same transform used for
                     // the player and objects.
                     int drawX = screenCenterX + (cosAngle * (localX + 4) - sinAngle * (localY + 4) >> 8);
                     int drawY = 14 + screenCenterY + (cosAngle * (localY + 4) + sinAngle * (localX + 4) >> 8);
                     // Tiles wholly outside the visible area, including the HUD strip, are
                     // skipped.
                     if (drawX + cameraOffsetX > -8 && drawX + cameraOffsetX < screenWidth + 8
                           && drawY + cameraOffsetY > 6 && drawY + cameraOffsetY < screenHeight + 8) {
                        graphics.drawImage(rotatedFrames[cell][frameIndex], drawX + cameraOffsetX,
                              drawY + cameraOffsetY, 3);
                     }
                  }
               }
            }
            // Teleporters are drawn before the player, so the player appears on top of them.
            for (int i = 0; i < 20; i++) {
               if (enemyAlive[i] > 0 && enemyKinds[i] == 7) {
                  int animFrame = animationFrames[enemyKinds[i]][enemyAnimTimers[i] >> 8];
                  tileSprite.draw(graphics, enemyScreenX[i] + cameraOffsetX, 14 + enemyScreenY[i] + cameraOffsetY,
                        animFrame & 7, animFrame >> 3, true);
               }
            }
            if (!gameOverFlag && !levelLostFlag && powerUpKind != 10) {
               if (!levelFinished) {
                  int animFrame = animationFrames[0][playerAnimTime >> 8];
                  tileSprite.draw(graphics, playerScreenX + cameraOffsetX, 14 + playerScreenY + cameraOffsetY,
                        animFrame & 7, animFrame >> 3, true);
               }
            } else {
               tileSprite.draw(graphics, playerScreenX + cameraOffsetX, 14 + playerScreenY + cameraOffsetY, 7, 1,
                     true);
            }
            for (int i = 0; i < 20; i++) {
               if (enemyAlive[i] > 0 && enemyKinds[i] != 7) {
                  int animFrame = animationFrames[enemyKinds[i]][enemyAnimTimers[i] >> 8];
                  tileSprite.draw(graphics, enemyScreenX[i] + cameraOffsetX, 14 + enemyScreenY[i] + cameraOffsetY,
                        animFrame & 7, animFrame >> 3, true);
               }
            }
            // The play-frame image goes over the maze, followed by the HUD strip.
            graphics.drawImage(backgroundImage, 0, 0, 20);
            graphics.drawImage(hudImage, 0, 0, 20);
            if (levelType == 3 || levelType == 4) {
               boolean hasKey = false;
               boolean hasSecondKey = false;
               for (int i = 0; i < 20; i++) {
                  if (enemyAlive[i] > 0 && enemyKinds[i] == 6) {
                     hasKey = true;
                  }
                  if (enemyAlive[i] > 0 && enemyKinds[i] == 13) {
                     hasSecondKey = true;
                  }
               }
               if (hasKey) {
                  tileSprite.draw(graphics, screenWidth - 8 - 3, 7, 4, 4, false);
               }
               if (hasSecondKey) {
                  if (hasKey) {
                     tileSprite.draw(graphics, screenWidth - 8 - 8 - 2 - 3, 7, 7, 3, false);
                  } else {
                     tileSprite.draw(graphics, screenWidth - 8 - 3, 7, 7, 3, false);
                  }
               }
            }
            int shake = 0;
            if (hurtTimer > 0) {
               // Shifts the bonus image by 0 or 2 pixels depending on the parity of the remaining
               // hurt time.
               shake = (hurtTimer & 1) << 1;
            }
            graphics.drawImage(bonusImage, screenWidth + shake, screenHeight, 40);
            if (arrowVisible) {
               // The arrow points along the larger of the half distances from the player to the
               // exit and is clamped to the screen edge.
               int arrowDx = playerScreenX - targetX >> 1;
               int arrowDy = playerScreenY - targetY >> 1;
               Graphics arrowGraphics = currentGraphics;
               int arrowFrame;
               // Arrow frames cycle 0, 1, 2, 1 every two frame ticks.
               if ((arrowFrame = frameTick >> 1 & 3) == 3) {
                  arrowFrame = 1;
               }
               if (absInt(arrowDx) > absInt(arrowDy)) {
                  int arrowY;
                  if ((arrowY = playerScreenY + cameraOffsetY - arrowDy) < 18) {
                     arrowY = 18;
                  }
                  if (arrowY > screenHeight - 4) {
                     arrowY = screenHeight - 4;
                  }
                  if (arrowDx > 0) {
                     arrowSprite.draw(arrowGraphics, 4, arrowY, 0, arrowFrame, true);
                  } else {
                     arrowSprite.draw(arrowGraphics, screenWidth - 4, arrowY, 1, arrowFrame, true);
                  }
               } else {
                  int arrowX;
                  if ((arrowX = playerScreenX + cameraOffsetX - arrowDx) < 4) {
                     arrowX = 4;
                  }
                  if (arrowX > screenWidth - 4) {
                     arrowX = screenWidth - 4;
                  }
                  if (arrowDy > 0) {
                     arrowSprite.draw(arrowGraphics, arrowX, 18, 2, arrowFrame, true);
                  } else {
                     arrowSprite.draw(arrowGraphics, arrowX, screenHeight - 4, 3, arrowFrame, true);
                  }
               }
            }
            if (!levelFinished && !levelLostFlag && !gameOverFlag) {
               if (helpVisible) {
                  int boxY = screenHeight >> 1;
                  graphics.setColor(16777215);
                  graphics.fillRect(0, boxY, screenWidth, lineHeight(0) + 10);
                  scrollSprite.draw(graphics, 0, boxY - 1 - 8 + 1, 0, 0, false);
                  scrollSprite.draw(graphics, 0, boxY + lineHeight(0) + 10 - 1, 0, 1, false);
                  drawText(0, textTable[27], 0, textTable[27].length,
                        screenWidth - measureText(0, textTable[27], 0, textTable[27].length) >> 1, boxY + 4);
               }
            } else {
               int boxHeight;
               if (scoreText != null) {
                  boxHeight = scoreLayout[6];
               } else if (gameOverFlag) {
                  boxHeight = gameOverLayout[6];
               } else if (levelLostFlag) {
                  boxHeight = lifeLostLayout[6];
               } else {
                  boxHeight = levelDoneLayout[6];
               }
               // The result box bobs by sinDeg(frameTick × 8) >> 4, about 15 pixels either way,
               // over a cycle of 45 frame ticks.
               int boxY = (screenHeight >> 1) + (sinDeg(frameTick << 3) >> 4) - (boxHeight >> 1);
               graphics.setColor(16777215);
               graphics.fillRect(0, boxY, screenWidth, boxHeight + 6);
               scrollSprite.draw(graphics, 0, boxY - 1 - 8 + 1, 0, 0, false);
               scrollSprite.draw(graphics, 0, boxY + boxHeight + 6 - 1, 0, 1, false);
               if (scoreText != null) {
                  drawLayoutText(screenWidth - scoreLayout[5] >> 1, boxY + 4, 16777215, 1, scoreText,
                        scoreLayout);
               } else if (gameOverFlag) {
                  drawLayoutText(screenWidth - gameOverLayout[5] >> 1, boxY + 4, 16777215, 1, textTable[14], gameOverLayout);
               } else if (levelLostFlag) {
                  drawLayoutText(screenWidth - lifeLostLayout[5] >> 1, boxY + 4, 16777215, 1, textTable[48], lifeLostLayout);
               } else {
                  drawLayoutText(screenWidth - levelDoneLayout[5] >> 1, boxY + 4, 16777215, 1, textTable[13], levelDoneLayout);
               }
            }
            // The banner rises one pixel every 128 ms up to a line height, holds, and sinks during
            // the last lineHeight × 128 ms: with a line height of 10 it is fully up after 1280 ms
            // and starts sinking after 4720.
            if (bannerTimer < 6000) {
               int bannerOffset = bannerTimer >> 7;
               int textHeight = lineHeight(0);
               if (bannerTimer > 6000 - (textHeight << 7)) {
                  bannerOffset = 6000 - bannerTimer >> 7;
               } else if (bannerTimer >> 7 > textHeight) {
                  bannerOffset = textHeight;
               }
               drawText(0, textTable[12], 0, textTable[12].length,
                     screenWidth - 2 - measureText(0, textTable[12], 0, textTable[12].length),
                     screenHeight - bannerOffset);
            }
            break;
         }
         case 11:
            clearScreen();
            drawTransition();
            break;
         case 13:
         case 14:
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (backgroundImage != null) {
               graphics.drawImage(backgroundImage, screenWidth >> 1, screenHeight >> 1, 3);
            }
            drawTransition();
            break;
         case 15: {
            // пауза
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(-1);
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            graphics.setFont(font);
            char[] pauseText = textTable[27];
            graphics.drawChars(pauseText, 0, pauseText.length,
                  screenWidth - font.charsWidth(pauseText, 0, pauseText.length) >> 1,
                  screenHeight - font.getHeight() >> 1, 20);
            break;
         }
         case 17:
            if (backgroundImage == null) {
               clearScreen();
               break;
            }
            graphics.drawImage(backgroundImage, 0, 0, 20);
            break;
         default:
            break;
      }

      // The menu is laid out on the first paint after initMenu and then drawn over the screen of
      // savedMode.
      if (gameState == 4 && menuItemText != null) {
         Graphics menuGraphics = currentGraphics;
         setTextClip(menuGraphics, 0, 0, screenWidth, screenHeight);
         int itemHeight = lineHeight(0) + 2;
         // A negative width requests a fresh layout from the measured items.
         if (menuWidth < 0) {
            if (menuScrollTop == 0) {
               menuScrollTop = screenHeight >> 1;
            }
            menuSpare = 0;
            menuHeight = 0;
            int itemWidth = 0;
            if (messageText != null) {
               menuHeight += messageMetrics[7];
               menuWidth = maxInt(menuWidth, messageMetrics[5]);
            }
            int visibleHeight = menuHeight;
            if (menuMode != 3) {
               for (int i = 0; i < menuItemCount; i++) {
                  char[] text = menuItemText[i];
                  int width = measureText(0, text, 0, text.length);
                  if (menuItemTypes[i] == 1) {
                     width += 14;
                  } else if (menuItemTypes[i] == 2) {
                     width += 36;
                  }
                  menuWidth = maxInt(menuWidth, width);
                  itemWidth = maxInt(itemWidth, width);
                  // Rows are counted as visible while they fit within menuScrollTop, with at least
                  // 3 rows, or all rows when there are fewer.
                  if ((menuHeight += itemHeight + 1) <= menuScrollTop
                        || visibleItemCount < 3 && visibleItemCount < menuColumns) {
                     visibleHeight = menuHeight;
                     visibleItemCount = i + 1;
                  }
               }
               menuWidth += 10;
               itemWidth += 10;
            }
            switch (menuMode) {
               case 1:
                  if (menuColumns > 1) {
                     if (messageText != null) {
                        menuHeight -= messageMetrics[7];
                     }
                     // Column split for mode 1: a 176-pixel screen with 60-pixel items gives 2
                     // columns, so 5 items become columns of 3, which still needs 2 columns.
                     menuColumnCount = maxInt(1, screenWidth / itemWidth);
                     menuColumns = (menuItemCount + menuColumnCount - 1) / menuColumnCount;
                     menuColumnCount = (menuItemCount + menuColumns - 1) / menuColumns;
                     int columnsWidth = itemWidth * menuColumnCount;
                     menuWidth = maxInt(columnsWidth, menuWidth);
                     menuWidth = minInt(menuWidth + 20, screenWidth);
                     menuItemOffsetX = maxInt((menuWidth - columnsWidth >> 1) - 10, -4);
                     menuHeight = menuHeight * menuColumns / menuItemCount;
                     if (messageText != null) {
                        menuHeight += messageMetrics[7];
                     }
                     break;
                  }
               default:
                  menuWidth = minInt(menuWidth + 20, screenWidth);
                  menuItemOffsetX = maxInt((menuWidth - itemWidth >> 1) - 10, -4);
                  break;
               case 3:
                  menuColumns = 1;
               case 2:
                  menuWidth = minInt(menuWidth + 10, screenWidth);
                  break;
            }
            if (visibleItemCount == 0) {
               visibleItemCount = menuColumns;
            }
            if (menuColumns > visibleItemCount) {
               menuWidth = minInt(menuWidth, screenWidth);
               menuHeight = visibleHeight;
            }
            // Centres the box horizontally, and its height is capped at the screen height.
            menuX = screenWidth - menuWidth >> 1;
            menuHeight = minInt(menuHeight + 10, screenHeight);
         }
         menuY = screenHeight - menuHeight >> 1;
         switch (menuMode) {
            case 3:
               menuGraphics.setColor(16777215);
               if (savedMode == 2) {
                  menuGraphics.fillRect(0, screenHeight >> 1, screenWidth, menuHeight);
                  menuGraphics.fillRect(0, screenHeight - itemHeight, screenWidth, itemHeight);
                  scrollSprite.draw(menuGraphics, 0, (screenHeight >> 1) + 1 + menuHeight - 3 + 2 - 1, 0, 1, false);
                  scrollSprite.draw(menuGraphics, 0, screenHeight - itemHeight - 8 + 1, 0, 0, false);
                  if (messageMetrics[2] != messageMetrics[0]) {
                     if (messageMetrics[4] <= messageMetrics[2] || (frameCounter >> 1 & 3) > 0) {
                        drawArrow(screenWidth - 2, (screenHeight >> 1) + messageMetrics[7] - 9, 0);
                     }
                     if (messageMetrics[4] < messageMetrics[0] && (frameCounter >> 1 & 3) <= 0) {
                        break;
                     }
                     drawArrow(screenWidth - 2, (screenHeight >> 1) + messageMetrics[7] - 3, 1);
                  }
                  break;
               }
               menuGraphics.fillRect(0, menuY - 2, screenWidth, menuHeight + 2);
               menuGraphics.fillRect(0, screenHeight - itemHeight, screenWidth, itemHeight);
               scrollSprite.draw(menuGraphics, 0, menuY + 1 - 3 - 8 + 1, 0, 0, false);
               scrollSprite.draw(menuGraphics, 0, menuY + 1 + menuHeight - 3 + 2 - 1, 0, 1, false);
               scrollSprite.draw(menuGraphics, 0, screenHeight - itemHeight - 8 + 1, 0, 0, false);
               if (messageMetrics[2] != messageMetrics[0]) {
                  if (messageMetrics[4] <= messageMetrics[2] || (frameCounter >> 1 & 3) > 0) {
                     drawArrow(screenWidth - 2,
                           (screenHeight >> 1) - (messageMetrics[7] >> 1) - 3 + messageMetrics[7] - 9, 0);
                  }
                  if (messageMetrics[4] < messageMetrics[0] && (frameCounter >> 1 & 3) <= 0) {
                     break;
                  }
                  drawArrow(screenWidth - 2,
                        (screenHeight >> 1) - (messageMetrics[7] >> 1) - 3 + messageMetrics[7] - 3, 1);
               }
               break;
            default:
               break;
         }
         if (messageText != null) {
            if (menuMode != 3) {
               int font = messageMetrics[12];
               fontColors[font] = -1346;
               currentGraphics.setColor(0xff0000 | overlayAlpha);
               menuGraphics.fillRect(menuX + 2, menuY + 2, menuWidth - 4, messageMetrics[7] + 2);
               currentGraphics.setColor(0x70785 | overlayAlpha);
               menuGraphics.drawRect(menuX + 2, menuY + 2, menuWidth - 4, messageMetrics[7] + 2);
               int savedColor = colorTable[font];
               colorTable[font] = Integer.MIN_VALUE;
               drawLayoutText(menuX + (menuWidth >> 1), menuY + 5, 16711935, 9, messageText, messageMetrics);
               colorTable[font] = savedColor;
            } else {
               int font = messageMetrics[12];
               fontColors[font] = -1282;
               if (savedMode == 2) {
                  drawLayoutText(screenWidth >> 1, screenHeight >> 1, 16711935, 9, messageText, messageMetrics);
               } else {
                  drawLayoutText(screenWidth >> 1, menuY + 5, 16711935, 9, messageText, messageMetrics);
               }
            }
            menuY += messageMetrics[7];
         }
         int rowY = 0;
         if (menuColumnCount == 0) {
            menuColumnCount = 1;
         }
         int columnWidth;
         int columnX = -(columnWidth = (menuWidth - 5) / menuColumnCount);
         // Scrolls the row window so the selection stays visible.
         if (cursorColumn >= menuScrollOffset + visibleItemCount) {
            menuScrollOffset = cursorColumn - visibleItemCount + 1;
         } else if (menuScrollOffset > cursorColumn) {
            menuScrollOffset = cursorColumn;
         }
         int row = 0;
         for (int i = 0; i < menuItemCount; i++) {
            if (i % menuColumns == 0) {
               row = 0;
               rowY = 0;
               columnX += columnWidth;
            }
            row++;
            // Only rows inside the scroll window are drawn.
            if (row - 1 >= menuScrollOffset && row <= menuScrollOffset + visibleItemCount) {
               char[] text = menuItemText[i];
               int textX = menuX + 5 + columnX + menuItemOffsetX;
               int textY = menuY + 5 + rowY;
               switch (menuMode) {
                  case 2:
                     textX += columnWidth - measureText(0, text, 0, text.length) >> 1;
                     break;
                  case 3:
                     textY = screenHeight - lineHeight(0) - 2;
                     columnWidth = measureText(0, text, 0, text.length) + 4;
                     // In mode 3 the first item sits at the bottom-left corner and the second is
                     // right-aligned at the bottom-right.
                     textX = i * (screenWidth - columnWidth) + 2;
                     break;
                  default:
                     break;
               }
               if (i == selectedItem && menuMode != 3) {
                  int textWidth = measureText(0, menuItemText[i], 0, menuItemText[i].length);
                  int available = menuWidth + menuX - (textX + 10) - 3 - (menuColumns > visibleItemCount ? 8 : 0);
                  if (textWidth > available && menuWidth == screenWidth && menuColumnCount == 1) {
                     // An overlong selected label bounces back and forth when the menu spans the
                     // screen in a single column.
                     if ((cursorOffset += cursorDirection) > textWidth - available + 5 || cursorOffset <= -5) {
                        cursorDirection = -cursorDirection;
                     }
                  } else {
                     cursorOffset = 0;
                  }
               }
               fontColors[0] = -1282;
               currentGraphics.setColor(-1282);
               rowY += itemHeight + 1;
               menuGraphics.setClip(0, 0, screenWidth, screenHeight);
               int labelWidth = 0;
               int labelX = 0;
               if (menuMode != 3) {
                  // Outside mode 3 only the selected item is drawn, centred on the screen's middle
                  // row between brackets that wobble by up to about 4 pixels.
                  menuY = (screenHeight >> 1) - (lineHeight(0) >> 1);
                  if (i == selectedItem && cursorVisible) {
                     int totalWidth = labelWidth = measureText(0, text, 0, text.length);
                     if (menuItemTypes[i] == 1) {
                        totalWidth += minInt(itemHeight, 12) - 2 + 6;
                     } else if (menuItemTypes[i] == 2) {
                        totalWidth += 36;
                     }
                     labelX = screenWidth - totalWidth >> 1;
                     int bracketWidth = measureText(0, parenChars, 0, 1);
                     int wobble = sinDeg(frameCounter) >> 6;
                     drawText(0, parenChars, 0, 1, (screenWidth - menuWidth >> 1) - bracketWidth + wobble, menuY + 1);
                     drawText(0, parenChars, 1, 1, (screenWidth - menuWidth >> 1) + menuWidth - wobble, menuY + 1);
                     drawText(0, text, 0, text.length, labelX, menuY + 1);
                  }
               } else if (i != selectedItem || cursorVisible) {
                  drawText(0, text, 0, text.length,
                        textX + (menuMode != 3 ? 10 : 0) - (i == selectedItem ? cursorOffset : 0), textY + 1);
               }
               menuGraphics.setClip(0, 0, screenWidth, screenHeight);
               // Check-box size from the row height: 12 gives a 9-pixel box offset by 1.
               int boxSize = maxInt(itemHeight, 9) - 3;
               int boxOffset = maxInt(itemHeight - boxSize, 0) >> 1;
               if (i == selectedItem && cursorVisible) {
                  menuGraphics.setColor(11830964);
                  switch (menuItemTypes[i]) {
                     case 1: {
                        int boxX = labelX + 6 + labelWidth;
                        menuGraphics.drawRect(boxX, menuY + 1 + boxOffset, boxSize, boxSize);
                        if (menuItemValues[i] != 0) {
                           menuGraphics.drawLine(boxX + 2, menuY + 1 + 2 + boxOffset, boxX - 2 + boxSize,
                                 menuY + 1 - 2 + boxSize + boxOffset);
                           menuGraphics.drawLine(boxX + 2, menuY + 1 - 2 + boxSize + boxOffset, boxX - 2 + boxSize,
                                 menuY + 1 + 2 + boxOffset);
                        }
                        break;
                     }
                     case 2: {
                        int boxX = labelX + 6 + labelWidth;
                        menuGraphics.drawRect(boxX, menuY + 1 + boxOffset, 30, boxSize);
                        short value = menuItemValues[i];
                        int max = menuItemMin[i] >> 16;
                        short min = (short) menuItemMin[i];
                        // The slider fill is 27 pixels at the maximum: a value of 50 in 0 to 100
                        // fills 27 × 50 / 100 = 13.
                        int fill = 27 * (value - min) / (max - min);
                        menuGraphics.fillRect(boxX + 2, menuY + 1 + 2 + boxOffset, fill, boxSize - 3);
                        break;
                     }
                     default:
                        break;
                  }
               }
            }
         }
      }
      // Dialog box: the clip is opened wide first because the menu code and drawText may have left
      // a narrower one.
      if (gameState == 12) {
         Graphics dialogGraphics = currentGraphics;
         currentGraphics.setClip(-100, -100, 1000, 1000);
         dialogGraphics.setColor(16777215);
         // Over the title screen (savedMode 2) the box hangs from the middle of the screen;
         // otherwise it is centred on it.
         if (savedMode == 2) {
            dialogGraphics.fillRect(0, screenHeight >> 1, screenWidth, messageMetrics[7] + 2);
            scrollSprite.draw(dialogGraphics, 0, (screenHeight >> 1) + messageMetrics[7] + 2 - 1, 0, 1, false);
            if (messageMetrics[2] != messageMetrics[0]) {
               if (messageMetrics[4] <= messageMetrics[2] || (frameCounter >> 1 & 3) > 0) {
                  drawArrow(screenWidth - 2, (screenHeight >> 1) + messageMetrics[7] - 9, 0);
               }
               if (messageMetrics[4] >= messageMetrics[0] || (frameCounter >> 1 & 3) > 0) {
                  drawArrow(screenWidth - 2, (screenHeight >> 1) + messageMetrics[7] - 3, 1);
               }
            }
            fontColors[0] = -1282;
            drawLayoutText(menuX, (screenHeight >> 1) + (messageMetrics[7] >> 1) - 2, 16711935, 41, messageText,
                  messageMetrics);
         } else {
            dialogGraphics.fillRect(0, (screenHeight >> 1) - (messageMetrics[7] >> 1) - 3, screenWidth,
                  messageMetrics[7] + 5);
            scrollSprite.draw(dialogGraphics, 0, (screenHeight >> 1) - (messageMetrics[7] >> 1) - 3 - 8 + 1, 0, 0,
                  false);
            scrollSprite.draw(dialogGraphics, 0, (screenHeight >> 1) + (messageMetrics[7] >> 1) + 2 - 1, 0, 1,
                  false);
            if (messageMetrics[2] != messageMetrics[0]) {
               if (messageMetrics[4] <= messageMetrics[2] || (frameCounter >> 1 & 3) > 0) {
                  drawArrow(screenWidth - 2,
                        (screenHeight >> 1) - (messageMetrics[7] >> 1) - 3 + messageMetrics[7] - 9, 0);
               }
               if (messageMetrics[4] >= messageMetrics[0] || (frameCounter >> 1 & 3) > 0) {
                  drawArrow(screenWidth - 2,
                        (screenHeight >> 1) - (messageMetrics[7] >> 1) - 3 + messageMetrics[7] - 3, 1);
               }
            }
            fontColors[0] = -1282;
            drawLayoutText(menuX, screenHeight >> 1, 16711935, 41, messageText, messageMetrics);
         }
      }
      // The wait image covers everything while a load or save is in progress.
      if (drawLocked) {
         graphics.drawImage(waitImage, screenWidth >> 1, screenHeight >> 1, 3);
      }
      // Releasing the graphics reference here is what restricts the drawing helpers to paint.
      currentGraphics = null;
      paintBusy = 0;
   }

   /**
    * Fills the whole screen in one fixed colour before a state draws its content.
    */
   private static void clearScreen() {
      Graphics g = currentGraphics;
      g.setColor(16777215);
      g.fillRect(0, 0, screenWidth, screenHeight);
   }

   /**
    * Splits the score into three decimal digits, hundreds first: 257 gives 2, 5, 7; a thousands
    * digit is dropped.
    */
   private static void setScore(int score) {
      currentScore = score;
      int divisor = 1;
      for (int i = 2; i >= 0; i--) {
         scoreDigits[i] = currentScore / divisor % 10;
         divisor *= 10;
      }
   }

   /**
    * Shows or hides the wait image at once; unlocking resets both frame timers so a long load
    * isn't counted as frame time.
    */
   private static void setDrawLocked(boolean locked) {
      drawLocked = locked;
      repaintNow();
      if (!locked) {
         lastTickTime = frameStartTime = System.currentTimeMillis();
      }
   }

   // подставляет текущий и лучший счёт вместо "XXX" в тексте
   private static void buildScoreText(int textIndex) {
      setDrawLocked(true);
      // Works on a copy, so the shared text-table entry keeps its placeholders for the next use.
      scoreText = new char[textTable[textIndex].length];
      System.arraycopy(textTable[textIndex], 0, scoreText, 0, scoreText.length);
      boolean scoreWritten;
      // For entry 49 the first placeholder gets the current score and later ones the best; entry
      // 50 fills every placeholder with the best, which then equals the current score.
      if (textIndex == 49) {
         scoreWritten = false;
      } else {
         scoreWritten = true;
      }
      for (int i = 0; i < scoreText.length - 2; i++) {
         if (i < scoreText.length - 2 && scoreText[i] == 'X' && scoreText[i + 1] == 'X'
               && scoreText[i + 2] == 'X') {
            if (!scoreWritten) {
               scoreText[i] = (char) (48 + currentScore / 100);
               scoreText[i + 1] = (char) (48 + currentScore / 10 % 10);
               scoreText[i + 2] = (char) (48 + currentScore % 10);
               scoreWritten = true;
            } else {
               scoreText[i] = (char) (48 + bestScore / 100);
               scoreText[i + 1] = (char) (48 + bestScore / 10 % 10);
               scoreText[i + 2] = (char) (48 + bestScore % 10);
            }
         }
      }
      scoreLayout = layoutText(scoreText, '\0', screenWidth - 10, screenHeight - 25, 0, 2, true);
      setDrawLocked(false);
   }

   /**
    * Redraws one HUD piece into hudImage: 0 the whole strip, 1 the gauge, 2 the timer, 3 the
    * score, 4 the ammo count, 5 the key icons and 6 the lives. Each piece first repaints the
    * strip's background under its own clip, so only that piece changes.
    */
   private static void drawHud(int part) {
      switch (part) {
         case 0:
            setClipRect(hudGraphics, 0, 0, screenWidth, 14);
            hudGraphics.drawImage(backgroundImage, 0, 0, 20);
            return;
         case 1:
            setClipRect(hudGraphics, 4, -1, 19, 15);
            hudGraphics.drawImage(backgroundImage, 0, 0, 20);
            if (gaugeLevel > 0) {
               // The gauge image is shown up to gaugeLevel pixels wide, with a 2-pixel edge taken
               // from a shifted copy while the gauge is neither empty nor full.
               setClipRect(hudGraphics, 4, -1, gaugeLevel, 15);
               hudGraphics.drawImage(gaugeImage, 4, -1, 20);
            }
            if (gaugeLevel > 0 && gaugeLevel < 19) {
               setClipRect(hudGraphics, 4 + gaugeLevel, -1, 2, 15);
               hudGraphics.drawImage(gaugeImage, 4 + gaugeLevel - 19, 1 - (gaugeLevel >> 3), 20);
               return;
            }
            break;
         case 2: {
            setClipRect(hudGraphics, screenWidth >> 1, 7, screenWidth >> 1, 8);
            hudGraphics.drawImage(backgroundImage, 0, 0, 20);
            // Drawn right to left as m:ss: 75 seconds gives 5, then 1 (75 / 10 % 6), the separator
            // glyph 10, then 1 (75 / 60).
            int x = screenWidth - 8 + 1 - 3;
            int seconds = levelTimer >> 10;
            hudSprite.draw(hudGraphics, x, 7, seconds % 10, 0, false);
            x -= 7;
            hudSprite.draw(hudGraphics, x, 7, seconds / 10 % 6, 0, false);
            x -= 2;
            hudSprite.draw(hudGraphics, x, 7, 10, 0, false);
            x -= 9;
            hudSprite.draw(hudGraphics, x, 7, seconds / 60, 0, false);
            return;
         }
         case 3: {
            // Levels of type 0 and 2 draw the score 2 pixels lower than the others.
            if (levelType != 0 && levelType != 2) {
               setClipRect(hudGraphics, screenWidth >> 1, -1, screenWidth >> 1, 8);
               hudGraphics.drawImage(backgroundImage, 0, 0, 20);
               int x = screenWidth - 8 + 1 - 3;
               for (int i = 2; i >= 0; i--) {
                  hudSprite.draw(hudGraphics, x, -1, scoreDigits[i], 0, false);
                  x -= 7;
               }
               return;
            }
            setClipRect(hudGraphics, screenWidth >> 1, 1, screenWidth >> 1, 8);
            hudGraphics.drawImage(backgroundImage, 0, 0, 20);
            int x = screenWidth - 8 + 1 - 3;
            for (int i = 2; i >= 0; i--) {
               hudSprite.draw(hudGraphics, x, 1, scoreDigits[i], 0, false);
               x -= 7;
            }
            return;
         }
         case 4:
            setClipRect(hudGraphics, screenWidth >> 1, 7, screenWidth >> 1, 8);
            hudGraphics.drawImage(backgroundImage, 0, 0, 20);
            tileSprite.draw(hudGraphics, screenWidth - 8 + 1 - 3 - 8, 7, 7, 2, false);
            hudSprite.draw(hudGraphics, screenWidth - 8 + 1 - 3, 7, ammoCount, 0, false);
            return;
         case 5: {
            setClipRect(hudGraphics, screenWidth >> 1, 7, screenWidth >> 1, 13);
            hudGraphics.drawImage(backgroundImage, 0, 0, 20);
            boolean hasKey = false;
            boolean hasSecondKey = false;
            for (int i = 0; i < 20; i++) {
               if (enemyAlive[i] > 0 && enemyKinds[i] == 6) {
                  hasKey = true;
               }
               if (enemyAlive[i] > 0 && enemyKinds[i] == 13) {
                  hasSecondKey = true;
               }
            }
            if (hasKey) {
               tileSprite.draw(hudGraphics, screenWidth - 8 - 3, 7, 4, 4, false);
            }
            if (hasSecondKey) {
               if (hasKey) {
                  tileSprite.draw(hudGraphics, screenWidth - 8 - 8 - 2 - 3, 7, 7, 3, false);
                  return;
               }
               tileSprite.draw(hudGraphics, screenWidth - 8 - 3, 7, 7, 3, false);
            }
            break;
         }
         case 6:
            setClipRect(hudGraphics, 27, 0, 8, 14);
            hudGraphics.drawImage(backgroundImage, 0, 0, 20);
            hudSprite.draw(hudGraphics, 27, 1, livesCount, 0, false);
            return;
         default:
            break;
      }
   }

   /**
    * Moves the camera by speed (8.8 fixed point, 256 being one pixel) on each axis where the
    * player is beyond the dead zone, enlarged by 4 pixels per margin unit, and the map bounds
    * still allow it. Afterwards the camera eases back by speed / 8 if it has crossed a bound.
    */
   private static void scrollCamera(int margin, int speed) {
      if (speed > 256) {
         speed = 256;
      }
      int slackX = scrollSlackX + (margin << 2);
      int slackY = scrollSlackY + (margin << 2);
      if (playerScreenX + cameraOffsetX - screenCenterX + 4 < -slackX && -cameraOffsetX > cameraMinX) {
         cameraFixedX += speed;
         cameraOffsetX = cameraFixedX >> 8;
      }
      if (playerScreenX + cameraOffsetX - screenCenterX + 4 > slackX && -cameraOffsetX < cameraMaxX - screenWidth) {
         cameraFixedX -= speed;
         cameraOffsetX = cameraFixedX >> 8;
      }
      if (playerScreenY + cameraOffsetY - spriteOffsetY + 4 < -slackY && -cameraOffsetY > cameraMinY) {
         cameraFixedY += speed;
         cameraOffsetY = cameraFixedY >> 8;
      }
      if (playerScreenY + cameraOffsetY - spriteOffsetY + 4 > slackY
            && -cameraOffsetY < cameraMaxY - screenHeight + 14) {
         cameraFixedY -= speed;
         cameraOffsetY = cameraFixedY >> 8;
      }
      if (-cameraOffsetX < cameraMinX) {
         cameraFixedX -= speed >> 3;
         cameraOffsetX = cameraFixedX >> 8;
      }
      if (-cameraOffsetX > cameraMaxX - screenWidth) {
         cameraFixedX += speed >> 3;
         cameraOffsetX = cameraFixedX >> 8;
      }
      if (-cameraOffsetY < cameraMinY) {
         cameraFixedY -= speed >> 3;
         cameraOffsetY = cameraFixedY >> 8;
      }
      if (-cameraOffsetY > cameraMaxY - screenHeight + 14) {
         cameraFixedY += speed >> 3;
         cameraOffsetY = cameraFixedY >> 8;
      }
   }

   // границы повёрнутой карты на экране по её четырём углам
   private static void computeCameraBounds() {
      // The box starts at the screen centre, so it always contains it, and grows to take in the
      // centres of the four corner tiles.
      cameraMinX = screenCenterX;
      cameraMaxX = screenCenterX;
      cameraMinY = screenCenterY;
      cameraMaxY = screenCenterY;

      int localX = 0 - cameraTileX << 3;
      int localY = 0 - cameraTileY << 3;
      int cornerX = screenCenterX + (cosAngle * (localX + 4) - sinAngle * (localY + 4) >> 8);
      int cornerY = screenCenterY + (cosAngle * (localY + 4) + sinAngle * (localX + 4) >> 8);
      if (cornerX < cameraMinX) {
         cameraMinX = cornerX;
      }
      if (cornerX > cameraMaxX) {
         cameraMaxX = cornerX;
      }
      if (cornerY < cameraMinY) {
         cameraMinY = cornerY;
      }
      if (cornerY > cameraMaxY) {
         cameraMaxY = cornerY;
      }

      localX = mapWidth - 1 - cameraTileX << 3;
      localY = 0 - cameraTileY << 3;
      cornerX = screenCenterX + (cosAngle * (localX + 4) - sinAngle * (localY + 4) >> 8);
      cornerY = screenCenterY + (cosAngle * (localY + 4) + sinAngle * (localX + 4) >> 8);
      if (cornerX < cameraMinX) {
         cameraMinX = cornerX;
      }
      if (cornerX > cameraMaxX) {
         cameraMaxX = cornerX;
      }
      if (cornerY < cameraMinY) {
         cameraMinY = cornerY;
      }
      if (cornerY > cameraMaxY) {
         cameraMaxY = cornerY;
      }

      localX = 0 - cameraTileX << 3;
      localY = mapHeight - 1 - cameraTileY << 3;
      cornerX = screenCenterX + (cosAngle * (localX + 4) - sinAngle * (localY + 4) >> 8);
      cornerY = screenCenterY + (cosAngle * (localY + 4) + sinAngle * (localX + 4) >> 8);
      if (cornerX < cameraMinX) {
         cameraMinX = cornerX;
      }
      if (cornerX > cameraMaxX) {
         cameraMaxX = cornerX;
      }
      if (cornerY < cameraMinY) {
         cameraMinY = cornerY;
      }
      if (cornerY > cameraMaxY) {
         cameraMaxY = cornerY;
      }

      localX = mapWidth - 1 - cameraTileX << 3;
      localY = mapHeight - 1 - cameraTileY << 3;
      cornerX = screenCenterX + (cosAngle * (localX + 4) - sinAngle * (localY + 4) >> 8);
      cornerY = screenCenterY + (cosAngle * (localY + 4) + sinAngle * (localX + 4) >> 8);
      if (cornerX < cameraMinX) {
         cameraMinX = cornerX;
      }
      if (cornerX > cameraMaxX) {
         cameraMaxX = cornerX;
      }
      if (cornerY < cameraMinY) {
         cameraMinY = cornerY;
      }
      if (cornerY > cameraMaxY) {
         cameraMaxY = cornerY;
      }
   }

   /**
    * Columns outside the map and negative rows read as 0, which counts as wall.
    */
   private static int getMapCell(int x, int y) {
      if (x >= 0 && x < mapWidth && y >= 0) {
         return mapCells[x][y];
      }
      return 0;
   }

   /**
    * True when another live object is within 8 pixels on both axes of the position one step ahead
    * along both axes.
    */
   private static boolean isBlocked(int self, int x, int y, int stepX, int stepY) {
      for (int i = 0; i < 20; i++) {
         if (self != i && enemyAlive[i] > 0) {
            int otherX = enemyXs[i] >> 8;
            int otherY = enemyYs[i] >> 8;
            if (absInt(x + stepX - otherX) < 8 && absInt(y + stepY - otherY) < 8) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Moves every moving object by its own direction plus a drift along the camera's down vector,
    * resolves collisions with walls and other objects, updates screen positions and the exit
    * arrow, and applies the effects of touching the player. step is capped at 255.
    */
   private static void updateEnemies(int step) {
      if (step > 255) {
         step = 255;
      }
      for (int i = 0; i < 20; i++) {
         if (enemyAlive[i] > 0) {
            // Power-up 9 halts all object movement, but contacts and animation still run.
            if (movingKinds[enemyKinds[i]] && powerUpKind != 9) {
               int x = enemyXs[i] >> 8;
               int y = enemyYs[i] >> 8;
               int cellX = x + 4 >> 3;
               int cellY = y + 4 >> 3;
               if (turningKinds[enemyKinds[i]]) {
                  // Directions change only at grid points: a 1 in 4 chance of a random new one,
                  // then redrawn until it leads into an open cell; with all four neighbours walled
                  // in, the object keeps direction 4.
                  if ((x & 7) == 0 && (y & 7) == 0) {
                     if (randomBelow(4) == 0) {
                        enemyDirs[i] = randomBelow(4);
                     }
                     boolean settled;
                     do {
                        settled = true;
                        switch (enemyDirs[i]) {
                           case 0:
                              if (getMapCell(cellX - 1, cellY) < 8) {
                                 enemyDirs[i] = 4;
                                 settled = false;
                              }
                              break;
                           case 1:
                              if (getMapCell(cellX + 1, cellY) < 8) {
                                 enemyDirs[i] = 4;
                                 settled = false;
                              }
                              break;
                           case 2:
                              if (getMapCell(cellX, cellY - 1) < 8) {
                                 enemyDirs[i] = 4;
                                 settled = false;
                              }
                              break;
                           case 3:
                              if (getMapCell(cellX, cellY + 1) < 8) {
                                 enemyDirs[i] = 4;
                                 settled = false;
                              }
                              break;
                           default:
                              break;
                        }
                        if (!settled) {
                           enemyDirs[i] = randomBelow(4);
                           if (getMapCell(cellX - 1, cellY) < 8 && getMapCell(cellX + 1, cellY) < 8
                                 && getMapCell(cellX, cellY - 1) < 8 && getMapCell(cellX, cellY + 1) < 8) {
                              settled = true;
                              enemyDirs[i] = 4;
                           }
                        }
                     } while (!settled);
                  }
               } else {
                  enemyDirs[i] = 4;
               }
               int rightCell = x + 7 >> 3;
               int bottomCell = y + 7 >> 3;
               int leftCell = x >> 3;
               int topCell = y >> 3;
               int dx;
               int dy;
               // The drift follows the same vector as the player, scaled by the object's speed:
               // speed 256 gives the player's own drift.
               if (powerUpKind == 8) {
                  dx = -sinAngle * step * enemySpeeds[i] >> 16;
                  dy = -cosAngle * step * enemySpeeds[i] >> 16;
               } else {
                  dx = sinAngle * step * enemySpeeds[i] >> 16;
                  dy = cosAngle * step * enemySpeeds[i] >> 16;
               }
               switch (enemyDirs[i]) {
                  case 0:
                     dx -= step;
                     break;
                  case 1:
                     dx += step;
                     break;
                  case 2:
                     dy -= step;
                     break;
                  case 3:
                     dy += step;
                     break;
                  default:
                     // With no direction of its own, the drift is doubled.
                     dx <<= 1;
                     dy <<= 1;
                     break;
               }
               // Each axis is limited to step, one step per update.
               if (dx > step) {
                  dx = step;
               }
               if (dx < -step) {
                  dx = -step;
               }
               if (dy > step) {
                  dy = step;
               }
               if (dy < -step) {
                  dy = -step;
               }
               int stepX = -1;
               if (dx > 0) {
                  stepX = 1;
               }
               int stepY = -1;
               if (dy > 0) {
                  stepY = 1;
               }
               boolean moved = false;
               // Tries the dominant axis first and falls back to the other. A move is allowed when
               // either the column (or row) beyond the leading edge or the one beyond the trailing
               // edge is open on both edges, and no other object sits within reach.
               if (absInt(dx) > absInt(dy)) {
                  if (getMapCell(leftCell + stepX, bottomCell) >= 8 && getMapCell(leftCell + stepX, topCell) >= 8
                        || getMapCell(rightCell + stepX, bottomCell) >= 8
                              && getMapCell(rightCell + stepX, topCell) >= 8) {
                     if (!isBlocked(i, x, y, stepX, stepY)) {
                        enemyXs[i] += dx;
                        moved = true;
                     }
                  } else if ((getMapCell(rightCell, topCell + stepY) >= 8 && getMapCell(leftCell, topCell + stepY) >= 8
                        || getMapCell(rightCell, bottomCell + stepY) >= 8
                              && getMapCell(leftCell, bottomCell + stepY) >= 8)
                        && !isBlocked(i, x, y, stepX, stepY)) {
                     enemyYs[i] += dy;
                     moved = true;
                  }
               } else if (getMapCell(rightCell, topCell + stepY) >= 8 && getMapCell(leftCell, topCell + stepY) >= 8
                     || getMapCell(rightCell, bottomCell + stepY) >= 8
                           && getMapCell(leftCell, bottomCell + stepY) >= 8) {
                  if (!isBlocked(i, x, y, stepX, stepY)) {
                     enemyYs[i] += dy;
                     moved = true;
                  }
               } else if ((getMapCell(leftCell + stepX, bottomCell) >= 8 && getMapCell(leftCell + stepX, topCell) >= 8
                     || getMapCell(rightCell + stepX, bottomCell) >= 8 && getMapCell(rightCell + stepX, topCell) >= 8)
                     && !isBlocked(i, x, y, stepX, stepY)) {
                  enemyXs[i] += dx;
                  moved = true;
               }
               // An object that couldn't move drops its own direction.
               if (!moved) {
                  enemyDirs[i] = 4;
               }
            }
            int localX = (enemyXs[i] >> 8) - (cameraTileX << 3);
            int localY = (enemyYs[i] >> 8) - (cameraTileY << 3);
            enemyScreenX[i] = screenCenterX + (cosAngle * (localX + 4) - sinAngle * (localY + 4) >> 8);
            enemyScreenY[i] = screenCenterY + (cosAngle * (localY + 4) + sinAngle * (localX + 4) >> 8);
            // The kind-1 object drives the edge arrow, shown while its position lies off the
            // visible area.
            if (enemyKinds[i] == 1) {
               targetX = enemyScreenX[i];
               targetY = enemyScreenY[i];
               if (targetX + cameraOffsetX > 0 && targetX + cameraOffsetX < screenWidth
                     && targetY + cameraOffsetY > 0 && targetY + cameraOffsetY < screenHeight - 14) {
                  arrowVisible = false;
               } else {
                  arrowVisible = true;
               }
            }
            // Contacts apply only while the level is still running and the object is within 4
            // pixels of the player on both axes.
            if (!levelFinished && !gameOverFlag && !levelLostFlag && enemyXs[i] >> 8 > (playerX >> 8) - 4
                  && enemyXs[i] >> 8 < (playerX >> 8) + 4 && enemyYs[i] >> 8 > (playerY >> 8) - 4
                  && enemyYs[i] >> 8 < (playerY >> 8) + 4) {
               // The first contact with each kind except 13 shows its explanation dialog.
               if ((collectedFlags & 1 << enemyKinds[i]) == 0 && enemyKinds[i] != 13) {
                  collectedFlags |= 1 << enemyKinds[i];
                  showTextDialog(34 + enemyKinds[i] - 1);
               }
               switch (enemyKinds[i]) {
                  case 1:
                     // Touching the open exit finishes the level and adds twice the gauge to the
                     // score; while it is shut, the level's explanation shows once.
                     if (exitOpen) {
                        levelFinished = true;
                        setScore(currentScore + (gaugeLevel << 1));
                        drawHud(3);
                        playSound(3);
                        break;
                     }
                     if (!introShown) {
                        introShown = true;
                        showTextDialog(28 + levelType);
                     }
                     break;
                  case 2:
                     enemyAlive[i] = 0;
                     if (levelType == 5 && ammoCount > 0) {
                        ammoCount--;
                     }
                     // Collecting adds 3 to the gauge, and 18 or more snaps to the full 19.
                     if ((gaugeLevel += 3) >= 18) {
                        gaugeLevel = 19;
                     }
                     drawHud(1);
                     if (levelType == 5) {
                        drawHud(4);
                        drawHud(3);
                     }
                     playSound(1);
                     break;
                  case 3:
                     enemyAlive[i] = 0;
                     // Hazards take 2, 4 or 9 from the gauge by kind, or empty it on type 2
                     // levels; a gauge left at 1 or less costs a life.
                     if (levelType == 2) {
                        gaugeLevel = 0;
                     } else {
                        gaugeLevel -= 2;
                     }
                     if (gaugeLevel <= 1) {
                        gaugeLevel = 0;
                        livesCount--;
                        drawHud(6);
                        if (livesCount > 0) {
                           levelLostFlag = true;
                        } else {
                           gameOverFlag = true;
                        }
                        playSound(0);
                     } else {
                        playSound(2);
                     }
                     drawHud(1);
                     hurtTimer = 400;
                     break;
                  case 4:
                     enemyAlive[i] = 0;
                     if (levelType == 2) {
                        gaugeLevel = 0;
                     } else {
                        gaugeLevel -= 4;
                     }
                     if (gaugeLevel <= 1) {
                        gaugeLevel = 0;
                        livesCount--;
                        drawHud(6);
                        if (livesCount > 0) {
                           levelLostFlag = true;
                        } else {
                           gameOverFlag = true;
                        }
                        playSound(0);
                     } else {
                        playSound(2);
                     }
                     drawHud(1);
                     hurtTimer = 400;
                     break;
                  case 5:
                     enemyAlive[i] = 0;
                     if (levelType == 2) {
                        gaugeLevel = 0;
                     } else {
                        gaugeLevel -= 9;
                     }
                     if (gaugeLevel <= 1) {
                        gaugeLevel = 0;
                        livesCount--;
                        drawHud(6);
                        if (livesCount > 0) {
                           levelLostFlag = true;
                        } else {
                           gameOverFlag = true;
                        }
                        playSound(0);
                     } else {
                        playSound(2);
                     }
                     drawHud(1);
                     hurtTimer = 400;
                     break;
                  case 6:
                  case 13:
                     enemyAlive[i] = 0;
                     drawHud(5);
                     drawHud(3);
                     playSound(5);
                     break;
                  case 7:
                     // телепорт: игрок переносится ко второму такому же объекту
                     if (grabbedEnemy == -1) {
                        playSound(4);
                        grabbedEnemy = i;
                        int otherEnemy = -1;
                        for (int j = 0; j < 20; j++) {
                           if (i != j && enemyAlive[j] > 0 && enemyKinds[j] == 7) {
                              otherEnemy = j;
                           }
                        }
                        // Sends the player to the last other live teleporter found; with none,
                        // only the sound plays and grabbedEnemy holds this one.
                        if (otherEnemy > -1) {
                           grabbedEnemy = otherEnemy;
                           playerX = enemyXs[otherEnemy];
                           playerY = enemyYs[otherEnemy];
                           int playerLocalX = (playerX >> 8) - (cameraTileX << 3);
                           int playerLocalY = (playerY >> 8) - (cameraTileY << 3);
                           playerScreenX = screenCenterX
                                 + (cosAngle * (playerLocalX + 4) - sinAngle * (playerLocalY + 4) >> 8);
                           playerScreenY = screenCenterY
                                 + (cosAngle * (playerLocalY + 4) + sinAngle * (playerLocalX + 4) >> 8);
                        }
                     }
                     break;
                  case 8:
                  case 9:
                  case 10:
                  case 11:
                     powerUpKind = enemyKinds[i];
                     // Power-ups replace any active one and restart the timer with the new kind's
                     // duration.
                     powerUpTimer = powerUpDurations[powerUpKind - 8];
                     enemyAlive[i] = 0;
                     playSound(5);
                     break;
                  case 12:
                     enemyAlive[i] = 0;
                     livesCount++;
                     drawHud(6);
                     playSound(7);
                     break;
                  default:
                     break;
               }
            }
            // Objects other than teleporters start their animation now and then: only from an idle
            // timer, on frame-tick pairs that come round once in 16 for each slot (the slot
            // offsets them), and with a 1 in 4 chance; teleporters animate all the time.
            if (enemyKinds[i] != 7 && enemyAnimTimers[i] == 0 && ((frameTick >> 1) + i & 0xf) == 0
                  && randomBelow(4) == 0) {
               enemyAnimTimers[i] += step;
            } else if (enemyAnimTimers[i] > 0 || enemyKinds[i] == 7) {
               enemyAnimTimers[i] += step;
               if (enemyAnimTimers[i] >> 8 >= animationFrames[enemyKinds[i]].length) {
                  enemyAnimTimers[i] = 0;
               }
            }
         }
      }
   }

   /**
    * Turns the view from the held keys, then moves the player along the camera's down vector with
    * the same wall rules as objects, and starts the animation when the movement changes. step is
    * capped at 255.
    */
   private static void updatePlayer(int step) {
      if (step > 255) {
         step = 255;
      }
      if (!levelFinished && !gameOverFlag && !levelLostFlag && powerUpKind != 10) {
         int leftKey;
         int rightKey;
         if (powerUpKind == 11) {
            leftKey = 2;
            rightKey = 4;
         } else {
            leftKey = 4;
            rightKey = 2;
         }
         // Holding a turn key ramps turnSpeed by step / 2 per update; with neither key held it
         // eases back towards 0 at the same rate.
         if (currentKeyAction == leftKey) {
            if ((turnSpeed -= step >> 1) < -430) {
               turnSpeed = -430;
            }
         } else if (currentKeyAction != rightKey && turnSpeed < 0 && (turnSpeed += step >> 1) > 0) {
            turnSpeed = 0;
         }
         if (currentKeyAction == rightKey) {
            if ((turnSpeed += step >> 1) > 430) {
               turnSpeed = 430;
            }
         } else if (currentKeyAction != leftKey && turnSpeed > 0 && (turnSpeed -= step >> 1) < 0) {
            turnSpeed = 0;
         }
         if (turnSpeed != 0) {
            // The angle advances by turnSpeed × step / 32 in 1/256 degree: 430 with a step of 100
            // adds 1343, about 5.2 degrees per update.
            if ((cameraAngle += turnSpeed * step >> 5) < 0) {
               cameraAngle += 92160;
            }
            if (cameraAngle >= 92160) {
               cameraAngle -= 92160;
            }
         }
      }
      if (!levelFinished && powerUpKind != 10) {
         boolean turned = false;
         // Three movement passes per update, each with a fresh sine and cosine.
         for (int pass = 0; pass < 3; pass++) {
            int x = playerX >> 8;
            int y = playerY >> 8;
            int rightCell = x + 7 >> 3;
            int bottomCell = y + 7 >> 3;
            int leftCell = x >> 3;
            int topCell = y >> 3;
            sinAngle = sinDeg(cameraAngle >> 8);
            cosAngle = sinDeg((cameraAngle >> 8) + 90);
            int dx;
            int dy;
            if (powerUpKind == 8) {
               // At 90 degrees the sine is 254 and the cosine 0, so a step of 100 moves 254 × 100
               // >> 8 = 99, about 0.39 pixels, per pass.
               dx = -sinAngle * step >> 8;
               dy = -cosAngle * step >> 8;
            } else {
               dx = sinAngle * step >> 8;
               dy = cosAngle * step >> 8;
            }
            int stepX = -1;
            if (dx > 0) {
               stepX = 1;
            }
            int stepY = -1;
            if (dy > 0) {
               stepY = 1;
            }
            // The teleporter is released only once the player has moved 8 pixels or more away from
            // it.
            if (grabbedEnemy >= 0) {
               int grabbedX = enemyXs[grabbedEnemy] >> 8;
               int grabbedY = enemyYs[grabbedEnemy] >> 8;
               if (!(absInt(x - grabbedX) < 8 && absInt(y - grabbedY) < 8)) {
                  grabbedEnemy = -1;
               }
            }
            if (absInt(dx) > absInt(dy)) {
               if (getMapCell(leftCell + stepX, bottomCell) >= 8 && getMapCell(leftCell + stepX, topCell) >= 8
                     || getMapCell(rightCell + stepX, bottomCell) >= 8 && getMapCell(rightCell + stepX, topCell) >= 8) {
                  playerX += dx;
                  lastDeltaX = dx;
                  if (lastDeltaY != 0) {
                     turned = true;
                  }
                  lastDeltaY = 0;
               } else if (getMapCell(rightCell, topCell + stepY) >= 8 && getMapCell(leftCell, topCell + stepY) >= 8
                     || getMapCell(rightCell, bottomCell + stepY) >= 8
                           && getMapCell(leftCell, bottomCell + stepY) >= 8) {
                  playerY += dy;
                  lastDeltaY = dy;
                  if (lastDeltaX != 0) {
                     turned = true;
                  }
                  lastDeltaX = 0;
               } else {
                  if (lastDeltaX != 0 || lastDeltaY != 0) {
                     turned = true;
                  }
                  lastDeltaX = 0;
                  lastDeltaY = 0;
               }
            } else if (getMapCell(rightCell, topCell + stepY) >= 8 && getMapCell(leftCell, topCell + stepY) >= 8
                  || getMapCell(rightCell, bottomCell + stepY) >= 8 && getMapCell(leftCell, bottomCell + stepY) >= 8) {
               playerY += dy;
               lastDeltaY = dy;
               if (lastDeltaX != 0) {
                  turned = true;
               }
               lastDeltaX = 0;
            } else if (getMapCell(leftCell + stepX, bottomCell) >= 8 && getMapCell(leftCell + stepX, topCell) >= 8
                  || getMapCell(rightCell + stepX, bottomCell) >= 8 && getMapCell(rightCell + stepX, topCell) >= 8) {
               playerX += dx;
               lastDeltaX = dx;
               if (lastDeltaY != 0) {
                  turned = true;
               }
               lastDeltaY = 0;
            } else {
               if (lastDeltaX != 0 || lastDeltaY != 0) {
                  turned = true;
               }
               lastDeltaX = 0;
               lastDeltaY = 0;
            }
            int localX = (playerX >> 8) - (cameraTileX << 3);
            int localY = (playerY >> 8) - (cameraTileY << 3);
            playerScreenX = screenCenterX + (cosAngle * (localX + 4) - sinAngle * (localY + 4) >> 8);
            playerScreenY = screenCenterY + (cosAngle * (localY + 4) + sinAngle * (localX + 4) >> 8);
         }
         // Movement changes start the animation from idle; a running animation plays to its end
         // and returns to idle.
         if (playerAnimTime == 0 && turned) {
            playerAnimTime += step;
            return;
         }
         if (playerAnimTime > 0 && (playerAnimTime += step) >> 8 >= animationFrames[0].length) {
            playerAnimTime = 0;
         }
      }
   }

   /**
    * Moves fadeValue by delta ms towards 576 in mode 1 or -64 in mode 2, then returns to mode 0,
    * so a full fade takes about 640 ms.
    */
   private static void updateFade(int delta) {
      if (fadeMode == 2 && fadeValue > -64) {
         if ((fadeValue -= delta) <= -64) {
            fadeMode = 0;
         }
      } else if (fadeMode == 1 && fadeValue < 576 && (fadeValue += delta) >= 576) {
         fadeMode = 0;
      }
   }

   /**
    * Starts the growing fade from -64 and arms fadeResult to report 0 once it completes.
    */
   private static void startFade(int result) {
      fadeResultCode = 0;
      fadeValue = -64;
      fadeMode = 1;
   }

   /**
    * Starts the shrinking fade from a full screen and clears the pending result, so isFading stays
    * true only until the fade ends.
    */
   private static void startFadeIn() {
      fadeMode = 2;
      fadeValue = 576;
      fadeResultCode = -1;
   }

   /**
    * True while a fade runs or a completed fade out hasn't yet been followed by startFadeIn.
    */
   private static boolean isFading() {
      return fadeMode != 0 || fadeResultCode != -1;
   }

   /**
    * 0 only once the growing fade started by startFade has finished, -1 otherwise.
    */
   private static int fadeResult() {
      return fadeMode != 0 || fadeResultCode == -1 ? -1 : fadeResultCode;
   }

   /**
    * Draws a white square centred in each 32-pixel cell, fadeValue / 16 pixels wide: at 256 the
    * square spans pixels 8 to 24 of the cell. Below 32 nothing is drawn, and at 576 the whole
    * screen is filled.
    */
   private static void drawTransition() {
      Graphics g = currentGraphics;
      if (fadeValue == 576) {
         g.setColor(16777215);
         g.fillRect(0, 0, screenWidth, screenHeight);
         return;
      }
      if (fadeValue >> 5 > 0) {
         g.setColor(16777215);
         for (int i = 0; i < tileColumns; i++) {
            for (int j = 0; j < tileColumns; j++) {
               g.setColor(16777215);
               g.fillRect((i << 5) + 16 - (fadeValue >> 5) - tileOffsetX, (j << 5) + 16 - (fadeValue >> 5) - tileOffsetY,
                     fadeValue >> 4, fadeValue >> 4);
               g.setColor(14989028);
               g.drawRect((i << 5) + 16 - (fadeValue >> 5) - tileOffsetX, (j << 5) + 16 - (fadeValue >> 5) - tileOffsetY,
                     fadeValue >> 4, fadeValue >> 4);
            }
         }
      }
   }

   /**
    * Reads level levelNumber from /lv.bin: type byte, time byte (tens of seconds), width, height,
    * then width × height cell bytes column by column, then the player's start tile x and y.
    */
   private static void loadLevel() {
      try {
         openResourceIndex("/lv.bin");
         InputStream inputStream;
         if ((inputStream = openResourceStream("/lv.bin", levelNumber - 1)) != null) {
            levelType = inputStream.read();
            levelTimer = (inputStream.read() << 10) * 10;
            mapWidth = inputStream.read();
            mapHeight = inputStream.read();
            mapCells = new int[mapWidth][mapHeight];
            for (int i = 0; i < mapWidth; i++) {
               for (int j = 0; j < mapHeight; j++) {
                  int tileValue;
                  // старшие 4 бита — тип объекта на клетке
                  if ((tileValue = inputStream.read()) >> 4 > 0) {
                     int kind = tileValue >> 4;
                     int pixelY = j << 3;
                     int pixelX = i << 3;
                     int enemyIndex;
                     // Takes the first free slot among 0 to 18, or slot 19 regardless, so objects
                     // beyond twenty all land in the last slot.
                     for (enemyIndex = 0; enemyAlive[enemyIndex] != 0 && enemyIndex < 19; enemyIndex++) {
                     }
                     enemyAlive[enemyIndex] = 10;
                     enemyXs[enemyIndex] = pixelX << 8;
                     enemyYs[enemyIndex] = pixelY << 8;
                     enemyDirs[enemyIndex] = 4;
                     enemyKinds[enemyIndex] = kind;
                     if (kind >= 2 && kind <= 5) {
                        // Kinds 2 to 5 get a random drift speed below 220, and others move at full
                        // speed.
                        enemySpeeds[enemyIndex] = randomBelow(220);
                     } else {
                        enemySpeeds[enemyIndex] = 256;
                     }
                     if (levelType == 5 && tileValue >> 4 == 2) {
                        ammoCount++;
                     }
                     tileValue = 8;
                  }
                  // Wall values collapse to 0, since randomBelow(1) is always 0, matching the
                  // single image set in rotatedFrames.
                  if (tileValue < 8) {
                     tileValue = randomBelow(1);
                  }
                  int cell = tileValue & 0xf;
                  if (i >= 0 && i < mapWidth && j >= 0) {
                     mapCells[i][j] = cell;
                  }
               }
            }
            // Tile coordinates become 8.8 fixed-point pixels: tile 3 gives 3 × 8 × 256 = 6144.
            playerX = inputStream.read() << 3 << 8;
            playerY = inputStream.read() << 3 << 8;
            inputStream.close();
            closeResourceIndex();
         }
      } catch (IOException e) {
      }
   }

   /**
    * Shows the pause screen (state 15) until any key, blocking the calling loop. The previous
    * state is restored and the frame timer reset so play doesn't jump. Music restarts only while
    * resumeMusic is set.
    */
   private static void pauseGame() {
      if (pausedInLoop) {
         return;
      }
      pauseRequested = false;
      pausedInLoop = true;
      stopSounds();
      keyActionSaved = 0;
      int previousState = gameState;
      gameState = 15;
      // Any latched key resumes; meanwhile the pause screen is repainted every 200 ms.
      while (keyActionSaved == 0) {
         repaintNow();
         throttle(200);
      }
      if (resumeMusic) {
         setDrawLocked(true);
         playSound(8);
         setDrawLocked(false);
      }
      keyActionSaved = 0;
      lastKeyCodeSaved = -9999;
      frameStartTime = System.currentTimeMillis();
      gameState = previousState;
      pauseRequested = false;
      pausedInLoop = false;
   }
}
