/*
 * Robolectric tests of AppDetailActivity, opened by the "app_id" extra. TestSupport starts the
 * server and resets state before each test. The cases check the detail fields and the back button,
 * the toast and finish for an unknown id, and the download flow. That flow covers the request's
 * URL and destination, the installer intent after success, no installer after failure, and the
 * install button coming back when the record is removed. Downloads move on by setting the shadow
 * request's status and advancing the main looper one second, which lets AppStateStore's poll run;
 * a last case installs packages to see update and open.
 */
package com.norbelix.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.material.chip.ChipGroup;
import com.norbelix.appstore.util.AppStateStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppDetailActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.reset();
    }

    private static ActivityController<AppDetailActivity> start(String appId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppDetailActivity.class)
                .putExtra("app_id", appId);
        // setup drives the activity through create, start and resume, so loading starts as in a
        // real launch.
        return Robolectric.buildActivity(AppDetailActivity.class, intent).setup();
    }

    private static AppDetailActivity open(String appId) {
        return start(appId).get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits for the install button of notes, clicks it and returns the download's id. */
    private static long clickInstall(AppDetailActivity activity) throws InterruptedException {
        // Waits until the button reads install, meaning the detail has loaded, before clicking.
        TestSupport.await(() -> text(activity, R.id.btn_action).equals("安装"));
        activity.findViewById(R.id.btn_action).performClick();
        // The click registered the download under the notes package, where its DownloadManager id
        // is read.
        return AppStateStore.snapshotActive().get("com.norbelix.notes").downloadId;
    }

    @Test
    public void showsTheServersDetailForTheIdAndBackCloses() throws Exception {
        AppDetailActivity activity = open("player");
        // Waits for the name because the detail arrives asynchronously, then checks the other
        // fields.
        TestSupport.await(() -> text(activity, R.id.tv_name).equals("青屏播放器"));
        assertEquals("Norbelix · 影音", text(activity, R.id.tv_developer));
        assertEquals("评分 4.2 分", text(activity, R.id.tv_rating));
        assertEquals("2.1.0", text(activity, R.id.tv_version));
        assertEquals("2026-10-02", text(activity, R.id.tv_update_date));
        assertEquals("8800", text(activity, R.id.tv_downloads));
        assertEquals("适用于 Android 8.0 及以上", text(activity, R.id.tv_min_android));
        // The player detail is expected to bring exactly one tag chip.
        assertEquals(1, ((ChipGroup) activity.findViewById(R.id.chip_group_tags)).getChildCount());

        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unknownIdClosesWithToast() throws Exception {
        AppDetailActivity activity = open("no-such-app");
        // Waits for the activity to finish; the latest toast then carries the server's message.
        TestSupport.await(activity::isFinishing);
        assertEquals("加载失败: 应用不存在", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void installDownloadsIntoTheFolderAndSuccessOpensTheInstaller() throws Exception {
        ActivityController<AppDetailActivity> controller = start("notes");
        AppDetailActivity activity = controller.get();
        long id = clickInstall(activity);
        assertEquals("下载中", text(activity, R.id.btn_action));
        ShadowDownloadManager downloads = shadowOf((DownloadManager)
                activity.getSystemService(Context.DOWNLOAD_SERVICE));
        DownloadManager.Request request = downloads.getRequest(id);
        assertEquals(System.getProperty("norbelix.server") + "/files/notes.apk",
                shadowOf(request).getUri().toString());
        // The expected destination is notes.apk, the URL's last segment, in the app's
        // norbelix_downloads external folder.
        File apk = new File(activity.getExternalFilesDir("norbelix_downloads"), "notes.apk");
        assertEquals(Uri.fromFile(apk), shadowOf(request).getDestination());

        // Marking the request successful and advancing one second lets the pending poll see it,
        // drop the entry and start the installer.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(AppStateStore.isDownloading("com.norbelix.notes"));
        Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The content URI uses the fileprovider authority, followed by the downloads path name and
        // the file name.
        assertEquals("content://com.norbelix.appstore.fileprovider/downloads/notes.apk",
                installer.getData().toString());
        // Back from the installer, the button shows the state again.
        controller.pause().resume();
        assertEquals("安装", text(activity, R.id.btn_action));
    }

    @Test
    public void failedDownloadLeavesTheStoreWithoutInstaller() throws Exception {
        AppDetailActivity activity = open("notes");
        long id = clickInstall(activity);
        DownloadManager.Request request = shadowOf((DownloadManager)
                activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id);

        shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(AppStateStore.isDownloading("com.norbelix.notes"));
        // A failed download drops the entry and starts no activity.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void removedDownloadGivesTheInstallButtonBack() throws Exception {
        AppDetailActivity activity = open("notes");
        long id = clickInstall(activity);
        // Runs the pending main-thread work before the record is removed.
        shadowOf(Looper.getMainLooper()).idle();

        ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).remove(id);
        // With the record gone the query finds no row, which poll treats as failed, so the button
        // returns to install with a click listener.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("安装", text(activity, R.id.btn_action));
        assertTrue(activity.findViewById(R.id.btn_action).hasOnClickListeners());
    }

    @Test
    public void installedVersionShowsUpdateOrOpenAndOpenLaunchesThePackage() throws Exception {
        // Player at 11 is below the offered version and should show update; files at 3 is expected
        // to show open.
        TestSupport.installApp("com.norbelix.player", 11);
        TestSupport.installApp("com.norbelix.files", 3);
        AppDetailActivity player = open("player");
        TestSupport.await(() -> text(player, R.id.btn_action).equals("更新"));

        AppDetailActivity files = open("files");
        TestSupport.await(() -> text(files, R.id.btn_action).equals("打开"));
        files.findViewById(R.id.btn_action).performClick();
        // Open starts the package's launch intent, a MAIN action aimed at that package's
        // component.
        Intent launched = shadowOf(files).getNextStartedActivity();
        assertEquals("com.norbelix.files", launched.getComponent().getPackageName());
        assertEquals(Intent.ACTION_MAIN, launched.getAction());
    }
}
