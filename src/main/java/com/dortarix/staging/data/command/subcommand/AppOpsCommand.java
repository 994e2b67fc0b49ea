/*
 * Sets one app op mode for a package through AppOpsManager. The mode name, the op name and the
 * package are all checked first, so nothing changes unless all three are valid. Only then is
 * progress reported, the package's ops are optionally reset, and the mode is set.
 */
package com.dortarix.staging.data.command.subcommand;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.ServiceManager;
import android.os.UserHandle;

import com.android.internal.app.IAppOpsService;
import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.stagingsdk.service.CommandException;

import timber.log.Timber;

/**
 * Sets the mode (allow, ignore, deny or default) of an app op ("permission", e.g. SYSTEM_ALERT_WINDOW)
 * for a package. If "reset" is set, all app ops of the package are reset to their defaults first.
 */
public class AppOpsCommand extends Command {

    private final String TAG = AppOpsCommand.class.getSimpleName();

    public AppOpsCommand(Builder builder) {
        super(builder);
    }

    @Override
    public void execute(ParameterCollection parameters, int index, ProgressCallback callback) throws CommandException {
        String packageName = parameters.getString("package");
        String opName = parameters.getString("permission");
        String modeName = parameters.getString("mode");

        int mode;
        // "deny" maps to MODE_ERRORED and "ignore" to MODE_IGNORED; any other name fails before
        // anything is changed.
        switch (modeName) {
            case "allow":
                mode = AppOpsManager.MODE_ALLOWED;
                break;
            case "ignore":
                mode = AppOpsManager.MODE_IGNORED;
                break;
            case "deny":
                mode = AppOpsManager.MODE_ERRORED;
                break;
            case "default":
                mode = AppOpsManager.MODE_DEFAULT;
                break;
            default:
                throw new CommandException("Unsupported mode " + modeName + " for " + opName);
        }

        int op;
        try {
            // strDebugOpToOp throws IllegalArgumentException for an unknown op name, which is
            // turned into a CommandException here.
            op = AppOpsManager.strDebugOpToOp(opName);
        } catch (IllegalArgumentException e) {
            throw new CommandException("Unknown app op " + opName);
        }

        int uid;
        try {
            // App ops are keyed by uid and package together, so the uid is looked up from the
            // installed package.
            uid = context.getPackageManager().getApplicationInfo(packageName, 0).uid;
        } catch (PackageManager.NameNotFoundException e) {
            throw new CommandException("Package " + packageName + " not found");
        }

        publishProgress(callback, -1, "App ops", opName + " " + modeName);

        try {
            // The reset runs before setMode, so it cannot wipe the mode set just after; it covers
            // the user that owns the package's uid.
            if (parameters.getBoolean("reset")) {
                Timber.tag(TAG).d("resetAllModes: " + packageName);
                IAppOpsService service = IAppOpsService.Stub.asInterface(ServiceManager.getService(Context.APP_OPS_SERVICE));
                service.resetAllModes(UserHandle.getUserId(uid), packageName);
            }

            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Timber.tag(TAG).d("setMode: " + packageName + " " + opName + "=" + modeName);
            appOpsManager.setMode(op, uid, packageName, mode);
        } catch (Exception e) {
            throw new CommandException("Unable to set " + opName + " to " + modeName + " for " + packageName, e);
        }

        publishProgress(callback, 100, "App ops", opName + " set to " + modeName);
    }
}
