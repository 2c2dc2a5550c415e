/*
 * Looks up an installed application's icon by package name through the PackageManager.
 */
package com.galvavo.camera.v2.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

public class AppUtil {

    /**
     * 获取应用图标，未安装时返回null
     */
    public static Drawable getAppIcon(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package name gives null, so callers must check the result.
            return null;
        }
    }
}
