/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.DirectUtils, which no registry serves:
 * DirectGraphics drawn through MIDP Graphics. A fully transparent colour draws nothing, an opaque
 * one is a plain filled triangle, and a translucent one is blended over the pixels under it, inside
 * the current clip, drawn as an ARGB image (MicroEmulator's drawRGB writes pixels unblended). A
 * pixel belongs to a triangle when its centre lies inside, and a centre on an edge to only one of
 * the two triangles that share the edge, so a rectangle filled as two triangles blends its diagonal
 * once. setARGBColor sets the colour without its alpha.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
                if ((argbColor >>> 24) == 0xff) {
                    int old = g.getColor();
                    g.setColor(argbColor & 0xffffff);
                    g.fillTriangle(x1, y1, x2, y2, x3, y3);
                    g.setColor(old);
                } else if ((argbColor >>> 24) != 0) {
                    blendTriangle(g, x1, y1, x2, y2, x3, y3, argbColor);
                }
            }

            public void setARGBColor(int argbColor) {
                g.setColor(argbColor & 0xffffff);
            }
        };
    }

    private static void blendTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int argb) {
        if ((x2 - x1) * (y3 - y1) - (y2 - y1) * (x3 - x1) < 0) {
            int x = x2, y = y2;
            x2 = x3;
            y2 = y3;
            x3 = x;
            y3 = y;
        }
        int left = Math.max(Math.min(x1, Math.min(x2, x3)), g.getClipX());
        int top = Math.max(Math.min(y1, Math.min(y2, y3)), g.getClipY());
        int right = Math.min(Math.max(x1, Math.max(x2, x3)), g.getClipX() + g.getClipWidth());
        int bottom = Math.min(Math.max(y1, Math.max(y2, y3)), g.getClipY() + g.getClipHeight());
        if (right <= left || bottom <= top) {
            return;
        }
        int w = right - left;
        int[] pixels = new int[w * (bottom - top)];
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                if (inside(x1, y1, x2, y2, x, y) && inside(x2, y2, x3, y3, x, y) && inside(x3, y3, x1, y1, x, y)) {
                    pixels[(y - top) * w + x - left] = argb;
                }
            }
        }
        g.drawImage(Image.createRGBImage(pixels, w, bottom - top, true), left, top, Graphics.TOP | Graphics.LEFT);
    }

    /** Whether the centre of pixel (x, y) lies on the inner side of the edge from a to b (doubled coordinates). */
    private static boolean inside(int ax, int ay, int bx, int by, int x, int y) {
        int side = (bx - ax) * (2 * y + 1 - 2 * ay) - (by - ay) * (2 * x + 1 - 2 * ax);
        return side > 0 || side == 0 && (by > ay || by == ay && bx > ax);
    }
}
