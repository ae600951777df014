/*
 * Shows the long-press room menu from the dialog_room_options layout, titled with the room's name,
 * and passes the chosen option back to an optional listener together with the room. setRoom must
 * run before the dialog is first shown, because onCreate reads the room's name.
 */
package com.syvitor.smarthome.common.views;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.syvitor.smarthome.R;

import app.model.Room;

/**
 * 房间操作菜单(长按房间): 0房间排序, 1修改房间名称
 */
public class RoomOptionsDialog extends OptionsDialog {
    private Room room;
    private OnOptionListener listener;

    public RoomOptionsDialog(Context context) {
        super(context, R.layout.dialog_room_options, R.id.tv_option_room_sort, R.id.tv_option_room_name);
    }

    /**
     * Dialog.onCreate runs only on the first show, so a room set after that changes what the
     * listener receives but not the title shown.
     */
    public void setRoom(Room room) {
        this.room = room;
    }

    public void setOnOptionListener(OnOptionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.tv_option_title)).setText(room.getName());
    }

    @Override
    protected void onOption(int option) {
        if (listener != null)
            listener.onOption(room, option);
    }

    public interface OnOptionListener {
        void onOption(Room room, int option);
    }
}
