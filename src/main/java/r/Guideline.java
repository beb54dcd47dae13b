package r;

import androidx.constraintlayout.core.ArrayRow;
import androidx.constraintlayout.core.LinearSystem;
import androidx.constraintlayout.core.SolverVariable;
import androidx.constraintlayout.core.widgets.ConstraintAnchor;
import androidx.constraintlayout.core.widgets.ConstraintWidget;
import androidx.constraintlayout.core.widgets.ConstraintWidgetContainer;

/**
 * mRelativePercent, mRelativeBegin and mRelativeEnd use -1 to mean unset. A VERTICAL guideline uses
 * anchor mLeft and the left/right sides, and a HORIZONTAL one uses mTop and top/bottom.
 */
public class Guideline extends ConstraintWidget {

  public float mRelativePercent = -1.0F;
  public int mRelativeBegin = -1;
  public int mRelativeEnd = -1;

  public Guideline() {
    // mAnchor is already mTop here, because field initializers run before the constructor body.
    mOrientation = HORIZONTAL;
    mAnchors.clear();
    mAnchors.add(mAnchor);
    int len = mListAnchors.length;
    // Every slot of mListAnchors points at the single anchor mAnchor.
    for (int i = 0; i < len; i++) {
      mListAnchors[i] = mAnchor;
    }
  }

  public ConstraintAnchor mAnchor = mTop;
  public int mOrientation;
  public boolean mResolved;

  @Override
  public boolean isResolvedHorizontally() {
    return mResolved;
  }

  @Override
  public boolean isResolvedVertically() {
    return mResolved;
  }

  @Override
  public void updateFromSolver(LinearSystem system, boolean optimize) {
    if (mParent == null) {
      return;
    }
    int position = system.getObjectVariableValue(mAnchor);
    // VERTICAL writes the solved position to mX and takes the parent's height. HORIZONTAL writes it
    // to mY and takes the parent's width.
    if (mOrientation == VERTICAL) {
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
   * Fixes the anchor at value. addToSolver() applies it once and then clears mResolved.
   */
  public void setFinalValue(int value) {
    mAnchor.setFinalValue(value);
    mResolved = true;
  }

  public void setOrientation(int mode) {
    // Same mode is a no-op, so mAnchors and mListAnchors are rebuilt only on a real change.
    if (this.mOrientation == mode) {
      return;
    }
    this.mOrientation = mode;
    mAnchors.clear();
    if (this.mOrientation == VERTICAL) {
      mAnchor = mLeft;
    } else {
      mAnchor = mTop;
    }
    mAnchors.add(mAnchor);
    int len = mListAnchors.length;
    for (int i = 0; i < len; i++) {
      mListAnchors[i] = mAnchor;
    }
  }

  @Override
  public ConstraintAnchor getAnchor(ConstraintAnchor.Type anchorType) {
    // Only the sides matching the current mode return mAnchor. All other anchor types get null.
    switch (anchorType) {
      case LEFT:
      case RIGHT: {
        if (mOrientation == VERTICAL) {
          return mAnchor;
        }
      }
      break;
      case TOP:
      case BOTTOM: {
        if (mOrientation == HORIZONTAL) {
          return mAnchor;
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
    if (mOrientation == HORIZONTAL) {
      left = container.getAnchor(ConstraintAnchor.Type.TOP);
      right = container.getAnchor(ConstraintAnchor.Type.BOTTOM);
      parentWrapWidth = false;
      if (mParent != null && mParent.mListDimensionBehaviors[1] == DimensionBehaviour.WRAP_CONTENT) {
        parentWrapWidth = true;
      }
    }
    // A fixed value wins over mRelativeBegin, then mRelativeEnd, then mRelativePercent.
    if (mResolved && mAnchor.hasFinalValue()) {
      SolverVariable solverVariable = system.createObjectVariable(mAnchor);
      system.addEquality(solverVariable, mAnchor.getFinalValue());
      if (mRelativeBegin != -1) {
        if (parentWrapWidth) {
          SolverVariable right_b = system.createObjectVariable(right);
          system.addGreaterThan(right_b, solverVariable, 0, SolverVariable.STRENGTH_EQUALITY);
        }
      } else if (mRelativeEnd != -1) {
        if (parentWrapWidth) {
          SolverVariable right_b = system.createObjectVariable(right);
          SolverVariable left_b = system.createObjectVariable(left);
          system.addGreaterThan(solverVariable, left_b, 0, SolverVariable.STRENGTH_EQUALITY);
          system.addGreaterThan(right_b, solverVariable, 0, SolverVariable.STRENGTH_EQUALITY);
        }
      }
      mResolved = false;
    } else if (mRelativeBegin != -1) {
      SolverVariable solverVariable = system.createObjectVariable(mAnchor);
      SolverVariable parent_left = system.createObjectVariable(left);
      system.addEquality(solverVariable, parent_left, mRelativeBegin, SolverVariable.STRENGTH_FIXED);
      if (parentWrapWidth) {
        SolverVariable right_b = system.createObjectVariable(right);
        system.addGreaterThan(right_b, solverVariable, 0, SolverVariable.STRENGTH_EQUALITY);
      }
    } else if (mRelativeEnd != -1) {
      SolverVariable solverVariable = system.createObjectVariable(mAnchor);
      SolverVariable right_b = system.createObjectVariable(right);
      // mRelativeEnd is an offset back from the right/bottom edge, hence the negation.
      system.addEquality(solverVariable, right_b, -mRelativeEnd, SolverVariable.STRENGTH_FIXED);
      if (parentWrapWidth) {
        SolverVariable left_b = system.createObjectVariable(left);
        system.addGreaterThan(solverVariable, left_b, 0, SolverVariable.STRENGTH_EQUALITY);
        system.addGreaterThan(right_b, solverVariable, 0, SolverVariable.STRENGTH_EQUALITY);
      }
    } else if (mRelativePercent != -1.0F) {
      SolverVariable solverVariable = system.createObjectVariable(mAnchor);
      SolverVariable right_b = system.createObjectVariable(right);
      float percent = mRelativePercent;
      ArrayRow row = system.createRow();
      row.variables.put(solverVariable, -1.0F);
      row.variables.put(right_b, percent);
      // Row: -var + percent*right = 0, so var = percent*right. For example, 0.25 with right at 800
      // gives 200.
      system.addConstraint(row);
    }
  }
}
