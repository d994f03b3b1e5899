package com.jalrorel.game.free.odysseus1;

public final class R {
    private R() {}

    public static final class color {
        public static final int icon_color = 2131099895;
        private color() {}
    }

    public static final class drawable {
        public static final int anp_bell = 2131230875;
        public static final int anp_clock = 2131230876;
        public static final int anp_event = 2131230877;
        public static final int anp_heart = 2131230878;
        public static final int anp_message = 2131230879;
        public static final int anp_star = 2131230880;
        public static final int app_icon = 2131230881;
        public static final int ic_launcher_background = 2131231146;
        public static final int ic_launcher_foreground = 2131231147;
        public static final int launcher = 2131231213;
        private drawable() {}
    }

    public static final class integer {
        public static final int google_play_services_version = 2131427341;
        private integer() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131689474;
        private mipmap() {}
    }

    public static final class string {
        public static final int app_name = 2131951709;
        public static final int default_web_client_id = 2131952053;
        public static final int firebase_database_url = 2131952098;
        public static final int gcm_defaultSenderId = 2131952100;
        public static final int google_api_key = 2131952101;
        public static final int google_app_id = 2131952102;
        public static final int google_crash_reporting_api_key = 2131952103;
        public static final int google_storage_bucket = 2131952104;
        public static final int project_id = 2131952297;
        private string() {}
    }

    public static final class xml {
        public static final int network_security_config = 2132148229;
        private xml() {}
    }
}
