/*
 * Shows a list of sensor events, with each row giving the event time to the second followed by its
 * state message, and an empty view when there are none; a touch outside the dialog closes it.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syvitor.smarthome.R;
import com.syvitor.smarthome.device.ui.sensor.SensorEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 传感器事件列表: 每行是事件时间与状态说明
 */
public class EventListDialog extends Dialog {

    private List<SensorEvent> events;

    public EventListDialog(Context context, List<SensorEvent> events) {
        super(context, R.style.CustomDialogStyle);
        // Copies the list, so later changes to the caller's list do not reach the adapter.
        this.events = new ArrayList<>(events);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_event_list);
        setCanceledOnTouchOutside(true);
        // One formatter is shared by all rows, and getTime is passed straight into Date as epoch
        // milliseconds.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        ListView listView = (ListView) findViewById(R.id.event_list);
        listView.setEmptyView(findViewById(R.id.event_empty));
        listView.setAdapter(new ArrayAdapter<SensorEvent>(getContext(), android.R.layout.simple_list_item_1, events) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The default simple_list_item_1 row supplies the TextView; only its text is
                // replaced, instead of the item's toString.
                TextView view = (TextView) super.getView(position, convertView, parent);
                SensorEvent event = getItem(position);
                view.setText(format.format(new Date(event.getTime())) + "  " + event.getStateMsg());
                return view;
            }
        });
    }
}
