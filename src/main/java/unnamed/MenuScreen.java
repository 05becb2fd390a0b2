package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's full-screen canvas. refresh() draws the current frame at once, in the calling thread
 * and under the game lock, into an image that paint shows; keys go to the game's key handling.
 * Callers of refresh() hold the game lock, so waiting there for the event thread to paint
 * (serviceRepaints) could deadlock against a paint or key event that needs the same lock.
 */
public class MenuScreen extends Canvas {

    private Image frame;

    public MenuScreen() {
        setFullScreenMode(true);
    }

    /** Draws the current frame now, as a repaint would (nothing while hidden), and shows it. */
    public void refresh() {
        // A hidden canvas is not drawn, matching what a repaint would do.
        if (!isShown()) {
            return;
        }
        synchronized (AppTHQblob.lock) {
            int width = getWidth();
            int height = getHeight();
            // The buffer is made again only when the canvas size differs, for example after the
            // window is resized.
            if (frame == null || frame.getWidth() != width || frame.getHeight() != height) {
                frame = Image.createImage(width, height);
            }
            AppTHQblob.paintFrame(frame.getGraphics(), width, height);
        }
        // This only queues a paint; the paint itself runs later on the event thread.
        repaint();
    }

    protected void paint(Graphics g) {
        // Taking the lock means paint never shows an image that refresh is still drawing.
        synchronized (AppTHQblob.lock) {
            if (frame != null) {
                g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    protected void keyPressed(int keyCode) {
        AppTHQblob.pressKey(keyCode);
    }

    protected void keyReleased(int keyCode) {
        AppTHQblob.releaseKey(keyCode);
    }

    // startGame leaves the game paused; it runs once its canvas is shown, and the display swap of
    // showLoadingScreen (the pause bar's left soft key) resumes it the same way.
    protected void showNotify() {
        synchronized (AppTHQblob.lock) {
            AppTHQblob.resumeAll();
        }
    }

    // Hiding the canvas pauses the game. MicroEmulator delivers the hide of the old displayable
    // after the show of the next one, so the display swap of showLoadingScreen ends with a hide
    // while this canvas is shown again: only a canvas that is not shown pauses.
    protected void hideNotify() {
        // Without this check, the late hide would pause a game whose canvas is on screen.
        if (!isShown()) {
            AppTHQblob.suspendRendering();
        }
    }
}
