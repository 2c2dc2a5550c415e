/*
 * Stand-in for the GDT ad SDK (com.qq.e), which no registry serves here. Ad services are not
 * rebuilt: the SDK starts, and every ad load answers on the main thread that no ad is available.
 */
package com.qq.e.ads.interstitial2;

import com.qq.e.comm.util.AdError;

public interface UnifiedInterstitialADListener {
    void onADReceive();

    void onVideoCached();

    void onADExposure();

    void onADClicked();

    void onADLeftApplication();

    void onADOpened();

    void onADClosed();

    void onNoAD(AdError error);

    void onRenderSuccess();

    void onRenderFail();
}
