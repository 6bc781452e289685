import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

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
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameCanvas extends FullCanvas implements Runnable {
	private static int confirmYesText = 18;
	private static int confirmNoText = 17;
	private static int overlayAlpha = -805306368;
	private static char[] parenChars = {'(', ')'};
	private static int animTick = 0;
	private static int[] soundIds = {4352, 4353, 4354, 4355, 4356, 4357, 4358, 4359, -2147479288};
	private static byte[][] soundData;
	private static boolean soundLoaded = false;
	private static boolean keyBeepOn = false;
	private static Canvas canvasInstance;
	public static int screenWidth;
	public static int screenHeight;
	private static Graphics frontGraphics;
	private static DirectGraphics directGfx;
	private static int clockTickMs;
	private static int loopsPerMs;
	private static boolean fastCpu;
	private static int frameLag;
	private static long frameStartTime;
	private static long totalPlayTime;
	private static long elapsedTime;
	private static int bestScore;
	private static volatile int lastKeyCode = -99999;
	private static volatile int keyAction = 0;
	private static volatile int lastKeyRaw = -99999;
	private static volatile int pendingAction = 0;
	private static boolean keyDown = false;
	private static int speedScale = 1024;
	private static volatile boolean repaintReady = true;
	private static volatile boolean repaintBusy = false;
	private static Image[] images;
	private static String[] imageKeys;
	private static int[] resOffsets;
	private static DataInputStream resStream;
	private static int resPos = -1;
	private static String resName;
	private static char[] dialogText;
	private static int[] dialogLayout;
	private static int dialogTimer;
	private static char[][] menuItems;
	private static short[] itemIds;
	private static byte[] itemTypes;
	private static short[] itemValues;
	private static int[] itemRanges;
	private static int[] itemActions;
	private static int selectedItem;
	private static int itemCount;
	private static int visibleItems;
	private static int pageCount;
	private static int scrollOffset;
	private static int menuStyle;
	private static int columns;
	private static int menuWidth;
	private static int boxWidth;
	private static int boxHeight;
	private static int boxX;
	private static int boxY;
	private static int startY;
	private static int itemOffsetX;
	private static boolean blinkOn = true;
	private static Image cachedImage;
	private static int dialogCloseAction = -999;
	private static int cursorWobble = 0;
	private static int cursorDir = 1;
	private static int selCol;
	private static int selRow;
	private static int savedState;
	private static boolean freeMenuValues;
	private static int promptBlinkPhase;
	private static int promptBlinkTimer;
	private static long lastTickTime;
	public static int pngWritePos;
	private static int chunkStart;
	public static int readPos;
	private static int maxChunk = 32768;
	private static int[] crcTable;
	private static ByteArrayOutputStream recordBuffer;
	private static RecordStore openStore;
	private static boolean sfxEnabled = false;
	private static boolean musicEnabled = false;
	private static int musicVolume;
	private static int sfxVolume;
	private static Player musicPlayer;
	private static Player sfxPlayer;
	private static char[][] textTable;
	private static int[] speedTable = {750, 500, 250};
	private static int pageBaseTime = 3 * speedTable[1];
	private static int pageTimePerWord = speedTable[1];
	private static char[] dashChar = {'-'};
	private static Image[] fontImages;
	private static String[] fontChars;
	private static int[][] fontCharX;
	private static int[][] fontCharWidths;
	private static short[] fontHeights;
	private static short[] fontSpacing;
	private static boolean[] fontCaseSensitive;
	private static boolean[] fontHasRects;
	private static int[][][] fontRects;
	private static int[] fontColors;
	private static int[] fontColorsSave;
	private static int clipX;
	private static int clipY;
	private static int clipW;
	private static int clipH;
	private static int randSeed = 0;
	private static Random[] randoms = {new Random()};
	private static int[] sinTable = {
			0, 4, 8, 13, 17, 22, 26, 31, 35, 39, 44,
			48, 53, 57, 61, 65, 70, 74, 78, 83, 87, 91, 95,
			99, 103, 107, 111, 115, 119, 123, 127, 131, 135,
			138, 142, 146, 149, 153, 156, 160, 163, 167, 170,
			173, 177, 180, 183, 186, 189, 192, 195, 198, 200,
			203, 206, 208, 211, 213, 216, 218, 220, 223, 225,
			227, 229, 231, 232, 234, 236, 238, 239, 241, 242,
			243, 245, 246, 247, 248, 249, 250, 251, 251, 252,
			253, 253, 254, 254, 254, 254, 254
	};
	private static boolean resumeMusic;
	private static Main midlet;
	private static Display display;
	private static volatile Thread gameThread;
	private static volatile int gameState;
	private static boolean hasSave;
	private static boolean pausing;
	private static volatile boolean pauseRequested;
	private static boolean dialogOpen;
	private static int paintState;
	private static Image background;
	private static int bgTileW;
	private static int bgTileH;
	private static int bgCols;
	private static int bgOffX;
	private static int bgOffY;
	private static int transitionPos = -64;
	private static int transitionMode = 0;
	private static int transitionResult = -1;
	private static int loadStep;
	private static int barCellWidth;
	private static Image frameImage;
	private static Image overlayImage;
	private static SpriteSheet digitSprite;
	private static Image hudBuffer;
	private static Graphics hudGraphics;
	private static int levelCols;
	private static int levelRows;
	private static int playerTileX;
	private static int playerTileY;
	private static int[][] levelMap;
	private static int cosAngle;
	private static int sinAngle;
	private static int mapMinX;
	private static int mapMaxX;
	private static int mapMinY;
	private static int mapMaxY;
	private static int viewAngle;
	private static int turnSpeed;
	private static int levelIdx;
	private static int levelNumber;
	private static int viewCenterX;
	private static int viewCenterY;
	private static int hudOffsetY;
	private static int scrollRangeX;
	private static int scrollRangeY;
	private static int camFixX;
	private static int camFixY;
	private static int camX;
	private static int camY;
	private static Image progressBar;
	private static int healthWidth;
	private static Image gaugeImage;
	private static SpriteSheet speechBubble;
	private static SpriteSheet arrowSprite;
	private static boolean levelDone;
	private static int[] levelDoneLayout;
	private static boolean gameOver;
	private static int[] gameOverLayout;
	private static boolean lifeLost;
	private static int[] lifeLostLayout;
	private static boolean levelStart;
	private static boolean goalUnlocked;
	private static int playerX;
	private static int playerY;
	private static int playerMoveX;
	private static int playerMoveY;
	private static int playerScreenX;
	private static int playerScreenY;
	private static int animFrame;
	private static SpriteSheet itemSprite;
	private static int teleportIdx;
	private static int specialMode;
	private static int[] specialDurations = {10000, 10000, 5000, 10000, 0};
	private static int specialTimer;
	private static int pickupCount;
	private static int levelTimer;
	private static int timerSec;
	private static int livesLeft;
	private static boolean hintShown;
	private static int collectedFlags;
	private static int[][] levelFrameIds = {
			{2, 7, 13}, {4, 9, 11}, {1, 5, 6}, {3, 8, 10}, {4, 9, 12},
			{4, 10, 11}, {7, 8, 13}, {5, 6, 13}, {9, 10, 12}, {5, 7, 13},
			{9, 10, 13}, {1, 8, 13}, {3, 10, 12}, {4, 11, 12}, {3, 9, 12}
	};
	private static int[][] animFrames = {
			{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10},
			{16, 17, 18, 17},
			{23, 24, 25, 24},
			{22, 21, 20, 19, 20, 21},
			{11, 12, 13, 14},
			{37, 38, 39, 38},
			{36, 36},
			{32, 33, 34, 35, 34, 33},
			{26, 26},
			{27, 27},
			{28, 28},
			{29, 29},
			{30, 30},
			{31, 31}
	};
	private static boolean[] isMovable = {true, false, true, true, true, true, true, false, true, true, true, true, true, true};
	private static boolean[] isDirectional = {
			true, false, true, true, true, true, false, false,
			false, false, false, false, false, false
	};
	private static int[] spriteX;
	private static int[] spriteY;
	private static int[] screenSpriteX;
	private static int[] screenSpriteY;
	private static int[] spriteDir;
	private static int[] spriteAnim;
	private static int[] spriteType;
	private static int[] spriteAlive;
	private static int[] spriteScale;
	private static int worldType;
	private static int targetX;
	private static int targetY;
	private static boolean arrowVisible;
	private static long worldTicks;
	private static int globalTick;
	private static int rotFrames;
	private static int rotDegrees;
	private static Image[][] rotatedFrames;
	private static Image waitImage;
	private static boolean waiting;
	private static int flashTimer;
	private static int[] scoreDigits = new int[3];
	private static int currentScore;
	private static int hiScore;
	private static int dialogTextIdx;
	private static int[] introLayout;
	private static char[] scoreText;
	private static int[] scoreLayout;
	private static int stateTimer;
	private static int bonusTimer;
	private static boolean helpVisible;
	private static Image[] rotatedCache;
	private static String[] rotatedCacheKeys;
	private static int shakeAmount;
	private static int shakeKind;

	private static void initFonts() {
		fontImages = new Image[1];
		fontChars = new String[1];
		fontCharX = new int[1][];
		fontSpacing = new short[1];
		fontCaseSensitive = new boolean[1];
		fontCharWidths = new int[1][];
		fontHeights = new short[1];
		fontHasRects = new boolean[1];
		fontRects = new int[1][][];
		fontColors = new int[1];
		fontColorsSave = new int[1];
		Image image = loadImage("/FONT_0000.png", -1, 0, 0);
		byte[] data = loadResourceChunk("/FONT_0001.bin", -1);
		fontImages[0] = image;
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));

		try {
			short glyphCount = stream.readShort();
			byte flags = stream.readByte();
			fontCaseSensitive[0] = (flags & 1) == 1;
			fontHasRects[0] = (flags & 2) == 2;
			fontSpacing[0] = stream.readShort();
			fontHeights[0] = stream.readShort();
			int[] metrics = fontCharWidths[0] = new int[glyphCount];
			int shift = fontCaseSensitive[0]?0:1;
			char[] chars = new char[glyphCount << shift];
			int[] rects = fontCharX[0] = new int[glyphCount];
			int[][] outlines = fontRects[0] = new int[glyphCount][];

			for(int glyph = 0; glyph < glyphCount; ++glyph) {
				chars[glyph << shift] = stream.readChar();
				// single-case fonts store the upper-case twin next to each character
				if(shift > 0) {
					if(chars[glyph << shift] < 128) {
						chars[(glyph << shift) + 1] = Character.toUpperCase(chars[glyph << shift]);
					} else {
						chars[(glyph << shift) + 1] = stream.readChar();
					}
				}

				if(fontHasRects[0]) {
					byte boxCount = stream.readByte();
					outlines[glyph] = new int[boxCount];

					for(int box = 0; box < boxCount; ++box) {
						outlines[glyph][box] = stream.readInt();
					}
				}

				rects[glyph] = stream.readInt();
				metrics[glyph] = stream.readInt();
			}

			fontChars[0] = String.valueOf(chars);
			stream.close();
		} catch (Exception e) {
			;
		}
	}

	private static void advanceTick(int delta) {
		if((animTick += delta) > 100000) {
			animTick = 0;
		}

	}

	private static void handlePause() {
		if(pauseRequested & !pausing) {
			pauseGame();
			lastTickTime = System.currentTimeMillis();
		}

	}

	private static int swapState(int state) {
		int previous = gameState;
		gameState = state;
		return previous;
	}

	private static void showTextDialog(int index) {
		showTextBox(textTable[index], -1282, -801819159, -801819159, screenWidth >> 1, screenHeight >> 1, screenWidth - 10, screenHeight >> 1, 24, -1, true);
	}

	private static void drawArrow(int x, int y, int direction) {
		Graphics g = frontGraphics;
		frontGraphics.setClip(-100, -100, 1000, 1000);
		g.setColor(11830964);
		if(direction == 0) {
			g.drawLine(x, y + 2, x - 2, y);
			g.drawLine(x - 2, y, x - 4, y + 2);
			g.drawLine(x - 2, y, x - 2, y + 4);
		} else {
			g.drawLine(x, y + 2, x - 2, y + 4);
			g.drawLine(x - 2, y + 4, x - 4, y + 2);
			g.drawLine(x - 2, y, x - 2, y + 4);
		}

	}

	private static void saveSettings() {
		DataOutputStream stream = openRecordOutput("prefsF", false);

		try {
			stream.writeInt(bestScore);
			stream.writeLong(elapsedTime);
			stream.writeLong(totalPlayTime);
			stream.writeBoolean(sfxEnabled);
			stream.writeBoolean(keyBeepOn);
			stream.writeInt(musicVolume);
			flushRecord();
		} catch (Exception e) {
			;
		}

	}

	private static boolean loadSettings() {
		DataInputStream stream = openRecordInput("prefsF");
		boolean loaded = true;

		try {
			bestScore = stream.readInt();
			elapsedTime = stream.readLong();
			totalPlayTime = stream.readLong();
			sfxEnabled = stream.readBoolean();
			keyBeepOn = stream.readBoolean();
			int volume = stream.readInt();
			setVolume(true, volume);
			setVolume(false, volume);
		} catch (Exception e) {
			loaded = false;
		}

		return loaded;
	}

	private static void saveGame() {
		DataOutputStream stream = openRecordOutput("gameF", false);

		try {
			stream.writeInt(levelNumber);
			stream.writeInt(levelIdx);
			stream.writeInt(currentScore);
			stream.writeInt(collectedFlags);
			stream.writeInt(livesLeft);
			stream.writeInt(hiScore);
			flushRecord();
		} catch (Exception e) {
			;
		}

	}

	private static boolean loadGame() {
		DataInputStream stream = openRecordInput("gameF");
		boolean loaded = true;

		try {
			levelNumber = stream.readInt();
			levelIdx = stream.readInt();
			currentScore = stream.readInt();
			collectedFlags = stream.readInt();
			livesLeft = stream.readInt();
			hiScore = stream.readInt();
		} catch (Exception e) {
			levelNumber = 1;
			levelIdx = 1;
			currentScore = 0;
			collectedFlags = 0;
			livesLeft = 0;
			hiScore = 0;
			loaded = false;
		}

		return loaded;
	}

	private static void loadSounds() {
		openResource("/sfx.bin");
		soundData = new byte[8][];

		for(int i = 0; i < 8; ++i) {
			soundData[i] = loadResourceChunk("/sfx.bin", i);
		}

		closeResource();
	}

	// Waits about the given milliseconds, by sleeping on accurate timers or by spinning otherwise.
	private static int throttle(int ms) {
		long start = System.currentTimeMillis();
		if(fastCpu && ms > clockTickMs) {
			ms = ms * speedScale >> 10;

			try {
				Thread.sleep(ms);
			} catch (Exception e) {
				;
			}
		} else {
			long spinStart = System.currentTimeMillis();
			int spent = 0;

			int loops;
			for(int remaining = loops = ms * loopsPerMs; remaining > 0; --remaining) {
				if((spent = (int)(System.currentTimeMillis() - spinStart)) == 0) {
					spent = 1;
				}

				Thread.yield();
			}

			if(ms > clockTickMs << 1 && spent > 1) {
				loopsPerMs = (loops + spent - 1) / spent;
			}

			if(spent < ms && spent > 1) {
				throttle(ms - spent);
			}
		}

		int elapsed;
		if((elapsed = (int)(System.currentTimeMillis() - start)) > 0) {
			if(fastCpu && ms > clockTickMs && elapsed > clockTickMs << 1) {
				speedScale = ms * 1024 / elapsed;
			}
		} else {
			elapsed = ms;
		}

		return elapsed;
	}

	private static void repaintNow() {
		if(!repaintBusy) {
			repaintReady = false;
			canvasInstance.repaint();
			canvasInstance.serviceRepaints();
			repaintReady = true;
			repaintBusy = false;
		}
	}

	private static byte[] loadResourceChunk(String name, int index) {
		return index >= 0?readPackedResource(name, index):readResource(name);
	}

	private static byte[] readResource(String name) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		try {
			InputStream stream = midlet.getClass().getResourceAsStream(name);

			int read;
			while((read = stream.read()) != -1) {
				buffer.write(read);
			}

			stream.close();
		} catch (Exception e) {
			;
		}

		return buffer.toByteArray();
	}

	private static DataInputStream openResourceStream(String name, int index) {
		if(index >= 0) {
			DataInputStream savedStream = resStream;
			String savedName = resName;
			int savedPos = resPos;
			int[] savedOffsets = resOffsets;
			resStream = null;
			resName = null;
			resOffsets = null;
			openResource(name);
			int offset = resOffsets[index];

			try {
				resStream.skip(offset - resPos);
			} catch (Exception e) {
				;
			}

			DataInputStream stream = resStream;
			resStream = savedStream;
			resName = savedName;
			resPos = savedPos;
			resOffsets = savedOffsets;
			return stream;
		} else {
			return new DataInputStream(midlet.getClass().getResourceAsStream(name));
		}
	}

	public static final Image loadImage(String path, int index, int hint, int flags) {
		int freeSlot = -1;
		if(imageKeys == null) {
			imageKeys = new String[10];
			images = new Image[10];
		}

		for(int i = 0; i < imageKeys.length; ++i) {
			if((new StringBuffer().append(path).append(-1).toString()).equals(imageKeys[i])) {
				return images[i];
			}

			if(freeSlot == -1 && imageKeys[i] == null) {
				freeSlot = i;
			}
		}

		byte[] data = loadResourceChunk(path, -1);
		boolean cacheable = hasTransparency(data);
		Image image = data != null && data.length != 0?Image.createImage(data, 0, data.length):null;
		if(cacheable) {
			if(freeSlot == -1) {
				Image[] oldImages = images;
				images = new Image[oldImages.length + 10];
				System.arraycopy(oldImages, 0, images, 0, oldImages.length);
				String[] oldKeys = imageKeys;
				imageKeys = new String[oldKeys.length + 10];
				System.arraycopy(oldKeys, 0, imageKeys, 0, oldKeys.length);
				freeSlot = oldImages.length;
			}

			images[freeSlot] = image;
			imageKeys[freeSlot] = new StringBuffer().append(path).append(-1).toString();
		}

		return image;
	}

	// True for PNGs with an alpha channel or a tRNS chunk.
	private static boolean hasTransparency(byte[] data) {
		int value = readBigEndianInt(data, 0);
		if(value != -1991225785) {
			return false;
		} else {
			value = readBigEndianInt(data, 24);
			int colorType = value >>> 16 & 255;
			if(colorType != 6 && colorType != 4) {
				int pos = 33;

				do {
					int length = readBigEndianInt(data, pos);
					int type = readBigEndianInt(data, pos + 4);
					if(type == 1951551059) {
						return true;
					}

					pos += length + 12;
				} while(pos < data.length);

				return false;
			} else {
				return true;
			}
		}
	}

	private static int readBigEndianInt(byte[] data, int pos) {
		return ((data[pos] & 255) << 24) + ((data[pos + 1] & 255) << 16) + ((data[pos + 2] & 255) << 8) + (data[pos + 3] & 255);
	}

	private static void openResource(String name) {
		if(name == null) {
			closeResource();
		} else if(!name.equals(resName)) {
			try {
				if(resStream != null) {
					resStream.close();
				}

				resName = name;
				resStream = new DataInputStream(midlet.getClass().getResourceAsStream(name));
				resStream.skip(3L);
				resPos = resStream.readInt();
				resOffsets = new int[resPos >> 2];
				resOffsets[0] = resPos;

				for(int i = 1; i < resOffsets.length; ++i) {
					resOffsets[i] = resStream.readInt();
				}
			} catch (Exception e) {
				;
			}

		}
	}

	private static void closeResource() {
		try {
			if(resStream != null) {
				resStream.close();
			}

			resStream = null;
			resOffsets = null;
			resName = null;
			resPos = -1;
		} catch (Exception e) {
			;
		}

	}

	private static byte[] readPackedResource(String name, int index) {
		byte[] data = null;

		try {
			boolean reopened = false;
			String previous = resName;
			if(resStream == null || resPos == -1 || !name.equals(previous)) {
				openResource(name);
				reopened = true;
			}

			int start = resOffsets[index];
			int end = resOffsets[index + 1];
			if(start < resPos) {
				resName = null;
				openResource(name);
			}

			resStream.skip(start - resPos);
			data = new byte[end - start];
			resStream.readFully(data);
			resPos = end;
			if(reopened) {
				closeResource();
				if(previous != null) {
					openResource(previous);
				}
			}
		} catch (Exception e) {
			;
		}

		System.gc();
		return data;
	}

	private static void initMenu(int style) {
		menuItems = new char[15][];
		itemIds = new short[15];
		itemTypes = new byte[15];
		itemValues = new short[15];
		itemRanges = new int[15];
		itemActions = new int[15];
		selectedItem = -1;
		columns = 1;
		itemCount = 0;
		menuStyle = style;
		boxHeight = -1;
		boxWidth = -1;
		startY = 0;
		freeMenuValues = true;
	}

	private static void addMenuItem(int id, char[] label, boolean selected) {
		itemIds[itemCount] = (short)id;
		menuItems[itemCount] = label;
		if(selected) {
			selectedItem = itemCount;
		}

		++itemCount;
	}

	private static int runMenu(int backId) {
		try {
			cachedImage = null;
		} catch (Exception e) {
			;
		}

		int backIndex = -1;

		for(int i = itemCount - 1; i >= 0; --i) {
			if(itemIds[i] == backId) {
				backIndex = i;
			}
		}

		cursorWobble = 0;
		cursorDir = 1;
		if(itemCount <= 0) {
			return -1;
		}

		visibleItems = itemCount;
		if(selectedItem < 0) {
			selectedItem = 0;
		}

		selCol = selectedItem % visibleItems;
		selRow = selectedItem / visibleItems;
		scrollOffset = 0;
		boolean done = false;
		short result = -1;
		lastTickTime = System.currentTimeMillis();
		pendingAction = 0;
		keyAction = 0;
		savedState = swapState(4);
		if(dialogText != null) {
			dialogTimer = dialogLayout[13];
		}

		while(!done) {
			int previous = selectedItem;
			boolean consume = true;
			int pressedAction = pendingAction;
			switch(pressedAction) {
			case 1:
			case 3:
				if(itemTypes[selectedItem] != 2 && itemTypes[selectedItem] != 3) {
					if(columns > 1) {
						int lastRow;
						if((lastRow = columns - 1) * visibleItems + selCol >= itemCount) {
							lastRow -= lastRow * visibleItems + selCol - itemCount + 1;
						}

						if(pendingAction == 1) {
							if(--selRow < 0) {
								selRow = lastRow;
							}

							selectedItem = selRow * visibleItems + selCol;
						} else {
							if(++selRow > lastRow) {
								selRow = 0;
							}

							selectedItem = selRow * visibleItems + selCol;
						}
					}
					break;
				}

				if(itemActions[selectedItem] != -2) {
					if(keyAction != pendingAction) {
						pendingAction = 0;
					}

					int value = itemValues[selectedItem];
					int max = itemRanges[selectedItem] >> 16;
					short min = (short)itemRanges[selectedItem];
					int step = (max - min + 9) / 10;
					if(pendingAction == 3 && value > min && (value -= step) < min) {
						value = min;
					}

					if(pendingAction == 1 && value < max && (value += step) > max) {
						value = max;
					}

					itemValues[selectedItem] = (short)value;
					if(itemActions[selectedItem] >= 0) {
						switch(itemActions[selectedItem]) {
						case 8:
							setVolume(true, value);
							setVolume(false, value);
							break;
						default:
							break;
						}
					}

					consume = false;
				}
				break;
			case 2:
				if(menuStyle != 3 && ++selectedItem >= itemCount) {
					selectedItem = 0;
				}
				break;
			case 4:
				if(menuStyle != 3 && --selectedItem < 0) {
					selectedItem = itemCount - 1;
				}
				break;
			case 9:
			case 10:
				if(menuStyle == 3) {
					result = itemIds[0];
					done = true;
				} else {
					switch(itemTypes[selectedItem]) {
					case 0:
						result = itemIds[selectedItem];
						done = true;
						break;
					case 1:
						itemValues[selectedItem] = (short)(1 - itemValues[selectedItem]);
						if(itemActions[selectedItem] >= 0) {
							boolean on = itemValues[selectedItem] == 1;
							switch(itemActions[selectedItem]) {
							case 7:
								sfxEnabled = on;
								musicEnabled = on;
								if(!on) {
									stopSounds();
									break;
								}

								setWaiting(true);
								playSound(8);
								setWaiting(false);
								break;
							default:
								break;
							}
						}
						break;
					case 2:
					case 3:
						if(itemActions[selectedItem] == -2) {
							result = itemIds[selectedItem];
							done = true;
						}
						break;
					default:
						break;
					}
				}

				if(done) {
					blinkCursor();
				}
				break;
			case 11:
				if(backIndex >= 0) {
					result = itemIds[backIndex];
					selectedItem = backIndex;
					blinkCursor();
					done = true;
				}
				break;
			default:
				break;
			}

			selCol = selectedItem % visibleItems;
			selRow = selectedItem / visibleItems;
			if(consume) {
				pendingAction = 0;
			}

			if(previous != selectedItem) {
				cursorWobble = 0;
				cursorDir = 1;
			}

			repaintNow();
			throttle(10);
			long now = System.currentTimeMillis();
			int delta = (int)(now - lastTickTime);
			advanceTick(delta);
			dialogTimer -= delta;
			if(!done && dialogText != null && (dialogTimer <= 0 || pressedAction == 3)) {
				nextPage(dialogText, dialogLayout);
				dialogTimer = dialogLayout[13];
			} else if(!done && dialogText != null && pressedAction == 1) {
				previousPage(dialogText, dialogLayout);
				dialogTimer = dialogLayout[13];
			}

			lastTickTime = now;
			handlePause();
		}

		swapState(savedState);
		menuItems = null;
		itemTypes = null;
		itemRanges = null;
		itemActions = null;
		dialogText = null;
		dialogLayout = null;
		if(freeMenuValues) {
			itemIds = null;
			itemValues = null;
		}

		long end = System.currentTimeMillis();
		int spent = (int)(end - frameStartTime);
		elapsedTime += spent;
		totalPlayTime += spent;
		frameStartTime = end;
		return result;
	}

	private static void blinkCursor() {
		for(int i = 3; i >= 0; --i) {
			blinkOn = !blinkOn;
			repaintNow();
			throttle(40);
			advanceTick(40);
		}

		blinkOn = true;
	}

	private static int showMenuDialog(char[] text, char[] secondaryText) {
		initMenu(3);
		dialogText = text;
		dialogLayout = wrapText(text, '\u0000', screenWidth - 10, (screenHeight >> 1) - lineHeight(0), 0, 2, true);
		addMenuItem(0, textTable[confirmYesText], true);
		addMenuItem(1, textTable[confirmNoText], false);
		return runMenu(1);
	}

	private static void showTextBox(char[] text, int textColor, int fillColor, int borderColor, int x, int y, int width, int height, int anchor, int duration, boolean parse) {
		setWaiting(true);
		dialogText = text;
		dialogLayout = wrapText(text, '\u0000', width, height, 0, 2, true);
		boxX = x;
		boxY = y;
		boxWidth = dialogLayout[5];
		boxHeight = dialogLayout[7];
		int pageTime = dialogLayout[13];
		boxWidth = screenWidth;
		boxY = screenHeight - (boxHeight >> 1) - 1;
		pendingAction = 0;
		savedState = swapState(12);
		long pageStart = System.currentTimeMillis();
		promptBlinkTimer = 0;
		promptBlinkPhase = 0;
		boolean done = false;
		setWaiting(false);

		while(!done) {
			if(pendingAction == dialogCloseAction) {
				done = true;
			} else if(pendingAction == 9 || pendingAction == 10 || pendingAction == 3 || pendingAction == 1
					|| pageTime >= 0 && System.currentTimeMillis() - pageStart > pageTime) {
				boolean forward;
				if((forward = pendingAction != 1) && isLastPage(dialogLayout)) {
					done = true;
				} else {
					if(forward) {
						nextPage(dialogText, dialogLayout);
					} else {
						previousPage(dialogText, dialogLayout);
					}

					boxWidth = dialogLayout[5];
					boxHeight = dialogLayout[7];
					pageStart = System.currentTimeMillis();
					if(pageTime == -1) {
						pageTime = dialogLayout[13];
					}

					boxWidth = screenWidth;
					boxY = screenHeight - (boxHeight >> 1);
				}
			}

			if(pendingAction != dialogCloseAction) {
				pendingAction = 0;
			}

			handlePause();
			repaintNow();
			throttle(50);
			long now = System.currentTimeMillis();
			advanceTick((int)(now - lastTickTime));
			if((promptBlinkTimer -= 50) <= 0) {
				if(++promptBlinkPhase == 3) {
					promptBlinkPhase = 1;
				}

				promptBlinkTimer = 500;
			}

			lastTickTime = now;
		}

		promptBlinkPhase = 0;
		swapState(savedState);
		savedState = -1;
		dialogText = null;
		dialogLayout = null;
		long end = System.currentTimeMillis();
		int spent = (int)(end - frameStartTime);
		elapsedTime += spent;
		totalPlayTime += spent;
		frameStartTime = end;
		if(pendingAction != dialogCloseAction) {
			pendingAction = 0;
		}
	}

	// Builds an indexed PNG with stored (uncompressed) deflate blocks; the pixel rows are filled in by the caller.
	public static final byte[] createPng(byte[] palette, int format, int paletteLength, int width, int height) {
		int rowBytes = width + 1;
		int dataLength = rowBytes * height;
		int extra = 0;
		maxChunk = 32768;
		if(dataLength > 32768) {
			maxChunk = 32768 / rowBytes * rowBytes;
			int headers = 0;
			int left = dataLength - maxChunk;
			while(left >= 0) {
				left -= maxChunk;
				headers += 17;
			}

			extra = headers;
		}

		int size = paletteLength + 37 + 8 + 4 + 11 + dataLength + extra + 8 + 4 + 8;
		int transparent;
		int pos = 0;
		while(true) {
			if(pos >= paletteLength) {
				transparent = -1;
				break;
			}

			if((palette[pos] & 255) == 255 && palette[pos + 1] == 0 && (palette[pos + 2] & 255) == 255) {
				transparent = pos / 3;
				break;
			}

			pos += 3;
		}

		if(transparent >= 0) {
			size += 13;
		}

		byte[] png = new byte[size];
		pngWritePos = 0;
		pngWritePos = writeInt32(png, pngWritePos, -1991225785);
		pngWritePos = writeInt32(png, pngWritePos, 218765834);
		chunkStart = pngWritePos = writeInt32(png, pngWritePos, 13);
		pngWritePos = writeInt32(png, pngWritePos, 1229472850);
		pngWritePos = writeInt32(png, pngWritePos, width);
		pngWritePos = writeInt32(png, pngWritePos, height);
		pngWritePos = writeInt32(png, pngWritePos, 134414336);
		png[pngWritePos++] = 0;
		int crc = crc32(png, chunkStart, pngWritePos - chunkStart);
		pngWritePos = writeInt32(png, pngWritePos, crc);
		chunkStart = pngWritePos = writeInt32(png, pngWritePos, paletteLength);
		pngWritePos = writeInt32(png, pngWritePos, 1347179589);
		System.arraycopy(palette, 0, png, pngWritePos, paletteLength);
		pngWritePos += paletteLength;
		crc = crc32(png, chunkStart, pngWritePos - chunkStart);
		pngWritePos = writeInt32(png, pngWritePos, crc);
		if(transparent >= 0) {
			chunkStart = pngWritePos = writeInt32(png, pngWritePos, 1);
			pngWritePos = writeInt32(png, pngWritePos, 1951551059);
			png[pngWritePos++] = (byte)transparent;
			crc = crc32(png, chunkStart, pngWritePos - chunkStart);
			pngWritePos = writeInt32(png, pngWritePos, crc);
		}

		int remaining = dataLength;
		int chunkPos = pngWritePos;
		int chunkIndex = 0;
		while(remaining > 0) {
			int blockLength = remaining < maxChunk?remaining:maxChunk;
			if(chunkIndex > 0) {
				chunkPos += 4;
			}

			int out = writeInt32(png, writeInt32(png, chunkPos, blockLength + (chunkIndex == 0?7:5) + (remaining <= blockLength?4:0)), 1229209940);
			if(chunkIndex == 0) {
				png[out++] = 120;
				png[out++] = -38;
			}

			png[out++] = (byte)(remaining <= maxChunk?1:0);
			png[out++] = (byte)blockLength;
			png[out++] = (byte)(blockLength >>> 8);
			png[out++] = (byte)~(blockLength & 255);
			png[out++] = (byte)~(blockLength >>> 8 & 255);
			if(chunkIndex == 0) {
				pngWritePos = out;
			}

			remaining -= blockLength;
			chunkPos = out + blockLength;
			++chunkIndex;
		}

		return png;
	}

	// Writes the Adler-32 and CRCs of the filled-in IDAT chunks and appends IEND.
	public static final void fixPngChunks(byte[] png, int pos) {
		int adler = 1;
		int chunkIndex = 0;

		for(; pos < pngWritePos; pos += 17) {
			chunkStart = pos - (chunkIndex++ == 0?7:5) - 4;
			int length = (png[pos - 4] & 255) + ((png[pos - 3] & 255) << 8);
			int low = adler & 0xffff;
			int high = adler >>> 16 & 0xffff;

			for(int i = pos; i < pos + length; ++i) {
				low = (low + (png[i] & 255)) % 65521;
				high = (high + low) % 65521;
			}

			adler = high << 16 | low;
			pos += length;
			writeInt32(png, pos, crc32(png, chunkStart, pos - chunkStart));
		}

		pngWritePos = writeInt32(png, pngWritePos, adler);
		int crc = crc32(png, chunkStart, pngWritePos - chunkStart);
		pngWritePos = writeInt32(png, pngWritePos, crc);
		chunkStart = pngWritePos = writeInt32(png, pngWritePos, 0);
		pngWritePos = writeInt32(png, pngWritePos, 1229278788);
		crc = crc32(png, chunkStart, pngWritePos - chunkStart);
		pngWritePos = writeInt32(png, pngWritePos, crc);
	}

	public static final byte readNextByte(byte[] data) {
		return data[readPos++];
	}

	private static int writeInt32(byte[] data, int pos, int value) {
		data[pos++] = (byte)(value >>> 24);
		data[pos++] = (byte)(value >>> 16);
		data[pos++] = (byte)(value >>> 8);
		data[pos++] = (byte)value;
		return pos;
	}

	private static int crc32(byte[] data, int offset, int length) {
		int crc = -1;
		if(crcTable == null) {
			crcTable = new int[256];

			for(int n = 0; n < 256; ++n) {
				int value = n;

				for(int bit = 0; bit < 8; ++bit) {
					if((value & 1) != 0) {
						value = 0xedb88320 ^ value >>> 1;
					} else {
						value >>>= 1;
					}
				}

				crcTable[n] = value;
			}
		}

		for(int i = offset; i < offset + length; ++i) {
			crc = crcTable[(crc ^ data[i]) & 255] ^ crc >>> 8;
		}

		return ~crc;
	}

	private static void closeStore(RecordStore store) {
		if(store != null) {
			boolean closed = false;

			while(!closed) {
				try {
					store.closeRecordStore();
				} catch (RecordStoreNotOpenException e) {
					closed = true;
				} catch (Exception e) {
					;
				}
			}

		}
	}

	private static byte[] readRecord(String name) {
		try {
			openStore = RecordStore.openRecordStore(name, false);
			return openStore.getRecord(openStore.getNextRecordID() - 1);
		} catch (Exception e) {
			return null;
		} finally {
			closeStore(openStore);
		}
	}

	private static DataInputStream openRecordInput(String name) {
		byte[] data;
		return (data = readRecord(name)) == null?null:new DataInputStream(new ByteArrayInputStream(data));
	}

	private static DataOutputStream openRecordOutput(String name, boolean append) {
		try {
			openStore = RecordStore.openRecordStore(name, true);
			if(openStore.getNumRecords() > 0) {
				closeStore(openStore);
				RecordStore.deleteRecordStore(name);
				openStore = RecordStore.openRecordStore(name, true);
			}

			recordBuffer = new ByteArrayOutputStream();
			return new DataOutputStream(recordBuffer);
		} catch (Exception e) {
			return null;
		}
	}

	private static void flushRecord() {
		if(recordBuffer.size() > 0) {
			byte[] data = recordBuffer.toByteArray();

			try {
				openStore.addRecord(data, 0, data.length);
				recordBuffer.reset();
			} catch (Exception e) {
				;
			}
		}

		recordBuffer = null;
		closeStore(openStore);
	}

	private static void playSound(int index) {
		int id;
		if((id = soundIds[index]) == -1) {
			return;
		}

		try {
			// the high bit marks looping music, the rest are effects
			if((id & 0x80000000) == 0) {
				if(!sfxEnabled) {
					return;
				}
			} else if(!musicEnabled) {
				return;
			}

			stopSounds();
			int slot = id & 255;
			byte[] data;
			if((data = (id & 0x80000000) != 0?loadResourceChunk(new StringBuffer().append("/m").append(slot - 8).toString(), -1):soundData[slot]) == null) {
				return;
			}

			if(id != -1 && data != null) {
				try {
					int type;
					if(((type = id & 0xffff00) & 0x1000) != 0) {
						ByteArrayInputStream stream = new ByteArrayInputStream(data);
						String contentType;
						switch(type & 0xffff00) {
						case 4352:
							contentType = "audio/midi";
							break;
						case 4608:
							contentType = "audio/x-wav";
							break;
						case 4864:
							contentType = "audio/amr";
							break;
						case 5120:
							contentType = "audio/x-smaf";
							break;
						default:
							contentType = null;
							break;
						}

						Player player = Manager.createPlayer(stream, contentType);

						try {
							player.realize();
						} catch (Exception e) {
							;
						}

						try {
							player.prefetch();
						} catch (Exception e) {
							;
						}

						VolumeControl control;
						if((control = (VolumeControl)player.getControl("VolumeControl")) != null) {
							control.setLevel((id & 0x80000000) != 0?musicVolume:sfxVolume);
						}

						if((id & 0x80000000) != 0) {
							musicPlayer = player;
						} else {
							sfxPlayer = player;
						}
					}
				} catch (Exception e) {
					;
				}
			}

			if((id & 0x1000) != 0) {
				boolean music;
				Player player;
				if(music = (id & 0x80000000) != 0) {
					(player = musicPlayer).setLoopCount(-1);
				} else {
					player = sfxPlayer;
				}

				player.setMediaTime(0L);
				player.start();
				VolumeControl control;
				if((control = (VolumeControl)player.getControl("VolumeControl")) != null) {
					control.setLevel(music?musicVolume:sfxVolume);
				}
			}
		} catch (Exception e) {
			return;
		}
	}

	private static void stopSounds() {
		stopPlayer(true);
		stopPlayer(false);
	}

	private static void stopPlayer(boolean music) {
		Player player;
		if(music) {
			player = musicPlayer;
			musicPlayer = null;
		} else {
			player = sfxPlayer;
			sfxPlayer = null;
		}

		if(player != null) {
			try {
				player.stop();
			} catch (Exception e) {
				;
			}

			try {
				player.deallocate();
			} catch (Exception e) {
				;
			}

			try {
				player.close();
			} catch (Exception e) {
				;
			}
		}

	}

	private static void setVolume(boolean music, int level) {
		Controllable player = music?musicPlayer:sfxPlayer;
		VolumeControl control;
		if(player != null && (control = (VolumeControl)player.getControl("VolumeControl")) != null) {
			control.setLevel(level);
		}

		if(music) {
			musicVolume = level;
		} else {
			sfxVolume = level;
		}

	}

	private static void loadTextTable(InputStream stream) {
		try {
			textTable = new char[(stream.read() & 255) | (stream.read() & 255) << 8][];
			int maxLength = (stream.read() & 255) | (stream.read() & 255) << 8;
			int rangeCount;
			int[] ranges = new int[rangeCount = stream.read() * 3];

			for(int i = 0; i < rangeCount; i += 3) {
				ranges[i] = stream.read() & 255;
				ranges[i + 1] = stream.read() & 255;
				ranges[i + 2] = stream.read() & 255 | (stream.read() & 255) << 8;
			}

			stream.read();
			stream.read();
			int skip = ((stream.read() & 255) | (stream.read() & 255) << 8) << 1;

			for(int i = 0; i < skip; ++i) {
				stream.read();
			}

			char[] buffer = new char[maxLength];

			for(int i = 0; i < textTable.length; ++i) {
				int length = 0;

				int code;
				while((code = stream.read() & 255) != 255) {
					int range;
					for(range = 0; range < ranges.length && (code < ranges[range] || code >= ranges[range] + ranges[range + 1]); range += 3) {
					}

					buffer[length] = (char)(code - ranges[range] + ranges[range + 2]);
					++length;
				}

				textTable[i] = new char[length];
				System.arraycopy(buffer, 0, textTable[i], 0, length);
			}

			stream.close();
		} catch (Exception e) {
			;
		}

	}

	private static int measureText(int font, char[] text, int offset, int length) {
		int width = 0;
		String chars = fontChars[font];
		int[] metrics = fontCharWidths[font];
		int spaceWidth = fontSpacing[font] >>> 8;
		byte spacing = (byte)fontSpacing[font];
		int shift = !fontCaseSensitive[font]?1:0;

		for(int i = offset + length - 1; i >= offset; --i) {
			char c = text[i];
			int glyph;
			if((glyph = chars.indexOf(c) >> shift) >= 0) {
				width += (metrics[glyph] >>> 8 & 255) + spacing;
			} else if(c == ' ') {
				width += spaceWidth + spacing;
			}
		}

		return width - spacing;
	}

	private static int charWidth(int font, char c) {
		int width = 0;
		String chars = fontChars[font];
		int[] metrics = fontCharWidths[font];
		int spaceWidth = fontSpacing[font] >>> 8;
		byte spacing = (byte)fontSpacing[font];
		int shift = !fontCaseSensitive[font]?1:0;
		int glyph;
		if((glyph = chars.indexOf(c) >> shift) >= 0) {
			width = (metrics[glyph] >>> 8 & 255) + spacing;
		} else if(c == ' ') {
			width = spaceWidth + spacing;
		}

		return width;
	}

	private static int lineHeight(int font) {
		return (fontHeights[font] >>> 8) - (fontHeights[font] & 255);
	}

	private static void drawTextRun(int font, char[] text, int offset, int length, int x, int y) {
		if(length <= 0) {
			return;
		}

		Graphics g = frontGraphics;
		String chars = fontChars[font];
		int[] rects = fontCharX[font];
		int[] metrics = fontCharWidths[font];
		int spaceWidth = fontSpacing[font] >>> 8;
		byte spacing = (byte)fontSpacing[font];
		Image image = fontImages[font];
		int shift = !fontCaseSensitive[font]?1:0;
		int color = fontColors[font];
		boolean hasRects = fontHasRects[font];
		int[][] outlines = null;
		int end = offset + length;
		int[] savedClip = new int[8];
		savedClip[0] = g.getClipX();
		savedClip[1] = g.getClipY();
		savedClip[2] = g.getClipWidth();
		savedClip[3] = clipHeightOf(g);
		savedClip[4] = clipX;
		savedClip[5] = clipY;
		savedClip[6] = clipW;
		savedClip[7] = clipH;
		if(hasRects) {
			outlines = fontRects[font];
			directGfx.setARGBColor(color);
		}

		for(int i = offset; i < end; ++i) {
			char c = text[i];
			int glyph;
			if((glyph = chars.indexOf(c) >> shift) >= 0) {
				int rect = rects[glyph];
				int metric = metrics[glyph];
				int offsetX = metric >>> 24;
				int offsetY = metric >>> 16 & 255;
				int drawX = x - (rect >>> 24) + offsetX;
				int drawY = y - (rect >>> 16 & 255) + offsetY;
				int glyphWidth = rect >>> 8 & 255;
				int glyphHeight = rect & 255;
				int top = y + offsetY;
				int left = x + offsetX;
				int clipLeft = clipX > left?clipX:left;
				int clipTop = clipY > top?clipY:top;
				setClipRect(g, clipLeft, clipTop, (clipX + clipW < left + glyphWidth?clipX + clipW:left + glyphWidth) - clipLeft,
						(clipY + clipH < top + glyphHeight?clipY + clipH:top + glyphHeight) - clipTop);
				int advance = metric >>> 8 & 255;
				if(hasRects) {
					int[] boxes;
					for(int k = (boxes = outlines[glyph]).length - 1; k >= 0; --k) {
						int box = boxes[k];
						g.fillRect(x + (box >>> 24), y + (box >>> 16 & 255), box >>> 8 & 255, box & 255);
					}
				}

				g.drawImage(image, drawX, drawY, 0);
				x += advance + spacing;
			} else if(c == ' ') {
				x += spaceWidth + spacing;
			}
		}

		setTextClip(g, savedClip[4], savedClip[5], savedClip[6], savedClip[7]);
		setClipRect(g, savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
	}

	// Splits text into lines; returns a layout whose header holds the page state and whose entries from index 15 are (start << 16) + length.
	private static int[] wrapText(char[] text, char delimiter, int width, int height, int font, int lineGap, boolean parse) {
		int length = text.length;
		int lines = 0;
		int widest = 0;
		int[] lineInfo = new int[50];
		boolean noDelimiter = delimiter == '\u0000';
		int maxChars = Math.max(width / charWidth(0, 'i') * (noDelimiter?1:4), 1);
		int start = 0;
		int total = text.length;

		for(; length >= 0 && lines < 50; ++lines) {
			int lineWidth = 0;
			length = Math.min(maxChars, total - start);
			int fitLength = -1;
			int delimiterAt = -1;
			int breakAt = -1;
			int backslashAt = -1;
			int spaceAt = -1;
			boolean hyphenate = false;
			if(length <= 0) {
				break;
			}

			for(int k = 0; k < length && delimiterAt == -1 && backslashAt == -1; ++k) {
				if(lineWidth <= width) {
					fitLength = k + 1;
				} else if(noDelimiter && spaceAt >= 0) {
					break;
				}

				char c;
				if((c = text[start + k]) == ' ') {
					spaceAt = k;
				} else if(parse) {
					if(backslashAt == -1 && c == '\\') {
						backslashAt = k;
					} else if(breakAt == -1 && c == '~') {
						breakAt = k;
					} else if(breakAt == -1 && c == '_') {
						breakAt = k;
					} else if(!noDelimiter && delimiterAt == -1 && c == delimiter) {
						delimiterAt = k;
					} else if(delimiterAt == -1 && k == length - 1 && start + length == text.length) {
						delimiterAt = k + 1;
					} else if(c == '|') {
						text[start + k] = ' ';
						c = ' ';
					}
				}

				lineWidth += charWidth(0, c);
			}

			if(spaceAt > -1) {
				length = spaceAt;
			}

			if(backslashAt > -1) {
				length = backslashAt;
			}

			if(delimiterAt > -1) {
				length = delimiterAt;
			}

			if(breakAt > -1) {
				length = breakAt;
			}

			int skip = 1;
			if(noDelimiter && fitLength < length) {
				length = fitLength - 3;
				skip = 0;
				hyphenate = true;
			}

			int measured;
			if((measured = measureText(0, text, start, length)) > widest) {
				widest = measured;
			}

			lineInfo[lines] = (start << 16) + length + (hyphenate?32768:0);
			start += length + skip;
		}

		int[] layout = new int[lines + 15];
		int lineStep = lineHeight(0) + 2;
		int linesPerPage = height / lineStep;
		layout[0] = lines;
		layout[14] = 2;
		layout[1] = linesPerPage;
		layout[3] = -1;
		layout[4] = 0;
		layout[5] = widest;
		layout[6] = lines * lineStep;
		if(lines > 0) {
			layout[10] = linesPerPage * lineStep / lines;
			layout[11] = linesPerPage * lineStep % lines;
		}

		layout[9] = -1;
		layout[8] = 0;
		layout[12] = 0;
		System.arraycopy(lineInfo, 0, layout, 15, lines);
		nextPage(text, layout);
		return layout;
	}

	// Steps back to the page before the current one.
	private static void previousPage(char[] text, int[] layout) {
		if(layout[3] > 0) {
			int target = layout[3] - 1;
			layout[3] = -1;
			layout[4] = 0;

			while(layout[4] < target || layout[3] == -1) {
				nextPage(text, layout);
			}

		}
	}

	private static void nextPage(char[] text, int[] layout) {
		if(isLastPage(layout)) {
			layout[3] = -1;
			layout[4] = 0;
		}

		int first = layout[3] = layout[4];
		int count;
		if((count = layout[1]) > layout[0] - first) {
			count = layout[0] - first;
		}

		int line = 0;
		int words = 0;
		layout[13] = pageBaseTime;
		int widest = 0;

		while(line < count) {
			int index = first + 15 + line;
			int start = layout[index] >>> 16;
			int length = layout[index] & 0x7fff;
			int wordStart = start;
			int measured;
			if((measured = measureText(layout[12], text, start, length)) > widest) {
				widest = measured;
			}

			for(int k = start; k < start + length; ++k) {
				if(text[k] == ' ') {
					if(k - wordStart > 3) {
						++words;
					}

					wordStart = k;
				}
			}

			if(start + length - wordStart > 3) {
				++words;
			}

			++line;
			if(text.length <= start + length) {
				continue;
			}

			char next;
			if((next = text[start + length]) == '_') {
				words = 0;
			}

			if(next == '~' || next == '_') {
				break;
			}
		}

		layout[4] = first + line;
		layout[2] = line;
		layout[13] += words * pageTimePerWord;
		layout[7] = line * (lineHeight(layout[12]) + layout[14]);
		layout[5] = widest;
		++layout[9];
	}

	private static boolean isLastPage(int[] layout) {
		if(layout[4] >= layout[0]) {
			return true;
		}

		return false;
	}

	private static void drawWrappedText(int x, int y, int fillColor, int anchor, char[] text, int[] layout) {
		Graphics g = frontGraphics;
		if(layout == null) {
			layout = wrapText(text, '\u0000', screenWidth, 1000, 0, 2, true);
		}

		int lineStep = lineHeight(layout[12]) + layout[14];
		int index = 15 + layout[3];
		int width = layout[5];
		switch(anchor & 12) {
		case 4:
			x -= layout[5];
			break;
		case 8:
			x -= layout[5] >> 1;
			break;
		default:
			break;
		}

		switch(anchor & 48) {
		case 16:
			y -= layout[7];
			break;
		case 32:
			y -= layout[7] >> 1;
			break;
		default:
			break;
		}

		if((anchor & 64) != 0) {
			int maxX = screenWidth;
			if(x < 0) {
				x = 0;
			} else if(x + layout[5] > maxX) {
				x = maxX - layout[5];
			}

			if(y < 0) {
				y = 0;
			}
		}

		int bottom = layout[7] + y;
		if(fillColor != 16711935) {
			directGfx.setARGBColor(fillColor);
			g.fillRect(x, y, width, bottom - y);
		}

		while(index < layout.length && y + lineStep <= bottom) {
			int indent = 0;
			int start = layout[index] >>> 16;
			int length = layout[index] & 0xffff;
			boolean hyphen = false;
			if(length >>> 15 == 1) {
				length &= 32767;
				hyphen = true;
			}

			int lineWidth = measureText(layout[12], text, start, length);
			switch(anchor & 3) {
			case 1:
				indent = width - lineWidth >> 1;
				break;
			case 2:
				indent = width - lineWidth;
				break;
			default:
				break;
			}

			if(indent < 0) {
				indent = 0;
			}

			drawTextRun(layout[12], text, start, length, x + indent, y);
			if(hyphen) {
				drawTextRun(layout[12], dashChar, 0, 1, x + indent + lineWidth, y);
			}

			y += lineStep;
			++index;
			layout[4] = index - 15;
			char next;
			if(text.length > start + length && ((next = text[start + length]) == '~' || next == '_')) {
				break;
			}
		}

	}

	public static final void setClipRect(Graphics g, int x, int y, int width, int height) {
		if(x < 0) {
			width += x;
			x = 0;
		}

		if(y < 0) {
			height += y;
			y = 0;
		}

		if(width < 0) {
			width = 0;
		}

		if(height < 0) {
			height = 0;
		}

		g.setClip(x, y, width, height);
	}

	private static void setTextClip(Graphics g, int x, int y, int width, int height) {
		clipX = x;
		clipY = y;
		clipW = width;
		clipH = height;
		setClipRect(g, x, y, width, height);
	}

	private static int clipHeightOf(Graphics g) {
		int height;
		if((height = g.getClipHeight()) == 144) {
			return 208;
		}

		return height;
	}

	private static int absInt(int value) {
		return value >= 0?value:-value;
	}

	private static int maxInt(int a, int b) {
		return a >= b?a:b;
	}

	private static int minInt(int a, int b) {
		return a <= b?a:b;
	}

	private static int randomInt(int bound) {
		return (int)((randoms[0].nextInt() & 0xffffffffL) * bound >> 32);
	}

	private static int sinDegrees(int angle) {
		for(; angle < 0; angle += 360)
			;

		for(; angle >= 360; angle -= 360)
			;

		if(angle < 90) {
			return sinTable[angle];
		} else if(angle < 180) {
			return sinTable[179 - angle];
		} else if(angle < 270) {
			return -sinTable[angle - 180];
		} else {
			return -sinTable[359 - angle];
		}
	}

	public GameCanvas(MIDlet owner, Display screenDisplay) {
		canvasInstance = this;
		display = screenDisplay;
		midlet = (Main)owner;
		gameState = 0;
	}

	public final synchronized void startThread() {
		if(gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		} else {
			pauseRequested = true;
		}

	}

	public final void hideNotify() {
		pauseRequested = true;
		stopSounds();
	}

	public static synchronized void stopThread() {
		gameThread = null;
	}

	public final void keyPressed(int keyCode) {
		keyDown = true;
		lastKeyRaw = keyCode;
		lastKeyCode = keyCode;

		switch(keyCode) {
		case -7:
			keyAction = 11;
			break;
		case -6:
			keyAction = 10;
			break;
		case KEY_POUND:
			keyAction = 13;
			break;
		case KEY_STAR:
			keyAction = 12;
			break;
		case KEY_NUM1:
			keyAction = 5;
			break;
		case KEY_NUM2:
			keyAction = 1;
			break;
		case KEY_NUM3:
			keyAction = 6;
			break;
		case KEY_NUM4:
			keyAction = 4;
			break;
		case KEY_NUM5:
			keyAction = 9;
			break;
		case KEY_NUM6:
			keyAction = 2;
			break;
		case KEY_NUM7:
			keyAction = 7;
			break;
		case KEY_NUM8:
			keyAction = 3;
			break;
		case KEY_NUM9:
			keyAction = 8;
			break;
		default:
			try {
				switch(canvasInstance.getGameAction(keyCode)) {
				case UP:
					keyAction = 1;
					break;
				case LEFT:
					keyAction = 4;
					break;
				case RIGHT:
					keyAction = 2;
					break;
				case DOWN:
					keyAction = 3;
					break;
				case FIRE:
					keyAction = 9;
					break;
				default:
					keyAction = 15;
					break;
				}
			} catch (Exception e) {
				;
			}
		}

		pendingAction = keyAction;
	}

	public final void keyReleased(int keyCode) {
		keyAction = 0;
		lastKeyCode = -99999;
	}

	public final void run() {
		int frameTime = 50;
		while(display.getCurrent() != this) {
			display.setCurrent(this);

			try {
				Thread.sleep(100L);
			} catch (Exception e) {
				;
			}
		}

		while(screenWidth == 0 || screenHeight == 0) {
			screenWidth = this.getWidth();
			screenHeight = this.getHeight();

			try {
				Thread.sleep(100L);
			} catch (Exception e) {
				;
			}
		}

		repaintNow();

		for(int i = 0; i < 4; ++i) {
			System.gc();
		}

		// measure the timer resolution and how many spins fit into it
		clockTickMs = 0;
		int spins = 0;

		for(int i = 0; i < 8; ++i) {
			long tick = System.currentTimeMillis();
			long tickStart;
			while((tickStart = System.currentTimeMillis()) == tick) {
				Thread.yield();
			}

			int resolution;
			while((resolution = (int)(System.currentTimeMillis() - tickStart)) == 0) {
				++spins;
				Thread.yield();
			}

			clockTickMs += resolution;
		}

		loopsPerMs = (spins + clockTickMs - 1) / clockTickMs;
		clockTickMs >>= 3;
		long sleepStart = System.currentTimeMillis();

		try {
			Thread.sleep(100L);
		} catch (Exception e) {
			;
		}

		int slept = (int)(System.currentTimeMillis() - sleepStart);
		fastCpu = slept >= 90 && slept <= 110;

		while(Thread.currentThread() == gameThread) {
			frameStartTime = System.currentTimeMillis();
			switch(gameState) {
			case 0: {
				background = loadImage(new StringBuffer().append("/lo").append(randomInt(5)).append(".png").toString(), -1, 0, 0);
				bgTileW = background.getWidth();
				bgTileH = background.getHeight();
				int size = screenWidth;
				if(screenHeight > screenWidth) {
					size = screenHeight;
				}

				bgCols = size >> 5;
				if(size % 32 > 0) {
					++bgCols;
				}

				bgOffX = ((bgCols << 5) - screenWidth) % 32 >> 1;
				bgOffY = ((bgCols << 5) - screenHeight) % 32 >> 1;
				barCellWidth = (screenWidth - (screenWidth >> 2)) / 12;
				gameState = 1;
				break;
			}
			case 1: {
				switch(loadStep) {
				case 0:
					viewCenterX = screenWidth >> 1;
					viewCenterY = screenHeight >> 1;
					scrollRangeX = (viewCenterX >> 1) - 48;
					scrollRangeY = (viewCenterY >> 1) - 48;
					if(scrollRangeY < 0) {
						scrollRangeY = 0;
					}

					initFonts();
					fontColors[0] = -1282;
					break;
				case 1:
					loadTextTable(openResourceStream("/t.t", -1));
					gameOverLayout = wrapText(textTable[14], '\u0000', screenWidth - 10, screenHeight - 25, 0, 2, true);
					levelDoneLayout = wrapText(textTable[13], '\u0000', screenWidth - 10, screenHeight - 25, 0, 2, true);
					lifeLostLayout = wrapText(textTable[48], '\u0000', screenWidth - 10, screenHeight - 25, 0, 2, true);
					break;
				case 2:
					speechBubble = new SpriteSheet("/say.png", screenWidth, 8);
					break;
				case 3:
					gaugeImage = loadImage("/ob.png", -1, 0, 0);
					break;
				case 4:
					hudOffsetY = screenHeight - 32 >> 1;
					break;
				case 5:
					rotDegrees = 360;
					rotFrames = 36;
					rotatedFrames = new Image[3][rotFrames];
					arrowSprite = new SpriteSheet("/ar.png", 16, 16);
					break;
				case 6:
					digitSprite = new SpriteSheet("/c.png", 11, 15);
					break;
				case 7:
					hudBuffer = Image.createImage(screenWidth, 32);
					hudGraphics = hudBuffer.getGraphics();
					break;
				case 8:
					itemSprite = new SpriteSheet("/it.png", 16, 16);
					break;
				case 9:
					loadSounds();
					break;
				case 10:
					spriteX = new int[20];
					spriteY = new int[20];
					screenSpriteX = new int[20];
					screenSpriteY = new int[20];
					spriteDir = new int[20];
					spriteAnim = new int[20];
					spriteType = new int[20];
					spriteAlive = new int[20];
					spriteScale = new int[20];
					waitImage = loadImage("/w.png", -1, 0, 0);
					break;
				case 11:
					if(!loadSettings()) {
						setVolume(true, 80);
						setVolume(false, 80);
						saveSettings();
					}
					break;
				case 12:
					levelNumber = 0;
					hasSave = loadGame();
					if(levelNumber <= 1) {
						hasSave = false;
					}

					levelStart = true;
					break;
				default:
					break;
				}

				boolean loaded;
				if(++loadStep > 12) {
					loadStep = 12;
					loaded = true;
				} else {
					loaded = false;
				}

				if(loaded) {
					gameState = 11;
				}
				break;
			}
			case 2:
				resumeMusic = true;
				updateTransition(frameTime);
				if(!isTransitioning()) {
					boolean done = true;
					if((stateTimer -= frameTime) <= 0 || pendingAction != 0) {
						done = false;
						overlayImage = null;
					}

					int lastChoice = -1;
					while(!done) {
						stateTimer = 0;
						setWaiting(true);
						initMenu(0);
						if(hasSave) {
							addMenuItem(1, textTable[1], lastChoice == 1);
						}

						addMenuItem(2, textTable[2], lastChoice == 2);
						addMenuItem(3, textTable[3], lastChoice == 3);
						addMenuItem(4, textTable[4], lastChoice == 4);
						addMenuItem(5, textTable[5], lastChoice == 5);
						addMenuItem(6, textTable[6], false);
						setWaiting(false);
						switch(runMenu(-1)) {
						case 1:
							setScore(currentScore);
							gameState = 5;
							bonusTimer = 6000;
							done = true;
							break;
						case 2:
							if(!hasSave || showMenuDialog(textTable[16], null) == 0) {
								levelStart = true;
								levelNumber = 1;
								levelIdx = 0;
								collectedFlags = 0;
								livesLeft = 5;
								setScore(0);
								gameState = 5;
								bonusTimer = 0;
								done = true;
							}

							lastChoice = 2;
							break;
						case 3:
							while(!done) {
								setWaiting(true);
								initMenu(0);
								itemIds[itemCount] = 7;
								menuItems[itemCount] = textTable[7];
								itemTypes[itemCount] = 1;
								itemValues[itemCount] = (short)(sfxEnabled?1:0);
								itemActions[itemCount] = 7;
								++itemCount;
								freeMenuValues = false;
								menuItems[itemCount] = textTable[8];
								itemTypes[itemCount] = 2;
								itemValues[itemCount] = (short)musicVolume;
								itemRanges[itemCount] = 100 << 16;
								itemActions[itemCount] = 8;
								++itemCount;
								freeMenuValues = false;
								addMenuItem(11, textTable[11], false);
								setWaiting(false);
								switch(runMenu(-1)) {
								case 11:
									setWaiting(true);
									saveSettings();
									setWaiting(false);
									lastChoice = 3;
									done = true;
									break;
								default:
									break;
								}
							}

							done = false;
							break;
						case 4:
							showTextDialog(19);
							lastChoice = 4;
							break;
						case 5:
							showTextDialog(20);
							lastChoice = 5;
							break;
						case 6:
							stopSounds();
							gameThread = null;
							midlet.exitRequested();
							return; // a repaint now would wait forever on the destroyed MIDlet's screen
						default:
							break;
						}
					}
				}

				if(gameState != 2) {
					stopSounds();
				}
				break;
			case 3:
				setWaiting(true);
				resumeMusic = true;
				freeFrames();
				frameImage = loadImage("/s.png", -1, 0, 0);
				overlayImage = loadImage("/sf.png", -1, 0, 0);
				playSound(8);
				setWaiting(false);
				gameState = 2;
				break;
			case 5: {
				frameImage = null;
				overlayImage = null;
				System.gc();
				frameImage = loadImage("/pu.png", -1, 0, 0);
				progressBar = loadImage("/pb.png", -1, 0, 0);
				loadStep = 0;
				fontColors[0] = -1;
				background = null;
				background = loadImage(new StringBuffer().append("/lo").append(randomInt(5)).append(".png").toString(), -1, 0, 0);
				bgTileW = background.getWidth();
				bgTileH = background.getHeight();
				int textIndex = 21 + randomInt(6);
				setWaiting(true);
				dialogTextIdx = textIndex;
				introLayout = wrapText(textTable[textIndex], '\u0000', screenWidth - 10, screenHeight - 25, 0, 2, true);
				setWaiting(false);
				gameState = 6;
				break;
			}
			case 6:
				if(loadLevelStep()) {
					keyDown = false;
					dialogOpen = true;

					while(!keyDown || pendingAction != 9) {
						repaintNow();
						throttle(100);
					}

					pauseRequested = false;
					dialogOpen = false;
					gameState = 7;
					scoreText = null;
					if(levelStart) {
						int level = levelNumber;
						char[] title = textTable[47];
						if(level < 10) {
							title[title.length - 1] = ' ';
							title[title.length - 2] = (char)(level + 48);
						} else {
							title[title.length - 1] = (char)(48 + level % 10);
							title[title.length - 2] = (char)(48 + level / 10);
						}

						showTextBox(title, -1282, -801819159, -801819159, screenWidth >> 1, screenHeight >> 1, screenWidth - 10, screenHeight >> 1, 24, -1, true);
						showTextDialog(28 + worldType);
						setShake(0);
					} else {
						levelStart = true;
					}
				}
				break;
			case 7:
				globalTick = (int)((worldTicks += frameTime) >> 6);
				if(!gameOver && !levelDone && !lifeLost && pendingAction == 11) {
					setWaiting(true);
					saveGame();
					setWaiting(false);
					hasSave = true;
					levelStart = false;
					gameState = 3;
					pendingAction = 0;
				}

				if(pendingAction == 10) {
					showTextDialog(28 + worldType);
					lastKeyRaw = 0;
				}

				if(lastKeyRaw == KEY_NUM0) {
					if(!levelDone && !lifeLost && !gameOver) {
						helpVisible = !helpVisible;
					}

					lastKeyRaw = 0;
				}

				if(!helpVisible) {
					if(levelDone && (pendingAction == 9 || pendingAction == 10 || pendingAction == 11)) {
						if(++levelNumber >= 23) {
							if(scoreText == null) {
								if(currentScore >= hiScore) {
									hiScore = currentScore;
									buildScoreText(50);
								} else {
									buildScoreText(49);
								}
							} else {
								hasSave = false;
								levelStart = true;
								levelNumber = 1;
								setWaiting(true);
								saveGame();
								setWaiting(false);
								gameState = 16;
							}

							pendingAction = 0;
						} else {
							if(++levelIdx == levelFrameIds.length) {
								levelIdx = 0;
							}

							setWaiting(true);
							saveGame();
							setWaiting(false);
							gameState = 5;
						}
					}

					if(lifeLost && (pendingAction == 9 || pendingAction == 10 || pendingAction == 11)) {
						gameState = 5;
						pendingAction = 0;
					}

					if(gameOver && (pendingAction == 9 || pendingAction == 10 || pendingAction == 11)) {
						if(scoreText == null) {
							if(currentScore >= hiScore) {
								hiScore = currentScore;
								buildScoreText(50);
							} else {
								buildScoreText(49);
							}
						} else {
							hasSave = false;
							levelStart = true;
							levelNumber = 1;
							setWaiting(true);
							saveGame();
							setWaiting(false);
							gameState = 3;
						}

						pendingAction = 0;
					}

					int oldScreenX = playerScreenX;
					int oldScreenY = playerScreenY;
					movePlayer(frameTime << 1);
					int movedX = oldScreenX - playerScreenX;
					int movedY = oldScreenY - playerScreenY;
					camX = (camFixX += movedX << 8) >> 8;
					camY = (camFixY += movedY << 8) >> 8;
					if(specialTimer > 0 && (specialTimer -= frameTime) <= 0) {
						specialTimer = 0;
						specialMode = 0;
					}

					moveSprites(frameTime << 1);
					if(shakeAmount > 0) {
						shakeAmount -= frameTime << 4;
					}

					computeMapBounds();
					if(flashTimer > 0 && (flashTimer -= frameTime) < 0) {
						flashTimer = 0;
					}

					if(!levelDone && !gameOver && !lifeLost && worldType == 1) {
						timerSec = levelTimer >> 10;
						if((levelTimer -= frameTime) <= 0) {
							levelTimer = 0;
							--livesLeft;
							drawHud(6);
							if(livesLeft > 0) {
								lifeLost = true;
							} else {
								gameOver = true;
							}

							playSound(0);
						}

						if(levelTimer >> 10 != timerSec) {
							drawHud(2);
						}
					}

					if((globalTick & 15) == 0) {
						updateGoal();
					}

					for(int i = 0; i < 8; ++i) {
						moveCamera(i, frameTime << 2);
					}

					if(bonusTimer < 6000) {
						bonusTimer += frameTime;
					}
				}
				break;
			case 11:
				if(!isTransitioning()) {
					if(showMenuDialog(textTable[15], null) == 0) {
						sfxEnabled = true;
						musicEnabled = true;
					} else {
						sfxEnabled = false;
						musicEnabled = false;
					}

					startTransitionIn(0);
				}

				updateTransition(frameTime);
				if(transitionDone() == 0) {
					setVolume(true, musicVolume);
					setVolume(false, musicVolume);
					gameState = 13;
					frameImage = loadImage("/t.png", -1, 0, 0);
					stateTimer = 3500;
					startTransitionOut();
				}
				break;
			case 13:
				stateTimer -= frameTime;
				if(!isTransitioning() && (stateTimer <= 0 || pendingAction == 11 || pendingAction == 10 || pendingAction == 9)) {
					pendingAction = 0;
					startTransitionIn(0);
				}

				updateTransition(frameTime);
				if(transitionDone() == 0) {
					gameState = 14;
					frameImage = loadImage("/n.png", -1, 0, 0);
					stateTimer = 3500;
					startTransitionOut();
				}
				break;
			case 14:
				stateTimer -= frameTime;
				if(!isTransitioning() && (stateTimer <= 0 || pendingAction == 11 || pendingAction == 10 || pendingAction == 9)) {
					pendingAction = 0;
					startTransitionIn(0);
				}

				updateTransition(frameTime);
				if(transitionDone() == 0) {
					stateTimer = 5250;
					gameState = 3;
					frameImage = null;
					startTransitionOut();
				}
				break;
			case 16:
				setWaiting(true);
				frameImage = loadImage("/e.png", -1, 0, 0);
				setWaiting(false);
				gameState = 17;
				playSound(6);
				showTextDialog(46);
				pendingAction = 0;
				break;
			case 17:
				if(pendingAction != 0) {
					loadGame();
					hasSave = false;
					levelStart = true;
					gameState = 3;
					pendingAction = 0;
				}
				break;
			default:
				break;
			}

			repaintNow();

			long afterWork;
			int wait;
			if((wait = 50 - (int)((afterWork = System.currentTimeMillis()) - frameStartTime) + frameLag) > 0) {
				throttle(wait);
			} else {
				Thread.yield();
			}

			long frameEnd;
			frameTime = (int)((frameEnd = System.currentTimeMillis()) - frameStartTime);
			if(pauseRequested && Thread.currentThread() == gameThread) {
				pauseGame();
			}

			frameLag = (int)(wait - (frameEnd - afterWork));
			elapsedTime += frameTime;
			totalPlayTime += frameTime;
		}

	}

	public final void paint(Graphics g) {
		if(repaintReady) {
			return;
		}

		repaintBusy = true;
		repaintReady = true;
		frontGraphics = g;
		directGfx = DirectUtils.getDirectGraphics(g);
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipW = g.getClipWidth();
		clipH = clipHeightOf(g);
		paintState = gameState;
		if(gameState == 4 || gameState == 12) {
			paintState = savedState;
		}

		switch(paintState) {
		case 1:
		case 6:
			drawBackground();
			if(paintState == 6) {
				drawWrappedText(screenWidth >> 1, 4, 16711935, 9, textTable[dialogTextIdx], introLayout);
			}

			if(!dialogOpen) {
				int barY = screenHeight - (screenHeight >> 3);
				if(textTable != null) {
					drawTextRun(0, textTable[0], 0, textTable[0].length, screenWidth - (screenWidth - 12 * barCellWidth - 4 >> 1) - measureText(0, textTable[0], 0, textTable[0].length), barY - 3 - lineHeight(0));
				}

				for(int i = 0; i < loadStep; ++i) {
					if(i == loadStep - 1) {
						g.setColor(10807538);
					} else {
						g.setColor(5618636);
					}

					g.fillRect((screenWidth - 12 * barCellWidth >> 1) + i * barCellWidth, barY + 2, barCellWidth, 3);
				}

				g.setColor(2119776);
				g.drawRect(screenWidth - 12 * barCellWidth - 4 >> 1, barY, 12 * barCellWidth + 3, 6);
				drawTransition();
				break;
			}

			if(textTable != null) {
				drawTextRun(0, textTable[52], 0, textTable[52].length, screenWidth - measureText(0, textTable[52], 0, textTable[52].length) >> 1, screenHeight - (screenHeight >> 3) - 3 - lineHeight(0));
			}
			break;
		case 2:
			if(frameImage == null) {
				drawBackground();
			} else {
				g.drawImage(frameImage, 0, 0, 20);
			}

			if(overlayImage != null) {
				g.drawImage(overlayImage, screenWidth >> 1, screenHeight >> 1, 3);
			}

			drawTransition();
			break;
		case 7: {
			drawBackground();
			int halfStep = rotDegrees / rotFrames >> 1;
			int frame = ((viewAngle >> 8) + halfStep) % rotDegrees * rotFrames / rotDegrees;

			for(int col = 0; col < levelCols; ++col) {
				for(int row = 0; row < levelRows; ++row) {
					int tile;
					if((tile = levelTile(col, row)) < 8) {
						int relX = col - playerTileX << 4;
						int relY = row - playerTileY << 4;
						int tileX = viewCenterX + (cosAngle * (relX + 8) - sinAngle * (relY + 8) >> 8);
						int tileY = 32 + viewCenterY + (cosAngle * (relY + 8) + sinAngle * (relX + 8) >> 8);
						if(tileX + camX > -16 && tileX + camX < screenWidth + 16 && tileY + camY > 16 && tileY + camY < screenHeight + 16) {
							g.drawImage(rotatedFrames[tile][frame], tileX + camX, tileY + camY, 3);
						}
					}
				}
			}

			if(shakeAmount > 0) {
				int ring = shakeAmount >> 8;

				for(int i = 0; i < 1; ++i) {
					ring -= 8;
					if(ring > 0) {
						if(shakeKind <= 1) {
							int radius = sinDegrees(ring);
							if(shakeKind == 0) {
								g.setColor(255, 255 - radius, 255 - radius);
							} else {
								g.setColor(255 - radius, 255, 255 - (radius >> 1));
							}

							g.drawArc(playerScreenX + camX - (radius >> 3), 32 + playerScreenY + camY - (radius >> 3), radius >> 2, radius >> 2, 0, 360);
							radius += 8;
							g.drawArc(playerScreenX + camX - (radius >> 3), 32 + playerScreenY + camY - (radius >> 3), radius >> 2, radius >> 2, 0, 360);
						} else {
							int radius = sinDegrees(ring << 1);
							if(shakeKind == 3) {
								g.setColor(255, 255 - (radius >> 1), 255 - (radius >> 1));
							} else if(shakeKind == 2) {
								g.setColor(255 - (radius >> 1), 255 - (radius >> 1), 255);
							} else {
								g.setColor(255 - (radius >> 1), 255, 255 - (radius >> 1));
							}

							g.drawArc(playerScreenX + camX - (radius >> 4), 32 + playerScreenY + camY - (radius >> 4), radius >> 3, radius >> 3, 0, 360);
							radius += 16;
							g.drawArc(playerScreenX + camX - (radius >> 4), 32 + playerScreenY + camY - (radius >> 4), radius >> 3, radius >> 3, 0, 360);
						}
					}
				}
			}

			for(int i = 0; i < 20; ++i) {
				if(spriteAlive[i] > 0 && spriteType[i] == 7) {
					itemSprite.drawFrame(g, screenSpriteX[i] + camX, 32 + screenSpriteY[i] + camY, animFrames[spriteType[i]][spriteAnim[i] >> 8] & 7, animFrames[spriteType[i]][spriteAnim[i] >> 8] >> 3, true);
				}
			}

			if(!gameOver && !lifeLost && specialMode != 10) {
				if(!levelDone) {
					itemSprite.drawFrame(g, playerScreenX + camX, 32 + playerScreenY + camY, animFrames[0][animFrame >> 8] & 7, animFrames[0][animFrame >> 8] >> 3, true);
				}
			} else {
				itemSprite.drawFrame(g, playerScreenX + camX, 32 + playerScreenY + camY, 7, 1, true);
			}

			for(int i = 0; i < 20; ++i) {
				if(spriteAlive[i] > 0 && spriteType[i] != 7) {
					itemSprite.drawFrame(g, screenSpriteX[i] + camX, 32 + screenSpriteY[i] + camY, animFrames[spriteType[i]][spriteAnim[i] >> 8] & 7, animFrames[spriteType[i]][spriteAnim[i] >> 8] >> 3, true);
				}
			}

			g.drawImage(frameImage, 0, 0, 20);
			g.drawImage(hudBuffer, 0, 0, 20);
			int jitter = 0;
			if(flashTimer > 0) {
				jitter = (flashTimer & 1) << 1;
			}

			g.drawImage(progressBar, screenWidth + jitter, screenHeight, 40);
			if(arrowVisible) {
				int dx = playerScreenX - targetX >> 1;
				int dy = playerScreenY - targetY >> 1;
				Graphics arrowGraphics = frontGraphics;
				int arrowFrame;
				if((arrowFrame = globalTick >> 1 & 3) == 3) {
					arrowFrame = 1;
				}

				if(absInt(dx) > absInt(dy)) {
					int arrowY;
					if((arrowY = playerScreenY + camY - dy) < 40) {
						arrowY = 40;
					}

					if(arrowY > screenHeight - 8) {
						arrowY = screenHeight - 8;
					}

					if(dx > 0) {
						arrowSprite.drawFrame(arrowGraphics, 8, arrowY, 0, arrowFrame, true);
					} else {
						arrowSprite.drawFrame(arrowGraphics, screenWidth - 8, arrowY, 1, arrowFrame, true);
					}
				} else {
					int arrowX;
					if((arrowX = playerScreenX + camX - dx) < 8) {
						arrowX = 8;
					}

					if(arrowX > screenWidth - 8) {
						arrowX = screenWidth - 8;
					}

					if(dy > 0) {
						arrowSprite.drawFrame(arrowGraphics, arrowX, 40, 2, arrowFrame, true);
					} else {
						arrowSprite.drawFrame(arrowGraphics, arrowX, screenHeight - 8, 3, arrowFrame, true);
					}
				}
			}

			if(!levelDone && !lifeLost && !gameOver) {
				if(helpVisible) {
					int top = screenHeight >> 1;
					g.setColor(16777215);
					g.fillRect(0, top, screenWidth, lineHeight(0) + 10);
					speechBubble.drawFrame(g, 0, top - 1 - 8 + 1, 0, 0, false);
					speechBubble.drawFrame(g, 0, top + lineHeight(0) + 10 - 1, 0, 1, false);
					drawTextRun(0, textTable[27], 0, textTable[27].length, screenWidth - measureText(0, textTable[27], 0, textTable[27].length) >> 1, top + 4);
				}
			} else {
				int textHeight;
				if(scoreText != null) {
					textHeight = scoreLayout[6];
				} else if(gameOver) {
					textHeight = gameOverLayout[6];
				} else if(lifeLost) {
					textHeight = lifeLostLayout[6];
				} else {
					textHeight = levelDoneLayout[6];
				}

				int top = (screenHeight >> 1) + (sinDegrees(globalTick << 3) >> 4) - (textHeight >> 1);
				g.setColor(16777215);
				g.fillRect(0, top, screenWidth, textHeight + 6);
				speechBubble.drawFrame(g, 0, top - 1 - 8 + 1, 0, 0, false);
				speechBubble.drawFrame(g, 0, top + textHeight + 6 - 1, 0, 1, false);
				if(scoreText != null) {
					drawWrappedText(screenWidth - scoreLayout[5] >> 1, top + 4, 16777215, 1, scoreText, scoreLayout);
				} else if(gameOver) {
					drawWrappedText(screenWidth - gameOverLayout[5] >> 1, top + 4, 16777215, 1, textTable[14], gameOverLayout);
				} else if(lifeLost) {
					drawWrappedText(screenWidth - lifeLostLayout[5] >> 1, top + 4, 16777215, 1, textTable[48], lifeLostLayout);
				} else {
					drawWrappedText(screenWidth - levelDoneLayout[5] >> 1, top + 4, 16777215, 1, textTable[13], levelDoneLayout);
				}
			}

			if(bonusTimer < 6000) {
				int rise = bonusTimer >> 7;
				int textHeight = lineHeight(0);
				if(bonusTimer > 6000 - (textHeight << 7)) {
					rise = 6000 - bonusTimer >> 7;
				} else if(bonusTimer >> 7 > textHeight) {
					rise = textHeight;
				}

				drawTextRun(0, textTable[12], 0, textTable[12].length, screenWidth - 2 - measureText(0, textTable[12], 0, textTable[12].length), screenHeight - rise);
			}
			break;
		}
		case 11:
			drawBackground();
			drawTransition();
			break;
		case 13:
		case 14:
			g.setColor(16777215);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if(frameImage != null) {
				g.drawImage(frameImage, screenWidth >> 1, screenHeight >> 1, 3);
			}

			drawTransition();
			break;
		case 15: {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(-1);
			Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			g.setFont(font);
			char[] label = textTable[27];
			g.drawChars(label, 0, label.length, screenWidth - font.charsWidth(label, 0, label.length) >> 1, screenHeight - font.getHeight() >> 1, 20);
			break;
		}
		case 17:
			if(frameImage == null) {
				drawBackground();
				break;
			}

			g.drawImage(frameImage, 0, 0, 20);
			break;
		default:
			break;
		}

		if(gameState == 4 && menuItems != null) {
			Graphics menuGraphics = frontGraphics;
			setTextClip(menuGraphics, 0, 0, screenWidth, screenHeight);
			int lineStep = lineHeight(0) + 2;
			if(boxWidth < 0) {
				if(startY == 0) {
					startY = screenHeight >> 1;
				}

				menuWidth = 0;
				boxHeight = 0;
				int itemWidth = 0;
				if(dialogText != null) {
					boxHeight += dialogLayout[7];
					boxWidth = maxInt(boxWidth, dialogLayout[5]);
				}

				int pageHeight = boxHeight;
				if(menuStyle != 3) {
					for(int i = 0; i < itemCount; ++i) {
						char[] label = menuItems[i];
						int width = measureText(0, label, 0, label.length);
						if(itemTypes[i] == 1) {
							width += 14;
						} else if(itemTypes[i] == 2) {
							width += 36;
						}

						boxWidth = maxInt(boxWidth, width);
						itemWidth = maxInt(itemWidth, width);
						if((boxHeight += lineStep + 1) <= startY || pageCount < 3 && pageCount < visibleItems) {
							pageHeight = boxHeight;
							pageCount = i + 1;
						}
					}

					boxWidth += 10;
					itemWidth += 10;
				}

				switch(menuStyle) {
				case 1:
					if(visibleItems > 1) {
						if(dialogText != null) {
							boxHeight -= dialogLayout[7];
						}

						columns = maxInt(1, screenWidth / itemWidth);
						visibleItems = (itemCount + columns - 1) / columns;
						columns = (itemCount + visibleItems - 1) / visibleItems;
						int columnsWidth = itemWidth * columns;
						boxWidth = maxInt(columnsWidth, boxWidth);
						boxWidth = minInt(boxWidth + 20, screenWidth);
						itemOffsetX = maxInt((boxWidth - columnsWidth >> 1) - 10, -4);
						boxHeight = boxHeight * visibleItems / itemCount;
						if(dialogText != null) {
							boxHeight += dialogLayout[7];
						}
						break;
					}
				default:
					boxWidth = minInt(boxWidth + 20, screenWidth);
					itemOffsetX = maxInt((boxWidth - itemWidth >> 1) - 10, -4);
					break;
				case 3:
					visibleItems = 1;
				case 2:
					boxWidth = minInt(boxWidth + 10, screenWidth);
					break;
				}

				if(pageCount == 0) {
					pageCount = visibleItems;
				}

				if(visibleItems > pageCount) {
					boxWidth = minInt(boxWidth, screenWidth);
					boxHeight = pageHeight;
				}

				boxX = screenWidth - boxWidth >> 1;
				boxHeight = minInt(boxHeight + 10, screenHeight);
			}

			boxY = screenHeight - boxHeight >> 1;
			switch(menuStyle) {
			case 3:
				menuGraphics.setColor(16777215);
				if(savedState == 2) {
					menuGraphics.fillRect(0, screenHeight >> 1, screenWidth, boxHeight);
					menuGraphics.fillRect(0, screenHeight - lineStep, screenWidth, lineStep);
					speechBubble.drawFrame(menuGraphics, 0, (screenHeight >> 1) + 1 + boxHeight - 3 + 2 - 1, 0, 1, false);
					speechBubble.drawFrame(menuGraphics, 0, screenHeight - lineStep - 8 + 1, 0, 0, false);
					if(dialogLayout[2] != dialogLayout[0]) {
						if(dialogLayout[4] <= dialogLayout[2] || (animTick >> 1 & 3) > 0) {
							drawArrow(screenWidth - 2, (screenHeight >> 1) + dialogLayout[7] - 9, 0);
						}

						if(dialogLayout[4] < dialogLayout[0] && (animTick >> 1 & 3) <= 0) {
							break;
						}

						drawArrow(screenWidth - 2, (screenHeight >> 1) + dialogLayout[7] - 3, 1);
					}
					break;
				}

				menuGraphics.fillRect(0, boxY - 2, screenWidth, boxHeight + 2);
				menuGraphics.fillRect(0, screenHeight - lineStep, screenWidth, lineStep);
				speechBubble.drawFrame(menuGraphics, 0, boxY + 1 - 3 - 8 + 1, 0, 0, false);
				speechBubble.drawFrame(menuGraphics, 0, boxY + 1 + boxHeight - 3 + 2 - 1, 0, 1, false);
				speechBubble.drawFrame(menuGraphics, 0, screenHeight - lineStep - 8 + 1, 0, 0, false);
				if(dialogLayout[2] != dialogLayout[0]) {
					if(dialogLayout[4] <= dialogLayout[2] || (animTick >> 1 & 3) > 0) {
						drawArrow(screenWidth - 2, (screenHeight >> 1) - (dialogLayout[7] >> 1) - 3 + dialogLayout[7] - 9, 0);
					}

					if(dialogLayout[4] < dialogLayout[0] && (animTick >> 1 & 3) <= 0) {
						break;
					}

					drawArrow(screenWidth - 2, (screenHeight >> 1) - (dialogLayout[7] >> 1) - 3 + dialogLayout[7] - 3, 1);
				}
				break;
			default:
				break;
			}

			if(dialogText != null) {
				if(menuStyle != 3) {
					int font = dialogLayout[12];
					fontColors[font] = -1346;
					directGfx.setARGBColor(0xff0000 | overlayAlpha);
					menuGraphics.fillRect(boxX + 2, boxY + 2, boxWidth - 4, dialogLayout[7] + 2);
					directGfx.setARGBColor(0x70785 | overlayAlpha);
					menuGraphics.drawRect(boxX + 2, boxY + 2, boxWidth - 4, dialogLayout[7] + 2);
					int savedColor = fontColorsSave[font];
					fontColorsSave[font] = Integer.MIN_VALUE;
					drawWrappedText(boxX + (boxWidth >> 1), boxY + 5, 16711935, 9, dialogText, dialogLayout);
					fontColorsSave[font] = savedColor;
				} else {
					int font = dialogLayout[12];
					fontColors[font] = -1282;
					if(savedState == 2) {
						drawWrappedText(screenWidth >> 1, screenHeight >> 1, 16711935, 9, dialogText, dialogLayout);
					} else {
						drawWrappedText(screenWidth >> 1, boxY + 5, 16711935, 9, dialogText, dialogLayout);
					}
				}

				boxY += dialogLayout[7];
			}

			int rowY = 0;
			if(columns == 0) {
				columns = 1;
			}

			int columnWidth = (boxWidth - 5) / columns;
			int columnX = -columnWidth;
			if(selCol >= scrollOffset + pageCount) {
				scrollOffset = selCol - pageCount + 1;
			} else if(scrollOffset > selCol) {
				scrollOffset = selCol;
			}

			int row = 0;

			for(int i = 0; i < itemCount; ++i) {
				if(i % visibleItems == 0) {
					row = 0;
					rowY = 0;
					columnX += columnWidth;
				}

				++row;
				if(row - 1 >= scrollOffset && row <= scrollOffset + pageCount) {
					char[] label = menuItems[i];
					int itemX = boxX + 5 + columnX + itemOffsetX;
					int itemY = boxY + 5 + rowY;
					switch(menuStyle) {
					case 2:
						itemX += columnWidth - measureText(0, label, 0, label.length) >> 1;
						break;
					case 3:
						itemY = screenHeight - lineHeight(0) - 2;
						columnWidth = measureText(0, label, 0, label.length) + 4;
						itemX = i * (screenWidth - columnWidth) + 2;
						break;
					default:
						break;
					}

					if(i == selectedItem && menuStyle != 3) {
						int labelWidth = measureText(0, menuItems[i], 0, menuItems[i].length);
						int room = boxWidth + boxX - (itemX + 10) - 3 - (visibleItems > pageCount?8:0);
						if(labelWidth > room && boxWidth == screenWidth && columns == 1) {
							if((cursorWobble += cursorDir) > labelWidth - room + 5 || cursorWobble <= -5) {
								cursorDir = -cursorDir;
							}
						} else {
							cursorWobble = 0;
						}
					}

					fontColors[0] = -1282;
					directGfx.setARGBColor(-1282);
					rowY += lineStep + 1;
					menuGraphics.setClip(0, 0, screenWidth, screenHeight);
					int labelWidth = 0;
					int labelX = 0;
					if(menuStyle != 3) {
						boxY = (screenHeight >> 1) - (lineHeight(0) >> 1);
						if(i == selectedItem && blinkOn) {
							int fullWidth = labelWidth = measureText(0, label, 0, label.length);
							if(itemTypes[i] == 1) {
								fullWidth += minInt(lineStep, 12) - 2 + 6;
							} else if(itemTypes[i] == 2) {
								fullWidth += 36;
							}

							labelX = screenWidth - fullWidth >> 1;
							int parenWidth = measureText(0, parenChars, 0, 1);
							int pulse = sinDegrees(animTick) >> 6;
							drawTextRun(0, parenChars, 0, 1, (screenWidth - boxWidth >> 1) - parenWidth + pulse, boxY + 1);
							drawTextRun(0, parenChars, 1, 1, (screenWidth - boxWidth >> 1) + boxWidth - pulse, boxY + 1);
							drawTextRun(0, label, 0, label.length, labelX, boxY + 1);
						}
					} else if(i != selectedItem || blinkOn) {
						drawTextRun(0, label, 0, label.length, itemX + (menuStyle != 3?10:0) - (i == selectedItem?cursorWobble:0), itemY + 1);
					}

					menuGraphics.setClip(0, 0, screenWidth, screenHeight);
					int boxSize = maxInt(lineStep, 9) - 3;
					int boxOffset = maxInt(lineStep - boxSize, 0) >> 1;
					if(i == selectedItem && blinkOn) {
						menuGraphics.setColor(11830964);
						switch(itemTypes[i]) {
						case 1: {
							int checkX = labelX + 6 + labelWidth;
							menuGraphics.drawRect(checkX, boxY + 1 + boxOffset, boxSize, boxSize);
							if(itemValues[i] != 0) {
								menuGraphics.drawLine(checkX + 2, boxY + 1 + 2 + boxOffset, checkX - 2 + boxSize, boxY + 1 - 2 + boxSize + boxOffset);
								menuGraphics.drawLine(checkX + 2, boxY + 1 - 2 + boxSize + boxOffset, checkX - 2 + boxSize, boxY + 1 + 2 + boxOffset);
							}
							break;
						}
						case 2: {
							int sliderX = labelX + 6 + labelWidth;
							menuGraphics.drawRect(sliderX, boxY + 1 + boxOffset, 30, boxSize);
							short value = itemValues[i];
							int max = itemRanges[i] >> 16;
							short min = (short)itemRanges[i];
							int fill = 27 * (value - min) / (max - min);
							menuGraphics.fillRect(sliderX + 2, boxY + 1 + 2 + boxOffset, fill, boxSize - 3);
							break;
						}
						default:
							break;
						}
					}
				}
			}
		}

		if(gameState == 12) {
			Graphics boxGraphics = frontGraphics;
			frontGraphics.setClip(-100, -100, 1000, 1000);
			boxGraphics.setColor(16777215);
			if(savedState == 2) {
				boxGraphics.fillRect(0, screenHeight >> 1, screenWidth, dialogLayout[7] + 2);
				speechBubble.drawFrame(boxGraphics, 0, (screenHeight >> 1) + dialogLayout[7] + 2 - 1, 0, 1, false);
				if(dialogLayout[2] != dialogLayout[0]) {
					if(dialogLayout[4] <= dialogLayout[2] || (animTick >> 1 & 3) > 0) {
						drawArrow(screenWidth - 2, (screenHeight >> 1) + dialogLayout[7] - 9, 0);
					}

					if(dialogLayout[4] >= dialogLayout[0] || (animTick >> 1 & 3) > 0) {
						drawArrow(screenWidth - 2, (screenHeight >> 1) + dialogLayout[7] - 3, 1);
					}
				}

				fontColors[0] = -1282;
				drawWrappedText(boxX, (screenHeight >> 1) + (dialogLayout[7] >> 1) - 2, 16711935, 41, dialogText, dialogLayout);
			} else {
				boxGraphics.fillRect(0, (screenHeight >> 1) - (dialogLayout[7] >> 1) - 3, screenWidth, dialogLayout[7] + 5);
				speechBubble.drawFrame(boxGraphics, 0, (screenHeight >> 1) - (dialogLayout[7] >> 1) - 3 - 8 + 1, 0, 0, false);
				speechBubble.drawFrame(boxGraphics, 0, (screenHeight >> 1) + (dialogLayout[7] >> 1) + 2 - 1, 0, 1, false);
				if(dialogLayout[2] != dialogLayout[0]) {
					if(dialogLayout[4] <= dialogLayout[2] || (animTick >> 1 & 3) > 0) {
						drawArrow(screenWidth - 2, (screenHeight >> 1) - (dialogLayout[7] >> 1) - 3 + dialogLayout[7] - 9, 0);
					}

					if(dialogLayout[4] >= dialogLayout[0] || (animTick >> 1 & 3) > 0) {
						drawArrow(screenWidth - 2, (screenHeight >> 1) - (dialogLayout[7] >> 1) - 3 + dialogLayout[7] - 3, 1);
					}
				}

				fontColors[0] = -1282;
				drawWrappedText(boxX, screenHeight >> 1, 16711935, 41, dialogText, dialogLayout);
			}
		}

		if(waiting) {
			g.drawImage(waitImage, screenWidth >> 1, screenHeight >> 1, 3);
		}

		frontGraphics = null;
		directGfx = null;
	}

	private static void drawBackground() {
		Graphics g = frontGraphics;

		for(int x = 0; x < screenWidth; x += bgTileW) {
			for(int y = 0; y < screenHeight; y += bgTileH) {
				g.drawImage(background, x, y, 20);
			}
		}

	}

	private static void setScore(int score) {
		currentScore = score;
		int divisor = 1;

		for(int i = 2; i >= 0; --i) {
			scoreDigits[i] = currentScore / divisor % 10;
			divisor *= 10;
		}

	}

	private static void setWaiting(boolean visible) {
		waiting = visible;
		repaintNow();
		if(!visible) {
			lastTickTime = frameStartTime = System.currentTimeMillis();
		}

	}

	// Copies the text and fills its XXX placeholders with the score and the high score.
	private static void buildScoreText(int index) {
		setWaiting(true);
		scoreText = new char[textTable[index].length];
		System.arraycopy(textTable[index], 0, scoreText, 0, scoreText.length);
		boolean scoreWritten = index != 49;

		for(int i = 0; i < scoreText.length - 2; ++i) {
			if(i < scoreText.length - 2 && scoreText[i] == 'X' && scoreText[i + 1] == 'X' && scoreText[i + 2] == 'X') {
				if(!scoreWritten) {
					scoreText[i] = (char)(48 + currentScore / 100);
					scoreText[i + 1] = (char)(48 + currentScore / 10 % 10);
					scoreText[i + 2] = (char)(48 + currentScore % 10);
					scoreWritten = true;
				} else {
					scoreText[i] = (char)(48 + hiScore / 100);
					scoreText[i + 1] = (char)(48 + hiScore / 10 % 10);
					scoreText[i + 2] = (char)(48 + hiScore % 10);
				}
			}
		}

		scoreLayout = wrapText(scoreText, '\u0000', screenWidth - 10, screenHeight - 25, 0, 2, true);
		setWaiting(false);
	}

	// Performs one step of level loading; returns true once all steps are done.
	private boolean loadLevelStep() {
		resumeMusic = false;
		switch(loadStep) {
		case 0:
			if(levelStart) {
				for(int i = 0; i < 20; ++i) {
					spriteAlive[i] = 0;
				}

				pickupCount = 0;

				try {
					openResource("/lv.bin");
					InputStream stream;
					if((stream = openResourceStream("/lv.bin", levelNumber - 1)) != null) {
						worldType = stream.read();
						levelTimer = (stream.read() << 10) * 10;
						levelCols = stream.read();
						levelRows = stream.read();
						levelMap = new int[levelCols][levelRows];

						for(int col = 0; col < levelCols; ++col) {
							for(int row = 0; row < levelRows; ++row) {
								int cell;
								if((cell = stream.read()) >> 4 > 0) {
									int type = cell >> 4;
									int worldY = row << 4;
									int worldX = col << 4;
									int slot;
									for(slot = 0; spriteAlive[slot] != 0 && slot < 19; ++slot) {
									}

									spriteAlive[slot] = 10;
									spriteX[slot] = worldX << 8;
									spriteY[slot] = worldY << 8;
									spriteDir[slot] = 4;
									spriteType[slot] = type;
									if(type >= 2 && type <= 5) {
										spriteScale[slot] = randomInt(220);
									} else {
										spriteScale[slot] = 256;
									}

									if(worldType == 5 && cell >> 4 == 2) {
										++pickupCount;
									}

									cell = 8;
								}

								if(cell < 8) {
									cell = randomInt(3);
								}

								int tile = cell & 15;
								if(col >= 0 && col < levelCols && row >= 0) {
									levelMap[col][row] = tile;
								}
							}
						}

						playerX = stream.read() << 4 << 8;
						playerY = stream.read() << 4 << 8;
						stream.close();
						closeResource();
					}
				} catch (IOException e) {
					;
				}

				viewAngle = 0;
				turnSpeed = 0;
				playerTileX = levelCols >> 1;
				playerTileY = levelRows >> 1;
			}
			break;
		case 2: {
			openResource("/raw.bin");
			byte[] pixels = loadResourceChunk("/raw.bin", levelFrameIds[levelIdx][0] - 1 << 1);
			byte[] palette = loadResourceChunk("/raw.bin", (levelFrameIds[levelIdx][0] - 1 << 1) + 1);

			for(int frame = 0; frame < rotFrames; ++frame) {
				String key = new StringBuffer().append(levelFrameIds[levelIdx][0]).append(",").append(frame).toString();
				int freeSlot = -1;
				int found = -1;
				if(rotatedCacheKeys == null) {
					rotatedCacheKeys = new String[10];
					rotatedCache = new Image[10];
				}

				for(int k = 0; k < rotatedCacheKeys.length; ++k) {
					if(found == -1 && key.equals(rotatedCacheKeys[k])) {
						found = k;
					}

					if(found == -1 && freeSlot == -1 && rotatedCacheKeys[k] == null) {
						freeSlot = k;
					}
				}

				if(found > -1) {
					rotatedFrames[0][frame] = rotatedCache[found];
				} else {
					byte[] rotated = rotateFrame(frame, rotFrames * (360 / rotDegrees), pixels);
					rotatedFrames[0][frame] = ImageScaler.createScaledImage(palette, rotated, false, false, pixels[0] & 255, pixels[1] & 255);
					if(freeSlot == -1) {
						Image[] oldCache = rotatedCache;
						rotatedCache = new Image[oldCache.length + 10];
						System.arraycopy(oldCache, 0, rotatedCache, 0, oldCache.length);
						String[] oldKeys = rotatedCacheKeys;
						rotatedCacheKeys = new String[oldKeys.length + 10];
						System.arraycopy(oldKeys, 0, rotatedCacheKeys, 0, oldKeys.length);
						freeSlot = oldCache.length;
					}

					rotatedCache[freeSlot] = rotatedFrames[0][frame];
					rotatedCacheKeys[freeSlot] = key;
				}
			}
			break;
		}
		case 4: {
			byte[] pixels = loadResourceChunk("/raw.bin", levelFrameIds[levelIdx][1] - 1 << 1);
			byte[] palette = loadResourceChunk("/raw.bin", (levelFrameIds[levelIdx][1] - 1 << 1) + 1);

			for(int frame = 0; frame < rotFrames; ++frame) {
				String key = new StringBuffer().append(levelFrameIds[levelIdx][1]).append(",").append(frame).toString();
				int freeSlot = -1;
				int found = -1;
				if(rotatedCacheKeys == null) {
					rotatedCacheKeys = new String[10];
					rotatedCache = new Image[10];
				}

				for(int k = 0; k < rotatedCacheKeys.length; ++k) {
					if(found == -1 && key.equals(rotatedCacheKeys[k])) {
						found = k;
					}

					if(found == -1 && freeSlot == -1 && rotatedCacheKeys[k] == null) {
						freeSlot = k;
					}
				}

				if(found > -1) {
					rotatedFrames[1][frame] = rotatedCache[found];
				} else {
					byte[] rotated = rotateFrame(frame, rotFrames * (360 / rotDegrees), pixels);
					rotatedFrames[1][frame] = ImageScaler.createScaledImage(palette, rotated, false, false, pixels[0] & 255, pixels[1] & 255);
					if(freeSlot == -1) {
						Image[] oldCache = rotatedCache;
						rotatedCache = new Image[oldCache.length + 10];
						System.arraycopy(oldCache, 0, rotatedCache, 0, oldCache.length);
						String[] oldKeys = rotatedCacheKeys;
						rotatedCacheKeys = new String[oldKeys.length + 10];
						System.arraycopy(oldKeys, 0, rotatedCacheKeys, 0, oldKeys.length);
						freeSlot = oldCache.length;
					}

					rotatedCache[freeSlot] = rotatedFrames[1][frame];
					rotatedCacheKeys[freeSlot] = key;
				}
			}
			break;
		}
		case 6: {
			byte[] pixels = loadResourceChunk("/raw.bin", levelFrameIds[levelIdx][2] - 1 << 1);
			byte[] palette = loadResourceChunk("/raw.bin", (levelFrameIds[levelIdx][2] - 1 << 1) + 1);

			for(int frame = 0; frame < rotFrames; ++frame) {
				String key = new StringBuffer().append(levelFrameIds[levelIdx][2]).append(",").append(frame).toString();
				int freeSlot = -1;
				int found = -1;
				if(rotatedCacheKeys == null) {
					rotatedCacheKeys = new String[10];
					rotatedCache = new Image[10];
				}

				for(int k = 0; k < rotatedCacheKeys.length; ++k) {
					if(found == -1 && key.equals(rotatedCacheKeys[k])) {
						found = k;
					}

					if(found == -1 && freeSlot == -1 && rotatedCacheKeys[k] == null) {
						freeSlot = k;
					}
				}

				if(found > -1) {
					rotatedFrames[2][frame] = rotatedCache[found];
				} else {
					byte[] rotated = rotateFrame(frame, rotFrames * (360 / rotDegrees), pixels);
					rotatedFrames[2][frame] = ImageScaler.createScaledImage(palette, rotated, false, false, pixels[0] & 255, pixels[1] & 255);
					if(freeSlot == -1) {
						Image[] oldCache = rotatedCache;
						rotatedCache = new Image[oldCache.length + 10];
						System.arraycopy(oldCache, 0, rotatedCache, 0, oldCache.length);
						String[] oldKeys = rotatedCacheKeys;
						rotatedCacheKeys = new String[oldKeys.length + 10];
						System.arraycopy(oldKeys, 0, rotatedCacheKeys, 0, oldKeys.length);
						freeSlot = oldCache.length;
					}

					rotatedCache[freeSlot] = rotatedFrames[2][frame];
					rotatedCacheKeys[freeSlot] = key;
				}
			}

			closeResource();
			break;
		}
		case 8:
			if(levelStart) {
				gameOver = false;
				levelDone = false;
				lifeLost = false;
				if(worldType == 2) {
					healthWidth = 37;
				} else {
					healthWidth = 18;
				}

				playerMoveX = 0;
				playerMoveY = 0;
				specialMode = 0;
				specialTimer = 0;
				teleportIdx = -1;
				arrowVisible = false;
				hintShown = false;
				if(worldType == 0) {
					goalUnlocked = true;
				} else {
					goalUnlocked = false;
				}

				movePlayer(0);
				moveSprites(0);
			}
			break;
		case 9:
			if(levelStart) {
				shakeAmount = 0;
				helpVisible = false;
				computeMapBounds();
				boolean clampedX = false;
				if(-((camFixX = viewCenterX - 8 - playerScreenX << 8) >> 8) < mapMinX) {
					camFixX = -mapMinX << 8;
					clampedX = true;
				}

				if(-(camFixX >> 8) > mapMaxX - screenWidth) {
					if(clampedX) {
						camFixX = camFixX + (screenWidth - mapMaxX << 8) >> 1;
					} else {
						camFixX = screenWidth - mapMaxX << 8;
					}
				}

				camX = camFixX >> 8;
				boolean clampedY = false;
				if(-((camFixY = viewCenterY - 8 - playerScreenY << 8) >> 8) < mapMinY) {
					camFixY = -mapMinY << 8;
					clampedY = true;
				}

				if(-(camFixY >> 8) > mapMaxY - screenHeight + 32) {
					if(clampedY) {
						camFixY = camFixY + (screenHeight - 32 - mapMaxY << 8) >> 1;
					} else {
						camFixY = screenHeight - 32 - mapMaxY << 8;
					}
				}

				camY = camFixY >> 8;

				for(int i = 0; i < 32; ++i) {
					moveCamera(0, 255);
				}
			}
			break;
		case 10:
			drawHud(0);
			drawHud(1);
			drawHud(3);
			drawHud(6);
			switch(worldType) {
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

		++loadStep;
		frameStartTime = System.currentTimeMillis();
		if(loadStep > 12) {
			loadStep = 12;
			return true;
		}

		return false;
	}

	private static void freeFrames() {
		for(int i = 0; i < 3; ++i) {
			for(int frame = 0; frame < rotFrames; ++frame) {
				rotatedFrames[i][frame] = null;
			}
		}

		System.gc();
		System.gc();
	}

	private static void drawHud(int part) {
		switch(part) {
		case 0:
			setClipRect(hudGraphics, 0, 0, screenWidth, 32);
			hudGraphics.drawImage(frameImage, 0, 0, 20);
			return;
		case 1:
			setClipRect(hudGraphics, 6, 1, 37, 29);
			hudGraphics.drawImage(frameImage, 0, 0, 20);
			if(healthWidth > 0) {
				setClipRect(hudGraphics, 6, 1, healthWidth, 29);
				hudGraphics.drawImage(gaugeImage, 6, 1, 20);
			}

			if(healthWidth > 0 && healthWidth < 37) {
				setClipRect(hudGraphics, 6 + healthWidth, 1, 2, 29);
				hudGraphics.drawImage(gaugeImage, 6 + healthWidth - 37, 3 - (healthWidth >> 4), 20);
				return;
			}
			break;
		case 2: {
			setClipRect(hudGraphics, screenWidth >> 1, 16, screenWidth >> 1, 15);
			hudGraphics.drawImage(frameImage, 0, 0, 20);
			int x = screenWidth - 11 + 1 - 8;
			int seconds = levelTimer >> 10;
			digitSprite.drawFrame(hudGraphics, x, 16, seconds % 10, 0, false);
			x -= 10;
			digitSprite.drawFrame(hudGraphics, x, 16, seconds / 10 % 6, 0, false);
			x -= 3;
			digitSprite.drawFrame(hudGraphics, x, 16, 10, 0, false);
			x -= 12;
			digitSprite.drawFrame(hudGraphics, x, 16, seconds / 60, 0, false);
			return;
		}
		case 3: {
			if(worldType != 0 && worldType != 2) {
				setClipRect(hudGraphics, screenWidth >> 1, 1, screenWidth >> 1, 15);
				hudGraphics.drawImage(frameImage, 0, 0, 20);
				int x = screenWidth - 11 + 1 - 8;

				for(int digit = 2; digit >= 0; --digit) {
					digitSprite.drawFrame(hudGraphics, x, 1, scoreDigits[digit], 0, false);
					x -= 10;
				}

				return;
			}

			setClipRect(hudGraphics, screenWidth >> 1, 8, screenWidth >> 1, 15);
			hudGraphics.drawImage(frameImage, 0, 0, 20);
			int x = screenWidth - 11 + 1 - 8;

			for(int digit = 2; digit >= 0; --digit) {
				digitSprite.drawFrame(hudGraphics, x, 8, scoreDigits[digit], 0, false);
				x -= 10;
			}

			return;
		}
		case 4:
			setClipRect(hudGraphics, screenWidth >> 1, 16, screenWidth >> 1, 15);
			hudGraphics.drawImage(frameImage, 0, 0, 20);
			itemSprite.drawFrame(hudGraphics, screenWidth - 11 + 1 - 8 - 16, 15, 7, 2, false);
			digitSprite.drawFrame(hudGraphics, screenWidth - 11 + 1 - 8, 16, pickupCount, 0, false);
			return;
		case 5: {
			setClipRect(hudGraphics, screenWidth >> 1, 16, screenWidth >> 1, 20);
			hudGraphics.drawImage(frameImage, 0, 0, 20);
			boolean primaryLeft = false;
			boolean secondaryLeft = false;

			for(int i = 0; i < 20; ++i) {
				if(spriteAlive[i] > 0 && spriteType[i] == 6) {
					primaryLeft = true;
				}

				if(spriteAlive[i] > 0 && spriteType[i] == 13) {
					secondaryLeft = true;
				}
			}

			if(primaryLeft) {
				itemSprite.drawFrame(hudGraphics, screenWidth - 16 - 8, 15, 4, 4, false);
			}

			if(secondaryLeft) {
				if(primaryLeft) {
					itemSprite.drawFrame(hudGraphics, screenWidth - 16 - 16 - 2 - 8, 15, 7, 3, false);
					return;
				}

				itemSprite.drawFrame(hudGraphics, screenWidth - 16 - 8, 15, 7, 3, false);
			}
			break;
		}
		case 6:
			setClipRect(hudGraphics, 49, 0, 11, 32);
			hudGraphics.drawImage(frameImage, 0, 0, 20);
			digitSprite.drawFrame(hudGraphics, 49, 8, livesLeft, 0, false);
			return;
		default:
			break;
		}
	}

	// Moves the camera towards the player and keeps it inside the map bounds.
	private static void moveCamera(int index, int speed) {
		if(speed > 256) {
			speed = 256;
		}

		int marginX = scrollRangeX + (index << 2);
		int marginY = scrollRangeY + (index << 2);
		if(playerScreenX + camX - viewCenterX + 8 < -marginX && -camX > mapMinX) {
			camX = (camFixX += speed) >> 8;
		}

		if(playerScreenX + camX - viewCenterX + 8 > marginX && -camX < mapMaxX - screenWidth) {
			camX = (camFixX -= speed) >> 8;
		}

		if(playerScreenY + camY - hudOffsetY + 8 < -marginY && -camY > mapMinY) {
			camY = (camFixY += speed) >> 8;
		}

		if(playerScreenY + camY - hudOffsetY + 8 > marginY && -camY < mapMaxY - screenHeight + 32) {
			camY = (camFixY -= speed) >> 8;
		}

		if(-camX < mapMinX) {
			camX = (camFixX -= speed >> 3) >> 8;
		}

		if(-camX > mapMaxX - screenWidth) {
			camX = (camFixX += speed >> 3) >> 8;
		}

		if(-camY < mapMinY) {
			camY = (camFixY -= speed >> 3) >> 8;
		}

		if(-camY > mapMaxY - screenHeight + 32) {
			camY = (camFixY += speed >> 3) >> 8;
		}
	}

	// Projects the four map corners to find the on-screen extent of the rotated map.
	private static void computeMapBounds() {
		mapMinX = viewCenterX;
		mapMaxX = viewCenterX;
		mapMinY = viewCenterY;
		mapMaxY = viewCenterY;
		int relX = 0 - playerTileX << 4;
		int relY = 0 - playerTileY << 4;
		int cornerX = viewCenterX + (cosAngle * (relX + 8) - sinAngle * (relY + 8) >> 8);
		int cornerY = viewCenterY + (cosAngle * (relY + 8) + sinAngle * (relX + 8) >> 8);
		if(cornerX < mapMinX) {
			mapMinX = cornerX;
		}

		if(cornerX > mapMaxX) {
			mapMaxX = cornerX;
		}

		if(cornerY < mapMinY) {
			mapMinY = cornerY;
		}

		if(cornerY > mapMaxY) {
			mapMaxY = cornerY;
		}

		relX = levelCols - 1 - playerTileX << 4;
		relY = 0 - playerTileY << 4;
		cornerX = viewCenterX + (cosAngle * (relX + 8) - sinAngle * (relY + 8) >> 8);
		cornerY = viewCenterY + (cosAngle * (relY + 8) + sinAngle * (relX + 8) >> 8);
		if(cornerX < mapMinX) {
			mapMinX = cornerX;
		}

		if(cornerX > mapMaxX) {
			mapMaxX = cornerX;
		}

		if(cornerY < mapMinY) {
			mapMinY = cornerY;
		}

		if(cornerY > mapMaxY) {
			mapMaxY = cornerY;
		}

		relX = 0 - playerTileX << 4;
		relY = levelRows - 1 - playerTileY << 4;
		cornerX = viewCenterX + (cosAngle * (relX + 8) - sinAngle * (relY + 8) >> 8);
		cornerY = viewCenterY + (cosAngle * (relY + 8) + sinAngle * (relX + 8) >> 8);
		if(cornerX < mapMinX) {
			mapMinX = cornerX;
		}

		if(cornerX > mapMaxX) {
			mapMaxX = cornerX;
		}

		if(cornerY < mapMinY) {
			mapMinY = cornerY;
		}

		if(cornerY > mapMaxY) {
			mapMaxY = cornerY;
		}

		relX = levelCols - 1 - playerTileX << 4;
		relY = levelRows - 1 - playerTileY << 4;
		cornerX = viewCenterX + (cosAngle * (relX + 8) - sinAngle * (relY + 8) >> 8);
		cornerY = viewCenterY + (cosAngle * (relY + 8) + sinAngle * (relX + 8) >> 8);
		if(cornerX < mapMinX) {
			mapMinX = cornerX;
		}

		if(cornerX > mapMaxX) {
			mapMaxX = cornerX;
		}

		if(cornerY < mapMinY) {
			mapMinY = cornerY;
		}

		if(cornerY > mapMaxY) {
			mapMaxY = cornerY;
		}
	}

	private static int levelTile(int col, int row) {
		if(col >= 0 && col < levelCols && row >= 0) {
			return levelMap[col][row];
		}

		return 0;
	}

	private static boolean spriteBlocked(int self, int x, int y, int dx, int dy) {
		for(int i = 0; i < 20; ++i) {
			if(self != i && spriteAlive[i] > 0) {
				int otherX = spriteX[i] >> 8;
				int otherY = spriteY[i] >> 8;
				if(absInt(x + dx - otherX) < 16 && absInt(y + dy - otherY) < 16) {
					return true;
				}
			}
		}

		return false;
	}

	// Moves the sprites, projects them to the screen and handles their contact with the player.
	private static void moveSprites(int step) {
		if(step > 255) {
			step = 255;
		}

		for(int i = 0; i < 20; ++i) {
			if(spriteAlive[i] > 0) {
				for(int pass = 0; pass < 2; ++pass) {
					if(spriteAlive[i] > 0) {
						if(isMovable[spriteType[i]] && specialMode != 9) {
							int x = spriteX[i] >> 8;
							int y = spriteY[i] >> 8;
							int tileX = x + 8 >> 4;
							int tileY = y + 8 >> 4;
							if(isDirectional[spriteType[i]]) {
								if((x & 15) == 0 && (y & 15) == 0) {
									if(randomInt(4) == 0) {
										spriteDir[i] = randomInt(4);
									}

									boolean settled;
									do {
										settled = true;
										switch(spriteDir[i]) {
										case 0:
											if(levelTile(tileX - 1, tileY) < 8) {
												spriteDir[i] = 4;
												settled = false;
											}
											break;
										case 1:
											if(levelTile(tileX + 1, tileY) < 8) {
												spriteDir[i] = 4;
												settled = false;
											}
											break;
										case 2:
											if(levelTile(tileX, tileY - 1) < 8) {
												spriteDir[i] = 4;
												settled = false;
											}
											break;
										case 3:
											if(levelTile(tileX, tileY + 1) < 8) {
												spriteDir[i] = 4;
												settled = false;
											}
											break;
										default:
											break;
										}

										if(!settled) {
											spriteDir[i] = randomInt(4);
											if(levelTile(tileX - 1, tileY) < 8 && levelTile(tileX + 1, tileY) < 8 && levelTile(tileX, tileY - 1) < 8
													&& levelTile(tileX, tileY + 1) < 8) {
												settled = true;
												spriteDir[i] = 4;
											}
										}
									} while(!settled);
								}
							} else {
								spriteDir[i] = 4;
							}

							int right = x + 15 >> 4;
							int bottom = y + 15 >> 4;
							int left = x >> 4;
							int top = y >> 4;
							int dx;
							int dy;
							if(specialMode == 8) {
								dx = -sinAngle * step * spriteScale[i] >> 16;
								dy = -cosAngle * step * spriteScale[i] >> 16;
							} else {
								dx = sinAngle * step * spriteScale[i] >> 16;
								dy = cosAngle * step * spriteScale[i] >> 16;
							}

							switch(spriteDir[i]) {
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
								dx <<= 1;
								dy <<= 1;
								break;
							}

							if(dx > step) {
								dx = step;
							}

							if(dx < -step) {
								dx = -step;
							}

							if(dy > step) {
								dy = step;
							}

							if(dy < -step) {
								dy = -step;
							}

							int signX = -1;
							if(dx > 0) {
								signX = 1;
							}

							int signY = -1;
							if(dy > 0) {
								signY = 1;
							}

							boolean moved = false;
							if(absInt(dx) > absInt(dy)) {
								if(levelTile(left + signX, bottom) >= 8 && levelTile(left + signX, top) >= 8
										|| levelTile(right + signX, bottom) >= 8 && levelTile(right + signX, top) >= 8) {
									if(!spriteBlocked(i, x, y, signX, signY)) {
										spriteX[i] += dx;
										moved = true;
									}
								} else if((levelTile(right, top + signY) >= 8 && levelTile(left, top + signY) >= 8
										|| levelTile(right, bottom + signY) >= 8 && levelTile(left, bottom + signY) >= 8) && !spriteBlocked(i, x, y, signX, signY)) {
									spriteY[i] += dy;
									moved = true;
								}
							} else if(levelTile(right, top + signY) >= 8 && levelTile(left, top + signY) >= 8
									|| levelTile(right, bottom + signY) >= 8 && levelTile(left, bottom + signY) >= 8) {
								if(!spriteBlocked(i, x, y, signX, signY)) {
									spriteY[i] += dy;
									moved = true;
								}
							} else if((levelTile(left + signX, bottom) >= 8 && levelTile(left + signX, top) >= 8
									|| levelTile(right + signX, bottom) >= 8 && levelTile(right + signX, top) >= 8) && !spriteBlocked(i, x, y, signX, signY)) {
								spriteX[i] += dx;
								moved = true;
							}

							if(!moved) {
								spriteDir[i] = 4;
							}
						}

						int relX = (spriteX[i] >> 8) - (playerTileX << 4);
						int relY = (spriteY[i] >> 8) - (playerTileY << 4);
						screenSpriteX[i] = viewCenterX + (cosAngle * (relX + 8) - sinAngle * (relY + 8) >> 8);
						screenSpriteY[i] = viewCenterY + (cosAngle * (relY + 8) + sinAngle * (relX + 8) >> 8);
						if(spriteType[i] == 1) {
							targetX = screenSpriteX[i];
							targetY = screenSpriteY[i];
							if(targetX + camX > 0 && targetX + camX < screenWidth && targetY + camY > 0 && targetY + camY < screenHeight - 32) {
								arrowVisible = false;
							} else {
								arrowVisible = true;
							}
						}

						if(!levelDone && !gameOver && !lifeLost && spriteX[i] >> 8 > (playerX >> 8) - 8 && spriteX[i] >> 8 < (playerX >> 8) + 8
								&& spriteY[i] >> 8 > (playerY >> 8) - 8 && spriteY[i] >> 8 < (playerY >> 8) + 8) {
							if((collectedFlags & 1 << spriteType[i]) == 0 && spriteType[i] != 13) {
								collectedFlags |= 1 << spriteType[i];
								showTextDialog(34 + spriteType[i] - 1);
							}

							switch(spriteType[i]) {
							case 1:
								if(goalUnlocked) {
									levelDone = true;
									setScore(currentScore + healthWidth);
									drawHud(3);
									setShake(5);
									playSound(3);
									break;
								}

								if(!hintShown) {
									hintShown = true;
									showTextDialog(28 + worldType);
								}
								break;
							case 2:
								spriteAlive[i] = 0;
								if(worldType == 5 && pickupCount > 0) {
									--pickupCount;
								}

								if((healthWidth += 6) >= 36) {
									healthWidth = 37;
								}

								drawHud(1);
								if(worldType == 5) {
									drawHud(4);
									drawHud(3);
								}

								setShake(3);
								playSound(1);
								break;
							case 3:
								spriteAlive[i] = 0;
								if(worldType == 2) {
									healthWidth = 0;
								} else {
									healthWidth -= 4;
								}

								if(healthWidth <= 1) {
									healthWidth = 0;
									--livesLeft;
									drawHud(6);
									if(livesLeft > 0) {
										lifeLost = true;
									} else {
										gameOver = true;
									}

									playSound(0);
								} else {
									playSound(2);
								}

								drawHud(1);
								flashTimer = 400;
								setShake(2);
								break;
							case 4:
								spriteAlive[i] = 0;
								if(worldType == 2) {
									healthWidth = 0;
								} else {
									healthWidth -= 8;
								}

								if(healthWidth <= 1) {
									healthWidth = 0;
									--livesLeft;
									drawHud(6);
									if(livesLeft > 0) {
										lifeLost = true;
									} else {
										gameOver = true;
									}

									playSound(0);
								} else {
									playSound(2);
								}

								drawHud(1);
								flashTimer = 400;
								setShake(2);
								break;
							case 5:
								spriteAlive[i] = 0;
								if(worldType == 2) {
									healthWidth = 0;
								} else {
									healthWidth -= 18;
								}

								if(healthWidth <= 1) {
									healthWidth = 0;
									--livesLeft;
									drawHud(6);
									if(livesLeft > 0) {
										lifeLost = true;
									} else {
										gameOver = true;
									}

									playSound(0);
								} else {
									playSound(2);
								}

								drawHud(1);
								flashTimer = 400;
								setShake(2);
								break;
							case 6:
							case 13:
								spriteAlive[i] = 0;
								drawHud(5);
								drawHud(3);
								setShake(4);
								playSound(5);
								break;
							case 7:
								// teleports the player to the other teleporter, if there is one
								if(teleportIdx == -1) {
									playSound(4);
									teleportIdx = i;
									int partner = -1;

									for(int k = 0; k < 20; ++k) {
										if(i != k && spriteAlive[k] > 0 && spriteType[k] == 7) {
											partner = k;
										}
									}

									if(partner > -1) {
										teleportIdx = partner;
										playerX = spriteX[partner];
										playerY = spriteY[partner];
										int partnerRelX = (playerX >> 8) - (playerTileX << 4);
										int partnerRelY = (playerY >> 8) - (playerTileY << 4);
										playerScreenX = viewCenterX + (cosAngle * (partnerRelX + 8) - sinAngle * (partnerRelY + 8) >> 8);
										playerScreenY = viewCenterY + (cosAngle * (partnerRelY + 8) + sinAngle * (partnerRelX + 8) >> 8);
									}

									setShake(1);
								}
								break;
							case 8:
							case 9:
							case 10:
							case 11:
								specialMode = spriteType[i];
								specialTimer = specialDurations[specialMode - 8];
								spriteAlive[i] = 0;
								setShake(4);
								playSound(5);
								break;
							case 12:
								spriteAlive[i] = 0;
								++livesLeft;
								drawHud(6);
								setShake(4);
								playSound(7);
								break;
							default:
								break;
							}
						}
					}
				}

				if(spriteType[i] != 7 && spriteAnim[i] == 0 && ((globalTick >> 1) + i & 15) == 0 && randomInt(4) == 0) {
					spriteAnim[i] += step;
				} else if(spriteAnim[i] > 0 || spriteType[i] == 7) {
					spriteAnim[i] += step;
					if(spriteAnim[i] >> 8 >= animFrames[spriteType[i]].length) {
						spriteAnim[i] = 0;
					}
				}
			}
		}
	}

	// Turns the view from the key input and moves the player along the rotated map.
	private static void movePlayer(int step) {
		if(step > 255) {
			step = 255;
		}

		if(!levelDone && !gameOver && !lifeLost && specialMode != 10) {
			int turnLeftKey;
			int turnRightKey;
			if(specialMode == 11) {
				turnLeftKey = 2;
				turnRightKey = 4;
			} else {
				turnLeftKey = 4;
				turnRightKey = 2;
			}

			if(keyAction == turnLeftKey) {
				if((turnSpeed -= step >> 1) < -430) {
					turnSpeed = -430;
				}
			} else if(keyAction != turnRightKey && turnSpeed < 0 && (turnSpeed += step >> 1) > 0) {
				turnSpeed = 0;
			}

			if(keyAction == turnRightKey) {
				if((turnSpeed += step >> 1) > 430) {
					turnSpeed = 430;
				}
			} else if(keyAction != turnLeftKey && turnSpeed > 0 && (turnSpeed -= step >> 1) < 0) {
				turnSpeed = 0;
			}

			if(turnSpeed != 0) {
				if((viewAngle += turnSpeed * step >> 5) < 0) {
					viewAngle += 92160;
				}

				if(viewAngle >= 92160) {
					viewAngle -= 92160;
				}
			}
		}

		if(!levelDone && specialMode != 10) {
			boolean changed = false;

			for(int n = 0; n < 6; ++n) {
				int x = playerX >> 8;
				int y = playerY >> 8;
				int right = x + 15 >> 4;
				int bottom = y + 15 >> 4;
				int left = x >> 4;
				int top = y >> 4;
				sinAngle = sinDegrees(viewAngle >> 8);
				cosAngle = sinDegrees((viewAngle >> 8) + 90);
				int dx;
				int dy;
				if(specialMode == 8) {
					dx = -sinAngle * step >> 8;
					dy = -cosAngle * step >> 8;
				} else {
					dx = sinAngle * step >> 8;
					dy = cosAngle * step >> 8;
				}

				int signX = -1;
				if(dx > 0) {
					signX = 1;
				}

				int signY = -1;
				if(dy > 0) {
					signY = 1;
				}

				if(teleportIdx >= 0) {
					int partnerX = spriteX[teleportIdx] >> 8;
					int partnerY = spriteY[teleportIdx] >> 8;
					if(!(absInt(x - partnerX) < 16 && absInt(y - partnerY) < 16)) {
						teleportIdx = -1;
					}
				}

				if(absInt(dx) > absInt(dy)) {
					if(levelTile(left + signX, bottom) >= 8 && levelTile(left + signX, top) >= 8 || levelTile(right + signX, bottom) >= 8 && levelTile(right + signX, top) >= 8) {
						playerX += dx;
						playerMoveX = dx;
						if(playerMoveY != 0) {
							changed = true;
						}

						playerMoveY = 0;
					} else if(levelTile(right, top + signY) >= 8 && levelTile(left, top + signY) >= 8
							|| levelTile(right, bottom + signY) >= 8 && levelTile(left, bottom + signY) >= 8) {
						playerY += dy;
						playerMoveY = dy;
						if(playerMoveX != 0) {
							changed = true;
						}

						playerMoveX = 0;
					} else {
						if(playerMoveX != 0 || playerMoveY != 0) {
							changed = true;
						}

						playerMoveX = 0;
						playerMoveY = 0;
					}
				} else if(levelTile(right, top + signY) >= 8 && levelTile(left, top + signY) >= 8 || levelTile(right, bottom + signY) >= 8 && levelTile(left, bottom + signY) >= 8) {
					playerY += dy;
					playerMoveY = dy;
					if(playerMoveX != 0) {
						changed = true;
					}

					playerMoveX = 0;
				} else if(levelTile(left + signX, bottom) >= 8 && levelTile(left + signX, top) >= 8 || levelTile(right + signX, bottom) >= 8 && levelTile(right + signX, top) >= 8) {
					playerX += dx;
					playerMoveX = dx;
					if(playerMoveY != 0) {
						changed = true;
					}

					playerMoveY = 0;
				} else {
					if(playerMoveX != 0 || playerMoveY != 0) {
						changed = true;
					}

					playerMoveX = 0;
					playerMoveY = 0;
				}

				int relX = (playerX >> 8) - (playerTileX << 4);
				int relY = (playerY >> 8) - (playerTileY << 4);
				playerScreenX = viewCenterX + (cosAngle * (relX + 8) - sinAngle * (relY + 8) >> 8);
				playerScreenY = viewCenterY + (cosAngle * (relY + 8) + sinAngle * (relX + 8) >> 8);
			}

			if(animFrame == 0 && changed) {
				animFrame += step;
				return;
			}

			if(animFrame > 0 && (animFrame += step) >> 8 >= animFrames[0].length) {
				animFrame = 0;
			}
		}
	}

	// Opens the goal once the level's remaining items are gone.
	private static void updateGoal() {
		if(!goalUnlocked) {
			goalUnlocked = true;
			switch(worldType) {
			case 0:
			case 1:
			case 2:
				return;
			case 3:
			case 4:
				for(int i = 0; i < 20; ++i) {
					if(spriteAlive[i] > 0 && (spriteType[i] == 6 || spriteType[i] == 13)) {
						goalUnlocked = false;
						return;
					}
				}
				return;
			case 5:
				for(int i = 0; i < 20; ++i) {
					if(spriteAlive[i] > 0 && spriteType[i] == 2) {
						goalUnlocked = false;
						return;
					}
				}
				return;
			default:
				break;
			}
		}
	}

	private static void updateTransition(int delta) {
		if(transitionMode == 2 && transitionPos > -64) {
			if((transitionPos -= delta) <= -64) {
				transitionMode = 0;
				return;
			}
		} else if(transitionMode == 1 && transitionPos < 576 && (transitionPos += delta) >= 576) {
			transitionMode = 0;
		}
	}

	private static void startTransitionIn(int result) {
		transitionResult = 0;
		transitionPos = -64;
		transitionMode = 1;
	}

	private static void startTransitionOut() {
		transitionMode = 2;
		transitionPos = 576;
		transitionResult = -1;
	}

	private static boolean isTransitioning() {
		if(transitionMode == 0 && transitionResult == -1) {
			return false;
		}

		return true;
	}

	private static int transitionDone() {
		if(transitionMode == 0 && transitionResult != -1) {
			return transitionResult;
		}

		return -1;
	}

	private static void drawTransition() {
		Graphics g = frontGraphics;
		if(transitionPos == 576) {
			g.setColor(16777215);
			g.fillRect(0, 0, screenWidth, screenHeight);
			return;
		}

		if(transitionPos >> 5 > 0) {
			g.setColor(16777215);

			for(int col = 0; col < bgCols; ++col) {
				for(int row = 0; row < bgCols; ++row) {
					g.setColor(16777215);
					g.fillRect((col << 5) + 16 - (transitionPos >> 5) - bgOffX, (row << 5) + 16 - (transitionPos >> 5) - bgOffY, transitionPos >> 4, transitionPos >> 4);
					g.setColor(14989028);
					g.drawRect((col << 5) + 16 - (transitionPos >> 5) - bgOffX, (row << 5) + 16 - (transitionPos >> 5) - bgOffY, transitionPos >> 4, transitionPos >> 4);
				}
			}
		}
	}

	private static void pauseGame() {
		if(pausing) {
			return;
		}

		pauseRequested = false;
		pausing = true;
		stopSounds();
		pendingAction = 0;
		int previousState = gameState;
		gameState = 15;

		while(pendingAction == 0) {
			repaintNow();
			throttle(200);
		}

		if(resumeMusic) {
			setWaiting(true);
			playSound(8);
			setWaiting(false);
		}

		pendingAction = 0;
		lastKeyRaw = -9999;
		frameStartTime = System.currentTimeMillis();
		gameState = previousState;
		pauseRequested = false;
		pausing = false;
	}

	private static void setShake(int kind) {
		shakeKind = kind;
		if(kind <= 1) {
			shakeAmount = 46080;
			return;
		}

		shakeAmount = 23040;
	}

	// Rotates a raw frame (width and height in the first two bytes) by the given step of a full turn.
	private static byte[] rotateFrame(int frame, int frameCount, byte[] source) {
		int width = source[0] & 255;
		int height = source[1] & 255;
		byte[] result = new byte[source.length];
		int halfWidth = width >> 1;
		int halfHeight = height >> 1;
		int sin = -sinDegrees(frame * 360 / frameCount);
		int cos = sinDegrees(frame * 360 / frameCount + 90);
		int out = 0;
		int rowCos = -halfWidth * cos;
		int rowSin = -halfHeight * sin;

		for(int i = 0; i < result.length; ++i) {
			result[i] = 0;
		}

		result[0] = source[0];
		result[1] = source[1];

		for(int row = 0; row < width; ++row) {
			int colCos = -halfWidth * cos;
			int colSin = -halfHeight * sin;

			for(int col = 0; col < height; ++col) {
				int srcX = (colCos - rowSin >> 8) + halfWidth;
				int srcY = (rowCos + colSin >> 8) + halfHeight;
				if(srcX >= 0 && srcY >= 0 && srcY < height && srcX < width) {
					result[out + 2] = source[2 + srcY * width + srcX];
				}

				colCos += cos;
				colSin += sin;
				++out;
			}

			rowCos += cos;
			rowSin += sin;
		}

		return result;
	}
}
