/*
 * Produces ID-photo bitmaps on the device with no network call: a single photo scaled and
 * center-cropped to a PicSize, an eight-copy sheet, or a crop cut from an image at a given frame
 * size. processIdPhoto and processLayoutPhoto decode the file, hand the Bitmap to resizeBitmap or
 * createSimpleLayout, and report through onStart, then onSuccess or onError, then onComplete.
 * createSimpleLayout reuses resizeBitmap for its tiles. All work runs synchronously on the calling
 * thread, so every callback fires before the method returns.
 */
package com.galvavo.camera.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.galvavo.camera.model.PicSize;
import com.galvavo.camera.service.callback.ApiCallback;

import java.io.IOException;

/**
 * 本地图像处理服务
 */
public class LocalImageProcessingService {

    private static LocalImageProcessingService instance;

    private LocalImageProcessingService() {
    }

    /**
     * Double-checked lazy creation of the one shared instance.
     */
    public static LocalImageProcessingService getInstance() {
        if (instance == null) {
            synchronized (LocalImageProcessingService.class) {
                if (instance == null) {
                    instance = new LocalImageProcessingService();
                }
            }
        }
        return instance;
    }

    /**
     * 本地处理证件照片
     */
    public void processIdPhoto(String imagePath, PicSize picSize,
                               ApiCallback<Bitmap> callback) {
        try {
            if (callback != null) {
                callback.onStart();
            }

            // 使用BitmapFactory加载图片
            Bitmap originalBitmap = BitmapFactory.decodeFile(imagePath);
            // decodeFile returns null for a missing, unreadable or undecodable file, and that case
            // is reported without throwing.
            if (originalBitmap == null) {
                if (callback != null) {
                    callback.onError("无法加载图片文件");
                    callback.onComplete();
                }
                return;
            }

            // 根据尺寸调整图片
            Bitmap resultBitmap = resizeBitmap(originalBitmap, picSize);

            if (callback != null) {
                callback.onSuccess(resultBitmap);
                callback.onComplete();
            }

        } catch (Exception e) {
            // Runtime exceptions are turned into onError here, such as IllegalArgumentException
            // from Bitmap.createBitmap when a picSize dimension is zero.
            if (callback != null) {
                callback.onError("本地处理失败: " + e.getMessage());
                callback.onComplete();
            }
        }
    }

    /**
     * 本地处理排版照片
     */
    public void processLayoutPhoto(String imagePath, PicSize picSize,
                                   ApiCallback<Bitmap> callback) {
        try {
            if (callback != null) {
                callback.onStart();
            }

            // 使用BitmapFactory加载图片
            Bitmap originalBitmap = BitmapFactory.decodeFile(imagePath);
            if (originalBitmap == null) {
                if (callback != null) {
                    callback.onError("无法加载图片文件");
                    callback.onComplete();
                }
                return;
            }

            // 创建简单的排版
            Bitmap layoutBitmap = createSimpleLayout(originalBitmap, picSize);

            if (callback != null) {
                callback.onSuccess(layoutBitmap);
                callback.onComplete();
            }

        } catch (Exception e) {
            if (callback != null) {
                callback.onError("本地排版处理失败: " + e.getMessage());
                callback.onComplete();
            }
        }
    }

    /**
     * 调整Bitmap尺寸
     */
    private Bitmap resizeBitmap(Bitmap original, PicSize picSize) {
        // Scales by the larger of the two ratios so the result covers the target on both axes,
        // then center-crops the overflow. Example: a 1000x1500 source with a 295x413 target gives
        // scaleX 0.295 and scaleY about 0.2753. Scale 0.295 yields about 295x443, and then about
        // 15 rows are trimmed from the top and the bottom to reach 295x413.
        int targetWidth = picSize.width;
        int targetHeight = picSize.height;

        // 计算缩放比例
        float scaleX = (float) targetWidth / original.getWidth();
        float scaleY = (float) targetHeight / original.getHeight();
        float scale = Math.max(scaleX, scaleY);

        // 创建缩放矩阵
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        // 创建缩放后的Bitmap
        Bitmap scaledBitmap = Bitmap.createBitmap(original, 0, 0,
                original.getWidth(), original.getHeight(), matrix, true);

        // 如果尺寸不完全匹配，进行裁剪
        if (scaledBitmap.getWidth() != targetWidth || scaledBitmap.getHeight() != targetHeight) {
            // The offsets center the crop. If rounding leaves the scaled side a pixel short of the
            // target, Math.max and Math.min keep the smaller size instead of failing.
            int x = Math.max(0, (scaledBitmap.getWidth() - targetWidth) / 2);
            int y = Math.max(0, (scaledBitmap.getHeight() - targetHeight) / 2);
            int width = Math.min(targetWidth, scaledBitmap.getWidth());
            int height = Math.min(targetHeight, scaledBitmap.getHeight());

            scaledBitmap = Bitmap.createBitmap(scaledBitmap, x, y, width, height);
        }

        return scaledBitmap;
    }

