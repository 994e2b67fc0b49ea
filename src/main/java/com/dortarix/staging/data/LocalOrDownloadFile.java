/*
 * Turns a remote file reference into a chain of sub commands: first a download into a temp file,
 * then a command the callback builds for that file, and, unless disabled, a delete of the temp
 * file. handle returns false for absolute local paths, leaving them to the caller. It returns true
 * once the chain has been handed to the callback's insertCommands. JSON, lookup and temp-file
 * errors are rethrown as CommandException.
 */
package com.dortarix.staging.data;

import android.content.Context;
import android.os.Environment;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.CommandFactory;
import com.dortarix.staging.helper.DownloadHelper;
import com.dortarix.stagingsdk.service.CommandException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalOrDownloadFile {
    private Context context;
    /**
     * Defaults to true, so the two-argument constructor always appends the cleanup delete.
     */
    private boolean deleteFile = true;
    private Callback callback;

    public interface Callback {
        Command createCommand(CommandFactory factory, File localFile) throws JSONException, CommandNotFoundException;
        void insertCommands(ArrayList<Command> commands);
    }

    public LocalOrDownloadFile(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    public LocalOrDownloadFile(Context context, boolean deleteFile, Callback callback) {
        this.context = context;
        this.deleteFile = deleteFile;
        this.callback = callback;
    }

    public boolean handle(String filenameOrUrl) throws CommandException {
        // Any string starting with "/" counts as a local absolute path, and no download chain is
        // built for it.
        if (filenameOrUrl.startsWith("/")) {
            // local path, nothing to download
            return false;
        }

        // A null result means the URL form is not supported, which aborts with a CommandException
        // before any file is created.
        String fileName = DownloadHelper.getUrlFile(context, filenameOrUrl);
        if (fileName == null) {
            throw new CommandException("Unsupported URL format for "+filenameOrUrl);
        }
        // Keeps the last dot-suffix so the temp file carries it: "setup.apk" gives ".apk",
        // "a.tar.gz" gives ".gz", and a name without a dot gives "".
        String extension = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf(".")) : "";

        try {
            // create sub command going to be added
            CommandFactory factory = new CommandFactory(context);
            ArrayList<Command> commands = new ArrayList<>();

            // create temp file to download url to
            File tempFile = File.createTempFile("staging-", extension, context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));
            JSONObject downloadJson = new JSONObject();
            downloadJson.put("cmd", "download");
            downloadJson.put("url", filenameOrUrl);
            downloadJson.put("dest", tempFile.getPath());
            downloadJson.put("overwrite", true);
            commands.add(factory.createCommand(downloadJson));

            // Order matters: the callback's command reads the file that the preceding download
            // writes, and the optional delete runs after both.
            commands.add(callback.createCommand(factory, tempFile));

            if (deleteFile) {
                // delete temp file
                JSONObject deleteJson = new JSONObject();
                deleteJson.put("cmd", "delete");
                deleteJson.put("path", tempFile.getPath());
                commands.add(factory.createCommand(deleteJson));
            }

            // insert commands
            callback.insertCommands(commands);
        } catch (JSONException | CommandNotFoundException e) {
            // Any failure here leaves insertCommands uncalled, so nothing is inserted; a temp file
            // that was already created is not removed.
            throw new CommandException("Error building sub commands", e);
        } catch (IOException e) {
            throw new CommandException("Error creating temp file", e);
        }

        return true;
    }
}
