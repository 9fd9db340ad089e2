/*
 * Reacts to taps on chat messages for a chat screen. It loads the tapped message by local id and,
 * depending on the message type, opens an image viewer, toggles the save state and syncs it with
 * the server, or publishes a call-start event. It also owns a MsgWatcherFragment in the
 * v_session_msg_watcher_ctn container, which is hidden until a message is shown in it and hidden
 * again when it finishes. The host activity drives onStart, onDestroy and onKeyDown and must
 * implement ResultCallback. ResultCallback receives true when the watcher opens and false when it
 * closes.
 */
package com.lemon.faceu.chatting;

import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.lemon.faceu.common.events.VoipStartEvent;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.messaging.BatchSenderFactory;
import com.lemon.faceu.common.storage.ImgMsgInfo;
import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.common.storage.OfficialAccountHelper;
import com.lemon.faceu.fragment.CustomerWatchActivity;
import com.lemon.faceu.fragment.MsgWatcherFragment;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceuoversea.R;

import java.util.ArrayList;

public class SessionMsgPresenter implements ChattingItemAdapter.ItemClickListener {

    /**
     * 所在的聊天界面
     */
    FuActivity chattingView;

    /**
     * 显示消息的Fragment
     */
    MsgWatcherFragment msgWatcherFragment;

    /**
     * Starts true, so finish callbacks that arrive before onStart or after onDestroy leave the
     * activity and fragment untouched.
     */
    boolean destroyed = true;

    /**
     * 消息查看界面结束时隐藏该Fragment
     */
    MsgWatcherFragment.OnFinishListener watcherCallback = new MsgWatcherFragment.OnFinishListener() {
        @Override
        public void onFinish() {
            if (!destroyed) {
                FuActivity.showStatusBar(chattingView);
                ((ResultCallback) chattingView).onResult(false);
                FragmentManager fragmentManager = chattingView.getSupportFragmentManager();
                FragmentTransaction fmTransaction = fragmentManager.beginTransaction();
                fmTransaction.hide(msgWatcherFragment);
                // commitAllowingStateLoss keeps the hide from throwing if the finish arrives after
                // the activity has saved its state.
                fmTransaction.commitAllowingStateLoss();
            }
        }
    };

    public SessionMsgPresenter(FuActivity view) {
        chattingView = view;
    }

    public void onStart() {
        destroyed = false;

        // 获取已存在的子Fragment，设置回调并隐藏
        FragmentManager fragmentManager = chattingView.getSupportFragmentManager();
        msgWatcherFragment = (MsgWatcherFragment) fragmentManager.findFragmentById(R.id.v_session_msg_watcher_ctn);

        // Without this listener, the fragment's finish would neither restore the status bar nor
        // hide it again.
        if (msgWatcherFragment != null) {
            msgWatcherFragment.setFinishListener(watcherCallback);

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.hide(msgWatcherFragment);
            fragmentTransaction.commit();
        }
    }

    public void onDestroy() {
        destroyed = true;
    }

    @Override
    public void onMessageClick(long msgId) {
        // A message missing from storage, or whose type is none of 1, 700, 0 or 2000, is ignored.
        MsgInfo messageInfo = AppContext.getInstance().getAccount().getMsgStorage().getMsgInfo(msgId);

        if (messageInfo != null) {
            if (messageInfo.getMsgType() == 1 || messageInfo
                    .getMsgType() == 700) {
                showMsgWatcher(messageInfo);

            } else if (messageInfo.getMsgType() == 0) {
                handleCustomerMsg(messageInfo);

            } else if (messageInfo.getMsgType() == 2000) {
                ArrayList<String> alContact = new ArrayList<>();
                alContact.add(messageInfo.getTalkerId());

                VoipStartEvent event = new VoipStartEvent();
                event.mode = 1;
                event.callType = 2;
                event.names = alContact;
                EventPool.getInstance().publish(event);
            }
        }
    }

