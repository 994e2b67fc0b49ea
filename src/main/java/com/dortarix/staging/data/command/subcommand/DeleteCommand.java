package com.dortarix.staging.data.command.subcommand;

import android.net.Uri;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.stagingsdk.service.CommandException;

import java.time.Duration;
import java.time.format.DateTimeParseException;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Deletes the specified file or folder. If the path is a folder, a single "?ext={EXTENSION TO MATCH}" or
 * "?age={DURATION}" or "?name={filename pattern}" filter can be added at the end, so that only files
 * matching the filter will be deleted. Filter looks something like this
 * ?age=P3d
 * ?age=PT3h
 * ?ext=jpg
 * ?name=^test.*
 */
public class DeleteCommand extends Command {

    private final String TAG = DeleteCommand.class.getSimpleName();

    public DeleteCommand(Builder builder) {
        super(builder);
    }

    @Override
    public void execute(ParameterCollection parameters, int index, ProgressCallback callback) throws CommandException {
        String path = parameters.getString("path");
        Uri uri = null;
        if (path.contains("?")) {
            // The query keeps its leading "?" so Uri.parse reads it as a query only. For example,
            // "/sdcard/pics?ext=jpg" gives the path "/sdcard/pics" and the filter ext=jpg.
            uri = Uri.parse(path.substring(path.indexOf("?")));
            path = path.substring(0, path.indexOf("?"));

            // More than one distinct filter name is rejected before anything is deleted.
            if (uri.getQueryParameterNames().size() > 1) {
                throw new CommandException("Only a single filter is supported");
            }
        }

        File file = new File(path);
        // A missing path is reported as progress, not thrown, so the command still completes.
        if (!file.exists()) {
            publishProgress(callback, -1, "Doesn't exist", file.getName());
            return;
        }

        publishProgress(callback, -1, "Deleting...", file.getName());

        // Filters apply only to folders. A plain file path is deleted whatever query it carries.
        if (file.isFile()) {
            boolean deleted = file.delete();
            publishProgress(callback, 100, deleted ? "Deleted" : "Not deleted", file.getName());
        } else {
            try {
                deleteFolder(file, uri, callback);
            } catch (SecurityException se) {
                // A SecurityException from the file operations reaches the caller as a
                // CommandException.
                throw new CommandException("Failed to delete " + file);
            }
        }
    }

    /**
     * Walks depth-first. Without a filter, every child and then the folder itself are removed.
     * With a filter, a subfolder is removed only if its own name or age matches and it is empty by
     * then, because File.delete removes only empty folders.
     */
    private void deleteFolder(File fileOrDirectory, Uri match, ProgressCallback callback) throws SecurityException, CommandException {
        if (fileOrDirectory.exists()) {
            if (fileOrDirectory.isDirectory()) {
                File[] files = fileOrDirectory.listFiles();
                // listFiles returns null when the folder cannot be listed. That folder is then
                // left as it is.
                if (files == null) {
                    return;
                }
                for (File child : files) {
                    // Children are cleared first so that deleting this subfolder below can
                    // succeed.
                    if (child.isDirectory()) {
                        deleteFolder(child, match, callback);
                    }

                    if (canDelete(child, match)) {
                        child.delete();
                    }
                }

                // With a filter, the starting folder itself is always kept, even if everything
                // inside it matched.
                if (match == null) {
                    fileOrDirectory.delete();
                }
            }
        }
    }

    /**
     * Without a filter, everything matches. Filters are checked in the order ext, age, name, and
     * any other filter name matches nothing.
     */
    private boolean canDelete(File file, Uri match) throws CommandException {
        if (match == null) {
            return true;
        }

        if (match.getQueryParameter("ext") != null) {
            // The comparison is case-sensitive and includes the dot: "ext=jpg" matches "a.jpg" but
            // not "a.JPG" or "ajpg".
            return file.getName().endsWith("." + match.getQueryParameter("ext"));
        } else if (match.getQueryParameter("age") != null) {
            try {
                // Takes an ISO-8601 duration such as "PT3h" or "P3D". A bad value stops the whole
                // deletion with a CommandException.
                Duration duration = Duration.parse(match.getQueryParameter("age"));
                long timeMillis = file.lastModified();
                long timeReferenceMillis = System.currentTimeMillis() - duration.toMillis();
                // Files last modified at or before now minus the duration match. With age=PT3h, a
                // file changed 4 hours ago is deleted and one changed 2 hours ago is kept.
                return timeMillis <= timeReferenceMillis;
            } catch (DateTimeParseException e) {
                throw new CommandException(match.getQueryParameter("age") + " cannot be parsed as duration");
            }
        } else if(match.getQueryParameter("name") != null){
            Pattern pattern = Pattern.compile(match.getQueryParameter("name"));
            Matcher matcher = pattern.matcher(file.getName());
            // find() matches anywhere in the name, so "^test" is needed for a prefix-only match. A
            // bare "test" also matches "mytest.txt".
            return matcher.find();
        }
        return false;
    }
}
