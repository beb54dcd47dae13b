package bottomsheet;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import k0.g_2;

// Sets the target state on the BottomSheetBehavior when performed
public class SheetStateSetter implements g_2 {
    public final BottomSheetBehavior behavior;
    public final int state;

    public SheetStateSetter(BottomSheetBehavior behavior, int state) {
        this.behavior = behavior;
        this.state = state;
    }

    /**
     * The item argument is ignored; the same fixed state is applied on every call.
     */
    @Override
    public boolean a(View view, g_2.a_2 sheetItem) {
        behavior.B(state);
        // Returning true reports the action as handled.
        return true;
    }
}
