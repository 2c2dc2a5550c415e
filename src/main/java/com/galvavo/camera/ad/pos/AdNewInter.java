/*
 * Shows an interstitial at most once per hour, using a TT full-screen video for platform 1 or a
 * GDT unified interstitial for platform 2. show stops when EnvChecker limits the environment or
 * when the last recorded display is under an hour old; otherwise it fetches the TT_NEW_INTER
 * config and loads the main position. Each path shows its ad as soon as it arrives and stores the
 * time in SharedPreferences then, so only an actual display starts the one-hour window. Failures
 * share errCnt, which gives the fallback position one attempt per instance.
 */
package com.galvavo.camera.ad.pos;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.blankj.utilcode.util.ViewUtils;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;
import com.galvavo.camera.ad.AdNet;
import com.galvavo.camera.ad.cfg.AdNewConfig;
import com.galvavo.camera.ad.cfg.AdPosConst;
import com.galvavo.camera.ad.tool.EnvChecker;

/**
 * 聚合
 * 插屏广告
 */
public class AdNewInter {
    private final Activity activity;
    /**
     * Stays 0 until the first failure. The check-and-increment before each fallback load limits
     * retries to one.
     */
    int errCnt = 0;
    AdNewConfig.AdPosId mainPosId;
    AdNewConfig.AdPosId fallbackPosId;
    /**
     * Held in a field so the listener built alongside it can call show on the same object once the
     * ad arrives.
     */
    UnifiedInterstitialAD iad;
    private static final String PREF_NAME = "ad_display_prefs";
    private static final String KEY_LAST_INTER_AD_SHOWN = "last_inter_ad_shown_time";
    /**
     * 60 * 60 * 1000 = 3,600,000 milliseconds; the product fits in an int before it is widened to
     * long.
     */
    private static final long ONE_HOUR_IN_MILLIS = 60 * 60 * 1000;

    public AdNewInter(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        if (EnvChecker.isLimit(activity)) {
            return;
        }

        // 检查是否在最近一小时内已经显示过插屏广告
        if (wasShownInLastHour()) {
            return;
        }

        AdNet.getAdPos(AdPosConst.TT_NEW_INTER, adPosId -> {
            // With no config or no main id, no ad is loaded and no time is recorded.
            if (adPosId == null || adPosId.mainPosId == null) {
                return;
            }
            mainPosId = adPosId.mainPosId;
            fallbackPosId = adPosId.fallbackPosId;
            loadAd(mainPosId);
        });
    }


    /**
     * Reads the stored time with a default of 0, so on a first run the difference is huge and the
     * result is false. For a display 30 minutes ago, 1,800,000 < 3,600,000 and the ad is skipped.
     * A stored time ahead of the current clock gives a negative difference, which keeps the result
     * true until the clock passes it.
     */
    private boolean wasShownInLastHour() {
        SharedPreferences preferences = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        long lastShownTime = preferences.getLong(KEY_LAST_INTER_AD_SHOWN, 0);
        return (System.currentTimeMillis() - lastShownTime) < ONE_HOUR_IN_MILLIS;
    }

