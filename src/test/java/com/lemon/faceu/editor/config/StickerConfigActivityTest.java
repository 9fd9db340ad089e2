/*
 * Exercises the single-sticker editor that StickerConfigActivity opens by default, plus three
 * paths that leave it: converting to multi-section, making a new effect from sticker frames on
 * disk, and reaching the editor from the camera's button. Each test starts from an empty
 * FilterConfig.baseDir and adds stickers through menu results built by menuChoice. It opens a
 * sticker's page by clicking its laid-out row, and saves by backing out until the activity leaves.
 * Reopening with open then shows the saved config, whose items keep the order they were added in.
 * The last test plugs in a ContentProvider whose answer the camera queries before showing its
 * sticker config button.
 */
package com.lemon.faceu.editor.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.EditText;

import com.lemon.faceu.editor.R;
import com.lemon.faceu.openglfilter.gpuimage.sticker.AnimatedFilter;
import com.lemon.faceu.openglfilter.gpuimage.sticker.FullScreenFilter;
import com.lemon.faceu.openglfilter.gpuimage.sticker.PointFilter;

import com.lemon.faceu.openglfilter.gpuimage.multisection.FilterGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;

/** The sticker config editor as the camera opens it: edit, leave with back (saves), open again. */
@RunWith(RobolectricTestRunner.class)
public class StickerConfigActivityTest {

    @Before
    public void setUpStatistics() {
        delete(new File(FilterConfig.baseDir));   // the effects of an earlier test
    }

    static void delete(File file) {
        // Depth first: children go before their folder, since a non-empty folder cannot be
        // deleted; listFiles gives null for a plain file or a missing path, which ends the
        // recursion.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        // The result of delete is ignored, so a file that cannot be removed stays silently.
        file.delete();
    }

    static Bundle menuChoice(int id) {
        Bundle b = new Bundle();
        b.putInt("menufragment:result", id);
        return b;
    }

    static boolean back(Activity activity) {
        // Returns whether the activity consumed back; the looper is drained so page closes and
        // saves finish before the caller goes on.
        boolean handled = activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        return handled;
    }

    static SingleFilterFragment open() {
        StickerConfigActivity activity = Robolectric.buildActivity(StickerConfigActivity.class).setup().get();
        // Idles so the fragment shown on create is in the container before it is looked up.
        ShadowLooper.idleMainLooper();
        return (SingleFilterFragment) activity.getSupportFragmentManager().findFragmentById(R.id.rl_data_container);
    }

    @Test
    public void singleStickerEditsAreSavedOnBackAndReloaded() throws Exception {
        SingleFilterFragment single = open();
        // Menu items 0, 1 and 3 add a PointFilter, a FullScreenFilter and an AnimatedFilter, in
        // that order, as the saved items later show.
        single.onFragmentResult(1, Activity.RESULT_OK, null, menuChoice(0));
        single.onFragmentResult(1, Activity.RESULT_OK, null, menuChoice(1));
        single.onFragmentResult(1, Activity.RESULT_OK, null, menuChoice(3));
        RecyclerView list = single.getView().findViewById(R.id.rv_multi_section_list);
        // Lays out the list so its rows have view holders to click.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        ShadowLooper.idleMainLooper();
        // The edit page is the only child fragment while it is open.
        DsvConfigFragment page = (DsvConfigFragment) single.getChildFragmentManager().getFragments().get(0);
        ((EditText) page.getView().findViewById(R.id.et_name)).setText("snow");
        // The bottom screen position is saved as alignScreenTop false.
        page.rgScreenPos.check(R.id.rb_screen_bottom);

        back(single.getActivity());   // closes the edit page, which hands its item back
        assertTrue(single.getChildFragmentManager().getFragments().isEmpty());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowLooper.idleMainLooper();
        PointFilterFragment pointPage = (PointFilterFragment) single.getChildFragmentManager().getFragments().get(0);
        ((EditText) pointPage.getView().findViewById(R.id.et_index_list)).setText("1, 2");
        back(single.getActivity());
        back(single.getActivity());   // saves the effect and leaves

        // A fresh activity reloads the saved effect from disk.
        com.lemon.faceu.openglfilter.gpuimage.sticker.FilterConfig saved = open().config;
        assertEquals(3, saved.items.size());
        org.junit.Assert.assertArrayEquals(new int[]{1, 2}, ((PointFilter) saved.items.get(0)).alignIndices);
        FullScreenFilter edited = (FullScreenFilter) saved.items.get(1);
        assertEquals("snow", edited.name);
        assertEquals(false, edited.alignScreenTop);
        // The item added by menu item 3 keeps align type 4.
        assertEquals(4, ((AnimatedFilter) saved.items.get(2)).alignType);
    }

