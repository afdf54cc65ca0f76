package com.fenlerel.msdict.viewer;

/**
 * The app's resource ids, made by aapt in R, under the names that the tap-to-translate code uses.
 */
public final class AppResources {
    public static final class string {
        public static final int app_package_prefix = R.string.app_package_prefix;
        public static final int settings_ttt_prompt_icon = R.string.settings_ttt_prompt_icon;
        public static final int settings_ttt_prompt_widget = R.string.settings_ttt_prompt_widget;
        public static final int settings_ttt_prompt_notification = R.string.settings_ttt_prompt_notification;
        public static final int settings_ttt_prompt_immediate = R.string.settings_ttt_prompt_immediate;
        public static final int settings_ttt_enabled = R.string.settings_ttt_enabled;
    }

    public static final class bool {
        public static final int multi_pane_layout = R.bool.multi_pane_layout;
    }

    public static final class layout {
        public static final int clipboard_circle = R.layout.clipboard_circle;
    }

    public static final class id {
        public static final int contentLayout = R.id.contentLayout;
        public static final int iconView = R.id.iconView;
        public static final int popupButton = R.id.popupButton;
        public static final int switchButton = R.id.switchButton;
        public static final int settingsButton = R.id.settingsButton;
        public static final int primaryText = R.id.primaryText;
        public static final int secondaryText = R.id.secondaryText;
        public static final int hintText = R.id.hintText;
    }

    public static final class drawable {
        public static final int ic_ttt = R.drawable.ic_ttt;
    }
}
