package com.sellevan.microedition.game;

/**
 * Owns one game thread and a view; bit 1 of flags marks the paused state.
 */
public abstract class SceneManager implements Runnable {

	/**
	 * Status.
	 */
	protected int flags = 0;

	/**
	 * The current view.
	 */
	protected View view = null;

	/**
	 * Game thread.
	 */
	private static volatile Thread thread;

	/**
	 * Target frame duration in milliseconds.
	 */
	private int frameDelay = 50;

	/**
	 * Constructor.
	 */
	public SceneManager() {

		// Create thread
		SceneManager.thread = new Thread(this);
		SceneManager.thread.start();
	}

	/**
	 * Abstract method. Should be implemented by the child. Create the
	 * view.
	 */
	protected abstract View createView();

	/**
	 * Abstract method. Should be implemented by the child. Handle an
	 * event.
	 */
	public abstract void handleEvent(int eventType);

	/**
	 * Release the current view.
	 */
	public final void releaseView() {
		if (this.view != null) {
			this.view.resetLists();
		}
	}

	/**
	 * Get the current status.
	 *
	 * @return Status
	 */
	public static int getStatus() {
		// Always 0, whatever the flags hold.
		return 0;
	}

	/**
	 * Create the view and return it.
	 *
	 * @return View
	 */
	public final View nextView() {
		synchronized(this) {
			// Create the view here
			System.out.println("@@@@@@@@@@@@Game_getNextView(): 1");
			view = createView();
			if (view != null) {
				try {
				notifyAll();
				} catch (IllegalMonitorStateException e) {
					/* ignore */
				}
			}
		}
		return view;
	}

	/**
	 * Stop the thread.
	 */
	public final void stopThread() {
		// Stop the thread
		SceneManager.thread = null;
		releaseView();
		synchronized (this) {
			try {
				notify();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Pause the game.
	 */
	public void pause() {
		if ((flags & 1) != 1) {
			synchronized (this) {
				// Bit 1 set here stops run's frame work; notifyAll wakes a waiting loop.
				flags |= 1;
				try {
					notifyAll();
				} catch (Exception e) {
				}

				if (view != null) {
					view.pause();
				}
			}
		}
	}

	/**
	 * Resume the game.
	 */
	public void resume() {
		if ((flags & 1) == 1) {
			synchronized (this) {
				if (view != null) {
					view.resume();
				}
				// Clearing bit 1 lets run do frame work again, so notifyAll wakes the loop.
				flags &= ~1;
				notifyAll();
			}
		}
	}

	/**
	 * Run method.
	 */
	public void run() {
		Thread currentThread = Thread.currentThread();
		// Loops until stopThread or a newer instance replaces the static thread.
		while (SceneManager.thread == currentThread) {
			// Wait in pause mode
			synchronized (this) {
				try {
					// Frame work runs only with a view, bit 1 clear and view renderFlags bit 4 set;
					// otherwise the thread waits for a notify.
					if ((view != null)
							&& (flags & 1) == 0
							&& ((view.renderFlags & 4) == 4)) {

						// Calculate Render delta time
						long renderDeltaT = System
								.currentTimeMillis();

						// Process FPS
						if (view != null) {
							view.onResume();
						}

						renderDeltaT = (System.currentTimeMillis() - renderDeltaT);

						int n;

						// Sleeps whatever time the 50 ms frame has left; a frame that took 30 ms
						// sleeps 20 ms, and one that took 50 ms or more only yields.
						if ((n = (int) renderDeltaT) < frameDelay) {
							Thread.sleep(frameDelay - n);
						} else {
							Thread.yield();
						}
					} else {
						wait();
					}
				} catch (Exception e) {
					System.out
							.println("** "
									+ "C:\\projects\\LostPlanet\\.genersys\\src\\com\\mikoishi\\microedition\\game\\Game.java"
									+ "(178): " + "Exception during execution of Game run: "
									+ e);
					e.printStackTrace();
					// make the thread sleep a little
					try {
						// A short pause after an error keeps a failure that repeats every frame
						// from spinning the loop.
						Thread.sleep(20);
					} catch (InterruptedException e1) {
					}
				}
			}
		}
	}
}
