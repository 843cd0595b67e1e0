/*
 * Checks event rows, unit commands and the mini games that are open while the fair runs, on one
 * game from Play.start. Setup keeps only the fair, found by eventAt with item id 1. Each test
 * starts at 8:30 with the fair restarted from 8:00, the player at tile (4, 4), the robot (group
 * 63) reset to team 0, and the plant (group 64) put back if an earlier test killed it.
 * postEventNow(-1, row, arg, 0) posts a trigger row, and the tests give it a frame to act. The
 * bracketed numbers in the comments are the unit commands each row reaches.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class EventTest {
	static GameCore g;
	static GameUnit player;
	static GameUnit robot;
	static GameUnit plant;

	@BeforeClass
	public static void start() throws Exception {
		g = Play.start();
		player = g.playerUnit;
		robot = g.findUnit(63);
		plant = g.findUnit(64);
		// Only the fair stays: while it runs the mini games are open.
		final ScheduledEvent fair = g.eventAt(1);
		g.events.removeAllElements();
		g.events.addElement(fair);
	}

	@Before
	public void morningOfTheFair() {
		// Away from every target.
		player.applyPosition(new int[] { GameCore.tileToX(4, 4), GameCore.tileToY(4, 4), 0 });
		while (GameCore.screenState != 0) {
			Play.press(-5);
		}
		final ScheduledEvent fair = g.eventAt(1);
		g.events.removeAllElements();
		g.events.addElement(fair);
		g.gameTime = 8 * GameCore.HOUR + 30 * GameCore.MINUTE;
		// Clearing started with the clock past 8:00 lets the fair's start run again in the next
		// frames.
		fair.started = false;
		fair.startTime = 8 * GameCore.HOUR;
		Play.frames(3);
		// What earlier commands left on the robot and the plant.
		robot.applyCommand(15, 0, 0);
		robot.applyCommand(7, 1, 0);
		robot.team = 0;
		// globalCooldown is static, so it would carry from one test to the next unless cleared
		// here.
		GameUnit.globalCooldown = 0;
		if (!g.units.contains(plant)) {
			// A dead plant has left g.units; init, state 1 and a zero blinkPeriod bring it back
			// alive and not blinking.
			plant.init(plant.unitType, plant.index);
			plant.setState(1);
			plant.blinkPeriod = 0;
			g.units.addElement(plant);
		}
	}

	@Test
	public void aDelayedEventFiresOnlyWhenDue() {
		// Command 14 sets team 3 after a 1000 delay: not yet after 19 frames, done by 21.
		g.postEvent(1000, robot.index, 14, 3, 0);
		Play.frames(19);
		assertEquals(0, robot.team);
		Play.frames(2);
		assertEquals(3, robot.team);
	}

	@Test
	public void eventZeroRemovesAUnit() {
		final GameUnit summon = g.findUnit(40);
		// Row 0 takes the unit's index as its argument.
		g.postEventNow(-1, 0, summon.index, 0);
		Play.frames(1);
		assertFalse(g.units.contains(summon));
		// Put back because g.units is shared with the other tests.
		g.units.addElement(summon);
	}

	@Test
	public void triggerRowsReachEveryCommand() {
		final GameUnit door = g.findUnit(62);
		// 26: the door opens (1) and shuts.
		g.postEventNow(-1, 26, 0, 0);
		Play.frames(10);
		// Half open, the halves draw apart.
		Play.render();
		Play.frames(30);
		// Opening counts elapsed up to 1000 within 40 frames; row 26 with 1 runs it back to 0.
		assertEquals(1000, door.elapsed);
		g.postEventNow(-1, 26, 1, 0);
		Play.frames(40);
		assertEquals(0, door.elapsed);
		// 113 hides (5) and 114 shows (6) and blinks (2) the robot for two seconds.
		g.postEventNow(-1, 113, 0, 0);
		Play.frames(1);
		// Flag 0x10 is the hidden state that rows 113 and 114 set and clear.
		assertTrue(robot.hasFlag(0x10));
		g.postEventNow(-1, 114, 0, 0);
		Play.frames(1);
		assertFalse(robot.hasFlag(0x10));
		// Blinking at period 200 lasts two seconds, over after 41 more frames.
		assertEquals(200, robot.blinkPeriod);
		Play.frames(41);
		assertEquals(0, robot.blinkPeriod);
		// 86: state (7) and heading (9); 46 locks (15) it so a state no longer changes.
		g.postEventNow(-1, 86, 1, 0);
		Play.frames(1);
		assertEquals(3, robot.getActiveState());
		assertEquals(2 * 51472, robot.heading);
		g.postEventNow(-1, 46, 0, 0);
		g.postEventNow(-1, 86, 0, 0);
		Play.frames(1);
		// Under the lock, row 86 with 0 leaves state 3. After 101 frames the lock no longer holds
		// and state 1 is set.
		assertEquals(3, robot.getActiveState());
		Play.frames(101);
		g.postEventNow(-1, 86, 0, 0);
		Play.frames(1);
		assertEquals(1, robot.getActiveState());
		// 82: walk to a tile (8).
		g.postEventNow(-1, 82, 1, 0);
		Play.frames(2);
		assertNotNull(robot.waypoints);
		// The second point of the robot's path is tile (20, 6).
		assertEquals(GameCore.tileToX(20, 6), robot.waypoints[1][0]);
		// 84: place (13) and stop (16); then a new definition (12) and team (14).
		g.postEventNow(-1, 84, 0, 0);
		Play.frames(1);
		assertNull(robot.waypoints);
		assertEquals(GameCore.tileToX(20, 4), robot.pos[0]);
		assertEquals(GameCore.tileToY(20, 4), robot.pos[1]);
		// Row 84 with 1 swaps the definition. It is put back by hand so later tests see the
		// robot's own unitType.
		final UnitDef before = robot.unitType;
		g.postEventNow(-1, 84, 1, 0);
		Play.frames(1);
		assertNotSame(before, robot.unitType);
		assertEquals(1, robot.team);
		robot.unitType = before;
		Play.frames(101);
	}

	@Test
	public void aUnitDiesBlinksAndIsGone() {
		g.postEventNow(-1, 82, 0, 0);
		Play.frames(1);
		// Row 82 with 0 kills the plant: health 0 and state 23, blinking at period 100 after 21
		// frames, removed 20 frames later.
		assertEquals(0, plant.health);
		assertEquals(23, plant.getActiveState());
		Play.frames(21);
		assertEquals(100, plant.blinkPeriod);
		Play.frames(20);
		assertFalse(g.units.contains(plant));
	}

	@Test
	public void thePatrollerWalksPausesAndLeavesAfterTwoMinutes() {
		final GameUnit cid = g.findUnit(60);
		assertEquals(3, cid.spriteIndex);
		// The sprite table entry for the patroller's sprite 3 holds the packed value 3 << 8 | 2.
		assertEquals(3 << 8 | 2, g.spriteTable[cid.spriteIndex][2]);
		boolean walked = false;
		boolean paused = false;
		for (int i = 0; i < 600; ++i) {
			// pos[0] + pos[1] stands for the position. walked is set by a state 2 frame that
			// changes it, paused by a later state 1 frame that doesn't.
			final int x = cid.pos[0] + cid.pos[1];
			Play.frames(1);
			walked |= cid.getActiveState() == 2 && cid.pos[0] + cid.pos[1] != x;
			paused |= walked && cid.getActiveState() == 1 && cid.pos[0] + cid.pos[1] == x;
		}
		assertTrue(walked && paused);
		// Before two minutes of age it never picks the exit row.
		assertTrue(g.units.contains(cid));
		// An age of 120000, two minutes, makes the exit row possible; up to 20000 frames are
		// allowed for it to leave.
		cid.ageMs = 120000;
		for (int i = 0; i < 20000 && g.units.contains(cid); ++i) {
			Play.frames(1);
		}
		assertFalse(g.units.contains(cid));
	}

	@Test
	public void theGuardIsAlertedAndBooksATurnAtNight() {
		final GameUnit guard = g.findUnit(61);
		// 20 * 2048 left of the guard is near enough to alert it: flag 8 and state 17.
		player.applyPosition(new int[] { guard.pos[0] - 20 * 2048, guard.pos[1], 0 });
		Play.frames(2);
		assertTrue(guard.hasFlag(8));
		assertEquals(17, guard.getActiveState());
		// rankNames is indexed by the definition's mode.
		assertEquals("Guard", g.rankNames[guard.unitType.mode]);
		// By day FIRE does nothing.
		Play.fire();
		assertFalse(g.isDialogOpen());
		g.gameTime = 22 * GameCore.HOUR;
		Play.frames(1);
		// With no event chosen in the schedule, dialog 1 asks for one.
		g.selectedId = 0;
		Play.fire();
		assertTrue(g.isDialogOpen());
		Play.press(-5);
		g.selectedId = 1;
		Play.frames(3);
		Play.fire();
		final ScheduledEvent turn = (ScheduledEvent) g.events.lastElement();
		assertEquals(5, turn.slot);
		assertEquals(5, turn.subtype);
		assertTrue(turn.enabled);
		// Booked at 22:00 with item 1 selected, the turn is an enabled event of slot and subtype 5
		// starting at 23:00.
		assertEquals(23 * GameCore.HOUR, turn.startTime);
		Play.press(-5);
		Play.frames(3);
		// A second turn within two hours is refused with dialog 19.
		Play.fire();
		assertTrue(g.isDialogOpen());
		assertEquals(g.events.lastElement(), turn);
		Play.press(-5);
		guard.setGuard(false);
	}

	@Test
	public void rollIsWonByTappingUp() {
		// The fair's running sets lockFlag; starting a mini game clears it.
		assertTrue(g.lockFlag);
		Play.besideUnit(36);
		// Standing at it does not start it: FIRE does.
		assertEquals(0, player.phase);
		assertTrue(g.lockFlag);
		Play.fire();
		assertTrue(player.phase > 0);
		assertFalse(g.lockFlag);
		// Each try renders and taps up. Up to 40 taps are allowed for the phase to end.
		for (int i = 0; i < 40 && player.phase != 0; ++i) {
			Play.render();
			Play.press(-1);
		}
		assertEquals(0, player.phase);
		Play.frames(1);
		// Event 86 with 1 makes the robot glad.
		assertEquals(3, robot.getActiveState());
	}

	@Test
	public void rollbackRunsToItsEnd() {
		Play.besideUnit(37);
		Play.fire();
		Play.untilDone(100);
		Play.frames(1);
		assertEquals(3, robot.getActiveState());
	}

	@Test
	public void theMiniGamesAreClosedWithoutTheFair() {
		// With lockFlag cleared, as once the fair ends, and started set, unit 36 is no longer
		// offered as a target.
		g.eventAt(1).started = true;
		g.lockFlag = false;
		Play.besideUnit(36);
		assertNull(player.target);
	}

	@Test
	public void balanceIsWonBySteeringAndLostWithout() {
		Play.besideUnit(38);
		Play.fire();
		for (int i = 0; i < 200 && player.phase != 0; ++i) {
			// Steers with -3 while elapsed is above 500 and with -4 below.
			Play.press(player.elapsed > 500 ? -3 : -4);
			Play.render();
		}
		Play.frames(2);
		// Event 82 with 1 walks the robot off.
		assertNotNull(robot.waypoints);
		// Row 84 with 0 brings the robot back. started = false and 45 frames let the fair start
		// again before the losing run.
		g.postEventNow(-1, 84, 0, 0);
		g.eventAt(1).started = false;
		Play.frames(45);
		Play.besideUnit(38);
		Play.fire();
		Play.untilDone(200);
		Play.frames(2);
		// Event 82 with 0 kills the plant.
		assertEquals(0, plant.health);
	}

	@Test
	public void theRopeIsWonBySwingingAndLostByGoingBack() {
		final GameUnit rope = g.findUnit(39);
		Play.besideUnit(39);
		Play.fire();
		assertSame(player, rope.target);
		final UnitDef before = robot.unitType;
		// The arrow that lights is held until the other one lights.
		int held = 0;
		for (int i = 0; i < 400 && player.phase != 0; ++i) {
			// The key to hold is -3 when keyMap gives 2 for the rope's forward key, else -4. The
			// held key is released before the other is pressed, so only one is ever down.
			final int key = GameCore.keyMap[rope.forwardKey()] == 2 ? -3 : -4;
			if (key != held) {
				g.keyReleased(held);
				g.keyPressed(key);
				held = key;
			}
			Play.frames(1);
			Play.render();
		}
		g.keyReleased(held);
		assertEquals(0, player.phase);
		assertNull(rope.target);
		Play.frames(1);
		assertNotSame(before, robot.unitType);
		robot.unitType = before;
		// Again, and back (-6) gives it up: event 84 with 0 puts the robot back.
		g.eventAt(1).started = false;
		Play.frames(45);
		// Moves the robot away so the check below sees row 84 put it back at tile (20, 4).
		robot.setPosition(0, 0, 0);
		Play.besideUnit(39);
		Play.fire();
		Play.frames(1);
		// While the rope runs the second soft key reads Back; after giving up it reads Use again.
		assertEquals("Back", g.softLabels[1]);
		Play.press(-6);
		Play.frames(2);
		assertEquals(0, player.phase);
		assertEquals("Use", g.softLabels[1]);
		assertEquals(GameCore.tileToX(20, 4), robot.pos[0]);
	}

	@Test
	public void summonAndWaitRoundShowTheirDialogs() {
		// Summon (40) and wait round (54) each open a dialog, and closing it with -5 ends the
		// phase.
		Play.besideUnit(40);
		Play.fire();
		assertTrue(g.isDialogOpen());
		Play.press(-5);
		Play.frames(3);
		assertEquals(0, player.phase);
		Play.besideUnit(54);
		Play.fire();
		assertTrue(g.isDialogOpen());
		Play.press(-5);
		Play.frames(3);
		assertEquals(0, player.phase);
	}

	@Test
	public void aFinishedMiniGameHoldsSummonForTwoSeconds() {
		Play.besideUnit(37);
		Play.fire();
		Play.untilDone(100);
		final GameUnit summon = Play.besideUnit(40);
		// Just after a finished mini game, summon is not taken as a target; 40 frames later it is.
		assertNull(player.target);
		Play.frames(40);
		assertSame(summon, player.target);
	}

	@Test
	public void theLiftMovesToItsFloor() {
		final GameUnit lift = Play.besideUnit(55);
		Play.fire();
		Play.frames(2);
		// FIRE at the lift moves the game to floor 1 and ends the phase. On that floor a second
		// FIRE removes the lift, which is re-added for other tests.
		assertEquals(1, g.currentFloor);
		assertEquals(0, player.phase);
		// On its own floor already, the lift is taken away.
		Play.frames(3);
		Play.fire();
		Play.frames(2);
		assertFalse(g.units.contains(lift));
		g.units.addElement(lift);
	}
}
