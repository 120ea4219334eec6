/*
 * Runs the game as a MIDlet. startApp creates the Game2 and Display singletons once and resumes
 * the game on every start, pauseApp pauses it, and destroyApp pauses, shuts the display and ends
 * the MIDlet.
 */
import javax.microedition.midlet.MIDlet;

public final class SprungMIDP extends MIDlet {

	public static long protection = 5639994700398219096L;

	private Display screen;
	public static boolean soundOn;
	public static SprungMIDP instance;

	public SprungMIDP() {
		// Other classes reach the MIDlet through instance, for example for resources and app
		// properties.
		instance = this;
	}

	public static final void exit() {
		instance.destroyApp(true);
	}

	/**
	 * Turning sound on enables Cache, and turning it off releases it.
	 */
	public static final void setSound(boolean on) {
		soundOn = on;
		if (soundOn) {
			Cache.enable();
		} else {
			Cache.release();
		}
	}

	public final void startApp() {
		Widget.loadResources();

		if (Game2.instance == null) {
			Game2.instance = new Game2();
		}

		// set up screen

		if (screen == null) {
			screen = new Display();
			javax.microedition.lcdui.Display.getDisplay(this).setCurrent(screen);
		}

		// unpause the game

		Game2.instance.resumeGame();
		screen.requestRender();
	}

	public final void destroyApp(boolean unconditional) {
		if (screen != null) {
			Game2.instance.pauseGame();
			screen.exit();
		}
		javax.microedition.lcdui.Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
	}

	public final void pauseApp() {
		if (screen != null) {
			// sendCloseKey is set before pausing.
			Game2.instance.sendCloseKey = true;
			Game2.instance.pauseGame();
		}
	}
}
