// Stand-in for the browser's netscape.javascript.JSObject: the page's JavaScript runs in the
// browser, which this host does not have, so the window's eval prints the script it was given.
package netscape.javascript;

import java.applet.Applet;

public class JSObject {

    public static JSObject getWindow(Applet applet) {
        return new JSObject();
    }

    public Object eval(String script) {
        System.out.println("javascript: " + script);
        return null;
    }
}
