/*
 * Routes ID-photo work through four shared services and adds fallback chains on top of them. Face
 * detection with fallback first shrinks the image (files over 100 KB go through Luban), then asks
 * FaceDetectionService, and on error asks FallbackService, writing the compressed path into the
 * result. ID-photo generation tries IdPhotoService, then FallbackService body segmentation, then
 * local processing. Layout generation tries LayoutPhotoService, then local processing. Each step
 * starts only from the previous step's callback, so one request never runs two services at once.
 * The non-fallback methods are plain pass-throughs.
 */
package com.galvavo.camera.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.galvavo.camera.model.NewFaceDetectData;
import com.galvavo.camera.model.PicSize;
import com.galvavo.camera.service.callback.ApiCallback;

import java.io.File;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class IdPhotoManager {
    /**
     * Created lazily by getInstance and then shared by every caller.
     */
    private static IdPhotoManager instance;

    private final FaceDetectionService faceDetectionService;
    private final IdPhotoService idPhotoService;
    private final LayoutPhotoService layoutPhotoService;
    private final FallbackService fallbackService;

    /**
     * Private, so instances come only from getInstance; each service's own shared instance is
     * fetched once, and the manager keeps no per-request state.
     */
    private IdPhotoManager() {
        faceDetectionService = FaceDetectionService.getInstance();
        idPhotoService = IdPhotoService.getInstance();
        layoutPhotoService = LayoutPhotoService.getInstance();
        fallbackService = FallbackService.getInstance();
    }

    /**
     * Only a call that still finds the field empty after taking the class lock builds the manager;
     * later calls return the stored one without locking.
     */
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

    // === 人脸检测 ===

    /**
     * 人脸检测
     */
    public void detectFace(Context context, String imagePath, ApiCallback<NewFaceDetectData> callback) {
        // Straight delegation with no compression or fallback, so every callback event here comes
        // from FaceDetectionService alone.
        faceDetectionService.detectFace(context, imagePath, callback);
    }

    /**
     * 人脸检测（带Fallback）
     * 当图片压缩失败时，直接返回错误
     */
    public void detectFaceWithFallback(Context context, String imagePath, ApiCallback<NewFaceDetectData> callback) {
        Log.d("IdPhotoManager", "=== 开始人脸检测Fallback流程 ===");
        Log.d("IdPhotoManager", "输入图片路径: " + imagePath);
        Log.d("IdPhotoManager", "策略: 统一压缩 → 新API → 百度API");

        // onStart fires once, before compression; none of the inner callbacks forward a start, so
        // the caller sees a single start for the whole chain.
        if (callback != null) {
            callback.onStart();
        }

        // 第一步：统一图片压缩处理
        Log.d("IdPhotoManager", "步骤1: 开始统一图片压缩");
        // Detection begins only from this onSuccess, so both detectors always receive the file
        // that compression chose, never the raw input when it was larger than 100 KB.
        compressImageForDetection(context, imagePath, new ApiCallback<String>() {
            @Override
            public void onSuccess(String compressedImagePath) {
                Log.d("IdPhotoManager", "步骤1完成: 图片压缩成功");
                Log.d("IdPhotoManager", "压缩后路径: " + compressedImagePath);

                // 第二步：执行Fallback检测流程（新API → 百度API）
                Log.d("IdPhotoManager", "步骤2: 开始Fallback检测流程");
                performFallbackDetection(context, compressedImagePath, callback);
            }

            @Override
            public void onError(String error) {
                // A compression failure ends the chain: the caller gets the prefixed error plus
                // onComplete, and neither detector is called.
                Log.e("IdPhotoManager", "步骤1失败: 图片压缩失败 - " + error);

                // 压缩失败，直接返回错误
                if (callback != null) {
                    callback.onError("图片压缩失败: " + error);
                    callback.onComplete();
                }
            }
        });
    }

    /**
     * 执行Fallback检测流程（新API → 百度API）
     */
    private void performFallbackDetection(Context context, String compressedImagePath, ApiCallback<NewFaceDetectData> callback) {
        // Two-tier chain: the second detector is called only from the first one's onError, and
        // both use the same compressed file, so compression is never repeated.
        Log.d("IdPhotoManager", "步骤2.1: 尝试新API人脸检测");
        Log.d("IdPhotoManager", "使用图片: " + compressedImagePath);

        // 第一步：先尝试我们自己的API（使用已压缩的图片）
        faceDetectionService.performDirectFaceDetection(compressedImagePath, new ApiCallback<NewFaceDetectData>() {
            @Override
            public void onSuccess(NewFaceDetectData data) {
                // 自己的API检测成功
                data.image_path = compressedImagePath;
                // image_path was set to compressedImagePath just before this, so the caller learns
                // which file was analysed, which differs from the input whenever it went through
                // Luban.
                if (callback != null) {
                    callback.onSuccess(data);
                    callback.onComplete();
                }
            }

            @Override
            public void onError(String error) {
                // The first detector's error text is only logged and never reaches the caller.
                Log.w("IdPhotoManager", "步骤2.1失败: 新API人脸检测失败 - " + error);
                Log.d("IdPhotoManager", "步骤2.2: 启用百度API备用方案");

                // 第二步：自己的API失败，使用百度API（使用已压缩的图片）
                fallbackService.performDirectBaiduFaceDetection(context, compressedImagePath, new ApiCallback<NewFaceDetectData>() {
                    @Override
                    public void onSuccess(NewFaceDetectData baiduData) {
                        Log.d("IdPhotoManager", "步骤2.2成功: 百度API人脸检测成功");
                        Log.d("IdPhotoManager", "检测到人脸数量: " + baiduData.face_count);
                        Log.d("IdPhotoManager", "=== Fallback流程完成（使用备用方案） ===");
                        // 百度API成功
                        baiduData.image_path = compressedImagePath;
                        if (callback != null) {
                            callback.onSuccess(baiduData);
                            callback.onComplete();
                        }
                    }

                    @Override
                    public void onError(String baiduError) {
                        Log.e("IdPhotoManager", "步骤2.2失败: 百度API人脸检测失败 - " + baiduError);
                        Log.e("IdPhotoManager", "=== Fallback流程失败：所有检测方案都失败 ===");
                        // 两个API都失败
                        if (callback != null) {
                            // Neither detector's error string is passed on; the caller gets one
                            // generic message only after both have failed.
                            callback.onError("人脸检测失败，请检查网络连接或重试");
                            callback.onComplete();
                        }
                    }
                });
            }
        });
    }

    /**
     * 统一图片压缩处理方法
     */
    private void compressImageForDetection(Context context, String originalImagePath, ApiCallback<String> callback) {
        Log.d("IdPhotoManager", "开始统一压缩图片用于检测: " + originalImagePath);

        // Reports through its callback with exactly one onSuccess or onError and never onComplete;
        // completion is left to the caller's callback in detectFaceWithFallback.
        File originalFile = new File(originalImagePath);
        // A missing file stops here, before any decode or Luban call.
        if (!originalFile.exists()) {
            Log.e("IdPhotoManager", "原始图片文件不存在: " + originalImagePath);
            if (callback != null) {
                callback.onError("图片文件不存在");
            }
            return;
        }

        // 记录原始图片信息
        long originalSize = originalFile.length();
        Log.d("IdPhotoManager", "原始图片大小: " + formatFileSize(originalSize));

        // 获取原始图片尺寸
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and returns no
        // bitmap, so this size log allocates no pixels; an undecodable file just logs -1x-1 and is
        // not treated as an error.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(originalImagePath, options);
        Log.d("IdPhotoManager", "原始图片尺寸: " + options.outWidth + "x" + options.outHeight);

        // 如果原图不大于100KB，直接使用，避免不必要的压缩
        if (originalSize <= 100 * 1024) {
            // The limit is 102,400 bytes inclusive: a 102,400-byte file is used as-is, while a
            // 102,401-byte file goes to Luban, whose ignoreBy below uses the same 100 KB.
            Log.d("IdPhotoManager", "图片小于100KB，跳过压缩直接使用原图");
            if (callback != null) {
                callback.onSuccess(originalImagePath);
            }
            return;
        }

        // 使用Luban进行智能压缩
        Luban.with(context)
                .load(originalImagePath)
                .ignoreBy(100) //不压缩的阈值，单位KB
                .setCompressListener(new OnCompressListener() {
                    @Override
                    public void onStart() {
                        Log.d("IdPhotoManager", "Luban压缩开始");
                    }

                    @Override
                    public void onSuccess(int index, File compressFile) {
                        // Luban reports one file, so index is not needed; the output file's length
                        // is compared with the original size captured before compression.
                        long compressedSize = compressFile.length();
                        Log.d("IdPhotoManager", "压缩完成: " + compressFile.getAbsolutePath());
                        Log.d("IdPhotoManager", "压缩后大小: " + formatFileSize(compressedSize));
                        // Gives the output as a percentage of the input, e.g. 2,000,000 bytes
                        // shrunk to 300,000 logs 15.00%; originalSize is above 100 KB on this
                        // path, so it is never zero.
                        Log.d("IdPhotoManager", "压缩比例: " + String.format("%.2f%%", (double) compressedSize / originalSize * 100));

                        // 获取压缩后图片尺寸
                        BitmapFactory.Options compressOptions = new BitmapFactory.Options();
                        compressOptions.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(compressFile.getAbsolutePath(), compressOptions);
                        Log.d("IdPhotoManager", "压缩后尺寸: " + compressOptions.outWidth + "x" + compressOptions.outHeight);

                        if (callback != null) {
                            // The absolute path of Luban's output file, not the original path,
                            // becomes the input for both detectors.
                            callback.onSuccess(compressFile.getAbsolutePath());
                        }
                    }

                    @Override
                    public void onError(int index, Throwable e) {
                        Log.e("IdPhotoManager", "图片压缩失败", e);
                        if (callback != null) {
                            // The throwable's message is appended so the caller's final error
                            // shows the Luban cause.
                            callback.onError("图片压缩失败: " + e.getMessage());
                        }
                    }
                }).launch();
    }

    /**
     * 格式化文件大小显示
     */
    private String formatFileSize(long size) {
        // Binary units with two decimals: 512 gives "512 B", 1,536 gives "1.50 KB" and 3,145,728
        // gives "3.00 MB"; it is used only for log text.
        if (size < 1024) {
            return size + " B";
        } else if (size < 1024 * 1024) {
            return String.format("%.2f KB", size / 1024.0);
        } else {
            return String.format("%.2f MB", size / (1024.0 * 1024));
        }
    }

    // === 证件照生成 ===

    /**
     * 生成证件照
     */
    public void generateIdPhoto(String imagePath, PicSize picSize, ApiCallback<Bitmap> callback) {
        // Delegates with IdPhotoService's default configuration and no fallback.
        idPhotoService.generateIdPhoto(imagePath, picSize, callback);
    }

    /**
     * 带Fallback的证件照生成
     */
    public void generateIdPhotoWithFallback(Context context, String imagePath, PicSize picSize, ApiCallback<Bitmap> callback) {
        // 首先尝试我们自己的API
        generateIdPhoto(imagePath, picSize, new ApiCallback<Bitmap>() {
            // Forwards the start raised inside IdPhotoService; the segmentation fallback's start
            // is not forwarded, so the caller sees one start from this chain.
            @Override
            public void onStart() {
                if (callback != null) callback.onStart();
            }

            @Override
            public void onSuccess(Bitmap result) {
                if (callback != null) {
                    callback.onSuccess(result);
                    callback.onComplete();
                }
            }

            // The service's error text is dropped, and segmentation gets the untouched imagePath,
            // not a compressed copy.
            @Override
            public void onError(String error) {
                // 自己的API失败，使用百度API
                fallbackService.baiduBodySegmentation(context, imagePath, new ApiCallback<Bitmap>() {
                    @Override
                    public void onSuccess(Bitmap cutoutResult) {
                        // 直接返回抠图结果
                        if (callback != null) {
                            callback.onSuccess(cutoutResult);
                            callback.onComplete();
                        }
                    }

                    @Override
                    public void onError(String baiduError) {
                        // 百度API也失败，最后使用本地图片处理
                        fallbackService.localImageProcessing(imagePath, callback);
                    }
                });
            }
        });
    }

    // === 排版照片生成 ===

    /**
     * 生成排版照片
     */
    public void generateLayoutPhoto(String imagePath, PicSize picSize, ApiCallback<Bitmap> callback) {
        // Delegates with LayoutPhotoService's defaults and no fallback.
        layoutPhotoService.generateLayoutPhoto(imagePath, picSize, callback);
    }

    /**
     * 生成排版照片预览
     */
    public void generateLayoutPreview(String imagePath, PicSize picSize, ApiCallback<Bitmap> callback) {
        // Delegates to the preview call; no fallback applies.
        layoutPhotoService.generatePreview(imagePath, picSize, callback);
    }

    /**
     * 生成排版照片（带配置）
     */
    public void generateLayoutPhoto(String imagePath, PicSize picSize,
                                    LayoutPhotoService.LayoutConfig config,
                                    ApiCallback<Bitmap> callback) {
        // Like the two-argument form, but passes the caller's LayoutConfig through unchanged.
        layoutPhotoService.generateLayoutPhoto(imagePath, picSize, config, callback);
    }

    /**
     * 带Fallback的排版照片生成
     * 如果我们自己的API失败，使用本地图片处理
     */
    public void generateLayoutPhotoWithFallback(Context context, String imagePath, PicSize picSize, ApiCallback<Bitmap> callback) {
        // 首先尝试我们自己的排版API
        generateLayoutPhoto(imagePath, picSize, new ApiCallback<Bitmap>() {
            @Override
            public void onStart() {
                // Forwards the layout service's start; the local fallback's start is not
                // forwarded.
                if (callback != null) callback.onStart();
            }

            @Override
            public void onSuccess(Bitmap result) {
                if (callback != null) {
                    callback.onSuccess(result);
                    callback.onComplete();
                }
            }

            // The layout service's error text is dropped, and local processing is tried on the
            // original image.
            @Override
            public void onError(String error) {
                // 自己的API失败，使用本地排版方案
                generateLocalLayoutPhoto(context, imagePath, picSize, callback);
            }
        });
    }

    /**
     * 使用本地图片处理生成排版照片
     */
    private void generateLocalLayoutPhoto(Context context, String originalImagePath, PicSize picSize, ApiCallback<Bitmap> callback) {
        // 直接使用原始图片进行本地处理
        fallbackService.localImageProcessing(originalImagePath, new ApiCallback<Bitmap>() {
            // Unlike the ID-photo chain's last step, the local result is wrapped here, so this
            // class adds onComplete and prefixes the error with a message saying every layout
            // option failed.
            @Override
            public void onSuccess(Bitmap fallbackResult) {
                if (callback != null) {
                    callback.onSuccess(fallbackResult);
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
}
