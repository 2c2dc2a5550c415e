/*
 * Loads the ad configuration once per process and shares it. request builds a cached observable on
 * first use, load starts it, isOpen reads the stored copy, and getAdPos looks up one position by
 * key.
 */
package com.galvavo.camera.ad;

import com.galvavo.camera.ad.cfg.AdNewConfig;

import java.util.Map;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import rxhttp.RxHttp;

/**
 * 广告配置：只请求一次并保存，之后按广告位的键取出配置
 */
public class AdNet {
    private static final String AD_CONFIG_URL = "https://api.idphoto.example/ad/config";

    private static Observable<AdConfig> configRequest;
    /**
     * Written by the request's doOnNext, and null until the first response arrives.
     */
    private static AdConfig adConfig;

    public interface OnAdPosBack {
        /**
         * @param config 该广告位的配置，请求失败或没有配置时为null
         */
        void onAdPos(AdNewConfig config);
    }

    /**
     * 服务端返回的广告配置
     */
    public static class AdConfig {
        public boolean open;
        public Map<String, AdNewConfig> positions;
    }

    /**
     * Synchronized so that concurrent first callers build a single request.
     */
    private static synchronized Observable<AdConfig> request() {
        if (configRequest == null) {
            // doOnNext stores the config before subscribers see it, and cache() replays the first
            // result, or the first error, to every later subscriber without a new request.
            configRequest = RxHttp.get(AD_CONFIG_URL)
                    .asClass(AdConfig.class)
                    .doOnNext(config -> adConfig = config)
                    .cache();
        }
        return configRequest;
    }

    /**
     * 发起配置请求（应用启动时调用）
     */
    public static void load() {
        // The empty error handler keeps a failed request from surfacing as an unhandled RxJava
        // error.
        request().subscribe(config -> {
        }, throwable -> {
        });
    }

    /**
     * 配置中的广告总开关，未拿到配置前为false
     */
    public static boolean isOpen() {
        return adConfig != null && adConfig.open;
    }

    public static void getAdPos(String key, OnAdPosBack back) {
        // A null positions map, a missing key and a failed request all yield null.
        request().observeOn(AndroidSchedulers.mainThread()).subscribe(
                config -> back.onAdPos(config.positions == null ? null : config.positions.get(key)),
                throwable -> back.onAdPos(null));
    }
}
