/*
 * Chains the ID-photo and layout services with fallbacks, so each request reaches its callback
 * through whichever stage succeeds. ID photos go to IdPhotoService first, then to the body
 * segmentation method of FallbackService, then to FallbackService.localImageProcessing. Layout
 * sheets go to LayoutPhotoService and then to local processing. The entry points that use Luban
 * compress large files first and continue with the original path if compression fails. The three
 * services are fetched once in the private constructor and shared through the lazily created
 * singleton.
 */
package com.galvavo.camera.service.mgr;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.galvavo.camera.model.PicSize;
import com.galvavo.camera.service.FallbackService;
import com.galvavo.camera.service.IdPhotoService;
import com.galvavo.camera.service.LayoutPhotoService;
import com.galvavo.camera.service.callback.ApiCallback;

import java.io.File;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * 证件照服务管理器 - 统一管理所有API服务
 */
public class IdPhotoManager {
    private static IdPhotoManager instance;
    private final IdPhotoService idPhotoService;
    private final LayoutPhotoService layoutPhotoService;
    private final FallbackService fallbackService;

    /**
     * The service singletons are captured once here, so this manager keeps using the same
     * instances.
     */
    private IdPhotoManager() {
        this.idPhotoService = IdPhotoService.getInstance();
        this.layoutPhotoService = LayoutPhotoService.getInstance();
        this.fallbackService = FallbackService.getInstance();
    }


    public static IdPhotoManager getInstance() {
        if (instance == null) {
            synchronized (IdPhotoManager.class) {
                if (instance == null) {
                    instance = new IdPhotoManager();
                }
            }
        }
        return instance;
    }


    /**
     * Direct call with no compression and no fallback; every callback event comes straight from
     * IdPhotoService.
     */
    public void generateIdPhoto(String imagePath, PicSize picSize, ApiCallback<Bitmap> callback) {
        idPhotoService.generateIdPhoto(imagePath, picSize, callback);
    }

    /**
     * 生成证件照片（带兜底方案）
     */
    public void generateIdPhotoWithFallback(Context context, String imagePath, PicSize picSize, ApiCallback<Bitmap> callback) {
        // 使用 Luban 压缩图片
        Luban.with(context)
                .load(imagePath)
                .ignoreBy(800) // 只压缩大于800KB的图片
                .setCompressListener(new OnCompressListener() {
                    @Override
                    public void onStart() {
                        // The caller's onStart is sent here, when compression starts; the chain
                        // after it ignores IdPhotoService's own onStart.
                        if (callback != null){
                            callback.onStart();
                        }
                    }

                    @Override
                    public void onSuccess(int index, File file) {
                        // The compressed file's path is used by every later stage of the chain.
                        generateIdPhotoWithFallbackOrigin(context, file.getAbsolutePath(), picSize, callback);
                    }

                    @Override
                    public void onError(int index, Throwable e) {
                        // A compression failure is not reported, and the chain runs on the
                        // original path instead.
                        generateIdPhotoWithFallbackOrigin(context, imagePath, picSize, callback);
                    }
                }).launch();
    }

