/*
 * Sends ID-photo requests to a remote HTTP service with RxHttp and turns the returned base64 image
 * into a Bitmap on the Android main thread. generateIdPhoto posts the image file with its size and
 * every IdPhotoConfig setting. generateCroppedIdPhoto first rewrites the image as a PNG next to
 * the original, then posts it to a crop endpoint with smaller head and top-margin ratios. Both
 * share the same response handling: success needs status true and a non-empty standard image, and
 * each reported success or error is followed by onComplete. Every subscription goes into one
 * CompositeDisposable, so dispose() can cancel requests still in flight.
 */
package com.galvavo.camera.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.galvavo.camera.model.IdPhotoData;
import com.galvavo.camera.model.PicSize;
import com.galvavo.camera.net.Base64Utils;
import com.galvavo.camera.service.callback.ApiCallback;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;

import java.io.File;
import java.io.FileOutputStream;

import rxhttp.RxHttp;

public class IdPhotoService {
    /**
     * Created lazily by getInstance and shared afterwards, so every caller uses one disposable
     * container.
     */
    private static IdPhotoService instance;
    /**
     * Holds every subscription started by either request method until dispose() clears it.
     */
    private final CompositeDisposable compositeDisposable;

    private IdPhotoService() {
        compositeDisposable = new CompositeDisposable();
    }

    public static IdPhotoService getInstance() {
        if (instance == null) {
            synchronized (IdPhotoService.class) {
                if (instance == null) {
                    instance = new IdPhotoService();
                }
            }
        }
        return instance;
    }

    public void generateIdPhoto(String imagePath, PicSize picSize, ApiCallback<Bitmap> callback) {
        // A fresh IdPhotoConfig per call means these defaults are used each time, regardless of
        // earlier customised calls.
        generateIdPhoto(imagePath, picSize, new IdPhotoConfig(), callback);
    }

