/*
 * Runs an isometric tile game on a canvas. initGame reads sprite, animation, unit-definition,
 * text, person and level resources in a fixed order, then lays any saved state over the level.
 * Each tick, onUpdate plays the timed splash screens. After that, and only while the field is
 * shown with no overlay, it advances the game clock, runs scheduled events, delivers posted
 * events, updates units and effect slots, and eases the camera toward the player. A posted event
 * either commands one unit or, with unit -1, matches level triggers that post further events, so
 * triggers chain with delays measured on eventClock. Drawing shifts by the camera, paints tiles
 * diagonal by diagonal, then units sorted by screen y layer by layer, then the HUD and any open
 * dialog or message box.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game itself: the field, its units, the clock and calendar, dialogs, messages and saving.
 */
public final class GameCore extends GameCanvas {
	/**
	 * Set by the constructor; the static helpers tileToX and tileToY read the tile size through
	 * it, so they need a constructed instance.
	 */
	public static GameCore game;

	/** 0, 1 and 2 are the three splash screens, 3 the game. */
	static int splashStep;
	/** 0 while the splash runs, 40 on the field, 41 the schedule screen. */
	static int gameState;
	/** 0 none, 2 a dialog is open, 5 a message is shown. */
	static int screenState;
	/** The transport kinds the level offers. */
	static boolean flagA;
	static boolean flagB;
	static boolean flagC;
	/**
	 * Set from gameTime by advanceClock and loadGame; read by the HUD and by isDaytime.
	 */
	static int hour;
	static int minute;
	/** The game action of each key-hint icon 0..4. */
	static final int[] keyMap = { UP, DOWN, LEFT, RIGHT, FIRE };
	/** The camera: the screen point of the field shown at the top left. */
	static int camX;
	static int camY;
	/**
	 * World units are 16.16 tiles along the axes, so a tile is 65536 and, at 32 pixels a tile, a
	 * pixel is 2048: the mini games' fixed-point amplitudes and rates are sized for this.
	 */
	static final int PIXEL_SHIFT = 11;

	/**
	 * Game-time lengths in milliseconds; gameTime counts in these units, so DAY is 86,400,000.
	 */
	static final long MINUTE = 60000L;
	static final long HOUR = 60 * MINUTE;
	static final long DAY = 24 * HOUR;

	/**
	 * Every unit on the field, in load and spawn order; posted events and unitAt find a unit by
	 * its index, not by its place here.
	 */
	public Vector units;
	public GameUnit playerUnit;
	/**
	 * One tile in world units, matching the 16.16 scale that PIXEL_SHIFT describes.
	 */
	public int tileW = 65536;
	public int tileH = 65536;
	/** Per person: portrait sprite, palette, the sprite a patrolling person is drawn with. */
	public int[][] spriteTable;

	/**
	 * Set only through setEventRunning.
	 */
	public boolean lockFlag;
	public boolean cutsceneActive;
	/**
	 * Index of the unit last talked to, set by endTalk; -1 until a talk ends.
	 */
	public int pendingId = -1;
	public int currentFloor;
	public int money;
	public int[] attributes = new int[22];
	/** Percent bonus on each attribute while a type-6 event runs. */
	public int[] modifiers = new int[22];
	public int activeItemId;
	public int commandItemId;
	public int taskItemId;
	public int pendingIndex;
	public int pendingMode;
	public int selectedId;
	/**
	 * Index of the option confirmed in the last dialog; showDialog resets it to -1 and it stays -1
	 * for dialogs without options.
	 */
	public int chosenOption = -1;
	public String[] subtypeNames;
	public String[] slotNames;
	public String[] rankNames;
	/** Per slot: turns booked, and 1 while a booked turn waits. */
	public int[][] slotStates = new int[8][2];

	/**
	 * Indexed by definition id through getUnitDef; ids outside the array give null.
	 */
	private UnitDef[] defs;
	/**
	 * Item ids in slot order; resolveItem turns an id into its position here, and definitions list
	 * items by that position.
	 */
	private int[] itemIds;
	private String[] texts;
	private String[] personNames;
	private String[] personLabels;
	/**
	 * Per person: field 0 is the itemId of the event the person is away on (0 when free), 4 the
	 * group, 5 the reward, 6 to 8 the unit definition and tile used by startEvent.
	 */
	private int[][] records;
	/**
	 * Text ids of each person's talk lines, shown one at a time by drawTalk.
	 */
	private short[][] personLines;
	/**
	 * Option text-id lists; row 0 holds the choices of dialog 18.
	 */
	private int[][] options;
	/** Rows of event kind, event value, unit, command kind, value, value2, delay. */
	private int[][] triggers;
	private int mapW;
	private int mapH;
	private short[] tiles;
	private byte[] solid;
	private boolean clockOn;
	long gameTime;
	/**
	 * Game time of each slot's last booked turn; loadLevel starts each at -DAY, so elapsedMs of an
	 * unused slot begins at a full day.
	 */
	private long[] slotTurn = new long[8];
	private long taskStart;
	/**
	 * 0 shows the clock as 24-hour "hh:mm", 1 as 12-hour with am or pm; menu choice 1 flips it.
	 */
	private int displayMode;
	/**
	 * The attribute last changed by raise, shown on the HUD; -1 hides it.
	 */
	private int lastAttr = -1;
	private int nextIndex;

	Vector events = new Vector();
	/**
	 * Entries are { due eventClock, unit index or -1, kind, value, value2 }.
	 */
	private Vector posted = new Vector();
	/**
	 * Real milliseconds counted only while the field runs, so posted delays pause under dialogs
	 * and the schedule.
	 */
	private int eventClock;
	/** Per slot: anim + 1 (0 free), loop, layer, x, y, z, ms left, ms run. */
	private int[][] effects = new int[8][8];

	private int splashTime;
	private int loadPercent;
	private int holdFrames;
	/**
	 * A wait spreads waitGameMs of game time over waitTotal ms of real time; waitLeft counts the
	 * real time still to go.
	 */
	private int waitLeft;
	private int waitTotal;
	private int waitGameMs;

	private int dialogId;
	private Vector dialogLines;
	private int[] dialogOptions;
	private int dialogSel;
	private String msgTitle;
	private String msgText;
	private Vector msgLines;
	private int msgElapsed;
	private int msgTimeout;

	private GameUnit talkUnit;
	private int talkLine;
	private int talkChars;
	private Sprite portrait;

	/**
	 * Reused each frame and only grown, so drawing makes no new array once it is large enough.
	 */
	private GameUnit[] sorted = new GameUnit[0];
	private final int[] scratch = new int[5];
	/**
	 * beginPanel saves the clip x, y, width and height, then the translation x and y, for endPanel
	 * to restore.
	 */
	private final int[] panelClip = new int[6];

	GameCore(final MIDlet midlet) {
		super(midlet);
		GameCore.game = this;
	}

