/*
 * Downloads files shared through OneDrive links. It turns the share link into a OneDrive API share
 * id and reads the content endpoint. The file name is taken from where that endpoint redirects,
 * using a client that does not follow redirects. The download itself uses the inherited client,
 * which is built fresh for each call.
 */
package com.dortarix.staging.helper.downloader;

import android.content.Context;
import android.util.Base64;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.helper.Helper;
import com.dortarix.stagingsdk.service.CommandException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import okhttp3.OkHttpClient;

import timber.log.Timber;

public class OneDriveDownloader extends HttpDownloader {
    private static final String TAG = "OneDriveDownloader";
    /**
     * Both the short 1drv.ms links and full onedrive.live.com links are accepted.
     */
    private static final String ONEDRIVE_LINK_REGEX = "^https://(1drv\\.ms|onedrive\\.live\\.com)/.*$";
    private final OkHttpClient client;

    /**
     * Redirects are turned off so getRedirectLocation can read the Location header instead of
     * following it.
     */
    public OneDriveDownloader(Context context) {
        // the content url redirects to the file location, which ends with the file name
        client = Helper.createHttpClient(context).newBuilder()
                .followRedirects(false)
                .build();
    }

    @Override
    public boolean matches(String url) {
        return url.matches(ONEDRIVE_LINK_REGEX);
    }

    @Override
    public String getFileName(String url) {
        try {
            // The redirect target ends with the file name, so its last path segment becomes the
            // name.
            String path = getRedirectLocation(client, getDirectUrl(url));
            Timber.tag(TAG).d("%s redirects to %s", url, path);
            return super.getFileName(path);
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Failed to read location from %s", url);
        }
        return null;
    }

    @Override
    public void download(String url, File dest, Command.ProgressCallback progressCallback, Context context) throws IOException, CommandException {
        // This goes through the inherited download, which builds its own client, not the
        // non-redirecting one held here.
        super.download(getDirectUrl(url), dest, progressCallback, context);
    }

    /**
     * The share id is "u!" followed by the share link encoded as URL-safe base64 without padding
     * or line breaks.
     */
    private String getDirectUrl(String url) {
        // OneDrive API: shared item by its sharing url, "u!" + unpadded base64url of the url
        String shareId = "u!" + Base64.encodeToString(url.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        return "https://api.onedrive.com/v1.0/shares/" + shareId + "/root/content";
    }
}
