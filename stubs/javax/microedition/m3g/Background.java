/*
 * Stand-in for JSR-184 (M3G), which no registry serves: only the members the game calls.
 */
package javax.microedition.m3g;

public class Background extends Object3D {
    public static final int BORDER = 32;
    public static final int REPEAT = 33;

    int color;
    Image2D image;
    int modeX = BORDER, modeY = BORDER;
    final int[] crop = new int[4];

    public void setColor(int argb) {
        color = argb;
    }

    public int getColor() {
        return color;
    }

    public void setImage(Image2D image) {
        this.image = image;
        crop[2] = image == null ? 0 : image.width;
        crop[3] = image == null ? 0 : image.height;
    }

    public void setImageMode(int modeX, int modeY) {
        this.modeX = modeX;
        this.modeY = modeY;
    }

    /**
     * M3G throws IllegalArgumentException for a negative width or height; this stub stores any
     * values.
     */
    public void setCrop(int x, int y, int width, int height) {
        crop[0] = x;
        crop[1] = y;
        crop[2] = width;
        crop[3] = height;
    }
}
