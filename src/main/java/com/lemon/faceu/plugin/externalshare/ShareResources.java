/*
 * Copies ids from the package's generated R class into nested holders grouped by resource kind, so
 * share and sign-in code refer to them through these names; each field holds the same value as the
 * R id it names.
 */
package com.lemon.faceu.plugin.externalshare;

/**
 * Resources the share and sign-in screens name by their role.
 */
public class ShareResources {

    public static class StringRes {
        public static final int WeChat_not_install = R.string.WeChat_not_install;
        public static final int str_network_failed = R.string.str_network_failed;
        public static final int str_network_is_unsafe = R.string.str_network_is_unsafe;
        public static final int str_ok = R.string.str_ok;
    }

    public static class DrawableRes {
        public static final int ic_launcher = R.drawable.ic_launcher;
        public static final int share_icon = R.drawable.share_icon;
    }

    public static class LayoutRes {
        public static final int activity_loading = R.layout.activity_loading;
        public static final int activity_empty = R.layout.activity_empty;
    }

    public static class IdRes {
        public static final int rl_processing = R.id.rl_processing;
    }
}
