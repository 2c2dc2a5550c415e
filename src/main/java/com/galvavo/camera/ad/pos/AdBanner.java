/*
 * Shows one banner ad in a given container, picking the ad network from the remote position
 * config. show asks AdNet for the BANNER position and stores the main and fallback ids, then
 * loadAd dispatches on platform: 1 goes through the TTAdSdk express banner and 2 through the
 * GDTAdSdk unified banner. The SDK failure callbacks on both paths share one errCnt check, so the
 * fallback position is loaded at most once per instance, and a failure of the fallback ends the
 * attempt. Each successful display first clears the container, and close or dislike callbacks
 * clear it again.
 */
package com.galvavo.camera.ad.pos;

import android.app.Activity;
import android.graphics.Point;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.blankj.utilcode.util.ViewUtils;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;
import com.galvavo.camera.ad.AdNet;
import com.galvavo.camera.ad.cfg.AdNewConfig;
import com.galvavo.camera.ad.cfg.AdPosConst;
import com.galvavo.camera.ad.tool.EnvChecker;

import java.util.List;

public class AdBanner {
    private final Activity activity;
    private final ViewGroup mBannerContainer;

    /**
     * Set from the config reply in show; either may be null, and loadAd then does nothing for it.
     */
    AdNewConfig.AdPosId mainPosId;
    AdNewConfig.AdPosId fallbackPosId;

    /**
     * Stays 0 until the first failure, which raises it to 1 before loading the fallback; every
     * later failure sees a non-zero value, so at most one fallback load runs per instance.
     */
    int errCnt=0;

    public AdBanner(Activity activity, FrameLayout bannerContainer) {
        this.activity = activity;
        this.mBannerContainer = bannerContainer;
    }


    public void show() {
        // Nothing is loaded while EnvChecker.isLimit reports true.
        if (EnvChecker.isLimit(activity)) {
            return;
        }
        // The config arrives through a callback, and a null reply loads nothing. A reply whose
        // mainPosId is null still stores the fallback, but loadAd(null) does nothing and no
        // failure callback fires, so the fallback is not tried in that case.
        AdNet.getAdPos(AdPosConst.BANNER, adPosId -> {
            if (adPosId != null) {
                mainPosId = adPosId.mainPosId;
                fallbackPosId = adPosId.fallbackPosId;
                loadAd(mainPosId);

            }
        });

    }

    /**
     * Dispatches on platform: 1 selects the TT path and 2 the GDT path. A null id or any other
     * platform value loads nothing, and because no failure callback runs, the fallback is not
     * triggered either.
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
     * Sizes the GDT banner to the full display width at a 6.4:1 ratio. For a display 1080 pixels
     * wide, the height is Math.round(1080 / 6.4) = Math.round(168.75) = 169.
     */
    private FrameLayout.LayoutParams getUnifiedBannerLayoutParams() {
        Point outPoint = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(outPoint);
        return new FrameLayout.LayoutParams(outPoint.x, Math.round(outPoint.x / 6.4f));
    }

