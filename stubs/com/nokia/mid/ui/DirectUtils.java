// Stand-in for the handset's Nokia UI API (com.nokia.mid.ui), which no registry serves: only the
// members GameScreen calls, drawing for real through MIDP 2.0's Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    /** A DirectGraphics that draws on g. */
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format) {
                // The host's Graphics.drawRGB ignores translation, clip and alpha, so the pixels go
                // through an RGB image instead.
                int[] argb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int p = pixels[offset + row * scanlength + col];
                        int c = (p >> 12 & 15) << 24 | (p >> 8 & 15) << 16 | (p >> 4 & 15) << 8 | (p & 15);
                        int toCol = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
                        int toRow = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - row : row;
                        argb[toRow * width + toCol] = c * 17;
                    }
                }
                g.drawImage(Image.createRGBImage(argb, width, height, transparency),
                    x, y, Graphics.LEFT | Graphics.TOP);
            }

            public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
                int color = g.getColor();
                g.setColor(argbColor & 0xFFFFFF);
                g.fillTriangle(x1, y1, x2, y2, x3, y3);
                g.setColor(color);
            }

            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                // Sprite's TRANS_MIRROR is 2 and TRANS_MIRROR_ROT180 (a vertical flip) is 1.
                int transform = ((manipulation & FLIP_HORIZONTAL) != 0 ? 2 : 0)
                    | ((manipulation & FLIP_VERTICAL) != 0 ? 1 : 0);
                if (transform != 0) {
                    img = Image.createImage(img, 0, 0, img.getWidth(), img.getHeight(), transform);
                }
                g.drawImage(img, x, y, anchor);
            }
        };
    }
}
