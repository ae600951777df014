package com.syvitor.smarthome.scene;

import static com.syvitor.smarthome.scene.SceneFixture.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syvitor.smarthome.R;
import com.syvitor.smarthome.home.ui.SceneActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The scene screens that need no scene tab, each started with the extras its caller passes. */
@RunWith(RobolectricTestRunner.class)
public class SceneScreensTest {

    private SceneFixture fx;

    @Before
    public void setUp() throws Exception {
        fx = new SceneFixture();
    }

    @After
    public void tearDown() throws Exception {
        fx.close();
    }

    /** The scene runner (opened from a room) lists the plist's known devices in their states; its buttons dim them. */
    @Test
    public void runnerShowsThePlistStatesAndDims() throws Exception {
        int sceneId = fx.cloudScene("回家");
        Intent intent = new Intent(fx.context, SceneActivity.class).putExtra("sceneId", sceneId).putExtra("roomName", "客厅");
        ActivityController<SceneActivity> controller = Robolectric.buildActivity(SceneActivity.class, intent).setup();
        SceneActivity activity = controller.get();
        assertEquals("客厅-回家", activity.getActionBar().getTitle());
        ListView list = activity.findViewById(R.id.list_view);
        await(() -> list.getAdapter().getCount() == 2);
        ListAdapter adapter = list.getAdapter();
        android.view.View lamp = adapter.getView(0, null, list);
        assertEquals("吊灯", ((TextView) lamp.findViewById(R.id.dimmerLightTitle)).getText().toString());
        assertEquals(R.drawable.ic_bulb_on, shadowOf(((ImageView) lamp.findViewById(R.id.dimmerLightPower)).getDrawable()).getCreatedFromResId());
        assertEquals(60, ((SeekBar) adapter.getView(1, null, list).findViewById(R.id.levelSeekBar)).getProgress());

        activity.findViewById(R.id.btn_close).performClick();
        fx.awaitDevice(SceneFixture.DIMMER, 0x50);
        controller.destroy();
    }
}
