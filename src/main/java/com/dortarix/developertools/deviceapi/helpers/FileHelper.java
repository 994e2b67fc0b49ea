/*
 * Copies one file to another path, first deleting any existing destination so that the copy starts
 * from an empty file. Sources longer than Integer.MAX_VALUE bytes go through a byte-buffer loop,
 * and all others go through a single channel transfer.
 */
package com.dortarix.developertools.deviceapi.helpers;

import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class FileHelper {

    private static final String TAG = "FileHelper";

    public static void copyFile(File source, File destination) throws IOException{
        // If the old destination cannot be deleted, the copy is not attempted and an IOException
        // is thrown instead.
        if (destination.exists()) {
            if (!destination.delete()) {
                throw new IOException("Unable to delete file " + destination.getPath());
            }
        }

        SystemClock.elapsedRealtime();

        // For example, a 3 GB source is larger than 2,147,483,647 bytes and takes rawCopy, while a
        // 10 KB file takes streamCopy.
        if (source.length() > Integer.MAX_VALUE) {
            rawCopy(source,destination);
        } else {
            streamCopy(source,destination);
        }

        SystemClock.elapsedRealtime();
    }

    private static void streamCopy(File source, File destination) throws IOException{
        try (FileInputStream fis = new FileInputStream(source);
             FileOutputStream fos = new FileOutputStream(destination)) {
            FileChannel inChannel = fis.getChannel();
            FileChannel outChannel = fos.getChannel();
            // Asks for the whole source size, starting at offset 0, in one call; both streams
            // close when the try block ends.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
    }

    private static void rawCopy(File source, File destination) throws IOException {
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(destination)) {
            byte[] buf = new byte[4096];
            int len;
            // read returns -1 at end of stream, which ends the loop; each pass writes only the len
            // bytes actually read, at most 4096.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }
}
