/*
 * Device API whose key is always "algiz_rt7", with a fixed display name and its version read from
 * the ro.build.display.id system property through SystemProperties.
 */
package com.dortarix.developertools.deviceapi;

import android.content.Context;

import com.dortarix.developertools.deviceapi.helpers.SystemProperties;

class DeviceApiAlgizRT7 extends DeviceApi {

    DeviceApiAlgizRT7(Context context, Config config) {
        super(context, config);
    }

    public String getCurrentVersion() {
        return SystemProperties.get(getContext(), "ro.build.display.id");
    }

    public String getDeviceKey() {
        return "algiz_rt7";
    }

    public String getName() {
        return "Algiz RT7";
    }

}
