/*
 * Moves a player-controlled blob and several enemy and object kinds on a tile map. Positions are
 * packed as 12-bit fixed-point x and y in one long, and angles use a 512-step circle. update()
 * advances a carry of another actor, records when speed (stamina) starts or stops, and calls
 * planMove() to turn directional input into a new speed and desiredAngle. steer() computes a
 * tentative targetPos per type, and commit() applies it or, for the player, reads input via
 * chooseDirection(). Tile hits through tryDirections/probeCell and actor hits through onContact
 * turn the blob via turnAway and setAngle. Most player state is static, so every Chaser shares it
 * and the mode 0 constructor resets it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Chaser extends Actor {
	/**
	 * Divisors for stepForLevel indexed by AppTHQblob.playerSize (4096 is 1.0 in 12-bit fixed
	 * point), so sizes 0..3 divide the per-press speed gain by 1, 1.25, 1.5 and 2.
	 */
	private static final int[] radiusTable = { 4096, 5120, 6144, 8192 };
	/**
	 * Per-size distance used both as the player's contact size in getRadius and as the probe
	 * length in tryDirections; it is also indexed by playerSize, so that value must stay within
	 * 0..3.
	 */
	public static final int[] speedByLevel = { 13680, 19620, 23560, 27500 };
	/**
	 * Whole-unit step per tick for enemy types 9 and 10, indexed by type - 9.
	 */
	private static final byte[] stepSizes = { 1, 2 };

	/**
	 * Position this actor moves to on commit() or update(); -1L marks no pending move, which
	 * commit() and steer() test for.
	 */
	private long targetPos;

	/**
	 * Player steering state shared by every Chaser. lastTime is when the last direction was
	 * released (-1 when none) and lastMode the last direction acted on; planMove uses the two to
	 * detect a quick re-press.
	 */
	private static int heading, prevStamina, stateChangeTime, lastMode, lastTime, pendingDir, lastDir, stallCount, lastFrame, maxRounds, roundCounter, phase, coolTicks;

	/**
	 * Facing used for the feet, eyes and brows in drawBody, copied from angle on each draw.
	 */
	private static int lastDrawAngle = -1;

	/**
	 * prevTarget is the position applied in the last update(), restored by restoreAnchor(); anchor
	 * is where the player stood when a carry started, the start point of interpolatePos.
	 */
	private static long prevTarget, anchor;

	public int angle;

	/**
	 * stamina doubles as the player's speed in 12-bit fixed point: 327680 is 80.0, 1089536 is
	 * 266.0 and 2179072 (532.0) is the hard cap. pursue() eases angle halfway towards desiredAngle
	 * each tick.
	 */
	public static int stamina, desiredAngle, previousAngle;

	/**
	 * retreating marks a brake after pressing against fast motion, stopped whether speed last fell
	 * to zero, burst a double-tap, and cooling the eight-draw grow effect after a carry completes.
	 */
	private static boolean retreating, stopped, burst, cooling;

	/**
	 * Set by pursue() when checkBlocked() reports a block; while true, update() skips planMove and
	 * commit() skips the move.
	 */
	public boolean settled;

	/**
	 * Actor the player is carrying; static, so enemies and onContact see it through hasTarget().
	 * pendingTarget records a select press made during a carry, served when the carry ends.
	 */
	public static Actor target;

	public static boolean pendingTarget;

	/**
	 * Two squash channels, index 0 for width and 1 for height in drawBody: slotTimer is the
	 * remaining amplitude, slotDecay its fall per frame, slotPhase the wobble angle, slotOffset
	 * the current wobble and slotSmooth its running average.
	 */
	public static int[] slotPhase = {
		0,
		0
	}, slotDecay = {
		0,
		0
	},
	slotTimer = {
		0,
		0
	},
	slotOffset = {
		0,
		0
	},
	slotSmooth = {
		0,
		0
	};

	/**
	 * Per-axis scale out of 255 (0 width, 1 height), eased in drawBody towards a speed-dependent
	 * squash.
	 */
	public static int[] tint = { 255, 255 };

	/**
	 * Mode 0 builds the player and resets the shared static state; any other mode builds an actor
	 * with no pending move.
	 */
	public Chaser(byte mode, int level) {
		super(AppTHQblob.instance, mode, 0L, level);

		if (mode == 0) {
			lastMode = 0;
			lastDir = 0;
			lastTime = -1;
			previousAngle = -1;

			retreating = false;
			stallCount = 0;
			burst = false;
			target = null;
			pendingTarget = false;
			cooling = false;
			coolTicks = 0;
			stopped = true;
			stateChangeTime = 0;
			prevStamina = 0;
		} else {
			targetPos = -1L;
		}
	}

	@Override
	public final void reset() {
		stamina = 0;
		desiredAngle = angle;
		heading = angle;
		velocity = 0L;
		settled = false;
		AppTHQblob.resetScrollDelta();
	}

	/**
	 * Maps a direction bitmask to an angle: 1 gives 128, 2 gives 0, 4 gives 384, and the pairs 3,
	 * 6, 9 and 12 give the angle between their two bits (3 gives 64). Every other value, including
	 * 8 alone and 0, falls through to 256.
	 */
	private static int directionToAngle(int index) {
		if (index == 9)
			return 192;
		else if (index == 3)
			return 64;
		else if (index == 12)
			return 320;
		else if (index == 6)
			return 448;
		else if (index == 1)
			return 128;
		else if (index == 2)
			return 0;
		else if (index == 4)
			return 384;
		return 256;
	}

	/**
	 * Places the player at a cell facing angle and clears carry and feet timing. targetPos is set
	 * to the placed position because update() applies targetPos, so a stale value would move the
	 * player away again.
	 */
	public final void moveTo(int cellX, int cellY, int angle) {
		type = 0;
		this.angle = angle;
		lastFrame = 0;
		stateChangeTime = 0;
		stopped = true;
		prevStamina = 0;

		long l1 = AppTHQblob.packPosition(cellX, cellY);
		if (!super.placed) {
			place(l1);
		} else {
			setPosition(l1);
		}
		AppTHQblob.centerViewOn(l1, true);
		targetPos = super.position;

		reset();
		AppTHQblob.recalcViewBounds();
		enterCell(cellX, cellY);
	}

	/**
	 * Signed shortest turn from a1 to a2 on the 512-step circle. When the gap exceeds half a turn
	 * the path wraps: a1 = 500, a2 = 10 gives 512 - 500 + 10 = 22, and a1 = 10, a2 = 500 gives
	 * -22; otherwise it is a2 - a1, so 100 to 200 gives 100.
	 */
	private static final int angleDelta(int a1, int a2) {
		int diff = 0;
		if (a1 > 256 && a2 < a1 - 256) {
			diff = 512 - a1 + a2;
		} else if (a2 > 256 && a1 < a2 - 256) {
			diff = -(512 - a2 + a1);
		} else {
			diff = a2 - a1;
		}
		return diff;
	}

	// Positions are packed as (x << 32 | y); blends from the anchor towards the target.
	private static long interpolatePos(int input) {
		// phase is 1/maxRounds and 2093056 is 511.0, so f runs from 0 at round 0 towards 511 at
		// the last round. With maxRounds 4 (phase 1024) and input 2, t is 0.5 * 511 and f is 255,
		// about halfway. The weights sum to 511 while >> 9 divides by 512.
		int fixedTime = input << 12;
		int t = AppTHQblob.mulFixed(AppTHQblob.mulFixed(fixedTime, phase), 2093056);
		int f = t >> 12;
		int x = (int) (anchor >> 32) * (511 - f) + (int) (target.position >> 32) * f >> 9;
		int y = (int) anchor * (511 - f) + (int) target.position * f >> 9;
		// The low half is masked on repacking so a negative y does not spill ones into x.
		return (long) x << 32 | (long) y & 0xffffffffL;
	}

	@Override
	public final void update() {
		// A carry lasts maxRounds ticks; when it completes, the target is released with effects,
		// score and five seconds of bonus time, and a select press queued during the carry starts
		// a new carry at once.
		if (target != null) {
			// A block during the carry cancels it without releasing or scoring the target; facing
			// comes from the last velocity.
			if (settled) {
				target = null;
				pendingTarget = false;
				desiredAngle = angle = heading = AppTHQblob.wrap512(-AppTHQblob.angleOf(velocity));
			} else {
				roundCounter++;
				if (roundCounter >= maxRounds) {
					// The player leaves with at least 80.0 speed; if already faster, the speed is
					// halved, so 500000 becomes 250000.
					if (stamina < 327680) {
						stamina = 327680;
					} else {
						stamina >>= 1;
					}
					AppTHQblob.enqueueFor(3, target.position);
					// Types 11 and 12 get a second effect and 100 points instead of 40.
					if (target.type == 11 || target.type == 12) {
						AppTHQblob.enqueueFor(3, target.position);
					}
					int points = target.type != 11 && target.type != 12 ? 40 : 100;
					AppTHQblob.addScore(points, false);
					AppTHQblob.addTime(5000, true);

					target.release();
					target = null;
					cooling = true;
					coolTicks = 0;
					if (pendingTarget) {
						if (AppTHQblob.mainEntity != null) {
							attachTarget(AppTHQblob.mainEntity);
						}
						pendingTarget = false;
					}
				}
			}
		}
		// Stamps the tick when speed leaves or returns to zero; drawBody uses it to open or close
		// the feet over 400 ticks.
		if (prevStamina != 0 && stamina == 0) {
			stateChangeTime = AppTHQblob.menuClock.ticks;
			stopped = true;
		} else if (stamina != 0 && prevStamina == 0) {
			stateChangeTime = AppTHQblob.menuClock.ticks;
			stopped = false;
		}
		prevStamina = stamina;
		// Applies the move set by pursue() or moveTo() and keeps it in prevTarget for
		// restoreAnchor().
		setPosition(targetPos);
		angle = heading;
		prevTarget = targetPos;
		// While carrying, tile events and input moves are skipped.
		if (target != null) {
			return;
		}
		AppTHQblob.handleTileEvent(cellX, super.cellY);
		if (!settled) {
			planMove();
		}
	}

	@Override
	public final void restoreAnchor() {
		setPosition(prevTarget);
		reset();
	}

	/**
	 * Computes the next targetPos by type: the player uses pursue(); types 9 and 10 home on the
	 * nearest target unless the carried target shares their groupId, which freezes them. Any other
	 * type only gets the final check, which pulls targetPos back to the current position when the
	 * pending or current spot is blocked.
	 */
	public final void steer() {
		byte cellX = this.cellX;
		byte cellY = super.cellY;
		enterCell(cellX, cellY);
		switch (type) {
		case 0:
			pursue();
			return;
		case 9:
		case 10:
			settled = false;
			if (target == null || groupId != target.groupId) {
				// Homing radius in whole units, compared squared: 100 for type 9, 130 for type 10.
				// Outside it, or within about 2 units (squared 4), targetPos and velocity are left
				// unchanged.
				int radius = type == 9 ? 100 : 130;
				int radiusSq = radius * radius;
				long tpos;
				if ((tpos = findNearestTarget()) == -1L) {
					velocity = 0L;
					return;
				}
				int deltaX = (int) (tpos >> 32);
				// These are the x and y offsets to the nearest target in whole units (>> 12 drops
				// the fraction).
				int targetDx = deltaX >> 12;
				int deltaY = (int) tpos;
				int targetDy = deltaY >> 12;
				int distanceSq = targetDx * targetDx + targetDy * targetDy;
				if (distanceSq < radiusSq && distanceSq > 4) {
					int moveAngle = AppTHQblob.angleOf(tpos);
					angle = moveAngle;
					int wallMask = wallMask(cellX, cellY, moveAngle);
					int slot = type - 9;
					// A wall in the travel direction turns the move into a single-axis slide: bit
					// 1 or 4 steps along x towards the target, bit 2 or 8 along y, each only while
					// the target is more than 4 units away on that axis. With both a row and a
					// column bit set, neither branch runs and targetPos keeps its last value.
					if (wallMask != 0) {
						long currentPos = super.position;
						int currentX = (int) (currentPos >> 32);
						int currentY = (int) currentPos;
						if (wallMask == 1 || wallMask == 4) {
							// s is stepSizes[slot] whole units toward the target's side, so type
							// 10 with dx = -7 gets s = -8192.
							int s = targetDx > 0 ? stepSizes[slot] << 12 : -(stepSizes[slot] << 12);
							if (targetDx < 0) {
								targetDx = -targetDx;
							}
							if (targetDx > 4) {
								targetPos = (long) (currentX + s) << 32 | (long) currentY & 0xffffffffL;
							}
						} else if (wallMask == 2 || wallMask == 8) {
							int s = targetDy > 0 ? stepSizes[slot] << 12 : -(stepSizes[slot] << 12);
							if (targetDy < 0) {
								targetDy = -targetDy;
							}
							if (targetDy > 4) {
								targetPos = (long) currentX << 32 | (long) (currentY + s) & 0xffffffffL;
							}
						}
					} else {
						// Free move: velocity is the cosine (sine shifted by 128, a quarter turn)
						// and sine of the angle scaled to the step.
						int prevStepSize = stepSizes[slot] << 12;
						velocity = (long) AppTHQblob.sinScaled(moveAngle + 128, prevStepSize) << 32 | (long) AppTHQblob.sinScaled(moveAngle, prevStepSize) & 0xffffffffL;
						targetPos = (long) (((int) (super.position >> 32)) + ((int) (velocity >> 32))) << 32 | (long) (((int) super.position) + ((int) velocity)) & 0xffffffffL;
					}
				}
				break;
			} else {
				velocity = 0L;
				return;
			}
		}
		if (isBlocked(targetPos != -1L ? targetPos : super.position))
			targetPos = super.position;
	}

	private final void pursue() {
		// Eases heading halfway toward desiredAngle, drains speed, and sets targetPos along the
		// carry path or along heading; checkBlocked() then decides settled.
		int diff = angleDelta(angle, desiredAngle);
		heading = AppTHQblob.addWrapped(angle, diff >> 1);
		int bonus;
		// When stamina >> 17 exceeds 2 (stamina 393216 and up), heading wobbles randomly by about
		// that amount either way, so faster motion steers less precisely.
		if ((bonus = stamina >> 17) > 2)
			heading += bonus - AppTHQblob.randomMod(bonus << 1);
		heading = AppTHQblob.wrap512(heading);
		// Friction per tick is 20480 (5.0), or 38400 above 266.0; a pending timer multiplies it by
		// 8 and spawns effect 6 while speed is above 80.0.
		int drain = stamina > 1089536 ? 38400 : 20480;
		if (AppTHQblob.hasPendingTimer()) {
			drain <<= 3;
			if (stamina > 327680) {
				AppTHQblob.enqueueFor(6, super.position);
			}
		}
		stamina -= drain;
		if (stamina < 0) {
			stamina = 0;
		}
		if (target != null) {
			targetPos = interpolatePos(roundCounter);
			velocity = (long) (((int) (targetPos >> 32)) - ((int) (super.position >> 32))) << 32 | ((int) targetPos - (int) super.position) & 0xffffffffL;
			heading = AppTHQblob.wrap512(-AppTHQblob.angleOf(velocity));
			desiredAngle = angle = heading;
		} else if (stamina != 0) {
			// Step length is stamina / 50, so 1089536 (266.0) moves about 5.3 units per tick.
			velocity = AppTHQblob.rotatedVector(heading, AppTHQblob.divFixed(stamina, 50 << 12));
			targetPos = (long) (((int) (super.position >> 32)) + ((int) (velocity >> 32))) << 32 | ((int) super.position + (int) velocity) & 0xffffffffL;
		} else {
			velocity = 0L;
			targetPos = super.position;
		}
		// A blocked step parks the player; update() then stops planning moves until a later check
		// clears settled.
		if (checkBlocked()) {
			settled = true;
			targetPos = super.position;
		} else {
			settled = false;
		}
	}

	@Override
	public final void commit() {
		// For the player this only reads input, because update() applies its move; other actors
		// apply and clear their pending targetPos unless settled.
		if (type == 0) {
			chooseDirection();
			return;
		}
		if (!settled && targetPos != -1L) {
			setPosition(targetPos);
			targetPos = -1L;
		}
	}

	private final void chooseDirection() {
		// Attract-mode steering turns the demo blob away from any edge within five cells; checks
		// run left, top, bottom, right and the first match wins, otherwise pendingDir keeps its
		// value.
		if (AppTHQblob.attractMode && AppTHQblob.attractSteering) {
			if (cellX < 5) {
				pendingDir = 8;
				return;
			}
			if (super.cellY < 5) {
				pendingDir = 1;
				return;
			}
			if (super.cellY > AppTHQblob.mapHeight - 5) {
				pendingDir = 4;
				return;
			}
			if (cellX > AppTHQblob.mapWidth - 5) {
				pendingDir = 2;
			}
			return;
		}
		// A held direction sets pendingDir; on release the time is stamped for double-tap
		// detection in planMove and any brake ends.
		int dir = AppTHQblob.computeMask(true);
		if (dir != 0) {
			pendingDir = dir;
		} else if (pendingDir != 0) {
			lastTime = AppTHQblob.currentTime();
			pendingDir = 0;
			retreating = false;
		}
		// Select starts a carry of AppTHQblob.mainEntity, or queues one while carrying; held and
		// pressed input are cleared so one press starts one carry. Colour 8 cannot carry.
		if (AppTHQblob.isSelectHeld() && AppTHQblob.playerColor != 8) {
			queueTarget();
			AppTHQblob.clearHeld();
			AppTHQblob.clearPressed();
		}
	}

	private void queueTarget() {
		if (target != null) {
			pendingTarget = true;
			return;
		}
		if (AppTHQblob.mainEntity != null) {
			attachTarget(AppTHQblob.mainEntity);
			pendingTarget = false;
		}
	}

	/**
	 * Starts a carry: stops the player, fixes the start point, and sets the tick count from the
	 * distance so interpolatePos covers it in maxRounds steps. phase is 1/maxRounds, so 12 rounds
	 * give 4096 / 12 = 341.
	 */
	private void attachTarget(Actor actor) {
		reset();
		target = actor;
		anchor = super.position;
		maxRounds = rangeFromTarget();
		roundCounter = 0;
		phase = AppTHQblob.divFixed(4096, maxRounds << 12);
	}

	/**
	 * Adds a push along the pressed direction to the current velocity (desiredAngle at stamina)
	 * and makes stamina the capped length of the sum. Pressing against fast motion brakes instead,
	 * and re-pressing the same direction within 125 time units of releasing it triggers a burst.
	 */
	private final void planMove() {
		int moveAngle;
		if (stamina > 327680) {
			stallCount = 0;
		}
		if (pendingDir != 0 || burst) {
			int currentTime = AppTHQblob.currentTime();
			moveAngle = pendingDir != 0 ? directionToAngle(pendingDir) : angle;
			boolean blocked = isBlockedAngle(moveAngle);
			// Pressing within an eighth turn of 0 or 256 flashes the height channel, otherwise the
			// width channel.
			setFlash(blocked ? 1 : 0, 192, 8);
			long l1 = AppTHQblob.rotatedVector(desiredAngle, stamina);
			if (lastTime != -1 && (currentTime - lastTime) < 125 && lastMode == pendingDir) {
				burst = true;
			}
			if (!burst) {
				if (stamina > 327680) {
					long l2 = AppTHQblob.rotatedVector(moveAngle, stamina);
					long dist = (long) ((int) (l1 >> 32) + (int) (l2 >> 32)) << 32 | (int) l1 + (int) l2 & 0xffffffffL;
					int dx = (int) (dist >> 32) >> 12;
					int dy = (int) dist >> 12;
					// A sum shorter than 100 units means the press roughly opposes the motion:
					// speed halves and the direction is remembered for the stall check below.
					if (dx * dx + dy * dy < 10000) {
						stamina >>= 1;
						retreating = true;
						lastDir = pendingDir;
						return;
					}
				} else if (retreating && ++stallCount < 4) {
					if (pendingDir == lastDir) {
						return;
					}
					stallCount = 0;
					retreating = false;
				}
			}

			desiredAngle = moveAngle;
			int newStamina;
			int speedCap;
			if (burst) {
				newStamina = stepForLevel(921600);
				speedCap = 2179072;
			} else {
				// Above 266.0 the cap is the current speed, so a push can steer but not speed up;
				// slow players get half a push and face the new direction at once.
				speedCap = stamina <= 1089536 ? 1089536 : stamina;
				newStamina = stamina > 327680 ? stepForLevel(409600) : stepForLevel(409600) >> 1;
				if (stamina < 327680) {
					angle = moveAngle;
					heading = moveAngle;
				}
			}
			long l3 = AppTHQblob.rotatedVector(moveAngle, newStamina);
			long l4 = (long) ((int) (l1 >> 32) + (int) (l3 >> 32)) << 32 | (int) l1 + (int) l3 & 0xffffffffL;
			if (burst) {
				// Dividing by 5 (20480) then scaling by 2 * playerSize + 12 boosts the burst more
				// at larger sizes.
				int integratedX = AppTHQblob.divFixed((int) (l4 >> 32), 20480);
				int integratedY = AppTHQblob.divFixed((int) l4, 20480);
				l4 = (long) integratedX << 32 | integratedY & 0xffffffffL;
				// With playerSize 0 the factor is 12, so the burst length is the summed vector's
				// length times sqrt(12) / 5, about 0.69; at size 3 it is sqrt(18) / 5, about 0.85.
				stamina = AppTHQblob.sqrtFixed(AppTHQblob.mulFixed(AppTHQblob.dotDistance(l4, l4), (AppTHQblob.playerSize << 1) + 12 << 12));
				burst = false;
			} else {
				stamina = AppTHQblob.sqrtFixed(AppTHQblob.dotDistance(l4, l4));
			}
			if (stamina > speedCap) {
				stamina = speedCap;
			}
			// Hard cap of 532.0 for bursts and pushes alike.
			if (stamina > 2179072) {
				stamina = 2179072;
			}
			lastMode = pendingDir;
		}
	}

	/**
	 * Example: 409600 is 100.0, so each press adds 200.0 at size 0 and 100.0 at size 3.
	 */
	private static final int stepForLevel(int time) {
		// Larger sizes divide by a larger radius, so each press adds less speed; playerSize must
		// stay within 0..3.
		return AppTHQblob.divFixed(time << 1, radiusTable[AppTHQblob.playerSize]);
	}

	/**
	 * state is the cell's tile type and tileType its cell value. Types 1-2 (playerSize 1 or more)
	 * and 8-9 (size 2 or more) show a message and return true, and probeCell then skips the
	 * bounce. Colours below 7 flip types 3 and 96 to 11 and 95 for +100, colour 8 flips 11 and 95
	 * back for -100, and cell flags 10 and 14 swap with them.
	 */
	private boolean hitObjectAt(int cellX, int cellY, int tileType, int state) {
		boolean hitPlayer = false;
		switch (state) {
		case 1:
		case 2:
			hitPlayer = AppTHQblob.playerSize >= 1;
			break;
		case 3:
			if (AppTHQblob.playerColor < 7) {
				AppTHQblob.setTile(cellX, cellY, (byte) 11);
				AppTHQblob.enqueueFor(1, super.position);
				AppTHQblob.markCellDirty(cellX, cellY);
				AppTHQblob.addScore(100, false);
				if (tileType == 10) {
					AppTHQblob.setCellFlags(cellX, cellY, (byte) 14);
				}
			}
			break;
		case 8:
		case 9:
			hitPlayer = AppTHQblob.playerSize >= 2;
			break;
		case 11:
			if (AppTHQblob.playerColor == 8) {
				AppTHQblob.setTile(cellX, cellY, (byte) 3);
				AppTHQblob.markCellDirty(cellX, cellY);
				AppTHQblob.addScore(-100, false);
				if (tileType == 14) {
					AppTHQblob.setCellFlags(cellX, cellY, (byte) (10));
				}
			}
			break;
		case 95:
			if (AppTHQblob.playerColor == 8) {
				AppTHQblob.setTile(cellX, cellY, (byte) 96);
				AppTHQblob.markCellDirty(cellX, cellY);
				AppTHQblob.addScore(-100, false);
				if (tileType == 14) {
					AppTHQblob.setCellFlags(cellX, cellY, (byte) 10);
				}
			}
			break;
		case 96:
			if (AppTHQblob.playerColor < 7) {
				AppTHQblob.setTile(cellX, cellY, (byte) 95);
				AppTHQblob.enqueueFor(1, super.position);
				AppTHQblob.markCellDirty(cellX, cellY);
				AppTHQblob.addScore(100, false);
				if (tileType == 10) {
					AppTHQblob.setCellFlags(cellX, cellY, (byte) 14);
				}
			}
			break;
		}

		if (hitPlayer) {
			AppTHQblob.showMessage(state, cellX, cellY, true);
			return true;
		}
		return false;
	}

	/**
	 * When standing still, only the current spot is tested. A destination off the map stops the
	 * player, or in attract mode removes it with effect 8; otherwise the wall probes in
	 * tryDirections run before the plain isBlocked test.
	 */
	private final boolean checkBlocked() {
		if (velocity == 0L) {
			return isBlocked(super.position);
		}
		if (!AppTHQblob.isValidPosition(targetPos)) {
			if (AppTHQblob.attractMode) {
				AppTHQblob.enqueueFor(8, super.position);
				release();
				return true;
			}
			velocity = 0L;
			return true;
		} else if (tryDirections() || isBlocked(targetPos)) {
			return true;
		}
		return false;
	}

	/**
	 * Contact size per type in 12-bit units: the player's grows with playerSize (13680, about 3.3
	 * units, at size 0), types 9-11 use 12 units and type 12 uses 48.
	 */
	public final int getRadius() {
		switch (type) {
		case 0:
			return speedByLevel[AppTHQblob.playerSize];
		case 9:
		case 10:
		case 11:
			int spread = 12 << 12;
			return spread;
		case 12:
			spread = 48 << 12;
			return spread;

		default:
			return 0;
		}
	}

	/**
	 * Probes points one step from targetPos, ahead and a quarter turn to either side of heading,
	 * each paired with a point one step from the current position along angle. Only the forward
	 * probe can bounce and return true, and the side probes run only if it does not. A side probe
	 * that touches turns angle 64 away, and the third pair point reads angle after any such turn.
	 */
	private final boolean tryDirections() {
		int step = speedByLevel[AppTHQblob.playerSize];
		long l3 = targetPos;
		long l4 = AppTHQblob.rotatedVector(heading, step);
		long l5 = (long) (((int) (l3 >> 32)) + ((int) (l4 >> 32))) << 32 | (((long) ((int) l3 + (int) l4)) & 0xffffffffL);
		l3 = targetPos;
		l4 = AppTHQblob.rotatedVector(heading + 128, step);
		long l6 = (long) (((int) (l3 >> 32)) + ((int) (l4 >> 32))) << 32 | (((long) ((int) l3 + (int) l4)) & 0xffffffffL);
		l3 = targetPos;
		l4 = AppTHQblob.rotatedVector(heading - 128, step);
		long l7 = (long) (((int) (l3 >> 32)) + ((int) (l4 >> 32))) << 32 | (((long) ((int) l3 + (int) l4)) & 0xffffffffL);
		l3 = super.position;
		l4 = AppTHQblob.rotatedVector(angle, step);
		long l8 = (long) (((int) (l3 >> 32)) + ((int) (l4 >> 32))) << 32 | (((long) ((int) l3 + (int) l4)) & 0xffffffffL);
		boolean b = probeCell(l5, l8, true, false);
		if (!b) {
			l3 = super.position;
			l4 = AppTHQblob.rotatedVector(angle + 128, step);
			l8 = (long) (((int) (l3 >> 32)) + ((int) (l4 >> 32))) << 32 | (((long) ((int) l3 + (int) l4)) & 0xffffffffL);
			b = probeCell(l6, l8, false, false);

		}
		if (!b) {
			l3 = super.position;
			l4 = AppTHQblob.rotatedVector(angle - 128, step);
			l8 = (long) (((int) (l3 >> 32)) + ((int) (l4 >> 32))) << 32 | (((long) ((int) l3 + (int) l4)) & 0xffffffffL);
			b = probeCell(l7, l8, false, true);
		}
		return b;
	}

	/**
	 * Tests the 12-unit cell (49152) under from, acting only when AppTHQblob.canPass accepts its
	 * value and type. Bit 64 cells go to placeTile, and object types go to hitObjectAt, whose true
	 * result ends the probe with no bounce. In two-step mode, to is compared with the cell's box
	 * (centre ± 6 units): overlap in x means a y face (turnAway 4 or 1), overlap in y an x face (2
	 * or 8), and corners use the neighbouring cells.
	 */
	private final boolean probeCell(long from, long to, boolean twoStep, boolean swapOnHit) {
		long l3 = from;
		int x = (int) (l3 >> 32);
		int y = (int) l3;
		int cellX = x / 49152;
		int cellY = y / 49152;
		byte tile = AppTHQblob.getCellValue(cellX, cellY);
		// In attract mode an empty cell never bounces.
		if (AppTHQblob.attractMode && tile == 0)
			return false;
		byte type = tile == 0 ? 0 : AppTHQblob.getTileType(cellX, cellY);
		if (AppTHQblob.canPass(tile, type)) {
			if ((tile & 64) == 64) {
				AppTHQblob.placeTile(cellX, cellY, tile, true);
			} else if ((type >= 1 && type <= 12) || (type >= 95 && type <= 96)) {
				if (hitObjectAt(cellX, cellY, (int) tile, (int) type))
					return false;
			}
			if (twoStep) {
				l3 = to;
				int ptrNewX = (int) (l3 >> 32);
				int ptrNewY = (int) l3;
				int ptrCellCenterX = AppTHQblob.tileToPixel(cellX);
				int ptrCellCenterY = AppTHQblob.tileToPixel(cellY);
				int ptrMinX = ptrCellCenterX - 24576;
				int ptrMaxX = ptrCellCenterX + 24576;
				int ptrMinY = ptrCellCenterY - 24576;
				int ptrMaxY = ptrCellCenterY + 24576;
				boolean handled = false;
				if (ptrNewX > ptrMinX && ptrNewX < ptrMaxX) {
					if (ptrNewY <= ptrMinY) {
						turnAway(4);
						handled = true;
					} else if (ptrNewY >= ptrMaxY) {
						turnAway(1);
						handled = true;
					}
				} else if (ptrNewY > ptrMinY && ptrNewY < ptrMaxY) {
					if (ptrNewX <= ptrMinX) {
						turnAway(2);
						handled = true;
					} else if (ptrNewX >= ptrMaxX) {
						turnAway(8);
						handled = true;
					}
				}
				// Corner hit: pick the side to bounce off from the neighbouring walls.
				if (!handled) {
					if (ptrNewX < ptrMinX) {
						if (ptrNewY <= ptrMinY) {
							if (AppTHQblob.isCellBlocked(cellX - 1, cellY)) {
								turnAway(4);
								return true;
							}
							if (AppTHQblob.isCellBlocked(cellX, cellY + 1)) {
								turnAway(2);
								return true;
							}
							// This corner uses the start point's offsets from the box's minimum
							// corner; the other corners compare fixed-point products of
							// coordinates with those of the cell centre.
							int cornerDY = y - ptrMinY;
							if (cornerDY != 0 && AppTHQblob.divFixed(x - ptrMinX, cornerDY) <= 1) {
								turnAway(2);
								return true;
							}
							turnAway(4);
							return true;
						}
						if (!AppTHQblob.isCellBlocked(cellX - 1, cellY)) {
							if (AppTHQblob.isCellBlocked(cellX, cellY - 1)) {
								turnAway(2);
								return true;
							}
							if (AppTHQblob.mulFixed(x, y) < AppTHQblob.mulFixed(ptrCellCenterX, ptrCellCenterY)) {
								turnAway(2);
								return true;
							}
							turnAway(1);
							return true;
						}
					} else {
						if (ptrNewY <= ptrMinY) {
							if (AppTHQblob.isCellBlocked(cellX + 1, cellY)) {
								turnAway(4);
								return true;
							}
							if (AppTHQblob.isCellBlocked(cellX, cellY + 1)) {
								turnAway(8);
								return true;
							}
							if (AppTHQblob.mulFixed(x, y) < AppTHQblob.mulFixed(ptrCellCenterX, ptrCellCenterY)) {
								turnAway(4);
								return true;
							}
							turnAway(8);
							return true;
						}
						if (!AppTHQblob.isCellBlocked(cellX + 1, cellY)) {
							if (AppTHQblob.isCellBlocked(cellX, cellY + 1)) {
								turnAway(8);
								return true;
							}
							int cornerDY = y - ptrMinY;
							if (cornerDY == 0 || AppTHQblob.divFixed(x - ptrMinX, cornerDY) > 1) {
								turnAway(8);
								return true;
							}
						}
					}
					// Corner cases not settled above end with turnAway(1).
					turnAway(1);
				}
				return true;
			}
			// Side probes only turn, with no speed damping: a touch on the -128 side adds 64 and
			// on the +128 side subtracts 64.
			int newAngle = swapOnHit ? angle + 64 : angle - 64;
			setAngle(newAngle, twoStep);
		}
		return false;
	}

	@Override
	public final boolean onContact(Actor actor2) {
		switch (type) {
		case 9:
		case 10:
		case 11:
		case 12:
			if (actor2.type == 0 && !hasTarget()) {
				AppTHQblob.playerColor = 8;
				if (AppTHQblob.pathTimer == -1 || (AppTHQblob.pathTimer != -1 && (AppTHQblob.showInkMessage || AppTHQblob.forceInkMessage))) {
					AppTHQblob.showStatusById(152, 0);
					AppTHQblob.playSound(3);
				}
				if (AppTHQblob.blobMoving && AppTHQblob.chainState == 6) {
					AppTHQblob.showMessageById(false, 142, false);
					AppTHQblob.chainState = 7;
					AppTHQblob.addSlotAt(43, 15319296, true, -1);
				}
			}
			if (actor2.type == 0)
				return false;
			return true;
		case 0:
			if (target == actor2) {
				return false;
			}
			if (actor2.type == 7 && AppTHQblob.pathTimer == (-1)) {
				reset();
			} else if (actor2.isSolid() && actor2.collidable) {
				long l1 = actor2.position;
				long l2 = targetPos;
				// Direction from the player's pending position to the other actor. Bouncy actors
				// set angle to 256 - hitAngle; others negate the heading's sine when the hit lies
				// away from the 0/256 axis and its cosine otherwise.
				long l3 = (long) (((int) (l1 >> 32)) - ((int) (l2 >> 32))) << 32 | (((long) ((int) l1 - (int) l2)) & 0xffffffffL);
				int hitAngle = AppTHQblob.angleOf(l3);
				if (actor2.isBouncy()) {
					setAngle(256 - hitAngle, true);
				} else if (!isBlockedAngle(hitAngle)) {
					turnAway(1);
				} else {
					turnAway(8);
				}
			}
			break;
		}
		return true;
	}

	/**
	 * Codes 1 and 4 set heading to 512 - heading, negating its sine, and flash height; codes 2 and
	 * 8 set it to 256 - heading, negating its cosine, and flash width. Heading 100 becomes 412 or
	 * 156. Both damp speed through setAngle, and other codes do nothing.
	 */
	private final void turnAway(int state) {

		switch (state) {
		case 1:
		case 4:
			setAngle(512 - heading, true);
			setFlash(1, 192, 8);
			break;

		case 2:
		case 8:
			setAngle(256 - heading, true);
			setFlash(0, 192, 8);
			break;

		}
	}

	/**
	 * Sets all three angles after wrapping. If the last change was on the previous frame and the
	 * new angle is within 2 of the angle held before it, the turn is skipped so bounces on
	 * consecutive frames do not flip back and forth. With damping, speed above 20.0 drops to 0.8x,
	 * then below about 199.5 to 0.4x: 1000000 becomes about 799804, then about 319843.
	 */
	private final void setAngle(int newAngle, boolean reward) {
		newAngle = AppTHQblob.wrap512(newAngle);
		if (lastFrame == AppTHQblob.frameTick - 1) {
			int delta = newAngle - previousAngle;
			if ((delta < 0 ? -delta : delta) <= 2) {
				lastFrame = AppTHQblob.frameTick;
				return;
			}
		}
		previousAngle = angle;
		desiredAngle = heading = angle = newAngle;
		if (reward) {
			if (stamina > 81920) {
				stamina = AppTHQblob.mulFixed(stamina, 3276);
			}
			if (stamina < 817152) {
				stamina = AppTHQblob.mulFixed(stamina, 1638);
			}
		}
		lastFrame = AppTHQblob.frameTick;
	}

	/**
	 * True within an eighth turn (64) of 0 or 256, borders excluded: 63, 200 and 449 are true; 64
	 * and 192 are false.
	 */
	private static boolean isBlockedAngle(int a) {
		return a < 64 || a > 192 && a < 320 || a > 448;
	}

	@Override
	public final void render() {
		// Enemies 9 and 10 pick a four-frame row by facing and cycle it only while moving; types
		// 11 and 12 choose a frame from their height relative to the view centre.
		if (type == 0) {
			drawBody(stateChangeTime, stopped);
			return;
		}
		Graphics g = AppTHQblob.screenGraphics;
		int x = AppTHQblob.toScreenX(super.position);
		int y = AppTHQblob.toScreenY(super.position);
		switch (type) {
		case 9:
		case 10:
			int dirFrame = (angle >= 128 && angle <= 384) ? 1 : 0;
			int idx = 0;
			if (velocity != 0L) {
				// Frame 0..3 advances every 128 clock ticks.
				idx = (AppTHQblob.menuClock.ticks & 511) >> 7;
			}
			AppTHQblob.drawSpriteAt(g, 108 + (type - 9), x, y, (dirFrame << 2) + idx);
			drawMarker(x, y);
			break;
		case 11:
		case 12:
			int flap = AppTHQblob.viewCenterY - y;
			// Above the view centre gives frame 0, at or below it frame 1, and within 48 of it
			// frame 2.
			int bc = flap > 0 ? 0 : 1;
			if ((flap < 0 ? -flap : flap) < (48))
				bc = 2;
			AppTHQblob.drawSpriteAt(g, 112 + (type - 11), x, y, bc);
			break;
		}
	}

	private final void drawMarker(int x, int y) {
		// Rings the enemy named by a mode 3 path step whose value minus 85 equals its tag;
		// release() uses the same test.
		if (AppTHQblob.pathTimer != -1 && AppTHQblob.pathMode[AppTHQblob.pathCount] == 3 && AppTHQblob.pathStep[AppTHQblob.pathCount] - 85 == tag) {
			Graphics graphics = AppTHQblob.screenGraphics;
			graphics.setColor(10182048);
			AppTHQblob.drawArc(graphics, x, y, 24, 24, 0, 360);
		}
	}

	/**
	 * A new flash never shortens a longer one still running but always replaces the decay; 192
	 * with decay 8 lasts 24 frames.
	 */
	public static final void setFlash(int slotIndex, int count, int power) {
		if (count > slotTimer[slotIndex]) {
			slotTimer[slotIndex] = count;
		}
		slotDecay[slotIndex] = power;
	}

	/**
	 * Each active channel loses slotDecay per call and sets slotOffset to a cosine wobble with the
	 * pre-decrease timer as amplitude, while slotPhase steps by 48. The phase is divided by
	 * playerSize + 1, so larger players wobble more slowly. A channel reaching zero resets to
	 * rest.
	 */
	private static void updateSlots() {
		for (int i = 0; i < 2; i++) {
			if (slotTimer[i] <= 0) {
				continue;
			}
			int t1 = slotPhase[i] << 2;
			int t2 = t1 / (AppTHQblob.playerSize + 1);
			int count = slotTimer[i];
			slotTimer[i] -= slotDecay[i];
			if (slotTimer[i] <= 0) {
				slotPhase[i] = 0;
				slotOffset[i] = 0;
				slotTimer[i] = 0;
				continue;
			}
			slotOffset[i] = AppTHQblob.sinScaled(
					(t2 + 128), count);
			slotPhase[i] += (24) << 1;
		}
	}

	/**
	 * Draws a shadow, a body circle and three shrinking segments, plus feet, eye and brow sprites.
	 * Size starts from the size step squashed by the flash channels and then the tint. It grows
	 * with the carry arc from shadowAlpha, which also lifts the body and shifts the shadow.
	 */
	private final void drawBody(int stateChangeTime, boolean stopped) {
		Graphics graphics = AppTHQblob.screenGraphics;
		int playerScreenX = AppTHQblob.toScreenX(super.position);
		int playerScreenY = AppTHQblob.toScreenY(super.position);
		int size = AppTHQblob.sizeSteps[AppTHQblob.playerSize];
		updateSlots();
		slotSmooth[0] = (slotSmooth[0] + slotOffset[0]) >> 1;
		slotSmooth[1] = (slotSmooth[1] + slotOffset[1]) >> 1;
		// Out of 1023: a smoothed offset of 200 keeps about 80% of the size on that axis.
		int seg0 = ((1 << 10) - 1) - slotSmooth[0];
		int seg1 = ((1 << 10) - 1) - slotSmooth[1];
		int scaleX = (size * seg0) >> 10;
		int scaleY = (size * seg1) >> 10;
		// stamina >> 13 capped at 255 maps to 255 at rest down to 64 at full speed. Each draw, the
		// squashed axis moves an eighth of the way there and the other relaxes toward 255; width
		// is squashed when angle is away from the 0/256 axis, height otherwise.
		int boost = stamina >> 13;
		if (boost > 255) {
			boost = 255;
		}
		int botScalePercent = 255 - (boost * 192 >> 8);
		int color = AppTHQblob.baseColors[AppTHQblob.playerColor];
		boolean submerged = AppTHQblob.hasPendingTimer();
		if (AppTHQblob.playerColor != 7) {
			if (!submerged)
				AppTHQblob.drawCursor(super.position, color);
		}
		boolean botFacing = !isBlockedAngle(angle);
		if (botFacing) {
			tint[0] = ((tint[0] * 7) + botScalePercent) >> 3;
			tint[1] = ((tint[1] * 7) + 255) >> 3;
		} else {
			tint[1] = ((tint[1] * 7) + botScalePercent) >> 3;
			tint[0] = ((tint[0] * 7) + 255) >> 3;
		}
		int w = (scaleX * tint[0]) >> 8;
		int h = (scaleY * tint[1]) >> 8;
		int shadowFactor = shadowAlpha();
		w = w + ((w * shadowFactor) >> 9);
		h = h + ((h * shadowFactor) >> 9);
		if (!submerged) {
			int shadowOffset = 24 + (shadowFactor >> 2) << 5 >> 8;
			graphics.setColor(5065287);
			AppTHQblob.fillCircle(graphics, playerScreenX - shadowOffset - (w >> 1), playerScreenY + shadowOffset - (h >> 1), w - (w * shadowFactor >> 9), h - (h * shadowFactor >> 9));
			// For eight draws after a carry completes, the body is enlarged by 50% (inv 128) on
			// the first, down to about 6% (inv 16) on the eighth.
			int cooldownFrame = cooldownFrame();
			if (cooldownFrame != -1) {
				int inv = ((9) - cooldownFrame) << 4;
				w += (w * inv) >> 8;
				h += (h * inv) >> 8;
			}
			playerScreenY -= shadowFactor * 24 >> 8;
			graphics.setColor(AppTHQblob.colorRamps[AppTHQblob.playerColor][0]);
			AppTHQblob.fillCircle(graphics, playerScreenX - (w >> 1), playerScreenY - (h >> 1), (w - 1), h);
		}
		lastDrawAngle = angle;
		// Eight facings on even frames 0..14, with angle rounded to the nearest eighth by the +32;
		// each sprite pair uses frame and frame + 1.
		int frame = AppTHQblob.wrap512(angle + 32) >> 6 << 1;
		for (int side = 0; side < 3; ++side) {
			w = w * (224 - (side << 4)) >> 8;
			h = h * (224 - (side << 4)) >> 8;
			// Segments shrink to 224, 208 and 192 parts in 256 of the previous size and are offset
			// by -8, -32 and -56 parts in 256 along the fixed angle 320, not the facing.
			int segmentOffset = -(80 - (3 - side) * 24);
			int segmentX = playerScreenX + AppTHQblob.sinScaled(320 + 128,
					w * segmentOffset >> 8);
			int segmentY = playerScreenY - AppTHQblob.sinScaled(320, h * segmentOffset >> 8);
			graphics.setColor(AppTHQblob.colorRamps[AppTHQblob.playerColor][side + 1]);
			if (side == 0) {
				int now = AppTHQblob.menuClock.ticks;
				// Feet spread out over 400 ticks after the player stops; after it starts moving
				// they shrink over 400 ticks and then stop being drawn.
				int elapsed = now - stateChangeTime;
				if (!stopped) {
					elapsed = 400 - elapsed;
				}
				if (stopped || stateChangeTime + 400 > now) {
					int halfW = w >> 1;
					int halfH = h >> 1;
					int offsetX = AppTHQblob.sinScaled(lastDrawAngle + 128, h >> 2);
					int offsetY = AppTHQblob.sinScaled(lastDrawAngle, w >> 2);
					if (stateChangeTime + 400 > now) {
						halfW = halfW * elapsed / 400;
						halfH = halfH * elapsed / 400;
						offsetX = offsetX * elapsed / 400;
						offsetY = offsetY * elapsed / 400;
					}
					int spreadX = AppTHQblob.sinScaled(lastDrawAngle, halfW);
					int spreadY = AppTHQblob.sinScaled(lastDrawAngle + 128, halfH);
					AppTHQblob.drawSpriteAt(graphics, 119 + AppTHQblob.playerColor, playerScreenX - spreadX + offsetX, playerScreenY - spreadY - offsetY, frame);
					AppTHQblob.drawSpriteAt(graphics, 119 + AppTHQblob.playerColor, playerScreenX + spreadX + offsetX, playerScreenY + spreadY - offsetY, frame + 1);
				}
			}
			AppTHQblob.fillCircle(graphics, segmentX - (w >> 1), segmentY - (h >> 1), w, h);
			if (side == 2) {
				int eyeX = AppTHQblob.sinScaled(lastDrawAngle, (w >> 2) + 1);
				int eyeY = AppTHQblob.sinScaled(lastDrawAngle + 128,
						(h >> 2) + 1);
				// Blink value 1 of every 19 hides the pupils, 0 and 2 draw them small (2) and
				// others large (4); above 266.0 speed they stay small. Large pupils are a plus of
				// two rectangles per eye.
				int blink = (AppTHQblob.blinkPhase >> 1) % 19;
				if (blink != 1) {
					int pupil = 4 - (blink > 2 ? 0 : 2);
					if (stamina > 1089536) {
						pupil = 2;
					}
					int pupilX = AppTHQblob.sinScaled(lastDrawAngle + 128, h - (pupil >> 1) >> 1);
					int pupilY = AppTHQblob.sinScaled(lastDrawAngle, w - (pupil >> 1) >> 1);
					graphics.setColor(16777215);
					if (pupil > 2) {
						AppTHQblob.fillRect(graphics, playerScreenX - eyeX
								+ pupilX
								- (pupil >> 1)
								+ (pupil >> 2), playerScreenY
								- eyeY - pupilY - (pupil >> 1), pupil >> 1, pupil);
						AppTHQblob.fillRect(graphics, playerScreenX - eyeX
								+ pupilX - (pupil >> 1), playerScreenY - eyeY
								- pupilY - (pupil >> 1) + (pupil >> 2), pupil, pupil >> 1);
						AppTHQblob.fillRect(graphics, playerScreenX + eyeX
								+ pupilX
								- (pupil >> 1)
								+ (pupil >> 2), playerScreenY
								+ eyeY - pupilY - (pupil >> 1), pupil >> 1, pupil);
						AppTHQblob.fillRect(graphics, playerScreenX + eyeX
								+ pupilX - (pupil >> 1), playerScreenY + eyeY
								- pupilY - (pupil >> 1) + (pupil >> 2), pupil, pupil >> 1);
					} else {
						AppTHQblob.fillRect(graphics, playerScreenX
								- eyeX + pupilX - (1), playerScreenY - eyeY
								- pupilY - (1), pupil, pupil);
						AppTHQblob.fillRect(graphics, playerScreenX
								+ eyeX + pupilX - (1), playerScreenY + eyeY
								- pupilY - (1), pupil, pupil);
					}
				}
				int browW = w * 10 >> 4;
				int browH = h * 10 >> 4;
				int browOffsetX = AppTHQblob.sinScaled(lastDrawAngle + 128, h >> 1);
				int browOffsetY = AppTHQblob.sinScaled(lastDrawAngle, w >> 1);
				int browX = AppTHQblob.sinScaled(lastDrawAngle, browW);
				int browY = AppTHQblob.sinScaled(lastDrawAngle + 128, browH);
				// Brow frames jump by 16 for players below size 2 or faster than 266.0.
				if (AppTHQblob.playerSize < (2)
						|| stamina > 1089536) {
					frame += 16;
				}
				AppTHQblob.drawSpriteAt(graphics, 128 + AppTHQblob.playerColor, playerScreenX - browX - browOffsetX, playerScreenY - browY + browOffsetY, frame);
				AppTHQblob.drawSpriteAt(graphics, 128 + AppTHQblob.playerColor, playerScreenX + browX - browOffsetX, playerScreenY + browY + browOffsetY, frame + 1);
			}
		}
	}

	/**
	 * Returns 1 to 8 on successive calls while cooling, clearing cooling on the eighth, and -1
	 * otherwise; drawBody advances it once per draw.
	 */
	private static int cooldownFrame() {
		if (cooling) {
			++coolTicks;
			if (coolTicks >= 8) {
				cooling = false;
			}
			return coolTicks;
		}
		return -1;
	}

	/**
	 * round / maxRounds scaled to 0..255 is half of the 512-step circle, so the sine rises from 0
	 * to its peak mid-carry and back. maxRounds 8 at round 4 gives 127, nearly the full 255;
	 * carries of 5 rounds or fewer peak at 127.
	 */
	private static int shadowAlpha() {
		if (roundCounter < 0 || roundCounter >= maxRounds || target == null) {
			return 0;
		}
		int t = roundCounter << 12;
		t = AppTHQblob.mulFixed(t, phase);
		t = AppTHQblob.mulFixed(t, 1044480);
		int shadowAlpha = AppTHQblob.sinScaled(t >> 12, maxRounds > 5 ? 255 : 127);
		return shadowAlpha;

	}

	@Override
	public final boolean isSolid() {
		return true;
	}

	/**
	 * A quarter of the whole-unit distance between AppTHQblob.player and the target, at least 1;
	 * an offset of 30 by 40 units gives 50 / 4 = 12 rounds.
	 */
	private static int rangeFromTarget() {
		if (target == null) {
			return 0;
		}
		long playerPos = AppTHQblob.player.position;
		long targetPosition = target.position;
		int playerX = (int) (playerPos >> 32) >> 12;
		int playerY = (int) playerPos >> 12;
		int targetX = (int) (targetPosition >> 32) >> 12;
		int targetY = (int) targetPosition >> 12;
		int dx = playerX - targetX;
		int dy = playerY - targetY;
		int distSq = dx * dx + dy * dy;
		int range;
		range = (AppTHQblob.isqrt(distSq)) >> 2;
		return range > 1 ? range : 1;
	}

	public static final boolean hasTarget() {
		return target != null;
	}

	@Override
	public final void release() {
		if (AppTHQblob.playMode == 1 && (type == 9 || type == 10)) {
			if (AppTHQblob.countMode == 1)
				AppTHQblob.defeatCount++;
			if (AppTHQblob.pathTimer != -1 && AppTHQblob.pathMode[AppTHQblob.pathCount] == 3
					&& AppTHQblob.pathStep[AppTHQblob.pathCount] - 85 == tag)
				AppTHQblob.onMoveStep();
			if (AppTHQblob.blobMoving) {
				AppTHQblob.blobSelected++;
				if (AppTHQblob.blobSelected == 3 && (AppTHQblob.chainState == 6 || AppTHQblob.chainState == 7)) {
					AppTHQblob.showMessageById(false, 143, false);
					AppTHQblob.chainState = 8;
					AppTHQblob.updateTilesOfType(26);
					AppTHQblob.updateTilesOfType(27);
					AppTHQblob.addSlotAt(44, 15319296, true, -1);
				}
			}
		} else
			if (type == 0) {
				target = null;
			}
		AppTHQblob.removeObject(this);
	}

	/**
	 * mirror = 512 - angle picks the neighbours to test: below 256 checks cellY - 1 (bit 1),
	 * otherwise cellY + 1 (bit 4); 128..384 checks cellX - 1 (bit 8), otherwise cellX + 1 (bit 2).
	 * Angle 400 gives mirror 112, checking cellY - 1 and cellX + 1.
	 */
	private static int wallMask(int cellX, int cellY, int angle) {
		int wallMask = 0;
		int mirror = (512 - angle);
		if (mirror < 256) {
			// UP
			if (!AppTHQblob.isRoadCell(cellX, cellY - 1))
				wallMask |= 1;
		} else {
			// DOWN
			if (!AppTHQblob.isRoadCell(cellX, cellY + 1))
				wallMask |= 4;
		}
		if (mirror >= 128 && mirror <= 384) {
			if (!AppTHQblob.isRoadCell(cellX - 1, cellY))
				wallMask |= 8;
		} else {
			if (!AppTHQblob.isRoadCell(cellX + 1, cellY))
				wallMask |= 2;
		}
		return wallMask;
	}

	/**
	 * Returns the offset from this actor to its nearest target, not the target's position.
	 * Candidates are AppTHQblob.player unless colour is 8, and type 14 actors with a nonzero tag
	 * listed after focusEntity. The listed ones are skipped when level on either axis, and each
	 * squared part must stay below 2^30 - 1 so the sum fits an int. -1L means none.
	 */
	private final long findNearestTarget() {
		long ltpos = AppTHQblob.player.position;
		long lapos = super.position;
		long lpos = (long) ((int) (ltpos >> 32) - (int) (lapos >> 32)) << 32 | (((long) ((int) ltpos - (int) lapos)) & 0xffffffffL);
		int closestDistance = Integer.MAX_VALUE;
		int dx = (int) (lpos >> 32) >> 12;
		int dy = (int) lpos >> 12;
		if (AppTHQblob.playerColor != 8) {
			closestDistance = dx * dx + dy * dy;
		}
		Object actor = AppTHQblob.focusEntity.next();
		while (actor != null) {
			if (((Actor) actor).type == 14 && ((Actor) actor).tag != 0) {
				ltpos = ((Actor) actor).position;
				lapos = super.position;
				long lpos2 = (long) ((int) (ltpos >> 32) - (int) (lapos >> 32)) << 32 | (((long) ((int) ltpos - (int) lapos)) & 0xffffffffL);
				int dx2 = (int) (lpos2 >> 32) >> 12;
				int dy2 = (int) lpos2 >> 12;
				int distance = dx2 * dx2;
				int distance2 = dy2 * dy2;
				if (distance > 0 && distance2 > 0 && distance < 1073741823 && distance2 < 1073741823 && (distance + distance2) < closestDistance) {
					lpos = lpos2;
					closestDistance = distance + distance2;
				}
			}
			actor = ((Actor) actor).next();
		}
		if (closestDistance == Integer.MAX_VALUE) {
			return -1L;
		}
		return lpos;
	}

	/**
	 * Colour 7 takes the picked colour directly and colour 8 ignores it; any other colour starts a
	 * round and maps through indexTriples by the pick (2 to column 1, 4 to column 2, else column
	 * 0). The tutorial count and slot effect run first in every case.
	 */
	public static final void switchState(int color) {
		if (AppTHQblob.blobMoving) {
			AppTHQblob.shapeCount++;
			if (AppTHQblob.shapeCount == 2) {
				AppTHQblob.showMessageById(false, 135, false);
				AppTHQblob.updateTilesOfType(22);
				AppTHQblob.addSlotAt(38, 15319296, true, -1);
			}
		}

		AppTHQblob.enqueueSlot(AppTHQblob.player.position, color);
		int result;
		if ((result = AppTHQblob.playerColor) == 7) {
			AppTHQblob.playerColor = color;
			return;
		} else if (result == 8) {
			return;
		} else {
			AppTHQblob.onRoundStart();
			int index = 0;
			switch (color) {
			case 2:
				index = 1;
				break;
			case 4:
				index = 2;
				break;
			default:
				index = 0;
			}
			AppTHQblob.playerColor = AppTHQblob.indexTriples[result][index];
		}

	}

	/**
	 * Each of count particles gets a random direction and a distance from spreadRadius / 2 to
	 * about 1.5 * spreadRadius. It drifts outward (offset times 1/4 + age/1024), falls by age² /
	 * 65536, and shrinks from baseLength as age (playerData) nears 1024. baseLength 12 at age 512
	 * gives size 6. Past age 512, a rainbow request also stamps dots offscreen and releases the
	 * effect's timer.
	 */
	public static final void drawParticles(int effect, int wx, int wy, int playerData,
			int color, int count, int baseLength, int spreadRadius, boolean rainbow) {
		Graphics canvas = AppTHQblob.screenGraphics;
		boolean doRainbow = rainbow && playerData > 512;
		Graphics graphics = null;
		if (doRainbow) {
			graphics = AppTHQblob.getOffscreenGraphics();
			graphics.setColor(color);
		}
		for (int jx = 0; jx < count; ++jx) {
			int direction = AppTHQblob.nextRandom(512);
			int distance = AppTHQblob.nextRandom(spreadRadius)
					+ (spreadRadius >> 1);
			int sx = AppTHQblob.sinScaled(direction, distance);
			int sy = AppTHQblob.sinScaled(direction + 128, distance);
			sy = sy + ((playerData * playerData) >> 16);
			int ox = ((sx >> 2) + ((sx * playerData) >> 10));
			int oy = ((sy >> 2) + ((sy * playerData) >> 10));
			int scale = AppTHQblob.clamp(((baseLength * ((1 << 10) - playerData)) >> 10), 1, 999);
			// Only sizes above 3 get the coloured circle; every particle gets the lighter centre
			// square.
			if (scale > 3) {
				canvas.setColor(color);
				AppTHQblob.fillCircle(canvas, wx - (scale >> 1) + ox, wy - (scale >> 1) + oy,
						scale, scale);
			}
			canvas.setColor(AppTHQblob.mixColors(16777215, color, 180));
			AppTHQblob.fillRect(canvas, wx - (scale >> 2) + ox, wy
					- (scale >> 2) + oy, scale >> 1, scale >> 1);
			if (doRainbow) {
				int rainbowSize = AppTHQblob.clamp(AppTHQblob.randomMod(6) + 6, 1, 99);
				int sx2 = wx - (rainbowSize >> 1) + ox;
				int sy2 = wy - (rainbowSize >> 1) + oy;
				int distX = AppTHQblob.viewCenterX - sx2;
				int distY = AppTHQblob.viewCenterY - sy2;
				// Only dots near the view centre are stamped, wrapped into a 264 by 360 area.
				if ((distX < 0 ? -distX : distX) < 120
						&& (distY < 0 ? -distY : distY) < 160) {
					AppTHQblob.fillCircle(graphics, sx2 % 264, sy2 % 360, rainbowSize, rainbowSize);
				}
			}
		}
		if (doRainbow) {
			AppTHQblob.releaseTimer(effect);
		}
	}

	public static final void drawCloud(int effect) {
		// Three layers of 20 particles in item colours 0, 1 and 2, each reseeded from vertexZ plus
		// 0, 666 or 999 so the layers scatter differently.
		int size = AppTHQblob.clamp(12, 2, 99);
		int age = AppTHQblob.getTimerProgress(effect);
		AppTHQblob.setRandomSeed(AppTHQblob.vertexZ[effect]);
		drawParticles(effect, AppTHQblob.vertexX[effect], AppTHQblob.vertexY[effect], age,
				AppTHQblob.itemColors[0], 20, size,
				72, false);
		AppTHQblob.setRandomSeed(AppTHQblob.vertexZ[effect] + 666);
		drawParticles(effect, AppTHQblob.vertexX[effect], AppTHQblob.vertexY[effect], age,
				AppTHQblob.itemColors[1], 20, size,
				72, false);
		AppTHQblob.setRandomSeed(AppTHQblob.vertexZ[effect] + 999);
		drawParticles(effect, AppTHQblob.vertexX[effect], AppTHQblob.vertexY[effect], age,
				AppTHQblob.itemColors[2], 20, size,
				72, false);
	}

	/**
	 * The only helper here that asks for the rainbow stamp.
	 */
	public static final void drawScatter(int effect, int count, int colorSlot) {
		AppTHQblob.setRandomSeed(AppTHQblob.vertexZ[effect]);
		int size = AppTHQblob.clamp(12, 2, 99);
		int age = AppTHQblob.getTimerProgress(effect);
		drawParticles(effect, AppTHQblob.vertexX[effect], AppTHQblob.vertexY[effect], age,
				AppTHQblob.itemColors[colorSlot], count, size, 48,
				true);
	}

	/**
	 * Three sparks in the item colour stored for this effect.
	 */
	public static final void drawSpark(int effect) {
		AppTHQblob.setRandomSeed(AppTHQblob.vertexZ[effect]);
		int size = AppTHQblob.clamp(16, 2, 99);
		int age = AppTHQblob.getTimerProgress(effect);
		drawParticles(effect, AppTHQblob.vertexX[effect], AppTHQblob.vertexY[effect], age,
				AppTHQblob.itemColors[AppTHQblob.vertexColor[effect]], 3, size,
				36, false);
	}

	public static final void drawPuff(int effect) {
		AppTHQblob.setRandomSeed(AppTHQblob.vertexZ[effect]);
		int size = AppTHQblob.clamp(12, 2, 99);
		int age = AppTHQblob.getTimerProgress(effect);
		drawParticles(effect, AppTHQblob.vertexX[effect], AppTHQblob.vertexY[effect], age,
				AppTHQblob.itemColors[11], 3, size, 24,
				false);
	}

	/**
	 * Colour mixes item colours 10 and 9 with age >> 2 as the mix amount, so it shifts as the
	 * effect ages.
	 */
	public static final void drawRing(int effect) {
		AppTHQblob.setRandomSeed(AppTHQblob.vertexZ[effect]);
		int size = AppTHQblob.clamp(16, 2, 99);
		int age = AppTHQblob.getTimerProgress(effect);
		int fromColor = AppTHQblob.itemColors[9];
		int ringColor = AppTHQblob.mixColors(AppTHQblob.itemColors[10], fromColor, age >> 2);
		drawParticles(effect, AppTHQblob.vertexX[effect], AppTHQblob.vertexY[effect], age,
				ringColor, 4, size, 24,
				false);
	}
}
