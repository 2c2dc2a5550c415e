/*
 * Gates and plays a rewarded video ad from one of two ad networks. The network for each placement
 * is picked by a platform code that AdNet returns. show either calls the reward callback at once
 * (when EnvChecker reports a limit, or when an ad played within the past hour) or goes through a
 * confirmation dialog. After the dialog, or directly in the plain overload, it fetches the REWARD
 * placement, stores its main and fallback ids, and passes the main id to loadAd. loadAd sends
 * platform 1 to loadTTReward and platform 2 to loadQQReward; each shows the ad as soon as it loads
 * and records the show time in shared preferences. On any failure, each path retries once with the
 * fallback id while errCnt is still 0.
 */
package com.galvavo.camera.ad.pos;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.blankj.utilcode.util.ViewUtils;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;
import com.galvavo.camera.ad.AdNet;
import com.galvavo.camera.ad.AdSdk;
import com.galvavo.camera.ad.cfg.AdNewConfig;
import com.galvavo.camera.ad.cfg.AdPosConst;
import com.galvavo.camera.ad.tool.EnvChecker;

import java.util.Map;

public class AdReward {
    /**
     * Kept as a field because the load listener calls showAD on this same instance when onADLoad
     * fires, and the listener is created before the local assignment would exist.
     */
    private RewardVideoAD mRewardVideoAD;
    private final Activity activity;
    /**
     * Set from the AdNet response before each load; fallbackPosId may be null, in which case a
     * retry through loadAd loads nothing.
     */
    private AdNewConfig.AdPosId mainPosId;
    private AdNewConfig.AdPosId fallbackPosId;
    /**
     * Shared by the TT and QQ paths and by every show call on this object; it is only ever
     * incremented, so at most one fallback retry happens per AdReward instance.
     */
    private int errCnt = 0;
    /**
     * The timestamp lives in a private preferences file, so the one-hour gate is shared by every
     * AdReward instance and survives restarts.
     */
    private static final String PREF_NAME = "ad_display_prefs";
    private static final String KEY_LAST_REWARD_AD_SHOWN = "last_reward_ad_shown_time";
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, compared against the elapsed time in wasShownInLastHour.
     */
    private static final long ONE_HOUR_IN_MILLIS = 60 * 60 * 1000;


    public AdReward(Activity activity) {
        this.activity = activity;
    }

    /**
     * The callback gets 1 to grant and -1 for a decline. On the unlock action, onReward(1) is
     * delivered before AdNet is even queried, so the caller's result does not depend on the ad
     * loading or playing.
     */
    public void show(AdSdk.OnRewardBack onRewardBack,String msg){
        if (EnvChecker.isLimit(activity)) {
            onRewardBack.onReward(1);
            return;
        }

        // Within an hour of the last recorded show, the reward is granted with no dialog and no
        // ad. Example: last show at t, call at t + 59 min gives 3,540,000 < 3,600,000, so it
        // returns early.
        if (wasShownInLastHour()) {
            onRewardBack.onReward(1);
            return;
        }

        // \u5f39\u7a97
        new QMUIDialog.MessageDialogBuilder(activity)
                .setMessage(msg)
                .addAction(new QMUIDialogAction("\u53d6\u6d88", (dialog, index) -> {
                    // First dialog action: reports -1 and closes without requesting any ad.
                    onRewardBack.onReward(-1);
                    dialog.dismiss();
                }))
                .addAction(new QMUIDialogAction("\u89e3\u9501", (dialog, index) -> {
                    dialog.dismiss();
                    onRewardBack.onReward(1);
                    // A null response or a missing main id leaves the stored ids as they were and
                    // loads nothing.
                    AdNet.getAdPos(AdPosConst.REWARD,id->{
                      if(id != null && id.mainPosId !=null){
                          mainPosId = id.mainPosId;
                          fallbackPosId = id.fallbackPosId;
                          loadAd(mainPosId);
                      }
                    });

                })).create().show();

    }


    /**
     * Overload without dialog or callback; only the one-hour gate applies here, and the EnvChecker
     * limit is not consulted.
     */
    public void show(){
        if (wasShownInLastHour()) {
            return;
        }
        AdNet.getAdPos(AdPosConst.REWARD,id->{
            if(id != null && id.mainPosId !=null){
                mainPosId = id.mainPosId;
                fallbackPosId = id.fallbackPosId;
                loadAd(mainPosId);
            }
        });
    }

