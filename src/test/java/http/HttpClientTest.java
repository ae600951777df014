package http;

import static com.syvitor.smarthome.scene.SceneFixture.await;
import static com.syvitor.smarthome.scene.SceneFixture.login;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import stub.cloud.CloudServer;
import util.PasswordUtils;

/** HttpClient against the cloud stand-in on loopback, with the URLs the app calls. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private CloudServer cloud;
    private String base;

    @Before
    public void startCloud() throws Exception {
        cloud = new CloudServer();
        base = cloud.start(0);
        System.setProperty(HttpClient.CLOUD_PROPERTY, base);
    }

    @After
    public void stopCloud() {
        System.clearProperty(HttpClient.CLOUD_PROPERTY);
        cloud.stop();
    }

    @Test
    public void uploadDownloadAndTextGetArriveWhole() throws Exception {
        cloud.addAccount("13800000003", "secret3");
        String token = login("13800000003", "secret3");
        byte[] bytes = new byte[300 * 1024];
        Random random = new Random(7);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) ('a' + random.nextInt(26));
        }
        File upload = File.createTempFile("voice", ".amr");
        Files.write(upload.toPath(), bytes);
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("file", upload);
        final Result uploaded = new Result();
        HttpClient.upload(context, "https://app.smarthome.example/Upload/FileWebUrl.aspx", params, uploaded);
        await(() -> uploaded.done);
        String url = uploaded.json.getString("file_url");

        final File saved = File.createTempFile("download", ".bin");
        final boolean[] state = new boolean[2];
        HttpClient.download(context, url, saved.getAbsolutePath(), new DownloadCallback() {
            public void onStart() {
                state[0] = true;
            }

            public void onProgress(int progress) {
            }

            public void onComplete(JSONObject response) {
                state[1] = true;
            }

            public void onError(int code, String msg) {
                throw new AssertionError(msg);
            }
        }, true);
        await(() -> state[1]);
        assertTrue(state[0]);
        assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));

        final String[] text = new String[1];
        HttpClient.get(context, url, new HttpCallback() {
            @Override
            public void onSuccess(String response) {
                text[0] = response;
            }

            public void onFailure(int code, String msg) {
                throw new AssertionError(msg);
            }
        });
        await(() -> text[0] != null);
        assertEquals(new String(bytes, "UTF-8"), text[0]);
    }

    @Test
    public void passwordRuleAndHash() {
        assertFalse(PasswordUtils.isValid("12345"));
        assertTrue(PasswordUtils.isValid("123456"));
        assertTrue(PasswordUtils.isValid("1234567890123456"));
        assertFalse(PasswordUtils.isValid("12345678901234567"));
        assertEquals("e10adc3949ba59abbe56e057f20f883e", PasswordUtils.encrypt("123456"));
    }

    @Test
    public void urlSettingReplacesOnlyExampleHosts() {
        assertEquals(base + "/Cloud/a.aspx?x=1", HttpClient.resolve("https://app.vendor.example/Cloud/a.aspx?x=1"));
        assertEquals("http://gateway.lan:8082/Cloud/h5/energy", HttpClient.resolve("http://gateway.lan:8082/Cloud/h5/energy"));
        System.clearProperty(HttpClient.CLOUD_PROPERTY);
        assertEquals("https://app.vendor.example/Cloud/a.aspx", HttpClient.resolve("https://app.vendor.example/Cloud/a.aspx"));
    }

    @Test
    public void staleTokenBroadcastsLoginInvalid() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("token", "stale");
        assertEquals(10086, post("https://app.smarthome.example/Cloud/load/v4/configdata.aspx", params).code);
        boolean sent = false;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            sent |= "com.syvitor.smarthome.LOGIN_INVALID".equals(intent.getAction());
        }
        assertTrue(sent);
    }

    private Result post(String url, Map<String, Object> params) {
        final Result result = new Result();
        HttpClient.post(context, url, params, result);
        await(() -> result.done);
        return result;
    }

    static class Result extends HttpCallback {
        JSONObject json;
        int code;
        boolean done;

        @Override
        public void onSuccess(JSONObject response) {
            json = response;
            done = true;
        }

        @Override
        public void onFailure(int code, String msg) {
            this.code = code;
            done = true;
        }
    }
}