	void initGame() throws IOException {
		super.initGame();
		this.barHeight = 20;
		// The named resource file comes first; every later stream is opened by number alone.
		loadSpriteData(openResource("/res.bin", 0));
		DataInputStream ds = openResource(null, 1);
		this.loadAnimations(ds);
		ds.close();
		ds = openResource(null, 2);
		UnitDef.loadTable(ds);
		ds.close();
		ds = openResource(null, 4);
		// Texts must be loaded before textRange below, since getText reads this array.
		this.texts = new String[ds.readShort()];
		for (int i = 0; i < this.texts.length; ++i) {
			this.texts[i] = ds.readUTF();
		}
		ds.close();
		this.subtypeNames = this.textRange(62, 20);
		this.slotNames = this.textRange(82, 8);
		this.rankNames = this.textRange(90, 12);
		ds = openResource(null, 3);
		// Item ids come before the definitions in the same stream.
		this.itemIds = readIntArray(ds);
		// A definition may name an earlier one as its base, so each is stored before the next is read.
		this.defs = new UnitDef[ds.readShort()];
		for (int i = 0; i < this.defs.length; ++i) {
			(this.defs[i] = new UnitDef()).readHeader(ds);
		}
		ds.close();
		ds = openResource(null, 5);
		final int n = ds.readShort();
		this.personNames = new String[n];
		this.personLabels = new String[n];
		this.records = new int[n][];
		this.spriteTable = new int[n][];
		this.personLines = new short[n][];
		for (int i = 0; i < n; ++i) {
			this.personNames[i] = ds.readUTF();
			this.personLabels[i] = ds.readUTF();
			this.records[i] = readIntArray(ds);
			this.spriteTable[i] = readIntArray(ds);
			this.personLines[i] = readShortArray(ds);
		}
		// The palette table follows the last person row in the same stream.
		GameCanvas.palettes = readIntArrays(ds);
		ds.close();
		ds = openResource(null, 6);
		this.loadLevel(ds);
		ds.close();
		// Takes the image of each of the 56 sprite sets that has at least one sprite.
		for (int i = 0; i < 56; ++i) {
			if (GameCanvas.spriteCounts[i] > 0) {
				acquireImage(i);
			}
		}
		// Runs after loadLevel because it moves playerUnit and replaces the level's event list.
		this.loadGame();
		initSound();
	}

	/**
	 * Copies count consecutive texts; textRange(82, 8) gives texts 82 to 89, and ids past the end
	 * come back null.
	 */
	private final String[] textRange(final int first, final int count) {
		final String[] s = new String[count];
		for (int i = 0; i < count; ++i) {
			s[i] = this.getText(first + i);
		}
		return s;
	}

	/**
	 * Fields are read in exactly the order the level stream stores them; any change must follow
	 * that layout.
	 */
	private final void loadLevel(final DataInputStream ds) throws IOException {
		this.mapW = ds.readShort();
		this.mapH = ds.readShort();
		this.tiles = readShortArray(ds);
		this.solid = readByteArray(ds);
		this.money = ds.readInt();
		GameCore.flagA = ds.readBoolean();
		GameCore.flagB = ds.readBoolean();
		GameCore.flagC = ds.readBoolean();
		this.clockOn = ds.readBoolean();
		this.gameTime = ds.readLong();
		this.options = readIntArrays(ds);
		this.triggers = readIntArrays(ds);
		this.units = new Vector();
		for (int i = ds.readShort(); i > 0; --i) {
			// Each unit takes the next free index, the handle that posted events use to address
			// it.
			final GameUnit u = new GameUnit(this.getUnitDef(ds.readShort()), this.nextIndex++);
			u.setPosition(ds.readInt(), ds.readInt(), 0);
			u.setHeading(ds.readInt());
			final int person = ds.readShort();
			// -1 leaves spriteIndex as the constructor set it; any other value ties the unit to
			// that person's row.
			if (person != -1) {
				u.spriteIndex = person;
			}
			if (ds.readBoolean()) {
				u.readWaypoints(ds);
			}
			if (ds.readBoolean()) {
				u.readBounds(ds);
			}
			this.units.addElement(u);
		}
		// The player is the first unit whose definition is in group 35.
		this.playerUnit = this.findUnit(35);
		for (int i = ds.readShort(); i > 0; --i) {
			final ScheduledEvent e = new ScheduledEvent();
			e.readFrom(ds);
			this.events.addElement(e);
		}
		for (int i = 0; i < this.slotTurn.length; ++i) {
			this.slotTurn[i] = -DAY;
		}
	}

	// ---------------------------------------------------------------- loop

	protected final void onUpdate(final int dt) {
		if (GameCore.splashStep < 3) {
			loadImages(true, 0, 100);
			this.splashTime += dt;
			// Steps of 1.5 s each: 3200 ms of splash gives step 2, and at 4500 ms step 3 starts
			// the game.
			GameCore.splashStep = Math.min(3, this.splashTime / 1500);
			if (GameCore.splashStep == 3) {
				GameCore.gameState = 40;
				this.setSoftKeys(1, 2);
				// Puts the player in the middle of the screen at once instead of easing there.
				this.resetCamera();
			}
			return;
		}
		tickSoundCooldown(dt);
		// Runs before the check below, so a message closes on time even though the field is frozen
		// under it.
		if (GameCore.screenState == 5) {
			this.msgElapsed += dt;
			if (this.msgElapsed >= this.msgTimeout) {
				this.closeOverlay();
			}
		}
		// The field stands still while a dialog, message or the schedule is up, and for two frames
		// after one closes, so the key that closed it does not also act on the field.
		if (GameCore.gameState != 40 || GameCore.screenState != 0) {
			return;
		}
		if (this.holdFrames > 0) {
			--this.holdFrames;
			return;
		}
		// -6 is the key the mini-game comment below calls the left soft key.
		if (this.wasKeyHeld(-6)) {
			this.abortMiniGame();
		}
		this.advanceClock(dt);
		for (int i = 0; i < this.events.size(); ++i) {
			final ScheduledEvent e = (ScheduledEvent) this.events.elementAt(i);
			// update returns true once an event is done; the contains check keeps an event that
			// removed itself during update from coming back a day later.
			if (e.update(this.gameTime)) {
				// A repeating event moves on a day; the others leave the list.
				if (e.repeat && this.events.contains(e)) {
					e.startTime += DAY;
					e.started = false;
				} else {
					this.events.removeElement(e);
					// Steps back so the element that moved into this place is not skipped; this
					// also holds when the event had already left the list.
					--i;
				}
			}
		}
		this.eventClock += dt;
		// A due entry leaves the list before it is handled; entries that handleEvent posts go to
		// the end and, when their delay is 0, fire later in this same pass.
		for (int i = 0; i < this.posted.size(); ++i) {
			final int[] p = (int[]) this.posted.elementAt(i);
			if (p[0] <= this.eventClock) {
				this.posted.removeElementAt(i--);
				this.handleEvent(p);
			}
		}
		for (int i = 0; i < this.units.size(); ++i) {
			((GameUnit) this.units.elementAt(i)).update(dt);
		}
		// During a mini game the left soft key gives it up.
		final int action = this.playerUnit.getActionType();
		// Actions 36 to 39 are the ones abortMiniGame knows how to give up.
		if (this.playerUnit.isBusy() && action >= 36 && action <= 39) {
			this.setSoftKeys(1, 3);
		}
		for (int i = 0; i < this.effects.length; ++i) {
			final int[] e = this.effects[i];
			if (e[0] != 0) {
				e[7] += dt;
				// e[6] is the time left and e[7] the time run; the slot is freed once the time
				// left reaches 0.
				if ((e[6] -= dt) <= 0) {
					e[0] = 0;
				}
			}
		}
		this.followCamera(4);
	}

