/*
 * Shows the photo tips screen: a fragment whose view is the inflated tips layout, with a top bar
 * titled 拍照技巧 and a back button.
 */
package com.galvavo.camera.v2.fragment.fav;

import android.view.LayoutInflater;
import android.view.View;

import com.galvavo.camera.R;
import com.galvavo.camera.v2.base.BaseFragment;
import com.qmuiteam.qmui.widget.QMUITopBar;

/**
 * 拍照技巧
 */
public class TakePhotoSkillsFragment extends BaseFragment {

    @Override
    protected View onCreateView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_take_photo_skills, null);
        QMUITopBar topBar = view.findViewById(R.id.top_bar);
        topBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates to the activity's back handling, which HomeTest shows returns to
                // HomeFragment.
                requireActivity().onBackPressed();
            }
        });
        topBar.setTitle("拍照技巧");
        return view;
    }
}
