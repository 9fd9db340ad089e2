/*
 * Feedback screen where the user writes up to 200 characters plus a contact. Submit posts the
 * text, the uid, the token and the device model to the feedback endpoint. The text watcher keeps
 * the length limit, the character counter and the enabled state of the submit button in step.
 * Sending disables submit until a failure re-enables it, while success shows a tip and finishes
 * the screen after a delay. A customer-service entry shows an unread badge fed by CustomerMsgEvent
 * events; these are posted to the main thread and counted only while countingUnread is set, which
 * onResume turns on and opening the chat turns off.
 */
package com.lemon.faceu.settings;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.chatting.ChattingUI;
import com.lemon.faceu.command.CommandProcessor;
import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.download.HttpRequest;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.OfficialAccountHelper;
import com.lemon.faceu.common.util.KeyboardUtils;
import com.lemon.faceu.sdk.d.BaseEvent;
import com.lemon.faceu.sdk.d.EventListener;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceu.uimodule.prompt.AlertDialogParams;
import com.lemon.faceu.view.TitleBar;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@NBSInstrumented
public class UserFeedBackActivity extends FuActivity {

    private static final String TAG = UserFeedBackActivity.class.getSimpleName();

	private TitleBar titleBar;
	private EditText contentEditText; // 反馈内容
	private EditText contactEditText; // 联系方式
	private LinearLayout contactContainer; // 联系客服入口
    private TextView unreadTipsView; // 有客服消息时显示的小红点
    private TextView countIndicator;
    private RelativeLayout contactLayout;

    private TextView contactOverseaView;


    private Handler mainHandler;
    private RelativeLayout imContainer;

    /**
     * True while the customer-service entry is shown; messageListener updates the badge text only
     * when it is set.
     */
    private boolean imVisible = false;
    private int unreadCount = 0;
    /**
     * Set in onResume and cleared when the chat is opened; incoming messages are ignored while it
     * is false.
     */
    private boolean countingUnread = false;
    /**
     * Badge text used for any count above 99.
     */
    private String maxCountText = "99+";

    @Override
	protected int getContentLayoutId() {
		return R.layout.layout_user_feedback_activity;
	}


	@Override
	protected void initContent(FrameLayout frameWrapper, Bundle savedInstanceState) {
		titleBar = (TitleBar) findViewById(R.id.title_bar);
		contentEditText = (EditText) findViewById(R.id.et_feedback_content);
		contentEditText.addTextChangedListener(contentWatcher);
		contactEditText = (EditText) findViewById(R.id.et_feedback_contact_type);
		// 反馈按钮初始状态为false
		titleBar.setSubmitTextColor(getResources().getColor(R.color.black_thirty_percent));



		contactContainer = (LinearLayout) findViewById(R.id.ll_feedback_contact_customer_container);
        imContainer = (RelativeLayout) findViewById(R.id.rl_customer_im_container);
		unreadTipsView = (TextView) findViewById(R.id.tv_layout_feedback_tips);
		countIndicator = (TextView) findViewById(R.id.tv_ed_text_count_indicator);
        contactLayout = (RelativeLayout) findViewById(R.id.rl_feed_back_contact);
        contactOverseaView = (TextView) findViewById(R.id.feed_back_contact_oversea);

        // Only the oversea contact text is shown; the other contact layout is hidden.
        contactLayout.setVisibility(View.GONE);
        contactOverseaView.setVisibility(View.VISIBLE);

		// Registered here and removed in onDestroy with the same event name and listener.
		EventPool.getInstance().addListener("CustomerMsgEvent", messageListener);

        // Used to move event handling onto the main thread and to run the delayed finish.
        mainHandler = new Handler(getMainLooper());

        // Seeds the badge count from the stored value; onResume then renders it through
        // updateImTips.
        unreadCount = OfficialAccountHelper.getSettingValue();

		initListeners();

		// Marks the official account as pending while this screen is open;
		// SettingActivity.onResume clears the flag again.
		OfficialAccountHelper.getInstance().setPending(true);
		OfficialAccountHelper.getInstance().setStoredState(0);
	}

    private void updateImTips() {
        // The entry is hidden only when the feature is off and nothing is unread; unread messages
        // show it even when the feature is off.
        if (!OfficialAccountHelper.isFeatureEnabled() && unreadCount < 1) {
            imVisible = false;
            imContainer.setVisibility(View.GONE);
        }

        else {
            imContainer.setVisibility(View.VISIBLE);
            if (unreadCount > 0) {
                unreadTipsView.setVisibility(View.VISIBLE);
                // Counts above 99 collapse to the fixed text: 150 shows 99+ and 7 shows 7. With no
                // unread messages the badge is INVISIBLE, so it keeps its space in the layout.
                if (unreadCount > 99) {
                    unreadTipsView.setText(maxCountText);
                } else {
                    unreadTipsView.setText(String.valueOf(unreadCount));
                }
            } else {
                unreadTipsView.setVisibility(View.INVISIBLE);
            }

            imVisible = true;
        }
    }

