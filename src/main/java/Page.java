/*
 * Keeps a static table of named pages, each either an image or a scene, and walks it with one
 * shared static cursor made of portEnumerator, filter and current. Pages are created through put;
 * resetAll and updateSuppression set each page's kind and suppression, enableUnsuppressed and
 * enableLinked mark pages active, and loadAll fills their pixels or scene. Each frame, controlAll
 * switches link targets in or out of view, accumulateDirtyAll gathers changed rectangles, and
 * drawAll paints scenes before images so images lie on top. Because the cursor is shared, a walk
 * started with first, firstActive or firstVisible must end before another one starts, or the outer
 * walk is lost.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Avisual object/output-formatting container.<BR>
 *
 * A page typically represents a 3D scene or 2D image, or a group of
 * sub-pages. Pages refer (recursively) to modules and to other visual
 * entities. They are also rendered.<BR>
 */

class Page {
  /**
   * These match the values of state, where 0 means unloaded.
   */
  static final int KIND_IMAGE = 2;
  static final int KIND_SCENE = 3;
  /**
   * put returns this page for "*" and copies it as the template for each new page, so what is set
   * on it becomes the default for later pages.
   */
  static Page ANY = new Page();
  // port nametag an page content table
  static Hashtable ports;
  // parent context
  static ADGview view;
  // parent renderer
  static Renderer screen;
  // page nametag
  String name;
  // content path
  String path;
  // text descriptor
  String info;
  // text-mode String
  String text;
  String background;
  AnimatedRange rangeX;
  AnimatedRange rangeY;
  AnimatedRange rangeF;
  // bounds
  Rectangle window = new Rectangle();
  int backColor;
  // true if attached to current port and referred to visible page
  boolean inView = false;
  // true if attached to current port
  boolean active = false;
  // true if promoted by another page
  boolean suppressed = false;
  // true if content must be redrawn
  boolean dirty = true;
  // plane-linearanimation frames reference
  int frameCount = 0;
  // 0: unloaded, 2: image,  3: scene
  int state = 0;

  /**
   * setActive pushes this value into the shared renderer.
   */
  int modeFlags = Renderer.DEFAULT_MODE;
  // mouse-controlled browsing
  Spinner scroller;
  // range-animated link set
  Hashtable links;
  // (x,y,w,h) : 0 start, 1 end state
  Rectangle[] keyframes;
  // transition proigress
  float progress = 0;
  // transition speed
  float step = .05f;
  // node handle
  Segment sprite;
  // scene geometry
  AdgLoader scene;
  // color-index plane-linear animation
  int[] pixels;
  /**
   * For a scene it grows with the renderer bounds; for an image it takes the whole window;
   * accumulateDirty adds it to the view's dirty rectangle.
   */
  Rectangle dirtyArea = new Rectangle();
  // enumeration for  port/page tags
  static Enumeration portEnumerator;
  // enumeration for sub-tags
  static Enumeration linkEnumerator;
  // enumeration filter
  static int filter;
  /**
   * Null once a walk has passed the last page that matches the filter.
   */
  static Page current;
  // enumarted sub-tag
  static Link currentLink;

// suppress the pages targeted by links
  void suppressTargets() {
    // Every page named by a link path is suppressed, so it is not enabled by enableUnsuppressed
    // and is not put in view when it loads. The walk uses the shared static link cursor.
    for (Link link = firstLink(); hasLink(); link = nextLink()) {
      if (link.path != null) {
        Page target = (Page) ports.get(link.path);
        if (target != null) {
          target.suppressed = true;
        }
      }
    }
  }

