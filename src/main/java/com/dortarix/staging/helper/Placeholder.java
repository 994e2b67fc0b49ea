/*
 * Builds a map from placeholder keys to values that describe the device, its storage paths, the
 * app build and the current time, then substitutes those values into strings written as %key%. The
 * constructor collects every value once. It reads cache and external storage paths and asks a
 * DeviceApi from its factory for model, version and serial. It then adds platform serial, CPU and
 * build numbers, and adds telephony identifiers per slot only when the phone-state permission is
 * granted. A caller builds one instance and reuses it through replace, so the "_t" timestamp stays
 * fixed at construction time.
 */
package com.dortarix.staging.helper;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

import com.dortarix.staging.BuildConfig;
import com.dortarix.staging.sdk.DeviceApi;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;

public class Placeholder extends HashMap<String, String> {

    public Placeholder(Context context) {
        this.put("temp", context.getCacheDir().getAbsolutePath());
        this.put("sdcard", Environment.getExternalStorageDirectory().getAbsolutePath());
        // ext-sdcard falls back to the primary external storage path when no removable volume is
        // found, so this key is always present.
        File externalSdCardFile = getExternalSdCard(context);
        this.put(
            "ext-sdcard",
            ((externalSdCardFile != null) ? externalSdCardFile : Environment.getExternalStorageDirectory()).getAbsolutePath()
        );
        // A null DeviceApi aborts construction with a RuntimeException, since every hw-* entry
        // below depends on it.
        DeviceApi deviceApi = DeviceApi.Factory.create(context, null);
        if (deviceApi == null) {
            throw new RuntimeException("DeviceApi was null");
        }

        this.put("hw-model", deviceApi.getModel());
        this.put("hw-os", String.valueOf(Build.VERSION.SDK_INT));
        // The property named by the DeviceApi takes priority; only when it reads back as
        // "unknown", the default passed here, does the DeviceApi's own version fill hw-version.
        String hwVersionProp = Helper.getPropValue(deviceApi.getVersionPropKey(), "unknown");
        if ("unknown".equals(hwVersionProp)) {
            this.put("hw-version", deviceApi.getVersion());
        } else {
            this.put("hw-version", hwVersionProp);
        }
        this.put("hw-sn", deviceApi.getSerial());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                this.put("sn", Build.getSerial());
            } catch (SecurityException e) {
                // without the phone-state permission the serial is hidden, as Build.SERIAL is
                this.put("sn", Build.SERIAL);
            }
        } else {
            this.put("sn", Build.SERIAL);
        }

        this.put("version", BuildConfig.VERSION_NAME);
        this.put("version-code", String.valueOf(BuildConfig.VERSION_CODE));

        // Milliseconds since the epoch, taken once when the map is built; every later replace call
        // reuses this same value.
        this.put("_t", String.valueOf(Calendar.getInstance().getTime().getTime()));

        // Without the phone-state permission none of the phone-id, phone-type, imei or meid keys
        // are added, and replace then leaves those tokens in the text untouched.
        if (
            ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) ==
                PackageManager.PERMISSION_GRANTED
        ) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE
            );
            this.put("phone-id", telephonyManager.getDeviceId());
            this.put("phone-type", getPhoneTypeName(telephonyManager.getPhoneType()));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.put("imei", telephonyManager.getImei());
                this.put("meid", telephonyManager.getMeid());
            } else {
                this.put("imei", telephonyManager.getDeviceId());
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The slot count sets how many numbered keys are added, counting from 1; for
                // example, two slots yield phone-id1 and phone-id2 alongside the unnumbered
                // phone-id.
                int subsCount = SubscriptionManager.from(context).getActiveSubscriptionInfoCountMax();
                for (int i = 0; i < subsCount; i++) {
                    this.put("phone-id" + (i + 1), telephonyManager.getDeviceId(i));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        this.put("imei" + (i + 1), telephonyManager.getImei(i));
                        this.put("meid" + (i + 1), telephonyManager.getMeid(i));
                    } else {
                        this.put("imei" + (i + 1), telephonyManager.getDeviceId(i));
                    }
                }
            }
        }

        this.put("cpu-abi", Build.CPU_ABI);
        // Each ABI list is joined with commas, e.g. "arm64-v8a,armeabi-v7a"; an empty array gives
        // an empty string.
        this.put("cpu-abis", String.join(",", Build.SUPPORTED_ABIS));
        this.put("cpu-abis-32", String.join(",", Build.SUPPORTED_32_BIT_ABIS));
        this.put("cpu-abis-64", String.join(",", Build.SUPPORTED_64_BIT_ABIS));
    }

    /**
     * Replaces each %key% token with its value, one key at a time in the map's iteration order,
     * and a null value becomes an empty string. Tokens with no matching key remain as they are.
     * Example: "%hw-model%-%sn%" with hw-model "X1" and sn "123" gives "X1-123". Because
     * replacements run in sequence, a value that itself contains a %key% token can still be
     * replaced by a key handled later.
     */
    public String replace(String str) {
        for (String key : this.keySet()) {
            String value = this.get(key);
            if (value == null) {
                value = "";
            }
            str = str.replace("%" + key + "%", value);
        }
        return str;
    }

    /**
     * Only String inputs are substituted; any other object, including null, is returned unchanged.
     */
    public Object replace(Object obj) {
        if (obj instanceof String) {
            return replace(obj.toString());
        }
        return obj;
    }

    /**
     * Returns the root of the first removable volume among the app's external cache directories,
     * or null if there is none; null entries in the array are skipped.
     */
    private File getExternalSdCard(Context context) {
        File[] externalCacheDirs = context.getExternalCacheDirs();
        if (externalCacheDirs == null) return null;
        for (File fileval : externalCacheDirs) {
            if (fileval != null && Environment.isExternalStorageRemovable(fileval)) {
                // Strip the app-specific "/Android/..." part to get the volume root
                String[] split = fileval.getPath().split("/Android");
                // If the path has no "/Android" segment, split returns the whole path as split[0],
                // so the full cache path is used.
                return new File(split[0]);
            }
        }

        return null;
    }

    /**
     * Turns a TelephonyManager phone type constant into the lowercase name stored under
     * phone-type; any other value gives "unknown".
     */
    private String getPhoneTypeName(int type) {
        switch (type) {
            case TelephonyManager.PHONE_TYPE_NONE:
                return "none";
            case TelephonyManager.PHONE_TYPE_GSM:
                return "gsm";
            case TelephonyManager.PHONE_TYPE_CDMA:
                return "cdma";
            case TelephonyManager.PHONE_TYPE_SIP:
                return "sip";
            default:
                return "unknown";
        }
    }
}
