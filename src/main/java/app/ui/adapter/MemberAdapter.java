/*
 * Lists User objects, one row each, with the user's name and a type label. The label follows the
 * numeric type: 1 owner, 2 family, 3 guest, 4 debug. Rows are inflated once and reused through
 * convertView.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.model.User;
import base.ViewFinder;
import com.syvitor.smarthome.R;

import java.util.List;

/**
 * 用户适配器
 *
 */
public class MemberAdapter extends BaseAdapter
{
    private Context context;
    /**
     * A null list is treated as empty by getCount.
     */
    private List<User> items;

    public MemberAdapter(Context context, List<User> items)
    {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount()
    {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if(convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.item_member, null);

        User user = items.get(position);

        TextView nameTxt = (TextView) ViewFinder.find(convertView, R.id.userNameTxt);
        nameTxt.setText(user.getName());

        TextView typeTxt = (TextView) ViewFinder.find(convertView, R.id.userTypeTxt);

        // Types other than 1 to 4 match no case, so no label text is set for them.
        switch(user.getType())
        {
            case 1:
                typeTxt.setText("主人");
                break;
            case 2:
                typeTxt.setText("家属");
                break;
            case 3:
                typeTxt.setText("客人");
                break;
            case 4:
                typeTxt.setText("调试");
                break;
        }

        return convertView;
    }
}
