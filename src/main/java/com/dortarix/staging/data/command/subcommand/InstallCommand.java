package com.dortarix.staging.data.command.subcommand;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.dortarix.staging.data.CommandNotFoundException;
import com.dortarix.staging.data.ExtendedPackageInfo;
import com.dortarix.staging.data.LocalOrDownloadFile;
import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.CommandFactory;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.staging.helper.ApplicationInstaller;
import com.dortarix.staging.helper.Helper;
import com.dortarix.stagingsdk.service.CommandException;
import com.jaredrummler.apkparser.ApkParser;
import com.jaredrummler.apkparser.model.ApkMeta;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Installs an APK from "path". When LocalOrDownloadFile takes over the path, it queues an
 * "install" sub-command instead. An install is skipped when the same or a newer version is already
 * present.
 */
public class InstallCommand extends Command {

    private final static String TAG = InstallCommand.class.getSimpleName();

    private final static int STATUS_UNKNOWN = -1000;

    public InstallCommand(Builder builder) {
        super(builder);
    }

    @Override
    public void execute(final ParameterCollection parameters, final int currentIndex, final ProgressCallback progressCallback) throws CommandException {

        final String path = parameters.getString("path");

        publishProgress(progressCallback, -1, "Installing app", "");

        // If package name and version is included in the json, use that data to see if the package
        // is already installed
        final String packageName = parameters.getString("package");
        final int expectedVersion = parameters.getInt("version");
        // Optional early skip that needs no APK. With "version" 12 and version 12 installed,
        // nothing is downloaded or installed.
        if (!TextUtils.isEmpty(packageName) && expectedVersion > 0) {
            long installedAppVersion = Helper.getInstalledAppVersion(packageName, context);
            // A result of -1 or below is treated as "not installed".
            if (installedAppVersion > -1 && expectedVersion <= installedAppVersion) {
                publishProgress(progressCallback, 100, "Skipped app", packageName);
                return;
            }
        }

        LocalOrDownloadFile downloader = new LocalOrDownloadFile(context, new LocalOrDownloadFile.Callback() {

            @Override
            public void insertCommands(ArrayList<Command> subCommands) {
                progressCallback.insertCommands(currentIndex + 1, subCommands);
            }

            @Override
            public Command createCommand(CommandFactory commandFactory, File file) throws JSONException, CommandNotFoundException {
                JSONObject cmdParams = new JSONObject();
                cmdParams.put("cmd", "install");
                cmdParams.put("path", file.getPath());
                // Only files created by the downloader are deleted after a failed install. "url"
                // keeps the original path for error messages.
                cmdParams.put("delete-on-error", true);
                cmdParams.put("url", path);
                return commandFactory.createCommand(cmdParams);
            }
        });

        boolean handled = downloader.handle(path);

        if (handled) {
            publishProgress(progressCallback, 100, "Installing app", "Added sub-commands");
            return;
        }

        File file = new File(path);
        if (!file.exists()) {
            throw new CommandException("APK not found at " + file.getAbsolutePath());
        }

        final ExtendedPackageInfo packageInfo;
        try {
            // IOException means neither PackageManager nor ApkParser could read the file.
            packageInfo = getPackageInfo(context, file);
        } catch (IOException e) {
            String url = parameters.getString("url");
            if (TextUtils.isEmpty(url)) {
                throw new CommandException("Invalid APK file at " + path);
            } else {
                throw new CommandException("Invalid APK file from " + url);
            }
        }

        String pkgName = packageInfo.packageInfo.packageName;

        // Checked before parseFailed, so an APK that only the fallback parser could read reports
        // its SDK requirement rather than a generic parse error.
        if (packageInfo.minSdkVersion > 0 && packageInfo.minSdkVersion > Build.VERSION.SDK_INT) {
            throw new CommandException("Unable to install " + pkgName + "! Required Android SDK is " + packageInfo.minSdkVersion + ", device has " + Build.VERSION.SDK_INT + ".");
        }
        if (packageInfo.parseFailed) {
            String url = parameters.getString("url");
            if (TextUtils.isEmpty(url)) {
                throw new CommandException("Failed to parse APK file at " + path);
            } else {
                throw new CommandException("Failed to parse APK file from " + url);
            }
        }

        long installedAppVersion = Helper.getInstalledAppVersion(pkgName, context);
        if (installedAppVersion > -1 && packageInfo.packageInfo.versionCode <= installedAppVersion) {
            publishProgress(progressCallback, 100, "Skipped app", pkgName);
            return;
        }
        publishProgress(progressCallback, -1, "Installing app", pkgName);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Reset before installing so the wait below cannot pick up a status left by an earlier
        // install of the same package.
        sp.edit().putInt("installed_status_" + pkgName, InstallCommand.STATUS_UNKNOWN).commit();

        try {
            installPackage(context, file, pkgName);
        } catch (InvocationTargetException ite) {
            throw new CommandException("Error installing apk", ite);
        } catch (IllegalAccessException iae) {
            throw new CommandException("Error installing apk", iae);
        }

        // Wait until the install callback has stored a status
        while (sp.getInt("installed_status_" + pkgName, InstallCommand.STATUS_UNKNOWN) == InstallCommand.STATUS_UNKNOWN) {
            // Polls every 200 ms with no time limit. Only the installer callback, which writes a
            // status other than STATUS_UNKNOWN, ends the loop.
            SystemClock.sleep(200);
        }

        // Success is stored under its own key in the same commit as the status.
        if (!sp.getBoolean("installed_success_" + pkgName, false)) {
            if (parameters.getBoolean("delete-on-error")) {
                boolean deleted = file.delete();
                Timber.tag(TAG).i("delete " + file + " on install error > " + deleted);
            }

            int status = sp.getInt("installed_status_" + pkgName, InstallCommand.STATUS_UNKNOWN);
            String data = sp.getString("installed_message_" + pkgName, "");
            throw new CommandException("Installing " + pkgName + " failed with error " + data + " (" + status + ")");
        }

        SystemClock.sleep(200);

        publishProgress(progressCallback, 100, "App installed", pkgName);
    }

