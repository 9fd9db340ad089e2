/*
 * Drives friend calls through VoipStartReceiver, VoipLogic and the call activities, with a front
 * camera and contact f1 named Bob set up before each test. waitForStarted and waitFor poll the
 * main looper in 20 ms steps for up to 250 rounds, about 5 s, because call work goes on in other
 * threads. Started activities are read from the application shadow and built by hand from their
 * intents. Each test ends by checking that VoipLogic is released and the recorder stopped, or that
 * no call ran. tearDown releases the camera and clears the camera info so the next test starts
 * from none.
 */
package com.lemon.faceu.voip;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.lemon.faceu.activity.VoipDialogActivity;
import com.lemon.faceu.common.events.VoipStartEvent;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.recorder.RecorderHolder;
import com.lemon.faceu.common.storage.ContactsInfo;
import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.common.storage.VoipMsgInfo;
import com.lemon.faceu.plugin.camera.device.CameraManager;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.uimodule.R;
import com.lemon.faceu.voip.interaction.VoipLogic;
import com.lemon.faceu.voip.interaction.VoipStartReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Calling a friend: the start event, the mobile-data question, the call screen and hanging up. */
@RunWith(RobolectricTestRunner.class)
public class VoipCallTest {

    @Before
    public void setUp() {
        // Registers one front-facing camera at id 0 for the camera code; tearDown removes it
        // again.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        AppContext.getInstance().saveAccountInfo("u1", "alice@example.com", "alice", "13800000000", 2, "tok1",
                "Alice", "", "key", "", "", false, 0, 0);
        // Contact f1 named Bob is the name both call screens show for the other party.
        ContactsInfo bob = new ContactsInfo();
        bob.setUid("f1");
        bob.setNickname("Bob");
        AppContext.getInstance().getAccount().getContactStorage().addContact(bob);
    }

    @After
    public void tearDown() {
        CameraManager.getInstance().release();
        ShadowCamera.clearCameraInfo();
    }

    /**
     * Returns null after 250 rounds, so callers that use the intent at once fail with a
     * NullPointerException rather than an assertion.
     */
    Intent waitForStarted() throws Exception {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
        }
        return null;
    }

    /**
     * Gives up quietly after 250 rounds; callers assert the condition again afterwards to fail
     * with a message.
     */
    void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 250 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void callOnMobileDataIsConfirmedThenTheCallerScreenOpensAndCancelEndsIt() throws Exception {
        // Registering the receiver under the event name lets publish reach it through EventPool,
        // unlike the tests that call onEvent directly.
        EventPool.getInstance().addListener("VoipStartEvent", new VoipStartReceiver());
        VoipStartEvent event = new VoipStartEvent();
        event.mode = 2;
        event.callType = 1;
        event.names = new ArrayList<>(Arrays.asList("f1"));
        EventPool.getInstance().publish(event);

        // The first thing started is the VoipDialogActivity question with dialog_type 1, and only
        // confirming it starts VoipActivity.
        Intent ask = waitForStarted();
        assertEquals(VoipDialogActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals(1, ask.getIntExtra("dialog_type", -1));
        Robolectric.buildActivity(VoipDialogActivity.class, ask).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_confirm_dialog_ok).performClick();

        Intent call = waitForStarted();
        assertEquals(VoipActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(2, call.getIntExtra("startStatus", -1));
        // VoipLogic already holds f1 as its member list before the call screen opens.
        assertEquals(Arrays.asList("f1"), VoipLogic.getInstance().getMemberIds());

        VoipActivity activity = Robolectric.buildActivity(VoipActivity.class, call).create().start().get();
        shadowOf(Looper.getMainLooper()).idle();
        VoipSenderFragment sender = (VoipSenderFragment) activity.getSupportFragmentManager()
                .findFragmentById(com.lemon.faceuoversea.R.id.fl_voip_container);
        assertEquals("Bob", sender.nameTextView.getText().toString());
        assertEquals(View.VISIBLE, sender.cancelButton.getVisibility());
        // Calling the listener directly finishes the activity synchronously, while the release is
        // awaited afterwards.
        sender.cancelListener.onEffectFinished();
        assertTrue(activity.isFinishing());
        waitFor(() -> VoipLogic.getInstance().isReleased());
        assertTrue(VoipLogic.getInstance().isReleased());
    }

    @Test
    public void unansweredIncomingCallRingsSixtySecondsThenHangsUp() throws Exception {
        // Starts VoipLogic as the callee; recorder status 1 is awaited before the ringing screen
        // is built.
        VoipLogic.getInstance().startVoip(1, null, null, new ArrayList<>(Arrays.asList("f1")), false);
        waitFor(() -> RecorderHolder.getRecorder().getStatus() == 1);
        assertEquals("the callee's engine is started", 1, RecorderHolder.getRecorder().getStatus());

        Intent ring = new Intent(RuntimeEnvironment.getApplication(), VoipActivity.class).putExtra("startStatus", 0);
        VoipActivity activity = Robolectric.buildActivity(VoipActivity.class, ring).create().start().get();
        shadowOf(Looper.getMainLooper()).idle();
        VoipReceiverFragment receiver = (VoipReceiverFragment) activity.getSupportFragmentManager()
                .findFragmentById(com.lemon.faceuoversea.R.id.fl_voip_container);
        assertEquals("Bob", receiver.nameTextView.getText().toString());
        assertEquals(View.VISIBLE, receiver.buttonLayout.getVisibility());
        receiver.acceptListener.onEffectFinished();  // no camera preview yet: only a tip
        assertEquals(0, receiver.callState);

        // 59 s of looper time keeps the screen open; two more, 61 s in all, pass the sixty-second
        // ring and it finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());
        waitFor(() -> VoipLogic.getInstance().isReleased());
        assertTrue(VoipLogic.getInstance().isReleased());
        assertEquals(0, RecorderHolder.getRecorder().getStatus());
    }

    @Test
    public void invitedFriendCallStartedThenCancelledIsReleased() throws Exception {
        VoipStartEvent invite = new VoipStartEvent();  // mode 0: the invite goes to the message store
        invite.caller = new MsgInfo();
        invite.caller.setTalkerId("f1");
        invite.callee = new VoipMsgInfo();
        invite.callee.setGroupId("g1");
        invite.names = new ArrayList<>(Arrays.asList("f1"));
        // The receiver handles the invite directly, and the call is then started through VoipLogic
        // with the invite's names.
        new VoipStartReceiver().onEvent(invite);
        VoipLogic.getInstance().startVoip(1, null, null, invite.names, false);
        waitFor(() -> RecorderHolder.getRecorder().getStatus() == 1);
        assertFalse("the call runs after the invite", VoipLogic.getInstance().isReleased());

        VoipLogic.getInstance().startVoipAsync();  // the room is asked of the message store
        // Stopping right after the async start must still release the engine and set the recorder
        // status back to 0.
        VoipLogic.getInstance().requestStopVoip();
        waitFor(() -> VoipLogic.getInstance().isReleased());
        assertTrue(VoipLogic.getInstance().isReleased());
        assertEquals(0, RecorderHolder.getRecorder().getStatus());
    }

    @Test
    public void callNobodyAnswersFailsAfterFortySecondsThenRecallCallsAgain() throws Exception {
        VoipLogic.getInstance().startVoip(2, null, null, new ArrayList<>(Arrays.asList("f1")), true);
        Intent call = waitForStarted();
        VoipActivity activity = Robolectric.buildActivity(VoipActivity.class, call).create().start().get();
        shadowOf(Looper.getMainLooper()).idle();
        VoipSenderFragment sender = (VoipSenderFragment) activity.getSupportFragmentManager()
                .findFragmentById(com.lemon.faceuoversea.R.id.fl_voip_container);
        // 39 s of looper time plus a short real sleep lets background work settle while the sender
        // is still at callState 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(39));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("still waiting", 0, sender.callState);

        // Two more seconds pass the 40 s limit: callState 1 shows the recall page with
        // rejectReason 3, and VoipLogic is already released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> sender.callState == 1);
        assertEquals("the recall page", View.VISIBLE, sender.recallButton.getVisibility());
        assertEquals(3, sender.rejectReason);
        assertEquals(View.VISIBLE, sender.messageButton.getVisibility());
        assertTrue(VoipLogic.getInstance().isReleased());

        // Recall publishes a VoipStartEvent, so the receiver is registered to see it; it restarts
        // through VoipDialogActivity with start_status 2 and the same friend list.
        EventPool.getInstance().addListener("VoipStartEvent", new VoipStartReceiver());
        sender.recallListener.onEffectFinished();
        Intent again = waitForStarted();
        assertEquals(VoipDialogActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(2, again.getIntExtra("start_status", -1));
        assertEquals(Arrays.asList("f1"), again.getStringArrayListExtra("voip_fuids"));
    }

    @Test
    public void callWithoutNetworkOffersTheSettingsInsteadOfCalling() throws Exception {
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both network types are cleared so there is no connection; the receiver then asks with
        // dialog_type 0 instead of calling.
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        VoipStartEvent event = new VoipStartEvent();
        event.mode = 1;
        event.names = new ArrayList<>(Arrays.asList("f1"));
        new VoipStartReceiver().onEvent(event);

        Intent ask = waitForStarted();
        assertEquals(0, ask.getIntExtra("dialog_type", -1));
        VoipDialogActivity dialogActivity = Robolectric.buildActivity(VoipDialogActivity.class, ask).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_dialog_ok).performClick();
        // OK opens the system Wi-Fi settings and the dialog activity finishes, while VoipLogic
        // never starts running.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(dialogActivity).getNextStartedActivity().getAction());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogActivity.isFinishing());
        assertFalse(VoipLogic.getInstance().isRunning());
    }
}