  // react to page position
  void control(float part, float offset) {
    // Only an active page in view that has links can switch other pages.
    if (!active || !inView || links == null) {
      return;
    }
    for (Enumeration e = links.elements(); e.hasMoreElements(); ) {
      Link link = (Link) e.nextElement();
      // The sound plays only while the window is not animating, when the scene frame modulo
      // trackCount - 1 equals link.frame; with trackCount 5 and frame 9 that is 9 % 4 = 1.
      if (keyframes == null && link.sound != null && scene != null
          && (scene.frame % (scene.trackCount - 1) == link.frame)) {
        view.play(link.sound);
      }
      if (link.path == null) {
        continue;
      }
      Page target = (Page) ports.get(link.path);
      // Only targets that are already active change; inactive targets are left alone.
      if (target != null && target.active) {
        boolean active = true;
        // Both orders of the bounds give the same open interval: min 0.2 and max 0.6, or the
        // reverse, make part 0.4 active and 0.2 inactive. Equal bounds or no range leave the
        // target active.
        if (link.range != null) {
          if (link.range.min < link.range.max) {
            active = (part > link.range.min && part < link.range.max);
          }
          else if (link.range.min > link.range.max) {
            active = (part < link.range.min && part > link.range.max);
          }
        }
        // A redraw is only flagged when the visibility actually changes.
        target.dirty |= (target.inView != active);
        target.inView = active;
      }
    }
  }

  // retrieve page for name
  static Page put(String name) {
    // The wildcard page is never stored in the table.
    if (name.equals("*")) {
      return ANY;
    }
    Page result = null;
    if (ports == null) {
      ports = new Hashtable();
    }
    result = (Page) ports.get(name);
    // A repeated name returns the page already stored, so duplicates share one page.
    if (result == null) {
      ports.put(name, result = new Page(ANY));
      result.name = name;
    }
    return result;
  }

  static void drawAll() {
    if (ports == null) {
      return;
    }
    // draw scenes first
    for (Page page = firstVisible(); hasCurrent(); page = next()) {
      if (page.scene != null) {
        page.draw();
      }
    }
    // draw all pages on the top
    for (Page page = firstVisible(); hasCurrent(); page = next()) {
      if (page.scene == null) {
        page.draw();
      }
    }
  }

// unload all pages
  static void unloadAll() {
    if (ports == null) {
      return;
    }
    for (Page page = first(); hasCurrent(); page = next()) {
      page.unload();
    }
    System.gc();
  }

// true if not out of bounds
  static boolean hasCurrent() {
    if (current == null) {
      return false;
    }
    return true;
  }

  /**
   * first runs with filter 0 and so returns the first page unfiltered; the filter is set
   * afterwards and the page is checked by hand.
   */
  static Page firstActive() {
    first();
    filter = 1;
    if (current.isActive()) {
      return current;
    }
    else {
      return next();
    }
  }

  static void controlAll(float a, float b) {
    if (ports == null) {
      return;
    }
    // Only visible pages steer their link targets.
    for (Page p = firstVisible(); hasCurrent(); p = next()) {
      if (p.links != null) {
        p.control(a, b);
      }
    }
  }

  static void updateSuppression() {
    if (ports == null) {
      return;
    }
    // resetAll recomputes each page's kind. All flags must be cleared before any page suppresses
    // its targets, or a later clear would undo an earlier suppression.
    resetAll();
    for (Page p = first(); hasCurrent(); p = next()) {
      p.suppressed = false;
    }
    for (Page p = first(); hasCurrent(); p = next()) {
      p.suppressTargets();
    }
  }

  static Page firstVisible() {
    first();
    filter = 2;
    if (current.isVisible()) {
      return current;
    }
    else {
      return next();
    }
  }

// reset all pages
  static void resetAll() {
    if (ports == null) {
      return;
    }
    for (Page page = first(); hasCurrent(); page = next()) {
      page.reset();
    }
    System.gc();
  }

