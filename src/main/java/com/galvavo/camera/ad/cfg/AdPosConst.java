/*
 * Keys into the ad configuration's positions map, passed to AdNet.getAdPos to pick one position's
 * settings.
 */
package com.galvavo.camera.ad.cfg;

/**
 * 广告位配置的键
 */
public class AdPosConst {
    public static final String SPLASH = "splash";
    public static final String BANNER = "banner";
    public static final String TT_NEW_INTER = "tt_new_inter";
    public static final String REWARD = "reward";
    public static final String FEED = "feed";
    public static final String QQ_NATIVE = "qq_native";
}
