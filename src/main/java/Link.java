import java.applet.AudioClip;
import java.awt.Rectangle;

/**
 * Represents an application hypertext link.
 */

class Link {
  /**
   * Shared empty instance for callers that need a link without a target.
   */
  static Link defaultLink = new Link();
  // target path
  String path;
  // target frame
  String target;
  // area node id
  String id;
  // interval to monito
  AnimatedRange range;
  // 2D rectangle
  Rectangle area;
  // frame to <B>jump</B> to
  int frame;
  //segment used to store the
  //area derived by the node id
  Segment sprite;
  // sound to play when the frame is cued
  AudioClip sound;

  public String toString() {
    return "Link " + path;
  }
// copy constructor
  Link(Link link) {
    path = link.path;
    range = link.range;
    id = link.id;
    frame = link.frame;
    area = link.area;
    target = link.target;
    sprite = link.sprite;
    sound = link.sound;
  }
  Link() {
  }
}