  // allocate rendering resources
  boolean load() {
    // A page with state 0 has nothing to load.
    if (state == 0) {
      return false;
    }
    if (path != null) {
      view.updateStatus("Loading Port " + name + " :   " + path);
      System.out.println("Loading Port " + name + " :   " + path);
    }
    // An image is put in view unless suppressed, a scene always.
    inView = false;
    // images
    if (state == KIND_IMAGE) {
      if (!suppressed) {
        inView = true;
      }
      // Pixels kept by unload are reused without reading the file again.
      if (pixels != null) {
        return true;
      }
      // load from file if possible
      if (path != null) {
        Dimension dim = new Dimension( -1, -1);
        pixels = view.getPixels(path, dim, "");
        window.width = dim.width;
        // A preset height is treated as one frame of a vertical strip, for example a
        // 300-pixel-high image with height 100 gives frameCount 2; an image shorter than it is one frame.
        if (window.height == 0 || window.height > dim.height) {
          window.height = dim.height;
        }
        else { // extract multiple frames
          frameCount = dim.height / window.height - 1;
          if (scroller != null) {
            // Spinner.setCount adds one, so with frameCount 2 the scroller index cycles through 0,
            // 1 and 2, one value for each frame in the strip.
            scroller.setCount(frameCount);
          }
        }
      }
      // create from text if specified
      else if (text == null) {
        return false;
      }
      else {
        int pad = 2;
        // A 1x1 scratch image supplies a Graphics only for measuring the text. The font size is
        // the preset height when above 11, otherwise the default font's size.
        Image imageExemplar = view.createImage(1, 1);
        Graphics dummy = imageExemplar.getGraphics();
        Font defaultFont = view.getGraphics().getFont();
        Font textFont = new Font("Helvetica", Font.BOLD,
                                 (window.height > 11) ? window.height :
                                 defaultFont.getSize());
        dummy.setFont(textFont);
        FontMetrics metrics = dummy.getFontMetrics();
        int width = metrics.stringWidth(text) + 2 * pad;
        int height = metrics.getHeight() + 2 * pad;
        int x = pad;
        // Baseline so the glyphs sit inside the pad.
        int y = metrics.getAscent() - pad + 1;
        if (window.width == 0) {
          window.width = width;
        }
        if (window.height == 0) {
          window.height = height;
        }
        // Centers the text in a larger preset box; a preset width of 100 with text width 60 moves
        // x right by 20.
        if (width < window.width) {
          window.x += (window.width - width) / 2;
        }
        if (height < window.height) {
          window.y += (window.height - height) / 2;
        }
        // The window shrinks to fit the text and gains the pad again; text 60 wide in a 100 box
        // gives 60 + 4 = 64.
        window.width = Math.min(window.width, width) + 2 * pad;
        window.height = Math.min(window.height, height) + 2 * pad;
        width = window.width;
        height = window.height;
        Image image = view.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setFont(textFont);
        boolean dateVersion = name.equals("infp");
        g.setColor(Color.black);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.white);
        g.drawString(text, x, y);
        // getSize starts production and waits for the dimensions; load then waits until the
        // grabber reports completion. Its array has w * h + w + 1 entries, which covers the
        // neighbor writes below.
        ImageGrabber grabber = new ImageGrabber(image);
        if (grabber.getSize() != null) {
          grabber.load();
          pixels = grabber.pixels;
        }
        if (pixels == null) {
          System.err.println("Can't create text :  " + text);
          text = null;
          state = 0;
          return false;
        }
        int topColor = ( (dateVersion) ? view.dimColor.getRGB() :
                        view.titleShadowColor.getRGB()) & 0xFFFFFF;
        int lowColor = ( (dateVersion) ? view.alertColor.getRGB() :
                        view.titleColor.getRGB()) & 0xFFFFFF;
        boolean noShadow = (!view.panelMode && dateVersion);
        // Each pixel becomes the brightest of its three channels, or 0 below 128; 0x808080 keeps
        // 128 while 0x7F7F7F becomes 0.
        for (int p = 0; p < pixels.length; p++) {
          // strip alpha in place
          int col = pixels[p] &= 0xFFFFFF;
          if (col == 0) {
            continue;
          }
          int m = Math.max(0, col & 0xFF);
          m = Math.max(m, (col >> 8) & 0xFF);
          m = Math.max(m, (col >> 16) & 0xFF);
          if (m < 128) {
            m = 0;
          }
          pixels[p] = m;
        }
        // Walking from the last pixel back to the first means the right and lower neighbors were
        // already visited, so shadow pixels written into them are not recolored as text. The text
        // pixel gets lowColor, and empty neighbors get topColor.
        for (int i = height - 1; i >= 0; i--) {
          for (int j = width - 1; j >= 0; j--) {
            int p = i * width + j;
            if (pixels[p] == 0) {
              continue;
            }
            int col = topColor;
            if (pixels[p + 1] == 0) {
              pixels[p + 1] = col;
            }
            // Without the shadow only the right neighbor is filled, not the ones below.
            if (!noShadow) {
              if (pixels[p + width] == 0) {
                pixels[p + width] = col;
              }
              if (pixels[p + width + 1] == 0) {
                pixels[p + width + 1] = col;
              }
            }
            pixels[p] = lowColor;
          }
        }
      }
      return true;
    }
    else if (state != KIND_SCENE) {
      return false;
    }
    if (path == null) {
      return false;
    }
    inView = true;
    if (scene == null) {
      // The folder part of the path, with its trailing slash, is stored; "a/b/c.adg" gives "a/b/".
      if (path.lastIndexOf('/') >= 0) {
        view.extraText = path.substring(0, path.lastIndexOf('/') + 1);
      }
      try {
        scene = new AdgLoader(view.renderer, this);
        // A false result is turned into an exception, so both kinds of failure share one handler
        // that reports the error and leaves scene null.
        if (! (scene.loadADG(path))) {
          throw new Exception();
        }
        // Only the first scene loaded sets the background image.
        if (view.backgroundImage == null && scene != null) {
          view.backgroundImage = scene.envMap;
        }
      }
      catch (Exception e) {
        e.printStackTrace();
        view.showError("Data error...");
        scene = null;
        return false;
      }
      // Links are bound to scene nodes only on the first load; a later load with the scene kept
      // only updates the selection fade.
      resolveLinks();
    }
    else {
      scene.updateSelectionFade();
    }
    return true;
  }

  void draw() {
    if (scene != null) {
      scene.renderScene();
      // Scenes always redraw, clipped to the window, and are downsampled first when the renderer
      // supersamples.
      dirtyArea = dirtyArea.intersection(window);
      if (view.renderer.supersample) {
        view.downsampleRect(dirtyArea, window);
      }
      Renderer.copyRect(dirtyArea, view.renderer.boundsRect);
      return;
    }
    int softOffset = 0;
    if (scroller != null) {
      // Picks the frame within a vertical strip; index 1 of a 100x100 window starts at pixel
      // 10000.
      softOffset = scroller.getIndex() * window.width * window.height;
    }
    if (dirty) {
      view.drawPixels(pixels, window, path == null, softOffset);
    }
    dirty = false;
    // The area is copied to the screen even when the pixels were not redrawn.
    Renderer.copyRect(dirtyArea, window);
  }

