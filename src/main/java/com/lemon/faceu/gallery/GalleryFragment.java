/*
 * Shows an emoji gallery as two linked vertical lists under a collapsing banner app bar: a group
 * list (second) and a grid of emoji grouped by section (third). A GalleryLoader is built on a
 * TaskRunner thread. Its groups are turned into PasterGroup and SelectableItem lists on the main
 * thread and handed to both adapters. Scrolling the grid selects the matching group, and picking a
 * group scrolls the grid, both by summing item counts in thirdItems. The field mode switches
 * between the normal layout (restoreNormalLayout) and the edit layout (setEditMode), and emoji
 * picks are reported through Callback.
 */
package com.lemon.faceu.gallery;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.image.ImageOptions;
import com.lemon.faceu.common.loader.ImageDownloader;
import com.lemon.faceu.common.messaging.BatchSenderFactory;
import com.lemon.faceu.common.storage.EmojiInfo;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.emoji.GalleryLoader;
import com.lemon.faceu.sdk.image.ImageLoader;
import com.lemon.faceu.sdk.task.TaskRunner;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.uimodule.view.AppDividerBar;
import com.lemon.faceu.view.ViewConstants;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.ArrayList;
import java.util.List;

@NBSInstrumented
public class GalleryFragment extends Fragment {

  public interface Callback {
    void onItemSelected(EmojiInfo emojiInfo, Bitmap bitmap, int pos);

    void onDelete();

    void onReturn();
  }

  /**
   * 0 is the normal layout with the collapsing app bar and 1 is the edit layout.
   * restoreNormalLayout and setEditMode set it, and the touch and offset listeners branch on it.
   */
  int mode = 0;
  /**
   * Bound to the main looper, so runnables posted from TaskRunner threads run on the UI thread.
   */
  Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * When false, itemClickListener neither reports loaded emoji through Callback nor changes mode.
   */
  public void setCanRefresh(boolean b) {
    this.canRefresh = b;
  }

  boolean canRefresh = true;

  /**
   * Toolbar高度：用于相对Toolbar定位
   */
  int toolbarHeight;

  /**
   * AppBar当前的滚动偏移
   */
  int scrollOffset = 0;
  /**
   * The offset seen by the previous appBarOffsetListener call, used to skip re-laying out the
   * group list when the offset has not moved.
   */
  int lastScrollOffset = 0;
  /**
   * Set in onAttach and cleared in onDetach; loadRunnable checks it before hiding loadingLayout.
   */
  boolean attached;
  Callback callback;

  @Override public void onAttach(Activity activity) {
    super.onAttach(activity);
    attached = true;
    try {
      // The parent fragment, or the host activity when there is none, is expected to implement
      // Callback; if it does not, the failure is only logged and callback stays null, so the
      // return and delete clicks would throw.
      callback = getParentFragment() != null ? (Callback) getParentFragment() : (Callback) activity;
    } catch (Exception e) {
      Logger.e("onAttach error", e.toString());
    }
  }

