package com.dortarix.staging.data.command.subcommand;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import com.dortarix.staging.data.CommandNotFoundException;
import com.dortarix.staging.data.LocalOrDownloadFile;
import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.CommandFactory;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.stagingsdk.service.CommandException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Installs a CA certificate through DevicePolicyManager, or removes it when "uninstall" is true.
 * If LocalOrDownloadFile takes over the "path", this command only queues "install-cert"
 * sub-commands.
 */
public class InstallCaCertCommand extends Command {

    private final String TAG = InstallCaCertCommand.class.getSimpleName();

    public InstallCaCertCommand(Builder builder) {
        super(builder);
    }

    @Override
    public void execute(ParameterCollection parameters, final int currentIndex, final ProgressCallback progressCallback) throws CommandException {
        LocalOrDownloadFile downloader = new LocalOrDownloadFile(context, new LocalOrDownloadFile.Callback() {

            @Override
            public void insertCommands(ArrayList<Command> subCommands) {
                // Inserted right after the current command, so the sub-commands run next.
                progressCallback.insertCommands(currentIndex + 1, subCommands);
            }

            @Override
            public Command createCommand(CommandFactory commandFactory, File file) throws JSONException, CommandNotFoundException {

                JSONObject cmdParams = new JSONObject();

                cmdParams.put("cmd", "install-cert");
                cmdParams.put("path", file.getPath());
                // The uninstall flag is passed on, so each sub-command performs the same action as
                // this one.
                cmdParams.put("uninstall", parameters.getBoolean("uninstall"));

                return commandFactory.createCommand(cmdParams);
            }
        });

        // Returns true when the downloader has taken over the path. This command then stops
        // without touching any certificate.
        boolean handled = downloader.handle(parameters.getString("path"));

        if (handled) {
            publishProgress(progressCallback, 100, "CaCert", "Added sub-commands");
            return;
        }

        File file = new File(parameters.getString("path"));

        if (!file.exists()) {
            throw new CommandException("File not found at " + file.getAbsolutePath());
        }

        // The whole file is read into memory. The int cast limits it to files under 2 GB.
        byte[] filebytes = new byte[(int) file.length()];
        try {
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
            bis.read(filebytes, 0, filebytes.length);
            bis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        DevicePolicyManager policyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        boolean success = false;
        String error = "Unknown error";
        // Used in both the progress text and the error text, so failure messages name the
        // attempted action.
        String action = parameters.getBoolean("uninstall") ? "Uninstall" : "Install";

        publishProgress(progressCallback, -1, action + " CaCert", file.getName());

        try {
            if (parameters.getBoolean("uninstall")) {
                // uninstallCaCert returns nothing, so reaching the next line counts as success.
                policyManager.uninstallCaCert(null, filebytes);
                success = true;
            } else {
                success = policyManager.installCaCert(null, filebytes);
            }
        } catch (Exception e) {
            // Any exception is caught so that its message can be passed into the CommandException
            // below.
            error = e.getMessage();
        }

        if (!success) {
            // Final progress is published before throwing, so the progress display ends on the
            // failure.
            publishProgress(progressCallback, 100, action + " CaCert failed", file.getName());
            throw new CommandException(action + " CaCert failed with " + error);
        }

        publishProgress(progressCallback, 100, action + " CaCert success", file.getName());
    }
}
