/**
 * Starts the real MIDlet in the emulator, once per test JVM, and drives the game by hand.
 */
final class Play {
	static GameCore game;

	static GameCore start() throws Exception {
		if (game == null) {
			System.setProperty("java.awt.headless", "true");
			org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader",
					"system", "GameMIDlet" });
			final long end = System.currentTimeMillis() + 30000;
			while ((GameCore.game == null || GameCore.gameState != 40)
					&& System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			game = GameCore.game;
			game.suspend();
			Thread.sleep(500);
		}
		return game;
	}

	/** Frames of 50 ms, as the game's loop runs them. */
	static void frames(final int n) {
		for (int i = 0; i < n; ++i) {
			game.onUpdate(50);
			game.endFrameKeys();
		}
	}

	/** Presses a key for one frame and lets it go. */
	static void press(final int key) {
		game.keyPressed(key);
		frames(1);
		game.keyReleased(key);
	}

	/** Stands the player idle beside the first unit of a group and returns that unit. */
	static GameUnit besideUnit(final int group) {
		final GameUnit t = game.findUnit(group);
		game.playerUnit.applyPosition(new int[] { t.pos[0] - 10 * 2048, t.pos[1], 0 });
		game.resetCamera();
		// A closed dialog holds the field for two frames.
		frames(3);
		return t;
	}

	/** FIRE (the select key): the game sees it in the frame after the press. */
	static void fire() {
		game.keyPressed(-5);
		frames(2);
		game.keyReleased(-5);
	}

	/** Runs frames until the player's action has ended, at most n. */
	static void untilDone(final int n) {
		for (int i = 0; i < n && game.playerUnit.phase != 0; ++i) {
			frames(1);
		}
	}

	/** Draws a frame as paint does, into an image, and returns it. */
	static javax.microedition.lcdui.Image render() {
		final javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(240, 320);
		final Canvas2 c = new Canvas2(240, 320);
		c.graphics = img.getGraphics();
		game.renderFrame(c);
		return img;
	}
}
