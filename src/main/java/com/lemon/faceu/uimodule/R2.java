/*
 * Gives each resource id that the ui module's code needs a field in a nested class named after its
 * resource type, so a call reads like R2.LayoutResources.layout_menu_dialog. Every field is read
 * from the matching R field; nothing here is computed or changes after class initialization. To
 * add a resource, add its line to the matching group. A name missing from R stops R2 from
 * compiling.
 */
package com.lemon.faceu.uimodule;

/**
 * Resource names of the ui module grouped the way its files read them; each constant is the
 * id aapt gives in {@link R}.
 */
public final class R2 {

    /**
     * Private and empty, because R2 only groups nested classes and is never instantiated.
     */
    private R2() {
    }

    /**
     * Anim resource ids, the kind that AnimationUtils.loadAnimation takes.
     */
    public static final class AnimResources {
        /**
         * If R's field is a compile-time constant, so is this one, and callers get the value
         * inlined. Otherwise it is read from R when AnimResources initializes. The same holds for
         * every int field in R2.
         */
        public static final int anim_dialog_popup_in = R.anim.anim_dialog_popup_in;
        public static final int anim_popup_in = R.anim.anim_popup_in;
        public static final int anim_popup_out = R.anim.anim_popup_out;
        public static final int anim_register_content_out = R.anim.anim_register_content_out;
        public static final int anim_tips_popup_in = R.anim.anim_tips_popup_in;
        public static final int anim_tips_popup_out = R.anim.anim_tips_popup_out;
        public static final int anim_title_in = R.anim.anim_title_in;
        /**
         * Names keep R's spelling exactly, with or without the anim_ prefix, because each must
         * match an existing R field.
         */
        public static final int shake = R.anim.shake;
        public static final int subtitle_fadeout = R.anim.subtitle_fadeout;
    }

    /**
     * Color resource ids. Each is an id to pass to a resources lookup, not a color value, so it
     * cannot be used where an ARGB int is expected.
     */
    public static final class ColorResources {
        public static final int app_color = R.color.app_color;
        public static final int app_loading_error = R.color.app_loading_error;
        public static final int app_success_tips = R.color.app_success_tips;
        public static final int app_text = R.color.app_text;
        public static final int app_warning = R.color.app_warning;
        public static final int black_seventy_percent = R.color.black_seventy_percent;
        public static final int hint_text_color_selector = R.color.hint_text_color_selector;
        public static final int prompt_translucent_background = R.color.prompt_translucent_background;
        public static final int remark_bg_color = R.color.remark_bg_color;
        public static final int text_color_selector = R.color.text_color_selector;
        public static final int transparent = R.color.transparent;
        /**
         * Like every entry, ordered alphabetically within its group; the order has no effect on
         * the values.
         */
        public static final int white = R.color.white;
    }

    /**
     * Dimension resource ids, resolved to sizes by Resources at runtime, so the pixel value
     * follows the device density.
     */
    public static final class DimenResources {
        public static final int checkedittext_hint_text_size = R.dimen.checkedittext_hint_text_size;
        public static final int checkedittext_normal_text_size = R.dimen.checkedittext_normal_text_size;
    }

    /**
     * Drawable resource ids, for setImageResource, setBackgroundResource and similar calls.
     */
    public static final class DrawableResources {
        public static final int add_ic_apply = R.drawable.add_ic_apply;
        public static final int add_ic_linkman = R.drawable.add_ic_linkman;
        public static final int add_ic_pulldown = R.drawable.add_ic_pulldown;
        public static final int add_ic_shrink = R.drawable.add_ic_shrink;
        public static final int add_ic_wechat = R.drawable.add_ic_wechat;
        public static final int bg_divider = R.drawable.bg_divider;
        public static final int camera_ic_save_success = R.drawable.camera_ic_save_success;
        public static final int edit_ic_again = R.drawable.edit_ic_again;
        public static final int edit_ic_down = R.drawable.edit_ic_down;
        public static final int edit_ic_loading = R.drawable.edit_ic_loading;
        public static final int edit_ic_succeed = R.drawable.edit_ic_succeed;
        public static final int pull_down_clear_gray = R.drawable.pull_down_clear_gray;
        public static final int pull_down_clear_red = R.drawable.pull_down_clear_red;
        /**
         * A drawable id can name a bitmap, a shape or a selector alike; the id alone does not tell
         * which.
         */
        public static final int pull_down_clear_white = R.drawable.pull_down_clear_white;
    }

