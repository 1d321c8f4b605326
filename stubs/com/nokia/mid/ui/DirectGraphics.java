// Stand-in for the handset's Nokia UI API (com.nokia.mid.ui), which no registry serves: only the
// members GameScreen calls, drawing for real through MIDP 2.0's Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;
    int TYPE_USHORT_4444_ARGB = 4444;

    /** Draws 4444 ARGB pixels, flipped as the manipulation says; alpha is kept when transparency is set. */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format);

    /** Fills a triangle in an 8888 ARGB colour, leaving the Graphics colour as it was. */
    void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);

    /** Draws an image flipped as the manipulation says. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
