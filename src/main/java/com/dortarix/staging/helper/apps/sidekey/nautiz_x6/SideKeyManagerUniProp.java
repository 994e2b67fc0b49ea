/*
 * Maps each device side key to an action stored in a system property named "persist.sys.key." plus
 * the key's id. getDefaultSideKeyConfig picks a fixed key list by Build.MODEL.
 * getCurrentSideKeyConfig fills that list from the properties. editConfig turns a user choice into
 * the stored code string, and saveSideKeyConfig writes each code back with the setprop command.
 */
package com.dortarix.staging.helper.apps.sidekey.nautiz_x6;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.helper.Helper;
import com.dortarix.staging.helper.apps.sidekey.SideKeyConfig;
import com.dortarix.staging.helper.apps.sidekey.SideKeyManager;
import com.dortarix.stagingsdk.service.CommandException;

import java.io.IOException;
import java.util.ArrayList;

public class SideKeyManagerUniProp extends SideKeyManager {

    private final static String TAG = "SideKeyManagerUniProp";

    public SideKeyManagerUniProp(Context context) {
        super(context);
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public ArrayList<SideKeyConfig> getCurrentSideKeyConfig() {
        // Only keys in the model's default list are read, and a key whose property is unset reads
        // as "Disable".
        ArrayList<SideKeyConfig> config = getDefaultSideKeyConfig();
        for (SideKeyConfig c : config) {
            c.setCode(Helper.getPropValue("persist.sys.key." + c.getId(), "Disable"));
        }
        return config;
    }

    @Override
    public ArrayList<SideKeyConfig> getDefaultSideKeyConfig() {
        ArrayList<SideKeyConfig> config = new ArrayList<>();

        // The model match is exact and case-sensitive. The second list is the first without the
        // scan key, and any other model gets an empty list, so reading and saving then touch no
        // property.
        if (Build.MODEL.equals("NAUTIZ_X6P")) {
            config.add(new SideKeyConfig("F1", "f1", "131", "", null));
            config.add(new SideKeyConfig("F2", "f2", "132", "", null));
            config.add(new SideKeyConfig("F3", "f3", "133", "", null));
            config.add(new SideKeyConfig("scan", "ptt", "264",  "", null));
            config.add(new SideKeyConfig("vol-up", "volumeup", "24", "", null));
            config.add(new SideKeyConfig("vol-down", "volumedown", "25", "", null));
        } else if(Build.MODEL.equals("ALGIZ_RT8")) {
            config.add(new SideKeyConfig("F1", "f1", "131", "", null));
            config.add(new SideKeyConfig("F2", "f2", "132", "", null));
            config.add(new SideKeyConfig("F3", "f3", "133", "", null));
            config.add(new SideKeyConfig("vol-up", "volumeup", "24", "", null));
            config.add(new SideKeyConfig("vol-down", "volumedown", "25", "", null));
        }

        return config;
    }

    @Override
    public void saveSideKeyConfig(ArrayList<SideKeyConfig> config, Command.ProgressCallback callback) throws IOException {
        for (SideKeyConfig c : config) {
            String prop = "persist.sys.key." + c.getId();
            try {
                // Keys are set one at a time in list order, and each setprop process is waited
                // for. If an interrupt stops the loop, the keys before it keep their new values
                // and the rest keep their old ones.
                Runtime.getRuntime().exec(new String[]{"setprop", prop, c.getCode()}).waitFor();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
    }

    @Override
    public SideKeyConfig editConfig(SideKeyConfig config, int selectedKeyCode, String selectedFunction) throws CommandException {
        // 0 disables the key, and -1 binds an app as its launch component in braces, e.g.
        // "{com.example/.Main}". 57 is stored as "264", the code the scan entry in the first model
        // list carries, and any other number is stored as its decimal text.
        if (selectedKeyCode == 0) {
            config.setCode("Disable");
        } else if (selectedKeyCode == -1) {
            config.setCode("{" + getAppValue(selectedFunction) + "}");
        } else if (selectedKeyCode == 57){
            config.setCode(String.valueOf(264));
        } else {
            config.setCode(String.valueOf(selectedKeyCode));
        }
        return config;
    }

    private String getAppValue(String selectedFunction) throws CommandException {
        // A value that already contains "/" is taken as a flattened component name and returned
        // unchanged. Otherwise it is treated as a package name and resolved to its launch
        // activity, and a package with no launch intent throws CommandException.
        if (selectedFunction.contains("/")) return selectedFunction;
        String value = "";
        PackageManager pm = context.getPackageManager();
        Intent i = pm.getLaunchIntentForPackage(selectedFunction);
        if (i != null && i.getComponent() != null) {
            value = i.getComponent().flattenToString();
        } else {
            throw new CommandException("Failed to find launch intent for " + selectedFunction);
        }
        return value;
    }
}
