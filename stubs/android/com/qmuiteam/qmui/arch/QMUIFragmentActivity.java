/*
 * Stand-in for QMUI's arch module (com.qmuiteam.qmui.arch), which no registry serves here. The content
 * is one container with the id getContextViewId(); without saved state it shows the fragment named by
 * @DefaultFirstFragment. startFragment replaces the container's fragment and keeps the old one on the
 * back stack, which back pops before the activity finishes.
 */
package com.qmuiteam.qmui.arch;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.qmuiteam.qmui.arch.annotation.DefaultFirstFragment;

public abstract class QMUIFragmentActivity extends AppCompatActivity {

    protected abstract int getContextViewId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(getContextViewId());
        setContentView(container);
        DefaultFirstFragment first = getClass().getAnnotation(DefaultFirstFragment.class);
        if (savedInstanceState == null && first != null) {
            try {
                getSupportFragmentManager().beginTransaction()
                        .add(getContextViewId(), first.value().newInstance())
                        .commitNow();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + first.value(), e);
            }
        }
    }

    public void startFragment(QMUIFragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(getContextViewId(), fragment)
                .addToBackStack(fragment.getClass().getSimpleName())
                .commit();
    }

    public Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(getContextViewId());
    }
}
