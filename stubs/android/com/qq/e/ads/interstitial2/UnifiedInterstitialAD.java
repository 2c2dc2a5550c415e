/*
 * Stand-in for the GDT ad SDK (com.qq.e), which no registry serves here. Ad services are not
 * rebuilt: the SDK starts, and every ad load answers on the main thread that no ad is available.
 */
package com.qq.e.ads.interstitial2;

import android.app.Activity;

import com.qq.e.comm.util.AdError;

public class UnifiedInterstitialAD {
    private final UnifiedInterstitialADListener listener;

    public UnifiedInterstitialAD(Activity activity, String posId, UnifiedInterstitialADListener listener) {
        this.listener = listener;
    }

    public void loadAD() {
        AdError.postNoAd(() -> listener.onNoAD(AdError.NO_AD));
    }

    /** Never reached: no ad is ever received. */
    public void show(Activity activity) {
        throw new IllegalStateException("no ad loaded");
    }
}
