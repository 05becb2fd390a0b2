package unnamed;

import java.util.TimerTask;

/**
 * Scheduled by startFrameTask every frameRate ms: each run is one game frame, then one tick (the
 * tick counter and the sound update), as one step under the game lock.
 */
public final class FrameTimerTask extends TimerTask {
	public void run() {
		synchronized (AppTHQblob.lock) {
			AppTHQblob.instance.runFrame();
			AppTHQblob.incrementTick();
		}
	}
}
