/*
 * Holds the two actions that the list and the detail screen share: launching an installed app and
 * downloading its package. Each one shows a toast when it cannot go ahead.
 */
package com.norbelix.appstore.util;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.norbelix.appstore.model.AppInfo;

/**
 * 列表与详情页共用的应用操作：打开已安装应用、下载安装包
 */
public final class AppActions {

    private AppActions() {}

    public static void open(Context context, AppInfo app) {
        // null when the package is not installed or has no launcher activity, and it is handled
        // with a toast here instead of starting nothing.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(app.packageName);
        if (intent == null) {
            Toast.makeText(context, "无法打开该应用", Toast.LENGTH_SHORT).show();
            return;
        }
        context.startActivity(intent);
    }

    /** Returns true only when DownloadManager accepted the download. */
    public static boolean downloadApk(Context context, AppInfo app) {
        if (app.android == null) {
            Toast.makeText(context, "暂无安装包", Toast.LENGTH_SHORT).show();
            return false;
        }
        // The file name is the URL's last path segment, so ".../files/notes.apk" saves as
        // notes.apk. The package name is the key AppStateStore tracks the download under.
        long id = DownloadHelper.startDownload(context, app.android.url,
                DownloadHelper.getFileNameFromUrl(app.android.url), app.name, app.packageName);
        // -1 is how startDownload reports that nothing was queued.
        if (id == -1) {
            Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
}
