/*
 * Runs HttpClient against a local CloudServer started fresh for each test. The value start(0)
 * returns is set as the HttpClient.CLOUD_PROPERTY system property before each test and cleared
 * afterwards. The test posts a stale token to the config URL, waits for the failure callback, and
 * checks both its code and that the application broadcast LOGIN_INVALID.
 */
package http;

import static com.syvitor.smarthome.scene.SceneFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import stub.cloud.CloudServer;

/** HttpClient against the cloud stand-in on loopback, with the URLs the app calls. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private CloudServer cloud;

    @Before
    public void startCloud() throws Exception {
        cloud = new CloudServer();
        System.setProperty(HttpClient.CLOUD_PROPERTY, cloud.start(0));
    }

    @After
    public void stopCloud() {
        // Cleared before stopping, so later tests do not see a property pointing at a stopped
        // server.
        System.clearProperty(HttpClient.CLOUD_PROPERTY);
        cloud.stop();
    }

    @Test
    public void staleTokenBroadcastsLoginInvalid() {
        Map<String, Object> params = new HashMap<>();
        params.put("token", "stale");
        // A one-element array, so the anonymous callback can write the result the test then reads.
        final int[] code = new int[1];
        HttpClient.post(context, "https://app.smarthome.example/Cloud/load/v4/configdata.aspx", params, new HttpCallback() {
            @Override
            public void onFailure(int failure, String msg) {
                code[0] = failure;
            }
        });
        // The callback arrives asynchronously; 0 means no failure has been reported yet.
        await(() -> code[0] != 0);
        assertEquals(10086, code[0]);
        boolean sent = false;
        // Scans every broadcast the application sent, since other intents may have been sent as
        // well.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            sent |= "com.syvitor.smarthome.LOGIN_INVALID".equals(intent.getAction());
        }
        assertTrue(sent);
    }
}