    private void loadQQAd(String openAppId, String posId) {
        // The GDT SDK is initialized with the position's own app id and then started; the banner
        // is built only after start reports success.
        GDTAdSdk.initWithoutStart(activity, openAppId);
        GDTAdSdk.start(new GDTAdSdk.OnStartListener() {
            @Override
            public void onStartSuccess() {
                // The view is created and attached on the UI thread, where Android requires view
                // work, whatever thread the start callback arrives on.
                ViewUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UnifiedBannerView unifiedBannerView = new UnifiedBannerView(activity, posId, new UnifiedBannerADListener() {
                            @Override
                            public void onNoAD(AdError error) {
                                // Only the first failure triggers the fallback. errCnt is shared
                                // with the TT path, so a failure there also uses up the single
                                // retry.
                                if (errCnt == 0) {
                                    errCnt++;
                                    loadAd(fallbackPosId);
                                }
                            }

                            @Override
                            public void onADReceive() {
                                Log.d("AdBanner", "onADReceive");
                            }

                            @Override
                            public void onADExposure() {
                                Log.d("AdBanner", "onADReceive");
                            }

                            @Override
                            public void onADClicked() {

                            }

                            @Override
                            public void onADLeftApplication() {

                            }

                            @Override
                            public void onADClosed() {
                                //关闭广告后移除广告
                                mBannerContainer.removeAllViews();
                            }
                        });
                        // Clears any earlier banner before adding the new one, so repeated loads
                        // keep a single banner. loadAD is called only after the view is attached
                        // with its computed size.
                        mBannerContainer.removeAllViews();
                        mBannerContainer.addView(unifiedBannerView, getUnifiedBannerLayoutParams());
                        unifiedBannerView.loadAD();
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
        // Loads one TT express banner once the SDK is ready. The ad is rendered, and the rendered
        // view is added only in onRenderSuccess.
        initTTSDK(openAppId, new TTAdSdk.InitCallback() {
            @Override
            public void success() {
                TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(activity);
                // Requests a single ad with deep links allowed and an accepted express size of 375
                // by 180.
                adNative.loadBannerExpressAd(new AdSlot.Builder()
                        .setCodeId(posId)
                        .setSupportDeepLink(true)
                        .setAdCount(1)
                        .setExpressViewAcceptedSize(375, 180)
                        .build(), new TTAdNative.NativeExpressAdListener() {

                    @Override
                    public void onError(int i, String s) {
                        if (errCnt == 0) {
                            errCnt++;
                            loadAd(fallbackPosId);
                        }
                    }

                    @Override
                    public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                        // A null or empty result returns without showing anything and without
                        // trying the fallback position.
                        if (ads == null || ads.size() == 0) {

                            return;
                        }
                        // Only the first ad is used, since setAdCount(1) asks for one.
                        TTNativeExpressAd ad = ads.get(0);
                        // 设置广告轮播时间
                        ad.setSlideIntervalTime(50000);
                        // 点击关闭按钮的时候移除广告
                        ad.setDislikeCallback(activity, new TTAdDislike.DislikeInteractionCallback() {

                            @Override
                            public void onShow() {

                            }

                            @Override
                            public void onCancel() {
                            }

                            @Override
                            public void onSelected(int position, String value, boolean enforce) {
                                //用户选择不喜欢原因后，移除广告展示
                                mBannerContainer.removeAllViews();
                            }
                        });
                        // The container gets the view only from onRenderSuccess. onRenderFail
                        // spends the fallback attempt instead.
                        ad.setExpressInteractionListener(new TTNativeExpressAd.AdInteractionListener() {
                            @Override
                            public void onAdDismiss() {}

                            @Override
                            public void onAdClicked(View view, int i) {}

                            @Override
                            public void onAdShow(View view, int i) {}

                            // 广告渲染成功回调
                            @Override
                            public void onRenderSuccess(View view, float v, float v1) {
                                // Replaces whatever the container held with the rendered view, at
                                // full width, wrapped height and centered.
                                mBannerContainer.removeAllViews();
                                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                                lp.gravity = Gravity.CENTER;
                                mBannerContainer.addView(view,lp);
                            }

                            // 广告渲染失败回调
                            @Override
                            public void onRenderFail(View view, String s, int i) {
                                if (errCnt == 0) {
                                    errCnt++;
                                    loadAd(fallbackPosId);
                                }
                            }
                        });
                        // render runs after both listeners are attached, so the render result
                        // reaches the interaction listener set above.
                        ad.render();
                    }
                });
            }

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
     * When the TT SDK is already ready, success is called directly and appId is not used.
     * Otherwise init runs first, then start, and start's result is forwarded to the callback.
     */
    private void initTTSDK(String appId, TTAdSdk.InitCallback initCallback) {
        if (TTAdSdk.isSdkReady()) {
            initCallback.success();
        } else {
            // Configured without mediation and with multi-process support. Only the start callback
            // below decides whether the caller sees success or fail.
            TTAdSdk.init(activity, new TTAdConfig.Builder()
                    .appId(appId)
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
                    initCallback.fail(i,s);
                }
            });
        }
    }

}
