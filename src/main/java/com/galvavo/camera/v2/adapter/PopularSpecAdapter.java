/*
 * Binds a list of PicSize specs to rows of name and pixel size and passes row taps to an optional
 * listener. The listener is read at tap time, so one set after binding still applies.
 */
package com.galvavo.camera.v2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galvavo.camera.R;
import com.galvavo.camera.model.PicSize;

import java.util.List;

/**
 * 规格列表：每项显示名称和像素尺寸
 */
public class PopularSpecAdapter extends RecyclerView.Adapter<PopularSpecAdapter.SpecHolder> {
    private final Context context;
    /**
     * Kept by reference and read at bind time, so changes need a notify call before they show.
     */
    private final List<PicSize> specs;
    private OnSpecClickListener onSpecClickListener;

    public interface OnSpecClickListener {
        void onSpecClick(PicSize picSize);
    }

    public PopularSpecAdapter(Context context, List<PicSize> specs) {
        this.context = context;
        this.specs = specs;
    }

    public void setOnSpecClickListener(OnSpecClickListener onSpecClickListener) {
        this.onSpecClickListener = onSpecClickListener;
    }

    @NonNull
    @Override
    public SpecHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false applies its layout params while leaving the
        // adding to RecyclerView.
        return new SpecHolder(LayoutInflater.from(context).inflate(R.layout.item_spec, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SpecHolder holder, int position) {
        PicSize picSize = specs.get(position);
        holder.tvName.setText(picSize.name);
        // For example, 295 by 413 shows as 295×413px.
        holder.tvSize.setText(picSize.width + "×" + picSize.height + "px");
        // Set again on every bind so a recycled row reports the spec it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing until a listener is set.
                if (onSpecClickListener != null) {
                    onSpecClickListener.onSpecClick(picSize);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return specs.size();
    }

    static class SpecHolder extends RecyclerView.ViewHolder {
        final TextView tvName;
        final TextView tvSize;

        /**
         * Caches both text views once per row.
         */
        SpecHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_name);
            tvSize = itemView.findViewById(R.id.tv_size);
        }
    }
}
