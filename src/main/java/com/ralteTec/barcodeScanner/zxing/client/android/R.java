package com.ralteTec.barcodeScanner.zxing.client.android;

import android.app.Activity;
import android.content.Context;

public class R {
    // Resolves a resource id by name at runtime from the host application's package
    private static int getId(Activity _activity, String str, String type) {
        Context context = _activity.getApplicationContext();
        return context.getResources().getIdentifier(str, type, context.getPackageName());
    }

    public static class raw {
        public static int beep(Activity _activity) {
            return getId(_activity, "barcode_scanner_beep", "raw");
        }
    }

    public static class layout {
        public static int capture_activity(Activity _activity) {
            return getId(_activity, "barcode_scanner_capture_activity", "layout");
        }
    }

    public static class id {
        public static int viewfinder_view(Activity _activity) {
            return getId(_activity, "barcode_scanner_viewfinder_view", "id");
        }

        public static int flip_button(Activity _activity) {
            return getId(_activity, "barcode_scanner_flip_button", "id");
        }

        public static int torch_button(Activity _activity) {
            return getId(_activity, "barcode_scanner_torch_button", "id");
        }

        public static int preview_view(Activity _activity) {
            return getId(_activity, "barcode_scanner_preview_view", "id");
        }

        public static int decode(Activity _activity) {
            return getId(_activity, "barcode_scanner_decode", "id");
        }

        public static int decode_succeeded(Activity _activity) {
            return getId(_activity, "barcode_scanner_decode_succeeded", "id");
        }

        public static int decode_failed(Activity _activity) {
            return getId(_activity, "barcode_scanner_decode_failed", "id");
        }

        public static int return_scan_result(Activity _activity) {
            return getId(_activity, "barcode_scanner_return_scan_result", "id");
        }

        public static int quit(Activity _activity) {
            return getId(_activity, "barcode_scanner_quit", "id");
        }
    }
}
