/*
 * Supplies a dialog button handler whose onClick does nothing at all; the static instances differ
 * only in the index each carries.
 */
package app.listeners;

import android.content.DialogInterface;

/**
 * Three shared instances, one per caller.
 */
public final class DialogButtonListener implements DialogInterface.OnClickListener {
    public static final DialogButtonListener mainFragmentListener = new DialogButtonListener(0);
    public static final DialogButtonListener timerActivityListener = new DialogButtonListener(1);
    public static final DialogButtonListener timerSettingsListener = new DialogButtonListener(2);
    /**
     * Set once by the constructor; onClick never reads it, so it only tells the instances apart.
     */
    public final int index;

    public DialogButtonListener(int index) {
        this.index = index;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Every button just lets the dialog close.
    }
}
