/*
 * Tests the photo path from picking to saving. It covers a picked photo reaching
 * PicturePreviewActivity, FaceDetectManager's verdicts on generated photos, and the preview's crop
 * and background colours. It also covers the save step, what the preview shows when the crop
 * fails, and what happens when the album refuses the save. Photos are generated by TestSupport
 * into a temporary folder, and TestAlbumProvider is installed before each test. Rendering is
 * native, so pixel colours can be read from the shown bitmaps.
 */
package com.galvavo.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galvavo.camera.dialog.ColorPickerDialog;
import com.galvavo.camera.model.PicSize;
import com.galvavo.camera.service.mgr.FaceDetectManager;
import com.galvavo.camera.v2.MainActivity;
import com.luck.picture.lib.config.SelectorProviders;
import com.luck.picture.lib.entity.LocalMedia;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

/** Pick → face detection → preview with background colours → save page, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPipelineTest {
    /**
     * The first size of Const.allPicList, named 一寸; the preview crops to it at 295×413 px.
     */
    private static final PicSize ONE_INCH = Const.allPicList.get(0);

    /**
     * Holds the generated photos; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void server() throws Exception {
        TestSupport.startServer();
    }

    @Before
    public void album() {
        TestAlbumProvider.install();
    }

    private static Bitmap shown(ImageView view) {
        // Null unless the ImageView shows a BitmapDrawable, so waits can treat anything else as
        // not ready yet.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    @Test
    public void pickedPhotoWithAFaceOpensThePreview() throws Exception {
        // Granting READ_MEDIA_IMAGES lets the album open without a permission question.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor("home", () -> main.findViewById(R.id.rv_popular_specs) != null);
        RecyclerView specs = main.findViewById(R.id.rv_popular_specs);
        specs.getChildAt(0).performClick();
        // PictureSelector ignores a click within 600 ms of the clock's start as a double click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_photo).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        LocalMedia picked = new LocalMedia();
        picked.setRealPath(TestSupport.facePhoto(folder.getRoot()).getAbsolutePath());
        ArrayList<LocalMedia> result = new ArrayList<>();
        result.add(picked);
        // The picker's result listener is called directly with one LocalMedia whose real path is
        // the face photo, as if the user had picked it.
        SelectorProviders.getInstance().getSelectorConfig().onResultCallListener.onResult(result);

        // Peeking leaves the intent in place, so getNextStartedActivity below can take it.
        TestSupport.waitFor("the preview", () -> {
            Intent next = shadowOf(main).peekNextStartedActivity();
            return next != null && PicturePreviewActivity.class.getName().equals(next.getComponent().getClassName());
        });
        Intent preview = shadowOf(main).getNextStartedActivity();
        assertTrue(new File(preview.getStringExtra("PICK_IMG")).exists());
        assertEquals("一寸", ((PicSize) preview.getSerializableExtra("SIZE")).name);
    }

    /** Runs the app's face detection on a photo; returns the path it passes on, or the message it fails with. */
    private String[] detect(MainActivity host, File photo) {
        // Slot 0 receives the path passed to onSuccess and slot 1 the message from onFail. Both
        // stay null until a callback runs, which can be after detect returns.
        String[] outcome = new String[2];
        new FaceDetectManager(host, photo.getAbsolutePath()).startWithFallback(new FaceDetectManager.DetectBack() {
            @Override
            public void onSuccess(String imgPath) {
                outcome[0] = imgPath;
            }

            @Override
            public void onFail(String message) {
                outcome[1] = message;
            }
        });
        return outcome;
    }

    @Test
    public void faceDetectionJudgesTheFace() throws Exception {
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();

        // A photo whose four trailing arguments are all zero yields no face: the failure message
        // is 没有检测到人脸, which is also shown as a toast.
        String[] none = detect(host, TestSupport.photo(folder.getRoot(), "none.png", 600, 800, 0, 0, 0, 0));
        TestSupport.waitFor("no face", () -> none[1] != null);
        assertEquals("没有检测到人脸", none[1]);
        assertEquals("没有检测到人脸", ShadowToast.getTextOfLatestToast());

        File small = TestSupport.photo(folder.getRoot(), "small.png", 600, 800, 260, 300, 80, 100);
        String[] retake = detect(host, small);
        // For the small photo, detection asks whether to retake. The wait checks only the button
        // text; the assertion after it checks the full question.
        TestSupport.waitFor("the retake question", () -> TestSupport.latestDialogShows("是"));
        assertTrue(TestSupport.latestDialogShows("人脸区域过小，建议靠近拍摄是否继续重新操作?"));
        TestSupport.clickInLatestDialog("是");
        // Answering 是 fails with an empty message and reports no path.
        assertEquals("", retake[1]);
        assertNull(retake[0]);

        String[] goOn = detect(host, small);
        TestSupport.waitFor("the retake question", () -> TestSupport.latestDialogShows("否"));
        TestSupport.clickInLatestDialog("否");
        // Answering 否 goes on and reports a path.
        assertNotNull(goOn[0]);

        String[] good = detect(host, TestSupport.facePhoto(folder.getRoot()));
        // The wait ends on either outcome, so a failure also ends it and the assertion then
        // reports it.
        TestSupport.waitFor("a good face", () -> good[0] != null || good[1] != null);
        assertNotNull(good[0]);
    }

    @Test
    public void previewShowsTheCropAndChangesTheBackground() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PicturePreviewActivity.class);
        intent.putExtra("PICK_IMG", TestSupport.facePhoto(folder.getRoot()).getAbsolutePath());
        intent.putExtra("SIZE", ONE_INCH);
        PicturePreviewActivity preview = Robolectric.buildActivity(PicturePreviewActivity.class, intent).setup().get();
        ImageView image = preview.findViewById(R.id.cropImageView);
        TestSupport.waitFor("the cropped photo", () -> shown(image) != null);
        // The one-inch crop is 295 px wide and 413 px tall.
        assertEquals(295, shown(image).getWidth());
        assertEquals(413, shown(image).getHeight());
        Bitmap cropped = shown(image);

        preview.findViewById(R.id.ll_blue).performClick();
        // The wait needs a different bitmap, so the crop kept in cropped is not mistaken for the
        // recoloured one.
        TestSupport.waitFor("the blue background", () -> shown(image) != cropped && shown(image) != null);
        // Pixel (2, 2) is background, and blue is rgb(67, 142, 219); iv_blue marks the chosen
        // colour.
        assertEquals(Color.rgb(67, 142, 219), shown(image).getPixel(2, 2));
        assertEquals(android.view.View.VISIBLE, preview.findViewById(R.id.iv_blue).getVisibility());

        preview.findViewById(R.id.ll_custom).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker instanceof ColorPickerDialog);
        ((SeekBar) picker.findViewById(R.id.sb_red)).setProgress(10);
        ((SeekBar) picker.findViewById(R.id.sb_green)).setProgress(20);
        ((SeekBar) picker.findViewById(R.id.sb_blue)).setProgress(30);
        // The seek bars recolour the shown image as they move, before any confirmation: red 10,
        // green 20, blue 30.
        assertEquals(Color.rgb(10, 20, 30), shown(image).getPixel(2, 2));
        picker.findViewById(R.id.btn_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling the picker brings back the blue background and keeps iv_blue shown.
        assertEquals(Color.rgb(67, 142, 219), shown(image).getPixel(2, 2));
        assertEquals(android.view.View.VISIBLE, preview.findViewById(R.id.iv_blue).getVisibility());

        preview.findViewById(R.id.btn_next).performClick();
        Intent save = shadowOf(preview).getNextStartedActivity();
        assertEquals(SavePicActivity.class.getName(), save.getComponent().getClassName());
        // The saved file keeps the crop's width and its blue background. IS_ORIGINAL_STYLE
        // defaults to true here, so only an explicit false passes.
        Bitmap saved = BitmapFactory.decodeFile(save.getStringExtra("PICK_IMG"));
        assertEquals(295, saved.getWidth());
        assertEquals(Color.rgb(67, 142, 219), saved.getPixel(2, 2));
        assertFalse(save.getBooleanExtra("IS_ORIGINAL_STYLE", true));
    }

    @Test
    public void previewShowsThePhotoWhenTheCropFailsAndSaysSoWhenTheAlbumRefusesIt() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PicturePreviewActivity.class);
        intent.putExtra("PICK_IMG", TestSupport.facePhoto(folder.getRoot()).getAbsolutePath());
        intent.putExtra("SIZE", ONE_INCH);
        // A one-element array lets the lambda hand the activity out.
        PicturePreviewActivity[] preview = new PicturePreviewActivity[1];
        // Under withDeadApi the preview shows the uncropped photo, 600 px wide, rather than the
        // 295 px crop.
        TestSupport.withDeadApi(() -> {
            preview[0] = Robolectric.buildActivity(PicturePreviewActivity.class, intent).setup().get();
            ImageView image = preview[0].findViewById(R.id.cropImageView);
            TestSupport.waitFor("the photo itself", () -> shown(image) != null);
            assertEquals(600, shown(image).getWidth());
        });

        // With refusals at 1 the save does not go through: nothing is started, and a 保存失败 toast
        // appears.
        TestAlbumProvider.refusals = 1;
        preview[0].findViewById(R.id.btn_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(preview[0]).getNextStartedActivity());
        // utilcode's toast carries its text in a view of its own.
        assertNotNull(TestSupport.findByText(ShadowToast.getLatestToast().getView(), "保存失败"));
    }
}