    public void generateIdPhoto(String imagePath, PicSize picSize, IdPhotoConfig config, ApiCallback<Bitmap> callback) {
        // onStart fires synchronously on the calling thread, before the request is built.
        if (callback != null) {
            callback.onStart();
        }

        File imageFile = new File(imagePath);

        // Multipart form with the image as input_image plus size and every config field; height
        // and width go as decimal strings, e.g. a height of 413 is sent as "413".
        Disposable disposable = RxHttp.postForm("https://api.idphoto.example/photo/idphoto")
                .addHeader("token", "YOUR_API_TOKEN")
                .addFile("input_image", imageFile)
                .add("height", String.valueOf(picSize.height))
                .add("width", String.valueOf(picSize.width))
                .add("human_matting_model", config.humanMattingModel)
                .add("face_detect_model", config.faceDetectModel)
                .add("hd", config.hd)
                .add("dpi", config.dpi)
                .add("face_alignment", config.faceAlignment)
                .add("head_height_ratio", config.headHeightRatio)
                .add("head_measure_ratio", config.headMeasureRatio)
                .add("top_distance_min", config.topDistanceMin)
                .add("top_distance_max", config.topDistanceMax)
                .add("sharpen_strength", config.sharpenStrength)
                .add("saturation_strength", config.saturationStrength)
                .add("brightness_strength", config.brightnessStrength)
                .add("contrast_strength", config.contrastStrength)
                .asClass(IdPhotoData.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<IdPhotoData>() {
                    @Override
                    public void accept(IdPhotoData idPhotoData) throws Exception {
                        // The try keeps exceptions from decoding or from the callback inside this
                        // consumer, reported with the processing-failure message instead of the
                        // network one.
                        try {
                            // Both conditions must hold: status true with an empty image string
                            // still counts as a failure.
                            if (idPhotoData.status && !TextUtils.isEmpty(idPhotoData.image_base64_standard)) {
                                String base64Data = idPhotoData.image_base64_standard;
                                // Drops a data-URI header by keeping only what follows the first
                                // comma, e.g. "data:image/png;base64,XYZ" becomes "XYZ"; plain
                                // base64 passes through unchanged.
                                if (base64Data.startsWith("data:image/")) {
                                    base64Data = base64Data.substring(base64Data.indexOf(",") + 1);
                                }

                                Bitmap bitmap = Base64Utils.base64ToImage(base64Data);

                                if (callback != null) {
                                    callback.onSuccess(bitmap);
                                    callback.onComplete();
                                }
                            } else {
                                if (callback != null) {
                                    // Covers both a false status and a missing image, without the
                                    // server's reason.
                                    callback.onError("照片生成失败");
                                    callback.onComplete();
                                }
                            }
                        } catch (Exception e) {
                            if (callback != null) {
                                callback.onError("照片处理失败: " + e.getMessage());
                                callback.onComplete();
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Reached for transport and response-parsing failures, with the
                        // throwable's message appended.
                        if (callback != null) {
                            callback.onError("网络请求失败: " + throwable.getMessage());
                            callback.onComplete();
                        }
                    }
                });

        // Registered once subscribe returns, so dispose() can cancel the request until it
        // finishes.
        compositeDisposable.add(disposable);
    }

    public void dispose() {
        if (!compositeDisposable.isDisposed()) {
            // 只取消进行中的请求，单例之后的请求仍可使用
            compositeDisposable.clear();
        }
    }

    /**
     * Request settings whose fields are public for direct edits; five of them also have chaining
     * setters that return this, e.g. new IdPhotoConfig().setHd(false).setDpi("600").
     */
    public static class IdPhotoConfig {
        public String humanMattingModel = "hivision_modnet";
        public String faceDetectModel = "retinaface-resnet50";
        public boolean hd = true;
        /**
         * Kept as a string and sent as-is, unlike the numeric fields.
         */
        public String dpi = "300";
        public boolean faceAlignment = true;
        /**
         * The crop request subtracts 0.1 from this value and 0.02 from each top-distance bound.
         */
        public double headHeightRatio = 0.45;
        public double headMeasureRatio = 0.2;
        public double topDistanceMin = 0.1;
        public double topDistanceMax = 0.12;
        public int sharpenStrength = 0;
        public int saturationStrength = 0;
        public int brightnessStrength = 10;
        public int contrastStrength = 0;

        public IdPhotoConfig setHumanMattingModel(String humanMattingModel) {
            this.humanMattingModel = humanMattingModel;
            return this;
        }

        public IdPhotoConfig setFaceDetectModel(String faceDetectModel) {
            this.faceDetectModel = faceDetectModel;
            return this;
        }

        public IdPhotoConfig setHd(boolean hd) {
            this.hd = hd;
            return this;
        }

        public IdPhotoConfig setDpi(String dpi) {
            this.dpi = dpi;
            return this;
        }

        public IdPhotoConfig setBrightnessStrength(int brightnessStrength) {
            this.brightnessStrength = brightnessStrength;
            return this;
        }
    }

    public void generateCroppedIdPhoto(String imagePath, PicSize picSize, ApiCallback<Bitmap> callback) {
        // The only start the caller sees for a crop; the conversion's onStart below is left empty
        // to avoid a second one.
        if (callback != null) {
            callback.onStart();
        }

        // 首先进行图片格式转换，确保传入的是PNG格式
        convertImageToPng(imagePath, new ApiCallback<String>() {
            @Override
            public void onStart() {
                // 转换开始，不需要重复调用
            }

            @Override
            public void onSuccess(String convertedImagePath) {
                // 转换成功，继续执行证件照裁剪请求
                performCroppedIdPhotoRequest(convertedImagePath, picSize, callback);
            }

            @Override
            public void onError(String error) {
                // 格式转换失败，尝试使用原始图片继续
                performCroppedIdPhotoRequest(imagePath, picSize, callback);
            }

            @Override
            public void onComplete() {
                // 转换完成回调，不需要在这里处理
            }
        });
    }

    /**
     * 将图片转换为PNG格式
     */
    private void convertImageToPng(String imagePath, ApiCallback<String> callback) {
        // Runs synchronously on the caller's thread: it decodes the whole image into memory and
        // writes it back as PNG before returning.
        try {
            File originalFile = new File(imagePath);
            if (!originalFile.exists()) {
                if (callback != null) {
                    callback.onError("原始图片文件不存在");
                }
                return;
            }

            // 解码图片
            Bitmap originalBitmap = BitmapFactory.decodeFile(imagePath);
            // decodeFile returns null when the format cannot be decoded, which becomes onError
            // here.
            if (originalBitmap == null) {
                if (callback != null) {
                    callback.onError("无法解析原始图片");
                }
                return;
            }

            // 生成PNG文件路径
            String pngPath = imagePath.substring(0, imagePath.lastIndexOf('.')) + "_temp.png";
            // The PNG goes next to the original with the extension replaced, so /a/b/photo.jpg
            // becomes /a/b/photo_temp.png and replaces any earlier file of that name; a path with
            // no dot makes substring throw, and the catch reports that as onError.
            File pngFile = new File(pngPath);

            // 保存为PNG格式
            try (FileOutputStream fos = new FileOutputStream(pngFile)) {
                // PNG is lossless, so the quality argument of 100 does not change the output.
                originalBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            }
            // Frees the pixel memory once the file is written; the bitmap is not used after this.
            originalBitmap.recycle();

            if (callback != null) {
                callback.onSuccess(pngPath);
                callback.onComplete();
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onError("图片格式转换失败: " + e.getMessage());
                callback.onComplete();
            }
        }
    }

    /**
     * 执行证件照裁剪请求（内部方法）
     */
    private void performCroppedIdPhotoRequest(String imagePath, PicSize picSize, ApiCallback<Bitmap> callback) {
        // If conversion failed, this is the caller's original path rather than the PNG.
        File imageFile = new File(imagePath);

        // 针对证件照裁剪调整的参数配置
        IdPhotoConfig croppedConfig = new IdPhotoConfig();

        // Sends fewer fields than generateIdPhoto (no human_matting_model or face_alignment) and
        // passes height and width as raw values; the adjusted ratios come to about 0.35 for head
        // height and about 0.08 and 0.10 for the top-distance bounds.
        Disposable disposable = RxHttp.postForm("https://api.idphoto.example/photo/idphoto_crop")
                .addHeader("token", "YOUR_API_TOKEN")
                .addFile("input_image", imageFile)
                .add("height", picSize.height)
                .add("width", picSize.width)
                // 使用证件照裁剪专用的参数设置
                .add("face_detect_model", croppedConfig.faceDetectModel)
                .add("hd", croppedConfig.hd)
                .add("dpi", croppedConfig.dpi)
                .add("head_height_ratio", croppedConfig.headHeightRatio - 0.1) // 稍微调整头部比例
                .add("head_measure_ratio", croppedConfig.headMeasureRatio)
                .add("top_distance_min", croppedConfig.topDistanceMin - 0.02)
                .add("top_distance_max", croppedConfig.topDistanceMax - 0.02)
                .add("sharpen_strength", croppedConfig.sharpenStrength)
                .add("saturation_strength", croppedConfig.saturationStrength)
                .add("brightness_strength", croppedConfig.brightnessStrength)
                .add("contrast_strength", croppedConfig.contrastStrength)
                .asClass(IdPhotoData.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<IdPhotoData>() {
                    @Override
                    public void accept(IdPhotoData idPhotoData) throws Exception {
                        try {
                            // Same acceptance rule and data-URI stripping as generateIdPhoto; only
                            // the failure message differs.
                            if (idPhotoData.status && !TextUtils.isEmpty(idPhotoData.image_base64_standard)) {
                                String base64Data = idPhotoData.image_base64_standard;
                                if (base64Data.startsWith("data:image/")) {
                                    base64Data = base64Data.substring(base64Data.indexOf(",") + 1);
                                }

                                Bitmap bitmap = Base64Utils.base64ToImage(base64Data);

                                if (callback != null) {
                                    callback.onSuccess(bitmap);
                                    callback.onComplete();
                                }
                            } else {
                                if (callback != null) {
                                    callback.onError("照片裁剪失败");
                                    callback.onComplete();
                                }
                            }
                        } catch (Exception e) {
                            if (callback != null) {
                                callback.onError("照片处理失败: " + e.getMessage());
                                callback.onComplete();
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Transport or parsing failure of the crop request, reported with the
                        // throwable's message.
                        if (callback != null) {
                            callback.onError("网络请求失败: " + throwable.getMessage());
                            callback.onComplete();
                        }
                    }
                });

        // Added to the same container as the generate requests, so one dispose() call cancels both
        // kinds.
        compositeDisposable.add(disposable);
    }
}
