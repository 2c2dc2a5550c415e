/*
 * Runs face detection on one image path and reports through DetectBack whether the photo may be
 * used. startWithFallback compresses the file with Luban and uses the original file if compression
 * fails. doDetect then calls FaceDetectionService while a loading dialog is shown. The result is
 * checked for a valid first face rectangle and then for size, aspect ratio and distance from the
 * edges. A quality warning opens a dialog, where 是 leads to onFail with an empty message and 否
 * leads to onSuccess. detectBack is stored on the instance at start, so starting again replaces
 * the listener for a detection that is still running.
 */
package com.galvavo.camera.service.mgr;

import android.app.Activity;
import android.text.TextUtils;

import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.galvavo.camera.model.NewFaceDetectData;
import com.galvavo.camera.service.FaceDetectionService;
import com.galvavo.camera.service.callback.ApiCallback;
import com.galvavo.camera.v2.util.ToastUtil;

import java.io.File;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * 人脸检测管理器
 */
public class FaceDetectManager {


    private DetectBack detectBack;
    /**
     * Created in onStart of each detection and dismissed in onSuccess or onError; it stays null
     * until the first detection starts.
     */
    QMUITipDialog tipDialog;
    private Activity context;
    private final String filePath;

    public FaceDetectManager(Activity context, String filePath) {
        this.context = context;
        this.filePath = filePath;
    }

    /**
     * 人脸检测，支持兜底方案
     *
     */
    public void startWithFallback(final DetectBack detectBack) {
        this.detectBack = detectBack;


        // A null or empty path fails at once, with no compression and no network call.
        if (TextUtils.isEmpty(filePath)) {
            if (detectBack != null) {
                detectBack.onFail("图片路径为空");
            }
            return;
        }

        // 使用 Luban 压缩图片
        Luban.with(context)
                .load(filePath)
                .ignoreBy(100) // 只压缩大于100KB的图片
                .setCompressListener(new OnCompressListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(int index, File file) {
                        // The compressed file is what gets detected, but on success imgPath is the
                        // original filePath unless the service returns its own image_path.
                        doDetect(file);
                    }

                    @Override
                    public void onError(int index, Throwable e) {
                        // A compression error still runs detection, on the uncompressed original.
                        doDetect(new File(filePath));
                    }
                }).launch();
    }


    /**
     * 执行人脸检测（主方案）
     */
    private void doDetect(File imageFile) {
        // onStart builds the loading dialog from context, so this must run while the Activity can
        // still show dialogs.
        FaceDetectionService.getInstance().detectFaceWithNewApi(imageFile.getAbsolutePath(), "mtcnn", new ApiCallback<NewFaceDetectData>() {
            @Override
            public void onStart() {
                QMUITipDialog.Builder builder = new QMUITipDialog.Builder(context);
                tipDialog = builder
                        .setTipWord("人脸检测中...")
                        .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                        .create();
                tipDialog.show();

            }

            @Override
            public void onSuccess(NewFaceDetectData result) {
                if (tipDialog != null) {
                    tipDialog.dismiss();
                }
                String imgPath;
                // When the service returns image_path, it replaces the local path for later steps.
                if (result.image_path != null) {
                    imgPath = result.image_path;
                } else {
                    imgPath = filePath;
                }
                handleFaceDetectResult(result, imgPath);
            }

            @Override
            public void onError(String error) {
                if (tipDialog != null) {
                    tipDialog.dismiss();
                }
                if (detectBack != null) {
                    detectBack.onFail(error);
                }

            }
        });
    }

    /**
     * 处理人脸检测结果
     */
    private void handleFaceDetectResult(NewFaceDetectData detectData, String imgPath) {
        // isValid and getFirstFaceRectangle decide whether a face exists. Only the first rectangle
        // goes through the quality checks.
        if (detectData.isValid()) {
            NewFaceDetectData.Rectangle boundingBox = detectData.getFirstFaceRectangle();
            if (boundingBox == null || !boundingBox.isValid()) {
                ToastUtil.showToast(context, "人脸区域无效");
                if (detectBack != null) {
                    detectBack.onFail("人脸区域无效");
                }
                return;
            }

            // An empty message means all the quality checks passed.
            String message = validateFaceQuality(boundingBox);

            if (TextUtils.isEmpty(message)) {
                if (detectBack != null) {
                    detectBack.onSuccess(imgPath);
                }
            } else {
                // 是 ends with onFail and an empty message; 否 accepts the image despite the warning
                // and calls onSuccess with imgPath.
                new QMUIDialog.MessageDialogBuilder(context)
                        .addAction("是", new QMUIDialogAction.ActionListener() {
                            @Override
                            public void onClick(QMUIDialog dialog, int index) {
                                dialog.dismiss();
                                if (detectBack != null) {
                                    detectBack.onFail("");
                                }
                            }
                        })
                        .addAction("否", new QMUIDialogAction.ActionListener() {
                            @Override
                            public void onClick(QMUIDialog dialog, int index) {
                                dialog.dismiss();
                                if (detectBack != null) {
                                    detectBack.onSuccess(imgPath);
                                }
                            }
                        })
                        .setMessage(message + "是否继续重新操作?")
                        .create()
                        .show();
            }
        } else {
            ToastUtil.showToast(context, "没有检测到人脸");
            if (detectBack != null) {
                detectBack.onFail("没有检测到人脸");
            }
        }
    }

    /**
     * 验证人脸质量
     */
    private String validateFaceQuality(NewFaceDetectData.Rectangle boundingBox) {
        // Checks run in order and the first failure is returned: either side under 100 pixels, a
        // width-to-height ratio outside 0.5 to 1.2, or left or top under 50. Example: a 120x200
        // box gives a ratio of 0.6 and passes that test, while a 260x200 box gives 1.3 and fails
        // it. The right and bottom margins are not checked.
        int width = boundingBox.width;
        int height = boundingBox.height;

        if (width < 100 || height < 100) {
            // 人脸区域过小
            return "人脸区域过小，建议靠近拍摄";
        }
        double aspectRatio = (double) width / height;
        if (aspectRatio < 0.5 || aspectRatio > 1.2) {
            // 人脸比例不正常
            return "人脸比例异常，请调整拍摄角度";
        }
        if (boundingBox.left < 50 || boundingBox.top < 50) {
            // 人脸太靠近边缘
            return "人脸过于靠近边缘，请调整拍摄位置";
        }
        return "";
    }


    /**
     * 人脸检测回调接口
     */
    public interface DetectBack {
        /**
         * imgPath is either the service's returned image_path or the original filePath, never the
         * compressed file.
         */
        void onSuccess(String imgPath);


        /**
         * An empty message comes from the user answering 是 to a quality warning; other failures
         * carry a reason.
         */
        void onFail(String message);
    }
}
