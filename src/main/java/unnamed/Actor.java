package unnamed;

/**
 * A thing on the map: the player blob and the creatures (Chaser) and the still items (Effect2).
 * Every actor lives in the actor table of AppTHQblob: a slot (slotId, ids -1..-127), a place in
 * the actor list (next/getPrev) and a place in the chain of the cell it stands on (nextInCell,
 * which ends in the cell's terrain byte). Positions are packed as x << 32 | y, 49152 units to a
 * 24-pixel cell.
 */
public class Actor {
	public byte type;

	// The fourth constructor argument: the challenge counter or step the actor belongs to (-1 for
	// none), or the index of a collectible, or the object code of a challenge marker.
	public int tag;

	// Same argument: creatures of one group hold still while one of them is being pulled.
	public int groupId;

	public long position;

	public long velocity;

	public byte cellX, cellY;

	public boolean placed;

	// Collidable actors are met when something moves onto their cell (isBlocked); the others
	// only when something stands in their cell (enterCell).
	public boolean collidable = true;

	public boolean enabled = true;

	public boolean visible = true;

	public boolean needsLogic = true;

	public byte slotId;

	public byte nextInCell;

	private Actor nextActor, prevActor;

	/**
	 * Creates the actor at position (0L for one that is placed later) and adds it to the actor
	 * table; app is the MIDlet the actor belongs to.
	 */
	public Actor(AppTHQblob app, byte type, long position, int level) {
		this.type = type;
		this.tag = level;
		this.groupId = level;
		this.position = position;
		// The low 32 bits of the packed position are y and the high 32 bits are x. At 49152 units
		// to a 24-pixel cell, that is 2048 units to a pixel.
		cellX = (byte) AppTHQblob.pixelToTile((int) (position >> 32));
		cellY = (byte) AppTHQblob.pixelToTile((int) position);
		AppTHQblob.insertObject(this);
	}

	/** Puts the actor on the map for the first time. */
	public void place(long pos) {
		setPosition(pos);
		placed = true;
	}

	/** Moves the actor and, when its cell changes, moves it to the new cell's chain. */
	public void setPosition(long pos) {
		long old = position;
		position = pos;
		cellX = (byte) AppTHQblob.pixelToTile((int) (pos >> 32));
		cellY = (byte) AppTHQblob.pixelToTile((int) pos);
		// setObjectPosition compares the cell of the position it is given with cellX/cellY, takes
		// the actor out of that cell's chain and pushes it on the chain of cellX/cellY, so it gets
		// the old position.
		AppTHQblob.setObjectPosition(this, old);
	}

	/** Moves the actor to the centre of cell (cx, cy). */
	public void setPosition(int cx, int cy) {
		setPosition(AppTHQblob.packPosition(cx, cy));
	}

	/** The actor stands in cell (cx, cy): the non-collidable actors there (items) react to it. */
	public void enterCell(int cx, int cy) {
		Actor next;
		// next is read before onContact because an item can release itself on contact (Effect2
		// types 8 and 13), which unlinks it from this chain.
		for (Actor a = AppTHQblob.getObjectAt(cx, cy); a != null; a = next) {
			next = a.getNextInCell();
			if (a != this && !a.collidable) {
				a.onContact(this);
			}
		}
	}

	/**
	 * True when the actor cannot go to pos: a solid cell other than its own, or a collidable actor
	 * there that stops it. Both sides of each contact react; the touched one decides (a creature
	 * lets the player pass through, the player lets the creature it pulls pass).
	 */
	public boolean isBlocked(long pos) {
		int cx = AppTHQblob.pixelToTile((int) (pos >> 32));
		int cy = AppTHQblob.pixelToTile((int) pos);
		// The terrain of the actor's own cell never blocks it, so an actor standing on a solid
		// cell can still move out.
		boolean blocked = (cx != cellX || cy != cellY) && AppTHQblob.isCellBlocked(cx, cy);
		Actor next;
		// next is read first because a contact may take an actor out of the chain.
		for (Actor a = AppTHQblob.getObjectAt(cx, cy); a != null; a = next) {
			next = a.getNextInCell();
			if (a != this && a.collidable) {
				// Only the touched actor's answer decides blocking. The mover's own onContact
				// result is ignored.
				if (a.onContact(this)) {
					blocked = true;
				}
				onContact(a);
			}
		}
		return blocked;
	}

	public Actor next() {
		return nextActor;
	}

	public Actor getPrev() {
		return prevActor;
	}

	/** The next actor in the same cell, or null when the chain goes on with the terrain byte. */
	public Actor getNextInCell() {
		// Negative bytes are slot ids of further actors. A byte of 0 or more is the terrain byte
		// that ends the chain.
		return nextInCell < 0 ? AppTHQblob.getObject(nextInCell) : null;
	}

	/** The terrain byte under the actors of this cell: the end of the chain. */
	public byte getCellByte() {
		byte b = nextInCell;
		// Follows the slot ids until the first non-negative byte.
		while (b < 0) {
			b = AppTHQblob.getObject(b).nextInCell;
		}
		return b;
	}

	/** Takes the actor off the map and out of the actor table. */
	public void release() {
		AppTHQblob.removeObject(this);
	}

	public static void link(Actor a, Actor b) {
		if (a != null) {
			a.nextActor = b;
		}
		if (b != null) {
			b.prevActor = a;
		}
	}

	/** Creatures (9, 10 ground chasers, 11, 12 flyers) form the tracked head of the list and can be pulled. */
	public boolean isTarget() {
		// The range 9..12 is inclusive at both ends.
		return type >= 9 && type <= 12;
	}

	/** The blob size (0..3) needed to pull the creature: 0 for type 9 up to 3 for type 12. */
	public int getMinLevel() {
		// Type 11 needs size 2. Only meaningful where isTarget() holds.
		return type - 9;
	}

	public boolean isSolid() {
		return false;
	}

	/** Round creatures throw the blob back along the hit direction. */
	public boolean isBouncy() {
		return isTarget();
	}

	/** Reaction to touching other, or to being touched by it; true when it stops other. */
	public boolean onContact(Actor other) {
		// A plain actor stops everything that touches it.
		return true;
	}

	public void onAdded() {
		// A plain actor needs nothing when it is added.
	}

	/** A removed actor is no longer drawn, also where it is drawn outside the list (the player). */
	public void onRemoved() {
		enabled = false;
		visible = false;
	}

	/** Each step, for every actor. */
	public void commit() {
	}

	/** Each step, for actors with needsLogic, after commit. */
	public void steer() {
	}

	/** The player's step (AppTHQblob.updateInput). */
	public void update() {
	}

	public void render() {
	}

	public void reset() {
		velocity = 0L;
	}

	public void restoreAnchor() {
	}
}
