package com.lemon.faceu.activity;

import static org.junit.Assert.assertEquals;

import android.os.Looper;
import android.view.View;

import com.lemon.faceuoversea.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** The sex chooser shows its confirm row only once a sex is picked, with that sex's tip. */
@RunWith(RobolectricTestRunner.class)
public class ChooseSexActivityTest {

    @Test
    public void pickingASexAsksToConfirmIt() {
        ChooseSexActivity activity = Robolectric.buildActivity(ChooseSexActivity.class).setup().get();
        assertEquals(View.INVISIBLE, activity.confirmLayout.getVisibility());

        activity.selectSex(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.confirmLayout.getVisibility());
        assertEquals(activity.getString(R.string.str_make_sure_you_are_male), activity.tipText.getText().toString());

        activity.selectSex(2);
        assertEquals(activity.getString(R.string.str_make_sure_you_are_female), activity.tipText.getText().toString());
    }
}
