import com.sellevan.microedition.game.SceneManager;
import com.sellevan.microedition.game.StateMachine;
import com.sellevan.microedition.game.View;

/**
 * The game entry point that GameScreen loads by name: one view with a single state, left on FIRE.
 */
public class d extends SceneManager {

    private int viewCount;

    /** The command of the last finished view. */
    public int command;

    /**
     * Only the first call gives a view. The null returned afterwards means there is no next view,
     * so the MIDlet ends once the title is left.
     */
    protected View createView() {
        return (viewCount++ == 0) ? new Title() : null;
    }

    public void handleEvent(int eventType) {
        command = eventType;
    }

    static class Title extends StateMachine {

        Title() {
            super("title");
            controlScreenFlags = 1; // system font: no bitmap font is loaded
            // State 0 follows the entry (-125) and has only the exit (-124) as successor, so the
            // transition below is allowed.
            addNode((byte) 0, new byte[] { -125 }, new byte[] { -124 });
            requestTransition((byte) 0);
        }

        protected boolean canExit() {
            return true;
        }

        protected boolean canEnter() {
            return true;
        }

        protected void updateState() {
            addLayerToRender((byte) 0);
            // 16 is the FIRE key bit.
            if (isKeyPressed(16)) {
                requestTransition((byte) -124);
            }
        }

        protected void drawLayer(byte state, byte layer) {
            setContainer(0, 0, SW, SH);
            fillContainer(0xffffff);
            drawString("Press FIRE to exit", 0, MH, 20);
        }
    }
}
