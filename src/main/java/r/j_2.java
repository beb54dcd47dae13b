package r;

import java.util.ArrayList;

/**
 * Widget holding a list of child widgets
 */
public class j_2 extends d_2 {
  public ArrayList<d_2> r0 = new ArrayList<>();

  /**
   * Reset the list of widget we contain
   */
  @Override
  public void F() {
    // Children are cleared before the base reset.
    r0.clear();
    super.F();
  }

  @Override
  public void H(p.c cache) {
    // The cache goes to this widget first, then to each child.
    super.H(cache);
    int count = r0.size();
    // Count is read once, so the list must not change during the loop.
    for (int i = 0; i < count; i++) {
      d_2 widget = r0.get(i);
      widget.H(cache);
    }
  }

  /**
   * Calls V() on every child that is itself a group
   */
  public void V() {
    if (r0 == null) {
      return;
    }
    int count = r0.size();
    for (int i = 0; i < count; i++) {
      d_2 widget = r0.get(i);
      if (widget instanceof j_2) {
        ((j_2) widget).V();
      }
    }
  }
}
