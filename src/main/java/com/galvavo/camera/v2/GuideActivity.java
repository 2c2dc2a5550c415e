/*
 * Shows a guide screen with a top bar whose back button acts like the system back key, and a photo
 * button that leads to SpecListActivity.
 */
package com.galvavo.camera.v2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.qmuiteam.qmui.widget.QMUITopBar;
import com.galvavo.camera.R;

public class GuideActivity extends AppCompatActivity {

    QMUITopBar topBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        initTopBar();
        findViewById(R.id.btn_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GuideActivity.this, SpecListActivity.class);
                startActivity(intent);
                // Finishing removes the guide from the back stack, so pressing back in the spec
                // list does not come back here.
                finish();
            }
        });
    }

    private void initTopBar() {
        topBar = findViewById(R.id.top_bar);
        topBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        topBar.setTitle("制作教程");
    }

}
