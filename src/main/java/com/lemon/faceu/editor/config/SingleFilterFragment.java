/*
 * Edits the ordered list of sticker filters in one effect's FilterConfig, together with a few
 * effect-wide settings. bindConfig stores the name and config and, once the views exist, refreshes
 * the header widgets and the RecyclerView; every change to the list ends by calling it. Tapping a
 * row opens a child editor on that same FilterItem, and the edited copy returns through
 * onFilterUpdated, which swaps it in at the original's index. The add button opens a menu whose
 * choice comes back in onFragmentResult under request code 1. The filter marked for editing is
 * tracked by name in the static FeatureConfig.editingFilterName, which all rows compare against.
 */
package com.lemon.faceu.editor.config;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lemon.faceu.editor.ResourceIds;
import com.lemon.faceu.openglfilter.config.FeatureConfig;
import com.lemon.faceu.openglfilter.gpuimage.sticker.AnimatedFilter;
import com.lemon.faceu.openglfilter.gpuimage.sticker.FilterConfig;
import com.lemon.faceu.openglfilter.gpuimage.sticker.FilterItem;
import com.lemon.faceu.openglfilter.gpuimage.sticker.FullScreenFilter;
import com.lemon.faceu.openglfilter.gpuimage.sticker.PointFilter;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.uimodule.base.FullScreenFragment;
import com.lemon.faceu.uimodule.widget.ConfirmDialog;
import com.lemon.faceu.uimodule.widget.MenuDialog;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SingleFilterFragment extends FullScreenFragment implements ArrayStringCodec.GpuEffectPairCallback {

	/**
	 * Assigned in onAttach; the option-menu icon calls its onComplete.
	 */
	ArrayStringCodec.CompletionCallback menuHost;
	
	RecyclerView filterList;
	String effectName;
	/**
	 * Set through bindConfig, possibly before the view exists; every handler and the adapter
	 * dereference it, so it must be bound before the screen is shown.
	 */
	FilterConfig config;
	
	/**
	 * Null until onContentCreated, so bindConfig treats it as the sign that the widgets exist.
	 */
	FilterAdapter adapter;
	
	EditText etMaxFaceCount;
	EditText etTriggerTips;
	RadioGroup rgAudioLooping;
	EditText etAudioName;
	TextView tvEffectName;


	@Override
	protected int getContentLayoutId() {
		return ResourceIds.LayoutRes.layout_dynamic_data;
	}

	@Override
	protected void onContentCreated(View rootView, Bundle savedInstanceState) {
		setFullScreen(false);

		filterList = (RecyclerView) rootView.findViewById(ResourceIds.ViewIdRes.rv_multi_section_list);
		filterList.setLayoutManager(new LinearLayoutManager(getActivity()));

		adapter = new FilterAdapter();
		filterList.setAdapter(adapter);
		
		tvEffectName = (TextView) rootView.findViewById(ResourceIds.ViewIdRes.tv_effect_name);
		// The title is set only here, so later bindConfig calls with another name do not change
		// it.
		tvEffectName.setText(effectName);
		
		etMaxFaceCount = (EditText) rootView.findViewById(ResourceIds.ViewIdRes.et_max_face_count);
		etTriggerTips = (EditText) rootView.findViewById(ResourceIds.ViewIdRes.et_trigger_tips);
		etAudioName = (EditText) rootView.findViewById(ResourceIds.ViewIdRes.et_audio_name);
		rgAudioLooping = (RadioGroup) rootView.findViewById(ResourceIds.ViewIdRes.rg_audio_looping);

		rootView.findViewById(ResourceIds.ViewIdRes.rl_add_filter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				NBSEventTraceEngine.onClickEventEnter(view, this);

				MenuDialog menu = new MenuDialog();
				// Item ids 0 to 3 match the cases of the switch in onFragmentResult.
				menu.addItem(0, "添加对点动态贴纸");
				menu.addItem(1, "添加全屏动态贴纸");
				menu.addItem(2, "扫描新增的贴纸");
				menu.addItem(3, "添加全屏动态贴纸-Relative");
				menu.setNegativeButton(getString(ResourceIds.StringRes.str_cancel), true, -15611235);
				// Request code 1 is the one onFragmentResult checks before reading the menu
				// choice.
				startFragmentForResult(1, menu.build());
				NBSEventTraceEngine.onClickEventExit();
			}
		});
		
		ImageView ivOptionMenu = (ImageView) rootView.findViewById(ResourceIds.ViewIdRes.iv_option_menu);
		ivOptionMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSEventTraceEngine.onClickEventEnter(v, this);
				menuHost.onComplete();
				NBSEventTraceEngine.onClickEventExit();
			}
		});
		
		bindConfig(effectName, config);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The hosting activity must implement CompletionCallback, otherwise this cast throws
		// ClassCastException on attach.
		menuHost = (ArrayStringCodec.CompletionCallback) activity;
	}

	@Override
	public void onFilterUpdated(FilterItem old, FilterItem fi) {
		// The child editor passes back the very instance it was given, so it is normally found; if
		// that item was removed meanwhile, or old is null, indexOf gives -1, a toast is shown and
		// the list stays as it was.
		int pos = config.items.indexOf(old);
		if (-1 == pos) {
			Toast.makeText(getActivity(), ResourceIds.StringRes.str_save_failed, Toast.LENGTH_SHORT).show();
		} else {
			config.items.set(pos, fi);
		}
		bindConfig(effectName, config);
	}

	@Override
	public void onFragmentResult(int requestCode, int resultCode, Bundle requestData, Bundle resultData) {

		if (1 == requestCode && Activity.RESULT_OK == resultCode) {

			// Holds the id of the chosen menu item; an id outside 0 to 3 does nothing.
			int nChoice = resultData.getInt("menufragment:result");
			switch(nChoice) {
			case 0:
				addPointFilter();
				break;
				
			case 1:
				addFullScreenFilter();
				break;
				
			case 2:
				importFilters();
				break;

			case 3:
				addAnimatedFilter();
				break;

			default:
				break;
			}
		}

		// Runs for every request, whether or not it was handled above.
		super.onFragmentResult(requestCode, resultCode, requestData, resultData);
	}

	/**
	 * Adds a one-frame point sticker with fixed defaults, including a single alignment index and a
	 * scale range; the name comes from the current time in milliseconds.
	 */
	void addPointFilter() {
		PointFilter filter = new PointFilter();
		filter.maxFaceCount = 5;
		filter.width = 1;
		filter.height = 1;
		filter.frameCount = 1;
		filter.name = "f" + System.currentTimeMillis();
		filter.frameDuration = 50;
		filter.triggerType = 2;
		filter.audioLooping = true;
		filter.showUntilFinish = true;
		filter.audioName = "";
		filter.audioAlign = false;
		filter.alignIndices = new int[]{43};
		filter.alignX = 5;
		filter.alignY = 5;
		filter.scaleWidth = 200;
		filter.scaleStartIndex = 0;
		filter.scaleEndIndex = 32;
		config.items.add(filter);
		bindConfig(effectName, config);
	}

	void addFullScreenFilter() {
		FullScreenFilter filter = new FullScreenFilter();
		filter.maxFaceCount = 5;
		filter.width = 1;
		filter.height = 1;
		filter.frameCount = 10;
		filter.name = "f" + System.currentTimeMillis();
		filter.frameDuration = 50;
		filter.triggerType = 2;
		filter.audioLooping = true;
		filter.showUntilFinish = true;
		filter.audioName = "";
		filter.audioAlign = false;
		filter.alignScreenTop = true;
		config.items.add(filter);
		bindConfig(effectName, config);
	}

	/**
	 * Shown as a full-screen row in the list and opened in DsvConfigFragment like any item that is
	 * not a PointFilter.
	 */
	void addAnimatedFilter() {
		AnimatedFilter filter = new AnimatedFilter();
		filter.maxFaceCount = 5;
		filter.width = 1;
		filter.height = 1;
		filter.frameCount = 10;
		filter.name = "f" + System.currentTimeMillis();
		filter.frameDuration = 50;
		filter.triggerType = 2;
		filter.audioLooping = true;
		filter.showUntilFinish = true;
		filter.audioName = "";
		filter.audioAlign = false;
		filter.alignType = 4;
		filter.followType = 1;
		filter.anchorX = 0.5f;
		filter.anchorY = 0.5f;
		filter.relativeItems = new ArrayList<>();
		config.items.add(filter);
		bindConfig(effectName, config);
	}

	void importFilters() {
		FilterConfig fc = null;
		try {
			// Any exception from scanning shows a toast and leaves the list untouched.
			fc = FilterScanner.scan(effectName);
		} catch (Exception e) {
			Toast.makeText(getActivity(), "扫描失败！", Toast.LENGTH_SHORT).show();
			return;
		}

		// Merges by name: scanned items are appended in scan order only when no current item has
		// the same name, so existing items keep their place and content. For example, {a, b}
		// merged with a scan of {b, c} gives {a, b, c}.
		Set<String> names = new HashSet<String>();
		for (FilterItem fi : config.items) {
			names.add(fi.name);
		}

		for (FilterItem fi : fc.items) {
			if (!names.contains(fi.name)) {
				config.items.add(fi);
			}
		}

		bindConfig(effectName, config);
	}

	// ignores check changes made while the adapter binds rows
	boolean suppressCheckEvents = false;

	/**
	 * Because every list change comes through here, the header fields are reset to config's
	 * values, and text typed there but not yet read by readConfig is replaced.
	 */
	public void bindConfig(String effectName, FilterConfig config) {
		this.effectName = effectName;
		this.config = config;

		if (null != adapter) {
			etMaxFaceCount.setText(String.valueOf(config.maxFaceCount));
			etTriggerTips.setText(config.triggerTips);
			etAudioName.setText(config.extraUri);
			
			if (config.cycle) {
				rgAudioLooping.check(ResourceIds.ViewIdRes.rb_audio_looping_true);
			} else {
				rgAudioLooping.check(ResourceIds.ViewIdRes.rb_audio_looping_false);
			}
			
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Writes the header widgets into the same config instance it returns, so callers and this
	 * fragment share one object.
	 */
	public FilterConfig readConfig() {
		config.maxFaceCount = StringUtils.parseInt(etMaxFaceCount.getText().toString());
		config.triggerTips = etTriggerTips.getText().toString().trim();
		config.extraUri = etAudioName.getText().toString().trim();
		config.cycle = rgAudioLooping.getCheckedRadioButtonId() == ResourceIds.ViewIdRes.rb_audio_looping_true;
		
		return config;
	}

	View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			NBSEventTraceEngine.onClickEventEnter(view, this);
			// The position tag is set in onBindViewHolder, so it is the list index at the last
			// bind.
			int pos = (int) view.getTag(ResourceIds.ViewIdRes.viewposition);
			FilterItem fi = config.items.get(pos);

			if (fi instanceof PointFilter) {
				PointFilterFragment fragment = new PointFilterFragment();
				// The child edits the same instance that sits in config.items and hands it back as
				// the old value to onFilterUpdated.
				fragment.bindPointFilter((PointFilter) fi);
				startChildFragment(fragment);
			} else {
				DsvConfigFragment fragment = new DsvConfigFragment();
				fragment.bindFilter((FullScreenFilter) fi);
				startChildFragment(fragment);
			}
			NBSEventTraceEngine.onClickEventExit();
		}
	};

	class FilterDeleteListener implements DialogInterface.OnClickListener {

		/**
		 * Captured when the long press happens; on confirm, the item at that index is removed.
		 */
		int position;
		public FilterDeleteListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(DialogInterface dialogInterface, int i) {
			config.items.remove(position);
			bindConfig(effectName, config);
			dialogInterface.dismiss();
		}
	}
	
	View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View view) {
			int pos = (int) view.getTag(ResourceIds.ViewIdRes.viewposition);
			ConfirmDialog cd = new ConfirmDialog(getActivity());
			cd.setContent("是否删除？");
			cd.setConfirmText(getString(ResourceIds.StringRes.str_ok));
			cd.setCancelText(getString(ResourceIds.StringRes.str_cancel));
			cd.setConfirmListener(new FilterDeleteListener(pos));
			cd.setCanceledOnTouchOutside(true);
			cd.setCancelListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
				}
			});
			cd.show();
			// Returning true consumes the long press, so the row's click handler does not also
			// open the editor.
			return true;
		}
	};
	
	View.OnClickListener upClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			NBSEventTraceEngine.onClickEventEnter(view, this);
			int pos = (int) view.getTag(ResourceIds.ViewIdRes.viewposition);
			// Swaps the item with the one above it; for example, at pos 2, items 1 and 2 trade
			// places. The top row stays where it is, but the list is still rebound.
			if (pos != 0) {
				FilterItem temp = config.items.get(pos - 1);
				config.items.set(pos - 1, config.items.get(pos));
				config.items.set(pos, temp);
			}
			
			bindConfig(effectName, config);
			NBSEventTraceEngine.onClickEventExit();
		}
	};
	
	View.OnClickListener downClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			NBSEventTraceEngine.onClickEventEnter(view, this);
			int pos = (int) view.getTag(ResourceIds.ViewIdRes.viewposition);
			
			// The last row cannot move down, so only the rebind happens.
			if (pos + 1 < config.items.size()) {
				FilterItem temp = config.items.get(pos);
				config.items.set(pos, config.items.get(pos + 1));
				config.items.set(pos + 1, temp);
			}
			
			bindConfig(effectName, config);
			NBSEventTraceEngine.onClickEventExit();
		}
	};

	CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
			if (suppressCheckEvents) return;

			int pos = (int) compoundButton.getTag(ResourceIds.ViewIdRes.viewposition);

			FilterItem fi = config.items.get(pos);
			// An item without a name cannot be marked; returning here also skips the refresh.
			if (StringUtils.isEmpty(fi.name)) {
				return;
			}

			// toggles the mark: a marked filter is unmarked, any other becomes the marked one
			if (fi.name.equals(FeatureConfig.editingFilterName)) {
				FeatureConfig.setEditingFilterName(null);
			} else {
				FeatureConfig.setEditingFilterName(fi.name);
			}

			// A full refresh is needed so that the row previously marked loses its tick, which
			// keeps at most one row checked.
			adapter.notifyDataSetChanged();
		}
	};

	static class FilterViewHolder extends RecyclerView.ViewHolder {

		public TextView tvFilterName;
		public TextView tvFilterType;
		public TextView tvUpward;
		public TextView tvDownward;
		public CheckBox filterCheck;

		public FilterViewHolder(View itemView) {
			super(itemView);
			tvFilterName = (TextView) itemView.findViewById(ResourceIds.ViewIdRes.tv_filter_name);
			tvFilterType = (TextView) itemView.findViewById(ResourceIds.ViewIdRes.tv_filter_type);
			tvUpward = (TextView) itemView.findViewById(ResourceIds.ViewIdRes.tv_upward);
			tvDownward = (TextView) itemView.findViewById(ResourceIds.ViewIdRes.tv_downward);
			filterCheck = (CheckBox) itemView.findViewById(ResourceIds.ViewIdRes.cb_edit_filter_mark);
		}

		public void bindText(String name, String type) {
			tvFilterName.setText(name);
			tvFilterType.setText(type);
		}
	}


	class FilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		/**
		 * Created along with the adapter in onContentCreated, when getActivity is available.
		 */
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = inflater.inflate(ResourceIds.LayoutRes.layout_dynamic_sticker_config_filter_item, parent, false);
			return new FilterViewHolder(view);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// Both the row and its arrow buttons carry the position tag that the shared listeners
			// read.
			holder.itemView.setTag(ResourceIds.ViewIdRes.viewposition, position);

			FilterViewHolder fvHolder = (FilterViewHolder) holder;
			FilterItem fi = config.items.get(position);
			if (fi instanceof PointFilter) {
				fvHolder.bindText(fi.name, "对点");
			} else {
				fvHolder.bindText(fi.name, "全屏");
			}

			holder.itemView.setOnClickListener(itemClickListener);
			holder.itemView.setOnLongClickListener(itemLongClickListener);

			// Odd rows get a grey background and even rows white.
			if (position % 2 == 1) {
				holder.itemView.setBackgroundColor(0xffEEEEEE);
			} else {
				holder.itemView.setBackgroundColor(0xffFFFFFF);
			}

			fvHolder.tvUpward.setOnClickListener(upClickListener);
			fvHolder.tvUpward.setTag(ResourceIds.ViewIdRes.viewposition, position);

			fvHolder.tvDownward.setOnClickListener(downClickListener);
			fvHolder.tvDownward.setTag(ResourceIds.ViewIdRes.viewposition, position);

			fvHolder.filterCheck.setTag(ResourceIds.ViewIdRes.viewposition, position);
			// Recycled holders keep their listener, so the checked state below is set with events
			// suppressed, keeping a rebind from toggling the mark.
			fvHolder.filterCheck.setOnCheckedChangeListener(checkListener);
			boolean bChecked = fi.name.equals(FeatureConfig.editingFilterName);
			suppressCheckEvents = true;
			fvHolder.filterCheck.setChecked(bChecked);
			suppressCheckEvents = false;
		}

		@Override
		public int getItemCount() {
			return config.items.size();
		}
	}
}
