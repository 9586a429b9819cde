/**
 * Convert mouse motion to index changes.
 */
class Spinner {
  static ADGview view;

  String send;
  float scale = 1.0f;
  float pending = 0;
  float offset = 0;
  boolean changed = true;
  int lastPos = -1;
  int lastIndex = -1, count;
  int index = 0;

  // update index or send message
  int apply() {
    int oldIndex = index;
    if (pending > 0) {
      // Wraps around, with count set one above the frame count so index runs 0..n inclusive.
      index = (index + count + 1) % count;
    }
    if (pending < 0) {
      index = (index + count - 1) % count;
    }
    if (pending != 0 && send != null) {
      // Motion is forwarded as a message scaled by scale; pending is cleared either way.
      view.Message(send, pending * scale);
    }
    pending = 0;
    changed = (oldIndex != index);
    return index;
  }
  int getIndex() {
    return index;
  }

  void setCount(int n) {
    // One more than the frame count, so the last frame index is still reachable.
    count = n + 1;
  }
  // convert mouse motion to index increments
  void setPosition(int x, int y, boolean press) {
    if (!press) {
      // Motion only accumulates while dragging without a press; a press just records the start
      // position.
      pending += (x - lastPos);
    }
    lastPos = x;
  }
}
