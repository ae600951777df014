/*
 * Writes the picked date into the activity's user as yyyy-MM-dd, then shows the stored value in
 * the label.
 */
package com.syvitor.smarthome.common.ui.menu;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.Locale;

class ExpireDateSetListener implements DatePickerDialog.OnDateSetListener{
    final ExpireDateClickListener clickListener;

    ExpireDateSetListener(ExpireDateClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // DatePicker months run 0 to 11, so one is added, and %02d pads to two digits; month 0
        // with day 5 gives "01" and "05".
        String sMonth = String.format(Locale.CHINA,"%02d",month+1);
        String sDay = String.format(Locale.CHINA,"%02d",dayOfMonth);
        clickListener.activity.user.setExpireTime(year + "-" + sMonth + "-" + sDay);
        clickListener.expireText.setText(clickListener.activity.user.getExpireTime());
    }
}
