/*
 * Downloads files shared through Google Drive links. It extracts the file id from either link form
 * and rewrites it to the direct download endpoint. The file name comes from the
 * Content-Disposition header of that endpoint, and the transfer itself runs through the inherited
 * HTTP download.
 */
package com.dortarix.staging.helper.downloader;

import android.content.Context;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.helper.Helper;
import com.dortarix.stagingsdk.service.CommandException;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import timber.log.Timber;

public class GoogleDriveDownloader extends HttpDownloader {
    private static final String TAG = "GoogleDriveDownloader";
    // https://drive.google.com/file/d/<id>/view?usp=sharing or https://drive.google.com/open?id=<id>
    private static final Pattern GOOGLE_DRIVE_LINK_PATTERN =
            Pattern.compile("^https://drive\\.google\\.com/(?:file/d/([^/?]+)|.*[?&]id=([^&]+)).*$");
    /**
     * Captures the quoted value of filename="..." in Content-Disposition.
     */
    private static final Pattern FILENAME_PATTERN = Pattern.compile("filename=\"([^\"]+)\"");
    private final OkHttpClient client;

    public GoogleDriveDownloader(Context context) {
        client = Helper.createHttpClient(context);
    }

    @Override
    public boolean matches(String url) {
        // matches() requires the whole string to fit, so other drive.google.com paths without a
        // file id are rejected.
        return GOOGLE_DRIVE_LINK_PATTERN.matcher(url).matches();
    }

    @Override
    public String getFileName(String url) {
        // the direct link does not hold the name, the server sends it as Content-Disposition
        Request request = new Request.Builder().url(getDirectUrl(url)).build();
        // A full GET is sent only to read headers; the body is closed unread when the response
        // closes.
        try (Response response = client.newCall(request).execute()) {
            String disposition = response.header("Content-Disposition");
            // A missing header is matched as an empty string, which finds nothing and leads to the
            // null result.
            Matcher matcher = FILENAME_PATTERN.matcher(disposition != null ? disposition : "");
            if (matcher.find()) {
                return matcher.group(1);
            }
            Timber.tag(TAG).e("No file name in response for %s", url);
        } catch (IOException e) {
            Timber.tag(TAG).e(e, "Failed to read file name from %s", url);
        }
        // Null is returned both when the header has no file name and when the request fails.
        return null;
    }

    @Override
    public void download(String url, File dest, Command.ProgressCallback progressCallback, Context context) throws IOException, CommandException {
        super.download(getDirectUrl(url), dest, progressCallback, context);
    }

    private String getDirectUrl(String url) {
        Matcher matcher = GOOGLE_DRIVE_LINK_PATTERN.matcher(url);
        // matches() must run before group() can be read. For ".../file/d/abc/view" group 1 is
        // "abc". For ".../open?id=abc" group 1 is null and group 2 holds "abc".
        matcher.matches();
        String id = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
        // confirm=t skips the virus scan warning page of large files
        return "https://drive.google.com/uc?export=download&confirm=t&id=" + id;
    }
}
