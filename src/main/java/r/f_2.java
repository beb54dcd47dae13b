package r;

import androidx.constraintlayout.core.ArrayRow;
import androidx.constraintlayout.core.LinearSystem;
import androidx.constraintlayout.core.SolverVariable;
import androidx.constraintlayout.core.widgets.ConstraintAnchor;
import androidx.constraintlayout.core.widgets.ConstraintWidget;
import androidx.constraintlayout.core.widgets.ConstraintWidgetContainer;

/**
 * r0, s0 and t0 use -1 to mean unset. Mode v0 1 uses anchor mLeft and the left/right sides, and mode
 * 0 uses mTop and top/bottom.
 */
public class f_2 extends ConstraintWidget {

  public float r0 = -1.0F;
  public int s0 = -1;
  public int t0 = -1;

  public f_2() {
    // u0 is already mTop here, because field initializers run before the constructor body.
    v0 = 0;
    mAnchors.clear();
    mAnchors.add(u0);
    int len = mListAnchors.length;
    // Every slot of mListAnchors points at the single anchor u0.
    for (int i = 0; i < len; i++) {
      mListAnchors[i] = u0;
    }
  }

  public ConstraintAnchor u0 = mTop;
  public int v0;
  public boolean w0;

  @Override
  public boolean isResolvedHorizontally() {
    return w0;
  }

  @Override
  public boolean isResolvedVertically() {
    return w0;
  }

  @Override
  public void updateFromSolver(LinearSystem system, boolean optimize) {
    if (mParent == null) {
      return;
    }
    int position = system.getObjectVariableValue(u0);
    // Mode 1 writes the solved position to mX and takes the parent's height. Mode 0 writes it to mY
    // and takes the parent's width.
    if (v0 == 1) {
      mX = position;
      mY = 0;
      setHeight(mParent.getHeight());
      setWidth(0);
    } else {
      mX = 0;
      mY = position;
      setWidth(mParent.getWidth());
      setHeight(0);
    }
  }

  /**
   * Fixes the anchor at value. addToSolver() applies it once and then clears w0.
   */
  public void V(int value) {
    u0.setFinalValue(value);
    w0 = true;
  }

  public void W(int mode) {
    // Same mode is a no-op, so mAnchors and mListAnchors are rebuilt only on a real change.
    if (this.v0 == mode) {
      return;
    }
    this.v0 = mode;
    mAnchors.clear();
    if (this.v0 == 1) {
      u0 = mLeft;
    } else {
      u0 = mTop;
    }
    mAnchors.add(u0);
    int len = mListAnchors.length;
    for (int i = 0; i < len; i++) {
      mListAnchors[i] = u0;
    }
  }

  @Override
  public ConstraintAnchor getAnchor(ConstraintAnchor.Type anchorType) {
    // Only the sides matching the current mode return u0. All other anchor types get null.
    switch (anchorType.ordinal()) {
      case 1:
      case 3: {
        if (v0 == 1) {
          return u0;
        }
      }
      break;
      case 2:
      case 4: {
        if (v0 == 0) {
          return u0;
        }
      }
      break;
      default:
        break;
    }
    return null;
  }

  @Override
  public boolean allowedInBarrier() {
    return true;
  }

  @Override
  public void addToSolver(LinearSystem system, boolean simplify) {
    ConstraintWidget container = (ConstraintWidgetContainer) mParent;
    if (container == null) {
      return;
    }
    ConstraintAnchor left = container.getAnchor(ConstraintAnchor.Type.LEFT);
    ConstraintAnchor right = container.getAnchor(ConstraintAnchor.Type.RIGHT);
    boolean parentWrapWidth = false;
    if (mParent != null && mParent.mListDimensionBehaviors[0] == DimensionBehaviour.WRAP_CONTENT) {
      parentWrapWidth = true;
    }
    if (v0 == 0) {
      left = container.getAnchor(ConstraintAnchor.Type.TOP);
      right = container.getAnchor(ConstraintAnchor.Type.BOTTOM);
      parentWrapWidth = false;
      if (mParent != null && mParent.mListDimensionBehaviors[1] == DimensionBehaviour.WRAP_CONTENT) {
        parentWrapWidth = true;
      }
    }
    // A fixed value wins over s0, then t0, then r0.
    if (w0 && u0.hasFinalValue()) {
      SolverVariable solverVariable = system.createObjectVariable(u0);
      system.addEquality(solverVariable, u0.getFinalValue());
      if (s0 != -1) {
        if (parentWrapWidth) {
          SolverVariable right_b = system.createObjectVariable(right);
          system.addGreaterThan(right_b, solverVariable, 0, 5);
        }
      } else if (t0 != -1) {
        if (parentWrapWidth) {
          SolverVariable right_b = system.createObjectVariable(right);
          SolverVariable left_b = system.createObjectVariable(left);
          system.addGreaterThan(solverVariable, left_b, 0, 5);
          system.addGreaterThan(right_b, solverVariable, 0, 5);
        }
      }
      w0 = false;
    } else if (s0 != -1) {
      SolverVariable solverVariable = system.createObjectVariable(u0);
      SolverVariable parent_left = system.createObjectVariable(left);
      system.addEquality(solverVariable, parent_left, s0, 8);
      if (parentWrapWidth) {
        SolverVariable right_b = system.createObjectVariable(right);
        system.addGreaterThan(right_b, solverVariable, 0, 5);
      }
    } else if (t0 != -1) {
      SolverVariable solverVariable = system.createObjectVariable(u0);
      SolverVariable right_b = system.createObjectVariable(right);
      // t0 is an offset back from the right/bottom edge, hence the negation.
      system.addEquality(solverVariable, right_b, -t0, 8);
      if (parentWrapWidth) {
        SolverVariable left_b = system.createObjectVariable(left);
        system.addGreaterThan(solverVariable, left_b, 0, 5);
        system.addGreaterThan(right_b, solverVariable, 0, 5);
      }
    } else if (r0 != -1.0F) {
      SolverVariable solverVariable = system.createObjectVariable(u0);
      SolverVariable right_b = system.createObjectVariable(right);
      float percent = r0;
      ArrayRow row = system.createRow();
      row.variables.put(solverVariable, -1.0F);
      row.variables.put(right_b, percent);
      // Row: -var + percent*right = 0, so var = percent*right. For example, 0.25 with right at 800
      // gives 200.
      system.addConstraint(row);
    }
  }
}
