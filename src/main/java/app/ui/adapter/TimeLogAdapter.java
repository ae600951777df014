/*
 * Shows time-stamped messages as log rows, each with its time of day and content, under a date
 * header that appears only when the date changes. Message times are seconds, turned into
 * milliseconds before formatting with the date and time patterns. getView compares each message's
 * date with the one before it to decide whether to show the header, so messages from one day show
 * one header only when they sit next to each other in the list.
 */
package app.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.chat.model.ContentMessage;
import base.ViewFinder;
import com.syvitor.smarthome.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 时间日志适配器
 */
public class TimeLogAdapter extends BaseAdapter {
    private Context context;

    private List<ContentMessage> items;

    /**
     * Seconds since the epoch at the start of today, taken when the adapter is built.
     */
    private long todayStart;

    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;

    @SuppressLint("SimpleDateFormat")
    public TimeLogAdapter(Context context, List<ContentMessage> items) {
        this.context = context;
        this.items = items;

        // Midnight of the current day; the extra millisecond is dropped again by the division by
        // 1000 below.
        Calendar dayStart = Calendar.getInstance(Locale.CHINA);
        dayStart.set(Calendar.HOUR_OF_DAY, 0);
        dayStart.set(Calendar.MINUTE, 0);
        dayStart.set(Calendar.SECOND, 0);
        dayStart.set(Calendar.MILLISECOND, 1);

        todayStart = dayStart.getTimeInMillis() / 1000;

        // The formats use the default time zone, so the dates and times shown follow the device's
        // zone.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        timeFormat = new SimpleDateFormat("HH:mm:ss");
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_time_log, null);
        }

        TextView dateTxt = (TextView) ViewFinder.find(convertView, R.id.dateTxt);
        TextView logTxt = (TextView) ViewFinder.find(convertView, R.id.logTxt);

        ContentMessage message = items.get(position);
        // The long multiplier keeps the seconds-to-milliseconds conversion in long arithmetic, so
        // large timestamps do not overflow.
        String date = dateFormat.format(message.getTime() * 1000L);
        // Two spaces separate the time from the content, giving rows like "HH:mm:ss  content".
        String log = timeFormat.format(message.getTime() * 1000L) + "  " + message.getContent();
        String lastDate = "";

        if (position > 0) {
            ContentMessage lastMessage = items.get(position - 1);
            lastDate = dateFormat.format(lastMessage.getTime() * 1000L);
        }

        // The first row always shows a header; later rows show one only when their date differs
        // from the previous row's. For example, three messages on one day followed by one on the
        // next day give headers on rows 0 and 3 only.
        if (position == 0 || !lastDate.equals(date)) {
            dateTxt.setVisibility(View.VISIBLE);
        } else {
            dateTxt.setVisibility(View.GONE);
        }

        // The date text is set even when hidden, so a recycled view never shows a stale date when
        // it becomes visible.
        dateTxt.setText(date);
        logTxt.setText(log);

        return convertView;
    }
}