    private void initListeners() {
		/**
		 * 点击回退按钮
		 */
		titleBar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				NBSEventTraceEngine.onClickEventEnter(view, this);
				/*
				 * 隐藏软键盘并返回
				 */
				KeyboardUtils.hideKeyboardForText(UserFeedBackActivity.this,
						contentEditText);
				finish();
				NBSEventTraceEngine.onClickEventExit();
			}
		});
		
		contentEditText.setClickable(true);
		
		titleBar.setSubmitClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSEventTraceEngine.onClickEventEnter(v, this);
				Logger.d(TAG, "click feed back submit button !!!");
				
				// 隐藏键盘
				KeyboardUtils.hideKeyboardForText(UserFeedBackActivity.this,
						contentEditText);

				// Every early return calls onClickEventExit, so each enter is matched by an exit.
				if (TextUtils.isEmpty(contentEditText.getText().toString())) {
					NBSEventTraceEngine.onClickEventExit();
					return;
				}
				// 内容被命令模块处理时不提交
				if(isContentForbidden()){
					NBSEventTraceEngine.onClickEventExit();
					return;
				}

				// Keys posted to the feedback endpoint; contact may be empty, since only the
				// content is checked.
				Map<String, Object> postData = new HashMap<String, Object>();
				postData.put("uid", AppContext.getInstance().getAccount().getUid());
				postData.put("token", AppContext.getInstance().getAccount().getToken());
				postData.put("content", contentEditText.getText().toString());
				postData.put("contact", contactEditText.getText().toString());
				// 需要加上当前的机型信息
				postData.put("mobile", Build.MODEL);

				HttpRequest request = new HttpRequest(ApiUrls.feedbackUrl, postData,
						Looper.getMainLooper());
				AppContext.getInstance().getHttpManager().send(request, feedbackCallback);
				
				// Disabled after sending so a second tap cannot resend; onFailure enables it
				// again, and onSuccess finishes the screen.
				titleBar.setSubmitClickAble(false);

				Logger.i(TAG, "start feedback");
				NBSEventTraceEngine.onClickEventExit();

			}
		});

		contactContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                StatisticsManager.peekInstance().reportTo("enter_custom_service_page", ReportType.FACEU, ReportType.TOUTIAO, ReportType.UM);
                unreadTipsView.setVisibility(View.GONE);
                KeyboardUtils.hideKeyboardForText(UserFeedBackActivity.this, contentEditText);
                // Count and countingUnread are reset so messages arriving while the chat is open are not
                // counted; onResume sets countingUnread again.
                unreadCount = 0;
                countingUnread = false;
                Intent intent = new Intent(UserFeedBackActivity.this, ChattingUI.class);
                intent.putExtra("talkerId", "10002@user");
                startActivityForResult(intent, 5);
                NBSEventTraceEngine.onClickEventExit();
            }
        });
    }
	
	/**
	 * 交给命令模块检查输入内容，返回 true 时不提交反馈
	 * 
	 * @return
	 */
	private boolean isContentForbidden(){
		// Trims the text and lets CommandProcessor decide. This runs on every text change as well
		// as on submit, so a command can be handled while the user is still typing.
		return CommandProcessor.dispatchCommand(this, contentEditText.getText().toString().trim());
	}

    @Override
    public void onResume() {
        super.onResume();
        // Counting resumes each time the screen becomes visible again, including after returning
        // from the chat.
        countingUnread = true;
        updateImTips();
    }

	private void finishDelayed() {
		// The 1200 ms delay outlasts the 1000 passed to showPersistentTip, so the tip is seen
		// before the screen closes.
		mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
			    KeyboardUtils.hideKeyboardForText(UserFeedBackActivity.this, contentEditText);
				UserFeedBackActivity.this.finish();
			}
		}, 1200);
	}
	
    @Override    
    protected void onPause() {
        super.onPause();
    }
    
    @Override    
    protected void onDestroy() {
        // Detaches the HTTP callback and the event listener that this activity registered.
        AppContext.getInstance().getHttpManager().remove(feedbackCallback);
        EventPool.getInstance().removeListener("CustomerMsgEvent", messageListener);
        super.onDestroy();

    }

    @Override
	public void onWindowFocusChanged(boolean hasFocus) {
	}


	/**
	 * Result handlers for the feedback post sent from the submit click.
	 */
	HttpRequest.HttpCallback feedbackCallback = new HttpRequest.HttpCallback() {

		@Override
		public void onSuccess(HttpRequest request, JSONObject data) {
			Logger.i(TAG, "feedback success");
			
			showPersistentTip(getString(R.string.str_send_success),
					getResources().getColor(R.color.app_success_tips), 1000,
					R.drawable.camera_ic_save_success);
			contentEditText.clearFocus();
			finishDelayed();
		}

		@Override
		public void onFailure(HttpRequest request, JSONObject data) {
			Logger.i(TAG, "feedback failed");
			if (titleBar != null) {
				// Re-enables the submit button that was disabled when the request was sent, so the
				// user can retry.
				titleBar.setSubmitClickAble(true);
			}
			AlertDialogParams params = new AlertDialogParams();
			params.setContent(AppContext.getInstance().getContext().getString(R.string.str_network_failed));
			params.setPositiveText(getString(R.string.str_ok));
			startFragment(0, params.toProvider());
		}
	};

	

    TextWatcher contentWatcher = new TextWatcher() {
        // Set in beforeTextChanged when the text already had 200 or more characters before the
        // edit.
        private boolean overLimit = false;
        // Holds the text as it was before the current edit, so an edit past the limit can be
        // undone.
        StringBuilder stringBuilder = new StringBuilder();

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        	String before = s.toString();
            stringBuilder.delete(0, stringBuilder.length());
            stringBuilder.append(before);
            if (s.toString().length() >= 200) {
                overLimit = true;
            } else {
                overLimit = false;
            }
        }

        @Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
            int sIndex = 200;
            // Length before the edit minus length after it; a negative value means characters were
            // added, e.g. 200 before and 201 after gives -1.
            int textCount = stringBuilder.toString().length() - s.toString().length();
            // While the command processor claims the text, the counter is hidden and the submit
            // state is left as it was.
            if (isContentForbidden()){
                countIndicator.setVisibility(View.GONE);
            }
            else {
                countIndicator.setVisibility(View.VISIBLE);
                String temp = String.valueOf(s);
                // The text was at the limit and grew, so the previous text is restored. The
                // watcher is removed around setText so that this change does not re-enter it.
                if (overLimit && textCount < 0) {
                    contentEditText.removeTextChangedListener(contentWatcher);
                    String previousText = stringBuilder.toString();
                    contentEditText.setText(previousText);
                    contentEditText.setSelection(200);
                    countIndicator.setText("200/200");
                    contentEditText.addTextChangedListener(contentWatcher);
                } else if (!TextUtils.isEmpty(temp) && temp.length() >= 200) {
                    contentEditText.removeTextChangedListener(contentWatcher);
                    contentEditText.setText(temp.substring(0, 200));
                    int tempSelection = temp.length();
                    contentEditText.setSelection(tempSelection <= 200 ? tempSelection : sIndex);
                    countIndicator.setText("200/200");
                    titleBar.setSubmitTextColor(
                            AppContext.getInstance().getContext().getResources().getColor(R.color.app_color));
                    titleBar.setSubmitClickAble(true);
                    contentEditText.addTextChangedListener(contentWatcher);
                } else {
                    // Below the limit, non-empty text enables submit and shows n/200, while empty
                    // text greys out and disables submit.
                    if (!StringUtils.isEmpty(contentEditText.getText().toString())) {
                        titleBar.setSubmitTextColor(
                                AppContext.getInstance().getContext().getResources().getColor(R.color.app_color));
                        titleBar.setSubmitClickAble(true);
                        countIndicator.setText(temp.length() + "/200");
                    } else {
                        countIndicator.setText("0/200");
                        titleBar.setSubmitClickAble(false);
                        titleBar.setSubmitTextColor(AppContext.getInstance().getContext().getResources().getColor(R.color.black_thirty_percent));
                    }
                }
            }
		}
	};

    EventListener messageListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent event) {

            // Events are handled on the main thread through mainHandler, because the runnable
            // changes views.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (countingUnread) {
                        // A hidden entry is shown on the first message even when the feature is
                        // off.
                        if (imContainer.getVisibility() != View.VISIBLE) {
                            imContainer.setVisibility(View.VISIBLE);
                            imVisible = true;
                            unreadTipsView.setVisibility(View.VISIBLE);
                        }

                        // The count grows by one per event and uses the same 99+ cap as
                        // updateImTips.
                        unreadCount += 1;

                        if (imVisible && unreadTipsView != null) {
                            unreadTipsView.setVisibility(View.VISIBLE);
                            if (unreadCount > 99) {
                                unreadTipsView.setText(maxCountText);
                            } else {
                                unreadTipsView.setText(String.valueOf(unreadCount));
                            }
                        }
                    }
                }
            });

            return false;
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Tracing starts after super.onCreate; the post-create, post-resume, start and stop
        // overrides below report to the same tracing agent.
        NBSTraceEngine.startTracing(getClass().getName());
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        NBSEventTraceEngine.onPostCreateEvent(getClass().getName());
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onPostResume() {
        NBSEventTraceEngine.onPostResumeEvent(getClass().getName());
        super.onPostResume();
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }

}
