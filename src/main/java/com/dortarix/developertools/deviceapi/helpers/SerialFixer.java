/*
 * Replaces a serial equal to "0123456789ABCDEF" or "unknown" with the first usable alternative:
 * the net.hostname property, then the Android ID, then a random value kept in the default shared
 * preferences. The config flags decide whether the last two are tried, and any other serial is
 * returned untouched.
 */
package com.dortarix.developertools.deviceapi.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.dortarix.developertools.deviceapi.DeviceApi;

import java.lang.reflect.Method;
import java.util.Random;

public class SerialFixer {

    public static String fix(Context context, String serial, DeviceApi.Config config){
        if("0123456789ABCDEF".equals(serial) || "unknown".equals(serial)){
            // Try to use hostname
            serial = getHostName("unknown");
            if(!"unknown".equals(serial)){
                return serial;
            }
            // Fallback to android id
            if(config.useAndroidIdAsSerial()){
                return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }

            //Generate random
            if(config.createRandomSerial()){
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                // Reusing the stored value means later calls get the same serial; a new one is
                // "r_" plus 10 hex chars, written with commit() before it is returned.
                String savedSerial = preferences.getString("serial_fix", null);
                if(savedSerial != null){
                    return savedSerial;
                }
                savedSerial = "r_" + getRandomHexString(10);
                preferences.edit().putString("serial_fix", savedSerial).commit();
                return savedSerial;
            }

        }
        // When both config flags are off, this returns the hostname result, "unknown", not the
        // original input.
        return serial;

    }


    private static String getHostName(String defValue) {
            try {
                // Calls Build's private static getString through reflection; any failure along the
                // way returns defValue.
                Method getString = Build.class.getDeclaredMethod("getString", String.class);
                getString.setAccessible(true);
                return getString.invoke(null, "net.hostname").toString();
            } catch (Exception ex) {
                return defValue;
            }
    }


    private static String getRandomHexString(int numchars){
        Random r = new Random();
        StringBuffer sb = new StringBuffer();
        // Integer.toHexString gives 1 to 8 chars with no leading zeros, so the loop appends until
        // the buffer is long enough; for example "5e1f" then "a03b77c2" give 12 chars, which are
        // cut to "5e1fa03b77".
        while(sb.length() < numchars){
            sb.append(Integer.toHexString(r.nextInt()));
        }

        return sb.toString().substring(0, numchars);
    }
}
