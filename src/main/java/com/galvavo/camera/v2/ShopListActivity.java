/*
 * Shows the print shops from ShopItem.getAllItem as a list of icon and name rows. Tapping a row
 * hands its path to whatever app handles it through an ACTION_VIEW intent, and shows a toast when
 * no app can.
 */
package com.galvavo.camera.v2;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.galvavo.camera.R;
import com.galvavo.camera.model.ShopItem;
import com.galvavo.camera.v2.util.ToastUtil;
import com.qmuiteam.qmui.widget.QMUITopBar;

import java.util.List;

/**
 * 冲印店铺列表，点击打开店铺链接
 */
public class ShopListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the spec layout, which must supply top_bar and rv_list.
        setContentView(R.layout.activity_spec);
        QMUITopBar topBar = findViewById(R.id.top_bar);
        topBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        topBar.setTitle("冲印店铺");
        RecyclerView rvList = findViewById(R.id.rv_list);
        rvList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter reads the list it is given directly at bind time.
        rvList.setAdapter(new ShopAdapter(ShopItem.getAllItem()));
    }

    private void openShop(ShopItem item) {
        try {
            // Uri.parse does no validation, and the system picks a handler for whatever scheme the
            // path carries.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.path)));
        } catch (ActivityNotFoundException e) {
            ToastUtil.showToast(this, "请先安装淘宝");
        }
    }

    /**
     * An inner class, so rows can call openShop and tie Glide to this activity.
     */
    private class ShopAdapter extends RecyclerView.Adapter<ShopAdapter.ShopHolder> {
        private final List<ShopItem> items;

        ShopAdapter(List<ShopItem> items) {
            this.items = items;
        }

        @NonNull
        @Override
        public ShopHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ShopHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shop, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ShopHolder holder, int position) {
            ShopItem item = items.get(position);
            holder.tvName.setText(item.name);
            // Tied to the activity, so pending loads are cleared when the activity is destroyed.
            Glide.with(ShopListActivity.this).load(item.icon).into(holder.ivIcon);
            // Set again on each bind so a recycled row opens the item it now shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openShop(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class ShopHolder extends RecyclerView.ViewHolder {
            final ImageView ivIcon;
            final TextView tvName;

            ShopHolder(@NonNull View itemView) {
                super(itemView);
                // Views are looked up once per holder, not on every bind.
                ivIcon = itemView.findViewById(R.id.iv_icon);
                tvName = itemView.findViewById(R.id.tv_name);
            }
        }
    }
}
