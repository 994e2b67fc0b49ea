/*
 * Implements the device interface with no scanner behaviour: trigger, initialize, deinitialize and
 * the power alarm do nothing, hasScanner returns false, and the version comes from the standard
 * display id property.
 */
package com.dortarix.staging.sdk;

import android.content.Context;

public class NautizX6Impl extends DeviceApi {

    private static String TAG = NautizX6Impl.class.getSimpleName();

    NautizX6Impl(String device, Context context, ScannerCallback scannerCallback) {
        super(device, context, scannerCallback);
        // The static TAG is rewritten by each instance with its device suffix.
        TAG = NautizX6Impl.class.getSimpleName() + "." + device;
    }

    @Override
    public void setScannerTriggerOn(int value) {
    }

    @Override
    public boolean hasScanner() {
        return false;
    }

    @Override
    public void initialize() {
    }

    @Override
    public void deinitialize() {
    }

    @Override
    public String getVersionPropKey() {
        return "ro.build.display.id";
    }

    @Override
    public void setPowerAlarm(Context context, PowerAlarmType type, boolean enabled, int hour, int minutes) {

    }

}
