/*
 * Reaches framework members that are hidden or outside the public API by looking them up by name
 * through reflection. Generic helpers create instances, read enum constants, and read or write
 * fields or call methods declared on an object's own class. The nested PackageManager helper calls
 * deletePackage. WifiApManager controls the Wi-Fi hotspot: it checks, starts and stops tethering
 * through ConnectivityManager, and it edits the hotspot name, passphrase and security type,
 * choosing SoftApConfiguration or WifiConfiguration by SDK level. WifiApManager methods catch
 * their exceptions; only startTethering reports failure, through its callback, and isTetherActive
 * answers false.
 */
package com.dortarix.staging.helper;

import android.content.Context;
import android.content.pm.IPackageDeleteObserver;
import android.net.ConnectivityManager;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;

import com.android.dx.stock.ProxyBuilder;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import timber.log.Timber;

public class ReflectHelper {
    /**
     * Uses the public no-argument constructor; a class without one throws NoSuchMethodException.
     */
    public static Object newInstance(String classname) throws ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchMethodException, IllegalArgumentException, InvocationTargetException {
        return newInstance(classname, new Class[0], new Object[0]);
    }

    /**
     * getConstructor finds only public constructors whose parameter types match exactly and in
     * order, so args must line up with parameterTypes.
     */
    public static Object newInstance(String classname, Class<?>[] parameterTypes, Object[] args) throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        return Class.forName(classname).getConstructor(parameterTypes).newInstance(args);
    }

    /**
     * The raw Class cast lets a class loaded by name be passed to Enum.valueOf; a non-enum class
     * or an unknown constant name throws IllegalArgumentException.
     */
    public static Object getEnumValue(String classname, String name) throws ClassNotFoundException {
        return Enum.valueOf((Class) Class.forName(classname), name);
    }

    /**
     * getDeclaredField searches only the runtime class itself, so a field declared in a superclass
     * throws NoSuchFieldException; setAccessible lets private fields be written.
     */
    public static void setField(Object obj, String fieldName, Object value) throws IllegalAccessException, IllegalArgumentException, NoSuchFieldException {
        Field field = obj.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(obj, value);
    }

    /**
     * Uses the same lookup as setField, then checks the value with returnType.cast, which throws
     * ClassCastException on a mismatch. For primitive fields pass the wrapper class, since
     * field.get returns the value boxed.
     */
    public static <T> T getField(Object obj, String fieldName, Class<T> returnType) throws IllegalAccessException, IllegalArgumentException, NoSuchFieldException {
        Field field = obj.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        return returnType.cast(field.get(obj));
    }

    /**
     * Each parameter type is given as a fully qualified class name and loaded with Class.forName,
     * so a primitive such as int cannot be named this way. Only methods declared directly on the
     * object's class are found, and the return value is discarded.
     */
    public static void callMethod(Object object, String methodName, String[] types, Object[] args) throws ClassNotFoundException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException {
        Class[] parameterTypes = new Class[types.length];
        for (int i = 0; i < types.length; i++) {
            parameterTypes[i] = Class.forName(types[i]);
        }
        Method method = object.getClass().getDeclaredMethod(methodName, parameterTypes);
        method.invoke(object, args);
    }

    public static class PackageManager {
        /**
         * Looks up a public deletePackage(String, IPackageDeleteObserver, int) on the runtime
         * PackageManager class and invokes it. The outcome arrives through observer, while lookup
         * or call failures propagate as the declared exceptions.
         */
        public static void deletePackage(android.content.pm.PackageManager packageManager, String packageName, IPackageDeleteObserver observer, int flags) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
            Class[] types = new Class[] { String.class, IPackageDeleteObserver.class, int.class };
            Method method = packageManager.getClass().getMethod("deletePackage", types);
            method.invoke(packageManager, packageName, observer, flags);
        }
    }
    public static class WifiApManager {

        /**
         * When enabling, normal Wi-Fi is switched off before the hotspot call, which receives a
         * null configuration. Any exception, including a missing method, is ignored.
         */
        public static void setWifiApEnabled(Context context, boolean enabled) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(context.WIFI_SERVICE);
            try {
                if (enabled) {
                    wifiManager.setWifiEnabled(false);
                }
                Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
                method.invoke(wifiManager, null, enabled);
            } catch (Exception ignored) {

            }
        }

        /**
         * Loads the hidden callback class by name. If it is absent, the error is logged and null
         * is returned, and the later ProxyBuilder and method lookups then fail into their own
         * catch blocks.
         */
        private static Class OnStartTetheringCallbackClass(){
            Class onStartTethering = null;
            try {
                onStartTethering = Class.forName("android.net.ConnectivityManager$OnStartTetheringCallback");
            } catch (ClassNotFoundException ex) {
                Timber.tag("WifiApManager").e(ex,"OnStartTetheringCallbackClass error");
            }
            return onStartTethering;
        }

        /**
         * True only when the hidden getTetheredIfaces call returns at least one interface name;
         * any failure is logged and reported as false.
         */
        public static boolean isTetherActive(Context context) {
            Method method = null;
            try {
                ConnectivityManager mConnectivityManager = context.getSystemService(ConnectivityManager.class);
                method = mConnectivityManager.getClass().getDeclaredMethod("getTetheredIfaces");
                if (method != null) {
                    String[] ifaces = (String[]) method.invoke(mConnectivityManager, null);
                    Timber.tag("WifiApManager").d("getTetheredIfaces invoked");
                    Timber.tag("WifiApManager").d(Arrays.toString(ifaces));
                    return ifaces.length > 0;
                }
            } catch (Exception ex) {
                Timber.tag("WifiApManager").e(ex,"Error in getTetheredIfaces");
            }
            return false;
        }

        /**
         * An already active tether is reported as started at once, without a new request.
         * Otherwise the method builds a runtime subclass of the hidden callback class with
         * ProxyBuilder, then invokes the hidden startTethering. A failure in either step reaches
         * myCallback as onTetheringFailed.
         */
        public static void startTethering(Context context, final MyOnStartTetheringCallback myCallback) {
            if (isTetherActive(context)) {
                Timber.tag("WifiApManager").d("Tether already active, returning");
                myCallback.onTetheringStarted();
                return;
            }
            Method method = null;
            ConnectivityManager mConnectivityManager = context.getSystemService(ConnectivityManager.class);
            // ProxyBuilder writes the generated callback class into this code cache directory
            // through dexCache.
            File codePath = context.getCodeCacheDir();
            Object callback = null;
            final Handler handler = null;
            try {
                // Generate a subclass of the hidden callback class that forwards to myCallback
                callback = ProxyBuilder.forClass(OnStartTetheringCallbackClass())
                        .dexCache(codePath).handler(
                                new InvocationHandler() {
                                    @Override
                                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                                        // Only the two result callbacks are forwarded to
                                        // myCallback; every other method goes to the superclass
                                        // implementation.
                                        switch (method.getName()) {
                                            case "onTetheringStarted" :
                                                myCallback.onTetheringStarted();
                                                break;
                                            case "onTetheringFailed":
                                                myCallback.onTetheringFailed();
                                                break;
                                            default:
                                                ProxyBuilder.callSuper(proxy, method, args);
                                        }
                                        return null;
                                    }
                                }
                        ).build();
            } catch (Exception ex){
                Timber.tag("WifiApManager").e("Error in enableTethering ProxyBuilder");
                ex.printStackTrace();
                myCallback.onTetheringFailed();
                return;
            }

            try {
                // The parameter list must match the hidden method's signature exactly: an int, a
                // boolean, the callback class and a Handler. The call below passes a null Handler.
                method = mConnectivityManager.getClass().getDeclaredMethod("startTethering", int.class, boolean.class, OnStartTetheringCallbackClass(), Handler.class);
                if (method != null) {
                    method.invoke(mConnectivityManager, 0, false, callback, handler);
                    Timber.tag("WifiApManager").d("startTethering invoked");
                }
            } catch (Exception ex) {
                Timber.tag("WifiApManager").e(ex,"Error in enableTethering");
                myCallback.onTetheringFailed();
            }

        }

        /**
         * Invokes the hidden stopTethering with the same int argument, 0, that startTethering
         * passes; failures are only logged.
         */
        public static void stopTethering(Context context) {
            Method method = null;
            try {
                ConnectivityManager mConnectivityManager = context.getSystemService(ConnectivityManager.class);
                method = mConnectivityManager.getClass().getDeclaredMethod("stopTethering", int.class);
                if (method != null) {
                    method.invoke(mConnectivityManager, 0);
                    Timber.tag("WifiApManager").d("stopTethering invoked");
                }
            } catch (Exception ex) {
                Timber.tag("WifiApManager").e(ex, "stopTethering error");
            }
        }

        /**
         * Receives the result of startTethering; onTetheringStarted also fires when tethering was
         * already active.
         */
        public static abstract class MyOnStartTetheringCallback {
            public abstract void onTetheringStarted();
            public abstract void onTetheringFailed();
        }

        /**
         * On R and later the name is written into the private mSsid field of the current
         * SoftApConfiguration, and that object is handed back through setSoftApConfiguration.
         * Earlier versions set the public SSID field of WifiConfiguration instead. All failures
         * are ignored.
         */
        public static void setApName(Context context, String name) {
            try {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(context.WIFI_SERVICE);
                Method method = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    method = wifiManager.getClass().getMethod("getSoftApConfiguration");
                    SoftApConfiguration configuration = (SoftApConfiguration) method.invoke(wifiManager);
                    setField(configuration, "mSsid", name);
                    method = wifiManager.getClass().getMethod("setSoftApConfiguration", SoftApConfiguration.class);
                    method.invoke(wifiManager, configuration);
                } else {
                    method = wifiManager.getClass().getMethod("getWifiApConfiguration");
                    WifiConfiguration configuration = (WifiConfiguration) method.invoke(wifiManager);
                    configuration.SSID = name;
                    method = wifiManager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);
                    method.invoke(wifiManager, configuration);
                }
            } catch (Exception ignored) {
            }
        }

        /**
         * Follows the same read, change and write-back sequence as setApName, on mPassphrase or
         * preSharedKey.
         */
        public static void setApPasskey(Context context, String passkey) {
            try {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(context.WIFI_SERVICE);
                Method method = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    method = wifiManager.getClass().getMethod("getSoftApConfiguration");
                    SoftApConfiguration configuration = (SoftApConfiguration) method.invoke(wifiManager);
                    setField(configuration, "mPassphrase", passkey);
                    method = wifiManager.getClass().getMethod("setSoftApConfiguration", SoftApConfiguration.class);
                    method.invoke(wifiManager, configuration);
                } else {
                    method = wifiManager.getClass().getMethod("getWifiApConfiguration");
                    WifiConfiguration configuration = (WifiConfiguration) method.invoke(wifiManager);
                    configuration.preSharedKey = passkey;
                    method = wifiManager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);
                    method.invoke(wifiManager, configuration);
                }
            } catch (Exception ignored) {
            }
        }

        /**
         * Acts only on R and later, storing security in mSecurityType as given; on older versions
         * the call does nothing.
         */
        public static void setApSecurity(Context context, int security) {
            try {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(context.WIFI_SERVICE);
                Method method = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    method = wifiManager.getClass().getMethod("getSoftApConfiguration");
                    SoftApConfiguration configuration = (SoftApConfiguration) method.invoke(wifiManager);
                    setField(configuration, "mSecurityType", security);
                    method = wifiManager.getClass().getMethod("setSoftApConfiguration", SoftApConfiguration.class);
                    method.invoke(wifiManager, configuration);
                }
            } catch (Exception ignored) {
            }
        }
    }
}
