/*
 * Uploads a local image to a remote layout endpoint as a multipart form and turns the base64 image
 * in the JSON reply into a Bitmap for an ApiCallback. Every public entry point builds a
 * LayoutConfig with its own paper size, size limit, dpi or crop-line choice and passes it to the
 * four-argument generateLayoutPhoto, which holds the only request code. The callback gets onStart
 * on the calling thread before the request is sent, then onSuccess or onError, each followed by
 * onComplete, on the Android main thread. getInstance creates one shared instance lazily and
 * returns it on every call.
 */
package com.galvavo.camera.service;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.galvavo.camera.model.PicSize;
import com.galvavo.camera.model.SixInchLayoutData;
import com.galvavo.camera.net.Base64Utils;
import com.galvavo.camera.service.callback.ApiCallback;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;

import java.io.File;

import rxhttp.RxHttp;

/**
 * 排版照片生成服务 - 使用 RxHttp
 */
public class LayoutPhotoService {

    private static LayoutPhotoService instance;

    private LayoutPhotoService() {
    }

    /**
     * Creates the shared instance on first use; the second null check inside the lock stops two
     * threads that both saw null from each building one.
     */
    public static LayoutPhotoService getInstance() {
        if (instance == null) {
            synchronized (LayoutPhotoService.class) {
                if (instance == null) {
                    instance = new LayoutPhotoService();
                }
            }
        }
        return instance;
    }

    /**
     * 生成排版照片
     */
    public void generateLayoutPhoto(String imagePath, PicSize picSize, ApiCallback<Bitmap> callback) {
        // Uses a default LayoutConfig: 200 KB limit, 300 dpi, 6 inch paper and no crop lines.
        generateLayoutPhoto(imagePath, picSize, new LayoutConfig(), callback);
    }

    /**
     * 生成排版照片
     */
    public void generateLayoutPhoto(String imagePath, PicSize picSize, LayoutConfig config,
                                    ApiCallback<Bitmap> callback) {
        // onStart runs synchronously on the caller's thread, before any network work, while the
        // later callbacks arrive on the main thread.
        if (callback != null) {
            callback.onStart();
        }
        File file = new File(imagePath);
        // Width and height are sent as decimal strings taken from picSize, kb, dpi and paper_size
        // are sent unchanged from config, and crop_line is sent as "true" or "false". asClass
        // parses the reply into SixInchLayoutData, and observeOn moves both consumers onto the
        // main thread, so callbacks may touch views.
        RxHttp.postForm("https://api.photo-layout.example/photo/generate_layout_photos")
                .addHeader("token","YOUR_API_TOKEN")
                .addFile("input_image", file)
                .add("height", String.valueOf(picSize.height))
                .add("width", String.valueOf(picSize.width))
                .add("kb", config.kbLimit)
                .add("dpi", config.dpi)
                .add("paper_size", config.paperSize)
                .add("crop_line", String.valueOf(config.cropLine))
                .asClass(SixInchLayoutData.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Consumer<SixInchLayoutData>() {
                            @Override
                            public void accept(SixInchLayoutData response) throws Exception {
                                try {
                                    // A reply counts as success only when status is true and
                                    // image_base64 is non-null and non-empty; anything else,
                                    // including status true with no image, gets the generic
                                    // failure message.
                                    if (response.status && !TextUtils.isEmpty(response.image_base64)) {
                                        String imageBase64 = response.image_base64;
                                        // 处理可能的 data URL 前缀
                                        if (imageBase64.startsWith("data:image/")) {
                                            // For a data URL shaped like
                                            // data:image/png;base64,XXXX, everything up to and
                                            // including the first comma is dropped, leaving XXXX.
                                            // Without a comma the string is decoded unchanged.
                                            int commaIndex = imageBase64.indexOf(",");
                                            if (commaIndex != -1) {
                                                imageBase64 = imageBase64.substring(commaIndex + 1);
                                            }
                                        }

                                        // Decoding runs inside the try on the main thread, so an
                                        // exception from Base64Utils is reported as a processing
                                        // failure rather than going down the RxJava error path.
                                        Bitmap layoutBitmap = Base64Utils.base64ToImage(imageBase64);

                                        if (callback != null) {
                                            callback.onSuccess(layoutBitmap);
                                            callback.onComplete();
                                        }
                                    } else {
                                        if (callback != null) {
                                            callback.onError("排版照片生成失败");
                                            callback.onComplete();
                                        }
                                    }
                                } catch (Exception e) {
                                    // Failures from prefix stripping, decoding and the caller's
                                    // own onSuccess all land here, reported with the exception
                                    // message appended.
                                    if (callback != null) {
                                        callback.onError("排版照片处理失败: " + e.getMessage());
                                        callback.onComplete();
                                    }
                                }
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable e) throws Exception {
                                // Transport errors and reply parsing errors from asClass arrive
                                // here, with the throwable's message appended.
                                if (callback != null) {
                                    callback.onError("网络请求失败: " + e.getMessage());
                                    callback.onComplete();
                                }
                            }
                        }
                );

    }

