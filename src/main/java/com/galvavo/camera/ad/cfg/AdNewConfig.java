/*
 * Describes one ad position as a main placement plus a fallback, each giving platform, app id and
 * position id.
 */
package com.galvavo.camera.ad.cfg;

/**
 * 一个广告位的配置：主广告位和失败后的备用广告位
 */
public class AdNewConfig {
    public AdPosId mainPosId;
    public AdPosId fallbackPosId;

    public static class AdPosId {
        /**
         * 1 穿山甲(TT)，2 优量汇(GDT)
         */
        public int platform;
        public String openAppId;
        public String posId;
    }
}
