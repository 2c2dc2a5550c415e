/*
 * Feeds a two-page pager with SinglePicFragment pages built from one image path, size and style.
 * It records each page as the pager creates or restores it, so callers can reach the live fragment
 * of a page.
 */
package com.galvavo.camera;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galvavo.camera.model.PicSize;

/**
 * 保存页的两页：电子版(saveType 1)和排版(saveType 2)
 */
public class PicPreviewFragmentAdapter extends FragmentPagerAdapter {
    private final PicSize picSize;
    private final String path;
    private final boolean isOriginalStyle;
    /**
     * Its length fixes the page count, and each slot stays null until instantiateItem runs for
     * that position.
     */
    private final SinglePicFragment[] createdFragments = new SinglePicFragment[2];

    public PicPreviewFragmentAdapter(FragmentManager fm, PicSize picSize, String path, boolean isOriginalStyle) {
        // Only the visible page is resumed, and the other page stays at most started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.picSize = picSize;
        this.path = path;
        this.isOriginalStyle = isOriginalStyle;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Position 0 becomes type 1 and position 1 becomes type 2.
        return SinglePicFragment.newInstance(position + 1, path, picSize, isOriginalStyle);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The base class returns a fragment the FragmentManager already holds when one exists and
        // calls getItem only otherwise, so recording it here also covers restored pages.
        SinglePicFragment fragment = (SinglePicFragment) super.instantiateItem(container, position);
        createdFragments[position] = fragment;
        return fragment;
    }

    @Override
    public int getCount() {
        return createdFragments.length;
    }

    /**
     * @return 该页已创建的Fragment，未创建时为null
     */
    public SinglePicFragment getCreatedFragment(int position) {
        return createdFragments[position];
    }
}
