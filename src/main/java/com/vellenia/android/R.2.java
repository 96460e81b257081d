package com.vellenia.android;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2131034225;
        public static int vellenia_launch_background = 2131035051;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165354;
        public static int ic_launcher_foreground = 2131165355;
        public static int vellenia_splash_icon = 2131165426;
        public static int vellenia_splash_system_icon = 2131165427;
        public static int splash = 2131165442;

        private drawable() {
        }
    }

    public static final class id {
        public static int vellenia_launch_logo = 2131231034;
        public static int vellenia_launch_overlay = 2131231035;
        public static int vellenia_launch_retry = 2131231036;
        public static int vellenia_launch_subtitle = 2131231037;
        public static int vellenia_launch_title = 2131231038;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int vellenia_launch_overlay = 2131427431;

        private layout() {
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
        public static int app_name = 2131755036;
        public static int custom_url_scheme = 2131755073;
        public static int gcm_defaultSenderId = 2131755083;
        public static int google_api_key = 2131755084;
        public static int google_app_id = 2131755085;
        public static int google_crash_reporting_api_key = 2131755086;
        public static int google_storage_bucket = 2131755087;
        public static int vellenia_launch_retry = 2131755196;
        public static int vellenia_launch_tagline = 2131755197;
        public static int vellenia_launch_waiting = 2131755198;
        public static int vellenia_notification_channel = 2131755199;
        public static int notification_alarms = 2131755203;
        public static int notification_messages = 2131755204;
        public static int notification_reminders = 2131755205;
        public static int notification_updates = 2131755206;
        public static int package_name = 2131755207;
        public static int project_id = 2131755213;
        public static int title_activity_main = 2131755221;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131820555;
        public static int AppTheme_NoActionBar = 2131820556;
        public static int AppTheme_NoActionBarLaunch = 2131820557;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131951616;
        public static int network_security_config = 2131951622;

        private xml() {
        }
    }
}
