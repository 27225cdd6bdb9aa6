package com.obvovel.flyingfever;

public final class R {
    private R() {
    }

    public static final class array {
        public static int com_google_firebase_crashlytics_build_ids_arch;
        public static int com_google_firebase_crashlytics_build_ids_build_id;
        public static int com_google_firebase_crashlytics_build_ids_lib;

        private array() {
        }

        static {
            array.com_google_firebase_crashlytics_build_ids_lib = 2130903044;
            array.com_google_firebase_crashlytics_build_ids_build_id = 2130903043;
            array.com_google_firebase_crashlytics_build_ids_arch = 2130903042;
        }
    }

    public static final class string {
        public static int fb_login_protocol_scheme;
        public static int firebase_database_url;
        public static int default_web_client_id;
        public static int facebook_app_id;
        public static int gcm_defaultSenderId;
        public static int gcs_notification_channel_description;
        public static int gcs_notification_channel_name;
        public static int google_app_id;
        public static int google_play_games_app_id;
        public static int facebook_client_token;
        public static int permission_request_title;
        public static int project_id;
        public static int app_name;
        public static int button_continue;
        public static int google_api_key;
        public static int google_crash_reporting_api_key;
        public static int google_server_client_id;
        public static int google_storage_bucket;
        public static int access_coarse_location;
        public static int write_external_storage;
        public static int com_google_firebase_crashlytics_mapping_file_id;

        private string() {
        }

        static {
            string.fb_login_protocol_scheme = 2131886256;
            string.facebook_client_token = 2131886252;
            string.com_google_firebase_crashlytics_mapping_file_id = 2131886187;

            string.permission_request_title = 2131886345;
            string.button_continue = 2131886176;
            string.write_external_storage = 2131886513;
            string.access_coarse_location = 2131886108;

            string.app_name = 2131886164;
            string.default_web_client_id = 2131886231;
            string.facebook_app_id = 2131886251;
            string.firebase_database_url = 2131886258;
            string.gcm_defaultSenderId = 2131886259;
            string.gcs_notification_channel_description = 2131886260;
            string.gcs_notification_channel_name = 2131886261;
            string.google_api_key = 2131886262;
            string.google_app_id = 2131886263;
            string.google_crash_reporting_api_key = 2131886264;
            string.google_play_games_app_id = 2131886265;
            string.google_server_client_id = 2131886266;
            string.google_storage_bucket = 2131886267;
            string.project_id = 2131886347;
        }
    }

    public static final class xml {
        public static int network_security_config;

        private xml() {
        }

        static {
            xml.network_security_config = 2132082693;
        }
    }

    public static final class drawable {
        public static int access_tournament;
        public static int cadpa;
        public static int daily_quest;
        public static int daily_reward;
        public static int free_fuel;
        public static int fuel;
        public static int fuel_levels;
        public static int ic_stat_notify;

        public static int inapp;
        public static int logo;
        public static int lootbox;
        public static int newbie;
        public static int offer_expiring;
        public static int quest_unclaimed;
        public static int tournament_drop;
        public static int tournament_prizes;
        public static int unlock_location;
        public static int upgrade_unlocked;
        public static int welcome_back;

        private drawable() {
        }

        static {
            drawable.ic_stat_notify = 2131231045;
            drawable.inapp = 2131231057;
            drawable.logo = 2131231058;
            drawable.lootbox = 2131231059;
            drawable.newbie = 2131231222;
            drawable.offer_expiring = 2131231235;
            drawable.quest_unclaimed = 2131231239;
            drawable.tournament_drop = 2131231243;
            drawable.tournament_prizes = 2131231244;
            drawable.unlock_location = 2131231439;
            drawable.upgrade_unlocked = 2131231440;
            drawable.welcome_back = 2131231441;
            drawable.access_tournament = 2131230809;
            drawable.daily_quest = 2131230992;
            drawable.daily_reward = 2131230993;
            drawable.fuel = 2131230995;
            drawable.fuel_levels = 2131230996;
            drawable.cadpa = 2131230949;
            drawable.free_fuel = 2131230994;
        }
    }

    public static final class id {
        public static int activityRoot;
        public static int webview;
        public static int webview_twitter;

        private id() {
        }

        static {
            id.activityRoot = 2131361865;
            id.webview = 2131362569;
            id.webview_twitter = 2131362571;
        }
    }

    public static final class layout {
        public static int twitter_layout;
        public static int webview_layout;

        private layout() {
        }

        static {
            layout.twitter_layout = 2131558583;
            layout.webview_layout = 2131558584;
        }
    }

    public static final class mipmap {
        public static int ic_launcher;
        public static int ic_launcher_background;
        public static int ic_launcher_foreground;
        public static int ic_launcher_round;

        private mipmap() {
        }

        static {
            mipmap.ic_launcher = 2131689472;
            mipmap.ic_launcher_background = 2131689473;
            mipmap.ic_launcher_foreground = 2131689474;
            mipmap.ic_launcher_round = 2131689475;
        }
    }

    public static final class style {
        public static int ObvovelIdViewCustomTheme;
        public static int ObvovelShopActivityCustomTheme;

        private style() {
        }

        static {
            style.ObvovelIdViewCustomTheme = 2131951834;
            style.ObvovelShopActivityCustomTheme = 2131951835;
        }
    }
}
