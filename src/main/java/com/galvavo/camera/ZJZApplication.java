/*
 * Process-wide setup that runs before any activity. It forces the light theme, gives RxHttp a
 * default OkHttpClient, starts QMUI swipe-back tracking, may pre-initialise Umeng, starts the ad
 * SDK, and then registers itself for activity lifecycle callbacks. Through those callbacks each
 * newly created activity gets FLAG_SECURE on its window and a white status bar, and created,
 * started and resumed activities are logged by class name.
 */
package com.galvavo.camera;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;

import com.qmuiteam.qmui.arch.QMUISwipeBackActivityManager;
import com.galvavo.camera.ad.AdSdk;
import com.galvavo.camera.utils.StatusBarUtils;
import com.umeng.commonsdk.UMConfigure;

import okhttp3.OkHttpClient;
import rxhttp.RxHttpPlugins;

public class ZJZApplication extends Application implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onCreate() {
        super.onCreate();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        RxHttpPlugins.init(new OkHttpClient());
        QMUISwipeBackActivityManager.init(this);
        // preInit runs only while the current time in milliseconds is below this fixed value;
        // after that, Umeng is not pre-initialised here.
        long endTime = 1715206359942l;
        if (endTime - System.currentTimeMillis() > 0) {
            UMConfigure.preInit(this, "YOUR_UMENG_APP_KEY", "honor免费证件照王");
        }
        AdSdk.getInstance().initAdSdk();

        // Registered last, so every activity created after this point passes through
        // onActivityCreated.
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        Log.d("activity===>", activity.getComponentName().getClassName());
        
        // 启用截屏防止功能
        enableScreenshotBlocking(activity);
        
        StatusBarUtils.setStatusBarColor(Color.WHITE, activity);
    }
    
    /**
     * 启用截屏防止功能
     * 在所有构建类型中都启用截屏防护，包括调试版本
     * 
     * @param activity 需要防护的Activity
     */
    private void enableScreenshotBlocking(Activity activity) {
        // setFlags with the same value and mask turns on only FLAG_SECURE and leaves other window
        // flags as they are; the window then cannot be captured in screenshots or screen
        // recordings.
        try {
            // 在所有构建类型中都启用截屏防护
            activity.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,  // FLAG_SECURE标志，防止截屏和录屏
                WindowManager.LayoutParams.FLAG_SECURE
            );
            Log.d("ScreenshotBlock", "截屏禁止已启用: " + activity.getClass().getSimpleName());
        } catch (Exception e) {
            // The failure is logged and swallowed, so onActivityCreated still goes on to set the
            // status bar colour.
            Log.e("ScreenshotBlock", "启用截屏禁止失败: " + activity.getClass().getSimpleName(), e);
        }
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        Log.d("activity===>", activity.getComponentName().getClassName());

    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        Log.d("activity===>", activity.getComponentName().getClassName());
    }

    private boolean shouldBlockScreenshotInDebug() {
        return true;
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {

    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {

    }
}
