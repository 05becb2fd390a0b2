package unnamed;

import java.util.TimerTask;

/**
 * Scheduled by startFrameTask every frameRate ms: each run is one game frame, then one tick (the
 * tick counter and the sound update), as one step under the game lock. A cancelled task does
 * nothing more, also on a platform whose timer keeps running a cancelled repeating task.
 */
public final class FrameTimerTask extends TimerTask {
	private volatile boolean cancelled;

	public boolean cancel() {
		cancelled = true;
		return super.cancel();
	}

	public void run() {
		if (cancelled) {
			return;
		}
		synchronized (AppTHQblob.lock) {
			AppTHQblob.instance.runFrame();
			// The tick runs inside the same lock as the frame, so nothing sees a frame without its
			// tick.
			AppTHQblob.incrementTick();
		}
	}
}
