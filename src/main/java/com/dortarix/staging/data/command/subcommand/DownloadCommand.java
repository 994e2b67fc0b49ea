package com.dortarix.staging.data.command.subcommand;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.staging.helper.DownloadHelper;
import com.dortarix.staging.helper.Helper;
import com.dortarix.stagingsdk.service.CommandException;

import java.io.File;
import java.io.IOException;

/**
 * Downloads a file from the parameters "url". The destination file is defined in parameter "dest".
 * <p>
 * If "overwrite" is set to true and a file exists at "dest" the file will be overwritten. Otherwise
 * the
 * download will not be started.
 * <p>
 * If "dest" is a directory the file will be stored with the name as it has from the server.
 */
public class DownloadCommand extends Command {

    private final String TAG = DownloadCommand.class.getSimpleName();

    public DownloadCommand(Builder builder) {
        super(builder);
    }

    @Override
    public void execute(ParameterCollection parameters, int index, ProgressCallback callback) throws CommandException {
        String dest = parameters.getString("dest");

        File file = new File(dest);
        // A trailing slash marks a folder even before it exists. The name the server gives the
        // file is then appended.
        if (dest.endsWith("/") || file.isDirectory()) {
            String url = parameters.getString("url");
            String filename = DownloadHelper.getUrlFile(context, url);
            file = new File(file, filename);
        }

        // Only an existing regular file blocks the download. A folder at "dest" was already turned
        // into a file path above.
        if (file.exists() && file.isFile()) {
            if (!parameters.getBoolean("overwrite")) {
                publishProgress(callback, 100, "Skipping download", "File exists");
                return;
            } else {
                // The result of delete is not checked; the download goes ahead either way.
                file.delete();
            }
        }

        // Creates the missing parent folders so that a new destination path can be written.
        Helper.createParentDirs(file);

        try {
            publishProgress(callback, -1, "Downloading...", "");
            DownloadHelper.downloadFile(parameters.getString("url"), file, callback, context);
            publishProgress(callback, 100, "Download done!", "100%");
        } catch (IOException e) {
            // The URL and the IOException message are both kept in the error for the caller.
            throw new CommandException("Error downloading from " + parameters.getString("url") + "\n" + e.getMessage(), e);
        }
    }
}
