/*
 * Hosts the fragment-based main screen, starting on HomeFragment inside the container that
 * getContextViewId returns. On creation it initializes UMConfigure and, if AdSdk reports ads as
 * open, shows an interstitial half a second later. Back on the home fragment opens an exit
 * confirmation, with an ad shown first if ads are open.
 */
package com.galvavo.camera.v2;

import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import com.qmuiteam.qmui.arch.annotation.DefaultFirstFragment;
import com.galvavo.camera.R;
import com.galvavo.camera.ad.AdSdk;
import com.galvavo.camera.v2.base.BaseFragmentActivity;
import com.galvavo.camera.v2.fragment.HomeFragment;
import com.umeng.commonsdk.UMConfigure;

@DefaultFirstFragment(HomeFragment.class)
public class MainActivity extends BaseFragmentActivity {

    @Override
    protected int getContextViewId() {
        return R.id.zjz;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UMConfigure.init(this, "YOUR_UMENG_APP_KEY"
        , "honor免费证件照王", UMConfigure.DEVICE_TYPE_PHONE, null);
        if (AdSdk.getInstance().isAdOpen()){
            // The no-argument Handler posts to this thread's looper, so the ad is shown 500 ms
            // after onCreate has returned rather than during it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AdSdk.getInstance().showNewInter(MainActivity.this);
                }
            }, 500);
        }
    }

    @Override
    public void onBackPressed() {
        // This is an exact class comparison, so only HomeFragment itself, not a subclass, leads to
        // the exit dialog, and every other fragment gets the default back navigation.
        if (getCurrentFragment().getClass() == HomeFragment.class ){
            showInterstitialAdWhenExit();
        }else {
            super.onBackPressed();
        }
    }

    private void showInterstitialAdWhenExit() {
        boolean open = AdSdk.getInstance().isAdOpen();
        if (open) {
            AdSdk.getInstance().showInterAd(this);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("温馨提示");
        builder.setMessage("确定要退出么？");
        builder.setCancelable(true);
        // Confirming ends the whole process through System.exit(0) rather than just finishing this
        // activity.
        builder.setPositiveButton("是的", (dialog, which) -> System.exit(0));
        builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
        builder.show();
    }

}
