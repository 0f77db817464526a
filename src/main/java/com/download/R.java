package com.download;

public final class R {
    public static final class color {
        public static final int black=2131558412;
    }
    public static final class drawable {
        public static final int horizontal_progressbar_background=2130837590;
        public static final int horizontal_progressbar_foreground=2130837591;
        public static final int progress_horizontal=2130837607;
    }
    public static final class id {
        public static final int appIcon=2131624151;
        public static final int description=2131624153;
        public static final int progress_bar=2131624152;
        public static final int title=2131624023;
    }
    public static final class layout {
        public static final int status_bar_ongoing_event_progress_bar=2130968629;
    }
    public static final class string {
        public static final int app_name=2131296276;
        public static final int download=2131296281;
        public static final int download_alert_cancel=2131296282;
        public static final int download_alert_client=2131296283;
        public static final int download_alert_file_type=2131296284;
        public static final int download_alert_network=2131296285;
        public static final int download_alert_no_sdcard=2131296286;
        public static final int download_alert_no_space=2131296287;
        public static final int download_alert_service=2131296288;
        public static final int download_alert_url=2131296289;
        public static final int download_complete=2131296290;
        public static final int download_downloading=2131296291;
        public static final int download_error=2131296292;
        public static final int download_error_cancel=2131296293;
        public static final int download_error_client=2131296294;
        public static final int download_error_file_type=2131296295;
        public static final int download_error_md5=2131296296;
        public static final int download_error_network=2131296297;
        public static final int download_error_no_sdcard=2131296298;
        public static final int download_error_no_space=2131296299;
        public static final int download_error_service=2131296300;
        public static final int download_error_url=2131296301;
        public static final int download_install=2131296302;
        public static final int download_pending=2131296303;
        public static final int download_remain_bytes=2131296304;
        public static final int download_running=2131296305;
        public static final int download_try=2131296306;
        public static final int download_unknown_title=2131296307;
        public static final int install_fail_file_not_exist=2131296332;
        public static final int notification_download_complete=2131296348;
        public static final int notification_filename_extras=2131296349;
        public static final int notification_filename_separator=2131296350;
        public static final int notification_paused_by_app=2131296351;
        public static final int warning_sdcard_unmounted=2131296373;
        public static final int warning_unknown_version=2131296374;
        public static final int warning_update_info=2131296375;
    }
    public static final class style {
        public static final int progressbar_horizontal=2131427742;
    }
}
