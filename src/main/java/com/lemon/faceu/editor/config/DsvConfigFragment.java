/*
 * Edits one full-screen sticker filter in a form and hands the edited copy back to whatever parent
 * fragment hosts it. bindFilter may be called before or after the view exists: it always stores
 * the filter, and it fills the widgets only once onContentCreated has set rootView, which then
 * replays the stored filter. When the screen closes, finishFragment runs submitFilter, which reads
 * every widget into a new FullScreenFilter. It then calls the parent's onFilterUpdated with the
 * original object and the new one, so the receiver can locate and replace the original.
 */
package com.lemon.faceu.editor.config;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.lemon.faceu.editor.ResourceIds;
import com.lemon.faceu.openglfilter.gpuimage.sticker.FullScreenFilter;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.uimodule.base.FullScreenFragment;

public class DsvConfigFragment extends FullScreenFragment {
	/**
	 * Assigned in onAttach; submitFilter skips the callback while this is null.
	 */
	ArrayStringCodec.GpuEffectPairCallback listener;
	
	EditText etName;
	EditText etWidth;
	EditText etHeight;
	EditText etFrameCount;
	EditText etFrameDuration;
	RadioGroup rgTriggerType;
	RadioGroup rgAudioLooping;
	RadioGroup rgShowUtilFinish;
	EditText etAudioName;
	RadioGroup rgAudioAlign;
	RadioGroup rgScreenPos;
	
	/**
	 * The filter being edited, passed back unchanged as the first argument of onFilterUpdated; it
	 * stays null if bindFilter was never called.
	 */
	FullScreenFilter filterData = null;
	
	/**
	 * Null until onContentCreated; bindFilter uses it to tell whether the widgets exist yet.
	 */
	View rootView;
	
	@Override
	protected int getContentLayoutId() {
		return ResourceIds.LayoutRes.layout_dynamic_data_dsv_config;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Whatever getParentFragment() returns must implement GpuEffectPairCallback, otherwise this cast throws
		// ClassCastException when the fragment attaches.
		listener = (ArrayStringCodec.GpuEffectPairCallback) getParentFragment();
	}
	
	@Override
	protected void onContentCreated (View rootView, Bundle savedInstanceState) {
		setFullScreen(true);
		this.rootView = rootView;
		
		etName = (EditText) rootView.findViewById(ResourceIds.ViewIdRes.et_name);
		etWidth = (EditText) rootView.findViewById(ResourceIds.ViewIdRes.et_width);
		etHeight = (EditText) rootView.findViewById(ResourceIds.ViewIdRes.et_height);
		etFrameCount = (EditText) rootView.findViewById(ResourceIds.ViewIdRes.et_framecnt);
		etFrameDuration = (EditText) rootView.findViewById(ResourceIds.ViewIdRes.et_frame_duration);
		rgTriggerType = (RadioGroup) rootView.findViewById(ResourceIds.ViewIdRes.rg_trigger_type);
		rgAudioLooping = (RadioGroup) rootView.findViewById(ResourceIds.ViewIdRes.rg_audio_looping);
		rgShowUtilFinish = (RadioGroup) rootView.findViewById(ResourceIds.ViewIdRes.rg_show_util_finish);
		etAudioName = (EditText) rootView.findViewById(ResourceIds.ViewIdRes.et_audio_name);
		rgAudioAlign = (RadioGroup) rootView.findViewById(ResourceIds.ViewIdRes.rg_audio_align);
		rgScreenPos = (RadioGroup) rootView.findViewById(ResourceIds.ViewIdRes.rg_screen_pos);
		
		// 动态UI，如果有filter数据，load
		bindFilter(filterData);
	}
	
	@Override
	public void finishFragment(boolean delayed) {
		// Submitting before delegating means every close pushes the form back, even when nothing
		// changed.
		submitFilter();
		super.finishFragment(delayed);
	}
	
