package com.syvitor.smarthome.home.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static com.syvitor.smarthome.scene.SceneFixture.await;
import static com.syvitor.smarthome.scene.SceneFixture.login;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.views.NetVideoView;
import com.syvitor.smarthome.device.bean.CameraDevice;
import com.syvitor.smarthome.device.bean.DeviceType;
import com.syvitor.smarthome.device.db.impl.DeviceImpl;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.util.AppPreferences;
import http.HttpClient;
import stub.cloud.CloudServer;

/** The camera wall and the full-screen camera, away from home: the stream goes through the FRP port the cloud stand-in hands out. */
@RunWith(RobolectricTestRunner.class)
public class VideoMonitorActivityTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private final CloudServer cloud = new CloudServer();

    @After
    public void stopCloud() {
        System.clearProperty(HttpClient.CLOUD_PROPERTY);
        cloud.stop();
    }

    @Test
    public void theWallListsTheHomesCamerasAndOneOpensFullScreen() throws Exception {
        System.setProperty(HttpClient.CLOUD_PROPERTY, cloud.start(0));
        int userId = cloud.addAccount("13800000021", "secret1");
        int homeId = cloud.addHome(userId, "我的家", 7, "A1B2C3D4E5F6", "127.0.0.1", 1);
        int cameraId = cloud.add(homeId, "equipmentList", new JSONObject().put("equipmentName", "门口"), "equipmentId").getInt("equipmentId");
        CameraDevice camera = new CameraDevice();
        camera.setId(cameraId);
        camera.setName("门口");
        camera.setType(DeviceType.CAMERA);
        camera.setPropertiesStr(new JSONObject().put("localUrl", "rtsp://admin:#pass#@camera.lan:554/live").put("password", "1234").toString());
        new DeviceImpl(context).insert(camera);
        AppPreferences.getPreferences(context).edit().putString("token", login("13800000021", "secret1")).commit();
        // the camera's stream: its first frame shows 100 ms after it starts
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo stream = new ShadowMediaPlayer.MediaInfo(60000, 0);
            stream.scheduleInfoAtOffset(100, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            return stream;
        });
        String stream = "rtsp://admin:1234@127.0.0.1:7000/live";

        VideoMonitorActivity wall = Robolectric.buildActivity(VideoMonitorActivity.class).setup().get();
        LinearLayout cameras = wall.findViewById(R.id.llRoot);
        await(() -> cameras.getChildCount() == 1);
        View item = cameras.getChildAt(0);
        assertEquals("门口", ((TextView) item.findViewById(R.id.tvName)).getText().toString());
        play(item.findViewById(R.id.videoView), stream);
        assertEquals(View.VISIBLE, item.findViewById(R.id.tvReload).getVisibility());

        item.findViewById(R.id.ivZoomOut).performClick();
        CameraActivity full = Robolectric.buildActivity(CameraActivity.class, shadowOf(wall).getNextStartedActivity()).setup().get();
        assertFalse(full.getActionBar().isShowing());
        play(full.findViewById(R.id.cvv_video), stream);
        assertEquals(View.GONE, full.findViewById(R.id.pb_progress).getVisibility());
    }

    /** The window hands the view its surface; the stream named plays. */
    private void play(NetVideoView view, String stream) {
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ShadowMediaPlayer player = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(stream), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }
}
