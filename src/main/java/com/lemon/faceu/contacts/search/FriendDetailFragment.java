/*
 * Shows a full-screen card for one contact, named by a uid passed in the arguments under
 * "friend_info", with chat, photo, video-call and settings actions. onContentCreated calls
 * initData first, which loads the contact and builds the enter and exit animations, then binds the
 * views, starts the enter animation and calls refreshViews. Two storage listeners, added in
 * onAttach and removed in onDetach, reload the contact whenever an event key matches the uid and
 * post the view update through the handler. Tapping the background or pressing back plays the exit
 * animation, whose end finishes the fragment; chat, photo and video finish at once before they
 * navigate.
 */
package com.lemon.faceu.contacts.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.lemon.faceu.camera.CameraActivity;
import com.lemon.faceu.chatting.ChattingUI;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.download.HttpSceneGetPersonalInfo;
import com.lemon.faceu.common.events.ThreeTabVisibleEvent;
import com.lemon.faceu.common.events.VoipStartEvent;
import com.lemon.faceu.common.storage.ContactsInfo;
import com.lemon.faceu.common.storage.PayloadHolder;
import com.lemon.faceu.common.storage.StringKeyCache;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.uimodule.base.FuFragment;
import com.lemon.faceu.uimodule.base.FullScreenFragment;
import com.lemon.faceu.uimodule.prompt.AlertDialogParams;
import com.lemon.faceu.view.AvatarView;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;

/**
 * As the settings callback, a child FriendSettingsFragment's show and hide animations drive the
 * alpha of animLayer.
 */
public class FriendDetailFragment extends FullScreenFragment implements FriendSettingsFragment.FriendSettingsCallback, FriendSettingsFragment.AnimationStateListener {

    /**
     * May be null when storage has no contact for the uid; refreshViews then shows an empty,
     * disabled card.
     */
    ContactsInfo friendInfo;

    Animation enterAnim;
    Animation exitAnim;

    AvatarView avatarView;
    TextView nameText;
    TextView idText;
    TextView scoreText;
    ImageView sexIcon;

    View chatLayout;
    View videoLayout;
    View photoLayout;

    View rootLayout;
    View animLayer;

    ImageView settingIcon;

    /**
     * Set once in initData and never empty after it; the listeners match event keys against it.
     */
    String friendUid;

    /**
     * 数据初始化
     */
    void initData() {
        // Without arguments friendUid stays null, and the check below throws.
        if (getArguments() != null) {
            friendUid = getArguments().getString("friend_info");
        }

        // Failing fast here lets the rest of the class rely on a non-empty uid.
        if (StringUtils.isEmpty(friendUid)) {
            throw new RuntimeException("Invalid friend uid!!!");
        }

        // There is no null check here, because refreshViews handles a null contact by clearing the
        // texts and disabling the actions.
        friendInfo = AppContext.getInstance().getAccount().getContactStorage().getContact(friendUid);

        //入场动画
        enterAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_vertical_up_enter);

