/*
 * Writes a Data file that is not a scene, opens a page naming it, waits for the applet to report a
 * data error and checks that it still shows.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;

/** A page whose Data file is no scene. */
class DataErrorTest {

    @Test
    void reportsDataErrorAndTheAppletStaysUp() throws Exception {
        Files.writeString(new File(Pages.dir(), "broken.adg").toPath(), "this is not a scene");
        File page = new File(Pages.dir(), "page.html");
        // The tag names the parameter data in lowercase; PageHost lowercases the names it stores
        // and looks up, so the applet's lookup of Data still finds it.
        Files.writeString(page.toPath(), "<applet code=ADGview width=400 height=300><param name=data value=broken.adg></applet>");
        PageHost host = new PageHost(page);
        Pages.waitFor(() -> "Data error...".equals(host.status));
        Pages.settle();
        assertTrue(host.applet.isShowing());
    }
}
