/*
 * Stand-in for the colour picker library's ColorPreference, which no registry serves: a dialog
 * preference that keeps one ARGB colour as an int under its key. Its dialog is
 * colorui.ColorPickerDialogFragment.
 */
package com.rarepebble.colorpicker;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

public class ColorPreference extends DialogPreference {
    private int color;

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        persistInt(color);
        notifyChanged();
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        color = getPersistedInt(defaultValue == null ? 0 : (Integer) defaultValue);
    }
}
