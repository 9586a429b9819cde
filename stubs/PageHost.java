// Stand-in for a web browser's Java plug-in, the host the applet runs in. It reads the
// <applet> tag of an HTML page, opens a window of its size and is the applet's AppletStub and
// AppletContext; each line typed on standard input goes to the applet's adg() as a page script.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PageHost implements AppletStub, AppletContext {

    private static final Pattern TAG = Pattern.compile("<(applet|param)\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

    public final Map<String, String> parameters = new HashMap<>();
    public final Applet applet;
    public final Frame frame;
    public volatile String status = "";
    private final URL base;
    private boolean active;

    public PageHost(File page) throws Exception {
        base = page.getAbsoluteFile().getParentFile().toURI().toURL();
        Map<String, String> tag = null;
        Matcher m = TAG.matcher(new String(Files.readAllBytes(page.toPath()), "ISO-8859-1"));
        while (m.find()) {
            Map<String, String> attributes = attributes(m.group(2));
            if (m.group(1).equalsIgnoreCase("applet")) {
                tag = attributes;
            } else if (tag != null && attributes.containsKey("name")) {
                parameters.put(attributes.get("name").toLowerCase(), attributes.get("value"));
            }
        }
        if (tag == null) {
            throw new IllegalArgumentException("no <applet> tag in " + page);
        }
        String code = tag.get("code").replaceAll("\\.class$", "");
        int width = Integer.parseInt(tag.get("width"));
        int height = Integer.parseInt(tag.get("height"));
        applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
        applet.setStub(this);
        frame = new Frame(page.getName());
        frame.setLayout(null);
        frame.add(applet);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
                System.exit(0);
            }
        });
        // A browser lays out the page with the applet hidden, calls init(), then shows it and
        // calls start().
        applet.setVisible(false);
        frame.addNotify();
        Insets insets = frame.getInsets();
        frame.setSize(width + insets.left + insets.right, height + insets.top + insets.bottom);
        applet.setBounds(insets.left, insets.top, width, height);
        frame.setVisible(true);
        applet.init();
        applet.setVisible(true);
        active = true;
        applet.start();
    }

    private static Map<String, String> attributes(String text) {
        Map<String, String> result = new HashMap<>();
        Matcher m = ATTRIBUTE.matcher(text);
        while (m.find()) {
            String value = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
            result.put(m.group(1).toLowerCase(), value);
        }
        return result;
    }

    public void close() {
        active = false;
        applet.stop();
        applet.destroy();
        frame.dispose();
    }

    public static void main(String[] args) throws Exception {
        PageHost host = new PageHost(new File(args.length > 0 ? args[0] : "examples/index.html"));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null; ) {
            host.applet.getClass().getMethod("adg", String.class).invoke(host.applet, line);
        }
    }

    // AppletStub

    public boolean isActive() {
        return active;
    }

    public URL getDocumentBase() {
        return base;
    }

    public URL getCodeBase() {
        return base;
    }

    public String getParameter(String name) {
        return parameters.get(name.toLowerCase());
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
        applet.setSize(width, height);
    }

    // AppletContext

    public AudioClip getAudioClip(URL url) {
        return Applet.newAudioClip(url);
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    /**
     * Returns the one applet whatever name is asked for; a browser's AppletContext returns the
     * applet of that name, or null.
     */
    public Applet getApplet(String name) {
        return applet;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.singletonList(applet));
    }

    public void showDocument(URL url) {
        showDocument(url, "_self");
    }

    /**
     * Prints the URL and target instead of loading the document as a browser would.
     */
    public void showDocument(URL url, String target) {
        System.out.println("showDocument: " + url + " " + target);
    }

    /**
     * Besides showing nothing in a status bar, this keeps the text in status, which tests poll,
     * and prints it.
     */
    public void showStatus(String text) {
        status = text;
        System.out.println("status: " + text);
    }

    /**
     * Discards the stream; a browser's AppletContext keeps it under the key, whereas getStream
     * here always gives null.
     */
    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.emptyIterator();
    }
}
