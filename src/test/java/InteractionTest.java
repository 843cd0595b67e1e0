/*
 * Checks the activities the player starts by FIRE at a target, on one game from Play.start with
 * the schedule emptied; each test begins with money 500 at 10:00. activity() stands beside a unit
 * of a group, fires, waits for the phase to end and returns the game minutes spent. The tests
 * check what each activity changes: attributes, money, flags, position, the clock, dialogs and the
 * talk panel. One test checks that Bitmap reads an 8 bit indexed BMP with palette entries above
 * 127.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class InteractionTest {
	static GameCore g;
	static GameUnit player;

	@BeforeClass
	public static void start() throws Exception {
		g = Play.start();
		player = g.playerUnit;
		// The calendar's own messages would stop the field; its tests are elsewhere.
		g.events.removeAllElements();
	}

	@Before
	public void money() {
		g.money = 500;
		g.gameTime = 10 * GameCore.HOUR;
	}

	/** FIRE at a target of the group runs its activity; returns the game minutes it took. */
	static long activity(final int group) {
		final GameUnit t = Play.besideUnit(group);
		assertSame(t, player.target);
		final long before = g.gameTime;
		Play.fire();
		assertTrue(player.phase > 0);
		assertFalse(g.isIdle());
		Play.untilDone(400);
		assertEquals(0, player.phase);
		assertTrue(g.isIdle());
		// Whole game minutes, rounded down.
		return (g.gameTime - before) / GameCore.MINUTE;
	}

	@Test
	public void hidingPaysGainsAndSpendsItsTime() {
		final int fun = g.attributes[1];
		final int charm = g.attributes[3];
		final long minutes = activity(4);
		assertEquals(fun + 5, g.attributes[1]);
		assertEquals(charm + 2, g.attributes[3]);
		// 30 game minutes over two seconds, plus the frames around them at 60 times real time.
		assertEquals(30, minutes, 3);
	}

	@Test
	public void hoppingHidesThePlayerWhileItsEffectRuns() {
		final GameUnit t = Play.besideUnit(5);
		Play.fire();
		Play.frames(2);
		assertTrue(player.hasFlag(0x10));
		assertEquals(6, t.getActiveState());
		Play.untilDone(400);
		assertFalse(player.hasFlag(0x10));
		// Hopping costs 5 of the 500, and leaves the player with ability 1.
		assertEquals(495, g.money);
		assertTrue(player.hasAbility(1));
	}

	@Test
	public void aModifierRaisesTheGain() {
		// With modifier 4 at 100 the skill gain is 2. It is cleared right after so later tests see
		// the plain gain.
		g.modifiers[4] = 100;
		final int skill = g.attributes[4];
		activity(7);
		g.modifiers[4] = 0;
		assertEquals(skill + 2, g.attributes[4]);
	}

	@Test
	public void jumpingWalksTheTargetsPath() {
		final GameUnit t = Play.besideUnit(8);
		Play.fire();
		Play.untilDone(400);
		// The player ends on the target's second waypoint, and the jump costs 10.
		assertEquals(t.waypoints[1][0], player.pos[0]);
		assertEquals(t.waypoints[1][1], player.pos[1]);
		assertEquals(490, g.money);
	}

	@Test
	public void delivering() {
		final GameUnit t = Play.besideUnit(9);
		Play.fire();
		Play.frames(2);
		// Within two frames the player is on the path's second point. At the end it is on the
		// third, and the crate (group 1) has gained ability 1.
		assertEquals(t.waypoints[1][0], player.pos[0]);
		assertFalse(g.findUnit(1).hasAbility(1));
		Play.untilDone(400);
		assertEquals(t.waypoints[2][0], player.pos[0]);
		assertTrue(g.findUnit(1).hasAbility(1));
	}

	@Test
	public void dispatchingNeedsTheItem() {
		final int mail = g.attributes[5];
		Play.besideUnit(47);
		Play.fire();
		Play.frames(1);
		// The dialog opens first; the second FIRE closes it and the activity then adds 1 to
		// attribute 5.
		assertTrue(g.isDialogOpen());
		Play.fire();
		assertFalse(g.isDialogOpen());
		Play.untilDone(400);
		assertEquals(mail + 1, g.attributes[5]);
	}

	@Test
	public void sleepingRunsTheClockTo9() {
		// From 22:17 sleep runs a cutscene, during which the game isn't ready, and ends with the
		// clock within a minute of 9:00.
		g.gameTime = 22 * GameCore.HOUR + 17 * GameCore.MINUTE;
		Play.besideUnit(6);
		Play.fire();
		Play.frames(12);
		assertTrue(g.cutsceneActive);
		assertFalse(g.isReady());
		Play.untilDone(400);
		assertFalse(g.cutsceneActive);
		assertEquals(9, GameCore.hour);
		assertEquals(0, GameCore.minute, 1);
	}

	@Test
	public void aRideCarriesThePlayerAndIsPaidAtItsEnd() {
		final GameUnit t = Play.besideUnit(10);
		final int[] at = { player.pos[0], player.pos[1] };
		Play.fire();
		Play.frames(1);
		// After one frame the player rides at the third waypoint in state 28. The fare of 20 is
		// taken only at the end, back where the ride started.
		assertEquals(t.waypoints[2][0], player.pos[0]);
		assertEquals(28, player.getActiveState());
		assertEquals(500, g.money);
		Play.untilDone(400);
		assertEquals(480, g.money);
		assertArrayEquals(at, new int[] { player.pos[0], player.pos[1] });
	}

	@Test
	public void aChoiceRunsTheChosenRow() {
		final int[] before = g.attributes.clone();
		Play.besideUnit(90);
		Play.fire();
		Play.frames(1);
		assertTrue(g.isDialogOpen());
		// -2 moves the choice down to the second row.
		g.keyPressed(-2);
		g.keyReleased(-2);
		Play.fire();
		Play.untilDone(400);
		// The second choice raises attribute 1 by 3.
		assertEquals(before[1] + 3, g.attributes[1]);
		assertEquals(before[3], g.attributes[3]);
	}

	@Test
	public void talkingRunsThroughThePersonsLines() {
		final GameUnit ann = Play.besideUnit(23);
		Play.fire();
		assertTrue(player.phase > 0);
		// The panel shows her portrait in her palette's skin colour.
		final int[] px = new int[1];
		Play.render().getRGB(px, 0, 1, 26, 256, 1, 1);
		assertEquals(0xf0c090, px[0] & 0xffffff);
		Play.fire();
		Play.fire();
		assertTrue(player.phase > 0);
		Play.fire();
		Play.frames(1);
		assertEquals(0, player.phase);
		// The person just talked to is not taken again while the player stands by.
		assertEquals(ann.index, g.pendingId);
		Play.frames(2);
		assertNotSame(ann, player.target);
	}

	@Test
	public void aBitmapDrawsPaletteEntriesPast127() throws Exception {
		// Entry 200 is a colour, entry 250 the transparent magenta.
		final byte[] r = new byte[256], gr = new byte[256], b = new byte[256];
		r[200] = 0x12;
		gr[200] = 0x34;
		b[200] = 0x56;
		r[250] = b[250] = (byte) 255;
		final java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(8, 1,
				java.awt.image.BufferedImage.TYPE_BYTE_INDEXED,
				new java.awt.image.IndexColorModel(8, 256, r, gr, b));
		// The row alternates entry 200 and entry 250. As Java bytes both are negative, which is
		// why they are chosen.
		img.getRaster().setSamples(0, 0, 8, 1, 0, new int[] { 200, 250, 200, 250, 200, 250, 200, 250 });
		final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "bmp", out);
		final Bitmap bmp = Bitmap.load(new java.io.DataInputStream(
				new java.io.ByteArrayInputStream(out.toByteArray())));
		final int[] px = new int[8];
		bmp.draw(px, 8, 0, 0, 8, 1, 0, 0, null);
		// The colour comes out as opaque ARGB and the magenta as 0.
		assertArrayEquals(new int[] { 0xff123456, 0, 0xff123456, 0, 0xff123456, 0, 0xff123456, 0 }, px);
	}

	@Test
	public void restingWaitsAGameHour() {
		Play.besideUnit(44);
		final long before = g.gameTime;
		Play.fire();
		assertFalse(g.isIdle());
		// Resting spends about 60 game minutes within 40 frames.
		Play.frames(40);
		assertTrue(g.isIdle());
		assertEquals(60, (g.gameTime - before) / GameCore.MINUTE, 3);
	}

	@Test
	public void anActivityIsRefusedWithoutMoney() {
		g.money = 2;
		Play.besideUnit(5);
		Play.fire();
		Play.frames(1);
		// Without enough money the activity doesn't start: money stays 2 and message state 5
		// opens, which key 53 closes.
		assertEquals(0, player.phase);
		assertEquals(5, GameCore.screenState);
		assertEquals(2, g.money);
		g.keyPressed(53);
		g.keyReleased(53);
		assertEquals(0, GameCore.screenState);
	}
}