	/**
	 * Holds each frame to 50 ms: steps per tick truncate, so a much shorter tick would move
	 * nothing.
	 */
	protected final void onLateUpdate(final int dt) {
		// A frame that took 30 ms sleeps for the other 20.
		final long rest = 50 - (this.currentTime() - this.frameTime);
		if (rest > 0) {
			try {
				Thread.sleep(rest);
			} catch (InterruptedException ex) {
			}
		}
	}

	/**
	 * Game time runs 60 times real time; while a wait runs, the clock advances by the wait's game
	 * time spread over its real time instead.
	 */
	private final void advanceClock(final int dt) {
		if (this.waitLeft > 0) {
			final int t = Math.min(dt, this.waitLeft);
			// Takes the share of the wait's game time due by the end of this step minus the share
			// due before it, so rounding never builds up and the whole wait adds exactly
			// waitGameMs. With 3,600,000 over 1000 ms and a 50 ms step, each step adds 180,000,
			// three game minutes.
			this.gameTime += (long) this.waitGameMs * (this.waitTotal - this.waitLeft + t)
					/ this.waitTotal - (long) this.waitGameMs * (this.waitTotal - this.waitLeft)
					/ this.waitTotal;
			this.waitLeft -= t;
		} else {
			// A 50 ms tick adds 3000 ms, three game seconds.
			this.gameTime += scaleTime(dt);
		}
		GameCore.hour = hourOf(this.gameTime);
		GameCore.minute = minuteOf(this.gameTime);
	}

	// ---------------------------------------------------------------- drawing

	public final boolean shouldRender(final Canvas2 g) {
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if (GameCore.splashStep < 3) {
			// The loading bar shows only until onProgress reports 100.
			if (this.loadPercent < 100) {
				GameCanvas.fillRectColors(g, 0xffffff, 0, 20, GameCanvas.screenHeight - 30,
						GameCanvas.screenWidth - 40, 8);
				g.fillRect(22, GameCanvas.screenHeight - 28, (GameCanvas.screenWidth - 44)
						* this.loadPercent / 100, 5);
			}
			return false;
		}
		if (GameCore.gameState == 41) {
			this.drawSchedule(g);
			return true;
		}
		// The map and units draw in field coordinates; the HUD and boxes draw after the shift is
		// undone.
		g.translate(-GameCore.camX, -GameCore.camY);
		this.drawMap(g);
		this.drawUnits(g);
		g.translate(GameCore.camX, GameCore.camY);
		this.drawHud(g);
		if (GameCore.screenState == 2) {
			this.drawBox(g, GameCanvas.screenHeight / 2 - 60, null, this.dialogLines,
					this.dialogOptions);
		} else if (GameCore.screenState == 5) {
			this.drawBox(g, GameCanvas.screenHeight / 2 - 60, this.msgTitle, this.msgLines, null);
		}
		return true;
	}

	private final void drawMap(final Canvas2 g) {
		// Back to front: tiles whose ty - tx is smaller lie higher on the screen.
		for (int d = 1 - this.mapW; d < this.mapH; ++d) {
			// Starting at max(0, -d) keeps ty = tx + d at 0 or more; the bound on tx + d keeps ty
			// inside the map.
			for (int tx = Math.max(0, -d); tx < this.mapW && tx + d < this.mapH; ++tx) {
				// Tiles are stored row by row, mapW to a row; -1 marks an empty tile.
				final int s = this.tiles[(tx + d) * this.mapW + tx];
				if (s != -1) {
					// The tile's centre at ground level, projected like a unit position.
					this.scratch[0] = tileToX(tx, tx + d);
					this.scratch[1] = tileToY(tx, tx + d);
					this.scratch[2] = 0;
					drawSprite(g, s, xOf(this.scratch), yOf(this.scratch));
				}
			}
		}
	}

	private final void drawUnits(final Canvas2 g) {
		final int n = this.units.size();
		if (this.sorted.length < n) {
			this.sorted = new GameUnit[n];
		}
		// Insertion sort by screen y, so nearer units draw later.
		for (int i = 0; i < n; ++i) {
			final GameUnit u = (GameUnit) this.units.elementAt(i);
			int j = i;
			// Equal screen y keeps list order, as the shift needs a strictly greater y.
			while (j > 0 && yOf(this.sorted[j - 1].pos) > yOf(u.pos)) {
				this.sorted[j] = this.sorted[j - 1];
				--j;
			}
			this.sorted[j] = u;
		}
		// All units draw their part for a layer, then that layer's effects, so an effect covers
		// units on its layer and lies under the layers above.
		for (byte layer = 0; layer <= 4; ++layer) {
			for (int i = 0; i < n; ++i) {
				this.sorted[i].draw(g, layer);
			}
			for (int i = 0; i < this.effects.length; ++i) {
				final int[] e = this.effects[i];
				if (e[0] != 0 && e[2] == layer) {
					final short[] row = this.getAnimation(e[0] - 1)[0];
					// A looping effect shows a new frame every 150 ms and wraps. A one-shot effect
					// spreads its frames over its whole life: 4 frames, 300 ms run of 600 gives
					// frame 2, and the min holds the last frame at the end.
					final int f = e[1] != 0 ? e[7] / 150 % row.length : Math.min(row.length - 1,
							e[7] * row.length / (e[7] + e[6]));
					this.scratch[0] = e[3];
					this.scratch[1] = e[4];
					this.scratch[2] = e[5];
					this.drawFrame(g, row[f], xOf(this.scratch), yOf(this.scratch), 0);
				}
			}
		}
	}

