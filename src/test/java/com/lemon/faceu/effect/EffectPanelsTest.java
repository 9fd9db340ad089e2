/*
 * Saves an account before each test, then hosts each fragment in a bare support activity and pumps
 * the main looper while background loads finish. The host method attaches the fragment into a
 * container that carries the id the fragment is added to. It commits synchronously and waits, so
 * each test starts with a fragment whose view exists.
 */
package com.lemon.faceu.effect;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.music.ChooseAudioFragment;
import com.lemon.faceuoversea.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** On a signed-in account the effect bar opens its panel, and the music chooser shows. */
@RunWith(RobolectricTestRunner.class)
public class EffectPanelsTest {

    @Before
    public void setUp() {
        // The account is saved before any fragment is created, so the fragments see a signed-in
        // user from their first lifecycle call.
        AppContext.getInstance().saveAccountInfo("u1", "alice@example.com", "alice", "13800000000", 2, "tok1",
                "Alice", "", "key", "", "", false, 0, 0);
    }

    /**
     * Alternates draining the main looper with real 100 ms sleeps, 20 times, which gives worker
     * threads about two seconds to post back. An interrupt ends the wait early.
     */
    static void idle() {
        // the panels load their data on worker threads and post back
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
        // One last drain runs anything that was posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Fragment> T host(T fragment) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        // The container carries the id used in the transaction below, so the fragment manager can
        // find it in the content view.
        container.setId(R.id.filter_container);
        activity.setContentView(container);
        // commitNow runs the transaction immediately, so the fragment's view is created before the
        // idle call and the check that follows it.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.filter_container, fragment).commitNow();
        idle();
        assertNotNull(fragment.getView());
        return fragment;
    }

    @Test
    public void effectBarOpensItsPanel() {
        EffectBarFragment bar = host(new EffectBarFragment());
        bar.openEffectPanel();
        idle();
        // The panel's view pager is expected to exist only once the panel has been opened and its
        // posted work has run.
        assertNotNull(bar.getEffectFragment().getView().findViewById(R.id.vp_choose_effect));
    }

    @Test
    public void musicChooserShows() {
        ChooseAudioFragment chooser = host(new ChooseAudioFragment());
        assertNotNull(chooser.getView().findViewById(R.id.rv_frag_choose_audio_local_audio));
    }
}
