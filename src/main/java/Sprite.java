/*
 * Cuts a sheet image into a grid of equal cells and draws one cell at a time with drawRegion. The
 * frame drawn is either a fixed index or the current step of a byte sequence taken from per-sheet
 * data parsed out of a shared text resource. The first constructor loads and parses; the copy
 * constructor shares the source's image array, sequences and sizes, so copies made for effects
 * load no new images. An effect is driven by calling update once per clock tick, which moves it,
 * advances it and ends it, and drawEffect to paint it. The constructor fills only frames[0], while
 * drawing reads frames[palette].
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The engine's image class. A sheet /<name>.png is cut into equal frames, numbered row by row;
 * sprites.txt gives each sheet's frame size and, for animated sheets, its animation sequences.
 * Every draw call places the sprite at its own x, y plus the point it is given. A sprite made by
 * createText or spawnFrom is an effect: update moves it and plays it until it turns invisible.
 */
public class Sprite {

	public int x;

	public int y;

	public int width;

	public int height;

	public boolean visible = true;

	public int offsetY;

	/**
	 * The position in the current sequence, or the frame itself when there is none.
	 */
	public int frame;

	/**
	 * One copy of the sheet per palette.
	 */
	public Image[] frames;

	public byte palette;

	/**
	 * Size of one cell on the sheet; the whole image when sprites.txt has no line for the sheet.
	 */
	public int frameWidth;

	public int frameHeight;

	public int tileWidth;

	public int tileHeight;

	/**
	 * One byte array per animation, each listing sheet indices in play order; null unless the
	 * sheet was built as animated and has sequence data.
	 */
	byte[][] animations;

	byte[] sequence;

	// effect state
	String text;

	/**
	 * Index into MainCanvas.charSets, also passed to the text measuring and drawing calls.
	 */
	byte font;

	int speedX;

	int speedY;

	/**
	 * Number of full passes through the frames before update hides the effect; loopsDone counts
	 * the passes made.
	 */
	int loops;

	int loopsDone;

	/**
	 * Updates per frame advance; updates counts up to it, and for text it counts the whole life
	 * instead.
	 */
	int updatesPerFrame;

	int updates;

	/**
	 * Updates a floating text lives, and those of them in which it still rises.
	 */
	static final int TEXT_LIFE = 20;

	static final int TEXT_RISE = 4;

	/**
	 * sprites.txt, read once.
	 */
	static String layout;

	public Sprite(String name, boolean animated, int images) {
		frames = new Image[images];
		frames[0] = MainCanvas.loadImage(name);
		frameWidth = frames[0].getWidth();
		frameHeight = frames[0].getHeight();
		// The resource is cached in a static field, so every later sprite reuses the first read.
		if (layout == null) {
			layout = new String(MainCanvas.readResourceBytes("sprites.txt"));
		}
		// The trailing space keeps a name from matching a longer name that starts with it.
		int start = layout.indexOf("\n" + name + " ");
		if (start >= 0) {
			int end = layout.indexOf('\n', start + 1);
			// The line is cut from just after its leading newline to the next newline or the end,
			// trimmed, and split on single spaces: name, frame width, frame height, then optional
			// sequences. For example, "arrows 16 16 0,1,2;3,4" gives 16x16 frames and the
			// animations {0,1,2} and {3,4}.
			String[] fields = split(layout.substring(start + 1, end < 0 ? layout.length() : end).trim(), ' ');
			frameWidth = Integer.parseInt(fields[1]);
			frameHeight = Integer.parseInt(fields[2]);
			// Without this data animations stays null, so setAnimation needs a sheet built with
			// animated true and a fourth field.
			if (animated && fields.length > 3) {
				String[] sequences = split(fields[3], ';');
				animations = new byte[sequences.length][];
				for (int i = 0; i < sequences.length; i++) {
					String[] steps = split(sequences[i], ',');
					animations[i] = new byte[steps.length];
					for (int j = 0; j < steps.length; j++) {
						animations[i][j] = Byte.parseByte(steps[j]);
					}
				}
			}
		}
		// Both pairs start at the frame size; createText later replaces width and height with the
		// text's own bounds.
		width = tileWidth = frameWidth;
		height = tileHeight = frameHeight;
	}

	public Sprite(Sprite source) {
		// Arrays are shared by reference rather than copied; position, frame, visibility and
		// effect state start from their defaults.
		frames = source.frames;
		frameWidth = source.frameWidth;
		frameHeight = source.frameHeight;
		width = source.width;
		height = source.height;
		tileWidth = source.tileWidth;
		tileHeight = source.tileHeight;
		animations = source.animations;
		sequence = source.sequence;
		palette = source.palette;
	}