    /**
     * Returns false unless the back key is meant for a visible watcher, leaving the activity to
     * handle the key itself. Otherwise it returns the watcher's own result.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode && null != msgWatcherFragment && !msgWatcherFragment
                .isHidden()) {
            return msgWatcherFragment.onKeyDown(keyCode, event);
        }

        return false;
    }

    /**
     * Acts only on messages with isSend 1, or with isSend 0 and status 2 or 8. Save states toggle
     * in pairs: 0 and 1 swap, 2 and 3 swap, and a move to 1 or 3 sets bResend. The server id comes
     * from getSrvId when isSend is 1. Otherwise it comes from getAnotherSrvId, and bFailMsgRegain
     * is set.
     */
    void handleCustomerMsg(MsgInfo messageInfo) {
        boolean bFailMsgRegain = false;
        boolean bResend = false;

        int nIsSend = messageInfo.getIsSend();
        int nStatus = messageInfo.getStatus();
        long serverId = -1;

        // 切换消息的保存状态
        if ((nIsSend == 0 && (nStatus == 2 || nStatus == 8)) || nIsSend == 1) {
            if (messageInfo.getSaveState() == 0) {
                messageInfo.setSaveState(1);
                bResend = true;

                if (messageInfo.getIsSend() == 1) {
                    serverId = messageInfo.getSrvId();
                    bFailMsgRegain = false;
                } else {
                    serverId = messageInfo.getAnotherSrvId();
                    bFailMsgRegain = true;
                }
            } else if (messageInfo.getSaveState() == 2) {
                messageInfo.setSaveState(3);
                bResend = true;

                if (messageInfo.getIsSend() == 1) {
                    serverId = messageInfo.getSrvId();
                    bFailMsgRegain = false;
                } else {
                    serverId = messageInfo.getAnotherSrvId();
                    bFailMsgRegain = true;
                }
            } else if (messageInfo.getSaveState() == 3) {
                messageInfo.setSaveState(2);
                bResend = false;

                if (messageInfo.getIsSend() == 1) {
                    serverId = messageInfo.getSrvId();
                    bFailMsgRegain = false;
                } else {
                    serverId = messageInfo.getAnotherSrvId();
                    bFailMsgRegain = true;
                }
            } else if (messageInfo.getSaveState() == 1) {
                messageInfo.setSaveState(0);
                bResend = false;

                if (messageInfo.getIsSend() == 1) {
                    serverId = messageInfo.getSrvId();
                    bFailMsgRegain = false;
                } else {
                    serverId = messageInfo.getAnotherSrvId();
                    bFailMsgRegain = true;
                }
            }

            // Any other save state leaves serverId at -1, as does a stored id of -1, and then no
            // sync is made. For example, saveState 2 with isSend 0 and status 8 becomes 3, and the
            // sync sends anotherSrvId with bResend and bFailMsgRegain both true. The dispatcher is
            // chosen by the conversation type derived from the talker id.
            if (serverId != -1) {
                int nConversationType = BatchSenderFactory.getConversationType(messageInfo
                        .getTalkerId());
                BatchSenderFactory.getDispatcher(nConversationType).syncHistory(messageInfo.getTalkerId(),
                        serverId, bResend, bFailMsgRegain);
            }

            // The save state is stored whether or not a sync was sent. A save state outside 0 to 3
            // is written back unchanged.
            AppContext.getInstance().getAccount().getMsgStorage().updateSaveState(messageInfo.getLocalId(), messageInfo.getSaveState());
        }
    }

    void showMsgWatcher(MsgInfo messageInfo) {
        // Sent messages in an official conversation first try the full-screen image view.
        boolean bShowImgPreview = messageInfo.isSend() && OfficialAccountHelper
                .isOfficialConversation(messageInfo);

        if (bShowImgPreview) {
            ImgMsgInfo imgMsgInfo = AppContext.getInstance().getAccount().getImgMsgStorage()
                    .getImageInfo(messageInfo
                            .getExtInfoId());

            // Without an image record nothing opens at all, not even the watcher.
            if (imgMsgInfo == null) {
                return;
            }

            // With an empty original path, control falls through to the status check, where the
            // watcher may open instead.
            if (bShowImgPreview && !TextUtils.isEmpty(imgMsgInfo.getOriginalPath())) {
                Intent intent = new Intent(chattingView, CustomerWatchActivity.class);
                intent.putExtra("bitmap_local_path", imgMsgInfo.getOriginalPath
                        ());
                intent.putExtra("bitmap_net_path", imgMsgInfo.getImageUrl());
                chattingView.startActivity(intent);
                return;
            }
        }

        // Only status 6 opens the watcher. ensureWatcherFragment must run first, because
        // msgWatcherFragment stays null until one is found in onStart or created.
        if (messageInfo.getStatus() == 6) {
            ensureWatcherFragment();

            FuActivity.hideStatusBar(chattingView);
            ((ResultCallback) chattingView).onResult(true);

            FragmentTransaction fragmentTransaction = chattingView.getSupportFragmentManager().beginTransaction();
            fragmentTransaction.show(msgWatcherFragment);
            fragmentTransaction.commit();

            msgWatcherFragment.showMsg(messageInfo.getLocalId());
        }
    }

    /**
     * 延迟加载msgWatcherFragment
     */
    void ensureWatcherFragment() {
        // A second call finds the field already set and creates nothing. replace removes whatever
        // fragment was in the container before adding the new one, and the listener is attached
        // before the commit.
        if (msgWatcherFragment == null) {
            msgWatcherFragment = new MsgWatcherFragment();
            msgWatcherFragment.setFinishListener(watcherCallback);

            FragmentTransaction fragmentTransaction = chattingView.getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.v_session_msg_watcher_ctn, msgWatcherFragment);
            fragmentTransaction.commit();
        }
    }
}
