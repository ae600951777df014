package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.List;

import scene.WeekDay;

/**
 * 星期多选列表, 选中的星期打勾
 */
public class WeekAdapter extends BaseAdapter {
    private Context context;
    private List<WeekDay> days;

    public WeekAdapter(Context context, List<WeekDay> days) {
        this.context = context;
        this.days = days;
    }

    @Override
    public int getCount() {
        return days == null ? 0 : days.size();
    }

    @Override
    public Object getItem(int position) {
        return days.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_multiple_choice, null);
        }
        WeekDay day = days.get(position);
        CheckedTextView dayText = (CheckedTextView) convertView;
        dayText.setText(day.getName());
        dayText.setChecked(day.isSelected());
        return convertView;
    }
}
