/*
 * Drives the app from its launcher intent through the consent screen, splash and home. It also
 * checks the decline path, the skip once consent is stored, and the consent text's two links.
 * Consent is kept as isAccept44 in the config preferences. Each start screen is saved by
 * TestSupport.screenshot. The class renders natively on a fixed 360×720 dp xhdpi screen, so the
 * screenshots have real pixels at a set size.
 */
package com.galvavo.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galvavo.camera.v2.MainActivity;
import com.galvavo.camera.v2.fragment.HomeFragment;
import com.galvavo.camera.v2.fragment.PhotoFragment;
import com.qmuiteam.qmui.widget.QMUITopBar;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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

    /**
     * The server is started once for the whole class.
     */
    @BeforeClass
    public static void server() throws Exception {
        TestSupport.startServer();
    }

    @Test
    public void startReachesHomeThroughConsentAndSplash() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The manifest's application class must be ZJZApplication, and its launcher intent must
        // open SplashPreActivity.
        assertTrue(app instanceof ZJZApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashPreActivity consent = TestSupport.launch(launch);
        // With nothing stored in a fresh run, the consent dialog is visible.
        assertEquals(View.VISIBLE, consent.findViewById(R.id.fake_dialog).getVisibility());
        TestSupport.screenshot(consent, "1-consent");

        // Accepting leads straight to SplashActivity.
        consent.findViewById(R.id.btn_ok).performClick();
        SplashActivity splash = TestSupport.next(consent);
        TestSupport.screenshot(splash, "2-splash");

        // The splash starts MainActivity only later, so the test waits for the started intent and
        // only peeks, leaving it for next() to take.
        TestSupport.waitFor("the splash to open main", () -> shadowOf(splash).peekNextStartedActivity() != null);
        MainActivity main = TestSupport.next(splash);
        // Home counts as shown once HomeFragment in R.id.zjz has a PhotoFragment child whose
        // popular-spec list holds 12 entries; each step is checked because any part may not exist
        // yet.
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

    @Test
    public void declineClosesTheAppAndStoresNothing() throws Exception {
        SplashPreActivity consent = Robolectric.buildActivity(SplashPreActivity.class).setup().get();
        consent.findViewById(R.id.btn_cancel).performClick();
        assertTrue(consent.isFinishing());
        assertNull(shadowOf(consent).getNextStartedActivity());
        assertFalse(consent.getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("isAccept44", false));
    }

    @Test
    public void laterLaunchSkipsTheDialog() {
        RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE)
                .edit().putBoolean("isAccept44", true).commit();
        SplashPreActivity consent = Robolectric.buildActivity(SplashPreActivity.class).setup().get();
        assertTrue(consent.isFinishing());
        assertEquals(View.GONE, consent.findViewById(R.id.fake_dialog).getVisibility());
        assertEquals(SplashActivity.class.getName(), shadowOf(consent).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void linksOpenTheAgreementAndPrivacyPages() throws Exception {
        SplashPreActivity consent = Robolectric.buildActivity(SplashPreActivity.class).setup().get();
        TextView content = consent.findViewById(R.id.tv_content);
        Spanned text = (Spanned) content.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        String[][] expected = {{"用户协议", UrlConst.getAg()}, {"隐私权政策", UrlConst.getAppPrivacy()}};
        for (int i = 0; i < 2; i++) {
            links[i].onClick(content);
            WebPage page = TestSupport.next(consent);
            QMUITopBar topBar = page.findViewById(R.id.top_bar);
            assertEquals(expected[i][0], topBar.getTitle().toString());
            assertEquals(expected[i][1], shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
        }
    }
}
