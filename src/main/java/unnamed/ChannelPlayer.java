package unnamed;

/**
 * One sound voice of the sound manager in AppTHQblob: the slot it plays, its level, fades, pause
 * and end. The sound output itself is done by the subclass (SimplePlayer).
 */
public abstract class ChannelPlayer {
	/** The /audio entry this voice plays, set by attach. */
	public SlotInfo slot;
	/** The level asked by the last start or queue (100 is full); kept when the voice stops. */
	public int level;

	private boolean started;
	private boolean stopping;
	private boolean paused;
	private boolean ended;
	private int from;
	private int fadeTime;
	private int fadeLeft;
	private long last;
	private long pausedAt;

	/** Starts the slot's sound at position (microseconds) with the given volume (0-100); false when it cannot play. */
	abstract boolean open(long position, int volume);

	/** Stops and frees the sound, if any; returns the position (microseconds) it had reached. */
	abstract long close();

	/** Sets the volume (0-100) of the sound being played. */
	abstract void setVolume(int volume);

	/** True once the sound being played has reached its end. */
	abstract boolean isOver();

	public void attach(SlotInfo slot) {
		this.slot = slot;
	}

	/** Plays the slot from its start, fading in from silence over fade ms. */
	public boolean start(int fade, int level) {
		this.level = level;
		fadeFrom(0, fade);
		stopping = paused = ended = false;
		// With fade > 0, output() is 0 here, because from is 0 and the whole fade is left. With
		// fade 0 the voice starts at level.
		started = open(0, output());
		return started;
	}

	/** Stops at once, or fades out over fade ms and then stops. */
	public void stop(int fade) {
		// A paused voice has no open sound to fade, so it is closed at once.
		if (fade == 0 || paused) {
			close();
			started = paused = false;
			return;
		}
		// volume() is taken before stopping is set, so the fade-out starts from the level heard
		// now, even in the middle of a fade-in.
		fadeFrom(volume(), fade);
		stopping = true;
	}

	/** Moves the level to level over fade ms; a voice that is fading out plays on. */
	public void queue(int fade, int level) {
		// from is read with the old level, before the new level becomes the target, so the change
		// is smooth.
		fadeFrom(volume(), fade);
		this.level = level;
		stopping = false;
		setVolume(output());
	}

	/**
	 * True while the voice is started and has not ended, paused voices included. A looping voice
	 * that reached its end still counts until it is started again. With fadingOut false, a voice
	 * that is fading out after stop(fade) does not count.
	 */
	public boolean isPlaying(boolean fadingOut) {
		return started && (fadingOut || !stopping) && (!ended || slot.looping);
	}

	/** True when the sound has reached its end and is waiting to be started again. */
	public boolean isReady() {
		return started && ended && !stopping && !paused;
	}

	/** The worth of keeping this voice: its slot's priority, or 0 while it fades out. */
	public int getRemaining() {
		return stopping ? 0 : slot.priority;
	}

	/** Called on every sound update while playing: runs the fade and follows level changes of the channel. */
	public void render() {
		final long now = Clock.now();
		// last is updated even while paused. resume also sets it, so a pause never counts as fade
		// time.
		final int elapsed = (int) (now - last);
		last = now;
		if (paused) {
			return;
		}
		if (isOver()) {
			ended = true;
		}
		if (fadeLeft > 0) {
			fadeLeft = Math.max(fadeLeft - elapsed, 0);
			// A finished fade-out closes the voice instead of leaving it silent.
			if (fadeLeft == 0 && stopping) {
				stop(0);
				return;
			}
			setVolume(output());
		}
		else if (AppTHQblob.isDirty(slot.group)) {
			setVolume(output());
		}
	}

	/**
	 * Halts the voice until resume(). With keepPlace it goes on from where it was, otherwise it
	 * starts again from the beginning.
	 */
	public void setPaused(boolean keepPlace) {
		if (!isPlaying(true) || paused) {
			return;
		}
		paused = true;
		final long position = close();
		// A voice that already ended starts again from 0 on resume.
		pausedAt = keepPlace && !ended ? position : 0;
	}

	/** Plays a paused voice again, unless its channel is off (level 0). */
	public void resume() {
		if (!paused || AppTHQblob.getLevel(slot.group) == 0) {
			return;
		}
		paused = ended = false;
		last = Clock.now();
		started = open(pausedAt, output());
	}

	public void release() {
		close();
		started = paused = false;
	}

	private void fadeFrom(int volume, int fade) {
		from = volume;
		fadeTime = fadeLeft = fade;
		last = Clock.now();
	}

	// The level the voice sounds at now, on the way from 'from' to its target during a fade.
	private int volume() {
		final int target = stopping ? 0 : level;
		// From 100 to target 0 with fadeTime 1000 and fadeLeft 250, the result is 0 + 100 * 250 /
		// 1000 = 25.
		return fadeLeft > 0 ? target + (from - target) * fadeLeft / fadeTime : target;
	}

	// The channel's level runs from 0 (off) to 4 (full).
	private int output() {
		// Volume 80 at channel level 2 gives 80 * 2 / 4 = 40.
		return volume() * AppTHQblob.getLevel(slot.group) / 4;
	}
}
