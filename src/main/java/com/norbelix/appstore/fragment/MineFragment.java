/*
 * Offers two rows. One asks the server for its health through ApiClient and shows status, server
 * time and version. The other opens a dialog with this app's version name. Either health answer,
 * success or error, fills the status line and reveals the detail card. Answers that arrive after
 * the fragment is detached are dropped.
 */
package com.norbelix.appstore.fragment;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.norbelix.appstore.R;
import com.norbelix.appstore.network.ApiClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 我的：服务器状态检查与关于
 */
public class MineFragment extends Fragment {

    private TextView tvHealthStatus;
    private TextView tvHealthDetail;
    private View cardHealthDetail;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mine, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvHealthStatus = view.findViewById(R.id.tv_health_status);
        tvHealthDetail = view.findViewById(R.id.tv_health_detail);
        cardHealthDetail = view.findViewById(R.id.card_health_detail);
        view.findViewById(R.id.item_health).setOnClickListener(v -> checkHealth());
        view.findViewById(R.id.item_about).setOnClickListener(v -> showAbout());
    }

    private void checkHealth() {
        // Shown until a callback replaces it; each tap starts a new request.
        tvHealthStatus.setText("检查中…");
        ApiClient.getInstance().getHealth(new ApiClient.HealthCallback() {
            @Override
            public void onSuccess(long time, String version, String status) {
                if (!isAdded()) return;
                tvHealthStatus.setText("服务器状态: " + status);
                // time is taken as epoch milliseconds, as Date expects, and shown in the device
                // time zone; 0 would read 1970-01-01 00:00:00 in UTC.
                String serverTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                        .format(new Date(time));
                tvHealthDetail.setText("服务器时间: " + serverTime + "\n版本: " + version
                        + "\n状态: " + status);
                cardHealthDetail.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(String message) {
                if (!isAdded()) return;
                tvHealthStatus.setText("服务器连接失败");
                // The error message goes into the detail card as it came from the callback.
                tvHealthDetail.setText(message);
                cardHealthDetail.setVisibility(View.VISIBLE);
            }
        });
    }

    private void showAbout() {
        String version;
        try {
            // Reads the versionName of this app's own package.
            version = requireContext().getPackageManager()
                    .getPackageInfo(requireContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package is not found, the dialog shows 版本 followed by nothing.
            version = "";
        }
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.app_name)
                .setMessage("版本 " + version)
                .setPositiveButton("确定", null)
                .show();
    }
}