        // 退出动画
        exitAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_vertical_down_exit);
        exitAnim.setInterpolator(new DecelerateInterpolator());

        enterAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // rootLayout starts at alpha 0 (set in onContentCreated), so the background fades
                // in over the same duration as the slide.
                rootLayout.animate().alpha(1f).setDuration(enterAnim.getDuration()).start();
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        exitAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The background fades out in step with the slide-out.
                rootLayout.animate().alpha(0f).setDuration(exitAnim.getDuration()).start();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The fragment is finished only after the slide has played out; the action
                // listeners instead call finishFragment(false) with no animation first.
                finishFragment(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // The back key is handled in onKeyDown instead, where it starts the exit animation.
        setBackEnabled(false);
    }

    void startExitAnimation() {
        // Clearing first cancels a still-running enter animation, so the exit starts at once;
        // repeated taps restart the exit.
        animLayer.clearAnimation();
        animLayer.startAnimation(exitAnim);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.layout_friend_interactive;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Event codes 0 and 2 get separate listeners that do the same work; onDetach must remove
        // them with the same codes and objects.
        AppContext.getInstance().getAccount().getContactStorage().addListener(0, friendUpdateListener);
        AppContext.getInstance().getAccount().getContactStorage().addListener(2, friendChangeListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        AppContext.getInstance().getAccount().getContactStorage().removeListener(0, friendUpdateListener);
        AppContext.getInstance().getAccount().getContactStorage().removeListener(2, friendChangeListener);
    }

    HttpSceneGetPersonalInfo.PersonalInfoListener noopListener = new HttpSceneGetPersonalInfo.PersonalInfoListener() {
        @Override
        public void onResult(HttpSceneGetPersonalInfo httpSceneGetPersonalInfo, boolean isSuccess, PayloadHolder payload) {
        }
    };

    /**
     * nullToEmpty keeps a null key from throwing; since friendUid is never empty, a null key never
     * matches.
     */
    StringKeyCache.StringEventListener friendUpdateListener = new StringKeyCache.StringEventListener() {
        @Override
        public void onEvent(int event, final String key, int operation) {
            if (StringUtils.nullToEmpty(key).equals(friendUid)) {
                // The contact is read on the thread that delivered the event, and only the view
                // work is posted to the handler.
                final ContactsInfo friend = AppContext.getInstance().getAccount().getContactStorage().getContact(key);
                if (friend != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The posted runnable may run after the views are torn down, so the
                            // refresh is skipped then.
                            if (!isContentDestroyed()) {
                                friendInfo = friend;
                                refreshViews();
                            }
                        }
                    });
                }
            }
        }
    };

    /**
     * Same body as friendUpdateListener, registered under event code 2.
     */
    StringKeyCache.StringEventListener friendChangeListener = new StringKeyCache.StringEventListener() {
        @Override
        public void onEvent(int event, final String key, int operation) {
            if (StringUtils.nullToEmpty(key).equals(friendUid)) {
                final ContactsInfo friend = AppContext.getInstance().getAccount().getContactStorage().getContact(key);
                if (friend != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isContentDestroyed()) {
                                friendInfo = friend;
                                refreshViews();
                            }
                        }
                    });
                }
            }
        }
    };

    View.OnClickListener rootClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            startExitAnimation();
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    View.OnClickListener chatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            // The fragment is finished before ChattingUI starts; the cast below needs the fragment
            // to be hosted directly in an Activity.
            finishFragment(false);
            Intent intent = new Intent(getContext(), ChattingUI.class);
            intent.putExtra("talkerId", friendUid);
            getContext().startActivity(intent);
            ((Activity) getContext()).overridePendingTransition(R.anim.anim_chatting_in, android.R.anim.fade_out);
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    View.OnClickListener photoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            finishFragment(false);
            Bundle bundle = new Bundle();
            // These extras are read by CameraActivity; the same talkerId key is used for
            // ChattingUI.
            bundle.putInt("send_type", 0);
            bundle.putInt("send_exit", 1);
            bundle.putString("talkerId", friendUid);

            final Intent intent = new Intent(getContext(), CameraActivity.class).putExtras(bundle);
            getContext().startActivity(intent);
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    View.OnClickListener settingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            FriendSettingsFragment settings = new FriendSettingsFragment();
            Bundle bundle = new Bundle();
            // The child gets the uid under the same "friend_info" key that initData reads.
            bundle.putString("friend_info", friendUid);
            settings.setArguments(bundle);
            startChildFragment(settings);
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    /**
     * Chooses between two states: a null contact gives blank texts, default icons and disabled
     * actions, and otherwise the contact's fields and enabled actions.
     */
    void refreshViews() {
        if (friendInfo == null) {
            idText.setText("");
            nameText.setText("");
            scoreText.setText("");
            sexIcon.setImageResource(R.drawable.friend_icon_male);
            // The null state falls back to the male icon and gender 1 on the avatar.
            avatarView.reset().setGender(1).update();

            chatLayout.setEnabled(false);
            videoLayout.setEnabled(false);
            photoLayout.setEnabled(false);
            settingIcon.setVisibility(View.GONE);
        } else {
            idText.setText(friendInfo.getFaceId());
            nameText.setText(friendInfo.getDisplayName());
            // Appending "" turns the score into a String before it is shown.
            scoreText.setText(friendInfo.getRecvScore() + "");
            // Only sex 2 picks the female icon; any other value, 0 included, shows the male one.
            sexIcon.setImageResource(friendInfo.getSex() == 2 ? R.drawable.friend_icon_femal : R.drawable.friend_icon_male);
            avatarView.reset().setGender(friendInfo.getSex()).setAvatarUrl(friendInfo.getAvatarUrl()).update();

            chatLayout.setEnabled(true);
            videoLayout.setEnabled(true);
            photoLayout.setEnabled(true);
            // Settings stay hidden for the account that isOfficialAccount matches.
            settingIcon.setVisibility(isOfficialAccount() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * 判断为官方号
     *
     * @return true 代表是官方号码
     */
    boolean isOfficialAccount() {
        // Putting the constant on the left means a null uid returns false instead of throwing.
        return "10000@user".equals(friendInfo.getUid());
    }

    @Override
    protected void onContentCreated(View rootView, Bundle savedInstanceState) {
        // initData must run first, because it builds enterAnim, which is started below, and it
        // throws when the uid is missing.
        initData();
        rootLayout = rootView;
        // The card starts fully transparent; the start of the enter animation fades it in.
        rootLayout.setAlpha(0f);

        idText = (TextView) rootView.findViewById(R.id.txt_friend_id);
        nameText = (TextView) rootView.findViewById(R.id.txt_friend_name);
        scoreText = (TextView) rootView.findViewById(R.id.txt_friend_score);
        sexIcon = (ImageView) rootView.findViewById(R.id.iv_friend_sex);

        chatLayout = rootView.findViewById(R.id.vg_friend_chat);
        chatLayout.setOnClickListener(chatClickListener);

        photoLayout = rootView.findViewById(R.id.vg_friend_photo);
        photoLayout.setOnClickListener(photoClickListener);

        videoLayout = rootView.findViewById(R.id.vg_friend_video);
        videoLayout.setOnClickListener(videoClickListener);

        settingIcon = (ImageView) rootView.findViewById(R.id.iv_friend_setting);
        settingIcon.setOnClickListener(settingClickListener);

        avatarView = (AvatarView) rootView.findViewById(R.id.iv_friend_avatar);

        // Tapping anywhere on the root dismisses the card. The action views have their own
        // listeners.
        rootView.setOnClickListener(rootClickListener);
        animLayer = rootView.findViewById(R.id.vg_friend_interactive_anim_layer);
        animLayer.startAnimation(enterAnim);

        // This runs last because refreshViews touches every view bound above.
        refreshViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled here only when the base class has not already consumed the key; other
        // keys fall through to the base result.
        if (!super.onKeyDown(keyCode, event)) {
            if (KeyEvent.KEYCODE_BACK == keyCode) {
                startExitAnimation();
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }
        return true;
    }

    @Override
    public void onChildAttached(FuFragment fragment) {
        super.onChildAttached(fragment);
    }

    /**
     * Always requests the entry animation.
     */
    protected boolean shouldAnimateEnter() {
        return true;
    }

    /**
     * Refuses a call when the contact is the current account or the fixed official uid, and shows
     * a dialog with one OK button instead. Otherwise it finishes and publishes a VoipStartEvent
     * for this one contact.
     */
    View.OnClickListener videoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            if (AppContext.getInstance().getAccount().getUid().equals(friendInfo.getUid()) || "10000@user".equals(friendInfo.getUid())) {
                AlertDialogParams dialogParams = new AlertDialogParams();
                // The official uid wins over the self check when choosing the message, so each
                // case gets its own text.
                if ("10000@user".equals(friendInfo.getUid())) {
                    dialogParams.setContent(getResources().getString(R.string.str_cant_not_voip_faceu));
                } else {
                    dialogParams.setContent(getResources().getString(R.string.str_cant_not_voip_self));
                }
                dialogParams.setPositiveText(getString(R.string.str_ok));
                startFragmentForResult(-1, dialogParams);
                // On the refused path the card stays open and publishes ThreeTabVisibleEvent with
                // visible and animated both true.
                postFriendChangedEvent();
                NBSEventTraceEngine.onClickEventExit();
                return;
            }
            finishFragment(false);

            // The call event carries a one-element list holding friendUid, with mode 1 and
            // callType 0.
            ArrayList<String> voipList = new ArrayList<>();
            voipList.add(friendUid);

            VoipStartEvent event = new VoipStartEvent();
            event.mode = 1;
            event.names = voipList;
            event.callType = 0;

            EventPool.getInstance().publish(event);
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    void postFriendChangedEvent() {
        ThreeTabVisibleEvent event = new ThreeTabVisibleEvent();
        event.visible = true;
        event.animated = true;
        EventPool.getInstance().publish(event);
    }

    @Override
    public void onShowAnimationStart(long progress) {
        // Resets the layer to opaque when the settings child starts to show.
        animLayer.setAlpha(1f);
    }

    @Override
    public void onShowAnimationEnd() {

    }

    @Override
    public void onHideAnimationStart(long progress) {
        // The layer is set opaque first, so the fade always runs the full way to 0, lasting the
        // given progress in milliseconds.
        animLayer.setAlpha(1f);
        animLayer.animate().alpha(0f).setDuration(progress).start();
    }

    @Override
    public void onHideAnimationEnd() {

    }
}
