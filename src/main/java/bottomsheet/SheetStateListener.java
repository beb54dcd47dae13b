/*
 * Base for window-inset listeners that carry a bottom sheet behavior and an enabled flag, leaving
 * the inset callback itself to subclasses.
 */
package bottomsheet;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import com.google.android.material.internal.ViewUtils;

public abstract class SheetStateListener implements ViewUtils.OnApplyWindowInsetsListener {
    public final BottomSheetBehavior behavior;
    public final boolean enabled;

    public SheetStateListener(BottomSheetBehavior behavior, boolean enabled) {
        this.behavior = behavior;
        this.enabled = enabled;
    }

}
