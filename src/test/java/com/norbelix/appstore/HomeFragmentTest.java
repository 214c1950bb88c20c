/*
 * Tests the home list of MainActivity against the local server that TestSupport starts. Each test
 * launches the activity, then waits until the catalog has loaded in the background and filled both
 * the adapter and the laid-out RecyclerView. It then checks row texts, category and search
 * filtering, install-state buttons and failure handling. Expected counts, names and ids such as
 * "player" come from the catalog that server returns. Installed packages are faked in the shadow
 * PackageManager before launch.
 */
package com.norbelix.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    /**
     * The activity and list fields are set by launch(), and the text and row helpers read them, so
     * launch must come first.
     */
    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // startServer does nothing while the server is alive, and brings it back on the same port
        // after a stopServer in an earlier test.
        TestSupport.startServer();
        TestSupport.reset();
    }

    private void launch(int expectedApps) throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(R.id.recycler_view);
        // Both counts are awaited because the adapter can reach the expected count before its rows
        // are attached, and row() indexes attached children.
        TestSupport.await(() -> list.getAdapter().getItemCount() == expectedApps
                && list.getChildCount() == expectedApps);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * This treats a child index as the adapter position, which holds here because all four rows
     * are laid out from the top with no scrolling.
     */
    private String row(int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheServersAppsAndOpensTheDetailOfATappedOne() throws Exception {
        launch(4);
        assertEquals("Norbelix 便签", row(0, R.id.tv_name));
        assertEquals("随手记录灵感与待办", row(0, R.id.tv_summary));
        // Only the category and rating prefix is asserted.
        assertTrue(row(0, R.id.tv_meta).startsWith("效率 · 4.6 分 · "));
        assertEquals("全部应用（4）", text(R.id.tv_section_title));

        list.getChildAt(1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), started.getComponent().getClassName());
        // Row 1 is the app whose catalog id is "player"; it is passed to the detail screen in the
        // "app_id" extra.
        assertEquals("player", started.getStringExtra("app_id"));
    }

    @Test
    public void searchAndCategoryNarrowTheList() throws Exception {
        launch(4);
        LinearLayout categories = activity.findViewById(R.id.layout_categories);
        // 全部, then the catalog's categories in order
        assertEquals(4, categories.getChildCount());
        // Index 0 is the all-apps chip, so index 3 is the catalog's third category.
        assertEquals("工具", ((TextView) categories.getChildAt(3)).getText().toString());

        categories.getChildAt(3).performClick();
        // Filtering happens synchronously on the click, so the count drops from 4 to 2 without
        // waiting. The section title shows the category and its count.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("工具（2）", text(R.id.tv_section_title));

        ((EditText) activity.findViewById(R.id.et_search)).setText("计算");
        // The search applies on top of the chosen category at once. One of the two apps in that
        // category matches, and the title adds the search term.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("工具 · 搜索「计算」（1）", text(R.id.tv_section_title));

        categories.getChildAt(1).performClick();
        // Switching to another category keeps the search text, and no app there matches it, so the
        // list is empty and the empty label shows.
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_empty).getVisibility());
    }

    @Test
    public void buttonSaysInstallUpdateOrOpenByInstalledVersion() throws Exception {
        TestSupport.installApp("com.norbelix.player", 11);
        // Row 1 is the "player" app. Version 11 installed shows the update label, so the catalog
        // version is higher; the other installed package decides row 2.
        TestSupport.installApp("com.norbelix.files", 3);
        launch(4);
        // Row 0's package is not installed, so it shows the install label.
        assertEquals("安装", row(0, R.id.btn_action));
        assertEquals("更新", row(1, R.id.btn_action));
        assertEquals("打开", row(2, R.id.btn_action));

        list.getChildAt(0).findViewById(R.id.btn_action).performClick();
        // The click starts a download, and the label changes only after the main looper runs, so
        // the test waits for it.
        TestSupport.await(() -> row(0, R.id.btn_action).equals("下载中"));
    }

    @Test
    public void failedLoadShowsToastAndEmptyState() throws Exception {
        // The server is stopped before launch, so the catalog request fails. The next setUp
        // restarts it on the same port, which the norbelix.server property keeps.
        TestSupport.stopServer();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The toast appears only after the failed request returns, so the test waits for it.
        TestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("加载失败: 网络请求失败"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_empty).getVisibility());
        // The loading spinner must also be hidden after a failure, not only after a success.
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
    }
}
