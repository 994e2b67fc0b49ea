package com.dortarix.staging.data.command.subcommand;

import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageManager;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.staging.helper.Helper;
import com.dortarix.staging.helper.ReflectHelper;
import com.dortarix.staging.helper.ShellHelper;
import com.dortarix.stagingsdk.service.CommandException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import timber.log.Timber;

public class PackageCommand extends Command {

    private final String TAG = PackageCommand.class.getSimpleName();

    public PackageCommand(Builder b) {
        super(b);
    }

    @Override
    public void execute(ParameterCollection parameters, int currentArrayIndex, ProgressCallback callback) throws CommandException {

        BlockingQueue<Integer> q = new LinkedBlockingQueue<>(1);

        String pkg = parameters.getString("package");
        String mode = parameters.getString("mode");

        // Only actions run through "pm" are stored here
        String action = null;
        switch (mode) {
            case "d":
                action = "disable";
                break;
            case "e":
                action = "enable";
                break;
            case "h":
                action = "hide";
                break;
            case "u":
                action = "unhide";
                break;
            case "c":
                action = "clear";
                break;
            case "r":
                publishProgress(callback, 0, "Package", "Uninstalling " + pkg + "...");
                long pkgVersion = Helper.getInstalledAppVersion(pkg, context);
                if (pkgVersion == -1) {
                    publishProgress(callback, 0, "Package", "Skipped " + pkg);
                    try {
                        q.put(0);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        ReflectHelper.PackageManager.deletePackage(context.getPackageManager(), pkg, new PackageDeleteObserver(q), 0);
                    } catch (Exception e) {
                        throw new CommandException("Failed to uninstall " + pkg, e);
                    }
                }
                mode = "uninstall";
                break;
            case "s":
                publishProgress(callback, 0, "Package", "Stopping...");
                ShellHelper.runCommand("am force-stop " + pkg);
                try {
                    q.put(0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mode = "force-stop";
                break;
            default:
                throw new CommandException("Unsupported mode " + mode);
        }

        if (action != null) {
            publishProgress(callback, 0, "Package", action);
            ShellHelper.runCommand("pm " + action + " " + pkg);
                try {
                    q.put(0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            mode = action;
        }

        try {
            int status = q.take();
            if (status != 0) {
                throw new CommandException("Failed to " + mode + " " + pkg + " with status " + status);
            }
            publishProgress(callback, 100, "Finished " + mode, "Status " + status);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    class PackageDeleteObserver extends IPackageDeleteObserver.Stub {

        private final BlockingQueue<Integer> queue;

        PackageDeleteObserver(BlockingQueue<Integer> queue) {
            this.queue = queue;
        }

        @Override
        public void packageDeleted(String packageName, int returnCode) {
            Timber.tag(TAG).i("packageDeleted: callback for " + packageName + ": " + returnCode);
            try {
                queue.put(returnCode == PackageManager.DELETE_SUCCEEDED ? 0 : returnCode);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