    /**
     * View ids from the module's layouts, used with findViewById the way TwoRowMenuDialog uses
     * them. findViewById returns null when the loaded layout lacks the id, so an id listed here
     * does not prove that a view exists in every layout.
     */
    public static final class IdResources {
        public static final int addfriendlist_viewtype_tag_key = R.id.addfriendlist_viewtype_tag_key;
        public static final int btn_apply_msg_clear = R.id.btn_apply_msg_clear;
        public static final int btn_checkedittext_clear = R.id.btn_checkedittext_clear;
        public static final int btn_choose_item = R.id.btn_choose_item;
        public static final int btn_confirm_dialog_cancel = R.id.btn_confirm_dialog_cancel;
        public static final int btn_confirm_dialog_ok = R.id.btn_confirm_dialog_ok;
        public static final int btn_findfriends_search = R.id.btn_findfriends_search;
        public static final int btn_findfriends_skip = R.id.btn_findfriends_skip;
        public static final int btn_flow_manager_cancel = R.id.btn_flow_manager_cancel;
        public static final int btn_flow_manager_ok = R.id.btn_flow_manager_ok;
        public static final int btn_inform_dialog_ok = R.id.btn_inform_dialog_ok;
        public static final int btn_longclick_menu_cancel = R.id.btn_longclick_menu_cancel;
        /**
         * btn_menu_dialog_cancel is cast to Button by TwoRowMenuDialog and carries its cancel
         * click, so the view under this id must stay a Button.
         */
        public static final int btn_menu_dialog_cancel = R.id.btn_menu_dialog_cancel;
        public static final int btn_negative = R.id.btn_negative;
        public static final int btn_pinnedlist_phone_action_add = R.id.btn_pinnedlist_phone_action_add;
        public static final int btn_play = R.id.btn_play;
        public static final int btn_positive = R.id.btn_positive;
        public static final int btn_reset_pwd_clear = R.id.btn_reset_pwd_clear;
        public static final int btn_share_to_external = R.id.btn_share_to_external;
        public static final int cet_change_phone_account = R.id.cet_change_phone_account;
        public static final int et_apply_message = R.id.et_apply_message;
        public static final int et_checkedittext_text = R.id.et_checkedittext_text;
        public static final int explistview = R.id.explistview;
        public static final int fl_child_pull_down_fragment_ctn = R.id.fl_child_pull_down_fragment_ctn;
        public static final int fl_other_container = R.id.fl_other_container;
        public static final int fl_popup_fragment_ctn = R.id.fl_popup_fragment_ctn;
        public static final int fl_prompt_content = R.id.fl_prompt_content;
        public static final int icet_edit_text = R.id.icet_edit_text;
        public static final int icv_reset_pwd_vcode = R.id.icv_reset_pwd_vcode;
        public static final int imageview_confirm_dialog_content = R.id.imageview_confirm_dialog_content;
        public static final int imageview_group_status = R.id.imageview_group_status;
        public static final int imageview_group_tag = R.id.imageview_group_tag;
        public static final int iv_cover = R.id.iv_cover;
        public static final int iv_next = R.id.iv_next;
        public static final int iv_queue_top_tips_view = R.id.iv_queue_top_tips_view;
        public static final int iv_tip = R.id.iv_tip;
        public static final int iv_update_ver_content = R.id.iv_update_ver_content;
        public static final int layout_title_regaddfriends = R.id.layout_title_regaddfriends;
        public static final int linearlayout_longclick_menu_delete = R.id.linearlayout_longclick_menu_delete;
        public static final int ll_flow_manager_confirm_ctn = R.id.ll_flow_manager_confirm_ctn;
        public static final int ll_negative_and_positive = R.id.ll_negative_and_positive;
        public static final int ll_prompt_fragment_content = R.id.ll_prompt_fragment_content;
        public static final int lrt_pinnedlist_phone_text = R.id.lrt_pinnedlist_phone_text;
        /**
         * Spelled as in R; correcting the spelling here alone would break the reference.
         */
        public static final int lv_menu_fargment = R.id.lv_menu_fargment;
        public static final int main_pager_fake_status_bar = R.id.main_pager_fake_status_bar;
        public static final int pb_findfriends_progressing = R.id.pb_findfriends_progressing;
        public static final int pb_loading = R.id.pb_loading;
        public static final int pb_pinnedlist_phone_progress = R.id.pb_pinnedlist_phone_progress;
        public static final int pb_processing = R.id.pb_processing;
        public static final int pb_progressing = R.id.pb_progressing;
        public static final int progressbar_group_status = R.id.progressbar_group_status;
        public static final int pull_down_fake_status_bar = R.id.pull_down_fake_status_bar;
        public static final int rl_change_phone_content = R.id.rl_change_phone_content;
        public static final int rl_checkedittext_text = R.id.rl_checkedittext_text;
        public static final int rl_child_pull_down_fragment_title_ctn = R.id.rl_child_pull_down_fragment_title_ctn;
        public static final int rl_flow_manager_content = R.id.rl_flow_manager_content;
        public static final int rl_flow_manager_root_ctn = R.id.rl_flow_manager_root_ctn;
        public static final int rl_layout_title_back = R.id.rl_layout_title_back;
        /**
         * rl_menu_dialog_content and rl_menu_dialog_content_second are the two clickable rows of
         * TwoRowMenuDialog. It casts both to RelativeLayout, so their views must stay that class
         * or a subclass, or the cast throws.
         */
        public static final int rl_menu_dialog_content = R.id.rl_menu_dialog_content;
        public static final int rl_menu_dialog_content_second = R.id.rl_menu_dialog_content_second;
        public static final int rl_menu_dialog_title = R.id.rl_menu_dialog_title;
        public static final int rl_pinnedlist_phone_content = R.id.rl_pinnedlist_phone_content;
        public static final int rl_popup_fragment_content = R.id.rl_popup_fragment_content;
        public static final int rl_popup_fragment_ctn = R.id.rl_popup_fragment_ctn;
        public static final int rl_popup_fragment_title_ctn = R.id.rl_popup_fragment_title_ctn;
        public static final int rl_prompt_dialog_title_ctn = R.id.rl_prompt_dialog_title_ctn;
        public static final int rl_prompt_fragment_ctn = R.id.rl_prompt_fragment_ctn;
        public static final int rl_prompt_ok_container = R.id.rl_prompt_ok_container;
        public static final int rl_reset_pwd_vcode_content = R.id.rl_reset_pwd_vcode_content;
        public static final int switch_btn = R.id.switch_btn;
        public static final int textview_confirm_dialog_content = R.id.textview_confirm_dialog_content;
        public static final int textview_confirm_dialog_title = R.id.textview_confirm_dialog_title;
        public static final int textview_group_numbertips = R.id.textview_group_numbertips;
        public static final int textview_group_tagname = R.id.textview_group_tagname;
        public static final int textview_rolledtext_subtitle = R.id.textview_rolledtext_subtitle;
        public static final int textview_rolledtext_title = R.id.textview_rolledtext_title;
        public static final int tv_checkedittext_tips = R.id.tv_checkedittext_tips;
        public static final int tv_child_pull_down_fragment_title = R.id.tv_child_pull_down_fragment_title;
        public static final int tv_confirm_fragment_content = R.id.tv_confirm_fragment_content;
        public static final int tv_flow_manager_content = R.id.tv_flow_manager_content;
        public static final int tv_group_setting = R.id.tv_group_setting;
        public static final int tv_inform_dialog_contact_content = R.id.tv_inform_dialog_contact_content;
        public static final int tv_inform_dialog_main_content = R.id.tv_inform_dialog_main_content;
        /**
         * tv_menu_dialog_content, its _second twin, tv_menu_dialog_subtitle and
         * tv_menu_dialog_title are all cast to TextView by TwoRowMenuDialog.
         */
        public static final int tv_menu_dialog_content = R.id.tv_menu_dialog_content;
        public static final int tv_menu_dialog_content_second = R.id.tv_menu_dialog_content_second;
        public static final int tv_menu_dialog_subtitle = R.id.tv_menu_dialog_subtitle;
        public static final int tv_menu_dialog_title = R.id.tv_menu_dialog_title;
        public static final int tv_menu_fragment_item = R.id.tv_menu_fragment_item;
        public static final int tv_pinnedlist_phone_action_add = R.id.tv_pinnedlist_phone_action_add;
        public static final int tv_popup_fragment_title = R.id.tv_popup_fragment_title;
        public static final int tv_prompt_dialog_subtitle = R.id.tv_prompt_dialog_subtitle;
        public static final int tv_prompt_dialog_title = R.id.tv_prompt_dialog_title;
        public static final int tv_queue_top_tips_view = R.id.tv_queue_top_tips_view;
        public static final int tv_reset_pwd_vcode_tips = R.id.tv_reset_pwd_vcode_tips;
        public static final int tv_share_way = R.id.tv_share_way;
        public static final int tv_update_ver_failed = R.id.tv_update_ver_failed;
        public static final int tv_video_texture_view = R.id.tv_video_texture_view;
        public static final int v_anim_background = R.id.v_anim_background;
        public static final int v_prompt_divider = R.id.v_prompt_divider;
        public static final int view_group_divider = R.id.view_group_divider;
        public static final int view_pinnedlist_phone_divider = R.id.view_pinnedlist_phone_divider;
        /**
         * Last view id. Each name in R.id is one id, so a field here names the same id in every
         * layout that uses it.
         */
        public static final int view_pinnedlist_share_divider = R.id.view_pinnedlist_share_divider;
    }

