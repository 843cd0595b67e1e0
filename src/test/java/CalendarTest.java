/*
 * Checks the in-game calendar on one shared game from Play.start: courses, tasks, bonus and visit
 * events, repeating events, the schedule list, date and clock formatting, the menu, save and load,
 * message timeouts and pausing. start() copies the level's events into level before any test
 * replaces g.events, so tests can rebuild the schedule from it. only() gives a separate copy of
 * one event as the whole schedule. Each test begins on the field (screenState 0) with the player
 * at tile (4, 4). until() then drives frames by game clock.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class CalendarTest {
	static GameCore g;
	/**
	 * The level's starting events, kept because tests empty or replace g.events;
	 * saveAndLoadRoundTrip and the schedule test put them all back in this order.
	 */
	static ScheduledEvent[] level;

	@BeforeClass
	public static void start() throws Exception {
		g = Play.start();
		level = new ScheduledEvent[g.events.size()];
		for (int i = 0; i < level.length; ++i) {
			level[i] = (ScheduledEvent) g.events.elementAt(i);
		}
	}

	@Before
	public void field() {
		// Closes whatever message or dialog an earlier test left open by pressing -5 until the
		// field state 0 is back.
		while (GameCore.screenState != 0) {
			Play.press(-5);
		}
		// Back on tile (4, 4), so the last test's position can't leave a target in reach.
		g.playerUnit.applyPosition(new int[] { GameCore.tileToX(4, 4), GameCore.tileToY(4, 4), 0 });
	}

	/** A fresh copy of the level's event with that item, alone in the schedule. */
	static ScheduledEvent only(final int itemId) throws Exception {
		// Writing the matching event out and reading it back yields a new ScheduledEvent object,
		// so what the test or the game does to it leaves level[i] as it was.
		final ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < level.length; ++i) {
			if (level[i].itemId == itemId) {
				level[i].writeTo(new DataOutputStream(b));
			}
		}
		final ScheduledEvent e = new ScheduledEvent();
		e.readFrom(new DataInputStream(new ByteArrayInputStream(b.toByteArray())));
		// The schedule then holds this event alone, so no other event's message, pay or modifiers
		// can mix in.
		g.events.removeAllElements();
		g.events.addElement(e);
		return e;
	}

	/** Runs the field until the clock has passed h:m. */
	static void until(final int h, final int m) {
		// The target in game time units; until(9, 1) stops on the first frame whose gameTime is
		// past 9:01.
		final long t = h * GameCore.HOUR + m * GameCore.MINUTE;
		// Also stops as soon as screenState leaves 0, so when an ending event opens its message
		// the call returns with that screen still up.
		while (g.gameTime <= t && GameCore.screenState == 0) {
			Play.frames(1);
		}
	}

	@Test
	public void aCourseEndsWithItsMessageAndPays() throws Exception {
		only(3);
		// Starting two minutes before the course's hour lets frames run through its start.
		g.gameTime = 8 * GameCore.HOUR + 58 * GameCore.MINUTE;
		until(9, 1);
		// During the course its item is the running command.
		assertEquals(3, g.commandItemId);
		final int money = g.money;
		// By 10:01 the course has ended: message screen 5 is up, the command is cleared, 10 was
		// paid and the event left the schedule.
		until(10, 1);
		assertEquals(5, GameCore.screenState);
		assertEquals(0, g.commandItemId);
		assertEquals(money + 10, g.money);
		assertEquals(0, g.events.size());
		// The message waits for a key.
		Play.frames(100);
		assertEquals(5, GameCore.screenState);
		// Key 52 closes the message and returns to the field.
		Play.press(52);
		assertEquals(0, GameCore.screenState);
	}

	@Test
	public void aTaskPaysForItsHoursWithAMessage() throws Exception {
		only(4);
		g.gameTime = 9 * GameCore.HOUR + 58 * GameCore.MINUTE;
		final int money = g.money;
		until(12, 1);
		assertEquals(0, g.taskItemId);
		assertEquals(5, GameCore.screenState);
		// The task pays 10 for each of its two hours, so 20 in all.
		assertEquals(money + 2 * 10, g.money);
	}

	@Test
	public void aBonusEventRaisesThenClearsTheModifiers() throws Exception {
		final ScheduledEvent e = only(5);
		g.gameTime = 10 * GameCore.HOUR + 58 * GameCore.MINUTE;
		until(11, 1);
		// While the bonus runs, modifiers 0 and 4 are 100 and modifier 5 stays 0; after its hour
		// all are cleared and the event is gone.
		assertEquals(100, g.modifiers[0]);
		assertEquals(100, g.modifiers[4]);
		assertEquals(0, g.modifiers[5]);
		until(12, 1);
		assertEquals(0, g.modifiers[0]);
		assertFalse(g.events.contains(e));
	}

	@Test
	public void aVisitPlacesItsPersonToTalkToThenTakesThemAway() throws Exception {
		only(2);
		g.gameTime = 11 * GameCore.HOUR + 58 * GameCore.MINUTE;
		until(12, 1);
		GameUnit dee = null;
		for (int i = 0; i < g.units.size(); ++i) {
			final GameUnit u = (GameUnit) g.units.elementAt(i);
			if (u.spriteIndex == 4) {
				dee = u;
			}
		}
		assertNotNull(dee);
		assertEquals(2, g.activeItemId);
		// She stands there to be talked to, and no patroller is handed her.
		assertFalse(g.isLocked(4));
		assertEquals(-1, g.rangeFor(25));
		assertEquals(GameCore.tileToX(7, 10), dee.pos[0]);
		// Puts the player 10 * 2048 to her left in x on the same y, near enough that frames make
		// her the target.
		g.playerUnit.applyPosition(new int[] { dee.pos[0] - 10 * 2048, dee.pos[1], 0 });
		g.resetCamera();
		Play.frames(3);
		assertSame(dee, g.playerUnit.target);
		Play.fire();
		Play.frames(20);
		// Her portrait in her palette's skin colour, and her line in white beside it.
		final javax.microedition.lcdui.Image shot = Play.render();
		// Reads one pixel at (26, 256) for the portrait, then a 180 by 24 strip at (48, 238) that
		// must hold a white pixel.
		final int[] px = new int[180 * 24];
		shot.getRGB(px, 0, 180, 26, 256, 1, 1);
		assertEquals(0xf0c090, px[0] & 0xffffff);
		shot.getRGB(px, 0, 180, 48, 238, 180, 24);
		boolean text = false;
		for (int i = 0; i < px.length; ++i) {
			text |= (px[i] & 0xffffff) == 0xffffff;
		}
		assertTrue(text);
		// After the talk ends and the clock passes 14:01, the visit's end removes her and leaves
		// sprite 4 unlocked.
		Play.fire();
		Play.untilDone(10);
		until(14, 1);
		assertFalse(g.units.contains(dee));
		assertFalse(g.isLocked(4));
	}

	@Test
	public void aRepeatingEventMovesOnADay() throws Exception {
		final ScheduledEvent fair = only(1);
		g.gameTime = 7 * GameCore.HOUR + 58 * GameCore.MINUTE;
		until(8, 1);
		// lockFlag is set while the fair runs. At its end it stays in the schedule with startTime
		// moved by one DAY to 8:00 the next day.
		assertTrue(g.lockFlag);
		until(20, 1);
		assertFalse(g.lockFlag);
		assertTrue(g.events.contains(fair));
		assertEquals(GameCore.DAY + 8 * GameCore.HOUR, fair.startTime);
	}

	@Test
	public void theScheduleListsTheShownEventsAndMovesTheSelection() throws Exception {
		// Restores every level event, in order, before listing them.
		g.events.removeAllElements();
		for (int i = 0; i < level.length; ++i) {
			g.events.addElement(level[i]);
		}
		g.selectedId = 0;
		// The "0" spot on the bar, as key 0.
		g.pointerPressed(190, 310);
		// State 41 is the schedule list. selectedId holds an item id with 0 for none, so -2 goes 0
		// to 1 to 2, then -1 goes back to 1 and from 1 wraps to 4.
		assertEquals(41, GameCore.gameState);
		Play.press(-2);
		assertEquals(1, g.selectedId);
		Play.press(-2);
		assertEquals(2, g.selectedId);
		Play.press(-1);
		Play.press(-1);
		// Up from the first wraps to the last shown: the bonus event (type 6) is not shown.
		assertEquals(4, g.selectedId);
		assertEquals("Fair 1/1 08:00-20:00", level[0].format());
		assertEquals("Work for Ann, the neighbour: 1/1 10:00-12:00", level[3].format());
		// An event with a person and no slot text formats all the same.
		final ScheduledEvent visit = new ScheduledEvent();
		visit.spriteIndex = 4;
		visit.titleIndex = 193;
		assertTrue(visit.format().startsWith("Visit of Dee: 1/1 "));
		// Key 48 leaves the list for the field state 40.
		Play.press(48);
		assertEquals(40, GameCore.gameState);
	}

	@Test
	public void datesAndTimesFormatInBothClockModes() {
		// Months have 30 days: day 30 of month 1, then day 1 of month 2.
		final long d30 = 29 * GameCore.DAY + 23 * GameCore.HOUR + 59 * GameCore.MINUTE;
		assertEquals("30/1", g.formatDateTime(GameCore.dayOf(d30), GameCore.monthOf(d30), -1, -1));
		final long next = d30 + GameCore.MINUTE;
		assertEquals("1/2", g.formatDateTime(GameCore.dayOf(next), GameCore.monthOf(next), -1, -1));
		final ScheduledEvent e = new ScheduledEvent();
		e.startTime = d30 - GameCore.HOUR;
		e.duration = GameCore.HOUR + GameCore.MINUTE;
		// Start is 22:59 on 30/1 and duration 1 h 1 min, so getArg(12) gives the end date 1/2
		// while getArg(3) gives the start date 30/1.
		assertEquals("1/2", e.getArg(12));
		assertEquals("30/1", e.getArg(3));
		// Passing -1 for day and month gives only the time; -1 for hour and minute gives only the
		// date.
		assertEquals("13:05", g.formatDateTime(-1, -1, 13, 5));
		// The menu's second entry switches to the 12 hour clock.
		menu(1);
		assertEquals(1, g.getDisplayMode());
		// In 12 hour mode hour 13 shows as 01 pm and hour 0 as 12 am. Choosing the entry again
		// switches back.
		assertEquals("01:05 pm", g.formatDateTime(-1, -1, 13, 5));
		assertEquals("12:00 am", g.formatDateTime(-1, -1, 0, 0));
		menu(1);
		assertEquals(0, g.getDisplayMode());
	}

	/** Opens the menu (soft key -7) and chooses entry n. */
	static void menu(final int n) {
		Play.press(-7);
		assertTrue(g.isDialogOpen());
		// Each -2 moves down one menu entry before -5 chooses it.
		for (int i = 0; i < n; ++i) {
			Play.press(-2);
		}
		Play.press(-5);
	}

	@Test
	public void theMenuTurnsSoundOffAndOn() {
		assertTrue(GameCanvas.isSoundOn());
		menu(0);
		assertFalse(GameCanvas.isSoundOn());
		menu(0);
		assertTrue(GameCanvas.isSoundOn());
	}

	@Test
	public void saveAndLoadRoundTrip() throws Exception {
		g.events.removeAllElements();
		for (int i = 0; i < level.length; ++i) {
			g.events.addElement(level[i]);
		}
		// Marks an event as running so the load can be seen to clear the flag. It is reset at the
		// end because level is shared with other tests.
		level[1].started = true;
		g.money = 321;
		g.attributes[7] = 9;
		g.gameTime = 3 * GameCore.DAY + 7 * GameCore.HOUR;
		// The third entry saves and opens message state 5, which -5 closes.
		menu(2);
		assertEquals(5, GameCore.screenState);
		Play.press(-5);
		// Cloned, since pos is overwritten below.
		final int[] at = g.playerUnit.pos.clone();
		g.money = 0;
		g.attributes[7] = 0;
		g.gameTime = 0;
		g.events.removeAllElements();
		g.playerUnit.applyPosition(new int[] { 0, 0, 0 });
		// Every value reset above must come back from the save.
		g.loadGame();
		assertEquals(321, g.money);
		assertEquals(9, g.attributes[7]);
		assertEquals(3 * GameCore.DAY + 7 * GameCore.HOUR, g.gameTime);
		assertArrayEquals(at, g.playerUnit.pos);
		assertEquals(level.length, g.events.size());
		for (int i = 0; i < level.length; ++i) {
			final ScheduledEvent a = level[i];
			final ScheduledEvent b = (ScheduledEvent) g.events.elementAt(i);
			assertEquals(a.itemId, b.itemId);
			assertEquals(a.startTime, b.startTime);
			assertEquals(a.titleIndex, b.titleIndex);
			assertEquals(a.format(), b.format());
		}
		// A running event runs again from the start.
		assertFalse(((ScheduledEvent) g.events.elementAt(1)).started);
		level[1].started = false;
	}

	@Test
	public void aMessageClosesByItselfAtItsTimeout() {
		// The message gets a 1000 timeout: still open after 19 frames, closed after 21.
		g.showMessage(0, 10, 11, -1);
		g.setState(5, -1, 0, 1000);
		g.refreshState();
		Play.frames(19);
		assertEquals(5, GameCore.screenState);
		Play.frames(2);
		assertEquals(0, GameCore.screenState);
	}

	@Test
	public void hidingTheGamePausesItAndShowingResumes() {
		// hideNotify suspends and showNotify resumes. The closing suspend() leaves the game
		// suspended after this test.
		g.hideNotify();
		assertTrue(g.suspended);
		g.showNotify();
		assertFalse(g.suspended);
		g.suspend();
	}
}
