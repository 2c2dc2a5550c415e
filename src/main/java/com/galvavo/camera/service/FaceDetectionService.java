/*
 * Runs face detection on an image file and reports through an ApiCallback. detectFace compresses
 * the image first and falls back to the original file if compression fails. Both paths end in
 * detectFaceWithNewApi, which posts the file as a multipart form and delivers results on the main
 * thread. The shared instance holds no state.
 */
package com.galvavo.camera.service;

import android.content.Context;

import com.galvavo.camera.model.NewFaceDetectData;
import com.galvavo.camera.service.callback.ApiCallback;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.io.File;

import rxhttp.RxHttp;
import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * 人脸检测服务
 */
public class FaceDetectionService {
    private static FaceDetectionService instance;

    private FaceDetectionService() {
    }

    public static FaceDetectionService getInstance() {
        if (instance == null) {
            synchronized (FaceDetectionService.class) {
                if (instance == null) {
                    instance = new FaceDetectionService();
                }
            }
        }
        return instance;
    }

    /**
     * 人脸检测：先压缩图片（100KB以内不压缩），再调用检测接口
     */
    public void detectFace(Context context, String imagePath, ApiCallback<NewFaceDetectData> callback) {
        Luban.with(context)
                .load(imagePath)
                .ignoreBy(100)
                .setCompressListener(new OnCompressListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(int index, File file) {
                        // Detection runs on the compressed copy, not on the caller's file.
                        performDirectFaceDetection(file.getAbsolutePath(), callback);
                    }

                    @Override
                    public void onError(int index, Throwable e) {
                        // A compression failure is not reported, and detection still runs on the
                        // original image.
                        performDirectFaceDetection(imagePath, callback);
                    }
                }).launch();
    }

    /**
     * 使用默认模型直接检测（不压缩）
     */
    public void performDirectFaceDetection(String imagePath, ApiCallback<NewFaceDetectData> callback) {
        // The model comes from a freshly built default IdPhotoConfig.
        detectFaceWithNewApi(imagePath, new IdPhotoService.IdPhotoConfig().faceDetectModel, callback);
    }

    /**
     * 调用人脸检测接口。接口返回成功时回调数据（即使没有人脸，由调用方判断face_count）
     */
    public void detectFaceWithNewApi(String imagePath, String model, ApiCallback<NewFaceDetectData> callback) {
        // Called on the caller's thread before the request, so the callback order is onStart, then
        // onSuccess or onError, then onComplete.
        callback.onStart();
        RxHttp.postForm("https://api.idphoto.example/photo/face_detect")
                .addHeader("token", "YOUR_API_TOKEN")
                .addFile("input_image", new File(imagePath))
                .add("face_detect_model", model)
                .asClass(NewFaceDetectData.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> {
                    // A false status is a failure reported by the service, and its msg is used, or
                    // a default text when msg is null.
                    if (data.status) {
                        callback.onSuccess(data);
                    } else {
                        callback.onError(data.msg != null ? data.msg : "人脸检测失败");
                    }
                    // Runs after either branch, so callers can end a loading state in one place.
                    callback.onComplete();
                }, throwable -> {
                    // A throwable without a message yields text ending in "null".
                    callback.onError("网络请求失败: " + throwable.getMessage());
                    callback.onComplete();
                });
    }
}
