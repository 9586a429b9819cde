/*
 * Sends real mouse and key events through java.awt.Robot to one page shared by all tests. A drag
 * turns the red cube and R restores it; plus moves it away. Hovering over the Box shows its link's
 * info and a green outline, and clicking it loads the blue port. Because the host is shared, state
 * that one test leaves, such as the blue port after a click, is seen by later tests.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Real mouse and key events in the host window. */
class InteractionTest {
    static PageHost host;
    static Robot robot;

    @BeforeAll
    static void open() throws Exception {
        SceneWriter.cube(0xcc2020).write(new File(Pages.dir(), "cube.adg"));
        SceneWriter.cube(0x2020cc).write(new File(Pages.dir(), "blue.adg"));
        // Every port gets mode PICK without DUBL. Port blue loads blue.adg with the info text Blue
        // scene, and a link named go ties object Box in Main to it; the hover and click tests
        // depend on these.
        host = Pages.open(400, 300, "Data", "cube.adg", "SelectColor", "65280", "ADG",
                "port.*.mode=PICK -DUBL;port.blue.url=blue.adg;port.blue.info=Blue scene;port.Main.link.go.object=Box;port.Main.link.go.url=blue");
        robot = new Robot();
        robot.setAutoDelay(20);
    }

    static void mouse(int x, int y) {
        // Test coordinates are relative to the applet, so they are offset by its place on screen,
        // which includes the frame's insets.
        Point at = host.applet.getLocationOnScreen();
        robot.mouseMove(at.x + x, at.y + y);
    }

    static void click(int x, int y) {
        mouse(x, y);
        // The pointer rests before the press, and the wait after it gives a port that the click
        // loads time to be drawn.
        Pages.settle(300);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        Pages.settle(1500);
    }

    static void key(int code) {
        robot.keyPress(code);
        robot.keyRelease(code);
        Pages.settle();
    }

    static int differing(BufferedImage a, BufferedImage b) {
        // Only the top 280 rows are compared, which leaves out the band below where StartTest
        // finds the banner text.
        return Pages.differing(a, b, new java.awt.Rectangle(0, 0, 400, 280));
    }

    @Test
    void dragTurnsTheSceneAndRResetsIt() throws Exception {
        BufferedImage before = Pages.shot(host);
        mouse(200, 150);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        // Moving in 5-pixel steps while the button is held gives the applet a run of drag events
        // across 60 pixels rather than one jump.
        for (int x = 200; x <= 260; x += 5) mouse(x, 150);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        key(KeyEvent.VK_SPACE);
        BufferedImage turned = Pages.shot(host);
        // At least 500 of the 112000 pixels compared must change.
        assertTrue(differing(before, turned) > 500, "the drag turned the cube");
        key(KeyEvent.VK_R);
        Pages.settle(1500);
        assertTrue(differing(before, Pages.shot(host)) < 50, "R put it back");
    }

    @Test
    void plusMovesTheTurnedBoxAwaySteadilyAndItStaysInView() throws Exception {
        int[] across = new int[3];
        // After one press, the red run on row 150 must narrow between shots 400 ms apart yet stay
        // over 50 pixels wide.
        key(KeyEvent.VK_ADD);
        for (int i = 0; i < 3; i++) {
            BufferedImage image = Pages.shot(host);
            across[i] = Pages.across(image);
            assertTrue(Pages.reddish(image, 200, 150), "in view");
            Pages.settle(400);
        }
        key(KeyEvent.VK_SPACE);
        key(KeyEvent.VK_R);
        assertTrue(across[0] > across[1] && across[1] > across[2] && across[2] > 50, java.util.Arrays.toString(across));
    }

    @Test
    void hoverShowsTheLinkInTheStatusLineAndTheSilhouetteInSelectColor() throws Exception {
        mouse(190, 140);
        Pages.settle(300);
        mouse(200, 150);
        Pages.settle();
        assertTrue(host.status.equals("Blue scene"), host.status);
        // 0x00ff00 is the SelectColor parameter 65280; more than 400 such pixels means an outline
        // was drawn.
        int edges = Pages.count(Pages.shot(host), new java.awt.Rectangle(0, 0, 400, 280), c -> c == 0x00ff00);
        assertTrue(edges > 400, "silhouette edges: " + edges);
    }

    @Test
    void clickOnALinkedObjectLoadsTheLinkedPort() throws Exception {
        click(20, 20);
        assertTrue(Pages.reddish(Pages.shot(host), 200, 150), "a click on the background follows nothing");
        click(200, 150);
        int[] c = Pages.rgb(Pages.shot(host), 200, 150);
        assertTrue(c[2] > c[0] + 20, "the blue port's scene: " + c[0] + "," + c[1] + "," + c[2]);
        assertTrue(((ADGview) host.applet).currentPort.path.equals("blue.adg"));
    }
}
