/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.DirectUtils, which no registry serves:
 * DirectGraphics drawn through MIDP Graphics, which has no alpha, so a fully transparent colour
 * draws nothing and any other is drawn opaque.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
                if ((argbColor >>> 24) != 0) {
                    int old = g.getColor();
                    g.setColor(argbColor & 0xffffff);
                    g.fillTriangle(x1, y1, x2, y2, x3, y3);
                    g.setColor(old);
                }
            }

            public void setARGBColor(int argbColor) {
                g.setColor(argbColor & 0xffffff);
            }
        };
    }
}
