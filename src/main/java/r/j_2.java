package r;

import androidx.constraintlayout.core.Cache;
import androidx.constraintlayout.core.widgets.ConstraintWidget;

import java.util.ArrayList;

/**
 * Widget holding a list of child widgets
 */
public class j_2 extends ConstraintWidget {
  public ArrayList<ConstraintWidget> r0 = new ArrayList<>();

  /**
   * Reset the list of widget we contain
   */
  @Override
  public void reset() {
    // Children are cleared before the base reset.
    r0.clear();
    super.reset();
  }

  @Override
  public void resetSolverVariables(Cache cache) {
    // The cache goes to this widget first, then to each child.
    super.resetSolverVariables(cache);
    int count = r0.size();
    // Count is read once, so the list must not change during the loop.
    for (int i = 0; i < count; i++) {
      ConstraintWidget widget = r0.get(i);
      widget.resetSolverVariables(cache);
    }
  }

  /**
   * Calls layout() on every child that is itself a group
   */
  public void layout() {
    if (r0 == null) {
      return;
    }
    int count = r0.size();
    for (int i = 0; i < count; i++) {
      ConstraintWidget widget = r0.get(i);
      if (widget instanceof j_2) {
        ((j_2) widget).layout();
      }
    }
  }
}