    /**
     * Layout resource ids, for setContentView or LayoutInflater.inflate.
     */
    public static final class LayoutResources {
        public static final int activity_force_update = R.layout.activity_force_update;
        public static final int activity_reg_addfriends = R.layout.activity_reg_addfriends;
        public static final int edittext_identifying_code = R.layout.edittext_identifying_code;
        public static final int frag_change_phone = R.layout.frag_change_phone;
        public static final int frag_regaddfriends = R.layout.frag_regaddfriends;
        public static final int fragment_flow_manager = R.layout.fragment_flow_manager;
        public static final int layout_app_divider = R.layout.layout_app_divider;
        public static final int layout_applymsg_fragment = R.layout.layout_applymsg_fragment;
        public static final int layout_check_edittext = R.layout.layout_check_edittext;
        public static final int layout_checkbox_preference = R.layout.layout_checkbox_preference;
        public static final int layout_child_pull_down_fragment = R.layout.layout_child_pull_down_fragment;
        public static final int layout_confirm_dialog = R.layout.layout_confirm_dialog;
        public static final int layout_confirm_fragment = R.layout.layout_confirm_fragment;
        public static final int layout_confirm_fragment_height_self_adaption = R.layout.layout_confirm_fragment_height_self_adaption;
        public static final int layout_contains_title_confirm_dialog = R.layout.layout_contains_title_confirm_dialog;
        public static final int layout_divider_preference = R.layout.layout_divider_preference;
        public static final int layout_inform_dialog = R.layout.layout_inform_dialog;
        public static final int layout_longclick_menu_dialog = R.layout.layout_longclick_menu_dialog;
        public static final int layout_meet_loading_data = R.layout.layout_meet_loading_data;
        /**
         * TwoRowMenuDialog inflates this layout, then looks up the rl_menu_dialog_*,
         * tv_menu_dialog_* and btn_menu_dialog_cancel ids inside it.
         */
        public static final int layout_menu_dialog = R.layout.layout_menu_dialog;
        public static final int layout_menu_fragment = R.layout.layout_menu_fragment;
        public static final int layout_menu_fragment_item = R.layout.layout_menu_fragment_item;
        public static final int layout_popup_fragment = R.layout.layout_popup_fragment;
        public static final int layout_progress_preference = R.layout.layout_progress_preference;
        public static final int layout_prompt_fragment = R.layout.layout_prompt_fragment;
        public static final int layout_queue_top_tip_view = R.layout.layout_queue_top_tip_view;
        public static final int layout_reset_pwd_vcode = R.layout.layout_reset_pwd_vcode;
        public static final int layout_rolledtext = R.layout.layout_rolledtext;
        public static final int layout_switch_preference = R.layout.layout_switch_preference;
        public static final int layout_tip_preference = R.layout.layout_tip_preference;
        public static final int layout_update_version = R.layout.layout_update_version;
        public static final int pinnedlist_child_phone = R.layout.pinnedlist_child_phone;
        public static final int pinnedlist_child_phone_empty = R.layout.pinnedlist_child_phone_empty;
        public static final int pinnedlist_child_phone_fail = R.layout.pinnedlist_child_phone_fail;
        public static final int pinnedlist_child_phone_notallow = R.layout.pinnedlist_child_phone_notallow;
        public static final int pinnedlist_child_share = R.layout.pinnedlist_child_share;
        public static final int pinnedlist_group = R.layout.pinnedlist_group;
        public static final int pinnedlist_grouphead = R.layout.pinnedlist_grouphead;
        /**
         * A layout id names the resource, whichever qualified variant the device's configuration
         * selects at runtime.
         */
        public static final int pull_down_loading_view = R.layout.pull_down_loading_view;
    }