// skip inactive pages
  static boolean seekActive() {
    if (current == null) {
      return false;
    }
    while (hasCurrent() && !current.isActive()) {
      next();
    }
    return hasCurrent() && current.isActive();
  }

  // calculate dirty regions for all pages
  static void accumulateDirtyAll() {
    if (ports == null) {
      return;
    }
    // Same order as drawAll: scenes first, then images.
    for (Page page = firstVisible(); hasCurrent(); page = next()) {
      if (page.scene != null) {
        page.accumulateDirty();
      }
    }
    for (Page page = firstVisible(); hasCurrent(); page = next()) {
      if (page.scene == null) {
        page.accumulateDirty();
      }
    }
  }

  /**
   * True only before the first put creates the table.
   */
  static boolean isEmpty() {
    if (ports != null) {
      return false;
    }
    return true;
  }

  // look up the page for a link
  static Page findPageFor(Link link) {
    if (ports == null) {
      return null;
    }
    Page result = null;
    // Lookup order: by port name, then by a page's content path, then the first scene page. A null
    // link or path skips straight to the scene search.
    boolean hasPath = (link != null && link.path != null);
    if (hasPath) {
      result = (Page) ports.get(link.path);
    }
    if (result == null && hasPath) {
      for (Page p = first(); hasCurrent(); p = next()) {
        if (link.path.equals(p.path)) {
          return p;
        }
      }
    }
    if (result == null) {
      for (Page p = first(); hasCurrent(); p = next()) {
        if (p.state == KIND_SCENE) {
          return p;
        }
      }
    }
    return result;
  }

  boolean isVisible() {
    if (active && inView) {
      return true;
    }
    return false;
  }

  Link nextLink() {
    currentLink = (linkEnumerator.hasMoreElements()) ?
        (Link) linkEnumerator.nextElement() : null;
    return currentLink;
  }

  boolean isReady() {
    // Ready means unloaded, an image with pixels, or a scene page with its scene built.
    if (state != 0 && (state != KIND_IMAGE || pixels == null) && (state != KIND_SCENE || scene == null)) {
      return false;
    }
    return true;
  }

