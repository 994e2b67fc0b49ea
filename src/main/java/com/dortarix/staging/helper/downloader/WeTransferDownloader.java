/*
 * Downloads WeTransfer shares by asking the WeTransfer download API for a direct link and then
 * fetching it as a plain HTTP download. Short we.tl links are first resolved to the full transfer
 * URL. The transfer id, optional recipient id and security hash are then read from its path
 * segments.
 */
package com.dortarix.staging.helper.downloader;

import android.content.Context;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.helper.Helper;
import com.dortarix.stagingsdk.service.CommandException;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class WeTransferDownloader extends HttpDownloader {
    private static final String TAG = "WeTransferDownloader";
    private static final String WETRANSFER_LINK_REGEX = "^https://(we\\.tl|(www\\.)?wetransfer\\.com)/.*$";
    /**
     * The %s is filled with the transfer id.
     */
    private static final String WETRANSFER_DOWNLOAD_API = "https://wetransfer.com/api/v4/transfers/%s/download";
    private final OkHttpClient client;

    public WeTransferDownloader(Context context) {
        client = Helper.createHttpClient(context);
    }

    @Override
    public boolean matches(String url) {
        return url.matches(WETRANSFER_LINK_REGEX);
    }

    @Override
    public String getFileName(String url) {
        try {
            // The file name is the last path segment of the direct link, so finding the name costs
            // a full API call.
            return super.getFileName(getDirectUrl(url));
        } catch (IOException | JSONException e) {
            Timber.tag(TAG).e(e, "Failed to read download link of %s", url);
        }
        return null;
    }

    @Override
    public void download(String url, File dest, Command.ProgressCallback progressCallback, Context context) throws IOException, CommandException {
        String directUrl;
        try {
            // JSON errors become a CommandException, while I/O errors propagate as they are.
            directUrl = getDirectUrl(url);
        } catch (JSONException e) {
            throw new CommandException("Error reading download link of " + url, e);
        }
        super.download(directUrl, dest, progressCallback, context);
    }

    private String getDirectUrl(String url) throws IOException, JSONException {
        HttpUrl transferUrl = HttpUrl.get(url);
        // Only the short host needs resolving; wetransfer.com URLs already carry the ids in their
        // path.
        if (transferUrl.host().equals("we.tl")) {
            // short link redirects to https://wetransfer.com/downloads/<transfer id>[/<recipient id>]/<security hash>
            Request request = new Request.Builder().url(url).head().build();
            try (Response response = client.newCall(request).execute()) {
                // The request URL after redirects have been followed is the full transfer URL.
                transferUrl = response.request().url();
            }
        }
        // For "/downloads/T/R/H" the segments are [downloads, T, R, H]; without a recipient there
        // are three.
        List<String> segments = transferUrl.pathSegments();

        JSONObject json = new JSONObject();
        json.put("intent", "entire_transfer");
        // The security hash is always the last segment.
        json.put("security_hash", segments.get(segments.size() - 1));
        // Exactly four segments means a recipient id sits at index 2.
        if (segments.size() == 4) {
            json.put("recipient_id", segments.get(2));
        }
        Request request = new Request.Builder()
                .url(String.format(WETRANSFER_DOWNLOAD_API, segments.get(1)))
                .post(RequestBody.create(json.toString(), MediaType.get("application/json")))
                .build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
            // A missing "direct_link" field throws JSONException.
            return new JSONObject(response.body().string()).getString("direct_link");
        }
    }
}
