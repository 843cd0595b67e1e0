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
}
