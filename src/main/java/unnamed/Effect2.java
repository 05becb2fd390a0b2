package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The still things of the map, made by AppTHQblob.spawnEffect on cell (x, y); mask becomes the tag:
 * - 2, 3, 4: paint pots (object codes 4-6) giving colours 0, 2 and 4;
 * - 5, 6: gates (object codes 21-28), opened by activate;
 * - 7: a challenge marker, tag = its object code 37 + challenge;
 * - 8: a target of a sequence challenge, tag = its step;
 * - 13: one of the four collectibles, tag = 0..3;
 * - 14: an item of object code 7, the first to go when the actor table is full.
 */
public final class Effect2 extends Actor {
	// A pot gives its colour once per visit of the player.
	private boolean touched;

	public Effect2(AppTHQblob app, byte type, int mask, int x, int y) {
		super(app, type, AppTHQblob.packPosition(x, y), mask);
		// Items never steer.
		needsLogic = false;
		// Gates and markers stop whatever runs into them; the other items are driven over.
		collidable = type >= 5 && type <= 7;
	}

	/** Opens a gate: it leaves the map. */
	public void activate() {
		release();
	}

	public boolean isSolid() {
		return type == 5 || type == 6;
	}

	public void commit() {
		switch (type) {
		case 2:
		case 3:
		case 4:
			// Leaving the pot's cell re-arms it, so coming back gives its colour again.
			if (AppTHQblob.player.cellX != cellX || AppTHQblob.player.cellY != cellY) {
				touched = false;
			}
			break;
		case 7:
			// unmarkMove sets bit 7 of the marker's tile once its challenge is won.
			if (AppTHQblob.getTile(cellX, cellY) != tag) {
				release();
			}
			break;
		case 8:
			// The targets go when their challenge is over.
			if (AppTHQblob.pathTimer == -1) {
				release();
			}
			break;
		}
	}

	public boolean onContact(Actor other) {
		if (other.type == 0) {
			switch (type) {
			case 2:
			case 3:
			case 4:
				if (!touched) {
					touched = true;
					// Types 2, 3 and 4 give (type - 2) << 1 = 0, 2 and 4.
					Chaser.switchState(type - 2 << 1);
				}
				break;
			case 7:
				// The marker's tag is 37 + challenge.
				AppTHQblob.startMove(tag - 37);
				break;
			case 8:
				if (AppTHQblob.isMoveAt(tag)) {
					AppTHQblob.onMoveHit();
					release();
				}
				break;
			case 13:
				AppTHQblob.onSlotReady(tag);
				release();
				break;
			}
		}
		// Pots, targets and collectibles never stop anything; gates and markers always do.
		return collidable;
	}

	public void render() {
		Graphics g = AppTHQblob.screenGraphics;
		int x = AppTHQblob.toScreenX(position);
		int y = AppTHQblob.toScreenY(position);
		switch (type) {
		case 2:
		case 3:
		case 4:
			// Frame 3 of the same sprite is the stand, drawn with the cell (object code 13).
			AppTHQblob.drawSpriteAt(g, 105, x, y, type - 2);
			break;
		case 5:
		case 6:
			// Types 5 and 6 use sprites 106 and 107.
			AppTHQblob.drawSpriteAt(g, 106 + type - 5, x, y, 0);
			break;
		case 7:
			AppTHQblob.drawSpriteAt(g, 116, x, y, 0);
			break;
		case 8:
			AppTHQblob.drawSpriteAt(g, 118, x, y, 0);
			break;
		case 13:
			// The same icons as the row of collected ones (drawSlots).
			AppTHQblob.drawSpriteAt(g, 114, x, y, tag);
			break;
		case 14:
			AppTHQblob.drawSpriteAt(g, 137, x, y, 0);
			break;
		}
	}
}
