import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import org.junit.jupiter.api.Test;

/** GRND off from the start: each frame is drawn over the last, with no background. */
class GroundOffTest {

    @Test
    void theCubeShowsInItsOwnColour() throws Exception {
        SceneWriter.cube(0xcc2020).write(new File(Pages.dir(), "cube.adg"));
        PageHost host = Pages.open(400, 300, "Data", "cube.adg", "ADG", "port.*.mode=-GRND");
        Pages.settle();
        assertTrue(Pages.reddish(Pages.shot(host), 200, 150));
    }
}
