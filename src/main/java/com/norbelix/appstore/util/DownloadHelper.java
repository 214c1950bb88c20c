/*
 * Wraps PackageManager and DownloadManager for the store. Installed version lookups decide the
 * install state. startDownload queues an APK into the app's external files folder and registers it
 * with AppStateStore. installApkFile hands a finished file to the system installer through a
 * FileProvider URI, and AppStateStore's poll calls it when a download succeeds.
 */
package com.norbelix.appstore.util;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;

import java.io.File;

/**
 * 安装状态查询、DownloadManager 下载与系统安装器
 */
public final class DownloadHelper {

    /** The external files folder that downloads go to and DownloadsActivity lists. */
    private static final String DOWNLOAD_DIR = "norbelix_downloads";
    private static final String APK_MIME = "application/vnd.android.package-archive";

    private DownloadHelper() {}

    public static boolean isAppInstalled(Context context, String packageName) {
        // A package counts as installed exactly when the version lookup finds it.
        return getInstalledVersionCode(context, packageName) != -1;
    }

    /** Returns -1 when the package is not installed. */
    public static int getInstalledVersionCode(Context context, String packageName) {
        try {
            // PackageInfoCompat joins the major and minor version code into a long, which is cast
            // to int to compare with AppInfo's versionCode.
            return (int) PackageInfoCompat.getLongVersionCode(
                    context.getPackageManager().getPackageInfo(packageName, 0));
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    public static String getFileNameFromUrl(String url) {
        return Uri.parse(url).getLastPathSegment();
    }

    /** Returns the download id, or -1 when the download did not start. */
    public static long startDownload(Context context, String url, String fileName, String title,
                                     String packageName) {
        try {
            // The notification stays after completion, and the file goes to DOWNLOAD_DIR under
            // getExternalFilesDir.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                    .setTitle(title)
                    .setMimeType(APK_MIME)
                    .setNotificationVisibility(
                            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalFilesDir(context, DOWNLOAD_DIR, fileName);
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            long id = dm.enqueue(request);
            // Tracked only once enqueue has returned, so a failed request leaves nothing in
            // AppStateStore.
            AppStateStore.trackDownload(context, id, packageName, title);
            return id;
        } catch (RuntimeException e) {
            // A URL that is not http(s), a missing file name or no external storage.
            return -1;
        }
    }

    public static void installApkFile(Context context, File file) {
        // The authority is the package name plus ".fileprovider"; a file outside the provider's
        // declared paths makes getUriForFile throw IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, APK_MIME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
