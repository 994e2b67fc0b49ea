/*
 * Reads and writes Android system properties by loading android.os.SystemProperties at run time
 * and calling its static get, getInt, getLong, getBoolean or set method through reflection. Each
 * call looks the class and the method up again, with no caching. Every method lets
 * IllegalArgumentException reach the caller and turns any other failure into its fallback: an
 * empty string, the given default, or, for set, nothing at all.
 */
package com.dortarix.developertools.deviceapi.helpers;

import android.content.Context;

import dalvik.system.DexFile;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Utility class to get properties from the internal {@code android.os.SystemProperties} class
 */
public class SystemProperties {

    /**
     * Returns "" when the class or the method cannot be reached or the call fails.
     */
    public static String get(Context context, String key) throws IllegalArgumentException {
        String ret = "";

        try {
            ClassLoader cl = context.getClassLoader();
            // The loaded Class is later passed as the invoke receiver; for a static method, invoke
            // ignores the receiver.
            @SuppressWarnings("rawtypes")
            Class SystemProperties = cl.loadClass("android.os.SystemProperties");

            //Parameters Types: Standard Java classes like String, Integer, ...
            @SuppressWarnings("rawtypes")
            Class[] paramTypes = new Class[1];
            paramTypes[0] = String.class;

            // getMethod finds only public methods with exactly this parameter list, so get(String)
            // and get(String, String) resolve to different targets.
            Method get = SystemProperties.getMethod("get", paramTypes);

            //Parameters
            Object[] params = new Object[1];
            params[0] = key;

            // An exception thrown by the target itself arrives wrapped in
            // InvocationTargetException, so it lands in the generic catch and not in the
            // IllegalArgumentException one.
            ret = (String) get.invoke(SystemProperties, params);
        } catch (IllegalArgumentException iAE) {
            // Rethrown so that an argument mismatch reported by invoke is not hidden behind the
            // empty-string fallback.
            throw iAE;
        } catch (Exception e) {
            ret = "";
        }
        return ret;
    }

    /**
     * Does the same lookup as the one-argument get, but also passes defaultValue to the platform
     * method and returns it if reflection fails; for example, an unreachable class with default
     * "none" yields "none".
     */
    public static String get(Context context, String key, String defaultValue) throws IllegalArgumentException {
        String ret = defaultValue;

        try {
            ClassLoader cl = context.getClassLoader();
            @SuppressWarnings("rawtypes")
            Class SystemProperties = cl.loadClass("android.os.SystemProperties");

            //Parameters Types: Standard Java classes like String, Integer, ...
            @SuppressWarnings("rawtypes")
            Class[] paramTypes = new Class[2];
            paramTypes[0] = String.class;
            paramTypes[1] = String.class;

            Method get = SystemProperties.getMethod("get", paramTypes);

            //Parameters
            Object[] params = new Object[2];
            params[0] = key;
            params[1] = defaultValue;
            ret = (String) get.invoke(SystemProperties, params);
        } catch (IllegalArgumentException iAE) {
            throw iAE;
        } catch (Exception e) {
            ret = defaultValue;
        }
        return ret;
    }

    public static Integer getInt(Context context, String key, int defaultValue) throws IllegalArgumentException {
        Integer ret = defaultValue;

        try {
            ClassLoader cl = context.getClassLoader();
            @SuppressWarnings("rawtypes")
            Class SystemProperties = cl.loadClass("android.os.SystemProperties");

            //Parameters Types: Standard Java classes like String, Integer, ...
            @SuppressWarnings("rawtypes")
            Class[] paramTypes = new Class[2];
            paramTypes[0] = String.class;
            // Declared as primitive int so that getMethod matches getInt(String, int);
            // Integer.class would throw NoSuchMethodException, and the method would then fall back
            // to the default.
            paramTypes[1] = int.class;

            Method get = SystemProperties.getMethod("getInt", paramTypes);

            //Parameters
            Object[] params = new Object[2];
            params[0] = key;
            // defaultValue is autoboxed into the Object array, and invoke unboxes it back to int
            // for the call.
            params[1] = defaultValue;
            // invoke returns the primitive result boxed, which is why the cast is to Integer.
            ret = (Integer) get.invoke(SystemProperties, params);
        } catch (IllegalArgumentException iAE) {
            throw iAE;
        } catch (Exception e) {
            ret = defaultValue;
        }
        return ret;
    }

    public static Long getLong(Context context, String key, long defaultValue) throws IllegalArgumentException {
        Long ret = defaultValue;

        try {
            ClassLoader cl = context.getClassLoader();
            @SuppressWarnings("rawtypes")
            Class SystemProperties = cl.loadClass("android.os.SystemProperties");

            //Parameters Types: Standard Java classes like String, Integer, ...
            @SuppressWarnings("rawtypes")
            Class[] paramTypes = new Class[2];
            paramTypes[0] = String.class;
            // Uses long.class for the same signature-matching reason as int.class in getInt.
            paramTypes[1] = long.class;

            Method get = SystemProperties.getMethod("getLong", paramTypes);

            //Parameters
            Object[] params = new Object[2];
            params[0] = key;
            params[1] = defaultValue;
            ret = (Long) get.invoke(SystemProperties, params);
        } catch (IllegalArgumentException iAE) {
            throw iAE;
        } catch (Exception e) {
            ret = defaultValue;
        }
        return ret;
    }

    public static Boolean getBoolean(Context context, String key, boolean defaultValue) throws IllegalArgumentException {
        Boolean ret = defaultValue;

        try {
            ClassLoader cl = context.getClassLoader();
            //noinspection rawtypes
            Class SystemProperties = cl.loadClass("android.os.SystemProperties");

            //Parameters Types: Standard Java classes like String, Integer, ...
            //noinspection rawtypes
            Class[] paramTypes = new Class[2];
            paramTypes[0] = String.class;
            // Likewise boolean.class, to match getBoolean(String, boolean).
            paramTypes[1] = boolean.class;

            Method get = SystemProperties.getMethod("getBoolean", paramTypes);

            //Parameters
            Object[] params = new Object[2];
            params[0] = key;
            params[1] = defaultValue;
            ret = (Boolean) get.invoke(SystemProperties, params);
        } catch (IllegalArgumentException iAE) {
            throw iAE;
        } catch (Exception e) {
            ret = defaultValue;
        }
        return ret;
    }

    public static void set(Context context, String key, String value) throws IllegalArgumentException {
        try {
            // If this APK cannot be opened, the constructor throws, and the generic catch skips
            // the whole write.
            DexFile df = new DexFile(new File("/system/app/Settings.apk")); //load this dex file
            df.close();
            ClassLoader cl = context.getClassLoader();
            //noinspection rawtypes
            Class SystemProperties = Class.forName("android.os.SystemProperties");

            //Parameters Types: Standard Java classes like String, Integer, ...
            //noinspection rawtypes
            Class[] paramTypes = new Class[2];
            paramTypes[0] = String.class;
            paramTypes[1] = String.class;

            Method get = SystemProperties.getMethod("set", paramTypes);

            //Parameters
            Object[] params = new Object[2];
            params[0] = key;
            params[1] = value;

            // The return value is not used, and every exception other than
            // IllegalArgumentException is dropped, so the caller cannot tell success from failure.
            get.invoke(SystemProperties, params);
        } catch (IllegalArgumentException iAE) {
            throw iAE;
        } catch (Exception e) {
        }
    }
}
