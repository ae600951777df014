/*
 * Opens a date picker when the expiry row is tapped, and passes itself to the picker's listener so
 * the chosen date reaches both the activity's user and the given label.
 */
package com.syvitor.smarthome.common.ui.menu;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.TextView;

class ExpireDateClickListener implements View.OnClickListener{
    final UserPermissionActivity activity;
    final TextView expireText;

    ExpireDateClickListener(UserPermissionActivity activity, TextView expireText) {
        this.activity = activity;
        this.expireText = expireText;
    }

    @Override
    public void onClick(View v) {
        DatePickerDialog dialog = new DatePickerDialog(activity);
        dialog.setOnDateSetListener(new ExpireDateSetListener(this));
        dialog.show();
    }
}
