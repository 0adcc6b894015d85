package com.sysanex.front;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int cdv_background_color = 0x7f050031;
        public static int cdv_splashscreen_background = 0x7f050032;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int flip_camera = 0x7f070067;
        public static int ic_action_next_item = 0x7f070069;
        public static int ic_action_previous_item = 0x7f07006a;
        public static int ic_action_remove = 0x7f07006b;
        public static int ic_cdv_splashscreen = 0x7f070073;
        public static int toggle_torch = 0x7f07008c;
    }

    public static final class id {
        private id() {
        }

        public static int barcode_image_view = 0x7f080040;
        public static int barcode_scanner_decode = 0x7f080041;
        public static int barcode_scanner_decode_failed = 0x7f080042;
        public static int barcode_scanner_decode_succeeded = 0x7f080043;
        public static int barcode_scanner_flip_button = 0x7f080044;
        public static int barcode_scanner_preview_view = 0x7f080045;
        public static int barcode_scanner_quit = 0x7f080046;
        public static int barcode_scanner_return_scan_result = 0x7f080047;
        public static int barcode_scanner_torch_button = 0x7f080048;
        public static int barcode_scanner_viewfinder_view = 0x7f080049;
    }

    public static final class layout {
        private layout() {
        }

        public static int barcode_scanner_capture_activity = 0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class raw {
        private raw() {
        }

        public static int barcode_scanner_beep = 0x7f0d0000;
    }

    public static final class string {
        private string() {
        }

        public static int activity_name = 0x7f0e001d;
        public static int app_name = 0x7f0e0020;
        public static int launcher_name = 0x7f0e0034;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_App_SplashScreen = 0x7f0f013e;
        public static int Theme_Cordova_App_DayNight = 0x7f0f0155;
    }

    public static final class xml {
        private xml() {
        }

        public static int cdv_core_file_provider_paths = 0x7f110000;
        public static int config = 0x7f110001;
        public static int network_security_config = 0x7f110002;
    }
}
