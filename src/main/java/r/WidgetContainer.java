package r;

import androidx.constraintlayout.core.Cache;
import androidx.constraintlayout.core.widgets.ConstraintWidget;

import java.util.ArrayList;

/**
 * Widget holding a list of child widgets
 */
public class WidgetContainer extends ConstraintWidget {
  public ArrayList<ConstraintWidget> mChildren = new ArrayList<>();

  /**
   * Reset the list of widget we contain
   */
  @Override
  public void reset() {
    // Children are cleared before the base reset.
    mChildren.clear();
    super.reset();
  }

  @Override
  public void resetSolverVariables(Cache cache) {
    // The cache goes to this widget first, then to each child.
    super.resetSolverVariables(cache);
    int count = mChildren.size();
    // Count is read once, so the list must not change during the loop.
    for (int i = 0; i < count; i++) {
      ConstraintWidget widget = mChildren.get(i);
      widget.resetSolverVariables(cache);
    }
  }

  /**
   * Calls layout() on every child that is itself a group
   */
  public void layout() {
    if (mChildren == null) {
      return;
    }
    int count = mChildren.size();
    for (int i = 0; i < count; i++) {
      ConstraintWidget widget = mChildren.get(i);
      if (widget instanceof WidgetContainer) {
        ((WidgetContainer) widget).layout();
      }
    }
  }
}