// load all visible pages
  static boolean loadAll() {
    if (ports == null) {
      return false;
    }
    // Counts active pages still unready; the wait cursor is set only when there is at least one.
    int rest = 0;
    // count missing pages
    for (Page p = first(); hasCurrent(); p = next()) {
      if (p.active && !p.isReady()) {
        rest++;
      }
    }
    if (rest == 0) {
      view.setProgressRange(0, 0);
    }
    else {
      view.setProgressRange(0, 0);
      view.setCursor(view.waitCursor);
    }
    // load static pages first
    for (Page p = first(); hasCurrent(); p = next()) {
      if (p.active && p.state == KIND_IMAGE) {
        p.load();
      }
    }
    // load dynamic pages now
    for (Page p = first(); hasCurrent(); p = next()) {
      if (p.active && p.state == KIND_SCENE) {
        p.load();
      }
    }
    return true;
  }

  void accumulateDirty() {
    if (scene != null) {
      // The scene is laid out before its bounds are read; the area gets a 2-pixel margin and is
      // clipped to the window.
      scene.layoutScene();
      dirtyArea.add(view.renderer.boundsRect);
      dirtyArea.grow(2, 2);
      dirtyArea = dirtyArea.intersection(window);
    }
    else {
      if (scroller != null) {
        // apply consumes the pending mouse motion; the page is dirty when the index changed or it
        // overlaps the current port's dirty area.
        scroller.apply();
        dirty |= scroller.changed;
      }
      dirtyArea.add(window);
      dirty |= view.currentPort.dirtyArea.intersects(dirtyArea);
    }
    if (dirty) {
      view.dirtyRect.add(dirtyArea);
    }
  }

// prepare page for re-render
  void reset() {
    dirty = true;
    active = false;
    inView = false;
    keyframes = null;
    pixels = null;
    scene = null;
    // The kind follows from the path, so every reset page is a scene or an image.
    state = (ResourceLoader.isScript(path)) ? KIND_SCENE : KIND_IMAGE;
    if (state == 0 && text != null) {
      state = KIND_IMAGE;
    }
  }

  static Page get(Link link) {
    if (ports == null || link == null || link.path == null) {
      return null;
    }
    return (Page) ports.get(link.path);
  }

  static Page get(String tag) {
    if (ports == null || tag == null) {
      return null;
    }
    return (Page) ports.get(tag);
  }

// true while a link is enumerated
  boolean hasLink() {
    if (currentLink == null) {
      return false;
    }
    return true;
  }

  public String toString() {
    return "Data " + name;
  }
// copy constructor
  Page(Page src) {
    // Links are shared with the source, while the window and ranges are copied. Name, text and
    // state are not taken over.
    path = src.path;
    info = src.info;
    links = src.links;
    modeFlags = src.modeFlags;
    if (src.window != null) {
      window = new Rectangle(src.window);
    }
    if (src.rangeX != null) {
      rangeX = new AnimatedRange(src.rangeX);
    }
    if (src.rangeY != null) {
      rangeY = new AnimatedRange(src.rangeY);
    }
    if (src.rangeF != null) {
      rangeF = new AnimatedRange(src.rangeF);
    }
  }
  Page() {
  }

// set enumeration
  static Page first() {
    // Needs a non-null table; the filter is reset so first returns the first page whatever its
    // flags.
    filter = 0;
    portEnumerator = ports.elements();
    current = next();
    return current;
  }
// ranged list
  Link firstLink() {
    if (links == null) {
      return null;
    }
    // The link cursor is static as well, shared by every page.
    linkEnumerator = links.elements();
    currentLink = nextLink();
    return currentLink;
  }

  void enableLinked() {
    for (Link link = firstLink(); hasLink(); link = nextLink()) {
      if (link.path == null) {
        continue;
      }
      Page target = (Page) ports.get(link.path);
      // Scene pages are never activated this way.
      if (target != null && target.state != KIND_SCENE) {
        target.active = true;
      }
    }
  }

  void setActive(boolean state) {
    active = state;
    screen.modeFlags = modeFlags;
  }