    /**
     * 生成预览排版照片
     */
    public void generatePreview(String imagePath, PicSize size,
                                ApiCallback<Bitmap> callback) {
        // Uses lower limits than the default, 100 KB and 150 dpi, while paper size stays 6 inch
        // and crop lines stay off.
        LayoutConfig config = new LayoutConfig()
                .setKbLimit("100")
                .setDpi("150");
        generateLayoutPhoto(imagePath, size, config, callback);
    }

    /**
     * 根据证件尺寸和相纸自动生成排版
     */
    public void generateLayoutPhotoWithPaperSize(String imagePath, PicSize picSize,
                                                 boolean cropLine, String paperSize,
                                                 ApiCallback<Bitmap> callback) {
        // cropLine is set through the public field, which has the same effect as setCropLine; kb
        // and dpi keep their defaults of 200 and 300.
        LayoutConfig config = new LayoutConfig().setPaperSize(paperSize);
        config.cropLine = cropLine;
        generateLayoutPhoto(imagePath, picSize, config, callback);
    }

    /**
     * 生成6寸相纸排版
     */
    public void generate6InchLayoutPhoto(String imagePath, PicSize size,
                                         boolean cropLine, ApiCallback<Bitmap> callback) {
        // Sends the same request as generateLayoutPhotoWithPaperSize, with the paper fixed to "6
        // inch", which is also the default.
        LayoutConfig config = new LayoutConfig()
                .setPaperSize("6 inch")
                .setCropLine(cropLine);
        generateLayoutPhoto(imagePath, size, config, callback);
    }

    /**
     * 生成A4相纸排版
     */
    public void generateA4LayoutPhoto(String imagePath, PicSize size,
                                      ApiCallback<Bitmap> callback) {
        // A4 paper, with crop lines left at their default of off.
        LayoutConfig config = new LayoutConfig()
                .setPaperSize("A4");
        generateLayoutPhoto(imagePath, size, config, callback);
    }

    /**
     * 排版照片配置
     */
    public static class LayoutConfig {
        /**
         * Values are kept as strings and go into the form as text unchanged.
         */
        public String kbLimit = "200";
        public String dpi = "300";
        public String paperSize = "6 inch";
        public boolean cropLine = false;

        /**
         * Each setter returns this so calls chain, as in new
         * LayoutConfig().setPaperSize("A4").setCropLine(true).
         */
        public LayoutConfig setKbLimit(String kbLimit) {
            this.kbLimit = kbLimit;
            return this;
        }

        public LayoutConfig setDpi(String dpi) {
            this.dpi = dpi;
            return this;
        }

        public LayoutConfig setPaperSize(String paperSize) {
            this.paperSize = paperSize;
            return this;
        }

        public LayoutConfig setCropLine(boolean cropLine) {
            this.cropLine = cropLine;
            return this;
        }
    }
}
