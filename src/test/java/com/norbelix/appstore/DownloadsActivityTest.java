/*
 * Tests DownloadsActivity under Robolectric against the shadow DownloadManager, which records
 * requests and lets a test set their sizes and status. Each test creates a download, either
 * through DownloadHelper or by enqueuing it directly, then opens the activity and finds a list row
 * by a view id that only that kind of row contains. It then checks the row's texts and what its
 * buttons do. TestSupport.reset runs before each test, so no active download or cached
 * FileProvider path from an earlier test remains.
 */
package com.norbelix.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.norbelix.appstore.util.AppStateStore;
import com.norbelix.appstore.util.DownloadHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DownloadsActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The system DownloadManager, which Robolectric shadows. Tests reach each request through
     * shadowOf(dm).getRequest(id) to fake its progress or completion.
     */
    private final DownloadManager dm =
            (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

    @Before
    public void setUp() throws Exception {
        // Without this, an active download left by another test class would add a row and break
        // the row lookups and the empty-state check.
        TestSupport.reset();
    }

    private DownloadsActivity open() {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // list is laid out before rows are read.
        return Robolectric.buildActivity(DownloadsActivity.class).setup().get();
    }

    /** The first row whose layout has that view, after the list is laid out. */
    private static View row(DownloadsActivity activity, int id) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Only attached child views are scanned, so this finds a row only while it is on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(id) != null) return list.getChildAt(i);
        }
        throw new AssertionError("no row with that view");
    }

    private static String text(View row, int id) {
        // The cast assumes the id names a TextView; any other view type throws ClassCastException.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void activeDownloadShowsProgressAndCancelRemovesIt() {
        // The returned value is the DownloadManager request id. It is used below to reach the
        // shadow request, which records the request but never fetches the URL.
        long id = DownloadHelper.startDownload(context, "http://127.0.0.1:9/files/calc.apk",
                "calc.apk", "简算", "com.norbelix.calc");
        DownloadsActivity activity = open();
        // With no sizes set yet, the row shows the active label with a speed of zero.
        assertEquals("下载中 · 0 B/s", text(row(activity, R.id.tv_progress), R.id.tv_progress));

        shadowOf(shadowOf(dm).getRequest(id)).setTotalSize(2048);
        shadowOf(shadowOf(dm).getRequest(id)).setBytesSoFar(1024);
        // 1024 of 2048 bytes gives 50%. Idling the main looper for one second lets the activity
        // refresh, so the expected speed is 1024 bytes in that second, 1.0 KB/s, and the sizes
        // read 1.0 KB of 2.0 KB.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The row is looked up again after the refresh instead of reusing the view found before
        // it.
        View row = row(activity, R.id.tv_progress);
        assertEquals("简算", text(row, R.id.tv_title));
        assertEquals("50% · 1.0 KB/s", text(row, R.id.tv_progress));
        assertEquals("1.0 KB / 2.0 KB", text(row, R.id.tv_sub));

        // On an active row the action button cancels. The package must stop being marked as
        // downloading, and its request must leave DownloadManager.
        row.findViewById(R.id.btn_action).performClick();
        assertFalse(AppStateStore.isDownloading("com.norbelix.calc"));
        assertEquals(0, shadowOf(dm).getRequestCount());
    }

    @Test
    public void finishedDownloadInstallsAndDeletesAfterTheDialog() throws Exception {
        // The shadow manager writes no file, so the test writes one itself at the same folder and
        // name the request targets below. Its 100 bytes produce the "100 B" prefix checked later.
        File apk = new File(context.getExternalFilesDir("norbelix_downloads"), "files.apk");
        Files.write(apk.toPath(), new byte[100]);
        long id = dm.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1:9/files.apk"))
                .setTitle("文件管家")
                .setDestinationInExternalFilesDir(context, "norbelix_downloads", "files.apk"));
        // A successful status makes the activity show the record as finished, with install and
        // delete buttons instead of progress.
        shadowOf(shadowOf(dm).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        DownloadsActivity activity = open();

        View row = row(activity, R.id.btn_delete);
        assertEquals("文件管家", text(row, R.id.tv_title));
        // Only the size prefix is checked; the text after the separator is not asserted.
        assertTrue(text(row, R.id.tv_sub).startsWith("100 B · "));

        row.findViewById(R.id.btn_install).performClick();
        Intent installer = shadowOf(activity).getNextStartedActivity();
        // The installer gets a FileProvider content URI, not a file path. Its authority and path
        // segment must match the app's provider setup.
        assertEquals("content://com.norbelix.appstore.fileprovider/downloads/files.apk",
                installer.getData().toString());

        row.findViewById(R.id.btn_delete).performClick();
        // Delete only opens a confirmation dialog, so the file must still exist until the positive
        // button is pressed.
        assertTrue(apk.exists());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        // Idling runs the work posted after confirmation. The file is then gone, the request is
        // removed, and with no rows left the empty label shows.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(apk.exists());
        assertEquals(0, shadowOf(dm).getRequestCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_empty).getVisibility());
    }

    @Test
    public void nothingShowsTheEmptyState() {
        // After reset there are no requests and no active downloads, so the list starts empty.
        assertEquals(View.VISIBLE, open().findViewById(R.id.tv_empty).getVisibility());
    }
}
