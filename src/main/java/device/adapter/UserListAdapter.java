/*
 * Lists users with their name, avatar and a check mark, and toggles a user's own selected flag
 * when that row is tapped. The selection is therefore kept in the User objects the caller passed
 * in and can be read back from that same list.
 */
package device.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.User;
import base.ViewFinder;

import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.views.HeadImageView;

import java.util.List;

/**
 * 可选择的用户列表适配器, 点击一行切换该用户的选中状态
 */
public class UserListAdapter extends BaseAdapter {
    private Context context;
    private List<User> users;

    public UserListAdapter(Context context, List<User> users) {
        this.context = context;
        this.users = users;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view shows no rows.
        return users == null ? 0 : users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_select_user, parent, false);
        }
        final User user = users.get(position);
        TextView nameView = ViewFinder.find(convertView, R.id.name_view);
        nameView.setText(user.getName());
        HeadImageView headView = ViewFinder.find(convertView, R.id.head_view);
        headView.setImageUri(user.getHeadUrl());
        ImageView checkImg = ViewFinder.find(convertView, R.id.checkImg);
        // Resource 0 clears the image, which matters when a recycled row last showed a check mark.
        checkImg.setImageResource(user.isSelected() ? R.drawable.icon_selected : 0);
        // The listener is replaced on every bind, so a recycled row toggles the user now at its
        // position; notifyDataSetChanged then redraws the check marks.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                user.setSelected(!user.isSelected());
                notifyDataSetChanged();
            }
        });
        return convertView;
    }
}
