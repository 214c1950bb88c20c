/*
 * Exercises the updates and mine tabs of MainActivity against the TestSupport server. setUp gives
 * each test a fresh activity. The tab() helper switches tabs, applies the fragment transaction at
 * once and returns that fragment's root view, which the test then drives. Update counts depend on
 * the packages faked in the shadow PackageManager compared with the catalog versions the server
 * returns. The health tests depend on the server's reply, or on its absence once stopped.
 */
package com.norbelix.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.norbelix.appstore.fragment.MineFragment;
import com.norbelix.appstore.fragment.UpdatesFragment;
import com.norbelix.appstore.util.AppStateStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdatesAndMineTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.reset();
        // The activity is built after reset, so it sees no leftover active download.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private View tab(int navId, Class<?> type) {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_nav)).setSelectedItemId(navId);
        // Applying the pending transaction synchronously guarantees the fragment exists and has a
        // view. Otherwise findFirst().get() could throw NoSuchElementException, or requireView
        // could throw.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().getFragments().stream()
                .filter(type::isInstance).findFirst().get().requireView();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void updatesListsInstalledStoreAppsCountsUpdatesAndUpdatesAll() throws Exception {
        TestSupport.installApp("com.norbelix.notes", 5);
        TestSupport.installApp("com.norbelix.files", 3);
        // A package outside the store catalog is installed to show it is left out: only two of the
        // three packages are listed.
        TestSupport.installApp("com.example.other", 1);
        View page = tab(R.id.nav_updates, UpdatesFragment.class);
        RecyclerView list = page.findViewById(R.id.recycler_view);
        TestSupport.await(() -> list.getAdapter().getItemCount() == 2);
        // Exactly one of the two listed apps has a newer catalog version, and the update-all bar
        // shows because that count is non-zero.
        assertEquals("1 款应用可更新", text(page, R.id.tv_update_summary));
        assertEquals("1 款应用待更新", text(page, R.id.tv_pending_count));
        assertEquals(View.VISIBLE, page.findViewById(R.id.layout_update_all_bar).getVisibility());

        // Update-all enqueues one DownloadManager request for each updatable app, here one. The
        // toast reports that count, and the notes package is marked as downloading, so it is the
        // updatable one.
        page.findViewById(R.id.btn_update_all).performClick();
        assertEquals("已开始下载 1 个更新", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf((DownloadManager) activity.getSystemService(
                Context.DOWNLOAD_SERVICE)).getRequestCount());
        assertTrue(AppStateStore.isDownloading("com.norbelix.notes"));
    }

    @Test
    public void healthCheckShowsTheServersAnswer() throws Exception {
        View page = tab(R.id.nav_mine, MineFragment.class);
        page.findViewById(R.id.item_health).performClick();
        // The health check finishes in the background, and the detail card becoming visible marks
        // its end.
        TestSupport.await(() -> page.findViewById(R.id.card_health_detail).getVisibility() == View.VISIBLE);
        assertEquals("服务器状态: ok", text(page, R.id.tv_health_status));
        // contains() is used because the detail can hold more lines around the version and status
        // from the server's reply.
        assertTrue(text(page, R.id.tv_health_detail).contains("版本: 1.0.0-stub\n状态: ok"));

        page.findViewById(R.id.item_about).performClick();
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        // The about dialog's message is read through the platform's android.R.id.message view.
        assertEquals("版本 1.0", ((TextView) about.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void healthCheckShowsTheErrorOfAServerThatFails() throws Exception {
        View page = tab(R.id.nav_mine, MineFragment.class);
        // The server is stopped only after the tab is open, so only the health request fails. The
        // next setUp's startServer brings it back on the same port.
        TestSupport.stopServer();
        page.findViewById(R.id.item_health).performClick();
        TestSupport.await(() -> page.findViewById(R.id.card_health_detail).getVisibility() == View.VISIBLE);
        assertEquals("服务器连接失败", text(page, R.id.tv_health_status));
        // On failure the detail starts with the network error text instead of the server's fields.
        assertTrue(text(page, R.id.tv_health_detail).startsWith("网络请求失败"));
    }
}
