/*
 * Shows the store's app list with a keyword search and category buttons. loadApps fetches the apps
 * into allApps. buildCategories then rebuilds the category row, and applyFilter copies the matches
 * into shownApps. The adapter holds shownApps directly, so a notify is enough to redraw. keyword
 * and category are the filter state: the search box and the category buttons set them, and
 * applyFilter reads them. Action buttons are redrawn on download changes from AppStateStore, on
 * resume and when the fragment is shown again, because install state can change outside this
 * screen.
 */
package com.norbelix.appstore.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norbelix.appstore.R;
import com.norbelix.appstore.adapter.AppListAdapter;
import com.norbelix.appstore.model.AppInfo;
import com.norbelix.appstore.network.ApiClient;
import com.norbelix.appstore.util.AppActions;
import com.norbelix.appstore.util.AppStateStore;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * 首页（应用中心）
 * <p>拉取商店应用列表，支持搜索与分类筛选。
 */
public class HomeFragment extends Fragment {

    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar progressBar;
    private TextView tvEmpty;
    private TextView tvSectionTitle;
    private LinearLayout layoutCategories;
    private AppListAdapter adapter;

    /**
     * Every app from the last successful load; left as it was on error, so the earlier list still
     * shows.
     */
    private final List<AppInfo> allApps = new ArrayList<>();
    /**
     * The very list handed to the adapter, so applyFilter must clear and refill it rather than
     * assign a new list.
     */
    private final List<AppInfo> shownApps = new ArrayList<>();
    /**
     * Trimmed search text; empty matches every app, since any string contains "".
     */
    private String keyword = "";
    /** The chosen category; null shows all. */
    private String category;

    /** Download start and end change the buttons. */
    private final AppStateStore.Listener downloadListener = () -> adapter.notifyDataSetChanged();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefresh = view.findViewById(R.id.swipe_refresh);
        progressBar = view.findViewById(R.id.progress_bar);
        tvEmpty = view.findViewById(R.id.tv_empty);
        tvSectionTitle = view.findViewById(R.id.tv_section_title);
        layoutCategories = view.findViewById(R.id.layout_categories);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // Install and update both download the offered package; only open launches the installed
        // one.
        adapter = new AppListAdapter(requireContext(), new AppListAdapter.OnAppActionCallback() {
            @Override
            public void onInstall(AppInfo app) {
                AppActions.downloadApk(requireContext(), app);
            }
            @Override
            public void onOpen(AppInfo app) {
                AppActions.open(requireContext(), app);
            }
            @Override
            public void onUpdate(AppInfo app) {
                AppActions.downloadApk(requireContext(), app);
            }
        });
        // Done before setAdapter and before any applyFilter call, since applyFilter notifies this
        // adapter.
        adapter.setApps(shownApps);
        recyclerView.setAdapter(adapter);

        // Pull to refresh reloads the whole list; the filter state is kept.
        swipeRefresh.setOnRefreshListener(this::loadApps);

        EditText etSearch = view.findViewById(R.id.et_search);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Each edit filters the already loaded apps on the device; no request is made.
                keyword = s.toString().trim();
                applyFilter();
            }
        });

        // Added here and removed in onDestroyView to match the view's life, because the listener
        // touches the adapter.
        AppStateStore.addListener(downloadListener);
        loadApps();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AppStateStore.removeListener(downloadListener);
    }

    private void loadApps() {
        // During a pull to refresh the swipe spinner already shows, so the centre progress bar
        // appears only for other loads.
        if (!swipeRefresh.isRefreshing()) {
            progressBar.setVisibility(View.VISIBLE);
        }
        ApiClient.getInstance().getApps(new ApiClient.AppsCallback() {
            @Override
            public void onSuccess(List<AppInfo> apps) {
                // The answer can arrive after the fragment has gone, when its views and
                // requireContext are no longer usable.
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
                allApps.clear();
                allApps.addAll(apps);
                buildCategories();
                applyFilter();
            }

            @Override
            public void onError(String message) {
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
                // Filters the old allApps again so the empty hint and the title are set even when
                // the first load fails.
                applyFilter();
                Toast.makeText(requireContext(), "加载失败: " + message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** One button for all, then one per category in the order the apps bring them. */
    private void buildCategories() {
        // LinkedHashSet drops repeats and keeps first-seen order; apps in 影音, 工具, 影音 give the
        // buttons 全部, 影音, 工具.
        Set<String> categories = new LinkedHashSet<>();
        for (AppInfo app : allApps) {
            // Apps with an empty category get no button of their own but still show under all.
            if (!app.category.isEmpty()) categories.add(app.category);
        }
        // A chosen category that is gone after a reload falls back to all; null is never in the
        // set, so null stays null.
        if (!categories.contains(category)) category = null;
        layoutCategories.removeAllViews();
        // Tagged null so that applyFilter's Objects.equals marks it chosen when category is null.
        addCategoryButton("全部", null);
        for (String c : categories) addCategoryButton(c, c);
    }

    private void addCategoryButton(String label, String value) {
        TextView button = new TextView(requireContext());
        button.setText(label);
        button.setTag(value);
        // 8dp in pixels; at density 2.75 that is 22px top and bottom and 44px left and right.
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        button.setPadding(2 * pad, pad, 2 * pad, pad);
        button.setOnClickListener(v -> {
            category = value;
            applyFilter();
        });
        layoutCategories.addView(button);
    }

    private void applyFilter() {
        // Locale.ROOT keeps the case folding the same whatever the device language.
        String kw = keyword.toLowerCase(Locale.ROOT);
        shownApps.clear();
        for (AppInfo app : allApps) {
            // An app must be in the chosen category (any, when null) and contain the keyword in
            // its name or summary, ignoring case.
            if ((category == null || category.equals(app.category))
                    && (app.name.toLowerCase(Locale.ROOT).contains(kw)
                    || app.summary.toLowerCase(Locale.ROOT).contains(kw))) {
                shownApps.add(app);
            }
        }
        adapter.notifyDataSetChanged();
        tvEmpty.setVisibility(shownApps.isEmpty() ? View.VISIBLE : View.GONE);
        String title = category == null ? "全部应用" : category;
        // Example: no category, keyword 播放 and 3 matches give "全部应用 · 搜索「播放」（3）".
        if (!keyword.isEmpty()) title += " · 搜索「" + keyword + "」";
        tvSectionTitle.setText(title + "（" + shownApps.size() + "）");

        // Restyles every button so only the one whose tag equals category is highlighted; this
        // assumes the row holds only the TextViews that addCategoryButton adds.
        for (int i = 0; i < layoutCategories.getChildCount(); i++) {
            TextView button = (TextView) layoutCategories.getChildAt(i);
            boolean chosen = Objects.equals(button.getTag(), category);
            // Resource 0 removes the background from the buttons that are not chosen.
            button.setBackgroundResource(chosen ? R.drawable.bg_btn_install : 0);
            button.setTextColor(ContextCompat.getColor(requireContext(),
                    chosen ? R.color.white : R.color.text_secondary));
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Installs made elsewhere change the buttons; show/hide switching does not resume.
        if (!hidden && adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Redraws the buttons when coming back from another screen, such as the installer, where
     * install state may have changed.
     */
    @Override
    public void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
    }
}
