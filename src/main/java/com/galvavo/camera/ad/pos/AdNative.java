/*
 * Shows a single GDT native express ad in a container, or hands the container to AdBanner when the
 * QQ_NATIVE position has no main id. show checks EnvChecker and fetches the config, then either
 * creates an AdBanner and calls its show, or starts the GDT SDK and loads one ad. The config's
 * platform field and fallback id are not read here, and load or start failures end the attempt
 * without any retry.
 */
package com.galvavo.camera.ad.pos;

import android.app.Activity;
import android.widget.FrameLayout;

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
 * 原生模板广告，未配置时改用横幅广告
 */
public class AdNative {
    private FrameLayout adContainer;
    private Activity activity;

    public AdNative(Activity activity, FrameLayout adContainer) {
        this.activity = activity;
        this.adContainer = adContainer;
    }

    public void show() {
        if (EnvChecker.isLimit(activity)) {
            return;
        }
        AdNet.getAdPos(AdPosConst.QQ_NATIVE, adPosId -> {
            // A missing config or main id delegates to AdBanner with the same activity and
            // container, which then runs its own config lookup and fallback handling.
            if (adPosId == null || adPosId.mainPosId == null) {
                AdBanner banner = new AdBanner(activity, adContainer);
                banner.show();
                return;
            }
            AdNewConfig.AdPosId posId = adPosId.mainPosId;

            loadNativeAd(posId);
        });


    }

    private void loadNativeAd(AdNewConfig.AdPosId posId) {
        // The GDT path is used whatever posId.platform holds, with the app id taken from the same
        // position entry.
        GDTAdSdk.initWithoutStart(activity, posId.openAppId);
        GDTAdSdk.start(new GDTAdSdk.OnStartListener() {
            @Override
            public void onStartSuccess() {
                NativeExpressAD adManager = new NativeExpressAD(activity, new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT), posId.posId, new NativeExpressAD.NativeExpressADListener() {

                    @Override
                    public void onADLoaded(List<NativeExpressADView> list) {
                        // Only the first view is shown. It is added to the container before render
                        // is called, and a null or empty list leaves the container unchanged.
                        if (list != null && list.size() > 0) {
                            // 在这里进行广告展示
                            adContainer.removeAllViews();
                            NativeExpressADView nativeExpressADView = list.get(0);
                            // 将广告的View添加到容器中
                            adContainer.addView(nativeExpressADView);
                            // 渲染广告
                            nativeExpressADView.render();
                        }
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
                    //关闭广告后移除广告
                        adContainer.removeAllViews();

                    }

                    @Override
                    public void onADLeftApplication(NativeExpressADView nativeExpressADView) {

                    }

                    // A missing ad is ignored, because this path has no fallback position.
                    @Override
                    public void onNoAD(AdError adError) {

                    }
                });

                // Requests exactly one ad, matching the single view used in onADLoaded.
                adManager.loadAD(1);
            }

            @Override
            public void onStartFailed(Exception e) {
            }
        });

    }

}
