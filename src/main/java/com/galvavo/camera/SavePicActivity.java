/*
 * Shows the edited photo in a two-tab pager and saves or shares the picture for the selected tab:
 * position 0 is the single electronic photo and position 1 is the print layout. Saving waits for a
 * reward ad and then asks the tab's fragment to save its own image. If that fails or no fragment
 * is found, the activity renders a bitmap itself into destBitmap and writes it to the album with
 * saveFile. For the layout tab, a photo from IdPhotoManager is tried first, then a local center
 * crop to the spec size that is tiled eight times. Sharing writes the tab's bitmap to a cache file
 * and sends it through a chooser.
 */
package com.galvavo.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.ImageUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton;
import com.qmuiteam.qmui.widget.tab.QMUITabBuilder;
import com.qmuiteam.qmui.widget.tab.QMUITabIndicator;
import com.qmuiteam.qmui.widget.tab.QMUITabSegment;
import com.galvavo.camera.ad.AdSdk;
import com.galvavo.camera.model.PicSize;
import com.galvavo.camera.service.callback.ApiCallback;
import com.galvavo.camera.service.mgr.IdPhotoManager;
import com.galvavo.camera.v2.ShopListActivity;
import com.galvavo.camera.v2.util.ToastUtil;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.functions.Consumer;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class SavePicActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Source image path from the "PICK_IMG" extra. It is decoded in onCreate, read by the region
     * decoder in the fallback crop and passed to IdPhotoManager.
     */
    private String filePath;
    /**
     * Target size from the "SIZE" extra; its width and height are used as pixel sizes when the
     * fallback crop is scaled.
     */
    private PicSize picSize;
    /**
     * Decoded size of the source image, kept as floats so the spec ratios in formatImageFallback
     * divide without integer truncation.
     */
    private float originHeight, originWidth;
    /**
     * destBitmap is the bitmap the next saveFile call writes. Each save path overwrites it, and
     * the share fallbacks read it before originBitmap.
     */
    private Bitmap destBitmap, originBitmap = null;
    /**
     * Set only by saveFile after a successful album write; shareLastSavedPhoto checks it.
     */
    private String lastSavedImagePath; // 保存最后一次保存的图片路径

    private QMUITabSegment mTabSegment;
    private ViewPager viewPager;
    private QMUIRoundButton btnSave;
    /**
     * 1 for the electronic tab and 2 for the layout tab, set before each save. It stays -1 until
     * the first save. formatImageFallback tiles the crop only when it is 2.
     */
    private int saveType = -1;
    private int clickCnt = 0;
    private QMUITipDialog loadingDialog;
    /**
     * Holds the timers that close the save tip, so onDestroy can cancel them together.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_pic);

        filePath = getIntent().getStringExtra("PICK_IMG");
        picSize = (PicSize) getIntent().getSerializableExtra("SIZE");
        // The image is decoded before the views are built, because the sizes recorded here feed
        // the fallback crop and destBitmap starts as the unedited image.
        originBitmap = BitmapFactory.decodeFile(filePath);
        destBitmap = originBitmap;
        originWidth = originBitmap.getWidth();
        originHeight = originBitmap.getHeight();

        // initView must run first: it assigns viewPager and mTabSegment, which initTabAndPage
        // dereferences.
        initView();
        initTabAndPage();
        
        AdSdk.getInstance().showNewInter(this);
    }

    private void initView() {
        QMUITopBarLayout topBar = findViewById(R.id.top_bar);
        topBar.setTitle("电子排版");
        topBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        
        // 添加分享按钮
        topBar.addRightImageButton(R.drawable.ic_share_black, R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareCurrentPhoto();
            }
        });

        mTabSegment = findViewById(R.id.tab_segment);
        viewPager = findViewById(R.id.pic_viewpager);
        btnSave = findViewById(R.id.btn_save);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The save runs only inside the reward callback. The pager position is read there,
                // when the reward arrives, not when the button was clicked.
                AdSdk.getInstance().showReward(SavePicActivity.this, new AdSdk.OnRewardBack() {
                    @Override
                    public void onReward(int pos) {
                        int currentPosition = viewPager.getCurrentItem();
                        savePhotoByTabType(currentPosition);
                    }
                },"是否解锁次功能？");
            }
        });
    }
    
    /**
     * 显示加载对话框
     */
    private void showLoadingDialog() {
        // The dialog is built once and then reused, so several save attempts show the same
        // instance.
        if (loadingDialog == null) {
            loadingDialog = new QMUITipDialog.Builder(this)
                    .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                    .setTipWord("正在生成排版照片...")
                    .create();
        }
        loadingDialog.show();
    }
    
    /**
     * 根据当前标签页保存对应的照片
     */
    private void savePhotoByTabType(int position) {
        // Positions match the tab order set up in initTabAndPage. Any other position saves nothing
        // and leaves saveType unchanged.
        if (position == 0) {
            // 电子版标签页
            saveType = 1;
            saveElectronicPhoto();
        } else if (position == 1) {
            // 排版标签页
            saveType = 2;
            saveLayoutPhoto();
        }
    }
    
    /**
     * 保存电子版照片
     */
    private void saveElectronicPhoto() {
        // 获取电子版标签页Fragment的图片
        SinglePicFragment currentFragment = getCurrentSingleFragment();
        if (currentFragment != null) {
            showLoadingDialog();
            // The fragment reports back through the callback; the loading dialog shown above is
            // closed in both onSuccess and onError.
            currentFragment.saveCurrentImage(new SinglePicFragment.SaveCallback() {
                @Override
                public void onSuccess(String filePath) {
                    if (loadingDialog != null) loadingDialog.dismiss();
                    ToastUtil.showToast(SavePicActivity.this, "保存成功: " + filePath);
                }
                
                @Override
                public void onError(String error) {
                    if (loadingDialog != null) loadingDialog.dismiss();
                    ToastUtil.showToast(SavePicActivity.this, "保存失败: " + error);
                    // 如果保存失败，使用备用保存方案
                    saveFileWithFallback();
                }
                
                @Override
                public void onStart() {
                    // 保存开始时的回调，已经在调用处显示对话框
                }
            });
        } else {
            // 备用方案：使用原有逻辑
            Log.w("SavePicActivity", "无法获取单张照片Fragment，使用备用方案");
            // Without a fragment, the save goes straight to the local path without showing the
            // loading dialog.
            saveFileWithFallback();
        }
    }
    
    /**
     * 备用保存方法 - 使用原有逻辑
     */
    private void saveFileWithFallback() {
        // The bitmap comes from the current pager position, not from the tab that requested the
        // save. If it is null, the unedited source image is saved.
        Bitmap currentBitmap = getCurrentTabBitmap();
        if (currentBitmap != null) {
            destBitmap = currentBitmap;
            saveFile();
        } else {
            destBitmap = originBitmap;
            saveFile();
        }
    }
    
    /**
     * 保存排版照片
     */
    private void saveLayoutPhoto() {
        // 获取排版标签页Fragment的图片
        SinglePicFragment currentFragment = getCurrentLayoutFragment();
        if (currentFragment != null) {
            showLoadingDialog();
            // On failure this chains to generateLayoutWithNewService, which can in turn fall back
            // to the local crop, giving three tiers for the layout save.
            currentFragment.saveCurrentImage(new SinglePicFragment.SaveCallback() {
                @Override
                public void onSuccess(String filePath) {
                    if (loadingDialog != null) loadingDialog.dismiss();
                    ToastUtil.showToast(SavePicActivity.this, "保存成功: " + filePath);
                }
                
                @Override
                public void onError(String error) {
                    if (loadingDialog != null) loadingDialog.dismiss();
                    ToastUtil.showToast(SavePicActivity.this, "保存失败: " + error);
                    // 如果保存失败，使用备用保存方案
                    generateLayoutWithNewService();
                }
                
                @Override
                public void onStart() {
                    // 保存开始时的回调，已经在调用处显示对话框
                }
            });
        } else {
            // 备用方案：使用原有逻辑
            Log.w("SavePicActivity", "无法获取排版照Fragment，使用备用方案");
            generateLayoutWithNewService();
        }
    }
    
    /**
     * 获取排版标签页Fragment
     */
    private SinglePicFragment getCurrentLayoutFragment() {
        // Position 1 must stay the layout page in the adapter and tab order.
        return getFragmentByPosition(1); // 排版标签页位置为1
    }
    
    /**
     * 获取当前单张照片Fragment
     */
    private SinglePicFragment getCurrentSingleFragment() {
        return getFragmentByPosition(0); // 电子版标签页位置为0
    }
    
    /**
     * 通过位置获取Fragment
     */
    private SinglePicFragment getFragmentByPosition(int position) {
        // Any exception in the lookup is logged and swallowed, so callers only ever see a fragment
        // or null.
        try {
            if (viewPager != null) {
                // 尝试获取对应位置的Fragment
                String fragmentTag = "android:switcher:" + viewPager.getId() + ":" + position;
                Log.d("SavePicActivity", "查找Fragment - position: " + position + ", tag: " + fragmentTag);
                
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
                Log.d("SavePicActivity", "找到Fragment: " + (fragment != null ? fragment.getClass().getSimpleName() : "null"));
                
                if (fragment instanceof SinglePicFragment) {
                    return (SinglePicFragment) fragment;
                }
                
                // 如果按标签未找到Fragment，尝试通过适配器获取
                if (viewPager.getAdapter() instanceof PicPreviewFragmentAdapter) {
                    PicPreviewFragmentAdapter adapter = (PicPreviewFragmentAdapter) viewPager.getAdapter();
                    Log.d("SavePicActivity", "尝试通过适配器获取Fragment");
                    SinglePicFragment adapterFragment = adapter.getCreatedFragment(position);
                    if (adapterFragment != null) {
                        Log.d("SavePicActivity", "通过适配器找到Fragment");
                        return adapterFragment;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("SavePicActivity", "获取Fragment失败", e);
            e.printStackTrace();
        }
        return null;
    }
    
    
    /**
     * 当前选项卡下生成排版照片 - 使用新服务
     */
    private void generateLayoutWithNewService() {
        // The loading dialog appears in onStart. On success the returned bitmap replaces
        // destBitmap and is saved as it is, without local tiling.
        IdPhotoManager.getInstance().generateLayoutPhotoWithFallback(this, filePath, picSize, 
                new ApiCallback<Bitmap>() {
            @Override
            public void onStart() {
                showLoadingDialog();
            }
            
            @Override
            public void onSuccess(Bitmap result) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                destBitmap = result;
                saveFile();
            }
            
            // Errors fall to formatImageFallback, which reads originBitmap and filePath, not the
            // result of the failed call.
            @Override
            public void onError(String error) {
                // 使用备用方案
                formatImageFallback();
            }
            
            @Override
            public void onComplete() {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }
        });
    }
    
    /**
     * 排版多图格式化：两行四列共8张
     */
    private void formatMultiImage() {
        // Tiles destBitmap in two rows of four, with 20 px gaps and an outer margin on a white
        // canvas, then replaces destBitmap with the sheet. For a 295x413 photo the canvas is
        // 4*295+100 = 1280 by 2*413+60 = 886. The top row starts at x = 20, 335, 650 and 965 and
        // ends at 1260, leaving 20 px on the right. The second row spans y = 453 to 866, leaving
        // 20 px at the bottom.
        int destBitmapHeight = destBitmap.getHeight();
        int destBitmapWidth = destBitmap.getWidth();
        int spacing = 20;
        int offsetXY = 4;
        int destHeight = (destBitmapHeight * 2) + offsetXY * 15;
        int destWidth = (destBitmapWidth * 4) + offsetXY * 25;
        
        Bitmap bitmap = Bitmap.createBitmap(destWidth, destHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#ffffff"));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, destWidth, destHeight, paint);
        
        for (int i = 0; i < 8; i++) {
            if (i < 4) {
                canvas.drawBitmap(destBitmap,
                        new Rect(0, 0, destBitmapWidth, destBitmapHeight),
                        new Rect((destBitmapWidth) * i + spacing * (i + 1),
                                spacing,
                                (destBitmapWidth) * (i + 1) + spacing * (i + 1),
                                (destBitmapHeight) + spacing), paint);
            } else {
                canvas.drawBitmap(destBitmap,
                        new Rect(0, 0, destBitmapWidth, destBitmapHeight),
                        new Rect((destBitmapWidth) * (i - 4) + spacing * (i - 3),
                                (destBitmapHeight + 2 * spacing),
                                (destBitmapWidth) * (i - 3) + spacing * (i - 3),
                                (destBitmapHeight + 2 * spacing) + (destBitmapHeight)), paint);
            }
        }
        destBitmap = bitmap;
    }
    
    /**
     * 备用方案：按规格居中裁剪并缩放
     */
    private void formatImageFallback() {
        // Center-crops the source to the spec aspect ratio and brings it to the spec size. If the
        // result is the layout, it is tiled and then saved. Only IOException from the region
        // decoder is caught here.
        try {
            float specHeight = picSize.height;
            float specWidth = picSize.width;
            float heightRatio = originHeight / specHeight;
            float widthRatio = originWidth / specWidth;
            // The smaller ratio decides which side fits the spec exactly. Below 1, the image is
            // too small in at least one side and must be enlarged first.
            float scale = Math.min(heightRatio, widthRatio);
            
            // Example: a 200x300 source with a 400x500 spec gives ratios 0.5 and 0.6, so scale =
            // 0.5 and scaleTo = 2. The copy becomes 400x600, and a 400x500 region is decoded from
            // left 0, top 50.
            if (scale < 1) {
                Matrix matrix = new Matrix();
                float scaleTo = 1 / scale;
                matrix.postScale(scaleTo, scaleTo);
                Bitmap scaledBitmap = Bitmap.createBitmap(originBitmap, 0, 0, originBitmap.getWidth(), originBitmap.getHeight(), matrix, true);
              
                // BitmapRegionDecoder reads the enlarged copy from its JPEG bytes. The stored
                // dimensions keep the original size for later calls in this activity.
                byte[] scaleImg = ImageUtils.bitmap2Bytes(scaledBitmap, Bitmap.CompressFormat.JPEG, 100);
                float scaledHeight = scaledBitmap.getHeight();
                float scaledWidth = scaledBitmap.getWidth();
                
                // The scaled copy exists only in memory, so the decoder is built from its JPEG
                // bytes rather than from filePath.
                BitmapRegionDecoder brd = BitmapRegionDecoder.newInstance(scaleImg, 0, scaleImg.length, true);
                // The enlarged copy holds the spec size at scale 1.
                float decodeHeight = specHeight;
                float decodeWidth = specWidth;
                
                // Because the limiting side already equals the spec after scaling, one of these
                // offsets comes out about zero and the other centers the crop.
                int left = Math.round((scaledWidth - decodeWidth) / 2);
                int top = Math.round((scaledHeight - decodeHeight) / 2);
                
                Rect cropRect = new Rect();
                cropRect.set(0, 0, Math.round(decodeWidth), Math.round(decodeHeight));
                cropRect.offsetTo(left, top);
                destBitmap = brd.decodeRegion(cropRect, new BitmapFactory.Options());
                brd.recycle();
            } else {
                // Here the source is large enough, so the region is read straight from the file
                // without an enlarged copy.
                BitmapRegionDecoder brd = BitmapRegionDecoder.newInstance(filePath, true);
                // Example: a 1000x800 source with a 300x400 spec gives ratios 2 and about 3.33, so
                // scale = 2. A 600x800 region is decoded from left 200, top 0, then scaled by 0.5
                // on both axes to 300x400.
                float decodeHeight = scale * specHeight;
                float decodeWidth = scale * specWidth;
                
                int left = Math.round((originWidth - decodeWidth) / 2);
                int top = Math.round((originHeight - decodeHeight) / 2);
                
                Rect cropRect = new Rect();
                cropRect.set(0, 0, Math.round(decodeWidth), Math.round(decodeHeight));
                cropRect.offsetTo(left, top);
                destBitmap = brd.decodeRegion(cropRect, new BitmapFactory.Options());
                brd.recycle();
                
                Matrix matrix = new Matrix();
                // Separate x and y factors force the exact spec size and absorb the pixel lost or
                // gained by rounding the crop rectangle.
                float scaleByWidth = specWidth / destBitmap.getWidth();
                float scaleByHeight = specHeight / destBitmap.getHeight();
                matrix.postScale(scaleByWidth, scaleByHeight);
                destBitmap = Bitmap.createBitmap(destBitmap, 0, 0, destBitmap.getWidth(), destBitmap.getHeight(), matrix, true);
            }
            
            // saveType 2 comes from the layout tab, so the crop is tiled before saving; for
            // saveType 1 the single crop is saved.
            if (saveType == 2) {
                formatMultiImage();
            }
            saveFile();
            
        } catch (IOException e) {
            e.printStackTrace();
            ToastUtil.showToast(this, "保存失败");
        }
    }




    /**
     * Writes destBitmap to the album as JPEG. Any exception, including one from reading the
     * returned file, ends in the failure toast.
     */
    private void saveFile() {
        try {
            File file = ImageUtils.save2Album(destBitmap, Bitmap.CompressFormat.JPEG);
            // 保存最后保存的图片路径，用于分享
            lastSavedImagePath = file.getAbsolutePath();
            QMUITipDialog tipDialog = new QMUITipDialog.Builder(this)
                    .setIconType(QMUITipDialog.Builder.ICON_TYPE_INFO)
                    .setTipWord("保存成功请在相册查找")
                    .create();
            tipDialog.show();

            // The info tip closes itself after 1500 ms on the main thread. The subscription is
            // kept so it can be cancelled with the activity.
            disposables.add(Observable.timer(1500, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            tipDialog.dismiss();
                        }
                    }));
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.showToast(this, "保存失败");
        }
    }

    /**
     * Opens the shop list screen with a plain intent and no extras.
     */
    private void openShopList() {
        Intent intent = new Intent(this, ShopListActivity.class);
        startActivity(intent);
    }
    
    private void initTabAndPage() {
        // 是否使用原样式
        boolean isOriginalStyle = getIntent().getBooleanExtra("IS_ORIGINAL_STYLE", false);
        PicPreviewFragmentAdapter adapter = new PicPreviewFragmentAdapter(getSupportFragmentManager(), picSize, filePath, isOriginalStyle);
        viewPager.setAdapter(adapter);

        mTabSegment.setIndicator(new QMUITabIndicator(QMUIDisplayHelper.dp2px(this, 2), false, true));
        QMUITabBuilder tabBuilder = mTabSegment.tabBuilder().setSelectColor(getResources().getColor(R.color.home_tab_selected_color));
        // Tabs are added in pager order: the first title maps to position 0 and the second to
        // position 1, matching every position check in this activity.
        mTabSegment.addTab(tabBuilder.setText(getString(R.string.tabSegment_pre_1_title)).build(this));
        mTabSegment.addTab(tabBuilder.setText(getString(R.string.tabSegment_pre_2_title)).build(this));
        mTabSegment.setupWithViewPager(viewPager, false);
        // Fixed mode gives the two tabs equal width instead of a scrolling strip.
        mTabSegment.setMode(QMUITabSegment.MODE_FIXED);
    }

    @Override
    public void onBackPressed() {
        // Only delegates, so leaving the screen behaves as default and nothing is saved.
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The success tip's timer must not outlive the screen.
        disposables.dispose();
    }
    
    /**
     * 获取当前标签页的Bitmap
     */
    private Bitmap getCurrentTabBitmap() {
        // Positions other than 0 and 1 skip the fragment lookup and use getCurrentDisplayBitmap.
        int currentTabIndex = viewPager.getCurrentItem();
        SinglePicFragment fragment = null;
        
        if (currentTabIndex == 0) {
            fragment = getCurrentSingleFragment();
        } else if (currentTabIndex == 1) {
            fragment = getCurrentLayoutFragment();
        }
        
        if (fragment != null) {
            // The fragment's bitmap takes priority. The activity's own copies are used only when
            // no fragment is found.
            return fragment.getBitmap();
        }
        
        return getCurrentDisplayBitmap();
    }
    
    /**
     * 分享当前照片
     */
    private void shareCurrentPhoto() {
        int currentTabIndex = viewPager.getCurrentItem();
        sharePhotoByTabType(currentTabIndex);
    }
    
    /**
     * 根据当前标签页类型分享对应的照片
     */
    private void sharePhotoByTabType(int tabIndex) {
        // Any position other than 0 or 1 leaves the bitmap null and the text empty, and they are
        // passed on like that.
        Bitmap shareBitmap = null;
        String photoType = "";
        
        if (tabIndex == 0) {
            // 电子版标签页
            shareBitmap = getElectronicPhotoBitmap();
            photoType = "分享我的电子证件照";
        } else if (tabIndex == 1) {
            // 排版标签页
            shareBitmap = getLayoutPhotoBitmap();
            photoType = "分享我的排版照";
        }
        
        sharePhotoWithText(shareBitmap, photoType);
    }
    
    /**
     * 获取电子版照片Bitmap
     */
    private Bitmap getElectronicPhotoBitmap() {
        // Same lookup-then-fallback order as getCurrentTabBitmap, fixed to position 0.
        SinglePicFragment fragment = getCurrentSingleFragment();
        if (fragment != null) {
            return fragment.getBitmap();
        }
        return getCurrentDisplayBitmap();
    }
    
    /**
     * 获取排版照Bitmap
     */
    private Bitmap getLayoutPhotoBitmap() {
        // Same lookup-then-fallback order, fixed to position 1.
        SinglePicFragment fragment = getCurrentLayoutFragment();
        if (fragment != null) {
            return fragment.getBitmap();
        }
        return getCurrentDisplayBitmap();
    }
    
    /**
     * 带文字说明的分享方法
     */
    private void sharePhotoWithText(Bitmap bitmap, String text) {
        // A null temp file and any thrown exception both end in a short toast; the exception
        // message is appended only for the second.
        try {
            File tempFile = createTempShareFile(bitmap);
            if (tempFile != null) {
                shareImageFileWithText(tempFile, text);
            } else {
                ToastUtils.showShort("分享失败，请重试");
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showShort("分享失败：" + e.getMessage());
        }
    }
    
    
    /**
     * 获取当前显示的Bitmap
     */
    private Bitmap getCurrentDisplayBitmap() {
        // Order of preference: the last rendered or saved bitmap, then the decoded source, then a
        // fresh decode of the file. It returns null only when all three are unavailable.
        if (destBitmap != null) {
            return destBitmap;
        } else if (originBitmap != null) {
            return originBitmap;
        } else if (filePath != null) {
            return BitmapFactory.decodeFile(filePath);
        }
        return null;
    }
    
    /**
     * 创建临时分享文件
     */
    private File createTempShareFile(Bitmap bitmap) {
        try {
            // 创建临时文件目录
            File tempDir = new File(getExternalCacheDir(), "share");
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }
            
            // 创建临时文件
            String fileName = "share_photo_" + System.currentTimeMillis() + ".jpg";
            File tempFile = new File(tempDir, fileName);
            
            // 保存Bitmap到临时文件
            ImageUtils.save(bitmap, tempFile, Bitmap.CompressFormat.JPEG);
            
            return tempFile;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * 分享图片文件
     */
    private void shareImageFileWithText(File imageFile, String text) {
        try {
            // The authority is the package name plus ".fileprovider", so a provider with that
            // authority whose paths include the cache "share" folder must be declared. Otherwise
            // this call throws and the path fallback runs.
            Uri imageUri = FileProvider.getUriForFile(this, 
                    getPackageName() + ".fileprovider", imageFile);
            
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            // Lets the chosen receiving app read the content URI without holding storage
            // permission itself.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            
            startActivity(Intent.createChooser(shareIntent, "分享照片到"));
        } catch (Exception e) {
            e.printStackTrace();
            // 如果FileProvider失败，尝试直接分享路径
            shareImageWithPathAndText(imageFile.getAbsolutePath(), text);
        }
    }
    
    /**
     * 直接分享图片路径
     */
    private void shareImageWithPathAndText(String imagePath, String text) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            
            // 使用file://协议
            Uri fileUri = Uri.parse("file://" + imagePath);
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            
            startActivity(Intent.createChooser(shareIntent, "分享照片到"));
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showShort("分享失败，请检查应用权限");
        }
    }
    
    /**
     * 分享最后保存的照片
     */
    private void shareLastSavedPhoto() {
        // Reuses the album file only if its path is recorded and the file still exists. Otherwise
        // it shares the current tab's bitmap through a new temp file.
        if (lastSavedImagePath != null && FileUtils.isFileExists(lastSavedImagePath)) {
            // 根据当前标签页确定照片类型
            String photoType = "";
            int currentTabIndex = viewPager.getCurrentItem();
            if (currentTabIndex == 0) {
                photoType = "分享我的电子证件照";
            } else {
                // Every position other than 0 uses this label, which differs from the label in
                // sharePhotoByTabType.
                photoType = "分享我的6寸排版照";
            }
            shareImageWithPathAndText(lastSavedImagePath, photoType);
        } else {
            // 如果没有保存记录，直接分享当前显示的照片
            shareCurrentPhoto();
        }
    }
    
    /**
     * Clicks are handled by the listeners set in initView, so this interface method does nothing.
     */
    @Override
    public void onClick(View v) {
    }

}
