/*
 * Stand-in for JSR-184 (M3G), which no registry serves: only the members the game calls.
 */
package javax.microedition.m3g;

public class Texture2D extends Transformable {
    final Image2D image;

    public Texture2D(Image2D image) {
        // No power-of-two size check here, unlike M3G.
        if (image == null) throw new NullPointerException();
        this.image = image;
    }
}