    /**
     * 生成证件照片（带兜底方案）
     */
    public void generateIdPhotoWithFallbackOrigin(Context context, String imagePath, PicSize picSize, ApiCallback<Bitmap> callback) {
        // Stages run in order: remote ID photo, then body segmentation, then local processing.
        // Each stage starts only after the one before it calls onError.
        generateIdPhoto(imagePath, picSize, new ApiCallback<Bitmap>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(Bitmap result) {
                if (callback != null) {
                    callback.onSuccess(result);
                    callback.onComplete();
                }
            }

            @Override
            public void onError(String error) {
                // The first stage's error message is dropped; only the outcome of the later stages
                // reaches the caller.
                fallbackService.baiduBodySegmentation(context, imagePath, new ApiCallback<Bitmap>() {

                    @Override
                    public void onSuccess(Bitmap result) {
                        if (callback != null) {
                            callback.onSuccess(result);
                            callback.onComplete();

                        }
                    }

                    @Override
                    public void onError(String error) {
                        // The last stage gets the caller's callback directly, so its events pass
                        // through unchanged.
                        fallbackService.localImageProcessing(imagePath, callback);
                    }
                });
            }
        });
    }


    /**
     * 生成排版照片
     */
    public void generateLayoutPhoto(String imagePath, PicSize picSize,
                                    ApiCallback<Bitmap> callback) {
        // Default layout configuration, with no fallback.
        layoutPhotoService.generateLayoutPhoto(imagePath, picSize, callback);
    }

    /**
     * 生成排版照片（带兜底方案）
     */
    public void generateLayoutPhotoWithFallback(Context context, String imagePath, PicSize picSize,
                                                ApiCallback<Bitmap> callback) {
        // This chain has no compression step, and onStart is forwarded from LayoutPhotoService.
        generateLayoutPhoto(imagePath, picSize, new ApiCallback<Bitmap>() {
            @Override
            public void onStart() {
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onSuccess(Bitmap result) {

                if (callback != null) {
                    callback.onSuccess(result);
                    callback.onComplete();
                }
            }

            @Override
            public void onError(String error) {
                // 排版接口失败，使用本地处理作为最终兜底
                generateLocalLayoutPhoto(context, imagePath, picSize, callback);
            }
        });
    }

    /**
     * 本地排版处理（最终兜底方案）
     */
    private void generateLocalLayoutPhoto(Context context, String imagePath, PicSize picSize,
                                          ApiCallback<Bitmap> callback) {
        // A local error is prefixed, so the caller can tell that both the remote and the local
        // attempts failed.
        fallbackService.localImageProcessing(imagePath, new ApiCallback<Bitmap>() {
            @Override
            public void onSuccess(Bitmap result) {
                if (callback != null) {
                    callback.onSuccess(result);
                    callback.onComplete();
                }
            }

            @Override
            public void onError(String error) {
                if (callback != null) {
                    callback.onError("所有排版方案都失败了: " + error);
                    callback.onComplete();
                }
            }
        });
    }


    /**
     * 生成排版照片（指定相纸尺寸）
     */
    public void generateLayoutPhotoWithPaperSize(String imagePath, PicSize picSize,
                                                 String paperSize, boolean cropLine,
                                                 ApiCallback<Bitmap> callback) {
        // The argument order differs here: this method takes paperSize before cropLine, while the
        // service takes cropLine first.
        layoutPhotoService.generateLayoutPhotoWithPaperSize(imagePath, picSize, cropLine, paperSize, callback);
    }

    /**
     * 生成6寸相纸排版
     */
    public void generate6InchLayoutPhoto(String imagePath, PicSize picSize,
                                         boolean cropLine, ApiCallback<Bitmap> callback) {
        layoutPhotoService.generate6InchLayoutPhoto(imagePath, picSize, cropLine, callback);
    }

    /**
     * 生成A4相纸排版
     */
    public void generateA4LayoutPhoto(String imagePath, PicSize picSize,
                                      ApiCallback<Bitmap> callback) {
        // A4 paper, with no crop lines and no fallback.
        layoutPhotoService.generateA4LayoutPhoto(imagePath, picSize, callback);
    }


    /**
     * 生成证件照片 第一步生成尺寸的证件照片
     */
    public void generateCroppedIdPhoto(Activity context, String imagePath, PicSize picSize, ApiCallback<Bitmap> callback) {
        // 使用 Luban 压缩图片
        Luban.with(context)
                .load(imagePath)
                .ignoreBy(800) // 只压缩大于800KB的图片
                .setCompressListener(new OnCompressListener() {
                    @Override
                    public void onStart() {
                        // Uses the same compression step as generateIdPhotoWithFallback but has no
                        // fallback: onStart is sent here and every later event comes from
                        // IdPhotoService.generateCroppedIdPhoto.
                        if (callback != null){
                            callback.onStart();
                        }
                    }

                    @Override
                    public void onSuccess(int index, File file) {
                        idPhotoService.generateCroppedIdPhoto(file.getAbsolutePath(), picSize, callback);
                    }

                    @Override
                    public void onError(int index, Throwable e) {
                        // If compression fails, the uncompressed original is cropped instead.
                        idPhotoService.generateCroppedIdPhoto(imagePath, picSize, callback);
                    }
                }).launch();
    }


}
