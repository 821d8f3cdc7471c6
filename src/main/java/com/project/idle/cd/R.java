package com.project.idle.cd;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int unity_static_splash = 2131230929;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int app_icon = 2131558400;
        public static int app_icon_round = 2131558401;
        public static int ic_launcher_background = 2131558404;
        public static int ic_launcher_foreground = 2131558405;

        private mipmap() {
        }
    }

    public static final class string {
        public static int adjust = 2131689505;
        public static int android_package_name = 2131689506;
        public static int app_name = 2131689508;
        public static int cg_google_app_id = 2131689530;
        public static int china = 2131689531;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131689532;
        public static int constants = 2131689574;
        public static int dd_google_app_id = 2131689591;
        public static int default_web_client_id = 2131689595;
        public static int facebook_app_client_token = 2131689596;
        public static int facebook_app_id = 2131689597;
        public static int game_id = 2131689807;
        public static int game_view_content_description = 2131689808;
        public static int gcm_defaultSenderId = 2131689809;
        public static int google_ad_app_id = 2131689810;
        public static int google_api_key = 2131689811;
        public static int google_app_id = 2131689812;
        public static int google_crash_reporting_api_key = 2131689813;
        public static int google_storage_bucket = 2131689814;
        public static int helpshift = 2131689815;
        public static int is_offline_games = 2131689816;
        public static int project_id = 2131689833;
        public static int rum = 2131689834;
        public static int secret_android_game = 2131689843;
        public static int secret_android_production = 2131689844;
        public static int secret_android_sandbox = 2131689845;
        public static int smarthelp = 2131689857;
        public static int tga = 2131689859;
        public static int tga_encryption_info = 2131689860;
        public static int tga_inited_early = 2131689861;
        public static int umbra_gateway = 2131689862;

        private string() {
        }
    }
}