	private static String[] split(String s, char separator) {
		// The separators are counted first so the array has exactly one slot per part; "0,1,,2"
		// gives {"0", "1", "", "2"}, and an empty string gives one empty part.
		int count = 1;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == separator) {
				count++;
			}
		}
		String[] parts = new String[count];
		int from = 0;
		for (int i = 0; i < count; i++) {
			int to = s.indexOf(separator, from);
			if (to < 0) {
				to = s.length();
			}
			parts[i] = s.substring(from, to);
			from = to + 1;
		}
		return parts;
	}

	/**
	 * A floating number drawn with MainCanvas's bitmap font; its position is its bottom centre.
	 */
	public static Sprite createText(String text, int speedX, int speedY, byte font) {
		// The font's sprite only lends its sheet fields; text sprites are told apart everywhere by
		// text being non-null.
		Sprite sprite = new Sprite(MainCanvas.charSets[font]);
		sprite.text = text;
		sprite.font = font;
		sprite.speedX = speedX;
		sprite.speedY = speedY;
		sprite.width = MainCanvas.measureText(font, text);
		sprite.height = MainCanvas.fontHeight(font);
		return sprite;
	}

	/**
	 * An effect that moves by speedX, speedY each update and plays the source's frames from
	 * startFrame, one every frameDelay / 50 updates (the battle's clock runs 50 a step), until it
	 * has played them loops times. Loops below 1 never end by themselves.
	 */
	public static Sprite spawnFrom(Sprite source, int speedX, int speedY, int startFrame, int loops, int frameDelay, byte palette) {
		Sprite sprite = new Sprite(source);
		sprite.speedX = speedX;
		sprite.speedY = speedY;
		sprite.frame = startFrame;
		sprite.loops = loops;
		// Integer division: 150 gives 3 updates per frame, and anything under 50 gives 0, which
		// advances a frame on every update.
		sprite.updatesPerFrame = frameDelay / 50;
		sprite.palette = palette;
		return sprite;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Same effect as setPosition.
	 */
	public void setPixels(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void setFrame(int frame) {
		this.frame = frame;
	}

	public void setAnimation(byte animation) {
		setSequence(animations[animation]);
	}

	public void setSequence(byte[] sequence) {
		this.sequence = sequence;
		frame = 0;
	}

	private int frameCount() {
		if (sequence != null) {
			return sequence.length;
		}
		Image image = frames[palette];
		// Integer division drops partial cells at the right and bottom edges; a 64x32 sheet with
		// 16x16 frames holds 4 * 2 = 8.
		return (image.getWidth() / frameWidth) * (image.getHeight() / frameHeight);
	}

	public void nextFrame() {
		// Wraps to 0 after the last frame, or after the sequence's last step.
		frame = (frame + 1) % frameCount();
	}

	public void update() {
		if (!visible) {
			return;
		}
		if (text != null) {
			// Text moves only during its first TEXT_RISE updates and then holds still until it
			// disappears after TEXT_LIFE updates.
			if (updates < TEXT_RISE) {
				x += speedX;
				y += speedY;
			}
			visible = ++updates < TEXT_LIFE;
			return;
		}
		x += speedX;
		y += speedY;
		// Frame effects move on every update but change frame only every updatesPerFrame updates;
		// updates is then reset.
		if (++updates < updatesPerFrame) {
			return;
		}
		updates = 0;
		// Each wrap counts one pass; with loops 2 the effect turns invisible on the second wrap.
		if (++frame >= frameCount()) {
			frame = 0;
			loopsDone++;
			visible = loops < 1 || loopsDone < loops;
		}
	}

	private void drawImageFrame(Graphics g, int px, int py, int index, int transform) {
		Image image = frames[palette];
		// Sheet indices run row by row: with 4 columns, index 5 is column 1, row 1, read from
		// (frameWidth, frameHeight).
		int columns = image.getWidth() / frameWidth;
		g.drawRegion(image, index % columns * frameWidth, index / columns * frameHeight, frameWidth, frameHeight,
				transform, px, py, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The current frame, or that frame's step of the current sequence.
	 */
	private int currentFrame() {
		return sequence != null ? sequence[frame] : frame;
	}

	public void drawFrame(Graphics g, int x, int y) {
		drawImageFrame(g, this.x + x, this.y + y, currentFrame(), 0);
	}

	public void drawFrame(Graphics g, int x, int y, int frame) {
		drawImageFrame(g, this.x + x, this.y + y, frame, 0);
	}

	/**
	 * Draws the given step of the current sequence, or that frame when there is no sequence.
	 */
	public void paintFrame(Graphics g, int x, int y, byte step) {
		drawImageFrame(g, this.x + x, this.y + y, sequence != null ? sequence[step] : step, 0);
	}

	public void drawTile(Graphics g, int x, int y, byte tile) {
		// Takes a raw sheet index and ignores any sequence, as drawSprite does.
		drawFrame(g, x, y, tile);
	}

	/**
	 * mode is a MIDP Sprite transform (0 none, 2 mirrored).
	 */
	public void drawTileWithMode(Graphics g, int tile, int x, int y, int mode) {
		drawImageFrame(g, this.x + x, this.y + y, tile, mode);
	}

	public void drawSprite(Graphics g, int x, int y, byte frame) {
		drawFrame(g, x, y, frame);
	}

	/**
	 * Draws the current frame and steps an animated sprite on to its next one.
	 */
	public void draw(Graphics g, int offsetX, int offsetY) {
		if (!visible) {
			return;
		}
		drawFrame(g, offsetX, offsetY);
		// A sequence advances once per draw call, so its speed follows the paint rate; sprites
		// without a sequence keep their frame.
		if (sequence != null) {
			nextFrame();
		}
	}

	public void drawEffect(Graphics g, int offsetX, int offsetY) {
		if (!visible) {
			return;
		}
		if (text != null) {
			MainCanvas.drawAlignedText(g, text, x + offsetX, y + offsetY, font, Graphics.HCENTER | Graphics.BOTTOM);
		} else {
			// Drawing does not advance the effect; only update changes its frame.
			drawFrame(g, offsetX, offsetY);
		}
	}
}
