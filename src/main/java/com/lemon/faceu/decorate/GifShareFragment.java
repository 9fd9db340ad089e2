/*
 * Shows a full-screen sheet that exports a GIF and hands it to a chosen share target. The parent
 * fragment supplies a stream of strings through StringObservableSource, and each string is treated
 * as the path of the image to share. onContentCreated wires up the five buttons and then starts a
 * generic share right away, with no tap needed. Only one share runs at a time: each start disposes
 * shareTask first, and onDestroy disposes it and recycles shareBitmap. WeChat shares also need a
 * thumbnail, which thumbnailTask builds once from the video and caches in shareBitmap.
 */
package com.lemon.faceu.decorate;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.util.Pair;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lemon.faceu.apputils.AppInfoUtil;
import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.events.SharePicToQQEvent;
import com.lemon.faceu.common.events.SharePicToWeixinEvent;
import com.lemon.faceu.common.events.ThreeTabVisibleEvent;
import com.lemon.faceu.common.ffmpeg.FfmpegHelper;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.common.util.BitmapUtil;
import com.lemon.faceu.common.util.ObservableTask;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.CountdownTimer;
import com.lemon.faceu.share.IntentUtils;
import com.lemon.faceu.uimodule.base.FullScreenFragment;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.io.File;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

public class GifShareFragment extends FullScreenFragment {

	/**
	 * This is the directory where thumbnailTask writes the PNG thumbnails it creates from the
	 * video.
	 */
	private static final String tempDir = PathConfig.volatileCachePath + "/";
	boolean speedNormal;
	String effectName;
	Bitmap shareBitmap;
	String videoPath;
	StringObservableSource gifFactory;
	Disposable shareTask;

	/**
	 * dispatchShare compares against these codes, and any value other than 1 to 4 falls through to
	 * the generic share.
	 */
	int SHARE_WECHAT = 1;
	int SHARE_QQ = 2;
	int SHARE_QZONE = 3;
	int SHARE_WEIBO = 4;
	int SHARE_MORE = 5;

	ProgressBar wechatProgress;
	ProgressBar qqProgress;
	ProgressBar qzoneProgress;
	ProgressBar weiboProgress;
	ProgressBar moreProgress;

	ImageButton wechatButton;
	ImageButton qqButton;
	ImageButton weiboButton;
	ImageButton qzoneButton;
	ImageButton moreButton;

	LinearLayout shareContainer;

	/**
	 * initData fills these flags, and the click listeners unbox them, so they must be set before
	 * any click; onContentCreated calls initData first for this reason.
	 */
	Boolean qqInstalled;
	Boolean weiboInstalled;
	Boolean wechatInstalled;

