/*
 * Lists every size in Const.allPicList as a two-column grid, where each item offers to pick an
 * image from the gallery or take one with the camera. Both paths first store the chosen PicSize in
 * selectSize, then explain the needed runtime permission in a QMUIDialog and request it through
 * ActivityCompat, resuming in onRequestPermissionsResult once it is granted. The image path is
 * passed to FaceDetectManager.startWithFallback, and on success openPreview starts
 * PicturePreviewActivity with that path and selectSize. SpecAdapter calls back into the activity
 * through its item view's context, so it only works while hosted by SpecListActivity.
 */
package com.galvavo.camera.v2;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ToastUtils;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.galvavo.camera.Const;
import com.galvavo.camera.PicturePreviewActivity;
import com.galvavo.camera.R;
import com.galvavo.camera.model.PicSize;
import com.galvavo.camera.service.mgr.FaceDetectManager;
import com.galvavo.camera.utils.GlideEngine;
import com.galvavo.camera.v2.util.ToastUtil;
import com.galvavo.camera.view.HomeItemView;

import java.util.ArrayList;
import java.util.List;

public class SpecListActivity extends AppCompatActivity {

    /**
     * Intent extra key read in onCreate; callers put an int here, and if the extra is missing,
     * enterType stays -1.
     */
    public static final String ENTER_TYPE = "ENTER_TYPE";

    /**
     * 进入此页的类型
     */
    private int enterType = -1;

    private QMUITopBar topBar;

