/*
 * Drives the save screen through Robolectric: each test starts SavePicActivity with a generated
 * PNG and the first size in Const.allPicList, then reads bitmaps from the two fragments that
 * PicPreviewFragmentAdapter created. Tab 0 holds the single photo and tab 1 the print sheet, which
 * the page requests from the API server and, when api.host points nowhere, tiles locally. Saving
 * goes through a dialog and the album provider installed in setup, and sharing goes through a
 * chooser and the file provider. Every asynchronous result is awaited with TestSupport.waitFor,
 * which runs the main looper until a condition holds.
 */
package com.galvavo.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;

import androidx.viewpager.widget.ViewPager;

import com.galvavo.camera.ad.AdSdk;
import com.qmuiteam.qmui.widget.tab.QMUITabSegment;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;

/** The save page: 电子版 and 排版 tabs, print sheets from the layout API or tiled locally, save and share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SavePageTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Rebuilt for each test by open(); adapter is the pager's adapter, cast so the created
     * fragments can be reached.
     */
    private SavePicActivity page;
    private PicPreviewFragmentAdapter adapter;

    @BeforeClass
    public static void server() throws Exception {
        TestSupport.startServer();
    }

    @Before
    public void open() throws Exception {
        // Installed before the activity is built, so saves in every test land in the app's
        // external "album" folder instead of Robolectric's media store.
        TestAlbumProvider.install();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SavePicActivity.class);
        // A 295×413 photo, the same size as the single tab's expected bitmap, with its face box at
        // (60, 80), 175×230.
        intent.putExtra("PICK_IMG", TestSupport.photo(folder.getRoot(), "id.png", 295, 413, 60, 80, 175, 230).getAbsolutePath());
        intent.putExtra("SIZE", Const.allPicList.get(0));
        page = Robolectric.buildActivity(SavePicActivity.class, intent).setup().get();
        adapter = (PicPreviewFragmentAdapter) ((ViewPager) page.findViewById(R.id.pic_viewpager)).getAdapter();
        // Setup does not return until tab 1 holds the 1200×1800 default sheet, so every test
        // starts with both fragments created and the first sheet request finished.
        TestSupport.waitFor("the 6-inch sheet", () -> adapter.getCreatedFragment(1) != null && isSize(adapter.getCreatedFragment(1).getBitmap(), 1200, 1800));
    }

    private static boolean isSize(Bitmap bitmap, int width, int height) {
        return bitmap != null && bitmap.getWidth() == width && bitmap.getHeight() == height;
    }

    @Test
    public void layoutTabAsksAgainOnEachChangeAndTilesLocallyWhenTheApiFails() {
        SinglePicFragment single = adapter.getCreatedFragment(0);
        assertTrue(isSize(single.getBitmap(), 295, 413));
        // The paper size selector is shown on the layout tab only.
        assertEquals(View.GONE, single.getView().findViewById(R.id.paper_size_selector).getVisibility());

        SinglePicFragment layout = adapter.getCreatedFragment(1);
        QMUITabSegment paperSizes = layout.getView().findViewById(R.id.paper_size_tabs);
        assertEquals(5, paperSizes.getTabCount());
        // Selecting index 2 must start a new request; the wait and the "A4" check below show that
        // index 2 is A4.
        paperSizes.selectTab(2);
        TestSupport.waitFor("the A4 sheet", () -> isSize(layout.getBitmap(), 2480, 3508));
        assertEquals("A4", layout.getCurrentPaperSize());

        // The switch change and its wait must both run inside withDeadApi, because api.host is
        // restored when the runnable returns. Worked numbers: 4 copies of 295 plus 5 gaps of 20
        // give 1280 wide, and 2 copies of 413 plus 3 gaps give 886 high, so the gaps also line the
        // edges.
        TestSupport.withDeadApi(() -> {
            ((Switch) layout.getView().findViewById(R.id.crop_line_switch)).setChecked(true);
            // 8 copies in 2 rows of 4 with 20 px gaps.
            TestSupport.waitFor("the local sheet", () -> isSize(layout.getBitmap(), 295 * 4 + 100, 413 * 2 + 60));
        });
    }

    @Test
    public void saveAfterTheRewardDialogWritesTheCurrentTab() {
        // The ad configuration is fetched asynchronously after startServer cleared AdNet's copy;
        // the save click waits until AdSdk reports ads open, so it meets the state in which the
        // dialog below is expected.
        TestSupport.waitFor("the ad configuration", () -> AdSdk.getInstance().isAdOpen());
        ((ViewPager) page.findViewById(R.id.pic_viewpager)).setCurrentItem(1);
        // Save does not write at once: the dialog must appear, and only the click on its button
        // leads to the toast.
        page.findViewById(R.id.btn_save).performClick();
        assertTrue(TestSupport.latestDialogShows("是否解锁次功能？"));
        TestSupport.clickInLatestDialog("解锁");
        // The toast text is the prefix followed by the saved file's path, so stripping the prefix
        // gives a file to decode; 1200×1800 shows that tab 1's sheet was written, not the photo.
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("保存成功: "));
        assertTrue(isSize(BitmapFactory.decodeFile(toast.substring("保存成功: ".length())), 1200, 1800));
    }

    @Test
    public void shareSendsTheCurrentTabThroughTheFileProvider() throws Exception {
        // No tab is changed here, so the shared image must be tab 0's 295×413 photo.
        page.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("分享我的电子证件照", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.galvavo.camera.fileprovider", image.getAuthority());
        // Opening through the content resolver checks that the file provider's URI resolves to
        // readable image data.
        try (InputStream in = page.getContentResolver().openInputStream(image)) {
            assertTrue(isSize(BitmapFactory.decodeStream(in), 295, 413));
        }
        // Runs the main looper's pending work after the share before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void localSheetOfASmallPhotoHoldsFullSizeCopiesEveryTimeAndLeavesTheAlbumAlone() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SavePicActivity.class);
        intent.putExtra("PICK_IMG", TestSupport.photo(folder.getRoot(), "small.png", 200, 300, 40, 60, 120, 160).getAbsolutePath());
        intent.putExtra("SIZE", Const.allPicList.get(0));
        SavePicActivity small = Robolectric.buildActivity(SavePicActivity.class, intent).setup().get();
        SinglePicFragment layout = ((PicPreviewFragmentAdapter) ((ViewPager) small.findViewById(R.id.pic_viewpager)).getAdapter()).getCreatedFragment(1);
        TestSupport.waitFor("the 6-inch sheet", () -> isSize(layout.getBitmap(), 1200, 1800));
        // TestAlbumProvider stores inserted images in this folder, so its file count shows whether
        // anything was saved to the album.
        File album = small.getExternalFilesDir("album");
        int inAlbum = album.list().length;

        TestSupport.withDeadApi(() -> {
            Switch cropLine = layout.getView().findViewById(R.id.crop_line_switch);
            cropLine.setChecked(true);
            TestSupport.waitFor("the local sheet", () -> isSize(layout.getBitmap(), 295 * 4 + 100, 413 * 2 + 60));
            Bitmap first = layout.getBitmap();
            cropLine.setChecked(false);
            // Waiting for a different Bitmap instance rather than different pixels detects the
            // second pass even though its pixels match.
            TestSupport.waitFor("the second local sheet", () -> layout.getBitmap() != first);
            // The second pass starts from the photo again, so it gives the same sheet.
            assertTrue(layout.getBitmap().sameAs(first));
        });
        // Building local sheets twice must leave the album's file count unchanged.
        assertEquals(inAlbum, album.list().length);
    }
}