	private final void drawHud(final Canvas2 g) {
		GameCanvas.fillRectColors(g, 0xffffff, 0x204080, 0, 0, GameCanvas.screenWidth - 1, 16);
		// Date and time format separately, giving "d/m hh:mm".
		String s = this.formatDateTime(dayOf(this.gameTime), monthOf(this.gameTime), -1, -1) + " "
				+ this.formatDateTime(-1, -1, GameCore.hour, GameCore.minute);
		GameCanvas.drawText(g, s, 3, 3, 2, 0, 0xffffff);
		GameCanvas.drawText(g, "$" + this.money, 3, GameCanvas.screenWidth - 3, 2, 8, 0xffff00);
		if (this.lastAttr != -1) {
			s = this.getTargetName((byte) this.lastAttr) + " " + this.attributes[this.lastAttr];
			GameCanvas.drawText(g, s, 3, GameCanvas.screenWidth / 2 + 10, 2, 1, 0xa0ffa0);
		}
		// A running bonus (a type-6 event) shows under the money.
		for (int i = 0; i < this.modifiers.length; ++i) {
			if (this.modifiers[i] != 0) {
				GameCanvas.drawText(g, "+" + this.modifiers[i] + "% " + this.getTargetName((byte) i),
						3, GameCanvas.screenWidth - 3, 19, 8, 0xffff40);
				break;
			}
		}
	}

	public final void drawSoftKeys(final Canvas2 g, final int x, final int y, final int w,
			final int h, final String right, final String left, final boolean rightHeld,
			final boolean leftHeld) {
		GameCanvas.fillRectColors(g, 0xffffff, 0x202020, x, y, w - 1, h - 1);
		if (left != null) {
			GameCanvas.drawText(g, left, 3, x + 4, y + h / 2, 2, leftHeld ? 0xffff00 : 0xffffff);
		}
		if (right != null) {
			GameCanvas.drawText(g, right, 3, x + w - 4, y + h / 2, 10, rightHeld ? 0xffff00 : 0xffffff);
		}
		if (GameCore.gameState == 40 && GameCore.screenState == 0) {
			// Marks the 0 key, which opens the schedule; it shows only on the plain field.
			GameCanvas.drawText(g, "0", 3, 190, y + h / 2, 3, 0xa0a0ff);
		}
	}

	private final void drawBox(final Canvas2 g, final int y, final String title, final Vector lines,
			final int[] choices) {
		final int fh = getFontHeight(3);
		// 5 pixels of padding above and below, plus a row for the title, each line and each
		// choice. A title with 3 lines and a font height of 12 gives 58.
		int h = 10 + fh * (lines.size() + (title != null ? 1 : 0)
				+ (choices != null ? choices.length : 0));
		GameCanvas.fillRectColors(g, 0xffffff, 0x303060, 10, y, GameCanvas.screenWidth - 21, h);
		int ty = y + 5;
		if (title != null) {
			GameCanvas.drawText(g, title, 3, GameCanvas.screenWidth / 2, ty, 1, 0xffff00);
			ty += fh;
		}
		GameCanvas.drawTextLines(g, lines, 3, 16, ty, 0, 0xffffff);
		ty += fh * lines.size();
		for (int i = 0; choices != null && i < choices.length; ++i) {
			GameCanvas.drawText(g, (i == this.dialogSel ? "> " : "  ") + this.getText(choices[i]),
					3, 16, ty + i * fh, 0, i == this.dialogSel ? 0xffff00 : 0xffffff);
		}
	}

	private final void drawSchedule(final Canvas2 g) {
		GameCanvas.drawText(g, this.getText(5), 3, GameCanvas.screenWidth / 2, 4, 1, 0xffff00);
		int y = 24;
		for (int i = 0; i < this.events.size(); ++i) {
			final ScheduledEvent e = (ScheduledEvent) this.events.elementAt(i);
			if (!e.isShown()) {
				continue;
			}
			final Vector lines = wrapText(e.format(), 3, GameCanvas.screenWidth - 40);
			final int h = getFontHeight(3) * lines.size() + 4;
			// The entry whose itemId matches selectedId gets the highlight; up and down in
			// onKeyPress move that id.
			if (e.itemId == this.selectedId) {
				GameCanvas.fillRectColors(g, 0xffff00, 0x304070, 2, y - 2, GameCanvas.screenWidth - 5, h);
			}
			if (e.getIcon(10) != -1) {
				drawSprite(g, e.getIcon(10), 16, y + 6);
			}
			GameCanvas.drawTextLines(g, lines, 3, 32, y, 0, 0xffffff);
			y += h + 4;
		}
	}

	public final void drawFrame(final Canvas2 g, final int sprite, final int x, final int y,
			final int depth) {
		// Units reach here already sorted, so depth needs no further use.
		drawSprite(g, sprite, x, y);
	}

	public final void drawIcon(final Canvas2 g, final int x, final int y, final int icon,
			final int style) {
		// Set 21 holds the key hints from entry 16: five plain, five lit, five dim.
		drawSprite(g, 21 << 8 | 16 + 5 * style + icon, x, y);
	}

	public final boolean isHighlighted() {
		// True for 300 ms, false for the next 300.
		return this.frameTime / 300 % 2 == 0;
	}

	/** Panels draw from the screen's top left, 4 pixels in, whatever the camera. */
	public final void beginPanel(final Canvas2 g) {
		readClip(g, this.panelClip);
		this.panelClip[4] = g.getTranslateX();
		this.panelClip[5] = g.getTranslateY();
		// Undoes whatever shift is in force and moves 4 pixels right; endPanel must follow to put
		// the old shift and clip back.
		g.translate(4 - this.panelClip[4], -this.panelClip[5]);
	}

	public final void endPanel(final Canvas2 g) {
		g.translate(this.panelClip[4] - 4, this.panelClip[5]);
		setClip(g, this.panelClip);
	}

	void onProgress(final int percent) {
		this.loadPercent = percent;
		this.requestRepaint();
	}

	public final String getLabel(final int id) {
		return this.getText(id);
	}

	public final String getText(final int id) {
		// Ids outside the table give null.
		return id >= 0 && id < this.texts.length ? this.texts[id] : null;
	}

	// ---------------------------------------------------------------- keys

