/*
 * Preference that lets the user pick a color in a dialog holding a ColorPicker and stores the
 * result as an int. onSetInitialValue loads the stored value and onCreateDialogView builds the
 * picker. onBindDialogView then pushes the value into the picker, and onDialogClosed saves the
 * picker's color when the dialog is confirmed.
 */
package com.syvitor.smarthome.device.views.picker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

@SuppressWarnings({ "SpellCheckingInspection", "unused" })
public class ColorPickerPreference extends DialogPreference {
    private ColorPicker picker;
    private int value;

    protected void onBindDialogView(View view){

        super.onBindDialogView(view);
        this.picker.setColor(this.value);
    }

    protected View onCreateDialogView() {
        ViewGroup parent = new RelativeLayout(this.getContext());
        // -1 is MATCH_PARENT for both dimensions and rule 13 is CENTER_IN_PARENT, so the picker
        // fills the layout and is centered in it.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
        params.addRule(13);
        this.picker = new ColorPicker(this.getContext());
        // Giving the picker an id lets its saved state be restored.
        this.picker.setId(1);
        parent.addView(this.picker, params);
        return parent;
    }

    protected void onDialogClosed(boolean positiveResult) {
        // The value changes only when the dialog is confirmed, persistence is enabled and the
        // change listener accepts the color. Otherwise value keeps its previous color.
        if (positiveResult && this.shouldPersist() && this.callChangeListener(this.picker.getColor())) {
            this.persistInt(this.value = this.picker.getColor());
        }
    }

    protected Object onGetDefaultValue(TypedArray a, int index) {
        // -1 read as an ARGB int is opaque white; it is used when no default is given.
        return a.getInt(index, -1);
    }

    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        builder.setTitle(null);
    }

    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        this.value = restoreValue ? this.getPersistedInt(-1) : ((Integer) defaultValue).intValue();
    }

    protected ColorPickerPreference() {
        super(null);
    }

    public ColorPickerPreference(Context context) {
        super(context, null);
    }

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
