/*
 * Builds a vertical panel in code, holding a frame with a backdrop view, an album list and a
 * one-pixel divider, and slides the list in and out. The expanded and inAnimation flags gate every
 * path. Requests made mid-animation are dropped, and expanded changes only when an animation ends
 * or collapse hides the panel at once. setListener must come before any expand or collapse, since
 * those paths call the listener directly. attach registers for MediaManager album updates, which
 * refill the adapter and reselect the current album, and detach removes both registrations.
 */
package com.lemon.faceu.gallery.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lemon.faceu.gallery.GalleryResource;
import com.lemon.faceu.gallery.cache.GalleryCallbacks.FolderChangeListener;
import com.lemon.faceu.gallery.cache.GalleryCallbacks.FolderDataListener;
import com.lemon.faceu.gallery.cache.MediaManager;
import com.lemon.faceu.gallery.cache.MediaModel.Album;
import com.lemon.faceu.gallery.cache.MediaModel.MediaItem;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.ArrayList;

@NBSInstrumented
public class MediaFolderListView extends LinearLayout implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, FolderChangeListener, FolderDataListener
{
	public interface FolderSelectListener {
		void onFolderSelected(Album folder);
		void setInAnimation(boolean fInAnimation);
		void onListAnimationStart(boolean fIsEntering);
		void onListAnimationEnd(boolean fIsEntering);
	}
	
	FolderSelectListener listener = null;
	
	FrameLayout folderContainer;
	View				dimView;
	View              bottomDivider;
	ListView			folderList;
	FolderListAdapter	folderAdapter;
	/**
	 * Flipped only when an animation ends or by collapse, not when one starts.
	 */
	boolean				expanded = false;
	boolean				inAnimation = false;
	
	public MediaFolderListView(Context context) {
		super(context);
		init();
	}

	public MediaFolderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public boolean isExpanded() {
		return expanded;
	}
	
	public boolean toggleExpanded() {
		setExpanded(!expanded);
		// expanded is unchanged when the animation only starts, so this returns the state the
		// toggle aims for, not whether one began.
		return !expanded;
	}
	
	public void collapse() {
		if (!expanded) {
			Logger.w("ImageFolderMgrView", "want to close, but it was closed");
		} else if (inAnimation) {
			Logger.d("ImageFolderMgrView", "want to close, but it is in animation");
		} else {
			listener.setInAnimation(false);
			// Hides just the container, with no animation, and leaves this view and the list
			// visible.
			folderContainer.setVisibility(View.GONE);
			expanded = false;
		}
	}

	void setExpanded(boolean expand)
	{
		// Repeated or mid-animation requests are logged and ignored.
		if (expanded == expand) {
			Logger.d("ImageFolderMgrView", "want to expand, but same status, mIsExpanded %B", expanded);
			return;
		} else if (inAnimation) {
			Logger.d("ImageFolderMgrView", "want to expand[%B], but now in animation", expand);
			return;
		}
		
		if (expanded) {
			animateCollapse();
		} else {
			animateExpand();
		}
	}
	
