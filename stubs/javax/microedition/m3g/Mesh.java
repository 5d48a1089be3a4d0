/*
 * Stand-in for JSR-184 (M3G), which no registry serves: only the members the game calls.
 */
package javax.microedition.m3g;

/** A mesh without geometry: the appearances of its submeshes. */
public class Mesh extends Node {
    /**
     * Always empty, so every index throws here, unlike M3G, where a mesh has at least one submesh.
     */
    Appearance[] appearances = new Appearance[0];

    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    public void setAppearance(int index, Appearance appearance) {
        appearances[index] = appearance;
    }

    public Object3D find(int userID) {
        return this.userID == userID ? this : find(appearances, userID);
    }
}
