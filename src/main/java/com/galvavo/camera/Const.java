/*
 * Holds the fixed list of preset ID photo specs that the size table displays.
 */
package com.galvavo.camera;

import com.galvavo.camera.model.PicSize;

import java.util.Arrays;
import java.util.List;

/**
 * Arrays.asList gives a fixed-size list, so add or remove throws, while each PicSize entry stays
 * mutable and shared by every reader. By the formula in the comment, 295 px is 295 / 300 × 25.4 ≈
 * 25 mm.
 */
public class Const {
    /**
     * 所有证件照规格（300dpi下像素 = 毫米 / 25.4 * 300）
     */
    public static final List<PicSize> allPicList = Arrays.asList(
            new PicSize("一寸", 295, 413),
            new PicSize("二寸", 413, 579),
            new PicSize("小一寸", 260, 378),
            new PicSize("小二寸", 413, 531),
            new PicSize("大一寸", 390, 567),
            new PicSize("大二寸", 413, 626),
            new PicSize("身份证", 307, 378),
            new PicSize("护照", 390, 567),
            new PicSize("驾驶证", 260, 378),
            new PicSize("社保卡", 307, 378),
            new PicSize("美国签证", 600, 600),
            new PicSize("教师资格证", 295, 413)
    );
}
