/*
 * Common base for the app's fragments, adding nothing to QMUIFragment.
 */
package com.galvavo.camera.v2.base;

import com.qmuiteam.qmui.arch.QMUIFragment;

public abstract class BaseFragment extends QMUIFragment {
}
