/*
 * Lets the user build a color from red, green and blue sliders with a live swatch. The color field
 * is the shared state: setColor seeds it before the dialog is first shown, and onCreate copies its
 * channels onto the sliders. Each slider move rebuilds it and reports to the change listener, and
 * OK hands it to the selection listener.
 */
package com.galvavo.camera.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import com.galvavo.camera.R;

/**
 * 颜色选择：红、绿、蓝三个滑块和色块预览
 */
public class ColorPickerDialog extends Dialog {
    /**
     * White until setColor is called.
     */
    private int color = Color.WHITE;
    private OnColorChangedListener onColorChangedListener;
    private OnColorSelectedListener onColorSelectedListener;
    private View swatch;
    private SeekBar sbRed;
    private SeekBar sbGreen;
    private SeekBar sbBlue;

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    public ColorPickerDialog(Context context) {
        super(context);
    }

    /**
     * This affects the sliders only if called before onCreate runs, and later it changes the field
     * but not the sliders.
     */
    public void setColor(int color) {
        this.color = color;
    }

    public void setOnColorChangedListener(OnColorChangedListener onColorChangedListener) {
        this.onColorChangedListener = onColorChangedListener;
    }

    public void setOnColorSelectedListener(OnColorSelectedListener onColorSelectedListener) {
        this.onColorSelectedListener = onColorSelectedListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_color_picker);
        swatch = findViewById(R.id.view_swatch);
        sbRed = findViewById(R.id.sb_red);
        sbGreen = findViewById(R.id.sb_green);
        sbBlue = findViewById(R.id.sb_blue);
        // These are set before the listener is attached below, so seeding the sliders fires no
        // change callback.
        sbRed.setProgress(Color.red(color));
        sbGreen.setProgress(Color.green(color));
        sbBlue.setProgress(Color.blue(color));
        swatch.setBackgroundColor(color);
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Rebuilt from all three sliders whichever one moved, with alpha forced to 255.
                // For example, red 255, green 128 and blue 0 give 0xFFFF8000, and any alpha in the
                // seeded color is lost.
                color = Color.rgb(sbRed.getProgress(), sbGreen.getProgress(), sbBlue.getProgress());
                swatch.setBackgroundColor(color);
                // Fires for every progress change, user-driven or not, since fromUser is ignored.
                if (onColorChangedListener != null) {
                    onColorChangedListener.onColorChanged(color);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        sbRed.setOnSeekBarChangeListener(listener);
        sbGreen.setOnSeekBarChangeListener(listener);
        sbBlue.setOnSeekBarChangeListener(listener);
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onColorSelectedListener != null) {
                    onColorSelectedListener.onColorSelected(color);
                }
                dismiss();
            }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel skips the selection listener, though the change listener may already have
                // seen interim colors.
                cancel();
            }
        });
    }
}
