import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Opens applet pages in the host stand-in and reads what its window shows. */
class Pages {
    static File dir;

    /** A folder for one test class's pages and scenes. */
    static File dir() throws IOException {
        if (dir == null) dir = Files.createTempDirectory("adg").toFile();
        return dir;
    }

    /** Writes a page whose applet tag holds the given name, value pairs and opens it. */
    static PageHost open(int width, int height, String... params) throws Exception {
        StringBuilder page = new StringBuilder("<applet code=\"ADGview\" width=\"" + width + "\" height=\"" + height + "\">\n");
        for (int i = 0; i < params.length; i += 2) {
            page.append("<param name=\"").append(params[i]).append("\" value=\"").append(params[i + 1]).append("\">\n");
        }
        File file = new File(dir(), "page.html");
        Files.writeString(file.toPath(), page.append("</applet>\n"));
        return loaded(new PageHost(file));
    }

    static PageHost loaded(PageHost host) {
        ADGview view = (ADGview) host.applet;
        waitFor(() -> view.loaded);
        settle();
        return host;
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            settle(50);
        }
    }

    static void settle() {
        settle(700);
    }

    static void settle(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs script commands on the applet, reloads its Main port, and returns what it then shows. */
    static BufferedImage reload(PageHost host, String commands) throws Exception {
        ((ADGview) host.applet).adg(commands + ";current.port=Main");
        settle(1500);
        return shot(host);
    }

    /** The applet's area of the screen, as the user sees it. */
    static BufferedImage shot(PageHost host) throws Exception {
        Point at = host.applet.getLocationOnScreen();
        return new Robot().createScreenCapture(new Rectangle(at.x, at.y, host.applet.getWidth(), host.applet.getHeight()));
    }

    static int[] rgb(BufferedImage image, int x, int y) {
        int c = image.getRGB(x, y);
        return new int[] {(c >> 16) & 0xff, (c >> 8) & 0xff, c & 0xff};
    }

    static boolean reddish(BufferedImage image, int x, int y) {
        int[] c = rgb(image, x, y);
        return c[0] > 40 && c[0] > 2 * c[1] && c[0] > 2 * c[2];
    }

    /** How many pixels of row 150 are red. */
    static int across(BufferedImage image) {
        int n = 0;
        for (int x = 0; x < 400; x++) if (reddish(image, x, 150)) n++;
        return n;
    }

    /** The middle of the red run on row 150. */
    static int middle(BufferedImage image) {
        int first = -1, last = -1;
        for (int x = 0; x < 400; x++) if (reddish(image, x, 150)) { if (first < 0) first = x; last = x; }
        return (first + last) / 2;
    }

    /** Where a point on the cube's front face (350 from the camera) moved x units right is drawn. */
    static int projected(float x) {
        return 200 + (int) Math.round(x / 350.0 / Math.tan(Math.toRadians(24)) * 199.5);
    }

    static boolean dark(BufferedImage image, int x, int y) {
        int[] c = rgb(image, x, y);
        return c[0] + c[1] + c[2] < 30;
    }

    /** Counts the pixels inside r that differ between a and b. */
    static int differing(BufferedImage a, BufferedImage b, Rectangle r) {
        int n = 0;
        for (int y = r.y; y < r.y + r.height; y++)
            for (int x = r.x; x < r.x + r.width; x++)
                if (a.getRGB(x, y) != b.getRGB(x, y)) n++;
        return n;
    }

    /** Counts the pixels inside r for which the test holds. */
    static int count(BufferedImage image, Rectangle r, java.util.function.IntPredicate test) {
        int n = 0;
        for (int y = r.y; y < r.y + r.height; y++)
            for (int x = r.x; x < r.x + r.width; x++)
                if (test.test(image.getRGB(x, y) & 0xffffff)) n++;
        return n;
    }
}
