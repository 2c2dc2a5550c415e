/*
 * Stand-in for the TT (Pangle) ad SDK (com.bytedance.sdk.openadsdk), which no registry serves here.
 * Ad services are not rebuilt: the SDK starts, and every ad load answers that no ad is available.
 */
package com.bytedance.sdk.openadsdk;

public class CSJAdError {
    private final int code;
    private final String msg;

    public CSJAdError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    @Override
    public String toString() {
        return "CSJAdError{code=" + code + ", msg=" + msg + "}";
    }
}
