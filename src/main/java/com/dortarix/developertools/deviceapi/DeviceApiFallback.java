/*
 * Device API used when no specific one applies: its name is Build.MODEL and its key is that model
 * lowercased with spaces turned into underscores, e.g. "Nautiz X2" gives "nautiz_x2".
 */
package com.dortarix.developertools.deviceapi;

import android.content.Context;
import android.os.Build;

import com.dortarix.developertools.deviceapi.helpers.SystemProperties;

class DeviceApiFallback extends DeviceApi {

    DeviceApiFallback(Context context, Config config) {
        super(context, config);
    }

    public String getCurrentVersion() {
        return SystemProperties.get(getContext(), "ro.build.display.id");
    }

    public String getDeviceKey() {
        return Build.MODEL.toLowerCase().replace(' ', '_');
    }

    public String getName() {
        return Build.MODEL;
    }

}
