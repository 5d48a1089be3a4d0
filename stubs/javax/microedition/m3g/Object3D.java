/*
 * Stand-in for JSR-184 (M3G), which no registry serves: only the members the game calls.
 */
package javax.microedition.m3g;

public abstract class Object3D {
    int userID;

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    /** This object, or the first object it references, that has the user ID; else null. */
    public Object3D find(int userID) {
        // References are not searched here, unlike M3G.
        return this.userID == userID ? this : null;
    }

    static Object3D find(Object3D[] objects, int userID) {
        for (int i = 0; i < objects.length; i++) {
            Object3D found = objects[i] == null ? null : objects[i].find(userID);
            if (found != null) return found;
        }
        return null;
    }
}
