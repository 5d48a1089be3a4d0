/*
 * Stand-in for JSR-184 (M3G), which no registry serves: only the members the game calls.
 */
package javax.microedition.m3g;

/** A 4x4 matrix, row by row. */
public class Transform {
    final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) m[i] = i % 5 == 0 ? 1 : 0;
    }

    public void set(Transform t) {
        System.arraycopy(t.m, 0, m, 0, 16);
    }

    public void set(float[] matrix) {
        // A short array gives ArrayIndexOutOfBoundsException, not M3G's IllegalArgumentException.
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void get(float[] matrix) {
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    /** this = this * t */
    public void postMultiply(Transform t) {
        float[] r = new float[16];
        for (int row = 0; row < 4; row++)
            for (int col = 0; col < 4; col++)
                for (int k = 0; k < 4; k++) r[row * 4 + col] += m[row * 4 + k] * t.m[k * 4 + col];
        set(r);
    }
}
