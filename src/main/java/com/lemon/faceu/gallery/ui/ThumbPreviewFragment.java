/*
 * Shows the media of one gallery folder as a four-column grid and lets the user open, pick,
 * select, share or delete items. Arguments read in onContentCreated choose the mode: crop and path
 * mode clear selectable, and a query biz type of 2 is import mode, which allows a single selection
 * that a header send view returns to the caller. A shared media query from MediaManager delivers
 * folder contents through onQueryMediaFinished and removals through onMediaRemoved, and both post
 * their adapter updates through the thumb loader. Multi-select state is written only by
 * setMultiSelectMode, which switches header views, footer and adapter selection mode together and
 * then refreshes the title. The host activity must implement PreviewExitListener, and onDestroy
 * removes two of the query listeners and releases the query.
 */
package com.lemon.faceu.gallery.ui;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.gallery.R;
import com.lemon.faceu.gallery.cache.GalleryCallbacks;
import com.lemon.faceu.gallery.cache.MediaManager;
import com.lemon.faceu.gallery.cache.MediaModel;
import com.lemon.faceu.gallery.cache.OnFolderChangedListener;
import com.lemon.faceu.gallery.util.ShareIntentBuilder;
import com.lemon.faceu.gallery.ui.recycler.animation.ThumbItemAnimator;
import com.lemon.faceu.gallery.ui.decoration.GridSpacingDecoration;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.uimodule.base.FuFragment;
import com.lemon.faceu.uimodule.base.FullScreenFragment;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ThumbPreviewFragment extends FullScreenFragment implements OnFolderChangedListener, GalleryCallbacks.FolderChangeListener, GalleryCallbacks.OnMediaChangedListener {
   /**
    * Name of the shown folder. It is the title outside multi-select and the folder passed to
    * deleteMedia, and defaults to the folder_name argument. onFolderChanged and the first query
    * result replace it.
    */
   String folderName;
   String enterPage;
   /**
    * Falls back to folderName when empty, both on creation and on a folder change.
    */
   String folderPath;
   /**
    * True until the first query result arrives; only that first result overwrites folderName with
    * the queried folder's name.
    */
   boolean firstQuery = true;
   int folderType;
   /**
    * Set from the query_source_type argument (default 3) in queryMedia, and read back from the
    * media query before state is saved.
    */
   int querySourceType;
   /**
    * Backing flag for isMultiSelectMode; it is assigned only at the end of setMultiSelectMode.
    */
   boolean isMultiSelectMode;
   MediaFolderListView folderListView;
   TextView titleText;
   TextView headerText;
   ImageView folderArrow;
   View folderButton;
   RecyclerView thumbList;
   ThumbPreviewAdapter thumbAdapter;
   View thumbFooter;
   View deleteFooter;
   TextView headerCancelText;
   StateView selectAllView;
   TextView confirmDeleteText;
   View cancelDeleteView;
   View deleteMaskView;
   View noThumbContainer;
   ImageView shareButton;
   ImageView deleteButton;
   /**
    * Each switcher plays a show and a hide animation for its footer and calls its listener at
    * start and end, where visibility and clickability are changed.
    */
   AnimationSwitcher thumbFooterAnimator;
   AnimationSwitcher deleteFooterAnimator;
   /**
    * Upper bound handed to the adapter, 100000 when the caller gives none; onSelectionFull shows a
    * toast when it is reached.
    */
   int maxSelectCount;
   boolean sendRawImage = false;
   /**
    * Priority folder tags for the media query: Camera first in path mode, otherwise Faceu,
    * followed by an empty tag.
    */
   ArrayList<String> sourceTags;
   /**
    * The value 2, also the default, is what isImportMode checks for.
    */
   private int queryBizType;
   ThumbPreviewFragment.PreviewExitListener previewExitListener;
   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
      // The cast runs at attach time, so a host activity that does not implement
      // PreviewExitListener fails here with ClassCastException rather than later when the header
      // is tapped.
      previewExitListener = (ThumbPreviewFragment.PreviewExitListener) activity;
   }

   /**
    * Set just before the share chooser starts with request code 1. onActivityResult clears it for
    * that code, and onStop clears it and leaves multi-select.
    */
   private boolean pendingShare;
   /**
    * False after onFragmentVisible, true after onFragmentInvisible.
    */
   boolean isInBackStack = false;
   /**
    * Gates long-press selection and import-mode picks. It is cleared for crop and path mode, then
    * set again in import mode.
    */
   boolean selectable = true;
   boolean cropMode = false;
   boolean getPathMode = false;
   /**
    * Lets the folder-button click send the other-album statistic only once per fragment instance.
    */
   boolean showSelectHint = true;
   @Override
   protected int getContentLayoutId() {
      return R.layout.media_folder_preview;
   }

   /**
    * Reads the arguments, wires every view and listener, and starts the first media query as its
    * last real step.
    */
   @Override
   protected void onContentCreated(View parent, Bundle bundle) {
      adjustStatusBarPadding(parent);
      Bundle arg = this.getArguments();
      // Missing keys fall back to the defaults given here; for example, no max_select_count means
      // 100000.
      this.maxSelectCount = arg.getInt("max_select_count", 100000);
      this.folderPath = arg.getString("folder_path");
      this.enterPage = arg.getString("enter_page");
      this.sendRawImage = arg.getBoolean("send_raw_image", false);
      this.cropMode = arg.getBoolean("crop_mode", false);
      this.getPathMode = arg.getBoolean("get_path_mode", false);
      // Example: crop_mode true gives selectable false, and if query_biz_type is also 2, the
      // import check below sets it back to true.
      this.selectable = !this.cropMode && !this.getPathMode;
      this.queryBizType = this.getArguments().getInt("query_biz_type", 2);
      if(this.isImportMode()) {
         this.setSelectable(true);
      }

      // The order of these tags is what initMediaQuery passes to setPriorityFolders.
      this.sourceTags = new ArrayList<>();
      if(this.getPathMode) {
         this.sourceTags.add("Camera");
      } else {
         this.sourceTags.add("Faceu");
      }

      this.sourceTags.add("");
      this.folderName = arg.getString("folder_name", "Faceu");
      // Without a path, the folder name stands in for it, so later code gets the name instead of
      // an empty path.
      if(StringUtils.isEmpty(this.folderPath)) {
         Logger.e("ThumbPreviewUI", "get folder path failed");
         this.folderPath = this.folderName;
      }

      // attach here is paired with detach in onDestroy.
      this.folderListView = (MediaFolderListView)parent.findViewById(R.id.media_folder_view);
      this.folderListView.attach();
      this.folderListView.setListener(this.folderSelectListener);
      this.folderButton = parent.findViewById(R.id.btn_media_folder);
      this.folderButton.setOnClickListener(this.folderClickListener);
      this.folderArrow = (ImageView)parent.findViewById(R.id.iv_folder_name_arrow);
      this.headerText = (TextView)parent.findViewById(R.id.tv_header);
      // A header tap records the back action and an import cancel, then asks the host activity to
      // close the preview through PreviewExitListener.
      this.headerText.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            NBSEventTraceEngine.onClickEventEnter(view, this);
            Map<String, String> params = new HashMap<>();
            params.put("action", "返回");
            StatisticsManager.peekInstance().reportTo("1202_album_import_select_preview", params, new ReportType[0]);
            ThumbPreviewFragment.reportImportAction(ThumbPreviewFragment.this.enterPage, "cancel");
            ThumbPreviewFragment.this.previewExitListener.onPreviewExit();
            NBSEventTraceEngine.onClickEventExit();
         }
      });
      this.titleText = (TextView)parent.findViewById(R.id.tv_title);
      this.thumbList = (RecyclerView)parent.findViewById(R.id.thumb_preview_list_view);
      // The share and delete buttons used in these callbacks are looked up further down this
      // method, so the callbacks rely on running after onContentCreated returns.
      this.thumbAdapter = new ThumbPreviewAdapter(this.getActivity(), this.thumbList, new ThumbPreviewAdapter.SelectionListener() {
         public void onSelectionChanged(int selectedCount, int pos, int action) {
            // Both buttons follow the count: enabled for one or more selected items, disabled at
            // zero.
            ThumbPreviewFragment.this.shareButton.setEnabled(selectedCount > 0);
            ThumbPreviewFragment.this.deleteButton.setEnabled(selectedCount > 0);
            ThumbPreviewFragment.this.updateTitle();
            // In import mode action 1 (an item removed) makes the send view INVISIBLE, which keeps
            // its space in the header. Any other action shows it in the app colour.
            if(action == 1) {
               if(!ThumbPreviewFragment.this.isImportMode()) {
                  // Outside import mode, the select-all view goes back to state 0, its select-all
                  // text.
                  ThumbPreviewFragment.this.selectAllView.setState(0);
               } else if(ThumbPreviewFragment.this.selectAllView != null) {
                  ThumbPreviewFragment.this.selectAllView.setClickable(true);
                  ThumbPreviewFragment.this.selectAllView.setVisibility(View.INVISIBLE);
               }
            } else if(ThumbPreviewFragment.this.isImportMode() && ThumbPreviewFragment.this.selectAllView != null) {
               ThumbPreviewFragment.this.selectAllView.setClickable(true);
               ThumbPreviewFragment.this.selectAllView.setVisibility(View.VISIBLE);
               ThumbPreviewFragment.this.selectAllView.setTextColor(ThumbPreviewFragment.this.getResources().getColor(R.color.app_color));
            }

         }

         public void onSelectionFull(int selectedCount, int pos) {
            // Query media type 2 picks the video limit text, 3 the picture-or-video text, and any
            // other type the picture text.
            int limitRes = R.plurals.gallery_pic_limit;
            if(MediaManager.getMediaQuery().getQueryMediaType() == 2) {
               limitRes = R.plurals.gallery_video_limit;
            } else if(MediaManager.getMediaQuery().getQueryMediaType() == 3) {
               limitRes = R.plurals.gallery_pic_or_video_limit;
            }

            String tip = ThumbPreviewFragment.this.getContext().getResources().getQuantityString(limitRes, selectedCount, new Object[]{Integer.valueOf(selectedCount)});
            // The plural is chosen by the first argument, which is also the number shown.
            Toast.makeText(ThumbPreviewFragment.this.getContext(), tip, Toast.LENGTH_LONG).show();
         }

         // Select-all and clear-all set both buttons directly instead of reading a count. The
         // select-all view flips between states 1 and 0 only outside import mode.
         public void onSelectAll() {
            if(!ThumbPreviewFragment.this.isImportMode()) {
               ThumbPreviewFragment.this.selectAllView.setState(1);
            }

            ThumbPreviewFragment.this.updateTitle();
            ThumbPreviewFragment.this.shareButton.setEnabled(true);
            ThumbPreviewFragment.this.deleteButton.setEnabled(true);
         }

         public void onClearAll() {
            if(!ThumbPreviewFragment.this.isImportMode()) {
               ThumbPreviewFragment.this.selectAllView.setState(0);
            }

            ThumbPreviewFragment.this.updateTitle();
            ThumbPreviewFragment.this.shareButton.setEnabled(false);
            ThumbPreviewFragment.this.deleteButton.setEnabled(false);
         }
      });
      // Taps and long presses on cells go to itemActionListener, a field declared further down.
      this.thumbAdapter.setItemActionListener(this.itemActionListener);
      if(this.isImportMode()) {
         // Import mode keeps the adapter to one selection, which matches the send action returning
         // only the first selected path.
         this.thumbAdapter.setSingleSelectMode(true);
      }

      // The grid has four columns; the spacing decoration below uses the same column count with 2
      // dp gaps, so both must change together.
      this.thumbList.setLayoutManager(new GridLayoutManager(this.getContext(), 4));
      this.thumbAdapter.setItemWidth(MediaManager.getMediaQuery().getQueryMediaType());
      this.thumbAdapter.setMaxSelectable(this.maxSelectCount);
      Logger.i("ThumbPreviewUI", "limit count = " + this.maxSelectCount);
      this.thumbList.setAdapter(this.thumbAdapter);
      int spacing = StringUtils.dpToPx(this.getContext(), 2.0F);
      this.thumbList.addItemDecoration(new GridSpacingDecoration(4, spacing));
      this.thumbList.setItemAnimator(new ThumbItemAnimator());
      // Remove and move animations run for 500 ms each.
      this.thumbList.getItemAnimator().setRemoveDuration(500L);
      this.thumbList.getItemAnimator().setMoveDuration(500L);
      this.headerCancelText = (TextView)parent.findViewById(R.id.tv_header_cancel);
      // Hidden until setMultiSelectMode(true); tapping it leaves multi-select.
      this.headerCancelText.setVisibility(View.GONE);
      this.headerCancelText.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            NBSEventTraceEngine.onClickEventEnter(view, this);
            ThumbPreviewFragment.this.setMultiSelectMode(false);
            NBSEventTraceEngine.onClickEventExit();
         }
      });
      this.selectAllView = (StateView)parent.findViewById(R.id.tv_select_all);
      // Outside import mode, the view is a two-state toggle: 0 shows select all, 1 shows unselect
      // all. In import mode it carries only state 2, the send text, and starts hidden until a
      // selection shows it.
      if(!this.isImportMode()) {
         this.selectAllView.putStateText(0, this.getResources().getString(R.string.str_select_all));
         this.selectAllView.putStateText(1, this.getResources().getString(R.string.str_unselect_all));
         this.selectAllView.setState(0);
      } else {
         this.selectAllView.putStateText(2, this.getResources().getString(R.string.str_cstm_send_img_chatting));
         this.selectAllView.setVisibility(View.GONE);
         this.selectAllView.setState(2);
         this.selectAllView.setClickable(false);
      }

      this.selectAllView.setClickable(true);
      this.selectAllView.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            NBSEventTraceEngine.onClickEventEnter(view, this);
            if(ThumbPreviewFragment.this.thumbAdapter != null) {
               ArrayList<String> selectedPaths = ThumbPreviewFragment.this.thumbAdapter.getSelectedPaths();
               // In import mode this view acts as the send button. With something selected it
               // returns the first selected path with RESULT_OK and finishes the host
               // activity, so selectAll and clearSelection are never reached. Opened in path mode
               // by a plain start (the camera's album button), where no caller reads the result,
               // it hands the path on to the album decorate screen, as a tap outside import mode does.
               if(ThumbPreviewFragment.this.isImportMode() && selectedPaths.size() > 0) {
                  Intent result = new Intent();
                  result.putExtra("file_path", ThumbPreviewFragment.this.thumbAdapter.getSelectedPaths().get(0));
                  ThumbPreviewFragment.this.getActivity().setResult(Activity.RESULT_OK, result);
                  if(ThumbPreviewFragment.this.getPathMode && ThumbPreviewFragment.this.getActivity().getCallingActivity() == null) {
                     ThumbPreviewFragment.this.startActivity(result.setClassName("com.lemon.faceuoversea", "com.lemon.faceu.albumimport.ActivityDecorateGalleryBase"));
                  }
                  ThumbPreviewFragment.this.getActivity().finish();
                  NBSEventTraceEngine.onClickEventExit();
                  return;
               }

               // State 0 selects every item; any other state clears the selection.
               if(ThumbPreviewFragment.this.selectAllView.getState() == 0) {
                  ThumbPreviewFragment.this.thumbAdapter.selectAll();
               } else {
                  ThumbPreviewFragment.this.thumbAdapter.clearSelection();
               }
            }
            NBSEventTraceEngine.onClickEventExit();
         }
      });
      this.confirmDeleteText = (TextView)parent.findViewById(R.id.tv_confirm_delete);
      // Cancel, the mask and confirm all close the delete footer with its hide animation.
      this.cancelDeleteView = parent.findViewById(R.id.tv_cancel_delete);
      this.cancelDeleteView.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            NBSEventTraceEngine.onClickEventEnter(view, this);
            ThumbPreviewFragment.this.deleteFooterAnimator.hide(true);
            NBSEventTraceEngine.onClickEventExit();
         }
      });
      // Confirm deletes through deleteSelected first and only then hides the footer.
      this.confirmDeleteText.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            NBSEventTraceEngine.onClickEventEnter(view, this);
            StatisticsManager.peekInstance().reportTo("delete_selected_gallery_pic_video");
            ThumbPreviewFragment.this.deleteSelected();
            ThumbPreviewFragment.this.deleteFooterAnimator.hide(true);
            NBSEventTraceEngine.onClickEventExit();
         }
      });
      this.deleteFooter = parent.findViewById(R.id.gallery_footer_delete_confirm);
      this.deleteFooter.setVisibility(View.GONE);
      // The footer starts GONE. Its listener makes it visible at show start and GONE only at hide
      // end, so the hide animation can play.
      this.deleteFooterAnimator = new AnimationSwitcher(this.deleteFooter, AnimationUtils.loadAnimation(this.getContext(), R.anim.anim_video_footer_show), AnimationUtils.loadAnimation(this.getContext(), R.anim.anim_video_footer_hide));
      this.deleteFooterAnimator.setListener(new AnimationSwitcher.AnimationStateListener() {
         public void onShowStart() {
            // Counts selected items by type bit: a type with bit 2 set counts as a video, every
            // other type as a picture.
            int nPic = 0;
            int nVideo = 0;
            String tips = "";
            if(ThumbPreviewFragment.this.thumbAdapter != null) {
               List<MediaModel.MediaItem> selectedItems = ThumbPreviewFragment.this.thumbAdapter.getSelectedItems();
               Iterator<MediaModel.MediaItem> iterator;
               if(selectedItems != null) {
                  iterator = selectedItems.iterator();

                  while(iterator.hasNext()) {
                     MediaModel.MediaItem item = iterator.next();
                     if((item.getType() & 2) == 2) {
                        ++nVideo;
                     } else {
                        ++nPic;
                     }
                  }
               }
               // Only pictures, e.g. 3, give the picture plural for 3, and only videos give the
               // video plural. A mix or no items gives the combined string with the total; for
               // example, 2 pictures and 1 video show 3.
               if ( (nPic != 0 ) && (nVideo == 0) ) {
                  tips = ThumbPreviewFragment.this.getResources().getQuantityString(R.plurals.gallery_delete_pic, nPic, new Object[]{Integer.valueOf(nPic)});
               } else if( (nPic == 0) && (nVideo != 0) ) {
                  tips = ThumbPreviewFragment.this.getResources().getQuantityString(R.plurals.gallery_delete_video, nVideo, new Object[]{Integer.valueOf(nVideo)});
               } else {
                  tips = ThumbPreviewFragment.this.getResources().getString(R.string.str_confirm_delete_pic_video,nVideo+nPic);
               }
            }

            ThumbPreviewFragment.this.confirmDeleteText.setText(tips);
            ThumbPreviewFragment.this.deleteFooter.setVisibility(View.VISIBLE);
            ThumbPreviewFragment.this.deleteFooter.setClickable(true);
            ThumbPreviewFragment.this.confirmDeleteText.setClickable(true);
            ThumbPreviewFragment.this.cancelDeleteView.setClickable(true);
            // The mask becomes visible and clickable, and a tap on it hides the footer the same
            // way cancel does.
            ThumbPreviewFragment.this.deleteMaskView.setVisibility(View.VISIBLE);
            ThumbPreviewFragment.this.deleteMaskView.setClickable(true);
         }

         public void onShowEnd() {
         }

         public void onHideStart() {
            // Clicks are turned off as soon as hiding starts, so a tap during the animation cannot
            // reach confirm or cancel again.
            ThumbPreviewFragment.this.deleteFooter.setClickable(false);
            ThumbPreviewFragment.this.confirmDeleteText.setClickable(false);
            ThumbPreviewFragment.this.cancelDeleteView.setClickable(false);
            ThumbPreviewFragment.this.deleteMaskView.setClickable(false);
            ThumbPreviewFragment.this.deleteMaskView.setVisibility(View.GONE);
         }

         public void onHideEnd() {
            ThumbPreviewFragment.this.deleteFooter.setVisibility(View.GONE);
         }
      });
      // The mask is looked up after the delete listener is set; that listener reads it only when
      // the footer is shown.
      this.deleteMaskView = parent.findViewById(R.id.media_delete_mask);
      this.deleteMaskView.setClickable(false);
      this.deleteMaskView.setVisibility(View.GONE);
      this.deleteMaskView.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            NBSEventTraceEngine.onClickEventEnter(view, this);
            ThumbPreviewFragment.this.deleteFooterAnimator.hide(true);
            NBSEventTraceEngine.onClickEventExit();
         }
      });
      this.noThumbContainer = parent.findViewById(R.id.no_thumb_photo_container);
      this.noThumbContainer.setVisibility(View.GONE);
      this.thumbFooter = parent.findViewById(R.id.gallery_thumb_footer);
      this.thumbFooter.setVisibility(View.GONE);
      this.thumbFooter.setDrawingCacheEnabled(false);
      this.thumbFooterAnimator = new AnimationSwitcher(this.thumbFooter, AnimationUtils.loadAnimation(this.getContext(), R.anim.anim_video_footer_show), AnimationUtils.loadAnimation(this.getContext(), R.anim.anim_video_footer_hide));
      this.thumbFooterAnimator.setListener(new AnimationSwitcher.AnimationStateListener() {
         public void onShowStart() {
            ThumbPreviewFragment.this.thumbFooter.setVisibility(View.VISIBLE);
            ThumbPreviewFragment.this.thumbFooter.setClickable(true);
         }

         // Once the footer has fully appeared, the list is laid out ABOVE the footer, so
         // the last row is not hidden behind it.
         public void onShowEnd() {
            ((RelativeLayout.LayoutParams)ThumbPreviewFragment.this.thumbList.getLayoutParams()).addRule(RelativeLayout.ABOVE, R.id.gallery_thumb_footer);
            ThumbPreviewFragment.this.thumbList.requestLayout();
         }

         // Removing the ABOVE rule at hide start lets the list take back the footer's space while
         // the footer slides out.
         public void onHideStart() {
            ((RelativeLayout.LayoutParams)ThumbPreviewFragment.this.thumbList.getLayoutParams()).addRule(RelativeLayout.ABOVE, 0);
            ThumbPreviewFragment.this.thumbList.requestLayout();
         }

         public void onHideEnd() {
            ThumbPreviewFragment.this.thumbFooter.setVisibility(View.GONE);
            ThumbPreviewFragment.this.thumbFooter.setClickable(false);
         }
      });

      this.deleteButton = (ImageView)parent.findViewById(R.id.iv_delete);
      // Delete only opens the confirmation footer; nothing is removed until confirm is tapped.
      this.deleteButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            NBSEventTraceEngine.onClickEventEnter(view, this);
            ThumbPreviewFragment.this.deleteFooterAnimator.show(true);
            NBSEventTraceEngine.onClickEventExit();
         }
      });
      this.shareButton = (ImageView)parent.findViewById(R.id.iv_share);
      // Share stays hidden except in multi-select outside import mode.
      this.shareButton.setVisibility(View.GONE);
      this.shareButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            NBSEventTraceEngine.onClickEventEnter(view, this);
            Intent shareIntent = null;
            StatisticsManager.peekInstance().reportTo("share_seleted_gallery_pic_video");
            // At most 9 items can be shared. A count of 0 shows a toast and 10 or more shows a
            // tip, and neither starts anything.
            if(ThumbPreviewFragment.this.thumbAdapter.getSelectedCount() <= 0) {
               Toast.makeText(ThumbPreviewFragment.this.getContext(), R.string.share_tip_no_enough_media, Toast.LENGTH_SHORT).show();
               NBSEventTraceEngine.onClickEventExit();
            } else if(ThumbPreviewFragment.this.thumbAdapter.getSelectedCount() > 9) {
               ThumbPreviewFragment.this.showTipsRes(R.string.share_tip_too_many_media);
               NBSEventTraceEngine.onClickEventExit();
            } else {
               ArrayList<MediaModel.MediaItem> selectedItems = ThumbPreviewFragment.this.thumbAdapter.getSelectedItems();
               if(StringUtils.isEmptyList(selectedItems)) {
                  NBSEventTraceEngine.onClickEventExit();
               } else {
                  ArrayList<String> paths = new ArrayList<>();
                  int pictureCount = 0;
                  int videoCount = 0;

                  Iterator<MediaModel.MediaItem> iterator;
                  for(iterator = selectedItems.iterator(); iterator.hasNext(); ) {
                     MediaModel.MediaItem item = iterator.next();
                     paths.add(item.getPath());
                     // Counts by exact type: 2 is a video, anything else a picture.
                     if(item.getType() == 2) {
                        ++videoCount;
                     } else {
                        ++pictureCount;
                     }
                  }

                  // Example: 3 pictures and 1 video build the mixed intent, and 2 videos alone
                  // build the video intent.
                  if(pictureCount > 0 && videoCount > 0) {
                     shareIntent = ShareIntentBuilder.buildMixedShareIntent(ThumbPreviewFragment.this.getContext().getResources().getString(R.string.app_send), paths);
                  } else if(videoCount > 0) {
                     shareIntent = ShareIntentBuilder.buildVideoShareIntent(ThumbPreviewFragment.this.getContext().getResources().getString(R.string.app_send), paths);
                  } else if(pictureCount > 0) {
                     shareIntent = ShareIntentBuilder.buildImageShareIntent(ThumbPreviewFragment.this.getContext().getResources().getString(R.string.app_send), paths);
                  }

                  // Request code 1 is matched in onActivityResult to clear pendingShare.
                  ThumbPreviewFragment.this.pendingShare = true;
                  ThumbPreviewFragment.this.startActivityForResult(shareIntent, 1);
                  NBSEventTraceEngine.onClickEventExit();
               }
            }
         }
      });
      // Both buttons start disabled because nothing is selected yet.
      this.shareButton.setEnabled(false);
      this.deleteButton.setEnabled(false);
      this.updateTitle();
      // The first query and the listener registration come after every view exists, since the
      // callbacks write to those views.
      this.initMediaQuery(bundle);
      this.setBackEnabled(false);
   }

   /**
    * Starts the query from the fragment arguments, then registers this fragment for media and
    * folder changes and sets the priority folders. onDestroy removes the media and folder-change
    * listeners added here.
    */
   void initMediaQuery(Bundle bundle) {
      Logger.d("ThumbPreviewUI", "initMedias");
      this.queryMedia(this.getArguments());
      MediaManager.getMediaQuery().addMediaChangedListener(this);
      MediaManager.getMediaQuery().setPriorityFolders(this.sourceTags);
      MediaManager.getMediaQuery().addFolderChangeListener(this);
      MediaManager.getMediaQuery().setOnFolderChangedListener(this);
   }

   void queryMedia(Bundle bundle) {
      // Both values default to 3 when absent, and the chosen source is kept in querySourceType.
      int querySource = bundle.getInt("query_source_type", 3);
      int queryType = bundle.getInt("query_media_type", 3);
      Logger.i("ThumbPreviewUI", "query souce: " + querySource + ", queryType: " + queryType);
      MediaManager.getMediaQuery().startQuery(querySource, queryType);
      this.querySourceType = querySource;
   }

   @Override
   protected void onFragmentVisible() {
      super.onFragmentVisible();
      Logger.d("ThumbPreviewUI", "on resume");
      // Cleared whenever the fragment becomes visible again.
      this.isInBackStack = false;
   }

   @Override
   protected void onFragmentInvisible(FuFragment fragment) {
      super.onFragmentInvisible(fragment);
      this.isInBackStack = true;
      // While another fragment covers this one, thumbnail loading is paused, its queued tasks are
      // dropped, and an open folder list is collapsed.
      MediaManager.getThumbLoader().pauseLoading();
      MediaManager.getThumbLoader().clearTasks();
      if(this.folderListView.isExpanded()) {
         this.folderListView.collapse();
      }
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      Logger.i("ThumbPreviewUI", "onDestroy");
      // Detaching the folder view pairs with attach in onContentCreated. The listeners are removed
      // before the query is released.
      this.folderListView.detach();
      MediaManager.getMediaQuery().removeMediaChangedListener(this);
      MediaManager.getMediaQuery().removeFolderChangeListener(this);
      MediaManager.getMediaQuery().release();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // The source is read back from the query, so the saved value matches any change made after
      // creation.
      this.querySourceType = MediaManager.getMediaQuery().getQuerySource();
      outState.putInt("save_state_query_source", this.querySourceType);
   }

   /**
    * In multi-select the title shows selection counts. Otherwise it shows the folder name, or a
    * generic all-media string when the name is empty.
    */
   void updateTitle() {
      if(this.isMultiSelectMode() && this.thumbAdapter != null) {
         String title = "";
         // For query type 3, type 1 counts as a picture and type 2 as a video, so 2 pictures and 1
         // video print both numbers. Type 1 prints the picture text, and any other type prints the
         // video text, both with the adapter's total count.
         if(MediaManager.getMediaQuery().getQueryMediaType() == 3) {
            int pictureCount = 0;
            int videoCount = 0;
            for(MediaModel.MediaItem item : this.thumbAdapter.getSelectedItems()) {
               pictureCount += item.getType() == 1?1:0;
               videoCount += item.getType() == 2?1:0;
            }

            title = this.getContext().getResources().getString(R.string.gallery_pic_or_video_selected, new Object[]{Integer.valueOf(pictureCount), Integer.valueOf(videoCount)});
         } else if(MediaManager.getMediaQuery().getQueryMediaType() == 1) {
            title = this.getContext().getResources().getString(R.string.gallery_pic_selected, new Object[]{Integer.valueOf(this.thumbAdapter.getSelectedCount())});
         } else {
            title = this.getContext().getResources().getString(R.string.gallery_video_selected, new Object[]{Integer.valueOf(this.thumbAdapter.getSelectedCount())});
         }

         this.titleText.setText(title);
      } else if(!StringUtils.isEmpty(this.folderName)) {
         this.titleText.setText(this.folderName);
      } else if(MediaManager.getMediaQuery().getQueryMediaType() == 3) {
         this.titleText.setText(R.string.gallery_all_pic_and_video);
      } else if(MediaManager.getMediaQuery().getQueryMediaType() == 1) {
         this.titleText.setText(R.string.gallery_all_pic);
      } else {
         this.titleText.setText(R.string.gallery_all_video);
      }

   }

   /**
    * Called with the album picked in the folder list; picking the folder already shown does
    * nothing. For a new folder it empties the grid and asks the query for that folder, whose items
    * come back through onQueryMediaFinished.
    */
   void onFolderChanged(MediaModel.Album album) {
      if(album != null) {
         // nullToEmpty lets a null folderName compare as an empty name.
         if(StringUtils.nullToEmpty(this.folderName).equals(album.name)) {
            Logger.w("ThumbPreviewUI", "want to reset folder, same folder, return");
         } else {
            Logger.d("ThumbPreviewUI", "reset folder[%s], path[%s]", new Object[]{album.name, album.getPath()});
            this.folderPath = album.getPath();
            this.folderName = album.name;
            this.folderType = album.getMediaItem().getType();
            if(StringUtils.isEmpty(this.folderPath)) {
               Logger.w("ThumbPreviewUI", "reset folder path failed");
               this.folderPath = this.folderName;
            }

            this.folderType = MediaManager.getMediaQuery().getQueryMediaType();
            // The grid is emptied before the new query, so old items do not mix with the new
            // folder's items.
            this.thumbAdapter.clear();
            this.thumbAdapter.notifyDataSetChanged();
            MediaManager.getMediaQuery().queryFolder(this.folderName);
         }
      }
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // handled starts true for the cases that consume the key and is replaced by the super result
      // otherwise.
      boolean handled = true;
      boolean superHandled = super.onKeyDown(keyCode, event);
      if(!superHandled) {
         // BACK is acted on only on the first press and not on auto-repeat. It first
         // collapses the folder list, then leaves multi-select, and otherwise returns false so the
         // default back handling runs.
         if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Result -2 is set on every first BACK press, whichever branch follows.
            this.setResult(-2);
            if(this.folderListView.isExpanded()) {
               this.folderListView.toggleExpanded();
               this.folderArrow.setImageResource(R.drawable.ic_up);
               this.headerText.setVisibility(View.VISIBLE);
            } else if(this.isMultiSelectMode()) {
               this.setMultiSelectMode(false);
            } else {
               handled = superHandled;
            }

            // In path mode each first BACK press is reported as a cancel, even one that only
            // collapses the list or leaves multi-select.
            if(this.getPathMode) {
               Map<String, String> params = new HashMap<>();
               params.put("action", "back键返回");
               StatisticsManager.peekInstance().reportTo("1202_album_import_select_preview", params, new ReportType[0]);
               reportImportAction(this.enterPage, "cancel");
            }

            return handled;
         }

         // MENU toggles the folder list and always counts as handled.
         if(keyCode == KeyEvent.KEYCODE_MENU) {
            this.folderListView.toggleExpanded();
            return handled;
         }

         // Keys other than BACK and MENU reach here, and path mode reports them as a cancel too.
         if(this.getPathMode) {
            Map<String, String> params = new HashMap<>();
            params.put("action", "Home返回");
            StatisticsManager.peekInstance().reportTo("1202_album_import_select_preview", params, new ReportType[0]);
            reportImportAction(this.enterPage, "cancel");
         }
      }

      // Returns the super result, which is false whenever control reaches here through the block
      // above.
      handled = superHandled;
      return handled;
   }

   @Override
   public void onQueryMediaFinished(final String folderName, final ArrayList<MediaModel.MediaItem> items) {
      Logger.d("ThumbPreviewUI", new StringBuilder().append("onQueryMediaFinished count: ").append(items == null?0:items.size()).toString());
      // Import mode drops GIFs from the list in place before anything is shown.
      if(this.isImportMode()) {
         removeGifs(items);
      }

      // Only the first result renames the title. Later results, such as folder switches, keep the
      // name set in onFolderChanged.
      if(this.firstQuery) {
         this.firstQuery = false;
         MediaManager.getThumbLoader().post(new Runnable() {
            public void run() {
               ThumbPreviewFragment.this.folderName = folderName;
               ThumbPreviewFragment.this.updateTitle();
            }
         });
      }

      // Inside a runnable posted through the thumb loader, the folder list marks the result's
      // folder as selected, then the items are added and the empty view updated.
      if(this.thumbAdapter != null) {
         MediaManager.getThumbLoader().post(new Runnable() {
            public void run() {
               if(ThumbPreviewFragment.this.folderListView.getAdaptor() != null) {
                  ThumbPreviewFragment.this.folderListView.getAdaptor().setSelectedFolder(folderName);
               }

               ThumbPreviewFragment.this.thumbAdapter.addItems(items);
               ThumbPreviewFragment.this.thumbAdapter.notifyDataSetChanged();
               // The empty view is shown only when the adapter holds no items after this add.
               ThumbPreviewFragment.this.noThumbContainer.setVisibility(ThumbPreviewFragment.this.thumbAdapter.getItemCount() > 0?View.GONE:View.VISIBLE);
            }
         });
      } else {
         // With no adapter, the empty view is shown at once.
         this.noThumbContainer.setVisibility(View.VISIBLE);
      }

   }

   @Override
   public void onResume() {
      super.onResume();
      // When the folder list is closed and multi-select is off, the header and up arrow are
      // restored; the grid is then rebound.
      if(!this.folderListView.isExpanded() && !this.isMultiSelectMode()) {
         this.folderArrow.setImageResource(R.drawable.ic_up);
         this.headerText.setVisibility(View.VISIBLE);
      }

      if(this.thumbAdapter != null) {
         this.thumbAdapter.notifyDataSetChanged();
      }

   }

   /**
    * Entering multi-select swaps the header for the cancel text and select-all view and stops the
    * folder button. Outside import mode it also shows share and the footer and resets the
    * select-all view to state 0. Leaving reverses this and always hides share and the footer.
    */
   private void setMultiSelectMode(boolean multiSelect) {
      boolean enabled = true;
      if(multiSelect) {
         this.headerText.setVisibility(View.GONE);
         this.headerCancelText.setVisibility(View.VISIBLE);
         this.selectAllView.setVisibility(View.VISIBLE);
         this.folderArrow.setVisibility(View.GONE);
         this.folderButton.setClickable(false);
         if(!this.isImportMode()) {
            this.selectAllView.setState(0);
            this.shareButton.setVisibility(View.VISIBLE);
            this.thumbFooterAnimator.show(true);
         }
      } else {
         this.headerText.setVisibility(View.VISIBLE);
         this.headerCancelText.setVisibility(View.GONE);
         this.selectAllView.setVisibility(View.GONE);
         this.shareButton.setVisibility(View.GONE);
         this.folderArrow.setVisibility(View.VISIBLE);
         this.folderButton.setClickable(true);
         this.folderButton.setClickable(true);
         this.thumbFooterAnimator.hide(true);
      }

      this.thumbAdapter.setSelectionMode(multiSelect);
      ImageView share = this.shareButton;
      boolean shareEnabled;
      // Share is enabled only if the adapter reports a selection after the mode switch; the delete
      // button is not touched here.
      if(this.thumbAdapter.getSelectedCount() > 0) {
         shareEnabled = enabled;
      } else {
         shareEnabled = false;
      }

      share.setEnabled(shareEnabled);
      // The flag is stored before updateTitle, which reads it to choose a count title or the
      // folder name.
      this.isMultiSelectMode = multiSelect;
      this.updateTitle();
   }

   private boolean isMultiSelectMode() {
      return this.isMultiSelectMode;
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Only the share request code 1 is handled here; any other code goes to the superclass.
      if(requestCode == 1) {
         this.pendingShare = false;
      } else {
         super.onActivityResult(requestCode, resultCode, data);
      }

   }

   /**
    * Deletes each selected item through the media query under the current folder name, then
    * removes them all from the adapter in one call.
    */
   private void deleteSelected() {
      if(this.thumbAdapter != null) {
         ArrayList<MediaModel.MediaItem> selectedItems = this.thumbAdapter.getSelectedItems();
         if(selectedItems != null) {
            Iterator<MediaModel.MediaItem> iterator = selectedItems.iterator();

            while(iterator.hasNext()) {
               MediaModel.MediaItem item = iterator.next();
               MediaManager.getMediaQuery().deleteMedia(this.folderName, item);
            }
         }

         this.thumbAdapter.removeItems(selectedItems);
         this.shareButton.setEnabled(false);
         this.deleteButton.setEnabled(false);
         this.updateTitle();
         // The empty view follows the remaining count. When no items remain, multi-select is left
         // as well.
         this.noThumbContainer.setVisibility(this.thumbAdapter.getItemCount() > 0?View.GONE:View.VISIBLE);
         if(this.thumbAdapter.getItemCount() <= 0) {
            this.setMultiSelectMode(false);
         }

      }
   }

   @Override
   public void onMediaRemoved(String folder, final MediaModel.MediaItem item) {
      // Runs through the thumb loader; if the adapter no longer holds the item, nothing changes.
      MediaManager.getThumbLoader().post(new Runnable() {
         public void run() {
            if(item != null && ThumbPreviewFragment.this.thumbAdapter != null) {
               ArrayList<MediaModel.MediaItem> items = ThumbPreviewFragment.this.thumbAdapter.getItems();
               if(items != null && items.contains(item)) {
                  items.remove(item);
                  // The changed list is set back on the adapter and the whole grid is rebound.
                  ThumbPreviewFragment.this.thumbAdapter.setItems(items);
                  ThumbPreviewFragment.this.thumbAdapter.notifyDataSetChanged();
                  ThumbPreviewFragment.this.noThumbContainer.setVisibility(ThumbPreviewFragment.this.thumbAdapter.getItemCount() > 0?View.GONE:View.VISIBLE);
               }
            }

         }
      });
   }

   @Override
   public void onStop() {
      super.onStop();
      // A share still pending when the fragment stops ends multi-select, so the plain grid shows
      // on return.
      if(this.pendingShare) {
         this.pendingShare = false;
         if(this.isMultiSelectMode()) {
            this.setMultiSelectMode(false);
         }
      }

   }

   /**
    * Handles taps and long presses on grid cells. A tap checks multi-select first, then path mode,
    * then crop mode, with import mode deciding the final path-mode step.
    */
   ThumbPreviewAdapter.ItemActionListener itemActionListener = new ThumbPreviewAdapter.ItemActionListener() {
      public void onItemClick(int index, View view) {
         // In multi-select, a tap only toggles the item.
         if(ThumbPreviewFragment.this.isMultiSelectMode() && ThumbPreviewFragment.this.thumbAdapter != null) {
            ThumbPreviewFragment.this.thumbAdapter.toggleSelection(index, view);
         } else if(index < ThumbPreviewFragment.this.thumbAdapter.getItems().size()) {
            MediaModel.MediaItem item = ThumbPreviewFragment.this.thumbAdapter.getItems().get(index);
            if(item != null) {
               // Path mode checks the file before picking it: the extension first, then duration
               // and frame size for videos.
               if(ThumbPreviewFragment.this.getPathMode) {
                  // Only mp4 and jpg files can be picked, plus png in import mode
                  boolean unsupported = false;
                  boolean notMp4OrJpg = unsupported;
                  if(!item.getPath().toLowerCase().endsWith(".mp4")) {
                     if(item.getPath().toLowerCase().endsWith(".jpg")) {
                        notMp4OrJpg = unsupported;
                     } else {
                        notMp4OrJpg = true;
                     }
                  }

                  unsupported = notMp4OrJpg;
                  if(ThumbPreviewFragment.this.isImportMode()) {
                     if(notMp4OrJpg && !item.getPath().toLowerCase().endsWith(".png")) {
                        unsupported = true;
                     } else {
                        unsupported = false;
                     }
                  }

                  if(unsupported) {
                     ThumbPreviewFragment.this.showTipsRes(R.string.gallery_format_limit);
                     return;
                  }

                  // If reading a video's metadata throws, the catch below logs it and the pick
                  // goes ahead without the select_video report.
                  if(item.isVideo()) {
                     try {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(item.getPath());
                        // The duration comes back in milliseconds, so the checks
                        // below divide by 1000. A 900 ms clip gives 0.9 s and fails the one-second
                        // minimum; 1,800,000 ms (30 min) still passes the upper limit.
                        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                        String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                        retriever.release();
                        float durationMs = Float.valueOf(duration).floatValue();
                        float videoWidth = StringUtils.parseInt(width);
                        float videoHeight = StringUtils.parseInt(height);
                        // Reject clips shorter than 1 s, with too large frames, or longer than 30 min
                        if(durationMs / 1000.0F < 1.0F) {
                           ThumbPreviewFragment.this.showTipsRes(R.string.gallery_video_duration_limit);
                           return;
                        }

                        // The frame check multiplies width, height and 4: 1920x1080 gives
                        // 8,294,400, which is under 10,485,760 and passes, while 2560x1440 gives
                        // 14,745,600 and is rejected.
                        if(videoWidth * videoHeight * 4.0F > 1.048576E7F) {
                           ThumbPreviewFragment.this.showTipsRes(R.string.gallery_video_frame_limit);
                           return;
                        }

                        if(durationMs / 1000.0F > 1800.0F) {
                           ThumbPreviewFragment.this.showTipsRes(R.string.gallery_video_time_limit);
                           return;
                        }
                        ThumbPreviewFragment.reportImportAction(ThumbPreviewFragment.this.enterPage, "select_video");
                     } catch (Exception e) {
                        Logger.d("ThumbPreviewUI", e.getMessage());
                     }
                  }

                  Map<String, String> params = new HashMap<>();
                  params.put("action", "选择内容");
                  StatisticsManager.peekInstance().reportTo("1202_album_import_select_preview", params, new ReportType[0]);

                  if(!item.isVideo()) {
                     reportImportAction(ThumbPreviewFragment.this.enterPage, "select_picture");
                  }

                  // Import mode turns the tap into a single selection, entering multi-select first
                  // so the send view can return it. Otherwise the file path goes straight to the
                  // decorate activity.
                  if(ThumbPreviewFragment.this.isImportMode()) {
                     // The pick is dropped when there is no adapter or selection is turned off.
                     if(ThumbPreviewFragment.this.thumbAdapter == null || !ThumbPreviewFragment.this.isSelectable()) {
                        return;
                     }

                     if(!ThumbPreviewFragment.this.isMultiSelectMode()) {
                        ThumbPreviewFragment.this.setMultiSelectMode(true);
                     }

                     ThumbPreviewFragment.this.thumbAdapter.toggleSelection(index, view);
                  } else {
                     Intent intent = new Intent();
                     intent.setClassName("com.lemon.faceuoversea", "com.lemon.faceu.albumimport.ActivityDecorateGalleryBase");
                     intent.putExtra("file_path", item.getPath());
                     ThumbPreviewFragment.this.startActivity(intent);
                  }
               } else {
                  // Outside path mode, a tap opens a child fragment. Crop mode passes the tapped
                  // image path with the biz type (default 1) and the save folder; otherwise the
                  // full-screen preview gets every item, the album name and the tapped index.
                  Bundle arguments = ThumbPreviewFragment.this.getArguments();
                  Bundle args = new Bundle();
                  FuFragment fragment;
                  if(ThumbPreviewFragment.this.cropMode) {
                     int bizType = arguments.getInt("query_biz_type", 1);
                     String saveFolder = arguments.getString("crop_save_folder", PathConfig.volatileCachePath);
                     args.putInt("query_biz_type", bizType);
                     args.putString("crop_save_folder", saveFolder);
                     args.putString("crop_image_path", item.getPath());
                     fragment = new CropAvatarFragment();
                  } else {
                     args.putParcelableArrayList("media_item_parcel", ThumbPreviewFragment.this.thumbAdapter.getItems());
                     BigPicPreviewFragment preview = new BigPicPreviewFragment();
                     args.putString("media_album_name", ThumbPreviewFragment.this.folderName);
                     args.putInt("media_item_position", index);
                     fragment = preview;
                  }

                  // Both fragments use the same slide animations for push and pop.
                  args.putInt("fragment_transit_anim_enter", R.anim.fragment_left_in);
                  args.putInt("fragment_transit_anim_exit", R.anim.fragment_right_out);
                  args.putInt("fragment_transit_anim_pop_enter", R.anim.fragment_left_in);
                  args.putInt("fragment_transit_anim_pop_exit", R.anim.fragment_right_out);
                  fragment.setArguments(args);
                  ThumbPreviewFragment.this.startChildFragment(fragment);
               }
            }
         }

      }

      // A long press starts multi-select with the pressed item selected, and vibrates for 100 ms.
      // It works only outside import mode and only while selection is allowed.
      public void onItemLongClick(int position, View view) {
         if(!ThumbPreviewFragment.this.isImportMode()) {
            if(ThumbPreviewFragment.this.thumbAdapter != null && ThumbPreviewFragment.this.isSelectable()) {
               StatisticsManager.peekInstance().reportTo("long_pressed_gallery_thumb");
               CommonUtils.vibrate(ThumbPreviewFragment.this.getActivity(), 100L);
               if(!ThumbPreviewFragment.this.isMultiSelectMode()) {
                  ThumbPreviewFragment.this.setMultiSelectMode(true);
               }
               ThumbPreviewFragment.this.thumbAdapter.selectItem(position, view);
            }
         }
      }
   };
   /**
    * Links the folder list to this fragment: a chosen album goes to onFolderChanged, and showing
    * or hiding the list swaps the arrow and header.
    */
   MediaFolderListView.FolderSelectListener folderSelectListener = new MediaFolderListView.FolderSelectListener() {
      public void onFolderSelected(MediaModel.Album album) {
         ThumbPreviewFragment.this.onFolderChanged(album);
      }

      public void setInAnimation(boolean shown) {
         ThumbPreviewFragment.this.updateTitle();
         if(shown) {
            ThumbPreviewFragment.this.headerText.setVisibility(View.GONE);
            ThumbPreviewFragment.this.folderArrow.setImageResource(R.drawable.ic_down);
         } else {
            ThumbPreviewFragment.this.folderArrow.setImageResource(R.drawable.ic_up);
            ThumbPreviewFragment.this.headerText.setVisibility(View.VISIBLE);
         }

      }

      public void onListAnimationStart(boolean shown) {
      }

      // After the list finishes hiding, the grid is rebound.
      public void onListAnimationEnd(boolean shown) {
         if(ThumbPreviewFragment.this.thumbAdapter != null && !shown) {
            ThumbPreviewFragment.this.thumbAdapter.notifyDataSetChanged();
         }

      }
   };
   /**
    * Leaves multi-select before toggling the folder list, so the list does not open over a
    * selection.
    */
   View.OnClickListener folderClickListener = new View.OnClickListener() {
      public void onClick(View view) {
         NBSEventTraceEngine.onClickEventEnter(view, this);
         ThumbPreviewFragment.this.setMultiSelectMode(false);
         // A true result from toggleExpanded is treated as opened: the import action is reported,
         // folders are refreshed and the header is hidden.
         if(ThumbPreviewFragment.this.folderListView.toggleExpanded()) {
            ThumbPreviewFragment.reportImportAction(ThumbPreviewFragment.this.enterPage, "select_album");
            MediaManager.getInstance().refreshFolders();
            ThumbPreviewFragment.this.headerText.setVisibility(View.GONE);
            ThumbPreviewFragment.this.folderArrow.setImageResource(R.drawable.ic_down);
         } else {
            ThumbPreviewFragment.this.headerText.setVisibility(View.VISIBLE);
            ThumbPreviewFragment.this.folderArrow.setImageResource(R.drawable.ic_up);
         }

         if(ThumbPreviewFragment.this.getPathMode) {
            // showSelectHint limits this report to the first click in this fragment instance.
            if(ThumbPreviewFragment.this.showSelectHint) {
               ThumbPreviewFragment.this.showSelectHint = false;
               Map<String, String> params = new HashMap<>();
               params.put("action", "选择其他相册");
               StatisticsManager.peekInstance().reportTo("1202_album_import_select_preview", params, new ReportType[0]);
            }
         }

         NBSEventTraceEngine.onClickEventExit();
      }
   };

   public boolean isSelectable() {
      return this.selectable;
   }

   public void setSelectable(boolean selectable) {
      this.selectable = selectable;
   }

   /**
    * Reports only when enterPage equals the import-gallery page key; an empty or different value
    * sends nothing. The report goes to two report types.
    */
   public static void reportImportAction(String enterPage, String action) {
      if(!TextUtils.isEmpty(enterPage) && TextUtils.equals(enterPage, "photo_album_import_enter_gallery_page")) {
         HashMap<String, String> params = new HashMap<>();
         params.put("click", action);
         StatisticsManager.peekInstance().reportTo("click_import_album_action_option", params, new ReportType[]{ReportType.FACEU, ReportType.TOUTIAO});
      }

   }

   /**
    * True only when queryBizType is 2, which is also the default when the argument is missing.
    */
   private boolean isImportMode() {
      boolean importMode = true;
      if(this.queryBizType != 2) {
         importMode = false;
      }

      return importMode;
   }

   /**
    * Collects GIF entries first and removes them after the loop, because removing inside the index
    * loop would skip the item that follows. Matching ignores case, so [a.jpg, b.GIF, c.mp4]
    * becomes [a.jpg, c.mp4]. The caller's list is changed in place.
    */
   public static void removeGifs(ArrayList<MediaModel.MediaItem> items) {
      ArrayList<MediaModel.MediaItem> gifs = new ArrayList<>();

      for(int i = 0; i < items.size(); ++i) {
         MediaModel.MediaItem item = items.get(i);
         if(item.getPath().toLowerCase().endsWith(".gif")) {
            gifs.add(item);
         }
      }

      items.removeAll(gifs);
   }

   /**
    * Implemented by the host activity and called when the header is tapped to leave the preview.
    */
   public interface PreviewExitListener {
      void onPreviewExit();
   }
}
