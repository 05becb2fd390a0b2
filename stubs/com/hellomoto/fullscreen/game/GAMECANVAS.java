/*
 * Stand-in for the Motorola vendor class com.hellomoto.fullscreen.game.GAMECANVAS, which no registry
 * serves: a full-screen canvas that hands key presses and releases to KEYPRESSED / KEYRELEASED.
 */
package com.hellomoto.fullscreen.game;

import com.hellomoto.fullscreen.FullCn;

public abstract class GAMECANVAS extends FullCn {

    private final boolean suppressKeyEvents;

    protected GAMECANVAS(boolean suppressKeyEvents) {
        this.suppressKeyEvents = suppressKeyEvents;
    }

    protected final void keyPressed(int keyCode) {
        if (!suppressKeyEvents) {
            KEYPRESSED(keyCode);
        }
    }

    protected final void keyReleased(int keyCode) {
        if (!suppressKeyEvents) {
            KEYRELEASED(keyCode);
        }
    }

    protected void KEYPRESSED(int keyCode) {
    }

    protected void KEYRELEASED(int keyCode) {
    }
}
