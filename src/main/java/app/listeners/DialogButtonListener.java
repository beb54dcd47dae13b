package app.listeners;

import android.content.DialogInterface;

import net.tornevan.teatime.main.MainFragment;
import net.tornevan.teatime.timer.TimerActivity;
import net.tornevan.teatime.timer.TimerSettings;

/**
 * Three shared instances, one per caller. Any index other than 0 or 1 falls through to the
 * TimerSettings branch.
 */
public final class DialogButtonListener implements DialogInterface.OnClickListener {
    public static final DialogButtonListener mainFragmentListener = new DialogButtonListener(0);
    public static final DialogButtonListener timerActivityListener = new DialogButtonListener(1);
    public static final DialogButtonListener timerSettingsListener = new DialogButtonListener(2);
    public final int index;

    public DialogButtonListener(int index) {
        this.index = index;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Only reads a constant, so every button just lets the dialog close.
        switch (index) {
            case 0 -> {
                int i = MainFragment.DEFAULT_VALUE;
            }
            case 1 -> {
                int i = TimerActivity.noResultCode;
            }
            default -> {
                int i = TimerSettings.noResultCodeUnused;
            }
        }
    }
}
