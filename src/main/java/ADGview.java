/*
 * An applet that draws 3D scenes, held by Page ports, into an int pixel array and shows them by
 * acting as its own ImageProducer. init reads the HTML parameters and turns most of them into
 * command strings that ADGmess parses into port settings. start launches run(), which loads the
 * requested port and then loops: resizeIfNeeded, updateFrame (angle and velocity physics),
 * drawScene, updateStatus (text overlay) and renderFrame (blur, then send the dirty rectangle to
 * the screen). Mouse and key handlers only change velocities, hover state and request flags, which
 * the loop reads on its next pass. pixelBuffer, savedPixels (background restore copy), dirtyRect
 * and currentPort are the shared state.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.PixelGrabber;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StreamTokenizer;
import java.net.URL;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import netscape.javascript.JSObject;

/**
 * Produces pixels for one image consumer at a time: each addConsumer replaces the last one, and
 * every sendRect pushes the changed area as a single finished frame.
 */
public class ADGview extends Applet implements Runnable, ImageProducer, ADGscript {
    private String appName = "ADGview";
    private String version = "4.33";

    /**
     * Used as the view size in standalone mode, and when the component reports a zero width or
     * height.
     */
    private static int defaultWidth = 400;
    private static int defaultHeight = 300;

    public String dataPath;

    /**
     * The consumer that sendRect feeds; it is set by addConsumer/startProduction and stays null
     * until then, so sendRect does nothing before the offscreen image is first drawn.
     */
    private ImageConsumer consumer;
    public Renderer renderer = null;

    private java.lang.Thread thread = null;

    public Dimension viewSize;

    /**
     * Created on the first INFO-mode status update and fed the time between successive updates;
     * its result is shown as the frame time.
     */
    private RunningStats frameTimes = null;
    private long lastFrameTime = 0;

    /**
     * A 32-bit model with RGB masks and a zero alpha mask, so the top byte of each pixel is
     * ignored and every pixel shows as opaque.
     */
    private final int redMask = 0xFF0000;
    private final int greenMask = 0xFF00;
    private final int blueMask = 0xFF;
    private final int alphaMask = 0;
    public DirectColorModel colorModel = new DirectColorModel(32, redMask,
                                                              greenMask, blueMask,
                                                              alphaMask);

    /**
     * Row pitch of pixelBuffer and savedPixels; it equals viewSize.width once resizeIfNeeded has
     * run.
     */
    private int rowStride = 0;
    /**
     * Frame buffer of width*(height+1) ints; the spare row keeps neighbour reads one row below the
     * last row inside the array.
     */
    private int[] pixelBuffer = null;
    /**
     * Background copy in the same layout as pixelBuffer, used to wipe dirty areas before drawing;
     * it can alias the renderer's background when the window fills the view.
     */
    private int[] savedPixels = null;

    /**
     * Scratch values that ADGmess and setMode share while applying a port "mode" property.
     */
    private String modeText = null;
    private int modeFlags = Renderer.DEFAULT_MODE;

    public String extraText = "";

    public Rectangle dirtyRect = new Rectangle();    // rectangle <pixelBuffer> area changed since last
                                                     // renderFrame()
    private Rectangle viewBounds = new Rectangle(); // view bounded area
    private Rectangle textBounds = new Rectangle();
    /**
     * Static, so they are shared by all instances: drawGraphics comes from getGraphics in init,
     * and offscreenBuffer is the image that pulls its pixels from this producer.
     */
    private static Graphics drawGraphics;
    private static Image offscreenBuffer;

    /**
     * Last pointer position that passed the drag threshold in mouseMove; clampedMousePos reports
     * it clipped to the view.
     */
    private Point mousePoint = new Point(0, 0);
    public boolean mouseOutside = false;
    public boolean overLink = false;
    /**
     * Set by mouseDown in PICK mode and consumed once by updateFrame, which then tries to select
     * the hovered node.
     */
    public boolean pickRequested = false;

    public Link hoverLink = null;               // current link of object under mouse cursor
    public Page hoverPort = null;               // current port that contains mouse cursor
    public Segment hoverObject = null;          // object under mouse

    /**
     * Previous pointer position; drag deltas are measured from it.
     */
    private int dragX = 0;
    private int dragY = 0;

    private float angleX = 0.0f;
    private float angleY = 0.0f;
    /**
     * Offset added to the camera's base field of view in updateFrame; stepMotion keeps it within
     * -44..134.
     */
    private float fov    = 0.0f;

    private float lastAngleX = 0.0f;
    private float lastAngleY = 0.0f;
    /**
     * Per-step increments added to angleX, angleY and fov by stepMotion; they are also the targets
     * of keyboard and slider commands.
     */
    private float velX = 0.0f;
    private float velY = 0.0f;
    private float velF = 0.0f;

    /**
     * Blend weights that applyDrag uses for the X velocity (friction) and the Y velocity
     * (inertia).
     */
    private float dragFriction = 0.2f;
    private float dragInertia  = 0.5f;
    private int stop = 0;
    private int wait = 180;
    /**
     * Added each frame to the selected node's position along the Y axis of its transform; the '+'
     * and '-' keys change it in steps of 1.
     */
    private float zoomVelocity = 0.0f;

    private boolean mouseButtonDown;
    public boolean dragging;
    private boolean rightButton = false;

    public float speedScale   = 1.0f;
    public float speedDamping = 0.1f;

    /**
     * Sensitivities read from SenseX/SenseY/SenseF; init scales senseF by 0.1.
     */
    private float senseX = 1.0f;
    private float senseY = 1.0f;
    private float senseF = 1.0f;

    /**
     * Bounds for clampSpeed: the magnitude is capped at 3, and a minimum of 0 adds no floor.
     */
    private float minVelX = 0.0f;
    private float maxVelX = 3.0f;
    private float minVelY = 0.0f;
    private float maxVelY = 3.0f;

    /**
     * Any value above 0 makes drawScene outline the current window in white.
     */
    private int borderWidth = 0;
    /**
     * Width used for the loading bar: the full view width, or 80% of it in panel mode.
     */
    private int panelWidth = 0;

    private FrameTimer clock;

    /**
     * Forces the reallocation path in resizeIfNeeded even when the size is unchanged; renderFrame
     * clears it.
     */
    private boolean needsLayout = true;
    private boolean standalone = false;
    /**
     * Set by paintDirty and cleared by resizeIfNeeded at the start of each frame, so the
     * background is restored at most once per frame however many draw steps ask.
     */
    private boolean repaintPending = false;
    private boolean dragEnabled = true;
    /**
     * Polled by the run loop; link clicks, ADGmess port changes and the standalone choice set it
     * to make the loop reload currentPort.
     */
    private boolean loadRequested = false;
    public boolean loaded = false;
    public boolean mouseMoved = false;
    public boolean panelMode = false;
    public float angleZ = 0.0f;

    public String titleParam = null;
    public String sourceParam = null;
    public String linkParam = null;
    public boolean infoShown = true;
    public boolean infoPanelShown = true;
    private boolean bannerShown = true;
    public int cacheLevel = 3;
    public int debugLevel = 0;
    /**
     * Scene frames per clock second in TRACK mode; set from the Rate parameter.
     */
    public float rate = 25.0f;
    /**
     * Progress fraction (0..1) and the slice of the loading bar it maps onto; see setProgress.
     */
    public float progress = 0.0f;
    public float progressFrom = 0.0f;
    public float progressTo = 1.0f;

    public AnimatedRange rangeAngleX = new AnimatedRange(0.0f, 360.0f);
    public AnimatedRange rangeAngleY = new AnimatedRange(0.0f, 180.0f);
    public AnimatedRange rangeZoom = new AnimatedRange(0.0f, 1.0f);
    public AnimatedRange rangeAngleZ = new AnimatedRange(1.0f, 179.0f);

    // Parameters loaded from the html
    boolean hasBackColor = true;
    java.awt.Color backColor = new java.awt.Color(0xFFFFFFFF);
    java.awt.Color infoColor = new java.awt.Color(0xD0D0D0);
    java.awt.Color titleColor = new java.awt.Color(0xE6E6E6);
    java.awt.Color titleShadowColor = new java.awt.Color(0xA0A0A0);
    java.awt.Color alertColor = new java.awt.Color(0xFF2000);
    java.awt.Color dimColor = new java.awt.Color(0x646464);

    /**
     * Last text sent to the browser status line; showStatus uses it to skip repeats.
     */
    java.lang.String status = "";
    java.awt.Cursor currentCursor;