    @Test
    public void aRelativeStickerOpensTheFullScreenStickerPage() {
        SingleFilterFragment single = open();
        single.onFragmentResult(1, Activity.RESULT_OK, null, menuChoice(3));   // "full-screen - Relative"
        RecyclerView list = single.getView().findViewById(R.id.rv_multi_section_list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowLooper.idleMainLooper();
        // The relative sticker gets the same page class that the full-screen item at position 1
        // opens in the first test.
        assertTrue(single.getChildFragmentManager().getFragments().get(0) instanceof DsvConfigFragment);
    }

    @Test
    public void convertingASingleStickerEffectMakesItMultiSection() {
        SingleFilterFragment single = open();
        single.onFragmentResult(1, Activity.RESULT_OK, null, menuChoice(1));
        // With no page open, back saves and leaves the single editor before the activity's menu
        // converts the effect.
        back(single.getActivity());
        StickerConfigActivity activity = (StickerConfigActivity) single.getActivity();
        // Activity menu item 4 converts the current effect to multi-section.
        activity.onFragmentResult(1, Activity.RESULT_OK, null, menuChoice(4));
        ShadowLooper.idleMainLooper();

        assertTrue(activity.isMultiSection);
        MultiSectionFragment multi = (MultiSectionFragment) activity.getSupportFragmentManager().findFragmentById(R.id.rl_data_container);
        FilterGroup group = multi.collectConfig();
        // The single editor's config can still be read after it left; the name of its one item
        // keys the sticker in the group.
        String name = single.config.items.get(0).name;
        assertTrue(group.stickerInfos.get(name).payload instanceof FullScreenFilter);
        // The converted sticker is the only filter in the default section.
        assertEquals(Arrays.asList(name), group.sectionInfos.get(group.defaultSection).filterNames);
    }

    static void nameDialog(String name) {
        // Takes the latest dialog, fills its text field and confirms, then drains the looper so
        // the new effect opens.
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        ((EditText) org.robolectric.Shadows.shadowOf(dialog).getView()).setText(name);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aNewEffectFindsItsStickerFramesAndIsCopiedWithThem() throws Exception {
        StickerConfigActivity activity = (StickerConfigActivity) open().getActivity();
        // Activity menu item 2 starts a new effect named through the dialog, stored in the folder
        // baseDir/sky.
        activity.onFragmentResult(1, Activity.RESULT_OK, null, menuChoice(2));
        nameDialog("sky");
        // Frames go in a subfolder named after the sticker, numbered cloud_000 and cloud_001.
        File frames = new File(FilterConfig.baseDir, "sky/cloud");
        frames.mkdirs();
        for (int i = 0; i < 2; i++) {
            java.io.FileOutputStream out = new java.io.FileOutputStream(new File(frames, "cloud_00" + i + ".png"));
            // Each frame is a real 40x30 PNG, so the width and height asserted below can be read
            // from it.
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        }
        SingleFilterFragment single = (SingleFilterFragment) activity.getSupportFragmentManager().findFragmentById(R.id.rl_data_container);
        // Menu item 2 of the single editor scans the effect folder and makes a PointFilter named
        // after the subfolder, with frameCount 2 and the PNG's 40x30 size.
        single.onFragmentResult(1, Activity.RESULT_OK, null, menuChoice(2));
        PointFilter cloud = (PointFilter) single.config.items.get(0);
        assertEquals("cloud", cloud.name);
        assertEquals(2, cloud.frameCount);
        assertEquals(40, cloud.width);
        assertEquals(30, cloud.height);
        back(activity);

        // Activity menu item 3 copies the open effect under the new name sky2.
        activity.onFragmentResult(1, Activity.RESULT_OK, null, menuChoice(3));
        nameDialog("sky2");
        // generateName returns the name just entered.
        assertEquals("sky2", FilterConfig.generateName());
        single = (SingleFilterFragment) activity.getSupportFragmentManager().findFragmentById(R.id.rl_data_container);
        assertEquals("cloud", single.config.items.get(0).name);
        // The copy brings the frame files along into sky2/cloud.
        assertTrue(new File(FilterConfig.baseDir, "sky2/cloud/cloud_001.png").isFile());
    }

    /** The assist app: asks for the sticker config button on the camera. */
    public static class AssistProvider extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[]{"value"});
            // Only a query whose first selection arg is pref_show_sticker_config gets a row,
            // holding true; any other key gets an empty one-column cursor.
            if ("pref_show_sticker_config".equals(args[0])) cursor.addRow(new Object[]{"true"});
            return cursor;
        }
        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void theCamerasStickerConfigButtonOpensTheEditor() {
        // Registered under the authority the camera queries.
        Robolectric.setupContentProvider(AssistProvider.class, "com.lemon.faceuassist.provider");
        android.hardware.Camera.CameraInfo front = new android.hardware.Camera.CameraInfo();
        front.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
        // A front camera under id 0 gives the camera activity a camera to open.
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, front);
        com.lemon.faceu.common.lifecycle.AppContext.getInstance().saveAccountInfo("u1", "alice@example.com", "alice",
                "13800000000", 2, "tok1", "Alice", "", "key", "", "", false, 0, 0);
        com.lemon.faceu.camera.CameraActivity camera = Robolectric.buildActivity(com.lemon.faceu.camera.CameraActivity.class).create().start().get();
        ShadowLooper.idleMainLooper();
        android.view.View button = camera.findViewById(com.lemon.faceuoversea.R.id.btn_sticker_config);
        // The button is expected visible once the provider has answered true.
        assertEquals(android.view.View.VISIBLE, button.getVisibility());
        button.performClick();
        // Clicking starts the editor as a new activity from the camera.
        assertEquals(StickerConfigActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
    }
}
