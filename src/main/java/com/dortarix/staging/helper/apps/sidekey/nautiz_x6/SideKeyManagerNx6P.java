/*
 * Keeps side-key assignments in system properties named persist.sys.key.<id> rather than in files.
 * Reading gets each key's property, with "Disable" when it is unset. Saving runs one shell setprop
 * per key with quoted arguments. editConfig encodes an assignment as "Disable", a decimal keycode,
 * or a component name wrapped in braces.
 */
package com.dortarix.staging.helper.apps.sidekey.nautiz_x6;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.helper.Helper;
import com.dortarix.staging.helper.ShellHelper;
import com.dortarix.staging.helper.apps.sidekey.SideKeyConfig;
import com.dortarix.staging.helper.apps.sidekey.SideKeyManager;
import com.dortarix.stagingsdk.service.CommandException;

import java.util.ArrayList;

public class SideKeyManagerNx6P extends SideKeyManager {
    private static final String TAG = "SideKeyManagerNx6P";

    public SideKeyManagerNx6P(Context context) {
        super(context);
    }

    @Override
    public ArrayList<SideKeyConfig> getCurrentSideKeyConfig() {
        ArrayList<SideKeyConfig> sideKeyConfigs = getDefaultSideKeyConfig();
        for (SideKeyConfig sideKeyConfig : sideKeyConfigs) {
            // An unset property reads as "Disable", the same value editConfig stores for keycode
            // 0.
            sideKeyConfig.setCode(Helper.getPropValue("persist.sys.key." + sideKeyConfig.getId(), "Disable"));
        }
        return sideKeyConfigs;
    }

    @Override
    public ArrayList<SideKeyConfig> getDefaultSideKeyConfig() {
        ArrayList<SideKeyConfig> defaultSideKeyConfig = new ArrayList<>();
        // Third argument is the key's numeric code as text; the scan key defaults to 264.
        defaultSideKeyConfig.add(new SideKeyConfig("F1", "f1", "131", "", null));
        defaultSideKeyConfig.add(new SideKeyConfig("F2", "f2", "132", "", null));
        defaultSideKeyConfig.add(new SideKeyConfig("F3", "f3", "133", "", null));
        defaultSideKeyConfig.add(new SideKeyConfig("scan", "ptt", "264", "", null));
        defaultSideKeyConfig.add(new SideKeyConfig("vol-up", "volumeup", "24", "", null));
        defaultSideKeyConfig.add(new SideKeyConfig("vol-down", "volumedown", "25", "", null));
        return defaultSideKeyConfig;
    }

    @Override
    public void saveSideKeyConfig(ArrayList<SideKeyConfig> sideKeyConfigs, Command.ProgressCallback progressCallback) {
        // The progress callback is ignored, so no result flags are added and nothing is broadcast;
        // each key is set by its own shell command.
        for (SideKeyConfig sideKeyConfig : sideKeyConfigs) {
            String property = "persist.sys.key." + sideKeyConfig.getId();
            ShellHelper.runCommand("setprop " + shellQuote(property) + " " + shellQuote(sideKeyConfig.getCode()));
        }
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'', e.g. a'b becomes
     * 'a'\''b'. A null value becomes the text null.
     */
    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    @Override
    public SideKeyConfig editConfig(SideKeyConfig sideKeyConfig, int keycode, String packageName) throws CommandException {
        if (keycode == 0) {
            sideKeyConfig.setCode("Disable");
        }
        else if (keycode == -1) {
            sideKeyConfig.setCode("{" + getAppValue(packageName) + "}");
        }
        else if (keycode == 57) {
            // 57 is stored as 264, the same code as the scan key's default.
            sideKeyConfig.setCode(String.valueOf(264));
        }
        else {
            // Any other keycode is stored as its decimal value.
            sideKeyConfig.setCode(String.valueOf(keycode));
        }
        return sideKeyConfig;
    }

    private String getAppValue(String packageName) throws CommandException {
        // Input containing a slash is taken as an already flattened component, e.g.
        // com.x/com.x.Main, and returned without a PackageManager lookup.
        if (packageName.contains("/")) return packageName;
        PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);

        String function = "";
        // Returns the launch component as package/class; a package with no launch component throws
        // CommandException.
        if (intent != null && intent.getComponent() != null) {
            ComponentName activityComponent = intent.getComponent();
            function = activityComponent.flattenToString();
        } else {
            throw new CommandException("Failed to find launch intent for " + packageName);
        }

        return function;
    }

    @Override
    public boolean isSupported() {
        return true;
    }
}
