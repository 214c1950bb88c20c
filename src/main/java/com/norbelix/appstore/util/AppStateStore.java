/*
 * Keeps the downloads in progress in a static map keyed by package name, so any screen can ask
 * whether an app is downloading. trackDownload adds an entry and schedules poll on the main looper
 * one second later. poll queries DownloadManager for each entry, updates its bytes, speed and
 * percent, and drops entries that have ended, passing successful files to the installer. It then
 * notifies listeners and schedules itself again while entries remain. Listeners stay registered
 * until removed, so owners must remove them when their views go away.
 */
package com.norbelix.appstore.util;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 下载状态中心：按包名记录进行中的下载。有下载时每秒从 DownloadManager 刷新一次进度，并在主线程
 * 通知监听者；下载结束即移出，成功的下载打开系统安装器。
 */
public final class AppStateStore {

    public interface Listener {
        void onChanged();
    }

    /**
     * One download's progress as last read by poll; all fields are zero or -1 until the first
     * poll.
     */
    public static class DownloadState {
        public long downloadId;
        public String packageName;
        public String title;
        /** Negative while the total size is unknown. */
        public int percent = -1;
        public long speedBps;
        public long downloadedBytes;
        public long totalBytes;
    }

    /**
     * Insertion-ordered, so snapshotActive lists downloads by start; starting the same package
     * again replaces its entry but keeps its place.
     */
    private static final Map<String, DownloadState> active = new LinkedHashMap<>();
    private static final List<Listener> listeners = new ArrayList<>();
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Runnable poll = AppStateStore::poll;
    /**
     * Set on every trackDownload and read by poll, which is only scheduled after trackDownload has
     * run.
     */
    private static Context appContext;

    private AppStateStore() {}

    public static boolean isDownloading(String packageName) {
        return active.containsKey(packageName);
    }

    static void trackDownload(Context context, long downloadId, String packageName, String title) {
        // The application context, so this static field never keeps an activity alive.
        appContext = context.getApplicationContext();
        DownloadState state = new DownloadState();
        state.downloadId = downloadId;
        state.packageName = packageName;
        state.title = title;
        active.put(packageName, state);
        // Removing first leaves only one poll pending; two starts half a second apart give a
        // single poll one second after the second start.
        handler.removeCallbacks(poll);
        handler.postDelayed(poll, 1000);
        notifyListeners();
    }

    public static void removeDownloading(String packageName) {
        if (active.remove(packageName) != null) notifyListeners();
    }

    /**
     * Returns a copy, so callers can walk it while poll removes entries.
     */
    public static Map<String, DownloadState> snapshotActive() {
        return new LinkedHashMap<>(active);
    }

    public static void addListener(Listener listener) {
        listeners.add(listener);
    }

    public static void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * 1023 gives "1023 B", 1536 gives "1.5 KB", 5242880 gives "5.0 MB"; Locale.US fixes the
     * decimal point.
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024) return String.format(Locale.US, "%.1f MB", bytes / 1048576.0);
        return String.format(Locale.US, "%.2f GB", bytes / 1073741824.0);
    }

    public static String formatSpeed(long bytesPerSecond) {
        return formatSize(bytesPerSecond) + "/s";
    }

    private static void notifyListeners() {
        // Walks a copy so a listener can add or remove listeners while being called.
        for (Listener listener : new ArrayList<>(listeners)) listener.onChanged();
    }

    private static void poll() {
        DownloadManager dm = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
        // Walks a copy of the values, because entries are removed from active inside the loop.
        for (DownloadState state : new ArrayList<>(active.values())) {
            try (Cursor c = dm.query(new DownloadManager.Query().setFilterById(state.downloadId))) {
                // A record that is gone (removed elsewhere) has ended too.
                int status = c != null && c.moveToFirst()
                        ? c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                        : DownloadManager.STATUS_FAILED;
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    active.remove(state.packageName);
                    String uri = c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
                    // The local URI is a file URI; its path becomes the File given to the
                    // installer.
                    DownloadHelper.installApkFile(appContext, new File(Uri.parse(uri).getPath()));
                } else if (status == DownloadManager.STATUS_FAILED) {
                    active.remove(state.packageName);
                } else {
                    long done = c.getLong(c.getColumnIndexOrThrow(
                            DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    state.totalBytes = c.getLong(c.getColumnIndexOrThrow(
                            DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    // The poll runs once a second, so the bytes since the last one are the speed.
                    state.speedBps = Math.max(0, done - state.downloadedBytes);
                    state.downloadedBytes = done;
                    // 2500000 of 10000000 gives 25, with the product taken in long so large files
                    // do not overflow; a total that is not above 0 gives -1.
                    state.percent = state.totalBytes > 0 ? (int) (done * 100 / state.totalBytes) : -1;
                }
            }
        }
        // Listeners hear every tick, not only status changes, so progress views can redraw each
        // second.
        notifyListeners();
        // Polling stops when nothing is left, and the next trackDownload starts it again.
        if (!active.isEmpty()) handler.postDelayed(poll, 1000);
    }
}
