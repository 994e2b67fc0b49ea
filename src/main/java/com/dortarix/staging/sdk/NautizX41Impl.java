/*
 * Controls a barcode scanner through broadcast intents to a separate scanner service, with the
 * same initialize, deinitialize and result flow as NautizX2Impl but without logging the extras,
 * with a fixed version property and with a scanner probe that reports false. The static setPower,
 * also used by NautizX2Impl, switches scanning in one of three ways by Android version: a
 * reflective call on the "idata" system service from R, starting the service and waiting for its
 * process from O, and a plain broadcast below O. setPowerAlarmImpl writes a scheduled power row
 * and broadcasts the matching alarm.
 */
package com.dortarix.staging.sdk;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dortarix.staging.data.Alarm;
import com.dortarix.staging.helper.ShellHelper;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;

import timber.log.Timber;

public class NautizX41Impl extends DeviceApi {

    /**
     * Static and overwritten by each constructor with the bare device string, so the static
     * setPower and setPowerAlarmImpl also log under the latest device.
     */
    private static String TAG = NautizX41Impl.class.getSimpleName();

    // Scan
    private final static String KEY_BARCODE_ENABLESCANNER_ACTION = "android.intent.action.BARCODESCAN";
    private final static String KEY_BARCODE_STARTSCAN_ACTION = "android.intent.action.BARCODESTARTSCAN";
    private final static String KEY_BARCODE_STOPSCAN_ACTION = "android.intent.action.BARCODESTOPSCAN";

    //sound
    private final static String KEY_BEEP_ACTION = "android.intent.action.BEEP";
    private final static String KEY_FAILUREBEEP_ACTION = "android.intent.action.FAILUREBEEP";

    //device control
    private final static String KEY_FAILUREBROADCAST_ACTION = "android.intent.action.FAILUREBROADCAST";

    //device control
    private final static String KEY_OUTPUT_ACTION = "android.intent.action.BARCODEOUTPUT";

    private ScanReceiver scanReceiver;

    NautizX41Impl(String device, Context context, ScannerCallback scannerCallback) {
        super(device, context, scannerCallback);

        TAG = device;
    }

    @Override
    public void setPower(boolean power) {
        // Delegates to the static variant so NautizX2Impl can reuse the same logic with its own
        // context.
        setPower(context, power);
    }