	public final void onKeyPress(final int keyCode) {
		int action = 0;
		try {
			// getGameAction may throw for a code that has no game action; the action then stays 0.
			action = this.getGameAction(keyCode);
		} catch (Exception ex) {
		}
		// Any key closes a timed message.
		if (GameCore.screenState == 5) {
			this.closeOverlay();
		} else if (GameCore.screenState == 2) {
			if (action == UP || action == DOWN) {
				final int n = this.dialogOptions == null ? 1 : this.dialogOptions.length;
				// Moves the selection and wraps around: up from the first choice lands on the
				// last.
				this.dialogSel = floorMod(this.dialogSel + (action == UP ? -1 : 1), n);
			} else if (action == FIRE || keyCode == KEY_NUM5) {
				// Kept before closeOverlay, since the menu action below needs to know which dialog
				// it was.
				final int id = this.dialogId;
				if (this.dialogOptions != null) {
					this.chosenOption = this.dialogSel;
				}
				this.closeOverlay();
				if (id == 20) {
					// The menu's choices are, in order, sound, clock mode, save and exit.
					this.menuAction(this.chosenOption);
				}
			} else if (keyCode == -6 && this.dialogId != 18) {
				// Dialog 18 waits for a choice, so only FIRE leaves it.
				this.closeOverlay();
			}
		} else if (GameCore.gameState == 41) {
			if (action == UP || action == DOWN) {
				int sel = -1;
				final Vector shown = new Vector();
				for (int i = 0; i < this.events.size(); ++i) {
					final ScheduledEvent e = (ScheduledEvent) this.events.elementAt(i);
					if (e.isShown()) {
						if (e.itemId == this.selectedId) {
							// When no shown event matches selectedId, sel stays -1 and down picks
							// the first entry.
							sel = shown.size();
						}
						shown.addElement(e);
					}
				}
				if (shown.size() > 0) {
					sel = floorMod(sel + (action == UP ? -1 : 1), shown.size());
					this.selectedId = ((ScheduledEvent) shown.elementAt(sel)).itemId;
				}
			} else if (keyCode == KEY_NUM0 || keyCode == -6) {
				GameCore.gameState = 40;
				this.popScreen();
				// Two held frames, so the key that closed the screen does not also act on the
				// field.
				this.holdFrames = 2;
			}
		} else if (GameCore.gameState == 40) {
			if (keyCode == KEY_NUM0) {
				GameCore.gameState = 41;
				this.pushScreen(-1, 3);
			} else if (keyCode == -7) {
				this.showDialog(20, null);
			}
		}
	}

	/** Back during a mini game gives it up: its loss is posted and the action ends as a cancel. */
	private final void abortMiniGame() {
		final GameUnit p = this.playerUnit;
		// Only the mini-game actions 36 to 39 are given up; any other action is left alone.
		if (!p.isBusy()) {
			return;
		}
		switch (p.getActionType()) {
		case 36:
		case 37:
			p.completeRoll();
			break;
		case 38:
			p.abortTurn();
			break;
		case 39:
			p.cancelLink();
			break;
		default:
			return;
		}
		// The phase is reset before endAction ends the action.
		p.phase = 0;
		p.endAction();
	}

	private final void menuAction(final int choice) {
		switch (choice) {
		case 0:
			toggleSound();
			break;
		case 1:
			this.displayMode ^= 1;
			break;
		case 2:
			this.saveGame();
			this.showMessage(0, -1, 26, -1);
			// The save message closes by itself after 2 s.
			this.setState(5, -1, 0, 2000);
			this.refreshState();
			break;
		case 3:
			exitGame();
			break;
		}
	}

	// ---------------------------------------------------------------- dialogs and messages

	public final void showDialog(final int id, final Object[] args) {
		// Dialog text ids are 140 plus the dialog id; dialog 1 instead takes 120 plus its first
		// argument.
		int text = 140 + id;
		Object[] a = args;
		if (id == 1) {
			text = 120 + ((Integer) args[0]).intValue();
		} else if (id == 19) {
			// The wait left until the two hours between turns have passed.
			final long left = 2 * HOUR - ((Long) args[0]).longValue();
			a = new Object[] { new Long(left / HOUR), new Long(left % HOUR / MINUTE) };
		}
		this.dialogId = id;
		this.dialogLines = wrapText(formatString(this.getText(text), a), 3, GameCanvas.screenWidth - 36);
		this.dialogOptions = null;
		if (id == 18) {
			this.dialogOptions = this.optionsFor(0);
		} else if (id == 20) {
			// Each toggle's text shows its current state: 21 or 22 for sound, 184 or 185 for the
			// clock mode.
			this.dialogOptions = new int[] { isSoundOn() ? 21 : 22, this.displayMode == 1 ? 184 : 185,
					24, 25 };
		}
		this.dialogSel = 0;
		this.chosenOption = -1;
		this.openOverlay(2);
	}

	public final void closeDialog(final int id) {
		if (GameCore.screenState == 2 && this.dialogId == id) {
			this.closeOverlay();
		}
	}

	public final boolean isDialogOpen() {
		return GameCore.screenState == 2;
	}

	public final int[] optionsFor(final int i) {
		return this.options[i];
	}

	public final void showMessage(final int icon, final int title, final int text, final int sound) {
		this.msgTitle = title >= 0 ? this.getText(title) : null;
		this.msgText = this.getText(text);
		if (sound >= 0) {
			signalSound(sound);
		}
	}

	/**
	 * Callers run showMessage, then this, then refreshState, which wraps the message text for
	 * drawing.
	 */
	public final void setState(final int state, final int selected, final int elapsed, final int timeoutMs) {
		this.dialogSel = selected;
		this.msgElapsed = elapsed;
		this.msgTimeout = timeoutMs;
		this.openOverlay(state);
	}

	public final void refreshState() {
		this.msgLines = wrapText(this.msgText, 3, GameCanvas.screenWidth - 36);
	}

	private final void openOverlay(final int state) {
		if (GameCore.screenState == 0) {
			// A screen is pushed only when leaving the plain field, so swapping one overlay for
			// another keeps a single pushed screen for closeOverlay to pop.
			this.pushScreen(-1, state == 2 ? 3 : 4);
		}
		GameCore.screenState = state;
	}

	private final void closeOverlay() {
		if (GameCore.screenState != 0) {
			GameCore.screenState = 0;
			this.popScreen();
			this.holdFrames = 2;
		}
	}

	// ---------------------------------------------------------------- world

	/**
	 * The isometric projection to the field's screen plane; the camera is a translation of the
	 * graphics, so an offset projects as it is.
	 */
	public static final int xOf(final int[] pos) {
		// Shifts bind looser than addition. (65536, 65536, 0) gives x 64 and y 0; (65536, 0, 0)
		// gives x 32 and y -16, so a tile spans 64 by 32 pixels, and z lifts a point one pixel per
		// 2048.
		return pos[0] + pos[1] >> GameCore.PIXEL_SHIFT;
	}

	public static final int yOf(final int[] pos) {
		return (pos[1] - pos[0]) / 2 - pos[2] >> GameCore.PIXEL_SHIFT;
	}

	public static final int tileToX(final int tx, final int ty) {
		// The tile's centre: tx 2 gives 163,840.
		return tx * GameCore.game.tileW + GameCore.game.tileW / 2;
	}

	public static final int tileToY(final int tx, final int ty) {
		return ty * GameCore.game.tileH + GameCore.game.tileH / 2;
	}

	public final void resetCamera() {
		this.followCamera(1);
	}

