/*
 * Exercises the app's ad positions under Robolectric: splash, interstitial, reward dialog, home
 * banner, native and feed, plus the location lookup. A server is started once for the class, and
 * each test first waits for AdSdk to report ads open, so it begins with a loaded configuration.
 * Which fallback position was tried is read through the static appId of GDTAdSdk. That value is
 * reset to null before an attempt, so a non-null value afterwards shows GDT was started. Display
 * times kept in the ad_display_prefs preferences drive the skipping rules.
 */
package com.galvavo.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.widget.FrameLayout;

import com.galvavo.camera.ad.AdLoc;
import com.galvavo.camera.ad.AdSdk;
import com.galvavo.camera.ad.pos.AdFeed;
import com.galvavo.camera.ad.pos.AdNative;
import com.galvavo.camera.ad.pos.AdSplash;
import com.galvavo.camera.v2.MainActivity;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.managers.GDTAdSdk;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The ad positions through ad.AdSdk and ad/pos/*, with the configuration from the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * A bare Activity, built fresh for each test.
     */
    private Activity activity;

    @BeforeClass
    public static void server() throws Exception {
        TestSupport.startServer();
    }

    @Before
    public void configured() {
        // The fallback assertions below assume the configuration is present; the no-configuration
        // cases go through withoutConfiguration instead.
        TestSupport.waitFor("the ad configuration", () -> AdSdk.getInstance().isAdOpen());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Runs the block with the ad configuration cleared. It clears it again afterwards and calls
     * initAdSdk in finally, so later tests get a configuration back even when an assertion inside
     * fails.
     */
    private void withoutConfiguration(Runnable run) throws Exception {
        TestSupport.forgetAdConfig();
        try {
            TestSupport.withDeadApi(run);
        } finally {
            TestSupport.forgetAdConfig();
            AdSdk.getInstance().initAdSdk();
        }
    }

    /** The app id that the GDT stand-in was last started with: the GDT position that the app tried. */
    private static Object gdtAppId(Object set) {
        try {
            Field field = GDTAdSdk.class.getDeclaredField("appId");
            field.setAccessible(true);
            Object last = field.get(null);
            field.set(null, set);
            return last;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void splashTriesMainThenFallbackOnceOrEntersMainAtOnceWithoutConfiguration() throws Exception {
        // A one-element array lets the anonymous listener count calls.
        int[] entered = {0};
        AdSplash.SplashLister lister = new AdSplash.SplashLister() {
            @Override
            public void onADDismissed() {
            }

            @Override
            public void enterMain() {
                entered[0]++;
            }
        };
        gdtAppId(null);
        new AdSplash(activity, lister, new FrameLayout(activity)).showSplash();
        // While a configuration is loaded, showSplash does not call enterMain synchronously.
        assertEquals(0, entered[0]);
        TestSupport.waitFor("main", () -> entered[0] > 0);
        // Another second of main-looper time still leaves the count at 1, showing the fallback
        // does not enter main a second time.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(1, entered[0]);
        // TT is the main splash position, GDT the fallback.
        assertEquals("GDT_APP_ID_PLACEHOLDER", gdtAppId(null));

        // With no configuration, showSplash enters main at once, taking the count from 1 to 2
        // before it returns.
        withoutConfiguration(() -> {
            new AdSplash(activity, lister, new FrameLayout(activity)).showSplash();
            assertEquals(2, entered[0]);
        });
    }

    @Test
    public void interstitialIsSkippedWithinAnHourOfTheLastShowing() throws Exception {
        // Ten minutes ago, 600,000 ms, falls inside the hour, so no ad position is started and
        // appId stays null.
        activity.getSharedPreferences("ad_display_prefs", Context.MODE_PRIVATE).edit()
                .putLong("last_inter_ad_shown_time", System.currentTimeMillis() - 10 * 60 * 1000).commit();
        gdtAppId(null);
        AdSdk.getInstance().showInterAd(activity);
        TestSupport.waitFor("nothing", () -> true);
        assertNull(gdtAppId(null));

        // Sixty-one minutes ago, 3,660,000 ms, is past the hour, so showNewInter goes on to the
        // positions.
        activity.getSharedPreferences("ad_display_prefs", Context.MODE_PRIVATE).edit()
                .putLong("last_inter_ad_shown_time", System.currentTimeMillis() - 61 * 60 * 1000).commit();
        AdSdk.getInstance().showNewInter(activity);
        // TT (main) has no ad, so the GDT fallback position is tried.
        TestSupport.waitFor("the fallback position", () -> gdtAppId(null) != null);
    }

    @Test
    public void rewardDialogUnlocksOrCancelsAndIsSkippedWhenCappedOrOff() throws Exception {
        int[] reward = {0};
        // The callback receives 1 when 解锁 is chosen and -1 when 取消 is chosen.
        AdSdk.getInstance().showReward(activity, pos -> reward[0] = pos, "是否解锁次功能？");
        assertTrue(TestSupport.latestDialogShows("是否解锁次功能？"));
        TestSupport.clickInLatestDialog("解锁");
        assertEquals(1, reward[0]);

        AdSdk.getInstance().showReward(activity, pos -> reward[0] = pos, "是否解锁次功能？");
        TestSupport.clickInLatestDialog("取消");
        assertEquals(-1, reward[0]);

        // A reward shown 30 minutes ago skips the dialog: the callback gets 1 straight away, and
        // the reset just before lets the null check prove no dialog appeared.
        activity.getSharedPreferences("ad_display_prefs", Context.MODE_PRIVATE).edit()
                .putLong("last_reward_ad_shown_time", System.currentTimeMillis() - 30 * 60 * 1000).commit();
        ShadowDialog.reset();
        AdSdk.getInstance().showReward(activity, pos -> reward[0] = pos, "是否解锁次功能？");
        assertEquals(1, reward[0]);
        assertNull(ShadowDialog.getLatestDialog());

        // With the display times cleared, only the missing configuration can explain the skipped
        // dialog below.
        activity.getSharedPreferences("ad_display_prefs", Context.MODE_PRIVATE).edit().clear().commit();
        withoutConfiguration(() -> {
            reward[0] = 0;
            AdSdk.getInstance().showReward(activity, pos -> reward[0] = pos, "是否解锁次功能？");
            assertEquals(1, reward[0]);
            assertNull(ShadowDialog.getLatestDialog());
        });
    }

    @Test
    public void homeBannerTakesTheFullWidthAtSixPointFourToOne() {
        // A full MainActivity is needed because the banner is placed into its ad_container.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor("the banner view", () -> {
            FrameLayout container = main.findViewById(R.id.ad_container);
            return container != null && container.getChildCount() == 1;
        });
        FrameLayout container = main.findViewById(R.id.ad_container);
        assertTrue(container.getChildAt(0) instanceof UnifiedBannerView);
        Point display = new Point();
        main.getWindowManager().getDefaultDisplay().getSize(display);
        assertEquals(display.x, container.getChildAt(0).getLayoutParams().width);
        // Height is the width divided by 6.4, rounded: a display 1080 px wide gives 168.75, so
        // 169.
        assertEquals(Math.round(display.x / 6.4f), container.getChildAt(0).getLayoutParams().height);
    }

    @Test
    public void nativeWithoutPositionFallsBackToBannerAndFeedTriesItsFallback() throws Exception {
        FrameLayout container = new FrameLayout(activity);
        // With no native position, AdNative fills the container with a UnifiedBannerView instead.
        new AdNative(activity, container).show();
        TestSupport.waitFor("the banner instead", () -> container.getChildCount() == 1);
        assertTrue(container.getChildAt(0) instanceof UnifiedBannerView);

        gdtAppId(null);
        List<Object> loaded = new ArrayList<>();
        // Both callbacks record what they receive, so an empty list afterwards shows neither was
        // called.
        new AdFeed(activity, 5, new AdFeed.OnAdListInterface() {
            @Override
            public void onTTAd(List<TTNativeExpressAd> list) {
                loaded.add(list);
            }

            @Override
            public void onQQAd(List<NativeExpressADView> list) {
                loaded.add(list);
            }
        }).loadFeed();
        // TT (main) has no ad, so the GDT fallback position is tried; neither hands on a list.
        TestSupport.waitFor("the fallback position", () -> gdtAppId(null) != null);
        assertTrue(loaded.isEmpty());
    }

    @Test
    public void locationGivesTheAddressWithPermissionAndNullWithout() {
        // Seeded with a non-null Address, so the null check proves the callback really wrote null.
        Address[] got = {new Address(Locale.CHINA)};
        boolean[] called = {false};
        AdLoc.getLocation(activity, address -> {
            called[0] = true;
            got[0] = address;
        });
        TestSupport.waitFor("the location callback", () -> called[0]);
        assertNull(got[0]);

        // Coarse permission plus an enabled network provider with a known last location gives the
        // lookup something to resolve.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(31.23);
        location.setLongitude(121.47);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        called[0] = false;
        AdLoc.getLocation(activity, address -> {
            called[0] = true;
            got[0] = address;
        });
        // The callback is not made during getLocation itself, only later.
        assertFalse(called[0]);
        TestSupport.waitFor("the location callback", () -> called[0]);
        // The address carries the coordinates of the seeded location, compared to within 1e-9.
        assertEquals(31.23, got[0].getLatitude(), 1e-9);
        assertEquals(121.47, got[0].getLongitude(), 1e-9);
    }
}
