package com.dortarix.developertools.deviceapi;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.dortarix.developertools.deviceapi.helpers.SerialFixer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base class for all devices.
 * <p>
 * Provides a framework for creating a device specific class and also provides a
 * get() method for retrieving a device specific class instance when running embedded
 * in a Handheld device.
 * <p>
 * On a non-Handheld device, get() can still provide a fallback class if allowed by the config.
 */
public abstract class DeviceApi {
    /**
     * Values returned by getScannerType(). Only SCANNERTYPE_NONE means no scanner, so
     * SCANNERTYPE_UNKNOWN still makes hasScanner() true.
     */
    public static final int SCANNERTYPE_UNKNOWN = -1;
    public static final int SCANNERTYPE_NONE = 0;
    public static final int SCANNERTYPE_1D = 1;
    public static final int SCANNERTYPE_2D = 2;

    /**
     * CLASS retention keeps this marker out of runtime reflection. It only tags int values as
     * scanner types.
     */
    @Retention(RetentionPolicy.CLASS)
    public @interface ScannerType {}

    private Context context;
    private Config config;

    /**
     * Returns instance of a device specific class.
     *
     * @param context Application context
     * @return device specific class instance, or null for unsupported non-Handheld devices
     */
    public static DeviceApi get(Context context) {
        // Uses the shared Config.DEFAULT instance, so any setter called on DEFAULT changes the
        // result here.
        return get(context, Config.DEFAULT);
    }

    public static DeviceApi get(Context context, Config config) {
        // Matching is exact and case-sensitive, so a model reporting another spelling falls to
        // default. The X2 is listed under two spellings for that reason. Keep this list in step
        // with isHandheldDevice().
        switch (Build.MODEL) {
            case "Algiz RT7":
                return new DeviceApiAlgizRT7(context, config);
            case "ALGIZ_RT8":
                return new DeviceApiAlgizRT8(context, config);
            case "ALGIZ_RT10":
                return new DeviceApiAlgizRT10(context, config);
            case "NAUTIZ_X2":
            case "Nautiz X2":
                return new DeviceApiNautizX2(context, config);
            case "NAUTIZ_X6":
                return new DeviceApiNautizX6(context, config);
            case "NAUTIZ_X6P":
                return new DeviceApiNautizX6P(context, config);
            case "Nautiz_X9":
                return new DeviceApiNautizX9(context, config);
            case "Nautiz X9P":
                return new DeviceApiNautizX9P(context, config);
            case "Nautiz X41":
                return new DeviceApiNautizX41(context, config);
            default:
                Log.e(DeviceApi.class.getSimpleName(), Build.MODEL + "/" + Build.DEVICE + " is not supported!");
                // A generic device is recognised by MANUFACTURER or BRAND and always gets the
                // fallback, whatever allowNonHandheld says.
                if ("handheld".equals(Build.MANUFACTURER.toLowerCase())
                        || "handheld".equals(Build.BRAND.toLowerCase())
                ) {
                    Log.w(DeviceApi.class.getSimpleName(), "Using FallbackDevice for generic handheld device (MANUFACTURER = " + Build.MANUFACTURER + ", BRAND = " + Build.BRAND + ")");
                    return new DeviceApiFallback(context, config);
                } else {
                    // Any other device gets the fallback only when allowed. Otherwise get()
                    // returns null, and callers must check for it.
                    if (config.allowNonHandheld()) {
                        Log.w(DeviceApi.class.getSimpleName(), "Unsupported hardware with MANUFACTURER = " + Build.MANUFACTURER + " and BRAND = " + Build.BRAND);
                        return new DeviceApiFallback(context, config);
                    } else {
                        Log.e(DeviceApi.class.getSimpleName(), "Unsupported hardware with MANUFACTURER = " + Build.MANUFACTURER + " and BRAND = " + Build.BRAND);
                        return null;
                    }
                }
        }
    }

