/*
 * Stand-in for JSR-184 (M3G), which no registry serves: only the members the game calls.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
    final Vector children = new Vector();

    /** A node has one parent, as in M3G. */
    public void addChild(Node child) {
        // A null child gives IllegalArgumentException here; M3G throws NullPointerException.
        if (child == null || child == this) throw new IllegalArgumentException();
        if (child.parent != null && child.parent != this) throw new IllegalArgumentException("node has a parent");
        if (child.parent == null) children.addElement(child);
        child.parent = this;
    }

    public void removeChild(Node child) {
        if (child != null && children.removeElement(child)) child.parent = null;
    }

    public int getChildCount() {
        return children.size();
    }

    public Node getChild(int index) {
        return (Node) children.elementAt(index);
    }

    public Object3D find(int userID) {
        if (this.userID == userID) return this;
        Object3D[] nodes = new Object3D[children.size()];
        children.copyInto(nodes);
        return find(nodes, userID);
    }
}
