/*
 * Common base for activities, adding nothing to QMUIFragmentActivity.
 */
package com.galvavo.camera.v2.base;

import com.qmuiteam.qmui.arch.QMUIFragmentActivity;

public abstract class BaseFragmentActivity extends QMUIFragmentActivity {
}
