/*
 * Shows a picked photo and lets the user switch between a cropped "original style" image and the
 * photo drawn over a solid background color, then saves the chosen result to the album and passes
 * its path to SavePicActivity. onCreate reads the source path and starts the crop request; later
 * taps go through changePos or getOriginalStylePhoto, which fetch a missing bitmap through
 * IdPhotoManager and otherwise reuse the cached one. displayCurrentImage decides what is drawn
 * from the shared pair curPos (0–9) and isOriginalStyle. One loading dialog is created lazily and
 * reused by every request, and the three bitmaps are recycled in onDestroy.
 */
package com.galvavo.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.blankj.utilcode.util.ImageUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.galvavo.camera.ad.AdSdk;
import com.galvavo.camera.dialog.ColorPickerDialog;
import com.galvavo.camera.model.PicSize;
import com.galvavo.camera.service.callback.ApiCallback;
import com.galvavo.camera.service.mgr.IdPhotoManager;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.io.File;

public class PicturePreviewActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Intent extra key for the source image path read in onCreate; getNext reuses it as the key
     * for the saved file path sent to SavePicActivity.
     */
    public static final String PICK_IMG = "PICK_IMG";
    private CompositeDisposable disposables = new CompositeDisposable();
    private ImageView cropImageView;
    private String resultPath;
    /**
     * Kept in the same order as containerIds and predefinedColors, so one index names the same
     * option in all three arrays and curPos indexes each of them.
     */
    private int[] indicatorIds = new int[]{
            R.id.iv_white,
            R.id.iv_blue,
            R.id.iv_red,
            R.id.iv_gray,
            R.id.iv_light_blue,
            R.id.iv_dark_blue,
            R.id.iv_pink,
            R.id.iv_green,
            R.id.iv_custom,
            R.id.iv_original  // 原始样式
    };

    /**
     * onClick maps a tapped container to its position in this array, so reordering it changes
     * which color a button selects.
     */
    private int[] containerIds = new int[]{
            R.id.ll_white,
            R.id.ll_blue,
            R.id.ll_red,
            R.id.ll_gray,
            R.id.ll_light_blue,
            R.id.ll_dark_blue,
            R.id.ll_pink,
            R.id.ll_green,
            R.id.ll_custom,
            R.id.ll_original  // 原始样式
    };

    private Bitmap originBitmap = null;     // 原图bitmap（纯照片，用于加背景色）
    private Bitmap croppedBitmap = null;    // 原始样式bitmap（带裁剪标记）
    private Bitmap destBitmap = null;
    private QMUITipDialog tipsDialog = null;
    /**
     * Index 9 is the original style, so the screen opens with that indicator shown.
     */
    int curPos = 9; // 默认选中原始样式
    private View customColorView; // 自定义颜色圆角View
    private int customColor = Color.rgb(204, 204, 204); // 灰色十进制颜色值（#CCCCCC）
    /**
     * drawImage, changePos and the picker's cancel listener keep this equal to (curPos == 9); only
     * the live color preview breaks that, and it restores the pair right after drawing.
     */
    private boolean isOriginalStyle = true; // 是否原始样式（true=原始裁剪样式，false=纯照片+背景色）

    // 预定义颜色值（用于本地计算）
    private final int[] predefinedColors = {
            Color.rgb(255, 255, 255),  // 0: 白色
            Color.rgb(67, 142, 219),  // 1: 蓝色
            Color.rgb(255, 0, 0),       // 2: 红色
            Color.rgb(128, 128, 128),   // 3: 灰色
            Color.rgb(135, 206, 235), // 4: 浅蓝
            Color.rgb(30, 58, 138),   // 5: 深蓝
            Color.rgb(255, 192, 203), // 6: 粉色
            Color.rgb(50, 205, 50),   // 7: 绿色
            -1,                       // 8: 自定义（临时标记）
            -2                        // 9: 原始样式（临时标记）
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_preview);
        cropImageView = findViewById(R.id.cropImageView);
        customColorView = findViewById(R.id.view_custom_color); // 初始化自定义颜色View
        // initView runs after customColorView is found, because it paints the initial swatch into
        // that view.
        initView();
        // resultPath must be set before generateBothBitmaps, since the crop request and its decode
        // fallback both read it.
        resultPath = getIntent().getStringExtra(PICK_IMG);

        // 先生成原始样式bitmap
        generateBothBitmaps();

        // 每次进入页面展示插屏
        AdSdk.getInstance().showInterAd(this);
    }
    /**
     * 显示加载框并生成原始样式bitmap（照片模式）
     * 证件照模式的bitmap在用户选择颜色时再生成
     */
    private void generateBothBitmaps() {
        // Read from the Serializable "SIZE" extra and passed on unchanged; it is null if the
        // caller did not supply it.
        PicSize picSize = (PicSize) getIntent().getSerializableExtra("SIZE");
        // Created once and reused by all three loaders, so every request shows and dismisses the
        // same dialog instance.
        if (tipsDialog == null) {
            tipsDialog = new QMUITipDialog.Builder(this)
                    .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                    .setTipWord("正在处理请耐心等待...")
                    .create();
        }
        tipsDialog.show();

        // 先生成原始样式（照片模式），显示给用户
        generateCroppedPhoto(picSize);
    }

    /**
     * 生成原始样式图片（调用crop接口，带裁剪标记）
     */
    private void generateCroppedPhoto(PicSize picSize) {
        // The dialog is already showing, so onStart does nothing and onComplete dismisses it.
        IdPhotoManager.getInstance().generateCroppedIdPhoto(this, resultPath, picSize, new ApiCallback<Bitmap>() {
            @Override
            public void onStart() {
                // tipsDialog已经在generateBothBitmaps中显示
            }

            @Override
            public void onSuccess(Bitmap result) {
                // Drawing follows the current mode, so if the user picked a color while this ran,
                // the cropped result is only cached and not shown.
                croppedBitmap = result;
                updateSelectedState();
                displayCurrentImage();
            }

            @Override
            public void onError(String errorMessage) {
                // 原始样式失败时，使用原图作为后备
                croppedBitmap = BitmapFactory.decodeFile(resultPath);
                updateSelectedState();
                displayCurrentImage();
            }

            @Override
            public void onComplete() {
                if (tipsDialog != null) {
                    tipsDialog.dismiss();
                }
            }
        });
    }

    /**
     * 仅生成证件照模式bitmap（用于用户选择颜色时的后备方案）
     */
    private void generateIdPhotoOnly() {
        // Unlike the crop path, the loading dialog is shown from onStart here.
        PicSize picSize = (PicSize) getIntent().getSerializableExtra("SIZE");

        IdPhotoManager.getInstance().generateIdPhotoWithFallback(this, resultPath, picSize, new ApiCallback<Bitmap>() {
            @Override
            public void onStart() {
                if (tipsDialog == null) {
                    tipsDialog = new QMUITipDialog.Builder(PicturePreviewActivity.this)
                            .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                            .setTipWord("正在处理请耐心等待...")
                            .create();
                }
                tipsDialog.show();
            }

            @Override
            public void onSuccess(Bitmap result) {
                // Stored once and reused for every color; after this, changePos never requests it
                // again.
                originBitmap = result;
                updateSelectedState();
                displayCurrentImage();
            }

            @Override
            public void onError(String errorMessage) {
                if (tipsDialog != null) {
                    tipsDialog.dismiss();
                }
                // originBitmap stays null on failure, so the next color tap retries the request.
                ToastUtils.showShort("所有处理方案都失败了: " + errorMessage);
            }

            @Override
            public void onComplete() {
                if (tipsDialog != null) {
                    tipsDialog.dismiss();
                }
            }
        });
    }

    /**
     * 获取原始样式照片
     * - 如果croppedBitmap已存在，直接使用，不重复调用crop API
     * - 如果不存在，调用crop API
     */
    private void getOriginalStylePhoto() {
        // 如果已有croppedBitmap，直接使用，不重复调用crop API
        if (croppedBitmap != null) {
            // This branch sets curPos and the mode itself, because onClick calls this method
            // directly rather than through changePos.
            isOriginalStyle = true;
            curPos = 9;
            updateSelectedState();
            displayCurrentImage();
            return;
        }

        // 只有croppedBitmap不存在时，才调用crop API
        PicSize picSize = (PicSize) getIntent().getSerializableExtra("SIZE");

        if (tipsDialog == null) {
            tipsDialog = new QMUITipDialog.Builder(this)
                    .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                    .setTipWord("正在处理请耐心等待...")
                    .create();
        }
        tipsDialog.show();

        IdPhotoManager.getInstance().generateCroppedIdPhoto(this, resultPath, picSize, new ApiCallback<Bitmap>() {
            @Override
            public void onStart() {
                // tipsDialog已经显示
            }

            @Override
            public void onSuccess(Bitmap result) {
                croppedBitmap = result;
                isOriginalStyle = true;
                curPos = 9;
                updateSelectedState();
                displayCurrentImage();
            }

            @Override
            public void onError(String errorMessage) {
                // On failure, changePos(0) switches to white, which itself requests the color-mode
                // bitmap if originBitmap is still null.
                if (tipsDialog != null) {
                    tipsDialog.dismiss();
                }
                ToastUtils.showShort("获取原始样式失败: " + errorMessage);
                // 失败时，切换到证件照模式作为后备
                changePos(0);
            }

            @Override
            public void onComplete() {
                if (tipsDialog != null) {
                    tipsDialog.dismiss();
                }
            }
        });
    }

    /**
     * 更新选中状态（显示/隐藏指示器）
     */
    private void updateSelectedState() {
        // Shows only the indicator at curPos and hides the rest; a curPos outside 0–9 would hide
        // all of them.
        for (int i = 0; i < indicatorIds.length; i++) {
            findViewById(indicatorIds[i]).setVisibility(curPos == i ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * 显示当前应该显示的图片
     * - 原始样式：显示croppedBitmap
     * - 证件照模式：显示originBitmap + 背景色
     */
    private void displayCurrentImage() {
        // If the bitmap the current mode needs is still null, for example while a request is
        // running, nothing is drawn and the view keeps its previous image.
        if (isOriginalStyle && croppedBitmap != null) {
            // 显示原始样式
            cropImageView.setImageBitmap(croppedBitmap);
        } else if (!isOriginalStyle && originBitmap != null) {
            // 显示证件照模式（原图+背景色）
            drawImageWithBackground(curPos);
        }
    }

    /**
     * 在originBitmap上加背景色
     */
    private void drawImageWithBackground(int selectedPos) {
        if (originBitmap == null) {
            ToastUtils.showShort("数据解析失败");
            return;
        }

        int color;
        // With ten entries, positions 0–7 come from the table, 8 uses customColor and 9 returns;
        // for example, position 1 gives Color.rgb(67, 142, 219).
        if (selectedPos < predefinedColors.length - 2) {
            color = predefinedColors[selectedPos];
        } else if (selectedPos == predefinedColors.length - 2) {
            // 自定义颜色
            color = customColor;
        } else {
            return;
        }

        int height = originBitmap.getHeight();
        int width = originBitmap.getWidth();
        // A new same-size canvas is filled with the color and originBitmap is drawn on top at 1:1,
        // so the fill shows only where the photo has transparent pixels.
        Bitmap bgBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bgBitmap);

        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, width, height, paint);
        canvas.drawBitmap(originBitmap, new Rect(0, 0, width, height), new Rect(0, 0, width, height), paint);
        cropImageView.setImageBitmap(bgBitmap);
    }

    /**
     * Sets the selection and mode, redraws, and when exportBitmap is true also fills destBitmap
     * for saving.
     */
    public void drawImage(int selectedPos, boolean exportBitmap) {
        curPos = selectedPos;
        // For example, drawImage(9, ...) selects the original style and any other index selects
        // color mode.
        isOriginalStyle = (selectedPos == 9);
        displayCurrentImage();
        if (exportBitmap) {
            // 生成最终bitmap用于保存
            generateFinalBitmap();
        }
    }

    /**
     * 生成最终bitmap用于保存
     */
    private void generateFinalBitmap() {
        // The copy gives destBitmap its own object, so onDestroy recycles it separately from
        // croppedBitmap; when neither branch applies, destBitmap keeps its earlier value.
        if (isOriginalStyle && croppedBitmap != null) {
            // 原始样式：使用croppedBitmap
            destBitmap = croppedBitmap.copy(Bitmap.Config.ARGB_8888, false);
        } else if (!isOriginalStyle && originBitmap != null) {
            // 证件照模式：使用originBitmap + 背景色
            int color;
            if (curPos < predefinedColors.length - 2) {
                color = predefinedColors[curPos];
            } else if (curPos == predefinedColors.length - 2) {
                // 自定义颜色
                color = customColor;
            } else {
                return;
            }

            // Same fill-then-overlay drawing as drawImageWithBackground, but kept in destBitmap
            // instead of being shown.
            int height = originBitmap.getHeight();
            int width = originBitmap.getWidth();
            destBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(destBitmap);
            Paint paint = new Paint();
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, 0, width, height, paint);
            canvas.drawBitmap(originBitmap, new Rect(0, 0, width, height), new Rect(0, 0, width, height), paint);
        }
    }

    private void initView() {
        QMUITopBar topBar = findViewById(R.id.top_bar);
        topBar.setTitle("调整背景颜色");
        topBar.addLeftBackImageButton()
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
        // Every container and the next button share this activity as listener; onClick routes by
        // view id.
        findViewById(R.id.btn_next).setOnClickListener(this);
        findViewById(R.id.ll_white).setOnClickListener(this);
        findViewById(R.id.ll_blue).setOnClickListener(this);
        findViewById(R.id.ll_red).setOnClickListener(this);
        findViewById(R.id.ll_gray).setOnClickListener(this);
        findViewById(R.id.ll_light_blue).setOnClickListener(this);
        findViewById(R.id.ll_dark_blue).setOnClickListener(this);
        findViewById(R.id.ll_pink).setOnClickListener(this);
        findViewById(R.id.ll_green).setOnClickListener(this);
        findViewById(R.id.ll_custom).setOnClickListener(this);
        findViewById(R.id.ll_original).setOnClickListener(this); // 原始样式

        // 初始化自定义颜色View（设置初始灰色）
        updateCustomColorView();

        updateSelectedState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 清理所有订阅
        disposables.dispose();

        if (destBitmap != null && !destBitmap.isRecycled()) {
            destBitmap.recycle();
        }
        if (originBitmap != null && !originBitmap.isRecycled()) {
            originBitmap.recycle();
        }
        if (croppedBitmap != null && !croppedBitmap.isRecycled()) {
            croppedBitmap.recycle();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // 特殊按钮处理（按钮本身）
        if (id == R.id.btn_next) {
            getNext();
            return;
        }

        // 处理自定义颜色按钮
        if (id == R.id.ll_custom) {
            showColorPicker();
            return;
        }

        // 处理原始样式按钮
        if (id == R.id.ll_original) {
            getOriginalStylePhoto();
            return;
        }

        // 统一处理所有color的LinearLayout点击（根据containerIds数组判断）
        for (int i = 0; i < containerIds.length; i++) {
            if (id == containerIds[i]) {
                changePos(i);
                return;
            }
        }

    }

    /**
     * drawImage(curPos, true) refreshes destBitmap first; if that is still null because no bitmap
     * has loaded, the picked file is decoded instead and saved as PNG.
     */
    private void getNext() {
        // 生成最终bitmap
        drawImage(curPos, true);

        // 保存到相册获取path
        String path;
        Bitmap bitmapToSave = destBitmap;
        if (bitmapToSave == null) {
            bitmapToSave = BitmapFactory.decodeFile(resultPath);
        }
        File savedFile = ImageUtils.save2Album(bitmapToSave, Bitmap.CompressFormat.PNG);
        // save2Album returns null when saving fails, and in that case the next screen is not
        // opened.
        if (savedFile == null) {
            ToastUtils.showShort("保存失败");
            return;
        }
        path = savedFile.getPath();

        PicSize picSize = (PicSize) getIntent().getSerializableExtra("SIZE");
        Intent intent = new Intent(PicturePreviewActivity.this, SavePicActivity.class);
        intent.putExtra(PICK_IMG, path);
        intent.putExtra("SIZE", picSize);
        // Tells the next screen which of the two modes produced the saved file.
        intent.putExtra("IS_ORIGINAL_STYLE", isOriginalStyle);
        startActivity(intent);
    }

    /**
     * State and indicator update first, so the selection moves at once even while the bitmap for
     * the new mode is still loading.
     */
    private void changePos(int p) {
        curPos = p;
        isOriginalStyle = (p == 9);
        updateSelectedState();

        // 需要切换模式时，调用相应API
        if (p == 9) {
            // 原始样式：如果已有croppedBitmap，直接使用；否则调用API获取
            if (croppedBitmap != null) {
                displayCurrentImage();
            } else {
                getOriginalStylePhoto();
            }
        } else {
            // 证件照模式：需要originBitmap
            if (originBitmap != null) {
                displayCurrentImage();
            } else {
                // originBitmap不存在，生成证件照模式的bitmap
                generateIdPhotoOnly();
            }
        }
    }


    private void showColorPicker() {
        // 保存当前颜色和位置状态，用于取消时恢复
        int savedColor = customColor;
        // Captured before the dialog opens so that cancelling can undo the live preview.
        int savedPos = curPos;

        ColorPickerDialog dialog = new ColorPickerDialog(this);
        dialog.setColor(customColor);

        // 使用OnColorChangedListener实现实时预览
        dialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                // 实时更新预览（不等按下确定键）
                customColor = color;
                updateCustomColorView();
                // 保存当前位置状态
                int tempPos = curPos;
                boolean tempIsOriginal = isOriginalStyle;
                // 临时设置为自定义颜色模式，确保预览正确显示
                curPos = predefinedColors.length - 2; // 8: 自定义颜色
                isOriginalStyle = false;
                // 显示预览
                displayCurrentImage();
                // 恢复位置状态（因为是预览，不改变实际状态）
                curPos = tempPos;
                isOriginalStyle = tempIsOriginal;
            }
        });

        dialog.setOnColorSelectedListener(new ColorPickerDialog.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                // 按下确定时，最终确认颜色（实际上已经在OnColorChangedListener中实时更新了）
                customColor = color;
                updateCustomColorView();
                // Confirming commits position 8 through changePos, which requests the color-mode
                // bitmap if it is not loaded yet.
                changePos(predefinedColors.length - 2); // 8: 自定义颜色
            }
        });

        // 监听取消事件，恢复原始状态
        dialog.setOnCancelListener(dialogInterface -> {
            // 用户取消时，恢复所有状态
            customColor = savedColor;
            updateCustomColorView();
            curPos = savedPos;
            isOriginalStyle = (savedPos == 9);
            updateSelectedState();
            displayCurrentImage();
        });

        dialog.show();
    }

    /**
     * 更新自定义颜色圆角View的背景色
     */
    private void updateCustomColorView() {
        // The swatch drawable is rebuilt on each call with the current customColor, a rounded
        // corner and a dark gray border.
        if (customColorView != null) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setColor(customColor);
            drawable.setCornerRadius(40f); // 40px圆角
            // 添加细灰边框
            drawable.setStroke(4, Color.parseColor("#666666")); // 4px深灰色边框
            customColorView.setBackground(drawable);
        }
    }

}
