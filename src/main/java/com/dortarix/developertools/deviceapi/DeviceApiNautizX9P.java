/*
 * Device API with the fixed key "nautiz_x9p" and a fixed name; its version comes from
 * ro.amobile.software.version, and its serial can come from a device-specific source.
 */
package com.dortarix.developertools.deviceapi;

import android.content.Context;
import android.text.TextUtils;

import com.dortarix.developertools.deviceapi.helpers.SystemUtil;
import com.dortarix.developertools.deviceapi.helpers.SerialFixer;
import com.dortarix.developertools.deviceapi.helpers.SystemProperties;

class DeviceApiNautizX9P extends DeviceApi {

    DeviceApiNautizX9P(Context context, Config config) {
        super(context, config);
    }

    public String getCurrentVersion() {
        return SystemProperties.get(getContext(), "ro.amobile.software.version");
    }

    public String getDeviceKey() {
        return "nautiz_x9p";
    }

    /**
     * Takes SystemUtil.getZoomsmartSerial only when the config enables the unit serial for
     * "nautiz_x9p"; a null or empty result falls back to the base serial, and every result goes
     * through SerialFixer.
     */
    public String getSerial() {
        String serial = null;

        if (getConfig().useUnitSerial("nautiz_x9p")) {
            serial = SystemUtil.getZoomsmartSerial();
        }

        if (TextUtils.isEmpty(serial)) {
            serial = super.getSerial();
        }

        return SerialFixer.fix(getContext(), serial, getConfig());
    }

    public String getName() {
        return "Nautiz X9P";
    }

}