    /**
     * apply() writes to disk later, but the in-memory preferences update at once, so the next
     * wasShownInLastHour call sees the new time.
     */
    private void recordAdShown() {
        SharedPreferences preferences = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Writes to the same file and key that wasShownInLastHour reads.
        editor.putLong(KEY_LAST_INTER_AD_SHOWN, System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Platform 1 selects TT and 2 selects GDT. A null id or any other value loads nothing and
     * triggers no fallback.
     */
    private void loadAd(AdNewConfig.AdPosId posId) {
        if (posId != null) {
            if (posId.platform == 1) {
                loadTTAd(posId.openAppId, posId.posId);
            }
            if (posId.platform == 2) {
                loadQQAd(posId.openAppId, posId.posId);
            }
        }
    }

    private void loadQQAd(String openAppId, String posId) {
        GDTAdSdk.initWithoutStart(activity, openAppId);
        GDTAdSdk.start(new GDTAdSdk.OnStartListener() {
            @Override
            public void onStartSuccess() {
                ViewUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // iad is assigned before loadAD runs, so onADReceive can show the same
                        // object.
                        iad = new UnifiedInterstitialAD(activity,  // 展示广告的 activity
                                posId, // 广告位 id
                                new UnifiedInterstitialADListener() {

                                    @Override
                                    public void onADReceive() {
                                        // The ad is shown as soon as it is received, with no
                                        // separate display step for callers, and the time is
                                        // recorded right after.
                                        iad.show(activity);
                                        // 在此记录广告显示的时间
                                        recordAdShown();
                                    }

                                    @Override
                                    public void onVideoCached() {

                                    }

                                    @Override
                                    public void onADExposure() {

                                    }

                                    @Override
                                    public void onADClicked() {

                                    }

                                    @Override
                                    public void onADLeftApplication() {

                                    }

                                    @Override
                                    public void onADOpened() {

                                    }

                                    @Override
                                    public void onADClosed() {

                                    }

                                    @Override
                                    public void onNoAD(AdError adError) {
                                        if (errCnt == 0) {
                                            errCnt++;
                                            loadAd(fallbackPosId);
                                        }

                                    }

                                    @Override
                                    public void onRenderSuccess() {

                                    }

                                    @Override
                                    public void onRenderFail() {
                                        // A render failure also spends the single fallback
                                        // attempt.
                                        if (errCnt == 0) {
                                            errCnt++;
                                            loadAd(fallbackPosId);
                                        }
                                    }
                                });
                        iad.loadAD();
                    }
                });


            }

            @Override
            public void onStartFailed(Exception e) {
                // A failed GDT start falls back in the same way as a missing ad.
                if (errCnt == 0) {
                    errCnt++;
                    loadAd(fallbackPosId);
                }
            }
        });


    }

    private void loadTTAd(String openAppId, String posId) {
        initTTSDK(openAppId, new TTAdSdk.InitCallback() {
            @Override
            public void success() {
                TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(activity);
                // Requests a vertical full-screen video with deep links allowed and an accepted
                // size of 500 by 500.
                adNative.loadFullScreenVideoAd(new AdSlot.Builder()
                        .setCodeId(posId)
                        .setSupportDeepLink(true)
                        .setOrientation(TTAdConstant.VERTICAL)
                        .setExpressViewAcceptedSize(500, 500)
                        .build(), new TTAdNative.FullScreenVideoAdListener() {

                    @Override
                    public void onError(int code, String message) {
                        if (errCnt == 0) {
                            errCnt++;
                            loadAd(fallbackPosId);
                        }
                    }

                    @Override
                    public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                        // The listener is attached before showing, so onAdShow records the display
                        // time and starts the one-hour window.
                        ad.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                            @Override
                            public void onAdShow() {
                                recordAdShown();
                            }

                            @Override
                            public void onAdVideoBarClick() {

                            }

                            @Override
                            public void onAdClose() {

                            }

                            @Override
                            public void onVideoComplete() {

                            }

                            @Override
                            public void onSkippedVideo() {

                            }
                        });
                        // Shows right after load without waiting for the cache callbacks below,
                        // using the GAME_GIFT_BONUS scene and no custom scene name.
                        ad.showFullScreenVideoAd(activity, TTAdConstant.RitScenes.GAME_GIFT_BONUS, null);
                    }


                    @Override
                    public void onFullScreenVideoCached() {

                    }

                    @Override
                    public void onFullScreenVideoCached(TTFullScreenVideoAd ttFullScreenVideoAd) {

                    }
                });
            }

            // A TT SDK start failure tries the fallback position once, like the other failures.
            @Override
            public void fail(int i, String s) {
                if (errCnt == 0) {
                    errCnt++;
                    loadAd(fallbackPosId);
                }
            }
        });
    }

    /**
     * Calls success directly when the TT SDK is already ready, without using openAppId. Otherwise
     * it runs init and then start, and forwards start's result to the callback.
     */
    private void initTTSDK(String openAppId, TTAdSdk.InitCallback initCallback) {
        if (TTAdSdk.isSdkReady()) {
            initCallback.success();
        } else {
            TTAdSdk.init(activity, new TTAdConfig.Builder()
                    .appId(openAppId)
                    .useMediation(false)
                    .supportMultiProcess(true)
                    .appName("\u514d\u8d39\u8bc1\u4ef6\u7167\u738b")
                    .build());
            TTAdSdk.start(new TTAdSdk.Callback() {
                @Override
                public void success() {
                    initCallback.success();

                }

                @Override
                public void fail(int i, String s) {
                    initCallback.fail(i, s);
                }
            });
        }
    }

}