    /**
     * String resource ids; the text comes from getString at runtime, so it follows the device
     * locale.
     */
    public static final class StringResources {
        public static final int str_add_contacts = R.string.str_add_contacts;
        public static final int str_cancel = R.string.str_cancel;
        public static final int str_change_phone_success = R.string.str_change_phone_success;
        public static final int str_network_failed = R.string.str_network_failed;
        public static final int str_network_is_unsafe = R.string.str_network_is_unsafe;
        public static final int str_next_step = R.string.str_next_step;
        public static final int str_ok = R.string.str_ok;
        public static final int str_prev_step = R.string.str_prev_step;
        public static final int str_resend = R.string.str_resend;
        public static final int str_resend_identify_code = R.string.str_resend_identify_code;
        public static final int str_retry = R.string.str_retry;
        public static final int str_settings_send_feedback = R.string.str_settings_send_feedback;
        public static final int str_share_add_friend_group_title = R.string.str_share_add_friend_group_title;
        public static final int str_share_add_friend_item_qq = R.string.str_share_add_friend_item_qq;
        public static final int str_share_add_friend_item_weixin = R.string.str_share_add_friend_item_weixin;
        public static final int str_share_add_friend_subtitle = R.string.str_share_add_friend_subtitle;
        public static final int str_share_add_friend_title = R.string.str_share_add_friend_title;
    }

