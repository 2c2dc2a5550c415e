/*
 * Shows a splash ad inside a caller-supplied container and tells the caller, through SplashLister,
 * when to move on to the main screen. showSplash goes straight to enterMain when EnvChecker
 * reports a limit. Otherwise it fetches the SPLASH placement from AdNet, and loadAd picks the TT
 * or QQ path by the main id's platform code. The first failure on the main attempt routes to
 * loadAdFailBack, guarded by the atomic errCnt and the isFallback flag. Fallback failures, missing
 * ids and unknown platforms end in enterMain. destroy clears the context, container and listener,
 * and the load and render paths check these for null or a finishing activity before using them.
 */
package com.galvavo.camera.ad.pos;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.blankj.utilcode.util.ViewUtils;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;
import com.galvavo.camera.ad.AdNet;
import com.galvavo.camera.ad.cfg.AdNewConfig;
import com.galvavo.camera.ad.cfg.AdPosConst;
import com.galvavo.camera.ad.tool.EnvChecker;
import com.galvavo.camera.ad.tool.UIUtils;

import java.util.concurrent.atomic.AtomicInteger;

public class AdSplash {
    private static final String TAG = "AdSplash";
    /**
     * Passed as the timeout argument of loadSplashAd on the TT path only; the QQ path sets no
     * timeout of its own.
     */
    private static final int SPLASH_AD_TIMEOUT_MS = 3000;  // 3\u79d2\u8d85\u65f6
    private Activity context;
    private  ViewGroup adContainer;
    private SplashLister splashLister;
    private AdNewConfig.AdPosId mainPosId;
    private AdNewConfig.AdPosId fallbackPosId ;
    /**
     * Atomic so that getAndIncrement hands 0 to exactly one failure callback, whichever thread it
     * arrives on. That callback alone starts the fallback, and the counter is never reset.
     */
    private AtomicInteger errCnt = new AtomicInteger(0);



    /**
     * onADDismissed is called only from the QQ path when its ad is dismissed. The TT path reports
     * its close through enterMain, as do all failure endings.
     */
    public interface SplashLister{
        void onADDismissed();
        void enterMain();
    }

    /**
     * The activity serves both as the SDK context and as the target of the isFinishing checks on
     * every load path.
     */
    public AdSplash(Activity context, SplashLister splashLister,ViewGroup adContainer) {
        this.context = context;
        this.splashLister = splashLister;
        this.adContainer = adContainer;
    }

    //\u5f00\u59cb\u52a0\u8f7d\u5e7f\u544a
    public void showSplash() {
        // In a limited environment the ad is skipped entirely, and AdNet is never queried.
        if (EnvChecker.isLimit(context)) {
            splashLister.enterMain();
            return;
        }

        // \u7ad6\u56fe \u5f00\u5c4f\u5e7f\u544a \u4f4d\u7f6e\u4fe1\u606f
        AdNet.getAdPos(AdPosConst.SPLASH,id->{
            // A missing response, main id or main posId ends in enterMain. fallbackPosId may be
            // null and is only checked later, in loadAdFailBack.
            if(id != null && id.mainPosId !=null &&id.mainPosId.posId!= null){
                mainPosId = id.mainPosId;
                fallbackPosId = id.fallbackPosId;
                loadAd();
            }else {splashLister.enterMain();}
        });
    }

