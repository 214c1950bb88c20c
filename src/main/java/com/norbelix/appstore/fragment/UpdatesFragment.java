/*
 * Shows the store apps that are installed on this device and how many of them have a newer store
 * version, with per-app and bulk update actions. onViewCreated binds the views and adapter, then
 * calls loadApps, which fetches the full catalogue through ApiClient and receives the reply on the
 * main thread. A successful reply replaces allApps; rebuildInstalledList then filters it into
 * installedApps, feeds the adapter and calls refreshSummary. onResume and onHiddenChanged re-run
 * only that local filter from the cached catalogue, so installs or removals made elsewhere show up
 * without a network call.
 */
package com.norbelix.appstore.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norbelix.appstore.R;
import com.norbelix.appstore.adapter.AppListAdapter;
import com.norbelix.appstore.model.AppInfo;
import com.norbelix.appstore.network.ApiClient;
import com.norbelix.appstore.util.AppActions;
import com.norbelix.appstore.util.DownloadHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 更新管理页面
 * <p>拉取商店数据，与本地已安装应用比对，展示已安装应用及可更新数量。
 */
public class UpdatesFragment extends Fragment {

    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar progressBar;
    private LinearLayout layoutEmpty;
    private LinearLayout layoutUpdateAllBar;
    private View dividerBar;
    private TextView tvSummary;
    private TextView tvPendingCount;
    private TextView btnUpdateAll;
    private AppListAdapter adapter;

    /**
     * Last catalogue received from the server, replaced as a whole on each successful load; while
     * it is empty nothing has loaded yet, and the resume and visibility hooks skip rebuilding.
     */
    private final List<AppInfo> allApps = new ArrayList<>();
    /**
     * Subset of allApps installed on the device, cleared and refilled in place by
     * rebuildInstalledList; the adapter, the pending count and bulk update all read it.
     */
    private final List<AppInfo> installedApps = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_updates, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefresh = view.findViewById(R.id.swipe_refresh);
        progressBar = view.findViewById(R.id.progress_bar);
        layoutEmpty = view.findViewById(R.id.layout_empty);
        layoutUpdateAllBar = view.findViewById(R.id.layout_update_all_bar);
        dividerBar = view.findViewById(R.id.divider_bar);
        tvSummary = view.findViewById(R.id.tv_update_summary);
        tvPendingCount = view.findViewById(R.id.tv_pending_count);
        btnUpdateAll = view.findViewById(R.id.btn_update_all);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new AppListAdapter(requireContext(), new AppListAdapter.OnAppActionCallback() {
            // Left empty because rows come only from installedApps, so install never applies on
            // this page.
            @Override public void onInstall(AppInfo app) { /* 已安装列表无需安装 */ }
            @Override
            public void onOpen(AppInfo app) {
                AppActions.open(requireContext(), app);
            }
            @Override
            public void onUpdate(AppInfo app) {
                // Only when a download actually starts are the rows redrawn and the summary
                // recounted; a false result leaves the screen as it was.
                if (AppActions.downloadApk(requireContext(), app)) {
                    adapter.notifyDataSetChanged();
                    refreshSummary();
                }
            }
        });
        recyclerView.setAdapter(adapter);

        // 下拉刷新——重新拉取商店数据并刷新已安装列表
        swipeRefresh.setOnRefreshListener(this::loadApps);

        // 一键更新所有有新版本的应用
        btnUpdateAll.setOnClickListener(v -> updateAll());

        // 初始加载
        loadApps();
    }

    /** 拉取商店全量数据，过滤已安装应用 */
    private void loadApps() {
        // The centre spinner is shown only for loads not started by a pull gesture, so a swipe
        // refresh never shows two progress indicators.
        if (!swipeRefresh.isRefreshing()) {
            progressBar.setVisibility(View.VISIBLE);
        }

        ApiClient.getInstance().getApps(new ApiClient.AppsCallback() {
            @Override
            public void onSuccess(List<AppInfo> apps) {
                // The reply is posted to the main thread and may arrive after the fragment has
                // been removed; requireContext would then throw, so the reply is dropped.
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
                allApps.clear();
                allApps.addAll(apps);
                rebuildInstalledList();
            }

            @Override
            public void onError(String message) {
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
                // The lists and adapter contents are left as they were, so a failed refresh still
                // shows the last good data.
                tvSummary.setText("加载失败，下拉刷新重试");
                Toast.makeText(requireContext(), "加载失败: " + message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** 从全量列表筛选出已安装应用并刷新 UI */
    private void rebuildInstalledList() {
        installedApps.clear();
        for (AppInfo app : allApps) {
            // Catalogue order is kept; an app counts as installed by its package name alone,
            // whatever version is on the device.
            if (DownloadHelper.isAppInstalled(requireContext(), app.packageName)) {
                installedApps.add(app);
            }
        }
        adapter.setApps(installedApps);
        refreshSummary();
    }

    /** 统计待更新数量 */
    private int countPendingUpdates() {
        int count = 0;
        for (AppInfo app : installedApps) {
            int installed = DownloadHelper.getInstalledVersionCode(requireContext(), app.packageName);
            // An app is pending when the device reports a positive version code below the store's:
            // installed 12 against store 15 counts, 15 against 15 does not, and 0 is skipped. An
            // entry without android data, or with versionCode missing and parsed as 0, can never
            // count.
            if (app.android != null && installed > 0 && installed < app.android.versionCode) {
                count++;
            }
        }
        return count;
    }

    /** 刷新摘要栏与空状态 */
    private void refreshSummary() {
        boolean isEmpty = installedApps.isEmpty();
        layoutEmpty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);

        int pending = countPendingUpdates();

        // The empty state takes precedence over counts; otherwise the bulk-update bar and its
        // divider appear only while at least one update is pending.
        if (isEmpty) {
            tvSummary.setText("暂无已安装的青岚应用");
            layoutUpdateAllBar.setVisibility(View.GONE);
            dividerBar.setVisibility(View.GONE);
        } else if (pending > 0) {
            tvSummary.setText(pending + " 款应用可更新");
            tvPendingCount.setText(pending + " 款应用待更新");
            layoutUpdateAllBar.setVisibility(View.VISIBLE);
            dividerBar.setVisibility(View.VISIBLE);
        } else {
            tvSummary.setText(installedApps.size() + " 款应用均为最新版本");
            layoutUpdateAllBar.setVisibility(View.GONE);
            dividerBar.setVisibility(View.GONE);
        }
    }

    /** 一键更新所有有新版本的应用 */
    private void updateAll() {
        int started = 0;
        // Uses the same test as countPendingUpdates, so the number shown in the bar matches the
        // apps downloaded here; change both together.
        for (AppInfo app : installedApps) {
            int installed = DownloadHelper.getInstalledVersionCode(requireContext(), app.packageName);
            if (app.android != null && installed > 0 && installed < app.android.versionCode) {
                if (AppActions.downloadApk(requireContext(), app)) {
                    started++;
                }
            }
        }
        // If no download started, nothing is shown or redrawn.
        if (started > 0) {
            Toast.makeText(requireContext(), "已开始下载 " + started + " 个更新", Toast.LENGTH_SHORT).show();
            adapter.notifyDataSetChanged();
            refreshSummary();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped until the first load succeeds; filtering an empty catalogue would show the empty
        // state while the request is still running.
        if (!allApps.isEmpty()) {
            rebuildInstalledList();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Fragments switched with hide and show get no onResume, so this re-filters when the page
        // becomes visible again.
        if (!hidden && isAdded() && !allApps.isEmpty()) {
            rebuildInstalledList();
        }
    }
}
