/*
 * Shows a list of text tags, each with a delete button, and reports taps on the delete button with
 * the tag's position. The adapter does not remove anything itself: the OnItemClickListener must
 * change the list and call notifyDataSetChanged. Each "~" in a tag is padded with spaces for
 * display only; the stored string is not changed.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import base.ViewFinder;
import com.syvitor.smarthome.R;

import java.util.List;

/**
 * 文本标签适配器
 *
 */
public class TextTagAdapter extends BaseAdapter
{
    private Context context;

    private List<String> items;

    /**
     * Optional; with no listener, taps on delete do nothing.
     */
    private OnItemClickListener clickListener;

    public TextTagAdapter(Context context, List<String> items)
    {
        this.context = context;
        this.items = items;
    }

    public void setClickListener(OnItemClickListener clickListener)
    {
        this.clickListener = clickListener;
    }

    @Override
    public int getCount()
    {
        // A null list shows no tags.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        if(convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_text_tag, null);
        }

        String item = items.get(position);

        TextView textTxt = (TextView) ViewFinder.find(convertView, R.id.textTxt);
        // Spaces are added around every tilde, so "08:00~09:00" shows as "08:00 ~ 09:00".
        textTxt.setText(item.replace("~", " ~ "));

        TextView deleteTxt = (TextView) ViewFinder.find(convertView, R.id.deleteTxt);
        // The final position is captured at bind time, so after a removal the row must be rebound
        // before its delete tap reports the new index.
        deleteTxt.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(clickListener != null)
                    clickListener.onItemClick(position);
            }
        });

        return convertView;
    }

    /**
     * Called with the position of the tag whose delete button was tapped.
     */
    public interface OnItemClickListener
    {
        void onItemClick(int position);
    }
}