    /**
     * 创建简单排版
     */
    private Bitmap createSimpleLayout(Bitmap original, PicSize picSize) {
        // 创建4行2列排版
        int photoWidth = picSize.width;
        int photoHeight = picSize.height;

        // Tiles start at 20 and step by their size plus 20. The second column therefore ends at
        // 2w+40, leaving 20 pixels of the 60 extra as a right margin. The fourth row starts at
        // 3h+80 and ends at 4h+80, leaving 20 of the 100 extra at the bottom.
        int layoutWidth = photoWidth * 2 + 60; // 2列 + 间距
        int layoutHeight = photoHeight * 4 + 100; // 4行 + 间距

        // ARGB_8888 uses four bytes per pixel. A 295x413 tile gives a 650x1752 sheet.
        Bitmap layoutBitmap = Bitmap.createBitmap(layoutWidth, layoutHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(layoutBitmap);

        // 填充白色背景
        canvas.drawColor(Color.WHITE);

        // 调整原始图片尺寸
        Bitmap resizedOriginal = resizeBitmap(original, picSize);

        // 绘制8张照片
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The same resized bitmap is drawn all eight times, so resizing happens only once, however
        // many tiles there are.
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 2; col++) {
                int x = col * (photoWidth + 20) + 20;
                int y = row * (photoHeight + 20) + 20;
                canvas.drawBitmap(resizedOriginal, x, y, paint);
            }
        }

        return layoutBitmap;
    }


    /**
     * Cuts a region with picSize's aspect ratio from the image and returns it at exactly picSize.
     * width and height are used as the dimensions of the image at imagePath, because they position
     * the region decoded from that file. scale is the larger factor that still fits picSize inside
     * that frame. Example: a 1080x1440 frame with 295x413 gives min(3.487, 3.661) = 3.487. The
     * else branch then cuts a 1029x1440 window at left 26 and shrinks it to 295x413.
     */
    public void formatImage(String imagePath, PicSize picSize,
                            Bitmap sourceBitmap, int width, int height, ApiCallback<Bitmap> callback) {
        try {
            if (callback != null) {
                callback.onStart();
            }

            float scale = Math.min((float) height / picSize.height, (float) width / picSize.width);

            Bitmap resultBitmap;

            // A scale below 1 means the frame is smaller than picSize on at least one axis.
            // sourceBitmap, not the file, is enlarged by 1/scale, and picSize is cut from its
            // centre. Example: 200x300 with 295x413 gives scale 0.678, enlarges to about 295x443
            // and crops at y of about 15.
            if (scale < 1.0f) {
                Matrix matrix = new Matrix();
                // 先按 1/scale 缩放原图，然后从中居中裁剪出目标区域
                matrix.postScale(1 / scale, 1 / scale);
                Bitmap scaledUp = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);

                // 计算裁剪区域
                int bmW = scaledUp.getWidth();
                int bmH = scaledUp.getHeight();

                // 放大后的图片按1倍裁剪出目标尺寸
                float cropWidth = picSize.width;
                float cropHeight = picSize.height;

                float x = (bmW - cropWidth) / 2.0f;
                float y = (bmH - cropHeight) / 2.0f;

                resultBitmap = Bitmap.createBitmap(scaledUp, Math.round(x), Math.round(y), Math.round(cropWidth), Math.round(cropHeight));
            } else {

                // 使用 BitmapRegionDecoder 从原图中直接裁剪
                BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(imagePath, true);

                // The window is picSize scaled by scale, so one side equals the frame and the
                // other fits inside it. This branch reads the window straight from the file and
                // does not use sourceBitmap.
                float cropWidth = picSize.width * scale;
                float cropHeight = picSize.height * scale;

                int left = Math.round((width - cropWidth) / 2.0f);
                int top = Math.round((height - cropHeight) / 2.0f);

                // The rect is built at the origin and then moved with offsetTo, so its size is
                // exactly the rounded crop size.
                Rect cropRect = new Rect(0, 0, Math.round(cropWidth), Math.round(cropHeight));
                cropRect.offsetTo(left, top);

                Bitmap regionBitmap = decoder.decodeRegion(cropRect, new BitmapFactory.Options());
                // The decoder is released as soon as the region is read, because only regionBitmap
                // is needed after this.
                decoder.recycle();

                // Separate x and y factors map the region onto exactly picSize. The region already
                // has picSize's aspect ratio, so the two factors differ only by rounding.
                Matrix matrix = new Matrix();
                matrix.postScale(
                        (float) picSize.width / regionBitmap.getWidth(),
                        (float) picSize.height / regionBitmap.getHeight()
                );
                resultBitmap = Bitmap.createBitmap(regionBitmap, 0, 0, regionBitmap.getWidth(), regionBitmap.getHeight(), matrix, true);
            }

            if (callback != null) {
                callback.onSuccess(resultBitmap);
                callback.onComplete();
            }

        } catch (IOException e) {
            // Only IOException, from BitmapRegionDecoder.newInstance, is caught here; other
            // exceptions propagate to the caller, unlike in the two process methods.
            if (callback != null) {
                callback.onError("本地格式化处理失败: " + e.getMessage());
                callback.onComplete();
            }
        }
    }
}
