import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The render modes that port.*.mode= names, switched on the Main port of one applet. */
class ModesTest {
    static PageHost host;
    static final Rectangle VIEW = new Rectangle(0, 0, 400, 280);

    @BeforeAll
    static void open() throws Exception {
        SceneWriter.cube(0xcc2020).write(new File(Pages.dir(), "cube.adg"));
        // a small red box near the camera, then a large blue one behind it, drawn after it
        new SceneWriter()
                .tag("INFO.MATERIAL").i16(2).s("Red", "Blue")
                .tag("INFO.NODE").i16(3).s("Near", "Far", "Camera")
                .tag("INFO.CAMERA").i16(1).s("Camera")
                .tag("MATERIAL.Red.DIFFUSE").i32(0xff0000).tag("MATERIAL.Red.SELF").i8(1)
                .tag("MATERIAL.Blue.DIFFUSE").i32(0x0000ff).tag("MATERIAL.Blue.SELF").i8(1)
                .node("Near", "OBJECT", 0, 0, 0, "", "Far", "").box("Near", 0, -20, -20, -20, 20, 20, 20)
                .node("Far", "OBJECT", 0, 0, 0, "", "Camera", "").box("Far", 1, -80, 100, -80, 80, 120, 80)
                .node("Camera", "CAMERA", 0, -400, 0, "", "", "")
                .write(new File(Pages.dir(), "depth.adg"));
        // the cube near the camera, turned 30 degrees about the view axis: a corner above the view
        float c = (float) Math.cos(Math.PI / 6), s = (float) Math.sin(Math.PI / 6);
        SceneWriter.cube(0xcc2020).tag("NODE.Box.LMAT").f(c, 0, s, 0, 0, 1, 0, -200, -s, 0, c, 0)
                .write(new File(Pages.dir(), "turned.adg"));
        host = Pages.open(400, 300, "Data", "cube.adg");
    }

    /** Reloads Main with the given modes on top of a plain one (no dots, lines or filters). */
    static BufferedImage mode(String modes) throws Exception {
        return Pages.reload(host, "port.Main.mode=-POINT -WIRE -DUBL -BLUR -FILT -SHAD -INFO;port.Main.mode=" + modes);
    }

    static int count(BufferedImage image, java.util.function.IntPredicate test) {
        return Pages.count(image, VIEW, test);
    }

    @Test
    void geometryModesDrawDotsLinesOrFaces() throws Exception {
        // POINT: one dot at each of the front face's four corners (the background is 0x000001)
        assertEquals(4, count(mode("POINT"), c -> c > 1), "dots");
        // WIRE: the front face's outline and diagonal, nothing inside
        BufferedImage image = mode("WIRE");
        assertTrue(Pages.dark(image, 180, 150) && Pages.dark(image, 200, 120));
        int across = 0;
        for (int x = 0; x < 400; x++) if ((image.getRGB(x, 150) & 0xffffff) > 1) across++;
        assertEquals(3, across, "left edge, diagonal, right edge");
        // FLAT off (lighting off): the faces are still drawn
        assertTrue(Pages.reddish(mode("-FLAT -SELF"), 200, 150));
        // the shallow edge from the corner above the view starts on row 0 where it comes in
        image = mode("WIRE;port.Main.url=turned.adg");
        int top = 0;
        for (int x = 0; x < 400; x++) if ((image.getRGB(x, 0) & 0xffffff) > 1) top++;
        Pages.reload(host, "port.Main.url=cube.adg");
        assertTrue(top > 0 && top < 10, "row 0: " + top);
    }

    @Test
    void depthBufferHidesAFarObjectDrawnAfterANearOne() throws Exception {
        BufferedImage image = mode("ZBUF;port.Main.url=depth.adg");
        assertTrue(Pages.reddish(image, 200, 150), "near red box in front");
        assertTrue((image.getRGB(200, 100) & 0xff) > 100, "far blue box around it");
        mode("CORR;port.Main.url=cube.adg");
    }

    @Test
    void doubleSizeRenderIsHalvedAndBlurSoftens() throws Exception {
        // halving the double-size render gives WIRE lines shades between their colour and the background
        java.util.function.IntPredicate between = c -> c > 1 && (c >> 16) < 0x38;
        int full = count(mode("WIRE"), between), halved = count(mode("WIRE DUBL"), between);
        assertTrue(halved > full + 100, full + " / " + halved);
        // BLUR and FILT spread the cube's colour over its edges the same way
        int sharp = count(mode("-WIRE"), between), soft = count(mode("BLUR"), between);
        assertTrue(soft > sharp + 100, sharp + " / " + soft);
        int filtered = count(mode("FILT DUBL MAGN"), between);
        assertTrue(filtered > sharp + 100, sharp + " / " + filtered);
    }

    @Test
    void shadowPassAndInfoCounts() throws Exception {
        assertTrue(Pages.reddish(mode("SHAD"), 200, 150));
        mode("INFO");
        Pages.settle();
        // the front face's two triangles and four corners
        assertTrue(host.status.contains("Faces 2 Verts 4 Length 0"), host.status);
    }
}
