/*
 * Shows a transparent panel that slides up with one contact's id, display name, received score and
 * sex, and lets the user rename that contact or, after a confirmation dialog, delete them. The uid
 * comes from the fragment arguments, and initData loads the stored contact. Two contact-storage
 * listeners, active from onAttach to onDetach, reload targetInfo and refresh the views whenever
 * that uid is added or updated. Background taps, cancel and the back key all go through slideOut,
 * whose hide animation notifies the parent and then finishes this fragment.
 */
package com.lemon.faceu.contacts.search;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lemon.faceu.common.download.DeleteFriendTask;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.ContactsInfo;
import com.lemon.faceu.common.storage.StringKeyCache;
import com.lemon.faceu.fragment.EditNameFragment;
import com.lemon.faceu.fragment.EditNameRemoteFragment;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.uimodule.base.FuFragment;
import com.lemon.faceu.uimodule.base.FullScreenFragment;
import com.lemon.faceu.uimodule.prompt.AlertDialogParams;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

public class FriendSettingsFragment extends FullScreenFragment implements EditNameFragment.FragmentResultListener, EditNameFragment.FriendDataListener {

    /**
     * Required non-empty uid read from the friend_info argument; storage events for any other uid
     * are ignored.
     */
    String friendUid;
    /**
     * May be null when storage has no entry for friendUid. refreshViews then blanks the fields and
     * disables both buttons, which keeps the delete and edit handlers that dereference it from
     * being reached.
     */
    ContactsInfo targetInfo;
    TextView idView, nameView, scoreView;
    ImageView sexView;
    Button editNameButton, deleteButton;
    TextView cancelButton;
    View rootView;
    Animation showAnimation, hideAnimation;
    ViewGroup animLayer;
    ProgressBar progressBar;
    /**
     * True between onEditStart and onEditComplete, so onChildDetached leaves the spinner and the
     * disabled button in place while a rename is in flight.
     */
    boolean nameUpdating;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Subscribes to event codes 0 and 2 with listeners that behave identically. They must be
        // removed in onDetach with the same codes, or storage would keep calling into a detached
        // fragment.
        AppContext.getInstance().getAccount().getContactStorage().addListener(0, contactAddListener);
        AppContext.getInstance().getAccount().getContactStorage().addListener(2, contactUpdateListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        AppContext.getInstance().getAccount().getContactStorage().removeListener(0, contactAddListener);
        AppContext.getInstance().getAccount().getContactStorage().removeListener(2, contactUpdateListener);
    }

