/*
 * Shows a new-version notice with the version name and description, passes the confirm tap on to a
 * ConfirmListener, and for a mandatory update hides the cancel button and its divider and blocks
 * dismissal. The constructor only stores its arguments; views are looked up in onCreate, after the
 * layout is set.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.syvitor.smarthome.R;

import app.model.VersionInfo;
import app.util.AppPreferences;

/**
 * 发现App新版本弹窗: 显示版本号与更新内容, 点击更新交给ConfirmListener; 非强制更新时可取消
 */
public class UpgradeDialog extends Dialog {

    /**
     * Used only to read the display metrics that size the window.
     */
    private final Context         context;
    private final VersionInfo     versionInfo;
    private final ConfirmListener confirmListener;

    public UpgradeDialog(Context context, VersionInfo versionInfo, ConfirmListener listener) {
        super(context, R.style.CustomDialogStyle);
        this.context = context;
        this.versionInfo = versionInfo;
        this.confirmListener = listener;
    }

    private void bindViews() {
        ((TextView) findViewById(R.id.title)).setText("发现新版本 v" + versionInfo.getVersionName());
        ((TextView) findViewById(R.id.desc)).setText(versionInfo.getDescribe());
        findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener runs, so the listener receives a
                // dialog that is already closed.
                dismiss();
                if (confirmListener != null) {
                    confirmListener.onConfirm(UpgradeDialog.this);
                }
            }
        });
        View cancelBtn = findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() rather than dismiss(), so any cancel listener set by the caller is also
                // notified.
                cancel();
            }
        });
        if (versionInfo.isMustUpdate()) {
            findViewById(R.id.split).setVisibility(View.GONE);
            cancelBtn.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_upgrade);
        // For a mandatory update, the back key and outside touches cannot close the dialog either,
        // matching the hidden cancel button.
        setCancelable(!versionInfo.isMustUpdate());
        // The width is 80% of the screen width, truncated: 1080 px gives 864. The height wraps the
        // content.
        getWindow().setLayout((int) (AppPreferences.getDisplayMetrics(context).widthPixels * 0.8), WindowManager.LayoutParams.WRAP_CONTENT);
        // Must come after setContentView, because findViewById returns null until the layout
        // exists.
        bindViews();
    }

    public interface ConfirmListener {
        void onConfirm(UpgradeDialog dialog);
    }
}
