/*
 * Checks walking on the field in one game from Play.start: the start state, the direction of each
 * walking key, the walk animation, the camera and stops at a crate and walls. Each test begins
 * with the player at tile (4, 4) and the camera reset.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class FieldTest {
	static GameCore g;
	static GameUnit player;

	@BeforeClass
	public static void start() throws Exception {
		g = Play.start();
		player = g.playerUnit;
	}

	@Before
	public void home() {
		player.applyPosition(new int[] { GameCore.tileToX(4, 4), GameCore.tileToY(4, 4), 0 });
		g.resetCamera();
	}

	/** Holds a key for n frames and returns the screen step of the player, camera left out. */
	static int[] walk(final int key, final int n) {
		// The sum and difference of the map coordinates serve as screen x and y, so returning
		// their changes leaves the camera out.
		final int x = player.pos[0] + player.pos[1];
		final int y = player.pos[1] - player.pos[0];
		g.keyPressed(key);
		Play.frames(n);
		g.keyReleased(key);
		return new int[] { player.pos[0] + player.pos[1] - x, player.pos[1] - player.pos[0] - y };
	}

	@Test
	public void theStartReachesTheFieldWithThePlayerOnIt() {
		assertEquals(40, GameCore.gameState);
		assertEquals(3, GameCore.splashStep);
		assertEquals(35, player.unitType.group);
		assertSame(player, g.units.elementAt(0));
		assertNull(g.findBlocker(player.pos[0], player.pos[1], player.unitType.radius, true, true,
				player, -1, 2));
		// The camera centres the player.
		assertEquals(GameCanvas.halfWidth, GameCore.xOf(player.pos) - GameCore.camX);
	}

	@Test
	public void keysWalkThePlayerAcrossTheScreenWithItsWalkAnimation() {
		// Each number key is paired with the arrow key that must move the same way.
		final int[][] keys = { { 50, -1 }, { 56, -2 }, { 52, -3 }, { 54, -4 } };
		for (int i = 0; i < keys.length; ++i) {
			for (int k = 0; k < 2; ++k) {
				home();
				final int[] d = walk(keys[i][k], 4);
				// 2 up, 8 down, 4 left, 6 right, and the arrows alike.
				final int[] want = { 0, -1, 0, 1, -1, 0, 1, 0 };
				assertEquals("key " + keys[i][k], want[2 * i], Integer.signum(d[0]));
				assertEquals("key " + keys[i][k], want[2 * i + 1], Integer.signum(d[1]));
			}
		}
		home();
		g.keyPressed(54);
		Play.frames(3);
		assertEquals(2, player.getActiveState());
		// Animation 1 runs while walking and animation 0 once the key is released.
		assertSame(g.getAnimation(1), player.lastSprites);
		final int tick = player.frameTick;
		Play.frames(1);
		assertTrue(player.frameTick != tick);
		// The camera follows.
		Play.frames(20);
		assertTrue(Math.abs(GameCore.xOf(player.pos) - GameCore.camX - GameCanvas.halfWidth) < 20);
		g.keyReleased(54);
		Play.frames(1);
		assertEquals(1, player.getActiveState());
		assertSame(g.getAnimation(0), player.lastSprites);
	}

	@Test
	public void theCrateStopsThePlayer() {
		final GameUnit crate = g.findUnit(1);
		walk(54, 60);
		// The player stops left of the crate, no nearer than the two radii less a 4096 allowance.
		assertTrue(player.pos[0] < crate.pos[0]);
		assertTrue(GameCanvas.approxLength(crate.pos[0] - player.pos[0], crate.pos[1] - player.pos[1])
				>= crate.unitType.radius + player.unitType.radius - 4096);
	}

	@Test
	public void aWallStopsThePlayerWhoSlidesAlongIt() {
		// Up runs into the inner wall at tiles (6, 1) to (6, 3), then slides along it into the
		// corner it makes with the outer wall.
		walk(50, 100);
		// The player's right edge stays left of column 6 of tiles, within 3 * 2048 of touching it,
		// and it rests against the outer wall within 6 * 2048.
		assertTrue(player.pos[0] + player.unitType.radius <= 6 * g.tileW);
		assertEquals(g.tileH + player.unitType.radius, player.pos[1], 6 * 2048);
		assertEquals(6 * g.tileW - player.unitType.radius, player.pos[0], 3 * 2048);
	}
}
