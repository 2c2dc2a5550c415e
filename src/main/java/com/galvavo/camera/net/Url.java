/*
 * Builds the client-credentials token request URL, choosing one of two key pairs by the isFree
 * flag.
 */
package com.galvavo.camera.net;

public class Url {
    private static final String TOKEN_URL = "https://aip.baidubce.com/oauth/2.0/token?grant_type=client_credentials";

    private static final String FREE_API_KEY = "YOUR_BAIDU_FREE_API_KEY";
    private static final String FREE_SECRET_KEY = "YOUR_BAIDU_FREE_SECRET_KEY";
    private static final String PAID_API_KEY = "YOUR_BAIDU_PAID_API_KEY";
    private static final String PAID_SECRET_KEY = "YOUR_BAIDU_PAID_SECRET_KEY";

    /**
     * 百度AI的token地址
     *
     * @param isFree true 免费额度的key，false 付费的key
     */
    public static String getTokenUrl(boolean isFree) {
        if (isFree) {
            // The base already ends in a query holding grant_type, so client_id and client_secret
            // are joined with '&'.
            return TOKEN_URL + "&client_id=" + FREE_API_KEY + "&client_secret=" + FREE_SECRET_KEY;
        }
        return TOKEN_URL + "&client_id=" + PAID_API_KEY + "&client_secret=" + PAID_SECRET_KEY;
    }
}
