/*
 * Stand-in for the Motorola vendor class com.hellomoto.fullscreen.FullCn, which no registry serves:
 * a Canvas that fills the whole screen.
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {

    public FullCn() {
        setFullScreenMode(true);
    }
}
