/*
 * Binds each AppInfo to one item_app row: name, summary, a meta line, and an icon loaded with
 * Glide that falls back to a placeholder. The action button comes from download and install state.
 * A download in progress shows the downloading look with no click. An installed package older than
 * the offered versionCode shows update. Any other installed package shows open. Otherwise the
 * button shows install. Each button click goes to the OnAppActionCallback given at construction,
 * and tapping the row starts AppDetailActivity with the app's id as "app_id".
 */
package com.norbelix.appstore.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.norbelix.appstore.AppDetailActivity;
import com.norbelix.appstore.R;
import com.norbelix.appstore.model.AppInfo;
import com.norbelix.appstore.util.AppButtonUtil;
import com.norbelix.appstore.util.AppStateStore;
import com.norbelix.appstore.util.DownloadHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 应用列表：图标、名称、简介、信息行与操作按钮；点击条目进入详情页
 */
public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.ViewHolder> {

    /**
     * Lets the owner decide what install, open and update do; the adapter only picks which one a
     * button calls.
     */
    public interface OnAppActionCallback {
        void onInstall(AppInfo app);
        void onOpen(AppInfo app);
        void onUpdate(AppInfo app);
    }

    private final Context context;
    private final OnAppActionCallback callback;
    /**
     * Starts empty so getItemCount returns 0 before setApps; after setApps it is the caller's own
     * list object.
     */
    private List<AppInfo> apps = new ArrayList<>();

    public AppListAdapter(Context context, OnAppActionCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /** Keeps the given list instance, so a caller that refills it only needs to notify. */
    public void setApps(List<AppInfo> apps) {
        this.apps = apps;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_app, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder h, int position) {
        AppInfo app = apps.get(position);
        h.tvName.setText(app.name);
        h.tvSummary.setText(app.summary);
        // Example: category 影音 with rating 4.2 gives "影音 · 4.2 分"; the decimal separator follows
        // the device locale.
        String meta = String.format(Locale.getDefault(), "%s · %.1f 分", app.category, app.rating);
        // The package size is appended only when the app has an Android package; otherwise the
        // line ends at the rating.
        h.tvMeta.setText(app.android == null ? meta : meta + " · " + app.android.size);
        Glide.with(context)
                .load(app.icon)
                .placeholder(R.drawable.ic_launcher_placeholder)
                .error(R.drawable.ic_launcher_placeholder)
                .into(h.ivIcon);

        // Same rule as AppDetailActivity.updateActionButton.
        if (AppStateStore.isDownloading(app.packageName)) {
            AppButtonUtil.apply(h.btnAction, 3);
            // Cleared because holders are recycled, and a row left with another app's listener
            // would act on the wrong app.
            h.btnAction.setOnClickListener(null);
        } else if (DownloadHelper.isAppInstalled(context, app.packageName)) {
            int installed = DownloadHelper.getInstalledVersionCode(context, app.packageName);
            // Installed code 11 against an offered 12 gives update; 12 against 12, or no Android
            // package, falls to open.
            if (app.android != null && installed > 0 && installed < app.android.versionCode) {
                AppButtonUtil.apply(h.btnAction, 1);
                h.btnAction.setOnClickListener(v -> callback.onUpdate(app));
            } else {
                AppButtonUtil.apply(h.btnAction, 2);
                h.btnAction.setOnClickListener(v -> callback.onOpen(app));
            }
        } else {
            AppButtonUtil.apply(h.btnAction, 0);
            h.btnAction.setOnClickListener(v -> callback.onInstall(app));
        }

        // The detail screen gets only the id in "app_id", not the AppInfo itself.
        h.itemView.setOnClickListener(v -> context.startActivity(
                new Intent(context, AppDetailActivity.class).putExtra("app_id", app.id)));
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    /**
     * Looks up the five child views once per inflated row, so rebinding does not search the view
     * tree again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivIcon;
        TextView tvName, tvSummary, tvMeta, btnAction;

        ViewHolder(@NonNull View v) {
            super(v);
            ivIcon = v.findViewById(R.id.iv_icon);
            tvName = v.findViewById(R.id.tv_name);
            tvSummary = v.findViewById(R.id.tv_summary);
            tvMeta = v.findViewById(R.id.tv_meta);
            btnAction = v.findViewById(R.id.btn_action);
        }
    }
}
