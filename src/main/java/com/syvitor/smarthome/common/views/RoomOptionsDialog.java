package com.syvitor.smarthome.common.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syvitor.smarthome.R;

import app.model.Room;

/**
 * 房间操作菜单(长按房间): 0房间排序, 1修改房间名称
 */
public class RoomOptionsDialog extends Dialog {
    private static final int[] OPTIONS = {R.id.tv_option_room_sort, R.id.tv_option_room_name};

    private Room room;
    private OnOptionListener listener;

    public RoomOptionsDialog(Context context) {
        super(context, R.style.dialog);
    }

    public void setRoom(Room room) {
        this.room = room;
    }

    public void setOnOptionListener(OnOptionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_room_options);
        setCanceledOnTouchOutside(true);
        ((TextView) findViewById(R.id.tv_option_title)).setText(room.getName());
        for (int i = 0; i < OPTIONS.length; i++) {
            final int option = i;
            findViewById(OPTIONS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (listener != null)
                        listener.onOption(room, option);
                }
            });
        }
    }

    public interface OnOptionListener {
        void onOption(Room room, int option);
    }
}