	/** Moves the camera 1/div of the way to the player, at least a pixel, so it settles. */
	private final void followCamera(final int div) {
		final int dx = xOf(this.playerUnit.pos) - GameCanvas.halfWidth - GameCore.camX;
		final int dy = yOf(this.playerUnit.pos) - GameCanvas.halfHeight - GameCore.camY;
		// The sign of the remainder adds a pixel when the division drops a part. dx 10 with div 4
		// moves 3, dx 2 moves 1, dx 0 does not move, and div 1 lands at once.
		GameCore.camX += dx / div + sign(dx % div);
		GameCore.camY += dy / div + sign(dy % div);
	}

	public final Object findBlocker(final int x, final int y, final int radius, final boolean walls,
			final boolean units, final GameUnit self, final int index, final int layer) {
		if (walls) {
			// Covers the square of half-width radius around the point; tiles outside the map count
			// as solid, and a wall hit returns this object rather than a unit.
			for (int ty = floorDiv(y - radius, this.tileH); ty <= floorDiv(y + radius - 1, this.tileH); ++ty) {
				for (int tx = floorDiv(x - radius, this.tileW); tx <= floorDiv(x + radius - 1, this.tileW); ++tx) {
					if (tx < 0 || ty < 0 || tx >= this.mapW || ty >= this.mapH
							|| this.solid[ty * this.mapW + tx] != 0) {
						return this;
					}
				}
			}
		}
		for (int i = 0; units && i < this.units.size(); ++i) {
			final GameUnit u = (GameUnit) this.units.elementAt(i);
			// An index of -1 checks every unit; a unit blocks only when it has ability 1 and its
			// draw layer is at most layer.
			if (u != self && (index == -1 || u.index == index) && u.hasAbility(1)
					&& u.unitType.drawLayer <= layer && u.isNear(x, y, radius)) {
				return u;
			}
		}
		return null;
	}

	public final GameUnit findUnit(final int group) {
		for (int i = 0; i < this.units.size(); ++i) {
			final GameUnit u = (GameUnit) this.units.elementAt(i);
			// The first unit of the group in list order wins.
			if (u.unitType.group == group) {
				return u;
			}
		}
		return null;
	}

	private final GameUnit unitAt(final int index) {
		for (int i = 0; i < this.units.size(); ++i) {
			final GameUnit u = (GameUnit) this.units.elementAt(i);
			if (u.index == index) {
				return u;
			}
		}
		return null;
	}

	public final UnitDef getUnitDef(final int id) {
		return id >= 0 && id < this.defs.length ? this.defs[id] : null;
	}

	public final int resolveItem(final int id) {
		for (int i = 0; i < this.itemIds.length; ++i) {
			// The position in itemIds, or -1 when the id is not listed.
			if (this.itemIds[i] == id) {
				return i;
			}
		}
		return -1;
	}

	/** The player holds the items its definition carries. */
	public final boolean hasItem(final int id) {
		final int slot = this.resolveItem(id);
		final int[] items = this.playerUnit.unitType.items;
		// The player's definition lists item positions, so the id is first turned into its
		// position.
		for (int i = 0; slot != -1 && items != null && i < items.length; ++i) {
			if (items[i] == slot) {
				return true;
			}
		}
		return false;
	}

	public final void onUnitDied(final GameUnit u) {
		// Only the player's death shows a message, for 3 s.
		if (u == this.playerUnit) {
			this.showMessage(0, 12, 13, -1);
			this.setState(5, -1, 0, 3000);
			this.refreshState();
		}
	}

	public final int spawnEffect(final int anim, final boolean loop, final int layer, final int[] pos,
			final int ms) {
		for (int i = 0; i < this.effects.length; ++i) {
			final int[] e = this.effects[i];
			if (e[0] == 0) {
				// Stored as anim + 1, so 0 can mark a free slot.
				e[0] = anim + 1;
				e[1] = loop ? 1 : 0;
				e[2] = layer;
				e[3] = pos[0];
				e[4] = pos[1];
				e[5] = pos[2];
				// At least 1 ms, so the slot lives one tick and the one-shot frame division in
				// drawUnits never divides by 0.
				e[6] = Math.max(1, ms);
				e[7] = 0;
				// Returns the slot used, or -1 when all 8 are busy.
				return i;
			}
		}
		return -1;
	}

	public final void releaseEffect(final int slot, final boolean fade, final int delay,
			final GameUnit owner) {
		this.effects[slot][0] = 0;
	}

	// ---------------------------------------------------------------- events

	public final void postEvent(final int delay, final int unit, final int kind, final int value,
			final int value2) {
		// The due time is counted on eventClock, not on game time.
		this.posted.addElement(new int[] { this.eventClock + delay, unit, kind, value, value2 });
	}

	public final void postEventNow(final int unit, final int kind, final int value, final int value2) {
		this.postEvent(0, unit, kind, value, value2);
	}

	private final void handleEvent(final int[] p) {
		if (p[1] != -1) {
			final GameUnit u = this.unitAt(p[1]);
			// A unit already gone drops the command quietly.
			if (u != null) {
				u.applyCommand(p[2], p[3], p[4]);
			}
			return;
		}
		if (p[2] == 0) {
			// Kind 0 removes the unit whose index is the event's value.
			this.units.removeElement(this.unitAt(p[3]));
			return;
		}
		if (p[2] == 46 && this.playerUnit.target != null) {
			// Floors are one-based in bits 8..15 of the target's flags.
			this.currentFloor = ((this.playerUnit.target.flags & 0xff00) >> 8) - 1;
			this.playerUnit.phase = 1000;
		}
		// Every trigger with the same kind and value posts its command after its own delay, so one
		// event can start several.
		for (int i = 0; i < this.triggers.length; ++i) {
			final int[] t = this.triggers[i];
			if (t[0] == p[2] && t[1] == p[3]) {
				this.postEvent(t[6], t[2], t[3], t[4], t[5]);
			}
		}
	}

	// ---------------------------------------------------------------- activities

	public final boolean isIdle() {
		return this.waitLeft <= 0;
	}

	public final boolean isReady() {
		return GameCore.screenState == 0 && !this.cutsceneActive;
	}

	public final boolean startActivity(final int attr, final int gain, final int attr2,
			final int change2, final int cost, final int gameMs, final int effectMs) {
		if (cost > this.money) {
			this.refuse();
			return false;
		}
		this.money -= cost;
		// The bonus scales the gain with integer division: 10 with a 50% bonus gives 15, with 33%
		// gives 13.
		this.raise(attr, gain + gain * this.modifiers[attr] / 100);
		this.raise(attr2, change2);
		this.beginWait(gameMs, effectMs);
		return true;
	}

	private final void refuse() {
		this.showMessage(0, 10, 11, -1);
		this.setState(5, -1, 0, 3000);
		this.refreshState();
	}

	private final void raise(final int attr, final int change) {
		// A change of 0 leaves lastAttr alone, so the HUD keeps showing the last real change.
		if (change != 0) {
			this.attributes[attr] += change;
			this.lastAttr = attr;
		}
	}

