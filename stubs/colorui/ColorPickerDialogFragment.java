/*
 * Stand-in for the colour picker library's dialog, which no registry serves. It reads its
 * ColorPreference from the argument "key" (through the target fragment), shows the colour as
 * #AARRGGBB for the user to change, and stores the new colour when the dialog is confirmed.
 */
package colorui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;

import androidx.preference.PreferenceDialogFragmentCompat;

import com.rarepebble.colorpicker.ColorPreference;

public class ColorPickerDialogFragment extends PreferenceDialogFragmentCompat {
    private EditText colorText;

    @Override
    protected View onCreateDialogView(Context context) {
        colorText = new EditText(context);
        colorText.setText(String.format("#%08X", ((ColorPreference) getPreference()).getColor()));
        return colorText;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (!positiveResult) {
            return;
        }
        int color;
        try {
            color = Color.parseColor(colorText.getText().toString().trim());
        } catch (IllegalArgumentException e) {
            return;
        }
        ColorPreference preference = (ColorPreference) getPreference();
        if (preference.callChangeListener(color)) {
            preference.setColor(color);
        }
    }
}
