/*
 * Decides whether ads are held back, based only on the loaded config's switch.
 */
package com.galvavo.camera.ad.tool;

import android.content.Context;

import com.galvavo.camera.ad.AdSdk;

public class EnvChecker {

    /**
     * 是否限制展示广告：广告开关关闭时为true
     */
    public static boolean isLimit(Context context) {
        return !AdSdk.getInstance().isAdOpen();
    }
}
