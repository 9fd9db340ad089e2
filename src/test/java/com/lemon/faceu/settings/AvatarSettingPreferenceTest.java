/*
 * Two end-to-end Robolectric tests of the settings list's avatar row. The first renders
 * AvatarSettingPreference for an account saved with empty picture fields and expects the
 * chat_avatar_female placeholder. The second signs up through AppStart and opens settings from the
 * camera page, then clicks the avatar to start a picker. It picks and saves a JPEG it wrote in
 * GalleryEntryUI and hands that screen's result back to settings by hand. It then checks the
 * uploaded URL and a bitmap in the row across reopening settings, a cleared memory cache and
 * AppStart.restart, ending on the contacts page's own row. AppStart.await polls wherever work
 * finishes on other threads.
 */
package com.lemon.faceu.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.lemon.faceu.camera.CameraPage;
import com.lemon.faceu.camera.CameraPageTest;
import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.ContactsInfo;
import com.lemon.faceu.data.AppStart;
import com.lemon.faceu.gallery.ui.GalleryEntryUI;
import com.lemon.faceu.settings.overseas.OverseasSettingAcitivity;
import com.lemon.faceuoversea.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The settings' avatar row shows, for an account without a picture, the placeholder of the account's sex;
 * a picture picked there from the camera page's settings is uploaded and shown, also after a restart, where the
 * contacts page's own row has it too.
 */
@RunWith(RobolectricTestRunner.class)
public class AvatarSettingPreferenceTest {

