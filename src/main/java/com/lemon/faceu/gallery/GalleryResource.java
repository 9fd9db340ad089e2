/*
 * Gathers the Android resource ids that the gallery screens use into one place, grouped by
 * resource kind in nested classes. Every field copies an id from the application's R class.
 * Gallery code therefore refers to GalleryResource names, and renaming a resource only changes the
 * right-hand side here. The values are plain ints: turning one into a view, animation, text or
 * size still needs a Context with its Resources, or an inflated layout.
 */
package com.lemon.faceu.gallery;

import com.lemon.faceuoversea.R;

/**
 * The gallery's resources, by kind.
 */
public final class GalleryResource {

    /**
     * Animation resource ids. Each one is only a key, and loading the animation needs a Context.
     */
    public static final class Anim {
        public static final int anim_video_footer_hide = R.anim.anim_video_footer_hide;
        public static final int anim_video_footer_show = R.anim.anim_video_footer_show;
        public static final int anim_video_header_hide = R.anim.anim_video_header_hide;
        public static final int anim_video_header_show = R.anim.anim_video_header_show;
        public static final int fast_faded_in = R.anim.fast_faded_in;
        public static final int fast_faded_out = R.anim.fast_faded_out;
        public static final int foursquare_down = R.anim.foursquare_down;
        public static final int foursquare_up = R.anim.foursquare_up;
        public static final int push_down_out = R.anim.push_down_out;
        public static final int push_up_in = R.anim.push_up_in;
    }

    /**
     * Colour resource ids. Resolve them through the Resources of a Context to get the ARGB value.
     */
    public static final class ColorResource {
        public static final int folder_item_divider = R.color.folder_item_divider;
    }

    /**
     * Dimension resource ids. Resolve them through Resources, which converts the stored size to
     * pixels for the current display.
     */
    public static final class Dimen {
        public static final int SmallPadding = R.dimen.SmallPadding;
    }

    /**
     * Drawable resource ids, to set on views or to resolve through Resources.
     */
    public static final class Drawable {
        public static final int ic_video_play_small = R.drawable.ic_video_play_small;
        public static final int ic_video_stop_small = R.drawable.ic_video_stop_small;
        public static final int ic_loading = R.drawable.ic_loading;
        public static final int pic_thumb_bg = R.drawable.pic_thumb_bg;
    }

    /**
     * View ids from the gallery layouts. findViewById on a view inflated from a layout that lacks
     * the id returns null.
     */
    public static final class Id {
        public static final int civ_crop_image_view = R.id.civ_crop_image_view;
        public static final int container_folder_list = R.id.container_folder_list;
        public static final int folder_count = R.id.folder_count;
        public static final int folder_name = R.id.folder_name;
        public static final int folder_selected_iv = R.id.folder_selected_iv;
        public static final int folder_thumb = R.id.folder_thumb;
        public static final int gallery_footer_delete_confirm = R.id.gallery_footer_delete_confirm;
        public static final int gallery_image_footer = R.id.gallery_image_footer;
        public static final int gallery_image_goback = R.id.gallery_image_goback;
        public static final int gallery_image_header = R.id.gallery_image_header;
        public static final int gallery_image_share = R.id.gallery_image_share;
        public static final int gallery_video_conatiner = R.id.gallery_video_conatiner;
        public static final int gallery_video_footer = R.id.gallery_video_footer;
        public static final int gallery_video_goback = R.id.gallery_video_goback;
        public static final int gallery_video_header = R.id.gallery_video_header;
        public static final int gallery_video_play_btn = R.id.gallery_video_play_btn;
        public static final int gallery_video_progress = R.id.gallery_video_progress;
        public static final int gallery_video_time_begin = R.id.gallery_video_time_begin;
        public static final int gallery_video_time_end = R.id.gallery_video_time_end;
        public static final int hov_hollow_out = R.id.hov_hollow_out;
        public static final int image_previews = R.id.image_previews;
        public static final int iv_delete = R.id.iv_delete;
        public static final int iv_go_back = R.id.iv_go_back;
        public static final int iv_video_play_btn = R.id.iv_video_play_btn;
        public static final int media_delete_mask = R.id.media_delete_mask;
        public static final int rl_processing_cover = R.id.rl_processing_cover;
        public static final int tv_cancel_delete = R.id.tv_cancel_delete;
        public static final int tv_confirm_delete = R.id.tv_confirm_delete;
        public static final int tv_save_crop_result = R.id.tv_save_crop_result;
        public static final int video_mask = R.id.video_mask;
    }

    /**
     * Named Strings so that java.lang.String stays usable inside GalleryResource, because a nested
     * class named String would hide it. These text ids resolve through Context.getString.
     */
    public static final class Strings {
        public static final int gallery_all_pic = R.string.gallery_all_pic;
        public static final int gallery_all_pic_and_video = R.string.gallery_all_pic_and_video;
        public static final int gallery_all_video = R.string.gallery_all_video;
        public static final int gallery_delete_one_pic = R.string.gallery_delete_one_pic;
        public static final int gallery_delete_one_video = R.string.gallery_delete_one_video;
        public static final int image_share = R.string.image_share;
        public static final int str_uploaded_avatar_failed = R.string.str_uploaded_avatar_failed;
        public static final int video_share = R.string.video_share;
    }

    /**
     * Layout ids, passed to a LayoutInflater to build the gallery views.
     */
    public static final class Layout {
        public static final int frag_gallery_video = R.layout.frag_gallery_video;
        public static final int big_pic_preview = R.layout.big_pic_preview;
        public static final int media_crop_image = R.layout.media_crop_image;
        public static final int media_pager_item = R.layout.media_pager_item;
        public static final int medial_folder_item = R.layout.medial_folder_item;
    }
}
