package unnamed;

/**
 * One entry of the /audio table (built by AppTHQblob.createSlot in loadAudioTable).
 */
public final class SlotInfo {
	/** Index of the entry in /audio and in AppTHQblob.slots. */
	public final int id;
	/** Sound group, which is also the channel index: 0, 1 or 2. */
	public final int group;
	/** Worth of the sound when voices run short, compared with ChannelPlayer.getRemaining(). */
	public final int priority;
	/** A looping sound is started again each time it reaches its end. */
	public final boolean looping;
	/** The entry whose sample data this one uses (its own id when it carries its own data). */
	public final int parent;
	/** Position in /audio of the length int that precedes the sample bytes. */
	public final int offset;

	/**
	 * The arguments come in /audio order: bytes b1 b2 b3, then flags f1 f2. b3 and f2 are not used
	 * by the game.
	 */
	public SlotInfo(int id, int group, int priority, int thirdByte, boolean looping, boolean secondFlag, int parent, int offset) {
		// thirdByte and secondFlag are taken and not kept.
		this.id = id;
		this.group = group;
		this.priority = priority;
		this.looping = looping;
		this.parent = parent;
		this.offset = offset;
	}
}