    public static void setPower(Context context, boolean power) {
        // From R, scanning is toggled on the "idata" system service; when getSystemService returns
        // null nothing is done at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Object manager = context.getSystemService("idata");
            if (manager != null) {
                // The property is set through ShellHelper before every power change, on or off.
                ShellHelper.runCommand("setprop persist.sys.gms.iscan.ok true");
                Method method = null;
                try {
                    // The method is looked up by name at run time, openScan for true and closeScan
                    // for false, because the manager is only known as an Object here. If getMethod
                    // throws, method is still null and the warning logs null.
                    method = manager.getClass().getMethod(power ? "openScan" : "closeScan");
                    method.invoke(manager);
                    Timber.tag(TAG).d("Called %s on iDataManager", method);
                } catch (Exception e) {
                    Timber.tag(TAG).w("Failed to call %s", method);
                    e.printStackTrace();
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName("com.android.auto.iscan", "com.android.auto.iscan.ScannerServices"));
                context.startForegroundService(intent);

                // Blocks the calling thread for up to 5000 ms, checking every 200 ms (about 25
                // checks) whether a process with the package name is running, so the broadcast
                // reaches a started service; after the deadline it broadcasts anyway.
                long deadline = SystemClock.elapsedRealtime() + 5000L;
                while (!isAppRunning(context, "com.android.auto.iscan") && SystemClock.elapsedRealtime() < deadline) {
                    SystemClock.sleep(200L);
                }

                // The extra carries power, so false disables scanning through the same action that
                // enables it.
                Intent scan_0_intent = new Intent(KEY_BARCODE_ENABLESCANNER_ACTION);
                scan_0_intent.putExtra(KEY_BARCODE_ENABLESCANNER_ACTION, power);
                context.sendBroadcast(scan_0_intent);

            } catch (Exception e) {
            }
        } else {
            // Before O no service is started; only the enable or disable broadcast is sent.
            Intent scan_0_intent = new Intent(KEY_BARCODE_ENABLESCANNER_ACTION);
            scan_0_intent.putExtra(KEY_BARCODE_ENABLESCANNER_ACTION, power);
            context.sendBroadcast(scan_0_intent);

        }
    }

    @Override
    public void setScannerTriggerOn(int value) {
        // 1 broadcasts start scan, 0 broadcasts stop scan, and any other value sends nothing.
        if (value == 1) {
            Intent myintent = new Intent(KEY_BARCODE_STARTSCAN_ACTION);
            context.sendBroadcast(myintent);

        } else if (value == 0) {
            Intent myintent = new Intent(KEY_BARCODE_STOPSCAN_ACTION);
            context.sendBroadcast(myintent);
        }
    }

    @Override
    public boolean hasScanner() {
        // Reports no scanner unconditionally; no hardware is probed.
        return false;
    }

    @Override
    public void initialize() {

        // startForegroundService exists only from API O; any exception is swallowed so the setup
        // broadcasts below still go out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName("com.android.auto.iscan", "com.android.auto.iscan.ScannerServices"));
                context.startForegroundService(intent);
            } catch (Exception e) {
            }
        }

        Intent scan_0_intent = new Intent(KEY_BARCODE_ENABLESCANNER_ACTION);
        scan_0_intent.putExtra(KEY_BARCODE_ENABLESCANNER_ACTION, true);
        context.sendBroadcast(scan_0_intent);

        // Output mode 1 stays in effect until deinitialize sends 0.
        setOutputMode(1);

        // disable success and failure beeps
        enablePlayBeep(false);
        enableFailurePlayBeep(false);

        // enable the failure broadcast (Action and extra: android.intent.action.FAILUREBROADCAST)
        setErrorBroadCast(true);

        // Registered only after the settings broadcasts; deinitialize unregisters this same
        // instance.
        scanReceiver = new ScanReceiver();
        context.registerReceiver(scanReceiver, new IntentFilter("android.intent.action.SCANRESULT"));
    }

    @Override
    public void deinitialize() {
        // Undoes each initialize setting, then unregisters the receiver created by initialize, so
        // it must come after initialize.
        setOutputMode(0);
        enablePlayBeep(true);
        enableFailurePlayBeep(true);
        setErrorBroadCast(false);
        context.unregisterReceiver(scanReceiver);
    }

    @Override
    public String getVersionPropKey() {
        return "ro.build.display.id";
    }

    @Override
    public String getModel() {
        return "NAUTIZ_X41";
    }

    private class ScanReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if ("android.intent.action.SCANRESULT".equals(intent.getAction())) {

                String scanBuffer = intent.getStringExtra("value");
                // From Android P the value string is discarded and the raw byte array is decoded
                // instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    scanBuffer = null;
                    try {
                        byte[] rawData = intent.getByteArrayExtra("bytedata");
                        // A missing or zero-length array is reported as an error and handling
                        // stops here, so only one callback fires.
                        if (rawData == null || rawData.length == 0) {
                            scannerCallback.onScanError(null);
                            return;
                        }

                        // ISO-8859-1 turns every byte 0 to 255 into exactly one char; for example
                        // bytes 0x31 0x32 become "12".
                        scanBuffer = new String(rawData, "ISO-8859-1");
                    } catch (UnsupportedEncodingException e) {
                    }
                }

                // A null or empty buffer, including one left null by an encoding exception, is an
                // error; otherwise the text goes to onScanResult with a null second argument.
                if (TextUtils.isEmpty(scanBuffer)) {
                    scannerCallback.onScanError(null);
                } else {
                    scannerCallback.onScanResult(scanBuffer, null);
                }

            }
        }
    }

    /**
     * Modify the playBeep status
     * @param b true : open beep ; false : close beep
     */
    private void enablePlayBeep(boolean b) {
        Intent myintent = new Intent(KEY_BEEP_ACTION);
        myintent.putExtra(KEY_BEEP_ACTION, b); //true:open  false:close
        context.sendBroadcast(myintent);
    }

    /**
     * Modify the FailureplayBeep status
     * @param b true : open beep ; false : close beep
     */
    private void enableFailurePlayBeep(boolean b) {
        Intent myintent = new Intent(KEY_FAILUREBEEP_ACTION);
        myintent.putExtra(KEY_FAILUREBEEP_ACTION, b); //true:open  false:close
        context.sendBroadcast(myintent);
    }

    /**
     * Modify the FailureBroadCast status
     * @param b true : open broadcast ; false : close broadcast
     */
    private void setErrorBroadCast(boolean b) {
        Intent myintent = new Intent(KEY_FAILUREBROADCAST_ACTION);
        myintent.putExtra(KEY_FAILUREBROADCAST_ACTION, b); //true:open  false:close
        context.sendBroadcast(myintent);
    }

    /**
     * Modify outputmode
     * @param mode output mode passed to the scanner service
     */
    private void setOutputMode(int mode) {
        Intent myintent = new Intent(KEY_OUTPUT_ACTION);
        myintent.putExtra(KEY_OUTPUT_ACTION, mode);
        context.sendBroadcast(myintent);
    }

    // Method to check if an app is running
    private static boolean isAppRunning(Context context, final String packageName) {
        // Matches the exact process name; a null process list is treated as not running.
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = mActivityManager.getRunningAppProcesses();
        if(procInfos != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
                if (processInfo.processName.equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void setPowerAlarm(Context context, PowerAlarmType type, boolean enabled, int hour, int minutes) {
        int action = 0;
        // STARTUP becomes 1 and SHUTDOWN 2; other types leave 0 and return early.
        if (type == PowerAlarmType.STARTUP) {
            action = 1;
        } else if (type == PowerAlarmType.SHUTDOWN) {
            action = 2;
        }

        if (action == 0) {
            return;
        }

        setPowerAlarmImpl(context, action, enabled, hour, minutes);
    }

    public static void setPowerAlarmImpl(Context context, int action, boolean enabled, int hour, int minutes) {
        // action picks both the content URI and the _id updated below; a null cursor stops before
        // any write.
        Cursor cursor = context.getContentResolver().query(Uri.parse("content://com.mediatek.schpwronoff/schpwr/" + action), null, null, null, null);
        if (cursor == null) {
            return;
        }
        cursor.moveToFirst();

        // Loads the existing row so the broadcast alarm keeps its other fields while enabled and
        // time are replaced.
        Alarm alarm = new Alarm(cursor);
        cursor.close();

        ContentValues values = new ContentValues();
        values.put("enabled", enabled ? 1 : 0);
        values.put("hour", hour);
        values.put("minutes", minutes);
        // 0x7F sets the seven low bits of daysofweek.
        values.put("daysofweek", 0x7F);

        context.getContentResolver().update(Uri.parse("content://com.mediatek.schpwronoff/schpwr/" + action), values, "_id = ?", new String[]{String.valueOf(action)});

        // Sets today's hour and minute on the current moment, keeping its seconds; if that has
        // already passed a day is added. Example: now 20:10, alarm 06:30 gives 06:30 tomorrow;
        // alarm 22:00 stays today.
        long now = System.currentTimeMillis();
        Calendar alertTime = Calendar.getInstance();
        alertTime.set(Calendar.HOUR_OF_DAY, hour);
        alertTime.set(Calendar.MINUTE, minutes);

        boolean ret = now > alertTime.getTime().getTime();
        if (ret) {
            Timber.tag(TAG).d("schpwronoff: alert for next day");
            alertTime.add(Calendar.DATE, 1);
        }

        alarm.enabled = enabled;
        alarm.time = alertTime.getTime().getTime();

        Intent intentRec = new Intent("com.android.settings.schpwronoff.PWR_ON_ALERT");
        // The alarm is marshalled to bytes through a Parcel rewound to position 0 and sent as a
        // byte array extra.
        Parcel out = Parcel.obtain();
        alarm.writeToParcel(out, 0);
        out.setDataPosition(0);
        byte[] bytes = out.marshall();
        intentRec.putExtra("intent.extra.alarm_raw", bytes);
        context.sendBroadcast(intentRec);
    }

}
