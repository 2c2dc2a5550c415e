/*
 * Stand-in for the GDT ad SDK (com.qq.e), which no registry serves here. Ad services are not
 * rebuilt: the SDK starts, and every ad load answers on the main thread that no ad is available.
 */
package com.qq.e.ads.banner2;

import android.app.Activity;
import android.widget.FrameLayout;

import com.qq.e.comm.util.AdError;

/** A plain, empty view where a banner would be drawn. */
public class UnifiedBannerView extends FrameLayout {
    private final UnifiedBannerADListener listener;

    public UnifiedBannerView(Activity activity, String posId, UnifiedBannerADListener listener) {
        super(activity);
        this.listener = listener;
    }

    public void loadAD() {
        AdError.postNoAd(() -> listener.onNoAD(AdError.NO_AD));
    }
}
