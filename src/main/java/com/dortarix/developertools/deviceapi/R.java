package com.dortarix.developertools.deviceapi;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 0x7F10001E;

        public static final int apply_update_dialog_loading = 0x7F100020;

        public static final int dialog_update_error_message_copy = 0x7F10004B;

        public static final int dialog_update_error_message_recovery = 0x7F10004C;
    }
}