// promote all visible pages
  static void enableUnsuppressed() {
    if (ports == null) {
      return;
    }
    for (Page p = first(); hasCurrent(); p = next()) {
      // Only image pages are enabled here.
      if (!p.suppressed && p.state == KIND_IMAGE) {
        p.active = true;
      }
    }
  }

  static Page next() {
    do {
      current = (portEnumerator.hasMoreElements() ?
                 (Page) portEnumerator.nextElement() : null);
    }
    // Filter 0 accepts every page, 1 only active pages, 2 only visible ones. The order comes from
    // the Hashtable and is not fixed.
    while (filter != 0 && current != null && (! (filter == 1 && current.isActive())) &&
           (! (filter == 2 && current.isVisible())));
    return current;
  }
// dispose/recycle contents
  void unload() {
    active = false;
    inView = false;
    // With cacheLevel 0 the content is dropped, otherwise it is kept for a later reload.
    if (view.cacheLevel == 0) {
      pixels = null;
      scene = null;
    }
  }

  static void markAllDirty() {
    if (ports == null) {
      return;
    }
    // Only visible pages are flagged.
    for (Page page = firstVisible(); hasCurrent(); page = next()) {
      page.dirty = true;
    }
  }

  // skip invisible pages
  static boolean seekVisible() {
    if (current == null) {
      return false;
    }
    while (hasCurrent() && !current.isVisible()) {
      next();
    }
    return hasCurrent() && current.isVisible();
  }

  // look up ports for position
  static Page pageAt(int x, int y, boolean press) {
    if (ports == null) {
      return null;
    }
    Page result = null;
    // check all pages
    for (Enumeration p = ports.elements(); p.hasMoreElements(); ) {
      Page page = (Page) p.nextElement();
      // Inactive pages, and suppressed pages not in view, cannot be hit.
      if (!page.active || (page.suppressed && !page.inView)) {
        continue;
      }
      // Every hit overwrites result, so the last hit in table order wins. A hit on an image page
      // puts it in view unless suppressed and feeds drags to its scroller, which adds x minus the
      // last x to its pending motion when the button is not freshly pressed.
      if (page.window.inside(x, y)) {
        if (page.pixels == null) {
          result = page;
        }
        else {
          if (!page.suppressed) {
            page.inView = true;
          }
          if (page.scroller != null && view.dragging) {
            page.scroller.setPosition(x, y, press);
          }
          result = page;
        }
      }
    }
    return result;
  }

// connect all ranged areas
  void resolveLinks() {
    for (Link link = firstLink(); hasLink(); link = nextLink()) {
      if (link.area != null) {
        // The area becomes a scene node once; clearing it stops a later load from adding a second
        // node.
        link.id = scene.addLinkNode(link.area);
        link.area = null;
      }
      if (link.id != null) {
        link.sprite = scene.findNodeByName(link.id);
        if (link.sprite != null) {
          // The callback lets pickLink return this link from the picked node.
          link.sprite.setCallback(link);
        }
      }
    }
  }

  void checkTarget(Page target) {
    if (target != null && keyframes == null) {
      return;
    }
  }

  // transition the displayed range
  void animate() {
    if (keyframes != null) {
      // Eases in by squaring the progress taken before the step; with step 0.05 the call where
      // progress is 0.5 gives t = 0.25. When t reaches 1 the end rectangle itself becomes the
      // window and the animation stops.
      float t = progress;
      progress += step;
      t *= t;
      if (t < 1) {
        window.x = (int) (keyframes[0].x * (1 - t) + keyframes[1].x * t);
        window.y = (int) (keyframes[0].y * (1 - t) + keyframes[1].y * t);
        window.width = (int) (keyframes[0].width * (1 - t) +
                              keyframes[1].width * t);
        window.height = (int) (keyframes[0].height * (1 - t) +
                               keyframes[1].height * t);
      }
      else {
        window = keyframes[1];
        keyframes = null;
      }
    }
  }
  Link pickLink() {
    if ( (!isVisible()) || links == null || links.isEmpty()) {
      return null;
    }
    if (scene != null && scene.pickedNode != null) {
      return scene.pickedNode.callback;
    }
    else {
      // Without a picked node the first link in table order is returned.
      return (Link) (links.elements().nextElement());
    }
  }
  boolean isActive() {
    return active;
  }
}
