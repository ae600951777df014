package app.ui.adapter;

import android.content.Context;
import android.widget.TextView;

import app.model.User;
import base.BaseDeviceAdapter;
import base.ViewHolder;
import com.syvitor.smarthome.R;

import java.util.List;

/**
 * 成员列表适配器
 *
 */
public class MemberListAdapter extends BaseDeviceAdapter<User>
{
    public MemberListAdapter(Context context, List<User> items)
    {
        super(context, items);
    }

    @Override
    public void bindView(ViewHolder holder, int position)
    {
        User user = items.get(position);

        TextView nickTxt = (TextView) holder.findView(R.id.nickTxt);
        nickTxt.setText(user.getName());

        TextView typeTxt = (TextView) holder.findView(R.id.memberTypeTxt);

        // Types 1 to 3 get owner, family and guest labels. Any other type clears the label. A
        // guest shows either an expired note or the expiry time as returned by the model.
        if(user.getType() == 1)
        {
            typeTxt.setText("主人");
        }
        else if(user.getType() == 2)
        {
            typeTxt.setText("家属");
        }
        else if(user.getType() == 3)
        {
            if(user.isExpired())
                typeTxt.setText("客人(已过期)");
            else
                typeTxt.setText("客人(有效期至" + user.getExpireTime() + ")");
        }
        else
        {
            typeTxt.setText("");
        }
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.item_member_list;
    }
}