    /**
     * Style resource ids, usable as a Dialog theme.
     */
    public static final class StyleResources {
        /**
         * TwoRowMenuDialog passes this to the Dialog constructor as its theme.
         */
        public static final int confirm_dialog = R.style.confirm_dialog;
        public static final int longclick_menu_dialog = R.style.longclick_menu_dialog;
    }

    /**
     * Attribute arrays and indexes for custom views. Each int[] field refers to the very array in
     * R, not a copy, so writing into it changes R's array too.
     */
    public static final class Styleable {
        /**
         * Passed to obtainStyledAttributes; the TypedArray it returns is read with the
         * CameraAnimCircleView_ indexes below.
         */
        public static final int[] CameraAnimCircleView = R.styleable.CameraAnimCircleView;
        /**
         * Each index is a position inside its own array only. Using CameraAnimCircleView_desColor
         * on a TypedArray obtained with StatusCircleView would read another attribute's slot.
         */
        public static final int CameraAnimCircleView_desColor = R.styleable.CameraAnimCircleView_desColor;
        public static final int CameraAnimCircleView_desWidth = R.styleable.CameraAnimCircleView_desWidth;
        public static final int CameraAnimCircleView_imageInnerResource = R.styleable.CameraAnimCircleView_imageInnerResource;
        public static final int CameraAnimCircleView_srcColor = R.styleable.CameraAnimCircleView_srcColor;
        public static final int CameraAnimCircleView_srcOutCircleWidth = R.styleable.CameraAnimCircleView_srcOutCircleWidth;
        /**
         * As with the other arrays, the StatusCircleView_ indexes are valid only with a TypedArray
         * obtained from this array.
         */
        public static final int[] StatusCircleView = R.styleable.StatusCircleView;
        public static final int StatusCircleView_endDuration = R.styleable.StatusCircleView_endDuration;
        public static final int StatusCircleView_errorBackgroundColor = R.styleable.StatusCircleView_errorBackgroundColor;
        public static final int StatusCircleView_imageEndErrorResource = R.styleable.StatusCircleView_imageEndErrorResource;
        public static final int StatusCircleView_imageEndSuccessResource = R.styleable.StatusCircleView_imageEndSuccessResource;
        public static final int StatusCircleView_imageProccessingResource = R.styleable.StatusCircleView_imageProccessingResource;
        public static final int StatusCircleView_imageStartResource = R.styleable.StatusCircleView_imageStartResource;
        public static final int StatusCircleView_minBackgroundAlpha = R.styleable.StatusCircleView_minBackgroundAlpha;
        public static final int StatusCircleView_normalBackgroundColor = R.styleable.StatusCircleView_normalBackgroundColor;
        public static final int StatusCircleView_processDuration = R.styleable.StatusCircleView_processDuration;
        public static final int StatusCircleView_startDuration = R.styleable.StatusCircleView_startDuration;
        /**
         * StrokeTextView's array; strokeColor and strokeWidth below index into it.
         */
        public static final int[] StrokeTextView = R.styleable.StrokeTextView;
        public static final int StrokeTextView_strokeColor = R.styleable.StrokeTextView_strokeColor;
        /**
         * Read it with a TypedArray getter that matches the attribute's declared format.
         */
        public static final int StrokeTextView_strokeWidth = R.styleable.StrokeTextView_strokeWidth;
    }
}