    /**
     * With no stored value the default 0 makes the difference equal to the current epoch time, far
     * above one hour, so the first ever call returns false. A stored time later than now gives a
     * negative difference, which also counts as shown.
     */
    private boolean wasShownInLastHour() {
        SharedPreferences prefs = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        long lastShownTime = prefs.getLong(KEY_LAST_REWARD_AD_SHOWN, 0);
        return (System.currentTimeMillis() - lastShownTime) < ONE_HOUR_IN_MILLIS;
    }
    /**
     * Called from the show callbacks of both networks, so the hour starts when the ad appears, not
     * when it is requested. apply writes asynchronously.
     */
    private void recordAdShown() {
        SharedPreferences prefs = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(KEY_LAST_REWARD_AD_SHOWN, System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Both initWithoutStart and start run on every call. Creation and loading of RewardVideoAD are
     * moved onto the main thread through ViewUtils.runOnUiThread.
     */
    private void loadQQReward(String posAppId, String posId) {
        GDTAdSdk.initWithoutStart(activity, posAppId);
        GDTAdSdk.start(new GDTAdSdk.OnStartListener() {
            @Override
            public void onStartSuccess() {
                ViewUtils.runOnUiThread(() -> {
                    mRewardVideoAD = new RewardVideoAD(activity, posId, new RewardVideoADListener() {
                        @Override
                        public void onADLoad() {
                            // Shown immediately on load; nothing waits for onVideoCached.
                            mRewardVideoAD.showAD(activity);
                        }

                        @Override
                        public void onVideoCached() {
                        }

                        @Override
                        public void onADShow() {
                            recordAdShown();
                        }

                        @Override
                        public void onADExpose() {
                        }

                        @Override
                        public void onReward(Map<String, Object> map) {
                        }

                        @Override
                        public void onADClick() {
                        }

                        @Override
                        public void onVideoComplete() {
                        }

                        @Override
                        public void onADClose() {
                        }

                        @Override
                        public void onError(AdError adError) {
                            // Only the first error seen by this instance retries with
                            // fallbackPosId. If the fallback also fails, nothing further happens
                            // and the caller receives no callback from this path.
                            if (errCnt == 0) {
                                errCnt++;
                                loadAd(fallbackPosId);
                            }
                        }
                    });
                    mRewardVideoAD.loadAD();
                });

            }
            @Override
            public void onStartFailed(Exception e) {
                // A failed SDK start follows the same single-retry rule as a load error.
                if(errCnt == 0){
                    errCnt++;
                    loadAd(fallbackPosId);
                }
            }
        });


    }

    /**
     * A null id, or a platform code other than 1 or 2, silently loads nothing.
     */
    private void loadAd(AdNewConfig.AdPosId posId){
        if(posId != null){
            if(posId.platform == 1){
                // TT
                loadTTReward(posId.openAppId, posId.posId);
            }
            if(posId.platform == 2){
                // Q
                loadQQReward(posId.openAppId, posId.posId);
            }
        }
    }



    /**
     * After initTTSDK succeeds, builds a vertical reward slot for posId. The ad is shown directly
     * from onRewardVideoAdLoad, without waiting for the cached callbacks.
     */
    private void loadTTReward(String posAppId,String posId) {
        initTTSDK(posAppId, new TTAdSdk.InitCallback() {
            @Override
            public void success() {
                TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(activity);
                AdSlot adSlot = new AdSlot.Builder()
                        .setCodeId(posId)
                        .setOrientation(TTAdConstant.VERTICAL)
                        .build();
                mTTAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {

                    @Override
                    public void onError(int code, String message) {
                        // The first failure across the instance tries the fallback id; later
                        // failures are dropped.
                        if(errCnt == 0){
                            errCnt++;
                            loadAd(fallbackPosId);
                        }
                    }
                    @Override
                    public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                        ad.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {

                            @Override
                            public void onAdShow() {
                                // \u5e7f\u544a\u663e\u793a
                                recordAdShown();
                            }

                            @Override
                            public void onAdVideoBarClick() {
                                //\u5e7f\u544a\u67d0\u6837\u3001\u4f8b\u5982\u70b9\u51fb\u4e86\u4e0b\u8f7d\u6216\u8005\u6253\u5f00\u4e86\u9875\u9762
                            }

                            @Override
                            public void onAdClose() {
                                //\u5e7f\u544a\u5173\u95ed
                            }

                            @Override
                            public void onVideoComplete() {
                                //\u89c6\u9891\u64ad\u653e\u5b8c\u6210
                            }

                            @Override
                            public void onVideoError() {
                                //\u53d1\u751f\u89c6\u9891\u64ad\u653e\u9519\u8bef
                            }

                            @Override
                            public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
                                //\u5956\u52b1\u9a8c\u8bc1
                            }

                            @Override
                            public void onSkippedVideo() {
                                //\u89c6\u9891\u8df3\u8fc7
                            }

                            @Override
                            public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo) {
                                //\u5956\u52b1\u5230\u8fbe
                            }
                        });
                        // The interaction listener is attached before showing, so onAdShow, which
                        // records the show time, is delivered.
                        ad.showRewardVideoAd(activity);
                    }

                    @Override
                    public void onRewardVideoCached() {
                        //\u89c6\u9891\u7f13\u5b58\u6210\u529f
                    }

                    @Override
                    public void onRewardVideoCached(TTRewardVideoAd ad) {

                    }
                });
            }

            @Override
            public void fail(int code, String msg) {
                if(errCnt == 0){
                    errCnt++;
                    loadAd(fallbackPosId);
                }
            }
        });

    }

    /**
     * When the SDK already reports ready, success fires synchronously and the init with posAppId
     * is skipped. Placements with a different openAppId then run without a new init.
     */
    private void initTTSDK(String posAppId, TTAdSdk.InitCallback initCallback) {
        if (TTAdSdk.isSdkReady()) {
            initCallback.success();
            return;
        }
        TTAdSdk.init(activity, new TTAdConfig.Builder()
                .appId(posAppId)
                .useMediation(false)  // \u4e0d\u4f7f\u7528\u805a\u5408
                .supportMultiProcess(true)  // \u652f\u6301\u591a\u8fdb\u7a0b
                .appName("\u514d\u8d39\u8bc1\u4ef6\u7167\u738b") // \u5e94\u7528\u540d\u79f0
                .build());
        // start runs right after init, and its outcome is forwarded unchanged to the caller's
        // InitCallback.
        TTAdSdk.start(new TTAdSdk.Callback() {
            @Override
            public void success() {
                initCallback.success();
            }

            @Override
            public void fail(int code, String msg) {
                initCallback.fail(code, msg);
            }
        });

    }
}
