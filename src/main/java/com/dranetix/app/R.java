package com.dranetix.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int bg = 2131034145;
        public static int bg_card = 2131034146;
        public static int black = 2131034147;
        public static int brand = 2131034148;
        public static int brand_dark = 2131034149;
        public static int ic_launcher_background = 2131034212;
        public static int text = 2131034886;
        public static int text_soft = 2131034887;
        public static int white = 2131034890;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165328;
        public static int ic_launcher_foreground = 2131165329;
        public static int ic_stat_chat = 2131165338;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class string {
        public static int about_text = 2131689499;
        public static int app_name = 2131689501;
        public static int cache_cleared = 2131689509;
        public static int download_failed = 2131689521;
        public static int download_started = 2131689522;
        public static int menu_about = 2131689569;
        public static int menu_app_settings = 2131689570;
        public static int menu_croco = 2131689571;
        public static int menu_hard_reload = 2131689572;
        public static int menu_reload = 2131689573;
        public static int menu_settings = 2131689574;
        public static int menu_share = 2131689575;
        public static int notify_channel = 2131689638;
        public static int notify_channel_desc = 2131689639;
        public static int notify_keepalive_channel = 2131689640;
        public static int notify_keepalive_channel_desc = 2131689641;
        public static int notify_summary = 2131689642;
        public static int notify_text = 2131689643;
        public static int notify_title = 2131689644;
        public static int offline_retry = 2131689645;
        public static int offline_text = 2131689646;
        public static int offline_title = 2131689647;
        public static int settings_app_title = 2131689657;
        public static int settings_appearance_section = 2131689658;
        public static int settings_apply = 2131689659;
        public static int settings_dark = 2131689660;
        public static int settings_dark_auto = 2131689661;
        public static int settings_dark_off = 2131689662;
        public static int settings_dark_on = 2131689663;
        public static int settings_empty = 2131689664;
        public static int settings_font_scale = 2131689665;
        public static int settings_font_scale_hint = 2131689666;
        public static int settings_hint = 2131689667;
        public static int settings_invalid = 2131689668;
        public static int settings_notifications_section = 2131689669;
        public static int settings_notify = 2131689670;
        public static int settings_notify_hint = 2131689671;
        public static int settings_percent = 2131689672;
        public static int settings_reset = 2131689673;
        public static int settings_save = 2131689674;
        public static int settings_server_section = 2131689675;
        public static int settings_server_url = 2131689676;
        public static int settings_title = 2131689677;
        public static int settings_zoom = 2131689678;
        public static int settings_zoom_hint = 2131689679;

        private string() {
        }
    }

    public static final class style {
        public static int ThemeOverlay_Dranetix_ActionBar = 2131755643;
        public static int Theme_Dranetix = 2131755553;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2131886080;

        private xml() {
        }
    }
}
