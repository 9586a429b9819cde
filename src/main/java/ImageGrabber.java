import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Hashtable;

/**
 * Simplified image retrieval. Assumes an RGB Image; allows scaling the input.
 */

class ImageGrabber implements ImageConsumer {
  static ADGview view;

  private Image image;
  private ImageProducer producer;
  private boolean started;
  private int flags;
  // scaling factors
  private int xScale = 1;
  private int yScale = 1;
  // grabbed pixels and image size
  public int[] pixels;
  public Dimension size;
  // completion flag aloowing other threads synchronize on the consumer
  public boolean complete = false;

  // stop production
  public synchronized void stop() {
    if (complete == false) {
      imageComplete(ImageConsumer.IMAGEABORTED);
    }
  }
  public void setHints(int hints) {
  }
// create and initialize
  public ImageGrabber(Image image) {
    flags = 0;
    // Only the producer is kept; the Image itself is not stored, so production can be restarted
    // through this consumer alone.
    this.producer = image.getSource();
  }

// start and wait until completed
  public synchronized boolean load() {
    if (complete) {
      return true;
    }
    start();
    try {
      // Polls once a second so a missed notify cannot hang the caller; an interrupted wait falls
      // through and returns false.
      while (complete == false) {
        wait(1000L);
      }
      return true;
    }
    catch (Exception e) {
    }
    return false;
  }

// grab bytes, skipping columns when scaling
  public void setPixels(int x, int y, int w, int h, ColorModel model,
      byte pix[], int off, int scansize) {
    // Columns are skipped by xScale; rows lie the stored image's width apart. Row index j is not
    // divided by yScale here.
    w /= xScale;
    int x2 = x + w;
    int y2 = y + h;
    int p = off;
    for (int j = y; j < y2; j++) {
      int i = p;
      for (int k = x; k < x2; k++) {
        // Byte pixels are indices into the color model, masked to 0..255 so negative bytes map to
        // high indices.
        pixels[j * size.width + k] = model.getRGB( ((int) pix[i] & 0xFF));
        i += xScale;
      }
      // Skips yScale source rows per stored row, for example yScale 2 reads every other scanline.
      p += scansize * yScale;
    }
  }

// grab ints, and scale if necessary
  public void setPixels(int x, int y, int wi, int hi, ColorModel model,
                        int[] pix, int off, int scansize) {
    // Bounds are divided after adding, so a region starting at x=3, width 5, with xScale 2 covers
    // stored columns 1 to 3.
    int x2 = (x + wi) / xScale;
    int y2 = (y + hi) / yScale;
    x /= xScale;
    y /= yScale;
    wi /= xScale;
    int p = off;
    for (int j = y; j < y2; j++) {
      int i = p;
      int jj = j * size.width;
      for (int k = x; k < x2; k++) {
        pixels[jj + k] = model.getRGB( (pix[i]));
        i += xScale;
      }
      p += scansize * yScale;
    }
  }

  public synchronized void start() {
    if (complete == true) {
      return;
    }
    // Production is only requested once; later calls just mark the grabber as started.
    if (started == false) {
      producer.startProduction(this);
    }
    started = true;
  }

// set image props and size pixel array
  public synchronized void setDimensions(int w, int h) {
    size = new Dimension(w, h);
    try {
      // The extra w+1 entries leave room for the shadow pass in Page.load, which writes one pixel
      // right and one row below each lit pixel.
      pixels = new int[w * h + w + 1];
    }
    catch (OutOfMemoryError e) {
      System.out.println("XImage: Can't create image " + w + "*" + h);
      pixels = null;
    }
    if (pixels == null) {
      // On allocation failure the longer side is halved and the scale doubled, repeating until it
      // fits or a side reaches zero, which leaves pixels null.
      if (w > h) {
        xScale *= 2;
        w /= 2;
        if (w == 0) {
          return;
        }
      }
      else {
        yScale *= 2;
        h /= 2;
        if (h == 0) {
          return;
        }
      }
      System.out.println("XImage: new image size " + w + "*" + h);
      setDimensions(w, h);
    }
  }

  public void setProperties(Hashtable props) {
  }

// retrieve the sise
  public synchronized Dimension getSize() {
    start();
    try {
      // Returns once dimensions arrive or production ends; if it ends without dimensions the
      // result is null.
      while (size == null && complete == false) {
        wait(100L);
      }
    }
    catch (Exception e) {
      return null;
    }
    if (size == null) {
      return null;
    }
    // A copy is returned so callers cannot change the stored size.
    return new Dimension(size);
  }

  public synchronized void imageComplete(int status) {
    // Set before notifyAll so threads waiting in load or getSize see completion when they wake.
    complete = true;
    producer.removeConsumer(this);
    notifyAll();
  }

  public void setColorModel(ColorModel model) {
  }
}
