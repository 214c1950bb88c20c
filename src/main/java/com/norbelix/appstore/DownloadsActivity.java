/*
 * Shows an Android screen listing in-progress downloads from AppStateStore and finished downloads
 * found in the system DownloadManager, as one RecyclerView of header, active and done rows. reload
 * rebuilds the shared rows list from both sources and asks the adapter to redraw. It runs in
 * onCreate, on every onResume, and whenever AppStateStore calls the registered listener. Row
 * buttons call cancelActive, deleteDone or DownloadHelper.installApkFile; cancel and delete remove
 * the DownloadManager record and then reload again. The listener is added in onCreate and removed
 * in onDestroy.
 */
package com.norbelix.appstore;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norbelix.appstore.util.AppStateStore;
import com.norbelix.appstore.util.DownloadHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 下载管理页：
 * <ul>
 *   <li>下载中：实时进度 + 取消按钮</li>
 *   <li>已完成：扫描系统 DownloadManager 中的 COMPLETED 记录 + 删除按钮（含本地文件）</li>
 * </ul>
 */
public class DownloadsActivity extends AppCompatActivity {

    /**
     * These values double as Row.type, so getItemViewType returns a row's type directly and
     * onCreateViewHolder picks a layout from it; any value other than header or active falls
     * through to the done layout.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ACTIVE = 1;
    private static final int TYPE_DONE = 2;

    /**
     * Flat list the adapter reads by position; reload clears and refills it in a fixed order:
     * optional downloading header, active rows, optional completed header, done rows.
     */
    private final List<Row> rows = new ArrayList<>();
    private Adapter adapter;
    private TextView tvEmpty;

