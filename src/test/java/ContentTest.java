import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

/** A lit cube in an .adg zip whose material maps an image held in the zip. */
class ContentTest {

    /** The lit box whose material maps the named image. */
    static SceneWriter lit(String mapName) {
        SceneWriter scene = new SceneWriter()
                .tag("INFO.MATERIAL").i16(1).s("Map")
                .tag("INFO.LIGHT").i16(1).s("Lamp")
                .tag("INFO.NODE").i16(3).s("Box", "Lamp", "Camera")
                .tag("INFO.CAMERA").i16(1).s("Camera")
                .tag("MATERIAL.Map.MAPNAME").s(mapName)
                .node("Box", "OBJECT", 0, 0, 0, "", "Lamp", "")
                .box("Box", 0, -50, -50, -50, 50, 50, 50)
                .tag("NODE.Box.UV").i32(8);
        for (int i = 0; i < 8; i++) scene.f((i & 1) * 0.98f + 0.01f, (i & 4) == 0 ? 0.01f : 0.99f);
        return scene.node("Lamp", "LIGHT", 0, -300, 100, "", "Camera", "")
                .node("Camera", "CAMERA", 0, -400, 0, "", "", "");
    }

    /** The map's green left half and blue right half; returns the green left half's brightness. */
    static int halves(BufferedImage image) {
        int[] left = Pages.rgb(image, 170, 150), right = Pages.rgb(image, 230, 150);
        assertTrue(left[1] > left[0] + 40 && left[1] > left[2] + 40, "green half " + left[0] + "," + left[1] + "," + left[2]);
        assertTrue(right[2] > right[0] + 40 && right[2] > right[1] + 40, "blue half " + right[0] + "," + right[1] + "," + right[2]);
        int green = 0;
        for (int y = 120; y < 180; y++) for (int x = 150; x < 190; x++) green += Pages.rgb(image, x, y)[1];
        return green;
    }

    @Test
    void aTexturedLitSceneDrawsTheMapsColours() throws Exception {
        BufferedImage map = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++)
            for (int x = 0; x < 64; x++) map.setRGB(x, y, x < 32 ? 0x00ff00 : 0x0000ff);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(map, "png", png);
        lit("map.png").writeZip(new File(Pages.dir(), "lit.adg"), "map.png", png.toByteArray());
        PageHost host = Pages.open(400, 300, "Data", "lit.adg");
        int plain = halves(Pages.shot(host));
        // MAGN blends each texel with its neighbours' colours, not with their palette indices
        int blended = halves(Pages.reload(host, "port.Main.mode=MAGN"));
        assertTrue(blended > plain * 9 / 10, plain + " / " + blended);
        // a container path with a version suffix, and a map named with one next to a plain scene
        halves(Pages.reload(host, "port.Main.mode=-MAGN;port.Main.url=lit.adg.2"));
        lit("map.pn.2").write(new File(Pages.dir(), "plain.adg"));
        Files.write(new File(Pages.dir(), "map.pn").toPath(), png.toByteArray());
        halves(Pages.reload(host, "port.Main.url=plain.adg"));
        // a camera behind the box that turns to its target
        SceneWriter.cube(0xcc2020).node("Camera", "CAMERA", 0, 400, 0, "", "", "")
                .tag("NODE.Camera.TARGET").s("Box").write(new File(Pages.dir(), "behind.adg"));
        assertTrue(Pages.reddish(Pages.reload(host, "port.Main.url=behind.adg"), 200, 150));
    }
}
