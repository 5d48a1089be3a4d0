/*
 * Stand-in for JSR-184 (M3G), which no registry serves: only the members the game calls.
 */
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    public static final int ALPHA = 64;
    public static final int ALPHA_ADD = 65;
    public static final int ADD = 69;

    int blending = 68;

    /**
     * Any mode is accepted; M3G throws.
     */
    public void setBlending(int mode) {
        blending = mode;
    }

    public int getBlending() {
        return blending;
    }
}
