/*
 * Shows one chosen photo and, in print-layout mode (saveType 2), a sheet preview built for a
 * chosen paper size. newInstance stores the arguments and onCreate reads them back. onViewCreated
 * decodes the file into originBitmap and, in print mode, wires up the paper-size tabs and the
 * crop-line switch, each of which asks IdPhotoManager for a new preview. A failed preview falls
 * back to local work: formatImage crops and scales the photo to picSize, then formatMultiImage
 * tiles it eight times. destBitmap follows the image put on screen, and getBitmap and
 * saveCurrentImage hand it out.
 */
package com.galvavo.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.blankj.utilcode.util.ImageUtils;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.qmuiteam.qmui.widget.tab.QMUITabSegment;
import com.galvavo.camera.model.PicSize;
import com.galvavo.camera.service.callback.ApiCallback;
import com.galvavo.camera.service.mgr.IdPhotoManager;
import com.galvavo.camera.v2.base.BaseFragment;

import java.io.File;
import java.io.IOException;

public class SinglePicFragment extends BaseFragment {
    private static final String TAG = "SinglePicFragment";

    private ImageView cropImageView;
    /**
     * Full decoded source photo; formatImage scales from it, and saveCurrentImage uses it when
     * destBitmap is null.
     */
    private Bitmap originBitmap = null;
    // 保存类型标识：2为打印排版用。
    private int saveType = -1;
    /**
     * Image meant for saving: it starts as originBitmap, then is replaced by each accepted API
     * preview or by the local crop and tiled sheet.
     */
    private Bitmap destBitmap;
    private String filePath;
    private boolean isImageProcessing = false;
    private boolean isImageReady = false;
    /**
     * Source dimensions are kept as floats so the scale ratios in formatImage divide without
     * integer truncation.
     */
    private float originWidth;
    private float originHeight;
    private PicSize picSize;
    private boolean isOriginalStyle = false;

    private QMUITabSegment paperSizeTabs;
    /**
     * Paper size string sent to IdPhotoManager; the default matches tab 0, which is selected
     * before the tab listener exists.
     */
    private String currentPaperSize = "6 inch";
    private Switch cropLineSwitch;
    /**
     * Mirrors the switch for isWithCropLine; the preview request reads the switch state directly.
     */
    private boolean withCropLine = false;
    // 最近一次预览请求的序号，旧请求的结果不再显示
    private int previewRequest = 0;

    /**
     * 创建Single图片展示页
     *
     * @param saveType 保存类型标识：2为打印排版用
     * @param filePath 图片路径
     */
    public static SinglePicFragment newInstance(int saveType, String filePath, PicSize picSize) {
        // Keys must match the ones onCreate reads: POS, PICK_IMG and SIZE.
        Bundle args = new Bundle();
        args.putInt("POS", saveType);
        args.putString("PICK_IMG", filePath);
        args.putSerializable("SIZE", picSize);
        SinglePicFragment bf = new SinglePicFragment();
        bf.setArguments(args);
        return bf;
    }

    public static SinglePicFragment newInstance(int saveType, String filePath, PicSize picSize, boolean isOriginalStyle) {
        Bundle args = new Bundle();
        args.putInt("POS", saveType);
        args.putString("PICK_IMG", filePath);
        args.putSerializable("SIZE", picSize);
        args.putBoolean("IS_ORIGINAL_STYLE", isOriginalStyle);
        SinglePicFragment bf = new SinglePicFragment();
        bf.setArguments(args);
        return bf;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be built through newInstance; without arguments getArguments() returns
        // null and these reads throw.
        filePath = getArguments().getString("PICK_IMG");
        saveType = getArguments().getInt("POS");
        picSize = (PicSize) getArguments().getSerializable("SIZE");
        Log.d(TAG, "Fragment创建 - saveType: " + saveType + ", filePath: " + filePath);
    }

