/*
 * Stand-in for JSR-184 (M3G), which no registry serves: only the members the game calls.
 */
package javax.microedition.m3g;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.zip.Adler32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Reads the M3G file format: the file identifier, then sections (plain or zlib-compressed, each
 * closed by an Adler-32 checksum) of objects. World, Group, Mesh and Appearance objects are built
 * with their user IDs, and children are joined by object index; other object types are read past.
 */
public class Loader {
    private static final byte[] IDENTIFIER = {(byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A};
    private static final int APPEARANCE = 3, GROUP = 9, MESH = 14, WORLD = 22;

    private final Vector objects = new Vector();
    private final Vector referenced = new Vector();

    private Loader() {
        objects.addElement(null); // object index 0 is the null reference
    }

    /** The root objects of the named resource: those no other object references. */
    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) throw new IOException("no resource " + name);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
        in.close();
        return new Loader().read(bytes.toByteArray());
    }

    private Object3D[] read(byte[] file) throws IOException {
        if (file.length < IDENTIFIER.length) throw new IOException("not an M3G file");
        for (int i = 0; i < IDENTIFIER.length; i++)
            if (file[i] != IDENTIFIER[i]) throw new IOException("not an M3G file");
        int pos = IDENTIFIER.length;
        while (pos < file.length) {
            if (file.length - pos < 13) throw new IOException("truncated section");
            int scheme = file[pos] & 0xFF;
            int total = int32(file, pos + 1);
            int uncompressed = int32(file, pos + 5);
            if (total < 13 || total > file.length - pos) throw new IOException("bad section length");
            Adler32 adler = new Adler32();
            adler.update(file, pos, total - 4);
            if ((int) adler.getValue() != int32(file, pos + total - 4)) throw new IOException("bad section checksum");
            byte[] data;
            if (scheme == 0) {
                data = new byte[total - 13];
                System.arraycopy(file, pos + 9, data, 0, data.length);
            } else if (scheme == 1) {
                data = new byte[uncompressed];
                Inflater inflater = new Inflater();
                inflater.setInput(file, pos + 9, total - 13);
                try {
                    if (inflater.inflate(data) != uncompressed) throw new IOException("bad section data");
                } catch (DataFormatException e) {
                    throw new IOException("bad section data");
                }
            } else {
                throw new IOException("unknown compression scheme " + scheme);
            }
            readObjects(data);
            pos += total;
        }
        Vector roots = new Vector();
        for (int i = 1; i < objects.size(); i++) {
            Object o = objects.elementAt(i);
            if (o != null && !referenced.contains(o)) roots.addElement(o);
        }
        Object3D[] result = new Object3D[roots.size()];
        roots.copyInto(result);
        return result;
    }

    private void readObjects(byte[] data) throws IOException {
        int pos = 0;
        while (pos < data.length) {
            if (data.length - pos < 5) throw new IOException("truncated object");
            int type = data[pos] & 0xFF;
            int length = int32(data, pos + 1);
            if (length < 0 || length > data.length - pos - 5) throw new IOException("bad object length");
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, pos + 5, length));
            objects.addElement(readObject(type, in));
            pos += 5 + length;
        }
    }

    private Object3D readObject(int type, DataInputStream in) throws IOException {
        Object3D object;
        if (type == WORLD) object = new World();
        else if (type == GROUP) object = new Group();
        else if (type == MESH) object = new Mesh();
        else if (type == APPEARANCE) object = new Appearance();
        else return null;
        object.userID = uint(in);
        // Animation tracks and user parameters are read past, so unlike M3G no object gets its
        // animation or user object.
        skip(in, 4 * uint(in)); // animation tracks
        for (int n = uint(in); n > 0; n--) {
            uint(in);
            skip(in, uint(in)); // user parameters
        }
        if (object instanceof Node) {
            Node node = (Node) object;
            if (in.readBoolean()) {
                node.setTranslation(float32(in), float32(in), float32(in));
                node.setScale(float32(in), float32(in), float32(in));
                node.setOrientation(float32(in), float32(in), float32(in), float32(in));
            }
            if (in.readBoolean()) {
                float[] m = new float[16];
                for (int i = 0; i < 16; i++) m[i] = float32(in);
                node.transform.set(m);
            }
            node.renderingEnabled = in.readBoolean();
            skip(in, 6); // picking, alpha factor, scope
            // Alignment targets are read past and never applied, unlike M3G.
            if (in.readBoolean()) skip(in, 10); // alignment
        }
        if (object instanceof Group) {
            for (int n = uint(in); n > 0; n--) ((Group) object).addChild((Node) reference(in));
        }
        if (object instanceof Mesh) {
            Mesh mesh = (Mesh) object;
            // Vertex and index buffers are dropped, so a Mesh here holds only its appearances and
            // no geometry.
            uint(in); // vertex buffer
            mesh.appearances = new Appearance[uint(in)];
            for (int i = 0; i < mesh.appearances.length; i++) {
                uint(in); // index buffer
                mesh.appearances[i] = (Appearance) reference(in);
            }
        }
        return object;
    }

    private Object3D reference(DataInputStream in) throws IOException {
        int index = uint(in);
        if (index >= objects.size()) throw new IOException("reference to a later object");
        Object3D o = (Object3D) objects.elementAt(index);
        if (o != null) referenced.addElement(o);
        return o;
    }

    private static int uint(DataInputStream in) throws IOException {
        return Integer.reverseBytes(in.readInt());
    }

    private static float float32(DataInputStream in) throws IOException {
        return Float.intBitsToFloat(uint(in));
    }

    private static void skip(DataInputStream in, int n) throws IOException {
        if (n < 0 || in.skipBytes(n) != n) throw new IOException("truncated object");
    }

    private static int int32(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }
}
