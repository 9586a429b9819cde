import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Script commands sent to adg() at run time, as a page script sends them. */
class ScriptTest {
    static PageHost host;

    @BeforeAll
    static void open() throws Exception {
        SceneWriter.cube(0xcc2020).write(new File(Pages.dir(), "cube.adg"));
        host = Pages.open(400, 300, "Data", "cube.adg", "ADG", "port.*.mode=-DUBL");
    }

    @Test
    void materialAndNodeCommandsChangeWhatIsDrawnAndUnknownNamesNothing() throws Exception {
        ADGview view = (ADGview) host.applet;
        BufferedImage before = Pages.shot(host);
        view.adg("material.Nope.diffuse=#00ff00;node.Nobody.rot=0,0,45");
        Pages.settle();
        BufferedImage after = Pages.shot(host);
        assertEquals(before.getRGB(200, 150), after.getRGB(200, 150), "unknown names change nothing");
        // the box is the node the mouse turns: it stands where it was put, and stays there
        view.adg("node.Box.pos=60,0,0");
        Pages.settle();
        assertEquals(Pages.projected(60), Pages.middle(Pages.shot(host)), 3);
        Pages.settle(1000);
        assertEquals(Pages.projected(60), Pages.middle(Pages.shot(host)), 3);
        view.adg("material.Red.diffuse=#00ff00;material.Red.self=1");
        Pages.settle();
        assertEquals(0x00f000, Pages.shot(host).getRGB(Pages.projected(60), 150) & 0xf0f0f0);
        // an empty map name takes the map away, and the commands after it still run
        view.adg("material.Red.mapname=;material.Red.diffuse=#0000ff");
        Pages.settle();
        assertEquals(0x0000f0, Pages.shot(host).getRGB(Pages.projected(60), 150) & 0xf0f0f0);
    }

    @Test
    void aPortsBackcolorAndBackgroundImageAreDrawnBehindItsScene() throws Exception {
        assertTrue(Pages.dark(Pages.shot(host), 5, 5), "BackColor's colour where the port has none");
        int[] corner = Pages.rgb(Pages.reload(host, "port.Main.backcolor=255"), 5, 5);
        assertTrue(corner[2] > 200 && corner[0] + corner[1] < 30, corner[0] + "," + corner[1] + "," + corner[2]);
        // a background image twice the view's height, red above its middle row and blue from it
        // down, is scaled to the port's window
        BufferedImage image = new BufferedImage(400, 600, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 600; y++) for (int x = 0; x < 400; x++) image.setRGB(x, y, y < 300 ? 0xff0000 : 0x0000ff);
        ImageIO.write(image, "png", new File(Pages.dir(), "halves.png"));
        BufferedImage shown = Pages.reload(host, "port.Main.background=halves.png");
        assertEquals(0xfe0000, shown.getRGB(5, 149) & 0xfefefe);
        assertEquals(0x0000fe, shown.getRGB(5, 150) & 0xfefefe);
    }
}
