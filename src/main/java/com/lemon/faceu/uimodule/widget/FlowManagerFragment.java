package com.lemon.faceu.uimodule.widget;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.uimodule.R2;
import com.lemon.faceu.uimodule.base.FuFragment;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.Stack;

public class FlowManagerFragment extends FuFragment implements BaseFormFragment.DialogCallback{

	public interface OnConfirmListener {
		void onConfirmResult(boolean result);
	}

	/**
	 * Ten dp in pixels, computed once when the class loads, using the application context.
	 */
	public static final int cornerRadius = StringUtils.dpToPx(AppContext.getInstance().getContext(), 10);

	RelativeLayout rootContainer;
	BaseFormFragment currentPage;
	/**
	 * Holds only the pages covered by currentPage; currentPage itself is never on the stack, and
	 * the top entry is the page directly beneath it.
	 */
	Stack<BaseFormFragment> pageStack = new Stack<>();

	View content;
	LinearLayout confirmContainer;
	TextView contentText;
	Button okButton;
	Button cancelButton;
	View promptDivider;

	View animBackground;
	/**
	 * Set by the button listeners and read when the hide animation ends to choose the confirm or
	 * cancel branch.
	 */
	boolean isConfirmed = false;

	OnConfirmListener confirmListener;
	View rootView;
	/**
	 * Set by showDialog and cleared when the hide animation ends; it must be non-null whenever a
	 * button is clicked, since both the cancel listener and the hide listener dereference it.
	 */
	BaseFormFragment.DialogConfig pendingRequest;
	Point contentSize = new Point();
	/**
	 * Confirm box size divided by the animated area's size; corner radii are divided by it so the
	 * corners keep about cornerRadius on screen after scaling, e.g. a ratio of 0.5 draws 20px
	 * radii that appear as 10px.
	 */
	PointF scaleRatio = new PointF();
	GradientDrawable backgroundDrawable;

	@Override
	public void onAttach(Activity act) {
		// The listener comes from getParentFragment() when that is non-null, otherwise from the activity.
		// Whichever is used must implement OnConfirmListener, or the cast throws
		// ClassCastException.
		android.support.v4.app.Fragment f = getParentFragment();
		if (null != f) {
			confirmListener = (OnConfirmListener) f;
		} else {
			confirmListener = (OnConfirmListener) act;
		}
		super.onAttach(act);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle base) {
		rootView = inflater.inflate(R2.LayoutResources.fragment_flow_manager, container, false);
		rootContainer = (RelativeLayout) rootView.findViewById(R2.IdResources.rl_flow_manager_root_ctn);
		// Consuming every touch keeps events from reaching views under this fragment.
		rootView.setOnTouchListener(blockTouchListener);
		adjustStatusBarPadding(rootView);

		Bundle args = getArguments();
		// "class" must be a BaseFormFragment subclass with an accessible no-argument constructor,
		// or newInstance fails and is rethrown as a RuntimeException.
		Class<?> cls = (Class<?>) args.getSerializable("class");
		Bundle extraData = args.getBundle("extra_data");
		boolean hideShadow = args.getBoolean("hide_shadow", false);
		if (hideShadow) {
			rootContainer.setBackgroundResource(0);
		}
		boolean hideFakeStatusbar = args.getBoolean("hide_status_bar", false);
		if (hideFakeStatusbar){
			RelativeLayout fakeStatusBar = (RelativeLayout) rootView.findViewById(R2.IdResources.main_pager_fake_status_bar);
			fakeStatusBar.setVisibility(View.GONE);
		}

		try {
			BaseFormFragment frag = (BaseFormFragment) cls.newInstance();
			if (null != extraData) {
				frag.setArguments(extraData);
			}

			// Passing no previous page leaves the stack empty, so going back from this first page
			// finishes the host.
			onPageSwitch(false, null, frag);
		} catch (java.lang.InstantiationException e) {
			throw new RuntimeException("new Instance failed,  " + e.getMessage());
		} catch (IllegalAccessException e) {
			throw new RuntimeException("new Instantce failed,  " + e.getMessage());
		}

		content = rootView.findViewById(R2.IdResources.rl_flow_manager_content);
		animBackground = rootView.findViewById(R2.IdResources.v_anim_background);
		confirmContainer = (LinearLayout) rootView.findViewById(R2.IdResources.ll_flow_manager_confirm_ctn);
		contentText = (TextView) confirmContainer.findViewById(R2.IdResources.tv_flow_manager_content);
		okButton = (Button) confirmContainer.findViewById(R2.IdResources.btn_flow_manager_ok);
		cancelButton = (Button) confirmContainer.findViewById(R2.IdResources.btn_flow_manager_cancel);
		promptDivider = confirmContainer.findViewById(R2.IdResources.v_prompt_divider);
		okButton.setOnClickListener(confirmClickListener);
		cancelButton.setOnClickListener(cancelClickListener);

		// Its corner radii are set on every frame of the show and hide animations.
		backgroundDrawable = new GradientDrawable();
		backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
		backgroundDrawable.setColor(Color.WHITE);

		return rootView;
	}