    @Test
    public void anAccountWithoutPictureGetsThePlaceholderOfItsSex() {
        AppContext.getInstance().saveAccountInfo("u7", "bob@example.com", "bob", "13800000001", 2, "t7",
                "Bob", "", "key", "", "", false, 0, 0);
        AvatarSettingPreference preference = new AvatarSettingPreference(RuntimeEnvironment.getApplication());

        View row = preference.getView(null, new FrameLayout(RuntimeEnvironment.getApplication()));

        ImageView avatar = (ImageView) row.findViewById(R.id.iv_myavatar);
        // getCreatedFromResId tells which resource the drawable was loaded from, so the check is
        // on the placeholder's identity, not its pixels.
        assertEquals(R.drawable.chat_avatar_female, shadowOf(avatar.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aPicturePickedInTheCameraPagesSettingsIsUploadedAndShownAfterARestart() throws Exception {
        // A 400×400 JPEG is written where the gallery looks. The await further down for an item
        // count of 1 expects it to be the only picture listed.
        File picture = new File(PathConfig.faceuPath, "faceu_20260201.jpg");
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        for (int facing = 0; facing < 2; facing++) {  // the camera page that the restart opens again
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        ActivityController<? extends Activity> main = AppStart.signUp("ava@example.com", "secret4");
        CameraPageTest.tap(main.get().findViewById(R.id.btn_camera_settings));
        ActivityController<OverseasSettingAcitivity> settingsScreen = AppStart.started(OverseasSettingAcitivity.class);
        OverseasSettingAcitivity settings = settingsScreen.get();
        ListView rows = settings.findViewById(android.R.id.list);
        rows.getChildAt(0).findViewById(R.id.iv_myavatar).performClick();

        // The picker intent is kept so receiveResult below can hand the gallery's result code to
        // settings against it.
        Intent pick = shadowOf(settings).peekNextStartedActivityForResult().intent;
        ActivityController<GalleryEntryUI> galleryScreen = AppStart.started(GalleryEntryUI.class);
        GalleryEntryUI gallery = galleryScreen.get();
        RecyclerView thumbs = gallery.findViewById(R.id.thumb_preview_list_view);
        AppStart.await(() -> thumbs.getAdapter().getItemCount() == 1);
        // The RecyclerView is given a measure and a 1080×1920 layout so that it binds a view
        // holder for position 0; without it, findViewHolderForAdapterPosition has no holder to
        // return.
        thumbs.measure(0, 0);
        thumbs.layout(0, 0, 1080, 1920);
        thumbs.findViewHolderForAdapterPosition(0).itemView.performClick();
        AppStart.await(() -> gallery.findViewById(R.id.tv_save_crop_result) != null);
        // the picture loads on an io thread; save acts once it is there, and covers the screen while it uploads
        AppStart.await(() -> {
            // The click is retried on every poll, and the cover being shown is the sign that one
            // click took effect.
            gallery.findViewById(R.id.tv_save_crop_result).performClick();
            return gallery.findViewById(R.id.rl_processing_cover).isShown();
        });
        AppStart.await(gallery::isFinishing);
        shadowOf(settings).receiveResult(pick, shadowOf(gallery).getResultCode(), null);

        String url = AppContext.getInstance().getAccount().getFigureUrl();
        // A figure URL containing the uploads path is taken as proof of the upload, and it is kept
        // to compare after the restart.
        assertTrue(url, url.contains("/files/uploads/"));
        AppStart.await(() -> ((ImageView) rows.getChildAt(0).findViewById(R.id.iv_myavatar)).getDrawable() instanceof BitmapDrawable);
        settingsScreen.pause().stop().destroy();  // left, and opened again in the same run: the picture is in memory
        CameraPageTest.tap(main.get().findViewById(R.id.btn_camera_settings));
        settingsScreen = AppStart.started(OverseasSettingAcitivity.class);
        ListView rowsAgain = settingsScreen.get().findViewById(android.R.id.list);
        AppStart.await(() -> ((ImageView) rowsAgain.getChildAt(0).findViewById(R.id.iv_myavatar)).getDrawable() instanceof BitmapDrawable);

        for (ActivityController<?> screen : new ActivityController<?>[]{galleryScreen, settingsScreen, main}) {
            screen.pause().stop().destroy();  // the screens end with the app, their queued work runs
        }
        // Draining the account's work looper lets the tasks still queued there finish before the
        // restart.
        shadowOf(AppContext.getInstance().getWorkHandler().getLooper()).idle();
        AppContext.getCache().clear();  // the bitmaps in memory end with the process
        AppStart.restart();  // the next start, with the login kept
        Activity mainAfter = CameraPage.reopen().getActivity();
        CameraPageTest.tap(mainAfter.findViewById(R.id.btn_camera_settings));
        ListView rowsAfter = AppStart.started(OverseasSettingAcitivity.class).get().findViewById(android.R.id.list);
        // The figure URL must come through the restart unchanged, read from the kept login.
        assertEquals(url, AppContext.getInstance().getAccount().getFigureUrl());
        AppStart.await(() -> {  // the downloaded picture, not the placeholder of a resource
            Drawable shown = ((ImageView) rowsAfter.getChildAt(0).findViewById(R.id.iv_myavatar)).getDrawable();
            // A BitmapDrawable whose created-from id is -1 was not made from a resource. This
            // separates the downloaded picture from a bitmap placeholder.
            return shown instanceof BitmapDrawable && shadowOf(shown).getCreatedFromResId() == -1;
        });
        mainAfter.findViewById(R.id.rl_layout_three_tab_right).performClick();  // the contacts page's own row
        ListView contacts = mainAfter.findViewById(R.id.lv_fragcontacts_contactslist);
        String uid = AppContext.getInstance().getAccount().getUid();
        // Scans the contacts adapter for the ContactsInfo whose uid is the account's, returning
        // false until it appears. Once found, the await ends only when its avatar URL equals the
        // uploaded one.
        AppStart.await(() -> {
            for (int i = 0; i < contacts.getAdapter().getCount(); i++) {
                Object row = contacts.getAdapter().getItem(i);
                if (row instanceof ContactsInfo && uid.equals(((ContactsInfo) row).getUid())) {
                    return url.equals(((ContactsInfo) row).getAvatarUrl());
                }
            }
            return false;
        });
        CameraPage.close();
    }
}