    java.awt.Cursor resizeCursor = new java.awt.Cursor(java.awt.Cursor.S_RESIZE_CURSOR);
    java.awt.Cursor moveCursor = new java.awt.Cursor(java.awt.Cursor.MOVE_CURSOR);
    java.awt.Cursor handCursor = new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR);
    java.awt.Cursor waitCursor = new java.awt.Cursor(java.awt.Cursor.WAIT_CURSOR);
    java.awt.Cursor defaultCursor = new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR);
    java.awt.Cursor plainCursor = new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR);

    private AudioClip clickSound;
    private AudioClip selectSound;

    String backgroundImage;
    String infoMessage;
    String overlayText;
    String refText;         // reference that open when applet clicked or drag
    /**
     * Frame name that showDocument uses when a link gives no target.
     */
    String targetFrame = "ADGview_link";

    public Page currentPort;
    public java.util.Hashtable linkTable;
    public Link currentLink = new Link();
    private Point lastPoint = new Point(0, 0);
    /**
     * Command queue that adg appends to as ":cmd;" pieces and the run loop drains into ADGmess
     * once the port has loaded.
     */
    public String pendingCommands = "";

    Choice modeChoice;       // port choice used in standalone mode
    private String licenseName = "Non-Commercial License ";
    private String licenseSite = "www.viewer-vendor.example";
    private String licenseUrl = "http://" + licenseSite;
    private String licenseTermsUrl = licenseUrl +
                                     "/licenses/non-commercial.html";

    // text rendering cache
    int[] textPixels = null;
    /**
     * Compared by reference in drawString, so an equal string held in a different object still
     * triggers a re-render.
     */
    String textCache = "";
    Rectangle textBoundsCache = null;

    /**
     * Eased move toward a target angle: Message sets the target and starts the timer at the
     * duration, and stepMotion counts the timer down, one step per call.
     */
    float targetAngleX;
    int angleXTimer;
    int angleXDuration = 200;

    float targetAngleY;
    int angleYTimer;
    int angleYDuration = 100;

    float targetFov;
    int fovTimer;
    int fovDuration = 50;

    /**
     * Press position for the 2-pixel drag threshold in mouseMove; it is -1 until the first press.
     */
    int pressX = -1;
    int pressY = -1;

    boolean tracking = false;
    long lastMoveTime = 0;
    boolean dragMoved = false;

    /**
     * Seeds the drag origin half a velocity behind the pointer, so the next drag delta keeps the
     * current spin going. With velX 3 and x 100, dragX -= 1.5f truncates 98.5 to 98, and a pointer
     * that stays at 100 then reads as a 2-pixel move.
     */
    public boolean mouseEnter(Event event, int x, int y) {
        mouseOutside = false;
        dragX = x;
        dragX -= velX / 2.0f;
        dragY = y;
        dragY -= velY / 2.0f;
        return true;
    }

    /**
     * Reads three comma-separated numbers into an AnimatedRange. A missing or malformed number
     * becomes 0 through parseFloatToken. Returns null when the value has no tokens at all.
     */
    AnimatedRange parseRange(StringTokenizer tokens) {
        try {
            if (tokens.hasMoreTokens()) {
                return new AnimatedRange(parseFloatToken(tokens),
                                         parseFloatToken(tokens),
                                         parseFloatToken(tokens));
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Called with a message for one-off notices, and with null once per frame for the overlay. The
     * result is written into pixelBuffer through drawString, so it must run before renderFrame to
     * be shown in this frame.
     */
    public synchronized void updateStatus(String message) {
        if (drawGraphics == null) {
            return;
        }

        // Until loading finishes, only the progress bar is redrawn; messages are dropped unless
        // debug output is on.
        if (!loaded) {
            setProgress(progress);
            if (debugLevel == 0) {
                return;
            }
        }
        // Without INFO mode a message goes to the browser status line; with INFO mode it becomes
        // the overlay, is logged and triggers a full repaint.
        if (message != null) {
            if (((renderer.modeFlags) & Renderer.INFO) == 0) {
                if (!standalone) {
                    showStatus(message);
                }
            } else {
                overlayText = message;
                logMessage(overlayText);
                update(drawGraphics);
            }
        } else {
            if (currentPort.scene != null) {
                if (((renderer.modeFlags) & Renderer.INFO) == 0) {
                    overlayText = infoMessage;
                } else {
                    // INFO mode replaces the overlay with statistics: view size, face and vertex
                    // counts, length and the frame time built from successive calls.
                    long now = clock.getCurrent();
                    if (frameTimes == null) {
                        frameTimes = new RunningStats(100);
                        lastFrameTime = now;
                    }
                    long frameTime = (long) frameTimes.get(now - lastFrameTime);
                    lastFrameTime = now;
                    overlayText = "" + viewSize.width + "*" + viewSize.height
                                  + " Faces " + renderer.faceCount
                                  + " Verts " + renderer.vertexCount
                                  + " Length " + renderer.totalLength
                                  + "  Frame time " + frameTime + "ms";
                    // RECT mode sends the statistics to the status line and draws no overlay.
                    if ((renderer.modeFlags & Renderer.RECT) > 0) {
                        showStatus(overlayText);
                        overlayText = null;
                    }
                }
            }
        }

        if (overlayText != null) {
            if (currentPort != null) {
                if (currentPort.window != null) {
                    // The overlay starts 10 px in from the window's left edge and 20 px above its
                    // bottom. Outside panel mode it moves up 8 more px when the info pair is not
                    // shown.
                    int textX = currentPort.window.x + 10;
                    int textY = (currentPort.window.y
                                + currentPort.window.height) - 20;
                    if (!panelMode && (!infoShown || !infoPanelShown)) {
                        textY -= 8;
                    }
                    drawString(overlayText, textX, textY,
                               new java.awt.Color(8, 8, 8));
                    // Keeps the rectangle the text occupied, taken from drawString's cache.
                    textBounds = textBoundsCache;
                }
            }
        }
    }

    /**
     * Handles named slider and script commands and returns false for an unknown name.
     * VELX/VELY/VELF add to a velocity and cancel that axis's eased move. ADDX/ADDY/ADDF turn the
     * current target back into a fraction (through the port range, or by dividing by 360 or 180),
     * add the value and send the result as ROTX/ROTY/FOV. For example, ADDF 0.1 with no rangeF and
     * targetFov 90 gives 0.5+0.1, so FOV 0.6 sets targetFov 108 and starts a 50-step ease.
     */
    public boolean Message(String command, float value) {
        if (command.equals("VELX")) {
            angleXTimer = 0;
            velX += value;
        } else {
            if (command.equals("VELY")) {
                angleYTimer = 0;
                velY += value;
            } else {
                if (command.equals("VELF")) {
                    fovTimer = 0;
                    velF += value;
                } else {
                    if (command.equals("ADDX")) {
                        Message("ROTX",
                                value +
                                (currentPort.rangeX == null ?
                                 (targetAngleX / 360.0f) :
                                 currentPort.rangeX.inverseLerp(targetAngleX)));
                    } else {
                        if (command.equals("ADDY")) {
                            Message("ROTY",
                                    value +
                                    (currentPort.rangeY == null ?
                                     (targetAngleY / 360.0f) :
                                     currentPort.rangeY.inverseLerp(targetAngleY)));
                        } else {
                            if (command.equals("ADDF")) {
                                Message("FOV",
                                        value +
                                        (currentPort.rangeF == null ?
                                         (targetFov / 180.0f) :
                                         currentPort.rangeF.inverseLerp(targetFov)));
                            } else {
                                // STOP zeroes all three timers and the X/Y velocities but leaves
                                // velF alone.
                                if (command.equals("STOP")) {
                                    fovTimer = 0;
                                    angleYTimer = 0;
                                    angleXTimer = 0;
                                    velY = 0.0f;
                                    velX = 0.0f;
                                } else {
                                    if (command.equals("ROTX")) {
                                        angleXTimer = angleXDuration;
                                        // The value is a fraction: without a range it is scaled to
                                        // 360 degrees and passed with the current angle to
                                        // AnimatedRange.lerpAngle; with a range, rangeX.getFloat
                                        // maps it.
                                        targetAngleX =
                                                currentPort.rangeX == null ?
                                                AnimatedRange.lerpAngle(
                                                        360.0f *
                                                        value,
                                                        angleX) :
                                                currentPort.rangeX.getFloat(
                                                        value);
                                    } else if (command.equals("ROTY")) {
                                        angleYTimer = angleYDuration;
                                        targetAngleY =
                                                currentPort.rangeY == null ?
                                                AnimatedRange.lerpAngle(
                                                        360.0f *
                                                        value,
                                                        angleY) :
                                                currentPort.rangeY.getFloat(value);
                                    } else if (command.equals("FOV")) {
                                        fovTimer = fovDuration;
                                        targetFov =
                                                currentPort.rangeF == null ?
                                                180.0f *
                                                value :
                                                currentPort.rangeF.get(value);
                                    } else {
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * A 2x2 box average done in place, with the last row and column taking their neighbours from
     * the first row and column. Masking with 0xFCFCFC clears the low two bits of every channel, so
     * each channel's four-way sum stays a multiple of four and its carry lands in the cleared bits
     * of the channel above; the single >> 2 then divides all three channels by four. Four blue
     * bytes of 0xFF become 0xFC each, sum to 0x3F0 and shift back to 0xFC.
     */
    public void softenPixels(int[] pixels, Dimension size) {
        int width = size.width;
        int lastColumn = width - 1;
        int height = size.height;
        int lastRow = height - 1;
        int row;
        int rowStart = row = 0;
        while (row < height) {
            // the last row and column wrap around to the first
            int offsetDown = (row >= lastRow) ? (width - (width * height)) : width;
            int column = 0;
            while (column < width) {
                int index = rowStart + column;
                // On the last column the step is 1 - width, which goes back to column 0 of the
                // same row.
                int offsetRight = 1 - ((column >= lastColumn) ? width : 0);
                pixels[index] =
                        (0 + (0xFCFCFC & pixels[index]) +
                         (0xFCFCFC & pixels[index + offsetRight]) +
                         (0xFCFCFC & pixels[index + offsetDown]) +
                         (0xFCFCFC & pixels[index + offsetRight + offsetDown]) >> 2);
                column++;
            }
            rowStart += width;
            row++;
        }
    }

    /**
     * Inside a browser this is a plain applet parameter. Standalone, it reopens appName.html on
     * every call and scans the tokens: first the word "param", then the requested name, then the
     * word "value", then the next word, quoted string or number. A number comes back as a float
     * string, so 25 is returned as "25.0". If the file is missing, the result is null.
     */
    String getParam(String name) {
        if (!standalone) {
            return getParameter(name);
        }

        java.lang.String result = null;
        InputStream stream =
                null;
        try {
            stream = new FileInputStream(appName + ".html");
        } catch (Exception e) {
            stream = null;
            return result;
        }
        StreamTokenizer tokenizer =
                new StreamTokenizer(new BufferedInputStream(stream, 4000));
        tokenizer.eolIsSignificant(true);
        // '!' (code 33) starts a comment that runs to the end of the line, and '"' (code 34)
        // delimits quoted strings, so quoted values arrive whole in sval.
        tokenizer.commentChar(33);
        tokenizer.quoteChar(34);
        while ((tokenizer.ttype != StreamTokenizer.TT_EOF)
                && ((tokenizer.ttype != StreamTokenizer.TT_WORD) || (!tokenizer.sval.equals("param")))) {
            try {
                tokenizer.nextToken();
            } catch (Exception e) {
            }
        }
        while ((tokenizer.ttype != StreamTokenizer.TT_EOF)
                && ((tokenizer.ttype != StreamTokenizer.TT_WORD) || (!tokenizer.sval.equals(name)))) {
            try {
                tokenizer.nextToken();
            } catch (Exception e) {
            }
        }
        while ((tokenizer.ttype != StreamTokenizer.TT_EOF)
                && ((tokenizer.ttype != StreamTokenizer.TT_WORD) || (!tokenizer.sval.equals("value")))) {
            try {
                tokenizer.nextToken();
            } catch (Exception e) {
            }
        }
        // StreamTokenizer clears sval on each nextToken, so ordinary characters such as '=' are
        // skipped and the first word or quoted string is taken.
        while (tokenizer.ttype != StreamTokenizer.TT_EOF) {
            try {
                tokenizer.nextToken();
            } catch (Exception e) {
            }
            if (tokenizer.sval != null) {
                result = tokenizer.sval;
                break;
            }
            if (tokenizer.ttype == StreamTokenizer.TT_NUMBER) {
                result = "" + tokenizer.nval;
                break;
            }
        }
        if (result != null) {
            logMessage("Param " + name + "=" + result);
        }
        try {
            stream.close();
        } catch (Exception e) {
        }
        stream = null;
        return result;
    }

    /**
     * Blends each velocity toward the newest delta. With weight 0.2, velX 0, delta 10 and both
     * sensitivities at 1, velX becomes 2. With the right button, the Y delta uses senseF without
     * speedScale, because stepMotion sends it to the field of view.
     */
    private void applyDrag(float deltaX, float deltaY, float weightX,
                           float weightY) {
        velX = velX * (1.0f - weightX) + weightX * deltaX * senseX * speedScale;
        if (rightButton) {
            velY = velY * (1.0f - weightY) + weightY * deltaY * senseF;
        } else {
            velY = velY * (1.0f - weightY)
                   + weightY * deltaY * senseY * speedScale;
        }
    }

    /**
     * Runs at the start of every frame. When the size changed or needsLayout is set, it rebuilds
     * the view rectangle, the pixel buffer, the background (only if there is none yet) and the
     * offscreen image, then reapplies the supersample filter. It always animates the current port
     * and starts the renderer frame for its window.
     */
    synchronized void resizeIfNeeded() {
        boolean resized = (viewSize == null)
                       || ((viewSize.width != size().width)
                           || (viewSize.height != size().height));
        if (needsLayout || resized) {

            viewSize = new Dimension(size());
            // Calls this class's setSize, which only resets viewBounds and marks the whole view
            // dirty; it does not resize the component.
            setSize(viewSize);
            renderer.setSize(viewSize);
            // A zero size returns before any allocation and also skips the animate and beginFrame
            // steps.
            if (viewSize.width == 0 || viewSize.height == 0) {
                return;
            }

            rowStride = viewSize.width;
            pixelBuffer = new int[viewSize.width * (viewSize.height + 1)];
            if (savedPixels == null) {
                loadBackground();
            }
            // The image draws its pixels from this producer, so the consumer arrives through
            // startProduction/addConsumer, which reads viewSize.
            offscreenBuffer = createImage(this);
            // Double-size rendering is turned on only in DUBL mode after a load has finished.
            setFilter(((renderer.modeFlags) & Renderer.DUBL) > 0
                      && loaded);
            update();
            show();
        }

        currentPort.animate();
        repaintPending = false;

        // apply viewport settings
        renderer.beginFrame(currentPort.window);

    }

    // halves the double-size filtered render into the pixel buffer
    public void downsampleRect(Rectangle area, Rectangle window) {
        if (area.isEmpty()) {
            return;
        }
        int width = area.width;
        int height = area.height;
        int stride = renderer.stride;
        // Offset of the area's top-left corner in the double-size buffer, relative to the window:
        // both coordinates are doubled.
        int start = stride * (area.y - window.y) * 2
                    + (area.x - window.x) * 2;
        int doubleWidth = width << 1;

        int source = start + stride;
        int row = 0;
        while (row < height) {
            int target = rowStride * (area.y + row) + area.x;
            // On the last output row the vertical step becomes 0, so the reads above and below
            // fall back onto the centre row and no row past the buffer is touched.
            stride = (row == height - 1) ? 0 : stride;

            int lastIndex = source + doubleWidth - 1;
            int index = source + 1;

            while (index < source + doubleWidth) {
                // The right neighbour is clamped to the row's last sample, so for a 2-pixel-wide
                // area the second pixel uses itself as its right neighbour.
                int next = (index < lastIndex) ? index + 1 : lastIndex;

                int diagonal = (0xFCFCFF & renderer.pixels[index - 1 - stride]) +
                               (0xFCFCFF & renderer.pixels[next - stride]) +
                               (0xFCFCFF & renderer.pixels[index - 1 + stride]) +
                               (0xFCFCFF & renderer.pixels[next + stride]);

                // Masks with 0xFEFEFF clear the bit that the following halving would otherwise
                // shift into the channel below.
                diagonal = ((diagonal >> 2) & 0xFEFEFF);
                diagonal = ((diagonal + (0xFEFEFF & renderer.pixels[index])) >> 1) & 0xFEFEFF;

                int cross = (0xFCFCFF & renderer.pixels[index - 1]) +
                            (0xFCFCFF & renderer.pixels[next]) +
                            (0xFCFCFF & renderer.pixels[index - stride]) +
                            (0xFCFCFF & renderer.pixels[index + stride]);

                cross = ((cross >> 2) & 0xFEFEFF);
                pixelBuffer[target++] = (diagonal + cross) >> 1;

                index += 2;
            }
            // Two source rows are used for each output row.
            source += (stride << 1);
            row++;
        }
    }

    /**
     * Sends only the area's pixels, placed at the image's origin; the offset and the full-width
     * scan pick them out of pixelBuffer. update(area) then draws that image at the area's
     * position, clipped to the area.
     */
    void sendRect(Rectangle area) {
        if (consumer == null) {
            return;
        }
        consumer.setPixels(0, 0, area.width, area.height, colorModel,
                           pixelBuffer, viewSize.width * area.y + area.x,
                           viewSize.width);
        consumer.imageComplete(ImageConsumer.SINGLEFRAMEDONE);

        update(area);
    }

    /**
     * Does nothing; addConsumer already declares top-down, left-to-right, single-pass delivery.
     */
    public void requestTopDownLeftRightResend(ImageConsumer imageConsumer) {

    }

    /**
     * Parses as a float and truncates toward zero, so "12.7" gives 12 and "-3.5" gives -3; a
     * missing or malformed token gives 0.
     */
    int parseIntToken(StringTokenizer tokens) {
        try {
            return (int) java.lang.Float.valueOf(tokens.nextToken()).
                    floatValue();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Loads an image and returns pixels ready for the renderer, writing the chosen size back into
     * size. A positive size forces that exact size. A zero size picks a power-of-two size near the
     * image's area and enlarges small results toward 256 by bilinear steps. Returns null when the
     * image cannot be read or has a zero dimension.
     */
    public int[] getPixels(String name, Dimension size, String base) {
        Image image = null;
        java.lang.String extra =
                "";
        // The image is always null at this point, so the load below always runs.
        if (image == null) {
            try {
                // Bytes come from ResourceLoader when it has them. Otherwise the image is fetched
                // relative to the code base, and drawing it into a 1x1 image starts its load with
                // this applet as observer.
                byte[] data = ResourceLoader.loadBytes(name, base);
                if (data != null) {
                    image = Toolkit.getDefaultToolkit().createImage(data);
                } else {
                    name = ResourceLoader.resolvePath(name, base);
                    image = getImage(getCodeBase(), name);
                    Image probe = createImage(1, 1);
                    probe.getGraphics().drawImage(image, 0, 0, this);
                }
            } catch (Exception e) {
                e.toString();
                image = null;
            }
        }
        if (image == null) {
            return null;
        }
        ImageGrabber grabber = new ImageGrabber(image);
        Dimension imageSize = grabber.getSize();
        if (imageSize == null) {
            java.lang.System.err.println("Can't load file :  " + name);
            return null;
        }
        grabber.load();
        boolean rescale = false;
        boolean fixedSize = false;
        int width = imageSize.width;
        int height = imageSize.height;
        // Fixed size: the pixels are resampled whenever the natural size differs.
        if (size.width > 0 && size.height > 0) {
            fixedSize = true;
            rescale = width != size.width || height != size.height;
            width = size.width;
            height = size.height;
        }

        if (width == 0 || height == 0) {
            return null;
        }

        int shiftX = 0;
        int shiftY = 0;

        // The loops find the largest power of two below each side (or half the side when it is
        // already a power of two). The tile area is then scaled by 1, 2 or 4, whichever comes
        // closest to the image area, with ties going to the smaller factor. For 300x200: the tile
        // is 256x128, area 60000; the differences are 27232, 5536 and 71072, so the factor is 2.
        // Doubling the height costs 44+56 against 212+72 for doubling the width, so the result is
        // 256x256.
        if ((size.width == 0) || (size.height == 0)) {
            // pick a power-of-two size close to the image area
            int area = width * height;
            int powerWidth = 1;
            while (powerWidth < width) {
                powerWidth <<= 1;
            }
            powerWidth >>= 1;
            int powerHeight = 1;
            while (powerHeight < height) {
                powerHeight <<= 1;
            }
            powerHeight >>= 1;
            int diff = java.lang.Math.abs(powerWidth * powerHeight * 1 - area);
            int diffDouble = java.lang.Math.abs(powerWidth * powerHeight * 2 - area);
            int diffQuad = java.lang.Math.abs(powerWidth * powerHeight * 4 - area);
            int factor = 1;
            if (diff > diffDouble) {
                diff = diffDouble;
                factor = 2;
            }
            if (diff > diffQuad) {
                diff = diffQuad;
                factor = 4;
            }
            switch (factor) {
                case 1:
                    break;
                case 2:
                    if (java.lang.Math.abs(powerWidth - width) +
                        java.lang.Math.abs(2 * powerHeight - height) <
                        java.lang.Math.abs(2 * powerWidth - width) +
                        java.lang.Math.abs(powerHeight - height)) {
                        powerHeight *= 2;
                    } else {
                        powerWidth *= 2;
                    }
                    break;
                case 4:
                    powerHeight *= 2;
                    powerWidth *= 2;
                    break;
            }
            size.width = powerWidth;
            size.height = powerHeight;
            rescale = width != size.width || height != size.height;
            width = size.width;
            height = size.height;

            // Counts the doublings needed to reach 256 on each side; 64 needs a shift of 2.
            if (powerWidth < 256) {
                while (powerWidth < 256) {
                    powerWidth <<= 1;
                    ++shiftX;
                }
            }
            if (powerHeight < 256) {
                while (powerHeight < 256) {
                    powerHeight <<= 1;
                    ++shiftY;
                }
            }
        }

        size.width = width;
        size.height = height;

        // DMAP mode asks for at least one doubling on each axis.
        if (((renderer.modeFlags) & Renderer.DMAP) > 0) {
            if (shiftX == 0) {
                ++shiftX;
            }
            if (shiftY == 0) {
                ++shiftY;
            }
        }

        int[] pixels = grabber.pixels;
        int[] source;
        if (rescale) {
            // The resampled buffer has width+1 spare entries, like the other returned buffers, for
            // the extra row copied below.
            pixels = source = new int[width * height + width + 1];
            if (source == null) {
                return null;
            }
            renderer.scale(source, size, grabber.pixels, imageSize);
        }

        // Each source pixel becomes a stepX by stepY block, interpolated toward its right and
        // lower neighbours. Masking off the low shift bits of every channel (and the top byte)
        // lets a weighted sum carry only into cleared bits before the shift divides it. With shift
        // 1, the sub-row 0 keeps the top value and sub-row 1 is the average of top and bottom.
        if (shiftX > 0 || shiftY > 0) {
            // enlarge by bilinear interpolation
            int stepX = 1 << shiftX;
            int stepY = 1 << shiftY;
            int maskX = stepX - 1;
            int maskY = stepY - 1;
            maskX = ~(maskX | maskX << 8 | maskX << 16 | 0xFF000000);
            maskY = ~(maskY | maskY << 8 | maskY << 16 | 0xFF000000);
            int newWidth = width * stepX;
            int newHeight = height * stepY;
            source = pixels;
            pixels = new int[newWidth * newHeight + newWidth + 1];
            int y = 0;
            int x;
            while (y < height) {
                x = 0;
                while (x < width) {
                    int index = x + (y * width);
                    // At the right or bottom edge the neighbour is the pixel itself, so edge
                    // blocks repeat it instead of reading past the row.
                    int right = (x < width - 1) ? 1 : 0;
                    int down = (y < height - 1) ? width : 0;
                    int topLeft = source[index];
                    int topRight = source[index + right];
                    int bottomLeft = source[index + down];
                    int bottomRight = source[index + right + down];
                    topLeft &= maskY;
                    topRight &= maskY;
                    bottomLeft &= maskY;
                    bottomRight &= maskY;
                    int sub = 0;
                    while (sub < stepY) {
                        int weight = stepY - sub;
                        int left = (topLeft * weight + (bottomLeft * sub)) >> shiftY;
                        int rightValue = (topRight * weight + (bottomRight * sub)) >> shiftY;
                        left &= maskX;
                        rightValue &= maskX;
                        // Start of the output block for sub-row sub: column x<<shiftX, row
                        // (y<<shiftY)+sub.
                        int target = (x << shiftX) + ((y << shiftY)
                                    + sub) * newWidth;
                        int column = 0;
                        while (column < stepX) {
                            pixels[column + target] = (left * (stepX - column) +
                                              (rightValue * column)) >> shiftX;
                            ++column;
                        }
                        ++sub;
                    }
                    x++;
                }
                y++;
            }
            width = newWidth;
            size.width = newWidth;
            height = newHeight;
            size.height = newHeight;
            source = null;
        }

        // copy the last row into the extra row
        int index = width * height;
        while (index < width * height + width) {
            pixels[index] = pixels[index - width];
            index++;
        }

        // Always clears the top byte and the lowest blue bit; with MAGN on a size chosen here, the
        // low two bits of red and green and the low blue bit are also cleared.
        int colorMask = (((renderer.modeFlags) & Renderer.MAGN) != 0 && !fixedSize)
                        ? 0xFCFCFE : 0xFFFFFE;
        // Bit 0 becomes a marker, set only for fixed-size loads; a black pixel from such a load is
        // then 1 instead of 0, and the zero tests in drawPixels and drawString do not treat it as
        // transparent.
        int flagBit = (fixedSize) ? 1 : 0;

        for (int k = 0; k < pixels.length; k++) {
            pixels[k] = (pixels[k] & colorMask) | flagBit;
        }
        return pixels;
    }

    public String getAppletInfo() {
        return "Name: ADGview\r\n" + "Author: Example Author, Example Studio\r\n" + "Created with Microsoft Visual J++ Version 1.1.8";
    }

    /**
     * Ignores null and text equal to the last one sent, so the per-frame callers do not resend the
     * same status.
     */
    public void showStatus(String text) {
        if (text == null) {
            return;
        }
        if ((status.equals(text))) {
            return;
        }
        status = text;

        super.showStatus(text);
    }

    /**
     * Per-frame state step: advance the clock and track frame, clamp and apply velocities, clamp
     * the angles to the port ranges, push the angles into the selected node, then update picking
     * and the cursor.
     */
    void updateFrame() {
        if (clock != null) {
            clock.run();
        }

        if (currentPort.scene == null) {
            return;
        }

        if (((renderer.modeFlags) & Renderer.TRACK) > 0) {
            AdgLoader scene = currentPort.scene;
            if (clock != null) {
                // With a clock, the track frame is rate times the clock value over 1000, so rate
                // 25 and a clock value of 2000 give frame 50. Without one, the frame steps by
                // frameRate and, unless LOOP is set, bounces between 0 and trackCount-2.
                scene.frame = rate * clock.getCurrent() / 1000.0f;
            } else {
                scene.frame += scene.frameRate;
                if (((renderer.modeFlags) & Renderer.LOOP) == 0) {
                    if (scene.frame >= (scene.trackCount - 2)) {
                        scene.frameRate = -1;
                    }
                    if (scene.frame <= 0.0f) {
                        scene.frameRate = 1;
                    }
                }
            }
        }

        velX = clampSpeed(velX, minVelX, maxVelX);
        velY = clampSpeed(velY, minVelY, maxVelY);

        // Damping applies only when no drag is active, and the velocities are then zeroed, so
        // motion stops after this frame. Arrow keys set dragging to keep their velocity alive.
        stepMotion(velX, velY, (!dragging));
        if (!dragging) {
            velX = 0;
            velY = 0;
        }

        // margin lets the angles run past their range by half the zoom room left. With rangeF max
        // 60 and fov 20 the margin is 20, so rangeX 0..90 allows -20..110. A bound that is hit
        // zeroes that velocity.
        float margin = 0.0f;
        if (currentPort.rangeF != null) {
            if (fov < currentPort.rangeF.min) {
                fov = currentPort.rangeF.min;
                velF = 0;
            }
            if (fov > currentPort.rangeF.max) {
                fov = currentPort.rangeF.max;
                velF = 0;
            }
            currentPort.scene.cameraNode.fov = currentPort.scene.cameraNode.baseFov + fov;
            margin = (currentPort.rangeF.max - fov) / 2.0f;
        }

        if (currentPort.rangeX != null) {
            if (angleX < currentPort.rangeX.min - margin) {
                angleX = currentPort.rangeX.min - margin;
                velX = 0;
            }
            if (angleX > currentPort.rangeX.max + margin) {
                angleX = currentPort.rangeX.max + margin;
                velX = 0;
            }
        }
        if (currentPort.rangeY != null) {
            // The vertical margin is scaled by the window's height/width ratio; a 380x210 window
            // turns 20 into about 11.05.
            margin = margin * (float) currentPort.window.height / (float) currentPort.window.width;
            if (angleY < currentPort.rangeY.min - margin) {
                angleY = currentPort.rangeY.min - margin;
                velY = 0;
            }
            if (angleY > currentPort.rangeY.max + margin) {
                angleY = currentPort.rangeY.max + margin;
                velY = 0;
            }
        }

        Segment node = currentPort.scene.selectNode;
        // Angles are stored as (angleY, angleZ, angleX), the same order the pick code reads back
        // from modelAngles x, y and z.
        node.modelAngles.set(angleY, angleZ, angleX);
        node.modelTransform.set(new Matrix().setEulerAngles(new Vector3(0.0f, 0.0f, 0.0f)));
        // The transform is rebuilt from zero Euler angles, and zoomVelocity is added along the Y
        // direction that transform gives.
        node.modelPosition.add(node.modelTransform.transform(new Vector3(0.0f, zoomVelocity, 0.0f)));

        Page.controlAll(angleX, angleY);

        if (pickRequested) {
            pickRequested = false;
            // Picking a node without a link table makes the view take over that node's stored
            // angles, so further drags continue from its orientation.
            if (linkTable == null && currentPort.scene.selectNode(hoverObject)) {
                angleY = currentPort.scene.selectNode.modelAngles.x;
                angleZ = currentPort.scene.selectNode.modelAngles.y;
                angleX = currentPort.scene.selectNode.modelAngles.z;
            }
        }
        // Hover mode needs PICK mode with the pointer inside the view, dragging enabled and no
        // button held.
        overLink = ((renderer.modeFlags) & Renderer.PICK) > 0
                   && (!mouseOutside && dragEnabled && !mouseButtonDown && !rightButton);
        if (overLink) {
            setCursor((hoverObject != null) ? handCursor : defaultCursor);
        } else {
            if (refText != null) {
                setCursor(handCursor);
            }
        }
    }

    /**
     * Keeps only this consumer and announces the view size, the hints and the colour model;
     * viewSize must already be set. The hints match sendRect, which always sends whole scanlines
     * and ends each send with SINGLEFRAMEDONE.
     */
    public synchronized void addConsumer(ImageConsumer imageConsumer) {
        consumer = imageConsumer;
        consumer.setDimensions(viewSize.width, viewSize.height);
        consumer.setHints(ImageConsumer.COMPLETESCANLINES +
                          ImageConsumer.SINGLEPASS +
                          ImageConsumer.SINGLEFRAME +
                          ImageConsumer.TOPDOWNLEFTRIGHT);
        consumer.setColorModel(colorModel);
    }

    /**
     * Unlike Component.setSize, this does not resize the component. It sets viewBounds to the
     * given size at the origin and marks the whole view dirty, plus every page once a load has
     * finished.
     */
    public void setSize(Dimension size) {
        viewBounds.x = 0;
        viewBounds.width = size.width;
        viewBounds.y = 0;
        viewBounds.height = size.height;

        Renderer.copyRect(dirtyRect, viewBounds);
        if (loaded && currentPort != null) {
            Renderer.copyRect(currentPort.dirtyArea, viewBounds);
            Page.markAllDirty();
        }
    }

    /**
     * Calls AWT only when a different Cursor object is given, and never in standalone mode.
     */
    public synchronized void setCursor(Cursor cursor) {
        if (standalone) {
            return;
        }
        if (currentCursor != cursor) {
            currentCursor = cursor;
            super.setCursor(cursor);
        }
    }

    /**
     * Integer.decode accepts "0x", "#" and a leading-zero octal form; a value it rejects raises
     * NumberFormatException to the caller.
     */
    int getIntParam(String name, int defaultValue) {
        String value = getParam(name);
        if (value == null) {
            return defaultValue;
        } else {
            return Integer.decode(value).intValue();
        }
    }

    /**
     * Accepts "0x" or "#" hex, a leading-zero octal form, or decimal. Values are parsed as long
     * and cast, so "0xFFFFFFFF" gives -1, "#FF8000" gives 0xFF8000 and "010" gives 8; anything
     * malformed gives 0.
     */
    int parseColorToken(StringTokenizer tokens) {
        int result;
        try {
            String token = tokens.nextToken().trim();
            if (token.startsWith("0x")) {
                result =
                        (int) Long.parseLong(token.substring(2), 16);
            } else {
                if (token.startsWith("#")) {
                    result = (int) Long.parseLong(token.substring(1), 16);
                } else if (token.startsWith("0") && token.length() > 1) {
                    result = (int) Long.parseLong(token.substring(1), 8);
                } else {
                    result = (int) Long.parseLong(token);
                }
            }
        } catch (Exception e) {
            result = 0;
        }

        return result;
    }

    /**
     * Returns whether the mouse moved since the last call and clears the flag.
     */
    public boolean consumeMoved() {
        boolean moved = mouseMoved;
        mouseMoved = false;
        return moved;
    }

    int random(int range) {
        return (int) (java.lang.Math.random() * range);
    }

    /**
     * A 2x2 box average in place over the area, using the same channel-mask trick as softenPixels.
     * Scanning left to right and top to bottom, each pixel reads only its right and lower
     * neighbours, which have not been written yet. The last column or row is skipped only when the
     * area spans the whole view width or height; otherwise the pass reads one pixel beyond the
     * area.
     */
    private void blurRect(Rectangle area, Dimension bounds) {
        if (area.isEmpty()) {
            return;
        }

        int width = area.width;
        int columns = width - 1;

        if (width < bounds.width) {
            columns++;
        }

        int height = area.height;
        int rows = height - 1;

        if (height < bounds.height) {
            rows++;
        }

        int stride = rowStride;
        for (int row = 0; row < rows; row++) {
            int rowStart = stride * (area.y + row) + area.x;
            for (int index = rowStart; index < rowStart + columns; index++) {
                int sum = (0xFCFCFC & pixelBuffer[index]) +
                          (0xFCFCFC & pixelBuffer[index + 1]) +
                          (0xFCFCFC & pixelBuffer[index + stride]) +
                          (0xFCFCFC & pixelBuffer[index + 1 + stride]);

                pixelBuffer[index] = sum >> 2;
            }
        }
    }

    /**
     * Order matters: the eased moves toward the Message targets come first, then damping, then the
     * deltas are added, then fov is clamped. With the right button, the Y delta drives fov instead
     * of angleY.
     */
    private void stepMotion(float deltaX, float deltaY, boolean damp) {
        float deltaF = velF;
        if (rightButton) {
            deltaF = deltaY;
            deltaY = 0.0f;
        }

        float progressStep = 0.0f;
        float blend = 0.0f;
        if (angleXTimer > 0) {
            // The X ease weight is p*(1-p). From a 200-step timer the first call gives p=0.005,
            // the midpoint gives 0.25 and the final step gives 0, so X eases in and out without
            // snapping onto the target.
            progressStep = 1.0f - (float) (--angleXTimer) / angleXDuration;
            blend = progressStep * (1 - progressStep);
            velX *= (1.0f - blend);
            angleX =
                    (angleX * (1.0f - blend) + targetAngleX * blend);
        }
        if (angleYTimer > 0) {
            progressStep = 1.0f - (float) (--angleYTimer) / angleYDuration;
            // Y and F use p squared, which reaches 1 on the final step, so those values end
            // exactly on their targets.
            blend = progressStep * progressStep;
            velY *= (1.0f - blend);
            angleY =
                    (angleY * (1.0f - blend) + targetAngleY * blend);
        }
        if (fovTimer > 0) {
            progressStep = 1.0f - (float) (--fovTimer) / fovDuration;
            blend = progressStep * progressStep;
            velF *= (1.0f - blend);
            fov = (fov * (1.0f - blend) + targetFov * blend);
        }

        if (damp) {
            // A 2% velocity loss per damped step.
            velX = (float) (velX * 0.98);
            velY = (float) (velY * 0.98);
            velF = (float) (velF * 0.98);
        }

        angleX += deltaX;
        angleY += deltaY;
        fov += deltaF;

        if (fov < -44.0f) {
            fov = -44.0f;
        }
        if (fov > 134.0f) {
            fov = 134.0f;
        }
    }

    public boolean mouseExit(Event event, int x, int y) {
        mouseOutside = true;
        return true;
    }

    /**
     * Sets angleY and fov both from y and turns dragging back on.
     */
    public void setAngles(int x, int y) {
        angleX = (float) x;
        angleY = (float) y;
        fov = (float) y;
        dragEnabled = true;
    }

    /**
     * A release that did not pass the drag threshold and lands on a hover link or a pickable
     * object follows that object's link. A quoted path is run as ADG commands. A path containing
     * "javascript:" is evaluated in the page. A path with no ':' and no ".htm", such as
     * "scene2.adg", becomes the port to load; anything else opens in the browser. The drag state
     * is cleared afterwards, and refText, when set, is opened on every release.
     */
    public boolean mouseUp(Event event, int x, int y) {

        if (((!dragMoved)) &&
            ((overLink && hoverObject != null) ||
             ((!rightButton) && pickAt(x, y, true)))) {
            if (hoverLink != null) {
                setCursor(waitCursor);
                java.lang.String script = hoverLink.path.trim();
                if (script.charAt(0) == '"' || script.charAt(0) == '\'') {
                    ADGmess(script);
                } else {
                    if (script.indexOf("javascript:") >= 0) {
                        try {
                            JSObject.getWindow(this).eval(script);
                        } catch (Exception e) {
                            showStatus("Error call javascript err=" + e);
                        }
                    } else if ((script.indexOf(":") < 0) &&
                               (script.indexOf(".htm") < 0)) {
                        currentLink = hoverLink;
                        loadRequested = true;
                    } else {
                        showDocument(hoverLink.path, hoverLink.target);
                    }
                }
            }

            // Plays the select sound when a link was followed and the click sound otherwise; a
            // missing clip is skipped.
            play((hoverLink == null) ? clickSound : selectSound);

        } else {
            setCursor(defaultCursor);
        }
        dragMoved = false;
        dragging = false;
        mouseButtonDown = false;
        if (dragEnabled) {
            // Refreshes hover and cursor state at the release point.
            mouseMove(event, x, y);
        }
        showDocument(refText, targetFrame);
        return false;
    }

    /**
     * Queues a command for the run loop in ":text;" form, so "node.a.x=1" becomes ":node.a.x=1;".
     * Synchronized with the loop's drain, so commands from other threads are not lost. Blank input
     * is ignored.
     */
    public synchronized void adg(String command) {
        String trimmed = command.trim();
        if (trimmed.length() == 0) {
            return;
        }
        if (!trimmed.startsWith(":")) {
            pendingCommands += ":";
        }
        pendingCommands += trimmed;
        if (!trimmed.endsWith(";")) {
            pendingCommands += ';';
        }
        if (debugLevel > 0) {
            logMessage("--- " + pendingCommands);
        }
    }

    /**
     * Stops the loop and drops all pages and the renderer, then creates a fresh wildcard page and
     * renderer so a later init starts from empty state.
     */
    public void destroy() {
        stop();
        Page.unloadAll();
        Page.ports = null;
        Page.ANY = null;
        renderer = null;
        System.gc();

        Page.ANY = new Page();
        renderer = new Renderer();
    }

    /**
     * Clamps each coordinate to 0..size-1; in a 400-wide view, x -5 gives 0 and x 400 gives 399.
     */
    public Point clampedMousePos() {
        return new Point(((mousePoint.x < 0) ? 0 :
                          (mousePoint.x >= viewSize.width) ?
                          viewSize.width - 1 : mousePoint.x),
                         ((mousePoint.y < 0) ? 0 :
                          (mousePoint.y >= viewSize.height) ?
                          viewSize.height - 1 : mousePoint.y));
    }

    /**
     * Copies an HTML parameter to the wildcard port. For example, rangeX="0,90,45" becomes
     * "port.*.rangeX=0,90,45", which ADGmess reads as kind port, target "*", property "rangex".
     * Returns false when the parameter is absent.
     */
    protected boolean addPortOption(String name, String option) {
        String value = getParam(name);
        if (value == null) {
            return false;
        }
        StringTokenizer tokens = new StringTokenizer(value,
                                                     ",");
        ADGmess("port.*." + option + "=" + value);
        return true;
    }

    protected boolean addPortOption(String name) {
        return addPortOption(name, name);
    }

    /**
     * Active only with a nonzero debug level. It prints to stdout and, in a browser, to the status
     * line; above level 1 it also paints the message over a grey screen.
     */
    public void logMessage(String message) {
        if (debugLevel == 0) {
            return;
        }
        java.lang.System.out.println(message);
        if (standalone) {
            return;
        }
        showStatus(message);
        if (debugLevel > 1) {
            drawGraphics.setColor(java.awt.Color.gray);
            drawGraphics.fillRect(0, 0, viewSize.width, viewSize.height);
            drawGraphics.setColor(java.awt.Color.white);
            drawGraphics.drawString(message, 10, 20);
        }
    }

    /**
     * Only registers the consumer; pixels arrive with the next sendRect.
     */
    public void startProduction(ImageConsumer imageConsumer) {
        addConsumer(imageConsumer);
    }

    /**
     * Used only in standalone mode: the chosen item becomes the current port's path and a reload
     * is requested.
     */
    public boolean action(Event event, Object argument) {
        if (!standalone) {
            return false;
        }
        java.lang.String selected = modeChoice.getSelectedItem();
        if (selected != null) {
            currentPort.path = selected;
            loadRequested = true;
        }
        return true;
    }

    /**
     * Parsed as a float and truncated, so "1" gives true and "0.5" or "-1" give false; a
     * non-numeric value throws NumberFormatException.
     */
    boolean getBoolParam(String name, boolean defaultValue) {
        String value = getParam(name);
        if (value == null) {
            return defaultValue;
        }
        float number = java.lang.Float.valueOf(value).floatValue();
        if (((int) number) <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Maps the following 0..1 progress values onto this slice of the bar, and restarts at 0.
     */
    public void setProgressRange(float from, float to) {
        progressFrom = from;
        progressTo = to;
        setProgress(0.0f);
    }

    /**
     * Starts a press: records the threshold origin and time and decides whether this is a
     * right-button drag (modifiers above 2). Inside the current window it may request a pick, sets
     * the move or resize cursor, reseeds the drag origin and cancels any eased move.
     */
    public boolean mouseDown(Event event, int x, int y) {
        pressX = x;
        dragX = x;
        pressY = y;
        dragY = y;
        lastMoveTime = clock.getCurrent();

        dragging = true;
        dragMoved = false;
        rightButton = (event.modifiers > 2);
        boolean onTarget = (overLink && hoverObject != null) ||
                           ((!rightButton) && pickAt(x, y, true));

        if (dragEnabled) {
            // A press outside the current window returns before mouseButtonDown is set, so later
            // moves are handled as hover rather than drag.
            if (!currentPort.window.inside(x, y)) {
                return false;
            }
            if (((renderer.modeFlags) & Renderer.PICK) > 0) {
                pickRequested = true;
            }
            if (!onTarget) {
                setCursor(rightButton ? resizeCursor : moveCursor);
            }
            mouseEnter(event, x, y);

            fovTimer = 0;
            angleYTimer = 0;
            angleXTimer = 0;
        }
        mouseButtonDown = true;
        return false;
    }

    /**
     * Main loop of the render thread. A pending load resets the view, unloads every page, picks
     * the port for currentLink, lays out the title port and the background, then loads the pages.
     * Each pass also drains queued commands and, while the applet is active, renders one frame. It
     * sleeps 4 ms between passes once loaded and 200 ms otherwise.
     */
    public void run() {
        if (Page.ports == null) {
            init();
        }

        checkLink();
        needsLayout = true;

        repaint();

        if (currentPort == null) {
            showError("Can't find ADG file");
            return;
        }

        resizeIfNeeded();


        renderFrame();
        Page.updateSuppression();

        // Forces the first pass through the load branch.
        loadRequested = true;
        while (true) {
            try {
                for (; ; ) {
                    if (loadRequested) {
                        loadRequested = false;
                        loaded = false;

                        fov = 0;
                        angleX = 0;
                        angleY = 0;

                        if (currentPort.scene == null) {
                            update(drawGraphics);
                        }
                        // Every page is unloaded before the new port is chosen, so nothing from
                        // the previous scene remains.
                        Page.unloadAll();


                        Page found = Page.findPageFor(currentLink);
                        // a path that no port matches keeps the current port
                        if (found != null) currentPort = found;
                        currentPort.checkTarget(hoverPort);
                        currentPort.setActive(true);

                        Page titlePort = Page.get("title");
                        if (titlePort != null) {
                            titlePort.reset();
                            if (currentPort.info != null) {
                                titlePort.text = currentPort.info;
                            }

                            // The title port always gets this fixed rectangle, matching the panel
                            // layout in init.
                            titlePort.window.x = 14;
                            titlePort.window.y = 235;
                            titlePort.window.width = 380;
                            titlePort.window.height = 28;
                        }

                        // The background is rebuilt only when the port names a different image, or
                        // on every load when the port sets a nonzero back colour.
                        if (currentPort.background != null &&
                            !currentPort.background.equals(backgroundImage)) {
                            backgroundImage = currentPort.background;
                            loadBackground();
                        }
                        if (currentPort.backColor != 0) {
                            backColor = new Color(currentPort.backColor);
                            hasBackColor = true;
                            loadBackground();
                        }

                        currentPort.enableLinked();
                        Page.enableUnsuppressed();
                        Page.loadAll();

                        updateInfoVisibility();
                        System.gc();

                        // A port with a field-of-view range starts fully zoomed out, at its range
                        // maximum.
                        if (currentPort.rangeF != null) {
                            fov = currentPort.rangeF.max;
                        }
                        if (currentPort.path.equals("band/band.adg") &&
                            (currentPort.rangeX != null)) {
                            angleX = currentPort.rangeX.max;
                        }
                        setCursor(defaultCursor);

                        if (clock != null) {
                            clock.start();
                        }
                        logMessage("Applet " + appName);
                        loaded = true;
                        needsLayout = true;
                    }

                    checkLink();

                    // Commands are taken under the lock and run outside it, so adg can keep
                    // queueing while they run.
                    if (loaded && pendingCommands != "") {
                        String commands;
                        synchronized (this) {
                            commands = pendingCommands;
                            pendingCommands = "";
                        }
                        ADGmess(commands);
                    }
                    // Order matters: resize and beginFrame first, then physics, then scene
                    // drawing, then the overlay on top of the scene, and finally the send of the
                    // dirty area.
                    if (isActive()) {
                        resizeIfNeeded();
                        updateFrame();
                        drawScene();
                        updateStatus(null);
                        renderFrame();
                    }

                    Thread.sleep(loaded ? 4 : 200);
                }

            } catch (InterruptedException ex) {
                stop();
            }

        }
    }

    /**
     * Reads the HTML parameters, builds the ports from command strings and chooses the starting
     * port, then prepares the screen Graphics.
     */
    public void init() {
        System.out.println("\n" + appName + " version " + version);

        if (standalone) {
            resize(defaultWidth, defaultHeight);
        }
        validate();
        viewSize = new Dimension(size());
        clock = new FrameTimer();

        currentPort = Page.ANY;
        currentPort.window = new Rectangle(viewSize);

        currentLink.path = getParamOr("Data", null);
        targetFrame = getParamOr("Target", targetFrame);
        infoMessage = getParamOr("Info", null);
        refText = getParamOr("Ref", null);

        rate = getFloatParam("Rate", rate);
        cacheLevel = (int) getFloatParam("Cash", cacheLevel);
        debugLevel = (int) getFloatParam("Debug", 0.0f);
        borderWidth = (int) getFloatParam("Border", 0.0f);
        backgroundImage = getParamOr("Background", null);

        senseX = getFloatParam("SenseX", senseX);
        senseY = getFloatParam("SenseY", senseY);
        // Scaled down, so SenseF 1 changes velF by 0.1 per Page key press.
        senseF = getFloatParam("SenseF", senseF) * 0.1f;

        dragEnabled = getBoolParam("Drag", dragEnabled);

        panelMode = getBoolParam("Panel", panelMode);

        renderer.offsetX = (int) getFloatParam("offsetx", 0.0f);
        renderer.offsetY = (int) getFloatParam("offsety", 0.0f);

        // Panel mode is kept only when the view is exactly 504x304.
        if (panelMode) {
            if ((viewSize.width != 504) || (viewSize.height != 304)) {
                panelMode = false;
            }
        }

        // Panel mode places the info and licence lines side by side at y 286. Otherwise there is
        // no info line, and the licence line fills the bottom 17 px of the view.
        String infoWindow = "190,286,200,13";
        String licenseWindow = " 14,286,380,13";
        if (panelMode) {
            // Panel mode sets every port's window to 14,13,380,210 and adds three slider ports
            // that send VELY, VELX and ADDF with the given sensitivities.
            ADGmess("port.*.window=14,13,380,210;");
            ADGmess(
                    "port.slider1: window=408, 94, 91,14; url=slider.jpg; slider=VELY; slider.sens=-0.03;");
            ADGmess(
                    "port.slider2: window=408,149, 91,14; url=slider.jpg; slider=VELX; slider.sens= 0.03;");
            ADGmess(
                    "port.slider3: window=408,204, 91,14; url=slider.jpg; slider=ADDF; slider.sens=-0.03;");
            String title;
            if ((title = getParamOr("title", null)) != null) {
                ADGmess("port.title:   window= 14,235,380,28; text=" + title);
            }
        } else {
            infoWindow = null;
            licenseWindow = "0," + (viewSize.height - 17) + "," + viewSize.width +
                   ",13";
        }

        if (infoWindow != null) {
            ADGmess("port.info: window=" + infoWindow + "; text=" + licenseSite +
                    ";link=" + licenseUrl);
        }

        if (licenseWindow != null) {
            ADGmess("port.infp: window=" + licenseWindow + "; text=" + licenseName +
                    licenseSite + ";link=" + licenseTermsUrl);
        }

        addPortOption("url");
        addPortOption("data");
        addPortOption("mode");
        addPortOption("info");
        addPortOption("rangeX");
        addPortOption("rangeY");
        addPortOption("rangeF");
        addPortOption("window");

        renderer.selectColor = getIntParam("SelectColor", 0xFFFF);
        // Color.hashCode returns the packed ARGB value, so each colour's current value is its
        // default.
        titleColor = new Color(getIntParam("TitleColor",
                                           titleColor.hashCode()));
        titleShadowColor = new Color(getIntParam("TitleShadow",
                                                 titleShadowColor.hashCode()));
        infoColor = new Color(getIntParam("InfoColor", infoColor.hashCode()));

        int backColorValue;
        // A BackColor of -1 counts as absent. Outside panel mode a background colour is always
        // used, and it is black when none was given.
        hasBackColor = ((backColorValue = getIntParam("BackColor", -1)) != -1);
        backColor = new Color((hasBackColor ? backColorValue : 0));
        hasBackColor |= !panelMode;

        try {
            String soundName;
            if ((soundName = getParam("SoundClick")) != null) {
                clickSound = getAudioClip(getDocumentBase(), soundName);
            }
            if ((soundName = getParam("SoundSelect")) != null) {
                selectSound = getAudioClip(getDocumentBase(), soundName);
            }
        } catch (Exception e) {
            showError("Failed to load audio");
        }
        String commands;
        // Commands in the ADG parameter run after the built-in layout, so they can override it.
        if ((commands = getParam("ADG")) != null) {
            ADGmess(commands);
        }
        Page.updateSuppression();
        // Uses the page matching the Data link, or creates a port named "Main".
        currentPort = Page.findPageFor(currentLink);
        if (currentPort == null) {
            currentPort = Page.put("Main");
            Page.updateSuppression();
        }

        currentPort.setActive(true);

        if ((viewSize.width == 0) || (viewSize.height == 0)) {
            viewSize.width = defaultWidth;
            viewSize.height = defaultHeight;
        }

        panelWidth = viewSize.width;
        if (panelMode) {
            panelWidth = (int) (panelWidth * 0.8);
        }
        setSize(viewSize);

        // The screen is cleared to black, and the current font is switched to bold for all later
        // text.
        drawGraphics = getGraphics();
        drawGraphics.setColor(java.awt.Color.black);
        drawGraphics.fillRect(0, 0, viewSize.width, viewSize.height);
        Font font = drawGraphics.getFont();
        drawGraphics.setFont(new Font(font.getName(), Font.BOLD,
                                      font.getSize()));
    }

    /**
     * Draws one frame into pixelBuffer. In SHAD mode, a shadow pass of the current port runs
     * first. Then the dirty areas of all pages are gathered, the background is restored under them
     * (once per frame) and every page is drawn. Afterwards the hover link and object are taken
     * from the picked node, and in PICK mode the object is handed to onNodeChanged.
     */
    synchronized void drawScene() {
        if (((renderer.modeFlags) & Renderer.SHAD) > 0) {
            renderer.shadowPass = true;
            currentPort.accumulateDirty();

            // repaintPending stops a second background restore in the same frame from wiping what
            // the shadow pass drew.
            if (!repaintPending) {
                paintDirty();
            }

            currentPort.draw();
            renderer.shadowPass = false;
        }
        Page.accumulateDirtyAll();
        if (!repaintPending) {
            paintDirty();
        }
        Page.drawAll();
        if ((borderWidth > 0) || (currentPort.sprite != null)) {
            renderer.setColor(java.awt.Color.white);
            renderer.drawRect(currentPort.window);
        }
        if ((hoverPort != null) && (hoverPort.scene != null) && (hoverPort.scene.pickedNode != null)) {
            hoverLink = hoverPort.scene.pickedNode.callback;
            if (((renderer.modeFlags) & Renderer.PICK) > 0) {
                hoverObject = hoverPort.scene.pickedNode;
                // With a link table, only objects that have a link callback can be hovered.
                if (linkTable != null && hoverLink == null) {
                    hoverObject = null;
                }
            }
        } else {
            if (hoverPort != null && hoverPort.scene != null) {
                hoverLink = null;
            }
            hoverObject = null;
        }

        if ((!overLink && !mouseOutside) && dragEnabled && !mouseButtonDown && !rightButton) {
            setCursor((hoverLink != null) ? handCursor : defaultCursor);
        }

        if ((hoverObject != null) && (((renderer.modeFlags) & Renderer.PICK) > 0)) {
            if (((renderer.modeFlags) & Renderer.PICKN) == 0) {
                // Unless PICKN is set, the hover moves up to the object's root dummy before it is
                // handed on.
                hoverObject = hoverPort.scene.findRootDummy(hoverObject);
            }
            hoverPort.scene.onNodeChanged(hoverObject);
        }

    }

    /**
     * Reacts only once the pointer is more than 2 px (sum of the x and y distances) from the last
     * press; before any press that point is (-1,-1). With the button up it refreshes hover.
     * Dragging scales the delta by 100 over the milliseconds since the last move: 4 px after 20 ms
     * counts as 20. It then blends the velocity and steps the motion at once, at 0.4 strength
     * (full strength with the right button).
     */
    public boolean mouseMove(Event event, int x, int y) {
        mouseMoved = true;
        mouseOutside = false;
        if (java.lang.Math.abs(pressX - x) + java.lang.Math.abs(pressY - y) > 2) {
            dragMoved = true;
            mousePoint.x = x;
            mousePoint.y = y;
            // Until loading finishes, moves only show the wait cursor.
            if (!loaded) {
                setCursor(waitCursor);
                return false;
            }
            if (dragEnabled && !mouseButtonDown) {
                pickAt(x, y, false);
                return false;
            }
            stop = wait;

            long now = clock.getCurrent();
            float f = (now > lastMoveTime) ? 100.0f / (now - lastMoveTime)
                                           : 1.0f;
            lastMoveTime = now;

            applyDrag(f * (x - dragX), f * (y - dragY),
                      dragFriction, dragInertia);
            dragX = x;
            dragY = y;
            float scale = rightButton ? 1.0f : 0.4f;

            stepMotion(velX * scale, velY * scale, true);

            if (standalone) {
                return false;
            }
            if (refText == null) {
                setCursor(rightButton ? resizeCursor : moveCursor);
            } else {
                showStatus(refText);
                setCursor(handCursor);
            }
            return false;
        }
        return false;
    }

    /**
     * Stops the render thread and clears the reference so that start can create a new one.
     */
    public void stop() {
        if (thread != null) {
            thread.stop();
            thread = null;
        }
    }

    /**
     * Sleeps without passing on interruption; used to pace the progress bar.
     */
    public void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {}
    }

    String getParamOr(String name, String defaultValue) {
        String value = getParam(name);
        if (value == null) {
            return defaultValue;
        } else {
            return value;
        }
    }

    /**
     * Bounds for text drawn at x,y: the string size plus 2 px of padding, clipped to the view. At
     * x 390 in a 400-wide view, a 30-px string gets width 10. Returns null when the start point is
     * outside the view.
     */
    Rectangle measureText(String text, int x, int y) {
        if (x >= viewSize.width) {
            return null;
        } else {
            if (y >= viewSize.height) {
                return null;
            }
            Rectangle bounds = new Rectangle();
            FontMetrics metrics = drawGraphics.getFontMetrics();
            bounds.x = x;
            bounds.y = y;
            bounds.width = metrics.stringWidth(text) + 2;
            bounds.height = metrics.getHeight() + 2;
            if (bounds.x + bounds.width >= viewSize.width) {
                bounds.width = viewSize.width - bounds.x;
            }
            if (bounds.y + bounds.height >= viewSize.height) {
                bounds.height = viewSize.height - bounds.y;
            }
            return bounds;
        }
    }

    /**
     * Returns the next trimmed token, or null when none is left.
     */
    String nextTokenOrNull(StringTokenizer tokens) {
        try {
            return tokens.nextToken().trim();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Switches the renderer between drawing straight into pixelBuffer and double-size rendering
     * that downsampleRect halves later. Turning it on builds a double-size background by copying
     * each saved pixel into a 2x2 block. It does nothing more when that background already exists,
     * and it falls back to off when the allocation fails. PANORAMA mode always turns it off.
     */
    public void setFilter(boolean enabled) {
        if (((renderer.modeFlags) & Renderer.PANORAMA) != 0) {
            enabled = false;
        }
        if (!enabled) {
            renderer.pixels = pixelBuffer;
            renderer.savedPixels = null;
            renderer.supersample = enabled;
            return;
        }
        if ((renderer.supersample && (renderer.savedPixels != null))) {
            return;
        }
        renderer.supersample = enabled;
        Rectangle window = currentPort.window;

        // with no background to double, make none: the frame is drawn over the last one
        if (savedPixels == null) {
            return;
        }
        int doubleWidth = window.width << 1;
        int doubleHeight = window.height << 1;
        try {
            renderer.savedPixels = new int[doubleWidth * (doubleHeight + 1)];
        } catch (OutOfMemoryError e) {
            System.out.println("Can't create window " + doubleWidth + "*" + doubleHeight +
                               "; try to turn off filter...");
            if (enabled) {
                setFilter(false);
            }
            return;
        }
        int row = 0;
        while (row < window.height) {
            int column = 0;
            while (column < window.width) {
                // The block origin in the doubled buffer is row 2*row and column 2*column. With
                // doubleWidth 760, row 1 and column 3 this gives (760+3)*2 = 1526 = 2*760 + 6.
                int target = (doubleWidth * row + column) * 2;
                int pixel =
                        savedPixels[rowStride * (window.y + row) + window.x + column];

                renderer.savedPixels[target] = pixel;
                renderer.savedPixels[target + 1] = pixel;
                renderer.savedPixels[target + doubleWidth] = pixel;
                renderer.savedPixels[target + doubleWidth + 1] = pixel;
                ++column;
            }
            ++row;
        }
    }

    /**
     * Does nothing; run calls it on every pass.
     */
    public void checkLink() {

    }

    /**
     * Restores the background under the dirty rectangle before the next draw. The part inside the
     * current window goes through renderer.copyRegion. When the rectangle reaches outside the
     * window, or GRND mode is on without supersampling, whole rows are copied from savedPixels.
     * repaintPending is set even when the rectangle is empty, so the frame counts as restored.
     */
    synchronized void paintDirty() {
        repaintPending = true;
        dirtyRect = dirtyRect.intersection(viewBounds);
        if (dirtyRect.isEmpty()) {
            return;
        }
        Rectangle inWindow = dirtyRect.intersection(currentPort.window);
        boolean insideWindow = ((inWindow.width == dirtyRect.width) &&
                        (inWindow.height == dirtyRect.height));

        if (!renderer.supersample && ((renderer.modeFlags) & Renderer.GRND) > 0) {
            insideWindow = false;
        }
        renderer.copyRegion(inWindow, currentPort.window);

        if (!insideWindow && (savedPixels != null)) {
            int width = dirtyRect.width;
            int height = dirtyRect.height;
            int offset = rowStride * dirtyRect.y + dirtyRect.x;

            int row = 0;
            while (row < height) {
                java.lang.System.arraycopy(savedPixels, offset, pixelBuffer, offset,
                                           width);
                offset += rowStride;
                ++row;
            }
        }
    }

    /**
     * Draws text into pixelBuffer with a one-pixel white halo, made by drawing it eight times at
     * offsets around the baseline and then once in the given colour. The rendered pixels are kept
     * and reused until a different string object is passed; a move only re-measures. Black
     * background pixels end up as 0 and are skipped, so the scene shows through.
     */
    void drawString(String text, int x, int y, java.awt.Color color) {
        Rectangle bounds = textBoundsCache;
        boolean textChanged = (textCache != text) || (textPixels == null);
        boolean moved = (bounds == null) ||
                        ((bounds.x != x) || (bounds.y != y));
        if (moved || textChanged) {
            textBoundsCache = measureText(text, x, y);
            bounds = textBoundsCache;
            if (bounds == null) {
                return;
            }
        }

        if (textChanged) {
            textCache = text;
            int width = bounds.width;
            int height = bounds.height;
            int baseX = 1;
            // The baseline is fixed at 11 px below the top of the box, whatever the font size.
            int baseY = 11;
            Image image = createImage(width, height);
            Graphics graphics = image.getGraphics();
            graphics.setColor(java.awt.Color.black);
            graphics.fillRect(0, 0, width, height);
            graphics.setColor(java.awt.Color.white);
            graphics.drawString(text, baseX - 1, baseY - 1);
            graphics.drawString(text, baseX, baseY - 1);
            graphics.drawString(text, baseX + 1, baseY - 1);
            graphics.drawString(text, baseX - 1, baseY);
            graphics.drawString(text, baseX, baseY);
            graphics.drawString(text, baseX + 1, baseY);
            graphics.drawString(text, baseX - 1, baseY + 1);
            graphics.drawString(text, baseX, baseY + 1);
            graphics.drawString(text, baseX + 1, baseY + 1);
            graphics.setColor(color);
            graphics.drawString(text, baseX, baseY);
            int[] grabbed = new int[width * height];
            textPixels = grabbed;

            PixelGrabber grabber =
                    new PixelGrabber(image, 0, 0, width, height,
                                     grabbed, 0, width);
            try {
                grabber.grabPixels();
            } catch (InterruptedException e) {
                System.err.println(
                        "drawString:interrupted waiting for pixels!");
                return;
            }
            if ((grabber.getStatus() & java.awt.image.ImageObserver.ABORT) != 0) {
                System.err.println("drawString aborted or errored");
                return;
            }
            for (int i = 0; i < textPixels.length; i++) {
                // Stripping alpha turns the black background into exactly 0, which the copy loop
                // treats as transparent.
                textPixels[i] &= 0xFFFFFF;
            }
        }
        int pixel = 0;
        int sourceRow = 0;
        int targetRow = 0;

        int row = 0;
        while (row < bounds.height) {
            targetRow = ((bounds.y + row) * viewSize.width) + bounds.x;
            sourceRow = row * bounds.width;

            int column = 0;
            while (column < bounds.width) {
                if ((pixel = textPixels[sourceRow + column]) != 0) {
                    pixelBuffer[targetRow + column] = pixel;
                }
                ++column;
            }
            ++row;
        }
    }

    /**
     * Applies ADG command text made of "key=value;" pairs, where keys are "kind.target.property"
     * split on ',', '.' or ':'. A key containing ':' sets the prefix for later keys that lack one.
     * For example, in "port.slider1: window=408,94,91,14; url=slider.jpg" the second key becomes
     * "port.slider1: url". A missing token ends only its pair; any other exception reaches the
     * outer catch and ends the whole message.
     */
    public void ADGmess(String message) {
        String prefix = "";

        String text = message.trim();
        try {
            int length = text.length();
            int last = length - 1;
            Page port = Page.ANY;
            // Outer quotes are removed only when both ends carry the same quote character.
            if ((text.charAt(0) == text.charAt(last)) && ((text.charAt(0) == '\'') || (text.charAt(0) == '"'))) {
                text = text.substring(1, last);
                length = text.length();
            }

            int position = 0;
            while (position < length) {
                try {
                    // Searches for '=' (code 61); a key with no '=' runs to the end of the text.
                    int end = text.indexOf(61, position);
                    if (end < 0) {
                        end = length;
                    }
                    String key = text.substring(position, end);
                    position = end + 1;
                    while (text.charAt(position) == ' ') {
                        ++position;
                    }
                    // For a quoted value, the search for ';' (code 59) starts after the closing
                    // quote, so semicolons inside quotes stay in the value. The raw value keeps
                    // its quotes, while valueTokens splits on them.
                    if ((text.charAt(position) == '\'') || (text.charAt(position) == '"')) {
                        end = text.indexOf(text.charAt(position), position + 1);
                    }
                    end = text.indexOf(59, end + 1);
                    if (end < 0) {
                        end = length;
                    }
                    String value = text.substring(position, end);
                    position = end + 1;
                    int colon = key.lastIndexOf(58);
                    if (colon < 0) {
                        key = prefix + key;
                    } else {
                        prefix = key.substring(0, colon + 1).trim();
                    }
                    String trimmedKey = key.trim();
                    StringTokenizer keyTokens = new StringTokenizer(trimmedKey, ",.:");

                    StringTokenizer valueTokens = new StringTokenizer(value, ",'\"");

                    String kind = nextTokenOrNull(keyTokens);
                    String target = nextTokenOrNull(keyTokens);
                    String property = nextTokenOrNull(keyTokens);
                    if (kind != null) {
                        kind = kind.toLowerCase();
                    }
                    if (property != null) {
                        property = property.toLowerCase();
                    }
                    boolean known = true;
                    // "current.port=path" replaces the link and requests a load; any other target
                    // under "current" clears the load request.
                    if (kind.equals("current")) {
                        if (target.equals("port")) {
                            currentLink = new Link();
                            currentLink.path = nextTokenOrNull(valueTokens);
                        } else {
                            known = false;
                        }
                        loadRequested = known;
                    } else if ((kind.equals("material")) || (kind.equals("node"))) {
                        // Node and material settings made before a scene exists are queued through
                        // adg and replayed by the run loop after loading.
                        if (currentPort.scene == null) {
                            adg(trimmedKey + "=" + value);
                        } else {
                            currentPort.scene.adg(kind, target, property, value);
                        }
                    } else if (kind.equals("port")) {
                        // Any port setting drops that port's scene and requests a reload, unless
                        // the property is unknown.
                        port = Page.put(target);

                        port.scene = null;
                        if (property == null) {
                            port.path = value;
                        } else if (property.equals("url")) {
                            port.path = value;
                        } else if (property.equals("data")) {
                            port.path = value;
                        } else if (property.equals("info")) {
                            port.info = value;
                        } else if (property.equals("rangex")) {
                            port.rangeX = parseRange(valueTokens);
                        } else if (property.equals("rangey")) {
                            port.rangeY = parseRange(valueTokens);
                        } else if (property.equals("rangef")) {
                            port.rangeF = parseRange(valueTokens);
                        } else if (property.equals("background")) {
                            port.background = nextTokenOrNull(valueTokens);
                        } else if (property.equals("backcolor")) {
                            port.backColor = parseIntToken(valueTokens);
                        } else if (property.equals("text")) {
                            port.text = value;
                            if ((currentPort != null) && (target.equals("title"))) {
                                currentPort.info = value;
                            }
                        } else if (property.equals("window")) {
                            port.window = new Rectangle(parseIntToken(valueTokens), parseIntToken(valueTokens), parseIntToken(valueTokens), parseIntToken(valueTokens));
                        } else if (property.equals("mode")) {
                            // Starts from the port's current flags. For each flag name found in
                            // the text, a preceding '-' clears it and anything else sets it.
                            // "-GRND,PICK" clears GRND and sets PICK; since indexOf also matches
                            // "PICK" inside "PICKN", a plain "PICKN" sets both flags.
                            modeFlags = port.modeFlags;
                            if ((modeText = nextTokenOrNull(valueTokens)) != null) {
                                modeText = modeText.toUpperCase();

                                setMode("POINT", Renderer.POINT);
                                setMode("GRND", Renderer.GRND);
                                setMode("WIRE", Renderer.WIRE);
                                setMode("FLAT", Renderer.FLAT);
                                setMode("TEXT", Renderer.TEXT);
                                setMode("ZBUF", Renderer.ZBUF);
                                setMode("RECT", Renderer.RECT);
                                setMode("REFL", Renderer.REFL);
                                setMode("SHAD", Renderer.SHAD);
                                setMode("SELF", Renderer.SELF);
                                setMode("INFO", Renderer.INFO);
                                setMode("TRACK", Renderer.TRACK);
                                setMode("FILT", Renderer.FILT);
                                setMode("MAGN", Renderer.MAGN);
                                setMode("DUBL", Renderer.DUBL);
                                setMode("CORR", Renderer.CORR);
                                setMode("PICK", Renderer.PICK);
                                setMode("PICKN", Renderer.PICKN);
                                setMode("PROG", Renderer.PROG);
                                setMode("LOOP", Renderer.LOOP);
                                setMode("DMAP", Renderer.DMAP);
                                setMode("BLUR", Renderer.BLUR);
                            }
                            port.modeFlags = modeFlags;
                        } else if (property.equals("link")) {
                            // Further key parts give the link name and the link property:
                            // "port.main.link.door.url=x.adg" sets the url of link "door". A key
                            // without a name uses " ".
                            String linkName = nextTokenOrNull(keyTokens);
                            String linkProperty = nextTokenOrNull(keyTokens);

                            if (linkName == null) {
                                linkName = " ";
                            }
                            if (port.links == null) {
                                port.links = new Hashtable();
                            }
                            Link link = (Link)port.links.get(linkName);
                            if (link == null) {
                                port.links.put(linkName, link = new Link());
                            }

                            if (linkProperty == null) {
                                link.path = value;
                            } else if (linkProperty.equals("url")) {
                                link.path = value;
                            } else if (linkProperty.equals("target")) {
                                link.target = value;
                            } else if (linkProperty.equals("object")) {
                                link.id = value;
                            } else if (linkProperty.equals("rangex")) {
                                link.range = parseRange(valueTokens);
                            } else if (linkProperty.equals("frame")) {
                                link.frame = parseIntToken(valueTokens);
                            } else if (linkProperty.equals("sound")) {
                                link.sound = getAudioClip(getDocumentBase(), nextTokenOrNull(valueTokens));
                            } else if (linkProperty.equals("area")) {
                                link.area = new Rectangle();
                                link.area.x = (int) parseFloatToken(valueTokens);
                                link.area.y = (int) parseFloatToken(valueTokens);
                                link.area.width = (int) parseFloatToken(valueTokens);
                                link.area.height = (int) parseFloatToken(valueTokens);
                            }
                        } else if (property.equals("slider")) {
                            // Sets the slider's send command, or with "sens" its scale, creating
                            // the port's Spinner when needed.
                            String sliderProperty = nextTokenOrNull(keyTokens);
                            if (port.scroller == null) {
                                port.scroller = new Spinner();
                            }
                            Spinner slider = port.scroller;

                            if (sliderProperty == null) {
                                slider.send = nextTokenOrNull(valueTokens);
                            } else if (sliderProperty.equals("send")) {
                                slider.send = nextTokenOrNull(valueTokens);
                            } else if (sliderProperty.equals("sens")) {
                                slider.scale = parseFloatToken(valueTokens);
                            }
                        } else {
                            known = false;
                        }
                        loadRequested = known;
                    }
                } catch (NoSuchElementException e) {}
            }
        } catch (Exception e) {}
    }

    /**
     * Rebuilds savedPixels, the full-view background copy. For a window smaller than the view, it
     * starts from the panel image (panel mode only) or a blank buffer. In GRND mode, the window
     * area is then filled from the background image or a solid colour. A window that fills the
     * view uses that fill buffer directly. renderer.savedPixels serves only as scratch here and is
     * null again on return.
     */
    public void loadBackground() {
        Rectangle window = currentPort.window;

        Dimension windowSize = new Dimension(window.getSize());
        boolean fullView = (windowSize.width == viewSize.width) && (windowSize.height == viewSize.height);

        renderer.savedPixels = null;
        savedPixels = null;
        if (!fullView) {
            if (panelMode) {
                savedPixels = getPixels("panel.jpg", viewSize, "");
            }
            if (savedPixels == null) {
                savedPixels = new int[viewSize.width * (viewSize.height + 1)];
            }
        }

        if (((renderer.modeFlags) & Renderer.GRND) == 0) {
            return;
        }

        if (renderer.savedPixels == null) {
            if (backgroundImage != null) {
                renderer.savedPixels = getPixels(backgroundImage, windowSize, "");
            }
        }

        if (renderer.savedPixels == null) {
            if (hasBackColor) {
                renderer.savedPixels = new int[windowSize.width * (windowSize.height + 1)];
                // Bit 0 is set, the same marker that getPixels gives fixed-size images.
                int fill = backColor.getRGB() & 0xFFFFFF | 1;
                int index = 0;
                while (index < renderer.savedPixels.length) {
                    renderer.savedPixels[index] = fill;
                    ++index;
                }
            }
        }

        if (fullView) {
            savedPixels = renderer.savedPixels;
        } else if (renderer.savedPixels != null) {
            int row = 0;
            while (row < window.height) {
                java.lang.System.arraycopy(renderer.savedPixels,
                                           window.width * row, savedPixels,
                                           rowStride * (window.y + row) + window.x,
                                           window.width);
                ++row;
            }
        }
        renderer.savedPixels = null;
    }

    /**
     * Exactly one of the "info" and "infp" ports is active, whichever of the two exists.
     */
    protected void updateInfoVisibility() {
        Page infoPort = Page.get("info");

        boolean showInfo = infoShown && infoPanelShown;

        if (infoPort != null) {
            infoPort.active = showInfo;
        }

        infoPort = Page.get("infp");
        if (infoPort != null) {
            infoPort.active = !showInfo;
        }
    }

    public void play(AudioClip clip) {
        if (clip != null) {
            clip.play();
        }
    }

    /**
     * Copies the current dirty rectangle from the offscreen image to the screen.
     */
    public void update() {
        update(dirtyRect);
    }

    /**
     * Draws the offscreen image at the area's origin, clipped to the area; this matches sendRect,
     * which puts the area's pixels at the image's top-left.
     */
    public void update(Rectangle area) {
        if (drawGraphics != null) {
            if (offscreenBuffer != null) {
                Graphics clipped = drawGraphics.create(area.x, area.y,
                        area.width, area.height);

                clipped.drawImage(offscreenBuffer, 0, 0, null);
                clipped.dispose();
            }
        }
    }

    /**
     * Ignores the Graphics argument: it marks the whole view dirty, runs the resize step and sends
     * a full frame through the producer.
     */
    public synchronized void update(java.awt.Graphics graphics) {
        if (viewSize == null) {
            return;
        }
        setSize(viewSize);
        resizeIfNeeded();
        renderFrame();
    }

    /**
     * Starts the render thread unless one is already running; the name gets a random suffix.
     */
    public void start() {
        if (thread == null) {
            thread = new java.lang.Thread(this,
                                          "Thread" + java.lang.Math.random());
            thread.start();
        }
    }

    /**
     * Copies area-sized rows from source, starting at offset, into pixelBuffer at the area's
     * position. In transparent mode, zero pixels are skipped and leave the pixel underneath.
     */
    void drawPixels(int[] source, Rectangle area, boolean transparent, int offset) {
        if (source == null) {
            return;
        }
        if (!transparent) {
            int row = 0;
            while (row < area.height) {
                java.lang.System.arraycopy(source,
                                           offset + row * area.width,
                                           pixelBuffer,
                                           rowStride * (area.y + row) +
                                           area.x, area.width);

                ++row;
            }
            return;
        }
        int row = 0;
        while (row < area.height) {
            int targetRow = (area.y + row) * rowStride + area.x;
            int sourceRow = offset + (row * area.width);
            int column = 0;
            while (column < area.width) {
                int pixel;
                if ((pixel = source[sourceRow + column]) != 0) {
                    pixelBuffer[targetRow + column] = pixel;
                }
                ++column;
            }
            ++row;
        }
    }

    /**
     * Goes to stderr and, in a browser, to the status line, and is also drawn in red near the
     * top-left of the screen.
     */
    public void showError(String message) {
        java.lang.System.err.println(message);
        if (!standalone) {
            showStatus(message);
        }
        drawGraphics.setColor(java.awt.Color.red);
        drawGraphics.drawString(message, 3, 20);
    }

    /**
     * Handled only after a load, with a scene present. Arrow keys add to a velocity and set
     * dragging, so updateFrame keeps the velocity. Page keys adjust velF, and control keys toggle
     * renderer flags. Space stops all motion, 'r' resets the scene and angles, and '+'/'-' zoom,
     * or change the field of view in PANORAMA mode. Returns whether the key was used.
     */
    public boolean keyDown(int key) {
        boolean handled = false;

        showStatus("key " + key);

        if (loaded && currentPort.scene != null) {
            handled = true;
            switch (key) {
                // arrow and page keys, in both key code sets
                case KeyEvent.VK_LEFT:
                case Event.LEFT:
                    velX += (senseX * speedScale);
                    dragging = true;
                    break;
                case KeyEvent.VK_RIGHT:
                case Event.RIGHT:
                    velX -= (senseX * speedScale);
                    dragging = true;
                    break;
                case KeyEvent.VK_UP:
                case Event.UP:
                    velY += (senseY * speedScale);
                    dragging = true;
                    break;
                case KeyEvent.VK_DOWN:
                case Event.DOWN:
                    velY -= (senseY * speedScale);
                    dragging = true;
                    break;

                case KeyEvent.VK_PAGE_DOWN:
                case Event.PGDN:
                    velF += senseF;
                    break;

                case KeyEvent.VK_PAGE_UP:
                case Event.PGUP:
                    velF -= senseF;
                    break;

                case 3:

                    // ctrl-C
                    renderer.modeFlags =
                            (renderer.modeFlags ^ Renderer.CORR);
                    break;
                case '\r':

                    // ctrl-M
                    renderer.modeFlags =
                            (renderer.modeFlags ^ Renderer.MAGN);
                    break;
                case 26:

                    // ctrl-Z
                    renderer.modeFlags =
                            (renderer.modeFlags ^ Renderer.ZBUF);
                    break;
                case 20:

                    // ctrl-T
                    renderer.modeFlags =
                            (renderer.modeFlags ^ Renderer.TEXT);
                    break;
                case 6:

                    // ctrl-F
                    renderer.modeFlags =
                            (renderer.modeFlags ^ Renderer.FILT);
                    break;
                case 32:
                    velY = velX = velF = zoomVelocity = 0.0f;
                    break;
                case 'r':
                case 'R':
                    currentPort.scene.reset();
                    angleX = angleY = 0.0f;
                    zoomVelocity = 0.0f;
                    break;
                case '-':
                case '_':
                case 189:
                    if (((renderer.modeFlags) & Renderer.PANORAMA) != 0) {
                        velF += senseF;
                    } else {
                        zoomVelocity -= 1.0f;
                    }
                    break;
                case '+':
                case '=':
                case 187:
                    if (((renderer.modeFlags) & Renderer.PANORAMA) != 0) {
                        velF -= senseF;
                    } else {
                        zoomVelocity += 1.0f;
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
        }

        return handled;
    }

    /**
     * Entry point for AWT 1.0 key events; it forwards the key code.
     */
    public boolean keyDown(Event event, int key) {
        boolean handled = false;
        handled = keyDown(key);
        return handled;
    }

    /**
     * Clamps to -max..max and raises magnitudes below min up to min, keeping the sign; zero
     * becomes +min. With max 3, 5 gives 3 and -4 gives -3. A NaN fails every comparison and
     * becomes +min.
     */
    private float clampSpeed(float speed, float minSpeed, float maxSpeed) {
        if (speed < -maxSpeed) {
            speed = -maxSpeed;
        } else if (speed > maxSpeed) {
            speed = maxSpeed;
        } else if (!(java.lang.Math.abs(speed) > minSpeed)) {
            if (speed < 0.0f) {
                speed = -minSpeed;
            } else {
                speed = minSpeed;
            }
        }
        return speed;
    }

    /**
     * Hashes the non-space characters as h = |h*(c+1)| mod 305419896, then writes 17 characters in
     * groups of six positions: a letter from 'A', a letter from 'B', three digits and a '-'. Each
     * position takes the last decimal digit and then divides the hash by 2 to 6. For "a", the hash
     * 98 yields "IK640-AB000-AB000".
     */
    protected String computeCode(String text) {
        char[] code = new char[17];

        int hash = 1;
        int length = text.length();

        int index = 0;
        while (index < length) {
            if (text.charAt(index) != ' ') {
                int product = hash * (text.charAt(index) + 1);
                if (product < 0) {
                    product = -product;
                }
                hash = product % 305419896;
            }
            ++index;
        }

        index = 0;
        do {
            switch (index % 6) {
                case 0:
                    code[index] = ((char) (65 + (hash % 10)));
                    hash /= 2;
                    break;
                case 5:
                    code[index] = '-';
                    break;
                case 1:
                    code[index] = ((char) (66 + (hash % 10)));
                    hash /= 3;
                    break;
                case 2:
                    code[index] = ((char) (48 + (hash % 10)));
                    hash /= 4;
                    break;
                case 3:
                    code[index] = ((char) (48 + (hash % 10)));
                    hash /= 5;
                    break;
                case 4:
                    code[index] = ((char) (48 + (hash % 10)));
                    hash /= 6;
                    break;
            }
            ++index;
        } while (index < 17);
        return new String(code);
    }

    /**
     * Final step of a frame: restores the background if drawing did not, clips the dirty rectangle
     * to the view, blurs it twice in BLUR mode, sends it to the screen and resets the renderer's
     * bounds. needsLayout is cleared here, so the next resize check reallocates only on a real
     * size change.
     */
    synchronized void renderFrame() {
        needsLayout = false;
        if (!repaintPending) {
            paintDirty();
        }
        dirtyRect = dirtyRect.intersection(viewBounds);
        if (dirtyRect.isEmpty()) {
            return;
        }
        if (((renderer.modeFlags) & Renderer.BLUR) > 0) {
            blurRect(dirtyRect, viewSize);
            blurRect(dirtyRect, viewSize);
        }

        sendRect(dirtyRect);
        renderer.resetBounds(dirtyRect);
    }

    /**
     * Creates the renderer and stores this applet in the static view fields of the helper classes,
     * which reach it through them.
     */
    public ADGview() {
        renderer = new Renderer();
        Page.screen = renderer;
        Page.view = this;
        ImageGrabber.view = this;
        ResourceLoader.view = this;
        Spinner.view = this;
        AdgLoader.viewer = this;
        TextureMaker.view = this;
    }

    /**
     * Ignores the Graphics argument; with a nonzero view size it marks everything dirty and
     * redraws through update.
     */
    public void paint(java.awt.Graphics graphics) {
        if (viewSize == null) {
            return;
        }
        if (viewSize.width == 0) {
            return;
        }
        if (viewSize.height == 0) {
            return;
        }
        setSize(viewSize);
        update(drawGraphics);
    }

    /**
     * Resolves the address against the code base and opens it in the given target, or in
     * targetFrame when none is given. Returns false for a null address, in standalone mode, or
     * when the URL cannot be built or shown.
     */
    public boolean showDocument(String address, String target) {
        if (address == null) {
            return false;
        }
        if (standalone) {
            return false;
        }
        try {
            URL url = new URL(getCodeBase(), address);
            getAppletContext().showDocument(url, (target == null) ? targetFrame : target);
            return true;
        } catch (Exception e) {
            updateStatus("Can't upen URL..." + address);
        }
        return false;
    }

    /**
     * Looks for the first occurrence of the name in modeText; a '-' just before it clears the
     * flag, and anything else sets it.
     */
    protected void setMode(String name, int flag) {
        int index = modeText.indexOf(name);

        if (index < 0) {
            return;
        }
        if ((index > 0)
                && (modeText.charAt(index - 1) == '-')) {
            modeFlags &= (~flag);
        } else {
            modeFlags |= flag;
        }
    }

    /**
     * Clamps the value to 0..1 and maps it and the previous value into the progress slice. It
     * draws only with PROG mode on, graphics ready and from < to. The bar grows from the old width
     * to the new one in 16-px steps with 5 ms pauses; for a 380-px bar going from 0.25 to 0.5 it
     * draws widths 95, 111, …, 175.
     */
    public void setProgress(float value) {
        if (value < 0.0f) {
            value = 0.0f;
        }

        if (value > 1.0f) {
            value = 1.0f;
        }
        float previous = progress;
        progress = value;

        float f = (progressFrom + (value * (progressTo - progressFrom)));
        float f2 = (progressFrom + (previous * (progressTo - progressFrom)));

        if (drawGraphics == null) {
            return;
        }
        if (((renderer.modeFlags) & Renderer.PROG) == 0) {
            return;
        }
        if (progressFrom >= progressTo) {
            return;
        }
        FontMetrics metrics = drawGraphics.getFontMetrics();

        int left = 10;
        // The bar sits 40 px above the bottom, so in a 300-px view its text baseline is at 260.
        int baseline = size().height - 2 * left - 20;
        int barWidth = panelWidth - 2 * left;
        int barHeight = 4;
        if (barWidth < 0) {
            return;
        }
        java.lang.String loadingText =
                "Loading data . . .";
        java.lang.String poweredText =
                "Powered by ADG (c) 2002 viewer-vendor.example";
        if (!infoShown || !infoPanelShown) {
            drawGraphics.setColor(new java.awt.Color(0xD0D0D0));
        } else {
            drawGraphics.setColor(infoColor);
        }

        drawGraphics.drawString(loadingText, left, baseline - metrics.getHeight());
        drawGraphics.drawString(poweredText, left, baseline);

        drawGraphics.setColor(java.awt.Color.red);
        int end = (int) ((float) barWidth * f);
        int begin = (int) ((float) barWidth * f2);

        for (int filled = begin; filled <= end; filled += 16) {
            if (filled != begin) {
                sleep(5);
            }
            drawGraphics.fillRect(left, baseline + metrics.getAscent(), filled, barHeight);
        }
    }

    /**
     * Stores the current pixels of the area into savedPixels, the reverse of paintDirty's restore,
     * so they become background. A null area means the current window.
     */
    synchronized void copyBackground(Rectangle area) {
        if (area == null) {
            area = currentPort.window;
        }
        if (area.isEmpty()) {
            return;
        }

        int row = 0;
        while (row < area.height) {
            int offset = rowStride * (area.y + row) + area.x;
            java.lang.System.arraycopy(pixelBuffer, offset, savedPixels, offset,
                                       area.width);
            ++row;
        }
    }

    /**
     * Answers true for any consumer, matching the single-consumer model.
     */
    public synchronized boolean isConsumer(ImageConsumer imageConsumer) {
        return true;
    }

    public synchronized void removeConsumer(ImageConsumer imageConsumer) {

    }

    /**
     * In standalone mode the port choice is kept 3 px in from the top-right corner.
     */
    public void show() {
        if (standalone) {
            if (modeChoice != null) {
                Dimension viewArea = size();
                Dimension choiceSize = modeChoice.size();
                modeChoice.move(viewArea.width - choiceSize.width - 3, 3);
            }
        }
        super.show();
    }

    /**
     * Finds the page under the point and the text that describes it. An existing hover link shows
     * its linked page's info or its path. A page without a scene picks a link from its own areas.
     * A scene shows the hovered object's name, or the port info without the hand cursor. The text
     * goes to the status line. Returns true whenever there is text, even when the hand cursor is
     * not shown.
     */
    boolean pickAt(int x, int y, boolean click) {
        String info = null;
        hoverPort = Page.pageAt(x, y, click);
        boolean useInfo = true;
        if (hoverLink != null) {
            Page linkedPort = Page.get(hoverLink);
            if (linkedPort != null) {
                info = linkedPort.info;
            } else info = hoverLink.path;
        } else {
            if ((hoverPort != null) && (hoverPort.inView)) {
                if (hoverPort.scene == null) {
                    hoverLink = hoverPort.pickLink();
                    Page linkedPort = Page.get(hoverLink);
                    if (linkedPort != null) {
                        info = linkedPort.info;
                    } else if (hoverLink != null) {
                        info = hoverLink.path;
                    }
                } else {
                    info = (hoverObject != null) ? hoverObject.name
                                                 : currentPort.info;
                    useInfo = hoverObject != null;
                }
            }
        }
        boolean active = (useInfo) && (info != null);
        if (!active) {
            hoverLink = null;
        }
        setCursor(active ? handCursor : defaultCursor);
        showStatus((info != null) ? info : "");
        if (info == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Float.valueOf parses the value; a malformed value throws NumberFormatException.
     */
    float getFloatParam(String name, float defaultValue) {
        String value = getParam(name);
        if (value == null) {
            return defaultValue;
        } else {
            return java.lang.Float.valueOf(value).floatValue();
        }
    }

    /**
     * Returns 0 for a missing or malformed token.
     */
    float parseFloatToken(StringTokenizer tokens) {
        try {
            return (java.lang.Float.valueOf(tokens.nextToken()).floatValue());
        } catch (Exception e) {
            return 0.0f;
        }
    }

    /**
     * With dragging enabled, handled like a move with the button down. Otherwise the velocity is
     * set straight to the raw delta, since weight 1 drops the old value: 5 px with sense and
     * speedScale 1 gives velX 5. The motion is then stepped at once.
     */
    public boolean mouseDrag(Event event, int x, int y) {
        dragging = true;
        if (dragEnabled) {
            return mouseMove(event, x, y);
        } else {
            stop = wait;
            applyDrag(x - dragX, y - dragY, 1.0f, 1.0f);
            dragX = x;
            dragY = y;

            stepMotion(velX, velY, true);
        }
        return true;
    }
}