    /**
     * Mirrors the model list and the manufacturer/brand test in get(), so a true result means
     * get() does not return null.
     */
    public static boolean isHandheldDevice() {
        switch (Build.MODEL) {
            case "Algiz RT7":
            case "ALGIZ_RT8":
            case "ALGIZ_RT10":
            case "NAUTIZ_X2":
            case "Nautiz X2":
            case "NAUTIZ_X6":
            case "NAUTIZ_X6P":
            case "Nautiz_X9":
            case "Nautiz X9P":
            case "Nautiz X41":
                return true;
            default:
                return "handheld".equals(Build.MANUFACTURER.toLowerCase())
                        || "handheld".equals(Build.BRAND.toLowerCase())
                ;
        }
    }

    public static String getVersion() {
        return "0.9.4";
    }

    /**
     * Package-private, so device classes can only be defined in this package.
     */
    DeviceApi(Context context, Config config) {
        this.context = context;
        this.config = config;
    }

    protected Context getContext() {
        return context;
    }

    protected Config getConfig() {
        return config;
    }

    /**
     * Supposed to return the device name, eg "Nautiz X2".
     *
     * @return device name
     */
    public abstract String getName();

    /**
     * Supposed to return a device key, eg "nautiz_x2"
     *
     * @return device key
     */
    public abstract String getDeviceKey();

    /**
     * Return version of the current Android installation.
     *
     * @return version of Android installation
     */
    public abstract String getCurrentVersion();

