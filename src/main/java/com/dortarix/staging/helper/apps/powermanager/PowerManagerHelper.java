/*
 * Wraps the system PowerManager to reboot or shut down the device, logging each request first.
 */
package com.dortarix.staging.helper.apps.powermanager;

import android.content.Context;
import android.os.PowerManager;

import timber.log.Timber;

public class PowerManagerHelper {

    private static final String TAG = PowerManagerHelper.class.getSimpleName();

    private final PowerManager powerManager;

    private PowerManagerHelper(Context context) {
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    /**
     * No caching: each call builds a new helper around the context's power service.
     */
    public static PowerManagerHelper getInstance(Context context) {
        return new PowerManagerHelper(context);
    }

    public void reboot() {
        Timber.tag(TAG).d("reboot");
        // A null reason asks for a plain reboot.
        powerManager.reboot(null);
    }

    public void shutdown() {
        Timber.tag(TAG).d("shutdown");
        // hidden: shutdown(boolean confirm, String reason, boolean wait)
        powerManager.shutdown(false, null, false);
    }
}
