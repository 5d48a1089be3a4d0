/*
 * Stand-in for JSR-184 (M3G), which no registry serves: only the members the game calls.
 */
package javax.microedition.m3g;

public class Appearance extends Object3D {
    final Texture2D[] textures = new Texture2D[2];
    CompositingMode compositingMode;

    public void setTexture(int unit, Texture2D texture) {
        textures[unit] = texture;
    }

    public Texture2D getTexture(int unit) {
        return textures[unit];
    }

    public void setCompositingMode(CompositingMode mode) {
        compositingMode = mode;
    }

    public CompositingMode getCompositingMode() {
        return compositingMode;
    }
}
