package com.obvovel.flyingfever;

public final class R {
    private R() {}

    public static final class array {
        public static int com_google_firebase_crashlytics_build_ids_arch = 0x7f030000;
        public static int com_google_firebase_crashlytics_build_ids_build_id = 0x7f030001;
        public static int com_google_firebase_crashlytics_build_ids_lib = 0x7f030002;

        private array() {}
    }

    public static final class drawable {
        public static int access_tournament = 0x7f08005d;
        public static int cadpa = 0x7f08009e;
        public static int daily_quest = 0x7f0800c9;
        public static int daily_reward = 0x7f0800ca;
        public static int free_fuel = 0x7f0800cc;
        public static int fuel = 0x7f0800cd;
        public static int fuel_levels = 0x7f0800ce;
        public static int ic_close = 0x7f0800ff;
        public static int ic_home = 0x7f080100;
        public static int ic_stat_notify = 0x7f080101;
        public static int inapp = 0x7f08010e;
        public static int logo = 0x7f080110;
        public static int lootbox = 0x7f080111;
        public static int newbie = 0x7f0801b5;
        public static int offer_expiring = 0x7f0801c5;
        public static int quest_unclaimed = 0x7f0801c9;
        public static int tournament_drop = 0x7f0801d3;
        public static int tournament_prizes = 0x7f0801d4;
        public static int unlock_location = 0x7f080232;
        public static int upgrade_unlocked = 0x7f080233;
        public static int welcome_back = 0x7f080234;

        private drawable() {}
    }

    public static final class id {
        public static int activityRoot = 0x7f090049;
        public static int button_close = 0x7f090091;
        public static int button_home = 0x7f090092;
        public static int webview = 0x7f0902d9;
        public static int webview_layout = 0x7f0902da;
        public static int webview_twitter = 0x7f0902dc;

        private id() {}
    }

    public static final class layout {
        public static int twitter_layout = 0x7f0c00b3;
        public static int webview = 0x7f0c00b4;
        public static int webview_layout = 0x7f0c00b5;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_background = 0x7f0e0001;
        public static int ic_launcher_foreground = 0x7f0e0002;
        public static int ic_launcher_round = 0x7f0e0003;

        private mipmap() {}
    }

    public static final class string {
        public static int access_coarse_location = 0x7f10001c;
        public static int app_name = 0x7f10001e;
        public static int button_continue = 0x7f10002a;
        public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f100035;
        public static int default_web_client_id = 0x7f100061;
        public static int facebook_app_id = 0x7f10007e;
        public static int facebook_client_token = 0x7f10007f;
        public static int fb_login_protocol_scheme = 0x7f100083;
        public static int firebase_database_url = 0x7f100085;
        public static int gcm_defaultSenderId = 0x7f100086;
        public static int gcs_notification_channel_description = 0x7f100087;
        public static int gcs_notification_channel_name = 0x7f100088;
        public static int google_api_key = 0x7f100089;
        public static int google_app_id = 0x7f10008a;
        public static int google_crash_reporting_api_key = 0x7f10008b;
        public static int google_play_games_app_id = 0x7f10008c;
        public static int google_server_client_id = 0x7f10008d;
        public static int google_storage_bucket = 0x7f10008e;
        public static int permission_request_title = 0x7f1000ed;
        public static int project_id = 0x7f1000ef;
        public static int write_external_storage = 0x7f100179;

        private string() {}
    }

    public static final class style {
        public static int ObvovelIdViewCustomTheme = 0x7f1100b9;
        public static int ObvovelShopActivityCustomTheme = 0x7f1100ba;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f130003;

        private xml() {}
    }
}
