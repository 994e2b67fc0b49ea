/*
 * Grants or revokes runtime permissions of one package for the user this process runs as. The
 * "mode" parameter chooses the direction. The "permission" parameter is either a single permission
 * name or "all", which expands to every requested permission whose protection level is dangerous.
 * The names are collected into a list first and then changed one by one, with progress published
 * before each change and a final summary at 100.
 */
package com.dortarix.staging.data.command.subcommand;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Process;
import android.os.UserHandle;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.stagingsdk.service.CommandException;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Grants or revokes ("mode") a runtime permission of a package. With "permission" set to "all"
 * every runtime (dangerous) permission the package requests is changed.
 */
public class AppPermissionCommand extends Command {

    private final String TAG = AppPermissionCommand.class.getSimpleName();

    public AppPermissionCommand(Builder builder) {
        super(builder);
    }

    @Override
    public void execute(ParameterCollection parameters, int index, ProgressCallback callback) throws CommandException {
        String packageName = parameters.getString("package");
        String permission = parameters.getString("permission");
        String mode = parameters.getString("mode");

        boolean grant;
        // Any value other than "grant" or "revoke" aborts before the package manager is touched.
        switch (mode) {
            case "grant":
                grant = true;
                break;
            case "revoke":
                grant = false;
                break;
            default:
                throw new CommandException("Unsupported mode " + mode + " for " + permission);
        }

        PackageManager packageManager = context.getPackageManager();

        List<String> permissions = new ArrayList<>();
        // For "all", the package must exist; a single named permission is passed on without
        // checking that the package exists.
        if ("all".equals(permission)) {
            PackageInfo packageInfo;
            try {
                packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            } catch (PackageManager.NameNotFoundException e) {
                throw new CommandException("Package " + packageName + " not found");
            }
            // A package that requests no permissions has a null array here, which leaves the list
            // empty.
            if (packageInfo.requestedPermissions != null) {
                for (String requested : packageInfo.requestedPermissions) {
                    try {
                        PermissionInfo permissionInfo = packageManager.getPermissionInfo(requested, 0);
                        // Only dangerous permissions can be changed at runtime, so normal and
                        // signature permissions are left out.
                        if (permissionInfo.getProtection() == PermissionInfo.PROTECTION_DANGEROUS) {
                            permissions.add(requested);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        // A requested permission that no installed package defines is logged and
                        // skipped instead of failing the command.
                        Timber.tag(TAG).w("Unknown permission " + requested);
                    }
                }
            }
        } else {
            permissions.add(permission);
        }

        UserHandle user = Process.myUserHandle();
        int done = 0;
        for (String name : permissions) {
            // The percentage reflects permissions finished before this one, e.g. with 3 names it
            // reports 0, 33 and 66, and the final call reports 100. An empty list never reaches
            // this division.
            publishProgress(callback, done * 100 / permissions.size(), grant ? "Granting..." : "Revoking...", name);
            try {
                if (grant) {
                    packageManager.grantRuntimePermission(packageName, name, user);
                } else {
                    packageManager.revokeRuntimePermission(packageName, name, user);
                }
            } catch (Exception e) {
                // The first failure stops the loop, and permissions already changed stay changed.
                throw new CommandException("Unable to " + mode + " " + name + " for " + packageName + " - " + e.getMessage(), e);
            }
            done++;
        }

        // done counts successful changes, so "0 permission(s)" is reported when "all" found
        // nothing dangerous.
        publishProgress(callback, 100, grant ? "Granted" : "Revoked", done + " permission(s) of " + packageName);
    }
}
