package com.norbelix.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norbelix.appstore.model.UpdateInfo;
import com.norbelix.appstore.network.ApiClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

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
        TestSupport.await(() -> info != null || error != null);
    }

    @Test
    public void checkUpdateReturnsTheServersAnswer() throws Exception {
        checkUpdate("com.norbelix.player", 11, "android");
        assertTrue(info.hasUpdate);
        assertEquals(12, info.latestVersionCode);
        assertEquals("2.1.0", info.latestVersionName);
        assertEquals(System.getProperty("norbelix.server") + "/files/player.apk", info.url);
        assertEquals("修复字幕错位", info.changelog);
        assertTrue(info.forceUpdate);

        info = null;
        checkUpdate("com.norbelix.player", 12, "android");
        assertFalse(info.hasUpdate);
        assertFalse(info.forceUpdate);
    }

    @Test
    public void errorEnvelopeReachesOnError() throws Exception {
        checkUpdate("com.norbelix.player", 1, "ios");
        assertEquals("不支持的平台", error);
    }
}
