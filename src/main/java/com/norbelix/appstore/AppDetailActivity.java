/*
 * Shows the details of one app, fetched by the id passed in the intent, and keeps a single action
 * button in step with that app's install and download state. onCreate finds the views, requests
 * the detail and registers a download-completion receiver; the success callback stores appInfo and
 * binds it, and binding ends in updateActionButton. The field currentDownloadId links
 * startDownload, the polling runnable and the receiver: whichever of the two watchers first sees
 * the tracked download end resets it to -1 and refreshes the button. onResume refreshes the
 * button, and onDestroy stops the poller and unregisters the receiver.
 */
package com.norbelix.appstore;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.norbelix.appstore.model.AppInfo;
import com.norbelix.appstore.network.ApiClient;
import com.norbelix.appstore.util.AppActions;
import com.norbelix.appstore.util.AppButtonUtil;
import com.norbelix.appstore.util.AppStateStore;
import com.norbelix.appstore.util.DownloadHelper;

/**
 * 应用详情页：
 * 图标 + 名称 + 开发者 + 评分 + 标签 + 详细信息 + 描述 + 安装/下载按钮
 */
public class AppDetailActivity extends AppCompatActivity {

    private ImageView ivIcon;
    private TextView tvName, tvDeveloper, tvRating, tvSize, tvVersion, tvUpdateDate;
    private TextView tvDownloads, tvMinAndroid, tvDescription;
    private ChipGroup chipGroupTags;
    private TextView btnAction;

