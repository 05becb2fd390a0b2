/*
 * Runs the MIDP lifecycle for one GameScreen. startApp reuses the screen already on the display or
 * builds a new one, shows it and resumes it. pauseApp pauses it and destroyApp stops it. exitGame
 * runs destroyApp and then tells the platform the MIDlet has ended.
 */
package com.sellevan.microedition.game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDP Starting class
 *
 */
public class MIDlet extends javax.microedition.midlet.MIDlet {

	private GameScreen gameCanvas = null;

	public MIDlet() {
		getAppProperty("MIDlet-Version");
		getAppProperty("Release");
	}

	protected void startApp() throws MIDletStateChangeException {
		try {
			Display disp = Display.getDisplay(this);
			Displayable current = disp.getCurrent();
			// The screen is created at most once, so later startApp calls after a pause reuse the
			// same instance.
			if (this.gameCanvas == null) {
				if ((current != null) && (current instanceof GameScreen))
					this.gameCanvas = ((GameScreen) current);
				else {
					this.gameCanvas = new GameScreen(this);
				}
			}

			// Setting the current canvas again would hide it after showing it, which pauses it.
			if (disp.getCurrent() != this.gameCanvas)
				Display.getDisplay(this).setCurrent(this.gameCanvas);
			// Runs on every startApp, including the restart after pauseApp.
			this.gameCanvas.resume();
		} catch (Exception e) {
			System.out.println("unable to start the game: " + e);
			System.out.println(e);
			// Any failure during start ends the whole MIDlet.
			exitGame();
		}
	}

	protected void pauseApp() {
		this.gameCanvas.pause();
	}

	protected void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
		if (this.gameCanvas != null)
			this.gameCanvas.stop();
	}

	public final void exitGame() {
		System.out.println("exiting");
		try {
			destroyApp(false);
		} catch (MIDletStateChangeException e) {
			System.out.println("destroyApp has sent MIDletStateChangeException");
		}
		notifyDestroyed();
	}
}
