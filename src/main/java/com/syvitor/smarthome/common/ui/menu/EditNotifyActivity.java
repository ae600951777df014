/*
 * Android screen that edits one notification rule, a NotifyDevice passed in the launching intent,
 * whose settings live in the JSONObject notify.properties: time window, repeat interval, weekdays,
 * excluded dates, threshold value, delivery channels, contacts, voice settings and message text.
 * initPreferences must run before initViews and initData, because both read notify; initViews must
 * also finish first, since loadProperties writes into the view fields it assigns. Settings either
 * load straight from the intent or, when the message is empty, from a host query whose reply comes
 * back through operationReceiver. Picker and list listeners write into notify.properties as the
 * user edits; saving validates, copies text fields into the same object and sends it. The save
 * then waits for a broadcast reply or a 12-second timeout, and on success returns the updated
 * device as the activity result.
 */
package com.syvitor.smarthome.common.ui.menu;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.android.component.views.LoadingDialog;
import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.base.BaseActivity;
import com.syvitor.smarthome.common.views.CalendarDialog;
import com.syvitor.smarthome.common.views.IntervalTimePickerDialog;
import com.syvitor.smarthome.common.views.TimePickerDialog;
import com.syvitor.smarthome.device.bean.NotifyDevice;

import app.connect.ConnectionManager;
import app.connect.DeviceCommandSender;
import app.connect.DeviceRequestSender;

import app.model.Option;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.util.AppPreferences;
import app.util.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ui.adapter.OptionAdapter;
import app.ui.adapter.TextTagAdapter;
import app.ui.adapter.WeekAdapter;
import scene.WeekDay;

/**
 * Two paths reach the device host: DeviceRequestSender for the initial query and
 * DeviceCommandSender for the save. Replies to both arrive as one broadcast action, which
 * operationReceiver tells apart by cmdId.
 */
public class EditNotifyActivity extends BaseActivity {

    /**
     * Created during construction, so it posts to the thread that built the activity. It carries
     * the save timeout and the delayed finish after a successful save. Both onSaveResult and
     * onDestroy clear everything queued on it.
     */
    protected Handler handler = new Handler();

    /**
     * Read for "hostId" and "hostMacAddress", which identify the host that queries and saves go
     * to.
     */
    private SharedPreferences preferences;

    protected ConnectionManager dataManager;

    /**
     * Single working copy of the rule. Listeners mutate notify.properties in place, and saveNotify
     * sends this same object, so an edit reaches the host only if it was written into properties
     * before the save.
     */
    private NotifyDevice notify;

    private LinearLayout contentLayout;

    private TextView descriptionText;

    private Switch allDaySwitch;

    private LinearLayout timeSettingsLayout;

    private LinearLayout timeRangeLayout;

    private TextView startTimeText;

    private TextView endTimeText;

    private TextView intervalText;

    /**
     * Seven entries in the fixed order Sunday (0) to Saturday (6); list positions index straight
     * into this list.
     */
    private List<WeekDay> weekDays;

    private WeekAdapter weekAdapter;

    private TextView periodText;

    private LinearLayout detailLayout;

    private TextTagAdapter eliminateDateAdapter;

    /**
     * Backing list for eliminateDateAdapter. It is changed in place with clear, add and remove,
     * then the adapter is notified, so the list view shows the same entries.
     */
    private List<String> eliminateDates;

    private EditText valueEdit;

    private TextView valueNameText;

    private LinearLayout valueLayout;

    private TextView symbolText;

    /**
     * Four options in the fixed order DIALOG, E-MAIL, SMS, TTS. refreshNotifyTypes checks them by
     * index 0 to 3, so this order must not change.
     */
    private List<Option> notifyTypes;

    private OptionAdapter notifyTypeAdapter;

    private LinearLayout smsLayout;

    private LinearLayout emailLayout;

    private LinearLayout ttsLayout;

    private EditText mobileEdit1;

    private EditText mobileEdit2;

    private EditText emailEdit1;

    private EditText emailEdit2;

    private RadioButton maleRadio;

    private RadioButton femaleRadio;

    private EditText volumeEdit;

    private EditText messageEdit;

    private TextView notifyTypeText;

    private View eliminateDateLayout;

    /**
     * True from a successful send until a save reply, the timeout or a send failure. It blocks a
     * second send while one is pending and decides whether a data-less cmdId 21 broadcast belongs
     * to this screen.
     */
    private boolean saving = false;

    /**
     * Set once in initPreferences; when true the save button only shows a toast and sends nothing.
     */
    private boolean virtualExperience = false;

