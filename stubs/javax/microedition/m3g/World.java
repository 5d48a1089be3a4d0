/*
 * Stand-in for JSR-184 (M3G), which no registry serves: only the members the game calls.
 */
package javax.microedition.m3g;

public class World extends Group {
    Camera activeCamera;
    Background background;

    public void setActiveCamera(Camera camera) {
        // Null is accepted here, while M3G throws NullPointerException.
        activeCamera = camera;
    }

    public Camera getActiveCamera() {
        return activeCamera;
    }

    public void setBackground(Background background) {
        this.background = background;
    }

    public Background getBackground() {
        return background;
    }
}
