import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

/** J2: a lit cube in an .adg zip whose material maps an image held in the zip. */
class ContentTest {

    @Test
    void aTexturedLitSceneDrawsTheMapsColours() throws Exception {
        BufferedImage map = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++)
            for (int x = 0; x < 64; x++) map.setRGB(x, y, x < 32 ? 0x00ff00 : 0x0000ff);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(map, "png", png);
        SceneWriter scene = new SceneWriter()
                .tag("INFO.MATERIAL").i16(1).s("Map")
                .tag("INFO.LIGHT").i16(1).s("Lamp")
                .tag("INFO.NODE").i16(3).s("Box", "Lamp", "Camera")
                .tag("INFO.CAMERA").i16(1).s("Camera")
                .tag("MATERIAL.Map.MAPNAME").s("map.png")
                .node("Box", "OBJECT", 0, 0, 0, "", "Lamp", "")
                .box("Box", 0, -50, -50, -50, 50, 50, 50)
                .tag("NODE.Box.UV").i32(8);
        for (int i = 0; i < 8; i++) scene.f((i & 1) * 0.98f + 0.01f, (i & 4) == 0 ? 0.01f : 0.99f);
        scene.node("Lamp", "LIGHT", 0, -300, 100, "", "Camera", "")
                .node("Camera", "CAMERA", 0, -400, 0, "", "", "");
        scene.writeZip(new File(Pages.dir(), "lit.adg"), "map.png", png.toByteArray());
        BufferedImage image = Pages.shot(Pages.open(400, 300, "Data", "lit.adg"));
        int[] left = Pages.rgb(image, 170, 150), right = Pages.rgb(image, 230, 150);
        assertTrue(left[1] > left[0] + 40 && left[1] > left[2] + 40, "green half " + left[0] + "," + left[1] + "," + left[2]);
        assertTrue(right[2] > right[0] + 40 && right[2] > right[1] + 40, "blue half " + right[0] + "," + right[1] + "," + right[2]);
    }
}
