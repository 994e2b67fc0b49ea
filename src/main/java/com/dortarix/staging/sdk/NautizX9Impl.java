/*
 * Drives the scanner through the BarCodeManager from the "barcode" system service and registers
 * this object as the listener that receives decoded text. initialize obtains the manager,
 * registers the listener, selects the ISO8859_1 charset and opens the reader. setScannerTriggerOn
 * uses that stored manager, so it needs initialize first, and deinitialize removes the listener
 * and closes the manager. Power alarms reuse NautizX2Impl.setPowerAlarmImpl.
 */
package com.dortarix.staging.sdk;

import android.barcode.BarCodeManager;
import android.content.Context;
import android.text.TextUtils;

public class NautizX9Impl extends DeviceApi implements BarCodeManager.OnBarCodeReceivedListener {

    private static String TAG = NautizX9Impl.class.getSimpleName();

    private BarCodeManager mBarCode;

    @Override
    public void OnBarCodeReceived(String data) {
        // Null or empty text becomes a scan error; otherwise the text goes to onScanResult with a
        // null second argument.
        if (TextUtils.isEmpty(data)) {
            scannerCallback.onScanError(null);
        } else {
            scannerCallback.onScanResult(data, null);
        }
    }

    NautizX9Impl(String device, Context context, ScannerCallback scannerCallback) {
        super(device, context, scannerCallback);
        TAG = NautizX9Impl.class.getSimpleName() + "." + device;
    }

    @Override
    public void setPower(boolean power) {
        BarCodeManager manager = (BarCodeManager) context.getSystemService("barcode");
        // Fetches the manager afresh rather than using mBarCode, so it does not depend on
        // initialize.
        manager.enablePower(power);
    }

    @Override
    public void setScannerTriggerOn(int value) {
        // Only 1 presses the trigger; 0 and every other value release it.
        mBarCode.trigger(value == 1);
    }

    @Override
    public boolean hasScanner() {
        // A manager whose charset enum lacks ISO8859_1 counts as having no scanner, since
        // initialize selects that charset.
        if (findCharsetTypeValue("ISO8859_1") == -1) {
            return false;
        }

        BarCodeManager manager = (BarCodeManager) context.getSystemService("barcode");
        if (manager == null) {
            return false;
        }
        // Opens the reader only long enough to query its type, then closes it; TYPE_UNKNOWN means
        // no scanner.
        manager.open();
        boolean support = manager.getBarCodeReaderType() != BarCodeManager.BCR_TYPE.TYPE_UNKNOWN;
        manager.close();
        return support;
    }

    @Override
    public void initialize() {
        mBarCode = (BarCodeManager) context.getSystemService("barcode");

        if (mBarCode != null) {
            mBarCode.addListener(this);
            // The charset is found by name as an enum ordinal and turned back into a CharsetType
            // through fromInteger.
            int type = findCharsetTypeValue("ISO8859_1");
            mBarCode.setCharset(BarCodeManager.CharsetType.fromInteger(type));
            mBarCode.open();
        }
    }

    @Override
    public void deinitialize() {
        if (mBarCode != null) {
            mBarCode.removeListener(this);
            mBarCode.close();
        }
    }

    @Override
    public void setPowerAlarm(Context context, PowerAlarmType type, boolean enabled, int hour, int minutes) {
        // STARTUP becomes 1 and SHUTDOWN 2; any other type leaves 0 and returns before the shared
        // implementation is called.
        int action = 0;
        if (type == PowerAlarmType.STARTUP) {
            action = 1;
        } else if (type == PowerAlarmType.SHUTDOWN) {
            action = 2;
        }

        if (action == 0) {
            return;
        }

        NautizX2Impl.setPowerAlarmImpl(context, action, enabled, hour, minutes);
    }

    /**
     * Linear search of CharsetType by exact name; returns the ordinal of the first match, or -1
     * when none matches.
     */
    private int findCharsetTypeValue(String charsetType) {
        BarCodeManager.CharsetType[] types = BarCodeManager.CharsetType.values();
        for (BarCodeManager.CharsetType type : types) {
            if (TextUtils.equals(charsetType, type.name())) {
                return type.ordinal();
            }
        }

        return -1;
    }

    @Override
    public String getVersionPropKey() {
        return "ro.amobile.software.version";
    }

}