    /**
     * Kept in a field so the same listener instance is passed to both addListener and
     * removeListener.
     */
    private final AppStateStore.Listener downloadListener = this::reload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloads);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        tvEmpty = findViewById(R.id.tv_empty);
        RecyclerView recycler = findViewById(R.id.recycler_view);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        adapter = new Adapter();
        recycler.setAdapter(adapter);

        // adapter and tvEmpty are assigned above because reload, whether called next or through
        // this listener, uses both.
        AppStateStore.addListener(downloadListener);
        reload();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here picks up changes made while the screen was hidden; on first launch this
        // runs right after the reload in onCreate.
        reload();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the listener stops the store from calling reload on a destroyed activity.
        AppStateStore.removeListener(downloadListener);
    }

    private void reload() {
        rows.clear();

        // 1) 下载中
        Map<String, AppStateStore.DownloadState> active = AppStateStore.snapshotActive();
        // A header is added only when its section has entries, so an empty section shows no
        // header; two active and zero done downloads give three rows.
        if (!active.isEmpty()) {
            rows.add(headerRow("下载中"));
            for (AppStateStore.DownloadState state : active.values()) {
                Row r = new Row();
                r.type = TYPE_ACTIVE;
                r.active = state;
                rows.add(r);
            }
        }

        // 2) 已完成
        List<DoneItem> done = queryCompleted();
        if (!done.isEmpty()) {
            rows.add(headerRow("已完成"));
            for (DoneItem item : done) {
                Row r = new Row();
                r.type = TYPE_DONE;
                r.done = item;
                rows.add(r);
            }
        }

        // The empty label shows only when neither section produced a row.
        tvEmpty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        // A full refresh is used because the list is rebuilt from scratch each time.
        adapter.notifyDataSetChanged();
    }

    private Row headerRow(String title) {
        Row r = new Row();
        r.type = TYPE_HEADER;
        r.header = title;
        return r;
    }

    /** 扫描系统 DownloadManager 中所有属于本应用的已完成下载记录。 */
    private List<DoneItem> queryCompleted() {
        List<DoneItem> list = new ArrayList<>();
        DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm == null) return list;

        DownloadManager.Query query = new DownloadManager.Query();
        // Only successful downloads are queried; pending or failed ones never appear in the
        // completed section.
        query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);

        Cursor cursor = null;
        try {
            cursor = dm.query(query);
            if (cursor == null) return list;
            // Records are kept only when their file path starts with this app-specific external
            // folder, so downloads saved elsewhere are skipped.
            String downloadsDir = getExternalFilesDir("norbelix_downloads") != null
                    ? getExternalFilesDir("norbelix_downloads").getAbsolutePath() : "";
            while (cursor.moveToNext()) {
                String localUri = getStringCol(cursor, DownloadManager.COLUMN_LOCAL_URI);
                if (localUri == null || !localUri.startsWith("file://")) continue;
                String path = Uri.parse(localUri).getPath();
                if (path == null || !path.startsWith(downloadsDir)) continue;

                DoneItem item = new DoneItem();
                item.downloadId = getLongCol(cursor, DownloadManager.COLUMN_ID);
                item.title = getStringCol(cursor, DownloadManager.COLUMN_TITLE);
                item.sizeBytes = getLongCol(cursor, DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                item.timeMillis = getLongCol(cursor, DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP);
                item.localPath = path;
                File f = new File(path);
                item.fileExists = f.exists();
                // When DownloadManager reports no positive total size, the size falls back to the
                // file's length on disk; a missing file keeps the reported value.
                if (item.fileExists && item.sizeBytes <= 0) {
                    item.sizeBytes = f.length();
                }
                list.add(item);
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) try { cursor.close(); } catch (Exception ignored) {}
        }
        // Newest first: for times 2000 and 1000, compare(b, a) places the 2000 item ahead.
        list.sort((a, b) -> Long.compare(b.timeMillis, a.timeMillis));
        return list;
    }

    /**
     * Returns null when the cursor lacks the column, so callers treat a missing column like a null
     * value.
     */
    private static String getStringCol(Cursor c, String name) {
        int idx = c.getColumnIndex(name);
        return idx >= 0 ? c.getString(idx) : null;
    }

    /**
     * A missing column yields 0, which queryCompleted treats as no size and triggers the
     * file-length fallback.
     */
    private static long getLongCol(Cursor c, String name) {
        int idx = c.getColumnIndex(name);
        return idx >= 0 ? c.getLong(idx) : 0L;
    }

    /**
     * Removes the DownloadManager entry, then drops the package from the store's active downloads,
     * then rebuilds the list.
     */
    private void cancelActive(AppStateStore.DownloadState state) {
        DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm != null) dm.remove(state.downloadId);
        AppStateStore.removeDownloading(state.packageName);
        Toast.makeText(this, "已取消下载", Toast.LENGTH_SHORT).show();
        reload();
    }

    /**
     * Nothing is removed until the user confirms; then both the DownloadManager record and the
     * local file, if still present, are deleted before the list is rebuilt.
     */
    private void deleteDone(DoneItem item) {
        new AlertDialog.Builder(this)
                .setTitle("删除安装包")
                .setMessage("确定删除「" + (item.title == null ? "安装包" : item.title) + "」的安装包吗？")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", (d, w) -> {
                    DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    if (dm != null) dm.remove(item.downloadId);
                    File f = new File(item.localPath);
                    if (f.exists()) f.delete();
                    Toast.makeText(this, "已删除", Toast.LENGTH_SHORT).show();
                    reload();
                })
                .show();
    }

    // ===== data row =====

    private static class Row {
        /**
         * type selects which other field is set: header for TYPE_HEADER, active for TYPE_ACTIVE,
         * done for TYPE_DONE; the rest stay null.
         */
        int type;
        String header;
        AppStateStore.DownloadState active;
        DoneItem done;
    }

    /**
     * Snapshot of one completed record taken in queryCompleted; fileExists reflects the disk at
     * that moment and is refreshed only by the next reload.
     */
    private static class DoneItem {
        long downloadId;
        String title;
        long sizeBytes;
        long timeMillis;
        String localPath;
        boolean fileExists;
    }

    // ===== adapter =====

    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemViewType(int position) {
            return rows.get(position).type;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == TYPE_HEADER) {
                View v = inflater.inflate(R.layout.item_download_header, parent, false);
                return new HeaderHolder(v);
            } else if (viewType == TYPE_ACTIVE) {
                View v = inflater.inflate(R.layout.item_download_active, parent, false);
                return new ActiveHolder(v);
            } else {
                View v = inflater.inflate(R.layout.item_download_done, parent, false);
                return new DoneHolder(v);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Row row = rows.get(position);
            // Branches on holder class rather than row.type, which agree because holders are
            // created from the same type value.
            if (holder instanceof HeaderHolder) {
                ((HeaderHolder) holder).title.setText(row.header);
            } else if (holder instanceof ActiveHolder) {
                bindActive((ActiveHolder) holder, row.active);
            } else {
                bindDone((DoneHolder) holder, row.done);
            }
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        private void bindActive(ActiveHolder h, AppStateStore.DownloadState s) {
            h.title.setText(s.title == null ? "应用" : s.title);
            // A negative percent switches to a form without percentage or total; for example
            // percent 42 shows "42% · speed" and "downloaded / total" sizes.
            if (s.percent >= 0) {
                h.progress.setText(s.percent + "% · " + AppStateStore.formatSpeed(s.speedBps));
                h.sub.setText(AppStateStore.formatSize(s.downloadedBytes) + " / "
                        + AppStateStore.formatSize(s.totalBytes));
            } else {
                h.progress.setText("下载中 · " + AppStateStore.formatSpeed(s.speedBps));
                h.sub.setText("已下载 " + AppStateStore.formatSize(s.downloadedBytes));
            }
            h.btnAction.setText("取消");
            // The click listener captures this state object, so cancel uses its downloadId and
            // packageName as of bind time.
            h.btnAction.setOnClickListener(v -> cancelActive(s));
        }

        private void bindDone(DoneHolder h, DoneItem item) {
            h.title.setText(item.title == null ? "安装包" : item.title);
            // A new formatter is built on each bind, using the device's default locale.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            String time = sdf.format(new Date(item.timeMillis));
            String size = AppStateStore.formatSize(item.sizeBytes);
            String sub = size + " · " + time;
            if (!item.fileExists) {
                sub += " · 文件已删除";
            }
            h.sub.setText(sub);
            // Install is hidden when the file is gone, while delete stays available so the stale
            // record can still be removed.
            h.btnInstall.setVisibility(item.fileExists ? View.VISIBLE : View.GONE);
            h.btnInstall.setOnClickListener(v -> DownloadHelper.installApkFile(
                    DownloadsActivity.this, new File(item.localPath)));
            h.btnDelete.setOnClickListener(v -> deleteDone(item));
        }
    }

    /**
     * Each holder looks up its child views once at creation, so binding only sets text and
     * listeners.
     */
    static class HeaderHolder extends RecyclerView.ViewHolder {
        TextView title;
        HeaderHolder(@NonNull View v) {
            super(v);
            title = v.findViewById(R.id.tv_header);
        }
    }

    static class ActiveHolder extends RecyclerView.ViewHolder {
        TextView title, progress, sub, btnAction;
        ActiveHolder(@NonNull View v) {
            super(v);
            title = v.findViewById(R.id.tv_title);
            progress = v.findViewById(R.id.tv_progress);
            sub = v.findViewById(R.id.tv_sub);
            btnAction = v.findViewById(R.id.btn_action);
        }
    }

    static class DoneHolder extends RecyclerView.ViewHolder {
        TextView title, sub, btnInstall, btnDelete;
        DoneHolder(@NonNull View v) {
            super(v);
            title = v.findViewById(R.id.tv_title);
            sub = v.findViewById(R.id.tv_sub);
            btnInstall = v.findViewById(R.id.btn_install);
            btnDelete = v.findViewById(R.id.btn_delete);
        }
    }
}