    /**
     * These request codes let onRequestPermissionsResult tell a camera grant (101) from a storage
     * grant (102), so the two values must stay distinct.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 101;
    private static final int REQUEST_STORAGE_PERMISSION = 102;

    private RecyclerView rvList;
    /**
     * Size from the last tapped grid item; it is set before any permission prompt so that it
     * survives the asynchronous grant and reaches the preview.
     */
    private PicSize selectSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spec);
        initTopBar();
        initList();
        enterType = getIntent().getIntExtra(ENTER_TYPE, -1);
    }

    public int getEnterType() {
        return enterType;
    }

    private void initList() {
        rvList = findViewById(R.id.rv_list);
        // Two cells per row, each one a HomeItemView bound by SpecAdapter.
        rvList.setLayoutManager(new GridLayoutManager(this, 2));
        rvList.setAdapter(new SpecAdapter());
    }

    private void initTopBar() {
        topBar = findViewById(R.id.top_bar);
        topBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        topBar.setTitle("所有规格（基于300dpi）");
    }

    /**
     * Sends the processed image path under PICK_IMG and the selected PicSize under SIZE;
     * selectSize must already have been set by openAlbum or openCamera, or SIZE carries null.
     */
    public void openPreview(String imgPath){
        Intent intent = new Intent(this, PicturePreviewActivity.class);
        intent.putExtra("PICK_IMG", imgPath);
        intent.putExtra("SIZE", selectSize);
        startActivity(intent);
    }

    /**
     * Stores the size first, then opens the camera at once if permission is already granted;
     * otherwise it shows an explanation and requests the permission only if the user confirms.
     */
    private void openCamera(PicSize item) {
        selectSize = item;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            // 如果已经授权，直接开启相机
            startCameraActivity();
        } else {
            new QMUIDialog.MessageDialogBuilder(this)
                    .setMessage("此功能需要相机权限拍照,是否允许获取相机权限?")
                    .addAction(new QMUIDialogAction("取消", new QMUIDialogAction.ActionListener() {
                        @Override
                        public void onClick(QMUIDialog dialog, int index) {
                            dialog.dismiss();
                        }
                    }))
                    .addAction(new QMUIDialogAction("确定", new QMUIDialogAction.ActionListener() {
                        @Override
                        public void onClick(QMUIDialog dialog, int index) {
                            dialog.dismiss();
                            // checkAndRequestCameraPermission opens the camera if permission is
                            // granted by now, or raises the system prompt, whose answer returns
                            // under REQUEST_CAMERA_PERMISSION.
                            checkAndRequestCameraPermission();
                        }
                    }))
                    .create()
                    .show();
        }
    }

    private void checkAndRequestCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            // 如果已经授权，直接开启相机
            startCameraActivity();
        } else {
            // 如果未授权，请求权限
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    REQUEST_CAMERA_PERMISSION);
        }
    }

    private void startCameraActivity() {
        // The callback gets the captured media list, and the real path of its first entry is sent
        // through face detection.
        PictureSelector.create(this)
                .openCamera(SelectMimeType.ofImage())
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        String picPath = result.get(0).getRealPath();
                        FaceDetectManager faceDetectManager = new FaceDetectManager(SpecListActivity.this, picPath);
                        // Face detection reports either a processed path, which is opened with
                        // selectSize, or a message; an empty or null message produces no toast.
                        faceDetectManager.startWithFallback(new FaceDetectManager.DetectBack() {
                            @Override
                            public void onSuccess(String picPath) {
                                openPreview(picPath);
                            }

                            @Override
                            public void onFail(String msg) {
                                if (!TextUtils.isEmpty(msg)){
                                    ToastUtil.showToast(SpecListActivity.this, msg);
                                }
                            }

                        });
                    }

                    // Cancelling does nothing, so the user stays on the list.
                    @Override
                    public void onCancel() {

                    }
                });
    }

    private void openAlbum(PicSize item){
        selectSize = item;
        chooseImage();
    }

    private void chooseImage(){
        // The permission checked depends on the API level, so users who have already granted it
        // skip the dialog and go straight to the gallery.
        if (ContextCompat.checkSelfPermission(SpecListActivity.this, getStoragePermission()) == PackageManager.PERMISSION_GRANTED) {
            openGallery();
            return;
        }
        String msg = null;
        // The explanation text changes with the API level so that it matches the permission
        // getStoragePermission will request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            msg = "选择图片需要获取您存储权限是否允许？";
        }else {
            msg = "选择图片需要获取您的读取相册权限是否允许？";
        }

        new QMUIDialog.MessageDialogBuilder(SpecListActivity.this)
                .setMessage(msg)
                .addAction(new QMUIDialogAction("不允许", new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        dialog.dismiss();
                    }
                }))
                .addAction(new QMUIDialogAction("允许", new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        dialog.dismiss();
                        requestStoragePermission();
                    }
                }))
                .create()
                .show();
    }

    /**
     * From Android 13 (TIRAMISU, API 33), images need READ_MEDIA_IMAGES instead of
     * READ_EXTERNAL_STORAGE, which is still used below that level.
     */
    private String getStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return Manifest.permission.READ_MEDIA_IMAGES;
        } else {
            return Manifest.permission.READ_EXTERNAL_STORAGE;
        }
    }

    /**
     * Requests the same permission that chooseImage checked; on a grant,
     * onRequestPermissionsResult calls openGallery under REQUEST_STORAGE_PERMISSION.
     */
    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(
                this,
                new String[]{getStoragePermission()},
                REQUEST_STORAGE_PERMISSION
        );
    }
    private void openGallery() {
        // A single-image picker with no camera tile, with thumbnails loaded through Glide; its
        // result goes through face detection exactly as the camera path does.
        PictureSelector.create(this)
                .openGallery(SelectMimeType.ofImage())
                .setMaxSelectNum(1)
                .isDisplayCamera(false)
                .setImageEngine(GlideEngine.Companion.createGlideEngine())
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        String picPath = result.get(0).getRealPath();
                        FaceDetectManager faceDetectManager = new FaceDetectManager(SpecListActivity.this, picPath);
                        faceDetectManager.startWithFallback(new FaceDetectManager.DetectBack() {
                            @Override
                            public void onSuccess(String picPath) {
                                openPreview(picPath);
                            }

                            @Override
                            public void onFail(String msg) {
                                if (!TextUtils.isEmpty(msg)){
                                    ToastUtil.showToast(SpecListActivity.this, msg);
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
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // Each request asks for one permission, so only the first result is read; an empty
            // result array counts as a denial and shows a toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限被授予，开启相机
                startCameraActivity();
            } else {
                // 权限被拒绝，提示用户
                ToastUtils.showLong("请打开相机权限");
            }
        }else if (requestCode == REQUEST_STORAGE_PERMISSION){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                openGallery();
            }else {
                ToastUtils.showLong("请允许获取相关授权");
            }
        }
    }

    public static class SpecAdapter extends RecyclerView.Adapter<SpecAdapter.SpecHolder> {

        /**
         * Uses the static Const.allPicList as it is, so the grid shows each entry of that list in
         * the list's order.
         */
        private List<PicSize> sizes = Const.allPicList;

        @NonNull
        @Override
        public SpecHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each cell is a new HomeItemView, and SpecHolder casts its view back to that type, so
            // it only accepts a HomeItemView.
            return new SpecHolder(new HomeItemView(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(@NonNull SpecHolder holder, int position) {
            PicSize item = sizes.get(position);
            holder.initView(item);
        }

        @Override
        public int getItemCount() {
            return sizes.size();
        }


        public static class SpecHolder extends RecyclerView.ViewHolder {

            private HomeItemView itemView;

            public SpecHolder(@NonNull View itemView) {
                super(itemView);
                this.itemView = (HomeItemView) itemView;
            }

            public void initView(PicSize item) {
                // Two listeners are given to setItemData: the first opens the album and the second
                // opens the camera, both for this item's size. Each dismisses the dialog only if
                // it is non-null, and each casts the view's context to SpecListActivity, so the
                // view must be created with that activity as its context.
                itemView.setItemData(item, (dialog, index) -> {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    ((SpecListActivity)itemView.getContext()).openAlbum(item);
                }, (dialog, index) -> {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    ((SpecListActivity)itemView.getContext()).openCamera(item);
                });
            }

        }
    }

}
