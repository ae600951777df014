/*
 * Checks the app's shared dialogs on a bare Activity: the permission-settings prompt, the privacy
 * links, the input dialog's empty check, the interval wheel and the calendar range. Each dialog's
 * listener appends what it reports to results, so one list equality covers both values and their
 * order. shown idles the main looper and looks views up in the latest dialog.
 */
package com.syvitor.smarthome.common.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syvitor.smarthome.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.util.PermissionUtils;

@RunWith(RobolectricTestRunner.class)
public class CommonViewsTest {

    private Activity activity;
    /**
     * Both the dialog listeners and the tests append here. JUnit creates a new instance for each
     * test, so the list starts empty every time.
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
    }

    /**
     * Idles first, so a dialog whose showing was posted is already the newest; every lookup goes
     * to whichever dialog was shown last.
     */
    private View shown(int id) {
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void permissionDialogOpensTheAppSettingsOnlyOnConfirm() {
        PermissionUtils.showPermissionSettingDialog(activity, "相机");
        assertEquals("您需要在设置中打开权限(相机)", ((TextView) shown(R.id.tv_permission_msg)).getText().toString());
        shown(R.id.tv_permission_cancel).performClick();
        // Cancel must close the prompt without starting anything.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A second prompt is shown because the first was closed by cancel.
        PermissionUtils.showPermissionSettingDialog(activity, "相机");
        shown(R.id.tv_permission_confirm).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen is opened for this app's own package through a package: URI.
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }

    @Test
    public void privacyDialogLinksTheAgreementAndPolicyTitles() {
        PrivacyDialog dialog = new PrivacyDialog(activity);
        dialog.setListener(results::add);
        dialog.show();
        Spanned text = (Spanned) ((TextView) shown(R.id.tv_privacy_msg)).getText();
        // Offsets 55 and 62 fall inside the two linked titles. Each link's text is recorded and
        // then clicked, so the listener's code follows the title in results: 1 and 2 for the
        // links, then 4 for confirm.
        for (int start : new int[] {55, 62}) {
            ClickableSpan[] links = text.getSpans(start, start + 1, ClickableSpan.class);
            results.add(text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
            links[0].onClick(null);
        }
        shown(R.id.tv_privacy_confirm).performClick();
        assertEquals(List.of("《用户协议》", 1, "《隐私政策》", 2, 4), results);
    }

    @Test
    public void inputDialogKeepsAskingUntilTextIsGiven() {
        InputDialog dialog = new InputDialog(activity);
        dialog.setHint("请输入标签");
        dialog.setListener(results::add);
        dialog.show();
        EditText input = (EditText) shown(R.id.et_input);
        input.setText("   ");
        shown(R.id.tv_input_confirm).performClick();
        assertEquals("请输入标签", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        input.setText(" 起床 ");
        shown(R.id.tv_input_confirm).performClick();
        assertEquals(List.of("起床"), results);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void intervalPickerReportsTheWheelsAsTurned() {
        IntervalTimePickerDialog dialog = new IntervalTimePickerDialog(activity);
        dialog.setInitialValues(3, 7, 59);
        dialog.setListener((interval, hour, minute) -> results.addAll(List.of(interval, hour, minute)));
        dialog.show();
        View minutes = shown(R.id.wv_minute);
        // The wheel is taken to show five rows, so a fifth of its height is one row.
        float step = minutes.getHeight() / 5f;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // DOWN lands at three rows down, MOVE and UP at two, a drag of exactly one row upward.
            float y = action == MotionEvent.ACTION_DOWN ? 3 * step : 2 * step;
            minutes.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
        }
        shown(R.id.tv_interval_confirm).performClick();
        assertEquals(List.of(3, 7, 0), results);
    }

    @Test
    public void calendarDialogReportsTheRangeBetweenTwoTaps() {
        CalendarDialog dialog = new CalendarDialog(activity);
        dialog.setListener(results::add);
        dialog.show();
        // this month's and next month's days: on a month's last day the next day is in the next month
        ListView months = (ListView) shown(R.id.calendar);
        List<View> days = new ArrayList<>();
        for (int month = 0; month < 2; month++) {
            // Month rows come straight from the adapter's getView with no layout pass; the test
            // relies on the first two clickable cells being today and the next day.
            clickable((ViewGroup) months.getAdapter().getView(month, null, months), days);
        }
        days.get(0).performClick();
        days.get(1).performClick();
        shown(R.id.submit).performClick();
        Calendar day = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String from = format.format(day.getTime());
        day.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(List.of(from + "~" + format.format(day.getTime())), results);
    }

    /**
     * Depth-first walk in child order that collects each view with a click listener and does not
     * descend into it, so clickables nested inside a clickable are skipped.
     */
    private static void clickable(ViewGroup group, List<View> found) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.hasOnClickListeners()) {
                found.add(child);
            } else if (child instanceof ViewGroup) {
                clickable((ViewGroup) child, found);
            }
        }
    }
}
