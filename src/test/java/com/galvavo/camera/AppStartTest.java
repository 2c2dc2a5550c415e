package com.galvavo.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galvavo.camera.v2.MainActivity;
import com.galvavo.camera.v2.fragment.HomeFragment;
import com.galvavo.camera.v2.fragment.PhotoFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: ZJZApplication, then the manifest's launcher activity, consent, splash and home, with a
 * screenshot of each screen in target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class AppStartTest {

    @BeforeClass
    public static void server() throws Exception {
        TestSupport.startServer();
    }

    @Test
    public void startReachesHomeThroughConsentAndSplash() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ZJZApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashPreActivity consent = TestSupport.launch(launch);
        assertEquals(View.VISIBLE, consent.findViewById(R.id.fake_dialog).getVisibility());
        TestSupport.screenshot(consent, "1-consent");

        consent.findViewById(R.id.btn_ok).performClick();
        SplashActivity splash = TestSupport.next(consent);
        TestSupport.screenshot(splash, "2-splash");

        TestSupport.waitFor("the splash to open main", () -> shadowOf(splash).peekNextStartedActivity() != null);
        MainActivity main = TestSupport.next(splash);
        TestSupport.waitFor("home to show its specs", () -> {
            Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.zjz);
            if (!(home instanceof HomeFragment) || home.getChildFragmentManager().getFragments().isEmpty()) {
                return false;
            }
            Fragment photo = home.getChildFragmentManager().getFragments().get(0);
            RecyclerView specs = photo.getView() == null ? null : photo.getView().findViewById(R.id.rv_popular_specs);
            return photo instanceof PhotoFragment && specs != null && specs.getAdapter().getItemCount() == 12;
        });
        TestSupport.screenshot(main, "3-home");
    }
}
