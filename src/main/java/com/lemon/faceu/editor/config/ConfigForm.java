/*
 * Moves sticker fields between a config page's views and the sticker objects, for the edit pages
 * of this package. Each setter turns a value into text. Each reader trims the text, then parses it
 * with the old value as fallback. The trigger is carried by a radio group whose button ids map to
 * trigger codes through TRIGGERS. bindItem and readItem handle the fields every FilterItem shares.
 * bindPoint and readPoint run those first and then add the PointFilter placement fields.
 */
package com.lemon.faceu.editor.config;

import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lemon.faceu.editor.ResourceIds;
import com.lemon.faceu.openglfilter.gpuimage.sticker.FilterItem;
import com.lemon.faceu.openglfilter.gpuimage.sticker.PointFilter;
import com.lemon.faceu.sdk.utils.StringUtils;

/**
 * Fills the fields of the sticker config pages and reads them back. Numbers that don't parse
 * keep the value they had; the trigger is the checked radio button of rg_trigger_type.
 */
final class ConfigForm {
    /** Trigger radio buttons and their trigger codes. */
    static final int[][] TRIGGERS = {{ResourceIds.ViewIdRes.rb_trigger_type_face_appear, 2},
            {ResourceIds.ViewIdRes.rb_trigger_type_open_mouth, 0}, {ResourceIds.ViewIdRes.rb_trigger_type_raise_brow, 17},
            {ResourceIds.ViewIdRes.rb_trigger_type_kiss, 3}, {ResourceIds.ViewIdRes.rb_trigger_type_blink, 5},
            {ResourceIds.ViewIdRes.rb_trigger_type_timeout, 4}};

    /**
     * A null value clears the field instead of showing the text "null".
     */
    static void setText(View root, int id, Object value) {
        ((TextView) root.findViewById(id)).setText(null == value ? "" : String.valueOf(value));
    }

    /**
     * Trimming lets " 12 " parse as 12 in number and keeps stray spaces out of names.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString().trim();
    }

    static int number(View root, int id, int old) {
        return StringUtils.parseInt(text(root, id), old);
    }

    /**
     * The loop does not stop at the first match. A code missing from TRIGGERS leaves the group's
     * current check as it was.
     */
    static void checkTrigger(View root, int code) {
        for (int[] trigger : TRIGGERS) {
            if (trigger[1] == code) {
                ((RadioGroup) root.findViewById(ResourceIds.ViewIdRes.rg_trigger_type)).check(trigger[0]);
            }
        }
    }

    /**
     * With no button checked the group reports -1, which matches no entry, so the old code is
     * kept. Example: kiss checked gives 3.
     */
    static int trigger(View root, int old) {
        int id = ((RadioGroup) root.findViewById(ResourceIds.ViewIdRes.rg_trigger_type)).getCheckedRadioButtonId();
        for (int[] trigger : TRIGGERS) {
            if (trigger[0] == id) {
                return trigger[1];
            }
        }
        return old;
    }

    /** Name, frame size, frame count and time, and trigger of a sticker. */
    static void bindItem(View root, FilterItem item) {
        setText(root, ResourceIds.ViewIdRes.et_name, item.name);
        setText(root, ResourceIds.ViewIdRes.et_width, item.width);
        setText(root, ResourceIds.ViewIdRes.et_height, item.height);
        setText(root, ResourceIds.ViewIdRes.et_framecnt, item.frameCount);
        setText(root, ResourceIds.ViewIdRes.et_frame_duration, item.frameDuration);
        checkTrigger(root, item.triggerType);
    }

    static void readItem(View root, FilterItem item) {
        item.name = text(root, ResourceIds.ViewIdRes.et_name);
        item.width = number(root, ResourceIds.ViewIdRes.et_width, item.width);
        item.height = number(root, ResourceIds.ViewIdRes.et_height, item.height);
        item.frameCount = number(root, ResourceIds.ViewIdRes.et_framecnt, item.frameCount);
        item.frameDuration = number(root, ResourceIds.ViewIdRes.et_frame_duration, item.frameDuration);
        item.triggerType = trigger(root, item.triggerType);
    }

    /** The sticker's fields and where it sits on the face: align landmarks, point and scale. */
    static void bindPoint(View root, PointFilter filter) {
        bindItem(root, filter);
        // The landmark list is shown as one comma string built by ArrayStringCodec.
        setText(root, ResourceIds.ViewIdRes.et_index_list, ArrayStringCodec.intArrayToString(filter.alignIndices));
        setText(root, ResourceIds.ViewIdRes.et_align_x, filter.alignX);
        setText(root, ResourceIds.ViewIdRes.et_align_y, filter.alignY);
        setText(root, ResourceIds.ViewIdRes.et_scale_width, filter.scaleWidth);
        setText(root, ResourceIds.ViewIdRes.et_scale_left_index, filter.scaleStartIndex);
        setText(root, ResourceIds.ViewIdRes.et_scale_right_index, filter.scaleEndIndex);
    }

    static void readPoint(View root, PointFilter filter) {
        readItem(root, filter);
        // The align list is replaced outright, with no fallback, so an empty field yields whatever
        // the codec returns for empty text.
        filter.alignIndices = ArrayStringCodec.stringToIntArray(text(root, ResourceIds.ViewIdRes.et_index_list));
        filter.alignX = number(root, ResourceIds.ViewIdRes.et_align_x, filter.alignX);
        filter.alignY = number(root, ResourceIds.ViewIdRes.et_align_y, filter.alignY);
        filter.scaleWidth = number(root, ResourceIds.ViewIdRes.et_scale_width, filter.scaleWidth);
        filter.scaleStartIndex = number(root, ResourceIds.ViewIdRes.et_scale_left_index, filter.scaleStartIndex);
        filter.scaleEndIndex = number(root, ResourceIds.ViewIdRes.et_scale_right_index, filter.scaleEndIndex);
    }
}