	/** The clock advances by gameMs over effectMs of real time, at least a second. */
	private final void beginWait(final int gameMs, final int effectMs) {
		this.waitGameMs = gameMs;
		// The floor of 1000 also keeps advanceClock from dividing by 0.
		this.waitTotal = this.waitLeft = Math.max(1000, effectMs);
	}

	public final void setBusy(final boolean busy) {
		if (busy) {
			// One game hour passes over one real second.
			this.beginWait((int) HOUR, 1000);
		} else {
			this.waitLeft = 0;
		}
	}

	/** Mode 4: the player walks again, with the field's soft keys. */
	public final void setControlMode(final byte mode) {
		if (mode == 4 && GameCore.screenState == 0 && GameCore.gameState == 40) {
			this.setSoftKeys(1, 2);
		}
	}

	public final boolean canTarget(final GameUnit vehicle) {
		return vehicle.speed == 0;
	}

	/** The ride's game time, or -1 when its cost is more than the money. */
	public final int startRide(final GameUnit vehicle) {
		// Stat 4 is the cost, checked here but taken only by endRide; stat 5 is the ride's game
		// time.
		if (vehicle.unitType.stats[4] > this.money) {
			this.refuse();
			return -1;
		}
		return vehicle.unitType.stats[5];
	}

	public final void endRide(final GameUnit vehicle) {
		this.money -= vehicle.unitType.stats[4];
	}

	public static final long scaleTime(final long ms) {
		// 60 times real time: one real second is one game minute.
		return ms * 60;
	}

	public static final long unscaleTime(final long ms) {
		return ms / 60;
	}

	// ---------------------------------------------------------------- talk and persons

	public final void talkTo(final GameUnit npc) {
		this.talkUnit = npc;
	}

	public final void startTalk() {
		this.talkLine = 0;
		this.talkChars = 0;
	}

	/** 1 when FIRE starts a talk, 1000 when it is pressed on the last line, else 0. */
	public final int stepTalk(final int dt, final GameUnit npc) {
		if (!this.wasActionHeld(FIRE)) {
			return 0;
		}
		if (this.talkUnit != npc) {
			// FIRE near someone other than the current speaker starts a new talk.
			return 1;
		}
		// On the last line, FIRE ends the talk instead of moving on.
		if (this.talkLine + 1 >= this.personLines[npc.spriteIndex].length) {
			return 1000;
		}
		++this.talkLine;
		this.talkChars = 0;
		return 0;
	}

	public final void updateTalk(final int dt) {
		// About one character per 20 ms and at least one per tick, so a 50 ms tick shows two more.
		this.talkChars += Math.max(1, dt / 20);
	}

	public final void drawTalk(final Canvas2 g) {
		if (this.talkUnit == null) {
			return;
		}
		final int person = this.talkUnit.spriteIndex;
		final int y = GameCanvas.screenHeight - this.barHeight - 70;
		this.beginPanel(g);
		GameCanvas.fillRectColors(g, 0xffffff, 0x303060, 0, y, GameCanvas.screenWidth - 9, 64);
		// The portrait is a palette bitmap, drawn into a buffer with the person's palette.
		if (this.portrait == null) {
			this.portrait = new Sprite(32, 32);
			this.portrait.pixels = new int[32 * 32];
		}
		final int[] row = this.spriteTable[person];
		for (int i = 0; i < this.portrait.pixels.length; ++i) {
			this.portrait.pixels[i] = 0xff303060;
		}
		setPalette(row[1]);
		drawSprite(this.portrait, row[0], 0, 0);
		// -1 puts the normal palette back for everything drawn after.
		setPalette(-1);
		g.graphics.drawRGB(this.portrait.pixels, 0, 32, 6, y + 6, 32, 32, false);
		GameCanvas.drawText(g, this.getRecordName(person), 3, 6, y + 42, 0, 0xffff00);
		final String line = this.getText(this.personLines[person][this.talkLine]);
		// talkChars may pass the line's length; the min keeps substring inside it.
		final Vector lines = wrapText(line.substring(0, Math.min(line.length(), this.talkChars)), 3,
				GameCanvas.screenWidth - 60);
		GameCanvas.drawTextLines(g, lines, 3, 44, y + 6, 0, 0xffffff);
		this.endPanel(g);
	}

	/** The person just talked to stays pending until the player leaves its reach. */
	public final void endTalk() {
		this.pendingId = this.talkUnit.index;
		this.talkUnit = null;
	}

	public final void clearTalk() {
		this.talkLine = 0;
		this.talkChars = 0;
	}

	public final int[] getRecord(final int i) {
		return this.records[i];
	}

	public final String getRecordName(final int i) {
		return this.personNames[i];
	}

	public final String getRecordLabel(final int i) {
		return i == -1 ? null : this.personLabels[i];
	}

	public final boolean isLocked(final int i) {
		// Away on an event: a person the event has placed on the field stands there to be talked to.
		return i > 0 && i < this.records.length && this.records[i][0] != 0 && this.unitOf(i) == null;
	}

	/** A person of the group that is neither locked nor on the field yet, or -1. */
	public final int rangeFor(final int group) {
		// Person 0 is skipped, matching isLocked.
		for (int i = 1; i < this.records.length; ++i) {
			if (this.records[i][4] == group && !this.isLocked(i) && this.unitOf(i) == null) {
				return i;
			}
		}
		return -1;
	}

