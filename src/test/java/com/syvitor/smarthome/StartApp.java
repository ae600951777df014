package com.syvitor.smarthome;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvitor.smarthome.scene.SceneFixture;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: launches the manifest's launcher activity under Robolectric, with
 * the cloud and host stand-ins on loopback (SceneFixture's demo home 我的家: room 客厅 with a lamp
 * and a dimmer, the scenes 回家 and 离家; owner 13800000001, password secret1), and shows what the
 * user sees, the screen's texts on standard output and a PNG in target/start/. Then it logs in
 * there with the demo account as a user would and shows the main screen the same way.
 * Excluded from the test run; run it with {@code mvn test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Rule
    public final SceneFixture demo = new SceneFixture(false);

    @Test
    public void start() throws Exception {
        demo.cloudScene("回家");
        demo.cloudScene("离家");
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        show(activity);
        ((EditText) activity.findViewById(R.id.input_account)).setText("13800000001");
        ((EditText) activity.findViewById(R.id.input_password)).setText("secret1");
        activity.findViewById(R.id.btn_login).performClick();
        SceneFixture.await(activity::isFinishing);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        ImageView status = main.get().findViewById(R.id.txt_notice);
        SceneFixture.await(() -> status.getDrawable().getConstantState()
                == main.get().getDrawable(R.mipmap.icon_conn_normal).getConstantState());
        show(main.get());
        main.destroy();
    }

    private static void show(Activity activity) throws Exception {
        ShadowLooper.idleMainLooper();
        Class<?> type = activity.getClass();
        View root = activity.getWindow().getDecorView();
        System.out.println("START: " + type.getName());
        printTexts(root);
        File png = new File("target/start/" + type.getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("START: screen saved to " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
