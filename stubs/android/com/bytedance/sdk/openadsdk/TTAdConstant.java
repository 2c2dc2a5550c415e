/*
 * Stand-in for the TT (Pangle) ad SDK (com.bytedance.sdk.openadsdk), which no registry serves here.
 * Ad services are not rebuilt: the SDK starts, and every ad load answers that no ad is available.
 */
package com.bytedance.sdk.openadsdk;

public class TTAdConstant {
    public static final int VERTICAL = 1;

    public enum RitScenes {
        GAME_GIFT_BONUS
    }
}
