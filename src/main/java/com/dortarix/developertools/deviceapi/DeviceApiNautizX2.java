/*
 * Device API with the fixed key "nautiz_x2" and a fixed name; the system property holding its
 * version depends on the Android release it runs on.
 */
package com.dortarix.developertools.deviceapi;

import android.content.Context;
import android.os.Build;

import com.dortarix.developertools.deviceapi.helpers.SystemProperties;

class DeviceApiNautizX2 extends DeviceApi {

    DeviceApiNautizX2(Context context, Config config) {
        super(context, config);
    }

    public String getCurrentVersion() {
        String versionPropKey;
        // SDK 23 (M) reads ro.bdmisc.software_version; LOLLIPOP, LOLLIPOP_MR1 and N read
        // ro.custom.build.version; every other level falls back to ro.build.display.id.
        switch (Build.VERSION.SDK_INT) {
            case Build.VERSION_CODES.M:
                versionPropKey = "ro.bdmisc.software_version";
                break;
            case Build.VERSION_CODES.LOLLIPOP_MR1:
            case Build.VERSION_CODES.LOLLIPOP:
            case Build.VERSION_CODES.N:
                versionPropKey = "ro.custom.build.version";
                break;
            default:
                versionPropKey = "ro.build.display.id";
        }
        return SystemProperties.get(getContext(), versionPropKey);
    }

    public String getDeviceKey() {
        return "nautiz_x2";
    }

    public String getName() {
        return "Nautiz X2";
    }

}
