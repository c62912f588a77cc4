package za.co.calvetra.app;

public final class R {
    private R() {}

    public static final class color {
        public static int colorAccent = 2131099696;
        public static int colorPrimary = 2131099697;
        public static int colorPrimaryDark = 2131099698;
        public static int ic_launcher_background = 2131099720;

        private color() {}
    }

    public static final class drawable {
        public static int ic_car_hazard = 2131230839;
        public static int ic_car_recenter = 2131230840;
        public static int ic_car_search = 2131230841;
        public static int ic_car_sos = 2131230842;
        public static int ic_launcher_background = 2131230843;
        public static int ic_launcher_foreground = 2131230844;
        public static int splash = 2131230878;

        private drawable() {}
    }

    public static final class layout {
        public static int activity_main = 2131492892;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_background = 2131558401;
        public static int ic_launcher_foreground = 2131558402;
        public static int ic_launcher_round = 2131558403;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int capacitor_background_geolocation_notification_channel_name = 2131689508;
        public static int capacitor_background_geolocation_notification_color = 2131689509;
        public static int capacitor_background_geolocation_notification_icon = 2131689510;
        public static int custom_url_scheme = 2131689531;
        public static int gcm_defaultSenderId = 2131689541;
        public static int google_api_key = 2131689545;
        public static int google_app_id = 2131689546;
        public static int google_crash_reporting_api_key = 2131689547;
        public static int google_storage_bucket = 2131689548;
        public static int package_name = 2131689558;
        public static int project_id = 2131689559;
        public static int title_activity_main = 2131689562;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131755013;
        public static int AppTheme_NoActionBar = 2131755014;
        public static int AppTheme_NoActionBarLaunch = 2131755015;

        private style() {}
    }

    public static final class xml {
        public static int automotive_app_desc = 2131886080;
        public static int backup_rules = 2131886081;
        public static int config = 2131886083;
        public static int data_extraction_rules = 2131886084;
        public static int file_paths = 2131886085;

        private xml() {}
    }
}