    StringKeyCache.StringEventListener contactAddListener = new StringKeyCache.StringEventListener() {
        @Override
        public void onEvent(int event, String uid, int uniqueCode) {
            // nullToEmpty keeps a null uid from throwing; since friendUid is never empty, a null
            // uid never matches.
            if (StringUtils.nullToEmpty(uid).equals(friendUid)) {
                final ContactsInfo contactInfo = AppContext.getInstance().
                        getAccount().getContactStorage().getContact(uid);
                if (null != contactInfo) {
                    // The storage read happens on whatever thread delivers the event, but the
                    // targetInfo assignment and the view updates are posted to handler. They are
                    // dropped if the content is already destroyed, since the views may be gone.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isContentDestroyed()) {
                                return;
                            }

                            targetInfo = contactInfo;
                            refreshViews();
                        }
                    });
                }
            }
        }
    };

    StringKeyCache.StringEventListener contactUpdateListener = new StringKeyCache.StringEventListener() {
        @Override
        public void onEvent(int event, String uid, int uniqueCode) {
            if (StringUtils.nullToEmpty(uid).equals(friendUid)) {
                final ContactsInfo contactInfo = AppContext.getInstance().
                        getAccount().getContactStorage().getContact(uid);
                if (null != contactInfo) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isContentDestroyed()) {
                                return;
                            }

                            targetInfo = contactInfo;
                            refreshViews();
                        }
                    });
                }
            }
        }
    };


    @Override
    protected int getContentLayoutId() {
        return R.layout.layout_friend_editor;
    }

    /**
     * Runs first in onContentCreated because the animations and targetInfo it sets up are used
     * immediately after.
     */
    void initData() {
        if (null != getArguments()) {
            friendUid = getArguments().getString("friend_info");
        }

        if (StringUtils.isEmpty(friendUid)) {
            // A missing or empty friend_info argument aborts creation with an exception instead of
            // showing an empty panel.
            throw new RuntimeException("Invalid friend uid!!!");
        }

        targetInfo = AppContext.getInstance().getAccount().getContactStorage().getContact(friendUid);

        showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_vertical_up_enter);
        hideAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_vertical_down_exit);
        showAnimation.setInterpolator(new AccelerateInterpolator(1.5f));
        // Show accelerates and hide decelerates. Each start listener fades rootView over the same
        // duration as the slide, so a 300 ms slide gets a 300 ms fade.
        hideAnimation.setInterpolator(new DecelerateInterpolator());

        showAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                rootView.animate().alpha(1.0f).setDuration(showAnimation.getDuration()).start();
                // Notified only when the value from getParentFragment() implements FriendSettingsCallback.
                android.support.v4.app.Fragment host = getParentFragment();
                if (null != host && host instanceof FriendSettingsCallback) {
                    ((FriendSettingsCallback) host).onShowAnimationStart(showAnimation.getDuration());
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                android.support.v4.app.Fragment host = getParentFragment();
                if (null != host && host instanceof FriendSettingsCallback) {
                    ((FriendSettingsCallback) host).onShowAnimationEnd();
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                rootView.animate().alpha(0.0f).setDuration(hideAnimation.getDuration()).start();
                android.support.v4.app.Fragment host = getParentFragment();
                // The hide path checks AnimationStateListener, a different interface from the show
                // path, so a parent that implements only one of them hears about only that half.
                if (null != host && host instanceof AnimationStateListener) {
                    ((AnimationStateListener) host).onHideAnimationStart(hideAnimation.getDuration());
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                android.support.v4.app.Fragment host = getParentFragment();
                if (null != host && host instanceof AnimationStateListener) {
                    ((AnimationStateListener) host).onHideAnimationEnd();
                }

                // The fragment is finished here, so the panel stays on screen until the slide-out
                // completes.
                finishFragment(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        setBackEnabled(false);
    }

    void refreshViews() {
        if (null == targetInfo) {
            idView.setText("");
            nameView.setText("");
            scoreView.setText("");
            sexView.setImageResource(R.drawable.friend_icon_male);
            editNameButton.setEnabled(false);
            deleteButton.setEnabled(false);
        } else {
            idView.setText(targetInfo.getFaceId());
            nameView.setText(targetInfo.getDisplayName());
            // Concatenating with "" makes the score text; passing the int directly would make
            // setText treat it as a resource id.
            scoreView.setText("" + targetInfo.getRecvScore());
            // Sex value 2 picks the female icon; any other value, including 0, picks the male
            // icon.
            sexView.setImageResource(targetInfo.getSex() == 2 ? R.drawable.friend_icon_femal : R.drawable.friend_icon_male);
            // For the fixed uid that isSystemUser compares against, both buttons are disabled; the
            // user's own entry can be renamed but not deleted.
            editNameButton.setEnabled(!isSystemUser());
            deleteButton.setEnabled(!isSelf() && !isSystemUser());
        }
    }

    @Override
    protected boolean isTransparent() {
        return true;
    }

    @Override
    protected void onContentCreated(View contentView, Bundle savedInstanceState) {
        initData();
        rootView = contentView;
        // Starts fully transparent; the show animation's start listener fades it up to alpha 1.
        rootView.setAlpha(0.0f);

        idView = (TextView) contentView.findViewById(R.id.txt_friend_id);
        nameView = (TextView) contentView.findViewById(R.id.txt_friend_name);
        scoreView = (TextView) contentView.findViewById(R.id.txt_friend_score);
        sexView = (ImageView) contentView.findViewById(R.id.iv_friend_sex);

        editNameButton = (Button) contentView.findViewById(R.id.btn_friend_edit_name);
        editNameButton.setOnClickListener(editNameClickListener);

        deleteButton = (Button) contentView.findViewById(R.id.btn_friend_delete_it);
        deleteButton.setOnClickListener(deleteClickListener);
        // Decided once from targetInfo at creation. refreshViews later changes only the enabled
        // state, never this visibility; a null targetInfo makes isSelf false, so the button shows.
        deleteButton.setVisibility(isSelf() ? View.GONE : View.VISIBLE);

        cancelButton = (TextView) contentView.findViewById(R.id.txt_friend_cancel);
        cancelButton.setOnClickListener(cancelClickListener);

        progressBar = (ProgressBar) contentView.findViewById(R.id.pb_friend_edit_waiting);
        progressBar.setVisibility(View.GONE);

        // A tap on the root view itself dismisses the panel, the same as cancel.
        contentView.setOnClickListener(rootClickListener);

        animLayer = (ViewGroup) contentView.findViewById(R.id.vg_friend_editor_anim_layer);
        animLayer.startAnimation(showAnimation);

        refreshViews();
    }

    void slideOut() {
        // Cancels any animation still running on animLayer, such as the show slide, before the
        // hide slide starts.
        animLayer.clearAnimation();
        animLayer.startAnimation(hideAnimation);
    }

    View.OnClickListener rootClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            slideOut();
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            slideOut();
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            AlertDialogParams dialogParams = new AlertDialogParams();
            dialogParams.setPositiveText(getResources().getString(R.string.str_ok));
            dialogParams.setNegativeButton(getResources().getString(R.string.str_cancel),
                    false, android.support.v4.content.ContextCompat.getColor(getContext(), R.color.app_text));
            // The message is the confirm string, a space, the display name, then " ?".
            dialogParams.setContent(getResources().getString(R.string.str_confirm_delete)
                    + " " + targetInfo.getDisplayName() + " ?");
            // 102: request code of the delete confirmation
            startFragmentForResult(102, dialogParams.toProvider());
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    View.OnClickListener editNameClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            // The button stays disabled with the spinner showing until onEditComplete runs, or
            // until onChildDetached runs when no edit was started.
            editNameButton.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
            EditNameRemoteFragment fragment = new EditNameRemoteFragment();
            Bundle arguments = new Bundle();
            // edit_type is 1 when the user is editing their own name and 0 for anyone else.
            arguments.putInt("edit_type", isSelf() ? 1 : 0);
            arguments.putString("edit_uid", targetInfo.getUid());
            arguments.putSerializable("target_info", targetInfo);
            fragment.setArguments(arguments);
            startChildFragment(fragment);
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean rst = true;
        // Back is consumed here: when the base class doesn't handle it, slideOut starts the hide
        // animation and true is returned, so the fragment closes only after the slide.
        if (!super.onKeyDown(keyCode, event)) {
            if (KeyEvent.KEYCODE_BACK == keyCode) {
                slideOut();
            } else {
                rst = super.onKeyDown(keyCode, event);
            }
        }

        return rst;
    }

    boolean isSelf() {
        // Null-safe: with no targetInfo, isSelf returns false.
        return null != targetInfo && AppContext.getInstance().getAccount().getUid().equals(targetInfo.getUid());
    }

    boolean isSystemUser() {
        return "10000@user".equals(targetInfo.getUid());
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle data, Bundle extras) {
        super.onFragmentResult(requestCode, resultCode, data, extras);
        // Only an OK result for request 102 acts; cancel or any other request code does nothing
        // here.
        if (requestCode == 102) {
            if (resultCode == android.app.Activity.RESULT_OK) {
                // The delete runs in the background while the value from getParentFragment() is finished right
                // away. Cache cleanup happens later in deleteFriendCallback.
                DeleteFriendTask deleteFriendTask = new DeleteFriendTask(targetInfo.getUid(), deleteFriendCallback);
                deleteFriendTask.start();
                ((FuFragment) getParentFragment()).finish();
            }
        }
    }

    DeleteFriendTask.DeleteFriendCallback deleteFriendCallback = new DeleteFriendTask.DeleteFriendCallback() {
        @Override
        public void onDeleteResult(boolean success, String aUid) {
            // On failure nothing is removed locally. On success the contact, modified-contact and
            // session entries for the returned uid are deleted, and no views are touched because
            // the parent is already finished.
            if (success) {
                AppContext.getInstance().getAccount().getContactStorage().deleteContact(aUid);
                AppContext.getInstance().getAccount().getModContactStorage().deleteModContact(aUid);
                AppContext.getInstance().getAccount().getSessionStorage().deleteSession(aUid);
            }
        }
    };

    public interface FriendSettingsCallback {
        void onShowAnimationStart(long duration);
        void onShowAnimationEnd();
    }

    public interface AnimationStateListener {
        void onHideAnimationStart(long duration);
        void onHideAnimationEnd();
    }

    @Override
    public void onEditComplete(boolean bModifyOk, String nickName) {
        // Runs whether or not the rename succeeded, and clears nameUpdating so later detaches
        // reset the UI normally.
        editNameButton.setEnabled(true);
        progressBar.setVisibility(View.GONE);
        nameUpdating = false;
    }

    @Override
    public void onEditStart(String nickName) {
        nameUpdating = true;
    }

    @Override
    public void onChildDetached() {
        super.onChildDetached();
        // If the child closes before any edit starts, the button and spinner are reset here;
        // during a rename, onEditComplete resets them instead.
        if (!nameUpdating) {
            editNameButton.setEnabled(true);
            progressBar.setVisibility(View.GONE);
        }
    }
}
