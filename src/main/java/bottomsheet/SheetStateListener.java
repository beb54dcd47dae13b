package bottomsheet;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import d2.t_2;

/**
 * Holds the behavior and an enabled flag; no callback is overridden here.
 */
public class SheetStateListener implements t_2.a_2 {
    public final BottomSheetBehavior behavior;
    public final boolean enabled;

    public SheetStateListener(BottomSheetBehavior behavior, boolean enabled) {
        this.behavior = behavior;
        this.enabled = enabled;
    }

}