	private final GameUnit unitOf(final int person) {
		for (int i = 0; i < this.units.size(); ++i) {
			final GameUnit u = (GameUnit) this.units.elementAt(i);
			if (u.spriteIndex == person) {
				return u;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- clock and calendar

	public static final int dayOf(final long t) {
		// 31 days in gives day 2; with 30-day months, monthOf gives month 2, and a year is 360
		// days.
		return (int) (t / DAY % 30) + 1;
	}

	/** Months of 30 days, counted from 1. */
	public static final int monthOf(final long t) {
		return (int) (t / DAY / 30 % 12) + 1;
	}

	public static final int hourOf(final long t) {
		return (int) (t / HOUR % 24);
	}

	public static final int minuteOf(final long t) {
		return (int) (t / MINUTE % 60);
	}

	/** "d/m" when a day is given, else "hh:mm" in the display mode; -1 parts are left out. */
	public final String formatDateTime(final int d, final int m, final int h, final int min) {
		if (d != -1) {
			// (5, 3, -1, -1) gives "5/3".
			return m == -1 ? Integer.toString(d) : d + "/" + m;
		}
		if (h == -1) {
			return "";
		}
		int hh = h;
		if (this.displayMode == 1) {
			// Hour 0 shows as 12 and hour 13 as 01; with minute 7, hour 0 gives "12:07 am" in mode
			// 1 and "00:07" in mode 0.
			hh = h % 12 == 0 ? 12 : h % 12;
		}
		String s = (hh < 10 ? "0" : "") + hh;
		if (min != -1) {
			s += ":" + (min < 10 ? "0" : "") + min;
		}
		return this.displayMode == 1 ? s + (h < 12 ? " am" : " pm") : s;
	}

	public final int getDisplayMode() {
		return this.displayMode;
	}

	public final boolean hasClock() {
		return this.clockOn;
	}

	public final boolean isDaytime() {
		// Day runs from 6:00 up to 17:59.
		return GameCore.hour >= 6 && GameCore.hour < 18;
	}

	public final long elapsedMs(final byte slot) {
		// Game milliseconds since the slot's last booked turn.
		return this.gameTime - this.slotTurn[slot];
	}

	public final String getNameText() {
		return this.getText(30);
	}

	public final String getTargetName(final byte t) {
		return this.getText(40 + t);
	}

	public final ScheduledEvent eventAt(final int itemId) {
		for (int i = 0; i < this.events.size(); ++i) {
			final ScheduledEvent e = (ScheduledEvent) this.events.elementAt(i);
			if (e.itemId == itemId) {
				return e;
			}
		}
		return null;
	}

	public final void removeEvent(final ScheduledEvent e) {
		this.events.removeElement(e);
	}

	/** Fewer than 8 enabled events. */
	public final boolean canQueue() {
		int n = 0;
		for (int i = 0; i < this.events.size(); ++i) {
			if (((ScheduledEvent) this.events.elementAt(i)).enabled) {
				++n;
			}
		}
		return n < 8;
	}

	/** The decimal digits of v: thousands, hundreds, tens, units. */
	public final int[] decodeTime(final int v) {
		return new int[] { v / 1000 % 10, v / 100 % 10, v / 10 % 10, v % 10 };
	}

	/** Adds or enables the event for pendingMode at the next full hour and stamps the slot. */
	public final void commitTurn() {
		// Modes 7 and up book into slot 7, all others into slot 5.
		final int slot = this.pendingMode >= 7 ? 7 : 5;
		ScheduledEvent e = null;
		for (int i = 0; i < this.events.size(); ++i) {
			final ScheduledEvent c = (ScheduledEvent) this.events.elementAt(i);
			if (c.slot == slot && c.subtype == this.pendingMode) {
				// With several matches, the last one in the list is used.
				e = c;
			}
		}
		if (e == null) {
			e = new ScheduledEvent();
			// 100 per earlier turn in the slot plus the list size: 4 events with the slot booked
			// twice gives 1204.
			e.itemId = 1000 + this.events.size() + this.slotStates[slot][0] * 100;
			e.type = 3;
			e.subtype = (byte) this.pendingMode;
			e.slot = (byte) slot;
			e.duration = HOUR;
			e.titleIndex = 190;
			this.events.addElement(e);
		}
		e.enabled = true;
		e.started = false;
		// The next full hour: 10:20 gives 11:00, and exactly 10:00 also gives 11:00.
		e.startTime = (this.gameTime / HOUR + 1) * HOUR;
		this.slotTurn[slot] = this.gameTime;
		++this.slotStates[slot][0];
		this.slotStates[slot][1] = 1;
		this.showDialog(1, new Object[] { new Integer(0), new Integer(0) });
	}

	public final void startEvent(final ScheduledEvent e) {
		final int person = e.spriteIndex;
		if (person <= 0) {
			return;
		}
		// Marks the person away on this event; while the unit placed below stands on the field,
		// isLocked stays false.
		this.records[person][0] = e.itemId;
		// Record fields 6, 7 and 8: the person's unit definition and its tile on the field.
		final int[] r = this.records[person];
		final GameUnit u = new GameUnit(this.getUnitDef(r[6]), this.nextIndex++);
		u.spriteIndex = person;
		u.setPosition(tileToX(r[7], r[8]), tileToY(r[7], r[8]), 0);
		this.units.addElement(u);
	}

	public final void endEvent(final ScheduledEvent e, final boolean repeat) {
		final int person = e.spriteIndex;
		if (person <= 0) {
			return;
		}
		this.records[person][0] = 0;
		// Clears the away mark and takes the person's unit off the field.
		this.units.removeElement(this.unitOf(person));
	}

	public final void setEventRunning(final boolean running) {
		this.lockFlag = running;
	}

	public final void prepareTask() {
		this.taskStart = this.gameTime;
	}

	/** Pays the person's reward (record field 5) for every full hour of the task. */
	public final void finishTask(final int person, final boolean repeat) {
		if (person > 0) {
			// Counts whole hours only: a reward of 20 over 3.5 hours pays 60.
			this.money += this.records[person][5] * (int) ((this.gameTime - this.taskStart) / HOUR);
		}
		// Restarts the count, so the next call pays only for time after this one.
		this.taskStart = this.gameTime;
	}

	public final void completeCommand(final int person) {
		if (person > 0) {
			this.money += this.records[person][5];
		}
		for (int i = 0; i < this.slotStates.length; ++i) {
			// Clears the waiting mark of every slot.
			this.slotStates[i][1] = 0;
		}
	}

	// ---------------------------------------------------------------- saving

	final void saveGame() {
		try {
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			final DataOutputStream ds = new DataOutputStream(bos);
			// Written in the order loadGame reads: money, attributes, game time, player position,
			// display mode, then the events.
			ds.writeInt(this.money);
			writeIntArray(ds, this.attributes);
			ds.writeLong(this.gameTime);
			writeIntArray(ds, this.playerUnit.pos);
			ds.writeInt(this.displayMode);
			ds.writeShort(this.events.size());
			for (int i = 0; i < this.events.size(); ++i) {
				((ScheduledEvent) this.events.elementAt(i)).writeTo(ds);
			}
			final byte[] b = bos.toByteArray();
			final RecordStore rs = RecordStore.openRecordStore("save", true);
			// The save is a single record, 1: the first save adds it and later saves overwrite it.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(b, 0, b.length);
			} else {
				rs.setRecord(1, b, 0, b.length);
			}
			rs.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	final void loadGame() {
		try {
			final RecordStore rs = RecordStore.openRecordStore("save", false);
			final DataInputStream ds = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
			rs.closeRecordStore();
			this.money = ds.readInt();
			this.attributes = readIntArray(ds);
			this.gameTime = ds.readLong();
			this.playerUnit.applyPosition(readIntArray(ds));
			this.displayMode = ds.readInt();
			// Saved events take the place of the level's own.
			this.events.removeAllElements();
			for (int i = ds.readShort(); i > 0; --i) {
				final ScheduledEvent e = new ScheduledEvent();
				e.readFrom(ds);
				// A running event starts again, as what it set on the field is not saved.
				e.started = false;
				this.events.addElement(e);
			}
		} catch (Exception ex) {
			// No save yet: the level's own start stands.
		}
		// Runs even when there is no save, so the clock fields match the level's starting time.
		GameCore.hour = hourOf(this.gameTime);
		GameCore.minute = minuteOf(this.gameTime);
	}
}
