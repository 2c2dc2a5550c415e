/*
 * Colors the status bar and picks icon contrast to match the color.
 */
package com.galvavo.camera.utils;

import android.app.Activity;
import android.view.Window;

import androidx.core.graphics.ColorUtils;
import androidx.core.view.WindowCompat;

public class StatusBarUtils {

    /**
     * 设置状态栏颜色，浅色背景时使用深色图标
     */
    public static void setStatusBarColor(int color, Activity activity) {
        Window window = activity.getWindow();
        window.setStatusBarColor(color);
        // Luminance above 0.5 counts as light and gets dark icons, so white (1.0) gets dark icons
        // and black (0.0) keeps light icons.
        WindowCompat.getInsetsController(window, window.getDecorView())
                .setAppearanceLightStatusBars(ColorUtils.calculateLuminance(color) > 0.5);
    }
}
