/*
 * Serves as the display canvas. It owns the scene objects, runs a fixed-rate loop thread that
 * updates and repaints the current scene, and routes key and command events to that scene after
 * translating device key codes. Painting hands the platform Graphics to the scene only while paint
 * runs, so the drawing helpers work only inside a paint pass. It also keeps a 12-slot sprite cache
 * filled by the loading scene, three sounds, bitmap-digit text drawing, random helpers, resource
 * readers and a PNG palette recolorer that keeps the chunk CRC valid. Setting exiting makes the
 * next rendered frame shut the application down.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDletStateChangeException;

class MainCanvas extends Canvas implements Runnable, CommandListener {

	/**
	 * Indexes 0 to 2 hold the main, small and short sounds built in the constructor; playSound
	 * maps sound types onto them.
	 */
	static Sound[] sounds = new Sound[3];

	static boolean fullScreenSet = false;

	static boolean resourcesLoaded = false;

	static boolean paused = false;

	static boolean monternetMode = false;

	/**
	 * Translated code of the key currently held, or -99 after release; isKeyHeld compares against
	 * it.
	 */
	int lastKey;

	static final int MODE_NORMAL = 0;

	public static final byte ACTION_NONE = 0;

	static final int ACTION_UP = -1;

	static final int ACTION_DOWN = -2;

	static final int ACTION_LEFT = -3;

	static final int ACTION_RIGHT = -4;

	static final int ACTION_FIRE = -5;

	static final int ACTION_SOFT_LEFT = -6;

	static final int ACTION_SOFT_RIGHT = -7;

	public static final byte ACTION_CANCEL = 3;

	static final int FRAME_DELAY = 30;

	static final int KEY_ONE = 1;

	static final int KEY_THREE = 3;

	static final String EMPTY = "";

	static MainCanvas instance;

	static boolean soundOn;

	final boolean fixedSize;

	final boolean animated;

	public Image backImage;

	public static Player musicPlayer;

	public Graphics screenGraphics;

	public static Sprite menuFont;

	/**
	 * Inclusive character range per bitmap font: font 0 covers '-' to '9' and font 1 covers '+' to
	 * '9'. Characters outside the range are skipped when drawing.
	 */
	public static final short[] charFirst = { '-', '+' };

	public static final short[] charLast = { '9', '9' };

	public static Sprite[] charSets = new Sprite[2];

	/**
	 * For each font, maps charCode minus charFirst to a glyph frame, where -1 means the character
	 * is drawn with the system font. For font 0, '0' is offset 3 and maps to frame 0, '-' maps to
	 * frame 10, and '/' maps to -1.
	 */
	public static final byte[][] charMap = {
			{ 10, 11, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 },
			{ 12, -1, 11, -1, 10, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 } };

	/**
	 * Filled in order by addSprite. spriteCount is how many slots are loaded and spriteCursor
	 * drives nextSprite.
	 */
	ResourceCache[] sprites;
	static final byte DEFAULT_SIZE = 12;

	short spriteCount;

	short spriteCursor;

	public static Random random = new Random();

	public GameScreenBase currentScene;

	Thread gameThread;

	static int screenHeight;

	static int screenWidth;

	StrategyScreen strategyScreen;

	GameMenuScreen titleScene;

	LoadingScene loadingScene;

	GameAppBase app;

	BattleScene battleScene;

	Command okCommand;

	Command backCommand;

	boolean needResume;

	boolean exiting;

	/**
	 * Returns a value from range1 to range2 inclusive by taking a non-negative random int modulo
	 * the span. For 3 and 5 the span is 3, so the remainder 0..2 shifted by 3 gives 3..5.
	 */
	public static int randomRange(int range1, int range2) {
		int value = random.nextInt();
		if (value < 0) {
			value = -value;
		}
		value %= (range2 + 1 - range1);
		return value + range1;
	}

	public static final int randomBelow(int limit) {
		return randomRange(0, limit);
	}

	/**
	 * True only when the draw from 0..limit equals limit, so the chance is 1 in limit+1; limit 3
	 * hits once in four draws.
	 */
	public static boolean isRandomHit(int limit) {
		int value = randomRange(0, limit);
		if (limit == value) {
			return true;
		}
		return false;
	}

	/**
	 * Draws from 0..100, which is 101 values, and returns true when the draw exceeds percent. With
	 * percent 30 it succeeds on 31..100, that is 70 of 101 values.
	 */
	public static boolean rollPercent(int percent) {
		int value = randomRange(0, 100);
		if (percent < value) {
			return true;
		}
		return false;
	}

	public static void onIdle() {
	}

	protected MainCanvas(GameAppBase gameApp) {
		fixedSize = false;
		animated = false;
		backImage = null;
		screenGraphics = null;
		spriteCount = 0;
		spriteCursor = 0;
		currentScene = null;
		gameThread = null;
		timerMark = -1L;
		timerAccum = 0L;
		scrollX = 0;
		scrollY = 0;
		strategyScreen = null;
		titleScene = null;
		loadingScene = null;
		battleScene = null;
		needResume = false;
		exiting = false;

		if (!fullScreenSet) {
			setFullScreenMode(true);
		}
		app = gameApp;
		instance = this;
		menuFont = new Sprite("menu1", false, 1);
		GameMenuScreen.arrowSprite = new Sprite("ico", false, 1);

		// The three sounds are built from the embedded byte arrays below; playSound expects all
		// three to be present.
		sounds[0] = new Sound(soundDataMain, 1);
		sounds[1] = new Sound(soundDataSmall, 1);
		sounds[2] = new Sound(soundDataShort, 1);

		// Keeps the first three characters of MIDlet-Version. A shorter value makes substring
		// throw, and the catch falls back to 1.0.
		try {
			String mVersion = gameApp.getAppProperty("MIDlet-Version");
			if (mVersion != null) {
				version = "" + mVersion.substring(0, 3);
			}
		} catch (Exception e) {
			version = "1.0";
		}

		// The logical screen is fixed at 128 by 128 whatever the device, and all clipping and
		// repaints use it.
		screenHeight = 128;
		screenWidth = 128;
		// Twelve slots, matching the bound that getSprite checks.
		sprites = new ResourceCache[12];
		for (int i = 11; i >= 0; i--) {
			sprites[i] = new ResourceCache();
		}

		strategyScreen = new StrategyScreen();
		titleScene = new GameMenuScreen();
		loadingScene = new LoadingScene();
		battleScene = new BattleScene();
		// The loading scene must be bound before startTransition because it reads gameApp. Passing
		// false makes its first paint load every title sprite at once instead of showing a
		// progress bar.
		loadingScene.bindGame(this);
		titleScene.setScreenState((byte) 22);
		loadingScene.startTransition(null, titleScene, false);
	}

	/**
	 * Empties every slot and rewinds both counters, so the next addSprite fills slot 0 again.
	 */
	protected void resetSprites() {
		for (int i = sprites.length - 1; i >= 0; i--) {
			sprites[i].reset();
		}
		spriteCount = 0;
		spriteCursor = 0;
	}

	/**
	 * Loads into the next free slot and returns it. Precondition: fewer than 12 sprites loaded
	 * since the last resetSprites, or the array index throws.
	 */
	protected ResourceCache addSprite(String spritePath) {
		sprites[spriteCount].load(spritePath);
		spriteCount++;
		return sprites[spriteCount - 1];
	}

	/**
	 * The cursor cycles through 1..spriteCount and returns slot cursor-1. With spriteCount 2 this
	 * gives slots 0, 1, then 0 again; with none loaded, slot 0.
	 */
	protected ResourceCache nextSprite() {
		if (++spriteCursor > spriteCount) {
			spriteCursor = 1;
		}
		return sprites[spriteCursor - 1];
	}

	/**
	 * Returns null for indexes outside 0..11. A slot in range is returned even if nothing is
	 * loaded in it.
	 */
	protected ResourceCache getSprite(int spriteIndex) {
		if (spriteIndex < 0 || spriteIndex >= 12) {
			return null;
		}
		return sprites[spriteIndex];
	}

	/**
	 * Undoes what hideNotify recorded: it restarts the title music when the title is in state 0,
	 * moves the strategy screen from state 2 to state 4, or unpauses the battle. needResume
	 * ensures this acts only after a hide.
	 */
	protected void showNotify() {
		if (needResume) {
			if (currentScene.equals(titleScene) && titleScene.state == 0) {
				playSound((byte) 0);
			} else if (currentScene.equals(strategyScreen)) {
				if (strategyScreen.screenState == 2) {
					strategyScreen.screenState = 4;
				}
			} else if (currentScene.equals(battleScene)) {
				battleScene.paused = false;
			}
			needResume = false;
		}
	}

	/**
	 * Skipped while exiting, since renderFrame is tearing the scenes down. On the title in state 0
	 * it stops the music if sound is on; every path sets needResume for showNotify.
	 */
	protected void hideNotify() {
		if (exiting) {
			return;
		}
		if (currentScene.equals(titleScene) && titleScene.state == 0) {
			if (soundOn) {
				stopSound();
			}
			needResume = true;
			return;
		}
		// This condition is true only when the current scene is battleScene.
		if (!currentScene.equals(strategyScreen)
				&& currentScene.equals(battleScene)) {
			battleScene.paused = true;
		}
		needResume = true;
	}

	/**
	 * Exposes the Graphics through screenGraphics and the scene's graphics field only while the
	 * scene paints, then clears both. As a result, drawImageClipped does nothing outside paint.
	 * The clip is reset to the fixed area first.
	 */
	protected void paint(Graphics g) {
		screenGraphics = g;
		currentScene.graphics = g;

		screenGraphics.setClip(0, 0, screenWidth, screenHeight);
		currentScene.paint(g);
		screenGraphics = null;
		currentScene.graphics = null;
	}

	static boolean ready = true;

	static String version = "1.0";

	/**
	 * Pairs with stopThread: lastTick and startTime are converted into each other so the stopped
	 * time is not counted. The new thread becomes gameThread, which run checks on every iteration.
	 */
	public void startThread() {
		lastTick = System.currentTimeMillis() - startTime;
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Clearing gameThread ends the run loop at its next check. The thread is not interrupted, so
	 * the current frame finishes.
	 */
	public void stopThread() {
		startTime = System.currentTimeMillis() - lastTick;

		gameThread = null;

	}

	private long startTime;

	private long lastTick;

	private long timerMark;

	private long timerAccum;

	public void markExiting() {
		exiting = true;
	}

	/**
	 * repaint followed by serviceRepaints paints synchronously on the loop thread, so each update
	 * is drawn before the frame timing ends. When exiting is set, the frame is drawn and then
	 * shutdown runs: sound stops, the loop is told to end, the MIDlet is notified, scene
	 * references are dropped, and destroyApp clears the statics.
	 */
	public void renderFrame() {
		if (currentScene == null) {
			return;

		}
		repaint(0, 0, screenWidth, screenHeight);
		serviceRepaints();
		if (!exiting) {
			return;
		}
		stopSound();
		stopThread();
		app.notifyDestroyed();
		strategyScreen = null;
		titleScene = null;
		currentScene = null;
		battleScene = null;
		try {
			app.destroyApp(true);
			return;
		} catch (MIDletStateChangeException e) {
		}
	}

	/**
	 * Shows the part of img starting at (drawX, drawY) inside the clip rectangle by offsetting the
	 * image. With clip origin (10, 20), drawX 32 and drawY 0, the image is drawn at (-22, 20), so
	 * its column 32 lands at x 10. The full-screen clip is restored afterwards.
	 */
	public void drawImageClipped(int clipX, int clipY, int clipWidth,
			int clipHeight, int drawX, int drawY, Image img) {
		if (img == null || screenGraphics == null) {
			return;
		}
		screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
		screenGraphics.drawImage(img, clipX - drawX, clipY - drawY, Graphics.TOP
				| Graphics.LEFT);
		screenGraphics.setClip(0, 0, screenWidth, screenHeight);
	}

	public void drawPlaceholder(int regionX, int regionY, int regionWidth,
			int regionHeight, int clipX, int clipY, int index, Image image,
			Graphics graphics, int frame, int flags, int anchor) {
	}

	private int scrollX;

	private int scrollY;

	/**
	 * Writes label at the bottom-left corner and value at the bottom-right corner in black. It
	 * dereferences screenGraphics, so it must run during paint.
	 */
	public void drawLabelPair(String label, String value) {
		screenGraphics.setColor(0);
		screenGraphics.drawString(label, 0, screenHeight,
				Graphics.BOTTOM | Graphics.LEFT);
		screenGraphics.drawString(value, screenWidth, screenHeight,
				Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * OK commands act as the left soft key, and every other command type acts as the right soft
	 * key.
	 */
	public void commandAction(Command command, Displayable nextDisplayable) {
		if (command.getCommandType() == Command.OK) {
			currentScene.handleKey(ACTION_SOFT_LEFT);
		} else {
			currentScene.handleKey(ACTION_SOFT_RIGHT);
		}
	}

	public long lastKeyTime;

	/**
	 * lastKey and lastKeyTime are set before dispatch, so the scene's handleKey can already call
	 * isKeyHeld for this press.
	 */
	protected void keyPressed(int keyCode) {
		lastKey = mapKeyCode(keyCode);
		lastKeyTime = System.currentTimeMillis();
		currentScene.handleKey(mapKeyCode(keyCode));
	}

	/**
	 * Dispatches the release first, then sets lastKey to -99 so isKeyHeld stops matching the
	 * released key.
	 */
	protected void keyReleased(int keyCode) {
		currentScene.handleKeyRelease(mapKeyCode(keyCode));
		lastKey = -99;
	}

	/**
	 * Folds soft-key codes plus or minus 21 and 22, codes -3 and -4, and number keys 1 to 8 onto
	 * the ACTION_ and KEY_ constants. Any other code passes through unchanged, so device codes -1,
	 * -2 and -5 already equal ACTION_UP, ACTION_DOWN and ACTION_FIRE.
	 */
	private int mapKeyCode(int keyCode) {
		int newKeyCode = keyCode;
		switch (keyCode) {
		case -22:
		case 22:
			newKeyCode = ACTION_SOFT_RIGHT;
			break;
		case -21:
		case 21:
			newKeyCode = ACTION_SOFT_LEFT;
			break;
		case -4:
		case KEY_NUM6:
			newKeyCode = ACTION_RIGHT;
			break;
		case -3:
		case KEY_NUM4:
			newKeyCode = ACTION_LEFT;
			break;
		case KEY_NUM1:
			newKeyCode = KEY_ONE;
			break;
		case KEY_NUM2:
			newKeyCode = ACTION_UP;
			break;
		case KEY_NUM3:
			newKeyCode = KEY_THREE;
			break;
		case KEY_NUM5:
			newKeyCode = ACTION_FIRE;
			break;
		case KEY_NUM8:
			newKeyCode = ACTION_DOWN;
			break;
		}
		return newKeyCode;
	}

	/**
	 * Battle resources are loaded once on the loop thread before the first frame. A failure there
	 * is ignored and the loop still starts.
	 */
	public void run() {
		try {
			battleScene.loadResources();
		} catch (Exception e) {
		}

		Thread current = Thread.currentThread();
		try {
			// Runs while this thread is still gameThread, so stopThread or a new startThread ends
			// it. An exception escaping a frame also ends it after printing the trace.
			while (current == gameThread) {
				long start = System.currentTimeMillis();
				if (currentScene != null) {
					currentScene.update();
				}
				// Title music starts once per title activation. When the title is active and in
				// state 0, the sound plays and active is cleared, so later frames skip this until
				// the title sets active again.
				if (currentScene != null && currentScene == titleScene
						&& titleScene.active != false) {
					if (titleScene.state == 0) {
						System.gc();
						musicPlayer = null;
						playSound((byte) 0);
						titleScene.active = false;
					}
				}
				renderFrame();
				// Sleeps for the rest of a 30 ms frame: a 12 ms frame waits 18 ms, while a frame
				// of 30 ms or more only yields. wait needs the monitor of this, hence the
				// synchronized block.
				long elapsed = System.currentTimeMillis() - start;
				if (elapsed < FRAME_DELAY) {
					synchronized (this) {
						wait(FRAME_DELAY - elapsed);
					}
				} else {
					Thread.yield();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads a resource from the jar root with a single read, sizing the buffer from available(). A
	 * failure before the buffer is allocated, such as a missing resource, returns null.
	 */
	public static final byte[] readResourceBytes(String path) {
		byte[] data = null;
		InputStream in = null;
		DataInputStream dataIn = null;
		try {
			in = GameAppBase.instance.getClass().getResourceAsStream(
					new StringBuffer().append("/").append(path).toString());
			dataIn = new DataInputStream(in);
			int resourceSize = dataIn.available();
			data = new byte[resourceSize];
			dataIn.read(data);
			dataIn.close();

		} catch (Exception _ex) {
		}
		return data;
	}

	/**
	 * Loads /filename.png and returns null if image creation throws IOException.
	 */
	public static final Image loadImage(String filename) {

		Image image = null;
		try {
			image = Image.createImage(new StringBuffer().append("/").append(filename)
					.append(".png").toString());
		} catch (IOException _ex) {
		}
		return image;
	}

	static byte[] soundDataMain = {
			2, 'J', ':', '@', 4,
			1, -1, 24, -126, -84, '8', -60, -107, 'b', 14, '1', '%', -40, -125,
			-116, 'I', 'V', ' ', -29, 10, -80, -29, 18, 'U', -120, '8', -60,
			-105, 'b', 14, '0', -101, 13, '0', -85, 14, '1', '%', 'X', -125,
			-116, 'I', 'v', ' ', -29, 18, 'U', -120, '8', -62, -84, '8', -60,
			-107, 'b', 14, '1', '%', -40, -125, -116, '&', -61, 'L', '*', -61,
			-116, 'I', 'V', ' ', -29, 18, ']', -120, '8', -60, -107, 'b', 14,
			'0', -85, 14, '1', '%', 'X', -125, -116, 'I', 'v', ' ', -29, 9, -80,
			-45, 10, -80, -29, 18, 'U', -120, '8', -60, -105, 'b', 14, '1', '%',
			'X', -125, -116, '*', -61, -116, 'I', 'V', ' ', -29, 18, ']', -120,
			'8', -62, 'l', '4', -62, -84, '8', -60, -107, 'b', 14, '1', '%',
			-40, -125, -116, 'I', 'V', ' ', -29, 13, '1', '$', -40, 'i', -124,
			-40, 'q', -124, -40, 'i', -124, -40, -126, -84, '8', -60, -107, 'b',
			14, '1', '%', -40, -125, -116, 'I', 'V', ' ', -29, 12, '1', '$',
			-40, 'i', -124, -40, 'q', -124, -40, 'i', -124, -40, -126, -84, '8',
			-60, -107, 'b', 14, '1', '%', -40, -125, -116, 'I', 'V', ' ', -29,
			10, -80, -29, 18, 'U', -120, '8', -60, -105, 'b', 14, '0', -101,
			13, '0', -85, 14, '1', '%', 'X', -125, -116, 'I', 'v', ' ', -29, 18,
			'U', -120, '8', -62, -84, '8', -60, -107, 'b', 14, '1', '%', -40,
			-125, -116, 'I', -88, 23, -127, '8', ' ', -44, 10, -80, -29, 18,
			'U', -120, '8', -60, -105, 'b', 14, '1', '&', -96, '^', 4, -32,
			-125, 'P', '*', -61, -116, 'I', 'V', ' ', -29, 18, ']', -120, '8',
			-60, -102, -127, 'x', 19, -126, 13, '@', -85, 14, '1', '%', 'X',
			-125, -116, 'I', 'v', ' ', -29, 18, 'j', 5, -32, 0,
	};
	static byte[] soundDataShort = {
			2, 'J', ':', '@', 4,
			0, 13, 18, -126, -112, '3', 4, -110, -128, 0 };
	static byte[] soundDataSmall = {
			2, 'J', ':', '@', 4, 0, 9,
			18, -126, '4', '"', 'P', 0 };

	/**
	 * Does nothing while sound is off. Type 0 plays sounds[0], type 2 plays sounds[1] and type 1
	 * plays sounds[2], each with its own play argument. Any other type plays nothing.
	 */
	public static void playSound(byte soundType) {
		if (!soundOn) {
			return;
		}
		if (soundType == 0) {
			sounds[0].play(0);
			return;
		}
		if (soundType == 2) {
			sounds[1].play(2);
		}
		if (soundType == 1) {
			sounds[2].play(1);
		}
	}

	/**
	 * Stops only sounds[0], and any exception from stop is swallowed.
	 */
	public static void stopSound() {
		try {
			sounds[0].stop();
		} catch (Exception e) {

		}

	}

	/**
	 * Returns the stream for /path, or null if the lookup throws. The caller is responsible for
	 * closing it.
	 */
	public static final InputStream openResource(String path) {
		InputStream in = null;
		try {
			in = GameAppBase.instance.getClass().getResourceAsStream(
					new StringBuffer().append("/").append(path).toString());
		} catch (Exception e) {
		}
		return in;
	}

	/**
	 * Draws each character as one sprite frame and advances x by the frame width. Characters
	 * outside the font's range are skipped without moving x. In-range characters mapped to -1 are
	 * drawn with the current system font from their low byte. With font 1, '+' draws frame 12,
	 * while ',' and '.' fall back to the system font.
	 */
	public static final void drawBitmapText(Graphics g, String str, int x,
			int y, int fontIndex) {
		int len = str.length();
		for (int i = 0; i < len; i++) {
			char charCode;
			if ((charCode = str.charAt(i)) < charFirst[fontIndex]
					|| charCode > charLast[fontIndex]) {
				continue;
			}
			byte glyph;
			if ((glyph = charMap[fontIndex][charCode - charFirst[fontIndex]]) != -1) {
				charSets[fontIndex].setFrame(glyph);
				charSets[fontIndex].drawFrame(g, x, y);
				x += charSets[fontIndex].frameWidth;
			} else {
				byte single = (byte) charCode;
				String small = new String(new byte[] { single });

				g.drawString(small, x, y, Graphics.LEFT | Graphics.TOP);
				x += g.getFont().stringWidth(small);
			}
		}
	}

	/**
	 * Align bits follow the Graphics anchors: 8 (RIGHT) shifts left by the full text width and 1
	 * (HCENTER) by half; 32 (BOTTOM) shifts up by the glyph height and 2 (VCENTER) by half. The
	 * width comes from measureText.
	 */
	public static final void drawAlignedText(Graphics g, String s, int x,
			int y, int fontIndex, int align) {
		if ((align & 8) != 0) {
			x -= measureText((byte) fontIndex, s);
		} else if ((align & 1) != 0) {
			x -= measureText((byte) fontIndex, s) / 2;
		}
		if ((align & 0x20) != 0) {
			y -= fontHeight((byte) fontIndex);
		} else if ((align & 2) != 0) {
			y -= fontHeight((byte) fontIndex) / 2;
		}
		drawBitmapText(g, s, x, y, fontIndex);
	}

	/**
	 * Treats every character as one frame wide, so 4 characters with 6-pixel frames measure 24,
	 * whether or not each one is drawn from the sprite.
	 */
	public static final int measureText(byte fontIndex, String text) {
		return charSets[fontIndex].frameWidth * text.length();
	}

	public static final int fontHeight(byte fontIndex) {
		return charSets[fontIndex].frameHeight;
	}

	/**
	 * Turns a single-bit key flag into a digit character and asks the platform for that key's
	 * name. A flag other than the ten listed passes character 0.
	 */
	public final String keyLabel(int keyBit) {
		char keyChar = '\0';
		switch (keyBit) {
		case 1:
			keyChar = 0x32;
			break;
		case 2:
			keyChar = 0x38;
			break;
		case 4:
			keyChar = 0x34;
			break;
		case 8:
			keyChar = 0x36;
			break;
		case 16:
			keyChar = 0x35;
			break;
		case 32:
			keyChar = 0x30;
			break;
		case 64:
			keyChar = 0x31;
			break;
		case 128:
			keyChar = 0x33;
			break;
		case 256:
			keyChar = 0x37;
			break;
		case 512:
			keyChar = 0x39;
			break;
		default:
		}
		return super.getKeyName(keyChar);
	}

	public static final int nextRandom() {
		return random.nextInt();
	}

	/**
	 * Must run before drawBitmapText, drawAlignedText, measureText or fontHeight, which all index
	 * charSets.
	 */
	public static final void initFonts() {
		charSets[0] = new Sprite("chars", false, 1);
		charSets[1] = new Sprite("lchars", false, 1);
	}

	public static final void applyColor(Graphics graphics, int colorValue) {
		graphics.setColor(colorValue);
	}

	public final boolean canExit() {
		return false;
	}

	/**
	 * True when keyCode is the key still held and it was pressed at least 400 ms ago.
	 */
	public final boolean isKeyHeld(int keyCode) {
		return keyCode == lastKey
				&& (System.currentTimeMillis() - lastKeyTime) >= 400L;
	}

	// Recolors the palette (PLTE chunk) of PNG data in place and rewrites the chunk's CRC.
	public static final void recolorPng(byte[] data, int paletteIndex) {
		// Finds the palette chunk by its type bytes and backs up 4 bytes to its length field. If
		// no match is found, offset 33 is used, which is where the chunk after the 8-byte
		// signature and the 25-byte IHDR chunk begins.
		int searchStart = 33;
		int searchEnd = data.length - 3;
		for (int pos = 0; pos < searchEnd; pos++) {
			if (data[pos] == 'P' && data[pos + 1] == 'L' && data[pos + 2] == 'T') {
				searchStart = pos - 4;
				break;
			}
		}
		int colorByteOffset = searchStart;
		// The chunk length is a big-endian 32-bit count of palette bytes, three per color.
		int paletteLength = ((data[colorByteOffset] & 255) << 24)
				| ((data[colorByteOffset + 1] & 255) << 16)
				| ((data[colorByteOffset + 2] & 255) << 8)
				| (data[colorByteOffset + 3] & 255);
		paletteLength &= 0xFFFFFFFF;
		colorByteOffset += 4;
		// The chunk CRC starts at all ones and covers the 4 type bytes first, then the palette
		// data.
		int crc = -1;
		for (int j = 0; j < 4; j++) {
			crc = crcUpdate(data[colorByteOffset + j], crc);
		}
		colorByteOffset += 4;
		int r = 0;
		int g = 0;
		int b = 0;
		int gray = 0;
		for (int i = colorByteOffset; i < colorByteOffset + paletteLength; i += 3) {
			r = data[i] & 255;
			g = data[i + 1] & 255;
			b = data[i + 2] & 255;
			// Mode 0 grays every color except (244, 244, 230) by averaging, so (30, 60, 90)
			// becomes (60, 60, 60). Mode 1 leaves colors unchanged. Other modes swap any color
			// found in colorPalettes[1] for the entry at the same position in
			// colorPalettes[paletteIndex].
			if (paletteIndex == 0) {
				if (r == 244 && g == 244 && b == 230) {
				} else {
					gray = ((r + g + b) / 3);
					r = gray;
					g = gray;
					b = gray;
					data[i] = (byte) r;
					data[i + 1] = (byte) g;
					data[i + 2] = (byte) b;
				}
			} else if (paletteIndex != 1) {
				int[][] src = BattleScene.colorPalettes[1];
				int[][] dst = BattleScene.colorPalettes[paletteIndex];
				for (int pc = 0; pc < src.length; pc++) {
					if (src[pc][0] == r && src[pc][1] == g && src[pc][2] == b) {
						data[i] = (byte) dst[pc][0];
						data[i + 1] = (byte) dst[pc][1];
						data[i + 2] = (byte) dst[pc][2];
						break;
					}
				}
			}
			// The CRC takes each byte after any rewrite, so it matches the recolored data.
			crc = crcUpdate(data[i], crc);
			crc = crcUpdate(data[i + 1], crc);
			crc = crcUpdate(data[i + 2], crc);
		}
		// The inversion completes the CRC, which is stored big-endian right after the palette
		// data.
		crc = ~crc;
		int crcOffset = searchStart + 8 + paletteLength;
		data[crcOffset] = (byte) (crc >> 24);
		data[crcOffset + 1] = (byte) (crc >> 16);
		data[crcOffset + 2] = (byte) (crc >> 8);
		data[crcOffset + 3] = (byte) crc;
	}

	/**
	 * Advances a reflected CRC-32 by one byte, one bit at a time with polynomial 0xEDB88320.
	 * Callers start from -1 and invert the result.
	 */
	public static final int crcUpdate(byte data, int crc) {
		crc ^= (data & 255);
		for (int j = 0; j < 8; j++) {
			if ((crc & 0x1) != 0) {
				crc = (crc >>> 1) ^ 0xEDB88320;
			} else {
				crc = crc >>> 1;
			}
		}
		return crc;
	}

	/**
	 * Reads a table resource laid out as an int count num, num int offsets, then records made of
	 * an int byte length and UTF-8 bytes. The offset is relative to the end of the table, so the
	 * skip adds the remaining (num - idx - 1) entries. With num 3 and idx 1 it skips 4 bytes,
	 * reads offset o, then skips o + 4. Any failure returns null.
	 */
	public static String readStringResource(String path, int idx) {

		String rs = null;
		InputStream is = null;
		DataInputStream dis = null;
		try {
			is = Object.class.getResourceAsStream(path);
			dis = new DataInputStream(is);
			int num = dis.readInt();
			dis.skipBytes(idx << 2);
			int pos_lang = dis.readInt() + (num - idx - 1 << 2);
			dis.skipBytes(pos_lang);
			int pos_text = dis.readInt();
			byte[] textBuf = new byte[pos_text];
			dis.read(textBuf, 0, textBuf.length);
			rs = new String(textBuf, 0, textBuf.length, "UTF-8");
			is.close();
			is = null;
			dis.close();
			dis = null;
		}

		catch (Exception ex) {
			ex.printStackTrace();

		}

		return rs;
	}

}
