import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J6: script commands sent to adg() at run time, as a page script sends them. */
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
    }

    @Test
    void aPortsBackcolorIsDrawnBehindItsScene() throws Exception {
        assertTrue(Pages.dark(Pages.shot(host), 5, 5), "BackColor's colour where the port has none");
        int[] corner = Pages.rgb(Pages.reload(host, "port.Main.backcolor=255"), 5, 5);
        assertTrue(corner[2] > 200 && corner[0] + corner[1] < 30, corner[0] + "," + corner[1] + "," + corner[2]);
    }
}
