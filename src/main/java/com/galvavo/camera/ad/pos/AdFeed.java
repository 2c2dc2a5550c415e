/*
 * Loads up to three feed ads and hands the raw ad lists to a caller-supplied OnAdListInterface
 * instead of showing them. loadFeed fetches the FEED position config and stores the main and
 * fallback ids, then loadAd picks the TT path for platform 1 or the GDT path for platform 2.
 * Results reach the caller through onTTAd or onQQAd, so the caller decides how they are rendered
 * and placed. SDK failures on both paths share errCnt, which lets the fallback position be tried
 * once per instance.
 */
package com.galvavo.camera.ad.pos;

import android.app.Activity;
import android.view.ViewGroup;

import com.blankj.utilcode.util.ViewUtils;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;
import com.galvavo.camera.ad.AdNet;
import com.galvavo.camera.ad.cfg.AdNewConfig;
import com.galvavo.camera.ad.cfg.AdPosConst;
import com.galvavo.camera.ad.tool.EnvChecker;

import java.util.List;

/**
 * 聚合
 * 信息流广告
 */
public class AdFeed {
    private final Activity activity;
    /**
     * Stays 0 until the first failure. The check-and-increment before each fallback load limits
     * retries to one per instance.
     */
    int errCnt = 0;
    /**
     * The number of ads requested from either SDK, capped in the constructor.
     */
    int loadCnt;
    OnAdListInterface adListInterface;

    AdNewConfig.AdPosId mainPosId;
    AdNewConfig.AdPosId fallbackPosId;

    public AdFeed(Activity activity, int cnt, OnAdListInterface adListInterface) {
        this.activity = activity;
        this.adListInterface = adListInterface;
        // Caps the request at 3: a cnt of 5 becomes 3, while a cnt of 2 stays 2.
        this.loadCnt = Math.min(cnt, 3);
    }

    public void loadFeed() {
        if (EnvChecker.isLimit(activity)) {
            return;
        }
        AdNet.getAdPos(AdPosConst.FEED, adPosId -> {
            // A reply without a main id is ignored entirely, so the fallback is never used on its
            // own.
            if (adPosId != null&&adPosId.mainPosId!=null) {
                mainPosId = adPosId.mainPosId;
                fallbackPosId = adPosId.fallbackPosId;
                loadAd(mainPosId);
            }
        });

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

    /**
     * Starts the GDT SDK, then on the UI thread builds a full-width, auto-height NativeExpressAD
     * and requests loadCnt ads.
     */
    private void loadQQAd(String openAppId, String posId) {
        GDTAdSdk.initWithoutStart(activity, openAppId);
        GDTAdSdk.start(new GDTAdSdk.OnStartListener() {
            @Override
            public void onStartSuccess() {
                ViewUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ADSize adSize = new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT);
                        NativeExpressAD adManager = new NativeExpressAD(activity, adSize, posId, new NativeExpressAD.NativeExpressADListener() {
                            @Override
                            public void onADLoaded(List<NativeExpressADView> list) {
                                // The loaded views go straight to the caller with no null check
                                // and no render call. Since the render callbacks below are empty,
                                // showing the views is left to the listener.
                                adListInterface.onQQAd(list);


                            }

                            @Override
                            public void onRenderFail(NativeExpressADView nativeExpressADView) {

                            }

                            @Override
                            public void onRenderSuccess(NativeExpressADView nativeExpressADView) {

                            }

                            @Override
                            public void onADExposure(NativeExpressADView nativeExpressADView) {

                            }

                            @Override
                            public void onADClicked(NativeExpressADView nativeExpressADView) {

                            }

                            @Override
                            public void onADClosed(NativeExpressADView nativeExpressADView) {
                                try {
                                    // Removes every child of the ad's parent, not only the ad
                                    // view, so other views sharing that parent go too. Exceptions
                                    // here are only printed.
                                    ViewGroup parent = (ViewGroup) nativeExpressADView.getParent();
                                    if (parent != null) {
                                        parent.removeAllViews();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }

                            @Override
                            public void onADLeftApplication(NativeExpressADView nativeExpressADView) {

                            }

                            @Override
                            public void onNoAD(AdError adError) {
                                // Only the first failure triggers the fallback; later ones are
                                // dropped.
                                if (errCnt == 0) {
                                    errCnt++;
                                    loadAd(fallbackPosId);
                                }

                            }
                        });
                        // The request is issued only after the listener is attached, asking for
                        // loadCnt ads.
                        adManager.loadAD(loadCnt);

                    }
                });


            }

            @Override
            public void onStartFailed(Exception e) {
                if (errCnt == 0) {
                    errCnt++;
                    loadAd(fallbackPosId);
                }

            }
        });


    }

    private void loadTTAd(String openAppId, String posId) {
        // Loads loadCnt TT express ads at an accepted size of 375 by 0 once the SDK is ready.
        initTTSDK(openAppId, new TTAdSdk.InitCallback() {
            @Override
            public void success() {
                TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(activity);
                adNative.loadNativeExpressAd(new AdSlot.Builder()
                        .setCodeId(posId)
                        .setExpressViewAcceptedSize(375f, 0f)
                        .setAdCount(loadCnt)
                        .build(), new TTAdNative.NativeExpressAdListener() {
                    @Override
                    public void onNativeExpressAdLoad(List<TTNativeExpressAd> ad) {
                        // The list is forwarded as received, with no null or empty check and no
                        // render call made here.
                        adListInterface.onTTAd(ad);
                    }

                    @Override
                    public void onError(int i, String s) {
                        // A load error spends the single fallback attempt shared with the GDT
                        // path.
                        if (errCnt == 0) {
                            errCnt++;
                            loadAd(fallbackPosId);
                        }


                    }
                });
            }

            @Override
            public void fail(int code, String msg) {
                if (errCnt == 0) {
                    errCnt++;
                    loadAd(fallbackPosId);
                }

            }
        });

    }

    /**
     * Calls success directly when the TT SDK is already ready, without using openAppId. Otherwise
     * it runs init and then start, and forwards start's result.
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

    /**
     * Receives one list per successful load, through the method matching the platform that served
     * it.
     */
    public interface OnAdListInterface {
        void onTTAd(List<TTNativeExpressAd> list);

        void onQQAd(List<NativeExpressADView> list);

    }


}
