/*
 * Device API whose key is always "nautiz_x41", with a fixed display name and its version read from
 * the ro.build.display.id system property through SystemProperties.
 */
package com.dortarix.developertools.deviceapi;

import android.content.Context;

import com.dortarix.developertools.deviceapi.helpers.SystemProperties;

class DeviceApiNautizX41 extends DeviceApi {

    DeviceApiNautizX41(Context context, Config config) {
        super(context, config);
    }

    public String getCurrentVersion() {
        return SystemProperties.get(getContext(), "ro.build.display.id");
    }

    public String getDeviceKey() {
        return "nautiz_x41";
    }

    public String getName() {
        return "Nautiz X41";
    }

}
