// Stand-in for com.idata.IDataManager, the iData scanner service (getSystemService("idata"); device SDK, not served):
// keeps the settings and states it is given; scan(...) plays a scan to the registered listeners.
package com.idata;

import android.os.IScanListener;
import android.os.IScanListener2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IDataManager {

    private final int engineType;
    private final String decodeVersion;
    private final Map<String, Object> values = new HashMap<>();
    private final Map<Integer, Boolean> barcodeStatus = new HashMap<>();
    private final List<IScanListener> listeners = new ArrayList<>();
    private final List<IScanListener2> listeners2 = new ArrayList<>();
    private boolean open;
    private boolean scanning;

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
        open = true;
    }

    public void closeScan() {
        open = false;
        scanning = false;
    }

    public boolean isOpen() {
        return open;
    }

    public void startScan() {
        scanning = true;
    }

    public void stopScan() {
        scanning = false;
    }

    public boolean isScanning() {
        return scanning;
    }

    public void resetScan() {
        values.clear();
        barcodeStatus.clear();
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

    public int GetIntValue(String key, int defaultValue) {
        Object value = values.get(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public void SetStringValue(String key, String value) {
        values.put(key, value);
    }

    public String GetStringValue(String key, String defaultValue) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public void SetBarcodeStatus(int codeName, boolean enable) {
        barcodeStatus.put(codeName, enable);
    }

    public Boolean GetBarcodeStatus(int codeName) {
        return barcodeStatus.get(codeName);
    }

    public void registerScanListener(IScanListener listener) {
        listeners.add(listener);
    }

    public void unregisterScanListener(IScanListener listener) {
        listeners.remove(listener);
    }

    public void registerScanListener2(IScanListener2 listener) {
        listeners2.add(listener);
    }

    public void unregisterScanListener2(IScanListener2 listener) {
        listeners2.remove(listener);
    }

    public void scan(String data, int barcodeType) {
        for (IScanListener listener : new ArrayList<>(listeners)) {
            listener.onScanResult(data);
        }
        for (IScanListener2 listener : new ArrayList<>(listeners2)) {
            listener.onScanResult(data, barcodeType);
        }
    }
}
