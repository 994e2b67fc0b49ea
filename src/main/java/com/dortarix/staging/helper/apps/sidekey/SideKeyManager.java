package com.dortarix.staging.helper.apps.sidekey;

import android.content.Context;
import android.os.Build;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.helper.apps.sidekey.nautiz_x2.SideKeyManagerNx2;
import com.dortarix.staging.helper.apps.sidekey.nautiz_x6.SideKeyManagerUniProp;
import com.dortarix.staging.helper.apps.sidekey.nautiz_x6.SideKeyManagerUniXml;
import com.dortarix.stagingsdk.service.CommandException;

import java.io.IOException;
import java.util.ArrayList;

import timber.log.Timber;

public abstract class SideKeyManager {

    private static final String TAG = "SideKeyManager";

    protected Context context;

    public SideKeyManager(Context context) {
        this.context = context;
    }

    /**
     * Get the side key manager for this device model. Models without side key support get a manager
     * that reports isSupported() == false.
     */
    public static SideKeyManager getInstance(Context context) {
        switch (Build.MODEL) {
            case "Nautiz X2":
            case "NAUTIZ_X2":
                return new SideKeyManagerNx2(context);
            case "NAUTIZ_X6":
                return new SideKeyManagerUniXml(context, false);
            case "NAUTIZ_X6P":
                return new SideKeyManagerUniProp(context);
            case "ALGIZ_RT8":
                // the XML configuration of the shortcutset app if it is there, else the key properties
                SideKeyManager xmlManager = new SideKeyManagerUniXml(context, true);
                if (xmlManager.isSupported()) {
                    return xmlManager;
                }
                return new SideKeyManagerUniProp(context);
            default:
                Timber.tag(TAG).w("No side key manager for %s", Build.MODEL);
                return new SideKeyManagerUniXml(context, false);
        }
    }

    public abstract boolean isSupported();

    public abstract ArrayList<SideKeyConfig> getCurrentSideKeyConfig();

    public abstract ArrayList<SideKeyConfig> getDefaultSideKeyConfig();

    public abstract void saveSideKeyConfig(ArrayList<SideKeyConfig> configList, Command.ProgressCallback progressCallback) throws IOException;

    /**
     * Change a side key
     * @param config    side key to change
     * @param keyCode   0 = no action, -1 = run application, 57 = scan, else the Android key code
     * @param function  package (or component) of the application to run
     * @return the changed side key
     */
    public abstract SideKeyConfig editConfig(SideKeyConfig config, int keyCode, String function) throws CommandException;

    public static SideKeyConfig findByName(ArrayList<SideKeyConfig> configList, String name) {
        for (SideKeyConfig config : configList) {
            if (config.getName().equals(name)) {
                return config;
            }
        }
        return null;
    }

    public static ArrayList<SideKeyConfig> changeByName(ArrayList<SideKeyConfig> configList, String name, SideKeyConfig newConfig) {
        ArrayList<SideKeyConfig> changedList = new ArrayList<>();
        for (SideKeyConfig config : configList) {
            changedList.add(config.getName().equals(name) ? newConfig : config);
        }
        return changedList;
    }
}
