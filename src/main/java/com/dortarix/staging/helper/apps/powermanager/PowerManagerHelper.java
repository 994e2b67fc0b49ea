package com.dortarix.staging.helper.apps.powermanager;

import android.content.Context;
import android.os.PowerManager;

import java.lang.reflect.Method;

import timber.log.Timber;

public class PowerManagerHelper {

    private static final String TAG = PowerManagerHelper.class.getSimpleName();

    private final PowerManager powerManager;

    private PowerManagerHelper(Context context) {
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    public static PowerManagerHelper getInstance(Context context) {
        return new PowerManagerHelper(context);
    }

    public void reboot() {
        Timber.tag(TAG).d("reboot");
        powerManager.reboot(null);
    }

    public void shutdown() {
        Timber.tag(TAG).d("shutdown");
        try {
            // hidden: shutdown(boolean confirm, String reason, boolean wait)
            Method method = powerManager.getClass().getMethod("shutdown", boolean.class, String.class, boolean.class);
            method.invoke(powerManager, false, null, false);
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "shutdown failed");
        }
    }
}
