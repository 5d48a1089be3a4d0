/*
 * Stand-in for JSR-184 (M3G), which no registry serves: only the members the game calls.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {
    public static final int RGB = 99;

    final int format, width, height;

    /**
     * Keeps only the size, no pixels.
     */
    public Image2D(int format, Object image) {
        Image img = (Image) image;
        this.format = format;
        this.width = img.getWidth();
        this.height = img.getHeight();
    }
}
