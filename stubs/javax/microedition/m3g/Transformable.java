/*
 * Stand-in for JSR-184 (M3G), which no registry serves: only the members the game calls.
 */
package javax.microedition.m3g;

/** Keeps the four parts of the M3G node transform apart: translation, orientation, scale, matrix. */
public abstract class Transformable extends Object3D {
    final float[] translation = new float[3];
    final float[] scale = {1, 1, 1};
    /** Orientation as a unit quaternion x, y, z, w. */
    final float[] orientation = {0, 0, 0, 1};
    final Transform transform = new Transform();

    public void setTranslation(float tx, float ty, float tz) {
        translation[0] = tx;
        translation[1] = ty;
        translation[2] = tz;
    }

    public void translate(float tx, float ty, float tz) {
        setTranslation(translation[0] + tx, translation[1] + ty, translation[2] + tz);
    }

    public void getTranslation(float[] xyz) {
        // A short array gives ArrayIndexOutOfBoundsException, not M3G's IllegalArgumentException.
        System.arraycopy(translation, 0, xyz, 0, 3);
    }

    public void setScale(float sx, float sy, float sz) {
        scale[0] = sx;
        scale[1] = sy;
        scale[2] = sz;
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
        float[] q = quaternion(angle, ax, ay, az);
        System.arraycopy(q, 0, orientation, 0, 4);
    }

    /** Multiplies the orientation from the right by the given rotation. */
    public void postRotate(float angle, float ax, float ay, float az) {
        float[] a = orientation, b = quaternion(angle, ax, ay, az);
        float x = a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1];
        float y = a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0];
        float z = a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3];
        float w = a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2];
        float n = (float) Math.sqrt(x * x + y * y + z * z + w * w);
        a[0] = x / n;
        a[1] = y / n;
        a[2] = z / n;
        a[3] = w / n;
    }

    /** Writes the orientation as angle in degrees and unit axis. */
    public void getOrientation(float[] angleAxis) {
        float w = Math.max(-1, Math.min(1, orientation[3]));
        float s = (float) Math.sqrt(1 - w * w);
        angleAxis[0] = (float) Math.toDegrees(2 * Math.acos(w));
        for (int i = 0; i < 3; i++) angleAxis[i + 1] = s < 1e-6f ? (i == 2 ? 1 : 0) : orientation[i] / s;
    }

    public void getTransform(Transform t) {
        t.set(transform);
    }

    public void setTransform(Transform t) {
        if (t == null) transform.setIdentity();
        else transform.set(t);
    }

    private static float[] quaternion(float angle, float ax, float ay, float az) {
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        // A zero axis with a nonzero angle gives no rotation here, while M3G throws
        // IllegalArgumentException.
        if (angle == 0 || len == 0) return new float[] {0, 0, 0, 1};
        double half = Math.toRadians(angle) / 2;
        float s = (float) Math.sin(half) / len;
        return new float[] {ax * s, ay * s, az * s, (float) Math.cos(half)};
    }
}