	/**
	 * Tapping anywhere on the root view outside the buttons closes the sheet.
	 */
	View.OnClickListener rootClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			NBSEventTraceEngine.onClickEventEnter(v, this);
			finishFragment(true);
			NBSEventTraceEngine.onClickEventExit();
		}
	};

	View.OnClickListener qqClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			NBSEventTraceEngine.onClickEventEnter(v, this);
			// QQ and Qzone both check the QQ package because both publish a SharePicToQQEvent.
			if (!qqInstalled) {
				Toast.makeText(getActivity(), "未安装QQ正式版", Toast.LENGTH_SHORT).show();
				NBSEventTraceEngine.onClickEventExit();
				return;
			}
			// Disposing the previous run fires its doOnDispose, which re-enables that run's button
			// and hides its progress bar before the new run disables its own.
			if (shareTask != null) {
				shareTask.dispose();
			}
			shareTask = startShare(SHARE_QQ, v, qqProgress);

			// The report gives the target and a speed label chosen by speedNormal.
			GifReporter.reportGifShare(effectName, "qq", speedNormal ? "正常" : "加速");
			NBSEventTraceEngine.onClickEventExit();
		}
	};
	View.OnClickListener wechatClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			NBSEventTraceEngine.onClickEventEnter(v, this);
			if (!wechatInstalled) {
				Toast.makeText(getActivity(), "未安装微信", Toast.LENGTH_SHORT).show();
				NBSEventTraceEngine.onClickEventExit();
				return;
			}
			if (shareTask != null) {
				shareTask.dispose();
			}
			shareTask = startShare(SHARE_WECHAT, v, wechatProgress);

			GifReporter.reportGifShare(effectName, "微信", speedNormal ? "正常" : "加速");
			NBSEventTraceEngine.onClickEventExit();
		}
	};
	View.OnClickListener weiboClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			NBSEventTraceEngine.onClickEventEnter(v, this);
			if (!weiboInstalled) {
				Toast.makeText(getActivity(), "未安装微博", Toast.LENGTH_SHORT).show();
				NBSEventTraceEngine.onClickEventExit();
				return;
			}

			if (shareTask != null) {
				shareTask.dispose();
			}
			shareTask = startShare(SHARE_WEIBO, v, weiboProgress);

			GifReporter.reportGifShare(effectName, "微博", speedNormal ? "正常" : "加速");
			NBSEventTraceEngine.onClickEventExit();
		}
	};
	View.OnClickListener qzoneClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			NBSEventTraceEngine.onClickEventEnter(v, this);
			if (!qqInstalled) {
				Toast.makeText(getActivity(), "未安装QQ正式版", Toast.LENGTH_SHORT).show();
				NBSEventTraceEngine.onClickEventExit();
				return;
			}

			if (shareTask != null) {
				shareTask.dispose();
			}
			shareTask = startShare(SHARE_QZONE, v, qzoneProgress);

			GifReporter.reportGifShare(effectName, "qq空间", speedNormal ? "正常" : "加速");
			NBSEventTraceEngine.onClickEventExit();
		}
	};

	View.OnClickListener moreClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			NBSEventTraceEngine.onClickEventEnter(v, this);
			if (shareTask != null) {
				shareTask.dispose();
			}
			shareTask = startShare(SHARE_MORE, v, moreProgress);

			GifReporter.reportGifShare(effectName, "更多", speedNormal ? "正常" : "加速");
			NBSEventTraceEngine.onClickEventExit();
		}
	};

	/**
	 * These argument keys are read back in initData; normalSpeed true means the GIF plays at
	 * normal speed.
	 */
	public static GifShareFragment newInstance(String videoPath, String effectName, boolean normalSpeed) {
		GifShareFragment fragmentGifShare = new GifShareFragment();

		Bundle args = new Bundle();
		args.putString("key_effect_name", effectName);
		args.putString("video_path", videoPath);
		args.putBoolean("key_speed_type", normalSpeed);
		fragmentGifShare.setArguments(args);
		return fragmentGifShare;
	}

	@Override
	protected int getContentLayoutId() {
		return R.layout.layout_gif_share;
	}

	private void initData() {

		// Checks the package names of the QQ, WeChat and Weibo apps; the "more" target needs no
		// check.
		qqInstalled = AppInfoUtil.isAppInstalled(getActivity(), "com.tencent.mobileqq");
		wechatInstalled = AppInfoUtil.isAppInstalled(getActivity(), "com.tencent.mm");
		weiboInstalled = AppInfoUtil.isAppInstalled(getActivity(), "com.sina.weibo");

		if (getArguments() != null) {
			effectName = getArguments().getString("key_effect_name");
			videoPath = getArguments().getString("video_path");
			speedNormal = getArguments().getBoolean("key_speed_type");
		}

		try {
			// The parent fragment must implement StringObservableSource. Otherwise
			// creation fails with IllegalStateException.
			gifFactory = (StringObservableSource) getParentFragment();
		} catch (ClassCastException e1) {
			throw new IllegalStateException("FragmentGifShare parent must implements IGifFactory interface");
		}
	}

	@Override
	protected void onContentCreated(View root, Bundle savedInstanceState) {
		initData();
		root.setOnClickListener(rootClickListener);

		shareContainer = findView(root, R.id.ll_share_container);
		wechatButton = findView(root, R.id.iv_share_wx);
		qqButton = findView(root, R.id.iv_share_qq);
		weiboButton = findView(root, R.id.iv_share_sina);
		qzoneButton = findView(root, R.id.iv_share_qzone);
		moreButton = findView(root, R.id.iv_share_more);

		wechatProgress = findView(root, R.id.pb_wx_share);
		qqProgress = findView(root, R.id.pb_qq_share);
		qzoneProgress = findView(root, R.id.pb_qzone_share);
		weiboProgress = findView(root, R.id.pb_sina_share);
		moreProgress = findView(root, R.id.pb_more_share);

		// The bars start hidden; startShare shows one only if its share is still running when its
		// timer ticks.
		hideProgressBars();

		moreButton.setOnClickListener(moreClickListener);
		qqButton.setOnClickListener(qqClickListener);
		weiboButton.setOnClickListener(weiboClickListener);
		qzoneButton.setOnClickListener(qzoneClickListener);
		wechatButton.setOnClickListener(wechatClickListener);

		shareContainer.setVisibility(View.GONE);

		if (shareTask != null) {
			shareTask.dispose();
		}
		// Starts a generic share as soon as the content is created, using the "more" button and
		// bar for the disabled and progress states.
		shareTask = startShare(SHARE_MORE, moreButton, moreProgress);

		GifReporter.reportGifShare(effectName, "更多", speedNormal ? "正常" : "加速");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (shareTask != null) {
			shareTask.dispose();
		}

		// The bitmap is recycled only here because it is reused across every WeChat share while
		// the fragment lives.
		if (shareBitmap != null) {
			shareBitmap.recycle();
		}
	}

	private void postShareImage(String imagePath, Bitmap thumbnail) {
		SharePicToWeixinEvent event = new SharePicToWeixinEvent();
		event.activity = getActivity();
		event.picPath = imagePath;
		event.thumbnail = thumbnail;
		// This type and the SharePicToQQEvent types (0 in shareToQQ, 1 in shareToQzone) are fixed
		// per target; the type is the only difference between the QQ and Qzone events.
		event.type = 0;
		event.toTimeline = true;
		EventPool.getInstance().publish(event);
	}

	private void shareToQQ(String imagePath) {
		SharePicToQQEvent event = new SharePicToQQEvent();
		event.picPath = imagePath;
		event.activity = getActivity();
		event.title = "";
		event.type = 0;
		EventPool.getInstance().publish(event);
	}

	private void shareToQzone(String imagePath) {
		SharePicToQQEvent event = new SharePicToQQEvent();
		event.picPath = imagePath;
		event.activity = getActivity();
		event.title = "";
		event.type = 1;
		EventPool.getInstance().publish(event);
	}

	private void shareToWeibo(String imagePath) {
		Intent intent = IntentUtils.createFileShareIntent(getString(R.string.str_share), "image/gif", "com.sina.weibo", imagePath);
		startActivity(intent);
	}

	private void shareToOthers(String imagePath) {
		// This matches shareToWeibo except that an empty package string takes the place of the
		// Weibo package.
		Intent intent = IntentUtils.createFileShareIntent(getString(R.string.str_share), "image/gif", "", imagePath);
		startActivity(intent);
	}

	private void dispatchShare(int type, String imagePath, Bitmap smallImage) {
		if (type == SHARE_WECHAT) {
			postShareImage(imagePath, smallImage);
		} else if (type == SHARE_QQ) {
			shareToQQ(imagePath);
		} else if (type == SHARE_QZONE) {
			shareToQzone(imagePath);
		} else if (type == SHARE_WEIBO) {
			shareToWeibo(imagePath);
		} else {
			shareToOthers(imagePath);
			finish();
		}
    }

	protected boolean isFullScreenMode() {
		return true;
	}

	private void hideProgressBars() {
		wechatProgress.setVisibility(View.GONE);
		qqProgress.setVisibility(View.GONE);
		qzoneProgress.setVisibility(View.GONE);
		weiboProgress.setVisibility(View.GONE);
		moreProgress.setVisibility(View.GONE);
	}

	// Saves a thumbnail of the video and emits (tag, thumbnail path)
	private ObservableTask<Pair<String, String>> thumbnailTask = new ObservableTask<Pair<String, String>>() {

		private String tag;

		@Override
		public void doInBackground() {

            FfmpegHelper.getInstance();

			// The thumbnail is named after a timestamp plus ".png" under tempDir.
			String outPath = tempDir + FileUtil.createTimestampFileName() + ".png";
			BitmapUtil.saveAsFormatFile(ThumbnailUtils.createVideoThumbnail(videoPath,
                    MediaStore.Video.Thumbnails.FULL_SCREEN_KIND), new File(outPath), Bitmap.CompressFormat.PNG);
			// Emits (tag, thumbnail path). The tag is the GIF path passed in through setTag, and
			// fullCheck shares it as the image.
			onNext(new Pair<>((String) getTag(), outPath));
		}

		@Override
		public void onFinish() {

            FfmpegHelper.getInstance().stopTask(tag);
		}
	};

	/**
	 * Disables the tapped button and subscribes to the parent's stream. Each way the share can end
	 * (success, error or dispose) stops the timer and resets the button and bar. The caller must
	 * keep the returned Disposable in shareTask so that the next start or onDestroy can cancel it.
	 */
	private Disposable startShare(final int shareType, final View mButton, final ProgressBar pb) {

		mButton.setEnabled(false);

		// The bar becomes visible only from onTick, and every exit path stops the timer, so a tick
		// cannot show the bar after the share has finished.
		final CountdownTimer countdownTimer = new CountdownTimer(Looper.getMainLooper(), new CountdownTimer.TimerListener() {
			@Override
			public void onTick() {
				pb.setVisibility(View.VISIBLE);
			}
		});
		countdownTimer.start(1000L);

		Consumer<Throwable> errorChecker = new Consumer<Throwable>() {
			@Override
			public void accept(Throwable throwable) throws Exception {

				countdownTimer.stop();
				// Errors thrown by the next consumers, such as a failing startActivity in
				// dispatchShare, also reach this consumer, so they show the same tip.
				showTips("分享失败", 0xFF1CDCAD, 2000, 0);
				resetShareButton(mButton, pb);
			}
		};

		Consumer<String> nextChecker = new Consumer<String>() {
			@Override
			public void accept(String path) throws Exception {
				countdownTimer.stop();
				resetShareButton(mButton, pb);
				dispatchShare(shareType, path, shareBitmap);
			}
		};

		Consumer<Pair<String, String>> fullCheck = new Consumer<Pair<String, String>>() {

			@Override
			public void accept(Pair<String, String> fileInfo) throws Exception {
				countdownTimer.stop();
				resetShareButton(mButton, pb);
				// Loads the PNG that thumbnailTask saved, scaled with 240, and caches it, so later
				// WeChat shares take the direct path below.
				shareBitmap = BitmapUtil.loadScaledBitmap(fileInfo.second, 240, true);
				dispatchShare(shareType, fileInfo.first, shareBitmap);
			}
		};

		Disposable disposable;

		// Only a WeChat share without a cached thumbnail goes through thumbnailTask (path, then a
		// thumbnail, then a pair); every other case dispatches the path directly, and WeChat
		// reuses shareBitmap.
		if (shareType == SHARE_WECHAT && shareBitmap == null) {

			disposable = gifFactory.observeText()
				.flatMap(new Function<String, Observable<Pair<String, String>>>() {
				@Override
				public Observable<Pair<String, String>> apply(String s) throws Exception {
					// The GIF path becomes the task's tag, so it reaches fullCheck as
					// fileInfo.first beside the thumbnail path.
					return loadGifObservable(s);
				}
			}).doOnDispose(new Action() {
				@Override
				public void run() throws Exception {
					countdownTimer.stop();
					resetShareButton(mButton, pb);
				}
			}).unsubscribeOn(AndroidSchedulers.mainThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(fullCheck, errorChecker);
		} else {
			disposable = gifFactory.observeText()
				.doOnDispose(new Action() {
					@Override
					public void run() throws Exception {
						countdownTimer.stop();
						resetShareButton(mButton, pb);
					}
				}).unsubscribeOn(AndroidSchedulers.mainThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(nextChecker, errorChecker);
		}

		return disposable;
	}

	private Observable<Pair<String, String>> loadGifObservable(String tag) {
		// Passes the GIF path as the task's tag, which doInBackground reads back through getTag.
		return ObservableTask.toObservable(thumbnailTask.setTag(tag));
	}

	private void resetShareButton(View mButton, ProgressBar pb) {
		mButton.setEnabled(true);
		pb.setVisibility(View.GONE);
	}

	@Override
	protected void onFragmentVisible() {
		super.onFragmentVisible();
		// Publishes visible = false whenever the sheet becomes visible.
		ThreeTabVisibleEvent event = new ThreeTabVisibleEvent();
		event.visible = false;
		EventPool.getInstance().publish(event);
	}
}
