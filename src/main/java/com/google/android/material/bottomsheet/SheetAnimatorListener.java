/*
 * Drives the bottom sheet's shape morph from a ValueAnimator, reading the behavior's drawable anew
 * on each frame.
 */
package com.google.android.material.bottomsheet;

import android.animation.ValueAnimator;

import com.google.android.material.shape.MaterialShapeDrawable;

// Forwards each animated value to the behavior's shape drawable, if it has one
public class SheetAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
    public final BottomSheetBehavior behavior;

    public SheetAnimatorListener(BottomSheetBehavior behavior) {
        this.behavior = behavior;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The animator must produce float values; any other value type makes this cast throw a
        // ClassCastException.
        float value = (Float) animation.getAnimatedValue();
        // Fetched per frame rather than stored, so frames where the behavior has no drawable are
        // skipped.
        MaterialShapeDrawable shapeDrawable = behavior.getMaterialShapeDrawable();
        if (shapeDrawable != null) {
            shapeDrawable.setInterpolation(value);
        }
    }
}
