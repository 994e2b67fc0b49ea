/*
 * Device API with the fixed key "algiz_rt8" and a fixed name; its version comes from
 * ro.build.display.id, and its serial can come from a device-specific source.
 */
package com.dortarix.developertools.deviceapi;

import android.content.Context;
import android.text.TextUtils;

import com.dortarix.developertools.deviceapi.helpers.Lovdream;
import com.dortarix.developertools.deviceapi.helpers.SerialFixer;
import com.dortarix.developertools.deviceapi.helpers.SystemProperties;

class DeviceApiAlgizRT8 extends DeviceApi {

    DeviceApiAlgizRT8(Context context, Config config) {
        super(context, config);
    }

    public String getCurrentVersion() {
        return SystemProperties.get(getContext(), "ro.build.display.id");
    }

    public String getDeviceKey() {
        return "algiz_rt8";
    }

    /**
     * Uses the Lovdream serial only when the config enables the unit serial for "algiz_rt8"; a
     * null or empty result falls back to the base serial, and every result goes through
     * SerialFixer.
     */
    public String getSerial() {
        String serial = null;

        if (getConfig().useUnitSerial("algiz_rt8")) {
            serial = new Lovdream().getSerial();
        }

        if (TextUtils.isEmpty(serial)) {
            serial = super.getSerial();
        }

        return SerialFixer.fix(getContext(), serial, getConfig());
    }

    public String getName() {
        return "Algiz RT8";
    }

}
