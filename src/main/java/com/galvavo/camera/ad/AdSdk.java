/*
 * Single app-wide entry point for ads. It forwards the config switch to AdNet and builds a new ad
 * object for each display request.
 */
package com.galvavo.camera.ad;

import android.app.Activity;
import android.widget.FrameLayout;

import com.galvavo.camera.ad.pos.AdBanner;
import com.galvavo.camera.ad.pos.AdNewInter;
import com.galvavo.camera.ad.pos.AdReward;

/**
 * 广告入口
 */
public class AdSdk {
    private static AdSdk instance;

    public interface OnRewardBack {
        /**
         * @param pos 1 已解锁，-1 已取消
         */
        void onReward(int pos);
    }

    private AdSdk() {
    }

    public static AdSdk getInstance() {
        if (instance == null) {
            synchronized (AdSdk.class) {
                if (instance == null) {
                    instance = new AdSdk();
                }
            }
        }
        return instance;
    }

    public void initAdSdk() {
        // Starts the config request, and until it completes isAdOpen reports false.
        AdNet.load();
    }

    public boolean isAdOpen() {
        return AdNet.isOpen();
    }

    public void showBanner(Activity activity, FrameLayout container) {
        new AdBanner(activity, container).show();
    }

    public void showNewInter(Activity activity) {
        new AdNewInter(activity).show();
    }

    /**
     * Behaves the same as showNewInter, since both build and show a new AdNewInter.
     */
    public void showInterAd(Activity activity) {
        new AdNewInter(activity).show();
    }

    public void showReward(Activity activity, OnRewardBack back, String msg) {
        // The callback and message go straight to a new AdReward built for this display.
        new AdReward(activity).show(back, msg);
    }
}
