/*
 * Stand-in for QMUI's arch module (com.qmuiteam.qmui.arch), which no registry serves here. Swipe-back
 * is not rebuilt: init only keeps the application it was given.
 */
package com.qmuiteam.qmui.arch;

import android.app.Application;

public class QMUISwipeBackActivityManager {
    private static Application application;

    public static void init(Application app) {
        application = app;
    }
}
