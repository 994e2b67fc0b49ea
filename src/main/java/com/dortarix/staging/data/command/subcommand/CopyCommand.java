package com.dortarix.staging.data.command.subcommand;

import com.dortarix.developertools.deviceapi.helpers.FileHelper;
import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.staging.helper.Helper;
import com.dortarix.stagingsdk.service.CommandException;

import java.io.File;
import java.io.IOException;

/**
 * Copies the file from the parameter "src" to "dest".
 * <p>
 * If "overwrite" is set to true and a file exists at "dest" the file will be overwritten. Otherwise
 * the copy will be skipped.
 * <p>
 * If "dest" is a directory the file keeps its name.
 */
public class CopyCommand extends Command {

    private final String TAG = CopyCommand.class.getSimpleName();

    public CopyCommand(Builder builder) {
        super(builder);
    }

    @Override
    public void execute(ParameterCollection parameters, int index, ProgressCallback callback) throws CommandException {
        File src = new File(parameters.getString("src"));
        String dest = parameters.getString("dest");

        if (!src.isFile()) {
            throw new CommandException("File " + src.getPath() + " not found");
        }

        File file = new File(dest);
        if (dest.endsWith("/") || file.isDirectory()) {
            file = new File(file, src.getName());
        }

        if (file.exists() && !parameters.getBoolean("overwrite")) {
            publishProgress(callback, 100, "Skipping copy", "File exists");
            return;
        }

        Helper.createParentDirs(file);

        try {
            publishProgress(callback, -1, "Copying...", src.getName());
            FileHelper.copyFile(src, file);
            publishProgress(callback, 100, "Copy done!", file.getName());
        } catch (IOException e) {
            throw new CommandException("Error copying " + src + " to " + file + "\n" + e.getMessage(), e);
        }
    }
}