	public void submitFilter() {
		FullScreenFilter f = new FullScreenFilter();
		// Numeric fields are parsed with 0 passed as the second argument, while the name is
		// trimmed.
		f.width = StringUtils.parseInt(etWidth.getText().toString(), 0);
		f.height = StringUtils.parseInt(etHeight.getText().toString(), 0);
		f.frameCount = StringUtils.parseInt(etFrameCount.getText().toString(), 0);
		f.name = etName.getText().toString().trim();
		f.frameDuration = StringUtils.parseInt(etFrameDuration.getText().toString(), 0);
		
		// Maps the checked trigger button to a numeric code, the exact inverse of bindFilter's
		// mapping, so both must change together; if no listed button is checked, triggerType keeps
		// the value a new FullScreenFilter starts with.
		int id = rgTriggerType.getCheckedRadioButtonId();
		if (id == ResourceIds.ViewIdRes.rb_trigger_type_face_appear) {
			f.triggerType = 2;
		} else if (id == ResourceIds.ViewIdRes.rb_trigger_type_open_mouth) {
			f.triggerType = 0;
		} else if (id == ResourceIds.ViewIdRes.rb_trigger_type_raise_brow) {
			f.triggerType = 17;
		} else if (id == ResourceIds.ViewIdRes.rb_trigger_type_kiss) {
			f.triggerType = 3;
		} else if (id == ResourceIds.ViewIdRes.rb_trigger_type_blink) {
			f.triggerType = 5;
		}
		// Each flag is true only when its "true" button is checked, so a group with nothing
		// selected reads as false.
		f.audioLooping = rgAudioLooping.getCheckedRadioButtonId() == ResourceIds.ViewIdRes.rb_audio_looping_true;

		f.audioAlign = rgAudioAlign.getCheckedRadioButtonId() == ResourceIds.ViewIdRes.rb_audio_align_true;
		// Any selection other than the top button, including none, yields false here.
		f.alignScreenTop = rgScreenPos.getCheckedRadioButtonId() == ResourceIds.ViewIdRes.rb_screen_top;
		f.audioName = etAudioName.getText().toString().trim();
		f.showUntilFinish = rgShowUtilFinish.getCheckedRadioButtonId() == ResourceIds.ViewIdRes.rb_show_util_finish_true;
		
		if (null != listener) {
			// The original instance goes first so the receiver can find it in its own list; if it
			// was never bound, null is sent.
			listener.onFilterUpdated(filterData, f);
		}
	}
	
	public void bindFilter (FullScreenFilter f) {
		// Storing before the view check lets a call made ahead of view creation be replayed by
		// onContentCreated.
		this.filterData = f;
		if (null != rootView && null != filterData) {
			etWidth.setText(String.valueOf(f.width));
			etHeight.setText(String.valueOf(f.height));
			etFrameCount.setText(String.valueOf(f.frameCount));
			etName.setText(f.name);
			etFrameDuration.setText(String.valueOf(f.frameDuration));

			// A trigger code outside these five leaves the group's current selection untouched.
			if (f.triggerType == 2) {
				rgTriggerType.check(ResourceIds.ViewIdRes.rb_trigger_type_face_appear);
			} else if (f.triggerType == 0) {
				rgTriggerType.check(ResourceIds.ViewIdRes.rb_trigger_type_open_mouth);
			} else if (f.triggerType == 17) {
				rgTriggerType.check(ResourceIds.ViewIdRes.rb_trigger_type_raise_brow);
			} else if (f.triggerType == 3) {
				rgTriggerType.check(ResourceIds.ViewIdRes.rb_trigger_type_kiss);
			} else if (f.triggerType == 5) {
				rgTriggerType.check(ResourceIds.ViewIdRes.rb_trigger_type_blink);
			}

			// Every two-way group gets exactly one button checked, so reading the form back in
			// submitFilter reproduces the same flag.
			if (f.audioLooping) {
				rgAudioLooping.check(ResourceIds.ViewIdRes.rb_audio_looping_true);
			} else {
				rgAudioLooping.check(ResourceIds.ViewIdRes.rb_audio_looping_false);
			}
			etAudioName.setText(f.audioName);
			
			if (f.audioAlign) {
				rgAudioAlign.check(ResourceIds.ViewIdRes.rb_audio_align_true);
			} else {
				rgAudioAlign.check(ResourceIds.ViewIdRes.rb_audio_align_false);
			}
			if (f.showUntilFinish) {
				rgShowUtilFinish.check(ResourceIds.ViewIdRes.rb_show_util_finish_true);
			} else {
				rgShowUtilFinish.check(ResourceIds.ViewIdRes.rb_show_util_finish_false);
			}
			
			if (f.alignScreenTop) {
				rgScreenPos.check(ResourceIds.ViewIdRes.rb_screen_top);
			} else {
				rgScreenPos.check(ResourceIds.ViewIdRes.rb_screen_bottom);
			}
		}
	}
}
