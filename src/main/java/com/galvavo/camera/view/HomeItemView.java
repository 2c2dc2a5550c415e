/*
 * Shows one photo size as its name and pixel dimensions. A tap opens a two-action dialog asking
 * whether the photo comes from the album or the camera, and hands the choice to the caller's
 * listener.
 */
package com.galvavo.camera.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galvavo.camera.R;
import com.galvavo.camera.model.PicSize;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;

/**
 * 规格项：显示名称和尺寸，点击后选择相册或拍照
 */
public class HomeItemView extends FrameLayout {
    private final TextView tvName;
    private final TextView tvSize;

    public HomeItemView(Context context) {
        super(context);
        // attachToRoot is true, so the layout's views become children of this FrameLayout and the
        // lookups below find them.
        LayoutInflater.from(context).inflate(R.layout.item_spec, this, true);
        tvName = findViewById(R.id.tv_name);
        tvSize = findViewById(R.id.tv_size);
    }

    public void setItemData(PicSize picSize, QMUIDialogAction.ActionListener albumListener,
                            QMUIDialogAction.ActionListener cameraListener) {
        tvName.setText(picSize.name);
        // For a 295 by 413 size this reads 295×413px.
        tvSize.setText(picSize.width + "×" + picSize.height + "px");
        // Each call replaces the previous click listener, so rebinding an item also rebinds its
        // dialog.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new QMUIDialog.MessageDialogBuilder(getContext())
                        .setTitle(picSize.name)
                        .setMessage("请选择照片来源")
                        .addAction("相册", albumListener)
                        .addAction("拍照", cameraListener)
                        .create()
                        .show();
            }
        });
    }
}