    @Override
    protected View onCreateView() {
        return LayoutInflater.from(getContext()).inflate(R.layout.fragment_layout_single_pic, null, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Decoded at full size while the view is being set up; destBitmap starts equal to it so
        // getBitmap and saving work before any preview or crop.
        originBitmap = BitmapFactory.decodeFile(filePath);
        destBitmap = originBitmap;
        originWidth = originBitmap.getWidth();
        originHeight = originBitmap.getHeight();

        cropImageView = view.findViewById(R.id.crop_image);
        cropImageView.setImageBitmap(originBitmap);

        // 如果是打印排版模式，显示纸张尺寸选择器
        if (saveType == 2) {
            // Listeners are attached before the first preview is requested, so each later tab or
            // switch change starts a new request.
            initPaperSizeSelector(view);
            // 使用API初始化图片数据
            generatePreviewWithApi();
        } else {
            // Outside print mode the view only shows the original photo and no preview is
            // requested.
            view.findViewById(R.id.paper_size_selector).setVisibility(View.GONE);
        }

    }

    /**
     * 初始化纸张尺寸选择器
     */
    private void initPaperSizeSelector(View view) {
        paperSizeTabs = view.findViewById(R.id.paper_size_tabs);
        cropLineSwitch = view.findViewById(R.id.crop_line_switch);

        // Tab order must stay in step with the index switch in onTabSelected: 0 is 6 inch, 1 is 5
        // inch, 2 is A4, 3 is 3R, 4 is 4R.
        paperSizeTabs.addTab(paperSizeTabs.tabBuilder().setText("6寸").build(getContext()));
        paperSizeTabs.addTab(paperSizeTabs.tabBuilder().setText("5寸").build(getContext()));
        paperSizeTabs.addTab(paperSizeTabs.tabBuilder().setText("A4").build(getContext()));
        paperSizeTabs.addTab(paperSizeTabs.tabBuilder().setText("3R").build(getContext()));
        paperSizeTabs.addTab(paperSizeTabs.tabBuilder().setText("4R").build(getContext()));

        // 设置默认选中第一个
        paperSizeTabs.selectTab(0);

        // 设置固定布局模式
        paperSizeTabs.setMode(QMUITabSegment.MODE_FIXED);

        // Registered after selectTab(0), so selecting the default tab does not trigger a preview;
        // the first one comes from onViewCreated.
        paperSizeTabs.addOnTabSelectedListener(new QMUITabSegment.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int index) {
                // An index outside 0 to 4 leaves currentPaperSize unchanged but still regenerates
                // the preview.
                switch (index) {
                    case 0:
                        currentPaperSize = "6 inch";
                        break;
                    case 1:
                        currentPaperSize = "5 inch";
                        break;
                    case 2:
                        currentPaperSize = "A4";
                        break;
                    case 3:
                        currentPaperSize = "3R";
                        break;
                    case 4:
                        currentPaperSize = "4R";
                        break;
                }
                generatePreviewWithApi();
            }

            @Override
            public void onTabUnselected(int index) {
                // 不需要处理
            }

            @Override
            public void onTabReselected(int index) {
                // 不需要处理
            }

            @Override
            public void onDoubleTap(int index) {
                // 不需要处理
            }
        });

