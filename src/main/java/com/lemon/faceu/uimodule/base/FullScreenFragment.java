/*
 * Base fragment that wraps subclass content in a layered root: the content at the bottom, a child
 * fragment container above it, and a tips container on top. It hooks FuFragment's visibility
 * callbacks to hide the content when a non-transparent child covers it. It also subscribes to
 * app-wide inner notifications only while visible, and shows them through a TipsView created on
 * first use.
 */
package com.lemon.faceu.uimodule.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.notification.InnerNotifyHelper;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.uimodule.R;
import com.lemon.faceu.uimodule.widget.TipsView;

public abstract class FullScreenFragment extends FuFragment {
	RelativeLayout rootView;
	protected View contentView;
	TipsView tipsView;
	FrameLayout tipsContainer;

	public View getRootView() {
		return rootView;
	}

	/**
	 * Whether the fragment covers the whole screen, status bar included; false unless a subclass
	 * says so.
	 */
	protected boolean isFullScreen() {
		return false;
	}

	/** Hides the status bar of a FuActivity host, or shows it again. */
	public void setFullScreen(boolean fullScreen) {
		if (getActivity() instanceof FuActivity) {
			if (fullScreen) {
				((FuActivity) getActivity()).setStatusBarHidden();
			} else {
				((FuActivity) getActivity()).setStatusBarVisible();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = (RelativeLayout) inflater.inflate(R.layout.layout_full_screen_fragment, container, false);
		contentView = inflater.inflate(getContentLayoutId(), rootView, false);
		tipsContainer = (FrameLayout) rootView.findViewById(R.id.fl_popup_tips_container);

		RelativeLayout.LayoutParams swpLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The content fills the root as the lowest layer.
		rootView.addView(contentView, swpLayout);

		RelativeLayout subContainer = new RelativeLayout(inflater.getContext());
		RelativeLayout.LayoutParams subLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The sub container takes the child container id that startChildFragment adds into. Added
		// after the content, it layers children above it.
		subContainer.setId(R.id.fl_fragment_content_container);
		rootView.addView(subContainer, subLayout);
		// Brought to front after the sub container is added, so tips draw above child fragments as
		// well.
		tipsContainer.bringToFront();

		// Subclass setup runs only after all three layers exist.
		onContentCreated(contentView, savedInstanceState);
		return rootView;
	}

	@Override
	protected void onFragmentVisible() {
		super.onFragmentVisible();

		// Undoes the GONE set when a child covered the content, then subscribes the callback and
		// calls tryStartShow.
		contentView.setVisibility(View.VISIBLE);
		if (shouldRegisterTips()) {
			AppContext.getInstance().getInnerNotifyHelper().addCallBack(tipsCallback);
			AppContext.getInstance().getInnerNotifyHelper().tryStartShow();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Cleared so that isContentDestroyed reports true once the view is gone.
		contentView = null;
	}

	protected boolean isContentDestroyed() {
		return null == contentView;
	}

	@Override
	protected void onFragmentInvisible(FuFragment targetFrag) {
		super.onFragmentInvisible(targetFrag);

		// The content hides only when a non-transparent fragment covers it; onPause and popSelf
		// pass null and leave it shown.
		if (targetFrag != null && !targetFrag.isTransparent()) {
			contentView.setVisibility(View.GONE);
		}
		if (shouldRegisterTips()) {
			AppContext.getInstance().getInnerNotifyHelper().removeCallBack(tipsCallback);
		}
	}

	void showTipsInternal(String message, int color, int maxline, int id,
			boolean bCancelable) {
		if (getActivity() != null) {
			// The TipsView is made once and reused; later tips are added to it. Nothing happens
			// while the fragment is detached.
			if (tipsView == null) {
				tipsView = new TipsView(getActivity());

				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.app_queue_tips_height));

				FragmentActivity activity = getActivity();
				if (activity instanceof FuActivity) {
					// The top margin equals the status bar height only when the FuActivity host
					// reports statusBarShowed as true; null counts as not shown.
					if (((FuActivity) activity).statusBarShowed != null
							&& ((FuActivity) activity).statusBarShowed) {
						params.setMargins(0, StringUtils.getStatusBarHeight(getContext()), 0, 0);
					}
				}

				tipsContainer.addView(tipsView, params);
			}
			tipsView.addTip(message, color, maxline, id, bCancelable);
		}
	}

	@Override
	public void showTips(String message, int color, int maxline, int id) {
		showTipsInternal(message, color, maxline, id, false);
	}

	@Override
	public void showTipsRes(int id) {
		showTips(getString(id), 0x99000000, 3 * 1000, 0);
	}

	public View getContentView() {
		return contentView;
	}

	/**
	 * Subclasses return false to skip the notification subscription in both visibility callbacks.
	 */
	protected boolean shouldRegisterTips() {
		return true;
	}

	/**
	 * Shows every notice delivered while registered and reports it as handled by returning true.
	 */
	InnerNotifyHelper.InnerNotifyCallBack tipsCallback = new InnerNotifyHelper.InnerNotifyCallBack() {
		@Override
		public boolean onShow(String aMessage, int aColor, int aMaxline, int aId) {
			Logger.d("msg_notify", "FullScreenFragment notify");
			showTipsInternal(aMessage, aColor, aMaxline, aId, false);
			return true;
		}
	};

	/**
	 * 子类用于初始化内容的抽象方法
	 */
	protected abstract void onContentCreated(View contentView, Bundle savedInstanceState);

	protected abstract int getContentLayoutId();
}
