/*
 * Writes panel.jpg and slider.jpg, opens a 504x304 page with Panel set to 1, and checks that the
 * panel colour, a light slider port and the red cube all show. It then holds a drag across a
 * slider with a Robot and checks that the scene area changed.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

/** Panel mode draws panel.jpg around the scene port and its sliders turn the scene. */
class PanelTest {

    static void image(String name, int width, int height, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // For both colours used, every channel is even, so halving the packed int halves each
        // channel: 0x30c030 gives 0x186018.
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, x < width / 2 ? rgb : rgb / 2);
        ImageIO.write(image, "jpg", new File(Pages.dir(), name));
    }

    @Test
    void panelImagePortsDrawAndASliderDragTurnsTheScene() throws Exception {
        SceneWriter.cube(0xcc2020).write(new File(Pages.dir(), "cube.adg"));
        image("panel.jpg", 504, 304, 0x30c030);
        image("slider.jpg", 91, 14 * 8, 0xe0e0e0);
        PageHost host = Pages.open(504, 304, "Data", "cube.adg", "Panel", "1", "title", "A cube",
                "ADG", "port.slider1.link.a.sound=click.wav");
        BufferedImage before = Pages.shot(host);
        int[] panel = Pages.rgb(before, 450, 30);
        assertTrue(panel[1] > panel[0] + 60, "panel.jpg around the ports");
        int[] slider = Pages.rgb(before, 420, 100);
        assertTrue(slider[0] > 150 && slider[1] > 150, "slider image port");
        // drawn while an image port's link carries a sound
        assertTrue(Pages.reddish(before, 14 + 190, 13 + 105), "the cube in the scene port");
        Robot robot = new Robot();
        Point at = host.applet.getLocationOnScreen();
        robot.mouseMove(at.x + 420, at.y + 155);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        for (int x = 420; x <= 490; x += 5) {
            robot.mouseMove(at.x + x, at.y + 155);
            Pages.settle(30);
        }
        Pages.settle(500); // held, the slider's velocity goes on turning the cube at any frame rate
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        Pages.settle(1000);
        BufferedImage after = Pages.shot(host);
        // The comparison covers only the scene port's rectangle, which holds the point (204,118)
        // checked for the cube above. Redraws of the slider itself are therefore not counted.
        int changed = Pages.differing(before, after, new java.awt.Rectangle(14, 13, 380, 210));
        assertTrue(changed > 500, "the slider turned the cube: " + changed);
    }
}