	void animateCollapse() {
		inAnimation = true;
		listener.setInAnimation(false);
		Animation outAnim = AnimationUtils.loadAnimation(getContext(), GalleryResource.Anim.push_down_out);
		outAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				listener.onListAnimationStart(false);
				bottomDivider.setVisibility(View.GONE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				// Hides the list too, which is why animateExpand shows it again when its animation
				// starts.
				folderContainer.setVisibility(View.GONE);
				MediaFolderListView.this.setVisibility(View.GONE);
				expanded = false;
				inAnimation = false;
				
				listener.onListAnimationEnd(false);
				folderList.setVisibility(View.GONE);
			}
		});
		folderList.startAnimation(outAnim);
		Animation dimOutAnim = AnimationUtils.loadAnimation(getContext(), GalleryResource.Anim.fast_faded_out);
		dimView.startAnimation(dimOutAnim);
	}
	
	void animateExpand() {
		// The list is refreshed as it opens, so it shows current albums.
		MediaManager.getInstance().refreshFolders();
		inAnimation = true;
		listener.setInAnimation(true);
		// The container and this view are made visible before the animations start, so they are
		// seen.
		folderContainer.setVisibility(View.VISIBLE);
		Animation dimInAnim = AnimationUtils.loadAnimation(getContext(), GalleryResource.Anim.fast_faded_in);
		dimView.startAnimation(dimInAnim);
		setVisibility(View.VISIBLE);
		Animation inAnim = AnimationUtils.loadAnimation(getContext(), GalleryResource.Anim.push_up_in);
		inAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				listener.onListAnimationStart(true);
				folderList.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				expanded = true;
				inAnimation = false;
				listener.onListAnimationEnd(true);
				bottomDivider.setVisibility(View.VISIBLE);
			}
		});
		folderList.startAnimation(inAnim);
	}
	
	void init() {
		setOrientation(LinearLayout.VERTICAL);
		folderContainer = new FrameLayout(getContext());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		folderContainer.setVisibility(GONE);
		addView(folderContainer, layoutParams);

		dimView = new View(getContext());
		int dimFolderListViewBG = 0x00FFFFFF;
		dimView.setBackgroundColor(dimFolderListViewBG);
		
		FrameLayout.LayoutParams dimViewLayoutParam = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		folderContainer.addView(dimView, dimViewLayoutParam);
		
		folderList = new ListView(getContext());
		folderList.setCacheColorHint(0);
		folderList.setBackgroundColor(0xFFFFFFFF);
		folderList.setSelector(new ColorDrawable(0));
		folderList.setOnItemClickListener(this);
		folderList.setOnItemLongClickListener(this);
		int dividerSize = 1;
		folderList.setDivider(new ColorDrawable(getResources().getColor(GalleryResource.ColorResource.folder_item_divider)));
		folderList.setDividerHeight(dividerSize);
		folderList.setFadingEdgeLength(0);
		folderList.setSelection(0);
		FrameLayout.LayoutParams folderListViewParam = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The divider added last sits at the frame's top-left by default, and this one-pixel top
		// margin keeps the list below it.
		folderListViewParam.setMargins(0, dividerSize, 0, 0);
		folderContainer.addView(folderList, folderListViewParam);
		
		bottomDivider = new View(getContext());
		bottomDivider.setBackgroundResource(GalleryResource.ColorResource.folder_item_divider);
		FrameLayout.LayoutParams dividerParam = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
		folderContainer.addView(bottomDivider, dividerParam);
		bottomDivider.setVisibility(View.GONE);
		
		folderAdapter = new FolderListAdapter(getContext(), MediaManager.getMediaQuery().getQueryMediaType());
		folderList.setAdapter(folderAdapter);
	}
	
	public void attach() {
		// Removing before adding lets attach be called repeatedly; detach undoes both
		// registrations.
		MediaManager.getInstance().removeListener(this);
		MediaManager.getInstance().addListener(this);
		MediaManager.getInstance().refreshFolders();
		MediaManager.getMediaQuery().addFolderChangeListener(this);
	}
	
	public void detach() {
		MediaManager.getInstance().removeListener(this);
		MediaManager.getMediaQuery().removeFolderChangeListener(this);
	}
	
	public void setListener(FolderSelectListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onFolderItemUpdated(String folderName, MediaItem mediaItem) {
		
	}

	@Override
	public void onFoldersUpdated(final ArrayList<Album> folders) {
		int tmpIndex = -1;
		
		folderAdapter.setData(folders);
		String currentFolderName = folderAdapter.getSelectedFolder();
		// Finds the selected album's index, shifted to a list position. Example: index 2 becomes
		// position 3, and no match gives -1 + 1 = 0.
		if (!StringUtils.isEmpty(currentFolderName)) {
			for (int i = 0; i < folders.size(); i++) {
				Album item = folders.get(i);
				if (item != null && !StringUtils.isEmpty(item.name)) {
					if (item.name.equals(currentFolderName)) {
						tmpIndex = i;
						break;
					}
				}
			}
		}
		++tmpIndex;		//list positions are one ahead of the folder indexes.
		final int index = tmpIndex;
		// The data is set here, but notifying and selecting run on MediaManager's main handler.
		MediaManager.getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				folderAdapter.notifyDataSetChanged();
				folderList.requestFocusFromTouch();
				folderList.setSelection(index);
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		NBSEventTraceEngine.onItemClickEnter(view, position, this);
		selectFolder(position);
		NBSEventTraceEngine.onItemClickExit();
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		selectFolder(position);
		// Returning true consumes the long press, so no item click follows.
		return true;
	}
	
	void selectFolder(int whichFolder) {
		if (inAnimation || !expanded) {
			return;
		}
		Album folderInfo = folderAdapter.getFolderItem(whichFolder);
		if (folderInfo == null) {
			Logger.d("ImageFolderMgrView", "get folder failed:" + whichFolder);
			return;
		}
		if (listener != null) {
			listener.onFolderSelected(folderInfo);
		}
		
		// Recording the name lets later updates reselect it in onFoldersUpdated.
		folderAdapter.setSelectedFolder(folderInfo.name);
		animateCollapse();
	}

	public FolderListAdapter getAdaptor() {
		return folderAdapter;
	}
}
