import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

/** A page whose Data is an image shorter than the view, so that no port holds a scene. */
class ImageDataTest {

    @Test
    void aPortNoneMatchesKeepsTheViewerRunning() throws Exception {
        BufferedImage image = new BufferedImage(400, 280, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, "png", new File(Pages.dir(), "black.png"));
        image.getGraphics().fillRect(0, 0, 400, 280);
        ImageIO.write(image, "png", new File(Pages.dir(), "white.png"));
        PageHost host = Pages.open(400, 300, "Data", "black.png", "Cash", "0");
        ((ADGview) host.applet).adg("current.port=Nope");
        Pages.settle();
        assertTrue(Pages.rgb(Pages.reload(host, "port.Main.url=white.png"), 200, 150)[1] > 200);
    }
}
