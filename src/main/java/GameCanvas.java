/*
 * Base MIDP game canvas that bundles the game loop, key and touch input, 16.16 fixed-point math
 * with table-based angles, outlined text drawing, length-prefixed binary reading and writing, MIDI
 * playback on a helper thread, and reference-counted sprite images. The constructor registers the
 * static instance and display, and initGame sets up key arrays, fonts and the Canvas2 screen.
 * startGameThread then runs run(), which each frame calls onUpdate, repaints synchronously through
 * paint and renderFrame, calls onLateUpdate and rolls the per-frame key arrays. Most state is
 * static and read through instance, so one canvas is assumed. initFonts must precede getFont,
 * initSound needs the instance, and loadSpriteData must precede loadImages and drawSprite.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas implements PlayerListener, Runnable,
		CommandListener {
	/**
	 * Last suspend state that run() acted on; comparing it with suspended makes the input reset
	 * and sound blocking happen once per change, not every frame.
	 */
	protected boolean suspendedApplied;
	protected boolean suspended;
	protected boolean exiting;

	/**
	 * Set once in the static block; halfWidth and halfHeight are computed there, so assigning
	 * screenWidth or screenHeight later leaves the halves unchanged.
	 */
	public static int screenWidth;
	public static int screenHeight;
	public static int halfWidth;
	public static int halfHeight;

	/**
	 * renderFrame places the soft-key bar barHeight tall, barBottomOffset above the bottom edge
	 * and inset by barMargin on each side.
	 */
	protected int barHeight;
	protected int barMargin;
	protected int barBottomOffset;
	public Canvas2 screen;
	public static MIDlet midlet;
	public static GameCanvas instance;
	public static Display display;

	/**
	 * frameTime is the start time of the current frame from currentTime(); frameCount grows by one
	 * for each frame run while not suspended.
	 */
	protected long frameTime;
	protected int frameCount;

	/**
	 * Slot 0 is the right soft key (-7) and slot 1 the left (-6); a null label stops keyPressed
	 * from treating that key as a soft key, and with both null renderFrame draws no bar.
	 */
	protected String[] softLabels;
	protected int[] softLabelIds;
	protected boolean rightKeyDown;
	protected boolean leftKeyDown;
	/**
	 * The tapped flags are set on press and cleared at the end of every frame, so a press released
	 * within one frame still draws the key as pressed once.
	 */
	protected boolean rightKeyTapped;
	protected boolean leftKeyTapped;
	static Image monternetImage;
	static Image netwalkImage;
	static Image splashImage;

	{
		barMargin = 0;
		barBottomOffset = 0;
		softLabels = new String[2];
		softLabelIds = new int[2];
	}

	/**
	 * Shared scratch rectangles laid out as x1, y1, x2, y2; getSpriteBounds callers and drawSprite
	 * overwrite them, so a value read from them must be copied before the next sprite call.
	 */
	public static int[] tmpRect;
	public static int[] tmpBounds;
	protected static Random random;

	static {
		GameCanvas.screenWidth = 240;
		GameCanvas.screenHeight = 320;
		GameCanvas.halfWidth = GameCanvas.screenWidth / 2;
		GameCanvas.halfHeight = GameCanvas.screenHeight / 2;
		GameCanvas.tmpRect = new int[5];
		GameCanvas.tmpBounds = new int[5];
		GameCanvas.random = new Random();
		sinTable = new int[] { 0, 3215, 6423, 9616, 12785, 15923, 19024, 22078,
				25079, 28020, 30893, 33692, 36409, 39039, 41575, 44011, 46340,
				48558, 50660, 52639, 54491, 56212, 57797, 59243, 60547, 61705,
				62714, 63571, 64276, 64826, 65220, 65457, 65536 };
		sinTableMax = GameCanvas.sinTable.length - 1;
		// Paired by position with dirAngles.
		dirKeys = new int[] { KEY_NUM2, KEY_NUM4, KEY_NUM6, KEY_NUM8 };
		// Each entry is a multiple of an eighth of the full turn (51472): in order 5, 6, 7, 4, 0,
		// 3, 2 and 1 eighths.
		angleSteps = new int[] { 257360, 308832, 360304, 205888, 0, 154416,
				102944, 51472 };
		// NUM2 maps to seven eighths, NUM4 to five eighths, NUM6 to one eighth and NUM8 to three
		// eighths of a turn.
		dirAngles = new int[] { GameCanvas.angleSteps[2],
				GameCanvas.angleSteps[0], GameCanvas.angleSteps[7],
				GameCanvas.angleSteps[5] };
		// Game actions, paired by position with altAngles.
		altKeys = new int[] { UP, LEFT, RIGHT, DOWN };
		// Same angles as dirAngles, so UP, LEFT, RIGHT and DOWN steer exactly like 2, 4, 6 and 8.
		altAngles = new int[] { GameCanvas.angleSteps[2],
				GameCanvas.angleSteps[0], GameCanvas.angleSteps[7],
				GameCanvas.angleSteps[5] };
		fontStyles = new int[] { Font.STYLE_PLAIN, Font.STYLE_PLAIN, Font.STYLE_PLAIN,
				Font.STYLE_PLAIN, Font.STYLE_ITALIC };
		fontSizes = new int[] { Font.SIZE_SMALL, Font.SIZE_LARGE, Font.SIZE_MEDIUM,
				Font.SIZE_SMALL, Font.SIZE_SMALL };
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		suppressBack = false;
		GameCanvas.soundOn = true;
		// -1 marks no saved, pending, queued sound or palette.
		savedPlayer = -1;
		mixingSupported = false;
		soundLock = new Object();
		GameCanvas.pendingSound = -1;
		GameCanvas.soundCooldown = 0;
		GameCanvas.queuedSound = -1;
		GameCanvas.currentPalette = -1;
		GameCanvas.imagesLoaded = false;
	}

	/**
	 * Makes this canvas the shared instance and current screen before loading the three splash
	 * images; any image that fails to load leaves its field null.
	 */
	GameCanvas(final MIDlet midlet) {
		setFullScreenMode(true);
		GameCanvas.instance = this;
		GameCanvas.midlet = midlet;
		GameCanvas.display = Display.getDisplay(GameCanvas.midlet);
		GameCanvas.display.setCurrent(this);

		try {
			GameCanvas.monternetImage = Image.createImage("/monternet.png");
			GameCanvas.netwalkImage = Image.createImage("/netwalk.png");
			GameCanvas.splashImage = Image.createImage("/SplashPub.png");
		} catch (Exception ex) {
		}
	}

	/**
	 * Sets the exit flag first, so run() leaves its loop at the next check, then stops and
	 * deallocates every player.
	 */
	public static final void exitGame() {
		GameCanvas.instance.markExit();
		GameCanvas.instance.stopSounds();
	}

	public static final int nextRandom() {
		return GameCanvas.random.nextInt();
	}

	/**
	 * Rejection sampling: x is a non-negative 31-bit value and n = x % max; the loop retries when
	 * the block of max values starting at x - n would pass Integer.MAX_VALUE, which shows up as
	 * the sum overflowing negative. That keeps every result in 0..max-1 equally likely. A max of
	 * zero or less returns 0.
	 */
	public static final int randomBelow(final int max) {
		int n = 0;
		if (max > 0) {
			int x;
			do {
				x = nextRandom() & 0x7FFFFFFF;
				n = x % max;
			} while (x - n + (max - 1) < 0);
		}
		return n;
	}

	public static final int sign(final int x) {
		if (x > 0) {
			return 1;
		}
		if (x < 0) {
			return -1;
		}
		return 0;
	}

	/**
	 * Subtracting floorMod first makes the division exact, so the quotient rounds toward negative
	 * infinity: floorDiv(-1, 4) is (-1 - 3) / 4 = -1, where -1 / 4 would give 0.
	 */
	public static final int floorDiv(final int x, final int y) {
		final int r = x - floorMod(x, y);
		return r / y;
	}

	/**
	 * Only a negative remainder is shifted by y, so for positive y the result is in 0..y-1;
	 * floorMod(-1, 4) = 3.
	 */
	public static final int floorMod(final int x, final int y) {
		int r = x % y;
		if (r < 0) {
			r += y;
		}
		return r;
	}

	/**
	 * Integer point on the line through (aT, a) and (bT, b) at curT, with no clamping outside that
	 * range; lerp(0, 100, 0, 10, 5) = 50. The product is done in long so large deltas do not
	 * overflow, and a zero delta on either axis returns a unchanged.
	 */
	public static final int lerp(final int a, final int b, final int aT,
			final int bT, final int curT) {
		int res = a;
		final int da = b - a;
		final int dT = bT - aT;
		if (da != 0 && dT != 0) {
			res += (int) (da * (long) (curT - aT) / dT);
		}
		return res;
	}

	/**
	 * Converts to 16.16 by shifting left 16; toFixed(3) = 196608. Values that do not fit, such as
	 * 40000, return 0 rather than a saturated value.
	 */
	public static final int toFixed(final int a) {
		final long x = (long) a << 16;
		return (x <= Integer.MAX_VALUE && x >= Integer.MIN_VALUE) ? ((int) x) : 0;
	}

	public static final int fixedToInt(final int x) {
		return x >> 16;
	}

	/**
	 * Out-of-range values become 0, not Integer.MAX_VALUE or MIN_VALUE.
	 */
	public static final int clampToInt(final long x) {
		return (x <= Integer.MAX_VALUE && x >= Integer.MIN_VALUE) ? ((int) x) : 0;
	}

	/**
	 * 16.16 product with round-half-up: adding 32768 before the shift rounds to nearest; 1.5 * 2
	 * is 98304 * 131072 + 32768 >> 16 = 196608, which is 3.0.
	 */
	public static final int fixedMul(final int a, final int b) {
		return clampToInt(a * (long) b + 32768L >> 16);
	}

	/**
	 * 16.16 quotient; a zero b throws ArithmeticException from the long division, and an
	 * out-of-range result becomes 0.
	 */
	public static final int fixedDiv(final int a, final int b) {
		return clampToInt(((long) a << 16) / b);
	}

	/**
	 * Octagonal distance estimate equal to max + 0.3125 * min of the absolute values: for (300,
	 * 400) it gives 700 - 150 - 75 + 18 = 493, against a true 500.
	 */
	public static final int approxLength(int a, int b) {
		if (a < 0) {
			a = -a;
		}
		if (b < 0) {
			b = -b;
		}
		int m = a;
		if (b < a) {
			m = b;
		}
		return a + b - (m >> 1) - (m >> 2) + (m >> 4);
	}

	/**
	 * After sorting so a <= b <= c, the estimate is c + b * 11 / 32 + a / 4; (100, 200, 300) gives
	 * 300 + 66 + 25 = 391 against a true 374.
	 */
	public static final int approxLength3(int a, int b, int c) {
		if (a < 0) {
			a = -a;
		}
		if (b < 0) {
			b = -b;
		}
		if (c < 0) {
			c = -c;
		}
		// Three compare-and-swap steps sort the magnitudes: the first two leave the largest in c
		// and the last orders a and b.
		if (b < a) {
			final int t = a;
			a = b;
			b = t;
		}
		if (c < b) {
			final int t = b;
			b = c;
			c = t;
		}
		if (b < a) {
			final int t = a;
			a = b;
			b = t;
		}
		return c + (b >> 5) * 11 + (a >> 2);
	}

	public static final void copyVec3(final int[] a, final int[] b) {
		a[0] = b[0];
		a[1] = b[1];
		a[2] = b[2];
	}

	/**
	 * Every output component is computed from inputs at the same index, so the result array may be
	 * one of the inputs.
	 */
	public static final void addVec2(final int[] a, final int[] b, final int[] c) {
		a[0] = b[0] + c[0];
		a[1] = b[1] + c[1];
	}

	public static final void subVec2(final int[] a, final int[] b, final int[] c) {
		a[0] = b[0] - c[0];
		a[1] = b[1] - c[1];
	}

	public static final void subVec3(final int[] a, final int[] b, final int[] c) {
		a[0] = b[0] - c[0];
		a[1] = b[1] - c[1];
		a[2] = b[2] - c[2];
	}

	/**
	 * n is a 16.16 scale factor, so n = 65536 leaves the vector unchanged apart from rounding.
	 */
	public static final void scaleVec2(final int[] a, final int[] b, final int n) {
		a[0] = fixedMul(b[0], n);
		a[1] = fixedMul(b[1], n);
	}

	/**
	 * Both factors are 16.16, so the dot product comes back in 16.16 as well.
	 */
	public static final int dotVec2(final int[] a, final int[] b) {
		return fixedMul(a[0], b[0]) + fixedMul(a[1], b[1]);
	}

	/**
	 * Angle of (a[0], a[1]) in the turn units of atan2Fixed, or Integer.MIN_VALUE for a zero
	 * vector.
	 */
	public static final int vec2Angle(final int[] a) {
		return atan2Fixed(a[0], a[1]);
	}

	public static final int approxLengthVec2(final int[] a) {
		return approxLength(a[0], a[1]);
	}

	public static final int approxLengthVec3(final int[] a) {
		return approxLength3(a[0], a[1], a[2]);
	}

	/**
	 * Interpolates each of the three components between b and c as the time f moves from d to e.
	 */
	public static final void lerpVec3(final int[] a, final int[] b, final int[] c,
			final int d, final int e, final int f) {
		for (int i = 0; i < 3; ++i) {
			a[i] = lerp(b[i], c[i], d, e, f);
		}
	}

	// Quarter-wave sine table in 16.16 fixed point; a full turn is 411776.
	private static final int[] sinTable;
	/**
	 * 32 equal intervals span a quarter turn (102944), so each covers 3217 units.
	 */
	private static final int sinTableMax;
	protected static final int[] dirKeys;
	protected static final int[] angleSteps;
	protected static final int[] dirAngles;
	protected static final int[] altKeys;
	protected static final int[] altAngles;

	/**
	 * Reduces the angle to the first quarter wave using symmetry, then linearly interpolates
	 * between the two table samples around it; the result is 16.16, with 65536 for 1.
	 */
	public static final int sinFixed(final int a) {
		final int a2 = floorMod(a, 205888 * 2);
		int a3 = a2;
		int s = 1;
		// The second half turn is the first half negated: for a = 308832, a3 becomes 102944 and s
		// = -1, giving -65536.
		if (a2 > 205888) {
			a3 = a2 - 205888;
			s = -1;
		}
		int xR = a3;
		// Past a quarter turn the sine curve mirrors, so the angle is reflected back into
		// 0..102944.
		if (a3 > 102944) {
			xR = 205888 - a3;
		}
		int xL = 0;
		// Linear scan for the interval containing xR; the bounds include their ends, so an angle
		// on a sample point returns that sample exactly.
		for (int i = 0; i < GameCanvas.sinTableMax; ++i) {
			final int xR2 = 102944 * (i + 1) / GameCanvas.sinTableMax;
			if (xR >= xL && xR <= xR2) {
				return lerp(GameCanvas.sinTable[i], GameCanvas.sinTable[i + 1],
						xL, xR2, xR)
						* s;
			}
			xL = xR2;
		}
		return 0;
	}

	/**
	 * Cosine is sine shifted a quarter turn ahead.
	 */
	public static final int cosFixed(final int a) {
		return sinFixed(a + 102944);
	}

	/**
	 * Angle of the vector (x, y) from the positive x axis, in -205888..205888 turn units;
	 * Integer.MIN_VALUE for (0, 0). Folds both parts to non-negative magnitudes, finds where
	 * y1*sin(t) - x1*cos(t) changes sign over the sampled quarter wave, and maps that t back to
	 * the right quadrant using res0 and s0.
	 */
	public static final int atan2Fixed(final int x, final int y) {
		if (x == 0 && y == 0) {
			return Integer.MIN_VALUE;
		}
		int res0 = 102944;
		int s0 = -1;
		int x1 = x;
		if (x < 0) {
			s0 = 1;
			x1 = -x;
		}
		int y1 = y;
		if (y < 0) {
			s0 = -s0;
			res0 = -res0;
			y1 = -y;
		}
		// At t = 0 the expression is just -x1, so the scan starts at or below zero.
		int ll = fixedMul(y1, GameCanvas.sinTable[0]) - fixedMul(x1,
				GameCanvas.sinTable[GameCanvas.sinTableMax]);
		for (int i = 0; i < GameCanvas.sinTableMax; ++i) {
			final int lr = fixedMul(y1, GameCanvas.sinTable[1 + i])
					- fixedMul(x1, GameCanvas.sinTable[GameCanvas.sinTableMax
							- 1 - i]);
			// The first sample where the expression reaches zero or above brackets the root;
			// interpolating to zero between ll and lr picks the angle. For x = y = 65536, i = 15
			// gives lr = 46340 - 46340 = 0, so the result is res2 = 51472, one eighth of a turn.
			if (ll <= 0 && lr >= 0) {
				final int res1 = res0 + s0 * 102944 * i / GameCanvas.sinTableMax;
				final int res2 = res0 + s0 * 102944 * (i + 1)
						/ GameCanvas.sinTableMax;
				return lerp(res1, res2, ll, lr, 0);
			}
			ll = lr;
		}
		return Integer.MIN_VALUE;
	}

	/**
	 * Maps into the range just above -205888 up to 205888, so a half turn stays positive.
	 */
	public static final int wrapAngle(final int a) {
		int a2 = floorMod(a, 411776);
		if (a2 > 205888) {
			a2 -= 411776;
		}
		return a2;
	}

	public static final int positiveAngle(final int a) {
		return floorMod(a, 411776);
	}

	/**
	 * Signed shortest turn from b to a: angleDifference(10000, 400000) wraps -390000 to 21776.
	 */
	public static final int angleDifference(final int a, final int b) {
		return wrapAngle(a - b);
	}

	/**
	 * Converts an angle into a count out of scale. Precise mode floors; otherwise adding half a
	 * turn rounds to the nearest step and % scale folds a full turn to 0. With scale 8, 51472
	 * gives 617664 / 411776 = 1.
	 */
	public static final int scaleAngle(final int a, final int scale,
			final boolean precise) {
		if (precise) {
			return a * scale / 411776;
		}
		return (a * scale + 205888) / 411776 % scale;
	}

	/**
	 * Number keys are checked before game actions and the first held key in each list wins, so two
	 * held keys never blend into a diagonal; Integer.MIN_VALUE means no direction key is held.
	 */
	public final int directionAngle() {
		for (int i = 0; i < GameCanvas.dirKeys.length; ++i) {
			if (this.isKeyHeld(GameCanvas.dirKeys[i])) {
				return positiveAngle(GameCanvas.dirAngles[i]);
			}
		}
		for (int i = 0; i < GameCanvas.altKeys.length; ++i) {
			if (this.isActionHeld(GameCanvas.altKeys[i])) {
				return positiveAngle(GameCanvas.altAngles[i]);
			}
		}
		return Integer.MIN_VALUE;
	}

	/**
	 * Outputs of setAngleFrom and setOffsetFrom, kept in statics so callers read them after the
	 * call.
	 */
	public static int angleResult;
	public static int offsetX;
	public static int offsetY;

	public static final void setAngleFrom(final int dx, final int dy) {
		GameCanvas.angleResult = atan2Fixed(dx, dy);
	}

	/**
	 * Polar to offset: each part is dist times the 16.16 cosine or sine, in the units of dist.
	 */
	public static final void setOffsetFrom(final int angle, final int dist) {
		GameCanvas.offsetX = fixedMul(dist, cosFixed(angle));
		GameCanvas.offsetY = fixedMul(dist, sinFixed(angle));
	}

	/**
	 * Rectangles are x1, y1, x2, y2; an axis whose pair is 0 and 0 in dst counts as empty and
	 * takes src's extent unchanged, otherwise it grows to cover both.
	 */
	public static final void expandBounds(final int[] dst, final int[] src) {
		if (dst[0] == 0 && dst[2] == 0) {
			dst[0] = src[0];
			dst[2] = src[2];
		} else {
			dst[0] = Math.min(dst[0], src[0]);
			dst[2] = Math.max(dst[2], src[2]);
		}
		if (dst[1] == 0 && dst[3] == 0) {
			dst[1] = src[1];
			dst[3] = src[3];
		} else {
			dst[1] = Math.min(dst[1], src[1]);
			dst[3] = Math.max(dst[3], src[3]);
		}
	}

	/**
	 * out always receives the clipped rectangle, even when it is empty or inverted; the result is
	 * true only for positive area, so rectangles that merely share an edge do not overlap.
	 */
	public static final boolean intersectRects(final int[] a, final int[] b,
			final int[] out) {
		final int x = Math.max(a[0], b[0]);
		final int y = Math.max(a[1], b[1]);
		final int x2 = Math.min(a[2], b[2]);
		final int y2 = Math.min(a[3], b[3]);
		if (out != null) {
			out[0] = x;
			out[1] = y;
			out[2] = x2;
			out[3] = y2;
		}
		return x < x2 && y < y2;
	}

	public static final boolean rectsOverlap(final int[] a, final int[] b) {
		return intersectRects(a, b, null);
	}

	private static final int[] fontStyles;
	private static final int[] fontSizes;
	protected static Font[] fonts;

	/**
	 * Only clears the cache; getFont creates each of the four fonts on demand.
	 */
	static final void initFonts() {
		GameCanvas.fonts = new Font[4];
	}

	/**
	 * The low 16 bits pick one of four fonts; higher bits are flags for the draw calls. Fonts are
	 * created on first use. initFonts must run first.
	 */
	static final Font getFont(final int id) {
		final int fontId = id & 0xFFFF;
		if (fontId < 0 || fontId >= 4) {
			return null;
		}
		if (GameCanvas.fonts[fontId] == null) {
			GameCanvas.fonts[fontId] = Font.getFont(Font.FACE_PROPORTIONAL,
					GameCanvas.fontStyles[fontId], GameCanvas.fontSizes[fontId]);
		}
		return GameCanvas.fonts[fontId];
	}

	/**
	 * An id outside the four fonts gives height 0 instead of failing.
	 */
	static final int getFontHeight(final int id) {
		final Font f = getFont(id);
		if (f != null) {
			return f.getHeight();
		}
		return 0;
	}

	static final int stringWidth(final int id, final String s) {
		final Font f = getFont(id);
		if (f != null) {
			return f.stringWidth(s);
		}
		return 0;
	}

	/**
	 * Splits text into lines no wider than w pixels, breaking at the last space when one exists
	 * and at the overflowing character otherwise; each '\n' forces a break. A null text is shown
	 * as "0". With 6-pixel characters and w = 20, "ab cd" becomes "ab" and "cd".
	 */
	static final Vector wrapText(String text, final int id, final int w) {
		if (text == null) {
			text = "0";
		}
		final Font f = getFont(id);
		if (f == null) {
			return null;
		}
		final Vector s = new Vector();
		int startIndex = 0;
		int spaceIndex = 0;
		int lineWidth = 0;
		final int len = text.length();
		int i = 0;
		// Running to i == len treats the end of text as a newline, which flushes the last line.
		while (i <= len) {
			char c = '\n';
			if (i < len) {
				c = text.charAt(i);
			}
			if (c == ' ') {
				spaceIndex = i;
			}
			boolean endOfLine = false;
			if (c == '\n') {
				endOfLine = true;
			} else {
				lineWidth += f.charWidth(c);
				if (lineWidth > w) {
					endOfLine = true;
				}
			}
			if (endOfLine) {
				// With no space since the line start, or on a newline, the line ends at the
				// current character.
				if (spaceIndex == startIndex || c == '\n') {
					spaceIndex = i;
				}
				// Backing up to the space makes the scan resume there; trim drops that space from
				// the next line.
				if (spaceIndex != startIndex) {
					i = spaceIndex;
				}
				// A newline or an overflowing space is consumed so it never starts the next line.
				if (c == '\n' || c == ' ') {
					++i;
				}
				s.addElement(text.substring(startIndex, spaceIndex).trim());
				spaceIndex = (startIndex = i);
				lineWidth = 0;
				// the character at the new line start is measured again
				continue;
			}
			++i;
		}
		return s;
	}

	/**
	 * Sets bit 0x10000 so the outline is skipped; shadowColor 0 is then never drawn.
	 */
	static final void drawText(final Canvas2 g, final String s, final int id,
			final int x, final int y, final int anchor, final int color) {
		drawTextWithShadow(g, s, id | 0x10000, x, y, anchor, color, 0);
	}

	static final void drawTextWithShadow(final Canvas2 g, final String s,
			final int id, final int x, final int y, final int anchor,
			final int color, final int shadowColor) {
		// Clearing 0x10000 leaves the font id itself. The text is drawn with TOP | LEFT at the
		// point the anchor bits give.
		final Font f = getFont(id & 0xFFFEFFFF);
		if (f == null) {
			return;
		}
		final int w = f.stringWidth(s);
		final int h = f.getHeight();
		int x2 = x;
		int y3 = y;
		// Alignment is applied by moving the top-left corner from the measured width and height,
		// which is why VCENTER works here for text.
		if ((anchor & Graphics.HCENTER) != 0x0) {
			x2 -= w / 2;
		}
		if ((anchor & Graphics.RIGHT) != 0x0) {
			x2 -= w;
		}
		if ((anchor & Graphics.VCENTER) != 0x0) {
			y3 -= h / 2;
		}
		if ((anchor & Graphics.BOTTOM) != 0x0) {
			y3 -= h;
		}
		g.setFont(f);
		// bit 0x10000 in the id turns the outline off
		if ((id & 0x10000) == 0x0) {
			// The outline is the text drawn in shadowColor one pixel left, right, up and down,
			// under the main text.
			g.setColor(shadowColor);
			g.drawText(s, x2 - 1, y3, Graphics.TOP | Graphics.LEFT);
			g.drawText(s, x2 + 1, y3, Graphics.TOP | Graphics.LEFT);
			g.drawText(s, x2, y3 - 1, Graphics.TOP | Graphics.LEFT);
			g.drawText(s, x2, y3 + 1, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(color);
		g.drawText(s, x2, y3, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Replaces the first "%N" with args[N-1]. Working from the highest index down means "%10" is
	 * replaced before "%1" is searched, so "%1" cannot match inside "%10". formatString("%1 of
	 * %2", {3, 5}) gives "3 of 5"; a null argument is written as "null".
	 */
	static final String formatString(final String s, final Object[] args) {
		String s2 = new String(s);
		if (args == null) {
			return s2;
		}
		for (int i = args.length - 1; i >= 0; --i) {
			final String cur = new StringBuffer("%").append(i + 1).toString();
			final int p = s2.indexOf(cur);
			if (p >= 0) {
				final String spl = s2.substring(p + cur.length());
				final String repl = (args[i] == null) ? "null" : args[i]
						.toString();
				s2 = new StringBuffer(String.valueOf(s2.substring(0, p)))
						.append(repl).append(spl).toString();
			}
		}
		return s2;
	}

	static final void drawTextLines(final Canvas2 g, final Vector lines,
			final int id, final int x, final int y, final int anchor,
			final int color) {
		drawTextLinesWithShadow(g, lines, id | 0x10000, x, y, anchor, color, 0);
	}

	static final void drawTextLinesWithShadow(final Canvas2 g,
			final Vector lines, final int id, final int x, final int y,
			final int anchor, final int color, final int shadowColor) {
		// Each line is drawn with the same anchor, so y2 is moved to where the first line's anchor
		// point must sit.
		final Font f = getFont(id & 0xFFFEFFFF);
		if (f == null) {
			return;
		}
		int y2 = y;
		final int h = f.getHeight() * lines.size();
		if ((anchor & Graphics.VCENTER) != 0x0) {
			y2 -= h / 2;
			y2 += f.getHeight() / 2;
		}
		// For bottom anchoring at y = 100 with 3 lines of 10 pixels, y2 = 100 - 30 + 10 = 80, so
		// the last line's bottom lands on y.
		if ((anchor & Graphics.BOTTOM) != 0x0) {
			y2 -= h;
			y2 += f.getHeight();
		}
		for (int i = 0; i < lines.size(); ++i) {
			drawTextWithShadow(g, (String) lines.elementAt(i), id, x, y2
					+ i * f.getHeight(), anchor, color, shadowColor);
		}
	}

	/**
	 * Four-slot key sets where 0 marks a free slot: heldKeys holds keys now down, pressedKeys
	 * collects presses since the last endFrameKeys, and releasedKeys holds the presses from the
	 * frame just ended.
	 */
	protected int[] heldKeys;
	protected int[] pressedKeys;
	protected int[] releasedKeys;

	protected final void initKeyState() {
		this.heldKeys = new int[4];
		this.pressedKeys = new int[4];
		this.releasedKeys = new int[4];
	}

	/**
	 * Called once per frame by run(): the frame's presses move to releasedKeys and pressedKeys
	 * starts empty for the next frame.
	 */
	protected final void endFrameKeys() {
		System.arraycopy(this.pressedKeys, 0, this.releasedKeys, 0, 4);
		this.clearKeys(this.pressedKeys);
	}

	protected final void clearKeys(final int[] keys) {
		for (int i = 0; i < 4; ++i) {
			keys[i] = 0;
		}
	}

	/**
	 * Also clears the soft-key down flags, so a release lost while suspended does not leave a key
	 * stuck.
	 */
	public final void resetInput() {
		this.clearKeys(this.heldKeys);
		this.clearKeys(this.pressedKeys);
		this.clearKeys(this.releasedKeys);
		this.rightKeyDown = (this.leftKeyDown = false);
	}

	// Touches on the bottom bar act as the soft keys (-6 and -7).
	protected final void pointerPressed(final int x, final int y) {
		if (y < GameCanvas.screenHeight && y > GameCanvas.screenHeight - 25) {
			if (x > 0 && x < 63) {
				this.keyPressed(-6);
			} else if (x < GameCanvas.screenWidth
					&& x > GameCanvas.screenWidth - 35) {
				this.keyPressed(-7);
			}
		}
		// These fixed coordinates send KEY_NUM0 only in GameCore.gameState 40.
		if (GameCore.gameState == 40 && y < 320 && y > 300 && x > 180 && x < 200) {
			this.keyPressed(KEY_NUM0);
		}
	}

	protected final void pointerReleased(final int x, final int y) {
	}

	protected final void pointerDragged(final int x, final int y) {
	}

	/**
	 * Runs on the event thread. Soft keys with a label call onKeyPress through pressAndQueue, and
	 * the processed flag keeps onKeyPress from running a second time for them; without a label, -6
	 * and -7 go to onKeyPress like any other key. Every key code except -10 is recorded as held
	 * and pressed.
	 */
	protected final void keyPressed(final int keyCode) {
		boolean processed = false;
		if (-10 == keyCode) {
			return;
		}
		if (this.softLabels[0] != null
				&& keyCode == -7) {
			this.rightKeyDown = true;
			this.rightKeyTapped = true;
			this.pressAndQueue(-7);
			processed = true;
		}
		if (this.softLabels[1] != null
				&& keyCode == -6) {
			this.leftKeyDown = true;
			this.leftKeyTapped = true;
			this.pressAndQueue(-6);
			processed = true;
		}
		// addKey ignores duplicates, so a soft key already added by pressAndQueue is not added
		// twice.
		this.addKey(this.heldKeys, keyCode);
		this.addKey(this.pressedKeys, keyCode);
		if (!processed) {
			this.onKeyPress(keyCode);
		}
	}

	/**
	 * Only heldKeys is cleared; the press stays in pressedKeys until the frame ends, so a quick
	 * tap is still seen.
	 */
	protected final void keyReleased(final int keyCode) {
		if (keyCode == -7) {
			this.rightKeyDown = false;
		}
		if (keyCode == -6) {
			this.leftKeyDown = false;
		}
		this.removeKey(this.heldKeys, keyCode);
	}

	protected final boolean containsKey(final int[] list, final int keyCode) {
		for (int i = 0; i < 4; ++i) {
			if (list[i] == keyCode) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Key codes that are not game keys make getGameAction throw IllegalArgumentException; catching
	 * it ends the whole scan with false.
	 */
	protected final boolean isGameActionHeld(final int[] list,
			final int action) {
		try {
			// FIRE is also satisfied by key -6, unless suppressBack is set or GameCore.screenState
			// is 2.
			if (action == FIRE && this.containsKey(list, -6)
					&& !GameCanvas.suppressBack
					&& GameCore.screenState != 2) {
				return true;
			}
			for (int i = 0; i < 4; ++i) {
				// Empty slots are skipped so getGameAction never sees 0.
				if (list[i] != 0 && this.getGameAction(list[i]) == action) {
					return true;
				}
			}
			return false;
		} catch (IllegalArgumentException ex) {
			return false;
		}
	}

	/**
	 * Returns false for code 0, a code already present, or a full set, so a fifth simultaneous key
	 * is dropped.
	 */
	protected final boolean addKey(final int[] list, final int keyCode) {
		if (keyCode == 0 || this.containsKey(list, keyCode)) {
			return false;
		}
		for (int i = 0; i < 4; ++i) {
			if (list[i] == 0) {
				list[i] = keyCode;
				return true;
			}
		}
		return false;
	}

	protected final boolean removeKey(final int[] list, final int keyCode) {
		if (keyCode == 0) {
			return false;
		}
		for (int i = 0; i < 4; ++i) {
			if (list[i] == keyCode) {
				list[i] = 0;
				return true;
			}
		}
		return false;
	}

	/**
	 * onKeyPress runs before the key enters pressedKeys.
	 */
	protected final void pressAndQueue(final int keyCode) {
		this.onKeyPress(keyCode);
		this.addKey(this.pressedKeys, keyCode);
	}

	public final boolean isKeyHeld(final int keyCode) {
		return this.containsKey(this.heldKeys, keyCode);
	}

	/**
	 * Reports keys pressed during the previous frame, not whether they are still down.
	 */
	public final boolean wasKeyHeld(final int keyCode) {
		return this.containsKey(this.releasedKeys, keyCode);
	}

	public final boolean isActionHeld(final int action) {
		return this.isGameActionHeld(this.heldKeys, action);
	}

	public final boolean wasActionHeld(final int action) {
		return this.isGameActionHeld(this.releasedKeys, action);
	}

	public void onKeyPress(final int keyCode) {
	}

	static String[] resourceNames;
	static boolean suppressBack;

	/**
	 * The first call reads an index at path: a short count, then for each entry a UTF name and an
	 * int that is skipped. Later calls reuse that table and ignore path. id selects the name, and
	 * the stream for that resource is returned.
	 */
	public static final DataInputStream openResource(final String path,
			final int id) {
		if (GameCanvas.resourceNames == null) {
			final DataInputStream ds = new DataInputStream(GameCanvas.instance
					.getClass().getResourceAsStream(path));
			try {
				GameCanvas.resourceNames = new String[ds.readShort()];
				for (int i = 0; i < GameCanvas.resourceNames.length; ++i) {
					GameCanvas.resourceNames[i] = ds.readUTF();
					ds.readInt();
				}
				ds.close();
			} catch (Exception ex) {
				return null;
			}
		}
		return new DataInputStream(GameCanvas.instance.getClass()
				.getResourceAsStream(GameCanvas.resourceNames[id]));
	}

	/**
	 * Format shared by these readers and writers: a big-endian short length, then the elements.
	 * Lengths must fit in a signed short, as anything above 32767 reads back negative and the
	 * array allocation fails.
	 */
	public static final byte[] readByteArray(final DataInputStream ds)
			throws IOException {
		final byte[] arr = new byte[ds.readShort()];
		for (int i = 0; i < arr.length; ++i) {
			arr[i] = ds.readByte();
		}
		return arr;
	}

	public static final byte[][] readByteArrays(final DataInputStream ds)
			throws IOException {
		final byte[][] arr = new byte[ds.readShort()][];
		for (int i = 0; i < arr.length; ++i) {
			arr[i] = readByteArray(ds);
		}
		return arr;
	}

	public static final void writeByteArray(final DataOutputStream ds,
			final byte[] arr) throws IOException {
		ds.writeShort(arr.length);
		for (int i = 0; i < arr.length; ++i) {
			ds.writeByte(arr[i]);
		}
	}

	public static final void writeByteArrays(final DataOutputStream ds,
			final byte[][] arr) throws IOException {
		ds.writeShort(arr.length);
		for (int i = 0; i < arr.length; ++i) {
			writeByteArray(ds, arr[i]);
		}
	}

	public static final short[] readShortArray(final DataInputStream ds)
			throws IOException {
		final short[] arr = new short[ds.readShort()];
		for (int i = 0; i < arr.length; ++i) {
			arr[i] = ds.readShort();
		}
		return arr;
	}

	public static final short[][] readShortArrays(final DataInputStream ds)
			throws IOException {
		final short[][] arr = new short[ds.readShort()][];
		for (int i = 0; i < arr.length; ++i) {
			arr[i] = readShortArray(ds);
		}
		return arr;
	}

	/**
	 * Three nested levels, each prefixed by its own short count.
	 */
	public static final short[][][] readShortGrid(final DataInputStream ds)
			throws IOException {
		final short[][][] arr = new short[ds.readShort()][][];
		for (int i = 0; i < arr.length; ++i) {
			arr[i] = readShortArrays(ds);
		}
		return arr;
	}

	public static final int[] readIntArray(final DataInputStream ds)
			throws IOException {
		final int[] arr = new int[ds.readShort()];
		for (int i = 0; i < arr.length; ++i) {
			arr[i] = ds.readInt();
		}
		return arr;
	}

	public static final void writeIntArray(final DataOutputStream ds,
			final int[] arr) throws IOException {
		ds.writeShort(arr.length);
		for (int i = 0; i < arr.length; ++i) {
			ds.writeInt(arr[i]);
		}
	}

	public static final int[][] readIntArrays(final DataInputStream ds)
			throws IOException {
		final int[][] arr = new int[ds.readShort()][];
		for (int i = 0; i < arr.length; ++i) {
			arr[i] = readIntArray(ds);
		}
		return arr;
	}

	public static final void writeIntArrays(final DataOutputStream ds,
			final int[][] arr) throws IOException {
		ds.writeShort(arr.length);
		for (int i = 0; i < arr.length; ++i) {
			writeIntArray(ds, arr[i]);
		}
	}

	public static final int[][][] readIntGrid(final DataInputStream ds)
			throws IOException {
		final int[][][] arr = new int[ds.readShort()][][];
		for (int i = 0; i < arr.length; ++i) {
			arr[i] = readIntArrays(ds);
		}
		return arr;
	}

	public static final void writeIntGrid(final DataOutputStream ds,
			final int[][][] arr) throws IOException {
		ds.writeShort(arr.length);
		for (int i = 0; i < arr.length; ++i) {
			writeIntArrays(ds, arr[i]);
		}
	}

	static boolean soundOn;
	private static boolean soundBlocked;
	private static String[] soundNames;
	private static Player[] players;
	/**
	 * Per sound, read from Sounds.bin: a true flag loads the player on demand and closes it once
	 * it ends or stops; a false flag preloads it in initSound and keeps it.
	 */
	private static boolean[] playerEnabled;
	private static int savedPlayer;
	private static boolean mixingSupported;
	private static Thread soundThread;
	private static Object soundLock;
	private static int pendingSound;
	private static int soundCooldown;
	private static int queuedSound;

	/**
	 * Players are stopped before the flag changes; see stopPlayers for which value acts.
	 */
	public static final void setSoundOn(final boolean isOn) {
		stopPlayers(isOn);
		GameCanvas.soundOn = isOn;
	}

	public static final boolean isSoundOn() {
		return GameCanvas.soundOn;
	}

	public static final void toggleSound() {
		setSoundOn(!isSoundOn());
	}

	/**
	 * Player callback. End of media stops the player explicitly; end and stop events then close an
	 * on-demand player unless it is the highest one still playing, freeing its resources.
	 */
	public final void playerUpdate(final Player p, final String event,
			final Object eventData) {
		synchronized (GameCanvas.soundLock) {
			if (END_OF_MEDIA == event) {
				try {
					p.stop();
				} catch (MediaException ex) {
				}
			}
			if (END_OF_MEDIA != event && STOPPED != event) {
				return;
			}
			for (int i = 0; i < GameCanvas.playerEnabled.length; ++i) {
				if (GameCanvas.playerEnabled[i] && GameCanvas.players[i] == p
						&& i != findPlayingIndex()) {
					closePlayer(i);
					break;
				}
			}
		}
	}

	/**
	 * Reads the mixing capability, loads the sound table once and starts the helper thread that
	 * plays sounds requested through signalSound. Needs instance to be set by the constructor.
	 */
	public static final void initSound() {
		String supports = System.getProperty("supports.mixing");
		if (supports != null) {
			GameCanvas.mixingSupported = supports.equals("true");
		}
		if (GameCanvas.players == null) {
			try {
				DataInputStream ds = new DataInputStream(
						GameCanvas.instance.getClass().getResourceAsStream(
								"/Sounds.bin"));
				// The file's count is one more than the number of entries that follow, so one
				// fewer player slot is made.
				GameCanvas.players = new Player[ds.readShort() - 1];
				GameCanvas.playerEnabled = new boolean[GameCanvas.players.length];
				GameCanvas.soundNames = new String[GameCanvas.players.length];
				for (int i = 0; i < GameCanvas.players.length; ++i) {
					GameCanvas.soundNames[i] = ds.readUTF();
					GameCanvas.playerEnabled[i] = ds.readBoolean();
					if (!GameCanvas.playerEnabled[i]) {
						loadPlayer(i);
					}
				}
				ds.close();
			} catch (Exception ex) {
			}
			// With true, stopPlayers changes no player.
			stopPlayers(true);
			// The thread runs while soundThread is non-null; each notify wakes it to play
			// pendingSound, and it holds soundLock while playing, so playerUpdate and the stop
			// methods wait for playSound to finish.
			GameCanvas.soundThread = new Thread(new Runnable() {
				public final void run() {
					while (GameCanvas.getSoundThread() != null) {
						synchronized (GameCanvas.getSoundLock()) {
							try {
								GameCanvas.getSoundLock().wait();
								playSound(GameCanvas.getPendingSound());
								GameCanvas.setPendingSound(-1);
							} catch (Exception ex) {
							}
						}
					}
				}
			});
			GameCanvas.soundThread.start();
		}
	}

	/**
	 * MIDI only. Success means the player reached at least REALIZED. On failure the slot
	 * stays null.
	 */
	public static final boolean loadPlayer(final int index) {
		// Reuses a player that is already loaded; a failed load leaves the slot null, so the next
		// request tries again.
		if (GameCanvas.players[index] != null) {
			return true;
		}
		// Asks for a collection before creating a player so there is more room to load the MIDI
		// data.
		System.gc();
		try {
			final DataInputStream ds = new DataInputStream(
					GameCanvas.instance.getClass().getResourceAsStream(
							new StringBuffer("/").append(
									GameCanvas.soundNames[index]).toString()));
			final Player p = Manager.createPlayer(ds, "audio/midi");
			p.addPlayerListener(GameCanvas.instance);
			p.realize();
			final VolumeControl volCtrl = (VolumeControl) p
					.getControl("javax.microedition.media.control.VolumeControl");
			if (volCtrl != null) {
				volCtrl.setLevel(100);
			}
			GameCanvas.players[index] = p;
			return p.getState() >= Player.REALIZED;
		} catch (Exception ex2) {
			return false;
		}
	}

	/**
	 * Close errors are ignored and the slot is always cleared, so loadPlayer creates a fresh
	 * player next time.
	 */
	public static final void closePlayer(final int i) {
		if (GameCanvas.players[i] == null) {
			return;
		}
		try {
			GameCanvas.players[i].close();
		} catch (Exception ex) {
		}
		GameCanvas.players[i] = null;
	}

	/**
	 * Only the false case acts: each player is stopped, and prefetched ones are deallocated.
	 * setSoundOn(false) stops everything, while turning sound on leaves players as they are.
	 */
	public static final void stopPlayers(final boolean deallocate) {
		synchronized (GameCanvas.soundLock) {
			try {
				for (int i = 0; i < 17; ++i) {
					final Player p = GameCanvas.players[i];
					if (p != null && !deallocate) {
						p.stop();
						if (p.getState() == Player.PREFETCHED) {
							p.deallocate();
						}
					}
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Overwrites any earlier pending request, so the helper thread plays only the latest index
	 * when it wakes.
	 */
	public static final void signalSound(final int sound) {
		synchronized (GameCanvas.soundLock) {
			GameCanvas.pendingSound = sound;
			GameCanvas.soundLock.notify();
		}
	}

	/**
	 * Runs on the helper thread. Requests are dropped while blocked, muted or out of range.
	 * Without mixing, a sound only starts if its index is higher than the highest one playing, so
	 * higher indices take priority.
	 */
	public static final void playSound(final int index) {
		if (GameCanvas.soundBlocked || !isSoundOn()
				|| index < 0 || index >= 17) {
			return;
		}
		if (!GameCanvas.mixingSupported && -1 != findPlayingIndex()
				&& index <= findPlayingIndex()) {
			return;
		}
		// During the cooldown only the newest request is kept; tickSoundCooldown signals it once
		// the cooldown ends.
		if (GameCanvas.soundCooldown > 0) {
			GameCanvas.queuedSound = index;
			return;
		}
		// The cooldown starts before loading, so even a request whose player fails to load holds
		// off others for 1000 units.
		GameCanvas.soundCooldown = 1000;
		try {
			if (!loadPlayer(index)) {
				return;
			}
			final Player p = GameCanvas.players[index];
			// Without mixing, every other player is stopped and released before this one starts,
			// so only one sound holds the audio device.
			if (!GameCanvas.mixingSupported) {
				for (int i = 0; i < GameCanvas.players.length; ++i) {
					final Player pp = GameCanvas.players[i];
					if (pp != null && pp != p) {
						if (pp.getState() == Player.STARTED) {
							pp.stop();
						}
						if (pp.getState() == Player.PREFETCHED) {
							pp.deallocate();
						}
					}
				}
			}
			// One pass only; the sound does not loop.
			p.setLoopCount(1);
			p.prefetch();
			p.start();
		} catch (Throwable ex) {
		}
	}

	/**
	 * Stops started players and deallocates prefetched ones in every slot; the flag does not
	 * change what is done.
	 */
	public static final void stopAndDeallocate(final boolean all) {
		synchronized (GameCanvas.soundLock) {
			try {
				for (int i = 0; i < GameCanvas.players.length; ++i) {
					final Player p = GameCanvas.players[i];
					if (p != null) {
						if (p.getState() == Player.STARTED) {
							p.stop();
						}
						if (p.getState() == Player.PREFETCHED) {
							p.deallocate();
						}
					}
				}
			} catch (MediaException ex) {
			}
		}
	}

	/**
	 * Acts only on a change. Blocking remembers the highest playing sound, if none is saved yet,
	 * and stops everything; unblocking asks the helper thread to play the saved sound again. run()
	 * calls this on suspend and resume.
	 */
	public static final void setSoundBlocked(final boolean b) {
		if (GameCanvas.soundBlocked == b) {
			return;
		}
		if (GameCanvas.soundBlocked = b) {
			if (-1 == GameCanvas.savedPlayer) {
				GameCanvas.savedPlayer = findPlayingIndex();
				stopAndDeallocate(true);
			}
		} else if (-1 != GameCanvas.savedPlayer) {
			// The saved index is cleared, so a later block records the current sound afresh.
			signalSound(GameCanvas.savedPlayer);
			GameCanvas.savedPlayer = -1;
		}
	}

	/**
	 * Scans from the top, so the highest index in STARTED wins, matching the priority rule
	 * in playSound.
	 */
	public static final int findPlayingIndex() {
		for (int i = GameCanvas.players.length - 1; i >= 0; --i) {
			final Player p = GameCanvas.players[i];
			if (p != null && p.getState() == Player.STARTED) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * True only for a loaded player in the STARTED state.
	 */
	public static final boolean isPlaying(final int i) {
		final Player p = GameCanvas.players[i];
		if (p == null) {
			return false;
		}
		if (p.getState() == Player.STARTED) {
			return true;
		}
		return false;
	}

	/**
	 * Decreases the cooldown without going below 0; when it reaches 0, a queued request is passed
	 * to the helper thread once.
	 */
	public static final void tickSoundCooldown(final int t) {
		GameCanvas.soundCooldown = Math.max(0, GameCanvas.soundCooldown - t);
		if (GameCanvas.soundCooldown == 0 && -1 != GameCanvas.queuedSound) {
			signalSound(GameCanvas.queuedSound);
			GameCanvas.queuedSound = -1;
		}
	}

	protected static int[][] palettes;
	protected static int currentPalette;
	protected static String[] imageNames;
	protected static int[] imagePriorities;
	protected static int[] imageOrder;
	/**
	 * Reference counts per image slot; loadImages loads slots with a positive count and drops the
	 * others.
	 */
	protected static byte[] imageRefCounts;
	protected static Image[] images;
	protected static Bitmap[] bmpImages;
	protected static Image[][] subImages;
	protected static short[] spriteCounts;
	protected static short[][] spriteRects;
	protected static short[][] bigSpriteRects;
	protected static short[][] spriteTiles;
	protected static short[][] spriteTileData;
	protected static boolean imagesLoaded;

	/**
	 * Reads 56 sprite sets from is, then the image table from Images.bin, whose order the sets'
	 * indices refer to. Resets every sprite array and reference count, so images must be acquired
	 * again afterwards.
	 */
	public static final void loadSpriteData(final InputStream is)
			throws IOException {
		System.gc();
		final DataInputStream ds = new DataInputStream(is);
		GameCanvas.imageRefCounts = new byte[56];
		GameCanvas.images = new Image[56];
		GameCanvas.bmpImages = new Bitmap[56];
		GameCanvas.subImages = new Image[1][];
		GameCanvas.spriteCounts = new short[56];
		GameCanvas.spriteRects = new short[56][];
		GameCanvas.bigSpriteRects = new short[1][];
		GameCanvas.spriteTiles = new short[56][];
		GameCanvas.spriteTileData = new short[56][];
		for (int i = 0; i < 56; ++i) {
			readSpriteSet(ds, i);
		}
		ds.close();
		final DataInputStream ds2 = new DataInputStream(GameCanvas.instance.getClass()
				.getResourceAsStream("/Images.bin"));
		// Images.bin holds a short count, then a UTF name and an int priority for each image.
		GameCanvas.imageNames = new String[ds2.readShort()];
		GameCanvas.imagePriorities = new int[GameCanvas.imageNames.length];
		GameCanvas.imageOrder = new int[GameCanvas.imageNames.length];
		for (int i = 0; i < GameCanvas.imageNames.length; ++i) {
			GameCanvas.imageNames[i] = ds2.readUTF();
			GameCanvas.imagePriorities[i] = ds2.readInt();
			GameCanvas.imageOrder[i] = i;
		}
		// bubble sort the load order by descending priority
		boolean swapped;
		// Sorts imageOrder by descending priority; only strictly smaller neighbours swap, so equal
		// priorities keep their index order.
		do {
			swapped = false;
			for (int i = 0; i < GameCanvas.imagePriorities.length - 1; ++i) {
				if (GameCanvas.imagePriorities[GameCanvas.imageOrder[i]] < GameCanvas.imagePriorities[GameCanvas.imageOrder[i + 1]]) {
					final int t = GameCanvas.imageOrder[i];
					GameCanvas.imageOrder[i] = GameCanvas.imageOrder[i + 1];
					GameCanvas.imageOrder[i + 1] = t;
					swapped = true;
				}
			}
		} while (swapped);
		ds2.close();
	}

	public static final void clearPalettes() {
		GameCanvas.palettes = null;
	}

	/**
	 * Reads one sprite set. Frames become 7-short records: 0 and 1 the anchor offset inside the
	 * frame, 2 and 3 width and height, 4 flip flags, 5 and 6 the source position in the image.
	 * Composite records follow, and their parts are packed into one data array.
	 */
	public static final void readSpriteSet(final DataInputStream ds,
			final int index) throws IOException {
		final short n = ds.readShort();
		final int rectLength = n * 7;
		final short[] rects = new short[rectLength];
		// The file order is source x, source y, width, height, offset x, offset y, then a flag
		// byte that is sign-extended.
		for (int i = 0; i < rectLength; i += 7) {
			rects[i + 5] = ds.readShort();
			rects[i + 6] = ds.readShort();
			rects[i + 2] = ds.readShort();
			rects[i + 3] = ds.readShort();
			rects[i + 0] = ds.readShort();
			rects[i + 1] = ds.readShort();
			rects[i + 4] = ds.readByte();
		}
		GameCanvas.spriteCounts[index] = n;
		GameCanvas.spriteRects[index] = rects;
		// m composite sprites follow, each with its size, offset and a list of parts.
		final short m = ds.readShort();
		short partIndex = 0;
		int dataLength = 0;
		final int tileRectLength = m * 7;
		final short[] tileRects = new short[tileRectLength];
		final short[][] tileData = new short[m][];
		for (int j = 0; j < tileRectLength; j += 7) {
			tileRects[j + 2] = ds.readShort();
			tileRects[j + 3] = ds.readShort();
			tileRects[j + 0] = ds.readShort();
			tileRects[j + 1] = ds.readShort();
			final short cnt = ds.readShort();
			final int partLength = cnt * 3;
			ds.readByte();
			ds.readByte();
			// Slots 5 and 6 hold the start and end of this composite's parts in the packed data;
			// two composites with 2 and 3 parts get ranges 0 to 2 and 2 to 5, and data holds 15
			// shorts.
			tileRects[j + 5] = partIndex;
			partIndex += cnt;
			dataLength += partLength;
			tileRects[j + 6] = partIndex;
			tileData[j / 7] = new short[partLength];
			// Each part is 3 shorts: x and y offsets from the composite's top-left, and a frame
			// index within the same set.
			for (int k = 0; k < partLength; k += 3) {
				tileData[j / 7][k + 0] = ds.readShort();
				tileData[j / 7][k + 1] = ds.readShort();
				tileData[j / 7][k + 2] = ds.readByte();
			}
		}
		// The per-composite arrays are joined in order, so part i starts at data index i * 3.
		final short[] data = new short[dataLength];
		int pos = 0;
		for (int l = 0; l < m; ++l) {
			if (tileData[l] != null) {
				System.arraycopy(tileData[l], 0, data, pos, tileData[l].length);
				pos += tileData[l].length;
			}
		}
		GameCanvas.spriteTiles[index] = tileRects;
		GameCanvas.spriteTileData[index] = data;
	}

	/**
	 * Walks the slots in priority order, loading images whose count is positive and dropping the
	 * rest, and reports progress from fromPercent to toPercent. Names ending in "bmp" load through
	 * Bitmap; others load as Image. Needs imageOrder to have at least as many entries as
	 * imageRefCounts.
	 */
	public static final void loadImages(final boolean progress,
			final int fromPercent, final int toPercent) {
		if (GameCanvas.imagesLoaded) {
			return;
		}
		try {
			for (int i = 0; i < GameCanvas.imageRefCounts.length; ++i) {
				final int ii = GameCanvas.imageOrder[i];
				if (GameCanvas.imageRefCounts[ii] > 0) {
					if (!GameCanvas.imageNames[ii].endsWith("bmp")) {
						if (GameCanvas.images[ii] == null) {
							System.gc();
							GameCanvas.images[ii] = Image
									.createImage(GameCanvas.imageNames[ii]);
						}
					} else if (GameCanvas.bmpImages[ii] == null) {
						System.gc();
						final DataInputStream ds = new DataInputStream(
								GameCanvas.instance
										.getClass()
										.getResourceAsStream(
												GameCanvas.imageNames[ii]));
						GameCanvas.bmpImages[ii] = Bitmap.load(ds);
						ds.close();
					}
				} else {
					// A slot no longer referenced loses its image here as well as in releaseImage.
					GameCanvas.images[ii] = null;
					GameCanvas.bmpImages[ii] = null;
				}
				if (progress) {
					// For 56 slots the progress runs from fromPercent at slot 0 to toPercent at
					// slot 55.
					GameCanvas.instance.onProgress(lerp(fromPercent,
							toPercent, 0, GameCanvas.imageRefCounts.length - 1,
							i));
				}
			}
			// Set only when the pass finishes; an exception leaves it false, so the next call
			// tries again.
			GameCanvas.imagesLoaded = true;
		} catch (Exception ex) {
		}
	}

	/**
	 * A slot going from 0 to 1 clears imagesLoaded so the next loadImages pass loads it.
	 */
	public static final void acquireImage(final int index) {
		if (GameCanvas.imageRefCounts[index]++ == 0) {
			GameCanvas.imagesLoaded = false;
		}
	}

	/**
	 * Releasing an unused slot does nothing; the last release drops the image at once.
	 */
	public static final void releaseImage(final int index) {
		if (GameCanvas.imageRefCounts[index] == 0) {
			return;
		}
		if (--GameCanvas.imageRefCounts[index] == 0) {
			GameCanvas.images[index] = null;
			GameCanvas.bmpImages[index] = null;
			System.gc();
		}
	}

	/**
	 * Writes the screen rectangle x1, y1, x2, y2 of a sprite drawn with its anchor at drawX,
	 * drawY. The index keeps the set in the bits above 8 and the frame in the low 8; sets above 56
	 * use the extended arrays. A frame index at or past the set's frame count refers to a
	 * composite.
	 */
	public static final void getSpriteBounds(final int spriteIndex,
			final int drawX, final int drawY, final int[] dst) {
		short[] rects = null;
		int ri = 0;
		final int set = spriteIndex >> 8;
		final boolean ext = set > 56;
		final int slot = (ext ? (set - 57) : set);
		short size = 0;
		int idx = spriteIndex & 0xFF;
		ri = idx * 7;
		boolean isSprite = true;
		if (ext) {
			rects = GameCanvas.bigSpriteRects[slot];
		} else {
			size = GameCanvas.spriteCounts[slot];
			// For 0x0305 the set is 3 and the frame 5; if set 3 has 4 frames, this is composite 1.
			isSprite = (idx < size);
			rects = (isSprite ? GameCanvas.spriteRects[slot]
					: GameCanvas.spriteTiles[slot]);
			ri = (isSprite ? ri : (idx - size) * 7);
		}
		// A flipped frame mirrors its anchor: with width 20, offset 5 and drawX 100, the left edge
		// is 95 unflipped and 100 - 14 = 86 when flipped horizontally.
		dst[0] = (short) (drawX - (((rects[ri + 4] & 0x1) == 0) ? rects[ri + 0]
				: (rects[ri + 2] - rects[ri + 0] - 1)));
		dst[1] = (short) (drawY - (((rects[ri + 4] & 0x2) == 0) ? rects[ri + 1]
				: (rects[ri + 3] - rects[ri + 1] - 1)));
		dst[2] = (short) (dst[0] + rects[ri + 2]);
		dst[3] = (short) (dst[1] + rects[ri + 3]);
	}

	/**
	 * Measures at the origin through the shared tmpRect, which this overwrites.
	 */
	public static final short getSpriteWidth(final int spriteIndex) {
		getSpriteBounds(spriteIndex, 0, 0, GameCanvas.tmpRect);
		return (short) (GameCanvas.tmpRect[2] - GameCanvas.tmpRect[0]);
	}

	public static final short getSpriteHeight(final int spriteIndex) {
		getSpriteBounds(spriteIndex, 0, 0, GameCanvas.tmpRect);
		return (short) (GameCanvas.tmpRect[3] - GameCanvas.tmpRect[1]);
	}

	public static final void setPalette(final int index) {
		GameCanvas.currentPalette = index;
	}

	/**
	 * Draws a frame or, for a composite, each part in turn, skipping anything outside the current
	 * clip. A Sprite target draws from the Bitmap slot with the current palette, or none when it
	 * is -1; other targets draw from the Image slot.
	 */
	public static final void drawSprite(final Canvas2 g,
			final int spriteIndex, final int drawX, final int drawY) {
		short[] rects = null;
		int ri = 0;
		short size = 0;
		final int set = spriteIndex >> 8;
		final boolean ext = set > 56;
		final int slot = (ext ? (set - 57) : set);
		int idx = spriteIndex & 0xFF;
		boolean isSprite = true;
		ri = idx * 7;
		if (ext) {
			rects = GameCanvas.bigSpriteRects[slot];
		} else {
			size = GameCanvas.spriteCounts[slot];
			rects = GameCanvas.spriteRects[slot];
			isSprite = (idx < size);
		}
		// tmpBounds becomes the clip as x1, y1, x2, y2 for the overlap test.
		getSpriteBounds(spriteIndex, drawX, drawY, GameCanvas.tmpRect);
		GameCanvas.tmpBounds[0] = g.getClipX();
		GameCanvas.tmpBounds[1] = g.getClipY();
		GameCanvas.tmpBounds[2] = GameCanvas.tmpBounds[0] + g.getClipWidth();
		GameCanvas.tmpBounds[3] = GameCanvas.tmpBounds[1] + g.getClipHeight();
		// The same test as intersectRects: no positive-area overlap with the clip means nothing is
		// drawn.
		if (Math.max(GameCanvas.tmpRect[0], GameCanvas.tmpBounds[0]) >= Math
				.min(GameCanvas.tmpRect[2], GameCanvas.tmpBounds[2])
				|| Math.max(GameCanvas.tmpRect[1], GameCanvas.tmpBounds[1]) >= Math
						.min(GameCanvas.tmpRect[3], GameCanvas.tmpBounds[3])) {
			return;
		}
		if (isSprite) {
			if (!(g instanceof Sprite)) {
				g.drawImageRegion(
						(ext ? GameCanvas.subImages[slot][idx]
								: GameCanvas.images[slot]),
						rects[ri + 5], rects[ri + 6],
						GameCanvas.tmpRect[2] - GameCanvas.tmpRect[0],
						GameCanvas.tmpRect[3] - GameCanvas.tmpRect[1],
						GameCanvas.tmpRect[0], GameCanvas.tmpRect[1],
						(rects[ri + 4] & 0x1) != 0x0, (rects[ri + 4] & 0x2) != 0x0,
						null);
			} else {
				((Sprite) g).drawTo(
						GameCanvas.bmpImages[slot],
						rects[ri + 5],
						rects[ri + 6],
						GameCanvas.tmpRect[2] - GameCanvas.tmpRect[0],
						GameCanvas.tmpRect[3] - GameCanvas.tmpRect[1],
						GameCanvas.tmpRect[0],
						GameCanvas.tmpRect[1],
						(rects[ri + 4] & 0x1) != 0x0,
						(rects[ri + 4] & 0x2) != 0x0,
						(GameCanvas.currentPalette == -1) ? null : GameCanvas.palettes[GameCanvas.currentPalette]);
			}
		} else {
			// composite sprite: draw each of its tiles
			final int startX = GameCanvas.tmpRect[0];
			final int startY = GameCanvas.tmpRect[1];
			idx -= size;
			// startX and startY were copied first because each recursive drawSprite call
			// overwrites tmpRect.
			for (int i = GameCanvas.spriteTiles[slot][idx * 7 + 5]; i < GameCanvas.spriteTiles[slot][idx * 7 + 6]; ++i) {
				final int off = i * 3;
				final int curX = startX
						+ GameCanvas.spriteTileData[slot][off + 0];
				final int curY = startY
						+ GameCanvas.spriteTileData[slot][off + 1];
				// Parts always come from the same set, so the set is put back into the high bits
				// of the index.
				final int curIndex = slot << 8
						| GameCanvas.spriteTileData[slot][off + 2];
				drawSprite(g, curIndex, curX, curY);
			}
		}
	}

	public final void loadAnimations(final DataInputStream ds) throws IOException {
		this.animations = readShortGrid(ds);
	}

	public final short[][] getAnimation(final int i) {
		return this.animations[i];
	}

	public final void collectGarbage() {
		System.gc();
	}

	/**
	 * Key arrays and the font cache must exist before input and text drawing; the screen wraps the
	 * current screen size.
	 */
	void initGame() throws IOException {
		this.initKeyState();
		initFonts();
		this.screen = new Canvas2(GameCanvas.screenWidth,
				GameCanvas.screenHeight);
	}

	void stopSounds() {
		stopAndDeallocate(true);
	}

	/**
	 * While exiting, suspend is not set, so run() does not go back into its sleep branch.
	 */
	public final void hideNotify() {
		if (!this.exiting) {
			this.suspend();
		}
	}

	public final void showNotify() {
		this.resume();
	}

	/** [animation][direction][frame]: a sprite. */
	protected short[][][] animations;

	public final void startGameThread() {
		new Thread(this).start();
	}

	public final synchronized void suspend() {
		this.suspended = true;
	}

	public synchronized void resume() {
		this.suspended = false;
	}

	/**
	 * Clears suspended along with setting exiting, so a suspended loop stops sleeping and ends at
	 * the next check.
	 */
	public final void markExit() {
		this.suspended = false;
		this.exiting = true;
	}

	/**
	 * With lastFrameTime at 0, the next frame gets a delta of 0.
	 */
	public void resetTiming() {
		this.resetInput();
		this.lastFrameTime = 0L;
		this.frameTime = 0L;
		this.frameCount = 0;
	}

	long frameDelta = 0L;
	long lastFrameTime = 0L;
	public int fullRedraw = 0;

	/**
	 * Game loop on its own thread. Each frame measures the time since the previous one, updates,
	 * repaints synchronously, runs the late update and then rolls the key arrays. Any Throwable
	 * ends the loop with an error alert; both paths then call notifyDestroyed.
	 */
	public final void run() {
		try {
			while (!this.exiting) {
				synchronized (this) {
					// Read under the canvas lock that suspend and resume use, so each change is
					// applied once.
					if (this.suspended != this.suspendedApplied) {
						this.suspendedApplied = this.suspended;
						this.resetInput();
						if (this.suspended) {
							setSoundBlocked(this.suspended);
							stopPlayers(false);
						} else {
							setSoundBlocked(this.suspended);
						}
					}
				}
				// While suspended the loop polls every 200 ms, and zeroing lastFrameTime keeps the
				// time spent suspended out of the first delta after resuming.
				if (this.suspended) {
					Thread.sleep(200L);
					this.lastFrameTime = 0L;
				} else {
					this.frameTime = this.currentTime();
					this.frameDelta = ((this.lastFrameTime == 0L) ? 0L : (this.frameTime - this.lastFrameTime));
					this.lastFrameTime = this.frameTime;
					++this.frameCount;
					// onUpdate sees this frame's pressedKeys and the previous frame's presses in
					// releasedKeys.
					this.onUpdate((int) this.frameDelta);
					this.requestRepaint();
					this.onLateUpdate((int) this.frameDelta);
					// Taps are cleared only after the repaint, so a short press is drawn at least
					// once.
					this.rightKeyTapped = false;
					this.leftKeyTapped = false;
					this.endFrameKeys();
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
			Alert alert = new Alert("Alert");
			alert.setType(AlertType.ERROR);
			alert.setString(ex.toString());
			alert.setTimeout(Alert.FOREVER);
			GameCanvas.display.setCurrent(alert);
		}
		// Reached both on a normal exit and after an error alert.
		GameCanvas.midlet.notifyDestroyed();
	}

	/**
	 * Points the shared Canvas2 at this paint call's Graphics before drawing, then draws the
	 * splash on top.
	 */
	public final void paint(final Graphics g) {
		if (this.fullRedraw != 0) {
			this.fullRedraw = 0;
		}
		if (g != null && this.screen != null) {
			this.screen.graphics = g;
			this.renderFrame(this.screen);
			this.screen.drawSplash();
		}
	}

	/**
	 * shouldRender can veto the frame; otherwise the clip is reset to the full screen and the
	 * soft-key bar is drawn through drawSoftKeys.
	 */
	public final void renderFrame(final Canvas2 g) {
		if (!this.shouldRender(g)) {
			return;
		}
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if (this.softLabels[0] != null || this.softLabels[1] != null) {
			this.drawSoftKeys(g, this.barMargin, GameCanvas.screenHeight
					- this.barBottomOffset - this.barHeight, GameCanvas.screenWidth
					- 2 * this.barMargin, this.barHeight, this.softLabels[0],
					this.softLabels[1], this.rightKeyDown || this.rightKeyTapped,
					this.leftKeyDown || this.leftKeyTapped);
		}
	}

	/**
	 * serviceRepaints blocks until paint has run, so onLateUpdate runs after the frame is drawn;
	 * nothing is painted while suspended.
	 */
	public final void requestRepaint() {
		synchronized (this) {
			if (this.suspended) {
				return;
			}
		}
		this.repaint();
		this.serviceRepaints();
	}

	/**
	 * Stack of soft-key states saved by pushScreen, each as right label, left label, right id and
	 * left id.
	 */
	Stack history = new Stack();

	public final void pushScreen(final int right, final int left) {
		this.history.push(new Object[] { this.softLabels[0], this.softLabels[1],
				new Integer(this.softLabelIds[0]),
				new Integer(this.softLabelIds[1]) });
		this.setSoftKeys(right, left);
	}

	/**
	 * An empty stack clears both soft keys with id -1 and returns null.
	 */
	public final Object[] popScreen() {
		final Object[] o = this.history.empty() ? null : ((Object[]) this.history
				.pop());
		if (o == null) {
			this.setSoftKeyLabels(null, null, -1, -1);
		} else {
			this.setSoftKeyLabels((String) o[0], (String) o[1],
					((Integer) o[2]).intValue(), ((Integer) o[3]).intValue());
		}
		return o;
	}

	/**
	 * A negative id gives a null label; otherwise getLabel supplies the text.
	 */
	public final void setSoftKeys(final int right, final int left) {
		this.setSoftKeyLabels((right >= 0) ? this.getLabel(right) : null,
				(left >= 0) ? this.getLabel(left) : null, right, left);
	}

	public final void setSoftKeyLabel(final int slot, final int id) {
		this.setSoftKey(slot, (id >= 0) ? this.getLabel(id) : null, id);
	}

	public final void setSoftKeyLabels(final String right, final String left,
			final int rightId, final int leftId) {
		this.setSoftKey(0, right, rightId);
		this.setSoftKey(1, left, leftId);
	}

	/**
	 * Labels compare by reference, so an equal string in a new object is still stored.
	 */
	public final void setSoftKey(final int index, final String label,
			final int id) {
		if (this.softLabels[index] == label
				&& this.softLabelIds[index] == id) {
			return;
		}
		this.softLabels[index] = label;
		this.softLabelIds[index] = id;
	}

	public final void commandAction(final Command c, final Displayable d) {
	}

	/**
	 * Empty hooks run by run() each frame with the elapsed milliseconds; the first frame after a
	 * reset gets 0.
	 */
	protected void onUpdate(final int deltaMs) {
	}

	protected void onLateUpdate(final int deltaMs) {
	}

	public void drawSoftKeys(final Canvas2 g, final int x, final int y,
			final int w, final int h, final String right, final String left,
			final boolean rightHeld, final boolean leftHeld) {
	}

	public boolean shouldRender(final Canvas2 g) {
		return true;
	}

	/**
	 * Converts between the clip's x, y, width, height and the x1, y1, x2, y2 arrays used here.
	 */
	public static final void readClip(final Canvas2 g, final int[] dst) {
		dst[0] = g.getClipX();
		dst[1] = g.getClipY();
		dst[2] = g.getClipX() + g.getClipWidth();
		dst[3] = g.getClipY() + g.getClipHeight();
	}

	public static final void setClip(final Canvas2 g, final int[] src) {
		g.setClip(src[0], src[1], src[2] - src[0], src[3] - src[1]);
	}

	public static final void intersectClip(final Canvas2 g, final int[] src) {
		g.clipRect(src[0], src[1], src[2] - src[0], src[3] - src[1]);
	}

	/**
	 * The outline is drawn after the fill, so it lies on top of the filled edge.
	 */
	public static final void fillRectColors(final Canvas2 g,
			final int strokeColor, final int fillColor, final int x,
			final int y, final int w, final int h) {
		g.setColor(fillColor);
		g.fillRect(x, y, w, h);
		g.setColor(strokeColor);
		g.drawRect(x, y, w, h);
	}

	/**
	 * Returns null here, so setSoftKeys and setSoftKeyLabel give null labels unless this is
	 * overridden.
	 */
	public String getLabel(final int id) {
		return null;
	}

	final long currentTime() {
		return System.currentTimeMillis();
	}

	void onProgress(final int percent) {
	}

	// Binary search for the largest array that can still be allocated.
	protected static final int estimateFreeMemory() {
		int sz = (int) Runtime.getRuntime().freeMemory();
		// Binary search on allocation size: a success grows by step, an OutOfMemoryError shrinks
		// by step, and step halves each round. With 8000 free, 8000 succeeds and grows to 12000,
		// 12000 fails and drops to 10000, and 10000 succeeds with step 1000, so 10000 is returned.
		for (int step = sz / 2; step > 1; step /= 2) {
			byte[] arr = null;
			try {
				System.gc();
				arr = new byte[sz];
				// Writing the last byte makes sure the array memory is actually in use.
				arr[arr.length - 1] = -1;
				if (step <= 1000) {
					break;
				}
				sz += step;
			} catch (OutOfMemoryError err) {
				sz -= step;
			}
		}
		System.gc();
		return sz;
	}

	/**
	 * Accessors the anonymous sound thread uses to reach the private static sound state.
	 */
	static final Thread getSoundThread() {
		return GameCanvas.soundThread;
	}

	static final Object getSoundLock() {
		return GameCanvas.soundLock;
	}

	static final int getPendingSound() {
		return GameCanvas.pendingSound;
	}

	static final void setPendingSound(final int pendingSound) {
		GameCanvas.pendingSound = pendingSound;
	}

}
