/*
 * Moves a screen through numbered states whose allowed moves are given as predecessor and
 * successor lists, and draws the layers queued for a frame in ascending order. requestTransition
 * checks a move and records it in fromState and toState. tick then finishes the move in two steps:
 * it leaves when canExit allows and enters when canEnter allows, then calls updateState. Negative
 * values are markers: -127 means none, -126 means in transition, -125 means entry and -124 means
 * exit.
 */
package com.sellevan.microedition.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class StateMachine extends View {
	private static final String[] STATE_NAMES = { "INVALID", "TRANSITING",
			"ENTRY", "EXIT" };

	/**
	 * Each element is an Object[5]: state Byte, came-from Byte, going-to Byte, predecessor Vector
	 * and successor Vector.
	 */
	private Vector nodes;

	/**
	 * Null until the first entered state.
	 */
	private Object[] currentNode;

	/**
	 * -127 once the old state has been left or when no transition is pending.
	 */
	protected byte fromState;

	protected byte toState;

	/**
	 * Ring buffer of previously left states; historyIndex -1 turns recording off.
	 */
	private byte[] history;

	private byte historyIndex;

	private byte[] renderQueue;

	private byte renderQueueSize;

	private byte[] renderedLayers;

	private byte renderedCount;

	private byte sortRequest = 0;

	private byte sortFlag = 1;

	/**
	 * render sorts when sortRequest shares a bit with sortMask or sortFlag, but clears only the
	 * sortFlag bit afterwards.
	 */
	protected byte sortMask = 2;

	protected abstract boolean canExit();

	protected abstract boolean canEnter();

	protected abstract void updateState();

	protected abstract void drawLayer(byte state, byte layer);

	protected String stateName(byte state) {
		// Marker values map to names. For example, -125 gives STATE_NAMES[-125 + 127] =
		// STATE_NAMES[2], which is "ENTRY".
		if (state > -124) {
			return "" + state;
		}
		return STATE_NAMES[state - -127];
	}

	protected final byte getCurrentState() {
		// -126 is returned whenever either half of a transition is still pending.
		if ((fromState == -127)
				&& (toState == -127)) {
			if (currentNode == null) {
				return -127;
			}
			return ((Byte) currentNode[0]).byteValue();
		}
		return -126;
	}

	private void enterState(byte state) {
		byte previousState = -127;
		if (currentNode != null) {
			previousState = ((Byte) currentNode[0]).byteValue();
		}
		currentNode = findNode(state);

		if (currentNode == null) {
			throw new IllegalArgumentException(describeError("setState",
					"invalid state ID " + state));
		}

		// The index wraps. With 12 slots, writing at 11 moves the index to 12, which becomes 0, so
		// the oldest entry is overwritten.
		if ((historyIndex >= 0)
				&& (previousState != -127)) {
			history[historyIndex] = previousState;
			historyIndex = (byte) (historyIndex + 1);

			if (historyIndex >= history.length) {
				historyIndex = (byte) (historyIndex - history.length);
			}
		}
	}

	public StateMachine(String name) {
		super(name);

		nodes = new Vector();
		currentNode = null;
		toState = -127;
		fromState = -127;

		// By default 12 past states are kept and 8 layers can be queued.
		setHistorySize(12);

		initRenderQueue((byte) 8);
	}

	protected final void setHistorySize(int size) {
		// A size of zero or below turns history off entirely.
		if (size <= 0) {
			history = null;
			historyIndex = -1;
			return;
		}
		history = new byte[size];
		historyIndex = 0;

		for (int i = 0; i < history.length; i++) {
			history[i] = -127;
		}
	}

	private Object[] findNode(byte state) {
		// Linear search that returns the first node with this ID, so a duplicated ID shadows the
		// later node.
		for (int i = 0; i < nodes.size(); i++) {
			Object[] node = (Object[]) nodes.elementAt(i);

			if (((Byte) node[0]).byteValue() == state) {
				return node;
			}

		} // end for each node

		return null;
	}

	private static boolean hasPredecessor(Object[] node, byte state) {
		Vector pred = (Vector) node[3];

		int i = 0;

		for (i = 0; i < pred.size(); i++) {
			if (((Byte) pred.elementAt(i)).byteValue() == state) {
				return true;
			}
		}
		return false;
	}

	private static boolean hasSuccessor(Object[] node, byte state) {
		Vector succ = (Vector) node[4];

		int i = 0;

		for (i = 0; i < succ.size(); i++) {
			if (((Byte) succ.elementAt(i)).byteValue() == state) {
				return true;
			}
		}
		return false;
	}

	protected final void addNode(byte state, Vector predecessors,
			Vector successors) {
		// Requires a non-negative ID and at least one predecessor and one successor. The vectors
		// are stored as given.
		if ((state <= -1) || (predecessors == null)
				|| (predecessors.size() < 1) || (successors == null)
				|| (successors.size() < 1)) {
			throw new IllegalArgumentException(
					describeError("addNode",
							"a node must have a state ID > -1, and at least one predecessor and one successor."));
		}
		Object[] newNode = new Object[5];

		newNode[0] = new Byte(state);

		newNode[1] = new Byte((byte) -127);

		newNode[2] = new Byte((byte) -127);

		newNode[3] = predecessors;
		newNode[4] = successors;

		nodes.addElement(newNode);
	}

	protected final void addNode(byte state, byte[] preds, byte[] succs) {
		Vector pv = new Vector();

		for (int i = 0; i < preds.length; i++) {
			pv.addElement(new Byte(preds[i]));
		}
		Vector sv = new Vector();

		for (int i = 0; i < succs.length; i++) {
			sv.addElement(new Byte(succs[i]));
		}
		addNode(state, pv, sv);
	}

	/**
	 * Validates a move and only records it; nothing is entered until tick runs. It throws if a
	 * transition is already pending.
	 */
	protected final void requestTransition(byte newState) {
		Object[] newNode = null;

		byte oldState = -127;

		if (getCurrentState() == -126) {
			throw new IllegalStateException(describeError(
					"validateTransition",
					"can't validate the transition to "
							+ stateName(newState)
							+ " because another transition is in progress."));
		}
		// Exit is allowed only from an entered state that lists -124 among its successors.
		if (newState == -124) {
			if (currentNode == null) {
				throw new IllegalStateException(
						describeError("validateTransition",
								"navigating from entry to exit is not allowed"));
			}
			oldState = ((Byte) currentNode[0]).byteValue();

			if (!hasSuccessor(currentNode, newState)) {
				throw new IllegalArgumentException(
						describeError(
								"validateTransition",
								"the state "
										+ stateName(newState)
										+ " is not in the successors list of the state "
										+ stateName(oldState)));
			}
			fromState = oldState;
			toState = -124;
			currentNode[2] = new Byte((byte) -124);
			return;
		}

		// Assert: newState > -124 is a valid state ID

		if ((newNode = findNode(newState)) == null) {
			throw new IllegalArgumentException(describeError(
					"validateTransition",
					"invalid successor state ID " + stateName(newState)));
		}
		if (currentNode == null) {
			// The first entry needs -125 in the target's predecessors.
			if (!hasPredecessor(newNode, (byte) -125)) {
				throw new IllegalArgumentException(
						describeError("validateTransition",
								"tried to navigate from an entry point to the state "
										+ stateName(newState)
										+ ", but this state is not specified as an entry point successor."));
			}
			fromState = -125;
			toState = newState;
			newNode[1] = new Byte((byte) -125);
			return;
		}
		// Assert: currentNode != null

		oldState = ((Byte) currentNode[0]).byteValue();

		// A normal move must be allowed on both sides: the target must be a successor of the old
		// state, and the old state a predecessor of the target.
		if (!hasSuccessor(currentNode, newState)) {
			throw new IllegalArgumentException(
					describeError(
							"validateTransition",
							"the state "
									+ stateName(newState)
									+ " is not in the successors list of the state "
									+ stateName(oldState)));
		}
		if (!hasPredecessor(newNode, oldState)) {
			throw new IllegalArgumentException(
					describeError(
							"validateTransition",
							"the state "
									+ stateName(oldState)
									+ " is not in the predecessors list of the state "
									+ stateName(newState)));
		}
		// Everything is OK.

		currentNode[2] = new Byte(newState);
		newNode[1] = new Byte(oldState);

		fromState = oldState;
		toState = newState;
	}

	protected final void tick() {
		if (getCurrentState() == -126) {
			// First phase: fromState is cleared only once canExit agrees. The entry phase below
			// waits for that.
			if ((fromState != -127)
					&& (canExit())) {
				fromState = -127;
			}

			if ((fromState == -127)
					&& (toState != -127)
					&& (canEnter())) {
				// A pending exit sets exit command 0 instead of entering a node.
				if (toState == -124) {
					setExitCommand(0);
				} else {
					enterState(toState);
				}
				toState = -127;
			}

		}

		byte state;

		// If no state has been entered when the transition ends, exit command -190 is set.
		// updateState still runs in that case, because the state is not -126.
		if ((state = getCurrentState()) == -127) {
			System.out
					.println("## "
							+ "C:\\projects\\LostPlanet\\.genersys\\src\\com\\mikoishi\\microedition\\game\\Menu.java"
							+ "(380): "
							+ describeError("update",
									"reached an invalid. Aborting."));

			setExitCommand(-190);
		}

		if (state != -126) {
			updateState();

			// Bit 0 of renderFlags is set only when layers are waiting to be drawn.
			if (renderQueueSize > 0)
				renderFlags |= 0x1;
		}
	}

	protected final void initRenderQueue(byte size) {
		this.renderQueue = new byte[size];
		this.renderedLayers = new byte[size];
		this.renderQueueSize = 0;
	}

	/**
	 * Ignores a layer that is already queued. A new layer is appended unless the 8-slot queue is
	 * full. Either way it is dropped from renderedLayers and a sort is requested.
	 */
	protected final void addLayerToRender(byte layer) {
		boolean exists = false;
		int i;
		for (i = 0; i < renderQueueSize; i++) {
			if (renderQueue[i] == layer) {
				exists = true;
			}
		}
		if (!exists) {
			if (renderQueueSize >= renderQueue.length) {
				System.out
						.println("** "
								+ "C:\\projects\\LostPlanet\\.genersys\\src\\com\\mikoishi\\microedition\\game\\Menu.java"
								+ "(435): "
								+ "addLayerToRender: can't add "
								+ layer
								+ " because the queue is full.");
			} else {
				renderQueue[renderQueueSize] = layer;
				renderQueueSize = (byte) (renderQueueSize + 1);
			}
			// clean renderedLayers for this layer

			byte keptCount = 0;
			// Compacts renderedLayers in place, keeping every entry except this layer.
			for (i = 0; i < renderedCount; i++) {
				if (renderedLayers[i] != layer) {
					renderedLayers[keptCount] = renderedLayers[i];

					keptCount = (byte) (keptCount + 1);
				}

			}
			renderedCount = keptCount;

			sortRequest = (byte) (sortRequest | sortFlag);
		}
	}

	protected final void render(Graphics g) {
		byte state = getCurrentState();

		renderedCount = 0;

		while (renderQueueSize > 0) {
			// sort the pending layers in ascending order
			if ((sortRequest & (sortMask | sortFlag)) != 0) {
				// Bubble sort. For example, a queue of [5, 2, 7] becomes [2, 5, 7], so drawLayer
				// is called for 2, then 5, then 7.
				for (int i = renderQueueSize - 1; i >= 0; i--) {
					for (int j = 1; j <= i; j++) {
						if (renderQueue[(j - 1)] > renderQueue[j]) {
							byte temp = renderQueue[(j - 1)];
							renderQueue[(j - 1)] = renderQueue[j];
							renderQueue[j] = temp;
						}

					}

				}

				// Clears only the sortFlag bit. Removing the head later keeps the queue sorted, so
				// the next loop pass skips this sort.
				sortRequest = (byte) (sortRequest & (sortFlag ^ 0xFFFFFFFF));
			}

			// Pops the smallest layer by shifting the rest of the queue down one slot.
			byte layer = renderQueue[0];
			for (int i = 1; i < renderQueueSize; i++) {
				this.renderQueue[(i - 1)] = this.renderQueue[i];
			}

			renderQueueSize = (byte) (renderQueueSize - 1);

			drawLayer(state, layer);
			renderedLayers[renderedCount] = layer;
			renderedCount = (byte) (renderedCount + 1);
		}

		renderQueueSize = 0;
	}

	protected final void resetLists() {
		super.resetLists();
	}
}
