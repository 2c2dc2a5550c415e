/*
 * Tests the home screen hosted by MainActivity and the screens it opens. That covers the
 * popular-spec list and its album/camera sheet, and the entries that push SizeListFragment or
 * TakePhotoSkillsFragment or start SpecListActivity and GuideActivity. It also covers the exit
 * question on back, the custom size dialog and the spec list's permission prompts. Each test
 * builds a new MainActivity and waits until PhotoFragment, the first child of HomeFragment, has a
 * view. Fragment changes are posted, so the main looper is idled after clicks that push or pop
 * fragments.
 */
package com.galvavo.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galvavo.camera.dialog.CustomSizeDialog;
import com.galvavo.camera.model.PicSize;
import com.galvavo.camera.v2.GuideActivity;
import com.galvavo.camera.v2.MainActivity;
import com.galvavo.camera.v2.SpecListActivity;
import com.galvavo.camera.v2.fragment.HomeFragment;
import com.galvavo.camera.v2.fragment.PhotoFragment;
import com.galvavo.camera.v2.fragment.fav.SizeListFragment;
import com.galvavo.camera.v2.fragment.fav.TakePhotoSkillsFragment;
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** Home (PhotoFragment in HomeFragment), its entries, the custom size dialog, the spec list and the guide. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private MainActivity main;
    /**
     * Root view of PhotoFragment. It is read again after each return from a pushed fragment, since
     * that return can give PhotoFragment a new view.
     */
    private View home;

    @BeforeClass
    public static void server() throws Exception {
        TestSupport.startServer();
    }

    @Before
    public void openHome() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor("home", () -> photoFragment() != null && photoFragment().getView() != null);
        home = photoFragment().getView();
    }

    /**
     * Null until the current fragment is HomeFragment with at least one child; the first child is
     * cast to PhotoFragment, so any other first child throws ClassCastException.
     */
    private PhotoFragment photoFragment() {
        Fragment current = main.getCurrentFragment();
        if (!(current instanceof HomeFragment) || current.getChildFragmentManager().getFragments().isEmpty()) {
            return null;
        }
        return (PhotoFragment) current.getChildFragmentManager().getFragments().get(0);
    }

    private void idle() {
        // Runs every task queued on the main looper, such as fragment transactions posted by a
        // click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void popularSpecOpensTheAlbumCameraSheet() {
        RecyclerView specs = home.findViewById(R.id.rv_popular_specs);
        // The list holds 12 popular specs; a click on the second shows a QMUIBottomSheet offering
        // btn_photo and btn_camera.
        assertEquals(12, specs.getAdapter().getItemCount());
        specs.getChildAt(1).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof QMUIBottomSheet);
        assertTrue(sheet.isShowing());
        assertNotNull(sheet.findViewById(R.id.btn_photo));
        assertNotNull(sheet.findViewById(R.id.btn_camera));
    }

    @Test
    public void entriesOpenSizeListTipsSpecListAndGuide() throws Exception {
        home.findViewById(R.id.top1).performClick();
        idle();
        assertTrue(main.getCurrentFragment() instanceof SizeListFragment);
        RecyclerView sizes = main.getCurrentFragment().getView().findViewById(R.id.rv_list);
        // The size list shows every entry of Const.allPicList.
        assertEquals(Const.allPicList.size(), sizes.getAdapter().getItemCount());
        main.onBackPressed();
        idle();
        assertTrue(main.getCurrentFragment() instanceof HomeFragment);

        home = photoFragment().getView();
        home.findViewById(R.id.top3).performClick();
        idle();
        assertTrue(main.getCurrentFragment() instanceof TakePhotoSkillsFragment);
        main.onBackPressed();
        idle();
        assertTrue(main.getCurrentFragment() instanceof HomeFragment);

        home = photoFragment().getView();
        home.findViewById(R.id.top2).performClick();
        Intent specList = shadowOf(main).getNextStartedActivity();
        assertEquals(SpecListActivity.class.getName(), specList.getComponent().getClassName());
        // ENTER_TYPE must be 0, and the default of -1 makes a missing extra fail.
        assertEquals(0, specList.getIntExtra(SpecListActivity.ENTER_TYPE, -1));
        // section_view opens SpecListActivity too; the ENTER_TYPE of this start is not checked.
        home.findViewById(R.id.section_view).performClick();
        assertEquals(SpecListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        home.findViewById(R.id.banner).performClick();
        GuideActivity guide = TestSupport.next(main);
        // btn_photo in the guide finishes it and opens the spec list.
        guide.findViewById(R.id.btn_photo).performClick();
        assertTrue(guide.isFinishing());
        assertEquals(SpecListActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backOnHomeAsksToExit() {
        // Back on home asks 确定要退出么？, and 取消 leaves the activity running on HomeFragment.
        main.onBackPressed();
        idle();
        assertTrue(TestSupport.latestDialogShows("确定要退出么？"));
        TestSupport.clickInLatestDialog("取消");
        assertFalse(main.isFinishing());
        assertTrue(main.getCurrentFragment() instanceof HomeFragment);
    }

    @Test
    public void customSizeNeedsTwoPositiveNumbersThenOpensTheSheet() throws Exception {
        home.findViewById(R.id.btn_custom_size).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CustomSizeDialog);
        ((EditText) dialog.findViewById(R.id.et_width)).setText("300");
        // With only the width filled, the input is rejected with a toast and the dialog stays
        // open.
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals("请输入有效的宽度和高度", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.et_height)).setText("400");
        dialog.findViewById(R.id.btn_ok).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof QMUIBottomSheet);
        // The chosen size is private state of PhotoFragment, so it is read by reflection: 300 by
        // 400, named 自定义.
        Field field = PhotoFragment.class.getDeclaredField("selectSize");
        field.setAccessible(true);
        PicSize size = (PicSize) field.get(photoFragment());
        assertEquals("自定义", size.name);
        assertEquals(300, size.width);
        assertEquals(400, size.height);
    }

    @Test
    public void specListOffersAlbumAndCameraWithPermissionPrompts() {
        SpecListActivity specList = Robolectric.buildActivity(SpecListActivity.class).setup().get();
        RecyclerView list = specList.findViewById(R.id.rv_list);
        // The list shows every size of Const.allPicList.
        assertEquals(Const.allPicList.size(), list.getAdapter().getItemCount());

        list.getChildAt(0).performClick();
        // No permission is granted in this test, so choosing 相册 then asks for album read
        // permission.
        assertTrue(TestSupport.latestDialogShows("请选择照片来源"));
        TestSupport.clickInLatestDialog("相册");
        assertTrue(TestSupport.latestDialogShows("选择图片需要获取您的读取相册权限是否允许？"));
        TestSupport.clickInLatestDialog("不允许");

        // Choosing 拍照 for the second item asks for camera permission in the same way.
        list.getChildAt(1).performClick();
        TestSupport.clickInLatestDialog("拍照");
        assertTrue(TestSupport.latestDialogShows("此功能需要相机权限拍照,是否允许获取相机权限?"));
    }
}