    //\u52a0\u8f7d\u5e7f\u544a
    private void loadAd(){
        // An unrecognised main platform code goes straight to the fallback without touching
        // errCnt. A fallback failure still ends in enterMain because that load runs with
        // isFallback true.
        if(mainPosId != null){
            if(mainPosId.platform == 1){
                // TT
                loadTTAd(mainPosId.openAppId, mainPosId.posId,false);
            }else if(mainPosId.platform == 2){
                // Q
                loadQQAd(mainPosId.openAppId, mainPosId.posId,false);
            }else {
                loadAdFailBack();
            }
        }else {
            splashLister.enterMain();
        }

    }
    //\u52a0\u8f7d\u5e7f\u544a\u5931\u8d25\u4e4b\u540e \u52a0\u8f7d\u5907\u7528\u5e7f\u544a
    private void loadAdFailBack(){
        // Each branch either starts one load with isFallback true or calls enterMain, so a
        // fallback never chains to another fallback.
        if(fallbackPosId != null){
            if(fallbackPosId.platform == 1){
                // TT
                loadTTAd(fallbackPosId.openAppId, fallbackPosId.posId,true);
            }else if(fallbackPosId.platform == 2){
                // Q
                loadQQAd(fallbackPosId.openAppId, fallbackPosId.posId,true);
            }else {
                splashLister.enterMain();
            }
        }else{
            splashLister.enterMain();
        }

    }
    // \u52a0\u8f7dQQ\u5e7f\u544a
    private void loadQQAd(String posAppId, String posId,boolean isFallback) {
        // Checked before SDK init, so a finishing or destroyed activity reaches enterMain instead
        // of starting a load.
        if (context == null || context.isFinishing()) {
            Log.e(TAG, "Context is null or finishing");
            if (splashLister != null) {
                splashLister.enterMain();
            }
            return;
        }

        // The SDK is initialised and started on each call; the SplashAD is built on the UI thread
        // inside the start callback.
        GDTAdSdk.initWithoutStart(context, posAppId);
        GDTAdSdk.start(new GDTAdSdk.OnStartListener() {
            @Override
            public void onStartSuccess() {
                ViewUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because destroy or the activity finishing may have
                        // happened while the SDK was starting.
                        if (context == null || context.isFinishing() || adContainer == null) {
                            Log.e(TAG, "Context or adContainer is null in QQ ad callback");
                            if (splashLister != null) {
                                splashLister.enterMain();
                            }
                            return;
                        }

                        // onADLoaded, onADPresent and the other event callbacks only log. The flow
                        // ends through onADDismissed or, on failure, onNoAD.
                        new SplashAD(context, posId, new SplashADListener() {
                            @Override
                            public void onADDismissed() {
                                if (splashLister != null) {
                                    splashLister.onADDismissed();
                                }
                            }

                            @Override
                            public void onNoAD(AdError adError) {
                                String errorMessage = adError != null ? adError.toString() : "unknown error";
                                Log.e(TAG, "QQ ad failed to load: " + errorMessage);
                                // Example: the main QQ load fails first, so isFallback is false
                                // and getAndIncrement returns 0, which starts the fallback. If the
                                // fallback fails, isFallback is true, so the && stops before the
                                // counter and enterMain runs. A second main-path failure sees
                                // counter 1 and also goes to enterMain.
                                if(!isFallback && errCnt.getAndIncrement() == 0){
                                    loadAdFailBack();
                                }else if (splashLister != null) {
                                    splashLister.enterMain();
                                }
                            }

                            @Override
                            public void onADPresent() {
                                Log.d(TAG, "QQ ad present");
                            }

                            @Override
                            public void onADClicked() {
                                Log.d(TAG, "QQ ad clicked");
                            }

                            @Override
                            public void onADExposure() {
                                Log.d(TAG, "QQ ad exposure");
                            }

                            @Override
                            public void onADTick(long millisUntilFinished) {
                                // Not implemented
                            }

                            @Override
                            public void onADLoaded(long expireTimestamp) {
                                Log.d(TAG, "QQ ad loaded");
                            }
                        }).showFullScreenAd(adContainer);
                    }
                });
            }
            @Override
            public void onStartFailed(Exception e) {
               Log.e(TAG,"QQ SDK initialization failed" ,e);
                // A failed SDK start follows the same one-time fallback rule as onNoAD.
                if(!isFallback && errCnt.getAndIncrement() == 0){
                    loadAdFailBack();
                }else if (splashLister != null) {
                    splashLister.enterMain();
                }
            }
        });
    }


    // \u52a0\u8f7dTT\u5e7f\u544a
    private void loadTTAd(String posAppId, String posId,boolean isFallback) {
        if (context == null || context.isFinishing()) {
            Log.e(TAG, "Context is null or finishing");
            if (splashLister != null) {
                splashLister.enterMain();
            }
            return;
        }

        // Screen width and height in pixels are read before init and requested as the express view
        // size of the slot.
        int widthPx = UIUtils.getScreenWidthInPx(context);
        int heightPx = UIUtils.getScreenHeight(context);

        initTTSDK(posAppId, new TTAdSdk.InitCallback() {
            @Override
            public void success() {
                ViewUtils.runOnUiThread(() ->{
                    if (context == null || context.isFinishing() || adContainer == null) {
                        Log.e(TAG, "Context or adContainer is null in TT ad callback");
                        if (splashLister != null) {
                            splashLister.enterMain();
                        }
                        return;
                    }
                    TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(context);

                    AdSlot adSlot = new AdSlot.Builder()
                            .setCodeId(posId)
                            .setExpressViewAcceptedSize(widthPx, heightPx)
                            .build();

                    // Load success only logs; the view is attached in onSplashRenderSuccess.
                    mTTAdNative.loadSplashAd(adSlot, new TTAdNative.CSJSplashAdListener() {
                        @Override
                        public void onSplashLoadSuccess(CSJSplashAd csjSplashAd) {
                            Log.d(TAG, "TT splash ad load success");
                        }

                        @Override
                        public void onSplashLoadFail(CSJAdError csjAdError) {
                            String errorMessage = csjAdError != null ? csjAdError.toString() : "unknown error";
                            Log.e(TAG, "TT splash ad load fail: " + errorMessage);
                            // Load and render failures share errCnt with the QQ path, so whichever
                            // failure comes first takes the single fallback.
                            if(!isFallback && errCnt.getAndIncrement() == 0){
                                loadAdFailBack();
                            }else if (splashLister != null) {
                                splashLister.enterMain();
                            }
                        }

                        @Override
                        public void onSplashRenderSuccess(CSJSplashAd csjSplashAd) {
                            // Render can arrive after destroy or finish, so the activity and
                            // container are rechecked before any view is touched.
                            if (context == null || context.isFinishing() || adContainer == null) {
                                Log.e(TAG, "Context or adContainer is null in TT render success");
                                if (splashLister != null) {
                                    splashLister.enterMain();
                                }
                                return;
                            }

                            if (csjSplashAd != null) {
                                // The close listener is set before the view is added, so closing
                                // the splash always reaches enterMain.
                                csjSplashAd.setSplashAdListener(new CSJSplashAd.SplashAdListener() {
                                    @Override
                                    public void onSplashAdShow(CSJSplashAd csjSplashAd) {
                                        Log.d(TAG, "TT splash ad show");
                                    }

                                    @Override
                                    public void onSplashAdClick(CSJSplashAd csjSplashAd) {
                                        Log.d(TAG, "TT splash ad click");
                                    }

                                    @Override
                                    public void onSplashAdClose(CSJSplashAd csjSplashAd, int closeType) {
                                        if (splashLister != null) {
                                            splashLister.enterMain();
                                        }
                                    }
                                });

                                View splashAdView = csjSplashAd.getSplashView();
                                if (splashAdView != null) {
                                    // The container is cleared and the view detached from any
                                    // earlier parent first, because Android's addView throws for a
                                    // view that already has a parent.
                                    adContainer.removeAllViews();
                                    UIUtils.removeFromParent(splashAdView);
                                    adContainer.addView(splashAdView);
                                } else {
                                    Log.e(TAG, "TT splash view is null");
                                    if (splashLister != null) {
                                        splashLister.enterMain();
                                    }
                                }
                            } else {
                                Log.e(TAG, "TT splash ad is null");
                                if (splashLister != null) {
                                    splashLister.enterMain();
                                }
                            }
                        }

                        @Override
                        public void onSplashRenderFail(CSJSplashAd csjSplashAd, CSJAdError csjAdError) {
                            String errorMessage = csjAdError != null ? csjAdError.toString() : "unknown error";
                            Log.e(TAG, "TT splash render fail: " + errorMessage);
                            // A render failure counts against the same errCnt as a load failure.
                            if(!isFallback && errCnt.getAndIncrement() == 0){
                                loadAdFailBack();
                            }else if (splashLister != null) {
                                splashLister.enterMain();
                            }
                        }
                    }, SPLASH_AD_TIMEOUT_MS);
                });

            }

            @Override
            public void fail(int code, String message) {
                Log.e(TAG, "TT SDK initialization failed: " + message + " (code: " + code + ")");
                // An init failure on the main attempt can still take the fallback. Through the TT
                // path it re-enters initTTSDK, which now calls init again.
                if(!isFallback && errCnt.getAndIncrement() == 0){
                    loadAdFailBack();
                }else if (splashLister != null) {
                    splashLister.enterMain();
                }
            }
        });
    }

    // \u521d\u59cb\u5316TT\u5e7f\u544aSDK
    private void initTTSDK(String posAppId, TTAdSdk.InitCallback initCallback) {
        // When the SDK is already ready, success fires synchronously and no init runs with this
        // posAppId.
        if (TTAdSdk.isSdkReady()) {
            initCallback.success();
            return;
        }
        TTAdSdk.init(context, new TTAdConfig.Builder()
                .appId(posAppId)
                .useMediation(false)  // \u4e0d\u4f7f\u7528\u805a\u5408
                .supportMultiProcess(true)  // \u652f\u6301\u591a\u8fdb\u7a0b
                .appName("\u514d\u8d39\u8bc1\u4ef6\u7167\u738b") // \u5e94\u7528\u540d\u79f0
                .build());
        TTAdSdk.start(new TTAdSdk.Callback() {
            @Override
            public void success() {
                initCallback.success();
            }

            @Override
            public void fail(int code, String msg) {
                Log.e(TAG, "TT SDK init failed: " + msg + " (code: " + code + ")");
                initCallback.fail(code, msg);
            }
        });
    }


    /**
     * Only drops references, so later callbacks and guards see null and end early. Nothing here
     * cancels a load that is already in progress.
     */
    public void destroy() {
        context = null;
        adContainer = null;
        splashLister = null;
    }
}
