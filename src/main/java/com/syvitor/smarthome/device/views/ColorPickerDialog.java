/*
 * Dialog that edits a color's hue and saturation through two number fields and a ColorPicker
 * wheel, with all three working on one shared hsv array. setColor must be called before the dialog
 * is first shown, because onCreate converts the color into that array only once. An edit in either
 * field clamps the value, writes it into the array, redraws the picker and notifies the listener.
 * A touch on the wheel writes into the same array, refreshes the fields and notifies the listener
 * as well.
 */
package com.syvitor.smarthome.device.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.syvitor.smarthome.R;
import com.syvitor.smarthome.device.views.picker.ColorPicker;

public class ColorPickerDialog extends Dialog {
    private OnColorChangedListener listener;
    private int color;

    public ColorPickerDialog(Context context) {
        super(context, R.style.dialog);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_color_picker);
        final EditText hueEdit = (EditText) findViewById(R.id.hue_edit);
        final EditText satEdit = (EditText) findViewById(R.id.sat_edit);
        final ColorPicker picker = (ColorPicker) findViewById(R.id.color_picker);
        final float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // The fields are filled before the watchers are attached, so this initial text reaches
        // neither the picker nor the listener.
        hueEdit.setText((int) hsv[0] + "");
        satEdit.setText((int) (hsv[1] * 100) + "");
        hueEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (hueEdit.getText() == null || hueEdit.getText().toString().length() == 0) {
                    return;
                }
                // Text that is not an integer, such as a lone "-", makes parseInt throw and is
                // ignored.
                int hue;
                try {
                    hue = Integer.parseInt(hueEdit.getText().toString());
                } catch (NumberFormatException e) {
                    return;
                }
                // Setting "360" or "0" here runs this watcher again with the clamped text, which
                // then takes the in-range branch. For example, typing 400 ends with hue 360.
                if (hue > 360) {
                    hueEdit.setText("360");
                    hsv[0] = 360;
                } else if (hue < 0) {
                    hueEdit.setText("0");
                    hsv[0] = 0;
                } else {
                    hsv[0] = hue;
                }
                picker.updateColor(hsv);
                if (listener != null) {
                    listener.onColorChanged(hsv);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        satEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (satEdit.getText() == null || satEdit.getText().toString().length() == 0) {
                    return;
                }
                int satInt;
                try {
                    satInt = Integer.parseInt(satEdit.getText().toString());
                } catch (NumberFormatException e) {
                    return;
                }
                if (satInt > 100) {
                    satEdit.setText("100");
                    hsv[1] = 1;
                } else if (satInt < 0) {
                    satEdit.setText("0");
                    hsv[1] = 0;
                } else {
                    // The field holds a percent, so 45 becomes 0.45.
                    hsv[1] = satInt * 1.0f / 100;
                }
                picker.updateColor(hsv);
                if (listener != null) {
                    listener.onColorChanged(hsv);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        picker.setOnColorSelectedListener(new ColorPicker.OnColorSelectedListener() {
            @Override
            public void onColorSelected(float[] hsv) {
                hueEdit.setText((int) hsv[0] + "");
                satEdit.setText((int) (hsv[1] * 100) + "");
                if (listener != null) {
                    listener.onColorChanged(hsv);
                }
            }
        });
        // Handing the picker the dialog's own array makes its touch updates land in the array the
        // watchers edit. Later updateColor calls pass that same array back to the picker.
        picker.setColor(hsv);
    }

    /**
     * Receivers get the shared, live array rather than a copy, so its contents change with later
     * edits.
     */
    public interface OnColorChangedListener {
        void onColorChanged(float[] hsv);
    }
}