    @Override
    protected void initData(Bundle savedInstanceState) {
        // From API 33 on, runtime receivers must state whether they are exported;
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. The receiver is
        // registered before queryNotify so that the reply cannot arrive unheard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(operationReceiver, new IntentFilter("com.syvitor.smarthome.HOST_OPERATION"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(operationReceiver, new IntentFilter("com.syvitor.smarthome.HOST_OPERATION"));
        }
        // An empty "msg" is treated as incomplete data from the intent, so the full properties are
        // queried from the host and filled in when the cmdId 19 reply arrives. Otherwise the
        // intent's properties are shown at once.
        if (TextUtils.isEmpty(notify.properties.optString("msg"))) {
            queryNotify();
        }
        else{
            loadProperties();
        }
    }

    @Override
    protected void initPreferences(Bundle savedInstanceState) {
        preferences = AppPreferences.getPreferences(this);
        dataManager = ConnectionManager.getInstance();
        // The launching intent must carry a "notify" extra; the next line dereferences it with no
        // null check.
        this.notify = (NotifyDevice)getIntent().getSerializableExtra("notify");
        notify.toObject();

        // A stored hostId of 256 puts the screen in virtual mode, in which saving is refused.
        if (preferences.getInt("hostId", 0) == 256) {
            virtualExperience = true;
        }
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        TextView titleText = (TextView) findViewById(R.id.edit_notify_title_text);
        // Concatenating with "" turns the name into a String; a null name would display as "null".
        titleText.setText(notify.getName() + "");
        contentLayout = (LinearLayout)findViewById(R.id.edit_notify_content_layout);
        descriptionText = (TextView)findViewById(R.id.notify_description_text);
        messageEdit = (EditText) findViewById(R.id.notify_message_edit);

        // Each init step only finds views and attaches listeners. The listeners read fields such
        // as detailLayout and contentLayout when clicked, not when attached, so the order of these
        // calls does not matter to them.
        initTimeViews();
        initPeriodViews();
        initEliminateDates();
        initValueViews();
        initNotifyTypes();
        initMobileViews();
        initEmailViews();
        initTimbreViews();
        initSaveButton();
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_edit_notify);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(operationReceiver);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void initTimeViews() {
        final LinearLayout timeLayout = (LinearLayout) findViewById(R.id.notify_time_layout);
        final LinearLayout timeExpandedLayout = (LinearLayout) findViewById(R.id.notify_time_expanded_layout);
        final ImageView timeArrow = (ImageView) findViewById(R.id.notify_time_arrow_image);
        // Clicking the header toggles the expanded section and flips the arrow icon to match.
        timeLayout.setOnClickListener(view -> {
            if (timeExpandedLayout.getVisibility() == View.VISIBLE) {
                timeExpandedLayout.setVisibility(View.GONE);
                timeArrow.setImageResource(R.drawable.ic_arrow_down);
            }
            else {
                timeExpandedLayout.setVisibility(View.VISIBLE);
                timeArrow.setImageResource(R.drawable.ic_arrow_up);
            }
        });

        timeSettingsLayout = (LinearLayout) findViewById(R.id.notify_time_settings_layout);
        timeRangeLayout = (LinearLayout) findViewById(R.id.notify_time_range_layout);
        allDaySwitch = (Switch) findViewById(R.id.notify_all_day_switch);
        startTimeText = (TextView) findViewById(R.id.notify_start_time_text);
        endTimeText = (TextView) findViewById(R.id.notify_end_time_text);
        intervalText = (TextView) findViewById(R.id.notify_interval_time_text);

        // Turning all-day on clears start and end both on screen and in properties, and
        // loadTimeRange reads two empty values as all-day. Turning it off restores nothing; it
        // only shows the time settings again.
        allDaySwitch.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (checked) {
                timeSettingsLayout.setVisibility(View.GONE);
                startTimeText.setText("");
                endTimeText.setText("");
                try {
                    notify.properties.put("startTime", "");
                    notify.properties.put("endTime", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                timeSettingsLayout.setVisibility(View.VISIBLE);
            }
        });

        LinearLayout startTimeLayout = (LinearLayout) findViewById(R.id.notify_start_time_layout);
        LinearLayout endTimeLayout = (LinearLayout) findViewById(R.id.notify_end_time_layout);

        startTimeLayout.setOnClickListener(view -> {
            // The stored value seeds the picker, so it opens at the saved time. An empty or
            // non-three-part value opens at the current time.
            String time = notify.properties.optString("startTime");
            showTimePicker(time, value -> {
                try {
                    notify.properties.put("startTime", value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                startTimeText.setText(value);
            });
        });
        endTimeLayout.setOnClickListener(view -> {
            String time = notify.properties.optString("endTime");

            showTimePicker(time, value -> {
                try {
                    notify.properties.put("endTime", value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                endTimeText.setText(value);
            });
        });

        LinearLayout intervalLayout = (LinearLayout) findViewById(R.id.notify_interval_time_layout);
        intervalLayout.setOnClickListener(view -> {
            // The picker delivers whole minutes as decimal digits, or "" for zero. The value is
            // stored as an int, or as "" when cleared. For example, 1 hour 30 minutes is stored as
            // 90 and shown as "1小时30分钟".
            showIntervalPicker(value -> {
                try {
                    if(value.equals("")){
                        notify.properties.put("intervalTime", "");
                    }
                    else{
                        notify.properties.put("intervalTime", Integer.parseInt(value));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                intervalText.setText(formatInterval(value));
            });
        });
    }

    private void initPeriodViews() {
        weekDays = new ArrayList<>();
        // The day names themselves are what get stored in "period", and loadPeriod matches them
        // back by text. Renaming a day would break reading previously saved rules.
        WeekDay sunday = new WeekDay(0, "周日", false);
        WeekDay monday = new WeekDay(1, "周一", false);
        WeekDay tuesday = new WeekDay(2, "周二", false);
        WeekDay wednesday = new WeekDay(3, "周三", false);
        WeekDay thursday = new WeekDay(4, "周四", false);
        WeekDay friday = new WeekDay(5, "周五", false);
        WeekDay saturday = new WeekDay(6, "周六", false);
        weekDays.add(sunday);
        weekDays.add(monday);
        weekDays.add(tuesday);
        weekDays.add(wednesday);
        weekDays.add(thursday);
        weekDays.add(friday);
        weekDays.add(saturday);

        LinearLayout periodExpandedLayout = (LinearLayout) findViewById(R.id.notify_period_expanded_layout);
        LinearLayout periodLayout = (LinearLayout) findViewById(R.id.notify_period_layout);
        periodText = (TextView) findViewById(R.id.notify_period_text);
        LinearLayout periodCollapsedLayout = (LinearLayout) findViewById(R.id.notify_period_collapsed_layout);
        ListView periodListView = (ListView) findViewById(R.id.notify_period_list_view);
        RelativeLayout popLayout = (RelativeLayout) findViewById(R.id.notify_period_pop_list_layout);
        // When the collapsed row is visible, a click swaps it for the expanded day list and shows
        // the detail and content sections. Otherwise it restores the collapsed row and hides both
        // sections.
        periodLayout.setOnClickListener(view -> {
            if (periodCollapsedLayout.getVisibility() == View.VISIBLE) {
                periodCollapsedLayout.setVisibility(View.GONE);
                periodExpandedLayout.setVisibility(View.VISIBLE);
                detailLayout.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.VISIBLE);
            }
            else{
                periodCollapsedLayout.setVisibility(View.VISIBLE);
                periodExpandedLayout.setVisibility(View.GONE);
                detailLayout.setVisibility(View.GONE);
                contentLayout.setVisibility(View.GONE);
            }
        });
        // Touching the pop-up layer always returns to the first state of the toggle above.
        popLayout.setOnClickListener(view -> {
            periodCollapsedLayout.setVisibility(View.GONE);
            periodExpandedLayout.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.VISIBLE);
        });
        weekAdapter = new WeekAdapter(this, weekDays);
        // The clicked day flips, then "period" is rebuilt from all seven days in Sunday-first
        // order, whatever order they were clicked in. For example, clicking Wednesday then Monday
        // stores ["周一","周三"] and shows "周一、周三".
        periodListView.setOnItemClickListener((parent, view, position, id) -> {
            WeekDay weekDay = this.weekDays.get(position);
            weekDay.setSelected(!weekDay.isSelected());
            weekAdapter.notifyDataSetChanged();
            JSONArray periods = new JSONArray();
            for (WeekDay item : weekDays) {
                if (item.isSelected()) {
                    periods.put(item.getName());
                }
            }
            try {
                notify.properties.put("period", periods);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            periodText.setText(formatPeriod(periods));
        });
        periodListView.setAdapter(weekAdapter);
    }

    private void initEliminateDates() {
        eliminateDates = new ArrayList<>();
        ListView listView = (ListView) findViewById(R.id.eliminate_date_list_view);
        eliminateDateLayout = findViewById(R.id.eliminate_date_layout);
        eliminateDateAdapter = new TextTagAdapter(this, eliminateDates);
        // Tapping a tag deletes that date by position and rewrites "eliminateDate" from the
        // remaining list. The section hides once the list is empty.
        eliminateDateAdapter.setClickListener(new TextTagAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int pos) {
                eliminateDates.remove(pos);
                JSONArray array = new JSONArray();
                for (String item : eliminateDates) {
                    array.put(item);
                }
                try {
                    notify.properties.put("eliminateDate", array);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                eliminateDateAdapter.notifyDataSetChanged();
                if (eliminateDates.size() == 0) {
                    eliminateDateLayout.setVisibility(View.GONE);
                }
            }
        });
        listView.setAdapter(eliminateDateAdapter);
        findViewById(R.id.eliminate_date_add_button).setOnClickListener(view -> {
            // Each picked date is appended and the whole array is rewritten. There is no duplicate
            // check, so picking the same date twice stores it twice.
            CalendarDialog dialog = new CalendarDialog(this);
            dialog.setListener(new CalendarDialog.DateSelectListener() {
                @Override
                public void onDateSelected(String date) {
                    eliminateDates.add(date);
                    JSONArray array = new JSONArray();
                    for (String item : eliminateDates) {
                        array.put(item);
                    }
                    try {
                        notify.properties.put("eliminateDate", array);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    eliminateDateAdapter.notifyDataSetChanged();
                    // Shows the section again when the first date is added to an empty list.
                    if (eliminateDateLayout.getVisibility() == View.GONE) {
                        eliminateDateLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
            dialog.show();
        });
    }

    private void initValueViews() {
        detailLayout = (LinearLayout) findViewById(R.id.notify_detail_layout);
        valueEdit = (EditText) findViewById(R.id.notify_value_edit);

        LinearLayout detailPeriodLayout = (LinearLayout) findViewById(R.id.notify_detail_period_layout);
        LinearLayout expandedLayout = (LinearLayout) findViewById(R.id.notify_detail_period_expanded_layout);
        ImageView arrow = (ImageView) findViewById(R.id.notify_detail_arrow_image);
        // Toggles the detail period section and flips its arrow, like the time header.
        detailPeriodLayout.setOnClickListener(view -> {
            if (expandedLayout.getVisibility() == View.VISIBLE) {
                expandedLayout.setVisibility(View.GONE);
                arrow.setImageResource(R.drawable.ic_arrow_down);
            }
            else {
                expandedLayout.setVisibility(View.VISIBLE);
                arrow.setImageResource(R.drawable.ic_arrow_up);
            }
        });

        valueLayout = (LinearLayout) findViewById(R.id.notify_value_layout);
        valueNameText = (TextView) findViewById(R.id.notify_value_name_text);
        symbolText = (TextView) findViewById(R.id.notify_symbol_text);
    }

    private void initNotifyTypes() {
        LinearLayout notifyTypeLayout = (LinearLayout) findViewById(R.id.notify_type_layout);
        notifyTypeText = (TextView) findViewById(R.id.notify_type_text);

        final LinearLayout typeExpandedLayout = (LinearLayout) findViewById(R.id.notify_type_expanded_layout);
        ListView popListView = (ListView) findViewById(R.id.notify_type_pop_list_view);

        RelativeLayout popLayout = (RelativeLayout) findViewById(R.id.notify_type_pop_list_layout);
        smsLayout = (LinearLayout) findViewById(R.id.notify_sms_layout);
        emailLayout = (LinearLayout) findViewById(R.id.notify_email_layout);
        ttsLayout = (LinearLayout) findViewById(R.id.notify_tts_layout);
        LinearLayout typeCollapsedLayout = (LinearLayout) findViewById(R.id.notify_type_collapsed_layout);
        // Opening the type list hides contentLayout and closing it shows contentLayout again, so
        // the two never show together.
        notifyTypeLayout.setOnClickListener(view -> {
            if (typeExpandedLayout.getVisibility() == View.VISIBLE) {
                typeExpandedLayout.setVisibility(View.GONE);
                typeCollapsedLayout.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.VISIBLE);
            }
            else{
                typeExpandedLayout.setVisibility(View.VISIBLE);
                typeCollapsedLayout.setVisibility(View.GONE);
                contentLayout.setVisibility(View.GONE);
            }
        });

        // Touching outside the list closes it, the same as the closing branch of the toggle above.
        popLayout.setOnClickListener(view -> {
            typeExpandedLayout.setVisibility(View.GONE);
            typeCollapsedLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.VISIBLE);
        });

        notifyTypes = new ArrayList<>();
        Option dialog = new Option();
        dialog.setTitle("弹框");
        dialog.setHint("DIALOG");
        Option email = new Option();
        email.setTitle("邮件");
        email.setHint("E-MAIL");
        Option phone = new Option();
        phone.setTitle("短信");
        phone.setHint("SMS");
        Option tts = new Option();
        tts.setTitle("语音");
        tts.setHint("TTS");
        notifyTypes.add(dialog);
        notifyTypes.add(email);
        notifyTypes.add(phone);
        notifyTypes.add(tts);

        notifyTypeAdapter = new OptionAdapter(this, notifyTypes);

        // The tapped type flips, then "notifyType" is rebuilt in the fixed option order, so stored
        // order does not depend on click order. The contact sections are then shown or hidden to
        // match. For example, checking TTS then E-MAIL stores ["E-MAIL","TTS"] and shows the email
        // and voice sections.
        popListView.setOnItemClickListener((parent, view, position, id) -> {
            Option option = notifyTypes.get(position);
            option.setChecked(!option.isChecked());
            notifyTypeAdapter.notifyDataSetChanged();
            try {
                JSONArray array = new JSONArray();

                for (Option item : notifyTypes) {
                    if (item.isChecked()) {
                        array.put(item.getHint());
                    }
                }
                notify.properties.put("notifyType", array);
                notifyTypeText.setText(formatNotifyTypes(array));

                // join quotes each element, giving for example "\"E-MAIL\",\"TTS\"", and the
                // substring test still finds the bare code inside the quotes.
                if (array.join(",").contains("E-MAIL")) {
                    emailLayout.setVisibility(View.VISIBLE);
                }
                else{
                    emailLayout.setVisibility(View.GONE);
                }

                if (array.join(",").contains("SMS")) {
                    smsLayout.setVisibility(View.VISIBLE);
                }
                else{
                    smsLayout.setVisibility(View.GONE);
                }

                if (array.join(",").contains("TTS")) {
                    ttsLayout.setVisibility(View.VISIBLE);
                }
                else{
                    ttsLayout.setVisibility(View.GONE);
                }

            }catch (Exception e){
                e.printStackTrace();
            }
        });
        popListView.setAdapter(notifyTypeAdapter);
    }

    private void initMobileViews() {
        mobileEdit1 = (EditText) findViewById(R.id.notify_mobile_edit1);
        mobileEdit2 = (EditText) findViewById(R.id.notify_mobile_edit2);
    }

    private void initEmailViews() {
        emailEdit1 = (EditText) findViewById(R.id.notify_email_edit1);
        emailEdit2 = (EditText) findViewById(R.id.notify_email_edit2);
    }

    private void initTimbreViews() {
        volumeEdit = (EditText) findViewById(R.id.notify_volume_edit);
        // Volume is filled from the properties once, at view setup.
        volumeEdit.setText(notify.properties.optString("volume"));

        maleRadio = (RadioButton) findViewById(R.id.notify_male_radio);
        femaleRadio = (RadioButton) findViewById(R.id.notify_female_radio);
        // A listener writes "timbre" only when its button becomes checked; an uncheck writes
        // nothing, so the value follows whichever button was checked last.
        maleRadio.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (checked) {
                try {
                    notify.properties.put("timbre", "male");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        femaleRadio.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (checked) {
                try {
                    notify.properties.put("timbre", "female");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void initSaveButton() {
        // Order matters: the virtual-mode guard first, then validation, then collectProperties
        // copies the text fields into properties, and only then the send. Sending before
        // collecting would transmit stale text.
        findViewById(R.id.notify_save_button).setOnClickListener(view -> {
            if (virtualExperience) {
                ToastUtil.show(this, "虚拟体验不支持");
                return;
            }

            if (checkInput()) {
                collectProperties();
                saveNotify();
            }
        });
    }

    /**
     * "mobile" is a comma-separated string. Up to two numbers fill the two fields and any beyond
     * the second are not shown. For example, "a,b,c" fills "a" and "b", and an empty value leaves
     * both fields as they were.
     */
    private void loadMobiles() {
        String mobile = notify.properties.optString("mobile");
        String[] mobiles = new String[0];
        if (!TextUtils.isEmpty(mobile)) {
            mobiles = mobile.split(",");
        }

        if (mobiles.length == 1) {
            mobileEdit1.setText(mobiles[0]);
        }
        else if (mobiles.length > 1) {
            mobileEdit1.setText(mobiles[0]);
            mobileEdit2.setText(mobiles[1]);
        }
    }

    /**
     * Same rules as loadMobiles, applied to the comma-separated "email" value and the two email
     * fields.
     */
    private void loadEmails() {
        String email = notify.properties.optString("email");
        String[] emails = new String[0];
        if (!TextUtils.isEmpty(email)) {
            emails = email.split(",");
        }

        if (emails.length == 1) {
            emailEdit1.setText(emails[0]);
        }
        else if (emails.length > 1) {
            emailEdit1.setText(emails[0]);
            emailEdit2.setText(emails[1]);
        }
    }

    /**
     * Any value other than "female", including a missing one, checks the male button. Through its
     * listener this also writes "male" into properties.
     */
    private void loadTimbre() {
        String timbre = notify.properties.optString("timbre");
        if (timbre.equals("female")) {
            femaleRadio.setChecked(true);
        }
        else {
            maleRadio.setChecked(true);
        }
    }

    /**
     * Runs after the intent data is judged complete, and again after each matching cmdId 19 query
     * reply, so each step rewrites its views from the current properties.
     */
    private void loadProperties() {
        loadTimeRange();
        loadPeriod();
        refreshEliminateDates();
        refreshValue();
        refreshNotifyTypes();
        loadMobiles();
        loadEmails();
        loadTimbre();
        descriptionText.setText(notify.properties.optString("description"));
        messageEdit.setText(notify.properties.optString("msg"));
    }

    /**
     * "value" and "msg" are written on every save. Phone, email and volume are written only for
     * channels that are selected, so fields of deselected channels keep their old stored values.
     */
    private void collectProperties() {
        try {

            if (!"alert".equals(notify.properties.optString("symbol"))) {
                // checkInput has already ensured this field is not empty for non-alert rules; the
                // text is stored as an int.
                notify.properties.put("value", Integer.parseInt(valueEdit.getText().toString()));
            }

            JSONArray notifyTypes = notify.properties.optJSONArray("notifyType");
            if (notifyTypes == null) {
                notifyTypes = new JSONArray();
            }
            if (notifyTypes.join(",").contains("SMS")) {
                // Non-empty fields are joined with a comma and with no empty parts. Both filled
                // gives "a,b", and only the second filled gives "b". This is the format
                // loadMobiles splits.
                StringBuilder mobileBuilder = new StringBuilder();
                if (!TextUtils.isEmpty(mobileEdit1.getText().toString())) {
                    mobileBuilder.append(mobileEdit1.getText().toString());
                }
                if (!TextUtils.isEmpty(mobileEdit2.getText().toString())) {
                    if (mobileBuilder.length() > 0) {
                        mobileBuilder.append(",");
                    }
                    mobileBuilder.append(mobileEdit2.getText().toString());
                }

                notify.properties.put("mobile", mobileBuilder.toString());
            }

            if (notifyTypes.join(",").contains("E-MAIL")) {
                StringBuilder emailBuilder = new StringBuilder();
                if (!TextUtils.isEmpty(emailEdit1.getText().toString())) {
                    emailBuilder.append(emailEdit1.getText().toString());
                }
                if (!TextUtils.isEmpty(emailEdit2.getText().toString())) {
                    if (emailBuilder.length() > 0) {
                        emailBuilder.append(",");
                    }
                    emailBuilder.append(emailEdit2.getText().toString());
                }

                notify.properties.put("email", emailBuilder.toString());
            }

            if (notifyTypes.join(",").contains("TTS")) {
                // A non-empty volume is clamped to 0 to 100, so "150" is stored as 100 and "-5" as
                // 0. An empty field stores "".
                String volume = volumeEdit.getText().toString();
                if (!TextUtils.isEmpty(volume)) {
                    int volumeInt = Integer.parseInt(volume);
                    if (volumeInt < 0) {
                        volumeInt = 0;
                    }
                    if (volumeInt > 100) {
                        volumeInt = 100;
                    }
                    notify.properties.put("volume", volumeInt);
                }
                else{
                    notify.properties.put("volume", "");
                }
            }

            notify.properties.put("msg", messageEdit.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * sendDeviceInfo returning false is reported as a lost connection, and saving is released at
     * once. On a send, a loading dialog opens and a 12-second timeout is queued; onSaveResult
     * cancels that timeout by clearing the handler.
     */
    private void saveNotify() {
        if (!saving) {
            saving = true;

            // With no stored address the send goes out with an empty MAC string.
            String macAddress = preferences.getString("hostMacAddress", "");

            try {
                boolean result = DeviceCommandSender.sendDeviceInfo(macAddress, notify);
                if (!result) {
                    saving = false;
                    ToastUtil.showError(getApplicationContext(), "保存失败,当前连接已断开");
                    return;
                }

                LoadingDialog.show(this);
                // The result arrives through the broadcast receiver; give up after a timeout
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        saving = false;
                        LoadingDialog.dismiss();
                        ToastUtil.showError(getApplicationContext(), "保存超时,请稍后重试");
                    }
                }, 12000);
            } catch (IOException e) {
                e.printStackTrace();
                saving = false;
                ToastUtil.showError(getApplicationContext(), "保存失败");
            } catch (JSONException e) {
                e.printStackTrace();
                saving = false;
                ToastUtil.showError(getApplicationContext(), "保存失败");
            }
        }
    }

    /**
     * Fires the request only. The answer arrives later as a cmdId 19 broadcast handled in
     * operationReceiver.
     */
    private void queryNotify() {
        int hostId = preferences.getInt("hostId", 0);
        String macAddress = preferences.getString("hostMacAddress", "");
        DeviceRequestSender.queryDeviceStatus(hostId, macAddress, this.notify);
    }

    /**
     * One receiver serves both replies. cmdId 19 with result 0 carries queried properties; cmdId
     * 21 ends a pending save. Other cmdIds are ignored.
     */
    private BroadcastReceiver operationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int cmdId = intent.getIntExtra("cmdId", 0);
            int result = intent.getIntExtra("result", -1);
            String errorMessage = intent.getStringExtra("errorMessage");

            if (cmdId == 19) {
                if (result == 0) {
                    String data = intent.getStringExtra("data");

                    try {
                        JSONObject deviceData = new JSONObject(data);
                        if ("device".equals(deviceData.optString("type"))) {
                            // The broadcast is not specific to this screen, so replies about other
                            // devices are dropped by id.
                            if (deviceData.optInt("id") == notify.getDeviceId()) {
                                String properties = deviceData.optString("properties");
                                // Both the string form and the parsed object are replaced, so they
                                // agree before the views reload.
                                notify.setPropertiesStr(properties);
                                notify.properties = new JSONObject(properties);
                                loadProperties();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            else if (cmdId == 21) {
                String data = intent.getStringExtra("data");
                // A refused save carries no data, so it ends a pending save with the host's error.
                if (data == null) {
                    if (saving) {
                        onSaveResult(result, errorMessage);
                    }
                    return;
                }
                try {
                    JSONObject deviceData = new JSONObject(data);
                    if ("device".equals(deviceData.optString("type"))) {
                        // A reply about another device does not end this save; the timeout keeps
                        // running until a matching reply arrives.
                        if (deviceData.optInt("id") == notify.getDeviceId()) {
                            onSaveResult(result, errorMessage);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Both times empty means all-day. "intervalTime" is read with optString, so a stored int 90
     * becomes "90" and a missing key becomes "", which formatInterval shows as blank.
     */
    private void loadTimeRange() {
        String startTime = notify.properties.optString("startTime");
        String endTime = notify.properties.optString("endTime");
        String intervalTime = notify.properties.optString("intervalTime");
        if (TextUtils.isEmpty(startTime) && TextUtils.isEmpty(endTime)) {
            allDaySwitch.setChecked(true);
            timeSettingsLayout.setVisibility(View.GONE);
        }
        else{
            allDaySwitch.setChecked(false);
            // timeRangeLayout is shown here, while timeSettingsLayout follows the switch listener.
            timeRangeLayout.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(startTime)) {
                startTimeText.setText(startTime);
            }
            if (!TextUtils.isEmpty(endTime)) {
                endTimeText.setText(endTime);
            }
        }

        intervalText.setText(formatInterval(intervalTime));
    }

    /**
     * Days are matched by substring against the joined stored names. Matching days are checked
     * here and unmatched ones are left as they were. A missing or empty "period" shows the
     * every-day label "每天".
     */
    private void loadPeriod() {
        JSONArray periods = notify.properties.optJSONArray("period");
        if (periods != null) {
            if (periods.length() > 0) {
                try {
                    String periodsStr = periods.join(",");
                    for (WeekDay day : weekDays) {
                        if (periodsStr.contains(day.getName())) {
                            day.setSelected(true);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        periodText.setText(formatPeriod(periods));

        weekAdapter.notifyDataSetChanged();
    }

    private void refreshEliminateDates() {
        JSONArray eliminateDateArray = notify.properties.optJSONArray("eliminateDate");
        // Rebuilt from the properties on every refresh, so a repeated cmdId 19 reply adds nothing.
        eliminateDates.clear();
        if (eliminateDateArray != null && eliminateDateArray.length() > 0) {
            for (int i = 0; i < eliminateDateArray.length(); i++) {
                String item = eliminateDateArray.optString(i);
                // Empty entries from the stored array are skipped and never shown as tags.
                if (!TextUtils.isEmpty(item)) {
                    eliminateDates.add(item);
                }
            }
        }

        if (eliminateDates.size() > 0) {
            eliminateDateLayout.setVisibility(View.VISIBLE);
        }
        else {
            eliminateDateLayout.setVisibility(View.GONE);
        }
        eliminateDateAdapter.notifyDataSetChanged();
    }

    /**
     * A "symbol" of "alert" means the rule has no numeric condition. The value row is hidden, and
     * checkInput and collectProperties skip the value for it too. Otherwise the value name,
     * comparison symbol and stored value are shown.
     */
    private void refreshValue() {
        if ("alert".equals(notify.properties.optString("symbol"))) {
            valueLayout.setVisibility(View.GONE);
        }
        else{
            valueLayout.setVisibility(View.VISIBLE);
            valueNameText.setText(notify.properties.optString("valueName"));
            symbolText.setText(notify.properties.optString("symbol"));
            valueEdit.setText(notify.properties.optString("value"));
        }
    }

    /**
     * Checks options by fixed index 0 to 3 from the stored codes and shows the matching contact
     * sections. With a null array, the summary reads "IM" and the sections keep their current
     * visibility.
     */
    private void refreshNotifyTypes() {
        try {
            JSONArray types = notify.properties.optJSONArray("notifyType");
            notifyTypeText.setText(formatNotifyTypes(types));
            if (types != null) {
                if (types.join(",").contains("DIALOG")) {
                    notifyTypes.get(0).setChecked(true);
                }

                if (types.join(",").contains("E-MAIL")) {
                    emailLayout.setVisibility(View.VISIBLE);
                    notifyTypes.get(1).setChecked(true);
                }
                else{
                    emailLayout.setVisibility(View.GONE);
                }

                if (types.join(",").contains("SMS")) {
                    smsLayout.setVisibility(View.VISIBLE);
                    notifyTypes.get(2).setChecked(true);
                }
                else{
                    smsLayout.setVisibility(View.GONE);
                }

                if (types.join(",").contains("TTS")) {
                    ttsLayout.setVisibility(View.VISIBLE);
                    notifyTypes.get(3).setChecked(true);
                }
                else{
                    ttsLayout.setVisibility(View.GONE);
                }
            }

            notifyTypeAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stored minutes are split for the dialog. 1530 gives day 1530/1440 = 1, hour (1530%1440)/60 =
     * 90/60 = 1, and minute 1530%60 = 30. The selection is recombined as 1*1440 + 1*60 + 30 =
     * 1530, and a total of 0 is passed back as "".
     */
    private void showIntervalPicker(ValueCallback callback) {
        String intervalTime = notify.properties.optString("intervalTime");
        int day = 0;
        int hour = 0;
        int minute = 0;
        if (!TextUtils.isEmpty(intervalTime)) {
            // intervalTime here is either "" or digits written by this screen or the host.
            int totalMinutes = Integer.parseInt(intervalTime);

            day = totalMinutes / (24 * 60);
            hour = (totalMinutes % (24 * 60)) / 60;
            minute = totalMinutes % 60;
        }

        IntervalTimePickerDialog dialog = new IntervalTimePickerDialog(this);
        dialog.setInitialValues(day, hour, minute);
        dialog.setListener(new IntervalTimePickerDialog.TimeSelectListener() {
            @Override
            public void onTimeSelected(int selectedDay, int selectedHour, int selectedMinute) {
                int totalMinutes = selectedDay * 24 * 60 + selectedHour * 60 + selectedMinute;
                String intervalTime = String.valueOf(totalMinutes);
                if (totalMinutes == 0) {
                    intervalTime = "";
                }
                if (callback != null) {
                    callback.accept(intervalTime);
                }
            }
        });
        dialog.show();
    }

    /**
     * Only a "HH:mm:ss" value with exactly three parts seeds the dialog. The result is
     * zero-padded, so hour 7, minute 5, second 0 gives "07:05:00", the format the seeding split
     * expects.
     */
    private void showTimePicker(String timeStr, ValueCallback callback) {
        Calendar calendar = Calendar.getInstance();
        if (!TextUtils.isEmpty(timeStr)) {
            String[] strings = timeStr.split(":");
            if (strings.length == 3) {
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(strings[0]));
                calendar.set(Calendar.MINUTE, Integer.parseInt(strings[1]));
                calendar.set(Calendar.SECOND, Integer.parseInt(strings[2]));
            }
        }
        TimePickerDialog timePickerDialog = new TimePickerDialog(this);
        timePickerDialog.setTime(calendar);
        timePickerDialog.setListener(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(int hour, int minute, int second) {
                String value = "";
                if (hour < 10) {
                    value += "0" + hour;
                }
                else{
                    value += hour;
                }
                if (minute < 10) {
                    value += ":0" + minute;
                }
                else{
                    value += ":" + minute;
                }

                if (second < 10) {
                    value += ":0" + second;
                }
                else{
                    value += ":" + second;
                }

                if (callback != null) {
                    callback.accept(value);
                }
            }
        });
        timePickerDialog.show();
    }

    /**
     * No days or all seven both show "每天". Otherwise the names are joined with "、" and the
     * trailing separator is dropped. Because that branch needs 1 to 6 entries, the string is never
     * empty before the trim; ["周一","周三"] gives "周一、周三".
     */
    private String formatPeriod(JSONArray periods) {
        String result = "每天";
        if (periods != null) {
            if (periods.length() == 0 || periods.length() == 7) {
                result = "每天";
            }
            else {
                StringBuilder stringBuilder = new StringBuilder();
                for (int i = 0; i < periods.length(); i++) {
                    stringBuilder.append(periods.optString(i));
                    stringBuilder.append("、");
                }
                result = stringBuilder.toString();
                result = result.substring(0, result.length() - 1);
            }
        }
        return result;
    }

    /**
     * Codes map to their labels, joined with "、". An unknown code adds no label but still adds a
     * separator. A null or empty array reads "IM". For example, ["DIALOG","TTS"] gives "弹框、语音".
     */
    private String formatNotifyTypes(JSONArray notifyTypeArray) {
        StringBuilder stringBuilder = new StringBuilder();
        if (notifyTypeArray != null && notifyTypeArray.length() != 0) {
            for (int i = 0; i < notifyTypeArray.length(); i++) {
                String item = notifyTypeArray.optString(i);
                if ("DIALOG".equals(item)) {
                    stringBuilder.append("弹框");
                }
                else if ("E-MAIL".equals(item)) {
                    stringBuilder.append("邮件");
                }
                else if ("SMS".equals(item)) {
                    stringBuilder.append("短信");
                }
                else if ("TTS".equals(item)) {
                    stringBuilder.append("语音");
                }

                if (i != notifyTypeArray.length() - 1) {
                    stringBuilder.append("、");
                }
            }
        }
        else{
            stringBuilder.append("IM");
        }
        return stringBuilder.toString();
    }

    /**
     * Splits minutes like showIntervalPicker and omits zero parts. 1530 gives "1天1小时30分钟", 60
     * gives "1小时", and "0" gives "".
     */
    private String formatInterval(String str) {
        if(TextUtils.isEmpty(str)){
            return "";
        }
        int value = Integer.parseInt(str);

        int day = value / (24 * 60);
        int hour = (value % (24 * 60)) / 60;
        int minute = value % 60;

        StringBuilder stringBuilder = new StringBuilder();
        if (day > 0) {
            stringBuilder.append(day);
            stringBuilder.append("天");
        }
        if (hour > 0) {
            stringBuilder.append(hour);
            stringBuilder.append("小时");
        }
        if (minute > 0) {
            stringBuilder.append(minute);
            stringBuilder.append("分钟");
        }
        return stringBuilder.toString();
    }

    /**
     * Clearing all handler callbacks cancels the pending timeout and anything else queued. On
     * success, finishing is delayed one second so the toast is seen. The properties string is
     * refreshed from the edited object before the device goes back as the result; a failure shows
     * the host's message and keeps the screen open.
     */
    private void onSaveResult(int result, String errorMessage) {
        saving = false;
        handler.removeCallbacksAndMessages(null);
        LoadingDialog.dismiss();
        if (result == 0) {
            ToastUtil.showSuccess(getApplicationContext(), "保存成功");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent resultIntent = getIntent();
                    notify.setPropertiesStr(notify.properties.toString());
                    resultIntent.putExtra("notify", notify.getSerializable());
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                }
            }, 1000);
        }
        else {
            ToastUtil.showError(getApplicationContext(), "保存失败," + errorMessage);
        }
    }

    /**
     * Only emptiness is checked: the condition value for non-alert rules, and the message. A
     * failing check shows a toast and stops the save before anything is collected.
     */
    private boolean checkInput() {
        if (!"alert".equals(notify.properties.optString("symbol"))) {
            if (TextUtils.isEmpty(valueEdit.getText().toString())) {
                ToastUtil.show(this, "请输入条件值");
                return false;
            }
        }

        if (TextUtils.isEmpty(messageEdit.getText().toString())) {
            ToastUtil.show(this, "请输入内容");
            return false;
        }

        return true;
    }

    @Override
    protected boolean showBackButton() {
        return true;
    }

    @Override
    protected String getTitleText() {
        return "推送设置";
    }

    /**
     * Receives a picker result as text: "HH:mm:ss" from the time picker, or whole minutes (or "")
     * from the interval picker.
     */
    public interface ValueCallback{
        void accept(String value);
    }
}
