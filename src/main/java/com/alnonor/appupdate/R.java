package com.alnonor.appupdate;

public final class R {

    private R() {
    }

    public static final class string {
        public static int update_found = 0x7f090072;
        public static int update_size = 0x7f090085;
        public static int update_package_size = 0x7f09007b;
        public static int update_release_notes = 0x7f09007f;
        public static int update_required = 0x7f090080;
        public static int update_required_subtitle = 0x7f090082;
        public static int update_required_badge = 0x7f090081;
        public static int update_version = 0x7f090088;
        public static int update_downloading = 0x7f09006f;
        public static int update_verifying = 0x7f090087;
        public static int update_ready = 0x7f09007e;
        public static int update_waiting = 0x7f090089;
        public static int update_paused = 0x7f09007c;
        public static int update_download = 0x7f09006e;
        public static int update_retry = 0x7f090083;
        public static int update_install = 0x7f090075;
        public static int update_loading = 0x7f090079;
        public static int update_permission = 0x7f09007d;
        public static int update_settings = 0x7f090084;
        public static int update_later = 0x7f090077;
        public static int update_hide = 0x7f090074;
        public static int update_exit = 0x7f090070;
        public static int update_cancel = 0x7f09006c;
        public static int update_check = 0x7f09006d;
        public static int update_network_error = 0x7f09007a;
        public static int update_generic_error = 0x7f090073;
        public static int update_installer = 0x7f090076;
        public static int update_latest_version = 0x7f090078;
        public static int update_file_error = 0x7f090071;
        public static int update_storage_error = 0x7f090086;

        private string() {
        }
    }

    public static final class xml {
        public static int app_update_paths = 0x7f0c0000;

        private xml() {
        }
    }
}
