/*
 * Styles an action button for one of four states by indexing three parallel arrays that hold the
 * label, background and text colour.
 */
package com.norbelix.appstore.util;

import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.norbelix.appstore.R;

/**
 * 应用操作按钮的外观：0 安装，1 更新，2 打开，3 下载中
 */
public final class AppButtonUtil {

    /**
     * The three arrays must keep the same length and order; a state outside 0 to 3 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] TEXTS = {"安装", "更新", "打开", "下载中"};
    private static final int[] BACKGROUNDS = {R.drawable.bg_btn_install, R.drawable.bg_btn_update,
            R.drawable.bg_btn_open, R.drawable.bg_btn_open};
    private static final int[] TEXT_COLORS = {R.color.white, R.color.white, R.color.btn_open_text,
            R.color.text_hint};

    private AppButtonUtil() {}

    public static void apply(TextView button, int state) {
        button.setText(TEXTS[state]);
        button.setBackgroundResource(BACKGROUNDS[state]);
        // The colour is resolved through the button's own context, so that context's theme
        // applies.
        button.setTextColor(ContextCompat.getColor(button.getContext(), TEXT_COLORS[state]));
    }
}
