/*
 * Stand-in for the TT (Pangle) ad SDK (com.bytedance.sdk.openadsdk), which no registry serves here.
 * Ad services are not rebuilt: the SDK starts, and every ad load answers that no ad is available.
 */
package com.bytedance.sdk.openadsdk;

import android.view.View;

public interface CSJSplashAd {

    void setSplashAdListener(SplashAdListener listener);

    View getSplashView();

    interface SplashAdListener {
        void onSplashAdShow(CSJSplashAd ad);

        void onSplashAdClick(CSJSplashAd ad);

        void onSplashAdClose(CSJSplashAd ad, int closeType);
    }
}
