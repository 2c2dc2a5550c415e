/*
 * Shows the size reference table, with every preset from Const.allPicList listed under a top bar
 * that has a back button. The list type passed to newInstance is stored under TYPE in the
 * fragment's arguments.
 */
package com.galvavo.camera.v2.fragment.fav;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvavo.camera.Const;
import com.galvavo.camera.R;
import com.galvavo.camera.v2.adapter.PopularSpecAdapter;
import com.galvavo.camera.v2.base.BaseFragment;
import com.qmuiteam.qmui.widget.QMUITopBar;

/**
 * 尺寸对照表
 */
public class SizeListFragment extends BaseFragment {

    /**
     * @param type 列表类型，0 为所有证件照规格
     */
    public static SizeListFragment newInstance(int type) {
        // Arguments survive fragment recreation, unlike constructor fields.
        Bundle args = new Bundle();
        args.putInt("TYPE", type);
        SizeListFragment fragment = new SizeListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View onCreateView() {
        // Inflating with a null parent means the root's XML layout params are not applied here.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.activity_spec, null);
        QMUITopBar topBar = view.findViewById(R.id.top_bar);
        topBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back goes through the host activity's own back handling.
                requireActivity().onBackPressed();
            }
        });
        topBar.setTitle("尺寸对照表");
        RecyclerView rvList = view.findViewById(R.id.rv_list);
        rvList.setLayoutManager(new LinearLayoutManager(getContext()));
        // No tap listener is set, so the rows are display only.
        rvList.setAdapter(new PopularSpecAdapter(getContext(), Const.allPicList));
        return view;
    }
}
