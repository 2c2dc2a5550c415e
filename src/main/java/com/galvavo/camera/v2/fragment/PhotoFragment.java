/*
 * Builds the photo home screen: navigation tiles, a banner ad, a three-column grid of up to twelve
 * popular sizes, and a custom-size button. Picking a grid size or confirming a custom size stores
 * it in selectSize and opens a bottom sheet offering album or camera. Each of those two paths
 * checks its runtime permission first, explaining through a dialog before asking the system, with
 * the answer arriving in onRequestPermissionsResult. The picked or captured image path then goes
 * through FaceDetectManager, and on success openPreview starts PicturePreviewActivity with that
 * path and the stored size.
 */
package com.galvavo.camera.v2.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.blankj.utilcode.util.ToastUtils;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.galvavo.camera.Const;
import com.galvavo.camera.PicturePreviewActivity;
import com.galvavo.camera.R;
import com.galvavo.camera.ad.AdSdk;
import com.galvavo.camera.dialog.CustomSizeDialog;
import com.galvavo.camera.model.PicSize;
import com.galvavo.camera.service.mgr.FaceDetectManager;
import com.galvavo.camera.utils.GlideEngine;
import com.galvavo.camera.v2.GuideActivity;
import com.galvavo.camera.v2.SpecListActivity;
import com.galvavo.camera.v2.adapter.PopularSpecAdapter;
import com.galvavo.camera.v2.base.BaseFragment;
import com.galvavo.camera.v2.fragment.fav.SizeListFragment;
import com.galvavo.camera.v2.fragment.fav.TakePhotoSkillsFragment;
import com.galvavo.camera.v2.util.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PhotoFragment extends BaseFragment {

    /**
     * Request codes that tell apart the replies routed to onRequestPermissionsResult and
     * onActivityResult, so the three values must stay distinct.
     */
    private static final int REQUEST_CAMERA_PERMISSION_FRAGMENT = 201;
    private static final int REQUEST_STORAGE_PERMISSION_FRAGMENT = 202;
    private static final int REQUEST_SYSTEM_CAMERA = 203;

    /**
     * Read only by onActivityResult; while it is null a successful camera result is ignored there.
     */
    private Uri currentPhotoUri;

    /**
     * Size chosen from the popular grid or the custom-size dialog, sent as the SIZE extra by
     * openPreview. It stays null until the first choice, and both choice paths set it before
     * opening the sheet.
     */
    private PicSize selectSize = null;
    
    // 推荐流行规格相关
    private RecyclerView rvPopularSpecs;
    private PopularSpecAdapter popularSpecAdapter;

    @Override
    protected View onCreateView() {
        // Inflating with a null parent means layout parameters declared on the root element are
        // not applied at this point.
        FrameLayout frameLayout = (FrameLayout) LayoutInflater.from(getActivity()).inflate(R.layout.fragment_photo, null);
        ButterKnife.bind(this, frameLayout);
        
        LinearLayout linearLayout = frameLayout.findViewById(R.id.content);
        frameLayout.findViewById(R.id.top1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pushes the size list through BaseFragment's startFragment, so it stays inside
                // this fragment's navigation stack rather than starting an activity.
                startFragment(SizeListFragment.newInstance(0));
            }
        });
        frameLayout.findViewById(R.id.top2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SpecListActivity.class);
                // The section title handler below starts the same activity without this extra, so
                // there the receiver gets whatever default it reads for a missing ENTER_TYPE.
                intent.putExtra("ENTER_TYPE", 0);
                startActivity(intent);
            }
        });
        
        // 处理Banner广告
        FrameLayout bannerContainer = frameLayout.findViewById(R.id.ad_container);
        // The banner is requested each time this view is created, so recreating the view asks for
        // a new ad.
        AdSdk.getInstance().showBanner(getActivity(), bannerContainer);

        frameLayout.findViewById(R.id.top3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFragment(new TakePhotoSkillsFragment());
            }
        });
        //点击标题进入规格列表
        frameLayout.findViewById(R.id.section_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               Intent intent = new Intent(getActivity(), SpecListActivity.class);
                startActivity(intent);
            }
        });
        
        // 初始化推荐流行规格RecyclerView
        initPopularSpecsRecyclerView(frameLayout);
        frameLayout.findViewById(R.id.btn_custom_size).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCustomSizeDialog();
            }
        });
        //点击Banner进入指导页
        frameLayout.findViewById(R.id.banner).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), GuideActivity.class);
                startActivity(intent);
            }
        });


        // The view is returned only after every listener and the popular grid are set up.
        return frameLayout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    
    }
    /**
     * Shows a bottom sheet with album and camera buttons; the views are looked up on the sheet
     * after addContentView has attached the layout. Only the close indicator dismisses the sheet;
     * the two choice buttons leave it open while the album or camera flow runs.
     */
    private void showChoiceDialog() {
        QMUIBottomSheet bottomSheet = new QMUIBottomSheet(getContext());
        bottomSheet.addContentView(R.layout.custom_dialog_layout);
        bottomSheet.show();

        bottomSheet.findViewById(R.id.close_indicator).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheet.dismiss();
            }
        });
        bottomSheet.findViewById(R.id.btn_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAlbum();
            }
        });

        bottomSheet.findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCamera();
            }
        });
    }

    /**
     * The path goes under PICK_IMG and the current selectSize under SIZE; putExtra accepts the
     * size only because PicSize is Serializable or Parcelable, and a null size is passed as is.
     */
    public void openPreview(String pickImg){
        Intent intent = new Intent(getActivity(), PicturePreviewActivity.class);
        intent.putExtra("PICK_IMG",pickImg);
        intent.putExtra("SIZE",selectSize);
        startActivity(intent);
    }


    private void openCamera() {
        // With the camera permission already granted capture starts at once; otherwise an
        // explanatory dialog is shown first, and its cancel action only closes it.
        int cameraPermission = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA);
        if (cameraPermission == PackageManager.PERMISSION_GRANTED) {
            startCameraActivity();
        } else {
            new QMUIDialog.MessageDialogBuilder(getActivity())
                    .setMessage("此功能需要相机权限拍照,是否允许获取相机权限?")
                    .addAction(new QMUIDialogAction("取消", new QMUIDialogAction.ActionListener() {
                        @Override
                        public void onClick(QMUIDialog qmuiDialog, int i) {
                            qmuiDialog.dismiss();
                        }
                    }))
                    .addAction(new QMUIDialogAction("确定", new QMUIDialogAction.ActionListener() {
                        @Override
                        public void onClick(QMUIDialog qmuiDialog, int i) {
                            qmuiDialog.dismiss();
                            // Calls a method that checks again before asking the system, because
                            // the permission may have changed while the dialog was open.
                            checkAndRequestCameraPermission();
                        }
                    }))
                    .create()
                    .show();
        }
    }

    private void checkAndRequestCameraPermission() {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCameraActivity();
        } else {
            // The system's answer comes back to onRequestPermissionsResult under the camera
            // request code, which starts capture on a grant.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION_FRAGMENT);
        }
    }

    /**
     * Shared entry for capture, used both by the direct path and by the permission-result path.
     */
    private void startCameraActivity() {
        startSystemCamera();
    }

    /**
     * 启动系统相机进行拍摄
     * 使用PictureSelector的相机功能
     */
    private void startSystemCamera() {
        // 使用 PictureSelector 打开相机
        PictureSelector.create(getContext())
                .openCamera(SelectMimeType.ofImage())
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        // 获取拍摄的图片路径
                        String imgPath = result.get(0).getRealPath();
                        // Face detection runs on the captured file; success opens the preview with
                        // the path it reports, and failure shows its message unless that message
                        // is empty, in which case nothing is shown.
                        new FaceDetectManager(getActivity(),imgPath).startWithFallback(new FaceDetectManager.DetectBack() {
                            @Override
                            public void onSuccess(String originPath) {
                                    openPreview(originPath);
                            }

                            @Override
                            public void onFail(String msg) {
                                if (!TextUtils.isEmpty(msg)){
                                    ToastUtil.showToast(getActivity(),msg);
                                }
                            }
                        });
                    }

                    @Override
                    public void onCancel() {
                        // 用户取消了拍摄
                    }
                });
    }

    /**
     * 创建图片文件
     * @return 图片文件
     * @throws IOException 创建失败异常
     */
    private File createImageFile() throws IOException {
        // 创建图片文件名
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // The name has the form JPEG_ followed by the yyyyMMdd_HHmmss time and an underscore, and
        // createTempFile then adds random characters and the .jpg suffix, so two photos in the
        // same second still get different files.
        String imageFileName = "JPEG_" + timeStamp + "_";
        // getExternalFilesDir can return null when external storage is unavailable, in which case
        // createTempFile falls back to the default temporary directory.
        File storageDir = requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
    }

    /**
     * 处理系统相机返回的结果
     * @param requestCode 请求码
     * @param resultCode 结果码
     * @param data 返回的数据
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for the system camera request is handled; the returned Intent
        // is ignored and the image location is taken from currentPhotoUri.
        if (requestCode == REQUEST_SYSTEM_CAMERA && resultCode == Activity.RESULT_OK) {
            // 拍照成功
            if (currentPhotoUri != null) {
                // A null path means neither lookup in getRealPathFromUri found an existing file,
                // and the user sees a failure toast.
                String imagePath = getRealPathFromUri(currentPhotoUri);
                if (imagePath != null) {
                    performFaceDetection(imagePath);
                } else {
                    ToastUtil.showToast(getActivity(), "获取图片路径失败");
                }
            }
        }
    }

    /**
     * 从Uri获取真实的文件路径
     * @param uri 文件Uri
     * @return 真实的文件路径
     */
    private String getRealPathFromUri(Uri uri) {
        // Tries two strategies and returns null when neither finds an existing file; any exception
        // is logged and also yields null.
        try {
            // 对于使用FileProvider生成的Uri，需要特殊处理
            String uriString = uri.toString();
            // For example a URI ending in external_files/Pictures/JPEG_x.jpg keeps only JPEG_x.jpg
            // and looks for it directly in the app's Pictures directory, so any subfolder in the
            // URI is dropped.
            if (uriString.contains("external_files")) {
                // 这是FileProvider的external-files-path类型
                String fileName = uriString.substring(uriString.lastIndexOf("/") + 1);
                File photoFile = new File(requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName);
                if (photoFile.exists()) {
                    return photoFile.getAbsolutePath();
                }
            }
            
            // 尝试其他方法
            String path = uri.getPath();
            if (path != null) {
                File file = new File(path);
                if (file.exists()) {
                    return path;
                }
            }
            
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 执行人脸检测
     * @param imagePath 图片路径
     */
    private void performFaceDetection(String imagePath) {
        // Same detection callbacks as the album and capture paths: success opens the preview, and
        // a non-empty failure message is shown as a toast.
        new FaceDetectManager(getActivity(),imagePath).startWithFallback(new FaceDetectManager.DetectBack() {
            @Override
            public void onSuccess(String originPath) {
                openPreview(originPath);
            }

            @Override
            public void onFail(String msg) {
                if (!TextUtils.isEmpty(msg)){
                    ToastUtil.showToast(getActivity(),msg);
                }
            }
        });
    }

    private void openAlbum() {
    
        // The permission checked depends on the Android version, and the prompt below is chosen by
        // the same version test so its wording matches the permission asked for.
        String requestRealPermission = getStoragePermission();
        int storagePermission = ContextCompat.checkSelfPermission(requireContext(), requestRealPermission);
        if (storagePermission == PackageManager.PERMISSION_GRANTED) {
            openGallery();
        } else {
            String prompt;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                prompt = "选择图片需要获取您存储权限是否允许？";
            else
                prompt = "选择图片需要获取您的读取相册权限是否允许？";
            new QMUIDialog.MessageDialogBuilder(getActivity())
                    .setMessage(prompt)
                    .addAction(new QMUIDialogAction("不允许", new QMUIDialogAction.ActionListener() {
                        @Override
                        public void onClick(QMUIDialog qmuiDialog, int i) {
                            qmuiDialog.dismiss();
                        }
                    }))
                    .addAction(new QMUIDialogAction("允许", new QMUIDialogAction.ActionListener() {
                        @Override
                        public void onClick(QMUIDialog qmuiDialog, int i) {
                            qmuiDialog.dismiss();
                            // The system's answer arrives in onRequestPermissionsResult under the
                            // storage request code, which opens the gallery on a grant.
                            requestStoragePermission();
                        }
                    }))
                    .create()
                    .show();
        }
    }
    
    /**
     * 获取存储权限字符串
     * @return 权限字符串
     */
    private String getStoragePermission() {
        // From Android 13 image reads use READ_MEDIA_IMAGES instead of READ_EXTERNAL_STORAGE, so
        // asking for the old permission there would not cover the picker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return Manifest.permission.READ_MEDIA_IMAGES;
        } else {
            return Manifest.permission.READ_EXTERNAL_STORAGE;
        }
    }

    private void requestStoragePermission() {
        String requestRealPermission = getStoragePermission();
        requestPermissions(new String[]{requestRealPermission}, REQUEST_STORAGE_PERMISSION_FRAGMENT);
    }
    private void openGallery() {
        // The selector is tied to this fragment, shows images only without a camera tile, allows
        // one pick, and loads thumbnails through the Glide engine.
        PictureSelector.create(this)
                .openGallery(SelectMimeType.ofImage())
                .isDisplayCamera(false)
                .setMaxSelectNum(1)
                .setImageEngine(GlideEngine.Companion.createGlideEngine())
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        // With at most one selection allowed, the first entry is the chosen image.
                        String imgPath = result.get(0).getRealPath();
                        new FaceDetectManager(getActivity(),imgPath).startWithFallback(new FaceDetectManager.DetectBack() {
                            @Override
                            public void onSuccess(String originPath) {
                                openPreview(originPath);
                            }

                            @Override
                            public void onFail(String msg) {
                                if (!TextUtils.isEmpty(msg)){
                                    ToastUtil.showToast(getActivity(),msg);
                                }
                            }
                        });
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is read because each request asks for a single permission;
        // an empty result array counts as a denial, and unknown codes are ignored.
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION_FRAGMENT:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCameraActivity();
                } else {
                    ToastUtils.showLong("请打开相机权限");
                }
                break;
            case REQUEST_STORAGE_PERMISSION_FRAGMENT:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openGallery();
                } else {
                    ToastUtils.showLong("请允许获取相关授权");
                }
                break;
        }
    }

    /**
     * 初始化推荐流行规格RecyclerView
     * @param frameLayout 根布局
     */
    private void initPopularSpecsRecyclerView(FrameLayout frameLayout) {
        // The view is looked up in the root layout passed in, since this runs before onCreateView
        // returns that layout.
        rvPopularSpecs = frameLayout.findViewById(R.id.rv_popular_specs);
        
        // 从Const.allPicList中获取前12个元素，如果不足12个则使用所有元素
        List<PicSize> popularSpecs = new ArrayList<>();
        // The grid takes the first twelve global sizes, or all of them when fewer exist; for 30
        // sizes it shows 12, for 5 it shows 5, and an empty list gives an empty grid.
        int maxItems = Math.min(12, Const.allPicList.size());
        for (int i = 0; i < maxItems; i++) {
            // Entries are added to a new list, so the adapter's list size is fixed here while the
            // PicSize objects themselves are shared with Const.allPicList.
            popularSpecs.add(Const.allPicList.get(i));
        }
        
        // 设置3列的GridLayoutManager
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
        rvPopularSpecs.setLayoutManager(layoutManager);
        
        // 创建适配器
        popularSpecAdapter = new PopularSpecAdapter(getContext(), popularSpecs);
        popularSpecAdapter.setOnSpecClickListener(new PopularSpecAdapter.OnSpecClickListener() {
            @Override
            public void onSpecClick(PicSize picSize) {
                // 点击规格时直接设置大小并显示选择对话框
                selectSize = picSize;
                showChoiceDialog();
            }
        });
        
        // 设置适配器
        rvPopularSpecs.setAdapter(popularSpecAdapter);
    }

    /**
     * 显示自定义尺寸对话框
     */
    private void showCustomSizeDialog() {
        // A confirmed custom size replaces selectSize and opens the same album-or-camera sheet;
        // cancelling leaves any earlier selection unchanged.
        CustomSizeDialog dialog = new CustomSizeDialog(getActivity());
        dialog.setOnCustomSizeListener(new CustomSizeDialog.OnCustomSizeListener() {
            @Override
            public void onCustomSizeConfirmed(PicSize customSize) {
                // 确认自定义尺寸后，显示选择对话框
                selectSize = customSize;
                showChoiceDialog();
            }
            
            @Override
            public void onCustomSizeCancelled() {
                // 取消自定义尺寸
            }
        });
        dialog.show();
    }
}
