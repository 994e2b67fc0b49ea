/*
 * Fetches a device serial number from classes that exist only on some firmware, loading each one
 * by name and calling its no-argument getSN method through reflection. Each lookup returns null on
 * failure instead of throwing.
 */
package com.dortarix.developertools.deviceapi.helpers;

import android.os.Build;

import org.lsposed.hiddenapibypass.HiddenApiBypass;

import java.lang.reflect.Method;

public class SystemUtil {


    /**
     * Tries the com.lovdream class first and falls back to com.mmi only when that lookup yields
     * null.
     */
    public static String getUnistrongSerial() {
        String serial = getLovdreamSerial();
        if (serial == null) {
            serial = getMmiSerial();
        }
        return serial;
    }


    private static String getLovdreamSerial() {
        String serial = null;
        try {
            Class<?> c = Class.forName("com.lovdream.util.SystemUtil");
            Object obj = c.newInstance();
            Method getSN = c.getMethod("getSN");
            String ret = (String) getSN.invoke(obj);
            // Keeps the first 32 chars, trimmed; a result shorter than 32 chars throws
            // StringIndexOutOfBoundsException and a null result throws NullPointerException, both
            // caught here, so the method returns null.
            serial = ret.substring(0,32).trim();
        } catch (Exception e) {
        }
        return serial;
    }


    private static String getMmiSerial() {
        String serial = null;
        try {
            // Android pie introduced hidden api checks, disable these to use this util
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                // On API 28 and later, this exempts every hidden API whose signature starts with
                // "L", which covers all class descriptors, so the reflective lookups below are not
                // blocked.
                HiddenApiBypass.addHiddenApiExemptions("L");
            }

            Class<?> c = Class.forName("com.mmi.util.SystemUtil");
            Object obj = c.newInstance();
            Method getSN = c.getMethod("getSN");
            String ret = (String) getSN.invoke(obj);
            serial = ret.substring(0,32).trim();
        } catch (Exception e) {
        }
        return serial;
    }

    public static String getZoomsmartSerial() {
        String serial = null;
        try {
            // Android pie introduced hidden api checks, disable these to use this util
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                HiddenApiBypass.addHiddenApiExemptions("L");
            }

            Class<?> c = Class.forName("com.zoomsmart.util.SystemUtil");
            Object obj = c.newInstance();
            // Unlike getMethod above, getDeclaredMethod also finds a non-public getSN but not an
            // inherited one; the result is returned whole, without truncation or trimming.
            Method getSN = c.getDeclaredMethod("getSN");
            serial = (String) getSN.invoke(obj);
        } catch (Exception e) {
            // Any failure prints a stack trace and then leaves serial as null.
            e.printStackTrace();
        }
        return serial;
    }
}
