import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import org.junit.jupiter.api.Test;

/** A TMOV track moves the box between its keys; CURRENT.FRAME picks the frame shown. */
class TrackTest {

    static File scene(String name, int frame) throws Exception {
        SceneWriter scene = SceneWriter.cube(0xcc2020)
                .tag("INFO.TRACK").i16(11)
                .tag("CURRENT.FRAME").i16(frame)
                .tag("NODE.Box.TMOV").i16(2).i16(0).f(0, 0, 0).i16(10).f(100, 0, 0);
        return scene.write(new File(Pages.dir(), name));
    }

    @Test
    void aTrackMovesTheNodeByTheAmountItsKeysGive() throws Exception {
        scene("start.adg", 0);
        scene("half.adg", 5);
        PageHost host = Pages.open(400, 300, "Data", "start.adg", "ADG", "port.*.mode=-TRACK");
        assertEquals(200, Pages.middle(Pages.shot(host)), 2);
        assertEquals(Pages.projected(50), Pages.middle(Pages.reload(host, "port.Main.url=half.adg")), 3);
        // a scene of one keyframe whose hide track hides the box there
        SceneWriter.cube(0xcc2020).tag("INFO.TRACK").i16(1).tag("NODE.Box.THIDE").i16(1).i16(0).i8(1)
                .write(new File(Pages.dir(), "hidden.adg"));
        assertTrue(Pages.dark(Pages.reload(host, "port.Main.url=hidden.adg"), 200, 150));
    }
}
