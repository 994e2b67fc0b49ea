/*
 * Base for downloaders that each claim URLs by pattern, derive a file name from a URL, and write
 * the remote content to a local file. writeToFile is the shared sink that subclasses feed with an
 * open stream and an optional length.
 */
package com.dortarix.staging.helper.downloader;

import android.content.Context;

import com.dortarix.staging.data.command.Command;
import com.dortarix.stagingsdk.service.CommandException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class Downloader {

    public abstract boolean matches(String url);

    public abstract String getFileName(String url);

    public abstract void download(String url, File dest, Command.ProgressCallback progressCallback, Context context) throws IOException, CommandException;

    /**
     * Writes the stream to the file and reports the progress in percent if the length is known
     */
    protected void writeToFile(InputStream input, File dest, long length, Command.ProgressCallback progressCallback) throws IOException {
        // Both streams are closed on exit, including the caller's input, so callers must not reuse
        // it.
        try (InputStream in = input; OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            long done = 0;
            int lastProgress = -1;
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                done += read;
                // A length of zero or less means the size is unknown; the file is still written
                // but no progress is reported.
                if (length > 0 && progressCallback != null) {
                    // Progress is the percentage of bytes written, e.g. 8192 of 16384 bytes gives
                    // 50.
                    int progress = (int) (done * 100 / length);
                    // Progress is reported only when the whole percentage changes, so at most
                    // about 101 callbacks are made however large the file is.
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        progressCallback.onProgress(progress, "Downloading...", progress + "%");
                    }
                }
            }
        }
    }
}