    /**
     * PackageManager is tried first. If it returns null, ApkParser fills in a PackageInfo, sets
     * parseFailed and records minSdkVersion when present. Any parser failure becomes an
     * IOException.
     */
    private static ExtendedPackageInfo getPackageInfo(Context context, File file) throws IOException {
        PackageInfo pi = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);

        if (pi == null) {
            try (ApkParser apkParser = ApkParser.create(file)) {
                ApkMeta apkMeta = apkParser.getApkMeta();
                PackageInfo packageInfo = new PackageInfo();
                packageInfo.packageName = apkMeta.packageName;
                packageInfo.versionName = apkMeta.versionName;
                // The parser's version code is narrowed to int to fit PackageInfo.versionCode.
                packageInfo.versionCode = apkMeta.versionCode.intValue();

                ExtendedPackageInfo extendedPackageInfo = new ExtendedPackageInfo(packageInfo);
                if (apkMeta.minSdkVersion != null) {
                    extendedPackageInfo.minSdkVersion = Integer.parseInt(apkMeta.minSdkVersion);
                }
                extendedPackageInfo.parseFailed = true;
                return extendedPackageInfo;

            } catch (Exception e) {
                throw new IOException("Invalid APK file");
            }
        } else {
            return new ExtendedPackageInfo(pi);
        }
    }

    private static void installPackage(final Context context, File file, final String packageName) throws InvocationTargetException, IllegalAccessException {
        Uri packageUri = Uri.fromFile(file);
        ApplicationInstaller installer = new ApplicationInstaller(context);
        installer.setOnInstalledPackaged((installedPackageName, succeeded, returnCode, message) -> {
            Timber.tag(TAG).d("packageInstalled: " + installedPackageName + " finished with status " + returnCode + " (" + message + ")");

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // Falls back to the requested name so the keys written here match the ones execute
            // polls.
            if (installedPackageName == null) {
                Timber.tag(TAG).w("package name in callback was NULL! Replacing with %s", packageName);
                installedPackageName = packageName;
            }
            // commit() writes synchronously, so the waiting thread sees all three values once the
            // status changes.
            sp.edit()
                    .putBoolean("installed_success_" + installedPackageName, succeeded)
                    .putInt("installed_status_" + installedPackageName, returnCode)
                    .putString("installed_message_" + installedPackageName, message)
                    .commit();
        });

        // INSTALL_REPLACE_EXISTING lets a newer version update an installed package.
        installer.installPackage(packageUri, PackageManager.INSTALL_REPLACE_EXISTING);
    }
}
