/*
 * Calls the service layer directly against the local API server and checks each fallback chain by
 * the size and alpha of the bitmaps it returns. Outcome records the callback value, and its await
 * runs the main looper until one arrives; the local processing results are read without await
 * because they are already set when the call returns. TestSupport.withDeadApi points api.host at a
 * closed port to force the later stages. Photos are generated PNGs: a 600×800 picture with a
 * 200×260 face at (200, 180), or the same background with no face.
 */
package com.galvavo.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.galvavo.camera.model.NewFaceDetectData;
import com.galvavo.camera.model.PicSize;
import com.galvavo.camera.service.FallbackService;
import com.galvavo.camera.service.IdPhotoManager;
import com.galvavo.camera.service.IdPhotoService;
import com.galvavo.camera.service.LayoutPhotoService;
import com.galvavo.camera.service.LocalImageProcessingService;
import com.galvavo.camera.service.callback.ApiCallback;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The service layer's public calls and their fallback chains, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServicesTest {
    /**
     * The first catalogue size; the API and local single-photo results below are 295×413 for it.
     */
    private static final PicSize ONE_INCH = Const.allPicList.get(0);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void server() throws Exception {
        TestSupport.startServer();
    }

    /** Collects what a service calls back with. */
    static class Outcome<T> implements ApiCallback<T> {
        T result;
        String error;

        @Override
        public void onSuccess(T value) {
            result = value;
        }

        @Override
        public void onError(String message) {
            error = message;
        }

        /**
         * Polls through TestSupport.waitFor, which idles the main looper between checks so
         * callbacks posted to the main thread are delivered; it fails after 15 s if neither field
         * is set.
         */
        Outcome<T> await() {
            TestSupport.waitFor("a callback", () -> result != null || error != null);
            return this;
        }
    }

    private String face() throws Exception {
        return TestSupport.facePhoto(folder.getRoot()).getAbsolutePath();
    }

    private String noFace() throws Exception {
        // A face width of 0 makes photo() draw only the plain background.
        return TestSupport.photo(folder.getRoot(), "wall.png", 600, 800, 0, 0, 0, 0).getAbsolutePath();
    }

    @Test
    public void idPhotoFallsBackFromTheApiToBaiduSegmentationToTheLocalPhoto() throws Exception {
        IdPhotoManager manager = IdPhotoManager.getInstance();
        // A screen that leaves disposes the shared service; later requests still answer.
        IdPhotoService.getInstance().dispose();
        Outcome<Bitmap> api = new Outcome<>();
        manager.generateIdPhotoWithFallback(RuntimeEnvironment.getApplication(), face(), ONE_INCH, api);
        Bitmap matted = api.await().result;
        assertEquals(295, matted.getWidth());
        assertEquals(413, matted.getHeight());
        // The corner pixel (2, 2) must be transparent and the centre (147, 206), half of 295×413
        // rounded down, opaque: the background was removed and the face kept.
        assertEquals(0, Color.alpha(matted.getPixel(2, 2)));
        assertEquals(255, Color.alpha(matted.getPixel(147, 206)));

        // No face: the API refuses, Baidu's segmentation mats the whole photo.
        Outcome<Bitmap> baidu = new Outcome<>();
        String wall = noFace();
        manager.generateIdPhotoWithFallback(RuntimeEnvironment.getApplication(), wall, ONE_INCH, baidu);
        // The segmentation answer keeps the wall photo's 600 px width instead of being cut to
        // 295×413.
        Bitmap segmented = baidu.await().result;
        assertEquals(600, segmented.getWidth());
        assertEquals(0, Color.alpha(segmented.getPixel(300, 400)));

        Outcome<Bitmap> local = new Outcome<>();
        // With every request failing, the last stage answers with the photo itself: 800 high and
        // opaque at its centre. await runs inside the runnable so api.host stays dead until the
        // chain has answered.
        TestSupport.withDeadApi(() -> {
            manager.generateIdPhotoWithFallback(RuntimeEnvironment.getApplication(), wall, ONE_INCH, local);
            local.await();
        });
        assertEquals(800, local.result.getHeight());
        assertEquals(255, Color.alpha(local.result.getPixel(300, 400)));
    }

    @Test
    public void layoutFallsBackFromTheApiToTheLocalPhoto() throws Exception {
        Outcome<Bitmap> api = new Outcome<>();
        IdPhotoManager.getInstance().generateLayoutPhotoWithFallback(RuntimeEnvironment.getApplication(), face(), ONE_INCH, api);
        // The API's layout is the 1200×1800 sheet, the same one the save page waits for.
        assertEquals(1200, api.await().result.getWidth());
        assertEquals(1800, api.result.getHeight());

        Outcome<Bitmap> local = new Outcome<>();
        String wall = noFace();
        // When the layout API fails, the answer is 600 wide, the wall photo's own width, not the
        // 650 px sheet that processLayoutPhoto builds.
        TestSupport.withDeadApi(() -> {
            IdPhotoManager.getInstance().generateLayoutPhotoWithFallback(RuntimeEnvironment.getApplication(), wall, ONE_INCH, local);
            local.await();
        });
        assertEquals(600, local.result.getWidth());
    }

    @Test
    public void layoutServiceVariantsAskForTheirPaper() throws Exception {
        LayoutPhotoService service = LayoutPhotoService.getInstance();
        Outcome<Bitmap> sixInch = new Outcome<>();
        // Each variant's width shows which paper it asked for; the preview is 600×900, half the
        // 1200×1800 six-inch sheet on each side.
        service.generate6InchLayoutPhoto(face(), ONE_INCH, true, sixInch);
        assertEquals(1200, sixInch.await().result.getWidth());
        Outcome<Bitmap> a4 = new Outcome<>();
        service.generateA4LayoutPhoto(face(), ONE_INCH, a4);
        assertEquals(2480, a4.await().result.getWidth());
        Outcome<Bitmap> preview = new Outcome<>();
        service.generatePreview(face(), ONE_INCH, preview);
        assertEquals(600, preview.await().result.getWidth());
        assertEquals(900, preview.result.getHeight());
    }

    @Test
    public void baiduFaceDetectionTurnsBodyAnalysisIntoFaceData() throws Exception {
        Outcome<NewFaceDetectData> found = new Outcome<>();
        // The detection result is read from body analysis, and model_used names that source.
        FallbackService.getInstance().baiduFaceDetection(RuntimeEnvironment.getApplication(), face(), found);
        NewFaceDetectData data = found.await().result;
        assertTrue(data.isValid());
        assertEquals("baidu_body_analysis", data.model_used);
        NewFaceDetectData.Rectangle box = data.getFirstFaceRectangle();
        // Eyes 0.4 of the face width apart: the face is 2.5 eye distances wide, 1.3 widths high.
        assertEquals(200, box.width, 3);
        // With the face 200 wide, 1.3 widths give 260, and the delta of 3 or 4 px allows for
        // rounding. The centre at x 300 matches the drawn face's 200 + 200/2.
        assertEquals(260, box.height, 4);
        assertEquals(200, box.left, 3);
        assertEquals(300, box.left + box.width / 2, 3);

        Outcome<NewFaceDetectData> none = new Outcome<>();
        FallbackService.getInstance().baiduFaceDetection(RuntimeEnvironment.getApplication(), noFace(), none);
        // A photo without a face still answers through onSuccess, with face_count 0, an error text
        // and no first rectangle.
        assertEquals(0, none.await().result.face_count);
        assertEquals("未检测到人脸", none.result.error);
        assertNull(none.result.getFirstFaceRectangle());
    }

    @Test
    public void localProcessingResizesLaysOutEightAndFormats() throws Exception {
        LocalImageProcessingService local = LocalImageProcessingService.getInstance();
        Outcome<Bitmap> resized = new Outcome<>();
        // Local processing calls back before returning, so result is read here without await.
        local.processIdPhoto(face(), ONE_INCH, resized);
        // Scaled to cover 295×413, then the middle cut out.
        assertEquals(295, resized.result.getWidth());
        assertEquals(413, resized.result.getHeight());

        Outcome<Bitmap> sheet = new Outcome<>();
        local.processLayoutPhoto(face(), ONE_INCH, sheet);
        // Two columns and four rows with 20 px gaps including the edges: 2×295 + 3×20 = 650 wide
        // and 4×413 + 5×20 = 1752 high, unlike the save page's 1280×886 local sheet with 4 across.
        assertEquals(295 * 2 + 60, sheet.result.getWidth());
        assertEquals(413 * 4 + 100, sheet.result.getHeight());

        Outcome<Bitmap> formatted = new Outcome<>();
        String path = face();
        // formatImage takes the decoded bitmap along with the path; 600 and 800 are the face
        // photo's own width and height, as 200 and 300 below are the small photo's.
        local.formatImage(path, ONE_INCH, BitmapFactory.decodeFile(path), 600, 800, formatted);
        assertNotNull(formatted.result);
        assertEquals(295, formatted.result.getWidth());
        assertEquals(413, formatted.result.getHeight());

        // A photo smaller than the size is enlarged first, then cut to the whole size.
        Outcome<Bitmap> enlarged = new Outcome<>();
        String small = TestSupport.photo(folder.getRoot(), "small.png", 200, 300, 40, 60, 120, 160).getAbsolutePath();
        local.formatImage(small, ONE_INCH, BitmapFactory.decodeFile(small), 200, 300, enlarged);
        assertEquals(295, enlarged.result.getWidth());
        assertEquals(413, enlarged.result.getHeight());
    }
}
