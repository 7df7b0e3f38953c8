package com.artifex.mupdf.fitz;

public final class R {
    public static final class attr {
        public static final int font = 2130837504;
        public static final int fontProviderAuthority = 2130837505;
        public static final int fontProviderCerts = 2130837506;
        public static final int fontProviderFetchStrategy = 2130837507;
        public static final int fontProviderFetchTimeout = 2130837508;
        public static final int fontProviderPackage = 2130837509;
        public static final int fontProviderQuery = 2130837510;
        public static final int fontStyle = 2130837511;
        public static final int fontWeight = 2130837512;

        private attr() {
        }
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2130903040;

        private bool() {
        }
    }

    public static final class color {
        public static final int notification_action_color_filter = 2130968581;
        public static final int notification_icon_bg_color = 2130968582;
        public static final int notification_material_background_media_default_color = 2130968583;
        public static final int primary_text_default_material_dark = 2130968585;
        public static final int ripple_material_light = 2130968586;
        public static final int secondary_text_default_material_dark = 2130968587;
        public static final int secondary_text_default_material_light = 2130968588;

        private color() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131034114;
        public static final int compat_button_inset_vertical_material = 2131034115;
        public static final int compat_button_padding_horizontal_material = 2131034116;
        public static final int compat_button_padding_vertical_material = 2131034117;
        public static final int compat_control_corner_material = 2131034118;
        public static final int notification_action_icon_size = 2131034119;
        public static final int notification_action_text_size = 2131034120;
        public static final int notification_big_circle_margin = 2131034121;
        public static final int notification_content_margin_start = 2131034122;
        public static final int notification_large_icon_height = 2131034123;
        public static final int notification_large_icon_width = 2131034124;
        public static final int notification_main_column_padding_top = 2131034125;
        public static final int notification_media_narrow_margin = 2131034126;
        public static final int notification_right_icon_size = 2131034127;
        public static final int notification_right_side_padding_top = 2131034128;
        public static final int notification_small_icon_background_padding = 2131034129;
        public static final int notification_small_icon_size_as_large = 2131034130;
        public static final int notification_subtext_size = 2131034131;
        public static final int notification_top_pad = 2131034132;
        public static final int notification_top_pad_large_text = 2131034133;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int notification_action_background = 2131099735;
        public static final int notification_bg = 2131099736;
        public static final int notification_bg_low = 2131099737;
        public static final int notification_bg_low_normal = 2131099738;
        public static final int notification_bg_low_pressed = 2131099739;
        public static final int notification_bg_normal = 2131099740;
        public static final int notification_bg_normal_pressed = 2131099741;
        public static final int notification_icon_background = 2131099742;
        public static final int notification_template_icon_bg = 2131099743;
        public static final int notification_template_icon_low_bg = 2131099744;
        public static final int notification_tile_bg = 2131099745;
        public static final int notify_panel_notification_icon_bg = 2131099746;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action0 = 2131165185;
        public static final int action_container = 2131165186;
        public static final int action_divider = 2131165187;
        public static final int action_image = 2131165188;
        public static final int action_text = 2131165189;
        public static final int actions = 2131165190;
        public static final int async = 2131165192;
        public static final int blocking = 2131165196;
        public static final int cancel_action = 2131165200;
        public static final int chronometer = 2131165201;
        public static final int end_padder = 2131165205;
        public static final int forever = 2131165214;
        public static final int icon = 2131165215;
        public static final int icon_group = 2131165216;
        public static final int info = 2131165217;
        public static final int italic = 2131165218;
        public static final int line1 = 2131165219;
        public static final int line3 = 2131165220;
        public static final int media_actions = 2131165229;
        public static final int normal = 2131165237;
        public static final int notification_background = 2131165238;
        public static final int notification_main_column = 2131165239;
        public static final int notification_main_column_container = 2131165240;
        public static final int right_icon = 2131165247;
        public static final int right_side = 2131165248;
        public static final int status_bar_latest_event_content = 2131165260;
        public static final int text = 2131165264;
        public static final int text2 = 2131165265;
        public static final int time = 2131165266;
        public static final int title = 2131165267;

        private id() {
        }
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131230720;
        public static final int status_bar_notification_info_maxnum = 2131230721;

        private integer() {
        }
    }

    public static final class layout {
        public static final int notification_action = 2131296278;
        public static final int notification_action_tombstone = 2131296279;
        public static final int notification_media_action = 2131296280;
        public static final int notification_media_cancel_action = 2131296281;
        public static final int notification_template_big_media = 2131296282;
        public static final int notification_template_big_media_custom = 2131296283;
        public static final int notification_template_big_media_narrow = 2131296284;
        public static final int notification_template_big_media_narrow_custom = 2131296285;
        public static final int notification_template_custom_big = 2131296286;
        public static final int notification_template_icon_group = 2131296287;
        public static final int notification_template_lines_media = 2131296288;
        public static final int notification_template_media = 2131296289;
        public static final int notification_template_media_custom = 2131296290;
        public static final int notification_template_part_chronometer = 2131296291;
        public static final int notification_template_part_time = 2131296292;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 2131427329;
        public static final int status_bar_notification_info_overflow = 2131427363;

        private string() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131492868;
        public static final int TextAppearance_Compat_Notification_Info = 2131492869;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131492870;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131492871;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131492872;
        public static final int TextAppearance_Compat_Notification_Media = 2131492873;
        public static final int TextAppearance_Compat_Notification_Time = 2131492874;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131492875;
        public static final int TextAppearance_Compat_Notification_Title = 2131492876;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131492877;
        public static final int Widget_Compat_NotificationActionContainer = 2131492881;
        public static final int Widget_Compat_NotificationActionText = 2131492882;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] FontFamily = {2130837505, 2130837506, 2130837507, 2130837508, 2130837509, 2130837510};
        public static final int[] FontFamilyFont = {2130837504, 2130837511, 2130837512};
        public static final int FontFamilyFont_font = 0;
        public static final int FontFamilyFont_fontStyle = 1;
        public static final int FontFamilyFont_fontWeight = 2;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;

        private styleable() {
        }
    }

    private R() {
    }
}
