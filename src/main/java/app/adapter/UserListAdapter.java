/*
 * Lists users with their name and avatar, showing online users with the online colour and a
 * full-colour avatar, and offline users with the offline colour and a greyscale avatar.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import base.ViewFinder;
import app.model.User;

import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.views.HeadImageView;

import java.util.List;

/**
 * 类功能描述:在线好友列表adapter
 */
public class UserListAdapter extends BaseAdapter {
    private Context context;
    private List<User> users;
    private int onlineColor;
    private int offlineColor;

    public UserListAdapter(Context context, List<User> users) {
        this.context = context;
        this.users = users;
        // Both colours are parsed once here rather than for every row.
        offlineColor = Color.parseColor("#C6C6C6");
        onlineColor = Color.parseColor("#20BCD2");
    }

    @Override
    public int getCount() {
        return users == null ? 0 : users.size();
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
        if(convertView == null) {
            // Inflated against the parent without attaching it, so the list's layout params apply;
            // ListView adds the row itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.view_user_list_item, parent, false);
        }

        User user = users.get(position);
        TextView nameView = ViewFinder.find(convertView, R.id.name_view);
        nameView.setText(user.getName());
        HeadImageView headView = ViewFinder.find(convertView, R.id.head_view);
        headView.setImageUri(user.getHeadUrl());

        // Saturation 1 leaves the colours unchanged and 0 turns the avatar grey. A filter is
        // applied in both cases, so a recycled row never keeps the previous user's look.
        ColorMatrix cm = new ColorMatrix();
        if (user.isOnLine()) {
            nameView.setTextColor(onlineColor);
            cm.setSaturation(1);
        } else {
            nameView.setTextColor(offlineColor);
            cm.setSaturation(0);
        }
        ColorMatrixColorFilter color = new ColorMatrixColorFilter(cm);
        headView.setColorFilter(color);

        return convertView;
    }
}
