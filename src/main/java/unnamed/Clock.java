package unnamed;

import java.util.Random;
import java.util.Vector;

/**
 * A millisecond clock. The root clock (no parent) follows the system time; a child clock follows
 * its parent's time and is updated with it. A paused clock does not advance.
 */
public final class Clock {
	private static final Random random = new Random();

	/** The clock's time in ms since it was made; time, now and ticks always hold the same value. */
	public int time;
	public int now;
	public int ticks;

	private final Clock parent;
	private final Vector children = new Vector();
	private long last;
	private boolean paused;

	public Clock(Clock parent) {
		this.parent = parent;
		if (parent != null) {
			parent.children.addElement(this);
		}
		// Starting from the source's current value means the first update adds only the time since
		// construction.
		last = source();
	}

	/** Adds what the source gained since the last update, unless paused; then updates the children. */
	public void update() {
		final long source = source();
		if (!paused) {
			// last moves on even while paused, so the paused span is never added afterwards.
			time = now = ticks = (int) (time + source - last);
		}
		last = source;
		// Children read this clock's new time, so a paused parent gives them nothing to add.
		for (int i = 0; i < children.size(); ++i) {
			((Clock) children.elementAt(i)).update();
		}
	}

	public void pause() {
		update();
		paused = true;
	}

	public void resume() {
		update();
		paused = false;
	}

	private long source() {
		return parent == null ? now() : parent.time;
	}

	/** The system time in ms. */
	public static long now() {
		return System.currentTimeMillis();
	}

	/** A random int (any sign). */
	public static int nextValue() {
		return random.nextInt();
	}
}
