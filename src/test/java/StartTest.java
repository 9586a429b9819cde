import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import org.junit.jupiter.api.Test;

/** The example page starts in the host and draws its scene; a page with no scene says so. */
class StartTest {

    @Test
    void examplePageDrawsTheCubeCentredWithTheLicenceBanner() throws Exception {
        PageHost host = Pages.loaded(new PageHost(new File("examples/index.html")));
        BufferedImage image = Pages.shot(host);
        assertTrue(Pages.reddish(image, 200, 150), "cube colour at the centre");
        assertTrue(Pages.dark(image, 5, 5), "background at a corner");
        // the cube is square: as wide as it is high, and centred
        int across = Pages.across(image), down = 0;
        for (int y = 0; y < 280; y++) if (Pages.reddish(image, 200, y)) down++;
        assertTrue(Math.abs(across - down) <= 2, across + " x " + down);
        assertTrue(Pages.reddish(image, 200 - across / 2 + 2, 150) && Pages.reddish(image, 200 + across / 2 - 2, 150));
        assertTrue(Page.get("infp").active, "licence banner port of an unregistered scene");
        assertTrue(Pages.count(image, new java.awt.Rectangle(0, 283, 400, 13), c -> (c >> 16) > 150) > 50, "banner text");
    }
}
