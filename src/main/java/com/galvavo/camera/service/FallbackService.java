/*
 * Gets a person cut out of a photo and detects faces through Baidu's body segmentation and body
 * analysis web APIs, with plain local decoding as the last fallback. Each public entry point
 * reports through an ApiCallback: onStart first, then onSuccess or onError, usually followed by
 * onComplete. Every Baidu request first fetches a free access token and switches to a paid token
 * if that fetch fails. If a free-token request gives an empty or failed result, it is retried once
 * with a paid token. An isPaid flag passed down the calls stops any further retry, and network
 * results arrive on the Android main thread.
 */
package com.galvavo.camera.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.blankj.utilcode.util.ToastUtils;
import com.galvavo.camera.model.BodyData;
import com.galvavo.camera.model.NewFaceDetectData;
import com.galvavo.camera.model.PicSize;
import com.galvavo.camera.model.SegData;
import com.galvavo.camera.model.TokenData;
import com.galvavo.camera.net.Base64Utils;
import com.galvavo.camera.net.Url;
import com.galvavo.camera.service.callback.ApiCallback;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.util.ArrayList;

import rxhttp.RxHttp;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class FallbackService
{

    /**
     * Created on first use by getInstance and then shared by every caller.
     */
    private static FallbackService instance;
    /**
     * Handles the id-photo and layout-photo work. It is fetched once when the singleton is built,
     * and the public local* methods only delegate to it.
     */
    private final LocalImageProcessingService localProcessingService;

    private FallbackService()
    {
        localProcessingService = LocalImageProcessingService.getInstance();
    }

    /**
     * Double-checked locking: the unsynchronized null test keeps later calls lock-free. The second
     * test inside the class lock stops two threads that both saw null from each creating an
     * instance.
     */
    public static FallbackService getInstance()
    {
        if (instance == null)
        {
            synchronized (FallbackService.class)
            {
                if (instance == null)
                {
                    instance = new FallbackService();
                }
            }
        }
        return instance;
    }

    /**
     * Runs segmentation with at most two Baidu requests. If the free token arrives, a free request
     * is made, and an empty foreground leads to one paid retry. If the free token fails, only a
     * paid request is made. The context argument plays no part in the flow.
     */
    public void baiduBodySegmentation(Context context, String imagePath, ApiCallback<Bitmap> callback)
    {
        if (callback != null)
        {
            callback.onStart();
        }

        getBaiduToken(true, new ApiCallback<String>()
        {
            @Override
            public void onSuccess(String accessToken)
            {
                performBaiduSegmentation(imagePath, accessToken, callback, false);
            }

            @Override
            public void onError(String error)
            {
                // The free token could not be fetched, so this goes straight to a paid-token
                // request. isPaid=true means an empty result there ends in an error rather than
                // another retry.
                getBaiduToken(false, new ApiCallback<String>()
                {
                    @Override
                    public void onSuccess(String paidAccessToken)
                    {
                        performBaiduSegmentation(imagePath, paidAccessToken, callback, true);
                    }

                    @Override
                    public void onError(String paidError)
                    {
                        if (callback != null)
                        {
                            // Reached only when both token fetches failed, so no segmentation
                            // request was ever sent.
                            callback.onError("所有备用方案都失败了: " + paidError);
                            callback.onComplete();
                        }
                    }
                });
            }
        });
    }

    /**
     * Fetches an access token from the URL that Url.getTokenUrl picks for the free or paid tier.
     * It reports only onSuccess or onError and never onComplete, so callers finish the lifecycle
     * themselves. The empty string passed to get is replaced by setUrl.
     */
    private void getBaiduToken(boolean isFree, ApiCallback<String> callback)
    {
        RxHttp.get("")
                .setUrl(Url.getTokenUrl(isFree))
                .asClass(TokenData.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        tokenData -> {
                            if (callback != null)
                            {
                                // Hands over whatever access_token the response held; this method
                                // does no further check on it.
                                callback.onSuccess(tokenData.access_token);
                            }
                        },
                        throwable -> {
                            if (callback != null)
                            {
                                callback.onError("Token获取失败: " + throwable.getMessage());
                            }
                        }
                );
    }

    /**
     * Decodes the image file, sends it base64-encoded as a form field and asks only for the
     * foreground layer. The returned base64 foreground is decoded into the result bitmap. All
     * callback calls happen on the main thread because of observeOn.
     */
    private void performBaiduSegmentation(String imagePath, String accessToken, ApiCallback<Bitmap> callback, boolean isPaid)
    {
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        String base64Image = Base64Utils.convertBitmapToBase64(bitmap);

        RxHttp.postForm("https://aip.baidubce.com/rest/2.0/image-classify/v1/body_seg?access_token=" + accessToken)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .add("image", base64Image)
                .add("type", "foreground")
                .asClass(SegData.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        segData -> {
                            // An empty foreground is treated as a failed answer from the service,
                            // not as a valid empty cut-out.
                            String foreground = segData.foreground;

                            try
                            {
                                if (foreground == null || TextUtils.isEmpty(foreground))
                                {
                                    // Only a free-token attempt may escalate. Trace: free request
                                    // returns empty, a paid token is fetched, the request is
                                    // repeated with isPaid=true, and if that is also empty the
                                    // else branch below reports an error.
                                    if (!isPaid)
                                    {
                                        getBaiduToken(false, new ApiCallback<String>()
                                        {
                                            @Override
                                            public void onSuccess(String paidAccessToken)
                                            {
                                                performBaiduSegmentation(imagePath, paidAccessToken, callback, true);
                                            }

                                            @Override
                                            public void onError(String error)
                                            {
                                                if (callback != null)
                                                {
                                                    callback.onError("付费版本也失败了: " + error);
                                                    callback.onComplete();
                                                }
                                            }
                                        });
                                    }
                                    else
                                    {
                                        if (callback != null)
                                        {
                                            callback.onError("百度API返回空数据");
                                            callback.onComplete();
                                        }
                                    }
                                    // Stops here so the empty string is never passed to the base64
                                    // decoder.
                                    return;
                                }

                                // A malformed base64 payload or a failed decode throws into the
                                // catch below and is reported as an image processing error.
                                Bitmap resultBitmap = Base64Utils.base64ToImage(foreground);

                                if (callback != null)
                                {
                                    callback.onSuccess(resultBitmap);
                                    callback.onComplete();
                                }
                            }
                            catch (Exception e)
                            {
                                if (callback != null)
                                {
                                    callback.onError("图片处理失败: " + e.getMessage());
                                    callback.onComplete();
                                }
                            }
                        },
                        throwable -> {
                            if (callback != null)
                            {
                                // Transport or parse failures are never retried with a paid token;
                                // only an empty foreground triggers escalation.
                                callback.onError("网络请求失败: " + throwable.getMessage());
                                callback.onComplete();
                            }
                        }
                );
    }

    /**
     * The final local fallback. It does no segmentation and returns the decoded original photo
     * unchanged. It runs on the caller's thread, so a large file is decoded there.
     */
    public void localImageProcessing(String imagePath, ApiCallback<Bitmap> callback)
    {
        try
        {
            if (callback != null)
            {
                callback.onStart();
            }

            Bitmap originalBitmap = BitmapFactory.decodeFile(imagePath);
            // BitmapFactory.decodeFile returns null instead of throwing when the file is missing
            // or not a decodable image, so both cases land in the else branch.
            if (originalBitmap != null)
            {
                if (callback != null)
                {
                    callback.onSuccess(originalBitmap);
                    callback.onComplete();
                }
            }
            else
            {
                if (callback != null)
                {
                    callback.onError("无法加载图片文件");
                    callback.onComplete();
                }
            }
        }
        catch (Exception e)
        {
            if (callback != null)
            {
                callback.onError("本地处理失败: " + e.getMessage());
                callback.onComplete();
            }
        }
    }

    /**
     * Pure delegation; the callback lifecycle is driven entirely by
     * LocalImageProcessingService.processIdPhoto.
     */
    public void localIdPhotoProcessing(String imagePath, PicSize picSize, ApiCallback<Bitmap> callback)
    {
        localProcessingService.processIdPhoto(imagePath, picSize, callback);
    }

    /**
     * Pure delegation to LocalImageProcessingService.processLayoutPhoto, which owns the callback
     * lifecycle.
     */
    public void localLayoutPhotoProcessing(String imagePath, PicSize picSize, ApiCallback<Bitmap> callback)
    {
        localProcessingService.processLayoutPhoto(imagePath, picSize, callback);
    }

    /**
     * Face detection with a compression step first: the image is shrunk, then the same
     * free-then-paid token sequence as segmentation runs against the compressed file. Use
     * performDirectBaiduFaceDetection to skip compression.
     */
    public void baiduFaceDetection(Context context, String imagePath, ApiCallback<NewFaceDetectData> callback)
    {
        Log.d("FallbackService", "开始百度人脸检测备用方案");

        if (callback != null)
        {
            callback.onStart();
        }

        compressImageForBaidu(context, imagePath, new ApiCallback<String>()
        {
            @Override
            public void onSuccess(String compressedImagePath)
            {
                getBaiduToken(true, new ApiCallback<String>()
                {
                    @Override
                    public void onSuccess(String accessToken)
                    {
                        // Uses the compressed file's path, not the original, so every later retry
                        // also sends the smaller upload.
                        performBaiduFaceDetection(compressedImagePath, accessToken, callback, false);
                    }

                    @Override
                    public void onError(String error)
                    {
                        getBaiduToken(false, new ApiCallback<String>()
                        {
                            @Override
                            public void onSuccess(String paidAccessToken)
                            {
                                performBaiduFaceDetection(compressedImagePath, paidAccessToken, callback, true);
                            }

                            @Override
                            public void onError(String paidError)
                            {
                                if (callback != null)
                                {
                                    callback.onError("检测失败: " + paidError);
                                    callback.onComplete();
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public void onError(String error)
            {
                // compressImageForBaidu never calls onComplete, so this branch has to close the
                // outer callback's lifecycle itself.
                Log.d("FallbackService", "百度API图片压缩失败: " + error);
                if (callback != null)
                {
                    callback.onError("图片压缩失败: " + error);
                    callback.onComplete();
                }
            }
        });
    }

    /**
     * Returns a file path to upload through onSuccess, or an error message through onError. Files
     * of 100 KB or less come back as the original path. Larger files go through Luban, and the
     * path of the file it writes is returned.
     */
    private void compressImageForBaidu(Context context, String originalImagePath, ApiCallback<String> callback)
    {
        Log.d("FallbackService", "开始为百度API压缩图片: " + originalImagePath);

        File originalFile = new File(originalImagePath);
        // Without this check the size would read as 0 and the missing file would be passed through
        // as the result.
        if (!originalFile.exists())
        {
            Log.e("FallbackService", "原始图片文件不存在: " + originalImagePath);
            if (callback != null)
            {
                callback.onError("图片文件不存在");
            }
            return;
        }

        long originalSize = originalFile.length();
        Log.d("FallbackService", "原始图片大小: " + formatFileSize(originalSize));

        // inJustDecodeBounds fills only outWidth and outHeight without allocating pixels; the
        // dimensions are used solely for logging.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(originalImagePath, options);
        Log.d("FallbackService", "原始图片尺寸: " + options.outWidth + "x" + options.outHeight);

        // The limit is 100 * 1024 = 102400 bytes. A 80 KB file skips compression and its original
        // path is passed on; a 2 MB file goes to Luban.
        if (originalSize <= 100 * 1024)
        {
            Log.d("FallbackService", "图片小于100KB，跳过压缩直接使用原图");
            if (callback != null)
            {
                callback.onSuccess(originalImagePath);
            }
            return;
        }

        Luban.with(context)
                .load(originalImagePath)
                .ignoreBy(100)
                .setCompressListener(new OnCompressListener()
                {
                    @Override
                    public void onStart()
                    {
                        Log.d("FallbackService", "百度API Luban压缩开始");
                    }

                    @Override
                    public void onSuccess(int index, File compressedFile)
                    {
                        long compressedSize = compressedFile.length();
                        Log.d("FallbackService", "百度API压缩完成: " + compressedFile.getAbsolutePath());
                        Log.d("FallbackService", "压缩后大小: " + formatFileSize(compressedSize));
                        // Compressed size as a percentage of the original. Example: 2,000,000
                        // bytes compressed to 300,000 gives "15.00%". originalSize is above 102400
                        // here, so there is no division by zero.
                        Log.d("FallbackService", "压缩比例: " + String.format("%.2f%%", (double) compressedSize / originalSize * 100));

                        BitmapFactory.Options compressedOptions = new BitmapFactory.Options();
                        compressedOptions.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(compressedFile.getAbsolutePath(), compressedOptions);
                        Log.d("FallbackService", "压缩后尺寸: " + compressedOptions.outWidth + "x" + compressedOptions.outHeight);

                        if (callback != null)
                        {
                            callback.onSuccess(compressedFile.getAbsolutePath());
                        }
                    }

                    @Override
                    public void onError(int index, Throwable e)
                    {
                        Log.e("FallbackService", "百度API图片压缩失败", e);
                        if (callback != null)
                        {
                            callback.onError("图片压缩失败: " + e.getMessage());
                        }
                    }
                }).launch();
    }

    /**
     * Human-readable size for the log lines, formatted with the default locale. Examples: 512
     * gives "512 B", 1536 gives "1.50 KB", 3145728 gives "3.00 MB".
     */
    private String formatFileSize(long bytes)
    {
        if (bytes < 1024)
        {
            return bytes + " B";
        }
        else if (bytes < 1024 * 1024)
        {
            return String.format("%.2f KB", bytes / 1024.0);
        }
        else
        {
            return String.format("%.2f MB", bytes / (1024.0 * 1024.0));
        }
    }

    /**
     * Same token and retry sequence as baiduFaceDetection but sends the image at imagePath as is,
     * with no size reduction.
     */
    public void performDirectBaiduFaceDetection(Context context, String imagePath, ApiCallback<NewFaceDetectData> callback)
    {
        Log.d("FallbackService", "开始百度人脸检测（跳过压缩）");

        if (callback != null)
        {
            callback.onStart();
        }

        getBaiduToken(true, new ApiCallback<String>()
        {
            @Override
            public void onSuccess(String accessToken)
            {
                performBaiduFaceDetection(imagePath, accessToken, callback, false);
            }

            @Override
            public void onError(String error)
            {
                getBaiduToken(false, new ApiCallback<String>()
                {
                    @Override
                    public void onSuccess(String paidAccessToken)
                    {
                        performBaiduFaceDetection(imagePath, paidAccessToken, callback, true);
                    }

                    @Override
                    public void onError(String paidError)
                    {
                        if (callback != null)
                        {
                            callback.onError("人脸检测失败: " + paidError);
                            callback.onComplete();
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends the decoded image to body analysis and converts the body keypoints into a
     * face-detection result. A person_num of -1 is the one failure signal that triggers the
     * paid-token retry.
     */
    private void performBaiduFaceDetection(String imagePath, String accessToken, ApiCallback<NewFaceDetectData> callback, boolean isPaid)
    {
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        // Unlike the segmentation path, an undecodable file is rejected here before any upload.
        if (bitmap == null)
        {
            if (callback != null)
            {
                callback.onError("无法加载图片文件");
                callback.onComplete();
            }
            return;
        }

        String base64Image = Base64Utils.convertBitmapToBase64(bitmap);

        RxHttp.postForm("https://aip.baidubce.com/rest/2.0/image-classify/v1/body_analysis?access_token=" + accessToken)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .add("image", base64Image)
                .asClass(BodyData.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        bodyData -> {
                            // The conversion runs on every response, but its result is used only
                            // in the success branch below.
                            NewFaceDetectData result = convertBodyDataToNewFaceData(bodyData);

                            // Only -1 counts as failure. A count of 0 is delivered through
                            // onSuccess as a result with status false and the error text set by
                            // the converter.
                            if (bodyData.person_num == -1)
                            {
                                if (!isPaid)
                                {
                                    getBaiduToken(false, new ApiCallback<String>()
                                    {
                                        @Override
                                        public void onSuccess(String paidAccessToken)
                                        {
                                            performBaiduFaceDetection(imagePath, paidAccessToken, callback, true);
                                        }

                                        @Override
                                        public void onError(String error)
                                        {
                                            if (callback != null)
                                            {
                                                callback.onError("付费版本也失败了: " + error);
                                                callback.onComplete();
                                            }
                                        }
                                    });
                                }
                                else
                                {
                                    if (callback != null)
                                    {
                                        // Paid attempt also returned -1; with isPaid=true there is
                                        // no further escalation.
                                        callback.onError("付费版本也失败了");
                                        callback.onComplete();
                                    }
                                }
                            }
                            else
                            {
                                if (callback != null)
                                {
                                    callback.onSuccess(result);
                                    callback.onComplete();
                                }
                            }
                        },
                        throwable -> {
                            if (callback != null)
                            {
                                callback.onError("百度人脸检测网络请求失败: " + throwable.getMessage());
                                callback.onComplete();
                            }
                        }
                );
    }

    /**
     * Maps a body-analysis response onto the face-detection model. status is true only for a
     * positive person count, and face_count copies person_num as given, including 0 or -1. At most
     * one face is produced, taken from the first person, and only when that person has body_parts.
     */
    private NewFaceDetectData convertBodyDataToNewFaceData(BodyData bodyData)
    {
        NewFaceDetectData newFaceData = new NewFaceDetectData();

        newFaceData.status = bodyData.person_num > 0;
        newFaceData.face_count = bodyData.person_num;
        newFaceData.model_used = "baidu_body_analysis";
        newFaceData.faces = new ArrayList<>();

        // Requires both a positive count and a non-empty person_info list, so get(0) below cannot
        // go out of range.
        if (bodyData.person_num > 0 && bodyData.person_info != null && !bodyData.person_info.isEmpty())
        {
            BodyData.BodyInfo bodyInfo = bodyData.person_info.get(0);

            if (bodyInfo.body_parts != null)
            {
                NewFaceDetectData.Face newFace = new NewFaceDetectData.Face();
                newFace.rectangle = new NewFaceDetectData.Rectangle();
                newFace.center = new NewFaceDetectData.Center();

                BodyData.BodyPart.PartInfo leftEye = bodyInfo.body_parts.left_eye;
                BodyData.BodyPart.PartInfo rightEye = bodyInfo.body_parts.right_eye;
                BodyData.BodyPart.PartInfo nose = bodyInfo.body_parts.nose;

                // The face box is estimated from the two eyes and the nose. Example: left eye
                // (100,120), right eye (160,120), nose y 150 give eye distance 60, width 150,
                // height 195 and center (130,130). That makes left 55, top 32 (32.5 truncated) and
                // area 29250.
                if (leftEye != null && rightEye != null && nose != null)
                {
                    // abs keeps the width positive even when the keypoints have the left eye to
                    // the right of the right eye.
                    float eyeDistance = Math.abs(rightEye.x - leftEye.x);

                    float faceWidth = eyeDistance * 2.5f;
                    float faceHeight = faceWidth * 1.3f;
                    float centerX = (leftEye.x + rightEye.x) / 2;
                    float centerY = (leftEye.y + rightEye.y + nose.y) / 3;

                    // The (int) casts truncate toward zero, so a box near the image's top or left
                    // edge can come out with a negative left or top.
                    newFace.rectangle.left = (int) (centerX - faceWidth / 2);
                    newFace.rectangle.top = (int) (centerY - faceHeight / 2);
                    newFace.rectangle.width = (int) faceWidth;
                    newFace.rectangle.height = (int) faceHeight;

                    newFace.center.x = centerX;
                    newFace.center.y = centerY;
                    newFace.area = (int) (faceWidth * faceHeight);
                    newFace.confidence = 85.0f;
                    newFace.roll_angle = 0.0f;
                }
                else
                {
                    // When keypoints are missing, a fixed box is used. Its center (200,230) is
                    // left + width/2 and top + height/2, its area 52000 is 200 * 260, and its
                    // confidence is lower than in the estimated case.
                    newFace.rectangle.left = 100;
                    newFace.rectangle.top = 100;
                    newFace.rectangle.width = 200;
                    newFace.rectangle.height = 260;
                    newFace.center.x = 200;
                    newFace.center.y = 230;
                    newFace.area = 52000;
                    newFace.confidence = 70.0f;
                    newFace.roll_angle = 0.0f;
                }

                newFaceData.faces.add(newFace);
            }
        }

        // Only an exact count of 0 gets the no-face message; a count of -1 leaves error unset.
        if (newFaceData.face_count == 0)
        {
            newFaceData.error = "未检测到人脸";
        }

        return newFaceData;
    }

    /**
     * Tries Baidu segmentation first and falls back to returning the decoded original locally. The
     * outer callback sees onSuccess and onComplete from the segmentation branch, or the full
     * lifecycle from localImageProcessing. The wrapper does not pass on segmentation's onStart or
     * its onComplete after an error.
     */
    public void executeFullFallbackChain(Context context, String imagePath, ApiCallback<Bitmap> callback)
    {
        baiduBodySegmentation(context, imagePath, new ApiCallback<Bitmap>()
        {
            @Override
            public void onSuccess(Bitmap result)
            {
                if (callback != null)
                {
                    callback.onSuccess(result);
                    callback.onComplete();
                }
            }

            @Override
            public void onError(String error)
            {
                // Shows a short toast telling the user the local fallback is in use before the
                // final attempt.
                ToastUtils.showShort("使用本地处理作为最终备用...");

                // Passes the caller's own callback, so it receives onStart, the result and
                // onComplete directly from the local path.
                localImageProcessing(imagePath, callback);
            }
        });
    }

}
