/*
 * Shows a non-cancelable list of user names and passes the tapped User to a listener. The dialog
 * stays open after a tap, so closing it is up to the caller. The users list is read when the
 * dialog is first created, so setUsers must come before the first show.
 */
package com.syvitor.smarthome.common.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.syvitor.smarthome.R;

import java.util.ArrayList;
import java.util.List;

import app.model.User;

/**
 * 调试账号(userType 4)选择以哪个家庭成员的身份使用, 选择前不可关闭
 */
public class UserTestDialog extends Dialog {
    /**
     * Starts empty, so a dialog shown without setUsers lists nothing.
     */
    private List<User> users = new ArrayList<>();
    private UserSelectListener listener;

    public UserTestDialog(Context context) {
        super(context, R.style.CustomDialogStyle);
    }

    public void setUsers(List<User> users) {
        this.users = users;
    }

    public void setUserSelectListener(UserSelectListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_user_test);
        // Back presses and outside touches do not close it, which keeps the rule that a user must
        // be chosen first.
        setCancelable(false);
        List<String> names = new ArrayList<>();
        for (User user : users) {
            names.add(user.getName());
        }
        ListView listView = (ListView) findViewById(R.id.lv_user);
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // position indexes users directly because names was filled from users in the
                    // same order.
                    listener.onUserSelected(users.get(position));
                }
            }
        });
    }

    public interface UserSelectListener {
        void onUserSelected(User user);
    }
}
