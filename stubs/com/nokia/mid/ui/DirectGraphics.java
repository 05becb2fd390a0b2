/*
 * Stand-in for the Nokia UI API interface com.nokia.mid.ui.DirectGraphics, which no registry serves:
 * the members the game calls.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

    void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);

    void setARGBColor(int argbColor);
}
