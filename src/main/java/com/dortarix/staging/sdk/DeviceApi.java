/*
 * Gives device-specific scanner and power-alarm support behind one abstract type. A factory picks
 * the implementation from the device model string. Model, version and serial lookups are shared
 * here; version and serial prefer the developer tools DeviceApi and fall back to Build values when
 * it returns null.
 */
package com.dortarix.staging.sdk;

import android.content.Context;
import android.os.Build;

import timber.log.Timber;

public abstract class DeviceApi {

    private static final String TAG = DeviceApi.class.getSimpleName();

    /**
     * Implementations report each scan as decoded data plus a code name, or report an error
     * message.
     */
    public interface ScannerCallback {
        void onScanResult(String data, String codeName);

        void onScanError(String errorMessage);
    }

    public enum PowerAlarmType {
        STARTUP,
        SHUTDOWN
    }

    private final String device;
    protected Context context;
    protected ScannerCallback scannerCallback;

    /**
     * Package-private, so only classes in this package can extend it.
     */
    DeviceApi(String device, Context context, ScannerCallback scannerCallback) {
        this.device = device;
        this.context = context;
        this.scannerCallback = scannerCallback;
    }

    public abstract void setScannerTriggerOn(int value);

    public abstract boolean hasScanner();

    public abstract void initialize();

    public abstract void deinitialize();

    public abstract String getVersionPropKey();

    public abstract void setPowerAlarm(Context context, PowerAlarmType type, boolean enabled, int hour, int minutes);

    /**
     * The default only logs a warning; implementations with scanner power control override it.
     */
    public void setPower(boolean power) {
        Timber.tag(TAG).w("setPower(%s): no scanner power control on %s", power, device);
    }

    public String getModel() {
        return device;
    }

    public String getVersion() {
        com.dortarix.developertools.deviceapi.DeviceApi api = com.dortarix.developertools.deviceapi.DeviceApi.get(context);
        // Build.DISPLAY is used when the developer tools DeviceApi returns null.
        return api != null ? api.getCurrentVersion() : Build.DISPLAY;
    }

    public String getSerial() {
        com.dortarix.developertools.deviceapi.DeviceApi api = com.dortarix.developertools.deviceapi.DeviceApi.get(context);
        // Build.SERIAL is the fallback when the developer tools API is absent.
        return api != null ? api.getSerial() : Build.SERIAL;
    }

    public static class Factory {

        public static DeviceApi create(Context context, ScannerCallback scannerCallback) {
            // Several spellings of the same model, and related models, map to one implementation.
            switch (Build.MODEL) {
                case "Nautiz X2":
                case "NAUTIZ_X2":
                    return new NautizX2Impl(Build.MODEL, context, scannerCallback);
                case "Nautiz X41":
                    return new NautizX41Impl(Build.MODEL, context, scannerCallback);
                case "Nautiz_X9":
                case "Nautiz X9P":
                    return new NautizX9Impl(Build.MODEL, context, scannerCallback);
                case "NAUTIZ_X6":
                case "NAUTIZ_X6P":
                case "Algiz RT7":
                case "ALGIZ_RT8":
                case "ALGIZ_RT10":
                    return new NautizX6Impl(Build.MODEL, context, scannerCallback);
                // Unknown models yield null, so callers must check the result before use.
                default:
                    Timber.tag(TAG).e("%s is not supported", Build.MODEL);
                    return null;
            }
        }
    }
}
