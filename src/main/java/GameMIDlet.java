import javax.microedition.midlet.MIDlet;

/**
 * The start: the class the phone calls. The game is created once; later starts resume it.
 */
public final class GameMIDlet extends MIDlet {
	private GameCore core;

	protected final void startApp() {
		if (this.core != null) {
			this.core.resume();
			return;
		}
		this.core = new GameCore(this);
		try {
			this.core.initGame();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		this.core.startGameThread();
	}

	protected final void pauseApp() {
		this.core.suspend();
	}

	protected final void destroyApp(final boolean unconditional) {
		GameCanvas.exitGame();
	}
}