	View.OnClickListener confirmClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			NBSEventTraceEngine.onClickEventEnter(v, this);
			isConfirmed = true;
			startHideAnimation();
			NBSEventTraceEngine.onClickEventExit();
		}
	};

	View.OnClickListener cancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			NBSEventTraceEngine.onClickEventEnter(v, this);
			isConfirmed = false;
			// Removes the confirm callback from the request; on this path the hide listener runs
			// only the cancel callback.
			pendingRequest.confirmClickListener = null;
			startHideAnimation();
			NBSEventTraceEngine.onClickEventExit();
		}
	};


	/**
	 * Plays the show animation in reverse over the same 300 ms: scaling from the box ratio back to
	 * 1 and moving from the box's position to the origin, while the dim backdrop fades and the
	 * corners shrink to zero.
	 */
	void startHideAnimation() {
		AnimationSet animSet = new AnimationSet(false);
		// Uses the same ratios as showDialog, e.g. a 300x200 box over a 600x418 area with 6dp
		// equal to 18px gives 0.5 and 200/400 = 0.5.
		animSet.addAnimation(new ScaleAnimation(confirmContainer.getWidth() * 1.0f / content.getWidth(), 1.0f,
				confirmContainer.getHeight() * 1.0f / (content.getHeight() - StringUtils.dpToPx(getActivity(), 6)), 1.0f, ScaleAnimation.ABSOLUTE, 0.5F,
				ScaleAnimation.ABSOLUTE, 0.5F));
		animSet.addAnimation(new TranslateAnimation(Animation.ABSOLUTE, confirmContainer.getX(),
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, confirmContainer.getY(), Animation.ABSOLUTE, 0));

		ValueAnimator bgAnim = ValueAnimator.ofFloat(1f, 0f);
		bgAnim.setDuration(300L);
		bgAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (Float) animation.getAnimatedValue();
				// Black with alpha in the top byte: a value of 1 gives alpha 143, and 0.5 gives
				// 71.
				rootView.setBackgroundColor(((int) (143.0F * value)) << 24);
				float radius = value * cornerRadius;
				// Eight values, an x and a y radius for each of the four corners.
				backgroundDrawable.setCornerRadii(new float[] {radius / scaleRatio.x, radius / scaleRatio.y, radius / scaleRatio.x, radius / scaleRatio.y, radius / scaleRatio.x, radius / scaleRatio.y, radius / scaleRatio.x, radius / scaleRatio.y});
				animBackground.setBackgroundDrawable(backgroundDrawable);
			}
		});
		animSet.setDuration(bgAnim.getDuration());
		animSet.setAnimationListener(hideAnimationListener);
		animSet.setFillAfter(true);
		confirmContainer.setVisibility(View.INVISIBLE);
		bgAnim.start();
		animBackground.setVisibility(View.VISIBLE);
		animBackground.startAnimation(animSet);
	}

	Animation.AnimationListener hideAnimationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (isConfirmed) {
				if (pendingRequest.cancelable){
					currentPage.setRootVisible(false);
				} else {
					animBackground.setBackgroundDrawable(null);
					animBackground.setVisibility(View.GONE);
				}
				if (pendingRequest.confirmClickListener != null) {
					pendingRequest.confirmClickListener.onClick(null);
				}
			} else {
				currentPage.setRootVisible(true);
				animBackground.setBackgroundDrawable(null);
				animBackground.setVisibility(View.GONE);
				if (pendingRequest.cancelClickListener != null) {
					pendingRequest.cancelClickListener.onClick(null);
				}
			}

			content.setVisibility(View.VISIBLE);
			// Ends the request; a later click or animation end needs a new showDialog.
			pendingRequest = null;
		}
		@Override
		public void onAnimationRepeat(Animation animation) {}
	};

	@Override
	public void showDialog(BaseFormFragment.DialogConfig config) {
		pendingRequest = config;

		if (StringUtils.isEmpty(config.title)) {
			// An empty title keeps its space with INVISIBLE, while empty button texts remove the
			// button with GONE.
			contentText.setVisibility(View.INVISIBLE);
		} else {
			contentText.setText(config.title);
			contentText.setVisibility(View.VISIBLE);
		}

		if (StringUtils.isEmpty(config.confirmText)) {
			okButton.setVisibility(View.GONE);
		} else {
			okButton.setText(config.confirmText);
			okButton.setVisibility(View.VISIBLE);
		}

		if (StringUtils.isEmpty(config.cancelText)) {
			cancelButton.setVisibility(View.GONE);
			promptDivider.setVisibility(View.INVISIBLE);
		} else {
			cancelButton.setText(config.cancelText);
			cancelButton.setVisibility(View.VISIBLE);
			promptDivider.setVisibility(View.VISIBLE);
		}

		// The content must already be laid out: a zero width or height makes the scale ratios
		// below infinite or NaN.
		contentSize.x = content.getWidth();
		contentSize.y = content.getHeight();

		AnimationSet animSet = new AnimationSet(false);
		// The pivot type is ABSOLUTE with a value of 0.5, which is half a pixel from the top-left,
		// so the view shrinks toward that corner while the translation moves it from the content's
		// position to the box's.
		animSet.addAnimation(new ScaleAnimation(1.0F, confirmContainer.getWidth() * 1.0f / content.getWidth(),
				1.0F, confirmContainer.getHeight() * 1.0f / (content.getHeight() - StringUtils.dpToPx(getActivity(), 6)), ScaleAnimation.ABSOLUTE, 0.5F,
				ScaleAnimation.ABSOLUTE, 0.5F));
		animSet.addAnimation(new TranslateAnimation(Animation.ABSOLUTE, content.getX(),
				Animation.ABSOLUTE, confirmContainer.getX(), Animation.ABSOLUTE, content.getY(), Animation.ABSOLUTE, confirmContainer.getY()));

		ValueAnimator bgAnim = ValueAnimator.ofFloat(0f, 1f);
		bgAnim.setDuration(300L);
		bgAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (Float) animation.getAnimatedValue();
				rootView.setBackgroundColor(((int) (143.0F * value)) << 24);
				float radius = value * cornerRadius;
				backgroundDrawable.setCornerRadii(new float[] {radius / scaleRatio.x, radius / scaleRatio.y, radius / scaleRatio.x, radius / scaleRatio.y, radius / scaleRatio.x, radius / scaleRatio.y, radius / scaleRatio.x, radius / scaleRatio.y});
				animBackground.setBackgroundDrawable(backgroundDrawable);
			}
		});
		animSet.setDuration(bgAnim.getDuration());
		animSet.setAnimationListener(showAnimationListener);
		animSet.setFillAfter(true);

		// Matches the end scale factors above, so per-frame radii are divided by the final scale.
		scaleRatio.set(confirmContainer.getWidth() * 1.0f / content.getWidth(),
				confirmContainer.getHeight() * 1.0f / (content.getHeight() - StringUtils.dpToPx(getActivity(), 6)));
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) animBackground.getLayoutParams();
		lp.width = contentSize.x;
		lp.height = contentSize.y - StringUtils.dpToPx(getActivity(), 6);
		animBackground.setLayoutParams(lp);
		animBackground.setBackgroundColor(Color.WHITE);

		content.setVisibility(View.INVISIBLE);
		animBackground.setVisibility(View.VISIBLE);
		bgAnim.start();

		animBackground.startAnimation(animSet);
	}

	Animation.AnimationListener showAnimationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			animBackground.setVisibility(View.GONE);
			confirmContainer.setVisibility(View.VISIBLE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {}
	};

	View.OnTouchListener blockTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}
	};

	@Override
	protected boolean isTransparent() {
		return true;
	}

	@Override
	public void onChildAttached() {
		confirmListener.onConfirmResult(true);
	}

	@Override
	public void onChildDetaching() {
		confirmListener.onConfirmResult(false);
	}

	@Override
	public void onPageSwitch(boolean clear, BaseFormFragment previous, BaseFormFragment target) {
		// Clearing finishes every stacked page first, so a given previous page becomes the only
		// entry.
		if (clear) {
			while (pageStack.size() > 0) {
				BaseFormFragment fragment = pageStack.pop();
				fragment.finish();
			}
		}

		if (null != previous) {
			pageStack.push(previous);
		}

		// Each page is added over the content area on top of the earlier ones, which stay attached
		// and are hidden in onChildReady. Each is put on the child back stack under its toString
		// name.
		FragmentTransaction t = getChildFragmentManager().beginTransaction();
		t.add(R2.IdResources.rl_flow_manager_content, target);
		t.addToBackStack(target.toString());
		t.commit();
		currentPage = target;
	}

	@Override
	public void onChildReady() {
		if (pageStack.size() != 0) {
			BaseFormFragment previous = pageStack.peek();
			previous.setRootVisible(false);
		}
		animBackground.setVisibility(View.GONE);
		animBackground.setBackgroundDrawable(null);
	}

	@Override
	public void onBackRequested() {
		// With nothing stacked, the host closes; otherwise the top page is popped and shown again,
		// and the page being left is not removed here.
		if (pageStack.size() == 0) {
			currentPage = null;
			finish();

		} else {
			BaseFormFragment pre = pageStack.pop();
			pre.setRootVisible(true);
			currentPage = pre;
		}
	}

	@Override
	public void onPopupInStart() {
		// Pages play their own popup animation over the content area; nothing to change here.
	}

	@Override
	public void onPopupOutStart() {
	}

	@Override
	public void onDismissed() {
		// A page that animated itself out and finished is handled like a back request.
		onBackRequested();
	}
}
