/*
 * Collects the constants a client needs to reach the sidekey content provider: its authority
 * string, the MIME types for lists and single rows, the URIs of its endpoints, and the column
 * names its rows use.
 */
package com.dortarix.devtools.sidekey;

import android.net.Uri;

public final class SidekeyContract {
    public static final String AUTHORITY = "com.dortarix.devtools.sidekey";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/handheld_sidekeys";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/handheld_sidekey";

    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
    /**
     * Per-key URIs are built by appending a config id to this or to DEFAULT_URI.
     */
    public static final Uri CURRENT_URI = Uri.parse("content://" + AUTHORITY + "/current");
    public static final Uri DEFAULT_URI = Uri.parse("content://" + AUTHORITY + "/default");
    public static final Uri SYSTEM_CAPABILITIES = Uri.parse("content://" + AUTHORITY + "/system/capabilities");

    public static final class Data {
        public static final String NAME = "name";
        public static final String ID = "id";
        public static final String VALUE = "value";
        public static final String DEFAULT = "default";
        public static final String TYPE = "type";
    }
}