  @Override public void onDetach() {
    attached = false;
    super.onDetach();
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {
    //inflate the gallery main view
    View view= inflater.inflate(R.layout.activity_gallery, container, false);
    contentLayout = (RelativeLayout) view.findViewById(R.id.rl_gallery_content);
    upButton = (ImageView) view.findViewById(R.id.iv_gallery_up);
    returnButton = (ImageView) view.findViewById(R.id.iv_gallery_return);
    deleteButton = (ImageView) view.findViewById(R.id.iv_gallery_delete);
    dividerImage = (ImageView) view.findViewById(R.id.iv_gallery_divider);
    shadowImage = (ImageView) view.findViewById(R.id.iv_gallery_shadow);
    bannerBg = (ImageView) view.findViewById(R.id.iv_banner_bg);
    titleBackground = (ImageView) view.findViewById(R.id.iv_title_bg);
    colorDivider = (AppDividerBar) view.findViewById(R.id.iv_gallery_color_divider);
    networkStatusText = (TextView) view.findViewById(R.id.tv_gallery_network_status);
    loadingLayout = (RelativeLayout) view.findViewById(R.id.rl_gallery_loading);
    upButton.setOnClickListener(upClickListener);
    returnButton.setOnClickListener(returnClickListener);
    deleteButton.setOnClickListener(deleteClickListener);
    bannerBg.setOnClickListener(bannerClickListener);

    //init first layer
    thirdPasterList = (RecyclerView) view.findViewById(R.id.recyclerview_third_paster);
    secondPasterList = (RecyclerView) view.findViewById(R.id.recyclerview_second_paster);
    thirdPasterList.setHasFixedSize(false);
    thirdLayoutManager = new LinearLayoutManager(AppContext.getInstance().getContext(),
        LinearLayoutManager.VERTICAL, false);
    thirdPasterList.setLayoutManager(thirdLayoutManager);
    thirdAdapter = new ThirdPasterAdapter(getActivity(), thirdItems, galleryId, networkErrorListener);
    thirdAdapter.setLoadListener(itemClickListener);
    thirdPasterList.setAdapter(thirdAdapter);
    thirdPasterList.setOnScrollListener(scrollListener);
    thirdPasterList.setItemAnimator(null);

    //init second layer
    secondPasterList.setHasFixedSize(false);
    secondLayoutManager = new LinearLayoutManager(AppContext.getInstance().getContext(),
        LinearLayoutManager.VERTICAL, false);
    secondPasterList.setLayoutManager(secondLayoutManager);
    secondAdapter = new SecondPasterAdapter(getActivity(), galleryId, items);
    secondPasterList.setAdapter(secondAdapter);
    secondAdapter.setSelectListener(pageSelectListener);


    //set first layer content margin to the bottom
    contentTopMargin = CommonUtils.getScreenHeight() - headerHeight - CommonUtils.dpToPx(42);

    //appbar《toolbar and collapsing》
    titleAppBar = (AppBarLayout) view.findViewById(R.id.abl_emoji_title_layout);
    collapsingToolbar = (CollapsingToolbarLayout) view.findViewById(R.id.collapsingToolbarLayout);
    rootLayout = (CoordinatorLayout) view.findViewById(R.id.rootLayout);
    toolbar = (Toolbar) view.findViewById(R.id.toolbar);
    titleAppBar.addOnOffsetChangedListener(appBarOffsetListener);
    titleAppBar.setTargetElevation(0);  //去掉AppBar的阴影
    toolbar.setOnTouchListener(toolbarTouchListener);

    toolbarHeight = CommonUtils.dpToPx(48);
    // Banner keeps a 750:270 aspect: a 1080px wide display gives 1080*270/750 = 388px, which also
    // becomes the app bar height.
    bannerHeight = getActivity().getWindowManager().getDefaultDisplay().getWidth() * 270 / 750;
    CoordinatorLayout.LayoutParams
        params =
        (CoordinatorLayout.LayoutParams) titleAppBar.getLayoutParams();
    params.height = bannerHeight;
    titleAppBar.setLayoutParams(params);
    contentOffset = bannerHeight + CommonUtils.dpToPx(20);
    collapseStart = bannerHeight - toolbarHeight * 2;
    // The title fades in over one toolbar height, from two toolbar heights above the banner bottom
    // to one. These values and both adapters must exist before restoreNormalLayout runs, since it
    // reads contentOffset, scrollOffset and collapseEnd and sets each adapter's mode.
    collapseEnd = bannerHeight - toolbarHeight;

    //保存列表原有的Behavior，切换回普通布局时恢复
    scrollBehavior =
        ((CoordinatorLayout.LayoutParams) thirdPasterList.getLayoutParams())
            .getBehavior();

    //init layout
    restoreNormalLayout();
    if (bannerBitmap != null) {
      bannerBg.setImageBitmap(bannerBitmap);
    } else {
      bannerBg.setImageBitmap(
          NBSBitmapFactoryInstrumentation.decodeResource(getResources(), R.drawable.gallery_banner_os));
    }
    // Loading stays visible only if a loader already exists and has no groups of type 1; with no
    // loader the layout's own visibility is kept.
    if (galleryLoader != null) {
      loadingLayout.setVisibility(
          galleryLoader.getGroups(1).length > 0 ? View.GONE : View.VISIBLE);
    }
    thirdPasterList.setOnTouchListener(pasterTouchListener);
    // Every view creation starts a fresh background load and sync.
    refreshEmoji();
    return view;
  }

  /**
   * 普通模式下列表抬手时处理AppBar
   */
  View.OnTouchListener pasterTouchListener = new View.OnTouchListener() {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      // Only the normal layout settles the app bar on finger up; returning false lets the list
      // still handle the touch itself.
      if (mode == 0) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
          flingToolbar();
        }
      }
      return false;
    }
  };

  /**
   * AppBar处于半折叠状态时触发fling
   */
  void flingToolbar() {
    // Acts only when the app bar is partly collapsed (0 < offset < collapseEnd), handing the
    // coordinator a zero-velocity nested fling so the app bar behavior can settle it.
    if (scrollOffset < collapseEnd && scrollOffset > 0) {
      rootLayout.onNestedFling(rootLayout, 0, 0, true);
    }
  }

  AppBarLayout.OnOffsetChangedListener appBarOffsetListener = new AppBarLayout.OnOffsetChangedListener() {
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
      // verticalOffset goes negative as the app bar collapses, so the absolute value is the
      // collapsed distance.
      scrollOffset = Math.abs(verticalOffset);
      if (mode == 0) {
        float alpha;
        // Linear ramp over one toolbar height: with collapseStart 100, toolbarHeight 144 and
        // offset 172, alpha is (172 - 100) / 144 = 0.5. Below the range it is 0 and above it 1.
        if (scrollOffset >= collapseStart && scrollOffset <= collapseEnd) {
          alpha = ((scrollOffset * 1.0f - collapseStart) / toolbarHeight);
        } else if (scrollOffset < collapseStart) {
          alpha = 0;
        } else {
          alpha = 1;
        }
        // The divider and dark back icon are switched only when crossing full collapse, so they
        // are not reset on every offset change.
        if (alpha == 1 && colorDivider.getVisibility() == View.GONE) {
          colorDivider.setVisibility(View.VISIBLE);
          returnButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_back));
        } else if (alpha != 1 && colorDivider.getVisibility() == View.VISIBLE) {
          colorDivider.setVisibility(View.GONE);
          returnButton.setImageDrawable(getResources().getDrawable(R.drawable.gallery_return_white));
        }
        titleBackground.setAlpha(alpha);
        int margin = contentOffset;
        // The group list moves up with the app bar: its top margin is contentOffset minus the
        // collapsed distance, the same formula restoreNormalLayout uses.
        if (scrollOffset != lastScrollOffset) {
          margin -= scrollOffset;
          RelativeLayout.LayoutParams params =
              (RelativeLayout.LayoutParams) secondPasterList.getLayoutParams();
          params.topMargin = margin;
          secondPasterList.setLayoutParams(params);
        }
        lastScrollOffset = scrollOffset;
      } else {
        // In the edit layout the shadow only shows once the app bar has scrolled away from 0.
        if (scrollOffset > 0) {
          shadowImage.setVisibility(View.VISIBLE);
        } else {
          shadowImage.setVisibility(View.GONE);
        }
        colorDivider.setVisibility(View.GONE);
      }
    }
  };

  //滚动时同步二级列表选中的分组
  RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
      thirdAdapter.setScrollState(newState);
      super.onScrollStateChanged(recyclerView, newState);
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
      // Maps the first visible grid row to its group and clamps it to [0, size - 1]; a position
      // past the last group gives size, and an empty group list gives -1, which becomes 0.
      int top = thirdLayoutManager.findFirstVisibleItemPosition();
      int page = findPageForPosition(top);
      if (page >= secondAdapter.getSize()) {
        page = secondAdapter.getSize() - 1;
      }
      if (page < 0) {
        page = 0;
      }
      secondAdapter.selectPosition(page);
      secondLayoutManager.scrollToPosition(page);
      super.onScrolled(recyclerView, dx, dy);
    }
  };

  /**
   * 创建GalleryLoader并读取分组数据，之后在主线程填充列表
   */
  void loadGallery() {
    // Runs on a TaskRunner thread. It replaces the loader, and leaves replacing the lists and
    // filling the adapters to the main thread.
    final GalleryLoader loader = new GalleryLoader(galleryCallback);
    // Assigned here on the background thread before the post, so refreshEmoji can call
    // syncIfNeeded on the new loader right after this returns.
    galleryLoader = loader;
    final String id = loader.getUrlPrefix();
    final GalleryLoader.GalleryItemInfo[] groups = loader.getGroups(1);
    // The id, groups and fresh lists are swapped in on the main thread, and loadRunnable then
    // fills them there.
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        galleryId = id;
        items = groups;
        thirdItems = new ArrayList<>();
        selectableItems = new ArrayList<>();
        loadRunnable.run();
      }
    });
  }

  /**
   * 未加载时加载数据，数据为空时重新刷新
   */
  public void refreshIfEmpty() {
    // With no loader the load runs on the caller's thread; otherwise only a sync is requested, and
    // only when there are no groups of type 1.
    if (galleryLoader == null) {
      loadGallery();
    } else {
      if (galleryLoader.getGroups(1).length <= 0) {
        galleryLoader.syncIfNeeded();
      }
    }
  }

  GalleryLoader.GalleryLoadCallback galleryCallback = new GalleryLoader.GalleryLoadCallback() {
    @Override
    public void onSynced(boolean needRefresh) {
      Logger.i("FragmentGallery", "update gallery success");
      // Reloads on a TaskRunner thread only when the sync asks for a refresh and the current
      // loader still has no groups of type 1.
      if (needRefresh) {
        if (galleryLoader.getGroups(1).length <= 0) {
          TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
              loadGallery();
            }
          }, "refresh_emoji");
        }
      }
    }

    @Override
    public void onFailure() {
      Logger.i("FragmentGallery", "update gallery failed");
    }
  };

  public void refreshEmoji() {
    // loadGallery must run first so galleryLoader points at the new loader before syncIfNeeded is
    // called.
    TaskRunner.execute(new Runnable() {
      @Override
      public void run() {
        loadGallery();
        galleryLoader.syncIfNeeded();
      }
    }, "refresh_emoji");
  }

  Runnable loadRunnable = new Runnable() {
    @Override
    public void run() {
      GalleryLoader loader = galleryLoader;
      // Adds one PasterGroup and one SelectableItem per group in the same order, so a group's
      // index in the group list matches its section index in the grid. findPageForPosition and
      // findPositionForPage rely on this.
      for (int i = 0; i < items.length; i++) {
        EmojiInfo[] images = loader.loadEmojis(items[i]);
        thirdItems.add(new PasterGroup(images, items[i].name));
        selectableItems.add(new SelectableItem(items[i]));
      }

      // Adapters are null until onCreateView runs; in that case the constructors there pick up the
      // lists instead.
      if (thirdAdapter != null) {
        thirdAdapter.setBasePath(galleryId);
        thirdAdapter.setGroups(thirdItems);
      }
      if (secondAdapter != null) {
        secondAdapter.setBasePath(galleryId);
        secondAdapter.setPasters(selectableItems);
      }
      // The banner URL is the loader's URL prefix (galleryId) followed by its background path.
      ImageDownloader.getInstance().loadBitmap(galleryId + galleryLoader.getBackgroundUrl(),
          ImageOptions.getDefault(), imageLoadCallback);
      // Hides the loading view only if the fragment is still attached and groups exist; otherwise
      // it stays as it was.
      if (attached && galleryLoader.getGroups(1).length > 0) {
        loadingLayout.setVisibility(View.GONE);
      }
    }
  };

  ImageLoader.BitmapListener imageLoadCallback = new ImageLoader.BitmapListener() {
    @Override
    public void onBitmapLoaded(String key, final Bitmap bitmap) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
        }
      });
    }
  };

  GalleryLoader galleryLoader;
  GalleryLoader.GalleryItemInfo[] items;
  String galleryId;
  Bitmap bannerBitmap;

  ThirdPasterAdapter thirdAdapter;
  SecondPasterAdapter secondAdapter;
  List<PasterGroup> thirdItems;
  List<SelectableItem> selectableItems;
  LinearLayoutManager thirdLayoutManager;
  LinearLayoutManager secondLayoutManager;

  //选中分组时滚动到该分组的起始位置
  SecondPasterAdapter.PageChangeListener pageSelectListener =
      new SecondPasterAdapter.PageChangeListener() {
        @Override public void onPasterSelected(int page) {
          // Offset 0 puts the group's first grid row at the top of the list.
          int pos = findPositionForPage(page);
          thirdLayoutManager.scrollToPositionWithOffset(pos, 0);
        }
      };

  View.OnClickListener upClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      NBSEventTraceEngine.onClickEventEnter(v, this);
      restoreNormalLayout();
      NBSEventTraceEngine.onClickEventExit();
    }
  };

  View.OnClickListener returnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      NBSEventTraceEngine.onClickEventEnter(v, this);
      callback.onReturn();
      NBSEventTraceEngine.onClickEventExit();
    }
  };

  View.OnClickListener deleteClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      NBSEventTraceEngine.onClickEventEnter(v, this);
      callback.onDelete();
      NBSEventTraceEngine.onClickEventExit();
    }
  };

  View.OnClickListener bannerClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      NBSEventTraceEngine.onClickEventEnter(v, this);
      NBSEventTraceEngine.onClickEventExit();
    }
  };

  GestureDetector gestureDetector =
      new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
        @Override public boolean onDoubleTap(MotionEvent e) {
          // Double-tapping the toolbar jumps the grid to the top and selects the first group.
          thirdLayoutManager.scrollToPosition(0);
          secondAdapter.selectPosition(0);
          return super.onDoubleTap(e);
        }
      });

  View.OnTouchListener toolbarTouchListener = new View.OnTouchListener() {
    @Override public boolean onTouch(View v, MotionEvent event) {
      // The touch is reported as consumed only when the gesture detector consumes it.
      return gestureDetector.onTouchEvent(event);
    }
  };

  ThirdPasterAdapter.ItemClickListener itemClickListener = new ThirdPasterAdapter.ItemClickListener() {
    @Override
    public void onPasterLoaded(EmojiInfo emojiInfo, Bitmap bitmap) {
      // The mode passed is the one in effect before the pick; after it, mode is 1 until
      // restoreNormalLayout resets it to 0.
      if (callback != null && canRefresh) {
        callback.onItemSelected(emojiInfo, bitmap, mode);
        mode = 1;
      }
    }
  };

  ThirdPasterAdapter.NetworkErrorListener networkErrorListener = new ThirdPasterAdapter.NetworkErrorListener() {
    @Override
    public void onLoadFailed() {
      showNetworkTip("网络环境不佳");
    }
  };

  CollapsingToolbarLayout collapsingToolbar;
  CoordinatorLayout rootLayout;
  Toolbar toolbar;
  AppBarLayout titleAppBar;

  RelativeLayout contentLayout;
  int contentOffset;
  int contentTopMargin;
  /**
   * Static, so it is computed once when the class loads.
   */
  static final int headerHeight = CommonUtils.dpToPx(340);
  ImageView upButton;
  ImageView returnButton;
  ImageView deleteButton;
  ImageView dividerImage;
  ImageView shadowImage;
  ImageView bannerBg;
  ImageView titleBackground;
  int bannerHeight;

  int collapseStart;
  int collapseEnd;

  AppDividerBar colorDivider;
  TextView networkStatusText;
  RelativeLayout loadingLayout;

  RecyclerView thirdPasterList;
  RecyclerView secondPasterList;
  /**
   * The grid's original CoordinatorLayout behavior, captured in onCreateView before any layout
   * switch so restoreNormalLayout can put it back after setEditMode clears it.
   */
  CoordinatorLayout.Behavior scrollBehavior;

  /**
   * restore normal layout
   */
  public void restoreNormalLayout() {
    // May show a network tip every time the layout is switched.
    checkNetwork(BatchSenderFactory.getProtocolVersion());
    CoordinatorLayout.LayoutParams
        titleAppBarLayoutParams =
        (CoordinatorLayout.LayoutParams) thirdPasterList.getLayoutParams();
    // Reattaches the grid to the app bar's scrolling, undoing the null behavior set by
    // setEditMode.
    titleAppBarLayoutParams.setBehavior(scrollBehavior);
    thirdPasterList.setLayoutParams(titleAppBarLayoutParams);

    titleAppBar.setVisibility(View.VISIBLE);
    collapsingToolbar.setVisibility(View.VISIBLE);
    toolbar.setVisibility(View.VISIBLE);
    RelativeLayout.LayoutParams layoutParams =
        (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
    layoutParams.topMargin = 0;
    contentLayout.setLayoutParams(layoutParams);
    RelativeLayout.LayoutParams params =
        (RelativeLayout.LayoutParams) secondPasterList.getLayoutParams();
    // Matches the offset listener's formula, so the group list lines up with the app bar's current
    // collapse.
    params.topMargin = contentOffset - scrollOffset;
    secondPasterList.setLayoutParams(params);

    upButton.setVisibility(View.GONE);
    upButton.setOnClickListener(upClickListener);

    deleteButton.setVisibility(View.GONE);

    returnButton.setVisibility(View.VISIBLE);
    // Same threshold the offset listener applies: fully collapsed shows the divider and dark back
    // icon.
    if (scrollOffset >= collapseEnd) {
      colorDivider.setVisibility(View.VISIBLE);
      returnButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_back));
    } else {
      colorDivider.setVisibility(View.GONE);
      returnButton.setImageDrawable(getResources().getDrawable(R.drawable.gallery_return_white));
    }

    dividerImage.setVisibility(View.GONE);

    titleBackground.setVisibility(View.VISIBLE);
    shadowImage.setVisibility(View.GONE);

    // Adapters receive the same mode as the fragment, so all three stay in step.
    mode = 0;
    secondAdapter.setMode(mode);
    thirdAdapter.setMode(mode);
  }

  /**
   * 切换到编辑模式的布局；state为true时按传入的位置和高度计算内容区的顶部距离
   */
  public void setEditMode(boolean state, int top, int height) {
    if (state) {
      // Centers the content on the given area: top 600, height 200 and a barHeight of 48 give 600
      // + 100 + 24 = 724.
      contentTopMargin = top + height / 2 + ViewConstants.barHeight / 2;
    } else {
      contentTopMargin = CommonUtils.getScreenHeight() - headerHeight - CommonUtils.dpToPx(42);
    }
    checkNetwork(BatchSenderFactory.getProtocolVersion());
    CoordinatorLayout.LayoutParams titleAppBarLayoutParams = (CoordinatorLayout.LayoutParams) thirdPasterList.getLayoutParams();
    // With no behavior, the grid no longer scrolls the app bar, which is hidden below.
    titleAppBarLayoutParams.setBehavior(null);
    thirdPasterList.setLayoutParams(titleAppBarLayoutParams);

    titleAppBar.setVisibility(View.GONE);
    collapsingToolbar.setVisibility(View.GONE);
    toolbar.setVisibility(View.GONE);
    RelativeLayout.LayoutParams layoutParams =
        (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
    layoutParams.topMargin = contentTopMargin;
    contentLayout.setLayoutParams(layoutParams);
    RelativeLayout.LayoutParams params =
        (RelativeLayout.LayoutParams) secondPasterList.getLayoutParams();
    params.topMargin = 0;
    secondPasterList.setLayoutParams(params);

    upButton.setVisibility(View.VISIBLE);
    upButton.setOnClickListener(upClickListener);

    deleteButton.setVisibility(View.VISIBLE);
    returnButton.setVisibility(View.GONE);
    dividerImage.setVisibility(View.VISIBLE);
    titleBackground.setVisibility(View.GONE);
    colorDivider.setVisibility(View.GONE);

    mode = 1;
    secondAdapter.setMode(mode);
    thirdAdapter.setMode(mode);

    // The shadow sits 82dp below the content top.
    int shadowTop = contentTopMargin + CommonUtils.dpToPx(82);
    RelativeLayout.LayoutParams shadowParams =
        (RelativeLayout.LayoutParams) shadowImage.getLayoutParams();
    shadowParams.topMargin = shadowTop;
    shadowImage.setLayoutParams(shadowParams);
    if (scrollOffset > 0) {
      shadowImage.setVisibility(View.VISIBLE);
    } else {
      shadowImage.setVisibility(View.GONE);
    }
  }

  /**
   * 判断当前的网络状态
   */
  void checkNetwork(int networkStatus) {
    // Only statuses 0 and 2 show a tip, each with its own text; any other value shows nothing.
    if (networkStatus == 0) {
      showNetworkTip("无网络连接");
    } else if (networkStatus == 2) {
      showNetworkTip("网络环境不佳");
    }
  }

  /**
   * 显示网络提示，2.5秒后隐藏
   */
  void showNetworkTip(String tip) {
    networkStatusText.setText(tip);
    networkStatusText.setVisibility(View.VISIBLE);
    // The Handler uses the calling thread's looper, and the tip is hidden after 2500 ms only if
    // the fragment still has an activity.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        if (getActivity() != null) {
          networkStatusText.setVisibility(View.GONE);
        }
      }
    }, 2500);
  }

  /**
   * 根据列表位置找到所在分组的下标
   */
  int findPageForPosition(int position) {
    int page = 0;
    int pos = 0;
    // Walks cumulative item counts: with groups of 3 and 4 items, position 4 passes 3, stops at 7
    // and gives page 1. A position past the total gives thirdItems.size().
    for (int i = 0; i < thirdItems.size(); i++) {
      pos += thirdItems.get(i).getItemCount();
      if (position < pos) {
        break;
      }
      page++;
    }
    return page;
  }

  /**
   * 返回分组在列表中的起始位置
   */
  int findPositionForPage(int page) {
    int pos = 0;
    // Sums the item counts of the groups before page: with groups of 3 and 4 items, page 1 starts
    // at 3, and a page past the end gives the total.
    for (int i = 0; i < thirdItems.size() && page > i; i++) {
      pos += thirdItems.get(i).getItemCount();
    }
    return pos;
  }

  /**
   * 刷新第三层表情列表
   */
  public void refreshAdapter() {
    // Only redraws the grid; it does not reload data.
    if (thirdAdapter != null) {
      thirdAdapter.notifyDataSetChanged();
    }
  }
}
