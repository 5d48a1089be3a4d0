/*
 * Stand-in for JSR-184 (M3G), which no registry serves: only the members the game calls.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

/**
 * Stands in for the renderer: render clears the viewport of the bound Graphics to the World's
 * Background colour and draws no geometry.
 */
public class Graphics3D {
    private static Graphics3D instance;

    private Graphics target;
    private int x, y, width, height;

    public static Graphics3D getInstance() {
        if (instance == null) instance = new Graphics3D();
        return instance;
    }

    /**
     * Null is accepted here; M3G throws NullPointerException.
     */
    public void bindTarget(Object target) {
        this.target = (Graphics) target;
    }

    public void setViewport(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void render(World world) {
        if (target == null) throw new IllegalStateException("no target bound");
        Background background = world.getBackground();
        target.setColor(background == null ? 0 : background.getColor() & 0xFFFFFF);
        target.fillRect(x, y, width, height);
    }

    public void releaseTarget() {
        target = null;
    }
}
