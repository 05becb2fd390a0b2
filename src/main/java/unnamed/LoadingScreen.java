package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The blank screen shown for a moment while the display is swapped away from the game canvas and
 * back (AppTHQblob.showLoadingScreen).
 */
public class LoadingScreen extends Canvas {

    protected void paint(Graphics g) {
        // Colour 0 is black, filling the whole canvas so nothing of the last screen shows.
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
    }
}
