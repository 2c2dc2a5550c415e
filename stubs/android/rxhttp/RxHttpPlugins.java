/*
 * Stand-in for RxHttp's RxHttpPlugins (the RxHttp library is not served by any registry here).
 * It only keeps the OkHttpClient through which the RxHttp stand-in sends every request.
 */
package rxhttp;

import okhttp3.OkHttpClient;

public class RxHttpPlugins {
    private static OkHttpClient okClient;

    public static void init(OkHttpClient okHttpClient) {
        okClient = okHttpClient;
    }

    static synchronized OkHttpClient getOkHttpClient() {
        if (okClient == null) {
            okClient = new OkHttpClient();
        }
        return okClient;
    }
}
