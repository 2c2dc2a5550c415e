/*
 * Stand-in for the GDT ad SDK (com.qq.e), which no registry serves here. Ad services are not
 * rebuilt: the SDK starts, and every ad load answers on the main thread that no ad is available.
 */
package com.qq.e.ads.banner2;

import com.qq.e.comm.util.AdError;

public interface UnifiedBannerADListener {
    void onNoAD(AdError error);

    void onADReceive();

    void onADExposure();

    void onADClicked();

    void onADLeftApplication();

    void onADClosed();
}