    /**
     * Return the device serial number
     * <p>
     * Requires "Read phone status and identity" (aka READ_PHONE_STATE) on Android 8.0+
     * when Build.SERIAL is unknown.
     *
     * @return device serial number or replacement
     */
    public String getSerial() {
        String serial = Build.SERIAL;
        // Build.getSerial() exists only from API 26 and needs READ_PHONE_STATE. It is tried only
        // when Build.SERIAL reports "unknown".
        if ("unknown".equals(serial) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PERMISSION_GRANTED) {
                try {
                    // A SecurityException is swallowed and leaves serial as "unknown", which still
                    // goes through SerialFixer.fix.
                    serial = Build.getSerial();
                } catch (SecurityException ignore) {
                }
            }
        }
        return SerialFixer.fix(getContext(), serial, getConfig());
    }

    /**
     * Returns true if the device has a scanner.
     *
     * @return true if the device has a scanner
     */
    public boolean hasScanner() {
        return getScannerType() != SCANNERTYPE_NONE;
    }

    /**
     * Returns the scanner type. See SCANNER constants.
     *
     * @return Scanner type
     */
    public @ScannerType int getScannerType() {
        // Base default, so hasScanner() is false unless a subclass overrides this.
        return SCANNERTYPE_NONE;
    }

    @SuppressWarnings("unused")
    public static class Config {
        /**
         * Public, mutable and not final. The setters return the same instance, so changing DEFAULT
         * affects every later get(context) call.
         */
        public static Config DEFAULT = new Config()
                .useUnitSerial(true)
                .useSkuDeviceKey(false)
                .allowNonHandheld(false)
                .createRandomSerial(false)
                .useAndroidIdAsSerial(false);

        /**
         * Device keys for which the unit serial is used, where "*" stands for all devices. The
         * list may hold duplicates, because enabling never checks for an existing entry.
         */
        private List<String> useUnitSerial = new ArrayList<>();
        private boolean useSkuDeviceKey = false;
        private boolean allowNonHandheld = false;
        private boolean createRandomSerial = false;
        private boolean useAndroidIdAsSerial = false;

        /**
         * Always use unit serial number when available.
         * <p>
         * Defaults to true.
         *
         * @return true if unit serial should be used for all devices
         */
        public boolean useUnitSerial() {
            // True only for the "*" entry. Per-device entries added with useUnitSerial(key, true)
            // are ignored here.
            return useUnitSerial.contains("*");
        }

        /**
         * Always use unit serial number when available.
         * <p>
         * Defaults to true.
         *
         * @param deviceKey device key to check
         * @return true if unit serial should be used for this device
         */
        public boolean useUnitSerial(String deviceKey) {
            // "*" wins, so disabling a single key has no effect while "*" is present.
            return useUnitSerial.contains("*") || useUnitSerial.contains(deviceKey);
        }

        /**
         * Always use unit serial number when available.
         * <p>
         * Defaults to true.
         *
         * @param enable true if unit serial should be used for all devices
         * @return config
         */
        public Config useUnitSerial(boolean enable) {
            // With enable false this removes only "*" and leaves per-device keys in place.
            useUnitSerial("*", enable);
            return this;
        }

        /**
         * Always use unit serial number when available.
         * <p>
         * Defaults to true.
         *
         * @param deviceKey if set to "*" true/false will be applied to all devices/SKUs
         * @param enable true if unit serial should be used
         * @return config
         */
        public Config useUnitSerial(String deviceKey, boolean enable) {
            if (enable) {
                useUnitSerial.add(deviceKey);
            } else {
                // removeAll with a singleton drops every copy of the key, since enabling twice
                // adds it twice. remove() would drop only one.
                useUnitSerial.removeAll(Collections.singleton(deviceKey));
            }
            return this;
        }

        /**
         * Will return "nautiz_x6_eu" instead of "nautiz_x6" for EU SKU device.
         * <p>
         * Defaults to false.
         *
         * @return True if device key should reflect SKU
         */
        public boolean useSkuDeviceKey() {
            return useSkuDeviceKey;
        }

        /**
         * Will return "nautiz_x6_eu" instead of "nautiz_x6" for EU SKU device.
         * <p>
         * Defaults to false.
         *
         * @param enable If true device key will reflect SKU.
         * @return config
         */
        public Config useSkuDeviceKey(boolean enable) {
            this.useSkuDeviceKey = enable;
            return this;
        }

        /**
         * If enabled, DeviceApi.get() returns a DeviceApiFallback on a non-Handheld device
         * instead of null.
         * <p>
         * Defaults to false.
         *
         * @return True if DeviceApiFallback will be used when run on non-Handheld device
         */
        public boolean allowNonHandheld() {
            return allowNonHandheld;
        }

        /**
         * If enabled, DeviceApi.get() returns a DeviceApiFallback on a non-Handheld device
         * instead of null.
         * <p>
         * Defaults to false.
         *
         * @param enable If true, allow DeviceApiFallback to be used when run on non-Handheld device
         * @return config
         */
        public Config allowNonHandheld(boolean enable) {
            this.allowNonHandheld = enable;
            return this;
        }

        /**
         * Whether a random serial should be created.
         * <p>
         * Defaults to false.
         *
         * @return True if a random serial should be created
         */
        public boolean createRandomSerial() {
            return createRandomSerial;
        }

        /**
         * Whether a random serial should be created.
         * <p>
         * Defaults to false.
         *
         * @param enable True if a random serial should be created
         * @return config
         */
        public Config createRandomSerial(boolean enable) {
            this.createRandomSerial = enable;
            return this;
        }

        /**
         * Whether the Android ID should be used as serial.
         * <p>
         * Defaults to false.
         *
         * @return True if androidId should be used
         */
        public boolean useAndroidIdAsSerial() {
            return useAndroidIdAsSerial;
        }

        /**
         * Whether the Android ID should be used as serial.
         * <p>
         * Defaults to false.
         *
         * @param enable True if androidId should be used
         * @return config
         */
        public Config useAndroidIdAsSerial(boolean enable) {
            this.useAndroidIdAsSerial = enable;
            return this;
        }

        @Override
        public String toString() {
            return "Config{" +
                    "useUnitSerial=" + useUnitSerial +
                    ", useSkuDeviceKey=" + useSkuDeviceKey +
                    ", allowNonHandheld=" + allowNonHandheld +
                    ", createRandomSerial=" + createRandomSerial +
                    ", useAndroidIdAsSerial=" + useAndroidIdAsSerial +
                    '}';
        }
    }
}
