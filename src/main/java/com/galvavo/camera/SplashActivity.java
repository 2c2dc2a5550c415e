/*
 * Splash screen that shows the app icon and name, asks AdLoc for a location, and only when that
 * listener fires loads a splash ad into adContainer. The ad reports back through
 * AdSplash.SplashLister: its enterMain goes straight on, while onADDismissed goes through next(),
 * which uses canJump to move on only when the activity is in the foreground. onPause, onResume and
 * onStop keep canJump and mForceGoMain up to date, so a dismissal that happened while the screen
 * was hidden, or a return after being stopped, still leads to MainActivity.
 */
package com.galvavo.camera;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galvavo.camera.ad.AdLoc;
import com.galvavo.camera.ad.model.AMapLocationListener;
import com.galvavo.camera.ad.pos.AdSplash;
import com.galvavo.camera.v2.MainActivity;
import com.galvavo.camera.v2.util.AppUtil;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;

import java.util.concurrent.TimeUnit;

public class SplashActivity extends AppCompatActivity {
    private static final String TAG = "SplashActivity";
    /**
     * True while resumed; next() treats false as "come back later" and sets it, so the following
     * onResume completes the jump.
     */
    public boolean canJump = false;
    private boolean needStartDemoList = true;
    /**
     * Set once the activity is stopped; the next onResume then skips the ad and opens
     * MainActivity.
     */
    public boolean mForceGoMain = false;
    private long fetchSplashADTime = 0;

    FrameLayout adContainer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_v2);

        // 初始化视图
        ImageView splashIcon = findViewById(R.id.splash_icon);
        adContainer = findViewById(R.id.splash_container);
        TextView splashAppName = findViewById(R.id.splash_app_name);

        // 设置应用名称
        splashAppName.setText("免费证件照王");

        // 设置启动页图标
        Drawable appIcon = AppUtil.getAppIcon(this, getPackageName());
        if (appIcon != null) {
            splashIcon.setImageDrawable(appIcon);
        } else {
            splashIcon.setImageResource(R.mipmap.ic_logo);
        }
        AdLoc.getLocation(this, new AMapLocationListener() {
            @Override
            public void onLocationChanged(Address aMapLocation) {
                loadSplashAd();
            }
        });
    }

    void enterMain() {
        // Waits 600 ms, then starts MainActivity on the main thread and finishes, so back cannot
        // return to the splash.
        Observable.timer(600l, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((param) -> {
                    Intent intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
                    finish();
                });
    }

    @Override
    protected void onPause() {
        super.onPause();
        canJump = false;
    }

    /**
     * Example: the ad is dismissed while paused, canJump is false and becomes true; on resume
     * canJump is true, so next() runs again and enters main.
     */
    private void next() {
        if (canJump) {
            if (needStartDemoList) {
                enterMain();
            }
        } else {
            canJump = true;
        }
    }

    private void loadSplashAd() {
        AdSplash adSplash = new AdSplash(this, new AdSplash.SplashLister() {
            @Override
            public void enterMain() {
                SplashActivity.this.enterMain();
            }

            @Override
            public void onADDismissed() {
                next();
            }

        }, adContainer);
        adSplash.showSplash();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mForceGoMain) {
            enterMain();
        } else if (canJump) {
            next();
        }
        // Set after the checks so that a dismissal arriving while resumed passes next() on its
        // first call.
        canJump = true;
    }


    @Override
    protected void onStop() {
        super.onStop();
        mForceGoMain = true;
        canJump = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes these key events, so the back key cannot leave the splash.
        if ((keyCode == KeyEvent.KEYCODE_BACK) || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
