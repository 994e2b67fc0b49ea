// Stand-in for com.idata.IDataManager, the iData scanner service (getSystemService("idata"); device SDK, not served):
// keeps the settings it is given; the scanner's other calls do nothing here.
package com.idata;

import android.os.IScanListener;
import android.os.IScanListener2;

import java.util.HashMap;
import java.util.Map;

public class IDataManager {

    private final int engineType;
    private final String decodeVersion;
    private final Map<String, Object> values = new HashMap<>();

    public IDataManager(int engineType, String decodeVersion) {
        this.engineType = engineType;
        this.decodeVersion = decodeVersion;
    }

    public int getEngineType() {
        return engineType;
    }

    public String getDecodeVersion() {
        return decodeVersion;
    }

    public void openScan() {
    }

    public void closeScan() {
    }

    public void startScan() {
    }

    public void stopScan() {
    }

    public void resetScan() {
        values.clear();
    }

    public void SetBooleanValue(String key, boolean value) {
        values.put(key, value);
    }

    public boolean GetBooleanValue(String key, boolean defaultValue) {
        Object value = values.get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public void SetIntValue(String key, int value) {
        values.put(key, value);
    }

    public void SetStringValue(String key, String value) {
        values.put(key, value);
    }

    public void SetBarcodeStatus(int codeName, boolean enable) {
    }

    public void registerScanListener(IScanListener listener) {
    }

    public void unregisterScanListener(IScanListener listener) {
    }

    public void registerScanListener2(IScanListener2 listener) {
    }

    public void unregisterScanListener2(IScanListener2 listener) {
    }
}
