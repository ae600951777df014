package dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.syvitor.smarthome.R;

import app.model.VersionInfo;
import app.util.AppPreferences;

/**
 * 发现App新版本弹窗: 显示版本号与更新内容, 点击更新交给ConfirmListener; 非强制更新时可取消
 */
public class UpgradeDialog extends Dialog {

    private final Context         context;
    private final VersionInfo     versionInfo;
    private final ConfirmListener confirmListener;

    public UpgradeDialog(Context context, VersionInfo versionInfo, ConfirmListener listener) {
        super(context, R.style.CustomDialogStyle);
        this.context = context;
        this.versionInfo = versionInfo;
        this.confirmListener = listener;
    }

    private void setWindowSize() {
        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = window.getAttributes();
        DisplayMetrics metrics = AppPreferences.getDisplayMetrics(context);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        if (height * 1f / width < 1.5f) {
            lp.width = (int) (width * 0.4);
        } else {
            lp.width = (int) (width * 0.8);
        }
        window.setAttributes(lp);
    }

    private void bindViews() {
        ((TextView) findViewById(R.id.title)).setText("发现新版本 v" + versionInfo.getVersionName());
        ((TextView) findViewById(R.id.desc)).setText(versionInfo.getDescribe());
        findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
        setCancelable(!versionInfo.isMustUpdate());
        setWindowSize();
        bindViews();
    }

    public interface ConfirmListener {
        void onConfirm(UpgradeDialog dialog);
    }
}
