/*
 * Returns the fixed web addresses of the user agreement and privacy policy pages.
 */
package com.galvavo.camera;

public class UrlConst {

    /**
     * 用户协议
     */
    public static String getAg() {
        return "https://www.idphoto.example/agreement.html";
    }

    /**
     * 隐私政策
     */
    public static String getAppPrivacy() {
        return "https://www.idphoto.example/privacy.html";
    }
}