    private AppInfo appInfo;
    private String appId;
    /**
     * -1 means no download from this screen is being tracked. It is also the value left when
     * DownloadHelper.startDownload returns -1.
     */
    private long currentDownloadId = -1;
    private BroadcastReceiver downloadReceiver;
    private Handler progressHandler;
    private Runnable progressRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_detail);

        appId = getIntent().getStringExtra("app_id");
        // Without an app id there is nothing to load, so the screen closes before any view or
        // receiver is set up. That is why onDestroy null-checks the receiver and handler fields.
        if (appId == null) { finish(); return; }

        // Views are looked up before the request starts, so the success callback can bind into
        // non-null fields.
        initViews();
        loadAppDetail();
        registerDownloadReceiver();
    }

    private void initViews() {
        ivIcon = findViewById(R.id.iv_icon);
        tvName = findViewById(R.id.tv_name);
        tvDeveloper = findViewById(R.id.tv_developer);
        tvRating = findViewById(R.id.tv_rating);
        chipGroupTags = findViewById(R.id.chip_group_tags);
        tvSize = findViewById(R.id.tv_size);
        tvVersion = findViewById(R.id.tv_version);
        tvUpdateDate = findViewById(R.id.tv_update_date);
        tvDownloads = findViewById(R.id.tv_downloads);
        tvMinAndroid = findViewById(R.id.tv_min_android);
        tvDescription = findViewById(R.id.tv_description);
        btnAction = findViewById(R.id.btn_action);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
    }

    private void loadAppDetail() {
        // onSuccess replaces appInfo and rebinds every view. onError shows the message and closes
        // the screen.
        ApiClient.getInstance().getAppDetail(appId, new ApiClient.AppDetailCallback() {
            @Override
            public void onSuccess(AppInfo app) {
                appInfo = app;
                bindData();
            }
            @Override
            public void onError(String error) {
                Toast.makeText(AppDetailActivity.this, "加载失败: " + error, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    private void bindData() {
        tvName.setText(appInfo.name);
        tvDeveloper.setText(appInfo.developer + " · " + appInfo.category);
        // The rating is formatted to one decimal place, e.g. 4.56 becomes "评分 4.6 分".
        tvRating.setText(String.format("评分 %.1f 分", appInfo.rating));

        // 标签 Chip
        chipGroupTags.removeAllViews();
        if (appInfo.tags != null) {
            for (String tag : appInfo.tags) {
                Chip chip = new Chip(this);
                chip.setText(tag);
                chip.setTextColor(ContextCompat.getColor(this, R.color.brand_primary_dark));
                chip.setChipBackgroundColor(ColorStateList.valueOf(
                        ContextCompat.getColor(this, R.color.white)));
                // The chips are display-only, with no stroke, no click and no checked state.
                chip.setChipStrokeWidth(0);
                chip.setClickable(false);
                chip.setCheckable(false);
                chipGroupTags.addView(chip);
            }
        }

        tvDescription.setText(appInfo.description);
        tvDownloads.setText(formatDownloads(appInfo.downloads));

        // 安卓端信息
        if (appInfo.android != null) {
            tvSize.setText(appInfo.android.size);
            tvVersion.setText(appInfo.android.versionName);
            tvUpdateDate.setText(appInfo.android.updatedAt);
            if (appInfo.android.minAndroid != null && !appInfo.android.minAndroid.isEmpty()) {
                tvMinAndroid.setText("适用于 Android " + appInfo.android.minAndroid + " 及以上");
            }
        }

        // 加载图标
        if (appInfo.icon != null && !appInfo.icon.isEmpty()) {
            Glide.with(this)
                    .load(appInfo.icon)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.ic_launcher_placeholder)
                    .error(R.drawable.ic_launcher_placeholder)
                    .into(ivIcon);
        }

        updateActionButton();
    }

    private void updateActionButton() {
        // appInfo stays null until the detail arrives, and onResume can run before that happens.
        if (appInfo == null) return;

        // 按钮状态：0 安装，1 更新，2 打开，3 下载中
        if (currentDownloadId != -1 || AppStateStore.isDownloading(appInfo.packageName)) {
            AppButtonUtil.apply(btnAction, 3);
            btnAction.setOnClickListener(null);
            return;
        }

        if (DownloadHelper.isAppInstalled(this, appInfo.packageName)) {
            int installedVersion = DownloadHelper.getInstalledVersionCode(this, appInfo.packageName);
            // An update is offered only when the installed version is known (above 0) and lower
            // than the offered one. For example, installed 12 and offered 15 gives state 1, while
            // installed 15, or a version of 0, gives state 2, "open". An installed app with no
            // Android package info also gets "open".
            if (appInfo.android != null && installedVersion > 0
                    && installedVersion < appInfo.android.versionCode) {
                AppButtonUtil.apply(btnAction, 1);
                btnAction.setOnClickListener(v -> startDownload());
            } else {
                AppButtonUtil.apply(btnAction, 2);
                btnAction.setOnClickListener(v -> AppActions.open(this, appInfo));
            }
        } else {
            AppButtonUtil.apply(btnAction, 0);
            btnAction.setOnClickListener(v -> startDownload());
        }
    }

    private void startDownload() {
        // Without Android package info there is no URL to download.
        if (appInfo.android == null) {
            Toast.makeText(this, "暂无安装包", Toast.LENGTH_SHORT).show();
            return;
        }

        String fileName = DownloadHelper.getFileNameFromUrl(appInfo.android.url);
        currentDownloadId = DownloadHelper.startDownload(this, appInfo.android.url,
                fileName, appInfo.name, appInfo.packageName);

        // On failure (-1) the button keeps its previous state and no polling starts.
        if (currentDownloadId != -1) {
            AppButtonUtil.apply(btnAction, 3);
            startProgressMonitor();
        }
    }

    /**
     * Polls DownloadManager once a second on the main thread until the tracked download succeeds,
     * fails or is removed. A fresh handler and runnable replace earlier ones, so only the latest
     * can be removed in onDestroy or the receiver.
     */
    private void startProgressMonitor() {
        progressHandler = new Handler(Looper.getMainLooper());
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                // The receiver may already have cleared the id, which ends polling without a
                // repost.
                if (currentDownloadId == -1) return;

                DownloadManager dm = (DownloadManager)
                        getSystemService(DOWNLOAD_SERVICE);
                // Without the service the runnable returns without reposting, so polling stops.
                if (dm == null) return;

                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(currentDownloadId);
                
                try (Cursor cursor = dm.query(query)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        int statusIdx = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        // If the status column is missing, the row is skipped and polling
                        // continues.
                        if (statusIdx >= 0) {
                            int status = cursor.getInt(statusIdx);

                            if (status == DownloadManager.STATUS_SUCCESSFUL
                                || status == DownloadManager.STATUS_FAILED) {
                                // Success and failure both end tracking. The button is then
                                // re-evaluated from the installed state and AppStateStore.
                                currentDownloadId = -1;
                                updateActionButton();
                                return;
                            }
                        }
                    } else {
                        // No row: the download was removed, e.g. cancelled elsewhere.
                        currentDownloadId = -1;
                        updateActionButton();
                        return;
                    }
                } catch (Exception e) {
                    // A failed query is only logged, and polling continues on the next tick.
                    e.printStackTrace();
                }

                // Reached for statuses other than success or failure, such as pending, running or
                // paused, and after an exception. The next check runs 1000 ms later.
                progressHandler.postDelayed(this, 1000);
            }
        };
        progressHandler.post(progressRunnable);
    }

    private void registerDownloadReceiver() {
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    // Only the completion of the download tracked here changes the button.
                    // Completions for other ids are ignored.
                    if (id == currentDownloadId) {
                        currentDownloadId = -1;
                        if (progressHandler != null && progressRunnable != null) {
                            // This drops any poll already queued, since tracking has ended.
                            progressHandler.removeCallbacks(progressRunnable);
                        }
                        updateActionButton();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From API 33 the three-argument call carries an export flag. Earlier versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(downloadReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This stops a queued poll from running against a destroyed activity.
        if (progressHandler != null && progressRunnable != null) {
            progressHandler.removeCallbacks(progressRunnable);
        }
        if (downloadReceiver != null) {
            // The exception is ignored, which covers a receiver that is no longer registered.
            try { unregisterReceiver(downloadReceiver); } catch (IllegalArgumentException ignored) {}
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to the screen, for example after the system installer, may mean the install
        // state has changed, so the button is re-evaluated.
        updateActionButton();
    }

    private String formatDownloads(int count) {
        // Counts from 10000 up are shown in units of 万 with one decimal, e.g. 12345 gives 1.2345,
        // shown as "1.2万". Smaller counts such as 9999 are shown as they are.
        if (count >= 10000) return String.format("%.1f万", count / 10000.0);
        return String.valueOf(count);
    }
}
