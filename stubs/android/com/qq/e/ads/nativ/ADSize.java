/*
 * Stand-in for the GDT ad SDK (com.qq.e), which no registry serves here. Ad services are not
 * rebuilt: the SDK starts, and every ad load answers on the main thread that no ad is available.
 */
package com.qq.e.ads.nativ;

public class ADSize {
    public static final int FULL_WIDTH = -1;
    public static final int AUTO_HEIGHT = -2;

    private final int width;
    private final int height;

    public ADSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
