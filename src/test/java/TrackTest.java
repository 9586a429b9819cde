import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import org.junit.jupiter.api.Test;

/** J8: a TMOV track moves the box between its keys; CURRENT.FRAME picks the frame shown. */
class TrackTest {

    static File scene(String name, int frame) throws Exception {
        SceneWriter scene = SceneWriter.cube(0xcc2020)
                .tag("INFO.TRACK").i16(11)
                .tag("CURRENT.FRAME").i16(frame)
                .tag("NODE.Box.TMOV").i16(2).i16(0).f(0, 0, 0).i16(10).f(100, 0, 0);
        return scene.write(new File(Pages.dir(), name));
    }

    /** The middle of the red run on row 150. */
    static int middle(BufferedImage image) {
        int first = -1, last = -1;
        for (int x = 0; x < 400; x++) if (Pages.reddish(image, x, 150)) { if (first < 0) first = x; last = x; }
        return (first + last) / 2;
    }

    @Test
    void aTrackMovesTheNodeByTheAmountItsKeysGive() throws Exception {
        scene("start.adg", 0);
        scene("half.adg", 5);
        PageHost host = Pages.open(400, 300, "Data", "start.adg", "ADG", "port.*.mode=-TRACK");
        assertEquals(200, middle(Pages.shot(host)), 2);
        // 50 units to the right on the front face, 350 from the camera: 50 / 350 / tan(24 deg) * 199.5
        int expected = 200 + (int) Math.round(50 / 350.0 / Math.tan(Math.toRadians(24)) * 199.5);
        assertEquals(expected, middle(Pages.reload(host, "port.Main.url=half.adg")), 3);
    }
}
