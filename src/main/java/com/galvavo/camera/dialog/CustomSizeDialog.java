/*
 * Collects a custom width and height in pixels and returns them as a PicSize named for a custom
 * size. OK parses and checks both fields and keeps the dialog open with a toast on bad input. The
 * cancel button reports cancellation, and each listener call is skipped when no listener is set.
 */
package com.galvavo.camera.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.galvavo.camera.R;
import com.galvavo.camera.model.PicSize;
import com.galvavo.camera.v2.util.ToastUtil;

/**
 * 自定义尺寸（像素）
 */
public class CustomSizeDialog extends Dialog {
    private OnCustomSizeListener onCustomSizeListener;

    public interface OnCustomSizeListener {
        void onCustomSizeConfirmed(PicSize customSize);

        void onCustomSizeCancelled();
    }

    public CustomSizeDialog(Activity activity) {
        super(activity);
    }

    public void setOnCustomSizeListener(OnCustomSizeListener onCustomSizeListener) {
        this.onCustomSizeListener = onCustomSizeListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_custom_size);
        EditText etWidth = findViewById(R.id.et_width);
        EditText etHeight = findViewById(R.id.et_height);
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // parseSize turns blank or non-integer text into 0, which the check below rejects.
                int width = parseSize(etWidth.getText().toString());
                int height = parseSize(etHeight.getText().toString());
                // Zero and negative values fail, so "-5" or an empty field shows the toast, and
                // there is no upper bound.
                if (width <= 0 || height <= 0) {
                    ToastUtil.showToast(getContext(), "请输入有效的宽度和高度");
                    // Returning without dismiss lets the user correct the input.
                    return;
                }
                if (onCustomSizeListener != null) {
                    onCustomSizeListener.onCustomSizeConfirmed(new PicSize("自定义", width, height));
                }
                dismiss();
            }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onCustomSizeListener != null) {
                    onCustomSizeListener.onCustomSizeCancelled();
                }
                dismiss();
            }
        });
    }

    /**
     * @return 输入的像素值，为空或不是整数时返回0
     */
    private static int parseSize(String text) {
        // This covers null and empty text, while whitespace-only text gets past here, trims to
        // empty and fails parsing.
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        try {
            // Surrounding spaces are trimmed, so " 300 " gives 300, while "12.5" or a number
            // beyond int range throws and yields 0.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
