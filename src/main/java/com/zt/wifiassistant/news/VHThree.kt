/*
 * Holds a news row's container, title, three image views and an ad slot, each looked up once from
 * the inflated item view when the holder is built so binding code can fill them without repeated
 * lookups.
 */
package com.zt.wifiassistant.news

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.galvavo.camera.R

class VHThree(itemView: View) :RecyclerView.ViewHolder(itemView) {
    var item3 :ConstraintLayout = itemView.findViewById(R.id.news_item_3)
    var title :TextView = itemView.findViewById(R.id.news_item_title_th)
    var img1 : ImageView= itemView.findViewById(R.id.news_item_title_th_iv1)
    var img2 : ImageView= itemView.findViewById(R.id.news_item_title_th_iv2)
    var img3 : ImageView= itemView.findViewById(R.id.news_item_title_th_iv3)
    /**
     * Unlike the other fields this is val, so the ad container reference cannot be reassigned
     * after construction.
     */
    val ad :FrameLayout = itemView.findViewById(R.id.item_news_three_line_native_ad)
}
