/*
 * Consent gate that runs before SplashActivity. It builds the notice text with two clickable links
 * that open WebPage with a link and a title, then reads a boolean from the config preferences. If
 * that value is already true the user goes straight to SplashActivity; otherwise the in-layout
 * dialog is shown and its two buttons decide.
 */
package com.galvavo.camera;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.blankj.utilcode.util.SpanUtils;

public class SplashPreActivity extends AppCompatActivity {
    private static final String TAG = "SplashActivity";
    TextView tvContent;
    View fakeContent;
    private SharedPreferences sharedPreferences;
    /**
     * Preference key for acceptance; switching to a new key makes every user see the dialog again,
     * since an absent key reads as false.
     */
    private final String SP_KEY = "isAccept44";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        tvContent = findViewById(R.id.tv_content);
        String content = getString(R.string.content);
        // Each clickable span passes WebPage its page through the data:link and data:title extras.
        SpanUtils
                .with(tvContent)
                .append(content)
                .append("可阅读")
                .append("用户协议").setClickSpan(Color.parseColor("#1024E4"), true, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 打开协议对应的网页
                        Intent intent = new Intent(SplashPreActivity.this, WebPage.class);
                        intent.putExtra("data:link", UrlConst.getAg());
                        intent.putExtra("data:title", "用户协议");
                        startActivity(intent);
                    }
                })
                .append("和")
                .append("隐私政策").setClickSpan(Color.parseColor("#1024E4"), true, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(SplashPreActivity.this, WebPage.class);
                        intent.putExtra("data:link", UrlConst.getAppPrivacy());
                        intent.putExtra("data:title", "隐私权政策");
                        startActivity(intent);
                    }
                })
                .append("。")
                .create();

        sharedPreferences = getSharedPreferences("config", MODE_PRIVATE);

        fakeContent = findViewById(R.id.fake_dialog);

        // Defaults to false, so a fresh install always shows the dialog.
        boolean isArgee = sharedPreferences.getBoolean(SP_KEY, false);

        if (isArgee) {
            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
            // finish removes this screen, so back from the splash does not return here.
            finish();
        } else {
            fakeContent.setVisibility(View.VISIBLE);
            showDialog();
        }
    }

    private void showDialog() {
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fakeContent.setVisibility(View.GONE);
                // Declining hides the dialog and closes every activity in this task; nothing is
                // stored, so the dialog shows again on the next launch.
                finishAffinity();
            }
        });
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fakeContent.setVisibility(View.GONE);
                // apply writes to disk asynchronously, but the in-memory value is already true, so
                // an immediate relaunch skips the dialog.
                sharedPreferences.edit().putBoolean(SP_KEY, true).apply();
                Intent intent = new Intent(SplashPreActivity.this, SplashActivity.class);
                startActivity(intent);
                // Same hand-off as the accepted path in onCreate, so both routes reach
                // SplashActivity the same way.
                finish();
            }
        });
    }
}
