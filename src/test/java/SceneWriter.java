import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes scene files as AdgLoader reads them: a length-prefixed tag name, a little-endian int
 * size, then the payload; little-endian shorts, ints and floats, strings prefixed by a length byte.
 */
class SceneWriter {
    private final ByteArrayOutputStream scene = new ByteArrayOutputStream();
    private ByteArrayOutputStream payload;
    private String tag;

    SceneWriter tag(String name) {
        end();
        tag = name;
        payload = new ByteArrayOutputStream();
        return this;
    }

    SceneWriter i8(int... values) {
        for (int v : values) payload.write(v);
        return this;
    }

    SceneWriter i16(int... values) {
        for (int v : values) i8(v & 0xff, (v >> 8) & 0xff);
        return this;
    }

    SceneWriter i32(int... values) {
        for (int v : values) i16(v & 0xffff, v >>> 16);
        return this;
    }

    SceneWriter f(float... values) {
        for (float v : values) i32(Float.floatToIntBits(v));
        return this;
    }

    SceneWriter s(String... values) {
        for (String v : values) {
            byte[] b = v.getBytes(StandardCharsets.ISO_8859_1);
            payload.write(b.length);
            payload.write(b, 0, b.length);
        }
        return this;
    }

    private void end() {
        if (tag == null) return;
        ByteArrayOutputStream p = payload;
        payload = scene;
        s(tag);
        i32(p.size());
        payload = null;
        scene.write(p.toByteArray(), 0, p.size());
        tag = null;
    }

    byte[] bytes() {
        end();
        return scene.toByteArray();
    }

    /** Node header tags: LMAT is a 3x4 matrix, identity turned by nothing and moved to x, y, z. */
    SceneWriter node(String name, String type, float x, float y, float z, String parent, String next, String child) {
        return tag("NODE." + name + ".TYPE").s(type)
                .tag("NODE." + name + ".PARENT").s(parent, next, child)
                .tag("NODE." + name + ".LMAT").f(1, 0, 0, x, 0, 1, 0, y, 0, 0, 1, z);
    }

    /** An axis-aligned box from (x0,y0,z0) to (x1,y1,z1), all faces in material index m. */
    SceneWriter box(String name, int m, float x0, float y0, float z0, float x1, float y1, float z1) {
        tag("NODE." + name + ".VERT").i32(8);
        for (int i = 0; i < 8; i++) f((i & 1) == 0 ? x0 : x1, (i & 2) == 0 ? y0 : y1, (i & 4) == 0 ? z0 : z1);
        int[][] quads = {{0, 1, 5, 4}, {2, 6, 7, 3}, {0, 4, 6, 2}, {1, 3, 7, 5}, {0, 2, 3, 1}, {4, 5, 7, 6}};
        tag("NODE." + name + ".FACE").i32(12);
        for (int[] q : quads) {
            i8(m, 7).i16(q[0], q[1], q[2]);
            i8(m, 7).i16(q[0], q[2], q[3]);
        }
        return this;
    }

    /** A 100-unit cube of material "Red" (diffuse colour) at the origin, seen from 400 along -y. */
    static SceneWriter cube(int diffuse) {
        return new SceneWriter()
                .tag("INFO.MATERIAL").i16(1).s("Red")
                .tag("INFO.NODE").i16(2).s("Box", "Camera")
                .tag("INFO.CAMERA").i16(1).s("Camera")
                .tag("MATERIAL.Red.DIFFUSE").i32(diffuse)
                .tag("MATERIAL.Red.AMBIENT").i32(diffuse)
                .node("Box", "OBJECT", 0, 0, 0, "", "Camera", "")
                .box("Box", 0, -50, -50, -50, 50, 50, 50)
                .node("Camera", "CAMERA", 0, -400, 0, "", "", "")
                .tag("NODE.Camera.FOV").f(48);
    }

    File write(File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes());
        }
        return file;
    }

    /** The scene as an .adg zip holding it as main.xql, with extra entries given as name, bytes. */
    File writeZip(File file, Object... entries) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("main.xql"));
            zip.write(bytes());
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                zip.write((byte[]) entries[i + 1]);
            }
        }
        return file;
    }

    /** Writes the example scene that examples/index.html names. */
    public static void main(String[] args) throws IOException {
        cube(0xcc2020).write(new File(args.length > 0 ? args[0] : "examples/cube.adg"));
    }
}
