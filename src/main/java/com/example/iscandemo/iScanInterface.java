/*
 * Wraps the scanner system service obtained under the name "idata" as an IDataManager, exposing
 * open/close, start/stop scanning, scanner settings and listener registration. The constructor
 * looks the service up once and every later call goes to that one instance. Settings are stored
 * through the service's keyed Set/Get Boolean, Int and String value calls, each setter choosing a
 * fixed key. Only getEngineType, open, close, scan_start and scan_stop check for a missing
 * service; the rest assume it was found.
 */
package com.example.iscandemo;

import android.content.Context;
import android.os.IScanListener;
import android.os.IScanListener2;

import com.idata.IDataManager;

import java.lang.reflect.Method;

public class iScanInterface {
    private IDataManager iDataManager;
    private Context mContext;

    public iScanInterface(Context context){
        this.mContext = context;
        // Context.getSystemService returns null for a name the platform does not know, so on
        // devices without this service the field stays null.
        iDataManager = (IDataManager)mContext.getSystemService("idata");
    }

    /**
     * Falls back to 0 when the service is missing, rather than asking it.
     */
    public int getEngineType(){
        if(null != iDataManager){
            return iDataManager.getEngineType();
        }
        return 0;
    }

    /**
     * Without the service this and the three methods below do nothing.
     */
    public void open(){
        if(null != iDataManager){
            iDataManager.openScan();
        }
    }
    public void close(){
        if(null != iDataManager){
            iDataManager.closeScan();
        }
    }
    public void scan_start(){
        if(null != iDataManager){
            iDataManager.startScan();
        }
    }
    public void scan_stop(){
        if(null != iDataManager){
            iDataManager.stopScan();
        }
    }

    /**
     * Keys are passed exactly as written, including spellings such as key_continus_scan,
     * key_deletect and key_decode_multy_exactlynbarcodes, so they must stay as the service expects
     * them.
     */
    public void lockScanKey(boolean flag){
        iDataManager.SetBooleanValue("key_lock_Scankey", flag);
    }

    /**
     * The int goes to the service unchecked; no range check happens here.
     */
    public void setOutputMode(int outputMode){
        iDataManager.SetIntValue("key_broadcast",outputMode);
    }



    public void enablePlayBeep(boolean flag){
        iDataManager.SetBooleanValue("key_beep",flag);
    }

    public void enableFailurePlayBeep(boolean flag){
        iDataManager.SetBooleanValue("key_fail_beep",flag);
    }
    public void enablePlayVibrate(boolean flag){
        iDataManager.SetBooleanValue("key_vibrate",flag);
    }
    public void lightSet(boolean flag){
        iDataManager.SetBooleanValue("key_light", flag);
    }
    public void enableAddKeyValue(int flag){
        iDataManager.SetIntValue("key_terminator", flag);
    }
    public void addPrefix(String flag){
        iDataManager.SetStringValue("key_prefix", flag);
    }

    public void addSuffix(String flag){
        iDataManager.SetStringValue("key_suffix", flag);
    }
    public void filterCharacter(String flag){
        iDataManager.SetStringValue("key_filter_character",flag);
    }
    public void continuousScan(boolean flag){
        iDataManager.SetBooleanValue("key_continus_scan",flag);
    }


    public void effortScan(boolean flag){
        iDataManager.SetBooleanValue("key_effort",flag);
    }
    /**
     * Timeout and interval values are passed as given, with no unit conversion.
     */
    public void setTimeOut(int timeout){
        iDataManager.SetIntValue("key_outtime", timeout);
    }
    public void setIntervalTime(int timeout){
        iDataManager.SetIntValue("key_interval_time", timeout);
    }
    public void setEncodeFormart(int format){
        iDataManager.SetIntValue("key_charset",format);
    }
    public void setDelete(boolean delete){
        iDataManager.SetBooleanValue("key_deletect",delete);
    }
    public void resetScan(){
        iDataManager.resetScan();
    }
    public void setCenterMode(int mode){
        iDataManager.SetIntValue("key_center_mode", mode);
    }
    public void setAimLightMode(int mode){
        iDataManager.SetIntValue("key_aim_light", mode);
    }
    public void setMultiBarEnable(boolean enable){
        iDataManager.SetBooleanValue("key_decode_multi_enable", enable);
    }
    public void setMultiBarPreciseStatus(boolean isPrecise){
        iDataManager.SetBooleanValue("key_decode_multy_exactlynbarcodes",isPrecise);
    }
    public void setMultiBarNumber(int number){
        iDataManager.SetIntValue("key_multi_number",number);
    }
    public void setEnableAimID(boolean enable){
        iDataManager.SetBooleanValue("key_enable_aimid",enable);
    }
    /**
     * false is supplied as the default for an unset key.
     */
    public boolean getEnableAimID(){
        return iDataManager.GetBooleanValue("key_enable_aimid",false);
    }
    /**
     * Generic access to the same boolean store the fixed-key setters use, so passing key_beep here
     * equals enablePlayBeep.
     */
    public void setBooleanValue(String SharedXmlName,boolean enable){
        iDataManager.SetBooleanValue(SharedXmlName, enable);
    }
    public boolean getBooleanValue(String SharedXmlName){
        return iDataManager.GetBooleanValue(SharedXmlName, false);
    }

    /**
     * Barcode types are switched through SetBarcodeStatus with an int code rather than a string
     * key.
     */
    public void setBarcodeEnable(int codeName,boolean enable){
        iDataManager.SetBarcodeStatus(codeName,enable);
    }

    public void setBatchReadingEnable(boolean isBatchReading){
        iDataManager.SetBooleanValue("key_batch_reading",isBatchReading);
    }

    public void saveImageMode(int mode){
        iDataManager.SetIntValue("key_save_image",mode);
    }
    public String getDecodeVersion(){
       return iDataManager.getDecodeVersion();
    }

    /**
     * Pair each registerScan with an unregisterScan for the same callback, and likewise for the
     * IScanListener2 pair below.
     */
    public void registerScan(IScanListener callback){
        iDataManager.registerScanListener(callback);
    }

    public void unregisterScan(IScanListener callback){
        iDataManager.unregisterScanListener(callback);
    }

    public void registerScan2(IScanListener2 callback){
        iDataManager.registerScanListener2(callback);
    }

    public void unregisterScan2(IScanListener2 callback){
        iDataManager.unregisterScanListener2(callback);
    }




    private void setProperty(String name, Boolean value){
        try {
            Class<?> sysProp = Class.forName("android.os.SystemProperties");
            Method setMethod = sysProp.getMethod("set",String.class,Boolean.class);
            Boolean result = (Boolean)setMethod.invoke(sysProp, name, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
