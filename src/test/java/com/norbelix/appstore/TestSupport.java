package com.norbelix.appstore;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.norbelix.appstore.util.AppStateStore;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Starts the stand-in store server of stubs/ and points ApiClient at it; shared test steps. */
final class TestSupport {

    private static Process server;

    private TestSupport() {}

    /** Starts the server once, and again on the same port after {@link #stopServer()}. */
    static synchronized void startServer() throws Exception {
        // A live server is reused by every test and class.
        if (server != null && server.isAlive()) return;
        String url = System.getProperty("norbelix.server");
        // Port 0 on first start; after a stop, the port of the saved URL, so the address ApiClient
        // already has stays valid.
        String port = url == null ? "0" : url.substring(url.lastIndexOf(':') + 1);
        server = new ProcessBuilder("python3", "stubs/server.py", port).start();
        System.setProperty("norbelix.server",
                new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
        // The hook captures this process rather than the field, which a restart overwrites.
        Process started = server;
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
    }

    static synchronized void stopServer() throws Exception {
        // waitFor ensures the process has exited before the test goes on.
        server.destroy();
        server.waitFor();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Idling runs callbacks posted by background work; the sleep gives those threads time
            // to post them.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Installs a package with that version code and a launcher activity. */
    static void installApp(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(versionCode);
        // The launcher activity gives the package a launch intent.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addActivityIfNotPresent(main);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForActivity(main, filter);
    }

    /**
     * Static state outlives a test: each test starts with no active download, and FileProvider
     * forgets the paths of the last test's folders.
     */
    static void reset() throws Exception {
        // Every package still marked downloading is cleared.
        for (String packageName : AppStateStore.snapshotActive().keySet()) {
            AppStateStore.removeDownloading(packageName);
        }
        // FileProvider keeps its paths in this private static field; clearing it makes each test's
        // folders be read afresh.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}
