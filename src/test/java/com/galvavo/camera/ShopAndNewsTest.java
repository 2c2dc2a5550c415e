/*
 * Checks two screens' wiring: ShopListActivity lists every ShopItem and opens the tapped item's
 * path with ACTION_VIEW, and VHThree exposes the views of the three-image news layout.
 */
package com.galvavo.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.galvavo.camera.model.ShopItem;
import com.galvavo.camera.v2.ShopListActivity;
import com.zt.wifiassistant.news.VHThree;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The shop list and the three-image news item. */
@RunWith(RobolectricTestRunner.class)
public class ShopAndNewsTest {

    @Test
    public void shopListOpensTheTappedShopOrSaysNothingCanOpenIt() {
        ShopListActivity shops = Robolectric.buildActivity(ShopListActivity.class).setup().get();
        // Lets the posted work run so the RecyclerView lays out its rows before getChildAt is
        // used.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = shops.findViewById(R.id.rv_list);
        assertEquals(ShopItem.getAllItem().size(), list.getAdapter().getItemCount());
        list.getChildAt(1).performClick();
        Intent open = shadowOf(shops).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(ShopItem.getAllItem().get(1).path, open.getDataString());

        // With activity checking on, Robolectric throws when no activity resolves an intent, so
        // the tap on row 0 ends in the app's toast instead of a recorded start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        list.getChildAt(0).performClick();
        assertEquals("请先安装淘宝", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void threeImageNewsHolderBindsItsViews() {
        // Inflating against a FrameLayout without attaching gives the item its layout params, as a
        // RecyclerView parent would.
        View item = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.item_news_three, new FrameLayout(RuntimeEnvironment.getApplication()), false);
        VHThree holder = new VHThree(item);
        // getItem3 returns the root view itself; the other getters must each find a child in the
        // layout.
        assertEquals(item, holder.getItem3());
        assertNotNull(holder.getTitle());
        assertNotNull(holder.getImg1());
        assertNotNull(holder.getImg2());
        assertNotNull(holder.getImg3());
        assertNotNull(holder.getAd());
    }
}
