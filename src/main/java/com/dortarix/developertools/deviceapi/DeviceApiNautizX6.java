/*
 * Nautiz X6 flavour of DeviceApi: the version comes from the ro.build.display.id property, the
 * device key can name the EU SKU, and the serial prefers the unit serial, falling back to the
 * base-class lookup.
 */
package com.dortarix.developertools.deviceapi;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.dortarix.developertools.deviceapi.helpers.SerialFixer;
import com.dortarix.developertools.deviceapi.helpers.SystemProperties;
import com.dortarix.developertools.deviceapi.helpers.SystemUtil;

class DeviceApiNautizX6 extends DeviceApi {

    DeviceApiNautizX6(Context context, Config config) {
        super(context, config);

    }

    public String getCurrentVersion() {
        return SystemProperties.get(getContext(), "ro.build.display.id");
    }

    public String getDeviceKey() {
        if (getConfig().useSkuDeviceKey() && isEuSku()) {
            return "nautiz_x6_eu";
        } else {
            return "nautiz_x6";
        }
    }

    private boolean isEuSku() {
        return "NAUTIZ_X6_EEA".equals(Build.PRODUCT);
    }

    public String getSerial() {
        String serial = null;

        // Looked up under nautiz_x6 even when the key in use is nautiz_x6_eu.
        if (getConfig().useUnitSerial("nautiz_x6")) {
            serial = SystemUtil.getUnistrongSerial();
            // EU SKU units append E, e.g. unit serial 12345 on product NAUTIZ_X6_EEA gives 12345E.
            if (!TextUtils.isEmpty(serial) && isEuSku()) {
                serial += "E";
            }
        }

        if (TextUtils.isEmpty(serial)) {
            serial = super.getSerial();
        }

        return SerialFixer.fix(getContext(), serial, getConfig());
    }

    public String getName() {
        return "Nautiz X6";
    }

}
