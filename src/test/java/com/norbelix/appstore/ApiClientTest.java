/*
 * Robolectric tests of ApiClient. TestSupport.startServer runs before each test, and the server's
 * base URL comes from the norbelix.server system property. Each request stores its outcome in the
 * info or error field, and TestSupport.await blocks until one is set, so the asynchronous answers
 * can be checked in order. The cases cover an update found, no update, the server's error
 * envelope, and a connection that ends partway through the body.
 */
package com.norbelix.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norbelix.appstore.model.AppInfo;
import com.norbelix.appstore.model.UpdateInfo;
import com.norbelix.appstore.network.ApiClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    /**
     * Set by the callbacks; JUnit makes a new instance for each test, so both start null.
     */
    private UpdateInfo info;
    private String error;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    private void checkUpdate(String packageName, int versionCode, String platform) throws Exception {
        ApiClient.getInstance().checkUpdate(packageName, versionCode, platform,
                new ApiClient.UpdateCallback() {
                    @Override
                    public void onSuccess(UpdateInfo result) {
                        info = result;
                    }
                    @Override
                    public void onError(String message) {
                        error = message;
                    }
                });
        // Waits for a callback to store its result; callers must clear info before a second call,
        // or the wait passes at once.
        TestSupport.await(() -> info != null || error != null);
    }

    @Test
    public void checkUpdateReturnsTheServersAnswer() throws Exception {
        // Code 11 is below the server's 12, so an update is reported along with its URL, changelog
        // and forced flag.
        checkUpdate("com.norbelix.player", 11, "android");
        assertTrue(info.hasUpdate);
        assertEquals(12, info.latestVersionCode);
        assertEquals("2.1.0", info.latestVersionName);
        assertEquals(System.getProperty("norbelix.server") + "/files/player.apk", info.url);
        assertEquals("修复字幕错位", info.changelog);
        assertTrue(info.forceUpdate);

        // Cleared so the next await waits for the new answer instead of passing on the old one.
        info = null;
        // The latest code itself gives no update and no forced update.
        checkUpdate("com.norbelix.player", 12, "android");
        assertFalse(info.hasUpdate);
        assertFalse(info.forceUpdate);
    }

    @Test
    public void errorEnvelopeReachesOnError() throws Exception {
        // The ios platform makes the server answer with an error, whose message reaches onError
        // unchanged.
        checkUpdate("com.norbelix.player", 1, "ios");
        assertEquals("不支持的平台", error);
    }

    @Test
    public void connectionLostInTheBodyReachesOnError() throws Exception {
        // Frees the port so a raw socket can listen on it in the server's place.
        TestSupport.stopServer();
        String url = System.getProperty("norbelix.server");
        try (ServerSocket listener =
                     new ServerSocket(Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)))) {
            new Thread(() -> {
                try (Socket socket = listener.accept()) {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    // Reads request lines up to the blank line that ends the headers.
                    while (!in.readLine().isEmpty()) {}
                    // Promises 100 bytes but sends a short, unfinished JSON start and then closes,
                    // so reading the body fails.
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n"
                            + "{\"code\":0,\"data\":[").getBytes(StandardCharsets.UTF_8));
                } catch (IOException ignored) {
                }
            }).start();
            ApiClient.getInstance().getApps(new ApiClient.AppsCallback() {
                @Override
                public void onSuccess(List<AppInfo> apps) {
                }
                @Override
                public void onError(String message) {
                    error = message;
                }
            });
            TestSupport.await(() -> error != null);
        }
        // The message doubles as the failure text, so a wrong error shows in the report.
        assertTrue(error, error.startsWith("网络请求失败: "));
    }
}