        // 设置裁切线开关
        cropLineSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                withCropLine = isChecked;
                generatePreviewWithApi();
            }
        });
    }

    /**
     * 使用API生成预览
     */
    private void generatePreviewWithApi() {
        // 显示加载提示
        QMUITipDialog tipDialog = new QMUITipDialog.Builder(getContext())
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord("正在生成预览...")
                .create();
        tipDialog.show();

        // Each call shows its own loading dialog, and whichever callback fires dismisses it. Only the
        // latest call's result is shown.
        int request = ++previewRequest;
        // Sends the source file path, target picSize, selected paper size and switch state; the
        // resulting bitmap or error message arrives in the callback below.
        IdPhotoManager.getInstance().generateLayoutPhotoWithPaperSize(filePath, picSize, currentPaperSize, cropLineSwitch.isChecked(),
                new ApiCallback<Bitmap>() {
                    @Override
                    public void onSuccess(Bitmap result) {
                        tipDialog.dismiss();
                        // Example: toggling the switch twice issues requests 1 and 2; if request 1
                        // answers after request 2 started, previewRequest is 2, so its bitmap is
                        // dropped.
                        if (request != previewRequest) {
                            return;
                        }
                        cropImageView.setImageBitmap(result);
                        destBitmap = result;
                        if (saveType == 2) {
                            // Rotates only the view; destBitmap keeps the unrotated sheet that
                            // will be saved.
                            cropImageView.setRotation(90);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        tipDialog.dismiss();
                        // A stale failure is ignored as well, so an old error cannot replace a
                        // newer preview with the local fallback.
                        if (request != previewRequest) {
                            return;
                        }
                        // 失败时调用原有方法作为降级方案
                        formatImageFallback();
                    }
                });
    }

    /**
     * 降级方案：使用原有方法处理图片
     */
    private void formatImageFallback() {
        // Runs the local crop and, because this is only reached from print mode, the local
        // eight-photo tiling too.
        formatImage();
    }

    /**
     * 组装多相图片
     */
    private void formatMultiImage() {
        // 创建画布，一版8张照片（2行4列），照片间距和外边距均为20像素
        int h = destBitmap.getHeight();
        int w = destBitmap.getWidth();
        // Sheet size is 4 photos plus 5 gaps of 20 px across and 2 photos plus 3 gaps down; a
        // 300×400 photo gives 1300×860.
        int width = w * 4 + 100;
        int height = 2 * h + 60;
        Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        Paint paint = new Paint();
        // Filled white first so the 20 px gaps and margins are white rather than transparent.
        paint.setColor(Color.parseColor("#ffffff"));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, width, height, paint);
        for (int i = 0; i < 8; i++) {
            if (i < 4) {
                // Top row left edge is w·i + 20·(i+1); for w = 300 the photos start at 20, 340,
                // 660 and 980, each spanning y 20 to h+20.
                canvas.drawBitmap(destBitmap, new Rect(0, 0, w, h), new Rect(w * i + (i + 1) * 20, 20, w * i + (i + 1) * 20 + w, h + 20), paint);
            } else {
                // The bottom row reuses the same columns: i = 5 gives 300 + 40 = 340, matching i =
                // 1, and spans y h+40 to 2h+40.
                canvas.drawBitmap(destBitmap, new Rect(0, 0, w, h), new Rect((i - 4) * w + (i - 3) * 20, h + 40, (i - 4) * w + (i - 3) * 20 + w, 2 * h + 40), paint);
            }
        }
        cropImageView.setImageBitmap(bm);
        // destBitmap now holds the whole sheet, so calling this again would tile the sheet itself.
        destBitmap = bm;
        // 设置旋转90度
        cropImageView.setRotation(90);
    }

    /**
     * 格式化图片大小
     */
    private void formatImage() {
        try {
            float h = picSize.height;
            float w = picSize.width;
            // beishu is the smaller of the height and width ratios between source and target, so a
            // target-shaped box scaled by it fits inside the source; below 1 the source is too
            // small on at least one side.
            float beishu = Math.min(originHeight / h, originWidth / w);
            // Example: source 200×300 with picSize 295×413 gives beishu = min(300/413, 200/295) ≈
            // 0.678 and an enlarged copy of about 295×443, then a crop at x = 0, y = 15 of size
            // 295×413.
            if (beishu < 1) {
                // 如果原始图像较小 则先进行插值等比放大
                Matrix matrix = new Matrix();
                matrix.postScale(1.0f / beishu, 1.0f / beishu); // 长和宽放大缩小的比例
                Bitmap resizeBmp = Bitmap.createBitmap(originBitmap, 0, 0, originBitmap.getWidth(), originBitmap.getHeight(), matrix, true);
                // BitmapRegionDecoder reads the enlarged copy from its JPEG bytes. The origin
                // dimensions keep the decoded size for the next pass.
                byte[] data = ImageUtils.bitmap2Bytes(resizeBmp, Bitmap.CompressFormat.JPEG, 100);
                float resizedHeight = resizeBmp.getHeight();
                float resizedWidth = resizeBmp.getWidth();
                BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(data, 0, data.length, true);
                // The enlarged copy holds picSize at scale 1.
                float imageWidth = w;
                float imageHeight = h;
                // The w×h region fits because one enlarged side equals the target and the other is
                // at least as large; x or y becomes the centring offset.
                int x = Math.round((resizedWidth - imageWidth) / 2);
                int y = Math.round((resizedHeight - imageHeight) / 2);
                Rect rect = new Rect(0, 0, Math.round(imageWidth), Math.round(imageHeight));
                rect.offsetTo(x, y);
                BitmapFactory.Options options = new BitmapFactory.Options();
                destBitmap = decoder.decodeRegion(rect, options);
                // Recycled only after decodeRegion, because a recycled decoder can no longer
                // decode.
                decoder.recycle();
                cropImageView.setImageBitmap(destBitmap);
            } else {
                // Large enough sources are cropped straight from the file without building a
                // scaled copy.
                BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(filePath, true);
                // Example: source 600×900 with picSize 300×400 gives beishu = min(2.25, 2) = 2 and
                // a 600×800 region at x = 0, y = 50, which is then scaled by 0.5 to 300×400.
                float imageWidth = w * beishu;
                float imageHeight = h * beishu;
                int x = Math.round((originWidth - imageWidth) / 2);
                int y = Math.round((originHeight - imageHeight) / 2);
                Rect rect = new Rect(0, 0, Math.round(imageWidth), Math.round(imageHeight));
                rect.offsetTo(x, y);
                BitmapFactory.Options options = new BitmapFactory.Options();
                destBitmap = decoder.decodeRegion(rect, options);
                decoder.recycle();
                Matrix matrix = new Matrix();
                // Separate x and y factors bring the region to exactly w×h, absorbing the rounding
                // of the region size.
                matrix.postScale(w / destBitmap.getWidth(), h / destBitmap.getHeight());
                destBitmap = Bitmap.createBitmap(destBitmap, 0, 0, destBitmap.getWidth(), destBitmap.getHeight(), matrix, true);
                cropImageView.setImageBitmap(destBitmap);
                // Clears any quarter turn set by an earlier preview or sheet.
                cropImageView.setRotation(0);
            }
            // 组装多相图片
            if (saveType == 2) {
                // Order matters: formatMultiImage tiles whatever this method just stored in
                // destBitmap.
                formatMultiImage();
            }
        } catch (IOException e) {
            // The IOException comes from creating a region decoder; when it is thrown, destBitmap
            // and the view keep their previous image.
            e.printStackTrace();
        }
    }

    /**
     * 获取当前显示的Bitmap
     *
     * @return 当前Bitmap
     */
    public Bitmap getBitmap() {
        // Returns the original photo, an accepted preview or a tiled sheet, whichever was stored
        // last.
        return destBitmap;
    }

    /**
     * 获取当前选中的纸张尺寸
     *
     * @return 纸张尺寸字符串
     */
    public String getCurrentPaperSize() {
        return currentPaperSize;
    }

    /**
     * 获取是否显示裁切线
     *
     * @return 是否显示裁切线
     */
    public boolean isWithCropLine() {
        return withCropLine;
    }

    /**
     * 保存图片回调接口
     */
    public interface SaveCallback {
        void onStart();
        /**
         * When a callback is given, saveCurrentImage ends with exactly one call to onSuccess or
         * onError.
         */
        void onSuccess(String filePath);
        void onError(String error);
    }

    /**
     * 保存当前显示的图片
     *
     * @param callback 保存结果回调
     */
    public void saveCurrentImage(SaveCallback callback) {
        Log.d(TAG, "saveCurrentImage调用 - saveType: " + saveType + ", destBitmap: " + (destBitmap != null ? "存在" : "null") + ", originBitmap: " + (originBitmap != null ? "存在" : "null"));

        // A null destBitmap falls back to the original photo, which is kept as destBitmap for
        // later calls.
        if (destBitmap == null) {
            if (originBitmap != null) {
                Log.d(TAG, "destBitmap为null，使用originBitmap作为备用");
                destBitmap = originBitmap;
            } else {
                Log.e(TAG, "destBitmap和originBitmap都为null");
                if (callback != null) {
                    callback.onError("没有可保存的图片，请重新加载");
                }
                return;
            }
        }
        File file = ImageUtils.save2Album(destBitmap, Bitmap.CompressFormat.JPEG);
        // The image is saved as JPEG to the gallery through ImageUtils; a null or missing file
        // counts as failure.
        if (file != null && file.exists()) {
            if (callback != null) {
                callback.onSuccess(file.getAbsolutePath());
            }
        } else if (callback != null) {
            callback.onError("照片保存失败！");
        }

    }
}
