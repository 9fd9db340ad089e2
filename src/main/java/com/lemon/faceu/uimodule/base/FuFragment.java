/*
 * Base fragment that tracks its own visibility in a tree where each fragment shows at most one
 * child, and that routes results and tips to its host. On attach it finds its host (the parent
 * fragment, or else the activity) and reports itself through onChildAttached. That call marks the
 * parent as covered and makes the new child visible. popSelf reverses this by posting
 * onChildDetached and then onFragmentResult to the same host. Visibility work that arrives while
 * the fragment is not resumed is queued and run in onResume. Child starts requested while the
 * fragment is not visible, and finishes requested after state is saved, are parked in the app-wide
 * pending store under fragmentId and replayed by onFragmentVisible.
 */
package com.lemon.faceu.uimodule.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.sdk.g.StateDataSaver;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.sdk.utils.TaskQueue;
import com.lemon.faceu.uimodule.R;
import com.lemon.faceu.uimodule.prompt.FragmentRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class FuFragment extends Fragment implements ICommonTips,
		FragmentResultListener, FragmentMarker, FragmentChildListener {

	final static String TAG = "FuFragment";
	
	protected Handler handler;

	/**
	 * Visibility state: -1 before any transition, 0 visible, 1 covered by a child, 2 paused while
	 * visible, 3 hidden. Only 0 counts for isFragmentVisible and lets startChildFragment start a
	 * child directly.
	 */
	int state = -1;

	/**
	 * Result handed to resultListener when the fragment pops; it stays RESULT_CANCELED unless
	 * setResult or setResultWithData changes it.
	 */
	int resultCode = Activity.RESULT_CANCELED;
	Bundle resultData = null;

	boolean backEnabled = true;
	boolean resumed = false;
	boolean stateSaved = false;
	
	/**
	 * The single child currently shown; key events and visibility changes are forwarded to it, and
	 * startChildFragment refuses a second child.
	 */
	public FuFragment childFragment;

	/**
	 * The three host references are filled in onAttach and stay null when the chosen host does not
	 * implement the matching interface.
	 */
	ICommonTips tipsHost = null;

	FragmentResultListener resultListener = null;

	FragmentChildListener childListener = null;

	/**
	 * Result callbacks keyed by request code; onFragmentResult fires a matching entry once and
	 * then removes it.
	 */
	@SuppressLint("UseSparseArrays")
	Map<Integer, FuChildFragment> pendingResultCallbacks = new HashMap<Integer, FuChildFragment>();

	/**
	 * 创建Fragment时 一些UI操作需要在Fragment Visible之后调用
	 */
	TaskQueue taskQueue;

	/**
	 * Key into the pending store; it is saved and restored across recreation so parked actions
	 * still match the new instance.
	 */
	String fragmentId = toString();
	/**
	 * Only the root fragment's flag counts; children ask their parent through isInScreen.
	 */
	boolean inScreen = false;

	public int getState() {
		return state;
	}

	public FuFragment() {
		handler = new Handler(Looper.getMainLooper());
		taskQueue = new TaskQueue();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		state = -1;

		// Restoring the saved id, state and inScreen lets a recreated fragment pick up parked work
		// that was recorded under the old id.
		if (savedInstanceState != null) {
			fragmentId = savedInstanceState.getString("fufragment:id");
			state = savedInstanceState.getInt("fufragment:state");
			inScreen = savedInstanceState.getBoolean("fufragment:inscreen");
		}

		Logger.d(TAG, "onViewCreated, %s, state: %d", fragmentId, state);
	}

	/**
	 * The child gets the event first. Only a fragment without a child, and with back enabled,
	 * consumes the back key; it runs onBeforeFinish before the posted pop.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = false;
		if (childFragment != null) {
			bRet = childFragment.onKeyDown(keyCode, event);
		} else if (backEnabled) {
			if (KeyEvent.KEYCODE_BACK == keyCode) {
				bRet = true;
				onBeforeFinish();
				finish();
			}
		}

		return bRet;
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (childFragment != null) {
			return childFragment.onKeyUp(keyCode, event);
		}

		return false;
	}

	public void setBackEnabled(boolean enabled) {
		backEnabled = enabled;
	}

	protected void onFragmentVisible() {
		Logger.d(TAG, "onFragmentVisible, " + fragmentId);
		// Replays parked work. A finish recorded by popSelf applies only when the recorded class
		// matches this class, and it discards the entry. Otherwise each parked child start is
		// posted to the handler, so the starts run after this call returns.
		if (fragmentId != null) {
			String clazz = AppContext.getInstance().getFragmentPendingStore().getPendingFinish(fragmentId);
			if (clazz != null && clazz.equals(getClass().toString())) {
				finish();
				AppContext.getInstance().getFragmentPendingStore().remove(fragmentId);
			} else {
				List<Bundle> arguments = AppContext.getInstance().getFragmentPendingStore().getPendingActions(fragmentId);
				if (arguments != null) {
					AppContext.getInstance().getFragmentPendingStore().remove(fragmentId);
					for (Bundle args : arguments) {
						handler.post(new PendingFragmentStart(args));
					}
				}
			}
		}
	}

	public void setInScreen(boolean ins) {
		inScreen = ins;
	}

	/**
	 * Returns false once state is saved; otherwise it walks up to the root fragment and returns
	 * that fragment's inScreen flag. Example: a grandchild of a root whose inScreen is true
	 * returns true.
	 */
	protected boolean isInScreen() {
		if (stateSaved) {
			return false;
		}
		if(getParentFragment() == null) {
			return inScreen;
		} else {
			return ((FuFragment)getParentFragment()).isInScreen();
		}
	}

	protected void onFragmentInvisible(FuFragment targetFrag) {
		Logger.d(TAG, "onFragmentInvisible, " + fragmentId);
	}

	@Override
	public void onChildDetached() {
		// Runs on the parent after its child pops. The parent becomes visible again (state 0),
		// with onFragmentVisible run now or at the next resume. If its root is off screen it is
		// left at 3 instead.
		childFragment = null;
		if (isInScreen()) {
			state = 0;
			runOrQueue(new Runnable() {
				@Override
				public void run() {
					onFragmentVisible();
					Logger.d(TAG, "delay visible action, %s, state: %d",
							fragmentId, state);
				}
			});
			Logger.d(TAG, "onFuFragmentChildDetach, %s, state: %d", fragmentId, state);
		} else {
			state = 3;
		}
	}

	protected boolean isFragmentVisible() {
		return 0 == state;
	}

	@Override
	public void onChildAttached(FuFragment childFragment) {
		// Parent side of onAttach: records the child, asks it to become visible and marks this
		// fragment covered (1). onFragmentInvisible receives the child so subclasses can see what
		// covers them.
		this.childFragment = childFragment;
		this.childFragment.setFragmentVisible();
		state = 1;
		runOrQueue(new Runnable() {
			@Override
			public void run() {
				onFragmentInvisible(FuFragment.this.childFragment);
				Logger.d(TAG, "delay invisible action, %s, state: %d",
						fragmentId, state);
			}
		});
		Logger.d(TAG, "onFuFragmentChildAttach, %s, state: %d", fragmentId, state);
	}

	@Override
	public void onPause() {
		// Only a visible fragment moves to 2, so onResume restores visibility for exactly those
		// fragments and not for covered or hidden ones.
		if (0 == state) {
			state = 2;
			onFragmentInvisible(null);
		}
		
		resumed = false;
		Logger.d(TAG, "onPause, %s, state: %d", fragmentId, state);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clearing stateSaved lets pops go straight to the fragment manager again. Work queued
		// while not resumed runs before the 2-to-0 transition.
		stateSaved = false;
		resumed = true;
		taskQueue.runAll();
		if (2 == state) {
			state = 0;
			onFragmentVisible();
		}
		Logger.d(TAG, "onResume, %s, state: %d", fragmentId, state);
	}
	
	/**
	 * Runs the task now when resumed; otherwise it goes into the task queue, which onResume
	 * drains.
	 */
	void runOrQueue(Runnable run) {
		if (!resumed) {
			taskQueue.add(run);
		} else {
			run.run();
		}
	}

	public void setFragmentVisible() {
		// While not resumed, this method re-queues itself to retry on resume. Otherwise, if the
		// root is on screen, it passes down the child chain so that only the deepest fragment
		// becomes 0 and gets onFragmentVisible.
		if (!resumed) {
			Logger.d(TAG, "setFragmentVisible");
			taskQueue.add(new Runnable() {
				@Override
				public void run() {
					FuFragment.this.setFragmentVisible();
				}
			});
		} else {
			Logger.d(TAG, "root of %s is %b", fragmentId, isInScreen());

			if (!isInScreen()) {
				Logger.d(TAG, "not in screen");
			} else {
				if (childFragment == null) {
					state = 0;
					onFragmentVisible();
				} else {
					childFragment.setFragmentVisible();
				}
				Logger.d(TAG, "setFragmentVisible, %s, state: %d", fragmentId, state);
			}
		}
	}
	
	public void setFragmentInvisible() {
		// Uses the same deferral as setFragmentVisible; it hides the deepest fragment in the chain
		// by setting it to 3.
		if (!resumed) {
			Logger.d(TAG, "setFragmentInvisible");
			taskQueue.add(new Runnable() {
				@Override
				public void run() {
					FuFragment.this.setFragmentInvisible();
				}
			});
		} else {
			if (childFragment == null) {
				state = 3;
				onFragmentInvisible(null);
			} else {
				childFragment.setFragmentInvisible();
			}
			Logger.d(TAG, "setFragmentInvisible, %s, state: %d", fragmentId, state);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Host lookup prefers the parent fragment; the activity is used only for top-level
		// fragments. Reporting to childListener at the end triggers the parent's onChildAttached.
		Fragment attacher = getParentFragment();
		if (attacher == null) {
			if (activity instanceof ICommonTips) {
				tipsHost = (ICommonTips) activity;
			}

			if (activity instanceof FragmentResultListener) {
				resultListener = (FragmentResultListener) activity;
			}

			if (activity instanceof FragmentChildListener) {
				childListener = (FragmentChildListener) activity;
			}
		} else {
			if (attacher instanceof ICommonTips) {
				tipsHost = (ICommonTips) attacher;
			}

			if (attacher instanceof FragmentResultListener) {
				resultListener = (FragmentResultListener) attacher;
			}

			if (attacher instanceof FragmentChildListener) {
				childListener = (FragmentChildListener) attacher;
			}
		}

		if (childListener != null) {
			childListener.onChildAttached(this);
		}
	}

	public void startFragmentForResult(int reqCode,
			Class<? extends FuFragment> clazz, Bundle args) {
		Fragment fragment = null;
		try {
			// Instantiates the class through its public no-arg constructor; on failure the error
			// is only logged and nothing starts.
			fragment = clazz.newInstance();
		} catch (Exception e) {
			Logger.e(TAG, "unable instantiate Fragment, " + e.getMessage());
		}

		if (fragment != null) {
			if (args == null) {
				args = new Bundle();
			}

			// popSelf and getRequestCode read the request code back from here.
			args.putInt("fufragment:reqcode", reqCode);
			fragment.setArguments(args);
			startChildFragment(fragment);
		}
	}

	public void startFragmentForResult(int reqCode, FragmentRequest request) {
		startFragmentForResult(reqCode, request.getFragmentClass(), request.getParams());
	}

	public void startChildFragment(Fragment fragment) {
		if (childFragment != null) {
			Logger.e(TAG, "This FuFragment already have a children, can't add one more!");
		} else {
			Logger.d(TAG, "startFragment " + fragmentId + " mFragState: " + state);
			if (state != 0) {
				// not visible yet: keep the request and start it once this fragment becomes visible
				Bundle pendingArgs = new Bundle();
				pendingArgs.putSerializable(StateDataSaver.fragClassKey, fragment.getClass());
				pendingArgs.putBundle(StateDataSaver.fragParamsKey, fragment.getArguments());
				// Parked under this fragment's id; onFragmentVisible replays it through
				// PendingFragmentStart, and childFragment stays null meanwhile.
				AppContext.getInstance().getFragmentPendingStore().addPendingAction(fragmentId, pendingArgs);
				return;
			}

			FragmentManager manger = getChildFragmentManager();
			FragmentTransaction transaction = manger.beginTransaction();
			Bundle fragArgs = fragment.getArguments();
			// Custom animations are set only if at least one of the four argument keys is nonzero;
			// absent keys read as 0.
			if (fragArgs != null) {
				int enter = fragArgs.getInt("fragment_transit_anim_enter", 0);
				int exit = fragArgs.getInt("fragment_transit_anim_exit", 0);
				int popEnter = fragArgs.getInt("fragment_transit_anim_pop_enter", 0);
				int popExit = fragArgs.getInt("fragment_transit_anim_pop_exit", 0);
				if (enter != 0 || exit != 0 || popEnter != 0 || popExit != 0) {
					transaction.setCustomAnimations(enter, exit, popEnter, popExit);
				}
			}

			// The container id is set on the sub container by FullScreenFragment. The tag and the back
			// stack name both use the child's toString.
			transaction.add(R.id.fl_fragment_content_container,
					fragment, fragment.toString());
			// The back stack entry is what lets the child's popSelf remove it with popBackStack.
			transaction.addToBackStack(fragment.toString());
			transaction.commit();
		}
	}

	@Override
	public void showTips(String message, int color, int maxline, int id) {
		// Throws when onAttach found no ICommonTips host, rather than dropping the tip.
		if (tipsHost == null) {
			throw new RuntimeException("Host not implements ICommonTips");
		}
		tipsHost.showTips(message, color, maxline, id);
	}

	public void showTipsRes(int id) {
		showTips(getString(id), 0x99000000, 3 * 1000, 0);
	}

	public void setResult(int code) {
		// Synchronized so the code and data are written together; setResult also clears any
		// earlier data.
		synchronized (this) {
			resultCode = code;
			resultData = null;
		}
	}

	public void setResultWithData(int code, Bundle data) {
		synchronized (this) {
			resultCode = code;
			resultData = data;
		}
	}

	public void finishFragment(boolean delayed) {
		// When delayed, popSelf runs on a later main-looper turn, after the current call stack
		// unwinds.
		if (delayed) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					popSelf();
				}
			});
		} else {
			popSelf();
		}
	}

	public void onBeforeFinish() {
	}

	public void finish() {
		finishFragment(true);
	}

	protected void popSelf() {
		onFragmentInvisible(null);
		
		// After onSaveInstanceState, popBackStack would throw IllegalStateException. The finish is
		// therefore parked by id and class, and onFragmentVisible performs it after the fragment
		// is restored.
		if (stateSaved) {
			AppContext.getInstance().getFragmentPendingStore().addPendingFinish(fragmentId, getClass().toString());
			return;
		}
		
		FragmentManager fragMgr = null;
		// Top-level fragments pop from the activity's manager; children pop from their parent's
		// child manager.
		if (getParentFragment() == null) {
			if (getActivity() != null) {
				fragMgr = getActivity().getSupportFragmentManager();
			}
		} else {
			fragMgr = getParentFragment().getChildFragmentManager();
		}

		if (fragMgr == null) {
			Logger.e(TAG, "try to finish fragment, but fragment manager is null");
			return;
		}

		if (getActivity() == null) {
			Logger.e(TAG, "try to finish fragment, but activity is null");
			return;
		}

		fragMgr.popBackStack();

		// Both callbacks are posted in this order on the main looper, so the host sees
		// onChildDetached before onFragmentResult.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (childListener != null) {
					childListener.onChildDetached();
				}
			}
		});

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Results go only to fragments started with a request code; other fragments finish
				// without a callback.
				if (resultListener != null && getArguments() != null
						&& getArguments().get("fufragment:reqcode") != null) {
					final int reqCode = getArguments().getInt("fufragment:reqcode");

					resultListener.onFragmentResult(reqCode, resultCode, getArguments(), resultData);
				}
			}
		});
	}

	@Override
	public void onFragmentResult(int reqCode, int result, Bundle args,
			Bundle resultData) {
		Logger.d(TAG, "onFragmentResult, reqCode: %d, result: %d", reqCode, result);
		FuChildFragment child = pendingResultCallbacks.get(reqCode);
		// A request code with no registered entry is ignored.
		if (child != null) {
			child.onFragmentFinish(reqCode, result, args, resultData);
			pendingResultCallbacks.remove(reqCode);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("fufragment:id", fragmentId);
		outState.putInt("fufragment:state", state);
		outState.putBoolean("fufragment:inscreen", inScreen);
		Logger.d(TAG, "onSaveInstanceState %s, state: %d", fragmentId, state);
		// Marking the fragment not resumed makes later visibility work queue. stateSaved makes
		// popSelf park finishes and makes isInScreen report false.
		resumed = false;
		stateSaved = true;
	}

	protected void adjustStatusBarPadding(View contentView) {
		// Sets the fake status bar view's height to the status bar height. The layout must contain
		// that view with RelativeLayout parameters.
		int statusMargin = StringUtils.getStatusBarHeight(contentView.getContext());

		View fakeBar = contentView.findViewById(R.id.main_pager_fake_status_bar);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fakeBar.getLayoutParams();
		params.height = statusMargin;
		fakeBar.setLayoutParams(params);
	}
	
	/**
	 * The activity the fragment is attached to; null when detached.
	 */
	public FragmentActivity getHostActivity() {
		return getActivity();
	}

	protected boolean isTransparent() {
		return false;
	}

	protected int getRequestCode() {
		// Returns -1 when the fragment was not started with a request code.
		if (getArguments() != null && getArguments().get("fufragment:reqcode") != null) {
			return getArguments().getInt("fufragment:reqcode");
		}
		return -1;
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
	}

	protected <T extends View> T findView(View parent, int id) {
		if (parent == null) {
			return null;
		}
		return (T)parent.findViewById(id);
	}

	/**
	 * Rebuilds a parked child start from the class and arguments that startChildFragment stored;
	 * an instantiation failure is logged and the start is dropped. It goes through
	 * startChildFragment again, so it parks again if this fragment is no longer visible.
	 */
	class PendingFragmentStart implements Runnable {
		Bundle pendingArgs;

		public PendingFragmentStart(Bundle pendingArgs) {
			this.pendingArgs = pendingArgs;
		}

		@Override
		public void run() {
			Class<?> fragment = (Class<?>) pendingArgs.getSerializable(StateDataSaver.fragClassKey);
			Bundle args = pendingArgs.getBundle(StateDataSaver.fragParamsKey);
			if (fragment != null) {
				Fragment frag = null;
				try {
					frag = (Fragment) fragment.newInstance();
				} catch (Exception e) {
					frag = null;
					Logger.e(TAG, "start pending fragment failed, " + e.getMessage());
				}

				if (frag != null) {
					frag.setArguments(args);
					startChildFragment(frag);
				}
			}
		}
	}
}
