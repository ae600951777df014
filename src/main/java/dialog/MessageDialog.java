/*
 * Lists pushed messages in a dialog sized to 80% of the screen width. The view button dismisses
 * the dialog and then calls the action listener, while the close button cancels it, which runs any
 * cancel listener instead. The caller keeps ownership of the message list and calls refresh after
 * changing it.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syvitor.smarthome.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.chat.model.ContentMessage;
import app.util.AppPreferences;

/**
 * 主机推送的弹窗消息: 列出消息(最新在前), 查看时转到家庭聊天, 关闭即取消
 */
public class MessageDialog extends Dialog {
    private final List<ContentMessage> messages;
    private ArrayAdapter<ContentMessage> adapter;
    private ActionListener actionListener;

    public MessageDialog(Context context, List<ContentMessage> messages) {
        super(context, R.style.CustomDialogStyle);
        // Not copied: the adapter reads this same list, so messages the caller adds appear after
        // refresh.
        this.messages = messages;
    }

    public void setActionListener(ActionListener listener) {
        this.actionListener = listener;
    }

    /** 消息列表有变化时刷新 */
    public void refresh() {
        // Before onCreate there is no adapter yet, and the first show reads the list as it is
        // then.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_message);
        // A 1080-pixel-wide screen gives an 864-pixel-wide dialog, and the height wraps the list.
        getWindow().setLayout((int) (AppPreferences.getDisplayMetrics(getContext()).widthPixels * 0.8), WindowManager.LayoutParams.WRAP_CONTENT);
        final SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
        adapter = new ArrayAdapter<ContentMessage>(getContext(), android.R.layout.simple_list_item_1, messages) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                ContentMessage message = getItem(position);
                // getTime is in seconds and is multiplied by 1000 for Date; the 1000L literal
                // makes the multiplication use long arithmetic.
                view.setText(format.format(new Date(message.getTime() * 1000L)) + "  " + message.getContent());
                return view;
            }
        };
        ((ListView) findViewById(R.id.lv_message)).setAdapter(adapter);
        findViewById(R.id.tv_message_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (actionListener != null) {
                    actionListener.onAction();
                }
            }
        });
        findViewById(R.id.tv_message_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike dismiss, cancel also notifies an OnCancelListener, which lets callers
                // tell closing apart from viewing.
                cancel();
            }
        });
    }

    public interface ActionListener {
        void onAction();
    }
}
