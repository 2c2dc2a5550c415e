/*
 * Hosts the home screen by placing a PhotoFragment inside a bare container.
 */
package com.galvavo.camera.v2.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galvavo.camera.R;
import com.galvavo.camera.v2.base.BaseFragment;

/**
 * 首页，内容为 PhotoFragment
 */
public class HomeFragment extends BaseFragment {

    @Override
    protected View onCreateView() {
        FrameLayout frameLayout = new FrameLayout(requireContext());
        // The child transaction targets this id, and restored child fragments are reattached to it
        // after recreation.
        frameLayout.setId(R.id.home_container);
        return frameLayout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After recreation the child FragmentManager restores PhotoFragment itself, so adding
        // another here would stack a second copy.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.home_container, new PhotoFragment())
                    .commit();
        }
    }
}
